/*
 * A JSP body tag that lists the tasks of one project version and exposes one task at a time to the
 * tag body as page-context attributes. doStartTag takes the version id from the tag option or,
 * failing that, the "versionid" request parameter. It checks the current user's rights, loads and
 * filters the tasks, and builds category and head-responsible text for each one. It then sorts the
 * result and publishes the first row. The base class walks the rows through getData and the
 * inherited index, and setLoopAttributes republishes the attributes for whichever row index points
 * at.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Projectversion;
import com.jalterix.sirid.dbapi.eb.Task;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.NethraHelper;

import java.util.Collections;
import java.util.Vector;

import javax.servlet.jsp.JspTagException;

public class ListVersionTasks extends BasicBodyTagSupport
{
	/**
	 * These are parallel arrays: categories and headResponsibles hold the display text for the
	 * task at the same index, so any filter or reorder must keep all three aligned.
	 */
	private Task[] tasks = null;
	private String[] headResponsibles = null, categories = null;
	/**
	 * When false, tasks that NethraHelper.isDone reports as done are dropped. setFixed ignores
	 * null, so the previous value is kept.
	 */
	private boolean fixed = false;
	/**
	 * Both values are loaded in doStartTag and reused by setLoopAttributes to format every row's
	 * dates.
	 */
	private int offsetMillis = 0;
	private String dateFormat = "";
	private Integer userLanguage;

	public Boolean getFixed()
	{
		return new Boolean( fixed );
	}

	public void setFixed( Boolean fixed )
	{
		if( fixed != null )
			this.fixed = fixed.booleanValue();
	}

	protected Object[] getData()
	{
		return tasks;
	}

	/**
	 * Publishes the fields of tasks[index] under fixed attribute names. With no rows it publishes
	 * -1 ids and empty strings so the page still finds every name. Any exception while reading a
	 * row is swallowed, which leaves the attributes set so far and skips the rest.
	 */
	protected void setLoopAttributes()
	{
		if(( tasks != null ) && ( tasks.length != 0 ))
		{
			try
			{
				pageContext.setAttribute( "taskid", tasks[ index ].getId() );
				pageContext.setAttribute( "taskreporterid", tasks[ index ].getUserid() );
				pageContext.setAttribute( "tasktype", tasks[ index ].getTasktype() );
				pageContext.setAttribute( "taskprojectversionid", tasks[ index ].getProjectversionid() );

				String title = tasks[ index ].getTitle();
				String shortTitle;
				// The short title keeps titles of up to 21 characters whole. A 25-character title
				// becomes its first 20 characters plus "...", 23 in all.
				if( title.length() <= 21 )
					shortTitle = title;
				else shortTitle = title.substring( 0, 20 ) + "...";
				pageContext.setAttribute( "tasktitle", title );
				String category = categories[ index ];
				// An empty category becomes a non-breaking space entity so the table cell is not
				// collapsed.
				if(( category == null ) || ( category.length() == 0 ))
					category = "&nbsp;";
				pageContext.setAttribute( "taskcategory", category );
				pageContext.setAttribute( "taskshorttitle", shortTitle );
				Integer estimated_duration = tasks[ index ].getEstimated_duration();
				pageContext.setAttribute( "taskestimatedduration", (( estimated_duration != null ) ? ( "" + estimated_duration ) : "" ));
				pageContext.setAttribute( "taskadddate", NethraHelper.adjustTime( tasks[ index ].getAdddate(), dateFormat, offsetMillis, false ));
				pageContext.setAttribute( "taskmodifydate", NethraHelper.adjustTime( tasks[ index ].getModifydate(), dateFormat, offsetMillis, false ));
				Integer status = tasks[ index ].getStatus();
				pageContext.setAttribute( "taskstatus", status );
				String statusText = NethraHelper.taskStatusToText( status, userLanguage );
				pageContext.setAttribute( "taskstatustext", statusText );
				Integer importance = tasks[ index ].getImportance();
				pageContext.setAttribute( "taskimportance", importance );
				String importanceText = NethraHelper.taskImportanceToText( importance, userLanguage );
				pageContext.setAttribute( "taskimportancetext", importanceText );
				pageContext.setAttribute( "taskdeadline", NethraHelper.setDateFormat( tasks[ index ].getDeadline(), dateFormat ));
				pageContext.setAttribute( "taskheadresponsibles", headResponsibles[ index ] );
			}
			catch( Exception e ) {}
		}
		else
		{
			pageContext.setAttribute( "taskid", new Integer( -1 ));
			pageContext.setAttribute( "taskreporterid", new Integer( -1 ));
			pageContext.setAttribute( "taskprojectversionid", new Integer( -1 ));
			pageContext.setAttribute( "tasktype", new Integer( -1 ));
			pageContext.setAttribute( "tasktitle", "" );
			pageContext.setAttribute( "taskcategory", "" );
			pageContext.setAttribute( "taskestimatedduration", "" );
			pageContext.setAttribute( "taskadddate", "" );
			pageContext.setAttribute( "taskmodifydate", "" );
			pageContext.setAttribute( "taskstatus", new Integer( -1 ));
			pageContext.setAttribute( "taskstatustext", "" );
			pageContext.setAttribute( "taskimportance", new Integer( -1 ));
			pageContext.setAttribute( "taskimportancetext", "" );
			pageContext.setAttribute( "taskdeadline", "" );
			pageContext.setAttribute( "taskheadresponsibles", "" );
		}
	}

	public int doStartTag() throws JspTagException
	{
		DbApi api;
		Vector v;
		Integer versionId = null;
		// Clearing tasks first means an unknown or unviewable version shows the empty-row
		// attributes, not rows left from an earlier run of this object.
		tasks = null;

		try
		{
			// A numeric tag option takes precedence; any parse failure, including a missing value,
			// falls back to the request parameter.
			versionId = new Integer( getOption() );
		}
		catch( Exception e ) { versionId = null; }

		if( versionId == null )
		{
			String id = pageContext.getRequest().getParameter( "versionid" );

			try
			{
				versionId = new Integer( id );
			}
			catch( Exception e ) { versionId = null; }
		}
		// With no usable id, the placeholder attributes are still set before the body is skipped.
		if( versionId == null )
		{
			setLoopAttributes();
			return( SKIP_BODY );
		}

		userLanguage = getUserLanguage();

		try
		{
			api = getDbApi();

			dateFormat = api.getSetting( "dateformat" );

			Projectversion version = api.getProjectVersion( versionId );
			Integer projectId = version.getProjectid();
			Users currentUser = api.getUser( getCurrentUserId() );
			// Only user type 1 counts as admin here. For admins accessRight stays -1, but the
			// admin check short-circuits the tests below.
			boolean bAdmin = (( currentUser.getType().intValue() == 1 ) ? true : false );
			int accessRight = -1;
			if( !bAdmin )
				accessRight = api.getAccessRight( getCurrentUserId(), projectId );
			// Project-manager status requires admin or bit 0x00000002. Viewing tasks also allows
			// bit 0x00010000. Without view rights tasks stays null and the tag skips its body.
			boolean bProjectManager = (( bAdmin || (( accessRight & 0x00000002 ) != 0 )) ? true : false );
			boolean bViewTasks = (( bProjectManager || (( accessRight & 0x00010000 ) != 0 )) ? true : false );

			if( bViewTasks )
				tasks = api.getVersionTasks( versionId );

			offsetMillis = api.getTimeOffsetMillis();

			if( tasks != null )
			{
				if( fixed == false )
				{
					v = new Vector();
					for( int i = 0; i < tasks.length; i++ )
						if( NethraHelper.isDone( tasks[ i ].getStatus() ) == false )
							v.add( tasks[ i ] );
					tasks = ( Task[] )v.toArray( new Task[ 0 ] );
				}

				// Users without project-manager status see only the tasks that RestrictedAccess
				// relates to them or to users related to them.
				if( bProjectManager == false )
				{
					Integer relatedUsers[] = RestrictedAccess.getUserRelatedUsers( api, getCurrentUserId() );
					v = new Vector();
					for( int i = 0; i < tasks.length; i++ )
						if( RestrictedAccess.isUserRelatedToTask( api, relatedUsers, tasks[ i ].getId()))
							v.add( tasks[ i ] );
					tasks = ( Task[] )v.toArray( new Task[ 0 ] );
				}

				// A null or -1 category id, or a failed lookup, leaves the category as an empty
				// string.
				categories = new String[ tasks.length ];
				for( int i = 0; i < tasks.length; i++ )
				{
					String category = "";
					Integer categoryId = tasks[ i ].getCategory();
					if(( categoryId != null ) && ( categoryId.intValue() != -1 ))
						try
						{
							category = api.getTypedSetting( categoryId ).getName();
						}
						catch( Exception e ) {}

					categories[ i ] = category;
				}

				headResponsibles = new String[ tasks.length ];
				// Names are joined with "<br />", so responsibles A and B give "A<br />B". If the
				// lookup fails partway, the names already joined are kept.
				for( int i = 0; i < tasks.length; i++ )
				{
					String headResponsible = "";
					Integer taskId = tasks[ i ].getId();
					try
					{
						Users u[] = api.getTaskHeadResponsibles( taskId );
						for( int j = 0; j < u.length; j++ )
						{
							if( headResponsible.length() > 0 )
								headResponsible += "<br />";
							headResponsible += u[ j ].getName();
						}
					}
					catch( Exception e ) {}
					headResponsibles[ i ] = headResponsible;
				}
			}

			sortTasks();

			removeApi( api );
		}
		catch( Exception e )
		{
			setLoopAttributes();
			return( SKIP_BODY );
		}

		// The first row's attributes must exist before the body is evaluated. The body is buffered
		// only when at least one task survives the filters.
		setLoopAttributes();
		if(( tasks == null ) || ( tasks.length == 0 ))
			return( SKIP_BODY );

		return( EVAL_BODY_BUFFERED );
	}

	/**
	 * Reorders the three parallel arrays by the column named in the "defaultcolumn" attribute,
	 * defaulting to task id. An unknown column gives every row an empty key. Exceptions are
	 * swallowed, so the previous order stays.
	 */
	public void sortTasks()
	{
		try
		{
			if(( tasks == null ) || ( tasks.length == 0 ))
				return;

			String defaultColumn = ( String )pageContext.findAttribute( "defaultcolumn" );
			if(( defaultColumn == null ) || ( defaultColumn.length() == 0 ))
				defaultColumn = "taskid";

			Vector v = new Vector( tasks.length );
			for( int i = 0; i < tasks.length; i++ )
			{
				String sortString = "";
				if( defaultColumn.equalsIgnoreCase( "taskid" )) // Id
				{
					sortString = "" + tasks[ i ].getId();
					// Ids are zero-padded to 8 digits so string order matches numeric order: 42
					// becomes "00000042", which sorts before "00000100".
					while( sortString.length() < 8 )
						sortString = "0" + sortString;
				}
				else if( defaultColumn.equalsIgnoreCase( "taskimportance" )) // Importance
					sortString = "" + tasks[ i ].getImportance();
				else if( defaultColumn.equalsIgnoreCase( "tasktitle" )) // Title
					sortString = tasks[ i ].getTitle();
				else if( defaultColumn.equalsIgnoreCase( "taskadddate" )) // Add date
					sortString = NethraHelper.dateToYyyyMmDd( tasks[ i ].getAdddate(), true );
				else if( defaultColumn.equalsIgnoreCase( "taskstatus" )) // Status
					sortString = "" + tasks[ i ].getStatus();
				else if( defaultColumn.equalsIgnoreCase( "taskmodifydate" )) // Modify date
					sortString = NethraHelper.dateToYyyyMmDd( tasks[ i ].getModifydate(), true );
				else if( defaultColumn.equalsIgnoreCase( "taskdeadline" )) // Deadline
					sortString = NethraHelper.dateToYyyyMmDd( tasks[ i ].getDeadline(), false );
				else if( defaultColumn.equalsIgnoreCase( "taskcategory" )) // Category
					sortString = categories[ i ];
				else if( defaultColumn.equalsIgnoreCase( "taskheadresponsibles" )) // Responsible
					sortString = headResponsibles[ i ];
			
				// Each key is packed with its task, category and head-responsible text so that one
				// sort moves all three together.
				EBHolder eb = new EBHolder( sortString, new Object[]{ tasks[ i ], categories[ i ], headResponsibles[ i ] } );
				v.add( eb );
			}

			Collections.sort( v );

			// Unpacking writes the sorted entries back into the same arrays, keeping them aligned
			// for setLoopAttributes.
			for( int i = 0; i < tasks.length; i++ )
			{
				Object o[] = ( Object[] )(( EBHolder )v.elementAt( i )).getObject();
				tasks[ i ] = ( Task )o[ 0 ];
				categories[ i ] = ( String )o[ 1 ];
				headResponsibles[ i ] = ( String )o[ 2 ];
			}
		}
		catch( Exception e ) {}
	}
}
