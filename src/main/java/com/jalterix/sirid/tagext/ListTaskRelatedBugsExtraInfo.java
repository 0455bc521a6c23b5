/*
 * Declares the Integer scripting variable taskrelatedbugid that ListTaskRelatedBugs sets for its
 * body.
 */
package com.jalterix.sirid.tagext;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ListTaskRelatedBugsExtraInfo extends TagExtraInfo 
{
    public VariableInfo[] getVariableInfo(TagData data) 
	{
	    // true declares a new variable; NESTED limits it to the tag body.
	    VariableInfo taskRelatedBugId = new VariableInfo("taskrelatedbugid", "java.lang.Integer", true, VariableInfo.NESTED);
	    return new VariableInfo[] {taskRelatedBugId};
    }
}
