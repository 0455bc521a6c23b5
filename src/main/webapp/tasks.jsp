<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<sirid:GetSid/><sirid:VerifyLogin/>
<html><head><title>Tasks</title><link rel="stylesheet" href="${stylesheet}"></head><body>
<%@ include file="menu.jspf" %>
<sirid:GetColumnInformation page="tasks.jsp"/>
<p>${errorstring}</p>
<h1>Tasks of the version</h1>
<p><a href="add_task.jsp?sid=${sid}&amp;versionid=${param.versionid}&amp;projectid=${param.projectid}">Add a task</a> |
<a href="tasks.jsp?sid=${sid}&amp;versionid=${param.versionid}&amp;projectid=${param.projectid}&amp;fixed=true">Show finished tasks too</a> |
<a href="columns.jsp?sid=${sid}&amp;page=tasks.jsp&amp;clearsession=true&amp;versionid=${param.versionid}&amp;projectid=${param.projectid}">Columns</a> |
<a href="find_task_result.jsp?sid=${sid}">Search</a></p>
<table border="1" width="${columntotalwidthtwenty}">
<tr><sirid:ListColumns page="tasks.jsp" option="discardvalues"><th width="${columnwidth}">${columnfriendlyname}</th></sirid:ListColumns><th></th></tr>
<sirid:ListVersionTasks fixed="${param.fixed == 'true'}">
<tr><sirid:ListColumns page="tasks.jsp"><td>${columnname == 'taskstatus' ? taskstatustext : (columnname == 'taskimportance' ? taskimportancetext : columnvalue)}</td></sirid:ListColumns>
<td><a href="view_task.jsp?sid=${sid}&amp;taskid=${taskid}">View</a></td></tr>
</sirid:ListVersionTasks>
</table>
</body></html>
