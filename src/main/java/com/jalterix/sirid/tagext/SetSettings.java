/*
 * Reads the general-settings form from the request, checks that the mail fields are present, and
 * fills in defaults or minimums for the other values. Checkbox values become "1" or "0", and
 * numbers become decimal strings. Each value is then written through DbApi.putSetting, and the
 * mail switch and session expiry are pushed into runtime state. The getInteger helper handles the
 * day counts and audit expiry without any range check, while the other numbers are parsed inline,
 * each with its own lower bound.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.util.LicenseManager;
import com.jalterix.util.SessionManager;

import javax.servlet.jsp.JspException;

/**
 *<p>
 * This is the tag handler for the tag that sets the general
 * settings for the system.
 *</p>
 *
 *<p><strong>Parameters:</strong></p>
 *<ul>
 *<li>mailserver</li>
 *<li>mailaccount</li>
 *<li>usemodifiername: "on" or null</li>
 *<li>usemodifieraddress: "on" or null</li>
 *<li>disablemailsending: "on" or null</li>
 *<li>useautonotify: "on" or null</li>
 *<li>excludeweekends: "on" or null</li>
 *<li>openbugdays</li>
 *<li>infixingbugdays</li>
 *<li>intestingbugdays</li>
 *<li>opentaskdays</li>
 *<li>indesigntaskdays</li>
 *<li>inimplementationtaskdays</li>
 *<li>intestingtaskdays</li>
 *<li>useprojectdeadline</li>
 *<li>sessionexpiration (in minutes)</li>
 *<li>timezone</li>
 *<li>maxtries (for logon attempts)</li>
 *<li>failureexpiration (in minutes)</li>
 *<li>bantime (in minutes)</li>
 *<li>dateformat</li>
 *<li>firstweekday</li>
 *<li>systemlanguage</li>
 *<li>preservesession</li>
 *<li>backupinterval</li>
 *<li>If auditexpiracy <= 0, then audit logging is disabled.</li>
 *</ul>
 *
 */
public class SetSettings extends BasicTagSupport {

	/**
	 * <p>Test a parameter, returning the default value if the given
	 * result isn't a valid integer.</p>
	 *
	 * @param name a name of a request parameter.
	 * @param defaultValue a default value.
	 * @return a Integer object.
	 */
	private Integer getInteger(String name, int defaultValue) {
		// The default stands when the parameter is missing or not an integer, because new
		// Integer(null) and new Integer("abc") both throw and the exception is swallowed; for
		// example, openbugdays "abc" gives 3, but "-4" is kept as -4.
		Integer i = new Integer(defaultValue);
		try {
			i = new Integer(pageContext.getRequest().getParameter(name));
		} catch(Exception ex) {}
		
		return i;
	}
	
	/**
	 * Every path returns SKIP_BODY; failures are reported only through setErrorString or
	 * setInternalErrorString.
	 */
	public int doStartTag() throws JspException {
		// In the demo version nothing is read or stored, and the error is set before clearError
		// would run.
		if ( LicenseManager.isDemoVersion() ) {
			setErrorString( "demo_limitation" );
			return SKIP_BODY;
		}
		clearError();

		String mailServer = pageContext.getRequest().getParameter("mailserver");
		String mailAccount = pageContext.getRequest().getParameter("mailaccount");
		String useModifierName = pageContext.getRequest().getParameter("usemodifiername");
		String useModifierAddress = pageContext.getRequest().getParameter("usemodifieraddress");
		String disableMailSending = pageContext.getRequest().getParameter("disablemailsending");
		String timezone = pageContext.getRequest().getParameter("timezone");
		String useAutoNotify = pageContext.getRequest().getParameter("useautonotify");
		String excludeWeekends = pageContext.getRequest().getParameter("excludeweekends");
		Integer openBugDays = getInteger("openbugdays", 3);
		Integer infixingBugDays = getInteger("infixingbugdays", 3);
		Integer intestingBugDays = getInteger("intestingbugdays", 3);
		Integer openTaskDays = getInteger("opentaskdays", 3);
		Integer indesignTaskDays = getInteger("indesigntaskdays", 3);
		Integer inImplementationTaskDays = getInteger("inimplementationtaskdays", 3);
		Integer inTestingTaskDays = getInteger("intestingtaskdays", 3);
		String useProjectDeadline = pageContext.getRequest().getParameter("useprojectdeadline");
		String sessionExpiration = pageContext.getRequest().getParameter("sessionexpiration");
		String maxTries = pageContext.getRequest().getParameter("maxtries");
		String failureExpiration = pageContext.getRequest().getParameter("failureexpiration");
		String banTime = pageContext.getRequest().getParameter("bantime");
		String dateFormat = pageContext.getRequest().getParameter("dateformat");
		String firstWeekDay = pageContext.getRequest().getParameter("firstweekday");
		String systemLanguage = pageContext.getRequest().getParameter("systemlanguage");
		String preserveSession = pageContext.getRequest().getParameter("preservesession");
		String backupInterval = pageContext.getRequest().getParameter("backupinterval");
		// Audit expiry defaults to 30 when absent or not numeric; a zero or negative value later
		// switches auditing off.
		Integer auditExpiracy = getInteger("auditexpiracy", 30);

		// Minimal checkup for input data
		if((mailServer == null) ||
		   (mailServer.length() == 0)) {
			// The mail server and account are the only required fields, and a missing one stops
			// the tag before any setting is written.
			setErrorString("mail_server_required");
			return SKIP_BODY;
		}
		if((mailAccount == null) ||
		   (mailAccount.length() == 0)) {
			setErrorString("mail_account_required");
			return SKIP_BODY;
		}
		// An empty or absent date format falls back to "MM/dd/yyyy", and an empty or absent first
		// weekday falls back to "mo".
		if((dateFormat == null) ||
		   (dateFormat.length() == 0)) {
			dateFormat = "MM/dd/yyyy";
		}
		if((firstWeekDay == null) ||
		   (firstWeekDay.length() == 0)) {
			firstWeekDay = "mo";
		}

		// For each checkbox, only "on" in any letter case counts as true; an absent parameter or
		// any other value gives false.
		boolean sUseModifierName = false;
		if((useModifierName != null) &&
		   (useModifierName.equalsIgnoreCase("on"))) {
			sUseModifierName = true;
		}
		boolean sUseModifierAddress = false;
		if((useModifierAddress != null) &&
		   (useModifierAddress.equalsIgnoreCase("on"))) {
			sUseModifierAddress = true;
		}
		boolean sDisableMailSending = false;
		if((disableMailSending != null) &&
		   (disableMailSending.equalsIgnoreCase("on"))) {
			sDisableMailSending = true;
		}
		boolean sPreserveSession = false;
		if((preserveSession != null) &&
		   (preserveSession.equalsIgnoreCase("on"))) {
			sPreserveSession = true;
		}
		boolean sUseAutoNotify = false;
		if((useAutoNotify != null) &&
		   (useAutoNotify.equalsIgnoreCase("on"))) {
			sUseAutoNotify = true;
		}
		boolean sExcludeWeekends = false;
		if((excludeWeekends != null) &&
		   (excludeWeekends.equalsIgnoreCase("on"))) {
			sExcludeWeekends = true;
		}
		boolean sUseProjectDeadline = false;
		if((useProjectDeadline != null) &&
		   (useProjectDeadline.equalsIgnoreCase("on"))) {
			sUseProjectDeadline = true;
		}
		// Session expiry, maximum tries, failure expiry and ban time follow the same rule: an
		// unparsable or too-small value is replaced by the default. Session expiry below 5 becomes
		// 20, maximum tries below 1 becomes 20, failure expiry below 1 becomes 5, and ban time
		// below 1 becomes 30.
		Integer sessionExp = null;
		try {
			sessionExp = new Integer(sessionExpiration);
		} catch(Exception ex) {}
		if((sessionExp == null) ||
		   (sessionExp.intValue() < 5))      sessionExp = new Integer(20);

		Integer sMaxTries = null;
		try {
			sMaxTries = new Integer(maxTries);
		} catch(Exception ex) {}
		if((sMaxTries == null) ||
		   (sMaxTries.intValue() < 1))       sMaxTries = new Integer(20);

		Integer sFailureExp = null;
		try {
			sFailureExp = new Integer(failureExpiration);
		} catch(Exception ex) {}
		if((sFailureExp == null) ||
		   (sFailureExp.intValue() < 1))     sFailureExp = new Integer(5);

		Integer sBanTime = null;
		try {
			sBanTime = new Integer(banTime);
		} catch(Exception ex) {}
		if((sBanTime == null) ||
		   (sBanTime.intValue() < 1))        sBanTime = new Integer(30);

		Integer backupIntervalHours = null;
		try {
			backupIntervalHours = new Integer(backupInterval);		   
		} catch(Exception ex) {}
		// The backup interval works differently: only a missing or unparsable value gets 48, while
		// a parsed value under 3 is raised to 3, so "1" gives 3 and "x" gives 48.
		if(backupIntervalHours == null) backupIntervalHours = new Integer(48);
		if(backupIntervalHours.intValue() < 3) backupIntervalHours = new Integer(3);

		Integer sSystemLanguage = null;
		try {
			sSystemLanguage = new Integer(systemLanguage);
		} catch(Exception ex) {}
		// A language id that is absent, unparsable or below 1 becomes 1.
		if((sSystemLanguage == null) ||
		   (sSystemLanguage.intValue() < 1)) sSystemLanguage = new Integer(1);

		// The language is set on both tag base classes before anything is stored, so it takes
		// effect even if the database writes below fail.
		setSystemLanguage(sSystemLanguage);
		BasicBodyTagSupport.setSystemLanguage(sSystemLanguage);
		try {
			DbApi api = getDbApi();

			// Each setting is stored as a string; Integer values go through "" + value, so a
			// session expiry of 20 is stored as "20", and the timezone is passed through as given,
			// even when it is null.
			api.putSetting("mailserver", mailServer);
			api.putSetting("mailaccount", mailAccount);
			api.putSetting("usemodifiername", (sUseModifierName ? "1" : "0"));
			api.putSetting("usemodifieraddress", (sUseModifierAddress ? "1" : "0"));
			api.putSetting("disablemailsending", (sDisableMailSending ? "1" : "0"));
			api.putSetting("useautonotify", (sUseAutoNotify ? "1" : "0"));
			api.putSetting("excludeweekends", (sExcludeWeekends ? "1" : "0"));
			api.putSetting("openbugdays", "" + openBugDays);
			api.putSetting("infixingbugdays", "" + infixingBugDays);
			api.putSetting("intestingbugdays", "" + intestingBugDays);
			api.putSetting("opentaskdays", "" + openTaskDays);
			api.putSetting("indesigntaskdays", "" + indesignTaskDays);
			api.putSetting("inimplementationtaskdays", "" + inImplementationTaskDays);
			api.putSetting("intestingtaskdays", "" + inTestingTaskDays);
			api.putSetting("useprojectdeadline", (sUseProjectDeadline ? "1" : "0"));
			api.putSetting("sessionexpiration", "" + sessionExp);
			api.putSetting("timezone", timezone);
			api.putSetting("maxtries", "" + sMaxTries);
			api.putSetting("failureexpiration", "" + sFailureExp);
			api.putSetting("bantime", "" + sBanTime);
			api.putSetting("dateformat", dateFormat);
			api.putSetting("firstweekday", firstWeekDay);
			api.putSetting("systemlanguage", "" + sSystemLanguage);
			api.putSetting("preservesession", (sPreserveSession ? "1" : "0"));
			api.putSetting("backupinterval", "" + backupIntervalHours);
			// The disableaudit flag is derived from the expiry, yet the expiry itself is stored as
			// well, so a value of -1 gives disableaudit "1" and auditentryexpiracy "-1".
			if(auditExpiracy.intValue() <= 0) {
				api.putSetting("disableaudit", "1");
			} else {
				api.putSetting("disableaudit", "0");
			}
			api.putSetting("auditentryexpiracy", "" + auditExpiracy);
			
			removeApi(api);
		} catch(Exception ex) {
			// The exception message is recorded, and the method still goes on to apply the runtime
			// mail and session settings.
			setInternalErrorString(ex.getMessage());
		}

		// This runs whether or not the database writes succeeded; mail is enabled exactly when the
		// disable box was not checked, and the session manager gets the checked expiry in minutes.
		EmailEnabled.enableEmail(!sDisableMailSending);
		SessionManager.setExpirationMinutes(sessionExp);
		return SKIP_BODY;
	}
}
