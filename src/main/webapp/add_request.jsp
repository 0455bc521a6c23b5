<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<sirid:GetSid/><sirid:VerifyLogin/>
<html><head><title>Add feature request</title><link rel="stylesheet" href="${stylesheet}"></head><body>
<%@ include file="menu.jspf" %>
<% if (request.getParameter("save") != null) { %><sirid:AddFeatureRequest/><% } %>
<p>${errorstring}</p>
<% if (pageContext.getAttribute("id") != null) { %>
<p>Feature request added: <a href="view_request.jsp?sid=${sid}&amp;requestid=${id}">${id}</a></p>
<% } %>
<h1>Add feature request</h1>
<form method="post" action="add_request.jsp">
<input type="hidden" name="sid" value="${sid}">
<p>Project id: <input type="text" name="projectid" size="5" value="${param.projectid}"></p>
<p>Title: <input type="text" name="requesttitle" size="60"></p>
<p>Description:<br><textarea name="requestdescription" rows="8" cols="60"></textarea></p>
<p>Responsible: <select name="requestresponsible"><option value="">-</option>
<sirid:ListUsers option="listall"><option value="${userid}">${username}</option></sirid:ListUsers>
</select></p>
<p>Extra e-mails (separated by ;): <input type="text" name="requestextraemails" size="60"></p>
<p><input type="checkbox" name="requestdontsendtoresponsibles"> Do not notify the responsible</p>
<p><input type="submit" name="save" value="Add"></p>
</form>
</body></html>
