/*
 * Handles a submitted task edit form: it reads the request parameters, parses them with defaults,
 * and returns early with an error key when a required or malformed value is found. With a database
 * handle it converts the entered add date, validates the deadline and start date, and checks the
 * user's access on the task's current project. It then rebuilds the responsibles and the related
 * tasks and bugs before setting the task's fields. A DifferenceFinder taken before the setters
 * feeds the audit entry, an optional move to another project version follows, and a localized
 * notification email goes to the resolved addresses last.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Project;
import com.jalterix.sirid.dbapi.eb.Projectversion;
import com.jalterix.sirid.dbapi.eb.Task;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.DifferenceFinder;
import com.jalterix.sirid.util.LicenseManager;
import com.jalterix.sirid.util.NethraHelper;
import com.jalterix.util.LanguageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.servlet.jsp.JspException;

/***************************************************************************
 * ModifyTask.java
 *
 * Modifies a task.
 ***************************************************************************/
public class ModifyTask extends BasicTagSupport
{

    public ModifyTask()
    {
    }

    public int doStartTag() throws JspException
    {
        // The demo edition refuses edits before any parameter is read; every exit of doStartTag
        // returns EVAL_BODY_INCLUDE, so the tag body is still evaluated and can show the error.
        if(LicenseManager.isDemoVersion())
        {
            setErrorString("demo_limitation");
            return EVAL_BODY_INCLUDE;
        }
        clearError();

        //receive the data from the servlet request
        String sId = pageContext.getRequest().getParameter("taskid");
        String sProjectVersionId = pageContext.getRequest().getParameter("taskprojectversionid");
        String sTitle = pageContext.getRequest().getParameter("tasktitle");
        String sAddDate = pageContext.getRequest().getParameter("taskadddate");
        String sDescription = pageContext.getRequest().getParameter("taskdescription");
        String sEffortHours = pageContext.getRequest().getParameter("taskestimateddurationhours");
        String sEffortMinutes = pageContext.getRequest().getParameter("taskestimateddurationminutes");
        String sDeadline = pageContext.getRequest().getParameter("deadline");
        String sStartDate = pageContext.getRequest().getParameter("startdate");
        String sStartDateTask = pageContext.getRequest().getParameter("startdatetask");
        String sImportance = pageContext.getRequest().getParameter("taskimportance");
        String sTaskType = pageContext.getRequest().getParameter("tasktype");
        String sCategory = pageContext.getRequest().getParameter("taskcategory");
        String sExtraEmails = pageContext.getRequest().getParameter("taskextraemails");
        String sDontSendToResponsibles = pageContext.getRequest().getParameter("taskdontsendtoresponsibles");
        if(sExtraEmails == null) sExtraEmails = "";
        // A checkbox parameter arrives as "on" only when ticked; a missing or different value
        // leaves notifications to responsibles enabled.
        boolean bDontSendToResponsibles = false;
        if((sDontSendToResponsibles != null) && (sDontSendToResponsibles.equalsIgnoreCase("on")))
            bDontSendToResponsibles = true;
        Integer iId = null, iProjectVersionId = null;

        //check the data for consistence
        try {
            // A missing or non-numeric task id ends the tag without setting any error.
            iId = new Integer(sId);
        }
        catch(Exception e) {
            //the task id is required
            return EVAL_BODY_INCLUDE;
        }
        try {
            // An unparseable target version leaves iProjectVersionId null, which later skips the
            // version move.
            iProjectVersionId = new Integer(sProjectVersionId);
        }
        catch(Exception e) {
        }
        // Missing or non-numeric input falls back to importance 3; category -1, start task -1 and
        // task type 0 are the matching defaults below.
        Integer iImportance = new Integer(3);
        try {
            iImportance = new Integer(sImportance);
        }
        catch(Exception e) {
            //keep previous value
        }
        if((sTitle == null) || (sTitle.length() == 0))
        {
            setErrorString("title_required");
            return EVAL_BODY_INCLUDE;
        }
        Integer iCategory = new Integer(-1);
        try {
            iCategory = new Integer(sCategory);
        }
        catch(Exception e) {
            //keep category undefined
        }
        // -1 means no start task; a real id later replaces the start date text.
        Integer iStartDateTask = new Integer(-1);
        try {
            iStartDateTask = new Integer(sStartDateTask);
        }
        catch(Exception e) {
            //no start task
        }
        Integer iTaskType = new Integer(0);
        try {
            iTaskType = new Integer(sTaskType);
        }
        catch(Exception e) {
            //keep previous value
        }
        Integer iEffortHours = null;
        // Unlike the fallbacks above, effort that is present but non-numeric aborts with an error;
        // an empty field just leaves that part null.
        if((sEffortHours != null) && (sEffortHours.length() > 0))
        {
            try {
                iEffortHours = new Integer(sEffortHours);
            }
            catch(Exception e) {
                setErrorString("effort_must_be_integer");
                return EVAL_BODY_INCLUDE;
            }
        }
        Integer iEffortMinutes = null;
        if((sEffortMinutes != null) && (sEffortMinutes.length() > 0))
        {
            try {
                iEffortMinutes = new Integer(sEffortMinutes);
            }
            catch(Exception e) {
                setErrorString("effort_must_be_integer");
                return EVAL_BODY_INCLUDE;
            }
        }
        // Total effort in minutes: hours 2 and minutes 30 give 150, minutes alone give the
        // minutes, hours alone give hours times 60, and when both are empty null is stored as the
        // estimate.
        Integer iTotalMinutes = null;
        if(iEffortHours != null)
        {
            iTotalMinutes = new Integer(iEffortHours.intValue() * 60);
        }
        if(iEffortMinutes != null)
        {
            int iAdd = 0;
            if(iTotalMinutes != null)
                iAdd = iTotalMinutes.intValue();
            iTotalMinutes = new Integer(iAdd + iEffortMinutes.intValue());
        }
        if(sDescription == null) sDescription = "";
        // The title and description are HTML-converted for storage, while the raw description is
        // kept for the plain-text email.
        String sHtmlTitle = makeHtmlCompatible(sTitle);
        String sRawDescription = sDescription;
        String sHtmlDescription = makeHtmlCompatible(sDescription, HTML);
        Vector vResponsibleRoles = new Vector();
        // getIdsFor fills vResponsibleRoles alongside the returned ids, so index i of both vectors
        // describes the same responsible; the loops below read both at the same index.
        Vector vResponsibleIds = NethraHelper.getIdsFor("taskresponsible", pageContext.getRequest(), vResponsibleRoles);
        Vector vRelatedTaskIds = NethraHelper.getIdsFor("taskrelatedtask", pageContext.getRequest());
        Vector vRelatedBugIds = NethraHelper.getIdsFor("taskrelatedbug", pageContext.getRequest());

        //modify the task
        DbApi api = null;
        try {
            api = getDbApi();
            Integer iUserId = getCurrentUserId();
            Integer iUserLanguage = getUserLanguage();

            //calculate the entered date relative to the server's timezone
            String sDateFormat = api.getSetting("dateformat");
            int iOffset = api.getTimeOffsetMillis();
            String sDbAddDate = "";
            try {
                SimpleDateFormat inputFormat = new SimpleDateFormat(sDateFormat + " HH:mm");
                Date dt = inputFormat.parse(sAddDate);
                // Subtracting the offset shifts the entered time, e.g. an offset of 3600000 ms
                // turns an entered 10:00 into 09:00; any parse failure, including a missing date,
                // leaves sDbAddDate empty and the add date untouched.
                dt = new Date(dt.getTime() - iOffset);
                SimpleDateFormat dbFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                sDbAddDate = dbFormat.format(dt);
            } catch (Exception e) {
            }

            //validate deadline
            sDeadline = NethraHelper.checkDateFormat(sDeadline, sDateFormat, iUserLanguage);
            // checkDateFormat signals failure with an "error:" prefix; substring(6) strips those
            // six characters to leave the error key, and the handle is released before each early
            // return.
            if(sDeadline.startsWith("error:"))
            {
                removeApi(api);
                setErrorString(sDeadline.substring(6));
                return EVAL_BODY_INCLUDE;
            }
            //validate start date
            sStartDate = NethraHelper.checkDateFormat(sStartDate, sDateFormat, iUserLanguage);
            if(sStartDate.startsWith("error:"))
            {
                removeApi(api);
                setErrorString(sStartDate.substring(6));
                return EVAL_BODY_INCLUDE;
            }

            //check that the user may modify the task
            Users uTheUser = api.getUser(iUserId);
            Task task = api.getTask(iId);
            Integer iOldProjectVersionId = task.getProjectversionid();
            Projectversion pv = api.getProjectVersion(iOldProjectVersionId);
            // The access check runs against the task's current project, not the requested one; a
            // null result means allowed, and any other value is the error key shown to the user.
            String sVerifyResult = NethraHelper.verifyAccess(api, uTheUser, pv.getProjectid(), iId, 32);
            if(sVerifyResult != null)
            {
                removeApi(api);
                setErrorString(sVerifyResult);
                return EVAL_BODY_INCLUDE;
            }

            //link to the task for the notification email
            String sViewTaskUrl = getBaseUrl() + "/view_task.jsp";

            //user is ok: add responsibles
            api.removeTaskResponsibles(iId);
            // Responsibles were just removed, so the list is rebuilt wholly from the form; an
            // empty form list leaves the task with none.
            for(int i=0; i<vResponsibleIds.size(); i++)
                api.addTaskResponsible(iId, (Integer) vResponsibleIds.elementAt(i), (Integer) vResponsibleRoles.elementAt(i));
            api.setTaskRelatedTasks(iId, vRelatedTaskIds);
            api.setTaskRelatedBugs(iId, vRelatedBugIds);

            // A chosen start task overrides the start date: its id as text is stored in the
            // implementation date field.
            if((iStartDateTask != null) && (iStartDateTask.intValue() != -1))
                sStartDate = iStartDateTask + "";

            //finally, modify the task
            DifferenceFinder df = new DifferenceFinder(task);
            // The DifferenceFinder must be built before these setters so it holds the old values;
            // fetchSecondaryAttributes afterwards reads the new ones for comparison.
            task.setTitle(sHtmlTitle);
            if(sDbAddDate.length() > 0)
                task.setAdddate(sDbAddDate);
            task.setDescription(sHtmlDescription);
            task.setImportance(iImportance);
            task.setDeadline(sDeadline);
            task.setEstimated_duration(iTotalMinutes);
            task.setModifydate(getGMTDateTime());
            task.setTasktype(iTaskType);
            task.setImplementationdate(sStartDate);
            task.setCategory(iCategory);
            df.fetchSecondaryAttributes(task);

            //audit
            String sDifferences = NethraHelper.getFriendlyDifferences(df.getDifferences(), iUserLanguage);
            // The audit text is built before the project version move below, so a version change
            // is not part of sDifferences.
            audit(iUserId, 6, 11, iId.intValue(), sHtmlTitle, sDifferences);

            //check to see if the project version changed
            if((iProjectVersionId != null) && (!iOldProjectVersionId.equals(iProjectVersionId)))
            {
                // The move needs the same access on the target project; if it is denied or the
                // lookup throws, the task stays where it was, and pv is switched only on success
                // so the email names the version the task ends up in.
                try {
                    Projectversion pvTarget = api.getProjectVersion(iProjectVersionId);
                    if(NethraHelper.verifyAccess(api, uTheUser, pvTarget.getProjectid(), iId, 32) == null)
                    {
                        pv = pvTarget;
                        task.setProjectversionid(iProjectVersionId);
                    }
                }
                catch(Exception e) {
                    //an unknown project version is ignored
                }
            }

            //responsibles other than the current user
            Vector vNotifyIds = new Vector();
            Vector vNotifyRoles = new Vector();
            // The editing user is left out of the notification list even when named as a
            // responsible.
            for(int i=0; i<vResponsibleIds.size(); i++)
            {
                Integer iResponsibleId = (Integer) vResponsibleIds.elementAt(i);
                Integer iResponsibleRole = (Integer) vResponsibleRoles.elementAt(i);
                if(iResponsibleId.equals(iUserId))
                    continue;
                vNotifyIds.add(iResponsibleId);
                vNotifyRoles.add(iResponsibleRole);
            }
            //send notification emails
            Vector vAddrList = NethraHelper.resolveEmails(sExtraEmails, vNotifyIds, vNotifyRoles, bDontSendToResponsibles, api, NethraHelper.ACTION_MODIFY);
            Project theProject = api.getProject(pv.getProjectid());
            Integer iMessageLang = getSystemLanguage();
            // Messages use the system language unless there are no extra addresses, in which case
            // the language is chosen from the notified users.
            if(sExtraEmails.length() == 0) iMessageLang = NethraHelper.getMessageLanguage(vNotifyIds, api, iMessageLang);

            String sSubject = LanguageManager.getString(iMessageLang, "email", "task_modify_subject");
            sSubject = replace(sSubject, "#tasktitle#", sHtmlTitle);
            sSubject = replace(sSubject, "#taskid#", iId + "");
            String sMessage = LanguageManager.getString(iMessageLang, "email", "task_modify_start");
            sMessage = replace(sMessage, "#username#", uTheUser.getName());
            sMessage +=":\n\n";

            sMessage += LanguageManager.getString(iMessageLang, "general", "project") + ": " + theProject.getName() + "\n";
            sMessage += LanguageManager.getString(iMessageLang, "general", "version") + ": " + pv.getVersion() + "\n";
            sMessage += "\n";
            sMessage += LanguageManager.getString(iMessageLang, "task", "taskid") + ": " + iId + "\n";
            sMessage += LanguageManager.getString(iMessageLang, "task", "task_title") + ": " + sHtmlTitle + "\n";
            sMessage += NethraHelper.standardNotifyInfo(iMessageLang, vResponsibleIds, vResponsibleRoles, api);
            if(sRawDescription.length() > 0)
            {
                sMessage += "\n";
                sMessage += LanguageManager.getString(iMessageLang, "general", "description") + ":\n";
                sMessage += sRawDescription;
                sMessage += "\n";
            }
            sMessage += "\n";
            sMessage += LanguageManager.getString(iMessageLang, "email", "view_task") + ": ";
            sMessage += sViewTaskUrl + "?taskid=" + iId;
            try {
                // A failed send only records an internal error; the task changes already made
                // stand and the handle is still released.
                NethraHelper.sendEmail(vAddrList, sSubject, sMessage, api, uTheUser);
            }
            catch(Exception e) {
                setInternalErrorString("The notification messages couldn't be sent: " + e.getMessage());
            }
            removeApi(api);
        }
        catch(Exception e) {
            // Any other exception is reported as an internal error with its message.
            setInternalErrorString(e.getMessage());
        }

        return EVAL_BODY_INCLUDE;
    }
}
