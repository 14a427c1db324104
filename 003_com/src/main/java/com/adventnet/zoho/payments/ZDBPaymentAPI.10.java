package com.adventnet.zoho.payments;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRDefaultUserHandler;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.db.zserviceinteg.ZServiceIntegUtil;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.auditlog.ZRAuditRule;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ConnectorPricing;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.sas.container.AppResources;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.commons.lang.StringUtils;

public class ZDBPaymentAPI implements ZDBPricingConstants,ZDBPaymentErrorCodes,ZDBSecurityConstants,
													ConnectorConstants, ZDBIntegConstants, SQLQueryColConstants,
													ZDBMetaDataConstants, ZRSalesCRMProperties
{
	private static Logger logger = Logger.getLogger(ZDBPaymentAPI.class.getName());
	
	/**
	 * Updates the paymentMode value of the corresponding user.
	 * @param paymentMode
	 * @throws Exception 
	 */
	public static void updateUserPaymentMode(String paymentMode, Long zuId) throws Exception
	{
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		// "NONE" is stored as the text "NULL". A null paymentMode throws here.
		paymentMode = paymentMode.equals("NONE") ? "NULL" : paymentMode;
		
		SQLQueryAPI.executeUpdate("ZRUpdateUserPaymentMode", new Object[][]{
				{"PAYMENTMODE", paymentMode},
				{"USER_ZUID", zuId}
				}, new RptSQLAdapter(zsoId.toString()));
	}

	   /**
	    * Extends the trial duration for the given user. 
	    * @param req
	    * @throws ZDBException
	    */
	   public static void extendTrial(long zuId, ZDBRequest req) throws Exception
	   {
	         try{
	            // Index 2 of the trial user details is used as the target plan id and index 0 as
	            // the expiry time.
	            long targetPlanId = (Long)ZDBTrialUser.getTrialUserDetails(zuId, req)[2];
				long trialPlanId = ZDBPaymentCache.getTrialPlanId(targetPlanId);
	            // Read the current plan before trialPlanForUser switches it, so FROMPLAN names the
	            // plan the user had before the extension.
	            long userPlanId = getUserPlanId(zuId,req);
	           
	            boolean isFirstSignIn = false;
				boolean isTrial = true;
				ZDBStoreActions.trialPlanForUser(zuId, trialPlanId, req, isFirstSignIn);
	            ZDBPaymentCache.getUserPlanLimits(zuId, req); 
	            String fromPlanName = ZDBPaymentCache.getPlanName(userPlanId);
	            String toPlanName = ZDBPaymentCache.getPlanName(targetPlanId);
	            req.setAttribute("FROMPLAN", fromPlanName);
	            req.setAttribute("TOPLAN", toPlanName);
	            ArrayList<ConnectorPricing> cpList = new ArrayList<ConnectorPricing>();
	            ConnectorPricing connPric = new ConnectorPricing(req,zuId,fromPlanName,toPlanName,false,false,null,targetPlanId);
	            cpList.add(connPric);
	            ConnectorPricing.storeInUserNamespace(zuId,cpList);
				// Set only after every step above succeeded; any failure goes to the catch and
				// leaves this flag unset.
				ZDBUserProps.updateUserProp("TRIAL_EXTENDED","1", zuId,req);
	         }
	         catch(Exception e)
	         {
					// The original exception is only logged and mailed; callers see just
					// TRIAL_EXTENSION_FAILED.
					RequestLogUtil.logException(req, e, false);
					ConnectorUtil.sendErrorToTeam("Extending the trial is failed",ZDBPaymentUtil.getTrialExtendedFailMail(zuId, e, req), req);
					throw new ZDBException(ZDBCommonErrorCodes.TRIAL_EXTENSION_FAILED);
	         }
	   }
	   public static void addEntryInExtendedTrialUserInfo(ZDBRequest req){
		   // Any failure here is logged at INFO and swallowed, so the caller never knows; if the
		   // insert ran but a later step failed, the row stays.
		   try{
			    Long marketingZsoId  = ZDBServiceOrgAPI.getIfZsoIdExist(Long.parseLong(MARKETINGNAMESPACE));
		   		long zuId = ZDBSecurityAPI.getZUID();
		   		// Users with any of the service integrations checked in thirtyDaysTrialNeeded get
		   		// 30 days; everyone else gets 15.
		   		int days = thirtyDaysTrialNeeded(zuId) ? 30 : 15; 
		   		String emailId = ZDBSecurityAPI.getEmailId();
		   		long expiredOn = (long)ZDBTrialUser.getTrialUserDetails(zuId, req)[0];
		   		long trialExtendedOn = System.currentTimeMillis();
		   		// Multiply as long: 30 * 86400000 = 2,592,000,000, which would overflow an int
		   		// (max 2,147,483,647) and give a negative expiry.
		   		long extendedTrialExpiry = trialExtendedOn + days * 86400000L;
		   		Timestamp expDate = new Timestamp(expiredOn);
		   		String plan = getUserPlanName(zuId,req);
		   		Long tableId = Long.parseLong(AppResources.getProperty("zr.marketing.extendedtrialusers.tableid"));
		   		String tableName = (String)SQLQueryAPI.getFirstValue("GetTableNameByTableID", new Object[][]{{"TABLE_ID", tableId }},new RptSQLAdapter(marketingZsoId.toString())); 
		   		// The order must match the columns AddTrialExtendedUser expects for this table.
		   		Object[] values = new Object[] {
		                ZDBMetaDataUtil.getZRUserTableUniqueIDGenerator(tableId).nextValue(), // No I18N
		                zuId,emailId,expiredOn,trialExtendedOn,extendedTrialExpiry,false,null,plan
		             };
		   		String query = SQLQueryAPI.getSQLString("AddTrialExtendedUser",
		                new Object[][] { {"TABLENAME", tableName}, {"VALUES", values}
		             });
		   		SQLQueryAPI.executeUpdate(query,new RptSQLAdapter(marketingZsoId.toString()));
		   		String country = ZDBZIDUtil.getUserCountry(emailId);
		   		String trialStartDate = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
		   		String userStatus = "Second Trial";
				ZDBSalesCRMUtil.addUserDetails(emailId, "Trial extended by the user from the UI", 3, zuId, country, ZDBGeneralUtil.getAnalyticsServerUrl(), null,null,null, trialStartDate, plan, userStatus, null);
		   		ZDBSalesCRMUtil.addNotes(emailId, "Trial extended from the user end", "Trial extended by the user from the UI on "+new Date());
		   }catch(Exception ex){
			   logger.log(Level.INFO,"Adding entry in extended trial users table failed."+ex.getMessage());
		   }
	   }
	   public static boolean thirtyDaysTrialNeeded(Long zuId) throws Exception {
			 
		   		// Any non-zero status counts as having the service.
		   		boolean isSDP = ZServiceIntegUtil.getZServiceStatus("sdp", zuId) != 0;
				boolean isSDPOnDemand = ZServiceIntegUtil.getZServiceStatus("sdpondemand", zuId) != 0;
				boolean isSCP = ZServiceIntegUtil.getZServiceStatus("scp", zuId) != 0;
				boolean isSDPMSP = ZServiceIntegUtil.getZServiceStatus("ZSDPMSP", zuId) != 0;
				return isSDP || isSDPOnDemand || isSCP || isSDPMSP;
			}
	   public static boolean canShowIfUserHasDatabase(Long zuId) throws Exception{
	       return ZDBMetaDataAPI.getDBsForUser(zuId).size() !=0;
	   }
	   
	   public static String getPaymentConfigAsJsonString(ZDBRequest req,Long zuId) throws Exception
	   {
		   UserPlanConfig upConf = null;
		   StringBuffer sb = new StringBuffer();
		   // A zsoId of -9753 takes the default-user path and skips the plan cache.
		   if(ZDBServiceOrgAPI.getIfZsoIdExist(zuId) == -9753L) {
			   return ZRDefaultUserHandler.getUserPlanLimitsForDefaultUser();
		   }else {
			   upConf = ZDBPaymentCache.getUserPlanLimits(zuId, req);
			   ZDBDomainMap dm = req.getDomainMap();
			   // Comma-separated fields in a fixed order: plan id, shared user count, profile id,
			   // row count, custom domain, VW user, engine type. Readers depend on the position.
			   sb.append(upConf.planId).append(",");
			   sb.append(upConf.sharedUserCount).append(",");
			   sb.append(upConf.userProfileId).append(",");
			   sb.append(upConf.userRowCount).append(",");
			   sb.append(dm.isCustomDomain()).append(",");
			   // False when the attribute is missing rather than failing.
			   sb.append(Boolean.TRUE.equals(req.getAttribute("IS_VW_USER"))).append(",");
			   sb.append(req.getAttribute("COLDB_ENGINE_TYPE"));
			   
		   }
		   return sb.toString();
	   }
	   
	   
	   public static boolean isAnalyticsTrial(Long zuId, Long trialPlanId) throws Exception
	   {
		   // Users who get the 30-day trial are never counted as an analytics trial.
		   if(thirtyDaysTrialNeeded(zuId)){
			   return false;
		   }else{
			   String trialPlanName = ZDBPaymentCache.getTrialPlanName(trialPlanId);
			   // The plan names must match exactly, including case.
			   if(trialPlanName.equals("Basic") || trialPlanName.equals("Standard") || trialPlanName.equals("Premium")){
				   return true;
			   }else{
				   return false;
			   }
		   }
	   }

       public static boolean isPaidPlanUser(ZDBRequest req) throws Exception
       {
             return isPaidPlanUser(req, req.getZUID());
       }

       public static boolean isPaidPlanUser(ZDBRequest req,Long userZuId) throws Exception
       {
             Long planId = getUserPlanId(userZuId,req);
             ArrayList<UserAddOnConfig> addOnsForUser = getUserAddOns(userZuId,req);
             // Paid means not on trial, on a plan other than getPlanId(0) or holding an add-on,
             // and not on getPlanId(6) or getPlanId(7).
             if(!ZDBTrialUser.isTrialUser(userZuId) && (planId != ZDBPaymentCache.getPlanId(0) || !addOnsForUser.isEmpty())&& (planId != ZDBPaymentCache.getPlanId(6)) && (planId != ZDBPaymentCache.getPlanId(7))) {
                       return true;
             }
             return false;
       }
       public static int activateUserFromAccountSettings(ZDBRequest req,String[] emailIds, String zuIdList) throws Exception
       {
    	   return activateUserFromAccountSettings(req,emailIds,zuIdList,false);   
       }
	   /**
		 * Activates the given shared users, per domain for client portal admins,
		 * and records them in the audit log when one is attached to the request.
		 * Returns the number of modified users.
		 * @param req
		 * @throws Exception
		 */
		public static int activateUserFromAccountSettings(ZDBRequest req,String[] emailIds, String zuIdList, boolean skipStatusUpdate) throws Exception
		{
			// Stays -1 when no domain had any users to modify. In the client portal path it holds
			// only the count from the last domain processed, not a total.
			int noOfModUsers = -1;
			Long zuId = ZDBSecurityAPI.getZUID();
			ZAActivityLogInfo activityLogInfo = null;
			ZRAuditRule auditRule = null;
			if(req.getAttribute("ACTIVITYLOGINFOOBJ") != null){
				activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
			}
			if(req.getAttribute("AUDITRULEOBJ") != null){
				auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
			}

			if(ZDBDomainAPI.isClientPortalAdmin(req)) {	
				HashMap<String, Object> domainVsEmailsForLog = new HashMap<>();
				HashMap<String, Object> domainVsZuidsForLog = new HashMap<>();
				List<String> zaIds = ZDBDomainAPI.getZAIDsForZuid(req.getZUID());
				// Also handle the users of the default domain.
				zaIds.add("_ZOHO");
				String[] zuIdsArr = ZDBParseUtil.splitString(zuIdList,",") ;
				HashMap<String,String[]> enteredUsersMap = ZDBSecurityAPI.getDomainVsUsersList(emailIds, req);
				HashMap<String,Long[]> enteredZUIDsMap = ZDBSecurityAPI.getDomainVsZUIDsList(zuIdsArr, req);
				for(String zaId : zaIds) {
					String[] emails = enteredUsersMap.get(zaId);
					Long[] zuIds = enteredZUIDsMap.get(zaId);

					ArrayList<Long> zuIdsList = new ArrayList<>();
					ArrayList<String> emailIdsList = new ArrayList<>();
					ZDBManageUsersUtil.addObjElementsToList(zuIds, zuIdsList);
					ZDBManageUsersUtil.addObjElementsToList(emails, emailIdsList);
					// The owner is removed only from the default domain's entries.
					if(zaId == null || "_ZOHO".equals(zaId) || "-1".equals(zaId)){
						removeOwnerEmailIdsAndZuIds(emailIdsList, zuIdsList,zuId);
					}
					ZDBZIDUtil.addEmailIdsForZUIDs(zuIdsList, emailIdsList, req);
					// From here emailIds also holds the emails resolved from the entered ZUIDs.
					emailIds = emailIdsList.toArray(new String[emailIdsList.size()]);


					// The limit is checked per domain before that domain's users are modified.
					ZDBManageUsersUtil.checkAndThrowIfUserExceeded(zuId, emailIds,req,zaId);
					if(zuIdsList.size() > 0 || emailIdsList.size() > 0) {
						if(zaId.equals("_ZOHO")) {
							noOfModUsers = modifySharedUserStatus(emailIdsList, zuIdsList,true,zuId,req,null,skipStatusUpdate);
						}
						else {
							noOfModUsers = modifySharedUserStatus(emailIdsList, zuIdsList,true,zuId,req,zaId,skipStatusUpdate);
						}

						// Audit log failures are only logged; the activation above is not undone.
						try{
							Long[] zuidsLongArr =  (Long[])zuIdsList.stream().toArray(Long[]::new);
							// Converts Long[] to String[]. An empty list gives one empty string,
							// not an empty array.
							String[] zuidsStrArr = StringUtils.join(zuidsLongArr, ",").split(",");
							// Uses the emails entered for this domain, not the list that has the
							// resolved ZUID emails added.
							ArrayList emailIdsNZuids = PricingAction.setEmailIdsAndZuids(req, emails, zuidsStrArr);
							// Log maps are keyed by domain name, with _ZOHO mapped to the default
							// domain's name.
							String domainName = zaId.equals("_ZOHO") ? ZDBSecurityAPI.getDefaultDomainName(req) : ZDBDomainAPI.getDomainMapFromZAID(zaId).getDomainName();
							domainVsEmailsForLog.put(domainName, emailIdsNZuids.get(0));
							domainVsZuidsForLog.put(domainName, emailIdsNZuids.get(1));
	
						}catch(Exception e){
							logger.log(Level.INFO,"Error occurred while setting emailids and zuids for audit log",e);
						}
					} 
				}
				if(activityLogInfo != null && auditRule != null){
					activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(),"EMAILIDS",domainVsEmailsForLog);
					activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(),"ZUIDS",domainVsZuidsForLog);
				}
			}
			else {
				Long[] zuIds = ZDBParseUtil.splitAsLongObj(zuIdList,",", "ZUIDS");
				ArrayList<Long> zuIdsList = new ArrayList<>();
				ArrayList<String> emailIdsList = new ArrayList<>();
				ZDBManageUsersUtil.addObjElementsToList(zuIds, zuIdsList);
				ZDBManageUsersUtil.addObjElementsToList(emailIds, emailIdsList);
				// Remove the owner before resolving ZUIDs to emails, so the owner is not counted
				// against the limit.
				removeOwnerEmailIdsAndZuIds(emailIdsList, zuIdsList,zuId);
				ZDBZIDUtil.addEmailIdsForZUIDs(zuIdsList, emailIdsList, req);
				emailIds = emailIdsList.toArray(new String[emailIdsList.size()]);
				// Fails if activating these users exceeds the plan's limit
				ZDBManageUsersUtil.checkAndThrowIfUserExceeded(zuId, emailIds,req);
			   noOfModUsers = modifySharedUserStatus(emailIdsList, zuIdsList,true,zuId,req,null,skipStatusUpdate);		
			   if(activityLogInfo != null && auditRule != null){
				   try{
					   String[] emailIdsArr = req.getParameterValues("EMAILIDS");
					   // The audit log is built from the raw request parameters, so it lists users
					   // as entered, including any that were removed above.
					   String[] zuIdsArr = ZDBParseUtil.splitString(req.getOptionalParameter("ZUIDS",10000),",");
						ArrayList emailIdsNZuids = PricingAction.setEmailIdsAndZuids(req, emailIdsArr, zuIdsArr);
						activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(),"EMAILIDS",emailIdsNZuids.get(0));
						activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(),"ZUIDS",emailIdsNZuids.get(1));
					}catch(Exception e){
						logger.log(Level.INFO,"Error occurred while setting emailids and zuids for audit log",e);
					}
			   }
			}
			
		   return noOfModUsers;	
		}
	
	
}
