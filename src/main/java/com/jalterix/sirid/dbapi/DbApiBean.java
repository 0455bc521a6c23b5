package com.jalterix.sirid.dbapi;

import com.jalterix.sirid.dbapi.eb.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * The DbApi session bean: every read and write of the tracker's data, over JDBC on the embedded
 * HSQLDB database named by the system property sirid.db.url. The entity objects it hands out are
 * live rows (see EntityRow).
 */
public class DbApiBean implements SessionBean {
	/** Object types of attachments. */
	public static final Integer ID_BUG = new Integer(1), ID_TASK = new Integer(2),
		ID_FEATUREREQUEST = new Integer(3), ID_PROJECT = new Integer(4);

	/** Types of typed settings; the local categories hold their project id as data. */
	public static final Integer TYPEDSETTING_BUGCATEGORY = new Integer(1), TYPEDSETTING_TASKCATEGORY = new Integer(2),
		TYPEDSETTING_WORKCATEGORY = new Integer(3), TYPEDSETTING_LOCALBUGCATEGORY = new Integer(4),
		TYPEDSETTING_LOCALTASKCATEGORY = new Integer(5);

	private static Connection connection = null;

	//************* Database helpers

	/** Opens the database once, creating its tables from sirid-schema.sql when they are absent. */
	public static synchronized Connection getConnection() throws RemoteException {
		if (connection != null) return connection;
		try {
			String url = System.getProperty("sirid.db.url", "jdbc:hsqldb:file:data/sirid");
			Connection con = DriverManager.getConnection(url, "SA", "");
			ResultSet rs = con.getMetaData().getTables(null, null, "SETTING", null);
			boolean exists = rs.next();
			rs.close();
			if (!exists) {
				BufferedReader in = new BufferedReader(new InputStreamReader(DbApiBean.class.getResourceAsStream("/sirid-schema.sql"), "UTF-8"));
				String line, sql = "";
				Statement st = con.createStatement();
				while ((line = in.readLine()) != null) {
					if (line.startsWith("--")) continue;
					sql += line + "\n";
					if (line.trim().endsWith(";")) {
						st.execute(sql.trim().substring(0, sql.trim().length() - 1));
						sql = "";
					}
				}
				st.close();
				in.close();
			}
			connection = con;
			return con;
		} catch (Exception e) {
			throw new RemoteException("Couldn't open the database", e);
		}
	}

	private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws Exception {
		PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		for (int i = 0; params != null && i < params.length; i++) ps.setObject(i + 1, params[i]);
		return ps;
	}

	/** Runs an UPDATE, INSERT or DELETE and returns the generated id of an INSERT, else the row count. */
	public static int update(String sql, Object[] params) throws RemoteException {
		Connection con = getConnection();
		synchronized (con) {
			try {
				PreparedStatement ps = prepare(con, sql, params);
				int count = ps.executeUpdate();
				if (sql.startsWith("INSERT")) {
					ResultSet rs = ps.getGeneratedKeys();
					if (rs.next()) count = rs.getInt(1);
				}
				ps.close();
				return count;
			} catch (Exception e) {
				throw new RemoteException("Couldn't run " + sql, e);
			}
		}
	}

	/** The first column of every row. */
	public static Vector queryColumn(String sql, Object[] params) throws RemoteException {
		Connection con = getConnection();
		synchronized (con) {
			try {
				PreparedStatement ps = prepare(con, sql, params);
				ResultSet rs = ps.executeQuery();
				Vector values = new Vector();
				while (rs.next()) values.add(rs.getObject(1));
				ps.close();
				return values;
			} catch (Exception e) {
				throw new RemoteException("Couldn't run " + sql, e);
			}
		}
	}

	/** The first column of the first row, or null. */
	public static Object queryValue(String sql, Object[] params) throws RemoteException {
		Vector values = queryColumn(sql, params);
		return values.size() == 0 ? null : values.elementAt(0);
	}

	public static int queryInt(String sql, Object[] params) throws RemoteException {
		Object value = queryValue(sql, params);
		return value == null ? 0 : ((Number)value).intValue();
	}

	/** Entity rows of the given interface, for a query that selects their ids. */
	public static Object rows(Class type, String sql, Object[] params) throws RemoteException {
		Vector ids = queryColumn(sql, params);
		Object result = Array.newInstance(type, ids.size());
		for (int i = 0; i < ids.size(); i++) Array.set(result, i, EntityRow.create(type, (Integer)ids.elementAt(i)));
		return result;
	}

	public static Object row(Class type, Integer id) throws RemoteException {
		return EntityRow.create(type, id);
	}

	/** Converts a column value to the type a getter returns. */
	public static Object convert(Object value, Class type) {
		if (value == null) return null;
		if (type == Integer.class && !(value instanceof Integer)) return new Integer(((Number)value).intValue());
		if (type == Long.class && !(value instanceof Long)) return new Long(((Number)value).longValue());
		if (type == String.class) return value.toString();
		return value;
	}

	/** The current time in the backend form, GMT. */
	public static String now() {
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		return formatter.format(new Date());
	}

	private static Integer[] toIntegers(Vector values) {
		return (Integer[])values.toArray(new Integer[0]);
	}

	//************* Session bean

	public void setSessionContext(SessionContext context) {}
	public void ejbCreate() {}
	public void ejbRemove() {}
	public void ejbActivate() {}
	public void ejbPassivate() {}

	//************* Settings

	public String getSetting(String name) throws RemoteException {
		return (String)queryValue("SELECT value FROM setting WHERE name=?", new Object[] { name });
	}

	public void putSetting(String name, String value) throws RemoteException {
		if (update("UPDATE setting SET value=? WHERE name=?", new Object[] { value, name }) == 0)
			update("INSERT INTO setting (name, value) VALUES (?, ?)", new Object[] { name, value });
	}

	public String getUserSetting(Integer userid, String name) throws RemoteException {
		return (String)queryValue("SELECT value FROM usersetting WHERE userid=? AND name=?", new Object[] { userid, name });
	}

	public void setUserSetting(Integer userid, String name, String value) throws RemoteException {
		if (update("UPDATE usersetting SET value=? WHERE userid=? AND name=?", new Object[] { value, userid, name }) == 0)
			update("INSERT INTO usersetting (userid, name, value) VALUES (?, ?, ?)", new Object[] { userid, name, value });
	}

	/**
	 * The offset of the "timezone" setting from GMT: a zone id ("Europe/Paris", "GMT+02:00") or
	 * hours ("2", "-5.5"). None set gives the server's own offset.
	 */
	public int getTimeOffsetMillis() throws RemoteException {
		String zone = getSetting("timezone");
		if (zone == null || zone.trim().length() == 0) return TimeZone.getDefault().getOffset(System.currentTimeMillis());
		try {
			return (int)(Double.parseDouble(zone.trim()) * 60 * 60 * 1000);
		} catch (NumberFormatException e) {
			return TimeZone.getTimeZone(zone.trim()).getOffset(System.currentTimeMillis());
		}
	}

	//************* Users

	public void createAdmin() throws RemoteException {
		if (!userExists("Admin"))
			addUser("Admin", "Admin", new Integer(1), "Admin", new Integer(1), "", "", "", "", "", new Integer(0));
	}

	public int addUser(String loginname, String password, Integer type, String name, Integer language, String streetaddress, String city, String country, String company, String areaofexpertise, Integer disabled) throws RemoteException {
		return update("INSERT INTO users (loginname, loginname_upper, password, type, name, language, streetaddress, city, country, company, areaofexpertise, disabled, flags) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)",
			new Object[] { loginname, loginname == null ? null : loginname.toUpperCase(), password, type, name, language, streetaddress, city, country, company, areaofexpertise, disabled });
	}

	public Users getUser(Integer id) throws RemoteException {
		return (Users)row(Users.class, id);
	}

	/** The user of this login name and password, or null. */
	public Users getUser(String loginname, String password) throws RemoteException {
		return (Users)row(Users.class, (Integer)queryValue("SELECT id FROM users WHERE loginname=? AND password=?", new Object[] { loginname, password }));
	}

	public Users[] getUsers() throws RemoteException {
		return (Users[])rows(Users.class, "SELECT id FROM users ORDER BY id", null);
	}

	/** Login names are compared without case. */
	public boolean userExists(String loginname) throws RemoteException {
		return loginname != null && queryInt("SELECT COUNT(*) FROM users WHERE loginname_upper=?", new Object[] { loginname.toUpperCase() }) > 0;
	}

	public boolean isUserInfoValid(String loginname, String password) throws RemoteException {
		return getUser(loginname, password) != null;
	}

	//************* Accounts and administration

	public void addUnsuccessfulLogin(String loginname) throws RemoteException {
		update("INSERT INTO loginattempt (loginname, succeeded, adddate) VALUES (?, 0, ?)", new Object[] { loginname, now() });
	}

	/** Records the login and stamps the user's last login. */
	public void addSuccessfulLogin(Integer userid) throws RemoteException {
		String date = now();
		update("INSERT INTO loginattempt (loginname, succeeded, adddate) SELECT loginname, 1, ? FROM users WHERE id=?", new Object[] { date, userid });
		update("UPDATE users SET lastlogin=? WHERE id=?", new Object[] { date, userid });
	}

	public void addPageRequest(Integer userid) throws RemoteException {
		update("UPDATE users SET pagerequests=pagerequests+1 WHERE id=?", new Object[] { userid });
	}

	public Contactinfo[] getUserContacts(Integer userid) throws RemoteException {
		return (Contactinfo[])rows(Contactinfo.class, "SELECT id FROM contactinfo WHERE userid=? ORDER BY id", new Object[] { userid });
	}

	/**
	 * Replaces the user's e-mail addresses and GSM numbers. Each element is { String address,
	 * Boolean active }; an active address receives the notices.
	 */
	public void setUserContacts(Integer userid, Vector emailaddresses, Vector gsmnumbers) throws RemoteException {
		update("DELETE FROM contactinfo WHERE userid=?", new Object[] { userid });
		addContacts(userid, ContactinfoBean.TYPE_EMAIL, emailaddresses);
		addContacts(userid, ContactinfoBean.TYPE_GSM, gsmnumbers);
	}

	private static void addContacts(Integer userid, Integer type, Vector contacts) throws RemoteException {
		for (int i = 0; contacts != null && i < contacts.size(); i++) {
			Object[] contact = (Object[])contacts.elementAt(i);
			Integer active = new Integer(Boolean.TRUE.equals(contact[1]) ? 1 : 0);
			update("INSERT INTO contactinfo (userid, type, data, active) VALUES (?, ?, ?, ?)", new Object[] { userid, type, contact[0], active });
		}
	}

	/** Writes an audit row and returns its id. */
	public String addAuditEntry(Integer userid, Integer actionid, Integer field1, Integer field2, String text1, String text2) throws RemoteException {
		return "" + update("INSERT INTO audit (userid, actionid, field1, field2, text1, text2, adddate, addticks) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
			new Object[] { userid, actionid, field1, field2, text1, text2, now(), new Long(System.currentTimeMillis()) });
	}

	/** Removes the audit rows older than the given number of days. */
	public void auditGC(Integer days) throws RemoteException {
		long limit = System.currentTimeMillis() - days.longValue() * 24 * 60 * 60 * 1000;
		update("DELETE FROM audit WHERE addticks<?", new Object[] { new Long(limit) });
	}

	public int addUserGroup(String name) throws RemoteException {
		return update("INSERT INTO usergroup (name) VALUES (?)", new Object[] { name });
	}

	public Usergroup getUserGroup(Integer id) throws RemoteException {
		return (Usergroup)row(Usergroup.class, id);
	}

	public Usergroup[] getUserGroups() throws RemoteException {
		return (Usergroup[])rows(Usergroup.class, "SELECT id FROM usergroup ORDER BY id", null);
	}

	/** Removes the group and its memberships (the caller removes its project groups). */
	public void removeUserGroup(Integer id) throws RemoteException {
		update("DELETE FROM groupmember WHERE groupid=?", new Object[] { id });
		update("DELETE FROM usergroup WHERE id=?", new Object[] { id });
	}

	/** The group memberships of the user. */
	public Groupmember[] getUserGroupAssociations(Integer userid) throws RemoteException {
		return (Groupmember[])rows(Groupmember.class, "SELECT id FROM groupmember WHERE userid=? ORDER BY id", new Object[] { userid });
	}

	public int addRole(String description, Integer flags) throws RemoteException {
		return update("INSERT INTO responsiblerole (description, flags) VALUES (?, ?)", new Object[] { description, flags });
	}

	public Responsiblerole getRole(Integer id) throws RemoteException {
		return (Responsiblerole)row(Responsiblerole.class, id);
	}

	public int addPositionTemplate(String position, Integer access) throws RemoteException {
		return update("INSERT INTO positiontemplate (position, access) VALUES (?, ?)", new Object[] { position, access });
	}

	public Positiontemplate getPositionTemplate(Integer id) throws RemoteException {
		return (Positiontemplate)row(Positiontemplate.class, id);
	}

	//************* Projects

	//************* Bugs

	//************* Tasks

	//************* Feature requests

	//************* Attachments

	//************* Spent effort and reports
}
