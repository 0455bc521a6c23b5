/*
 * Applies a status change or a plain comment to a task, taken from request parameters, and stores
 * it as a task note with optional effort, work category and responsible users. It then audits the
 * note and emails a notification. doStartTag validates the parameters, opens a DbApi, checks
 * access and writes the note through changeTaskStatus. When a date is supplied, it backdates the
 * note and re-sorts the task history with sortNotes, so the task status comes from the newest
 * status-bearing note; the same scan decides whether a notification still goes out. Problems are
 * reported through setErrorString or setInternalErrorString, and every path returns
 * EVAL_BODY_INCLUDE so the tag body is always rendered.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Project;
import com.jalterix.sirid.dbapi.eb.Projectversion;
import com.jalterix.sirid.dbapi.eb.Task;
import com.jalterix.sirid.dbapi.eb.Tasknote;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.LicenseManager;
import com.jalterix.sirid.util.NethraHelper;
import com.jalterix.util.LanguageManager;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

import javax.servlet.jsp.JspException;

public class ChangeTaskStatus extends BasicTagSupport
{
	public int doStartTag () throws JspException
    {
        // The demo check comes before clearError and before any parameter is read, so a demo
        // install never touches the database.
        if ( LicenseManager.isDemoVersion() ) {
            setErrorString ("demo_limitation");
            return EVAL_BODY_INCLUDE;
        }

        clearError ();
        String taskid = pageContext.getRequest().getParameter ("taskid");
        String tasknewstatus = pageContext.getRequest().getParameter ("tasknewstatus");
        String taskcomment = pageContext.getRequest().getParameter ("taskcomment");
        String taskefforthours = pageContext.getRequest().getParameter ("taskefforthours");
        String taskeffortminutes = pageContext.getRequest().getParameter ("taskeffortminutes");
        String taskextraemails = pageContext.getRequest().getParameter ("taskextraemails");
        String date = pageContext.getRequest().getParameter ("date");

        // An absent extra-emails field becomes empty so the length test before choosing the
        // message language and the call to resolveEmails both get a string.
        if ( taskextraemails == null ) {
            taskextraemails = "";
        }

        // A missing or blank hours field leaves this null, while non-integer text stops the tag
        // with the "effort_must_be_integer" error.
        Integer effortHours = null;
        if ( taskefforthours != null && taskefforthours.length () > 0 ) {
            try {
                effortHours = new Integer (taskefforthours);
            } catch (Exception e) {
                setErrorString ("effort_must_be_integer");
                return EVAL_BODY_INCLUDE;
            }
        }

        Integer effortMinutes = null;
        if ( taskeffortminutes != null && taskeffortminutes.length () > 0 ) {
            try {
                effortMinutes = new Integer (taskeffortminutes);
            } catch (Exception e) {
                setErrorString ("effort_must_be_integer");
                return EVAL_BODY_INCLUDE;
            }
        }

        // Effort is a minute count. Hours are capped at 10000 and minutes at 60, so hours "2" and
        // minutes "90" give 120 + 60 = 180. A negative total such as -60 + 30 = -30 is clamped to
        // 0, and effort stays null only when both fields are blank.
        Integer effort = null;
        if ( effortHours != null ) {
            if ( effortHours > 10000 ) {
                effortHours = new Integer (10000);
            }
            effort = 60 * effortHours.intValue();
        }
        if ( effortMinutes != null ) {
            if ( effortMinutes > 60 ) {
                effortMinutes = new Integer (60);
            }
            if ( effort == null ) {
                effort = 0;
            }
            effort = effort + effortMinutes.intValue();
        }
        if ( effort != null && effort < 0 ) {
            effort = new Integer (0);
        }

        Integer newStatus,
                id;
        // An unparseable task id or status ends the tag without setting any error string.
        try {
            id = new Integer (taskid);
        } catch (Exception e) {
            return EVAL_BODY_INCLUDE;
        }
        try {
            newStatus = new Integer (tasknewstatus);
        } catch (Exception e) {
            return EVAL_BODY_INCLUDE;
        }
        // Work category falls back to 0 when the parameter is missing or not an integer.
        Integer workCategory = new Integer (0);
        try {
            workCategory = new Integer (pageContext.getRequest().getParameter ("taskworkcategory"));
        } catch (Exception e) {
        }
		// The date parameter is read as epoch milliseconds; if it is missing or invalid,
		// adjustDate stays null and the backdating step is skipped.
		Date adjustDate = null;
		try {
			adjustDate = new Date (Long.parseLong (date));
		} catch (Exception e) {
		}
		if ( taskcomment == null ) {
			taskcomment = "";
		}
		// The raw text is kept for the email body, while taskcomment is converted with
		// makeHtmlCompatible for the stored note and the audit entry.
		String comment = taskcomment;
        taskcomment = BasicTagSupport.makeHtmlCompatible (taskcomment, BasicTagSupport.HTML);

        Vector responsibleIdVec = new Vector ();
        Vector responsibleFlagVec = new Vector ();
        // getIdsFor fills responsibleFlagVec with one flag per returned id, so the two vectors
        // must stay index-aligned everywhere below.
        responsibleIdVec = NethraHelper.getIdsFor ("taskresponsible", pageContext.getRequest(), responsibleFlagVec);

        getUserLanguage ();

        String baseUrl;
        DbApi api = null;
        try {
            api = BasicTagSupport.getDbApi ();
            Integer userId = getCurrentUserId ();
            // The offset is subtracted from the client-supplied date before the note's add date is
            // rewritten.
            int timeOffset = api.getTimeOffsetMillis ();
            Users user = api.getUser (userId);

            // Get task info
            Task task = api.getTask (id);
            Projectversion ver = api.getProjectVersion (task.getProjectversionid());

            // Save some stuff for later
            Integer oldStatus = task.getStatus ();

            // Check notification settings and access rights
            boolean noemail = !sendNotification (api, user, 8);
            // The access check uses mask 32 on the task's project. A non-null result is an error
            // key, and the API is released before returning.
            String retval = NethraHelper.verifyAccess (api, user, ver.getProjectid(), id, 32);
            if ( retval != null ) {
                BasicTagSupport.removeApi (api);
                setErrorString (retval);
                return EVAL_BODY_INCLUDE;
            }

            baseUrl = getBaseUrl ();
            String viewTask = baseUrl + "/view_task.jsp";

            // change task status
            int noteid = api.changeTaskStatus (id, userId, newStatus,
                                               taskcomment, effort, workCategory, 
                                               responsibleIdVec, responsibleFlagVec);

			// The audit entry ties the new note id to the stored, converted comment.
			audit (userId, 5, 28,
				   noteid, taskcomment, "");

            // This stays true unless the backdating scan finds that another note already
            // determines the task state.
            boolean okToProceed = true;
			if ( adjustDate != null ) {
				try {
					SimpleDateFormat fmt = new SimpleDateFormat ("MM/dd/yyyy HH:mm");
					// The shifted time is formatted as MM/dd/yyyy HH:mm, the same layout sortNotes
					// expects when it builds its sort keys.
					adjustDate = new Date (adjustDate.getTime() - timeOffset);
					String note_dt = fmt.format (adjustDate);
					api.getTaskNote (new Integer (noteid)).setAdddate (note_dt);

					// The history is sorted by add date and scanned from the newest note back. The
					// first note with a non-zero new status sets the task status, and 1 is used
					// when there is none. For a status change, finding another note first blocks
					// the notification. For a plain comment (status 0), the notification is
					// blocked when the newest note is not this one.
					Tasknote [] notes = api.getTaskHistory (id);
					sortNotes (notes);
					Integer latest = new Integer (1);
					for ( int ii = (notes.length - 1); ii >= 0; ii-- ) {
                        if ( newStatus.intValue() == 0 && ii == (notes.length - 1) && notes [ii].getId().intValue() != noteid ) {
                            okToProceed = false;
                        }
						Integer noteStatus = notes [ii].getNewstatus();
						if ( noteStatus.intValue() != 0 ) {
							if ( newStatus.intValue() != 0 && notes [ii].getId().intValue() != noteid ) {
                                okToProceed = false;
							}
							latest = noteStatus;
							break;
						}
					}
					task.setStatus (latest);
				} catch (Exception e) { 
                }
			}

            if ( !okToProceed ) {
                // A later note already determines the task state; send no notification
                BasicTagSupport.removeApi (api);
                return EVAL_BODY_INCLUDE;
            }
            
            // Clones are used so that adding the task owner with flag -1 leaves the original
            // vectors unchanged for standardNotifyInfo.
            Vector responsibleIds = (Vector) responsibleIdVec.clone ();
            Vector responsibleFlags = (Vector) responsibleFlagVec.clone ();

			// And email updated recipients
			boolean taskDone = NethraHelper.isDone (newStatus);
			// Bit 1 of the task flags asks for the task's user to be notified on completion. Their
			// existing entry gets flag -1, or they are appended with -1 if absent.
			Integer flagVal = task.getFlags ();
			if ( flagVal != null &&
				 (flagVal.intValue() & 1) != 0 &&
				 taskDone ) {
				// Notify the task's user upon task completion.
				int userLoc = responsibleIds.indexOf (task.getUserid());
				if ( userLoc != -1 ) {
					responsibleFlags.setElementAt (new Integer (-1),
												   userLoc);
				}
				else {
					responsibleIds.add (task.getUserid());
					responsibleFlags.add (new Integer (-1));
				}
			}

            // The action id passed to resolveEmails distinguishes a completed task from any other
            // status change.
            int actionId = NethraHelper.ACTION_CHANGESTATUS;
            if ( taskDone ) {
                actionId = NethraHelper.ACTION_CHANGESTATUSDONE;
            }

            // Leave out the current user
            Vector filteredResponsibleIds = new Vector ();
            Vector filteredResponsibleFlags = new Vector ();
            // The acting user is dropped so they are not notified of their own change; the ids are
            // compared with equals, not identity.
            for ( int ii = 0; ii < responsibleIds.size(); ii++ ) {
                Integer responsibleId = (Integer) responsibleIds.elementAt (ii);
                Integer responsibleFlag = (Integer) responsibleFlags.elementAt (ii);
                if ( responsibleId.equals (userId) ) {
                    continue;
                }
                filteredResponsibleIds.add (responsibleId);
                filteredResponsibleFlags.add (responsibleFlag);
            }
            // noemail comes from sendNotification with 8 for the acting user and is handed on to
            // resolveEmails.
            Vector emailTos = NethraHelper.resolveEmails (taskextraemails, filteredResponsibleIds, filteredResponsibleFlags,
                                                          noemail, api, actionId);

            Project proj = api.getProject (ver.getProjectid ());
			// The system language is used when extra addresses are present; otherwise the language
			// is derived from the remaining recipients.
			Integer lang = getSystemLanguage ();
			if ( taskextraemails.length() == 0 ) {
				lang = NethraHelper.getMessageLanguage (filteredResponsibleIds, api, lang);
			}

			// A status of 0 means a plain comment, so the comment subject and opening are used
			// instead of the status ones.
			String tag = "task_comment_subject";
			if ( newStatus.intValue() != 0 ) {
				tag = "task_status_subject";
			}
            String subjectTxt = BasicTagSupport.replace (BasicTagSupport.replace (LanguageManager.getString (lang, "email", tag), "#tasktitle#", task.getTitle()),
                                                         "#taskid#", task.getId() + "");

			tag = "task_comment_start";
			if ( newStatus.intValue() != 0 ) {
				tag = "task_status_start";
			}
            String txt = BasicTagSupport.replace (LanguageManager.getString (lang, "email", tag), "#username#", user.getName());
            txt = txt + ":\n\n";
            txt = txt + LanguageManager.getString (lang,  "general",  "project");
            txt = txt + ": ";
            txt = txt + proj.getName() + "\n";

            txt = txt + LanguageManager.getString (lang,  "general",  "version");
            txt = txt + ": ";
            txt = txt + ver.getVersion() + "\n";

            txt = txt + "\n";
            txt = txt + LanguageManager.getString (lang,  "task",  "taskid");
            txt = txt + ": ";
            txt = txt + task.getId() + "\n";

            txt = txt + LanguageManager.getString (lang,  "task",  "task_title");
            txt = txt + ": ";
            txt = txt + task.getTitle() + "\n";
            // standardNotifyInfo gets the original, unfiltered responsible vectors, so the acting
            // user and the owner's -1 flag do not appear in its input.
            txt = txt + NethraHelper.standardNotifyInfo (lang, responsibleIdVec, responsibleFlagVec, api);
            txt = txt + "\n";

			if ( newStatus.intValue() == 0 ) {
				txt = txt + LanguageManager.getString (lang,  "general",  "status");
			} else {
				txt = txt + LanguageManager.getString (lang,  "general",  "new_status");
			}
            txt = txt + ": ";

			// For a plain comment the unchanged old status is shown; otherwise the requested new
			// status is shown.
			if ( newStatus.intValue() == 0 ) {
				txt = txt + NethraHelper.taskStatusToText (oldStatus, lang);
			}
			else {
				txt = txt + NethraHelper.taskStatusToText (newStatus, lang);
			}

			// The unconverted comment is used, so the mail text does not carry the conversion
			// applied to the stored note.
			if ( comment.length() > 0 ) {
				txt = txt + "\n\n";
				txt = txt + LanguageManager.getString (lang,  "general",  "comment");
				txt = txt + ":\n";
				txt = txt + comment;
			}

            txt = txt + "\n\n";
            txt = txt + LanguageManager.getString (lang,  "email",  "view_task");
            txt = txt + ": ";
            txt = txt + viewTask + "?taskid=" + task.getId();
            // A send failure is only recorded; the API is still released below.
            try {
                NethraHelper.sendEmail (emailTos, subjectTxt, txt, api, user);
            } catch (Exception e) {
                setInternalErrorString ("The notification message couldn't be sent: " + e.getMessage());
            }

            BasicTagSupport.removeApi (api);
        } catch (Exception e) {
			setInternalErrorString (e.getMessage());
        }
		return EVAL_BODY_INCLUDE;
	}

	/**
	 * Sorts the notes in place by add date. Each MM/dd/yyyy... string is rewritten to a
	 * yyyy/MM/dd... key before Collections.sort orders the EBHolder wrappers, so arrays of zero or
	 * one note are left as they are.
	 */
	public void sortNotes (Tasknote [] notes)
	{
        try {
            if ( notes == null || notes.length <= 1 ) {
                return;
            }

            Vector vec = new Vector (notes.length);
            for (int ii = 0; ii < notes.length; ii++) {
                String date = notes [ii].getAdddate ();
                if ( date == null ) {
                    date = "";
                }
                // Dates shorter than ten characters, including null ones turned into "", are used
                // unchanged as keys.
                if ( date.length() >= 10 ) {
                    // Move the year to the front so the dates sort chronologically
                    String year = date.substring (6, 10);
                    date = year + "/" + date.substring (0, 5) + date.substring (10);
                }
                vec.add (new EBHolder (date, notes [ii]));
            }

            Collections.sort (vec);

            for (int ii = 0; ii < notes.length; ii++) {
                notes [ii] = (Tasknote) ((EBHolder) vec.elementAt (ii)).getObject();
            }
        } catch (Exception e) {
        }
    }


}
