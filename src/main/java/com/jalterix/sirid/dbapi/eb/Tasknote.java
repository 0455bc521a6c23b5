/*
 * Accesses one task note row: text that a user adds to a task, with an add date and three Integers
 * for effort, work category and new status.
 */
package com.jalterix.sirid.dbapi.eb;

import java.rmi.RemoteException;

/**
 * A row of table tasknote.
 */
public interface Tasknote {
	public String getAdddate() throws RemoteException;
	public Integer getEffort() throws RemoteException;
	public Integer getId() throws RemoteException;
	public Integer getNewstatus() throws RemoteException;
	/**
	 * The task, the user and the id have no setters, so through this interface a note stays with
	 * its task and its user.
	 */
	public Integer getTaskid() throws RemoteException;
	public String getText() throws RemoteException;
	public Integer getUserid() throws RemoteException;
	public Integer getWorkcategory() throws RemoteException;
	public void setAdddate(String value) throws RemoteException;
	public void setEffort(Integer value) throws RemoteException;
	public void setNewstatus(Integer value) throws RemoteException;
	public void setText(String value) throws RemoteException;
	public void setWorkcategory(Integer value) throws RemoteException;
}
