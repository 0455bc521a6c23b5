/*
 * Accesses one user group row: a fixed id and a name that can be set. Every call may throw
 * RemoteException.
 */
package com.jalterix.sirid.dbapi.eb;

import java.rmi.RemoteException;

/**
 * A row of table usergroup.
 */
public interface Usergroup {
	public Integer getId() throws RemoteException;
	public String getName() throws RemoteException;
	public void setName(String value) throws RemoteException;
}
