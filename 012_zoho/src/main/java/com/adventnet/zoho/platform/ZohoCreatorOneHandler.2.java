package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.util.GAppsIntegrationUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.appcreator.util.ZuidVsPlanNew;
import com.adventnet.iam.IAMUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.zoho.commons.bean.MangoBean;
import com.zoho.commons.function.LuckyLambdas;
import com.zoho.creator.authorization.signup.WorkspaceContext;
import com.zoho.creator.authorization.signup.WorkspaceProcessor;
import com.zoho.creator.authorization.user.CreatorUser;
import com.zoho.creator.authorization.util.CreatorIAMUtil;
import com.zoho.creator.authz.workspace.Workspace;
import com.zoho.creator.edit.util.ZohoCreatorUtil;
import com.zoho.creator.metaobject.PublicUserMetaManagerBean;
import com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl;
import com.zoho.creator.metaobject.ZCDomain;
import com.zoho.creator.metaobject.publicmeta.ZIDDetails;
import com.zoho.creator.metaobject.zcaccount.ZCAccountUsers;
import com.zoho.creator.pricing.meta.CreatorPlan;
import com.zoho.creator.pricing.util.PricingUtil;
import com.zoho.creator.pricing.wrapper.ZCPlanMeta;
import com.zoho.creator.signup.util.SignupUtil;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;
import com.zoho.zohoone.ZohoOneUtil;
import com.zoho.zohoone.vo.ZohoOneAccount;
import com.zoho.zohoone.vo.ZohoOneAccountMember;
import com.zoho.zohoone.vo.ZohoOneOrg;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Creator's Zoho One handler, which creates org workspaces, removes members and invitations, and
 * reports which admins already own a space.
 */
public class ZohoCreatorOneHandler extends ZohoOneHandler{
	private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());
	@Override
	public long createAccount(ZohoOneURI zohoOneURI, ZohoOneAccount zAccount, List<ZohoOneAccountMember> admins,
			List<ZohoOneAccountMember> members, JSONObject params) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount IN. zAccount - {0,e} & admins - {1,e} & members - {2,e} & params - {3,e}", new Object[]{zAccount, admins, members, params});
		// Getting the Admin's information (First Admin member from the array)

		ZohoOneAccountMember adminMember = null;

		// Only the first admin is used. With no admins or a null first admin, nothing is created
		// and 0 is returned.
		if(!admins.isEmpty()) {
			adminMember = admins.get(0);

			if(adminMember != null) {
				Long zuid = null;
				CreatorUser adminUser = null;
				try {
					zuid = adminMember.getZuid();
					adminUser = CreatorIAMUtil.getUserByZuid(zuid);

					// Checking if the user already has a space reserved or he is already owner in any of the SOID's

					PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
					Long creatorUserID = pmmb.getCreatorUserIdByZid(zuid);
					ZIDDetails zidDetails = null;

					if(creatorUserID != null) {
						zidDetails = pmmb.getZIDDetailsByCreatorUserId(creatorUserID);
					}

					// A reserved space only blocks the call when a workspace was actually created
					// for this admin.
					if(zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null && SpaceUtil.isWorkspaceCreated(adminUser.getZuid()) != SpaceUtil.NO_SPACE) {
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: zuid - {0} already has a space reseerved (already owner in some other SOID)!", new Object[]{zuid});
						throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
					}

					// Any status on the space owner's record counts as an existing Creator account
					// that must be merged first.
					if(zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null){
						ZIDDetails spaceDetails = pmmb.getZIDDetailsByCreatorUserId(zidDetails.getSpaceIdCreatorUserId());
						if(spaceDetails.getStatus() != null) {
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: A Creator account already exists. Please merge that account :: zuid - {0} & SpaceIdCreatorUserId - {1}", new Object[]{zuid, zidDetails.getSpaceIdCreatorUserId()});
							throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage("A Creator account already exists. Please merge that account.");
						}
					}
					
					String domainName = zAccount.getDomainName();
					String displayName = zAccount.getDisplayName();
					
					// The pattern needs a lowercase first letter, 4 to 28 middle characters from
					// lowercase letters, digits and a few punctuation marks, and a final lowercase
					// letter or digit, so 6 to 30 characters in total. For example "acme-co" (7)
					// passes, while "Acme" and "ab1" fail. A null domain name throws here and ends
					// up as UNKNOWN_ERROR.
					if(!domainName.matches("^[a-z][a-z0-9-_.]{4,28}[a-z0-9]$")) {
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: domainName - {0} is Invalid (Regex or Length)!", new Object[]{domainName});
						throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_DOMAIN);
					}
					else {
						if(CreatorIAMUtil.checkIsScreenNamePresent(domainName, adminUser, false, true)) {
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: domainName - {0} already taken!", new Object[]{domainName});
							throw new ZohoOneException(ZohoOneException.ErrorCode.DOMAIN_ALREADY_EXIST);
						}

					}
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: Domain Available - {0} for Admin User - {1}", new Object[]{domainName, adminUser});
					// The service org must exist before the workspace context, because its id
					// becomes the space id.
					long zsoid = SignupUtil.createServiceOrg(adminUser, domainName, displayName,true,Workspace.AccountType.CREATOR);
					WorkspaceContext mainContext = new WorkspaceContext(WorkspaceContext.Action.CREATEZOHOONEWORKSPACE);
					try {
						mainContext.setServiceName("Zoho One");
						mainContext.setRequest(IAMUtil.getCurrentRequest());
						CreatorUser iamUser = CreatorIAMUtil.getCurrentUser();
						mainContext.setScreenName(domainName);
						mainContext.setIAMUser(iamUser);
						mainContext.setSpaceId(Long.toString(zsoid));
						mainContext.setVersion(SpaceUtil.Version.CREATOR_6);
						mainContext.setPlan(String.valueOf(CreatorPlan.ZOHO_ONE_ENTERPRISE_TRIAL_V6.getPlanNo()));       // No I18N

						WorkspaceProcessor processor = new WorkspaceProcessor(mainContext);
						processor.process();
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: Account is created for admins - {0} with ZSOID - {1} & screenName - {2}", new Object[]{admins, zsoid, mainContext.getScreenName()});
						CreatorIAMUtil.getCurrentRequest().setAttribute("sharedBy",zsoid);                  // No I18N
						CreatorIAMUtil.getCurrentRequest().setAttribute("sharedByDisp",domainName);         // No I18N
						CreatorIAMUtil.getCurrentRequest().setAttribute("isOrg",true);                      // No I18N
						String companyName = zAccount.getDisplayName();
						String portalName = zAccount.getDomainName();
						JSONObject addressJson = (JSONObject) zAccount.getProperty("address");
						String websiteURL = (String) zAccount.getProperty("website_url");
						String language = (String) zAccount.getProperty("language");
						String mobile = (String) zAccount.getProperty("mobile");
						String phone = (String) zAccount.getProperty("phone");
						String fax = (String) zAccount.getProperty("fax");
						String timezone = (String) zAccount.getProperty("timezone");
						// The outcome is only logged, and zsoid is returned whether or not the
						// details were saved.
						boolean status = SpaceUtil.addOrUpdateAccountDetails(zsoid, companyName, portalName, addressJson, websiteURL, language, mobile, phone, fax, timezone);
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: addOrUpdateAccountDetails - {0}", new Object[]{status});
						return zsoid;
					}
					catch(Exception ex) {
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: CREATE WORKSPACE ERROR USER - "+adminUser+" & SCREENAME - "+mainContext.getScreenName()+" & EXCEPTION MSG - "+ex.getMessage(), ex);
						throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
					}
				}
				catch(Exception ex) {
					if(ex instanceof ZohoOneException) {
						if(((ZohoOneException)ex).getErrorCode() == ZohoOneException.ErrorCode.DOMAIN_ALREADY_EXIST) {
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler DOMAIN_ALREADY_EXIST Exception :: createAccount - ", ex);
						}
						else {
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: createAccount - ", ex);
						}
						throw (ZohoOneException)ex;
					}
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: createAccount - ", ex);
					throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
				}
			}
		}

		return 0;
	}

	@Override
	public boolean deleteInvitation(ZohoOneURI zohoOneURI, long zid, String emailId, JSONObject paramJSONObject) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: deleteInvitation :: zid - {0} & emailId - {1,e}", new Object[]{zid, emailId});
		try
		{
			// The workspace check runs before the migration check, and both run before the bean
			// lookup keyed by zid.
			if(!isValidWorkspace(zid)) {
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
			}
			checkC6MigrationStatus(zid);
			ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean", Long.toString(zid));
			return zohoCreatorBean.deleteInvitation(zid, emailId);

		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: isInvitedMember - ", e);
			if(e instanceof ZohoOneException) {
				throw (ZohoOneException)e;
			}
		}
		return false;
	}

	@Override
	public boolean deleteMember(ZohoOneURI zohoOneURI, long zid, long zuid, JSONObject params) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: deleteMember IN. :: zid - {0} & zuid - {1} & params - {2}", new Object[]{zid, zuid, params});
		try
		{
			if(!isValidWorkspace(zid)) {
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
			}
			checkC6MigrationStatus(zid);
			ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean", Long.toString(zid));
			return zohoCreatorBean.deleteMember(zid, zuid);
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: deleteMember - ", ex);
			if(ex instanceof ZohoOneException) {
				throw (ZohoOneException)ex;
			}
		}
		return false;
	}


	@Override
	public Map<Long, List<JSONObject>> getUsedAccounts(ZohoOneURI zohoOneURI, Long[] zuids, JSONObject arg) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts IN.");
		HashMap<Long, List<JSONObject>> zuidVsAccDet = new HashMap<Long, List<JSONObject>>();
		try
		{
			PublicUserMetaManagerBean pMmbi = PublicUserMetaManagerBeanImpl.getInstance();
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. zuids - {0}", new Object[]{zuids});
			for(int i=0;i<zuids.length;i++) {
				Long zsoid = SpaceUtil.getSpaceIdForAdminZuid(zuids[i]);
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. zuid - {0}, & zsoid - {1}", new Object[]{zuids[i], zsoid});
				// A zuid with no admin space maps to null rather than to an empty list.
				if(zsoid == null) {
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. Returning NULL!");
					zuidVsAccDet.put(zuids[i], null);
				}
				else {
					List<JSONObject> acctList = new ArrayList<JSONObject>();
					Long userId = pMmbi.getCreatorUserIdByZid(zsoid);
					ZIDDetails zidDetails = userId != null ? pMmbi.getZIDDetailsByCreatorUserId(userId) : null;
					boolean isWorkspaceCreated = zidDetails != null && zidDetails.getIsWorkspaceCreated();
					// The super admin email is fetched only for created workspaces, and it is used
					// only in the log.
					String email = isWorkspaceCreated ? (String) MangoBean.newBiter(String.valueOf(zsoid))
							.bite(LuckyLambdas.rethrow((LuckyLambdas.ThrowingSupplier) ZCAccountUsers.getInstance()::getSuperAdminEmail)) : null;
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. EMAIL - {0,e}", email);
					JSONObject accDetObj = new JSONObject();
					// When no workspace exists yet but a plan record does, a workspace is created
					// here, except when C6 signup is enabled and the org type is CREATORPLUS.
					// isWorkspaceCreated is not recomputed, so the entry below still takes the
					// not-created branch.
					if(!isWorkspaceCreated) {
						ZuidVsPlanNew zuidVsPlanNew = ZuidVsPlanNew.getInstance(zuids[i]);
						if(zuidVsPlanNew.isPresent()) {
							boolean isGUser = GAppsIntegrationUtil.isGAppsUser();
							CreatorUser user = CreatorIAMUtil.getUserByZuid(zuids[i]);
							if(isGUser) {
								// A GApps user whose email domain is a registered ZC domain is
								// treated as non-GApps. An email without "@" throws, and the whole
								// call then returns null.
								String domainName = user.getPrimaryEmail().split("\\@")[1];
								ZCDomain zcDomain = PublicUserMetaManagerBeanImpl.getInstance().getZCDomain(domainName);
								if(zcDomain != null && zcDomain.isDomain()) {
									isGUser = false;
								}
							}
							ZohoOneOrg zoOrg = ZohoOneUtil.getOneHandlerRequestBundleOrg();
							if(!SignupUtil.isC6SignupPropertyEnabled(zsoid) || !zoOrg.getAccountType().equals("CREATORPLUS")) {
								// Both caches are cleared before creation so createWorkspace reads
								// current state for the space and for the user.
								SpaceUtil.clearCache(zsoid);
								SpaceUtil.clearCache(user.getZuid());
								ZohoCreatorUtil.createWorkspace(IAMUtil.getCurrentRequest(),user,isGUser,false);
							}
						}
					}
					accDetObj.put("zaaid", zsoid);
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL ZSOID - {0}", new Object[]{zsoid});
					ZohoOneOrg zoOrg = ZohoOneUtil.getOneHandlerRequestBundleOrg();
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. ZOOrg Account Type - {0}", new Object[]{zoOrg.getAccountType()});
					// A failure while reading plan details is contained here, so the entry is
					// still added with at least zaaid.
					try {
						if(isWorkspaceCreated) {
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. isWorkspaceCreated - true");
							ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean)BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zsoid));
							int planNo = zohoCreatorBean.getCurrentPlanNo();
							// Version 6 maps to "c6" and every other version maps to "c5".
							String version = zidDetails.getVersion().equals(Integer.valueOf(6)) ? "c6" : "c5";
							boolean hasC4App = zohoCreatorBean.hasC4SharedApp();
							boolean isPaidPlan = PricingUtil.isPaidPlan(planNo);
							accDetObj.put("version", version);
							accDetObj.put("has_c4_shared_apps", hasC4App);
							accDetObj.put("is_paid", isPaidPlan);
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. zsoid - {0} & is_paid - {1}", new Object[]{zsoid, isPaidPlan});
						}
						else {
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. isWorkspaceCreated - false");
							ZuidVsPlanNew zuidVsPlanNew = ZuidVsPlanNew.getInstanceForSpaceId(zsoid);
							// getAllPlans is dash-separated. When the current plan is free and
							// more than one plan is listed, the first listed plan decides is_paid.
							// For example, "12-3" with a free current plan gives planNo 12.
							String[] plans = zuidVsPlanNew.getAllPlans().split("-");
							int planNo = zuidVsPlanNew.getPlan();
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. plans - {0} & planNo - {1}", new Object[]{plans, planNo});
							if(ZCPlanMeta.getInstance().isFreePlan(planNo) && plans.length > 1) {
								planNo = Integer.parseInt(plans[0]);
							}
							// When zidDetails is null this line throws, the catch below absorbs
							// it, and the entry carries only zaaid.
							String version = zidDetails.getVersion().equals(Integer.valueOf(6)) ? "c6" : "c5";
							boolean isPaidPlan = PricingUtil.isPaidPlan(planNo);
							accDetObj.put("version", version);
							accDetObj.put("has_c4_shared_apps", false);
							accDetObj.put("is_paid", isPaidPlan);
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL isPaidPlan - {0}", new Object[]{isPaidPlan});
						}
					}
					catch(Exception e) {
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. is_paid fetch EXCEPTION - ", e);
					}
					acctList.add(accDetObj);
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL acctList - {0}", new Object[]{acctList});
					zuidVsAccDet.put(zuids[i], acctList);
				}
			}
		}
		catch(ZohoOneException zoe) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: ZOE getUsedAccounts - ", zoe);
			throw zoe;
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getUsedAccounts - ", e);
			return null;
		}
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL zuidVsAccDet - {0}", new Object[]{zuidVsAccDet});
		return zuidVsAccDet;
	}
}
