package com.jalterix.sirid.dbapi.eb;

import java.rmi.RemoteException;

/**
 * A row of table projectfolder.
 */
public interface Projectfolder {
	public String getName() throws RemoteException;
	public void setName(String value) throws RemoteException;
}
