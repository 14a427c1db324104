package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.util.AppCreatorUtil;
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
import com.zoho.creator.authz.workspace.Workspace;
import com.zoho.creator.config.util.PropertiesUtil;
import com.zoho.creator.entitymodel.appcreator.WebApplication;
import com.zoho.creator.metaobject.PublicUserMetaManagerBean;
import com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl;
import com.zoho.creator.metaobject.publicmeta.ZIDDetails;
import com.zoho.creator.pricing.AccountProfile;
import com.zoho.creator.signup.util.SignupUtil;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creator's ZohoOne hook: it updates the workspace logo and answers ZohoOne notifications for a
 * workspace identified by zid.
 */
public class ZohoCreatorOneHandler extends ZohoOneHandler {

    private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

    /**
     * Any failure is reported as UNSUPPORTED_OPERATION, whether the workspace is invalid, the
     * update returns false or something throws. The exception thrown inside the try is caught and
     * replaced by one with the same code, so this method only ever returns true.
     */
    @Override
    public boolean updateLogo(ZohoOneURI zohoOneURI, long zid, String logoURL, JSONObject params) throws ZohoOneException {
        boolean status = false;
        try {
            if(isValidWorkspace(zid)) {
                status = SpaceUtil.updateLogo(zid, logoURL);
            }
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateLogo - {0}", status);
            if (!status) {
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
            }
            return status;
        }
        catch (Exception e) {
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
        }
    }
    
    /**
     * Dispatches a ZohoOne notification by action. Most actions log failures and return whatever
     * infoJSON holds, which is empty for an invalid workspace or an unknown action. Only
     * create_account and bundle.getSubscriptionInfo throw. A null action throws
     * NullPointerException at the switch.
     */
    public JSONObject handleNotification(ZohoOneURI zohoOneURI, long zid, String action, JSONObject message) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification IN. zid - {0}, action - {1}, message - {2}", new Object[]{zid, action, message});
        JSONObject infoJSON = new JSONObject();
        JSONArray failedUsers = new JSONArray();
        // Only the three invitation actions use these. Each call runs a single case, so they start
        // fresh for it.
        boolean confirmSuccess = true;
        switch(action) {
            case "custom_application_icon":
                // Does not check the workspace, so every zid gets the same URLs. On a failure the
                // key is simply absent.
                try {
                    // Dev setups serve static resources from the server itself, others from the CSS server
                    String serverPrefix = PropertiesUtil.StaticResource.getIsDevSetup().booleanValue()
                            ? AppCreatorUtil.getScheme(CreatorIAMUtil.getCurrentRequest()) + "://" + PropertiesUtil.StaticResource.getServerName() + "/"
                            : AppCreatorUtil.getScheme(CreatorIAMUtil.getCurrentRequest()) + "://" + PropertiesUtil.StaticResource.getCssServer() + "/";
                    String url = serverPrefix + "creator/" + PropertiesUtil.StaticResource.getZCStaticLabel();
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - custom_application_icon :: URL - {0}", new Object[]{url});
                    JSONObject customApplicationIconInfo = new JSONObject();
                    JSONArray cssList = new JSONArray();
                    cssList.put(url + "/css/zc-app-brand.css");
                    customApplicationIconInfo.put("css_url", cssList);
                    JSONArray fontList = new JSONArray();
                    fontList.put(url + "/fonts/zc-app-brand-icons.eot");
                    fontList.put(url + "/fonts/zc-app-brand-icons.svg");
                    fontList.put(url + "/fonts/zc-app-brand-icons.ttf");
                    fontList.put(url + "/fonts/zc-app-brand-icons.woff");
                    customApplicationIconInfo.put("font_url", fontList);
                    infoJSON.put("custom_application_icon", customApplicationIconInfo);
                }
                catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: handleNotification :: action - custom_application_icon :: zid - " + zid + ". - " + ex.getMessage(), ex);
                }
                break;
            case "migration.fetchPendingUsers":
                try {
                    if (isValidWorkspace(zid)) {
                        // Persistence is scoped to this workspace by its zid.
                        Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
                        Criteria pendingUsersCriteria = new Criteria(new Column("MyUsers", "ZUID"),0L,0);
                        pendingUsersCriteria = pendingUsersCriteria.and(new Criteria(new Column("MyUsers", "ROLE"),DataModelConstants.ELIGIBLE_USER_ROLES,8));
                        pendingUsersCriteria = pendingUsersCriteria.and(new Criteria(new Column("MyUsers", "STATUS"),"Deleted",1));
                        DataObject pendingUsersDobj = pers.get("MyUsers", pendingUsersCriteria);
                        JSONArray pendingUsersList = new JSONArray();
                        // A workspace with no matching rows still gets an empty pending_users
                        // array.
                        if (!pendingUsersDobj.isEmpty() && pendingUsersDobj.containsTable("MyUsers")) {
                            Iterator<Row> pendingUserIterator = pendingUsersDobj.getRows("MyUsers");
                            while (pendingUserIterator.hasNext()) {
                                Row row = pendingUserIterator.next();
                                JSONObject pendingUserInfo = new JSONObject();
                                pendingUserInfo.put("email_id", (String) row.get("EMAIL_ID"));
                                // String.valueOf turns a null status into "null", so such a user
                                // is reported as inactive.
                                String userStatus = String.valueOf(row.get("STATUS"));
                                pendingUserInfo.put("is_active", "Active".equals(userStatus) ? Boolean.TRUE :  Boolean.FALSE);
                                pendingUsersList.put(pendingUserInfo);
                            }
                        }
                        infoJSON.put("pending_users", pendingUsersList);
                    }
                }
                catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: handleNotification :: action - migration.fetchPendingUsers - ", ex);
                }
                break;
            case "migration.fetchCustomApps":
                try {
                    if (isValidWorkspace(zid)) {

                        // The bean is looked up per workspace, keyed by the zid string.
                        ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
                        List<WebApplication> myApps = zohoCreatorBean.getPersonalApps();
                        Map<String, Long> appOwnerMap = zohoCreatorBean.getAppOwnersMap();
                        JSONArray customAppsList = new JSONArray();

                        for (WebApplication app : myApps) {
                            JSONObject customAppInfo = new JSONObject();
                            customAppInfo.put("display_name", app.getApplicationName());
                            customAppInfo.put("customapp_id", app.getApplicationId());

                            // Falls back to the workspace owner's ZUID when the app's link name is
                            // not in the owner map or the mapped user entity is missing.
                            Long appOwnerUserId = appOwnerMap.get(app.getLinkName());
                            Long appOwnerZuid = (appOwnerUserId != null) 
                                    ? (((zohoCreatorBean.getMyUserEntity(appOwnerUserId) != null) ? zohoCreatorBean.getMyUserEntity(appOwnerUserId).getZuid() : zohoCreatorBean.getOwnerZuid())) 
                                    : zohoCreatorBean.getOwnerZuid();
                            customAppInfo.put("owner_zuid", appOwnerZuid);

                            customAppsList.put(customAppInfo);
                        }
                        infoJSON.put("apps", customAppsList);
                    }
                }
                catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: handleNotification :: action - migration.fetchCustomApps - ", ex);
                }
                break;  
            case "migration.confirmInvitation":
                try {
                    if (isValidWorkspace(zid)) {
                        ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
                        // A message without "invitations" leaves this null, so the loop below
                        // throws and the inner catch reports output false with an empty
                        // failed_users list.
                        JSONArray invitationArray = (message !=  null &&  message.has("invitations")) ? message.getJSONArray("invitations") : null;
                        try {
                            // An exception stops the loop at that entry. Entries already confirmed
                            // stay confirmed, and failed_users lists only failures found before
                            // it.
                            for (int i = 0; i < invitationArray.length(); i++) {
                                JSONObject invitationObject = invitationArray.getJSONObject(i);
                                long zuid = (long) invitationObject.getLong("zuid");
                                String emailId = invitationObject.getString("emailId");
                                // Emails with no user in this workspace count as failures without
                                // calling confirmInvitation.
                                if(zohoCreatorBean.getUserIdFromEmailId(emailId) != null){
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
                        }
                        catch (Exception ex) {
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - migration.confirmInvitation :: Users :: Exception - ", ex);
                            // Marks the whole batch failed even if some users had succeeded before
                            // the exception.
                            confirmSuccess = false;
                        }
                        infoJSON.put("output", confirmSuccess);
                        infoJSON.put("failed_users", failedUsers);
                    }
                }
                catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: handleNotification :: action - migration.confirmInvitation - ", ex);
                }
                break;
            case "migration.changeInvitationStatus":
                try {
                    if(isValidWorkspace(zid))
                    {
                        ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
                        JSONArray emailIdsArray =  (message !=  null &&  message.has("emailIds")) ? message.getJSONArray("emailIds") : null;
                        // A missing is_active flag means false, so every listed user is set
                        // inactive.
                        boolean status = (message !=  null &&  message.has("is_active")) ? message.getBoolean("is_active") : false;
                        try {
                            for (int i = 0; i < emailIdsArray.length(); i++) {
                                String emailId = emailIdsArray.getString(i);
                                if(zohoCreatorBean.getUserIdFromEmailId(emailId) != null){
                                    // One call per address, so a failure is recorded against that
                                    // exact email.
                                    String userEmail[] = {emailId};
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
                        }
                        catch (Exception ex) {
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - migration.changeInvitationStatus :: Users :: Exception - ", ex);
                            confirmSuccess = false;
                        }
                        infoJSON.put("output", confirmSuccess);
                        infoJSON.put("failed_users", failedUsers);
                    }
                }
                catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: handleNotification :: action - migration.changeInvitationStatus - ", ex);
                }
                break;
            case "migration.deleteInvitation":
                try {
                    if(isValidWorkspace(zid))
                    {
                        ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
                        JSONArray emailIdsArray =  (message !=  null &&  message.has("emailIds")) ? message.getJSONArray("emailIds") : null;
                        try {
                            for (int i = 0; i < emailIdsArray.length(); i++) {
                                String emailId = emailIdsArray.getString(i);
                                if(zohoCreatorBean.getUserIdFromEmailId(emailId) != null){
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
                        }
                        catch (Exception ex) {
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - migration.deleteInvitation :: Users :: Exception - ", ex);
                            confirmSuccess = false;
                        }
                        infoJSON.put("output", confirmSuccess);
                        infoJSON.put("failed_users", failedUsers);
                    }
                }
                catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: handleNotification :: action - migration.deleteInvitation - ", ex);
                }
                break;
            case "plan_info":
                try {
                // can_be_migrated and notification_result are set only for a valid workspace, so
                // the log shows false otherwise.
                boolean isPaidPlan = false;
                if (isValidWorkspace(zid)) {
                    isPaidPlan = AccountProfile.isPaidPlan();
                    infoJSON.put("notification_result", true);
                    infoJSON.put("can_be_migrated", isPaidPlan);
                }
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - plan :: zid - {0} ispaidplan - {1} ", new Object[]{zid, isPaidPlan});
                }
                catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: handleNotification :: action - plan - ", ex);
                }
                break;
            case "create_account":
            {
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification zid - {0}, action - {1}, message - {2}", new Object[]{zid, action, message});
                // This read sits outside the try, so a null message or a missing zuid propagates
                // as the JSON library's unchecked exception rather than as a ZohoOneException.
                Long zuid = message.getLong("zuid");
                try {
                    CreatorUser adminUser = CreatorIAMUtil.getUserByZuid(zuid);

                    PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
                    Long creatorUserID = pmmb.getCreatorUserIdByZid(zuid);
                    ZIDDetails zidDetails = null;
                    if(creatorUserID != null)
                    {
                     zidDetails = pmmb.getZIDDetailsByCreatorUserId(creatorUserID);
                    }
                    // Refuses a user who already has a space reserved and already has a workspace.
                    if(zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null && SpaceUtil.isWorkspaceCreated(adminUser.getZuid()) != SpaceUtil.NO_SPACE)
                    {
                     LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: zuid - {0} already has a space reseerved (already owner in some other SOID)!", zuid);
                     throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
                    }
                    // Also refuses when the space record linked to this user already carries a
                    // status.
                    if (zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null) 
                    {
                     ZIDDetails spaceDetails = pmmb.getZIDDetailsByCreatorUserId(zidDetails.getSpaceIdCreatorUserId());
                     if (spaceDetails.getStatus() != null) 
                     {
                         LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification :: createAccount :: A Creator account already exists. Please merge that account :: " + "zuid - {0} & SpaceIdCreatorUserId - {1}", new Object[]{zuid, zidDetails.getSpaceIdCreatorUserId()});
                         throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage("A Creator account already exists.");
                     }
                    }
                    String domainName = message.getString("portal_name");
                    String displayName = message.getString("company_name");

                    // Accepts 6 to 30 characters: a lowercase letter first, a lowercase letter or
                    // digit last, and lowercase letters, digits, "-", "_" or "." between. For
                    // example, "acme-co" (7) passes, while "acme" (4) and "Acme-co" fail.
                    if (!domainName.matches("^[a-z][a-z0-9-_.]{4,28}[a-z0-9]$")) 
                    {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: domainName - {0} is Invalid (Regex or Length)!", domainName); 
                        throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_DOMAIN);
                    }
                    // The availability check and the workspace use the name returned here, and it
                    // is not matched against the pattern again.
                    domainName = SignupUtil.checkAndRenamePortalName(domainName);
                    if (CreatorIAMUtil.checkIsScreenNamePresent(domainName, adminUser, false, true)) { 
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: domainName - {0} already taken!", domainName); 
                        throw new ZohoOneException(ZohoOneException.ErrorCode.DOMAIN_ALREADY_EXIST);
                    }

                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: Domain Available - {0} for Admin User - {1}", new Object[]{domainName, adminUser});
                    // The service org is created before the workspace is processed. Nothing in
                    // this method removes it if a later step throws.
                    long zsoid = SignupUtil.createServiceOrg(adminUser, domainName, displayName, true, Workspace.AccountType.CREATOR);
                    
                    WorkspaceContext mainContext = new WorkspaceContext(WorkspaceContext.Action.CREATEZOHOONEWORKSPACE);
                    mainContext.setRequest(IAMUtil.getCurrentRequest());
                    mainContext.setScreenName(domainName);
                    mainContext.setIAMUser(adminUser);
                    mainContext.setVersion(SpaceUtil.Version.CREATOR_6);
                    mainContext.setSpaceId(Long.toString(zsoid));
                    mainContext.setPlan(String.valueOf(AccountProfile.getDefaultBundlePlanNo()));
                    WorkspaceProcessor processor = new WorkspaceProcessor(mainContext);
                    processor.process();
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: Workspace Creation Success - {0} for Admin User - {1}", new Object[]{zsoid, adminUser});
                    infoJSON.put("SOID", zsoid);
                    infoJSON.put("notification_result", true);
                    // Returns here, so this case never falls through and skips the closing log.
                    return infoJSON;
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: Exception occured for zuid {0}", zuid);
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: handleNotification :: createAccount - ", ex);
                    // Rethrowing unchanged keeps specific codes such as INVALID_DOMAIN and
                    // DOMAIN_ALREADY_EXIST for the caller. Every other failure becomes
                    // UNKNOWN_ERROR.
                    if (ex instanceof ZohoOneException) {
                        throw (ZohoOneException) ex;
                    }
                    throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
                }
            }
            // There is no workspace check here, and failures are thrown as UNKNOWN_ERROR rather
            // than logged and swallowed.
            case "bundle.getSubscriptionInfo":
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification zid - {0}, action - {1}, message - {2}", new Object[]{zid, action, message});
              try {
                  String pricingVersion = ZohoOneCreatorUtil.getPricingVersion(zid);
                  infoJSON.put("pricing_view", pricingVersion);
                  infoJSON.put("notification_result", true);
              } catch (Exception e) {
                  LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: pricingVersion zid - {0}", new Object[]{zid});
                  LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: handleNotification :: pricingVersion", e);
                  throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
              }
        }
        // Every case reaches this line except create_account and a failing
        // bundle.getSubscriptionInfo.
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: infoJSON - {0}", new Object[]{infoJSON});
        return infoJSON;
    }

}
