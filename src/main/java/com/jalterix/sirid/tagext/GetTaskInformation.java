/*
 * Loads one task and publishes its details as page attributes for the tag body. doStartTag first
 * writes a neutral default for every attribute. It then resolves the task id from the tag option
 * or the taskid request parameter and checks through RestrictedAccess whether the current user may
 * see the task. Only after that does it read the task, its project version, project, reporter,
 * history and settings through one DbApi. Dates are formatted with the dateformat setting, status
 * and importance become text in the user's language, and durations in minutes become
 * hours-and-minutes text.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Project;
import com.jalterix.sirid.dbapi.eb.Projectversion;
import com.jalterix.sirid.dbapi.eb.Task;
import com.jalterix.sirid.dbapi.eb.Tasknote;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.NethraHelper;
import com.jalterix.util.LanguageManager;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;

public class GetTaskInformation extends BasicTagSupport {
   /**
    * Returns SKIP_BODY only when no task id can be parsed; every other path evaluates the body,
    * including a negative id, denied access and a failed lookup.
    */
   public int doStartTag() throws JspException {
      pageContext.setAttribute("taskprojectname", "");
      pageContext.setAttribute("taskprojectversion", "");
      pageContext.setAttribute("tasktitle", "");
      pageContext.setAttribute("taskreportername", "");
      pageContext.setAttribute("taskadddate", "");
      pageContext.setAttribute("taskstatustext", "");
      pageContext.setAttribute("taskmodifydate", "");
      pageContext.setAttribute("taskimportancetext", "");
      pageContext.setAttribute("taskdeadline", "");
      pageContext.setAttribute("taskstartdate", "");
      pageContext.setAttribute("taskdescription", "");
      pageContext.setAttribute("taskdescription_brs", "");
      pageContext.setAttribute("taskestimatedduration", "");
      pageContext.setAttribute("taskestimateddurationhours", "");
      pageContext.setAttribute("taskestimateddurationminutes", "");
      pageContext.setAttribute("taskeffort", "");
      pageContext.setAttribute("taskcategoryname", "");

      // Numeric defaults use -1 as the not-loaded marker, except tasktype, which defaults to 0,
      // the same value published when the loaded task has no type.
      pageContext.setAttribute("taskcategoryid", new Integer(-1));
      pageContext.setAttribute("taskreporterid", new Integer(-1));
      pageContext.setAttribute("taskstatus", new Integer(-1));
      pageContext.setAttribute("taskimportance", new Integer(-1));
      pageContext.setAttribute("tasktype", new Integer(0));
      pageContext.setAttribute("taskid", new Integer(-1));
      pageContext.setAttribute("taskprojectid", new Integer(-1));
      pageContext.setAttribute("taskprojectversionid", new Integer(-1));
      pageContext.setAttribute("tasknoaccess", new Boolean(false));
      pageContext.setAttribute("dependencytaskid", new Integer(-1));
      pageContext.setAttribute("hasdependencytask", new Boolean(false));
      pageContext.setAttribute("isdependencytaskcompleted", new Boolean(false));
      // paststartdate defaults to true, so a task whose start cannot be worked out is treated as
      // already past its start.
      pageContext.setAttribute("paststartdate", new Boolean(true));

      ServletRequest req = pageContext.getRequest();
      String taskid_param = req.getParameter("taskid");
	  
	  Integer taskid;
	  
      // The tag option takes priority: the request parameter is read only if the option is missing
      // or not an integer.
      try {
         taskid = new Integer(getOption());
      }
      catch(Exception e) {
         try {
            taskid = new Integer(taskid_param);
         }
         catch(Exception e1) {
            // With neither source parseable the body is skipped, leaving only the defaults in
            // place.
            return SKIP_BODY;
         }
      }
      // A negative id shows the body with the defaults and never opens the database.
      if(taskid.intValue() < 0) {
         return EVAL_BODY_INCLUDE;
      }

	  try {
         DbApi api = BasicTagSupport.getDbApi();

         // first check if user is allowed to see this task.
         if(RestrictedAccess.isUserAllowedToSeeTask(api, getCurrentUserId(), taskid)
            == false) {
            // When access is denied, the body sees the requested id with tasknoaccess true and
            // every other attribute at its default; the API is released before returning.
            pageContext.setAttribute("taskid", taskid);
            pageContext.setAttribute("tasknoaccess", new Boolean(true));
            removeApi(api);
            return EVAL_BODY_INCLUDE;
         }

         String dateformat = api.getSetting("dateformat");
         Integer lang = getUserLanguage();
         Task task = api.getTask(taskid);
         Projectversion projectversion = api.getProjectVersion(task
           .getProjectversionid());
         Project project = api.getProject(projectversion.getProjectid());
         Users reporter = api.getUser(task.getUserid());
         int offsetMillis = api.getTimeOffsetMillis();

         // the name displayed for the category
         String taskcategoryname = "";
         // A null category and the value -1 both mean no category; only another id triggers the
         // typed-setting lookup, and a failing lookup is ignored.
         Integer taskcategoryid = task.getCategory();
         if(taskcategoryid == null) {
            taskcategoryid = new Integer(-1);
         }
         else {
            if(taskcategoryid.intValue() != -1) { // is not default value
               try {
                  taskcategoryname = api.getTypedSetting(taskcategoryid).getName();
               }
               catch(Exception e) {}
            }
         }

         // An empty or null name becomes the non-breaking space entity, so taskcategoryname is
         // never empty once the task has loaded.
         if(taskcategoryname == null || taskcategoryname.length() == 0) {
            taskcategoryname = "&nbsp;";
         }

         String startdate = "";
         Boolean paststartdate = new Boolean(true);
         Boolean hasdependencytask = new Boolean(false);
         Boolean isdependencytaskcompleted = new Boolean(false);
         Integer dependencytaskid = new Integer(-1);

         try {
            // it's integer repository ID of task on which this task depends
            int taskdependsonid = Integer.parseInt(task.getImplementationdate());
            // The implementation-date field holds either a task id or a date: "42" parses and task
            // 42 is loaded as the dependency, while a non-integer makes parseInt throw, leaving
            // dependencytaskid at -1 so the date path below runs. Because dependencytaskid is set
            // before getTask, a failure while loading the dependency still skips the date path,
            // leaving taskstartdate empty and hasdependencytask false.
            dependencytaskid = new Integer(taskdependsonid);
            Task taskdependson = api.getTask(dependencytaskid);
            Integer taskdependsonstatus = taskdependson.getStatus();

            hasdependencytask = new Boolean(true);

            // Status values 5 and 6 count as a completed dependency; any other status marks the
            // start as not yet reached.
            if (taskdependsonstatus.intValue() == 5 || taskdependsonstatus.intValue() == 6) {
               paststartdate = new Boolean(true);
               isdependencytaskcompleted = new Boolean(true);
            }
            else {
               paststartdate = new Boolean(false);
            }

            // The shown start falls back from the dependency's deadline to the version's deadline,
            // then to empty, and always ends with the dependency id: a formatted deadline D gives
            // "D (#42)", and no deadline gives "(#42)".
            startdate = taskdependson.getDeadline();
            if (startdate == null || startdate.length() == 0) {
               startdate = projectversion.getDeadline();
            }
            if (startdate == null || startdate.length() == 0) {
               startdate = "";
            }
            startdate = NethraHelper.setDateFormat(startdate, dateformat);
            if (startdate.length() > 0) {
               startdate += " ";
            }
            startdate += "(#" + taskdependsonid + ")";
         }
         catch(Exception e) {}

         // Without a dependency the field is read as a date; paststartdate becomes false only when
         // that date lies after the current customer time, and an unparseable date leaves it true.
         if (dependencytaskid.intValue() == -1) {
            try {
               startdate = task.getImplementationdate();

               if (NethraHelper.toDate(startdate).after(
                 NethraHelper.getCurrentCustomerTimeAsDate(api))) {
                  paststartdate = new Boolean(false);
               }
            }
            catch(Exception e) {}

            // Formatting runs outside the try, so it happens whether or not the date comparison
            // succeeded.
            startdate = NethraHelper.setDateFormat(startdate, dateformat);
         }

         pageContext.setAttribute("paststartdate", paststartdate);
         pageContext.setAttribute("hasdependencytask", hasdependencytask);
         pageContext.setAttribute("dependencytaskid", dependencytaskid);
         pageContext.setAttribute("isdependencytaskcompleted", isdependencytaskcompleted);
         pageContext.setAttribute("taskid", task.getId());
         pageContext.setAttribute("taskprojectname", project.getName());
         pageContext.setAttribute("taskprojectid", project.getId());
         pageContext.setAttribute("taskprojectversion", projectversion
           .getVersion());
         pageContext.setAttribute("taskprojectversionid", projectversion
           .getId());
         pageContext.setAttribute("tasktitle", task.getTitle());
         pageContext.setAttribute("taskreportername", reporter.getName());
         pageContext.setAttribute("taskreporterid", reporter.getId());
         pageContext.setAttribute("taskcategoryname", taskcategoryname);
         pageContext.setAttribute("taskcategoryid", taskcategoryid);
         // Add and modify dates are shifted by the API's time offset before formatting; the
         // deadline below is only formatted.
         pageContext.setAttribute("taskadddate", NethraHelper.adjustTime(
           task.getAdddate(), dateformat, offsetMillis));

         Integer taskstatus = task.getStatus();
         pageContext.setAttribute("taskstatus", taskstatus);
         String taskstatustext = NethraHelper.taskStatusToText(
           taskstatus, lang);
         pageContext.setAttribute("taskstatustext", taskstatustext);

         pageContext.setAttribute("taskmodifydate", NethraHelper.adjustTime(
           task.getModifydate(), dateformat, offsetMillis));
         Integer tasktype = task.getTasktype();
         if(tasktype == null) {
            tasktype = new Integer(0);
         }
         pageContext.setAttribute("tasktype", tasktype);

         Integer taskimportance = task.getImportance();
         pageContext.setAttribute("taskimportance", taskimportance);
         String taskimportancetext = NethraHelper.taskImportanceToText(
           taskimportance, lang);
         pageContext.setAttribute("taskimportancetext", taskimportancetext);

         pageContext.setAttribute("taskdeadline", NethraHelper.setDateFormat(
           task.getDeadline(), dateformat));
         pageContext.setAttribute("taskstartdate", startdate);

         String taskdesc = task.getDescription();
         // Both description attributes start from the same raw text: taskdescription_brs goes
         // through resolveLinks and taskdescription through convertBrs, and neither sees the
         // other's output.
         pageContext.setAttribute("taskdescription_brs",
           BasicTagSupport.resolveLinks(taskdesc));
         taskdesc = BasicTagSupport.convertBrs(taskdesc);
         pageContext.setAttribute("taskdescription", taskdesc);

         Integer estimated_duration = task.getEstimated_duration();

         String estimated_duration_string = "";
         // The estimate is in minutes: 135 sets hours "2", minutes "15" and the text 2, the h
         // label, 15, the min label; with no estimate all three stay empty.
         if(estimated_duration != null) {
            int hours = estimated_duration.intValue() / 60;
            int mins = estimated_duration.intValue() % 60;
            pageContext.setAttribute("taskestimateddurationhours", hours + "");
            pageContext.setAttribute("taskestimateddurationminutes", mins + "");
            estimated_duration_string = hours + " " + LanguageManager.getString(
              lang, "general", "h") + " " + mins + " "
              + LanguageManager.getString(lang, "general", "min");
         }
         pageContext.setAttribute("taskestimatedduration", estimated_duration_string);

         // sum up the effort logged in the task history
         int totalEffort = 0;
         // foundEffort separates "no effort logged", which leaves taskeffort empty, from a logged
         // total of zero, which is shown as 0 hours 0 minutes.
         boolean foundEffort = false;

         Tasknote notes[] = null;
         notes = api.getTaskHistory(taskid);
         if(notes != null) {
            for (int i = 0; i < notes.length; i++) {
               Integer effort = notes[i].getEffort();
               if(effort != null) {
                  foundEffort = true;
                  totalEffort += effort.intValue();
               }
            }
         }

         // History notes with 30 and 45 minutes sum to 75, shown as 1 and 15 with the language
         // labels; reusing the string variable does not change taskestimatedduration, which was
         // already stored.
         if(foundEffort == true) {
            int hours = totalEffort / 60;
            int mins = totalEffort % 60;
            estimated_duration_string = hours + " " + LanguageManager.getString(
              lang, "general", "h") + " " + mins + " "
              + LanguageManager.getString(lang, "general", "min");
            pageContext.setAttribute("taskeffort", estimated_duration_string);
         }

         removeApi(api);
      }
      catch(Exception e) {
         // The error goes to standard error and the body still runs, with the attributes set
         // before the failure and defaults for the rest.
         System.err.println("Couldn't get task information: " + e.getMessage());
         return EVAL_BODY_INCLUDE;
      }

      return EVAL_BODY_INCLUDE;
   }
}
