<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<sirid:GetSid/><sirid:VerifyLogin/>
<html><head><title>Find feature requests</title><link rel="stylesheet" href="${stylesheet}"></head><body>
<%@ include file="menu.jspf" %>
<h1>Find feature requests</h1>
<form method="get" action="find_request_result.jsp">
<input type="hidden" name="sid" value="${sid}">
<p>Text: <input type="text" name="requesttext" value="${param.requesttext}">
Added from: <input type="text" name="requeststartdate" value="${param.requeststartdate}">
to: <input type="text" name="requestenddate" value="${param.requestenddate}"></p>
<p>Request id: <input type="text" name="requestid" size="5" value="${param.requestid}">
Project id: <input type="text" name="projectid" size="5" value="${param.projectid}">
Reporter: <select name="addedby"><option value="">-</option><sirid:ListUsers option="listall"><option value="${userid}">${username}</option></sirid:ListUsers></select>
Responsible: <select name="responsible"><option value="">-</option><sirid:ListUsers option="listall"><option value="${userid}">${username}</option></sirid:ListUsers></select>
Status: <select name="requeststatus"><option value="">-</option><option value="1">Open</option><option value="2">Approved</option><option value="3">Disapproved</option></select></p>
<p><input type="submit" name="search" value="Search"></p>
</form>
<% if (request.getParameter("search") != null) { %>
<table border="1">
<tr><th>Id</th><th>Project</th><th>Title</th><th>Added</th><th>Status</th></tr>
<sirid:ListRequestSearchResults>
<% if (Boolean.TRUE.equals(pageContext.getAttribute("noresults"))) { %>
<tr><td colspan="5">No feature requests found.</td></tr>
<% } else { %>
<tr><td>${requestid}</td><td>${requestprojectname}</td><td><a href="view_request.jsp?sid=${sid}&amp;requestid=${requestid}">${requesttitle}</a></td><td>${requestadddate}</td><td>${requeststatustext}</td></tr>
<% } %>
</sirid:ListRequestSearchResults>
</table>
<% } %>
</body></html>
