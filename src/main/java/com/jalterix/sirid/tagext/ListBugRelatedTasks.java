/*
 * Backs a JSP body tag that lists the tasks related to one bug, ordered by task id. doStartTag
 * takes the bug id from the tag option, or else from the bugid request parameter. It loads the
 * tasks through DbApi, sorts them with sortRelated and then publishes the first entry.
 * setLoopAttributes sets bugrelatedtaskid for the task at super.index, or -1 when there is none. A
 * missing id, a database error or an empty result skips the body.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Task;

import java.util.Collections;
import java.util.Vector;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

/**
 * Create a <code>List</code> of <code>relatedtasks</code> elements.
 */
public class ListBugRelatedTasks extends BasicBodyTagSupport {

    private Task[] related = null;

    public ListBugRelatedTasks() {

    }


    protected Object[] getData() {
        return this.related;
    }


    protected void setLoopAttributes() {

        if (this.related != null && this.related.length != 0) {

            try {

                pageContext.setAttribute("bugrelatedtaskid", this.related[super.index].getId());

            }
            catch (Exception e) {
            }

        }
        else {

            this.pageContext.setAttribute("bugrelatedtaskid", new Integer(-1));

        }

    }


    public int doStartTag() throws JspTagException {

        Integer bugid = null;

        try {
            // The tag option is used when it parses as an integer; otherwise the request parameter
            // is tried.
            bugid = new Integer(super.getOption());
        }
        catch (Exception e) {
        }

        // Use parameter
        if (bugid == null) {

            String bugidstr = pageContext.getRequest().getParameter("bugid");

            try {
                bugid = new Integer(bugidstr);
            }
            catch (Exception e) {
            }

        }

        // Error checking
        if (bugid == null) {
            setLoopAttributes();
            return Tag.SKIP_BODY;
        }

        try {

            DbApi dbapi = super.getDbApi();
            this.related = dbapi.getBugRelatedTasks(bugid);
            super.removeApi(dbapi);

        }
        catch (Exception e) {
            setLoopAttributes();
            return Tag.SKIP_BODY;
        }

        // Tasks are sorted only after a successful fetch, once the DbApi has been handed back.
        sortRelated();

        setLoopAttributes();

        if (this.related != null && this.related.length != 0) {
            return BodyTag.EVAL_BODY_BUFFERED;
        }
        else {
            return Tag.SKIP_BODY;
        }

    }


    /**
     * Builds EBHolder wrappers keyed by each task's padded id, sorts them with Collections.sort
     * and copies the tasks back into related in the sorted order; exceptions are swallowed.
     */
    public void sortRelated() {

        try {

            if (this.related == null || this.related.length == 0) {
                return;
            }

            Vector items = new Vector(this.related.length);

            for (int i=0; i<this.related.length; i++) {
                // Zero-pad the id so it sorts numerically
                String keyId = ""+this.related[i].getId();
                // Example: task id 7 becomes 00000007 and id 15 becomes 00000015, so string order
                // matches number order for ids up to eight digits.
                while (keyId.length() < 8) {
                    keyId = "0"+keyId;
                }
                items.add(new EBHolder(keyId, this.related[i]));
            }

            Collections.sort(items);

            for (int i=0; i<this.related.length; i++) {
                this.related[i] = (Task)((EBHolder)items.elementAt(i)).getObject();
            }

        }
        catch (Exception e) {
        }

    }

}
