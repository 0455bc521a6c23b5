package com.jalterix.sirid.tagext;

import com.jalterix.sirid.util.LicenseManager;
import com.jalterix.util.SessionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

/**
 * Tag to retrieve the current SiRiD session id (SID).
 * It adds an attribute "sid" to the page context. It additionally constructs
 * a "stylesheet" attribute pointing to the stylesheet matching the user's
 * browser and the session's stylesheet prefix, and publishes the licensing
 * information.
 * @parameterinfo none ()
 */
public class GetSid extends BasicTagSupport {
  /** Starts the tag. Sets the "sid" attribute to an empty string if none was found. */
  public int doStartTag() throws JspException {
    // Preset to an empty string so "sid" exists for the body even when neither the URL nor a
    // cookie supplies one. Below, it is only overwritten with a non-null value.
    pageContext.setAttribute( "sid", "" );

    String sid = null;
    sid = pageContext.getRequest().getParameter("sid"); // SID might be in URL
    // An empty "sid" parameter counts as absent, so a link carrying "sid=" still falls back to the
    // session cookie.
    if ( null == sid || 0 == sid.length() ) {
      // if there's not sid in the URL we might be in here because of session
      // preservation, so check for these:
      sid = getSidFromCookie( (HttpServletRequest)pageContext.getRequest() );
    }
    try {
      if ( null != sid ) {
        pageContext.setAttribute( "sid", sid );
      }
    } catch (Exception ex) {
      System.out.println("Exception in GetSid: " + ex.getMessage());
    }

    // construct stylesheet from browser
    getBrowser();
    // getBrowser must run first, because this reads the "browsername" and "browserversion"
    // attributes it sets.
    String browserName = (String)pageContext.getAttribute( "browsername" );
    String stylesheet = "sirid.css";
    Integer browserMajorVersion = (Integer)pageContext.getAttribute(
      "browserversion" );
    // Only Mozilla agents at version 40 or lower get ns4.css. Every other browser, including an
    // unknown one, gets sirid.css.
    if ( null != browserName && null != browserMajorVersion ) {
      if ( browserName.equals("mozilla") && browserMajorVersion.intValue() <= 40 )
        stylesheet = "ns4.css";
    }

    // Get sylesheet prefix from session, if any:
    if ( null != sid ) {
      Hashtable htSessionParams = SessionManager.getSessionParameters( sid );
      if ( null != htSessionParams ) {
        String stylesheetPrefix = (String)htSessionParams.get(
          "stylesheetprefix" );
        if ( null != stylesheetPrefix && stylesheetPrefix.length() > 0 ) {
          // The prefix goes in front of the file name, e.g. prefix "blue_" turns "ns4.css" into
          // "blue_ns4.css".
          stylesheet = stylesheetPrefix + stylesheet;
        }
      }
    }

    // URL-encoding keeps a space or "&" in the SID or prefix from breaking the query, e.g. "a
    // b.css" becomes "a+b.css".
    String stylesheetPath = "get_resource.jsp?resource="
      + encodeQueryValue( stylesheet );
    // An empty SID is left out of the link rather than sent as "sid=".
    if ( null != sid && sid.length() > 0 ) {
      stylesheetPath = "get_resource.jsp?sid=" + encodeQueryValue( sid )
        + "&resource=" + encodeQueryValue( stylesheet );
    }
    pageContext.setAttribute( "stylesheet", stylesheetPath );

    // publish licensing information:
    pageContext.setAttribute( "licensed", new Boolean(
      LicenseManager.isLicensed() ) );
    pageContext.setAttribute( "licenseowner", LicenseManager.getLicenseOwner() );

    return EVAL_BODY_INCLUDE;
  }

  /** Check for the SiRiD session cookie.
   *  If found, return it, but only if setting "preservesession" is true and
   *  the user's IP matches the IP of the cookie.
   *  @param req The HttpServletRequest object.
   */
  private String getSidFromCookie( HttpServletRequest req ) {
    // The cookie fallback stays off unless the "preservesession" setting is true.
    if ( !GetSettings.getBooleanSetting( "preservesession" ) )
      return null;

    Cookie[] aCookies = req.getCookies();
    if ( null == aCookies )
      return null;

    String remoteAddress = req.getRemoteAddr();

    // find the cookie that contains the SID, if any:
    for ( int n=0; n<aCookies.length; n++ ) {
      Cookie c = aCookies[n];
      // Only the first cookie named "siridsession" is checked. Any outcome for it ends the search,
      // so a later cookie with that name is never tried.
      if ( c.getName().equals("siridsession") ) {
        String sid = c.getValue();
        // get IP of session:
        Hashtable htSessionParams = SessionManager.getSessionParameters( sid );
        if ( null == htSessionParams )
          return null;

        String ip = (String)htSessionParams.get("ip");
        if ( null == ip )
          return null;

        // The client address must equal the stored "ip" as a string. A session with no stored ip
        // is never taken from a cookie.
        if ( ip.equals( remoteAddress ) )
          return sid;  // allowed
        else
          return null; // IP mismatch
      }
    }
    return null; // not found
  }

  /** URL-encodes a value for use as a query parameter. */
  private static String encodeQueryValue( String value ) {
    try {
      return URLEncoder.encode( value, "UTF-8" );
    } catch (UnsupportedEncodingException ex) {
      // This fallback encodes with the platform default encoding instead of UTF-8.
      return URLEncoder.encode( value );
    }
  }

  /** Ends the tag. Does nothing. */
  public int doEndTag() { return EVAL_PAGE; }

  /** Get the browser name/version and put in page context as
      attributes. Put "other" if the browser is unknown.
      @postcondition The context contains entries for the keys "browsername",
                     "browserversion" and "browserie55".
  */
  public void getBrowser() {
    try {
      String strUserAgent = ((HttpServletRequest)pageContext.getRequest()).
        getHeader("User-Agent");
      // These defaults are set before anything can return or fail. So the three attributes exist
      // even without a User-Agent header, and even after the exception below is swallowed.
      pageContext.setAttribute( "browsername", "ie" );
      pageContext.setAttribute( "browserversion", new Integer(50) );
      pageContext.setAttribute( "browserie55", new Boolean(false) );
      // IE is recognised only from the session flag "msie" equal to "1", never from the User-Agent
      // text.
      boolean isIE = false;
      Hashtable currentSession = getCurrentSession();
      if ( null != currentSession ) {
        String msie = (String)currentSession.get("msie");
        if ( null != msie && msie.equals("1") ) {
          isIE = true;
        }
      }
      if ( null == strUserAgent )
        return;

      strUserAgent = strUserAgent.toLowerCase();
      // The Mozilla test comes first. Without its !isIE guard, any agent containing "mozilla"
      // would be classed as Mozilla before the IE branch is reached.
      int idx = -1; // for indexes returned from indexOf()

      // check for Mozilla and Netscape user-agents:
      if ( !isIE && strUserAgent.indexOf("mozilla") != -1 ) {
        pageContext.setAttribute( "browsername", "mozilla" );
        Integer iVersion = new Integer(50);
        if ( strUserAgent.indexOf("mozilla/2") != -1 )
          iVersion = new Integer(20);
        else if ( strUserAgent.indexOf("mozilla/3") != -1 )
          iVersion = new Integer(30);
        else if ( strUserAgent.indexOf("mozilla/4") != -1 )
          iVersion = new Integer(40);
        pageContext.setAttribute( "browserversion",  iVersion);
      }
      else if ( !isIE && strUserAgent.indexOf("netscape6") != -1 ) {
        pageContext.setAttribute( "browsername", "ns" );
        pageContext.setAttribute( "browserversion", new Integer(60) );
      }
      else if ( isIE && (   (idx = strUserAgent.indexOf("msie")) != - 1 ) ) {
        pageContext.setAttribute( "browsername", "ie" );
        // Example: "... msie 6.0; windows nt 5.1" leaves " 6.0; windows nt 5.1", and characters 1
        // to 3 give "6.0", stored as 60. A text that is 4 characters or shorter keeps its leading
        // space, matches nothing and also becomes 60.
        String strMajMinVersion = strUserAgent.substring( idx + 4 ); // major minor
        if ( strMajMinVersion.length() > 4 )
          strMajMinVersion = strMajMinVersion.substring( 1, 4 ); // shorten version number
        Integer iVersion = new Integer(50);

        if ( strMajMinVersion.equals("1.0") )
          iVersion = new Integer(10);
        else if ( strMajMinVersion.equals("2.0") )
          iVersion = new Integer(20);
        else if ( strMajMinVersion.equals("3.0") )
          iVersion = new Integer(30);
        else if ( strMajMinVersion.equals("4.0") )
          iVersion = new Integer(40);
        else if ( strMajMinVersion.equals("5.0") )
          iVersion = new Integer(50);
        else if ( strMajMinVersion.equals("5.5") )
          iVersion = new Integer(55);
        else if ( strMajMinVersion.equals("6.0") )
          iVersion = new Integer(60);
        else
          iVersion = new Integer(60);  // unknown versions are treated as 6.0

        pageContext.setAttribute( "browserversion",  iVersion );

        boolean iescripts = true;
        // currentSession is non-null here, because isIE is only set after it was read.
        String strEnableScripts = (String)currentSession.get("iescripts");
        if ( null != strEnableScripts && strEnableScripts.equals("0") ) {
          iescripts = false;
        }
        // browserie55 becomes true only for IE 5.5 or later, and not when the session sets
        // "iescripts" to "0".
        if ( iVersion.intValue() >= 55 && iescripts ) {
          pageContext.setAttribute( "browserie55",  new Boolean(true) );
        }
      }
      else {
        pageContext.setAttribute( "browsername", "other" );
        pageContext.setAttribute( "browserversion", new Integer(0) );
      }
    }
    catch (Exception ex) {  }
  }
}
