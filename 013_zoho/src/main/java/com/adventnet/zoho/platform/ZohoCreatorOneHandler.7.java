package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.util.OrgUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.zohoone.ZohoOneCreatorUtil;
import com.zoho.creator.authorization.user.CreatorUser;
import com.zoho.creator.authorization.util.CreatorIAMUtil;
import com.zoho.creator.authorization.util.EditModePermissionUtil;
import com.zoho.creator.authorization.util.ShareSettingsUtil;
import com.zoho.creator.entitymodel.appcreator.MyUsers;
import com.zoho.creator.entitymodel.appcreator.WebApplication;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;
import com.zoho.zohoone.vo.ZohoOneAccountMember;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Zoho One handler for Zoho Creator: member details by zuid or email id
 * (permissions and departments), owner change and org owner initiator checks.
 */
public class ZohoCreatorOneHandler extends ZohoOneHandler
{
	private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

	public List<JSONObject> getMembersInfo(ZohoOneURI zohoOneURI, long zid, String action, JSONObject params, Long[] zuids) throws ZohoOneException{
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by zuid IN. zid - {0} & action - {1} & zuids - {2} & params - {3}", new Object[]{zid, action, Arrays.toString(zuids), params});
		List<JSONObject> returnList = new ArrayList<>();
		// Only the "general" action is handled. Any other action falls through and returns an
		// empty list.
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
						
						// A userId of 0 means no filter_currentuser was given, so every app the
						// member uses is listed. Otherwise only apps the filtering user
						// administers, develops or owns are listed.
						Long userId = filter_currentuser!=null ? zohoCreatorBean.getUserIdFromZuid(filter_currentuser) : 0;
						Map<String, Long> appOwnersMap = zohoCreatorBean.getAppOwnersMap();
						Map<Long, MyUsers> usersMap = zohoCreatorBean.getUsers();
						
						boolean isC6Account = SpaceUtil.isC6Account(zid);
						for(Long zuid : zuids) { 
							JSONObject zuidJSON = new JSONObject();
							Long userIdForZuid = (zuid !=null) ? zohoCreatorBean.getUserIdFromZuid(zuid) : null;
							Boolean isScopeAdmin = (zuid !=null) ? zohoCreatorBean.isSuperAdmin(zuid) : false;
							// Members are reported only when the zuid is non-null and non-zero and
							// maps to a known user not marked "Deleted", or when the zuid is a
							// super admin. Any other zuid still gets an empty object, so the
							// result keeps the input's length and order.
							if(((zuid != null && zuid != 0) && (userIdForZuid != null && usersMap.containsKey(userIdForZuid) && (!"Deleted".equals(usersMap.get(userIdForZuid).getStatus())))) || isScopeAdmin) {
								zuidJSON.put("zuid", Long.toString(zuid));
								zuidJSON.put("is_active", zohoCreatorBean.isUserActive(zohoCreatorBean.getEmailFromZuid(zuid)));
								
								// Role is 2 for the service org owner, 1 for a moderator and 0
								// otherwise. The owner check runs first, so an owner who is also a
								// moderator reports 2.
								int userRole = SpaceUtil.isServiceOrgOwner(zid, zuid) ? 2 : (SpaceUtil.isSoidModerator(zid, zuid, true, true) ? 1 : 0);
								zuidJSON.put("iam_sorg_role", userRole);

								Long currentUserId =  zohoCreatorBean.getUserIdFromZuid(zuid);
								
								JSONObject userPermissionInfo = new JSONObject();
								// C6 accounts report only is_administrator. Other accounts report
								// three flags, and all three are true for a super admin.
								if(isC6Account) 
								{
									userPermissionInfo.put("is_administrator", zohoCreatorBean.isAccountAdministrator(userIdForZuid));
			                        zuidJSON.put("permission",userPermissionInfo);																
								}
								else 
								{								
									userPermissionInfo.put("create_application", isScopeAdmin || zohoCreatorBean.isCreateAppPermitted(zohoCreatorBean.getEmailFromZuid(zuid)));				
									userPermissionInfo.put("account_setup", isScopeAdmin || zohoCreatorBean.isSetupPermitted(currentUserId));
									userPermissionInfo.put("subscription", isScopeAdmin || zohoCreatorBean.isSubscriptionPermitted(currentUserId));
									zuidJSON.put("permission",userPermissionInfo);
								}
								if(include_departments != null && include_departments) {
									JSONArray departmentList = new JSONArray();								
									for(WebApplication app:myApps) {
										boolean isStagingEnabled = isC6Account && zohoCreatorBean.isEnvironmentEnabledForApp(app.getApplicationId());
										boolean hasStagingPermission = isStagingEnabled && ShareSettingsUtil.hasStagingPermission(zid, app.getApplicationId(), userIdForZuid);
										// Apps are skipped when the member is neither an app user
										// nor has staging permission.
										if(!zohoCreatorBean.isAppUser(app.getApplicationId(),userIdForZuid) && !hasStagingPermission) {
											continue;
										}
										
										boolean addDepartment = false;
										// The owner lookup uses the app link name. The app is
										// listed if there is no filter, if the member has staging
										// permission, or if the filtering user is an active admin
										// or developer of the app or its owner.
										if(userId == 0 || hasStagingPermission || (userId != null && ((zohoCreatorBean.isActiveAppUser(app.getApplicationId(),userId) && zohoCreatorBean.isAdministratorOrDeveloper(app.getApplicationId(),userId)) || appOwnersMap.get(app.getLinkName()).equals(userId)))) {
											addDepartment = true;
										}
										LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by zuid - {0} & AppId - {1} & addDepartment - {2}", new Object[]{zuid, app.getApplicationId(), addDepartment});
										if(addDepartment) {
											// currentUserId comes from the same zuid lookup as
											// userIdForZuid. Without a row, the department carries
											// only department_id, is_staging_enabled and stages.
											Row row=OrgUtil.getMyAppUserRow(zid,app.getApplicationId(),currentUserId);
											JSONObject departmentInfo = new JSONObject();
											departmentInfo.put("department_id", app.getApplicationId());
											if(row != null) {
												departmentInfo.put("profile_id", (Long)row.get("PROFILE_ID"));
												// role_id is sent only for non-developers.
												if(!zohoCreatorBean.isDeveloper(app.getApplicationId(),userIdForZuid)) {
													departmentInfo.put("role_id", (Long)row.get("ROLE_ID"));
													departmentInfo.put("is_developer", false);
												}
												else {
													departmentInfo.put("is_developer", true);
												}
												int appPermission = 0;
												Long appId = app.getApplicationId();

												// For example, an app administrator gets 2 and a
												// developer gets 1. On staging-enabled apps the
												// developer check uses the development environment's
												// app id instead of the listed one.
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
												// There is one stage per environment link name.
												// can_publish is checked against the environment
												// that follows this one.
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
						// When the workspace is invalid, a single empty object is returned
						// whatever the number of zuids.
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
	 * This method matches members by email id. It mirrors the zuid variant, except that
	 * departments are skipped for account administrators and no app_permission is sent.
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
						// The bean is looked up under "ZohoCreatorBean" here, while the zuid
						// variant uses "ZohoCreatorBeanST".
						ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean", Long.toString(zid));
						List<WebApplication> myApps=zohoCreatorBean.getPersonalApps();
						Long userId = filter_currentuser!=null ? zohoCreatorBean.getUserIdFromZuid(filter_currentuser) : 0;
						Map<String, Long> appOwnersMap = zohoCreatorBean.getAppOwnersMap();
						Map<Long, MyUsers> usersMap = zohoCreatorBean.getUsers();
						// This is reassigned for every email that passes the member check.
						CreatorUser user = null;
						
						boolean isC6Account = SpaceUtil.isC6Account(zid);
						for(String email : emailIds) { 
							JSONObject zuidJSON = new JSONObject();
							Long currentUserId = zohoCreatorBean.getUserIdFromEmailId(email);
							boolean isScopeAdmin = (email !=null) ? zohoCreatorBean.isSuperAdmin(email) : false;
							// Emails with no known, non-deleted user and no super admin rights
							// yield an empty object, which keeps the result aligned with the
							// input.
							if(((currentUserId != null && usersMap.containsKey(currentUserId) && (!"Deleted".equals(usersMap.get(currentUserId).getStatus()))) || isScopeAdmin)) {
								user = CreatorIAMUtil.getUserByEmailId(email);
								// zuid stays null when no user is found for the email.
								Long zuid = user != null ? user.getZuid() : null;
								zuidJSON.put("email_id", email);
								zuidJSON.put("is_active", zohoCreatorBean.isUserActive(email));
								
								// Without a zuid the owner check cannot run, so the role falls
								// back to a moderator check by user id and never reaches 2.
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

								// Account administrators get no departments array at all.
								if(include_departments != null && include_departments && !zohoCreatorBean.isAccountAdministrator(currentUserId)) {
									// For a non-null email this repeats the lookup that gave
									// currentUserId.
									Long userIdForEmail = (email !=null) ? zohoCreatorBean.getUserIdFromEmailId(email) : null;
									JSONArray departmentList = new JSONArray();								
									for(WebApplication app:myApps) {
										boolean isStagingEnabled = isC6Account && zohoCreatorBean.isEnvironmentEnabledForApp(app.getApplicationId());
										boolean hasStagingPermission = isStagingEnabled && ShareSettingsUtil.hasStagingPermission(zid, app.getApplicationId(), userIdForEmail);
										if(!zohoCreatorBean.isAppUser(app.getApplicationId(),userIdForEmail) && !hasStagingPermission) {
											continue;
										}
										
										boolean addDepartment = false;
										// This follows the same inclusion rule as the zuid
										// variant: no filter, staging permission, or the filtering
										// user being an active admin, developer or owner.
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
						// When the workspace is invalid, a single empty object is returned
						// whatever the number of emails.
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
	
	public boolean changeOwner(ZohoOneURI zohoOneUri, long workspaceId, ZohoOneAccountMember zohoOneAccountMember, JSONObject params) throws ZohoOneException
	{
		LOGGER.log(Level.SEVERE, "[OrgOwnershipTransfer] : changeOwner - zohoOneUri :: {0}, workspaceId :: {1}, zohoOneAccountMember :: {2}, params :: {3}", new Object[]{zohoOneUri, workspaceId, zohoOneAccountMember, params});
		return true;
	}

	/**
	 * This returns true whenever filter_currentuser is present, whatever its value. A value that
	 * is not numeric throws NumberFormatException from Long.parseLong.
	 */
	public boolean isNonCreatorZohoOneOrgOwnerInitiator(JSONObject jsonParams) {
		Long creatorUser = (jsonParams!=null && jsonParams.has("filter_currentuser")) ? Long.parseLong(jsonParams.get("filter_currentuser").toString()) : null;
		if (Objects.nonNull(creatorUser)) {
			return true;
		}
		return false;
	}
}
