<%@ page contentType="text/html; charset=UTF-8" import="java.util.Hashtable, com.jalterix.sirid.dbapi.DbApi, com.jalterix.sirid.dbapi.eb.*, com.jalterix.sirid.tagext.BasicTagSupport, com.jalterix.sirid.util.NethraHelper" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<sirid:GetSid/><sirid:VerifyLogin/>
<html><head><title>Task</title><link rel="stylesheet" href="${stylesheet}"></head><body>
<%@ include file="menu.jspf" %>
<sirid:ProcessRepeating option="taskresponsible"/><% pageContext.setAttribute("responsiblerows", pageContext.getAttribute("repeatingvalue"));
boolean useparams = ((Boolean)pageContext.getAttribute("isrepeatingcommand")).booleanValue() || request.getParameter("modify") != null; %>
<sirid:ProcessRepeating option="taskrelatedtask"/><% pageContext.setAttribute("relatedtaskrows", pageContext.getAttribute("repeatingvalue"));
useparams |= ((Boolean)pageContext.getAttribute("isrepeatingcommand")).booleanValue(); %>
<sirid:ProcessRepeating option="taskrelatedbug"/><% pageContext.setAttribute("relatedbugrows", pageContext.getAttribute("repeatingvalue"));
useparams |= ((Boolean)pageContext.getAttribute("isrepeatingcommand")).booleanValue(); %>
<% if (request.getParameter("changestatus") != null) { %><sirid:ChangeTaskStatus/><% } %>
<% if (request.getParameter("modify") != null) { %><sirid:ModifyTask/><% } %>
<% if (request.getParameter("modifynote") != null) { %><sirid:ModifyTaskNote/><% } %>
<p>${errorstring}</p>
<sirid:GetTaskInformation/>
<% if (((Integer)pageContext.getAttribute("taskid")).intValue() < 0) { %><p>No such task.</p>
<% } else if (((Boolean)pageContext.getAttribute("tasknoaccess")).booleanValue()) { %><p>You have no access to this task.</p>
<% } else {
	DbApi api = NethraHelper.getDbApi();
	Integer taskid = (Integer)pageContext.getAttribute("taskid");
	Users[] responsibles = api.getTaskResponsibles(taskid);
	String responsiblenames = "", dbresponsibles = "";
	for (int i = 0; i < responsibles.length; i++) {
		Responsiblerole role = api.getTaskResponsibleRole(taskid, responsibles[i].getId());
		responsiblenames += responsibles[i].getName() + " (" + (role == null ? "head responsible" : role.getDescription()) + ")<br>";
		dbresponsibles += "|" + responsibles[i].getId() + "}" + (role == null ? 0 : role.getId().intValue()) + "{";
	}
	pageContext.setAttribute("responsiblenames", responsiblenames); %>
<h1>Task ${taskid}: ${tasktitle}</h1>
<table border="1">
<tr><td>Project</td><td>${taskprojectname}</td></tr>
<tr><td>Version</td><td>${taskprojectversion}</td></tr>
<tr><td>Reporter</td><td>${taskreportername}</td></tr>
<tr><td>Added</td><td>${taskadddate}</td></tr>
<tr><td>Modified</td><td>${taskmodifydate}</td></tr>
<tr><td>Status</td><td>${taskstatustext}</td></tr>
<tr><td>Importance</td><td>${taskimportancetext}</td></tr>
<tr><td>Type</td><td>${tasktype == 1 ? 'Deliverable' : 'Task'}</td></tr>
<tr><td>Category</td><td>${taskcategoryname}</td></tr>
<tr><td>Start date</td><td>${taskstartdate}${paststartdate ? '' : ' (not yet reached)'}</td></tr>
<% if (((Boolean)pageContext.getAttribute("hasdependencytask")).booleanValue()) { %>
<tr><td>Depends on</td><td><a href="view_task.jsp?sid=${sid}&amp;taskid=${dependencytaskid}">${dependencytaskid}</a>${isdependencytaskcompleted ? ' (completed)' : ' (not completed)'}</td></tr>
<% } %>
<tr><td>Deadline</td><td>${taskdeadline}</td></tr>
<tr><td>Estimated duration</td><td>${taskestimatedduration}</td></tr>
<tr><td>Effort</td><td>${taskeffort}</td></tr>
<tr><td>Responsibles</td><td>${responsiblenames}</td></tr>
<tr><td>Description</td><td>${taskdescription_brs}</td></tr>
</table>

<h2>History</h2>
<table border="1">
<tr><th>Date</th><th>Author</th><th>New status</th><th>Effort</th><th>Comment</th><th></th></tr>
<sirid:ListTaskHistory>
<tr><td>${taskhistorydate}</td><td>${taskhistorymodifiername}</td><td>${taskhistorystatus == 0 ? "" : taskhistorystatustext}</td><td>${taskhistoryeffort}</td><td>${taskhistorycomment_brs}</td>
<td><a href="view_task.jsp?sid=${sid}&amp;taskid=${param.taskid}&amp;editnote=${taskhistoryid}">Edit</a></td></tr>
</sirid:ListTaskHistory>
</table>
<% Tasknote note = null;
try { note = api.getTaskNote(new Integer(request.getParameter("editnote"))); } catch (Exception e) {}
if (note != null) {
	Integer effort = note.getEffort(); %>
<form method="post" action="view_task.jsp?taskid=${param.taskid}">
<input type="hidden" name="sid" value="${sid}">
<input type="hidden" name="tasknoteid" value="${param.editnote}">
<p>Note date: <input type="text" name="tasknoteadddate" value="<%= NethraHelper.adjustTime(note.getAdddate(), api.getSetting("dateformat"), api.getTimeOffsetMillis()) %>">
New status: <select name="taskstatus"><option value="0">Comment only</option>
<% for (int s = 1; s <= 12; s++) { %><option value="<%= s %>" <%= note.getNewstatus().intValue() == s ? "selected" : "" %>><%= NethraHelper.taskStatusToText(new Integer(s), new Integer(1)) %></option><% } %>
</select></p>
<p>Effort: <input type="text" name="tasknoteefforthours" size="4" value="<%= effort == null ? "" : "" + effort.intValue() / 60 %>"> h
<input type="text" name="tasknoteeffortminutes" size="4" value="<%= effort == null ? "" : "" + effort.intValue() % 60 %>"> min
Work category id: <input type="text" name="tasknoteworkcategory" size="4" value="<%= note.getWorkcategory() == null ? "" : note.getWorkcategory().toString() %>"></p>
<p>Comment:<br><textarea name="tasknotecomment" rows="4" cols="60"><%= BasicTagSupport.convertBrs(note.getText()) %></textarea></p>
<p><input type="submit" name="modifynote" value="Modify the note"></p>
</form>
<% } %>

<h2>Related bugs</h2>
<p><% String dbrelatedbugs = ""; %><sirid:ListTaskRelatedBugs><a href="view_bug.jsp?sid=${sid}&amp;bugid=${taskrelatedbugid}">${taskrelatedbugid}</a>
<% dbrelatedbugs += "|" + pageContext.getAttribute("taskrelatedbugid"); %></sirid:ListTaskRelatedBugs></p>
<h2>Related tasks</h2>
<p><% String dbrelatedtasks = ""; %><sirid:ListTaskRelatedTasks><a href="view_task.jsp?sid=${sid}&amp;taskid=${taskrelatedtaskid}">${taskrelatedtaskid}</a>
<% dbrelatedtasks += "|" + pageContext.getAttribute("taskrelatedtaskid"); %></sirid:ListTaskRelatedTasks></p>
<% pageContext.setAttribute("attachobject", "task"); pageContext.setAttribute("attachobjectid", request.getParameter("taskid")); %>
<%@ include file="attach_forms.jspf" %>

<h2>Change status</h2>
<form method="post" action="view_task.jsp?taskid=${param.taskid}">
<input type="hidden" name="sid" value="${sid}">
<% String[][] current = repeatingRows(dbresponsibles);
for (int i = 0; i < current.length; i++) { %>
<input type="hidden" name="taskresponsible<%= i + 1 %>" value="<%= current[i][0] %>"><input type="hidden" name="taskresponsibleextrainfo<%= i + 1 %>" value="<%= current[i][1] %>">
<% } %>
<p>New status: <select name="tasknewstatus"><option value="0">Comment only</option>
<% for (int s = 1; s <= 12; s++) { %><option value="<%= s %>"><%= NethraHelper.taskStatusToText(new Integer(s), new Integer(1)) %></option><% } %>
</select></p>
<p>Comment:<br><textarea name="taskcomment" rows="4" cols="60"></textarea></p>
<p>Effort: <input type="text" name="taskefforthours" size="4"> h <input type="text" name="taskeffortminutes" size="4"> min
Work category id: <input type="text" name="taskworkcategory" size="4"></p>
<p>Extra e-mails (separated by ;): <input type="text" name="taskextraemails" size="60"></p>
<p><input type="submit" name="changestatus" value="Change status"></p>
</form>

<h2>Modify</h2>
<% Hashtable form = new Hashtable();
String[][] fields = { { "tasktitle", "tasktitle" }, { "taskdescription", "taskdescription" }, { "taskadddate", "taskadddate" },
	{ "tasktype", "tasktype" }, { "taskimportance", "taskimportance" }, { "taskcategory", "taskcategoryid" },
	{ "taskestimateddurationhours", "taskestimateddurationhours" }, { "taskestimateddurationminutes", "taskestimateddurationminutes" },
	{ "deadline", "taskdeadline" }, { "startdate", "taskstartdate" }, { "startdatetask", "dependencytaskid" }, { "taskprojectversionid", "taskprojectversionid" } };
for (int i = 0; i < fields.length; i++) {
	Object value = useparams ? request.getParameter(fields[i][0]) : pageContext.getAttribute(fields[i][1]);
	form.put(fields[i][0], value == null ? "" : value.toString());
}
if (!useparams && ((Boolean)pageContext.getAttribute("hasdependencytask")).booleanValue()) form.put("startdate", "");
pageContext.setAttribute("form", form);
pageContext.setAttribute("pickerprojectid", pageContext.getAttribute("taskprojectid"));
if (!useparams) {
	pageContext.setAttribute("responsiblerows", dbresponsibles);
	pageContext.setAttribute("relatedtaskrows", dbrelatedtasks);
	pageContext.setAttribute("relatedbugrows", dbrelatedbugs);
} %>
<form method="post" action="view_task.jsp?taskid=${param.taskid}">
<input type="hidden" name="sid" value="${sid}">
<p>Version: <select name="taskprojectversionid">
<% Projectversion[] versions = api.getProjectVersions((Integer)pageContext.getAttribute("taskprojectid"));
for (int i = 0; i < versions.length; i++) { %>
<option value="<%= versions[i].getId() %>" <%= versions[i].getId().toString().equals(form.get("taskprojectversionid")) ? "selected" : "" %>><%= versions[i].getVersion() %></option>
<% } %>
</select></p>
<p>Title: <input type="text" name="tasktitle" size="60" value="${form.tasktitle}"></p>
<p>Description:<br><textarea name="taskdescription" rows="8" cols="60">${form.taskdescription}</textarea></p>
<p>Added: <input type="text" name="taskadddate" value="${form.taskadddate}"></p>
<p>Type: <select name="tasktype"><option value="0">Task</option><option value="1" ${form.tasktype == '1' ? 'selected' : ''}>Deliverable</option></select>
Importance: <select name="taskimportance"><option value="1" ${form.taskimportance == '1' ? 'selected' : ''}>High</option><option value="2" ${form.taskimportance == '2' ? 'selected' : ''}>Medium</option><option value="3" ${form.taskimportance == '3' ? 'selected' : ''}>Low</option></select>
Category id: <input type="text" name="taskcategory" size="4" value="${form.taskcategory}"></p>
<p>Estimated duration: <input type="text" name="taskestimateddurationhours" size="4" value="${form.taskestimateddurationhours}"> h
<input type="text" name="taskestimateddurationminutes" size="4" value="${form.taskestimateddurationminutes}"> min</p>
<p>Deadline: <input type="text" name="deadline" value="${form.deadline}"></p>
<p>Start date: <input type="text" name="startdate" value="${form.startdate}">
or after the task <select name="startdatetask"><option value="-1">-</option>
<sirid:ListTasksMinimal option="${pickerprojectid}" fixed="true"><option value="${taskid}" ${form.startdatetask == taskid ? 'selected' : ''}>${taskid} ${taskshorttitle}</option></sirid:ListTasksMinimal>
</select></p>
<%@ include file="task_rows.jspf" %>
<p>Extra e-mails (separated by ;): <input type="text" name="taskextraemails" size="60"></p>
<p><input type="checkbox" name="taskdontsendtoresponsibles"> Do not notify the responsibles</p>
<p><input type="submit" name="modify" value="Modify"></p>
</form>
<% } %>
</body></html>
