<%@ page contentType="text/html; charset=UTF-8" import="com.jalterix.sirid.dbapi.DbApi, com.jalterix.sirid.dbapi.eb.Spenteffort, com.jalterix.sirid.tagext.BasicTagSupport, com.jalterix.sirid.util.NethraHelper" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<sirid:GetSid/><sirid:VerifyLogin/>
<html><head><title>Spent effort</title><link rel="stylesheet" href="${stylesheet}"></head><body>
<%@ include file="menu.jspf" %>
<% if (request.getParameter("save") != null) { %><sirid:AddSpentEffort/><% } %>
<% if (request.getParameter("modify") != null) { %><sirid:ModifySpentEffort/><% } %>
<p>${errorstring}</p>

<% DbApi api = NethraHelper.getDbApi();
Spenteffort entry = null;
try { entry = api.getSpentEffort(new Integer(request.getParameter("noteid"))); } catch (Exception e) {}
if (entry != null) {
	Integer effort = entry.getEffort(); %>
<h2>Modify spent effort ${param.noteid}</h2>
<form method="post" action="effort.jsp">
<input type="hidden" name="sid" value="${sid}">
<input type="hidden" name="noteid" value="${param.noteid}">
Project ID <input name="projectid" value="<%= entry.getProjectid() %>"><br>
Title <input name="title" value="<%= entry.getTitle() %>"><br>
Comment <textarea name="comment"><%= BasicTagSupport.convertBrs(entry.getDescription()) %></textarea><br>
Effort <input name="efforthours" size="4" value="<%= effort == null ? "" : "" + effort.intValue() / 60 %>"> h <input name="effortminutes" size="4" value="<%= effort == null ? "" : "" + effort.intValue() % 60 %>"> min<br>
Date <input name="adddate" value="<%= NethraHelper.setDateFormat(entry.getAdddate(), api.getSetting("dateformat")) %>"><br>
Work category <input name="workcategory" size="4" value="<%= entry.getCategoryid() == null ? "" : entry.getCategoryid().toString() %>"><br>
<input type="submit" name="modify" value="Modify">
</form>
<% } %>

<h2>Add spent effort</h2>
<form method="post" action="effort.jsp">
<input type="hidden" name="sid" value="${sid}">
Project ID <input name="projectid" value="${param.projectid}"><br>
Title <input name="title"><br>
Comment <textarea name="comment"></textarea><br>
Effort <input name="efforthours" size="4"> h <input name="effortminutes" size="4"> min<br>
Work category <input name="workcategory" size="4"><br>
<input type="submit" name="save" value="Add">
</form>

<h2>Track spent effort</h2>
<form method="post" action="effort.jsp">
<input type="hidden" name="sid" value="${sid}">
User ID <input name="userid" value="${param.userid}">
Project ID <input name="projectid" value="${param.projectid}">
Work category <input name="category" value="${param.category}"><br>
Text <input name="notetext" value="${param.notetext}">
From <input name="trackstartdate" value="${param.trackstartdate}">
To <input name="trackenddate" value="${param.trackenddate}">
<input type="submit" name="track" value="Track">
</form>
<% if (request.getParameter("track") != null || request.getParameter("searchid") != null) { %>
<table border="1">
<tr><th>Date</th><th>User</th><th>Project</th><th>Entry</th><th>Status</th><th>Category</th><th>Description</th><th>Effort</th></tr>
<sirid:TrackSpentEffort>
<% if (Boolean.TRUE.equals(pageContext.getAttribute("effortistotal"))) { %>
<tr><td colspan="7">Total</td><td>${efforteffort}</td></tr>
<% } else { %>
<tr><td>${effortadddate}</td><td>${effortusername}</td><td>${effortprojectname}</td>
<td><% if ("task".equals(pageContext.getAttribute("effortrelatedentrytype"))) { %><a href="view_task.jsp?sid=${sid}&amp;taskid=${effortrelatedentry}">${effortrelatedentrytitle}</a><% } else if ("bug".equals(pageContext.getAttribute("effortrelatedentrytype"))) { %><a href="view_bug.jsp?sid=${sid}&amp;bugid=${effortrelatedentry}">${effortrelatedentrytitle}</a><% } else { %><a href="effort.jsp?sid=${sid}&amp;noteid=${effortid}">${effortrelatedentrytitle}</a><% } %></td>
<td>${effortnewstatus}</td><td>${effortcategory}</td><td>${effortshortdescription}</td><td>${efforteffort}</td></tr>
<% } %>
</sirid:TrackSpentEffort>
</table>
<% } %>
<p><a href="employee_effort.jsp?sid=${sid}">Employee effort</a> | <a href="track_result.jsp?sid=${sid}">Track results</a></p>
</body></html>
