<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<sirid:GetSid/><sirid:VerifyLogin/>
<html><head><title>Track results</title><link rel="stylesheet" href="${stylesheet}"></head><body>
<%@ include file="menu.jspf" %>
<p>${errorstring}</p>
<form method="get" action="track_result.jsp">
<input type="hidden" name="sid" value="${sid}">
Project ID <input name="projectid" value="${param.projectid}">
Version ID <input name="projectversionid" value="${param.projectversionid}"><br>
New status <select name="newstatus"><option value="">any</option><option value="done">done</option><option value="leftout_notfixed">left out / not fixed</option><option value="inprocess">in process</option><option value="notstarted">not started</option></select>
From <input name="trackstartdate" value="${param.trackstartdate}">
To <input name="trackenddate" value="${param.trackenddate}"><br>
<input type="checkbox" name="omitbugs"> Leave out bugs
<input type="checkbox" name="omittasks"> Leave out tasks
<input type="submit" name="search" value="Search">
</form>
<% if (request.getParameter("search") != null) { %>
<table border="1">
<tr><th>Date</th><th>ID</th><th>Title</th><th>Project</th><th>Version</th><th>New status</th><th>Priority</th><th>Comment</th></tr>
<sirid:ListTrackResults>
<% if (Boolean.FALSE.equals(pageContext.getAttribute("noresults"))) { %>
<tr><td>${entrydate}</td>
<td><% if (Boolean.TRUE.equals(pageContext.getAttribute("isbug"))) { %><a href="view_bug.jsp?sid=${sid}&amp;bugid=${entryid}">Bug ${entryid}</a><% } else { %><a href="view_task.jsp?sid=${sid}&amp;taskid=${entryid}">Task ${entryid}</a><% } %></td>
<td>${entrytitle}</td><td>${entryprojectname}</td><td>${entryprojectversion}</td><td>${entrystatustext}</td><td>${entryprioritytext}</td><td>${entrycomment}</td></tr>
<% } else { %>
<tr><td colspan="8">No results</td></tr>
<% } %>
</sirid:ListTrackResults>
</table>
<% } %>
</body></html>
