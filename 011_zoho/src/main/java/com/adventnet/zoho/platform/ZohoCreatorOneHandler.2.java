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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

public class ZohoCreatorOneHandler extends ZohoOneHandler {
	
	private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());
	
	@Override
	public long createAccount(ZohoOneURI zuri, ZohoOneAccount zAccount, List<ZohoOneAccountMember> admins, List<ZohoOneAccountMember> members, JSONObject params) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount IN. zAccount - {0,e} & admins - {1,e} & members - {2,e} & params - {3,e}", new Object[] {zAccount, admins, members, params});
		
		ZohoOneAccountMember adminMember = null;
		
		// Only the first admin is used. With an empty admins list nothing is created and 0 is
		// returned.
		if(!admins.isEmpty()) {
			adminMember = admins.get(0);
		}
		
		if(adminMember != null) {
			try {
				Long zuid = adminMember.getZuid();
				CreatorUser adminUser = CreatorIAMUtil.getUserByZuid(zuid);
				
				PublicUserMetaManagerBean pmmb= PublicUserMetaManagerBeanImpl.getInstance();
				Long creatorUserID = pmmb.getCreatorUserIdByZid(zuid);
				
				ZIDDetails zidDetails= null;
				
				if(creatorUserID != null) {
					zidDetails = pmmb.getZIDDetailsByCreatorUserId(creatorUserID);
				}
				
				// If the admin already points at a space and a workspace exists for them, they
				// cannot own a second org.
				if (zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null && SpaceUtil.isWorkspaceCreated(adminUser.getZuid()) != SpaceUtil.NO_SPACE) {
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: zuid - {0} already has a space reseerved (already owner in some other SOID)!", new Object[] {zuid});
					throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
		        } else if (zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null) {
		            ZIDDetails spaceDetails = pmmb.getZIDDetailsByCreatorUserId(zidDetails.getSpaceIdCreatorUserId());
		            
		            if(spaceDetails.getStatus() != null) {
		            	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: A Creator account already exists. Please merge that account :: zuid - {0} & SpaceIdCreatorUserId - {1}", new Object[] {zuid, zidDetails.getSpaceIdCreatorUserId()});
		            	throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage(("A Creator account already exists. Please merge that account."));
		            }
		            
		        }
				
				String domainName = zAccount.getDomainName();
				String displayName = zAccount.getDisplayName();
				
				// Domain rule: lowercase letters and digits at both ends, with letters, digits,
				// '-', '_' or '.' between them, 6 to 30 characters in all, and not made only of
				// digits. For example "my-app" passes, while "abc12" (5 chars), "123456" (all
				// digits) and "My-App" (uppercase) fail.
				Pattern p= Pattern.compile("^(?!\\d+$)[a-z0-9][a-z0-9-_.]{4,28}[a-z0-9]$");
		        
		        // A null domainName makes matcher throw, and the outer catch turns that into
		        // UNKNOWN_ERROR.
		        Matcher m= p.matcher(domainName);
		        
		        if(!m.matches()) {
		        	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: domainName - {0} is Invalid (Regex or Length)!", new Object[] {domainName});
		        	throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_DOMAIN);
		        }
		        
		        if (CreatorIAMUtil.checkIsScreenNamePresent(domainName, adminUser, false, true) == true) {
		        	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: domainName - {0} already taken!", new Object[] {domainName});
		        	throw new ZohoOneException(ZohoOneException.ErrorCode.DOMAIN_ALREADY_EXIST);
		        }
		        
		        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: Domain Available - {0} for Admin User - {1}", new Object[] {domainName, adminUser});
		        
		        // The org is created first because its id becomes the space id of the workspace
		        // below.
		        long zsoid = SignupUtil.createServiceOrg(adminUser, domainName, displayName, true, Workspace.AccountType.CREATOR);
		        
		        //-------------------- CREATE WORKSPACE --------------------
		        WorkspaceContext mainContext = new WorkspaceContext(WorkspaceContext.Action.CREATEZOHOONEWORKSPACE);
		        
		        try {
		        	mainContext.setServiceName("Zoho One");
		            mainContext.setRequest(IAMUtil.getCurrentRequest());
		            // The workspace takes the user of the current request, while the domain checks
		            // above used adminUser.
		            CreatorUser iamUser = CreatorIAMUtil.getCurrentUser();
		            mainContext.setScreenName(domainName); 
		            mainContext.setIAMUser(iamUser);
		            mainContext.setSpaceId(Long.toString(zsoid));        
		            mainContext.setVersion(SpaceUtil.Version.CREATOR_6);
		            mainContext.setPlan(String.valueOf(CreatorPlan.ZOHO_ONE_ENTERPRISE_TRIAL_V6.getPlanNo()));
		            WorkspaceProcessor processor= new WorkspaceProcessor(mainContext);
		            processor.process();
		            
		            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: Account is created for admins - {0} with ZSOID - {1} & screenName - {2}", new Object[] {admins, zsoid, mainContext.getScreenName()});
		            
		            CreatorIAMUtil.getCurrentRequest().setAttribute("sharedBy", zsoid);
		            CreatorIAMUtil.getCurrentRequest().setAttribute("sharedByDisp", domainName);
		            CreatorIAMUtil.getCurrentRequest().setAttribute("isOrg", true);
		            
		            String companyName = zAccount.getDisplayName();
		            String portalName = zAccount.getDomainName();
		            JSONObject addressJson = (JSONObject) zAccount.getProperty("address");
		            String websiteURL = (String) zAccount.getProperty("website_url");
		            String language = (String) zAccount.getProperty("language");
		            String mobile = (String) zAccount.getProperty("mobile");
		            String phone = (String) zAccount.getProperty("phone");
		            String fax = (String) zAccount.getProperty("fax");
		            String timezone = (String) zAccount.getProperty("timezone");
		            
		            // A false status is only logged and does not fail account creation.
		            boolean status = SpaceUtil.addOrUpdateAccountDetails(zsoid, companyName, portalName, addressJson, websiteURL, language, mobile, phone, fax, timezone);
		            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: addOrUpdateAccountDetails - {0}", new Object[] {status});
		            
		            return zsoid;
		        } catch(Exception ex) {
		        	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: CREATE WORKSPACE ERROR USER - "+adminUser+" & SCREENAME - "+mainContext.getScreenName()+" & EXCEPTION MSG - "+ex.getMessage(),ex);
		            throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
		        }
				
			} catch (Exception ex) {
				
				// A ZohoOneException keeps its error code. Anything else becomes UNKNOWN_ERROR.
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
		
		return 0;
	}
	
	@Override
	public boolean deleteInvitation(ZohoOneURI zuri, long zaaid, String emailId, JSONObject params) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: deleteInvitation :: zid - {0} & emailId - {1,e}", new Object[] {zaaid, emailId});
		
		try {
			// The workspace must be valid and pass the C6 migration check before the bean is
			// looked up.
			if(!isValidWorkspace(zaaid)) {
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
			}
			
			checkC6MigrationStatus(zaaid);
			ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean",Long.toString(zaaid));
			return zohoCreatorBean.deleteInvitation(zaaid, emailId);
	
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: isInvitedMember - ", ex);
			// A ZohoOneException is rethrown, while any other failure reports false.
			if(ex instanceof ZohoOneException) {
				throw (ZohoOneException)ex;
			}
			return false;
		}
	}
	
	@Override
	public boolean deleteMember(ZohoOneURI zuri, long zaaid, long zuid, JSONObject params) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: deleteMember IN. :: zid - {0} & zuid - {1} & params - {2}", new Object[] {zaaid, zuid, params});

		try {
			if(!isValidWorkspace(zaaid)) {
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
			}
			
			checkC6MigrationStatus(zaaid);
			ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean",Long.toString(zaaid));
			return zohoCreatorBean.deleteMember(zaaid, zuid);
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: deleteMember - ", ex);
			// A ZohoOneException is rethrown, while any other failure reports false.
			if(ex instanceof ZohoOneException) {
				throw (ZohoOneException)ex;
			}
			return false;
		}
	}
	
	@Override
	public Map<Long, List<JSONObject>> getUsedAccounts(ZohoOneURI zuri, Long[] zuids, JSONObject param) throws ZohoOneException{		
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts IN.");
		
		HashMap<Long, List<JSONObject>> zuidVsAccDet = new HashMap<>();
		
		try {
			
			PublicUserMetaManagerBean pMmbi = PublicUserMetaManagerBeanImpl.getInstance();
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. zuids - {0}", new Object[] {zuids});
			
			for(int i=0;i<zuids.length;i++) {				
				Long zsoid = SpaceUtil.getSpaceIdForAdminZuid(zuids[i]);
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. zuid - {0}, & zsoid - {1}", new Object[] {zuids[i], zsoid});
				
				// The zuid is still added as a key, with a null value rather than an empty list.
				if(zsoid == null) {
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. Returning NULL!");
					zuidVsAccDet.put(zuids[i], null);
					continue;
				}
				
				List<JSONObject> acctList= new ArrayList<>();
				
				Long userId = pMmbi.getCreatorUserIdByZid(zsoid);
				ZIDDetails zidDetails = userId!=null? pMmbi.getZIDDetailsByCreatorUserId(userId) : null;
				
				boolean isWorkspaceCreated = zidDetails != null && zidDetails.getIsWorkspaceCreated();
				
				// The super admin email is fetched only for a created workspace and is used only
				// for logging.
				String email =isWorkspaceCreated?MangoBean.newBiter(String.valueOf(zsoid))//NO I18n
						.bite(LuckyLambdas.rethrow(ZCAccountUsers.getInstance()::getSuperAdminEmail)):null;
				
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. EMAIL - {0,e}", email);
				
				JSONObject accDetObj=new JSONObject();
				
				// This lookup has a side effect: when no workspace exists but a plan record is
				// present for this zuid, a workspace is created here.
				if(!isWorkspaceCreated) {
					ZuidVsPlanNew zuidVsPlanNew=ZuidVsPlanNew.getInstance(zuids[i]);
					
					if(zuidVsPlanNew.isPresent()) {						
						boolean isGUser = GAppsIntegrationUtil.isGAppsUser();
						CreatorUser user = CreatorIAMUtil.getUserByZuid(zuids[i]);
						if(isGUser) {
							String domainName = user.getPrimaryEmail().split("@")[1]; //NO I18N
							ZCDomain zcDomain = PublicUserMetaManagerBeanImpl.getInstance().getZCDomain(domainName);
							// A GApps user whose email domain is registered as a domain here is
							// treated as a non-GApps user.
							if(zcDomain != null && zcDomain.isDomain()) {
								isGUser = Boolean.FALSE;
							}
						}
						
						ZohoOneOrg zoOrg = ZohoOneUtil.getOneHandlerRequestBundleOrg();
						// A workspace is created only when the C6 signup property is off for this
						// space or the org is not CreatorPlus.
						if(!SignupUtil.isC6SignupPropertyEnabled(zsoid) || !zoOrg.isCreatorPlus()) {
							// Both the space and the user entries are cleared before
							// createWorkspace, so it does not start from cached state.
							SpaceUtil.clearCache(zsoid);
				            SpaceUtil.clearCache(user.getZuid());
							ZohoCreatorUtil.createWorkspace(IAMUtil.getCurrentRequest(), user, isGUser, false);
						}
					}
				}
				
				accDetObj.put("zaaid", zsoid);
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL ZSOID - {0}", new Object[] {zsoid});
				
				ZohoOneOrg zoOrg = ZohoOneUtil.getOneHandlerRequestBundleOrg();
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. ZOOrg Account Type - {0}", zoOrg.getAccountType());
				
				// Any failure in this block still adds the entry, carrying only zaaid.
				try {				
					// isWorkspaceCreated was read before any workspace creation above, so an
					// account whose workspace was just created by this call is still reported
					// through the else branch.
					if(isWorkspaceCreated) {
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. isWorkspaceCreated - true");
						ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zsoid));
						
						int planNo = zohoCreatorBean.getCurrentPlanNo();
						// A version of 6 maps to "c6", and any other value maps to "c5".
						String version = (zidDetails.getVersion().equals(6)) ? "c6" : "c5";
						
						boolean hasC4App = zohoCreatorBean.hasC4SharedApp();
						boolean isPaidPlan = PricingUtil.isPaidPlan(planNo);
						accDetObj.put("version",version);
						accDetObj.put("has_c4_shared_apps",hasC4App);
						accDetObj.put("is_paid",isPaidPlan);
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. zsoid - {0} & is_paid - {1}", new Object[] {zsoid, isPaidPlan});
					} else {
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. isWorkspaceCreated - false");
						ZuidVsPlanNew zuidVsPlanNew = ZuidVsPlanNew.getInstanceForSpaceId(zsoid);
						
						String[] plans = zuidVsPlanNew.getAllPlans().split("-"); //NO i18n
						int planNo = zuidVsPlanNew.getPlan();
						
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. plans - {0} & planNo - {1}", new Object[] {plans, planNo});
						
						// If the current plan is free and more than one plan is recorded, the
						// first one listed decides is_paid. For example, with "12-3" and a free
						// current plan, planNo becomes 12.
						if (ZCPlanMeta .getInstance(). isFreePlan(planNo) && plans.length > 1 ) {
			                planNo = Integer.parseInt( plans[0] );
			            }
						
						String version = (zidDetails.getVersion().equals(6)) ? "c6" : "c5";
						boolean isPaidPlan = PricingUtil.isPaidPlan(planNo);
						accDetObj.put("version",version);
						// Without a workspace there are no C4 shared apps to check, so this is
						// always false.
						accDetObj.put("has_c4_shared_apps",false);
						accDetObj.put("is_paid",isPaidPlan);
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL isPaidPlan - {0}", new Object[] {isPaidPlan});
					}
				}
				catch(Exception e) {
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. is_paid fetch EXCEPTION - ", e);
				}
				
				acctList.add(accDetObj);
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL acctList - {0}", new Object[] {acctList});
				zuidVsAccDet.put(zuids[i], acctList);
			}
		}
		catch (ZohoOneException zoe) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: ZOE getUsedAccounts - ", zoe);
			throw zoe;
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getUsedAccounts - ", e);
			return null;
		}
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL zuidVsAccDet - {0}", new Object[] {zuidVsAccDet});
		
		return zuidVsAccDet;
	}
	
}
