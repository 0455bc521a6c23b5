package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Featurerequest;
import com.jalterix.sirid.dbapi.eb.Project;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.NethraHelper;

import javax.servlet.jsp.JspException;

public class GetFeatureRequestInformation extends BasicTagSupport 
{
    public int doStartTag()
	throws JspException
    {
	// initialize all attributes to empty strings and defaults
        
	pageContext.setAttribute("requestprojectname", "");
	// Every attribute gets a value before the lookup, so the body sees empty text or -1 for
	// anything the lookup does not reach.
	pageContext.setAttribute("requesttitle", "");
        pageContext.setAttribute("requestreportername", "");
	pageContext.setAttribute("requestresponsiblename", "");
	pageContext.setAttribute("requestadddate", "");
	pageContext.setAttribute("requeststatustext", "");
	pageContext.setAttribute("requestdescription", "");
        pageContext.setAttribute("requestdescription_brs", "");

        // -1 marks an id that was not found.
        pageContext.setAttribute("requestreporterid", new Integer(-1));
        pageContext.setAttribute("requestresponsibleid", new Integer(-1));
	pageContext.setAttribute("requeststatus", new Integer(-1));
        pageContext.setAttribute("requesttaskid", new Integer(-1));        
	pageContext.setAttribute("requestid", new Integer(-1));
	pageContext.setAttribute("requestprojectid", new Integer(-1));
        
	// find requested feature request id
	String requestidParam = pageContext.getRequest().getParameter("requestid");
	// The tag's option wins over the "requestid" parameter. A null or non-numeric option throws
	// NumberFormatException and falls through to the parameter.
	Integer requestid = null;
	try {
	    requestid = new Integer(getOption()); 
	}
	catch (Exception e) 
        {
            try {
                // When the parameter is also missing or not a number, the body is skipped
                // entirely, but the defaults above are already set.
                requestid = new Integer(requestidParam); 
            } catch (Exception e2) {
                // no feature request id is given, just skip over
                return SKIP_BODY;
            }
	}

        // Negative ids are treated like a missing id, e.g. ?requestid=-1 skips the body.
        if (requestid.intValue() < 0) return SKIP_BODY;
        
	try {
	    DbApi api = getDbApi();
            
	    // The date format setting, the time offset and the user's language are used below to
	    // render the add date and the status text.
	    String dateFormat = api.getSetting("dateformat");
	    Integer userLanguage = getUserLanguage();
	    
	    Featurerequest thisRequest = api.getFeatureRequest(requestid);
	    Project project = api.getProject(thisRequest.getProjectid());
	    Users  user = api.getUser(thisRequest.getUserid());
	    Users  responsible = api.getUser(thisRequest.getResponsibleid());
            
	    int timeOffset = api.getTimeOffsetMillis();

	    pageContext.setAttribute("requestid", thisRequest.getId());
            
            // A request with no task keeps the -1 default for requesttaskid.
            Integer requestTaskId = thisRequest.getTaskid();
            if (requestTaskId != null) {
                pageContext.setAttribute("requesttaskid", requestTaskId);
            }
                
	    pageContext.setAttribute("requestprojectname", project.getName());
	    pageContext.setAttribute("requestprojectid", project.getId());
	    pageContext.setAttribute("requesttitle", thisRequest.getTitle());
	    pageContext.setAttribute("requestreportername", user.getName());
	    pageContext.setAttribute("requestreporterid", user.getId());	    
	    pageContext.setAttribute("requestresponsiblename", responsible.getName());	    
	    pageContext.setAttribute("requestresponsibleid", responsible.getId());	    	    
	    // adjustTime shifts the stored date by the server's offset in milliseconds and formats it
	    // with the configured pattern.
	    pageContext.setAttribute("requestadddate", 
                                     NethraHelper.adjustTime(thisRequest.getAdddate(), 
                                                             dateFormat, timeOffset));
	    Integer status = thisRequest.getStatus();
	    pageContext.setAttribute("requeststatus", status);
	    String statusText = NethraHelper.featureRequestStatusToText(status, userLanguage);
	    pageContext.setAttribute("requeststatustext", statusText);
            String description = thisRequest.getDescription();
	    // The description is published twice: the "_brs" attribute holds the resolveLinks result,
	    // and the plain one holds the convertBrs result.
	    pageContext.setAttribute("requestdescription_brs", resolveLinks(description));
            String convertedDescription = convertBrs(description);
	    pageContext.setAttribute("requestdescription", convertedDescription);

	    removeApi(api);
	}
	catch (Exception e) 
        {
	    // Attributes set before the failure keep their values, the rest keep their defaults, and
	    // no tag error string is set here.
	    System.err.println("Couldn't get feature request information: " + e.getMessage());
	}
	return EVAL_BODY_INCLUDE;
    }
    
}
