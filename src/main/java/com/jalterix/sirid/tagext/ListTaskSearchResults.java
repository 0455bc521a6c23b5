/*
 * Runs a task search from request parameters and exposes each hit, with its project name, version
 * and category name, as page attributes for the tag body. doStartTag picks a base set, filters it
 * by every given criterion, drops tasks the current user may not see, then calls sortTasks. tasks,
 * projectnames, projectversions and categories are parallel arrays sharing one index. They are
 * built in one loop and reordered together, so setLoopAttributes can read all four at the
 * inherited index.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Project;
import com.jalterix.sirid.dbapi.eb.Projectversion;
import com.jalterix.sirid.dbapi.eb.Responsiblerole;
import com.jalterix.sirid.dbapi.eb.Task;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.NethraHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Vector;

import javax.servlet.jsp.JspTagException;

public class ListTaskSearchResults extends BasicBodyTagSupport
{
	/**
	 * Entry i here and in the three String arrays below describes the same task.
	 */
	private Task[] tasks = null;
	private String[] projectnames = null;
	private String[] projectversions = null;
	private String[] categories = null;
	/**
	 * Both are read from the database in doStartTag and used to format display dates.
	 */
	private int offsetMillis = 0;
	private String dateFormat = "";
	private Integer userLanguage;

	protected Object[] getData(){return tasks;}

	protected void setLoopAttributes()
	{
		// With no tasks, placeholders are published: noresults true, -1 for numbers and empty
		// strings for text.
		if (tasks == null || tasks.length == 0)
		{
			pageContext.setAttribute("noresults", new Boolean(true));
			pageContext.setAttribute("taskid", new Integer(-1));
			pageContext.setAttribute("taskreporterid", new Integer(-1));
			pageContext.setAttribute("taskprojectversionid", new Integer(-1));
			pageContext.setAttribute("taskprojectversion", "");
			pageContext.setAttribute("taskprojectname", "");
			pageContext.setAttribute("tasktitle", "");
			pageContext.setAttribute("taskcategory", "");
			pageContext.setAttribute("taskadddate", "");
			pageContext.setAttribute("tasksortableadddate", "");
			pageContext.setAttribute("taskmodifydate", "");
			pageContext.setAttribute("tasksortablemodifydate", "");
			pageContext.setAttribute("taskstatus", new Integer(-1));
			pageContext.setAttribute("taskstatustext", "");
			pageContext.setAttribute("taskimportance", new Integer(-1));
			pageContext.setAttribute("taskimportancetext", "");
			pageContext.setAttribute("taskdeadline", "");
		}
		else
		{
			// Attributes are set in order, so an exception partway leaves the later ones from the
			// previous iteration.
			try
			{
				pageContext.setAttribute("noresults", new Boolean(false));
				pageContext.setAttribute("taskid", tasks[index].getId());
				pageContext.setAttribute("taskreporterid", tasks[index].getUserid());
				pageContext.setAttribute("taskprojectversionid", tasks[index].getProjectversionid());
				pageContext.setAttribute("taskprojectversion", projectversions[index]);
				pageContext.setAttribute("taskprojectname", projectnames[index]);
				pageContext.setAttribute("tasktitle", tasks[index].getTitle());
				String category;
				// A missing or empty category name becomes the HTML non-breaking-space entity.
				category = categories[index]; if (category == null || category.length() == 0) category = "&nbsp;";
				pageContext.setAttribute("taskcategory", category);
				String date = tasks[index].getAdddate();
				// Each date is published twice: adjusted by the site format and time offset for
				// display, and converted by dateToYyyyMmDd for the sortable variant.
				pageContext.setAttribute("taskadddate", NethraHelper.adjustTime(date,dateFormat,offsetMillis,false));
				pageContext.setAttribute("tasksortableadddate", NethraHelper.dateToYyyyMmDd(date, true));
				date = tasks[index].getModifydate();
				pageContext.setAttribute("taskmodifydate", NethraHelper.adjustTime(date,dateFormat,offsetMillis,false));
				pageContext.setAttribute("tasksortablemodifydate", NethraHelper.dateToYyyyMmDd(date, true));
				Integer iStatus = tasks[index].getStatus();
				pageContext.setAttribute("taskstatus", iStatus);
				String statusstring = NethraHelper.taskStatusToText(iStatus, userLanguage);
				pageContext.setAttribute("taskstatustext", statusstring);
				Integer iImportance = tasks[index].getImportance();
				pageContext.setAttribute("taskimportance", iImportance);
				String importancestring = NethraHelper.taskImportanceToText(iImportance, userLanguage);
				pageContext.setAttribute("taskimportancetext", importancestring);
				pageContext.setAttribute("taskdeadline", 
					NethraHelper.setDateFormat(tasks[index].getDeadline(), dateFormat));
			}
			catch (Exception e) {}
		}
	}

	/**
	 * Yields null when the parameter is absent, empty or not a whole number, since new
	 * Integer(null) also throws NumberFormatException; "12" gives 12, "abc" gives null.
	 */
	private Integer getInteger(String param)
	{
		Integer result = null;
		try
		{
			result = new Integer(pageContext.getRequest().getParameter(param));
		}
		catch (Exception e) {result = null;}
		return result;
	}

	/**
	 * A value that parses as MM/dd/yyyy is rearranged by moving the last four characters to the
	 * front and dropping the slash before them, giving yyyy/MM/dd. With fixed-width parts, plain
	 * string comparison then orders by year, month and day. Unparseable input yields null.
	 */
	private String verifyDateFormat(String s)
	{
		DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
		try
		{
			df.parse(s);
			s = s.substring(s.length()-4) +
				"/" + s.substring(0,s.length()-5);
		}
		catch (Exception e) 
		{
			s = null;
		}
		return s;
	}

	public int doStartTag() throws JspTagException
    {
		// Cleared first because the base-set choice below tests tasks == null.
		tasks = null;
		Integer currentUserId = getCurrentUserId();
		Integer reqTaskId = getInteger("taskid");
		Integer reqProjectId = getInteger("taskprojectid");
		Integer reqVersionId = getInteger("taskprojectversionid");
		Integer reqStatus = getInteger("taskstatus");
		Integer reqImportance = getInteger("taskpriority");
		Integer reqReporterId = getInteger("addedby");
		Integer reqResponsibleId = getInteger("responsible");
		String reqStartDate = pageContext.getRequest().getParameter("taskstartdate");
		String reqEndDate = pageContext.getRequest().getParameter("taskenddate");
		Integer reqCategory = getInteger("taskcategory");
		String reqSearchText = pageContext.getRequest().getParameter("tasktext");
		// Lower-cased once here; task titles and descriptions are lower-cased before matching, so
		// the search ignores case.
		if (reqSearchText != null && reqSearchText.length() > 0)
			reqSearchText = reqSearchText.toLowerCase();
		userLanguage = getUserLanguage();
		try
		{
			DbApi dbapi = getDbApi();
			dateFormat = dbapi.getSetting("dateformat");
			reqStartDate = NethraHelper.checkDateFormat(reqStartDate, dateFormat, userLanguage);
			reqEndDate = NethraHelper.checkDateFormat(reqEndDate, dateFormat, userLanguage);
			// A result starting with "error:", or an empty one, switches that bound off instead of
			// failing the search.
			if (reqStartDate.startsWith("error:") || reqStartDate.length() == 0)
				reqStartDate = null;
			else
				reqStartDate = verifyDateFormat(reqStartDate);
			if (reqEndDate.startsWith("error:") || reqEndDate.length() == 0)
				reqEndDate = null;
			else
				reqEndDate = verifyDateFormat(reqEndDate);
			Users curuser = dbapi.getUser(getCurrentUserId());
			// A type of 1 bypasses the per-task RestrictedAccess check in the visibility loop
			// below.
			int userAccess = curuser.getType().intValue();
			offsetMillis = dbapi.getTimeOffsetMillis();
			// A task id overrides every other criterion and skips filtering; a failed lookup
			// leaves tasks null, which produces the placeholder attributes.
			if (reqTaskId != null)
			{
				try
				{
					Task task = dbapi.getTask(reqTaskId);
					tasks = new Task[1];
					tasks[0] = task;
				}
				catch (Exception e) {}
			}
			else
			{
				// A version id counts only together with a project id: the tasks of that version,
				// else of every version of the project.
				if (reqProjectId != null)
				{
					Projectversion[] versions;
					if (reqVersionId != null)
					{
						Projectversion v = dbapi.getProjectVersion(reqVersionId);
						versions = new Projectversion[1];
						versions[0] = v;
					}
					else
					{
						versions = dbapi.getProjectVersions(reqProjectId);
					}
					Vector vt = new Vector();
					for (int i=0; i<versions.length; i++)
					{
						Task[] tt = dbapi.getVersionTasks(versions[i].getId());
						for (int j=0; j<tt.length; j++)
							vt.add(tt[j]);
					}
					tasks = (Task[]) vt.toArray(new Task[0]);
				}
				// Otherwise one query selects the base set by the first present criterion:
				// reporter, responsible, category, status, importance, or else all tasks. The
				// filter below then applies every remaining criterion.
				if (tasks == null)
				{
					if (reqReporterId != null)
						tasks = dbapi.getTasksByReporter(reqReporterId);
					else
					if (reqResponsibleId != null)
						tasks = dbapi.getTasksByResponsible(reqResponsibleId);
					else
					if (reqCategory != null)
						tasks = dbapi.getTasksByCategory(reqCategory);
					else
					if (reqStatus != null)
						tasks = dbapi.getTasksByStatus(reqStatus);
					else
					if (reqImportance != null)
						tasks = dbapi.getTasksByImportance(reqImportance);
					else
						tasks = dbapi.getTasks();
				}
				// Filtering runs only when some criterion beyond project and version is present.
				// Each test runs only while ok is still true, so an early failure also skips the
				// database lookups in the responsible check.
				if (tasks != null && (reqReporterId != null || reqResponsibleId != null || reqCategory != null || reqStatus != null || reqImportance != null ||
					reqStartDate != null || reqEndDate != null || 
					(reqSearchText != null && reqSearchText.length() > 0)))
				{
					Vector vt = new Vector();
					for (int i=0; i<tasks.length; i++)
					{
						boolean ok = true;
						if (ok && reqStatus != null)
						{
							if (!reqStatus.equals(tasks[i].getStatus()))
							{
								ok = false;
							}
						}
						if (ok && reqImportance != null)
						{
							if (!reqImportance.equals(tasks[i].getImportance()))
							{
								ok = false;
							}
						}
						if (ok && reqReporterId != null)
						{
							if (!reqReporterId.equals(tasks[i].getUserid()))
							{
								ok = false;
							}
						}
						if (ok && reqCategory != null)
						{
							Integer cat = tasks[i].getCategory();
							if (cat == null || !reqCategory.equals(cat))
							{
								ok = false;
							}
						}
						if (ok && (reqStartDate != null || reqEndDate != null))
						{
							String tdate = tasks[i].getAdddate();
							// The first ten characters of the add date are rearranged the same way
							// verifyDateFormat rearranges the bounds. An equal date passes both
							// tests, so the bounds are inclusive.
							tdate = tdate.substring(0,10);
							tdate = tdate.substring(tdate.length()-4)+
								"/"+tdate.substring(0,tdate.length()-5);
							if (reqStartDate != null && tdate.compareTo(reqStartDate) < 0)
							{
								ok = false;
							}
							if (ok && reqEndDate != null && tdate.compareTo(reqEndDate) > 0)
							{
								ok = false;
							}
						}
						if (ok && reqResponsibleId != null)
						{
							// Check for the possibility that the task
							// is assigned to this responsible but
							// with no rights to view it.
							Integer taskId = tasks[i].getId();
							// A role whose flags lack bit value 1 excludes the task; with no role
							// record, the responsibles check alone decides.
							Responsiblerole respRole = dbapi.getTaskResponsibleRole(taskId, reqResponsibleId);
							if (respRole != null)
							{
								int flags = respRole.getFlags().intValue();
								boolean canViewTask = (flags & 1) != 0;
								if (!canViewTask)
								{
									ok = false;
								}
							}
							if (ok)
							{
								// The requested responsible must also be among the task's
								// responsibles.
								Users[] users = dbapi.getTaskResponsibles(taskId);
								boolean found = false;
								for (int ii=0; ii<users.length; ii++)
									if (users[ii].getId().equals(reqResponsibleId))
										found = true;
								if (!found)
								{
									ok = false;
								}
							}
						}
						// The text must occur in the title or in the description; a null
						// description counts as empty.
						if (ok && reqSearchText != null && reqSearchText.length() > 0)
						{
							boolean found = false;
							String text;
							text = tasks[i].getTitle().toLowerCase();
							int position = text.indexOf(reqSearchText);
							if (position != -1)
								found = true;
							if (!found)
							{
								text = tasks[i].getDescription();
								if (text == null)
									text = "";
								text = text.toLowerCase();
								position = text.indexOf(reqSearchText);
								if (position != -1)
									found = true;
							}
							if (!found)
							{
								ok = false;
							}
						}
						if (ok)
							vt.add(tasks[i]);
					}
					tasks = (Task[]) vt.toArray(new Task[0]);
				}
			}
			// All four vectors are appended in the same branch, so entry i of each stays aligned.
			// A task is kept if the user type is 1 or RestrictedAccess allows it, and its
			// project's flags lack bit value 1.
			if (tasks != null)
			{
				Vector prom = new Vector();
				Vector vers = new Vector();
				Vector cats = new Vector();
				Vector tas = new Vector();
				for (int i=0; i<tasks.length; i++)
				{
					Projectversion v = dbapi.getProjectVersion(tasks[i].getProjectversionid());
					Integer curProjectId = v.getProjectid();
					boolean allowed = userAccess == 1 || 
						RestrictedAccess.isNonAdminUserAllowedToSeeTask(dbapi, currentUserId, curProjectId, tasks[i].getId());
					Project curProject = null;
					if (allowed)
					{
						curProject = dbapi.getProject(curProjectId);
						Integer pflags = curProject.getFlags();
						if (pflags != null && (pflags.intValue()&1)==1)
							allowed = false;
					}
					if (allowed)
					{
						String st = "";
						Integer cid = tasks[i].getCategory();
						// A null or -1 category id, or a failed lookup, leaves an empty name,
						// which setLoopAttributes turns into the non-breaking-space entity.
						if (cid != null && cid.intValue() != -1)
						{
							try
							{
								st = dbapi.getTypedSetting(cid).getName();
							}
							catch (Exception e) {}
						}
						cats.add(st);
						vers.add(v.getVersion());
						prom.add(curProject.getName());
						tas.add(tasks[i]);
					}
				}
				categories = (String[]) cats.toArray(new String[0]);
				projectnames = (String[]) prom.toArray(new String[0]);
				projectversions = (String[]) vers.toArray(new String[0]);
				tasks = (Task[]) tas.toArray(new Task[0]);
			}
			sortTasks();
			removeApi(dbapi);
		}
		catch (Exception e) 
		{
			// Any failure above is printed and skips the body, with attributes built from whatever
			// tasks holds at that point.
			System.out.println("Exception in search: "+e.getMessage());
			setLoopAttributes(); 
			return SKIP_BODY;
		}
		setLoopAttributes(); 
		// The body is evaluated even when tasks is null or empty, with noresults set to true.
		return EVAL_BODY_BUFFERED;
    }

	/**
	 * The sort column comes from the defaultcolumn attribute, looked up through the page's scopes,
	 * and defaults to taskid. Names match the published attribute names, and an unknown name gives
	 * every holder the key "". Only the id key is zero-padded; importance and status keys are not.
	 * Each holder carries the task with its three strings, so the parallel arrays are reordered
	 * together. Any exception is swallowed.
	 */
	public void sortTasks()
	{
		try
		{
			if (tasks == null || tasks.length <= 1)
				return;
			String defSortCol = (String) pageContext.findAttribute("defaultcolumn");
			if (defSortCol == null || defSortCol.length() == 0)
				defSortCol = "taskid";
			Vector holders = new Vector(tasks.length);
			for (int i=0; i<tasks.length; i++)
			{
				String s = "";
				if (defSortCol.equalsIgnoreCase("taskid"))
				{
					s = "" + tasks[i].getId();
					while (s.length()<8)
						s = "0" + s;
				}
				else
				if (defSortCol.equalsIgnoreCase("taskimportance"))
					s = "" + tasks[i].getImportance();
				else
				if (defSortCol.equalsIgnoreCase("tasktitle"))
					s = tasks[i].getTitle();
				else
				if (defSortCol.equalsIgnoreCase("taskprojectname"))
					s = projectnames[i];
				else
				if (defSortCol.equalsIgnoreCase("taskprojectversion"))
					s = projectversions[i];
				else
				if (defSortCol.equalsIgnoreCase("taskcategory"))
					s = categories[i];
				else
				if (defSortCol.equalsIgnoreCase("taskadddate"))
					s = NethraHelper.dateToYyyyMmDd(tasks[i].getAdddate(), true);
				else
				if (defSortCol.equalsIgnoreCase("taskstatus"))
					s = "" + tasks[i].getStatus();
				else
				if (defSortCol.equalsIgnoreCase("taskmodifydate"))
					s = NethraHelper.dateToYyyyMmDd(tasks[i].getModifydate(), true);
				else
				if (defSortCol.equalsIgnoreCase("taskdeadline"))
					s = NethraHelper.dateToYyyyMmDd(tasks[i].getDeadline(), false);
				holders.add(new EBHolder(s,new Object[] 
					{tasks[i],projectnames[i],projectversions[i],categories[i]}));
			}
			Collections.sort(holders);
			for (int i=0; i<tasks.length; i++)
			{
				EBHolder h = (EBHolder)holders.elementAt(i);
				Object[] o = (Object[])h.getObject();
				tasks[i] = (Task)o[0];
				projectnames[i] = (String)o[1];
				projectversions[i] = (String)o[2];
				categories[i] = (String)o[3];
			}
		}
		catch (Exception e) {}
	}
}
