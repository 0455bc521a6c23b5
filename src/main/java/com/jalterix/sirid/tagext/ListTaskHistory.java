/*
 * Lists the history notes of one task as a JSP body tag. doStartTag resolves the task id, loads
 * its notes through DbApi, sorts them by add date and fetches the author of each note.
 * setLoopAttributes then publishes the note at the inherited index as page attributes. notes and
 * users are parallel arrays, which is why users is filled only after sorting. dateFormat,
 * offsetMillis and userLanguage are set in doStartTag for later use by setLoopAttributes.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Tasknote;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.NethraHelper;
import com.jalterix.util.LanguageManager;

import java.util.Collections;
import java.util.Vector;

import javax.servlet.jsp.JspTagException;

public class ListTaskHistory extends BasicBodyTagSupport {
	private Tasknote[] notes = null;
	private Users[] users = null;
	private int offsetMillis = 0;
            private String dateFormat = "";
    private Integer userLanguage;

	protected Object[] getData () {
		return notes;
	}

	protected void setLoopAttributes () {
		// With no notes, every attribute gets -1 or an empty string, so the body can reference
		// them safely.
		if (notes == null || notes.length == 0) {
			//No history exists, so just return empty fields.
			pageContext.setAttribute("taskhistoryid", new Integer(-1));
			pageContext.setAttribute("taskhistorydate", "");
			pageContext.setAttribute("taskhistorystatus", new Integer(-1));
			pageContext.setAttribute("taskhistorystatustext", "");
			pageContext.setAttribute("taskhistorycomment", "");
			pageContext.setAttribute("taskhistorycomment_brs", "");
			pageContext.setAttribute("taskhistorymodifierid", new Integer(-1));
			pageContext.setAttribute("taskhistorymodifiername", "");
			pageContext.setAttribute("taskhistoryeffort", "");
		} else {
			try {
				pageContext.setAttribute("taskhistoryid", notes[index].getId());

				String this_date = notes[index].getAdddate();
				pageContext.setAttribute("taskhistorydate", NethraHelper.adjustTime(this_date, dateFormat, offsetMillis, true));

				Integer this_effort = notes[index].getEffort();
				String str_effort = "&nbsp;";
				// Effort is split into hours and remaining minutes: 135 becomes "2 h 15 min",
				// using the localized unit words. A null effort shows a non-breaking space.
				if (this_effort != null) {
					final String hour = LanguageManager.getString(userLanguage, "general", "h");
					final String min = LanguageManager.getString(userLanguage, "general", "min");
					str_effort = "" + (this_effort.intValue() / 60);
					str_effort += " " + hour + " " + (this_effort.intValue() % 60);
					str_effort += " " + min;
				}
				pageContext.setAttribute("taskhistoryeffort", str_effort);

				Integer this_status = notes[index].getNewstatus();
				pageContext.setAttribute("taskhistorystatus", this_status);

				String str_status = NethraHelper.taskStatusToText(this_status, userLanguage);
				pageContext.setAttribute("taskhistorystatustext", str_status);

				String this_comment = notes[index].getText();
				if (this_comment == null || this_comment.length() == 0) {
					this_comment = "&nbsp;";
				}
				// The unconverted text is kept under taskhistorycomment_brs, and the convertBrs
				// result goes under taskhistorycomment.
				pageContext.setAttribute("taskhistorycomment_brs", this_comment);

				String this_comment_converted = convertBrs(this_comment);
				pageContext.setAttribute("taskhistorycomment", this_comment_converted);

				pageContext.setAttribute("taskhistorymodifierid", users[index].getId());
				pageContext.setAttribute("taskhistorymodifiername", users[index].getName());

			} catch (Exception e) {}
		}
	}


	public int doStartTag () throws JspTagException {
		//Get the id of the task whose history is listed.
		Integer task_id = null;
		try {
			// The tag's option takes precedence; the taskid request parameter is used only when
			// the option is missing or not a number.
			task_id = new Integer(getOption());
		} catch (Exception e) {}
		if (task_id == null) {
			String task_id_raw = pageContext.getRequest().getParameter("taskid");
			try {
				task_id = new Integer(task_id_raw);
			} catch (Exception e) {}
		}
		
		// Without a valid id, the empty defaults are published and the body is skipped.
		if (task_id == null) {
			setLoopAttributes();
			return SKIP_BODY;
		}

        userLanguage = getUserLanguage();

		try {
			DbApi api = getDbApi();

			//Get all notes for this task
			dateFormat = api.getSetting("dateformat");
			notes = api.getTaskHistory(task_id);
			offsetMillis = api.getTimeOffsetMillis();
			// Sorted before the users are fetched, so users[i] belongs to the note at notes[i]
			// after sorting.
			sortNotes();

			//Get the user for each task note
			if (notes != null) {
				users = new Users[notes.length];
				for (int i = 0; i < notes.length; i++) {
					users[i] = api.getUser(notes[i].getUserid());
				}
			}

			removeApi(api);
		} catch (Exception e) {
			setLoopAttributes();
			return SKIP_BODY;
		}

		setLoopAttributes();
		// An empty history skips the body after the defaults have been published.
		if (notes == null || notes.length == 0)
			return SKIP_BODY;
		return EVAL_BODY_BUFFERED;
	}

    /**
     * Sort the task notes by date (ascending)
     */
	public void sortNotes () {
		try {
			if (notes == null || notes.length == 0)
				return;

			Vector v = new Vector(notes.length);
			String temp_date = "";

			for (int i = 0; i < notes.length; i++) {
				temp_date = notes[i].getAdddate();
				if (temp_date == null) temp_date = "";
				// Dates of at least ten characters are taken to start with MM/dd/yyyy and are
				// rearranged year first: "03/15/2024 10:22" becomes "2024/03/15 10:22", so text
				// order follows date order. Shorter dates are kept as they are, and null dates
				// become empty.
				if (temp_date.length() >= 10) {
					String temp_year = temp_date.substring(6, 10);
					temp_date = temp_year + "/" + temp_date.substring(0, 5) + temp_date.substring(10);
				}
				v.add(new EBHolder(temp_date, notes[i]));
			}

			Collections.sort(v);

			EBHolder holder = null;
			for (int i = 0; i < notes.length; i++) {
				holder = (EBHolder)v.elementAt(i);
				notes[i] = (Tasknote)holder.getObject();
			}
		} catch (Exception e) {}
	}
}
