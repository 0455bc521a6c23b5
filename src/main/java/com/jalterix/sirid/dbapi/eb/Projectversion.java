/*
 * Accesses one project version row: a version string and two dates held as strings, under a
 * project. Every call may throw RemoteException.
 */
package com.jalterix.sirid.dbapi.eb;

import java.rmi.RemoteException;

/**
 * A row of table projectversion.
 */
public interface Projectversion {
	public String getDeadline() throws RemoteException;
	public Integer getId() throws RemoteException;
	public String getImplementationdate() throws RemoteException;
	/**
	 * The interface has no setter for the id or the project, so a version cannot be moved to
	 * another project through it.
	 */
	public Integer getProjectid() throws RemoteException;
	public String getVersion() throws RemoteException;
	public void setDeadline(String value) throws RemoteException;
	public void setImplementationdate(String value) throws RemoteException;
	public void setVersion(String value) throws RemoteException;
}
