package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Contactinfo;
import com.jalterix.sirid.dbapi.eb.ContactinfoBean;
import com.jalterix.sirid.dbapi.eb.Project;
import com.jalterix.sirid.dbapi.eb.Staffmember;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.LicenseManager;
import com.jalterix.sirid.util.NethraHelper;
import com.jalterix.util.LanguageManager;

import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.jsp.JspTagException;

/**
 * <p>Sets the project's specification.</p>
 *
 *<p><strong>Parameters:</strong></p>
 *<ul>
 *<li>projectspecification: the specification text.</li>
 *<li>projectid: PK of the project in question.</li>
 *<li>extraemails: optional, more addresses to notify.</li>
 *<li>treatashtml: optional. If "on", then the text is assumed to be
 *HTML compatible, thus it's not removed from the input.</li>
 *<li>[optional] sendnotification: if this is null or "off",
 * then the notification is not sent.</li>
 *</ul>
 *
 *<strong>Scope:</strong> Page<br>
 *
 */
public class SetProjectSpecification extends BasicTagSupport {

	/**
	 * <p>doStartTag.</p>
	 *
	 * @return a int.
	 * @throws javax.servlet.jsp.JspTagException if any.
	 */
	public int doStartTag() throws JspTagException {
		if ( LicenseManager.isDemoVersion() ) {
			setErrorString( "demo_limitation" );
			return SKIP_BODY;
		}
		clearError();

   	 	String projectIdStr = pageContext.getRequest().getParameter("projectid");
		String projectSpecification = pageContext.getRequest().getParameter("projectspecification");
		String treatAsHTML = pageContext.getRequest().getParameter("treatashtml");
		String extraEmails = pageContext.getRequest().getParameter("extraemails");
		String sendNotificationStr = pageContext.getRequest().getParameter("sendnotification");
		boolean sendNotification = true;
		Users user = null;
		
		// Check for invalid stuff - misssing values, etc
		if(extraEmails == null)    extraEmails = "";
		if((sendNotificationStr == null) ||
		   (sendNotificationStr.equalsIgnoreCase("off"))) sendNotification = false;
		if(projectSpecification == null) projectSpecification = "";
		if(projectSpecification.length() > 65533) projectSpecification = projectSpecification.substring(0, 65532);
		projectSpecification = projectSpecification.replace('"', '\''); // Don't allow different types of quotes
		if((treatAsHTML == null) ||
		   (!treatAsHTML.equalsIgnoreCase("on"))) {
			projectSpecification = makeHtmlCompatible(projectSpecification);
		}
		Integer projectId = null;
		try {
			projectId = new Integer(projectIdStr);
		} catch(Exception ex) {
			return SKIP_BODY;
		}

		// Real processing now
		try {
			DbApi api = getDbApi();
			user = api.getUser(getCurrentUserId());				
			// 512: permission to modify the project information
			String errorString = NethraHelper.verifyAccess(api, user, projectId, null, 512);
			if(errorString != null) {
				setErrorString(errorString);
				removeApi(api);
				return SKIP_BODY;
			}
			
			api.setProjectSpecification(projectId, projectSpecification, getCurrentUserId());

			//////////////////////////////
			// Begin mail sending process
			Project project = api.getProject(projectId);
			String viewSpecUrl = getBaseUrl() + "/view_specification.jsp";
			Integer language = getSystemLanguage();
			String messageSubject = LanguageManager.getString(language, "email", "spec_change_subject");
			messageSubject = replace(messageSubject, "#projectname#", project.getName());
			String messageBody = LanguageManager.getString(language, "email", "spec_change_start");
			messageBody = replace(messageBody, "#username#", user.getName());
			messageBody = replace(messageBody, "#projectname#", project.getName());
			messageBody += "\n\n";
			messageBody += LanguageManager.getString(language, "email", "view_spec");
			messageBody += ": " + viewSpecUrl + "?projectid=" + project.getId();			
			Vector emailAddresses = new Vector();

			// Next get the extra emails and attach them to the array.
			if(extraEmails == null) extraEmails = "";
			StringTokenizer tok = new StringTokenizer(extraEmails, ";");
			String currentEmail = null;
			while(tok.hasMoreTokens()) {
				currentEmail = tok.nextToken();
				emailAddresses.add(currentEmail);
			}

			// If the user has specified so, process staff emails.
			// Add the active e-mail addresses of the project's staff
			if(sendNotification) {
				Staffmember[] staff = api.getStaff(projectId);				
				for(int i = 0; i < staff.length; i++) {
					Contactinfo[] emails = api.getUserContacts(staff[i].getUserid());
					if(emails != null) {
						for(int j = 0; j < emails.length; j++) {
							if(emails[j].getType().equals(ContactinfoBean.TYPE_EMAIL)) {
								// 0 marks an inactive record
								if(emails[j].getActive().intValue() != 0) {
									emailAddresses.add(emails[j].getData());
								}
							}
						}
					}
				}
			}
			// Send the e-mail
			try {
				NethraHelper.sendEmail(emailAddresses, messageSubject, messageBody, api, user);
			} catch(Exception ex) {
				System.err.println("Couldn't send message with subject \"" + messageSubject
								   + "\", exception: " + ex.getMessage());
			}
			// End mail sending process
			///////////////////////////

			removeApi(api);
			return SKIP_BODY;
		} catch(Exception ex) {
			setInternalErrorString(ex.getMessage());
		}

		return SKIP_BODY;
	}
}
