/*
 * Declares to the JSP container the nine scripting variables that ListEmployeeEffort publishes as
 * page attributes on each loop pass, so a page using the tag can read each employee's name, effort
 * totals and counts directly inside the tag body.
 */
package com.jalterix.sirid.tagext;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * 
 * Describes the <code>listemployeeeffort</code> tag.
 * 
 */
public class ListEmployeeEffortExtraInfo extends TagExtraInfo {

	/**
	 * @see TagExtraInfo#getVariableInfo(TagData)
	 */
	public VariableInfo[] getVariableInfo(TagData data) {
		// Each name must match a key passed to pageContext.setAttribute in
		// ListEmployeeEffort.setLoopAttributes. The true flag declares a new variable, and NESTED
		// limits its visibility to the tag body.
		return new VariableInfo[] {
				new VariableInfo("employeename","java.lang.String",
				true, VariableInfo.NESTED),
				new VariableInfo("bugeffort","java.lang.String",
				true, VariableInfo.NESTED),
				new VariableInfo("taskeffort","java.lang.String",
				true, VariableInfo.NESTED),
				new VariableInfo("totaleffort","java.lang.String",
				true, VariableInfo.NESTED),
				new VariableInfo("totalbugs","java.lang.Integer",
				true, VariableInfo.NESTED),
				new VariableInfo("incompletebugs","java.lang.Integer",
				true, VariableInfo.NESTED),
				new VariableInfo("totaltasks","java.lang.Integer",
				true, VariableInfo.NESTED),
				new VariableInfo("incompletetasks","java.lang.Integer",
				true, VariableInfo.NESTED),
				new VariableInfo("estimatedeffort","java.lang.String",
				true, VariableInfo.NESTED)
		};
	}
}
