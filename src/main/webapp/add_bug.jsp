<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<sirid:GetSid/><sirid:VerifyLogin/>
<html><head><title>Report a bug</title><link rel="stylesheet" href="${stylesheet}"></head><body>
<%@ include file="menu.jspf" %>
<%@ include file="repeating.jspf" %>
<% if (request.getParameter("save") != null) { %><sirid:AddBug/><% } %>
<p>${errorstring}</p>
<% if (pageContext.getAttribute("id") != null) { %>
<p>Bug <a href="view_bug.jsp?sid=${sid}&amp;bugid=${id}">${id}</a> reported.</p>
<% } %>
<h1>Report a bug</h1>
<form method="post" action="add_bug.jsp">
<input type="hidden" name="sid" value="${sid}">
<input type="hidden" name="versionid" value="${param.versionid}">
<input type="hidden" name="projectid" value="${param.projectid}">
<p>Title: <input type="text" name="bugtitle" size="60" value="${param.bugtitle}"></p>
<p>Description:<br><textarea name="bugdescription" rows="6" cols="60">${param.bugdescription}</textarea></p>
<p>How to repeat:<br><textarea name="bughowtorepeat" rows="4" cols="60">${param.bughowtorepeat}</textarea></p>
<p>Environment:<br><textarea name="bugenvironment" rows="3" cols="60">${param.bugenvironment}</textarea></p>
<p>Suggested fix:<br><textarea name="bugsuggestedfix" rows="3" cols="60">${param.bugsuggestedfix}</textarea></p>
<p>Priority: <select name="bugpriority">
<option value="1" ${param.bugpriority == '1' ? 'selected' : ''}>Critical</option>
<option value="2" ${param.bugpriority == '2' ? 'selected' : ''}>High</option>
<option value="3" ${empty param.bugpriority || param.bugpriority == '3' ? 'selected' : ''}>Medium</option>
<option value="4" ${param.bugpriority == '4' ? 'selected' : ''}>Low</option>
</select>
Category id: <input type="text" name="bugcategory" size="4" value="${param.bugcategory}">
Deadline (in the date format of the settings): <input type="text" name="deadline" size="12" value="${param.deadline}"></p>

<h2>Responsibles</h2>
<sirid:ProcessRepeating option="bugresponsible"/>
<% String[] rows = repeatingRows(pageContext.getAttribute("repeatingvalue"));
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

<h2>Related bugs</h2>
<sirid:ProcessRepeating option="bugrelatedbug"/>
<% rows = repeatingRows(pageContext.getAttribute("repeatingvalue"));
   for (int n = 1; n <= rows.length; n++) {
     pageContext.setAttribute("n", new Integer(n));
     pageContext.setAttribute("row", rowValue(rows[n - 1])); %>
<p><select name="bugrelatedbug${n}"><option value=""></option>
<sirid:ListBugsMinimal fixed="true"><option value="${bugid}" ${row == bugid ? 'selected' : ''}>${bugid}: ${bugshorttitle}</option></sirid:ListBugsMinimal>
</select> <input type="submit" name="removebugrelatedbug${n}" value="Remove"></p>
<% } %>
<p><input type="submit" name="addbugrelatedbug" value="Add a related bug"></p>

<h2>Related tasks</h2>
<sirid:ProcessRepeating option="bugrelatedtask"/>
<% rows = repeatingRows(pageContext.getAttribute("repeatingvalue"));
   for (int n = 1; n <= rows.length; n++) {
     pageContext.setAttribute("n", new Integer(n));
     pageContext.setAttribute("row", rowValue(rows[n - 1])); %>
<p><select name="bugrelatedtask${n}"><option value=""></option>
<sirid:ListTasksMinimal fixed="true"><option value="${taskid}" ${row == taskid ? 'selected' : ''}>${taskid}: ${taskshorttitle}</option></sirid:ListTasksMinimal>
</select> <input type="submit" name="removebugrelatedtask${n}" value="Remove"></p>
<% } %>
<p><input type="submit" name="addbugrelatedtask" value="Add a related task"></p>

<p>Extra e-mails (separated by ;): <input type="text" name="bugextraemails" size="60" value="${param.bugextraemails}"></p>
<p><input type="checkbox" name="dontsendtoresponsibles" ${empty param.dontsendtoresponsibles ? '' : 'checked'}> Don't notify the responsibles
<input type="checkbox" name="notifyreporter" ${empty param.notifyreporter ? '' : 'checked'}> Notify me when it is fixed</p>
<p><input type="submit" name="save" value="Report"></p>
</form>
<p><a href="bugs.jsp?sid=${sid}&amp;versionid=${param.versionid}&amp;projectid=${param.projectid}">Bugs of the version</a></p>
</body></html>
