/*
 * Handles a multipart attachment upload for a bug, task, feature request or project specification,
 * storing the file on disk and recording it through the database API. The request is checked in a
 * fixed order: demo mode, then request size, session id, file presence, the rental total quota,
 * file size, object parameters, session validity and finally user rights. Only after all checks
 * pass is a target folder built from the context path, object kind and id. The page attributes
 * forwardpage, objectname, objectid and sid are set along the way, so the page knows where to go
 * whatever the outcome.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.DbApiBean;
import com.jalterix.sirid.dbapi.eb.Attachment;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.LicenseManager;
import com.jalterix.sirid.util.NethraHelper;
import com.jalterix.util.FormFile;
import com.jalterix.util.SessionManager;
import com.jalterix.util.Uploader;

import java.io.File;
import java.io.RandomAccessFile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

public class AddAttachment extends BasicTagSupport
{
  public int doStartTag() throws JspException
  {
    clearError();
    // Defaults are set before any check so that every early return still leaves the page with a
    // forward target and a blank sid.
    pageContext.setAttribute("forwardpage", "projects.jsp");
    pageContext.setAttribute("objectname", "undefined");
    pageContext.setAttribute("objectid", "-1");
    pageContext.setAttribute("sid", "");
    
    if (LicenseManager.isDemoVersion())
    {
      setErrorString("demo_limitation");
      return EVAL_BODY_INCLUDE;
    }

    // The default is 33 MB (34603008 bytes), or 6 MB (6291456) for the rental version. A readable
    // integer "maxattfilesize" setting overrides both, and any failure to read or parse it keeps
    // the default.
    int maxsize = 1024 * 1024 *33;
    if (LicenseManager.isRentalVersion()) maxsize = 6 * 1024 * 1024;
    try {
      DbApi api = getDbApi();
      String max = api.getSetting("maxattfilesize"); 
      removeApi(api);
      maxsize = Integer.parseInt(max);
    } catch (Exception x) { /* assume default value */ }
    // Content-Length covers the whole multipart body, form fields included, so an oversized
    // request is refused before anything is parsed; the file's own size is checked again further
    // down.
    if (pageContext.getRequest().getContentLength() > maxsize)
    {
      // close the request stream
      try { pageContext.getRequest().getInputStream().close(); } catch (Exception y) { /* nop */ }
      setErrorString("max_attachment_size_exceeded");
      return EVAL_BODY_INCLUDE;
    }
    
    try
    {
      Uploader uploader = new Uploader(pageContext);
      FormFile file = uploader.upload();
      String sid = uploader.getParameter("sid");
      if (sid == null) sid = "";
      if (sid.length() == 0)
      { 
        setErrorString("invalid_parameters");
        return EVAL_BODY_INCLUDE;
      }
      // The sid is only published once it is known to be non-empty, so the page can keep the
      // user's session on the error path.
      pageContext.setAttribute("sid", sid);
      if (file == null)
      {
        setErrorString("no_file_given");
        return EVAL_BODY_INCLUDE;
      }
      long fsize = file.getSize();
      // The rental quota adds up the on-disk length of every stored attachment and compares it,
      // plus the new file, against "maxatttotalsize" megabytes (100 gives 104857600 bytes). Any
      // exception, such as a missing file or a bad setting, skips the quota check.
      if (LicenseManager.isRentalVersion())
      {
        if (fsize > 0)
        {
          try {
            DbApi api = getDbApi();
            long size = 0;
            Attachment[] atts = api.getAttachments();
            RandomAccessFile raf;
            for (int i = 0; i < atts.length; i++) {
              String fname = atts[i].getFilename();
              raf = new RandomAccessFile(fname, "r");
              size += raf.length();
              raf.close();
            }
            long maxatt = Long.parseLong(api.getSetting("maxatttotalsize")) * 1024 * 1024;
            if (size + file.getSize() > maxatt)
            {
              setErrorString("Total size for attachments exceeded");
              removeApi(api);
              return EVAL_BODY_INCLUDE;
            }
            removeApi(api);
          } catch (Exception ignore) { }
        }
      }
      // This compares the parsed file size against the same limit used for the request length
      // above.
      if (fsize > maxsize)
      { 
        setErrorString("max_attachment_size_exceeded");
        return EVAL_BODY_INCLUDE;
      }

      String object = uploader.getParameter("object");
      if (object == null)
      { 
        setInternalErrorString("invalid_parameters");
        return EVAL_BODY_INCLUDE;
      }
      Integer objectid = null;
      try {
        // A missing or non-numeric objectid leaves the value null. The predecessorid below may
        // stay null, because it is optional.
        objectid = new Integer(uploader.getParameter("objectid"));      
      } catch (Exception x) { /* checked below */ }
      if (objectid == null)
      {
        setInternalErrorString("invalid_parameters");
        return EVAL_BODY_INCLUDE;
      } else pageContext.setAttribute("objectid", "" + objectid);
      String attversion = uploader.getParameter("attversion");
      if (attversion == null) attversion = "";
      Integer predecessorid = null;
      try {
        predecessorid = new Integer(uploader.getParameter("predecessorid"));      
      } catch (Exception x) { /* checked below */ }      

      
      // make sure the session is still valid...
      if (SessionManager.getSessionParameters(sid) == null) return EVAL_BODY_INCLUDE;

      String subdir = "";
      Integer objecttype = null;
      // The object name, matched ignoring case, fixes four things: the type id, the id parameter
      // name used by the forward page, that page, and the storage subfolder.
      if (object.equalsIgnoreCase("bug"))
      {
        objecttype = DbApiBean.ID_BUG;
        pageContext.setAttribute("objectname", "bugid");
        pageContext.setAttribute("forwardpage", "view_bug.jsp");
        subdir = "bugatt";
      }
      else if (object.equalsIgnoreCase("task"))
      {
        objecttype = DbApiBean.ID_TASK;
        pageContext.setAttribute("objectname", "taskid");
        pageContext.setAttribute("forwardpage", "view_task.jsp");
        subdir = "taskatt";
      }
      else if (object.equalsIgnoreCase("request"))
      {
        objecttype = DbApiBean.ID_FEATUREREQUEST;
        pageContext.setAttribute("objectname", "requestid");
        pageContext.setAttribute("forwardpage", "view_request.jsp");
        subdir = "reqatt";
      }
      else if (object.equalsIgnoreCase("spec"))
      {
        objecttype = DbApiBean.ID_PROJECT;
        pageContext.setAttribute("objectname", "projectid");
        pageContext.setAttribute("forwardpage", "view_specification.jsp");
        subdir = "specatt";
      } else
      {
        setInternalErrorString("invalid_parameters");
        return EVAL_BODY_INCLUDE;
      }

      // check user rights
      try {
        DbApi api = getDbApi();
        Integer userid = getCurrentUserId();
        boolean authorized = false;
        Users u = api.getUser(userid);
        // A user whose type is 1 is authorised without any project or object rights lookup.
        if (u.getType().intValue() == 1) authorized = true;
        else
        { // we have to determine the project and the rights flag by object type
          // Each object type needs its own bit in the project rights mask: 64 for bugs, 32 for
          // tasks, 1024 for requests and 512 for specifications. A spec's objectid is itself the
          // project id.
          int projectrights = 0, objectrights = 0;
          Integer projectid;
          if (objecttype.equals(DbApiBean.ID_BUG))
          {
            projectid = api.getProjectVersion(api.getBug(objectid).getProjectversionid()).getProjectid();
            objectrights = 64;
          }
          else if (objecttype.equals(DbApiBean.ID_TASK))
          {
            projectid = api.getProjectVersion(api.getTask(objectid).getProjectversionid()).getProjectid();
            objectrights = 32;
          }
          else if (objecttype.equals(DbApiBean.ID_FEATUREREQUEST))
          {
            projectid = api.getFeatureRequest(objectid).getProjectid();
            objectrights = 1024;
          }
          else
          { // object type is project
            projectid = objectid;
            objectrights = 512;
          }
          projectrights = api.getAccessRight(userid, projectid);
          if ((projectrights & 0x4000) == 0x4000)
          { // project access granted -> next check object access
            if ((projectrights & objectrights) == objectrights) authorized = true;
            // for bugs and tasks access may be restricted to assigned ones
            else if (objecttype.equals(DbApiBean.ID_BUG))
            {
              if ((projectrights & 0x10) == 0x10)
              {
                authorized = NethraHelper.isBugResponsible(api, userid, objectid);
              }
            }
            else if (objecttype.equals(DbApiBean.ID_TASK))
            {
              if ((projectrights & 8) == 8)
              {
                authorized = NethraHelper.isTaskResponsible(api, userid, objectid);
              }
            }
          }
        }
        removeApi(api);
        if (!authorized)
        {
          setErrorString("no_access");
          return EVAL_BODY_INCLUDE;
        }
      } catch (Exception x) 
      { 
        // Any lookup failure, such as an unknown object id, is reported as missing access rather
        // than as an internal error.
        setErrorString("no_access");
        return EVAL_BODY_INCLUDE;
      }

      String description = uploader.getParameter("attdescription");

      // This path is relative to the working directory. For example, context "app", a bug and id
      // 17 give "upload/app/bugatt/17".
      String dir = "upload" + File.separator;
      // get context path
      String ctx = getContextPath();
      if (ctx.length() > 0) dir = dir + ctx + File.separator;
      dir = dir + subdir + File.separator + objectid;
      File dirs = new File(dir);
      dirs.mkdirs();
      String filename = file.getFileName();
      // remove any invalid chars
      String invalid = ":; |<>'\"\\/{}!&%~*?+-=@#$";
      for (int i = 0; i < invalid.length(); i++)
        filename =  filename.replace(invalid.charAt(i), '_');
      String fullname = dir + File.separator + filename;
      String origfilename = file.getFileName();
      String ct = file.getContentType(), cd = file.getContentDisp();
      if (ct == null || ct.length() == 0) ct = "application/x-msdownload";
      if (cd == null || cd.length() == 0) cd = "attachment;";

      int copyNumber = 2;
      // A clash is resolved by prefixing a counter from 2 upward, giving "2my_report.txt", then
      // "3my_report.txt", and so on. The database keeps origfilename for display.
      while (new File(fullname).exists())
      {
        String numberedfilename = "" + copyNumber + filename;
        fullname = dir + File.separator + numberedfilename;       
        ++copyNumber;
      }
      try
      {
        DbApi api = getDbApi();
        // A zero-byte upload is handled apart from real uploads and returns before any file is
        // saved.
        if (fsize == 0) // no real upload, only update of the predecessor attachment
        {
          if (predecessorid == null || predecessorid.intValue() == 0) // predecessor not assigned
          {
            removeApi(api);
            return EVAL_BODY_INCLUDE;
          }
          // get attachment of predecessor
          Attachment att = api.getAttachment(predecessorid);
          if (description != null && description.length() > 0)
            att.setDescription(description);
          // update version string
          att.setVersion(attversion);
          removeApi(api);
          return EVAL_BODY_INCLUDE;
        }        
        // The file is written before the attachment row is added, so a failure in any later
        // database step reaches the catch below, which removes the written file.
        file.saveAs(fullname); 
        int id = api.addAttachment(objectid, objecttype, description, fullname, origfilename, ct, cd, getCurrentUserId(), predecessorid, attversion);
        api.incrementUploadBytes(getCurrentUserId(), new Long(fsize));
        audit(getCurrentUserId(), 5, 10, id, description, origfilename);
        removeApi(api);
      } catch (Exception sx)
      { 
        new File(fullname).delete(); // delete file because of any error
        setErrorString("Couldn't upload given file: " + sx.getMessage());
      }
    } 
    catch (Exception e) 
    {
      // Failures from upload parsing or parameter reading end up here and are both logged and
      // shown to the user.
      System.err.println("Upload failed: " + e.getMessage());
      setErrorString("Couldn't upload given file: " + e.getMessage());
    }
    return EVAL_BODY_INCLUDE;
  }

  private String getContextPath()
  {
    String path = "";
    try {
      path = ((HttpServletRequest)pageContext.getRequest()).getRequestURI();
      int pos = path.indexOf("//");
      if (pos != -1)
      {
        int pathStart = path.indexOf('/', pos + 2);
        if (pathStart != -1) path = path.substring(pathStart);
      }
    } 
    catch (Exception e) { }
    if (path == null) path = "";
    int lastSlash = path.lastIndexOf('/');
    if (lastSlash != -1) path = path.substring(0, lastSlash);
    if (path.startsWith("/")) path = path.substring(1);
    return path;
  }
}
