package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.BusinessUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.zoho.commons.bean.MangoBean;
import com.zoho.commons.db.rdbms.criteria.ZCCriteria;
import com.zoho.commons.db.rdbms.enums.TransactionType;
import com.zoho.commons.function.LuckyLambdas;
import com.zoho.creator.authorization.util.CreatorIAMUtil;
import com.zoho.creator.authz.context.OrgOwnerTransferContext;
import com.zoho.creator.authz.functionbean.OrgOwnerFnBean;
import com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl;
import com.zoho.creator.authz.manager.AuthManager;
import com.zoho.creator.authz.workspace.Workspace;
import com.zoho.creator.metaobject.zcaccount.ZCAccountUsers;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;
import com.zoho.zohoone.vo.ZohoOneAccount;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZohoCreatorOneHandler extends ZohoOneHandler
{
    private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());
    
    public boolean handleSubscriptionChange(final ZohoOneURI zohoOneURI, long zid,
			JSONArray changeArray, JSONObject params) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange IN. zid - {0} & changeArray - {1} & params - {2}", new Object[]{zid, changeArray, params});
        try{
            if (!isValidWorkspace(zid)) {
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
            }
            ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
            AppCreatorUtil.getPersistence(Long.toString(zid));
            // A null change list returns false, but only after the workspace check, so an unknown
            // workspace still throws.
            if(changeArray == null) {
                return false;
            }
            JSONObject changeArrayObj = null;
            String action = null;
            for(int i = 0; i < changeArray.length(); i++) {
            	changeArrayObj = changeArray.optJSONObject(i);
                action = changeArrayObj != null && changeArrayObj.has("action") ? String.valueOf(changeArrayObj.get("action")) : null;
                switch (action) {
                    case "disable_member":
                    	JSONArray zuids = changeArrayObj != null && changeArrayObj.has("members") ? changeArrayObj.getJSONArray("members") : null;
			            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zuids - {0}", new Object[]{zuids});
                        if (zuids != null) {
                        	Long zuid = null;
                            String email = null, msg = null;
                            for (int j = 0; j < zuids.length(); j++) {
                                zuid = zuids.getLong(j);
                                email = zohoCreatorBean.getEmailFromZuid(zuid);
                                if(email != null) {
                                	msg = BusinessUtil.changeStatus(Long.toString(zid), email, "InActive");
					                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zuid - {0} & email - {1,e} & msg - {2}", new Object[]{zuid, email, msg});
                                    // "failure" is the member-limit outcome. Any other message is
                                    // logged above and not acted on.
                                    if("Success".equals(msg)) {
							            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zid - {0}  & status changed as InActivein ZSOID! zuid - {1}", new Object[]{zid, zuid});
									} else if("failure".equals(msg)) {
							            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zid - {0} & MORE_THAN_ALLOWED_MEMBERS exception during status change! email - {1,e}", new Object[]{zid, email});
									}
                                } else {
						            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zuid - {0} & email - {1,e} :: EMAIL ID IS NULL!", new Object[]{zuid, email});
                                }
                                
                            }
                        }
                        break;

                    case "disable_invitation":
                    	JSONArray emailids = changeArrayObj != null && changeArrayObj.has("members") ? changeArrayObj.getJSONArray("members") : null;
			            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_invitation :: emailids - {0,e}", emailids);
                        if (emailids != null) {
                            for(Object email : emailids) {
                                if(email != null) {
                                    // Only members still active are set InActive. Each entry is
                                    // used as an email through its string form.
                                    if(zohoCreatorBean.isUserActive(String.valueOf(email))) {
                                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_invitation :: email - {0,e}", new Object[]{(email)});
                                        BusinessUtil.changeStatus(String.valueOf(zid), String.valueOf(email), "InActive");
                                    }
                                }
                            }
                        }
                        break;

                    case "change_owner":
                    	// owner_zuid is parsed from its string form, so a JSON number or a numeric
                    	// string is accepted. When the key is absent the value is null; the helper
                    	// then transfers nothing but still returns true, and the success line is
                    	// logged.
                    	Long newOwnerZuid = Objects.nonNull(changeArrayObj) && changeArrayObj.has("owner_zuid") ? Long.valueOf(Long.parseLong(changeArrayObj.get("owner_zuid").toString())) : null;
                    	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: initiated for newOwnerZuid :: {0} for workspaceId :: {1}", new Object[]{newOwnerZuid,zid});
                    	// Owner-change failures are caught per entry, so later entries still run
                    	// and the method can still return true.
                    	try {
                    		if(changeOwnerOnSubscriptionSuccessful(zid, newOwnerZuid)) {
                        		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: successful for newOwnerZuid :: {0} for workspaceId :: {1}", new Object[]{newOwnerZuid,zid});
                        	}
                        }catch(Exception exception) {
                        	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: failed for newOwnerZuid :: {0} for workspaceId :: {1}", new Object[]{newOwnerZuid,zid,exception.getMessage(),exception});
                        }
                        break;

                    default:
                        break;
                }
            }
            // Unrecognised actions are skipped, and true means every entry was visited.
            return true;
		} catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: handleSubscriptionChange - ", ex);
			// Only ZohoOneException reaches the caller, such as UNSUPPORTED_OPERATION for an
			// unknown workspace. Any other error is logged and reported as false.
			if(ex instanceof ZohoOneException) throw (ZohoOneException)ex;
		}
		return false;
	}
    
    /**
     * Transfers org ownership from the workspace's super admin to the proposed user. A null
     * proposed zuid is a no-op that returns true. Every failure is rethrown unchecked, so the
     * caller must catch it.
     */
    private boolean changeOwnerOnSubscriptionSuccessful(Long workspaceId, Long proposedOrgOwnerZuid) {
    	try {
    		if(Objects.nonNull(proposedOrgOwnerZuid)) {
	    		// The bundle type and Creator version both come from the workspace, so the same
	    		// request can validate differently per account.
	    		Workspace.BundleOrgType bundleOrgType = SpaceUtil.isZohoOneAssociatedAccount(workspaceId.longValue()) ? Workspace.BundleOrgType.ZOHO_ONE_BUNDLE : Workspace.BundleOrgType.CREATOR_BUNDLE;
	    		Workspace.CreatorVersion creatorVersion = SpaceUtil.isC6Account(workspaceId)? Workspace.CreatorVersion.CREATOR_6 : Workspace.CreatorVersion.CREATOR_5;
	    		// The super admin zuid is read inside a bean call scoped to this workspace.
	    		long userZuid = (Long) MangoBean.newBiter(String.valueOf(workspaceId)).bite(LuckyLambdas.rethrow((LuckyLambdas.ThrowingSupplier) ZCAccountUsers.getInstance()::getSuperAdminZuid));
	    		// The super admin both initiates the transfer and is the current owner
	    		long initiatingOrgOwnerZohoUserId = userZuid;
				long existingOrgOwnerZohoUserId = userZuid;
				long proposedOrgOwnerZohoUserId = proposedOrgOwnerZuid;
				OrgOwnerTransferContextImpl impl = OrgOwnerTransferContextImpl.newBuilder(workspaceId)
						.setUserValidationRequired(Boolean.TRUE).withInitiatingOrgOwnerZohoUserId(initiatingOrgOwnerZohoUserId)
						.withExistingOrgOwnerZohoUserId(existingOrgOwnerZohoUserId)
						.withProposedOrgOwnerZohoUserId(proposedOrgOwnerZohoUserId).withCreatorVersion(creatorVersion)
						.withBundleOrgType(bundleOrgType).build();
				// Validation runs in its own _SUPPORTS transaction before the transfer opens a
				// _REQUIRES one, so a rejected context throws here and ownership is never touched.
				// Both steps share the same built context.
				MangoBean validateBiter = MangoBean.newBiter(String.valueOf(workspaceId), TransactionType._SUPPORTS);
				OrgOwnerFnBean validateFnBean = AuthManager.getOrgOwnerFnBean();
				// With no function bean this throws NullPointerException, which the catch below
				// wraps like any other failure.
				Objects.requireNonNull(validateFnBean);
				validateBiter.bite(LuckyLambdas.rethrow((LuckyLambdas.ThrowingConsumer) context -> validateFnBean.validateOrg((OrgOwnerTransferContext) context)), impl);
				MangoBean transferBiter = MangoBean.newBiter(String.valueOf(workspaceId), TransactionType._REQUIRES);
				OrgOwnerFnBean transferFnBean = AuthManager.getOrgOwnerFnBean();
				Objects.requireNonNull(transferFnBean);
				transferBiter.bite(LuckyLambdas.rethrow((LuckyLambdas.ThrowingConsumer) context -> transferFnBean.transferOrgOwnership((OrgOwnerTransferContext) context)), impl);
    		}
    		return Boolean.TRUE;
    	}catch(Exception exception) {
    		throw new RuntimeException(exception.getMessage(), exception);
    	}
    	
    }
    
    public boolean isDomainExists(ZohoOneURI zohoOneURI, String domainName, JSONObject params)
            throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists IN. domainName - {0}. params - {1}", new Object[]{domainName, params});
        // Domain must start with a lowercase letter, continue with 4 to 28 lowercase letters,
        // digits, hyphens, underscores or dots, and end with a letter or digit. That allows 6 to
        // 30 characters: "abc12x" passes, "ab1" and "Abcdef" fail. A null domainName throws
        // NullPointerException here, outside the try.
        if(!domainName.matches("^[a-z][a-z0-9-_.]{4,28}[a-z0-9]$")) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists :: domainName - {0} is Invalid (Regex or Length)!", new Object[]{domainName});
			throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_DOMAIN);
        } else {
            try {
                // Lookup errors other than ZohoOneException are logged and answered as "domain not
                // taken".
                if(CreatorIAMUtil.checkIsScreenNamePresent(domainName, null, false, true)) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists :: domainName - {0} TRUE!", new Object[]{domainName});
                    return true;
                }
            } catch(Exception ex) {
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: isDomainExists - ", ex);
                if(ex instanceof ZohoOneException) throw (ZohoOneException)ex;
            }
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists :: domainName - {0} FALSE!", new Object[]{domainName});
			return false;
        }
    }

    /**
     * Unlike handleSubscriptionChange, an unknown workspace answers false here instead of
     * throwing.
     */
    public boolean isInvitedMember(ZohoOneURI zohoOneURI, long zid,
			String emailId) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isInvitedMember IN. zid - {0} & emailId - {1,e}", new Object[]{zid, emailId});
		try{
			if(!isValidWorkspace(zid)) return false;
			Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));

			// comparators: 0 = equal, 1 = not equal
			Criteria criteria = ZCCriteria.get(Column.getColumn("MyUsers", "EMAIL_ID"), emailId, 0)
					.and(ZCCriteria.get(Column.getColumn("MyUsers", "ROLE"), "4", 0))
					.and(ZCCriteria.get(Column.getColumn("MyUsers", "STATUS"), "Deleted", 1))
					.and(ZCCriteria.get(Column.getColumn("MyUsers", "CONFIRMATION_STATUS"), "INVITED", 0));
			// The match requires the email, role "4", status other than Deleted, and confirmation
			// status INVITED.
			DataObject dob = pers.get("MyUsers", criteria);
			if(!dob.isEmpty()) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isInvitedMember zid - {0} & emailId - {1,e} - status {2}", new Object[]{zid, emailId, true});
				return true;
			}
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isInvitedMember zid - {0} & emailId - {1,e} - status {2}", new Object[]{zid, emailId, false});
			return false;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: isInvitedMember - ", ex);
			if(ex instanceof ZohoOneException) throw (ZohoOneException)ex;
		}
		return false;
	}
	
	/**
	 * True for a super admin or a service org moderator. An unknown workspace or a non-ZohoOne
	 * error gives false.
	 */
	public boolean isServiceAdmin(long workSpaceId, long zuid) throws ZohoOneException {
		boolean isServiceAdmin = false;
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isServiceAdmin IN. workSpaceId - {0} & zuid - {1}", new Object[]{workSpaceId, zuid});
		try {
			if (isValidWorkspace(workSpaceId)) {
				ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(workSpaceId));
				isServiceAdmin = zohoCreatorBean.isSuperAdmin(Long.valueOf(zuid)) || SpaceUtil.isServiceOrgModerator(workSpaceId,zuid);
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isServiceAdmin IN. workSpaceId - {0} & zuid - {1} :: isServiceAdmin - {2}", new Object[]{workSpaceId, zuid, isServiceAdmin});
			} 
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: isServiceAdmin - ", e);
			if(e instanceof ZohoOneException) throw (ZohoOneException)e;
	   }
		return isServiceAdmin;
	}

    
    /**
     * Copies the Zoho One account's name, domain and contact properties into the workspace. A
     * property of an unexpected type fails the cast, is caught, and yields false.
     */
    public boolean updateAccount(ZohoOneURI zohoOneURI, long zsoid,
			ZohoOneAccount zAccount, JSONObject paramJSONObject)
			throws ZohoOneException {
		boolean status = false;
		try
		{
			if(!isValidWorkspace(zsoid)) 
			{
				// status is always false at this point; the log only marks the rejected workspace.
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: updateAccount :: addOrUpdateAccountDetails - {0}", new Object[]{status});
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
			}
			String companyName = zAccount.getDisplayName();
			String portalName = zAccount.getDomainName();
			JSONObject addressJson = (JSONObject)zAccount.getProperty("address");
			String websiteURL = (String)zAccount.getProperty("website_url");
			String language = (String)zAccount.getProperty("language");
			String mobile = (String)zAccount.getProperty("mobile");
			String phone = (String)zAccount.getProperty("phone");
			String fax = (String)zAccount.getProperty("fax");
			String timezone = (String)zAccount.getProperty("timezone");
			
			status = SpaceUtil.addOrUpdateAccountDetails(zsoid, companyName, portalName, addressJson, websiteURL, language, mobile, phone, fax, timezone);
		} catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: updateAccount :: addOrUpdateAccountDetails - ", e);
			if(e instanceof ZohoOneException) throw (ZohoOneException)e;
		}
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateAccount :: addOrUpdateAccountDetails - {0}", new Object[]{status});
		return status;
	}
    
}
