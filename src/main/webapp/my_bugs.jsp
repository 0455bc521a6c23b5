<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<sirid:GetSid/><sirid:VerifyLogin/>
<html><head><title>My bugs</title><link rel="stylesheet" href="${stylesheet}"></head><body>
<%@ include file="menu.jspf" %>
<p>${errorstring}</p>
<sirid:GetColumnInformation page="my_bugs.jsp"/>
<h1>My bugs${param.all == 'true' ? '' : ' still open'}</h1>
<p><a href="my_bugs.jsp?sid=${sid}">Open ones</a> |
<a href="my_bugs.jsp?sid=${sid}&amp;all=true">All, fixed too</a> |
<a href="columns.jsp?sid=${sid}&amp;page=my_bugs.jsp&amp;clearsession=true">Columns</a></p>
<table border="1" width="${columntotalwidthtwenty}">
<tr><th></th><sirid:ListColumns page="my_bugs.jsp"><th width="${columnwidth}">${columnfriendlyname}</th></sirid:ListColumns></tr>
<sirid:ListUserBugs option="${param.all == 'true' ? 'false' : 'true'}">
<tr><td><a href="view_bug.jsp?sid=${sid}&amp;bugid=${bugid}">View</a></td><sirid:ListColumns page="my_bugs.jsp"><td>${columnname == 'bugstatus' ? bugstatustext : (columnname == 'bugpriority' ? bugprioritytext : columnvalue)}</td></sirid:ListColumns></tr>
</sirid:ListUserBugs>
</table>
</body></html>
