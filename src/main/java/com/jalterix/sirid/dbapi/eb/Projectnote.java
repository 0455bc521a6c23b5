/*
 * Exposes a projectnote row; through EntityRow each setter writes at once. setModifierid writes
 * column modifierid, which has no getter here, and modifydate is a String the caller supplies.
 */
package com.jalterix.sirid.dbapi.eb;

import java.rmi.RemoteException;

/**
 * A row of table projectnote.
 */
public interface Projectnote {
	public String getAdddate() throws RemoteException;
	public Integer getId() throws RemoteException;
	public String getModifydate() throws RemoteException;
	public Integer getProjectid() throws RemoteException;
	public String getText() throws RemoteException;
	public String getTitle() throws RemoteException;
	public Integer getUserid() throws RemoteException;
	public void setModifierid(Integer value) throws RemoteException;
	public void setModifydate(String value) throws RemoteException;
	public void setText(String value) throws RemoteException;
	public void setTitle(String value) throws RemoteException;
	public void setUserid(Integer value) throws RemoteException;
}
