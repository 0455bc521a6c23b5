<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<sirid:GetSid/><sirid:VerifyLogin/>
<html><head><title>Specification</title><link rel="stylesheet" href="${stylesheet}"></head><body>
<%@ include file="menu.jspf" %>
<% if (request.getParameter("save") != null) { %><sirid:SetProjectSpecification/><% } %>
<p>${errorstring}</p>
<p><a href="modify_project.jsp?sid=${sid}&amp;projectid=${param.projectid}">Project ${param.projectid}</a></p>
<form action="view_specification.jsp?projectid=${param.projectid}" method="post">
<input type="hidden" name="sid" value="${sid}">
<input type="hidden" name="projectid" value="${param.projectid}">
<textarea name="projectspecification" rows="15" cols="80"></textarea><br>
<input type="checkbox" name="treatashtml"> Text is HTML<br>
<input type="checkbox" name="sendnotification"> Send notification to the staff<br>
More addresses (separated by ;) <input name="extraemails"><br>
<input type="submit" name="save" value="Save">
</form>
<% pageContext.setAttribute("attachobject", "spec"); pageContext.setAttribute("attachobjectid", request.getParameter("projectid")); %>
<%@ include file="attach_forms.jspf" %>
</body></html>
