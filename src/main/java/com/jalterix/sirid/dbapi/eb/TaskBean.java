/*
 * Holds a task's values in plain fields, so they can be read after the row is fetched without any
 * remote call. Each getter returns its field and each setter replaces it, with no checks. The
 * methods leave out the RemoteException that Task declares, which Java allows, so code typed as
 * TaskBean need not catch it.
 */
package com.jalterix.sirid.dbapi.eb;

/**
 * A copy of a task row that is read without further database calls.
 */
public class TaskBean implements Task {
	/**
	 * Every field starts as null and stays null until its setter runs, so a partly filled copy
	 * returns null from the remaining getters.
	 */
	private Integer id;
	private String title;
	private String description;
	private String adddate;
	private String modifydate;
	private Integer flags;
	private Integer userid;
	private Integer projectversionid;
	private Integer status;
	private Integer importance;
	private String deadline;
	private Integer estimated_duration;
	private Integer notified;
	private Integer tasktype;
	private String implementationdate;
	private Integer category;

	public Integer getId() { return id; }
	/**
	 * setId and setUserid are not declared in Task, so only code holding the TaskBean type can set
	 * the id or the user.
	 */
	public void setId(Integer value) { id = value; }
	public String getTitle() { return title; }
	public void setTitle(String value) { title = value; }
	public String getDescription() { return description; }
	public void setDescription(String value) { description = value; }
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
	public Integer getImportance() { return importance; }
	public void setImportance(Integer value) { importance = value; }
	public String getDeadline() { return deadline; }
	public void setDeadline(String value) { deadline = value; }
	public Integer getEstimated_duration() { return estimated_duration; }
	public void setEstimated_duration(Integer value) { estimated_duration = value; }
	public Integer getNotified() { return notified; }
	public void setNotified(Integer value) { notified = value; }
	public Integer getTasktype() { return tasktype; }
	public void setTasktype(Integer value) { tasktype = value; }
	public String getImplementationdate() { return implementationdate; }
	public void setImplementationdate(String value) { implementationdate = value; }
	public Integer getCategory() { return category; }
	public void setCategory(Integer value) { category = value; }
}
