/*
 * Builds the bug list for a search page as a JSP body tag. doStartTag reads search fields from the
 * request, fetches candidate bugs through DbApi, filters them in code, drops the ones the current
 * user may not see, and sorts them. setLoopAttributes then publishes the row at the inherited
 * index as page attributes. The bugs, projectnames, projectversions and categories arrays are
 * parallel and must stay aligned by index: the access pass fills them together and sortBugs
 * reorders them together. dateFormat, offsetMillis and userLanguage are set in doStartTag and read
 * later by setLoopAttributes, so doStartTag must run first.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Bug;
import com.jalterix.sirid.dbapi.eb.Project;
import com.jalterix.sirid.dbapi.eb.Projectversion;
import com.jalterix.sirid.dbapi.eb.Responsiblerole;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.NethraHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Vector;

import javax.servlet.jsp.JspTagException;

public class ListSearchResults extends BasicBodyTagSupport {
    /**
     * Result rows returned by getData; null until a search produces candidates, and possibly an
     * empty array when nothing matched.
     */
    private Bug[] bugs = null;
    private String[] projectnames = null;
    private String[] projectversions = null;
    private String[] categories = null;
    /**
     * Time offset from DbApi.getTimeOffsetMillis, passed to NethraHelper.adjustTime when the add
     * and modify dates are shown.
     */
    private int offsetMillis = 0;
    private String dateFormat = "";
    private Integer userLanguage;

    protected Object[] getData() {
        return bugs;
    }

    protected void setLoopAttributes() {
        // When rows exist, this copies the bug at index and its parallel project name, version and
        // category into page attributes for the body. An exception in any step stops the remaining
        // attributes for that row from being set, so they keep whatever values they held before.
        if (bugs != null && bugs.length != 0) {
            try {
                pageContext.setAttribute("noresults", new Boolean(false));
                pageContext.setAttribute("bugid", bugs[index].getId());
                pageContext.setAttribute("bugreporterid", bugs[index].getUserid());
                pageContext.setAttribute("bugprojectversionid", bugs[index].getProjectversionid());
                pageContext.setAttribute("bugprojectversion", projectversions[index]);
                pageContext.setAttribute("bugprojectname", projectnames[index]);
                pageContext.setAttribute("bugtitle", bugs[index].getTitle());

                String str_category = categories[index];
                // An empty or null category becomes a non-breaking space so the rendered cell is
                // not empty.
                if (str_category == null || str_category.length() == 0) {
                    str_category = "&nbsp;";
                }
                pageContext.setAttribute("bugcategory", str_category);

                String str_adddate = bugs[index].getAdddate();
                pageContext.setAttribute("bugadddate", NethraHelper.adjustTime(str_adddate, dateFormat, offsetMillis, false));
                // Each date is published twice: adjusted by offsetMillis in the configured
                // dateFormat for display, and through dateToYyyyMmDd as a separate sortable value.
                pageContext.setAttribute("bugsortableadddate", NethraHelper.dateToYyyyMmDd(str_adddate, true));

                String str_modifydate = bugs[index].getModifydate();
                pageContext.setAttribute("bugmodifydate", NethraHelper.adjustTime(str_modifydate, dateFormat, offsetMillis, false));
                pageContext.setAttribute("bugsortablemodifydate", NethraHelper.dateToYyyyMmDd(str_modifydate, true));

                Integer int_status = bugs[index].getStatus();
                pageContext.setAttribute("bugstatus", int_status);
                String str_status = NethraHelper.bugStatusToText(int_status, userLanguage);
                pageContext.setAttribute("bugstatustext", str_status);

                Integer int_priority = bugs[index].getPriority();
                pageContext.setAttribute("bugpriority", int_priority);
                String str_priority = NethraHelper.bugPriorityToText(int_priority, userLanguage);
                pageContext.setAttribute("bugprioritytext", str_priority);

                pageContext.setAttribute("bugdeadline", NethraHelper.setDateFormat(bugs[index].getDeadline(), dateFormat));
            } catch (Exception e) {
            }
        } else {
            // When there are no rows, noresults is set true and every attribute gets -1 or an
            // empty string, so the body can still reference all of them.
            pageContext.setAttribute("noresults", new Boolean(true));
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
        }
    }

    /**
     * Returns the named request parameter as an Integer, or null when it is absent or not a
     * number, because new Integer throws in both cases; callers treat null as "this filter is not
     * set".
     */
    private Integer getInteger(String name) {
        try {
            return new Integer(pageContext.getRequest().getParameter(name));
        } catch (Exception e) {
            return null;
        }
    }

    //Checks that the date parses as MM/dd/yyyy and returns it
    //rearranged as yyyy/MM/dd. If it doesn't parse, null is returned instead.
    private String verifyDateFormat(String date) {
        DateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy");
        try {
            dateFormatter.parse(date);
            // Example: "12/31/2023" parses, then its last four characters and its first five are
            // joined into "2023/12/31". This year-first form compares as plain text in date order,
            // which the add-date bounds rely on. The rearrangement assumes the string is exactly
            // ten characters long.
            return date.substring(date.length() - 4) + "/" + date.substring(0, date.length() - 5);
        } catch (Exception e) {
            return null;
        }
    }

    public int doStartTag() throws JspTagException {
        // Reset so that a reused tag instance does not show the previous request's rows when the
        // id lookup below fails and leaves bugs unassigned.
        bugs = null;
        Integer current_user_id = getCurrentUserId();

        //Get all request parameters (for use when searching)
        final Integer request_id = this.getInteger("bugid");
        final Integer request_projectid = this.getInteger("bugprojectid");
        final Integer request_projectversionid = this.getInteger("bugprojectversionid");
        final Integer request_status = this.getInteger("bugstatus");
        final Integer request_priority = this.getInteger("bugpriority");
        final String request_startdate = pageContext.getRequest().getParameter("bugstartdate");
        final String request_enddate = pageContext.getRequest().getParameter("bugenddate");
        final Integer request_category = this.getInteger("bugcategory");
        final Integer request_addedby = this.getInteger("addedby");
        final Integer request_responsible = this.getInteger("responsible");
        String request_text = pageContext.getRequest().getParameter("bugtext");
        if (request_text != null && request_text.length() > 0) {
            // Lower-cased once here; each bug field is lower-cased before matching, which makes
            // the text search case-insensitive.
            request_text = request_text.toLowerCase();
        }

        userLanguage = getUserLanguage();

        try {
            DbApi api = getDbApi();
            // Stored in the field because setLoopAttributes formats the dates with it later.
            dateFormat = api.getSetting("dateformat");

            //Test if the supplied date parameters are legal, and if so, check legality and set them if they are in the correct format.
            String request_startdate_checked = NethraHelper.checkDateFormat(request_startdate, dateFormat, userLanguage);
            String request_enddate_checked = NethraHelper.checkDateFormat(request_enddate, dateFormat, userLanguage);
            String request_startdate_yyyy_mm_dd = null;
            String request_enddate_yyyy_mm_dd = null;

            // A checked value that starts with "error:" or is empty leaves the bound null, as does
            // a failed verifyDateFormat, so an invalid or missing date disables that limit instead
            // of failing the search.
            if (!request_startdate_checked.startsWith("error:") && request_startdate_checked.length() != 0) {
                request_startdate_yyyy_mm_dd = verifyDateFormat(request_startdate_checked);
            }
            if (!request_enddate_checked.startsWith("error:") && request_enddate_checked.length() != 0) {
                request_enddate_yyyy_mm_dd = verifyDateFormat(request_enddate_checked);
            }

            //Set some global variables
            int current_user_type = api.getUser(getCurrentUserId()).getType();
            // Kept in the field for the display dates in setLoopAttributes.
            offsetMillis = api.getTimeOffsetMillis();

            //If ID is set, search only for this one, and discard the rest of the
            //search parameters.
            if (request_id != null) {
                try {
                    // An explicit id bypasses every other filter. If getBug throws, bugs stays
                    // null and the search yields no rows.
                    Bug res = api.getBug(request_id);
                    bugs = new Bug[1];
                    bugs[0] = res;
                } catch (Exception e) {
                }
            } else {
                //If projectid is set, we must do two calls (but only if no id) to the API
                //to get all the projectversions and then a call to get all bugs with those
                //project versions as argument.
                if (request_projectid != null) {
                    Projectversion[] projectversions = null;
                    //...unless we also have the versionid. Then, use that instead of getting
                    //the entire project and walking through all the versions.
                    if (request_projectversionid != null) {
                        // A version id is used only together with a project id; given alone, it is
                        // ignored by this branch.
                        Projectversion temp_version = api.getProjectVersion(request_projectversionid);
                        projectversions = new Projectversion[1];
                        projectversions[0] = temp_version;
                    } else {
                        projectversions = api.getProjectVersions(request_projectid);
                    }
                    Vector selected_bugs = new Vector();
                    Bug[] temp_bugs = null;
                    // Bugs of every chosen version are concatenated in version order. The
                    // resulting array may be empty, but it is not null, so the fallback query
                    // below runs only when no project id was given.
                    for (int i = 0; i < projectversions.length; i++) {
                        temp_bugs = api.getVersionBugs(projectversions[i].getId());
                        for (int u = 0; u < temp_bugs.length; u++) {
                            selected_bugs.add(temp_bugs[u]);
                        }
                    }
                    //selected_bugs now contains all bugs from the selected versions.
                    bugs = (Bug[]) selected_bugs.toArray(new Bug[0]);
                }

                //No project given (or no bug found): query by one of the other parameters
                if (bugs == null) {
                    //Use the first set field of addedby, responsible, category, status
                    //and priority for the direct query; the remaining parameters are
                    //checked in-code below. If none is set, all bugs are fetched.
                    if (request_addedby != null) {
                        // Only one direct query runs. For example, with both addedby and status
                        // set, the bugs are fetched by reporter and status is enforced by the
                        // filter below.
                        bugs = api.getBugsByReporter(request_addedby);
                    } else if (request_responsible != null) {
                        bugs = api.getBugsByResponsible(request_responsible);
                    } else if (request_category != null) {
                        bugs = api.getBugsByCategory(request_category);
                    } else if (request_status != null) {
                        bugs = api.getBugsByStatus(request_status);
                    } else if (request_priority != null) {
                        bugs = api.getBugsByPriority(request_priority);
                    } else //If nothing of the queried fields were set:
                    {
                        bugs = api.getBugs();
                    }
                }

                //Now we have results. Now the job is to filter them, checking them
                //against the remaining parameters
                if (bugs != null &&
                        (
                                request_addedby != null ||
                                request_responsible != null ||
                                request_category != null ||
                                request_status != null ||
                                request_priority != null ||
                                request_startdate_yyyy_mm_dd != null ||
                                request_enddate_yyyy_mm_dd != null ||
                                (request_text != null && request_text.length() > 0))
                ) {
                    // Filtering runs only when at least one filter is set. Every set filter is
                    // checked again on each candidate, including the field used for the direct
                    // query and candidates that came from the project branch.
                    Vector selected_bugs = new Vector();
                    for (int i = 0; i < bugs.length; i++) {
                        //Add this bug only if all the conditions check out OK.
                        if (
                                (request_status == null || request_status.equals(bugs[i].getStatus())) &&
                                        (request_priority == null || request_priority.equals(bugs[i].getPriority())) &&
                                        (request_addedby == null || request_addedby.equals(bugs[i].getUserid())) &&
                                        (request_category == null || (
                                                bugs[i].getCategory() != null &&
                                                        request_category.equals(bugs[i].getCategory())
                                        ))
                                ) {
                            //If either start or end date is specified, check them.
                            //If date doesn't fit into boundaries, discard it.
                            String formatted_adddate = null;
                            // The add date is taken to start with MM/dd/yyyy. For example,
                            // "03/15/2024 10:00" is cut to "03/15/2024" and rearranged to
                            // "2024/03/15", so it compares as text against the bounds from
                            // verifyDateFormat.
                            if (request_startdate_yyyy_mm_dd != null || request_enddate_yyyy_mm_dd != null) {
                                formatted_adddate = bugs[i].getAdddate().substring(0, 10);
                                formatted_adddate = formatted_adddate.substring(formatted_adddate.length() - 4) + "/" + formatted_adddate.substring(0, formatted_adddate.length() - 5);
                            }

                            // Both bounds are inclusive: with start "2024/03/01" and end
                            // "2024/03/15", a bug added on 2024/03/15 is kept. formatted_adddate
                            // is non-null whenever a bound is set, because it was built above
                            // under the same condition.
                            if ((request_startdate_yyyy_mm_dd == null || formatted_adddate.compareTo(request_startdate_yyyy_mm_dd) >= 0) &&
                                    (request_enddate_yyyy_mm_dd == null || formatted_adddate.compareTo(request_enddate_yyyy_mm_dd) <= 0)) {
                                //If responsible is specified, skip the bug when the responsible has
                                //a role on it without flag bit 1 set. Otherwise the user must be
                                //listed among the bug's responsibles.
                                if (request_responsible != null) {
                                    Integer bug_id = bugs[i].getId();
                                    //Get the responsiblerole for this bug/responsibleid
                                    Responsiblerole rr = api.getBugResponsibleRole(bug_id, request_responsible);
                                    // Bit 1 is tested with a mask: flags 3 keep the bug and flags
                                    // 2 skip it. A missing role record does not skip the bug; it
                                    // falls through to the list check.
                                    if (rr != null && (rr.getFlags().intValue() & 1) == 0) {
                                        continue;
                                    }
                                    //Now check if this specific user is listed among the responsibles
                                    Users[] responsible_list = api.getBugResponsibles(bug_id);
                                    boolean responsible_matched = false;
                                    // Linear scan comparing ids with Integer.equals, so the match
                                    // is by value rather than by object identity.
                                    for (int u = 0; u < responsible_list.length; u++) {
                                        if (responsible_list[u].getId().equals(request_responsible)) {
                                            responsible_matched = true;
                                            break;
                                        }
                                    }

                                    //If we didn't find this user among responsibles, skip this bug.
                                    if (!responsible_matched) {
                                        continue;
                                    }
                                }

                                //See if text-search (if it has been specified) matches.
                                //If none, just skip this.
                                if (request_text != null && request_text.length() > 0) {
                                    boolean text_matched = false;
                                    // Fields are tried in the order title, description,
                                    // how-to-repeat, environment and suggested fix, stopping at
                                    // the first that contains the text. Null fields other than the
                                    // title count as empty.
                                    if (bugs[i].getTitle().toLowerCase().indexOf(request_text) != -1) {
                                        text_matched = true;
                                    } else {
                                        String field_text = bugs[i].getDescription();
                                        if (field_text == null) {
                                            field_text = "";
                                        }
                                        if (field_text.toLowerCase().indexOf(request_text) != -1) {
                                            text_matched = true;
                                        } else {
                                            field_text = bugs[i].getHowtorepeat();
                                            if (field_text == null) {
                                                field_text = "";
                                            }
                                            if (field_text.toLowerCase().indexOf(request_text) != -1) {
                                                text_matched = true;
                                            } else {
                                                field_text = bugs[i].getEnvironment();
                                                if (field_text == null) {
                                                    field_text = "";
                                                }
                                                if (field_text.toLowerCase().indexOf(request_text) != -1) {
                                                    text_matched = true;
                                                } else {
                                                    field_text = bugs[i].getSuggestedfix();
                                                    if (field_text == null) {
                                                        field_text = "";
                                                    }
                                                    if (field_text.toLowerCase().indexOf(request_text) != -1) {
                                                        text_matched = true;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    if (!text_matched) {
                                        continue;
                                    }
                                }

                                //If we came this far (= no "continue" were executed),
                                //we have found a granted bug, so put it in the select vector.
                                selected_bugs.add(bugs[i]);
                            }
                        }
                    }
                    // Only bugs that passed every check remain, in their original order.
                    bugs = (Bug[]) selected_bugs.toArray(new Bug[0]);
                }
            }
            //Check the roles, and the default access project flag
            //for each returned bug.
            if (bugs != null) {
                // The access pass runs on every result, including a bug found by id. It builds the
                // four parallel arrays in lockstep, so index i refers to the same bug in each.
                Vector selected_categories = new Vector();
                Vector selected_projectnames = new Vector();
                Vector selected_projectversions = new Vector();
                Vector selected_bugs = new Vector();
                for (int i = 0; i < bugs.length; i++) {
                    // Each bug's project is reached through its version, with one version lookup
                    // per bug.
                    Projectversion version = api.getProjectVersion(bugs[i].getProjectversionid());
                    Integer project_id = version.getProjectid();

                    // User type 1 skips the per-bug RestrictedAccess check; any other type needs
                    // that check to return true.
                    if (current_user_type == 1 ||
                            RestrictedAccess.isNonAdminUserAllowedToSeeBug(api, current_user_id, project_id, bugs[i].getId())) {
                        Project project = api.getProject(project_id);

                        //Check the default access project flag
                        //If it is set, skip this bug
                        Integer flags = project.getFlags();
                        // Bit 1 of the project flags is tested: flags 1 or 3 skip the bug, while
                        // 0, 2 or null keep it. This applies to user type 1 as well.
                        if (flags != null && (flags.intValue() & 1) == 1) {
                            continue;
                        }

                        String temp_category = "";
                        Integer category = bugs[i].getCategory();
                        // A null or -1 category, or a failed lookup, leaves an empty name, which
                        // setLoopAttributes later shows as a non-breaking space.
                        if (category != null && category.intValue() != -1) {
                            try {
                                temp_category = api.getTypedSetting(category).getName();
                            } catch (Exception e) {
                            }
                        }
                        selected_categories.add(temp_category);
                        selected_projectversions.add(version.getVersion());
                        selected_projectnames.add(project.getName());
                        selected_bugs.add(bugs[i]);
                    }
                }
                categories = (String[]) selected_categories.toArray(new String[0]);
                projectnames = (String[]) selected_projectnames.toArray(new String[0]);
                projectversions = (String[]) selected_projectversions.toArray(new String[0]);
                bugs = (Bug[]) selected_bugs.toArray(new Bug[0]);
            }

            // Sorting comes after the parallel arrays are built because sortBugs reorders all four
            // together.
            sortBugs();
            removeApi(api);
        } catch (Exception e) {
            // On any failure the body is skipped. setLoopAttributes still runs, so the attributes
            // are set from whatever state bugs holds at that point.
            System.out.println("Exception in search: " + e.getMessage());
            setLoopAttributes();
            return SKIP_BODY;
        }

        setLoopAttributes();
        // Returned even for zero rows, so the body is evaluated once with noresults set true.
        return EVAL_BODY_BUFFERED;
    }

    /**
     * Sort Bugs by the column name supplied in the pageContext's defaultcolumn attribute
     */
    public void sortBugs() {
        // Errors are swallowed; a failure before the write-back leaves the arrays in their
        // unsorted order.
        try {
            //No reason to waste all the cycles below for a non-existing or 1-item list.
            if (bugs == null || bugs.length <= 1) {
                return;
            }

            // findAttribute searches the page, request, session and application scopes in that
            // order. A missing or empty value makes the sort use the bug id.
            String defaultcolumn = (String) pageContext.findAttribute("defaultcolumn");
            if (defaultcolumn == null || defaultcolumn.length() == 0) {
                defaultcolumn = "bugid";
            }

            Vector v = new Vector(bugs.length);
            String indexer = "";
            for (int i = 0; i < bugs.length; i++) {
                indexer = "";
                // Each row gets a string sort key chosen by column name; an unrecognised name
                // leaves the key empty for every row.
                if (defaultcolumn.equalsIgnoreCase("bugid")) {
                    indexer = "" + bugs[i].getId();
                    // Ids are left-padded to eight digits so text order equals numeric order: 42
                    // becomes "00000042" and sorts before "00000100".
                    while (indexer.length() < 8) {
                        indexer = "0" + indexer;
                    }
                } else if (defaultcolumn.equalsIgnoreCase("bugpriority")) {
                    indexer = "" + bugs[i].getPriority();
                } else if (defaultcolumn.equalsIgnoreCase("bugtitle")) {
                    indexer = bugs[i].getTitle();
                } else if (defaultcolumn.equalsIgnoreCase("bugprojectname")) {
                    indexer = projectnames[i];
                } else if (defaultcolumn.equalsIgnoreCase("bugprojectversion")) {
                    indexer = projectversions[i];
                } else if (defaultcolumn.equalsIgnoreCase("bugcategory")) {
                    indexer = categories[i];
                } else if (defaultcolumn.equalsIgnoreCase("bugadddate")) {
                    indexer = NethraHelper.dateToYyyyMmDd(bugs[i].getAdddate(), true);
                } else if (defaultcolumn.equalsIgnoreCase("bugstatus")) {
                    indexer = "" + bugs[i].getStatus();
                } else if (defaultcolumn.equalsIgnoreCase("bugmodifydate")) {
                    indexer = NethraHelper.dateToYyyyMmDd(bugs[i].getModifydate(), true);
                } else if (defaultcolumn.equalsIgnoreCase("bugdeadline")) {
                    indexer = NethraHelper.dateToYyyyMmDd(bugs[i].getDeadline(), false);
                }

                // Each bug travels with its project name, version and category in one Object[], so
                // sorting cannot separate them.
                v.add(new EBHolder(indexer, new Object[]{bugs[i], projectnames[i], projectversions[i], categories[i]}));
            }

            Collections.sort(v);

            Object[] tempobj = null;
            EBHolder holder = null;
            // The sorted order is unpacked by position back into the same four arrays.
            for (int i = 0; i < bugs.length; i++) {
                holder = (EBHolder) v.elementAt(i);
                tempobj = (Object[]) holder.getObject();
                bugs[i] = (Bug) tempobj[0];
                projectnames[i] = (String) tempobj[1];
                projectversions[i] = (String) tempobj[2];
                categories[i] = (String) tempobj[3];
            }
        } catch (Exception e) {
        }
    }
}
