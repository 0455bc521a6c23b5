/*
 * Stores the current user's notification flags, start page and style prefix. Each checkbox
 * parameter sets or clears one bit of the stored flags and leaves the other bits as they were. The
 * start page falls back to projects.jsp and the style prefix to an empty string, which is also put
 * in the session. Any exception is swallowed, and the body is included.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.LicenseManager;

import javax.servlet.jsp.JspException;

public class SetPersonalSettings
	extends BasicTagSupport
{
	/**
	 * A checkbox counts as checked only when its value is "on", ignoring case; an absent parameter
	 * means unchecked.
	 */
	private boolean isDefined(String parameter) {
		String s = pageContext.getRequest().getParameter(parameter);
		if (s == null || !s.equalsIgnoreCase("on")) return false;
		return true;
	}

	/**
	 * Example: flags 5 with value 4 unchecked gives 1; flags 5 with value 2 checked gives 7.
	 */
	private int modifyFlags(int flags, String parameter, int value) {
		if (isDefined(parameter)) return (flags | value);
		else return (flags & ~value);
	}

	public int doStartTag() throws JspException {
		if (LicenseManager.isDemoVersion()) {
			setErrorString("demo_limitation");
			return EVAL_BODY_INCLUDE;
		}
		clearError();
		String startpage = pageContext.getRequest().getParameter("startpage");
		if (startpage == null || startpage.length() == 0) startpage = "projects.jsp";
		String styleprefix = pageContext.getRequest().getParameter("styleprefix");
		if (styleprefix == null) styleprefix = "";
		Integer userid = getCurrentUserId();
		try {
			DbApi api = getDbApi();
			Users users = api.getUser(userid);
			// A null stored value starts from 0.
			int flags = 0;
			Integer storedFlags = users.getFlags();
			if (storedFlags != null) flags = storedFlags.intValue();
			flags = modifyFlags(flags, "report_bug_check", 1);
			flags = modifyFlags(flags, "bug_status_check", 2);
			flags = modifyFlags(flags, "add_task_check", 4);
			flags = modifyFlags(flags, "task_status_check", 8);
			flags = modifyFlags(flags, "modify_spec_check", 16);
			flags = modifyFlags(flags, "receive_bug_notification", 32);
			flags = modifyFlags(flags, "receive_task_notification", 64);
			users.setFlags(new Integer(flags));
			api.setUserSetting(userid, "startpage", startpage);
			api.setUserSetting(userid, "styleprefix", styleprefix);
			getCurrentSession().put("stylesheetprefix", styleprefix);
			removeApi(api);
		}
		catch (java.lang.Exception ex) {
		}
		return EVAL_BODY_INCLUDE;
	}

}
