<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<sirid:GetSid/><sirid:VerifyLogin/>
<html><head><title>My tasks</title><link rel="stylesheet" href="${stylesheet}"></head><body>
<%@ include file="menu.jspf" %>
<sirid:GetColumnInformation page="my_tasks.jsp"/>
<p>${errorstring}</p>
<h1>My tasks</h1>
<p><a href="my_tasks.jsp?sid=${sid}">Unfinished</a> | <a href="my_tasks.jsp?sid=${sid}&amp;all=true">All</a> |
<a href="columns.jsp?sid=${sid}&amp;page=my_tasks.jsp&amp;clearsession=true">Columns</a> |
<a href="find_task_result.jsp?sid=${sid}">Search</a></p>
<table border="1" width="${columntotalwidthtwenty}">
<tr><sirid:ListColumns page="my_tasks.jsp" option="discardvalues"><th width="${columnwidth}">${columnfriendlyname}</th></sirid:ListColumns><th></th></tr>
<sirid:ListUserTasks option="${param.all == 'true' ? 'false' : 'true'}">
<tr><sirid:ListColumns page="my_tasks.jsp"><td>${columnname == 'taskstatus' ? taskstatustext : (columnname == 'taskimportance' ? taskimportancetext : columnvalue)}</td></sirid:ListColumns>
<td><a href="view_task.jsp?sid=${sid}&amp;taskid=${taskid}">View</a></td></tr>
</sirid:ListUserTasks>
</table>
</body></html>
