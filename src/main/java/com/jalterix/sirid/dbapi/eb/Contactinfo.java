/*
 * Exposes a contactinfo row's type, data and active values, read-only and with no id getter.
 */
package com.jalterix.sirid.dbapi.eb;

import java.rmi.RemoteException;

/**
 * A row of table contactinfo.
 */
public interface Contactinfo {
	public Integer getActive() throws RemoteException;
	public String getData() throws RemoteException;
	public Integer getType() throws RemoteException;
}
