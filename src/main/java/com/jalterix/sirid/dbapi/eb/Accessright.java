/*
 * Exposes an accessright row; when built by EntityRow.create each getter reads and each setter
 * writes the column named after it.
 */
package com.jalterix.sirid.dbapi.eb;

import java.rmi.RemoteException;

/**
 * A row of table accessright.
 */
public interface Accessright {
	public Integer getAccess() throws RemoteException;
	public Integer getId() throws RemoteException;
	public Integer getProjectid() throws RemoteException;
	public Integer getUserid() throws RemoteException;
	public void setAccess(Integer value) throws RemoteException;
	public void setUserid(Integer value) throws RemoteException;
	/**
	 * Writes column viagrouprelation, which has no getter here.
	 */
	public void setViagrouprelation(Integer value) throws RemoteException;
}
