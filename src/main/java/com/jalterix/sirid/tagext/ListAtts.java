/*
 * Backs a JSP body tag that lists the attachments of one bug, task, feature request or project.
 * doStartTag picks the attachment kind from type and takes the object id from the tag option, or
 * else from a request parameter. It loads the attachments through DbApi, sorts them by
 * description, and then fills users with one uploader name per attachment in the same order.
 * setLoopAttributes copies the attachment at super.index into page attributes for the body, and
 * getData hands the array to the base class. With no id, an unknown type or no attachments,
 * placeholder attributes are set and the body is skipped.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.DbApiBean;
import com.jalterix.sirid.dbapi.eb.Attachment;
import com.jalterix.sirid.util.NethraHelper;

import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Vector;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

/**
 * Create a <code>List</code> of <code>attachment</code> elements.
 */
public class ListAtts extends BasicBodyTagSupport {

    /**
     * Attachments in display order after sortAttachments; users is index-aligned with this array,
     * so it is built only after sorting.
     */
    private Attachment[] atts = null;
    private String[] users = null;
    /**
     * Time offset and date format are only read when at least one attachment exists, since they
     * serve just to format upload dates.
     */
    private int offsetMillis = 0;
    /**
     * Matched case-insensitively against bug, task, request and project; the default empty string
     * matches none of them, so the tag then lists nothing.
     */
    private String type = "";
    private String dateFormat = "";

    public ListAtts() {

    }


    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }


    protected Object[] getData() {
        return this.atts;
    }


    protected void setLoopAttributes() {

        if (this.atts != null && this.atts.length != 0) {

            try {

                pageContext.setAttribute("attid", this.atts[super.index].getId());
                pageContext.setAttribute("attadddate", NethraHelper.adjustTime(this.atts[super.index].getUploaddate(), this.dateFormat, this.offsetMillis, true));
                pageContext.setAttribute("attdescription", this.atts[super.index].getDescription());

                boolean isExternal = false;
                String size = "&nbsp;";
                String filename = this.atts[super.index].getFilename();

                // A url: prefix marks an external link: the prefix is dropped and no file size is
                // looked up, so attsize stays a non-breaking space.
                if (filename.startsWith("url:")) {
                    filename = filename.substring(4);
                    isExternal = true;
                }
                else {

                    try {

                        // Size is the file length rounded up to whole kilobytes; if the file can't
                        // be opened, attsize keeps the non-breaking space.
                        RandomAccessFile fc = new RandomAccessFile(filename, "r");
                        size = "";
                        // Example: 1500000 bytes gives (1500000+1023)/1024 = 1465, which the loop
                        // below turns into 1 465 and then 1 465 kB; an empty file gives 0 kB.
                        String kbytes = ""+((fc.length()+1023)/1024);
                        fc.close();

                        // Group the digits in threes, separated by spaces
                        for (int c = kbytes.length()-1; c>=0; --c) {
                            size = kbytes.charAt(c) + size;
                            if ((kbytes.length() - c) % 3 == 0 && c != 0) {
                                size = " "+size;
                            }
                        }

                        size = size + " kB";
                    }
                    catch (Exception fe) {
                    }
                }

                pageContext.setAttribute("attfilename", filename);
                pageContext.setAttribute("attisexternal", new Boolean(isExternal));
                pageContext.setAttribute("attdownloadname", this.atts[super.index].getDownloadname());
                pageContext.setAttribute("attobjectid", this.atts[super.index].getObjectid());

                String version = this.atts[super.index].getVersion();
                if (version == null || version.length() == 0) {
                    version = "&nbsp;";
                }
                pageContext.setAttribute("attversion", version);

                // The users entry is an empty string when the attachment has no user id or the
                // name lookup failed, and is then shown as a non-breaking space.
                String username = this.users[super.index];
                if (username == null || username.length() == 0) {
                    username = "&nbsp;";
                }
                pageContext.setAttribute("attaddername", username);

                pageContext.setAttribute("attsize", size);

            }
            catch (Exception e) {
            }

        }
        else {

            // Placeholders so the page attributes exist even when nothing is listed; both id
            // attributes use -1.
            this.pageContext.setAttribute("attid", new Integer(-1));
            this.pageContext.setAttribute("attadddate", "");
            this.pageContext.setAttribute("attdescription", "");
            this.pageContext.setAttribute("attfilename", "");
            this.pageContext.setAttribute("attisexternal", new Boolean(false));
            this.pageContext.setAttribute("attdownloadname", "");
            this.pageContext.setAttribute("attobjectid", new Integer(-1));
            this.pageContext.setAttribute("attaddername", "");
            this.pageContext.setAttribute("attversion", "");
            this.pageContext.setAttribute("attsize", "");
        }
    }


    public int doStartTag() throws JspTagException {

        Integer objectid = null;

        try {
            // A tag option that parses as an integer takes precedence over the request parameter.
            objectid = new Integer(super.getOption());
        }
        catch (Exception e) {
        }

        String idparam = "bugid";

        // Determine type
        Integer attachmenttypeid;
        // Each type maps to an attachment type id and to the name of the request parameter
        // carrying the object id, such as taskid for task.
        if (this.type.equalsIgnoreCase("bug")) {
            attachmenttypeid = DbApiBean.ID_BUG;
            idparam = "bugid";
        }
        else if (this.type.equalsIgnoreCase("task")) {
            attachmenttypeid = DbApiBean.ID_TASK;
            idparam = "taskid";
        }
        else if (this.type.equalsIgnoreCase("request")) {
            attachmenttypeid = DbApiBean.ID_FEATUREREQUEST;
            idparam = "requestid";
        }
        else if (this.type.equalsIgnoreCase("project")) {
            attachmenttypeid = DbApiBean.ID_PROJECT;
            idparam = "projectid";
        }
        else {
            setLoopAttributes();
            return Tag.SKIP_BODY;
        }

        // Use parameter
        if (objectid == null) {

            String objectidstr = pageContext.getRequest().getParameter(idparam);

            try {
                objectid = new Integer(objectidstr);
            }
            catch (Exception e) {
            }

        }

        // Error checking
        if (objectid == null) {
            setLoopAttributes();
            return Tag.SKIP_BODY;
        }

        // Get relevant information
        try {

            DbApi dbapi = super.getDbApi();

            this.atts = dbapi.getAttachments(objectid, attachmenttypeid);
            if (this.atts.length > 0) {

                this.dateFormat = dbapi.getSetting("dateformat");
                this.offsetMillis = dbapi.getTimeOffsetMillis();

            }

            // Sorting happens before the names are fetched so that users[a] belongs to atts[a].
            sortAttachments();

            // Get the names of the users
            this.users = new String[this.atts.length];

            for (int a=0; a< this.atts.length; ++a) {

                String username = "";

                try {

                    Integer userid = this.atts[a].getUserid();
                    if (userid != null) {
                        // A failed lookup for one attachment leaves its name empty without
                        // stopping the others.
                        username = dbapi.getUser(userid).getName();
                    }

                }
                catch (Exception e) {
                }

                this.users[a] = username;

            }

            super.removeApi(dbapi);

        }
        catch (Exception e) {
            // Errors are only printed; whatever atts holds at this point is still used by the
            // steps below.
            System.err.println(e.getMessage());
        }

        setLoopAttributes();

        if (this.atts != null && this.atts.length != 0) {
            return BodyTag.EVAL_BODY_BUFFERED;
        }
        else {
            return Tag.SKIP_BODY;
        }

    }


    /**
     * Reorders atts in place: each attachment is wrapped in an EBHolder keyed by its description,
     * the wrappers are sorted with Collections.sort, and the attachments are written back in that
     * order. Exceptions are swallowed.
     */
    public void sortAttachments() {

        try {

            if (this.atts == null || this.atts.length == 0) {
                return;
            }

            Vector attritems = new Vector(this.atts.length);

            for (int i=0; i<this.atts.length; i++) {
                attritems.add(new EBHolder(this.atts[i].getDescription(), this.atts[i]));
            }

            Collections.sort(attritems);

            for (int i=0; i<this.atts.length; i++) {
                this.atts[i] = (Attachment)((EBHolder)attritems.elementAt(i)).getObject();
            }

        }
        catch (Exception e) {
        }

    }

}
