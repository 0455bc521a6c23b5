package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.DbApiException;
import com.jalterix.sirid.dbapi.eb.Accessright;
import com.jalterix.sirid.dbapi.eb.Groupmember;
import com.jalterix.sirid.dbapi.eb.Projectgroup;
import com.jalterix.sirid.dbapi.eb.Staffmember;
import com.jalterix.sirid.util.DifferenceFinder;
import com.jalterix.sirid.util.LicenseManager;
import com.jalterix.sirid.util.NethraHelper;

import java.rmi.RemoteException;

import javax.servlet.jsp.JspException;

/**
 * <p>This tag is used to add new staff members or modify existing members.</p>
 * <p>Request parameters to this action are:<br><ul>
 * <li>staffmemberposition = the position/role of the user (String)</li>
 * <li>type = the action to be performed on a staffmember.type; if equal to 'group',
 * than a staffmember.usergroup relation is being created/modified</li>
 * <li>report_bugs = user should be allowed to report bugs</li>
 * <li>view_tasks = user should be allowed to view tasks</li>
 * <li>view_bugs = user should be allowed to view bugs</li>
 * <li>modify_related_tasks = user should be allowed to modify all tasks originated by
 * him</li>
 * <li>modify_related_bugs = user should be allowed to modify all bugs originated by
 * him</li>
 * <li>modify_all_tasks = user should be allowed to modify all tasks</li>
 * <li>modify_all_bugs = user should be allowed to modify all bugs</li>
 * <li>add_tasks = user should be allowed to add tasks</li>
 * <li>add_feature_requests = user should be allowed to add feature requests</li>
 * <li>view_feature_requests = user should be allowed to view all feature requests
 * </li>
 * <li>approve_feature_requests = user should be allowed to approve - assign feature
 * request</li>
 * <li>manage_project = user should be allowed to modify any attribute of tasks, bugs,
 * staff members, project attributes, etc</li>
 * <li>add_attachments = user should be allowed to add attachments to bugs and tasks
 * </li>
 * <li>view related_tasks = user should be allowed to view all tasks related to him
 * </li>
 * <li>view_related_bugs = user should be allowed to view all bugs related to him</li>
 * <li>view_specs = user should be allowed to view specs</li>
 * <li>modify_specs = user should be allowed to view and modify specs</li>
 * <li>view_statistics = user should be allowed to view all statistics</li>
 * </ul></p>
 *
 */
public class AddOrModifyStaffMember extends BasicTagSupport {
    public int doStartTag() throws JspException {
        if (LicenseManager.isDemoVersion()) {
            setErrorString("demo_limitation");
            return EVAL_BODY_INCLUDE;
        }

        clearError();

        String staffRole = pageContext.getRequest().getParameter("staffmemberposition");
        String memberType = pageContext.getRequest().getParameter("type");
        int type = 0;

        if ((memberType != null) && memberType.equalsIgnoreCase("group")) {
            type = 1;
        }

        staffRole = BasicTagSupport.makeHtmlCompatible(staffRole);

        int accessFlags = 0;
        String tmpString = pageContext.getRequest().getParameter("report_bugs");

        if ((tmpString != null) && tmpString.equalsIgnoreCase("on")) {
            accessFlags |= 0x20001;
        }

        tmpString = pageContext.getRequest().getParameter("view_tasks");

        if ((tmpString != null) && tmpString.equalsIgnoreCase("on")) {
            accessFlags |= 0x10002;
        }

        tmpString = pageContext.getRequest().getParameter("view_bugs");

        if ((tmpString != null) && tmpString.equalsIgnoreCase("on")) {
            accessFlags |= 0x20004;
        }

        tmpString = pageContext.getRequest().getParameter("modify_related_tasks");

        if ((tmpString != null) && tmpString.equalsIgnoreCase("on")) {
            accessFlags |= 0x10008;
        }

        tmpString = pageContext.getRequest().getParameter("modify_related_bugs");

        if ((tmpString != null) && tmpString.equalsIgnoreCase("on")) {
            accessFlags |= 0x20010;
        }

        tmpString = pageContext.getRequest().getParameter("modify_all_tasks");

        if ((tmpString != null) && tmpString.equalsIgnoreCase("on")) {
            accessFlags |= 0x2a;
        }

        tmpString = pageContext.getRequest().getParameter("modify_all_bugs");

        if ((tmpString != null) && tmpString.equalsIgnoreCase("on")) {
            accessFlags |= 0x54;
        }

        tmpString = pageContext.getRequest().getParameter("add_tasks");

        if ((tmpString != null) && tmpString.equalsIgnoreCase("on")) {
            accessFlags |= 0x10080;
        }

        tmpString = pageContext.getRequest().getParameter("view_specs");

        if ((tmpString != null) && tmpString.equalsIgnoreCase("on")) {
            accessFlags |= 0x100;
        }

        tmpString = pageContext.getRequest().getParameter("modify_specs");

        if ((tmpString != null) && tmpString.equalsIgnoreCase("on")) {
            accessFlags |= 0x300;
        }

        tmpString = pageContext.getRequest().getParameter("add_feature_requests");

        if ((tmpString != null) && tmpString.equalsIgnoreCase("on")) {
            accessFlags |= 0x400;
        }

        tmpString = pageContext.getRequest().getParameter("view_feature_requests");

        if ((tmpString != null) && tmpString.equalsIgnoreCase("on")) {
            accessFlags |= 0x800;
        }

        tmpString = pageContext.getRequest()
                               .getParameter("approve_feature_requests");

        if ((tmpString != null) && tmpString.equalsIgnoreCase("on")) {
            accessFlags |= 0x1800;
        }

        tmpString = pageContext.getRequest().getParameter("view_statistics");

        if ((tmpString != null) && tmpString.equalsIgnoreCase("on")) {
            accessFlags |= 0x2000;
        }

        tmpString = pageContext.getRequest().getParameter("add_attachments");

        if ((tmpString != null) && tmpString.equalsIgnoreCase("on")) {
            accessFlags |= 0x4000;
        }

        tmpString = pageContext.getRequest().getParameter("manage_project");

        if ((tmpString != null) && tmpString.equalsIgnoreCase("on")) {
            accessFlags |= 0x8000;
        }

        tmpString = pageContext.getRequest().getParameter("view_related_tasks");

        if ((tmpString != null) && tmpString.equalsIgnoreCase("on")) {
            accessFlags |= 0x10000;
        }

        tmpString = pageContext.getRequest().getParameter("view_related_bugs");

        if ((tmpString != null) && tmpString.equalsIgnoreCase("on")) {
            accessFlags |= 0x20000;
        }

        // If it's the lite version, all rights implicitly belongs to the user.
        // -1 is the dbapi analog (all-bits-1) to this
        if (LicenseManager.isLiteVersion()) {
            accessFlags = -1;
        }

        if (accessFlags == 0) {
            setErrorString("some_rights_required");

            return EVAL_BODY_INCLUDE;
        } else {
            if (type == 0) {
                return addOrModifyStaffmember(accessFlags, staffRole);
            } else {
                return addOrModifyProjectGroup(accessFlags, staffRole);
            }
        }
    }

    private int addOrModifyStaffmember(int _accessFlags, String _staffRole) {
        String tmpStringId = pageContext.getRequest().getParameter("projectid");
        String tmpStringUserId = pageContext.getRequest()
                                            .getParameter("staffmemberuserid");
        String tmpStringStatus = pageContext.getRequest()
                                            .getParameter("staffmemberstatus");

        Integer projId;
        Integer userId;
        Integer status;

        try {
            projId = new Integer(tmpStringId);
            userId = new Integer(tmpStringUserId);
        } catch (Exception exc) {
            return EVAL_BODY_INCLUDE;
        }

        // null status = default status, which is inactive.
        status = new Integer(0);

        try {
            status = new Integer(tmpStringStatus);
        } catch (Exception exc) {
            // If no status is supplied or invalid status information is in the request
            // parameter, keep the default status.
        }

        String tmpStringSMId = null;

        try {
            // Try to identify if it is an existing staffMember or a new
            // staffMember. If staffMemberId exists that means it is an
            // existing staffMember otherwise it is a new staffMember.
            tmpStringSMId = pageContext.getRequest().getParameter("staffmemberid");

            Integer staffMemberId = null;

            try {
                staffMemberId = new Integer(tmpStringSMId);
            } catch (Exception exc) {
            }

            DbApi dbApi = BasicTagSupport.getDbApi();

            try {
                dbApi.getUser(userId);
            } catch (Exception exc) {
                return EVAL_BODY_INCLUDE;
            }

            Staffmember staffMember = null;

            // if staffmemberid is present, fetch it so that it can be modified
            if (staffMemberId != null) {
                staffMember = dbApi.getStaffMember(staffMemberId);
            }

            // Only an administrator or a manager of the project (an existing staff
            // member's own) may change its staff.
            if (!managesProject(dbApi,
                        (staffMember != null) ? staffMember.getProjectid() : projId)) {
                BasicTagSupport.removeApi(dbApi);
                setErrorString("no_access");

                return EVAL_BODY_INCLUDE;
            }

            // If the staffmember exists and the user ids are different, check
            // If the new user id already exists for the given project
            if (staffMember != null) {
                Accessright[] ar = dbApi.getAccessRights(staffMember.getProjectid());

                for (int ii = 0; ii < ar.length; ii++) {
                    if (ar[ii].getUserid().equals(userId)) {
                        if (!staffMember.getUserid().equals(userId)) {
                            BasicTagSupport.removeApi(dbApi);
                            setErrorString("user_already_in_project");

                            return EVAL_BODY_INCLUDE;
                        }

                        break;
                    }
                }

                DifferenceFinder finder = new DifferenceFinder(staffMember);

                staffMember.setUserid(userId);
                staffMember.setPosition(_staffRole);

                Integer flags = staffMember.getFlags();

                if (flags == null) {
                    flags = new Integer(0);
                }

                // bit 1 marks an active staff member
                if (status.intValue() == 1) {
                    flags = new Integer(flags.intValue() | 1);
                } else {
                    flags = new Integer(flags.intValue() & (~1));
                }

                staffMember.setFlags(flags);

                finder.fetchSecondaryAttributes(staffMember);

                String differences = NethraHelper.getFriendlyDifferences(finder.getDifferences(),
                        getUserLanguage());

                dbApi.setAccessRight(userId, staffMember.getProjectid(),
                    new Integer(_accessFlags));

                pageContext.setAttribute("id", staffMemberId);
                audit(getCurrentUserId(), 6, 21, staffMemberId.intValue(),
                    "" + userId + ";" + staffMember.getProjectid(), differences);
            } else {
                // make sure the user isn't already a staff member
                try {
                    Staffmember newGuy = dbApi.getStaffMember(userId, projId);

                    if (newGuy != null) {
                        setErrorString("user_already_in_project");

                        return EVAL_BODY_INCLUDE;
                    }
                } catch (Exception exc) {
                    // if we're here, we're in good shape.
                }

                // staffMember is null, means it's not an existing
                // staff member record, so create a new record.
                Integer newFlags = new Integer(0);

                if (status.intValue() == 1) {
                    newFlags = new Integer(1);
                }

                int newStaffMemberId = dbApi.addStaffMember(projId, userId, _staffRole,
                        newFlags, new Integer(0));

                dbApi.setAccessRight(userId, projId, new Integer(_accessFlags));

                pageContext.setAttribute("id", new Integer(newStaffMemberId));
                audit(getCurrentUserId(), 5, 21, newStaffMemberId,
                    "" + userId + ";" + projId, "");
            }

            BasicTagSupport.removeApi(dbApi);
        } catch (Exception exc) {
            setInternalErrorString(exc.getMessage());
        }

        return EVAL_BODY_INCLUDE;
    }

    /**
     * Adds a single member of a user group to a project.<br>If requested, the
     * user is added to the project staff unless already there; the access rights
     * are only added if the user has none for the project yet.
     * @param dbApi the databse api object
     * @param ugroupId the id of the usergroup
     * @param projId the id of the project
     * @param memberUserId the id of the member being added
     * @param isCreateStaff whether the member should also be added to the staff
     * @param staffRole the position of the user within the project
     * @param accessRights the different access rights of the user
     * @throws DbApiException if a database operation fails
     * @throws RemoteException if a remote call fails
     */
    public static void addGroupMemberToProject(DbApi dbApi, Integer ugroupId,
        Integer projId, Integer memberUserId, boolean isCreateStaff,
        String staffRole, Integer accessRights)
        throws DbApiException, RemoteException {
        // Add the member to the staff of the project.
        if (isCreateStaff) {
            boolean found = false;
            Staffmember[] existingStaff = dbApi.getStaff(projId);

            for (int ii = 0; ii < existingStaff.length; ii++) {
                if (existingStaff[ii].getUserid().equals(memberUserId)) {
                    found = true;

                    break;
                }
            }

            if (!found) {
                dbApi.addStaffMember(projId, memberUserId, staffRole,
                    new Integer(0),
                    new Integer(1));
            }
        }

        boolean found = false;
        Accessright[] existingRights = dbApi.getAccessRights(projId);

        for (int ii = 0; ii < existingRights.length; ii++) {
            if (existingRights[ii].getUserid().equals(memberUserId)) {
                found = true;

                break;
            }
        }

        if (!found) {
            int newId = dbApi.setAccessRight(memberUserId, projId, accessRights);
            Accessright newRight = dbApi.getAccessRight(new Integer(newId));
            newRight.setViagrouprelation(new Integer(1));
        }
    }

    private int addOrModifyProjectGroup(int _accessFlags, String _staffRole) {
        Integer projId = null;

        try {
            projId = new Integer(pageContext.getRequest().getParameter(
                        "projectid"));
        } catch (Exception exc) {
        }

        if ((projId == null) || (projId.intValue() < 1)) {
            return EVAL_BODY_INCLUDE;
        }

        Integer ugroupId = null;

        try {
            ugroupId = new Integer(pageContext.getRequest().getParameter(
                        "ugroupid"));
        } catch (Exception exc) {
        }

        Integer existingPGroupId = null;

        try {
            existingPGroupId = new Integer(pageContext.getRequest()
                                                      .getParameter("pgroupid"));
        } catch (Exception exc) {
        }

        try {
            DbApi dbApi = BasicTagSupport.getDbApi();

            if (dbApi.getUserGroup(ugroupId) == null) {
                return EVAL_BODY_INCLUDE;
            }

            // An existing group relation is checked against, and changed in, its own project.
            if ((existingPGroupId != null) && (existingPGroupId.intValue() > 0)) {
                projId = dbApi.getProjectGroup(existingPGroupId).getProjectid();
            }

            // Only an administrator or a manager of the project may change its groups.
            if (!managesProject(dbApi, projId)) {
                BasicTagSupport.removeApi(dbApi);
                setErrorString("no_access");

                return EVAL_BODY_INCLUDE;
            }

            // If this is an update of a group relation
            if ((existingPGroupId != null) && (existingPGroupId.intValue() > 0)) {
                Projectgroup group = dbApi.getProjectGroup(existingPGroupId);
                String oldRole = group.getGrouprole();
                Integer oldRights = group.getGrouprights();

                Groupmember[] members = dbApi.getGroupMembers(group.getUsergroupid());

                for (int ii = 0; ii < members.length; ii++) {
                    Staffmember staff = dbApi.getStaffMember(members[ii].getUserid(),
                            projId);
                    Accessright ar = dbApi.getAccessRightObj(members[ii].getUserid(),
                            projId);

                    if ((staff != null) && (ar != null) && staff.getPosition().equals(oldRole) &&
                            ar.getAccess().equals(oldRights)) {
                        staff.setPosition(_staffRole);
                        ar.setAccess(new Integer(_accessFlags));
                    }
                }

                group.setGrouprole(_staffRole);
                group.setGrouprights(new Integer(_accessFlags));
            } else {
                // Make sure the group isn't already assigned to the project
                Projectgroup[] existingGroups = dbApi.getProjectGroupsByProject(projId);

                for (int ii = 0; ii < existingGroups.length; ii++) {
                    if (existingGroups[ii].getUsergroupid().equals(ugroupId)) {
                        setErrorString(
                            "Given group is already assigned to the project");
                        BasicTagSupport.removeApi(dbApi);

                        return EVAL_BODY_INCLUDE;
                    }
                }

                // This is a new one.
                dbApi.addProjectGroup(projId, ugroupId, _staffRole,
                    new Integer(_accessFlags), new Integer(0));

                // Assign each member of the group to the project
                Groupmember[] members = dbApi.getGroupMembers(ugroupId);

                for (int ii = 0; ii < members.length; ii++) {
                    addGroupMemberToProject(dbApi, ugroupId, projId,
                        members[ii].getUserid(), true, _staffRole,
                        new Integer(_accessFlags));
                }
            }

            BasicTagSupport.removeApi(dbApi);
        } catch (Exception exc) {
            System.out.println("Couldn't add or modify project group: " +
                exc.getMessage());
            setInternalErrorString(exc.getMessage());
        }

        return EVAL_BODY_INCLUDE;
    }
}
