package com.jalterix.sirid.autoreminder;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface of the AutoReminder session bean.
 */
public interface AutoReminderHome extends EJBHome {
	public AutoReminder create() throws RemoteException, CreateException;
}
