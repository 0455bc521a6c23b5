/*
 * Seeds an empty installation on first run. The page attribute isfirstrun is set to false, and if
 * the setting defaultset is already "1" the database handle is released and nothing more happens.
 * Otherwise isfirstrun becomes true, the default global settings and position templates are
 * written, and defaultset is set to "1". The admin and example data are created next, and finally
 * the mail server and address are taken from configuration when both are non-empty. The body is
 * included on every path.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.util.NethraHelper;

import java.util.Vector;

import javax.servlet.jsp.JspException;

public class SetDefaultSettings
	extends BasicTagSupport
{
	public int doStartTag() throws JspException {
		// Setting false before any work keeps the attribute defined even if the database cannot be
		// reached.
		pageContext.setAttribute("isfirstrun", new Boolean(false));
		try {
			DbApi api = getDbApi();
			String defaultset = api.getSetting("defaultset");
			// Comparing against the literal sends a null setting down the first-run path.
			if (defaultset != null && defaultset.equals("1")) {
				removeApi(api);
				return EVAL_BODY_INCLUDE;
			}
			pageContext.setAttribute("isfirstrun", new Boolean(true));
			// Mail starts disabled with placeholder values; a configured SMTP server and address
			// below replace them.
			api.putSetting("mailserver", "undefined");
			api.putSetting("mailaccount", "undefined");
			api.putSetting("usemodifiername", "0");
			api.putSetting("disablemailsending", "1");
			api.putSetting("useautonotify", "1");
			api.putSetting("excludeweekends", "1");
			api.putSetting("openbugdays", "5");
			api.putSetting("infixingbugdays", "4");
			api.putSetting("intestingbugdays", "3");
			api.putSetting("opentaskdays", "6");
			api.putSetting("indesigntaskdays", "5");
			api.putSetting("inimplementationtaskdays", "4");
			api.putSetting("intestingtaskdays", "3");
			api.putSetting("useprojectdeadline", "1");
			api.putSetting("sessionexpiration", "30");
			api.putSetting("timezone", "");
			api.putSetting("maxtries", "20");
			api.putSetting("failureexpiration", "5");
			api.putSetting("bantime", "30");
			api.putSetting("systemlanguage", "1");
			api.putSetting("dateformat", "MM/dd/yyyy");
			api.putSetting("preservesession", "0");
			api.putSetting("backupinterval", "48");
			api.addPositionTemplate("Architect", new Integer(221087));
			api.addPositionTemplate("Programmer", new Integer(216351));
			api.addPositionTemplate("Project leader", new Integer(262143));
			api.addPositionTemplate("Chief programmer", new Integer(216447));
			api.addPositionTemplate("Tester", new Integer(216351));
			// defaultset is written before the example data. If creating the admin or the examples
			// fails, later requests still skip this block and do not seed again.
			api.putSetting("defaultset", "1");
			// Failures here are only printed. The remaining example steps after the failing call
			// are skipped, but the mail configuration below still runs.
			try {
				api.createAdmin();
				// The example account is disabled; its password is a random one of this installation.
				int userid = api.addUser("Example user", Long.toString(new java.security.SecureRandom().nextLong() & Long.MAX_VALUE, 36), new Integer(0), "Example user", new Integer(1), "", "", "", "", "", new Integer(1));
				int projectid = api.addProject("Example project", new Integer(-1));
				api.addStaffMember(new Integer(projectid), new Integer(userid), "Programmer", new Integer(0), new Integer(0));
				api.setAccessRight(new Integer(userid), new Integer(projectid), new Integer(32767));
				int projectversionid = api.addProjectVersion(new Integer(projectid), "1.00", "", "");
				api.getUsers();

				// Parallel vectors: each index in responsibleIds pairs with the role at the same
				// index in responsibleRoles. Here the example user is the single responsible, with
				// role 0.
				Vector<Integer> responsibleIds = new Vector<Integer>();
				Vector<Integer> responsibleRoles = new Vector<Integer>();
				
				responsibleIds.add(new Integer(userid));
				responsibleRoles.add(new Integer(0));
				
				api.addTask(new Integer(userid), new Integer(projectversionid), "Example task", "", new Integer(2), "", new Integer(60), responsibleIds, responsibleRoles, new Integer(0), new Integer(0), "", new Integer(0));
				api.addBug(new Integer(userid), new Integer(projectversionid), "Example bug", "", "", "", "", new Integer(3), "", responsibleIds, responsibleRoles, new Integer(0), new Integer(0));
				api.addRole("Assistant", new Integer(31));
				api.addRole("Keep informed", new Integer(26));
				api.addBugCategory("Algorithm");
				api.addBugCategory("Graphics");
				api.addBugCategory("Install/Uninstall");
				api.addBugCategory("User interface");
				api.addTaskCategory("Algorithm");
				api.addTaskCategory("Graphics");
				api.addTaskCategory("Install/Uninstall");
				api.addTaskCategory("User interface");
				api.addWorkCategory("Coding");
				api.addWorkCategory("Designing");
				api.addWorkCategory("Fixing");
				api.addWorkCategory("Meeting");
				api.addWorkCategory("Miscellaneous");
				api.addWorkCategory("Testing");
			} catch (java.lang.Exception ex) {
				System.out.println("ex1: "  + ex.getMessage());
				ex.printStackTrace();
			}
			String defSMTP = NethraHelper.getConfigValue("default SMTP server");
			String defEmail = NethraHelper.getConfigValue("default email address");
			// Both values must be present and non-empty; mail sending is then switched on by
			// setting disablemailsending to 0.
			if (defSMTP != null && defEmail != null && defSMTP.length() > 0 && defEmail.length() > 0) {
				api.putSetting("mailserver", defSMTP);
				api.putSetting("mailaccount", defEmail);
				api.putSetting("disablemailsending", "0");
			}
			removeApi(api);
		}
		catch (java.lang.Exception ex) {
			System.out.println("ex2: " + ex.getMessage());
			ex.printStackTrace();
		}
		return EVAL_BODY_INCLUDE;
	}
}
