/*
 * Holds the values of one bug row in fields, so its getters never touch the database, and unlike
 * an EntityRow proxy its setters only change this copy. It also offers setId, setFlags and
 * setUserid, which the Bug interface lacks, so whoever fills it can set every field.
 */
package com.jalterix.sirid.dbapi.eb;

/**
 * A copy of a bug row that is read without further database calls.
 */
public class BugBean implements Bug {
	/**
	 * Every field is an object type and starts null until set, so a getter on an unset field
	 * returns null.
	 */
	private Integer id;
	private String title;
	private String description;
	private String howtorepeat;
	private String environment;
	private String suggestedfix;
	private String adddate;
	private String modifydate;
	/**
	 * Kept as an Integer like the other numeric columns; Bug has no setFlags, so only code holding
	 * a BugBean can change it.
	 */
	private Integer flags;
	private Integer userid;
	private Integer projectversionid;
	private Integer status;
	private Integer priority;
	/**
	 * Dates are plain Strings here, matching the Bug interface; no parsing or format check
	 * happens.
	 */
	private String deadline;
	private Integer notified;
	private Integer category;

	/**
	 * These getters declare no RemoteException, which Java allows when implementing Bug's methods.
	 */
	public Integer getId() { return id; }
	public void setId(Integer value) { id = value; }
	public String getTitle() { return title; }
	public void setTitle(String value) { title = value; }
	public String getDescription() { return description; }
	public void setDescription(String value) { description = value; }
	public String getHowtorepeat() { return howtorepeat; }
	public void setHowtorepeat(String value) { howtorepeat = value; }
	public String getEnvironment() { return environment; }
	public void setEnvironment(String value) { environment = value; }
	public String getSuggestedfix() { return suggestedfix; }
	public void setSuggestedfix(String value) { suggestedfix = value; }
	public String getAdddate() { return adddate; }
	public void setAdddate(String value) { adddate = value; }
	public String getModifydate() { return modifydate; }
	public void setModifydate(String value) { modifydate = value; }
	public Integer getFlags() { return flags; }
	public void setFlags(Integer value) { flags = value; }
	public Integer getUserid() { return userid; }
	public void setUserid(Integer value) { userid = value; }
	public Integer getProjectversionid() { return projectversionid; }
	public void setProjectversionid(Integer value) { projectversionid = value; }
	public Integer getStatus() { return status; }
	public void setStatus(Integer value) { status = value; }
	public Integer getPriority() { return priority; }
	public void setPriority(Integer value) { priority = value; }
	public String getDeadline() { return deadline; }
	public void setDeadline(String value) { deadline = value; }
	public Integer getNotified() { return notified; }
	public void setNotified(Integer value) { notified = value; }
	public Integer getCategory() { return category; }
	public void setCategory(Integer value) { category = value; }
}
