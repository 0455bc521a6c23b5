package com.jalterix.sirid.dbapi.eb;

import java.rmi.RemoteException;

/**
 * A row of table groupmember.
 */
public interface Groupmember {
	public Integer getGroupid() throws RemoteException;
	public Integer getUserid() throws RemoteException;
}
