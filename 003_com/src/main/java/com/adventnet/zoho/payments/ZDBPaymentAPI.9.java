package com.adventnet.zoho.payments;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.domain.ZRClientPortalAPI;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ZDBImportSchedule;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRDBUserUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.sas.container.AppResources;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZDBPaymentAPI implements ZDBPricingConstants, ZDBPaymentErrorCodes, ZDBSecurityConstants, ConnectorConstants, ZDBIntegConstants, SQLQueryColConstants, ZDBMetaDataConstants, ZRSalesCRMProperties
{
    /**
     * Shared by all methods of this class. Used for failures that are logged and swallowed.
     */
    private static Logger logger = Logger.getLogger(ZDBPaymentAPI.class.getName());
    
	/**
	 * Deletes the requested users from ZDB users and users in charge.
	 * @param emailIds
	 * @param zuIds
	 * @param req
	 * @param userZUID
	 * @throws Exception
	 */
	public static void deleteUsers(ArrayList emailIds, ArrayList zuIds, ZDBRequest req,Long userZUID) throws Exception{
		deleteUsers(emailIds, zuIds, req, userZUID, null);
	}
	
	/**
	 * Deletes the requested users from ZDB users and users in charge.
	 * @param emailIds
	 * @param zuIds
	 * @param req
	 * @param userZUID
	 * @throws Exception
	 */
	public static void deleteUsers(ArrayList emailIds, ArrayList zuIds, ZDBRequest req,Long userZUID,String zaid) throws Exception{
	    String solutionZAID = ZASolutionUtil.getCurrentZASolution(req).getZAID();
	    deleteUsers(emailIds, zuIds, req, userZUID, zaid,solutionZAID);
	}
	
	/**
	 * Deletes the requested users from ZDB users and users in charge, pass solution ZAID if its not an app
	 * @param emailIds
	 * @param zuIds
	 * @param req
	 * @param userZUID
	 * @throws Exception
	 */
	public static void deleteUsers(ArrayList emailIds, ArrayList zuIds, ZDBRequest req,Long userZUID,String zaid, String solutionZAID) throws Exception
	{
		ArrayList<Long> dbList = ZDBUserDBDetails.getDBListForAnUser(userZUID);
		int activeUsers = 0; 
		// The owner is filtered out only in the default scope (null, "_ZOHO" or "-1").
		// Client-portal deletes keep the lists as given.
		if(zaid == null||"_ZOHO".equals(zaid)||"-1".equals(zaid))
			removeOwnerEmailIdsAndZuIds(emailIds,zuIds,userZUID);
		
		// A null zaid is queried as "-1". Any other value, including "_ZOHO", is passed through
		// unchanged.
		String zaIdCri = "-1";
		if(zaid!= null)
		{
			zaIdCri = zaid;
		}
		// These lists belong to the caller and are changed in place: owner entries may already be
		// gone, and the dummy entries added here stay in them after the call.
		if(dbList != null && (zuIds.size() > 0 || emailIds.size() > 0)) {
			 //To avoid syntax error when list is empty	
		    emailIds.add("DUMMY_EMAILID"); zuIds.add(-999L);
		    Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(userZUID,req);
		    String userStatusQuery = SQLQueryAPI.getSQLString("ZDBGetUserStatus",new Object[][]{{"OWNER_ZUID",userZUID},{"ZUIDS",zuIds},{"EMAILIDS",emailIds},{"ZAID",zaIdCri}});
		    ArrayList<Boolean> userStatus = (ArrayList)SQLQueryAPI.getAsList(userStatusQuery, 1, new RptSQLAdapter(zsoId.toString()));
		    
		    // activeUsers is a change to the shared-user count, not a total, so it drops by one
		    // for each matching user whose status is true.
		    for(int j=0;j<userStatus.size();j++)
		    {
		    	if(userStatus.get(j))
		    		activeUsers--;
		    }
		    
		    ZDBZIDUtil.addEmailIdsForZUIDs(zuIds, emailIds, req);
		    HashMap<String, Long> emailIdsAndZuidsMap = new HashMap<>();
			if(zaid != null){
				emailIdsAndZuidsMap = ZRClientPortalAPI.getZUIDsFromEmailIdsMap(emailIds, zaid, true);
			}else{
				emailIdsAndZuidsMap = ZDBZIDUtil.getZUIDsFromEmailIds(emailIds, true);
			}
			
		    boolean isIncludeSupportMailId = isSupportIdPresent(emailIds.toArray(),userZUID,req); 
			// The support address is added back so that deleting it does not lower the shared-user
			// count.
			if(isIncludeSupportMailId)
			{
				activeUsers++;		    	
			}
		    
		    for(int i=0;i<dbList.size();i++)
		    {
		    	Long dbId = dbList.get(i);
		    	for(int j=0;j<emailIds.size();j++)
		    	{
		    		String emailId = (String) emailIds.get(j);
		    		// Skip the dummy entry, which has no permissions to revoke.
		    		if(!emailId.equals("DUMMY_EMAILID"))
		    		{
		    			ZDBSecurityAPI.revokeSharedUserPermissions(emailId, dbId, req, emailIdsAndZuidsMap.get(emailId), zaid);		    			
		    		}
		    	}
		    }
			String deleteUserQuery = SQLQueryAPI.getSQLString("ZDBDeleteSharedUser",new Object[][]{{"OWNER_ZUID",userZUID},{"ZUIDS",zuIds},{"EMAILIDS",emailIds},{"ZAID",zaIdCri}});
			if(ZRDBUserUtil.isDBResourceLimitFeatureEnabled() && ZRDBUserUtil.isDbResourceMigrated(userZUID, req)){			
			    ZRDBUserUtil.removeDbUser(userZUID, emailIds, zaid);
			}
			// Service-org members are removed only after the transaction commits, so a rollback of
			// the delete below leaves them in place. The listener must be registered before the
			// update runs.
			ZDBPackageAccessUtil.addTransactionEndListener((committed, callBackData) -> {
			    	if(committed){
			    	    ZDBServiceOrgAPI.deleteMembersFromServiceOrg(zuIds, ZDBServiceOrgAPI.getIfZsoIdExist(userZUID,req),solutionZAID);
			    	}
				},
				null);
			SQLQueryAPI.executeUpdate(deleteUserQuery, new RptSQLAdapter(zsoId.toString()));	
			ZRResource.updateSharedUserCount(activeUsers, userZUID);
			ZDBPaymentCache.setPlanConfigModified(userZUID);
		}	
	}
	
	/**
	 * Rewrites both lists in place, dropping the owner and any duplicates while keeping first-seen
	 * order. Example: emails [a, b, a, owner] become [a, b], and ZUIDs [5, owner, 5] become [5].
	 * Email matching is exact and case-sensitive.
	 */
	public static void removeOwnerEmailIdsAndZuIds(ArrayList emailIds,ArrayList zuIds,Long ownerZUID) throws Exception
	{
		String[] ownerEmailIds = ZDBZIDUtil.getEmailIdsOfUserFromZUID(ownerZUID);
		ArrayList newEmailIds = new ArrayList();
		for(int i=0,j=emailIds.size();i<j;i++)
		{
			String emailId = (String) emailIds.get(i);
			boolean ownerMailIdPresent =  false;
			for(String ownerEmailId : ownerEmailIds)
			{
				if(emailId.equals(ownerEmailId))
				{
					ownerMailIdPresent = true;
					break;
				}
			}
			if(!ownerMailIdPresent && !newEmailIds.contains(emailId))	
			{
				newEmailIds.add(emailId);
			}
		}
		emailIds.clear();
		emailIds.addAll(newEmailIds);
		
		ArrayList newZUIDs = new ArrayList();
		for(int i=0,j=zuIds.size();i<j;i++)
		{
			Long zuId = (Long) zuIds.get(i);
			if(!zuId.equals(ownerZUID) && !newZUIDs.contains(zuId))	
			{
				newZUIDs.add(zuId);
			}
		}
		zuIds.clear();
		zuIds.addAll(newZUIDs);
	}
	
	/**
	 * Get Active User Count
	 * @throws Exception
	 */
	public static int getActiveUserCount(long userZUID, String[] emailIds,ZDBRequest request) throws Exception
	{
		return getActiveUserCount(userZUID, emailIds, request, null);
	}
	
	/**
	 * Get Active User Count
	 * @throws Exception
	 */
	public static int getActiveUserCount(long userZUID, String[] emailIds,ZDBRequest request, String zaId) throws Exception
	{
		int activeUsrCount = 0;
		UserPlanConfig upConf= ZDBPaymentCache.getUserPlanLimits(userZUID, request);
		HashMap<String,ArrayList<String>>  zaIdVsUserList = upConf.activeUsers;
		// Users are cached per client-portal id, and the default scope is stored under "-1". An
		// email given twice in emailIds is counted twice.
		zaId = (zaId == null || "_ZOHO".equals(zaId))? "-1" :zaId;
		ArrayList<String> userList = (zaIdVsUserList.get(zaId));
		// An empty or missing list for this scope gives 0, whatever emails are passed.
		if(userList != null && userList.size() > 0)
		{
		    for(int i=0; i < emailIds.length;i++)
		    {
		    	if(userList.contains(emailIds[i]))
		    		activeUsrCount++;
		    }
		    return activeUsrCount;
		}
		else 
		{
			return 0;
		}
	}
	
 	/**
	 * Checks whether Suport Mail Id is present in deleting user list or not
	 * @param emailIds
	 * @return
	 */
	private static boolean isSupportIdPresent(Object[] emailIds, Long userZUID, ZDBRequest req) throws Exception
	{
		boolean suppordIdFlag = false;
		
		suppordIdFlag = supportIdInList(emailIds, req);
		if(suppordIdFlag)
		{
			return getSupportMailStatus(userZUID,req);	    	
		}
		else
		{
			return false;	    	
		}
	}

	public static boolean getSupportMailStatus(long userZUID,ZDBRequest req) throws Exception{
		// The dummy ZUID keeps the ZUIDS list in the status query non-empty, because only the
		// support address is being looked up.
		ArrayList dummyArrayLst = new ArrayList();
		dummyArrayLst.add(-999L);
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(userZUID,req);
		
		String zaIdCri = "-1";
		String[] supportIds = {ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req)};
		String userStatusQuery = SQLQueryAPI.getSQLString("ZDBGetUserStatus",new Object[][]{{"OWNER_ZUID",userZUID},{"ZUIDS",dummyArrayLst},{"EMAILIDS",supportIds},{"ZAID",zaIdCri}});
		Object supportIdStatus = SQLQueryAPI.getFirstValue(userStatusQuery,new RptSQLAdapter(String.valueOf(zsoId)));
		// A missing status row counts as inactive.
		if(supportIdStatus != null && (boolean) supportIdStatus){
			return true;
		}
		return false;
	}
	
	public static boolean supportIdInList(Object[] emailIds, ZDBRequest req)
	{
		for(int j=0;j<emailIds.length;j++)
		{
			// The match ignores case, unlike the owner filter in removeOwnerEmailIdsAndZuIds.
			if(((String) emailIds[j]).equalsIgnoreCase(ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req)))
			{
				return true;     	
			}
		}
		return false;
	}
	
	//Sets scheduled imports beyond the allowed count to no schedule and returns how many were over the limit
	private static int  deActivateAdditionalScheduledImports(ZDBRequest request, Long userZUID) throws Exception{
		
		ArrayList<Object[]> schObjList = getUserSchImportObjIds(userZUID);
		int deActSchCount = 0;
		int allowedCount = getAllowedNoOfScheduledImports(userZUID, request);
		// Zero is returned when there are no scheduled imports or when the count exactly equals
		// the allowance.
		if(schObjList == null || schObjList.size() == 0 || schObjList.size() == allowedCount){
			return 0;
		}
		Long[] tableObjIds = new Long[schObjList.size()];
		for (int i = 0; i < schObjList.size(); i++) {
			Object[] schObjDetails = schObjList.get(i);
			tableObjIds[i] = Long.parseLong((String) schObjDetails[0]);
		}

		// The excess is fixed here and returned as it is. The loop lowers its own copy only for
		// tables whose schedule type is found, so it stops once that many schedules have been set
		// to "none".
		int count = tableObjIds.length - allowedCount;
		deActSchCount = count;
		for (int i = 0; i < tableObjIds.length && count > 0; i++) {
			Long tableObjId = tableObjIds[i];
			if (ZDBImportSchedule.getScheduleType(tableObjId, "OBJID") != null) {
				ZDBImportSchedule.updateSchedule(tableObjId, "none", null, null, null);
				count--; //as active schedule to none schedule	
			}
		}
		 
		return deActSchCount;
	}
	
	/**
	 * Get the Planid from planList/planNumber.
	 * @param planNumber
	 * @return
	 * @throws Exception
	 */
	public static long getPlanId(int planNumber) throws Exception
	{
		switch(planNumber)
		{
			case   1    : return ZDBPaymentCache.getPlanId(0);
			case   2    : return ZDBPaymentCache.getPlanId(1);
			case   3    : return ZDBPaymentCache.getPlanId(2);
			case   4    : return ZDBPaymentCache.getPlanId(3);
			case   5    : return ZDBPaymentCache.getPlanId(4);
			case   6    : return ZDBPaymentCache.getPlanId(5);
			case   7    : return ZDBPaymentCache.getPlanId(6);
			case   8    : return ZDBPaymentCache.getPlanId(7);
			case   9    : return ZDBPaymentCache.getPlanId(8);
			case   10   : return ZDBPaymentCache.getPlanId(9);
			case   11   : return ZDBPaymentCache.getPlanId(10);
			case   12   : return ZDBPaymentCache.getPlanId(11);
			case   13   : return ZDBPaymentCache.getPlanId(12);
			case   14   : return ZDBPaymentCache.getPlanId(13);
			case   15   : return ZDBPaymentCache.getPlanId(14);
			case   16   : return ZDBPaymentCache.getPlanId(15);
			
			case   17   : return ZDBPaymentCache.getPlanId(16);
			case   18   : return ZDBPaymentCache.getPlanId(18);
			// Unknown plan numbers go to the invalid-plan-id error. The return below is reached
			// only if that call returns normally.
			default     : ZDBPaymentExceptionAPI.throwInvalidPlanId();//invalid plan id is thrown
		}	
		return 0L;
		
	}
	
	
	/**
	 * Get plan id index
	 * @param planId
	 * @return
	 * @throws Exception
	 */
	public static int getPlanIdIndex(long planId) throws Exception
	{
	    // The cache is refreshed first so that a newly added plan id can be found. The result is
	    // 1-based, and an unknown id also gives 1, the same as the first plan.
	    ZDBPaymentCache.updateZDBPlanCache();
		for(int i=0;i<ZDBPaymentCache.planIds.length;i++)
		{
			if(ZDBPaymentCache.planIds[i] == planId)
				return i+1;
		}
		return 1;
	}
	
	public static ArrayList<String> getDeactivatedUsers(long userZUID,ArrayList userList,boolean status) throws Exception
	{
		if(userList == null || userList.isEmpty())
		{
			return new ArrayList<String>();
		}
		
	    Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(userZUID);
	    Object[] segregatedList = getValidZUIDAndEmailIdList(userList);
	    ArrayList<String> emailIds = (ArrayList)segregatedList[0];
	    ArrayList<Long> zuIds = (ArrayList)segregatedList[1];
		
		String userQry =  SQLQueryAPI.getSQLString("ZDBGetUsersByStatus",new Object[][]{{"OWNER_ZUID",userZUID},{"EMAILIDS",emailIds},{"ZUIDS",zuIds},{"STATUS",status}});
		ArrayList<Object[]> userStatusRS = SQLQueryAPI.getAsListOfArray(userQry, new RptSQLAdapter(String.valueOf(zsoId)));
		ArrayList<String> userEmails = ZDBZIDUtil.setEmailIdsForZuids(userStatusRS, 0,1);
		
		return userEmails;
	}
	
	private static Object[] getValidZUIDAndEmailIdList(ArrayList userList) throws Exception
	{
		ArrayList<String> emailIdList = new ArrayList<String>();
		ArrayList<Long> zuIdList = new ArrayList<Long>();
		// Both lists start with a dummy entry so the status query's IN lists are never empty.
		emailIdList.add("DUMMY_EMAILID"); zuIdList.add(-999L);
		for(int i=0;i<userList.size();i++)
		{
			Object member = userList.get(i);
			// Longs are treated as ZUIDs and Strings as emails. Any other element type is dropped
			// without notice.
			if(member instanceof Long)
			{
				zuIdList.add((Long)member);
			}
			else if(member instanceof String)
			{
				emailIdList.add((String)member);
			}
		}
		Object[] zeList = {emailIdList,zuIdList};
		return zeList;
	}
	
	/**
	 * Sending Invite while Upgrading
	 */
	public static void sendInvitationMail(ZDBRequest req,String signature,boolean isNonRptUser) throws Exception{
		ZDBDomainMap dm =req.getDomainMap();
		// No invitation is sent on custom domains, or by a domain admin who is not a client-portal
		// admin.
		if(dm.isCustomDomain() || (ZDBDomainAPI.isDMAdmin(req) && !ZDBDomainAPI.isClientPortalAdmin(req))) {
			return;
		}
		String emailId = (String) req.getAttribute("EMAILID");
		String fromAddress = req.getEmailId();
		String sub = I18NAPI.get(req).f("zrpt.signup.invitemsg.signupsub",ZDBDomainAPI.getProductName(req));
		String body = I18NAPI.get(req).f("zrpt.signup.invitemsg.signupbody",emailId,req.getEmailId(),dm.getSignupURL(req,"inviteuser"),signature,ZDBDomainAPI.getProductName(req));
	    if(isNonRptUser){
	    	sub = I18NAPI.get(req).f("zrpt.signup.invitemsg.signinsub",ZDBDomainAPI.getProductName(req));
			body = I18NAPI.get(req).f("zrpt.signup.invitemsg.signinbody",emailId,req.getEmailId(),dm.getServerURL(req),signature,ZDBDomainAPI.getProductName(req));
	    }
		ZDBMailUtil.send(sub, body, emailId, fromAddress, fromAddress, true,false, null, "system_generated",dm.getDomainName(),req.getZSOID());
	}
	
	public static void updatePurchaseDataInMarketingDB(ZDBRequest req,long newUserPlan,long userZUID,String addons) throws Exception
	{
		// Any failure here is logged and swallowed, so the purchase flow carries on.
		try
		{
		Long marketingZsoId = ZDBServiceOrgAPI.getIfZsoIdExist(Long.parseLong(ZDBSecurityConstants.MARKETINGNAMESPACE));
		String planName = ZDBPaymentCache.getPlanName(newUserPlan);
		String profileID = getUserProfileId(userZUID, req);
		// Only accounts with profile "-1" or a trial profile are recorded, and only when signup
		// tracking is turned on.
		if((profileID.equalsIgnoreCase("-1")||(profileID.startsWith(TRIAL_PROFILEID_PREFIX))) && "true".equals(AppResources.getProperty("zdb.marketing.signuptracking")) ){
			String qrysStr = SQLQueryAPI.getSQLString("ZDBUpdateMarketingTableData",new Object[][]{{"PURCHASETIME",System.currentTimeMillis()},{"PLAN",planName},{"ADDONS",addons},{"ZUID",userZUID}});
			SQLQueryAPI.executeUpdate(qrysStr,new RptSQLAdapter(marketingZsoId.toString()));
		}
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO,"UPDATING MARKETINGDB FAILED: Updating the user's first purchase in marketing DB failed "+ex.getMessage());
		}
	}

	 public static void extendedSDPTrial(long zuid,ZDBRequest req) throws Exception
	    {
	        try
	        {
	            String date = getUserBillingDate(zuid, req);
	            // The billing date is read as "dd MMM yyyy" and the extended date comes back as
	            // "yyyy-MM-dd". The parse below relies on that output format.
	            String extendedDate = ZDBPaymentUtil.getExtendedTrialDate(date, "dd MMM yyyy", 15L, "yyyy-MM-dd");
	            ZDBStoreActions.extendedTrial(extendedDate, zuid,req);
	            
	            // The end date is stored as midnight of the extended date in the server's default
	            // time zone, in epoch milliseconds.
	            String sql = SQLQueryAPI.getSQLString("ZDBUpdateTrialUserStatus",new Object[][]{{"ZUID",zuid},{"STATUS",1},{"TRIAL_END_DATE",new SimpleDateFormat("yyyy-MM-dd").parse(extendedDate).getTime()}});
	            SQLQueryAPI.executeUpdate(sql,null);
	            ZDBUserProps.updateUserProp("sdp.trial.extended", "true", req);
	        }
	        catch (Exception ex)
	        {
	            RequestLogUtil.logException(req, ex, false);
	            ConnectorUtil.sendErrorToTeam("SDP Trial Extended : Failed",ZDBPaymentUtil.getSDPTrialExtendedFailMail(zuid, ex, req),req);
	            
	        }
	    }
	 
	 public static String getPaidAddOnProfileIDForTrialUserIfAny(long zuid,String profileId,ZDBRequest req) throws Exception
	 {
	     // Only trial profiles are swapped. Any other profile id is returned unchanged.
	     if(!profileId.startsWith(TRIAL_PROFILEID_PREFIX))
	     {
	         return profileId;
	     }
	     HashMap<Long, UserAddOnConfig> addOnPlanIdMap = getUserAddOnPlanIdMap(zuid, req);
	     if(addOnPlanIdMap!= null && !addOnPlanIdMap.isEmpty())
	     {
	        String paidProfileId = profileId;
            // The first add-on with a valid profile id wins. HashMap order is not fixed, so with
            // several valid add-ons the one picked can vary. If none is valid, the trial profile
            // is returned.
            for (Long addOnPlanId : addOnPlanIdMap.keySet()) 
            {
                String addOnProfileId = addOnPlanIdMap.get(addOnPlanId).userProfileId;
                if(isValidProfileId(addOnProfileId))
                {
                    paidProfileId =  addOnProfileId;
                    break;
                }
            }
            return paidProfileId;
          }
	     return profileId;
	 }
	 
	 public static Map<String,Object> getCurrentPlanDetails(final Long zuid,ZDBRequest req) throws Exception 
	 {	
	    String addOnDet = ZDBPaymentAPI.getUserAddOnsAsString(zuid, req, false);
	    String cntrDets = ZDBPaymentAPI.getUserConnectors(zuid, req);
	    String billingDate = ZDBPaymentAPI.getUserBillingDate(zuid, req);
		long crtdTime = ZDBZIDUtil.getUserRegTime(zuid);
		String crtdTimeStr = ZDBPaymentUtil.getReportsCreatedDateString(crtdTime);
	    String planName = ZDBPaymentAPI.getUserPlanName(zuid, req);
	    String paymentDet = ZDBPaymentAPI.getUserPaymentDetails(zuid, req);
	    final boolean isTrialUser = ZDBTrialUser.isTrialUser(zuid, req);
	    return new HashMap<String, Object>() 
		{
	    	// The anonymous HashMap subclass is Serializable, hence the explicit serialVersionUID.
	    	private static final long serialVersionUID = 1L;
		
			{
		    	put("USERPLAN", planName);
		        put("ADDONS", addOnDet);
		        put("CONNECTORS", cntrDets);
		        put("BILLINGDATE", billingDate);
		        put("ACC_CREATEDON",crtdTimeStr);	
		        put("PAYMENTDETAILS", paymentDet);
		        put("ISTRIAL", isTrialUser);
			}
		};
	 }
	 
	 public static String getUserPaymentMode(Long userZUID) throws Exception
	{
	 	Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(userZUID);
	    String paymentMode = (String)SQLQueryAPI.getFirstValue("ZRGetUserPaymentMode",new Object[][]{{"ZUID",userZUID}},new RptSQLAdapter(zsoId.toString()));
	    // Users with no recorded payment mode get "None" instead of null.
	    return (paymentMode == null)?"None":paymentMode;
	}
}
