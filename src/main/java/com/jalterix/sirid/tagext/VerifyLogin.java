package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.util.SessionManager;

import java.util.Hashtable;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Checks the request's session id. doEndTag then ends the page on logout or when the session is
 * missing, unknown, or bound to another address.
 */
public class VerifyLogin extends BasicTagSupport {
	private boolean verificationSuccessful = true;

	public int doStartTag() throws JspException {
		verificationSuccessful = true;
		
		// Get the session id
		String sessionid = (String)pageContext.getAttribute("sid");
		if (sessionid == null) {
			sessionid = pageContext.getRequest().getParameter("sid");
		}
		// Check for logout
		String logout = pageContext.getRequest().getParameter("logout");
		// Logout is triggered by logout=true in any case, or by the tag option "logout".
		if (fOption != null && fOption.equalsIgnoreCase("logout")) {
			logout = "true";
		}
		if (logout != null && logout.compareToIgnoreCase("true") == 0) {
			// Make a note in the audit log
			Integer nameid = this.getCurrentUserId();
			// -1 means no current user, so nothing is audited.
			if (nameid.intValue() != -1) {
				audit(nameid, 3, -1, -1, pageContext.getRequest().getRemoteAddr(),sessionid);											
			}
			verificationSuccessful = false;
			pageContext.setAttribute("sid","invalidated");
			if (sessionid != null) {
				SessionManager.deleteSession(sessionid);
				// Check the setting for preserving session
				if (GetSettings.getBooleanSetting("preservesession")) {
					// Invalidate the cookie
					Cookie cs = new Cookie("siridsession",sessionid);
					// A max age of 0 makes the browser delete the siridsession cookie.
					cs.setMaxAge(0);
					((HttpServletResponse)pageContext.getResponse()).addCookie(cs);
				}

			}
			return SKIP_BODY;
		}
		
		// Check if there is a valid id.  
		if (sessionid == null) {			
			verificationSuccessful = false;
			return SKIP_BODY;
		}
		
		// Get a copy of the session from SessionManager
		Hashtable session = SessionManager.getSessionParameters(sessionid);
		
		
		// Check the existence of a session available on record.
		if (session == null) {
			verificationSuccessful = false;
			return SKIP_BODY;
		}
		
		// Check that the request comes from the address the session was created from.
		String remoteaddr = pageContext.getRequest().getRemoteAddr();
		String checkremoteaddr = (String)session.get("ip");
		Integer userid = (Integer)session.get("usid");
		// A session used from an address other than the one stored with it fails verification.
		if (! checkremoteaddr.equals(remoteaddr)) {
			verificationSuccessful = false;
		}
		if (!verificationSuccessful) {
			return SKIP_BODY;
		}
		
		// Failing to record the page request does not affect verification.
		try {
			DbApi myDbApi = getDbApi();
			myDbApi.addPageRequest(userid);
			removeApi(myDbApi);
		} catch (Exception e) {			
		}
		
		// The session is valid.
		return SKIP_BODY;
	}
	
	/**
	 * SKIP_PAGE stops the rest of the JSP after logout or a failed check.
	 */
	public int doEndTag() {
		if (verificationSuccessful) {
			return EVAL_PAGE;
		} else {
			return SKIP_PAGE;
		}
	}	
}
