/*
 * Handles a JSP tag that edits a feature request's title, description and responsible user from
 * request parameters, then emails a change notice. The creator may edit directly only while the
 * request has no comments. Anyone else, or the creator once comments exist, must pass
 * NethraHelper.verifyAccess for the request's project. Changed fields are captured with
 * DifferenceFinder and audited before the notice is built from language templates and sent. Every
 * return gives EVAL_BODY_INCLUDE, and problems are reported through the error strings.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Featurerequest;
import com.jalterix.sirid.dbapi.eb.Project;
import com.jalterix.sirid.dbapi.eb.Requestnote;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.DifferenceFinder;
import com.jalterix.sirid.util.LicenseManager;
import com.jalterix.sirid.util.NethraHelper;
import com.jalterix.util.LanguageManager;

import java.util.Vector;

import javax.servlet.jsp.JspException;

/**
 * Tag handler for modifying the information of a feature request.
 * 
 */
public class ModifyFeatureRequest extends BasicTagSupport {

    @Override
    public int doStartTag() throws JspException {
        if (LicenseManager.isDemoVersion()) {
            // Not available in the demo version.
            setErrorString("demo_limitation");
        } else {
            clearError();
            String requestId = pageContext.getRequest().getParameter("requestid");
            String requestTitle = pageContext.getRequest().getParameter("requesttitle");
            String requestDescription = pageContext.getRequest().getParameter("requestdescription");
            String requestResponsible = pageContext.getRequest().getParameter("requestresponsible");
            String requestExtraEMails = pageContext.getRequest().getParameter("requestextraemails");
            String requestNotifyResponsibles = pageContext.getRequest().getParameter("requestsendtoresponsibles");
            // Extra addresses default to an empty string. The checkbox counts as ticked only for
            // the value "on", in any letter case, and resolveEmails receives its negation.
            if (requestExtraEMails == null) {
                requestExtraEMails = "";
            }
            boolean sendToResponsibles = false;
            if (requestNotifyResponsibles != null) {
                if (requestNotifyResponsibles.equalsIgnoreCase("on")) {
                    sendToResponsibles = true;
                }
            }
            Integer _requestId = null;
            Integer _requestResponsible = null;
            
            // Validate required fields.
            try {
                // Both ids must be numeric; a missing or malformed one ends the tag without an
                // error string.
                _requestId = new Integer(requestId);
                _requestResponsible = new Integer(requestResponsible);
            } catch (Exception e) {
                return EVAL_BODY_INCLUDE;
            }
            // A null or empty title is rejected with "title_required" before any database access.
            if (requestTitle == null) {
                setErrorString("title_required");
                return EVAL_BODY_INCLUDE;
            }
            if (requestTitle.length() == 0) {
                setErrorString("title_required");
                return EVAL_BODY_INCLUDE;
            }
            // The title is converted in the default mode and the description in HTML mode. The
            // converted title is what goes into the audit, the subject and the body.
            String title = BasicTagSupport.makeHtmlCompatible(requestTitle);
            String description = BasicTagSupport.makeHtmlCompatible(requestDescription, BasicTagSupport.HTML);
            try {
                DbApi api = getDbApi();
                Integer userId = getCurrentUserId();
                Users user = api.getUser(getCurrentUserId());
                boolean canAccess = true;
                Featurerequest request = api.getFeatureRequest(_requestId);
                // Ownership alone grants access only while the request has no comments; a null or
                // empty comment array counts as none.
                if (!request.getUserid().equals(userId)) {
                    canAccess = false;
                } else {
                    // User is the same, but can't change it if there are comments already.
                    Requestnote[] comments = api.getFeatureRequestComments(_requestId);
                    if ((comments == null) || (comments.length == 0)) {
                        canAccess = true;
                    } else {
                        canAccess = false;
                    }
                }
                if (!canAccess) {
                    // Any non-null string from verifyAccess is used as the error key, and the edit
                    // stops before any field is set.
                    String problem =
                        NethraHelper.verifyAccess(api, user, request.getProjectid(), null, 4096);
                    if (problem != null) {
                        BasicTagSupport.removeApi(api);
                        setErrorString(problem);
                        return EVAL_BODY_INCLUDE;
                    }
                }
                String baseUrl = getBaseUrl();
                String viewPage = baseUrl + "/view_request.jsp";
                // Detect what attributes are being changed.
                DifferenceFinder df = new DifferenceFinder(request);
                
                // These setters run between creating the DifferenceFinder and calling
                // fetchSecondaryAttributes, so the audited changes cover exactly these fields.
                request.setTitle(title);
                request.setDescription(description);
                request.setResponsibleid(_requestResponsible);
                df.fetchSecondaryAttributes(request);
                String changes =
                    NethraHelper.getFriendlyDifferences(df.getDifferences(), getUserLanguage());
                audit(userId, 6, 13,
                    _requestId.intValue(), title, changes);
                
                // Send an e-mail to the responsible, so it knows about the change.
                Vector recipients = NethraHelper.resolveEmails(
                    requestExtraEMails, request.getResponsibleid(), !sendToResponsibles, api);
                Project proj = api.getProject(request.getProjectid());
                // The notice uses the system language, while the audit changes above use the
                // user's own language.
                Integer lang = getSystemLanguage();
                // The subject template's #requesttitle# and #requestid# markers are replaced with
                // the converted title and the numeric id.
                String subject = BasicTagSupport.replace(
                    LanguageManager.getString(lang, "email", "request_modify_subject"),
                    "#requesttitle#", title);
                subject = BasicTagSupport.replace(subject, "#requestid#", "" + _requestId);
                String messageBody =
                    BasicTagSupport.replace(LanguageManager.getString(lang, "email", "request_modify_start"),
                        "#username#", user.getName()) + ":\n\n";
                messageBody += LanguageManager.getString(lang, "general", "project") + ": " + proj.getName() + "\n";
                messageBody += LanguageManager.getString(lang, "request", "requestid") + ": " + _requestId + "\n";
                messageBody += LanguageManager.getString(lang, "request", "request_title") + ": " + title + "\n";
                messageBody += NethraHelper.standardNotifyInfo(lang, request.getResponsibleid(), api) + "\n";
                messageBody += LanguageManager.getString(lang, "email", "view_request") +
                    ": " + viewPage + "?requestid=" + _requestId;
                // A failed send only records an internal error; the request has already been
                // modified and audited by then.
                try {
                    NethraHelper.sendEmail(recipients, subject, messageBody, api, user);
                } catch (Exception e) {
                    setInternalErrorString("The notification message couldn't be sent: " + e.getMessage());
                }
                BasicTagSupport.removeApi(api);
            } catch (Exception e) {
                // Any exception from the lookups or the audit becomes an internal error carrying
                // its message.
                setInternalErrorString(e.getMessage());
            }
        }
        return EVAL_BODY_INCLUDE;
    }

}
