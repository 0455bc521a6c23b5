/*
 * Accesses one staff member row, which has no id of its own: RemoveStaffMember looks it up by user
 * and project.
 */
package com.jalterix.sirid.dbapi.eb;

import java.rmi.RemoteException;

/**
 * A row of table staffmember.
 */
public interface Staffmember {
	public Integer getFlags() throws RemoteException;
	/**
	 * RemoveStaffMember removes the membership along with a group only when this position equals
	 * the group's role.
	 */
	public String getPosition() throws RemoteException;
	public Integer getProjectid() throws RemoteException;
	public Integer getUserid() throws RemoteException;
	public void setFlags(Integer value) throws RemoteException;
	public void setPosition(String value) throws RemoteException;
	public void setUserid(Integer value) throws RemoteException;
}
