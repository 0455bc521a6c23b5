/*
 * Grants or changes project access rights, for a single user or for a user group, from a JSP form
 * of checkboxes. doStartTag folds each checked box into an integer bit mask, rejects an empty mask
 * and hands off to the group path or the user path. Both paths first use managesProject to check
 * that the current user may administer the project whose rights change. Only then do they create
 * or update records. The group path also copies the new mask to members whose rights came from the
 * group, and a user group id of zero sets the project's default access instead.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Accessright;
import com.jalterix.sirid.dbapi.eb.Groupmember;
import com.jalterix.sirid.dbapi.eb.Project;
import com.jalterix.sirid.dbapi.eb.Projectgroup;
import com.jalterix.sirid.util.LicenseManager;

import javax.servlet.jsp.JspException;

public
class AddOrModifyAccessRight extends BasicTagSupport
{
		/**
		 * Metoda koja sadrzi samu logiku "taga".
		 */
	public int doStartTag() throws JspException
	{
		if (LicenseManager.isDemoVersion())
		{
			setErrorString("demo_limitation");

			return EVAL_BODY_INCLUDE;
		}

		clearError();

		boolean isgroup = false;

		String group = pageContext.getRequest().getParameter("type");
		// Any type other than group, in any case, or no type at all, selects the per-user path.
		if ((group != null) && (group.equalsIgnoreCase("group")))
		{
			isgroup = true;
		}

		Integer projectid = null;

		try
		{
			projectid = new Integer(pageContext.getRequest().getParameter("projectid"));
		}
		catch (Exception ex)
		{
			// A missing or non-numeric project id ends the tag with no error string.
			return EVAL_BODY_INCLUDE;
		}

		int rights = 0;

		String report_bugs = pageContext.getRequest().getParameter("report_bugs");

		if ((report_bugs != null) && (report_bugs.equalsIgnoreCase("on")))
		{
			// Several boxes set more than one bit, so a right carries a related view bit with it:
			// report_bugs also sets 0x20000, the bit that view_related_bugs sets alone.
			rights |= 0x20001;
		}

		String view_tasks = pageContext.getRequest().getParameter("view_tasks");

		if ((view_tasks != null) && (view_tasks.equalsIgnoreCase("on")))
		{
			rights |= 0x10002;
		}

		String view_bugs = pageContext.getRequest().getParameter("view_bugs");

		if ((view_bugs != null) && (view_bugs.equalsIgnoreCase("on")))
		{
			rights |= 0x20004;
		}

		String modify_related_tasks = pageContext.getRequest().getParameter("modify_related_tasks");

		if ((modify_related_tasks != null) && (modify_related_tasks.equalsIgnoreCase("on")))
		{
			rights |= 0x10008;
		}

		String modify_related_bugs = pageContext.getRequest().getParameter("modify_related_bugs");

		if ((modify_related_bugs != null) && (modify_related_bugs.equalsIgnoreCase("on")))
		{
			rights |= 0x20010;
		}

		String modify_all_tasks = pageContext.getRequest().getParameter("modify_all_tasks");

		if ((modify_all_tasks != null) && (modify_all_tasks.equalsIgnoreCase("on")))
		{
			// The modify-all masks contain other boxes' bits. 0x2a is 0x20 plus
			// modify_related_tasks' 8 plus view_tasks' 2, and 0x54 is 0x40 plus
			// modify_related_bugs' 0x10 plus view_bugs' 4.
			rights |= 0x2a;
		}

		String modify_all_bugs = pageContext.getRequest().getParameter("modify_all_bugs");

		if ((modify_all_bugs != null) && (modify_all_bugs.equalsIgnoreCase("on")))
		{
			rights |= 0x54;
		}

		String add_tasks = pageContext.getRequest().getParameter("add_tasks");

		if ((add_tasks != null) && (add_tasks.equalsIgnoreCase("on")))
		{
			rights |= 0x10080;
		}

		String view_specs = pageContext.getRequest().getParameter("view_specs");

		if ((view_specs != null) && (view_specs.equalsIgnoreCase("on")))
		{
			rights |= 0x100;
		}

		String modify_specs = pageContext.getRequest().getParameter("modify_specs");

		if ((modify_specs != null) && (modify_specs.equalsIgnoreCase("on")))
		{
			// 0x300 contains 0x100, so modify_specs implies view_specs; in the same way, 0x1800
			// below contains view_feature_requests' 0x800.
			rights |= 0x300;
		}

		String add_feature_requests = pageContext.getRequest().getParameter("add_feature_requests");

		if ((add_feature_requests != null) && (add_feature_requests.equalsIgnoreCase("on")))
		{
			rights |= 0x400;
		}

		String view_feature_requests = pageContext.getRequest().getParameter("view_feature_requests");

		if ((view_feature_requests != null) && (view_feature_requests.equalsIgnoreCase("on")))
		{
			rights |= 0x800;
		}

		String approve_feature_requests = pageContext.getRequest().getParameter("approve_feature_requests");

		if ((approve_feature_requests != null) && (approve_feature_requests.equalsIgnoreCase("on")))
		{
			rights |= 0x1800;
		}
		
		String view_statistics = pageContext.getRequest().getParameter("view_statistics");

		if ((view_statistics != null) && (view_statistics.equalsIgnoreCase("on")))
		{
			rights |= 0x2000;
		}

		String add_attachments = pageContext.getRequest().getParameter("add_attachments");

		if ((add_attachments != null) && (add_attachments.equalsIgnoreCase("on")))
		{
			rights |= 0x4000;
		}

		String manage_project = pageContext.getRequest().getParameter("manage_project");

		if ((manage_project != null) && (manage_project.equalsIgnoreCase("on")))
		{
			rights |= 0x8000;
		}

		String view_related_tasks = pageContext.getRequest().getParameter("view_related_tasks");

		if ((view_related_tasks != null) && (view_related_tasks.equalsIgnoreCase("on")))
		{
			rights |= 0x10000;
		}

		String view_related_bugs = pageContext.getRequest().getParameter("view_related_bugs");

		if ((view_related_bugs != null) && (view_related_bugs.equalsIgnoreCase("on")))
		{
			rights |= 0x20000;
		}

		if (LicenseManager.isLiteVersion())
		{
			// In the lite version the mask becomes -1, with all 32 bits set whatever was checked,
			// so it always passes the empty check.
			rights = -1;
		}

		// For example, checking only view_tasks and modify_all_tasks gives 0x10002 | 0x2a =
		// 0x1002a, while checking no box gives 0 and this error.
		if (rights == 0)
		{
			setErrorString("some_rights_required");

			return EVAL_BODY_INCLUDE;
		}

		if (isgroup)
		{
			return addOrModifyProjectGroup(rights, projectid);
		}
		else
		{
			return addOrModifyAccessRight(rights, projectid);
		}
	}

	/**
	 * Handles three cases. A ugroupid of 0 sets the project's default access. A nonzero ugroupid
	 * with a positive pgroupid updates that existing project-group link. Otherwise the user group
	 * is newly linked to the project. A missing ugroupid makes the first equals call throw, and
	 * the catch reports that as an internal error.
	 */
	private
	int addOrModifyProjectGroup(int rights, Integer projectid)
	{
		Integer ugroupid = null;
	
		try
		{
			ugroupid = new Integer(pageContext.getRequest().getParameter("ugroupid"));
		}
		catch (Exception ex)
		{
			//
		}

		Integer pgroupid = null;
	
		try
		{
			pgroupid = new Integer(pageContext.getRequest().getParameter("pgroupid"));
		}
		catch (Exception ex)
		{
			//
		}

		try
		{
			DbApi api = getDbApi();

			// An existing group relation is checked against, and changed in, its own project.
			if (!ugroupid.equals(new Integer(0)) && (pgroupid != null) && (pgroupid.intValue() > 0))
			{
				projectid = api.getProjectGroup(pgroupid).getProjectid();
			}

			// Only an administrator or a manager of the project may change its rights.
			if (!managesProject(api, projectid))
			{
				removeApi(api);
				setErrorString("no_access");

				return EVAL_BODY_INCLUDE;
			}

			if (!ugroupid.equals(new Integer(0)))
			{
				if (api.getUserGroup(ugroupid) == null)
				{
					return EVAL_BODY_INCLUDE;
				}

				if ((pgroupid != null) && (pgroupid.intValue() > 0))
				{
					Projectgroup projectgroup = api.getProjectGroup(pgroupid);
					Integer oldrights = projectgroup.getGrouprights();
					Groupmember[] groupmembers = api.getGroupMembers(projectgroup.getUsergroupid());

					// A member is updated only if their stored mask equals the group's old mask
					// and they have no staff-member record, so individually granted rights are
					// kept. For example, with an old group mask of 0x1002a, a member holding
					// 0x1002a gets the new mask, while a member holding 0x8000 is left as is.
					for (int i = 0; i < groupmembers.length; i++)
					{
						Accessright acc = api.getAccessRightObj(groupmembers[i].getUserid(), projectid);

						if ((acc != null) && acc.getAccess().equals(oldrights))
						{
								// ovaj user je member grupe.
								// provjeri je li imao posebna prava

							if (api.getStaffMember(groupmembers[i].getUserid(), projectid) == null)
							{
								// on nije staff member, i
								// njegova prava su upravo bila ista ono
								// sto su bila prava grupe,
								// to znaci da su bas i dodana od strane grupe
								// i onda je ok promijeniti njegova prava.

								acc.setAccess(new Integer(rights));
							}
						}
					}

					projectgroup.setGrouprights(new Integer(rights));
				}
				else
				{
					// A user group can be linked to a project only once, so a duplicate is refused
					// before anything is written.
					Projectgroup[] groups = api.getProjectGroupsByProject(projectid);

					for (int i = 0; i < groups.length; i++)
					{
						if (groups[i].getUsergroupid().equals(ugroupid))
						{
							setErrorString("Given group is already assigned to the project");
							removeApi(api);

							return EVAL_BODY_INCLUDE;
						}
					}

					api.addProjectGroup(projectid, ugroupid, "", new Integer(rights), new Integer(1));
					// Each current member of the newly linked group is added to the project with
					// the group mask.
					Groupmember[] groupmembers = api.getGroupMembers(ugroupid);
					for (int i = 0; i < groupmembers.length; i++)
					{
						AddOrModifyStaffMember.addGroupMemberToProject(api, ugroupid, projectid, groupmembers[i].getUserid(), false, "", new Integer(rights));
					}
				}
			}
			else
			{
				// A ugroupid of 0 stands for no group, so the mask becomes the project's default
				// access.
				Project project = api.getProject(projectid);
				project.setDefaultaccess(new Integer(rights));
			}

			removeApi(api);
		}
		catch (Exception ex)
		{
			// The error is printed to standard output and also set as the internal error string.
			System.out.println("Couldn't add or modify project group: " + ex.getMessage());

			setInternalErrorString(ex.getMessage());
		}

		return EVAL_BODY_INCLUDE;
	}

	/**
	 * With no accessrightid, a new record is created for the user in projectid. With one, the
	 * existing record is rewritten in its own project, which may differ from the projectid
	 * parameter.
	 */
	private
	int addOrModifyAccessRight(int rights, Integer projectid)
	{
		Integer userid = null;

		try
		{
			userid = new Integer(pageContext.getRequest().getParameter("accessrightuserid"));
		}
		catch (Exception ex)
		{
			return EVAL_BODY_INCLUDE;
		}

		String accessrightid_ = null;

		try
		{
			DbApi api = getDbApi();

			accessrightid_ = pageContext.getRequest().getParameter("accessrightid");

			Integer accessrightid = null;

			try
			{
				accessrightid = new Integer(accessrightid_);
			}
			catch (Exception ex)
			{
				//
			}

			try
			{
				// Called only to confirm the user exists; if the lookup throws, the tag ends with
				// no error string.
				api.getUser(userid);
			}
			catch (Exception ex)
			{
				return EVAL_BODY_INCLUDE;
			}

			Accessright acc = null;

			if (accessrightid != null)
			{
				acc = api.getAccessRight(accessrightid);
			}

			// Only an administrator or a manager of the project (an existing access right's own) may change its rights.
			if (!managesProject(api, (acc != null) ? acc.getProjectid() : projectid))
			{
				removeApi(api);
				setErrorString("no_access");

				return EVAL_BODY_INCLUDE;
			}

			if (acc != null)
			{
				Accessright[] accessrights = api.getAccessRights(acc.getProjectid());

				// Another record for the same user in that project, with a different id, blocks
				// the change; the record being edited is allowed to match itself.
				for (int i = 0; i < accessrights.length; i++)
				{
					if (accessrights[i].getUserid().equals(userid))
					{
						if (!accessrights[i].getId().equals(accessrightid))
						{
							setErrorString("user_already_in_project");

							return EVAL_BODY_INCLUDE;
						}
					}
				}

				acc.setUserid(userid);
				// setAccessRight returns the record id, which is audited with user;project detail
				// text such as 7;3.
				int id = api.setAccessRight(userid, acc.getProjectid(), new Integer(rights));

				audit(getCurrentUserId(), 6, 22, id, userid + ";" + acc.getProjectid(), "");
			}
			else
			{
				Accessright[] accessrights = api.getAccessRights(projectid);

				for (int i = 0; i < accessrights.length; i++)
				{
					if (accessrights[i].getUserid().equals(userid))
					{
						setErrorString("user_already_in_project");

						return EVAL_BODY_INCLUDE;
					}
				}

				int id = api.setAccessRight(userid, projectid, new Integer(rights));

				// The insert branch audits with 5 where the update branch uses 6, and both use the
				// same user;project detail text.
				audit(getCurrentUserId(), 5, 22, id, userid + ";" + projectid, "");
			}

			removeApi(api);
		}
		catch (Exception ex)
		{
			setInternalErrorString(ex.getMessage());
		}

		return EVAL_BODY_INCLUDE;
	}
}
