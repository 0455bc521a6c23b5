package com.jalterix.sirid.tagext;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;
import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Projectversion;
import com.jalterix.sirid.dbapi.eb.Task;
import com.jalterix.sirid.dbapi.eb.TaskBean;
import com.jalterix.sirid.dbapi.eb.Tasknote;
import com.jalterix.sirid.dbapi.eb.TasknoteBean;
import com.jalterix.sirid.util.LicenseManager;
import com.jalterix.sirid.util.NethraHelper;
import com.jalterix.util.GraphicalStat;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;

/** Reads in project and version information along with associated tasks and notes and uses {@link GraphicalStat} to generate a statistics image, which it puts out to the response.
  * @parameterinfo <ul><li>"projectid" (optional): The Id of the project, for which the statistics are to be generated. It is used when no versionid is set, and the whole project will be queried.</li>
  * <li>"versionid" (optional): The Id of the project version, for which the statistics are to be generated. If this is set, projectid can be null.</li>
  * <li>"stattype" (required): The type of statistics.</li></ul>
  */
public class GetStatisticsImage extends BasicTagSupport {
  /**
   * State of one doStartTag run. tasks and allNotes are filled while loading, taskHistory maps
   * each task id to its notes, and dates/values get one entry per charted day.
   */
  private BufferedImage theImage = null;
  private Vector tasks = new Vector();
  private Hashtable tasksht = new Hashtable();
  private Hashtable taskHistory = new Hashtable();
  private Vector allNotes = new Vector();
  private String statType = null;
  private String projectName = null;
  private String versionName = null;
  private String dateFormat = "";
  private Vector dates = new Vector();  // of Strings
  private Vector values = new Vector(); // of Integers

  /** Performs the calculation of statistics into "values", a Vector
   *  containing Integer objects for the percent completance readings at
   *  certain dates, which are added to "dates", containing Strings
   *  formatted by the "dateformat" setting.
   *  @precondition All entries of tasks and allNotes (as well as taskHistory)
   *      are loaded and sorted by date ascending.
   */
  private void calculateStatistics() throws Exception {
    // Assumes tasks and allNotes are non-empty and sorted, which doStartTag checks before calling.
    // The range runs from the earliest task's add date to the date part of the latest note.
    String fromDate = ((TaskBean)tasks.firstElement()).getAdddate();
    String toDate = ((TasknoteBean)allNotes.lastElement()).getAdddate().substring(0,10);

    values = new Vector();
    dates = new Vector();

    // Dates are handled as "yyyy/MM/dd" strings, so compareTo orders them by time. df2 only
    // formats the axis labels.
    DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
    DateFormat df2 = new SimpleDateFormat( dateFormat );
    String curDate = fromDate;
    String today = df.format( new Date() );

    for ( int dateIdx=0; ; dateIdx++ ) {
      // The loop ends at the first day past toDate, or earlier once the next day would be after
      // today.
      if ( toDate.compareTo(curDate) >= 0 ) {
        // date within range

        // get the tasks at state of current date:
        Vector vcTasks = new Vector();
        for ( int n=0; n<tasks.size(); n++ ) {
          // Each day resets every task to status 1 and replays its notes. The shared TaskBean
          // objects are therefore changed, and end with the status of the last charted day.
          TaskBean task = (TaskBean)tasks.elementAt(n);
          // start from status 1 and apply the history:
          task.setStatus( new Integer(1) );
          TasknoteBean[] allTaskNotes = (TasknoteBean[])taskHistory.get(
            task.getId() );
          Vector vcNotes = new Vector();
          for ( int m=0; m<allTaskNotes.length; m++ ) {
            vcNotes.add( allTaskNotes[m] ); // all notes for this task
          }
          // sort by date ascending:
          sortNotes( vcNotes );
          // apply vcNotes until a note is beyond the current date (curDate):
          for ( int m=0; m<vcNotes.size(); m++ ) {
            TasknoteBean tn = (TasknoteBean)vcNotes.elementAt(m);
            // Breaking here is only correct because sortNotes put vcNotes in ascending date order.
            if ( tn.getAdddate().substring(0,10).compareTo(curDate) > 0 ) break;
            if ( tn.getNewstatus().intValue() != 0 ) {
              // only status changes are applied (other changes could include
              //  priority, effort)
              task.setStatus( tn.getNewstatus() );
            }
          }
          vcTasks.add( task );
        }

        // get the tasks' notes at current state (up to curDate)
        //   (notes are already sorted)
        Hashtable htTaskHistory = new Hashtable();
        Enumeration taskEnum = taskHistory.keys();
        while ( taskEnum.hasMoreElements() ) {
          Object key =     taskEnum.nextElement();
          TasknoteBean[] allTaskNotes = (TasknoteBean[])taskHistory.get( key );
          Vector vcNotes = new Vector();
          for ( int m=0; m<allTaskNotes.length; m++ ) {
            if ( allTaskNotes[m].getAdddate().substring(0,10).compareTo( curDate ) <= 0 ) {
              vcNotes.add( allTaskNotes[m] ); // all notes for this task
            }
          }
          htTaskHistory.put( key, vcNotes.toArray(new TasknoteBean[0]) );
        }

        // calculate the completance at curDate and add it as data point:
        int completancePercent = calculateCompletance(
          (TaskBean[])vcTasks.toArray( new TaskBean[0] ),
            htTaskHistory );

        Date date = df.parse(curDate);
        String dateStr = df2.format(date);
        dates.add( dateStr );
        values.add( new Integer(completancePercent) );
      }
      else { // date is out of range:
        break;
      }

      // increment current date by one:
      Date date = df.parse(curDate);
      // Stepping through Calendar rolls the last day of a month over to the first of the next.
      Calendar cal = Calendar.getInstance();
      cal.setTime( date );
      cal.add( Calendar.DAY_OF_MONTH, 1 );
      curDate = df.format(cal.getTime());
      // No data point is produced for a day after today, even when notes carry later dates.
      if ( curDate.compareTo(today) > 0 ) {
        break;
      }
    }

    try {
      // create GraphicalStat object:
      GraphicalStat myStatistics = new GraphicalStat( 800,500 );
      myStatistics.setYScaleAuto( false );
      myStatistics.setGraphicCaption(
        "Progress graph: " + projectName + " (" + versionName + ")" );
      myStatistics.setXCaption("date");
      myStatistics.setYCaption("percent");
      myStatistics.setYGrids( true );
      myStatistics.setXSerieDate( getXDates() );
      myStatistics.setYSerie( getYValues() );
      myStatistics.calculateKeyRanges();
      myStatistics.setYMax( 100 );
      myStatistics.setYScale(5);
      // If drawing fails, the exception is only logged and theImage stays null, which doStartTag
      // reports as an error.
      theImage = myStatistics.Draw();
    }
    catch (Exception ex) {
      System.err.println("Couldn't get statistics: " + ex.getMessage() );
      ex.printStackTrace();
    }
  }

  /** Get a vector of Strings of the dates (formatted by the "dateformat" setting). */
  public Vector getXDates() {
    return dates;
  }

  /** Get a Vector of Integers that is the stats generated by
   * {@link #calculateStatistics()}
   */
  public Vector getYValues() {
    return values;
  }

  /** Generates the statistics image and prints it to the response. (In
   *  addition to preparations, this includes producing/getting project and
   *  tasks information and finally calling {@link #calculateStatistics()}.)
   *  If anything goes wrong an error string is set and the body is
   *  evaluated; after the image was written the body is skipped.
   */
  public int doStartTag() throws JspException {
    // demo version limitation:
    if ( LicenseManager.isDemoVersion() ) {
      try {
        // The demo build streams a fixed JPEG, read relative to the working directory, instead of
        // computing statistics.
        FilterInputStream OVERLAY_NO_STATS_IMG =
          new BufferedInputStream(
            new FileInputStream("demo_statistics.jpg"));
        byte buffer[] = new byte[4096];
        int bytes=-1;
        pageContext.getResponse().setContentType("image/jpeg");
        ((HttpServletResponse)pageContext.getResponse()).setHeader(
          "Content-Disposition", "form-data; filename=statistics.jpg");
        OutputStream o = pageContext.getResponse().getOutputStream();
        while (( bytes = OVERLAY_NO_STATS_IMG.read( buffer )) != -1) {
          o.write(buffer, 0, bytes);
        }
      } catch (Exception ex) {
        // A failure, e.g. a missing file, only sets an error. The body is evaluated in both cases.
        setErrorString( "demo_limitation" );
      }
      return EVAL_BODY_INCLUDE;
    }

    // lite and standard version limitation:
    if ( LicenseManager.isLiteVersion() || LicenseManager.isStandardVersion() ) {
      setErrorString( "license_restriction" );
      return EVAL_BODY_INCLUDE;
    }

    clearError();
    theImage = null;
    tasks = new Vector();
    tasksht = new Hashtable();
    taskHistory = new Hashtable();
    allNotes = new Vector();
    Integer projectId = null;
    Integer versionId = null;
    try {
      // A missing or non-numeric id leaves the value null instead of failing. When both are given,
      // versionid wins.
      projectId = new Integer( pageContext.getRequest().getParameter("projectid") );
    } catch (Exception ex2) {  }
    try {
      versionId = new Integer( pageContext.getRequest().getParameter("versionid") );
    } catch (Exception ex2) {  }
    statType =    pageContext.getRequest().getParameter("stattype");
    if ( (null == projectId && null == versionId)
      || null == statType || statType.length() == 0 ) {
      setErrorString( "invalid_parameters" );
      return EVAL_BODY_INCLUDE;
    }

    try {
      // get data:
      DbApi api = getDbApi();
      dateFormat = api.getSetting( "dateformat" );

      if ( null != versionId ) {
        // single version:
        Projectversion version = api.getProjectVersion( versionId );
        Task[] taskArr = api.getVersionTasks( versionId );
        for ( int n=0; n<taskArr.length; n++ ) {
          tasks.add( NethraHelper.taskInterfaceToBean( taskArr[n] ) );
          Integer id = taskArr[n].getId();
          // tasksht maps the id to the same bean object just added to tasks.
          tasksht.put( id, tasks.elementAt(tasks.size()-1) );
          Tasknote[] tnArr = api.getTaskHistory( id );
          // taskHistory and allNotes hold the same note beans. Sorting allNotes reorders only that
          // Vector, not the per-task arrays.
          TasknoteBean[] aTaskNotes = new TasknoteBean[ tnArr.length ];
          taskHistory.put( id, aTaskNotes );
          for ( int m=0; m<tnArr.length; m++ ) {
            aTaskNotes[m] = NethraHelper.taskNoteInterfaceToBean( tnArr[m] );
            allNotes.add( aTaskNotes[m] );
          }
        }
        projectName = api.getProject(version.getProjectid()).getName();
        versionName = version.getVersion();
      }
      else {
        // the whole project:
        projectName = api.getProject( projectId ).getName();
        versionName = "All versions";

        Projectversion[] versions = api.getProjectVersions( projectId );
        for ( int n=0; n<versions.length; n++ ) {
          Task[] taskArr = api.getVersionTasks( versions[n].getId() );
          for ( int k=0; k<taskArr.length; k++ ) {
            tasks.add( NethraHelper.taskInterfaceToBean( taskArr[k] ) );
            Integer id = taskArr[k].getId();
            tasksht.put( id, tasks.elementAt(tasks.size()-1) );
            Tasknote[] tnArr = api.getTaskHistory( id );
            TasknoteBean[] aTaskNotes = new TasknoteBean[ tnArr.length ];
            taskHistory.put( id, aTaskNotes );
            for ( int m=0; m<tnArr.length; m++ ) {
              aTaskNotes[m] = NethraHelper.taskNoteInterfaceToBean( tnArr[m] );
              allNotes.add( aTaskNotes[m] );
            }
          }
        }
      }
      removeApi(api);

      // sort stuff:
      sortNotes( allNotes );
      // Both sorts are required, because calculateStatistics takes the first task and the last
      // note as its date range.
      sortTasks( tasks );
      // check data:
      if ( tasks.size() == 0 || allNotes.size() == 0 ) {
        // This check must come before calculateStatistics, whose firstElement and lastElement
        // calls throw on an empty Vector.
        setErrorString(
          "There is no data available according to which to calculate statistics" );
        return EVAL_BODY_INCLUDE;
      }
      // calculate stats:
      calculateStatistics();
    }
    catch (Exception ex) {
      System.err.println("Couldn't create statistics image: " + ex.getMessage() );
      ex.printStackTrace();
    }

    // Null here covers a failure during loading or calculation as well as one while drawing.
    if ( null == theImage ) {
      setErrorString("Couldn't get statistics");
      return EVAL_BODY_INCLUDE;
    }

    try {
      // output JPEG image:
      pageContext.getResponse().setContentType("image/jpeg");
      ((HttpServletResponse)pageContext.getResponse()).setHeader(
        "Content-Disposition", "form-data; filename=statistics.jpg");

      // The [JPEG] codecs and related interfaces belong to Sun and
      // are not part of the java standard.
      JPEGImageEncoder encoder =
        JPEGCodec.createJPEGEncoder(
          pageContext.getResponse().getOutputStream());
      JPEGEncodeParam param =
        encoder.getDefaultJPEGEncodeParam(theImage);
      // Quality 0.75, without forcing baseline tables.
      param.setQuality(0.75f, false );
      encoder.setJPEGEncodeParam(param);
      encoder.encode(theImage);
    } catch (Exception e ){
      ;//do nothing
    }
    // The body is skipped so no text is added after the JPEG bytes. Encoding errors are swallowed
    // and can leave a partial image.
    return SKIP_BODY;
  }

  /** Calculates the completance stat-value for the tasks in vcTasks.
   * @param vcTasks An array of {@link TaskBean} objects, the tasks in their
   *                final versions.
   * @param htTaskHistory A {@link Hashtable} of {@link TasknoteBean} arrays.
   * @return The completance percentage as integer.
   */
  private int calculateCompletance(TaskBean[] vcTasks,
    Hashtable htTaskHistory) {
    // calculation algorithm:
    //  takes a rough measure of the project progress. it does take performed work
    //  into account:

    int projectDurationByEstimation = 0;
      // the duration the project was expected to take according to
      // the estimations
    int projectProgressDuration = 0;
      // for the progress of the whole project this duration is
      // considered as done (due to active/closed tasks)
    double sumOfEstimationDivEffort = 0.0;
      // sum of estimations divided by efforts for closed tasks which have
      // values for both fields.
    int sumOfEffort = 0;

    int nOpenTasksWithoutEstimation = 0;
    int nHalfDoneTasksWithoutEstimation = 0;
    int nMostlyDoneTasksWithoutEstimation = 0;
    int nClosedTasksWithoutEstimation = 0;
    int nTasks = vcTasks.length;
    int nActiveTasks = 0;
    int nTasksWithEstimation = 0;
    int nTasksWithEffort = 0;
    int nTasksClosedWithEffort = 0;

    // collect task data for calculations:
    for ( int n=0; n<vcTasks.length; n++ ) {
      Integer oTaskEffort = null;

      // Every task loaded in doStartTag has an entry in taskHistory. The summed effort stays null
      // when no note records one.
      TasknoteBean[] historyNotes = (TasknoteBean[])htTaskHistory.get(
        vcTasks[n].getId() );
      // calc effort (sum the efforts of all notes)
      for ( int x=0; x<historyNotes.length; x++ ) {
        Integer theEffort = historyNotes[x].getEffort();
        if ( null != theEffort ) {
          if ( null == oTaskEffort ) {
            oTaskEffort = theEffort;
          }
          else {
            oTaskEffort = new Integer( oTaskEffort.intValue() + theEffort.intValue() );
          }
        }
      }

      int nStatus = vcTasks[n].getStatus();
      // Status 6 is also removed from nTasks, so such a task adds no duration and is not charged
      // the average estimate.
      if ( nStatus == 6 ) {  // tasks with status 6 are left out:
        nTasks--;
        continue;
      }

      Integer oTaskEstimation = vcTasks[n].getEstimated_duration();
      if ( null != oTaskEstimation ) {
        projectDurationByEstimation += oTaskEstimation.intValue();
        nTasksWithEstimation++;
      }

      // check if active or not and adjust calculation parameters:
      if (   nStatus == 1
        || nStatus == 2
        || nStatus == 3
        || nStatus == 4
        || nStatus == 7
        || nStatus == 8
        || nStatus == 9 )
      {
        // active
        nActiveTasks++;

        // Active statuses are 1-4 and 7-9. Any status other than 5 and 6 that is not listed still
        // counts in nTasks but adds no progress.
        if ( null == oTaskEstimation ) {
          if ( nStatus == 2 ) {
            nOpenTasksWithoutEstimation++;
          }
          else if ( nStatus == 3 ) {
            nHalfDoneTasksWithoutEstimation++;
          }
          else if ( nStatus == 4 ) {
            nMostlyDoneTasksWithoutEstimation++;
          }
          else {
            nOpenTasksWithoutEstimation++; //default
          }
        }
        else {
          // percentage of the estimation expected to already be performed:
          int nActivePercentage = 0;
          // Statuses 1, 7, 8 and 9 fall to the default 25 percent, the same as status 2.
          if ( nStatus == 2 ) {
            nActivePercentage = 25;
          }
          else if ( nStatus == 3 ) {
            nActivePercentage = 50;
          }
          else if ( nStatus == 4 ) {
            nActivePercentage = 75;
          }
          else {
            nActivePercentage = 25;  // default
          }
          // Example: estimate 10 at status 3 expects 5. A recorded effort of 3 adds 3, while no
          // effort or an effort of 5 or more adds 5.
          int nExpectedProgress = oTaskEstimation.intValue() * nActivePercentage / 100;
          if ( null != oTaskEffort && oTaskEffort.intValue() < nExpectedProgress ) {
            // less effort than expected, consider that
            projectProgressDuration += oTaskEffort.intValue();
          }
          else {
            // consider what expected to be done already (= what is expected
            //  to be done according to estimation up to current progress stage:
            projectProgressDuration += nExpectedProgress;
          }
        }
      }
      else if ( nStatus == 5 ) {
        // A closed task with an estimate counts its full estimate as done.
        if ( null == oTaskEstimation ) {
          nClosedTasksWithoutEstimation++;
        }
        else {
          // task closed, consider the project progress for this task to equal
          //  the estimated duration for the task
          projectProgressDuration += oTaskEstimation.intValue();
        }
      }

      if ( null != oTaskEffort ) {
        nTasksWithEffort++;
        sumOfEffort += oTaskEffort.intValue();
        if (   nStatus == 5 ) {
          if ( null != oTaskEstimation && 0 != oTaskEffort.intValue() ) {
            sumOfEstimationDivEffort +=
              (double)oTaskEstimation.intValue() / oTaskEffort.intValue();
          }
          nTasksClosedWithEffort++;
        }
      }

    } //end of loop collecting data

    // estimate for tasks without estimation:
    int avgTaskEstimation = 0;
    if ( nTasksWithEstimation != 0 )
      avgTaskEstimation = projectDurationByEstimation / nTasksWithEstimation;
    // Tasks without an estimate are charged the average. Example: estimates 10 and 20 plus two
    // unestimated tasks give an average of 15 and a total of 60.
    projectDurationByEstimation +=
      (nTasks - nTasksWithEstimation) * avgTaskEstimation;

    // calculate progress for tasks without estimation:
    projectProgressDuration += nClosedTasksWithoutEstimation * avgTaskEstimation;
    // Multiplying before dividing keeps precision, e.g. 25*3*10/100 = 7, whereas 25/100 alone
    // would be 0.
    projectProgressDuration += 25 * nOpenTasksWithoutEstimation * avgTaskEstimation / 100;
    projectProgressDuration += 50 * nHalfDoneTasksWithoutEstimation * avgTaskEstimation / 100;
    projectProgressDuration += 75 * nMostlyDoneTasksWithoutEstimation * avgTaskEstimation / 100;

    int ret = 0;
    // With no estimates at all, the average and total are 0 and the result is 0. Example: progress
    // 30 of 60 gives 50.
    if ( projectDurationByEstimation != 0 )
      ret = (projectProgressDuration * 100)/projectDurationByEstimation;
    return ret;
  }

  /** Sort a TasknoteBean Vector by time ascending. */
  public void sortNotes(Vector v) {
    // create vector of holders, to insert into vector afterwards:
    Vector vHolders = new Vector(v.size() );
    // (use type String as search value! (dates))
    for ( int n=0; n<v.size(); n++ ) {
      TasknoteBean tn = (TasknoteBean)v.elementAt(n);
      // Each holder pairs a bean with its add date string, so the order is the string order of
      // that date. Collections.sort is stable and keeps equal dates in their previous order.
      vHolders.add( new EBHolder( tn.getAdddate(), tn ) );
    }

    // sort to date ascending:
    // (use collection framework to sort!)
    java.util.Collections.sort( vHolders );

    // replace vector elements with sorted values:
    for ( int n=0; n<v.size(); n++ ) {
      EBHolder o = (EBHolder)vHolders.elementAt(n);
      v.setElementAt( o.getObject(), n );
    }
  }

  /** Sort a TaskBean Vector by dateadd ascending. */
  public void sortTasks(Vector v) {
    // create vector of holders, to insert into vector afterwards:
    Vector vHolders = new Vector( v.size() );
    // (use type String as search value! (dates))
    for ( int n=0; n<v.size(); n++ ) {
      TaskBean tb = (TaskBean)v.elementAt(n);
      // The same string-keyed sort as sortNotes, here on the task add date.
      vHolders.add( new EBHolder( tb.getAdddate(), tb ) );
    }

    // sort to date ascending:
    // (use collection framework to sort!)
    java.util.Collections.sort( vHolders );

    // replace vector elements with sorted values:
    for ( int n=0; n<v.size(); n++ ) {
      EBHolder o = (EBHolder)vHolders.elementAt(n);
      v.setElementAt( o.getObject(), n );
    }
  }
}
