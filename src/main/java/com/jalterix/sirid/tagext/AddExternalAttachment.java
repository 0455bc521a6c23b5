/*
 * Attaches an external URL to a bug, task, feature request or specification when a JSP tag starts.
 * doStartTag reads and checks the request parameters and maps the object name to a type constant.
 * It then checks the current user's project access bits, and only after that stores the attachment
 * and writes an audit entry. extractFileName supplies both the stored file name and the default
 * description. Every path returns EVAL_BODY_INCLUDE, so the page learns the outcome only through
 * the tag's error string.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.DbApiBean;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.LicenseManager;
import com.jalterix.sirid.util.NethraHelper;

import javax.servlet.jsp.JspException;

public
class AddExternalAttachment extends BasicTagSupport
{
		/**
		 * Metoda koja sadrzi samu logiku "taga".
		 */
	public int doStartTag() throws JspException
	{
		clearError();

		if (LicenseManager.isDemoVersion())
		{
			setErrorString("demo_limitation");

			return EVAL_BODY_INCLUDE;
		}

		DbApi api = null;

		String object = pageContext.getRequest().getParameter("object");
		Integer objectid = null;

		try
		{
			// A missing or non-numeric objectid leaves objectid null, which the check below
			// reports as internal_error.
			objectid = new Integer(pageContext.getRequest().getParameter("objectid"));
		}
		catch (Exception ex)
		{
			//
		}

		if ((object == null) || (objectid == null))
		{
			setErrorString("internal_error");

			return EVAL_BODY_INCLUDE;
		}

		String atturl = pageContext.getRequest().getParameter("atturl");

		if ((atturl == null) || (atturl.length() == 0))
		{
			setErrorString("invalid_parameters");

			return EVAL_BODY_INCLUDE;
		}

		String attversion = pageContext.getRequest().getParameter("attversion");

		if (attversion == null)
		{
			attversion = "";
		}

		Integer predecessorid = null;

		try
		{
			// predecessorid is optional: any parse failure, an absent parameter included, leaves
			// it null, and null is passed on to addAttachment.
			predecessorid = new Integer(pageContext.getRequest().getParameter("predecessorid"));
		}
		catch (Exception ex)
		{
			//
		}

		Integer objecttype = null;

		if (object.equalsIgnoreCase("bug"))
		{
			objecttype = DbApiBean.ID_BUG;
		}
		else if (object.equalsIgnoreCase("task"))
		{
			objecttype = DbApiBean.ID_TASK;
		}
		else if (object.equalsIgnoreCase("request"))
		{
			objecttype = DbApiBean.ID_FEATUREREQUEST;
		}
		else if (object.equalsIgnoreCase("spec"))
		{
		objecttype = DbApiBean.ID_PROJECT;
		}
		else
		{
			setInternalErrorString("invalid_parameters");

			return EVAL_BODY_INCLUDE;
		}

		try
		{
			api = getDbApi();

			Integer currentuserid = getCurrentUserId();
			Users user = api.getUser(currentuserid);

			boolean hasrights = true;

		        // Korisnik tipa 1 automatski dobiva pristup.

			if (user.getType().intValue() != 1)
			{
				// For other users, the project that owns the object is looked up and a per-type
				// bit becomes required; for a spec, objectid itself is used as the project id.
				hasrights = false;

				Integer projectid = null;
				int requirement = 0;

				if (objecttype.equals(DbApiBean.ID_BUG))
				{
					projectid = api.getProjectVersion(api.getBug(objectid).getProjectversionid()).getProjectid();
					requirement = 64;
				}
				else if (objecttype.equals(DbApiBean.ID_TASK))
				{
					projectid = api.getProjectVersion(api.getTask(objectid).getProjectversionid()).getProjectid();
					requirement = 32;
				}
				else if (objecttype.equals(DbApiBean.ID_FEATUREREQUEST))
				{
					projectid = api.getFeatureRequest(objectid).getProjectid();
					requirement = 1024;
				}
				else
				{
					projectid = objectid;
					requirement = 512;
				}

				// Missing the 0x4000 bit denies at once, and having it together with the type's
				// bit grants. These bits match the checkbox masks in AddOrModifyAccessRight: 64 is
				// part of modify_all_bugs (0x54), 32 of modify_all_tasks (0x2a), 1024 is
				// add_feature_requests and 512 is part of modify_specs (0x300).
				int accessright = api.getAccessRight(currentuserid, projectid);
				
					// bez prava dodavanja priloga (0x4000) nema pristupa.

				if ((accessright & 0x4000) != 0x4000)
				{
					hasrights = false;
				}
				else if ((accessright & requirement) == requirement)
				{
					hasrights = true;
				}
				else
				{
						// moze biti da nema potrebno pravo, ali je responsible.

					if (objecttype.equals(DbApiBean.ID_BUG))
					{
						// Without the type's bit, a bug or task can still be allowed for its
						// responsible user if the narrower bit is set: 0x10 for bugs, 8 for tasks.
						// Feature requests and specs stay denied.
						if ((accessright & 0x10) == 0x10)
						{
							hasrights = NethraHelper.isBugResponsible(api, currentuserid, objectid);
						}
					}
					else if (objecttype.equals(DbApiBean.ID_TASK))
					{
						if ((accessright & 8) == 8)
						{
							hasrights = NethraHelper.isTaskResponsible(api, currentuserid, objectid);
						}
					}
				}
			}

			if (!hasrights)
			{
				removeApi(api);

				setErrorString("no_access");

				return EVAL_BODY_INCLUDE;
			}

			// The name is taken before any scheme is added. For example, example.com/docs/ strips
			// the trailing slash and yields docs.
			String filename = extractFileName(atturl);

			if (atturl.indexOf("://") == -1)
			{
				atturl = "http://" + atturl;
			}

			String attdescription = pageContext.getRequest().getParameter("attdescription");

			if ((attdescription == null) || (attdescription.length() == 0))
			{
				attdescription = filename;
			}

			int id = api.addAttachment(objectid, objecttype, attdescription, "url:" + atturl, filename, "n/a", "n/a", currentuserid, predecessorid, attversion);

			audit(currentuserid, 5, 33, id, attdescription, filename);

			removeApi(api);

			return EVAL_BODY_INCLUDE;
		}
		catch (Exception ex)
		{
			// Any exception from the lookups or the insert, such as an object id that does not
			// exist, is reported as no_access.
			setErrorString("no_access");

			return EVAL_BODY_INCLUDE;
		}
	}

	/**
	 * Returns the last non-empty path segment, stripping trailing slashes one at a time by
	 * recursion. For a/b//, it recurses on a/b/ and then on a/b, and returns b. A string with no
	 * slash comes back whole, and a string of only slashes shrinks to the empty string.
	 */
	private
	String extractFileName(String url)
	{
		if (url == null)
		{
			return "";
		}

		int slashindex = url.lastIndexOf("/");

		if (slashindex == -1)
		{
			return url;
		}

		if (slashindex == (url.length() - 1))
		{
			return extractFileName(url.substring(0, url.length() - 1));
		}

		return url.substring(slashindex + 1);
	}
}
