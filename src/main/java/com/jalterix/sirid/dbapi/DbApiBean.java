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
			addUser("Admin", "Admin", new Integer(1), "Administrator", new Integer(1), "", "", "", "", "", new Integer(0));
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

	//************* Projects

	//************* Bugs

	//************* Tasks

	//************* Feature requests

	/** A new request is open (status 1); returns its id. */
	public int addFeatureRequest(Integer userid, Integer projectid, String title, String description, Integer responsibleid) throws RemoteException {
		return update("INSERT INTO featurerequest (projectid, userid, responsibleid, title, description, adddate, status) VALUES (?, ?, ?, ?, ?, ?, 1)",
			new Object[] { projectid, userid, responsibleid, title, description, now() });
	}

	public Featurerequest getFeatureRequest(Integer id) throws RemoteException {
		return (Featurerequest)row(Featurerequest.class, id);
	}

	public Featurerequest[] getFeatureRequests() throws RemoteException {
		return (Featurerequest[])rows(Featurerequest.class, "SELECT id FROM featurerequest ORDER BY id", null);
	}

	public Featurerequest[] getFeatureRequests(Integer projectid) throws RemoteException {
		return (Featurerequest[])rows(Featurerequest.class, "SELECT id FROM featurerequest WHERE projectid=? ORDER BY id", new Object[] { projectid });
	}

	public Featurerequest[] getFeatureRequestsByReporter(Integer userid) throws RemoteException {
		return (Featurerequest[])rows(Featurerequest.class, "SELECT id FROM featurerequest WHERE userid=? ORDER BY id", new Object[] { userid });
	}

	public Featurerequest[] getFeatureRequestsByResponsible(Integer userid) throws RemoteException {
		return (Featurerequest[])rows(Featurerequest.class, "SELECT id FROM featurerequest WHERE responsibleid=? ORDER BY id", new Object[] { userid });
	}

	public Featurerequest[] getFeatureRequestsByStatus(Integer status) throws RemoteException {
		return (Featurerequest[])rows(Featurerequest.class, "SELECT id FROM featurerequest WHERE status=? ORDER BY id", new Object[] { status });
	}

	/** Returns the id of the new comment. */
	public int addFeatureRequestComment(Integer requestid, Integer userid, String text) throws RemoteException {
		return update("INSERT INTO requestnote (requestid, userid, adddate, text) VALUES (?, ?, ?, ?)",
			new Object[] { requestid, userid, now(), text });
	}

	public Requestnote[] getFeatureRequestComments(Integer requestid) throws RemoteException {
		return (Requestnote[])rows(Requestnote.class, "SELECT id FROM requestnote WHERE requestid=? ORDER BY id", new Object[] { requestid });
	}

	//************* Attachments

	//************* Spent effort and reports
}
