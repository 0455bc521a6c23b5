package com.jalterix.sirid.tagext;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.jsp.JspException;

/*
   Collects request parameters named <option><number> into a single list. A value may carry
   extra information from the parameter <option>extrainfo<number>. Entries for which the
   parameter remove<option><number> is set are dropped, and a blank entry is appended when
   add<option> is set. The result is stored in the page attributes "repeatingvalue" and
   "isrepeatingcommand".
*/
public class ProcessRepeating extends BasicTagSupport
{
   public ProcessRepeating()
   {
   }

   /*
      Joins the values of the repeating parameters with "|", ordered by their number, and
      flags whether an add or remove command was submitted.
   */
   public int doStartTag() throws JspException
   {
      clearError();

      String option = getOption().toLowerCase();

      pageContext.setAttribute("isrepeatingcommand", new Boolean(false));
      pageContext.setAttribute("repeatingvalue", "");

      boolean isrepeating = false;
      Vector values = new Vector();

      for(Enumeration paramlist = pageContext.getRequest().getParameterNames();
         paramlist.hasMoreElements();)
      {
         String paramname = (String)paramlist.nextElement();
         if(!paramname.toLowerCase().startsWith(option.toLowerCase()))continue;
         String suffix = paramname.substring(option.length());

         int number;

         try{
            number = Integer.parseInt(suffix);
         }
         catch(Exception e){
            continue;
         }

         String value = pageContext.getRequest().getParameter(paramname);

         String remove = pageContext.getRequest().getParameter("remove" + option + number);
         if((remove != null) && (remove.length() > 0)){
            isrepeating = true;
            continue;
         }

         String extrainfo = pageContext.getRequest().getParameter(option + "extrainfo" + number);
         if((extrainfo != null) && (extrainfo.length() > 0))value += "}" + extrainfo + "{";

         Object entry[] = new Object[2];
         entry[0] = value;
         entry[1] = new Integer(number);
         values.add(entry);
      }

      Vector sorted = new Vector();

      for(int i=0; i<values.size(); i++){
         Object entry[] = (Object[])values.elementAt(i);
         Integer index = (Integer)entry[1];
         boolean inserted = false;

         for(int j=0; j<sorted.size(); j++){
            Object sortedEntry[] = (Object[])sorted.elementAt(j);
            Integer sortedIndex = (Integer)sortedEntry[1];
            if(index.intValue() < sortedIndex.intValue()){
               sorted.insertElementAt(entry, j);
               inserted = true;
               break;
            }
         }

         if(!inserted)sorted.add(entry);
      }

      String html = "";

      for(int i=0; i<sorted.size(); i++){
         if(html.length() > 0)html += "|";

         Object entry[] = (Object[])sorted.elementAt(i);
         html += (String)entry[0];
      }

      String add = pageContext.getRequest().getParameter("add" + option);
      if((add != null) && (add.length() > 0)){
         isrepeating = true;

         if(html.length() > 0)html += "|";
         html += " ";
      }

      if(isrepeating)pageContext.setAttribute("isrepeatingcommand", new Boolean(true));
      pageContext.setAttribute("repeatingvalue", html);

      return EVAL_BODY_INCLUDE;
   }
}
