/*
 * Holds one bugnote row's values in fields, so reads make no database calls and setters change
 * only this copy. It adds setId, setUserid and setBugid, which Bugnote does not declare, so the
 * copy can be filled completely.
 */
package com.jalterix.sirid.dbapi.eb;

/**
 * A copy of a bugnote row that is read without further database calls.
 */
public class BugnoteBean implements Bugnote {
	private Integer id;
	private Integer userid;
	private Integer bugid;
	private String adddate;
	private String text;
	private Integer newstatus;
	/**
	 * Fields start null; getFixing_time returns null, not zero, until setFixing_time is called.
	 */
	private Integer fixing_time;
	private Integer workcategory;

	public Integer getId() { return id; }
	public void setId(Integer value) { id = value; }
	public Integer getUserid() { return userid; }
	public void setUserid(Integer value) { userid = value; }
	public Integer getBugid() { return bugid; }
	public void setBugid(Integer value) { bugid = value; }
	public String getAdddate() { return adddate; }
	public void setAdddate(String value) { adddate = value; }
	public String getText() { return text; }
	public void setText(String value) { text = value; }
	public Integer getNewstatus() { return newstatus; }
	public void setNewstatus(Integer value) { newstatus = value; }
	public Integer getFixing_time() { return fixing_time; }
	public void setFixing_time(Integer value) { fixing_time = value; }
	public Integer getWorkcategory() { return workcategory; }
	public void setWorkcategory(Integer value) { workcategory = value; }
}
