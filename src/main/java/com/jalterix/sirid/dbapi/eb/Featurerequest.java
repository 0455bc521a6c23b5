/*
 * Exposes a featurerequest row; via EntityRow each setter updates its column immediately. Project,
 * creator, id and adddate are read-only here, while responsibleid, status, taskid, title and
 * description can change.
 */
package com.jalterix.sirid.dbapi.eb;

import java.rmi.RemoteException;

/**
 * A row of table featurerequest.
 */
public interface Featurerequest {
	public String getAdddate() throws RemoteException;
	public String getDescription() throws RemoteException;
	public Integer getId() throws RemoteException;
	public Integer getProjectid() throws RemoteException;
	public Integer getResponsibleid() throws RemoteException;
	public Integer getStatus() throws RemoteException;
	/**
	 * Comes back null if the row no longer exists, since EntityRow.read returns null when no row
	 * matches.
	 */
	public Integer getTaskid() throws RemoteException;
	public String getTitle() throws RemoteException;
	public Integer getUserid() throws RemoteException;
	public void setDescription(String value) throws RemoteException;
	public void setResponsibleid(Integer value) throws RemoteException;
	public void setStatus(Integer value) throws RemoteException;
	public void setTaskid(Integer value) throws RemoteException;
	public void setTitle(String value) throws RemoteException;
}
