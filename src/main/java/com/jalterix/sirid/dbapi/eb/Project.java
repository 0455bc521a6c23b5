/*
 * Exposes a project row; defaultaccess and folderid can be set but not read here, and flags and
 * specification read but not set.
 */
package com.jalterix.sirid.dbapi.eb;

import java.rmi.RemoteException;

/**
 * A row of table project.
 */
public interface Project {
	public Integer getFlags() throws RemoteException;
	public Integer getId() throws RemoteException;
	public String getName() throws RemoteException;
	public String getSpecification() throws RemoteException;
	public void setDefaultaccess(Integer value) throws RemoteException;
	public void setFolderid(Integer value) throws RemoteException;
	public void setName(String value) throws RemoteException;
}
