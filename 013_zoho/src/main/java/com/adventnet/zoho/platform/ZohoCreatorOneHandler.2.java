package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.util.GAppsIntegrationUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.appcreator.util.ZuidVsPlanNew;
import com.adventnet.iam.IAMUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.zoho.zohoone.ZohoOneCreatorUtil;
import com.zoho.commons.bean.MangoBean;
import com.zoho.commons.function.LuckyLambdas;
import com.zoho.creator.authorization.user.CreatorUser;
import com.zoho.creator.authorization.util.CreatorIAMUtil;
import com.zoho.creator.edit.util.ZohoCreatorUtil;
import com.zoho.creator.metaobject.PublicUserMetaManagerBean;
import com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl;
import com.zoho.creator.metaobject.ZCDomain;
import com.zoho.creator.metaobject.publicmeta.ZIDDetails;
import com.zoho.creator.metaobject.zcaccount.ZCAccountUsers;
import com.zoho.creator.pricing.util.PricingUtil;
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
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class ZohoCreatorOneHandler extends ZohoOneHandler
{
	private  static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName()); 
	
	public boolean deleteInvitation(ZohoOneURI oneURI, long zid, String emailId, JSONObject paramJSONObject) throws ZohoOneException
	{
		LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: deleteInvitation :: zid - {0} & emailId - {1,e}", new Object[] {zid, emailId} );
		try
		{
			// Operations on a zid that is not a valid workspace are refused before any bean
			// lookup.
			if( !ZohoOneCreatorUtil.isValidWorkSpace( zid ) )
			{
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);		 //NO I18N
			}
			ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean", Long.toString( zid ) );            //NO I18N
			return zohoCreatorBean.deleteInvitation(zid, emailId);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: isInvitedMember - ", e);				 //NO I18N
			// Only ZohoOneException reaches the caller; any other failure is logged and reported
			// as false.
			if(e instanceof ZohoOneException)
			{
				throw (ZohoOneException) e;
			}
		}
		return false;
	}
	
	public boolean deleteMember(ZohoOneURI oneURI, long zid, long zuid, JSONObject params) throws ZohoOneException
	{
		LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: deleteMember IN. :: zid - {0} & zuid - {1} & params - {2}", new Object[] {zid, zuid, params} );
		try
		{
			if( !ZohoOneCreatorUtil.isValidWorkSpace( zid ) )
			{
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);		 //NO I18N
			}
			ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean", Long.toString( zid ) );            //NO I18N
			return zohoCreatorBean.deleteMember(zid, zuid);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: deleteMember - ", e);				 //NO I18N
			// As in deleteInvitation, non-ZohoOne failures end in a false return rather than an
			// exception.
			if(e instanceof ZohoOneException)
			{
				throw (ZohoOneException) e;
			}
		}
		return false;
	}
	
	
	/**
	 * Returns one single-entry account list per zuid and may create or migrate a workspace as a
	 * side effect.
	 */
	public Map<Long, List<JSONObject>> getUsedAccounts(ZohoOneURI oneURI, Long zuids[], JSONObject temp) throws ZohoOneException
	{
		LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts IN." );
		Map<Long, List<JSONObject>> zuidVsAccDet = new HashMap<Long, List<JSONObject>>();
		try {
			PublicUserMetaManagerBean pMmbi = PublicUserMetaManagerBeanImpl.getInstance();
			LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. zuids - {0}", new Object[]{zuids} );
			for (int i=0; i<zuids.length; i++) 
			{
				Long zsoid = SpaceUtil.getSpaceIdForAdminZuid(zuids[i]);
				LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. zuid - {0}, & zsoid - {1}", new Object[]{zuids[i], zsoid} );
				// The zuid stays in the map with a null value when it administers no space, so
				// callers can tell it apart from a failed lookup.
				if (zsoid==null) 
				{
					LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. Returning NULL!" );
					zuidVsAccDet.put(zuids[i], null);
				}
				else
				{
					List<JSONObject> acctList = new ArrayList<JSONObject>();
					Long userId = pMmbi.getCreatorUserIdByZid(zsoid);
					ZIDDetails zidDetails = (userId!=null)?pMmbi.getZIDDetailsByCreatorUserId(userId):null;
					// Without a creator user id or ZIDDetails the workspace counts as not created,
					// and the email below stays null.
					boolean isWorkspaceCreated = zidDetails!=null && zidDetails.getIsWorkspaceCreated();
					String email = (isWorkspaceCreated==true)?(String)MangoBean.newBiter(String.valueOf(zsoid)).bite(LuckyLambdas.rethrow(ZCAccountUsers.getInstance()::getSuperAdminEmail)):null;
					LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. EMAIL - {0,e}", email );
					
					JSONObject accDetObj = new JSONObject();
					if (isWorkspaceCreated==false) 
					{
						ZuidVsPlanNew zuidVsPlanNew = ZuidVsPlanNew.getInstance(zuids[i]);
						if (zuidVsPlanNew.isPresent()) 
						{
							boolean isGUser = GAppsIntegrationUtil.isGAppsUser();
							CreatorUser user =  CreatorIAMUtil.getUserByZuid( zuids[i] );
							if (isGUser) 
							{
								String domainName = user.getPrimaryEmail().split("@")[1];//NO I18N
								ZCDomain zcDomain = PublicUserMetaManagerBeanImpl.getInstance().getZCDomain(domainName);
								// A Google Apps user whose email domain is registered as a domain
								// is handled as a non-Google user when the workspace is created.
								if(zcDomain!=null && zcDomain.isDomain()) 
								{
									isGUser = Boolean.FALSE;
								}
							}
							ZohoOneOrg zoOrg  =  ZohoOneUtil.getOneHandlerRequestBundleOrg();
							// A workspace is created unless the C6 signup property is enabled and
							// the org account type is CREATORPLUS at the same time.
							if(!SignupUtil.isC6SignupPropertyEnabled(zsoid) || !zoOrg.getAccountType().equals("CREATORPLUS"))	//NO I18N
							{
								// Both the space and the user caches are cleared before creation
								// so it does not act on cached space data.
								SpaceUtil.clearCache(zsoid);
		    					SpaceUtil.clearCache(user.getZuid());
		    					ZohoCreatorUtil.createWorkspace(IAMUtil.getCurrentRequest(), user, isGUser, false);
							}
						}
					}
					// Only created, migrated, non-service orgs go through org migration, which
					// needs the super admin email fetched above.
					if (zidDetails!=null && isWorkspaceCreated==true && zidDetails.getIsOrg() && zidDetails.getIsMigratedAccount() && !zidDetails.getIsServiceorg()) 
					{
						LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. isOrg - {0} & isMigratedAccount - {1} & !isServiceOrg - {2} ", new Object[]{zidDetails.getIsOrg(), zidDetails.getIsMigratedAccount(), !zidDetails.getIsServiceorg()} );
						String status = ZohoCreatorUtil.CreatorOrgMigration(CreatorIAMUtil.getCurrentRequest(), email);
						// A migration whose status lacks "SUCCESS" leaves zsoid null, so
						// org.json's put drops the "zaaid" key for this zuid instead of reporting
						// the old space.
						zsoid =  (status.indexOf("SUCCESS")!=-1)?SpaceUtil.getSpaceIdForAdminZuid(zuids[i]):null;
						LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. SERVICE ORG MIGRATION STATUS - {0},  zsoid - {1}", new Object[]{status, zsoid} );
					}
					accDetObj.put("zaaid", zsoid);	//NO I18N
					LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL ZSOID - {0}", zsoid );
					
					ZohoOneOrg zoOrg  =  ZohoOneUtil.getOneHandlerRequestBundleOrg();
					LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. ZOOrg Account Type - {0}", zoOrg.getAccountType() );
				 	// Fetch the current workspace's plan details if it's not present then the detail from ZuidVsPlan.
					boolean isPaidPlan = false;
					// A failure here is only logged, so the entry is still added with "zaaid" but
					// without version, has_c4_shared_apps or is_paid.
					try
					{
						if (isWorkspaceCreated) {
							LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. isWorkspaceCreated - true" );
							ZohoCreatorBean zohoCreatorBean	=  (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zsoid)); //NO I18N
							int planNo = zohoCreatorBean.getCurrentPlanNo();
							// Any version other than 6 is reported as "c5".
							String version = zidDetails.getVersion().equals(6) ? "c6" : "c5";	//NO I18N
							boolean hasC4App = zohoCreatorBean.hasC4SharedApp();
							isPaidPlan = PricingUtil.isPaidPlan(planNo);
							accDetObj.put("version", version);
							accDetObj.put("has_c4_shared_apps", hasC4App);
							accDetObj.put("is_paid", isPaidPlan);
							LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. zsoid - {0} & is_paid - {1}", new Object[] {zsoid, isPaidPlan } );
						}
						else 
						{
							LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. isWorkspaceCreated - false" );
							ZuidVsPlanNew zuidVsPlanNew = ZuidVsPlanNew.getInstanceForSpaceId(zsoid);
							String plans[] = zuidVsPlanNew.getAllPlans().split("-");
							int planNo = zuidVsPlanNew.getPlan();
							LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. plans - {0} & planNo - {1}", new Object[] {plans, planNo} );
							// When the current plan is free but the dash-separated history holds
							// more than one plan, the first entry decides is_paid; "5-1" gives
							// plans of length 2 and planNo 5.
							if(ZCPlanMeta.getInstance().isFreePlan(planNo) && plans.length > 1)
							{
								planNo = Integer.parseInt(plans[0]);
							}
							String version = zidDetails.getVersion().equals(6) ? "c6" : "c5";	//NO I18N
							isPaidPlan = PricingUtil.isPaidPlan(planNo);
							accDetObj.put("version", version);
							accDetObj.put("has_c4_shared_apps", false);
							accDetObj.put("is_paid", isPaidPlan);
							LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL isPaidPlan - {0}", isPaidPlan );
						}
					}
					catch(Exception ex)
					{
						LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. is_paid fetch EXCEPTION - ", ex );
					}
					acctList.add(accDetObj);
					LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL acctList - {0}", acctList );
					zuidVsAccDet.put(zuids[i], acctList);
				}
			}
		} catch (ZohoOneException zoe) {
			LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: ZOE getUsedAccounts - ", zoe);				 //NO I18N
			throw zoe;
		} catch (Exception e) {
			// Any other failure drops the whole result rather than returning the zuids processed
			// so far.
			LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: getUsedAccounts - ", e);				 //NO I18N
			return null;
		}
		LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL zuidVsAccDet - {0}", zuidVsAccDet );
		return zuidVsAccDet;
	}
	
}
