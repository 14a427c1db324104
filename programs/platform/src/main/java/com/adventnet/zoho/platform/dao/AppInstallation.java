/*
 * Installation helpers for a creator account: clearing the evaluation status of every web
 * application, collecting the workspaces linked to an owner and to that space's super admin, and
 * granting an app owner developer access within the user plan limit. The developer check reads the
 * cached persistence to decide whether the owner is already a user. An existing user is
 * reactivated if needed. Otherwise the plan's user limit decides between returning "UPGRADE" and
 * creating or updating the MyUsers row. Results reach callers as the strings "ADD", "UPGRADE" or
 * "". Failures are logged instead of thrown, except when the owner's bean lookup fails.
 */
package com.adventnet.zoho.platform.dao;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.security.AppCreatorAuthUtil;
import com.adventnet.appcreator.user.CreatorUser;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.BusinessUtil;
import com.adventnet.appcreator.util.ShareUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.zoho.creator.cassandra.cql.DeveloperWorkspaces;
import com.zoho.creator.edit.util.ServiceUtil;
import com.zoho.creator.pricing.Limit;
import com.zoho.creator.pricing.UpdatePlanImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Lazily created singleton. It holds no per-call state, so every method works only on its
 * arguments and the stores it looks up.
 */
public class AppInstallation {

	private static AppInstallation install = null;
	private static final Logger LOGGER = Logger.getLogger(AppInstallation.class.getName());

	
	public static AppInstallation getInstance() {
		if (install == null) {
			install = new AppInstallation();
		}
		return install;
	}
	
	/**
	 * The UpdateQuery has no criteria, so it sets EVALUATION_STATUS to 0 on every WebApplication
	 * row in the user's store.
	 */
	public void upgradeEvalApps(String loginUser) throws DataAccessException{
		Persistence pers = AppCreatorUtil.getPersistence(loginUser);
		UpdateQuery uq=new UpdateQueryImpl("WebApplication");
		uq.setUpdateColumn("EVALUATION_STATUS", 0);
		pers.update(uq);
	}
	
	
	/**
	 * Maps workspace ids to names for both the owner and the space's super admin. A null owner
	 * falls back to the Zoho space id.
	 */
	public HashMap<Long, String> getMyWorkSpaceActiveUsers(String owner){
		String superAdminZuid = "";
		if(owner==null)
			owner = AppCreatorUtil.getZohoSpaceId().toString();
		try{
			// A failure to find the bean or the super admin id is logged and rethrown unchecked,
			// so the caller gets no map.
			ZohoCreatorBean zohoCreatorBean =  (ZohoCreatorBean)BeanUtil.lookup("ZohoCreatorBeanST",owner);
			superAdminZuid = String.valueOf(zohoCreatorBean.getSuperAdminZuid());
		}
		catch(Exception e){							
			LOGGER.log(Level.SEVERE, "Error While getMyWorkSpaceActiveUsers: "+superAdminZuid,e);
			throw new RuntimeException(e);
		}
		HashMap<Long, String> workspaceActiveUsersMap = new HashMap<>();
		try{
			
			DeveloperWorkspaces developerWorkspace = new DeveloperWorkspaces(Long.parseLong(owner));
			DeveloperWorkspaces developerWorkspaceSpaceId = new DeveloperWorkspaces(Long.parseLong(superAdminZuid));
			JSONObject json = developerWorkspace.getWorkspaceDetails();
			JSONObject jsonSpId = developerWorkspaceSpaceId.getWorkspaceDetails();
			// Keys are parsed as Long. Entries from the super admin loop come later, so they
			// overwrite any same id from the owner's workspaces.
			Iterator<String> iterator = json.keys();

			while(iterator.hasNext()) {

				String workspaceZID = iterator.next();
				String workspaceName = String.valueOf(json.get(workspaceZID));
				workspaceActiveUsersMap.put(Long.parseLong(workspaceZID), workspaceName);

			}
			Iterator<String> iteratorSpId = jsonSpId.keys();

			while(iteratorSpId.hasNext()) {

				String workspaceZID = iteratorSpId.next();
				String workspaceName = String.valueOf(jsonSpId.get(workspaceZID));
				workspaceActiveUsersMap.put(Long.parseLong(workspaceZID), workspaceName);

			}
		}catch (Exception e) {
			// A failure here is only logged, so the caller may get a partly filled or empty map.
			LOGGER.log(Level.SEVERE, "Exception",e);
		}

		return workspaceActiveUsersMap;
	}
	
	/**
	 * Returns "ADD" when the owner is already a user or is added now, "UPGRADE" when the plan has
	 * no free user slot, and "" when adding or any earlier step fails.
	 */
	public String isDeveloper(String appownername, Long loginUserId) {
		String loginUser = loginUserId+"";
		String msg = "";
		try{
			Persistence pers = AppCreatorUtil.getPersistence();
			SelectQuery selQuery = new SelectQueryImpl(new Table("MyUsers"));
			selQuery.addSelectColumn(new Column("MyUsers","*"));
			Criteria cc = new Criteria(new Column("MyUsers","EMAIL_ID"),appownername,0);
			selQuery.setCriteria(cc);

			//if the user is already a developer - only reactivate if needed
			DataObject dobj = AppCreatorUtil.getCachedPer().get(selQuery);
			if(dobj.getRow("MyUsers") != null){
				DataObject usersObject = pers.get(selQuery);			
				Row row = usersObject.getRow("MyUsers");
				String userRole = (String)row.get("CREATE_PERM");
				if(userRole.equals("InActive")){
					BusinessUtil.changePermission(loginUser, appownername, "Active");
				}			
				msg = "ADD";
				return msg;
			}
			//if developer slot is not available ask to upgrade
			ZohoCreatorBean zohoBean = AppCreatorUtil.getZohoCreatorBean(loginUser);
			// Counts the user being added. Example: 4 active users give 5, and with a plan maximum
			// of 5 the result is "UPGRADE". A maximum of -1 skips this check.
			long totalPlanUsers = UpdatePlanImpl.getInstance(loginUser).getMaxLimit(Limit.USERS);
			int totalExistingUsers = zohoBean.getActiveUserCount()+1;
			if(totalExistingUsers==0){totalExistingUsers++;}
			if( totalPlanUsers != -1 && totalExistingUsers >= totalPlanUsers ){
				msg = "UPGRADE";
				return msg;
			}

			//add the user permission here
			msg = "ADD";
			// msg is already "ADD", but a failed addUser makes the method return "" instead.
			try{
				AppCreatorAuthUtil.addUser(appownername, loginUser, "Active");
				return msg;
			}
			catch(Exception ze){
				LOGGER.log(Level.SEVERE, "Error:: ", ze);
			}
			return "";
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Error:: ", e);
			return msg;
		}
	}
	
	/**
	 * Like the email variant, but it matches the owner by ZUID and writes the MyUsers row itself.
	 * It also adds the owner to the login user's workspace apps after both "ADD" and "UPGRADE".
	 */
	public String isDeveloper(Long appownerzuid, String appowneremail, Long loginUserId) {
		String loginUser = loginUserId + "";
        
        String msg = "";
        try {
            Persistence pers = AppCreatorUtil.getPersistence();
            SelectQuery selQuery = new SelectQueryImpl(new Table("MyUsers"));
            selQuery.addSelectColumn(new Column("MyUsers", "*"));
            Criteria cc = new Criteria(new Column("MyUsers", "ZUID"), appownerzuid, 0);
            String appownername = AppCreatorUtil.getScreenNameFromZuid(appownerzuid);
            selQuery.setCriteria(cc);

            //if the user is already a developer - only reactivate if needed
            DataObject dobj = AppCreatorUtil.getCachedPer().get(selQuery);
            if(dobj.getRow("MyUsers") != null) {
                DataObject usersObject = pers.get(selQuery);
                Row row = usersObject.getRow("MyUsers");
                String userRole = (String)row.get("CREATE_PERM");
                if(userRole.equals("InActive")){
                    BusinessUtil.changePermission(loginUser, appownername, "Active");
                }           
                msg = "ADD";
            } else {
                //if developer slot is not available ask to upgrade
                ZohoCreatorBean zohoBean = AppCreatorUtil.getZohoCreatorBean(loginUser);
                long totalPlanUsers = UpdatePlanImpl.getInstance(loginUser).getMaxLimit(Limit.USERS);
                // Adds one for the new user, then compares against the plan maximum. A maximum of
                // -1 means no limit is checked.
                int totalExistingUsers = zohoBean.getActiveUserCount() + 1;
                if(totalExistingUsers == 0){totalExistingUsers++;}
                if (totalPlanUsers != -1 && totalExistingUsers >= totalPlanUsers) {
                    msg = "UPGRADE";
                } else {
                    //add the user permission here
                    msg = "ADD";
                    try{
                        // Here the row is read from and saved to the login user's store. The
                        // earlier check used the default store.
                        Persistence persistence = AppCreatorUtil.getPersistence(loginUser);
                        Criteria cri = new Criteria(new Column("MyUsers", "ZUID"), appownerzuid, 0);
                        DataObject dob = persistence.get("MyUsers", cri);
                        Row myUserRow = dob.getRow("MyUsers");

                        CreatorUser user = CreatorUser.getUserByZuid(appownerzuid);
                        // A new row gets role "3", Active status and permission, and the current
                        // service constant written in hexadecimal. For example, 10 becomes "a". An
                        // existing row keeps its SERVICES and SERVICE_STATUS values.
                        if(myUserRow == null) {
                        	myUserRow = new Row("MyUsers");
                        	myUserRow.set("ZUID", appownerzuid);
                        	if (user != null) {
                                myUserRow.set("FIRST_NAME", user.getFirstName());
                                myUserRow.set("LAST_NAME", user.getLastName());
                        	}
                        	myUserRow.set("EMAIL_ID", appowneremail);
                        	myUserRow.set("USER_NAME", appownername);
                        	myUserRow.set("STATUS", "Active");
                        	myUserRow.set("CREATE_PERM", "Active");
                        	myUserRow.set("ROLE","3");
                        	myUserRow.set("SERVICES", Integer.toString(ServiceUtil.getCurrentServiceConstant(), 16));
                        	myUserRow.set("SERVICE_STATUS", Integer.toString(ServiceUtil.getCurrentServiceConstant(), 16));
                        	dob.addRow(myUserRow);
                        } else {
                            myUserRow.set("USER_NAME", appownername);
                            if (user != null) {
                                myUserRow.set("FIRST_NAME", user.getFirstName());
                                myUserRow.set("LAST_NAME", user.getLastName());
                            }
                            myUserRow.set("STATUS", "Active");
                            myUserRow.set("CREATE_PERM", "Active");
                            myUserRow.set("ROLE","3");
                            myUserRow.set("EMAIL_ID", appowneremail);
                            dob.updateRow(myUserRow);
                        }
                        // When the login user has a service organisation, the owner's membership
                        // there is synced with the row's ZUID, role and status.
                        if(SpaceUtil.isServiceOrgExists(Long.parseLong(loginUser))){
                            SpaceUtil.addOrUpdateServiceOrgMember(
                                    Long.valueOf(Long.parseLong(loginUser)), 
                                    Long.valueOf(Long.parseLong(String.valueOf(myUserRow.get("ZUID")))), 
                                    Integer.parseInt(String.valueOf(myUserRow.get("ROLE"))), 
                                    String.valueOf(myUserRow.get("STATUS")));
                        }
                        persistence.update(dob);
                    } catch(Exception ze){
                        LOGGER.log(Level.SEVERE, "Error:: ", ze);
                        return "";
                    }
                }
            }
            // Runs after both "ADD" and "UPGRADE". If this step throws, the outer catch still
            // returns the msg set before it.
            ShareUtil.addToWorkSpaceApps(loginUser, String.valueOf(appownerzuid), "Active");
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, "Error:: ", e);
        }
        return msg;
	}
	
}
