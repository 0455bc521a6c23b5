/*
 * Handles an edit of one task note from a submitted form: it parses the effort, status, work
 * category and add date, checks that the user may edit the note, then updates the note's text,
 * effort and work category and writes an audit entry from a before-and-after DifferenceFinder. A
 * changed add date makes it recompute the owning task's status from the date-sorted history, and a
 * changed status is copied to the task only when the edited note is the latest. sortNotes supplies
 * the chronological order both steps depend on.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Task;
import com.jalterix.sirid.dbapi.eb.Tasknote;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.DifferenceFinder;
import com.jalterix.sirid.util.LicenseManager;
import com.jalterix.sirid.util.NethraHelper;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

import javax.servlet.jsp.JspException;

/***************************************************************************
 * ModifyTaskNote.java
 *
 * Modifies a task's note.
 ***************************************************************************/
public class ModifyTaskNote extends BasicTagSupport
{

    public ModifyTaskNote()
    {
    }

    public int doStartTag() throws JspException
    {
        if(LicenseManager.isDemoVersion())
        {
            setErrorString("demo_limitation");
            return EVAL_BODY_INCLUDE;
        }
        clearError();

        //receive the data from the servlet request
        String sId = pageContext.getRequest().getParameter("tasknoteid");
        String sText = pageContext.getRequest().getParameter("tasknotecomment");
        String sEffortHours = pageContext.getRequest().getParameter("tasknoteefforthours");
        String sEffortMinutes = pageContext.getRequest().getParameter("tasknoteeffortminutes");
        String sStatus = pageContext.getRequest().getParameter("taskstatus");
        String sAddDate = pageContext.getRequest().getParameter("tasknoteadddate");
        Integer iId = null, iStatus = null;

        //check the data for consistence
        try {
            // Without a numeric note id the tag ends silently.
            iId = new Integer(sId);
        }
        catch(Exception e) {
            //the note id is required
            return EVAL_BODY_INCLUDE;
        }
        Integer iEffortHours = null;
        if((sEffortHours != null) && (sEffortHours.length() > 0))
        {
            try {
                // Non-numeric effort is ignored rather than reported, leaving that part null.
                iEffortHours = new Integer(sEffortHours);
            }
            catch(Exception e) {
            }
        }
        Integer iEffortMinutes = null;
        if((sEffortMinutes != null) && (sEffortMinutes.length() > 0))
        {
            try {
                iEffortMinutes = new Integer(sEffortMinutes);
            }
            catch(Exception e) {
            }
        }
        Integer iTotalMinutes = null;
        if(iEffortHours != null)
        {
            // Hours are capped at 10000 and minutes at 60 before summing, and a negative total
            // becomes 0: hours 20000 with minutes 90 gives 600000 + 60 = 600060, while hours -1
            // with minutes 30 gives -30, stored as 0.
            if(iEffortHours.intValue() > 10000)
                iEffortHours = new Integer(10000);
            iTotalMinutes = new Integer(iEffortHours.intValue() * 60);
        }
        if(iEffortMinutes != null)
        {
            if(iEffortMinutes.intValue() > 60)
                iEffortMinutes = new Integer(60);
            int iAdd = 0;
            if(iTotalMinutes != null)
                iAdd = iTotalMinutes.intValue();
            iTotalMinutes = new Integer(iAdd + iEffortMinutes.intValue());
        }
        if((iTotalMinutes != null) && (iTotalMinutes.intValue() < 0))
            iTotalMinutes = new Integer(0);

        try {
            // A missing or non-numeric status stays null, which skips the status update below.
            iStatus = new Integer(sStatus);
        }
        catch(Exception e)
        {
            //leave it null
        }
        // Work category 0 is used when the parameter is absent or non-numeric.
        Integer iWorkCategory = new Integer(0);
        try {
            iWorkCategory = new Integer(pageContext.getRequest().getParameter("tasknoteworkcategory"));
        }
        catch(Exception e) {
            //keep category unspecified
        }

        String sHtmlText = makeHtmlCompatible(sText, HTML);

        //modify the note
        DbApi api = null;
        try {
            api = getDbApi();

            //calculate the entered date relative to the server's timezone
            String sDateFormat = api.getSetting("dateformat");
            int iOffset = api.getTimeOffsetMillis();
            String sDbAddDate = "";
            try {
                SimpleDateFormat inputFormat = new SimpleDateFormat(sDateFormat + " HH:mm");
                Date dt = inputFormat.parse(sAddDate);
                // The server offset is subtracted and the result formatted as MM/dd/yyyy HH:mm,
                // the layout sortNotes expects; on any failure sDbAddDate stays empty and the note
                // keeps its date.
                dt = new Date(dt.getTime() - iOffset);
                SimpleDateFormat dbFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                sDbAddDate = dbFormat.format(dt);
            } catch (Exception e) {
            }

            //the note's creator may edit it; anyone may if he's of type 1 or the "accountant" setting is on
            Tasknote theNote = api.getTaskNote(iId);
            Integer iUserId = getCurrentUserId();
            Users user = api.getUser(iUserId);
            // Users of type 1 pass directly; others pass if their "accountant" user setting is
            // exactly "1", and failing both they must be the note's creator.
            boolean bIsAccountant = user.getType().intValue() == 1;
            if(!bIsAccountant)
            {
                String sAllowAccountant = api.getUserSetting(iUserId, "accountant");
                bIsAccountant = sAllowAccountant != null && sAllowAccountant.equals("1");
            }
            Integer iNoteUserId = theNote.getUserid();
            if((!bIsAccountant) && (!iUserId.equals(iNoteUserId)))
            {
                removeApi(api);
                setErrorString("no_access");
                return EVAL_BODY_INCLUDE;
            }

            //user is ok: modify the note
            DifferenceFinder df = new DifferenceFinder(theNote);
            // The DifferenceFinder is built before the setters so the audit compares old and new
            // values; the add date and status changes below come after the audit and are not part
            // of it.
            theNote.setText(sHtmlText);
            theNote.setEffort(iTotalMinutes);
            theNote.setWorkcategory(iWorkCategory);
            df.fetchSecondaryAttributes(theNote);

            //audit
            String sDifferences = NethraHelper.getFriendlyDifferences(df.getDifferences(), getUserLanguage());
            audit(iUserId, 6, 28, iId.intValue(), sHtmlText, sDifferences);

            //a date was entered for the note
            if(sDbAddDate.length() > 0)
            {
                boolean bChanged = false;
                // The task status is recomputed only when the new date string differs from the
                // stored one.
                if(!sDbAddDate.equals(theNote.getAdddate()))
                    bChanged = true;
                theNote.setAdddate(sDbAddDate);

                //if it differs from the previous, then the task's status must be reevaluated
                if(bChanged)
                {
                    Tasknote notes[] = api.getTaskHistory(theNote.getTaskid());
                    sortNotes(notes);

                    //the task's status is the last non-zero status among its notes
                    Task t = api.getTask(theNote.getTaskid());
                    Integer iNewStatus = new Integer(1);
                    // Scans from the newest note back and takes the first non-zero new status; if
                    // every note has 0, or there are no notes, the task status becomes 1.
                    for(int i=notes.length-1; i>=0; i--)
                    {
                        Integer iNoteStatus = notes[i].getNewstatus();
                        if(iNoteStatus.intValue() != 0)
                        {
                            iNewStatus = iNoteStatus;
                            break;
                        }
                    }
                    t.setStatus(iNewStatus);
                }
            }

            //the note's status is new
            if((iStatus != null) && (!theNote.getNewstatus().equals(iStatus)))
            {
                //the task's status is only modified if the changed tasknote is the last
                Tasknote notes[] = api.getTaskHistory(theNote.getTaskid());
                sortNotes(notes);
                // Only when the edited note sorts last does its status become the task's status;
                // the note itself takes the new status either way.
                if(notes[notes.length-1].getId().equals(iId))
                {
                    Task t = api.getTask(theNote.getTaskid());
                    t.setStatus(iStatus);
                    theNote.setNewstatus(iStatus);
                }
                //otherwise it remains the same
                else
                    theNote.setNewstatus(iStatus);
            }

            removeApi(api);
        }
        catch(Exception e) {
            setInternalErrorString(e.getMessage());
        }

        return EVAL_BODY_INCLUDE;
    }
    /**
     * Sorts the notes in place by add date: each note is paired with a key that moves the year to
     * the front, so MM/dd/yyyy HH:mm becomes yyyy/MM/dd HH:mm and text order matches time order,
     * and the holders are ordered with Collections.sort before being written back. Null dates
     * become empty keys, strings shorter than ten characters are used unchanged, arrays that are
     * null or hold one note are left as they are, and any exception ends the method silently.
     */
    public void sortNotes(Tasknote notes[])
    {
        try {
            if((notes == null) || (notes.length <= 1))
                return;
            Vector v = new Vector(notes.length);
            for(int i=0; i<notes.length; i++)
            {
                String s = notes[i].getAdddate();
                if(s == null) s = "";

                //dates are MM/dd/yyyy HH:mm; move the year to the front so they sort in order
                if(s.length() >= 10)
                {
                    String sSortKey = s.substring(6, 10);
                    sSortKey += "/" + s.substring(0, 5) + s.substring(10);
                    s = sSortKey;
                }

                v.add(new EBHolder(s, notes[i]));
            }
            Collections.sort(v);
            for(int i=0; i<notes.length; i++)
            {
                notes[i] = (Tasknote) ((EBHolder) v.elementAt(i)).getObject();
            }
        }
        catch(Exception e) {
        }
    }
}
