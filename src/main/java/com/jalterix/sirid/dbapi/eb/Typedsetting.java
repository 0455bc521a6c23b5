/*
 * Accesses one typed setting row: string data and an Integer type, both read-only, and a name that
 * can be set.
 */
package com.jalterix.sirid.dbapi.eb;

import java.rmi.RemoteException;

/**
 * A row of table typedsetting.
 */
public interface Typedsetting {
	public String getData() throws RemoteException;
	public String getName() throws RemoteException;
	public Integer getType() throws RemoteException;
	public void setName(String value) throws RemoteException;
}
