/*
 * Handles a category form post inside a JSP tag. Only when the request's action is "save" does it
 * check the name, read the category id, kind and project from the request, and check the user's
 * rights. It then either renames an existing typed setting or adds a new work, bug or task
 * category, and writes an audit record either way. Every path returns EVAL_BODY_INCLUDE, so the
 * page learns the outcome only through the error string set in the base class.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.DbApiBean;
import com.jalterix.sirid.dbapi.eb.Typedsetting;
import com.jalterix.sirid.util.LicenseManager;

import javax.servlet.jsp.JspException;

/** Add or modify a category.  */

public class AddOrModifyCategory extends BasicTagSupport {
	
	public int doStartTag() throws JspException {
		
		// check license restrictions
    if (LicenseManager.isDemoVersion()) {
        // Demo installs stop here, before clearError runs, so no form data is read and nothing is
        // changed.
        setErrorString("demo_limitation");
        return EVAL_BODY_INCLUDE;
    }
    clearError();
		String action;

		action = pageContext.getRequest().getParameter("action");
		if (action != null && action.equalsIgnoreCase("save")) {

			String categoryIdStr, categoryName;
			Integer categoryId;
			String category;
			boolean work = false;
			Integer projectIdObj;

			DbApi api;

			categoryName = pageContext.getRequest().getParameter("categoryname");

			/* Make sure the category name is provided. */

			if (categoryName == null || categoryName.length() == 0) {
				setErrorString("name_required");
				return EVAL_BODY_INCLUDE;
			}
			categoryIdStr = pageContext.getRequest().getParameter("categoryid");
			try {
				// A missing or non-numeric id leaves categoryId null, and a null id later selects
				// the add branch.
				categoryId = new Integer(categoryIdStr);
			} catch (Exception e) {
				categoryId = null;
			}

			/* Is this a work category or a bug or task category? */

			if (super.getOption() != null && super.getOption().equalsIgnoreCase("work")) {
				// The work kind comes from the tag's option attribute, not from a request
				// parameter.
				work = true;
			}
			category = pageContext.getRequest().getParameter("category");

			// An add needs either the work option or a category kind. An id alone passes this
			// check because it may name an existing setting.
			if (work == false && categoryId == null && category == null) {
				setErrorString("internal_error");
				return EVAL_BODY_INCLUDE;
			}
			// -1 means no project. A missing, non-numeric or zero projectid all end as -1; for
			// example, projectid=0 becomes -1.
			projectIdObj = new Integer(-1);
			try {
				projectIdObj = new Integer(pageContext.getRequest().getParameter("projectid"));
				if (projectIdObj.intValue() == 0) projectIdObj = new Integer(-1);
			} catch (Exception e) { }

			/* OK, now we know we have all the data necessary to add or modify
			the category in question. */

			try {
				boolean access;

				api = getDbApi();

				/* See if the user is not site admin, or doesn't manage the project in question:
				an existing category's own project (none for a global one), else the given one. */

				if (categoryId != null && api.getTypedSetting(categoryId) != null) {
					// For an existing category, the stored setting's data replaces the project id
					// from the request, so the rights check uses the category's own project.
					// Non-numeric data leaves -1.
					projectIdObj = new Integer(-1);
					try { projectIdObj = new Integer(api.getTypedSetting(categoryId).getData()); } catch (Exception e) { }
				}
				access = false;
				// A user of type 1 is granted access for any category. Other users need bit 0x8000
				// in their access right on a real project, so work categories and project -1 never
				// pass for them. A failed lookup counts as no access.
				if (api.getUser(getCurrentUserId()).getType().intValue() == 1) {
					access = true;
				} else {
					if ((work == false) && (projectIdObj.intValue() != -1)) {
						int accessRight;
						try {
							accessRight = api.getAccessRight(getCurrentUserId(), projectIdObj);
							if ((accessRight & 0x8000) != 0) access = true;
						} catch (Exception e) {
							// no op
						}
					}
				}
				if (access == false) {
					removeApi(api);
               setErrorString("no_access");
                return EVAL_BODY_INCLUDE;
				}

				Typedsetting oldCategory = null;
				if (categoryId != null) {
					oldCategory = api.getTypedSetting(categoryId);
				}

				if (oldCategory != null) {
					oldCategory.setName(categoryName);
					// The audit type follows the stored setting type: 18 for work, 17 for bug, 16
					// for task. The local kinds also record their data as the description. A type
					// that matches none of these keeps 18.
					int auditType = 18;
					Integer type = oldCategory.getType();
					String description = "";
					if (type.equals(DbApiBean.TYPEDSETTING_WORKCATEGORY))
						auditType = 18;
					else if (type.equals(DbApiBean.TYPEDSETTING_BUGCATEGORY))
						auditType = 17;
					else if (type.equals(DbApiBean.TYPEDSETTING_TASKCATEGORY))
						auditType = 16;
					else if (type.equals(DbApiBean.TYPEDSETTING_LOCALBUGCATEGORY)) {
						auditType = 17;
						description = oldCategory.getData();
					}
					else if (type.equals(DbApiBean.TYPEDSETTING_LOCALTASKCATEGORY)) {
						auditType = 16;
						description = oldCategory.getData();
					}
					// Audit code 6 marks a change here, and 5 marks an addition below.
					audit(getCurrentUserId(), 6, auditType, categoryId.intValue(), categoryName, description);
				} else {
					// An empty kind goes to the task branch, as does any value other than "bug".
					if (category == null) category = "";
					int newCategoryId;
					if (work) {
						newCategoryId = api.addWorkCategory(categoryName);
						audit(getCurrentUserId(), 5, 18, newCategoryId, categoryName, "");
					} else if (category.equalsIgnoreCase("bug")) {
						// With a project, the new category is tied to it and the project id goes
						// into the audit description. Otherwise a category with no project is
						// added.
						if (projectIdObj.intValue() != -1) {
							newCategoryId = api.addBugCategory(categoryName, projectIdObj);
							audit(getCurrentUserId(), 5, 17, newCategoryId, categoryName, "" + projectIdObj);
						} else {
								newCategoryId = api.addBugCategory(categoryName);
							audit(getCurrentUserId(), 5, 17, newCategoryId, categoryName, "");
						}
					} else {
						if (projectIdObj.intValue() != -1) {
							newCategoryId = api.addTaskCategory(categoryName, projectIdObj);
							audit(getCurrentUserId(), 5, 16, newCategoryId, categoryName, "" + projectIdObj);
						} else {
								newCategoryId = api.addTaskCategory(categoryName);
							audit(getCurrentUserId(), 5, 16, newCategoryId, categoryName, "");
						}
					}
				}

				// The API is released only on the normal path. An exception jumps to the catch,
				// whose message becomes the internal error.
				removeApi(api);

			} catch (Exception e) {
				setInternalErrorString(e.getMessage());
			}
			return EVAL_BODY_INCLUDE;
		} else {
			return EVAL_BODY_INCLUDE;
		}
	}

}
