/*
 * Lists the tasks related to one task inside a JSP tag body. doStartTag resolves the task id,
 * loads the related tasks, orders them by id and publishes the current task's id as
 * taskrelatedtaskid through setLoopAttributes.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Task;

import java.util.Collections;
import java.util.Vector;

import javax.servlet.jsp.JspTagException;

public class ListTaskRelatedTasks extends BasicBodyTagSupport
{
	/**
	 * Filled by doStartTag and read by setLoopAttributes at the inherited index; null or empty
	 * means no related tasks.
	 */
	private Task[] related = null;
	protected Object[] getData(){return related;}

	protected void setLoopAttributes()
	{
		// -1 marks the empty case; an exception at index leaves the attribute holding its previous
		// value.
		if (related == null || related.length == 0)
			pageContext.setAttribute("taskrelatedtaskid", new Integer(-1));
		else
			try
			{
				pageContext.setAttribute("taskrelatedtaskid", related[index].getId());
			}
			catch (Exception e) {}
	}

	public int doStartTag() throws JspTagException
    {
		Integer taskid = null;
		try
		{
			// The tag option wins; otherwise the request's taskid parameter is used, and a missing
			// or non-numeric value leaves taskid null.
			taskid = new Integer(getOption());
		}
		catch (Exception e) {taskid = null;}
		if (taskid == null)
		{
			String taskidstring = pageContext.getRequest().getParameter("taskid");
			try
			{
				taskid = new Integer(taskidstring);
			}
			catch (Exception e) {taskid = null;}
		}
		if (taskid == null)
		{
			setLoopAttributes(); 
			return SKIP_BODY;
		}
		try
		{
			DbApi dbapi = getDbApi();
			related = dbapi.getTaskRelatedTasks(taskid);
			removeApi(dbapi);
		}
		catch (Exception e) 
		{
			setLoopAttributes(); 
			return SKIP_BODY;
		}
		sortRelated();
		setLoopAttributes(); 
		if (related == null || related.length == 0)
			return SKIP_BODY;
		else
			return EVAL_BODY_BUFFERED;
    }

	public void sortRelated()
	{
		try
		{
			if (related == null || related.length == 0)
				return;
			Vector holders = new Vector(related.length);
			for (int i=0; i<related.length; i++)
			{
				String s = "" + related[i].getId();
				// Left-pads the id with zeros to eight characters, e.g. 7 becomes 00000007, as
				// each holder's key.
				while (s.length()<8)
					s = "0" + s;
				holders.add(new EBHolder(s,related[i]));
			}
			Collections.sort(holders);
			for (int i=0; i<related.length; i++)
			{
				EBHolder h = (EBHolder)holders.elementAt(i);
				Task task = (Task)h.getObject();
				related[i] = task;
			}
		}
		catch (Exception e) {}
	}
}
