/*
 * Accesses one responsible role row: the description and an Integer of flags can be set, while the
 * id can only be read. Every call may throw RemoteException.
 */
package com.jalterix.sirid.dbapi.eb;

import java.rmi.RemoteException;

/**
 * A row of table responsiblerole.
 */
public interface Responsiblerole {
	public String getDescription() throws RemoteException;
	public Integer getFlags() throws RemoteException;
	public Integer getId() throws RemoteException;
	public void setDescription(String value) throws RemoteException;
	public void setFlags(Integer value) throws RemoteException;
}
