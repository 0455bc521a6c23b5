<%@ page trimDirectiveWhitespaces="true" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<sirid:GetResource/>
