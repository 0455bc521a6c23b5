<%@ page contentType="text/html; charset=UTF-8" import="com.jalterix.sirid.dbapi.DbApi, com.jalterix.sirid.dbapi.eb.*, com.jalterix.sirid.util.NethraHelper" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<sirid:GetSid/><sirid:VerifyLogin/>
<html><head><title>Specification</title><link rel="stylesheet" href="${stylesheet}"></head><body>
<%@ include file="menu.jspf" %>
<% if (request.getParameter("save") != null) { %><sirid:SetProjectSpecification/><% } %>
<p>${errorstring}</p>
<p><a href="modify_project.jsp?sid=${sid}&amp;projectid=${param.projectid}">Project ${param.projectid}</a></p>
<% DbApi api = NethraHelper.getDbApi();
Project project = null;
try { project = api.getProject(new Integer(request.getParameter("projectid"))); } catch (Exception e) {}
String specification = project == null ? null : project.getSpecification(); %>
<form action="view_specification.jsp?projectid=${param.projectid}" method="post">
<input type="hidden" name="sid" value="${sid}">
<input type="hidden" name="projectid" value="${param.projectid}">
<textarea name="projectspecification" rows="15" cols="80"><%= specification == null ? "" : specification %></textarea><br>
<input type="checkbox" name="treatashtml"> Text is HTML<br>
<input type="checkbox" name="sendnotification"> Send notification to the staff<br>
More addresses (separated by ;) <input name="extraemails"><br>
<input type="submit" name="save" value="Save">
</form>
<h2>Notes</h2>
<% Projectnote[] notes = project == null ? new Projectnote[0] : api.getProjectNotes(project.getId());
String dateformat = api.getSetting("dateformat");
int offset = api.getTimeOffsetMillis();
for (int i = 0; i < notes.length; i++) {
	Users writer = api.getUser(notes[i].getUserid()); %>
<h3><a name="<%= notes[i].getId() %>"></a><%= notes[i].getTitle() %></h3>
<p>By <%= writer == null ? "" : writer.getName() %>, added <%= NethraHelper.adjustTime(notes[i].getAdddate(), dateformat, offset) %><%= notes[i].getModifydate() == null ? "" : ", modified " + NethraHelper.adjustTime(notes[i].getModifydate(), dateformat, offset) %></p>
<p><%= notes[i].getText() %></p>
<% } %>
<% pageContext.setAttribute("attachobject", "spec"); pageContext.setAttribute("attachobjectid", request.getParameter("projectid")); %>
<%@ include file="attach_forms.jspf" %>
</body></html>
