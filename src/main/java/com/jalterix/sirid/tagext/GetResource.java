/*
 * Serves a file named by the request's "resource" parameter as the tag's output, choosing it by
 * searching several folders. doStartTag first tries a themed copy under the external root
 * (getTheme, then getExternalResourceName). If that copy is missing, it falls back to
 * getLocalResourceName, which scans a JBoss deploy tree and then a Tomcat work tree through
 * getTomcatDeploy. The theme and both roots are cached in static fields shared by all requests, so
 * the first lookup fixes them until setTheme is called or a failed local check clears the local
 * root. The content type and a Last-Modified header come from the file's extension and timestamp.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.util.NethraHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 *  This tag may be used to load an external resource. Normally it's used
 *  to get a gif to use in the theme or to get a stylesheet.
 */
public class GetResource extends BasicTagSupport {
  /**
   * Name of the resource to load.
   */
  public String resource = null;

  /**
   * Theme cached.
   */
  private static String stheme = null;

  /**
   * External root.
   */
  private static String externalRoot = null;

  /**
   * Resource root folder.
   */
  private static String localRoot = null;

  /**
   * Allows direct setup of theme
   */
  public static void setTheme (String s) {
    // Because the field is static, this changes the theme for every later getTheme call. Passing
    // null makes the next call read the setting again.
    stheme = s;
  }


  /**
   * Gets the theme to use.
   */
  public static String getTheme (PageContext context) {
    // Once cached, even as the empty string, the theme is returned without a database read, so a
    // changed setting is not seen until setTheme is called.
    if (stheme != null) {
      return stheme;
    }
    try {
      DbApi api = getDbApi ();
      String theme = api.getSetting ("theme");
      removeApi (api);
      // A missing setting is cached as the empty string, which doStartTag treats as no theme.
      if (theme == null) {
        theme = "";
      }
      stheme = theme;
    } catch (Exception e) {
      // Any failure also caches the empty string, so the lookup is not tried again.
      stheme = "";
    }
    return stheme;
  }


  /**
   * Gets the root folder of the sirid installation. This call will determine
   * that information from the directory where sirid.conf resides.
   */
  public static String getSiridRoot () {
    File root;
    // A non-empty "sirid home" config value is returned as given, without a trailing separator
    // being added.
    String firstTry = NethraHelper.getConfigValue("sirid home");
    if (firstTry != null && firstTry.length() > 0) {
      return firstTry;
    }
    // Walks upward from the working directory and stops at the first folder holding a file named
    // sirid.conf in any letter case; e.g. starting in /opt/a/b with the file in /opt, it checks
    // /opt/a/b, then /opt/a, then /opt.
    for (root = new File (".").getAbsoluteFile (); root != null;
         root = root.getParentFile ()) {
      File fs[];
      boolean found = false;
      fs = root.listFiles ();
      for (int i = 0; i < fs.length; i++) {
        if (fs[i].getName ().equalsIgnoreCase ("sirid.conf")) {
          found = true;
          break;
        }
      }
      if (found) {
        break;
      }
    }
    // If no ancestor matched, the loop ends with root set to null and the working directory is
    // used.
    if (root == null) {
      root = (new File (".")).getAbsoluteFile ();
    }
    return root.getAbsolutePath ();
  }


  /**
   * Gets the path to external resources folder.
   * @param name of resource.
   * @return path to resource.
   */
  public static String getExternalResourceName (String name) {
    // The cached root already ends in a separator, so the name is simply appended.
    if (externalRoot != null) {
      return externalRoot + name;
    }
    String overrideVal = NethraHelper.getConfigValue("external resource root");
    if (overrideVal != null && overrideVal.length() > 0) {
      // Ensures a trailing separator before caching, so a root of /data/ext becomes /data/ext/ and
      // joins cleanly with the name.
      if (overrideVal.charAt(overrideVal.length()-1) != File.separatorChar) {
        overrideVal += File.separatorChar;
      }
      externalRoot = overrideVal;
      return externalRoot + name;
    }
    String folder = getSiridRoot ();
    if (folder == null || folder.length () == 0) {
      return folder;
    }
    if (folder.charAt (folder.length () - 1) != File.separatorChar) {
      folder += File.separatorChar;
    }
    // Without an override, the root is the eserver folder under the installation root, created on
    // first use if it is absent.
    folder += "eserver";
    File f = new File (folder);
    if (!f.exists ()) {
      f.mkdirs ();
    }
    externalRoot = folder + File.separator;
    return externalRoot + name;
  }


  /**
   * Gets the intersetic context root.
   * @param context the target page context.
   * @return the content root.
   */
  public static String getContextRoot (PageContext context) {
    String requrl;
    try {
      requrl = ((HttpServletRequest) context.getRequest ()).getRequestURI ();
      int i = requrl.indexOf ("//");
      if (i != -1) {
        i = requrl.indexOf ('/', i + 2);
        if (i != -1) {
          requrl = requrl.substring (i + 1);
        }
        else {
          requrl = "";
        }
      }
      else {
        if (requrl.startsWith ("/")) {
          requrl = requrl.substring (1);
        }
      }
    }
    catch (Exception e) {
      // Any failure, such as a request that is not an HTTP request, yields the empty string.
      requrl = "";
    }
    if (requrl == null) {
      requrl = "";
    }
    // Keeps only the text before the next slash.
    int i = requrl.indexOf ('/');
    if (i != -1) {
      requrl = requrl.substring (0, i);
    }
    if (requrl.startsWith ("/")) {
      requrl = requrl.substring (1);
    }
    return requrl;
  }


  /**
   * Search tomcat deploy.
   * @param name name of the resource to look for on tomcat deployable
   * folder.
   * @param path the path of the siridual folder.
   * @param rootName the initial context name to prefer.
   * @return the path to look for for resource.
   */
  private static String getTomcatDeploy (String name, String path,
                                         String rootName) {
    // Joins path directly with "tomcat", so the caller must pass a path ending in a separator.
    String folder = path + "tomcat" + File.separator +
                    "work";
    String dirName = null;
    File f = new File (folder);
    File[] fl = f.listFiles ();
    if (fl == null) {
      return "";
    }
    // A folder whose lowercase name contains rootName ends the scan at once. Otherwise a later
    // non-empty folder whose name contains "localhost" replaces the pick, and failing both, the
    // first folder found is kept.
    for (int i = 0; i < fl.length; i++) {
      String lowerName = fl[i].getName ().toLowerCase ();
      if (fl[i].isDirectory () && rootName.length () > 0 &&
          lowerName.indexOf (rootName) != -1) {
        dirName = fl[i].getName ();
        break;
      }
      if (fl[i].isDirectory () && dirName == null) {
        dirName = fl[i].getName ();
      }
      if (fl[i].isDirectory () && lowerName.indexOf ("localhost") != -1) {
        File f2 = new File (folder + File.separator + fl[i].getName ());
        File[] fl2;
        fl2 = f2.listFiles ();
        if (fl2 != null && fl2.length > 0) {
          dirName = fl[i].getName ();
        }
      }
    }
    if (dirName == null) {
      return "";
    }
    // The choice is stored in localRoot only when the resource exists there; otherwise the empty
    // string makes doStartTag skip the output.
    File fx = new File (folder + File.separator + dirName + File.separator +
                        name);
    if (!fx.exists ()) {
      return "";
    }
    localRoot = folder + File.separator + dirName + File.separator;
    return localRoot + name;
  }


  /**
   * Gets the path to local jboss inner resources folder.
   * @param name of resource.
   * @return path to resource.
   */
  public static String getLocalResourceName (String name, PageContext context) {
    // A cached root is reused while it holds the resource. Otherwise the cache is cleared and
    // the search runs again.
    if (localRoot != null) {
      File f = new File (localRoot + name);
      if (f.exists ()) {
        return localRoot + name;
      }
      localRoot = null;
    }
    // A non-empty "resource root" config value is cached and used without checking that the file
    // exists.
    String overrideVal = NethraHelper.getConfigValue("resource root");
    if (overrideVal != null && overrideVal.length() > 0) {
      if (overrideVal.charAt(overrideVal.length()-1) != File.separatorChar) {
        overrideVal += File.separatorChar;
      }
      localRoot = overrideVal;
      return localRoot + name;
    }
    String siridRoot = getSiridRoot ();
    if (siridRoot == null || siridRoot.length () == 0) {
      return name;
    }
    if (siridRoot.charAt (siridRoot.length () - 1) != File.separatorChar) {
      siridRoot += File.separatorChar;
    }
    // The context name is lowercased so the lowercase folder names below match it regardless of
    // case.
    String rootName = getContextRoot (context).toLowerCase ();
    String folder = siridRoot + "jboss" + File.separator;
    folder += "tmp" + File.separator + "deploy" + File.separator +
              "Default";
    File f = new File (folder);
    String earName = null;
    File[] fl = f.listFiles ();
    // Wherever the JBoss layout is absent or incomplete, the search falls back to the Tomcat work
    // tree.
    if (fl == null) {
      return getTomcatDeploy (name, siridRoot, rootName);
    }
    // Among .ear folders, one whose name contains the context name ends the scan. Failing that, a
    // folder named sirid.ear is used, and failing that, the first .ear folder seen.
    for (int i = 0; i < fl.length; i++) {
      String lowerName = fl[i].getName ().toLowerCase ();
      if (lowerName.equals ("sirid.ear") && fl[i].isDirectory ()) {
        earName = fl[i].getName ();
      }
      if (earName == null && lowerName.endsWith (".ear") && fl[i].isDirectory ()) {
        earName = fl[i].getName ();
      }
      if (fl[i].isDirectory () && lowerName.endsWith (".ear") && rootName.length () > 0 &&
          lowerName.indexOf (rootName) != -1) {
        earName = fl[i].getName ();
        break;
      }
    }
    if (earName == null) {
      return getTomcatDeploy (name, siridRoot, rootName);
    }
    folder += File.separator + earName;
    f = new File (folder);
    fl = f.listFiles ();
    String webName = null;
    if (fl == null) {
      return getTomcatDeploy (name, siridRoot, rootName);
    }
    // Inside the ear, a folder whose name starts with "web" ends the scan; otherwise the first
    // folder is used.
    for (int i = 0; i < fl.length; i++) {
      if (fl[i].isDirectory ()) {
        if (webName == null && fl[i].isDirectory ()) {
          webName = fl[i].getName ();
        }
        if (fl[i].isDirectory () && fl[i].getName ().toLowerCase().startsWith("web")) {
          webName = fl[i].getName ();
          break;
        }
      }
    }
    // localRoot is set before the existence check. If the file is missing and the Tomcat search
    // also fails, the check at the top of this method clears it on the next call.
    localRoot = folder + File.separator + webName + File.separator;
    f = new File (localRoot + name);
    if (!f.exists ()) {
      return getTomcatDeploy (name, siridRoot, rootName);
    }
    return localRoot + name;
  }


  /**
   * Starts the tag.
   */
  public int doStartTag () throws JspException{
    String resource = pageContext.getRequest ().getParameter ("resource");
    // refuse paths that could climb out of the resource folders
    if (resource == null || resource.length () == 0 || resource.indexOf ("..") != -1) {
      return SKIP_BODY;
    }
    // The name comes from the request parameter, with forward slashes turned into the platform
    // separator before any path is built.
    resource = resource.replace ('/', File.separatorChar);
    String resourcePath = "";
    String usetheme = pageContext.getRequest ().getParameter ("usetheme");
    // With usetheme absent or "true", a theme other than empty or "default" is tried first as
    // <external root><theme>/<resource>, and the local search runs if that file is missing. Any
    // other usetheme value reads straight from the external root with no existence check.
    if (usetheme == null || usetheme.equalsIgnoreCase ("true")) {
      String theme = getTheme (pageContext);

      if (theme != null && theme.length () > 0) {
        if (! theme.equals ("default")) {
          resourcePath = getExternalResourceName (
              theme + File.separator + resource);
        }
      }
      if (resourcePath != null && resourcePath.length () > 0) {
        File f = new File (resourcePath);
        if (!f.exists ()) {
          resourcePath = "";
        }
      }
      if (resourcePath == null || resourcePath.length () == 0) {
        resourcePath = getLocalResourceName (resource, pageContext);
      }
    }
    else {
      resourcePath = getExternalResourceName (resource);
    }
    // An empty path, e.g. from a failed Tomcat search, ends the tag without output.
    if (resourcePath == null || resourcePath.length () == 0) {
      return SKIP_BODY;
    }
    try {
      boolean isBinary = false;
      String mime = null;
      String lower = resourcePath.toLowerCase ();

      // Only gif, png and jpeg are streamed as raw bytes. css and every other extension are copied
      // as text.
      if (lower.endsWith (".gif")) {
        isBinary = true;
        mime = "image/gif";
      }
      else if (lower.endsWith (".css")) {
        mime = "text/css";
      }
      else if (lower.endsWith (".png")) {
        isBinary = true;
        mime = "image/png";
      }
      else if (lower.endsWith (".jpg") ||
               lower.endsWith (".jpeg")) {
        isBinary = true;
        mime = "image/jpeg";
      }
      else {
        mime = "text/plain";
      }
      pageContext.getResponse ().setContentType (mime);
      try {
        File f = new File (resourcePath);
        // Builds an HTTP date in GMT by hand, in the form "Www, DD Mon YYYY HH:MM:SS GMT".
        // Calendar numbers DAY_OF_WEEK from 1 for Sunday to 7, and MONTH from 0 for January.
        Date d = new Date (f.lastModified ());
        Calendar cf = Calendar.getInstance (TimeZone.getTimeZone ("GMT"));
        cf.setTime (d);
        String dt = "";
        switch (cf.get (Calendar.DAY_OF_WEEK)) {
          case 1:  dt = "Sun"; break;
          case 2:  dt = "Mon"; break;
          case 3:  dt = "Tue"; break;
          case 4:  dt = "Wed"; break;
          case 5:  dt = "Thu"; break;
          case 6:  dt = "Fri"; break;
          case 7:  dt = "Sat"; break;
        }
        dt += ", ";
        int day = cf.get (Calendar.DAY_OF_MONTH);
        // Day, hour, minute and second are padded to two digits, so 9 becomes "09".
        if (day < 10) {
          dt += "0";
        }
        dt += "" + day + " ";

        switch (cf.get (Calendar.MONTH)) {
          case 0: dt += "Jan"; break;
          case 1: dt += "Feb"; break;
          case 2: dt += "Mar"; break;
          case 3: dt += "Apr"; break;
          case 4: dt += "May"; break;
          case 5: dt += "Jun"; break;
          case 6: dt += "Jul"; break;
          case 7: dt += "Aug"; break;
          case 8: dt += "Sep"; break;
          case 9: dt += "Oct"; break;
          case 10: dt += "Nov"; break;
          case 11: dt += "Dec"; break;
        }
        dt += " " + cf.get (Calendar.YEAR) + " ";
        int hour = cf.get (Calendar.HOUR_OF_DAY);
        if (hour < 10) {
          dt += "0";
        }
        dt += "" + hour + ":";

        int mn = cf.get (Calendar.MINUTE);
        if (mn < 10) {
          dt += "0";
        }
        dt += "" + mn + ":";

        int s = cf.get (Calendar.SECOND);
        if (s < 10) {
          dt += "0";
        }
        dt += "" + s + " ";
        dt += "GMT";
        ((javax.servlet.http.HttpServletResponse) pageContext.getResponse ())
            .setHeader ("Last-Modified", dt);
      }
      catch (Exception e) {
      }
      // Binary files go to the response output stream in 4096-byte chunks instead of through the
      // page writer.
      if (isBinary) {
        BufferedInputStream in = new BufferedInputStream (
            new FileInputStream (resourcePath));
        byte[] cb = new byte[4096];
        int len = -1;
        try {
          OutputStream out = pageContext.getResponse ().
                                        getOutputStream ();
          while ((len = in.read (cb)) != -1) {
            out.write (cb, 0, len);
          }
          out.flush ();
        }
        finally {
          in.close ();
        }
        return SKIP_BODY;
      }
      // Text is read with the platform's default character set and copied to the page's writer in
      // 4096-character chunks.
      BufferedReader in = new BufferedReader (
          new FileReader (resourcePath));
      char[] cb = new char[4096];
      int len = -1;
      try {
        Writer sout = pageContext.getOut ();
        while ((len = in.read (cb)) != -1) {
          sout.write (cb, 0, len);
        }
        sout.flush ();
      }
      finally {
        in.close ();
      }
    }
    catch (Exception e) {
    }
    // Every path ends with SKIP_BODY, so the tag body is never evaluated. Read or write errors are
    // swallowed, leaving whatever output was already sent.
    return SKIP_BODY;
  }
}
