/*
 * Lists all attachments returned by DbApi for iteration in a body tag, ordered by description.
 * doStartTag loads the attachments and date settings, sorts them, and calls setLoopAttributes.
 * setLoopAttributes reads the entry at index and fills the att* page attributes. getData returns
 * that same sorted array.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.DbApiBean;
import com.jalterix.sirid.dbapi.eb.Attachment;
import com.jalterix.sirid.util.NethraHelper;
import com.jalterix.util.LanguageManager;

import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Vector;

import javax.servlet.jsp.JspTagException;

/**
 * Attachment iterator for lists.
 */

@SuppressWarnings("serial")
public class ListAllAttachments extends BasicBodyTagSupport {
    /**
     * Filled in doStartTag; if loading fails it stays as it was, and null is treated like an empty
     * list.
     */
    private Attachment[] atts = null;
    /**
     * offsetMillis and dateFormat are fetched only when attachments exist, and are used to shift
     * and format each upload date.
     */
    private int offsetMillis = 0;
    private String type = "";
    private String dateFormat = "";
    private Integer lang;

    public void setType(String _type) {
        type = _type;
    }

    public String getType() {
        return type;
    }

    protected Object[] getData() {
        return atts;
    }

    protected void setLoopAttributes() {
        // With no attachments every attribute gets a neutral value: -1 for the ids and empty
        // strings otherwise.
        if (atts == null || atts.length == 0) {
            pageContext.setAttribute("attid", new Integer(-1));
            pageContext.setAttribute("attadddate", "");
            pageContext.setAttribute("attdescription", "");
            pageContext.setAttribute("attfilename", "");
            pageContext.setAttribute("attisexternal", "");
            pageContext.setAttribute("attdownloadname", "");
            pageContext.setAttribute("attobjectid", new Integer(-1));
            pageContext.setAttribute("attobjecttype", "");
            pageContext.setAttribute("attsize", "");
            return;
        }

        // Any failure below is swallowed, keeping the attributes set so far and the earlier values
        // for the rest.
        try {
            pageContext.setAttribute("attid", atts[index].getId());

            String ts = atts[index].getUploaddate();
            // sortabledate holds a yyyymmdd form of the upload time next to the display date; a
            // null result becomes empty.
            String sortabledate = NethraHelper.dateToYyyyMmDd(ts, true);
            if (sortabledate == null) {
                sortabledate = "";
            }
            pageContext.setAttribute("attadddate", NethraHelper.adjustTime(ts, dateFormat,
                    offsetMillis, true));
            pageContext.setAttribute("sortabledate", sortabledate);

            pageContext.setAttribute("attdescription", atts[index].getDescription());

            boolean external = false;

            String attfilename = atts[index].getFilename();
            // A filename starting with url: is an external link: the four-character prefix is
            // stripped, so url:X becomes X, attisexternal is true and no file size is read.
            if (attfilename.startsWith("url:")) {
                attfilename = attfilename.substring(4);
                external = true;
            }
            pageContext.setAttribute("attfilename", attfilename);
            pageContext.setAttribute("attisexternal", new Boolean(external));

            pageContext.setAttribute("attdownloadname", atts[index].getDownloadname());

            pageContext.setAttribute("attobjectid", atts[index].getObjectid());

            Integer attObjectType = atts[index].getObjecttype();
            String objecttypestr = "";
            // Object types other than bug, task, feature request and project get an empty label.
            if (attObjectType.equals(DbApiBean.ID_BUG)) {
                objecttypestr = LanguageManager.getString(lang, "general", "bug");
            } else if (attObjectType.equals(DbApiBean.ID_TASK)) {
                objecttypestr = LanguageManager.getString(lang, "general", "task");
            } else if (attObjectType.equals(DbApiBean.ID_FEATUREREQUEST)) {
                objecttypestr = LanguageManager.getString(lang, "request", "feature_request");
            } else if (attObjectType.equals(DbApiBean.ID_PROJECT)) {
                objecttypestr = LanguageManager.getString(lang, "general", "project");
            }
            pageContext.setAttribute("attobjecttype", objecttypestr);

            String sizestr = "&nbsp;";
            if (external == false) {
               try {
                  String filename = atts[index].getFilename();
                  RandomAccessFile raf = new RandomAccessFile(filename, "r");
                  // Size is rounded up to whole kilobytes: 1025 bytes gives 2 and 0 bytes gives 0.
                  String size = (raf.length() + 1023) / 1024 + "";
                  raf.close();
                  sizestr = "";
                  // Digits are copied right to left, with a space added after each complete group
                  // of three except at the front: 1206 becomes "1 206", then " kB" is appended.
                  for (int i = size.length() - 1; i >= 0; i--) {
                      sizestr = size.charAt(i) + sizestr;
                      if ((size.length() - i) % 3 == 0 && i != 0) {
                          sizestr = " " + sizestr; // add space between every three digits.
                      }
                  }
                  sizestr = sizestr + " kB";
               }
               catch(Exception e) {
                  // If the file cannot be opened or read, attsize stays the &nbsp; entity.
                  System.out.println("Couldn't get attachment size: " + e.getMessage());
               }
            }
            pageContext.setAttribute("attsize", sizestr);
        } catch (Exception e) {}
    }

    /**
     * Returns SKIP_BODY when there is nothing to show, otherwise EVAL_BODY_TAG with the attributes
     * for the current index already set.
     */
    public int doStartTag() throws JspTagException {
        lang = getUserLanguage();

        try {
            DbApi api = getDbApi();
            atts = api.getAttachments();

            if (atts.length > 0) {
                dateFormat = api.getSetting("dateformat");
                offsetMillis = api.getTimeOffsetMillis();
            }
            removeApi(api);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

        // Sorting must come before setLoopAttributes so the published attributes are read from the
        // sorted array.
        sortAttachments();
        setLoopAttributes();

        if (atts == null || atts.length == 0) {
            return SKIP_BODY;
        }
        return EVAL_BODY_TAG;
    }

    public void sortAttachments() {
        try {
            if (atts == null || atts.length == 0) {
                return;
            }
            // Each attachment is wrapped with its description as the key; the order is whatever
            // EBHolder's comparison defines, and the sorted holders are written back into atts in
            // place.
            Vector vec = new Vector(atts.length);
            for (int i = 0; i < atts.length; i++) {
                try {
                    vec.add(new EBHolder(atts[i].getDescription(), atts[i]));
                } catch (Exception e) {}
            }
            Collections.sort(vec);
            for (int i = 0; i < atts.length; i++) {
                atts[i] = (Attachment) ((EBHolder) vec.elementAt(i)).getObject();
            }
        } catch (Exception e) {}
    }
}
