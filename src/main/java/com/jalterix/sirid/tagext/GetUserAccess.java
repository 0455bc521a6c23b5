/*
 * Works out a user's access right on a project and publishes it as the accessright page attribute
 * before the body runs. Tag attributes take priority, then the userid and projectid request
 * parameters, and for the user, finally the current login.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;

import javax.servlet.jsp.JspTagException;

public class GetUserAccess extends BasicTagSupport {
    Integer userId = null;
    Integer projectId = null;

    public Integer getUser() {
        return userId;
    }

    public void setUser(Integer value) {
        userId = value;
    }

    public Integer getProject() {
        return projectId;
    }

    public void setProject(Integer value) {
        projectId = value;
    }

    public int doStartTag() throws JspTagException {
        // What the request fills in is for this use only; the attributes stay as the page set them.
        Integer userId = this.userId, projectId = this.projectId;
        // 0 stays in place if every lookup fails, so the body sees 0 rather than an error.
        int accessright = 0;

        if (userId == null) {
            try {
                userId = new Integer(pageContext.getRequest().getParameter("userid"));
            } catch (Exception e) {
                userId = getCurrentUserId();
            }
        }
        if (projectId == null) {
            try {
                projectId = new Integer(pageContext.getRequest().getParameter("projectid"));
            } catch (Exception e) {}
        }
        // Without a project id, -1 is published, the same value given to type 1 users below.
        if (userId == null || projectId == null) {
            pageContext.setAttribute("accessright", new Integer(-1));
            return EVAL_BODY_INCLUDE;
        }

        try {
            DbApi api = BasicTagSupport.getDbApi();
            try {
                if (api.getUser(userId).getType().intValue() == 1) {
                    accessright = -1; // user type 1 gets unrestricted access.
                }
            } catch (Exception e) {}

            // The per-project right is looked up only when the user-type check did not already set
            // -1.
            if (accessright == 0) {
                try {
                    accessright = api.getAccessRight(userId, projectId);
                } catch (Exception e) {}
            }

            removeApi(api);
        } catch (Exception e) {}

        pageContext.setAttribute("accessright", new Integer(accessright));

        return EVAL_BODY_INCLUDE;
    }
}
