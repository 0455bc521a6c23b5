package com.jalterix.sirid.tagext;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Provide Extra Info for the <code>ListBugRelatedBugs</code> tag.
 * <p>Define the following <code>PageContext</code> variables:
 * <ul>
 * <li><code>bugrelatedbugid</code> (type <code>Integer</code>). The id of the related bug.
 * (Visible within the tag body).</li>
 * </ul></p>
 */
public class ListBugRelatedBugsExtraInfo extends TagExtraInfo {

    public ListBugRelatedBugsExtraInfo() {

    }


    public VariableInfo[] getVariableInfo(TagData data) {

        return new VariableInfo[] {

                new VariableInfo("bugrelatedbugid", // Variable name
                        "java.lang.Integer",        // Class (type)
                        true,                       // Declare this variable?
                        VariableInfo.NESTED)        // Scope

        };

    }

}
