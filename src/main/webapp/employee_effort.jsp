<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<sirid:GetSid/><sirid:VerifyLogin/>
<html><head><title>Employee effort</title><link rel="stylesheet" href="${stylesheet}"></head><body>
<%@ include file="menu.jspf" %>
<p>${errorstring}</p>
<form method="get" action="employee_effort.jsp">
<input type="hidden" name="sid" value="${sid}">
<select name="type"><option value="project">Project</option><option value="version"${param.type == 'version' ? ' selected' : ''}>Version</option></select>
Project ID <input name="projectid" value="${param.projectid}">
Version ID <input name="versionid" value="${param.versionid}">
<input type="submit" value="Show">
</form>
<table border="1">
<tr><th>Employee</th><th>Bugs</th><th>Incomplete bugs</th><th>Tasks</th><th>Incomplete tasks</th><th>Estimated effort</th><th>Bug effort</th><th>Task effort</th><th>Total effort</th></tr>
<sirid:ListEmployeeEffort>
<tr><td>${employeename}</td><td>${totalbugs}</td><td>${incompletebugs}</td><td>${totaltasks}</td><td>${incompletetasks}</td><td>${estimatedeffort}</td><td>${bugeffort}</td><td>${taskeffort}</td><td>${totaleffort}</td></tr>
</sirid:ListEmployeeEffort>
</table>
<% if (request.getParameter("versionid") != null && request.getParameter("versionid").length() > 0) { %>
<p><a href="statistics.jsp?sid=${sid}&amp;versionid=${param.versionid}&amp;stattype=progress">Progress statistics of version ${param.versionid}</a></p>
<% } else if (request.getParameter("projectid") != null && request.getParameter("projectid").length() > 0) { %>
<p><a href="statistics.jsp?sid=${sid}&amp;projectid=${param.projectid}&amp;stattype=progress">Progress statistics of project ${param.projectid}</a></p>
<% } %>
</body></html>
