/*
 * Tells the JSP container which scripting variables the settings tag exposes, so page code inside
 * the tag body can use them by name with their Java types. Each entry's name and type matches an
 * attribute that GetSettings.doStartTag stores in the page context: String for text settings,
 * Boolean for flags and Integer for counts and day limits. Both lists hold the same twenty-six
 * names. Note that "auditexpiracy" follows the attribute name, not the "auditentryexpiracy"
 * setting key it is read from. Adding a setAttribute call there needs a matching entry here for
 * page code to see it as a variable.
 */
package com.jalterix.sirid.tagext;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Extra information for tag library.
 */
public class GetSettingsExtraInfo extends TagExtraInfo {
  /**
   * The container calls this while translating a page that uses the tag. The data argument is not
   * consulted, so every use of the tag declares the same variables whatever its attributes.
   */
  public VariableInfo[] getVariableInfo (TagData data) {
    // In each entry, true asks the container to declare a new variable in the generated code.
    // NESTED limits it to the span between the tag's start and end, where doStartTag has already
    // set the values.
    VariableInfo[] vi = new VariableInfo[] {
                        new VariableInfo ("mailserver",
                                          "java.lang.String",
                                          true, VariableInfo.NESTED),
                        new VariableInfo ("mailaccount",
                                          "java.lang.String",
                                          true, VariableInfo.NESTED),
                        new VariableInfo ("usemodifiername",
                                          "java.lang.Boolean",
                                          true, VariableInfo.NESTED),
                        new VariableInfo ("usemodifieraddress",
                                          "java.lang.Boolean",
                                          true, VariableInfo.NESTED),
                        new VariableInfo ("disablemailsending",
                                          "java.lang.Boolean",
                                          true, VariableInfo.NESTED),
                        new VariableInfo ("timezone",
                                          "java.lang.String",
                                          true, VariableInfo.NESTED),
                        new VariableInfo ("useautonotify",
                                          "java.lang.Boolean",
                                          true, VariableInfo.NESTED),
                        new VariableInfo ("excludeweekends",
                                          "java.lang.Boolean",
                                          true, VariableInfo.NESTED),
                        new VariableInfo ("openbugdays",
                                          "java.lang.Integer",
                                          true, VariableInfo.NESTED),
                        new VariableInfo ("infixingbugdays",
                                          "java.lang.Integer",
                                          true, VariableInfo.NESTED),
                        new VariableInfo ("intestingbugdays",
                                          "java.lang.Integer",
                                          true, VariableInfo.NESTED),
                        new VariableInfo ("opentaskdays",
                                          "java.lang.Integer",
                                          true, VariableInfo.NESTED),
                        new VariableInfo ("indesigntaskdays",
                                          "java.lang.Integer",
                                          true, VariableInfo.NESTED),
                        new VariableInfo ("inimplementationtaskdays",
                                          "java.lang.Integer",
                                          true, VariableInfo.NESTED),
                        new VariableInfo ("intestingtaskdays",
                                          "java.lang.Integer",
                                          true, VariableInfo.NESTED),

                        new VariableInfo ("backupinterval",
                                          "java.lang.Integer",
                                          true, VariableInfo.NESTED),
                        new VariableInfo ("auditexpiracy",
                                          "java.lang.Integer",
                                          true, VariableInfo.NESTED),
                        new VariableInfo ("useprojectdeadline",
                                          "java.lang.Boolean",
                                          true, VariableInfo.NESTED),
                        new VariableInfo ("sessionexpiration",
                                          "java.lang.Integer",
                                          true, VariableInfo.NESTED),
                        new VariableInfo ("maxtries",
                                          "java.lang.Integer",
                                          true, VariableInfo.NESTED),
                        new VariableInfo ("failureexpiration",
                                          "java.lang.Integer",
                                          true, VariableInfo.NESTED),
                        new VariableInfo ("bantime",
                                          "java.lang.Integer",
                                          true, VariableInfo.NESTED),
                        new VariableInfo ("systemlanguage",
                                          "java.lang.Integer",
                                          true, VariableInfo.NESTED),
                        new VariableInfo ("dateformat",
                                          "java.lang.String",
                                          true, VariableInfo.NESTED),
                        new VariableInfo ("firstweekday",
                                          "java.lang.String",
                                          true, VariableInfo.NESTED),
                        new VariableInfo ("preservesession",
                                          "java.lang.Boolean",
                                          true, VariableInfo.NESTED)
                      };
    // A new array is built and returned on every call.
    return vi;
  }
}
