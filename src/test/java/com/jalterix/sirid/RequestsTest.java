/*
 * Drives the feature-request tags against the in-memory database, which the base class empties
 * before each test, while a GreenMail SMTP server catches any mail the tags send. Each test
 * creates requests through addRequest or request, runs the tag under test on a fresh
 * MockPageContext, and then checks the page attributes the tag set or the rows read back through
 * api and DbApiBean. setUp must run in its order: the mail server has to be listening and its port
 * published before any tag sends mail, and createAdmin must run before login(1).
 */
package com.jalterix.sirid;

import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.jalterix.sirid.dbapi.DbApiBean;
import com.jalterix.sirid.dbapi.eb.Featurerequest;
import com.jalterix.sirid.dbapi.eb.Requestnote;
import com.jalterix.sirid.tagext.*;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockPageContext;

/**
 * Feature requests: add, view, modify, comment, approve, disapprove and search, driven through their tags
 * as view_request.jsp, add_request.jsp and find_request_result.jsp drive them.
 */
public class RequestsTest extends TagTestCase {
	/**
	 * A new server is made for each test and stopped in stopMail, so messages from one test never
	 * reach another.
	 */
	private GreenMail mail;
	/**
	 * Session id of user 1; every page built with it acts as the admin.
	 */
	private String admin;
	private Integer projectid, bob;

	@Before
	public void setUp() throws Exception {
		// A dynamic port lets the server bind without clashing with a port still held from an
		// earlier run.
		mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mail.start();
		// The mail assertions only pass if this property points at the port GreenMail actually
		// bound.
		System.setProperty("mail.smtp.port", "" + mail.getSmtp().getPort());
		api.putSetting("mailserver", "localhost");
		// "0" keeps sending switched on, which every mail assertion below needs.
		api.putSetting("disablemailsending", "0");
		// Day-first format; the search test passes dates such as 31.01.2020 that only fit this
		// pattern.
		api.putSetting("dateformat", "dd.MM.yyyy");
		api.createAdmin();
		admin = login(1);
		// The result of update is used as the new row's id, which the add test confirms by
		// comparing it with the stored project id.
		projectid = new Integer(DbApiBean.update("INSERT INTO project (name) VALUES (?)", new Object[] { "Alpha" }));
		bob = new Integer(api.addUser("bob", "pw", new Integer(0), "Bob", new Integer(1), "", "", "", "", "", new Integer(0)));
		// Gives Bob the address that the mail assertions expect as recipient.
		DbApiBean.update("INSERT INTO contactinfo (userid, type, data, active) VALUES (?, 1, ?, 1)", new Object[] { bob, "bob@example.org" });
	}

	@After
	public void stopMail() {
		// As an @After method it also runs after a failed test, so the port is released.
		mail.stop();
	}

	/**
	 * Posts the add form as the admin. A null responsible is sent as an empty field, which the tag
	 * refuses. dontsend "on" suppresses the mail to the responsible, and "" lets it go. The page
	 * is returned so callers can read errorstring and id.
	 */
	private MockPageContext addRequest(String title, Integer responsible, String dontsend) throws Exception {
		return run(new AddFeatureRequest(), page(admin, new String[] { "projectid", "" + projectid, "requesttitle", title,
			"requestdescription", "Some <b>text</b>", "requestresponsible", responsible == null ? "" : "" + responsible,
			"requestdontsendtoresponsibles", dontsend }));
	}

	/**
	 * Stores a request with mail suppressed, so mail counts in a test start at zero; the new id is
	 * the one the tag put on the page.
	 */
	private Integer request(String title, Integer responsible) throws Exception {
		return (Integer)addRequest(title, responsible, "on").getAttribute("id");
	}

	/**
	 * Fails unless at least count messages arrive within 5 seconds, then returns all messages
	 * received so far.
	 */
	private MimeMessage[] mails(int count) throws Exception {
		assertTrue(mail.waitForIncomingEmail(5000, count));
		return mail.getReceivedMessages();
	}

	@Test
	public void addStoresAnOpenRequestAndMailsTheResponsibleUnlessTold() throws Exception {
		// Empty dontsend, so Bob is mailed.
		MockPageContext page = addRequest("Export", bob, "");
		assertEquals("", page.getAttribute("errorstring"));
		Featurerequest request = api.getFeatureRequest((Integer)page.getAttribute("id"));
		// The description shows "<" escaped to &lt; while ">" is kept; status 1 is what the view
		// test shows as "Open".
		assertEquals("Export|Some &lt;b>text&lt;/b>|1", request.getTitle() + "|" + request.getDescription() + "|" + request.getStatus());
		assertEquals(bob, request.getResponsibleid());
		// The reporter is the logged-in admin, user 1.
		assertEquals(new Integer(1), request.getUserid());
		assertEquals(projectid, request.getProjectid());
		MimeMessage[] sent = mails(1);
		assertEquals("bob@example.org", sent[0].getAllRecipients()[0].toString());
		assertTrue(sent[0].getSubject().indexOf("Export") != -1);

		// Sent with "on"; the half-second wait gives any unwanted mail time to arrive before the
		// count is checked to still be one.
		request("Import", bob);
		Thread.sleep(500);
		assertEquals(1, mail.getReceivedMessages().length);
	}

	@Test
	public void addRefusesEmptyTitleAndNoResponsible() throws Exception {
		assertEquals("The title is required.", addRequest("", bob, "").getAttribute("errorstring"));
		assertEquals("Feature requests must have a responsible person", addRequest("Export", null, "").getAttribute("errorstring"));
		// Neither refused add leaves a row behind.
		assertEquals(0, api.getFeatureRequests().length);
	}

	@Test
	public void viewShowsTheRequestAndOnceApprovedItsTask() throws Exception {
		Integer id = request("Export", bob);
		MockPageContext page = run(new GetFeatureRequestInformation(), page(admin, new String[] { "requestid", "" + id }));
		// Names are looked up from the project and user rows; the user made by createAdmin appears
		// as "Admin".
		assertEquals("Export|Alpha|Admin|Bob|Open", page.getAttribute("requesttitle") + "|" + page.getAttribute("requestprojectname") + "|"
			+ page.getAttribute("requestreportername") + "|" + page.getAttribute("requestresponsiblename") + "|" + page.getAttribute("requeststatustext"));
		// -1 stands for no linked task while the request is still open.
		assertEquals(new Integer(-1), page.getAttribute("requesttaskid"));
		assertTrue(((String)page.getAttribute("requestadddate")).length() > 0);
	}

	@Test
	public void approvingAddsTheTaskAndTheRequestShowsIt() throws Exception {
		Integer id = request("Export", bob);
		// AddTask needs a version of the request's project.
		Integer versionid = new Integer(DbApiBean.update("INSERT INTO projectversion (projectid, version) VALUES (?, '1.0')", new Object[] { projectid }));
		// Passing requestid makes the new task approve the request and link to it, as the second
		// view checks.
		MockPageContext page = run(new AddTask(), page(admin, new String[] { "requestid", "" + id, "versionid", "" + versionid,
			"tasktitle", "Write the export", "taskresponsible1", "" + bob, "taskresponsibleextrainfo1", "0" }));
		Integer task = (Integer)page.getAttribute("id");
		assertEquals("Write the export", api.getTask(task).getTitle());
		page = run(new GetFeatureRequestInformation(), page(admin, new String[] { "requestid", "" + id }));
		assertEquals("Approved", page.getAttribute("requeststatustext"));
		assertEquals(task, page.getAttribute("requesttaskid"));
	}

	@Test
	public void modifyByReporterIsAuditedAndMailedToTheResponsible() throws Exception {
		// The admin starts as both reporter and responsible, so this edit is by the reporter, and
		// it moves the responsibility to Bob.
		Integer id = request("Export", new Integer(1));
		MockPageContext page = run(new ModifyFeatureRequest(), page(admin, new String[] { "requestid", "" + id, "requesttitle", "Export to CSV",
			"requestdescription", "Some <b>text</b>", "requestresponsible", "" + bob, "requestsendtoresponsibles", "on" }));
		assertEquals("", page.getAttribute("errorstring"));
		Featurerequest request = api.getFeatureRequest(id);
		assertEquals("Export to CSV", request.getTitle());
		assertEquals(bob, request.getResponsibleid());
		// Only responsibleid and title are listed with their old and new values; the description,
		// resent unchanged, does not appear.
		assertEquals("The following fields were modified: responsibleid and title. responsibleid: \"1\" => \"" + bob + "\"; title: \"Export\" => \"Export to CSV\"",
			DbApiBean.queryValue("SELECT text2 FROM audit WHERE actionid=6 AND field2=?", new Object[] { id }));
		assertEquals("bob@example.org", mails(1)[0].getAllRecipients()[0].toString());
	}

	@Test
	public void modifyRefusedToOthersWithoutRightAndToReporterAfterComments() throws Exception {
		// Bob gets an access row on the project, yet the refusal below shows it does not let him
		// edit a request reported by someone else.
		DbApiBean.update("INSERT INTO accessright (userid, projectid, access) VALUES (?, ?, 1024)", new Object[] { bob, projectid });
		String bobsid = login(bob.intValue());
		Integer id = request("Export", new Integer(1));
		String[] change = new String[] { "requestid", "" + id, "requesttitle", "Changed", "requestresponsible", "1" };
		MockPageContext page = run(new ModifyFeatureRequest(), page(bobsid, change));
		assertTrue(((String)page.getAttribute("errorstring")).startsWith("You have no access right"));

		// Bob is made reporter directly in the table, and the admin then comments; even as
		// reporter, Bob is refused once a comment exists.
		DbApiBean.update("UPDATE featurerequest SET userid=? WHERE id=?", new Object[] { bob, id });
		api.addFeatureRequestComment(id, new Integer(1), "Why?");
		page = run(new ModifyFeatureRequest(), page(bobsid, change));
		assertTrue(((String)page.getAttribute("errorstring")).startsWith("You have no access right"));
		// Neither refused attempt touched the stored title.
		assertEquals("Export", api.getFeatureRequest(id).getTitle());
	}

	@Test
	public void commentIsListedWithAuthorAndDate() throws Exception {
		Integer id = request("Export", bob);
		// Markup in the comment checks that the list escapes it like the description.
		run(new CommentFeatureRequest(), page(admin, new String[] { "requestid", "" + id, "requestcomment", "Good <i>idea</i>" }));
		Requestnote[] notes = api.getFeatureRequestComments(id);
		assertEquals(1, notes.length);
		assertEquals(new Integer(1), notes[0].getUserid());

		MockPageContext page = page(admin, new String[] { "requestid", "" + id });
		// list records one value per body pass; the modifier name and date still on the page are
		// those left by the last pass.
		assertEquals("[Good &lt;i>idea&lt;/i>]", list(new ListFeatureRequestComments(), page, "requestcomment_brs").toString());
		assertEquals("Admin", page.getAttribute("requestcommentmodifiername"));
		assertTrue(((String)page.getAttribute("requestcommentdate")).length() > 0);
	}

	@Test
	public void disapproveStoresTheReasonAsCommentAndMailsTheReporter() throws Exception {
		// The admin is the request's reporter and needs an address for the disapproval mail.
		DbApiBean.update("INSERT INTO contactinfo (userid, type, data, active) VALUES (1, 1, ?, 1)", new Object[] { "admin@example.org" });
		Integer id = request("Export", bob);
		run(new DisapproveFeatureRequest(), page(admin, new String[] { "requestid", "" + id, "requestcomment", "Out of scope",
			"requestsendtorequester", "on" }));
		// Disapproval sets status 3 and stores the reason as the first comment.
		assertEquals(new Integer(3), api.getFeatureRequest(id).getStatus());
		Requestnote[] notes = api.getFeatureRequestComments(id);
		assertEquals("Out of scope", notes[0].getText());
		// Exactly one mail is expected, because the request was created with sending suppressed.
		MimeMessage[] sent = mails(1);
		assertEquals("admin@example.org", sent[0].getAllRecipients()[0].toString());
		assertTrue(sent[0].getSubject().indexOf("disapproved") != -1);
	}

	@Test
	public void searchByTextDatesAndCriteriaAndNoMatchSaysSo() throws Exception {
		Integer export = request("Export", bob);
		Integer old = request("Import", new Integer(1));
		// Back-dates the second request (written month-first here, unlike the day-first search
		// input) and gives it status 3 and a description containing "CSV".
		DbApiBean.update("UPDATE featurerequest SET adddate='01/15/2020 10:00', description='CSV files', status=3 WHERE id=?", new Object[] { old });
		// Text search matches "csv" against "CSV files", so it ignores case.
		assertEquals("[" + old + "]", list(new ListRequestSearchResults(), page(admin, new String[] { "requesttext", "csv" }), "requestid").toString());
		// The January 2020 range holds only the back-dated request.
		assertEquals("[" + old + "]", list(new ListRequestSearchResults(), page(admin, new String[] { "requeststartdate", "01.01.2020",
			"requestenddate", "31.01.2020" }), "requestid").toString());
		// The project filter returns both requests, Export first.
		assertEquals("[" + export + ", " + old + "]", list(new ListRequestSearchResults(), page(admin, new String[] { "projectid", "" + projectid }), "requestid").toString());
		// Only Export has Bob as responsible.
		assertEquals("[" + export + "]", list(new ListRequestSearchResults(), page(admin, new String[] { "responsible", "" + bob }), "requestid").toString());
		// One tag instance is reused after doEndTag to show that the earlier text criterion does
		// not carry into the next search.
		ListRequestSearchResults search = new ListRequestSearchResults();
		list(search, page(admin, new String[] { "requesttext", "csv" }), "requestid");
		search.doEndTag();
		assertEquals("[" + export + "]", list(search, page(admin, new String[] { "responsible", "" + bob }), "requestid").toString());
		// Status and reporter criteria combine; only the back-dated request has status 3 and
		// reporter 1.
		assertEquals("[" + old + "]", list(new ListRequestSearchResults(), page(admin, new String[] { "requeststatus", "3", "addedby", "1" }), "requestid").toString());
		MockPageContext page = page(admin, new String[] { "requesttext", "export", "requeststatus", "3" });
		// A search with no match still runs one body pass, on which noresults is true.
		assertEquals("[true]", list(new ListRequestSearchResults(), page, "noresults").toString());
	}
}
