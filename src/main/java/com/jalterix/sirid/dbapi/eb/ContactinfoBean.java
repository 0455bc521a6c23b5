package com.jalterix.sirid.dbapi.eb;

/**
 * A copy of a contactinfo row that is read without further database calls.
 */
public class ContactinfoBean implements Contactinfo {
	public static final Integer TYPE_EMAIL = new Integer(1);
	public static final Integer TYPE_GSM = new Integer(2);

	private Integer type;
	private String data;
	private Integer active;

	public Integer getType() { return type; }
	public void setType(Integer value) { type = value; }
	public String getData() { return data; }
	public void setData(String value) { data = value; }
	public Integer getActive() { return active; }
	public void setActive(Integer value) { active = value; }
}
