package com.adventnet.zoho.payments;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.domain.ZRClientPortalAPI;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRDBUserUtil;
import com.adventnet.zoho.db.snapshot.ZRSnapshotUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.reports.alert.AlertUtil;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.servicenow.SNowDBInfo;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.plugin.PluginActions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;

public class ZDBPaymentAPI implements ZDBPricingConstants, ZDBPaymentErrorCodes, ZDBSecurityConstants, ConnectorConstants, ZDBIntegConstants, SQLQueryColConstants, ZDBMetaDataConstants,ZRSalesCRMProperties
{

	private static Logger logger = Logger.getLogger(ZDBPaymentAPI.class.getName());



	/**
	 * Counts how many of the given entries would become new active users and calls the over-limit
	 * handler once the plan's free slots run out. Each entry must be "email###domainId", where
	 * domain "-1" is the primary domain; an entry without "###" fails on the split.
	 */
	public static boolean checkUserCountForDomain(String [] emailIds, boolean throwException, ZDBRequest request, Long zuId, boolean isDBOwner) throws Exception
	{

		ZDBDomainMap dm = request.getDomainMap();
		
		int allowedUsrCnt = getAllowedNoOfSharedUsers(zuId,request);

		int currentUsrCnt = (Integer)ZDBPaymentAPI.getExistingUserDBDetails(2, zuId);
		
		// Free slots, e.g. 10 allowed and 8 current leaves 2, so the third new entry reaches the
		// over-limit branch.
		int allowedActiveUsers = allowedUsrCnt-currentUsrCnt;
		
		ArrayList<String> stObj = new ArrayList();
		ArrayList<Long> szObj = new ArrayList();
		ArrayList<Object[]> userStatusList =  ZDBPaymentAPI.getAllSharedUsersStatus(zuId, "", "", -999L);
		HashMap<String,Object[]> zaIdVsUserLists = new HashMap<String, Object[]>();
		Object [] userInfo1 = new Object[2];
		userInfo1[0] = stObj;
		userInfo1[1] = szObj;
		// Key "-1" holds active users of the primary domain. Other domains get their own email and
		// ZUID lists below.
		zaIdVsUserLists.put("-1", userInfo1);
		for(Object[] userObj : userStatusList){
			String zaId = (String)userObj[3];
			if(!zaId.equals("-1")){
				Object[] userInfo = zaIdVsUserLists.get(zaId);
				ArrayList emailList = new ArrayList();
				ArrayList zuIdList = new ArrayList();

				if(userInfo == null){
					userInfo = new Object[2];
					userInfo[0] = emailList;
					userInfo[1] = zuIdList;
					zaIdVsUserLists.put(zaId, userInfo);
				}else{
					emailList = (ArrayList)userInfo[0];
					zuIdList = (ArrayList)userInfo[1];
				}
				emailList.add((String)userObj[0]);
				zuIdList.add((Long)userObj[2]);
			}else{
				stObj.add((String)userObj[0]);
				szObj.add((Long)userObj[2]);
			}
		}
		HashMap zuidsUserList = new HashMap();
		HashMap<String, String[]> enteredUsersMap = ZDBSecurityAPI.getDomainVsUsersList(emailIds, request);
		if(enteredUsersMap != null){
			String[] zEmailIds = enteredUsersMap.get("_ZOHO");
			zuidsUserList = ZDBZIDUtil.getZUIDsFromEmailIds(zEmailIds, true);
		}
		for(int i=0;i<emailIds.length;i++){
			String emailIdInfo = emailIds[i];
			String [] emailIdInfoArr = emailIdInfo.split("###");
			String emailId = emailIdInfoArr[0];
			String domainId = emailIdInfoArr[1];
			Long userZUID = null;
			if(domainId.equals("-1")){
				userZUID = (Long)zuidsUserList.get(emailId);
			}else{
				userZUID = ZRClientPortalAPI.getZUIDFromEmailId(emailId, domainId);
			}
			// A domain with no active users gets empty lists, so every entry for it counts as new.
			Object[] userInfo = (Object[])zaIdVsUserLists.get(domainId);
			ArrayList<Long> szObj1 = new ArrayList();
			ArrayList<String> stObj1 = new ArrayList();
			if(userInfo != null){
				szObj1 = (ArrayList)userInfo[1];
				stObj1 = (ArrayList)userInfo[0];
			}

			emailId = emailId.toLowerCase();

			// ZUID -10 is never matched here, so such entries are only recognized by email below.
			if(userZUID != -10L && szObj1.contains(userZUID)){
				continue;
			}
			// Users already active in that domain and the support mail id take no slot.
			if(ZDBGeneralUtil.containsElementIgnoreCase(stObj1, emailId) || emailId.equalsIgnoreCase(ZDBDomainAPI.getDefaultInst(request).getSupportMailId(request))){
				continue;
			}
			if(allowedActiveUsers < 1){
				if(isDBOwner && !dm.isCustomDomain()){
					ZDBPaymentExceptionAPI.throwUsrCountExceeded(allowedUsrCnt,request);
				}else{
					ZDBPaymentExceptionAPI.throwUsrCountExceededForSharedUsr(allowedUsrCnt, request);
				}
			}
			// Only a new user reaches this point, so each one uses exactly one slot.
			allowedActiveUsers--;
		}
		return true;
	}
	
	public static int modifySharedUserStatus(ArrayList<String> emailIdList,ArrayList<Long> zuIdList,boolean activate, Long zuId, ZDBRequest req) throws Exception{
		return modifySharedUserStatus(emailIdList, zuIdList, activate, zuId, req,null);
	}
	
	public static int modifySharedUserStatus(ArrayList<String> emailIdList,ArrayList<Long> zuIdList,boolean activate, Long zuId, ZDBRequest req,String zaId) throws Exception{
		return modifySharedUserStatus(emailIdList, zuIdList, activate, zuId, req, zaId, false);
	}
	
    /**
     * Appends placeholder entries to the caller's lists, so those lists come back changed. Returns
     * the raw updated row count, while the shared-user count is adjusted by a signed delta.
     */
    @SuppressWarnings("unchecked")
	public static int modifySharedUserStatus(ArrayList<String> emailIdList,ArrayList<Long> zuIdList,boolean activate, Long zuId, ZDBRequest req,String zaId, boolean skipActivateStatusUpdate) throws Exception
	{	
    	// Placeholder entries so the lists passed to the queries are never empty
    	emailIdList.add("DUMMY_EMAILID");
    	zuIdList.add(-999L);
    	// On an on-premise upgrade the owner is removed from the lists so the update query leaves
    	// the owner's own row alone. The owner is added back after the update.
    	if(ZDBUtil.IS_ONPREMISE_BUILD && req.getAttribute("isUpgrade") != null){
    		emailIdList.remove(ZDBZIDUtil.getEmailIdFromZUID(zuId.longValue()));
    		zuIdList.remove(zuId);
    	}
		
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId,req);
		
		String zaIdCri = ZDBSecurityAPI.getZAIDCriteria("ZAID", zaId,false);
		
		String modifyUserStatus = SQLQueryAPI.getSQLString("ZDBUpdateSharedUserStatus", new Object[][]{{"OWNER_ZUID",zuId},{"EMAILIDS",emailIdList},{"ZUIDS",zuIdList},{"STATUS",activate},{"ZAID",zaId == null?"-1":zaId}});
		
		logger.log(Level.INFO, "Modify user status query : {0}", new Object[]{modifyUserStatus});
		
		int noOfUsers =  SQLQueryAPI.executeUpdate(modifyUserStatus, new RptSQLAdapter(zsoId.toString()));
		
		// A matched support id row does not count toward the shared-user total.
		int noOfUsers1 = ZDBPaymentAPI.supportIdInList(emailIdList.toArray(),req) ? noOfUsers-1 : noOfUsers;
		
		ArrayList dbIds = ZDBUserDBDetails.getDBListForAnUser(zuId);

		// Deactivation gives a negative delta, e.g. 3 rows deactivated becomes -3 for
		// updateSharedUserCount.
		noOfUsers1 = !activate ? noOfUsers1*-1 : noOfUsers1;
		
		if(ZDBUtil.IS_ONPREMISE_BUILD && req.getAttribute("isUpgrade") != null){
			emailIdList.add(ZDBZIDUtil.getEmailIdFromZUID(zuId.longValue()));
			zuIdList.add(zuId);
		}
		
		// A size above 1 means the list holds more than the placeholder.
		if(emailIdList.size()>1 || zuIdList.size()>1)
		{
			if(dbIds!=null && dbIds.size()>0){
				
				// For a migrated owner with the resource-limit feature on, activation goes only
				// through ZRDBUserUtil, and skipActivateStatusUpdate skips even that. Deactivation
				// still falls through to the share-info update below.
				if(ZRDBUserUtil.isDBResourceLimitFeatureEnabled() && activate &&  ZRDBUserUtil.isDbResourceMigrated(zuId, req)) {
					if(!skipActivateStatusUpdate){
						ZRDBUserUtil.activateUsers(zuId, emailIdList, zuIdList, zaId, req);
					}
				} else {
					if(ZRDBUserUtil.isDBResourceLimitFeatureEnabled() && !activate &&  ZRDBUserUtil.isDbResourceMigrated(zuId, req)) {
						ZRDBUserUtil.deactivateUsers(zuId, emailIdList, zuIdList, zaId);
					}
					
					String delShareInfoQry = SQLQueryAPI.getSQLString("ZDBModifySharedUsersStatus", new Object[][]{{"EMAILIDS",emailIdList},{"ZUIDS",zuIdList},{"STATUS",activate},{"DBIDS",dbIds},{"ZAID_CRITERIA",zaIdCri}});
					SQLQueryAPI.executeUpdate(delShareInfoQry,new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
					
					//Mark the databases shared with these users as modified
					if(!ZRDBUserUtil.isDBResourceLimitFeatureEnabled() && !ZRDBUserUtil.isDbResourceMigrated(zuId, req)) {
						String query = SQLQueryAPI.getSQLString("ZDBGetAllDbIdsOfUser", new Object[][]{{"USER_ZUID",zuIdList},{"EMAILIDS",emailIdList},{"OWNER_ZUID",zuId}});
						ArrayList sharedDbIds = SQLQueryAPI.getAsListOfArray(query,new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
						Long[] sharedDbIdsArray = new Long[sharedDbIds.size()];
						for (int i = 0; i < sharedDbIds.size(); i++) {
							sharedDbIdsArray[i] = ((Long) ((Object[])sharedDbIds.get(i))[0]).longValue();
						}
						ZDBCacheAPI.setDBConfigModified(sharedDbIdsArray);
					}
				}
			}
		}
		String solutionZAID = ZASolutionUtil.getCurrentZASolution(req).getZAID();
		ZDBServiceOrgAPI.updateMemberStatus(zuIdList,zsoId,activate,solutionZAID);
		
		ZRResource.updateSharedUserCount(noOfUsers1, zuId);
		
		//to clear the cache
		ZDBPaymentCache.setPlanConfigModified(zuId);
		
		return noOfUsers;
	}
    
    public static int modifyMailSchStatus(ArrayList<Long> mailSchList,ArrayList<Long> zuIdList,boolean activate, Long zuId, ZDBRequest req) throws Exception
	{
		
		// Returns a negative count when disabling, so callers can use it directly as a delta.
		int noOfMailSch=  ZDBSchedulerUtil.bulkScheduleEnableOrDisable(mailSchList,activate);
		
		noOfMailSch = !activate ? noOfMailSch*-1 : noOfMailSch;
		
		return noOfMailSch;

	}
    
    /**
	* This method checks for the user count and deActivate the users for a channel that has exceeded the limit
	*
	* @return the user count returned by the last status change
	**/    
    private static int deActivateAdditionalUsersForAPlanChange(ZDBRequest request, Long zuId) throws Exception{
    	
    	UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
    	HashMap<String, ArrayList<String>> zaIdVsuserList = upConf.activeUsers;
    	String[] zaIDsForUser=  ZRClientPortalAPI.getDomainIdsForAdmin(zuId);
    	// One extra slot for the primary domain "-1". With no admin domains this is a one-element
    	// array holding only "-1".
    	String[] actualZAIDsForUser = new String[zaIDsForUser.length+1];
    	if(zaIDsForUser.length > 0){
    		System.arraycopy(zaIDsForUser, 0, actualZAIDsForUser, 0, zaIDsForUser.length);
    		actualZAIDsForUser[actualZAIDsForUser.length-1] = "-1";
    	}else{
    		actualZAIDsForUser[0] = "-1";
    	}
    	int allowedUserCount = upConf.sharedUserCount;
    	List primaryAndSecEmails = Arrays.asList(ZDBZIDUtil.getEmailIdsOfUserFromZUID(zuId.longValue(), request, true));
    	String zrSupMailId = ZDBDomainAPI.getDefaultInst(request).getSupportMailId(request);
    	ArrayList<String> allUserList = new ArrayList<String>();
    	for(String zaId : actualZAIDsForUser){
    		zaId = zaId == null ? "-1" : zaId;
    		ArrayList<String> userListForZAID = zaIdVsuserList.get(zaId);
    		if(userListForZAID != null && userListForZAID.size() > 0){
    			allUserList.addAll(userListForZAID);
    		}
    	}
        	
    	int noOfModUsers = 0 ;
    	int actualUsersToBeRemoved = 0;
    	// Excess is counted across all domains together, e.g. 12 active with 10 allowed removes 2.
    	if(allUserList.size() > allowedUserCount){
    		actualUsersToBeRemoved = allUserList.size() - allowedUserCount;
    		for(String zaId : actualZAIDsForUser){
    			if(actualUsersToBeRemoved > 0){
    				ArrayList<String> userList = zaIdVsuserList.get(zaId);
    				if(userList != null && userList.size() > 0){
    					// This changes the list taken from upConf.activeUsers in place, so the
    					// owner's own ids and the support id are never picked.
    					if(zaId.equals("-1") || ZDBDomainAPI.getDomainMapFromZAID(zaId).isPluginDomain()){
    						//for the primary or a plugin domain, exclude the owner's primary and secondary email ids and the support id
    						userList.removeAll(primaryAndSecEmails);
    						userList.remove(zrSupMailId);
    					}
    					int count = actualUsersToBeRemoved;
    					if(userList.size() < actualUsersToBeRemoved){
    						count = userList.size();
    					}
    					ArrayList<String> toBeDeActivatedUsers = new ArrayList<String>();
    					// Users are taken from the end of the list, at most as many as the domain
    					// has left.
    					for(int k=0,l=userList.size()-1;k<count;k++,l--){
    						toBeDeActivatedUsers.add(userList.get(l));
    					}
    					if(toBeDeActivatedUsers.size() > 0){
    						if(zaId.equals("-1")){
    							noOfModUsers = modifySharedUserStatus(toBeDeActivatedUsers,ZDBZIDUtil.getZUIDsFromEmailIds(toBeDeActivatedUsers),false, zuId, request);
    						}else{
    							noOfModUsers = modifySharedUserStatus(toBeDeActivatedUsers,ZRClientPortalAPI.getZUIDsFromEmailIds(toBeDeActivatedUsers, zaId),false, zuId, request, zaId);
    						}
    					}
    					// The next domain only removes what is still over the limit after this
    					// domain's updated row count.
    					actualUsersToBeRemoved -= noOfModUsers;
    				}
    			}
    		}
    	}
    	return noOfModUsers;
	}
    
    /**
	* This method checks for the mail schedule count and deActivate the additional mail schedules which has exceeded the limit
	**/ 
    private static int deActivateAdditionalMailSchForAPlanChange(ZDBRequest request, Long zuId) throws Exception{
    	
    	UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
    	ArrayList mailSchList = upConf.activeMailSch;
    	
    	int allowedMailSchCount = upConf.mailSchCount;
    	
    	int noOfModMailSch = 0;
    	
    	// Unlike users, schedules are taken from the start of the list.
    	if(mailSchList.size() > allowedMailSchCount){
    		int count = mailSchList.size() - allowedMailSchCount;
    		ArrayList<Long> toBeDeActivatedSch = new ArrayList<Long>();
        	for(int k=0;k<count;k++){
        		toBeDeActivatedSch.add((Long)mailSchList.get(k));
        	}
        	
        	noOfModMailSch = modifyMailSchStatus(toBeDeActivatedSch, new ArrayList<Long>(), false, zuId, request);
    	}
    	
    	return noOfModMailSch;
    }
    
    private static int deActivateAdditionalAlertSchForAPlanChange(ZDBRequest request, Long zuId) throws Exception{
    	
    	UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
    	ArrayList alertSchList = upConf.activeAlertSch;
    	
    	int allowedAlertSchCount = upConf.alertSchCount;
    	
    	int noOfModAlertSch = 0;
    	
    	if(alertSchList.size() > allowedAlertSchCount){
    		// The first count alerts in activeAlertSch are passed on for the status change.
    		int count = alertSchList.size() - allowedAlertSchCount;
    		JSONArray toBeDeActivatedSch = new JSONArray();
        	for(int k=0;k<count;k++){
        		toBeDeActivatedSch.put(alertSchList.get(k));
        	}
        	
        	noOfModAlertSch = AlertUtil.changeAlertStatus(null, toBeDeActivatedSch, 2, request,true);
    	}
    	
    	return noOfModAlertSch;
    }
    
    private static int deActivateAdditionalSnapshotSchForAPlanChange(ZDBRequest request, Long zuId) throws Exception{
    	UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
    	ArrayList snapshotSchList = upConf.activeSnapshotSch;
    	
    	int allowedSnapshotSchCount = upConf.snapshotSchCount;
    	
    	int noOfModSnapshotSch = 0;
    	
    	if(snapshotSchList.size() > allowedSnapshotSchCount){
    		int count = snapshotSchList.size() - allowedSnapshotSchCount;
    		JSONArray toBeDeActivatedSch = new JSONArray();
        	for(int k=0;k<count;k++){
        		toBeDeActivatedSch.put(snapshotSchList.get(k));
        	}
        	
        	ZRSnapshotUtil.doSnapshotActions(request, toBeDeActivatedSch, 2, true, true);
        	// Returns the negative number of snapshots submitted, not a count reported by
        	// doSnapshotActions.
        	noOfModSnapshotSch = toBeDeActivatedSch.length()*-1;
    	}
    	
    	return noOfModSnapshotSch;
    }

  //remove multiple dbowners if any
	@SuppressWarnings("unchecked")
	private static void deActivateMultipleDBOwners( ZDBRequest request,Long zuId) throws Exception{
		String qry = SQLQueryAPI.getSQLString("ZDBGetAdminUsersForAUser", new Object[][] {{"OWNER_ZUID", zuId}});
        ArrayList<Object[]> dbaDetails = SQLQueryAPI.getAsListOfArray(qry,null);
		ArrayList<String> dbOwnerEmailIds = new ArrayList<String>();
        ArrayList dbOwnerZUIDs = new ArrayList();
        // Placeholders let a size above 1 mean that at least one admin was found.
        dbOwnerEmailIds.add("DUMMY_EMAILID");
        dbOwnerZUIDs.add(-999L);
        Long[] dbIds = new Long[dbaDetails.size()];
        for(int i=0;i<dbaDetails.size();i++){
        	Object[] dbaInfo = dbaDetails.get(i);
        	dbIds[i] = (Long)dbaInfo[0];
        	String email = (String)dbaInfo[1];
        	long adminZuId = (Long)dbaInfo[2];
        	// ZUID -10 marks an admin known only by email.
        	if(adminZuId != -10){
        		if(!dbOwnerZUIDs.contains(adminZuId)){
        			dbOwnerZUIDs.add(adminZuId);
        		}
        	}else{
        		if(!dbOwnerEmailIds.contains(email)){
        			dbOwnerEmailIds.add(email);
        		}
        	}
        }
        // Runs only when the owner has at least one admin other than the placeholders.
        if(dbOwnerEmailIds.size() > 1 || dbOwnerZUIDs.size() > 1){
        	Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId,request);
        	
            qry = SQLQueryAPI.getSQLString("ZDBDelAdminUsersForAUser", new Object[][] {{"OWNER_ZUID", zuId},{"EMAILIDS",dbOwnerEmailIds},{"ZUIDS",dbOwnerZUIDs}});
            SQLQueryAPI.executeUpdate(qry, new RptSQLAdapter(zsoId.toString()));
            
            Long[] objIds = ZDBSecurityAPI.getAdminUserObjIds(dbOwnerZUIDs, zuId);
            // Ownership is handed over before the admins' permissions are removed.
            ZDBSecurityAPI.checkAndchangeOwnershipToAdmin(objIds, request);
            
            SQLQueryAPI.executeUpdate("ZDBRemoveUserPermsForAUser", new Object[][] {{"OWNER_ZUID", zuId},{"EMAILIDS",dbOwnerEmailIds},{"ZUIDS",dbOwnerZUIDs}}, new RptSQLAdapter(zsoId.toString()));
            SQLQueryAPI.executeUpdate("ZDBUpdateSharedByEntriesDeletedDBOwners", new Object[][] {{"ZUID", zuId},{"DBIDS",Arrays.asList(dbIds)},{"REMOVED_DBOWNER_ZUIDS",dbOwnerZUIDs}}, new RptSQLAdapter(zsoId.toString()), true);
            ZDBCacheAPI.setDBConfigModified(dbIds);
            // A failure to update the plugin role is only logged and does not undo the database
            // changes above.
            try{
                ZDBDomainMap dm = ZDBDomainAPI.getDomainMapFromZAID(ZDBZIDUtil.getIamUser(zuId).getZaid());
                if(dm.isPluginDomain() && ((Integer) dm.domainMap.get("DMTYPE")).intValue() == 0){     //Plugin
                   String sql = SQLQueryAPI.getSQLString("fetchDetailsForContacts", new Object[][]{{"INSTANCE" ,String.valueOf(dm.domainMap.get("INSTANCE"))}});
                   Object[] pluginData = SQLQueryAPI.getFirstResultAsArray(sql, null);
                   long conndbindoid = Long.parseLong(String.valueOf(pluginData[1]));
                   PluginActions.updatePluginUserRole(new SNowDBInfo(conndbindoid), "REMOVEDBOWNER", String.join(",", dbOwnerEmailIds));
                }
            }catch(Exception e){
               logger.log(Level.INFO, "Exception in updating role for plugin.");
            }
        }
	}
}
