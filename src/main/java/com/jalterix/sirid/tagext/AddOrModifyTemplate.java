/*
 * Reads a template name and a set of checkbox parameters from the request, folds the checked boxes
 * into one access-flag bit mask, and then either updates an existing position template or adds a
 * new one through the DbApi. A demo license stops the tag before any parameter is read, and a
 * missing name stops it before the database is touched. The DbApi comes from BasicTagSupport and
 * is passed back to removeApi once the work succeeds; any exception is reported through
 * setInternalErrorString. Every path returns EVAL_BODY_INCLUDE, so the body always renders and the
 * outcome is signalled only through the error state the tag sets.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Positiontemplate;
import com.jalterix.sirid.util.DifferenceFinder;
import com.jalterix.sirid.util.LicenseManager;
import com.jalterix.sirid.util.NethraHelper;

import javax.servlet.jsp.JspException;

/**
 * <p>This tag is used to add new Templates or modify existing Templates.</p>
 * <p>Request parameters to this action are:<br><ul>
 * <li>templateid = the id of the Template (Integer)</li>
 * <li>templatename = the full, complete name of the Template</li>
 * <li>one "on" parameter per access right granted by the Template</li>
 * </ul></p>
 *
 */
public class AddOrModifyTemplate extends BasicTagSupport {
    public int doStartTag() throws JspException {
        if (LicenseManager.isDemoVersion()) {
            setErrorString("demo_limitation");

            return EVAL_BODY_INCLUDE;
        }

        // This runs only after the demo check, so the demo_limitation error set above is never
        // cleared by it.
        clearError();

        String templateName = pageContext.getRequest().getParameter("templatename");

        // An absent parameter and an empty string are both rejected, but the value is not trimmed,
        // so a name made only of spaces passes.
        if ((templateName == null) || (templateName.length() == 0)) {
            setErrorString("name_required");

            return EVAL_BODY_INCLUDE;
        }

        // The checkboxes are combined with OR, so overlapping masks merge. A value other than "on"
        // (in any case) adds nothing, and if no box is checked the mask stays 0 and is stored as
        // 0.
        int accessFlags = 0;

        String checkbox = pageContext.getRequest().getParameter("report_bugs");

        if ((checkbox != null) && checkbox.equalsIgnoreCase("on")) {
            // 0x20001 sets bit 0x1 plus 0x20000, the same high bit that view_related_bugs sets on
            // its own.
            accessFlags |= 0x20001;
        }

        checkbox = pageContext.getRequest().getParameter("view_tasks");

        if ((checkbox != null) && checkbox.equalsIgnoreCase("on")) {
            accessFlags |= 0x10002;
        }

        checkbox = pageContext.getRequest().getParameter("view_bugs");

        if ((checkbox != null) && checkbox.equalsIgnoreCase("on")) {
            accessFlags |= 0x20004;
        }

        checkbox = pageContext.getRequest().getParameter("modify_related_tasks");

        if ((checkbox != null) && checkbox.equalsIgnoreCase("on")) {
            accessFlags |= 0x10008;
        }

        checkbox = pageContext.getRequest().getParameter("modify_related_bugs");

        if ((checkbox != null) && checkbox.equalsIgnoreCase("on")) {
            accessFlags |= 0x20010;
        }

        checkbox = pageContext.getRequest().getParameter("modify_all_tasks");

        if ((checkbox != null) && checkbox.equalsIgnoreCase("on")) {
            // 0x2a is 0x20 | 0x08 | 0x02, so this box also sets the low bits of view_tasks and
            // modify_related_tasks, but not their 0x10000 bit.
            accessFlags |= 0x2a;
        }

        checkbox = pageContext.getRequest().getParameter("modify_all_bugs");

        if ((checkbox != null) && checkbox.equalsIgnoreCase("on")) {
            // 0x54 is 0x40 | 0x10 | 0x04, so this box also sets the low bits of view_bugs and
            // modify_related_bugs, but not 0x20000.
            accessFlags |= 0x54;
        }

        checkbox = pageContext.getRequest().getParameter("add_tasks");

        if ((checkbox != null) && checkbox.equalsIgnoreCase("on")) {
            accessFlags |= 0x10080;
        }

        checkbox = pageContext.getRequest().getParameter("view_specs");

        if ((checkbox != null) && checkbox.equalsIgnoreCase("on")) {
            accessFlags |= 0x100;
        }

        checkbox = pageContext.getRequest().getParameter("modify_specs");

        if ((checkbox != null) && checkbox.equalsIgnoreCase("on")) {
            // 0x300 contains 0x100, so checking modify_specs also sets the view_specs bit.
            accessFlags |= 0x300;
        }

        checkbox = pageContext.getRequest()
                               .getParameter("add_feature_requests");

        if ((checkbox != null) && checkbox.equalsIgnoreCase("on")) {
            accessFlags |= 0x400;
        }

        checkbox = pageContext.getRequest()
                               .getParameter("view_feature_requests");

        if ((checkbox != null) && checkbox.equalsIgnoreCase("on")) {
            accessFlags |= 0x800;
        }

        checkbox = pageContext.getRequest()
                               .getParameter("approve_feature_requests");

        if ((checkbox != null) && checkbox.equalsIgnoreCase("on")) {
            // 0x1800 contains 0x800, so approving also sets the view_feature_requests bit.
            accessFlags |= 0x1800;
        }

        checkbox = pageContext.getRequest().getParameter("view_statistics");

        if ((checkbox != null) && checkbox.equalsIgnoreCase("on")) {
            accessFlags |= 0x2000;
        }

        checkbox = pageContext.getRequest().getParameter("add_attachments");

        if ((checkbox != null) && checkbox.equalsIgnoreCase("on")) {
            accessFlags |= 0x4000;
        }

        checkbox = pageContext.getRequest().getParameter("manage_project");

        if ((checkbox != null) && checkbox.equalsIgnoreCase("on")) {
            accessFlags |= 0x8000;
        }

        checkbox = pageContext.getRequest()
                               .getParameter("view_related_tasks");

        if ((checkbox != null) && checkbox.equalsIgnoreCase("on")) {
            accessFlags |= 0x10000;
        }

        checkbox = pageContext.getRequest()
                               .getParameter("view_related_bugs");

        if ((checkbox != null) && checkbox.equalsIgnoreCase("on")) {
            accessFlags |= 0x20000;
        }

        // Escaping happens after the emptiness check, so the stored and audited name is the
        // escaped form.
        templateName = BasicTagSupport.makeHtmlCompatible(templateName);

        try {
            DbApi dbApi = BasicTagSupport.getDbApi();
            String templateIdString = pageContext.getRequest()
                                            .getParameter("templateid");

            Integer id = null;

            try {
                // A missing or non-numeric templateid leaves id null, which selects the create
                // branch below.
                id = new Integer(templateIdString);
            } catch (Exception exc) {
            }

            Positiontemplate template = null;

            if (id != null) {
                template = dbApi.getPositionTemplate(id);
            }

            if (template != null) {
                // An existing Template is being modified.
                DifferenceFinder finder = new DifferenceFinder(template);

                template.setAccess(new Integer(accessFlags));
                template.setPosition(templateName);

                finder.fetchSecondaryAttributes(template);

                NethraHelper.getFriendlyDifferences(finder.getDifferences(),
                        getUserLanguage());

                // The audit record uses the id from the request and the escaped name, with an
                // empty details string.
                audit(getCurrentUserId(), 6, 20, id.intValue(),
                    templateName, "");
            } else {
                // A new Template is being created
                int newTemplateId = dbApi.addPositionTemplate(templateName,
                        new Integer(accessFlags));

                // The id returned by addPositionTemplate goes only into the audit record; no page
                // attribute is set on this path.
                audit(getCurrentUserId(), 5, 20, newTemplateId, templateName, "");
            }

            BasicTagSupport.removeApi(dbApi);
        } catch (Exception exc) {
            // The exception message becomes the internal error, and the body is still included.
            setInternalErrorString(exc.getMessage());
        }

        return EVAL_BODY_INCLUDE;
    }
}
