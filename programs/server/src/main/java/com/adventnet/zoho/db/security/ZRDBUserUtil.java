/*
 * Keeps each workspace's user list and its per-workspace resource limits (rows, users, scheduled
 * mails, alerts, snapshots) in step with account-level user management and share-info records. The
 * public entry points take emails and a dbId and resolve the workspace owner's zuId. For client
 * portal owners they group the emails by domain, then call overloads that resolve user ids through
 * SQL templates run in the owner's zsoId namespace. Status changes write the user list table first
 * and the share-info namespace second, then flag the cached DBConfig as modified. Limit checks
 * compare DBConfig counts with allowed values, where -1 means no restriction. A one-time migration
 * copies share-info users into the user list, guarded by a workspace property and a user property.
 */
package com.adventnet.zoho.db.security;

import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.domain.ZRClientPortalAPI;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.snapshot.ZRSnapshotUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.payments.UserPlanConfig;
import com.adventnet.zoho.payments.ZDBManageUsersUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBPaymentUtil;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.payments.ZDBUserDBDetails;
import com.zoho.analytics.platform.ZASolution;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.db.zohoone.ZohoSuiteHandlerUtil;
import com.zoho.reports.alert.AlertUtil;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.auditlog.ZRAuditRule;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZRDBUserUtil implements ZDBSecurityErrorCodes,ZDBSecurityConstants,ZDBPricingConstants
{
	private static final Logger LOGGER = Logger.getLogger(ZRDBUserUtil.class.getName());

	//Column indexes of a database user list row
	public static final int ZRDBUSERLIST_EMAILID = 0;
	public static final int ZRDBUSERLIST_STATUS = 1;
	public static final int ZRDBUSERLIST_ZAID = 2;
	public static final int ZRDBUSERLIST_ID = 3;
	/**
	 * dbUserList and getActiveUserIdWithLimt index the rows of DBConfig.getDBUserList at these
	 * same positions with literal numbers, so these values must match that row layout.
	 */
	public static final int ZRDBUSERLIST_ZUID = 4;
	
	//Adding a user , if User has an account(ZUM) add user , else add User to ZP , Validates DB Limits
	public static void addDbUser(String[] emailIdArr, Long dbId, ZDBRequest req, String zdbAction) throws Exception
	{
		// The owner's zuId is resolved from the workspace rather than taken from the caller, so
		// the account-level add and the workspace add both run against the owner's account and
		// zsoId namespace.
		Long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId,req);
		// The test is on the workspace owner's zuId, so a portal owner's workspace is split by
		// domain even when another member makes the request.
		if(isClientPortalAdmin(req,dbId))
		{
    			HashMap<String, String[]> domainVsEmailsForLog = new HashMap<String, String[]>();
			// Only the portal branch checks for null; there a null array ends the call with
			// nothing added, logged or sent to contacts.
			if(emailIdArr == null)
			{
				return;
			}
	   		// Each key is either the main-domain key or a portal zaId, and it maps to the entered
	   		// emails that belong to that domain; empty groups are skipped below.
	   		HashMap<String, String[]> enteredUsersMap = ZDBSecurityAPI.getDomainVsUsersList(emailIdArr, req, zuId);
			for (String domainId : enteredUsersMap.keySet())
			{
				String[] users = enteredUsersMap.get(domainId);
				if(users != null && users.length > 0)
				{
					// Main-domain users go through the overloads without a zaId, which stand for
					// "-1", and are logged under the default domain name rather than under the
					// key.
					if(domainId.equals("_ZOHO"))
					{
						ZDBManageUsersUtil.addUsers(zuId, users, req, zdbAction);
						addDbUser(req, zuId, users, dbId);
						domainVsEmailsForLog.put(ZDBSecurityAPI.getDefaultDomainName(req), users);
					}
					else
					{
						// Portal users are added to the account and to the workspace under their
						// zaId; the zaId is then resolved to a domain name so the activity log
						// shows readable names.
						ZDBManageUsersUtil.addUsers(zuId, users, req, zdbAction, domainId);
						addDbUser(req, zuId, users, dbId, domainId );
						ZDBDomainMap dmObj = ZDBDomainAPI.getDomainMapFromZAID(domainId);
						domainVsEmailsForLog.put(dmObj.getDomainName(), users);
					}
				}
			}
			// Extra audit information is written only when an earlier step put the activity-log
			// object on the request; the audit rule object is read alongside it and is expected to
			// be present too.
			if(req.getAttribute("ACTIVITYLOGINFOOBJ") !=null)
            		{
                		ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
                		ZRAuditRule auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
                		activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "ZOHO_EMAILS", domainVsEmailsForLog);
            		}
		}
		else
		{
			ZDBManageUsersUtil.addUsers(zuId, emailIdArr, req, zdbAction);
	    		addDbUser(req, zuId, emailIdArr, dbId);
		}
		// Contacts are updated after the users have been written; a failure here is logged and
		// swallowed, so it does not turn a completed add into an error for the caller.
		try
		{
			// All entered emails are joined with commas into one value, whichever domain they were
			// grouped under.
			ZDBContactsAPI.addContacts(req, ZDBParseUtil.join(emailIdArr, ','));
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in adding zoho contacts",e );
		}
	}
	
	public static int addDbUser(ZDBRequest req, Long zuId, String[] emailIdArr, Long dbId) throws Exception
	{
		// "-1" selects the main-domain lookups in the overload below.
		return addDbUser(req, zuId, emailIdArr, dbId, "-1");
	}
	
	/**
	 * Returns 1 when at least one user was inserted or reactivated and 0 when nothing changed. The
	 * trusted-domain check runs for every email before any write. The user list rows are then
	 * compared with the cached workspace membership: accounts not yet in the workspace are
	 * inserted, and inactive members are reactivated, both within the free seats.
	 */
	public static int addDbUser(ZDBRequest req, Long zuId, String[] emailIdArr, Long dbId, String zaId) throws Exception
	{
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
		ArrayList<Object[]> emailIdList = ZDBPaymentUtil.convertArrayToList(emailIdArr);//No i18n
		boolean isWorkspaceCreator = ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req); 
		// Runs over the whole array before any write, so one rejected email stops the call with
		// nothing stored for any of the emails.
		for(int i=0; i< emailIdArr.length; i++)
		{
       		 	ZDBSecurityAPI.checkAndThrowIfNotTrustedDomainShare(emailIdArr[i], zsoId, isWorkspaceCreator);
		}

		// Each row holds [userId, account status], as read in the loop below.
		ArrayList<Object[]> idAndStatusFromZDBUserList = getUserIdAndStatusFromZDBUserList(zuId, emailIdList, zaId);
		ArrayList<Object[]> newSharedUsersList = new ArrayList<Object[]>(); 
		ArrayList<Long> toActiveIdList = new ArrayList<Long>();
		// Cached map of userId to active flag in this workspace; a missing key means the user is
		// not yet a member.
		Map<Long, Boolean> existingUserInDB = dbConf.getExistingUserInDbWithStatus();
		// Integer.MAX_VALUE stands for no cap; it stays there when limits are off for the
		// workspace or when all the users fit.
		int activeCount = Integer.MAX_VALUE;
		int activeUsrCount = getAlreadyActiveUsersInDB(req, zuId, emailIdList,dbId, zaId);
		// Emails that are already active members need no seat; for example 5 emails with 2 already
		// active give 3 to be activated.
		int toBeActivatedCount = emailIdList.size() - activeUsrCount;
	       	// When the cap applies, activeCount becomes the free seats. Example: allowed 10,
	       	// active 8 gives 2, so only the first two qualifying rows below are made active.
	       	if(isDBResourceLimitEnableForDb(zuId,dbId)){
				if(!isNewUsrAllowed(req,dbId,toBeActivatedCount,false))	
				{
					int allowedUsrCnt = dbConf.getAllowedNumberOfUsersInDB(req);
					int currentUsrCnt = dbConf.getActiveUsersInDB();
					activeCount = allowedUsrCnt - currentUsrCnt;
				}
	        }
		for(Object[] idAndStatus : idAndStatusFromZDBUserList)
		{
			// Not a member yet, so a new row [dbId, userId, status] is queued for the batch
			// insert.
			if(existingUserInDB.get(idAndStatus[0]) == null)//newUserCheck
			{
				//Add user
				
				Object[] insRow = new Object[3];
    				insRow[0] = dbId;
    				insRow[1] = idAndStatus[0];
				// New rows copy the account status only while seats remain. activeCount is
				// decremented for every new row, so with 2 seats and 3 new users the third is
				// inserted inactive.
				if(activeCount > 0)
				{
					insRow[2] = idAndStatus[1];
				}
				else{
					insRow[2] = (Boolean)false;
				}
				newSharedUsersList.add(insRow);
				activeCount--;
			}
			else
			{
       		                // An existing member is reactivated only if it is inactive in the
       		                // workspace, active in the account and a seat is left; active members
       		                // and account-inactive members are left as they are.
       		                Boolean status = existingUserInDB.get(idAndStatus[0]);
                                Boolean accountStatus = (Boolean)idAndStatus[1];
				
					//Activate user
				if(!status && accountStatus )
				{
					if(activeCount > 0)
					{
						toActiveIdList.add((Long)idAndStatus[0]);
						activeCount--;
					}
				}
			}
		}
	//add users by constructing sql
	//check already active user/ or new inactive user;
		if(newSharedUsersList.size() > 0 || toActiveIdList.size() >0)
		{
			// Reactivation writes the user list table first and then the share-info records for
			// the same ids and zaId.
			if(toActiveIdList.size() >0)
			{
				//activate user
				modifyDBUserStatus(zsoId, toActiveIdList, dbId, true, zaId);
				modifyZDBDBShareInfoStatus(zuId,toActiveIdList, dbId,zaId, true);
			}
			if(newSharedUsersList.size() > 0)
        		{
        	
				// All new rows go into a single batched insert built from the template.
				String sql = SQLQueryAPI.getSQLString("ZRDatabaseUserList_AddUser",new Object[][] {{"USERINFO",newSharedUsersList}});
        			SQLQueryAPI.execute(sql,new RptSQLAdapter(zsoId.toString()));
			}

				//Update data source time	
				ZDBCacheAPI.setDBConfigModified(dbId, req);
			return 1;
		}
		return 0;	
	}

	// Revoking permission for list of users from a workspace
	public static void removeDbUser(String[] emailIdArr, Long dbId, ZDBRequest req) throws Exception
	{
		Long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId,req);
		if(isClientPortalAdmin(req,dbId))
		{
			HashMap<String, String[]> domainVsEmailsForLog = new HashMap<String, String[]>();
			if(emailIdArr == null)
			{
				return;
			}
	   		HashMap<String, String[]> enteredUsersMap = ZDBSecurityAPI.getDomainVsUsersList(emailIdArr, req, zuId);
			for (String domainId : enteredUsersMap.keySet())
			{
				String[] users = enteredUsersMap.get(domainId);
				if(users != null && users.length > 0)
				{
					if(domainId.equals("_ZOHO"))
					{
						// Main-domain users are removed with zaId "-1"; portal users are removed
						// with their domain's zaId.
						removeDbUser(zuId ,users, "-1", dbId, req);
						domainVsEmailsForLog.put(ZDBSecurityAPI.getDefaultDomainName(req), users);
					}
					else
					{
						removeDbUser(zuId ,users, domainId, dbId, req);
						ZDBDomainMap dmObj = ZDBDomainAPI.getDomainMapFromZAID(domainId);
						domainVsEmailsForLog.put(dmObj.getDomainName(), users);
					}
				}
			}
			// Same audit handling as in addDbUser: written only when the activity-log object is on
			// the request.
			if(req.getAttribute("ACTIVITYLOGINFOOBJ") !=null)
            		{
                		ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
                		ZRAuditRule auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
                		activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "ZOHO_EMAILS", domainVsEmailsForLog);
            		}
		}
		else
		{
			// Non-portal workspaces treat every email as a main-domain user.
			removeDbUser(zuId, emailIdArr, "-1", dbId, req);
		}
	}

	// With byDomain the users are taken per client portal domain as above; without, all are users of the main domain
	public static void removeDbUser(String[] emailIdArr, Long dbId, ZDBRequest req, boolean byDomain) throws Exception
	{
		if(byDomain)
		{
			removeDbUser(emailIdArr, dbId, req);
		}
		else
		{
			// Skips the grouping and the audit log: every email is removed as a main-domain user.
			removeDbUser(ZDBZIDUtil.getZUIDFromDBId(dbId,req), emailIdArr, "-1", dbId, req);
		}
	}

	//Removing the given accounts from the workspace
	public static int removeDbUser(Long zuId, String[] emailIdArr, String zaId, Long dbId, ZDBRequest req) throws Exception
	{
		// Converts the array into the list form that the lookups and the revoke loop below expect.
		ArrayList<Object[]> emailIdList = ZDBPaymentUtil.convertArrayToList(emailIdArr);
		return removeDbUser(zuId, emailIdList, zaId, dbId, req);
        }
	
	/**
	 * Returns 0 on both paths, so the result does not show whether rows were removed. Throws
	 * before any delete if the owner or, for a DB admin member caller, a database owner is among
	 * the targets.
	 */
	public static int removeDbUser(Long zuId, ArrayList emailIdList, String zaId, Long dbId, ZDBRequest req) throws Exception//ArrayList of Object[]
	{
		// A null zaId is normalised to "-1" so the lookups take the main-domain path.
		zaId = zaId == null ? "-1" : zaId;
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);

                // The zuIds and the emails are both passed to the user id query, so users can be
                // matched by either.
                ArrayList<Long> zuIdList = getzuIdFromEmailId(emailIdList, zaId);
		ArrayList<Long> idFormZDBUserList = getUserIdFromZDBUserList(zuId, emailIdList, zuIdList, zaId);

		if(idFormZDBUserList.size() > 0)
		{
                        //Remove user and update change source
			String OwnerEmailId = ZDBZIDUtil.getEmailIdFromZUID(zuId);
			
			// The owner's own user id is looked up in the user list so that the owner can be
			// refused before anything is deleted.
			Long OwnerUserId = getUserIdFromEmailAndZuId(req, zuId, OwnerEmailId, zuId);
	         	if(idFormZDBUserList.contains(OwnerUserId))
	         	{
	         		throw new ZDBException(ACTION_CAN_NOT_PERFORM,new Object[]{"delete","Admin"},null);
	         	}
			// Throws if any target is a database owner of this workspace and the caller is a DB
			// admin member.
			checkAndThrowIfActionCannotPerformed(dbId, idFormZDBUserList, "delete", req);
			// Deletes rows only for this dbId, so the users stay in the user lists of other
			// workspaces.
			String sql = SQLQueryAPI.getSQLString("ZRDatabaseUserList_RemoveUserForDBWithUserId",new Object[][]{{"USERINFO",idFormZDBUserList},{"DBID",dbId}});
                        SQLQueryAPI.execute(sql,new RptSQLAdapter(zsoId.toString()));//Write remove user
			
			// "-1" goes back to null because the revoke calls below take a null zaId for the main
			// domain.
			zaId = "-1".equals(zaId) ? null : zaId;
			HashMap<String,Long> emailIdsAndZuidsMap ;
			if(zaId != null)
			{
				// Portal users resolve their zuIds through the portal API for the zaId;
				// main-domain users resolve through the bulk lookup.
				emailIdsAndZuidsMap = ZRClientPortalAPI.getZUIDsFromEmailIdsMap(emailIdList, zaId, true);
			}
			else
			{
				emailIdsAndZuidsMap = ZDBZIDUtil.getZUIDsFromEmailIds(emailIdList, true);
			}
			for(Object emailIdsObj : emailIdList)
			{
				String emailId = emailIdsObj.toString();
				// Permissions are revoked per email with the zuId resolved above, after the user
				// list rows are gone.
				ZDBSecurityAPI.revokeSharedUserPermissions(emailId, dbId, req, emailIdsAndZuidsMap.get(emailId), zaId);
			}
			return 0;
                }
                return 0;
        }

        //Removing users from the database user list of all shared workspaces
        public static int removeDbUser(Long zuId, ArrayList emailIdList, String zaId) throws Exception//ArrayList of Object[]
        {
		// A null zaId is normalised to "-1" before the lookups.
		zaId = zaId == null ? "-1" : zaId;

		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		
		ArrayList<Long> ZuIds = getzuIdFromEmailId(emailIdList, zaId);
                ArrayList<Long> idFormZDBUserList = getUserIdFromZDBUserList(zuId, emailIdList, ZuIds, zaId);
                
		// Returns 0 when no user id matches or when the users belong to no workspace.
		if(idFormZDBUserList.size() == 0 )
		{
			return 0;
		}
		
		// The affected workspaces are collected before the delete, so their cached configs can be
		// flagged once the rows are gone.
		ArrayList<Long> dbIds = getSharedDbIds(zsoId,idFormZDBUserList);
		
		if(dbIds.size() == 0)
		{
			return 0;
		}
		Long[] dbIdArr = dbIds.toArray(new Long[dbIds.size()]);
		
                if(idFormZDBUserList.size() > 0)
		{
                	//Remove user
			String sql = SQLQueryAPI.getSQLString("ZRDatabaseUserList_RemoveUser",new Object[][]{{"USERINFO",idFormZDBUserList}});
                        SQLQueryAPI.execute(sql,new RptSQLAdapter(zsoId.toString()));
                    	
			//Update change source
			ZDBCacheAPI.setDBConfigModified(dbIdArr);
			return 1;
                }
                return 0;
        }
	
	//Activating a User for DB share , Validate DB Limits
	public static void activateUsers(String[] emailIdArr, Long dbId, ZDBRequest req) throws Exception
	{
		Long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId,req);
		// Same per-domain grouping and audit logging as addDbUser and removeDbUser.
		if(isClientPortalAdmin(req,dbId))
		{
			HashMap<String, String[]> domainVsEmailsForLog = new HashMap<String, String[]>();
			if(emailIdArr == null)
			{
				return;
			}
	   		HashMap<String, String[]> enteredUsersMap = ZDBSecurityAPI.getDomainVsUsersList(emailIdArr, req, zuId);
			for (String domainId : enteredUsersMap.keySet())
			{
				String[] users = enteredUsersMap.get(domainId);
				if(users != null && users.length > 0)
				{
					if(domainId.equals("_ZOHO"))
					{
						activateUsers(zuId ,users, dbId, "-1", req);
						domainVsEmailsForLog.put(ZDBSecurityAPI.getDefaultDomainName(req), users);
					}
					else
					{
						activateUsers(zuId ,users, dbId, domainId, req);
						ZDBDomainMap dmObj = ZDBDomainAPI.getDomainMapFromZAID(domainId);
						domainVsEmailsForLog.put(dmObj.getDomainName(), users);
					}
				}
			}
			if(req.getAttribute("ACTIVITYLOGINFOOBJ") !=null)
            		{
                		ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
                		ZRAuditRule auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
                		activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "ZOHO_EMAILS", domainVsEmailsForLog);
            		}
		}
		else
		{
			activateUsers(zuId, emailIdArr, dbId, "-1", req);
		}
	}

	/**
	 * Returns 1 when some workspace members were reactivated and 0 otherwise. The order is: suite
	 * check, seat check, account check (which may reactivate accounts), second seat check on the
	 * exact ids, owner guard, then the writes to the user list table and to share info.
	 */
	public static int activateUsers(Long zuId, String[] emailIds, Long dbId, String zaId, ZDBRequest req) throws Exception//ArrayList of Object[]
	{
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		ArrayList<Object[]> emailIdList = ZDBPaymentUtil.convertArrayToList(emailIds);
		
		// Throws when the suite handler does not allow these users for the owner, before any limit
		// or account work.
		ZohoSuiteHandlerUtil.throwIfUserNotAllowedToAdd(zuId, emailIdList, req);
		// The limit is checked before any account is reactivated.
		if(isDBResourceLimitEnableForDb(zuId,dbId)){
			// Only ids that are already members of this workspace are counted, and of those only
			// the ones not yet active need seats.
			checkAndThrowIfDBUserExceededWithUserIds(zuId, getUnqSharedUserIdForDb(req, getUserIdFromZDBUserList(zuId, emailIdList, zaId), dbId), dbId, zaId, req);
		}
		// Returns members that are inactive in this workspace; when the caller is the owner and
		// not a DB admin, this step can also reactivate account-inactive users at account level.
		ArrayList<Long> newUserIds = checkEmailIdsAndThrowInactiveInAccount(req,zuId,emailIdList, dbId, zaId, zsoId);
		if(newUserIds.size() > 0)
		{
			//Check db user limit Exceed
			if(isDBResourceLimitEnableForDb(zuId,dbId)){
				// Re-checks the seats against the exact ids about to be activated, after the
				// account step.
				checkAndThrowIfDBUserExceededWithUserIds(zuId,newUserIds, dbId, zaId, req);
			}
			//check whether admin user removed
			checkAndThrowIfActionCannotPerformed(dbId, newUserIds, "activate", req); 
				//Activate already inactive users
			modifyDBUserStatus(zsoId, newUserIds, dbId, true, zaId);
					//Update change source
			modifyZDBDBShareInfoStatus(zuId,newUserIds, dbId,zaId,true);
			return 1;
		}
		return 0;
	        
	}

	//Activate shared users for all their workspaces within the DB user limit
	public static void activateUsers(Long zuId, ArrayList emailIds,ArrayList<Long>zuIdList, String zaId, ZDBRequest req) throws Exception//ArrayList of Object[]
	{
		// zsoId selects the namespace in which the shared workspaces are looked up.
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
	        //Activate already inactive users
                ArrayList<Long> newUserIds = getSharedUserIdFromZDBUserList(zuId, emailIds,zuIdList, zaId);
                if(newUserIds.size() == 0)
		{
			return;
		}
		ArrayList<Long> dbIds = getSharedDbIds(zsoId,newUserIds);
		for(int i=0; i< dbIds.size();i++)
		{
			Long dbId = dbIds.get(i);
			// The config is read per workspace because seats and membership differ between
			// workspaces.
			DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
				
			// Keeps only the ids that are members of this workspace, active or not;
			// isNewUsrAllowed below counts all of them.
			ArrayList<Long> userIds = getUnqSharedUserIdForDb(req,newUserIds , dbId);
			
	                if(isDBResourceLimitEnableForDb(req,dbId))
        	       	{
                       		if(!isNewUsrAllowed(req,dbId,userIds.size(),false))
                       		{
                        	       	int allowedUsrCnt = dbConf.getAllowedNumberOfUsersInDB(req);
                       			int currentUsrCnt = dbConf.getActiveUsersInDB();
					// num is the number of free seats. Reaching this point means the ids outnumber
					// the free seats, so removeLast is at least 1 and the else branch clears the
					// list only when no seat is free.
					Integer num =allowedUsrCnt - currentUsrCnt;
						int removeLast = userIds.size() - num;
						if(num>0 && removeLast>0)
						{
							// Example: allowed 10, active 8 gives num 2; with 5 ids removeLast is
							// 3, and subList(1, 4) clears indexes 1 to 3, leaving two ids.
							userIds.subList(userIds.size()-1-removeLast, userIds.size()-1).clear();
						}
						else{
							userIds.clear();
						}
			
                       		}
               		}
			if(userIds.size() > 0)
			{
				// Only workspaces with ids left after the trim are updated.
				activateDBUserStatusForSharing(zuId, userIds,dbId,zaId);
			}
		}	
	}

		//Activate User for DB
	public static void activateDBUserStatusForSharing(Long zuId , ArrayList userId ,Long dbId , String zaId) throws Exception
	{
		// zsoId is resolved before the size check; with an empty list nothing is written.
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		if(userId.size()>0)
		{
			// The user list table is written before share info, as in the other activation paths.
			modifyDBUserStatus(zsoId, userId, dbId, true, zaId);
			
			modifyZDBDBShareInfoStatus(zuId,userId, dbId,zaId,true);
	    	}
	}

	//Deactivating Users , if action cannot performed 
	public static void deactivateUsers(String[] emailIdArr, Long dbId, ZDBRequest req) throws Exception
	{
		Long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId,req);
		// Same per-domain grouping and audit logging as the other entry points.
		if(isClientPortalAdmin(req,dbId))
		{
			HashMap<String, String[]> domainVsEmailsForLog = new HashMap<String, String[]>();
			if(emailIdArr == null)
			{
				return;
			}
	   		HashMap<String, String[]> enteredUsersMap = ZDBSecurityAPI.getDomainVsUsersList(emailIdArr, req, zuId);
			for (String domainId : enteredUsersMap.keySet())
			{
				String[] users = enteredUsersMap.get(domainId);
				if(users != null && users.length > 0)
				{
					if(domainId.equals("_ZOHO"))
					{
						deactivateUsers(req,zuId ,users, dbId, "-1");
						domainVsEmailsForLog.put(ZDBSecurityAPI.getDefaultDomainName(req), users);
					}
					else
					{
						deactivateUsers(req, zuId ,users, dbId, domainId);
						ZDBDomainMap dmObj = ZDBDomainAPI.getDomainMapFromZAID(domainId);
						domainVsEmailsForLog.put(dmObj.getDomainName(), users);
					}
				}
			}
			if(req.getAttribute("ACTIVITYLOGINFOOBJ") !=null)
            		{
                		ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
                		ZRAuditRule auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
                		activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "ZOHO_EMAILS", domainVsEmailsForLog);
            		}
		}
		else
		{
			deactivateUsers(req,zuId, emailIdArr, dbId, "-1");
		}
	}

	//Deactivating DB User , ownership is moved to admin when a database owner is deactivated
	public static void deactivateUsers(ZDBRequest req, Long zuId, String[] emailIdArr, Long dbId, String zaId) throws Exception
	{
		// Nothing is written when no user id matches the emails.
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		ArrayList<Object[]> emailIdList = ZDBPaymentUtil.convertArrayToList(emailIdArr);
		
		ArrayList<Long> newUserIds = getUserIdFromZDBUserList(zuId, emailIdList, zaId);
		if(newUserIds.size() > 0){
			
			 String OwnerEmailId = ZDBZIDUtil.getEmailIdFromZUID(zuId);
	                 
			 // The owner is looked up and refused with ACTION_CAN_NOT_PERFORM before any other
			 // check or write.
			 Long OwnerUserId = getUserIdFromEmailAndZuId(req, zuId, OwnerEmailId, zuId);
	                 if(newUserIds.contains(OwnerUserId))
	                 {
	                         throw new ZDBException(ACTION_CAN_NOT_PERFORM,new Object[]{"deactivate","Admin"},null);
	                 }
			
			checkAndThrowIfActionCannotPerformed(dbId, newUserIds, "deactivate", req); //user belongs to Admin Group	
			// Status is set to false in this workspace's user list and then in share info for the
			// same zaId.
			modifyDBUserStatus(zsoId, newUserIds, dbId, false, zaId);
			modifyZDBDBShareInfoStatus(zuId,newUserIds, dbId, zaId, false);
			// Deactivated users who own the workspace hand their views, groups, share permissions
			// and alerts over, so nothing stays owned by an inactive user.
			deactivatingAdminUserAtDb(dbId, emailIdList, zaId,req);//Single DB based deactivation
			// Flags the workspace-level config after all the writes, including the ownership
			// changes.
			ZDBCacheAPI.setConfigModifiedAtDBLevel(dbId, req);
		}
	}

	//setting new Admin while deactivating user(zohodomain) is the DB Admin
	public static void deactivatingAdminUserAtDb(Long dbId, ArrayList<Object[]> emailIdList,String zaId,ZDBRequest req) throws Exception
        {
		// A null zaId is normalised to "-1" because getzuIdFromEmailId compares it with equals.
		zaId = zaId == null ? "-1" : zaId;
		// The list starts with the -999 entry that getzuIdFromEmailId always adds, so that entry
		// is passed to isUserDBOwner too.
		ArrayList<Long> zuIdList = getzuIdFromEmailId(emailIdList, zaId);
		
		for(int i=0;i<zuIdList.size();i++) {
			Long zuId = zuIdList.get(i);
		    		// Only users who own this workspace are processed; each call gets a
		    		// one-element list holding that user's zuId.
		    		if(ZDBSecurityAPI.isUserDBOwner(dbId, zuId,req)) {
		        		ArrayList AdminZUIDs= new ArrayList();
		        		AdminZUIDs.add(zuId);
		        		// The steps run in this order: views move to admin, shared-by entries are
		        		// deleted, group ownership and group share permissions move, child views
		        		// are cleaned up for the access change, and alerts move last.
		        		ZDBSecurityAPI.changeOwnershipToAdminForRemovedUserViews(AdminZUIDs, dbId,req);
		        		ZDBSecurityAPI.deleteRemovedUserSharedByEntries(dbId, AdminZUIDs,req);
		        		ZDBGroupAPI.changeOwnershipToAdminForGroupsCreated(dbId, AdminZUIDs, req);
		        		ZDBGroupAPI.updateSharePermissionToAdminForRemovedDbowners(AdminZUIDs, dbId,req);
		        		ZDBSecurityAPI.deleteChildViewsOnAccessChange(dbId, req);
		        		ZDBSecurityAPI.changeAlertOwnerShip(dbId, AdminZUIDs, req);
		    		}
		}
        }
	
    	//Deactivating User , making status false in the database user list for shared DBIDS 
	public static int deactivateUsers(Long zuId, ArrayList emailIds,ArrayList<Long>zuIdList,  String zaId) throws Exception//ArrayList of Object[]
	{
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
	        // Matches users across all the owner's workspaces, not a single dbId.
	        ArrayList<Long> newUserIds = getUserIdFromZDBUserList(zuId, emailIds,zuIdList, zaId);
		
                if(newUserIds.size() > 0)
                {
			// The workspaces are collected before the update, so each of their cached configs can
			// be flagged afterwards.
			ArrayList<Long> dbIds = getSharedDbIds(zsoId,newUserIds);
			Long[] dbIdArr = dbIds.toArray(new Long[dbIds.size()]);
			
			//DeActivate already active users
			String sql = SQLQueryAPI.getSQLString("ZRDatabaseUserList_Deactivate",new Object[][]{{"USERID",newUserIds}});
                        SQLQueryAPI.execute(sql,new RptSQLAdapter(zsoId.toString()));
                       	
			//Update change source
			ZDBCacheAPI.setDBConfigModified(dbIdArr);
			return 1;
                }
                return 0;
	}

	//Validating Admin users for deactivating a Users(String zohoDomain or Client Portal)
	public static void checkAndThrowIfActionCannotPerformed(Long dbId, ArrayList<Long> newUserIds, String action, ZDBRequest req) throws Exception
	{
		// The check applies only when the caller is a DB admin member of the workspace; otherwise
		// it passes without reading admin details.
		if(ZDBSecurityAPI.isDBAdminMember(dbId, req)){
			DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
                        Map<Long,Long> adminDetails = dbConf.getAdminDetails(req);
			
			ArrayList<Long> adminUserId = new ArrayList<Long>(adminDetails.keySet());
                        // Any overlap between the targets and the keys of the admin details (user
                        // ids of database owners) throws, naming the action in the message.
                        if(!Collections.disjoint(newUserIds, adminUserId))
                        {
                        	throw new ZDBException(ACTION_CAN_NOT_PERFORM,new Object[]{action,"Database Owner"},null);
                     	}
		}
	}
	//Get user ID and status based on IAM ZUID
	public static ArrayList<Object[]> getUserIdAndStatusFromZDBUserList(Long ownerZuId, ArrayList emailIds, String zaId) throws Exception
        {
		zaId = zaId == null ? "-1" : zaId; 
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(ownerZuId);
                // The zuIds are passed together with the emails, zaId and owner, so the query can
                // match users by either identity.
                ArrayList<Long> zuIdList = getzuIdFromEmailId(emailIds, zaId);
		String sql = SQLQueryAPI.getSQLString("ZRGetUserIdAndStatusFromZDBUserList",new Object[][]{{"EMAILID",emailIds},{"ZAID" , zaId},{"ZUID",zuIdList},{"OWNER_ZUID",ownerZuId}});
                return SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(zsoId.toString()));
        }
		
	/**
	 * Builds a zuId list for the given emails. It starts with -999L, so it is never empty even
	 * when no email resolves. With "-1" the bulk lookup map is used; otherwise each email is
	 * resolved through the portal API for the zaId. Resolved values equal to -10 are left out.
	 * Each element is cast to String.
	 */
	public static ArrayList<Long> getzuIdFromEmailId(ArrayList emailIds, String zaId) throws  Exception
	{
       		ArrayList<Long> zuIdList = new ArrayList<Long>();
		// The bulk map is fetched whatever the zaId, but it is read only on the "-1" path.
		HashMap<String,Long> emailIdsAndZuidsMap = ZDBZIDUtil.getZUIDsFromEmailIds(emailIds, true);
		zuIdList.add(-999L);
		for(int i=0;i<emailIds.size();i++)
               	{
               		String emailId = (String) emailIds.get(i);
			Long userZUID = null;
			
			if(!zaId.equals("-1"))
                        {
                        	userZUID = ZRClientPortalAPI.getZUIDFromEmailId(emailId, zaId);
                        }
                        else
			{
                        	userZUID = emailIdsAndZuidsMap.get(emailId);
                        }
			
			if(userZUID != -10)
			{
				zuIdList.add(userZUID);
			}
                }

		return zuIdList;
	}
		//Get userId based on IAM zuid
	public static Long getUserIdFromEmailAndZuId(ZDBRequest req , Long ownerZuId, String emailId, Long zuId) throws Exception
	{
		// zaId stays "-1" unless the IAM user's zaid maps to a known domain, in which case that
		// zaid is used in the query.
		String zaId = "-1";
		User user  = ZDBZIDUtil.getIamUser(zuId);
		String zaId1 = user.getZaid();
        	ZDBDomainMap dm = ZDBDomainAPI.getDomainMapFromZAID(zaId1);

		if ( dm != null){
             		zaId = zaId1;
        	}

		// ownerZuId picks both the namespace and the owner filter; zuId and emailId pick the row.
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(ownerZuId);
		String sql = SQLQueryAPI.getSQLString("ZRGetUserIdFromZDBUserList",new Object[][]{{"EMAILID",emailId},{"ZUID", zuId},{"ZAID",zaId},{"OWNER_ZUID",ownerZuId}});
		return (Long) SQLQueryAPI.getFirstValue(sql,new RptSQLAdapter(zsoId.toString()));
	}

	//Get user ID based on IAM ZUID
	public static ArrayList<Long> getUserIdFromZDBUserList(Long zuId, ArrayList emailIds, String zaId) throws Exception
        {
		// Normalises a null zaId first, because getzuIdFromEmailId calls equals on it.
		zaId = zaId == null ? "-1" : zaId;
		ArrayList<Long> zuIdList = getzuIdFromEmailId(emailIds, zaId);		
		return getUserIdFromZDBUserList(zuId, emailIds, zuIdList, zaId);
        }
	public static ArrayList<Long> getUserIdFromZDBUserList(Long ownerZuId, ArrayList emailIds, ArrayList<Long> zuIdList,String zaId) throws Exception
	{
		zaId = zaId == null ? "-1" : zaId;
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(ownerZuId);
		String sql = SQLQueryAPI.getSQLString("ZRGetUserIdFromZDBUserListWithZuid",new Object[][]{{"EMAILID",emailIds},{"ZUID",zuIdList},{"ZAID",zaId},{"OWNER_ZUID",ownerZuId}});
        	// Column 1 of each result row is collected as the user id list.
        	ArrayList<Long> userId = SQLQueryAPI.getAsList(sql,1,new RptSQLAdapter(zsoId.toString()));
		return userId;
	}
	
	public static int getAlreadyActiveUsersInDB(ZDBRequest req,Long zuId, ArrayList emailIds , Long dbId,String zaId) throws Exception
        {
	      	// Resolves the emails to user ids first, then counts against the cached workspace
	      	// membership.
	      	ArrayList<Long> userId = getUserIdFromZDBUserList(zuId,emailIds,zaId);
	   	return getAlreadyActiveUsersInDBWithUserId(req,userId, dbId);
	}
	/**
	 * Counts the ids that are active members. Example: ids {A, B, C} with cached map {A: true, B:
	 * false} give 1, since B is inactive and C is not a member.
	 */
	public static int getAlreadyActiveUsersInDBWithUserId(ZDBRequest req,ArrayList<Long> userIds, Long dbId) throws Exception
	{
		DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
      		int count = 0;
        	HashMap<Long,Boolean> dbUser = dbConf.getExistingUserInDbWithStatus();
       		for(Long UserId : userIds)
        	{
                	if(dbUser.get(UserId) != null && dbUser.get(UserId) == true)
	        	{
	        		count++;
	        	}
		}
		return count;
	}

	/**
	 * Returns up to limit ids of active users in the cached list order, skipping the owner.
	 * Example: limit 2 with rows [owner active, u1 inactive, u2 active, u3 active] gives [u2, u3].
	 * enableDbLimit deactivates the ids returned here.
	 */
	public static  ArrayList<Long> getActiveUserIdWithLimt( ZDBRequest req, Long dbId, Long limit) throws Exception
	{
		DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
		Long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId,req);
		String ownerEmailId = ZDBZIDUtil.getEmailIdFromZUID(zuId);
                 
		// The owner's own user id is resolved so the owner is never picked for deactivation.
		Long OwnerUserId = getUserIdFromEmailAndZuId(req, zuId, ownerEmailId, zuId);
		// The Long limit is unboxed and narrowed to int.
		int count =  (int)(long) limit;
		ArrayList<Long> activeUsers = new ArrayList<Long>();
		ArrayList<Object[]> dbUsers = dbConf.getDBUserList();//0-EmailId,1-Status,2-Domain,3-Userid,4-Zuid
		for(Object[] user : dbUsers)
		{
			// Once count reaches 0 no further rows are added, though the loop goes on over the
			// remaining rows.
			if(count>0)
			{
				if((boolean) user[1] && !OwnerUserId.equals(user[3]) )
				{
					activeUsers.add((Long) user[3]);
					count--;
				}
			}
			if(count<0)
			{
				break;
			}
		}
		return activeUsers;
	}
		
	///UserList For Single DB
	public static ArrayList getUnqSharedUserIdForDb(ZDBRequest req, ArrayList<Long> userIds, Long dbId) throws Exception
		{
		DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
		HashMap<Long,Boolean> dbUser = dbConf.getExistingUserInDbWithStatus();
		ArrayList<Long> usersArr = new ArrayList<Long>();
		for(Long UserId : userIds)
                {
	        	if(dbUser.get(UserId) != null)
	        	{
	        		usersArr.add(UserId);
	        	}
		}
	        return usersArr;
	}

		
	/**
	 * Runs in the given zsoId namespace and returns column 1 of the rows for the given user ids as
	 * workspace ids.
	 */
	public static ArrayList getSharedDbIds(Long zsoId , ArrayList userId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRGetSharedDBIds",new Object[][] {{"USERID",userId}});
        	ArrayList<Long> dbIds = SQLQueryAPI.getAsList(sql,1,new RptSQLAdapter(zsoId.toString()));
        	return dbIds;
	}
	//Get user ID based on IAM ZUID 
        public static ArrayList<Long> getSharedUserIdFromZDBUserList(Long ownerZuId, ArrayList emailIds,ArrayList<Long>zuIdList, String zaId) throws Exception
        {
		zaId = zaId == null ? "-1" : zaId;
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(ownerZuId);

               	String sql = SQLQueryAPI.getSQLString("ZRGetSharedUserIdFromZDBUserListWithZuid",new Object[][]{{"EMAILID",emailIds},{"ZUID", zuIdList},{"ZAID",zaId},{"OWNER_ZUID",ownerZuId}});
                ArrayList<Long> userId = SQLQueryAPI.getAsList(sql,1,new RptSQLAdapter(zsoId.toString()));
                 return userId;
        }
    	/**
    	 * Reads the share-info namespace; dbUserSync reads each row as [email, zuId, zaId].
    	 */
    	public static ArrayList<Object[]> getUserDetailsFromZDBDBShareInfo(Long dbId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRGetUserDetailsFromZDBDBShareInfo",new Object[][]{{"DBID",dbId}});
		return SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
	}
	/**
	 * Rebuilds the share-info rows for dbId and newAdminZuId as [email, active flag, column 1,
	 * column 2]. The flag is true when the user is in the main-domain ("-1") active list of
	 * adminZuId's plan, matched by zuId or by email.
	 */
	public static ArrayList<Object[]> getUserSharedUserDetails(Long dbId, Long adminZuId, Long newAdminZuId, ZDBRequest req) throws Exception
	{
		//Entries to add for new admin
		ArrayList<Object[]> unqOldAdminUsers = new ArrayList<Object[]>();
		ArrayList<Object[]> oldAdminUsers = new ArrayList<Object[]>();
		
		String sql = SQLQueryAPI.getSQLString("ZAGetZDBDBShareInfoUserForDBID",new Object[][]{{"DBID",dbId},{"ZUID",newAdminZuId}});
		// Replaces the empty list created above with the query result.
		unqOldAdminUsers = SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
		
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(adminZuId,req);
		HashMap<String,ArrayList<String>> zaIdVsActiveUsersList = upConf.getActiveUsersList();
		// Only the "-1" entry is read, so portal-domain users are checked against the main-domain
		// list.
		ArrayList<String> activeUsersListEmailIds = zaIdVsActiveUsersList.get("-1");
		HashMap<String,Long> emailIdvsZuId = ZDBZIDUtil.getZUIDsFromEmailIds(activeUsersListEmailIds, false);
		Collection<Long> activeUsersZuIdsCollection = emailIdvsZuId.values();
		ArrayList<Long> activeUsersZuIds = new ArrayList<Long>(activeUsersZuIdsCollection);
		
		for(Object[] unqOldUser:unqOldAdminUsers)
		{
			boolean activeUser = false;	
			if(checkUserActiveInActiveUserList((Long)unqOldUser[1],unqOldUser[0].toString(),activeUsersListEmailIds,activeUsersZuIds))
			{
				activeUser = true;
			}
                        Object[] addStatusToUser = {unqOldUser[0],activeUser,unqOldUser[1],unqOldUser[2]};
                        oldAdminUsers.add(addStatusToUser);
		}
		return oldAdminUsers;
	}

	/**
	 * A zuId match counts only for positive zuIds; otherwise the email is looked up with
	 * List.contains, so case must match exactly. Example: zuId -10 skips the first test and is
	 * decided by email alone.
	 */
	public static boolean checkUserActiveInActiveUserList(Long userZuId, String  userEmailId, ArrayList<String> activeUsersListEmailIds, ArrayList<Long> activeUsersZuIds)
	{
		if(userZuId >0 && activeUsersZuIds.contains(userZuId))
		{
			return true;
		}
		else if(activeUsersListEmailIds.contains(userEmailId))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	public static Object[] getDbLimit(Long zsoId, Long dbId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRGetDbLimit",new Object[][]{{"DBID",dbId}});
		// Returns the first result row of the limit query for the workspace, run in the zsoId
		// namespace.
		return SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(zsoId.toString()));
	}

	/**
	 * Groups user ids by the zaId in column 1 of the query result, in the caller's namespace. A
	 * null or empty input gives an empty map without a query; enableDbLimit uses the groups to
	 * deactivate per domain.
	 */
	public static HashMap<String,ArrayList<Long>> getZaIdVsUserIds(ArrayList<Long> userIds, ZDBRequest req) throws Exception
	{
		Long zuId = req.getZUID();
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		HashMap<String,ArrayList<Long>> zaIdVsUserId = new HashMap<String,ArrayList<Long>>();
		if(userIds != null && userIds.size()>0)
		{
			String sql = SQLQueryAPI.getSQLString("ZRGetUserIdAndZaId",new Object[][]{{"USERID",userIds}});
			ArrayList<Object[]> userIdVsZaId = SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(zsoId.toString()));

			for(int i=0;i< userIdVsZaId.size(); i++)
			{
				Object[] userIdAndZaId = userIdVsZaId.get(i);
				ArrayList<Long> arrObj = zaIdVsUserId.get((String)userIdAndZaId[1]);
        		        if(arrObj == null)
		                {
               			        arrObj = new ArrayList<Long>();
               			        zaIdVsUserId.put((String)userIdAndZaId[1], arrObj);
                        	}
                       		arrObj.add((Long)userIdAndZaId[0]);
			}
		}
		return zaIdVsUserId;
	}
	//For single workspace limit validation
	public static void checkAndThrowIfDBUserExceededWithUserIds(Long zuId,ArrayList userIds, Long dbId, String zaId, ZDBRequest req) throws Exception
	{
		ZDBDomainMap dm = req.getDomainMap();
		DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);

		int activeUsrCount = getAlreadyActiveUsersInDBWithUserId(req,userIds,dbId);
		// Only ids not already active need seats. Example: allowed 10, active 9, 3 ids with 1
		// active gives 2 to activate; 9 + 2 > 10, so it throws.
		int toBeActivatedCount = userIds.size() - activeUsrCount;
		 if(toBeActivatedCount > 0)
		{
			// When nothing needs activating, the check passes without reading the limit.
			boolean allowAct = isNewUsrAllowed(req, dbId, toBeActivatedCount, false);
			if(!allowAct)
                	{
                           	int allowedUsrCnt = dbConf.getAllowedNumberOfUsersInDB(req);
		              	// An owner who is not a DB admin, on a non-custom domain, gets
		              	// DB_USER_LIMIT_EXCEED; every other caller gets the domain variant. Both
		              	// carry the allowed count.
		              	if(ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req) && !dm.isCustomDomain())
        		        {
                			throw new ZDBException(DB_USER_LIMIT_EXCEED,new Object[]{allowedUsrCnt},null);
                    		}
	            		else
        		    	{
      		  	            throw new ZDBException(DB_USER_LIMIT_EXCEED_DOMAIN,new Object[]{allowedUsrCnt},null);
       		    		}
			}
		}
	}

	public static void checkAndThrowIfDBUserExceeded(Long zuId, ArrayList emailIds , Long dbId,String zaId, ZDBRequest req) throws Exception
	{
		req.getDomainMap();

		// Resolves the emails to user ids and delegates the seat check.
		ArrayList<Long> userId = getUserIdFromZDBUserList(zuId,emailIds,zaId);
		checkAndThrowIfDBUserExceededWithUserIds(zuId,userId,dbId,zaId,req);
		
	}
	public static void checkAndThrowIfDBUserExceeded(Long zuId, ArrayList newUserIds, Long dbId, ZDBRequest req) throws Exception
	{
		// Passes the list on as emails with zaId "-1".
		checkAndThrowIfDBUserExceeded(zuId,newUserIds,dbId,"-1",req);
	}

	public static boolean checkAndThrowIfDBRowCountExceed(long noOfRowsToBeAdded, boolean throwException, Long dbId, ZDBRequest req) throws Exception
	{
		req.getDomainMap();
		DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
			
		Long currentRowCount = ZRResource.getRowCountOfDB(dbId);
		Long allowedRowCount = dbConf.getAllowedNumberOfRowsInDB(req);

		// -1 means no limit. Example: allowed 1000 and current 900 accept 100 rows; 101 fails,
		// returning false or throwing, depending on throwException.
		if(allowedRowCount == -1 || allowedRowCount >= currentRowCount + noOfRowsToBeAdded  )
		{
			return true;
		}
		else
		{
			if(throwException){
				throw new ZDBException(ROW_COUNT_EXCEED_FOR_DB,new Object[]{allowedRowCount},null);
			}
			return false;
		}
	}
	
	public static boolean checkAndThrowIfDBSchMailCountExceed(int noOfSchMailToBeAdde, boolean throwException, Long dbId, ZDBRequest req) throws Exception
	{
		req.getDomainMap();
		DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
	
		int currentSchMailCount = dbConf.getSchMailCount();
		int allowedSchMailCount = dbConf.getAllowedNumberOfSchMailInDB(req);

		// Same rule as the row check: -1 is unlimited, otherwise current plus new must not exceed
		// the allowed count.
		if(allowedSchMailCount == -1 || allowedSchMailCount >= currentSchMailCount + noOfSchMailToBeAdde )
		{      
			return true;
		}
		else
		{ 
			if(throwException){
				throw new ZDBException(SCH_MAIL_COUNT_EXCEED_FOR_DB,new Object[]{allowedSchMailCount},null);
			}
			return false;
		}
	}
	public static boolean isNewUsrAllowed(ZDBRequest req, Long dbId, int noOfUsrsToBeAdded, boolean throwException) throws Exception
	{
		DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
        	// A count of zero or less is allowed without reading the limit. Example: allowed 5,
        	// active 4 accepts 1 and rejects 2.
        	if(noOfUsrsToBeAdded > 0)
        	{
                	int allowedUsrCnt = dbConf.getAllowedNumberOfUsersInDB(req);
                	if(allowedUsrCnt == -1)//No Restrictions
                	{
	        	        return true;
                	}
	        	int currentUsrCnt = dbConf.getActiveUsersInDB();
        		if( allowedUsrCnt >= currentUsrCnt + noOfUsrsToBeAdded  )
        		{
       	         	     	return true;
       	        	}
       		        else
        		{
		                if(throwException)
                		{
                        		throw new ZDBException(DB_USER_LIMIT_EXCEED,new Object[]{allowedUsrCnt},null);
               		 	}
                		return false;
        		}
		}
        	else
        	{
        	        return true;
        	}
        }
	public static boolean checkAndThrowIfDBAlertSchCountExceed(int noOfAlertSchToBeAdded, boolean throwException, Long dbId, ZDBRequest req) throws Exception
	{
		DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
	
		int currentAlertSchCount = dbConf.getAlertSchCount();
		int allowedAlertSchCount = dbConf.getAllowedNumberOfAlertSchInDB(req);

		// Same rule for alert schedules: -1 is unlimited, otherwise current plus new must fit.
		if(allowedAlertSchCount == -1 || allowedAlertSchCount >= currentAlertSchCount + noOfAlertSchToBeAdded )
		{      
			return true;
		}
		else
		{ 
			if(throwException){
				throw new ZDBException(ALERT_SCH_COUNT_EXCEED_FOR_DB,new Object[]{allowedAlertSchCount},null);
			}
			return false;
		}
	}

	public static boolean checkAndThrowIfDBSnapshotSchCountExceed(int noOfSnapshotSchToBeAdded, boolean throwException, Long dbId, ZDBRequest req) throws Exception
	{
		DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
	
		int currentSnapshotSchCount = dbConf.getSnapshotSchCount();
		int allowedSnapshotSchCount = dbConf.getAllowedNumberOfSnapshotSchInDB(req);

		// Same rule for snapshot schedules: -1 is unlimited, otherwise current plus new must fit.
		if(allowedSnapshotSchCount == -1 || allowedSnapshotSchCount >= currentSnapshotSchCount + noOfSnapshotSchToBeAdded )
		{      
			return true;
		}
		else
		{ 
			if(throwException){
				throw new ZDBException(SNAPSHOT_SCH_COUNT_EXCEED_FOR_DB,new Object[]{allowedSnapshotSchCount},null);
			}
			return false;
		}
	}

	//To get userId from emailId for zsohandler
	public static ArrayList<Long> checkEmailIdsAndThrowInactiveInAccount(ZDBRequest req, Long zuId, ArrayList emailIdList, Long dbId, String zaId, Long zsoId) throws Exception
	{
		req.getDomainMap();
		DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);

		// The membership map is read before any account is reactivated below, so the ids returned
		// reflect workspace status at the start.
		Map<Long, Boolean> existingUserInDB = dbConf.getExistingUserInDbWithStatus();	
		ArrayList<Object[]> userIdAndStatus = getUserIdAndStatusFromZDBUserList(zuId, emailIdList, zaId);
		ArrayList<Long> newUserId = new ArrayList<Long>();
		
		for(Object[] idAndStatus : userIdAndStatus )
		{	
			Boolean Status  = (Boolean) idAndStatus[1];
			Long id = (Long) idAndStatus[0];
			// An account-inactive user throws for callers who are not owner-only; for the owner,
			// the account is reactivated instead.
			if(!Status )
               		{
		               	if(!ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req))
        		        {
					throw new ZDBException(USER_INACTIVE_IN_ACCOUNT_DOMAIN,null,null);
               		    	}
				else
				{
					ArrayList<Long> userIds = new ArrayList<Long>();
					userIds.add(id);
					// For a single id, getEmailandZuidFromUserId gives either [email] with the
					// -999 placeholder zuId (when its stored zuId is -10) or the placeholder email
					// with [zuId].
					HashMap<String, ArrayList> EmailandZuidFromUserId = (HashMap<String, ArrayList>) getEmailandZuidFromUserId(zsoId, userIds, dbId);
					ArrayList<String> emailId =  EmailandZuidFromUserId.get("EMAILID");
					ArrayList<Long> zuIdList = EmailandZuidFromUserId.get("ZUID");
					Long userZuId = zuIdList.get(0);
					String userEmailId = emailId.get(0);
					// That placeholder shape sends -10 users down the email path; every other user
					// is reactivated by zuId.
					if(userZuId == -10 || userZuId == -999)
					{
						// For portal admins "###" and the zaId are appended to the value passed to
						// account activation.
						userEmailId = ZDBDomainAPI.isClientPortalAdmin(req) ? userEmailId + "###"+ zaId : userEmailId;
						ZDBPaymentAPI.activateUserFromAccountSettings(req, new String[] {userEmailId} , "", true);
					}
					else
					{
						String userZuIdStr = ZDBDomainAPI.isClientPortalAdmin(req) ? userZuId + "###"+ zaId : userZuId + "";
						ZDBPaymentAPI.activateUserFromAccountSettings(req, new String[] {}, userZuIdStr,true);
					}
				}
			}
		        // Only members that are inactive in this workspace are returned; non-members and
		        // active members are left out.
		        Boolean ck  = existingUserInDB.get(id);
                	if(ck != null && !ck)
                	{
                    		newUserId.add((Long)idAndStatus[0]);
             	     	}
            	}
		return newUserId;
	}
	/**
	 * Returns 1 when ids are given and 0 for an empty list. Status is set only in dbId, but the
	 * configs of every workspace these users belong to are flagged.
	 */
	public static int modifyDBUserStatus(Long zsoId, ArrayList<Long> newUserIds, Long dbId, boolean isToActivate, String zaId) throws Exception
	{
		if(newUserIds.size() > 0)
		{
			ArrayList<Long> dbIds = getSharedDbIds(zsoId,newUserIds);
			Long[] dbIdArr = dbIds.toArray(new Long[dbIds.size()]);
		
			//Activate or deactivate users based on input
			if(isToActivate)
			{
				String sql = SQLQueryAPI.getSQLString("ZRDatabaseUserList_ActivateUser",new Object[][]{{"USERID",newUserIds},{"DBID",dbId}});
                        	SQLQueryAPI.execute(sql,new RptSQLAdapter(zsoId.toString()));
			}
			else
			{
				String sql = SQLQueryAPI.getSQLString("ZRDatabaseUserList_DeactivateUser",new Object[][]{{"USERID",newUserIds},{"DBID",dbId}});
                        	SQLQueryAPI.execute(sql,new RptSQLAdapter(zsoId.toString()));
			}
			//Update change source
			ZDBCacheAPI.setDBConfigModified(dbIdArr);
			return 1;
		}
		return 0;
	}
	public static void modifyZDBDBShareInfoStatus(Long ownerZuId, ArrayList<Long> userId, Long dbId, String zaId, Boolean action) throws Exception
	{
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(ownerZuId);
		if(userId.size()>0)
		{
			// Splits the user ids into the email list and the zuId list for the share-info update;
			// both lists come back non-empty because placeholders are added.
			HashMap<String, ArrayList> EmailandZuidFromUserId = (HashMap<String, ArrayList>) getEmailandZuidFromUserId(zsoId, userId, dbId);
		      	
			ArrayList<String> emailId =  EmailandZuidFromUserId.get("EMAILID");
			ArrayList<Long> zuId = EmailandZuidFromUserId.get("ZUID");
			modifyZDBDBShareInfoStatus(ownerZuId, emailId, zuId, dbId, zaId, action);
		}
	}
		
	public static void modifyZDBDBShareInfoStatus(Long zuId, ArrayList emailIds, ArrayList zuIds, Long dbId, String zaId, Boolean action) throws Exception
	{
		// The zaId is turned into a criteria fragment for the ZAID column before the update.
		String zaIdCri = ZDBSecurityAPI.getZAIDCriteria("ZAID", zaId, false);
		ArrayList<Long> dbIds = new ArrayList<Long>();
		dbIds.add(dbId);

       	 	// Sets the status in share info for this one workspace, for rows matching the emails
       	 	// or the zuIds under the zaId criteria.
       	 	String delShareInfoQry = SQLQueryAPI.getSQLString("ZDBModifySharedUsersStatus",new Object[][]{{"EMAILIDS", emailIds},{"ZUIDS", zuIds},{"STATUS",action},{"DBIDS",dbIds},{"ZAID_CRITERIA",zaIdCri}});
       		SQLQueryAPI.executeUpdate(delShareInfoQry,new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
	}


	public static boolean isDBResourceLimitEnableForDb(ZDBRequest req , Long dbId) throws Exception
	{
		// Resolves the owner zuId from the workspace, so the query runs in the owner's namespace.
		Long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId,req);
		return isDBResourceLimitEnableForDb(zuId , dbId);
	}
	
	public static boolean isDBResourceLimitEnableForDb(Long zuId , Long dbId) throws Exception
	{
		Long  zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        	String sql = SQLQueryAPI.getSQLString("ZRIsLimitEnabledForDb",new Object[][]{{"DBID",dbId}});
                // Limits are treated as enabled when the limit query returns a count above zero.
                Long count = (Long)SQLQueryAPI.getFirstValue(sql,new RptSQLAdapter(zsoId.toString()));

                if(count > 0)
                {
                	return true;
                }
                else
                {
                	return false;
                }
	}
	/**
	 * Saves the five limits, updating an existing limit row or inserting a new one, then
	 * deactivates whatever exceeds them: users, scheduled mails, alert schedules and snapshot
	 * schedules. A missing parameter defaults to -1, meaning unlimited, which skips its
	 * enforcement.
	 */
	public static void enableDbLimit(ZDBRequest req, Long dbId) throws Exception
	{
		Long zuId = req.getZUID();
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		
        	Long limitRows = req.getLongParam("LIMITROWS",-1L);
		Long limitUsers = req.getLongParam("LIMITUSERS",-1L);
		Long limitMails= req.getLongParam("LIMITMAILS", -1L);
		Long limitAlerts = req.getLongParam("LIMITALERTS", -1L);
		Long limitSnapshots = req.getLongParam("LIMITSNAPSHOTS",-1L);
		
		// Array order rows, users, mails, alerts, snapshots is the order the insert template
		// receives.
		Object[] limit = {limitRows,limitUsers,limitMails,limitAlerts,limitSnapshots};

		if(isDBResourceLimitEnableForDb(req, dbId))
		{
                 	updateZRDBResourceLimt(zsoId,dbId,limitRows, limitUsers, limitMails, limitAlerts, limitSnapshots);
		}
		else
		{
			addDbtoZRDBResourceLimt(zsoId,dbId,limit);
		}
		// Counts come from the cached config, read after the limits were written.
		DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
			
		Long currentActiveUser = (long)dbConf.getActiveUsersInDB();
		Long currentActiveSchMail = (long)dbConf.getSchMailCount();
		Long currentActiveAlertSch = (long)dbConf.getAlertSchCount();
		Long currentActiveSnapshotSch = (long)dbConf.getSnapshotSchCount();
		if(limitUsers != -1 && currentActiveUser > limitUsers)
                {
			// Example: 12 active users with a limit of 10 gives 2, so the first two active
			// non-owner users in the list are deactivated, grouped by their zaId.
			Long  limitUser = currentActiveUser - limitUsers;
			ArrayList<Long> toDeactivateUserId = getActiveUserIdWithLimt(req,dbId,limitUser);
                        if(toDeactivateUserId.size() > 0)
			{
				HashMap<String, ArrayList<Long>> ZaIdVsUserId = getZaIdVsUserIds(toDeactivateUserId, req);
				for(String domainId : ZaIdVsUserId.keySet())
				{
					ArrayList<Long> userIds = ZaIdVsUserId.get(domainId);
					// The user list table is updated before share info, per domain.
					modifyDBUserStatus(zsoId, userIds, dbId, false, domainId);
					modifyZDBDBShareInfoStatus(zuId,userIds,dbId,domainId,false);
				}
			}
		}
		if(limitMails != -1 && currentActiveSchMail > limitMails)
                {
			ArrayList activeSchMail = dbConf.getActiveSchMail();
			// Example: 7 active mail schedules with a limit of 5 deactivate the first 2 in the
			// cached list order.
			int count = activeSchMail.size() - (int)(long)limitMails;
			ArrayList<Long> toBeDeActivatedSch = new ArrayList<Long>();
			for(int i=0;i<count;i++)
			{
				toBeDeActivatedSch.add((Long)activeSchMail.get(i));
			}
			ZDBPaymentAPI.modifyMailSchStatus(toBeDeActivatedSch, new ArrayList<Long>(), false, zuId, req);
		}
		if(limitAlerts != -1 && currentActiveAlertSch > limitAlerts)
                {
			ArrayList activeAlert = dbConf.getActiveAlertSch();
			int count = activeAlert.size() - (int)(long)limitAlerts;
			JSONArray toBeDeActivatedSch = new JSONArray();
			for(int i=0;i<count;i++)
			{
				toBeDeActivatedSch.put(activeAlert.get(i));
			}
			// The first surplus alerts in the cached order are passed to the alert status change
			// with code 2.
			AlertUtil.changeAlertStatus(null, toBeDeActivatedSch, 2, req, true);
		}
		if(limitSnapshots != -1 && currentActiveSnapshotSch > limitSnapshots)
                {
			ArrayList activeSnapshot = dbConf.getActiveSnapshotSch();
			int count = activeSnapshot.size() - (int)(long)limitSnapshots;
			JSONArray toBeDeActivatedSch = new JSONArray();
			for(int i=0;i<count;i++)
			{
				toBeDeActivatedSch.put((Long)activeSnapshot.get(i));
			}
			// The first surplus snapshot schedules in the cached order are passed to the snapshot
			// actions with code 2.
			ZRSnapshotUtil.doSnapshotActions(req, toBeDeActivatedSch, 2, false, true);
		}
		// Flags the workspace config once, after all enforcement.
		ZDBCacheAPI.setDBConfigModified(dbId);
	}

	public static void dbUserSync(Long zsoId, Long dbId, ZDBRequest req) throws Exception
	{
		// Groups the share-info users and the owner by zaId, then runs one sync query per group.
		HashMap<String, ArrayList<Object[]>> zaIdVUser = new HashMap<String, ArrayList<Object[]>>();
		Long OwnerzuId = ZDBZIDUtil.getZUIDFromDBId(dbId,req);
		String OwneremailId = ZDBZIDUtil.getEmailIdFromZUID(OwnerzuId);
		String OwnerZaId = "-1";
		ArrayList<Object[]> userDetails = getUserDetailsFromZDBDBShareInfo(dbId);
		
 		// The owner is always added as a main-domain ("-1") row, so the owner is part of the sync
 		// even without a share-info entry.
 		Object[] OwnerDetail =  {OwneremailId,OwnerzuId,OwnerZaId};
 	    	userDetails.add(OwnerDetail);
		
		for(Object[] userDetail : userDetails)
		{
		        String zaId = userDetail[2].toString();
                        ArrayList<Object[]> arrObj = zaIdVUser.get(zaId);
                        if(arrObj == null)
                        {
                                arrObj = new ArrayList<Object[]>();
                                zaIdVUser.put(zaId, arrObj);
                        }
                        arrObj.add(userDetail);
		}
		for(Map.Entry zaIdWithUsers : zaIdVUser.entrySet())
		{
			String zaId = (String) zaIdWithUsers.getKey();
			ArrayList<Object[]> arr = (ArrayList<Object[]>) zaIdWithUsers.getValue();
			addUserDetailsToZRDatabaseUserList(zsoId, arr, zaId, dbId, OwnerzuId);
		}
	}
	
	/**
	 * Rows with zuId -10 are matched by email; all others by zuId. Placeholders keep both lists
	 * non-empty for the template, and the whole group is written in one query.
	 */
	public static void addUserDetailsToZRDatabaseUserList(Long zsoId, ArrayList<Object[]> arrayObj, String zaId, Long dbId, Long ownerZuId) throws Exception
	{
		ArrayList<String> emailIds = new ArrayList<String>();
		ArrayList<Long> zuIds = new ArrayList<Long>();
		for(int i=0;i< arrayObj.size(); i++)
		{
			Object[] userDetail = arrayObj.get(i);
			Long zuId = (Long) userDetail[1];
			String EmailId = (String) userDetail[0];
			if(zuId == -10)
			{
				emailIds.add(EmailId);
			}
			else
			{
				zuIds.add(zuId);
			}
		}
		if(zuIds.size() == 0)
		{
			zuIds.add(-999L);
		}
		if(emailIds.size() == 0)
		{
			emailIds.add("DUMMY_EMAILID");
		}
		String sql = SQLQueryAPI.getSQLString("ZREnableDbUserSync",new Object[][]{{"EMAILID",emailIds},{"ZUID", zuIds},{"ZAID",zaId},{"DBID",dbId},{"OWNERZUID",ownerZuId}});
        	SQLQueryAPI.execute(sql,new RptSQLAdapter(zsoId.toString()));
   	}

	public static void disableDbUserLimit(ZDBRequest req, Long dbId) throws Exception
	{
		Long zuId = req.getZUID();
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		// Only the limit row is deleted; users and schedules that enableDbLimit deactivated stay
		// as they are.
		String sql = SQLQueryAPI.getSQLString("ZRremoveDbFromZRDBResourceLimt",new Object[][]{{"DBID",dbId}});
                SQLQueryAPI.execute(sql,new RptSQLAdapter(zsoId.toString()));
	}
	public static void addDbtoZRDBResourceLimt(Long zsoId, Long dbId, Object[] limit) throws Exception
	{
      		// The limit array goes to the insert template in the order built by enableDbLimit.
      		String sql = SQLQueryAPI.getSQLString("ZRaddDbtoZRDBResourceLimt",new Object[][]{{"LIMIT",limit},{"DBID", dbId}});
                SQLQueryAPI.execute(sql,new RptSQLAdapter(zsoId.toString()));
	}
	public static void updateZRDBResourceLimt(Long zsoId, Long dbId, Long limitRows, Long limitUsers, Long limitMails, Long limitAlerts, Long limitSnapshots) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRUpdateZRDBResourceLimt",new Object[][]{{"ROWS",limitRows},{"USERS",limitUsers},{"MAILS",limitMails},{"DBID", dbId},{"ALERTS",limitAlerts},{"SNAPSHOTS" , limitSnapshots}});
                SQLQueryAPI.execute(sql,new RptSQLAdapter(zsoId.toString()));
	}

	/**
	 * Returns the workspace's users split into admin, dbOwners and users arrays. Each entry is
	 * [email, domain name, status, role, zaId], matching the keys object, and flags for the UI are
	 * added.
	 */
	public static JSONObject dbUserList(ZDBRequest req, Long dbId) throws Exception
	{	
		ZDBDomainMap dm = req.getDomainMap();
		DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
		JSONArray jsonArrAdmin = new JSONArray();
	    	JSONArray jsonArrDBOwner = new JSONArray();
		JSONArray jsonArrUser = new JSONArray();
		JSONObject jsonUserObj = new JSONObject();
		
		Long ownerZuId = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
		String ownerEmail = ZDBZIDUtil.getEmailIdFromZUID(ownerZuId);

		// Portal admins get every domain's users; other callers get only their own zaId's users.
		ArrayList<Object[]> userDetails = getDbUserDetails(req,dbId);
		
		Map<Long,Long> adminDetails = dbConf.getAdminDetails(req);
		
		JSONObject jsonKeyIndex = new JSONObject();
        	jsonKeyIndex.put("Email" , 0);
        	jsonKeyIndex.put("Domain" , 1);
        	jsonKeyIndex.put("Status" , 2);
        	jsonKeyIndex.put("Role" , 3);
		jsonKeyIndex.put("ZaId" , 4);
		if( userDetails != null && userDetails.size()>0)
		{
			for(Object[] userDetail :  userDetails )
			{	
				JSONArray jsonArrVal = new JSONArray();
				String emailId = (String) userDetail[0];
	            		Boolean status = (Boolean) userDetail[1];
				String zaId = (String) userDetail[2]; 

				Long userId = (Long) userDetail[3];
				Long zuId = (Long) userDetail[4];
				String domainName;
				String role = "-";
				if(zaId.equals("-1"))
				{	
		        		domainName = ZDBSecurityAPI.getDefaultDomainName(req);
				}
				else
				{
					
	             			domainName = ZDBDomainAPI.getDomainNameFromZAID(zaId);
				}
				// Admin means same email ignoring case and same zuId as the owner; otherwise a
				// user id in the admin details makes a database owner; the rest are users.
				if(ownerEmail.equalsIgnoreCase(emailId) && ownerZuId.equals(zuId))
		            	{
					role = I18NAPI.getValForRequest(req, "zrpt.common.js.admin");
				}
		            	else if(adminDetails.get(userId)!= null)
		            	{
		                	role = I18NAPI.getValForRequest(req, "zrpt.common.js.dbowner"); 
		            	}
		            	else
		            	{
			        	role = I18NAPI.getValForRequest(req, "zrpt.common.js.user");
		            	}
				jsonArrVal.put(emailId);
				jsonArrVal.put(domainName);
				jsonArrVal.put(status);
				jsonArrVal.put(role);
				jsonArrVal.put(zaId);
				if(role  ==  I18NAPI.getValForRequest(req, "zrpt.common.js.admin")) 
		    		{
                        		jsonArrAdmin.put(jsonArrVal);
	    			}
			    	else if(role  ==  I18NAPI.getValForRequest(req, "zrpt.common.js.dbowner")) 
	                	{
					jsonArrDBOwner.put(jsonArrVal);
	    			}
		    		else
	    			{
					jsonArrUser.put(jsonArrVal);
	    			}
			}
		}
	        jsonUserObj.put("admin",jsonArrAdmin);
        	jsonUserObj.put("dbOwners" , jsonArrDBOwner);
        	jsonUserObj.put("users" , jsonArrUser);
		jsonUserObj.put("keys" , jsonKeyIndex);
		// Domain names are shown only when the caller is a portal admin for this workspace.
		jsonUserObj.put("showDomain" , ZDBDomainAPI.isClientPortalAdminForDB(dbId, req));
        	jsonUserObj.put("isDBOwner" , ZDBSecurityAPI.isDBAdminMember(dbId, req));
        	jsonUserObj.put("isClientPortalDBOwner" , isClientPortalAdmin(req,dbId) && !dm.isCustomDomain());
		
		String zaId = req.getZAID();
		zaId = zaId == null ? "-1" : zaId;
		jsonUserObj.put("zaId",zaId);
		
		return jsonUserObj;
	}

	/**
	 * Builds the usage table (users, rows, query tables, scheduled mails, scheduled imports, alert
	 * schedules) with quota, used and remaining columns. It also maps the user and row entries to
	 * detail tables. Remaining is limit minus used; a limit of -1 is shown as unlimited.
	 */
	public static JSONObject dbResource(Long dbId, Boolean isDbEnabled, ZDBRequest req) throws Exception
	{
		/* 1) limit DB
		 * 2) DBSharedUser
		 * 3) Queries
		 * 4) SchMail
		 * 5) TableDetails
		 * 6) Table Level Hide
		 * 
		 */
		Long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId,req);
		ZDBServiceOrgAPI.getIfZsoIdExist(zuId);	
		
		String zaId = req.getZAID();
		zaId = zaId == null ? "-1" : zaId;

		DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
		
		Long ownerZuId = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
		String ownerEmail = ZDBZIDUtil.getEmailIdFromZUID(ownerZuId);
		
		Map<Long,Long> adminDetails = dbConf.getAdminDetails(req);
		
		Boolean isClientPortalAdmin = ZDBDomainAPI.isClientPortalAdmin(req);
		Boolean isAdmin = ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req);

		// Portal admins count active users across all domains; other callers count only their
		// zaId's active users.
		ArrayList<Object[]> userDetails = isClientPortalAdmin ? dbConf.getActiveUsersDetailsInDB() : dbConf.getActiveUsersDetailsForDomain(zaId);  //userDetail array object of emailId,ZAID
		
		JSONArray jsonArr = new JSONArray();

		// The placeholder array is read only when limits are enabled; the casts below read indexes
		// 0 to 3 of the real limit row.
		Object[] dbLimit = new Object[3];

		if(isDbEnabled)//quota table
                {
		     	dbLimit= dbConf.getDbLimit(req);
                    	
		}
		Long currentRowCount = ZRResource.getRowCountOfDB(dbId);
		int noOfUsers = 0;
		if(userDetails != null)
		{
			noOfUsers = userDetails.size();	
		}
		int currentSchMailCount = dbConf.getSchMailCount() ; 
		ArrayList<Object[]> tableDetails = ZRResource.getTableDetailsForDb(zuId,dbId);
		int currentQueryTableCount = dbConf.getQTCount();
		int noOfSchImports = dbConf.getSchImportCount().intValue();
		Long rowLimit = isDbEnabled ? (Long) dbLimit[0] : -1;
		int userLimit = isDbEnabled ? (int) dbLimit[1] : -1;
		int schMailLimit = isDbEnabled ? (int) dbLimit[2] : -1;
		// Example: a user limit of 10 with 7 active users gives 3 remaining.
		int remainingUsers = (isDbEnabled && userLimit != -1) ? userLimit - noOfUsers : -1;
		Long remainingRows = isDbEnabled && rowLimit != -1 ? rowLimit - currentRowCount :-1;
		int remainingSchMail = (isDbEnabled && schMailLimit != -1) ? schMailLimit - currentSchMailCount : -1;
		int currentAlertSchCount = dbConf.getAlertSchCount();
		int schAlertLimit = isDbEnabled ? (int) dbLimit[3] : -1;
		int remainingAlertSch  = (isDbEnabled && schAlertLimit != -1) ? schAlertLimit - currentAlertSchCount : -1;
		
                JSONObject jsonResource = new JSONObject();
		JSONObject jsonKeyIndex = new JSONObject();
		JSONObject jsonParticular = new JSONObject();
		JSONObject mappingObj = new JSONObject();
        	
		JSONObject jsonTableKeyIndex = new JSONObject();
		JSONObject jsonTable = new JSONObject();	
		JSONArray tables = new JSONArray();		
		JSONObject jsonUserKeyIndex = new JSONObject();
		JSONObject jsonUser = new JSONObject();		
		JSONArray users = new JSONArray();
		
		JSONArray jsonArrVals1 =  new JSONArray();
		JSONArray jsonArrVals2 =  new JSONArray();
		JSONArray jsonArrVals3 =  new JSONArray();
		JSONArray jsonArrVals4 =  new JSONArray();
		JSONArray jsonArrVals5 =  new JSONArray();
		JSONArray jsonArrVals6 =  new JSONArray();
		JSONArray hideCol = new JSONArray();
		
 		jsonKeyIndex.put(I18NAPI.getValForRequest(req, "zrpt.pricing.currentplan.particulars"), 0);
		jsonKeyIndex.put(I18NAPI.getValForRequest(req, "zrpt.pricing.currentplan.your_quota"), 1);
		jsonKeyIndex.put( I18NAPI.getValForRequest(req, "zrpt.pricing.currentplan.used") , 2);
		jsonKeyIndex.put( I18NAPI.getValForRequest(req, "zrpt.pricing.currentplan.remaining"), 3);
	
		// Quota and remaining for users are shown only to an owner who is not a DB admin; others
		// see "-".
		jsonArrVals1.put(I18NAPI.getValForRequest(req, "zrpt.pricing.currentplan.users"));			jsonArrVals1.put(isAdmin ? userLimit == -1 ? I18NAPI.getValForRequest(req, "zrpt.pricing.currentplan.unlimited") : userLimit : "-");
		jsonArrVals1.put(noOfUsers);
		jsonArrVals1.put(isAdmin ? userLimit == -1 ? I18NAPI.getValForRequest(req, "zrpt.pricing.currentplan.unlimited") : remainingUsers : "-");
		
		jsonArrVals2.put(I18NAPI.getValForRequest(req, "zrpt.common.rowcount.js.rows"));	
		jsonArrVals2.put(rowLimit == -1 ? I18NAPI.getValForRequest(req, "zrpt.pricing.currentplan.unlimited") : rowLimit);
		jsonArrVals2.put(currentRowCount);
		jsonArrVals2.put(rowLimit == -1 ? I18NAPI.getValForRequest(req, "zrpt.pricing.currentplan.unlimited") : remainingRows);
		
		jsonArrVals3.put(I18NAPI.getValForRequest(req, "zrpt.pricing.currentplan.sch_emails"));
		jsonArrVals3.put(schMailLimit == -1 ? I18NAPI.getValForRequest(req, "zrpt.pricing.currentplan.unlimited") : schMailLimit);
		jsonArrVals3.put(currentSchMailCount);
		jsonArrVals3.put(schMailLimit == -1 ? I18NAPI.getValForRequest(req, "zrpt.pricing.currentplan.unlimited") : remainingSchMail);

		jsonArrVals4.put(I18NAPI.getValForRequest(req, "zrpt.pricing.currentplan.qry_tbl"));     	
		jsonArrVals4.put(I18NAPI.getValForRequest(req, "zrpt.pricing.currentplan.unlimited"));    	
		jsonArrVals4.put(currentQueryTableCount);
		jsonArrVals4.put(I18NAPI.getValForRequest(req, "zrpt.pricing.currentplan.unlimited"));
	   
		jsonArrVals5.put(I18NAPI.getValForRequest(req, "zrpt.pricing.currentplan.sch_import"));     	
		jsonArrVals5.put(I18NAPI.getValForRequest(req, "zrpt.pricing.currentplan.unlimited"));    	
		jsonArrVals5.put(noOfSchImports);
		jsonArrVals5.put(I18NAPI.getValForRequest(req, "zrpt.pricing.currentplan.unlimited"));
		
		jsonArrVals6.put(I18NAPI.getValForRequest(req, "zrpt.pricing.currentplan.alert_schedules"));
		jsonArrVals6.put(schAlertLimit  == -1 ? I18NAPI.getValForRequest(req, "zrpt.pricing.currentplan.unlimited") : schAlertLimit);
		jsonArrVals6.put(currentAlertSchCount);
		jsonArrVals6.put(schAlertLimit == -1 ? I18NAPI.getValForRequest(req, "zrpt.pricing.currentplan.unlimited") : remainingAlertSch);
		
		jsonArr.put(jsonArrVals1);
		jsonArr.put(jsonArrVals2);
		// Rows go out as users, rows, query tables, scheduled mails, scheduled imports, alert
		// schedules, not in the order the arrays were built.
		jsonArr.put(jsonArrVals4);
		jsonArr.put(jsonArrVals3);	
		jsonArr.put(jsonArrVals5);
		jsonArr.put(jsonArrVals6);	

		jsonParticular.put("Key", jsonKeyIndex);
		jsonParticular.put("Value", jsonArr);

		// The quota and remaining columns are hidden unless limits are enabled and the caller is
		// owner-only.
		if(!(isDbEnabled && isAdmin)){
			hideCol.put(I18NAPI.getValForRequest(req, "zrpt.pricing.currentplan.your_quota"));
			hideCol.put(I18NAPI.getValForRequest(req, "zrpt.pricing.currentplan.remaining"));
		}

		jsonUserKeyIndex.put(I18NAPI.getValForRequest(req, "Email"), 0);
		jsonUserKeyIndex.put(I18NAPI.getValForRequest(req, "Role"), 1);
		
		 if(userDetails != null && userDetails.size()>0)
                {
                        for(Object[] user : userDetails )
                        {
                                JSONArray userDetail = new JSONArray();
                                String emailID = user[0].toString();
                                String role = null;
				
		                // Same role rule as dbUserList, applied to the active users counted above.
		                if(ownerEmail.equalsIgnoreCase(emailID) && ownerZuId.equals((Long)user[4]))
		                {
					role = I18NAPI.getValForRequest(req, "zrpt.common.js.admin");
		                }
		                else if(adminDetails.get((Long)user[3]) != null)
		                {
                		        role = I18NAPI.getValForRequest(req, "zrpt.common.js.dbowner"); 
		                }
                		else
		                {
                    			role = I18NAPI.getValForRequest(req, "zrpt.common.js.user");
                		}

                                userDetail.put(emailID);
                                userDetail.put(role);
                                users.put(userDetail);
                        }
                }
                jsonUser.put("Key", jsonUserKeyIndex);
                jsonUser.put("Value", users);

	
		// The table header is singular only when there is exactly one table.
		jsonTableKeyIndex.put(tableDetails.size() == 1 ? I18NAPI.getValForRequest(req, "zrpt.home.import.step1.table") : I18NAPI.getValForRequest(req, "zrpt.common.share.tbls"), 0);
		jsonTableKeyIndex.put(I18NAPI.getValForRequest(req, "zrpt.pricing.manage_users.db.no.of.rows"), 1);
		 if(tableDetails.size() >0)
                {
                        for(Object[] tab : tableDetails )
                        {
                                JSONArray tableDetail = new JSONArray();
                                String tableName = tab[0].toString();
                                Long tableCount = (Long) tab[1];
				
                                tableDetail.put(tableName);
                                tableDetail.put(tableCount);
				tables.put(tableDetail);	
                        }
                }
		jsonTable.put("Key", jsonTableKeyIndex);
                jsonTable.put("Value", tables);

		jsonResource.put("Particular",jsonParticular);
		jsonResource.put("Hide",hideCol);
		mappingObj.put(I18NAPI.getValForRequest(req, "zrpt.pricing.currentplan.users"),jsonUser);
		mappingObj.put(I18NAPI.getValForRequest(req, "zrpt.common.rowcount.js.rows"),jsonTable);
		jsonResource.put("Mapping",mappingObj);
        	return jsonResource;
	}

	public static ArrayList<Object[]> getDbUserDetails(ZDBRequest req, Long dbId) throws Exception 
	{
		req.getDomainMap();
		DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
		ZDBZIDUtil.getZUIDFromDBId(dbId, req);
		ArrayList<Object[]> userDetails = null;
		// Portal admins get the full cached list; other callers get the list for their zaId, or
		// "-1" when the request has none.
		if(ZDBDomainAPI.isClientPortalAdmin(req))
		{
			userDetails = dbConf.getDBUserList();
		}
		else
		{
	    		String zaId = req.getZAID(); 
            		zaId = zaId == null ? "-1" : zaId;
			userDetails = dbConf.getDBUserListForDomain(zaId);
		}
		return userDetails;
	}

	/**
	 * Reads the workspace's users from the table and refreshes the stored email of every row whose
	 * zuId is not -10. Main-domain users fall back to the stored email when the lookup gives null
	 * or empty; portal users are looked up per zaId. Rows are modified in place.
	 */
	public static ArrayList<Object[]> getDbUserList(Long zuId , Long dbId) throws Exception
	{
		Long zsoId  = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		String sql = SQLQueryAPI.getSQLString("ZRGetDbUserList",new Object[][]{{"DBID",dbId},{"OWNER_ZUID",zuId}});
        	ArrayList<Object[]> userDetails = SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(zsoId.toString()));
		
		ArrayList<Object[]> userDetailsNew = new ArrayList<Object[]>();
		for(int i=0;i< userDetails.size();i++)
		{
			Object[] userDetail = userDetails.get(i);
			Long userZuId = (Long)userDetail[4];
			String userZaId = (String)userDetail[2];
			if(userZuId != -10)//Updating emails from zdbzidUtil and from ZRCliendoportal api for clientportal
			{
				String emailId;
				if(userZaId.equals("-1"))
				{
					emailId = ZDBZIDUtil.getEmailIdFromZUID(userZuId);
					if(emailId == null || "".equals(emailId))
					{
						emailId = (String) userDetail[0];
					}
				}
				else
				{
					emailId = ZRClientPortalAPI.getEmailIdFromZUID(userZuId, userZaId);
				}
				userDetail[0] = emailId;
			}
			userDetailsNew.add(userDetail);
		}
		return userDetailsNew;
	}

	//Getting Hashmap of UserId vs OwnerZuId
	public static Map<Long,Long> getDbAdminDetails(ZDBRequest req, Long dbId) throws Exception
	{
		Long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		HashMap<Long,Long> userIdvsZuId = new HashMap<Long,Long>();
		String sql = SQLQueryAPI.getSQLString("ZRGetDbAdminDetails",new Object[][]{{"DBID",dbId}});
		// Columns 1 and 2 of the result become key and value, so the map's keys are the user ids
		// that checkAndThrowIfActionCannotPerformed and the role rules test.
		SQLQueryAPI.getAsHashmap(sql,userIdvsZuId,1,2,false,new RptSQLAdapter(zsoId.toString()));
		return userIdvsZuId;
	}
	
	/**
	 * Looks up the rows for the user ids in dbId and splits them into emails (zuId -10) and zuIds.
	 * -999L or "DUMMY_EMAILID" is added when a list would be empty, so callers can read index 0 of
	 * either list.
	 */
	public static Map<String,ArrayList> getEmailandZuidFromUserId(Long zsoId, ArrayList userIds, Long dbId) throws Exception
	{
		String sql2 = SQLQueryAPI.getSQLString("ZRGetEmailandZuIdFromZDBUserList",new Object[][]{{"USERID",userIds},{"DBID" , dbId}});
		ArrayList<Object[]> arrayObj = SQLQueryAPI.getAsListOfArray(sql2,new RptSQLAdapter(zsoId.toString()));
		
		ArrayList<String> emailIds = new ArrayList<String>();
		ArrayList<Long> zuIds = new ArrayList<Long>();
		for(int i=0;i< arrayObj.size(); i++)
                {
		        Object[] userDetail = arrayObj.get(i);
                        Long zuId = (Long) userDetail[1];
                        String EmailId = (String) userDetail[0];
		        if(zuId == -10)
                        {
                                emailIds.add(EmailId);
                        }
			else
                        {
                                zuIds.add(zuId);
                        }
                }
		if(zuIds.size() == 0)
    		{
        		zuIds.add(-999L);
    		}
    		if(emailIds.size() == 0)
		{
			emailIds.add("DUMMY_EMAILID");
		}

		HashMap<String,ArrayList> EmailandZuidFromUserId = new HashMap<String,ArrayList>(); 
		EmailandZuidFromUserId.put("EMAILID",emailIds);
		EmailandZuidFromUserId.put("ZUID",zuIds);
		return EmailandZuidFromUserId;
	}

	//Checking owner of Db(zohodomain owners)
	public static boolean isClientPortalAdmin(ZDBRequest req, Long dbId) throws  Exception
	{
		// Decides by the workspace owner's zuId, not by the requesting user.
		long zuId = ZDBSecurityAPI.getDBOwnerZUID(dbId,req);
		return ZDBDomainAPI.isClientPortalAdmin(zuId, req);
	}

	/**
	 * Runs only when the feature is on and the user is not yet migrated. Each workspace is synced
	 * once, guarded by its first-visit property. The user property is set last, so a failure part
	 * way leaves the user unmigrated, and a retry skips the workspaces already marked.
	 */
	public static void migrateDbResource(Long zuId, ZDBRequest req) throws  Exception
	{
		if(isDBResourceLimitFeatureEnabled() && !isDbResourceMigrated(zuId,req))
		{
			ArrayList<Long> dbIds = ZDBUserDBDetails.getDBListForAnUser(zuId);
			// Migrate the Sharedinfo User for all workspaces to new user add workflow at DB load only
			Long  zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
			for(Long dbId : dbIds)
			{
				DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId,req);
				if(dbConf.getDBProp("zdb.db.resource.first.visit") == null)
				{
					dbUserSync(zsoId,dbId, req);
					AdminAction.addDBProps("zdb.db.resource.first.visit", "true", dbId, req);
				}
			}
			ZDBUserProps.updateUserProp("zdb.api.dbresource.migration", "true", zuId, req);
		}
	}
	public static boolean isDbResourceMigrated(ZDBRequest req , Long dbId) throws  Exception
	{
		Long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId,req);
		return isDbResourceMigrated(zuId,req);

	}
	public static boolean isDbResourceMigrated(Long zuId , ZDBRequest req) throws  Exception
	{
		// The stored property defaults to "false", so only an explicit "true" counts as migrated.
		return "true".equalsIgnoreCase(ZDBUserProps.getUserProp("zdb.api.dbresource.migration", req, zuId, "false"));

	}
	public static boolean isDbResourceMigrated(Long zuId) throws  Exception
	{
		String userProps = ZDBUserProps.getUserProp("zdb.api.dbresource.migration", zuId);

		// A missing property counts as not migrated.
		if(userProps == null) userProps="false";
		
		return "true".equalsIgnoreCase(userProps);
	}
	
	public static void addAdminToDbUserList(ZDBRequest req , Long dbId) throws Exception
	{
		Long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
		String emailId = ZDBZIDUtil.getEmailIdFromZUID(zuId);
		String[] emailIdArr = {emailId};
		// The owner is added through the same path as any user, so the trusted-domain and seat
		// checks apply to the owner too.
		addDbUser(req,zuId,emailIdArr,dbId,"-1");
	}

	/**
	 * Returns false for plugin domains. Errors from the solution lookup are logged and the global
	 * setting decides, defaulting to off.
	 */
	public static boolean isDBResourceLimitFeatureEnabled()
	{
		//DB limits are not applied for plugin domains
		try 
		{
			ZASolution zaSolution = ZASolutionUtil.getCurrentZASolution();
			if(zaSolution != null && zaSolution.getZAID() != null)
			{
				ZDBDomainMap dm = ZDBDomainAPI.getDomainMapFromZAID(zaSolution.getZAID());
				if(dm != null )
				{
					if(dm.isPluginDomain())
					{
						return false;
					}
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "#snowPlugin- Error while checking if snow plugin domain", e);
		}
		return "true".equalsIgnoreCase(ZDBGlobalSettings.get("db.resource.limit.feature", "false"));
	}
 
	public static ArrayList<Object[]> getAllDbLimit(ZDBRequest req) throws Exception
	{
		Long zuId = req.getZUID();
               	Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		// The template takes no parameters; the caller's zsoId picks the namespace.
		String sql = SQLQueryAPI.getSQLString("ZRGetAllDbLimit");
		return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(zsoId.toString()));
	}

	public static String getAllDbLimitJson(ZDBRequest req) throws Exception
	{
		ArrayList<Object[]> dbLimit = getAllDbLimit(req);
		JSONArray jsonArrVals  = new JSONArray();
		for(Object[] limit: dbLimit)
		{
			JSONObject jsonObj = new JSONObject();
        		// Each object carries the dbId as a string plus rows, users, mails and alerts from
        		// columns 1 to 4.
        		jsonObj.put("dbId",limit[0].toString());
        		jsonObj.put("rows",limit[1]);
        		jsonObj.put("users",limit[2]);
        		jsonObj.put("mails",limit[3]);
			jsonObj.put("alerts",limit[4]);
			jsonArrVals.put(jsonObj);
		}
		return jsonArrVals.toString();
	}

	public static void modifyDBUserStatusOneHandlerEmail(Long ownerZuId, String[] emailIdArr, Boolean status) throws Exception
	{
		ArrayList<Object[]> emailIdList = ZDBPaymentUtil.convertArrayToList(emailIdArr);
		modifyDBUserStatusOneHandlerEmail(ownerZuId, emailIdList, status);
	}	
	

	public static void modifyDBUserStatusOneHandlerEmail(Long ownerZuId, ArrayList emailIdList, Boolean status) throws Exception
	{
		// Resolves main-domain users by email and updates their status in every workspace they
		// belong to.
		ArrayList<Long> newUserIds = getUserIdFromZDBUserList(ownerZuId, emailIdList, "-1");
		modifyDBUserStatusOneHandler(ownerZuId, newUserIds, status);
	}

	public static void modifyDBUserStatusOneHandlerZuId(Long ownerZuId, Long[] zuIdArr, Boolean status) throws Exception
	{
		ArrayList<Long> longList = new ArrayList<Long>(Arrays.asList(zuIdArr));
		modifyDBUserStatusOneHandlerZuId(ownerZuId, longList, status);
	}

	public static void modifyDBUserStatusOneHandlerZuId(Long ownerZuId, ArrayList<Long> zuIdList, Boolean status) throws Exception
	{
		// The placeholder email keeps the email list non-empty, so matching relies on the given
		// zuIds.
		Object[] dummyEmail = new Object[1];
		dummyEmail[0] = "DUMMY_EMAILID";
		ArrayList<Object[]> dummyArray = new ArrayList<Object[]>();
		dummyArray.add(dummyEmail);
		ArrayList<Long> newUserIds = getUserIdFromZDBUserList(ownerZuId, dummyArray, zuIdList, "-1");
		modifyDBUserStatusOneHandler(ownerZuId, newUserIds, status);
	}
	public static void modifyDBUserStatusOneHandler(Long ownerZuId, ArrayList<Long> newUserIds, Boolean status) throws Exception
	{
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(ownerZuId);
		// Returns without writing when the users belong to no workspace.
		ArrayList<Long> dbIds = getSharedDbIds(zsoId, newUserIds);
		if(dbIds.size() == 0)
		{
			return;
		}
		for(int i=0; i< dbIds.size(); i++)
		{
			Long dbId = dbIds.get(i);
			// For each workspace the user list table is updated before share info, both with zaId
			// "-1".
			modifyDBUserStatus(zsoId, newUserIds, dbId, status, "-1");
			modifyZDBDBShareInfoStatus(ownerZuId, newUserIds, dbId, "-1", status);
		}
	}
}
