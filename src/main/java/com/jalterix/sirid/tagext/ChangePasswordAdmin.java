package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.LicenseManager;

import javax.servlet.jsp.JspException;

/**
 * Changes a user's password as administrator. It expects the id of the user whose password
 * is changed in "userid".
 * It will also expect the "oldpassword" (the current administrator's password), "password1"
 * and "password2" to be in the request - all are strings.<br>
 * <br>
 * This will respond with a validation error in this bean if the password isn't confirmed properly
 * or if the administrator password isn't a match.
 */

public class ChangePasswordAdmin extends BasicTagSupport {
  /**
   * Changes the password of a user, checked against the administrator's password.
   */
  public int doStartTag() throws JspException {

    if (LicenseManager.isDemoVersion() == true) {
      setErrorString("demo_limitation");
      return EVAL_BODY_INCLUDE;
    }

    // clear any stale error messages
    clearError();

    // get our data
    String userId     = pageContext.getRequest().getParameter("userid");
    String oldPassword = pageContext.getRequest().getParameter("oldpassword");
    String pw1 = pageContext.getRequest().getParameter("password1");
    String pw2 = pageContext.getRequest().getParameter("password2");


    // first, check to see if any part of the password is blank
    if ((oldPassword == null) || (oldPassword.length() == 0)) {
      setErrorString("admin_password_required");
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
    // get our users as integers
    Integer iUserId = null;
    try {
      iUserId = new Integer(userId);
    }
    catch (Exception eint) {
      return EVAL_BODY_INCLUDE;
    }
    // get the admin user so we can check the old password
    Integer adminId = getCurrentUserId();

    // do the change and set any errors
    try {
      DbApi dbApi = getDbApi();
      // check to make sure the old password is the same
      Users users = dbApi.getUser(adminId);
      boolean isMatch = users.isCorrect(oldPassword);
      if (isMatch == false) {
        BasicTagSupport.removeApi(dbApi);
        setErrorString("admin_password_incorrect");
        return EVAL_BODY_INCLUDE;
      }
      users = dbApi.getUser(iUserId);
      users.setPassword(pw1);
      BasicTagSupport.removeApi(dbApi);
    }
    catch (Exception e) {
      setInternalErrorString(e.getMessage());
    }
    return EVAL_BODY_INCLUDE;
  }
}
