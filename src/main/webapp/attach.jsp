<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<%-- Target of the multipart upload form of attach_forms.jspf. AddAttachment reads the sid from the form and
     checks the session itself; a file over the size limit is refused unread, so its sid stays unknown.
     Without an error it returns to the item's page, which verifies the login. --%>
<sirid:AddAttachment/>
<% if ("".equals(pageContext.getAttribute("errorstring"))) {
     response.sendRedirect(pageContext.getAttribute("forwardpage") + "?sid=" + pageContext.getAttribute("sid") + "&" + pageContext.getAttribute("objectname") + "=" + pageContext.getAttribute("objectid"));
     return;
   } %>
<html><head><title>Attachment</title></head><body>
<%@ include file="menu.jspf" %>
<p>${errorstring}</p>
<p><a href="${forwardpage}?sid=${sid}&amp;${objectname}=${objectid}">Back</a></p>
</body></html>
