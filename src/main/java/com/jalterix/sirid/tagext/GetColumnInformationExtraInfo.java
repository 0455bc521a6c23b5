/*
 * Declares the three values set by GetColumnInformation as new String and Integer scripting
 * variables. Their NESTED scope makes them usable only inside that tag's body.
 */
package com.jalterix.sirid.tagext;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class GetColumnInformationExtraInfo extends TagExtraInfo {
    public VariableInfo[] getVariableInfo(TagData td) {
        return new VariableInfo[]{
            new VariableInfo("defaultcolumn",
                             "java.lang.String",
                             true, VariableInfo.NESTED),
            new VariableInfo("columntotalwidth",
                             "java.lang.Integer",
                             true, VariableInfo.NESTED),
            new VariableInfo("columntotalwidthtwenty",
                             "java.lang.Integer",
                             true, VariableInfo.NESTED)
        };
    }    
}
