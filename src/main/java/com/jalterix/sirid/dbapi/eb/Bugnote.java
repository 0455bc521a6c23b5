/*
 * Exposes a bugnote row; through EntityRow, getFixing_time reads column fixing_time, the
 * underscore kept because the method name is only cut and lower-cased.
 */
package com.jalterix.sirid.dbapi.eb;

import java.rmi.RemoteException;

/**
 * A row of table bugnote.
 */
public interface Bugnote {
	public String getAdddate() throws RemoteException;
	public Integer getBugid() throws RemoteException;
	public Integer getFixing_time() throws RemoteException;
	public Integer getId() throws RemoteException;
	public Integer getNewstatus() throws RemoteException;
	public String getText() throws RemoteException;
	public Integer getUserid() throws RemoteException;
	public Integer getWorkcategory() throws RemoteException;
	/**
	 * The bug, author and id have getters only, so a note cannot be moved to another bug or user
	 * through this interface.
	 */
	public void setAdddate(String value) throws RemoteException;
	public void setFixing_time(Integer value) throws RemoteException;
	public void setNewstatus(Integer value) throws RemoteException;
	public void setText(String value) throws RemoteException;
	public void setWorkcategory(Integer value) throws RemoteException;
}
