/*
 * Static helpers for the web layer of a bug and task tracker. Most of them work through a remote
 * DbApi: getDbApi finds it through JNDI once and caches it, using a naming provider read from a
 * classpath config file. Audit logging, access checks, notification address resolution and
 * background mail sending all build on that API and its stored settings. The remaining helpers
 * convert between the stored MM/dd/yyyy date text and configured display formats with a time
 * offset, map numeric status, priority and permission codes to localized strings, copy remote
 * entities into plain beans, and encode strings for storage. The cached API and naming provider
 * are static and shared by every caller.
 */
package com.jalterix.sirid.util;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.DbApiException;
import com.jalterix.sirid.dbapi.DbApiHome;
import com.jalterix.sirid.dbapi.eb.Bug;
import com.jalterix.sirid.dbapi.eb.BugBean;
import com.jalterix.sirid.dbapi.eb.Bugnote;
import com.jalterix.sirid.dbapi.eb.BugnoteBean;
import com.jalterix.sirid.dbapi.eb.Contactinfo;
import com.jalterix.sirid.dbapi.eb.ContactinfoBean;
import com.jalterix.sirid.dbapi.eb.Responsiblerole;
import com.jalterix.sirid.dbapi.eb.Task;
import com.jalterix.sirid.dbapi.eb.TaskBean;
import com.jalterix.sirid.dbapi.eb.Tasknote;
import com.jalterix.sirid.dbapi.eb.TasknoteBean;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.util.LanguageManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.servlet.ServletRequest;

/**
 * All members are static. The class keeps state only in the lazily filled cache fields below, so
 * callers need no instance and no setup call.
 */
public class NethraHelper {
  
  /**
   * Holds the remote API after the first successful lookup. Until then it is null, and a failed
   * lookup leaves it null, so the next getDbApi call tries again.
   */
  private static DbApi theApi = null;

  /**
   * Read from the config file on the first getInitialContext call, or set to the local default if
   * that yields nothing, and then reused for every later context.
   */
  private static String namingProvider = null;

  /**
   * Resource name opened through the system class loader by getConfigValue.
   */
  private static String configFile = "sirid.conf";

  /**
   * The four action ids below are passed to resolveEmails, where the role flags are tested against
   * them to decide whether a responsible user gets mail.
   */
  public static final int ACTION_ADDBUGORTASK = 1;

  public static final int ACTION_CHANGESTATUS = 2;

  public static final int ACTION_CHANGESTATUSDONE = 3;

  public static final int ACTION_MODIFY = 4;

  /**
   * Uses the default input pattern and keeps the time of day in the result.
   */
  public static String adjustTime(String posibledate, String dbdate, int timeoffset) {
    return adjustTime(posibledate, dbdate, timeoffset, true, "MM/dd/yyyy HH:mm");
  }
  
  public static String adjustTime(String posibledate, String dbdate, int timeoffset, boolean includetime) {
    return adjustTime(posibledate, dbdate, timeoffset, includetime, "MM/dd/yyyy HH:mm");
  }
  
  /**
   * Parses posibledate with parsedate, shifts it by timeoffset milliseconds and formats it with
   * dbdate (MM/dd/yyyy when empty), adding " HH:mm" when includetime is set. Null or empty input
   * gives "".
   */
  public static String adjustTime(String posibledate, String dbdate, int timeoffset, boolean includetime, String parsedate) {
    if (posibledate == null || posibledate.length() == 0)
      return "";
    else {     
      try {
        String dbFormat = dbdate;
        if (dbFormat == null || dbFormat.length() == 0)
          dbFormat = "MM/dd/yyyy";
        DateFormat df = new SimpleDateFormat(parsedate);
        Date parsedDate = null;
        // A date-only string does not match the default pattern. The catch appends noon and parses
        // again, so such input still yields a time.
        try {
          parsedDate = df.parse(posibledate);
        } catch (Exception pe) {
          posibledate = posibledate + " 12:00";
          parsedDate = df.parse(posibledate); 
        }
        // Adding timeoffset to the epoch value moves the instant. For example, an offset of
        // 3600000 turns a parsed 12:00 into 13:00 in the output.
        long epochtime = parsedDate.getTime();
        Date parsedTime = new Date(epochtime + timeoffset);
        DateFormat pdf;
        if (includetime)
          pdf = new SimpleDateFormat(dbFormat + " HH:mm");
        else
          pdf = new SimpleDateFormat(dbFormat);
        return pdf.format(parsedTime);
      } catch (Exception e) {
        // On a parse or format failure the string is returned as it stands at this point, which
        // includes " 12:00" if that was appended above.
        return posibledate;
      }
    }
  }

  /**
   * A null user id is sent on as -1, so the audit entry is still written.
   */
  public static String audit(Integer userId, int actionId, int field1, int field2,
      String text1, String text2) {
    if (userId == null)
      userId = new Integer(-1);
    return audit(userId.intValue(), actionId, field1, field2, text1, text2);
  }

  /**
   * Writes an audit row and returns its id, or "" when auditing is skipped or anything fails. As a
   * side effect, it clears out old audit entries at most once per day.
   */
  public static String audit(int userId, int actionId, int field1, int field2, String text1,
      String text2) {
    // On these license levels nothing is stored or cleaned up.
    if (LicenseManager.isLiteVersion() || LicenseManager.isStandardVersion()
        || LicenseManager.isDemoVersion())
      return "";
    if (text1 == null)
      text1 = "";
    if (text2 == null)
      text2 = "";
    // Text is cut only beyond 2002 characters. Cutting to 2000 and adding "..." gives 2003, so
    // strings of 2001 or 2002 characters would grow if cut.
    if (text1.length() > (2000 + 2))
      text1 = text1.substring(0, (2000)) + "...";
    if (text2.length() > (2000 + 2))
      text2 = text2.substring(0, (2000)) + "...";
    try {
      DbApi api = getDbApi();
      boolean gcaudit = false;
      // The last cleanup time is stored as epoch milliseconds. If the setting is missing, a
      // cleanup runs now; if it cannot be parsed, gcaudit stays false and no cleanup runs.
      String lgc = api.getSetting("lastauditgc");
      if (lgc == null || lgc.length() == 0) {
        gcaudit = true;
      } else {
        try {
          long lgcval = Long.parseLong(lgc);
          // 24 * 60 * 60 * 1000 = 86,400,000 ms, so a cleanup runs only when more than one day has
          // passed since the stored time.
          if (((lgcval + (24 * 60 * 60 * 1000)) < System.currentTimeMillis()))
            gcaudit = true;
        } catch (Exception gce) {
        }
      }
      if (gcaudit) {
        String days = api.getSetting("auditentryexpiracy");
        if (days == null || days.length() == 0)
          days = "30";
        int dd = 30;
        try {
          dd = Integer.parseInt(days);
          // A missing setting and an unparsable one both keep 30 days. A zero or negative value
          // means 90 days.
          if (dd <= 0)
            dd = 90;
        } catch (Exception ex) {
        }
        // Store the time of this cleanup before running it
        api.putSetting("lastauditgc", "" + System.currentTimeMillis());
        api.auditGC(new Integer(dd));
      }
      // The disable check runs after the cleanup step, so old entries are still cleared while new
      // ones are no longer written.
      String da = api.getSetting("disableaudit");
      boolean disabled = false;
      if (da != null) {
        if (da.equals("1"))
          disabled = true;
      }
      if (disabled) {
        removeApi(api);
        return "";
      }
      String auditid = api.addAuditEntry(new Integer(userId), new Integer(actionId), new Integer(
          field1), new Integer(field2), text1, text2);
      removeApi(api);
      return auditid;
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Copies a remote Bug into a local bean; each getter is a remote call. Add, modify and deadline
   * dates are reordered to year-first form without a time part.
   */
  public static BugBean bugInterfaceToBean(Bug bug) throws RemoteException {
    BugBean tb = new BugBean();
    tb.setId(bug.getId());
    tb.setTitle(bug.getTitle());
    tb.setDescription(bug.getDescription());
    tb.setHowtorepeat(bug.getHowtorepeat());
    tb.setEnvironment(bug.getEnvironment());
    tb.setSuggestedfix(bug.getSuggestedfix());
    tb.setAdddate(dateToYyyyMmDd(bug.getAdddate(), false));
    tb.setModifydate(dateToYyyyMmDd(bug.getModifydate(), false));
    tb.setFlags(bug.getFlags());
    tb.setUserid(bug.getUserid());
    tb.setProjectversionid(bug.getProjectversionid());
    tb.setStatus(bug.getStatus());
    tb.setPriority(bug.getPriority());
    tb.setDeadline(dateToYyyyMmDd(bug.getDeadline(), false));
    tb.setNotified(bug.getNotified());
    tb.setCategory(bug.getCategory());
    return tb;
  }

  /**
   * Copies a remote Bugnote into a bean. Its add date keeps the text after the date, such as a
   * time.
   */
  public static BugnoteBean bugNoteInterfaceToBean(Bugnote bugnote) throws RemoteException {
    BugnoteBean tn = new BugnoteBean();
    tn.setId(bugnote.getId());
    tn.setUserid(bugnote.getUserid());
    tn.setBugid(bugnote.getBugid());
    tn.setAdddate(dateToYyyyMmDd(bugnote.getAdddate(), true));
    tn.setText(bugnote.getText());
    tn.setNewstatus(bugnote.getNewstatus());
    tn.setFixing_time(bugnote.getFixing_time());
    return tn;
  }

  /**
   * Maps codes 1 to 14 to keys of the "bug" language section. Any other code falls back to "open".
   * A null status throws NullPointerException.
   */
  public static String bugStatusToText(Integer status, Integer langid) {
    String buglang = "open";
    switch (status.intValue()) {
      case 1:
        buglang = "open";
        break;
      case 2:
        buglang = "being_fixed";
        break;
      case 3:
        buglang = "in_testing";
        break;
      case 4:
        buglang = "fixed";
        break;
      case 5:
        buglang = "was_not_a_bug";
        break;
      case 6:
        buglang = "cannot_be_fixed";
        break;
      case 7:
        buglang = "couldnt_reproduce";
        break;
      case 8:
        buglang = "duplicate";
        break;
      case 9:
        buglang = "customopen1";
        break;
      case 10:
        buglang = "customopen2";
        break;
      case 11:
        buglang = "customopen3";
        break;
      case 12:
        buglang = "customclosed1";
        break;
      case 13:
        buglang = "customclosed2";
        break;
      case 14:
        buglang = "customclosed3";
        break;
    }
    return LanguageManager.getString(langid, "bug", buglang);
  }

  /**
   * Codes 1 to 4 map to critical, high, medium and low; unknown codes show as critical.
   */
  public static String bugPriorityToText(Integer priority, Integer langid) {
    String priolang = "critical";
    switch (priority.intValue()) {
      case 1:
        priolang = "critical";
        break;
      case 2:
        priolang = "high";
        break;
      case 3:
        priolang = "medium";
        break;
      case 4:
        priolang = "low";
        break;
    }
    return LanguageManager.getString(langid, "bug", priolang);
  }

  /**
   * Checks a user-typed date against the dbdate pattern and returns it in MM/dd/yyyy form. On
   * failure it returns "error:" followed by a localized message. Two-digit years are widened to
   * 20xx first.
   */
  public static String checkDateFormat(String date, String dbdate, Integer languageId) {
    if (date == null || date.length() == 0) {
      return "";
    } else {
      String answer = "";
      try {
        // For day- or month-first patterns, a separator third from the end means the year has only
        // two digits, so "20" is put before the last two characters.
        if (dbdate.equals("dd.MM.yyyy") && date.charAt(date.length() - 3) == '.') {
          date = date.substring(0, date.length() - 2) + "20"
              + date.substring(date.length() - 2);
        } else if (dbdate.equals("dd/MM/yyyy") && date.charAt(date.length() - 3) == '/') {
          date = date.substring(0, date.length() - 2) + "20"
              + date.substring(date.length() - 2);
        } else if (dbdate.equals("MM/dd/yyyy") && date.charAt(date.length() - 3) == '/') {
          date = date.substring(0, date.length() - 2) + "20"
              + date.substring(date.length() - 2);
        } else if (dbdate.equals("yyyy-MM-dd") && date.charAt(2) == '-') {
          date = "20" + date;
        } else if (dbdate.equals("yyyy/MM/dd") && date.charAt(2) == '/') {
          date = "20" + date;
        }
        DateFormat df = new SimpleDateFormat(dbdate);
        df.format(new Date());
        DateFormat pdf = new SimpleDateFormat("MM/dd/yyyy");
        // The input is parsed with the configured pattern and written back as MM/dd/yyyy, the form
        // the other helpers here parse.
        answer = pdf.format(df.parse(date));
      } catch (Exception e) {
        // Parse errors, strings too short for the charAt checks and a null dbdate all end here.
        answer = "error:" + LanguageManager.getString(languageId, "error", "deadline_incorrect");
      }
      return answer;
    }
  }

  /**
   * Expects MM/dd/yyyy text at the start. Characters 6 to 10 (the year) are moved before
   * characters 0 to 5 (month and day). Input shorter than 10 characters, or null, is returned
   * unchanged.
   */
  public static String dateToYyyyMmDd(String backenddate, boolean includetime) {
    if (backenddate == null || backenddate.length() < 10)
      return backenddate;
    else {
      // With includetime, anything after the date, such as " HH:mm", is kept after the reordered
      // date.
      if (includetime)
        return backenddate.substring(6, 10) + "/" + backenddate.substring(0, 5)
            + backenddate.substring(10);
      else
        return backenddate.substring(6, 10) + "/" + backenddate.substring(0, 5);
    }
  }

  /**
   * Undoes encode. Only strings starting with a five-character marker of the form &xx&: are
   * decoded. Any other string, or a decode failure, is returned as given.
   */
  private static String decode(String origs) {
    try {
      if (origs.length() < 5 || origs.charAt(0) != '&' || origs.charAt(3) != '&'
          || origs.charAt(4) != ':')
        return origs;
      else {
        if (origs.charAt(1) == 'w' && origs.charAt(2) == 'c') {
          // The wc marker means the rest is URL-encoded.
          return URLDecoder.decode(origs.substring(5));
        } else if (origs.charAt(1) == 'u' && origs.charAt(2) == 'c') {
          // The uc marker means the rest is a MIME encoded-word from MimeUtility.encodeText.
          return MimeUtility.decodeText(origs.substring(5));
        }
        return origs;
      }
    } catch (Exception e) {
      return origs;
    }
  }

  /**
   * Prepares a string for storage: "#" is doubled, then the result goes through encode. An empty
   * string is stored as a single "#", which undecorate turns back into "", so empty and null stay
   * apart.
   */
  public static String decorate(String backendstring) {
    if (backendstring == null)
      return backendstring;
    if (backendstring.length() > 0)
      return encode(NethraHelper.replace(backendstring, "#", "##"));
    else
      return "#";
  }

  /**
   * Returns the string unchanged when it needs no MIME encoding. Otherwise it returns either a
   * URL-encoded form marked &wc&: or a MIME-encoded form marked &uc&:.
   */
  private static String encode(String origs) {
    try {
      // MimeUtility leaves text that needs no encoding as it is, so an equal result means the
      // input can be stored plainly.
      String codetest = MimeUtility.encodeText(origs, "Unicode", null);
      if (codetest == origs || codetest.equals(origs))
        return origs;
      String encoded = URLEncoder.encode(origs);
      int c = 0;
      // Counts the %3F sequences (the URL form of '?') in the encoded text, skipping past each
      // one.
      for (int a = 0; a < encoded.length() - 2; a++) {
        if (encoded.charAt(a) == '%' && encoded.charAt(a + 1) == '3' && encoded.charAt(a + 2) == 'F') {
          c++;
          a += 2;
        }
      }
      if (c == 0) {
        return "&wc&:" + encoded;
      } else {
        // %3F sequences that match literal '?' characters one to one mean the URL form is
        // complete. Any extra %3F did not come from a '?', so the MIME form is used instead.
        int q = 0;
        for (int a = 0; a < origs.length(); a++)
          if (origs.charAt(a) == '?')
            q++;
        if (q == c)
          return "&wc&:" + encoded;
        else
          return "&uc&:" + codetest;
      }
    } catch (Exception e) {
      return origs;
    }
  }

  /**
   * Codes 1 to 3 map to open, approved and disapproved in the "request" section; other codes show
   * as open.
   */
  public static String featureRequestStatusToText(Integer status, Integer langid) {
    String reqlang = "open";
    switch (status.intValue()) {
      case 1:
        reqlang = "open";
        break;
      case 2:
        reqlang = "approved";
        break;
      case 3:
        reqlang = "disapproved";
        break;
    }
    return LanguageManager.getString(langid, "request", reqlang);
  }

  /**
   * Splits a minute count into hours and the remainder, for example 135 into "2 h 15 min". A null
   * argument gives "".
   */
  public static String formatTime(Integer time, Integer languageId) {
    if (time == null || languageId == null)
      return "";
    int hours = time.intValue() / 60;
    int minutes = time.intValue() % 60;
    return "" + hours + " " + LanguageManager.getString(languageId, "general", "h") + " "
        + minutes + " " + LanguageManager.getString(languageId, "general", "min");
  }

  /**
   * @param nethracfg key to look up in the configuration file
   * @return Value or null for failure
   */
  public static String getConfigValue(String nethracfg) {
    // Returns the value for a key in the config resource, or null when the key is empty, absent,
    // or the file cannot be read.
    if (nethracfg == null || nethracfg.length() == 0)
      return null;
    // The lookup ignores case: the key is lowercased here and each line is lowercased before the
    // prefix test.
    nethracfg = nethracfg.toLowerCase();
    // A trailing '=' on the key is dropped, so "key=" and "key" find the same line.
    if (nethracfg.charAt(nethracfg.length() - 1) == '=')
      nethracfg = nethracfg.substring(0, nethracfg.length() - 1);
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(ClassLoader
          .getSystemClassLoader().getResourceAsStream(configFile)));
      String line = null;
      String retvalue = null;
      while ((line = in.readLine()) != null) {
        if (line.toLowerCase().startsWith(nethracfg)) {
          line = line.substring(nethracfg.length()).trim();
          // After the key only '=' may follow, ignoring whitespace. This keeps key "ab" from
          // matching a line for "abc"; the first line that fits wins.
          if (line.charAt(0) == '=') {
            retvalue = line.substring(1).trim();
            break;
          }
        }
      }
      in.close();
      return retvalue;
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Returns the current time in the customer's zone as text in the configured date format plus "
   * HH:mm".
   */
  public static String getCurrentCustomerTime(DbApi api) {
    Calendar cal = Calendar.getInstance(TimeZone.getDefault());
    // The local zone and DST offsets are subtracted from now to reach UTC, and the API's offset is
    // then added to reach customer time.
    int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
    DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm");
    Date now = new Date();
    Date utc = new Date(now.getTime() - offset);
    Date customerTime = utc;
    try {
      int timeoffset = api.getTimeOffsetMillis();
      customerTime = new Date(utc.getTime() + timeoffset);
      // If any API call fails, the result keeps the last time computed and the MM/dd/yyyy HH:mm
      // pattern.
      df = new SimpleDateFormat(api.getSetting("dateformat") + " HH:mm");
    } catch (Exception ex) {
    }
    return df.format(customerTime);
  }
  
  /**
   * Same time calculation as getCurrentCustomerTime, but returns a Date.
   */
  public static Date getCurrentCustomerTimeAsDate(DbApi api) {
    Calendar cal = Calendar.getInstance(TimeZone.getDefault());
    int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
    Date now = new Date();
    Date utc = new Date(now.getTime() - offset);
    Date customerTime = utc;
    try {
      int timeoffset = api.getTimeOffsetMillis();
      customerTime = new Date(utc.getTime() + timeoffset);
      return customerTime;
    } catch (Exception ex) { }
    // If the API fails, the plain local current time is returned rather than the UTC-based value.
    return new Date();
  }

  /**
   * Returns the cached API or, on first use, looks up the home through JNDI, narrows it and
   * creates the remote object. Failures are logged and rethrown as RemoteException.
   */
  public static DbApi getDbApi() throws RemoteException {
    if (theApi != null)
      return theApi;
    try {
      InitialContext initial = getInitialContext();
      Object objref = initial.lookup("com.jalterix.sirid.dbapi.DbApi");
      DbApiHome home = (DbApiHome) PortableRemoteObject.narrow(objref, DbApiHome.class);
      DbApi dbapi = home.create();
      theApi = dbapi;
      return dbapi;
    } catch (Exception e) {
      System.out.println("Couldn't get DbApi: " + e.getMessage());
      e.printStackTrace();
      throw new RemoteException("Could not get DbApi", e);
    }
  }

  /**
   * Builds an English summary of changed fields. Field names are joined as "A, B and C." and
   * followed by old => new pairs: Integer-valued fields first, then short texts, then texts where
   * either side exceeds 100 characters.
   */
  public static String getFriendlyDifferences(Difference[] differences, Integer languageId) {
    if (differences == null || differences.length == 0)
      return "No actual modifications made";
    try {
      String answer = "";
      String modifieds = "The following fields were modified: ";
      for (int a = 0; a < differences.length; a++) {
        modifieds += differences[a].getFieldName();
        // Two or more names still to come get a comma; only the last pair is joined with " and ".
        if (a + 2 < differences.length)
          modifieds += ", ";
        else if (a + 1 < differences.length) {
          modifieds += " and ";
        }
      }
      modifieds += ".";
      String texts = "";
      String ints = "";
      String bigs = "";
      for (int a = 0; a < differences.length; a++) {
        if (differences[a].getInitialValue() instanceof java.lang.Integer) {
          if (ints.length() > 0)
            ints += "; ";
          ints += differences[a].getFieldName() + ": \"" + differences[a].getInitialValue()
              + "\" => \"" + differences[a].getNewValue() + "\"";
        } else {
          String oldText = "" + differences[a].getInitialValue();
          String newText = "" + differences[a].getNewValue();
          if (oldText.length() > 100 || newText.length() > 100) {
            if (bigs.length() > 0)
              bigs += "; ";
            bigs += differences[a].getFieldName() + ": \"" + oldText + "\" => \"" + newText + "\"";
          } else {
            if (texts.length() > 0)
              texts += "; ";
            texts += differences[a].getFieldName() + ": \"" + oldText + "\" => \"" + newText + "\"";
          }
        }
      }
      answer = ints;
      if (answer.length() > 0 && texts.length() > 0)
        answer += "; ";
      answer += texts;
      if (answer.length() > 0 && bigs.length() > 0)
        answer += "; ";
      answer += bigs;
      return modifieds + " " + answer;
    } catch (Exception e) {
      return "Couldn't extract differences";
    }
  }

  /**
   * Convenience form that collects no extra per-id info.
   */
  public static Vector getIdsFor(String fieldname, ServletRequest request) {
    return getIdsFor(fieldname, request, null);
  }
  
  /**
   * Reads request parameters named fieldname1, fieldname2 and so on, stopping at the first missing
   * number, and returns the distinct integer values in order.
   */
  public static Vector getIdsFor(String fieldname, ServletRequest request, Vector mandatoryInfo) {
    Vector ids = new Vector();
    if (fieldname == null || request == null)
      return ids;
    String value = null;
    int a = 0;
    // The counter is raised inside the condition, so a skipped value still moves on to the next
    // name.
    while ((value = request.getParameter(fieldname + (++a))) != null) {
      Integer id = null;
      try {
        id = new Integer(value);
      } catch (Exception e) {
        // A non-numeric value is ignored, but later numbers are still read. For example, x1=5,
        // x2=abc, x3=5 gives [5].
        continue;
      }
      // Duplicates are dropped. Because mandatoryInfo is only added to here, it stays parallel to
      // ids, one entry per kept id.
      if (!ids.contains(id)) {
        ids.add(id);
        if (mandatoryInfo != null) {
          // Extra info comes from fieldname + "extrainfo" + n, using the same n; a missing or
          // non-numeric value becomes 0.
          String mi = request.getParameter(fieldname + "extrainfo" + a);
          Integer mii = new Integer(0);
          try { mii = new Integer(mi); } catch (Exception ex) { }
          mandatoryInfo.add(mii);
        }
      }
    }
    return ids;
  }

  /**
   * Builds a fresh JNDI context each call with a fixed factory class and the cached provider URL.
   */
  public static InitialContext getInitialContext() throws NamingException {
    Properties environment = new Properties();
    environment.setProperty(Context.INITIAL_CONTEXT_FACTORY,
        "org.jnp.interfaces.NamingContextFactory");
    if (namingProvider == null)
      namingProvider = NethraHelper.getConfigValue("java.naming.provider.url");
    // With no configured value a local default is used, and it is cached, so the config file is
    // not read again.
    if (namingProvider == null || namingProvider.length() == 0)
      namingProvider = "127.0.0.1:1099";
    environment.setProperty(Context.PROVIDER_URL, namingProvider);
    return new InitialContext(environment);
  }

  /**
   * Returns the language shared by all users that can be loaded. As soon as two differ, or when
   * none is found, defaultLanguage is returned. Users whose lookup fails are skipped.
   */
  public static Integer getMessageLanguage(Vector userIds, DbApi api, Integer defaultLanguage) {
    Integer language = null;
    for (int a = 0; a < userIds.size(); a++) {
      try {
        Integer l = api.getUser((Integer) userIds.elementAt(a)).getLanguage();
        if (language == null)
          language = l;
        else if (language != null && !language.equals(l))
          return defaultLanguage;
      } catch (Exception ex) {
      }
    }
    if (language == null)
      return defaultLanguage;
    return language;
  }

  /**
   * Combines the localized "no access" text with the name of one permission bit, for example 128
   * gives add_tasks. A value matching no single listed bit leaves the parentheses empty.
   */
  public static String getNoAccessString(Integer languageId, int accesstype) {
    String noaccess = LanguageManager.getString(languageId, "general", "no_access");
    String type = "";
    switch (accesstype) {
      case 1:
        type = LanguageManager.getString(languageId, "project", "report_bugs");
        break;
      case 2:
        type = LanguageManager.getString(languageId, "project", "view_tasks");
        break;
      case 4:
        type = LanguageManager.getString(languageId, "project", "view_bugs");
        break;
      case 8:
        type = LanguageManager.getString(languageId, "project", "modify_related_tasks");
        break;
      case 16:
        type = LanguageManager.getString(languageId, "project", "modify_related_bugs");
        break;
      case 32:
        type = LanguageManager.getString(languageId, "project", "modify_all_tasks");
        break;
      case 64:
        type = LanguageManager.getString(languageId, "project", "modify_all_bugs");
        break;
      case 128:
        type = LanguageManager.getString(languageId, "project", "add_tasks");
        break;
      case 256:
        type = LanguageManager.getString(languageId, "project", "view_specs");
        break;
      case 512:
        type = LanguageManager.getString(languageId, "project", "modify_specs");
        break;
      case 1024:
        type = LanguageManager.getString(languageId, "project", "add_feature_requests");
        break;
      case 2048:
        type = LanguageManager.getString(languageId, "project", "view_feature_requests");
        break;
      case 4096:
        type = LanguageManager.getString(languageId, "project", "approve_feature_requests");
        break;
      case 8192:
        type = LanguageManager.getString(languageId, "project", "view_statistics");
        break;
      case 16384:
        type = LanguageManager.getString(languageId, "project", "add_attachments");
        break;
    }
    return noaccess + " (" + type + ")";
  }

  public static boolean isDone(Task task) throws RemoteException {
    return isDone(task.getStatus());
  }

  /**
   * Codes 5, 6 and 10 to 12 are the done, left-out and custom closed states of taskStatusToText. A
   * null status throws.
   */
  public static boolean isDone(Integer status) {
    int s = status.intValue();
    if (s == 5 || s == 6 || s == 10 || s == 11 || s == 12)
      return true;
    else
      return false;
  }

  public static boolean isFixed(Bug bug) throws RemoteException {
    return isFixed(bug.getStatus());
  }

  /**
   * Codes 4 to 8 and 12 to 14 are the closed states of bugStatusToText: fixed, not a bug, cannot
   * fix, not reproduced, duplicate and the custom closed ones.
   */
  public static boolean isFixed(Integer status) {
    int s = status.intValue();
    if (s == 4 || s == 5 || s == 7 || s == 6 || s == 8 || s == 12 || s == 13 || s == 14)
      return true;
    else
      return false;
  }

  /**
   * True when the user is one of the bug's listed responsibles or the user id stored on the bug.
   * Any lookup failure gives false.
   */
  public static boolean isBugResponsible(DbApi api, Integer userId, Integer bugId) {
    try {
      Users users[] = api.getBugResponsibles(bugId);
      for (int a = 0; a < users.length; a++)
        if (users[a].getId().equals(userId))
          return true;
      // Reached only when no listed responsible matched, so the bug's own user still counts as
      // responsible.
      Bug bug = api.getBug(bugId);
      if (bug.getUserid().equals(userId))
        return true;
      return false;
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Same rule as isBugResponsible, applied to task responsibles and the task's user id.
   */
  public static boolean isTaskResponsible(DbApi api, Integer userId, Integer taskId) {
    try {
      Users users[] = api.getTaskResponsibles(taskId);
      for (int a = 0; a < users.length; a++)
        if (users[a].getId().equals(userId))
          return true;
      Task task = api.getTask(taskId);
      if (task.getUserid().equals(userId))
        return true;
      return false;
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Splits minutes into hours and the remainder. With Java integer division a negative effort such
   * as -75 gives "-1 h -15 min".
   */
  public static String makeTimeString(int effort, Integer languageId) {
    String text = "";
    int hours = effort / 60;
    text += hours + " " + LanguageManager.getString(languageId, "general", "h");
    int minutes = effort % 60;
    text += " " + minutes + " " + LanguageManager.getString(languageId, "general", "min");
    return text;
  }

  public static void removeApi(DbApi api) {
  }

  /**
   * Replaces every occurrence of from with to, scanning from left to right. A null argument
   * returns text unchanged.
   */
  public static String replace(String text, String from, String to) {
    if (text == null || from == null || to == null)
      return text;

    int start = 0;
    int i;

    while ((i = text.indexOf(from, start)) != -1) {
      text = text.substring(0, i) + to + text.substring(i + from.length());
      // Scanning resumes after the inserted text, so a replacement that contains from, such as "#"
      // to "##", is not processed again.
      start = i + to.length();
    }

    return text;
  }

  /**
   * Single-user form with role 0 and ACTION_MODIFY. That user's mail is added only when
   * includesender is false.
   */
  public static Vector resolveEmails(String plain, Integer userid, boolean includesender,
      DbApi api) throws RemoteException, DbApiException {
    Vector userids = new Vector();
    userids.add(userid);
    Vector roles = new Vector();
    roles.add(new Integer(0));
    return resolveEmails(plain, userids, roles, includesender, api, ACTION_MODIFY);
  }

  /**
   * Returns the semicolon-separated addresses in plain plus the active email contacts of those
   * users whose role passes the filter. roles must be parallel to userids, with at least as many
   * elements.
   */
  public static Vector resolveEmails(String plain, Vector userids, Vector roles,
      boolean includesender, DbApi api, int actionId) throws RemoteException, DbApiException {
    Vector emails = new Vector();
    if (plain == null)
      plain = "";
    StringTokenizer tk = new StringTokenizer(plain, ";");
    while (tk.hasMoreTokens())
      emails.add(tk.nextToken());
    for (int a = 0; a < userids.size(); a++) {
      Integer roleid = (Integer) roles.elementAt(a);
      // A null or 0 role is included unless includesender is set.
      if (roleid == null || roleid.intValue() == 0) {
        if (includesender)
          continue;
      } else if (roleid.intValue() == -1) {
        // Role -1 is notified only on ACTION_CHANGESTATUSDONE.
        if (actionId == ACTION_CHANGESTATUSDONE)
          ; // Fall through
        else
          continue;
      } else {
        Responsiblerole role = api.getRole(roleid);
        if (role == null)
          continue;
        // The role flags decide for which actions this responsible is notified
        int control = role.getFlags();
        boolean go = false;
        // Bit 2 passes when includesender is false, bit 4 on add, bit 8 on status-done, and bit 16
        // on any status change. One match is enough.
        if ((control & 2) != 0 && !includesender)
          go = true;
        else if ((control & 4) != 0 && actionId == ACTION_ADDBUGORTASK)
          go = true;
        else if ((control & 8) != 0 && actionId == ACTION_CHANGESTATUSDONE)
          go = true;
        else if ((control & 16) != 0
            && (actionId == ACTION_CHANGESTATUS || actionId == ACTION_CHANGESTATUSDONE))
          go = true;
        if (!go)
          continue;
      }
      Contactinfo contacts[] = api.getUserContacts((Integer) userids.elementAt(a));
      if (contacts != null) {
        for (int b = 0; b < contacts.length; b++) {
          // Only contacts of the email type that are marked active add their data as an address.
          if (contacts[b].getType().equals(ContactinfoBean.TYPE_EMAIL) && contacts[b].getActive().intValue() != 0)
            emails.add(contacts[b].getData());
        }
      }
    }
    return emails;
  }

  /**
   * Checks the settings, picks a sender, then sends on a new thread, so the caller returns before
   * delivery. Send errors never reach the caller; they are printed and audited from the thread.
   */
  public static void sendEmail(final Vector tos, final String subject, final String text,
      DbApi api, Users modifyingUser) throws Exception {
    if (tos == null || tos.size() == 0)
      return;
    // Sending stops quietly when mail is disabled or no mail server is set.
    String disabled = api.getSetting("disablemailsending");
    if (disabled != null && disabled.equals("1"))
      return;
    String mn = null;
    String udn = api.getSetting("usemodifiername");
    // The modifier's name is used as the sender's display name only when usemodifiername is "1".
    if (udn != null && udn.equals("1") && modifyingUser != null)
      mn = modifyingUser.getName();
    final String modifiername = mn;
    final Integer modifierid = modifyingUser != null ? modifyingUser.getId() : null;
    String mailserver = api.getSetting("mailserver");
    if (mailserver == null || mailserver.length() == 0)
      return;
    String account = api.getSetting("mailaccount");
    String usemod = api.getSetting("usemodifieraddress");
    // With usemodifieraddress set, the modifier's first active, non-empty email contact replaces
    // the configured account as the sender.
    if (usemod != null && usemod.equals("1") & modifyingUser != null) {
      Contactinfo[] emails = api.getUserContacts(modifierid);
      for (int a = 0; a < emails.length; a++) {
        if (emails[a].getType().equals(ContactinfoBean.TYPE_EMAIL)) {
          if (emails[a].getActive().intValue() != 0 && emails[a].getData().length() > 0) {
            account = emails[a].getData();
            break;
          }
        }
      }
    }
    // A fixed fallback sender is used when no account is available.
    if (account == null || account.length() == 0)
      account = "noreply@mailhost.example";
    final String mailaccount = account;
    final String mailhost = mailserver;
    new Thread(new Runnable() {
      public void run() {
        String recipients = "";
        Vector mails = tos;
        try {
          // The SMTP host is set on the JVM-wide system properties object before the session is
          // obtained.
          Properties props = System.getProperties();
          props.put("mail.smtp.host", mailhost);
          Session session = Session.getDefaultInstance(props, null);
          Message message = new MimeMessage(session);
          InternetAddress from = null;
          if (modifiername == null || modifiername.length() == 0)
            from = new InternetAddress(mailaccount);
          else
            from = new InternetAddress(mailaccount, modifiername);
          message.setFrom(from);
          for (int a = 0; a < mails.size(); a++) {
            String tostring = (String) mails.elementAt(a);
            // One vector element may hold several comma-separated addresses; all of them are added
            // as TO recipients.
            InternetAddress[] toias = InternetAddress.parse(tostring, false);
            message.addRecipients(Message.RecipientType.TO, toias);
            recipients += tostring;
            if (a + 1 < mails.size())
              recipients += ';';
          }
          message.setSubject(subject);
          message.setText(text);
          message.setSentDate(new Date());
          Transport.send(message);
          // A successful send is audited with the subject and the recipients joined by ';'.
          audit(modifierid, 4, -1, -1, subject, recipients);
          return;
        } catch (Exception e) {
          System.out.println("Couldn't send email with subject \"" + subject + "\", exception: "
              + e.getMessage());
          audit(modifierid, 9, 4, -1, e.getMessage(), subject);
        }
      }
    }).start();
  }

  /**
   * Reformats stored MM/dd/yyyy text into targetformat. Empty input gives "", and unparsable input
   * is returned unchanged.
   */
  public static String setDateFormat(String customerdate, String targetformat) {
    if (customerdate == null || customerdate.length() == 0)
      return "";
    try {
      String dbformat = "MM/dd/yyyy";
      DateFormat df = new SimpleDateFormat(dbformat);
      Date parsedDate = df.parse(customerdate);
      DateFormat pdf = new SimpleDateFormat(targetformat);
      return pdf.format(parsedDate);
    } catch (Exception e) {
      return customerdate;
    }
  }

  public static String standardNotifyInfo(Integer langid, Integer userid, DbApi api)
      throws RemoteException, DbApiException {
    Vector userids = new Vector();
    userids.add(userid);
    Vector roles = new Vector();
    roles.add(new Integer(0));
    return standardNotifyInfo(langid, userids, roles, api);
  }

  /**
   * Builds the mail footer: a modify-time line in customer time, then one indented "name (role)"
   * line per user. roles must be parallel to userids.
   */
  public static String standardNotifyInfo(Integer langid, Vector userids, Vector roles, DbApi api)
      throws RemoteException, DbApiException {
    String notifyinfo = "";
    notifyinfo += LanguageManager.getString(langid, "email", "modify_time") + ": "
        + getCurrentCustomerTime(api) + "\n";
    notifyinfo += LanguageManager.getString(langid, "email", "responsibles") + ":\n";
    for (int a = 0; a < userids.size(); a++) {
      Users user = api.getUser((Integer) userids.elementAt(a));
      Responsiblerole role = null;
      String roletext = LanguageManager.getString(langid, "misc", "head_responsible");
      Integer ri = (Integer) roles.elementAt(a);
      // Roles that are null, zero or negative, or ids with no role found, are labelled
      // head_responsible.
      if (ri != null && ri.intValue() > 0) {
        role = api.getRole(ri);
        if (role != null)
          roletext = role.getDescription();
      }
      notifyinfo = notifyinfo + "   " + user.getName() + " (" + roletext + ")\n";
    }
    return notifyinfo;
  }

  /**
   * Copies a remote Task into a bean; add, modify and deadline dates are reordered to year-first
   * form. The implementation date is copied unchanged.
   */
  public static TaskBean taskInterfaceToBean(Task task) throws RemoteException {
    TaskBean tb = new TaskBean();
    tb.setId(task.getId());
    tb.setTitle(task.getTitle());
    tb.setDescription(task.getDescription());
    tb.setAdddate(dateToYyyyMmDd(task.getAdddate(), false));
    tb.setModifydate(dateToYyyyMmDd(task.getModifydate(), false));
    tb.setFlags(task.getFlags());
    tb.setUserid(task.getUserid());
    tb.setProjectversionid(task.getProjectversionid());
    tb.setStatus(task.getStatus());
    tb.setImportance(task.getImportance());
    tb.setDeadline(dateToYyyyMmDd(task.getDeadline(), false));
    tb.setEstimated_duration(task.getEstimated_duration());
    tb.setNotified(task.getNotified());
    tb.setTasktype(task.getTasktype());
    tb.setImplementationdate(task.getImplementationdate());
    tb.setCategory(task.getCategory());
    return tb;
  }

  /**
   * Codes 1 to 3 map to high, medium and low in the "task" section; unknown codes show as high.
   */
  public static String taskImportanceToText(Integer importance, Integer langid) {
    String impLang = "high";
    switch (importance.intValue()) {
      case 1:
        impLang = "high";
        break;
      case 2:
        impLang = "medium";
        break;
      case 3:
        impLang = "low";
        break;
    }
    return LanguageManager.getString(langid, "task", impLang);
  }

  /**
   * Copies a remote Tasknote into a bean, keeping any time after the add date.
   */
  public static TasknoteBean taskNoteInterfaceToBean(Tasknote tasknote) throws RemoteException {
    TasknoteBean tn = new TasknoteBean();
    tn.setId(tasknote.getId());
    tn.setUserid(tasknote.getUserid());
    tn.setTaskid(tasknote.getTaskid());
    tn.setAdddate(dateToYyyyMmDd(tasknote.getAdddate(), true));
    tn.setText(tasknote.getText());
    tn.setNewstatus(tasknote.getNewstatus());
    tn.setEffort(tasknote.getEffort());
    return tn;
  }

  /**
   * Codes 1 to 12 map to task state keys; unknown codes show as not_started. The codes isDone
   * treats as closed are 5, 6 and 10 to 12 here.
   */
  public static String taskStatusToText(Integer status, Integer langid) {
    String tasklang = "not_started";
    switch (status.intValue()) {
      case 1:
        tasklang = "not_started";
        break;
      case 2:
        tasklang = "in_design";
        break;
      case 3:
        tasklang = "in_implementation";
        break;
      case 4:
        tasklang = "in_testing";
        break;
      case 5:
        tasklang = "done";
        break;
      case 6:
        tasklang = "left_out";
        break;
      case 7:
        tasklang = "customopen1";
        break;
      case 8:
        tasklang = "customopen2";
        break;
      case 9:
        tasklang = "customopen3";
        break;
      case 10:
        tasklang = "customclosed1";
        break;
      case 11:
        tasklang = "customclosed2";
        break;
      case 12:
        tasklang = "customclosed3";
        break;
    }
    return LanguageManager.getString(langid, "task", tasklang);
  }

  /**
   * Parses stored text as MM/dd/yyyy, or with " HH:mm" when longer than 10 characters. Empty or
   * unparsable text gives null.
   */
  public static Date toDate(String datetext) {
    if (datetext == null || datetext.length() == 0)
      return null;
    String dbformat = "MM/dd/yyyy";
    if (datetext.length() > 10)
      dbformat = "MM/dd/yyyy HH:mm";
    DateFormat df = new SimpleDateFormat(dbformat);
    try {
      return df.parse(datetext);
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Returns null when the user may perform actionId on the project, otherwise a localized refusal
   * message. Users of type 1 skip all checks.
   */
  public static String verifyAccess(DbApi api, Users user, Integer projectId, Integer itemId,
      int actionId) throws RemoteException {
    if (user.getType().intValue() == 1)
      return null;
    try {
      int access = 0;
      access = api.getAccessRight(user.getId(), projectId);
      // Adding tasks needs bit 128. For an existing item, bit 4096 is also needed.
      if (actionId == 128) {
        if ((access & 128) != 128)
          return getNoAccessString(user.getLanguage(), actionId);
        else {
          if (itemId == null)
            ; // Task not yet added, so grant rights if can add tasks
          else {
            if ((access & 4096) != 4096) {
              return getNoAccessString(user.getLanguage(), 4096);
            }
          }
        }
      } else if (actionId == 64) {
        // Bit 64 allows any bug. Without it, the user must be responsible for the given bug and
        // hold bit 16; with no item id, access is refused.
        if ((access & actionId) == actionId)
          return null;
        else if (itemId == null)
          return getNoAccessString(user.getLanguage(), actionId);
        else if (!isBugResponsible(api, user.getId(), itemId))
          return getNoAccessString(user.getLanguage(), actionId);
        else if ((access & 16) == 16)
          return null;
        else
            return getNoAccessString(user.getLanguage(), 16);
      } else if (actionId == 32) {
        // Same pattern for tasks: bit 32 allows all, otherwise the user must be responsible and
        // hold bit 8.
        if ((access & actionId) == actionId)
          return null;
        else if (itemId == null)
          return getNoAccessString(user.getLanguage(), actionId);
        else if (!isTaskResponsible(api, user.getId(), itemId))
          return getNoAccessString(user.getLanguage(), actionId);
        else if ((access & 8) == 8)
          return null;
        else
            return getNoAccessString(user.getLanguage(), 8);
      } else if ((access & actionId) == actionId)
        return null;
      else
        return getNoAccessString(user.getLanguage(), actionId);
      return null;
    } catch (Exception e) {
      // Any failure while reading rights refuses access with a generic message instead of granting
      // it.
      System.out.println("Exception while getting user access: " + e.getMessage());
      return LanguageManager.getString(user.getLanguage(), "error", "couldnt_get_access");
    }
  }

  /**
   * Reverses decorate: a lone "#" becomes "", and "##" becomes "#" after decoding.
   */
  public static String undecorate(String backendstring) {
    if (backendstring == null || backendstring.length() == 0)
      return backendstring;
    // Longer strings are decoded, then "##" is folded back to "#". For example, "a#b" is stored as
    // "a##b" and comes back as "a#b".
    if (backendstring.length() > 1) {
      return NethraHelper.replace(decode(backendstring), "##", "#");
    } else if (backendstring.charAt(0) == '#')
      return "";
    else
      return backendstring;
  }
  
}
