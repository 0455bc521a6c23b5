<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<sirid:GetSid/><sirid:VerifyLogin/>
<html><head><title>Projects</title><link rel="stylesheet" href="${stylesheet}"></head><body>
<%@ include file="menu.jspf" %>
<% if (request.getParameter("addproject") != null) { %><sirid:AddProject/><% } %>
<% if (request.getParameter("action") != null) { %><sirid:ProcessFolderAction/><% } %>
<p>${errorstring}</p>
<% if (request.getParameter("addproject") != null && pageContext.getAttribute("id") != null) { %>
<p>Project added: <a href="modify_project.jsp?sid=${sid}&amp;projectid=${id}">project ${id}</a></p>
<% } %>

<h2>Open a project</h2>
<form action="modify_project.jsp" method="get">
<input type="hidden" name="sid" value="${sid}">
Project id <input name="projectid" size="4">
<input type="submit" value="Open">
</form>

<h2>Timeline of a version</h2>
<form action="projects.jsp" method="get">
<input type="hidden" name="sid" value="${sid}">
Version id <input name="versionid" size="4" value="${param.versionid}">
<input type="submit" value="Show">
<a href="projects.jsp?sid=${sid}&amp;versionid=${param.versionid}&amp;showall=${param.versionid}">show all</a>
</form>
<table>
<sirid:ListTimeline option="${param.versionid}">
<tr><td>${timelinetype}</td><td>${timelinetitle}</td><td>${timelinecolor}</td>
<td>${timelineprefixwidth}</td><td>${timelinewidth}</td>
<td>${timelinedate1} ${timelinedate2} ${timelinedate3} ${timelinedate4} ${timelinedate5}</td>
<td><a href="${entrypage}?sid=${sid}&amp;${entryname}=${entryid}">${entryname} ${entryid}</a></td></tr>
</sirid:ListTimeline>
</table>

<h2>Add a project</h2>
<form action="projects.jsp" method="post">
<input type="hidden" name="sid" value="${sid}">
Name <input name="projectname"><br>
First version <input name="version"><br>
Start date <input name="startdate"> Deadline <input name="deadline"><br>
Folder id <input name="projectfolder" size="4"><br>
<input type="submit" name="addproject" value="Add project">
</form>

<h2>Folders</h2>
<form action="projects.jsp" method="post">
<input type="hidden" name="sid" value="${sid}">
Folder id (-1: top) <input name="folderid" size="4">
Name <input name="foldername">
<select name="action">
<option value="savesubfolder">Add subfolder</option>
<option value="saverenamefolder">Rename</option>
<option value="removefolder">Remove</option>
<option value="expand">Expand</option>
<option value="collapse">Collapse</option>
</select>
<input type="submit" value="Go">
</form>
</body></html>
