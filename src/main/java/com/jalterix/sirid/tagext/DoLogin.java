/*
 * Implements a JSP login tag. doStartTag checks the caller's IP against a temporary block list,
 * validates the posted name and password through DbApi, and tracks failed attempts per IP and per
 * login name. On success it creates a session, and the page attributes "sid" and "succeeded" carry
 * the session id and the outcome. doEndTag then lets the rest of the page render only after a
 * successful login. The first request also starts a background thread (run) that every three hours
 * processes reminders, backs up the database when due and, outside rental or demo licenses, checks
 * for updates, raising the "updateavailable" setting that a later login of a type 1 user reads and
 * clears.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.autoreminder.AutoReminder;
import com.jalterix.sirid.autoreminder.AutoReminderHome;
import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.update.UpdateLauncher;
import com.jalterix.sirid.util.DatabaseDumpper;
import com.jalterix.sirid.util.LicenseManager;
import com.jalterix.util.FailedLoginInfo;
import com.jalterix.util.LanguageManager;
import com.jalterix.util.NethraSession;
import com.jalterix.util.SessionManager;

import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.rmi.PortableRemoteObject;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;

/**
 * Serves both as the tag handler and, through Runnable, as the body of the background maintenance
 * thread; all counters and limits are static, so every tag instance and the thread see the same
 * values.
 */
public class DoLogin extends BasicTagSupport implements Runnable {

    /**
     * Maps a login name to the time in milliseconds of its last failed attempt; used to space
     * failures for the same name at least one second apart.
     */
    private static java.util.Hashtable loginTries = new java.util.Hashtable();
    
    /**
     * Maps a remote IP to its FailedLoginInfo; the failure count held there is compared with
     * allowedTries to decide on a block.
     */
    private static java.util.Hashtable loginIps = new java.util.Hashtable();
    /**
     * Defaults for the limits; doStartTag replaces all three from the maxtries, failureexpiration
     * and bantime settings when none of them is -1, turning minutes into milliseconds, e.g. 5
     * gives 5 * 60 * 1000 = 300000.
     */
    private static int allowedTries = 20;
    private static int timeInterval = 1000 * 60 * 5;  // five minutes
    private static int blockTime = 1800000;  // half an hour
  
    /**
     * Maps a blocked IP to the time it was blocked; the entry is removed by the next request from
     * that IP once blockTime has passed, or by a successful login.
     */
    private static java.util.Hashtable blockedIps = new java.util.Hashtable();
    
    // Whether the periodic reminder thread has been started
    private static boolean reminderThreadRunning = false;
    private static boolean isSleeping = false;
    
    /**
     * Result of the current doStartTag call, read by doEndTag; it is reset at the start of each
     * call because a tag handler instance can be reused for several tags.
     */
    private boolean verificationSuccessful = false;

    /**
     * Set after the first attempt that reaches the database, so later attempts skip the license
     * recheck.
     */
    private static boolean licenseChecked = false;
    
    public int doStartTag() throws JspException {
        clearError();  // there may be an error from the previous operation.
        verificationSuccessful = false;
        Integer usid = null;  // User's id. 
        String ip;  // Remote address 
        Integer uslan;  // User's preferred language
        String sid = "";  // Session id -- Empty remains if login fails.
        String msie;  // Is Internet Explorer browser?
        String iescripts;  // Is scripting in Internet Explorer enabled?
        String name = null;  // User's login name.
        String pass = null;  // User's password.
        Users user = null;
        NethraSession nethraSession;
        
        // Defaults to false so the page finds the attribute on every path, including blocked and
        // failed logins.
        pageContext.setAttribute("updateAvailable", new Boolean(false));
        
        // Starts the maintenance thread with this handler as its Runnable; reminderContext is
        // captured first because performBackup reads it from that thread.
        if(!reminderThreadRunning) {
            reminderContext = getContextPath();
            Thread t = new Thread(this);
            t.start();
        }

        ip = pageContext.getRequest().getRemoteAddr();
        
        // A blocked IP is refused before any parameter is read; the message shows blockTime in
        // minutes, e.g. 1800000 / 1000 / 60 = 30.
        Long blockedSince = (Long)blockedIps.get(ip);
        if(blockedSince != null) {
            long blockedFor = System.currentTimeMillis() - blockedSince.longValue();
            if(blockedFor < blockTime) {  // this ip address is still blocked
                setErrorString("This ip address has been blocked for " + (blockTime/1000/60) + " minutes due to too many unsuccessful login tries");
                pageContext.setAttribute("sid", "");
                pageContext.setAttribute("succeeded", new Boolean(false));
                return EVAL_BODY_INCLUDE;
            }
            else {  // Block time has expired. Give him another chance.
                blockedIps.remove(ip);
            }
        }
        
        
        // name and pass are still null here, so both always come from the request parameters.
        if(name == null) {
            name =  pageContext.getRequest().getParameter("name");
        }
        if(pass == null) {
            pass =  pageContext.getRequest().getParameter("password");
        }
        
        
        msie = pageContext.getRequest().getParameter("msie");
        // Missing browser flags default to "0" so the session parameters always hold a string.
        if(msie == null || msie.length() == 0) {
            msie = "0";
        }
        
        iescripts = pageContext.getRequest().getParameter("iescripts");
        if(iescripts == null || iescripts.length() == 0) {
            iescripts = "0";
        }
        
        // An empty name or password is audited with the same code 2 as a wrong password and sets a
        // language key as the error, but is not counted toward the IP's failures or the per-name
        // delay.
        if(name == null || name.length() == 0) {
            audit(-1, 2, -1, -1, ip, "");
            setErrorString("loginname_must_be_given");
        }
        else {
            if(pass == null || pass.length() == 0) {
                audit(-1, 2, -1, -1, ip, name);
                setErrorString("password_must_be_given");
            }
            else {
                try {
                    DbApi dba = getDbApi();
                    // Double check license validity just in case
                    if(!licenseChecked) {
                        try {
                            {
                                // Check old licenses
                                String oldname = dba.getSetting("oldregistrationname");
                                // Registration names are stored URL-encoded and decoded before
                                // validation; each old or new pair is validated only when both its
                                // name and code are present and non-empty.
                                if(oldname != null) oldname = URLDecoder.decode(oldname);
                                String oldcode = dba.getSetting("oldregistrationcode");
                                // Check new licenses
                                String newname = dba.getSetting("registrationname");
                                if(newname != null) newname = URLDecoder.decode(newname);
                                String newcode = dba.getSetting("registrationcode");

                                if(oldname == null || oldcode == null || oldname.length() <= 0 || oldcode.length() <= 0) {
                                }
                                else {
                                    // if license is invalid this throws an exception, causing to exit this try block immediately.
                                    LicenseManager.validateLicenseInformation(oldname, oldcode);
                                }
                                if(newname == null || newcode == null || newname.length() <= 0 || newcode.length() <= 0) {
                                }
                                else {
                                    // if license is invalid this throws an exception, causing to exit this try block immediately.
                                    LicenseManager.validateLicenseInformation(newname, newcode);
                                }
                            }
                        } catch(Exception e) {
                            // We will reach here if license information is invalid.
                        }
                         
                    }
                    // Set whether or not a validation above threw, since those exceptions are
                    // caught inside the block.
                    licenseChecked = true;
                    
                    // .. End of license recheck
                    
                    boolean userInfoCorrect = dba.isUserInfoValid(name, pass);

                    // If the exact credentials fail and both name and password equal admin
                    // ignoring case, the stored Admin/Admin account is tried, and name and pass
                    // take that spelling so getUser below finds the account.
                    if (!userInfoCorrect && name.equalsIgnoreCase("admin") && pass.equalsIgnoreCase("admin")) {
                        if(dba.isUserInfoValid("Admin", "Admin")) {
                            userInfoCorrect = true;
                            name = "Admin";
                            pass = "Admin";
                        }
                    }

                    {
                        // The limits are reread on every attempt that reaches the database; if any
                        // of the three settings is -1 the current values stay in use and the
                        // defaults 20 tries, 5 minutes and 30 minutes are written back.
                        Integer xmaxTries = GetSettings.getIntegerSetting("maxtries");
                        Integer xtimeInterval = GetSettings.getIntegerSetting("failureexpiration");
                        Integer xblockTime = GetSettings.getIntegerSetting("bantime");
                        if(xmaxTries.intValue() != -1 && xtimeInterval.intValue() != -1 && xblockTime.intValue() != -1) {
                            allowedTries = xmaxTries.intValue();
                            timeInterval = xtimeInterval.intValue() * 60 * 1000;
                            blockTime = xblockTime.intValue() * 60 * 1000;
                        } else {
                            // Store the defaults so that they exist next time
                            dba.putSetting("maxtries", "20");
                            dba.putSetting("failureexpiration", "5");
                            dba.putSetting("bantime", "30");
                        }
                    }
                    
                    if (!userInfoCorrect) { 
                        // Failures are counted per IP within the timeInterval window handed to
                        // setExpirationTime before the new failure is added; when the count
                        // reaches allowedTries (20 by default) the IP is blocked from now for
                        // blockTime.
                        FailedLoginInfo failures = (FailedLoginInfo)loginIps.get(ip);
                        if(failures == null) {
                            failures = new FailedLoginInfo();
                        }
                        failures.setExpirationTime(timeInterval);
                        failures.addFailure();
                        int ftries = failures.getFailureCount();
                        if(ftries >= allowedTries) {
                            blockedIps.put(ip, new Long(System.currentTimeMillis()));
                        }
                        loginIps.put(ip, failures);
                        
                        // Don't allow login tries within 1 second of the previous failure
                        for(;;) {
                            Long lastTry = (Long)loginTries.get(name);
                            if(lastTry == null || System.currentTimeMillis() - lastTry.longValue() > 1000) {
                                break;
                            } else {
                                try {
                                    java.lang.Thread.sleep(1000);
                                } catch(Exception ee) {
                                }
                            }
                        }
                        
                        loginTries.put(name, new Long(System.currentTimeMillis()));

                        // This means that the user / password combination is incorrect
                        setErrorString("incorrect_login_info");
                        // The failure is recorded against the login name in the database and
                        // audited with code 2.
                        dba.addUnsuccessfulLogin(name);
                        audit(-1, 2, -1, -1, ip, name);
                    }
                    else {  // Login info is confirmed correct - produce valid session ID
                        // A correct password clears any block entry for the IP, even if the
                        // account then turns out to be disabled; the per-IP failure record is left
                        // as it is.
                        blockedIps.remove(ip);
                        
                        user = dba.getUser(name, pass);


                        // A disabled account (any non-zero flag) gets an error and no session, and
                        // is not counted as a failed attempt.
                        if(user.getDisabled().intValue() != 0) {
                            setErrorString("account_disabled");
                        }
                        else {
                            // Later requests look up these parameters by sid: user id, IP,
                            // language, the two browser flags and, when found, the user's
                            // stylesheet prefix.
                            nethraSession = SessionManager.createSession();
                            Hashtable params = nethraSession.getParams();

                            usid = user.getId(); 
                            uslan = user.getLanguage();
                            params.put("usid", usid);
                            params.put("ip", ip);
                            params.put("uslan", uslan);
                            params.put("msie", msie);
                            params.put("iescripts", iescripts);

                            sid = nethraSession.getSid();
                            
                            verificationSuccessful = true;
                            
                            dba.addSuccessfulLogin(user.getId());
                            
                            // The global session expiry is set from the sessionexpiration setting
                            // on each successful login.
                            SessionManager.setExpirationMinutes(GetSettings.getIntegerSetting("sessionexpiration"));

                            // base_url is refreshed on every successful login; a failure here or
                            // in the stylesheet lookup does not affect the login.
                            try {
                                dba.putSetting("base_url", getBaseUrl());
                                params.put("stylesheetprefix", dba.getUserSetting(usid, "styleprefix"));
                            } catch(Exception e) {
                                // Do nothing
                            }

                            // For users of type 1 the update notice is shown only when the request
                            // has no parameters other than name, msie, password and Login; any
                            // other parameter suppresses it and leaves the flag set for a later
                            // login.
                            if(user.getType().intValue() == 1) {
                                boolean containsParams = false;
                                Enumeration enumeration = pageContext.getRequest().getParameterNames();
                                while(enumeration.hasMoreElements()) {
                                    String pName = (String)enumeration.nextElement();
                                    if(pName.equals("name") || pName.equals("msie") || pName.equals("password") || pName.equals("Login")) {
                                    } else {
                                        containsParams = true;
                                        break;
                                    }
                                }
                                
                                if(!containsParams) { // Only report an update when no other request parameters were given
                                    String hasUpdate = dba.getSetting("updateavailable");
                                    if(hasUpdate != null && hasUpdate.equals("1")) {
                                        // The admin is notified now, so the flag is cleared
                                        dba.putSetting("updateavailable", "0");
                                        pageContext.setAttribute("updateAvailable", new Boolean(true));
                                    }
                                }
                            }
                            // Successful logins are audited with code 1 and the new sid.
                            audit(usid, 1, -1, -1, ip, sid);
                            boolean preserveSession = GetSettings.getBooleanSetting("preservesession");
                            if(preserveSession) {
                                // With preservesession on, the sid is also sent as a cookie
                                // lasting 60 * 60 * 8 = 28800 seconds, i.e. eight hours.
                                Cookie sessionCookie = new Cookie("siridsession", sid);
                                sessionCookie.setMaxAge(60 * 60 * 8);  
                                ((HttpServletResponse)pageContext.getResponse()).addCookie(sessionCookie);
                            }
                        }
                    }
                    removeApi(dba);
                }
                catch (Exception e) {
                    // Any exception, including one from the database calls, ends as a failed login
                    // with the exception message as the error text.
                    e.printStackTrace();
                    
                    setErrorString(e.getMessage());
                    verificationSuccessful = false;
                }
            }
        }
        // Both attributes are set on every path that reaches here; sid stays empty unless a
        // session was created.
        pageContext.setAttribute("sid", sid);
        pageContext.setAttribute("succeeded", new Boolean(verificationSuccessful));

        return EVAL_BODY_INCLUDE;
    }

    private static String reminderContext = "";
    
    private String getContextPath() {
        String path = "";
        try {
            path = ((HttpServletRequest)pageContext.getRequest()).getRequestURI();
            int slashslash = path.indexOf("//");
            if(slashslash != -1) {
                int slash = path.indexOf('/', slashslash + 2);
                if(slash != -1) {
                    path = path.substring(slash);
                }
            }
        } catch(Exception e) {}
        if(path == null) path = "";
        int slashIndex = path.lastIndexOf('/');
        if(slashIndex != -1) {
            path = path.substring(0, slashIndex);
        }
        if(path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    /**
     * Returns SKIP_PAGE after a blocked, rejected or failed login, so nothing after the tag is
     * rendered.
     */
    public int doEndTag() {
        if(verificationSuccessful) {
            return EVAL_PAGE;
        }
        else {
            return SKIP_PAGE;
        }
    }
    
    /**
     * Loops forever. Each pass runs reminders, the backup and, for licenses that are neither
     * rental nor demo, the update check, then sleeps three hours. An interruption skips the gc
     * call and starts the next pass at once.
     */
    public void run() {
        if(reminderThreadRunning) {
            return;
        }
        reminderThreadRunning = true;
        System.out.println("Reminder thread is running");
        for(;;) {
            performAutoNotify();

            performBackup();

            if(!LicenseManager.isRentalVersion() && !LicenseManager.isDemoVersion()) {
                checkForUpdates();
            }
            

            long sleepTime = 1000 * 60 * 60 * 3;  // three hours            
            try {
                isSleeping = true;
                java.lang.Thread.sleep(sleepTime);
                System.gc();
            }
            catch (Exception e) {
                isSleeping = false;
                continue;
            }
        }
    }

    /**
     * Looks up the AutoReminder home through JNDI, creates a bean, hands it all language sets with
     * the default language id and then removes it; any failure is only logged, so the thread keeps
     * looping.
     */
    private static void performAutoNotify() {
        try {            
            
            //Get a reference from the JNDI directory
            Object ref = BasicTagSupport.getInitialContext().lookup("com.jalterix.sirid.autoreminder.AutoReminder");

            //Get a reference from this to the Bean's Home interface
            AutoReminderHome home = (AutoReminderHome)PortableRemoteObject.narrow(ref, AutoReminderHome.class);

            //Use the create method defined in the Home interface to get a reference to the Bean
            AutoReminder autoReminder = home.create();
            
            autoReminder.processRemindables(LanguageManager.getLanguageSetsHashtable(), LanguageManager.getDefaultLanguageId());
            autoReminder.remove();
            
        }
        catch (Exception e) {
            System.out.println("AutoReminder exception: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * The first run only stores the current time, so the first backup follows one interval later.
     * backupinterval is in hours: "24" gives 24 * 3600000 = 86400000 ms, and a missing, unparsable
     * or zero value falls back to two days, 172800000 ms. The dump uses the context path captured
     * at the first login request, and lastbackupticks is advanced only after the dump returns.
     */
    private static void performBackup() {
        try {
            final long dayInMillis = (24 * 60 * 60 * 1000); // twenty four hours
            DbApi dba = getDbApi();
            
            String sLastBackup = dba.getSetting("lastbackupticks");
            String intervalString = dba.getSetting("backupinterval");
            boolean doBackup = false;
            if(sLastBackup == null || sLastBackup.length() == 0) {
                // This must be the very first time - mark the current time so that we start from here.
                dba.putSetting("lastbackupticks", "" + System.currentTimeMillis());
            } else {
                long interval = dayInMillis * 2;
                try {
                    interval = Long.parseLong(intervalString) * 60l * 60l * 1000l;
                } catch(Exception nfe) {
                }
                if(interval == 0) {
                    interval = dayInMillis * 2;
                }
                long lastBackup = Long.parseLong(sLastBackup);
                if(System.currentTimeMillis() - lastBackup > interval) {
                    doBackup = true;
                }
            }
            
            if(doBackup) {
                new DatabaseDumpper().dumpDatabaseToSQLFormat(reminderContext);
                dba.putSetting("lastbackupticks", "" + System.currentTimeMillis());
            }

            removeApi(dba);

        } catch(Exception e) {
            System.out.println("Database backup failed: " + e.getMessage());
        }
    }
    
    /**
     * Uses the same timing as performBackup with lastupdateticks and updateinterval. When due,
     * updateavailable is raised only if an update is reported whose latest version differs from
     * lastnotifiedversion ("0.00" when unset), so each version is announced once. lastupdateticks
     * is advanced whether or not an update was found.
     */
    private static void checkForUpdates() {
        try {
            final long dayInMillis = (24 * 60 * 60 * 1000); // twenty four hours
            DbApi dba = getDbApi();
            
            String sLastUpdate = dba.getSetting("lastupdateticks");
            String intervalString = dba.getSetting("updateinterval");
            boolean doUpdate = false;
            if(sLastUpdate == null || sLastUpdate.length() == 0) {
                // This must be the very first time - mark the current time so that we start from here.
                dba.putSetting("lastupdateticks", "" + System.currentTimeMillis());
            } else {
                long interval = dayInMillis * 2;
                try {
                    interval = Long.parseLong(intervalString) * 60l * 60l * 1000l;
                } catch(Exception nfe) {
                }
                if(interval == 0) {
                    interval = dayInMillis * 2;
                }
                long lastUpdate = Long.parseLong(sLastUpdate);
                if(System.currentTimeMillis() - lastUpdate > interval) {
                    doUpdate = true;
                }
            }
            
            if(doUpdate) {
                UpdateLauncher updateLauncher = new UpdateLauncher();
                String lastUpdateVersion = dba.getSetting("lastnotifiedversion");
                if(lastUpdateVersion == null) {
                    lastUpdateVersion = "0.00";
                }
                if(updateLauncher.updateAvailable(dba, true)) {
                    if(!lastUpdateVersion.equals(updateLauncher.getLatestVersion())) {
                        dba.putSetting("updateavailable", "1");
                        dba.putSetting("lastnotifiedversion", updateLauncher.getLatestVersion());
                    }
                }
                dba.putSetting("lastupdateticks", "" + System.currentTimeMillis());
            }

            removeApi(dba);

        } catch(Exception e) {
            System.out.println("Checking for update failed: " + e.getMessage());
        }
    }
    
}
