<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<sirid:GetSid/><sirid:VerifyLogin/>
<html><head><title>Personal</title><link rel="stylesheet" href="${stylesheet}"></head><body>
<%@ include file="menu.jspf" %>
<h1>Personal</h1>
<% if (request.getParameter("changepassword") != null) { %><sirid:ChangePassword/><% } %>
<% if (request.getParameter("savedata") != null) { %><sirid:SetPersonalData/><% } %>
<% if (request.getParameter("savesettings") != null) { %><sirid:SetPersonalSettings/><% } %>
<p>${errorstring}</p>
<h2>Password</h2>
<form method="post" action="personal.jsp">
<input type="hidden" name="sid" value="${sid}">
Old password <input type="password" name="oldpassword">
New password <input type="password" name="password1"> again <input type="password" name="password2">
<input type="submit" name="changepassword" value="Change">
</form>
<h2>Personal data</h2>
<form method="post" action="personal.jsp">
<input type="hidden" name="sid" value="${sid}">
Company <input name="company"> Street address <input name="streetaddress">
City <input name="city"> Country <input name="country"><br>
Area of expertise <input name="areaofexpertise"> Language <input name="language" value="1" size="2"><br>
E-mail <input name="useremail1"> <input type="checkbox" name="useremailextrainfo1" checked> notices
E-mail <input name="useremail2"> <input type="checkbox" name="useremailextrainfo2"> notices
GSM <input name="usergsm1"> <input type="checkbox" name="usergsmextrainfo1"> notices
<input type="submit" name="savedata" value="Save">
</form>
<h2>Settings</h2>
<form method="post" action="personal.jsp">
<input type="hidden" name="sid" value="${sid}">
Start page <input name="startpage" value="projects.jsp"> Style prefix <input name="styleprefix"><br>
No notice to the responsibles by default when
<input type="checkbox" name="report_bug_check"> reporting a bug
<input type="checkbox" name="bug_status_check"> changing a bug's status
<input type="checkbox" name="add_task_check"> adding a task
<input type="checkbox" name="task_status_check"> changing a task's status
<input type="checkbox" name="modify_spec_check"> modifying a specification<br>
Notify me as reporter of changes to
<input type="checkbox" name="receive_bug_notification"> my bugs
<input type="checkbox" name="receive_task_notification"> my tasks
<input type="submit" name="savesettings" value="Save">
</form>
</body></html>
