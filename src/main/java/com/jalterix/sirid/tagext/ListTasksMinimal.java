/*
 * Renders a JSP tag body once per task of a project, exposing the current task's fields as page
 * attributes. doStartTag takes the project id from the tag option or the "projectid" request
 * parameter, checks the user's type and access bits, loads all or only outstanding tasks, and
 * narrows them to user-related tasks when full viewing isn't granted. setLoopAttributes then
 * publishes the task at the inherited index, or placeholder values when nothing was loaded.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Task;

import java.util.Vector;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class ListTasksMinimal extends BasicBodyTagSupport
{
  //-----------------------------------------
  // Private data.
  //-----------------------------------------

  private Task[] tasks = null;

  /**
   * When true, all tasks of the project are loaded; otherwise only outstanding ones.
   */
  private boolean fixed = false;

  //-----------------------------------------
  // Get/Set methods.
  //-----------------------------------------

  public Boolean getFixed()
  {
    return new Boolean( fixed );
  }

  public void setFixed( Boolean fixed )
  {
    // A null argument leaves the previous setting untouched.
    if ( fixed != null )
    {
      this.fixed = fixed.booleanValue();
    }
  }

  //-----------------------------------------
  // Overridden methods.
  //-----------------------------------------

  protected Object[] getData()
  {
    return tasks;
  }

  protected void setLoopAttributes()
  {
    // With no tasks the attributes still get defined, as id -1 and empty titles, so the page can
    // read them without finding them missing.
    if ( tasks == null || tasks.length == 0 )
    {
      // Empty loop attributes.

      pageContext.setAttribute( "taskid" , new Integer(-1) );
      pageContext.setAttribute( "taskprojectversionid" , new Integer(-1) );

      pageContext.setAttribute( "tasktitle" , "" );
      pageContext.setAttribute( "taskshorttitle" , "" );

      return;
    }

    try
    {

      pageContext.setAttribute( "taskid" , tasks[ index ].getId() );
      pageContext.setAttribute( "taskprojectversionid" , tasks[ index ].getProjectversionid() );

      String taskShortTitle = "";
      String taskTitle = tasks[ index ].getTitle();

      // Titles over 21 characters are cut to 20 plus "...": a 25-character title becomes 23
      // characters, while one of exactly 21 passes through unchanged.
      if ( taskTitle.length() > 21 )
      {
        taskShortTitle = new StringBuffer()
          .append( taskTitle.substring(0,20) )
          .append( "..." )
          .toString();
      }
      else
      {
        taskShortTitle = taskTitle;
      }
      pageContext.setAttribute( "tasktitle" , taskTitle );
      pageContext.setAttribute( "taskshorttitle" , taskShortTitle );

    }
    catch ( Exception e )
    {
    }
  }

  public int doStartTag() throws JspTagException
  {
    // Cleared first so a reused tag instance never shows tasks from an earlier request.
    tasks = null;
    Integer projectId = null;
    try
    {
      // The tag option takes precedence over the "projectid" request parameter; both are read as a
      // project id.
      projectId = new Integer( getOption() );
    }
    catch ( Exception e )
    {
      // NO OPTION
    }
    // Reached when the option is missing or not an integer; a missing or non-numeric parameter
    // leaves the id null too.
    if ( projectId == null )
    {
      String sProjectId =
          pageContext.getRequest().getParameter( "projectid" );

      try
      {
        projectId = new Integer( sProjectId );
      }
      catch ( Exception e )
      {
        // NO PROJECT Id
      }
    }
    if ( projectId == null )
    {
      setLoopAttributes();
      return SKIP_BODY;
    }
    
    try
    {
      DbApi dbApi = getDbApi();

      // Does this user has the right to view the process?

      boolean isAdmin = false;

      // User type 1 is treated as admin and skips the access lookup, so access stays -1 for
      // admins.
      if ( dbApi.getUser( getCurrentUserId() ).getType().intValue() == 1 )
      {
        isAdmin = true;
      }

      int access = -1;

      boolean viewAllTasks = false;

      if ( ! isAdmin )
      {
        access = dbApi.getAccessRight( getCurrentUserId() , projectId );
      }

      // Get the tasks for a project (a given project version).

      if ( isAdmin || (access & 2) != 0 )
      {
        viewAllTasks = true; 
      }

      // A user without full viewing but with bit 0x10000 still gets tasks, filtered below; with
      // neither, tasks stays null and the body is skipped.
      if ( viewAllTasks || (access & 0x10000) != 0 )
      {
        if ( fixed )
        {
          // Get the all the existing tasks for a project.

          tasks = dbApi.getAllTasks( projectId );
        }
        else
        {
          // Get only outstanding tasks for a project.

          tasks = dbApi.getOutstandingTasks( projectId );
        }
      }

      // Filter user related tasks if the user doesn't have view tasks 
      // right and isn't admin.

      if ( tasks != null && ! viewAllTasks )
      {
        Integer[] currentRelatedUsers =
          RestrictedAccess.getUserRelatedUsers( dbApi , getCurrentUserId() );

        Vector v = new Vector();

        for ( int i = 0; i < tasks.length; i++ )
        {
          if ( RestrictedAccess.isUserRelatedToTask( dbApi ,
              currentRelatedUsers , tasks[ i ].getId() ) )
          {
            v.add( tasks[ i ] );
          }
        }

        // Filtering can leave an empty array, which also ends in SKIP_BODY.
        tasks = (Task[]) v.toArray( new Task[0] );
      }

      removeApi(dbApi);
    }
    catch ( Exception e )
    {
      setLoopAttributes();
      return SKIP_BODY;
    }

    // Publishes the first row before the body is evaluated for the first time.
    setLoopAttributes();

    if ( tasks != null && tasks.length != 0 )
    {
      return EVAL_BODY_TAG;
    }
    else
    {
      return SKIP_BODY;
    }
  }
}
