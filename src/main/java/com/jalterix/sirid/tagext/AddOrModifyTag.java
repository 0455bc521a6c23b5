package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Tag;
import com.jalterix.sirid.util.DifferenceFinder;
import com.jalterix.sirid.util.LicenseManager;
import com.jalterix.sirid.util.NethraHelper;

import javax.servlet.jsp.JspException;

/**
 * <p>This tag is used to add new tags or modify existing ones.</p>
 * <p>Request parameters to this action are:<br><ul>
 * <li>tagid = the unique ID of the tag (Integer)</li>
 * <li>tagname = the name of the tag</li>
 * <li>refdate = the reference date of the tag</li>
 * <li>projectid = the project of a new tag</li>
 * </ul></p>
 *
 */
public class AddOrModifyTag extends BasicTagSupport {
    public int doStartTag() throws JspException {
        if (LicenseManager.isDemoVersion()) {
            setErrorString("demo_limitation");
            return EVAL_BODY_INCLUDE;
        }

        clearError();

        String tagName = pageContext.getRequest().getParameter("tagname");
        String refDate = pageContext.getRequest().getParameter("refdate");

        if ((tagName == null) || (tagName.length() == 0)) {
            setErrorString("name_required");
            return EVAL_BODY_INCLUDE;
        }

        if ((refDate == null) || (refDate.length() == 0)) {
            setErrorString("date_required");
            return EVAL_BODY_INCLUDE;
        }

        try {
            String tagIdString = pageContext.getRequest().getParameter("tagid");

            Integer tagId = null;
            try {
                tagId = new Integer(tagIdString);
            } catch (Exception exc) {
                // This is expected for new tags. In this case, tagid will
                // be null and a new tag will be added
            }

            DbApi dbApi = BasicTagSupport.getDbApi();

            tagName = BasicTagSupport.makeHtmlCompatible(tagName);

            // Convert the date back to dbapi native format before submitting.
            String df = dbApi.getSetting("dateformat");
            Integer language = getUserLanguage();
            refDate = NethraHelper.checkDateFormat(refDate, df, language);

            if (refDate.startsWith("error:")) {
                BasicTagSupport.removeApi(dbApi);
                setErrorString(refDate.substring(6));

                return EVAL_BODY_INCLUDE;
            }

            Tag tag = null;

            // if tagid exists, fetch it so that it can be modified.
            if (tagId != null) {
                tag = dbApi.getTag(tagId);
            }

            // If we have an existing tag's id, modify it.
            if (tag != null) {
                // Only an administrator or a manager of the tag's project may change it.
                if (!managesProject(dbApi, tag.getProjectid())) {
                    BasicTagSupport.removeApi(dbApi);
                    setErrorString("no_access");

                    return EVAL_BODY_INCLUDE;
                }

                // Make sure there's no other tag with this tag name for this project.
                Tag[] otherTags = dbApi.getTags(tag.getProjectid());

                if (otherTags != null) {
                    for (int ii = 0; ii < otherTags.length; ii++) {
                        if (otherTags[ii].getName().equals(tagName) &&
                                !otherTags[ii].getId().equals(tagId)) {
                            setErrorString("name_in_use");

                            return EVAL_BODY_INCLUDE;
                        }
                    }
                }

                DifferenceFinder finder = new DifferenceFinder(tag);

                tag.setName(tagName);
                tag.setRefdate(refDate);

                finder.fetchSecondaryAttributes(tag);

                String differences = NethraHelper.getFriendlyDifferences(finder.getDifferences(),
                        language);

                Integer tagIdObj = new Integer(tag.getId().intValue());

                audit(getCurrentUserId(), 6, 31, tagIdObj.intValue(), tagName,
                    differences);
                pageContext.setAttribute("id", tagIdObj);
            } else {
                // No existing tag, so create a new tag.
                String projectIdString = pageContext.getRequest()
                                                    .getParameter("projectid");
                Integer projectId = null;

                try {
                    projectId = new Integer(projectIdString);
                } catch (Exception exc) {
                    // Well, if it isn't an integer, it isn't an integer... the user
                    // will have to go back and re-enter info.
                    return EVAL_BODY_INCLUDE;
                }

                // Only an administrator or a manager of the project may change its tags.
                if (!managesProject(dbApi, projectId)) {
                    BasicTagSupport.removeApi(dbApi);
                    setErrorString("no_access");

                    return EVAL_BODY_INCLUDE;
                }

                // Make sure there's no other tag with this tag name for this project.
                Tag[] otherTags = dbApi.getTags(projectId);

                if (otherTags != null) {
                    for (int ii = 0; ii < otherTags.length; ii++) {
                        if (otherTags[ii].getName().equals(tagName)) {
                            setErrorString("name_in_use");

                            return EVAL_BODY_INCLUDE;
                        }
                    }
                }

                int newTagId = dbApi.addTag(projectId, tagName, refDate);

                pageContext.setAttribute("id", new Integer(newTagId));
                audit(getCurrentUserId(), 5, 31, newTagId, tagName, "");
            }

            BasicTagSupport.removeApi(dbApi);
        } catch (Exception exc) {
            setInternalErrorString(exc.getMessage());
        }

        return EVAL_BODY_INCLUDE;
    }
}
