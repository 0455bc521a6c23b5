/*
 * Lists the current user's bugs as a JSP body tag. doStartTag works out a project id, fetches the
 * bugs through DbApi and drops bugs whose project has flag bit 1 set. For each kept bug it builds
 * a project name, a version name and a category name, held in three string arrays that run
 * parallel to the bug array. sortBugs then reorders all four arrays together by the
 * "defaultcolumn" attribute. setLoopAttributes publishes the row at the inherited index as page
 * attributes, so the four arrays must keep equal length and matching order.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Bug;
import com.jalterix.sirid.dbapi.eb.Project;
import com.jalterix.sirid.dbapi.eb.Projectversion;
import com.jalterix.sirid.util.NethraHelper;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.jsp.JspTagException;

public class ListUserBugs extends BasicBodyTagSupport {

	/**
	 * Tag attribute naming the project to list; -1, zero or a negative value counts as unset in
	 * doStartTag.
	 */
	private Integer projectid;

	public Integer getProjectid() {
		return projectid;
	}

	public void setProjectid(Integer projectid) {
		this.projectid = projectid;
	}

	/**
	 * Filtered, sorted bugs; the three arrays below hold the names for the bug at the same
	 * position.
	 */
	private Bug[] bugs = null;

	private String[] projectnames = null;

	private String[] projectversions = null;

	private String[] categories = null;

	/**
	 * Read from DbApi in doStartTag and used only when setLoopAttributes formats dates for
	 * display.
	 */
	private int offsetMillis = 0;

	private String dateFormat = "";

	private Integer userLanguage;

	/**
	 * Constructor.
	 */
	public ListUserBugs() {
		super();
	}

	protected Object[] getData() {
		return bugs;
	}

	protected void setLoopAttributes() {
		// With no rows, each attribute still gets a placeholder (-1 or "") so the page finds every
		// name it references.
		if (bugs == null || bugs.length == 0) {
			pageContext.setAttribute("bugid", new Integer(-1));
			pageContext.setAttribute("bugreporterid", new Integer(-1));
			pageContext.setAttribute("bugprojectversionid", new Integer(-1));
			pageContext.setAttribute("bugprojectversion", "");
			pageContext.setAttribute("bugprojectname", "");
			pageContext.setAttribute("bugtitle", "");
			pageContext.setAttribute("bugcategory", "");
			pageContext.setAttribute("bugadddate", "");
			pageContext.setAttribute("bugsortableadddate", "");
			pageContext.setAttribute("bugmodifydate", "");
			pageContext.setAttribute("bugsortablemodifydate", "");
			pageContext.setAttribute("bugstatus", new Integer(-1));
			pageContext.setAttribute("bugstatustext", "");
			pageContext.setAttribute("bugpriority", new Integer(-1));
			pageContext.setAttribute("bugprioritytext", "");
			pageContext.setAttribute("bugdeadline", "");
		} else {
			try {
				// index comes from the base class and selects one row across all four parallel
				// arrays.
				pageContext.setAttribute("bugid", bugs[index].getId());
				pageContext.setAttribute("bugreporterid", bugs[index]
						.getUserid());
				pageContext.setAttribute("bugprojectversionid", bugs[index]
						.getProjectversionid());
				pageContext.setAttribute("bugprojectversion",
						projectversions[index]);
				pageContext.setAttribute("bugprojectname", projectnames[index]);
				pageContext.setAttribute("bugtitle", bugs[index].getTitle());
				String category = categories[index];
				if (category == null || category.length() == 0) {
					category = "&nbsp;"; // so that it displays something even
											// when empty.
				}
				pageContext.setAttribute("bugcategory", category);

				// Each date is published twice: shifted by offsetMillis and formatted with
				// dateFormat for display, and converted from the raw value into a sortable form.
				String dateAdded = bugs[index].getAdddate();
				dateAdded = NethraHelper.adjustTime(dateAdded, dateFormat,
						offsetMillis, false);
				pageContext.setAttribute("bugadddate", dateAdded);
				pageContext.setAttribute("bugsortableadddate",
						NethraHelper.dateToYyyyMmDd(bugs[index].getAdddate(),
								true));
				String dateModified = bugs[index].getModifydate();
				dateModified = NethraHelper.adjustTime(dateModified,
						dateFormat, offsetMillis, false);
				pageContext.setAttribute("bugmodifydate", dateModified);
				pageContext.setAttribute("bugsortablemodifydate",
						NethraHelper.dateToYyyyMmDd(bugs[index].getModifydate(),
								true));
				Integer statusNumber = bugs[index].getStatus();
				pageContext.setAttribute("bugstatus", statusNumber);
				String status = NethraHelper.bugStatusToText(statusNumber,
						userLanguage);
				pageContext.setAttribute("bugstatustext", status);
				statusNumber = bugs[index].getPriority();
				pageContext.setAttribute("bugpriority", statusNumber);
				status = NethraHelper.bugPriorityToText(statusNumber,
						userLanguage);
				pageContext.setAttribute("bugprioritytext", status);
				pageContext.setAttribute("bugdeadline", NethraHelper
						.setDateFormat(bugs[index].getDeadline(), dateFormat));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * @see javax.servlet.jsp.tagext.Tag#doStartTag()
	 */
	public int doStartTag() throws JspTagException {
		// A missing option, or any value other than "true" in any letter case, passes false to
		// getUserBugs.
		boolean running = (getOption() != null && getOption()
				.equalsIgnoreCase("true")) ? true : false;
		Integer userid = getCurrentUserId();
		userLanguage = getUserLanguage();
		Integer projid = null;
		projid = getProjectid();
		// An attribute of -1 counts as unset so the request parameter is tried next; a missing or
		// non-numeric parameter throws inside the try and leaves projid null.
		if ((projid != null) && (projid.intValue() == -1)) {
			projid = null;
		}
		if (projid == null) {
			try {
				projid = new Integer(pageContext.getRequest().getParameter(
						"projectid"));
			} catch (Exception e) {
			}
		}
		// Zero and negative ids from either source end as null, e.g. a request with projectid=0.
		if ((projid != null) && (projid.intValue() <= 0)) {
			projid = null;
		}
		DbApi api;
		try {
			api = getDbApi();
			offsetMillis = api.getTimeOffsetMillis();
			dateFormat = api.getSetting("dateformat");
			bugs = api.getUserBugs(userid, projid, new Boolean(running));
			Vector cats = new Vector();
			String vn = "";
			String pn = "";
			String cn = "";
			Hashtable vn_table = new Hashtable(); // versionid->versionname
			Hashtable pn_table = new Hashtable(); // versionid->projectname
			Hashtable cn_table = new Hashtable(); // categoryid->categoryname
			final Vector pns = new Vector();
			final Vector vns = new Vector();
			final Vector purgeVector = new Vector();
			Integer c;
			// Version and category names are cached in the tables so each id is fetched once per
			// call. A skipped version is stored in vn_table but not in pn_table, which lets the
			// check below skip its later bugs without another query.
			for (int i = 0; bugs != null && i < bugs.length; i++) {
				Integer v = bugs[i].getProjectversionid();
				vn = (String) vn_table.get(v);
				pn = (String) pn_table.get(v);
				// A known version without a project name belongs to a skipped project.
				if (vn != null && pn == null) {
					continue;
				}
				if (vn == null) {
					Projectversion pv = api.getProjectVersion(v);
					vn = pv.getVersion();
					vn_table.put(v, vn);
					Project p = api.getProject(pv.getProjectid());
					Integer flags = p.getFlags();
					// Example: flags 3 gives 3 & 1 = 1 and the bug is skipped; flags 2 gives 0 and
					// null flags skip the test, so both are kept.
					if (flags != null && (flags.intValue() & 1) == 1) {
						continue; // Skip versions of projects with flag bit 1 set.
					}
					pn = p.getName();
					pn_table.put(v, pn);
				}
				c = bugs[i].getCategory();
				// A null category or -1 means no category. It becomes "" and is later shown as
				// &nbsp;.
				if (c == null || c.intValue() == -1) {
					cn = "";
				} else {
					cn = (String) cn_table.get(c);
					// A failed lookup yields "" and is not cached, so it is tried again for the
					// next bug with that category.
					if (cn == null) {
						try {
							cn = api.getTypedSetting(c).getName();
							cn_table.put(c, cn);
						} catch (Exception e) {
							cn = "";
						}
					}
				}
				cats.add(cn);
				pns.add(pn);
				vns.add(vn);
				// Only bugs that get this far are added, and all four vectors grow together, which
				// keeps them aligned.
				purgeVector.add(bugs[i]);
			}
			// The arrays are replaced only when the fetch returned an array; otherwise bugs stays
			// null and the body is skipped.
			if (bugs != null) {
				this.bugs = (Bug[]) purgeVector.toArray(new Bug[] {});
				this.projectnames = (String[]) pns.toArray(new String[] {});
				this.projectversions = (String[]) vns.toArray(new String[] {});

				this.categories = (String[]) cats.toArray(new String[] {});
			}
			// Sorting must follow the rebuild because it reorders the four arrays by position.
			sortBugs();
			removeApi(api);
		} catch (Exception e) {
			System.out.println("Exception while retrieving user bugs: "
					+ e.getMessage());
			e.printStackTrace();
			this.setLoopAttributes();
			return SKIP_BODY;
		}
		setLoopAttributes();
		// No remaining bugs, including when every one was filtered out, means the body is not
		// evaluated.
		if (bugs == null || bugs.length == 0)
			return SKIP_BODY;
		return EVAL_BODY_TAG;
	}

	/**
	 * Custom sort function.
	 */
	public void sortBugs() {
		try {
			if (bugs == null || bugs.length == 0) {
				return;
			}
			// findAttribute searches the page, request, session and application scopes in turn; an
			// unset or empty value sorts by bug id.
			String column = (String) pageContext
					.findAttribute("defaultcolumn");
			if (column == null || column.length() == 0)
				column = "bugid";
			Vector vect = new Vector(bugs.length);
			String key;
			for (int i = 0; i < bugs.length; i++) {
				key = "";
				if (column.equalsIgnoreCase("bugid")) {
					key = "" + bugs[i].getId();
					// Pads the id to eight digits, e.g. 42 becomes 00000042, so ids up to eight
					// digits long compare as numbers when compared as strings.
					while (key.length() < 8) {
						key = "0" + key;
					}
				} else if (column.equalsIgnoreCase("bugpriority")) {
					key = "" + bugs[i].getPriority();
				} else if (column.equalsIgnoreCase("bugtitle")) {
					key = bugs[i].getTitle();
				} else if (column.equalsIgnoreCase("bugprojectname")) {
					key = projectnames[i];
				} else if (column.equalsIgnoreCase("bugprojectversion")) {
					key = projectversions[i];
				} else if (column.equalsIgnoreCase("bugcategory")) {
					key = categories[i];
				} else if (column.equalsIgnoreCase("bugadddate")) {
					key = NethraHelper.dateToYyyyMmDd(bugs[i].getAdddate(),
							true);
				} else if (column.equalsIgnoreCase("bugstatus")) {
					key = "" + bugs[i].getStatus();
				} else if (column.equalsIgnoreCase("bugmodifydate")) {
					key = NethraHelper.dateToYyyyMmDd(bugs[i].getModifydate(),
							true);
				} else if (column.equalsIgnoreCase("bugdeadline")) {
					key = NethraHelper.dateToYyyyMmDd(bugs[i].getDeadline(),
							false);
				}
				// An unrecognised column leaves every key "". Each holder carries the whole row so
				// the four arrays can be rewritten in sorted order below.
				vect.add(new EBHolder(key, new Object[] { bugs[i],
						projectnames[i], projectversions[i], categories[i] }));
			}
			Collections.sort(vect);
			// Rows are written back in place, so the arrays keep their length and stay aligned.
			for (int i = 0; i < bugs.length; i++) {
				Object[] row = (Object[]) ((EBHolder) vect.elementAt(i))
						.getObject();
				bugs[i] = (Bug) row[0];
				projectnames[i] = (String) row[1];
				projectversions[i] = (String) row[2];
				categories[i] = (String) row[3];
			}
		} catch (Exception e) {
		}
	}
}
