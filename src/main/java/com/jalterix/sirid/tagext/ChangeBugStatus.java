package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Bug;
import com.jalterix.sirid.dbapi.eb.Bugnote;
import com.jalterix.sirid.dbapi.eb.Project;
import com.jalterix.sirid.dbapi.eb.Projectversion;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.LicenseManager;
import com.jalterix.sirid.util.NethraHelper;
import com.jalterix.util.LanguageManager;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

import javax.servlet.jsp.JspException;

/**
 * Moves the bug into a new status.
 * It expects "bugid" and "bugnewstatus" to be in the request, it will get them from there.  It
 * also reads "bugcomment" from the request, but this may be missing or the empty string.&nbsp; If
 * the "bugnewstatus" is 0, the comment will be added to the change
 * status request even though the status hasn't changed.
 * "bugefforthours" and "bugeffortminutes" give the effort spent,
 * and "bugworkcategory" tags the work with a category.
 * The ids named "bugresponsible" in the request are notified, as well as the addresses
 * given in "bugextraemails".
 * The optional "date" is the date in millis since the epoch used for the comment.
 */
public class ChangeBugStatus extends BasicTagSupport {
  /**
   * Moves the bug into a new status.
   */
  public int doStartTag() throws JspException {

    if (LicenseManager.isDemoVersion() == true) {
      setErrorString("demo_limitation");
      return EVAL_BODY_INCLUDE;
    }

    // clear any stale error messages
    clearError();

    // get our data
    String bugId = pageContext.getRequest().getParameter("bugid");
    String bugNewStatus = pageContext.getRequest().getParameter("bugnewstatus");
    String bugComment = pageContext.getRequest().getParameter("bugcomment");
    String bugEffortHours = pageContext.getRequest().getParameter("bugefforthours");
    String bugEffortMinutes = pageContext.getRequest().getParameter("bugeffortminutes");
    String bugExtraEmails = pageContext.getRequest().getParameter("bugextraemails");
    String dateStr = pageContext.getRequest().getParameter("date");

    // set the extra e-mails to nothing if they weren't given
    if (bugExtraEmails == null) bugExtraEmails = "";

    // do work here to cook the effort (hours are capped at 10000 and minutes at 60)
    Integer effortHours = null;
    Integer effortMinutes = null;
    if ((bugEffortHours != null) && (bugEffortHours.length() > 0)) {
      try {
        effortHours = new Integer(bugEffortHours);
      }
      catch (Exception eint) {
        setErrorString("effort_must_be_integer");
        return EVAL_BODY_INCLUDE;
      }
    }
    if ((bugEffortMinutes != null) && (bugEffortMinutes.length() > 0)) {
      try {
        effortMinutes = new Integer(bugEffortMinutes);
      }
      catch (Exception eint) {
        setErrorString("effort_must_be_integer");
        return EVAL_BODY_INCLUDE;
      }
    }
    Integer totalEffort = null;
    if (effortHours != null) {
      // clip the top end, but not below 0
      if (effortHours.intValue() > 10000) {
        effortHours = new Integer(10000);
      }
      totalEffort = new Integer(effortHours.intValue() * 60);
    }
    if (effortMinutes != null) {
      // clip the top end, but not below 0
      if (effortMinutes.intValue() > 60) {
        effortMinutes = new Integer(60);
      }
      totalEffort = new Integer(((totalEffort == null) ? 0 : totalEffort.intValue()) + effortMinutes.intValue());
    }
    if ((totalEffort != null) && (totalEffort.intValue() < 0)) {
      totalEffort = new Integer(0);
    }

    // do the status change and set any errors
    Integer iBugId = null;
    Integer iBugNewStatus = null;
    try {
      iBugId = new Integer(bugId);
    }
    catch (Exception eint) {
      return EVAL_BODY_INCLUDE;
    }
    try {
      iBugNewStatus = new Integer(bugNewStatus);
    }
    catch (Exception eint) {
      return EVAL_BODY_INCLUDE;
    }
    Integer iBugWorkCategory = new Integer(0);
    try {
      iBugWorkCategory = new Integer(pageContext.getRequest().getParameter("bugworkcategory"));
    }
    catch (Exception eint) { }
    Date date = null;
    try {
      date = new Date(Long.parseLong(dateStr));
    }
    catch (Exception ex) {}
    if (bugComment == null) bugComment = "";
    String rawComment = bugComment;
    bugComment = BasicTagSupport.makeHtmlCompatible(bugComment, BasicTagSupport.HTML);
    Vector groupIds = new Vector();
    Vector userIds = NethraHelper.getIdsFor("bugresponsible", pageContext.getRequest(), groupIds);
    getUserLanguage();
    try {
      DbApi dbApi = getDbApi();
      Integer creatorId = getCurrentUserId();
      int timeOffset = dbApi.getTimeOffsetMillis();
      Users creatorUsers = dbApi.getUser(creatorId);
      // make sure this user has access to this bug
      Bug bug = dbApi.getBug(iBugId);
      Projectversion version = dbApi.getProjectVersion(bug.getProjectversionid());
      Integer oldStatus = bug.getStatus();
      boolean dontNotify = !sendNotification(dbApi, creatorUsers, 2);
      String accessMsg = NethraHelper.verifyAccess(dbApi, creatorUsers, version.getProjectid(),
                                                   iBugId, 64);
      if (accessMsg != null) {
        BasicTagSupport.removeApi(dbApi);
        setErrorString(accessMsg);
        return EVAL_BODY_INCLUDE;
      }
      // use the base url for the bug URL viewer
      String baseUrl = getBaseUrl();
      String bugUrl = baseUrl + "/view_bug.jsp";
      // change the bug status now that we have that info
      int noteId = dbApi.changeBugStatus(iBugId, creatorId, iBugNewStatus, bugComment,
                                         totalEffort, iBugWorkCategory, userIds, groupIds);
      audit(creatorId, 5, 27, noteId, bugComment, "");
      boolean okToProceed = true;
      if (date != null) {
        try {
          String newDate = new SimpleDateFormat("MM/dd/yyyy HH:mm").format(new Date(date.getTime() - timeOffset));
          Bugnote newNote = dbApi.getBugNote(new Integer(noteId));
          newNote.setAdddate(newDate);
          Bugnote[] list = dbApi.getBugHistory(iBugId);
          sortNotes(list);
          Integer finalBugStatus = new Integer(1);
          for (int index = list.length - 1; index >= 0; index--) {
            // oops! Can't change status here if it was originally a comment-only
            if ((iBugNewStatus.intValue() == 0) &&
              (index == list.length - 1) &&
              (list[index].getId().intValue() != noteId)) okToProceed = false;
            Integer status = list[index].getNewstatus();
            if (status.intValue() != 0) {
              if ((iBugNewStatus.intValue() != 0) &&
                (list[index].getId().intValue() != noteId)) okToProceed = false;
              finalBugStatus = status;
              break;
            }
          }
          bug.setStatus(finalBugStatus);
        }
        catch (Exception edate) {}
      }
      if (okToProceed == false) {
        BasicTagSupport.removeApi(dbApi);
        return EVAL_BODY_INCLUDE;
      }
      // now send this bug comment to the people that are monitoring, but don't send
      // a copy to the person who made the change
      Vector allUserIds = (Vector)userIds.clone();
      Vector allGroupIds = (Vector)groupIds.clone();
      boolean isFixStatus = NethraHelper.isFixed(iBugNewStatus);
      // don't forget to include the person that opened the bug if appropriate
      Integer flags = bug.getFlags();
      if (((flags != null) && ((flags.intValue() & 1) != 0)) && (isFixStatus)) {
        // the reporter is marked with the special group number -1
        int reporterPos = allUserIds.indexOf(bug.getUserid());
        if (reporterPos != -1) {
          allGroupIds.setElementAt(new Integer(-1), reporterPos);
        }
        else {
          allUserIds.add(bug.getUserid());
          allGroupIds.add(new Integer(-1));
        }
      }
      int actionId = NethraHelper.ACTION_CHANGESTATUS;  // a fix status counts as done
      if (isFixStatus == true) actionId = NethraHelper.ACTION_CHANGESTATUSDONE;
      Vector denormedUsers = new Vector();
      Vector denormedGroups = new Vector();
      for (int i = 0; i < allUserIds.size(); i++) {
        Integer iUser = (Integer)allUserIds.elementAt(i);
        Integer iGroup = (Integer)allGroupIds.elementAt(i);
        if (iUser.equals(creatorId) == false) {
          // don't send to the creator, he already knows
          denormedUsers.add(iUser);
          denormedGroups.add(iGroup);
        }
      }
      Vector emails = NethraHelper.resolveEmails(bugExtraEmails, denormedUsers, denormedGroups, dontNotify,
                                                 dbApi, actionId);
      Project bugProject = dbApi.getProject(version.getProjectid());
      Integer messageLanguage = getSystemLanguage();
      if (bugExtraEmails.length() == 0) {
        // if there are no extra addresses, try to use the language of the recipients
        messageLanguage = NethraHelper.getMessageLanguage(denormedUsers, dbApi, messageLanguage);
      }
      // now, the body and subject depends on if there was a real status change or not.
      String emailSubject = "";
      if (iBugNewStatus.intValue() == 0) {
        emailSubject = LanguageManager.getString(messageLanguage, "email", "bug_comment_subject");
      }
      else {
        emailSubject = LanguageManager.getString(messageLanguage, "email", "bug_status_subject");
      }
      emailSubject = BasicTagSupport.replace(emailSubject, "#bugtitle#", bug.getTitle());
      emailSubject = BasicTagSupport.replace(emailSubject, "#bugid#", "" + bug.getId());
      String emailMessage = "";
      if (iBugNewStatus.intValue() == 0) {
        emailMessage = LanguageManager.getString(messageLanguage, "email", "bug_comment_start");
      }
      else {
        emailMessage = LanguageManager.getString(messageLanguage, "email", "bug_status_start");
      }
      emailMessage = BasicTagSupport.replace(emailMessage, "#username#", creatorUsers.getName());
      emailMessage += ":\n\n";
      emailMessage += LanguageManager.getString(messageLanguage, "general", "project");
      emailMessage += ": " + bugProject.getName() + "\n";
      emailMessage += LanguageManager.getString(messageLanguage, "general", "version");
      emailMessage += ": " + version.getVersion() + "\n\n";
      emailMessage += LanguageManager.getString(messageLanguage, "bug", "bugid");
      emailMessage += ": " + bug.getId() + "\n";
      emailMessage += LanguageManager.getString(messageLanguage, "bug", "title");
      emailMessage += ": " + bug.getTitle() + "\n";
      emailMessage += NethraHelper.standardNotifyInfo(messageLanguage, userIds, groupIds, dbApi);
      emailMessage += "\n";
      if (iBugNewStatus.intValue() == 0) {
        emailMessage += LanguageManager.getString(messageLanguage, "general", "status");
      }
      else {
        emailMessage += LanguageManager.getString(messageLanguage, "general", "new_status");
      }
      emailMessage += ": ";
      if (iBugNewStatus.intValue() == 0) {
        emailMessage += NethraHelper.bugStatusToText(oldStatus, messageLanguage);
      }
      else {
        emailMessage += NethraHelper.bugStatusToText(iBugNewStatus, messageLanguage);
      }
      if (rawComment.length() > 0) {
        emailMessage += "\n\n";
        emailMessage += LanguageManager.getString(messageLanguage, "general", "comment");
        emailMessage += ":\n";
        emailMessage += rawComment;
      }
      emailMessage += "\n\n";
      emailMessage += LanguageManager.getString(messageLanguage, "email", "view_bug");
      emailMessage += ": " + bugUrl + "?bugid=" + bug.getId();
      try {
        NethraHelper.sendEmail(emails, emailSubject, emailMessage, dbApi, creatorUsers);
      }
      catch (Exception esend) {
        setInternalErrorString(
          "The notification message couldn\'t be sent: " + esend.getMessage());
      }
      BasicTagSupport.removeApi(dbApi);
    }
    catch (Exception e) {
      e.printStackTrace();
      setInternalErrorString("Error while changing bug status: " + e.getMessage());
    }
    return EVAL_BODY_INCLUDE;
  }
  /**
   * Sort the list by date.
   */
  public void sortNotes(Bugnote[] list) {
    // get a list of them and sort that
    try {
      if ((list != null) && (list.length > 1)) {
        Vector dateList = new Vector(list.length);
        for (int i = 0; i < list.length; i++) {
          String date = list[i].getAdddate();
          if (date == null) date = "";
          if (date.length() >= 10) {
            String year = date.substring(6, 10);
            date = year + "/" + date.substring(0, 5) + date.substring(10);
          }
          dateList.add(new EBHolder(date, list[i]));
        }
        Collections.sort(dateList); // sort the vector
        // now that we've sorted the bugnotes, copy them back into the out array
        for (int i = 0; i < list.length; i++) {
          EBHolder result = (EBHolder)dateList.elementAt(i);
          list[i] = (Bugnote)result.getObject();
        }
      }
    }
    catch (Exception e) {}
  }
}
