/*
 * Works out the column layout for one list page and publishes it as page attributes for the tag
 * body: the sort column, the summed width of the shown columns, and that sum plus 20 with a floor
 * of 630. The page comes from the tag's page attribute, then the "page" request parameter, then
 * "bugs.jsp". Names, widths and sort column are read from the user's stored settings through
 * ListColumns and DbApi. When the option is "modifying", a session copy under "column_<page>"
 * replaces them. Any failure leaves the defaults and sets the error string, and the body is still
 * included.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.jsp.JspException;

public class GetColumnInformation extends BasicTagSupport {
    private String page = null;

    public void setPage(String newPage) {
        page = newPage;
    }
    public String getPage() { return page; }
    
    public int doStartTag()
        throws JspException
    {
        clearError();
        String page = this.page; // the request's page is not kept for a later use of this tag
        if (page == null) {
            page = pageContext.getRequest().getParameter("page");
        }
        if ((page == null) || (page.length() == 0)) {
            page = "bugs.jsp";
        }
        
        // These defaults are set before any lookup, so the body still finds all three attributes
        // if the database work below fails.
        pageContext.setAttribute("defaultcolumn", "");
        pageContext.setAttribute("columntotalwidth", new Integer(0));
        pageContext.setAttribute("columntotalwidthtwenty", new Integer(20));
        
        boolean modified = false;
        // The option is compared without regard to case, so "Modifying" also turns on the session
        // override.
        if ((getOption() != null) && (getOption().equalsIgnoreCase("modifying"))) {
            modified = true;
        }

        try {
            DbApi api = getDbApi();
            String defaultColumn = api.getUserSetting(getCurrentUserId(),
                                                      "column_" + page + "_sortby");
            
            String columnWidths = ListColumns.getColumnWidths(getCurrentUserId(),
                                                              api, page);
            Vector colWidthVector = ListColumns.vectorize(columnWidths);
            
            String columnNames = ListColumns.getColumns(getCurrentUserId(),
                                                        api, page);
            Vector colNameVector = ListColumns.vectorize(columnNames);
            
            // The session entry is a Hashtable with keys "names" (Vector), "widths" (Hashtable)
            // and "sortby" (String); when there is no entry, the stored settings stay in use.
            if (modified) {
                Hashtable columnInfo = (Hashtable)getCurrentSession().
                    get("column_" + page);
                if (columnInfo != null) {
                    colNameVector = (Vector)columnInfo.get("names");
                    Hashtable columnSizeInfo = (Hashtable)columnInfo.get("widths");
                    colWidthVector.clear();
                    Enumeration iter = columnSizeInfo.keys();
                    while (iter.hasMoreElements()) {
                        colWidthVector.add(columnSizeInfo.get(iter.nextElement()));
                    }
                    defaultColumn = (String)columnInfo.get("sortby");
                }
            }
            
            // A missing or empty sort setting falls back to a key column chosen by page family;
            // any other page keeps what it had.
            if ((defaultColumn == null) || (defaultColumn.length() == 0)) {
                if (page.equals("bugs.jsp") || page.equals("my_bugs.jsp") ||
                    page.equals("find_result.jsp")) {
                    
                    defaultColumn = "bugid";
                    
                } else if (page.equals("tasks.jsp") || page.equals("my_tasks.jsp") ||
                           page.equals("find_task_result.jsp")) {
                    
                    defaultColumn = "taskid";
                    
                } else if (page.equals("track_result.jsp")) {
                    defaultColumn = "entrydate";
                }
            }

            int totalColWidth = 0;
            // Names and widths are paired by index. Only names whose last character is "1" add to
            // the total, and a width that does not parse counts as 80.
            for (int i=0; i<colNameVector.size(); ++i) {
                String columnName = (String)colNameVector.elementAt(i);
                if (columnName.substring(columnName.length()-1).equals("1")) {
                    try {
                        totalColWidth += Integer.parseInt(
                            (String)colWidthVector.elementAt(i));
                    } catch (Exception ce) {
                        totalColWidth += 80;
                    }
                }
            }                
            
            pageContext.setAttribute("defaultcolumn", defaultColumn);
            pageContext.setAttribute("columntotalwidth", new Integer(totalColWidth));

            // Example: shown widths "100" and "abc" give 100 + 80 = 180, plus 20 makes 200, which
            // is raised to 630.
            totalColWidth += 20;
            if (totalColWidth < 630) { totalColWidth = 630; }
            
            pageContext.setAttribute("columntotalwidthtwenty", new Integer(totalColWidth));
            
            removeApi(api);
        }
        catch (Exception e) {
            System.err.println("Exception while retrieving column information: " +
                               e.getMessage());
            // The message is kept for the tag's error reporting, and the default attributes set
            // above stay in place.
            setErrorString("Internal error: " + e.getMessage());
        }
        
        return EVAL_BODY_INCLUDE;
    }
}
