/*
 * Keeps a per-page column layout (column order, visibility, widths and sort key) in the user's
 * session under the key "column_<page>", and writes those layouts to the user's database settings
 * when asked. doStartTag either clears every cached "column_*.jsp" entry, or builds a new layout
 * from the request through fetchColumnValues and caches it in the session. fetchColumnValues
 * starts from the column list that getColumns finds in the session or, failing that, in the
 * database, then applies the requested move and visibility flags. When a "save" parameter is
 * present, saveColumnValues writes every cached layout to the database and removes it from the
 * session.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.util.LicenseManager;
import com.jalterix.util.LanguageManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;

/*
   This class manages the saving of column configurations.
*/
public class ProcessColumnAction extends BasicTagSupport
{
   public ProcessColumnAction()
   {
   }

   public int doStartTag() throws JspException
   {
      clearError();

      ServletRequest request = pageContext.getRequest();

      String clear = request.getParameter("clearsession");
      if((clear != null) && (clear.equalsIgnoreCase("true"))){
         Hashtable session = getCurrentSession();
         Enumeration e = session.keys();
         while(e.hasMoreElements()){
            String key = (String)e.nextElement();
            // Only keys that start with "column_" and end with ".jsp" are cleared, so other
            // session entries survive.
            if(!key.startsWith("column_"))continue;
            if(!key.endsWith(".jsp"))continue;
            session.remove(key);
         }

         return EVAL_BODY_INCLUDE;
      }

      // Null when there is no "<page>sortby" parameter, when no column list is found, or when
      // building fails; nothing is cached in those cases.
      Hashtable values = fetchColumnValues(request);

      if(values != null){
         saveColumnValuesToSession(values);

         String save = request.getParameter("save");

         // Any non-empty "save" value triggers the write, and the layout cached just above is
         // among those written.
         if((save != null) && (save.length() > 0)){
            saveColumnValues();
         }
      }

      return EVAL_BODY_INCLUDE;
   }

   /*
      Saves all the column configurations to the database.
   */
   private void saveColumnValues()
   {
      try{
         DbApi api = getDbApi();

         Hashtable session = getCurrentSession();
         Enumeration e = session.keys();
         while(e.hasMoreElements()){
            String key = (String)e.nextElement();
            if(!key.startsWith("column_"))continue;
            if(!key.endsWith(".jsp"))continue;

            // Dropping the seven characters of "column_" gives the page name, e.g.
            // "column_bugs.jsp" gives "bugs.jsp".
            String page = key.substring(7);
            Hashtable config = (Hashtable)session.get(key);
            Hashtable widths = (Hashtable)config.get("widths");
            Vector names = (Vector)config.get("names");
            String names_str = "";
            String widths_str = "";

            for(int i=0; i<names.size(); i++){
               // A ";" goes before every item after the first, so the names and widths strings
               // stay parallel, e.g. "a=1;b=0" and "80;120".
               if(names_str.length() > 0)names_str += ";";
               if(widths_str.length() > 0)widths_str += ";";

               names_str += names.elementAt(i);
               String name = (String)names.elementAt(i);
               // Names carry the two-character visibility suffix "=1" or "=0" added by
               // fetchColumnValues; stripping it gives the key used in widths, e.g. "title=1"
               // becomes "title".
               name = name.substring(0, name.length()-2);
               widths_str += (String)widths.get(name);
            }

            // In the demo version nothing reaches the database, but the entry is still removed
            // from the session and the saved message is still set.
            if(!LicenseManager.isDemoVersion()){
               api.setUserSetting(getCurrentUserId(), "column_" + page + "_names", names_str);
               api.setUserSetting(getCurrentUserId(), "column_" + page + "_widths", widths_str);
               api.setUserSetting(getCurrentUserId(), "column_" + page + "_sortby", (String)config.get("sortby"));
            }

            // After removal, the next request rebuilds the column list from the database through
            // getColumns.
            session.remove(key);
         }

         // Reached only when the loop finishes; any exception inside it is swallowed and skips
         // both this message and removeApi.
         pageContext.setAttribute("errorstring", LanguageManager
            .getString(getUserLanguage(), "misc", "settings_saved"));

         removeApi(api);
      }
      catch(Exception e){
      }
   }

   /*
      Saves the column configurations to the user's session.
   */
   private void saveColumnValuesToSession(Hashtable values)
   {
      String page = (String)values.get("page");
      if((page == null) || (page.length() == 0))return;

      // The stored table holds the keys widths, names, page and sortby, which saveColumnValues and
      // getColumns read back.
      getCurrentSession().put("column_"+page, values);
   }

   private Hashtable fetchColumnValues(ServletRequest request)
   {
      try{
         // The page defaults to "bugs.jsp" unless "gpage" is given, and the page name prefixes the
         // form's parameter names.
         String page = "bugs.jsp";

         String gpage = request.getParameter("gpage");
         if((gpage != null) && (gpage.length() > 0))page = gpage;

         String sortby = request.getParameter(page + "sortby");
         // The sortby parameter marks that a column form was submitted; without it no layout is
         // built.
         if((sortby == null) || (sortby.length() == 0))return null;

         String up = null;
         String down = null;
         Hashtable widths = new Hashtable();
         Vector show = new Vector();

         Enumeration e = request.getParameterNames();

         while(e.hasMoreElements()){
            String full_name = (String)e.nextElement();
            String name = full_name;

            // Stripping the page prefix lets prefixed and plain names be read alike, e.g.
            // "bugs.jspwidth_title" becomes "width_title".
            if(full_name.startsWith(page))name = full_name.substring(page.length());

            if(name.startsWith("up_")){
               up = name.substring(3);
               // Image buttons submit "name.x" and "name.y", so the suffix is dropped in either
               // case, e.g. "up_title.x" gives "title".
               if(up.toUpperCase().endsWith(".X") || up.toUpperCase().endsWith(".Y")){
                  up = up.substring(0, up.length()-2);
               }
            }
            else if(name.startsWith("down_")){
               down = name.substring(5);
               if(down.toUpperCase().endsWith(".X") || down.toUpperCase().endsWith(".Y")){
                  down = down.substring(0, down.length()-2);
               }
            }
            else if(name.startsWith("width_")){
               String column = name.substring(6);
               int width;
               try{
                  width = Integer.parseInt(request.getParameter(full_name));
                  // Widths are clamped to 10..800, e.g. 1000 becomes 800 and 5 becomes 10; a
                  // missing or non-numeric value becomes "80".
                  if(width > 800)width = 800;
                  else if(width < 10)width = 10;
                  widths.put(column, "" + width);
               }
               catch(Exception ex){
                  widths.put(column, "80");
               }
            }
            else if(name.startsWith("show_")){
               // A column is visible only if its show_ parameter was sent; columns left out of the
               // form become hidden.
               show.add(name.substring(5));
            }
         }

         Vector columns = getColumns(page);

         if(columns == null)return null;

         // Only one move is applied per request, and "up" wins over "down".
         if(up != null){
            int index = columns.indexOf(up);
            // Index 0 (already first) or -1 (unknown) leaves the order unchanged; otherwise the
            // column swaps with the one before it, e.g. [a,b,c] with up b gives [b,a,c].
            if(index > 0){
               columns.set(index, columns.elementAt(index-1));
               columns.set(index-1, up);
            }
         }
         else if(down != null){
            int index = columns.indexOf(down);
            // An unknown column, or the last one, cannot move down.
            if((index != -1) && (index != columns.size()-1)){
               columns.set(index, columns.elementAt(index+1));
               columns.set(index+1, down);
            }
         }

         for(int i=0; i<columns.size(); i++){
            String name = (String)columns.elementAt(i);

            // Visibility is kept as a "=1" or "=0" suffix on each name; saveColumnValues and
            // getColumns strip it again.
            if(show.contains(name))name = name + "=1";
            else name = name + "=0";

            columns.setElementAt(name, i);
         }

         Hashtable values = new Hashtable();
         values.put("widths", widths);
         values.put("names", columns);
         values.put("page", page);
         values.put("sortby", sortby);

         return values;
      }
      catch(Exception e){
         // Any failure while reading parameters or columns yields null, so doStartTag caches
         // nothing.
         return null;
      }
   }

   /*
      Returns a list of column names for the given page, first by looking in the user session
      for a list of columns with the name "column_<page>", next by loading the user's column
      settings from the database. If neither yields a list, null is returned.
   */
   private Vector getColumns(String page)
   {
      // The session copy is preferred over the database, so unsaved changes carry over between
      // requests.
      Hashtable config = (Hashtable)getCurrentSession().get("column_"+page);

      Vector columns = null;

      if(config != null){
         // This is the same Vector held in the session, so the loop below and fetchColumnValues
         // change the cached list in place.
         columns = (Vector)config.get("names");
      }
      else{
         try{
            DbApi api = getDbApi();
            // If an exception is thrown here, columns stays null and the method returns null.
            columns = ListColumns.vectorize(ListColumns.getColumns(getCurrentUserId(), api, page));
            removeApi(api);
         }
         catch(Exception e){
         }
      }

      if(columns == null)return null;

      for(int i=0; i<columns.size(); i++){
         String column = (String)columns.elementAt(i);
         int index = column.indexOf('=');
         // Drops any "=flag" suffix, e.g. "title=1" becomes "title"; names without "=" are kept as
         // they are.
         if(index != -1)column = column.substring(0, index);
         columns.set(i, column);
      }

      return columns;
   }
}
