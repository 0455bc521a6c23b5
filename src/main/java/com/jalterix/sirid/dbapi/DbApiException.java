package com.jalterix.sirid.dbapi;

/**
 * Thrown by the data layer when a database operation fails.
 */
public class DbApiException extends Exception {
	public DbApiException(String message) {
		super(message);
	}
}
