<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<sirid:GetSid/><sirid:VerifyLogin/>
<html><head><title>Project</title><link rel="stylesheet" href="${stylesheet}"></head><body>
<%@ include file="menu.jspf" %>
<% String form = request.getParameter("form"); if (form == null) form = ""; %>
<% if (form.equals("settings")) { %><sirid:SetProjectSettings/><% } %>
<% if (form.equals("version")) { %><sirid:AddOrModifyProjectVersion/><% } %>
<% if (form.equals("category")) { %><sirid:AddOrModifyCategory/><% } %>
<% if (form.equals("workcategory")) { %><sirid:AddOrModifyCategory option="work"/><% } %>
<% if (form.equals("tag")) { %><sirid:AddOrModifyTag/><% } %>
<% if (form.equals("note")) { %><sirid:AddOrModifyProjectNote/><% } %>
<% if (form.equals("staff")) { %><sirid:AddOrModifyStaffMember/><% } %>
<% if (form.equals("access")) { %><sirid:AddOrModifyAccessRight/><% } %>
<p>${errorstring}</p>
<% if (pageContext.getAttribute("id") != null) { %><p>Saved: ${id}</p><% } %>
<sirid:GetUserAccess user="${empty param.userid ? null : param.userid}" project="${param.projectid}"/>
<h1>Project ${param.projectid}</h1>
<p>Rights of user ${empty param.userid ? 'you' : param.userid} in this project: ${accessright}</p>
<form action="modify_project.jsp" method="get">
<input type="hidden" name="sid" value="${sid}"><input type="hidden" name="projectid" value="${param.projectid}">
User id <input name="userid" size="4"> <input type="submit" value="Show rights">
</form>
<p><a href="view_specification.jsp?sid=${sid}&amp;projectid=${param.projectid}">Specification</a></p>
<form action="bugs.jsp" method="get">
<input type="hidden" name="sid" value="${sid}"><input type="hidden" name="projectid" value="${param.projectid}">
Version id <input name="versionid" size="4">
<input type="submit" value="Bugs"> <input type="submit" formaction="tasks.jsp" value="Tasks">
</form>
<p><a href="add_request.jsp?sid=${sid}&amp;projectid=${param.projectid}">Add a feature request</a> |
<a href="employee_effort.jsp?sid=${sid}&amp;type=project&amp;projectid=${param.projectid}">Employee effort of the project</a></p>

<h2>Settings</h2>
<form action="modify_project.jsp" method="post">
<input type="hidden" name="sid" value="${sid}"><input type="hidden" name="projectid" value="${param.projectid}">
<input type="hidden" name="form" value="settings">
<select name="action">
<option value="savename">Rename to</option>
<option value="savefolder">Move to folder id</option>
<option value="saveresponsible">Default responsible user id</option>
<option value="saveglobal">Global categories</option>
</select>
Name <input name="projectname"> Folder id <input name="folderid" size="4">
Responsible id <input name="responsibleid" size="4">
<select name="showglobal"><option value="true">include global categories</option><option value="false">omit global categories</option></select>
<input type="submit" value="Save">
</form>

<h2>Version</h2>
<form action="modify_project.jsp" method="post">
<input type="hidden" name="sid" value="${sid}"><input type="hidden" name="projectid" value="${param.projectid}">
<input type="hidden" name="form" value="version">
Version id (empty: new) <input name="versionid" size="4"> Name <input name="version">
Start date <input name="startdate"> Deadline <input name="deadline"><br>
<input type="checkbox" name="movebugs"> Move open bugs to the new version
<input type="checkbox" name="movetasks"> Move open tasks to the new version
<input type="submit" value="Save">
</form>

<h2>Category</h2>
<form action="modify_project.jsp" method="post">
<input type="hidden" name="sid" value="${sid}"><input type="hidden" name="projectid" value="${param.projectid}">
<input type="hidden" name="form" value="category"><input type="hidden" name="action" value="save">
Category id (empty: new) <input name="categoryid" size="4"> Name <input name="categoryname">
<select name="category"><option value="bug">Bug category</option><option value="task">Task category</option></select>
<input type="submit" value="Save for this project">
</form>
<form action="modify_project.jsp" method="post">
<input type="hidden" name="sid" value="${sid}"><input type="hidden" name="projectid" value="0">
<input type="hidden" name="form" value="category"><input type="hidden" name="action" value="save">
Category id (empty: new) <input name="categoryid" size="4"> Name <input name="categoryname">
<select name="category"><option value="bug">Bug category</option><option value="task">Task category</option></select>
<input type="submit" value="Save for all projects">
</form>
<form action="modify_project.jsp" method="post">
<input type="hidden" name="sid" value="${sid}"><input type="hidden" name="projectid" value="${param.projectid}">
<input type="hidden" name="form" value="workcategory"><input type="hidden" name="action" value="save">
Work category id (empty: new) <input name="categoryid" size="4"> Name <input name="categoryname">
<input type="submit" value="Save work category">
</form>

<h2>Tag</h2>
<form action="modify_project.jsp" method="post">
<input type="hidden" name="sid" value="${sid}"><input type="hidden" name="projectid" value="${param.projectid}">
<input type="hidden" name="form" value="tag">
Tag id (empty: new) <input name="tagid" size="4"> Name <input name="tagname"> Date <input name="refdate">
<input type="submit" value="Save">
</form>

<h2>Note</h2>
<form action="modify_project.jsp" method="post">
<input type="hidden" name="sid" value="${sid}"><input type="hidden" name="projectid" value="${param.projectid}">
<input type="hidden" name="form" value="note">
Note id (empty: new) <input name="noteid" size="4"> Title <input name="projectnotetitle"><br>
<textarea name="projectnotetext" rows="5" cols="60"></textarea><br>
<input type="checkbox" name="treatashtml"> Text is HTML
<input type="checkbox" name="sendnotification"> Notify the staff
More addresses (;) <input name="extraemails">
<input type="submit" value="Save">
</form>

<h2>Staff member</h2>
<form action="modify_project.jsp" method="post">
<input type="hidden" name="sid" value="${sid}"><input type="hidden" name="projectid" value="${param.projectid}">
<input type="hidden" name="form" value="staff">
<select name="type"><option value="user">User</option><option value="group">User group</option></select>
Staff member id (empty: new) <input name="staffmemberid" size="4"> User id <input name="staffmemberuserid" size="4">
Project group id (empty: new) <input name="pgroupid" size="4"> User group id <input name="ugroupid" size="4"><br>
Position <input name="staffmemberposition">
<select name="staffmemberstatus"><option value="1">active</option><option value="0">inactive</option></select><br>
<%@ include file="rights.jspf" %>
<input type="submit" value="Save">
</form>

<h2>Access right</h2>
<form action="modify_project.jsp" method="post">
<input type="hidden" name="sid" value="${sid}"><input type="hidden" name="projectid" value="${param.projectid}">
<input type="hidden" name="form" value="access">
<select name="type"><option value="user">User</option><option value="group">User group (id 0: all users)</option></select>
Access right id (empty: new) <input name="accessrightid" size="4"> User id <input name="accessrightuserid" size="4">
Project group id (empty: new) <input name="pgroupid" size="4"> User group id <input name="ugroupid" size="4"><br>
<%@ include file="rights.jspf" %>
<input type="submit" value="Save">
</form>
</body></html>
