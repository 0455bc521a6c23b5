/*
 * Creates a task from a posted form and emails the people made responsible for it. doStartTag
 * reads the request parameters and converts them. It stops early with a localized error, set
 * through the inherited setErrorString, on demo mode, a missing title, a non-integer effort, a
 * license limit, a bad date or a failed access check. Once the task is stored, it links related
 * tasks and bugs, updates a linked feature request, and builds the notification text in a chosen
 * language before sending it. Each return gives EVAL_BODY_INCLUDE, so the tag body renders and can
 * read the errorstring, errorvalue and id page attributes.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Featurerequest;
import com.jalterix.sirid.dbapi.eb.Project;
import com.jalterix.sirid.dbapi.eb.Projectversion;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.LicenseManager;
import com.jalterix.sirid.util.NethraHelper;
import com.jalterix.util.LanguageManager;

import java.util.Vector;

import javax.servlet.jsp.JspException;

public class AddTask extends BasicTagSupport{

	public AddTask(){
		super();
	}


	public int doStartTag() throws JspException{
		if (LicenseManager.isDemoVersion()){
			setErrorString("demo_limitation"); return EVAL_BODY_INCLUDE;
		}
		// Resets errorstring to empty and errorvalue to 1 on the page, so the body sees no error
		// unless a later step sets one; the demo check above returns before this reset.
		clearError();
		String versionID = pageContext.getRequest().getParameter("versionid");
		String requestID = pageContext.getRequest().getParameter("requestid");
		String name = pageContext.getRequest().getParameter("tasktitle");
		String description = pageContext.getRequest().getParameter("taskdescription");
		String effort = pageContext.getRequest().getParameter("taskestimateddurationhours");
		String effortmin = pageContext.getRequest().getParameter("taskestimateddurationminutes");
		String deadline = pageContext.getRequest().getParameter("deadline");
		String importance = pageContext.getRequest().getParameter("taskimportance");
		String type = pageContext.getRequest().getParameter("tasktype");
		String startdate = pageContext.getRequest().getParameter("startdate");
		String startTask = pageContext.getRequest().getParameter("startdatetask");
		String addEmail = pageContext.getRequest().getParameter("taskextraemails");
		String categoryID = pageContext.getRequest().getParameter("taskcategory");
		if (addEmail == null){ addEmail = "";}

		// A missing or non-numeric versionid ends the tag with the attributes just cleared, so the
		// page shows no error.
		Integer iVersionID = null, iRequestID = null;
		try{
			iVersionID = new Integer(versionID);
			}catch(Exception e){
				//Invalid version id: stop without reporting an error
				return EVAL_BODY_INCLUDE;
			}

		// requestid is optional; null leaves the task unlinked to a feature request, skips the
		// request update below and is passed as null to verifyAccess.
		try{iRequestID = new Integer(requestID);} catch(Exception e){iRequestID = null;};
		// Importance defaults to 3 when the parameter is absent or not a number.
		Integer iImportance = new Integer(3);
		try{iImportance = new Integer(importance);} catch(Exception e){};
		if (name == null || name.length() == 0){ setErrorString("title_required"); return EVAL_BODY_INCLUDE;}

		// Category and start task default to -1, and type to 0 below, whenever their parameters
		// don't parse.
		Integer iCategoryID = new Integer(-1);
		try{iCategoryID = new Integer(categoryID);}catch(Exception e){}

		Integer iStartTask = new Integer(-1);
		try{iStartTask = new Integer(startTask);} catch(Exception e){};
		Integer iType = new Integer(0);
		try{iType = new Integer(type);} catch(Exception e){};
		Integer iEffort = null;
		// An empty or missing hours field means no estimate, but a present non-numeric value is
		// reported as an error; minutes below follow the same rule.
		if (effort != null && effort.length() > 0){
			try{iEffort = new Integer(effort);}
			catch(Exception e){
				setErrorString("effort_must_be_integer");
				return EVAL_BODY_INCLUDE;
			}
		}
		Integer iEffortMin = null;
		if (effortmin != null && effortmin.length() > 0){
			try{iEffortMin = new Integer(effortmin);}
			catch(Exception e){
				setErrorString("effort_must_be_integer");
				return EVAL_BODY_INCLUDE;
			}
		}
		// Effort is stored in minutes as hours*60 plus minutes: 2 hours and 15 minutes gives 135,
		// minutes alone gives just those minutes, and neither gives null, meaning no estimate.
		Integer effortInMinutes = null;
		if (iEffort != null) effortInMinutes = new Integer(iEffort.intValue()*60);
		if (iEffortMin != null){
			int current = 0;
			if (effortInMinutes != null) current = effortInMinutes.intValue();
			effortInMinutes = new Integer(current + iEffortMin.intValue());
		}

		if (description == null) description = "";
		// The title is escaped for HTML. The description is kept raw for the plain-text email and
		// stored in its escaped form with line breaks turned into <br />.
		name = makeHtmlCompatible(name);
		String rawDescription = description;
		String htmlDescription = makeHtmlCompatible(description, BasicTagSupport.HTML);

		// getIdsFor fills flags in step with responsibleIDs, so the loop further down can read
		// flags.elementAt(i) for the same index i.
		Vector flags = new Vector(), responsibleIDs = NethraHelper.getIdsFor("taskresponsible", pageContext.getRequest(), flags);
		Vector relatedTaskIDs = NethraHelper.getIdsFor("taskrelatedtask", pageContext.getRequest());
		Vector relatedBugIDs = NethraHelper.getIdsFor("taskrelatedbug", pageContext.getRequest());

		try{
			 DbApi dbSession = getDbApi();
			 String dateFormat = dbSession.getSetting("dateformat");
			 Integer language = getUserLanguage();
			
			// On a license refusal the shareware note is appended only when the installation is
			// unlicensed.
			if (!LicenseManager.canAddTask(dbSession)){
				setErrorString("license_restriction", LicenseManager.isLicensed() ? BasicTagSupport.NO_EXTRA_INFO : BasicTagSupport.APPEND_SHAREWARE_NOTE);
				removeApi(dbSession);
				return EVAL_BODY_INCLUDE;
			}

			// checkDateFormat returns either the converted date or a string starting "error:"
			// whose remainder is an error key for setErrorString.
			String dbDate = NethraHelper.checkDateFormat(deadline, dateFormat, language);
			if (dbDate.startsWith("error:")){
				// The database session is released before each of these early returns.
				removeApi(dbSession);
				setErrorString(dbDate.substring("error:".length()));
				return EVAL_BODY_INCLUDE;
			}
		
			String startDate = NethraHelper.checkDateFormat(startdate, dateFormat, language);
			if (startDate.startsWith("error:")){
				removeApi(dbSession);
				setErrorString(startDate.substring("error:".length()));
				return EVAL_BODY_INCLUDE;
			}

	
			Integer userId = getCurrentUserId();
			Projectversion version = dbSession.getProjectVersion(iVersionID);
			Users currentUser = dbSession.getUser(userId);
			// 4 and 64 are action bits tested against the user's flags, with request parameters
			// taking precedence; doNotSend is true when mail to responsibles is switched off.
			boolean doNotSend = !sendNotification(dbSession, currentUser, 4);

			int notifyReporter = notifyReporter(dbSession, currentUser, 64);

			// verifyAccess returns null when access is granted, otherwise an error key; 128 is
			// passed as the required right.
			String verifyError = NethraHelper.verifyAccess(dbSession, currentUser, version.getProjectid(), iRequestID, 128);
			if (verifyError != null){
					removeApi(dbSession);
					setErrorString(verifyError);
					return EVAL_BODY_INCLUDE;
			}

			String baseURL = getBaseUrl();
			baseURL = baseURL + "/view_task.jsp";

			// A chosen start task, any value other than -1, replaces the start date with its id as
			// text, so 42 becomes "42".
			if (iStartTask != null && iStartTask.intValue() != -1) startDate = iStartTask + "";

			// The returned id is published as page attribute "id" and reused for the audit entry,
			// the links, the feature request and the email.
			int id = dbSession.addTask(userId, iVersionID, name, htmlDescription, iImportance,
								dbDate, effortInMinutes, responsibleIDs, flags, new Integer(notifyReporter), iType, startDate, iCategoryID);
			pageContext.setAttribute("id", new Integer(id));

			audit(userId, 5, 11, id, name, "");

			dbSession.setTaskRelatedTasks(new Integer(id), relatedTaskIDs);
			dbSession.setTaskRelatedBugs(new Integer(id), relatedBugIDs);

			// The request gets status 2 and the new task id; any failure here is ignored so the
			// task creation still completes.
			if (iRequestID != null){
				try{
					Featurerequest request = dbSession.getFeatureRequest(iRequestID);
					request.setStatus(new Integer(2));
					request.setTaskid(new Integer(id));}catch(Exception e){}
			}

			// The creator is left out of the notification list, and each remaining id keeps its
			// matching flags entry.
			Vector toNotifyIDs = new Vector(), toNotifyFlags = new Vector();
			for (int i = 0; i < responsibleIDs.size(); i++){
				Integer respID = (Integer)responsibleIDs.elementAt(i), respFlags = (Integer)flags.elementAt(i);
				if (!respID.equals(userId)){
					toNotifyIDs.add(respID); toNotifyFlags.add(respFlags);
				}
			}
			Vector recipients;
			recipients = NethraHelper.resolveEmails(addEmail, toNotifyIDs, toNotifyFlags, doNotSend, dbSession, NethraHelper.ACTION_ADDBUGORTASK);
			Project project = dbSession.getProject(version.getProjectid());
			//Send the email
			Integer msgLang = null;
			// Without extra addresses the message language is derived from the users being
			// notified; with extra addresses the system language is used.
			if (addEmail.length() == 0) msgLang = NethraHelper.getMessageLanguage(toNotifyIDs, dbSession, getSystemLanguage());
			else msgLang = getSystemLanguage();
			

			String emailsub = LanguageManager.getString(msgLang, "email", "task_new_subject");
			emailsub = replace(emailsub, "#tasktitle#", name);
			emailsub = replace(emailsub, "#taskid#", id + "");

			String emailText = LanguageManager.getString(msgLang, "email", "task_new_start");
			emailText = replace(emailText, "#username#", currentUser.getName());
			emailText += ":\n\n";
			emailText += LanguageManager.getString(msgLang, "general", "project") + ": " + project.getName() +"\n";
			emailText += LanguageManager.getString(msgLang, "general", "version") + ": "+ version.getVersion() + "\n\n";
			emailText += LanguageManager.getString(msgLang, "task", "taskid") + ": " + id + "\n";
			emailText += LanguageManager.getString(msgLang, "task", "task_title") + ": " + name + "\n";
			emailText += NethraHelper.standardNotifyInfo(msgLang, responsibleIDs, flags, dbSession);

			// The raw description goes into the mail so the plain text carries no HTML escapes.
			if (rawDescription.length() > 0){
				emailText +="\n";
				emailText += LanguageManager.getString(msgLang, "general", "description") + ":\n" + rawDescription;
				emailText +="\n";
			}
			emailText += "\n" + LanguageManager.getString(msgLang, "email", "view_task") + ": " + baseURL + "?taskid=" + id;
			// A mail failure sets an internal error (errorvalue -1), but the task stays created.
			try{
				NethraHelper.sendEmail( recipients, emailsub, emailText, dbSession, currentUser);
			}catch(Exception e){
				setInternalErrorString("The notification message couldn't be sent: " + e.getMessage());
			}
			removeApi(dbSession);
			return EVAL_BODY_INCLUDE;
			}catch(Exception e){
				setInternalErrorString(e.getMessage());
				return EVAL_BODY_INCLUDE;
			}
	}
}
