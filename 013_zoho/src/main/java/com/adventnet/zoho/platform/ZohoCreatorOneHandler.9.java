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
import com.zoho.creator.config.util.PropertiesUtil;
import com.zoho.creator.entitymodel.appcreator.WebApplication;
import com.zoho.creator.metaobject.PublicUserMetaManagerBean;
import com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl;
import com.zoho.creator.metaobject.publicmeta.ZIDDetails;
import com.zoho.creator.pricing.AccountProfile;
import com.zoho.creator.signup.util.CloudSignupUtil;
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

public class ZohoCreatorOneHandler extends ZohoOneHandler {
    private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

    /**
     * This method never returns false. An invalid workspace, a failed update and any exception all
     * end as UNSUPPORTED_OPERATION. The throw inside the try is caught by the catch below and
     * replaced with a new exception carrying the same code.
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
     * Only one case runs per call, so failedUsers and confirmSuccess are never shared between
     * actions. An unknown action returns an empty object. In the migration and plan cases, an
     * invalid workspace also returns an object without their keys, and exceptions are logged and
     * swallowed. Only "create_account" and "bundle.getSubscriptionInfo" throw to the caller.
     */
    public JSONObject handleNotification(ZohoOneURI zohoOneURI, long zid, String action, JSONObject message) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification IN. zid - {0}, action - {1}, message - {2}", new Object[]{zid,action,message});
        JSONObject infoJSON = new JSONObject();
        JSONArray failedUsers = new JSONArray();
        boolean confirmSuccess = true;
        switch (action) {
            case "custom_application_icon":
                try {
                    // The scheme comes from the current request. The host is the server name on a
                    // dev setup and the CSS server otherwise. This case does not check the
                    // workspace, so it answers for any zid.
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
                        // A query with no matching rows leaves pending_users as an empty array
                        // rather than omitting the key.
                        if (!pendingUsersDobj.isEmpty() && pendingUsersDobj.containsTable("MyUsers")) {
                            Iterator<Row> pendingUserIterator = pendingUsersDobj.getRows("MyUsers");
                            while (pendingUserIterator.hasNext()) {
                                Row row = pendingUserIterator.next();
                                JSONObject pendingUserInfo = new JSONObject();
                                pendingUserInfo.put("email_id", (String) row.get("EMAIL_ID"));
                                String userStatus = String.valueOf(row.get("STATUS"));
                                // Only the exact string "Active" gives true. A null STATUS becomes
                                // "null" through String.valueOf, which gives false.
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
                            // The workspace owner's ZUID is the fallback in two cases: the app's
                            // link name has no entry in the owner map, or that user id has no user
                            // entity.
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
                        // If "invitations" is missing, the array is null and the loop below throws
                        // into the inner catch. The reply then has output false, with failed_users
                        // holding only the entries added before the throw.
                        JSONArray invitationArray = ((message != null && message.has("invitations")) ? message.getJSONArray("invitations") : null);
                        try {
                            for (int i = 0; i < invitationArray.length(); i++) {
                                JSONObject invitationObject = invitationArray.getJSONObject(i);
                                long zuid = invitationObject.getLong("zuid");
                                String emailId = invitationObject.getString("emailId");
                                // An email with no user in this workspace is counted as failed
                                // without calling confirmInvitation. A failed user does not stop
                                // the loop; only an exception does.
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
                        // output is true only if every listed user succeeded and no exception
                        // occurred. An empty array gives true with no failed users.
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
                        // If "is_active" is absent, status defaults to false, so every listed
                        // invitation is switched to inactive.
                        boolean status = ((message != null && message.has("is_active")) ? message.getBoolean("is_active") : false);
                        try {
                            for (int i = 0; i < emailIdsArray.length(); i++) {
                                String emailId = emailIdsArray.getString(i);
                                if(zohoCreatorBean.getUserIdFromEmailId(emailId) != null) {
                                    // Each email is sent alone as a one-element array, so a
                                    // failure can be charged to that exact email in failed_users.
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
                        // can_be_migrated is written only for a valid workspace. Otherwise the log
                        // below reports false and the reply is empty.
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
                // zuid is read before the try, so a missing or non-numeric value is not converted
                // to a ZohoOneException by the catch below.
                Long zuid = message.getLong("zuid");
                try{
                    CreatorUser adminUser = CreatorIAMUtil.getUserByZuid(zuid);
                    PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
                    Long creatorUserID = pmmb.getCreatorUserIdByZid(zuid);
                    ZIDDetails zidDetails = null;
                    if(creatorUserID != null) {
                        zidDetails = pmmb.getZIDDetailsByCreatorUserId(creatorUserID);
                    }
                    // The two account checks run in order. First, a user who already holds a space
                    // reservation and already has a created workspace is rejected. Then, if the
                    // reserved space's own record carries any status, the user is rejected as
                    // having an existing account.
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

                    // The portal name must be only lowercase letters, digits, underscore or dot,
                    // and at least 6 characters. For example "acme.co" (7 characters) passes,
                    // "Acme01" fails on the uppercase letter, and "ab_1" fails on length. This
                    // check runs on the name as sent, before any renaming.
                    if(!domainName.matches("^[a-z0-9_.]+$") || domainName.length() < 6) {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: domainName - {0} is Invalid (Regex or Length)!", domainName);
                        throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_DOMAIN);
                    }
                    // The name may change here, so the availability check and everything after it
                    // use the renamed value, not the one the caller sent.
                    domainName = SignupUtil.checkAndRenamePortalName(domainName);
                    if(CreatorIAMUtil.checkIsScreenNamePresent(domainName, adminUser,false,true)) {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: domainName - {0} already taken!", domainName);
                        throw new ZohoOneException(ZohoOneException.ErrorCode.DOMAIN_ALREADY_EXIST);
                    }

                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: Domain Available - {0} for Admin User - {1}", new Object[]{domainName,adminUser});

                    // The two true flags and the null argument are passed through as given to the
                    // service org call.
                    long zsoid = CloudSignupUtil.createServiceOrg(adminUser,domainName, displayName,null,true,true);

                    WorkspaceContext mainContext = new WorkspaceContext(WorkspaceContext.Action.CREATEZOHOONEWORKSPACE);
                    mainContext.setRequest(IAMUtil.getCurrentRequest());
                    mainContext.setScreenName(domainName);
                    mainContext.setIAMUser(adminUser);
                    mainContext.setVersion(SpaceUtil.Version.CREATOR_6);
                    // The workspace's space id is the org id returned by the previous step, so the
                    // service org must be created before the workspace is processed.
                    mainContext.setSpaceId(Long.toString(zsoid));
                    mainContext.setPlan(String.valueOf(AccountProfile.getDefaultBundlePlanNo()));
                    WorkspaceProcessor processor = new WorkspaceProcessor(mainContext);
                    processor.process();

                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: Workspace Creation Success - {0} for Admin User - {1}", new Object[]{zsoid,adminUser});
                    infoJSON.put("SOID", zsoid);
                    infoJSON.put("notification_result",true);

                    // This case never reaches the break below: success returns here and every
                    // failure is thrown from the catch, so control never falls through into
                    // "bundle.getSubscriptionInfo".
                    return infoJSON;
                }
                catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: Exception occured for zuid {0}", zuid);
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: handleNotification :: createAccount - ", ex);
                    // Validation failures such as INVALID_DOMAIN and DOMAIN_ALREADY_EXIST are
                    // rethrown unchanged so the caller sees the specific code. Any other
                    // exception, including one from service org or workspace creation, becomes
                    // UNKNOWN_ERROR.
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
                    // This case has no workspace check. Unlike the migration cases, any failure is
                    // raised as UNKNOWN_ERROR instead of being logged and answered with an empty
                    // reply.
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
}
