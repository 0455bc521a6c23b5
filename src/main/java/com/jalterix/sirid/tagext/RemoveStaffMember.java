package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.DbApiException;
import com.jalterix.sirid.dbapi.eb.Accessright;
import com.jalterix.sirid.dbapi.eb.Groupmember;
import com.jalterix.sirid.dbapi.eb.Projectgroup;
import com.jalterix.sirid.dbapi.eb.Staffmember;

import java.rmi.RemoteException;

/**
 * Removes people from the staff of a project.
 */
public class RemoveStaffMember {
    /**
     * Removes a user group from a project, and with it what the group gave its
     * members in the project (see AddOrModifyStaffMember.addGroupMemberToProject).
     * A member keeps his access right if it is no longer the group's rights, and
     * keeps his staff membership if his position is no longer the group's role;
     * a member with a staff membership of his own keeps his access right too.
     * @param dbApi the database api object
     * @param projectGroupId the id of the project group (project - user group relation)
     * @param projectId the id of the project
     * @throws DbApiException if a database operation fails
     * @throws RemoteException if a remote call fails
     */
    public static void removeProjectGroup(DbApi dbApi, Integer projectGroupId,
        Integer projectId) throws DbApiException, RemoteException {
        Projectgroup group = dbApi.getProjectGroup(projectGroupId);
        Groupmember[] members = dbApi.getGroupMembers(group.getUsergroupid());

        for (int ii = 0; ii < members.length; ii++) {
            Integer userId = members[ii].getUserid();
            Accessright ar = dbApi.getAccessRightObj(userId, projectId);

            // rights changed since (or never given by the group): leave the member alone
            if ((ar == null) || !ar.getAccess().equals(group.getGrouprights())) {
                continue;
            }

            Staffmember staff = dbApi.getStaffMember(userId, projectId);

            if (staff == null) {
                dbApi.removeAccessRight(userId, projectId);
            } else if (staff.getPosition().equals(group.getGrouprole())) {
                dbApi.removeStaffMember(userId, projectId);
                dbApi.removeAccessRight(userId, projectId);
            }
        }

        dbApi.removeProjectGroup(projectGroupId);
    }
}
