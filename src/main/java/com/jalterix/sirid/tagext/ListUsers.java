/*
 * Supplies a JSP body tag that loops over user records and exposes each one's fields as page
 * attributes. doStartTag chooses which users to list. Type-1 users, or any user with the listall
 * option, get every user; other users get the distinct staff members of every project. For type-1
 * users it then narrows the list by a name prefix taken from the option, sorts by name and sets
 * the attributes for the current index. getData and setLoopAttributes drive the inherited loop
 * through the users field. getAlphas and getUsers work on their own, returning enabled users
 * sorted by name and their distinct first letters.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Project;
import com.jalterix.sirid.dbapi.eb.Staffmember;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.util.LanguageManager;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Collections;
import java.util.Vector;

import javax.servlet.jsp.JspTagException;

public class ListUsers extends BasicBodyTagSupport {

	/**
	 * Filled by doStartTag and reordered in place by filterUsers and sortUsers; null or empty
	 * makes setLoopAttributes publish placeholder values.
	 */
	private Users[] users = null;

	/**
	 * Set in doStartTag and read by setLoopAttributes to localise the user type label.
	 */
	private Integer userLanguage;

	protected Object[] getData() {
		return users;
	}
	
	protected void setLoopAttributes() {
		// With no users the attributes are still defined, with -1 as the id and empty strings, so
		// the page can reference them without a row.
		if (users == null || users.length == 0) {
			pageContext.setAttribute("userid", new Integer(-1));
			pageContext.setAttribute("userloginname", "");
			pageContext.setAttribute("username", "");
			pageContext.setAttribute("usercompany", "");
			pageContext.setAttribute("usertype", new Integer(0));
			pageContext.setAttribute("userlanguage", new Integer(1));
			pageContext.setAttribute("userstreetaddress", "");
			pageContext.setAttribute("usercity", "");
			pageContext.setAttribute("usercountry", "");
			pageContext.setAttribute("userdisabled", new Integer(0));
		} else {
			try {
				pageContext.setAttribute("userid", users[index].getId());
				pageContext.setAttribute("userloginname", users[index].getLoginname());
				pageContext.setAttribute("username", users[index].getName());
				pageContext.setAttribute("usercompany", users[index].getCompany());
				pageContext.setAttribute("usertype", users[index].getType());
				// Type 1 gets the administrator label and every other type the normal one, looked
				// up in the viewer's language rather than the listed user's.
				if (users[index].getType().intValue() == 1) {
					pageContext.setAttribute("usertypestring", LanguageManager.getString(userLanguage, "userinfo", "administrator"));
				} else {
					pageContext.setAttribute("usertypestring", LanguageManager.getString(userLanguage, "userinfo", "normal"));
				}
				pageContext.setAttribute("userlanguage", users[index].getLanguage());
				pageContext.setAttribute("userstreetaddress", users[index].getStreetaddress());
				pageContext.setAttribute("usercity", users[index].getCity());
				pageContext.setAttribute("usercountry", users[index].getCountry());
				pageContext.setAttribute("userdisabled", users[index].getDisabled());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}		

	/**
	 * Returns a two-element array: a Vector of distinct upper-cased first letters in the order met
	 * over the name-sorted users, then the sorted users themselves. Names Alice, Bob and Bill give
	 * the letters A and B once each. Returns null when getUsers yields no array.
	 */
	public Object[] getAlphas(Integer tableId) {

		// The list needs to be ordered alphabetically
		Users[] sortedUsers = getUsers(tableId, false);
		if (sortedUsers == null)
			return null;
		sortUsers(sortedUsers);
		
		Vector v = new Vector();
		try {
			for (int i = 0; i < sortedUsers.length; i++) {
				String entry = sortedUsers[i].getName();
				// Empty names contribute no letter.
				if (entry.length() > 0) {
					Character c = new Character(
							Character.toUpperCase(entry.charAt(0)));
					if (!v.contains(c)) {
						v.add(c);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new Object[] {v, sortedUsers};
	}

	public int doStartTag() throws JspTagException {

		clearError();
		
		// Get current user
		Integer userId = getCurrentUserId();
		userLanguage = getUserLanguage();
		
		// Check user's access rights
		boolean isAdmin = false;
		boolean listAll = false;
		// The listall option, in any case, makes every user visible even to non-admins and also
		// stops the name filter below.
		if (getOption() != null && getOption().equalsIgnoreCase("listall"))
			listAll = true;
		
		// Get users
		try {
			DbApi dbapi = getDbApi();
			Users user = dbapi.getUser(userId);
			if (user.getType().intValue() == 1)
				isAdmin = true;
			// Non-admins without listall see only users who are staff on some project, each user
			// id collected once across all projects' staff lists.
			if (!isAdmin && !listAll) {
				Vector usersV = new Vector();
				Project[] projects = dbapi.getProjects();
				if (projects != null) {
					for (int i=0; i<projects.length; i++) {
						Staffmember[] staff = dbapi.getStaff(projects[i].getId());
						if (staff != null) {
							for (int j=0; j<staff.length; j++) {
								if (!usersV.contains(staff[j].getUserid()))
									usersV.add(staff[j].getUserid());
							}
						}
					}
				}
				users = new Users[usersV.size()];
				for (int i=0; i<users.length; i++)
					users[i] = dbapi.getUser((Integer)usersV.elementAt(i));
			} else {
				users = dbapi.getUsers();
			}
			removeApi(dbapi);
		} catch (Exception e) {
			e.printStackTrace();
			setInternalErrorString("Couldn't list users: "+e.getMessage());
		}
		
		// On a failed or empty lookup, placeholder attributes are set and the body is skipped
		// before any filtering or sorting.
		if (users == null || users.length == 0) {
			setLoopAttributes();
			return SKIP_BODY; 
		}

		// Filter out users whose names don't start with the filter
		// unless the option is "listall"
		if (isAdmin && users != null) {
			if (getOption() != null && !getOption().equalsIgnoreCase("listall")) {
				filterUsers();
			}
		}

		// The list needs to be ordered alphabetically
		sortUsers(users);

		// Set attributes
		setLoopAttributes();

		// Filtering can leave nothing, so the count is checked again after the attributes are set.
		if (users == null || users.length == 0) {
			return SKIP_BODY; 
		} else {
			return EVAL_BODY_BUFFERED;
		}
	}
	
	/**
	 * Fetches all users and drops those whose disabled value is 2, building a new array only when
	 * something was dropped. On an exception the error string is set only if reportErrors is true,
	 * and the array as last assigned is returned, which is null if the fetch itself failed.
	 */
	public Users[] getUsers(Integer tableId, boolean reportErrors) {
		Users[] users = null;
		try {
			DbApi dbapi = getDbApi();
			users = dbapi.getUsers();
			Vector v = new Vector();
			for (int i=0; i<users.length; i++) {
				if (users[i].getDisabled().intValue() != 2) {
					v.add(users[i]);
				}
			}
			if (v.size() != users.length)
				users = (Users [])v.toArray(new Users[0]);
			removeApi(dbapi);
			return users;
		} catch (UndeclaredThrowableException e) {
			Throwable cause = e.getUndeclaredThrowable();
			if (reportErrors)
				setInternalErrorString(cause.getMessage());
			System.err.println(cause.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			if (reportErrors)
				setInternalErrorString(e.getMessage());
			System.err.println(e.getMessage());
		}
		return users;
	}
	
	/**
	 * Keeps users whose name begins with the option text, compared case-insensitively on the
	 * leading characters; names shorter than the option are dropped, and kept entries stay in
	 * their current order.
	 */
	public void filterUsers() {
		try {
			String filter = getOption();
			Vector resultVector = new Vector();
			for (int i=0; i<users.length; i++) {
				String s = users[i].getName();
				if (s.length() >= filter.length()) {
					if (s.substring(0, filter.length()).compareToIgnoreCase(filter) == 0) {
						resultVector.add(users[i]);
					}
				}
			}
			users = (Users[])resultVector.toArray(new Users[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sorts the array in place: each user is wrapped in an EBHolder keyed on its name, the holders
	 * are put through Collections.sort, and the users are written back slot by slot. Null or empty
	 * input is left alone.
	 */
	public void sortUsers(Users[] s) {
		try {
			if (s == null || s.length == 0)
				return;
			Vector sortedVector = new Vector(s.length);
			for (int i=0; i<s.length; i++) {
				sortedVector.add(new EBHolder(s[i].getName(), s[i]));
			}
			Collections.sort(sortedVector);
			for (int i=0; i<s.length; i++) {
				s[i] = (Users)((EBHolder)sortedVector.elementAt(i)).getObject();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
