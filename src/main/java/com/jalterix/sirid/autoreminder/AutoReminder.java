package com.jalterix.sirid.autoreminder;

import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.EJBObject;

/**
 * Remote interface of the AutoReminder session bean.
 */
public interface AutoReminder extends EJBObject {
	public void processRemindables(Hashtable languages, Integer defaultLanguageId) throws RemoteException;
}
