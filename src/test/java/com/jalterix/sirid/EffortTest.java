/*
 * Tests the tags that record, change, track and report spent effort, using small fixtures written
 * mostly with raw SQL. setUpProject creates the admin and a second user, one project with version
 * 1.0 and one work category, and fixes the date format and time zone. It then returns the admin's
 * login. The task, taskNote and bugWithNote helpers add work items whose notes carry effort in
 * minutes. Each test runs tags through run, page and list and checks page attributes, rows read
 * back through api, or the image written to the mock response.
 */
package com.jalterix.sirid;

import static org.junit.Assert.assertEquals;

import com.jalterix.sirid.dbapi.DbApiBean;
import com.jalterix.sirid.dbapi.eb.Spenteffort;
import com.jalterix.sirid.dbapi.eb.Task;
import com.jalterix.sirid.tagext.AddSpentEffort;
import com.jalterix.sirid.tagext.GetStatisticsImage;
import com.jalterix.sirid.tagext.ListEmployeeEffort;
import com.jalterix.sirid.tagext.ListTimeline;
import com.jalterix.sirid.tagext.ListTrackResults;
import com.jalterix.sirid.tagext.ModifySpentEffort;
import com.jalterix.sirid.tagext.TrackSpentEffort;
import com.jalterix.sirid.util.NethraHelper;
import com.jalterix.util.LanguageManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

/**
 * Spent effort and reports.
 */
public class EffortTest extends TagTestCase {
	/**
	 * Language id 1, used both when creating users and when looking up messages, so expected texts
	 * match what the tags produce.
	 */
	private static final Integer ENGLISH = new Integer(1);

	private String error(String key) {
		return LanguageManager.getString(ENGLISH, "error", key);
	}

	/**
	 * The returned id is dropped; tests rely on rows getting ids 1, 2, ... in the order they are
	 * inserted.
	 */
	private void sql(String sql, Object[] params) throws Exception {
		DbApiBean.update(sql, params);
	}

	/** Admin (1), Jane (2), project Apollo (1) with version 1.0 (1), work category Design (1). */
	private String setUpProject() throws Exception {
		// Creates user 1, whose login is returned at the end.
		api.createAdmin();
		api.addUser("jane", "pw", new Integer(2), "Jane", ENGLISH, "", "", "", "", "", new Integer(0));
		api.putSetting("dateformat", "MM/dd/yyyy");
		// Time zone 0, so the stored note times are compared as written.
		api.putSetting("timezone", "0");
		sql("INSERT INTO project (name) VALUES ('Apollo')", null);
		sql("INSERT INTO projectversion (projectid, version, deadline, implementationdate) VALUES (1, '1.0', '03/31/2024', '03/01/2024')", null);
		sql("INSERT INTO typedsetting (type, name, data) VALUES (3, 'Design', '')", null);
		return login(1);
	}

	private void task(String title, Integer tasktype, int status, Integer estimate) throws Exception {
		// Every task is added by user 1 to version 1 on 03/01/2024; tasktype and estimate may be
		// null.
		sql("INSERT INTO task (title, adddate, userid, projectversionid, status, importance, tasktype, estimated_duration) VALUES (?, '03/01/2024 10:00', 1, 1, ?, 1, ?, ?)",
			new Object[] { title, new Integer(status), tasktype, estimate });
	}

	private void taskNote(int taskid, int userid, String adddate, int newstatus, int effort) throws Exception {
		// Every note has the same text and work category 1, so tests tell notes apart by date,
		// status and effort.
		sql("INSERT INTO tasknote (taskid, userid, adddate, text, newstatus, effort, workcategory) VALUES (?, ?, ?, 'Wrote the parser', ?, ?, 1)",
			new Object[] { new Integer(taskid), new Integer(userid), adddate, new Integer(newstatus), new Integer(effort) });
	}

	private void bugWithNote(String adddate, int newstatus, int fixingTime) throws Exception {
		// The bug is always reported by user 2 and the note always points at bug id 1, so call
		// this at most once per test.
		sql("INSERT INTO bug (title, adddate, userid, projectversionid, status, priority) VALUES ('Crash', '03/01/2024 10:00', 2, 1, 1, 2)", null);
		sql("INSERT INTO bugnote (bugid, userid, adddate, text, newstatus, fixing_time, workcategory) VALUES (1, 2, ?, 'Fixed it', ?, ?, 0)",
			new Object[] { adddate, new Integer(newstatus), new Integer(fixingTime) });
	}

	@Test
	public void addAndModifySpentEffort() throws Exception {
		String sid = setUpProject();
		// 2 h 30 min is stored as 150 minutes, and the comment is escaped on store.
		MockPageContext page = run(new AddSpentEffort(), page(sid, new String[] { "projectid", "1", "title", "Review",
			"comment", "Read <specs>", "efforthours", "2", "effortminutes", "30", "workcategory", "1" }));
		assertEquals("", page.getAttribute("errorstring"));
		Spenteffort effort = api.getSpentEffort(new Integer(1));
		assertEquals("Review", effort.getTitle());
		assertEquals("Read &lt;specs>", effort.getDescription());
		assertEquals(new Integer(150), effort.getEffort());
		assertEquals(new Integer(1), effort.getUserid());
		assertEquals(new Integer(1), effort.getProjectid());
		assertEquals(new Integer(1), effort.getCategoryid());
		// The add date defaults to now; only the first ten characters, the date, are compared.
		assertEquals(DbApiBean.now().substring(0, 10), effort.getAdddate().substring(0, 10));

		page = run(new AddSpentEffort(), page(sid, new String[] { "projectid", "1", "title", "", "efforthours", "1" }));
		assertEquals(error("title_required"), page.getAttribute("errorstring"));
		page = run(new AddSpentEffort(), page(sid, new String[] { "projectid", "1", "title", "Other", "efforthours", "two" }));
		assertEquals(error("effort_must_be_integer"), page.getAttribute("errorstring"));
		// Both refused forms left no row, so there is still one entry.
		assertEquals(1, api.getSpentEffort().length);

		page = run(new ModifySpentEffort(), page(sid, new String[] { "noteid", "1", "projectid", "1", "title", "Review 2",
			"comment", "", "efforthours", "1", "effortminutes", "15", "adddate", "03/15/2024", "workcategory", "0" }));
		assertEquals("", page.getAttribute("errorstring"));
		// Expects 1 h 15 min stored as 75 minutes, plus the typed add date and category 0.
		assertEquals("Review 2", effort.getTitle());
		assertEquals(new Integer(75), effort.getEffort());
		assertEquals("03/15/2024", effort.getAdddate());
		assertEquals(new Integer(0), effort.getCategoryid());
		assertEquals(new Integer(1), effort.getProjectid());
		// An unknown project id leaves the entry's project unchanged.
		run(new ModifySpentEffort(), page(sid, new String[] { "noteid", "1", "projectid", "9", "title", "Review 2" }));
		assertEquals(new Integer(1), effort.getProjectid());  // there is no project 9

		// An empty title is refused and the earlier title is kept.
		page = run(new ModifySpentEffort(), page(sid, new String[] { "noteid", "1", "projectid", "1", "title", "" }));
		assertEquals(error("title_required"), page.getAttribute("errorstring"));
		assertEquals("Review 2", effort.getTitle());
	}

	@Test
	public void onlyAnAccountantModifiesAnotherUsersEffort() throws Exception {
		setUpProject();
		// Entry 1 belongs to user 1, so user 2 is editing someone else's effort.
		sql("INSERT INTO spenteffort (userid, projectid, title, description, effort, categoryid, adddate) VALUES (1, 1, 'Meeting', 'Weekly', 45, 0, '03/20/2024')", null);
		String jane = login(2);
		String[] form = new String[] { "noteid", "1", "projectid", "1", "title", "Meeting 2", "efforthours", "1", "effortminutes", "0" };
		MockPageContext page = run(new ModifySpentEffort(), page(jane, form));
		assertEquals(error("no_access"), page.getAttribute("errorstring"));
		assertEquals("Meeting", api.getSpentEffort(new Integer(1)).getTitle());

		// With the accountant user setting, the same form from user 2 succeeds.
		api.setUserSetting(new Integer(2), "accountant", "1");
		page = run(new ModifySpentEffort(), page(jane, form));
		assertEquals("", page.getAttribute("errorstring"));
		assertEquals("Meeting 2", api.getSpentEffort(new Integer(1)).getTitle());
	}

	@Test
	public void trackSpentEffort() throws Exception {
		String sid = setUpProject();
		task("Parser", new Integer(0), 3, null);
		// Fixture: a 60-minute task note on 03/10, a 30-minute bug note on 03/12 and a 45-minute
		// meeting on 03/20.
		taskNote(1, 1, "03/10/2024 10:00", 3, 60);
		bugWithNote("03/12/2024 09:00", 2, 30);
		sql("INSERT INTO spenteffort (userid, projectid, title, description, effort, categoryid, adddate) VALUES (1, 1, 'Meeting', 'Weekly', 45, 0, '03/20/2024')", null);

		// The 03/01 to 03/15 range keeps the task and bug notes and drops the meeting, so the
		// total is 60 + 30 = 90 minutes.
		MockPageContext page = page(sid, new String[] { "trackstartdate", "03/01/2024", "trackenddate", "03/15/2024" });
		// Each list ends with an empty-string entry after the matching rows.
		assertEquals(Arrays.asList(new Object[] { "task", "bug", "" }), list(new TrackSpentEffort(), page, "effortrelatedentrytype"));
		assertEquals(NethraHelper.makeTimeString(90, ENGLISH), page.getAttribute("totaltime"));

		// These filters keep user 1's entries in the project, the task note and the meeting; the
		// bug note is user 2's.
		page = page(sid, new String[] { "userid", "1", "projectid", "1" });
		assertEquals(Arrays.asList(new Object[] { "Parser", "Meeting", "" }), list(new TrackSpentEffort(), page, "effortrelatedentrytitle"));
		// Only the task note uses category 1; the bug note and the meeting use 0.
		page = page(sid, new String[] { "category", "1" });
		assertEquals(Arrays.asList(new Object[] { "Design", "" }), list(new TrackSpentEffort(), page, "effortcategory"));
		// The note-text filter ignores case and matches only the meeting, so the total is 45
		// minutes.
		page = page(sid, new String[] { "notetext", "WEEKLY" });
		assertEquals(Arrays.asList(new Object[] { "Weekly", "" }), list(new TrackSpentEffort(), page, "effortdescription"));
		assertEquals(NethraHelper.makeTimeString(45, ENGLISH), page.getAttribute("totaltime"));

		TrackSpentEffort track = new TrackSpentEffort();
		list(track, page, "effortdescription");
		// After doEndTag the reused tag must apply only the new category filter, not the earlier
		// text filter.
		track.doEndTag();
		assertEquals(Arrays.asList(new Object[] { "Design", "" }), list(track, page(sid, new String[] { "category", "1" }), "effortcategory"));
	}

	@Test
	public void listEmployeeEffort() throws Exception {
		String sid = setUpProject();
		sql("INSERT INTO staffmember (projectid, userid, position, flags, status) VALUES (1, 1, 'Lead', 0, 0)", null);
		sql("INSERT INTO staffmember (projectid, userid, position, flags, status) VALUES (1, 2, 'Programmer', 0, 0)", null);
		task("Parser", new Integer(0), 2, new Integer(120));
		sql("INSERT INTO taskresponsible (taskid, userid, roleid) VALUES (1, 1, 1)", null);
		taskNote(1, 1, "03/10/2024 10:00", 2, 60);
		bugWithNote("03/12/2024 09:00", 2, 30);
		sql("INSERT INTO bugresponsible (bugid, userid, roleid) VALUES (1, 2, 1)", null);

		MockPageContext page = page(sid, new String[] { "projectid", "1" });
		// Both staff members of the project are listed, admin first.
		assertEquals(Arrays.asList(new Object[] { "Admin", "Jane" }), list(new ListEmployeeEffort(), page, "employeename"));
		page = page(sid, new String[] { "type", "version", "versionid", "1", "projectid", "1" });
		// For the version, user 1's task note gives 60 and user 2's bug note gives 30.
		assertEquals(Arrays.asList(new Object[] { NethraHelper.formatTime(new Integer(60), ENGLISH), NethraHelper.formatTime(new Integer(30), ENGLISH) }),
			list(new ListEmployeeEffort(), page, "totaleffort"));
		// Incomplete work follows responsibility: the status 2 task is user 1's, the bug is user
		// 2's.
		assertEquals(Arrays.asList(new Object[] { new Integer(1), new Integer(0) }), list(new ListEmployeeEffort(), page, "incompletetasks"));
		assertEquals(Arrays.asList(new Object[] { new Integer(0), new Integer(1) }), list(new ListEmployeeEffort(), page, "incompletebugs"));
		// Estimates come from each user's tasks, so user 1 gets the task's 120 and user 2, who has
		// no task, gets 0.
		assertEquals(Arrays.asList(new Object[] { NethraHelper.formatTime(new Integer(120), ENGLISH), NethraHelper.formatTime(new Integer(0), ENGLISH) }),
			list(new ListEmployeeEffort(), page, "estimatedeffort"));
	}

	@Test
	public void listTrackResults() throws Exception {
		String sid = setUpProject();
		task("Parser", new Integer(0), 5, null);
		// The task's notes move it to status 2 and then 5; the bug's note moves it to 4.
		taskNote(1, 1, "03/05/2024 10:00", 2, 0);
		taskNote(1, 1, "03/10/2024 10:00", 5, 0);
		bugWithNote("03/11/2024 09:00", 4, 0);

		// With done, the task's note to 5 and the bug's note to 4 both match, and isbug tells them
		// apart.
		MockPageContext page = page(sid, new String[] { "newstatus", "done", "trackstartdate", "03/01/2024", "trackenddate", "03/31/2024" });
		assertEquals(Arrays.asList(new Object[] { Boolean.FALSE, Boolean.TRUE }), list(new ListTrackResults(), page, "isbug"));
		// inprocess matches the task's earlier note to status 2, and omitbugs drops the bug.
		page = page(sid, new String[] { "newstatus", "inprocess", "omitbugs", "on" });
		assertEquals(Arrays.asList(new Object[] { "Parser" }), list(new ListTrackResults(), page, "entrytitle"));
		// A start of 03/11 excludes the task's 03/10 note, and omittasks leaves only the bug.
		page = page(sid, new String[] { "newstatus", "done", "trackstartdate", "03/11/2024", "omittasks", "on" });
		assertEquals(Arrays.asList(new Object[] { "Crash" }), list(new ListTrackResults(), page, "entrytitle"));
	}

	@Test
	public void listTimeline() throws Exception {
		String sid = setUpProject();
		task("Parser", new Integer(0), 1, null);
		// Tasktype 1 makes a deliverable; type 0 and a null type both count as generic tasks.
		task("Release", new Integer(1), 2, null);
		task("Docs", null, 3, null);
		Task[] deliverables = api.getVersionDeliverables(new Integer(1));
		assertEquals(1, deliverables.length);
		assertEquals("Release", deliverables[0].getTitle());
		assertEquals(2, api.getVersionGenericTasks(new Integer(1)).length);

		ListTimeline timeline = new ListTimeline();
		// The option is the version id.
		timeline.setOption("1");
		MockPageContext page = page(sid, null);
		// Rows run from a dates header and the version's bar through a title and bars for each
		// group, ending with a sphere and a marker.
		assertEquals(Arrays.asList(new Object[] { "dates", "bar", "title", "bar", "bar", "title", "sphere", "marker" }),
			list(timeline, page, "timelinetype"));
		timeline = new ListTimeline();
		timeline.setOption("1");
		// Generic tasks come sorted by title, Docs before Parser, followed by the deliverables.
		assertEquals(Arrays.asList(new Object[] { "", "1.0", "Tasks", "Docs", "Parser", "Deliverables", "Release", "" }),
			list(timeline, page, "timelinetitle"));
		// After the loop the page still points at the last entry, the Release task with id 2.
		assertEquals("view_task.jsp", page.getAttribute("entrypage"));
		assertEquals(new Integer(2), page.getAttribute("entryid"));
	}

	@Test
	public void statisticsImage() throws Exception {
		String sid = setUpProject();
		task("Parser", new Integer(0), 5, new Integer(100));
		taskNote(1, 1, "03/03/2024 10:00", 5, 80);

		// The progress chart is written into the response as a JPEG image of 800 by 500 pixels.
		MockPageContext page = run(new GetStatisticsImage(), page(sid, new String[] { "versionid", "1", "stattype", "progress" }));
		MockHttpServletResponse response = (MockHttpServletResponse)page.getResponse();
		assertEquals("image/jpeg", response.getContentType());
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(response.getContentAsByteArray()));
		assertEquals(800, image.getWidth());
		assertEquals(500, image.getHeight());

		task("Docs", new Integer(0), 2, new Integer(100));
		taskNote(2, 1, "03/05/2024 10:00", 0, 10);
		GetStatisticsImage statistics = new GetStatisticsImage();
		// The same instance keeps the y values of its last run, which getYValues returns after the
		// second task is added.
		run(statistics, page(sid, new String[] { "versionid", "1", "stattype", "progress" }));
		assertEquals(Arrays.asList(new Object[] { new Integer(25), new Integer(25), new Integer(62), new Integer(62), new Integer(55) }),
			statistics.getYValues());
		sql("INSERT INTO projectversion (projectid, version) VALUES (1, '2.0')", null);
		// Version 2 has no work items, so the tag reports the no-data message in errorstring.
		page = run(statistics, page(sid, new String[] { "versionid", "2", "stattype", "progress" }));
		assertEquals("There is no data available according to which to calculate statistics", page.getAttribute("errorstring"));
	}
}
