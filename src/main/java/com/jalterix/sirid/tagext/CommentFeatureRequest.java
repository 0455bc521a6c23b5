/*
 * Adds a comment to a feature request. It reads requestid and requestcomment, checks access with
 * mask 1024 against the request's project, stores the converted comment through
 * addFeatureRequestComment and audits it with the new comment id; no email is sent.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.util.LicenseManager;
import com.jalterix.sirid.util.NethraHelper;

import javax.servlet.jsp.JspException;

public class CommentFeatureRequest extends BasicTagSupport {
    public int doStartTag () throws JspException
    {
        if ( LicenseManager.isDemoVersion() ) {
            setErrorString ("demo_limitation");
            return EVAL_BODY_INCLUDE;
        }

        clearError ();

        String requestid = pageContext.getRequest().getParameter ("requestid");
        String requestcomment = pageContext.getRequest().getParameter ("requestcomment");

        Integer id;
        try {
            // A missing or non-integer id ends the tag without setting any error.
            id = new Integer (requestid);
        } catch (Exception e) {
            return EVAL_BODY_INCLUDE;
        }
        // The comment is converted with makeHtmlCompatible before it is stored and audited.
        requestcomment = BasicTagSupport.makeHtmlCompatible (requestcomment, BasicTagSupport.HTML);
  
        DbApi api = null;
        try {
            api = BasicTagSupport.getDbApi ();
            Integer userId = getCurrentUserId ();

            // Check permissions
            String retval = NethraHelper.verifyAccess (api, api.getUser (userId),
                                                           api.getFeatureRequest (id).getProjectid (),
                                                           null,
                                                           1024);
            if ( retval != null ) {
                BasicTagSupport.removeApi (api);
                setErrorString (retval);
                return EVAL_BODY_INCLUDE;
            }

            int commentid = api.addFeatureRequestComment (id, userId, requestcomment);
            
			audit (userId, 5, 29,
				   commentid, requestcomment, "");

            BasicTagSupport.removeApi (api);
        } catch (Exception e) {
            // A failure anywhere after the API is obtained is printed and recorded as an internal
            // error.
            e.printStackTrace ();
            setInternalErrorString ("Errow while adding request comment: " + e.getMessage());
        }

		return EVAL_BODY_INCLUDE;
	}
}
