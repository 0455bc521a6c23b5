/*
 * Declares the scripting variables exposed to the task-information tag's body: one entry for each
 * attribute name GetTaskInformation sets, with the Java type it stores there. Every entry is
 * declared new and NESTED, so each variable exists only between the tag's start and end and is
 * taken from the page attribute of the same name.
 */
package com.jalterix.sirid.tagext;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class GetTaskInformationExtraInfo extends TagExtraInfo {
   /**
    * Names and types must match what GetTaskInformation.doStartTag stores. The hours and minutes
    * fields are Strings because the tag stores them as hours + "", while ids and flags are Integer
    * and Boolean objects. A name the tag sets without an entry here is not available as a
    * scripting variable, and a mismatched type fails when the container casts the attribute.
    */
   public VariableInfo[] getVariableInfo(TagData data) {
      return new VariableInfo[] {
         new VariableInfo("taskprojectname", "java.lang.String", true,
           VariableInfo.NESTED),

         new VariableInfo("taskprojectid", "java.lang.Integer", true,
           VariableInfo.NESTED),

         new VariableInfo("taskprojectversion", "java.lang.String", true,
           VariableInfo.NESTED),

		  new VariableInfo("taskprojectversionid", "java.lang.Integer", true,
           VariableInfo.NESTED),

         new VariableInfo("taskcategoryname", "java.lang.String", true,
           VariableInfo.NESTED),

         new VariableInfo("taskcategoryid", "java.lang.Integer", true,
           VariableInfo.NESTED),
		 
		 new VariableInfo("tasktitle", "java.lang.String", true,
           VariableInfo.NESTED),

         new VariableInfo("taskreportername", "java.lang.String", true,
           VariableInfo.NESTED),

         new VariableInfo("taskadddate", "java.lang.String", true,
           VariableInfo.NESTED),

         new VariableInfo("taskstatustext", "java.lang.String", true,
           VariableInfo.NESTED),

         new VariableInfo("taskmodifydate", "java.lang.String", true,
           VariableInfo.NESTED),

         new VariableInfo("taskimportancetext", "java.lang.String", true,
           VariableInfo.NESTED),

         new VariableInfo("taskdeadline", "java.lang.String", true,
           VariableInfo.NESTED),

         new VariableInfo("taskstartdate", "java.lang.String", true,
           VariableInfo.NESTED),

         new VariableInfo("taskdescription", "java.lang.String", true,
           VariableInfo.NESTED),

         new VariableInfo("taskdescription_brs", "java.lang.String", true,
           VariableInfo.NESTED),

         new VariableInfo("taskestimatedduration", "java.lang.String", true,
           VariableInfo.NESTED),

         new VariableInfo("taskestimateddurationhours", "java.lang.String", true,
           VariableInfo.NESTED),

         new VariableInfo("taskestimateddurationminutes", "java.lang.String", true,
           VariableInfo.NESTED),

         new VariableInfo("taskeffort", "java.lang.String", true,
           VariableInfo.NESTED),


         new VariableInfo("taskreporterid", "java.lang.Integer", true,
           VariableInfo.NESTED),

         new VariableInfo("taskstatus", "java.lang.Integer", true,
           VariableInfo.NESTED),

         new VariableInfo("taskimportance", "java.lang.Integer", true,
           VariableInfo.NESTED),

         new VariableInfo("tasktype", "java.lang.Integer", true,
           VariableInfo.NESTED),

         new VariableInfo("taskid", "java.lang.Integer", true,
           VariableInfo.NESTED),

         new VariableInfo("tasknoaccess", "java.lang.Boolean", true,
           VariableInfo.NESTED),

         new VariableInfo("dependencytaskid", "java.lang.Integer", true,
           VariableInfo.NESTED),

         new VariableInfo("hasdependencytask", "java.lang.Boolean", true,
           VariableInfo.NESTED),

         new VariableInfo("isdependencytaskcompleted", "java.lang.Boolean", true,
           VariableInfo.NESTED),

         new VariableInfo("paststartdate", "java.lang.Boolean", true,
           VariableInfo.NESTED)
      };
   }
}
