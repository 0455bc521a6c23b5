/*
 * Declares the nested scripting variables for ListTaskSearchResults, with the names and Java types
 * that its setLoopAttributes publishes. noresults tells the body whether the current values are
 * real or placeholders: -1 for the Integer variables and empty strings for the text ones. Each
 * date appears twice, as a display string and as a sortable string, and status and importance
 * appear both as numbers and as text.
 */
package com.jalterix.sirid.tagext;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ListTaskSearchResultsExtraInfo extends TagExtraInfo 
{
    public VariableInfo[] getVariableInfo(TagData data) 
	{
	    // For every entry, true makes the JSP translator declare a new variable, and NESTED limits
	    // it to the tag body between the start and end tags.
	    VariableInfo noResults	= new VariableInfo("noresults", "java.lang.Boolean", true, VariableInfo.NESTED);
	    VariableInfo taskId = new VariableInfo("taskid", "java.lang.Integer", true, VariableInfo.NESTED);
	    VariableInfo taskReporterId = new VariableInfo("taskreporterid", "java.lang.Integer", true, VariableInfo.NESTED);
	    VariableInfo taskProjectVersionId = new VariableInfo("taskprojectversionid", "java.lang.Integer", true, VariableInfo.NESTED);
	    VariableInfo taskProjectVersion = new VariableInfo("taskprojectversion", "java.lang.String", true, VariableInfo.NESTED);
	    VariableInfo taskProjectName = new VariableInfo("taskprojectname", "java.lang.String", true, VariableInfo.NESTED);
	    VariableInfo taskTitle = new VariableInfo("tasktitle", "java.lang.String", true, VariableInfo.NESTED);
	    VariableInfo taskCategory = new VariableInfo("taskcategory", "java.lang.String", true, VariableInfo.NESTED);
	    VariableInfo taskShortTitle = new VariableInfo("taskshorttitle", "java.lang.String", true, VariableInfo.NESTED);
	    VariableInfo taskEstimatedDuration = new VariableInfo("taskestimatedduration", "java.lang.String", true, VariableInfo.NESTED);
	    VariableInfo taskAddDate = new VariableInfo("taskadddate", "java.lang.String", true, VariableInfo.NESTED);
	    VariableInfo taskSortableAddDate = new VariableInfo("tasksortableadddate", "java.lang.String", true, VariableInfo.NESTED);
	    VariableInfo taskModifyDate = new VariableInfo("taskmodifydate", "java.lang.String", true, VariableInfo.NESTED);
	    VariableInfo taskSortableModifyDate = new VariableInfo("tasksortablemodifydate", "java.lang.String", true, VariableInfo.NESTED);
	    VariableInfo taskStatus = new VariableInfo("taskstatus", "java.lang.Integer", true, VariableInfo.NESTED);
	    VariableInfo taskStatusText = new VariableInfo("taskstatustext", "java.lang.String", true, VariableInfo.NESTED);
	    VariableInfo taskImportance = new VariableInfo("taskimportance", "java.lang.Integer", true, VariableInfo.NESTED);
	    VariableInfo taskImportanceText = new VariableInfo("taskimportancetext", "java.lang.String", true, VariableInfo.NESTED);
	    VariableInfo taskDeadline = new VariableInfo("taskdeadline", "java.lang.String", true, VariableInfo.NESTED);
	    // The order of this array sets the order in which the translator declares the variables;
	    // the names must match the attribute names set by the tag exactly.
	    return new VariableInfo[] {noResults,
			taskId, taskReporterId, taskProjectVersionId, taskProjectVersion, taskProjectName, taskTitle, taskCategory, taskShortTitle, taskEstimatedDuration, taskAddDate,
			taskSortableAddDate, taskModifyDate, taskSortableModifyDate, taskStatus, taskStatusText, taskImportance, taskImportanceText, taskDeadline};
    }
}
