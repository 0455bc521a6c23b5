package com.jalterix.util;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps the sessions of the logged in users in memory, by session id (sid).
 * A session that is not used for the expiration time (in minutes) is dropped.
 */
public class SessionManager {
	private static Hashtable sessions = new Hashtable();  // sid -> NethraSession
	private static Hashtable lastUses = new Hashtable();  // sid -> Long, time of last use
	private static long expirationMillis = 30 * 60 * 1000;
	private static SecureRandom random = new SecureRandom();

	/** Makes a new session with a new random id. */
	public static synchronized NethraSession createSession(){
		removeExpiredSessions();
		NethraSession session = new NethraSession(newSid());
		sessions.put(session.getSid(), session);
		lastUses.put(session.getSid(), new Long(System.currentTimeMillis()));
		return session;
	}

	/** The parameters of the session, or null if there is no such session (or it has expired). Counts as a use of the session. */
	public static synchronized Hashtable getSessionParameters(String sid){
		NethraSession session = (NethraSession)sessions.get(sid);
		if (session == null) return null;
		long now = System.currentTimeMillis();
		if (now - ((Long)lastUses.get(sid)).longValue() > expirationMillis){
			deleteSession(sid);
			return null;
		}
		lastUses.put(sid, new Long(now));
		return session.getParams();
	}

	public static synchronized void deleteSession(String sid){
		sessions.remove(sid);
		lastUses.remove(sid);
	}

	/** Minutes of disuse after which a session is dropped. -1 (setting not there) leaves it as it is. */
	public static synchronized void setExpirationMinutes(Integer minutes){
		if (minutes == null || minutes.intValue() < 1) return;
		expirationMillis = minutes.intValue() * 60L * 1000L;
	}

	private static void removeExpiredSessions(){
		long now = System.currentTimeMillis();
		Vector expired = new Vector();
		Enumeration sids = lastUses.keys();
		while (sids.hasMoreElements()){
			String sid = (String)sids.nextElement();
			if (now - ((Long)lastUses.get(sid)).longValue() > expirationMillis) expired.add(sid);
		}
		for (int i = 0; i < expired.size(); i++) deleteSession((String)expired.elementAt(i));
	}

	/** 128 random bits as hex */
	private static String newSid(){
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuffer sid = new StringBuffer();
		for (int i = 0; i < bytes.length; i++){
			sid.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16));
			sid.append(Character.forDigit(bytes[i] & 0xf, 16));
		}
		return sid.toString();
	}
}
