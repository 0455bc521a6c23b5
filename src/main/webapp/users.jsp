<%@ page contentType="text/html; charset=UTF-8" import="com.jalterix.sirid.dbapi.DbApi, com.jalterix.sirid.dbapi.eb.*, com.jalterix.sirid.util.NethraHelper" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<sirid:GetSid/><sirid:VerifyLogin/>
<html><head><title>Users</title><link rel="stylesheet" href="${stylesheet}"></head><body>
<%@ include file="menu.jspf" %>
<h1>Users</h1>
<% if (request.getParameter("saveuser") != null) { %><sirid:AddOrModifyUser/><% } %>
<% if (request.getParameter("setpassword") != null) { %><sirid:ChangePasswordAdmin/><% } %>
<% if (request.getParameter("action") != null) { %><sirid:ProcessGroupAction/><% } %>
<p>${errorstring}</p>
<% DbApi api = NethraHelper.getDbApi(); %>
<sirid:ListUsers>
<% Integer userid = (Integer)pageContext.getAttribute("userid");
Users user = api.getUser(userid);
Contactinfo[] contacts = api.getUserContacts(userid);
String[] shown = { "hidebugs", "hidetasks", "hidefeaturerequests", "hidespecification", "hidestatistics", "hidetimesheet", "accountant", "notmemberofall" };
for (int i = 0; i < shown.length; i++) pageContext.setAttribute(shown[i], new Boolean("1".equals(api.getUserSetting(userid, shown[i])))); %>
<form method="post" action="users.jsp">
<input type="hidden" name="sid" value="${sid}"><input type="hidden" name="userid" value="${userid}">
${userid}: ${usertypestring}${userdisabled != 0 ? ', disabled' : ''}<br>
Login name <input name="loginname" value="${userloginname}">
Name <input name="realname" value="${username}">
Company <input name="company" value="${usercompany}"><br>
Street address <input name="streetaddress" value="${userstreetaddress}">
City <input name="city" value="${usercity}">
Country <input name="country" value="${usercountry}">
Language <input name="language" value="${userlanguage}" size="2"><br>
Area of expertise <input name="areaofexpertise" value="<%= user.getAreaofexpertise() == null ? "" : user.getAreaofexpertise() %>">
<%@ include file="contact_rows.jspf" %><br>
<input type="checkbox" name="usertype" value="1" ${usertype == 1 ? 'checked' : ''}> Administrator
<input type="checkbox" name="disabled" ${userdisabled != 0 ? 'checked' : ''}> Disabled
<input type="checkbox" name="showbugs" ${hidebugs ? '' : 'checked'}> Bugs
<input type="checkbox" name="showtasks" ${hidetasks ? '' : 'checked'}> Tasks
<input type="checkbox" name="showfeaturerequests" ${hidefeaturerequests ? '' : 'checked'}> Feature requests
<input type="checkbox" name="showspecification" ${hidespecification ? '' : 'checked'}> Specification
<input type="checkbox" name="showstatistics" ${hidestatistics ? '' : 'checked'}> Statistics
<input type="checkbox" name="showtimesheet" ${hidetimesheet ? '' : 'checked'}> Time sheet
<input type="checkbox" name="actasaccountant" ${accountant ? 'checked' : ''}> Accountant
<input type="checkbox" name="notmemberofall" ${notmemberofall ? 'checked' : ''}> Not a member of all projects
<input type="submit" name="saveuser" value="Save">
</form>
<form method="post" action="users.jsp">
<input type="hidden" name="sid" value="${sid}"><input type="hidden" name="userid" value="${userid}">
New password <input type="password" name="password1"> again <input type="password" name="password2">
your own password <input type="password" name="oldpassword">
<input type="submit" name="setpassword" value="Set password">
</form>
<hr>
</sirid:ListUsers>
<h2>New user</h2>
<form method="post" action="users.jsp">
<input type="hidden" name="sid" value="${sid}">
Login name <input name="loginname">
Password <input type="password" name="password1"> again <input type="password" name="password2"><br>
Name <input name="realname"> Company <input name="company">
Street address <input name="streetaddress"> City <input name="city"> Country <input name="country"><br>
Area of expertise <input name="areaofexpertise"> Language <input name="language" value="1" size="2">
E-mail <input name="useremail1"> <input type="checkbox" name="useremailextrainfo1" checked> notices
GSM <input name="usergsm1"> <input type="checkbox" name="usergsmextrainfo1"> notices<br>
<input type="checkbox" name="usertype" value="1"> Administrator
<input type="checkbox" name="disabled"> Disabled
<input type="checkbox" name="showbugs" checked> Bugs
<input type="checkbox" name="showtasks" checked> Tasks
<input type="checkbox" name="showfeaturerequests" checked> Feature requests
<input type="checkbox" name="showspecification" checked> Specification
<input type="checkbox" name="showstatistics" checked> Statistics
<input type="checkbox" name="showtimesheet" checked> Time sheet
<input type="checkbox" name="actasaccountant"> Accountant
<input type="checkbox" name="notmemberofall"> Not a member of all projects
<input type="submit" name="saveuser" value="Add">
</form>
<h2>User groups</h2>
<form method="post" action="users.jsp">
<input type="hidden" name="sid" value="${sid}"><input type="hidden" name="action" value="savegroup">
Group id (empty for a new group) <input name="groupid" size="4"> Name <input name="groupname">
<input type="submit" value="Save group">
</form>
<form method="post" action="users.jsp">
<input type="hidden" name="sid" value="${sid}"><input type="hidden" name="action" value="removegroup">
Group id <input name="groupid" size="4"> <input type="submit" value="Remove group">
</form>
</body></html>
