/*
 * Write-only view of a positiontemplate row: through EntityRow, both methods issue an immediate
 * UPDATE.
 */
package com.jalterix.sirid.dbapi.eb;

import java.rmi.RemoteException;

/**
 * A row of table positiontemplate.
 */
public interface Positiontemplate {
	public void setAccess(Integer value) throws RemoteException;
	public void setPosition(String value) throws RemoteException;
}
