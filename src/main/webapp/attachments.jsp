<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<sirid:GetSid/><sirid:VerifyLogin/>
<html><head><title>Attachments</title><link rel="stylesheet" href="${stylesheet}"></head><body>
<%@ include file="menu.jspf" %>
<h2>All attachments</h2>
<table>
<tr><th>Description</th><th>File</th><th>Of</th><th>Id</th><th>Size</th><th>Date</th></tr>
<sirid:ListAllAttachments>
<tr><td><a href="${attisexternal ? attfilename : 'get_file.jsp?sid='+= sid += '&attid=' += attid}">${attdescription}</a></td>
<td>${attdownloadname}</td><td>${attobjecttype}</td><td>${attobjectid}</td><td>${attsize}</td><td>${attadddate}</td></tr>
</sirid:ListAllAttachments>
</table>
</body></html>
