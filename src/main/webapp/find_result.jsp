<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<sirid:GetSid/><sirid:VerifyLogin/>
<html><head><title>Find bugs</title><link rel="stylesheet" href="${stylesheet}"></head><body>
<%@ include file="menu.jspf" %>
<p>${errorstring}</p>
<h1>Find bugs</h1>
<form method="post" action="find_result.jsp">
<input type="hidden" name="sid" value="${sid}">
<p>Text: <input type="text" name="bugtext" size="40" value="${param.bugtext}">
Added from: <input type="text" name="bugstartdate" size="12" value="${param.bugstartdate}">
to: <input type="text" name="bugenddate" size="12" value="${param.bugenddate}"> (in the date format of the settings)</p>
<p>Status: <select name="bugstatus"><option value="">(any)</option>
<option value="1">Open</option><option value="2">Being fixed</option><option value="3">In testing</option>
<option value="4">Fixed</option><option value="5">Was not a bug</option><option value="6">Cannot be fixed</option>
<option value="7">Couldn't reproduce</option><option value="8">Duplicate</option></select>
Priority: <select name="bugpriority"><option value="">(any)</option>
<option value="1">Critical</option><option value="2">High</option><option value="3">Medium</option><option value="4">Low</option></select>
Category id: <input type="text" name="bugcategory" size="4" value="${param.bugcategory}"></p>
<p>Reporter: <select name="addedby"><option value="">(any)</option>
<sirid:ListUsers option="listall"><option value="${userid}">${username}</option></sirid:ListUsers></select>
Responsible: <select name="responsible"><option value="">(any)</option>
<sirid:ListUsers option="listall"><option value="${userid}">${username}</option></sirid:ListUsers></select></p>
<p><input type="submit" name="find" value="Find">
<a href="columns.jsp?sid=${sid}&amp;page=find_result.jsp&amp;clearsession=true">Columns</a></p>
</form>
<% if (request.getParameter("find") != null) { %>
<sirid:GetColumnInformation page="find_result.jsp"/>
<table border="1" width="${columntotalwidthtwenty}">
<tr><th></th><sirid:ListColumns page="find_result.jsp"><th width="${columnwidth}">${columnfriendlyname}</th></sirid:ListColumns></tr>
<sirid:ListSearchResults>
<% if (((Boolean)pageContext.getAttribute("noresults")).booleanValue()) { %>
<tr><td colspan="12">No bugs found.</td></tr>
<% } else { %>
<tr><td><a href="view_bug.jsp?sid=${sid}&amp;bugid=${bugid}">View</a></td><sirid:ListColumns page="find_result.jsp"><td>${columnname == 'bugstatus' ? bugstatustext : (columnname == 'bugpriority' ? bugprioritytext : columnvalue)}</td></sirid:ListColumns></tr>
<% } %>
</sirid:ListSearchResults>
</table>
<% } %>
</body></html>
