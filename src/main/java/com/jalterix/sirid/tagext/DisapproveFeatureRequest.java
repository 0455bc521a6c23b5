/*
 * Disapproves a feature request. It checks access with mask 4096, sets the request status to 3,
 * stores the converted comment, audits it, and emails a disapproval notice. The notice goes to the
 * extra addresses and, when the checkbox is ticked, to the requester. The mail is always built in
 * the system language and includes the project, the request id and title, the current customer
 * time and a link to view_request.jsp. Errors are reported through setErrorString or
 * setInternalErrorString, and the tag returns EVAL_BODY_INCLUDE on every handled path.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Featurerequest;
import com.jalterix.sirid.dbapi.eb.Project;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.LicenseManager;
import com.jalterix.sirid.util.NethraHelper;
import com.jalterix.util.LanguageManager;

import java.util.Vector;

import javax.servlet.jsp.JspTagException;

public class DisapproveFeatureRequest extends BasicTagSupport {

    public int doStartTag() throws JspTagException
    {
        if ( LicenseManager.isDemoVersion() ) {
            setErrorString ("demo_limitation");
            return EVAL_BODY_INCLUDE;
        }

        clearError ();

        String requestid = pageContext.getRequest().getParameter ("requestid");
        // Without a requestid the tag ends silently, with no error set.
        if (requestid == null) {
            return EVAL_BODY_INCLUDE;
        }
        int id = Integer.parseInt (requestid);
        String requestcomment = pageContext.getRequest().getParameter ("requestcomment");
        requestcomment = BasicTagSupport.makeHtmlCompatible (requestcomment, BasicTagSupport.HTML);
        String requestextraemails = pageContext.getRequest().getParameter ("requestextraemails");
        String sendtorequester = pageContext.getRequest().getParameter ("requestsendtorequester");

        boolean requestsendtorequester = false;
        // An HTML checkbox sends "on" when ticked. resolveEmails receives the negation, so the
        // requester is excluded unless the box was ticked.
        if ( sendtorequester != null && sendtorequester.equalsIgnoreCase ("on") ) {
            requestsendtorequester = true;
        }

        String baseUrl;
        try {
            DbApi api = BasicTagSupport.getDbApi ();
            Integer userId = getCurrentUserId ();
            Users user = api.getUser (getCurrentUserId());

            Featurerequest request = api.getFeatureRequest (new Integer (id));

            // Check permissions
            String retval = NethraHelper.verifyAccess (api, user, request.getProjectid(), null, 4096);
            if ( retval != null ) {
                BasicTagSupport.removeApi (api);
                setErrorString (retval);
                return EVAL_BODY_INCLUDE;
            }

            // Status 3 is set on the loaded request object before the disapproval comment is
            // added.
            request.setStatus (new Integer (3));
            int commentid = api.addFeatureRequestComment (new Integer (id), userId, requestcomment);

			// The audit entry uses the same codes as a plain request comment, keyed by the new
			// comment id.
			audit (getCurrentUserId(), 5, 29,
				   commentid, requestcomment, "");

            Vector emailVec = NethraHelper.resolveEmails (requestextraemails, request.getUserid (), !requestsendtorequester, api);

            baseUrl = getBaseUrl ();
            String viewRequest = baseUrl + "/view_request.jsp";

            Project proj = api.getProject (request.getProjectid ());

			// Unlike task notifications, this always uses the system language, whoever the
			// recipients are.
			Integer lang = getSystemLanguage ();

            String subjectTxt = LanguageManager.getString (lang, "email", "request_disapproved_title");
            subjectTxt = BasicTagSupport.replace (subjectTxt, "#requesttitle#", request.getTitle());
            subjectTxt = BasicTagSupport.replace (subjectTxt, "#requestid#", id + "");

            String txt = LanguageManager.getString (lang, "email", "request_disapproved_start");
            txt = BasicTagSupport.replace (txt, "#username#", user.getName());
            txt = txt + ":\n\n";
            txt = txt + LanguageManager.getString (lang, "general", "project");
            txt = txt + ": ";
            txt = txt + proj.getName() + "\n";

            txt = txt + LanguageManager.getString (lang, "request", "requestid");
            txt = txt + ": ";
            txt = txt + id + "\n";

            txt = txt + LanguageManager.getString (lang, "request", "request_title");
            txt = txt + ": ";
            txt = txt + request.getTitle() + "\n";
            txt = txt + LanguageManager.getString (lang, "email", "disapproval_time");
            txt = txt + ": ";
            // The time stamp comes from getCurrentCustomerTime rather than the server clock
            // directly.
            txt = txt + NethraHelper.getCurrentCustomerTime (api) + "\n";

            txt = txt + "\n";
            txt = txt + LanguageManager.getString (lang, "email", "view_request");
            txt = txt + ": ";
            txt = txt + viewRequest + "?requestid=" + id;
            // A failed send is recorded as an internal error, and the API is still released
            // afterwards.
            try {
                NethraHelper.sendEmail (emailVec, subjectTxt, txt, api, user);
            } catch (Exception e) {
                setInternalErrorString ("The notification message couldn't be sent: " + e.getMessage());
            }

            BasicTagSupport.removeApi (api);
        } catch (Exception e) {
			setInternalErrorString (e.getMessage());
        }

		return EVAL_BODY_INCLUDE;
    }

}
