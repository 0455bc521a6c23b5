<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<sirid:GetSid/><sirid:VerifyLogin/>
<html><head><title>Columns</title><link rel="stylesheet" href="${stylesheet}"></head><body>
<%@ include file="menu.jspf" %>
<% if (request.getParameter("gpage") != null || request.getParameter("clearsession") != null) { %><sirid:ProcessColumnAction/><% } %>
<p>${errorstring}</p>
<% String pg = request.getParameter("gpage");
   if (pg == null || pg.length() == 0) pg = request.getParameter("page");
   if (pg == null || pg.length() == 0) pg = "bugs.jsp";
   pageContext.setAttribute("pg", pg); %>
<sirid:GetColumnInformation page="${pg}" option="modifying"/>
<h1>Columns of ${pg}</h1>
<form method="post" action="columns.jsp">
<input type="hidden" name="sid" value="${sid}">
<input type="hidden" name="gpage" value="${pg}">
<input type="hidden" name="versionid" value="${param.versionid}">
<input type="hidden" name="projectid" value="${param.projectid}">
<table border="1">
<tr><th>Shown</th><th>Column</th><th>Width</th><th>Order</th></tr>
<sirid:ListColumns page="${pg}" option="modifying">
<tr><td><input type="checkbox" name="${pg}show_${columnname}" ${columnvisible ? 'checked' : ''}></td><td>${columnfriendlyname}</td>
<td><input type="text" name="${pg}width_${columnname}" size="4" value="${columnwidth}"></td>
<td><input type="submit" name="${pg}up_${columnname}" value="Up"> <input type="submit" name="${pg}down_${columnname}" value="Down"></td></tr>
</sirid:ListColumns>
</table>
<p>Sort by: <select name="${pg}sortby">
<sirid:ListColumns page="${pg}" option="modifying"><option value="${columnname}" ${columnname == defaultcolumn ? 'selected' : ''}>${columnfriendlyname}</option></sirid:ListColumns>
</select></p>
<p><input type="submit" name="save" value="Save"></p>
</form>
<p><a href="${pg}?sid=${sid}&amp;versionid=${param.versionid}&amp;projectid=${param.projectid}">Back to the list</a></p>
</body></html>
