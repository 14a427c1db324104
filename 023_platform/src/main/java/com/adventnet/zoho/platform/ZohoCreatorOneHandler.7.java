package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.user.CreatorUser;
import com.adventnet.appcreator.util.OrgUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Row;
import com.zoho.creator.authorization.util.EditModePermissionUtil;
import com.zoho.creator.authorization.util.ShareSettingsUtil;
import com.zoho.creator.entitymodel.appcreator.MyUsers;
import com.zoho.creator.entitymodel.appcreator.WebApplication;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers member lookups for one account (zid), either by zuid or by email id, and returns one
 * JSON object per member that passes the filters.
 */
public class ZohoCreatorOneHandler extends ZohoOneHandler {

	private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());
	/**
	Fetches member details by ZUIDs
	*/
	public List<JSONObject> getMembersInfo(ZohoOneURI zohoOneURI, long zid, String action, JSONObject params, Long[] zuids) throws ZohoOneException {
		// Only the "general" action builds entries. Any other action returns an empty list.
		// Entries follow the order of zuids, and members that are filtered out are left out rather
		// than returned as empty objects.
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by zuid IN. zid - "+zid+" & action - "+action+" & zuids - "+Arrays.toString(zuids)+" & params - "+params);
		List<JSONObject> returnList = new ArrayList<>();
		switch(action) {
			case "general":
				try {
					Boolean include_departments = params != null && params.has("include_departments") ? params.getBoolean("include_departments") : null;
					Long filter_currentuser = params != null && params.has("filter_currentuser") ? params.getLong("filter_currentuser") : null;
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by zuid. zid - "+zid+" & include_departments - "+include_departments+" & filter_currentuser - "+filter_currentuser);
					ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
					List<WebApplication> myApps = zohoCreatorBean.getPersonalApps();
					// A userId of 0 means no current-user filter was given, so every app the
					// member belongs to becomes a department.
					Long userId = filter_currentuser != null ? zohoCreatorBean.getUserIdFromZuid(filter_currentuser) : 0l;
					Map<String, Long> appOwnersMap = zohoCreatorBean.getAppOwnersMap();
					Map<Long, MyUsers> usersMap = zohoCreatorBean.getUsers();
					
					boolean isC6Account = SpaceUtil.isC6Account(zid);
					for (Long zuid : zuids) {
						JSONObject zuidJSON = new JSONObject();
					
						Long userIdForZuid = zuid != null ? zohoCreatorBean.getUserIdFromZuid(zuid) : null;			
						// A super admin is listed even without a live user record, and gets every
						// non-C6 permission flag as true.
						Boolean isScopeAdmin = zuid != null ? zohoCreatorBean.isSuperAdmin(zuid) : false;
						// A member is included only with a non-null, non-zero zuid whose user
						// exists and is not "Deleted", unless isSuperAdmin accepted it.
						if ((zuid != null && zuid != 0 && userIdForZuid != null && usersMap.containsKey(userIdForZuid) && !"Deleted".equals(usersMap.get(userIdForZuid).getStatus())) || isScopeAdmin) {
							zuidJSON.put("zuid", Long.toString(zuid));
							zuidJSON.put("is_active", zohoCreatorBean.isUserActive(zohoCreatorBean.getEmailFromZuid(zuid)));
							// 2 = org owner, 1 = moderator, 0 = member
							int userRole = SpaceUtil.isServiceOrgOwner(zid, zuid) ? 2 : SpaceUtil.isSoidModerator(zid, zuid, true, true) ? 1 : 0;
							zuidJSON.put("iam_sorg_role", userRole);
							Long currentUserId = zohoCreatorBean.getUserIdFromZuid(zuid);
							JSONObject userPermissionInfo=new JSONObject();
							// C6 accounts report only is_administrator. Other accounts report
							// create_application, account_setup and subscription instead.
							if(isC6Account) {
								userPermissionInfo.put("is_administrator",zohoCreatorBean.isAccountAdministrator(userIdForZuid));
								zuidJSON.put("permission", userPermissionInfo);
							}
							else{
								userPermissionInfo.put("create_application", isScopeAdmin || zohoCreatorBean.isCreateAppPermitted(zohoCreatorBean.getEmailFromZuid(zuid)));
								userPermissionInfo.put("account_setup", isScopeAdmin || zohoCreatorBean.isSetupPermitted(currentUserId));
								userPermissionInfo.put("subscription", isScopeAdmin || zohoCreatorBean.isSubscriptionPermitted(currentUserId));
								zuidJSON.put("permission", userPermissionInfo);
							}
							if (include_departments != null && include_departments) {
								JSONArray departmentList = new JSONArray();
								for (WebApplication app : myApps) {
									// Staging only applies to C6 accounts whose app has
									// environments enabled. Staging permission alone is enough to
									// list the app, even for a non app user.
									boolean isStagingEnabled = isC6Account && zohoCreatorBean.isEnvironmentEnabledForApp(app.getApplicationId());
									boolean hasStagingPermission = isStagingEnabled && ShareSettingsUtil.hasStagingPermission(zid, app.getApplicationId(), userIdForZuid);
									if (zohoCreatorBean.isAppUser(app.getApplicationId(), userIdForZuid) || hasStagingPermission) {
										boolean addDepartment = false;
										// With a current-user filter, the app is listed only if
										// that user is an active administrator or developer of it,
										// or owns it. Staging permission skips this filter.
										if (
											userId == 0 || hasStagingPermission
											|| (userId != null &&
												(
													(
														zohoCreatorBean.isActiveAppUser(app.getApplicationId(), userId) && 
														zohoCreatorBean.isAdministratorOrDeveloper(app.getApplicationId(), userId)
													)
													|| appOwnersMap.get(app.getLinkName()).equals(userId)
												)
											)
										) {
											addDepartment = true;
										}
										LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by zuid. zuid - "+zuid+" & AppId - "+app.getApplicationId()+" & addDepartment - "+addDepartment);
										if (addDepartment) {
											// Without a row for this user, the department carries
											// only department_id and the staging fields.
											Row row = OrgUtil.getMyAppUserRow(zid, app.getApplicationId(), currentUserId);
											JSONObject departmentInfo = new JSONObject();
											departmentInfo.put("department_id", app.getApplicationId());
											if (row != null) {
												departmentInfo.put("profile_id", (Long)row.get("PROFILE_ID"));
												if (!zohoCreatorBean.isDeveloper(app.getApplicationId(), userIdForZuid)) {
													departmentInfo.put("role_id", (Long)row.get("ROLE_ID"));
													departmentInfo.put("is_developer", false);
												} else {
													departmentInfo.put("is_developer", true);
												}
												// 2 = app administrator, 1 = developer, 0 = neither.
												// When staging is on, the developer check runs
												// against the development app id, so a developer of
												// only the live app reports 0.
												int appPermission = 0;
												Long appId = app.getApplicationId();
												if (zohoCreatorBean.isAdministrator(appId, userIdForZuid)) {
													appPermission = 2;
												} else {
													appId = isStagingEnabled ? zohoCreatorBean.getDevelopmentAppId(appId) : appId;
													LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler {0}", new Object[]{ appId });
													if (zohoCreatorBean.isDeveloper(appId, userIdForZuid)) {
														appPermission = 1;
													}
												}
												departmentInfo.put("app_permission", appPermission);
												departmentInfo.put("is_active", "Active".equals((String)row.get("STATUS")));
											}
											departmentInfo.put("is_staging_enabled", isStagingEnabled);
											if (isStagingEnabled) {
												Map<String, String> envLinkNames = zohoCreatorBean.getEnvironmentNamesMap(app.getApplicationId());
												Map<String, Long> envAppId = zohoCreatorBean.getEnvironmentIdMap(app.getApplicationId());
												JSONArray stagesArray = new JSONArray();
												// Each environment reports access by developer
												// rights on that environment's own app id.
												for (Map.Entry<String, String> environment : envLinkNames.entrySet()) {
													JSONObject stageJSON = new JSONObject();
													Long appId = envAppId.get(environment.getKey());
													stageJSON.put("stage_display_name", environment.getValue());
													stageJSON.put("stage_link_name",environment.getKey());
													stageJSON.put("can_access",zohoCreatorBean.isDeveloper(appId, userIdForZuid));
													// Publishing is checked against the next
													// environment's app, the one this stage publishes
													// into.
													Long nextAppId = zohoCreatorBean.getNextEnvironmentApp(appId);
													stageJSON.put("can_publish",EditModePermissionUtil.isPublishEnabled(zid, nextAppId, userIdForZuid));
													stagesArray.put(stageJSON);
												}
												departmentInfo.put("stages", stagesArray);
											}
											departmentList.put(departmentInfo);
										}
									}
								}
								zuidJSON.put("departments", departmentList);
							}
							returnList.add(zuidJSON);
						}
					}
				} catch (Exception ex) {
					// Exceptions are logged, not rethrown, so callers get the members gathered
					// before the failure.
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by zuid :: action - MemberAction.GENERAL :: zid - "+zid+". Exception - "+ex.getMessage(), ex);
				}
				break;
		}
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by zuid :: returnList - "+returnList.toString());
		return returnList;
	}
	
	
	/**
	Fetches member details by email ids
	*/
	public List<JSONObject> getMembersInfo(ZohoOneURI zohoOneURI, long zid, String action, JSONObject params, String[] emailIds) throws ZohoOneException {
		// Same output as the zuid variant, keyed by email_id. Entries follow the order of
		// emailIds, and only the "general" action builds any.
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by email id IN. zid - {0} & action - {1} & emailIds - {2,e} & params - {3}", new Object[]{ zid, action, Arrays.toString(emailIds), params });
		List<JSONObject> returnList = new ArrayList<>();
		switch(action) {
			case "general":
				try {
					Boolean include_departments = params != null && params.has("include_departments") ? params.getBoolean("include_departments") : null;
					Long filter_currentuser = params != null && params.has("filter_currentuser") ? params.getLong("filter_currentuser") : null;
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by email id. zid - "+zid+" & include_departments - "+include_departments+" & filter_currentuser - "+filter_currentuser);
					ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean", Long.toString(zid));
					List<WebApplication> myApps = zohoCreatorBean.getPersonalApps();
					Long userId = filter_currentuser != null ? zohoCreatorBean.getUserIdFromZuid(filter_currentuser) : 0l;
					Map<String, Long> appOwnersMap = zohoCreatorBean.getAppOwnersMap();
					Map<Long, MyUsers> usersMap = zohoCreatorBean.getUsers();
					CreatorUser user = null;
					boolean isC6Account = SpaceUtil.isC6Account(zid);
					for (String email : emailIds) {
						// Included only when the email maps to a user that exists and is not
						// "Deleted", or when isSuperAdmin accepts the email.
						Long currentUserId = zohoCreatorBean.getUserIdFromEmailId(email);
						boolean isScopeAdmin = email != null ? zohoCreatorBean.isSuperAdmin(email) : false;
						if ((currentUserId != null && usersMap.containsKey(currentUserId) && !"Deleted".equals(usersMap.get(currentUserId).getStatus())) || isScopeAdmin) {
							user = CreatorUser.getUserByEmail(email);
							// An email with no CreatorUser leaves zuid null. The role then comes
							// from the user id check alone and can never be 2.
							Long zuid = user != null ? user.getZUID() : null;
							JSONObject zuidJSON = new JSONObject();
							zuidJSON.put("email_id", email);
							zuidJSON.put("is_active", zohoCreatorBean.isUserActive(email));
							// 2 = org owner, 1 = moderator, 0 = member; without a zuid only the moderator check by user id applies
							int userRole = zuid != null ? SpaceUtil.isServiceOrgOwner(zid, zuid) ? 2 : SpaceUtil.isSoidModerator(zid, zuid, true, true) ? 1 : 0 : SpaceUtil.isSoidModeratorByUserId(zid, currentUserId, true, true) ? 1 : 0;
							zuidJSON.put("iam_sorg_role", userRole);
							JSONObject userPermissionInfo = new JSONObject();
							if(isC6Account) {
								userPermissionInfo.put("is_administrator",zohoCreatorBean.isAccountAdministrator(currentUserId));
								zuidJSON.put("permission", userPermissionInfo);
							} else {
								userPermissionInfo.put("create_application", isScopeAdmin || zohoCreatorBean.isCreateAppPermitted(email));
								userPermissionInfo.put("account_setup", isScopeAdmin || zohoCreatorBean.isSetupPermitted(currentUserId));
								userPermissionInfo.put("subscription", isScopeAdmin || zohoCreatorBean.isSubscriptionPermitted(currentUserId));
								zuidJSON.put("permission", userPermissionInfo);
							}
							// Account administrators never get a departments array here.
							if (include_departments != null && include_departments && !zohoCreatorBean.isAccountAdministrator(currentUserId)) {
								Long userIdForEmail = email != null ? zohoCreatorBean.getUserIdFromEmailId(email) : null;
								JSONArray departmentList = new JSONArray();
								for (WebApplication app : myApps) {
									boolean isStagingEnabled = isC6Account && zohoCreatorBean.isEnvironmentEnabledForApp(app.getApplicationId());
									boolean hasStagingPermission = isStagingEnabled && ShareSettingsUtil.hasStagingPermission(zid, app.getApplicationId(), userIdForEmail);
									if (zohoCreatorBean.isAppUser(app.getApplicationId(), userIdForEmail) || hasStagingPermission) {
										boolean addDepartment = false;
										if (
											userId == 0 || hasStagingPermission
											|| (userId != null &&
												(
													(
														zohoCreatorBean.isActiveAppUser(app.getApplicationId(), userId) && 
														zohoCreatorBean.isAdministratorOrDeveloper(app.getApplicationId(), userId)
													)
													|| appOwnersMap.get(app.getLinkName()).equals(userId)
												)
											)
										) {
											addDepartment = true;
										}
										LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by email id. email - {0,e} & AppId - {1} & addDepartment - {2}", new Object[]{ email, app.getApplicationId(), addDepartment });
										if (addDepartment) {
											Row row = OrgUtil.getMyAppUserRow(zid, app.getApplicationId(), currentUserId);
											JSONObject departmentInfo = new JSONObject();
											departmentInfo.put("department_id", app.getApplicationId());
											// Unlike the zuid variant, no app_permission is
											// reported here.
											if (row != null) {
												departmentInfo.put("profile_id", (Long)row.get("PROFILE_ID"));
												if (!zohoCreatorBean.isDeveloper(app.getApplicationId(), userIdForEmail)) {
													departmentInfo.put("role_id", (Long)row.get("ROLE_ID"));
													departmentInfo.put("is_developer", false);
												} else {
													departmentInfo.put("is_developer", true);
												}
												departmentInfo.put("is_active", "Active".equals((String)row.get("STATUS")));
											}
											departmentInfo.put("is_staging_enabled", isStagingEnabled);
											if (isStagingEnabled) {
												Map<String, String> envLinkNames = zohoCreatorBean.getEnvironmentNamesMap(app.getApplicationId());
												Map<String, Long> envAppId = zohoCreatorBean.getEnvironmentIdMap(app.getApplicationId());
												JSONArray stagesArray = new JSONArray();
												for (Map.Entry<String, String> environment : envLinkNames.entrySet()) {
													JSONObject stageJSON = new JSONObject();
													Long appId = envAppId.get(environment.getKey());
													stageJSON.put("stage_display_name", environment.getValue());
													stageJSON.put("stage_link_name",environment.getKey());
													stageJSON.put("can_access",zohoCreatorBean.isDeveloper(appId, userIdForEmail));
													Long nextAppId = zohoCreatorBean.getNextEnvironmentApp(appId);
													stageJSON.put("can_publish",EditModePermissionUtil.isPublishEnabled(zid, nextAppId, userIdForEmail));
													stagesArray.put(stageJSON);
												}
												departmentInfo.put("stages", stagesArray);
											}
											departmentList.put(departmentInfo);
										}
									}
								}
								zuidJSON.put("departments", departmentList);
							}
							returnList.add(zuidJSON);
						}
					}
				} catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by email id :: action - MemberAction.GENERAL :: zid - "+zid+". Exception - ", ex);
				}
				break;
		}
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by email id :: returnList - {0,e}", returnList.toString());
		return returnList;
	}
	
}
