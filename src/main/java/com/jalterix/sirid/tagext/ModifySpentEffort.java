/*
 * Handles a JSP tag that edits a spent-effort record: its title, description, effort in minutes,
 * work category, add date and project. It requires a title and a numeric record id, builds the
 * effort from hours and minutes, and normalises the entered date. Only a type 1 user, a user whose
 * "accountant" setting is "1", or the record's owner may save. The changed fields are captured
 * with DifferenceFinder and audited. Every return gives EVAL_BODY_INCLUDE, and problems are
 * reported through the error strings.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Spenteffort;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.DifferenceFinder;
import com.jalterix.sirid.util.LicenseManager;
import com.jalterix.sirid.util.NethraHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.jsp.JspException;

/**
 * Tag handler for modifying the spent effort.
 * 
 */
public class ModifySpentEffort extends BasicTagSupport {

    @Override
    public int doStartTag() throws JspException {
        if (LicenseManager.isDemoVersion()) {
            // Not available in the demo version.
            setErrorString("demo_limitation");
        } else {
            clearError();
            String noteId = pageContext.getRequest().getParameter("noteid");
            String title = pageContext.getRequest().getParameter("title");
            String description = pageContext.getRequest().getParameter("comment");
            String effortHours = pageContext.getRequest().getParameter("efforthours");
            String effortMinutes = pageContext.getRequest().getParameter("effortminutes");
            String addDate = pageContext.getRequest().getParameter("adddate");
            // The title is checked before the id, so a missing title reports "title_required" even
            // when the id is also invalid.
            if (title == null) {
                setErrorString("title_required");
                return EVAL_BODY_INCLUDE;
            }
            if (title.length() == 0) {
                setErrorString("title_required");
                return EVAL_BODY_INCLUDE;
            }
            Integer _noteId = null;
            Integer _workCategory;
            Integer _projectid = null;
            try {
                // A missing or non-numeric record id ends the tag without an error string.
                _noteId = new Integer(noteId);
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
            // Effort is hours, capped at 10000, times 60, plus minutes capped at 60, then floored
            // at 1. Hours "1" and minutes "90" give 60 + 60 = 120, while no usable input, or a
            // total below 1, gives 1.
            Integer effort = null;
            if (_effortHours != null) {
                if (_effortHours.intValue() > 10000) {
                    _effortHours = new Integer(10000);
                }
                effort = new Integer(_effortHours.intValue() * 60);
            }
            if (_effortMinutes != null) {
                if (_effortMinutes.intValue() > 60) {
                    _effortMinutes = new Integer(60);
                }
                int hoursInMinutes = 0;
                if (effort != null) {
                    hoursInMinutes = effort.intValue();
                }
                effort = new Integer(hoursInMinutes + _effortMinutes.intValue());
            }
            if (effort == null) {
                effort = new Integer(1);
            }
            if (effort.intValue() < 1) {
                effort = new Integer(1);
            }
            // The work category falls back to 0, and the project id to null, when its parameter is
            // missing or not numeric.
            _workCategory = new Integer(0);
            try {
                _workCategory = new Integer(pageContext.getRequest().getParameter("workcategory"));
            } catch (Exception e) {
                // Just ignore, no FK
            }
            try {
                _projectid = new Integer(pageContext.getRequest().getParameter("projectid"));
            } catch (Exception e) {
                // Just ignore, no FK
            }
            String text = BasicTagSupport.makeHtmlCompatible(description, BasicTagSupport.HTML);
            try {
                DbApi api = getDbApi();
                String _dateFormat = api.getSetting("dateformat");
                String _addDate = "";
                try {
                    // Unlike the bug note form, this date has no time part and no offset is
                    // applied. It is parsed with the configured format and rewritten as
                    // MM/dd/yyyy.
                    SimpleDateFormat sdf = new SimpleDateFormat(_dateFormat);
                    Date date = sdf.parse(addDate);
                    sdf = new SimpleDateFormat("MM/dd/yyyy");
                    _addDate = sdf.format(date);
                } catch (Exception e) {
                    // Just ignore, no date
                }
                Spenteffort effortObj = api.getSpentEffort(_noteId);
                Integer userId = getCurrentUserId();
                Users user = api.getUser(userId);
                // Type 1 users and users whose "accountant" setting is exactly "1" may edit any
                // record; others may edit only records carrying their own user id.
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
                Integer noteOwner = effortObj.getUserid();
                if (!canAccess) {
                    if (!userId.equals(noteOwner)) {
                         // This user can't modify the spent effort.
                        BasicTagSupport.removeApi(api);
                        setErrorString("no_access");
                        return EVAL_BODY_INCLUDE;
                    }
                }
                // The finder is built before the setters and fed the record after them, so only
                // fields set in between appear in the audit.
                DifferenceFinder df = new DifferenceFinder(effortObj);
                
                effortObj.setDescription(text);
                effortObj.setEffort(effort);
                effortObj.setCategoryid(_workCategory);
                // The stored title is HTML-converted, while the audit call below receives the raw
                // title parameter.
                effortObj.setTitle(BasicTagSupport.makeHtmlCompatible(title));
                // The current add date is kept when the entered one was empty or failed to parse.
                if (_addDate != null) {
                    if (_addDate.length() > 0) {
                        effortObj.setAdddate(_addDate);
                    }
                }
                // The project changes only when the id parsed and getProject returns a record. A
                // null id, a null result or any exception keeps the current project.
                try {
                    if (api.getProject(_projectid) != null) {
                        effortObj.setProjectid(_projectid);
                    }
                } catch (Exception e) {
                    // Just ignore, we will not update the project.
                }
                df.fetchSecondaryAttributes(effortObj);
                String changes =
                    NethraHelper.getFriendlyDifferences(df.getDifferences(), getUserLanguage());
                audit(userId, 6, 30,
                    _noteId.intValue(), title, changes);
                BasicTagSupport.removeApi(api);
            } catch (Exception e) {
                // Any exception from the lookups or the audit becomes an internal error carrying
                // its message.
                setInternalErrorString(e.getMessage());
            }
        }
        return EVAL_BODY_INCLUDE;
    }

}
