<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<sirid:GetSid/><sirid:VerifyLogin/>
<html><head><title>Find tasks</title><link rel="stylesheet" href="${stylesheet}"></head><body>
<%@ include file="menu.jspf" %>
<sirid:GetColumnInformation page="find_task_result.jsp"/>
<p>${errorstring}</p>
<h1>Find tasks</h1>
<form method="post" action="find_task_result.jsp">
<input type="hidden" name="sid" value="${sid}">
<p>Text: <input type="text" name="tasktext" value="${param.tasktext}">
Added from <input type="text" name="taskstartdate" value="${param.taskstartdate}"> to <input type="text" name="taskenddate" value="${param.taskenddate}"></p>
<p>Category id: <input type="text" name="taskcategory" size="4" value="${param.taskcategory}">
Status: <select name="taskstatus"><option value="">-</option>
<% for (int s = 1; s <= 12; s++) { %><option value="<%= s %>" <%= String.valueOf(s).equals(request.getParameter("taskstatus")) ? "selected" : "" %>><%= com.jalterix.sirid.util.NethraHelper.taskStatusToText(new Integer(s), new Integer(1)) %></option><% } %>
</select>
Importance: <select name="taskpriority"><option value="">-</option><option value="1" ${param.taskpriority == '1' ? 'selected' : ''}>High</option><option value="2" ${param.taskpriority == '2' ? 'selected' : ''}>Medium</option><option value="3" ${param.taskpriority == '3' ? 'selected' : ''}>Low</option></select></p>
<p>Added by: <select name="addedby"><option value="">-</option>
<sirid:ListUsers option="listall"><option value="${userid}" ${param.addedby == userid ? 'selected' : ''}>${username}</option></sirid:ListUsers></select>
Responsible: <select name="responsible"><option value="">-</option>
<sirid:ListUsers option="listall"><option value="${userid}" ${param.responsible == userid ? 'selected' : ''}>${username}</option></sirid:ListUsers></select></p>
<p><input type="submit" name="search" value="Search"></p>
</form>
<% if (request.getParameter("search") != null) { %>
<table border="1">
<tr><sirid:ListColumns page="find_task_result.jsp" option="discardvalues"><th width="${columnwidth}">${columnfriendlyname}</th></sirid:ListColumns><th></th></tr>
<sirid:ListTaskSearchResults>
<% if (((Boolean)pageContext.getAttribute("noresults")).booleanValue()) { %><tr><td>No tasks found.</td></tr><% } else { %>
<tr><sirid:ListColumns page="find_task_result.jsp"><td>${columnname == 'taskstatus' ? taskstatustext : (columnname == 'taskimportance' ? taskimportancetext : columnvalue)}</td></sirid:ListColumns>
<td><a href="view_task.jsp?sid=${sid}&amp;taskid=${taskid}">View</a></td></tr>
<% } %>
</sirid:ListTaskSearchResults>
</table>
<% } %>
</body></html>
