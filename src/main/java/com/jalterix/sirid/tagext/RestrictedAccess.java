/*
 * Decides whether a user may see a bug or a task. The three-argument entry points find the project
 * through the item's project version. The four-argument ones let a user of type 1 through at once
 * and send everyone else to the non-admin checks. Those checks read the project access-right bits:
 * a full-access bit grants everything, a limited bit grants only items whose owner or a
 * responsible shares a group with the user, and neither bit denies. Every method catches any
 * exception and prints a message to standard error; getUserRelatedUsers then falls back to the
 * user alone and the others answer false.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Groupmember;
import com.jalterix.sirid.dbapi.eb.Users;

import java.util.Vector;

public class RestrictedAccess
{
	/**
	 * Collects the distinct ids of the members of every group the user belongs to, in first-seen
	 * order. A user in no group gets a one-element array holding just their own id. Example:
	 * groups G1 {5,7} and G2 {7,9} yield [5,7,9].
	 */
	public static Integer[] getUserRelatedUsers(DbApi api, Integer userid) {
		try {
			Vector userids = new Vector();
			Groupmember[] groups = api.getUserGroupAssociations(userid);
			if (groups == null || groups.length == 0) return new Integer[] { userid };
			for (int i = 0; i < groups.length; i++) {
				Groupmember[] users = api.getGroupMembers(groups[i].getGroupid());
				for (int j = 0; j < users.length; j++) {
					Integer tempuserid = users[j].getUserid();
					// Vector.contains compares with equals, so an id listed in several groups is
					// kept once.
					if (!userids.contains(tempuserid)) userids.add(tempuserid);
				}
			}
			return (Integer[])userids.toArray(new Integer[0]);
		} catch (Exception ex) {
			System.err.println("Couldn't get user related users: " + ex.getMessage());
			return new Integer[] { userid };
		}
	}

	/**
	 * Returns true when any given id equals the bug's owner from getBug or the id of any of its
	 * responsibles. The owner is checked first, so a match there skips the responsibles lookup. An
	 * empty id array gives false.
	 */
	public static boolean isUserRelatedToBug(DbApi api, Integer[] userids, Integer bugid) {
		try {
			Integer responsibleuserid = api.getBug(bugid).getUserid();
			for (int i = 0; i < userids.length; i++) if (userids[i].equals(responsibleuserid)) return true;
			Users[] users = api.getBugResponsibles(bugid);
			for (int i = 0; i < users.length; i++) {
				Integer userid = users[i].getId();
				for (int j = 0; j < userids.length; j++) if (userids[j].equals(userid)) return true;
			}
			return false;
		} catch (Exception ex) {
			System.err.println("Couldn't verify user access: " + ex.getMessage());
			return false;
		}
	}

	/**
	 * Same test as isUserRelatedToBug, made against the task's owner and responsibles.
	 */
	public static boolean isUserRelatedToTask(DbApi api, Integer[] userids, Integer taskid) {
		try {
			Integer responsibleuserid = api.getTask(taskid).getUserid();
			for (int i = 0; i < userids.length; i++) if (userids[i].equals(responsibleuserid)) return true;
			Users[] users = api.getTaskResponsibles(taskid);
			for (int i = 0; i < users.length; i++) {
				Integer userid = users[i].getId();
				for (int j = 0; j < userids.length; j++) if (userids[j].equals(userid)) return true;
			}
			return false;
		} catch (Exception ex) {
			System.err.println("Couldn't verify user access: " + ex.getMessage());
			return false;
		}
	}

	/**
	 * Example: a right of 0x20004 returns true at the first test, 0x20000 falls through to the
	 * group lookup, and 0 returns false.
	 */
	public static boolean isNonAdminUserAllowedToSeeBug(DbApi api, Integer userid, Integer projectid, Integer bugid) {
		try {
			int projectright = api.getAccessRight(userid, projectid);
			// full bug access
			if ((projectright & 4) != 0) return true;
			// limited bug access: only bugs of related users
			if ((projectright & 0x20000) == 0) return false;
			Integer[] userids = getUserRelatedUsers(api, userid);
			return isUserRelatedToBug(api, userids, bugid);
		} catch (Exception ex) {
			System.err.println("Couldn't verify user access: " + ex.getMessage());
			return false;
		}
	}

	/**
	 * Task counterpart of the bug check: bit 2 gives full access and bit 0x10000 gives limited
	 * access.
	 */
	public static boolean isNonAdminUserAllowedToSeeTask(DbApi api, Integer userid, Integer projectid, Integer taskid) {
		try {
			int projectright = api.getAccessRight(userid, projectid);
			// full task access
			if ((projectright & 2) != 0) return true;
			// limited task access: only tasks of related users
			if ((projectright & 0x10000) == 0) return false;
			Integer[] userids = getUserRelatedUsers(api, userid);
			return isUserRelatedToTask(api, userids, taskid);
		} catch (Exception ex) {
			System.err.println("Couldn't verify user access: " + ex.getMessage());
			return false;
		}
	}

	/**
	 * The admin test runs before any project right is read, so administrators pass whatever their
	 * rights are. A null type throws and ends in false.
	 */
	public static boolean isUserAllowedToSeeBug(DbApi api, Integer userid, Integer projectid, Integer bugid) {
		try {
			Users user = api.getUser(userid);
			// type 1 is an administrator
			if (user.getType().intValue() == 1) return true;
			return isNonAdminUserAllowedToSeeBug(api, userid, projectid, bugid);
		} catch (Exception ex) {
			System.err.println("Couldn't verify user access: " + ex.getMessage());
			return false;
		}
	}

	/**
	 * Derives the project from the bug's project version, then applies the four-argument check. A
	 * lookup that throws ends in the catch and false.
	 */
	public static boolean isUserAllowedToSeeBug(DbApi api, Integer userid, Integer bugid) {
		try {
			return isUserAllowedToSeeBug(api, userid, api.getProjectVersion(api.getBug(bugid).getProjectversionid()).getProjectid(), bugid);
		} catch (Exception ex) {
			System.err.println("Couldn't verify user access: " + ex.getMessage());
			return false;
		}
	}

	/**
	 * Same admin shortcut as for bugs, followed by the task rights.
	 */
	public static boolean isUserAllowedToSeeTask(DbApi api, Integer userid, Integer projectid, Integer taskid) {
		try {
			Users user = api.getUser(userid);
			// type 1 is an administrator
			if (user.getType().intValue() == 1) return true;
			return isNonAdminUserAllowedToSeeTask(api, userid, projectid, taskid);
		} catch (Exception ex) {
			System.err.println("Couldn't verify user access: " + ex.getMessage());
			return false;
		}
	}

	/**
	 * Resolves the project through the task's project version, in the same way as for bugs.
	 */
	public static boolean isUserAllowedToSeeTask(DbApi api, Integer userid, Integer taskid) {
		try {
			return isUserAllowedToSeeTask(api, userid, api.getProjectVersion(api.getTask(taskid).getProjectversionid()).getProjectid(), taskid);
		} catch (Exception ex) {
			System.err.println("Couldn't verify user access: " + ex.getMessage());
			return false;
		}
	}
}
