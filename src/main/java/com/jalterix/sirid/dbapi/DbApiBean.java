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

	public int addProject(String name, Integer folderid) throws RemoteException {
		return update("INSERT INTO project (name, folderid, flags, defaultaccess) VALUES (?, ?, 0, 0)", new Object[] { name, folderid });
	}

	public Project getProject(Integer id) throws RemoteException {
		return (Project)row(Project.class, id);
	}

	public Project[] getProjects() throws RemoteException {
		return (Project[])rows(Project.class, "SELECT id FROM project ORDER BY id", null);
	}

	public void setProjectSetting(Integer projectid, String name, String value) throws RemoteException {
		if (update("UPDATE projectsetting SET value=? WHERE projectid=? AND name=?", new Object[] { value, projectid, name }) == 0)
			update("INSERT INTO projectsetting (projectid, name, value) VALUES (?, ?, ?)", new Object[] { projectid, name, value });
	}

	/** Stores the specification with who changed it and when. */
	public void setProjectSpecification(Integer projectid, String specification, Integer userid) throws RemoteException {
		update("UPDATE project SET specification=?, specmodifierid=?, specmodifydate=? WHERE id=?", new Object[] { specification, userid, now(), projectid });
	}

	public int addProjectVersion(Integer projectid, String version, String deadline, String implementationdate) throws RemoteException {
		return update("INSERT INTO projectversion (projectid, version, deadline, implementationdate) VALUES (?, ?, ?, ?)", new Object[] { projectid, version, deadline, implementationdate });
	}

	public Projectversion getProjectVersion(Integer id) throws RemoteException {
		return (Projectversion)row(Projectversion.class, id);
	}

	public Projectversion[] getProjectVersions(Integer projectid) throws RemoteException {
		return (Projectversion[])rows(Projectversion.class, "SELECT id FROM projectversion WHERE projectid=? ORDER BY id", new Object[] { projectid });
	}

	public int addProjectNote(Integer projectid, String title, String text, Integer userid) throws RemoteException {
		return update("INSERT INTO projectnote (projectid, title, text, userid, adddate) VALUES (?, ?, ?, ?, ?)", new Object[] { projectid, title, text, userid, now() });
	}

	public Projectnote getProjectNote(Integer id) throws RemoteException {
		return (Projectnote)row(Projectnote.class, id);
	}

	public Projectnote[] getProjectNotes(Integer projectid) throws RemoteException {
		return (Projectnote[])rows(Projectnote.class, "SELECT id FROM projectnote WHERE projectid=? ORDER BY id", new Object[] { projectid });
	}

	/** Folders at the top have the parent -1, as projects outside any folder. */
	public int addFolder(String name, Integer parentid) throws RemoteException {
		return update("INSERT INTO projectfolder (name, parentid) VALUES (?, ?)", new Object[] { name, parentid });
	}

	public Projectfolder getFolder(Integer id) throws RemoteException {
		return (Projectfolder)row(Projectfolder.class, id);
	}

	public void removeFolder(Integer id) throws RemoteException {
		update("DELETE FROM projectfolder WHERE id=?", new Object[] { id });
	}

	public Projectfolder[] getSubFolders(Integer folderid) throws RemoteException {
		return (Projectfolder[])rows(Projectfolder.class, "SELECT id FROM projectfolder WHERE parentid=? ORDER BY id", new Object[] { folderid });
	}

	public Project[] getProjectsInFolder(Integer folderid) throws RemoteException {
		return (Project[])rows(Project.class, "SELECT id FROM project WHERE folderid=? ORDER BY id", new Object[] { folderid });
	}

	public int addTag(Integer projectid, String name, String refdate) throws RemoteException {
		return update("INSERT INTO tag (projectid, name, refdate) VALUES (?, ?, ?)", new Object[] { projectid, name, refdate });
	}

	public Tag getTag(Integer id) throws RemoteException {
		return (Tag)row(Tag.class, id);
	}

	public Tag[] getTags(Integer projectid) throws RemoteException {
		return (Tag[])rows(Tag.class, "SELECT id FROM tag WHERE projectid=? ORDER BY id", new Object[] { projectid });
	}

	private static int addTypedSetting(Integer type, String name, String data) throws RemoteException {
		return update("INSERT INTO typedsetting (type, name, data) VALUES (?, ?, ?)", new Object[] { type, name, data });
	}

	public int addBugCategory(String name) throws RemoteException {
		return addTypedSetting(TYPEDSETTING_BUGCATEGORY, name, "");
	}

	/** A category of one project only. */
	public int addBugCategory(String name, Integer projectid) throws RemoteException {
		return addTypedSetting(TYPEDSETTING_LOCALBUGCATEGORY, name, "" + projectid);
	}

	public int addTaskCategory(String name) throws RemoteException {
		return addTypedSetting(TYPEDSETTING_TASKCATEGORY, name, "");
	}

	public int addTaskCategory(String name, Integer projectid) throws RemoteException {
		return addTypedSetting(TYPEDSETTING_LOCALTASKCATEGORY, name, "" + projectid);
	}

	public int addWorkCategory(String name) throws RemoteException {
		return addTypedSetting(TYPEDSETTING_WORKCATEGORY, name, "");
	}

	public Typedsetting getTypedSetting(Integer id) throws RemoteException {
		return (Typedsetting)row(Typedsetting.class, id);
	}

	public int addStaffMember(Integer projectid, Integer userid, String position, Integer flags, Integer status) throws RemoteException {
		return update("INSERT INTO staffmember (projectid, userid, position, flags, status) VALUES (?, ?, ?, ?, ?)", new Object[] { projectid, userid, position, flags, status });
	}

	public Staffmember[] getStaff(Integer projectid) throws RemoteException {
		return (Staffmember[])rows(Staffmember.class, "SELECT id FROM staffmember WHERE projectid=? ORDER BY id", new Object[] { projectid });
	}

	public Staffmember getStaffMember(Integer id) throws RemoteException {
		return (Staffmember)row(Staffmember.class, id);
	}

	/** The user's staff membership in the project, or null. */
	public Staffmember getStaffMember(Integer userid, Integer projectid) throws RemoteException {
		return (Staffmember)row(Staffmember.class, (Integer)queryValue("SELECT id FROM staffmember WHERE userid=? AND projectid=?", new Object[] { userid, projectid }));
	}

	public void removeStaffMember(Integer userid, Integer projectid) throws RemoteException {
		update("DELETE FROM staffmember WHERE userid=? AND projectid=?", new Object[] { userid, projectid });
	}

	public int addProjectGroup(Integer projectid, Integer usergroupid, String grouprole, Integer grouprights, Integer flags) throws RemoteException {
		return update("INSERT INTO projectgroup (projectid, usergroupid, grouprole, grouprights, flags) VALUES (?, ?, ?, ?, ?)", new Object[] { projectid, usergroupid, grouprole, grouprights, flags });
	}

	public Projectgroup getProjectGroup(Integer id) throws RemoteException {
		return (Projectgroup)row(Projectgroup.class, id);
	}

	public Projectgroup[] getProjectGroupsByProject(Integer projectid) throws RemoteException {
		return (Projectgroup[])rows(Projectgroup.class, "SELECT id FROM projectgroup WHERE projectid=? ORDER BY id", new Object[] { projectid });
	}

	public Projectgroup[] getProjectGroupsByUserGroup(Integer usergroupid) throws RemoteException {
		return (Projectgroup[])rows(Projectgroup.class, "SELECT id FROM projectgroup WHERE usergroupid=? ORDER BY id", new Object[] { usergroupid });
	}

	public void removeProjectGroup(Integer id) throws RemoteException {
		update("DELETE FROM projectgroup WHERE id=?", new Object[] { id });
	}

	public Groupmember[] getGroupMembers(Integer usergroupid) throws RemoteException {
		return (Groupmember[])rows(Groupmember.class, "SELECT id FROM groupmember WHERE groupid=? ORDER BY id", new Object[] { usergroupid });
	}

	public Accessright getAccessRight(Integer id) throws RemoteException {
		return (Accessright)row(Accessright.class, id);
	}

	/**
	 * The rights of the user in the project: his own access right (a user group assigned to the
	 * project gives its members one), else the project's default access for all users.
	 */
	public int getAccessRight(Integer userid, Integer projectid) throws RemoteException {
		Accessright right = getAccessRightObj(userid, projectid);
		if (right != null && right.getAccess() != null) return right.getAccess().intValue();
		return queryInt("SELECT defaultaccess FROM project WHERE id=?", new Object[] { projectid });
	}

	/** The user's access right row in the project, or null. */
	public Accessright getAccessRightObj(Integer userid, Integer projectid) throws RemoteException {
		return (Accessright)row(Accessright.class, (Integer)queryValue("SELECT id FROM accessright WHERE userid=? AND projectid=?", new Object[] { userid, projectid }));
	}

	public Accessright[] getAccessRights(Integer projectid) throws RemoteException {
		return (Accessright[])rows(Accessright.class, "SELECT id FROM accessright WHERE projectid=? ORDER BY id", new Object[] { projectid });
	}

	/** Sets the user's rights in the project, adding his access right row if he has none; returns its id. */
	public int setAccessRight(Integer userid, Integer projectid, Integer access) throws RemoteException {
		Accessright right = getAccessRightObj(userid, projectid);
		if (right == null)
			return update("INSERT INTO accessright (userid, projectid, access) VALUES (?, ?, ?)", new Object[] { userid, projectid, access });
		right.setAccess(access);
		return right.getId().intValue();
	}

	public void removeAccessRight(Integer userid, Integer projectid) throws RemoteException {
		update("DELETE FROM accessright WHERE userid=? AND projectid=?", new Object[] { userid, projectid });
	}

	//************* Bugs

	/** Bug statuses that count as fixed, as NethraHelper.isFixed has them. */
	private static final String FIXED_BUG_STATUSES = "(4, 5, 6, 7, 8, 12, 13, 14)";

	/**
	 * Reports a new, open (status 1) bug with its responsibles; responsibleroles runs parallel to
	 * responsibleids (role 0 is the head responsible). A non-zero notifyreporter sets flag bit 1:
	 * the reporter is mailed when the bug is fixed.
	 */
	public int addBug(Integer userid, Integer projectversionid, String title, String description, String howtorepeat, String environment, String suggestedfix, Integer priority, String deadline, Vector responsibleids, Vector responsibleroles, Integer notifyreporter, Integer category) throws RemoteException {
		String date = now();
		int flags = (notifyreporter != null && notifyreporter.intValue() != 0) ? 1 : 0;
		int id = update("INSERT INTO bug (title, description, howtorepeat, environment, suggestedfix, adddate, modifydate, flags, userid, projectversionid, status, priority, deadline, notified, category) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1, ?, ?, 0, ?)",
			new Object[] { title, description, howtorepeat, environment, suggestedfix, date, date, new Integer(flags), userid, projectversionid, priority, deadline, category });
		for (int i = 0; responsibleids != null && i < responsibleids.size(); i++) {
			Integer roleid = (responsibleroles != null && i < responsibleroles.size()) ? (Integer)responsibleroles.elementAt(i) : new Integer(0);
			addBugResponsible(new Integer(id), (Integer)responsibleids.elementAt(i), roleid);
		}
		return id;
	}

	public Bug getBug(Integer id) throws RemoteException {
		return (Bug)row(Bug.class, id);
	}

	public Bug[] getBugs() throws RemoteException {
		return (Bug[])rows(Bug.class, "SELECT id FROM bug ORDER BY id", null);
	}

	/** The bugs of every version of the project. */
	public Bug[] getAllBugs(Integer projectid) throws RemoteException {
		return (Bug[])rows(Bug.class, "SELECT b.id FROM bug b JOIN projectversion v ON v.id=b.projectversionid WHERE v.projectid=? ORDER BY b.id", new Object[] { projectid });
	}

	/** The bugs of every version of the project that are not fixed. */
	public Bug[] getOutstandingBugs(Integer projectid) throws RemoteException {
		return (Bug[])rows(Bug.class, "SELECT b.id FROM bug b JOIN projectversion v ON v.id=b.projectversionid WHERE v.projectid=? AND b.status NOT IN " + FIXED_BUG_STATUSES + " ORDER BY b.id", new Object[] { projectid });
	}

	public Bug[] getVersionBugs(Integer projectversionid) throws RemoteException {
		return (Bug[])rows(Bug.class, "SELECT id FROM bug WHERE projectversionid=? ORDER BY id", new Object[] { projectversionid });
	}

	public Bug[] getBugsByCategory(Integer category) throws RemoteException {
		return (Bug[])rows(Bug.class, "SELECT id FROM bug WHERE category=? ORDER BY id", new Object[] { category });
	}

	public Bug[] getBugsByPriority(Integer priority) throws RemoteException {
		return (Bug[])rows(Bug.class, "SELECT id FROM bug WHERE priority=? ORDER BY id", new Object[] { priority });
	}

	public Bug[] getBugsByReporter(Integer userid) throws RemoteException {
		return (Bug[])rows(Bug.class, "SELECT id FROM bug WHERE userid=? ORDER BY id", new Object[] { userid });
	}

	/** The bugs the user is responsible for, in any role. */
	public Bug[] getBugsByResponsible(Integer userid) throws RemoteException {
		return (Bug[])rows(Bug.class, "SELECT id FROM bug WHERE id IN (SELECT bugid FROM bugresponsible WHERE userid=?) ORDER BY id", new Object[] { userid });
	}

	public Bug[] getBugsByStatus(Integer status) throws RemoteException {
		return (Bug[])rows(Bug.class, "SELECT id FROM bug WHERE status=? ORDER BY id", new Object[] { status });
	}

	/**
	 * The user's bugs for "my bugs": those the user is head responsible for (role 0) or holds a role
	 * with flag bit 1 (show in my bugs), of one project when projectid is given, and only the ones
	 * not fixed when running is true.
	 */
	public Bug[] getUserBugs(Integer userid, Integer projectid, Boolean running) throws RemoteException {
		String sql = "SELECT b.id FROM bug b JOIN projectversion v ON v.id=b.projectversionid WHERE b.id IN"
			+ " (SELECT r.bugid FROM bugresponsible r LEFT JOIN responsiblerole rr ON rr.id=r.roleid"
			+ " WHERE r.userid=? AND (r.roleid IS NULL OR r.roleid<=0 OR BITAND(rr.flags, 1)=1))";
		Vector params = new Vector();
		params.add(userid);
		if (projectid != null) {
			sql += " AND v.projectid=?";
			params.add(projectid);
		}
		if (running != null && running.booleanValue()) sql += " AND b.status NOT IN " + FIXED_BUG_STATUSES;
		return (Bug[])rows(Bug.class, sql + " ORDER BY b.id", params.toArray());
	}

	/** The status notes of the bug, oldest first. */
	public Bugnote[] getBugHistory(Integer bugid) throws RemoteException {
		return (Bugnote[])rows(Bugnote.class, "SELECT id FROM bugnote WHERE bugid=? ORDER BY id", new Object[] { bugid });
	}

	public Bugnote getBugNote(Integer id) throws RemoteException {
		return (Bugnote)row(Bugnote.class, id);
	}

	public Bugnote[] getBugNotes() throws RemoteException {
		return (Bugnote[])rows(Bugnote.class, "SELECT id FROM bugnote ORDER BY id", null);
	}

	public Bugnote[] getUserBugNotes(Integer userid) throws RemoteException {
		return (Bugnote[])rows(Bugnote.class, "SELECT id FROM bugnote WHERE userid=? ORDER BY id", new Object[] { userid });
	}

	public Bug[] getBugRelatedBugs(Integer bugid) throws RemoteException {
		return (Bug[])rows(Bug.class, "SELECT id FROM bug WHERE id IN (SELECT relatedid FROM bugrelatedbug WHERE bugid=?) ORDER BY id", new Object[] { bugid });
	}

	public Task[] getBugRelatedTasks(Integer bugid) throws RemoteException {
		return (Task[])rows(Task.class, "SELECT id FROM task WHERE id IN (SELECT relatedid FROM bugrelatedtask WHERE bugid=?) ORDER BY id", new Object[] { bugid });
	}

	/** Replaces the bugs related to the bug. */
	public void setBugRelatedBugs(Integer bugid, Vector bugids) throws RemoteException {
		update("DELETE FROM bugrelatedbug WHERE bugid=?", new Object[] { bugid });
		for (int i = 0; bugids != null && i < bugids.size(); i++)
			update("INSERT INTO bugrelatedbug (bugid, relatedid) VALUES (?, ?)", new Object[] { bugid, bugids.elementAt(i) });
	}

	/** Replaces the tasks related to the bug. */
	public void setBugRelatedTasks(Integer bugid, Vector taskids) throws RemoteException {
		update("DELETE FROM bugrelatedtask WHERE bugid=?", new Object[] { bugid });
		for (int i = 0; taskids != null && i < taskids.size(); i++)
			update("INSERT INTO bugrelatedtask (bugid, relatedid) VALUES (?, ?)", new Object[] { bugid, taskids.elementAt(i) });
	}

	/** Every responsible of the bug, whatever the role. */
	public Users[] getBugResponsibles(Integer bugid) throws RemoteException {
		return (Users[])rows(Users.class, "SELECT id FROM users WHERE id IN (SELECT userid FROM bugresponsible WHERE bugid=?) ORDER BY id", new Object[] { bugid });
	}

	/** The role of the user on the bug; null for the head responsible (role 0) or none. */
	public Responsiblerole getBugResponsibleRole(Integer bugid, Integer userid) throws RemoteException {
		return (Responsiblerole)row(Responsiblerole.class, (Integer)queryValue("SELECT roleid FROM bugresponsible WHERE bugid=? AND userid=?", new Object[] { bugid, userid }));
	}

	/** The responsibles of the bug in role 0. */
	public Users[] getBugHeadResponsibles(Integer bugid) throws RemoteException {
		return (Users[])rows(Users.class, "SELECT id FROM users WHERE id IN (SELECT userid FROM bugresponsible WHERE bugid=? AND (roleid IS NULL OR roleid=0)) ORDER BY id", new Object[] { bugid });
	}

	public void addBugResponsible(Integer bugid, Integer userid, Integer roleid) throws RemoteException {
		update("INSERT INTO bugresponsible (bugid, userid, roleid) VALUES (?, ?, ?)", new Object[] { bugid, userid, roleid });
	}

	public void removeBugResponsibles(Integer bugid) throws RemoteException {
		update("DELETE FROM bugresponsible WHERE bugid=?", new Object[] { bugid });
	}

	/**
	 * Adds a status note to the bug and returns its id. A newstatus of 0 is a comment only; any other
	 * becomes the bug's status. Responsibles given (roles parallel, 0 = head responsible) replace the
	 * bug's; none given leave them as they are.
	 */
	public int changeBugStatus(Integer bugid, Integer userid, Integer newstatus, String text, Integer fixing_time, Integer workcategory, Vector responsibleids, Vector responsibleroles) throws RemoteException {
		String date = now();
		int id = update("INSERT INTO bugnote (bugid, userid, adddate, text, newstatus, fixing_time, workcategory) VALUES (?, ?, ?, ?, ?, ?, ?)",
			new Object[] { bugid, userid, date, text, newstatus, fixing_time, workcategory });
		if (newstatus != null && newstatus.intValue() != 0)
			update("UPDATE bug SET status=?, modifydate=? WHERE id=?", new Object[] { newstatus, date, bugid });
		else
			update("UPDATE bug SET modifydate=? WHERE id=?", new Object[] { date, bugid });
		if (responsibleids != null && responsibleids.size() > 0) {
			removeBugResponsibles(bugid);
			for (int i = 0; i < responsibleids.size(); i++) {
				Integer roleid = (responsibleroles != null && i < responsibleroles.size()) ? (Integer)responsibleroles.elementAt(i) : new Integer(0);
				addBugResponsible(bugid, (Integer)responsibleids.elementAt(i), roleid);
			}
		}
		return id;
	}

	//************* Tasks

	/** The statuses NethraHelper.isDone counts done. */
	private static final String DONE_TASK_STATUSES = "(5, 6, 10, 11, 12)";

	/**
	 * Adds a task, not started (status 1), with its responsibles (responsibleroles runs parallel to
	 * responsibleids). notifyreporter is kept as the task's flags (bit 1: mail the reporter when the
	 * task is done); implementationdate is the start date, or the id of the task this one depends on.
	 */
	public int addTask(Integer userid, Integer projectversionid, String title, String description, Integer importance, String deadline, Integer estimated_duration, Vector responsibleids, Vector responsibleroles, Integer notifyreporter, Integer tasktype, String implementationdate, Integer category) throws RemoteException {
		String date = now();
		int id = update("INSERT INTO task (title, description, adddate, modifydate, flags, userid, projectversionid, status, importance, deadline, estimated_duration, notified, tasktype, implementationdate, category) VALUES (?, ?, ?, ?, ?, ?, ?, 1, ?, ?, ?, 0, ?, ?, ?)",
			new Object[] { title, description, date, date, notifyreporter, userid, projectversionid, importance, deadline, estimated_duration, tasktype, implementationdate, category });
		for (int i = 0; responsibleids != null && i < responsibleids.size(); i++)
			addTaskResponsible(new Integer(id), (Integer)responsibleids.elementAt(i), (Integer)responsibleroles.elementAt(i));
		return id;
	}

	public Task getTask(Integer id) throws RemoteException {
		return (Task)row(Task.class, id);
	}

	public Task[] getTasks() throws RemoteException {
		return (Task[])rows(Task.class, "SELECT id FROM task ORDER BY id", null);
	}

	/** The tasks of every version of the project. */
	public Task[] getAllTasks(Integer projectid) throws RemoteException {
		return (Task[])rows(Task.class, "SELECT t.id FROM task t JOIN projectversion v ON v.id=t.projectversionid WHERE v.projectid=? ORDER BY t.id", new Object[] { projectid });
	}

	/** The tasks of the project that are not finished (not of the statuses NethraHelper.isDone counts done). */
	public Task[] getOutstandingTasks(Integer projectid) throws RemoteException {
		return (Task[])rows(Task.class, "SELECT t.id FROM task t JOIN projectversion v ON v.id=t.projectversionid WHERE v.projectid=? AND t.status NOT IN " + DONE_TASK_STATUSES + " ORDER BY t.id", new Object[] { projectid });
	}

	public Task[] getVersionTasks(Integer projectversionid) throws RemoteException {
		return (Task[])rows(Task.class, "SELECT id FROM task WHERE projectversionid=? ORDER BY id", new Object[] { projectversionid });
	}

	public Task[] getTasksByCategory(Integer category) throws RemoteException {
		return (Task[])rows(Task.class, "SELECT id FROM task WHERE category=? ORDER BY id", new Object[] { category });
	}

	public Task[] getTasksByImportance(Integer importance) throws RemoteException {
		return (Task[])rows(Task.class, "SELECT id FROM task WHERE importance=? ORDER BY id", new Object[] { importance });
	}

	public Task[] getTasksByReporter(Integer userid) throws RemoteException {
		return (Task[])rows(Task.class, "SELECT id FROM task WHERE userid=? ORDER BY id", new Object[] { userid });
	}

	/** The tasks the user is responsible for, in any role. */
	public Task[] getTasksByResponsible(Integer userid) throws RemoteException {
		return (Task[])rows(Task.class, "SELECT DISTINCT t.id FROM task t JOIN taskresponsible r ON r.taskid=t.id WHERE r.userid=? ORDER BY t.id", new Object[] { userid });
	}

	public Task[] getTasksByStatus(Integer status) throws RemoteException {
		return (Task[])rows(Task.class, "SELECT id FROM task WHERE status=? ORDER BY id", new Object[] { status });
	}

	/**
	 * The user's own tasks: those he is head responsible for (no role) or responsible for in a role
	 * shown in his own lists (role flag 1); only of the project when projectid is given, and only
	 * the unfinished ones when running is true.
	 */
	public Task[] getUserTasks(Integer userid, Integer projectid, Boolean running) throws RemoteException {
		String sql = "SELECT DISTINCT t.id FROM task t JOIN taskresponsible r ON r.taskid=t.id LEFT JOIN responsiblerole rr ON rr.id=r.roleid"
			+ " JOIN projectversion v ON v.id=t.projectversionid WHERE r.userid=? AND (rr.id IS NULL OR MOD(rr.flags, 2)=1)";
		Vector params = new Vector();
		params.add(userid);
		if (projectid != null) {
			sql += " AND v.projectid=?";
			params.add(projectid);
		}
		if (running != null && running.booleanValue()) sql += " AND t.status NOT IN " + DONE_TASK_STATUSES;
		return (Task[])rows(Task.class, sql + " ORDER BY t.id", params.toArray());
	}

	/** The status notes of the task, in the order they were added. */
	public Tasknote[] getTaskHistory(Integer taskid) throws RemoteException {
		return (Tasknote[])rows(Tasknote.class, "SELECT id FROM tasknote WHERE taskid=? ORDER BY id", new Object[] { taskid });
	}

	public Tasknote getTaskNote(Integer id) throws RemoteException {
		return (Tasknote)row(Tasknote.class, id);
	}

	public Tasknote[] getTaskNotes() throws RemoteException {
		return (Tasknote[])rows(Tasknote.class, "SELECT id FROM tasknote ORDER BY id", null);
	}

	/** The notes the user wrote. */
	public Tasknote[] getUserTaskNotes(Integer userid) throws RemoteException {
		return (Tasknote[])rows(Tasknote.class, "SELECT id FROM tasknote WHERE userid=? ORDER BY id", new Object[] { userid });
	}

	public Bug[] getTaskRelatedBugs(Integer taskid) throws RemoteException {
		return (Bug[])rows(Bug.class, "SELECT b.id FROM taskrelatedbug r JOIN bug b ON b.id=r.relatedid WHERE r.taskid=? ORDER BY b.id", new Object[] { taskid });
	}

	public Task[] getTaskRelatedTasks(Integer taskid) throws RemoteException {
		return (Task[])rows(Task.class, "SELECT t.id FROM taskrelatedtask r JOIN task t ON t.id=r.relatedid WHERE r.taskid=? ORDER BY t.id", new Object[] { taskid });
	}

	/** Replaces the bugs related to the task. */
	public void setTaskRelatedBugs(Integer taskid, Vector bugids) throws RemoteException {
		update("DELETE FROM taskrelatedbug WHERE taskid=?", new Object[] { taskid });
		for (int i = 0; bugids != null && i < bugids.size(); i++)
			update("INSERT INTO taskrelatedbug (taskid, relatedid) VALUES (?, ?)", new Object[] { taskid, bugids.elementAt(i) });
	}

	/** Replaces the tasks related to the task. */
	public void setTaskRelatedTasks(Integer taskid, Vector taskids) throws RemoteException {
		update("DELETE FROM taskrelatedtask WHERE taskid=?", new Object[] { taskid });
		for (int i = 0; taskids != null && i < taskids.size(); i++)
			update("INSERT INTO taskrelatedtask (taskid, relatedid) VALUES (?, ?)", new Object[] { taskid, taskids.elementAt(i) });
	}

	/** Every responsible of the task, in the order they were added. */
	public Users[] getTaskResponsibles(Integer taskid) throws RemoteException {
		return (Users[])rows(Users.class, "SELECT u.id FROM taskresponsible r JOIN users u ON u.id=r.userid WHERE r.taskid=?", new Object[] { taskid });
	}

	/** The role of the user in the task, or null when he is head responsible (no role) or not responsible. */
	public Responsiblerole getTaskResponsibleRole(Integer taskid, Integer userid) throws RemoteException {
		return (Responsiblerole)row(Responsiblerole.class, (Integer)queryValue("SELECT roleid FROM taskresponsible WHERE taskid=? AND userid=?", new Object[] { taskid, userid }));
	}

	/** The responsibles of the task without a role (role 0 or none). */
	public Users[] getTaskHeadResponsibles(Integer taskid) throws RemoteException {
		return (Users[])rows(Users.class, "SELECT u.id FROM taskresponsible r JOIN users u ON u.id=r.userid LEFT JOIN responsiblerole rr ON rr.id=r.roleid WHERE r.taskid=? AND rr.id IS NULL", new Object[] { taskid });
	}

	public void addTaskResponsible(Integer taskid, Integer userid, Integer roleid) throws RemoteException {
		update("INSERT INTO taskresponsible (taskid, userid, roleid) VALUES (?, ?, ?)", new Object[] { taskid, userid, roleid });
	}

	public void removeTaskResponsibles(Integer taskid) throws RemoteException {
		update("DELETE FROM taskresponsible WHERE taskid=?", new Object[] { taskid });
	}

	/**
	 * Adds a note to the task and gives the task its new status (0: a comment only, the status
	 * stays). Responsibles given (with their roles) replace the task's. Returns the note's id.
	 */
	public int changeTaskStatus(Integer taskid, Integer userid, Integer newstatus, String text, Integer effort, Integer workcategory, Vector responsibleids, Vector responsibleroles) throws RemoteException {
		String date = now();
		int id = update("INSERT INTO tasknote (taskid, userid, adddate, text, newstatus, effort, workcategory) VALUES (?, ?, ?, ?, ?, ?, ?)",
			new Object[] { taskid, userid, date, text, newstatus, effort, workcategory });
		if (newstatus != null && newstatus.intValue() != 0)
			update("UPDATE task SET status=?, modifydate=? WHERE id=?", new Object[] { newstatus, date, taskid });
		else
			update("UPDATE task SET modifydate=? WHERE id=?", new Object[] { date, taskid });
		if (responsibleids != null && responsibleids.size() > 0) {
			removeTaskResponsibles(taskid);
			for (int i = 0; i < responsibleids.size(); i++)
				addTaskResponsible(taskid, (Integer)responsibleids.elementAt(i), (Integer)responsibleroles.elementAt(i));
		}
		return id;
	}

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

	/** Stores an attachment of the given object (ID_BUG, ...); filename is the path of the stored file, or "url:" and the address of an external one. Returns its id. */
	public int addAttachment(Integer objectid, Integer objecttype, String description, String filename, String downloadname, String contenttype, String contentdisposition, Integer userid, Integer predecessorid, String version) throws RemoteException {
		return update("INSERT INTO attachment (objectid, objecttype, description, filename, downloadname, contenttype, contentdisposition, userid, predecessorid, version, uploaddate) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
			new Object[] { objectid, objecttype, description, filename, downloadname, contenttype, contentdisposition, userid, predecessorid, version, now() });
	}

	public Attachment getAttachment(Integer id) throws RemoteException {
		return (Attachment)row(Attachment.class, id);
	}

	/** All attachments; one that a newer version names as its predecessor is left out, the newer one replaces it. */
	public Attachment[] getAttachments() throws RemoteException {
		return (Attachment[])rows(Attachment.class, "SELECT id FROM attachment a WHERE NOT EXISTS (SELECT id FROM attachment n WHERE n.predecessorid=a.id) ORDER BY id", null);
	}

	/** The attachments of one object, newer versions replacing their predecessors. */
	public Attachment[] getAttachments(Integer objectid, Integer objecttype) throws RemoteException {
		return (Attachment[])rows(Attachment.class, "SELECT id FROM attachment a WHERE objectid=? AND objecttype=? AND NOT EXISTS (SELECT id FROM attachment n WHERE n.predecessorid=a.id) ORDER BY id", new Object[] { objectid, objecttype });
	}

	public void incrementUploadBytes(Integer userid, Long bytes) throws RemoteException {
		update("UPDATE users SET uploadbytes=uploadbytes+? WHERE id=?", new Object[] { bytes, userid });
	}

	public void incrementDownloadBytes(Integer userid, Long bytes) throws RemoteException {
		update("UPDATE users SET downloadbytes=downloadbytes+? WHERE id=?", new Object[] { bytes, userid });
	}

	//************* Spent effort and reports

	/** Records effort spent on a project outside bugs and tasks, dated now; returns its id. */
	public int addSpentEffort(Integer userid, Integer projectid, String title, String description, Integer effort, Integer categoryid) throws RemoteException {
		return update("INSERT INTO spenteffort (userid, projectid, title, description, effort, categoryid, adddate) VALUES (?, ?, ?, ?, ?, ?, ?)",
			new Object[] { userid, projectid, title, description, effort, categoryid, now() });
	}

	public Spenteffort[] getSpentEffort() throws RemoteException {
		return (Spenteffort[])rows(Spenteffort.class, "SELECT id FROM spenteffort ORDER BY id", null);
	}

	public Spenteffort getSpentEffort(Integer id) throws RemoteException {
		return (Spenteffort)row(Spenteffort.class, id);
	}

	public Spenteffort[] getUserSpentEffort(Integer userid) throws RemoteException {
		return (Spenteffort[])rows(Spenteffort.class, "SELECT id FROM spenteffort WHERE userid=? ORDER BY id", new Object[] { userid });
	}

	/** The tasks of a version whose task type is 1 (deliverable). */
	public Task[] getVersionDeliverables(Integer projectversionid) throws RemoteException {
		return (Task[])rows(Task.class, "SELECT id FROM task WHERE projectversionid=? AND tasktype=1 ORDER BY id", new Object[] { projectversionid });
	}

	/** The other tasks of a version: task type 0 (generic), or none. */
	public Task[] getVersionGenericTasks(Integer projectversionid) throws RemoteException {
		return (Task[])rows(Task.class, "SELECT id FROM task WHERE projectversionid=? AND (tasktype IS NULL OR tasktype<>1) ORDER BY id", new Object[] { projectversionid });
	}
}
