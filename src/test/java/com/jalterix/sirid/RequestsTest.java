package com.jalterix.sirid;

import static org.junit.Assert.*;

import com.jalterix.sirid.dbapi.DbApiBean;
import com.jalterix.sirid.dbapi.eb.Featurerequest;
import com.jalterix.sirid.dbapi.eb.Requestnote;
import com.jalterix.sirid.tagext.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockPageContext;

/**
 * Feature requests: add, modify, comment, disapprove and search, driven through their tags.
 */
public class RequestsTest extends TagTestCase {
	private String admin;
	private Integer projectid;

	@Before
	public void setUp() throws Exception {
		api.createAdmin();
		admin = login(1);
		projectid = new Integer(DbApiBean.update("INSERT INTO project (name) VALUES (?)", new Object[] { "Alpha" }));
	}

	private int addRequest(String sid, String title, String responsible) throws Exception {
		MockPageContext page = run(new AddFeatureRequest(), page(sid, new String[] { "projectid", "" + projectid,
			"requesttitle", title, "requestdescription", "Some <b>text</b>", "requestresponsible", responsible }));
		Integer id = (Integer)page.getAttribute("id");
		return id == null ? -1 : id.intValue();
	}

	@Test
	public void addStoresAnOpenRequest() throws Exception {
		int id = addRequest(admin, "Export", "1");
		Featurerequest request = api.getFeatureRequest(new Integer(id));
		assertEquals("Export", request.getTitle());
		assertEquals("Some &lt;b>text&lt;/b>", request.getDescription());
		assertEquals(new Integer(1), request.getStatus());
		assertEquals(new Integer(1), request.getResponsibleid());
		assertEquals(new Integer(1), request.getUserid());
		assertEquals(projectid, request.getProjectid());
	}

	@Test
	public void addRefusesEmptyTitleAndNoResponsible() throws Exception {
		MockPageContext page = run(new AddFeatureRequest(), page(admin, new String[] { "projectid", "" + projectid,
			"requesttitle", "", "requestresponsible", "1" }));
		assertEquals("The title is required.", page.getAttribute("errorstring"));
		page = run(new AddFeatureRequest(), page(admin, new String[] { "projectid", "" + projectid,
			"requesttitle", "Export", "requestresponsible", "" }));
		assertEquals("Feature requests must have a responsible person", page.getAttribute("errorstring"));
		assertEquals(0, api.getFeatureRequests().length);
	}

	@Test
	public void modifyByReporterChangesTheRequest() throws Exception {
		int id = addRequest(admin, "Export", "1");
		int other = api.addUser("bob", "pw", new Integer(0), "Bob", new Integer(1), "", "", "", "", "", new Integer(0));
		run(new ModifyFeatureRequest(), page(admin, new String[] { "requestid", "" + id,
			"requesttitle", "Export to CSV", "requestdescription", "As CSV", "requestresponsible", "" + other }));
		Featurerequest request = api.getFeatureRequest(new Integer(id));
		assertEquals("Export to CSV", request.getTitle());
		assertEquals("As CSV", request.getDescription());
		assertEquals(new Integer(other), request.getResponsibleid());
	}

	@Test
	public void modifyRefusedToOthersWithoutRightAndToReporterAfterComments() throws Exception {
		int bob = api.addUser("bob", "pw", new Integer(0), "Bob", new Integer(1), "", "", "", "", "", new Integer(0));
		DbApiBean.update("INSERT INTO accessright (userid, projectid, access) VALUES (?, ?, ?)", new Object[] { new Integer(bob), projectid, new Integer(1024) });
		String bobsid = login(bob);
		int id = addRequest(admin, "Export", "1");
		String[] change = new String[] { "requestid", "" + id, "requesttitle", "Changed", "requestresponsible", "1" };
		MockPageContext page = run(new ModifyFeatureRequest(), page(bobsid, change));
		assertTrue(((String)page.getAttribute("errorstring")).length() > 0);

		DbApiBean.update("UPDATE featurerequest SET userid=? WHERE id=?", new Object[] { new Integer(bob), new Integer(id) });
		api.addFeatureRequestComment(new Integer(id), new Integer(1), "Why?");
		page = run(new ModifyFeatureRequest(), page(bobsid, change));
		assertTrue(((String)page.getAttribute("errorstring")).length() > 0);
		assertEquals("Export", api.getFeatureRequest(new Integer(id)).getTitle());
	}

	@Test
	public void commentIsListedWithAuthorAndDate() throws Exception {
		int id = addRequest(admin, "Export", "1");
		run(new CommentFeatureRequest(), page(admin, new String[] { "requestid", "" + id, "requestcomment", "Good idea" }));
		Requestnote[] notes = api.getFeatureRequestComments(new Integer(id));
		assertEquals(1, notes.length);
		assertEquals("Good idea", notes[0].getText());

		MockPageContext page = page(admin, new String[] { "requestid", "" + id });
		assertEquals("[Good idea]", list(new ListFeatureRequestComments(), page, "requestcomment_brs").toString());
		assertEquals("Administrator", page.getAttribute("requestcommentmodifiername"));
		assertTrue(((String)page.getAttribute("requestcommentdate")).length() > 0);
	}

	@Test
	public void disapproveSetsStatusAndStoresTheReason() throws Exception {
		int id = addRequest(admin, "Export", "1");
		run(new DisapproveFeatureRequest(), page(admin, new String[] { "requestid", "" + id, "requestcomment", "Out of scope" }));
		assertEquals(new Integer(3), api.getFeatureRequest(new Integer(id)).getStatus());
		Requestnote[] notes = api.getFeatureRequestComments(new Integer(id));
		assertEquals(1, notes.length);
		assertEquals("Out of scope", notes[0].getText());
	}

	@Test
	public void searchWithoutMatchSaysSo() throws Exception {
		addRequest(admin, "Export", "1");
		MockPageContext page = page(admin, new String[] { "requesttext", "import" });
		Vector results = list(new ListRequestSearchResults(), page, "noresults");
		assertEquals("[true]", results.toString());
	}
}
