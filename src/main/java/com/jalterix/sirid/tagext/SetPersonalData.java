/*
 * Saves the current user's profile from request parameters. Outside the demo version it reads
 * language, company, street, city, country and expertise, and escapes the text fields with
 * makeHtmlCompatible. It gathers numbered e-mail and GSM entries through getAddresses, updates the
 * user record and the session language, and stores the contacts. Errors go to the tag's error
 * string, and the body is always included.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.LicenseManager;

import java.util.Vector;

import javax.servlet.jsp.JspException;

public class SetPersonalData
	extends BasicTagSupport
{
	public int doStartTag() throws JspException {
		if (LicenseManager.isDemoVersion()) {
			setErrorString("demo_limitation");
			return EVAL_BODY_INCLUDE;
		}
		clearError();
		// Language defaults to 1 when the parameter is missing or not an integer: new Integer
		// throws and the empty catch keeps the default.
		Integer language = new Integer(1);
		try {
			language = new Integer(pageContext.getRequest().getParameter("language"));
		}
		catch (java.lang.Exception ex) {}
		String company = pageContext.getRequest().getParameter("company");
		String street = pageContext.getRequest().getParameter("streetaddress");
		String city = pageContext.getRequest().getParameter("city");
		String country = pageContext.getRequest().getParameter("country");
		String expertise = pageContext.getRequest().getParameter("areaofexpertise");
		String smartcompany = makeHtmlCompatible(company);
		String smartstreet = makeHtmlCompatible(street);
		String smartcity = makeHtmlCompatible(city);
		String smartcountry = makeHtmlCompatible(country);
		String smartexpertise = makeHtmlCompatible(expertise);
		Vector emailaddresses = getAddresses("useremail");
		Vector gsmnumbers = getAddresses("usergsm");
		try {
			DbApi api = getDbApi();
			Users user = null;
			user = api.getUser(getCurrentUserId());
			user.setStreetaddress(smartstreet);
			user.setCity(smartcity);
			user.setCountry(smartcountry);
			user.setCompany(smartcompany);
			user.setAreaofexpertise(smartexpertise);
			user.setLanguage(language);
			setUserLanguage(language);
			api.setUserContacts(getCurrentUserId(), emailaddresses, gsmnumbers);
			removeApi(api);
		}
		catch (java.lang.Exception ex) {
			setInternalErrorString(ex.getMessage());
		}
		return EVAL_BODY_INCLUDE;
	}

	/**
	 * Reads prefix1, prefix2 and so on until the first absent index. Each trimmed, escaped value
	 * is paired with a flag from prefixextrainfoN that is true only for "on". Example:
	 * useremail1=a, useremail2=" ", useremail3=b gives [a,false] and [b,false].
	 */
	private Vector getAddresses(String prefix) {
		String addy;
		int i = 1;
		Vector addresses = new Vector();
		String address = null;
		while ((address = pageContext.getRequest().getParameter(prefix + i)) != null) {
			addy = makeHtmlCompatible(address);
			String extrainfostr = pageContext.getRequest().getParameter(prefix + "extrainfo" + i);
			if (extrainfostr == null) extrainfostr = "off";
			Boolean extrainfo = (extrainfostr.equalsIgnoreCase("on") ? new Boolean(true) : new Boolean(false));
			// The index advances before the blank check; otherwise continue would re-read the same
			// blank entry forever.
			i++;
			addy = addy.trim();
			if (addy.length() == 0) continue;
			Object[] addressinfo = new Object[2];
			addressinfo[0] = addy;
			addressinfo[1] = extrainfo;
			addresses.add(addressinfo);
		}
		return addresses;
	}
}
