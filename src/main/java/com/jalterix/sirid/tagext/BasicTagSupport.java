/*
 * Base for the JSP tag handlers, supplying error reporting, language lookup, session access,
 * database session helpers, URL building and text conversion. Errors are kept in fErrorString and
 * fErrorValue and mirrored at once into the page attributes errorstring and errorvalue, with 1 for
 * user errors and -1 for internal ones. Session data comes from SessionManager, keyed by the sid
 * page attribute or request parameter, and supplies the user id and language. A database session
 * taken with getDbApi is handed back with removeApi after use. The static helpers escape text for
 * HTML, restore line breaks, turn URLs into links and format the current time shifted by the local
 * zone offset.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.NethraHelper;
import com.jalterix.util.LanguageManager;
import com.jalterix.util.SessionManager;

import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
* Parent class to all Nethra tag extensions
*  
* Set the error string and value using setErrorString and it will automatically set the 'errorstring' and 'errorvalue' page attributes.
*/
public class BasicTagSupport extends TagSupport{
	/**
	 * Both overloads forward unchanged to NethraHelper.audit and return its result.
	 */
	protected String audit( Integer itsID, int action, int type, int subType, String subject, String additionalData){
		return NethraHelper.audit(itsID, action, type, subType, subject, additionalData);
	}
	protected String audit( int itsID, int action, int type, int subType, String subject, String additionalData){
		return NethraHelper.audit(itsID, action, type, subType, subject, additionalData);
	}

	/**
	 * Static, so one cached value is shared by every tag instance; getSystemLanguage caches the
	 * fallback 1 on failure, while getUserLanguage returns 1 without caching it.
	 */
	protected static Integer systemLanguage = null;

	public Integer getSystemLanguage(){
		if (systemLanguage == null){
			try{
				DbApi api = getDbApi();
				String value = api.getSetting("systemlanguage");
				removeApi(api);
				systemLanguage = new Integer(value);
			}catch(Exception e){ systemLanguage = new Integer(1); System.out.println("Couldn't get system language " + e.getMessage()); }
		}
		return systemLanguage;
	}

	public static void setSystemLanguage(Integer lang){ systemLanguage = lang;}


	//Html Compatible conversions
	public static final int HTML = 1, REALHTML = 2, NO_EXTRA_INFO = 0, APPEND_SHAREWARE_NOTE = 1;

	/**
	 * Holds the value of the tag's option attribute, set through setOption.
	 */
	protected String fOption = null;
	protected String fErrorString = "";
	protected int fErrorValue = 1;

	//************* Helper Methods
	public void clearError(){
		fErrorString = "";
		fErrorValue = 1;
		setErrorAttributes();
	}
	
	/** Pass APPEND_SHAREWARE_NOTE as 'booleanResult' to append the shareware registration note to the message.*/
	public void setErrorString(String string){ setErrorString(string, NO_EXTRA_INFO);}
	/**
	 * The key is looked up in the "error" bundle of the user's language; if nothing non-empty is
	 * found, the key itself becomes the message. Passing APPEND_SHAREWARE_NOTE adds the
	 * registration note.
	 */
	public void setErrorString(String string, int booleanResult){
		String result = LanguageManager.getString(getUserLanguage(), "error", string);
		if (result != null && result.length() > 0) string = result;
		
		fErrorString = string;
		if (booleanResult == BasicTagSupport.APPEND_SHAREWARE_NOTE){
			fErrorString += " (Shareware version - <a href=\"http://www.vendor.example/order.html\" target=\"_blank\">Register</a>)";
		
		}
			
		fErrorValue = 1; //Do not change this, it should always be this!
		setErrorAttributes();
	}
	/**
	 * Same lookup as setErrorString, but errorvalue becomes -1 to mark an internal failure rather
	 * than a user error.
	 */
	public void setInternalErrorString(String string){
		String result = LanguageManager.getString(getUserLanguage(), "error", string);
		if (result != null && result.length() > 0) string = result;

		fErrorString = string;
		fErrorValue = -1;
		setErrorAttributes();
	}

	public void setErrorAttributes(){
		if (fErrorString == null) fErrorString = "";
		pageContext.setAttribute("errorstring", fErrorString);
		pageContext.setAttribute("errorvalue", new Integer(fErrorValue));
	}

	public String getBaseUrl(){
		String scheme = pageContext.getRequest().getScheme();
    	String serverName = pageContext.getRequest().getServerName();
    	int serverPort = pageContext.getRequest().getServerPort();
		String realServerName = serverName;
		try{
			DbApi api = getDbApi();
			String serverNameFromDb = api.getSetting("servername");
			removeApi(api);
			if (serverNameFromDb != null && serverNameFromDb.length() > 0)
				realServerName = serverNameFromDb;
		}catch(Exception e){}
		String uri = "";
		try{
			HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
			uri = request.getRequestURI();
			// For an absolute URI containing "//", everything before the first slash after the
			// host is dropped; with no such slash the path becomes empty.
			int index = uri.indexOf("//");
			if (index != -1){
				index = uri.indexOf('/', index + 2);
				if (index != -1){
					uri = uri.substring(index);
				}else uri = "";
			}
			
		}catch(Exception e){}
		if (uri == null){
			uri = "";
		}
		int lastLoc = uri.lastIndexOf('/');
		if (lastLoc != -1) uri=uri.substring(0, lastLoc);

    	String urlPath = scheme+"://"+realServerName;
		// The port is omitted only for the default pairs, http with 80 and https with 443.
		if ( (!scheme.equalsIgnoreCase("http") || serverPort != 80) && (!scheme.equalsIgnoreCase("https") || serverPort != 443)){
	    	urlPath += ":"+serverPort;
		}
		urlPath += uri;
		return urlPath;
	}

	/**
	 * Double quotes become single quotes, & becomes &#38; and < becomes &lt;; & is handled first
	 * so the & inside &lt; is not escaped again.
	 */
	public static String makeHtmlCompatible(String source){
		if (source == null) return "";
		source = source.replace('"', '\'');
		source = replace(source, "&", "&#38;");
		source = replace(source, "<", "&lt;");
		return source;
	}
	/**
	 * HTML also turns each \n into <br /> and drops \r, so "a<b\r\nc" gives "a&lt;b<br />c".
	 * REALHTML leaves < intact but converts line breaks the same way. Any other code behaves like
	 * the one-argument version.
	 */
	public static String makeHtmlCompatible(String source, int code){
		if (source == null) return "";

		source = source.replace('"', '\'');
		source = replace(source, "&", "&#38;");
		if (code != REALHTML) source = replace(source, "<", "&lt;");
		if (code == HTML || code == REALHTML){
			int loc = -1;
			while((loc = source.indexOf('\n')) != -1)
				source = source.substring(0, loc) + "<br />" + source.substring(loc+1);
			while((loc = source.indexOf('\r')) != -1)
				source = source.substring(0, loc) + source.substring(loc+1);
		}

		return source;
	}

	/**
	 * Replaces every occurrence and resumes after the inserted text, so a replacement containing
	 * the search string is not rescanned; "a&b" with "&" to "&#38;" gives "a&#38;b". A null
	 * argument returns source unchanged.
	 */
	public static String replace(String source, String stringToReplace, String replacement){
		if (source == null || stringToReplace == null || replacement == null) return source;

		int loc = -1, startLoc = 0;
		while((loc = source.indexOf(stringToReplace, startLoc)) != -1){
			source = source.substring(0, loc) + replacement + source.substring(loc+stringToReplace.length());
			startLoc = loc + replacement.length();
		}
		return source;
	}

	/**
	 * Only undoes the line-break step: each <br /> becomes \n, while entity escapes stay as they
	 * are.
	 */
	public static String convertBrs(String source){
		//Opposite of the make html compatible
		if (source == null) return "";
		int loc = -1;
		while ( (loc = source.indexOf("<br />")) != -1){
			source = source.substring(0, loc) + "\n" + source.substring(loc + "<br />".length());
		}
		return source;
	}

	public static String resolveLinks(String source){
		if (source == null || source.length() == 0) return "";
		int i = 0;
		boolean lastDotted = false;
		String word = "";
		char currentChar, lastChar = ' ';
		while(i < source.length()){
			currentChar = source.charAt(i);
			if (currentChar == ' ' || currentChar == '\r' || currentChar == '\n' || currentChar == '<' || currentChar == ',' || currentChar == ';' || currentChar == '\'' || currentChar == '\"' || (currentChar == '.' && lastDotted)){
				int prevLen = source.length();
				source = doResolve(source, word, i);
				// The index is shifted by the length the anchor added, so scanning resumes at the
				// delimiter and not inside the inserted markup.
				i += (source.length() - prevLen);
				word = "";
				lastDotted = false;
			}else if(currentChar == '>'){
				word = "";
				lastDotted = false;
			}else{
				word += currentChar;
				if (currentChar == '/' && lastChar != '/'){
					if (i + 1 >= source.length() || source.charAt(i+1) != '/') lastDotted = true;
				}
			}
			lastChar = currentChar;
			i++;
		}//end while
		return doResolve(source, word, source.length());
	}

	/**
	 * loc is the index just past the word, so the word occupies source positions loc-word.length()
	 * up to loc and is replaced there.
	 */
	private static String doResolve(String string, String word, int loc){
		if (word.length() == 0) return string;
		String upperWord = word.toUpperCase();
		if (upperWord.startsWith("HTTP://") || upperWord.startsWith("FTP://") || upperWord.startsWith("HTTPS://")){
			String newWord = "<a href='" + word + "'>" + word + "</a>";
			string = string.substring(0, loc-word.length()) + newWord + string.substring(loc);
		}else if (upperWord.startsWith("WWW.")){
			String newWord = "<a href='http://" + word + "'>" + word + "</a>";
			string = string.substring(0, loc-word.length()) + newWord + string.substring(loc);
		}
		return string;
	}

	public String getOption(){ return fOption;}
	public void setOption(String text){ fOption = text;}

	public int doEndTag() throws JspTagException{
		return EVAL_PAGE;
	}

	/**
	 * dontsendtoresponsibles=on wins over sendtoresponsibles=on; otherwise mail is sent unless the
	 * user's flags contain the action bit, so flags 4 with action 4 gives false.
	 */
	protected boolean sendNotification(DbApi session, Users currentUser, int action) throws RemoteException{
		String dontSend = pageContext.getRequest().getParameter("dontsendtoresponsibles");
		String send = pageContext.getRequest().getParameter("sendtoresponsibles");
		if (dontSend != null && dontSend.equalsIgnoreCase("on")) return false;
		if (send != null && send.equalsIgnoreCase("on")) return true;
		Integer flags = currentUser.getFlags();
		if (flags == null || (flags.intValue() & action) == 0) return true;
		return false;
	}

	/**
	 * notifyreporter=on is checked before dontnotifyreporter=on; otherwise the result is 1 only
	 * when the user's flags contain the action bit, the opposite sense to sendNotification.
	 */
	protected int notifyReporter(DbApi session, Users currentUser, int action) throws RemoteException{
		String doNotify = pageContext.getRequest().getParameter("notifyreporter");
		String dontNotify = pageContext.getRequest().getParameter("dontnotifyreporter");

		if (doNotify != null && doNotify.equalsIgnoreCase("on")) return (action == 32) ? 1 : 1;
		if (dontNotify != null && dontNotify.equalsIgnoreCase("on")) return 0;
		Integer flags = currentUser.getFlags();
		if (flags == null || (flags.intValue() & action) == 0) return 0;
		return (action == 32) ? 1 : 1;
	}


	protected static InitialContext getInitialContext() throws NamingException{
	    return NethraHelper.getInitialContext(); 
	}

    protected static DbApi getDbApi()throws RemoteException{
	    return NethraHelper.getDbApi();
    }

	protected static void removeApi(DbApi api){
		NethraHelper.removeApi(api);
	}

	/**
	 * Returns -1 when there is no session or it holds no "usid" entry.
	 */
	protected Integer getCurrentUserId(){
		int id = -1;
		Hashtable params = getCurrentSession();
		if (params != null){
			Integer value = (Integer)params.get("usid");
			if (value != null) id = value.intValue();
		}
		return new Integer(id);
	}
	/** True for an administrator (user type 1) or a manager (right 0x8000) of the project. */
	protected boolean managesProject(DbApi api, Integer projectId) throws RemoteException{
		return api.getUser(getCurrentUserId()).getType().intValue() == 1 || (api.getAccessRight(getCurrentUserId(), projectId) & 0x8000) != 0;
	}
	/**
	 * With a session, its "uslan" entry is returned as is, possibly null; without one, the cached
	 * or freshly read system language is returned.
	 */
	protected Integer getUserLanguage(){
		Hashtable params = getCurrentSession();
		if (params != null){
			return (Integer)params.get("uslan");
		}else{
			if (systemLanguage != null) return systemLanguage;
			try{
				DbApi api = getDbApi();
				String value = api.getSetting("systemlanguage");
				removeApi(api);
				systemLanguage = new Integer(value);
				return systemLanguage;
			}catch(Exception e){ System.out.println("Couldn't get system language" + e.getMessage()); return new Integer(1);}
		}
	}

	protected void setUserLanguage(Integer languageID){
		Hashtable params = getCurrentSession();
		if (params != null) params.put("uslan", languageID);
	}

	protected Hashtable getCurrentSession(){
		// The sid page attribute takes precedence over the sid request parameter.
		String sid = (String)pageContext.getAttribute("sid");
		if (sid==null) sid = pageContext.getRequest().getParameter("sid");
		if (sid == null) return null;
		return SessionManager.getSessionParameters(sid);
	}

	/**
	 * Subtracts the zone and daylight offset valid at the call from the current time, then formats
	 * the result in the default zone, which yields the GMT calendar date as MM/dd/yyyy. At 01:30
	 * local time in a +2 zone this gives the previous day.
	 */
	public static String getCurrentGMTDate(){
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		int timeZoneOffset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
		Date date = new Date();
		Date newDate = new Date(date.getTime() - timeZoneOffset);
		return formatter.format(newDate);
	}
	
	/**
	 * Same shift as getCurrentGMTDate, but the formatted result includes hours and minutes as
	 * MM/dd/yyyy HH:mm.
	 */
	public static String getGMTDateTime(){
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		int timeZoneOffset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm");
		java.util.Date date = new java.util.Date();
		java.util.Date newDate = new java.util.Date(date.getTime() - timeZoneOffset);
		return formatter.format(newDate);
	}
}
