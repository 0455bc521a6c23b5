/*
 * Saves a project version from a form. The name is required and escaped, and the deadline and
 * start date are checked and reformatted against the stored date format before anything changes.
 * An existing version, found by versionid, may be renamed and redated by a manager of its project,
 * and DifferenceFinder captures the changed fields for the audit. Otherwise a new version is added
 * to the requested project, if the user manages it. Both paths refuse a name already used by
 * another version of the project and store the saved id in the page attribute "id". A new version
 * can also take over unfinished bugs and tasks from the project's earlier versions.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Bug;
import com.jalterix.sirid.dbapi.eb.Projectversion;
import com.jalterix.sirid.dbapi.eb.Task;
import com.jalterix.sirid.util.DifferenceFinder;
import com.jalterix.sirid.util.LicenseManager;
import com.jalterix.sirid.util.NethraHelper;

import javax.servlet.jsp.JspException;

/** Add or modify a project version. */

public class AddOrModifyProjectVersion extends BasicTagSupport {
	
	public int doStartTag() throws JspException {
		
		// check license restrictions
    if (LicenseManager.isDemoVersion()) {
        setErrorString("demo_limitation");
        return EVAL_BODY_INCLUDE;
    }
    clearError();
    String versionName;
    String deadline;
    String implementationDate;
    
     /* Get the data from the form.  */
    
    versionName = pageContext.getRequest().getParameter ("version");
    deadline = pageContext.getRequest().getParameter ("deadline");
    implementationDate = pageContext.getRequest().getParameter ("startdate");
    
    /* Make sure the version name is provided. */
    
    if (versionName == null || versionName.length() == 0) {
        setErrorString("version_required");
        return EVAL_BODY_INCLUDE;
    }
    
    try {
        
        /* Get the version id, if there is  one. */
        
        String versionIdStr = pageContext.getRequest().getParameter("versionid");
        
        Integer versionId;
        try {
            // A missing or non-numeric id gives null, which selects the add path.
            versionId = new Integer (versionIdStr);
        } catch (Exception e) {
            versionId = null;
        }
        
        DbApi api = getDbApi();
        
        /* Make the name html-compatible. */
        
        versionName = makeHtmlCompatible (versionName);
        
        /* Check the deadline and implementation dates and get them in proper format.  */
        
        String dateFormat = api.getSetting ("dateformat");
        Integer userLanguage = getUserLanguage();
        // checkDateFormat signals failure with a result that starts with "error:". The rest, from
        // index 6, is used as the error key, so a result "error:x" sets the key "x".
        String formattedDeadline = NethraHelper.checkDateFormat (deadline, dateFormat, userLanguage);
        if (formattedDeadline.startsWith ("error:")) {
            removeApi (api);
            setErrorString(formattedDeadline.substring (6));

            return EVAL_BODY_INCLUDE;
        }
        String formattedImplementationDate = NethraHelper.checkDateFormat (implementationDate, dateFormat, userLanguage);
        if (formattedImplementationDate.startsWith ("error:")) {
            removeApi (api);
            setErrorString(formattedImplementationDate.substring (6));

            return EVAL_BODY_INCLUDE;
        }
        
        Projectversion version = null;
        if (versionId != null) version = api.getProjectVersion (versionId);
        // For an existing version, managesProject is checked against the stored version's project,
        // not a project id from the request.
        if (version != null) {
            
            /* Only an administrator or a manager of the version's project may change it. */
            
            if (!managesProject(api, version.getProjectid())) {
                removeApi (api);
                setErrorString("no_access");
                return EVAL_BODY_INCLUDE;
            }
            
            /* See if there'd be a version conflict if we stored this version. */
            
            Projectversion versions[] = api.getProjectVersions (version.getProjectid());
            if (versions != null) {
                for (int i=0; i<versions.length; i++) {
                    // The version's own id is skipped, so saving with an unchanged name passes.
                    if (versions[i].getVersion().equals (versionName) && !versions[i].getId().equals (versionId)) {
                        setErrorString("version_already_exists");

                        return EVAL_BODY_INCLUDE;
                    }
                }
            }
		
            /* Make a difference finder. */
            
            DifferenceFinder finder = new DifferenceFinder (version);
            
            /* Change the version properties in the actual object. */
            
            version.setVersion (versionName);
            version.setDeadline (formattedDeadline);
            version.setImplementationdate (formattedImplementationDate);
            
            /* Create the informative audit trail string. */
            
            finder.fetchSecondaryAttributes (version);
            // The finder was built from the old values before the setters ran.
            // fetchSecondaryAttributes then reads the new values, so this order is what produces
            // the differences.
            String differences = NethraHelper.getFriendlyDifferences (finder.getDifferences(), userLanguage);
            Integer versionIdObj = new Integer (version.getId().intValue());
            // Audit code 6 marks the change and 5 below marks the addition, both with audit type
            // 14.
            audit(getCurrentUserId(), 6, 14, versionIdObj.intValue(), versionName, differences);
            
            // From here on the page can read the saved id under "id".
            pageContext.setAttribute ("id", versionIdObj);
            
        } else {
            
            /* See if there'd be a version conflict if we stored this version. */
            
            String projectIdStr = pageContext.getRequest().getParameter("projectid");
            Integer projectId;
            try {
                projectId = new Integer (projectIdStr);
            } catch (Exception e) {
                // Without a numeric projectid, nothing is added and no error is set.
                return EVAL_BODY_INCLUDE;
            }
            if (!managesProject(api, projectId)) {
                removeApi (api);
                setErrorString("no_access");
                return EVAL_BODY_INCLUDE;
            }
            
            Projectversion versions[] = api.getProjectVersions (projectId);
            if (versions != null) {
                for (int i=0; i<versions.length; i++) {
                    // For an add, any existing version with the same name blocks it. The compare
                    // is exact and uses the escaped name.
                    if (versions[i].getVersion().equals (versionName)) {
                        setErrorString("version_already_exists");

                        return EVAL_BODY_INCLUDE;
                    }
                }
            }
		
            /* Add the version. */
            
            int newVersionId = api.addProjectVersion (projectId, versionName, formattedDeadline, formattedImplementationDate);
            pageContext.setAttribute ("id", new Integer (newVersionId));
            audit(getCurrentUserId(), 5, 14, newVersionId, versionName, "");

            Integer newVersionIdObj = new Integer (newVersionId);
            
            /* If the user asked us to move open bugs/tasks to this version, do so. */
            
            String moveBugs = pageContext.getRequest().getParameter("movebugs");
            String moveTasks = pageContext.getRequest().getParameter("movetasks");
            boolean doMoveBugs = false;
            boolean doMoveTasks = false;
            if (moveBugs != null && moveBugs.equalsIgnoreCase ("on")) doMoveBugs = true;
            if (moveTasks != null && moveTasks.equalsIgnoreCase ("on")) doMoveTasks = true;
            // Moving needs the checkbox value "on". The versions array was read before the add, so
            // the loop covers only earlier versions and never the new one. With no earlier
            // versions, nothing is moved.
            if ((doMoveBugs || doMoveTasks) && versions != null) {
                
                for (int i=0; i<versions.length; i++) {
                    if (doMoveBugs == true) {
                        Bug[] bugs = api.getVersionBugs (versions[i].getId());
                        for (int j=0; j<bugs.length; j++) {
                            // Only bugs that isFixed rejects get the new version id; tasks are
                            // tested the same way with isDone.
                            if (NethraHelper.isFixed (bugs[j]) == false) {
                                bugs[j].setProjectversionid (newVersionIdObj);
                                continue;
                            }
                        }
                    }
                    if (doMoveTasks == true) {
                        Task[] tasks = api.getVersionTasks (versions[i].getId());
                        for (int j=0; j<tasks.length; j++) {
                            if (NethraHelper.isDone (tasks[j]) == false) {
                                tasks[j].setProjectversionid (newVersionIdObj);
                                continue;
                            }
                        }
                    }
                }
            }
        }
        // The API is released here on the normal path. An exception goes to the catch instead,
        // whose message becomes the internal error.
        removeApi (api);
        
    } catch (Exception e) {
        setInternalErrorString (e.getMessage());
    }
    return EVAL_BODY_INCLUDE;
}

}
