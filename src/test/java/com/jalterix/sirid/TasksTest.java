/*
 * Drives the task tags (add, view, modify, status change, note edit, history, related items,
 * repeating form rows, lists and search) against the emptied in-memory database. data() seeds the
 * admin, Bob, a project with one version, a role, a task category and Bob's address before each
 * test. The task helper adds tasks directly through api, and because ids restart with each emptied
 * database, tests can rely on ids such as task 1 and task 2. Only tests that check mail start a
 * server through mailServer, and they stop it in finally.
 */
package com.jalterix.sirid;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.jalterix.sirid.dbapi.DbApiBean;
import com.jalterix.sirid.dbapi.eb.Task;
import com.jalterix.sirid.dbapi.eb.Tasknote;
import com.jalterix.sirid.tagext.*;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Vector;

import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockPageContext;

import static org.junit.Assert.*;

/**
 * Tasks added, viewed, modified, their status changed and notes modified, history and
 * related items, repeating form rows, lists and search, through the tags as the task pages run them.
 */
public class TasksTest extends TagTestCase {
	/**
	 * Session of user 1, the admin.
	 */
	private String sid;

	/** The admin (1), Bob (2) with an e-mail address, project 1 with version 1, role 1, task category 1. */
	@Before
	public void data() throws Exception {
		// Ids restart when the base class truncates, so the admin is 1 and Bob 2, which the
		// literal ids below rely on.
		api.createAdmin();
		api.addUser("bob", "bob", new Integer(0), "Bob", new Integer(1), "", "", "", "", "", new Integer(0));
		// Month-first format; inputs such as 06/01/2030 and 12/31/2099 rely on it.
		api.putSetting("dateformat", "MM/dd/yyyy");
		DbApiBean.update("INSERT INTO project (name, folderid) VALUES ('Tracker', 0)", null);
		DbApiBean.update("INSERT INTO projectversion (projectid, version, deadline, implementationdate) VALUES (1, '1.0', '', '')", null);
		// Becomes role 1, which responsible rows with extra info 1 refer to, as addTask checks.
		DbApiBean.update("INSERT INTO responsiblerole (description, flags) VALUES ('Assistant', 31)", null);
		DbApiBean.update("INSERT INTO typedsetting (type, name, data) VALUES (2, 'Graphics', '')", null);
		// Bob's address, the recipient of every mail checked here.
		DbApiBean.update("INSERT INTO contactinfo (userid, type, data, active) VALUES (2, 1, 'bob@localhost', 1)", null);
		sid = login(1);
	}

	/** A task of version 1 added by the user, with the given responsible (none: 0) as head responsible. */
	private Integer task(String title, int userid, int responsible, String startdate) throws Exception {
		// With responsible 0 both lists stay empty and the task gets no responsible.
		Vector users = new Vector(), roles = new Vector();
		// Role 0 makes the user head responsible, which modifyTask also reads back through
		// getTaskHeadResponsibles.
		if (responsible != 0) { users.add(new Integer(responsible)); roles.add(new Integer(0)); }
		// The fixed arguments put the task in version 1 with 150 estimated minutes, shown as "2 h
		// 30 min" in viewTask. A startdate holding another task's id makes that task a dependency.
		return new Integer(api.addTask(new Integer(userid), new Integer(1), title, "", new Integer(2), "", new Integer(150), users, roles, new Integer(0), new Integer(0), startdate, new Integer(-1)));
	}

	/**
	 * Maps Task objects to their ids and keeps other values as given, so entity arrays and id
	 * lists compare as Vectors with assertEquals.
	 */
	private Vector ids(Object[] values) throws Exception {
		Vector v = new Vector();
		for (int i = 0; i < values.length; i++) v.add(values[i] instanceof Task ? ((Task)values[i]).getId() : values[i]);
		return v;
	}

	/** A mail server on a free port, named in the settings. */
	private GreenMail mailServer() throws Exception {
		// Binding port 0 asks the system for a free port, which is released at once so GreenMail
		// can bind it.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		// The mail assertions only pass if this property points at the port GreenMail uses.
		System.setProperty("mail.smtp.port", "" + port);
		api.putSetting("mailserver", "localhost");
		GreenMail mail = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		return mail;
	}

	private String mailTo(GreenMail mail, String address) throws Exception {
		// Waits up to 10 seconds for a mail, checks the first recipient and returns the subject
		// for the caller to compare.
		assertTrue(mail.waitForIncomingEmail(10000, 1));
		MimeMessage message = mail.getReceivedMessages()[0];
		assertEquals(address, message.getAllRecipients()[0].toString());
		return message.getSubject();
	}

	@Test
	public void addTask() throws Exception {
		// other becomes task 1, so the task from the form is 2, matching the subject "New task 2".
		Integer other = task("Sketch", 1, 0, "");
		// Bug 1, linked to the new task through taskrelatedbug1.
		DbApiBean.update("INSERT INTO bug (title, projectversionid, status, userid) VALUES ('Crash', 1, 1, 1)", null);
		GreenMail mail = mailServer();
		try {
			// startdatetask names another task as the start condition; the test expects its id in
			// the implementation date checked below.
			MockPageContext page = run(new AddTask(), page(sid, new String[] { "versionid", "1", "tasktitle", "Draw icons", "taskdescription", "Small\nand big",
				"tasktype", "1", "taskimportance", "1", "taskcategory", "1", "taskestimateddurationhours", "2", "taskestimateddurationminutes", "30",
				"startdate", "06/01/2030", "deadline", "07/01/2030", "startdatetask", other.toString(),
				"taskresponsible1", "2", "taskresponsibleextrainfo1", "1", "taskrelatedtask1", other.toString(), "taskrelatedbug1", "1" }));
			assertEquals("", page.getAttribute("errorstring"));
			Task task = api.getTask((Integer)page.getAttribute("id"));
			assertEquals("Draw icons", task.getTitle());
			// Newlines in the description are stored as <br />.
			assertEquals("Small<br />and big", task.getDescription());
			assertEquals(new Integer(1), task.getStatus());
			assertEquals(new Integer(1), task.getTasktype());
			assertEquals(new Integer(1), task.getImportance());
			assertEquals(new Integer(1), task.getCategory());
			// 2 hours and 30 minutes are combined into 150 minutes.
			assertEquals(new Integer(150), task.getEstimated_duration());
			assertEquals("07/01/2030", task.getDeadline());
			assertEquals(other.toString(), task.getImplementationdate());
			// Extra info 1 on Bob's responsible row is stored as role 1.
			assertEquals(new Integer(1), api.getTaskResponsibleRole(task.getId(), new Integer(2)).getId());
			assertEquals(ids(new Object[] { other }), ids(api.getTaskRelatedTasks(task.getId())));
			assertEquals(new Integer(1), api.getTaskRelatedBugs(task.getId())[0].getId());
			// The subject carries the new task's id and title.
			assertEquals("New task 2: Draw icons", mailTo(mail, "bob@localhost"));
		} finally {
			mail.stop();
		}
	}

	@Test
	public void addTaskRefusesAnEmptyTitleAndABadDate() throws Exception {
		MockPageContext page = run(new AddTask(), page(sid, new String[] { "versionid", "1", "tasktitle", "" }));
		assertEquals("The title is required.", page.getAttribute("errorstring"));
		page = run(new AddTask(), page(sid, new String[] { "versionid", "1", "tasktitle", "Icons", "deadline", "next week" }));
		// A deadline that does not parse is refused; neither attempt stores a task.
		assertEquals("The date is not in the correct format.", page.getAttribute("errorstring"));
		assertEquals(0, api.getTasks().length);
	}

	@Test
	public void addTaskRefusesTheSixteenthTaskOfTheTrial() throws Exception {
		// Fifteen tasks added directly through api; the tag then refuses the sixteenth, and the
		// count stays at 15.
		for (int i = 0; i < 15; i++) task("Task " + i, 1, 0, "");
		MockPageContext page = run(new AddTask(), page(sid, new String[] { "versionid", "1", "tasktitle", "One more" }));
		assertTrue(((String)page.getAttribute("errorstring")).startsWith("The limit of your license has been reached."));
		assertEquals(15, api.getTasks().length);
	}

	@Test
	public void viewTask() throws Exception {
		// A start date in the past, so this task reports paststartdate true.
		Integer first = task("Base", 1, 0, "06/01/2000");
		// Starting after first, which is unfinished, gives the dependency flags checked below.
		Integer second = task("Roof", 1, 0, first.toString());
		// The view is expected to turn the bare address into a link.
		api.getTask(second).setDescription("See www.example.com");
		// A status change to 2 with 90 minutes of effort, shown as "In design" and "1 h 30 min".
		api.changeTaskStatus(second, new Integer(1), new Integer(2), "Started", new Integer(90), new Integer(0), new Vector(), new Vector());
		MockPageContext page = run(new GetTaskInformation(), page(sid, new String[] { "taskid", second.toString() }));
		assertEquals("Roof", page.getAttribute("tasktitle"));
		assertEquals("Tracker", page.getAttribute("taskprojectname"));
		assertEquals(api.getUser(new Integer(1)).getName(), page.getAttribute("taskreportername"));
		assertEquals("In design", page.getAttribute("taskstatustext"));
		assertEquals("Medium", page.getAttribute("taskimportancetext"));
		assertEquals("See <a href='http://www.example.com'>www.example.com</a>", page.getAttribute("taskdescription_brs"));
		assertEquals("2 h 30 min", page.getAttribute("taskestimatedduration"));
		assertEquals("1 h 30 min", page.getAttribute("taskeffort"));
		assertEquals(Boolean.TRUE, page.getAttribute("hasdependencytask"));
		assertEquals(first, page.getAttribute("dependencytaskid"));
		assertEquals(Boolean.FALSE, page.getAttribute("isdependencytaskcompleted"));
		// A task whose start depends on another task is not counted as past its start date.
		assertEquals(Boolean.FALSE, page.getAttribute("paststartdate"));
		page = run(new GetTaskInformation(), page(sid, new String[] { "taskid", first.toString() }));
		assertEquals("06/01/2000", page.getAttribute("taskstartdate"));
		assertEquals(Boolean.TRUE, page.getAttribute("paststartdate"));
	}

	@Test
	public void modifyTask() throws Exception {
		Integer id = task("Draw icons", 1, 0, "");
		Integer other = task("Sketch", 1, 0, "");
		GreenMail mail = mailServer();
		try {
			// Hours 3 with no minutes field gives 180 minutes. Responsible extra info 0 makes Bob
			// head responsible, and he is then mailed.
			MockPageContext page = run(new ModifyTask(), page(sid, new String[] { "taskid", id.toString(), "tasktitle", "Draw logos", "taskimportance", "2",
				"deadline", "08/01/2030", "taskestimateddurationhours", "3", "taskresponsible1", "2", "taskresponsibleextrainfo1", "0", "taskrelatedtask1", other.toString() }));
			assertEquals("", page.getAttribute("errorstring"));
			Task task = api.getTask(id);
			assertEquals("Draw logos", task.getTitle());
			assertEquals("08/01/2030", task.getDeadline());
			assertEquals(new Integer(180), task.getEstimated_duration());
			assertEquals(new Integer(2), api.getTaskHeadResponsibles(id)[0].getId());
			assertEquals(ids(new Object[] { other }), ids(api.getTaskRelatedTasks(id)));
			// The audit text lists the modified fields, each with its old and new value.
			String audit = (String)DbApiBean.queryValue("SELECT text2 FROM audit WHERE actionid=6 AND field1=11", null);
			assertTrue(audit, audit.startsWith("The following fields were modified: "));
			assertTrue(audit, audit.indexOf("title: \"Draw icons\" => \"Draw logos\"") != -1);
			// The subject names task 1 with its new title.
			assertEquals("Task 1 modified: Draw logos", mailTo(mail, "bob@localhost"));
		} finally {
			mail.stop();
		}
	}

	@Test
	public void changeTaskStatus() throws Exception {
		// Bob is responsible from the start and must still be after the status change.
		Integer id = task("Icons", 1, 2, "");
		// 1 h 15 min becomes 75 minutes on the history note, together with the comment and work
		// category.
		MockPageContext page = run(new ChangeTaskStatus(), page(sid, new String[] { "taskid", id.toString(), "tasknewstatus", "3", "taskcomment", "Coding now",
			"taskefforthours", "1", "taskeffortminutes", "15", "taskworkcategory", "4" }));
		assertEquals("", page.getAttribute("errorstring"));
		assertEquals(new Integer(3), api.getTask(id).getStatus());
		Tasknote note = api.getTaskHistory(id)[0];
		assertEquals("Coding now", note.getText());
		assertEquals(new Integer(75), note.getEffort());
		assertEquals(new Integer(4), note.getWorkcategory());
		assertEquals(new Integer(2), api.getTaskResponsibles(id)[0].getId());
	}

	@Test
	public void changeTaskStatusRefusesANonNumericEffort() throws Exception {
		Integer id = task("Icons", 1, 0, "");
		// Non-numeric hours are refused before anything is written: no history note, and the
		// status stays 1.
		MockPageContext page = run(new ChangeTaskStatus(), page(sid, new String[] { "taskid", id.toString(), "tasknewstatus", "5", "taskefforthours", "two" }));
		assertEquals("The effort must be a whole number.", page.getAttribute("errorstring"));
		assertEquals(0, api.getTaskHistory(id).length);
		assertEquals(new Integer(1), api.getTask(id).getStatus());
	}

	@Test
	public void modifyTaskNote() throws Exception {
		Integer id = task("Icons", 1, 0, "");
		// changeTaskStatus returns the id of the note it created.
		int note = api.changeTaskStatus(id, new Integer(1), new Integer(2), "Designing", new Integer(60), new Integer(0), new Vector(), new Vector());
		// The edit rewrites the text, the effort (2 h becomes 120) and the new status, and it also
		// moves the task itself to status 5.
		MockPageContext page = run(new ModifyTaskNote(), page(sid, new String[] { "tasknoteid", "" + note, "tasknotecomment", "Designed", "tasknoteefforthours", "2", "taskstatus", "5" }));
		assertEquals("", page.getAttribute("errorstring"));
		Tasknote changed = api.getTaskNote(new Integer(note));
		assertEquals("Designed", changed.getText());
		assertEquals(new Integer(120), changed.getEffort());
		assertEquals(new Integer(5), changed.getNewstatus());
		assertEquals(new Integer(5), api.getTask(id).getStatus());
	}

	@Test
	public void historyAndRelatedItems() throws Exception {
		Integer id = task("Icons", 1, 0, ""), other = task("Sketch", 1, 0, "");
		// The notes are created in reverse and then re-dated, so the history is expected in date
		// order, with "Begun" first despite its higher id.
		int late = api.changeTaskStatus(id, new Integer(1), new Integer(5), "Finished", null, new Integer(0), new Vector(), new Vector());
		int early = api.changeTaskStatus(id, new Integer(1), new Integer(3), "Begun", new Integer(30), new Integer(0), new Vector(), new Vector());
		api.getTaskNote(new Integer(late)).setAdddate("02/01/2030 10:00");
		api.getTaskNote(new Integer(early)).setAdddate("01/01/2030 10:00");
		MockPageContext page = page(sid, new String[] { "taskid", id.toString() });
		assertEquals(Arrays.asList(new Object[] { "Begun", "Finished" }), list(new ListTaskHistory(), page, "taskhistorycomment"));
		// A note with null effort shows as &nbsp;.
		assertEquals(Arrays.asList(new Object[] { "0 h 30 min", "&nbsp;" }), list(new ListTaskHistory(), page, "taskhistoryeffort"));
		DbApiBean.update("INSERT INTO bug (title, projectversionid, status, userid) VALUES ('Crash', 1, 1, 1)", null);
		api.setTaskRelatedBugs(id, ids(new Object[] { new Integer(1) }));
		api.setTaskRelatedTasks(id, ids(new Object[] { other }));
		assertEquals(ids(new Object[] { new Integer(1) }), list(new ListTaskRelatedBugs(), page, "taskrelatedbugid"));
		assertEquals(ids(new Object[] { other }), list(new ListTaskRelatedTasks(), page, "taskrelatedtaskid"));
	}

	@Test
	public void repeatingFormRows() throws Exception {
		// One tag instance serves two row groups by changing its option between runs.
		ProcessRepeating tag = new ProcessRepeating();
		tag.setOption("taskresponsible");
		MockPageContext page = run(tag, page(sid, new String[] { "taskresponsible1", "2", "taskresponsibleextrainfo1", "1",
			"taskresponsible2", "1", "taskresponsibleextrainfo2", "0", "removetaskresponsible1", "Remove" }));
		// Removing row 1 leaves only row 2's values 1 and 0, and the remove button makes the run
		// count as a repeating command.
		assertEquals("1}0{", page.getAttribute("repeatingvalue"));
		assertEquals(Boolean.TRUE, page.getAttribute("isrepeatingcommand"));
		tag.setOption("taskrelatedbug");
		page = run(tag, page(sid, new String[] { "taskrelatedbug1", "4", "addtaskrelatedbug", "Add" }));
		// The add command appends an empty row after the existing value 4.
		assertEquals("4| ", page.getAttribute("repeatingvalue"));
	}

	@Test
	public void listsHonourAccessRights() throws Exception {
		// done gets status 5 below, and the plain version list hides it unless fixed is set.
		Integer mine = task("Mine", 1, 2, ""), others = task("Others", 1, 0, ""), done = task("Done", 1, 2, "");
		api.getTask(done).setStatus(new Integer(5));
		MockPageContext page = page(sid, new String[] { "versionid", "1" });
		assertEquals(ids(new Object[] { mine, others }), list(new ListVersionTasks(), page, "taskid"));
		ListVersionTasks all = new ListVersionTasks();
		all.setFixed(Boolean.TRUE);
		assertEquals(ids(new Object[] { mine, others, done }), list(all, page, "taskid"));
		// With this access value Bob sees only the tasks where he is responsible.
		DbApiBean.update("INSERT INTO accessright (userid, projectid, access) VALUES (2, 1, ?)", new Object[] { new Integer(0x10000) });
		String bob = login(2);
		assertEquals(ids(new Object[] { mine }), list(new ListVersionTasks(), page(bob, new String[] { "versionid", "1" }), "taskid"));
		assertEquals(ids(new Object[] { mine }), list(new ListTasksMinimal(), page(bob, new String[] { "projectid", "1" }), "taskid"));
		ListUserTasks running = new ListUserTasks();
		running.setOption("true");
		// Option "true" keeps only running tasks and drops done.
		assertEquals(ids(new Object[] { mine }), list(running, page(bob, null), "taskid"));
		assertEquals(ids(new Object[] { mine, done }), list(new ListUserTasks(), page(bob, null), "taskid"));
		// With access 0 Bob sees nothing in the version list.
		DbApiBean.update("UPDATE accessright SET access=0", null);
		assertEquals(0, list(new ListVersionTasks(), page(bob, new String[] { "versionid", "1" }), "taskid").size());
	}

	@Test
	public void listsUsedAgainShowNothingToAUserWithoutRights() throws Exception {
		task("Mine", 1, 2, "");
		ListVersionTasks versionTasks = new ListVersionTasks();
		ListTasksMinimal minimal = new ListTasksMinimal();
		assertEquals(1, list(versionTasks, page(sid, new String[] { "versionid", "1" }), "taskid").size());
		assertEquals(1, list(minimal, page(sid, new String[] { "projectid", "1" }), "taskid").size());
		// After doEndTag the same instances serve Bob and must not show the admin's earlier
		// results.
		versionTasks.doEndTag();
		minimal.doEndTag();
		String bob = login(2);
		assertEquals(0, list(versionTasks, page(bob, new String[] { "versionid", "1" }), "taskid").size());
		assertEquals(0, list(minimal, page(bob, new String[] { "projectid", "1" }), "taskid").size());
	}

	@Test
	public void searchTasks() throws Exception {
		// manual is added by Bob, and icons has Bob as responsible.
		Integer icons = task("Draw icons", 1, 2, ""), manual = task("Write manual", 2, 0, "");
		api.getTask(icons).setCategory(new Integer(1));
		api.getTask(manual).setImportance(new Integer(3));
		api.getTask(manual).setStatus(new Integer(3));
		// Each search must match exactly one task; "ICONS" finding "Draw icons" shows text search
		// ignores case.
		String[][] searches = { { "tasktext", "ICONS" }, { "tasktext", "manual", "taskstartdate", "01/01/2000", "taskenddate", "12/31/2099" },
			{ "taskcategory", "1" }, { "taskpriority", "3" }, { "addedby", "2" }, { "responsible", "2" }, { "taskstatus", "3" } };
		Object[] found = { icons, manual, icons, manual, manual, icons, manual };
		for (int i = 0; i < searches.length; i++)
			assertEquals(ids(new Object[] { found[i] }), list(new ListTaskSearchResults(), page(sid, searches[i]), "taskid"));
		// Reused after doEndTag; the category criterion of the first search must not filter the
		// second.
		ListTaskSearchResults search = new ListTaskSearchResults();
		assertEquals(ids(new Object[] { icons }), list(search, page(sid, new String[] { "taskprojectid", "1", "taskcategory", "1" }), "taskid"));
		search.doEndTag();
		assertEquals(ids(new Object[] { manual }), list(search, page(sid, new String[] { "tasktext", "manual" }), "taskid"));
		// A range ending in 2000 leaves out manual, whose start date is empty.
		MockPageContext page = page(sid, new String[] { "tasktext", "manual", "taskstartdate", "01/01/2000", "taskenddate", "12/31/2000" });
		// No match still gives one body pass, on which noresults is true.
		assertEquals(Arrays.asList(new Object[] { Boolean.TRUE }), list(new ListTaskSearchResults(), page, "noresults"));
	}
}
