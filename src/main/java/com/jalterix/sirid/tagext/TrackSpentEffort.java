/*
 * Gathers logged effort from task notes, bug notes and standalone spent-effort records, filters it
 * by request parameters (date range, project, user, category, note text), and exposes one row per
 * loop pass as page attributes. doStartTag either reuses a result cached in the static oldSearches
 * list, found by the searchid parameter and checked against the current user, or runs a fresh
 * search. A fresh search appends a total row, orders rows with sort, and caches the array. getData
 * hands the array to the base class for iteration, and setLoopAttributes publishes the row at the
 * inherited index. The cache is shared by every tag instance and every request.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Bug;
import com.jalterix.sirid.dbapi.eb.Bugnote;
import com.jalterix.sirid.dbapi.eb.Project;
import com.jalterix.sirid.dbapi.eb.Spenteffort;
import com.jalterix.sirid.dbapi.eb.Task;
import com.jalterix.sirid.dbapi.eb.Tasknote;
import com.jalterix.sirid.util.NethraHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Each result row is a Hashtable holding the fourteen keys read in setLoopAttributes; a fresh
 * search always ends with one extra row flagged istotal true.
 */
public class TrackSpentEffort extends BasicBodyTagSupport{
	/**
	 * Null means no result is loaded yet; doStartTag relies on this to tell a cache hit from a
	 * miss.
	 */
	private Hashtable[] values = null;
	private String searchid = "";
	private String totaltime = "";
	/**
	 * Each entry is a Hashtable with searchid, userid, searchresults and totaltime; trimming
	 * before each add keeps at most 16 entries.
	 */
	private static Vector oldSearches = new Vector();
	
	// Needed by BasicBodyTagSupport
	protected Object[] getData() {
		// The same array object is stored in the cache, so cached results and the iterated rows
		// are one array.
		return values;
	}

	/**
	 * A null or empty result still sets every attribute with a placeholder, so the page can read
	 * them without checks.
	 */
	protected void setLoopAttributes() {
		if (values == null || values.length == 0) {
			pageContext.setAttribute("effortid", new Integer(-1) );
			pageContext.setAttribute("effortprojectname", "" );
			pageContext.setAttribute("effortrelatedentry", new Integer(-1));
			pageContext.setAttribute("effortrelatedentrytitle","");
			pageContext.setAttribute("effortrelatedentrytype", "");
			pageContext.setAttribute("effortdescription", "");
			pageContext.setAttribute("effortshortdescription", "");
			pageContext.setAttribute("effortcategory", "");
			pageContext.setAttribute("efforteffort", "");
			pageContext.setAttribute("effortadddate", "");
			pageContext.setAttribute("effortusername","");
			pageContext.setAttribute("effortnewstatus","");
			pageContext.setAttribute("effortuserid",new Integer(-1));
			pageContext.setAttribute("effortistotal",new Boolean(false));
			pageContext.setAttribute("searchid", "");
			pageContext.setAttribute("totaltime", "");
		} else {
			// Every row built in doStartTag puts all fourteen keys read here, so a row never lacks
			// an attribute.
			pageContext.setAttribute("effortid", values[index].get("effortid"));
			pageContext.setAttribute("effortprojectname", values[index].get("projectname"));
			pageContext.setAttribute("effortrelatedentry", values[index].get("relatedentry"));
			pageContext.setAttribute("effortrelatedentrytitle", values[index].get("relatedentrytitle"));
			pageContext.setAttribute("effortrelatedentrytype", values[index].get("relatedentrytype"));
			pageContext.setAttribute("effortdescription", values[index].get("description"));
			pageContext.setAttribute("effortshortdescription", values[index].get("shortdescription"));
			pageContext.setAttribute("effortcategory", values[index].get("category"));
			pageContext.setAttribute("efforteffort", values[index].get("effort"));
			pageContext.setAttribute("effortadddate", values[index].get("adddate"));
			pageContext.setAttribute("effortusername", values[index].get("username"));
			pageContext.setAttribute("effortuserid", values[index].get("userid"));		
			pageContext.setAttribute("effortistotal", values[index].get("istotal"));
			pageContext.setAttribute("effortnewstatus", values[index].get("newstatus"));
			// searchid and totaltime are the same for every row, so the page can refer back to the
			// cached search from any pass.
			pageContext.setAttribute("searchid", searchid);
			pageContext.setAttribute("totaltime", totaltime);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
    //
	// Name : doStartTag
	//
	// Purpose : Get data and prepair it ready for the iteration.
	//
	///////////////////////////////////////////////////////////////////////////
	public int doStartTag() throws JspTagException{
		// Cleared first so a reused tag instance does not keep rows from an earlier request; the
		// cache lookup below sets it only on a match.
		values = null;
		
		// Treat oldSearches as a static variable.  Check to see if someone is requesting
		// an old search
		try {
			// Any exception during the lookup is swallowed, and the code falls through to a fresh
			// search.
			String sid = pageContext.getRequest().getParameter("searchid");
			if (sid != null && sid.length() > 0) {
				for (int i = 0; i < oldSearches.size(); i++) {
					Hashtable next = (Hashtable)oldSearches.elementAt(i);
					if (((String)next.get("searchid")).equals(sid)) {
						// If user doesn't match then we shouldn't use this old search.
						if (!((Integer)next.get("userid")).equals(getCurrentUserId())) {
							// A matching id owned by another user stops the scan without loading
							// it, so a fresh search runs instead.
							break;
						}
						// Cached arrays are already sorted and already hold the total row.
						values = (Hashtable[])next.get("searchresults");
						totaltime = (String)next.get("totaltime");
						searchid = sid;
						break;
					}
				}
			}
		} catch (Exception e) {
			
		}
		
		// A cache hit returns here without touching the database.
		if (values != null) {
			setLoopAttributes();
			// Cached arrays come only from fresh searches, which always add the total row, so a
			// hit has at least one row.
			if (values.length == 0) {
				// If no records found just skip the body.
				return SKIP_BODY;
			} else {
			    // If there are records continue through the body.
			    return EVAL_BODY_TAG;
			}
		}			
		
		// The language is used for status texts and for every formatted time string.
		Integer languageid = this.getUserLanguage();
		DbApi myDbApi;
		try {
			// Get a copy of DbApi.
			myDbApi = getDbApi();
			
			// No values are passed in the header so do the search.
			
			// Get the dateformat
			String dateformat = myDbApi.getSetting("dateformat");
			
			// Get the time offset
			int timeoffset = myDbApi.getTimeOffsetMillis();
			
			// A missing or unparsable date parameter leaves its bound null, which turns that bound
			// off.
			Date startdate = null;
			Date enddate = null;
			
			// Change the date strings into date objects
			SimpleDateFormat checkdate = new SimpleDateFormat(dateformat);
			try {
				String start = pageContext.getRequest().getParameter("trackstartdate");
				startdate = checkdate.parse(start);
			} catch (Exception e) {}
			try {
				String end = pageContext.getRequest().getParameter("trackenddate");
				enddate = checkdate.parse(end);
			} catch (Exception e) {}
			
			// Get and check the projectid
			Integer checkprojectid = null;
			try {
				// Zero, negative, missing or non-numeric values all leave the project filter off.
				checkprojectid = new Integer(pageContext.getRequest().getParameter("projectid"));
				if (checkprojectid.intValue() <= 0) {
					checkprojectid = null;
				}
			} catch (Exception e) {}
			
			// Get and check the userid
			Integer checkuserid = null;
			try {
				// Zero, negative, missing or non-numeric values all leave the user filter off,
				// though the permission check below can still set it.
				checkuserid = new Integer(pageContext.getRequest().getParameter("userid"));
				if (checkuserid.intValue() <= 0) {
					checkuserid = null;
				}
			} catch (Exception e) {}
			
			// Get and check the category
			Integer checkcategory = null;
			try {
				String category = pageContext.getRequest().getParameter("category");
				// The value no selects category 0. A negative number turns the filter off, and a
				// missing parameter throws inside the try and leaves it off too.
				if (category.equalsIgnoreCase("no")) {
					checkcategory = new Integer(0);
				} else {
					checkcategory = new Integer(pageContext.getRequest().getParameter("category"));
				}
				if (checkcategory.intValue() < 0) {
					checkcategory = null;
				}
			} catch (Exception e) {
			}
			
			// Get and check the notetext
			String checknote = null;
			// Lowercasing here and on each note text makes the match a case-insensitive substring
			// test; an empty value means no text filter.
			checknote = pageContext.getRequest().getParameter("notetext");
			if (checknote != null && checknote.length() == 0) {
				checknote = null;
			}
			if (checknote != null) {
				checknote = checknote.toLowerCase();
			}
			
			// If the user isn't an administrator or an accountant then only they can see
			// themselves
			if (myDbApi.getUser(getCurrentUserId()).getType().intValue() != 1) {
				String acc = myDbApi.getUserSetting(getCurrentUserId(), "accountant");
				if (acc == null || !acc.equals("1")) {
					checkuserid = getCurrentUserId();
				}
			}
			
			// Used to ensure all dates are of the same format;
			SimpleDateFormat tracksimpleformat = new SimpleDateFormat("MM/dd/yyyy");
			SimpleDateFormat trackcompleteformat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
			
			// Holds the raw effort integers of kept rows from all three sources; it is formatted
			// only once, for the total row.
			int totaleffort = 0;
			Tasknote[] taskNotes = null;
			Bugnote[] bugNotes = null;
			Spenteffort[] mySpentEffort = null;
			// If a user filter is selected then only process the entries for that user.
			if (checkuserid != null && checkuserid.intValue() > 0) {
				taskNotes = myDbApi.getUserTaskNotes(checkuserid);
				bugNotes = myDbApi.getUserBugNotes(checkuserid);
				mySpentEffort = myDbApi.getUserSpentEffort(checkuserid);
			} else {
				taskNotes = myDbApi.getTaskNotes();
				bugNotes = myDbApi.getBugNotes();
				mySpentEffort = myDbApi.getSpentEffort();
			}
			// Rows are collected tasks first, then bugs, then spent effort, and are reordered only
			// by sort.
			Vector returnHashtables = new Vector();
			// Each note has its own try, so a bad date, a missing task or project, or a null put
			// into the Hashtable drops just that note.
			for (int i = 0; i < taskNotes.length; i++) {
				try {
					String adddate = taskNotes[i].getAdddate();
					if (adddate != null) {
						Integer effort = taskNotes[i].getEffort();
						// Notes with null or zero effort are skipped; any other value, negative
						// included, is kept and added to the total.
						if (effort != null && effort.intValue() != 0) {
							Date date = null;
							if (adddate.length() > 0) {
								date = trackcompleteformat.parse(adddate);
							} else {
								date = tracksimpleformat.parse(adddate);
							}
							// The offset is applied before cutting to the day, so a note stored at
							// 23:30 with a one-hour offset moves to 00:30 and counts on the next
							// calendar day.
							date = new Date(date.getTime() + timeoffset);
							date = tracksimpleformat.parse(tracksimpleformat.format(date));
							// Both bounds are inclusive: an entry on the start or end day passes
							// because only before and after are rejected.
							if ((startdate == null) || (! date.before(startdate))) {
								if ((enddate == null) || (! date.after(enddate))) {
									Integer category = taskNotes[i].getWorkcategory();
									// When a category filter is set, a note with a null category
									// never matches.
									if ((checkcategory == null) || (category != null && category.equals(checkcategory))) {
										Integer userid = taskNotes[i].getUserid();
										if ((checkuserid == null) || (userid != null && userid.equals(checkuserid))) {
											if (checknote == null || 
												(taskNotes[i].getText() != null &&
												 (taskNotes[i].getText().toLowerCase()).indexOf(checknote) != -1)) {
												// Notes carry no project, so the project comes from
												// task to project version to project id; a missing
												// record throws and drops the note.
												Integer taskid = taskNotes[i].getTaskid();
												Task task = myDbApi.getTask(taskid);
												Integer pvid = task.getProjectversionid();
												pvid = myDbApi.getProjectVersion(pvid).getProjectid();
												if (checkprojectid == null || (pvid != null && pvid.equals(checkprojectid))) {
													Project project = myDbApi.getProject(pvid);
													Hashtable newvalue = new Hashtable();
													newvalue.put("effortid", taskNotes[i].getId());
													newvalue.put("projectname", project.getName());
													String newstatus = "";
													Integer statusnum = taskNotes[i].getNewstatus();
													// A null or zero status means the note changed no
													// status, so the text stays empty.
													if (statusnum != null && statusnum.intValue() != 0) {
														newstatus = NethraHelper.taskStatusToText(statusnum, languageid);
													}
													newvalue.put("newstatus", newstatus);
													newvalue.put("relatedentry", taskid);
													newvalue.put("relatedentrytitle", task.getTitle());
													newvalue.put("relatedentrytype", "task");
													// The display date is written in the site
													// dateformat, and sort parses it back with that same
													// format, so the two must agree.
													newvalue.put("adddate", NethraHelper.adjustTime(taskNotes[i].getAdddate(),dateformat,timeoffset,false));
													newvalue.put("userid", userid);
													newvalue.put("username", myDbApi.getUser(userid).getName());
													String fulldescription = taskNotes[i].getText(); 
													if (fulldescription == null) {
														fulldescription = "";
													}
													newvalue.put("description", fulldescription);
													// Texts over 42 characters are cut to 40 plus "...",
													// so the short form is at most 43 characters, and
													// texts of 41 or 42 characters stay whole.
													// Line-break tags then become &nbsp; in the short
													// form only.
													if (fulldescription.length() > 42) {
														fulldescription = fulldescription.substring(0,40) + "...";
													}
													// The replacement runs after the cut, so the
													// 40-character limit counts raw tag text, and a tag
													// split by the cut stays unreplaced.
													fulldescription = replace(fulldescription,"<br />","&nbsp;");
													newvalue.put("shortdescription", fulldescription);
													newvalue.put("effort", NethraHelper.makeTimeString(effort, languageid));
													String effortcategory = "";
													// Names are looked up only for positive category
													// ids; a failed lookup leaves the name empty but
													// keeps the row.
													if (category != null && category.intValue() > 0) {
														try {
															effortcategory = myDbApi.getTypedSetting(category).getName();
														} catch (Exception e) {
														}
													}
													newvalue.put("category", effortcategory);
													newvalue.put("istotal",new Boolean(false));
													// Only rows that passed every filter add to the
													// total.
													totaleffort += effort.intValue();
													returnHashtables.add(newvalue);
												}
											}
										}
									}
								}
							}							
						}
					}
				} catch (Exception e) {
				}
			}
			// Follows the same path as the task loop, except effort comes from the fixing time,
			// status text uses the bug table, and the type is bug.
			for (int i = 0; i < bugNotes.length; i++) {
				try {
					String adddate = bugNotes[i].getAdddate();
					if (adddate != null) {
						Integer effort = bugNotes[i].getFixing_time();
						if (effort != null && effort.intValue() != 0) {
							Date date = null;
							if (adddate.length() > 0) {
								date = trackcompleteformat.parse(adddate);
							} else {
								date = tracksimpleformat.parse(adddate);
							}
							date = new Date(date.getTime() + timeoffset);
							date = tracksimpleformat.parse(tracksimpleformat.format(date));
							if ((startdate == null) || (! date.before(startdate))) {
								if ((enddate == null) || (! date.after(enddate))) {
									Integer category = bugNotes[i].getWorkcategory();
									if ((checkcategory == null) || (category != null && category.equals(checkcategory))) {
										Integer userid = bugNotes[i].getUserid();
										if ((checkuserid == null) || (userid != null && userid.equals(checkuserid))) {
											if (checknote == null || 
												(bugNotes[i].getText() != null &&
												 (bugNotes[i].getText().toLowerCase()).indexOf(checknote) != -1)) {
												Integer bugid = bugNotes[i].getBugid();
												Bug bug = myDbApi.getBug(bugid);
												Integer pvid = bug.getProjectversionid();
												pvid = myDbApi.getProjectVersion(pvid).getProjectid();
												if (checkprojectid == null || (pvid != null && pvid.equals(checkprojectid))) {
													Project project = myDbApi.getProject(pvid);
													Hashtable newvalue = new Hashtable();
													newvalue.put("effortid", bugNotes[i].getId());
													newvalue.put("projectname", project.getName());
													String newstatus = "";
													Integer statusnum = bugNotes[i].getNewstatus();
													if (statusnum != null && statusnum.intValue() != 0) {
														newstatus = NethraHelper.bugStatusToText(statusnum, languageid);
													}
													newvalue.put("newstatus", newstatus);
													newvalue.put("relatedentry", bugid);
													newvalue.put("relatedentrytitle", bug.getTitle());
													newvalue.put("relatedentrytype", "bug");
													newvalue.put("adddate", NethraHelper.adjustTime(bugNotes[i].getAdddate(),dateformat,timeoffset,false));
													newvalue.put("userid", userid);
													newvalue.put("username", myDbApi.getUser(userid).getName());
													String fulldescription = bugNotes[i].getText(); 
													if (fulldescription == null) {
														fulldescription = "";
													}
													newvalue.put("description", fulldescription);
													if (fulldescription.length() > 42) {
														fulldescription = fulldescription.substring(0,40) + "...";
													}
													fulldescription = replace(fulldescription,"<br />","&nbsp;");
													newvalue.put("shortdescription", fulldescription);
													newvalue.put("effort", NethraHelper.makeTimeString(effort, languageid));
													String effortcategory = "";
													if (category != null && category.intValue() > 0) {
														try {
															effortcategory = myDbApi.getTypedSetting(category).getName();
														} catch (Exception e) {
														}
													}
													newvalue.put("category", effortcategory);
													newvalue.put("istotal",new Boolean(false));
													totaleffort += effort.intValue();
													returnHashtables.add(newvalue);
												}
											}
										}
									}
								}
							}							
						}
					}
				} catch (Exception e) {
				}
			}
			// Spent-effort records carry their project directly. Only the first ten characters of
			// their date are parsed as MM/dd/yyyy, with no time offset, and a shorter string
			// throws and drops the record.
			for (int i = 0; i < mySpentEffort.length; i++) {
				try {
					String adddate = mySpentEffort[i].getAdddate();
					if (adddate != null) {
						Integer effort = mySpentEffort[i].getEffort();
						if (effort != null && effort.intValue() != 0) {
							Date date = tracksimpleformat.parse(adddate.substring(0,10));
							if ((startdate == null) || (! date.before(startdate))) {
								if ((enddate == null) || (! date.after(enddate))) {
									Integer category = mySpentEffort[i].getCategoryid();
									if ((checkcategory == null) || (category != null && category.equals(checkcategory))) {
										Integer userid = mySpentEffort[i].getUserid();
										if ((checkuserid == null) || (userid != null && userid.equals(checkuserid))) {
											Integer effortid = mySpentEffort[i].getId();
											Integer projectid = mySpentEffort[i].getProjectid();
											if (checkprojectid == null || (projectid != null && projectid.equals(checkprojectid))) {
												// The note filter matches either the title or the
												// description.
												if (checknote == null || 
													(	(mySpentEffort[i].getTitle() != null &&
														 (mySpentEffort[i].getTitle().toLowerCase()).indexOf(checknote) != -1) ||
														(mySpentEffort[i].getDescription() != null &&
														 (mySpentEffort[i].getDescription().toLowerCase()).indexOf(checknote) != -1))) {
												
													Project project = myDbApi.getProject(projectid);
													Hashtable newvalue = new Hashtable();
													newvalue.put("effortid", effortid);
													newvalue.put("projectname", project.getName());
													newvalue.put("newstatus", "");
													// Standalone records point to themselves, with their
													// own id as the related entry and the type self.
													newvalue.put("relatedentry", effortid);
													newvalue.put("relatedentrytitle", mySpentEffort[i].getTitle());
													newvalue.put("relatedentrytype", "self");
													// The day-only stored date is turned into the site
													// dateformat so that sort can parse it like the note
													// dates.
													newvalue.put("adddate", NethraHelper.setDateFormat(mySpentEffort[i].getAdddate().substring(0,10),dateformat));
													newvalue.put("userid", userid);
													newvalue.put("username", myDbApi.getUser(userid).getName());
													String fulldescription = mySpentEffort[i].getDescription(); 
													if (fulldescription == null) {
														fulldescription = "";
													}
													newvalue.put("description", fulldescription);
													if (fulldescription.length() > 42) {
														fulldescription = fulldescription.substring(0,40) + "...";
													}
													fulldescription = replace(fulldescription,"<br />","&nbsp;");
													newvalue.put("shortdescription", fulldescription);
													newvalue.put("effort", NethraHelper.makeTimeString(effort, languageid));
													String effortcategory = "";
													if (category != null && category.intValue() > 0) {
														try {
															effortcategory = myDbApi.getTypedSetting(category).getName();
														} catch (Exception e) {
														}
													}
													newvalue.put("category", effortcategory);
													newvalue.put("istotal",new Boolean(false));
													totaleffort += effort.intValue();
													returnHashtables.add(newvalue);
												}												
											}
										}
									}
								}
							}							
						}
					}
				} catch (Exception e) {
				}
			}
			
			// Add in the totaltime
			totaltime = NethraHelper.makeTimeString(totaleffort, languageid);
			// The total row has empty or neutral fields, user id -1 and istotal true; it is added
			// last, and sort never moves the last element.
			Hashtable newvalue = new Hashtable();
			newvalue.put("effortid", new Integer(0));
			newvalue.put("projectname", "");
			newvalue.put("newstatus", "");
			newvalue.put("relatedentry", new Integer(0));
			newvalue.put("relatedentrytitle", "");
			newvalue.put("relatedentrytype", "");
			newvalue.put("description", "");
			newvalue.put("shortdescription", "");
			newvalue.put("effort", totaltime);
			newvalue.put("category", "");
			newvalue.put("adddate", "");
			newvalue.put("username", "");
			newvalue.put("userid", new Integer(-1));
			newvalue.put("istotal",new Boolean(true));
			returnHashtables.add(newvalue);
			
			// Convert the hashtables to an array and then sort them
			values = (Hashtable[])
			    returnHashtables.toArray(new Hashtable[0]);
			// Sorts in place, so the array cached below is already ordered.
			sort(values,dateformat);
			
			// Store the search record in the static oldSearches
			// Only keep the most recent searches
			while (oldSearches.size() > 15) {
				oldSearches.remove(0);
			}
			// The id is the user id digits followed by the current milliseconds, so user 12 at
			// millisecond 5000 gets the id 125000.
			searchid = "" + getCurrentUserId() + "" + System.currentTimeMillis();
			Hashtable newSearch = new Hashtable();
			newSearch.put("searchid",searchid);
			newSearch.put("userid", getCurrentUserId());
			newSearch.put("searchresults", values);
			newSearch.put("totaltime", totaltime);
			// The cache holds the same array that this tag iterates.
			oldSearches.add(newSearch);
			
			// Cleanup
 			removeApi(myDbApi);
 			
		} catch (Exception e) {
			// If there was an exception then don't show anything.
			this.setLoopAttributes();
			// Reached when a call outside the per-entry try blocks fails, such as reading settings
			// or fetching the note arrays; the tag then shows no body.
			return SKIP_BODY;
		}
		
		// Publishes the first row before the body is evaluated for the first time.
		setLoopAttributes();
		// A successful fresh search always holds at least the total row, so the body runs.
		if (values == null || values.length == 0) {
			// If no records found just skip the body.
			return SKIP_BODY;
		} else {
		    // If there are records continue through the body.
		    return EVAL_BODY_TAG;
		}
	}
	
    ///////////////////////////////////////////////////////////////////////////
    //
	// Name : sort
	//
	// Purpose : To sort the hashtables by date, leaving the last (total) entry in place.
	//
	///////////////////////////////////////////////////////////////////////////
	public void sort(Hashtable[] input, String dateformat) {
		// Each row except the last is paired with a key in an EBHolder, and the pairs are ordered
		// with Collections.sort. All keys are parsed before any slot is written, so one unparsable
		// date leaves the whole array in its first order.
		try {
			// Zero rows or a lone total row need no ordering.
			if (input == null || input.length <= 1) {
				// Nothing to do here
				return;
			}
			
			// Parses adddate with the same site dateformat that doStartTag used to write it.
			SimpleDateFormat starttimesimpleformat = new SimpleDateFormat(dateformat);
			// Rewriting to year-month-day makes the key strings order the same way as the dates
			// they stand for.
			SimpleDateFormat outputformat = new SimpleDateFormat("yyyy-MM-dd");

			// Now sort by the adddate rewritten as yyyy-MM-dd.
			Vector sorthold = new Vector(input.length - 1);
			// Stops one short of the end so the total row takes no part in the ordering.
			for (int i = 0; i < input.length - 1; i++) {
				String time = outputformat.format(starttimesimpleformat.parse((String)input[i].get("adddate")));
				sorthold.add(new EBHolder(time,input[i]));
			}
			
			Collections.sort(sorthold);
			// Only the first length minus one slots are rewritten, so the total row stays last.
			for (int i = 0; i < input.length - 1; i++) {
				input[i] = (Hashtable)((EBHolder)sorthold.elementAt(i)).getObject();
			}
		} catch (Exception e) {}
	}
}
