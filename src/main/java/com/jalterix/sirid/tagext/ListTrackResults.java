/*
 * Implements a JSP body tag that searches the status-change history of bugs and tasks and exposes
 * one matching history entry at a time as page attributes. doStartTag reads the request filters
 * (project, version, status group, date range, omit flags), loads the candidate bugs and tasks,
 * and drops those the user may not see or that belong to flagged projects. It then collects their
 * history notes, filters them, and merges the bug and task notes into entries before sorting. The
 * lookup tables filled during that pass are shared with setLoopAttributes and sort, so doStartTag
 * must run before either of them. setLoopAttributes reads the entry at the inherited index.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Bug;
import com.jalterix.sirid.dbapi.eb.BugBean;
import com.jalterix.sirid.dbapi.eb.Bugnote;
import com.jalterix.sirid.dbapi.eb.BugnoteBean;
import com.jalterix.sirid.dbapi.eb.Project;
import com.jalterix.sirid.dbapi.eb.Projectversion;
import com.jalterix.sirid.dbapi.eb.Task;
import com.jalterix.sirid.dbapi.eb.TaskBean;
import com.jalterix.sirid.dbapi.eb.Tasknote;
import com.jalterix.sirid.dbapi.eb.TasknoteBean;
import com.jalterix.sirid.util.NethraHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.jsp.JspTagException;

/**
 * Search issues.
 *
 */
public class ListTrackResults
    extends BasicBodyTagSupport
{
    /**
     * Bug and task beans that passed the visibility checks, keyed by their id. setLoopAttributes
     * and sort look up a note's parent here, so every note in entries has its parent in one of
     * these tables.
     */
    private Hashtable  bugs = new Hashtable();
    private Hashtable  tasks = new Hashtable();

    /**
     * Project names keyed by project version id, kept separately for bugs and tasks, and filled
     * once per version in doStartTag.
     */
    private Hashtable  bugProjectNames = new Hashtable();
    private Hashtable  taskProjectNames = new Hashtable();

    /**
     * Version labels keyed by project version id. Each is stored together with the matching
     * project name, and the first one stored for a version id is kept.
     */
    private Hashtable  bugVersionNames = new Hashtable();
    private Hashtable  taskVersionNames = new Hashtable();


    /**
     * Merged and sorted bug and task notes. It stays null until doStartTag assigns it, and
     * setLoopAttributes treats null the same as an empty result.
     */
    private Object[] entries = null;

    /**
     * Time offset read from the database, applied when entry dates are formatted for the page.
     */
    private int     offsetMillis = 0;

    /**
     * Site date format from the "dateformat" setting, used both to check the request dates and to
     * format each entry date for display.
     */
    private String  dateFormat = "";

    /**
     * Language of the current user, passed to every status, priority, importance and date check
     * conversion.
     */
    private Integer userLanguage;

    /**
     * Status groups selectable through the newstatus request parameter. Each group other than ANY
     * maps to its own set of raw status numbers for bugs and another for tasks in doStartTag.
     */
    private static final int ANY        = 0;
    private static final int DONE       = 1;
    private static final int LEFTOUT    = 2;
    private static final int INPROCESS  = 3;
    private static final int OPEN       = 4;


    /**
     * Returns the matching bug and task history entries.
     */
    protected Object[] getData()
    {
        // Returns the field itself, so callers see the order that sort left in it.
        return entries;
    }


    /**
     * Sets the page attributes for the current bug or task history entry.
     */
    protected void setLoopAttributes()
    {
        // With no results every attribute still gets a placeholder (false, -1 or an empty string)
        // so the page can read them, and noresults tells it there is nothing to show.
        if ((entries == null) || (entries.length == 0))
        {
            pageContext.setAttribute( "noresults", new Boolean(true) );
            pageContext.setAttribute( "isbug", new Boolean(false));
            pageContext.setAttribute( "entryid", new Integer(-1));
            pageContext.setAttribute( "entryreporterid", new Integer(-1));
            pageContext.setAttribute( "entryprojectversionid", new Integer(-1));
            pageContext.setAttribute( "entryprojectversion", "");
            pageContext.setAttribute( "entryprojectname", "");
            pageContext.setAttribute( "entrytitle", "");
            pageContext.setAttribute( "entrydate", "");
            pageContext.setAttribute( "entrystatus", new Integer(-1));
            pageContext.setAttribute( "entrystatustext", "");
            pageContext.setAttribute( "entrypriority", new Integer(-1));
            pageContext.setAttribute( "entryprioritytext", "");
            pageContext.setAttribute( "entrycomment", "");
            return;
        }

        try
        {
            pageContext.setAttribute( "noresults", new Boolean(false) );

            // index is inherited and selects the entry being rendered. Any entry that is not a
            // BugnoteBean is cast to a TasknoteBean.
            Object entry = entries[index];
            if (entry instanceof BugnoteBean)
            {
                BugnoteBean current = (BugnoteBean) entry;

                // The parent bug comes from the bugs table filled in doStartTag. Project and
                // version names are looked up by the bug's version id, since the note itself
                // carries only the bug id.
                BugBean curBug = (BugBean) bugs.get(current.getBugid());
                String projectname  = (String) bugProjectNames.get(curBug.getProjectversionid());
                String versionname  = (String) bugVersionNames.get(curBug.getProjectversionid());

                pageContext.setAttribute("isbug", new Boolean(true));
                pageContext.setAttribute("entryid", curBug.getId());
                pageContext.setAttribute("entryreporterid", current.getUserid());
                pageContext.setAttribute("entryprojectversion", versionname);
                pageContext.setAttribute("entryprojectname",projectname);
                pageContext.setAttribute("entrytitle", curBug.getTitle());

                // The stored add date is read with the pattern yyyy/MM/dd HH:mm. entrydate renders
                // it in the site format, while sortableentrydate renders it as yyyy-MM-dd so its
                // text order follows the day.
                String sortable = current.getAdddate();
                pageContext.setAttribute("entrydate",
                    NethraHelper.adjustTime(sortable,
                                            dateFormat,
                                            offsetMillis,
                                            false,
                                            "yyyy/MM/dd HH:mm"));
                pageContext.setAttribute("sortableentrydate",
                    NethraHelper.adjustTime(sortable,
                                            "yyyy-MM-dd",
                                            offsetMillis,
                                            true,
                                            "yyyy/MM/dd HH:mm"));

                // Status comes from the note, so the row shows the status set by this change,
                // while priority comes from the bug's current value.
                Integer status = current.getNewstatus();
                pageContext.setAttribute("entrystatus", status);
                String statustext = NethraHelper.bugStatusToText(status, userLanguage);
                pageContext.setAttribute("entrystatustext", statustext);

                Integer priority = curBug.getPriority();
                pageContext.setAttribute("entrypriority", priority);
                String prioritytext = NethraHelper.bugPriorityToText(priority, userLanguage);
                pageContext.setAttribute("entryprioritytext", prioritytext);

                // The note text goes through convertBrs before the page receives it.
                pageContext.setAttribute( "entrycomment", convertBrs(current.getText()) );
            }
            else
            {
                // Sets the same attributes as the bug branch, but the task's importance fills the
                // priority attributes and status text uses the task conversion.
                TasknoteBean current = (TasknoteBean) entry;

                TaskBean curTask = (TaskBean) tasks.get(current.getTaskid());

                String projectname  = (String) taskProjectNames.get(curTask.getProjectversionid());
                String versionname  = (String) taskVersionNames.get(curTask.getProjectversionid());

                pageContext.setAttribute("isbug", new Boolean(false));
                pageContext.setAttribute("entryid", curTask.getId());
                pageContext.setAttribute("entryreporterid", current.getUserid());
                pageContext.setAttribute("entryprojectversion", versionname);
                pageContext.setAttribute("entryprojectname", projectname);
                pageContext.setAttribute("entrytitle", curTask.getTitle());

                String sortable = current.getAdddate();
                pageContext.setAttribute("entrydate",
                    NethraHelper.adjustTime(sortable,
                                            dateFormat,
                                            offsetMillis,
                                            false,
                                            "yyyy/MM/dd HH:mm"));
                pageContext.setAttribute("sortableentrydate",
                    NethraHelper.adjustTime(sortable,
                                            "yyyy-MM-dd",
                                            offsetMillis,
                                            true,
                                            "yyyy/MM/dd HH:mm"));

                Integer status = current.getNewstatus();
                pageContext.setAttribute("entrystatus", status);
                String statustext = NethraHelper.taskStatusToText(status, userLanguage);
                pageContext.setAttribute("entrystatustext", statustext);

                Integer importance = curTask.getImportance();
                pageContext.setAttribute("entrypriority", importance);
                String importancetext = NethraHelper.taskImportanceToText(importance, userLanguage);
                pageContext.setAttribute("entryprioritytext", importancetext);

                pageContext.setAttribute( "entrycomment", convertBrs(current.getText()) );
            }
        }
        catch (Exception e)
        {
        }
    }


    /**
     * Get the named integer, or return null.
     */
    private Integer getInteger(String name)
    {
        try
        {
            // A missing parameter or non-numeric text makes the Integer constructor throw
            // NumberFormatException, which becomes null here. Callers read null as "no filter".
            return new Integer( pageContext.getRequest().getParameter(name) );
        }
        catch (Exception e)
        {
            return null;
        }
    }


    /**
     * Checks that the date parses with the MM/dd/yyyy pattern, then reorders it as the last four
     * characters, a slash, and everything before the slash that precedes the year. Input shaped
     * MM/dd/yyyy therefore comes back as yyyy/MM/dd, which can be compared as text against the
     * note dates. A parse or slicing failure returns null, which disables that bound.
     */
    private String verifyDateFormat(String date)
    {
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
        try
        {
            df.parse(date);
            StringBuffer returnValue = new StringBuffer();
            returnValue.append(date.substring(date.length() - 4));
            returnValue.append("/");
            returnValue.append(date.substring(0, (date.length() - 5)));

            return returnValue.toString();
        }
        catch (Exception e)
        {
            return null;
        }
    }


    /**
     * Default constructor.
     */
    public ListTrackResults()
    {
    }


    /**
     * Called at the start of the tag.
     */
    public int doStartTag()
        throws JspTagException
    {
        // The current user id is read once here and used for every access check below.
        Integer currentUserId = getCurrentUserId();

        // projectversionid is only consulted when projectid is present.
        Integer newProjectId = getInteger("projectid");
        Integer newProjectVersionId = getInteger("projectversionid");
        String newStatus = pageContext.getRequest().getParameter("newstatus");
        if (newStatus == null) newStatus = "";
        // A missing or unrecognized newstatus leaves the filter at ANY, which keeps notes of every
        // non-zero status.
        int status = ANY;
        if (newStatus.equals("done"))
        {
            status = DONE;
        }
        else if (newStatus.equals("leftout_notfixed"))
        {
            status = LEFTOUT;
        }
        else if (newStatus.equals("inprocess"))
        {
            status = INPROCESS;
        }
        else if (newStatus.equals("notstarted"))
        {
            status = OPEN;
        }
        // The date bounds arrive in the site format and are normalized once the format setting has
        // been read.
        String newStartDate = pageContext.getRequest().getParameter("trackstartdate");
        String newEndDate = pageContext.getRequest().getParameter("trackenddate");

        boolean bIncludeTasks = true;
        boolean bIncludeBugs = true;
        String sOmitTasks = pageContext.getRequest().getParameter("omittasks");
        String sOmitBugs = pageContext.getRequest().getParameter("omitbugs");

        // A ticked checkbox sends "on", compared case-insensitively. Any other value, or a missing
        // parameter, keeps that kind of item.
        if ( (sOmitTasks != null) && sOmitTasks.equalsIgnoreCase("on"))
        {
            bIncludeTasks = false;
        }
        if ( (sOmitBugs != null) && sOmitBugs.equalsIgnoreCase("on"))
        {
            bIncludeBugs = false;
        }

        userLanguage = getUserLanguage();

        try
        {
            DbApi dbApi = getDbApi();
            // Must be read before the date checks below, which validate the request dates against
            // it.
            dateFormat = dbApi.getSetting("dateformat");

            // A result from checkDateFormat that starts with error: or is empty drops the start
            // bound. Otherwise the checked date is reordered to yyyy/MM/dd for text comparison.
            // The end bound is handled the same way.
            String checkedDate = NethraHelper.checkDateFormat(newStartDate, dateFormat, userLanguage);
            if (checkedDate.startsWith("error:") || (checkedDate.length() == 0))
            {
                newStartDate = null;
            }
            else
            {
                newStartDate = verifyDateFormat(checkedDate);
            }
            checkedDate = NethraHelper.checkDateFormat(newEndDate, dateFormat, userLanguage);
            if (checkedDate.startsWith("error:") || (checkedDate.length() == 0))
            {
                newEndDate = null;
            }
            else
            {
                newEndDate = verifyDateFormat(checkedDate);
            }

            // User type and time offset are fetched once. Type 1 bypasses the access checks in
            // both loops.
            int userType = dbApi.getUser(getCurrentUserId()).getType();
            offsetMillis = dbApi.getTimeOffsetMillis();

            // Both start as empty arrays, so an omitted kind yields no rows without extra checks.
            Bug[] bugArray = new Bug[0];
            Task[] taskArray = new Task[0];

            // Without a project id every bug and task is a candidate. With one, candidates come
            // from the single version when projectversionid is given, or else from all versions of
            // that project.
            if (newProjectId == null)
            {
                if (bIncludeBugs)
                    bugArray = dbApi.getBugs();
                if (bIncludeTasks)
                    taskArray = dbApi.getTasks();
            }
            else
            {
                Projectversion[] versions = null;
                if (newProjectVersionId != null)
                {
                    Projectversion newVersion = dbApi.getProjectVersion(newProjectVersionId);
                    versions = new Projectversion[1];
                    versions[0] = newVersion;
                }
                else
                {
                    versions = dbApi.getProjectVersions(newProjectId);
                }
                // These locals shadow the bugs and tasks fields and only gather the per-version
                // results before they are turned into arrays.
                Vector tasks = new Vector();
                Vector bugs = new Vector();
                for (int i = 0; i < versions.length; i++)
                {
                    if (bIncludeBugs)
                    {
                        Bug[] versionBugs = dbApi.getVersionBugs(versions[i].getId());
                        for (int j = 0; j < versionBugs.length; j++)
                        {
                            bugs.add(versionBugs[j]);
                        }
                    }
                    if (bIncludeTasks)
                    {
                        Task[] versionTasks = dbApi.getVersionTasks(versions[i].getId());
                        for (int j = 0; j < versionTasks.length; j++)
                        {
                            tasks.add(versionTasks[j]);
                        }
                    }
                }
                bugArray = (Bug[]) (bugs.toArray(new Bug[0]));
                taskArray = (Task[]) (tasks.toArray(new Task[0]));
            }

            Vector bugHistoryEntries = new Vector();
            Vector taskHistoryEntries = new Vector();

            //
            // Get all bug and task history rows.
            //
            for (int index = 0; index < bugArray.length; index++)
            {
                // Each bug becomes a bean so it can be stored in the bugs table and read later by
                // setLoopAttributes and sort.
                BugBean curBug = NethraHelper.bugInterfaceToBean(bugArray[index]);

                Projectversion projver = dbApi.getProjectVersion(curBug.getProjectversionid());
                Integer projectId = projver.getProjectid();
                // Bugs need bit 4 of the access right for their project, and a failing lookup
                // skips the bug rather than aborting the search. For example, a right of 6 has bit
                // 4 set and passes, while a right of 2 does not.
                int accessRight = 0;

                // User type 1 skips the per-project access check.
                if (userType != 1)
                {
                    try
                    {
                        accessRight = dbApi.getAccessRight(currentUserId, projectId);
                    }
                    catch (Exception e)
                    {
                        continue;
                    }

                    // lookup the project for user to see if this bug is visible.
                    if ( (accessRight & 4) != 4 )
                       continue;
                }

                // The project is loaded whatever the user type, so type 1 users also skip projects
                // with flag bit 1 set. A null flags value counts as unflagged.
                Project project = dbApi.getProject(projectId);
               // If this is a template project, skip it.
                Integer flags = project.getFlags();
                if (flags != null)
                {
                    if ((flags.intValue() & 1) == 1)
                    {
                        continue;
                    }
                }

                // Only bugs that reach this point are stored, so notes of skipped bugs never enter
                // the results.
                bugs.put(curBug.getId(), curBug);

                // Names are cached per version id the first time it is seen, and later bugs of the
                // same version reuse them.
                if (bugVersionNames.get(curBug.getProjectversionid()) == null)
                {
                    bugVersionNames.put(curBug.getProjectversionid(), projver.getVersion());
                    bugProjectNames.put(curBug.getProjectversionid(), project.getName());
                }

                // Every history note of a visible bug is collected, and filtering happens in a
                // later pass.
                Bugnote[] noteArray = dbApi.getBugHistory(curBug.getId());

                for (int noteIndex = 0; noteIndex < noteArray.length; noteIndex++)
                {
                    BugnoteBean bugNoteBean =
                        NethraHelper.bugNoteInterfaceToBean(noteArray[noteIndex]);
                    bugHistoryEntries.add(bugNoteBean);
                }
            }

            for (int index = 0; index < taskArray.length; index++)
            {
                TaskBean curTask = NethraHelper.taskInterfaceToBean(taskArray[index]);

                Projectversion projver = dbApi.getProjectVersion(curTask.getProjectversionid());
                Integer projectId = projver.getProjectid();
                // Tasks need bit 2 of the access right rather than bit 4. For example, a right of
                // 6 passes both checks, while a right of 4 passes only the bug check.
                int accessRight = 0;

                // User type 1 skips the per-project access check.
                if (userType != 1)
                {
                    try
                    {
                        accessRight = dbApi.getAccessRight(currentUserId, projectId);
                    }
                    catch (Exception e)
                    {
                        continue;
                    }

                    // lookup the project for user to see if this task is visible.
                    if ( (accessRight & 2) != 2 )
                       continue;
                }

                Project project = dbApi.getProject(projectId);
               // If this is a template project, skip it.
                Integer flags = project.getFlags();
                if (flags != null)
                {
                    if ((flags.intValue() & 1) == 1)
                    {
                        continue;
                    }
                }


                // Stored only after passing both the access and the flag checks, as for bugs
                // above.
                tasks.put(curTask.getId(), curTask);


                if (taskVersionNames.get(curTask.getProjectversionid()) == null)
                {
                    taskVersionNames.put(curTask.getProjectversionid(), projver.getVersion());
                    taskProjectNames.put(curTask.getProjectversionid(), project.getName());
                }
                // All history notes of the task are gathered for the filter pass below.
                Tasknote[] noteArray = dbApi.getTaskHistory(curTask.getId());
                for (int noteIndex = 0; noteIndex < noteArray.length; noteIndex++)
                {
                    TasknoteBean taskNoteBean =
                        NethraHelper.taskNoteInterfaceToBean(noteArray[noteIndex]);

                    taskHistoryEntries.add(taskNoteBean);

                }
            }

            //
            // Filter out the entries that match the criteria specified by the user.
            //
            Hashtable bugStatusUpdate = new Hashtable();
            // bugStatusUpdate maps a bug id to the last status that got through the filters, so
            // consecutive kept notes that repeat a status are reported only once.
            Vector bugSearchResults = new Vector();

            // Go through the bug history table to see new entries that match the criteria.
            int index = 0;
            while (index < bugHistoryEntries.size())
            {
                BugnoteBean curBugNote = (BugnoteBean) bugHistoryEntries.elementAt(index);
                int curStatus = curBugNote.getNewstatus();
                // Notes with status 0 are skipped outright and never update the last-status table.
                if (curStatus == 0)
                {
                    index = index + 1;
                    continue;
                }

                // Check if the current bug status matches the desired status criteria.
                switch (status)
                {
                    // Under any filter other than ANY, a note is kept only when its new status is
                    // in the group listed for bugs. With DONE, for example, a note setting status
                    // 12 passes and one setting status 2 is skipped.
                    case ANY:
                        break;
                    case DONE:
                        switch (curStatus)
                        {
                            case 4:
                            case 12:
                            case 13:
                                break;
                            default:
                                index = index + 1;
                                continue;
                        }
                        break;
                    case LEFTOUT:
                        switch (curStatus)
                        {
                            case 6:
                            case 5:
                            case 7:
                            case 8:
                            case 14:
                                break;
                            default:
                                index = index + 1;
                                continue;
                        }
                        break;
                    case INPROCESS:
                        switch (curStatus)
                        {
                            case 2:
                            case 3:
                            case 9:
                            case 10:
                                break;
                            default:
                                index = index + 1;
                                continue;
                        }
                        break;
                    case OPEN:
                        switch (curStatus)
                        {
                            case 1:
                            case 11:
                                break;
                            default:
                                index = index + 1;
                                continue;
                        }
                        break;
                }

                // Keep only the date part of the bug status change entry date.
                String curBugEntryDate = curBugNote.getAdddate().substring(0,10);
                // The first ten characters are the yyyy/MM/dd part of the add date, so a plain
                // string comparison orders by day. Both bounds are inclusive, because only a
                // strictly earlier or later day is skipped.
                if (newStartDate != null)
                {
                    if (curBugEntryDate.compareTo(newStartDate) < 0)
                    {
                        index = index + 1;
                        continue;
                    }
                }
                if (newEndDate != null)
                {
                    if (curBugEntryDate.compareTo(newEndDate) > 0)
                    {
                        index = index + 1;
                        continue;
                    }
                }

                // For each new bug status, save the previous status and see if changed since previous status.
                Integer curBugId = curBugNote.getBugid();

                // The table is updated before the check, so the next note of the same bug compares
                // against this one. For one bug's notes with statuses 2, 2, 4 under ANY, the first
                // 2 is kept (no previous), the second 2 is dropped, and 4 is kept.
                Integer prevStatus = (Integer) bugStatusUpdate.get(curBugId);
                bugStatusUpdate.put(curBugId, new Integer(curStatus));
                if ((prevStatus == null) || (prevStatus.intValue() != curStatus))
                {
                    bugSearchResults.add(curBugNote);
                }
                index = index + 1;
            }

            // Go through the task history table to see new entries that match the criteria.
            Hashtable taskStatusUpdate = new Hashtable();
            // Mirrors the bug pass, but the status groups below use the task status numbers, so
            // the same filter selects different values than it does for bugs.
            Vector taskSearchResults = new Vector();
            index = 0;
            while (index < taskHistoryEntries.size())
            {
                TasknoteBean curTaskNote = (TasknoteBean) taskHistoryEntries.elementAt(index);
                int curStatus = curTaskNote.getNewstatus();
                if (curStatus == 0)
                {
                    index = index + 1;
                    continue;
                }

                // Check if the current task status matches the desired status criteria.
                switch (status)
                {
                    case ANY:
                        break;
                    case DONE:
                        switch (curStatus)
                        {
                            case 5:
                            case 10:
                            case 11:
                                break;
                            default:
                                index = index + 1;
                                continue;
                        }
                        break;
                    case LEFTOUT:
                        switch (curStatus)
                        {
                            case 6:
                            case 12:
                                break;
                            default:
                                index = index + 1;
                                continue;
                        }
                        break;
                    case INPROCESS:
                        switch (curStatus)
                        {
                            case 2:
                            case 3:
                            case 4:
                            case 7:
                            case 8:
                                break;
                            default:
                                index = index + 1;
                                continue;
                        }
                        break;
                    case OPEN:
                        switch (curStatus)
                        {
                            case 1:
                            case 9:
                                break;
                            default:
                                index = index + 1;
                                continue;
                        }
                        break;
                }

                // Keep only the date part of the task status change entry date.
                String curTaskEntryDate = curTaskNote.getAdddate().substring(0, 10);
                // Same inclusive day bounds as in the bug pass.
                if (newStartDate != null)
                {
                    if (curTaskEntryDate.compareTo(newStartDate) < 0)
                    {
                        index = index + 1;
                        continue;
                    }
                }
                if (newEndDate != null)
                {
                    if (curTaskEntryDate.compareTo(newEndDate) > 0)
                    {
                        index = index + 1;
                        continue;
                    }
                }

                // For each new task status, save the previous status and see if changed since previous status.
                Integer curTaskId = curTaskNote.getTaskid();

                // The last status is tracked per task id in a separate table, so a bug and a task
                // that share an id do not affect each other.
                Integer prevStatus = (Integer) taskStatusUpdate.get(curTaskId);
                taskStatusUpdate.put(curTaskId, new Integer(curStatus));
                if ((prevStatus == null) || (prevStatus.intValue() != curStatus))
                {
                    taskSearchResults.add(curTaskNote);
                }
                index = index + 1;
            }

            // Combine bug and task results.
            BugnoteBean[] bugResults = (BugnoteBean[]) (bugSearchResults.toArray(new BugnoteBean[0]));
            TasknoteBean[] taskResults = (TasknoteBean[]) (taskSearchResults.toArray(new TasknoteBean[0]));
            // Bug results fill the front of entries and task results follow them. sort then
            // reorders the whole array in place.
            entries = new Object[bugResults.length + taskResults.length];

            for (index = 0; index < bugResults.length; index++)
            {
                entries[index] = bugResults[index];
            }
            for (index = 0; index < taskResults.length; index++)
            {
                entries[index + bugResults.length] = taskResults[index];
            }

            // Sorting reads the bugs, tasks and name tables, so it must run after both history
            // loops have filled them.
            sort(entries);

            removeApi(dbApi);
        }
        catch (Exception e)
        {
            // On any failure the message is printed, the loop attributes are set from whatever
            // entries holds, and the body is skipped.
            System.out.println("Exception in search: " + e.getMessage());
            setLoopAttributes();
            return SKIP_BODY;
        }

        // The attributes are set before the body is evaluated, so the body can read them.
        setLoopAttributes();
        return EVAL_BODY_BUFFERED;
    }


    /**
     * Sort the results by the column named in the "defaultcolumn" attribute.
     */
    public void sort(Object[] ebArray)
    {
        // Builds one text key per entry for the chosen column and wraps key and entry in an
        // EBHolder. It sorts the holders with Collections.sort and writes the entries back into
        // ebArray in that order. Collections.sort is stable, so holders that compare equal keep
        // their earlier relative order. An unrecognized column leaves every key empty.
        try
        {
            // Don't sort if there is nothing to sort.
            if (ebArray.length <= 1)
                return;

            // The default column to sort (passed in a pageContext attribute).
            String defaultColumn = (String) pageContext.findAttribute("defaultcolumn");
            // findAttribute searches the page, request, session and application scopes in turn. A
            // missing or empty value falls back to entrydate.
            if (defaultColumn == null || defaultColumn.length() == 0)
            {
                defaultColumn = "entrydate";
            }

            Vector sortableObjects = new Vector(ebArray.length);

            // Create sortable objects of the entity bean.
            for (int i = 0; i < ebArray.length; i++)
            {
                Object entity = ebArray[i];
                String sortKey = "";
                // The parent id is turned into text and left-padded with zeros to eight
                // characters. For example, 42 becomes 00000042, so it orders before 00000100 as
                // text, while ids longer than eight digits stay unpadded.
                if (defaultColumn.equalsIgnoreCase("entryid"))
                {
                    if (entity instanceof com.jalterix.sirid.dbapi.eb.BugnoteBean)
                    {
                        BugBean curBean = (BugBean) bugs.get(((BugnoteBean) entity).getBugid());
                        sortKey = "" + curBean.getId();
                    }
                    else
                    {
                        TaskBean curBean = (TaskBean) tasks.get(((TasknoteBean) entity).getTaskid());
                        sortKey = "" + curBean.getId();
                    }
                    // In order to sort strings properly, all the strings need to be the same length.
                    while (sortKey.length() < 8)
                    {
                        sortKey = "0" + sortKey;
                    }
                }
                else if (defaultColumn.equalsIgnoreCase("entrytitle"))
                {
                    if (entity instanceof BugnoteBean)
                    {
                        BugBean curBean = (BugBean) bugs.get(((BugnoteBean) entity).getBugid());
                        sortKey = curBean.getTitle();
                    }
                    else
                    {
                        TaskBean curBean = (TaskBean) tasks.get(((TasknoteBean) entity).getTaskid());
                        sortKey = "" + curBean.getTitle();
                    }
                }
                else if (defaultColumn.equalsIgnoreCase("isbug"))
                {
                    // The key is the text true for bug notes and false for task notes.
                    sortKey = ""+(entity instanceof BugnoteBean);
                }
                else if (defaultColumn.equalsIgnoreCase("entryprojectname"))
                {
                    if (entity instanceof BugnoteBean)
                    {
                        BugBean curBean = (BugBean) bugs.get(((BugnoteBean) entity).getBugid());
                        // Project and version keys come from the name tables, keyed by the
                        // parent's version id.
                        sortKey = (String) bugProjectNames.get(curBean.getProjectversionid());
                    }
                    else
                    {
                        TaskBean curBean = (TaskBean) tasks.get(((TasknoteBean) entity).getTaskid());
                        sortKey = (String) taskProjectNames.get(curBean.getProjectversionid());
                    }
                }
                else if (defaultColumn.equalsIgnoreCase("entryprojectversion"))
                {

                    if (entity instanceof BugnoteBean)
                    {
                        BugBean curBean = (BugBean) bugs.get(((BugnoteBean) entity).getBugid());
                        sortKey = (String) bugVersionNames.get(curBean.getProjectversionid());
                    }
                    else
                    {
                        TaskBean curBean = (TaskBean) tasks.get(((TasknoteBean) entity).getTaskid());
                        sortKey = (String) taskVersionNames.get(curBean.getProjectversionid());
                    }
                }
                else if (defaultColumn.equalsIgnoreCase("entrystatus"))
                {
                    // The status key is the note's new status as decimal text, with no padding.
                    if (entity instanceof BugnoteBean)
                        sortKey = "" + ((BugnoteBean) entity).getNewstatus();
                    else
                        sortKey = "" + ((TasknoteBean) entity).getNewstatus();
                }
                else if (defaultColumn.equalsIgnoreCase("entrydate"))
                {
                    // The date key is the raw add date, which setLoopAttributes reads with the
                    // pattern yyyy/MM/dd HH:mm.
                    if (entity instanceof BugnoteBean)
                        sortKey = ((BugnoteBean) entity).getAdddate();
                    else
                        sortKey = ((TasknoteBean) entity).getAdddate();
                }
                sortableObjects.add(new EBHolder(sortKey, ebArray[i]));
            }

            Collections.sort(sortableObjects);

            // Writing back into the array that was passed in means the caller's entries array
            // itself ends up sorted.
            for (int i = 0; i < ebArray.length; i++)
            {
                ebArray[i] = ((EBHolder) sortableObjects.elementAt(i)).getObject();
            }
        }
        catch (Exception e)
        {
        }
    }

}
