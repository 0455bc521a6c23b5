/*
 * Records time spent on a project from a submitted form inside a JSP tag. It requires a title,
 * folds the hours and minutes fields into one total in minutes, and parses the project id, work
 * category and an optional date given in milliseconds. It then checks the caller's rights before
 * adding the entry through DbApi and auditing it. When a date was supplied, the stored entry's add
 * date is set afterwards in MM/dd/yyyy form. Errors go to the tag's error state, and every path
 * returns EVAL_BODY_INCLUDE.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.util.LicenseManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.jsp.JspException;

public class AddSpentEffort extends BasicTagSupport
{
  public int doStartTag() throws JspException
  {
    // If the installed software is a restricted demo, then don't allow adding
    // efforts. Just show an error message.
    if (LicenseManager.isDemoVersion())
    {
      setErrorString("demo_limitation");
      return EVAL_BODY_INCLUDE;
    }
  
    clearError();
    
    String projectid_str=pageContext.getRequest().getParameter("projectid");
    String title=pageContext.getRequest().getParameter("title");
    String comment=pageContext.getRequest().getParameter("comment");
    String efforthours_str=pageContext.getRequest().getParameter("efforthours");
    String effortminutes_str=pageContext.getRequest().getParameter("effortminutes");
    String date=pageContext.getRequest().getParameter("date");
    
    if (title == null || title.length() == 0)
      setErrorString("title_required");
    else
    {
      // Determine the effort in its total minutes.
      Integer efforthours, effortminutes;
      
      efforthours = null;
      // A blank or missing field stays null and counts as zero; only non-numeric text such as
      // "1.5" stops processing with effort_must_be_integer.
      if (efforthours_str != null && efforthours_str.length() > 0)
      {
        try
        {
          efforthours=new Integer(efforthours_str);
        }
        catch (Exception exc)
        {
          setErrorString("effort_must_be_integer");
          return EVAL_BODY_INCLUDE;
        }
      }
      
      effortminutes = null;
      if (effortminutes_str != null && effortminutes_str.length() > 0)
      {
        try
        {
          effortminutes=new Integer(effortminutes_str);
        }
        catch (Exception exc)
        {
          setErrorString("effort_must_be_integer");
          return EVAL_BODY_INCLUDE;
        }
      }
      
      Integer total_effort = null;
      
      if (efforthours != null)
      {
        // Hours are capped at 10000 and minutes at 60, then summed: 2 hours and 30 minutes give
        // 150, while 3 hours and 90 minutes give 180 + 60 = 240.
        if (efforthours.intValue() > 10000)
          efforthours = new Integer(10000);
        total_effort = new Integer(efforthours.intValue()*60);
      }
      
      if (effortminutes != null)
      {
        if (effortminutes.intValue() > 60)
          effortminutes = new Integer(60);
        int hours_in_minutes = 0;
        if (total_effort != null)
          hours_in_minutes = total_effort.intValue();
        total_effort = new Integer(hours_in_minutes+effortminutes.intValue());
      }
      
      if (total_effort == null) total_effort = new Integer(0);
      // Negative input is not rejected above, so a total below zero, e.g. from -2 hours, is stored
      // as 0.
      if (total_effort.intValue() < 0) total_effort = new Integer(0);
      
      Integer projectid=null;
      
      try
      {
        // An unparsable project id returns without setting any error, so the body renders with the
        // cleared error state.
        projectid=new Integer(projectid_str);
      }
      catch (Exception exc)
      {
        return EVAL_BODY_INCLUDE;
      }
      
      Integer workcategory=new Integer(0);
      
      try
      {
        workcategory=new Integer(pageContext.getRequest().getParameter("workcategory"));
      }
      catch (Exception exc)
      {
        // Ignore: workcategory is zero then.
      }
      
      Date user_date = null;
      
      try
      {
        // The date parameter is read as epoch milliseconds; any other value leaves user_date null,
        // and then no add date is set below.
        user_date = new Date(Long.parseLong(date));
      }
      catch (Exception exc)
      {
        // Just ignore.
      }
      
      String html_title = BasicTagSupport.makeHtmlCompatible(title);
      
      if (comment == null) comment = "";
      
      // The comment is converted with the HTML mode flag, unlike the title, which uses the default
      // conversion.
      String html_comment = BasicTagSupport.makeHtmlCompatible(comment, BasicTagSupport.HTML);
      
      try  
      {
        DbApi dbapi=BasicTagSupport.getDbApi();
        
        Integer user_id = getCurrentUserId();
        
        // check the user's rights to add spent effort to this project.
        int access_right = 0;
        
        // A user of type 1 gets -1 and skips the per-project lookup; otherwise getAccessRight
        // decides, and an exception in either step leaves 0, which denies access.
        try
        {
          // get the user's type
          if (dbapi.getUser(user_id).getType().intValue() == 1)
            access_right = -1;  // full rights
        }
        catch (Exception exc)
        {
          // Should not really happen.
        }
        
        if (access_right == 0)
        {
          try
          {
            access_right = dbapi.getAccessRight(user_id, projectid);
          }
          catch (Exception exc)
          { }
        }
        
        if (access_right == 0)
        {
          removeApi(dbapi);
          setErrorString("no_access");
          return EVAL_BODY_INCLUDE;
        }
        
        int spentid=dbapi.addSpentEffort(user_id, projectid, html_title,
                                         html_comment, total_effort, workcategory);
        
        // The effort total in minutes is passed as the audit text.
        audit(user_id, 5, 30, spentid, html_title, ""+total_effort);
        
        // in the case we have a date specified by user...
        if (user_date != null)
        {
          try
          {
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            String date_as_string = sdf.format(user_date);
            
            // The date is set on the record fetched back after insertion; failures here are
            // ignored, so the effort stays recorded with no error shown.
            dbapi.getSpentEffort(new Integer(spentid)).setAdddate(date_as_string);
          }
          catch (Exception exc)
          {
            // do nothing here.
          }
        }
        
        removeApi(dbapi);
      }
      catch (Exception exc)
      {
        setInternalErrorString(exc.getMessage());
      }
    }
    
    return EVAL_BODY_INCLUDE;
  }
}
