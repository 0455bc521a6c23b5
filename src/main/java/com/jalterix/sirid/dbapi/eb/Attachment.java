/*
 * Exposes an attachment row read through EntityRow: only description and version can be changed,
 * and uploaddate comes back as a String rather than a date type.
 */
package com.jalterix.sirid.dbapi.eb;

import java.rmi.RemoteException;

/**
 * A row of table attachment.
 */
public interface Attachment {
	public String getContentdisposition() throws RemoteException;
	public String getContenttype() throws RemoteException;
	public String getDescription() throws RemoteException;
	public String getDownloadname() throws RemoteException;
	public String getFilename() throws RemoteException;
	public Integer getId() throws RemoteException;
	public Integer getObjectid() throws RemoteException;
	public Integer getObjecttype() throws RemoteException;
	/**
	 * Read through EntityRow, the column passes through DbApiBean.convert with String as the
	 * target type.
	 */
	public String getUploaddate() throws RemoteException;
	public Integer getUserid() throws RemoteException;
	public String getVersion() throws RemoteException;
	public void setDescription(String value) throws RemoteException;
	public void setVersion(String value) throws RemoteException;
}
