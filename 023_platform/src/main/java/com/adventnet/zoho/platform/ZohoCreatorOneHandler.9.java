package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.appcreator.util.OrgUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.zohoone.ZohoOneCreatorUtil;
import com.zoho.commons.db.rdbms.criteria.ZCCriteria;
import com.zoho.creator.authorization.util.EditModePermissionUtil;
import com.zoho.creator.authorization.util.ShareSettingsUtil;
import com.zoho.creator.edit.util.ZohoCreatorUtil;
import com.zoho.creator.entitymodel.appcreator.Application_Properties;
import com.zoho.creator.entitymodel.appcreator.Profiles;
import com.zoho.creator.entitymodel.appcreator.Roles;
import com.zoho.creator.entitymodel.appcreator.WebApplication;
import com.zoho.creator.metaobject.ZCApplication;
import com.zoho.creator.signup.util.SignupUtil;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;
import com.zoho.zohoone.ZohoOneUtil;
import com.zoho.zohoone.vo.ZohoOneOrg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers account-info requests for one zid, one action at a time. Each action catches and logs
 * its own exceptions, so a failure shows up as a missing key in the result rather than as a
 * ZohoOneException.
 */
public class ZohoCreatorOneHandler extends ZohoOneHandler {

	private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

	@Override
	public JSONObject getAccountInfo(ZohoOneURI zohoOneURI, long zid, String action, JSONObject params)
			throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo IN. action - " + action);
		JSONObject infoJSON = new JSONObject();
		// This is set for every action. An action that matches no case therefore returns an object
		// holding only this key. A null action throws NullPointerException from the switch.
		infoJSON.put("is_creator_c6", SignupUtil.isC6SignupPropertyEnabled(zid));
		switch (action) {

		case "members":
			break;

		case "departments":
			try {
				Long filter_currentuser = params!=null && params.has("filter_currentuser") ? params.getLong("filter_currentuser"):null;
				Boolean include_department_roles = params!=null && params.has("include_department_roles") ? params.getBoolean("include_department_roles"):null;
				Boolean include_department_profiles = params!=null && params.has("include_department_profiles") ? params.getBoolean("include_department_profiles"):null;
				Boolean need_department_info = params!=null && params.has("need_department_info") ? params.getBoolean("need_department_info"):null;
				// Unlike the flags above, member_status_active defaults to false rather than null,
				// because it is passed straight into getAppUserCount.
				Boolean member_status_active = params!=null && params.has("member_status_active") ? params.getBoolean("member_status_active"):false;
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.DEPARTMENTS :: filter_currentuser - " + filter_currentuser + " & include_department_roles - " + include_department_roles + " & include_department_profiles - " + include_department_profiles);
				ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
                List<WebApplication> myApps = zohoCreatorBean.getPersonalApps();
                Long userId = filter_currentuser != null ? zohoCreatorBean.getUserIdFromZuid(filter_currentuser) : 0;
				Map<String,Long> appOwnersMap = zohoCreatorBean.getAppOwnersMap();
                JSONArray departmentList = new JSONArray();
                for(WebApplication app : myApps) {
                	boolean addDepartment = false;
                	JSONObject departmentInfo = new JSONObject();
                	// A userId of 0 means no filter_currentuser was sent, so every personal app is
                	// listed. Otherwise the user must be an active app user who is also
                	// administrator or developer, or else be the app's owner.
                	if (userId == 0 || 
                			(userId != null && ((zohoCreatorBean.isActiveAppUser(app.getApplicationId(), userId) && zohoCreatorBean.isAdministratorOrDeveloper(app.getApplicationId(), userId)) 
                					|| appOwnersMap.get(app.getLinkName()).equals(userId)))) {
                		addDepartment = true;
                	}       	
                	ZCApplication zcApp = zohoCreatorBean.getApplication(app.getApplicationId());
                	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo :: action - AccountAction.DEPARTMENTS :: AppId - "+app.getApplicationId()+" & addDepartment - " + addDepartment);
                	if (addDepartment) {
                		departmentInfo.put("department_id", app.getApplicationId());
                		departmentInfo.put("department_name", app.getApplicationName());
                		// C6 accounts get staging details, and all other accounts get is_c5_app
                		// instead. In this listing, stage access and publish flags are always
                		// false.
                		if(SpaceUtil.isC6Account(zid)) {
                			departmentInfo.put("is_creator_c6", Boolean.TRUE);
                			boolean isStagingEnabled = zohoCreatorBean.isEnvironmentEnabledForApp(app.getApplicationId());
                			departmentInfo.put("is_staging_enabled", isStagingEnabled);
                			if(isStagingEnabled) {
                				JSONArray stagesArray = new JSONArray();
                				Map<String, String> envLinkNames = zohoCreatorBean.getEnvironmentNamesMap(app.getApplicationId());
                				for(Map.Entry<String, String> environment : envLinkNames.entrySet()) {
                					JSONObject stageJSON = new JSONObject();
                					stageJSON.put("stage_display_name", environment.getValue());
                					stageJSON.put("stage_link_name", environment.getKey());
                					stageJSON.put("can_access", false);
                					stageJSON.put("can_publish", false);
                					stagesArray.put(stageJSON);
                				}
                				departmentInfo.put("stages", stagesArray);
                			}
                		}
                		else {
                			departmentInfo.put("is_c5_app", zcApp.isPermissionModelApp());
                		}
                		// Any value of need_department_info, including false, turns on the detail
                		// block, because only presence is tested.
                		if (need_department_info != null) {
                			// This inner catch keeps a failure in icon, owner or link details from
                			// dropping the department. The department is still listed with
                			// whatever fields were set before the failure.
                			try {
								Iterator<Application_Properties> appProps = zohoCreatorBean.getAppPropEntities(app.getApplicationId());
								boolean flag = false;
								while(appProps.hasNext()) {
									Application_Properties appProp = appProps.next();
									switch(appProp.getProperty()) {
									case 15:
										flag = true;
										departmentInfo.put("app_icon_type", appProp.getValue());
										break;
									case 16:
										flag = true;
										departmentInfo.put("app_icon_name", appProp.getValue());
										break;
									case 17:
										flag = true;
										departmentInfo.put("app_icon_theme", appProp.getValue());
										break;
									}
								}
								// The default alphabet icon is used only when none of properties
								// 15, 16 or 17 is present. If only some of them are present, the
								// missing icon fields stay unset.
								if(!flag) {
									String iconName = ZohoCreatorUtil.getAlphabetIcon(app.getApplicationName());
									String iconTheme = ZohoCreatorUtil.getDefaultIconColor(iconName);
									departmentInfo.put("app_icon_name", iconName);
									departmentInfo.put("app_icon_type", "3");
									departmentInfo.put("app_icon_theme", iconTheme);
								}

								departmentInfo.put("customapp_link_name", app.getLinkName());
								// The member count respects member_status_active, which is false
								// when not sent.
								departmentInfo.put("members_count", zohoCreatorBean.getAppUserCount(app.getApplicationId(), zcApp.isPermissionModelApp(), member_status_active));
								// An app with no recorded owner is assigned the super admin as
								// owner. The map is then reloaded so that the owner_zuid lookup
								// below finds the new entry. This is a write made while serving a
								// read.
								if (appOwnersMap.get(app.getLinkName()) == null) {
									zohoCreatorBean.addOrUpdateAppOwner(app.getApplicationId(), zohoCreatorBean.getUserIdFromZuid(zohoCreatorBean.getSuperAdminZuid()));
									appOwnersMap = zohoCreatorBean.getAppOwnersMap();
									LOGGER.log(Level.SEVERE, "ZO_ACCOUNT_INFO_APP_OWNER :: ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.DEPARTMENTS :: zid - "+zid+" :: AppID - "+app.getApplicationId());
								}
								departmentInfo.put("owner_zuid", zohoCreatorBean.getMyUserEntity(appOwnersMap.get(app.getLinkName())).getZuid().toString());
								departmentInfo.put("created_time", app.getCreationDate().getTime());
								departmentInfo.put("customapp_uri", DataModelConstants.CREATORURL+"/"+SpaceUtil.getScreenNameFromZid(zid)+"/"+app.getLinkName());
								departmentInfo.put("customapp_settings_uri", DataModelConstants.CREATORURL+"/appbuilder/"+SpaceUtil.getScreenNameFromZid(zid)+"/"+app.getLinkName()+"/settings/edit");
							} catch (Exception ex) {
								LOGGER.log(Level.SEVERE, "ZO_ACCOUNT_INFO_EXCEPTION :: ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.DEPARTMENTS :: zid - "+zid+" :: AppID - "+app.getApplicationId()+". Exception - ", ex);
							}
                		}
                		// Roles and profiles are included only when their flag is explicitly true,
                		// unlike need_department_info.
                		if (include_department_roles != null && include_department_roles) {
                			JSONArray rolesList = new JSONArray();
                			Iterator<Roles> appRoles = zohoCreatorBean.getRoleEntities(app.getApplicationId());
                			while (appRoles.hasNext()) {
                				Roles role = appRoles.next();
                				JSONObject rolesInfo = new JSONObject();
                				rolesInfo.put("role_id", role.getRoleId());
                				rolesInfo.put("role_name", role.getName());
                				if (role.getParentRoleId() != null) {
                					rolesInfo.put("parent_role_id", role.getParentRoleId());
                				}
                				rolesList.put(rolesInfo);
                			}
                			departmentInfo.put("roles", rolesList);
                		}
                		if (include_department_profiles != null && include_department_profiles) {
                			JSONArray profilesList = new JSONArray();
                			Iterator<Profiles> appProfiles = zohoCreatorBean.getProfileEntities(app.getApplicationId());
                			while (appProfiles.hasNext()) {
                				Profiles profile = appProfiles.next();
                				// Profiles of type 2 are left out of the list.
                				if (profile.getType() != 2) {
                					JSONObject profilesInfo = new JSONObject();
                					profilesInfo.put("profile_id", profile.getProfileId());
                					profilesInfo.put("profile_name", profile.getName());
                					// Administrator and Developer profiles get iam_sorg_role 1.
                					// For Administrator, has_permission is the inverse of
                					// isPermissionModelApp.
                					if ("Administrator".equals(profile.getName()) || "Developer".equals(profile.getName())) {
                						profilesInfo.put("iam_sorg_role", 1);
                						if ("Administrator".equals(profile.getName())) {
                							if(zcApp.isPermissionModelApp()) {
                								profilesInfo.put("has_permission", false);	
                							}else {
                								profilesInfo.put("has_permission", true);
                							}
                						}else if("Developer".equals(profile.getName())) {
                							profilesInfo.put("is_developer", true);
                							profilesInfo.put("has_permission", false);
                						}
                					}else {
                						profilesInfo.put("iam_sorg_role", 0);
                					}
                					profilesList.put(profilesInfo);
                				}		
                			}
                			departmentInfo.put("profiles", profilesList);
                		}
                		departmentList.put(departmentInfo);
                	}                  	
                }
                infoJSON.put("departments", departmentList);
            } catch(Exception e) {
            	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.DEPARTMENTS :: zid - " + zid+". Exception - ",e );
            }
			break;

		case "profiles":
			break;

		case "roles":
			break;

		case "territories":
			break;

		case "pending_users":
			try {
				Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
				// Only the rows matching this criteria are loaded. The ZUID condition is applied
				// again on the fetched DataObject before reading rows.
				Criteria criteria = new Criteria(new Column("MyUsers", "ZUID"), 0L, 0);
				criteria = criteria.and(new Criteria(new Column("MyUsers", "ROLE"), "4" , 0));
				criteria = criteria.and(new Criteria(new Column("MyUsers", "STATUS"), "Deleted", 1));
				DataObject dob = pers.get("MyUsers", criteria);
				Criteria crit = new Criteria(new Column("MyUsers", "ZUID"), 0L, 0);
				Iterator <?> myPendingUsers = dob.getRows("MyUsers", crit);
				JSONArray pendingUsersList = new JSONArray();
				while (myPendingUsers.hasNext()) {
					Row row = (Row)myPendingUsers.next();
					JSONObject userInfo = new JSONObject();
					userInfo.put("email_id", (String)row.get("EMAIL_ID"));
					String status = (String)row.get("STATUS");
					// Any status other than exactly "Active" is reported as inactive.
					boolean isActive = status.equals("Active")?true:false;
					userInfo.put("is_active", isActive);
					userInfo.put("iam_sorg_role", SpaceUtil.isSoidModeratorByUserId(zid, (Long)row.get("USER_ID"), true, true));
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.PENDING_USERS :: userInfo - " + userInfo + ".");
					pendingUsersList.put(userInfo);
				}
				infoJSON.put("pending_users", pendingUsersList);
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.PENDING_USERS :: Exception - ",ex);
			}
			break;

		case "info":
			try {
				// include_ui_info defaults to false, which leaves info as an empty object.
				boolean include_ui_info = params!=null&&params.has("include_ui_info") ? params.getBoolean("include_ui_info"):false;
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.INFO :: zid - "+zid+". include_ui_info - "+include_ui_info);
				JSONObject uiInfo = new JSONObject();
				if (include_ui_info) {
					boolean isNewLive = ZohoCreatorUtil.isNewLiveDefault(String.valueOf(zid));
					uiInfo.put("is_old_ui", !isNewLive);
				}
				infoJSON.put("info", uiInfo);
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.INFO :: zid - "+ zid+ ". Exception - " + ex.getMessage(),ex);
			}
			break;

		case "permissions":
			try {
				// The value goes through toString before parsing, so both a number and a numeric
				// string are accepted. A non-numeric value is caught and leaves out the
				// permissions key.
				Long filter_currentuser = params!=null && params.has("filter_currentuser") ? Long.parseLong(params.get("filter_currentuser").toString()):null;
				LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.PERMISSIONS :: filter_currentuser - " + filter_currentuser);
				ZohoOneOrg zorg = ZohoOneUtil.getCurrentZohoOneOrg();
				// With no current org, the account is treated as not Zoho One.
				boolean isZohoOne = zorg!=null?zorg.isZohoOne():false;
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.PERMISSIONS :: isZohoOne - "+isZohoOne);
				JSONObject permissionJSON = new JSONObject();
				if (isZohoOne) {
					permissionJSON.put("exclude_subscription_permission",true);
				}
				else {
					permissionJSON.put("exclude_subscription_permission",false);
				}
				Long userId = null;
				ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
				if(filter_currentuser!=null) {
					userId = zohoCreatorBean.getUserIdFromZuid(filter_currentuser);
				}
				// When no current user is given, both update flags default to true.
				permissionJSON.put("can_update_permission",userId!=null ? zohoCreatorBean.isSetupPermitted(userId):true);
				permissionJSON.put("can_update_status",userId!=null ? zohoCreatorBean.isSetupPermitted(userId):true);
				JSONObject userPermissionInfo = new JSONObject();
				// The per-user permission flags are always false in this action.
				userPermissionInfo.put("create_application", false);
				userPermissionInfo.put("account_setup", false);
				userPermissionInfo.put("subscription", false);
				permissionJSON.put("permissions", userPermissionInfo);		
				infoJSON.put("permissions", permissionJSON);
			} catch(Exception e) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.PERMISSIONS :: Exception (Outside) - ",e);
			}
			break;

		case "filter_members":
			// params is used without a null check from here on. A null params fails inside the
			// try, and no filter_members key is returned.
			LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: zsoid - "+zid+" & params - " + params);
			try {
				Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));	
				SelectQuery userFilterQuery = new SelectQueryImpl(new Table("MyUsers"));
				userFilterQuery.addSelectColumn(new Column("MyUsers","*"));
				boolean isFilterCall = params.has("filter_departments") || 
						params.has("filter_department_roles") || params.has("filter_department_profiles") || params.has("filter_department_status");
				// The MyAppUsers join is needed whenever a filter below refers to MyAppUsers
				// columns. That is why all four department-level keys turn it on, not only
				// filter_departments.
				if (isFilterCall) {
					Join join = new Join("MyUsers", "MyAppUsers", new String[] {"USER_ID"}, new String[] {"USER_ID"}, 1);
					userFilterQuery.addJoin(join);
				}
				// Rows with MyUsers ROLE "1" join User_Permissions regardless of USER_ID. This
				// keeps them in the result when the permission filter further down is applied.
				Join join = new Join("MyUsers", "User_Permissions", ZCCriteria.get(new Column("MyUsers", "USER_ID"), new Column("User_Permissions", "USER_ID"), 0).or(ZCCriteria.get(new Column("MyUsers", "ROLE"), "1", 0)),
						1);
				userFilterQuery.addJoin(join);
				Criteria userFilterCriteria = new Criteria(
			    		new Column("MyUsers", "ROLE"), DataModelConstants.ELIGIBLE_USER_ROLES, 8);
				userFilterCriteria = userFilterCriteria.and(
		    	        new Criteria(new Column("MyUsers", "STATUS"), "Deleted", 1));
				userFilterCriteria = userFilterCriteria.and(ZCCriteria.get(new Column("MyUsers", "ZUID"), 0, 4));
				JSONArray departments = null;
				JSONArray departments_roles=null;
				JSONArray departments_profiles=null;
				String status = null;
				String departmentStatus = null;
				boolean isConfirmed = false;
				boolean isPending = false;
				boolean isC6Account = SpaceUtil.isC6Account(zid);
				ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
				if (params.has("filter_departments")) {
					departments = params.getJSONArray("filter_departments");
					List<Long> departmentArray = new ArrayList<Long>();
					for ( int i =0; i < departments.length(); i ++) {
						// Every element must be a Long. Any other type throws ClassCastException,
						// which is caught below, and then the filter_members key is left out
						// entirely.
						Long departmentId = (Long) departments.get(i);
						departmentArray.add(departmentId);
						// For C6 accounts, the ID list is widened with each department's
						// environment app IDs, so users of any stage also match. Environments with
						// a null ID are skipped.
						if(isC6Account) {
							Map<String, Long> envIdMap = zohoCreatorBean.getEnvironmentIdMap(departmentId);
							for (Map.Entry<String, Long> env: envIdMap.entrySet()) {
								if(env.getValue()!=null) {
									departmentArray.add(env.getValue());
								}
							}
						}
					}
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_departments - "+departmentArray);
					userFilterCriteria = userFilterCriteria.and(ZCCriteria.get(new Column("MyAppUsers","APPLICATION_ID"),departmentArray.toArray(),8));
					if(isC6Account) {
						// The or() wraps everything built so far, so a user linked to these apps
						// through Edit_Mode_User matches even without the earlier ROLE, STATUS and
						// ZUID conditions. Every filter added after this point is ANDed onto the
						// combined expression.
						userFilterCriteria = userFilterCriteria.or(ZCCriteria.get(Column.getColumn("Edit_Mode_User", "APPLICATION_ID"), departmentArray.toArray(),8));
						userFilterQuery.addJoin(new Join("MyUsers","Edit_Mode_User",new String[] {"USER_ID"}, new String[] {"USER_ID"}, 1));
					}
				}
				Integer permissionVal = 0;
				if(params.has("filter_create_application")) {
					// Each filter flag sets one bit: create_application is 0x1, account_setup is
					// 0x2 and subscription is 0x4. Only the presence of the key counts, not its
					// value.
					permissionVal = permissionVal | 0x1;
				}

				if(params.has("filter_account_setup")) {
					permissionVal = permissionVal | 0x2;
				}

				if(params.has("filter_subscription")) {
					permissionVal = permissionVal | 0x4;
				} 
				String permissions = Integer.toHexString(permissionVal); 
				if(!permissionVal.equals(0)) {
					ArrayList<String> permission = new ArrayList<>();
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_permission - "+permissionVal);
					// Hex "1" matches stored "1" or "3", "2" matches "2" or "3", and "3" matches
					// "3" only. Any combination that includes the subscription bit ("4" to "7")
					// hits no branch, so the list stays empty.
					if("1".equals(permissions)) {
						permission.add("1");
						permission.add("3"); 
					}else if ("2".equals(permissions)){
						permission.add("2");
						permission.add("3");
					} else if("3".equals(permissions)) {
						permission.add("3");
					}
					// Rows with MyUsers ROLE "1" pass this condition whatever their stored
					// permissions are.
					userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("User_Permissions", "PERMISSIONS"), permission.toArray(), 8).or(new Criteria(new Column("MyUsers","ROLE"), "1", 0)));
				}			
				// Status values other than active and inactive are ignored without adding a
				// condition.
				if (params.has("filter_status")) {
					status = String.valueOf(params.get("filter_status"));
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_status - "+status);
					if ("active".equals(status) || "inactive".equals(status)) {
						status = "active".equals(status) ? "Active" : "InActive";
						userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyUsers","STATUS"), status, 0));
					}
				}
				if (params.has("filter_department_roles")) {
					departments_roles = params.getJSONArray("filter_department_roles");
					Long[] departmentRolesArray = new Long[departments_roles.length()];
					for ( int i =0; i < departments_roles.length(); i ++) {
						departmentRolesArray[i] =  (Long) departments_roles.get(i);
					}
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_department_roles - "+departmentRolesArray);
					userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyAppUsers","ROLE_ID"), departmentRolesArray , 8));
				}
				if (params.has("filter_department_profiles")) {
					departments_profiles = params.getJSONArray("filter_department_profiles");
					Long[] departmentProfilesArray = new Long[departments_profiles.length()];
					for ( int i =0; i < departments_profiles.length(); i ++) {
						departmentProfilesArray[i] =  (Long) departments_profiles.get(i);
					}
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_department_profiles - "+departmentProfilesArray);
					userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyAppUsers","PROFILE_ID"), departmentProfilesArray , 8));
				}
				// This follows the same mapping as filter_status, but is applied to the per-app
				// MyAppUsers status.
				if (params.has("filter_department_status")) {
					departmentStatus =  String.valueOf(params.get("filter_department_status"));
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_department_status - " + departmentStatus);
					if ("active".equals(departmentStatus) || "inactive".equals(departmentStatus)) {
						departmentStatus = "active".equals(departmentStatus) ? "Active" : "InActive";
						userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyAppUsers","STATUS"), departmentStatus, 0));
					}
				}
				int checkCriteria = -1;
				if(params.has("filter_confirmed")) {
					isConfirmed = params.getBoolean("filter_confirmed");	
					checkCriteria = isConfirmed?1:checkCriteria;
				} if (params.has("filter_pending")) {
					isPending = params.getBoolean("filter_pending");
					checkCriteria = isPending?0:checkCriteria;
				}
				LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_pending_confirmed - " + checkCriteria);
				// The ZUID condition is added only when exactly one of the two flags is true. For
				// example, filter_confirmed=true alone gives 1, and filter_pending=true alone
				// gives 0. If both are true, or both are false or absent, confirmed and pending
				// users are both returned.
				if (checkCriteria!=-1 && (isConfirmed^isPending)) {
					userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyUsers","ZUID"), 0L, checkCriteria));
				}
				LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: userFilterCriteria - "+userFilterCriteria);
				userFilterQuery.setCriteria(userFilterCriteria);
				LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: userFilterQuery - "+userFilterQuery);
				DataObject dobj = pers.get(userFilterQuery);
				Iterator <?> iterator = dobj.getRows("MyUsers");
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: MyUser DataObject - "+dobj.toString());
				JSONArray confirmedUserArray = new JSONArray();
				JSONArray pendingUserArray = new JSONArray();
				JSONObject allUserObject = new JSONObject();
				boolean confirmedFlag = false, pendingFlag = false;
				while (iterator.hasNext()) {
					Row myUserRow = (Row) iterator.next();
					Long zuid = (Long) myUserRow.get("ZUID");
					Long currentUserId = (Long) myUserRow.get("USER_ID");
					String email = (String) myUserRow.get("EMAIL_ID");
					boolean userStatus = "Active".equals((String)myUserRow.get("STATUS")) ? true:false;
					JSONObject UserObject = new JSONObject();
					// Rows with ZUID 0 go to the pending_users list and all other rows go to
					// users. Their output shapes differ: confirmed users carry zuid, and pending
					// users carry email_id.
					if (zuid != 0) {
					    	confirmedFlag = true;
						UserObject.put("zuid", zuid);
						UserObject.put("is_active", userStatus);
						int userRole = zuid!=null ? SpaceUtil.isServiceOrgOwner(zid, zuid) ? 2 : SpaceUtil.isSoidModerator(zid, zuid, true, true) ? 1 : 0 : 
							(SpaceUtil.isSoidModeratorByUserId(zid,currentUserId, true, true) ?1:0);
						Boolean isScopeAdmin = zuid!=null ? zohoCreatorBean.isSuperAdmin(zuid):false;
						UserObject.put("iam_sorg_role", userRole);
						JSONObject userPermissionInfo = new JSONObject();
						if(isC6Account) {
							userPermissionInfo.put("is_administrator", zohoCreatorBean.isAccountAdministrator(currentUserId));
						}
						else {
							// A super admin reports all three permissions as true, and no
							// individual checks are made.
							userPermissionInfo.put("create_application", isScopeAdmin?isScopeAdmin:zohoCreatorBean.isCreateAppPermitted(email));
							userPermissionInfo.put("account_setup", isScopeAdmin?isScopeAdmin:zohoCreatorBean.isSetupPermitted(currentUserId));
							userPermissionInfo.put("subscription", isScopeAdmin?isScopeAdmin:zohoCreatorBean.isSubscriptionPermitted(currentUserId));
						}
						UserObject.put("permission", userPermissionInfo);
						if(params.has("filter_departments")) {
							JSONArray departmentList = new JSONArray();
							departments = params.getJSONArray("filter_departments");
							for ( int i =0; i < departments.length(); i ++) {
								Long departmentId = (Long) departments.get(i);
								// The email-derived user ID is used only on the non-C6 path below.
								// The C6 path uses the row's USER_ID.
								Long userIdForEmailId = zohoCreatorBean.getUserIdFromEmailId(email);
								JSONObject departmentInfo = new JSONObject();
								departmentInfo.put("department_id",departmentId);
								if(isC6Account) {
									// On C6 accounts, a department is listed when the user is an
									// app user or holds staging permission. The MyAppUsers row may
									// still be null, in which case only the ID and staging details
									// are filled.
									boolean isStagingEnabled = isC6Account ? zohoCreatorBean.isEnvironmentEnabledForApp(departmentId) : false;
									boolean hasStagingPermission = isStagingEnabled ? ShareSettingsUtil.hasStagingPermission(zid, departmentId, currentUserId) : false;
									 if (zohoCreatorBean.isAppUser(departmentId, currentUserId) || hasStagingPermission) {
										 Row row = OrgUtil.getMyAppUserRow(zid, departmentId, currentUserId);
											 departmentInfo.put("department_id",departmentId);
											 if (row!=null) {
												 departmentInfo.put("profile_id", (Long)row.get("PROFILE_ID"));
												 // Developers are marked with is_developer and get no
												 // role_id.
												 if (!zohoCreatorBean.isDeveloper(departmentId, currentUserId)) {
													 departmentInfo.put("role_id", (Long)row.get("ROLE_ID"));
													 departmentInfo.put("is_developer", false);
												 } else {
													 departmentInfo.put("is_developer", true);
												 }
												 departmentInfo.put("is_active", "Active".equals((String)row.get("STATUS")) ? true : false);
											 }
											 departmentInfo.put("is_staging_enabled", isStagingEnabled);
											 if(isStagingEnabled) {
												 Map<String, String> envLinkNames = zohoCreatorBean.getEnvironmentNamesMap(departmentId);
												 Map<String, Long> envAppId = zohoCreatorBean.getEnvironmentIdMap(departmentId);
												 JSONArray stagesArray = new JSONArray();
												 for(Map.Entry<String, String> environment : envLinkNames.entrySet()) {
													 JSONObject stageJSON = new JSONObject();
													 Long appId = envAppId.get(environment.getKey());
													 stageJSON.put("stage_display_name", environment.getValue());
													 stageJSON.put("stage_link_name", environment.getKey());
													 stageJSON.put("can_access", zohoCreatorBean.isDeveloper(appId, currentUserId));
													 // can_publish is checked against the next
													 // environment's app, not the stage itself.
													 Long nextAppId = zohoCreatorBean.getNextEnvironmentApp(appId);
													 stageJSON.put("can_publish", EditModePermissionUtil.isPublishEnabled(zid, nextAppId, currentUserId));
													 stagesArray.put(stageJSON);
												 }
												 departmentInfo.put("stages", stagesArray);
											 }
											 departmentList.put(departmentInfo);
									 }
								 }
								 else {
									 Row row = OrgUtil.getMyAppUserRow(zid, departmentId, userIdForEmailId);
									 if (row!=null) {
										 departmentInfo.put("profile_id", (Long)row.get("PROFILE_ID"));
										 departmentInfo.put("role_id", (Long)row.get("ROLE_ID"));
										 departmentInfo.put("is_active", "Active".equals((String)row.get("STATUS")) ? true : false);
										 departmentList.put(departmentInfo);
									 }
								 }
							}
							// departmentList is always non-null, so departments is always present,
							// possibly empty, whenever filter_departments was sent.
							if (departmentList != null) {
								UserObject.put("departments", departmentList);
							}
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: UserObject - "+ UserObject);
						}
						confirmedUserArray.put(UserObject);
					}
					else {
						pendingFlag = true;
						UserObject.put("email_id", email);
						UserObject.put("is_active", userStatus);
						int userRole = zuid!=null ? SpaceUtil.isServiceOrgOwner(zid, zuid) ? 2 : SpaceUtil.isSoidModerator(zid, zuid, true, true) ? 1 : 0 : 
							(SpaceUtil.isSoidModeratorByUserId(zid, currentUserId, true, true) ? 1 : 0 );
						UserObject.put("iam_sorg_role", userRole);
						// Pending users have ZUID 0, so the super admin check here goes by email
						// instead of zuid.
						boolean isScopeAdmin = email!=null ? zohoCreatorBean.isSuperAdmin(email):false;
						JSONObject userPermissionInfo = new JSONObject();
						if(isC6Account) {
							userPermissionInfo.put("is_administrator", zohoCreatorBean.isAccountAdministrator(currentUserId));
						}
						else {
							userPermissionInfo.put("create_application", isScopeAdmin|| zohoCreatorBean.isCreateAppPermitted(email));
							userPermissionInfo.put("account_setup", isScopeAdmin || zohoCreatorBean.isSetupPermitted(currentUserId));
							userPermissionInfo.put("subscription", isScopeAdmin || zohoCreatorBean.isSubscriptionPermitted(currentUserId));
						}
						UserObject.put("permission", userPermissionInfo);
						if(params.has("filter_departments")) {
							JSONArray departmentList = new JSONArray();
							departments = params.getJSONArray("filter_departments");
							for ( int i =0; i < departments.length(); i ++) {
								Long departmentId = (Long) departments.get(i);
								Long userIdForEmailId = zohoCreatorBean.getUserIdFromEmailId(email);
								JSONObject departmentInfo = new JSONObject();
								departmentInfo.put("department_id",departmentId);
								if(isC6Account) {
									boolean isStagingEnabled = isC6Account ? zohoCreatorBean.isEnvironmentEnabledForApp(departmentId) : false;
									boolean hasStagingPermission = isStagingEnabled ? ShareSettingsUtil.hasStagingPermission(zid, departmentId, currentUserId) : false;
									 if (zohoCreatorBean.isAppUser(departmentId, currentUserId) || hasStagingPermission) {
										 Row row = OrgUtil.getMyAppUserRow(zid, departmentId, currentUserId);
										 departmentInfo.put("department_id",departmentId);
										 if (row!=null) {
											 departmentInfo.put("profile_id", (Long)row.get("PROFILE_ID"));
											 if (!zohoCreatorBean.isDeveloper(departmentId, currentUserId)) {
												 departmentInfo.put("role_id", (Long)row.get("ROLE_ID"));
												 departmentInfo.put("is_developer", false);
											 } else {
												 departmentInfo.put("is_developer", true);
											 }
											 departmentInfo.put("is_active", "Active".equals((String)row.get("STATUS")) ? true : false);
										 }
										 departmentInfo.put("is_staging_enabled", isStagingEnabled);
										 if(isStagingEnabled) {
											 Map<String, String> envLinkNames = zohoCreatorBean.getEnvironmentNamesMap(departmentId);
											 Map<String, Long> envAppId = zohoCreatorBean.getEnvironmentIdMap(departmentId);
											 JSONArray stagesArray = new JSONArray();
											 for(Map.Entry<String, String> environment : envLinkNames.entrySet()) {
												 JSONObject stageJSON = new JSONObject();
												 Long appId = envAppId.get(environment.getKey());
												 stageJSON.put("stage_display_name", environment.getValue());
												 stageJSON.put("stage_link_name", environment.getKey());
												 stageJSON.put("can_access", zohoCreatorBean.isDeveloper(appId, currentUserId));
												 Long nextAppId = zohoCreatorBean.getNextEnvironmentApp(appId);
												 stageJSON.put("can_publish", EditModePermissionUtil.isPublishEnabled(zid, nextAppId, currentUserId));
												 stagesArray.put(stageJSON);
											 }
											 departmentInfo.put("stages", stagesArray);
										 }
										 departmentList.put(departmentInfo);
									 }
								}
								else {
									 Row row = OrgUtil.getMyAppUserRow(zid, departmentId, userIdForEmailId);
									 if (row!=null) {
										 departmentInfo.put("profile_id", (Long)row.get("PROFILE_ID"));
										 departmentInfo.put("role_id", (Long)row.get("ROLE_ID"));
										 departmentInfo.put("is_active", "Active".equals((String)row.get("STATUS")) ? true : false);
										 departmentList.put(departmentInfo);
									 }
								}
							}
							if (departmentList != null) {
								UserObject.put("departments", departmentList);
							}
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: UserObject - "+ UserObject);
						}
						pendingUserArray.put(UserObject);
					}
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: UserObject - "+ UserObject.toString());
				}
				// Each list is added only if at least one row of its kind was found. With no
				// matching rows, filter_members is an empty object.
				if(confirmedFlag) {
					allUserObject.put("users",confirmedUserArray);
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: confirmedFlag - " + allUserObject.toString());    
				}
				if (pendingFlag) {
					allUserObject.put("pending_users",pendingUserArray);
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: pendingFlag - " + allUserObject.toString());
				}
				infoJSON.put("filter_members", allUserObject);
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: Exception - ",ex);
			}

			break;

		case "customapp_members":
			LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: customapp_members :: zsoid - {0} & params - {1}",
					new Object[] {String.valueOf(zid),params});
			try {
				// This replaces infoJSON as a whole, so the is_creator_c6 key set at the top is
				// not part of this action's response. Without department_id, only is_creator_c6 is
				// returned.
				Long department_id = params!=null && params.has("department_id") ? Long.parseLong(params.get("department_id").toString()):null;
				if (department_id != null) {
					infoJSON = ZohoOneCreatorUtil.getCustomAppMembers(zid,department_id);
				}
			} catch(Exception e) {
				LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: customapp_members :: Exception - ",e);
			}
			break;

		}
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: infoJSON - "+infoJSON.toString());
		return infoJSON;
	}

}
