/*
 * Exposes a projectgroup row linking projectid and usergroupid; only grouprights and grouprole are
 * writable, each setter issuing its own UPDATE through EntityRow.
 */
package com.jalterix.sirid.dbapi.eb;

import java.rmi.RemoteException;

/**
 * A row of table projectgroup.
 */
public interface Projectgroup {
	public Integer getGrouprights() throws RemoteException;
	public String getGrouprole() throws RemoteException;
	public Integer getId() throws RemoteException;
	public Integer getProjectid() throws RemoteException;
	public Integer getUsergroupid() throws RemoteException;
	public void setGrouprights(Integer value) throws RemoteException;
	public void setGrouprole(String value) throws RemoteException;
}
