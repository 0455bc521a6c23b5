/*
 * Handles the "savegroup" action, which creates a user group or renames one, and the "removegroup"
 * action, which deletes a user group after removing its project groups. Any other action is
 * ignored, and both actions are refused in the demo version. Errors are reported through
 * setErrorString.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Projectgroup;
import com.jalterix.sirid.dbapi.eb.Usergroup;
import com.jalterix.sirid.util.LicenseManager;

import javax.servlet.jsp.JspException;

/*
   This class processes actions taken on User Groups.
*/
public class ProcessGroupAction extends BasicTagSupport
{
   public ProcessGroupAction()
   {
   }

   public int doStartTag() throws JspException
   {
      clearError();

      String action = pageContext.getRequest().getParameter("action");
      if((action == null) || (action.length() == 0))return EVAL_BODY_INCLUDE;

      if((!action.equalsIgnoreCase("savegroup")) && (!action.equalsIgnoreCase("removegroup")))
         return EVAL_BODY_INCLUDE;

      Integer groupid = null;

      try{
         // groupid is optional; if it is absent or not a number it stays null, which for savegroup
         // means a new group is created.
         groupid = new Integer(pageContext.getRequest().getParameter("groupid"));
      }
      catch(Exception e){
      }

      // Removal needs a valid id; without one the tag does nothing.
      if(action.equalsIgnoreCase("removegroup") && (groupid == null))return EVAL_BODY_INCLUDE;

      if(LicenseManager.isDemoVersion()){
         setErrorString("demo_limitation");
         return EVAL_BODY_INCLUDE;
      }

      try{
         DbApi api = getDbApi();

         if(action.equalsIgnoreCase("removegroup")){
            Projectgroup groups[] = api.getProjectGroupsByUserGroup(groupid);
            // Each project group tied to this user group is removed before the user group itself.
            for(int i=0; i<groups.length; i++){
               RemoveStaffMember.removeProjectGroup(api, groups[i].getId(), groups[i].getProjectid());
            }

            api.removeUserGroup(groupid);
         }
         else if(action.equalsIgnoreCase("savegroup")){
            String name = pageContext.getRequest().getParameter("groupname");
            if((name == null) || (name.length() == 0))setErrorString("name_required");
            else{
               boolean exists = false;
               Usergroup[] groups = api.getUserGroups();
               for(int i=0; i<groups.length; i++){
                  if(groups[i].getName().equals(name)){
                     // A match on the group's own id is not a conflict, so saving a group under
                     // its current name passes; the loop stops at the first name match.
                     if((groupid != null) && groupid.equals(groups[i].getId()))break;
                     exists = true;
                     break;
                  }
               }

               if(exists){
                  setErrorString("name_in_use");
               }
               else{
                  // With an id the existing group is renamed; without one a new group is added.
                  if(groupid != null){
                     Usergroup group = api.getUserGroup(groupid);
                     group.setName(name);
                  }
                  else api.addUserGroup(name);
               }
            }
         }

         removeApi(api);
      }
      catch(Exception e){
         System.err.println("Exception while processing group action: " + e.getMessage());
         setErrorString("Internal error: " + e.getMessage());
      }

      return EVAL_BODY_INCLUDE;
   }
}
