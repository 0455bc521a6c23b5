/*
 * Reads one request note row: id, user id, text and add date. No setters are declared, so a note
 * is read-only through it.
 */
package com.jalterix.sirid.dbapi.eb;

import java.rmi.RemoteException;

/**
 * A row of table requestnote.
 */
public interface Requestnote {
	public String getAdddate() throws RemoteException;
	public Integer getId() throws RemoteException;
	public String getText() throws RemoteException;
	public Integer getUserid() throws RemoteException;
}
