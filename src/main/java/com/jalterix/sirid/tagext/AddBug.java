/*
 * Creates a bug from the submitted form fields, records its related bugs and tasks, and emails a
 * notification about it. Parsing and defaulting of the parameters happen before any database work.
 * A license check, date validation and an access check must then pass before the bug is added. The
 * notification goes to the responsible users other than the adder, plus any extra addresses, in a
 * language picked from those recipients.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Project;
import com.jalterix.sirid.dbapi.eb.Projectversion;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.LicenseManager;
import com.jalterix.sirid.util.NethraHelper;
import com.jalterix.util.LanguageManager;

import java.util.Vector;

import javax.servlet.jsp.JspException;

public class AddBug extends BasicTagSupport
{
  public int doStartTag() throws JspException
  {
    if (LicenseManager.isDemoVersion())
    {
      setErrorString("demo_limitation");
      return EVAL_BODY_INCLUDE;
    }
    
    clearError();

    String versionid = pageContext.getRequest().getParameter("versionid");
    String title = pageContext.getRequest().getParameter("bugtitle");
    String description = pageContext.getRequest().getParameter("bugdescription");
    String howtorepeat = pageContext.getRequest().getParameter("bughowtorepeat");
    String environment = pageContext.getRequest().getParameter("bugenvironment");
    String suggestedfix = pageContext.getRequest().getParameter("bugsuggestedfix");
    String deadline = pageContext.getRequest().getParameter("deadline");
    String priority = pageContext.getRequest().getParameter("bugpriority");
    String extraemails = pageContext.getRequest().getParameter("bugextraemails");
    String category = pageContext.getRequest().getParameter("bugcategory");
    if (extraemails == null) extraemails = "";
    Integer pvid = null;
    try {
      // A missing or non-numeric versionid returns with no error string set.
      pvid = new Integer(versionid);
    } catch (Exception x) { return EVAL_BODY_INCLUDE; }
    // Priority falls back to 3 and category to -1 when their parameters are missing or
    // non-numeric.
    Integer prio = new Integer(3);
    try {
      prio = new Integer(priority);
    } catch (Exception x) { }

    
    if (title == null || title.length() == 0) 
    {
      setErrorString("title_required");
      return EVAL_BODY_INCLUDE;
    }
   
    Integer cat = new Integer(-1);
    try {
      cat = new Integer(category);
    } catch (Exception x) {}

    
    if (description == null) description = "";
    
    String htitle = makeHtmlCompatible(title);
    // The raw description is kept for the email body, while the HTML-escaped texts are what gets
    // stored.
    String origd = description;
    String hdesc = makeHtmlCompatible(description, HTML);
    String hrepeat = makeHtmlCompatible(howtorepeat, HTML);
    String henv = makeHtmlCompatible(environment, HTML);
    String hsuggested = makeHtmlCompatible(suggestedfix, HTML);
    
    // getIdsFor fills extras with one role per responsible id at the same index, and the recipient
    // loop below relies on that alignment.
    Vector extras = new Vector();
    Vector responsible = NethraHelper.getIdsFor("bugresponsible", pageContext.getRequest(), extras);
    Vector related = NethraHelper.getIdsFor("bugrelatedbug", pageContext.getRequest());
    Vector relatedTasks = NethraHelper.getIdsFor("bugrelatedtask", pageContext.getRequest());    
    
    try {
      DbApi api = getDbApi();
      String dateformat_s = api.getSetting("dateformat");
      Integer sysLang = getUserLanguage();

      if (!LicenseManager.canAddBug(api))
      {
        setErrorString("license_restriction", (!LicenseManager.isLicensed()?1:0));
        removeApi(api);
        return EVAL_BODY_INCLUDE;
      }
      
      Integer adderid = getCurrentUserId();

      // check date format
      String dbDeadline = NethraHelper.checkDateFormat(deadline, dateformat_s, sysLang);
      // A failed check returns "error:" followed by a message key, and substring(6) strips that
      // six-character prefix.
      if (dbDeadline.startsWith("error:"))
      {
        removeApi(api);
        setErrorString(dbDeadline.substring(6));
        return EVAL_BODY_INCLUDE;
      }
      
      // check visibility
      Projectversion pv = api.getProjectVersion(pvid);
      Users user = api.getUser(adderid);
      // These two flags control who gets mail: one suppresses sending to the responsible users,
      // the other is stored with the bug as the reporter notification setting.
      boolean dontSendToResponsibles = ! sendNotification(api, user, 1);
      int notifyReporter = notifyReporter(api, user, 32);
      String error = NethraHelper.verifyAccess(api, user, pv.getProjectid(), null, 1);
      if (error != null) { 
        removeApi(api); 
        setErrorString(error); 
        return EVAL_BODY_INCLUDE; 
      }
      
      String baseurl = getBaseUrl();
      String bugUrl = baseurl + "/view_bug.jsp";

      // The bug is only created after the license, date and access checks, so none of those
      // failures leave a partial record.
      int id = api.addBug(adderid, pvid, htitle, hdesc, hrepeat, henv, hsuggested, prio, dbDeadline,
        responsible, extras, new Integer(notifyReporter), cat);
      pageContext.setAttribute("id", new Integer(id));
      audit(adderid, 5, 12, id, htitle, "");
      
      // Relations can only be set once addBug has returned the new id.
      api.setBugRelatedBugs(new Integer(id), related);
      api.setBugRelatedTasks(new Integer(id), relatedTasks);

      // prepare recipients
      Vector recipientids = new Vector();
      Vector recipientroles = new Vector();
      // The adder is dropped from the recipients, and ids and roles are copied together so the two
      // lists stay index-aligned.
      for (int i = 0; i < responsible.size(); i++)
      {
        Integer rid = (Integer)responsible.elementAt(i);
        Integer role = (Integer)extras.elementAt(i);
        // check that the responsible isn't the adder!
        if (!rid.equals(adderid))
        {
          recipientids.add(rid);
          recipientroles.add(role);
        }
      }      
      Vector emails = NethraHelper.resolveEmails(extraemails, recipientids, 
        recipientroles, dontSendToResponsibles, api, NethraHelper.ACTION_ADDBUGORTASK);
      Project proj = api.getProject(pv.getProjectid());
      
      // determine language of message
      Integer mesLang = getSystemLanguage(); // default is systems language
      // With no extra addresses, the message language comes from the recipients' languages,
      // starting from the system language as the default.
      if (extraemails.length() == 0)
      {
        mesLang = NethraHelper.getMessageLanguage(recipientids, api, mesLang);
      }
      // now compose message
      String subject = LanguageManager.getString(mesLang, "email", "bug_new_subject");
      subject = replace(subject, "#bugtitle#", htitle);
      subject = replace(subject, "#bugid#", "" + id);

      String msg = LanguageManager.getString(mesLang, "email", "bug_new_start");
      msg = replace(msg, "#username#", user.getName());
      msg += ":\n\n";
      msg += LanguageManager.getString(mesLang, "general", "project") + ": " + proj.getName() + "\n";
      msg += LanguageManager.getString(mesLang, "general", "version") + ": " + pv.getVersion() + "\n\n";

      msg += LanguageManager.getString(mesLang, "bug", "bugid") + ": " + id + "\n";
      msg += LanguageManager.getString(mesLang, "bug", "title") + ": " + htitle + "\n";
      // add notification text block
      msg += NethraHelper.standardNotifyInfo(mesLang, responsible, extras, api);
      
      if (origd.length() > 0) 
      {
        msg += "\n" + LanguageManager.getString(mesLang, "general", "description") + ":\n";
        msg += origd;
        msg += "\n";
      }

      msg += "\n" + LanguageManager.getString(mesLang, "email", "view_bug") + ": " + bugUrl + "?bugid=" + id;
      try {
        NethraHelper.sendEmail(emails, subject, msg, api, user);
      }
      catch (Exception ex)
      {
        // A mail failure is reported, but the bug and its relations stay saved.
        setInternalErrorString("The notification messages couldn't be sent: " + ex.getMessage());
      }      
      removeApi(api);
    } catch (Exception e) 
    { 
      e.printStackTrace();
      // Any exception here, including one thrown after addBug has succeeded, is shown as an
      // internal error.
      setInternalErrorString(e.getMessage());
    }
    return EVAL_BODY_INCLUDE;
  }
}
