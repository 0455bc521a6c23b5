<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<sirid:GetSid/><sirid:VerifyLogin/>
<html><head><title>Roles and position templates</title><link rel="stylesheet" href="${stylesheet}"></head><body>
<%@ include file="menu.jspf" %>
<h1>Roles and position templates</h1>
<% if (request.getParameter("saverole") != null) { %><sirid:AddOrModifyRole/><% } %>
<% if (request.getParameter("savetemplate") != null) { %><sirid:AddOrModifyTemplate/><% } %>
<p>${errorstring}</p>
<h2>Responsible role</h2>
<form method="post" action="roles.jsp">
<input type="hidden" name="sid" value="${sid}">
Role id (empty for a new role) <input name="roleid" size="4"> Name <input name="rolename"><br>
<input type="checkbox" name="showinmybugs"> Show in my bugs and tasks
<input type="checkbox" name="sendnotification"> Notify when assigned
<input type="checkbox" name="sendaddnotification"> Notify on addition
<input type="checkbox" name="notifydone"> Notify when done
<input type="checkbox" name="notifyall"> Notify on every status change
<input type="checkbox" name="isdefault"> Default role
<input type="submit" name="saverole" value="Save">
</form>
<h2>Position template</h2>
<form method="post" action="roles.jsp">
<input type="hidden" name="sid" value="${sid}">
Template id (empty for a new template) <input name="templateid" size="4"> Position <input name="templatename"><br>
<input type="checkbox" name="report_bugs"> Report bugs
<input type="checkbox" name="view_bugs"> View bugs
<input type="checkbox" name="view_related_bugs"> View related bugs
<input type="checkbox" name="modify_related_bugs"> Modify related bugs
<input type="checkbox" name="modify_all_bugs"> Modify all bugs<br>
<input type="checkbox" name="add_tasks"> Add tasks
<input type="checkbox" name="view_tasks"> View tasks
<input type="checkbox" name="view_related_tasks"> View related tasks
<input type="checkbox" name="modify_related_tasks"> Modify related tasks
<input type="checkbox" name="modify_all_tasks"> Modify all tasks<br>
<input type="checkbox" name="view_specs"> View specification
<input type="checkbox" name="modify_specs"> Modify specification
<input type="checkbox" name="add_feature_requests"> Add feature requests
<input type="checkbox" name="view_feature_requests"> View feature requests
<input type="checkbox" name="approve_feature_requests"> Approve feature requests<br>
<input type="checkbox" name="view_statistics"> View statistics
<input type="checkbox" name="add_attachments"> Add attachments
<input type="checkbox" name="manage_project"> Manage project
<input type="submit" name="savetemplate" value="Save">
</form>
</body></html>
