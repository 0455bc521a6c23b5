package com.jalterix.sirid;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.DbApiBean;
import com.jalterix.sirid.tagext.BasicBodyTagSupport;
import com.jalterix.sirid.util.NethraHelper;
import com.jalterix.util.NethraSession;
import com.jalterix.util.SessionManager;

import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.junit.Before;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/**
 * Base of the tag tests: an empty in-memory database before every test, reached as the pages reach
 * it (NethraHelper.getDbApi, the naming stand-in, DbApiBean), and helpers that run a tag as a page
 * would.
 */
public abstract class TagTestCase {
	static {
		System.setProperty("sirid.db.url", "jdbc:hsqldb:mem:sirid-test");
	}

	protected DbApi api;

	@Before
	public void emptyDatabase() throws Exception {
		DbApiBean.update("TRUNCATE SCHEMA PUBLIC RESTART IDENTITY AND COMMIT NO CHECK", null);
		api = NethraHelper.getDbApi();
	}

	/** A logged-in session of this user, as DoLogin makes it; returns its sid. */
	protected String login(int userid) throws Exception {
		NethraSession session = SessionManager.createSession();
		Hashtable params = session.getParams();
		params.put("usid", new Integer(userid));
		params.put("uslan", new Integer(1));
		params.put("ip", "127.0.0.1");
		return session.getSid();
	}

	/** A request of the logged-in user with the given name/value pairs. */
	protected MockPageContext page(String sid, String[] params) {
		MockHttpServletRequest request = new MockHttpServletRequest(new MockServletContext(), "POST", "/page.jsp");
		if (sid != null) request.addParameter("sid", sid);
		for (int i = 0; params != null && i < params.length; i += 2) request.addParameter(params[i], params[i + 1]);
		return new MockPageContext(new MockServletContext(), request);
	}

	/** Runs a plain tag: doStartTag and doEndTag. */
	protected MockPageContext run(TagSupport tag, MockPageContext page) throws Exception {
		tag.setPageContext(page);
		tag.doStartTag();
		tag.doEndTag();
		return page;
	}

	/** Runs a list tag and returns, for each pass of its body, the value of the attribute named. */
	protected Vector list(BasicBodyTagSupport tag, MockPageContext page, String attribute) throws Exception {
		Vector values = new Vector();
		tag.setPageContext(page);
		if (tag.doStartTag() != Tag.SKIP_BODY) {
			do {
				values.add(page.getAttribute(attribute));
			} while (tag.doAfterBody() == BodyTag.EVAL_BODY_AGAIN);
		}
		return values;
	}
}
