/*
 * Creates a feature request from JSP form parameters and emails a notification about it.
 * doStartTag checks the project id, the required responsible person and the title, escapes the
 * text and verifies the current user's project access. It then stores the request, exposes its new
 * id to the page and writes an audit entry. The mail is built from localized strings only after
 * the record exists, so a send failure just records an internal error and the request stays
 * stored.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Project;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.LicenseManager;
import com.jalterix.sirid.util.NethraHelper;
import com.jalterix.util.LanguageManager;

import java.util.Vector;

import javax.servlet.jsp.JspException;

public
class AddFeatureRequest extends BasicTagSupport
{
		/**
		 * Metoda koja sadrzi samu logiku "taga".
		 */
	public int doStartTag() throws JspException
	{
		if (LicenseManager.isDemoVersion())
		{
			setErrorString("demo_limitation");

			return EVAL_BODY_INCLUDE;
		}

		clearError();

		DbApi api = null;

		String projectid_ = pageContext.getRequest().getParameter("projectid");
		String requesttitle = pageContext.getRequest().getParameter("requesttitle");
		String requestdescription = pageContext.getRequest().getParameter("requestdescription");

		String requestextraemails = pageContext.getRequest().getParameter("requestextraemails");
		String requestdontsendtoresponsibles = pageContext.getRequest().getParameter("requestdontsendtoresponsibles");
		if (requestextraemails == null)
		{
			requestextraemails = "";
		}
		boolean dontsendtoresponsibles = false;
		// Only the value on, in any case, sets the flag that is passed to resolveEmails; any other
		// value, or no parameter, leaves it false.
		if ((requestdontsendtoresponsibles != null) && (requestdontsendtoresponsibles.equalsIgnoreCase("on")))
		{
			dontsendtoresponsibles = true;
		}

		Integer projectid = null;

		try
		{
			projectid = new Integer(projectid_);
		}
		catch (Exception ex)
		{
			// An unparsable project id ends the tag without setting any error string.
			return EVAL_BODY_INCLUDE;
		}

		String requestresponsible = pageContext.getRequest().getParameter("requestresponsible");
		Integer responsibleid = null;

		try
		{
			responsibleid = new Integer(requestresponsible);
		}
		catch (Exception ex)
		{
			// Responsible je obavezan.

			setErrorString("Feature requests must have a responsible person");

			return EVAL_BODY_INCLUDE;
		}

		if ((requesttitle == null) || (requesttitle.length() == 0))
		{
			setErrorString("title_required");

			return EVAL_BODY_INCLUDE;
		}

		// Title and description are escaped before they are stored and before the title is put
		// into the mail subject and body; the description is escaped with the HTML flag.
		requesttitle = makeHtmlCompatible(requesttitle);
		requestdescription = makeHtmlCompatible(requestdescription, HTML);

		try
		{
			api = getDbApi();
			Integer currentuserid = getCurrentUserId();
			Users user = api.getUser(currentuserid);
			// 1024 (0x400) is the bit that the add_feature_requests checkbox sets in
			// AddOrModifyAccessRight. A non-null result is an error key, shown to the user as is.
			String error = NethraHelper.verifyAccess(api, user, projectid, null, 1024);
			if (error != null)
			{
				removeApi(api);
				setErrorString(error);
				return EVAL_BODY_INCLUDE;
			}

			String baseurl = getBaseUrl();
			String viewurl = baseurl + "/view_request.jsp";

			int id = api.addFeatureRequest(currentuserid, projectid, requesttitle, requestdescription, responsibleid);
			// The new id is stored as a page-scope attribute so the surrounding page can read it.
			pageContext.setAttribute("id", new Integer(id));

			audit(currentuserid, 5, 13, id, requesttitle, "");

			Vector extraemailvector = NethraHelper.resolveEmails(requestextraemails, responsibleid, dontsendtoresponsibles, api);
			Project proj = api.getProject(projectid);
			// Email
			Integer language = getSystemLanguage();

			String subject = LanguageManager.getString(language, "email", "request_new_subject");
			// Placeholders in the localized subject are swapped for values; for example,
			// #requestid# becomes 42 for request id 42.
			subject = replace(subject, "#requesttitle#", requesttitle);
			subject = replace(subject, "#requestid#", ""+id);
			String body = LanguageManager.getString(language, "email", "request_new_start");
			body = replace(body, "#username#", user.getName());
			// The body lists the project, id and title one per line, then the standard notify
			// text, then a link such as base/view_request.jsp?requestid=42.
			body += ":\n\n";
			body += LanguageManager.getString(language, "general", "project");
			body += ": " + proj.getName() + "\n";
			body += LanguageManager.getString(language, "request", "requestid");
				body += ": " + id + "\n";
			body += LanguageManager.getString(language, "request", "request_title");
				body += ": " + requesttitle + "\n";
			body += NethraHelper.standardNotifyInfo(language, responsibleid, api);
			body += "\n";
			body += LanguageManager.getString(language, "email", "view_request");
			body += ": " + viewurl + "?requestid=" + id;

			try
			{
				NethraHelper.sendEmail(extraemailvector, subject, body, api, user);
			}
			catch (Exception e)
			{
				// By this point the request is already saved, so a mail error is only reported,
				// and the API is still released below.
				setInternalErrorString("The notification messages couldn't be sent: " + e.getMessage());
			}

			removeApi(api);

			return EVAL_BODY_INCLUDE;
		}
		catch (Exception e)
		{
			// Failures after getDbApi, access lookups included, are reported with the exception's
			// message.
			setInternalErrorString(e.getMessage());

			return EVAL_BODY_INCLUDE;
		}
	}
}
