package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.sharing.SharedWorkspacesApi;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.BusinessUtil;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.IAMUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.zohoone.ZohoOneCreatorUtil;
import com.zoho.creator.authorization.signup.WorkspaceContext;
import com.zoho.creator.authorization.signup.WorkspaceProcessor;
import com.zoho.creator.authorization.user.CreatorUser;
import com.zoho.creator.authorization.util.CreatorIAMUtil;
import com.zoho.creator.metaobject.PublicUserMetaManagerBean;
import com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl;
import com.zoho.creator.metaobject.publicmeta.ZIDDetails;
import com.zoho.creator.pricing.Limit;
import com.zoho.creator.pricing.UpdatePlanImpl;
import com.zoho.creator.pricing.meta.CreatorPlan;
import com.zoho.creator.signup.util.CloudSignupUtil;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;
import com.zoho.zohoone.vo.ZohoOneAccount;
import com.zoho.zohoone.vo.ZohoOneAccountMember;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Zoho One handler for Creator workspaces: domain name changes, invitation and
 * member status, invitation confirmation and account creation.
 */
public class ZohoCreatorOneHandler extends ZohoOneHandler {

    private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

    private static final String ZUID = "zuid";                          //NO I18N
    private static final String ERROR = "error";                         //NO I18N
    private static final String OWNER_INFO = "owner_info";               //NO I18N
    private static final String NEW_OWNER_ZUID = "new_owner_zuid";       //NO I18N
    private static final String VALIDATE_OWNER = "validate_owner";       //NO I18N
    private static final String FILTER_CURRENT_USER = "filter_currentuser";  //NO I18N

    /**
     * Domain renames are always refused. The method never returns normally, so callers only ever
     * see DOMAIN_UPDATE_NOT_ALLOWED.
     */
    @Override
    public boolean changeDomainName(ZohoOneURI zohoOneURI, long zsoid, String newDomainName, JSONObject params) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeDomainName IN. ZSOID - {0} & newDomainName - {1} & params - {2}", new Object[]{zsoid, newDomainName, params});
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeDomainName not allowed in Creator!");
        throw new ZohoOneException(ZohoOneException.ErrorCode.DOMAIN_UPDATE_NOT_ALLOWED);
    }

    /**
     * Enables or disables workspace users by email. It returns true when every email was processed
     * and throws ZohoOneException for an unknown workspace or a user-limit breach. Any other
     * failure makes it return false.
     */
    @Override
    public boolean changeInvitationStatus(ZohoOneURI zohoOneURI, long zsoid, String[] emailIds, boolean status, JSONObject params) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeInvitationStatus IN. zid - {0} & emailIds - {1,e} & enable - {2} & params - {3}", new Object[]{zsoid, Arrays.toString(emailIds), status, params});
        try {
            // Only workspaces that pass isValidWorkSpace are handled. Any other zsoid gets
            // UNSUPPORTED_OPERATION.
            if (ZohoOneCreatorUtil.isValidWorkSpace(zsoid)) {
                ZohoCreatorBean creatorBean = (ZohoCreatorBean)BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zsoid)); 
                long allowedLimit = UpdatePlanImpl.getInstance(Long.toString(zsoid)).getMaxLimit(Limit.USERS);
                long currentUsers = creatorBean.getActiveUsersCount().intValue();
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeInvitationStatus :: zid - {0} & totalUsersCount - {1} & activeUserCount - {2} & To Add emailIds Count - {3} & emailIds - {4,e}", new Object[]{zsoid, allowedLimit, currentUsers, emailIds.length, emailIds});
                // The limit is checked only when enabling, and a limit of -1 skips the check.
                // Every email counts as a new active user. With a limit of 10 and 8 active users,
                // 2 emails pass and 3 are rejected before any status changes.
                if(allowedLimit < (currentUsers + emailIds.length) && allowedLimit != -1 && status == true) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeInvitationStatus :: zid - {0} & MORE_THAN_ALLOWED_MEMBERS exception! totalUsersCount -  {1} & activeUserCount - {2} & To Add emailIds Count - {3} & emailIds - {4,e}", new Object[]{zsoid, allowedLimit, currentUsers, emailIds.length, emailIds});
                    throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
                }
                // Emails are changed one at a time. The loop stops at the first "failure", and
                // nothing changed before it is reverted here.
                for (String emailId : emailIds) {
                    String isStatusChanged = BusinessUtil.changeStatus(Long.toString(zsoid), emailId, status ? "Active" : "InActive");
                    if (isStatusChanged.equals("failure")) {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeInvitationStatus :: zid - {0} & MORE_THAN_ALLOWED_MEMBERS exception during status change! email - {1,e}", new Object[]{zsoid, emailId});
                        throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
                    }
                }
                return true;
            }
            else {
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: changeInvitationStatus - ", ex);
            // Only ZohoOneException leaves the method. Other exceptions are logged and end in
            // false.
            if (ex instanceof ZohoOneException) {
                throw (ZohoOneException) ex;
            }
        }
        return false;
    }

    /**
     * Works like changeInvitationStatus, but users are given by ZUID. Each ZUID is resolved to its
     * user's primary email before the status change.
     */
    @Override
    public boolean changeMemberStatus(ZohoOneURI zohoOneURI, long zsoid, Long[] zuids, boolean status, JSONObject params) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeMemberStatus IN. zid - {0} & zuids - {1} & enable - {2} & params - {3}", new Object[]{zsoid, Arrays.toString(zuids), status, params});
        try {
            if (ZohoOneCreatorUtil.isValidWorkSpace(zsoid)) {
                ZohoCreatorBean creatorBean = (ZohoCreatorBean)BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zsoid)); 
                long allowedLimit = UpdatePlanImpl.getInstance(Long.toString(zsoid)).getMaxLimit(Limit.USERS);
                long currentUsers = creatorBean.getActiveUsersCount().intValue();
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeMemberStatus :: zid - {0} & totalUsersCount - {1} & activeUserCount - {2} & To Add Zuids Count - {3} & zuids - {4}", new Object[]{zsoid, allowedLimit, currentUsers, zuids.length, zuids});
                // The count uses zuids.length, not the number of users the lookup returns. The
                // check therefore treats every ZUID as becoming an active user.
                if(allowedLimit < (currentUsers + zuids.length) && allowedLimit != -1 && status == true) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeMemberStatus :: zid - {0} & MORE_THAN_ALLOWED_MEMBERS exception! totalUsersCount - {1} & activeUserCount - {2} & To Add Zuids Count - {3} & zuids - {4}", new Object[]{zsoid, allowedLimit, currentUsers, zuids.length, zuids});
                    throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
                }
                List<CreatorUser> users = CreatorIAMUtil.getUsersByZuid(zuids);
                for(CreatorUser user : users) {
                    String emailId = user.getPrimaryEmail();
                    String isStatusChanged = BusinessUtil.changeStatus(Long.toString(zsoid), emailId, status ? "Active" : "InActive");
                    if (isStatusChanged.equals("failure")) {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeMemberStatus :: zid - {0} & MORE_THAN_ALLOWED_MEMBERS exception during status change! email - {1,e}", new Object[]{zsoid, emailId});
                        throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
                    }
                }
                return true;
            }
            else {
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: changeMemberStatus - ", ex);
            if (ex instanceof ZohoOneException) {
                throw (ZohoOneException) ex;
            }
        }
        return false;
    }
    
    /**
     * Marks a non-admin invitation as accepted, links the workspace to the user and records the
     * user as a service org member. It returns false when neither ZUID nor email is given, or when
     * a non-ZohoOne exception occurs.
     */
    @Override
    public boolean confirmInvitation(ZohoOneURI oneUri, long zsoid, long zuid, String emailId, JSONObject contextObj) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: confirmInvitation IN. zid - {0} & inviteeZUID - {1} & emailId - {2,e} & params - {3}", new Object[]{zsoid, zuid, emailId, contextObj});
        try {
            if (ZohoOneCreatorUtil.isValidWorkSpace(zsoid)) {
                CreatorUser user;
                // A zuid of 0 with no email leaves nothing to look up.
                if(zuid == 0 && emailId == null ){
                    return false;
                }
                // When an email is given, it takes precedence over the ZUID.
                if(emailId != null){
                    user = CreatorIAMUtil.getUserByEmailId(emailId);
                }
                else{
                    user = CreatorIAMUtil.getUserByZuid(zuid);  //No I18N
                }
                Persistence persistence = AppCreatorUtil.getPersistence(Long.toString(zsoid));
                Criteria searchCri = new Criteria(new Column("MyUsers", "EMAIL_ID"), user.getPrimaryEmail(), 0);  //No I18N
                // Only rows whose ROLE is in NON_ADMIN_USER_ROLES are fetched. An entry held under
                // any other role is treated below as not found.
                searchCri = searchCri.and(new Criteria(new Column("MyUsers", "ROLE"), DataModelConstants.NON_ADMIN_USER_ROLES, 8));
                DataObject dob = persistence.get("MyUsers", searchCri);
                // without an email id the user was looked up by ZUID, so match the row on the primary email
                Criteria columnCriteria = new Criteria(new Column("MyUsers", "EMAIL_ID"), emailId != null ? emailId : user.getPrimaryEmail(), 0);  //No I18N
                Row row = dob.getRow("MyUsers", columnCriteria);  //No I18N
                // No matching row is reported as UNSUPPORTED_OPERATION.
                if(row==null){
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: confirmInvitation :: EmailId (New User) - {0,e}  confirm invitation for new user!", new Object[]{emailId});
                    throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
                }
                row.set("ZUID", user.getZuid());
                row.set("USER_NAME", CreatorIAMUtil.getUserName(user, user.getPrimaryEmail()));
                row.set("FIRST_NAME", user.getFirstName());
                row.set("LAST_NAME", user.getLastName());
                row.set("CONFIRMATION_STATUS", "ACCEPTED"); //No18N
                dob.updateRow(row);
                // The accepted row is saved before the workspace is shared and membership is
                // written. A failure in those later steps does not undo this update here.
                persistence.update(dob);
                SharedWorkspacesApi instance = SharedWorkspacesApi.getInstance();
                instance.insertWorkspaceForZohoUser(user.getZuid(), zsoid);
                // moderators of the service org are stored with role 101
                boolean result
                        = SpaceUtil.addOrUpdateServiceOrgMember(Long.valueOf(zsoid),
                                Long.valueOf(user.getZuid()),
                                SpaceUtil.isSoidModerator(Long.valueOf(zsoid), Long.valueOf(user.getZuid()), true, true)
                                ? 101 : ((Integer) row.get("ROLE")).intValue(),
                                row.get(
                                        "STATUS").toString());
                // The member update result is only logged. The method returns true either way.
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: confirmInvitation :: EmailId (Existing User) - {0,e} is updated with ZUID - {1} zsoidMemberStatus - {2}", new Object[]{emailId, zuid, result});
                return true;
            }
            else {
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: confirmInvitation - ", ex);
            if (ex instanceof ZohoOneException) {
                throw (ZohoOneException) ex;
            }
        }
        return false;
    }

    /**
     * Creates a Creator workspace for the first admin and returns its zsoid. It returns 0 when
     * admins is empty or its first entry is null. The remaining admins and the members list are
     * not used here.
     */
    @Override
    public long createAccount(ZohoOneURI oneUri, ZohoOneAccount account, List<ZohoOneAccountMember> admins, List<ZohoOneAccountMember> members, JSONObject properties) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount IN. zAccount - {0,e} & admins - {1,e} & members - {2,e} & params - {3,e}", new Object[]{account, admins, members, properties});
        ZohoOneAccountMember admin = null;
        if (!admins.isEmpty()) {
            admin = admins.get(0);
            if(admin != null){
            try {
                Long zohoUserId = admin.getZuid();
                boolean isPurposeFilled = true;
                boolean isFilterCurrentUser = true;
                CreatorUser adminUser= CreatorIAMUtil.getUserByZuid(zohoUserId);
                PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
                Long creatorUserID = pmmb.getCreatorUserIdByZid(zohoUserId);
                ZIDDetails zidDetails = null;
                if(creatorUserID != null)
                     zidDetails = pmmb.getZIDDetailsByCreatorUserId(creatorUserID);
                // A user whose ZID details already point to a space, and who already has a
                // workspace, is rejected.
                if(zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null && SpaceUtil.isWorkspaceCreated(Long.valueOf(adminUser.getZuid())).intValue() != SpaceUtil.NO_SPACE) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: zuid - {0} already has a space reseerved (already owner in some other SOID)!", new Object[]{zohoUserId});
                    throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
                }
                // If the linked space has a status set, a separate Creator account already exists
                // and must be merged first.
                if(zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null) {
                    ZIDDetails spaceDetails = pmmb.getZIDDetailsByCreatorUserId(zidDetails.getSpaceIdCreatorUserId());
                    if(spaceDetails.getStatus() != null){
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: A Creator account already exists. Please merge that account :: zuid - {0} & SpaceIdCreatorUserId - {1}", new Object[]{zohoUserId,zidDetails.getSpaceIdCreatorUserId()});
                        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage("A Creator account already exists. Please merge that account.");
                    }
                }
                String domainName = account.getDomainName();
                String displayName = account.getDisplayName();
                // Domains must contain only lowercase letters, digits, underscores or dots and be
                // at least 6 characters long. For example, "acme_co" passes, "Acme01" fails on
                // case and "acme1" fails on length.
                if(domainName.matches("^[a-z0-9_.]+$") && domainName.length() >= 6) {
                    // The domain is checked as a screen name with the current user filtered out,
                    // so a name held only by the admin is not counted as taken.
                    boolean isDomainUsed = CreatorIAMUtil.checkIsScreenNamePresent(domainName, adminUser, false, isFilterCurrentUser);

                    if (isDomainUsed) {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: domainName - {0} already taken!", new Object[]{domainName});
                        throw new ZohoOneException(ZohoOneException.ErrorCode.DOMAIN_ALREADY_EXIST);
                    }
                    else {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: Domain Available - {0} for Admin User - {1}", new Object[]{domainName, adminUser});
                        // The service org is created before the workspace is processed. If
                        // processing fails, the catch below reports UNKNOWN_ERROR and does not
                        // remove the org.
                        long zsoid = CloudSignupUtil.createServiceOrg(adminUser, domainName, displayName, null, isPurposeFilled, true);
                            WorkspaceContext mainContext = new WorkspaceContext(WorkspaceContext.Action.CREATEZOHOONEWORKSPACE);
                            try {
                                mainContext.setServiceName("Zoho One");
                                mainContext.setRequest(IAMUtil.getCurrentRequest());
                                CreatorUser iamUser = CreatorIAMUtil.getCurrentUser();
                                mainContext.setScreenName(domainName);
                                mainContext.setIAMUser(iamUser);
                                mainContext.setSpaceId(Long.toString(zsoid));
                                mainContext.setVersion(SpaceUtil.Version.CREATOR_6);
                                mainContext.setPlan(String.valueOf(CreatorPlan.ZOHO_ONE_ENTERPRISE_TRIAL_V6.getPlanNo()));
                                WorkspaceProcessor processor = new WorkspaceProcessor(mainContext);
                                processor.process();
                               LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: Account is created for admins - {0} with ZSOID - {1} & screenName - {2}", new Object[]{admins, zsoid, mainContext.getScreenName()});
                               // These request attributes are set only after processing has
                               // succeeded.
                               CreatorIAMUtil.getCurrentRequest().setAttribute("sharedBy", zsoid); //No I18N
                               CreatorIAMUtil.getCurrentRequest().setAttribute("sharedByDisp", domainName); //No I18N
                               CreatorIAMUtil.getCurrentRequest().setAttribute("isOrg", true); //No I18N

                                //update account details
                                String orgDisplayName = account.getDisplayName();
                                String defaultDomain = account.getDomainName();
                                JSONObject orgAddress = (JSONObject) account.getProperty("address");
                                String orgWebSite = (String) account.getProperty("website_url"); 
                                String orgLanguage = (String) account.getProperty("language");
                                String orgMobile = (String) account.getProperty("mobile");
                                String orgPhone = (String) account.getProperty("phone");
                                String orgFax = (String) account.getProperty("fax");
                                String orgTimeZone = (String) account.getProperty("timezone");
                                // The update result is only logged. zsoid is returned even when it
                                // is false.
                                boolean accountUpdateStatus = SpaceUtil.addOrUpdateAccountDetails(zsoid, orgDisplayName, defaultDomain, orgAddress, orgWebSite, orgLanguage, orgMobile, orgPhone, orgFax, orgTimeZone);

                                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: addOrUpdateAccountDetails - {0}", new Object[]{accountUpdateStatus});

                                return zsoid;
                            }
                            catch(Exception ex) {
                                // Any failure during processing, including a ZohoOneException, is
                                // reported as UNKNOWN_ERROR.
                                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: CREATE WORKSPACE ERROR USER - " + adminUser + " & SCREENAME - "+mainContext.getScreenName()+" & EXCEPTION MSG - " +ex.getMessage(), ex);
                                throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
                            }
                    }

                }else {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: domainName - {0} is Invalid (Regex or Length)!", new Object[]{domainName});
                    throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_DOMAIN);
                }
            }
            catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: createAccount - " , ex);
                // Unlike the status methods, createAccount does not return a failure value on
                // error. Anything that is not already a ZohoOneException becomes UNKNOWN_ERROR.
                if (ex instanceof ZohoOneException) {
                    throw (ZohoOneException) ex;
                }
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
            }
        }
        }
        return 0;
    }

}
