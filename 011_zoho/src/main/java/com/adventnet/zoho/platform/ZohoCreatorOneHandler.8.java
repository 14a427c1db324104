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
 * Zoho One handler for Creator workspaces: logo updates and Creator-side
 * notifications such as icon info, pending users and apps, invitations,
 * plan information, account creation and pricing lookups.
 */
public class ZohoCreatorOneHandler extends ZohoOneHandler
{
	private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

	/**
	 * Updates the logo only for a valid workspace. This method never returns false: an invalid
	 * workspace, a false result or any exception all end as UNSUPPORTED_OPERATION.
	 */
	public boolean updateLogo(ZohoOneURI zohoOneURI, long zid, String logoURL, JSONObject params) throws ZohoOneException {
		boolean status = false;
		try {
			if(isValidWorkspace(zid)) {
				status = SpaceUtil.updateLogo(zid, logoURL);
			}
			LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateLogo - {0}",new Object[]{status});
			if(!status) {
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
			}
			return status;
		}
		catch(Exception e)
		{
			// Also catches the exception thrown just above, which is replaced with the same code.
			throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
		}
	}

	/**
	 * Builds the reply for one Zoho One notification. An unknown action returns an empty object.
	 * Only create_account and bundle.getSubscriptionInfo throw; in the other cases errors are
	 * logged and whatever was already put is returned.
	 */
	public JSONObject handleNotification(ZohoOneURI zohoOneURI, long zid, String action, JSONObject message) throws  ZohoOneException {
		LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification IN. zid - {0}, action - {1}, message - {2}",new Object[]{zid, action, message});
		JSONObject infoJSON = new JSONObject();
		JSONArray failedUsers = new JSONArray();
		boolean confirmSuccess = true;
		switch(action) {
			case "custom_application_icon":
				try {
					// Dev setups serve static files from the server itself; other setups use the
					// CSS server. The scheme follows the current request.
					String serverPrefix = PropertiesUtil.StaticResource.getIsDevSetup() ?
						AppCreatorUtil.getScheme(CreatorIAMUtil.getCurrentRequest())+"://"+PropertiesUtil.StaticResource.getServerName()+"/" :
							AppCreatorUtil.getScheme(CreatorIAMUtil.getCurrentRequest())+"://"+PropertiesUtil.StaticResource.getCssServer()+"/";
					String url = serverPrefix + "creator/" + PropertiesUtil.StaticResource.getZCStaticLabel();
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification :: action - custom_application_icon :: URL - {0}",new Object[]{url});
					JSONObject customApplicationIconInfo = new JSONObject();
					JSONArray cssList = new JSONArray();
					cssList.put(url+"/css/zc-app-brand.css");
					customApplicationIconInfo.put("css_url", cssList);
					JSONArray fontList = new JSONArray();
					fontList.put(url+"/fonts/zc-app-brand-icons.eot");
					fontList.put(url+"/fonts/zc-app-brand-icons.svg");
					fontList.put(url+"/fonts/zc-app-brand-icons.ttf");
					fontList.put(url+"/fonts/zc-app-brand-icons.woff");
					customApplicationIconInfo.put("font_url", fontList);

					infoJSON.put("custom_application_icon", customApplicationIconInfo);
				}
				catch(Exception ex)
				{
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: handleNotification :: action - custom_application_icon :: zid - "+zid+". - "+ex.getMessage(),ex);
				}
				break;
			case "migration.fetchPendingUsers":
				try {
					// For an invalid workspace the key is left out and an empty object is
					// returned. Each migration case does the same.
					if(isValidWorkspace(zid)) {
						Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
						Criteria pendingUsersCriteria = new Criteria(new Column("MyUsers", "ZUID"), 0L, 0);
						pendingUsersCriteria = pendingUsersCriteria.and(new Criteria(new Column("MyUsers", "ROLE"), DataModelConstants.ELIGIBLE_USER_ROLES, 8));
						pendingUsersCriteria = pendingUsersCriteria.and(new Criteria(new Column("MyUsers", "STATUS"), "Deleted", 1));
						DataObject pendingUsersDobj = pers.get("MyUsers",pendingUsersCriteria);
						JSONArray pendingUsersList = new JSONArray();
						// An empty result still puts an empty pending_users array, so callers can
						// tell "none" from "not checked".
						if ((!pendingUsersDobj.isEmpty()) && (pendingUsersDobj.containsTable("MyUsers"))) {
							Iterator<Row> pendingUserIterator = pendingUsersDobj.getRows("MyUsers");
							while (pendingUserIterator.hasNext()) {
								Row row = pendingUserIterator.next();
								JSONObject pendingUserInfo = new JSONObject();
								pendingUserInfo.put("email_id",(String)(row.get("EMAIL_ID")));
								// String.valueOf turns a null STATUS into "null". Only the exact
								// value "Active" gives is_active true.
								String userStatus = String.valueOf(row.get("STATUS"));
								pendingUserInfo.put("is_active", ("Active".equals(userStatus))? Boolean.TRUE: Boolean.FALSE);
								pendingUsersList.put(pendingUserInfo);
							}
						}
						infoJSON.put("pending_users",pendingUsersList);
					}
				}
				catch(Exception ex)
				{
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: handleNotification :: action - migration.fetchPendingUsers - ",ex);
				}
				break;
			case "migration.fetchCustomApps":
				try {
					if(isValidWorkspace(zid)) {
						ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean)BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
						List<WebApplication> myApps = zohoCreatorBean.getPersonalApps();
						Map<String,Long> appOwnerMap = zohoCreatorBean.getAppOwnersMap();
						JSONArray customAppsList = new JSONArray();
						for(WebApplication app: myApps) {
							JSONObject customAppInfo = new JSONObject();
							customAppInfo.put("display_name",app.getApplicationName());
							customAppInfo.put("customapp_id",app.getApplicationId());
							Long appOwnerUserId = appOwnerMap.get(app.getLinkName());
							// Falls back to the workspace owner's zuid when the app's link name
							// has no owner entry, or when that owner id has no user entity.
							Long appOwnerZuid = appOwnerUserId != null ? zohoCreatorBean.getMyUserEntity(appOwnerUserId) != null ? zohoCreatorBean.getMyUserEntity(appOwnerUserId).getZuid() : zohoCreatorBean.getOwnerZuid() : zohoCreatorBean.getOwnerZuid();
							customAppInfo.put("owner_zuid",appOwnerZuid);
							customAppsList.put(customAppInfo);
						}
						infoJSON.put("apps",customAppsList);
					}
				}
				catch(Exception ex)
				{
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: handleNotification :: action - migration.fetchCustomApps - ",ex);
				}
				break;
			case "migration.confirmInvitation":
				try {
					if(isValidWorkspace(zid)) {
						ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean)BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
						// With a null message or no "invitations" key, the array is null. The loop
						// then throws at once, and the catch records output false with an empty
						// failed_users list.
						JSONArray invitationArray = message != null && message.has("invitations") ? message.getJSONArray("invitations") : null;
						try {
							for(int i=0; i<invitationArray.length(); i++) {
								JSONObject invitationObject = invitationArray.getJSONObject(i);
								long zuid = invitationObject.getLong("zuid");
								String emailId = invitationObject.getString("emailId");
								// An email with no user in this workspace is counted as failed
								// without calling confirmInvitation. Per-user failures do not stop
								// the loop; only an exception ends it early.
								if(zohoCreatorBean.getUserIdFromEmailId(emailId) != null) {
									boolean success = confirmInvitation(zohoOneURI, zid, zuid, emailId, null);
									if(!success){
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
						catch(Exception ex) {
							LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification :: action - migration.confirmInvitation :: Users :: Exception - ",ex);
							confirmSuccess = false;
						}
						infoJSON.put("output",confirmSuccess);
						infoJSON.put("failed_users", failedUsers);
					}
				}
				catch(Exception ex)
				{
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: handleNotification :: action - migration.confirmInvitation - ",ex);
				}
				break;
			case "migration.changeInvitationStatus":
				try {
					if(isValidWorkspace(zid)) {
						ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean)BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
						JSONArray emailIdsArray = message != null && message.has("emailIds") ? message.getJSONArray("emailIds") : null;
						// Defaults to false when is_active is absent, so a message without it asks
						// for the inactive status.
						boolean status = message != null && message.has("is_active") ? message.getBoolean("is_active") : false;
						try {
							for(int i=0; i<emailIdsArray.length(); i++) {
								String emailId = emailIdsArray.getString(i);
								// Each email is sent as its own one-element array, so each failure
								// can be listed against that one email.
								if(zohoCreatorBean.getUserIdFromEmailId(emailId) != null) {
									String[] userEmail = {emailId};
									boolean success = changeInvitationStatus(zohoOneURI, zid, userEmail, status, null);
									if(!success){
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
						catch(Exception ex) {
							LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification :: action - migration.changeInvitationStatus :: Users :: Exception - ",ex);
							confirmSuccess = false;
						}
						infoJSON.put("output",confirmSuccess);
						infoJSON.put("failed_users", failedUsers);
					}
				}
				catch(Exception ex)
				{
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: handleNotification :: action - migration.changeInvitationStatus - ",ex);
				}
				break;
			case "migration.deleteInvitation":
				try {
					if(isValidWorkspace(zid)) {
						ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean)BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
						JSONArray emailIdsArray = message != null && message.has("emailIds") ? message.getJSONArray("emailIds") : null;
						try {
							for(int i=0; i<emailIdsArray.length(); i++) {
								String emailId = emailIdsArray.getString(i);
								// An unknown email is reported as failed and is not deleted.
								if(zohoCreatorBean.getUserIdFromEmailId(emailId) != null) {
									boolean success = deleteInvitation(zohoOneURI, zid, emailId, null);
									if(!success){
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
						catch(Exception ex) {
							LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification :: action - migration.deleteInvitation :: Users :: Exception - ",ex);
							confirmSuccess = false;
						}
						infoJSON.put("output", confirmSuccess);
						infoJSON.put("failed_users",failedUsers);
					}
				}
				catch(Exception ex)
				{
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: handleNotification :: action - migration.deleteInvitation - ",ex);
				}
				break;

			case "plan_info":
				try{
					boolean isPaidPlan = false;
					if(isValidWorkspace(zid)){
						// can_be_migrated is true only for a paid plan. Both keys are left out for
						// an invalid workspace.
						isPaidPlan = AccountProfile.isPaidPlan();
						infoJSON.put("notification_result", true);
						infoJSON.put("can_be_migrated", isPaidPlan);
					}
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification :: action - plan :: zid - {0} ispaidplan - {1} ",new Object[]{zid,isPaidPlan});
					// Both the success and failure paths break, so this case never falls through
					// into create_account.
					break;
				}
				catch (Exception ex){
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: handleNotification :: action - plan - ",ex);
					break;
				}
			case "create_account":
				LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification zid - {0}, action - {1}, message - {2}",new Object[]{zid, action, message});
				// zuid is read before the try so the catch block can log it. A missing key or null
				// message therefore escapes as an unchecked exception and is not mapped to
				// UNKNOWN_ERROR.
				Long zuid = message.getLong("zuid");
				try {
					CreatorUser adminUser = CreatorIAMUtil.getUserByZuid(zuid);

					PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
					Long creatorUserID = pmmb.getCreatorUserIdByZid(zuid);
					ZIDDetails zidDetails = null;
					if (creatorUserID != null) {
						zidDetails = pmmb.getZIDDetailsByCreatorUserId(creatorUserID);
					}
					// Refuse a zuid that is already linked to a space and still has a workspace of
					// its own. Both conditions must hold to reject here.
					if (zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null
						&& SpaceUtil.isWorkspaceCreated(adminUser.getZuid()) != SpaceUtil.NO_SPACE) {
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: zuid - {0} already has a space reseerved (already owner in some other SOID)!", zuid);
						throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
					}
					// Even when the first check passes, a linked space record with any non-null
					// status counts as an existing account.
					if (zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null) {
						ZIDDetails spaceDetails = pmmb.getZIDDetailsByCreatorUserId(zidDetails.getSpaceIdCreatorUserId());
						if (spaceDetails.getStatus() != null) {
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: A Creator account already exists. Please merge that account :: zuid - {0} & SpaceIdCreatorUserId - {1}", new Object[]{zuid, zidDetails.getSpaceIdCreatorUserId()});
							throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage("A Creator account already exists.");
						}
					}
					String domainName = message.getString("portal_name");
					String displayName = message.getString("company_name");

					// The pattern allows 6 to 30 characters: a lowercase letter or digit at each
					// end, and 4 to 28 of lowercase letters, digits, '-', '_' or '.' between them.
					// A name made only of digits is refused. For example, "acme-sales" passes,
					// "12345678" fails as all digits and "abc" fails as too short. The check
					// applies to the name as received, before it is renamed below.
					if (!domainName.matches("^(?!\\d+$)[a-z0-9][a-z0-9-_.]{4,28}[a-z0-9]$")) {
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: domainName - {0} is Invalid (Regex or Length)!", domainName);
						throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_DOMAIN);
					}

					// Availability is checked on the name after renaming, which is the name used
					// for the org and the workspace.
					domainName = SignupUtil.checkAndRenamePortalName(domainName);
					if(CreatorIAMUtil.checkIsScreenNamePresent(domainName, adminUser, false, true)) {
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: domainName - {0} already taken!", domainName);
						throw new ZohoOneException(ZohoOneException.ErrorCode.DOMAIN_ALREADY_EXIST);
					}

					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: Domain Available - {0} for Admin User - {1}", new Object[]{domainName,adminUser});

					// The service org is created first because its ID becomes the workspace's
					// space id below.
					long zsoid = SignupUtil.createServiceOrg(adminUser, domainName, displayName, true, Workspace.AccountType.CREATOR);

					WorkspaceContext mainContext = new WorkspaceContext(WorkspaceContext.Action.CREATEZOHOONEWORKSPACE);
					mainContext.setRequest(IAMUtil.getCurrentRequest());
					mainContext.setScreenName(domainName);
					mainContext.setIAMUser(adminUser);
					mainContext.setVersion(SpaceUtil.Version.CREATOR_6);
					mainContext.setSpaceId(Long.toString(zsoid));
					// The plan is passed as the default bundle plan number in string form.
					mainContext.setPlan(String.valueOf(AccountProfile.getDefaultBundlePlanNo()));

					WorkspaceProcessor processor = new WorkspaceProcessor(mainContext);
					processor.process();

					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: Workspace Creation Success - {0} for Admin User - {1}", new Object[]{zsoid,adminUser});

					infoJSON.put("SOID",zsoid);
					infoJSON.put("notification_result",true);
					// Returns directly and skips the closing log. The catch always throws, so this
					// case never falls through.
					return infoJSON;
				}
				catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: Exception occured for zuid {0}", zuid);
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: handleNotification :: createAccount - ", ex);
					// ZohoOneExceptions raised above keep their own codes (UNSUPPORTED_OPERATION,
					// INVALID_DOMAIN, DOMAIN_ALREADY_EXIST). Any other failure, including one from
					// workspace processing after the service org exists, is reported as
					// UNKNOWN_ERROR.
					if (ex instanceof ZohoOneException)
						throw (ZohoOneException) ex;
					else throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
				}
			case "bundle.getSubscriptionInfo" :
				LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification zid - {0}, action - {1}, message - {2}",new Object[]{zid, action, message});
				try{
					// Runs without a workspace validity check, unlike the migration actions.
					String pricingVersion = ZohoOneCreatorUtil.getPricingVersion(zid);
					infoJSON.put("pricing_view",pricingVersion);
					infoJSON.put("notification_result",true);
				}
				catch(Exception e){
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification :: pricingVersion zid - {0}", new Object[]{zid});
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: handleNotification :: pricingVersion", e);
					throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
				}
			// Reached only on success, because the catch always throws.
			break;
			default:
				break;
		}
		LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification :: infoJSON - {0}",new Object[]{infoJSON});
		return infoJSON;
	}

}
