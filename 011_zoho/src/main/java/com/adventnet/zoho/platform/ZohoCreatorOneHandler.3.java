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

/**
 * Handles Zoho One callbacks for one Creator workspace, where the workspace is identified by the
 * zid or zsoid passed in. Each method logs at SEVERE. ZohoOneException is passed back to the
 * caller, and most other failures are turned into a false result.
 */
public class ZohoCreatorOneHandler extends ZohoOneHandler {

    private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

    /**
     * An invalid workspace throws UNSUPPORTED_OPERATION. A null changeArray returns false.
     * Otherwise the method returns true once every entry has been visited, even if individual
     * member status changes did not succeed.
     */
    @Override
    public boolean handleSubscriptionChange(ZohoOneURI zohoOneURI, long zid, JSONArray changeArray, JSONObject params) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange IN. zid - {0} & changeArray - {1} & params - {2}", new Object[]{zid, changeArray, params});
        try {
            if (!isValidWorkspace(zid)) {
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
            }
            ZohoCreatorBean zohoCreatorBean = ((ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid)));
            AppCreatorUtil.getPersistence(Long.toString(zid));
            if (changeArray == null) {
                return false;
            }
            JSONObject changeArrayObj = null;
            String action = null;
            for (int i = 0; i < changeArray.length(); i++) {
                changeArrayObj = changeArray.optJSONObject(i);
                // Non-object entries and entries with no "action" key are skipped. Any other
                // action value is compared as text.
                action = changeArrayObj != null && changeArrayObj.has("action") ? String.valueOf(changeArrayObj.get("action")) : null;
                // Entries without an action are skipped
                if (action == null) {
                    continue;
                }
                switch (action) {
                    case "disable_member":
                        JSONArray zuids = changeArrayObj != null && changeArrayObj.has("members") ? changeArrayObj.getJSONArray("members") : null;
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zuids - {0}", new Object[]{zuids});
                        if (zuids != null) {
                            Long zuid = null;
                            String email = null;
                            for (int j = 0; j < zuids.length(); j++) {
                                zuid = zuids.getLong(j);
                                email = zohoCreatorBean.getEmailFromZuid(zuid);
                                if (email != null) {
                                    String msg = BusinessUtil.changeStatus(Long.toString(zid), email, "InActive");
                                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zuid - {0} & email - {1,e} & msg - {2}", new Object[]{zuid, email, msg});
                                    // Only "Success" and "failure" get their own log line. Any
                                    // other message has already been logged just above and is
                                    // otherwise ignored.
                                    if ("Success".equals(msg)) {
                                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zid - {0}  & status changed as InActivein ZSOID! zuid - {1}", new Object[]{zid, zuid});
                                    } else if ("failure".equals(msg)) {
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
                            for (var email : emailids) {
                                // Only addresses the bean reports as active are switched to
                                // InActive. Each entry is converted with String.valueOf before it
                                // is checked.
                                if (email != null && zohoCreatorBean.isUserActive(String.valueOf(email))) {
                                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_invitation :: email - {0,e}", new Object[]{email});
                                    BusinessUtil.changeStatus(String.valueOf(zid), String.valueOf(email), "InActive");
                                }
                            }
                        }
                        break;
                    case "change_owner":
                        // The value is parsed from its text form, so both 123 and "123" are
                        // accepted. A non-numeric value throws here, outside the inner try. The
                        // outer catch then returns false, and the entries after this one are not
                        // processed.
                        Long newOwnerZuid = Objects.nonNull(changeArrayObj) && changeArrayObj.has("owner_zuid") ? Long.valueOf(Long.parseLong((changeArrayObj.get("owner_zuid").toString()))) : null;
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: initiated for newOwnerZuid :: {0} for workspaceId :: {1}", new Object[]{newOwnerZuid, zid});
                        // A failed ownership transfer is only logged. It does not stop the
                        // remaining entries and does not change the return value.
                        try {
                            if (changeOwnerOnSubscriptionSuccessful(zid, newOwnerZuid)) {
                                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: successful for newOwnerZuid :: {0} for workspaceId :: {1}", new Object[]{newOwnerZuid, zid});
                            }
                        } catch (Exception exception) {
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: successful for newOwnerZuid :: {0} for workspaceId :: {1}", new Object[]{newOwnerZuid, zid, exception.getMessage(), exception});
                        }
                        break;
                    default:
                        break;
                }
            }
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: handleSubscriptionChange - ", ex);
            if (ex instanceof ZohoOneException) {
                throw (ZohoOneException) ex;
            } else {
                return false;
            }
        }
    }

    /**
     * With a null proposed owner, this returns true without doing anything. Every failure,
     * including a missing OrgOwnerFnBean, is rethrown wrapped in a RuntimeException.
     */
    private boolean changeOwnerOnSubscriptionSuccessful(Long workspaceId, Long proposedOrgOwnerZuid) {
        try {
            if (Objects.nonNull(proposedOrgOwnerZuid)) {
                Workspace.BundleOrgType bundleOrgType = (SpaceUtil.isZohoOneAssociatedAccount(workspaceId.longValue())) ? Workspace.BundleOrgType.ZOHO_ONE_BUNDLE : Workspace.BundleOrgType.CREATOR_BUNDLE;
                Workspace.CreatorVersion creatorVersion = (SpaceUtil.isC6Account(workspaceId)) ? Workspace.CreatorVersion.CREATOR_6 : Workspace.CreatorVersion.CREATOR_5;
                // The current super admin is recorded as both the initiator and the existing owner
                // of the transfer.
                long superAdminZohoUserId = (Long) MangoBean.newBiter(String.valueOf(workspaceId)).bite(LuckyLambdas.rethrow((LuckyLambdas.ThrowingSupplier) ZCAccountUsers.getInstance()::getSuperAdminZuid));
                long proposedOrgOwnerZohoUserId = proposedOrgOwnerZuid;
                OrgOwnerTransferContextImpl transferContextImpl = OrgOwnerTransferContextImpl.newBuilder(workspaceId).setUserValidationRequired(Boolean.TRUE).withInitiatingOrgOwnerZohoUserId(superAdminZohoUserId).withExistingOrgOwnerZohoUserId(superAdminZohoUserId).withProposedOrgOwnerZohoUserId(proposedOrgOwnerZohoUserId).withCreatorVersion(creatorVersion).withBundleOrgType(bundleOrgType).build();

                // Validation runs first, in its own _SUPPORTS biter. If validateOrg throws, the
                // _REQUIRES transfer below never starts.
                MangoBean validateBiter = MangoBean.newBiter(String.valueOf(workspaceId), TransactionType._SUPPORTS);
                OrgOwnerFnBean validateFnBean = AuthManager.getOrgOwnerFnBean();
                Objects.requireNonNull(validateFnBean);
                validateBiter.bite(LuckyLambdas.rethrow((LuckyLambdas.ThrowingConsumer) context -> validateFnBean.validateOrg((OrgOwnerTransferContext) context)), transferContextImpl);

                // The same context object is passed to both steps, so validation and transfer see
                // identical owner IDs, version and bundle type.
                MangoBean transferBiter = MangoBean.newBiter(String.valueOf(workspaceId), TransactionType._REQUIRES);
                OrgOwnerFnBean transferFnBean = AuthManager.getOrgOwnerFnBean();
                Objects.requireNonNull(transferFnBean);
                transferBiter.bite(LuckyLambdas.rethrow((LuckyLambdas.ThrowingConsumer) context -> transferFnBean.transferOrgOwnership((OrgOwnerTransferContext) context)), transferContextImpl);
            }
            return Boolean.TRUE;
        } catch (Exception exception) {
            throw new RuntimeException(exception.getMessage(), exception);
        }
    }

    /**
     * A name that fails the pattern throws INVALID_DOMAIN. A null domainName throws
     * NullPointerException before any lookup. A lookup error other than ZohoOneException is
     * reported as false.
     */
    @Override
    public boolean isDomainExists(ZohoOneURI zohoOneURI, String domainName, JSONObject params) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists IN. domainName - {0}. params - {1}", new Object[]{domainName, params});
        // The name must be 6 to 30 characters long, built from lowercase letters, digits, '-', '_'
        // and '.', with a letter or digit at both ends, and must not be all digits. For example,
        // "abcdef" passes, while "abc12", "123456" and "-abcde" fail.
        if (!domainName.matches("^(?!\\d+$)[a-z0-9][a-z0-9-_.]{4,28}[a-z0-9]$")) {//Min domain length should be 6.
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists :: domainName - {0} is Invalid (Regex or Length)!", new Object[]{domainName});
            throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_DOMAIN);
        }
        try {
            if (CreatorIAMUtil.checkIsScreenNamePresent(domainName, null, false, true)) {
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists :: domainName - {0} TRUE!", new Object[]{domainName});
                return true;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: isDomainExists - ", ex);
            if (ex instanceof ZohoOneException) {
                throw (ZohoOneException) ex;
            }
        }
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists :: domainName - {0} FALSE!", new Object[]{domainName});
        return false;
    }

    /**
     * An invalid workspace returns false here rather than throwing. Lookup errors other than
     * ZohoOneException also end in false.
     */
    @Override
    public boolean isInvitedMember(ZohoOneURI zohoOneURI, long zid, String emailId) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isInvitedMember IN. zid - {0} & emailId - {1,e}", new Object[]{zid, emailId});
        try {
            if (!isValidWorkspace(zid)) {
                return false;
            }
            Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
            // All four conditions on MyUsers must hold. A single matching row is enough for true.
            Criteria criteria = ZCCriteria.get(Column.getColumn("MyUsers", "EMAIL_ID"), emailId, 0).and(ZCCriteria.get(Column.getColumn("MyUsers", "ROLE"), "4", 0)).and(ZCCriteria.get(Column.getColumn("MyUsers", "STATUS"), "Deleted", 1))
                    .and(ZCCriteria.get(Column.getColumn("MyUsers", "CONFIRMATION_STATUS"), "INVITED", 0));
            DataObject dob = pers.get("MyUsers", criteria);
            if (!dob.isEmpty()) {
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isInvitedMember zid - {0} & emailId - {1,e} - status {2}", new Object[]{zid, emailId, true});
                return true;
            } else {
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isInvitedMember zid - {0} & emailId - {1,e} - status {2}", new Object[]{zid, emailId, false});
                return false;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: isInvitedMember - ", ex);
            if (ex instanceof ZohoOneException) {
                throw (ZohoOneException) ex;
            }
        }
        return false;
    }

    /**
     * The result is true if the user is the workspace super admin or a service org moderator. An
     * invalid workspace or a failed lookup returns false.
     */
    @Override
    public boolean isServiceAdmin(long workSpaceId, long zuid) throws ZohoOneException {
        boolean isServiceAdmin = false;
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isServiceAdmin IN. workSpaceId - {0} & zuid - {1}", new Object[]{workSpaceId, zuid});
        try {
            if (isValidWorkspace(workSpaceId)) {
                ZohoCreatorBean zohoCreatorBean = ((ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(workSpaceId)));
                isServiceAdmin = zohoCreatorBean.isSuperAdmin(Long.valueOf(zuid)) || SpaceUtil.isServiceOrgModerator(workSpaceId, zuid);
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isServiceAdmin IN. workSpaceId - {0} & zuid - {1} :: isServiceAdmin - {2}", new Object[]{workSpaceId, zuid, isServiceAdmin});
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: isServiceAdmin - ", e);
            if (e instanceof ZohoOneException) {
                throw (ZohoOneException) e;
            }
        }
        return isServiceAdmin;
    }

    /**
     * An invalid workspace throws UNSUPPORTED_OPERATION. Any other failure, including a property
     * whose value is not of the cast type, is logged and returns false.
     */
    @Override
    public boolean updateAccount(ZohoOneURI zohoOneURI, long zsoid, ZohoOneAccount zAccount, JSONObject paramJSONObject) throws ZohoOneException {
        boolean status = false;
        try {
            if (!isValidWorkspace(zsoid)) {
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: updateAccount :: addOrUpdateAccountDetails - {0}", new Object[]{status});
                throw (new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION));
            }
            String companyName = zAccount.getDisplayName();
            String portalName = zAccount.getDomainName();
            // These properties are read from the account object and passed on as they are. A
            // property that is absent is passed on as null.
            JSONObject addressJson = (JSONObject) zAccount.getProperty("address");
            String websiteURL = (String) zAccount.getProperty("website_url");
            String language = (String) zAccount.getProperty("language");
            String mobile = (String) zAccount.getProperty("mobile");
            String phone = (String) zAccount.getProperty("phone");
            String fax = (String) zAccount.getProperty("fax");
            String timezone = (String) zAccount.getProperty("timezone");
            status = SpaceUtil.addOrUpdateAccountDetails(zsoid, companyName, portalName, addressJson, websiteURL, language, mobile, phone, fax, timezone);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: updateAccount :: addOrUpdateAccountDetails - ", e);
            if (e instanceof ZohoOneException) {
                throw (ZohoOneException) e;
            }
        }
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateAccount :: addOrUpdateAccountDetails - {0}", new Object[]{status});
        return status;
    }

}
