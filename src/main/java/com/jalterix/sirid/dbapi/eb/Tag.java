/*
 * Accesses one tag row under a project: the name and a reference date string can be set, while the
 * id and project can only be read.
 */
package com.jalterix.sirid.dbapi.eb;

import java.rmi.RemoteException;

/**
 * A row of table tag.
 */
public interface Tag {
	public Integer getId() throws RemoteException;
	public String getName() throws RemoteException;
	public Integer getProjectid() throws RemoteException;
	public void setName(String value) throws RemoteException;
	public void setRefdate(String value) throws RemoteException;
}
