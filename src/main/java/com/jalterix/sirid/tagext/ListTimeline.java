/*
 * Builds the rows of a JSP timeline chart for one project version and hands them to the tag body
 * one at a time. doStartTag reads the version id and an optional showall request parameter, then
 * loads the version, its deliverables and its generic tasks through DbApi. From these it works out
 * the overall start and end day and fills the values array: a date-scale row from addDates, a bar
 * for the version, a titled group of task bars, a titled group of deliverable spheres and a final
 * current-day marker. sortDeliverables orders task arrays in place, both before filtering and
 * before the rows are built. setLoopAttributes copies the row at the current index into page
 * attributes for the body, so it must run after values is filled.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Projectversion;
import com.jalterix.sirid.dbapi.eb.Task;
import com.jalterix.sirid.util.NethraHelper;
import com.jalterix.util.LanguageManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.jsp.JspTagException;

/**
 * Class showing graphical timeline
 *
 */
public class ListTimeline extends  BasicBodyTagSupport {

    /**
     * Language of the current user, read in doStartTag and used to look up the translated group
     * titles and the error title.
     */
    private java.lang.Integer userLanguage = null;
    /**
     * One Hashtable per rendered row, keyed by the same timeline attribute names that
     * setLoopAttributes publishes; set to null after any failure in doStartTag.
     */
    private Hashtable[] values = null;

    private String scope = "project";

    /**
     * Standard getScope
     */
    public String getScope() { return scope; }
    /**
     * Standard setScope
     */
    public void setScope(String theValue) { scope = theValue; }

    /**
     * Returns the rows built by doStartTag, or null when none were built.
     */
    protected Object[] getData() {
	return values;
    }

    /**
     * Publishes the row at the current index as page attributes; with no rows, every timeline
     * attribute is reset to blank or zero instead.
     */
    protected void setLoopAttributes() {
	if (values == null || values.length == 0) {
	    pageContext.setAttribute("timelinetitle", "");
	    pageContext.setAttribute("timelinewidth", new Integer(0));
	    pageContext.setAttribute("timelineprefixwidth", new Integer(0));
	    pageContext.setAttribute("timelinecolor", "");
	    pageContext.setAttribute("timelinetype", "");
	    pageContext.setAttribute("timelinedate1", "");
	    pageContext.setAttribute("timelinedate2", "");
	    pageContext.setAttribute("timelinedate3", "");
	    pageContext.setAttribute("timelinedate4", "");
	    pageContext.setAttribute("timelinedate5", "");
	} else {
	    pageContext.setAttribute("timelinetitle", values[index].get("timelinetitle"));
	    pageContext.setAttribute("timelinecolor", values[index].get("timelinecolor"));
	    pageContext.setAttribute("timelinewidth", values[index].get("timelinewidth"));
	    pageContext.setAttribute("timelineprefixwidth", values[index].get("timelineprefixwidth"));
	    pageContext.setAttribute("timelinetype", values[index].get("timelinetype"));
	    pageContext.setAttribute("timelinedate1", values[index].get("timelinedate1"));
	    pageContext.setAttribute("timelinedate2", values[index].get("timelinedate2"));
	    pageContext.setAttribute("timelinedate3", values[index].get("timelinedate3"));
	    pageContext.setAttribute("timelinedate4", values[index].get("timelinedate4"));
	    pageContext.setAttribute("timelinedate5", values[index].get("timelinedate5"));
	    // The link attributes are only set when the row carries them, so a title, date or marker
	    // row leaves any value from an earlier row in place.
	    java.lang.Object entrypage = values[index].get("entrypage");
	    java.lang.Object entryname = values[index].get("entryname");
	    java.lang.Object entryid = values[index].get("entryid");
	    if (entrypage != null) {
		pageContext.setAttribute("entrypage", entrypage);
	    }
	    if (entryname != null) {
		pageContext.setAttribute("entryname", entryname);
	    }
	    if (entryid != null) {
		pageContext.setAttribute("entryid", entryid);
	    }
	}
    }

    /**
     * Builds all rows before the body runs, and returns EVAL_BODY_BUFFERED when there is at least
     * one row, else SKIP_BODY.
     */
    public int doStartTag() throws JspTagException {

	userLanguage = getUserLanguage();

	Integer showAll = null;

	try {
	    Integer projectVersion = null;
	    // The option must parse as an integer version id; anything else, including a missing
	    // option, ends the tag without output.
	    try {
		projectVersion = new Integer(getOption());
	    } catch (Exception e) {
		// without appropriate parameter - browsing directly to the page
		return SKIP_BODY;
	    }
	    // The default of -1 keeps the filtered view unless showall parses to a number; a
	    // non-numeric showall is ignored by the empty catch.
	    showAll = new Integer(-1);
	    try {
		showAll = new Integer (pageContext.getRequest().getParameter("showall"));
	    } catch (Exception e) {
	    }

	    DbApi dbApi = getDbApi();
	    // Pattern used only for the labels of the date scale row.
	    String dateFormatPattern = dbApi.getSetting("dateformat");

	    Projectversion projectversion = dbApi.getProjectVersion(projectVersion);
	    Task[] deliverables = dbApi.getVersionDeliverables(projectVersion);
	    Task[] tasks = dbApi.getVersionGenericTasks(projectVersion);
	    // Everything is shown only when showall equals the version id; otherwise each list is
	    // sorted by deadline and cut down below.
	    if (!showAll.equals(projectVersion)) {
		// pre-sort the tasks
		sortDeliverables(deliverables,true);
		sortDeliverables(tasks,true);

		// select out tasks that are not done
		Vector selectedDeliverables = new Vector();
		// Keeps at most the first 10 entries in deadline order that NethraHelper does not report
		// as done; the size check stops the scan once ten are taken.
		for (int i=0;(i<deliverables.length)&&(selectedDeliverables.size() != 10);i++) {
		    if (!NethraHelper.isDone(deliverables[i].getStatus())) {
			selectedDeliverables.add(deliverables[i]);
		    }
		}
		deliverables = (Task[])selectedDeliverables.toArray(new Task[0]);

		Vector selectedTasks = new Vector();
		for (int i=0;(i<tasks.length)&&(selectedTasks.size() != 10);i++) {
		    if (!NethraHelper.isDone(tasks[i].getStatus())) {
			selectedTasks.add(tasks[i]);
		    }
		}
		tasks = (Task[])selectedTasks.toArray(new Task[0]);

	    }

	    // Stored dates are in MM/dd/yyyy and are rewritten as yyyy-MM-dd, so a plain string
	    // comparison orders them by day, because year, month and day are then compared in that
	    // order.
	    DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	    DateFormat userDateFormat = new SimpleDateFormat("MM/dd/yyyy");

	    String startDate = df.format(new Date()); // today
	    String implementationDate = projectversion.getImplementationdate();
	    // implementationDate is kept in yyyy-MM-dd form and later serves as the floor for tasks
	    // that have no start date.
	    if (implementationDate != null && implementationDate.length() > 0) {
		startDate = df.format(userDateFormat.parse(implementationDate));
		implementationDate = startDate;
	    }

	    String endDate = startDate;
	    String deadlineDate = projectversion.getDeadline();
	    if (deadlineDate != null && deadlineDate.length() > 0) {
		endDate = df.format(userDateFormat.parse(deadlineDate));
	    }

	    String nowDate = df.format(new Date());
	    // if implementation date is after current date, use the current date as starting date
	    if (nowDate.compareTo(startDate) < 0) {
		startDate = nowDate;
	    }

	    // if deadline is before current date, use the current date for the end date
	    if (nowDate.compareTo(endDate) > 0) {
		endDate = nowDate;
	    }

	    // Widens the window to cover every deliverable deadline and every start that is a real
	    // date; a start that parses as an integer refers to another task and is skipped here.
	    for (int i=0;i<deliverables.length;i++) {
		String deadlineValue = deliverables[i].getDeadline();
		String taskimp = deliverables[i].getImplementationdate();
		if (deadlineValue != null && deadlineValue.length() > 0) {
		    String testdate = df.format(userDateFormat.parse(deadlineValue));
		    if (testdate.compareTo(endDate) > 0) {
			endDate = testdate;
		    }
		}
		if (taskimp != null && taskimp.length() > 0) {
		    Integer deliverablid = null;
		    try { deliverablid = new Integer(taskimp); } catch (Exception e) {}
		    if (deliverablid == null) {
			String testdate = df.format(userDateFormat.parse(taskimp));
			if (testdate.compareTo(startDate) < 0) {
			    startDate = testdate;
			}
		    }
		}
	    }

	    // Here both the deadline and a dated start of a task can push either edge of the window,
	    // whereas a deliverable's deadline only moves the end and its start only moves the start.
	    for (int i=0;i<tasks.length;i++) {
		String deadlineValue = tasks[i].getDeadline();
		String taskimp = tasks[i].getImplementationdate();
		if (deadlineValue != null && deadlineValue.length() > 0) {
		    String testdate = df.format(userDateFormat.parse(deadlineValue));
		    if (testdate.compareTo(endDate) > 0) {
			endDate = testdate;
		    }
		    if (testdate.compareTo(startDate) < 0) {
			startDate = testdate;
		    }
		}
		if (taskimp != null && taskimp.length() > 0) {
		    Integer deliverableid = null;
		    try { deliverableid = new Integer(taskimp); } catch (Exception e) {}
		    if (deliverableid == null) {
			String testdate = df.format(userDateFormat.parse(taskimp));
			if (testdate.compareTo(startDate) < 0) {
			    startDate = testdate;
			}
			if (testdate.compareTo(endDate) > 0) {
			    endDate = testdate;
			}
		    }
		}
	    }

	    // sort the tasks and deliverables
	    sortDeliverables(tasks,false);
	    // Sorting by title and then by deadline means that, since Collections.sort is stable,
	    // entries with equal deadline keys keep their title order.
	    sortDeliverables(tasks,true);
	    sortDeliverables(deliverables,false);
	    sortDeliverables(deliverables,true);

	    // Equal strings mean start and end fall on the same day; this branch also keeps
	    // totalTimeLine below from being zero, which would otherwise cause a division by zero.
	    if (endDate.equals(startDate)) {
		// return html without a timeline if there isnt enough data to create on
		values = new Hashtable[1];
		Hashtable hash = new Hashtable();
		hash.put("timelinetitle",LanguageManager.getString(userLanguage,"error","timeline_missing_data"));
		hash.put("timelinewidth",new Integer(0));
		hash.put("timelineprefixwidth",new Integer(0));
		hash.put("timelinecolor","");
		hash.put("timelinetype","title");
		hash.put("timelinedate1","");
		hash.put("timelinedate2","");
		hash.put("timelinedate3","");
		hash.put("timelinedate4","");
		hash.put("timelinedate5","");
		values[0] = hash;
	    }
	    else {
		// There are five fixed rows: date scale, version bar, tasks title, deliverables title and
		// current-day marker. For example, 3 tasks and no deliverables give 3+0+5-1 = 7 rows:
		// dates at 0, version at 1, title at 2, tasks at 3 to 5 and the marker at 6.
		int rowCount = deliverables.length+tasks.length+5;
		// if either type has 0 length, drop some rows from the table
		if (deliverables.length == 0) {
		    rowCount--;
		}
		if (tasks.length == 0) {
		    rowCount--;
		}

		values = new Hashtable[rowCount];

		// date row
		addDates(df.parse(startDate),df.parse(endDate),dateFormatPattern);

		// Full width of the drawing area; every prefix and width is this value scaled by a share
		// of totalTimeLine.
		int maxBarWidth = 514;

		// Span of the window in milliseconds. It is positive here because the adjustments above
		// keep startDate no later than endDate, and the two differ in this branch.
		long totalTimeLine = df.parse(endDate).getTime() - df.parse(startDate).getTime();

		/**
		 * Main bar
		 */
		String timelineColor = "blue";

		String macroTaskImpDate = projectversion.getImplementationdate();
		String macroTaskDeadline = projectversion.getDeadline();

		long prefixTime = 0;
		long suffixTime = 0;
		// The version bar starts at its own implementation date and ends at its deadline, falling
		// back to the window edges when either is blank.
		if (macroTaskImpDate != null && macroTaskImpDate.length() != 0) {
		    macroTaskImpDate = df.format(userDateFormat.parse(macroTaskImpDate));
		}
		else {
		    macroTaskImpDate = startDate;
		}
		if (macroTaskDeadline != null && macroTaskDeadline.length() != 0) {
		    macroTaskDeadline = df.format(userDateFormat.parse(macroTaskDeadline));
		}
		else {
		    macroTaskDeadline = endDate;
		}
		prefixTime = df.parse(macroTaskImpDate).getTime() - df.parse(startDate).getTime();
		suffixTime = df.parse(macroTaskDeadline).getTime() - df.parse(macroTaskImpDate).getTime();

		// Multiplying before dividing in long keeps precision: with a 100-day window and a 25-day
		// prefix, 514 * 25 days / 100 days gives 128.
		int prefixWidth = (int)(maxBarWidth * prefixTime / totalTimeLine);
		int timelineWidth = (int)(maxBarWidth * suffixTime / totalTimeLine);

		Hashtable hash2 = new Hashtable();
		hash2.put("timelinetitle",projectversion.getVersion());
		hash2.put("timelineprefixwidth",new Integer(prefixWidth));
		hash2.put("timelinewidth",new Integer(timelineWidth));
		hash2.put("timelinecolor",timelineColor);
		hash2.put("timelinetype","bar");
		hash2.put("timelinedate1","");
		hash2.put("timelinedate2","");
		hash2.put("timelinedate3","");
		hash2.put("timelinedate4","");
		hash2.put("timelinedate5","");
		hash2.put("entrypage","modify_project.jsp");
		hash2.put("entryname","projectid");
		hash2.put("entryid",projectversion.getProjectid());
		values[1] = hash2;

		/**
		 * Tasks Bar
		 */

		if (tasks.length > 0) {
		    // Title row of the tasks group, placed at index 2 just after the version bar.
		    Hashtable hash3 = new Hashtable();
		    hash3.put("timelinetitle",LanguageManager.getString(userLanguage,"task","tasks"));
		    hash3.put("timelineprefixwidth",new Integer(0));
		    hash3.put("timelinewidth",new Integer(0));
		    hash3.put("timelinecolor","");
		    hash3.put("timelinetype","title");
		    hash3.put("timelinedate1","");
		    hash3.put("timelinedate2","");
		    hash3.put("timelinedate3","");
		    hash3.put("timelinedate4","");
		    hash3.put("timelinedate5","");
		    values[2] = hash3;

		    for (int i=0;i<tasks.length;i++) {
			timelineColor = "blue";

			String impDate = tasks[i].getImplementationdate();
			macroTaskDeadline = null;
			try {
			    // A start value that parses as an integer is the id of another task, and that
			    // task's deadline becomes this task's start. If it has no deadline, impDate stays
			    // null and the add-date fallback below is used. A plain date fails the parse, so
			    // impDate keeps its text.
			    Integer deliverableId = new Integer(impDate);
			    impDate = null;
			    // load the referenced task
			    Task parent = dbApi.getTask(deliverableId);
			    String deadlineValue = parent.getDeadline();
			    if (deadlineValue != null && deadlineValue.length() > 0) {
				impDate = deadlineValue;
			    }
			} catch (Exception e) {}

			String taskDeadline = tasks[i].getDeadline();

			// Colour rules for tasks: status 1 gives red, done gives green and anything else gives
			// yellow; status 6 is then forced to blue whatever was chosen.
			Integer statusId = tasks[i].getStatus();
			if (statusId.intValue() == 1) {
			    timelineColor = "red";
			}
			else if (NethraHelper.isDone(statusId)) { // complete
			    timelineColor = "green";
			}
			else if (!NethraHelper.isDone(statusId)) {
			    timelineColor = "yellow";
			}

			if (statusId.intValue() == 6) {
			    timelineColor = "blue";
			}

			prefixTime = 0;
			suffixTime = 0;

			if (impDate != null && impDate.length() != 0) {
			    String newImpDate = df.format(userDateFormat.parse(impDate));
			    impDate = newImpDate;
			}
			else {
			    // Without a start, the task's add date is used, but it is never placed before the
			    // version's implementation date, or before the window start when the version has
			    // none.
			    String newImpDate = df.format(userDateFormat.parse(tasks[i].getAdddate()));
			    String earliest = implementationDate;
			    if (earliest == null || earliest.length() == 0) {
				// there is no stated implementation date for the task set. Use the general start date
				earliest = startDate;
			    }
			    if (df.parse(newImpDate).before(df.parse(earliest))) {
				newImpDate = earliest;
			    }
			    impDate = newImpDate;
			}

			if (taskDeadline != null && taskDeadline.length() != 0) {
			    taskDeadline = df.format(userDateFormat.parse(taskDeadline));
			}
			else {
			    taskDeadline = endDate;
			}
			// The prefix is the offset from the window start and the width is the length of the
			// bar, both scaled to maxBarWidth.
			prefixTime = df.parse(impDate).getTime() - df.parse(startDate).getTime();
			suffixTime = df.parse(taskDeadline).getTime() - df.parse(impDate).getTime();

			prefixWidth = (int)(maxBarWidth * prefixTime / totalTimeLine);
			timelineWidth = (int)(maxBarWidth * suffixTime / totalTimeLine);

			Hashtable hash5 = new Hashtable();
			hash5.put("timelinetitle",tasks[i].getTitle());
			hash5.put("timelineprefixwidth",new Integer(prefixWidth));
			hash5.put("timelinewidth",new Integer(timelineWidth));
			hash5.put("timelinecolor",timelineColor);
			hash5.put("timelinetype","bar");
			hash5.put("timelinedate1","");
			hash5.put("timelinedate2","");
			hash5.put("timelinedate3","");
			hash5.put("timelinedate4","");
			hash5.put("timelinedate5","");
			hash5.put("entrypage","view_task.jsp");
			hash5.put("entryname","taskid");
			hash5.put("entryid",tasks[i].getId());
			// Task rows follow the title at 3, 4 and so on, matching the rowCount layout.
			values[3+i] = hash5;
		    }
		}

		/**
		 * Deliverables Bar
		 */

		int heightOffset = tasks.length;
		// heightOffset counts the task rows plus their title, so the deliverables title lands at 2
		// + heightOffset, or at 2 when there are no tasks. With 3 tasks it is 4, which puts the
		// title at 6 and the first deliverable at 7.
		if (tasks.length > 0) {
		    heightOffset++;
		}

		if (deliverables.length > 0) {
		    Hashtable hash3 = new Hashtable();
		    hash3.put("timelinetitle",LanguageManager.getString(userLanguage, "task","deliverables"));
		    hash3.put("timelineprefixwidth",new Integer(0));
		    hash3.put("timelinewidth",new Integer(0));
		    hash3.put("timelinecolor","");
		    hash3.put("timelinetype","title");
		    hash3.put("timelinedate1","");
		    hash3.put("timelinedate2","");
		    hash3.put("timelinedate3","");
		    hash3.put("timelinedate4","");
		    hash3.put("timelinedate5","");
		    values[2+heightOffset] = hash3;

		    for (int i=0;i<deliverables.length;i++) {
			timelineColor = "blue";

			String impDate = deliverables[i].getImplementationdate();
			macroTaskDeadline = null;
			try {
			    Integer deliverableId = new Integer(impDate);
			    impDate = null;
			    // load the referenced task
			    Task parent = dbApi.getTask(deliverableId);
			    String deadlineValue = parent.getDeadline();
			    if (deadlineValue != null && deadlineValue.length() > 0) {
				impDate = deadlineValue;
			    }
			} catch (Exception e) {}

			String taskDeadline = deliverables[i].getDeadline();

			Integer statusId = deliverables[i].getStatus();
			// Deliverable colours: status 1 gives red, 5 gives green and 2 to 4 give yellow; any
			// other status keeps the blue default.
			if (statusId.intValue() == 1) {
			    timelineColor = "red";
			}
			else if (statusId.intValue() == 5) {
			    timelineColor = "green";
			}
			else if (statusId.intValue() == 2 ||
				 statusId.intValue() == 3 ||
				 statusId.intValue() == 4) {
			    timelineColor = "yellow";
			}

			prefixTime = 0;
			suffixTime = 0;

			if (impDate != null && impDate.length() != 0) {
			    String newImpDate = df.format(userDateFormat.parse(impDate));
			    impDate = newImpDate;
			}
			else {
			    String newImpDate = df.format(userDateFormat.parse(deliverables[i].getAdddate()));
			    String earliest = implementationDate;
			    if (earliest == null || earliest.length() == 0) {
				// there is no stated implementation date for the task set. Use the general start date
				earliest = startDate;
			    }
			    if (df.parse(newImpDate).before(df.parse(earliest))) {
				newImpDate = earliest;
			    }
			    impDate = newImpDate;
			}

			if (taskDeadline != null && taskDeadline.length() != 0) {
			    taskDeadline = df.format(userDateFormat.parse(taskDeadline));
			}
			else {
			    taskDeadline = endDate;
			}
			prefixTime = df.parse(impDate).getTime() - df.parse(startDate).getTime();
			suffixTime = df.parse(taskDeadline).getTime() - df.parse(impDate).getTime();

			prefixWidth = (int)(maxBarWidth * prefixTime / totalTimeLine);
			// For spheres, timelinewidth holds the end position measured from the left edge (the
			// prefix plus the scaled span), rather than the length as it does for bars.
			timelineWidth = prefixWidth + (int)(maxBarWidth * suffixTime / totalTimeLine);

			// pull the sphere back by 5 px when there is room for it
			if (timelineWidth > 4) {
			    timelineWidth = timelineWidth - 5;
			}

			Hashtable hash5 = new Hashtable();
			hash5.put("timelinetitle",deliverables[i].getTitle());
			hash5.put("timelineprefixwidth",new Integer(prefixWidth));
			hash5.put("timelinewidth",new Integer(timelineWidth));
			hash5.put("timelinecolor",timelineColor);
			hash5.put("timelinetype","sphere");
			hash5.put("timelinedate1","");
			hash5.put("timelinedate2","");
			hash5.put("timelinedate3","");
			hash5.put("timelinedate4","");
			hash5.put("timelinedate5","");
			hash5.put("entrypage","view_task.jsp");
			hash5.put("entryname","taskid");
			hash5.put("entryid",deliverables[i].getId());
			values[3+i+heightOffset] = hash5;
		    }
		}

		/**
		 * Current date arrow - should be the *very last* object drawn
		 */
		Hashtable hash4 = new Hashtable();
		hash4.put("timelinetitle","");

		// Offset of the current moment from the window start in milliseconds, so the marker can
		// fall partway through a day.
		long timeMarker = (new Date()).getTime() - df.parse(startDate).getTime();
		// The offset and the resulting width are clamped to 0 .. maxBarWidth, so the marker stays
		// inside the drawing area even when the current moment lies past endDate.
		if (timeMarker < 0) { timeMarker = 0; }
		int timeMarkerWidth = (int)(maxBarWidth * timeMarker / totalTimeLine);
		if (timeMarkerWidth > maxBarWidth) { timeMarkerWidth = maxBarWidth; }
		hash4.put("timelineprefixwidth",new Integer(timeMarkerWidth));
		hash4.put("timelinewidth",new Integer(0));
		hash4.put("timelinecolor","");
		hash4.put("timelinetype","marker");
		hash4.put("timelinedate1","");
		hash4.put("timelinedate2","");
		hash4.put("timelinedate3","");
		hash4.put("timelinedate4","");
		hash4.put("timelinedate5","");
		// Written into the last slot so it is always the final row, whatever the group sizes.
		values[values.length-1] = hash4;
	    }

	    removeApi(dbApi);
	}
	catch (Exception e) {
	    // Any failure, such as a date string that does not match MM/dd/yyyy or a database error,
	    // clears values so the tag skips its body.
	    e.printStackTrace();
	    System.err.println(e.getMessage());
	    values = null;
	}

	// Called here so the attributes of the first row are in place before the body is first
	// evaluated.
	setLoopAttributes();
	if (values == null || values.length == 0) {
	    return SKIP_BODY;
	}
	return EVAL_BODY_BUFFERED;
    }

    /**
     * Builds the row holding the five date labels of the timeline scale.
     */
    private void addDates(Date startDate, Date endDate, String dateFormatPattern) {
	// Uses the dateformat setting, so the labels can differ from the internal yyyy-MM-dd form.
	DateFormat df = new SimpleDateFormat(dateFormatPattern);

	long start = startDate.getTime();
	long end = endDate.getTime();

	// divide by 4 - the results should be in the following format:
	// 0,100
	// 1 - 25
	// 2 - 50
	// 3 - 75
	// 4 - 100
	long step25 = 1 * (end - start) / 4 + start;
	// Example: for a window of 8 days, the three inner labels fall 2, 4 and 6 days after the
	// start; long division truncates any remainder to the millisecond.
	long step50 = 2 * (end - start) / 4 + start;
	long step75 = 3 * (end - start) / 4 + start;

	String date0000 = df.format(startDate);
	String date0025 = df.format(new Date(step25));
	String date0050 = df.format(new Date(step50));
	String date0075 = df.format(new Date(step75));
	String date0100 = df.format(endDate);

	Hashtable hash2 = new Hashtable();
	hash2.put("timelinetype","dates");
	hash2.put("timelinetitle","");
	hash2.put("timelinedate1",date0000);
	hash2.put("timelinedate2",date0025);
	hash2.put("timelinedate3",date0050);
	hash2.put("timelinedate4",date0075);
	hash2.put("timelinedate5",date0100);
	hash2.put("timelinecolor","");
	hash2.put("timelinewidth",new Integer(0));
	hash2.put("timelineprefixwidth",new Integer(0));
	// Always fills row 0, which doStartTag reserves for the date scale.
	values[0] = hash2;
    }

    /**
     * Sorts the tasks in place, by deadline if useDeadlines is set, otherwise by title.
     * Tasks without a deadline go last.
     */
    public void sortDeliverables(Task[] deliverables, boolean useDeadlines) {
	try {
	    // There is nothing to order for null, empty or one-element arrays.
	    if (deliverables == null || deliverables.length <= 1) { return; }

	    Vector returnval = new Vector(deliverables.length);
	    for (int i=0;i<deliverables.length;i++) {
		try {
		    // Each task is wrapped together with its sort key, which is either the title or the
		    // deadline in year-month-day form.
		    if (!useDeadlines) { // use titles
			returnval.add(new EBHolder(deliverables[i].getTitle(),deliverables[i]));
		    }
		    else {
			String deadLine = NethraHelper.dateToYyyyMmDd(deliverables[i].getDeadline(),false);
			if (deadLine == null || deadLine.length() == 0) {
			    // A missing deadline gets a far-future key, so such tasks sort after all dated
			    // ones.
			    deadLine = "9999-12-31";
			}
			returnval.add(new EBHolder(deadLine,deliverables[i]));
		    }
		}
		catch (Exception e) {}
	    }
	    Collections.sort(returnval);
	    // put the sorted values back at the base
	    for (int i=0;i<deliverables.length;i++) {
		// Writes the sorted tasks back into the caller's array, so callers see the new order
		// without any return value.
		deliverables[i] = (Task)((EBHolder)returnval.elementAt(i)).getObject();
	    }
	}
	catch (Exception e) {}
    }
}
