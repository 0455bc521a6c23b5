package com.jalterix.util;

import java.util.Hashtable;

/**
 * A session of a logged in user: its id and its parameters ("usid", "ip", "uslan", ...).
 * Made by SessionManager.createSession.
 */
public class NethraSession {
	private String fSid;
	private Hashtable fParams = new Hashtable();

	public NethraSession(String sid){
		fSid = sid;
	}

	public String getSid(){ return fSid;}

	public Hashtable getParams(){ return fParams;}
}
