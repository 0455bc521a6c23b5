package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Requestnote;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.NethraHelper;

import java.util.Collections;
import java.util.Vector;

import javax.servlet.jsp.JspTagException;

/**
 * Displays a list of all comments for a particular feature request.
 * 
 * @jsp:tag name="listfeaturerequestcomments"
 * 
 * @jsp:variable name="requestcommentid" class="java.lang.Integer"
 *                description="database identifier of a given feature
 *                request comment"
 * @jsp:variable name="requestcommentdate" class="java.lang.String"
 *                description="date and time when given feature
 *                request comment was added or last modified"                 
 * @jsp:variable name="requestcomment" class="java.lang.String"
 *                description="given feature request comment text"
 * @jsp:variable name="requestcommentmodifierid" class="java.lang.Integer"
 *                description="id of the user who added or last modified the
 *                given feature request comment"
 * @jsp:variable name="requestcommentmodifiername" class="java.lang.String"
 *                description="name of the user who added or last modified the
 *                given feature request comment"                                
 */
public class ListFeatureRequestComments extends BasicBodyTagSupport {
	
	//contains all feature request comments for the current display
	private Requestnote[] notes=null;
	//contains all users of the comments for the current display
	private Users[] users=null;
	//number of milliseconds to add to each time indication
	//to show local time
	private int offsetMillis=0;
	private String dateFormat="";
	private Integer userLanguage;
	
    
	/**
	 * @see com.jalterix.sirid.tagext.BasicBodyTagSupport#getData()
	 */
	protected Object[] getData() {
		return notes;
	}
	
    /**
     * @see com.jalterix.sirid.tagext.BasicBodyTagSupport#setLoopAttributes()
     */
    protected void setLoopAttributes(){
		if (notes==null||notes.length==0){
			pageContext.setAttribute("requestcommentid",new Integer(-1));
			pageContext.setAttribute("requestcommentdate","");
			pageContext.setAttribute("requestcomment","");
			pageContext.setAttribute("requestcomment_brs","");
			pageContext.setAttribute("requestcommentmodifierid",
			new Integer(-1));
			pageContext.setAttribute("requestcommentmodifiername","");
		}
		else {
			try{
				pageContext.setAttribute("requestcommentid",
				notes[index].getId());
				String d=notes[index].getAdddate();
				d=NethraHelper.adjustTime(d,dateFormat,offsetMillis,true);
				pageContext.setAttribute("requestcommentdate",d);
				String comment=notes[index].getText();
				if (comment==null||comment.length()==0){
					comment="&nbsp;";
				}
				pageContext.setAttribute("requestcomment_brs",comment);
				comment=convertBrs(comment);
				pageContext.setAttribute("requestcomment",comment);
				pageContext.setAttribute("requestcommentmodifierid",
				users[index].getId());
				pageContext.setAttribute("requestcommentmodifiername",
				users[index].getName());
			}
			catch(Exception e){}
		}
	}
	
	/**
	 * @see javax.servlet.jsp.tagext.Tag#doStartTag()
	 */
	public int doStartTag() throws JspTagException {
		Integer requestId=null;
		//first attempt to retrive the requestId option
		try{
			requestId=new Integer(getOption());
		}
		catch(Exception e){}
		if (requestId==null){
			//attempt to retrieve requestid as a request parameter
			String r=pageContext.getRequest().getParameter("requestid");
			try{
				requestId=new Integer(r);
			}
			catch(Exception e){}
		}
		if (requestId==null){
			//nothing to do
			setLoopAttributes();
			return SKIP_BODY;
		}
		userLanguage = getUserLanguage();
		try{
			DbApi db=getDbApi();
			dateFormat=db.getSetting("dateformat");
			notes=db.getFeatureRequestComments(requestId);
			offsetMillis=db.getTimeOffsetMillis();
			sortNotes();
			if (notes!=null){
				users=new Users[notes.length];
				//get the users for the current request histories
				for(int i=0;i<notes.length;i++){
					users[i]=db.getUser(notes[i].getUserid());
				}
			}
			this.removeApi(db);
		}
		catch(Exception e){
			setLoopAttributes();
			return SKIP_BODY;
		}
		setLoopAttributes();
		if (notes==null||notes.length==0){
			return SKIP_BODY;
		}
		return EVAL_BODY_BUFFERED;
	}
	/**
	 * Sorts all notes by adddate.
	 */	
	public void sortNotes(){
		try{
			if (notes==null||notes.length==0){
				return;
			}
			Vector<EBHolder> notelist=new Vector<EBHolder>(notes.length);
			for (int i=0;i<notes.length;i++){
				String d=notes[i].getAdddate();
				if (d==null){
					d="";
				}
				if (d.length()>=10){
					//move the year to the front so the dates sort correctly
					String y=d.substring(6,10);
					d=y+"/"+d.substring(0,5)+d.substring(10);
				}
				notelist.add(new EBHolder(d,notes[i]));
			} //end for
			Collections.sort(notelist);
			for (int i=0;i<notes.length;i++){
				notes[i]=(Requestnote)(notelist.elementAt(i)).getObject();
			} //end for
		}	
		catch(Exception e){
		}
	}
}
