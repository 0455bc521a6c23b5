package com.jalterix.sirid.tagext;

import com.jalterix.sirid.dbapi.DbApi;
import com.jalterix.sirid.dbapi.eb.Bug;
import com.jalterix.sirid.dbapi.eb.Bugnote;
import com.jalterix.sirid.dbapi.eb.Projectversion;
import com.jalterix.sirid.dbapi.eb.Staffmember;
import com.jalterix.sirid.dbapi.eb.Task;
import com.jalterix.sirid.dbapi.eb.Tasknote;
import com.jalterix.sirid.dbapi.eb.Users;
import com.jalterix.sirid.util.NethraHelper;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.jsp.JspTagException;

/**
 * Displays a list of employees and the number of hours that they
 * have worked for the supplied project or version.
 * 
 * @jsp:tag name="listemployeeeffort"
 * 
 * @jsp:variable name="employeename" class="java.lang.String"
 *                description="employee name"
 * @jsp:variable name="bugeffort" class="java.lang.String"
 *                description="employee bug effort"                
 * @jsp:variable name="taskeffort" class="java.lang.String"
 *                description="employee task effort"  
 * @jsp:variable name="totaleffort" class="java.lang.String"
 *                description="employee total effort"                 
 * @jsp:variable name="totaltasks" class="java.lang.Integer"
 *                description="employee's total number of tasks"  
 * @jsp:variable name="incompletetasks" class="java.lang.Integer"
 *                description="employee's number of incomplete tasks"                                
 * @jsp:variable name="totalbugs" class="java.lang.Integer"
 *                description="employee's total number of bugs"  
 * @jsp:variable name="incompletebugs" class="java.lang.Integer"
 *                description="employee's number of incomplete bugs"                
 * @jsp:variable name="estimatedeffort" class="java.lang.String"
 *                description="employee's estimated effort"                                 
 * 
 */
public class ListEmployeeEffort extends BasicBodyTagSupport {
	private String[] userNames=null;
	private Hashtable efforts=null;
	//the language being used by the current user
	private Integer userLanguage=null;
	/**
	 * @see com.jalterix.sirid.tagext.LoopHolder#getData()
	 */
	protected Object[] getData() {
		return userNames;
	}

	/**
	 * @see com.jalterix.sirid.tagext.LoopHolder#setLoopAttributes()
	 */
	protected void setLoopAttributes(){
		if (userNames==null||userNames.length==0){
			pageContext.setAttribute("employeename","");
			pageContext.setAttribute("taskeffort","");
			pageContext.setAttribute("bugeffort","");
			pageContext.setAttribute("totaleffort","");
			pageContext.setAttribute("totaltasks","");
			pageContext.setAttribute("incompletetasks","");
			pageContext.setAttribute("totalbugs","");
			pageContext.setAttribute("incompletebugs","");
			pageContext.setAttribute("estimatedeffort","");
		}
		else{
			Hashtable empEff=(Hashtable)efforts.get(userNames[index]);
			Integer teffort=(Integer)empEff.get("taskeffort");
			Integer beffort=(Integer)empEff.get("bugeffort");
			Integer esteffort=(Integer)empEff.get("estimatedeffort");
			if (teffort==null){
				teffort=new Integer(0);
			}
			if (beffort==null){
				beffort=new Integer(0);
			}
			if (esteffort==null){
				esteffort=new Integer(0);
			}
			Integer total=new Integer(teffort.intValue()+beffort.intValue());
			pageContext.setAttribute("employeename",userNames[index]);
			pageContext.setAttribute("taskeffort",NethraHelper.formatTime(teffort,userLanguage));
			pageContext.setAttribute("bugeffort",NethraHelper.formatTime(beffort, userLanguage));
			pageContext.setAttribute("totaleffort",NethraHelper.formatTime(total, userLanguage));
			pageContext.setAttribute("totalbugs",empEff.get("totalbugs"));
			pageContext.setAttribute("incompletebugs",
					empEff.get("incompletebugs"));
			pageContext.setAttribute("totaltasks",empEff.get("totaltasks"));
			pageContext.setAttribute("incompletetasks",
					empEff.get("incompletetasks"));
			pageContext.setAttribute("estimatedeffort", 
					NethraHelper.formatTime(esteffort,userLanguage));
		}
		
	}

	/**
	 * @see javax.servlet.jsp.tagext.Tag#doStartTag()
	 */
	public int doStartTag() throws JspTagException {
		String type=pageContext.getRequest().getParameter("type");
		if (type==null||type.length()==0){
			type="project";
		}
		boolean version=false;
		if(type.equalsIgnoreCase("version")){
			version=true;
		}
		Integer vid=null;
		try{
			vid=new Integer(getOption());
		}
		catch(Exception e){}
		if (vid==null){
			try{
				//attempt to obtain the identifier of the selected
				//version
				if (version){
					vid=new Integer(
					pageContext.getRequest().getParameter("versionid"));
				}
				else{
					vid=new Integer(
					pageContext.getRequest().getParameter("projectid"));
					
				}
					
			}
			catch(Exception e){}
			if (vid==null){
				setLoopAttributes();
				return SKIP_BODY;
			}
		}
		Integer pid=vid;
		if (version){
			try{
				//attempt to obtain the identifier of the selected
				//project
				pid=new Integer(
					pageContext.getRequest().getParameter("projectid"));
					
				
			}
			catch(Exception e){
				pid=null;
			}
		}
		userLanguage = getUserLanguage();
		try{
			DbApi db=getDbApi();
			Hashtable employees=new Hashtable();
			if (pid!=null){
				Staffmember[] staff=db.getStaff(pid);
				if (staff==null||staff.length==0){
					this.removeApi(db);
					setLoopAttributes();
					return SKIP_BODY;
				}
				for(int i=0;i<staff.length;i++){
					Users employee=db.getUser(staff[i].getUserid());
					employees.put(employee.getId(),new Hashtable());
				}
			}
			//gather all efforts on tasks
			getTaskEfforts(db,employees,version,vid);
			//gather all efforts on bugs
			getBugEfforts(db,employees,version,vid);
			efforts = new Hashtable();
			Vector<String> names=new Vector<String>();
			Enumeration allemployees=employees.keys();
			while(allemployees.hasMoreElements()){
				Integer employeeID=(Integer)allemployees.nextElement();
				String eName=db.getUser(employeeID).getName();
				names.add(eName);
				Hashtable empEff=(Hashtable)employees.get(employeeID);
				//get the total number of bugs and tasks assigned to the
				//employee and the number of those that are incomplete
				getTaskAndBugAmounts(db,empEff,employeeID,version,vid);
				
				efforts.put(eName,empEff);
			}
			Collections.sort(names);
			userNames=names.toArray(new String[0]);
			setLoopAttributes();
			this.removeApi(db);
			
		}
		catch(Exception e){
			System.err.println("Exception while retrieving staff members: "
			+e.getMessage());
		}
		if (userNames!=null&&userNames.length!=0){
			return EVAL_BODY_BUFFERED;
		}
		return SKIP_BODY;
	}
	/**
	 * Gets the total number of tasks and bugs assigned to a user and the number
	 * of those tasks and bugs that are incomplete
	 * @param db database API object
	 * @param empEff employee effort hashtable
	 * @param id user id of interest
	 * @param version true if viewing a version, false otherwise
	 * @param vid version or project id
	 * @throws Exception
	 */
	private void getTaskAndBugAmounts(DbApi db,Hashtable empEff,Integer id,
	boolean version,Integer vid)throws Exception{
		int totalBugs=0;
		int incompleteBugs=0;
		Bug[] assignedBugs=db.getBugsByResponsible(id);
		for (int j=0;j<assignedBugs.length;j++){
			Bug b=assignedBugs[j];
			if (version){
				//TODO: use db to filter by project version
				if (b.getProjectversionid().equals(vid)){
					totalBugs++;
					if (!NethraHelper.isFixed(b.getStatus())){
						incompleteBugs++;
					}
				}
 			}
 			else{
 				//TODO: use db to filter by project
 				Projectversion pv=db.getProjectVersion(b.getProjectversionid());
				if (pv.getProjectid().equals(vid)){
					totalBugs++;
					if (!NethraHelper.isFixed(b.getStatus())){
						incompleteBugs++;
					}
 				}
 			}
 		}
 		empEff.put("totalbugs", new Integer(totalBugs));
 		empEff.put("incompletebugs",new Integer(incompleteBugs));
 		
 		int totalTasks=0;
		int incompleteTasks=0;
		int estimatedEffort=0;
		Task[] assignedTasks=db.getTasksByResponsible(id);
		for (int j=0;j<assignedTasks.length;j++){
			Task t=assignedTasks[j];
			if (version){
				//TODO: use db to filter by project version
				if (t.getProjectversionid().equals(vid)){
					totalTasks++;
					if (!NethraHelper.isDone(t.getStatus())){
						incompleteTasks++;
					}
					Integer te=t.getEstimated_duration();
					if (te!=null){
						estimatedEffort+=te.intValue();
					}
				}
 			}
 			else{
 				//TODO: use db to filter by project
 				Projectversion pv=db.getProjectVersion(t.getProjectversionid());
				if (pv.getProjectid().equals(vid)){
					totalTasks++;
					if (!NethraHelper.isDone(t.getStatus())){
						incompleteTasks++;
					}
					Integer te=t.getEstimated_duration();
					if (te!=null){
						estimatedEffort+=te.intValue();
					}
 				}
 			}
 		}
 		empEff.put("totaltasks", new Integer(totalTasks));
 		empEff.put("incompletetasks",new Integer(incompleteTasks));
 		//set the total estimated effort
 		empEff.put("estimatedeffort",new Integer(estimatedEffort));
		
	}
	/**
	 * Loads all effort on tasks for all project versions optionally
	 * restricted to a particular project version.
	 * 
	 * @param db reference to the staff tracker database api
	 * @param employees a hashtable in which the keys are user ids and the values
	 * are hashtables in which the task, and bug
	 * effort will be (respectively) stored as Integer's under the keys
	 * taskeffort and bugeffort
	 * @param restrict This is true if the results should be restricted to
	 * efforts for a particular project version, false if all project 
	 * versions' efforts are desired
	 * @param vid version id in case this function is to be restricted to
	 * just one version's efforts
	 * @throws Exception
	 */
	public void getTaskEfforts(DbApi db,Hashtable employees,
	boolean restrict,Integer vid)throws Exception{
		//contains the id's of all selected tasks
		Vector<Integer> selectedtaskids=new Vector<Integer>();
		if (restrict){
			Task[] versiontasks=db.getVersionTasks(vid);
			for (int j=0;j<versiontasks.length;j++){
				selectedtaskids.add(versiontasks[j].getId());
			}
		}
		else{
			Projectversion[] versions=db.getProjectVersions(vid);
			for (int i=0;i<versions.length;i++){
				Task[] versiontasks=db.getVersionTasks(versions[i].getId());
				for (int j=0;j<versiontasks.length;j++){
					selectedtaskids.add(versiontasks[j].getId());
				}
			}
		}
		//get the task history for each task selected above
		for (int i=0;i<selectedtaskids.size();i++){
			Tasknote[] taskhistory=
			db.getTaskHistory(selectedtaskids.elementAt(i));
			//add all task effort to the current effort (previously totaled)
			for (int j=0;j<taskhistory.length;j++){
				Integer e=taskhistory[j].getEffort();
				if (e==null||e.intValue()==0){
					continue;
				}
				Integer uid=taskhistory[j].getUserid();
				Hashtable empEff=(Hashtable)employees.get(uid);
				if (empEff==null){
					empEff = new Hashtable();
				}
				Integer current=(Integer)empEff.get("taskeffort");
				Integer newTotal = null;
				if (current==null){
					newTotal = e;
				}
				else{
					newTotal=new Integer(current.intValue()+e.intValue());
				}
				empEff.put("taskeffort",newTotal);
				employees.put(uid,empEff);
			}
		}
	}
	
	//finds all bug effort
	public void getBugEfforts(DbApi db,Hashtable employees,
	boolean restrict,Integer vid)throws Exception{
		//contains the id's of all selected bugs
		Vector selectedbugids=new Vector();
		if (restrict){
			Bug[] versionbugs=db.getVersionBugs(vid);
			for (int j=0;j<versionbugs.length;j++){
				selectedbugids.add(versionbugs[j].getId());
			}
		}
		else{
			Projectversion[] versions=db.getProjectVersions(vid);
			for (int i=0;i<versions.length;i++){
				Bug[] versionbugs=db.getVersionBugs(versions[i].getId());
				for (int j=0;j<versionbugs.length;j++){
					selectedbugids.add(versionbugs[j].getId());
				}
			}
		}
		//get the bug history for each bug selected above
		for (int i=0;i<selectedbugids.size();i++){
			Bugnote[] bughistory=
			db.getBugHistory((Integer)selectedbugids.elementAt(i));
			//add all bug effort to the current effort (previously totaled)
			for (int j=0;j<bughistory.length;j++){
				Integer e=bughistory[j].getFixing_time();
				if (e==null||e.intValue()==0){
					continue;
				}
				Integer uid=bughistory[j].getUserid();
				Hashtable empEff=(Hashtable)employees.get(uid);
				if (empEff==null){
					empEff = new Hashtable();
				}
				Integer current=(Integer)empEff.get("bugeffort");
				Integer newTotal = null;
				if (current==null){
					newTotal = e;
				}
				else{
					newTotal=new Integer(current.intValue()+e.intValue());
				}
				empEff.put("bugeffort",newTotal);
				employees.put(uid,empEff);
			}
		}
		
	}
}
