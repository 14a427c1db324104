/*
 * Serves Zoho One calls for a Creator workspace, named by the long id each method receives, by
 * reading and writing that workspace's MyUsers, MyAppUsers and User_Permissions rows. Most methods
 * first check ZohoOneCreatorUtil.isValidWorkSpace, then fetch the workspace's ZohoCreatorBean and
 * Persistence. Several mirror their changes into service-org membership through
 * SpaceUtil.addOrUpdateServiceOrgMember and into shared-workspace lists through
 * SharedWorkspacesApi. Seat checks compare the plan's USERS limit, where -1 skips the check, with
 * the active user count. handleNotification reuses confirmInvitation, changeInvitationStatus and
 * deleteInvitation for its migration actions, and many methods log unexpected exceptions but
 * rethrow ZohoOneException.
 */
package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.sharing.SharedApplicationsApi;
import com.adventnet.appcreator.sharing.SharedWorkspacesApi;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.BusinessUtil;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.appcreator.util.GAppsIntegrationUtil;
import com.adventnet.appcreator.util.OrgUtil;
import com.adventnet.appcreator.util.ProfileConstants;
import com.adventnet.appcreator.util.ShareUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.appcreator.util.ZuidVsPlanNew;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.AppServiceMember;
import com.adventnet.iam.IAMUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.zohoone.ZohoOneCreatorUtil;
import com.zoho.accounts.AccountsConstants;
import com.zoho.commons.bean.MangoBean;
import com.zoho.commons.db.rdbms.criteria.ZCCriteria;
import com.zoho.commons.function.LuckyLambdas;
import com.zoho.creator.authorization.bean.UserPermissionBean;
import com.zoho.creator.authorization.bean.UserPermissionBeanImpl;
import com.zoho.creator.authorization.signup.WorkspaceContext;
import com.zoho.creator.authorization.signup.WorkspaceProcessor;
import com.zoho.creator.authorization.user.CreatorUser;
import com.zoho.creator.authorization.util.AuthUtil;
import com.zoho.creator.authorization.util.CreatorIAMUtil;
import com.zoho.creator.authorization.util.EditModePermissionUtil;
import com.zoho.creator.authorization.util.ShareSettingsUtil;
import com.zoho.creator.config.util.PropertiesUtil;
import com.zoho.creator.dmo.delete.DeleteAppParams;
import com.zoho.creator.dmo.manager.CleanupManager;
import com.zoho.creator.edit.util.ZohoCreatorUtil;
import com.zoho.creator.entitymodel.appcreator.Application_Properties;
import com.zoho.creator.entitymodel.appcreator.MyUsers;
import com.zoho.creator.entitymodel.appcreator.Profiles;
import com.zoho.creator.entitymodel.appcreator.Roles;
import com.zoho.creator.entitymodel.appcreator.WebApplication;
import com.zoho.creator.metaobject.PublicUserMetaManagerBean;
import com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl;
import com.zoho.creator.metaobject.ZCApplication;
import com.zoho.creator.metaobject.ZCDomain;
import com.zoho.creator.metaobject.publicmeta.ZIDDetails;
import com.zoho.creator.metaobject.zcaccount.ZCAccountUsers;
import com.zoho.creator.packages.v2.bean.SandboxBean;
import com.zoho.creator.pricing.AccountProfile;
import com.zoho.creator.pricing.Limit;
import com.zoho.creator.pricing.UpdatePlanImpl;
import com.zoho.creator.pricing.meta.CreatorPlan;
import com.zoho.creator.pricing.util.PricingUtil;
import com.zoho.creator.pricing.wrapper.ZCPlanMeta;
import com.zoho.creator.scheduler.system.SystemScheduler;
import com.zoho.creator.signup.util.CloudSignupUtil;
import com.zoho.creator.signup.util.SignupUtil;
import com.zoho.zohoone.ZohoOneAPIUtil;
import com.zoho.zohoone.ZohoOneException.ErrorCode;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;
import com.zoho.zohoone.ZohoOneUtil;
import com.zoho.zohoone.vo.ZohoOneAccount;
import com.zoho.zohoone.vo.ZohoOneAccountMember;
import com.zoho.zohoone.vo.ZohoOneOrg;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Zoho One handler for Creator workspaces: domain name changes, invitation and
 * member status, invitation confirmation and account creation.
 * <p>
 * Handles ZohoOne subscription and domain calls for Creator workspaces. Here zid identifies the
 * workspace.
 * <p>
 * This is the Creator side of Zoho One member sync. It maps Zoho One members onto account users,
 * permissions and per-application memberships.
 * <p>
 * Zoho One handler for Zoho Creator: member details by zuid or email id
 * (permissions and departments), owner change and org owner initiator checks.
 * <p>
 * Zoho One account handler for Creator workspaces. It answers account queries for one org id,
 * reading through the org's ZohoCreatorBeanST bean and its MyUsers tables.
 * <p>
 * Handles account updates for Creator workspaces; only the delete, edit and create custom app
 * actions do any work.
 */
public class ZohoCreatorOneHandler extends ZohoOneHandler {

    /**
     * Every message in this class is logged at SEVERE, routine trace lines included, so all of
     * them pass the usual logging thresholds and show up next to real errors.
     */
    private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

    private static final String ZUID = "zuid";                          //NO I18N
    private static final String ERROR = "error";                         //NO I18N
    private static final String OWNER_INFO = "owner_info";               //NO I18N
    private static final String NEW_OWNER_ZUID = "new_owner_zuid";       //NO I18N
    private static final String VALIDATE_OWNER = "validate_owner";       //NO I18N
    private static final String FILTER_CURRENT_USER = "filter_currentuser";  //NO I18N

    /**
     * Refuses every domain change: the request is logged and DOMAIN_UPDATE_NOT_ALLOWED is thrown,
     * so this method never returns a value and a workspace domain cannot be renamed through this
     * handler.
     */
    @Override
    public boolean changeDomainName(ZohoOneURI zohoOneURI, long zsoid, String newDomainName, JSONObject params) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeDomainName IN. ZSOID - {0} & newDomainName - {1} & params - {2}", new Object[]{zsoid, newDomainName, params});
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeDomainName not allowed in Creator!");
        throw new ZohoOneException(ZohoOneException.ErrorCode.DOMAIN_UPDATE_NOT_ALLOWED);
    }

    /**
     * Sets each listed invitee's MyUsers status to Active or InActive through
     * BusinessUtil.changeStatus, keyed by email. Only enabling is checked against the seat limit;
     * disabling never is. Emails are processed in order and the loop stops at the first "failure",
     * so the ones before it keep their new status. An invalid workspace gives
     * UNSUPPORTED_OPERATION, and any other unexpected exception is logged and turns into false.
     */
    @Override
    public boolean changeInvitationStatus(ZohoOneURI zohoOneURI, long zsoid, String[] emailIds, boolean status, JSONObject params) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeInvitationStatus IN. zid - {0} & emailIds - {1,e} & enable - {2} & params - {3}", new Object[]{zsoid, Arrays.toString(emailIds), status, params});
        try {
            if (ZohoOneCreatorUtil.isValidWorkSpace(zsoid)) {
                ZohoCreatorBean creatorBean = (ZohoCreatorBean)BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zsoid)); 
                long allowedLimit = UpdatePlanImpl.getInstance(Long.toString(zsoid)).getMaxLimit(Limit.USERS);
                long currentUsers = creatorBean.getActiveUsersCount().intValue();
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeInvitationStatus :: zid - {0} & totalUsersCount - {1} & activeUserCount - {2} & To Add emailIds Count - {3} & emailIds - {4,e}", new Object[]{zsoid, allowedLimit, currentUsers, emailIds.length, emailIds});
                // The whole batch is rejected before any change when enabling would pass the plan:
                // with a limit of 10, 8 active users and 3 emails, 10 < 11 holds and
                // MORE_THAN_ALLOWED_MEMBERS is thrown. The number of emails is used as given, so
                // an email whose user is already active still counts as a new seat.
                if(allowedLimit < (currentUsers + emailIds.length) && allowedLimit != -1 && status == true) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeInvitationStatus :: zid - {0} & MORE_THAN_ALLOWED_MEMBERS exception! totalUsersCount -  {1} & activeUserCount - {2} & To Add emailIds Count - {3} & emailIds - {4,e}", new Object[]{zsoid, allowedLimit, currentUsers, emailIds.length, emailIds});
                    throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
                }
                for (String emailId : emailIds) {
                    // changeStatus receives the workspace id as text and the literal status; its
                    // result is compared only with "failure" below, so any other answer is taken
                    // as success.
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
            // A ZohoOneException from the checks above is rethrown unchanged so the caller keeps
            // its error code; anything else is only logged and the method falls through to return
            // false.
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: changeInvitationStatus - ", ex);
            if (ex instanceof ZohoOneException) {
                throw (ZohoOneException) ex;
            }
        }
        return false;
    }

    /**
     * Same flow as changeInvitationStatus, but the targets arrive as ZUIDs and are resolved to IAM
     * users first, so that changeStatus can still be keyed by each user's primary email.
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
                // The seat check counts the ZUIDs passed in, before they are resolved, so a ZUID
                // that resolves to no IAM user still counts toward the limit.
                if(allowedLimit < (currentUsers + zuids.length) && allowedLimit != -1 && status == true) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeMemberStatus :: zid - {0} & MORE_THAN_ALLOWED_MEMBERS exception! totalUsersCount - {1} & activeUserCount - {2} & To Add Zuids Count - {3} & zuids - {4}", new Object[]{zsoid, allowedLimit, currentUsers, zuids.length, zuids});
                    throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
                }
                // Only the users returned by this lookup are updated, one after another, and a
                // "failure" for one of them stops the rest.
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
     * Marks an invited MyUsers row as accepted once the invitee has a Zoho account: the row gets
     * the user's ZUID, names and ACCEPTED status, the workspace is added to the user's shared
     * workspaces, and the service-org membership is updated. handleNotification's
     * migration.confirmInvitation action calls it with a null context. It returns true on success,
     * and false when neither a ZUID nor an email is given or on an unexpected error.
     */
    @Override
    public boolean confirmInvitation(ZohoOneURI oneUri, long zsoid, long zuid, String emailId, JSONObject contextObj) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: confirmInvitation IN. zid - {0} & inviteeZUID - {1} & emailId - {2,e} & params - {3}", new Object[]{zsoid, zuid, emailId, contextObj});
        try {
            if (ZohoOneCreatorUtil.isValidWorkSpace(zsoid)) {
                CreatorUser user;
                // A ZUID of 0 counts as not given here; with an email present the ZUID plays no
                // part in finding the user.
                if(zuid == 0 && emailId == null ){
                    return false;
                }
                // When both are given, the email decides which IAM user is loaded.
                if(emailId != null){
                    user = CreatorIAMUtil.getUserByEmailId(emailId);
                }
                else{
                    user = CreatorIAMUtil.getUserByZuid(zuid);  //No I18N
                }
                // Rows are fetched by the user's primary email and limited to the roles in
                // NON_ADMIN_USER_ROLES, so an admin row for the same email is not accepted here.
                Persistence persistence = AppCreatorUtil.getPersistence(Long.toString(zsoid));
                Criteria searchCri = new Criteria(new Column("MyUsers", "EMAIL_ID"), user.getPrimaryEmail(), 0);  //No I18N
                searchCri = searchCri.and(new Criteria(new Column("MyUsers", "ROLE"), DataModelConstants.NON_ADMIN_USER_ROLES, 8));
                DataObject dob = persistence.get("MyUsers", searchCri);
                // without an email id the user was looked up by ZUID, so match the row on the primary email
                Criteria columnCriteria = new Criteria(new Column("MyUsers", "EMAIL_ID"), emailId != null ? emailId : user.getPrimaryEmail(), 0);  //No I18N
                // The row is matched on the caller's email when one was given; if that email
                // differs from the primary email used in the fetch, no row matches and the call
                // ends in UNSUPPORTED_OPERATION.
                Row row = dob.getRow("MyUsers", columnCriteria);  //No I18N
                if(row==null){
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: confirmInvitation :: EmailId (New User) - {0,e}  confirm invitation for new user!", new Object[]{emailId});
                    throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
                }
                row.set("ZUID", user.getZuid());
                row.set("USER_NAME", CreatorIAMUtil.getUserName(user, user.getPrimaryEmail()));
                row.set("FIRST_NAME", user.getFirstName());
                row.set("LAST_NAME", user.getLastName());
                row.set("CONFIRMATION_STATUS", "ACCEPTED"); //No18N
                // The row is changed inside the DataObject first and the DataObject is then
                // written back through persistence.update in one step.
                dob.updateRow(row);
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
                // The logged zuid is the argument, which is 0 when the user was found by email;
                // the value stored on the row is the IAM user's own ZUID.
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
     * Creates a new Creator workspace for a Zoho One account, owned by the first entry in admins;
     * the other admins and the members list are not used here. It refuses an admin who already
     * owns a workspace or already has a Creator account to merge, validates the domain and checks
     * it as a screen name, creates the service org, runs the workspace processor and copies the
     * account's profile fields onto it, returning the new zsoid. An empty admin list or a null
     * first admin returns 0.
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
                // Both flags are fixed to true; isPurposeFilled only goes to createServiceOrg and
                // isFilterCurrentUser only to checkIsScreenNamePresent.
                boolean isPurposeFilled = true;
                boolean isFilterCurrentUser = true;
                CreatorUser adminUser= CreatorIAMUtil.getUserByZuid(zohoUserId);
                PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
                // The Creator user id can be null for someone new to Creator; zidDetails then
                // stays null and both ownership checks below let the call through.
                Long creatorUserID = pmmb.getCreatorUserIdByZid(zohoUserId);
                ZIDDetails zidDetails = null;
                if(creatorUserID != null)
                     zidDetails = pmmb.getZIDDetailsByCreatorUserId(creatorUserID);
                // Refuses an admin whose ZID details already point to a space and whose workspace
                // state is anything other than SpaceUtil.NO_SPACE, that is, one who already has a
                // workspace.
                if(zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null && SpaceUtil.isWorkspaceCreated(Long.valueOf(adminUser.getZuid())).intValue() != SpaceUtil.NO_SPACE) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: zuid - {0} already has a space reseerved (already owner in some other SOID)!", new Object[]{zohoUserId});
                    throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
                }
                // A space id without a created workspace still blocks creation when that space's
                // own details carry a status, and the error asks for the accounts to be merged; a
                // space with no status lets creation continue.
                if(zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null) {
                    ZIDDetails spaceDetails = pmmb.getZIDDetailsByCreatorUserId(zidDetails.getSpaceIdCreatorUserId());
                    if(spaceDetails.getStatus() != null){
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: A Creator account already exists. Please merge that account :: zuid - {0} & SpaceIdCreatorUserId - {1}", new Object[]{zohoUserId,zidDetails.getSpaceIdCreatorUserId()});
                        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage("A Creator account already exists. Please merge that account.");
                    }
                }
                String domainName = account.getDomainName();
                String displayName = account.getDisplayName();
                // Domains must be at least 6 characters of lowercase letters, digits, underscores
                // or dots: "acme_01" passes, while "Acme01" (uppercase) and "acme" (too short) go
                // to INVALID_DOMAIN.
                if(domainName.matches("^[a-z0-9_.]+$") && domainName.length() >= 6) {
                    // The domain is also the workspace screen name, set on the context below, so
                    // an existing screen name means the domain is taken.
                    boolean isDomainUsed = CreatorIAMUtil.checkIsScreenNamePresent(domainName, adminUser, false, isFilterCurrentUser);

                    if (isDomainUsed) {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: domainName - {0} already taken!", new Object[]{domainName});
                        throw new ZohoOneException(ZohoOneException.ErrorCode.DOMAIN_ALREADY_EXIST);
                    }
                    else {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: Domain Available - {0} for Admin User - {1}", new Object[]{domainName, adminUser});
                        // The service org is created before the workspace itself; the id it
                        // returns becomes the workspace's space id and is the value handed back to
                        // the caller.
                        long zsoid = CloudSignupUtil.createServiceOrg(adminUser, domainName, displayName, null, isPurposeFilled, true);
                            WorkspaceContext mainContext = new WorkspaceContext(WorkspaceContext.Action.CREATEZOHOONEWORKSPACE);
                            // Any exception in this block, a ZohoOneException included, is logged
                            // and replaced with UNKNOWN_ERROR by the inner catch.
                            try {
                                mainContext.setServiceName("Zoho One");
                                mainContext.setRequest(IAMUtil.getCurrentRequest());
                                // The workspace context takes the IAM user of the current request,
                                // while the service org above was created for adminUser.
                                CreatorUser iamUser = CreatorIAMUtil.getCurrentUser();
                                mainContext.setScreenName(domainName);
                                mainContext.setIAMUser(iamUser);
                                mainContext.setSpaceId(Long.toString(zsoid));
                                mainContext.setVersion(SpaceUtil.Version.CREATOR_6);
                                // New workspaces from this path start on CREATOR_6 with the
                                // ZOHO_ONE_ENTERPRISE_TRIAL_V6 plan, passed to the context as its
                                // plan number in text form.
                                mainContext.setPlan(String.valueOf(CreatorPlan.ZOHO_ONE_ENTERPRISE_TRIAL_V6.getPlanNo()));
                                WorkspaceProcessor processor = new WorkspaceProcessor(mainContext);
                                processor.process();
                               LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: Account is created for admins - {0} with ZSOID - {1} & screenName - {2}", new Object[]{admins, zsoid, mainContext.getScreenName()});
                               CreatorIAMUtil.getCurrentRequest().setAttribute("sharedBy", zsoid); //No I18N
                               CreatorIAMUtil.getCurrentRequest().setAttribute("sharedByDisp", domainName); //No I18N
                               CreatorIAMUtil.getCurrentRequest().setAttribute("isOrg", true); //No I18N

                                //update account details
                                String orgDisplayName = account.getDisplayName();
                                String defaultDomain = account.getDomainName();
                                // Profile properties are read by key and cast directly, so a value
                                // of another type throws ClassCastException, which the inner catch
                                // turns into UNKNOWN_ERROR.
                                JSONObject orgAddress = (JSONObject) account.getProperty("address");
                                String orgWebSite = (String) account.getProperty("website_url"); 
                                String orgLanguage = (String) account.getProperty("language");
                                String orgMobile = (String) account.getProperty("mobile");
                                String orgPhone = (String) account.getProperty("phone");
                                String orgFax = (String) account.getProperty("fax");
                                String orgTimeZone = (String) account.getProperty("timezone");
                                // The result of addOrUpdateAccountDetails is only logged; the
                                // workspace id is returned even when the details were not saved.
                                boolean accountUpdateStatus = SpaceUtil.addOrUpdateAccountDetails(zsoid, orgDisplayName, defaultDomain, orgAddress, orgWebSite, orgLanguage, orgMobile, orgPhone, orgFax, orgTimeZone);

                                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: addOrUpdateAccountDetails - {0}", new Object[]{accountUpdateStatus});

                                return zsoid;
                            }
                            catch(Exception ex) {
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
                // Outer catch: a ZohoOneException from the checks keeps its code, while any other
                // failure, such as an error in a lookup, becomes UNKNOWN_ERROR.
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: createAccount - " , ex);
                if (ex instanceof ZohoOneException) {
                    throw (ZohoOneException) ex;
                }
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
            }
        }
        }
        // Reached only when admins is empty or its first entry is null; 0 is then returned as the
        // workspace id.
        return 0;
    }
	
	/**
	 * Removes a pending invitation for the email by delegating to the workspace's bean, looked up
	 * here under the name "ZohoCreatorBean" rather than the "ZohoCreatorBeanST" used by most other
	 * methods. The bean's answer is returned as it is; an invalid workspace gives
	 * UNSUPPORTED_OPERATION and other failures give false. handleNotification calls it for
	 * migration.deleteInvitation with null params.
	 */
	public boolean deleteInvitation(ZohoOneURI oneURI, long zid, String emailId, JSONObject paramJSONObject) throws ZohoOneException
	{
		LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: deleteInvitation :: zid - {0} & emailId - {1,e}", new Object[] {zid, emailId} );
		try
		{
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
			if(e instanceof ZohoOneException)
			{
				throw (ZohoOneException) e;
			}
		}
		return false;
	}
	
	/**
	 * Removes the member with the given ZUID through the bean's deleteMember, with the same
	 * validity check, bean name and error handling as deleteInvitation; params is only logged.
	 */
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
			if(e instanceof ZohoOneException)
			{
				throw (ZohoOneException) e;
			}
		}
		return false;
	}
	
	
	/**
	 * For each ZUID, reports the workspace it administers as a one-element list of details, or
	 * null when it administers none. The details hold the workspace id as zaaid, the version as c6
	 * or c5, whether it has C4 shared apps, and whether its plan is paid. On the way it may create
	 * a missing workspace or migrate an old org account, so the id reported can differ from the
	 * one first found. A ZohoOneException aborts the call; any other exception makes the whole
	 * result null.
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
				// The space id comes from the ZUID's admin mapping; a member who administers no
				// space gets a null entry rather than an empty list.
				Long zsoid = SpaceUtil.getSpaceIdForAdminZuid(zuids[i]);
				LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. zuid - {0}, & zsoid - {1}", new Object[]{zuids[i], zsoid} );
				if (zsoid==null) 
				{
					LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. Returning NULL!" );
					zuidVsAccDet.put(zuids[i], null);
				}
				else
				{
					List<JSONObject> acctList = new ArrayList<JSONObject>();
					// The Creator user id is looked up by the space id, not by the member's ZUID,
					// so zidDetails belongs to the space.
					Long userId = pMmbi.getCreatorUserIdByZid(zsoid);
					ZIDDetails zidDetails = (userId!=null)?pMmbi.getZIDDetailsByCreatorUserId(userId):null;
					boolean isWorkspaceCreated = zidDetails!=null && zidDetails.getIsWorkspaceCreated();
					// The super admin email is fetched through MangoBean for the space id, and
					// only when the workspace exists; it is used only by the org migration below.
					String email = (isWorkspaceCreated==true)?(String)MangoBean.newBiter(String.valueOf(zsoid)).bite(LuckyLambdas.rethrow(ZCAccountUsers.getInstance()::getSuperAdminEmail)):null;
					LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. EMAIL - {0,e}", email );
					
					JSONObject accDetObj = new JSONObject();
					// A space with no created workspace is created here, but only when the ZUID
					// has a ZuidVsPlanNew entry and either the C6 signup property is off or the
					// bundle org's account type is not CREATORPLUS.
					if (isWorkspaceCreated==false) 
					{
						ZuidVsPlanNew zuidVsPlanNew = ZuidVsPlanNew.getInstance(zuids[i]);
						if (zuidVsPlanNew.isPresent()) 
						{
							// A user flagged by GAppsIntegrationUtil.isGAppsUser whose email
							// domain is registered as a Creator domain is passed to
							// createWorkspace with that flag turned off.
							boolean isGUser = GAppsIntegrationUtil.isGAppsUser();
							CreatorUser user =  CreatorIAMUtil.getUserByZuid( zuids[i] );
							if (isGUser) 
							{
								// split("@")[1] takes the text after the first @ of the primary
								// email as the domain.
								String domainName = user.getPrimaryEmail().split("@")[1];//NO I18N
								ZCDomain zcDomain = PublicUserMetaManagerBeanImpl.getInstance().getZCDomain(domainName);
								if(zcDomain!=null && zcDomain.isDomain()) 
								{
									isGUser = Boolean.FALSE;
								}
							}
							ZohoOneOrg zoOrg  =  ZohoOneUtil.getOneHandlerRequestBundleOrg();
							if(!SignupUtil.isC6SignupPropertyEnabled(zsoid) || !zoOrg.getAccountType().equals("CREATORPLUS"))	//NO I18N
							{
								SpaceUtil.clearCache(zsoid);
		    					SpaceUtil.clearCache(user.getZuid());
		    					ZohoCreatorUtil.createWorkspace(IAMUtil.getCurrentRequest(), user, isGUser, false);
							}
						}
					}
					// Org accounts that were migrated but are not yet service orgs are migrated
					// now. If the status contains SUCCESS the space id is read again for the new
					// org; otherwise zsoid becomes null, org.json's put then drops zaaid, and the
					// plan lookup below fails, is logged and leaves is_paid out.
					if (zidDetails!=null && isWorkspaceCreated==true && zidDetails.getIsOrg() && zidDetails.getIsMigratedAccount() && !zidDetails.getIsServiceorg()) 
					{
						LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. isOrg - {0} & isMigratedAccount - {1} & !isServiceOrg - {2} ", new Object[]{zidDetails.getIsOrg(), zidDetails.getIsMigratedAccount(), !zidDetails.getIsServiceorg()} );
						String status = ZohoCreatorUtil.CreatorOrgMigration(CreatorIAMUtil.getCurrentRequest(), email);
						zsoid =  (status.indexOf("SUCCESS")!=-1)?SpaceUtil.getSpaceIdForAdminZuid(zuids[i]):null;
						LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. SERVICE ORG MIGRATION STATUS - {0},  zsoid - {1}", new Object[]{status, zsoid} );
					}
					accDetObj.put("zaaid", zsoid);	//NO I18N
					LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL ZSOID - {0}", zsoid );
					
					// The bundle org is read again here only for the log line that follows.
					ZohoOneOrg zoOrg  =  ZohoOneUtil.getOneHandlerRequestBundleOrg();
					LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. ZOOrg Account Type - {0}", zoOrg.getAccountType() );
				 	// Fetch the current workspace's plan details if it's not present then the detail from ZuidVsPlan.
					boolean isPaidPlan = false;
					try
					{
						if (isWorkspaceCreated) {
							LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. isWorkspaceCreated - true" );
							ZohoCreatorBean zohoCreatorBean	=  (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zsoid)); //NO I18N
							int planNo = zohoCreatorBean.getCurrentPlanNo();
							// getVersion() is compared with the Integer 6 through equals, so "c6"
							// results only for exactly 6 and every other value is reported as
							// "c5".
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
							// getAllPlans() holds plan numbers joined by "-"; when the current
							// plan is free and more than one is stored, the first decides is_paid:
							// with "12-3" and a free plan 3, planNo becomes 12.
							String plans[] = zuidVsPlanNew.getAllPlans().split("-");
							int planNo = zuidVsPlanNew.getPlan();
							LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. plans - {0} & planNo - {1}", new Object[] {plans, planNo} );
							if(ZCPlanMeta.getInstance().isFreePlan(planNo) && plans.length > 1)
							{
								planNo = Integer.parseInt(plans[0]);
							}
							// zidDetails can be null in this branch; the call then throws and the
							// catch below leaves version and is_paid out of the details.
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
						// A failure while reading the plan is logged and the details are still
						// added, holding only the keys set before the failure.
						LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. is_paid fetch EXCEPTION - ", ex );
					}
					acctList.add(accDetObj);
					LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL acctList - {0}", acctList );
					zuidVsAccDet.put(zuids[i], acctList);
				}
			}
		} catch (ZohoOneException zoe) {
			// A ZohoOneException, for example from a lookup inside the loop, is rethrown; any
			// other exception discards every entry collected so far and the method returns null.
			LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: ZOE getUsedAccounts - ", zoe);				 //NO I18N
			throw zoe;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: getUsedAccounts - ", e);				 //NO I18N
			return null;
		}
		LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL zuidVsAccDet - {0}", zuidVsAccDet );
		return zuidVsAccDet;
	}

    /**
     * Applies the workspace changes in the change set: disabling members,
     * disabling invitations and changing the workspace owner.
     */
    @Override
    public boolean handleSubscriptionChange(ZohoOneURI zohoOneURI, long zid, JSONArray changeSet, JSONObject params) throws ZohoOneException {
        // Change entries are applied one by one and each write is stored as it happens, so an
        // exception on a later entry leaves earlier ones applied. Entries whose action matches no
        // case are skipped.
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange IN. zid - {0} & changeArray - {1} & params - {2}", new Object[]{zid, changeSet, params});
        try{
            if (!ZohoOneCreatorUtil.isValidWorkSpace(zid)) {
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
            }
            ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
            Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
            // A null change set returns false only after the validity check and the bean and
            // persistence lookups above; an empty one returns true.
            if(changeSet == null) {
                return false;
            }
            String action = null;
            JSONObject changeArrayObj = null;
            JSONArray zuids = null, emailids = null;
            Long newOwner = null, zuid = null, owner_zuid = null;
            String email = null, msg = null;
            for (int i=0; i < changeSet.length(); i++)
            {
                changeArrayObj = changeSet.optJSONObject(i);

                action = (changeArrayObj != null && changeArrayObj.has("action")) ? String.valueOf(changeArrayObj.get("action")) : null;
                switch(action) {

                    case "disable_member":
                        // "members" holds the ZUIDs of the members to deactivate
                        zuids = (changeArrayObj != null && changeArrayObj.has("members")) ? changeArrayObj.getJSONArray("members") : null;
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zuids - {0}", new Object[]{zuids});
                        if(zuids!=null){ // NO I18N
                            zuid = null;
                            email = null;
                            for(int j=0; j < zuids.length(); j++){
                                zuid = zuids.getLong(j);
                                // A ZUID without an email in this workspace is skipped with a log
                                // line, and a "failure" from changeStatus is only logged and does
                                // not stop the loop, unlike changeMemberStatus; disabling never
                                // checks seats.
                                email = zohoCreatorBean.getEmailFromZuid(zuid);
                                if(email != null){ // NO I18N
                                    msg =  BusinessUtil.changeStatus(Long.toString(zid), email, "InActive");  // NO I18N
                                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zuid - {0} & email - {1,e} & msg - {2}", new Object[]{zuid, email, msg});
                                    if("Success".equals(msg)){ // NO I18N
                                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zid - {0}  & status changed as InActive" + "in ZSOID! zuid - {1}", new Object[]{zid, zuid});  // NO I18N
                                    }else if("failure".equals(msg)){ // NO I18N
                                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zid - {0} & MORE_THAN_ALLOWED_MEMBERS exception during status change! email - {1,e}", new Object[]{zid, email});  // NO I18N
                                    }
                                }
                                else{
                                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zuid - {0} & email - {1,e} :: EMAIL ID IS NULL!", new Object[]{zuid, email});  // NO I18N
                                }
                            }
                        }
                        break;

                    case "disable_invitation":
                        // "members" holds the e-mail ids of the invited users to deactivate
                        emailids = (changeArrayObj != null && changeArrayObj.has("members")) ? changeArrayObj.getJSONArray("members") : null;
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_invitation :: emailids - {0,e}", emailids);
                        if(emailids != null){ // NO I18N
                            for (Object obj : emailids) {
                                email = String.valueOf(obj);
                                // Only emails that currently resolve to an active user are
                                // switched to InActive, and the result of changeStatus is not
                                // checked.
                                if(obj != null && zohoCreatorBean.isUserActive(email)){
                                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_invitation :: email - {0,e}", new Object[]{email});  // NO I18N
                                    BusinessUtil.changeStatus(String.valueOf(zid), String.valueOf(email), "InActive");  // NO I18N
                                }
                            }
                        }
                        break;

                    case "change_owner": // NO I18N
                        // "owner_zuid" holds the ZUID of the new owner; the old and new owner swap their MyUsers rows
                        owner_zuid = (changeArrayObj != null && changeArrayObj.has("owner_zuid")) ? Long.parseLong(changeArrayObj.get("owner_zuid").toString()) : null; // NO I18N
                        // A change_owner entry without owner_zuid reaches the else branch at the
                        // end of this case and ends the call with ADMIN_REQUIRED.
                        if (owner_zuid != null)
                        {
                            newOwner = owner_zuid;
                            CreatorUser user = CreatorIAMUtil.getUserByZuid(owner_zuid);
                            PublicUserMetaManagerBean pmmb  = PublicUserMetaManagerBeanImpl.getInstance();
                            Long creatorUserID = pmmb.getCreatorUserIdByZid(owner_zuid);
                            ZIDDetails zidDetails = null;
                            if (creatorUserID != null) {
                                zidDetails = pmmb.getZIDDetailsByCreatorUserId(creatorUserID);
                            }
                            // The new owner must not own another Creator service org and must have
                            // no space of their own: no ZID details, no space id on them, or a
                            // workspace state of NO_SPACE. Otherwise the change ends with
                            // UNSUPPORTED_OPERATION.
                            if (SpaceUtil.isOwnerInCreatorServiceOrgs(user) == null && (zidDetails == null || zidDetails.getSpaceIdCreatorUserId() == null || SpaceUtil.isWorkspaceCreated(user.getZuid()) == SpaceUtil.NO_SPACE))
                            {
                                long totalUsersCount = UpdatePlanImpl.getInstance(Long.toString(zid)).getMaxLimit(Limit.USERS);
                                long activeUserCount = zohoCreatorBean.getActiveUsersCount();
                                // The current super admin's ZUID and user id identify the old
                                // owner; newUserId is null when the new owner has no MyUsers row
                                // in this workspace yet.
                                Long adminZuid = zohoCreatorBean.getSuperAdminZuid();
                                Long adminUserId = adminZuid != null ? zohoCreatorBean.getUserIdFromZuid(adminZuid) : null;

                                Long newZuid = user.getZuid();
                                Long newUserId = newZuid != null ? zohoCreatorBean.getUserIdFromZuid(newZuid) : null;

                                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: adminZuid - {0} & adminUserId - {1} & newZuid - {2} & newUserId - {3}", new Object[]{adminZuid, adminUserId, newZuid, newUserId});
                                // Both rows are loaded in one query; adminCrit then accepts the
                                // old owner's row only if its ROLE is "1", and without that row
                                // the change ends with ADMIN_REQUIRED.
                                Criteria criteria = new Criteria(new Column("MyUsers", "USER_ID"),new Long[]{adminUserId,newUserId},8); //No I18N
                                DataObject dob = pers.get("MyUsers", criteria);

                                Criteria adminCrit = new Criteria(new Column("MyUsers", "USER_ID"), adminUserId, 0);
                                adminCrit = adminCrit.and(new Criteria(new Column("MyUsers", "ROLE"), "1", 0));

                                Row adminRow = dob.getRow("MyUsers", adminCrit);

                                Criteria newUserCrit = new Criteria(new Column("MyUsers", "USER_ID"), newUserId, 0);
                                Row newUserRow = dob.getRow("MyUsers", newUserCrit);
                                if(adminRow != null)
                                {
                                        String oldUserName = (String) adminRow.get("USER_NAME");
                                        String oldEmail = (String) adminRow.get("EMAIL_ID");
                                        String oldFirstName = (String) adminRow.get("FIRST_NAME");
                                        String oldLastName = (String) adminRow.get("LAST_NAME");

                                        // The new owner keeps the user name from their own MyUsers
                                        // row; without one, the screen name of a space they
                                        // administer is used, and failing that their first name.
                                        String newUserName = null;
                                        if(newUserRow != null && newUserRow.get("USER_NAME") != null){
                                            newUserName = (String) newUserRow.get("USER_NAME");
                                        }else{
                                            newUserName = SpaceUtil.getScreenNameFromZid(SpaceUtil.getSpaceIdForAdminZuid(newZuid));
                                        }
                                        // The owner's row is reused for the new owner instead of
                                        // moving roles, so its USER_ID and ROLE stay with the
                                        // workspace owner while the identity fields switch to the
                                        // new person.
                                        adminRow.set("USER_NAME", (newUserName == null ? user.getFirstName() : newUserName)); // NO18N
                                        adminRow.set("EMAIL_ID", user.getPrimaryEmail());
                                        adminRow.set("TEMP_EMAIL_ID", user.getPrimaryEmail());
                                        adminRow.set("ZUID", newZuid);
                                        adminRow.set("FIRST_NAME" , user.getFirstName());  // NO I18N
                                        adminRow.set("LAST_NAME" , user.getLastName());  // NO I18N
                                        adminRow.set("CONFIRMATION_STATUS", "ACCEPTED");
                                        dob.updateRow(adminRow);
                                        pers.update(dob);
                                        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: OldOwner - {0} is updated with newZuid - {1} & EmailId - {2,e} & userName - {3,e}", new Object[]{adminUserId, newZuid, user.getPrimaryEmail(), SpaceUtil.getScreenNameFromZid(SpaceUtil.getSpaceIdForAdminZuid(newZuid))});
                                        // In the service org the new owner gets 102, which the log
                                        // calls Super Admin, and the old owner later gets 100,
                                        // logged as User.
                                        boolean zsoidMemberStatus = SpaceUtil.addOrUpdateServiceOrgMember(zid, newZuid, 102, null);
                                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: newZuid - {0} is updated as Super Admin in ZSOID! :: zsoidMemberStatus - {1}", new Object[]{newZuid, zsoidMemberStatus});

                                        // If the new owner already had a row, that row takes over
                                        // the old owner's identity, completing the swap; otherwise
                                        // a new role "4" row is created for the old owner below.
                                        if(newUserId != null)
                                        {
                                            if(newUserRow != null)
                                            {
                                                newUserRow.set("USER_NAME", oldUserName); // NO18N
                                                newUserRow.set("EMAIL_ID", oldEmail);
                                                newUserRow.set("TEMP_EMAIL_ID", oldEmail);
                                                newUserRow.set("ZUID", adminZuid);
                                                newUserRow.set("FIRST_NAME" , oldFirstName);  // NO I18N
                                                newUserRow.set("LAST_NAME" , oldLastName);  // NO I18N
                                                dob.updateRow(newUserRow);
                                                pers.update(dob);
                                                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: newOwner - {0} (existing User) is updated with oldAdminZuid - {1} & oldAdminEmailId - {2,e} & oldAdminUserName - {3,e}", new Object[]{newUserId, adminZuid, oldEmail, oldUserName});
                                                zsoidMemberStatus = SpaceUtil.addOrUpdateServiceOrgMember(zid, adminZuid, 100, null);
                                                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner (existing User) :: adminZuid - {0} is updated as User in ZSOID! :: zsoidMemberStatus - {1}", new Object[]{adminZuid, zsoidMemberStatus});
                                            }
                                        }else {
                                            newUserRow = new Row("MyUsers");
                                            newUserRow.set("EMAIL_ID", oldEmail);
                                            newUserRow.set("TEMP_EMAIL_ID", oldEmail);
                                            newUserRow.set("USER_NAME", oldUserName); // NO18N
                                            newUserRow.set("ZUID", adminZuid);
                                            newUserRow.set("ROLE", "4");
                                            newUserRow.set("FIRST_NAME" , oldFirstName);  // NO I18N
                                            newUserRow.set("LAST_NAME" , oldLastName);  // NO I18N
                                            newUserRow.set("REGISTRY_ID", zohoCreatorBean.getUserRegistryId());
                                            newUserRow.set("ZC_ACCOUNT_ID", zohoCreatorBean.getAccountId());
                                            newUserRow.set("CREATED_DATETIME", (long) System.currentTimeMillis());
                                            // The old owner's new row is InActive when one more
                                            // active user would pass a finite limit: with a limit
                                            // of 5 and 5 active users, 6 > 5 gives InActive, while
                                            // a limit of -1 gives Active.
                                            if(totalUsersCount != -1 && (activeUserCount + 1) > totalUsersCount){
                                                newUserRow.set("STATUS", "InActive");  // NO I18N
                                            }else {
                                                newUserRow.set("STATUS", "Active");  // NO I18N
                                            }
                                            // The row is added through a new DataObject and
                                            // pers.add, and USER_ID is read back from the same row
                                            // after the add.
                                            DataObject dobj = DataAccess.constructDataObject();
                                            dobj.addRow(newUserRow);
                                            pers.add(dobj);
                                            newUserId = (Long) newUserRow.get("USER_ID");
                                            LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: newOwner - {0} (new User added) is updated with oldAdminZuid - {1} & oldAdminEmailId - {2,e} & oldAdminUserName - {3,e}", new Object[]{newUserId, adminZuid, oldEmail, oldUserName});
                                            zsoidMemberStatus = SpaceUtil.addOrUpdateServiceOrgMember(zid, adminZuid, 100, null);
                                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner (newly added User) :: adminZuid - {0} is updated as User in ZSOID! :: zsoidMemberStatus - {1}", new Object[]{adminZuid, zsoidMemberStatus});

                                            // Only this branch adds the workspace to the new
                                            // owner's shared workspaces; the branch for an
                                            // existing row adds no entry.
                                            SharedWorkspacesApi sharedWorkSpaceApi = SharedWorkspacesApi.getInstance();
                                            sharedWorkSpaceApi.insertWorkspaceForZohoUser(newZuid, zid);

                                        }
                                        // The bean is looked up again after the writes, and the
                                        // public mapping is changed only when this new lookup
                                        // already reports the new ZUID as super admin.
                                        zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
                                        if(newUserId != null && newZuid.equals(zohoCreatorBean.getSuperAdminZuid()))
                                        {
                                            PublicUserMetaManagerBean pMbi  = PublicUserMetaManagerBeanImpl.getInstance();
                                            Long zuid_creatorUserId = pMbi.getCreatorUserIdByZid(newZuid);
                                            Long spaceid_creatorUserId = pMbi.getCreatorUserIdByZid(zid);
                                            // In the shared Public database, the mapping row for
                                            // this space's Creator user id is pointed at the new
                                            // owner's Creator user id, and the cached user and ZID
                                            // details of both old and new owner are invalidated so
                                            // later reads see the change.
                                            UpdateQueryImpl query = new UpdateQueryImpl("Zuid_Spaceid_Mapping");
                                            query.setCriteria(ZCCriteria.get(new Column("Zuid_Spaceid_Mapping","SPACE_ID_CREATOR_USER_ID"), spaceid_creatorUserId, 0));
                                            query.setUpdateColumn("ZUID_CREATOR_USER_ID",zuid_creatorUserId);
                                            AppCreatorUtil.getPersistence("Public").update(query);
                                            Long old_zuid_creatorUserId = pMbi.getCreatorUserIdByZid(adminZuid);
                                            pMbi.invalidateZCUserForCreatorUserId(old_zuid_creatorUserId);
                                            pMbi.invalidateZidDetailsForCreatorUserId(old_zuid_creatorUserId);
                                            pMbi.invalidateZCUserForCreatorUserId(zuid_creatorUserId);
                                            pMbi.invalidateZidDetailsForCreatorUserId(zuid_creatorUserId);
                                            LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: newOwner - {0} is set as ZUID_CREATOR_USER_ID for SPACE_ID_CREATOR_USER_ID -  {1} in ZUID_SPACEID_MAPPING table! ", new Object[]{newUserId, spaceid_creatorUserId});
                                        }
                                // This break sits inside the admin-row branch and leaves the
                                // switch, so processing goes on with the next change entry.
                                break;

                                }
                                else
                                {
                                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: newOwner - {0} - No row foound in MyUsers table! - UNABLE TO UPDATE!", new Object[]{newOwner});
                                    throw new ZohoOneException(ZohoOneException.ErrorCode.ADMIN_REQUIRED);
                                }
                            }
                            else
                            {
                                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: newOwner - {0} is already a owner in another Creator Service Org! - UNABLE TO UPDATE!", new Object[]{newOwner});
                                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
                            }
                    }
                    else
                    {
                        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: newOwner - {0} - Invalid Zuid! - UNABLE TO UPDATE!", new Object[]{owner_zuid});
                        throw new ZohoOneException(ZohoOneException.ErrorCode.ADMIN_REQUIRED);
                    }

                }
            }
            // Returned once every entry has been processed without an exception.
            return true;
        }catch(Exception ex){
            // A ZohoOneException such as ADMIN_REQUIRED keeps its code; any other error is logged
            // and gives false, with earlier entries already applied.
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: handleSubscriptionChange - ", ex);
            if(ex instanceof ZohoOneException){
                throw (ZohoOneException) ex;
            }
            return false;
        }
    }

    /**
     * Checks whether a domain is already used as a Creator screen name, with no admin user passed.
     * The format rule is the one createAccount applies, and a malformed domain throws
     * INVALID_DOMAIN instead of answering. A lookup failure other than ZohoOneException is logged
     * and answered with false, the same answer a free domain gets.
     */
    @Override
    public boolean isDomainExists(ZohoOneURI zohoOneURI, String domain, JSONObject params) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists IN. domainName - {0}. params - {1}", new Object[]{domain, params});
        if (domain.matches("^[a-z0-9_.]+$") && domain.length() >= 6) {

            try {
                if (CreatorIAMUtil.checkIsScreenNamePresent(domain, null,false, true)) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists :: domainName - {0} TRUE!", new Object[]{domain});
                    return true;
                }
            }
            catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: isDomainExists - ", ex);
                if(ex instanceof ZohoOneException){
                    throw (ZohoOneException) ex;
                }
            }
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists :: domainName - {0} FALSE!", new Object[]{domain});
            return false;
        } else {
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists :: domainName - {0} is Invalid (Regex or Length)!", new Object[]{domain});
            throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_DOMAIN);
        }
    }
	
	/**
	 * Tells whether the email has a pending invitation in the workspace. An invalid workspace
	 * answers false rather than throwing, and other unexpected errors also give false.
	 */
	public boolean isInvitedMember(ZohoOneURI zohoOneURI, long zid, String emailId) throws ZohoOneException {
		
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isInvitedMember IN. zid - {0} & emailId - {1,e}", new Object[]{zid, emailId});
		try {
			if (!ZohoOneCreatorUtil.isValidWorkSpace(zid)) {
				return false;
			}
			
			Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
	
			// Invited (role 4), not deleted users with the given email
	        Criteria criteria = ZCCriteria.get(Column.getColumn("MyUsers", "EMAIL_ID"), emailId, 0)
	
	                              .and(ZCCriteria.get(Column.getColumn("MyUsers", "ROLE"), "4", 0))
	
	                              .and(ZCCriteria.get(Column.getColumn("MyUsers", "STATUS"), "Deleted", 1))
	
	                              .and(ZCCriteria.get(Column.getColumn("MyUsers", "CONFIRMATION_STATUS"), "INVITED", 0));
	                                                                                                      
	        DataObject dob = pers.get("MyUsers", criteria);
	        if (dob.isEmpty()) {
	        	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isInvitedMember zid - {0} & emailId - {1,e} - status {2}", new Object[]{zid, emailId, false});
	        	return false;
	        }
	        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isInvitedMember zid - {0} & emailId - {1,e} - status {2}", new Object[]{zid, emailId, true});
	        return true;	        
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: isInvitedMember - ", ex);
			if (ex instanceof ZohoOneException) {
				throw ((ZohoOneException) ex);
			}
		}
		return false;
	}

	/**
	 * An invalid workspace or an unexpected error gives false; otherwise the answer is whether the
	 * ZUID moderates the workspace's service org.
	 */
	public boolean isServiceAdmin(long zid, long zuid) throws ZohoOneException {
		boolean isServiceAdmin = false;
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isServiceAdmin IN. zid - {0} & zuid - {1}", new Object[]{zid, zuid});
		try {
			if (ZohoOneCreatorUtil.isValidWorkSpace(zid)) {
				isServiceAdmin = SpaceUtil.isSoidModerator(zid, zuid, true, true);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: isServiceAdmin - ", e);
			if (e instanceof ZohoOneException) {
				throw ((ZohoOneException) e);
			}
		}		
		return isServiceAdmin;
	}

	/**
	 * Copies the account's display name, domain and profile properties onto the workspace through
	 * SpaceUtil.addOrUpdateAccountDetails, in the same order createAccount uses, and returns that
	 * call's result. Properties are cast directly, so a value of the wrong type throws and, being
	 * no ZohoOneException, ends as false; an invalid workspace throws UNSUPPORTED_OPERATION.
	 */
	public boolean updateAccount(ZohoOneURI zohoOneURI, long zsoid, ZohoOneAccount zAccount, JSONObject paramJSONObject) throws ZohoOneException {
		boolean status = false;
		try {
			if (!ZohoOneCreatorUtil.isValidWorkSpace(zsoid)) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: updateAccount :: addOrUpdateAccountDetails - {0}", new Object[]{status});
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
			}
			String companyName = zAccount.getDisplayName();
			String portalName = zAccount.getDomainName();
			JSONObject addressJson = (JSONObject) zAccount.getProperty("address");
			String websiteURL = (String) zAccount.getProperty("website_url");
			String language = (String) zAccount.getProperty("language");
			String mobile = (String) zAccount.getProperty("mobile");
			String phone = (String) zAccount.getProperty("phone");
			String fax = (String) zAccount.getProperty("fax");
			String timezone = (String) zAccount.getProperty("timezone");
			status = SpaceUtil.addOrUpdateAccountDetails(zsoid, companyName, portalName, addressJson, websiteURL,
					language, mobile, phone, fax, timezone);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: updateAccount :: addOrUpdateAccountDetails - ", e);
			if (e instanceof ZohoOneException) {
				throw ((ZohoOneException) e);
			}
		}
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateAccount :: addOrUpdateAccountDetails - {0}", new Object[]{status});
		return status;
	}

    /**
     * Adds or updates confirmed members by ZUID: each gets a MyUsers row, the workspace is shared
     * with them, account-level permission flags are stored and, unless skipped, their
     * per-application memberships are rebuilt from the departments given. The first pass counts
     * members new to the workspace and resolves IAM users, so the seat check can fail the call
     * before any write. The final catch turns every exception into false, including the
     * ZohoOneExceptions thrown inside, so failure shows only in the return value.
     */
    public boolean updateMembers(ZohoOneURI zohoOneURI, long zid, List<ZohoOneAccountMember> members, JSONObject jsonParams) throws ZohoOneException{
        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers IN. zid - {0} & members - {1} & jsonParams - {2}",new Object[]{zid,members,jsonParams});
        try {
            boolean isValidWorkSpace = ZohoOneCreatorUtil.isValidWorkSpace(zid);
            if(!isValidWorkSpace){
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
            }
            ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST",Long.toString(zid));
            Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
            long allowedUsers = UpdatePlanImpl.getInstance(Long.toString(zid)).getMaxLimit(Limit.USERS);
            long memberCount = zohoCreatorBean.getActiveUsersCount().intValue();
            long userDiff = 0;
            Map<Long, CreatorUser> zuidVsEmailMap = new HashMap<>();
            for(ZohoOneAccountMember member : members) {
                Long zuid = member.getZuid();
                // A member whose ZUID is null or has no MyUsers row counts as one new seat in
                // userDiff.
                Long currentUserId = zuid != null ? zohoCreatorBean.getUserIdFromZuid(zuid) : null;
                if(currentUserId== null){
                    userDiff++;
                }
                CreatorUser user = CreatorIAMUtil.getUserByZuid(zuid);
                // Members with a null or 0 ZUID or no IAM user are left out of zuidVsEmailMap,
                // which later supplies both the user for each member and the emails for the
                // domain-restriction check.
                if(zuid != null && zuid != 0l && user != null) {
                    zuidVsEmailMap.put(zuid, user);
                }else{
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. skipping member zid - {0}",new Object[] {zid});
                }
            }
            // Worked example: a limit of 10 with 9 active users and 2 new members gives 10 < 11,
            // so nothing is written; a limit of -1 skips the check.
            if(allowedUsers < memberCount+userDiff && allowedUsers != -1) {
                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: updateMembers :: zid - {0} & MORE_THAN_ALLOWED_MEMBERS exception! totalUsersCount - {1} & activeUserCount - {2} & To Add members Count - {3} & Members size - {4} & members - {5,e}",new Object[] {zid,allowedUsers,memberCount,userDiff,members.size(),members});
                throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
            }
            // filter_currentuser names a ZUID whose workspace user id, userId, limits which
            // departments may be changed; without it userId stays 0 and every department is
            // allowed.
            Long filter_currentuser = jsonParams != null && jsonParams.has("filter_currentuser") ? Long.parseLong(jsonParams.get("filter_currentuser").toString()) : null;
            Map<String, Long> appOwnersMap = zohoCreatorBean.getAppOwnersMap();
            Long userId = filter_currentuser != null ? zohoCreatorBean.getUserIdFromZuid(filter_currentuser).longValue() : 0l;
            // skip_no_permission stays null unless sent; skip_departments defaults to false and
            // can also be switched on below by a C6 administrator grant.
            Boolean skip_no_permission = jsonParams != null && jsonParams.has("skip_no_permission") ? jsonParams.getBoolean("skip_no_permission") : null;
            boolean skip_departments = jsonParams != null && jsonParams.has("skip_departments") ? jsonParams.getBoolean("skip_departments") : false;
            PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
            LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. zid - {0} & filter_currentuser - {1} & skip_no_permission - {2}",new Object[]{zid,filter_currentuser,skip_no_permission});
            boolean isC6Account = SpaceUtil.isC6Account(zid);
            for (ZohoOneAccountMember member : members) {
                JSONArray departments = member.getDepartments();
                JSONObject permission = (JSONObject) member.getProperty("permission");
                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. zid - {0} & departments - {1} & permission - {2}",new Object[]{zid,departments,permission});
                Long zuid = member.getZuid();
                Long currentUserId = zohoCreatorBean.getUserIdFromZuid(zuid);
                CreatorUser user = zuidVsEmailMap.get(zuid);
                String primaryEmail = user.getPrimaryEmail();
                // A member with no row for the ZUID may still have one under the primary email,
                // such as a row created by updatePendingMember with ZUID 0.
                if (currentUserId == null) {
                    currentUserId = zohoCreatorBean.getUserIdForEmailId(primaryEmail);
                }
                // New members get a role "4" row that is already ACCEPTED, since the ZUID is
                // known; its status is InActive only when memberCount + 1 passes a finite limit.
                if (currentUserId == null) {
                    String status = "Active";
                    Row row = new Row("MyUsers");
                    row.set("EMAIL_ID", primaryEmail);
                    row.set("TEMP_EMAIL_ID", primaryEmail);
                    row.set("USER_NAME", CreatorIAMUtil.getUserName(user, primaryEmail));
                    row.set("FIRST_NAME", user.getFirstName());
                    row.set("LAST_NAME", user.getLastName());
                    row.set("ZUID", zuid);
                    row.set("CONFIRMATION_STATUS", "ACCEPTED");
                    row.set("REGISTRY_ID", zohoCreatorBean.getUserRegistryId());
                    row.set("ZC_ACCOUNT_ID", zohoCreatorBean.getAccountId());
                    row.set("CREATED_DATETIME", System.currentTimeMillis());
                    if (allowedUsers != -1 && (memberCount + 1) > allowedUsers) {
                        row.set("STATUS", "InActive");
                        status = "InActive";
                    } else {
                        row.set("STATUS", "Active");
                    }
                    row.set("ROLE","4");
                    DataObject dobj = DataAccess.constructDataObject();
                    dobj.addRow(row);
                    pers.add(dobj);
                    currentUserId = (Long) row.get("USER_ID");
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. (user != null) added the new user! :: user - {0} & currentUserId - {1}",new Object[]{user, currentUserId});
                    // The service-org member is added with role 4 and the same status as the row.
                    SpaceUtil.addOrUpdateServiceOrgMember(zid, zuid, 4, status);
                } else {
                    // Only role "4" rows matching either the ZUID or the primary email are
                    // touched, so admin rows are left alone.
                    Criteria myUsersCriteria = ZCCriteria.get(new Column("MyUsers", "ZUID"), zuid, 0).or(Column.getColumn("MyUsers", "EMAIL_ID"), primaryEmail, 0);
                    myUsersCriteria = myUsersCriteria.and(ZCCriteria.get(new Column("MyUsers", "ROLE"), "4", 0));
                    DataObject dobj = pers.get("MyUsers", myUsersCriteria);
                    if (!dobj.isEmpty()) {
                        if (dobj.containsTable("MyUsers")) {
                            Row myUsersRow = dobj.getFirstRow("MyUsers");
                            if (myUsersRow != null) {
                                // The row is picked with the same criteria; on a C6 account not
                                // associated with Zoho One it is reactivated with the member's
                                // ZUID and name, elsewhere only a Deleted row is revived, and any
                                // other row is written back unchanged.
                                myUsersRow = dobj.getRow("MyUsers", myUsersCriteria);
                                String status = (String) myUsersRow.get("STATUS");
                                if (isC6Account && !SpaceUtil.isZohoOneAssociatedC6Account(zid)) {
                                    myUsersRow.set("USER_NAME", CreatorIAMUtil.getUserName(user, primaryEmail));
                                    myUsersRow.set("ZUID", zuid);
                                    myUsersRow.set("STATUS", "Active");
                                } else if (status.equals("Deleted")) {
                                    myUsersRow.set("USER_NAME", CreatorIAMUtil.getUserName(user, primaryEmail));
                                    myUsersRow.set("ZUID", zuid);
                                    myUsersRow.set("STATUS", "Active");
                                }
                                dobj.updateRow(myUsersRow);
                                pers.update(dobj);
                                // Service-org membership is then synced from the row's own ZUID,
                                // role and status as they stand after the update.
                                SpaceUtil.addOrUpdateServiceOrgMember(zid, (Long) myUsersRow.get("ZUID"), (Integer) myUsersRow.get("ROLE"), (String) myUsersRow.get("STATUS"));
                            }

                        }
                    }
                }
                SharedWorkspacesApi sharedWorkSpaceApi = SharedWorkspacesApi.getInstance();
                // Members known to Creator get the workspace listed by ZUID; others get it listed
                // by primary email.
                if (pmmb.getCreatorUserIdByZid(zuid) == null) {
                    sharedWorkSpaceApi.insertWorkspaceForNonZohoUser(primaryEmail, zid);
                } else {
                    sharedWorkSpaceApi.insertWorkspaceForZohoUser(zuid, zid);
                }
                // Permissions are replaced, not merged: the computed bits are stored as a hex
                // string, and a member sent with every flag false ends with "0".
                if (permission != null) {
                    Integer permissionVal = 0;
                    boolean cond = false;
                    // On C6 only is_administrator counts: it grants ALL_PERMISSIONS, removes
                    // existing app shares and edit-mode permissions, gives app admin rights, and
                    // sets skip_departments, which stays true for the members after this one in
                    // the same call.
                    if (isC6Account) {
                        if (permission.has("is_administrator") && permission.getBoolean("is_administrator")) {
                            cond = true;
                            permissionVal = ProfileConstants.ALL_PERMISSIONS;
                            ShareUtil.removeUserShare(Long.toString(zid), currentUserId, null);
                            EditModePermissionUtil.removeEditModeUserPermissions(zid, currentUserId);
                            ShareSettingsUtil.updateAppAdminPermissions(zid, currentUserId, true);
                            skip_departments = true;
                        }
                    } else {
                        // Outside C6 each flag adds its bit; create_application or account_setup
                        // also set cond, which makes the member a service-org moderator below,
                        // while subscription alone does not. getBoolean throws when one of the
                        // three keys is absent.
                        if (permission.getBoolean("create_application")) {
                            cond = true;
                            permissionVal = permissionVal | ProfileConstants.CREATE_APP;
                        }
                        if (permission.getBoolean("account_setup")) {
                            cond = true;
                            permissionVal = permissionVal | ProfileConstants.MANAGE_USERS;
                        }
                        if (permission.getBoolean("subscription")) {
                            permissionVal = permissionVal | ProfileConstants.SUBSCRIPTION;
                        }
                    }
                    // Integer.toHexString writes the bits without prefix or padding: 3 becomes "3"
                    // and 10 becomes "a".
                    String permissions = Integer.toHexString(permissionVal);
                    DataObject dob = pers.get("User_Permissions", new Criteria(new Column("User_Permissions", "USER_ID"), currentUserId, 0));
                    Row row = dob.getRow("User_Permissions", new Criteria(new Column("User_Permissions", "USER_ID"), currentUserId, 0));
                    if (row == null) {
                        row = new Row("User_Permissions");
                        row.set("USER_ID", currentUserId);
                        row.set("PERMISSIONS", permissions);
                        dob.addRow(row);
                    } else {
                        row.set("PERMISSIONS", permissions);
                        dob.updateRow(row);
                    }
                    pers.update(dob);
                    // Service-org role: with cond the super admin gets 102 and anyone else 101;
                    // without cond the member gets 100.
                    SpaceUtil.addOrUpdateServiceOrgMember(zid, zuid, cond ? zohoCreatorBean.isSuperAdmin(zuid) ? 102 : 101 : 100, null, true, cond);
                }
                if (!skip_departments) {
                    CreatorUser creatorUser = CreatorIAMUtil.getCurrentUser();
                    Long loginZuid = creatorUser != null ? creatorUser.getZuid() : 0l;
                    // Existing shares are cleared before departments are applied: when
                    // filter_currentuser is given and the logged-in user is neither super admin
                    // nor, on C6, an account administrator, only the apps handled by
                    // ShareUtil.removeAccessibleApp for userId are cleared; otherwise all of the
                    // member's shares go.
                    if (filter_currentuser != null && !zohoCreatorBean.isSuperAdmin(loginZuid) && !(isC6Account && zohoCreatorBean.isAccountAdministrator(zohoCreatorBean.getUserIdFromZuid(loginZuid)))) {
                        ShareUtil.removeAccessibleApp(userId, zid, currentUserId);
                    } else {
                        ShareUtil.removeUserShare(Long.toString(zid), currentUserId, null);
                    }
                    if (isC6Account) {
                        EditModePermissionUtil.removeEditModeUserPermissions(zid, currentUserId);
                    }
                    if(departments != null){
                        Long departmemberId = null;
                        Long profileId = null;
                        Long roleId = null;
                        String status = null;
                        boolean isDeveloper =  false;
                        boolean isStagingEnabled = false;
                        JSONArray stages = null;
                        // An exception on one department that is not a ZohoOneException is logged
                        // and the next department follows; a ZohoOneException leaves the loop and
                        // ends the whole call with false.
                        for(int i =0; i <departments.length(); i++){
                            try {
                                JSONObject departmemberObj = departments.optJSONObject(i);
                                // department_id is read with getLong, while profile and role ids
                                // are parsed from their text, so those two may arrive as strings.
                                departmemberId = departmemberObj != null && departmemberObj.has("department_id") ? departmemberObj.getLong("department_id") : null;
                                profileId = departmemberObj != null && departmemberObj.has("profile_id") ? Long.parseLong(departmemberObj.get("profile_id").toString()) : null;
                                roleId = departmemberObj != null && departmemberObj.has("role_id") ? Long.parseLong(departmemberObj.get("role_id").toString()) : null;
                                // is_active is compared as text, so true and "true" give Active
                                // and anything else gives InActive; without the key status is null
                                // and no status is written.
                                status = departmemberObj != null && departmemberObj.has("is_active") ? "true".equals(departmemberObj.get("is_active").toString()) ? "Active" : "InActive" : null;
                                isDeveloper = departmemberObj != null && departmemberObj.has("is_developer") ? (boolean) departmemberObj.get("is_developer") : false;
                                // Stages are applied only on C6 accounts when is_staging_enabled
                                // is true and stages are present, and this happens before the
                                // permission and owner checks below.
                                isStagingEnabled = isC6Account && departmemberObj != null && departmemberObj.has("is_staging_enabled") ? (boolean) departmemberObj.get("is_staging_enabled") : false;
                                if (isStagingEnabled) {
                                    stages = departmemberObj != null && departmemberObj.has("stages") ? departmemberObj.getJSONArray("stages") : null;
                                    if (stages != null) {
                                        ShareSettingsUtil.updateStagingPermission(zid, departmemberId, currentUserId, stages, zuid, null);
                                    }
                                }
                                // addDepartment is true without a filtering user (userId 0); with
                                // one, that user must be an active app user who is administrator
                                // or developer of the app, or the app's owner, and a null userId
                                // gives false.
                                Boolean addDepartment = !(userId == 0) ?
                                        userId != null ?
                                                (zohoCreatorBean.isActiveAppUser(departmemberId, userId) &&
                                                        zohoCreatorBean.isAdministratorOrDeveloper(departmemberId, userId)) || userId.equals(appOwnersMap.get(zohoCreatorBean.getApplicationLinkName(departmemberId))) : false : true;
                                // The application owner is left unchanged
                                if(currentUserId.equals(appOwnersMap.get(zohoCreatorBean.getApplicationLinkName(departmemberId)))){
                                    continue;
                                }
                                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. departmemberId - {0} & addDepartment - {1}",new Object[]{departmemberId,addDepartment});
                                if(addDepartment){
                                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. zid - {0} & zuid - {1} & currentUserId - {2} & departmemberId - {3} & profileId - {4} & roleId - {5}",new Object[]{zid,zuid,currentUserId,departmemberId, profileId,roleId});
                                    if(departmemberId != null){
                                        ZCApplication app = zohoCreatorBean.getZCApplication(departmemberId);
                                        // A department whose app has a migration under way stops
                                        // the call with UNSUPPORTED_OPERATION.
                                        if(zohoCreatorBean.isMigrationInitiated(departmemberId)){
                                            throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION, "Migration Initiated! Cant add user to app "+app.getApplicationDisplayName());
                                        }
                                        // With domain restriction on, every member email in this
                                        // call, not only this member's, is compared with the super
                                        // admin's email domain, and a single mismatch stops the
                                        // call with CONFLICT_MEMBER.
                                        if (app.isDomainRestrictionEnabled() && (SpaceUtil.isC6Account(zid) || AuthUtil.isDomainRestrictionFeatureAllowedForAccount(String.valueOf(zid)))) {
                                            List<String> enteredEmails = new ArrayList<>();
                                            zuidVsEmailMap.values().forEach(eachUser -> enteredEmails.add(eachUser.getPrimaryEmail()));
                                            String[] enteredEmailsList = enteredEmails.toArray(new String[enteredEmails.size()]);
                                            String adminDomain = AuthUtil.getDomainName(zohoCreatorBean.getSuperAdminEmail());
                                            List<String> mismatchEmails = AuthUtil.getMismatchDomainEmails(enteredEmailsList, adminDomain);
                                            if(!mismatchEmails.isEmpty()){
                                                throw new ZohoOneException(ZohoOneException.ErrorCode.CONFLICT_MEMBER, "Domain Restriction Enabled! Cant add  - "+ mismatchEmails);
                                            }
                                        }
                                        // Developers go through
                                        // ZohoOneCreatorUtil.addZohoDeveloper only for apps
                                        // without environments; for apps with environments, or
                                        // non-developers, a MyAppUsers row is written, and only
                                        // when both profile_id and role_id are given.
                                        if(isDeveloper && !zohoCreatorBean.isEnvironmentEnabledForApp(departmemberId))  {
                                            ZohoOneCreatorUtil.addZohoDeveloper(zid, departmemberId, user, zuid, status);
                                            if(!zohoCreatorBean.isSuperAdmin(zuid)){
                                                // A developer who is not the super admin becomes
                                                // role 100 on C6 and 101 elsewhere.
                                                SpaceUtil.addOrUpdateServiceOrgMember(zid, zuid, isC6Account ? 100 : 101, status);
                                            }
                                        } else if (profileId != null && roleId != null) {
                                            Criteria criteria = new Criteria(new Column("MyAppUsers", "APPLICATION_ID"), departmemberId, 0);
                                            criteria = criteria.and(new Column("MyAppUsers", "USER_ID"), currentUserId, 0);
                                            DataObject dob = pers.get("MyAppUsers", criteria);
                                            Criteria crit = new Criteria(new Column("MyAppUsers", "USER_ID"), currentUserId, 0);
                                            Row row = dob.getRow("MyAppUsers", crit);
                                            // A new MyAppUsers row falls back to the app's first
                                            // profile and first role when the given ids do not
                                            // belong to the app, so an unknown id still produces a
                                            // membership.
                                            if (row == null) {
                                                row = new Row("MyAppUsers");
                                                row.set("USER_ID", currentUserId);
                                                row.set("APPLICATION_ID", departmemberId);
                                                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateMembers. getProfileEntity - {0} & departmemberId - {1} & profileId - {2}", new Object[]{zohoCreatorBean.getProfileEntity(departmemberId, profileId), departmemberId, profileId});
                                                if (profileId != null && zohoCreatorBean.getProfileEntity(departmemberId, profileId) != null) {
                                                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. Profile SET - " + profileId);
                                                    row.set("PROFILE_ID", profileId);
                                                } else {
                                                    Iterator<Profiles> profiles = zohoCreatorBean.getProfileEntities(departmemberId);
                                                    if (profiles.hasNext()) {
                                                        Profiles profile = profiles.next();
                                                        row.set("PROFILE_ID", profile.getProfileId());
                                                        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers NEW INSERTION with INVALID PROFILEID. usedProfileId - {0}", new Object[]{profile.getProfileId()});
                                                    }
                                                }
                                                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateMembers. getRoleEntity - " + zohoCreatorBean.getRoleEntity(departmemberId, roleId) + " & departmemberId - " + departmemberId + " & roleId - " + roleId);
                                                if (roleId != null && zohoCreatorBean.getRoleEntity(departmemberId, roleId) != null) {
                                                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. Role SET - {0}", new Object[]{roleId});
                                                    row.set("ROLE_ID", roleId);
                                                } else {
                                                    Iterator<Roles> roles = zohoCreatorBean.getRoleEntities(departmemberId);
                                                    if (roles.hasNext()) {
                                                        Roles role = roles.next();
                                                        row.set("ROLE_ID", role.getRoleId());
                                                        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers NEW INSERTION with INVALID ROLEID. usedRoleId - {0}", new Object[]{role.getRoleId()});
                                                    }
                                                }
                                                if (status != null) {
                                                    row.set("STATUS", status);
                                                }
                                                dob.addRow(row);
                                                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. Add new MyAppUser entry! :: row - {0}", new Object[]{row});
                                            } else {

                                                // An existing row keeps its profile or role when the
                                                // new id does not belong to the app.
                                                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. Existing MyAppUser entry! :: row - {0}", new Object[]{row});
                                                row.set("USER_ID", currentUserId);
                                                row.set("APPLICATION_ID", departmemberId);
                                                if (profileId != null) {
                                                    if (zohoCreatorBean.getProfileEntity(departmemberId, profileId) != null) {
                                                        row.set("PROFILE_ID", profileId);
                                                    }
                                                }
                                                if (roleId != null) {
                                                    if (zohoCreatorBean.getRoleEntity(departmemberId, roleId) != null) {
                                                        row.set("ROLE_ID", roleId);
                                                    }
                                                }
                                                if (status != null) {
                                                    row.set("STATUS", status);
                                                }
                                                dob.updateRow(row);
                                                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. Update MyAppUser entry! :: row - {0}", new Object[]{row});
                                            }
                                            pers.update(dob);
                                            // The application is shared by ZUID only when the ZUID
                                            // is nonzero.
                                            if (zuid != 0) {
                                                SharedApplicationsApi.getInstance().insertApplicationForZohoUser(zuid, departmemberId);
                                            }
                                            // Service-org role follows the profile name:
                                            // Administrator gives 101, Developer gives 100 on C6
                                            // and 101 elsewhere, and other profiles leave the
                                            // membership as it is.
                                            if (departmemberId != null && profileId != null && ("Administrator".equals(zohoCreatorBean.getProfileEntity(departmemberId, profileId).getName()) || "Developer".equals(zohoCreatorBean.getProfileEntity(departmemberId, profileId).getName()))) {
                                                if (isC6Account && "Developer".equals(zohoCreatorBean.getProfileEntity(departmemberId, profileId).getName())) {
                                                    SpaceUtil.addOrUpdateServiceOrgMember(zid, zuid, 100, null, true, true);
                                                } else {
                                                    SpaceUtil.addOrUpdateServiceOrgMember(zid, zuid, 101, null, true, true);
                                                }
                                            }
                                        }
                                    }
                                }else if(!skip_no_permission){
                                    // When the filtering user may not change this department, the
                                    // call fails with UNAUTHORIZED unless skip_no_permission was
                                    // sent as true.
                                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers :: zid - {0} & UNAUTHORIZED member updation exception!",new Object[] {zid});
                                    throw new ZohoOneException(ZohoOneException.ErrorCode.UNAUTHORIZED);
                                }
                            }catch (Exception ex) {
                                if(ex instanceof ZohoOneException){
                                    throw (ZohoOneException) ex;
                                }
                                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers :: Exception - ", ex);
                            }
                        }
                        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers :: zid - {0} & Departments received!",new Object[] {zid});
                    }else{
                        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers :: zid - {0} & No Departments received!",new Object[] {zid});
                    }
                }
            }
            return true;
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: updateMembers - ",ex);
            return false;
        }
    }

    /**
     * Adds or updates a member known only by email, as an invitation, and applies the permission
     * and department rules of updateMembers to that one member. The email is required, and a
     * secondary email of an existing IAM user is refused. It differs from updateMembers in that a
     * new row is INVITED, a ZUID is stored only on C6 accounts, no seat check fails the call, and
     * service-org membership is not updated. ZohoOneExceptions are rethrown; other errors give
     * false.
     */
    public boolean updatePendingMember(ZohoOneURI zohoOneURI, long zid, String firstName, String lastName, String emailId, ZohoOneAccountMember member, JSONObject params) throws ZohoOneException
    {
    	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember IN. "
    			+ "zid - {0} & firstName - {1,e} & lastName - {2,e} & emailId - {3,e} & member - {4,e} & params - {5}",
    						new Object[]{zid, firstName, lastName, emailId, member, params});
        try
        {
            if (!ZohoOneCreatorUtil.isValidWorkSpace(zid))
            {
                throw new ZohoOneException(ErrorCode.UNSUPPORTED_OPERATION);
            }
            ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
            Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
            long totalUsersCount = UpdatePlanImpl.getInstance(Long.toString(zid)).getMaxLimit(Limit.USERS);

            if( (emailId == null) || (emailId.isEmpty()) )
            {
            	throw new ZohoOneException(ErrorCode.INVALID_REQUST_DATA);
            }
            
            // user is null for an email with no IAM account; then no secondary emails are
            // collected and the ZUID stays 0.
            CreatorUser user = CreatorIAMUtil.getUserByEmailId(emailId);
            Set<String> secondaryEmailSet = new HashSet<String>();
            if(user != null)
			{
            	// getEmailIds() is split on commas and the primary email removed, leaving only
            	// secondary addresses.
            	secondaryEmailSet.addAll(Arrays.asList(user.getEmailIds().split(",")));
            	secondaryEmailSet.remove(user.getPrimaryEmail());
            	
            	Locale locale = AppCreatorUtil.getLocale(CreatorIAMUtil.getCurrentRequest());
				// An email that is one of the user's secondary addresses is refused with
				// UNSUPPORTED_OPERATION and the two localized messages joined by a newline.
				if( !secondaryEmailSet.isEmpty() && secondaryEmailSet.contains(emailId) )
				{
					throw new ZohoOneException(ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage(AppCreatorUtil.getMessage(locale, "zc.settings.addingsecndrymailfailmsg")+"\n"+AppCreatorUtil.getMessage(locale, "zc.settings.sharingtosecndrymailsuggestmsg"));
				}
			}

            
            long activeUserCount = zohoCreatorBean.getActiveUsersCount().intValue();
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember :: zid - {0} & totalUsersCount - {1} & activeUserCount - {2}", new Object[]{zid, totalUsersCount, activeUserCount});
   
            Long filter_currentuser = params!=null && params.has("filter_currentuser")?Long.parseLong(params.get("filter_currentuser").toString()):null;
            Map<String, Long> appOwnersMap = zohoCreatorBean.getAppOwnersMap();
            Long userId = filter_currentuser!=null ? zohoCreatorBean.getUserIdFromZuid(filter_currentuser).longValue():0L;
            Boolean skip_no_permission = params!=null && params.has("skip_no_permission")?(Boolean) params.getBoolean("skip_no_permission"):null;
            boolean skip_departments = params!=null && params.has("skip_departments")?params.getBoolean("skip_departments"):false;
            JSONArray departments = member.getDepartments();
            JSONObject permission = (JSONObject) member.getProperty("permission");
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. zid - {0} & filter_currentuser - {1} & skip_no_permission - {2} & departments - {3} & permission - {4}", new Object[]{zid, filter_currentuser, skip_no_permission, departments, permission});
            boolean isC6Account = SpaceUtil.isC6Account(zid);

            Long userIdForEmail = zohoCreatorBean.getUserIdFromEmailId(emailId);
            Long zuid = 0L;
            // The ZUID is stored on the row and used for shared workspaces only on C6 accounts;
            // elsewhere it stays 0, the value getAccountInfo uses to find pending users.
            if(isC6Account)
            {
    			zuid = user != null ? user.getZuid() : 0L;
            }

            // Fall back to a user registered under one of the secondary email addresses
            if(userIdForEmail == null)
			{
    			for(String email : secondaryEmailSet)
    			{
    				userIdForEmail = zohoCreatorBean.getUserIdFromEmailId(email);
    				if(userIdForEmail != null)
    				{
    					break;
    				}
    			}

			}

            // A new row is INVITED with the email as its user name; it is InActive when one more
            // active user would pass a finite limit, yet the call still succeeds.
            if(userIdForEmail == null)
			{
    			Row row = new Row("MyUsers");
				row.set("EMAIL_ID", emailId);
				row.set("TEMP_EMAIL_ID", emailId);
				row.set("USER_NAME", emailId);
				row.set("FIRST_NAME", firstName);
				row.set("LAST_NAME", lastName);
				row.set("ZUID", zuid);
				row.set("CONFIRMATION_STATUS", "INVITED");
				row.set("REGISTRY_ID", zohoCreatorBean.getUserRegistryId());
				row.set("ZC_ACCOUNT_ID", zohoCreatorBean.getAccountId());
				row.set("CREATED_DATETIME", System.currentTimeMillis()) ;
				if (totalUsersCount != -1 && activeUserCount + 1 > totalUsersCount)
				{
					row.set("STATUS", "InActive");
				}
				else
				{
					row.set("STATUS", "Active");	
				}
				row.set("ROLE", "4"); 
				
				DataObject dobj = DataAccess.constructDataObject();
				dobj.addRow(row);
				pers.add(dobj);

				userIdForEmail = (Long) row.get("USER_ID");
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. (userIdForZuid == null) added the new user! :: userIdForEmail - {0}", userIdForEmail);
			}
			else
			{
				// An existing row, possibly found through a secondary email, is rewritten to the
				// given email and names. A C6 account not associated with Zoho One reactivates it;
				// elsewhere only a Deleted row is revived, under the same seat rule as a new row.
				Criteria myUsersCriteria = ZCCriteria.get(new Column("MyUsers", "USER_ID"), (Object) userIdForEmail, 0);
				DataObject dobj = pers.get("MyUsers", myUsersCriteria);
				if (!dobj.isEmpty())
				{
					Row myUsersRow = dobj.getRow("MyUsers");
						String status = (String) myUsersRow.get("STATUS");
						myUsersRow.set("EMAIL_ID", emailId);
						myUsersRow.set("TEMP_EMAIL_ID", emailId);
						myUsersRow.set("FIRST_NAME", firstName);
						myUsersRow.set("LAST_NAME", lastName);
						if( isC6Account && (!SpaceUtil.isZohoOneAssociatedC6Account(zid)) )
						{
							myUsersRow.set("STATUS", "Active");
						}
						else if ("Deleted".equals(status))
						{
							if (totalUsersCount != -1 && activeUserCount + 1 > totalUsersCount)
							{
								myUsersRow.set("STATUS", "InActive");
							}
							else
							{
								myUsersRow.set("STATUS", "Active");
							}
						}
						dobj.updateRow(myUsersRow);
						pers.update(dobj);
				}

			}
            
            SharedWorkspacesApi sharedWorkSpaceApi = SharedWorkspacesApi.getInstance();
            // On C6 the workspace is shared by ZUID when that ZUID has a default workspace and by
            // email otherwise; non-C6 accounts share by email.
            if(isC6Account)
            {
            	Long defWorkSpace = SpaceUtil.getDefaultWorkspace(zuid);
	            if(defWorkSpace != null)
				{
					sharedWorkSpaceApi.insertWorkspaceForZohoUser(zuid,zid);
				}
				else
				{
					sharedWorkSpaceApi.insertWorkspaceForNonZohoUser(emailId,zid);
				}
            }
			else
			{
				sharedWorkSpaceApi.insertWorkspaceForNonZohoUser(emailId,zid);
			}
            
            // Same permission rules as updateMembers: the hex string replaces any stored value,
            // and a C6 is_administrator grant also sets skip_departments.
            if (permission != null)
            {
                int permissionVal = 0;
                if(isC6Account)
                {
                	if(permission.has("is_administrator") && permission.getBoolean("is_administrator"))
                	{
                		permissionVal = ProfileConstants.ALL_PERMISSIONS;
    			    	ShareUtil.removeUserShare(Long.toString(zid), userIdForEmail, null);
    			    	EditModePermissionUtil.removeEditModeUserPermissions(zid, userIdForEmail);
    			    	ShareSettingsUtil.updateAppAdminPermissions(zid, userIdForEmail, true);
    			    	skip_departments = true;
                	}

                }
                else
                {
                	if (permission.getBoolean("create_application"))
                    {
                		permissionVal |= ProfileConstants.CREATE_APP.intValue();
                    }
                	if (permission.getBoolean("account_setup"))
                    {
                		permissionVal |= ProfileConstants.MANAGE_USERS.intValue();
                    }
                	if (permission.getBoolean("subscription"))
                    {
                		permissionVal |= ProfileConstants.SUBSCRIPTION.intValue();
                    }
                }
                
                String permissions = Integer.toHexString(permissionVal);

                DataObject dob = pers.get("User_Permissions", new Criteria(new Column("User_Permissions", "USER_ID"), (Object) userIdForEmail, 0));
                Row row = dob.getRow("User_Permissions");
                if(row == null)
                {
                    row = new Row("User_Permissions");
                    row.set("USER_ID", userIdForEmail);
                    row.set("PERMISSIONS", permissions);
                    dob.addRow(row);
                }
                else
                {
                    row.set("PERMISSIONS", permissions);
                    dob.updateRow(row);
                }
                pers.update(dob);
            }
            
            if(!skip_departments)
			{
            	CreatorUser creatorUser = CreatorIAMUtil.getCurrentUser();
            	Long loginZuid =  creatorUser != null ? creatorUser.getZuid() : 0L;
            	// Same share-clearing rule as updateMembers with the negation spread out:
            	// !isC6Account || !isAccountAdministrator equals !(isC6Account &&
            	// isAccountAdministrator).
            	if( (filter_currentuser != null) && (!zohoCreatorBean.isSuperAdmin(loginZuid)) && (!isC6Account || !zohoCreatorBean.isAccountAdministrator(zohoCreatorBean.getUserIdFromZuid(loginZuid))) )
        		{
        			ShareUtil.removeAccessibleApp(userId,zid,userIdForEmail);
        				
        		}
        		else
        		{
        			ShareUtil.removeUserShare(Long.toString(zid), userIdForEmail, null);
        		} 
        		if(isC6Account)
        		{
        			EditModePermissionUtil.removeEditModeUserPermissions(zid, userIdForEmail);
        		}
        		
	            if (departments != null)
	            {
	                Long departmemberId = null;
	                Long profileId = null;
                	Long roleId = null;
                	String status = null;
                	boolean isDeveloper = false;
                	boolean isStagingEnabled = false;
                	JSONArray stages = null;
	                for (int i = 0; i < departments.length(); i++)
	                {
	                    // Unlike updateMembers, departments are not wrapped in a per-entry catch,
	                    // so any exception here ends the whole call.
	                    JSONObject departmemberObj = (JSONObject) departments.optJSONObject(i);
	                    departmemberId = departmemberObj!=null && departmemberObj.has("department_id")?Long.parseLong(departmemberObj.get("department_id").toString()):null;
	    				profileId = departmemberObj!=null && departmemberObj.has("profile_id")?Long.parseLong(departmemberObj.get("profile_id").toString()):null;
	    				roleId = departmemberObj!=null && departmemberObj.has("role_id")?Long.parseLong(departmemberObj.get("role_id").toString()):null;
						status = departmemberObj!=null && departmemberObj.has("is_active")?("true".equals(departmemberObj.get("is_active").toString())?"Active":"InActive"):null;
	                    isDeveloper = departmemberObj!=null && departmemberObj.has("is_developer")?((Boolean) departmemberObj.get("is_developer")):false;
	                    isStagingEnabled = isC6Account && departmemberObj!=null && departmemberObj.has("is_staging_enabled")?((Boolean) departmemberObj.get("is_staging_enabled")):false;
	                    if(isStagingEnabled)
						{
	                    	stages = departmemberObj!=null && departmemberObj.has("stages") ? departmemberObj.getJSONArray("stages") : null;
	                    	if(stages != null)
	                    	{
	                    		// Staging permission is passed the email instead of a ZUID in this
	                    		// method.
	                    		ShareSettingsUtil.updateStagingPermission(zid, departmemberId, userIdForEmail, stages, null, emailId);
	                    	}	
						}
	                    
	                    boolean addDepartment = false;
	    				// && binds tighter than ||, so the test reads: no filtering user, or a
	    				// filtering user who is an active administrator or developer of the app,
	    				// or who owns it.
	    				if(userId == 0 || (userId != null && (zohoCreatorBean.isActiveAppUser(departmemberId, userId) && (zohoCreatorBean.isAdministratorOrDeveloper(departmemberId, userId)) || appOwnersMap.get(zohoCreatorBean.getApplicationLinkName(departmemberId)).equals(userId) ) ) )
	    				{
	    					addDepartment = true;
	    				}
	    				
	    				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. departmemberId - {0} & addDepartment - {1}", new Object[]{departmemberId, addDepartment});
	    				if(addDepartment)
	    				{
	    					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. zid - {0} & userIdForEmail - {1} & departmemberId - {2} & profileId - {3} & roleId - {4}", new Object[]{zid, userIdForEmail, departmemberId, profileId, roleId});
	    				
		                    if(departmemberId != null)
							{
		                    	ZCApplication app = zohoCreatorBean.getZCApplication(departmemberId);
		                    	
		                    	if(zohoCreatorBean.isMigrationInitiated(departmemberId))
				    			{
		                    		throw new ZohoOneException(ErrorCode.UNSUPPORTED_OPERATION, "Migration Initiated! Cant add user to app " +app.getApplicationDisplayName());
				    			}

		                    	if(app.isDomainRestrictionEnabled() && (SpaceUtil.isC6Account(zid) || AuthUtil.isDomainRestrictionFeatureAllowedForAccount(String.valueOf(zid))) )
		    		    		{
		    		    			// Domain restriction checks only this member's email against
		    		    			// the super admin's domain.
		    		    			String[] enteredEmailsList = new String[]{emailId};
		    		    			String adminDomain = AuthUtil.getDomainName(zohoCreatorBean.getSuperAdminEmail());
		    		    			List<String> mismatchEmails = AuthUtil.getMismatchDomainEmails(enteredEmailsList,adminDomain);
		    		    			if(!mismatchEmails.isEmpty())
		    		    			{
		    		    				throw new ZohoOneException(ErrorCode.CONFLICT_MEMBER, "Domain Restriction Enabled!. Cant add - "+emailId);
		    		    			}
		    		    		}
		                    	
		                    	if( isDeveloper && (!zohoCreatorBean.isEnvironmentEnabledForApp(departmemberId)) )
		                    	{
		                    		// Developers of apps without environments are recorded by
		                    		// email through addPendingDeveloper, with the department's
		                    		// status.
		                    		ZohoOneCreatorUtil.addPendingDeveloper(zid, departmemberId, emailId, status);
		                    	}
			                    else
			                    {
			                    	// As in updateMembers, a MyAppUsers row needs both profile_id
			                    	// and role_id; ids that do not belong to the app fall back to
			                    	// the first profile and role for a new row and are ignored for
			                    	// an existing one.
			                    	if(profileId != null && roleId != null)
									{
					                    Criteria criteria = new Criteria(new Column("MyAppUsers", "APPLICATION_ID"), departmemberId, 0);
			                            criteria = criteria.and(new Column("MyAppUsers", "USER_ID"), userIdForEmail, 0);
			                            DataObject dob = pers.get("MyAppUsers", criteria);
			                            Criteria crit = new Criteria(new Column("MyAppUsers", "USER_ID"), (Object) userIdForEmail, 0);
			                            Row row = dob.getRow("MyAppUsers", crit);
			                            if (row == null)
			                            {
			                                row = new Row("MyAppUsers");
			                                row.set("USER_ID", userIdForEmail);
			                                row.set("APPLICATION_ID", departmemberId);
			                                
			                                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. getProfileEntity - {0} & departmemberId - {1} & profileId - {2}", new Object[]{zohoCreatorBean.getProfileEntity(departmemberId, profileId), departmemberId, profileId});
											if(profileId != null && zohoCreatorBean.getProfileEntity(departmemberId,profileId) != null)
											{
		                                		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. Profile SET - {0}", new Object[]{profileId});
												row.set("PROFILE_ID",profileId);
		                                	}
											else
											{
												Iterator<Profiles> profiles = zohoCreatorBean.getProfileEntities(departmemberId);
												if(profiles.hasNext())
												{
													Profiles profile = profiles.next();
													row.set("PROFILE_ID", profile.getProfileId());
													LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember NEW INSERTION with INVALID PROFILEID. usedProfileId - {0}", new Object[]{profile.getProfileId()});
												}
											}
											
											LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. getRoleEntity - {0} & departmemberId - {1} & roleId - {2}", new Object[]{zohoCreatorBean.getRoleEntity(departmemberId, roleId), departmemberId, roleId});
											if(roleId != null && zohoCreatorBean.getRoleEntity(departmemberId,roleId) != null)
		                                	{
		                                		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. Role SET - {0}", new Object[]{roleId});
												row.set("ROLE_ID",roleId);
		                                	}
											else
											{
												Iterator<Roles> roles = zohoCreatorBean.getRoleEntities(departmemberId);
												if(roles.hasNext())
												{
													Roles role = roles.next();
													row.set("ROLE_ID",role.getRoleId());
													LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember NEW INSERTION with INVALID ROLEID. usedRoleId - {0}", new Object[]{role.getRoleId()});
												}
											}
											if(status != null)
				    						{       		
				    							row.set("STATUS", status);
				    						}
			                                dob.addRow(row);
			                                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. Add new MyAppUser entry! :: row - {0}", new Object[]{row});
			                            }
			                            else
			                            {

			                            	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. Existing MyAppUser entry! :: row - {0}", new Object[]{row});
			                            	row.set("USER_ID", userIdForEmail);
			    							row.set("APPLICATION_ID", departmemberId);
			    							if(profileId != null && zohoCreatorBean.getProfileEntity(departmemberId,profileId) != null)
		                                	{
		                                		row.set("PROFILE_ID",profileId);
		                                	}
			                            	if(roleId != null && zohoCreatorBean.getRoleEntity(departmemberId,roleId) != null)
		                                	{
		                                		row.set("ROLE_ID",roleId);
		                                	}	
			                            	if(status != null)
				    						{       		
				    							row.set("STATUS", status);
				    						}
			                            	dob.updateRow(row);
			                            	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. Update MyAppUser entry! :: row - {0}", new Object[]{row});
			                            }
			                            pers.update(dob);
			    					}
			                    }
							}
	    				}
	    				else if(!skip_no_permission)
	    				{
	    					// Same UNAUTHORIZED rule as updateMembers, and here too the whole call
	    					// ends.
	    					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember :: zid - {0} & UNAUTHORIZED member updation exception!", zid);
	    					throw new ZohoOneException(ErrorCode.UNAUTHORIZED);
	    				}
	                    	
	    			}


	                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember :: zid - {0} & Departments received!", zid);
	            }
	            else
	            {
	                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember :: zid - {0} & No Departments received!", zid);
	            }
			}
            return true;
        }
        catch (Exception ex)
        {
            LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler Exception :: updatePendingMember - ", ex);
            if( ex instanceof ZohoOneException )
            {
                throw (ZohoOneException) ex;
            }
        }
        return false;
    }

	/**
	 * Describes each requested ZUID in input order: active state, service-org role, permissions
	 * and, on request, departments. A ZUID that is null, 0, without a MyUsers row or Deleted still
	 * gets an empty JSON object in its slot unless it belongs to the super admin, so list
	 * positions match the input. Only the "general" action fills the list; an invalid workspace
	 * gives one empty object. Errors are logged and whatever was built so far is returned.
	 */
	public List<JSONObject> getMembersInfo(ZohoOneURI zohoOneURI, long zid, String action, JSONObject params, Long[] zuids) throws ZohoOneException{
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by zuid IN. zid - {0} & action - {1} & zuids - {2} & params - {3}", new Object[]{zid, action, Arrays.toString(zuids), params});
		List<JSONObject> returnList = new ArrayList<>();
		switch(action) {
			case "general":
				try { 
					if(ZohoOneCreatorUtil.isValidWorkSpace(zid)){
						Boolean include_departments = params!=null && params.has("include_departments") ? params.getBoolean("include_departments") : null;
						Long filter_currentuser = params!=null && params.has("filter_currentuser") ? params.getLong("filter_currentuser") : null;

						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by zuid. zid - {0} & include_departments - {1} & filter_currentuser - {2}", new Object[]{zid, include_departments, filter_currentuser});
						ZohoCreatorBean zohoCreatorBean;
	                    zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));					
						List<WebApplication> myApps=zohoCreatorBean.getPersonalApps();
						
						// userId is 0 without filter_currentuser, which lets every department
						// through; a filtering ZUID with no row gives null, and then only
						// departments where the member has staging permission are shown.
						Long userId = filter_currentuser!=null ? zohoCreatorBean.getUserIdFromZuid(filter_currentuser) : 0;
						Map<String, Long> appOwnersMap = zohoCreatorBean.getAppOwnersMap();
						Map<Long, MyUsers> usersMap = zohoCreatorBean.getUsers();
						
						boolean isC6Account = SpaceUtil.isC6Account(zid);
						for(Long zuid : zuids) { 
							JSONObject zuidJSON = new JSONObject();
							Long userIdForZuid = (zuid !=null) ? zohoCreatorBean.getUserIdFromZuid(zuid) : null;
							Boolean isScopeAdmin = (zuid !=null) ? zohoCreatorBean.isSuperAdmin(zuid) : false;
							if(((zuid != null && zuid != 0) && (userIdForZuid != null && usersMap.containsKey(userIdForZuid) && (!"Deleted".equals(usersMap.get(userIdForZuid).getStatus())))) || isScopeAdmin) {
								zuidJSON.put("zuid", Long.toString(zuid));
								zuidJSON.put("is_active", zohoCreatorBean.isUserActive(zohoCreatorBean.getEmailFromZuid(zuid)));
								
								// iam_sorg_role is 2 for the service-org owner, 1 for a moderator
								// and 0 otherwise.
								int userRole = SpaceUtil.isServiceOrgOwner(zid, zuid) ? 2 : (SpaceUtil.isSoidModerator(zid, zuid, true, true) ? 1 : 0);
								zuidJSON.put("iam_sorg_role", userRole);

								Long currentUserId =  zohoCreatorBean.getUserIdFromZuid(zuid);
								
								JSONObject userPermissionInfo = new JSONObject();
								if(isC6Account) 
								{
									userPermissionInfo.put("is_administrator", zohoCreatorBean.isAccountAdministrator(userIdForZuid));
			                        zuidJSON.put("permission",userPermissionInfo);																
								}
								else 
								{								
									// Outside C6 the super admin reports every flag as true
									// whatever is stored.
									userPermissionInfo.put("create_application", isScopeAdmin || zohoCreatorBean.isCreateAppPermitted(zohoCreatorBean.getEmailFromZuid(zuid)));				
									userPermissionInfo.put("account_setup", isScopeAdmin || zohoCreatorBean.isSetupPermitted(currentUserId));
									userPermissionInfo.put("subscription", isScopeAdmin || zohoCreatorBean.isSubscriptionPermitted(currentUserId));
									zuidJSON.put("permission",userPermissionInfo);
								}
								if(include_departments != null && include_departments) {
									JSONArray departmentList = new JSONArray();								
									for(WebApplication app:myApps) {
										// Personal apps are scanned for memberships: an app counts
										// when the member is an app user or holds staging
										// permission on it.
										boolean isStagingEnabled = isC6Account && zohoCreatorBean.isEnvironmentEnabledForApp(app.getApplicationId());
										boolean hasStagingPermission = isStagingEnabled && ShareSettingsUtil.hasStagingPermission(zid, app.getApplicationId(), userIdForZuid);
										if(!zohoCreatorBean.isAppUser(app.getApplicationId(),userIdForZuid) && !hasStagingPermission) {
											continue;
										}
										
										boolean addDepartment = false;
										if(userId == 0 || hasStagingPermission || (userId != null && ((zohoCreatorBean.isActiveAppUser(app.getApplicationId(),userId) && zohoCreatorBean.isAdministratorOrDeveloper(app.getApplicationId(),userId)) || appOwnersMap.get(app.getLinkName()).equals(userId)))) {
											addDepartment = true;
										}
										LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by zuid - {0} & AppId - {1} & addDepartment - {2}", new Object[]{zuid, app.getApplicationId(), addDepartment});
										if(addDepartment) {
											Row row=OrgUtil.getMyAppUserRow(zid,app.getApplicationId(),currentUserId);
											JSONObject departmentInfo = new JSONObject();
											departmentInfo.put("department_id", app.getApplicationId());
											// Without a MyAppUsers row the department carries only
											// its id and staging fields.
											if(row != null) {
												departmentInfo.put("profile_id", (Long)row.get("PROFILE_ID"));
												if(!zohoCreatorBean.isDeveloper(app.getApplicationId(),userIdForZuid)) {
													departmentInfo.put("role_id", (Long)row.get("ROLE_ID"));
													departmentInfo.put("is_developer", false);
												}
												else {
													departmentInfo.put("is_developer", true);
												}
												int appPermission = 0;
												Long appId = app.getApplicationId();

												// app_permission is 2 for an app administrator and 1
												// for a developer; with staging on, developer rights
												// are read from the development app given by
												// getDevelopmentAppId.
												if(zohoCreatorBean.isAdministrator(appId,userIdForZuid)) {
													appPermission = 2;
												} else {
													appId = isStagingEnabled ? zohoCreatorBean.getDevelopmentAppId(appId) : appId;
													LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler {0}", new Object[]{appId});
													if(zohoCreatorBean.isDeveloper(appId,userIdForZuid)) {
														appPermission = 1;
													}
												}
												departmentInfo.put("app_permission", appPermission);
												departmentInfo.put("is_active", "Active".equals((String)row.get("STATUS")));
											}
											departmentInfo.put("is_staging_enabled", isStagingEnabled);
											if(isStagingEnabled) {
												Map<String, String> envLinkNames = zohoCreatorBean.getEnvironmentNamesMap(app.getApplicationId());
												Map<String, Long> envAppId = zohoCreatorBean.getEnvironmentIdMap(app.getApplicationId());
												JSONArray stagesArray = new JSONArray();
												// Each environment becomes a stage whose can_access
												// is developer rights on that environment's app and
												// whose can_publish is checked against the next
												// environment's app.
												for (Map.Entry<String, String> environment : envLinkNames.entrySet()) {
													JSONObject stageJSON = new JSONObject();
													Long appId = envAppId.get(environment.getKey());
													stageJSON.put("stage_display_name", environment.getValue());
													stageJSON.put("stage_link_name", environment.getKey());
													stageJSON.put("can_access", zohoCreatorBean.isDeveloper(appId, userIdForZuid));
													Long nextAppId = zohoCreatorBean.getNextEnvironmentApp(appId);
													stageJSON.put("can_publish", EditModePermissionUtil.isPublishEnabled(zid, nextAppId, userIdForZuid));
													stagesArray.put(stageJSON);
												}
												departmentInfo.put("stages", stagesArray);
											}
											departmentList.put(departmentInfo);
										}
									}
									zuidJSON.put("departments", departmentList);
								}
								returnList.add(zuidJSON);
							}
							else {
								returnList.add(zuidJSON);
							}
						}
					} else {
						returnList.add(new JSONObject());
					}
				} 
				catch(Exception ex) {
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getMembersInfo by zuid :: action - MemberAction.GENERAL :: zid - "+zid+". Exception - "+ex.getMessage(), ex);
				}
				break;
		}
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by zuid :: returnList - {0}", new Object[]{returnList.toString()});
		return returnList;
	}

	/**
	 * Email-keyed twin of the ZUID variant, with these differences: the bean is looked up as
	 * "ZohoCreatorBean", entries carry email_id, a member without an IAM account gets 1 or 0 from
	 * the moderator check by user id, departments are skipped for account administrators, and no
	 * app_permission is reported.
	 */
	public List<JSONObject> getMembersInfo(ZohoOneURI zohoOneURI, long zid, String action, JSONObject params, String[] emailIds) throws ZohoOneException{
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by email id IN. zid - {0} & action - {1} & emailIds - {2,e} & params - {3}", new Object[]{zid, action, Arrays.toString(emailIds), params});
		List<JSONObject> returnList = new ArrayList<>();
		switch(action) {		
			case "general":
				try { 
					if(ZohoOneCreatorUtil.isValidWorkSpace(zid)){
						Boolean include_departments = params!=null && params.has("include_departments") ? params.getBoolean("include_departments") : null;
						Long filter_currentuser = params!=null && params.has("filter_currentuser") ? params.getLong("filter_currentuser") : null;

						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by email id. zid - {0} & include_departments - {1} & filter_currentuser - {2}", new Object[]{zid, include_departments, filter_currentuser});
						ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean", Long.toString(zid));
						List<WebApplication> myApps=zohoCreatorBean.getPersonalApps();
						Long userId = filter_currentuser!=null ? zohoCreatorBean.getUserIdFromZuid(filter_currentuser) : 0;
						Map<String, Long> appOwnersMap = zohoCreatorBean.getAppOwnersMap();
						Map<Long, MyUsers> usersMap = zohoCreatorBean.getUsers();
						CreatorUser user = null;
						
						boolean isC6Account = SpaceUtil.isC6Account(zid);
						for(String email : emailIds) { 
							JSONObject zuidJSON = new JSONObject();
							// An email without a non-Deleted MyUsers row, unless it is the super
							// admin's, still gets an empty object in its slot.
							Long currentUserId = zohoCreatorBean.getUserIdFromEmailId(email);
							boolean isScopeAdmin = (email !=null) ? zohoCreatorBean.isSuperAdmin(email) : false;
							if(((currentUserId != null && usersMap.containsKey(currentUserId) && (!"Deleted".equals(usersMap.get(currentUserId).getStatus()))) || isScopeAdmin)) {
								user = CreatorIAMUtil.getUserByEmailId(email);
								Long zuid = user != null ? user.getZuid() : null;
								zuidJSON.put("email_id", email);
								zuidJSON.put("is_active", zohoCreatorBean.isUserActive(email));
								
								// Without a ZUID the owner check is skipped, so the role can only
								// be 1 or 0.
								int userRole = (zuid != null) ? (SpaceUtil.isServiceOrgOwner(zid, zuid) ? 2 : (SpaceUtil.isSoidModerator(zid, zuid, true, true) ? 1 : 0)) : (SpaceUtil.isSoidModeratorByUserId(zid, currentUserId, true, true) ? 1 : 0);
								zuidJSON.put("iam_sorg_role", userRole);

								JSONObject userPermissionInfo = new JSONObject();	
								if(isC6Account) 
								{
									userPermissionInfo.put("is_administrator", zohoCreatorBean.isAccountAdministrator(currentUserId));
									zuidJSON.put("permission",userPermissionInfo);																
								}
								else 
								{
									userPermissionInfo.put("create_application", isScopeAdmin || zohoCreatorBean.isCreateAppPermitted(email));				
									userPermissionInfo.put("account_setup", isScopeAdmin || zohoCreatorBean.isSetupPermitted(currentUserId));
									userPermissionInfo.put("subscription", isScopeAdmin || zohoCreatorBean.isSubscriptionPermitted(currentUserId));
									zuidJSON.put("permission",userPermissionInfo); 
								}

								if(include_departments != null && include_departments && !zohoCreatorBean.isAccountAdministrator(currentUserId)) {
									Long userIdForEmail = (email !=null) ? zohoCreatorBean.getUserIdFromEmailId(email) : null;
									JSONArray departmentList = new JSONArray();								
									for(WebApplication app:myApps) {
										boolean isStagingEnabled = isC6Account && zohoCreatorBean.isEnvironmentEnabledForApp(app.getApplicationId());
										boolean hasStagingPermission = isStagingEnabled && ShareSettingsUtil.hasStagingPermission(zid, app.getApplicationId(), userIdForEmail);
										if(!zohoCreatorBean.isAppUser(app.getApplicationId(),userIdForEmail) && !hasStagingPermission) {
											continue;
										}
										
										boolean addDepartment = false;
										if(userId == 0 || hasStagingPermission || (userId != null && ((zohoCreatorBean.isActiveAppUser(app.getApplicationId(),userId) && zohoCreatorBean.isAdministratorOrDeveloper(app.getApplicationId(),userId)) || appOwnersMap.get(app.getLinkName()).equals(userId)))) {
											addDepartment = true;
										}
										LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by email id. email - {0,e} & AppId - {1} & addDepartment - {2}", new Object[]{email, app.getApplicationId(), addDepartment});
										if(addDepartment) {
											Row row=OrgUtil.getMyAppUserRow(zid,app.getApplicationId(),currentUserId);
											JSONObject departmentInfo = new JSONObject();
											departmentInfo.put("department_id", app.getApplicationId());
											if(row != null) {
												departmentInfo.put("profile_id", (Long)row.get("PROFILE_ID"));
												if(!zohoCreatorBean.isDeveloper(app.getApplicationId(),userIdForEmail)) {
													departmentInfo.put("role_id", (Long)row.get("ROLE_ID"));
													departmentInfo.put("is_developer", false);
												}
												else {
													departmentInfo.put("is_developer", true);
												}
												departmentInfo.put("is_active", "Active".equals((String)row.get("STATUS")));
											}
											departmentInfo.put("is_staging_enabled", isStagingEnabled);
											if(isStagingEnabled) {
												Map<String, String> envLinkNames = zohoCreatorBean.getEnvironmentNamesMap(app.getApplicationId());
												Map<String, Long> envAppId = zohoCreatorBean.getEnvironmentIdMap(app.getApplicationId());
												JSONArray stagesArray = new JSONArray();
												for (Map.Entry<String, String> environment : envLinkNames.entrySet()) {
													JSONObject stageJSON = new JSONObject();
													Long appId = envAppId.get(environment.getKey());
													stageJSON.put("stage_display_name", environment.getValue());
													stageJSON.put("stage_link_name", environment.getKey());
													stageJSON.put("can_access", zohoCreatorBean.isDeveloper(appId, userIdForEmail));
													Long nextAppId = zohoCreatorBean.getNextEnvironmentApp(appId);
													stageJSON.put("can_publish", EditModePermissionUtil.isPublishEnabled(zid, nextAppId, userIdForEmail));
													stagesArray.put(stageJSON);
												}
												departmentInfo.put("stages", stagesArray);
											}
											departmentList.put(departmentInfo);
										}
									}
									zuidJSON.put("departments", departmentList);
								}
								returnList.add(zuidJSON);
							}
							else {
								returnList.add(zuidJSON);
							}
						}
					}
					else {
						returnList.add(new JSONObject());
					}
				}
				catch(Exception ex) {
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getMembersInfo by email id :: action - MemberAction.GENERAL :: zid - "+zid+". Exception - ", ex);
				}
				break;
		}
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by email id :: returnList - {0,e}", returnList.toString());
		return returnList;
	}
	
	/**
	 * Accepts an ownership transfer request without acting on it: the request is logged and true
	 * is returned; owner swaps are done by the change_owner entry of handleSubscriptionChange.
	 */
	public boolean changeOwner(ZohoOneURI zohoOneUri, long workspaceId, ZohoOneAccountMember zohoOneAccountMember, JSONObject params) throws ZohoOneException
	{
		LOGGER.log(Level.SEVERE, "[OrgOwnershipTransfer] : changeOwner - zohoOneUri :: {0}, workspaceId :: {1}, zohoOneAccountMember :: {2}, params :: {3}", new Object[]{zohoOneUri, workspaceId, zohoOneAccountMember, params});
		return true;
	}

	/**
	 * Returns true whenever filter_currentuser is present, whatever ZUID it holds; a value that
	 * does not parse as a long throws NumberFormatException to the caller, as nothing here catches
	 * it.
	 */
	public boolean isNonCreatorZohoOneOrgOwnerInitiator(JSONObject jsonParams) {
		Long creatorUser = (jsonParams!=null && jsonParams.has("filter_currentuser")) ? Long.parseLong(jsonParams.get("filter_currentuser").toString()) : null;
		if (Objects.nonNull(creatorUser)) {
			return true;
		}
		return false;
	}

    /**
     * Builds account information for a Creator workspace. The requested action
     * selects what is returned: UI info, departments, pending users, permissions,
     * filtered members or custom app members.
     */
    public JSONObject getAccountInfo(ZohoOneURI uri, long org_id, String params_name, JSONObject request) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo IN. action - {0}", new Object[]{params_name});
        JSONObject resp = new JSONObject();
         
        // is_creator_c6 is set before any action runs, so it is present even for an invalid
        // workspace or an unknown action; only customapp_members replaces the whole response and
        // drops it.
        resp.put("is_creator_c6",SignupUtil.isC6SignupPropertyEnabled(org_id));
        // An unlabelled break inside the switch leaves only the switch, which here also ends the
        // block, so both kinds of break return resp as built so far.
        zohoone_action_block:
        {
            String action = params_name;
            switch (action) {

            case "info": {
				try
				{
                boolean include_ui_info = request!=null&&request.has("include_ui_info")?request.getBoolean("include_ui_info"):false; /* boolean included to get zc ui type */
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.INFO :: zid - {0}. include_ui_info - {1}", new Object[]{org_id, include_ui_info});
               
                if(!ZohoOneCreatorUtil.isValidWorkSpace(org_id))
					break;
				
                JSONObject info = new JSONObject();
                if (include_ui_info) {
                    // is_old_ui is the negation of isNewLiveDefault and is sent only when
                    // include_ui_info is true; otherwise info is an empty object.
                    boolean new_ui = ZohoCreatorUtil.isNewLiveDefault(String.valueOf(org_id));
                    info.put("is_old_ui", !new_ui);
                }
                    resp.put("info", info);
				
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE,
				            "ZohoCreatorOneHandler Exception :: getAccountInfo :: action - AccountAction.INFO :: zid - "+org_id+
				            ". Exception - "+e.getMessage(), e);
			}
			
				break zohoone_action_block;
            }
            
            // These four actions are accepted but answered with is_creator_c6 alone.
            case "roles":
            case "territories":
            case "profiles":
            case "members": {
                break zohoone_action_block;
            }
            
            case "departments": {
				try
				{
                
                Long filter_currentuser = request!=null&&request.has("filter_currentuser")?request.getLong("filter_currentuser"):null; /* zuid of the member whose departments are listed */
                Boolean include_department_roles = request!=null&&request.has("include_department_roles")?Boolean.valueOf(request.getBoolean("include_department_roles")):null; /* adds the roles of each department */
                Boolean include_department_profiles = request!=null&&request.has("include_department_profiles")?Boolean.valueOf(request.getBoolean("include_department_profiles")):null; /* adds the profiles of each department */
                Boolean need_department_info = request!=null&&request.has("need_department_info")?Boolean.valueOf(request.getBoolean("need_department_info")):null; 
                // member_status_active defaults to false and only affects members_count below.
                Boolean member_status_active = request!=null&&request.has("member_status_active")?request.getBoolean("member_status_active"):false;
                
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.DEPARTMENTS :: filter_currentuser - {0} & include_department_roles - {1} & include_department_profiles - {2}", new Object[]{filter_currentuser, include_department_roles, include_department_profiles});

                if(!ZohoOneCreatorUtil.isValidWorkSpace(org_id))
					break;
				
                ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(org_id));
                List<WebApplication> myApps = zohoCreatorBean.getPersonalApps();
                // zuid here holds the workspace user id of filter_currentuser, or 0 without one; a
                // ZUID with no MyUsers row gives null, and then no department is listed.
                Long zuid = filter_currentuser!=null?zohoCreatorBean.getUserIdFromZuid(filter_currentuser):Long.valueOf(0);
                
                Map<String,Long> appOwnersMap = zohoCreatorBean.getAppOwnersMap();

                JSONArray appDepartment = new JSONArray();
                boolean addDepartment = false;
                Boolean isC6Account = SpaceUtil.isC6Account(org_id);
                for (WebApplication app : myApps) {
                    // On C6 accounts, apps whose app type is 2 are left out.
                    if(isC6Account && app.getAppType().intValue() == 2) {
                        continue;
                    }
                    addDepartment = false;
                    JSONObject deptInfo = new JSONObject();
                
                    // A department is listed without a filtering user, or when that user is an
                    // active administrator or developer of the app, or its owner.
                    if(zuid != null && (zuid.longValue()==0 || (zohoCreatorBean.isActiveAppUser(app.getApplicationId(), zuid) && zohoCreatorBean.isAdministratorOrDeveloper(app.getApplicationId(), zuid)) || zuid.equals(appOwnersMap.get(app.getLinkName())))){
                        addDepartment = true;
                    }
                    ZCApplication zcApp = zohoCreatorBean.getApplication(app.getApplicationId());
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo :: action - AccountAction.DEPARTMENTS :: AppId - {0} & addDepartment - {1}", new Object[]{app.getApplicationId(), addDepartment});

                    if(addDepartment) {
                        
                        deptInfo.put("department_id", app.getApplicationId());
                        deptInfo.put("department_name", app.getApplicationName());
                        if(isC6Account) {
                            deptInfo.put("is_creator_c6", true);
                            boolean isStagingEnabled = zohoCreatorBean.isEnvironmentEnabledForApp(app.getApplicationId());
                            deptInfo.put("is_staging_enabled", isStagingEnabled);
                            if(isStagingEnabled) {
                                JSONArray stageArray = new JSONArray();
                                Map<String, String> envLinkNames = zohoCreatorBean.getEnvironmentNamesMap(app.getApplicationId());
                                for(Map.Entry<String, String> entry : envLinkNames.entrySet()) {
                                    JSONObject stageObj = new JSONObject();
                                    stageObj.put("stage_display_name", entry.getValue());
                                    stageObj.put("stage_link_name",entry.getKey());
                                    stageObj.put("can_access", false);
                                    stageObj.put("can_publish", false);
                                    stageArray.put(stageObj);
                                }
                                deptInfo.put("stages", stageArray);
                            }
                        }
                        else {
                            deptInfo.put("is_c5_app", zcApp.isPermissionModelApp());
                        }
                        // need_department_info only has to be present: sending false still adds
                        // the icon, link, count, owner and URL fields.
                        if(need_department_info!=null){
                            try {
                                Iterator<Application_Properties> appPropEntities = zohoCreatorBean.getAppPropEntities(app.getApplicationId());
                                boolean isAppProp = false;
                                while(appPropEntities.hasNext()){
                                    Application_Properties appPropEntity = appPropEntities.next();
                                    /* 15: icon type, 16: icon name, 17: icon theme */
                                    switch(appPropEntity.getProperty()){
                                        case 15:
                                            isAppProp = true;
                                            deptInfo.put("app_icon_type", appPropEntity.getValue());
                                            break;
                                        case 16:
                                            isAppProp = true;
                                            deptInfo.put("app_icon_name", appPropEntity.getValue());
                                            break;
                                        case 17:
                                            isAppProp = true;
                                            deptInfo.put("app_icon_theme", appPropEntity.getValue());
                                            break;
                                    }
                                }

                                // Without any icon property the app gets an alphabet icon derived
                                // from its name, icon type "3" and that icon's default color.
                                if (!isAppProp) {
                                    String iconName = ZohoCreatorUtil.getAlphabetIcon(app.getApplicationName());
                                    String iconThemeColor = ZohoCreatorUtil.getDefaultIconColor(iconName);
                                    deptInfo.put("app_icon_name",iconName);
                                    deptInfo.put("app_icon_type","3");
                                    deptInfo.put("app_icon_theme",iconThemeColor);
                                }

                                deptInfo.put("customapp_link_name", app.getLinkName());
                                // getAppUserCount also receives whether the app uses the
                                // permission model, next to member_status_active.
                                deptInfo.put("members_count", zohoCreatorBean.getAppUserCount(app.getApplicationId(),zcApp.isPermissionModelApp(),member_status_active));
                                
                                // An app with no recorded owner is given the super admin as owner
                                // during this read, and the owners map is reloaded before use.
                                if(appOwnersMap.get(app.getLinkName()) == null){
                                    zohoCreatorBean.addOrUpdateAppOwner(app.getApplicationId(), zohoCreatorBean.getUserIdFromZuid(zohoCreatorBean.getSuperAdminZuid()));
                                    appOwnersMap = zohoCreatorBean.getAppOwnersMap();
                                    LOGGER.log(Level.SEVERE,"ZO_ACCOUNT_INFO_APP_OWNER :: ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.DEPARTMENTS :: zid - {0} :: AppID - {1}",new Object[]{org_id, app.getApplicationId()});
                                }
                                // owner_zuid is the owner's ZUID in text form, found through the
                                // owner's MyUsers entity.
                                deptInfo.put("owner_zuid", zohoCreatorBean.getMyUserEntity(appOwnersMap.get(app.getLinkName())).getZuid().toString());
                                deptInfo.put("created_time", app.getCreationDate().getTime());
                                // Both URIs are built from CREATORURL, the workspace screen name
                                // and the app link name, the second under /appbuilder/ and ending
                                // in /settings/edit.
                                deptInfo.put("customapp_uri", DataModelConstants.CREATORURL + "/" + SpaceUtil.getScreenNameFromZid(org_id) + "/" + app.getLinkName());
                                deptInfo.put("customapp_settings_uri", DataModelConstants.CREATORURL + "/appbuilder/" + SpaceUtil.getScreenNameFromZid(org_id) + "/" + app.getLinkName() + "/settings/edit");
                            }
                            catch(Exception e){
                                LOGGER.log(Level.SEVERE,"ZO_ACCOUNT_INFO_EXCEPTION :: ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.DEPARTMENTS :: zid - "+org_id+" :: AppID - "+app.getApplicationId()+". Exception - ",e);
                            }
                        }
						
                        if(include_department_roles!=null && include_department_roles){
                            JSONArray rolesArray = new JSONArray();
                            Iterator<Roles> roleEntities = zohoCreatorBean.getRoleEntities(app.getApplicationId());
							while (roleEntities.hasNext()) {
								Roles roleEntity = roleEntities.next();
								JSONObject rolesObject = new JSONObject();
								rolesObject.put("role_id", roleEntity.getRoleId());
								rolesObject.put("role_name", roleEntity.getName());
								// parent_role_id is included only for roles that have a parent.
								if (roleEntity.getParentRoleId() != null) {
									rolesObject.put("parent_role_id", roleEntity.getParentRoleId());
								}
								rolesArray.put(rolesObject);
							}
                            
                        
							deptInfo.put("roles", rolesArray);
						}
						
                        if(include_department_profiles!=null && include_department_profiles){
                            JSONArray profileArray = new JSONArray();
							Iterator<Profiles> profileEntities = zohoCreatorBean.getProfileEntities(app.getApplicationId());
							while (profileEntities.hasNext()) {
								Profiles profileEntity = profileEntities.next();
								// Profiles of type 2 are not listed; Administrator maps to the
								// moderator IAM role, Developer to normal on C6 and moderator
								// elsewhere, and any other profile to normal.
								if (profileEntity.getType().intValue() != 2) {
									JSONObject profilesObject = new JSONObject();
									profilesObject.put("profile_id", profileEntity.getProfileId());
									profilesObject.put("profile_name", profileEntity.getName());
									if ("Administrator".equals(profileEntity.getName())) {
										profilesObject.put("iam_sorg_role", AppServiceMember.UserRole.MODERATOR.getRoleInt());
										// has_permission is false for Administrator on
										// permission-model apps and true otherwise.
										if (zcApp.isPermissionModelApp()) {
											profilesObject.put("has_permission", false);
										} else {
											profilesObject.put("has_permission", true);
										}
									} else if ("Developer".equals(profileEntity.getName())) {
										if(isC6Account) {
											profilesObject.put("iam_sorg_role", AppServiceMember.UserRole.NORMAL.getRoleInt());
										}
										else {
											profilesObject.put("iam_sorg_role", AppServiceMember.UserRole.MODERATOR.getRoleInt());
										}				
										profilesObject.put("is_developer", true);
										profilesObject.put("has_permission", false);
									} else {
										profilesObject.put("iam_sorg_role", AppServiceMember.UserRole.NORMAL.getRoleInt());
									}
									profileArray.put(profilesObject);
								}
							}
							deptInfo.put("profiles", profileArray);
						}
						
                        appDepartment.put(deptInfo);
                    }
                }

                resp.put("departments", appDepartment);
			}
			catch(Exception e)
			{
			LOGGER.log(Level.SEVERE,
			            "ZohoCreatorOneHandler Exception :: getAccountInfo :: action - AccountAction.DEPARTMENTS :: zid - "+
			            org_id+". Exception - ", e);
			}
			
                break zohoone_action_block;
            }
            
            case "pending_users": {
				try
				{
                if(!ZohoOneCreatorUtil.isValidWorkSpace(org_id))
					break;
				
                Persistence per = AppCreatorUtil.getPersistence(Long.toString(org_id));
                // Pending users are role "4" rows with ZUID 0 that are not Deleted; the rows are
                // then read back with the ZUID 0 criteria only.
                Criteria crit = new Criteria(new Column("MyUsers", "ZUID"), Long.valueOf(0), 0);
                crit = crit.and(new Criteria(new Column("MyUsers", "ROLE"), "4", 0));
                crit = crit.and(new Criteria(new Column("MyUsers", "STATUS"), "Deleted", 1));
                DataObject dobj = per.get("MyUsers", crit);
                crit=new Criteria(new Column("MyUsers","ZUID"),Long.valueOf(0),0);
                
                Iterator<?> myUsersIter = dobj.getRows("MyUsers", crit);
                JSONArray arr = new JSONArray();
                while (myUsersIter.hasNext()) {
                    Row row = (Row) myUsersIter.next();
                    JSONObject pendingUsers = new JSONObject();
                    

                    pendingUsers.put("email_id", (String) row.get("EMAIL_ID"));
                    String status = (String) row.get("STATUS");
                    boolean is_active = status.equals("Active");
                    pendingUsers.put("is_active", is_active);
                    // Here iam_sorg_role holds the boolean moderator answer, while getMembersInfo
                    // and filter_members report 2, 1 or 0.
                    pendingUsers.put("iam_sorg_role", SpaceUtil.isSoidModeratorByUserId(Long.valueOf(org_id), (Long) row.get("USER_ID"), true, true));
                	LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.PENDING_USERS :: userInfo - {0}.",new Object[]{pendingUsers});
                    arr.put(pendingUsers);
                }
                resp.put("pending_users", arr);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: getAccountInfo :: action - AccountAction.PENDING_USERS :: Exception - ",e);
			}
			
                break zohoone_action_block;
            }
            
            case "permissions": {
				try
				{
                Long permissions_filter_user = request!=null&&request.has("filter_currentuser")?Long.parseLong(request.get("filter_currentuser").toString()):null;
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.PERMISSIONS :: filter_currentuser - {0}", new Object[]{permissions_filter_user});
                ZohoOneOrg zo_org = ZohoOneUtil.getCurrentZohoOneOrg();
                // exclude_subscription_permission is true only inside a Zoho One org; no current
                // org counts as false.
                boolean isZohoOne = zo_org==null?false:zo_org.isZohoOne(); /* used to identify Zoho One orgs */
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.PERMISSIONS :: isZohoOne - {0}", new Object[]{isZohoOne});
                JSONObject permissionInfo = new JSONObject();
                if(isZohoOne)
                    permissionInfo.put("exclude_subscription_permission", true);
				else
					permissionInfo.put("exclude_subscription_permission", false);
				
		        // This check runs after permissionInfo is filled but before it is added, so an
		        // invalid workspace returns no permissions key.
		        if(!ZohoOneCreatorUtil.isValidWorkSpace(org_id))
					break;
				
                ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(org_id));

                
                Long user_id = null;
                if(permissions_filter_user!=null)
                    user_id = zohoCreatorBean.getUserIdFromZuid(permissions_filter_user);
                // Without a filtering user both update flags are true; with one they follow that
                // user's setup permission, and a ZUID with no row also gives true.
                permissionInfo.put("can_update_permission", user_id!=null?zohoCreatorBean.isSetupPermitted(user_id):true);
                permissionInfo.put("can_update_status", user_id!=null?zohoCreatorBean.isSetupPermitted(user_id):true);
                JSONObject permissionObject = new JSONObject();
                // The permissions object is a fixed template with all three flags set to false.
                permissionObject.put("create_application", false);
                permissionObject.put("account_setup", false);
                permissionObject.put("subscription", false);
                permissionInfo.put("permissions",permissionObject);
                resp.put("permissions", permissionInfo);
                
                
					
			}
			catch(Exception e)
			{
			LOGGER.log(Level.SEVERE,
			            "ZohoCreatorOneHandler Exception :: getAccountInfo :: action - AccountAction.PERMISSIONS :: Exception (Outside) - ",
			            e);
			}
			
                break zohoone_action_block;
            }
            
            case "filter_members": {
				LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: zsoid - {0} & params - {1}",new Object[]{org_id, request});
				try
				{
		        
				if(!ZohoOneCreatorUtil.isValidWorkSpace(org_id))
					break;
				
                Persistence per = AppCreatorUtil.getPersistence(Long.toString(org_id));
                SelectQuery sq = new SelectQueryImpl(new Table("MyUsers"));
                sq.addSelectColumn(new Column("MyUsers", "*"));
                // Unlike the other actions, request is read here without a null check; a null
                // request is caught and logged, and filter_members is left out. Any of the four
                // department filters adds a join from MyUsers to MyAppUsers on USER_ID.
                boolean isFilterCall = request.has("filter_departments") || request.has("filter_department_roles") || request.has("filter_department_profiles") || request.has("filter_department_status");

                if(isFilterCall) {
                    Join joinMyUserToMyAppUser= new Join("MyUsers","MyAppUsers", new String[]{"USER_ID"},new String[]{"USER_ID"},1);
                    sq.addJoin(joinMyUserToMyAppUser);
                }
                
                // Base criteria: a role in ELIGIBLE_USER_ROLES, a status other than Deleted, and a
                // ZUID condition against 0.
                Criteria crits =  new Criteria(new Column("MyUsers", "ROLE"), DataModelConstants.ELIGIBLE_USER_ROLES, 8);
                crits = crits.and(new Criteria(new Column("MyUsers", "STATUS"), "Deleted", 1));
                crits = crits.and(ZCCriteria.get(new Column("MyUsers", "ZUID"), Integer.valueOf(0), 4));
                JSONArray confirmedUserArray;
                JSONArray pendingUserArray;
                
                JSONArray departments = null;
                JSONArray departments_roles = null;
                JSONArray departments_profiles = null;
                
                String status = null;
                String department_status = null;
                boolean confirmedFilter = false;
                boolean pendingFilter = false;
                boolean isC6Account = SpaceUtil.isC6Account(org_id);
                ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(org_id));
                if (request.has("filter_departments")) {
                    departments = request.getJSONArray("filter_departments");
                    List<Long> departmentList = new ArrayList<Long>();
                    // Department ids are cast to Long, so another number type throws and the
                    // action ends in its catch; on C6 each department also matches its environment
                    // apps, so members of any stage are found.
                    for(int i = 0; i< departments.length(); i++)
                    {    Long filter_department=(Long)departments.get(i);
                        departmentList.add(filter_department);
                        if(isC6Account) {
                            Map<String,Long> envIdMap = zohoCreatorBean.getEnvironmentIdMap(filter_department);
                            for(Map.Entry<String, Long> env : envIdMap.entrySet()) {
                                if(env.getValue() != null) {
                                    departmentList.add(env.getValue());
                                }
                            }
                        }
                    }
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_departments - {0}",new Object[]{departmentList});
                    crits = crits.and(ZCCriteria.get(new Column("MyAppUsers", "APPLICATION_ID"), departmentList.toArray(), 8));
                    if(isC6Account) {
                        // On C6 the Edit_Mode_User condition is ORed with the criteria built so
                        // far, and a join to Edit_Mode_User on USER_ID is added for it.
                        crits = crits.or(ZCCriteria.get(Column.getColumn("Edit_Mode_User", "APPLICATION_ID"), departmentList.toArray(), 8));
                        Join joinMyUserToEditMode= new Join("MyUsers","Edit_Mode_User", new String[]{"USER_ID"},new String[]{"USER_ID"},1);
                        sq.addJoin(joinMyUserToEditMode);
                    }
                }
                /* bit flags: 1 create application, 2 account setup, 4 subscription */
                Integer filter_permission = 0;
                if (request.has("filter_create_application"))  filter_permission |= 1; 

                if (request.has("filter_account_setup"))    filter_permission |= 2; 
                if (request.has("filter_subscription"))   filter_permission |= 4; 

                String filter_permissions = Integer.toHexString(filter_permission);
                if(!filter_permission.equals(0)) {
                    ArrayList<String> permission = new ArrayList<String>();
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_permission - {0}",new Object[]{filter_permission});
                    // The stored PERMISSIONS hex string is matched by value: create_application
                    // alone matches "1" or "3", account_setup alone "2" or "3", both together only
                    // "3"; rows with ROLE "1" pass regardless.
                    if("1".equals(filter_permissions)) {
                        permission.add("1");
                        permission.add("3");
                    }else if("2".equals(filter_permissions)){
                        permission.add("2");
                        permission.add("3");
                    }else if("3".equals(filter_permissions)){
                        permission.add("3");
                    }
                    Join joinTable = new Join("MyUsers", "User_Permissions",ZCCriteria.get(new Column("MyUsers", "USER_ID"), new Column("User_Permissions", "USER_ID"), 0), 1);
                    sq.addJoin(joinTable);
                    crits = crits.and(new Criteria(new Column("User_Permissions","PERMISSIONS"), permission.toArray(), 8).or(new Criteria(new Column("MyUsers","ROLE"),"1",0)));
                }
                if(request.has("filter_status")){
                    status = String.valueOf(request.get("filter_status"));
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_status - {0}",new Object[]{status});
                    // filter_status accepts only "active" or "inactive"; other values add no
                    // condition.
                    if("active".equals(status) || "inactive".equals(status)) {
                        status = "active".equals(status)?"Active":"InActive";
                        crits = crits.and(new Criteria(new Column("MyUsers", "STATUS"), status, 0));
                    }
                }
                if (request.has("filter_department_roles")) {
                    departments_roles = request.getJSONArray("filter_department_roles");
                    Long[] department_roles = new Long[departments_roles.length()];
                    for(int i = 0; i< departments_roles.length(); i++) {
                        department_roles[i] = (Long)departments_roles.get(i);
                    }
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_department_roles - {0}",new Object[]{department_roles});
                    // Role ids, like the profile ids below, are cast to Long and matched as a list
                    // against the joined MyAppUsers rows.
                    crits = crits.and(new Criteria(new Column("MyAppUsers","ROLE_ID"), department_roles, 8));
                }
                if (request.has("filter_department_profiles")) {
                    departments_profiles = request.getJSONArray("filter_department_profiles");
                    Long[] department_profiles = new Long[departments_profiles.length()];
                    for(int i = 0; i< departments_profiles.length(); i++) {
                        department_profiles[i] = (Long)departments_profiles.get(i);
                    }
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_department_profiles - {0}",new Object[]{department_profiles});
                    crits = crits.and(new Criteria(new Column("MyAppUsers","PROFILE_ID"), department_profiles, 8));
                }
                if(request.has("filter_department_status")){
                    department_status = String.valueOf(request.get("filter_department_status"));
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_department_status - {0}",new Object[]{department_status});
                    if("active".equals(department_status) || "inactive".equals(department_status)) {
                        department_status = "active".equals(department_status)?"Active":"InActive";
                        // Department status Active needs both the user and the app membership to
                        // be Active; InActive matches when either one is InActive.
                        if(department_status.equals("Active")){
                            crits = crits.and(new Criteria(new Column("MyUsers", "STATUS"), department_status, 0));
                            crits = crits.and(new Criteria(new Column("MyAppUsers", "STATUS"), department_status, 0));
                        }
                        else {
                            Criteria myUsersCriteria = new Criteria(new Column("MyUsers", "STATUS"), department_status, 0);
                            myUsersCriteria = myUsersCriteria.or(new Criteria(new Column("MyAppUsers", "STATUS"), department_status, 0));
                            crits = crits.and(myUsersCriteria);
                        }
                    }
                }
                // pending_confirmed becomes 1 when only filter_confirmed is true and 0 when only
                // filter_pending is true, and serves as the ZUID comparator against 0: 1 keeps
                // confirmed rows with a ZUID, 0 keeps pending rows without one. Both true or both
                // false add no condition.
                int pending_confirmed = -1;
                if(request.has("filter_confirmed")) {
                    confirmedFilter = request.getBoolean("filter_confirmed");
                    pending_confirmed = confirmedFilter?1:pending_confirmed;
                }
                if(request.has("filter_pending")) {
                    pendingFilter = request.getBoolean("filter_pending");
                    pending_confirmed = pendingFilter?0:pending_confirmed;
                }
                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_pending_confirmed - {0}",new Object[]{pending_confirmed});
                if( pending_confirmed!=-1 && (confirmedFilter ^ pendingFilter) ) {
                    crits = crits.and(new Criteria(new Column("MyUsers", "ZUID"), Long.valueOf(0), pending_confirmed));
                }
                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: userFilterCriteria - {0}",new Object[]{crits});
                sq.setCriteria(crits);
                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: userFilterQuery - {0}",new Object[]{sq});
                DataObject data = per.get(sq);
                // Rows are split by ZUID: nonzero goes to users and 0 to pending_users, and each
                // key is added only when at least one row falls into it.
                Iterator<?> curRows = data.getRows("MyUsers");
                confirmedUserArray = new JSONArray();
                pendingUserArray = new JSONArray();
                JSONObject responseObject = new JSONObject();
                boolean confirmedFlag = false;
                boolean pendingFlag = false; 
                while (curRows.hasNext()) {
                    Row row = (Row) curRows.next();
                    Long zuid = (Long) row.get("ZUID");
                    Long userId = (Long) row.get("USER_ID");
                    String emailID = (String) row.get("EMAIL_ID");
                    boolean is_active = "Active".equals((String) row.get("STATUS"));
                    JSONObject userObject = new JSONObject();
                    if (zuid.longValue() != 0L) {
                        confirmedFlag = true;
                        userObject.put("zuid",zuid);
                        userObject.put("is_active",is_active);
                        
                        // zuid was already unboxed above, so it is not null here and the role
                        // comes from the ZUID checks as 2, 1 or 0.
                        int role = zuid!=null ? 
                                (SpaceUtil.isServiceOrgOwner(Long.valueOf(org_id), zuid) ? 2:(SpaceUtil.isSoidModerator(Long.valueOf(org_id), zuid, true, true) ?  1:0)):
                                (SpaceUtil.isSoidModeratorByUserId(Long.valueOf(org_id), userId, true, true) ? 1:0);

                        Boolean isScopeAdmin = zuid!=null ? zohoCreatorBean.isSuperAdmin(zuid) : false;
                        userObject.put("iam_sorg_role",role);
                        JSONObject permissionObject = new JSONObject();
                        if(isC6Account) {
                            permissionObject.put("is_administrator", zohoCreatorBean.isAccountAdministrator(userId)); 
                        }
                        else {
                            permissionObject.put("create_application", isScopeAdmin.booleanValue() ? true : zohoCreatorBean.isCreateAppPermitted(emailID)); 
                            permissionObject.put("account_setup", isScopeAdmin.booleanValue() ? true : zohoCreatorBean.isSetupPermitted(userId)); 
                            permissionObject.put("subscription", isScopeAdmin.booleanValue() ? true : zohoCreatorBean.isSubscriptionPermitted(userId)); 
                        }
                        userObject.put("permission",permissionObject);
                        // The same filter_departments list drives both the query and the per-user
                        // department output.
                        if(request.has("filter_departments")) {
                            JSONArray departmentsArray = new JSONArray();
                            departments = request.getJSONArray("filter_departments");
                            for(int i = 0; i< departments.length(); i++) {
                                Long filter_department=(Long)departments.get(i);
                                // On non-C6 accounts the membership row is found by the user id
                                // for the row's email, while C6 uses the row's USER_ID directly.
                                Long id=zohoCreatorBean.getUserIdFromEmailId(emailID);
                               
                                JSONObject departmentObject = new JSONObject();
                                departmentObject.put("department_id",filter_department);
                                // C6 lists a department only for app users or members with staging
                                // permission; non-C6 lists it only when a MyAppUsers row exists.
                                if(isC6Account) {
                                    boolean isStagingEnabled = isC6Account && zohoCreatorBean.isEnvironmentEnabledForApp(filter_department);
                                    boolean hasStagingPermission = isStagingEnabled && ShareSettingsUtil.hasStagingPermission(org_id, filter_department, userId);
                                    if(zohoCreatorBean.isAppUser(filter_department, userId) || hasStagingPermission) {
                                        Row myAppUserEntityRow = OrgUtil.getMyAppUserRow(org_id, filter_department, userId);
                                        departmentObject.put("department_id", filter_department);
                                        if(myAppUserEntityRow != null) {
                                            departmentObject.put("profile_id", (Long)myAppUserEntityRow.get("PROFILE_ID"));
                                            if(!zohoCreatorBean.isDeveloper(filter_department, userId)) {
                                                departmentObject.put("role_id", (Long)myAppUserEntityRow.get("ROLE_ID"));
                                                departmentObject.put("is_developer", false);
                                            } 
                                            else {
                                                departmentObject.put("is_developer", true);
                                            }
                                            departmentObject.put("is_active", "Active".equals((String)myAppUserEntityRow.get("STATUS")));   

                                        }
                                        departmentObject.put("is_staging_enabled", isStagingEnabled);
                                        if(isStagingEnabled) {
                                            Map<String, String> envLinkNames = zohoCreatorBean.getEnvironmentNamesMap(filter_department);
                                            Map<String, Long> envAppId = zohoCreatorBean.getEnvironmentIdMap(filter_department);
                                            JSONArray stageArray = new JSONArray();
                                            for(Map.Entry<String, String> entry : envLinkNames.entrySet()) {
                                                JSONObject stageObj = new JSONObject();
                                                Long appId = envAppId.get(entry.getKey());
                                                stageObj.put("stage_display_name", entry.getValue());
                                                stageObj.put("stage_link_name",entry.getKey());
                                                stageObj.put("can_access", zohoCreatorBean.isDeveloper(appId, userId));
                                                Long nextAppId = zohoCreatorBean.getNextEnvironmentApp(appId);
                                                stageObj.put("can_publish", EditModePermissionUtil.isPublishEnabled(org_id, nextAppId, userId));
                                                stageArray.put(stageObj);
                                            }
                                            departmentObject.put("stages", stageArray);
                                        }
                                        departmentsArray.put(departmentObject);
                                    }
                                }
                                else {
                                    Row myAppUserEntityRow = OrgUtil.getMyAppUserRow(org_id, filter_department, id);
                                    if(myAppUserEntityRow!=null) {
                                        departmentObject.put("profile_id", (Long)myAppUserEntityRow.get("PROFILE_ID"));
                                        departmentObject.put("role_id", (Long)myAppUserEntityRow.get("ROLE_ID"));
                                        departmentObject.put("is_active", "Active".equals((String)myAppUserEntityRow.get("STATUS")));   
                                        departmentsArray.put(departmentObject);
                                    }
                                }
                            }
                            if(departmentsArray!=null)
                                userObject.put("departments", departmentsArray);
                            LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: UserObject - {0}",new Object[]{userObject});
                        }
                        confirmedUserArray.put(userObject);
                    }
                    else {
                        pendingFlag = true;
                        userObject.put("email_id",emailID);
                        userObject.put("is_active",is_active);

                        // For pending rows zuid is 0, not null, so the ZUID-based owner and
                        // moderator checks run with 0.
                        int role = zuid!=null ? 
                                (SpaceUtil.isServiceOrgOwner(Long.valueOf(org_id), zuid) ? 2:(SpaceUtil.isSoidModerator(Long.valueOf(org_id), zuid, true, true) ?  1:0)):
                                (SpaceUtil.isSoidModeratorByUserId(Long.valueOf(org_id), userId, true, true) ? 1:0);

                        userObject.put("iam_sorg_role",role);
                        // For pending rows the super admin is checked by email.
                        Boolean isScopeAdmin = emailID!=null ? zohoCreatorBean.isSuperAdmin(emailID) : false;
                        JSONObject permissionObject = new JSONObject();
                        if(isC6Account) {
                            permissionObject.put("is_administrator", zohoCreatorBean.isAccountAdministrator(userId)); 
                        }
                        else {
                            permissionObject.put("create_application", isScopeAdmin ? true : zohoCreatorBean.isCreateAppPermitted(emailID)); 
                            permissionObject.put("account_setup", isScopeAdmin ? true : zohoCreatorBean.isSetupPermitted(userId)); 
                            permissionObject.put("subscription", isScopeAdmin ? true : zohoCreatorBean.isSubscriptionPermitted(userId)); 
                        }
                        userObject.put("permission",permissionObject);
                        if(request.has("filter_departments")) {
                            JSONArray departmentsArray = new JSONArray();
                            departments = request.getJSONArray("filter_departments");
                            for(int i = 0; i< departments.length(); i++) {
                                Long filter_department=(Long)departments.get(i);
                                Long id=zohoCreatorBean.getUserIdFromEmailId(emailID);
                                JSONObject departmentObject = new JSONObject();
                                departmentObject.put("department_id",filter_department);
                                if(isC6Account) {
                                    boolean isStagingEnabled = isC6Account && zohoCreatorBean.isEnvironmentEnabledForApp(filter_department);
                                    boolean hasStagingPermission = isStagingEnabled && ShareSettingsUtil.hasStagingPermission(org_id, filter_department, userId);
                                    if(zohoCreatorBean.isAppUser(filter_department, userId) || hasStagingPermission) {
                                        Row myAppUserEntityRow = OrgUtil.getMyAppUserRow(org_id, filter_department, userId);
                                        departmentObject.put("department_id", filter_department);
                                        if(myAppUserEntityRow != null) {
                                            departmentObject.put("profile_id", (Long)myAppUserEntityRow.get("PROFILE_ID"));
                                            if(!zohoCreatorBean.isDeveloper(filter_department, userId)) {
                                                departmentObject.put("role_id", (Long)myAppUserEntityRow.get("ROLE_ID"));
                                                departmentObject.put("is_developer", false);
                                            } 
                                            else {
                                                departmentObject.put("is_developer", true);
                                            }
                                            departmentObject.put("is_active", "Active".equals((String)myAppUserEntityRow.get("STATUS")));   

                                        }
                                        departmentObject.put("is_staging_enabled", isStagingEnabled);
                                        if(isStagingEnabled) {
                                            Map<String, String> envLinkNames = zohoCreatorBean.getEnvironmentNamesMap(filter_department);
                                            Map<String, Long> envAppId = zohoCreatorBean.getEnvironmentIdMap(filter_department);
                                            JSONArray stageArray = new JSONArray();
                                            for(Map.Entry<String, String> entry : envLinkNames.entrySet()) {
                                                JSONObject stageObj = new JSONObject();
                                                Long appId = envAppId.get(entry.getKey());
                                                stageObj.put("stage_display_name", entry.getValue());
                                                stageObj.put("stage_link_name",entry.getKey());
                                                stageObj.put("can_access", zohoCreatorBean.isDeveloper(appId, userId));
                                                Long nextAppId = zohoCreatorBean.getNextEnvironmentApp(appId);
                                                stageObj.put("can_publish", EditModePermissionUtil.isPublishEnabled(org_id, nextAppId, userId));
                                                stageArray.put(stageObj);
                                            }
                                            departmentObject.put("stages", stageArray);
                                        }
                                        departmentsArray.put(departmentObject);
                                    }
                                }
                                else {
                                    Row myAppUserEntityRow = OrgUtil.getMyAppUserRow(org_id, filter_department, id);
                                    if(myAppUserEntityRow != null){
                                        departmentObject.put("profile_id", (Long)myAppUserEntityRow.get("PROFILE_ID"));
                                        departmentObject.put("role_id", (Long)myAppUserEntityRow.get("ROLE_ID"));
                                        departmentObject.put("is_active", "Active".equals((String)myAppUserEntityRow.get("STATUS")));   
                                        departmentsArray.put(departmentObject);
                                    }
                                }
                            }
                            if(departmentsArray!=null)
                                userObject.put("departments", departmentsArray);
                            LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: UserObject - {0}",new Object[]{userObject});
                        }
                        pendingUserArray.put(userObject);
                    }
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: UserObject - {0}",new Object[]{userObject});
                }
                if(confirmedFlag) {
					responseObject.put("users", confirmedUserArray);
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: confirmedFlag - {0}",new Object[]{responseObject});
                }
                if(pendingFlag) {
					responseObject.put("pending_users", pendingUserArray);
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: pendingFlag - {0}",new Object[]{responseObject});
                }
                resp.put("filter_members",responseObject);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: getAccountInfo :: filter_members - ",e);
			}
			
                break zohoone_action_block;
            }
            
            case "customapp_members": {
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: customapp_members :: zsoid - {0} & params - {1}", new Object[]{String.valueOf(org_id), request});
                try
                {
                    // department_id is required; without it, or for an invalid workspace, the
                    // response keeps only is_creator_c6, and otherwise the whole response is
                    // replaced by getCustomAppMembers' result.
                    Long department_id = request!=null&&request.has("department_id")?Long.parseLong(request.get("department_id").toString()):null;
                    if(department_id==null||!ZohoOneCreatorUtil.isValidWorkSpace(org_id))
                        break;
                    resp  = ZohoOneCreatorUtil.getCustomAppMembers(org_id,department_id);
                }
                catch(Exception e)
                {
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: getAccountInfo :: customapp_members - ",e);
                }
                break zohoone_action_block;
            }
            }
        }
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: infoJSON - {0}", new Object[]{resp});
        return resp;
    }

    /**
     * Sets the workspace logo from a URL through SpaceUtil.updateLogo. An invalid workspace, a
     * false result and any exception all end as UNSUPPORTED_OPERATION, so a normal return is
     * always true.
     */
    public boolean updateLogo(ZohoOneURI zohoOneURI, long zid, String logoURL, JSONObject params) throws ZohoOneException {
        boolean status = false;
        try {
            if(ZohoOneCreatorUtil.isValidWorkSpace(zid)){
                status = SpaceUtil.updateLogo(zid, logoURL);
            }

            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateLogo - {0}",status);
            if (status) {
                return status;
            }
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
        } catch (Exception e) {
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
        }
    }

    /**
     * Answers named notification actions with a JSON result: static icon URLs, migration lookups,
     * bulk invitation changes, plan and pricing queries, and workspace creation each have a case,
     * and unknown actions return an empty object. Only create_account and
     * bundle.getSubscriptionInfo throw to the caller; the other cases log failures and return what
     * they built.
     */
    public JSONObject handleNotification(ZohoOneURI zohoOneURI, long zid, String action, JSONObject message) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification IN. zid - {0}, action - {1}, message - {2}", new Object[]{zid,action,message});
        JSONObject infoJSON = new JSONObject();
        JSONArray failedUsers = new JSONArray();
        boolean confirmSuccess = true;
        switch (action) {
            case "custom_application_icon":
                try {
                    // Static resources come from the server name on a dev setup and from the CSS
                    // server otherwise, with the scheme of the current request, and
                    // getZCStaticLabel is appended after creator/.
                    String serverPrefix = PropertiesUtil.StaticResource.getIsDevSetup()?(AppCreatorUtil.getScheme(CreatorIAMUtil.getCurrentRequest())+"://"+PropertiesUtil.StaticResource.getServerName()+"/"):(AppCreatorUtil.getScheme(CreatorIAMUtil.getCurrentRequest())+"://"+PropertiesUtil.StaticResource.getCssServer()+"/");
                    String url = serverPrefix + "creator/" + PropertiesUtil.StaticResource.getZCStaticLabel();
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - custom_application_icon :: URL - {0}", new Object[]{url});
                    JSONObject customApplicationIconInfo = new JSONObject();
                    JSONArray css_url = new JSONArray();
                    css_url.put(url+"/css/zc-app-brand.css");
                    customApplicationIconInfo.put("css_url", css_url);
                    JSONArray font_url = new JSONArray();
                    font_url.put(url+"/fonts/zc-app-brand-icons.eot");
                    font_url.put(url+"/fonts/zc-app-brand-icons.svg");
                    font_url.put(url+"/fonts/zc-app-brand-icons.ttf");
                    font_url.put(url+"/fonts/zc-app-brand-icons.woff");
                    customApplicationIconInfo.put("font_url", font_url);
                    infoJSON.put("custom_application_icon", customApplicationIconInfo);
                }
                catch (Exception ex) {
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: handleNotification :: action - custom_application_icon :: zid - "+zid+". - "+ex.getMessage(), ex);
                }
                break;
            case "migration.fetchPendingUsers":
                try {
                    if(ZohoOneCreatorUtil.isValidWorkSpace(zid)){
                        Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
                        // Pending users: no ZUID yet, an eligible role and not deleted
                        Criteria pendingUsersCriteria = new Criteria(new Column("MyUsers", "ZUID"), Long.valueOf(0L), 0);
                        pendingUsersCriteria = pendingUsersCriteria.and(new Criteria(new Column("MyUsers", "ROLE"), DataModelConstants.ELIGIBLE_USER_ROLES, 8));
                        pendingUsersCriteria = pendingUsersCriteria.and(new Criteria(new Column("MyUsers", "STATUS"), "Deleted", 1));
                        DataObject pendingUsersDobj = pers.get("MyUsers", pendingUsersCriteria);
                        JSONArray pendingUsersList = new JSONArray();
                        // Only the email and the active state are returned for each pending user.
                        if (!pendingUsersDobj.isEmpty() && pendingUsersDobj.containsTable("MyUsers")) {
                            Iterator<Row> pendingUserIterator = pendingUsersDobj.getRows("MyUsers");
                            while (pendingUserIterator.hasNext()) {
                                Row row = pendingUserIterator.next();
                                JSONObject pendingUserInfo = new JSONObject();
                                pendingUserInfo.put("email_id", (String) row.get("EMAIL_ID"));
                                String userStatus = String.valueOf(row.get("STATUS"));
                                pendingUserInfo.put("is_active", ("Active".equals(userStatus) ? Boolean.TRUE : Boolean.FALSE));
                                pendingUsersList.put(pendingUserInfo);
                            }
                        }
                        infoJSON.put("pending_users", pendingUsersList);
                    }
                }
                catch (Exception ex) {
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: handleNotification :: action - migration.fetchPendingUsers - ", ex);
                }
                break;
            case "migration.fetchCustomApps":
                try {
                    if(ZohoOneCreatorUtil.isValidWorkSpace(zid)){
                        ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST",Long.toString(zid));
                        List<WebApplication> myApps = zohoCreatorBean.getPersonalApps();
                        Map<String, Long> appOwnerMap = zohoCreatorBean.getAppOwnersMap();
                        JSONArray customAppsList = new JSONArray();
                        for(WebApplication app : myApps) {
                            JSONObject customAppInfo = new JSONObject();
                            customAppInfo.put("display_name",app.getApplicationName());
                            customAppInfo.put("customapp_id",app.getApplicationId());
                            Long appOwnerUserId = appOwnerMap.get(app.getLinkName());
                            // owner_zuid falls back to the workspace owner's ZUID when the app has
                            // no recorded owner or the owner's MyUsers entity cannot be found.
                            Long appOwnerZuid = (appOwnerUserId != null ? (zohoCreatorBean.getMyUserEntity(appOwnerUserId) != null ? zohoCreatorBean.getMyUserEntity(appOwnerUserId).getZuid() : zohoCreatorBean.getOwnerZuid() ) : zohoCreatorBean.getOwnerZuid() );
                            customAppInfo.put("owner_zuid",appOwnerZuid);
                            customAppsList.put(customAppInfo);
                        }
                        infoJSON.put("apps", customAppsList);
                    }
                }
                catch (Exception ex) {
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: handleNotification :: action - migration.fetchCustomApps - ", ex);
                }
                break;
            case "migration.confirmInvitation":
                try {
                    if(ZohoOneCreatorUtil.isValidWorkSpace(zid)){
                        ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST",Long.toString(zid));
                        // Each invitation needs zuid and emailId; one whose email has no MyUsers
                        // row is listed in failed_users without calling confirmInvitation. An
                        // exception, including a ZohoOneException from confirmInvitation or an
                        // absent invitations array, stops the loop and sets output to false.
                        JSONArray invitationArray = ((message != null && message.has("invitations")) ? message.getJSONArray("invitations") : null);
                        try {
                            for (int i = 0; i < invitationArray.length(); i++) {
                                JSONObject invitationObject = invitationArray.getJSONObject(i);
                                long zuid = invitationObject.getLong("zuid");
                                String emailId = invitationObject.getString("emailId");
                                if(zohoCreatorBean.getUserIdFromEmailId(emailId) != null) {
                                    boolean success = confirmInvitation(zohoOneURI, zid, zuid, emailId, null);
                                    if(!success) {
                                        failedUsers.put(emailId);
                                        confirmSuccess = false;
                                    }
                                }
                                else {
                                    failedUsers.put(emailId);
                                    confirmSuccess = false;
                                }
                            }
                        } catch (Exception ex) {
                            LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification :: action - migration.confirmInvitation :: Users :: Exception - ", ex);
                            confirmSuccess = false;
                        }
                        infoJSON.put("output", confirmSuccess);
                        infoJSON.put("failed_users", failedUsers);
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: handleNotification :: action - migration.confirmInvitation - ", ex);
                }
                break;
            case "migration.changeInvitationStatus":
                try {
                    if(ZohoOneCreatorUtil.isValidWorkSpace(zid)){
                        ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST",Long.toString(zid));
                        JSONArray emailIdsArray = ((message != null && message.has("emailIds")) ? message.getJSONArray("emailIds") : null);
                        // is_active defaults to false, so an absent flag disables the invitations;
                        // each email goes to changeInvitationStatus alone, so the seat check is
                        // made one email at a time.
                        boolean status = ((message != null && message.has("is_active")) ? message.getBoolean("is_active") : false);
                        try {
                            for (int i = 0; i < emailIdsArray.length(); i++) {
                                String emailId = emailIdsArray.getString(i);
                                if(zohoCreatorBean.getUserIdFromEmailId(emailId) != null) {
                                    String[] userEmail = new String[] {emailId};
                                    boolean success = changeInvitationStatus(zohoOneURI, zid, userEmail, status, null);
                                    if(!success) {
                                        failedUsers.put(emailId);
                                        confirmSuccess = false;
                                    }
                                }
                                else {
                                    failedUsers.put(emailId);
                                    confirmSuccess = false;
                                }
                            }
                        } catch (Exception ex) {
                            LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification :: action - migration.changeInvitationStatus :: Users :: Exception - ", ex);
                            confirmSuccess = false;
                        }
                        infoJSON.put("output", confirmSuccess);
                        infoJSON.put("failed_users", failedUsers);
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: handleNotification :: action - migration.changeInvitationStatus - ", ex);
                }
                break;
            case "migration.deleteInvitation":
                try {
                    if(ZohoOneCreatorUtil.isValidWorkSpace(zid)){
                        ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST",Long.toString(zid));
                        JSONArray emailIdsArray = ((message != null && message.has("emailIds")) ? message.getJSONArray("emailIds") : null);
                        try {
                            // Same pattern for deletions: emails without a MyUsers row are listed
                            // as failed, and deleteInvitation is called for the others.
                            for (int i = 0; i < emailIdsArray.length(); i++) {
                                String emailId = emailIdsArray.getString(i);
                                if(zohoCreatorBean.getUserIdFromEmailId(emailId) != null) {
                                    boolean success = deleteInvitation(zohoOneURI, zid, emailId, null);
                                    if(!success) {
                                        failedUsers.put(emailId);
                                        confirmSuccess = false;
                                    }
                                }
                                else {
                                    failedUsers.put(emailId);
                                    confirmSuccess = false;
                                }
                            }
                        } catch (Exception ex) {
                            LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification :: action - migration.deleteInvitation :: Users :: Exception - ", ex);
                            confirmSuccess = false;
                        }
                        infoJSON.put("output", confirmSuccess);
                        infoJSON.put("failed_users", failedUsers);
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: handleNotification :: action - migration.deleteInvitation - ", ex);
                }
                break;
            case "plan_info":
                try {
                    boolean isPaidPlan = false;
                    if (ZohoOneCreatorUtil.isValidWorkSpace(zid)) {
                        // AccountProfile.isPaidPlan() takes no workspace argument; can_be_migrated
                        // equals its answer, and for an invalid workspace neither key is set.
                        isPaidPlan = AccountProfile.isPaidPlan();
                        infoJSON.put("notification_result", true);
                        infoJSON.put("can_be_migrated", isPaidPlan);
                    }
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - plan :: zid - {0} ispaidplan - {1} ", new Object[]{zid, isPaidPlan});
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: handleNotification :: action - plan - ", ex);
                }
                break;
            case "create_account":
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification zid - {0}, action - {1}, message - {2}", new Object[]{zid,action, message});
                // zuid is read before the try, so a message without it throws a JSONException that
                // the catch below does not convert.
                Long zuid = message.getLong("zuid");
                try{
                    CreatorUser adminUser = CreatorIAMUtil.getUserByZuid(zuid);
                    PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
                    Long creatorUserID = pmmb.getCreatorUserIdByZid(zuid);
                    ZIDDetails zidDetails = null;
                    if(creatorUserID != null) {
                        zidDetails = pmmb.getZIDDetailsByCreatorUserId(creatorUserID);
                    }
                    // Same ownership checks as createAccount, with the same order and error codes.
                    if(zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null &&
                            SpaceUtil.isWorkspaceCreated(adminUser.getZuid()).intValue() != SpaceUtil.NO_SPACE) {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: zuid - {0} already has a space reseerved (already owner in some other SOID)!", zuid);
                        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
                    }
                    if( zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null) {
                        ZIDDetails spaceDetails = pmmb.getZIDDetailsByCreatorUserId(zidDetails.getSpaceIdCreatorUserId());
                        if(spaceDetails.getStatus() != null) {
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: A Creator account already exists. Please merge that account :: zuid - {0} & SpaceIdCreatorUserId - {1}",
                                    new Object[]{zuid, zidDetails.getSpaceIdCreatorUserId()});
                            throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION)
                                            .setErrorMessage("A Creator account already exists.");
                        }
                    }

                    String domainName = message.getString("portal_name");
                    String displayName = message.getString("company_name");

                    if(!domainName.matches("^[a-z0-9_.]+$") || domainName.length() < 6) {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: domainName - {0} is Invalid (Regex or Length)!", domainName);
                        throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_DOMAIN);
                    }
                    // After the format check the portal name may be renamed by
                    // SignupUtil.checkAndRenamePortalName, and the renamed value is the one
                    // checked, used as screen name and passed on.
                    domainName = SignupUtil.checkAndRenamePortalName(domainName);
                    if(CreatorIAMUtil.checkIsScreenNamePresent(domainName, adminUser,false,true)) {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: domainName - {0} already taken!", domainName);
                        throw new ZohoOneException(ZohoOneException.ErrorCode.DOMAIN_ALREADY_EXIST);
                    }

                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: Domain Available - {0} for Admin User - {1}", new Object[]{domainName,adminUser});

                    // Unlike createAccount, the context takes adminUser as its IAM user, uses the
                    // default bundle plan number and sets no service name, and no account details
                    // are copied.
                    long zsoid = CloudSignupUtil.createServiceOrg(adminUser,domainName, displayName,null,true,true);

                    WorkspaceContext mainContext = new WorkspaceContext(WorkspaceContext.Action.CREATEZOHOONEWORKSPACE);
                    mainContext.setRequest(IAMUtil.getCurrentRequest());
                    mainContext.setScreenName(domainName);
                    mainContext.setIAMUser(adminUser);
                    mainContext.setVersion(SpaceUtil.Version.CREATOR_6);
                    mainContext.setSpaceId(Long.toString(zsoid));
                    mainContext.setPlan(String.valueOf(AccountProfile.getDefaultBundlePlanNo()));
                    WorkspaceProcessor processor = new WorkspaceProcessor(mainContext);
                    processor.process();

                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: Workspace Creation Success - {0} for Admin User - {1}", new Object[]{zsoid,adminUser});
                    infoJSON.put("SOID", zsoid);
                    infoJSON.put("notification_result",true);

                    // This case returns or throws on every path, so it never falls through into
                    // the next case.
                    return infoJSON;
                }
                catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: Exception occured for zuid {0}", zuid);
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: handleNotification :: createAccount - ", ex);
                    if(ex instanceof ZohoOneException){
                        throw (ZohoOneException) ex;
                    }
                    else{
                        throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
                    }
                }
            case "bundle.getSubscriptionInfo":
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification zid - {0}, action - {1}, message - {2}", new Object[]{zid,action, message});
                try {
                    // A failure to read the pricing version becomes UNKNOWN_ERROR rather than an
                    // empty result.
                    String pricingVersion = ZohoOneCreatorUtil.getPricingVersion(zid);
                    infoJSON.put("pricing_view",pricingVersion);
                    infoJSON.put("notification_result",true);
                }
                catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: pricingVersion zid - {0}", new Object[]{zid});
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: handleNotification :: pricingVersion", e);
                    throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
                }
                break;
            default:
                break;
        }
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: infoJSON - {0}",infoJSON);
        return infoJSON;
    }

	/**
	 * Runs custom-app actions on the workspace: deleting or renaming an app for a user with the
	 * needed rights, or scheduling a package install. Unknown actions give false. Any exception
	 * that reaches the outer catch, whatever its type, leaves as UNKNOWN_ERROR, while
	 * edit_custom_app catches its own failures and returns false.
	 */
	@Override
	public boolean updateAccountInfo(ZohoOneURI zohoOneURI, long zsoId, String action, JSONObject dataJSONObject) throws ZohoOneException
	{
		LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateAccountInfo IN. ZSOID - {0} & action - {1} & dataJSON - {2}",new Object[]{String.valueOf(zsoId),action,dataJSONObject.toString()});
		try
		{
			boolean flag = Boolean.FALSE;
			switch (action)
			{
				case "delete_custom_app" :
					try
					{
						Long appId = dataJSONObject.getLong("customapp_id");
						// The login user must be an administrator of the app; otherwise
						// UNAUTHORIZED is thrown with a message.
						Long loginZuid = CreatorIAMUtil.getCurrentUser().getZuid();
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - DELETE_CUSTOM_APP :: loginZuid - {0}", new Object[]{loginZuid});
						boolean deleteAppSuccess = Boolean.FALSE;
						if (ZohoOneCreatorUtil.isValidWorkSpace(zsoId))
						{
							ZohoCreatorBean bean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean", Long.toString(zsoId));

							Long loginUserId = loginZuid != null ? bean.getUserIdFromZuid(loginZuid) : null;
							String linkName = bean.getApplication(appId).getApplicationLinkName();
							if( bean.isAdministrator( appId, loginUserId ) )
							{
								// On C6, apps with environments are deleted through
								// SandboxBean.deleteEnvApps by link name; other apps go through
								// CleanupManager with the workspace id as app owner and the login
								// ZUID.
								if(SpaceUtil.isC6Account( zsoId ) && bean.isEnvironmentEnabledForApp( appId ))
								{
									SandboxBean stSandboxBean = (SandboxBean) BeanUtil.lookup("SandboxBean",Long.toString(zsoId));
									deleteAppSuccess = stSandboxBean.deleteEnvApps( linkName );
								}
								else 
								{
									DeleteAppParams deleteAppParams = new DeleteAppParams();
									deleteAppParams.setAppId( appId );
									deleteAppParams.setLinkName( linkName );
									deleteAppParams.setAppOwnerZuid( String.valueOf( zsoId ) );
									deleteAppParams.setLoginZuid( String.valueOf( loginZuid ) );
									deleteAppParams.setUpdateRecordCount(Boolean.TRUE);
									CleanupManager.doAppDeletion(deleteAppParams);
								}

								deleteAppSuccess = Boolean.TRUE;
							}
							else
							{
								throw new ZohoOneException(ZohoOneException.ErrorCode.UNAUTHORIZED).setErrorMessage("You do not have permission to delete application, kindly contact your administrator");
							}
							flag = deleteAppSuccess;
						}
					}
					catch(Exception e)
					{
						LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification :: action - DELETE_CUSTOM_APP :: zid - "+zsoId+". Exception - " + e.getMessage(),e);
						flag = false;
						if(e instanceof ZohoOneException)
						{
							throw (ZohoOneException) e;
						}
					}
					break;
				case "edit_custom_app" :
					try
					{
						boolean editAppSuccess = Boolean.FALSE;
						if (ZohoOneCreatorUtil.isValidWorkSpace(zsoId))
						{
							ZohoCreatorBean bean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean", Long.toString(zsoId));

							Long appId = dataJSONObject.getLong("customapp_id");
							String appName = dataJSONObject.getString("customapp_name");
							Long loginZuid = CreatorIAMUtil.getCurrentUser().getZuid();
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - Edit_Custom_App_Name :: loginZuid - {0}", new Object[]{loginZuid});
							UserPermissionBean permissionBean = UserPermissionBeanImpl.getInstance(String.valueOf( zsoId ));
							boolean isEnvEnabled = SpaceUtil.isC6Account( zsoId ) && bean.isEnvironmentEnabledForApp( appId );
							// With environments on C6, edit-mode access is checked on the
							// development app and the rename goes through
							// renameEnvironmentApplication; otherwise the app itself is checked
							// and renamed with an empty link name.
							if(permissionBean.isApplicationEditModeAcccessible( isEnvEnabled ? bean.getDevelopmentAppId( appId ) : appId, loginZuid ))
							{
								if(isEnvEnabled)
								{
									bean.renameEnvironmentApplication(appId, appName, Long.toString(zsoId));
								}
								else
								{
									String linkName = "";
									bean.renameApplication(appId, appName, linkName, String.valueOf(loginZuid));
								}
								editAppSuccess = Boolean.TRUE;
							}
							else
							{
								throw new ZohoOneException(ZohoOneException.ErrorCode.UNAUTHORIZED).setErrorMessage("You do not have permission to edit this application, kindly contact your administrator");
							}

							flag = editAppSuccess;
						}
					}
					catch(Exception e)
					{
						LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification :: action - DELETE_CUSTOM_APP :: zid - "+zsoId+". Exception - " + e.getMessage(),e);
						flag = false;
					}
					
					break;
				case "create_custom_app" :
					boolean doInstallSuccess = Boolean.FALSE;
					if (ZohoOneCreatorUtil.isValidWorkSpace(zsoId))
					{
						ZohoCreatorBean zcZohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zsoId));
						String sharedBy = dataJSONObject.getString("sharedBy");
						ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", sharedBy);
						// The app limit is read for the workspace named by sharedBy, whose bean
						// also holds the package: with a limit of 20 and 20 apps the install is
						// refused, and -1 skips the check.
						long planLimit = UpdatePlanImpl.getInstance(sharedBy).getMaxLimit(Limit.APPS);
						long noOfApplications = AppCreatorUtil.getTotalAppCount(sharedBy);
						if( ( planLimit != -1 ) && (noOfApplications >= planLimit) )
						{
							LOGGER.log(Level.SEVERE, "ZohoOneHandler App Installation Schedule Limit Reached");
							throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
						}

						Long packageID = dataJSONObject.getLong("packageId");
						Long zuid = Long.parseLong(AppCreatorUtil.getLoginUserZuid());
						ZohoOneOrg zohoOneOrg = ZohoOneAPIUtil.getZohoOneOrg( AccountsConstants.ServiceOrgType.CREATOR.getType(), zsoId );
						// Nothing is scheduled when the workspace has no Zoho One org or the login
						// user lacks create-app permission in it; the action then returns false
						// without an exception.
						if(zohoOneOrg != null)
						{
							if(zcZohoCreatorBean.isCreateAppPermitted(AppCreatorUtil.getLoginUserEmail()))
							{
								Long versionId = zohoCreatorBean.getLatestPublishedVersionId(packageID);
								// A patch is created in the sharedBy workspace for the latest
								// published version, using its owner's user id and the version's
								// description, before the install task is scheduled.
								Long patchId = zohoCreatorBean.createPatch(zohoCreatorBean.getUserIdFromZuid(zohoCreatorBean.getOwnerZuid()), 0L, "", versionId, zohoCreatorBean.getPackage(packageID).getPackageVersionEntity(versionId).getDescription(), zsoId);
								// The install runs as MarketPlaceInstallTask about 500 ms from
								// now, with a transaction timeout of 60 * 30 = 1800; its inputs
								// carry the package, both workspace ids, the login ZUID, the patch
								// and the bundle org's id and account type.
								long executionTime = System.currentTimeMillis() + 500;
								SystemScheduler zcSystemSchedule=SystemScheduler.getInstance(); 
								zcSystemSchedule.addScheduleInput("SHAREDBY", "STRING", sharedBy);
								zcSystemSchedule.addScheduleInput("PACKAGEID", "LONG", String.valueOf(packageID));
								zcSystemSchedule.addScheduleInput("CLIENTSPACEID", "LONG", String.valueOf(zsoId));
								zcSystemSchedule.addScheduleInput("IPADDRESS", "STRING", null);
								zcSystemSchedule.addScheduleInput("ISTRIAL", "BOOLEAN", String.valueOf(false));
								zcSystemSchedule.addScheduleInput("LOGINUSERZUID", "LONG", String.valueOf(zuid));
								zcSystemSchedule.addScheduleInput("INSTALLATION_SOURCE","INT", String.valueOf(3));
								zcSystemSchedule.addScheduleInput("CANCELREDIRECTURL","STRING", null);
								zcSystemSchedule.addScheduleInput("PATCHID", "LONG", String.valueOf(patchId));
								zcSystemSchedule.addScheduleInput("ZOHO_ONE_USER","BOOLEAN", String.valueOf(true));
								zcSystemSchedule.addScheduleInput("BUNDLE_ID", "LONG", String.valueOf(zohoOneOrg.getOrgId()));
								zcSystemSchedule.addScheduleInput("BUNDLE_NAME", "STRING", String.valueOf(zohoOneOrg.getAccountType()));
								zcSystemSchedule.setTxnTimeOut(60 * 30);
								Long scheduleId = zcSystemSchedule.create("MarketPlaceInstallTask", "com.zoho.creator.api.marketplace.MarketPlaceInstall", executionTime);
								LOGGER.log(Level.SEVERE, "ZohoOneHandler :: Schedule created for app installation :: scheduleId :: {0} orgId :: {1}", new String[]{scheduleId.toString(),String.valueOf(zohoOneOrg.getOrgId())});
								doInstallSuccess = Boolean.TRUE;
							}
						}
					}
					flag = doInstallSuccess;
					break;
				default:
					break;
			}
			return flag;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: updateAccountInfo - ", e);
		}
		throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
	}

	/**
	 * Returns a new map with a single entry, ACCOUNT_INFO mapped to a list that holds only READ.
	 */
	@Override
	public Map<ZohoOneUtil.Action, List<ZohoOneUtil.Operation>> getUnauthCallActions() throws ZohoOneException
	{
		Map<ZohoOneUtil.Action, List<ZohoOneUtil.Operation>> listofActions = new HashMap<>();

		List<ZohoOneUtil.Operation> list = new ArrayList<>();

		list.add(ZohoOneUtil.Operation.READ);
		listofActions.put(ZohoOneUtil.Action.ACCOUNT_INFO, list);

		return listofActions;
	}

	/**
	 * Throws UNSUPPORTED_OPERATION on every call; no org type is reported.
	 */
	@Override
	public AccountsConstants.OrgType getOrgType() throws ZohoOneException
	{
		throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
	}

}
