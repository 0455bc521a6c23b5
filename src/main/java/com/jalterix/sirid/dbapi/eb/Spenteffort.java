/*
 * Accesses one spent effort row, which ties a user, a project and a category to a titled,
 * described Integer effort and an add date kept as a string.
 */
package com.jalterix.sirid.dbapi.eb;

import java.rmi.RemoteException;

/**
 * A row of table spenteffort.
 */
public interface Spenteffort {
	public String getAdddate() throws RemoteException;
	public Integer getCategoryid() throws RemoteException;
	public String getDescription() throws RemoteException;
	public Integer getEffort() throws RemoteException;
	public Integer getId() throws RemoteException;
	public Integer getProjectid() throws RemoteException;
	public String getTitle() throws RemoteException;
	/**
	 * Besides the id, the user is the only field without a setter, so an entry cannot be handed to
	 * another user through this interface.
	 */
	public Integer getUserid() throws RemoteException;
	public void setAdddate(String value) throws RemoteException;
	public void setCategoryid(Integer value) throws RemoteException;
	public void setDescription(String value) throws RemoteException;
	public void setEffort(Integer value) throws RemoteException;
	public void setProjectid(Integer value) throws RemoteException;
	public void setTitle(String value) throws RemoteException;
}
