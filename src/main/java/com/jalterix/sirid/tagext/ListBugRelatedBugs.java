/*
 * Backs a JSP body tag that lists the bugs related to one bug, ordered by id. doStartTag takes the
 * bug id from the tag option, or else from the bugid request parameter. It loads the related bugs
 * through DbApi, sorts them with sortRelated and publishes the first one, while setLoopAttributes
 * sets bugrelatedbugid for the entry at super.index. Without an id, on a database error or with no
 * related bugs, bugrelatedbugid is -1 and the body is skipped.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Bug;

import java.util.Collections;
import java.util.Vector;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

/**
 * Create a <code>List</code> of <code>relatedbugs</code> elements.
 */
public class ListBugRelatedBugs extends BasicBodyTagSupport {

    private Bug[] related = null;

    public ListBugRelatedBugs() {

    }


    protected Object[] getData() {
        return this.related;
    }


    protected void setLoopAttributes() {

        if (this.related != null && this.related.length != 0) {

            try {

                pageContext.setAttribute("bugrelatedbugid", this.related[super.index].getId());

            }
            catch (Exception e) {
            }

        }
        else {

            this.pageContext.setAttribute("bugrelatedbugid", new Integer(-1));

        }

    }


    public int doStartTag() throws JspTagException {

        Integer bugid = null;

        try {
            // A tag option that parses as an integer wins over the request parameter.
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
            this.related = dbapi.getBugRelatedBugs(bugid);
            super.removeApi(dbapi);

        }
        catch (Exception e) {
            setLoopAttributes();
            return Tag.SKIP_BODY;
        }

        // Sorting runs after the DbApi has been released and only touches the fetched array.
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
     * Wraps each bug in an EBHolder keyed by its padded id, sorts the wrappers with
     * Collections.sort and writes the bugs back into related in that order; exceptions are
     * swallowed.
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
                // Padding to eight digits turns id 42 into 00000042, which sorts before 00000100;
                // ids of eight or more digits are left as they are.
                while (keyId.length() < 8) {
                    keyId = "0"+keyId;
                }
                items.add(new EBHolder(keyId, this.related[i]));
            }

            Collections.sort(items);

            for (int i=0; i<this.related.length; i++) {
                this.related[i] = (Bug)((EBHolder)items.elementAt(i)).getObject();
            }

        }
        catch (Exception e) {
        }

    }

}
