/*
 * Decides whether an app owner can be added as a user under the logged-in account and, when the
 * plan allows, adds them; it also clears the evaluation status of web applications. Both
 * isDeveloper variants follow the same path. An owner already present in MyUsers yields "ADD" at
 * once. Otherwise the plan's USERS limit is compared with the active user count plus one, giving
 * either "ADD" with an insert or "UPGRADE". The email variant hands the insert to
 * AppCreatorAuthUtil, while the ZUID variant builds or updates the MyUsers row itself and mirrors
 * it into the service organisation when one exists.
 */
package com.adventnet.zoho.platform.dao;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.security.AppCreatorAuthUtil;
import com.adventnet.appcreator.user.CreatorUser;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.zoho.creator.pricing.Limit;
import com.zoho.creator.pricing.UpdatePlanImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AppInstallation {
    /**
     * Created by getInstance on its first call and returned on every later call; the class holds
     * no other instance state.
     */
    private static AppInstallation install  =  null;

    private static final Logger LOGGER = Logger.getLogger(AppInstallation.class.getName());

    public static AppInstallation getInstance() {
    	LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] AppInstallation getInstance");
        if(install == null) {
            install =  new AppInstallation();
        }
        return install;
    }

    /**
     * Sets EVALUATION_STATUS to 0 through the login user's persistence; no criteria is attached,
     * so every WebApplication row that persistence reaches is updated. Failures surface as
     * DataAccessException.
     */
    public void upgradeEvalApps(String loginUser) throws DataAccessException {
    	LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] AppInstallation upgradeEvalApps");
        Persistence pers = AppCreatorUtil.getPersistence(loginUser);
        UpdateQuery uq = new UpdateQueryImpl("WebApplication");
        uq.setUpdateColumn("EVALUATION_STATUS", 0);
        pers.update(uq);
    }

    /**
     * Returns "ADD" when the owner, matched by email, is or becomes a MyUsers member, and
     * "UPGRADE" when the plan has no room. Returns "" when adding fails or when any other
     * exception is caught and logged.
     */
    public String isDeveloper(String appownername, Long loginUserId) {
    	LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] AppInstallation isDeveloper");
        String loginUser = loginUserId+"";
        String msg = "";
        try {
            Persistence pers = AppCreatorUtil.getPersistence();
            SelectQuery selQuery = new SelectQueryImpl(new Table("MyUsers"));
            selQuery.addSelectColumn(new Column("MyUsers","*"));
            Criteria cc = new Criteria(new Column("MyUsers","EMAIL_ID"), appownername, 0);
            selQuery.setCriteria(cc);
            // Existence is checked against the cached persistence, and a match skips the plan
            // check entirely.
            DataObject dobj = AppCreatorUtil.getCachedPer().get(selQuery);
            if(dobj.getRow("MyUsers") != null) {
                DataObject usersObject = pers.get(selQuery);
                usersObject.getRow("MyUsers");
                msg = "ADD";
            }
            else {
                ZohoCreatorBean zohoBean = AppCreatorUtil.getZohoCreatorBean(loginUser);
                long totalPlanUsers = UpdatePlanImpl.getInstance(loginUser).getMaxLimit(Limit.USERS);
                // The +1 counts the user about to be added. With 4 active users and a limit of 10,
                // 5 < 10 gives ADD; with a limit of 5, 5 < 5 is false and gives UPGRADE.
                int totalExistingUsers = zohoBean.getActiveUserCount()+1;
                // Only reached when getActiveUserCount returns -1; the count is then raised to 1.
                if(totalExistingUsers == 0) {
                    totalExistingUsers++;
                }
                // a plan limit of -1 places no limit on the number of users
                if(totalPlanUsers == -1 || totalExistingUsers < totalPlanUsers) {
                    msg = "ADD";
                    try {
                        AppCreatorAuthUtil.addUser(appownername, loginUser, "Active");
                    }
                    catch (Exception ze){
                    	LOGGER.log(Level.SEVERE, "Error:: ",ze);
                    	return "";
                    }
                }
                else {
                    msg = "UPGRADE";
                }
            }
        }
        catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "Error:: ",e);
        }
        return msg ;
    }

    /**
     * Makes the same decision as the email variant, but the owner is matched by ZUID and the
     * MyUsers row is written here, through the login user's persistence, instead of by
     * AppCreatorAuthUtil.
     */
    public String isDeveloper(Long appownerzuid,String appowneremail, Long loginUserId) {
    	LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE log] AppInstallation isDeveloper");
        String loginUser = loginUserId+"";
        String msg = "";
        try {
            Persistence pers = AppCreatorUtil.getPersistence();
            SelectQuery selQuery = new SelectQueryImpl(new Table("MyUsers"));
            selQuery.addSelectColumn(new Column("MyUsers","*"));
            Criteria cc = new Criteria(new Column("MyUsers","ZUID"), appownerzuid, 0);
            // Resolved before the lookup because the screen name is written into USER_NAME on both
            // the insert and the update path.
            String appownername = AppCreatorUtil.getScreenNameFromZuid(appownerzuid);
            selQuery.setCriteria(cc);
            DataObject dobj = AppCreatorUtil.getCachedPer().get(selQuery);
            if(dobj.getRow("MyUsers") != null) {
                DataObject usersObject = pers.get(selQuery);
                usersObject.getRow("MyUsers");
                msg = "ADD";
            }
            else {
                ZohoCreatorBean zohoBean = AppCreatorUtil.getZohoCreatorBean(loginUser);
                long totalPlanUsers = UpdatePlanImpl.getInstance(loginUser).getMaxLimit(Limit.USERS);
                int totalExistingUsers = zohoBean.getActiveUserCount()+1;
                if(totalExistingUsers == 0) {
                    totalExistingUsers++;
                }
                // a plan limit of -1 places no limit on the number of users
                if(totalPlanUsers == -1 || totalExistingUsers < totalPlanUsers) {
                    msg = "ADD";
                    try {
                    		Persistence persistence = AppCreatorUtil.getPersistence(loginUser);
                    	    Criteria cri = new Criteria(new Column("MyUsers", "ZUID"), appownerzuid, 0);
                    	    DataObject dob = persistence.get("MyUsers", cri);
                    	    Row myUserRow = dob.getRow("MyUsers");
                    	    CreatorUser user = CreatorUser.getUserByZuid(appownerzuid);
                    	    // No row exists for this ZUID yet, so a new Active row with ROLE "3"
                    	    // is built. REGISTRY_ID is set only here, from the login user's bean,
                    	    // so existing rows keep theirs. Names are copied only when CreatorUser
                    	    // resolves the ZUID.
                    	    if (myUserRow == null) {
                    	    	myUserRow = new Row("MyUsers");
                    	    	myUserRow.set("ZUID", appownerzuid);
                                if(user!=null){
                                    myUserRow.set("FIRST_NAME", user.getFirstName());
                                    myUserRow.set("LAST_NAME", user.getLastName());
                                }
                    	    	myUserRow.set("EMAIL_ID",appowneremail);
                    	    	myUserRow.set("USER_NAME", appownername);
                    	    	myUserRow.set("STATUS", "Active");
                    	    	myUserRow.set("ROLE", "3");
                    	    	myUserRow.set("REGISTRY_ID", zohoBean.getUserRegistryId());
                    	    	dob.addRow(myUserRow);
                    	    }
                    	    else {
                    	    	myUserRow.set("USER_NAME", appownername);
                                if(user!=null){
                                    myUserRow.set("FIRST_NAME", user.getFirstName());
                                    myUserRow.set("LAST_NAME", user.getLastName());
                                }
                    	    	myUserRow.set("STATUS", "Active");
                    	    	myUserRow.set("ROLE", "3");
                    	    	myUserRow.set("EMAIL_ID", appowneremail);
                    	    	dob.updateRow(myUserRow);
                    	    }
                            // The service-org mirror reads ZUID, ROLE and STATUS back from the row
                            // and runs before persistence.update, so it is applied even if the
                            // later database write throws. A non-numeric loginUser (e.g. a null id
                            // rendered as "null") throws here and the method returns "".
                            if (SpaceUtil.isServiceOrgExists(Long.parseLong(loginUser))) {
                                SpaceUtil.addOrUpdateServiceOrgMember(Long.valueOf(Long.parseLong(loginUser)), Long.valueOf(Long.parseLong(String.valueOf(myUserRow.get("ZUID")))), Integer.parseInt(String.valueOf(myUserRow.get("ROLE"))), String.valueOf(myUserRow.get("STATUS"))); 
                            } 			
                    	    persistence.update(dob);
                    }
                    catch (Exception ze){
                    	LOGGER.log(Level.SEVERE, "Error:: ",ze);
                    	return "";
                    }
                }
                else {
                    msg = "UPGRADE";
                }
            }
        }
        catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "Error:: ",e);
        }
        return msg ;
    }
}
