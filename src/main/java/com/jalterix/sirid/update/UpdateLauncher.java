package com.jalterix.sirid.update;

import com.jalterix.sirid.dbapi.DbApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.StringTokenizer;

/**
 * Asks the update server for the latest version of the program. The server's address is the
 * setting "updateurl" (any URL, file: included); what it serves is text whose first line that is
 * neither empty nor a comment (#) holds the version number, e.g. "1.10". Without the setting
 * there is no update.
 */
public class UpdateLauncher {

  /** The version of this program. */
  public static final String CURRENT_VERSION = "1.00";

  /** The version the update server named on the last check; null when none was read. */
  private String latestVersion = null;

  /**
   * Tells whether a version newer than CURRENT_VERSION is out.
   * @param api To read the setting "updateurl".
   * @param checkServer true: ask the update server now; false: use the version read on the last
   *                    check.
   */
  public boolean updateAvailable(DbApi api, boolean checkServer)
    throws RemoteException, IOException
  {
    if (checkServer) {
      latestVersion = null;
      String updateUrl = api.getSetting("updateurl");
      if (updateUrl != null && updateUrl.trim().length() > 0) {
        latestVersion = readVersion(updateUrl.trim());
      }
    }
    if (latestVersion == null) return false;
    return compareVersions(latestVersion, CURRENT_VERSION) > 0;
  }

  /** The version the update server named on the last check, or null. */
  public String getLatestVersion() {
    return latestVersion;
  }

  /** Reads the version number from the text at the given address; null when it holds none. */
  private String readVersion(String address) throws IOException {
    BufferedReader in = new BufferedReader(
      new InputStreamReader(new URL(address).openStream(), "UTF-8"));
    try {
      String line;
      while ((line = in.readLine()) != null) {
        line = line.trim();
        if (line.length() > 0 && !line.startsWith("#")) return line;
      }
      return null;
    } finally {
      in.close();
    }
  }

  /** Compares dotted version numbers part by part ("1.10" is newer than "1.9"); a missing part
   *  counts as 0. Returns less than, equal to or greater than 0 as v1 is older, the same or newer.
   */
  private static int compareVersions(String v1, String v2) {
    StringTokenizer t1 = new StringTokenizer(v1, ".");
    StringTokenizer t2 = new StringTokenizer(v2, ".");
    while (t1.hasMoreTokens() || t2.hasMoreTokens()) {
      int n1 = t1.hasMoreTokens() ? Integer.parseInt(t1.nextToken().trim()) : 0;
      int n2 = t2.hasMoreTokens() ? Integer.parseInt(t2.nextToken().trim()) : 0;
      if (n1 != n2) return n1 - n2;
    }
    return 0;
  }
}
