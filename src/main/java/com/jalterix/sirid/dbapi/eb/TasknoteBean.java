/*
 * Keeps a task note's values in plain fields, to be read without remote calls. The getters and
 * setters pass values straight through with no checks, and they leave out the RemoteException that
 * Tasknote declares.
 */
package com.jalterix.sirid.dbapi.eb;

/**
 * A copy of a tasknote row that is read without further database calls.
 */
public class TasknoteBean implements Tasknote {
	/**
	 * Every field starts as null until it is set. setId, setUserid and setTaskid exist only here,
	 * not in Tasknote, so they are used when filling a copy.
	 */
	private Integer id;
	private Integer userid;
	private Integer taskid;
	private String adddate;
	private String text;
	private Integer newstatus;
	private Integer effort;
	private Integer workcategory;

	public Integer getId() { return id; }
	public void setId(Integer value) { id = value; }
	public Integer getUserid() { return userid; }
	public void setUserid(Integer value) { userid = value; }
	public Integer getTaskid() { return taskid; }
	public void setTaskid(Integer value) { taskid = value; }
	public String getAdddate() { return adddate; }
	public void setAdddate(String value) { adddate = value; }
	public String getText() { return text; }
	public void setText(String value) { text = value; }
	public Integer getNewstatus() { return newstatus; }
	public void setNewstatus(Integer value) { newstatus = value; }
	public Integer getEffort() { return effort; }
	public void setEffort(Integer value) { effort = value; }
	public Integer getWorkcategory() { return workcategory; }
	public void setWorkcategory(Integer value) { workcategory = value; }
}
