package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;

import javax.servlet.jsp.JspException;

/**
 * Simple tag to get the settings included into the
 * installation.
 */

public class GetSettings extends BasicTagSupport {
  /**
   * Gets an individual setting.
   * @param name the setting to get information from.
   * @return the value as string.
   */
  public static String getSetting (String name) {
    // A missing setting or any exception, including one from getDbApi, gives null.
    String rv = null;
    try {
      DbApi api = getDbApi ();
      rv = api.getSetting (name);
      removeApi (api);
    }
    catch (Exception e) {
    }
    return rv;
  }


  /**
   * Gets an string setting.
   * @param name the name of setting.
   * @return the string representation.
   */
  public static String getStringSetting (String name) {
    // Never returns null: a missing or failed setting becomes "".
    String rv = getSetting (name);
    if (rv == null) {
      return "";
    }
    return rv;
  }


  /**
   * Gets an integer setting.
   * @param name the name of setting.
   * @return the integer representation (-1) if none.
   */
  public static Integer getIntegerSetting (String name) {
    // Null or non-numeric text gives -1; "12" gives 12, "abc" gives -1.
    String val = getSetting (name);
    Integer irv = new Integer (-1);
    try {
      irv = new Integer (val);
    }
    catch (Exception e) {
    }
    return irv;
  }


  /**
   * Gets an integer setting.
   * @param name the name of setting.
   * @param defaultValue default value.
   * @return the integer representation, defaultValue if none.
   */
  public static Integer getIntegerSetting (String name, int defaultValue) {
    // Same parsing as above but falls back to defaultValue, e.g. 3 for the bug and task day
    // counts.
    String val = getSetting (name);
    Integer irv = new Integer (defaultValue);
    try {
      irv = new Integer (val);
    }
    catch (Exception e) {
    }
    return irv;
  }


  /**
   * Gets a boolean setting.
   * @param name the name of setting.
   * @return true if the value is a non-zero integer.
   */
  public static Boolean getBooleanSetting (String name) {
    // True only for an integer other than zero. "1" or "-2" give true, while "true" or null give
    // false.
    String rv = getSetting (name);
    Boolean brv = new Boolean (false);
    try {
      int i = Integer.parseInt (rv);
      if (i != 0) {
        brv = new Boolean (true);
      }
    }
    catch (Exception e) {
    }
    return brv;
  }


  /**
   * Gets the settings.
   * @return EVAL_BODY_INCLUDE
   */
  public int doStartTag () throws JspException{
    // Names and types set here must match GetSettingsExtraInfo, because the page casts each
    // attribute to the declared class.
    pageContext.setAttribute ("mailserver", getStringSetting ("mailserver"));
    pageContext.setAttribute ("mailaccount", getStringSetting ("mailaccount"));
    pageContext.setAttribute ("usemodifiername", getBooleanSetting ("usemodifiername"));
    pageContext.setAttribute ("usemodifieraddress", getBooleanSetting ("usemodifieraddress"));
    pageContext.setAttribute ("disablemailsending", getBooleanSetting ("disablemailsending"));
    pageContext.setAttribute ("useautonotify", getBooleanSetting ("useautonotify"));
    pageContext.setAttribute ("excludeweekends", getBooleanSetting ("excludeweekends"));
    pageContext.setAttribute ("openbugdays", getIntegerSetting ("openbugdays", 3));
    pageContext.setAttribute ("infixingbugdays", getIntegerSetting ("infixingbugdays", 3));
    pageContext.setAttribute ("intestingbugdays", getIntegerSetting ("intestingbugdays", 3));
    pageContext.setAttribute ("opentaskdays", getIntegerSetting ("opentaskdays", 3));
    pageContext.setAttribute ("indesigntaskdays", getIntegerSetting ("indesigntaskdays", 3));
    pageContext.setAttribute ("inimplementationtaskdays",
                              getIntegerSetting ("inimplementationtaskdays", 3));
    pageContext.setAttribute ("intestingtaskdays", getIntegerSetting ("intestingtaskdays", 3));
    pageContext.setAttribute ("useprojectdeadline", getBooleanSetting ("useprojectdeadline"));
    pageContext.setAttribute ("sessionexpiration", getIntegerSetting ("sessionexpiration"));
    pageContext.setAttribute ("timezone", getStringSetting ("timezone"));
    pageContext.setAttribute ("maxtries", getIntegerSetting ("maxtries"));
    pageContext.setAttribute ("failureexpiration", getIntegerSetting ("failureexpiration"));
    pageContext.setAttribute ("bantime", getIntegerSetting ("bantime"));
    pageContext.setAttribute ("systemlanguage", getIntegerSetting ("systemlanguage"));
    pageContext.setAttribute ("dateformat", getStringSetting ("dateformat"));
    pageContext.setAttribute ("backupinterval", getIntegerSetting ("backupinterval", 48));
    // The attribute is "auditexpiracy" while the setting key read is "auditentryexpiracy".
    pageContext.setAttribute ("auditexpiracy", getIntegerSetting ("auditentryexpiracy", 30));
    String fwd = getStringSetting ("firstweekday");
    // getStringSetting never returns null, so only an empty value falls back to "mo".
    if (fwd == null || fwd.length () == 0) {
      fwd = "mo";
    }
    pageContext.setAttribute ("firstweekday", fwd);
    pageContext.setAttribute ("preservesession", getBooleanSetting ("preservesession"));
    // The body is included so it can use the variables set above.
    return EVAL_BODY_INCLUDE;
  }
}
