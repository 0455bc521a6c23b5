/*
 * Keeps the application's license tier, owner and usage limits in static state and answers whether
 * another bug, task, project or user may be added. validateLicenseInformation decodes a key with
 * modPow over fixed numbers and checks it against a checksum of the licensee name. On success it
 * overwrites the tier, owner and limits; until then the unregistered defaults apply. The canAdd
 * methods compare these limits with record counts read through DbApi, where -1 means no limit.
 * fallToTrialMode resets only the tier, leaving limits and owner as they were.
 */
package com.jalterix.sirid.util;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Users;

import java.math.BigInteger;

public class LicenseManager {
	
	private static BigInteger key = new BigInteger("63270938571298057242398673409857182634457349856983705498761408765482450394875234907120394801329835");
	private static BigInteger mod = new BigInteger("25500337805874060275888828037869752593595013391847217323913429561675678450916655606207313610131416799079406595836380883502911598679950548571374475434132749484439627903190462931449845171556556890012516542332080235934860725643053014492269529165292274333900474190293698789662091457998701559027629491251634925096909671716663163021619");

	private static int UNREGISTERED = 0, LITE = 1, STANDARD = 2,
			PRO = 3, DEMO = 4, RENTAL = 5;

	private static final int UPGRADE_NONE = 0;
	private static final int UPGRADE_LITESTD = 1;
	private static final int UPGRADE_LITEPRO = 2;
	private static final int UPGRADE_STDPRO = 3;

	/**
	 * A limit of -1 means unlimited; these defaults hold until a key validates.
	 */
	private static int licenseType = UNREGISTERED;
	private static int maxUsers = 4;
	private static int maxProjects = 3;
	private static int maxBugs = 15;
	private static int maxTasks = 15;
	private static int maxAttachmentSize = -1;
	
	private static String licenseOwner = "";
	
	/**
	 * Allowed while the current bug count is below maxBugs; an exception while counting denies the
	 * add.
	 */
	public static boolean canAddBug(DbApi dbApi) {
		if (maxBugs == -1)
			return true;
		try {
			if (dbApi.getBugs().length < maxBugs)
				return true;
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	public static boolean canAddTask(DbApi dbApi) {
		if (maxTasks == -1)
			return true;
		try {
			if (dbApi.getTasks().length < maxTasks)
				return true;
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	public static boolean canAddProject(DbApi dbApi) {
		if (maxProjects == -1)
			return true;
		try {
			if (dbApi.getProjects().length < maxProjects)
				return true;
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Unlike the other checks, an exception while reading users allows the add.
	 */
	public static boolean canAddUser(DbApi dbApi) {
		if (maxUsers == -1)
			return true;
		try {
			//Only users with a login name are counted
			Users[] us = dbApi.getUsers();
			int c = 0;
			for (int i = 0; i < us.length; i++) {
				if (!((us[i].getLoginname() == null) || (us[i].getLoginname().length() == 0))) {
					c++;
				}
			}
			if (c < maxUsers)
				return true;
		} catch (Exception e) {
			return true;
		}
		return false;
	}

	private static String decrypt(String cipher) throws Exception {
		String cipherSig = undecorate(cipher);
		// The key is read as base-36 text, so letters match in either case, then raised to key
		// modulo mod. The result's decimal digits are returned, and characters outside base 36
		// throw.
		BigInteger cipherSigNum = new BigInteger(cipherSig.toLowerCase(), 36);
		BigInteger origNum = cipherSigNum.modPow(key, mod);
		String ret = origNum.toString();
		return ret;
	}

	public static void fallToTrialMode() {
		licenseType = UNREGISTERED;
	}
	
	public static String getLicenseOwner() {
		return licenseOwner;
	}

	public static boolean isDemoVersion() {
		return (licenseType == DEMO);
	}

	public static boolean isLiteVersion() {
		return (licenseType == LITE);
	}

	public static boolean isProVersion() {
		return (licenseType == PRO);
	}

	public static boolean isRentalVersion() {
		return (licenseType == RENTAL);
	}

	public static boolean isStandardVersion() {
		return (licenseType == STANDARD);
	}

	public static boolean isLicensed() {
		return (licenseType != UNREGISTERED);
	}

	/**
	 * Drops newlines, carriage returns, spaces and '=' signs, then strips one leading LICENSEBEGIN
	 * and one trailing LICENSEEND. For example, "LICENSE BEGIN\nAB12\nLICENSE END" becomes AB12.
	 */
	public static String undecorate(String licenseData) {
		String signature = "";
		for (int i = 0; i < licenseData.length(); i++)
			if ((licenseData.charAt(i) != '\n')
					&& (licenseData.charAt(i) != '\r')
					&& (licenseData.charAt(i) != ' ')
					&& (licenseData.charAt(i) != '=')
					)
				signature = signature + (licenseData.charAt(i));
		if (signature.startsWith("LICENSEBEGIN"))
			signature = signature.substring(12);
		if (signature.endsWith("LICENSEEND"))
			signature = signature.substring(0, signature.length() - 10);
		return signature;
	}

	// Returns 0 for an invalid key, 1 for an upgrade key that does not fit the
	// current license, 2 for an invalid all-digit key and 3 on success.
	public static int validateLicenseInformation(String name,
			String licenseKey) {
		if (name == null || licenseKey == null || name.length() == 0 || licenseKey.length() == 0)
			return 0;

		// Only chooses whether a failure below returns 2 or 0.
		boolean isDigits = true;
		for (int i = 0; i < licenseKey.length(); i++)
			if (!Character.isDigit(licenseKey.charAt(i)))
				isDigits = false;

		String result = "";
		try {
			result = (decrypt(licenseKey));
		} catch (Exception e) {
			return ((isDigits) ? 2 : 0);
		}
		
		// Returns UNREGISTERED, which is 0.
		if (name.equals("Doe"))
			return UNREGISTERED;
		
		int sum = 0;
		long l1;
		try {
		byte[] naC = name.getBytes("ISO-8859-1");
		// Each ISO-8859-1 byte is weighted by its 1-based position. Bytes are signed, so
		// characters above 127 subtract. For "Ab" the sum is 65*1 + 98*2 = 261.
		for (int i = (naC.length - 1); i >= 0; i--) {
			sum += ((i + 1) * (naC[i]));
		}
		l1 = Long.parseLong(result);
		}
		catch (Exception e) {
			return ((isDigits) ? 2 : 0);
		}

		// The low 32 bits of the decoded number must equal the name checksum.
		if (((int) l1) != sum) {
			return ((isDigits) ? 2 : 0);
		}
		// Bits 0-3 of the high word hold the tier, bits 4-7 the upgrade kind, and bits 8-15 the
		// user count in steps of five. For example, 0x0602 gives STANDARD, no upgrade and 6*5 = 30
		// users.
		int parts = (int) (l1 >> 32);
		int pl = parts & 0x0f;
		int pu = (parts >> 4) & 0x0f;
		int ps = ((parts >> 8) & 0x0ff) * 5;
		if (!((pl == LITE) || (pl == STANDARD) || (pl == PRO) || (pl == RENTAL) || (pl == DEMO)))
			return 0;
		if ((pl == LITE) && ((ps < 4) || (ps > 10)))
			return 0;
		if ((pl == STANDARD) && ((ps < 20) || (ps > 60)))
			return 0;
		if ((pl == PRO) && (ps != 0))
			return 0;
		// A zero count, which PRO always has, becomes -1 so that users are unlimited.
		if (ps == 0)
			ps = -1;
		// An upgrade key is accepted only when the current tier is the one being upgraded;
		// otherwise 1 is returned and no state changes.
		if (pu != UPGRADE_NONE) {
			switch (pu) {
			case UPGRADE_LITESTD:
				if (!isLiteVersion())
					return 1;
				break;
			case UPGRADE_LITEPRO:
				if (!isLiteVersion())
					return 1;
				break;
			case UPGRADE_STDPRO:
				if (!isStandardVersion())
					return 1;
				break;
			default:
				return 0;
			}
		} // if (pu!=UPGRADE_NONE)

		// Reached only on success; bugs, tasks and attachment size become unlimited.
		licenseType = pl;
		licenseOwner = name;
		maxBugs = -1;
		maxTasks = -1;
		maxAttachmentSize = -1;
		maxUsers = ps;

		if (licenseType == LITE) {
			maxProjects = 8;
		} else if (licenseType == STANDARD) {
			maxProjects= 40;
		} else if ((licenseType == PRO)
				|| (licenseType == RENTAL)) {
			maxProjects = -1;
		} else {
			// DEMO keys land here.
			maxProjects = 5;
		}

		return 3;
	}
}
