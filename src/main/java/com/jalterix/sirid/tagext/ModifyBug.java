/*
 * A JSP tag that applies a bug-edit form to an existing bug, then records an audit entry and
 * emails the people concerned. Problems are reported through setErrorString or
 * setInternalErrorString, and doStartTag returns EVAL_BODY_INCLUDE on every path so the body can
 * show the outcome. The reporter may edit their own bug while it has no history; anyone else must
 * pass NethraHelper.verifyAccess. Responsibles and related bugs and tasks are replaced from the
 * form. A DifferenceFinder compares the bug before and after the setters to produce the audit
 * text. A requested move to another version goes ahead only if it stays in the same project or the
 * user passes the access check on the target project.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Bug;
import com.jalterix.sirid.dbapi.eb.Bugnote;
import com.jalterix.sirid.dbapi.eb.Project;
import com.jalterix.sirid.dbapi.eb.Projectversion;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.DifferenceFinder;
import com.jalterix.sirid.util.LicenseManager;
import com.jalterix.sirid.util.NethraHelper;
import com.jalterix.util.LanguageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.servlet.jsp.JspException;

public class ModifyBug extends BasicTagSupport
{
	public int doStartTag() throws JspException
	{
		DbApi api;

		// The demo check runs before clearError, so the demo error is what the page sees and
		// nothing is read or changed.
		if( LicenseManager.isDemoVersion() )
		{
			setErrorString( "demo_limitation" );
			return( EVAL_BODY_INCLUDE );
		}

		clearError();

		String id, projectVersionId, title, adddate, description, howToRepeat, environment, suggestedFix, deadline, priority, category;
		String extraEmails, s;
		boolean dontSendToResponsibles;

		id = pageContext.getRequest().getParameter( "bugid" );
		projectVersionId = pageContext.getRequest().getParameter( "bugprojectversionid" );
		title = pageContext.getRequest().getParameter( "bugtitle" );
		adddate = pageContext.getRequest().getParameter( "bugadddate" );
		description = pageContext.getRequest().getParameter( "bugdescription" );
		howToRepeat = pageContext.getRequest().getParameter( "bughowtorepeat" );
		environment = pageContext.getRequest().getParameter( "bugenvironment" );
		suggestedFix = pageContext.getRequest().getParameter( "bugsuggestedfix" );
		deadline = pageContext.getRequest().getParameter( "deadline" );
		priority = pageContext.getRequest().getParameter( "bugpriority" );
		category = pageContext.getRequest().getParameter( "bugcategory" );
		extraEmails = pageContext.getRequest().getParameter( "bugextraemails" );

		// A checked box sends "on"; an absent box leaves dontSendToResponsibles false.
		s = pageContext.getRequest().getParameter( "bugdontsendtoresponsibles" );
		if( extraEmails == null )
			extraEmails = "";

		dontSendToResponsibles = false;
		if(( s != null ) && ( s.equalsIgnoreCase( "on" )))
			dontSendToResponsibles = true;

		Integer inid = null;
		Integer projectVersion = null; // Represents the Id of the project version that this bug is going to be linked to.

		try
		{
			// A missing or non-numeric bug id returns at once without setting any error.
			inid = new Integer( id );
		}
		catch( Exception e ) { return( EVAL_BODY_INCLUDE ); }

		try
		{
			// An unparseable version id is treated as "no move requested".
			projectVersion = new Integer( projectVersionId );
		}
		catch( Exception e ) { projectVersion = null; }

		// Priority falls back to 3 and category to -1 when the field is missing or not numeric.
		Integer prio = new Integer( 3 );
		try
		{
			prio = new Integer( priority );
		}
		catch( Exception e ) {}

		if(( title == null ) || ( title.length() == 0 ))
		{
			setErrorString( "title_required" );
			return( EVAL_BODY_INCLUDE );
		}

		Integer cat = new Integer( -1 );
		try
		{
			cat = new Integer( category );
		}
		catch( Exception e ) {}

		if( description == null )
			description = "";

		title = makeHtmlCompatible( title );
		// The raw description is kept for the plain-text email, while the HTML-converted form goes
		// onto the bug.
		String descriptionText = description;
		description = makeHtmlCompatible( description, HTML );

		howToRepeat = makeHtmlCompatible( howToRepeat, HTML );
		environment = makeHtmlCompatible( environment, HTML );
		suggestedFix = makeHtmlCompatible( suggestedFix, HTML );

		Vector responsibleTypes = new Vector();
		// getIdsFor fills responsibleTypes in step with the returned ids, and both vectors are
		// read index by index below.
		Vector responsibleIds = NethraHelper.getIdsFor( "bugresponsible", pageContext.getRequest(), responsibleTypes );
		Vector relatedBugIds = NethraHelper.getIdsFor( "bugrelatedbug", pageContext.getRequest() );
		Vector relatedTaskIds = NethraHelper.getIdsFor( "bugrelatedtask", pageContext.getRequest() );

		try
		{
			api = getDbApi();
			Integer currentUserId = getCurrentUserId();
			Integer userLanguage = getUserLanguage();

			String dateFormat = api.getSetting( "dateformat" );
			int offsetMillis = api.getTimeOffsetMillis();
			String adjustedDate = "";
			try
			{
				// The form date is parsed as dateFormat plus " HH:mm", shifted back by
				// offsetMillis and rewritten as "MM/dd/yyyy HH:mm". With an offset of 3,600,000,
				// "14:30" becomes "13:30". Any parse failure leaves adjustedDate empty and the add
				// date unchanged.
				SimpleDateFormat sdf = new SimpleDateFormat( dateFormat + " HH:mm" );
				java.util.Date oDate = sdf.parse( adddate );
				Date d = new Date( oDate.getTime() - offsetMillis );
				sdf = new SimpleDateFormat( "MM/dd/yyyy HH:mm" );
				adjustedDate = sdf.format( d );
			}
			catch( Exception de ) {}

			deadline = NethraHelper.checkDateFormat( deadline, dateFormat, userLanguage );
			// checkDateFormat flags problems with an "error:" prefix, and substring(6) strips
			// those six characters to leave the error key.
			if( deadline.startsWith( "error:" ))
			{
				removeApi( api );
				setErrorString( deadline.substring( 6 ));
				return( EVAL_BODY_INCLUDE );
			}

			String content = "";
			Users user = api.getUser( currentUserId );

			Bug bug = api.getBug( inid );
			Integer oldVersionId = bug.getProjectversionid();
			Projectversion thisVersion = api.getProjectVersion( oldVersionId );

			// The reporter may modify without further checks only while getBugHistory returns no
			// notes.
			boolean bMayModify = false;
			if( user.getId().equals( bug.getUserid()))
			{
				Bugnote notes[] = api.getBugHistory( inid );
				if(( notes == null ) || ( notes.length == 0 ))
					bMayModify = true;
			}

			if( bMayModify == false ) // If he can't, then he must have general modification rights
			{
				String error = NethraHelper.verifyAccess( api, user, thisVersion.getProjectid(), inid, 64 );
				if( error != null )
				{
					removeApi( api );
					setErrorString( error );
					return( EVAL_BODY_INCLUDE );
				}
			}

			String url = getBaseUrl() + "/view_bug.jsp";
			int i;

			// All current responsibles are removed first, so the form's list fully replaces them.
			api.removeBugResponsibles( inid );
			for( i = 0; i < responsibleIds.size(); i++ )
				api.addBugResponsible( inid, ( Integer )responsibleIds.elementAt( i ), ( Integer )responsibleTypes.elementAt( i ));

			api.setBugRelatedBugs( inid, relatedBugIds );
			api.setBugRelatedTasks( inid, relatedTaskIds );

			// The DifferenceFinder must be created before the setters so it captures the old
			// values. fetchSecondaryAttributes runs after them to read the new ones.
			DifferenceFinder diffFinder = new DifferenceFinder( bug );

			bug.setTitle( title );
			if( adjustedDate.length() > 0 )
				bug.setAdddate( adjustedDate );
			bug.setDescription( description );
			bug.setHowtorepeat( howToRepeat );
			bug.setEnvironment( environment );
			bug.setSuggestedfix( suggestedFix );
			bug.setPriority( prio );
			bug.setDeadline( deadline );
			bug.setModifydate( getGMTDateTime());
			bug.setCategory( cat );

			diffFinder.fetchSecondaryAttributes( bug );
			s = NethraHelper.getFriendlyDifferences( diffFinder.getDifferences(), userLanguage );

			// Log the modification
			audit( currentUserId, 6, 12, inid.intValue(), title, s );

			// If the user requested a change in project version and the target version exists and different from current,
			// then we change the version.
			if(( projectVersion != null ) && ( oldVersionId.equals( projectVersion ) == false ))
				try
				{
					// Any failure here is swallowed and the bug keeps its version. On success
					// thisVersion is replaced, so the email names the new project and version.
					Projectversion targetVersion = api.getProjectVersion( projectVersion );
					if( targetVersion.getProjectid().equals( thisVersion.getProjectid())
						|| ( NethraHelper.verifyAccess( api, user, targetVersion.getProjectid(), inid, 64 ) == null ))
					{
						thisVersion = targetVersion;
						bug.setProjectversionid( projectVersion );
					}
				}
				catch( Exception ee ) {}

			// Send the emails
			Vector emailIds = new Vector();
			Vector addressTypes = new Vector();

			// The current user is left out of the notification recipients.
			for( i = 0; i < responsibleIds.size(); i++ )
			{
				Integer responsibleId = ( Integer )responsibleIds.elementAt( i );
				Integer responsibleType = ( Integer )responsibleTypes.elementAt( i );
				if( responsibleId.equals( currentUserId ) == false )
				{
					emailIds.add( responsibleId );
					addressTypes.add( responsibleType );
				}
			}

			Vector addressList = NethraHelper.resolveEmails( extraEmails, emailIds, addressTypes, dontSendToResponsibles, api, NethraHelper.ACTION_MODIFY );
			Project project = api.getProject( thisVersion.getProjectid() );

			// If extra addresses were given, the system language is used; otherwise it is chosen
			// from the recipients' ids.
			Integer messageLanguage = getSystemLanguage();
			if( extraEmails.length() == 0 ) // If there are extra emails in the list, we send using the system language setting
				messageLanguage = NethraHelper.getMessageLanguage( emailIds, api, messageLanguage );
			String subject = LanguageManager.getString( messageLanguage, "email", "bug_modify_subject" );
			subject = replace( subject, "#bugtitle#", title );
			subject = replace( subject, "#bugid#", "" + inid );

			String extra = LanguageManager.getString( messageLanguage, "email", "bug_modify_start" );
			extra = replace( extra, "#username#", user.getName());

			// The message body lists project, version, bug id, title and the standard responsible
			// info. The raw description is added only if non-empty, followed by a view_bug.jsp
			// link with the bug id.
			content = extra + ":\n\n";
			content = content + LanguageManager.getString( messageLanguage, "general", "project" );
			content = content + ": " + project.getName() + "\n";
			content = content + LanguageManager.getString( messageLanguage, "general", "version" );
			content = content + ": " + thisVersion.getVersion() + "\n";
			content = content + "\n";
			content = content + LanguageManager.getString( messageLanguage, "bug", "bugid" );
			content = content + ": " + inid + "\n";
			content = content + LanguageManager.getString( messageLanguage, "bug", "title" );
			content = content + ": " + title + "\n";

			content = content + NethraHelper.standardNotifyInfo( messageLanguage, responsibleIds, responsibleTypes, api );

			if( descriptionText.length() > 0 )
			{
				content += "\n";
				content += LanguageManager.getString( messageLanguage, "general", "description" );
				content += ":\n";
				content += descriptionText;
				content += "\n";
			}

			content += "\n";
			content += LanguageManager.getString( messageLanguage, "email", "view_bug" );
			content += ": ";
			content += url;
			content += "?bugid=" + inid;

			try
			{
				// A send failure is reported as an internal error, but the changes made above stay
				// and the API is still released.
				NethraHelper.sendEmail( addressList, subject, content, api, user );
			}
			catch( Exception mme )
			{
				setInternalErrorString( "The notification message couldn't be sent: " + mme.getMessage());
			}

			removeApi( api );
		}
		catch( Exception e )
		{
			setInternalErrorString( e.getMessage());
		}

		return( EVAL_BODY_INCLUDE );
	}
}
