package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Responsiblerole;
import com.jalterix.sirid.util.DifferenceFinder;
import com.jalterix.sirid.util.LicenseManager;
import com.jalterix.sirid.util.NethraHelper;

import javax.servlet.jsp.JspException;

/** Add or modify a role. */

public class AddOrModifyRole extends BasicTagSupport {
	
	public int doStartTag() throws JspException {
		
		// check license restrictions
    if (LicenseManager.isDemoVersion()) {
        setErrorString("demo_limitation");
        return EVAL_BODY_INCLUDE;
    }
		clearError();

   /* Get the form parameters.  */
    
    String roleName = pageContext.getRequest().getParameter("rolename");
    String showInMyBugsStr = pageContext.getRequest().getParameter("showinmybugs");
    String sendNotificationStr = pageContext.getRequest().getParameter("sendnotification");
    String notificationOnAdditionStr = pageContext.getRequest().getParameter("sendaddnotification");
    String notificationOnCompletionStr = pageContext.getRequest().getParameter("notifydone");
    String notificationOnEveryStr = pageContext.getRequest().getParameter("notifyall");
    String isDefaultStr = pageContext.getRequest().getParameter("isdefault");
    if (roleName == null || roleName.length() == 0) {
        setErrorString("name_required");
        return EVAL_BODY_INCLUDE;
    }
    
    /* Get value of flags.  First initialize it to 0. */
    
    int flags = 0;
    
    /* If we're supposed to show the role in one's MyBugs, turn
    the bit for that on. */
    
    if (showInMyBugsStr != null) {
        if (showInMyBugsStr.equalsIgnoreCase ("on")) {
            flags |= 1;
        }
        }
    
    /* If we're supposed to send notification to people when bugs/tasks
    are assigned, turn the bit for that on. */
    
    if (sendNotificationStr != null) {
        if (sendNotificationStr.equalsIgnoreCase ("on")) {
            flags |= 2;
        }
    }
    
    /* If we're supposed to send notification to people when bugs/tasks
    are added to the list, turn the bit for that on. */
    
    if (notificationOnAdditionStr != null) {
        if (notificationOnAdditionStr.equalsIgnoreCase ("on")) {
            flags |= 4;
        }
    }
    
    /* If we're supposed to send notification to people when bugs/tasks
    assigned to them are finished, turn the bit for that on. */
    
    if (notificationOnCompletionStr != null) {
        if (notificationOnCompletionStr.equalsIgnoreCase ("on")) {
            flags |= 8;
        }
    }
    
    /* If we're supposed to send notification to people when any
    bugs/tasks are finished, turn the bit for that on. */
    
    if (notificationOnEveryStr != null) {
        if (notificationOnEveryStr.equalsIgnoreCase ("on")) {
            flags |= 0x18;
        }
    }
    
    /* If this is supposed to be the default role,
	 turn the bit for that on.
    */
    
    if (isDefaultStr != null) {
        if (isDefaultStr.equalsIgnoreCase ("on")) {
            flags |= 0x20;
        }
    }
    
    try {
        DbApi api = getDbApi();
        
        String roleIdStr = pageContext.getRequest().getParameter("roleid");
        Integer roleId;
        try {
            roleId = new Integer (roleIdStr);
        } catch (Exception e) {
            roleId = null;
        }
        
        Responsiblerole role = null;
        if (roleId != null) role = api.getRole (roleId);
        
        if (role != null) {
		
            /* Make a difference finder. */
            
            DifferenceFinder finder = new DifferenceFinder (role);
            
            /* Change the role properties in the actual object. */
            
            role.setFlags(new Integer(flags));
            role.setDescription (roleName);
            
            /* Create the informative audit trail string. */
            
            finder.fetchSecondaryAttributes (role);
            String differences = NethraHelper.getFriendlyDifferences (finder.getDifferences(), getUserLanguage());
            audit(getCurrentUserId(), 6, 19, roleId.intValue(), roleName, differences);

        } else {
            
            /* Add the role. */
            
            int roleIdInt = api.addRole (roleName, new Integer (flags));
            audit(getCurrentUserId(), 5, 19, roleIdInt, roleName, "");
        }
        
        removeApi(api);
        
    } catch (Exception e) {
        setInternalErrorString (e.getMessage());
    }
		
		return EVAL_BODY_INCLUDE;
	}

}
