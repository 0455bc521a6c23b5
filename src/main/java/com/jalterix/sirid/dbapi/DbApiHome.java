package com.jalterix.sirid.dbapi;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface of the DbApi session bean.
 */
public interface DbApiHome extends EJBHome {
	public DbApi create() throws RemoteException, CreateException;
}
