<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/sirid.tld" prefix="sirid" %>
<html><head><title>Login</title></head><body>
<sirid:GetSid/>
<sirid:SetDefaultSettings/>
<p>First run: ${isfirstrun}</p>
</body></html>
