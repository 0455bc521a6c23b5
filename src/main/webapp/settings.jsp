<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<sirid:GetSid/><sirid:VerifyLogin/>
<html><head><title>System settings</title><link rel="stylesheet" href="${stylesheet}"></head><body>
<%@ include file="menu.jspf" %>
<h1>System settings</h1>
<% if (request.getParameter("save") != null) { %><sirid:SetSettings/><% } %>
<p>${errorstring}</p>
<h2>Licence</h2>
<p>${licensed ? 'Registered to ' : 'Unregistered trial version: at most 4 users with a login, 3 projects, 15 bugs and 15 tasks.'}${licenseowner}</p>
<sirid:GetSettings>
<form method="post" action="settings.jsp">
<input type="hidden" name="sid" value="${sid}">
<h2>Mail</h2>
Mail server <input name="mailserver" value="${mailserver}"><br>
Mail account <input name="mailaccount" value="${mailaccount}"><br>
<input type="checkbox" name="disablemailsending" ${disablemailsending ? 'checked' : ''}> Disable mail sending<br>
<input type="checkbox" name="usemodifiername" ${usemodifiername ? 'checked' : ''}> Send with the modifier's name<br>
<input type="checkbox" name="usemodifieraddress" ${usemodifieraddress ? 'checked' : ''}> Send from the modifier's address<br>
<h2>Reminders</h2>
<input type="checkbox" name="useautonotify" ${useautonotify ? 'checked' : ''}> Send reminders<br>
<input type="checkbox" name="excludeweekends" ${excludeweekends ? 'checked' : ''}> Exclude weekends<br>
<input type="checkbox" name="useprojectdeadline" ${useprojectdeadline ? 'checked' : ''}> Use the project deadline<br>
Days a bug may stay open <input name="openbugdays" value="${openbugdays}">, in fixing <input name="infixingbugdays" value="${infixingbugdays}">, in testing <input name="intestingbugdays" value="${intestingbugdays}"><br>
Days a task may stay open <input name="opentaskdays" value="${opentaskdays}">, in design <input name="indesigntaskdays" value="${indesigntaskdays}">, in implementation <input name="inimplementationtaskdays" value="${inimplementationtaskdays}">, in testing <input name="intestingtaskdays" value="${intestingtaskdays}"><br>
<h2>Dates and language</h2>
Date format <input name="dateformat" value="${dateformat}"><br>
Time zone <input name="timezone" value="${timezone}"><br>
First day of the week <input name="firstweekday" value="${firstweekday}"><br>
System language <input name="systemlanguage" value="${systemlanguage}"><br>
<h2>Sessions and logins</h2>
Session expiry (minutes) <input name="sessionexpiration" value="${sessionexpiration}"><br>
<input type="checkbox" name="preservesession" ${preservesession ? 'checked' : ''}> Keep the session in a cookie<br>
Login failures allowed <input name="maxtries" value="${maxtries}"> within (minutes) <input name="failureexpiration" value="${failureexpiration}">, then blocked for (minutes) <input name="bantime" value="${bantime}"><br>
<h2>Backup and audit</h2>
Backup interval (hours) <input name="backupinterval" value="${backupinterval}"><br>
<sirid:LicenseType option="pro+">Audit entries kept (days, 0 turns auditing off) <input name="auditexpiracy" value="${auditexpiracy}"><br></sirid:LicenseType>
<sirid:LicenseType option="!demo"><input type="submit" name="save" value="Save"></sirid:LicenseType>
</form>
</sirid:GetSettings>
</body></html>
