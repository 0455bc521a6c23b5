/*
 * Drives the account and administration tags against the database and checks page attributes,
 * stored rows, audit entries and the SessionManager store after each run. Most tests start with
 * api.createAdmin, so user id 1 is the administrator, who logs in as Admin with password Admin,
 * and login(1) gives that user's session id for later pages. Error messages are compared with the
 * English strings from LanguageManager, so the expected texts come from the language file. Login
 * tests set the remote address on the mock request because failures are counted and blocked by
 * address.
 */
package com.jalterix.sirid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalterix.sirid.dbapi.DbApiBean;
import com.jalterix.sirid.tagext.*;
import com.jalterix.sirid.util.NethraHelper;
import com.jalterix.util.LanguageManager;
import com.jalterix.util.SessionManager;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import javax.servlet.jsp.tagext.Tag;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

/**
 * Accounts and administration: first run, login, settings, users, groups, roles and templates,
 * audit and resources, driven through their tags as the pages drive them.
 */
public class AccountsTest extends TagTestCase {

	/**
	 * Looks up an English message (language id 1) in the error bundle; LanguageManager.getString
	 * tries the default language next and then gives an empty string, so a key missing from the
	 * file yields an empty string.
	 */
	private static String error(String key) {
		return LanguageManager.getString(new Integer(1), "error", key);
	}

	/**
	 * Reads the query's value as an int; it is used both for COUNT(*) results and for single
	 * numeric columns such as pagerequests or access.
	 */
	private static int count(String sql, Object[] params) throws Exception {
		return DbApiBean.queryInt(sql, params);
	}

	/** Logs in from the given address as DoLogin does from index.jsp. */
	private MockPageContext doLogin(String name, String password, String address) throws Exception {
		// Sends the login form fields, including the Login button value, through page(null, ...);
		// the address is set next because the ban rules key on it.
		MockPageContext page = page(null, new String[] { "name", name, "password", password, "Login", "Log in" });
		((MockHttpServletRequest)page.getRequest()).setRemoteAddr(address);
		return run(new DoLogin(), page);
	}

	/**
	 * The first run stores the default settings, an Admin account of type 1 and five position
	 * templates; a second run reports isfirstrun false and adds no users or templates.
	 */
	@Test
	public void firstRunStoresDefaultsAndAdminOnce() throws Exception {
		MockPageContext page = run(new SetDefaultSettings(), page(null, null));
		assertEquals(Boolean.TRUE, page.getAttribute("isfirstrun"));
		assertEquals("1", api.getSetting("defaultset"));
		assertEquals("30", api.getSetting("bantime"));
		assertEquals(new Integer(1), api.getUser("Admin", "Admin").getType());
		assertFalse(api.isUserInfoValid("Example user", "s12zjkk5ap"));
		// The counts are taken after the first run so that the second run can be checked against
		// them.
		int users = count("SELECT COUNT(*) FROM users", null), templates = count("SELECT COUNT(*) FROM positiontemplate", null);
		assertEquals(5, templates);

		page = run(new SetDefaultSettings(), page(null, null));
		assertEquals(Boolean.FALSE, page.getAttribute("isfirstrun"));
		assertEquals(users, count("SELECT COUNT(*) FROM users", null));
		assertEquals(templates, count("SELECT COUNT(*) FROM positiontemplate", null));
	}

	/**
	 * Logs in, checks the session, the page counter and the audit rows, then logs out and confirms
	 * that the old session id no longer admits a page while a new login does.
	 */
	@Test
	public void loginAndLogout() throws Exception {
		api.createAdmin();
		MockPageContext page = doLogin("Admin", "Admin", "127.0.0.1");
		assertEquals(Boolean.TRUE, page.getAttribute("succeeded"));
		String sid = (String)page.getAttribute("sid");
		// The login stores the user id under usid in the SessionManager parameters;
		// getSessionParameters also counts as a use of the session.
		assertEquals(new Integer(1), SessionManager.getSessionParameters(sid).get("usid"));
		assertEquals(1, count("SELECT COUNT(*) FROM loginattempt WHERE loginname='Admin' AND succeeded=1", null));
		// An audit row with actionid 1 follows a login, and further down, a row with actionid 3
		// follows a logout.
		assertEquals(1, count("SELECT COUNT(*) FROM audit WHERE userid=1 AND actionid=1", null));

		VerifyLogin verify = new VerifyLogin();
		verify.setPageContext(page(sid, null));
		verify.doStartTag();
		// EVAL_PAGE lets the page render, and the accepted request raises the user's pagerequests
		// from 0 to 1.
		assertEquals(Tag.EVAL_PAGE, verify.doEndTag());
		assertEquals(1, count("SELECT pagerequests FROM users WHERE id=1", null));

		verify = new VerifyLogin();
		verify.setOption("logout");
		verify.setPageContext(page(sid, null));
		verify.doStartTag();
		// Logout deletes the session, so getSessionParameters returns null for that sid.
		assertNull(SessionManager.getSessionParameters(sid));
		assertEquals(1, count("SELECT COUNT(*) FROM audit WHERE userid=1 AND actionid=3", null));
		verify = new VerifyLogin();
		verify.setPageContext(page(sid, null));
		verify.doStartTag();
		// With the session gone, VerifyLogin returns SKIP_PAGE; the same tag object is then reused
		// with a new page context and a fresh session.
		assertEquals(Tag.SKIP_PAGE, verify.doEndTag());
		verify.setPageContext(page(login(1), null));
		verify.doStartTag();
		assertEquals(Tag.EVAL_PAGE, verify.doEndTag());
	}

	/**
	 * A wrong password records a failed loginattempt row, an empty name or password is refused
	 * with its own message, and a disabled account gets no session id.
	 */
	@Test
	public void loginRefusals() throws Exception {
		api.createAdmin();
		// The last addUser argument is 1 here and 0 for the other users in these tests; the
		// account_disabled refusal below depends on it.
		api.addUser("gone", "pw", new Integer(0), "Gone", new Integer(1), "", "", "", "", "", new Integer(1));
		MockPageContext page = doLogin("Admin", "wrong", "127.0.0.1");
		assertEquals(error("incorrect_login_info"), page.getAttribute("errorstring"));
		assertEquals(Boolean.FALSE, page.getAttribute("succeeded"));
		assertEquals(1, count("SELECT COUNT(*) FROM loginattempt WHERE loginname='Admin' AND succeeded=0", null));
		assertEquals(error("loginname_must_be_given"), doLogin("", "Admin", "127.0.0.1").getAttribute("errorstring"));
		assertEquals(error("password_must_be_given"), doLogin("Admin", "", "127.0.0.1").getAttribute("errorstring"));
		page = doLogin("gone", "pw", "127.0.0.1");
		assertEquals(error("account_disabled"), page.getAttribute("errorstring"));
		// An empty sid attribute, not null, marks the refused login.
		assertEquals("", page.getAttribute("sid"));
	}

	/**
	 * With maxtries 2, two failed logins from one address block it, so the third try with correct
	 * credentials is refused and the message names the bantime of 30 minutes; another address
	 * still logs in, so the block is per address.
	 */
	@Test
	public void tooManyFailuresBlockTheAddressForTheBanTime() throws Exception {
		api.createAdmin();
		api.putSetting("maxtries", "2");
		api.putSetting("failureexpiration", "5");
		api.putSetting("bantime", "30");
		// The two failures use different unknown names, and they still count against the address.
		doLogin("nobody1", "x", "10.0.0.4");
		doLogin("nobody2", "x", "10.0.0.4");
		MockPageContext page = doLogin("Admin", "Admin", "10.0.0.4");
		assertEquals(Boolean.FALSE, page.getAttribute("succeeded"));
		assertTrue(((String)page.getAttribute("errorstring")).indexOf("blocked for 30 minutes") != -1);
		assertEquals(Boolean.TRUE, doLogin("Admin", "Admin", "10.0.0.5").getAttribute("succeeded"));
	}

	/**
	 * Saves every setting through SetSettings, reads them back through GetSettings, then checks
	 * that a save without a mail server is refused.
	 */
	@Test
	public void systemSettings() throws Exception {
		api.createAdmin();
		String sid = login(1);
		MockPageContext page = run(new SetSettings(), page(sid, new String[] { "mailserver", "smtp.example.org",
			"mailaccount", "tracker@example.org", "dateformat", "dd.MM.yyyy", "timezone", "2", "sessionexpiration", "45",
			"maxtries", "7", "failureexpiration", "10", "bantime", "60", "backupinterval", "24", "auditexpiracy", "90", "disablemailsending", "on" }));
		assertEquals("", page.getAttribute("errorstring"));
		page = run(new GetSettings(), page(sid, null));
		assertEquals("smtp.example.org", page.getAttribute("mailserver"));
		assertEquals("dd.MM.yyyy", page.getAttribute("dateformat"));
		// Numeric settings come back as Integer and the checkbox comes back as Boolean, not as the
		// submitted strings.
		assertEquals(new Integer(45), page.getAttribute("sessionexpiration"));
		assertEquals(new Integer(60), page.getAttribute("bantime"));
		assertEquals(new Integer(24), page.getAttribute("backupinterval"));
		assertEquals(new Integer(90), page.getAttribute("auditexpiracy"));
		assertEquals(Boolean.TRUE, page.getAttribute("disablemailsending"));
		// The timezone value 2 is read as hours: 2 * 60 * 60 * 1000 = 7200000 milliseconds of
		// offset.
		assertEquals(2 * 60 * 60 * 1000, api.getTimeOffsetMillis());

		// The refused save keeps the mail server stored by the first save.
		page = run(new SetSettings(), page(sid, new String[] { "mailserver", "", "mailaccount", "a@example.org" }));
		assertEquals(error("mail_server_required"), page.getAttribute("errorstring"));
		assertEquals("smtp.example.org", api.getSetting("mailserver"));
	}

	/**
	 * With no licence present, LicenseType includes its body for the option pro+ and skips it for
	 * lite|standard, and GetSid reports licensed as false.
	 */
	@Test
	public void licenceSectionsShowTheTrial() throws Exception {
		LicenseType type = new LicenseType();
		type.setPageContext(page(null, null));
		type.setOption("pro+");
		assertEquals(Tag.EVAL_BODY_INCLUDE, type.doStartTag());
		type.setOption("lite|standard");
		assertEquals(Tag.SKIP_BODY, type.doStartTag());
		MockPageContext page = run(new GetSid(), page(null, null));
		assertEquals(Boolean.FALSE, page.getAttribute("licensed"));
	}

	/**
	 * Adds a user with one e-mail contact, lists the users, then renames and disables that user,
	 * checking the audit entry for each step.
	 */
	@Test
	public void addListModifyAndDisableUsers() throws Exception {
		api.createAdmin();
		String sid = login(1);
		MockPageContext page = run(new AddOrModifyUser(), page(sid, new String[] { "loginname", "joe", "password1", "pw",
			"password2", "pw", "realname", "Joe", "city", "Oslo", "useremail1", "joe@example.org", "useremailextrainfo1", "on" }));
		assertEquals("", page.getAttribute("errorstring"));
		assertTrue(api.isUserInfoValid("joe", "pw"));
		// The new user gets id 2 because the administrator holds 1; the extra-info checkbox on the
		// e-mail field makes the contact active, stored as 1.
		assertEquals("joe@example.org", api.getUserContacts(new Integer(2))[0].getData());
		assertEquals(new Integer(1), api.getUserContacts(new Integer(2))[0].getActive());
		// The add is audited with actionid 5, field1 23 and field2 set to the new user id 2; the
		// later change gets actionid 6, and its text2 contains disabled.
		assertEquals(1, count("SELECT COUNT(*) FROM audit WHERE actionid=5 AND field1=23 AND field2=2", null));

		// ListUsers exposes real names under username, so the list shows Admin followed by the new
		// user's real name.
		Vector names = list(new ListUsers(), page(sid, null), "username");
		assertEquals("[Admin, Joe]", names.toString());

		// Changing userid 2 without any password fields is accepted; compare userid 9 in
		// addUserRefusals, which needs a password.
		page = run(new AddOrModifyUser(), page(sid, new String[] { "userid", "2", "loginname", "joe", "realname", "Joe Smith", "disabled", "on" }));
		assertEquals("", page.getAttribute("errorstring"));
		assertEquals("Joe Smith", api.getUser(new Integer(2)).getName());
		assertEquals(new Integer(1), api.getUser(new Integer(2)).getDisabled());
		assertTrue(((String)DbApiBean.queryValue("SELECT text2 FROM audit WHERE actionid=6", null)).indexOf("disabled") != -1);
	}

	/**
	 * Users 2 and 3 are project staff, and user 2 sits on both projects but is listed once; user
	 * 4, on no project, and the administrator are absent from user 2's list.
	 */
	@Test
	public void nonAdministratorSeesEachStaffUserOnce() throws Exception {
		api.createAdmin();
		api.addUser("joe", "pw", new Integer(0), "Joe", new Integer(1), "", "", "", "", "", new Integer(0));
		api.addUser("ann", "pw", new Integer(0), "Ann", new Integer(1), "", "", "", "", "", new Integer(0));
		api.addUser("eve", "pw", new Integer(0), "Eve", new Integer(1), "", "", "", "", "", new Integer(0));
		// addProject returns the new project's id, which is the project argument of addStaffMember
		// below.
		int first = api.addProject("Alpha", new Integer(0)), second = api.addProject("Beta", new Integer(0));
		api.addStaffMember(new Integer(first), new Integer(2), "Dev", new Integer(0), new Integer(1));
		api.addStaffMember(new Integer(second), new Integer(2), "Dev", new Integer(0), new Integer(1));
		api.addStaffMember(new Integer(second), new Integer(3), "Tester", new Integer(0), new Integer(1));
		assertEquals("[Ann, Joe]", list(new ListUsers(), page(login(2), null), "username").toString());
	}

	/**
	 * The refused adds are a login name that differs from Admin only in case, mismatched
	 * passwords, a missing password, and an account beyond the licence; none creates the account.
	 */
	@Test
	public void addUserRefusals() throws Exception {
		api.createAdmin();
		String sid = login(1);
		String[] user = new String[] { "loginname", "ADMIN", "password1", "pw", "password2", "pw" };
		assertEquals(error("loginname_in_use"), run(new AddOrModifyUser(), page(sid, user)).getAttribute("errorstring"));
		user = new String[] { "loginname", "ann", "password1", "pw", "password2", "other" };
		assertEquals(error("password_mismatch"), run(new AddOrModifyUser(), page(sid, user)).getAttribute("errorstring"));
		user = new String[] { "userid", "9", "loginname", "ghost", "realname", "Ghost" };
		// userid 9 names no existing user, and the request still needs a password.
		assertEquals(error("password_required"), run(new AddOrModifyUser(), page(sid, user)).getAttribute("errorstring"));
		assertFalse(api.userExists("ghost"));
		// Users 2 to 4 plus the administrator make four accounts; the next add is refused with a
		// message that starts with the license_restriction text.
		for (int i = 2; i <= 4; i++) api.addUser("user" + i, "pw", new Integer(0), "User", new Integer(1), "", "", "", "", "", new Integer(0));
		user = new String[] { "loginname", "fifth", "password1", "pw", "password2", "pw" };
		String message = (String)run(new AddOrModifyUser(), page(sid, user)).getAttribute("errorstring");
		assertTrue(message.startsWith(error("license_restriction")));
		assertFalse(api.userExists("fifth"));
	}

	/**
	 * The administrator can set a user's password only after giving the administrator's own
	 * password; the user can change it only by giving the current password and two matching new
	 * ones.
	 */
	@Test
	public void passwordsSetByAdminAndChangedByUser() throws Exception {
		api.createAdmin();
		api.addUser("joe", "old", new Integer(0), "Joe", new Integer(1), "", "", "", "", "", new Integer(0));
		String admin = login(1), joe = login(2);
		String[] set = new String[] { "userid", "2", "oldpassword", "wrong", "password1", "new", "password2", "new" };
		assertEquals(error("admin_password_incorrect"), run(new ChangePasswordAdmin(), page(admin, set)).getAttribute("errorstring"));
		// Index 3 holds the oldpassword value; setting it to Admin, the administrator's password,
		// lets the change go through.
		set[3] = "Admin";
		assertEquals("", run(new ChangePasswordAdmin(), page(admin, set)).getAttribute("errorstring"));
		assertTrue(api.isUserInfoValid("joe", "new"));

		String[] change = new String[] { "oldpassword", "wrong", "password1", "mine", "password2", "mine" };
		assertEquals(error("old_password_incorrect"), run(new ChangePassword(), page(joe, change)).getAttribute("errorstring"));
		change = new String[] { "oldpassword", "new", "password1", "mine", "password2", "other" };
		assertEquals(error("password_mismatch"), run(new ChangePassword(), page(joe, change)).getAttribute("errorstring"));
		// Index 5 holds password2, which now matches password1.
		change[5] = "mine";
		assertEquals("", run(new ChangePassword(), page(joe, change)).getAttribute("errorstring"));
		assertTrue(api.isUserInfoValid("joe", "mine"));
	}

	@Test
	public void personalDataAndSettings() throws Exception {
		api.createAdmin();
		String sid = login(1);
		run(new SetPersonalData(), page(sid, new String[] { "company", "ACME", "city", "Bergen", "language", "1",
			"useremail1", "me@example.org", "useremailextrainfo1", "on", "usergsm1", "555" }));
		assertEquals("ACME", api.getUser(new Integer(1)).getCompany());
		assertEquals("Bergen", api.getUser(new Integer(1)).getCity());
		// One e-mail field and one mobile number field make two contacts.
		assertEquals(2, api.getUserContacts(new Integer(1)).length);

		run(new SetPersonalSettings(), page(sid, new String[] { "startpage", "my_bugs.jsp", "styleprefix", "blue_", "report_bug_check", "on" }));
		assertEquals("my_bugs.jsp", api.getUserSetting(new Integer(1), "startpage"));
		assertEquals("blue_", api.getUserSetting(new Integer(1), "styleprefix"));
		// The report_bug_check checkbox is stored as flags value 1.
		assertEquals(new Integer(1), api.getUser(new Integer(1)).getFlags());
		// GetSid builds the stylesheet link from the styleprefix setting, so blue_ leads to the
		// resource blue_sirid.css.
		assertTrue(((String)run(new GetSid(), page(sid, null)).getAttribute("stylesheet")).endsWith("resource=blue_sirid.css"));
	}

	/**
	 * Creates two groups, refuses to give the second the first one's name, renames it, then
	 * removes it through the API and checks that its memberships go with it.
	 */
	@Test
	public void userGroups() throws Exception {
		api.createAdmin();
		String sid = login(1);
		run(new ProcessGroupAction(), page(sid, new String[] { "action", "savegroup", "groupname", "Developers" }));
		run(new ProcessGroupAction(), page(sid, new String[] { "action", "savegroup", "groupname", "Testers" }));
		assertEquals(2, api.getUserGroups().length);
		// groupid 2 is the second group saved, and Developers already belongs to group 1, so the
		// rename is refused with name_in_use.
		MockPageContext page = run(new ProcessGroupAction(), page(sid, new String[] { "action", "savegroup", "groupid", "2", "groupname", "Developers" }));
		assertEquals(error("name_in_use"), page.getAttribute("errorstring"));
		run(new ProcessGroupAction(), page(sid, new String[] { "action", "savegroup", "groupid", "2", "groupname", "QA" }));
		assertEquals("QA", api.getUserGroup(new Integer(2)).getName());

		// The tag's remove also needs the project groups; the group part:
		DbApiBean.update("INSERT INTO groupmember (groupid, userid) VALUES (2, 1)", null);
		assertEquals(1, api.getUserGroupAssociations(new Integer(1)).length);
		// Removing the group also drops the groupmember row inserted above, which leaves user 1
		// with no group associations.
		api.removeUserGroup(new Integer(2));
		assertNull(api.getUserGroup(new Integer(2)));
		assertEquals(0, api.getUserGroupAssociations(new Integer(1)).length);
	}

	/**
	 * Checkbox fields of the role and template forms become flags and access values, and each
	 * modification is audited with actionid 6.
	 */
	@Test
	public void rolesAndTemplatesWithTheChangeRecorded() throws Exception {
		api.createAdmin();
		String sid = login(1);
		run(new AddOrModifyRole(), page(sid, new String[] { "rolename", "Reviewer", "sendnotification", "on" }));
		// The sendnotification checkbox alone gives role flags 2.
		assertEquals(new Integer(2), api.getRole(new Integer(1)).getFlags());
		run(new AddOrModifyRole(), page(sid, new String[] { "roleid", "1", "rolename", "Code reviewer", "notifydone", "on" }));
		assertEquals("Code reviewer", api.getRole(new Integer(1)).getDescription());
		// The audit text mentions flags because the second save sends notifydone instead of
		// sendnotification.
		assertTrue(((String)DbApiBean.queryValue("SELECT text2 FROM audit WHERE actionid=6 AND field1=19", null)).indexOf("flags") != -1);
		assertEquals(error("name_required"), run(new AddOrModifyRole(), page(sid, new String[] { "rolename", "" })).getAttribute("errorstring"));

		run(new AddOrModifyTemplate(), page(sid, new String[] { "templatename", "Designer", "view_specs", "on" }));
		// view_specs alone gives access 0x100; the modify request below sends only modify_specs,
		// and access becomes 0x300.
		assertEquals(0x100, count("SELECT access FROM positiontemplate WHERE id=1", null));
		run(new AddOrModifyTemplate(), page(sid, new String[] { "templateid", "1", "templatename", "Lead designer", "modify_specs", "on" }));
		assertEquals("Lead designer", DbApiBean.queryValue("SELECT position FROM positiontemplate WHERE id=1", null));
		assertEquals(0x300, count("SELECT access FROM positiontemplate WHERE id=1", null));
		// Exactly one modification row exists for template 1, with field1 20 where the role rows
		// use 19.
		assertEquals(1, count("SELECT COUNT(*) FROM audit WHERE actionid=6 AND field1=20 AND field2=1", null));
	}

	/**
	 * Writing an audit entry removes entries older than auditentryexpiracy days, but a second
	 * entry written soon after leaves a new old row in place.
	 */
	@Test
	public void auditRowsArePrunedOnceADay() throws Exception {
		api.putSetting("auditentryexpiracy", "10");
		// 11L * 24 * 60 * 60 * 1000 = 950400000 milliseconds, one day beyond the 10-day limit.
		Object[] old = new Object[] { new Long(System.currentTimeMillis() - 11L * 24 * 60 * 60 * 1000) };
		DbApiBean.update("INSERT INTO audit (userid, actionid, addticks) VALUES (1, 1, ?)", old);
		NethraHelper.audit(1, 5, 19, 1, "Role", "");
		assertEquals(0, count("SELECT COUNT(*) FROM audit WHERE addticks=?", old));
		assertEquals(1, count("SELECT COUNT(*) FROM audit WHERE actionid=5", null));

		DbApiBean.update("INSERT INTO audit (userid, actionid, addticks) VALUES (1, 1, ?)", old);
		NethraHelper.audit(1, 5, 19, 2, "Role", "");
		// The second audit call does no pruning, so the old row inserted again is still there.
		assertEquals(1, count("SELECT COUNT(*) FROM audit WHERE addticks=?", old));
	}

	/**
	 * Writes one file under each of two deploy folder paths, each file holding its own name, so
	 * the response body shows which file GetResource served.
	 */
	@Test
	public void resourceServedFromEitherDeployFolder() throws Exception {
		String[] files = { "jboss/tmp/deploy/Default/sirid.ear/web/deployed.css", "tomcat/work/localhost/worked.css" };
		try {
			for (int i = 0; i < files.length; i++) {
				File file = new File(files[i]);
				file.getParentFile().mkdirs();
				FileWriter out = new FileWriter(file);
				out.write(file.getName());
				out.close();
			}
			for (int i = 0; i < files.length; i++) {  // the first caches the JBoss folder
				MockPageContext page = run(new GetResource(), page(null, new String[] { "resource", new File(files[i]).getName() }));
				// The flush pushes the tag's output into the mock response before its content is
				// read.
				page.getOut().flush();
				assertEquals(new File(files[i]).getName(), ((MockHttpServletResponse)page.getResponse()).getContentAsString());
			}
		} finally {
			// Deletes each file and then each parent folder up to the relative root; File.delete
			// returns false without throwing for a folder that still holds entries.
			for (int i = 0; i < files.length; i++)
				for (File f = new File(files[i]); f != null; f = f.getParentFile()) f.delete();
		}
	}

	/**
	 * A resource in the folder given by getExternalResourceName is served with usetheme false and
	 * with content type text/css.
	 */
	@Test
	public void resourceServedFromTheExternalFolder() throws Exception {
		File file = new File(GetResource.getExternalResourceName("accounts-test.css"));
		FileWriter out = new FileWriter(file);
		out.write("body { }");
		out.close();
		try {
			MockPageContext page = run(new GetResource(), page(null, new String[] { "resource", "accounts-test.css", "usetheme", "false" }));
			page.getOut().flush();
			MockHttpServletResponse response = (MockHttpServletResponse)page.getResponse();
			assertEquals("text/css", response.getContentType());
			assertEquals("body { }", response.getContentAsString());
		} finally {
			// The finally block deletes the test file even when an assertion fails.
			file.delete();
		}
	}
}
