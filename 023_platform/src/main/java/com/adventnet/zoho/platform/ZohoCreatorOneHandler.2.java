package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.sharing.SharedApplicationsApi;
import com.adventnet.appcreator.sharing.SharedWorkspacesApi;
import com.adventnet.appcreator.user.CreatorUser;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.CreatorIAMUtil;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.appcreator.util.GAppsIntegrationUtil;
import com.adventnet.appcreator.util.OrgUtil;
import com.adventnet.appcreator.util.ShareUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.appcreator.util.ZuidVsPlanNew;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.IAMUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.zoho.creator.edit.util.ZohoCreatorUtil;
import com.zoho.creator.metaobject.PublicUserMetaManagerBean;
import com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl;
import com.zoho.creator.metaobject.ZCDomain;
import com.zoho.creator.metaobject.publicmeta.ZIDDetails;
import com.zoho.creator.pricing.AccountProfile;
import com.zoho.creator.pricing.wrapper.ZCPlanMeta;
import com.zoho.creator.signup.util.SignupUtil;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;
import com.zoho.zohoone.ZohoOneUtil;
import com.zoho.zohoone.vo.ZohoOneOrg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class ZohoCreatorOneHandler extends ZohoOneHandler
{
	private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

	@Override
	public boolean deleteInvitation(ZohoOneURI zohoOneURI, long zid, String emailId, JSONObject paramJSONObject) throws ZohoOneException
	{
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: deleteInvitation :: zid - {0} & emailId - {1,e}", new Object [] {zid, emailId});
		try
		{
			Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
			// Only users whose ROLE is in NON_ADMIN_USER_ROLES match. An admin, or an unknown
			// email, returns false with nothing changed.
			Criteria criteria = new Criteria(new Column("MyUsers", "EMAIL_ID"), emailId, 0);
			criteria = criteria.and(new Criteria(new Column("MyUsers","ROLE"),DataModelConstants.NON_ADMIN_USER_ROLES, 8));
			DataObject dob = pers.get("MyUsers", criteria);
			Row row = dob.getRow("MyUsers", criteria);
			if(row == null)
			{
				return false;
			}
			//Remove the user's shares
			ShareUtil.removeUserShare(Long.toString(zid), (Long)row.get("USER_ID"), null);
			
			SharedWorkspacesApi sharedWorkSpaceApi = SharedWorkspacesApi.getInstance();
			if(!sharedWorkSpaceApi.getWorkspacesForNonZohoUser((String)row.get("EMAIL_ID")).isEmpty()) {
				
					sharedWorkSpaceApi.removeWorkspaceForNonZohoUser((String)row.get("EMAIL_ID"), zid);
			 }
			// A row whose ZUID is 0 is removed outright. A row with a ZUID is kept, marked Deleted
			// and set back to INVITED.
			if(row.get("ZUID").equals(0L))
			{
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: deleteInvitation :: full row deleted zid -{0} - row -{1,e}", new Object [] {zid, row});
				dob.deleteRow(row);
			}
			else
			{
				row.set("STATUS", "Deleted");
				row.set("CONFIRMATION_STATUS", "INVITED");
				dob.updateRow(row);
			}
			pers.update(dob);
		}
		catch(Exception ex)
		{
			// ZohoOneException reaches the caller. Any other failure returns false, and share or
			// workspace removals made before it are not undone.
			if(ex instanceof ZohoOneException)
			{
				throw (ZohoOneException) ex;
			}
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isInvitedMember :: Exception - ", ex);
			return false;
		}
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: deleteInvitation :: zid - {0} & DELETED emailId - {1,e} ", new Object [] {zid, emailId});
		return true;
	}

	@Override
	public boolean deleteMember(ZohoOneURI zohoOneURI, long zid, long zuid, JSONObject params) throws ZohoOneException
	{
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: deleteMember IN. :: zid - {0} & zuid - {1} & params - {2}", new Object [] {zid, zuid, params});
		try
		{
			ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean)BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
			Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
			Long toDeleteUserId = zohoCreatorBean.getUserIdFromZuid(zuid);
			Map<String, Long> appOwnerMap = zohoCreatorBean.getAppOwnersMap();
			// An app owner cannot be removed. Returning here changes nothing.
			if(appOwnerMap.containsValue(toDeleteUserId)) //If this user is the app-owner then return false => he can't be removed.
			{
				return false;
			}
			String emailId = zohoCreatorBean.getEmailFromZuid(zuid);
			SharedApplicationsApi sharedApplicationsApi = SharedApplicationsApi.getInstance();
			Set<Long> appids = ShareUtil.getUserSharedApps(zid, zuid);
			for( Long appid : appids )
			{
				sharedApplicationsApi.removeApplicationForZohoUser(zuid, appid);
			}
			// The MyUsers row is kept with STATUS Deleted. The user's rows in the dependent tables
			// below are deleted.
			UpdateQuery updateQuery = new UpdateQueryImpl("MyUsers");
			Criteria delCri = new Criteria(new Column("MyUsers", "USER_ID"), toDeleteUserId, 0);
			updateQuery.setCriteria(delCri);
			updateQuery.setUpdateColumn("STATUS", "Deleted");
			pers.update(updateQuery);
			SpaceUtil.addOrUpdateServiceOrgMember(zid, zuid, 0, "Deleted");
			delCri = new Criteria(new Column("MyAppUsers", "USER_ID"), toDeleteUserId, 0);
			pers.delete(delCri);
			delCri = new Criteria(new Column("User_Applications", "USER_ID"), toDeleteUserId, 0);
			pers.delete(delCri);
			delCri = new Criteria(new Column("My_Shared_Pages", "USER_ID"), toDeleteUserId, 0);
			pers.delete(delCri);
			delCri = new Criteria(new Column("My_Shared_Components", "USER_ID"), toDeleteUserId, 0);
			pers.delete(delCri);
			delCri = new Criteria(new Column("User_Components", "USER_ID"), toDeleteUserId, 0);
			pers.delete(delCri);
			delCri = new Criteria(new Column("Unique_Resources", "USER_ID"), toDeleteUserId, 0);
			pers.delete(delCri);

			SharedWorkspacesApi sharedWorkSpaceApi = SharedWorkspacesApi.getInstance();
			if(!sharedWorkSpaceApi.getWorkspacesForNonZohoUser(emailId).isEmpty()) {
							
				sharedWorkSpaceApi.removeWorkspaceForNonZohoUser(emailId, zid);
			}
			
	        Set<Long> spaceIds =  sharedWorkSpaceApi.getWorkspacesForZohoUser(zuid);
	        Long defaultWorkspace = SpaceUtil.getDefaultWorkspace(zuid);
	        // When the user is in more than one workspace and this one is the default, a new
	        // default is chosen before the membership is removed. If ZIDDetails has no creator
	        // user id, the first remaining id in the set's iteration order is used. Otherwise the
	        // screen name behind the space id's creator user id is used.
	        if(spaceIds.size() > 1 ) {
	        	if(defaultWorkspace != null && defaultWorkspace.equals(zid)) {
	        		ZIDDetails zidDetails = PublicUserMetaManagerBeanImpl.getInstance().getZIDDetailsByCreatorUserID(PublicUserMetaManagerBeanImpl.getInstance().getCreatorUserIdByZid(zuid));
	        		if(zidDetails.getZuidCreatorUserId() == null) {
	        			spaceIds.remove(zid);
	        			Long newSpaceId = (Long) spaceIds.toArray()[0];
	        			SpaceUtil.updateDefaultWorkspace(zuid, PublicUserMetaManagerBeanImpl.getInstance().getZCUsersByZuid(newSpaceId).getScreenName());
	        		} else {
	        			ZIDDetails zidDetails2 = PublicUserMetaManagerBeanImpl.getInstance().getZIDDetailsByCreatorUserID(zidDetails.getSpaceIdCreatorUserId());
	        			SpaceUtil.updateDefaultWorkspace(zuid, zidDetails2.getScreenName());
	        		}
	        	}
	        	sharedWorkSpaceApi.removeWorkspaceForZohoUser(zuid, zid);
	        } else if(spaceIds.size() == 1 && zid == (Long)spaceIds.toArray()[0]) {
	        	sharedWorkSpaceApi.removeWorkspaceForZohoUser(zuid, zid);
				SpaceUtil.delDefaultWorkspace(zuid);
	        }
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: deleteMember :: Exception - ", ex);
			if(ex instanceof ZohoOneException)
			{
				throw (ZohoOneException) ex;
			}
			return false;
		}
		return true;
	}

	/**
	 * For each zuid, the map holds null when the zuid administers no space. Otherwise it holds a
	 * one-element list with "zaaid" and, when it can be read, "is_paid". Any exception other than
	 * ZohoOneException outside the is_paid block makes the whole result null.
	 */
	@Override
	public Map<Long, List<JSONObject>> getUsedAccounts(ZohoOneURI zohoOneURI, Long[] zuids, JSONObject arg) throws ZohoOneException
	{
		LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getUsedAccounts IN.");
		HashMap<Long,List<JSONObject>> zuidVsAccDet = new HashMap<>();
		try
		{
			PublicUserMetaManagerBean pMmbi = PublicUserMetaManagerBeanImpl.getInstance();
			String email = null;
			JSONObject accDetObj = null;
			List<JSONObject> acctList = null;
			ZohoOneOrg zoOrg = null;
			Long zsoid;
			LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getUsedAccounts. zuids - ",zuids);
			for(int i=0; i<zuids.length;i++)
			{ 
				zsoid = SpaceUtil.getSpaceIdForAdminZuid(zuids[i]);
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. zuid - {0}, & zsoid - {1}", new Object [] {zuids[i], zsoid});
				if(zsoid == null)
				{
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. Returning NULL!");
					zuidVsAccDet.put(zuids[i], null);
				}
				else
				{
					acctList = new ArrayList<>();
					email = OrgUtil.getOrgSuperAdminEmail(String.valueOf(zsoid));
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. EMAIL - {0,e}", email);
					Long userId = pMmbi.getCreatorUserIdByZid(zsoid);
					ZIDDetails zidDetails = pMmbi.getZIDDetailsByCreatorUserID(userId);
					// This flag is read before any workspace is created below, so a workspace made
					// during this call still goes through the plan-record branch for is_paid.
					boolean isWorkspaceCreated = SpaceUtil.isWorkspaceCreated(zsoid).intValue()==1;
					accDetObj = new JSONObject();
					if(!isWorkspaceCreated){
						ZuidVsPlanNew zuidVsPlanNew = ZuidVsPlanNew.getInstance(zuids[i]);
						if(zuidVsPlanNew.isPresent()){
							CreatorUser user = null;
							boolean isGUser = GAppsIntegrationUtil.isGAppsUser();
							user = CreatorUser.getUserByZuid(zuids[i]);
							if(isGUser){
								// A primary email without '@' throws here, and the outer catch
								// then makes the whole result null.
								String domainName = user.getPrimaryEmail().split("@")[1];
								ZCDomain zcDomain = PublicUserMetaManagerBeanImpl.getInstance().getZCDomain(domainName);
								// A G Apps user whose domain is registered as a ZCDomain is
								// treated as a non-G Apps user.
								if(zcDomain!=null && zcDomain.isDomain()) {
									isGUser = Boolean.FALSE;
								}
							}
							zoOrg = ZohoOneUtil.getOneHandlerRequestBundleOrg();
							// Workspace creation is skipped only when the C6 signup property is
							// enabled and the account type is CREATORPLUS.
							if(!SignupUtil.isC6SignupPropertyEnabled(zsoid) || !zoOrg.getAccountType().equals("CREATORPLUS")){
								SpaceUtil.clearCache(zsoid);
								SpaceUtil.clearCache(user.getZUID());
								ZohoCreatorUtil.createWorkspace(IAMUtil.getCurrentRequest(), user,isGUser, false);
							}
						}
					}
					if(zidDetails != null && (isWorkspaceCreated) && !(zidDetails.getIsOrg() || zidDetails.getIsMigratedAccount())
							&& !zidDetails.getIsServiceorg()){
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. !isOrg - {0} & !isMigratedAccount - {1} ", new Object [] {!zidDetails.getIsOrg(), !zidDetails.getIsMigratedAccount()});
						String status = ZohoCreatorUtil.migrateWorkspace(CreatorIAMUtil.getCurrentRequest(), email);
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. CREATOR ORG MIGRATION STATUS - ",status);
						if("success".equals(status)){
							status = ZohoCreatorUtil.CreatorOrgMigration(CreatorIAMUtil.getCurrentRequest(), email);
							// zsoid is read again only when the result contains SUCCESS, and
							// becomes null otherwise. A null value makes JSONObject.put drop
							// "zaaid", and the later bean lookup fails into the inner catch, so
							// is_paid is left out too.
							zsoid = status.indexOf("SUCCESS") != -1 ? SpaceUtil.getSpaceIdForAdminZuid(zuids[i]) : null;
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. SERVICE ORG MIGRATION STATUS - {0},  zsoid - {1}", new Object [] {status, zsoid});
						}
					} else if(zidDetails != null && (isWorkspaceCreated) && zidDetails.getIsOrg()
							&& zidDetails.getIsMigratedAccount() && !zidDetails.getIsServiceorg()){
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. isOrg - {0} & isMigratedAccount - {1} & !isServiceOrg - {2} ",
								new Object [] {zidDetails.getIsOrg(), zidDetails.getIsMigratedAccount(), !zidDetails.getIsServiceorg()});
						String status = ZohoCreatorUtil.CreatorOrgMigration(CreatorIAMUtil.getCurrentRequest(), email);
						zsoid = status.indexOf("SUCCESS") != -1 ? SpaceUtil.getSpaceIdForAdminZuid(zuids[i]) : null;
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. SERVICE ORG MIGRATION STATUS - {0},  zsoid - {1}", new Object [] {status, zsoid});
					}
					// "zaaid" carries the space id as it stands after any migration above.
					accDetObj.put("zaaid", zsoid);
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL ZSOID - ", zsoid);
					// The org is fetched again here because the earlier fetch happens only on the
					// creation path.
					zoOrg = ZohoOneUtil.getOneHandlerRequestBundleOrg();
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. ZOOrg Account Type - {0}", zoOrg.getAccountType());
					try
					{
						if(isWorkspaceCreated)
						{
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. isWorkspaceCreated - true");
							ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean)BeanUtil.lookup("ZohoCreatorBeanST", zsoid);
							int planNo = zohoCreatorBean.getCurrentPlanNo();
							accDetObj.put("is_paid", AccountProfile.isPaidPlan(planNo));
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. zsoid - {0} & is_paid - {1}", new Object [] {zsoid, AccountProfile.isPaidPlan(planNo)});
						}
						else
						{
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. isWorkspaceCreated - false");
							ZuidVsPlanNew zuidVsPlanNew = ZuidVsPlanNew.getInstanceForSpaceId(zsoid);
							String[] plans = zuidVsPlanNew.getAllPlans().split("-");
							int planNo = zuidVsPlanNew.getPlan();
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. plans - {0} & planNo - {1}", new Object [] {plans, planNo});
							// A free current plan with more plans on record counts by the first one
							planNo =  (ZCPlanMeta.getInstance().isFreePlan(planNo) && plans.length > 1) ? Integer.parseInt(plans[0]) : planNo;
							accDetObj.put("is_paid", AccountProfile.isPaidPlan(planNo));
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL isPaidPlan - ",AccountProfile.isPaidPlan(planNo));
						}
					}
					catch (Exception e)
					{
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. is_paid fetch EXCEPTION - ",e);
					}
					acctList.add(accDetObj);
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL acctList - ", acctList);
					zuidVsAccDet.put(zuids[i], acctList);
				}
			}
		}
		catch(ZohoOneException zoe)
		{
			throw zoe;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getUsedAccounts. EXCEPTION - "+e);
			return null;
		}
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL zuidVsAccDet - ", zuidVsAccDet);
		return zuidVsAccDet;
	}
}
