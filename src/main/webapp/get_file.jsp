<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<%-- GetFile writes the file as the whole response, so the page writes nothing else unless it fails. --%>
<sirid:GetSid/><sirid:VerifyLogin/><sirid:GetFile/>${errorstring}
