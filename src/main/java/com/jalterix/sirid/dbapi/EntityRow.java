/*
 * Turns a table row into an instance of an entity interface via a dynamic proxy: create checks
 * that the row exists, then each call on the proxy reaches invoke, which maps the method name to a
 * column. No values are cached, so every getter runs one SELECT and every setter one UPDATE
 * through DbApiBean.
 */
package com.jalterix.sirid.dbapi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Backs every entity interface of com.jalterix.sirid.dbapi.eb with a live table row: getXxx reads
 * column xxx of the row, setXxx writes it at once. Users.isCorrect compares the password column.
 */
public class EntityRow implements InvocationHandler {
	/**
	 * Lower-cased simple name of the interface, used as the SQL table name.
	 */
	private String table;
	private Integer id;

	private EntityRow(String table, Integer id) {
		this.table = table;
		this.id = id;
	}

	/** The row of the interface's table (its name in lower case) with this id, or null when absent. */
	public static Object create(Class type, Integer id) throws RemoteException {
		if (id == null) return null;
		// For com.jalterix.sirid.dbapi.eb.Bug this yields table bug.
		String table = type.getName().substring(type.getName().lastIndexOf('.') + 1).toLowerCase();
		// A missing row gives null here rather than a proxy whose reads would all come back null.
		if (DbApiBean.queryInt("SELECT COUNT(*) FROM " + table + " WHERE id=?", new Object[] { id }) == 0) return null;
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new EntityRow(table, id));
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		if (name.equals("equals")) {
			// Two proxies are equal when their handlers print the same table#id, so separate
			// proxies for one row compare equal; hashCode below uses the same string to stay
			// consistent.
			return new Boolean(args[0] != null && Proxy.isProxyClass(args[0].getClass()) && toString().equals(Proxy.getInvocationHandler(args[0]).toString()));
		}
		if (name.equals("hashCode")) return new Integer(toString().hashCode());
		if (name.equals("toString")) return toString();
		if (name.equals("isCorrect")) {
			Object password = read("password", String.class);
			return new Boolean(password != null && password.equals(args[0]));
		}
		// Any other method loses its first three letters and is lower-cased: getFixing_time reads
		// column fixing_time, and any name not starting with get runs as an UPDATE writing
		// args[0].
		String column = name.substring(3).toLowerCase();
		if (name.startsWith("get")) return read(column, method.getReturnType());
		DbApiBean.update("UPDATE " + table + " SET " + column + "=? WHERE id=?", new Object[] { args[0], id });
		return null;
	}

	private Object read(String column, Class type) throws RemoteException {
		try {
			Connection con = DbApiBean.getConnection();
			// Statements on the shared connection are serialized by locking it.
			synchronized (con) {
				PreparedStatement ps = con.prepareStatement("SELECT " + column + " FROM " + table + " WHERE id=?");
				ps.setObject(1, id);
				ResultSet rs = ps.executeQuery();
				Object value = null;
				if (rs.next()) value = DbApiBean.convert(rs.getObject(1), type);
				ps.close();
				return value;
			}
		} catch (Exception e) {
			throw new RemoteException("Couldn't read " + table + "." + column, e);
		}
	}

	public String toString() {
		return table + "#" + id;
	}
}
