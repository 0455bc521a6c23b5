package com.jalterix.sirid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalterix.sirid.dbapi.DbApiBean;
import com.jalterix.sirid.tagext.AddOrModifyProjectNote;
import com.jalterix.sirid.tagext.AddProject;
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

	private GreenMail mail;

	/** Starts the mail server, and the reminder thread as a login does; waits till its first pass is over. */
	@Before
	public void start() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		mail = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		System.setProperty("mail.smtp.port", "" + port);
		run(new DoLogin(), page(null, null));
		Field sleeping = DoLogin.class.getDeclaredField("isSleeping");
		sleeping.setAccessible(true);
		for (int i = 0; i < 100 && !sleeping.getBoolean(null); i++) Thread.sleep(100);
		assertTrue(sleeping.getBoolean(null));
	}

	@After
	public void stop() {
		mail.stop();
	}

	/** Runs a job of the reminder thread's pass: performAutoNotify, performBackup or checkForUpdates. */
	private static void pass(String job) throws Exception {
		Method method = DoLogin.class.getDeclaredMethod(job, new Class[0]);
		method.setAccessible(true);
		method.invoke(null, new Object[0]);
	}

	private String admin() throws Exception {
		api.createAdmin();
		api.putSetting("dateformat", "MM/dd/yyyy");
		api.putSetting("mailserver", "localhost");
		api.putSetting("mailaccount", "tracker@example.org");
		api.putSetting("disablemailsending", "0");
		return login(1);
	}

	/** A user with an e-mail address for notices, staff member of project 1. */
	private int developer(String email) throws Exception {
		int id = api.addUser("dev", "pw", new Integer(0), "Dev", new Integer(1), "", "", "", "", "", new Integer(0));
		DbApiBean.update("INSERT INTO contactinfo (userid, type, data, active) VALUES (?, 1, ?, 1)", new Object[] { new Integer(id), email });
		api.addStaffMember(new Integer(1), new Integer(id), "Programmer", new Integer(1), new Integer(1));
		return id;
	}

	private MockPageContext note(String sid, String title) throws Exception {
		return run(new AddOrModifyProjectNote(), page(sid, new String[] { "projectid", "1", "projectnotetitle", title,
			"projectnotetext", "It's done:\nsee \u00e4", "sendnotification", "on", "extraemails", "boss@example.org" }));
	}

	@Test
	public void projectNoteMailsStaffUnlessMailIsDisabled() throws Exception {
		String sid = admin();
		run(new AddProject(), page(sid, new String[] { "projectname", "Alpha", "version", "1.0", "startdate", "03/01/2030", "deadline", "06/30/2030" }));
		developer("dev@example.org");
		assertEquals("", note(sid, "Kickoff").getAttribute("errorstring"));
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		assertEquals(2, mail.getReceivedMessages().length);  // a copy for each recipient
		MimeMessage message = mail.getReceivedMessages()[0];
		assertEquals("Specification of project Alpha changed", message.getSubject());
		assertEquals("boss@example.org, dev@example.org", message.getHeader("To", ", "));
		assertEquals("tracker@example.org", message.getFrom()[0].toString());

		api.putSetting("disablemailsending", "1");
		assertEquals("", note(sid, "Plan").getAttribute("errorstring"));
		assertFalse(mail.waitForIncomingEmail(1000, 3));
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
		String sid = admin();
		api.putSetting("disablemailsending", "1");
		run(new AddProject(), page(sid, new String[] { "projectname", "O'Brien's", "version", "1.0", "startdate", "03/01/2030", "deadline", "06/30/2030" }));
		developer("dev@example.org");
		note(sid, "Kickoff");
		api.putSetting("backupinterval", "2");
		String last = "" + (System.currentTimeMillis() - 3600 * 1000);
		api.putSetting("lastbackupticks", last);
		File[] before = new File(DatabaseDumpper.BACKUP_FOLDER).listFiles();
		pass("performBackup");
		assertEquals(last, api.getSetting("lastbackupticks"));

		api.putSetting("lastbackupticks", "" + (System.currentTimeMillis() - 3 * 3600 * 1000));
		String data = rows();
		pass("performBackup");
		assertTrue(Long.parseLong(api.getSetting("lastbackupticks")) > System.currentTimeMillis() - 60000);
		File dump = null;
		File[] files = new File(DatabaseDumpper.BACKUP_FOLDER).listFiles();
		for (int i = 0; i < files.length; i++) {
			boolean old = false;
			for (int j = 0; before != null && j < before.length; j++) old |= before[j].equals(files[i]);
			if (!old && (dump == null || files[i].lastModified() > dump.lastModified())) dump = files[i];
		}

		DbApiBean.update("TRUNCATE SCHEMA PUBLIC RESTART IDENTITY AND COMMIT NO CHECK", null);
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(dump), "UTF-8"));
		for (String line; (line = in.readLine()) != null; ) if (!line.startsWith("--")) DbApiBean.update(line.substring(0, line.length() - 1), null);
		in.close();
		dump.delete();
		assertEquals(data, rows());
		assertEquals("O'Brien's", api.getProject(new Integer(1)).getName());
	}

	private MockPageContext adminLogin() throws Exception {
		return run(new DoLogin(), page(null, new String[] { "name", "Admin", "password", "Admin", "Login", "Log in" }));
	}

	@Test
	public void updateCheckReportsNewerVersionAtAdminsNextLogin() throws Exception {
		admin();
		api.putSetting("updateinterval", "1");
		api.putSetting("lastupdateticks", "" + (System.currentTimeMillis() - 2 * 3600 * 1000));
		pass("checkForUpdates");
		assertEquals(null, api.getSetting("updateavailable"));
		assertEquals(Boolean.FALSE, adminLogin().getAttribute("updateAvailable"));

		api.putSetting("updateurl", new File("stubs/update-server/latest-version.txt").toURI().toString());
		api.putSetting("lastupdateticks", "" + (System.currentTimeMillis() - 2 * 3600 * 1000));
		pass("checkForUpdates");
		assertEquals("1", api.getSetting("updateavailable"));
		assertEquals("1.10", api.getSetting("lastnotifiedversion"));
		assertEquals(Boolean.TRUE, adminLogin().getAttribute("updateAvailable"));
		assertEquals("0", api.getSetting("updateavailable"));
		assertEquals(Boolean.FALSE, adminLogin().getAttribute("updateAvailable"));

		api.putSetting("lastupdateticks", "" + (System.currentTimeMillis() - 2 * 3600 * 1000));
		pass("checkForUpdates");
		assertEquals("0", api.getSetting("updateavailable"));
	}
}
