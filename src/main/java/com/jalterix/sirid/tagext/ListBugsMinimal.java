/*
 * Backs a JSP body tag that lists the bugs of one project with just id, project version and title.
 * doStartTag takes the project id from the tag option, or else from the projectid request
 * parameter, and checks the current user's rights on the project. Depending on fixed, it loads
 * either all bugs or only the outstanding ones, and drops the bugs not related to the user when
 * full access is missing. setLoopAttributes publishes the bug at super.index, including a
 * shortened title. Without an id or access, on error or with no bugs, placeholder attributes are
 * set and the body is skipped.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Bug;

import java.util.Vector;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

/**
 * Create a <code>List</code> of <code>bugs</code> elements containing minimal
 * information about each bug.
 */
public class ListBugsMinimal extends BasicBodyTagSupport {

    private Bug[] bugs = null;
    /**
     * When true all bugs of the project are listed, otherwise only the outstanding ones.
     */
    private boolean fixed = false;
  

    public ListBugsMinimal() {

    }


    public Boolean getFixed() {
        return new Boolean(this.fixed);
    }

    public void setFixed(Boolean fixed) {
        // A null argument leaves the current setting unchanged.
        if (fixed != null) { this.fixed = fixed.booleanValue(); }
    }


    protected Object[] getData() {
        return this.bugs;
    }


    protected void setLoopAttributes() {

        if (this.bugs != null && this.bugs.length != 0) {

            try {

                pageContext.setAttribute("bugid", this.bugs[super.index].getId());
                pageContext.setAttribute("bugprojectversionid", this.bugs[super.index].getProjectversionid());

                String title = this.bugs[super.index].getTitle();
                String shortTitle = "";

                // Titles of up to 21 characters are kept whole; longer ones become their first 20
                // characters plus ..., so a 30-character title shows as 23 characters.
                if (title.length() <= 21) {
                    shortTitle = title;
                }
                else {
                    shortTitle = title.substring(0, 20);
                    shortTitle = shortTitle+"...";
                }

                pageContext.setAttribute("bugtitle", title);
                pageContext.setAttribute("bugshorttitle", shortTitle);

            }
            catch (Exception e) {
            }

        }
        else {

            this.pageContext.setAttribute("bugid", new Integer(-1));
            this.pageContext.setAttribute("bugprojectversionid", new Integer(-1));
            this.pageContext.setAttribute("bugtitle", "");
            this.pageContext.setAttribute("bugshorttitle", "");

        }

    }


    public int doStartTag() throws JspTagException {

        // Cleared first because bugs is only assigned when the user has access, so without access
        // nothing from an earlier use of this tag object is listed.
        this.bugs = null;
        Integer projectid = null;

        try {
            projectid = new Integer(super.getOption());
        }
        catch (Exception e) {
        }

        // Use parameter
        if (projectid == null) {

            String projectidstr = pageContext.getRequest().getParameter("projectid");

            try {
                projectid = new Integer(projectidstr);
            }
            catch (Exception e) {
            }

        }

        // Error checking
        if (projectid == null) {
            setLoopAttributes();
            return Tag.SKIP_BODY;
        }

        try {

            DbApi dbapi = super.getDbApi();

            // isAdmin comes from the user's type being 1; the access right is only looked up for
            // other users.
            boolean isAdmin = (dbapi.getUser(super.getCurrentUserId()).getType().intValue()==1);
            int right = -1;

            if (!isAdmin) {
                right = dbapi.getAccessRight(super.getCurrentUserId(), projectid);
            }

            // Access right bit flags for the project
            boolean hasAccessToAll = isAdmin || (right & 4) != 0;
            // Full access needs admin or bit 4 of right; bit 0x20000 alone allows only the
            // filtered list, and with neither, bugs stays null.
            boolean hasSemiAccess = hasAccessToAll || (right & 0x20000) != 0;

            if (hasSemiAccess) {

                if (this.fixed) {
                    this.bugs = dbapi.getAllBugs(projectid);
                }
                else {
                    this.bugs = dbapi.getOutstandingBugs(projectid);
                }

            }

            // Without full access, each bug is kept only if RestrictedAccess relates it to the ids
            // returned by getUserRelatedUsers for the current user.
            if (this.bugs != null && !hasAccessToAll) {

                // Get the persons related to the current user
                Integer[] userRelatedUsers = RestrictedAccess.getUserRelatedUsers(dbapi, super.getCurrentUserId());

                Vector keepBugs = new Vector();

                for (int i=0; i<this.bugs.length; ++i) {

                    if (RestrictedAccess.isUserRelatedToBug(dbapi, userRelatedUsers, this.bugs[i].getId())) {
                        keepBugs.add(this.bugs[i]);
                    }

                }

                this.bugs = (Bug[])keepBugs.toArray(new Bug[0]);

            }

            super.removeApi(dbapi);

        }
        catch (Exception e) {
            setLoopAttributes();
            return Tag.SKIP_BODY;
        }

        setLoopAttributes();

        if (this.bugs != null && this.bugs.length != 0) {
            return BodyTag.EVAL_BODY_BUFFERED;
        }
        else {
            return Tag.SKIP_BODY;
        }

    }

}
