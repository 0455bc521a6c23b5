<%@ page contentType="text/html; charset=UTF-8" import="com.jalterix.sirid.dbapi.eb.Projectversion, com.jalterix.sirid.util.NethraHelper" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<sirid:GetSid/><sirid:VerifyLogin/>
<html><head><title>Add task</title><link rel="stylesheet" href="${stylesheet}"></head><body>
<%@ include file="menu.jspf" %>
<sirid:ProcessRepeating option="taskresponsible"/><% pageContext.setAttribute("responsiblerows", pageContext.getAttribute("repeatingvalue")); %>
<sirid:ProcessRepeating option="taskrelatedtask"/><% pageContext.setAttribute("relatedtaskrows", pageContext.getAttribute("repeatingvalue")); %>
<sirid:ProcessRepeating option="taskrelatedbug"/><% pageContext.setAttribute("relatedbugrows", pageContext.getAttribute("repeatingvalue")); %>
<% pageContext.setAttribute("pickerprojectid", request.getParameter("projectid")); %>
<% if (request.getParameter("save") != null) { %><sirid:AddTask/><% } %>
<p>${errorstring}</p>
<% if (pageContext.getAttribute("id") != null) { %>
<p>Task added: <a href="view_task.jsp?sid=${sid}&amp;taskid=${id}">${id}</a></p>
<% } %>
<h1>Add task</h1>
<form method="post" action="add_task.jsp">
<input type="hidden" name="sid" value="${sid}">
<input type="hidden" name="projectid" value="${param.projectid}">
<% if (request.getParameter("requestid") != null) { %><input type="hidden" name="requestid" value="${param.requestid}"><% } %>
<p>Version: <select name="versionid">
<% try {
	Projectversion[] versions = NethraHelper.getDbApi().getProjectVersions(new Integer(request.getParameter("projectid")));
	for (int i = 0; i < versions.length; i++) { %>
<option value="<%= versions[i].getId() %>" <%= versions[i].getId().toString().equals(request.getParameter("versionid")) ? "selected" : "" %>><%= versions[i].getVersion() %></option>
<% }
} catch (Exception e) { %><option value="${param.versionid}">${param.versionid}</option><% } %>
</select></p>
<p>Title: <input type="text" name="tasktitle" size="60" value="${param.tasktitle}"></p>
<p>Description:<br><textarea name="taskdescription" rows="8" cols="60">${param.taskdescription}</textarea></p>
<p>Type: <select name="tasktype"><option value="0">Task</option><option value="1" ${param.tasktype == '1' ? 'selected' : ''}>Deliverable</option></select>
Importance: <select name="taskimportance"><option value="1" ${param.taskimportance == '1' ? 'selected' : ''}>High</option><option value="2" ${param.taskimportance == '2' ? 'selected' : ''}>Medium</option><option value="3" ${param.taskimportance == '1' || param.taskimportance == '2' ? '' : 'selected'}>Low</option></select>
Category id: <input type="text" name="taskcategory" size="4" value="${param.taskcategory}"></p>
<p>Estimated duration: <input type="text" name="taskestimateddurationhours" size="4" value="${param.taskestimateddurationhours}"> h
<input type="text" name="taskestimateddurationminutes" size="4" value="${param.taskestimateddurationminutes}"> min</p>
<p>Start date: <input type="text" name="startdate" value="${param.startdate}">
or after the task <select name="startdatetask"><option value="-1">-</option>
<sirid:ListTasksMinimal option="${pickerprojectid}" fixed="true"><option value="${taskid}" ${param.startdatetask == taskid ? 'selected' : ''}>${taskid} ${taskshorttitle}</option></sirid:ListTasksMinimal>
</select></p>
<p>Deadline: <input type="text" name="deadline" value="${param.deadline}"></p>
<%@ include file="task_rows.jspf" %>
<p>Extra e-mails (separated by ;): <input type="text" name="taskextraemails" size="60" value="${param.taskextraemails}"></p>
<p><input type="checkbox" name="dontsendtoresponsibles"> Do not notify the responsibles
<input type="checkbox" name="notifyreporter"> Notify me when it is done</p>
<p><input type="submit" name="save" value="Add"></p>
</form>
</body></html>
