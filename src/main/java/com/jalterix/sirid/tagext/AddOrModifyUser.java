/*
 * Handles a submitted user form inside a JSP tag: it reads the request parameters and validates
 * the login name and passwords. It then either updates the stored user whose id is given or adds a
 * new user. Both paths write the same contact lists and per-user settings through the DbApi from
 * the base class, record an audit entry, and then pass the DbApi to removeApi. Problems are
 * reported through setErrorString or setInternalErrorString rather than thrown, and doStartTag
 * always returns EVAL_BODY_INCLUDE so the tag body renders whatever error state was set.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.DifferenceFinder;
import com.jalterix.sirid.util.LicenseManager;
import com.jalterix.sirid.util.NethraHelper;

import java.util.Vector;

import javax.servlet.jsp.JspException;

public class AddOrModifyUser extends BasicTagSupport
{
  /**
   * Reads a checkbox-style parameter: the result is true only when its value is "on" in any letter
   * case, so a missing parameter or any other value, such as "off" or "1", gives false.
   */
  private boolean getBooleanParam(String parameter_name)
  {
    String parameter_value = pageContext.getRequest().getParameter(parameter_name);
    
    if (parameter_value != null)
    {
      if (parameter_value.equalsIgnoreCase("on"))
        return true;
    }
        
    return false;
  }
  
  public int doStartTag() throws JspException
  {
    // If the installed software is a restricted demo, then don't allow adding
    // users to the database. Just show an error message.
    if (LicenseManager.isDemoVersion())
    {
      setErrorString("demo_limitation");
      return EVAL_BODY_INCLUDE;
    }
  
    // Runs only after the demo check, so the demo_limitation error set above is not wiped; every
    // later outcome starts from a cleared error state.
    clearError();
    
    String loginname=pageContext.getRequest().getParameter("loginname");
    String password1=pageContext.getRequest().getParameter("password1");
    String password2=pageContext.getRequest().getParameter("password2");
    String usertypestring=pageContext.getRequest().getParameter("usertype");
    
    // Only the exact value "1" selects user type 1; anything else, including null or "2", yields
    // type 0.
    int usertype=0;
    if (usertypestring != null && usertypestring.equalsIgnoreCase("1"))
      usertype=1;
      
    Integer language=new Integer(1);
    
    try
    {
      // A missing or non-numeric language parameter makes the Integer constructor throw, leaving
      // the default: "abc" gives 1, "3" gives 3.
      language=new Integer(pageContext.getRequest().getParameter("language"));
    }
    catch (Exception e)
    {
      // Use default.
    }
    
    String realname=pageContext.getRequest().getParameter("realname");
    // An empty or missing real name falls back to the login name, so the stored name is not blank
    // whenever a login name was given.
    if (realname==null || realname.length()==0)
      realname=loginname;
    String company=pageContext.getRequest().getParameter("company");
    String streetaddress=pageContext.getRequest().getParameter("streetaddress");
    String city=pageContext.getRequest().getParameter("city");
    String country=pageContext.getRequest().getParameter("country");
    String areaofexpertise=pageContext.getRequest().getParameter("areaofexpertise");
    Integer disabled=new Integer(0);
    // Same "on" test as getBooleanParam, but kept as an Integer 0 or 1 because the user record
    // stores it that way.
    String disabled_str=pageContext.getRequest().getParameter("disabled");
    if (disabled_str != null)
    {
      if (disabled_str.equalsIgnoreCase("on"))
        disabled=new Integer(1);
    }

    boolean act_as_accountant=getBooleanParam("actasaccountant");
    boolean not_member_of_all=getBooleanParam("notmemberofall");
    // The form sends "show" checkboxes while the settings store the inverse: an unchecked or
    // absent showbugs box gives hide_bugs 1, a checked one gives 0, and the five flags below
    // follow the same rule.
    int hide_bugs = 0;
    if (!getBooleanParam("showbugs"))
      hide_bugs = 1;
    int hide_tasks = 0;
    if (!getBooleanParam("showtasks"))
      hide_tasks = 1;
    int hide_feature_requests = 0;
    if (!getBooleanParam("showfeaturerequests"))
      hide_feature_requests = 1;
    int hide_specification = 0;
    if (!getBooleanParam("showspecification"))
      hide_specification = 1;
    int hide_statistics = 0;
    if (!getBooleanParam("showstatistics"))
      hide_statistics = 1;
    int hide_timesheet = 0;
    if (!getBooleanParam("showtimesheet"))
      hide_timesheet = 1;

    // Free-text fields are converted with makeHtmlCompatible before storage, and both the update
    // and add paths use these converted values; the login name stays raw and is instead rejected
    // below if it holds '<' or '&'.
    String html_realname = BasicTagSupport.makeHtmlCompatible(realname);
    String html_company = BasicTagSupport.makeHtmlCompatible(company);
    String html_streetaddress = BasicTagSupport.makeHtmlCompatible(streetaddress);
    String html_city = BasicTagSupport.makeHtmlCompatible(city);
    String html_country = BasicTagSupport.makeHtmlCompatible(country);
    String html_areaofexpertise = BasicTagSupport.makeHtmlCompatible(areaofexpertise);
    
    // Each vector holds Object[]{trimmed text, Boolean} pairs collected by getAddresses from
    // numbered parameters such as useremail1, useremail2.
    Vector email_vec = getAddresses("useremail");
    Vector gsm_vec = getAddresses("usergsm");
    
    Integer user_id=null;
    String user_id_str=pageContext.getRequest().getParameter("userid");
    // A missing or non-numeric userid leaves user_id null, which marks the request as adding a
    // user and makes the password fields required below.
    try
    {
      user_id = new Integer(user_id_str);
    }
    catch (Exception e)
    {
      user_id = null;
    }
    
    // The checks run in order and only the first failure is reported; when user_id is set, the
    // passwords are not checked here because the edit path never changes the password.
    if (loginname == null || loginname.length() == 0)
      setErrorString("loginname_required");
    else if (loginname.indexOf('<') != -1)
      setErrorString("invalid_character_ltn");
    else if (loginname.indexOf('&') != -1)
      setErrorString("invalid_character_a");
    else if (user_id == null && (password1 == null || password2 == null ||
             password1.length() == 0 || password2.length() == 0))
      setErrorString("password_required");
    else if (user_id == null && !password1.equals(password2))
      setErrorString("password_mismatch");
    else
    {
      try
      {
        DbApi dbapi=getDbApi();
        
        Users user=null;
        // If getUser returns null for the given id, user stays null and control goes to the add
        // branch.
        if (user_id != null)
          user = dbapi.getUser(user_id);
      
        if (user != null) // editing an existing user
        {
          boolean username_in_use = false;
          
          // Compares against the stored upper-case login name, so a change only in letter case,
          // e.g. "bob" to "Bob", skips userExists and cannot clash with the user's own record.
          if (!user.getLoginname_upper().equals(loginname.toUpperCase()))
          {
            username_in_use = dbapi.userExists(loginname);
          } 
          
          if (username_in_use)
            setErrorString("loginname_in_use");
          else
          {
            // Created before any setter runs so it holds the old values; fetchSecondaryAttributes
            // is called only after the contacts and settings are written, and the resulting
            // differences become the audit text.
            DifferenceFinder diff_finder = new DifferenceFinder(user);
            
            // The password is not changed here.
            user.setLoginname(loginname);
            // Keeps the upper-case copy in step with the login name, since the uniqueness check
            // above compares against it.
            user.setLoginname_upper(loginname.toUpperCase());
            user.setStreetaddress(html_streetaddress);
            user.setCity(html_city);
            user.setCountry(html_country);
            user.setName(html_realname);
            user.setCompany(html_company);
            user.setAreaofexpertise(html_areaofexpertise);
            user.setLanguage(language);
            user.setType(new Integer(usertype));
            user.setDisabled(disabled);
            
            // Contacts and settings are written by user id through dbapi, not through the Users
            // setters above.
            dbapi.setUserContacts(user_id, email_vec, gsm_vec);
            
            dbapi.setUserSetting(user_id, "accountant", (act_as_accountant?"1":"0"));
            dbapi.setUserSetting(user_id, "notmemberofall", (not_member_of_all?"1":"0"));
            dbapi.setUserSetting(user_id, "hidebugs", (hide_bugs!=0?"1":"0"));
            dbapi.setUserSetting(user_id, "hidetasks", (hide_tasks!=0?"1":"0"));
            dbapi.setUserSetting(user_id, "hidefeaturerequests", (hide_feature_requests!=0?"1":"0"));
            dbapi.setUserSetting(user_id, "hidespecification", (hide_specification!=0?"1":"0"));
            dbapi.setUserSetting(user_id, "hidestatistics", (hide_statistics!=0?"1":"0"));
            dbapi.setUserSetting(user_id, "hidetimesheet", (hide_timesheet!=0?"1":"0"));
            
            diff_finder.fetchSecondaryAttributes(user);
            
            String user_messages = NethraHelper.getFriendlyDifferences(diff_finder.getDifferences(), getUserLanguage());
            // Logs the caller as actor and the edited user's id with the readable difference text;
            // the add branch passes 5 in place of 6 and an empty text.
            audit(getCurrentUserId(), 6, 23, user_id.intValue(), html_realname, user_messages);
          }
        }
        else
        {
          // No stored record owns this login name yet, so any existing user with it is a clash.
          boolean username_in_use = dbapi.userExists(loginname);
        
          if (username_in_use)
            setErrorString("loginname_in_use");
          // An id of no stored user adds one too, so the password checks above hold here as well.
          else if (password1 == null || password2 == null || password1.length() == 0 || password2.length() == 0)
            setErrorString("password_required");
          else if (!password1.equals(password2))
            setErrorString("password_mismatch");
          else
          {
            // Before we add the user, shall we inquire whether the current license
            // allows this to happen?
            if (!LicenseManager.canAddUser(dbapi))
            {
              // No, no, we shall not. Show error message and exit.
              Integer user_lang = getUserLanguage();
              // The second argument is 1 when no license is installed and 0 otherwise; the DbApi
              // is released here because this early return skips the removeApi call at the end.
              setErrorString("license_restriction", (!LicenseManager.isLicensed()?1:0));
              removeApi(dbapi);
              return EVAL_BODY_INCLUDE;
            }
          
            // addUser returns the new id, which each following contact, setting and audit call
            // uses in place of the null or unknown user_id.
            int user_id_int=dbapi.addUser(loginname, password1, new Integer(usertype),
                                          html_realname, language, html_streetaddress,
                                          html_city, html_country, html_company,
                                          html_areaofexpertise, disabled);
            dbapi.setUserContacts(new Integer(user_id_int), email_vec, gsm_vec);
            dbapi.setUserSetting(new Integer(user_id_int), "accountant", (act_as_accountant?"1":"0"));
            dbapi.setUserSetting(new Integer(user_id_int), "notmemberofall", (not_member_of_all?"1":"0"));
            dbapi.setUserSetting(new Integer(user_id_int), "hidebugs", (hide_bugs!=0?"1":"0"));
            dbapi.setUserSetting(new Integer(user_id_int), "hidetasks", (hide_tasks!=0?"1":"0"));
            dbapi.setUserSetting(new Integer(user_id_int), "hidefeaturerequests", (hide_feature_requests!=0?"1":"0"));
            dbapi.setUserSetting(new Integer(user_id_int), "hidespecification", (hide_specification!=0?"1":"0"));
            dbapi.setUserSetting(new Integer(user_id_int), "hidestatistics", (hide_statistics!=0?"1":"0"));
            dbapi.setUserSetting(new Integer(user_id_int), "hidetimesheet", (hide_timesheet!=0?"1":"0"));
          
            audit(getCurrentUserId(), 5, 23, user_id_int, html_realname, "");
          }
        }
        
        removeApi(dbapi);
      }
      catch (Exception exc)
      {
        // Any failure in the database work ends here: the stack trace is printed and the exception
        // message becomes the internal error for the tag body.
        exc.printStackTrace();
        setInternalErrorString(exc.getMessage());
      }
    }
    
    
    return EVAL_BODY_INCLUDE;
  }
  
  /**
   * Scans numbered parameters contact_type1, contact_type2, and so on, stopping at the first
   * missing number, so with useremail1 and useremail3 only the first is read. Each non-blank value
   * is HTML-converted, trimmed and paired with a Boolean that is true only when the matching
   * extrainfo parameter, e.g. useremailextrainfo1, is "on". Blank entries are skipped but still
   * advance seq.
   */
  private Vector getAddresses(String contact_type)
  {
    Vector results = new Vector();
    String val = null;
    int seq = 1;
    while ((val = pageContext.getRequest().getParameter(contact_type+seq)) != null)
    {
      String html_val = BasicTagSupport.makeHtmlCompatible(val);
      String extrainfo_value = pageContext.getRequest().getParameter(contact_type+"extrainfo"+seq);
      if (extrainfo_value == null) extrainfo_value = "off";
      ++seq;
      
      if (html_val.trim().length() > 0)
      {
        results.add(new Object[] {html_val.trim(), (extrainfo_value.equalsIgnoreCase("on")?new Boolean(true):new Boolean(false))});
      }
    }
    
    return results;
  }
}
