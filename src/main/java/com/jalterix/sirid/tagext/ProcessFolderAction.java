/*
 * Handles the "action" request parameter for the project folder given by "folderid": it removes an
 * empty folder, renames one, adds a subfolder, or expands or collapses a folder in the tree.
 * Rename, add and remove are refused in the demo version. Problems are reported through
 * setErrorString rather than thrown. expandOrCollapseFolder keeps the user's open folders as a
 * space-separated id list in the "expanded_folders" setting. It is also called after a subfolder
 * is created, to mark its parent as expanded.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.DbApiException;
import com.jalterix.sirid.dbapi.eb.Project;
import com.jalterix.sirid.dbapi.eb.Projectfolder;
import com.jalterix.sirid.util.LicenseManager;

import java.rmi.RemoteException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.jsp.JspException;

/*
   This class processes actions taken on Project Folders.
*/
public class ProcessFolderAction extends BasicTagSupport
{
   public ProcessFolderAction()
   {
   }

   public int doStartTag() throws JspException
   {
      clearError();

      String action = pageContext.getRequest().getParameter("action");
      if((action == null) || (action.length() == 0))return EVAL_BODY_INCLUDE;

      if(action.equalsIgnoreCase("savesubfolder") || action.equalsIgnoreCase("saverenamefolder")){
         String cancel = pageContext.getRequest().getParameter("cancel");
         // Cancel on either save form ends processing before the folder id is even read.
         if((cancel != null) && (cancel.length() > 0))return EVAL_BODY_INCLUDE;
      }

      Integer folderid = null;

      try{
         // A missing or non-numeric folderid makes the constructor throw, and the tag then does
         // nothing.
         folderid = new Integer(pageContext.getRequest().getParameter("folderid"));
      }
      catch(Exception e){
         return EVAL_BODY_INCLUDE;
      }

      if((action.equalsIgnoreCase("removefolder")) || (action.equalsIgnoreCase("savesubfolder")) ||
         (action.equalsIgnoreCase("saverenamefolder")))
      {
         // Expand and collapse are not listed, so they still work in the demo version.
         if(LicenseManager.isDemoVersion()){
            setErrorString("demo_limitation");
            return EVAL_BODY_INCLUDE;
         }
      }

      try{
         DbApi api = getDbApi();

         if(action.equalsIgnoreCase("removefolder")){
            Project projects[] = api.getProjectsInFolder(folderid);
            Projectfolder folders[] = api.getSubFolders(folderid);

            // A folder is removed only when it holds no projects and no subfolders; null arrays
            // count as empty.
            if(((projects != null) && (projects.length > 0)) ||
               ((folders != null) && (folders.length > 0)))
            {
               setErrorString("folder_not_empty");
            }
            else{
               api.removeFolder(folderid);
            }
         }
         else if(action.equalsIgnoreCase("saverenamefolder")){
            String name = pageContext.getRequest().getParameter("foldername");
            // Unlike savesubfolder, renaming does not check sibling folders for the same name.
            if((name == null) || (name.length() == 0))setErrorString("name_required");
            else{
               Projectfolder folder = api.getFolder(folderid);
               folder.setName(name);
            }
         }
         else if(action.equalsIgnoreCase("savesubfolder")){
            String name = pageContext.getRequest().getParameter("foldername");
            if((name == null) || (name.length() == 0))setErrorString("name_required");
            else{
               Projectfolder folders[] = api.getSubFolders(folderid);

               boolean exists = false;

               if(folders != null){
                  for(int i=0; i<folders.length; i++){
                     // The duplicate check is case-sensitive and looks only at direct subfolders
                     // of folderid.
                     if(folders[i].getName().equals(name)){
                        exists=true;
                        break;
                     }
                  }
               }

               if(exists){
                  setErrorString("name_in_use");
               }
               else{
                  api.addFolder(name, folderid);
                  // Marks the parent folder as expanded in the user's setting.
                  expandOrCollapseFolder(api, getCurrentUserId(), false, folderid);
               }
            }
         }
         else if(action.equalsIgnoreCase("expand") || action.equalsIgnoreCase("collapse")){
            boolean collapse = false;
            if(action.equalsIgnoreCase("collapse"))collapse=true;

            expandOrCollapseFolder(api, getCurrentUserId(), collapse, folderid);
         }

         removeApi(api);
      }
      catch(Exception e){
         System.err.println("Exception while processing folder action: " + e.getMessage());
         // The exception message is added to the error string the page shows.
         setErrorString("Internal error: " + e.getMessage());
      }

      return EVAL_BODY_INCLUDE;
   }

   /*
      Expands or collapses the folder represented by the folder Id given, by updating the
      user's "expanded_folders" setting.
   */
   public static void expandOrCollapseFolder(DbApi api, Integer userid, boolean collapse,
      Integer folderid) throws DbApiException, RemoteException
   {
      String expanded = api.getUserSetting(userid, "expanded_folders");

      // A missing setting is treated as no folders expanded.
      if(expanded == null)expanded = "";

      Vector folders = new Vector();

      StringTokenizer tok = new StringTokenizer(expanded, " ");

      while(tok.hasMoreElements()){
         try{
            // Tokens that are not numbers are skipped by the empty catch.
            Integer id = new Integer((String)tok.nextElement());

            // Collapse drops every occurrence of folderid and keeps the other ids in their order.
            if(collapse && id.equals(folderid))continue;

            folders.add(id);
         }
         catch(Exception e){
         }
      }

      // Expand appends the id only if it is absent, so the list gains no duplicates.
      if(!collapse && (!folders.contains(folderid))){
          folders.add(folderid);
      }

      expanded = "";

      for(int i=0; i<folders.size(); i++){
         // Each id is followed by a space, e.g. ids 3 and 7 give "3 7 ", which the tokenizer reads
         // back.
         expanded += "" + folders.elementAt(i) + " ";
      }

      api.setUserSetting(userid, "expanded_folders", expanded);
   }
}
