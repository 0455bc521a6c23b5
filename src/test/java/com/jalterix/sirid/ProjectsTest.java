/*
 * Tests the tag handlers behind the project pages by running each tag on a page built from request
 * parameters, then reading the result from page attributes, the api bean and direct SQL. Covered
 * are adding projects and versions, project settings, specification mail, notes, folders, tags,
 * categories, staff members and access rights. Nearly every test starts from admin(), which makes
 * user 1 and returns its session. The rights checks mostly follow one pattern: a fresh user "dev"
 * or "qa" is refused with the no_access message, then passes once the needed access value is set.
 * Error texts are compared with LanguageManager strings for language 1.
 */
package com.jalterix.sirid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalterix.sirid.dbapi.DbApiBean;
import com.jalterix.sirid.dbapi.eb.Projectnote;
import com.jalterix.sirid.tagext.AddOrModifyAccessRight;
import com.jalterix.sirid.tagext.AddOrModifyCategory;
import com.jalterix.sirid.tagext.AddOrModifyProjectNote;
import com.jalterix.sirid.tagext.AddOrModifyProjectVersion;
import com.jalterix.sirid.tagext.AddOrModifyStaffMember;
import com.jalterix.sirid.tagext.AddOrModifyTag;
import com.jalterix.sirid.tagext.AddProject;
import com.jalterix.sirid.tagext.AddTask;
import com.jalterix.sirid.tagext.GetTaskInformation;
import com.jalterix.sirid.tagext.GetUserAccess;
import com.jalterix.sirid.tagext.ProcessFolderAction;
import com.jalterix.sirid.tagext.SetProjectSettings;
import com.jalterix.sirid.tagext.SetProjectSpecification;
import com.jalterix.util.LanguageManager;

import java.net.ServerSocket;

import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.springframework.mock.web.MockPageContext;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The jobs of projects.jsp, modify_project.jsp and view_specification.jsp.
 */
public class ProjectsTest extends TagTestCase {

	/**
	 * Makes the admin user with id 1 and sets the date format the tags parse and print with.
	 * Returns the admin's session id.
	 */
	private String admin() throws Exception {
		api.createAdmin();
		api.putSetting("dateformat", "MM/dd/yyyy");
		return login(1);
	}

	private static String error(String key) {
		// Looks the message up for language id 1 in the "error" section, so tests compare with the
		// same text the tags put in errorstring.
		return LanguageManager.getString(new Integer(1), "error", key);
	}

	private static Object value(String sql, Object[] params) throws Exception {
		// Returns one value, for columns that the api bean's objects do not show.
		return DbApiBean.queryValue(sql, params);
	}

	private static Object[] ids(int a, int b) {
		return new Object[] { new Integer(a), new Integer(b) };
	}

	private MockPageContext addProject(String sid, String name, String version) throws Exception {
		// Fixed start and deadline dates in the MM/dd/yyyy format admin() sets.
		return run(new AddProject(), page(sid, new String[] { "projectname", name, "version", version, "startdate", "03/01/2030", "deadline", "06/30/2030" }));
	}

	@Test
	public void addProjectWithFirstVersion() throws Exception {
		String sid = admin();
		MockPageContext page = addProject(sid, "Alpha & co", "1.0");
		assertEquals("", page.getAttribute("errorstring"));
		assertEquals(new Integer(1), page.getAttribute("id"));
		// The stored name has '&' turned into "&#38;".
		assertEquals("Alpha &#38; co", api.getProject(new Integer(1)).getName());
		// A new project gets folder -1, the same id used as the parent of top-level folders in the
		// folder test.
		assertEquals(new Integer(-1), value("SELECT folderid FROM project WHERE id=1", null));
		assertEquals("1.0", api.getProjectVersions(new Integer(1))[0].getVersion());
		// The startdate parameter is stored as the version's implementation date.
		assertEquals("03/01/2030", api.getProjectVersions(new Integer(1))[0].getImplementationdate());
		assertEquals("06/30/2030", api.getProjectVersions(new Integer(1))[0].getDeadline());

		assertEquals(error("project_name_required"), addProject(sid, "", "1.0").getAttribute("errorstring"));
		assertEquals(error("version_required"), addProject(sid, "Beta", "").getAttribute("errorstring"));
		// The failed calls above created nothing. After Alpha, Beta and Gamma the fourth project
		// is refused with the license message, and only 3 projects exist.
		addProject(sid, "Beta", "1");
		addProject(sid, "Gamma", "1");
		String refused = (String)addProject(sid, "Delta", "1").getAttribute("errorstring");
		assertTrue(refused, refused.startsWith(error("license_restriction") + " (Shareware version"));
		assertEquals(3, api.getProjects().length);
	}

	@Test
	public void projectSettings() throws Exception {
		String sid = admin();
		addProject(sid, "Alpha", "1.0");
		api.addFolder("Customers", new Integer(-1));
		// Each action changes only the field it names, so the four calls are independent of each
		// other.
		run(new SetProjectSettings(), page(sid, new String[] { "action", "savename", "projectid", "1", "projectname", "Omega" }));
		run(new SetProjectSettings(), page(sid, new String[] { "action", "savefolder", "projectid", "1", "folderid", "1" }));
		run(new SetProjectSettings(), page(sid, new String[] { "action", "saveresponsible", "projectid", "1", "responsibleid", "1" }));
		run(new SetProjectSettings(), page(sid, new String[] { "action", "saveglobal", "projectid", "1", "showglobal", "false" }));
		assertEquals("Omega", api.getProject(new Integer(1)).getName());
		// savefolder moved the project into folder 1, the folder addFolder created just before.
		assertEquals("Omega", api.getProjectsInFolder(new Integer(1))[0].getName());
		assertEquals("1", value("SELECT value FROM projectsetting WHERE projectid=1 AND name='defaultresponsible'", null));
		// The setting is stored inverted: showglobal false is saved as omitglobalcategories "1",
		// and true as "0".
		assertEquals("1", value("SELECT value FROM projectsetting WHERE projectid=1 AND name='omitglobalcategories'", null));
		run(new SetProjectSettings(), page(sid, new String[] { "action", "saveglobal", "projectid", "1", "showglobal", "true" }));
		assertEquals("0", value("SELECT value FROM projectsetting WHERE projectid=1 AND name='omitglobalcategories'", null));
		MockPageContext page = run(new SetProjectSettings(), page(sid, new String[] { "action", "savename", "projectid", "1", "projectname", "" }));
		assertEquals(error("project_name_required"), page.getAttribute("errorstring"));
		run(new SetProjectSettings(), page(sid, new String[] { "action", "savename", "projectid", "1", "projectname", "Omega <b>2</b>" }));
		// '<' is escaped to "&lt;" while '>' is kept as it is.
		assertEquals("Omega &lt;b>2&lt;/b>", api.getProject(new Integer(1)).getName());
	}

	@Test
	public void projectSettingsOfManagersOnly() throws Exception {
		String sid = admin();
		addProject(sid, "Alpha", "1.0");
		int userid = api.addUser("dev", "pw", new Integer(0), "Dev", new Integer(1), "", "", "", "", "", new Integer(0));
		String[] rename = { "action", "savename", "projectid", "1", "projectname", "Mine" };
		// A user with no access row on project 1 is refused, and the name stays unchanged.
		assertEquals(error("no_access"), run(new SetProjectSettings(), page(login(userid), rename)).getAttribute("errorstring"));
		assertEquals("Alpha", api.getProject(new Integer(1)).getName());
		// With 0x8000 on project 1, the value the staff test shows manage_project gives, the same
		// rename goes through.
		api.setAccessRight(new Integer(userid), new Integer(1), new Integer(0x8000));
		run(new SetProjectSettings(), page(login(userid), rename));
		assertEquals("Mine", api.getProject(new Integer(1)).getName());
	}

	@Test
	public void specificationMailsStaffAndExtraAddresses() throws Exception {
		String sid = admin();
		addProject(sid, "Alpha", "1.0");
		// Asks the OS for a free port, then closes the socket at once so GreenMail can bind it.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		GreenMail mail = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		// The finally block stops the server even when an assertion fails, so the port and thread
		// are freed.
		try {
			System.setProperty("mail.smtp.port", "" + port);
			api.putSetting("mailserver", "localhost");
			api.putSetting("mailaccount", "tracker@example.org");
			String[] params = { "projectid", "1", "projectspecification", "Fast <b>and</b> small", "sendnotification", "on", "extraemails", "boss@example.org" };
			MockPageContext page = run(new SetProjectSpecification(), page(sid, params));
			assertEquals("", page.getAttribute("errorstring"));
			// The specification is escaped like names are, and specmodifierid records admin as the
			// one who changed it.
			assertEquals("Fast &lt;b>and&lt;/b> small", value("SELECT specification FROM project WHERE id=1", null));
			assertEquals(new Integer(1), value("SELECT specmodifierid FROM project WHERE id=1", null));
			assertTrue(mail.waitForIncomingEmail(5000, 1));
			MimeMessage message = mail.getReceivedMessages()[0];
			assertEquals("Specification of project Alpha changed", message.getSubject());
			// The project has no staff yet, so the only recipient is the extra address.
			assertEquals("boss@example.org", message.getAllRecipients()[0].toString());

			// dev joins the staff with an active contact. The second notice, sent with no
			// extraemails, goes to dev.
			int userid = api.addUser("dev", "pw", new Integer(0), "Dev", new Integer(1), "", "", "", "", "", new Integer(0));
			api.addStaffMember(new Integer(1), new Integer(userid), "Programmer", new Integer(1), new Integer(0));
			DbApiBean.update("INSERT INTO contactinfo (userid, type, data, active) VALUES (?, 1, 'dev@example.org', 1)", new Object[] { new Integer(userid) });
			run(new SetProjectSpecification(), page(sid, new String[] { "projectid", "1", "projectspecification", "Smaller", "sendnotification", "on" }));
			assertTrue(mail.waitForIncomingEmail(5000, 2));
			assertEquals("dev@example.org", mail.getReceivedMessages()[1].getAllRecipients()[0].toString());
		} finally {
			mail.stop();
		}
	}

	private MockPageContext version(String sid, String versionid, String name) throws Exception {
		// The deadline has a two-digit year, "02/15/31", and the add test shows it stored as
		// 02/15/2031.
		return run(new AddOrModifyProjectVersion(), page(sid, new String[] { "projectid", "1", "versionid", versionid, "version", name, "startdate", "01/15/2031", "deadline", "02/15/31" }));
	}

	@Test
	public void addAndModifyVersions() throws Exception {
		String sid = admin();
		addProject(sid, "Alpha", "1.0");
		MockPageContext page = version(sid, "", "2.0");
		// The new version gets id 2, because addProject already made version 1.
		assertEquals(new Integer(2), page.getAttribute("id"));
		assertEquals("02/15/2031", api.getProjectVersion(new Integer(2)).getDeadline());
		assertEquals("01/15/2031", api.getProjectVersion(new Integer(2)).getImplementationdate());
		// Duplicate names are refused both when adding and when renaming version 2 to the existing
		// "1.0".
		assertEquals(error("version_already_exists"), version(sid, "", "2.0").getAttribute("errorstring"));
		assertEquals(error("version_already_exists"), version(sid, "2", "1.0").getAttribute("errorstring"));
		// Passing a versionid modifies that version, and the page's id stays 2.
		page = version(sid, "2", "2.1");
		assertEquals("", page.getAttribute("errorstring"));
		assertEquals(new Integer(2), page.getAttribute("id"));
		// The audit row matched by these action and field values carries the modified version's id
		// in field2.
		assertEquals(new Integer(2), value("SELECT field2 FROM audit WHERE actionid=6 AND field1=14", null));
		assertEquals("2.1", api.getProjectVersion(new Integer(2)).getVersion());
		assertEquals(2, api.getProjectVersions(new Integer(1)).length);
		assertEquals(error("version_required"), version(sid, "", "").getAttribute("errorstring"));
	}

	@Test
	public void versionsOfManagersOnly() throws Exception {
		String sid = admin();
		addProject(sid, "Alpha", "1.0");
		addProject(sid, "Beta", "1.0");
		int userid = api.addUser("dev", "pw", new Integer(0), "Dev", new Integer(1), "", "", "", "", "", new Integer(0));
		String dev = login(userid);
		// dev has no rights on project 1, so even adding a version is refused.
		assertEquals(error("no_access"), version(dev, "", "2.0").getAttribute("errorstring"));
		// dev now manages project 2 only. Naming project 2 while passing version 1, which belongs
		// to project 1, is still refused and the version is unchanged.
		api.setAccessRight(new Integer(userid), new Integer(2), new Integer(0x8000));
		String[] other = { "projectid", "2", "versionid", "1", "version", "1.1" };
		assertEquals(error("no_access"), run(new AddOrModifyProjectVersion(), page(dev, other)).getAttribute("errorstring"));
		assertEquals("1.0", api.getProjectVersion(new Integer(1)).getVersion());
		// Pointing at version 2, which belongs to Beta, makes the same request succeed.
		other[3] = "2";
		assertEquals("", run(new AddOrModifyProjectVersion(), page(dev, other)).getAttribute("errorstring"));
		assertEquals("1.1", api.getProjectVersion(new Integer(2)).getVersion());
	}

	@Test
	public void newVersionTakesOpenBugsAndTasks() throws Exception {
		String sid = admin();
		addProject(sid, "Alpha", "1.0");
		// Only the status-1 bug and task move to the new version. The status-5 bug stays on
		// version 1.
		DbApiBean.update("INSERT INTO bug (title, projectversionid, status) VALUES ('open', 1, 1)", null);
		DbApiBean.update("INSERT INTO bug (title, projectversionid, status) VALUES ('fixed', 1, 5)", null);
		DbApiBean.update("INSERT INTO task (title, projectversionid, status) VALUES ('open', 1, 1)", null);
		run(new AddOrModifyProjectVersion(), page(sid, new String[] { "projectid", "1", "version", "2.0", "movebugs", "on", "movetasks", "on" }));
		assertEquals(new Integer(2), value("SELECT projectversionid FROM bug WHERE id=1", null));
		assertEquals(new Integer(1), value("SELECT projectversionid FROM bug WHERE id=2", null));
		assertEquals(new Integer(2), value("SELECT projectversionid FROM task WHERE id=1", null));
	}

	@Test
	public void addAndModifyNotesWithAccess() throws Exception {
		String sid = admin();
		addProject(sid, "Alpha", "1.0");
		MockPageContext page = run(new AddOrModifyProjectNote(), page(sid, new String[] { "projectid", "1", "projectnotetitle", "Plan", "projectnotetext", "Say \"hi\"" }));
		assertEquals("", page.getAttribute("errorstring"));
		// Double quotes in the text are stored as single quotes.
		assertEquals("Say 'hi'", value("SELECT text FROM projectnote WHERE id=1", null));
		assertEquals(new Integer(1), api.getProjectNote(new Integer(1)).getProjectid());

		int userid = api.addUser("dev", "pw", new Integer(0), "Dev", new Integer(1), "", "", "", "", "", new Integer(0));
		String dev = login(userid);
		String[] modify = { "noteid", "1", "projectnotetitle", "New plan", "projectnotetext", "Later" };
		page = run(new AddOrModifyProjectNote(), page(dev, modify));
		// A denied modify names the right in its message, and this text is fixed English.
		assertEquals("You have no access right for this action (Modify specification)", page.getAttribute("errorstring"));
		// With this access value on project 1, dev's modify goes through and dev is recorded as
		// the modifier.
		api.setAccessRight(new Integer(userid), new Integer(1), new Integer(0x300));
		run(new AddOrModifyProjectNote(), page(dev, modify));
		assertEquals("New plan", value("SELECT title FROM projectnote WHERE id=1", null));
		assertEquals(new Integer(userid), value("SELECT modifierid FROM projectnote WHERE id=1", null));
		// A new note with no title is refused.
		assertEquals(error("title_required"), run(new AddOrModifyProjectNote(), page(sid, new String[] { "projectid", "1" })).getAttribute("errorstring"));
	}

	@Test
	public void notesOfOneProjectOnly() throws Exception {
		String sid = admin();
		addProject(sid, "Alpha", "1.0");
		addProject(sid, "Beta", "1.0");
		// The array holds pairs of project id and title, so two notes go to project 1 and one to
		// project 2.
		String[] titles = { "1", "Plan", "2", "Other", "1", "Risks" };
		for (int i = 0; i < titles.length; i += 2)
			run(new AddOrModifyProjectNote(), page(sid, new String[] { "projectid", titles[i], "projectnotetitle", titles[i + 1] }));
		// Only project 1's notes come back, in creation order.
		Projectnote[] notes = api.getProjectNotes(new Integer(1));
		assertEquals(2, notes.length);
		assertEquals("Plan", notes[0].getTitle());
		assertEquals("Risks", notes[1].getTitle());
	}

	private MockPageContext folder(String sid, String action, String folderid, String name) throws Exception {
		return run(new ProcessFolderAction(), page(sid, new String[] { "action", action, "folderid", folderid, "foldername", name }));
	}

	@Test
	public void folders() throws Exception {
		String sid = admin();
		// The folders get ids 1 and 2. Each save records the parent as expanded in a
		// space-terminated list, first -1, then 1.
		folder(sid, "savesubfolder", "-1", "Customers");
		folder(sid, "savesubfolder", "1", "Big");
		assertEquals("Big", api.getSubFolders(new Integer(1))[0].getName());
		assertEquals("-1 1 ", api.getUserSetting(new Integer(1), "expanded_folders"));
		// The same name under the same parent is refused.
		assertEquals(error("name_in_use"), folder(sid, "savesubfolder", "1", "Big").getAttribute("errorstring"));
		folder(sid, "saverenamefolder", "2", "Large");
		assertEquals("Large", api.getFolder(new Integer(2)).getName());
		// Folder 1 still holds folder 2, so removing it is refused.
		assertEquals(error("folder_not_empty"), folder(sid, "removefolder", "1", "").getAttribute("errorstring"));
		folder(sid, "removefolder", "2", "");
		assertNull(api.getFolder(new Integer(2)));
		assertEquals(0, api.getSubFolders(new Integer(1)).length);
		// collapse removes -1 from the list, and expand appends it at the end, so the order
		// changes to "1 -1 ".
		folder(sid, "collapse", "-1", "");
		assertEquals("1 ", api.getUserSetting(new Integer(1), "expanded_folders"));
		folder(sid, "expand", "-1", "");
		assertEquals("1 -1 ", api.getUserSetting(new Integer(1), "expanded_folders"));
	}

	private MockPageContext tag(String sid, String tagid, String name) throws Exception {
		// The reference date is stored in the format admin() set.
		return run(new AddOrModifyTag(), page(sid, new String[] { "projectid", "1", "tagid", tagid, "tagname", name, "refdate", "05/01/2030" }));
	}

	@Test
	public void tags() throws Exception {
		String sid = admin();
		addProject(sid, "Alpha", "1.0");
		// The first tag in an empty table gets id 1.
		assertEquals(new Integer(1), tag(sid, "", "Beta").getAttribute("id"));
		tag(sid, "", "Final");
		assertEquals("05/01/2030", value("SELECT refdate FROM tag WHERE id=1", null));
		assertEquals(error("name_in_use"), tag(sid, "", "Beta").getAttribute("errorstring"));
		// Renaming tag 2 to a name already in use is refused too, not only adding one.
		assertEquals(error("name_in_use"), tag(sid, "2", "Beta").getAttribute("errorstring"));
		tag(sid, "1", "Beta 2");
		assertEquals("Beta 2", api.getTag(new Integer(1)).getName());
		// A modify puts the tag id in the page too, and leaves an audit row carrying the new name.
		assertEquals(new Integer(2), tag(sid, "2", "Final 2").getAttribute("id"));
		assertEquals(new Integer(2), value("SELECT field2 FROM audit WHERE actionid=6 AND field1=31 AND text1='Final 2'", null));
		assertEquals(error("name_required"), tag(sid, "", "").getAttribute("errorstring"));
		// The two refused calls and the renames left the count at 2.
		assertEquals(2, api.getTags(new Integer(1)).length);

		int userid = api.addUser("dev", "pw", new Integer(0), "Dev", new Integer(1), "", "", "", "", "", new Integer(0));
		// Without rights dev can neither add nor modify a tag; with 0x8000 on project 1 the modify
		// succeeds.
		assertEquals(error("no_access"), tag(login(userid), "", "Mine").getAttribute("errorstring"));
		assertEquals(error("no_access"), tag(login(userid), "1", "Mine").getAttribute("errorstring"));
		assertEquals("Beta 2", api.getTag(new Integer(1)).getName());
		api.setAccessRight(new Integer(userid), new Integer(1), new Integer(0x8000));
		assertEquals("", tag(login(userid), "1", "Mine").getAttribute("errorstring"));
	}

	private MockPageContext category(String sid, String option, String[] params) throws Exception {
		// The option is set on the tag before it runs. Every call gets "action=save" in front of
		// the given parameters.
		AddOrModifyCategory tag = new AddOrModifyCategory();
		tag.setOption(option);
		String[] all = new String[params.length + 2];
		all[0] = "action";
		all[1] = "save";
		System.arraycopy(params, 0, all, 2, params.length);
		return run(tag, page(sid, all));
	}

	@Test
	public void categories() throws Exception {
		String sid = admin();
		addProject(sid, "Alpha", "1.0");
		// Categories get ids 1 to 5 in creation order. The type depends on kind and scope: bug 1
		// global or 4 per project, task 2 or 5, work 3. Data holds the project id only for
		// per-project categories, and projectid 0 counts as global like no projectid.
		category(sid, null, new String[] { "category", "bug", "categoryname", "Graphics", "projectid", "0" });
		category(sid, null, new String[] { "category", "bug", "categoryname", "Sound", "projectid", "1" });
		category(sid, null, new String[] { "category", "task", "categoryname", "Design" });
		category(sid, null, new String[] { "category", "task", "categoryname", "Docs", "projectid", "1" });
		category(sid, "work", new String[] { "categoryname", "Coding" });
		String[] expected = { "1 Graphics ", "4 Sound 1", "2 Design ", "5 Docs 1", "3 Coding " };
		for (int i = 0; i < expected.length; i++) {
			com.jalterix.sirid.dbapi.eb.Typedsetting s = api.getTypedSetting(new Integer(i + 1));
			assertEquals(expected[i], s.getType() + " " + s.getName() + " " + s.getData());
		}
		// With a categoryid the tag renames that category, and no other parameter is needed.
		category(sid, null, new String[] { "categoryid", "2", "categoryname", "Audio" });
		assertEquals("Audio", api.getTypedSetting(new Integer(2)).getName());
		assertEquals(error("name_required"), category(sid, "work", new String[] { "categoryname", "" }).getAttribute("errorstring"));

		int userid = api.addUser("dev", "pw", new Integer(0), "Dev", new Integer(1), "", "", "", "", "", new Integer(0));
		String dev = login(userid);
		// A per-project category needs 0x8000 on that project. Once granted, dev's category gets
		// id 6.
		String[] local = { "category", "bug", "categoryname", "Net", "projectid", "1" };
		assertEquals(error("no_access"), category(dev, null, local).getAttribute("errorstring"));
		api.setAccessRight(new Integer(userid), new Integer(1), new Integer(0x8000));
		assertEquals("", category(dev, null, local).getAttribute("errorstring"));
		assertEquals("Net", api.getTypedSetting(new Integer(6)).getName());

		addProject(sid, "Beta", "1.0");
		// Radio gets id 7 in project 2. dev, a manager of project 1 only, cannot rename it even
		// while naming project 1, and cannot rename global category 1 either.
		category(sid, null, new String[] { "category", "bug", "categoryname", "Radio", "projectid", "2" });
		assertEquals(error("no_access"), category(dev, null, new String[] { "categoryid", "7", "categoryname", "Mine", "projectid", "1" }).getAttribute("errorstring"));
		assertEquals(error("no_access"), category(dev, null, new String[] { "categoryid", "1", "categoryname", "Mine", "projectid", "1" }).getAttribute("errorstring"));
		assertEquals("Radio Graphics", api.getTypedSetting(new Integer(7)).getName() + " " + api.getTypedSetting(new Integer(1)).getName());
		// dev's own project-1 category can still be renamed.
		assertEquals("", category(dev, null, new String[] { "categoryid", "6", "categoryname", "Network", "projectid", "1" }).getAttribute("errorstring"));
	}

	private String[] staff(String[] params) {
		// Puts projectid 1, position Tester and view_bugs in front of the given parameters.
		String[] all = new String[params.length + 6];
		System.arraycopy(new String[] { "projectid", "1", "staffmemberposition", "Tester", "view_bugs", "on" }, 0, all, 0, 6);
		System.arraycopy(params, 0, all, 6, params.length);
		return all;
	}

	@Test
	public void staffMembers() throws Exception {
		String sid = admin();
		addProject(sid, "Alpha", "1.0");
		int userid = api.addUser("dev", "pw", new Integer(0), "Dev", new Integer(1), "", "", "", "", "", new Integer(0));
		// The first staff member gets id 1. Status 1 becomes flags 1, and view_bugs plus
		// report_bugs give access 0x20005 on project 1.
		MockPageContext page = run(new AddOrModifyStaffMember(), page(sid, staff(new String[] { "staffmemberuserid", "" + userid, "staffmemberstatus", "1", "report_bugs", "on" })));
		assertEquals(new Integer(1), page.getAttribute("id"));
		assertEquals("Tester", api.getStaffMember(new Integer(userid), new Integer(1)).getPosition());
		assertEquals(new Integer(1), api.getStaffMember(new Integer(1)).getFlags());
		assertEquals(0x20005, api.getAccessRight(new Integer(userid), new Integer(1)));

		// Adding the same user again is refused. The admin call with no right boxes at all is also
		// refused and adds nothing.
		page = run(new AddOrModifyStaffMember(), page(sid, staff(new String[] { "staffmemberuserid", "" + userid })));
		assertEquals(error("user_already_in_project"), page.getAttribute("errorstring"));
		page = run(new AddOrModifyStaffMember(), page(sid, new String[] { "projectid", "1", "staffmemberuserid", "1" }));
		assertEquals(error("some_rights_required"), page.getAttribute("errorstring"));
		assertNull(api.getStaffMember(new Integer(1), new Integer(1)));

		// Changing by staffmemberid with no status gives flags 0. The access becomes 0x8000,
		// manage_project alone, so the old rights are replaced and not added to.
		run(new AddOrModifyStaffMember(), page(sid, new String[] { "projectid", "1", "staffmemberid", "1", "staffmemberuserid", "" + userid, "staffmemberposition", "Lead", "manage_project", "on" }));
		assertEquals("Lead", api.getStaffMember(new Integer(1)).getPosition());
		assertEquals(new Integer(0), api.getStaffMember(new Integer(1)).getFlags());
		assertEquals(0x8000, api.getAccessRight(new Integer(userid), new Integer(1)));
		assertEquals(1, api.getStaff(new Integer(1)).length);

		int qa = api.addUser("qa", "pw", new Integer(0), "QA", new Integer(1), "", "", "", "", "", new Integer(0));
		String[] self = staff(new String[] { "staffmemberuserid", "" + qa, "manage_project", "on" });
		// qa, who has no rights, cannot add itself to project 1.
		assertEquals(error("no_access"), run(new AddOrModifyStaffMember(), page(login(qa), self)).getAttribute("errorstring"));
		addProject(sid, "Beta", "1.0");
		// qa manages project 2 only, so staff member 1 of project 1 stays out of reach even when
		// the form names project 2. qa's access on project 1 stays 0.
		api.setAccessRight(new Integer(qa), new Integer(2), new Integer(0x8000));
		String[] other = { "projectid", "2", "staffmemberid", "1", "staffmemberuserid", "" + qa, "manage_project", "on" };
		assertEquals(error("no_access"), run(new AddOrModifyStaffMember(), page(login(qa), other)).getAttribute("errorstring"));
		assertEquals(0, api.getAccessRight(new Integer(qa), new Integer(1)));
		// dev, now holding 0x8000 on project 1, can add qa with the same parameters.
		assertEquals("", run(new AddOrModifyStaffMember(), page(login(userid), self)).getAttribute("errorstring"));
	}

	@Test
	public void userGroupOnStaff() throws Exception {
		String sid = admin();
		addProject(sid, "Alpha", "1.0");
		int userid = api.addUser("dev", "pw", new Integer(0), "Dev", new Integer(1), "", "", "", "", "", new Integer(0));
		DbApiBean.update("INSERT INTO usergroup (name) VALUES ('Testers')", null);
		DbApiBean.update("INSERT INTO groupmember (groupid, userid) VALUES (1, ?)", new Object[] { new Integer(userid) });
		// Assigning group 1 gives it the role Tester and gives each current member a staff row and
		// an access row tied to the group relation. view_bugs alone shows as 0x20004.
		run(new AddOrModifyStaffMember(), page(sid, staff(new String[] { "type", "group", "ugroupid", "1" })));
		assertEquals("Tester", api.getProjectGroupsByProject(new Integer(1))[0].getGrouprole());
		assertEquals("Tester", api.getStaffMember(new Integer(userid), new Integer(1)).getPosition());
		assertEquals(new Integer(1), value("SELECT viagrouprelation FROM accessright WHERE userid=?", new Object[] { new Integer(userid) }));
		assertEquals(0x20004, api.getAccessRight(new Integer(userid), new Integer(1)));
		// An update through pgroupid changes the members' position and replaces their rights with
		// view_tasks, 0x10002.
		run(new AddOrModifyStaffMember(), page(sid, new String[] { "type", "group", "projectid", "1", "ugroupid", "1", "pgroupid", "1", "staffmemberposition", "Lead", "view_tasks", "on" }));
		assertEquals("Lead", api.getStaffMember(new Integer(userid), new Integer(1)).getPosition());
		assertEquals(0x10002, api.getAccessRight(new Integer(userid), new Integer(1)));
		// Assigning the same group again is refused with fixed English text.
		String refused = (String)run(new AddOrModifyStaffMember(), page(sid, staff(new String[] { "type", "group", "ugroupid", "1" }))).getAttribute("errorstring");
		assertEquals("Given group is already assigned to the project", refused);

		// late joins the group only after it was assigned. dev has no manage right and is refused.
		int late = api.addUser("late", "pw", new Integer(0), "Late", new Integer(1), "", "", "", "", "", new Integer(0));
		DbApiBean.update("INSERT INTO groupmember (groupid, userid) VALUES (1, ?)", new Object[] { new Integer(late) });
		String[] update = { "type", "group", "projectid", "1", "ugroupid", "1", "pgroupid", "1", "staffmemberposition", "Head", "view_bugs", "on" };
		assertEquals(error("no_access"), run(new AddOrModifyStaffMember(), page(login(userid), update)).getAttribute("errorstring"));
		// The admin's update reaches dev, but late gets no staff row, so members who joined later
		// are not added.
		assertEquals("", run(new AddOrModifyStaffMember(), page(sid, update)).getAttribute("errorstring"));
		assertEquals("Head", api.getStaffMember(new Integer(userid), new Integer(1)).getPosition());
		assertNull(api.getStaffMember(new Integer(late), new Integer(1)));
	}

	/**
	 * Puts projectid 1 in front of the given parameters.
	 */
	private MockPageContext access(String sid, String[] params) throws Exception {
		String[] all = new String[params.length + 2];
		all[0] = "projectid";
		all[1] = "1";
		System.arraycopy(params, 0, all, 2, params.length);
		return run(new AddOrModifyAccessRight(), page(sid, all));
	}

	private Object shownAccess(String sid, int userid) throws Exception {
		// Reads the rights shown for the given user on project 1. Without a userid parameter the
		// session's own user is used.
		return run(new GetUserAccess(), page(sid, new String[] { "userid", "" + userid, "projectid", "1" })).getAttribute("accessright");
	}

	@Test
	public void accessRightsPerUserAndForAllUsers() throws Exception {
		String sid = admin();
		addProject(sid, "Alpha", "1.0");
		int userid = api.addUser("dev", "pw", new Integer(0), "Dev", new Integer(1), "", "", "", "", "", new Integer(0));
		int other = api.addUser("qa", "pw", new Integer(0), "QA", new Integer(1), "", "", "", "", "", new Integer(0));
		// Admin shows -1, and a user with no access row shows 0.
		assertEquals(new Integer(-1), shownAccess(sid, 1));
		assertEquals(new Integer(0), shownAccess(sid, userid));

		access(sid, new String[] { "accessrightuserid", "" + userid, "view_tasks", "on" });
		assertEquals(new Integer(0x10002), shownAccess(sid, userid));
		// A second row for the same user is refused. Changing row 1 by id replaces view_tasks with
		// view_bugs, and still only one row exists.
		assertEquals(error("user_already_in_project"), access(sid, new String[] { "accessrightuserid", "" + userid, "view_bugs", "on" }).getAttribute("errorstring"));
		access(sid, new String[] { "accessrightid", "1", "accessrightuserid", "" + userid, "view_bugs", "on" });
		assertEquals(new Integer(0x20004), shownAccess(sid, userid));
		assertEquals(1, api.getAccessRights(new Integer(1)).length);
		// A user row with no right boxes checked is refused.
		assertEquals(error("some_rights_required"), access(sid, new String[] { "accessrightuserid", "" + other }).getAttribute("errorstring"));

		// ugroupid 0 sets rights for all users. qa, with no row of its own, now shows 0x100, while
		// dev keeps its own row's 0x20004.
		access(sid, new String[] { "type", "group", "ugroupid", "0", "view_specs", "on" });
		assertEquals(new Integer(0x100), shownAccess(sid, other));
		assertEquals(new Integer(0x20004), shownAccess(sid, userid));
		// qa sees the same 0x100 at its own login, yet no per-user row was written for qa.
		assertEquals(new Integer(0x100), run(new GetUserAccess(), page(login(other), new String[] { "projectid", "1" })).getAttribute("accessright"));
		assertNull(api.getAccessRightObj(new Integer(other), new Integer(1)));

		// Reusing one tag instance: the second run has no userid, shows -1 for the admin session,
		// and does not keep the earlier user.
		GetUserAccess reused = new GetUserAccess();
		assertEquals(new Integer(0x20004), run(reused, page(sid, new String[] { "userid", "" + userid, "projectid", "1" })).getAttribute("accessright"));
		assertEquals(new Integer(-1), run(reused, page(sid, new String[] { "projectid", "1" })).getAttribute("accessright"));

		String qa = login(other);
		// qa cannot grant itself a right, or grant one to all users.
		assertEquals(error("no_access"), access(qa, new String[] { "accessrightuserid", "" + other, "manage_project", "on" }).getAttribute("errorstring"));
		assertEquals(error("no_access"), access(qa, new String[] { "type", "group", "ugroupid", "0", "manage_project", "on" }).getAttribute("errorstring"));
		addProject(sid, "Beta", "1.0");
		// qa manages project 2 only, so it cannot change access row 1 of project 1 by naming
		// project 2. Its shown rights stay 0x100.
		api.setAccessRight(new Integer(other), new Integer(2), new Integer(0x8000));
		String[] row = { "projectid", "2", "accessrightid", "1", "accessrightuserid", "" + other, "manage_project", "on" };
		assertEquals(error("no_access"), run(new AddOrModifyAccessRight(), page(qa, row)).getAttribute("errorstring"));
		assertEquals(new Integer(0x100), shownAccess(sid, other));
	}

	@Test
	public void addTasksRightShowsTheUserHisTask() throws Exception {
		String sid = admin();
		addProject(sid, "Alpha", "1.0");
		int userid = api.addUser("dev", "pw", new Integer(0), "Dev", new Integer(1), "", "", "", "", "", new Integer(0));
		// add_tasks alone lets dev add a task in project 1, and GetTaskInformation does not deny
		// dev that task.
		access(sid, new String[] { "accessrightuserid", "" + userid, "add_tasks", "on" });
		String dev = login(userid);
		MockPageContext page = run(new AddTask(), page(dev, new String[] { "versionid", "1", "tasktitle", "Icons" }));
		assertEquals("", page.getAttribute("errorstring"));
		page = run(new GetTaskInformation(), page(dev, new String[] { "taskid", "" + page.getAttribute("id") }));
		assertEquals(Boolean.FALSE, page.getAttribute("tasknoaccess"));
	}

	@Test
	public void accessRightsOfAUserGroup() throws Exception {
		String sid = admin();
		addProject(sid, "Alpha", "1.0");
		int userid = api.addUser("dev", "pw", new Integer(0), "Dev", new Integer(1), "", "", "", "", "", new Integer(0));
		DbApiBean.update("INSERT INTO usergroup (name) VALUES ('Testers')", null);
		DbApiBean.update("INSERT INTO groupmember (groupid, userid) VALUES (1, ?)", new Object[] { new Integer(userid) });
		// A group's rights reach its member, 0x20004 from view_bugs, without giving the member a
		// staff row.
		access(sid, new String[] { "type", "group", "ugroupid", "1", "view_bugs", "on" });
		assertEquals(new Integer(0x20004), shownAccess(sid, userid));
		assertNull(api.getStaffMember(new Integer(userid), new Integer(1)));
		// An update through pgroupid stores the new rights on the project group and its members
		// see them.
		access(sid, new String[] { "type", "group", "ugroupid", "1", "pgroupid", "1", "view_tasks", "on" });
		assertEquals(new Integer(0x10002), shownAccess(sid, userid));
		assertEquals(new Integer(0x10002), api.getProjectGroup(new Integer(1)).getGrouprights());

		// late joins after the group was given rights. dev, without a manage right, is refused the
		// update.
		int late = api.addUser("late", "pw", new Integer(0), "Late", new Integer(1), "", "", "", "", "", new Integer(0));
		DbApiBean.update("INSERT INTO groupmember (groupid, userid) VALUES (1, ?)", new Object[] { new Integer(late) });
		String[] update = { "type", "group", "ugroupid", "1", "pgroupid", "1", "view_bugs", "on" };
		assertEquals(error("no_access"), access(login(userid), update).getAttribute("errorstring"));
		// The admin's update applies and dev sees view_bugs again, but late still has no access
		// row on project 1.
		assertEquals("", access(sid, update).getAttribute("errorstring"));
		assertEquals(new Integer(0x20004), shownAccess(sid, userid));
		assertNull(api.getAccessRightObj(new Integer(late), new Integer(1)));
	}
}
