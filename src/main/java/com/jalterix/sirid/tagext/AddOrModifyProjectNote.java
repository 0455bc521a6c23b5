/*
 * Saves a project note from a form and mails a notice about it. Form fields are checked and
 * escaped first, then the note is looked up by id. An existing note is edited in place and keeps
 * its own project; otherwise a new note is added to the requested project. Either way,
 * NethraHelper.verifyAccess must approve the user for that project first. A localized subject and
 * a body linking to the note are then sent to the semicolon-separated extra addresses, plus every
 * active email contact of the project's staff unless notification is off.
 */
package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Contactinfo;
import com.jalterix.sirid.dbapi.eb.ContactinfoBean;
import com.jalterix.sirid.dbapi.eb.Project;
import com.jalterix.sirid.dbapi.eb.Projectnote;
import com.jalterix.sirid.dbapi.eb.Staffmember;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.LicenseManager;
import com.jalterix.sirid.util.NethraHelper;
import com.jalterix.util.LanguageManager;

import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.jsp.JspException;

/** Add or modify a project note. */

public class AddOrModifyProjectNote extends BasicTagSupport {
	
	public int doStartTag() throws JspException {
		
		// check license restrictions
    if (LicenseManager.isDemoVersion()) {
        setErrorString("demo_limitation");
        return EVAL_BODY_INCLUDE;
    }
    clearError();
    String title, text, treatAsHtml, extraEmails, sendNotification;
    
    /* Get the note data from the form. */
    
    title = pageContext.getRequest().getParameter ("projectnotetitle");
    text = pageContext.getRequest().getParameter ("projectnotetext");
    treatAsHtml = pageContext.getRequest().getParameter ("treatashtml");
    extraEmails = pageContext.getRequest().getParameter ("extraemails");
    
    sendNotification = pageContext.getRequest().getParameter ("sendnotification");
    
    if (extraEmails == null) extraEmails = "";
    boolean doNotNotify = false;
    // Staff are notified only when the checkbox is present and not "off".
    if (sendNotification == null || sendNotification.equalsIgnoreCase ("off")) doNotNotify = true;
    	
    /* Make sure the title is provided. */
    
    if (title == null || title.length() == 0) {
        setErrorString("title_required");
        return EVAL_BODY_INCLUDE;
    }
    // Only the title is always escaped; whether the text is escaped depends on treatashtml below.
    title = makeHtmlCompatible (title);

    /* Get the text and make it HTML compatible (converting the double quotes to single quotes). */
    
    if (text == null) text = "";
    // Texts longer than 65533 characters are cut to their first 65532.
    if (text.length() > 65533) text = text.substring (0, 65532);
    // Double quotes become single quotes before any escaping, so this change applies even in HTML
    // mode.
    text = text.replace ('\"', '\'');

    /* Escape the text unless the user says it's already in HTML. */

    if ((treatAsHtml == null) || (treatAsHtml.equalsIgnoreCase ("on")) == false) {
        // Runs unless treatashtml is "on" in any case; a missing checkbox means the text is
        // escaped.
        text = makeHtmlCompatible (text);
    }
    
    /* Assuming all is okay, add or modify the note. */
    
    try {
        
        /* Get the parameters from the form. */
        
        String noteIdStr = pageContext.getRequest().getParameter("noteid");
        Integer noteId;
        try {
            noteId = new Integer (noteIdStr);
        } catch (Exception e) {
            noteId = null;
        }
        
        DbApi api = getDbApi();
        Integer currentUserId = getCurrentUserId();
        Users currentUser = api.getUser(currentUserId);
        
        Projectnote note = null;
        // An id with no matching note is handled like a missing id, so a new note is added.
        if (noteId != null) note = api.getProjectNote(noteId);
        Integer projectId;
        if (note != null) {
            projectId = note.getProjectid();
        } else {
            String projectIdStr = pageContext.getRequest().getParameter("projectid");
            try {
                projectId = new Integer (projectIdStr);
            } catch (Exception e) {
                // Without an existing note or a numeric projectid, nothing is saved and no error
                // is set.
                return EVAL_BODY_INCLUDE;
            }
        }
        
        // A non-null result is an error key. The value 512 is the right passed for this check.
        String errorCode = NethraHelper.verifyAccess(api, currentUser, projectId, null, 512);
        if (errorCode != null) {
            setErrorString(errorCode);
            removeApi(api);
            return EVAL_BODY_INCLUDE;
        }
        
        int savedNoteId;
        if (note != null) {
            
            	savedNoteId = noteId.intValue();
            	
            	/* Change the note. */
       
            	note.setTitle (title);
            	note.setText (text);
                // The current user is written as both owner and modifier, together with the GMT
                // modify time.
                note.setUserid (getCurrentUserId());
                note.setModifydate (getGMTDateTime());
                note.setModifierid(currentUserId);
                
            	projectId = note.getProjectid();
                // Audit code 6 records the edit and 5 below records the addition, both with type
                // 14.
                audit(currentUserId, 6, 14, savedNoteId, title, "");

            } else {

        		/* Add the note. */
        		
        		savedNoteId = api.addProjectNote (projectId, title, text, getCurrentUserId());
            	audit(currentUserId, 5, 14, savedNoteId, title, "");
            }

        // send email notification
        
        Project proj = api.getProject(projectId);
        // The link is the base URL plus "view_specification.jsp?projectid=P&noteid=N#N". For
        // project 3 and note 42 this gives ...?projectid=3&noteid=42#42, so the page jumps to the
        // note's anchor.
        String baseUrl = getBaseUrl() + "/";
        Integer langId = getSystemLanguage();
        String subject = LanguageManager.getString(langId, "email", "spec_change_subject");
        subject = replace(subject, "#projectname#", proj.getName());
        String body;
        body = LanguageManager.getString(langId, "email", "spec_change_start");
        body = replace(body, "#username#", currentUser.getName());
        body = replace(body, "#projectname#", proj.getName());
        body += "\n\n";
        body += LanguageManager.getString(langId, "email", "view_changed_note");
        body += ": ";
        body += baseUrl;
        body += "view_specification.jsp?projectid=";
        body += projectId;
        body += "&noteid=";
        body += savedNoteId;
        body += "#" + savedNoteId;
        Vector emailTo = new Vector();
        if (extraEmails == null) extraEmails = "";
        // Empty fields between semicolons produce no token, so "a@x;;b@x" yields two addresses.
        StringTokenizer tokenizer = new StringTokenizer (extraEmails, ";");
        while (tokenizer.hasMoreTokens()) {
            emailTo.add (tokenizer.nextToken());
        }
        
        if (!doNotNotify) {
            Staffmember[] staffMembers = api.getStaff (projectId);
            for (int i=0; i<staffMembers.length; i++) {
                Staffmember member = staffMembers[i];
                Contactinfo[] methods = api.getUserContacts(member.getUserid());
                if (methods != null) {
                    for (int j=0; j<methods.length; j++) {
                        Contactinfo method = methods[j];
                        // Only contacts of email type with a nonzero active flag are added. A user
                        // whose contact list is null is skipped.
                        if (method.getType().equals (ContactinfoBean.TYPE_EMAIL)
                            && method.getActive().intValue() != 0) {
                            emailTo.add (method.getData());
                            }
                    }
                }
            }
        }
        // Mail goes out even when doNotNotify is set, so the extra addresses still receive it;
        // only staff are left out.
        NethraHelper.sendEmail (emailTo, subject, body, api, currentUser);
        removeApi (api);
        
    
        
    } catch (Exception e) {
        setInternalErrorString (e.getMessage());
    }
    return EVAL_BODY_INCLUDE;
}

}
