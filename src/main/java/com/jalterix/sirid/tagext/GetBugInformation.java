/*
 * Loads one bug for display and publishes its fields as page attributes. doStartTag first sets
 * every attribute to an empty string, -1 or false so the page can read them on any path. It takes
 * the bug id from the tag option or else the bugid request parameter, checks access, then fills in
 * project, version, reporter, category, dates, texts and the total fixing time from the bug's
 * history. Without a usable non-negative id the body is skipped; a user without access gets only
 * bugid and bugnoaccess=true.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Bug;
import com.jalterix.sirid.dbapi.eb.Bugnote;
import com.jalterix.sirid.dbapi.eb.Project;
import com.jalterix.sirid.dbapi.eb.Projectversion;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.NethraHelper;
import com.jalterix.util.LanguageManager;

import javax.servlet.jsp.JspException;

public class GetBugInformation extends BasicTagSupport {
    public int doStartTag() throws JspException {

        pageContext.setAttribute("bugprojectname", "");
        pageContext.setAttribute("bugprojectversion", "");
        pageContext.setAttribute("bugtitle", "");
        pageContext.setAttribute("bugreportername", "");
        pageContext.setAttribute("bugadddate", "");
        pageContext.setAttribute("bugstatustext", "");
        pageContext.setAttribute("bugmodifydate", "");
        pageContext.setAttribute("bugprioritytext", "");
        pageContext.setAttribute("bugdeadline", "");
        pageContext.setAttribute("bugdescription", "");
        pageContext.setAttribute("bughowtorepeat", "");
        pageContext.setAttribute("bugenvironment", "");
        pageContext.setAttribute("bugsuggestedfix", "");
        pageContext.setAttribute("bugdescription_brs", "");
        pageContext.setAttribute("bughowtorepeat_brs", "");
        pageContext.setAttribute("bugenvironment_brs", "");
        pageContext.setAttribute("bugsuggestedfix_brs", "");
        pageContext.setAttribute("bugcategoryname", "");
        pageContext.setAttribute("bugcategoryid", new Integer(-1));
        pageContext.setAttribute("bugeffort", "");
        pageContext.setAttribute("bugreporterid", new Integer(-1));
        pageContext.setAttribute("bugstatus", new Integer(-1));
        pageContext.setAttribute("bugpriority", new Integer(-1));
        pageContext.setAttribute("bugid", new Integer(-1));
        pageContext.setAttribute("bugprojectid", new Integer(-1));
        pageContext.setAttribute("bugprojectversionid", new Integer(-1));
        pageContext.setAttribute("bugnoaccess", new Boolean(false));
        
        String requestedBugId = pageContext.getRequest().getParameter("bugid");


        Integer bugId = null;
        try {
            // The tag option wins; a missing or non-numeric option falls back to the bugid
            // parameter, and if that also fails the body is skipped with all defaults in place.
            bugId = new Integer(getOption());
        }
        catch (Exception ifbugisanumbertoo) {  // Try to extract it from the request
            try {
                bugId = new Integer(requestedBugId);
            } catch(Exception bugIdEx) {
                return SKIP_BODY;
            }
        }
        
        // A negative id means no bug, so the body is skipped.
        if(bugId.intValue() < 0) {
            return SKIP_BODY;
        }
        
        DbApi dba = null;
        
        try {
            dba = getDbApi();

            // On denied access only bugid and bugnoaccess change from their defaults, and the API
            // is released before the body is shown.
            if (!RestrictedAccess.isUserAllowedToSeeBug(dba, getCurrentUserId(), bugId)) {
                pageContext.setAttribute("bugid", bugId);
                pageContext.setAttribute("bugnoaccess", new Boolean(true));
                removeApi(dba);
                return EVAL_BODY_INCLUDE;
            }

            String dateFormat = dba.getSetting("dateformat");
                
            Integer userLanguage = getUserLanguage();
            Bug bug = dba.getBug(bugId);
            Projectversion projectVersion = dba.getProjectVersion(bug.getProjectversionid());
            Project project = dba.getProject(projectVersion.getProjectid());
            Users user = dba.getUser(bug.getUserid());
            
            // The offset is applied with dateformat to the add and modify dates; the deadline is
            // only formatted, without the offset.
            int offsetdiff = dba.getTimeOffsetMillis();

            
            // A null category id becomes -1; an id of -1 or a failed lookup leaves the name empty,
            // and an empty or null name is replaced by &nbsp;.
            String bugcategory = "";
            Integer bugcategoryid = bug.getCategory();
            if(bugcategoryid == null) {
                bugcategoryid = new Integer(-1);
            } else if(bugcategoryid.intValue() == -1) {
                // Don't fill bugcategory
            } else {
                try {
                    bugcategory = dba.getTypedSetting(bugcategoryid).getName();
                } catch(Exception e) {
                }
            }
            if(bugcategory == null || bugcategory.length() == 0) {
                bugcategory = "&nbsp;";
                
            }

            pageContext.setAttribute("bugid", bug.getId());
            pageContext.setAttribute("bugprojectname", project.getName());
            pageContext.setAttribute("bugprojectid", project.getId());
            pageContext.setAttribute("bugprojectversion", projectVersion.getVersion());
            pageContext.setAttribute("bugprojectversionid", projectVersion.getId());
            pageContext.setAttribute("bugtitle", bug.getTitle());
            pageContext.setAttribute("bugreportername", user.getName());
            pageContext.setAttribute("bugcategoryname", bugcategory);
            pageContext.setAttribute("bugcategoryid", bugcategoryid);
            pageContext.setAttribute("bugreporterid", user.getId());
            pageContext.setAttribute("bugadddate", NethraHelper.adjustTime(bug.getAdddate(), dateFormat, offsetdiff));
            
            Integer bugstatus = bug.getStatus();
            pageContext.setAttribute("bugstatus", bugstatus);            
            String bugstatusText = NethraHelper.bugStatusToText(bugstatus, userLanguage);
            pageContext.setAttribute("bugstatustext", bugstatusText);

            pageContext.setAttribute("bugmodifydate", NethraHelper.adjustTime(bug.getModifydate(), dateFormat, offsetdiff));
            
            Integer bugprio = bug.getPriority();
            pageContext.setAttribute("bugpriority", bugprio);            
            String bugprioText = NethraHelper.bugPriorityToText(bugprio, userLanguage);
            pageContext.setAttribute("bugprioritytext", bugprioText);
            
            pageContext.setAttribute("bugdeadline", NethraHelper.setDateFormat(bug.getDeadline(), dateFormat));

            // Each text field is published twice: the _brs attribute holds the raw text after
            // resolveLinks, and the plain attribute holds the raw text after convertBrs.
            String tBugText = null;
            tBugText = bug.getDescription();
            pageContext.setAttribute("bugdescription_brs", BasicTagSupport.resolveLinks(tBugText));
            tBugText  = BasicTagSupport.convertBrs(tBugText);
            pageContext.setAttribute("bugdescription", tBugText);

            tBugText = bug.getHowtorepeat();
            pageContext.setAttribute("bughowtorepeat_brs", BasicTagSupport.resolveLinks(tBugText));
            tBugText  = BasicTagSupport.convertBrs(tBugText);
            pageContext.setAttribute("bughowtorepeat", tBugText);

            tBugText = bug.getEnvironment();
            pageContext.setAttribute("bugenvironment_brs", BasicTagSupport.resolveLinks(tBugText));
            tBugText  = BasicTagSupport.convertBrs(tBugText);
            pageContext.setAttribute("bugenvironment", tBugText);

            tBugText = bug.getSuggestedfix();
            pageContext.setAttribute("bugsuggestedfix_brs", BasicTagSupport.resolveLinks(tBugText));
            tBugText  = BasicTagSupport.convertBrs(tBugText);
            pageContext.setAttribute("bugsuggestedfix", tBugText);
            
            // Fixing times from the history notes are summed in minutes, skipping notes without
            // one; bugeffort stays empty when no note has a time. For 135 minutes the result is 2
            // h 15 min, with the unit words taken from the user's language.
            boolean foundAnyTimes = false;
            int totalNumberOfMinutes = 0;
            
            Bugnote[] bugHistory = dba.getBugHistory(bugId);
            if(bugHistory != null) {
                for(int index = 0; index < bugHistory.length; index++) {
                    Integer fixingTime = bugHistory[index].getFixing_time();
                    if(fixingTime == null) continue;
                    foundAnyTimes = true;
                    totalNumberOfMinutes += fixingTime.intValue();
                }
            }
            if(foundAnyTimes) {
                String hours = LanguageManager.getString(userLanguage, "general", "h");
                String minutes = LanguageManager.getString(userLanguage, "general", "min");
                int hoursCount = totalNumberOfMinutes / 60;
                int minutesCount = totalNumberOfMinutes % 60;
                String effort = "" + hoursCount + " " + hours + " " + minutesCount + " " + minutes;
                pageContext.setAttribute("bugeffort", effort);
            }
            
            removeApi(dba);
        } catch(Exception e) {
            // Errors are only logged: attributes set before the failure keep their values, the
            // rest keep their defaults, and the body is still included.
            System.err.println("Couldn't get bug information: " + e.getMessage());
        }
        
        return EVAL_BODY_INCLUDE;
    }

}
