/*
 * Supplies a JSP body tag that lists the bugs of one project version and exposes each bug's fields
 * as page attributes. doStartTag takes the version id from the option or the versionid request
 * parameter and checks the viewer's access to that version's project. It then loads the bugs,
 * drops fixed ones unless fixed is set, and drops unrelated ones when read access is limited.
 * Finally it builds categories and headResponsibles as arrays parallel to bugs. sortBugs reorders
 * all three together by the defaultcolumn attribute, and setLoopAttributes reads them at the
 * inherited index, so they must keep the same length and order.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Bug;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.NethraHelper;

import java.util.Collections;
import java.util.Vector;

import javax.servlet.jsp.JspTagException;

public class ListVersionBugs extends BasicBodyTagSupport {

	/**
	 * Entry i of bugs, categories and headResponsibles always describes the same bug.
	 */
	private Bug[] bugs = null;
	/**
	 * One HTML fragment per bug, made of escaped names joined by <br />; empty when the bug has
	 * none or the lookup failed.
	 */
	private String[] headResponsibles = null;
	/**
	 * Category name per bug; empty when the bug's category is null or -1 or its lookup failed.
	 */
	private String[] categories = null;
	
	/**
	 * When false, doStartTag removes bugs that NethraHelper.isFixed reports as fixed.
	 */
	private boolean fixed = false;
	/**
	 * Offset taken from the database and passed to NethraHelper.adjustTime when formatting the add
	 * and modify dates.
	 */
	private int offsetMillis = 0;
	private String dateFormat = "";
	private Integer userLanguage;

	public Boolean getFixed() {
		return new Boolean(fixed);
	}

	/**
	 * A null argument leaves the current value unchanged.
	 */
	public void setFixed(Boolean newfixed) {
		if (newfixed != null)
			this.fixed = newfixed.booleanValue();
	}
	
	protected Object[] getData() {
		return bugs;
	}
		
	protected void setLoopAttributes() {
		if (bugs == null || bugs.length == 0) {
			pageContext.setAttribute("bugid", new Integer(-1));
			pageContext.setAttribute("bugreporterid", new Integer(-1));
			pageContext.setAttribute("bugprojectversionid", new Integer(-1));
			pageContext.setAttribute("bugtitle", "");
			pageContext.setAttribute("bugcategory", "");
			pageContext.setAttribute("bugadddate", "");
			pageContext.setAttribute("bugmodifydate", "");
			pageContext.setAttribute("bugstatus", new Integer(-1));
			pageContext.setAttribute("bugstatustext", "");
			pageContext.setAttribute("bugpriority", new Integer(-1));
			pageContext.setAttribute("bugprioritytext", "");
			pageContext.setAttribute("bugdeadline", "");
			pageContext.setAttribute("bugheadresponsibles", "");
		} else {
			try {
				pageContext.setAttribute("bugid", bugs[index].getId());
				pageContext.setAttribute("bugreporterid", bugs[index].getUserid());
				pageContext.setAttribute("bugprojectversionid", bugs[index].getProjectversionid());
				String title = bugs[index].getTitle();
				// Titles longer than 21 characters are cut to their first 20 plus an ellipsis for
				// bugshorttitle, so a 25-character title becomes 23; bugtitle always gets the full
				// text.
				String shortTitle = title;
				if (title.length()>21) {
					shortTitle = title.substring(0,20)+"...";
				}
				pageContext.setAttribute("bugtitle", title);
				String category = categories[index];
				// An empty category becomes a non-breaking space entity, so the page always
				// receives some content for the cell.
				if (category == null || category.length() == 0)
					category = "&nbsp;";
				pageContext.setAttribute("bugcategory", category);
				pageContext.setAttribute("bugshorttitle", shortTitle);
				String adddate = bugs[index].getAdddate();
				pageContext.setAttribute("bugadddate", NethraHelper.adjustTime(adddate, dateFormat, offsetMillis, false));
				String modifydate = bugs[index].getModifydate();
				pageContext.setAttribute("bugmodifydate", NethraHelper.adjustTime(modifydate, dateFormat, offsetMillis, false));
				Integer status = bugs[index].getStatus();
				pageContext.setAttribute("bugstatus", status);
				String statusText = NethraHelper.bugStatusToText(status, userLanguage);
				pageContext.setAttribute("bugstatustext", statusText);
				Integer priority = bugs[index].getPriority();
				pageContext.setAttribute("bugpriority", priority);
				String priorityText = NethraHelper.bugPriorityToText(priority, userLanguage);
				pageContext.setAttribute("bugprioritytext", priorityText);
				// The deadline only goes through setDateFormat, without the time offset applied to
				// the add and modify dates.
				pageContext.setAttribute("bugdeadline", NethraHelper.setDateFormat(bugs[index].getDeadline(), dateFormat));
				pageContext.setAttribute("bugheadresponsibles", headResponsibles[index]);
			} catch (Exception e) {
			}
		}
	}

	public int doStartTag() throws JspTagException {

		Integer versionId = null;
		// Cleared first so bugs from an earlier run are not reused when this run exits early.
		bugs = null;
		
		try {
			// The option is tried as the version id first; the versionid request parameter is used
			// only when the option is missing or not an integer.
			versionId = new Integer(getOption());
		} catch (Exception e) {
		}
			
		if (versionId == null) {
			String value = pageContext.getRequest().getParameter("versionid");
			try {
				versionId = new Integer(value);
			} catch (Exception e) {
			}
		}
		if (versionId == null) {
			setLoopAttributes();
			return SKIP_BODY;
		}
		userLanguage = getUserLanguage();
		try {
			DbApi dbapi = getDbApi();
			this.dateFormat = dbapi.getSetting("dateformat");
			Integer projectId = dbapi.getProjectVersion(versionId).getProjectid();
			
			// Check access right (admin)
			Integer userId = getCurrentUserId();
			Users user = dbapi.getUser(userId);
			boolean isAdmin = (user.getType().intValue() == 1);
			// Type-1 users skip the lookup and accessRight stays -1, but isAdmin alone already
			// grants both read flags.
			int accessRight = -1;
			if (!isAdmin)
				accessRight = dbapi.getAccessRight(getCurrentUserId(), projectId);
			// Bit 4 of the access value sets canReadAll and bit 0x20000 sets canReadBugs; with
			// neither, bugs stays null and the tag skips its body.
			boolean canReadAll = isAdmin || ((accessRight & 4) != 0);
			boolean canReadBugs = canReadAll || ((accessRight & 0x20000) != 0);
			if (canReadBugs) 
				bugs = dbapi.getVersionBugs(versionId);
			offsetMillis = dbapi.getTimeOffsetMillis();
			if (bugs != null) {
				// If the list doesn't contain fixed bugs, they need to be removed
				if (!fixed) {
					// Fixed bugs are removed before the access filter, keeping the original order.
					Vector v = new Vector();
					for (int i=0; i<bugs.length; i++) {
						if (!NethraHelper.isFixed(bugs[i].getStatus())) {
							v.add(bugs[i]);
						}
					}
					bugs = (Bug[])v.toArray(new Bug[0]);
				}
				// With only bug-level read access, a bug is kept only when
				// RestrictedAccess.isUserRelatedToBug accepts it for the viewer's related users.
				if (!canReadAll) {
					Integer[] relatedUsers = RestrictedAccess.getUserRelatedUsers(
							dbapi, getCurrentUserId());
					Vector v = new Vector();
					for (int i=0; i<bugs.length; i++) {
						if (RestrictedAccess.isUserRelatedToBug(dbapi,
								relatedUsers, bugs[i].getId()))
							v.add(bugs[i]);
					}
					bugs = (Bug[])v.toArray(new Bug[0]);
				}
					
				// Fetch bug categories
				categories = new String[bugs.length];
				// Built after both filters so index i matches bugs[i]; a failed lookup leaves an
				// empty name for that bug instead of aborting the list.
				for (int i=0; i<bugs.length; i++) {
					String value = "";
					Integer categoryId = bugs[i].getCategory();
					if (categoryId != null && categoryId.intValue() != -1) {
						try {
							value = dbapi.getTypedSetting(categoryId).getName();
						} catch (Exception e) {}
					}
					categories[i] = value;
				}

				// Fetch head responsibles
				headResponsibles = new String[bugs.length];
				for (int i=0; i<bugs.length; i++) {
					String value = "";
					Integer bugId = bugs[i].getId();
					try {
						Users[] users = dbapi.getBugHeadResponsibles(bugId);
						for (int j=0; j<users.length; j++) {
							if (value.length() > 0)
								value = value+"<br />";
							// Names are escaped because the joined value is HTML: responsibles A&B
							// and C give A&amp;B<br />C.
							value = value+escapeHtml(users[j].getName());
						}
					} catch (Exception e) {}
					headResponsibles[i] = value;
				}				
			}
			
			// Sort the bugs here
			sortBugs();
			
			removeApi(dbapi);
		} catch (Exception e) {
			// Any failure while loading publishes the empty placeholders and skips the body.
			setLoopAttributes();
			return SKIP_BODY;
		}
		// Set attributes
		setLoopAttributes();

		if (bugs == null || bugs.length == 0) {
			return SKIP_BODY;
		} else {
			return EVAL_BODY_BUFFERED;
		}
	}

	/**
	 * Replaces the five HTML-significant characters with entities and returns null for null, so
	 * O'Neil <x> becomes O&#39;Neil &lt;x&gt;.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public void sortBugs() {
		try {
			if (bugs==null || bugs.length==0)
				return;
			// The sort column is found in any scope through findAttribute and defaults to bugid
			// when absent or empty; an unrecognised name leaves every key empty.
			String column = (String)pageContext.findAttribute("defaultcolumn");
			if (column == null || column.length() == 0)
				column = "bugid";
			Vector sortedVector = new Vector(bugs.length);
			for (int i=0; i<bugs.length; i++) {
				String key = "";
				// If sorting by bug id, zero-pad should be done...
				if (column.equalsIgnoreCase("bugid")) {
					// Ids are left-padded to eight digits so comparing the keys as text follows
					// numeric order: 42 becomes 00000042 and sorts before 00000100, whereas
					// unpadded 42 would come after 100.
					key=bugs[i].getId()+"";
					while (key.length() < 8) {
						key = "0"+key;
					}
				} else if (column.equalsIgnoreCase("bugpriority")) {
					key=bugs[i].getPriority()+"";
				} else if (column.equalsIgnoreCase("bugtitle")) {
					key=bugs[i].getTitle();
				} else if (column.equalsIgnoreCase("bugadddate")) {
					key=NethraHelper.dateToYyyyMmDd(bugs[i].getAdddate(), true);
				} else if (column.equalsIgnoreCase("bugstatus")) {
					key=bugs[i].getStatus()+"";
				} else if (column.equalsIgnoreCase("bugmodifydate")) {
					key=NethraHelper.dateToYyyyMmDd(bugs[i].getModifydate(), true);
				} else if (column.equalsIgnoreCase("bugdeadline")) {
					key=NethraHelper.dateToYyyyMmDd(bugs[i].getDeadline(), false);
				} else if (column.equalsIgnoreCase("bugcategory")) {
					key=categories[i];
				} else if (column.equalsIgnoreCase("bugheadresponsibles")) {
					key=headResponsibles[i];
				}
				// Each bug travels with its category and head responsibles, so all three arrays
				// are rewritten in the same sorted order.
				sortedVector.add(new EBHolder(key, new Object[] {bugs[i], categories[i], headResponsibles[i]}));
			}
			Collections.sort(sortedVector);
			for (int i=0; i<bugs.length; i++) {
				Object[] objs = (Object[])((EBHolder)sortedVector.elementAt(i)).getObject();
				bugs[i] = (Bug)objs[0];
				categories[i] = (String)objs[1];
				headResponsibles[i] = (String)objs[2];
			}
		} catch (Exception e) {
		}
	}
}
