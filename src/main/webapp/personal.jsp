<%@ page contentType="text/html; charset=UTF-8" import="com.jalterix.sirid.dbapi.DbApi, com.jalterix.sirid.dbapi.eb.*, com.jalterix.sirid.util.NethraHelper, com.jalterix.util.SessionManager" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<sirid:GetSid/><sirid:VerifyLogin/>
<html><head><title>Personal</title><link rel="stylesheet" href="${stylesheet}"></head><body>
<%@ include file="menu.jspf" %>
<h1>Personal</h1>
<% if (request.getParameter("changepassword") != null) { %><sirid:ChangePassword/><% } %>
<% if (request.getParameter("savedata") != null) { %><sirid:SetPersonalData/><% } %>
<% if (request.getParameter("savesettings") != null) { %><sirid:SetPersonalSettings/><% } %>
<p>${errorstring}</p>
<% DbApi api = NethraHelper.getDbApi();
Integer userid = (Integer)SessionManager.getSessionParameters((String)pageContext.getAttribute("sid")).get("usid");
Users user = api.getUser(userid);
Contactinfo[] contacts = api.getUserContacts(userid);
int flags = user.getFlags() == null ? 0 : user.getFlags().intValue();
String startpage = api.getUserSetting(userid, "startpage"), styleprefix = api.getUserSetting(userid, "styleprefix");
String[] boxes = { "report_bug_check", "bug_status_check", "add_task_check", "task_status_check", "modify_spec_check", "receive_bug_notification", "receive_task_notification" };
for (int i = 0; i < boxes.length; i++) pageContext.setAttribute(boxes[i], (flags & (1 << i)) != 0 ? "checked" : ""); %>
<h2>Password</h2>
<form method="post" action="personal.jsp">
<input type="hidden" name="sid" value="${sid}">
Old password <input type="password" name="oldpassword">
New password <input type="password" name="password1"> again <input type="password" name="password2">
<input type="submit" name="changepassword" value="Change">
</form>
<h2>Personal data</h2>
<form method="post" action="personal.jsp">
<input type="hidden" name="sid" value="${sid}">
Company <input name="company" value="<%= user.getCompany() == null ? "" : user.getCompany() %>"> Street address <input name="streetaddress" value="<%= user.getStreetaddress() == null ? "" : user.getStreetaddress() %>">
City <input name="city" value="<%= user.getCity() == null ? "" : user.getCity() %>"> Country <input name="country" value="<%= user.getCountry() == null ? "" : user.getCountry() %>"><br>
Area of expertise <input name="areaofexpertise" value="<%= user.getAreaofexpertise() == null ? "" : user.getAreaofexpertise() %>"> Language <input name="language" value="<%= user.getLanguage() %>" size="2"><br>
<%@ include file="contact_rows.jspf" %>
<input type="submit" name="savedata" value="Save">
</form>
<h2>Settings</h2>
<form method="post" action="personal.jsp">
<input type="hidden" name="sid" value="${sid}">
Start page <input name="startpage" value="<%= startpage == null ? "projects.jsp" : startpage %>"> Style prefix <input name="styleprefix" value="<%= styleprefix == null ? "" : styleprefix %>"><br>
No notice to the responsibles by default when
<input type="checkbox" name="report_bug_check" ${report_bug_check}> reporting a bug
<input type="checkbox" name="bug_status_check" ${bug_status_check}> changing a bug's status
<input type="checkbox" name="add_task_check" ${add_task_check}> adding a task
<input type="checkbox" name="task_status_check" ${task_status_check}> changing a task's status
<input type="checkbox" name="modify_spec_check" ${modify_spec_check}> modifying a specification<br>
Notify me as reporter of changes to
<input type="checkbox" name="receive_bug_notification" ${receive_bug_notification}> my bugs
<input type="checkbox" name="receive_task_notification" ${receive_task_notification}> my tasks
<input type="submit" name="savesettings" value="Save">
</form>
</body></html>
