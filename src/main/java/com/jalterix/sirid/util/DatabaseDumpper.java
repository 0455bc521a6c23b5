package com.jalterix.sirid.util;

import com.jalterix.sirid.dbapi.DbApiBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Backs the database up as SQL text: an INSERT per row of every table, which read back into an
 * empty schema (sirid-schema.sql) gives the data again. The file goes to the folder "backup" under
 * the working directory.
 */
public class DatabaseDumpper {
	/** The folder of the backups, under the working directory. */
	public static final String BACKUP_FOLDER = "backup";

	/**
	 * Writes the dump to backup/NAME-yyyyMMdd-HHmmss.sql, NAME being the context (the web
	 * application's path) or "sirid" when it is empty.
	 */
	public void dumpDatabaseToSQLFormat(String context) throws IOException, SQLException, RemoteException {
		String name = (context == null || context.length() == 0) ? "sirid" : context.replace('/', '_');
		File folder = new File(BACKUP_FOLDER);
		if (!folder.exists()) folder.mkdirs();
		File file = new File(folder, name + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".sql");
		PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		try {
			Connection con = DbApiBean.getConnection();
			synchronized (con) {
				out.println("-- Backup of the tracker's data, " + DbApiBean.now() + " GMT: run into an empty schema.");
				Vector tables = new Vector();
				ResultSet rs = con.getMetaData().getTables(null, "PUBLIC", "%", new String[] { "TABLE" });
				while (rs.next()) tables.add(rs.getString("TABLE_NAME").toLowerCase());
				rs.close();
				for (int i = 0; i < tables.size(); i++) dumpTable(con, (String)tables.elementAt(i), out);
			}
		} finally {
			out.close();
		}
	}

	private void dumpTable(Connection con, String table, PrintWriter out) throws SQLException {
		Statement st = con.createStatement();
		ResultSet rs = st.executeQuery("SELECT * FROM " + table);
		ResultSetMetaData meta = rs.getMetaData();
		String columns = "";
		for (int i = 1; i <= meta.getColumnCount(); i++) columns += (i > 1 ? ", " : "") + meta.getColumnName(i).toLowerCase();
		while (rs.next()) {
			StringBuffer values = new StringBuffer();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				if (i > 1) values.append(", ");
				values.append(toLiteral(rs.getObject(i)));
			}
			out.println("INSERT INTO " + table + " (" + columns + ") VALUES (" + values + ");");
		}
		st.close();
	}

	/**
	 * The value as an SQL literal: NULL, a number as it is, else a quoted string. A string with
	 * line breaks or other control characters is written as a Unicode literal (U&'..\000a..'), so
	 * that each INSERT stays on one line.
	 */
	static String toLiteral(Object value) {
		if (value == null) return "NULL";
		if (value instanceof Number) return value.toString();
		String text = value.toString();
		boolean control = false;
		for (int i = 0; i < text.length() && !control; i++) control = text.charAt(i) < ' ';
		StringBuffer literal = new StringBuffer(control ? "U&'" : "'");
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\'') literal.append("''");
			else if (control && c == '\\') literal.append("\\\\");
			else if (control && c < ' ') literal.append("\\" + Integer.toHexString(0x10000 + c).substring(1));
			else literal.append(c);
		}
		return literal.append('\'').toString();
	}
}
