/*
 * Accesses one user row: the login names, the name, the address fields, company and area of
 * expertise, and Integer codes for language, type, flags and disabled. The id is the only field
 * without a setter. Every call may throw RemoteException.
 */
package com.jalterix.sirid.dbapi.eb;

import java.rmi.RemoteException;

/**
 * A row of table users.
 */
public interface Users {
	public String getAreaofexpertise() throws RemoteException;
	public String getCity() throws RemoteException;
	public String getCompany() throws RemoteException;
	public String getCountry() throws RemoteException;
	public Integer getDisabled() throws RemoteException;
	public Integer getFlags() throws RemoteException;
	public Integer getId() throws RemoteException;
	public Integer getLanguage() throws RemoteException;
	public String getLoginname() throws RemoteException;
	/**
	 * The upper-case login name is a field of its own, with its own setter next to setLoginname.
	 */
	public String getLoginname_upper() throws RemoteException;
	public String getName() throws RemoteException;
	public String getStreetaddress() throws RemoteException;
	public Integer getType() throws RemoteException;
	/**
	 * The password can be checked but not read: there is setPassword and no getter, and isCorrect
	 * takes a candidate password and returns true or false.
	 */
	public boolean isCorrect(String password) throws RemoteException;
	public void setAreaofexpertise(String value) throws RemoteException;
	public void setCity(String value) throws RemoteException;
	public void setCompany(String value) throws RemoteException;
	public void setCountry(String value) throws RemoteException;
	public void setDisabled(Integer value) throws RemoteException;
	public void setFlags(Integer value) throws RemoteException;
	public void setLanguage(Integer value) throws RemoteException;
	public void setLoginname(String value) throws RemoteException;
	public void setLoginname_upper(String value) throws RemoteException;
	public void setName(String value) throws RemoteException;
	public void setPassword(String value) throws RemoteException;
	public void setStreetaddress(String value) throws RemoteException;
	public void setType(Integer value) throws RemoteException;
}
