<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<sirid:GetSid/><sirid:VerifyLogin/>
<html><head><title>Feature request</title><link rel="stylesheet" href="${stylesheet}"></head><body>
<%@ include file="menu.jspf" %>
<% if (request.getParameter("comment") != null) { %><sirid:CommentFeatureRequest/><% } %>
<% if (request.getParameter("modify") != null) { %><sirid:ModifyFeatureRequest/><% } %>
<% if (request.getParameter("disapprove") != null) { %><sirid:DisapproveFeatureRequest/><% } %>
<p>${errorstring}</p>
<sirid:GetFeatureRequestInformation/>
<h1>Feature request ${requestid}: ${requesttitle}</h1>
<table border="1">
<tr><td>Project</td><td>${requestprojectname}</td></tr>
<tr><td>Reporter</td><td>${requestreportername}</td></tr>
<tr><td>Responsible</td><td>${requestresponsiblename}</td></tr>
<tr><td>Added</td><td>${requestadddate}</td></tr>
<tr><td>Status</td><td>${requeststatustext}</td></tr>
<% if (((Integer)pageContext.getAttribute("requesttaskid")).intValue() > 0) { %>
<tr><td>Task</td><td><a href="view_task.jsp?sid=${sid}&amp;taskid=${requesttaskid}">${requesttaskid}</a></td></tr>
<% } %>
<tr><td>Description</td><td>${requestdescription_brs}</td></tr>
</table>
<% pageContext.setAttribute("attachobject", "request"); pageContext.setAttribute("attachobjectid", request.getParameter("requestid")); %>
<%@ include file="attach_forms.jspf" %>
<p><a href="add_task.jsp?sid=${sid}&amp;requestid=${requestid}&amp;projectid=${requestprojectid}">Approve (add a task)</a></p>

<h2>Comments</h2>
<table border="1">
<sirid:ListFeatureRequestComments>
<tr><td>${requestcommentdate}</td><td>${requestcommentmodifiername}</td><td>${requestcomment_brs}</td></tr>
</sirid:ListFeatureRequestComments>
</table>
<form method="post" action="view_request.jsp?requestid=${param.requestid}">
<input type="hidden" name="sid" value="${sid}">
<input type="hidden" name="requestid" value="${requestid}">
<p><textarea name="requestcomment" rows="4" cols="60"></textarea></p>
<p><input type="submit" name="comment" value="Add comment"></p>
</form>

<h2>Modify</h2>
<form method="post" action="view_request.jsp?requestid=${param.requestid}">
<input type="hidden" name="sid" value="${sid}">
<input type="hidden" name="requestid" value="${requestid}">
<p>Title: <input type="text" name="requesttitle" size="60" value="${requesttitle}"></p>
<p>Description:<br><textarea name="requestdescription" rows="8" cols="60">${requestdescription}</textarea></p>
<p>Responsible: <select name="requestresponsible">
<sirid:ListUsers option="listall"><option value="${userid}" <%= pageContext.getAttribute("userid").equals(pageContext.getAttribute("requestresponsibleid")) ? "selected" : "" %>>${username}</option></sirid:ListUsers>
</select></p>
<p>Extra e-mails (separated by ;): <input type="text" name="requestextraemails" size="60"></p>
<p><input type="checkbox" name="requestsendtoresponsibles"> Notify the responsible</p>
<p><input type="submit" name="modify" value="Modify"></p>
</form>

<h2>Disapprove</h2>
<form method="post" action="view_request.jsp?requestid=${param.requestid}">
<input type="hidden" name="sid" value="${sid}">
<input type="hidden" name="requestid" value="${requestid}">
<p>Reason:<br><textarea name="requestcomment" rows="4" cols="60"></textarea></p>
<p>Extra e-mails (separated by ;): <input type="text" name="requestextraemails" size="60"></p>
<p><input type="checkbox" name="requestsendtorequester"> Notify the reporter</p>
<p><input type="submit" name="disapprove" value="Disapprove"></p>
</form>
</body></html>
