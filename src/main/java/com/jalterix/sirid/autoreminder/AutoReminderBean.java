package com.jalterix.sirid.autoreminder;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.DbApiHome;
import com.jalterix.sirid.dbapi.eb.Bug;
import com.jalterix.sirid.dbapi.eb.Contactinfo;
import com.jalterix.sirid.dbapi.eb.ContactinfoBean;
import com.jalterix.sirid.dbapi.eb.Project;
import com.jalterix.sirid.dbapi.eb.Projectversion;
import com.jalterix.sirid.dbapi.eb.Responsiblerole;
import com.jalterix.sirid.dbapi.eb.Task;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.util.LanguageSet;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

public class AutoReminderBean
    implements SessionBean
{
    /** Reference to DbApi system api. */
    private DbApi dbApi;

    /** SMTP mail server. */
    private String mailServer;

    /** Mail account. */
    private String mailAccount;

    /** System language id. */
    private Integer systemLanguage = new Integer(1);

    /** Default language id. */
    private Integer defaultLanguageId = new Integer(1);

    /** Localized strings for e-mails. */
    private Hashtable languages;

    /** Session context. */
    public SessionContext ctx;

    /**
     * Converts date.
     *
     * @param date
     *
     * @return  converted date.
     */
    private String convertDate(String date)
    {
        try
        {
            // Stored deadlines are MM/dd/yyyy and are redisplayed in the "dateformat" setting. A
            // missing or invalid pattern, or an unparsable date, returns the input unchanged.
            String format = dbApi.getSetting("dateformat");
            DateFormat bugDf = new SimpleDateFormat("MM/dd/yyyy");
            DateFormat df = new SimpleDateFormat(format);
            Date d = bugDf.parse(date);
            date = df.format(d);
        }
        catch(Exception e)
        {
            // ignore errors.
            // date set to an unconverted
            // un-formatted string
        }

        return date;
    }

    /**
     * Gets localised string.
     *
     * @param languageId    language id.
     * @param bundleName    name of the string bundle.
     * @param key           key of the string to get.
     * @return String    requested string or empty string if not found.
     */
    public String getString(Integer languageId, String bundleName, String key)
    {
        // languages is filled only by processRemindables, so before the first call every lookup
        // yields "".
        if (languages == null)
        {
            return "";
        }

        // A null id falls back to the system language. That is 1 until the systemlanguage setting
        // has been read, and after that the last value read, since the field persists across
        // calls.
        if (languageId == null)
        {
            languageId = systemLanguage;
        }

        if (languageId == null)
        {
            return "";
        }

        LanguageSet lang = (LanguageSet) languages.get(languageId);

        // If the requested language has no set, the default language set is used instead. Its
        // strings are returned under the requested id.
        if ((lang == null) && (defaultLanguageId != null))
        {
            lang = (LanguageSet) languages.get(defaultLanguageId);
        }

        if (lang == null)
        {
            return "";
        }

        // The fallback works per key. A language set that exists but lacks this key falls through
        // to the default language set, and only then to "".
        String val = lang.getString(bundleName, key);

        if (val != null)
        {
            return val;
        }

        // try to get it from the default language
        if ((defaultLanguageId != null) && (!lang.getId().equals(defaultLanguageId)))
        {
            LanguageSet defLang = (LanguageSet) languages.get(defaultLanguageId);

            if (defLang != null)
            {
                val = defLang.getString(bundleName, key);
            }
        }

        if (val == null)
        {
            val = "";
        }

        return val;
    }

    /**
     * Logs given message.
     *
     * @param message   message to log.
     */
    private static void logMessage(String message)
    {
        // Every log line gets a timestamp to the minute and goes to standard output.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm: ");

        System.out.println(df.format(new java.util.Date()) + message);
    }

    /**
     * This method gets all the bugs and tasks waiting for attention and sends
     * warnings to the responsible users when the deadline is near.
     *
     * @param languages             localized strings.
     * @param defaultLanguageId     default language id.
     */
    public void processRemindables(Hashtable languages, Integer defaultLanguageId)
    {
        // Both values stay on the bean after the call and are read by getString during the mail
        // steps.
        this.languages = languages;
        this.defaultLanguageId = defaultLanguageId;

        try
        {
            // get dbApi
            dbApi = getDbApi();

            // get settings
            mailServer = dbApi.getSetting("mailserver");
            mailAccount = dbApi.getSetting("mailaccount");
            String autoNotifyStr = dbApi.getSetting("useautonotify");
            Integer autoNotifyDays = new Integer(3);

            try
            {
                // A missing or non-numeric autonotifydays keeps the default of 3.
                autoNotifyDays = new Integer(dbApi.getSetting("autonotifydays"));
            }
            catch(Exception e)
            {
                // ignore errors. use default value of 3
            }
            
            // per-status warning periods
                Integer bugOpen = null;
                Integer bugFix = null;
                Integer bugTest = null;
                Integer taskSpec = null;
                Integer taskDesign = null;
                Integer taskImpl = null;
                Integer taskTest = null;  
            
            // read values from settings
            try
            {
                bugOpen = new Integer(dbApi.getSetting("openbugdays"));
                bugFix = new Integer(dbApi.getSetting("infixingbugdays"));
                bugTest = new Integer(dbApi.getSetting("intestingbugdays"));

                taskSpec = new Integer(dbApi.getSetting("opentaskdays"));
                taskDesign = new Integer(dbApi.getSetting("indesigntaskdays"));
                taskImpl = new Integer(dbApi.getSetting("inimplementationtaskdays"));
                taskTest = new Integer(dbApi.getSetting("intestingtaskdays"));
            }
            catch (Exception e)
            {
                // ignore errors. use default values.
            }

            if (bugOpen == null)
                bugOpen = autoNotifyDays;
            if (bugFix == null)
                bugFix = autoNotifyDays;
            if (bugTest == null)
                bugTest = autoNotifyDays;
            if (taskSpec == null)
                taskSpec = autoNotifyDays;                           
            if (taskDesign == null)
                taskDesign = autoNotifyDays;
            if (taskImpl == null)
                taskImpl = autoNotifyDays;                
            if (taskTest == null)
                taskTest = autoNotifyDays;

            // Auto notification counts as off when the setting is null, empty or "0". Every early
            // return here releases dbApi first.
            if ((autoNotifyStr == null) || (autoNotifyStr.length() == 0) ||
                    (autoNotifyStr.equals("0")))
            {
                removeApi(dbApi);

                return;
            }

            if ((mailServer == null) || (mailServer.length() == 0))
            {
                logMessage("Mail server is not set. Skipping auto notification.");
                removeApi(dbApi);

                return;
            }

            if ((mailAccount == null) || (mailAccount.length() == 0))
            {
                logMessage("Mail account is not set. Skipping auto notification.");
                removeApi(dbApi);

                return;
            }

            // get the system language
            String str;

            try
            {
                // system langauge
                str = dbApi.getSetting("systemlanguage");
                // On a missing or non-numeric setting, systemLanguage keeps its current value.
                systemLanguage = new Integer(str);
            }
            catch(Exception e)
            {
                // ignore errors
                // system language set to default.
            }

            // get bugs and tasks waiting for attention
            Bug[] bugs1 = dbApi.getBugsByStatus(new Integer(1));
            // Per bugStatusToText, statuses 1–3 are open, being fixed and in testing. Per
            // taskStatusToText, task statuses 1–4 are not started, in design, in implementation
            // and in testing. Only these states are checked.
            Bug[] bugs2 = dbApi.getBugsByStatus(new Integer(2));
            Bug[] bugs3 = dbApi.getBugsByStatus(new Integer(3));
            Task[] tasks1 = dbApi.getTasksByStatus(new Integer(1));
            Task[] tasks2 = dbApi.getTasksByStatus(new Integer(2));
            Task[] tasks3 = dbApi.getTasksByStatus(new Integer(3));
            Task[] tasks4 = dbApi.getTasksByStatus(new Integer(4));

            // read deadline mode
            boolean useVersionDeadline = false;
                //read excludeWeekends setting value
                boolean excludeWeekends = true;

            // If useprojectdeadline is missing or not a number, the exception skips the
            // excludeweekends read as well. Weekends then stay excluded and only the item's own
            // deadline is used.
            try
            {
                Integer tmpInt = new Integer(dbApi.getSetting("useprojectdeadline"));

                if (tmpInt.intValue() != 0)
                {
                    useVersionDeadline = true;
                }
                        
                 //read excludeWeekends setting value
                tmpInt = new Integer(dbApi.getSetting("excludeweekends"));              
                if (tmpInt.intValue() != 0)
                   {
                    excludeWeekends = true;
                   } else {
                    excludeWeekends = false;
                   }
            }
            catch(Exception e)
            {
                // ignore errors
                // use deadline
            }

            // The extended days value computed inside each process method is also the one passed
            // on to the mails, so #days# shows calendar days, weekends included.
            processBugs(bugs1, bugOpen.intValue(),
                    useVersionDeadline, excludeWeekends);
            processBugs(bugs2, bugFix.intValue(),
                    useVersionDeadline, excludeWeekends);
            processBugs(bugs3, bugTest.intValue(),
                    useVersionDeadline, excludeWeekends);
            processTasks(tasks1, taskSpec.intValue(),
                    useVersionDeadline, excludeWeekends);
            processTasks(tasks2, taskDesign.intValue(),
                    useVersionDeadline, excludeWeekends);
            processTasks(tasks3, taskImpl.intValue(), 
                    useVersionDeadline, excludeWeekends);
            processTasks(tasks4, taskTest.intValue(),  
                    useVersionDeadline, excludeWeekends);

            removeApi(dbApi);
        }
        catch(Exception e)
        {
            // Any exception ends the whole run with a log line, and the remaining status groups
            // are not processed.
            logMessage("Exception: " + e.getMessage());
        }
    }

    /**
     * Process the given bugs. Send warnings if the deadline is near.
     *
     * @param bugs              bugs.
     * @param days              warning period.
     * @param useVersionDeadline    if true, project deadline is used instead of
     *                              deadline.
     * @param excludeWeekends   exclude weekends from day calc
     */
    private void processBugs(Bug[] bugs, int days, boolean useVersionDeadline, boolean excludeWeekends)
    {
        // Only exactly -1 disables the check. Other negative values skip the weekend loop and put
        // the window end in the past.
        if (days == -1)
        {

            // skip this one
            return;
        }

            
        //check for weekends in lapse
        if (excludeWeekends)
        {
            // add days to compute for weekend days
            // loop through days and check weekdayname
            // if sat or sun, add a day to next
            int i;
            Calendar cal = Calendar.getInstance();
            
            // Because days grows inside a loop bounded by days, the added days are walked too, so
            // weekends reached through the extension are counted as well. Today is step 0. For
            // example, starting on a Friday with days = 3, the loop sees Sat and Sun, ends with
            // days = 5, and the window ends on Wednesday. With no weekend in reach, such as Monday
            // with 3, days stays unchanged.
            for (i=0; i<days; i++)
            {             
                // day of week from 1 to 7 (1 = sunday)          
                int calDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                if (calDayOfWeek == 7 || calDayOfWeek == 1) //sat or sun
                {
                days++;
                }
                //move calendar do next date
                cal.add(Calendar.DATE, 1);
            }
        }            
            
        
        int i;
        DateFormat dbDf = new SimpleDateFormat("MM/dd/yyyy");
        Date windowEnd = new Date();
        // The window end is now plus days times 24 hours, and a deadline counts as near when that
        // instant is after the deadline's midnight. For example, at 10:00 on the 1st with days =
        // 3, the window ends at 10:00 on the 4th: a deadline of the 4th notifies, but one of the
        // 5th does not. A deadline already in the past also notifies.
        windowEnd = new Date(windowEnd.getTime() + (long) days * 24 * 60 * 60 *
                1000);
            

        for (i=0; i<bugs.length; i++)
        {
            try   
            {
                // A null notified flag counts as not yet notified.
                Integer notified = bugs[i].getNotified();

                if (notified == null)
                {
                    notified = new Integer(0);
                }

                if (notified.intValue() != 0)
                {
                    // already notified
                    // skip this one
                    continue;
                }

                // get deadline
                String deadline = bugs[i].getDeadline();

                // The version deadline is used only when the setting asks for it and the item has
                // no deadline of its own. An item's own deadline always wins.
                if ((useVersionDeadline) &&
                        ((deadline == null) || (deadline.length() == 0)))
                {
                    // get the version deadline
                    Integer versionId = bugs[i].getProjectversionid();
                    Projectversion version = dbApi.getProjectVersion(versionId);
                    deadline = version.getDeadline();
                }

                if ((deadline == null) || (deadline.length() == 0))
                {
                    // no deadline, skip
                    continue;
                }

                // parse dates and compare
                Date dated;

                try
                {
                    // Parsing uses the fixed stored pattern rather than the display setting, and
                    // any item whose deadline does not parse is skipped.
                    dated = dbDf.parse(deadline);
                }
                catch(Exception e)
                {
                    // date parse error, skip.
                    continue;
                }

                // compare dates
                if (windowEnd.after(dated))
                {
                    // take action, deadline is near
                    // The flag is set only after sendNotification returns, so a failed send
                    // leaves the bug at 0 and a later run picks it up again.
                    sendNotification(bugs[i], deadline, days);

                    // update the dately notified set to 1
                    bugs[i].setNotified(new Integer(1));
                }
            }
            catch(Exception e)
            {
                // A failure on one bug is logged and the loop moves on to the next.
                logMessage("Exception while processing bug: " + e.getMessage());
            }
        }
    }

    /**
     * Process the given tasks. Send warnings if the deadline is near.
     *
     * @param tasks              tasks.
     * @param days               warning period.
     * @param useVersionDeadline    if true, project deadline is used instead of
     *                              deadline.
     * @param excludeWeekends   exclude weekends from day calc
     */
    private void processTasks(Task[] tasks, int days, boolean useVersionDeadline, boolean excludeWeekends)
    {
        // Same rules as processBugs: -1 skips, weekends extend days, and the same window
        // comparison applies.
        if (days == -1)
        {

            // skip this one
            return;
        }

            
        //check for weekends in lapse
        if (excludeWeekends)
        {
            // add days to compute for weekend days
            // loop through days and check weekdayname
            // if sat or sun, add a day to next
            int i;
            Calendar cal = Calendar.getInstance();
            
            for (i=0; i<days; i++)
            {             
                // day of week from 1 to 7 (1 = sunday)          
                int calDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                if (calDayOfWeek == 7 || calDayOfWeek == 1) //sat or sun
                {
                days++;
                }
                //move calendar do next date
                cal.add(Calendar.DATE, 1);
            }
        }            
             
        int i;
        DateFormat dbDf = new SimpleDateFormat("MM/dd/yyyy");
        Date windowEnd = new Date();
        windowEnd = new Date(windowEnd.getTime() + (long) days * 24 * 60 * 60 *
                1000);

        // As in processBugs, notified is set only after sendNotification returns. A failed send
        // leaves the task at 0, so a later run picks it up again.
        for (i=0; i<tasks.length; i++)
        {
            try
            {
                Integer notified = tasks[i].getNotified();

                if (notified == null)
                {
                    notified = new Integer(0);
                }

                if (notified.intValue() != 0)
                {
                    // already notified
                    // skip this one
                    continue;
                }

                // get deadline
                String deadline = tasks[i].getDeadline();

                if ((useVersionDeadline) &&
                        ((deadline == null) || (deadline.length() == 0)))
                {
                    // get the version deadline
                    Integer versionId = tasks[i].getProjectversionid();
                    Projectversion version = dbApi.getProjectVersion(versionId);
                    deadline = version.getDeadline();
                }

                if ((deadline == null) || (deadline.length() == 0))
                {
                    // no deadline, skip
                    continue;
                }

                // parse dates and compare
                Date dated;

                try
                {
                    dated = dbDf.parse(deadline);
                }
                catch(Exception e)
                {
                    // date parse error, skip.
                    continue;
                }

                // compare dates
                if (windowEnd.after(dated))
                {
                    // take action, deadline is near
                    sendNotification(tasks[i], deadline, days);

                    // update the notified set to 1
                    tasks[i].setNotified(new Integer(1));
                }
            }
            catch(Exception e)
            {
                // A failure on one task is logged and the loop moves on to the next.
                logMessage("Exception while processing task: " + e.getMessage());
            }
        }
    }

    /**
     * Replaces the substring oldSubStr with newSubStr in the given str string.
     *
     * @param str           string to search.
     * @param oldSubStr     sub string to be replaced.
     * @param newSubStr     new sub string.
     * @return String   new string with the replaced parts.
     */
    public static String replace(String str, String oldSubStr, String newSubStr)
    {
        if ((str == null) || (oldSubStr == null) || (newSubStr == null))
        {
            return str;
        }

        int k = 0;

        while (true)
        {
            k = str.indexOf(oldSubStr, k);

            if (k != -1)
            {
                str = str.substring(0, k) + newSubStr +
                        str.substring(k + oldSubStr.length());
                // The search resumes after the inserted text, so a replacement that contains
                // oldSubStr is not replaced again.
                k = k + newSubStr.length();
            }
            else
            {
                break;
            }
        }

        return str;
    }

    /**
     * Converts bug status code to string.
     *
     * @param statusCode    status code to convert.
     * @param languageId    language id.
     * @return String       requested string.
     */
    public String bugStatusToText(Integer statusCode, Integer languageId)
    {
        // An unknown code keeps "open".
        String bugStatus = "open";

        switch (statusCode.intValue())
        {
            case 1:
                bugStatus = "open";

                break;

            case 2:
                bugStatus = "being_fixed";

                break;

            case 3:
                bugStatus = "in_testing";

                break;

            case 4:
                bugStatus = "fixed";

                break;

            case 5:
                bugStatus = "was_not_a_bug";

                break;

            case 6:
                bugStatus = "cannot_be_fixed";

                break;

            case 7:
                bugStatus = "couldnt_reproduce";

                break;
        }

        return getString(languageId, "bug", bugStatus);
    }

    /**
     * Sends warnings to assigned users and responsible.
     *
     * @param bug       Bug whose deadline is near.
     * @param deadline  deadline.
     * @param days      number of days to go before notification.
     * @exception Exception     on error.
     */
    private void sendNotification(Bug bug, String deadline, int days)
        throws Exception
    {
        // format deadline for display
        String showDeadline = convertDate(deadline);
        Integer commonLangId = null;

        // get implementors
        Users[] responsibleUsers = dbApi.getBugResponsibles(bug.getId());

        // these are for bug implementors' contact data
        Vector recipients = new Vector();

        int i;

        for (i = 0; i < responsibleUsers.length; i++)
        {
            Contactinfo[] cinfos = dbApi.getUserContacts(responsibleUsers[i].getId());

            int j;

            for (j = 0; j < cinfos.length; j++)
            {
                // Only active contacts of type 1 are collected, as these are treated as mail
                // addresses.
                if ((cinfos[j].getActive().intValue() != 0) &&
                        (cinfos[j].getType().intValue() == ContactinfoBean.TYPE_EMAIL.intValue()))
                {
                    // email address, send the message
                    recipients.add(cinfos[j].getData());

                    // get language id
                    Integer languageId = responsibleUsers[i].getLanguage();

                    // Only users with at least one active e-mail contact take part in choosing the
                    // language. Two users with different languages set the marker to -1, and the
                    // marker stays -1 for every later user.
                    if (commonLangId == null)
                    {
                        commonLangId = languageId;
                    }
                    else if (!commonLangId.equals(languageId))
                    {
                        // different language ids
                        // use allways the default one
                        commonLangId = new Integer(-1);
                    }
                }
            }
        }

        Integer languageId = commonLangId;

        if (languageId == null)
        {
            languageId = systemLanguage;
        }

        // Both the mixed-language marker and an empty recipient list end up with the system
        // language.
        if (languageId.intValue() == -1)
        {
            // use default language, since responsibles are set to
            // different languages, the probability that they all understand
            // the default is higher
            // use system language instead
            languageId = systemLanguage;
        }

        // get version id
        Integer versionId = bug.getProjectversionid();
        Projectversion version = dbApi.getProjectVersion(versionId);

        // get project
        Integer projectId = version.getProjectid();
        Project project = dbApi.getProject(projectId);

        // get strings
        String subject = getString(languageId, "email", "bug_deadline_subject");
        String emailText = getString(languageId, "email", "bug_deadline_start");

        // make string replacements
        subject = replace(subject, "#bugtitle#", bug.getTitle());
        // A missing subject string stays "", since replace on "" returns "".
        subject = replace(subject, "#bugid#", "" + bug.getId());

        // make string replacements
        emailText = replace(emailText, "#days#", "" +
                days);

        // first lines
        emailText = emailText + ":\n\n";

        // project info
        emailText += getString(languageId, "general", "project");
        emailText = emailText + ": " + project.getName() + "\n";

        // version info
        emailText += getString(languageId, "general", "version");
        emailText = emailText + ": " + version.getVersion() + "\n\n";

        // bug id
        emailText += getString(languageId, "bug", "bugid");
        emailText = emailText + ": " + bug.getId() + "\n";

        // title
        emailText += getString(languageId, "bug", "title");
        emailText = emailText + ": " + bug.getTitle() + "\n";

        // deadline
        emailText += getString(languageId, "general", "deadline");
        emailText = emailText + ": " + showDeadline + "\n";

        // status
        emailText += getString(languageId, "general", "status");
        emailText = emailText + ": " +
                bugStatusToText(bug.getStatus(), languageId) + "\n";

        // responsibles
        emailText = emailText + "\n" +
                getString(languageId, "email", "responsibles");
        emailText += ":\n";

        for (i = 0; i < responsibleUsers.length; i++)
        {
            // get the role
            Responsiblerole roleObj = dbApi.getBugResponsibleRole(bug.getId(), responsibleUsers[i].getId());

            // get the role text, default is head responsible.
            String role = getString(languageId, "misc", "head_responsible");

            // If the user has no stored role, the localized head responsible text is shown
            // instead.
            if (roleObj != null)
            {
                role = roleObj.getDescription();
            }

            emailText += ("   " + responsibleUsers[i].getName() + " (" + role +
                    ")\n");
        }

        emailText += "\n";

        // include direct url to the bug
        try
        {
            // Failure to read base_url only drops the link line, and the mail is still sent.
            String url = dbApi.getSetting("base_url");

            if (url != null)
            {
                if (url.length() > 0)
                {
                    emailText += getString(languageId, "email", "view_bug");
                    emailText = emailText + ": " + url + "/view_bug.jsp?bugid=" +
                            bug.getId();
                }
            }
        }
        catch(Exception e)
        {
            // url will not be included
        }

        // send warning
        sendEmail(recipients, subject, emailText);
    }

    /**
     * Converts task status code to string.
     *
     * @param statusCode    status code to convert.
     * @param languageId    language id.
     * @return String       requested string.
     */
    public String taskStatusToText(Integer statusCode, Integer languageId)
    {
        // An unknown code keeps "not_started".
        String taskStatus = "not_started";

        switch (statusCode.intValue())
        {
            case 1:
                taskStatus = "not_started";

                break;

            case 2:
                taskStatus = "in_design";

                break;

            case 3:
                taskStatus = "in_implementation";

                break;

            case 4:
                taskStatus = "in_testing";

                break;

            case 5:
                taskStatus = "done";

                break;

            case 6:
                taskStatus = "left_out";

                break;
        }

        return getString(languageId, "task", taskStatus);
    }

    /**
     * Sends warnings to assigned users and responsible.
     *
     * @param task       Task whose deadline is near.
     * @param deadline   deadline.
     * @param days       number of days to go before notification.
     * @exception Exception     on error.
     */
    private void sendNotification(Task task, String deadline, int days)
        throws Exception
    {
        // format deadline for display
        String showDeadline = convertDate(deadline);
        Integer commonLangId = null;

        // get implementors
        Users[] implementors = dbApi.getTaskResponsibles(task.getId());

        // these are for task implementors' contact data
        Vector recipients = new Vector();

        int i;

        for (i = 0; i < implementors.length; i++)
        {
            Contactinfo[] cinfos = dbApi.getUserContacts(implementors[i].getId());

            int j;

            for (j = 0; j < cinfos.length; j++)
            {
                if ((cinfos[j].getActive().intValue() != 0) &&
                        (cinfos[j].getType().intValue() == ContactinfoBean.TYPE_EMAIL.intValue()))
                {
                    // email address, send the message
                    recipients.add(cinfos[j].getData());

                    // get language id
                    Integer languageId = implementors[i].getLanguage();

                    if (commonLangId == null)
                    {
                        commonLangId = languageId;
                    }
                    else if (!commonLangId.equals(languageId))
                    {
                        // different language ids
                        // use allways the default one
                        commonLangId = new Integer(-1);
                    }
                }
            }
        }

        Integer languageId = commonLangId;

        if (languageId == null)
        {
            languageId = systemLanguage;
        }

        if (languageId.intValue() == -1)
        {
            // use default language, since implementors are set to
            // different languages, the probability that they all understand
            // the default is higher
            // use system language instead
            languageId = systemLanguage;
        }

        // get version id
        Integer versionId = task.getProjectversionid();
        Projectversion version = dbApi.getProjectVersion(versionId);

        // get project
        Integer projectId = version.getProjectid();
        Project project = dbApi.getProject(projectId);

        // get strings
        String subject = getString(languageId, "email", "task_deadline_subject");
        String emailText = getString(languageId, "email", "task_deadline_start");

        // make string replacements
        subject = replace(subject, "#tasktitle#", task.getTitle());
        subject = replace(subject, "#taskid#", "" + task.getId());

        // make string replacements
        emailText = replace(emailText, "#days#", "" +
                days);

        // first lines
        emailText = emailText + ":\n\n";

        // project info
        emailText += getString(languageId, "general", "project");
        emailText = emailText + ": " + project.getName() + "\n";

        // version info
        emailText += getString(languageId, "general", "version");
        emailText = emailText + ": " + version.getVersion() + "\n\n";

        // task id
        emailText += getString(languageId, "task", "taskid");
        emailText = emailText + ": " + task.getId() + "\n";

        // title
        emailText += getString(languageId, "task", "task_title");
        emailText = emailText + ": " + task.getTitle() + "\n";

        // deadline
        emailText += getString(languageId, "general", "deadline");
        emailText = emailText + ": " + showDeadline + "\n";

        // status
        emailText += getString(languageId, "general", "status");
        emailText = emailText + ": " +
                taskStatusToText(task.getStatus(), languageId) + "\n";

        // responsibles
        emailText = emailText + "\n" +
                getString(languageId, "email", "responsibles");
        emailText += ":\n";

        // Task mails list names only, with no role.
        for (i = 0; i < implementors.length; i++)
        {
            emailText += ("   " + implementors[i].getName() + "\n");
        }

        emailText += "\n";

        // include direct url to the task
        try
        {
            String url = dbApi.getSetting("base_url");

            if (url != null)
            {
                if (url.length() > 0)
                {
                    emailText += getString(languageId, "email", "view_task");
                    emailText = emailText + ": " + url + "/view_task.jsp?taskid=" +
                            task.getId();
                }
            }
        }
        catch(Exception e)
        {
            // url will not be included
        }

        // send warning
        sendEmail(recipients, subject, emailText);
    }

    /**
     * Sends an e-mail to given addresses.
     *
     * @param recipients    recipients.
     * @param subject       mail subject.
     * @param body          mail body.
     * @exception Exception on error.
     */
    public void sendEmail(Vector recipients, String subject, String body)
        throws Exception
    {
        // Returning here without an exception still lets the caller mark the item notified, so an
        // item whose responsibles have no active e-mail contact is never mailed and never retried.
        if ((recipients == null) || (recipients.size() == 0))
        {
            return;
        }

        Properties props = System.getProperties();
        props.put("mail.smtp.host", mailServer);

        // get the default mail session
        Session session = Session.getDefaultInstance(props, null);

        // from
        Message message = new MimeMessage(session);
        // The sender is the mailaccount setting, which processRemindables has already checked to
        // be non-empty.
        message.setFrom(new InternetAddress(mailAccount));

        // to
        int i;

        for (i = 0; i < recipients.size(); i++)
        {
            String to = (String) recipients.elementAt(i);
            // Every address goes into the TO list of a single message, so each recipient sees the
            // others. Non-strict parsing lets one stored contact hold several comma-separated
            // addresses.
            message.addRecipients(Message.RecipientType.TO,
                    InternetAddress.parse(to, false));
        }

        // subject
        message.setSubject(subject);

        // body
        message.setText(body);

        // date
        message.setSentDate(new java.util.Date());

        // send mail
        Transport.send(message);
    }

    //---------------- EJB  related methods  -----------------

    /**
     * Gets a reference to DbApi stateless session.
     *
     * @return DbApi from the system.
     * @exception Exception on error.
     */
    public DbApi getDbApi()
        throws Exception
    {
        InitialContext initial = new InitialContext();

        // Every call creates a new DbApi session instance, so each one must be passed to removeApi
        // afterwards.
        Object objref = initial.lookup("com.jalterix.sirid.dbapi.DbApi");
        DbApiHome dbApiHome = (DbApiHome) PortableRemoteObject.narrow(objref,
                DbApiHome.class);

        return dbApiHome.create();
    }

    /**
     * Removes given dbApi instance.
     *
     * @param dbApi to be removed.
     */
    public static void removeApi(DbApi dbApi)
    {
        try
        {
            // Removal errors are logged and swallowed, so callers can release the instance on any
            // path without extra handling.
            dbApi.remove();
        }
        catch(Exception e)
        {
            logMessage("DbApi removal failed: " + e.getMessage());
        }
    }

    /**
     * The ejbCreate method must be present in the enterprise bean's class.
     */
    public void ejbCreate()
    {
    }

    /**
     * Sets the session context.
     *
     * @param context   session context.
     */
    public void setSessionContext(SessionContext context)
    {
        ctx = context;
    }

    /**
     * The ejbRemove method must be present in the enterprise bean's class.
     */
    public void ejbRemove()
    {
    }

    /**
     * The ejbActivate method must be present in the enterprise bean's class.
     */
    public void ejbActivate()
    {
    }

    /**
     * The ejbPassivate method must be present in the enterprise bean's class.
     */
    public void ejbPassivate()
    {
    }

    /**
     * The ejbLoad method must be present in the enterprise bean's class.
     */
    public void ejbLoad()
    {
    }

    /**
     * The ejbStore method must be present in the enterprise bean's class.
     */
    public void ejbStore()
    {
    }
}
