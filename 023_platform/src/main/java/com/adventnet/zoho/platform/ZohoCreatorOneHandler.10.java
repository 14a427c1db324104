package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.user.CreatorUser;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.CreatorIAMUtil;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.IAMUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.zoho.creator.authorization.signup.WorkspaceContext;
import com.zoho.creator.authorization.signup.WorkspaceProcessor;
import com.zoho.creator.config.util.PropertiesUtil;
import com.zoho.creator.entitymodel.appcreator.WebApplication;
import com.zoho.creator.metaobject.PublicUserMetaManagerBean;
import com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl;
import com.zoho.creator.metaobject.publicmeta.ZIDDetails;
import com.zoho.creator.pricing.AccountProfile;
import com.zoho.creator.pricing.UpdatePlanImpl;
import com.zoho.creator.pricing.meta.CreatorPlan;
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

/**
 * Answers Zoho One callbacks for a Creator account, identified by zid: logo updates, notification
 * actions, migration queries and account creation.
 */
public class ZohoCreatorOneHandler extends ZohoOneHandler {

	private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());
	
    @Override
    public boolean updateLogo(ZohoOneURI zohoOneURI, long zid, String logoURL, JSONObject params) throws ZohoOneException{
    	boolean status = SpaceUtil.updateLogo(zid, logoURL);
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateLogo - "+status); //No I18N
		// A false result is reported as UNSUPPORTED_OPERATION, so this method only ever returns
		// true.
		if(!status){
			throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
		}
        return status;
    }

    @Override
    public JSONObject handleNotification(ZohoOneURI zohoOneURI, long zid, String action, JSONObject message) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification IN. zid - {0}, action - {1}, message - {2}", new Object[]{zid, action, message});
        // The persistence handle is only used by migration.fetchPendingUsers.
        Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
        JSONObject infoJSON = new JSONObject();
        // These are shared by the invitation cases. Only one case runs per call, so every call
        // starts with an empty list and true.
        JSONArray failedUsers = new JSONArray();
        boolean confirmSuccess = true;
        // A null action makes the String switch throw a NullPointerException. An unknown action
        // falls to default and returns an empty JSON object.
        switch (action) {
            case "custom_application_icon":
                try {
                    // The scheme comes from the current request. The host is the server name on a
                    // dev setup and the CSS server otherwise.
                    String serverPrefix = PropertiesUtil.StaticResource.getIsDevSetup() ? 
                            AppCreatorUtil.getScheme(CreatorIAMUtil.getCurrentRequest()) + "://" + PropertiesUtil.StaticResource.getServerName() + "/" :
                            AppCreatorUtil.getScheme(CreatorIAMUtil.getCurrentRequest()) + "://" + PropertiesUtil.StaticResource.getCssServer() + "/";
                    String url = serverPrefix + "creator/" +  PropertiesUtil.StaticResource.getZCStaticLabel();
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification :: action - custom_application_icon :: URL - "+url);

                    JSONObject customApplicationIconInfo = new JSONObject();
                    JSONArray cssList = new JSONArray();
                    cssList.put(url + "/css/zc-app-brand.css"); //No I18N
                    customApplicationIconInfo.put("css_url", cssList);

                    JSONArray fontList = new JSONArray();
                    fontList.put(url + "/fonts/zc-app-brand-icons.eot"); //No I18N
                    fontList.put(url + "/fonts/zc-app-brand-icons.svg"); //No I18N
                    fontList.put(url + "/fonts/zc-app-brand-icons.ttf"); //No I18N
                    fontList.put(url + "/fonts/zc-app-brand-icons.woff"); //No I18N
                    customApplicationIconInfo.put("font_url", fontList);
                    
                    infoJSON.put("custom_application_icon", customApplicationIconInfo);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - custom_application_icon :: zid - " + zid + ". Exception - " + ex.getMessage(), ex);
                }
                break;

            case "migration.fetchPendingUsers":
                try {
                    // The three conditions are ANDed: ZUID against 0, ROLE against
                    // ELIGIBLE_USER_ROLES and STATUS against "Deleted", each with the comparator
                    // code shown.
                    Criteria pendingUsersCriteria = new Criteria(new Column("MyUsers", "ZUID"), 0L, 0);
                    pendingUsersCriteria = pendingUsersCriteria.and(new Criteria(new Column("MyUsers", "ROLE"), DataModelConstants.ELIGIBLE_USER_ROLES, 8));
                    pendingUsersCriteria = pendingUsersCriteria.and(new Criteria(new Column("MyUsers", "STATUS"), "Deleted", 1));
                    DataObject pendingUsersDobj = pers.get("MyUsers", pendingUsersCriteria);
                    JSONArray pendingUsersList = new JSONArray();

                    // When no rows match, pending_users is still sent as an empty array.
                    if (!pendingUsersDobj.isEmpty() && (pendingUsersDobj.containsTable("MyUsers"))) {
                        Iterator<Row> pendingUserIterator = pendingUsersDobj.getRows("MyUsers");
                        while (pendingUserIterator.hasNext()) {
                            Row row = pendingUserIterator.next();
                            JSONObject pendingUserInfo = new JSONObject();
                            pendingUserInfo.put("email_id", (String) row.get("EMAIL_ID"));

                            // String.valueOf on the Object turns a null STATUS into "null", so
                            // is_active is true only when the status is exactly "Active".
                            String userStatus = String.valueOf((Object) row.get("STATUS"));
                            pendingUserInfo.put("is_active", "Active".equals(userStatus) ? Boolean.TRUE : Boolean.FALSE);
                            pendingUsersList.put(pendingUserInfo);
                        }
                    }
                    infoJSON.put("pending_users", pendingUsersList);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - migration.fetchPendingUsers :: Exception - ", ex);
                }
                break;

            case "migration.fetchCustomApps":
                try {
                    ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST",Long.toString(zid)); //No I18N
                    List<WebApplication> myApps = zohoCreatorBean.getPersonalApps();
                    Map<String, Long> appOwnerMap = zohoCreatorBean.getAppOwnersMap(); 
                    JSONArray customAppsList = new JSONArray();

                    for (WebApplication app : myApps) {
                        JSONObject customAppInfo = new JSONObject();
                        customAppInfo.put("display_name", app.getApplicationName());
                        customAppInfo.put("customapp_id", app.getApplicationId());

                        Long appOwnerUserId = appOwnerMap.get(app.getLinkName());

                        // The owner falls back to the account owner's ZUID when the app has no
                        // entry in the owner map or the mapped user id has no user entity.
                        Long appOwnerZuid = (appOwnerUserId != null) ? ((zohoCreatorBean.getMyUserEntity(appOwnerUserId) != null) ? zohoCreatorBean.getMyUserEntity(appOwnerUserId).getZuid() : zohoCreatorBean.getOwnerZuid()) : zohoCreatorBean.getOwnerZuid();
                        customAppInfo.put("owner_zuid", appOwnerZuid);    //No I18N                     
                        customAppsList.put(customAppInfo);
                    }
                    infoJSON.put("apps", customAppsList);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - migration.fetchCustomApps :: Exception - ", ex);
                }
                break;

            case "migration.confirmInvitation":
                try {
                    ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST",Long.toString(zid)); //No I18N
                    // If the message has no "invitations" array, the loop throws at once. The
                    // inner catch then reports output false with an empty failed_users list.
                    JSONArray invitationArray = (message != null) && message.has("invitations") ? message.getJSONArray("invitations") : null;// No I18N
                    try {
                        for (int i = 0; i < invitationArray.length(); i++) {
                            JSONObject invitationObject = invitationArray.getJSONObject(i);
                            long zuid = invitationObject.getLong("zuid");
                            String emailId = invitationObject.getString("emailId");
                            // An email with no user id counts as a failure without calling
                            // confirmInvitation. An exception part way through stops the loop, so
                            // failed_users lists only the entries handled before it.
                            if (zohoCreatorBean.getUserIdFromEmailId(emailId) != null) {
                                boolean success = confirmInvitation(zohoOneURI, zid, zuid, emailId, null);
                                if (!success) {
                                    failedUsers.put(emailId);
                                    confirmSuccess = false;
                                }
                            } else {
                                failedUsers.put(emailId);
                                confirmSuccess = false;
                            }
                        }
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - migration.confirmInvitation :: Users :: Exception - ", ex);
                        confirmSuccess = false;
                    }
                    infoJSON.put("output", confirmSuccess);
                    infoJSON.put("failed_users", failedUsers);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - migration.confirmInvitation :: Exception - ", ex);
                }
                break;

            case "migration.changeInvitationStatus":
                try {
                    ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST",Long.toString(zid)); //No I18N
                    JSONArray emailIdsArray = (message != null) && message.has("emailIds") ? message.getJSONArray("emailIds") : null; // No I18N
                    // When "is_active" is absent the status defaults to false, so the listed users
                    // are set inactive.
                    boolean status = (message != null) && message.has("is_active") ? message.getBoolean("is_active") : false;
                    try {
                        for (int i = 0; i < emailIdsArray.length(); i++) {
                            String emailId = emailIdsArray.getString(i);
                            if (zohoCreatorBean.getUserIdFromEmailId(emailId) != null) {
                                // Each email is sent in its own one-element array so that a
                                // failure can be tied to that email.
                                String[] userEmail = {emailId};
                                boolean success = changeInvitationStatus(zohoOneURI, zid, userEmail, status, null);
                                if (!success) {
                                    failedUsers.put(emailId);
                                    confirmSuccess = false;
                                }
                            } else {
                                failedUsers.put(emailId);
                                confirmSuccess = false;
                            }
                        }
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - migration.changeInvitationStatus :: Users :: Exception - ",ex);
                        confirmSuccess = false;
                    }
                    infoJSON.put("output", confirmSuccess);
                    infoJSON.put("failed_users", failedUsers);
                } catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - migration.changeInvitationStatus :: Exception - ",ex);
                }
                break;

            case "migration.deleteInvitation":
                try {
                    ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST",Long.toString(zid)); //No I18N
                    JSONArray emailIdsArray = (message != null) && message.has("emailIds") ? message.getJSONArray("emailIds") : null; // No I18N
                    try {
                        for (int i = 0; i < emailIdsArray.length(); i++) {
                            String emailId = emailIdsArray.getString(i);
                            if (zohoCreatorBean.getUserIdFromEmailId(emailId) != null) {
                                boolean success = deleteInvitation(zohoOneURI, zid, emailId, null);
                                if (!success) {
                                    failedUsers.put(emailId);
                                    confirmSuccess = false;
                                }
                            } else {
                                failedUsers.put(emailId);
                                confirmSuccess = false;
                            }
                        }
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - migration.deleteInvitation :: Users :: Exception - ",ex);
                        confirmSuccess = false;
                    }
                    infoJSON.put("output", confirmSuccess);
                    infoJSON.put("failed_users", failedUsers);
                } catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - migration.deleteInvitation :: Exception - ",ex);
                }
                break;
            case "plan_info" :
                try {

                    // can_be_migrated is true only for a paid current plan. If the lookup throws,
                    // the response has neither notification_result nor can_be_migrated.
                    boolean isPaidPlan = AccountProfile.isPaidPlan(UpdatePlanImpl.getInstance(String.valueOf(zid)).getCurrentPlanNo()); //No I18N
                    infoJSON.put("notification_result", true);
                    infoJSON.put("can_be_migrated",isPaidPlan);
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - plan :: zid - {0} ispaidplan - {1} ", new Object[]{zid, isPaidPlan}); //No I18N
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - plan :: Exception - ", ex);
                }
                break;

            case "create_account":
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification zid - {0}, action - {1}, message - {2}", new Object[]{zid, action, message});
                
                // zuid is read before the try block, so a null message or a missing "zuid" throws
                // a JSONException straight to the caller instead of being mapped to UNKNOWN_ERROR
                // below.
                Long zuid = message.getLong("zuid");
                
                try {

                    CreatorUser adminUser = CreatorUser.getUserByZuid(zuid);
                    PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
                    Long creatorUserID = pmmb.getCreatorUserIdByZid(zuid);
                    
                    ZIDDetails zidDetails = null;
                    
                    if(creatorUserID != null) {
                        zidDetails=pmmb.getZIDDetailsByCreatorUserID(creatorUserID);
                    }
                    
                    if(zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null){
                        // A non-zero result means this admin already has a workspace, so the
                        // request is refused before the account status is checked.
                        if(SpaceUtil.isWorkspaceCreated(Long.valueOf(adminUser.getZUID())).intValue() != 0){
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: zuid - {0} already has a space reseerved (already owner in some other SOID)!",zuid);
                            throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
                        }                        
                    }

                    if(zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null){
                        ZIDDetails spaceDetails=pmmb.getZIDDetailsByCreatorUserID(zidDetails.getSpaceIdCreatorUserId());
                        
                        // A non-null status on the space owner's record means a Creator account
                        // already exists. That case is refused with its own message.
                        if(spaceDetails.getStatus() != null){
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: A Creator account already exists. Please merge that account :: zuid - {0} & SpaceIdCreatorUserId - {1}",new Object[]{zuid,zidDetails.getSpaceIdCreatorUserId()});
                            throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage("A Creator account already exists.");
                        }
                    }
                    
                    String domainName = message.getString("portal_name");
                    
                    String displayName = message.getString("company_name");

                    // Only the name as received is checked: lowercase letters, digits, '_' and
                    // '.', at least 6 characters. For example, "myco" fails on length and "My_Co1"
                    // fails on the uppercase letters. The availability check at 285 uses the name
                    // returned by checkAndRenamePortalName, which this regex does not see.
                    if(! domainName.matches("^[a-z0-9_.]+$") || domainName.length() < 6){
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: domainName - {0} is Invalid (Regex or Length)!",domainName);
                        throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_DOMAIN);
                    }
                    
                    domainName = SignupUtil.checkAndRenamePortalName(domainName);
                    
                    if(CreatorIAMUtil.checkIsScreenNamePresent(domainName, adminUser, false, true)){
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: domainName - {0} already taken!",domainName);    
                        throw new ZohoOneException(ZohoOneException.ErrorCode.DOMAIN_ALREADY_EXIST);
                    }
                    
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: Domain Available - {0} for Admin User - {1}",new Object[]{domainName,adminUser});

                    // The service org is created first because its id becomes the workspace's
                    // space id below. If a later step throws, the org already exists.
                    long zsoid = CloudSignupUtil.createServiceOrg(adminUser, domainName, displayName, null, true, true);

                    WorkspaceContext mainContext = new WorkspaceContext(WorkspaceContext.Action.CREATEZOHOONEWORKSPACE);
                    mainContext.setRequest(IAMUtil.getCurrentRequest());
                    mainContext.setScreenName(domainName);
                    mainContext.setIAMUser(adminUser);
                    mainContext.setVersion(SpaceUtil.Version.CREATOR_6);
                    mainContext.setSpaceId(Long.toString(zsoid));
                    // New workspaces created here start on the PROFESSIONAL_V7_TRIAL plan with
                    // version CREATOR_6.
                    mainContext.setPlan(String.valueOf(CreatorPlan.PROFESSIONAL_V7_TRIAL.getPlanNo()));
                    WorkspaceProcessor processor = new WorkspaceProcessor(mainContext);
                    processor.process();
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: Workspace Creation Success - {0} for Admin User - {1}",new Object[]{zsoid,adminUser});
                                        
                    infoJSON.put("SOID", zsoid);
                    infoJSON.put("notification_result", true );
                    
                    // Returns here directly, so the infoJSON log at the end of the method is
                    // skipped for create_account.
                    return infoJSON;
                } catch (Exception ex) {
                	// Every failure in create_account ends in an exception. ZohoOneExceptions such
                	// as INVALID_DOMAIN or DOMAIN_ALREADY_EXIST pass through unchanged, and any
                	// other exception becomes UNKNOWN_ERROR. The case never reaches the default
                	// branch or the final log.
                	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: Exception occured for zuid {0}",zuid);
                	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: Exception - ", ex);
                    if(ex instanceof ZohoOneException){
                    	throw (ZohoOneException)ex;
                    } else {
                    	throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
                    }
                }
                
            default :
                break;
        }
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: infoJSON - " + infoJSON.toString());
        return infoJSON;
    }
}
