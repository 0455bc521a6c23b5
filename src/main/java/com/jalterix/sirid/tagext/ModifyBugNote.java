/*
 * Handles a JSP tag that edits an existing bug note from request parameters. It parses the note
 * id, effort, status, work category and a local add date, then saves only for a type 1 user, a
 * user whose "accountant" setting is "1", or the note's owner. Changed fields are captured with
 * DifferenceFinder and audited before the add date and status are handled. When either moves, the
 * bug's history is fetched and ordered by sortNotes so the bug's status can follow its latest
 * status-setting note. Every return gives EVAL_BODY_INCLUDE, and problems are reported through the
 * error strings.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Bug;
import com.jalterix.sirid.dbapi.eb.Bugnote;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.DifferenceFinder;
import com.jalterix.sirid.util.LicenseManager;
import com.jalterix.sirid.util.NethraHelper;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

import javax.servlet.jsp.JspException;

/**
 * Tag handler for modifying the information of a bug note.
 * 
 */
public class ModifyBugNote extends BasicTagSupport {

    @Override
    public int doStartTag() throws JspException {
        // The demo check comes first, so in the demo version no parameter is read and nothing
        // changes.
        if (LicenseManager.isDemoVersion()) {
            // Not available in the demo version.
            setErrorString("demo_limitation");
        } else {
            clearError();
            String bugnoteId = pageContext.getRequest().getParameter("bugnoteid");
            String noteText = pageContext.getRequest().getParameter("bugnotecomment");
            String effortHours = pageContext.getRequest().getParameter("bugnoteefforthours");
            String effortMinutes = pageContext.getRequest().getParameter("bugnoteeffortminutes");
            String status = pageContext.getRequest().getParameter("bugstatus");
            String addDate = pageContext.getRequest().getParameter("bugnoteadddate");
            Integer _bugnoteId = null;
            Integer _workCategory;
            
            // Validate required fields.
            try {
                // A missing or non-numeric note id ends the tag quietly, with no error string set.
                _bugnoteId = new Integer(bugnoteId);
            } catch (Exception e) {
                return EVAL_BODY_INCLUDE;
            }
            Integer _effortHours = null;
            if (effortHours != null) {
                if (effortHours.length() > 0) {
                    try {
                        _effortHours = new Integer(effortHours);
                    } catch (Exception e) {
                        // Just ignore if the effort is invalid.
                    }
                }
            }
            Integer _effortMinutes = null;
            if (effortMinutes != null) {
                if (effortMinutes.length() > 0) {
                    try {
                        _effortMinutes = new Integer(effortMinutes);
                    } catch (Exception e) {
                        // Just ignore if the effort is invalid.
                    }
                }
            }
            // Effort is built in minutes: hours are capped at 10000 and multiplied by 60, and
            // minutes are capped at 60 and added. For example, hours "2" and minutes "30" give
            // 150, and hours "20000" alone gives 600000. If neither parses, _time stays null and
            // the fixing time is set to null.
            Integer _time = null;
            if (_effortHours != null) {
                if (_effortHours.intValue() > 10000) {
                    _effortHours = new Integer(10000);
                }
                _time = new Integer(_effortHours.intValue() * 60);
            }
            if (_effortMinutes != null) {
                if (_effortMinutes.intValue() > 60) {
                    _effortMinutes = new Integer(60);
                }
                int minutes = 0;
                if (_time != null) {
                    minutes = _time.intValue();
                }
                _time = new Integer(minutes + _effortMinutes.intValue());
            }
            // Only the total is floored at zero, so hours "-1" with minutes "30" give -60 + 30 =
            // -30, which becomes 0.
            if (_time != null) {
                if (_time.intValue() < 0) {
                    _time = new Integer(0);
                }
            }
            Integer bugStatus = null;
            try {
                // A null or non-numeric status leaves bugStatus null, which skips the status step
                // below.
                bugStatus = new Integer(status);
            } catch (Exception e) {
                // Just ignore, no valid status...
            }
            _workCategory = new Integer(0);
            try {
                _workCategory = new Integer(pageContext.getRequest().getParameter("bugnoteworkcategory"));
            } catch (Exception e) {
                // Just ignore, no FK
            }
            String text = BasicTagSupport.makeHtmlCompatible(noteText, BasicTagSupport.HTML);
            try {
                DbApi api = getDbApi();
                String _dateFormat = api.getSetting("dateformat");
                int millis = api.getTimeOffsetMillis();
                // An empty _addDate, from a missing or unparseable date, later means the add date
                // is left alone.
                String _addDate = "";
                try {
                    // The entered date is parsed with the configured format plus " HH:mm", shifted
                    // back by getTimeOffsetMillis, and rewritten as MM/dd/yyyy HH:mm. With an
                    // offset of 3600000 ms, an entered 14:30 is stored as 13:30.
                    SimpleDateFormat sdf = new SimpleDateFormat(_dateFormat + " HH:mm");
                    Date date = sdf.parse(addDate);
                    date = new Date(date.getTime() - millis);
                    sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                    _addDate = sdf.format(date);
                } catch (Exception e) {
                    // Just ignore, no date
                }
                Bugnote bugNote = api.getBugNote(_bugnoteId);
                Integer userId = getCurrentUserId();
                Users user = api.getUser(userId);
                // Type 1 users and users whose "accountant" setting is exactly "1" may edit any
                // note; everyone else may edit only notes carrying their own user id.
                boolean canAccess = false;
                if (user.getType().intValue() == 1) {
                    canAccess = true;
                }
                if (!canAccess) {
                    String accountant = api.getUserSetting(userId, "accountant");
                    if (accountant != null) {
                        if (accountant.equals("1")) {
                            canAccess = true;
                        }
                    }
                }
                Integer noteOwner = bugNote.getUserid();
                if (!canAccess) {
                    if (!userId.equals(noteOwner)) {
                         // This user can't modify the bug note.
                        BasicTagSupport.removeApi(api);
                        setErrorString("no_access");
                        return EVAL_BODY_INCLUDE;
                    }
                }
                // Detect what attributes are being changed.
                DifferenceFinder df = new DifferenceFinder(bugNote);
                
                // The DifferenceFinder is built before these setters and fed the note after them,
                // so a new field shows up in the audit only if it is set in between.
                bugNote.setText(text);
                bugNote.setFixing_time(_time);
                bugNote.setWorkcategory(_workCategory);
                df.fetchSecondaryAttributes(bugNote);
                String changes =
                    NethraHelper.getFriendlyDifferences(df.getDifferences(), getUserLanguage());
                
                // The audit is written before the add date and status change below, so those
                // changes are not in the changes string.
                audit(userId, 6, 27,
                    _bugnoteId.intValue(), text, changes);
                
                // If the add date was changed, then reflect this change in the status record of the bug note.
                // If the bug note was the last to change the status, then this also has to be changed.
                if (_addDate.length() > 0) {
                    // The new date is assigned either way, but the bug's status is recomputed only
                    // when the date differs from the stored one.
                    boolean dateChanged = false;
                    if (!_addDate.equals(bugNote.getAdddate())) {
                        dateChanged = true;
                    }
                    bugNote.setAdddate(_addDate);
                    if (dateChanged) {
                        Bugnote[] notes = api.getBugHistory(bugNote.getBugid());
                        sortNotes(notes);
                        Bug b = api.getBug(bugNote.getBugid());
                        // The sorted history is walked from the end to find the last note with a
                        // non-zero new status, and that status goes to the bug; 1 is used when the
                        // history is empty or every note has 0.
                        Integer _status = new Integer(1);
                        for (int i = notes.length - 1; i >= 0; i--) {
                            Integer st = notes[i].getNewstatus();
                            if (st.intValue() != 0) {
                                _status = st;
                                break;
                            }
                        }
                        b.setStatus(_status);
                    }
                }
                // Now verify if the status history needs to be refreshed.
                if (bugStatus != null) {
                    // The bug itself is updated only when this note is last in the sorted history;
                    // otherwise only the note's own status record changes.
                    if (!bugNote.getNewstatus().equals(bugStatus)) {
                        Bugnote[] notes = api.getBugHistory(bugNote.getBugid());
                        sortNotes(notes);
                        if (notes[notes.length - 1].getId().equals(_bugnoteId)) {
                            // Change the status of the bug.
                            Bug b = api.getBug(bugNote.getBugid());
                            b.setStatus(bugStatus);
                            bugNote.setNewstatus(bugStatus);
                        } else {
                            // Just change the bug note's status record.
                            bugNote.setNewstatus(bugStatus);
                        }
                    }
                }
                BasicTagSupport.removeApi(api);
            } catch (Exception e) {
                // Any exception from the database calls or the status logic becomes an internal
                // error carrying its message.
                setInternalErrorString(e.getMessage());
            }
        }
        return EVAL_BODY_INCLUDE;
    }
    
    /**
     * Reorders the array in place with Collections.sort over EBHolder wrappers, so the order
     * follows EBHolder's comparison of the keys built here. Null arrays and arrays of one note are
     * left untouched, and an exception while building keys or sorting leaves the incoming order.
     */
    public void sortNotes(Bugnote[] notes) {
        try {
            if (notes != null) {
                if (notes.length > 1) {
                    Vector v = new Vector(notes.length);
                    for (int i = 0; i < notes.length; i++) {
                        String keyDate = notes[i].getAdddate();
                        if (keyDate == null) {
                            keyDate = "";
                        }
                        // A key in "MM/dd/yyyy HH:mm" form becomes "yyyy/MM/dd HH:mm", with any
                        // trailing part kept, so text order matches calendar order. Keys shorter
                        // than 10 characters, including null turned into "", are used as they are.
                        if (keyDate.length() >= 10) {
                            keyDate = keyDate.substring(6, 10) + "/" + keyDate.substring(0, 5) + keyDate.substring(10);
                        }
                        v.add(new EBHolder(keyDate, notes[i]));
                    }
                    Collections.sort(v);
                    for (int i = 0; i < notes.length; i++) {
                        EBHolder h = (EBHolder)v.elementAt(i);
                        notes[i] = (Bugnote)h.getObject();
                    }
                }
            }
        } catch (Exception e) {
            // Just don't sort...
        }
    }

}
