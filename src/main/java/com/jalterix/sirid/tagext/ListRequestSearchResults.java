/*
 * JSP body tag that reads search parameters from the request, fetches feature requests through
 * DbApi, narrows them by status, reporter, responsible user, add-date range and text, and then
 * keeps only the requests the current user may see. doStartTag does the fetching and filtering and
 * fills two parallel arrays, requests and projectnames. sortRequests reorders both arrays together
 * by request id. setLoopAttributes publishes the entry at the inherited index as page attributes,
 * and getData returns the requests array as the data to iterate.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Featurerequest;
import com.jalterix.sirid.dbapi.eb.Project;
import com.jalterix.sirid.util.NethraHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Vector;

import javax.servlet.jsp.JspTagException;

public class ListRequestSearchResults extends BasicBodyTagSupport {

	private Featurerequest[] requests = null;
	/**
	 * Parallel to requests: entry i holds the name of the project of requests[i].
	 */
	private String[] projectnames = null;
	private int offsetMillis = 0;
	private String dateFormat = "";
	private Integer userLanguage;

	protected Object[] getData() {
		return requests;
	}

	protected void setLoopAttributes() {
		// With no results, placeholder values are published with noresults set to true, so the
		// page can still read every attribute; -1 marks the missing ids and status.
		if (requests == null || requests.length == 0) {
			pageContext.setAttribute("noresults", new Boolean(true));
			pageContext.setAttribute("requestid", new Integer(-1));
			pageContext.setAttribute("requestreporterid", new Integer(-1));
			pageContext.setAttribute("requestprojectname", "");
			pageContext.setAttribute("requesttitle", "");
			pageContext.setAttribute("requestadddate", "");
			pageContext.setAttribute("requestsortableadddate", "");
			pageContext.setAttribute("requeststatus", new Integer(-1));
			pageContext.setAttribute("requeststatustext", "");
		} else {
			// Any failure while publishing, such as projectnames being null or a helper throwing,
			// is swallowed, and only the attributes set before it stay updated.
			try {
				pageContext.setAttribute("noresults", new Boolean(false));
				pageContext.setAttribute("requestid", requests[index].getId());
				pageContext.setAttribute("requestreporterid", requests[index].getUserid());
				pageContext.setAttribute("requestprojectname", projectnames[index]);
				pageContext.setAttribute("requesttitle", requests[index].getTitle());
				String adddate = requests[index].getAdddate();
				pageContext.setAttribute("requestadddate", NethraHelper.adjustTime(adddate, dateFormat, offsetMillis, false));
				pageContext.setAttribute("requestsortableadddate", NethraHelper.dateToYyyyMmDd(adddate, true));
				Integer status = requests[index].getStatus();
				pageContext.setAttribute("requeststatus", status);
				String statusText = NethraHelper.featureRequestStatusToText(status, userLanguage);
				pageContext.setAttribute("requeststatustext", statusText);
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Returns null both when the parameter is absent and when it is not an integer, so a malformed
	 * filter acts as no filter.
	 */
	private Integer getInteger(String name) {
		try {
			return new Integer(pageContext.getRequest().getParameter(name));
		} catch (Exception e) {
			return null;
		}
	}

	private String verifyDateFormat(String date) {
		// date is expected in mm/dd/yyyy format.
		// It is rearranged to yyyy/mm/dd so that dates can be compared as strings.
		DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
		try {
			df.parse(date);
			return date.substring(date.length() - 4) +
							"/" + date.substring(0, date.length() - 5);
		} catch (Exception e) {
			// An unparseable date yields null, which doStartTag treats as no bound.
			return null;
		}
	}

	public int doStartTag() throws JspTagException {
		requests = null;
		Integer currentUserId = getCurrentUserId();
		Integer requestidObj = null, projectidObj = null;
		requestidObj = getInteger("requestid");
		projectidObj = getInteger("projectid");
		Integer requeststatusObj = getInteger("requeststatus");
		Integer addedbyObj = getInteger("addedby");
		Integer responsibleObj = getInteger("responsible");
		String requeststartdateText = pageContext.getRequest().getParameter("requeststartdate");
		String requestenddateText = pageContext.getRequest().getParameter("requestenddate");
		String requesttextSearch = pageContext.getRequest().getParameter("requesttext");
		if (requesttextSearch != null && requesttextSearch.length() > 0) {
			requesttextSearch = requesttextSearch.toLowerCase();
		}
		userLanguage = getUserLanguage();
		try {
			DbApi dbApi = getDbApi();
			dateFormat = dbApi.getSetting("dateformat");
			String requeststartdateObj = NethraHelper.checkDateFormat(requeststartdateText, dateFormat, userLanguage);
			String requestenddateObj = NethraHelper.checkDateFormat(requestenddateText, dateFormat, userLanguage);
			// An "error:" prefix or an empty result from checkDateFormat means no usable date, so
			// the bound is dropped instead of failing the search.
			if (requeststartdateObj.startsWith("error:") || requeststartdateObj.length() == 0) {
				requeststartdateObj = null;
			} else {
				requeststartdateObj = verifyDateFormat(requeststartdateObj);
			}
			if (requestenddateObj.startsWith("error:") || requestenddateObj.length() == 0) {
				requestenddateObj = null;
			} else {
				requestenddateObj = verifyDateFormat(requestenddateObj);
			}
			int userType = dbApi.getUser(getCurrentUserId()).getType();
			offsetMillis = dbApi.getTimeOffsetMillis();
			// A request id overrides every other filter: only that one request is fetched, and
			// only the access check applies to it; if the lookup throws, requests stays null.
			if (requestidObj != null) {
				// getting one request by request id
				try {
					Featurerequest req = dbApi.getFeatureRequest(requestidObj);
					requests = new Featurerequest[1];
					requests[0] = req;
				} catch (Exception ignore) {
				}
			} else {
				// getting featurerequests by some other method
				if (projectidObj != null) {
					// The project id picks the source list; if that yields null, the other
					// parameters choose the source in the order reporter, responsible, status,
					// else all requests.
					requests = dbApi.getFeatureRequests(projectidObj);
				}
				if (requests == null) {
					if (addedbyObj != null) {
						requests = dbApi.getFeatureRequestsByReporter(addedbyObj);
					} else if (responsibleObj != null) {
						requests = dbApi.getFeatureRequestsByResponsible(responsibleObj);
					} else if (requeststatusObj != null) {
						requests = dbApi.getFeatureRequestsByStatus(requeststatusObj);
					} else {
						requests = dbApi.getFeatureRequests();
					}
				}
				// If there are searches to be made, filter requests
				if (requests != null && (addedbyObj != null || responsibleObj != null
								|| requeststatusObj != null
								|| requeststartdateObj != null
								|| requestenddateObj != null
								|| (requesttextSearch != null && requesttextSearch.length() > 0))) {
					Vector reqsv = new Vector();
					for(int i = 0; i < requests.length; i++) {
						if (requeststatusObj == null ||
										(requeststatusObj.equals(requests[i].getStatus()))) {
							if (addedbyObj == null ||
											(addedbyObj.equals(requests[i].getUserid()))) {
								String adddate = null;
								if (requeststartdateObj != null || requestenddateObj != null) {
									// The first ten characters of the add date are rearranged like
									// the output of verifyDateFormat, so "03/15/2024" becomes
									// "2024/03/15" and string comparison follows date order; this
									// relies on the stored date starting in MM/dd/yyyy form.
									adddate = requests[i].getAdddate().substring(0, 10);
									adddate = adddate.substring(adddate.length() - 4) +
													"/" + adddate.substring(0, adddate.length() - 5);
								}
								// Both date bounds are inclusive.
								if (requeststartdateObj == null ||
												adddate.compareTo(requeststartdateObj) >= 0) {
									if (requestenddateObj == null ||
													adddate.compareTo(requestenddateObj) <= 0) {
										if (responsibleObj == null || (responsibleObj.equals(requests[i].getResponsibleid()))) {
											// Text matches case-insensitively as a substring of
											// the title or, failing that, of the description; a
											// null description counts as empty.
											if (requesttextSearch != null && requesttextSearch.length() > 0) {
												// now we check for text within title/description
												boolean checkok = false;
												// title
												if (requests[i].getTitle().toLowerCase().indexOf(requesttextSearch) != -1) {
													checkok = true;
												} else {
													// description
													String desc = requests[i].getDescription();
													if (desc == null) {
														desc = "";
													}
													if (desc.toLowerCase().indexOf(requesttextSearch) != -1) {
														checkok = true;
													}
												}
												if (!checkok) {
													// Skips adding this request because neither the
													// title nor the description contains the text.
													continue;
												}
											}
											// got through all search criteria - add feature request
											reqsv.add(requests[i]);
										}
									}
								}
							}
						}
					}
					requests = (Featurerequest[]) reqsv.toArray(new Featurerequest[0]);
				}
			}
			if (requests != null) {
				Vector reqsv = new Vector();
				for (int i = 0; i < requests.length; i++) {
					// user type 1 sees all requests; others need the 0x800 project access right
					if (userType == 1) {
						reqsv.add(requests[i]);
					} else {
						// If the access-right lookup throws, that request is left out.
						try {
							int ac = dbApi.getAccessRight(currentUserId, requests[i].getProjectid());
							if ((ac & 0x800) != 0) {
								reqsv.add(requests[i]);
							}
						} catch (Exception ignore) {
						}
					}
				}
				requests = (Featurerequest[]) reqsv.toArray(new Featurerequest[0]);
			}
			if (requests != null) {
				// Project names are fetched after all filtering so that the array lines up index
				// for index with the final requests.
				projectnames = new String[requests.length];
				for (int i = 0; i < requests.length; i++) {
					Project p = dbApi.getProject(requests[i].getProjectid());
					projectnames[i] = p.getName();
				}
			}
			// Must run after projectnames is filled, because it reorders both arrays in step.
			sortRequests();
			removeApi(dbApi);
		} catch (Exception e) {
			// On any failure the body is skipped, and loop attributes are still set from whatever
			// requests holds at that point.
			System.out.println("Exception in search: " + e.getMessage());
			setLoopAttributes();
			return SKIP_BODY;
		}
		setLoopAttributes();
		return EVAL_BODY_BUFFERED;
	}
	
	public void sortRequests() {
		try {
			if (requests == null || requests.length <= 1) {
				return;
			}
			Vector reqsv = new Vector(requests.length);
			for (int i = 0; i < requests.length; i++) {
				String key = "";
				key = key + requests[i].getId();
				// Ids are zero-padded to eight digits so that string order matches numeric order:
				// id 42 becomes "00000042", which sorts before "00000100"; ids of more than eight
				// digits get no padding.
				while (key.length() < 8) {
					key = "0" + key;
				}
				// Each holder carries the request together with its project name, so the pair
				// stays together through the sort.
				reqsv.add(new EBHolder(key, new Object[] {requests[i], projectnames[i]}));
			}
			Collections.sort(reqsv);
			// The sorted pairs are written back in place into both arrays.
			for (int i = 0; i < requests.length; i++) {
				Object[] o = (Object[]) ((EBHolder) reqsv.elementAt(i)).getObject();
				requests[i] = (Featurerequest) o[0];
				projectnames[i] = (String) o[1];
			}
		} catch (Exception ignore) {
		}
	}

}
