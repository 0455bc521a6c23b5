/*
 * Declares the Integer scripting variable taskrelatedtaskid that ListTaskRelatedTasks sets for its
 * body.
 */
package com.jalterix.sirid.tagext;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ListTaskRelatedTasksExtraInfo extends TagExtraInfo 
{
    public VariableInfo[] getVariableInfo(TagData data) 
	{
	    // true declares a new variable; NESTED limits it to the tag body.
	    VariableInfo taskRelatedTaskId = new VariableInfo("taskrelatedtaskid", "java.lang.Integer", true, VariableInfo.NESTED);
	    return new VariableInfo[] {taskRelatedTaskId};
    }
}
