/*
 * Lists the current user's tasks as a JSP body tag, following the same steps as the bug listing.
 * doStartTag resolves a project id, fetches tasks through DbApi and skips tasks of projects with
 * flag bit 1 set. It builds project, version and category name arrays parallel to the task array.
 * sortTasks reorders the four arrays together by the "defaultcolumn" attribute. setLoopAttributes
 * publishes the row at the inherited index, so all four arrays must stay equal in length and
 * order.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Project;
import com.jalterix.sirid.dbapi.eb.Projectversion;
import com.jalterix.sirid.dbapi.eb.Task;
import com.jalterix.sirid.util.NethraHelper;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.jsp.JspTagException;

public class ListUserTasks extends BasicBodyTagSupport {

	/**
	 * Tag attribute naming the project to list; -1, zero or a negative value counts as unset.
	 */
	private Integer projectid;

	public Integer getProjectid() {
		return projectid;
	}

	public void setProjectid(Integer projectid) {
		this.projectid = projectid;
	}

	/**
	 * Filtered, sorted tasks; the three arrays below are indexed in step with this one.
	 */
	private Task[] tasks = null;

	private String[] projectnames = null;

	private String[] projectversions = null;

	private String[] categories = null;

	/**
	 * Read from DbApi in doStartTag and used only for the display forms of the dates.
	 */
	private int offsetMillis = 0;

	private String dateFormat = "";

	private Integer userLanguage;

	/**
	 * Constructor.
	 */
	public ListUserTasks() {
		super();
	}

	protected Object[] getData() {
		return tasks;
	}

	protected void setLoopAttributes() {
		// With no rows, placeholder values keep every attribute the page reads defined.
		if (tasks == null || tasks.length == 0) {
			pageContext.setAttribute("taskid", new Integer(-1));
			pageContext.setAttribute("taskreporterid", new Integer(-1));
			pageContext.setAttribute("tasktype", new Integer(-1));
			pageContext.setAttribute("taskprojectversionid", new Integer(-1));
			pageContext.setAttribute("taskprojectversion", "");
			pageContext.setAttribute("taskprojectname", "");
			pageContext.setAttribute("tasktitle", "");
			pageContext.setAttribute("taskcategory", "");
			pageContext.setAttribute("taskestimatedduration", "");
			pageContext.setAttribute("taskadddate", "");
			pageContext.setAttribute("tasksortableadddate", "");
			pageContext.setAttribute("taskmodifydate", "");
			pageContext.setAttribute("tasksortablemodifydate", "");
			pageContext.setAttribute("taskstatus", new Integer(-1));
			pageContext.setAttribute("taskstatustext", "");
			pageContext.setAttribute("taskimportance", new Integer(-1));
			pageContext.setAttribute("taskimportancetext", "");
			pageContext.setAttribute("taskdeadline", "");
		} else {
			try {
				// index comes from the base class and picks the same row in all four arrays.
				pageContext.setAttribute("taskid", tasks[index].getId());
				pageContext.setAttribute("taskreporterid", tasks[index]
						.getUserid());
				pageContext.setAttribute("tasktype", tasks[index].getTasktype());
				pageContext.setAttribute("taskprojectversionid", tasks[index]
						.getProjectversionid());
				pageContext.setAttribute("taskprojectversion",
						projectversions[index]);
				pageContext.setAttribute("taskprojectname",
						projectnames[index]);
				pageContext.setAttribute("tasktitle", tasks[index].getTitle());
				String category = categories[index];
				if (category == null || category.length() == 0) {
					category = "&nbsp;"; // so that it displays something even
											// when empty.
				}
				pageContext.setAttribute("taskcategory", category);
				Integer est_dur = tasks[index].getEstimated_duration();
				// A null duration becomes "", and any other value becomes its decimal text, e.g. 5
				// becomes "5".
				pageContext.setAttribute("taskestimatedduration", (est_dur != null) ? ("" + est_dur) : "");

				// The display date is shifted by offsetMillis and formatted, while the sortable
				// form is built from the raw value.
				String dateAdded = tasks[index].getAdddate();
				dateAdded = NethraHelper.adjustTime(dateAdded, dateFormat,
						offsetMillis, false);
				pageContext.setAttribute("taskadddate", dateAdded);
				pageContext.setAttribute("tasksortableadddate",
						NethraHelper.dateToYyyyMmDd(tasks[index].getAdddate(),
								true));
				String dateModified = tasks[index].getModifydate();
				dateModified = NethraHelper.adjustTime(dateModified,
						dateFormat, offsetMillis, false);
				pageContext.setAttribute("taskmodifydate", dateModified);
				pageContext.setAttribute("tasksortablemodifydate",
						NethraHelper.dateToYyyyMmDd(tasks[index]
								.getModifydate(), true));
				Integer statusNumber = tasks[index].getStatus();
				pageContext.setAttribute("taskstatus", statusNumber);
				String status = NethraHelper.taskStatusToText(statusNumber,
						userLanguage);
				pageContext.setAttribute("taskstatustext", status);
				statusNumber = tasks[index].getImportance();
				pageContext.setAttribute("taskimportance", statusNumber);
				status = NethraHelper.taskImportanceToText(statusNumber,
						userLanguage);
				pageContext.setAttribute("taskimportancetext", status);
				pageContext.setAttribute("taskdeadline", NethraHelper
						.setDateFormat(tasks[index].getDeadline(), dateFormat));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * @see javax.servlet.jsp.tagext.Tag#doStartTag()
	 */
	public int doStartTag() throws JspTagException {
		// Only an option of "true", in any letter case, asks getUserTasks for running tasks.
		boolean running = (getOption() != null && getOption()
				.equalsIgnoreCase("true")) ? true : false;
		Integer userid = getCurrentUserId();
		userLanguage = getUserLanguage();
		Integer projid = null;
		projid = getProjectid();
		// -1 falls through to the request parameter; a missing or non-numeric parameter throws and
		// is caught, leaving projid null.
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
		// Zero and negative ids from either source are passed as null.
		if ((projid != null) && (projid.intValue() <= 0)) {
			projid = null;
		}

		DbApi api;
		try {
			api = getDbApi();
			offsetMillis = api.getTimeOffsetMillis();
			dateFormat = api.getSetting("dateformat");
			tasks = api.getUserTasks(userid, projid, new Boolean(running));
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
			// Names are cached per version and category id. A skipped project's version sits in
			// vn_table without a pn_table entry, so its later tasks are skipped without querying
			// again.
			for (int i = 0; tasks != null && i < tasks.length; i++) {
				Integer v = tasks[i].getProjectversionid();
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
					// Example: flags 5 gives 5 & 1 = 1 and the task is skipped; flags 4 gives 0
					// and is kept.
					if (flags != null && (flags.intValue() & 1) == 1) {
						continue; // Skip versions of projects with flag bit 1 set.
					}
					pn = p.getName();
					pn_table.put(v, pn);
				}
				c = tasks[i].getCategory();
				// A null category or -1 means no category; "" is later shown as &nbsp;.
				if (c == null || c.intValue() == -1) {
					cn = "";
				} else {
					cn = (String) cn_table.get(c);
					// On a failed lookup the name is "" and nothing is cached, so the next task
					// with that category tries again.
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
				// A task is added only alongside its three names, keeping all four vectors
				// aligned.
				purgeVector.add(tasks[i]);
			}
			// When the fetch returned null, the fields are left as they were and the body is
			// skipped.
			if (tasks != null) {
				this.categories = (String[]) cats.toArray(new String[] {});
				this.tasks = (Task[]) purgeVector.toArray(new Task[] {});
				this.projectnames = (String[]) pns.toArray(new String[] {});
				this.projectversions = (String[]) vns.toArray(new String[] {});
			}
			// Runs after the arrays are rebuilt because it reorders them by position.
			sortTasks();
			removeApi(api);
		} catch (Exception e) {
			// On any failure the attributes are still published before the body is skipped.
			this.setLoopAttributes();
			return SKIP_BODY;
		}
		setLoopAttributes();
		// If filtering removed every task, the body is skipped as for an empty fetch.
		if (tasks == null || tasks.length == 0)
			return SKIP_BODY;
		return EVAL_BODY_TAG;
	}

	/**
	 * Custom sort function.
	 */
	public void sortTasks() {
		try {
			if (tasks == null || tasks.length == 0) {
				return;
			}
			// findAttribute searches the page, request, session and application scopes; without a
			// value the tasks sort by id.
			String column = (String) pageContext
					.findAttribute("defaultcolumn");
			if (column == null || column.length() == 0)
				column = "taskid";
			Vector vect = new Vector(tasks.length);
			String key;
			for (int i = 0; i < tasks.length; i++) {
				key = "";
				if (column.equalsIgnoreCase("taskid")) {
					key = "" + tasks[i].getId();
					// Left-pads the id with zeros to eight characters, e.g. 7 becomes 00000007, so
					// shorter ids do not sort after longer ones when compared as strings.
					while (key.length() < 8) {
						key = "0" + key;
					}
				} else if (column.equalsIgnoreCase("taskimportance")) {
					key = "" + tasks[i].getImportance();
				} else if (column.equalsIgnoreCase("tasktitle")) {
					key = tasks[i].getTitle();
				} else if (column.equalsIgnoreCase("taskprojectname")) {
					key = projectnames[i];
				} else if (column.equalsIgnoreCase("taskprojectversion")) {
					key = projectversions[i];
				} else if (column.equalsIgnoreCase("taskcategory")) {
					key = categories[i];
				} else if (column.equalsIgnoreCase("taskadddate")) {
					key = NethraHelper.dateToYyyyMmDd(tasks[i].getAdddate(),
							true);
				} else if (column.equalsIgnoreCase("taskstatus")) {
					key = "" + tasks[i].getStatus();
				} else if (column.equalsIgnoreCase("taskmodifydate")) {
					key = NethraHelper.dateToYyyyMmDd(tasks[i].getModifydate(),
							true);
				} else if (column.equalsIgnoreCase("taskdeadline")) {
					key = NethraHelper.dateToYyyyMmDd(tasks[i].getDeadline(),
							false);
				}
				// Keys stay "" for an unrecognised column. The holder keeps the whole row together
				// so sorting moves all four values at once.
				vect.add(new EBHolder(key, new Object[] { tasks[i],
						projectnames[i], projectversions[i], categories[i] }));
			}
			Collections.sort(vect);
			// Writes the sorted rows back in place; if sorting throws, the arrays keep their fetch
			// order.
			for (int i = 0; i < tasks.length; i++) {
				Object[] row = (Object[]) ((EBHolder) vect.elementAt(i))
						.getObject();
				tasks[i] = (Task) row[0];
				projectnames[i] = (String) row[1];
				projectversions[i] = (String) row[2];
				categories[i] = (String) row[3];
			}
		} catch (Exception e) {
		}
	}
}
