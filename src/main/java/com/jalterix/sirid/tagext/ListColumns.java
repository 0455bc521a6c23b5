/*
 * Builds the list of table columns a JSP page shows, with each column's name, translated caption,
 * width, visibility and current value, and publishes one column at a time as page attributes.
 * doStartTag picks the page, reads the user's stored name=0|1 and width lists or the built-in
 * defaults, filters the projects page by the user's hide settings, can replace the layout with one
 * held in the session, and fills the parallel names, widths and visibles arrays. setLoopAttributes
 * then reads those arrays at the inherited index, and getData hands names to the base class. The
 * static helpers return the default or stored lists for other callers.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.util.LanguageManager;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.jsp.JspTagException;

/**
 * Column state lives in instance fields that a successful doStartTag refills, so the three arrays
 * must stay the same length and in the same column order.
 */
public class ListColumns extends BasicBodyTagSupport
{
	/**
	 * Bare column names with the =0 or =1 suffix stripped; the same position in widths and
	 * visibles describes the same column.
	 */
	private String[] names = null; // names of the columns
	/**
	 * Parsed widths; entries that do not parse as integers become 80.
	 */
	private Integer[] widths = null; // widths of the columns
	/**
	 * All true outside modifying mode, where hidden columns are dropped; in modifying mode every
	 * column is kept and this marks which are shown.
	 */
	private Boolean[] visibles = null; // whether the column is visible or not
	/**
	 * When true, columnvalue is published as the empty string instead of the value of the
	 * attribute named after the column; set by the modifying and discardvalues options.
	 */
	private boolean discardValues = false;
	/**
	 * Tag attribute; when null, doStartTag uses the request's page parameter.
	 */
	private String page = null;
	
	/**
	 * Sets the page for which you want to list columns
	 * 
	 * @param page the page to list columns for
	 */
	public void setPage(String page)
	{
		this.page = page;
	}
	
	public String getPage()
	{
		return page;
	}
	
	/**
	 * Gives the column names to the base class as this tag's data; null before the first
	 * successful doStartTag.
	 */
	protected Object[] getData()
	{
		return names;
	}
	
	/**
	 * Only names and widths are checked here; visibles is read at the same index, which works
	 * because doStartTag adds exactly one visibility entry per kept name.
	 */
	protected void setLoopAttributes()
	{
		// With no columns or mismatched lengths, every attribute gets an empty or false value, so
		// the page can still read them without nulls.
		if (names == null || names.length == 0 ||
			widths == null || widths.length == 0 ||
			widths.length != names.length
			)
		{
			pageContext.setAttribute("columnname", "");
			pageContext.setAttribute("columnfriendlyname", "");
			pageContext.setAttribute("columnwidth", new Integer(0));
			pageContext.setAttribute("columnvalue", "");
			pageContext.setAttribute("columnvisible", new Boolean(false));
			pageContext.setAttribute("isfirstcolumn", new Boolean(false));
			pageContext.setAttribute("islastcolumn", new Boolean(false));
			
			return;
		}
		
		// For a three-column list, index 0 sets isfirstcolumn true and index 2 sets islastcolumn
		// true; a single column is both.
		pageContext.setAttribute("isfirstcolumn", new Boolean(index == 0));
		pageContext.setAttribute("islastcolumn", new Boolean(index == names.length - 1));
		pageContext.setAttribute("columnname", names[index]);
		pageContext.setAttribute("columnfriendlyname", getUserfriendlyName(names[index]));
		pageContext.setAttribute("columnvisible", visibles[index]);
		pageContext.setAttribute("columnwidth", widths[index]);
		if (discardValues)
		{
			pageContext.setAttribute("columnvalue", "");
		}
		else
		{
			// fetch the current value
			Object value = pageContext.findAttribute(names[index]);
			if (value == null)
			{
				value = "";
			}
			pageContext.setAttribute("columnvalue", value.toString());
		}
	}
	
	/**
	 * Treats any stored non-zero integer as true, e.g. "1" or "-3"; zero, a missing setting,
	 * non-numeric text or any exception from the lookup gives false.
	 */
	private boolean getBooleanSetting(DbApi dbApi, Integer userId, String setting)
	{
		try
		{
			if (Integer.parseInt(dbApi.getUserSetting(userId, setting)) != 0)
			{
				return true;
			}
		}
		catch (Exception e)
		{
		}
		return false;
	}
	
	public int doStartTag() throws JspTagException
	{
		// Page comes from the tag attribute, then the request parameter, and finally defaults to
		// "bugs.jsp". The request's page is not kept for a later use of this tag.
		String page = this.page;
		if (page == null)
		{
			page = pageContext.getRequest().getParameter("page");
		}
		if (page == null || page.length() == 0)
		{
			page = "bugs.jsp";
		}

		try
		{
			DbApi dbApi = getDbApi();

			// The modifying option also implies discarding values; matching ignores case, and any
			// other option leaves both flags unchanged.
			boolean modifying = false;
			if (getOption() != null && getOption().equalsIgnoreCase("modifying") != false)
			{
				modifying = true;
				discardValues = true;
			}
			else if (getOption() != null && getOption().equalsIgnoreCase("discardvalues") != false)
			{
				discardValues = true;
			}
			
			Integer userId = getCurrentUserId();
			// Settings are keyed per page, e.g. column_bugs.jsp_names and column_bugs.jsp_widths.
			String colNames = dbApi.getUserSetting(userId, "column_" + page + "_names");
			String colWidths = dbApi.getUserSetting(userId, "column_" + page + "_widths");
			boolean noSettings = (colNames == null || colWidths == null);
			// If either list is missing or empty, both are replaced by the defaults so names and
			// widths still line up by position; noSettings then records that defaults are in use.
			if (noSettings || colNames.length() == 0 || colWidths.length() == 0)
			{
				colNames = getColumns(page);
				colWidths = getColumnWidths(page);
				noSettings = true;
			}
			Vector namesVector = vectorize(colNames);
			Vector widthsVector = vectorize(colWidths);
			
			boolean showSpecification = false;
			
			// Only the projects page is filtered by the user's hide settings; the timeline column
			// follows the statistics setting.
			if (page.equals("projects.jsp"))
			{
				// drop the columns the user has chosen to hide; if tasks or bugs were
				// dropped from the default layout, the specification is shown instead
				boolean hideBugs = getBooleanSetting(dbApi, userId, "hidebugs");
				boolean hideTasks = getBooleanSetting(dbApi, userId, "hidetasks");
				boolean hideRequests = getBooleanSetting(dbApi, userId, "hidefeaturerequests");
				boolean hideSpecification = getBooleanSetting(dbApi, userId, "hidespecification");
				boolean hideStatistics = getBooleanSetting(dbApi, userId, "hidestatistics");
				// Only removals of tasks or bugs columns set this flag.
				boolean removed = false;
				
				for (int i = 0; i < namesVector.size(); i++)
				{
					String column = (String)namesVector.elementAt(i);
					if (column.startsWith("tasks") && hideTasks)
					{
						removed = true;
						namesVector.remove(i);
						widthsVector.remove(i);
						// Stepping back makes the next pass re-read position i, which now holds
						// the element that shifted down; without it the following column would be
						// skipped.
						i--;
					}
					else if (column.startsWith("bugs") && hideBugs)
					{
						removed = true;
						namesVector.remove(i);
						widthsVector.remove(i);
						i--;
					}
					else if (column.startsWith("requests") && hideRequests)
					{
						namesVector.remove(i);
						widthsVector.remove(i);
						i--;
					}
					else if (column.startsWith("specification") && hideSpecification)
					{
						namesVector.remove(i);
						widthsVector.remove(i);
						i--;
					}
					else if (column.startsWith("statistics") && hideStatistics)
					{
						namesVector.remove(i);
						widthsVector.remove(i);
						i--;
					}
					else if (column.startsWith("timeline") && hideStatistics)
					{
						namesVector.remove(i);
						widthsVector.remove(i);
						i--;
					}
				}
				
				// With the default projects layout, hiding tasks removes tasks=1, and the loop
				// below then shows specification=0 as visible because of this flag; a stored
				// layout is left as stored.
				if (removed && noSettings)
				{
					// show the specification in place of the removed columns
					showSpecification = true;
				}
			}
			
			if (modifying)
			{
				// A session entry under column_<page> replaces the layout read above: a names
				// Vector of name=0 or name=1 entries and a widths Hashtable keyed by the bare
				// name. With no such entry, the stored or default layout is kept.
				String userKey = "column_" + page;
				Hashtable colSettings = (Hashtable)getCurrentSession().get(userKey);
				if (colSettings != null)
				{
					Vector tmpNames = (Vector)colSettings.get("names");
					namesVector.clear();
					namesVector.addAll(tmpNames);
					
					Hashtable tmpWidths = (Hashtable)colSettings.get("widths");
					widthsVector.clear();
					
					for (int i = 0; i < namesVector.size(); i++)
					{
						String columnName = (String)namesVector.elementAt(i);
						// strip the trailing =0 or =1
						columnName = columnName.substring(0, columnName.length() - 2);
						widthsVector.add(tmpWidths.get(columnName));
					}
				}
			}

			Vector visiblesVector = new Vector();
			Vector newNamesVector = new Vector();
			Vector newWidthsVector = new Vector();
			
			// Outside modifying mode only entries set to 1, or the forced specification, are kept
			// with their width and all are visible; in modifying mode every entry stays in place
			// and gets a visibility flag. For example bugcategory=0 is dropped normally but kept
			// as bugcategory with false when modifying.
			for (int i = 0; i < namesVector.size(); i++)
			{
				String name = (String)namesVector.elementAt(i);
				
				int index = name.indexOf('=');
				if (index != -1)
				{
					String tmpSetting = name.substring(index + 1);

					name = name.substring(0, index);
					
					if (tmpSetting.equals("1") || (showSpecification && name.equals("specification")))
					{
						visiblesVector.add(new Boolean(true));
						if (!modifying)
						{
							newNamesVector.add(name);
							newWidthsVector.add(widthsVector.elementAt(i));
						}
					}
					else if (modifying)
					{
						visiblesVector.add(new Boolean(false));
					}
				}
				else if (modifying)
				{
					visiblesVector.add(new Boolean(false));
				}
				// Overwrites the entry with its bare name; in modifying mode this vector becomes
				// names.
				namesVector.setElementAt(name, i);
			}

			if (!modifying)
			{
				namesVector = newNamesVector;
				widthsVector = newWidthsVector;
			}
			
			visibles = (Boolean[])visiblesVector.toArray(new Boolean[0]);
			names = (String[])namesVector.toArray(new String[0]);
			widths = new Integer[widthsVector.size() ];
			for (int i = 0; i < widths.length; i++)
			{
				try
				{
					// A width such as "370" becomes 370; a null, non-numeric or non-String value
					// becomes 80.
					widths[i] = new Integer((String)widthsVector.elementAt(i));
				}
				catch (Exception e)
				{
					widths[i] = new Integer(80);
				}
			}
			
			removeApi(dbApi);
		}
		catch (Exception e)
		{
			// Only the message is printed; the fields keep whatever they held and the loop
			// attributes are still set from them.
			System.err.println(e.getMessage());
		}
		setLoopAttributes();
		
		// The body is evaluated, buffered, only when at least one column remains.
		if (names != null && names.length != 0)
		{
			return EVAL_BODY_BUFFERED;
		}
		return SKIP_BODY;
	}
	
	/**
	 * Maps a column name to a LanguageManager section and code, with the section defaulting to
	 * general, and returns the translation for the user's language or the empty string when none
	 * comes back. Names not listed leave the code null.
	 */
	private String getUserfriendlyName(String name)
	{
		Integer languageId = getUserLanguage();
		String section = "general";
		String code = null;
		
		// Bug, task and entry variants of the same column share one translation code.
		if (name.equals("bugid") || name.equals("taskid") || name.equals("entryid"))
		{
			code = "id";
		}
		else if (name.equals("bugpriority") || name.equals("taskimportance"))
		{
			code = "priority";
		}
		else if (name.equals("bugtitle") || name.equals("tasktitle") || name.equals("entrytitle"))
		{
			code = "title";
		}
		else if (name.equals("bugadddate") || name.equals("taskadddate"))
		{
			code = "added";
		}
		else if (name.equals("bugstatus") || name.equals("taskstatus") || name.equals("entrystatus"))
		{
			code = "status";
		}
		else if (name.equals("bugmodifydate") || name.equals("taskmodifydate"))
		{
			code = "last_modified";
		}
		else if (name.equals("bugdeadline") || name.equals("taskdeadline"))
		{
			code = "deadline";
		}
		else if (name.equals("bugprojectname") || name.equals("taskprojectname") || name.equals("entryprojectname"))
		{
			code = "project";
		}
		else if (name.equals("bugprojectversion") || name.equals("taskprojectversion") || name.equals("entryprojectversion"))
		{
			code = "version";
		}
		else if (name.equals("isbug"))
		{
			code = "objecttype";
		}
		else if (name.equals("entrydate") || name.equals("taskhistorydate") || name.equals("bughistorydate"))
		{
			code = "date";
		}
		else if (name.equals("taskhistorymodifiername") || name.equals("bughistorymodifiername"))
		{
			code = "author";
		}
		else if (name.equals("taskhistorystatus") || name.equals("bughistorystatus"))
		{
			code = "new_status";
		}
		else if (name.equals("taskhistoryeffort") || name.equals("bughistoryeffort"))
		{
			code = "effort";
		}
		else if (name.equals("taskhistorycomment") || name.equals("bughistorycomment"))
		{
			code = "comment";
		}
		else if (name.equals("bugheadresponsibles") || name.equals("taskheadresponsibles"))
		{
			section = "misc";
			code = "head_responsible";
		}
		else if (name.equals("bugcategory") || name.equals("taskcategory"))
		{
			section = "project";
			code = "category";
		}
		else if (name.equals("projectname"))
		{
			section = "project";
			code = "project_name";
		}
		else if (name.equals("tasks"))
		{
			section = "task";
			code = "tasks";
		}
		else if (name.equals("bugs"))
		{
			section = "bug";
			code = "bugs";
		}
		else if (name.equals("requests"))
		{
			section = "request";
			code = "feature_requests";
		}
		else if (name.equals("specification"))
		{
			section = "project";
			code = "specification";
		}
		else if (name.equals("statistics"))
		{
			section = "statistics";
			code = "statistics";
		}
		else if (name.equals("timeline"))
		{
			section = "statistics";
			code = "timeline";
		}
		else if (name.equals("manage"))
		{
			section = "project";
			code = "management";
		}
		else if (name.equals("quickbuttons"))
		{
			section = "misc";
			code = "quickbuttons";
		}
		
		String translation = null;
		
		translation = LanguageManager.getString(languageId, section, code);
		if (translation == null)
		{
			translation = "";
		}
		
		return translation;
	}
	
	/**
	 * Splits a semicolon-separated list; StringTokenizer skips empty tokens, so a;;b gives [a, b]
	 * and an empty string gives an empty Vector, while null returns null.
	 */
	public static Vector vectorize(String list)
	{
		if (list == null)
		{
			return null;
		}
		Vector vector = new Vector();
		StringTokenizer st = new StringTokenizer(list, ";");
		while (st.hasMoreTokens())
		{
			vector.add(st.nextToken());
		}
		return vector;
	}
	
	/**
	 * Default layouts per page, in display order: name=1 is shown, name=0 hidden.
	 */
	private static String defaultBugColumns = "bugid=1;bugpriority=1;bugtitle=1;bugcategory=0;bugheadresponsibles=0;bugadddate=0;bugstatus=1;bugmodifydate=1;bugdeadline=0";
	private static String defaultMyBugColumns = "bugid=1;bugpriority=1;bugprojectname=1;bugprojectversion=1;quickbuttons=0;bugtitle=1;bugcategory=0;bugadddate=0;bugstatus=1;bugmodifydate=0;bugdeadline=0";
	private static String defaultBugFindResultColumns = "bugid=1;bugpriority=1;bugprojectname=1;bugprojectversion=1;bugtitle=1;bugcategory=0;bugadddate=0;bugstatus=1;bugmodifydate=0;bugdeadline=0";
	private static String defaultTaskColumns = "taskid=1;taskimportance=1;tasktitle=1;taskcategory=0;taskheadresponsibles=0;taskadddate=0;taskstatus=1;taskmodifydate=1;taskdeadline=0";
	private static String defaultMyTaskColumns = "taskid=1;taskimportance=1;taskprojectname=1;taskprojectversion=1;quickbuttons=0;tasktitle=1;taskcategory=0;taskadddate=0;taskstatus=1;taskmodifydate=0;taskdeadline=0";
	private static String defaultTaskFindResultColumns = "taskid=1;taskimportance=1;taskprojectname=1;taskprojectversion=1;tasktitle=1;taskcategory=0;taskadddate=0;taskstatus=1;taskmodifydate=0;taskdeadline=0";
	private static String defaultTrackResultColumns = "entryid=1;isbug=1;entryprojectname=1;entryprojectversion=1;entrytitle=1;entrystatus=1;entrydate=1";
	private static String defaultBugHistoryColumns = "bughistorydate=1;bughistorymodifiername=1;bughistorystatus=1;bughistoryeffort=1;bughistorycomment=1";
	private static String defaultTaskHistoryColumns = "taskhistorydate=1;taskhistorymodifiername=1;taskhistorystatus=1;taskhistoryeffort=1;taskhistorycomment=1";
	private static String defaultProjectsColumns = "projectname=1;tasks=1;bugs=1;requests=0;specification=0;statistics=0;timeline=0;manage=1";

	/**
	 * One width per column of the matching name list above and in the same order; for example
	 * defaultBugWidths has nine entries for the nine bug columns.
	 */
	private static String defaultBugWidths = "30;20;370;100;120;80;110;130;80";
	private static String defaultMyBugWidths = "30;20;120;40;35;340;100;80;100;80;80";
	private static String defaultBugFindResultWidths = "30;20;120;40;340;100;80;100;80;80";
	private static String defaultTaskWidths = "30;20;370;100;120;80;110;130;80";
	private static String defaultMyTaskWidths = "30;20;120;40;35;340;100;80;100;80;80";
	private static String defaultTaskFindResultWidths = "30;20;120;40;340;100;80;100;80;80";
	private static String defaultTrackResultWidths = "30;20;120;40;340;100;80";
	private static String defaultBugHistoryWidths = "105;120;101;70;260";
	private static String defaultTaskHistoryWidths = "105;120;101;70;260";
	private static String defaultProjectsWidths = "300;110;110;120;120;120;100;100";
	
	/**
	 * Page names are compared ignoring case, and any unknown page gets the bug list widths;
	 * columnPage must not be null.
	 */
	public static String getColumnWidths(String columnPage)
	{
		if (columnPage.equalsIgnoreCase("bugs.jsp"))
		{
			return defaultBugWidths;
		}
		else if (columnPage.equalsIgnoreCase("my_bugs.jsp"))
		{
			return defaultMyBugWidths;
		}
		else if (columnPage.equalsIgnoreCase("find_result.jsp"))
		{
			return defaultBugFindResultWidths;
		}
		else if (columnPage.equalsIgnoreCase("tasks.jsp"))
		{
			return defaultTaskWidths;
		}
		else if (columnPage.equalsIgnoreCase("my_tasks.jsp"))
		{
			return defaultMyTaskWidths;
		}
		else if (columnPage.equalsIgnoreCase("find_task_result.jsp"))
		{
			return defaultTaskFindResultWidths;
		}
		else if (columnPage.equalsIgnoreCase("track_result.jsp"))
		{
			return defaultTrackResultWidths;
		}
		else if (columnPage.equalsIgnoreCase("view_bug.jsp"))
		{
			return defaultBugHistoryWidths;
		}
		else if (columnPage.equalsIgnoreCase("view_task.jsp"))
		{
			return defaultTaskHistoryWidths;
		}
		else if (columnPage.equalsIgnoreCase("projects.jsp"))
		{
			return defaultProjectsWidths;
		}
		else
		{
			return defaultBugWidths;
		}
	}
	
	/**
	 * Uses the same page matching and the same bug-list fallback as getColumnWidths, so the two
	 * results pair up for any page.
	 */
	public static String getColumns(String columnPage)
	{
		if (columnPage.equalsIgnoreCase("bugs.jsp"))
		{
			return defaultBugColumns;
		}
		else if (columnPage.equalsIgnoreCase("my_bugs.jsp"))
		{
			return defaultMyBugColumns;
		}
		else if (columnPage.equalsIgnoreCase("find_result.jsp"))
		{
			return defaultBugFindResultColumns;
		}
		else if (columnPage.equalsIgnoreCase("tasks.jsp"))
		{
			return defaultTaskColumns;
		}
		else if (columnPage.equalsIgnoreCase("my_tasks.jsp"))
		{
			return defaultMyTaskColumns;
		}
		else if (columnPage.equalsIgnoreCase("find_task_result.jsp"))
		{
			return defaultTaskFindResultColumns;
		}
		else if (columnPage.equalsIgnoreCase("track_result.jsp"))
		{
			return defaultTrackResultColumns;
		}
		else if (columnPage.equalsIgnoreCase("view_bug.jsp"))
		{
			return defaultBugHistoryColumns;
		}
		else if (columnPage.equalsIgnoreCase("view_task.jsp"))
		{
			return defaultTaskHistoryColumns;
		}
		else if (columnPage.equalsIgnoreCase("projects.jsp"))
		{
			return defaultProjectsColumns;
		}
		else
		{
			return defaultBugColumns;
		}
	}

	/**
	 * Returns the user's stored name list for the page, or the default when it is missing or
	 * empty, and null if the lookup throws. Unlike doStartTag, it neither filters nor strips the
	 * =0 or =1 suffixes.
	 */
	public static String getColumns(Integer userId, DbApi dbApi, String columnPage)
	{
		try
		{
			String cols = dbApi.getUserSetting(userId, "column_" + columnPage + "_names");
			if (cols == null || cols.length() == 0)
			{
				cols = getColumns(columnPage);
			}
			return cols;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Width counterpart of the method above; names and widths fall back separately here, so a
	 * stored name list can meet default widths.
	 */
	public static String getColumnWidths(Integer userId, DbApi dbApi, String columnPage)
	{
		try
		{
			String widths = dbApi.getUserSetting(userId, "column_" + columnPage + "_widths");
			if (widths == null || widths.length() == 0)
			{
				widths = getColumnWidths(columnPage);
			}
			return widths;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
