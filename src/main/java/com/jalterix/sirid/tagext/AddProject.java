/*
 * Creates a project and its first version from a submitted form inside a JSP tag. After the demo
 * check it requires a project name and version, parses the optional folder id, checks the license
 * limit and validates both dates against the stored dateformat setting. Only then does it write
 * the project, its version and two audit entries. The new project id is stored as the page
 * attribute "id"; errors are set on the tag rather than thrown, and every path returns
 * EVAL_BODY_INCLUDE.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.util.LicenseManager;
import com.jalterix.sirid.util.NethraHelper;

import javax.servlet.jsp.JspException;

public class AddProject extends BasicTagSupport
{
  public int doStartTag() throws JspException
  {
    // If the installed software is a restricted demo, then don't allow adding
    // projects. Just show an error message.
    if (LicenseManager.isDemoVersion())
    {
      setErrorString("demo_limitation");
      return EVAL_BODY_INCLUDE;
    }
  
    clearError();
  
    String projectname=pageContext.getRequest().getParameter("projectname");
    String version=pageContext.getRequest().getParameter("version");
    String deadline=pageContext.getRequest().getParameter("deadline");
    String projectfolder=pageContext.getRequest().getParameter("projectfolder");
    String startdate=pageContext.getRequest().getParameter("startdate");
    
    if (projectname == null || projectname.length() == 0)
      setErrorString("project_name_required");
    else if (version == null || version.length() == 0)
      setErrorString("version_required");
    else
    {
      // -1 is kept when the folder parameter is missing or not a number, e.g. "" or "x".
      Integer projectfolder_id=new Integer(-1);
      try
      {
        projectfolder_id=new Integer(projectfolder);
      }
      catch (Exception exc)
      {
        // No valid project folder given, keep -1.
      }
    
      try  
      {
        DbApi dbapi=BasicTagSupport.getDbApi();
        
        String html_projectname = BasicTagSupport.makeHtmlCompatible(projectname);
        String html_version = BasicTagSupport.makeHtmlCompatible(version);
        String dateformat=dbapi.getSetting("dateformat");
        Integer user_lang=getUserLanguage();

        // Checked before the dates, so a license refusal is reported ahead of a bad date; the
        // DbApi is released on each early return.
        if (!LicenseManager.canAddProject(dbapi))
        {
          setErrorString("license_restriction", (!LicenseManager.isLicensed()?1:0));
          removeApi(dbapi);
          return EVAL_BODY_INCLUDE;
        }
        
        // checkDateFormat reports a problem as a result prefixed "error:", and substring(6) strips
        // those six characters so the rest becomes the error key.
        String checked_deadline=NethraHelper.checkDateFormat(deadline, dateformat, user_lang);
        if (checked_deadline.startsWith("error:"))
        {
          removeApi(dbapi);
          setErrorString(checked_deadline.substring(6));
          return EVAL_BODY_INCLUDE;
        }
        
        String checked_startdate=NethraHelper.checkDateFormat(startdate, dateformat, user_lang);
        if (checked_startdate.startsWith("error:"))
        {
          removeApi(dbapi);
          setErrorString(checked_startdate.substring(6));
          return EVAL_BODY_INCLUDE;
        }
        
        // The project is added before its version because addProjectVersion needs the new project
        // id.
        int project_id = dbapi.addProject(html_projectname, projectfolder_id);
        
        // Store project ID to context.
        pageContext.setAttribute("id", new Integer(project_id));
        
        // Add first version of the project.
        int version_id = dbapi.addProjectVersion(new Integer(project_id), html_version, checked_deadline, checked_startdate);
          
        // Two entries are logged, one for the project id and one for the version id.
        audit(getCurrentUserId(), 5, 15, project_id, html_projectname, "");
        audit(getCurrentUserId(), 5, 14, version_id, html_version, "");
        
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
