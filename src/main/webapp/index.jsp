<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<sirid:GetSid/><sirid:SetDefaultSettings/>
<html><head><title>Login</title><link rel="stylesheet" href="${stylesheet}"></head><body>
<h1>Login</h1>
<% if (Boolean.TRUE.equals(pageContext.getAttribute("isfirstrun"))) { %>
<p>First run: the default settings are stored and the administrator account is created (name Admin, password Admin).</p>
<% } %>
<% if (request.getParameter("logout") != null) { %>
<p>You are logged out.</p>
<% } %>
<form method="post" action="index.jsp">
Name <input name="name">
Password <input type="password" name="password">
<input type="submit" name="Login" value="Log in">
</form>
<% if (request.getParameter("logout") != null) { %><sirid:VerifyLogin option="logout"/><% } %>
<% if (request.getParameter("name") != null) { %>
<sirid:DoLogin><p>${errorstring}</p></sirid:DoLogin>
<p>You are logged in. <a href="projects.jsp?sid=${sid}">Continue</a></p>
<% if (Boolean.TRUE.equals(pageContext.getAttribute("updateAvailable"))) { %>
<p>A new version of the program is available.</p>
<% } %>
<%@ include file="menu.jspf" %>
<% } %>
</body></html>
