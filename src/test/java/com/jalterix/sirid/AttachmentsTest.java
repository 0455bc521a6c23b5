/*
 * Sends uploads as hand-built multipart requests to AddAttachment, then checks the attachment
 * table, the stored files, the list tags and GetFile downloads. Most tests use the administrator
 * from api.createAdmin; after every test the stored files named in the attachment table are
 * deleted.
 */
package com.jalterix.sirid;

import static org.junit.Assert.*;

import com.jalterix.sirid.dbapi.DbApiBean;
import com.jalterix.sirid.dbapi.eb.Attachment;
import com.jalterix.sirid.tagext.AddAttachment;
import com.jalterix.sirid.tagext.AddExternalAttachment;
import com.jalterix.sirid.tagext.GetFile;
import com.jalterix.sirid.tagext.ListAllAttachments;
import com.jalterix.sirid.tagext.ListAtts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartHttpServletRequest;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/** Upload, link, list and download attachments. */
public class AttachmentsTest extends TagTestCase {

	/** The upload form as attach_forms.jspf sends it to attach.jsp: its fields, then the file (none if filename is null; *.txt is text/plain). */
	private MockPageContext upload(String sid, String[] fields, String filename, byte[] content) throws Exception {
		// The boundary XbX must match the one in the content type set below. The session id goes
		// first as field sid, then the caller's pairs: fields {object, bug} become {sid, id,
		// object, bug}, written as parts at i = 0 and 2.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String[] all = new String[fields.length + 2];
		all[0] = "sid";
		all[1] = sid;
		System.arraycopy(fields, 0, all, 2, fields.length);
		for (int i = 0; i < all.length; i += 2)
			body.write(("--XbX\r\nContent-Disposition: form-data; name=\"" + all[i] + "\"\r\n\r\n" + all[i + 1] + "\r\n").getBytes("UTF-8"));
		// The file part is named attfile; a .txt name is sent as text/plain and any other name as
		// application/octet-stream.
		if (filename != null) {
			body.write(("--XbX\r\nContent-Disposition: form-data; name=\"attfile\"; filename=\"" + filename + "\"\r\nContent-Type: " + (filename.endsWith(".txt") ? "text/plain" : "application/octet-stream") + "\r\n\r\n").getBytes("UTF-8"));
			body.write(content);
			body.write("\r\n".getBytes("UTF-8"));
		}
		// The final boundary, XbX followed by --, ends the body.
		body.write("--XbX--\r\n".getBytes("UTF-8"));
		MockMultipartHttpServletRequest request = new MockMultipartHttpServletRequest(new MockServletContext());
		request.setRequestURI("/attach.jsp");
		// The content type carries no charset; Uploader treats a request without an encoding as
		// UTF-8, the encoding used for the bytes above, which matters for descriptions such as
		// Lög.
		request.setContentType("multipart/form-data; boundary=XbX");
		request.setContent(body.toByteArray());
		MockPageContext page = new MockPageContext(new MockServletContext(), request);
		run(new AddAttachment(), page);
		return page;
	}

	/**
	 * Reads the file into an array sized by its length; the attachments used here are small.
	 */
	private byte[] read(String filename) throws Exception {
		FileInputStream in = new FileInputStream(filename);
		byte[] data = new byte[(int)new File(filename).length()];
		in.read(data);
		in.close();
		return data;
	}

	/**
	 * Runs after each test and deletes every file named in the attachment table.
	 */
	@After
	public void deleteFiles() throws Exception {
		Vector names = DbApiBean.queryColumn("SELECT filename FROM attachment", null);
		for (int i = 0; i < names.size(); i++) new File((String)names.elementAt(i)).delete();
	}

	/**
	 * Uploads one text file to each object kind with objectid 7; spec uploads go back to the
	 * specification page and are listed with type project, and the attachments get ids 1 to 4 in
	 * upload order.
	 */
	@Test
	public void uploadsToBugTaskRequestAndProject() throws Exception {
		api.createAdmin();
		String sid = login(1);
		String[] objects = { "bug", "task", "request", "spec" };
		String[] pages = { "view_bug.jsp", "view_task.jsp", "view_request.jsp", "view_specification.jsp" };
		String[] types = { "bug", "task", "request", "project" };
		for (int i = 0; i < objects.length; i++) {
			MockPageContext page = upload(sid, new String[] { "object", objects[i], "objectid", "7", "attdescription", "Lög " + i, "attversion", "1.0" }, "a.txt", "hello".getBytes());
			assertEquals("", page.getAttribute("errorstring"));
			assertEquals(pages[i], page.getAttribute("forwardpage"));
			assertEquals("7", page.getAttribute("objectid"));
			Attachment att = api.getAttachment(new Integer(i + 1));
			assertTrue(att.getFilename().startsWith("upload" + File.separator));
			assertEquals("hello", new String(read(att.getFilename())));
			assertEquals("a.txt", att.getDownloadname());
			assertEquals("1.0", att.getVersion());
			ListAtts list = new ListAtts();
			list.setType(types[i]);
			assertEquals("[Lög " + i + "]", list(list, page(sid, new String[] { types[i] + "id", "7" }), "attdescription").toString());
		}
		// Four uploads of the 5-byte text hello give uploadbytes 4 * 5 = 20.
		assertEquals(20, DbApiBean.queryInt("SELECT uploadbytes FROM users WHERE id=1", null));
	}

	/**
	 * Each refusal leaves the attachment table empty: user 2 has no right on project 1, the second
	 * form has no file part, and a 400-byte file exceeds maxattfilesize 300.
	 */
	@Test
	public void refusesTooLargeMissingFileAndNoRight() throws Exception {
		api.createAdmin();
		api.addUser("Joe", "Joe", new Integer(2), "Joe", new Integer(1), "", "", "", "", "", new Integer(0));
		// Joe has no right on project 1
		String[] spec = { "object", "spec", "objectid", "1", "attdescription", "Log" };
		assertEquals("You have no access right for this action.", upload(login(2), spec, "a.txt", new byte[10]).getAttribute("errorstring"));
		String[] fields = { "object", "bug", "objectid", "1", "attdescription", "Log" };
		assertEquals("No file was given.", upload(login(1), fields, null, null).getAttribute("errorstring"));
		api.putSetting("maxattfilesize", "300");
		assertEquals("The file is larger than the maximum attachment size.", upload(login(1), fields, "a.txt", new byte[400]).getAttribute("errorstring"));
		assertEquals(0, DbApiBean.queryInt("SELECT COUNT(*) FROM attachment", null));
	}

	@Test
	public void failedSaveShowsAnErrorAndCountsNothing() throws Exception {
		api.createAdmin();
		// A plain file at the path of bug 9's folder makes the save fail; no attachment row is
		// stored and uploadbytes stays at 0, so a failed save counts no bytes.
		File blocker = new File("upload" + File.separator + "bugatt" + File.separator + "9");  // a file where the bug's folder belongs
		blocker.getParentFile().mkdirs();
		new FileOutputStream(blocker).close();
		try {
			MockPageContext page = upload(login(1), new String[] { "object", "bug", "objectid", "9", "attdescription", "Log" }, "a.txt", "hello".getBytes());
			assertTrue(((String)page.getAttribute("errorstring")).startsWith("Couldn't upload given file"));
			assertEquals(0, DbApiBean.queryInt("SELECT COUNT(*) FROM attachment", null));
			assertEquals(0, DbApiBean.queryInt("SELECT uploadbytes FROM users WHERE id=1", null));
		} finally {
			// The blocker is removed in finally so that it cannot affect later uploads for bug 9.
			blocker.delete();
		}
	}

	@Test
	public void newVersionReplacesItsPredecessor() throws Exception {
		api.createAdmin();
		String sid = login(1);
		upload(sid, new String[] { "object", "bug", "objectid", "1", "attdescription", "Log", "attversion", "1" }, "a.txt", "one".getBytes());
		// predecessorid 1 makes the second upload a new version of attachment 1; the bug's list
		// then shows only version 2, and attachment 2 holds the new bytes.
		upload(sid, new String[] { "object", "bug", "objectid", "1", "attdescription", "Log", "attversion", "2", "predecessorid", "1" }, "a.txt", "two".getBytes());
		ListAtts list = new ListAtts();
		list.setType("bug");
		assertEquals("[2]", list(list, page(sid, new String[] { "bugid", "1" }), "attversion").toString());
		assertEquals("two", new String(read(api.getAttachment(new Integer(2)).getFilename())));
	}

	@Test
	public void addsExternalLink() throws Exception {
		api.createAdmin();
		String sid = login(1);
		MockPageContext page = run(new AddExternalAttachment(), page(sid, new String[] { "object", "task", "objectid", "3", "atturl", "www.example.org/docs/spec.pdf", "attversion", "" }));
		assertEquals("", page.getAttribute("errorstring"));
		ListAtts list = new ListAtts();
		list.setType("task");
		MockPageContext view = page(sid, new String[] { "taskid", "3" });
		assertEquals("[http://www.example.org/docs/spec.pdf]", list(list, view, "attfilename").toString());
		assertEquals(Boolean.TRUE, view.getAttribute("attisexternal"));
		assertEquals("spec.pdf", view.getAttribute("attdescription"));
	}

	@Test
	public void listsAnItemsAndAllAttachments() throws Exception {
		api.createAdmin();
		String sid = login(1);
		upload(sid, new String[] { "object", "bug", "objectid", "1", "attdescription", "Log" }, "a.txt", new byte[1500]);
		upload(sid, new String[] { "object", "request", "objectid", "2", "attdescription", "Mockup" }, "b.txt", new byte[10]);
		ListAtts list = new ListAtts();
		list.setType("bug");
		MockPageContext view = page(sid, new String[] { "bugid", "1" });
		// The page keeps the attributes of the last listed row; 1500 bytes show as 2 kB, and the
		// 10-byte upload shows as 1 kB below.
		assertEquals("[2 kB]", list(list, view, "attsize").toString());
		assertEquals("Admin", view.getAttribute("attaddername"));
		assertTrue(((String)view.getAttribute("attadddate")).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
		MockPageContext all = page(sid, null);
		assertEquals("[Log, Mockup]", list(new ListAllAttachments(), all, "attdescription").toString());
		// After the full list, the attributes describe its last row, the request upload, whose
		// object type reads Feature request.
		assertEquals("Feature request", all.getAttribute("attobjecttype"));
		assertEquals("1 kB", all.getAttribute("attsize"));
	}

	@Test
	public void downloadsTheSameBytes() throws Exception {
		api.createAdmin();
		String sid = login(1);
		// Bytes 0, 255, line feed and carriage return must come back unchanged; the .bin name
		// gives application/octet-stream, and downloadbytes counts all 6 bytes.
		byte[] data = { 0, 1, 2, (byte)255, 10, 13 };
		upload(sid, new String[] { "object", "bug", "objectid", "1", "attdescription", "Dump" }, "core.bin", data);
		MockPageContext page = run(new GetFile(), page(sid, new String[] { "attid", "1" }));
		MockHttpServletResponse response = (MockHttpServletResponse)page.getResponse();
		assertArrayEquals(data, response.getContentAsByteArray());
		assertEquals("application/octet-stream", response.getContentType());
		assertEquals("form-data; filename=core.bin", response.getHeader("Content-Disposition"));
		assertEquals(6, DbApiBean.queryInt("SELECT downloadbytes FROM users WHERE id=1", null));
		// UTF-8 text with multi-byte characters must also come back byte for byte; the text/plain
		// type may carry a charset, so the test checks it with startsWith.
		byte[] text = "Grüße €\n".getBytes("UTF-8");
		upload(sid, new String[] { "object", "bug", "objectid", "1", "attdescription", "Notes" }, "notes.txt", text);
		response = (MockHttpServletResponse)run(new GetFile(), page(sid, new String[] { "attid", "2" })).getResponse();
		assertArrayEquals(text, response.getContentAsByteArray());
		assertTrue(response.getContentType().startsWith("text/plain"));
	}
}
