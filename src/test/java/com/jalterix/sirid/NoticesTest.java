/*
 * Tests the jobs that run without a user request: mail notices on bug creation and status changes,
 * deadline reminders, backups and the update check. Each test gets a GreenMail SMTP server on a
 * port that was free a moment before, and one login so that DoLogin's background thread is
 * running. The test then calls the thread's private static jobs directly through reflection
 * instead of waiting for them. Every test first calls team, which fills the shared fields and
 * settings that bug and status depend on. Results are checked through the api bean, DbApiBean SQL
 * and the messages GreenMail received.
 */
package com.jalterix.sirid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalterix.sirid.dbapi.DbApiBean;
import com.jalterix.sirid.tagext.AddBug;
import com.jalterix.sirid.tagext.ChangeBugStatus;
import com.jalterix.sirid.tagext.DoLogin;
import com.jalterix.sirid.util.DatabaseDumpper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockPageContext;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * What runs by itself: mail notices, the reminder thread's deadline reminders, backups and the
 * update check. GreenMail is the SMTP server, on a free local port.
 */
public class NoticesTest extends TagTestCase {

	/**
	 * Replaced in the failed-mail test when the server restarts, so stop() always stops the live
	 * instance.
	 */
	private GreenMail mail;
	private String admin;
	/**
	 * Ids returned by addUser, kept boxed because the form parameters and SQL parameters below
	 * need them as objects.
	 */
	private Integer bob, carol;

	/** Starts the mail server, and the reminder thread as a login does; waits till its first pass is over. */
	@Before
	public void start() throws Exception {
		// Port 0 makes the OS pick a free port. The socket is closed at once so GreenMail can bind
		// the same number.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		mail = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		// Kept as a system property so the restart in the failed-mail test can read the port back
		// and reuse it.
		System.setProperty("mail.smtp.port", "" + port);
		// A session-less page with no parameters is enough to start the thread; no user logs in
		// here.
		run(new DoLogin(), page(null, null));
		Field sleeping = DoLogin.class.getDeclaredField("isSleeping");
		sleeping.setAccessible(true);
		// Polls every 100 ms for at most 100 rounds, about 10 seconds. The flag is a static field,
		// so it is read with a null target.
		for (int i = 0; i < 100 && !sleeping.getBoolean(null); i++) Thread.sleep(100);
		assertTrue(sleeping.getBoolean(null));
	}

	@After
	public void stop() {
		mail.stop();
	}

	/** Runs a job of the reminder thread's pass: performAutoNotify, performBackup or checkForUpdates. */
	private static void pass(String job) throws Exception {
		// The empty parameter list selects the no-argument overload. invoke with a null target
		// only works because each job is static.
		Method method = DoLogin.class.getDeclaredMethod(job, new Class[0]);
		method.setAccessible(true);
		method.invoke(null, new Object[0]);
	}

	/** Admin, Bob and Carol with e-mail addresses; project 1 with version 1, where Bob and Carol may work. */
	private void team() throws Exception {
		api.createAdmin();
		// createAdmin makes user id 1, so login(1) gives the admin's session id that bug() reports
		// with.
		admin = login(1);
		// Deadlines are parsed in this pattern, which is the same one inDays formats with.
		api.putSetting("dateformat", "MM/dd/yyyy");
		api.putSetting("mailserver", "localhost");
		api.putSetting("mailaccount", "tracker@example.org");
		api.putSetting("disablemailsending", "0");
		// The apostrophes check SQL quoting, both on insert and later in the backup dump.
		DbApiBean.update("INSERT INTO project (name) VALUES (?)", new Object[] { "O'Brien's" });
		DbApiBean.update("INSERT INTO projectversion (projectid, version) VALUES (1, '1.0')", null);
		bob = new Integer(api.addUser("bob", "pw", new Integer(0), "Bob", new Integer(1), "", "", "", "", "", new Integer(0)));
		carol = new Integer(api.addUser("carol", "pw", new Integer(0), "Carol", new Integer(1), "", "", "", "", "", new Integer(0)));
		Integer[] users = { new Integer(1), bob, carol };
		String[] names = { "admin", "bob", "carol" };
		for (int i = 0; i < 3; i++) {
			DbApiBean.update("INSERT INTO contactinfo (userid, type, data, active) VALUES (?, 1, ?, 1)", new Object[] { users[i], names[i] + "@example.org" });
			DbApiBean.update("INSERT INTO accessright (userid, projectid, access) VALUES (?, 1, 32767)", new Object[] { users[i] });
		}
	}

	/** Admin reports a bug: Bob is its head responsible, Carol an observer told only when it is done. */
	private Integer bug(String deadline) throws Exception {
		// A fresh role on every call; its id goes in as Carol's extra info, which is what limits
		// her notices.
		Integer observer = new Integer(api.addRole("Observer", new Integer(8)));
		// The description mixes a quote, a double-quoted word, a newline and a non-ASCII letter.
		// The backup test checks the stored form of this same text.
		MockPageContext page = run(new AddBug(), page(admin, new String[] { "versionid", "1", "bugtitle", "Crash", "bugdescription", "It's \"slow\":\nsee \u00e4",
			"deadline", deadline, "notifyreporter", "on", "bugresponsible1", "" + bob, "bugresponsibleextrainfo1", "0",
			"bugresponsible2", "" + carol, "bugresponsibleextrainfo2", "" + observer }));
		assertEquals("", page.getAttribute("errorstring"));
		return (Integer)page.getAttribute("id");
	}

	/** Bob moves the bug into a new status, with the responsibles the form carries. */
	private void status(int status) throws Exception {
		// Bob is logged in here, so he is the one making the change, and the bug id is always 1.
		MockPageContext page = run(new ChangeBugStatus(), page(login(bob.intValue()), new String[] { "bugid", "1", "bugnewstatus", "" + status,
			"bugresponsible1", "" + bob, "bugresponsibleextrainfo1", "0", "bugresponsible2", "" + carol, "bugresponsibleextrainfo2", "1" }));
		assertEquals("", page.getAttribute("errorstring"));
	}

	private static String recipients(MimeMessage message) throws Exception {
		// Joins every To value with ", ", so a single copy shows the full recipient list.
		return message.getHeader("To", ", ");
	}

	@Test
	public void noticesMailThePeopleTheRolesPickUnlessMailIsDisabled() throws Exception {
		team();
		bug("");
		// Waits until the total count of received messages reaches 1, or the timeout passes.
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		assertEquals("bob@example.org", recipients(mail.getReceivedMessages()[0]));
		assertEquals("New bug 1: Crash", mail.getReceivedMessages()[0].getSubject());

		status(2);  // being fixed: Carol waits for done, Bob made the change
		// Still one message after a second, so neither Carol nor Bob was mailed.
		assertFalse(mail.waitForIncomingEmail(1000, 2));
		status(4);  // fixed: Carol, and the reporter who asked
		assertTrue(mail.waitForIncomingEmail(5000, 2));
		MimeMessage message = mail.getReceivedMessages()[1];
		// One message lists both recipients, Carol first, then the reporter who set
		// notifyreporter.
		assertEquals("carol@example.org, admin@example.org", recipients(message));
		assertEquals("tracker@example.org", message.getFrom()[0].toString());
		assertEquals("Bug 1 status changed: Crash", message.getSubject());
		assertTrue(((String)message.getContent()).indexOf("New status: Fixed") != -1);

		api.putSetting("disablemailsending", "1");
		status(1);
		// Waiting for 4 gives the disabled send room to show up.
		assertFalse(mail.waitForIncomingEmail(1000, 4));
		// The count is 3: Bob's copy of the new-bug mail plus one copy each for Carol and admin of
		// the Fixed notice.
		assertEquals(3, mail.getReceivedMessages().length);  // a copy for each recipient
	}

	/** The date in so many days, as deadlines are stored. */
	private static String inDays(int days) {
		// Based on today's date, so the weekend arithmetic in the reminder test holds on any
		// weekday.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, days);
		return new SimpleDateFormat("MM/dd/yyyy").format(day.getTime());
	}

	@Test
	public void reminderRunMailsTheResponsiblesOnceWhenTheDeadlineIsNear() throws Exception {
		team();
		// Keeps the new-bug notice out of the inbox. Reminders are still mailed later in this test
		// while this stays 1.
		api.putSetting("disablemailsending", "1");
		bug(inDays(9));
		// The task's deadline is tomorrow and it has not been notified; it is inserted with status
		// 3 and no tag.
		DbApiBean.update("INSERT INTO task (title, projectversionid, status, deadline, notified) VALUES ('Manual', 1, 3, ?, 0)", new Object[] { inDays(1) });
		DbApiBean.update("INSERT INTO taskresponsible (taskid, userid, roleid) VALUES (1, ?, 0)", new Object[] { carol });
		api.putSetting("openbugdays", "7");  // any seven days hold a weekend: 9 days with weekends
		api.putSetting("inimplementationtaskdays", "2");
		api.putSetting("useprojectdeadline", "0");
		api.putSetting("excludeweekends", "1");
		// Two passes that must not send: first with auto-notify off, then with it on but the mail
		// server setting empty.
		api.putSetting("useautonotify", "0");
		pass("performAutoNotify");
		api.putSetting("useautonotify", "1");
		api.putSetting("mailserver", "");
		pass("performAutoNotify");
		// Both notified flags are still 0, so neither skipped pass marked anything as done.
		assertEquals("0|0", api.getBug(new Integer(1)).getNotified() + "|" + api.getTask(new Integer(1)).getNotified());

		api.putSetting("mailserver", "localhost");
		// Without weekend exclusion the bug's 7-day window ends on day 7, before its deadline on
		// day 9. The task, due in 1 day, falls inside its 2-day window.
		api.putSetting("excludeweekends", "0");
		pass("performAutoNotify");  // the task only: 7 days without weekends end before the bug's deadline
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		assertEquals("Deadline near for task 1: Manual", mail.getReceivedMessages()[0].getSubject());
		assertEquals("carol@example.org", recipients(mail.getReceivedMessages()[0]));
		// Only the task is marked notified after the mail went out; the bug stays 0.
		assertEquals("0|1", api.getBug(new Integer(1)).getNotified() + "|" + api.getTask(new Integer(1)).getNotified());

		api.putSetting("excludeweekends", "1");
		// With weekends excluded again, 7 working days stretch to at least 9 calendar days and
		// reach the bug. The task is skipped because it is already notified.
		pass("performAutoNotify");
		assertTrue(mail.waitForIncomingEmail(5000, 2));
		MimeMessage message = mail.getReceivedMessages()[1];
		assertEquals("Deadline near for bug 1: Crash", message.getSubject());
		assertEquals("bob@example.org, carol@example.org", recipients(message));
		assertTrue(((String)message.getContent()).indexOf("Deadline: " + inDays(9)) != -1);
		assertEquals(new Integer(1), api.getBug(new Integer(1)).getNotified());
		// A repeat pass must send nothing. The bug mail left 3 copies, so a 4th would mean a
		// second reminder.
		pass("performAutoNotify");
		assertFalse(mail.waitForIncomingEmail(1000, 4));
	}

	@Test
	public void reminderThatCouldNotBeMailedIsSentOnTheNextRun() throws Exception {
		team();
		api.putSetting("disablemailsending", "1");
		bug(inDays(1));
		api.putSetting("useautonotify", "1");
		mail.stop();  // the mail server is down
		// The send fails with the server stopped, and the bug stays unnotified instead of being
		// marked done.
		pass("performAutoNotify");
		assertEquals(new Integer(0), api.getBug(new Integer(1)).getNotified());
		// Same port as before, read back from the property that start() set.
		mail = new GreenMail(new ServerSetup(Integer.parseInt(System.getProperty("mail.smtp.port")), "localhost", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		pass("performAutoNotify");
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		assertEquals("Deadline near for bug 1: Crash", mail.getReceivedMessages()[0].getSubject());
		assertEquals(new Integer(1), api.getBug(new Integer(1)).getNotified());
	}

	/** Every row of every table, a line a row. */
	private static String rows() throws Exception {
		Connection con = DbApiBean.getConnection();
		StringBuffer all = new StringBuffer();
		ResultSet tables = con.getMetaData().getTables(null, "PUBLIC", "%", new String[] { "TABLE" });
		while (tables.next()) {
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery("SELECT * FROM " + tables.getString("TABLE_NAME"));
			while (rs.next()) {
				all.append(tables.getString("TABLE_NAME"));
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) all.append('|').append(rs.getString(i));
				all.append('\n');
			}
			st.close();
		}
		return all.toString();
	}

	@Test
	public void backupDumpReloadsIntoEmptyDatabase() throws Exception {
		team();
		api.putSetting("disablemailsending", "1");
		bug(inDays(9));
		// CR, LF and a backslash must survive being written to the dump and read back.
		DbApiBean.update("UPDATE bug SET environment=? WHERE id=1", new Object[] { "Linux\r\nC:\\tmp" });
		api.putSetting("backupinterval", "2");
		// The last backup is one hour back, while the interval is 2, so this pass must not back
		// up.
		String last = "" + (System.currentTimeMillis() - 3600 * 1000);
		api.putSetting("lastbackupticks", last);
		// Lists the backup folder before any dump is written. listFiles gives null when the folder
		// does not exist, which the loop below allows for.
		File[] before = new File(DatabaseDumpper.BACKUP_FOLDER).listFiles();
		pass("performBackup");
		assertEquals(last, api.getSetting("lastbackupticks"));

		// Three hours back passes the 2 interval, so the next pass writes a dump.
		api.putSetting("lastbackupticks", "" + (System.currentTimeMillis() - 3 * 3600 * 1000));
		// The snapshot is taken before the dump, for comparison after the reload.
		String data = rows();
		pass("performBackup");
		// After a real backup the timestamp is reset to now, which means within the last minute.
		assertTrue(Long.parseLong(api.getSetting("lastbackupticks")) > System.currentTimeMillis() - 60000);
		File dump = null;
		File[] files = new File(DatabaseDumpper.BACKUP_FOLDER).listFiles();
		// The dump is the file that was not in the earlier listing. If several files are new, the
		// last one listed wins.
		for (int i = 0; i < files.length; i++) {
			boolean old = false;
			for (int j = 0; before != null && j < before.length; j++) old |= before[j].equals(files[i]);
			if (!old) dump = files[i];
		}

		// Empties every table in PUBLIC and restarts the identity counters, so the reloaded rows
		// get their original ids back.
		DbApiBean.update("TRUNCATE SCHEMA PUBLIC RESTART IDENTITY AND COMMIT NO CHECK", null);
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(dump), "UTF-8"));
		// Reads the dump as UTF-8 and skips lines starting with "--". Each other line is run as
		// one statement with its last character dropped, so a statement must never span lines.
		for (String line; (line = in.readLine()) != null; ) if (!line.startsWith("--")) DbApiBean.update(line.substring(0, line.length() - 1), null);
		in.close();
		dump.delete();
		// The reloaded rows must equal the snapshot, and the fields below check the escaped
		// characters one by one.
		assertEquals(data, rows());
		assertEquals("O'Brien's", api.getProject(new Integer(1)).getName());
		assertEquals("It's 'slow':<br />see \u00e4", api.getBug(new Integer(1)).getDescription());
		assertEquals("Linux\r\nC:\\tmp", api.getBug(new Integer(1)).getEnvironment());
	}

	private MockPageContext adminLogin() throws Exception {
		// A fresh DoLogin with a real name and password, so the update flag is checked at each
		// login.
		return run(new DoLogin(), page(null, new String[] { "name", "Admin", "password", "Admin", "Login", "Log in" }));
	}

	@Test
	public void updateCheckReportsNewerVersionAtAdminsNextLogin() throws Exception {
		team();
		// The interval is 1 and the last check was two hours ago, so the check is due. No update
		// URL is set yet.
		api.putSetting("updateinterval", "1");
		api.putSetting("lastupdateticks", "" + (System.currentTimeMillis() - 2 * 3600 * 1000));
		pass("checkForUpdates");
		// With no URL the check finds nothing, so the setting is never created and login reports
		// FALSE.
		assertEquals(null, api.getSetting("updateavailable"));
		assertEquals(Boolean.FALSE, adminLogin().getAttribute("updateAvailable"));

		// A local file URI stands in for the update server.
		api.putSetting("updateurl", new File("stubs/update-server/latest-version.txt").toURI().toString());
		api.putSetting("lastupdateticks", "" + (System.currentTimeMillis() - 2 * 3600 * 1000));
		pass("checkForUpdates");
		assertEquals("1", api.getSetting("updateavailable"));
		// The version found is stored, so later checks can tell whether it was already reported.
		assertEquals("1.10", api.getSetting("lastnotifiedversion"));
		assertEquals(Boolean.TRUE, adminLogin().getAttribute("updateAvailable"));
		// The admin login that shows the notice resets the flag to "0", so the next login shows
		// FALSE.
		assertEquals("0", api.getSetting("updateavailable"));
		assertEquals(Boolean.FALSE, adminLogin().getAttribute("updateAvailable"));

		api.putSetting("lastupdateticks", "" + (System.currentTimeMillis() - 2 * 3600 * 1000));
		pass("checkForUpdates");
		// Checking again finds the same version already recorded and leaves the flag at "0".
		assertEquals("0", api.getSetting("updateavailable"));
	}
}
