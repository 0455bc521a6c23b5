package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.LicenseManager;

import javax.servlet.jsp.JspException;

/**
 * Changes the password of the current sirid user. To change it, it expects "oldpassword",
 * "password1" and "password2" to be in the request.&nbsp; They are strings.<br>
 * <br>
 * It will return a validation error in this bean if the password isn't confirmed properly or if
 * the old password isn't a match.<br>
 * <br>
 * This is for the normal sirid user access.&nbsp; To change another user's password
 * as administrator, use the "ChangePasswordAdmin" object.
 */
public class ChangePassword extends BasicTagSupport {
  /**
   * Changes the password for a user.
   */
  public int doStartTag() throws JspException {

    if (LicenseManager.isDemoVersion() == true) {
      setErrorString("demo_limitation");
      return EVAL_BODY_INCLUDE;
    }

    // clear any stale error messages
    clearError();

    // get our data
    String oldPassword = pageContext.getRequest().getParameter("oldpassword");
    String pw1 = pageContext.getRequest().getParameter("password1");
    String pw2 = pageContext.getRequest().getParameter("password2");

    // first, check to see if any part of the password is blank
    if ((oldPassword == null) || (oldPassword.length() == 0)) {
      setErrorString("old_password_required");
      return EVAL_BODY_INCLUDE;
    }
    if ((pw1 == null) || (pw1.length() == 0)) {
      setErrorString("new_password_required");
      return EVAL_BODY_INCLUDE;
    }
    if (pw2 == null) pw2 = "";
    if (pw1.equals(pw2) == false) {
      setErrorString("password_mismatch");
      return EVAL_BODY_INCLUDE;
    }
    // get the id of the current user
    Integer currentUserId = getCurrentUserId();

    // do the change and set any errors
    try {
      DbApi dbApi = getDbApi();
      // check to make sure the old password is the same
      Users users = dbApi.getUser(currentUserId);
      boolean isMatch = users.isCorrect(oldPassword);
      if (isMatch == false) {
        // special case for the admin account with the default password 'admin'
        if (users.getName().equalsIgnoreCase("admin") &&
            oldPassword.equalsIgnoreCase("admin")) {
          // see if the user info is valid!
          if (dbApi.isUserInfoValid("Admin", "Admin") == true) {
            isMatch = true;
          }
        }
        if (isMatch == false) {
          BasicTagSupport.removeApi(dbApi);
          setErrorString("old_password_incorrect");
          return EVAL_BODY_INCLUDE;
        }
      }
      users.setPassword(pw1);
      BasicTagSupport.removeApi(dbApi);
    }
    catch (Exception e) {
      setInternalErrorString(e.getMessage());
    }
    return EVAL_BODY_INCLUDE;
  }
}
