/*
 * Backs a JSP body tag that lists the history entries of one bug. doStartTag takes the bug id from
 * the tag option, or else from the bugid request parameter. It loads the notes together with the
 * date format and time offset, sorts them by add date, and looks up one Users record per note into
 * the index-aligned users array. setLoopAttributes publishes the note at super.index as page
 * attributes, with its effort, localized status text and modifier, while getData exposes the notes
 * to the base class. A missing id, a database error or an empty history leaves placeholder
 * attributes and skips the body.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Bugnote;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.NethraHelper;
import com.jalterix.util.LanguageManager;

import java.util.Collections;
import java.util.Vector;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

/**
 * Create a <code>List</code> of <code>history</code> elements.
 */
public class ListBugHistory extends BasicBodyTagSupport {

    private Bugnote[] notes = null;
    private Users[] users = null;
    private int offsetMillis = 0;
    private String dateFormat = "";
    /**
     * Language for the hour, minute and status words; set in doStartTag before any entry is
     * formatted.
     */
    private Integer userLanguage;

    public ListBugHistory() {
    }


    protected Object[] getData() {
        return this.notes;
    }


    protected void setLoopAttributes() {

        if (this.notes != null && this.notes.length != 0) {

            try {

                pageContext.setAttribute("bughistoryid", this.notes[super.index].getId());

                String notedate = NethraHelper.adjustTime(this.notes[super.index].getAdddate(), this.dateFormat, this.offsetMillis, true);
                pageContext.setAttribute("bughistorydate", notedate);

                // Effort is in minutes and shown as hours plus remainder: 135 gives 2 h 15 min,
                // with the unit words taken from LanguageManager. Without an effort value a
                // non-breaking space is shown.
                Integer effort = this.notes[super.index].getFixing_time();

                String effortstr = "&nbsp;";

                if (effort != null) {
                    String timeh = ""+(effort.intValue() / 60);
                    String timem = ""+(effort.intValue() % 60);
                    String timestr = timeh+" "+LanguageManager.getString(userLanguage, "general", "h")+" "+timem;
                    effortstr = timestr+" "+LanguageManager.getString(userLanguage, "general", "min");
                }

                pageContext.setAttribute("bughistoryeffort", effortstr);

                Integer newstatus = this.notes[super.index].getNewstatus();
                pageContext.setAttribute("bughistorystatus", newstatus);
                String statustext = NethraHelper.bugStatusToText(newstatus, userLanguage);
                pageContext.setAttribute("bughistorystatustext", statustext);

                String comment = this.notes[super.index].getText();
                if (comment == null || comment.length() == 0) {
                    comment = "&nbsp;";
                }
                // bughistorycomment_brs keeps the raw text while bughistorycomment holds the
                // convertBrs result, so a page can use either form.
                pageContext.setAttribute("bughistorycomment_brs", comment);
                comment = BasicBodyTagSupport.convertBrs(comment);
                pageContext.setAttribute("bughistorycomment", comment);

                // users[i] was fetched for notes[i] after sorting, so the same index yields this
                // note's modifier.
                pageContext.setAttribute("bughistorymodifierid", this.users[super.index].getId());
                pageContext.setAttribute("bughistorymodifiername", this.users[super.index].getName());

            }
            catch (Exception e) {
            }

        }
        else {

            this.pageContext.setAttribute("bughistoryid", new Integer(-1));
            this.pageContext.setAttribute("bughistorydate", "");
            // In the empty case effort is an Integer 0, unlike the string published for real
            // entries.
            this.pageContext.setAttribute("bughistoryeffort", new Integer(0));
            this.pageContext.setAttribute("bughistorystatus", new Integer(-1));
            this.pageContext.setAttribute("bughistorystatustext", "");
            this.pageContext.setAttribute("bughistorycomment", "");
            this.pageContext.setAttribute("bughistorycomment_brs", "");
            this.pageContext.setAttribute("bughistorymodifierid", new Integer(-1));
            this.pageContext.setAttribute("bughistorymodifiername", "");

        }

    }


    public int doStartTag() throws JspTagException {

        Integer bugid = null;

        try {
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

        this.userLanguage = super.getUserLanguage();

        try {

            DbApi dbapi = super.getDbApi();
            this.dateFormat = dbapi.getSetting("dateformat");
            this.notes = dbapi.getBugHistory(bugid);
            this.offsetMillis = dbapi.getTimeOffsetMillis();
            // Sorted before the user lookups so that both arrays stay aligned.
            sortNotes();

            if (this.notes != null) {
                this.users = new Users[this.notes.length];
                for (int i=0; i<this.notes.length; i++) {
                    this.users[i] = dbapi.getUser(this.notes[i].getUserid());
                }
            }

            super.removeApi(dbapi);

        }
        catch (Exception e) {
            // Any database error, including one from a single user lookup, ends the tag without a
            // body.
            setLoopAttributes();
            return Tag.SKIP_BODY;
        }

        setLoopAttributes();

        if (this.notes != null && this.notes.length != 0) {
            return BodyTag.EVAL_BODY_BUFFERED;
        }
        else {
            return Tag.SKIP_BODY;
        }

    }


    /**
     * Reorders notes in place by a key built from the add date, using EBHolder wrappers sorted
     * with Collections.sort; exceptions are swallowed.
     */
    public void sortNotes() {

        try {

            if (this.notes == null || this.notes.length == 0) {
                return;
            }

            Vector items = new Vector(this.notes.length);

            for (int i=0; i<this.notes.length; i++) {
                String keyDate = this.notes[i].getAdddate();
                if (keyDate == null) {
                    keyDate = "";
                }
                // Move the year to the front so the key sorts chronologically
                if (keyDate.length() >= 10) {
                    // Characters 6 to 9 move to the front, followed by the first five characters
                    // and everything after character 9, so ab/cd/efgh xyz becomes efgh/ab/cd xyz.
                    // Shorter dates, and null dates turned into empty strings, are used unchanged.
                    String year = keyDate.substring(6,10);
                    keyDate = year+"/"+keyDate.substring(0,5)+keyDate.substring(10);
                }
                items.add(new EBHolder(keyDate, this.notes[i]));
            }

            Collections.sort(items);

            for (int i=0; i<this.notes.length; i++) {
                this.notes[i] = (Bugnote)((EBHolder)items.elementAt(i)).getObject();
            }

        }
        catch (Exception e) {
        }

    }

}
