/*
 * Exposes a bug row; through EntityRow every setter issues its own UPDATE at once, so changing
 * several fields takes one statement per field. Dates such as adddate, modifydate and deadline
 * travel as Strings. BugBean implements the same interface from plain fields.
 */
package com.jalterix.sirid.dbapi.eb;

import java.rmi.RemoteException;

/**
 * A row of table bug.
 */
public interface Bug {
	public String getAdddate() throws RemoteException;
	public Integer getCategory() throws RemoteException;
	public String getDeadline() throws RemoteException;
	public String getDescription() throws RemoteException;
	public String getEnvironment() throws RemoteException;
	/**
	 * Flags has a getter but no setter on this interface; BugBean adds setFlags for its copy.
	 */
	public Integer getFlags() throws RemoteException;
	public String getHowtorepeat() throws RemoteException;
	public Integer getId() throws RemoteException;
	public String getModifydate() throws RemoteException;
	public Integer getNotified() throws RemoteException;
	public Integer getPriority() throws RemoteException;
	public Integer getProjectversionid() throws RemoteException;
	public Integer getStatus() throws RemoteException;
	public String getSuggestedfix() throws RemoteException;
	public String getTitle() throws RemoteException;
	public Integer getUserid() throws RemoteException;
	/**
	 * Each setter writes its argument to the column named by the rest of the method name, e.g.
	 * setHowtorepeat updates column howtorepeat.
	 */
	public void setAdddate(String value) throws RemoteException;
	public void setCategory(Integer value) throws RemoteException;
	public void setDeadline(String value) throws RemoteException;
	public void setDescription(String value) throws RemoteException;
	public void setEnvironment(String value) throws RemoteException;
	public void setHowtorepeat(String value) throws RemoteException;
	public void setModifydate(String value) throws RemoteException;
	public void setNotified(Integer value) throws RemoteException;
	public void setPriority(Integer value) throws RemoteException;
	public void setProjectversionid(Integer value) throws RemoteException;
	public void setStatus(Integer value) throws RemoteException;
	public void setSuggestedfix(String value) throws RemoteException;
	public void setTitle(String value) throws RemoteException;
}
