/*
 * Applies one project setting chosen by the action parameter: savename, savefolder, saveglobal or
 * saveresponsible. A missing or unknown action skips the body. In the demo version or on bad input
 * an error string is set and the body is included. Parameters are checked before the database is
 * opened, and then the current user must manage the project. Name and folder go onto the project
 * record, the other two are stored as project settings, and each successful save is audited.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Project;
import com.jalterix.sirid.util.LicenseManager;

import javax.servlet.jsp.JspTagException;

public class SetProjectSettings extends BasicTagSupport {
	public int doStartTag() throws JspTagException {
		String action = pageContext.getRequest().getParameter("action");
		if (action == null || action.length() == 0) return SKIP_BODY;
		if (!action.equalsIgnoreCase("savename") &&
			!action.equalsIgnoreCase("savefolder") && 
			!action.equalsIgnoreCase("saveglobal") &&
			!action.equalsIgnoreCase("saveresponsible")) return SKIP_BODY;
		if (LicenseManager.isDemoVersion()) {
			setErrorString("demo_limitation");
			return EVAL_BODY_INCLUDE;
		}
		clearError();
		String strProjectId = pageContext.getRequest().getParameter("projectid");
		Integer projectid = null;
		// A missing or non-numeric projectid ends the tag with no error string.
		try { projectid = new Integer(strProjectId); }
		catch (java.lang.Exception ex) {
			return EVAL_BODY_INCLUDE;
		}
		String strFolderId = pageContext.getRequest().getParameter("folderid");
		String strResponsibleId = pageContext.getRequest().getParameter("responsibleid");
		String strName = pageContext.getRequest().getParameter("projectname");
		if (action.equalsIgnoreCase("savename")) {
			if (strName == null || strName.length() == 0) {
				setErrorString("project_name_required");
				return EVAL_BODY_INCLUDE;
			}
		}
		Integer folderid = null;
		// The folder and responsible ids are parsed only for their own action, so a bad value in
		// one does not block the others.
		if (action.equalsIgnoreCase("savefolder")) {
			try { 
				folderid = new Integer(strFolderId); 
			}
			catch (java.lang.Exception ex) {
				setErrorString("internal_error");
				return EVAL_BODY_INCLUDE;
			}
		}
		Integer responsibleid = null;
		if (action.equalsIgnoreCase("saveresponsible")) {
			try { 
				responsibleid = new Integer(strResponsibleId); 
			}
			catch (java.lang.Exception ex) {
				setErrorString("internal_error");
				return EVAL_BODY_INCLUDE;
			}
		}
		String strShowGlobal = pageContext.getRequest().getParameter("showglobal");
		// showglobal maps to omitglobalcategories: only "false" gives "1", while "true", an absent
		// value or anything else gives "0".
		if (strShowGlobal == null) strShowGlobal = "true";
		String omitglobalcategories = "false";
		if (strShowGlobal.equalsIgnoreCase("true")) omitglobalcategories = "0";
		else if (strShowGlobal.equalsIgnoreCase("false")) omitglobalcategories = "1";
		else omitglobalcategories = "0";
		try {
			DbApi api = getDbApi();
			// The handle is released before returning on the denied path as well.
			if (!managesProject(api, projectid)) {
				removeApi(api);
				setErrorString("no_access");
				return EVAL_BODY_INCLUDE;
			}
			Project project = null;
			project = api.getProject(projectid);
			if (action.equalsIgnoreCase("savename")) {
				project.setName(makeHtmlCompatible(strName));
			} else if (action.equalsIgnoreCase("savefolder")) {
				project.setFolderid(folderid);
			} else if (action.equalsIgnoreCase("saveresponsible")) {
				api.setProjectSetting(projectid, "defaultresponsible", "" + responsibleid);
			} else if (action.equalsIgnoreCase("saveglobal")) {
				api.setProjectSetting(projectid, "omitglobalcategories", omitglobalcategories);
			}
			// The project is fetched for every action, so the audit entry has its id and name.
			audit(getCurrentUserId(), 6, 15, project.getId().intValue(), project.getName(), "");
			removeApi(api);
		}
		catch (java.lang.Exception ex) {
			setInternalErrorString(ex.getMessage());
		}
		return EVAL_BODY_INCLUDE;
	}
}
