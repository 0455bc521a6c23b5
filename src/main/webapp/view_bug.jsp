<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.jalterix.sirid.dbapi.DbApi, com.jalterix.sirid.dbapi.eb.Bugnote, com.jalterix.sirid.dbapi.eb.Responsiblerole, com.jalterix.sirid.dbapi.eb.Users, com.jalterix.sirid.util.NethraHelper" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<sirid:GetSid/><sirid:VerifyLogin/>
<html><head><title>Bug</title><link rel="stylesheet" href="${stylesheet}"></head><body>
<%@ include file="menu.jspf" %>
<%@ include file="repeating.jspf" %>
<%!
  // The bug's responsibles joined as ProcessRepeating joins rows: "userid}roleid{|...".
  static String currentResponsibles(String bugid) {
    try {
      DbApi api = NethraHelper.getDbApi();
      Integer id = new Integer(bugid);
      Users[] users = api.getBugResponsibles(id);
      String joined = "";
      for (int i = 0; i < users.length; i++) {
        Responsiblerole role = api.getBugResponsibleRole(id, users[i].getId());
        if (joined.length() > 0) joined += "|";
        joined += users[i].getId() + "}" + ((role == null) ? "0" : "" + role.getId()) + "{";
      }
      return joined;
    } catch (Exception e) {
      return "";
    }
  }
%>
<% if (request.getParameter("changestatus") != null) { %><sirid:ChangeBugStatus/><% } %>
<% if (request.getParameter("modify") != null) { %><sirid:ModifyBug/><% } %>
<% if (request.getParameter("modifynote") != null) { %><sirid:ModifyBugNote/><% } %>
<p>${errorstring}</p>
<sirid:GetBugInformation/>
<% if (((Boolean)pageContext.getAttribute("bugnoaccess")).booleanValue()) { %>
<p>You have no access to bug ${bugid}.</p>
<% } else { %>
<h1>Bug ${bugid}: ${bugtitle}</h1>
<table border="1">
<tr><td>Project</td><td>${bugprojectname}</td></tr>
<tr><td>Version</td><td><a href="bugs.jsp?sid=${sid}&amp;versionid=${bugprojectversionid}&amp;projectid=${bugprojectid}">${bugprojectversion}</a></td></tr>
<tr><td>Reporter</td><td>${bugreportername}</td></tr>
<tr><td>Added</td><td>${bugadddate}</td></tr>
<tr><td>Last modified</td><td>${bugmodifydate}</td></tr>
<tr><td>Status</td><td>${bugstatustext}</td></tr>
<tr><td>Priority</td><td>${bugprioritytext}</td></tr>
<tr><td>Category</td><td>${bugcategoryname}</td></tr>
<tr><td>Deadline</td><td>${bugdeadline}</td></tr>
<tr><td>Effort</td><td>${bugeffort}</td></tr>
<tr><td>Description</td><td>${bugdescription_brs}</td></tr>
<tr><td>How to repeat</td><td>${bughowtorepeat_brs}</td></tr>
<tr><td>Environment</td><td>${bugenvironment_brs}</td></tr>
<tr><td>Suggested fix</td><td>${bugsuggestedfix_brs}</td></tr>
</table>

<h2>History</h2>
<table border="1">
<tr><th>Date</th><th>Author</th><th>New status</th><th>Effort</th><th>Comment</th><th>Modify the note</th></tr>
<sirid:ListBugHistory>
<tr><td>${bughistorydate}</td><td>${bughistorymodifiername}</td><td>${bughistorystatustext}</td><td>${bughistoryeffort}</td><td>${bughistorycomment_brs}</td>
<td><form method="post" action="view_bug.jsp?bugid=${param.bugid}">
<input type="hidden" name="sid" value="${sid}">
<input type="hidden" name="bugid" value="${param.bugid}">
<input type="hidden" name="bugnoteid" value="${bughistoryid}">
<% Bugnote note = NethraHelper.getDbApi().getBugNote((Integer)pageContext.getAttribute("bughistoryid"));
Integer effort = note.getFixing_time(); %>
Date: <input type="text" name="bugnoteadddate" size="16" value="${bughistorydate}">
Status: <select name="bugstatus"><option value="0">(comment only)</option>
<% for (int s = 1; s <= 14; s++) { %><option value="<%= s %>" <%= note.getNewstatus().intValue() == s ? "selected" : "" %>><%= NethraHelper.bugStatusToText(new Integer(s), new Integer(1)) %></option><% } %>
</select>
Effort: <input type="text" name="bugnoteefforthours" size="3" value="<%= effort == null ? "" : "" + effort.intValue() / 60 %>"> h <input type="text" name="bugnoteeffortminutes" size="2" value="<%= effort == null ? "" : "" + effort.intValue() % 60 %>"> min
Work category id: <input type="text" name="bugnoteworkcategory" size="3" value="<%= note.getWorkcategory() == null ? "" : note.getWorkcategory().toString() %>"><br>
<textarea name="bugnotecomment" rows="2" cols="40">${bughistorycomment}</textarea>
<input type="submit" name="modifynote" value="Modify"></form></td></tr>
</sirid:ListBugHistory>
</table>

<h2>Related bugs</h2>
<% String relatedBugs = ""; %>
<p><sirid:ListBugRelatedBugs><a href="view_bug.jsp?sid=${sid}&amp;bugid=${bugrelatedbugid}">${bugrelatedbugid}</a>
<% relatedBugs += ((relatedBugs.length() > 0) ? "|" : "") + pageContext.getAttribute("bugrelatedbugid"); %></sirid:ListBugRelatedBugs></p>
<h2>Related tasks</h2>
<% String relatedTasks = ""; %>
<p><sirid:ListBugRelatedTasks><a href="view_task.jsp?sid=${sid}&amp;taskid=${bugrelatedtaskid}">${bugrelatedtaskid}</a>
<% relatedTasks += ((relatedTasks.length() > 0) ? "|" : "") + pageContext.getAttribute("bugrelatedtaskid"); %></sirid:ListBugRelatedTasks></p>

<% pageContext.setAttribute("attachobject", "bug"); pageContext.setAttribute("attachobjectid", request.getParameter("bugid")); %>
<%@ include file="attach_forms.jspf" %>

<h2>Change the status</h2>
<form method="post" action="view_bug.jsp?bugid=${param.bugid}">
<input type="hidden" name="sid" value="${sid}">
<input type="hidden" name="bugid" value="${param.bugid}">
<% String[] current = repeatingRows(currentResponsibles(request.getParameter("bugid")));
   for (int n = 1; n <= current.length; n++) { %>
<input type="hidden" name="bugresponsible<%= n %>" value="<%= rowValue(current[n - 1]) %>">
<input type="hidden" name="bugresponsibleextrainfo<%= n %>" value="<%= rowExtra(current[n - 1]) %>">
<% } %>
<p>New status: <select name="bugnewstatus">
<option value="0">(comment only)</option>
<option value="1">Open</option>
<option value="2">Being fixed</option>
<option value="3">In testing</option>
<option value="4">Fixed</option>
<option value="5">Was not a bug</option>
<option value="6">Cannot be fixed</option>
<option value="7">Couldn't reproduce</option>
<option value="8">Duplicate</option>
</select></p>
<p>Comment:<br><textarea name="bugcomment" rows="4" cols="60"></textarea></p>
<p>Effort: <input type="text" name="bugefforthours" size="4"> h <input type="text" name="bugeffortminutes" size="2"> min
Work category id: <input type="text" name="bugworkcategory" size="3"></p>
<p>Extra e-mails (separated by ;): <input type="text" name="bugextraemails" size="60"></p>
<p><input type="checkbox" name="dontsendtoresponsibles"> Don't notify the responsibles</p>
<p><input type="submit" name="changestatus" value="Change the status"></p>
</form>

<h2>Modify</h2>
<% boolean sent = request.getParameter("modifyform") != null; %>
<form method="post" action="view_bug.jsp?bugid=${param.bugid}">
<input type="hidden" name="sid" value="${sid}">
<input type="hidden" name="bugid" value="${param.bugid}">
<input type="hidden" name="modifyform" value="1">
<p>Version id: <input type="text" name="bugprojectversionid" size="4" value="${empty param.modifyform ? bugprojectversionid : param.bugprojectversionid}">
Added: <input type="text" name="bugadddate" size="16" value="${empty param.modifyform ? bugadddate : param.bugadddate}"></p>
<p>Title: <input type="text" name="bugtitle" size="60" value="${empty param.modifyform ? bugtitle : param.bugtitle}"></p>
<p>Description:<br><textarea name="bugdescription" rows="6" cols="60">${empty param.modifyform ? bugdescription : param.bugdescription}</textarea></p>
<p>How to repeat:<br><textarea name="bughowtorepeat" rows="4" cols="60">${empty param.modifyform ? bughowtorepeat : param.bughowtorepeat}</textarea></p>
<p>Environment:<br><textarea name="bugenvironment" rows="3" cols="60">${empty param.modifyform ? bugenvironment : param.bugenvironment}</textarea></p>
<p>Suggested fix:<br><textarea name="bugsuggestedfix" rows="3" cols="60">${empty param.modifyform ? bugsuggestedfix : param.bugsuggestedfix}</textarea></p>
<% pageContext.setAttribute("prio", sent ? request.getParameter("bugpriority") : "" + pageContext.getAttribute("bugpriority")); %>
<p>Priority: <select name="bugpriority">
<option value="1" ${prio == '1' ? 'selected' : ''}>Critical</option>
<option value="2" ${prio == '2' ? 'selected' : ''}>High</option>
<option value="3" ${prio == '3' ? 'selected' : ''}>Medium</option>
<option value="4" ${prio == '4' ? 'selected' : ''}>Low</option>
</select>
Category id: <input type="text" name="bugcategory" size="4" value="${empty param.modifyform ? bugcategoryid : param.bugcategory}">
Deadline: <input type="text" name="deadline" size="12" value="${empty param.modifyform ? bugdeadline : param.deadline}"></p>

<h3>Responsibles</h3>
<sirid:ProcessRepeating option="bugresponsible"/>
<% String[] rows = repeatingRows(sent ? pageContext.getAttribute("repeatingvalue") : currentResponsibles(request.getParameter("bugid")));
   for (int n = 1; n <= rows.length; n++) {
     pageContext.setAttribute("n", new Integer(n));
     pageContext.setAttribute("row", rowValue(rows[n - 1]));
     pageContext.setAttribute("rowextra", rowExtra(rows[n - 1])); %>
<p><select name="bugresponsible${n}"><option value=""></option>
<sirid:ListUsers option="listall"><option value="${userid}" ${row == userid ? 'selected' : ''}>${username}</option></sirid:ListUsers>
</select> Role id (0 = head responsible): <input type="text" name="bugresponsibleextrainfo${n}" size="3" value="${empty rowextra ? '0' : rowextra}">
<input type="submit" name="removebugresponsible${n}" value="Remove"></p>
<% } %>
<p><input type="submit" name="addbugresponsible" value="Add a responsible"></p>

<h3>Related bugs</h3>
<sirid:ProcessRepeating option="bugrelatedbug"/>
<% rows = repeatingRows(sent ? pageContext.getAttribute("repeatingvalue") : relatedBugs);
   for (int n = 1; n <= rows.length; n++) {
     pageContext.setAttribute("n", new Integer(n));
     pageContext.setAttribute("row", rowValue(rows[n - 1])); %>
<p><select name="bugrelatedbug${n}"><option value=""></option>
<sirid:ListBugsMinimal option="${bugprojectid}" fixed="true"><option value="${bugid}" ${row == bugid ? 'selected' : ''}>${bugid}: ${bugshorttitle}</option></sirid:ListBugsMinimal>
</select> <input type="submit" name="removebugrelatedbug${n}" value="Remove"></p>
<% } %>
<p><input type="submit" name="addbugrelatedbug" value="Add a related bug"></p>

<h3>Related tasks</h3>
<sirid:ProcessRepeating option="bugrelatedtask"/>
<% rows = repeatingRows(sent ? pageContext.getAttribute("repeatingvalue") : relatedTasks);
   for (int n = 1; n <= rows.length; n++) {
     pageContext.setAttribute("n", new Integer(n));
     pageContext.setAttribute("row", rowValue(rows[n - 1])); %>
<p><select name="bugrelatedtask${n}"><option value=""></option>
<sirid:ListTasksMinimal option="${bugprojectid}" fixed="true"><option value="${taskid}" ${row == taskid ? 'selected' : ''}>${taskid}: ${taskshorttitle}</option></sirid:ListTasksMinimal>
</select> <input type="submit" name="removebugrelatedtask${n}" value="Remove"></p>
<% } %>
<p><input type="submit" name="addbugrelatedtask" value="Add a related task"></p>

<p>Extra e-mails (separated by ;): <input type="text" name="bugextraemails" size="60" value="${param.bugextraemails}"></p>
<p><input type="checkbox" name="bugdontsendtoresponsibles" ${empty param.bugdontsendtoresponsibles ? '' : 'checked'}> Don't notify the responsibles</p>
<p><input type="submit" name="modify" value="Modify"></p>
</form>
<% } %>
</body></html>
