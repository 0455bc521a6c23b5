package com.jalterix.sirid.tagext;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ListTaskSearchResultsExtraInfo extends TagExtraInfo 
{
    public VariableInfo[] getVariableInfo(TagData data) 
	{
	    VariableInfo v0	= new VariableInfo("noresults", "java.lang.Boolean", true, VariableInfo.NESTED);
	    VariableInfo v1 = new VariableInfo("taskid", "java.lang.Integer", true, VariableInfo.NESTED);
	    VariableInfo v2 = new VariableInfo("taskreporterid", "java.lang.Integer", true, VariableInfo.NESTED);
	    VariableInfo v3 = new VariableInfo("taskprojectversionid", "java.lang.Integer", true, VariableInfo.NESTED);
	    VariableInfo v4 = new VariableInfo("taskprojectversion", "java.lang.String", true, VariableInfo.NESTED);
	    VariableInfo v5 = new VariableInfo("taskprojectname", "java.lang.String", true, VariableInfo.NESTED);
	    VariableInfo v6 = new VariableInfo("tasktitle", "java.lang.String", true, VariableInfo.NESTED);
	    VariableInfo v7 = new VariableInfo("taskcategory", "java.lang.String", true, VariableInfo.NESTED);
	    VariableInfo v8 = new VariableInfo("taskshorttitle", "java.lang.String", true, VariableInfo.NESTED);
	    VariableInfo v9 = new VariableInfo("taskestimatedduration", "java.lang.String", true, VariableInfo.NESTED);
	    VariableInfo v10 = new VariableInfo("taskadddate", "java.lang.String", true, VariableInfo.NESTED);
	    VariableInfo v11 = new VariableInfo("tasksortableadddate", "java.lang.String", true, VariableInfo.NESTED);
	    VariableInfo v12 = new VariableInfo("taskmodifydate", "java.lang.String", true, VariableInfo.NESTED);
	    VariableInfo v13 = new VariableInfo("tasksortablemodifydate", "java.lang.String", true, VariableInfo.NESTED);
	    VariableInfo v14 = new VariableInfo("taskstatus", "java.lang.Integer", true, VariableInfo.NESTED);
	    VariableInfo v15 = new VariableInfo("taskstatustext", "java.lang.String", true, VariableInfo.NESTED);
	    VariableInfo v16 = new VariableInfo("taskimportance", "java.lang.Integer", true, VariableInfo.NESTED);
	    VariableInfo v17 = new VariableInfo("taskimportancetext", "java.lang.String", true, VariableInfo.NESTED);
	    VariableInfo v18 = new VariableInfo("taskdeadline", "java.lang.String", true, VariableInfo.NESTED);
	    return new VariableInfo[] {v0,
			v1, v2, v3, v4, v5, v6, v7, v8, v9, v10,
			v11, v12, v13, v14, v15, v16, v17, v18};
    }
}
