/*
 * Tests bug reporting, viewing, changing and listing by running the tag handlers through the run,
 * page and list helpers that this class inherits, then reading results back through api and
 * DbApiBean. Before each test, setUp creates the admin and logs in as user 1. It also adds one
 * project with one version, two ordinary users and a month-first date format. The bug and right
 * helpers write bugs and access rights straight into the tables. Some tests reuse one tag instance
 * after doEndTag to check that a second run sees only the new request and user.
 */
package com.jalterix.sirid;

import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.jalterix.sirid.dbapi.DbApiBean;
import com.jalterix.sirid.dbapi.eb.Bug;
import com.jalterix.sirid.dbapi.eb.Bugnote;
import com.jalterix.sirid.tagext.*;
import com.jalterix.util.LanguageManager;

import java.util.Arrays;
import java.util.Vector;

import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockPageContext;

/**
 * Bugs: report, view, modify, status changes and notes, history, related items, lists, search,
 * repeating form rows and columns, driven through their tags.
 */
public class BugsTest extends TagTestCase {
	/**
	 * Login value from login(1), passed to page() so every tag runs as the admin, user 1.
	 */
	private String admin;
	/**
	 * Ids of the project, its version and the two ordinary users, taken from the inserts in setUp.
	 */
	private Integer projectid, versionid, bob, carol;

	@Before
	public void setUp() throws Exception {
		// Must run first, because login(1) and the reporter checks depend on the admin existing as
		// user 1.
		api.createAdmin();
		admin = login(1);
		// DbApiBean.update returns the id of the inserted row, which becomes the project id used
		// by every fixture below.
		projectid = new Integer(DbApiBean.update("INSERT INTO project (name) VALUES (?)", new Object[] { "Alpha" }));
		versionid = new Integer(DbApiBean.update("INSERT INTO projectversion (projectid, version) VALUES (?, ?)", new Object[] { projectid, "1.0" }));
		bob = new Integer(api.addUser("bob", "pw", new Integer(0), "Bob", new Integer(1), "", "", "", "", "", new Integer(0)));
		carol = new Integer(api.addUser("carol", "pw", new Integer(0), "Carol", new Integer(1), "", "", "", "", "", new Integer(0)));
		// Stored dates are month-first whatever this setting says: tests that switch formats still
		// expect deadlines such as 12/31/2030 when reading back.
		api.putSetting("dateformat", "MM/dd/yyyy");
	}

	/**
	 * Looks up the English text for an error key, so assertions compare against the same string
	 * the tags put into errorstring.
	 */
	private static String error(String key) {
		return LanguageManager.getString(new Integer(1), "error", key);
	}

	/** A bug of the version with head responsible and status as given. */
	private Integer bug(String title, Integer responsible, int status) throws Exception {
		// Parallel vectors of responsible user ids and their role ids; role 0 is what the report
		// test sends for the user who becomes head responsible.
		Vector ids = new Vector(), roles = new Vector();
		if (responsible != null) { ids.add(responsible); roles.add(new Integer(0)); }
		// Reporter is user 1 and priority is 3. The status is then overwritten by SQL, so a test
		// gets any status without calling changeBugStatus, which would also add a history note.
		Integer id = new Integer(api.addBug(new Integer(1), versionid, title, "", "", "", "", new Integer(3), "", ids, roles, new Integer(0), new Integer(-1)));
		DbApiBean.update("UPDATE bug SET status=? WHERE id=?", new Object[] { new Integer(status), id });
		return id;
	}

	/**
	 * Gives userid an access value on the single project; the list test uses it to let bob see his
	 * bug.
	 */
	private void right(Integer userid, int access) throws Exception {
		DbApiBean.update("INSERT INTO accessright (userid, projectid, access) VALUES (?, ?, ?)", new Object[] { userid, projectid, new Integer(access) });
	}

	@Test
	public void reportStoresTheBugWithResponsiblesAndRelatedItemsAndMailsTheHeadResponsible() throws Exception {
		// Uses a dynamic port so the SMTP server does not clash with one already listening; the
		// chosen port is passed on through the mail.smtp.port system property.
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mail.start();
		try {
			System.setProperty("mail.smtp.port", "" + mail.getSmtp().getPort());
			api.putSetting("mailserver", "localhost");
			api.putSetting("mailaccount", "tracker@example.org");
			// Sending must be enabled, or waitForIncomingEmail below times out and the test fails.
			api.putSetting("disablemailsending", "0");
			// Under this format the form's deadline is typed day-first (31.12.2030), yet it is
			// read back below as 12/31/2030.
			api.putSetting("dateformat", "dd.MM.yyyy");
			// Active contact of type 1 gives bob an address; carol has none, so exactly one
			// message is expected.
			DbApiBean.update("INSERT INTO contactinfo (userid, type, data, active) VALUES (?, 1, ?, 1)", new Object[] { bob, "bob@example.org" });
			Integer role = new Integer(DbApiBean.update("INSERT INTO responsiblerole (description, flags) VALUES (?, 0)", new Object[] { "Tester" }));
			Integer category = new Integer(DbApiBean.update("INSERT INTO typedsetting (type, name) VALUES (1, ?)", new Object[] { "GUI" }));
			// An existing bug and task, linked below as the new bug's related items.
			Integer other = bug("Older", null, 1);
			Integer task = new Integer(DbApiBean.update("INSERT INTO task (title, projectversionid, status) VALUES (?, ?, 1)", new Object[] { "Task", versionid }));
			// Responsibles come as numbered fields: bob with extra info 0 becomes head responsible
			// with no role, and carol gets the Tester role id.
			MockPageContext page = run(new AddBug(), page(admin, new String[] { "versionid", "" + versionid,
				"bugtitle", "Crash on save", "bugdescription", "It <b>crashes</b>", "bughowtorepeat", "Save", "bugenvironment", "Linux",
				"bugsuggestedfix", "Check", "bugpriority", "2", "bugcategory", "" + category, "deadline", "31.12.2030",
				"bugresponsible1", "" + bob, "bugresponsibleextrainfo1", "0", "bugresponsible2", "" + carol, "bugresponsibleextrainfo2", "" + role,
				"bugrelatedbug1", "" + other, "bugrelatedtask1", "" + task }));
			assertEquals("", page.getAttribute("errorstring"));
			Integer id = (Integer)page.getAttribute("id");
			Bug bug = api.getBug(id);
			assertEquals("Crash on save", bug.getTitle());
			// The description is escaped on store, so '<' becomes &lt; while '>' stays as typed.
			assertEquals("It &lt;b>crashes&lt;/b>", bug.getDescription());
			assertEquals("Save|Linux|Check", bug.getHowtorepeat() + "|" + bug.getEnvironment() + "|" + bug.getSuggestedfix());
			// A new report starts at status 1 and keeps priority 2 from the form.
			assertEquals("1|2|12/31/2030", bug.getStatus() + "|" + bug.getPriority() + "|" + bug.getDeadline());
			assertEquals(category, bug.getCategory());
			assertEquals(versionid, bug.getProjectversionid());
			assertEquals(bob, api.getBugHeadResponsibles(id)[0].getId());
			assertEquals(2, api.getBugResponsibles(id).length);
			assertNull(api.getBugResponsibleRole(id, bob));
			assertEquals("Tester", api.getBugResponsibleRole(id, carol).getDescription());
			assertEquals(other, api.getBugRelatedBugs(id)[0].getId());
			assertEquals(task, api.getBugRelatedTasks(id)[0].getId());
			// Waits up to 5000 ms for the single notification to the head responsible.
			assertTrue(mail.waitForIncomingEmail(5000, 1));
			MimeMessage[] sent = mail.getReceivedMessages();
			assertEquals(1, sent.length);
			assertEquals("bob@example.org", sent[0].getAllRecipients()[0].toString());
			assertTrue(sent[0].getSubject().indexOf("Crash on save") != -1);
		} finally {
			// Runs in finally so the SMTP server stops even when an assertion fails.
			mail.stop();
		}
	}

	@Test
	public void reportTakesATwoDigitYearInTheYearFirstFormats() throws Exception {
		// Pairs each year-first format with a two-digit-year deadline. For example, 30-12-31 under
		// yyyy-MM-dd must resolve to 2030 and read back as 12/31/2030.
		String[] formats = { "yyyy-MM-dd", "yyyy/MM/dd" }, deadlines = { "30-12-31", "30/12/31" };
		for (int i = 0; i < formats.length; i++) {
			api.putSetting("dateformat", formats[i]);
			MockPageContext page = run(new AddBug(), page(admin, new String[] { "versionid", "" + versionid, "bugtitle", "Late", "deadline", deadlines[i] }));
			assertEquals("", page.getAttribute("errorstring"));
			assertEquals("12/31/2030", api.getBug((Integer)page.getAttribute("id")).getDeadline());
		}
	}

	@Test
	public void reportRefusesEmptyTitleBadDeadlineAndTheSixteenthBug() throws Exception {
		// An empty title is refused before anything is stored.
		MockPageContext page = run(new AddBug(), page(admin, new String[] { "versionid", "" + versionid, "bugtitle", "" }));
		assertEquals(error("title_required"), page.getAttribute("errorstring"));
		page = run(new AddBug(), page(admin, new String[] { "versionid", "" + versionid, "bugtitle", "Late", "deadline", "someday" }));
		assertEquals(error("deadline_incorrect"), page.getAttribute("errorstring"));
		// Neither refused report may leave a row behind.
		assertEquals(0, api.getBugs().length);
		// Fifteen bugs reach the limit, so the sixteenth report gets the license message and the
		// count stays at 15.
		for (int i = 0; i < 15; i++) bug("Bug " + i, null, 1);
		page = run(new AddBug(), page(admin, new String[] { "versionid", "" + versionid, "bugtitle", "One too many" }));
		assertTrue(((String)page.getAttribute("errorstring")).startsWith(error("license_restriction") + " (Shareware version"));
		assertEquals(15, api.getBugs().length);
	}

	@Test
	public void viewShowsWordsAndDatesInTheUsersFormatAndTimeZone() throws Exception {
		api.putSetting("dateformat", "dd.MM.yyyy");
		// Time zone 2 moves the stored 10:00 add date to 12:00 on display, that is two hours.
		api.putSetting("timezone", "2");
		Integer id = bug("Crash", bob, 1);
		// Dates are written directly in their stored month-first form so the displayed form can be
		// checked.
		DbApiBean.update("UPDATE bug SET adddate=?, priority=2, deadline=? WHERE id=?", new Object[] { "01/15/2024 10:00", "12/31/2030", id });
		// Changes status to 2 with 90 minutes of effort; the view shows status 2 as Being fixed
		// and the effort as 1 h 30 min.
		api.changeBugStatus(id, new Integer(1), new Integer(2), "Working", new Integer(90), new Integer(0), null, null);
		MockPageContext page = run(new GetBugInformation(), page(admin, new String[] { "bugid", "" + id }));
		assertEquals("Crash|Alpha|1.0|" + api.getUser(new Integer(1)).getName(), page.getAttribute("bugtitle") + "|" + page.getAttribute("bugprojectname")
			+ "|" + page.getAttribute("bugprojectversion") + "|" + page.getAttribute("bugreportername"));
		assertEquals("Being fixed|High", page.getAttribute("bugstatustext") + "|" + page.getAttribute("bugprioritytext"));
		assertEquals("15.01.2024 12:00", page.getAttribute("bugadddate"));
		assertEquals("31.12.2030", page.getAttribute("bugdeadline"));
		assertEquals("1 h 30 min", page.getAttribute("bugeffort"));
		// carol holds no access right to the project, so the same view sets bugnoaccess.
		page = run(new GetBugInformation(), page(login(carol.intValue()), new String[] { "bugid", "" + id }));
		assertEquals(Boolean.TRUE, page.getAttribute("bugnoaccess"));
	}

	@Test
	public void modifyChangesFieldsResponsiblesAndRelatedItemsAndAuditsTheDifferences() throws Exception {
		Integer other = bug("Other", null, 1);
		Integer id = bug("Crash", bob, 1);
		api.setBugRelatedBugs(id, new Vector(Arrays.asList(new Integer[] { other })));
		// Pins modifydate to a known value so the audit text can show its old value.
		DbApiBean.update("UPDATE bug SET modifydate=? WHERE id=?", new Object[] { "01/01/2020 10:00", id });
		// The form names only carol as responsible and sends no related bugs, so bob and the link
		// to other are removed.
		MockPageContext page = run(new ModifyBug(), page(admin, new String[] { "bugid", "" + id, "bugtitle", "Crash on load",
			"bugpriority", "1", "bugresponsible1", "" + carol, "bugresponsibleextrainfo1", "0" }));
		assertEquals("", page.getAttribute("errorstring"));
		Bug bug = api.getBug(id);
		assertEquals("Crash on load", bug.getTitle());
		assertEquals(new Integer(1), bug.getPriority());
		assertEquals(1, api.getBugResponsibles(id).length);
		assertEquals(carol, api.getBugHeadResponsibles(id)[0].getId());
		assertEquals(0, api.getBugRelatedBugs(id).length);
		// The modify summary is stored in text2 of an actionid 6 audit row whose field2 is the bug
		// id.
		String audited = (String)DbApiBean.queryValue("SELECT text2 FROM audit WHERE actionid=6 AND field2=?", new Object[] { id });
		// The new modifydate is the current time, so only the text's start and end are checked and
		// its middle is left free.
		assertTrue(audited, audited.startsWith("The following fields were modified: modifydate, priority and title. priority: \"3\" => \"1\"; modifydate: \"01/01/2020 10:00\""));
		assertTrue(audited, audited.endsWith("title: \"Crash\" => \"Crash on load\""));
	}

	@Test
	public void changeStatusAddsANoteAndRefusesANonNumericEffort() throws Exception {
		Integer id = bug("Crash", bob, 1);
		// Effort comes as separate hours and minutes: 1 h 30 min is stored as fixing_time 90, and
		// the note records user 1.
		MockPageContext page = run(new ChangeBugStatus(), page(admin, new String[] { "bugid", "" + id, "bugnewstatus", "4",
			"bugcomment", "Done", "bugefforthours", "1", "bugeffortminutes", "30", "bugworkcategory", "3" }));
		assertEquals("", page.getAttribute("errorstring"));
		Bugnote[] notes = api.getBugHistory(id);
		assertEquals(1, notes.length);
		assertEquals("Done|4|90|3|1", notes[0].getText() + "|" + notes[0].getNewstatus() + "|" + notes[0].getFixing_time()
			+ "|" + notes[0].getWorkcategory() + "|" + notes[0].getUserid());
		assertEquals(new Integer(4), api.getBug(id).getStatus());
		// Moving the bug to status 4 keeps its responsibles.
		assertEquals(bob, api.getBugResponsibles(id)[0].getId());
		// A non-numeric hours field is refused before anything is written, so the note count and
		// the status stay unchanged.
		page = run(new ChangeBugStatus(), page(admin, new String[] { "bugid", "" + id, "bugnewstatus", "1", "bugefforthours", "an hour" }));
		assertEquals(error("effort_must_be_integer"), page.getAttribute("errorstring"));
		assertEquals(1, api.getBugHistory(id).length);
		assertEquals(new Integer(4), api.getBug(id).getStatus());
	}

	@Test
	public void modifyNoteChangesItsTextEffortAndTheBugsStatus() throws Exception {
		Integer id = bug("Crash", bob, 1);
		// changeBugStatus returns the id of the note it created.
		Integer note = new Integer(api.changeBugStatus(id, new Integer(1), new Integer(4), "Done", new Integer(30), new Integer(0), null, null));
		// Blank minutes count as zero, so 2 hours gives 120; bugstatus also sets the bug's own
		// status to 2.
		MockPageContext page = run(new ModifyBugNote(), page(admin, new String[] { "bugnoteid", "" + note, "bugnotecomment", "Not quite",
			"bugnoteefforthours", "2", "bugnoteeffortminutes", "", "bugnoteworkcategory", "5", "bugstatus", "2" }));
		assertEquals("", page.getAttribute("errorstring"));
		Bugnote bugnote = api.getBugNote(note);
		assertEquals("Not quite|120|5|2", bugnote.getText() + "|" + bugnote.getFixing_time() + "|" + bugnote.getWorkcategory() + "|" + bugnote.getNewstatus());
		assertEquals(new Integer(2), api.getBug(id).getStatus());
	}

	@Test
	public void historyAndRelatedBugsAndTasksAreListed() throws Exception {
		Integer id = bug("Crash", bob, 1);
		Integer other = bug("Other", null, 1);
		Integer task = new Integer(DbApiBean.update("INSERT INTO task (title, projectversionid, status) VALUES (?, ?, 1)", new Object[] { "Task", versionid }));
		api.changeBugStatus(id, new Integer(1), new Integer(2), "Started", null, new Integer(0), null, null);
		// The second change carries new status 0 with only a comment; history lists both notes in
		// the order they were added.
		api.changeBugStatus(id, new Integer(1), new Integer(0), "A comment", null, new Integer(0), null, null);
		api.setBugRelatedBugs(id, new Vector(Arrays.asList(new Integer[] { other })));
		api.setBugRelatedTasks(id, new Vector(Arrays.asList(new Integer[] { task })));
		String[] params = new String[] { "bugid", "" + id };
		// Each list call runs a fresh tag and collects the named attribute from every loop pass.
		assertEquals("[Started, A comment]", list(new ListBugHistory(), page(admin, params), "bughistorycomment").toString());
		assertEquals("[1, 1]", list(new ListBugHistory(), page(admin, params), "bughistorymodifierid").toString());
		assertEquals("[" + other + "]", list(new ListBugRelatedBugs(), page(admin, params), "bugrelatedbugid").toString());
		assertEquals("[" + task + "]", list(new ListBugRelatedTasks(), page(admin, params), "bugrelatedtaskid").toString());
	}

	@Test
	public void listsShowOpenOrFixedBugsWithinTheUsersRights() throws Exception {
		Integer open = bug("Open one", bob, 1), fixed = bug("Fixed one", bob, 4), carols = bug("Carol's", carol, 2);
		String[] version = new String[] { "versionid", "" + versionid };
		// Without setFixed, the version list leaves out the status 4 bug.
		assertEquals("[" + open + ", " + carols + "]", list(new ListVersionBugs(), page(admin, version), "bugid").toString());
		ListVersionBugs all = new ListVersionBugs();
		all.setFixed(Boolean.TRUE);
		MockPageContext page = page(admin, version);
		assertEquals("[" + open + ", " + fixed + ", " + carols + "]", list(all, page, "bugid").toString());
		// After the loop the page still holds the last row's attributes, here the head responsible
		// of the third bug.
		assertEquals("Carol", page.getAttribute("bugheadresponsibles"));
		String bobsid = login(bob.intValue());
		// bob has no access right yet, so he sees nothing even though he is responsible for two
		// bugs.
		assertEquals("[]", list(new ListVersionBugs(), page(bobsid, version), "bugid").toString());
		right(bob, 0x20000);
		// With the right he sees only his open bug; carol's bug stays out of his list.
		assertEquals("[" + open + "]", list(new ListVersionBugs(), page(bobsid, version), "bugid").toString());
		ListUserBugs mine = new ListUserBugs();
		// Option true leaves out the fixed bug; without the option, both of bob's bugs are listed.
		mine.setOption("true");
		assertEquals("[" + open + "]", list(mine, page(bobsid, null), "bugid").toString());
		assertEquals("[" + open + ", " + fixed + "]", list(new ListUserBugs(), page(bobsid, null), "bugid").toString());
		ListBugsMinimal minimal = new ListBugsMinimal();
		// The option is taken as a project id.
		minimal.setOption("" + projectid);
		assertEquals("[" + open + "]", list(minimal, page(bobsid, null), "bugid").toString());
		minimal = new ListBugsMinimal();
		minimal.setFixed(Boolean.TRUE);
		// Without an option, the tag reads projectid from the request.
		assertEquals("[" + open + ", " + fixed + ", " + carols + "]", list(minimal, page(admin, new String[] { "projectid", "" + projectid }), "bugid").toString());
	}

	@Test
	public void listsUsedAgainShowNothingToAUserWithoutRights() throws Exception {
		bug("Open one", bob, 1);
		String[] version = new String[] { "versionid", "" + versionid };
		ListVersionBugs versionBugs = new ListVersionBugs();
		ListBugsMinimal minimal = new ListBugsMinimal();
		minimal.setOption("" + projectid);
		assertEquals(1, list(versionBugs, page(admin, version), "bugid").size());
		assertEquals(1, list(minimal, page(admin, null), "bugid").size());
		// Ends both tags so the same instances can be rerun under bob's login, which must return
		// no rows carried over from the admin's run.
		versionBugs.doEndTag();
		minimal.doEndTag();
		String bobsid = login(bob.intValue());
		assertEquals("[]", list(versionBugs, page(bobsid, version), "bugid").toString());
		assertEquals("[]", list(minimal, page(bobsid, null), "bugid").toString());
	}

	@Test
	public void searchFindsByTextDatesAndFieldsAndSaysWhenNothingMatches() throws Exception {
		Integer crash = bug("Crash on save", bob, 1), slow = bug("Slow start", carol, 2);
		// Only slow gets a March add date, so the date range picks it alone.
		DbApiBean.update("UPDATE bug SET adddate=? WHERE id=?", new Object[] { "03/10/2024 10:00", slow });
		// The text search ignores case: CRASH finds "Crash on save".
		assertEquals("[" + crash + "]", list(new ListSearchResults(), page(admin, new String[] { "bugtext", "CRASH" }), "bugid").toString());
		assertEquals("[" + slow + "]", list(new ListSearchResults(), page(admin, new String[] { "bugstartdate", "03/01/2024", "bugenddate", "03/31/2024" }), "bugid").toString());
		assertEquals("[" + slow + "]", list(new ListSearchResults(), page(admin, new String[] { "bugstatus", "2" }), "bugid").toString());
		assertEquals("[" + crash + "]", list(new ListSearchResults(), page(admin, new String[] { "responsible", "" + bob }), "bugid").toString());
		// Both bugs were added by user 1 with priority 3, so both match.
		assertEquals("[" + crash + ", " + slow + "]", list(new ListSearchResults(), page(admin, new String[] { "addedby", "1", "bugpriority", "3" }), "bugid").toString());
		// When nothing matches, the loop still yields one pass with noresults set to true.
		assertEquals("[true]", list(new ListSearchResults(), page(admin, new String[] { "bugtext", "nothing like it" }), "noresults").toString());
	}

	@Test
	public void searchByProjectAndCategoryAndThenAnotherSearchWithTheSameTag() throws Exception {
		Integer crash = bug("Crash on save", bob, 1), slow = bug("Slow start", carol, 2);
		// Category 2 is set on crash only.
		DbApiBean.update("UPDATE bug SET category=2 WHERE id=?", new Object[] { crash });
		ListSearchResults search = new ListSearchResults();
		assertEquals("[" + crash + "]", list(search, page(admin, new String[] { "bugprojectid", "" + projectid, "bugcategory", "2" }), "bugid").toString());
		// After doEndTag the same instance must drop the project and category filters, so the next
		// search matches on text alone.
		search.doEndTag();
		assertEquals("[" + slow + "]", list(search, page(admin, new String[] { "bugtext", "slow" }), "bugid").toString());
	}

	@Test
	public void repeatingRowsAreAddedAndRemovedKeepingWhatWasTyped() throws Exception {
		ProcessRepeating rows = new ProcessRepeating();
		// The option names the field prefix the repeating rows use.
		rows.setOption("bugresponsible");
		MockPageContext page = run(rows, page(admin, new String[] { "bugresponsible1", "" + bob, "bugresponsibleextrainfo1", "0",
			"bugresponsible2", "" + carol, "bugresponsibleextrainfo2", "5", "removebugresponsible1", "Remove" }));
		// Removing row 1 leaves only carol's row, with extra info 5, in repeatingvalue.
		assertEquals(carol + "}5{", page.getAttribute("repeatingvalue"));
		// Add keeps bob's typed row, appends an empty one and marks the request as a repeating
		// command.
		page = run(rows, page(admin, new String[] { "bugresponsible1", "" + bob, "addbugresponsible", "Add" }));
		assertEquals(bob + "| ", page.getAttribute("repeatingvalue"));
		assertEquals(Boolean.TRUE, page.getAttribute("isrepeatingcommand"));
	}

	@Test
	public void columnsAreChosenOrderedSizedAndKeptPerUserAndPage() throws Exception {
		// Fields are prefixed with the page name: show_ picks columns, width_ sizes them, sortby
		// names the default column and save stores the result.
		MockPageContext page = run(new ProcessColumnAction(), page(admin, new String[] { "gpage", "bugs.jsp", "bugs.jspsortby", "bugtitle",
			"bugs.jspshow_bugid", "on", "bugs.jspshow_bugtitle", "on", "bugs.jspwidth_bugid", "40", "bugs.jspwidth_bugtitle", "300",
			"bugs.jspup_bugtitle", "Up", "save", "Save" }));
		assertEquals("Settings saved.", page.getAttribute("errorstring"));
		ListColumns columns = new ListColumns();
		columns.setPage("bugs.jsp");
		page = page(admin, null);
		// Saved settings bring back the two shown columns; columnwidth keeps the last column's 300
		// after the loop.
		assertEquals("[bugid, bugtitle]", list(columns, page, "columnname").toString());
		assertEquals(new Integer(300), page.getAttribute("columnwidth"));
		GetColumnInformation information = new GetColumnInformation();
		information.setPage("bugs.jsp");
		page = run(information, page(admin, null));
		// The total width is the sum of the column widths, 40 + 300 = 340.
		assertEquals("bugtitle|340", page.getAttribute("defaultcolumn") + "|" + page.getAttribute("columntotalwidth"));
		columns = new ListColumns();
		// A page request parameter chooses the page; after doEndTag the reused tag must read
		// bugs.jsp, not the earlier tasks.jsp.
		list(columns, page(admin, new String[] { "page", "tasks.jsp" }), "columnname");
		columns.doEndTag();
		assertEquals("[bugid, bugtitle]", list(columns, page(admin, new String[] { "page", "bugs.jsp" }), "columnname").toString());
		information = new GetColumnInformation();
		run(information, page(admin, new String[] { "page", "tasks.jsp" }));
		assertEquals("bugtitle", run(information, page(admin, new String[] { "page", "bugs.jsp" })).getAttribute("defaultcolumn"));
		// The columns were saved for user 1 only, so user 2 has no value under this key.
		assertNull(api.getUserSetting(new Integer(2), "column_bugs.jsp_names"));
	}
}
