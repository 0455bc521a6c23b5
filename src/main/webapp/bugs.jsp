<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<sirid:GetSid/><sirid:VerifyLogin/>
<html><head><title>Bugs</title><link rel="stylesheet" href="${stylesheet}"></head><body>
<%@ include file="menu.jspf" %>
<p>${errorstring}</p>
<sirid:GetColumnInformation page="bugs.jsp"/>
<h1>${param.fixed == 'true' ? 'All bugs' : 'Open bugs'} of the version</h1>
<p><a href="bugs.jsp?sid=${sid}&amp;versionid=${param.versionid}&amp;projectid=${param.projectid}">Open bugs</a> |
<a href="bugs.jsp?sid=${sid}&amp;versionid=${param.versionid}&amp;projectid=${param.projectid}&amp;fixed=true">All bugs, fixed too</a> |
<a href="add_bug.jsp?sid=${sid}&amp;versionid=${param.versionid}&amp;projectid=${param.projectid}">Report a bug</a> |
<a href="columns.jsp?sid=${sid}&amp;page=bugs.jsp&amp;clearsession=true&amp;versionid=${param.versionid}&amp;projectid=${param.projectid}">Columns</a> |
<a href="find_result.jsp?sid=${sid}">Find bugs</a></p>
<table border="1" width="${columntotalwidthtwenty}">
<tr><th></th><sirid:ListColumns page="bugs.jsp"><th width="${columnwidth}">${columnfriendlyname}</th></sirid:ListColumns></tr>
<sirid:ListVersionBugs fixed="${param.fixed == 'true'}">
<tr><td><a href="view_bug.jsp?sid=${sid}&amp;bugid=${bugid}">View</a></td><sirid:ListColumns page="bugs.jsp"><td>${columnname == 'bugstatus' ? bugstatustext : (columnname == 'bugpriority' ? bugprioritytext : columnvalue)}</td></sirid:ListColumns></tr>
</sirid:ListVersionBugs>
</table>
</body></html>
