/*
 * Declares to the JSP container the seven scripting variables that GetSid stores as page
 * attributes, each newly declared and visible only inside the tag's body.
 */
package com.jalterix.sirid.tagext;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/** Extrainfo for {@link GetSid} tag. */
public class GetSidExtraInfo extends TagExtraInfo {
  /** Get the variable info needed. */
  public VariableInfo[] getVariableInfo(TagData data) {
    // Names and classes must match GetSid's setAttribute calls, such as Integer for browserversion
    // and Boolean for licensed, because generated page code casts each attribute to the class
    // given here.
    return new VariableInfo[] {
        new VariableInfo("sid", "java.lang.String", true, VariableInfo.NESTED),
        new VariableInfo("browsername", "java.lang.String", true, VariableInfo.NESTED),
        new VariableInfo("browserversion", "java.lang.Integer", true, VariableInfo.NESTED),
        new VariableInfo("browserie55", "java.lang.Boolean", true, VariableInfo.NESTED),
        new VariableInfo("stylesheet", "java.lang.String", true, VariableInfo.NESTED),
        new VariableInfo("licensed", "java.lang.Boolean", true, VariableInfo.NESTED),
        new VariableInfo("licenseowner", "java.lang.String", true, VariableInfo.NESTED)
      };
  }
}
