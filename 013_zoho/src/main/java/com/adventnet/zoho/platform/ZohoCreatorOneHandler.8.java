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
import com.adventnet.iam.AppServiceMember;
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
 * Zoho One account handler for Creator workspaces. It answers account queries for one org id,
 * reading through the org's ZohoCreatorBeanST bean and its MyUsers tables.
 */
public class ZohoCreatorOneHandler extends ZohoOneHandler {
    private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

    /**
     * Builds account information for a Creator workspace. The requested action
     * selects what is returned: UI info, departments, pending users, permissions,
     * filtered members or custom app members.
     */
    public JSONObject getAccountInfo(ZohoOneURI uri, long org_id, String params_name, JSONObject request) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo IN. action - {0}", new Object[]{params_name});
        JSONObject resp = new JSONObject();
         
        // This is put before the switch, so every other response carries it. That includes unknown
        // actions and failed branches, whose catch blocks only log.
        resp.put("is_creator_c6",SignupUtil.isC6SignupPropertyEnabled(org_id));
        zohoone_action_block:
        {
            String action = params_name;
            // A null params_name throws NullPointerException here, outside every try. An unknown
            // action matches no case and returns just is_creator_c6.
            switch (action) {

            case "info": {
				try
				{
                // When include_ui_info is absent or false, "info" is returned as an empty object.
                boolean include_ui_info = request!=null&&request.has("include_ui_info")?request.getBoolean("include_ui_info"):false; /* boolean included to get zc ui type */
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.INFO :: zid - {0}. include_ui_info - {1}", new Object[]{org_id, include_ui_info});
               
                // An unlabelled break inside a case leaves the switch. The switch is the last
                // statement of the labelled block, so this ends the action the same way the
                // labelled break does, with nothing added to resp.
                if(!ZohoOneCreatorUtil.isValidWorkSpace(org_id))
					break;
				
                JSONObject info = new JSONObject();
                if (include_ui_info) {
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
            
            // These actions add nothing beyond is_creator_c6.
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
                // This defaults to false and is passed to the members count below.
                Boolean member_status_active = request!=null&&request.has("member_status_active")?request.getBoolean("member_status_active"):false;
                
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.DEPARTMENTS :: filter_currentuser - {0} & include_department_roles - {1} & include_department_profiles - {2}", new Object[]{filter_currentuser, include_department_roles, include_department_profiles});

                if(!ZohoOneCreatorUtil.isValidWorkSpace(org_id))
					break;
				
                ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(org_id));
                List<WebApplication> myApps = zohoCreatorBean.getPersonalApps();
                // With no filter_currentuser, 0 stands for every user and the apps are not
                // narrowed by membership.
                Long zuid = filter_currentuser!=null?zohoCreatorBean.getUserIdFromZuid(filter_currentuser):Long.valueOf(0);
                
                Map<String,Long> appOwnersMap = zohoCreatorBean.getAppOwnersMap();

                JSONArray appDepartment = new JSONArray();
                boolean addDepartment = false;
                Boolean isC6Account = SpaceUtil.isC6Account(org_id);
                for (WebApplication app : myApps) {
                    // On C6 accounts, apps of type 2 are left out of the department list.
                    if(isC6Account && app.getAppType().intValue() == 2) {
                        continue;
                    }
                    addDepartment = false;
                    JSONObject deptInfo = new JSONObject();
                
                    // Despite its name, zuid holds the user id returned by getUserIdFromZuid, and
                    // it is compared with the owner map values. 0 means no filter, so every app is
                    // listed. A null lookup result lists no app.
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
                                    // Stages listed here always report can_access and can_publish
                                    // as false. Per-user values are worked out only in
                                    // filter_members.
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
                        // Only presence is checked. need_department_info set to false still adds
                        // these details.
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

                                // When none of properties 15 to 17 exist, a letter icon is built
                                // from the app name, with type "3" and the theme color chosen for
                                // that icon.
                                if (!isAppProp) {
                                    String iconName = ZohoCreatorUtil.getAlphabetIcon(app.getApplicationName());
                                    String iconThemeColor = ZohoCreatorUtil.getDefaultIconColor(iconName);
                                    deptInfo.put("app_icon_name",iconName);
                                    deptInfo.put("app_icon_type","3");
                                    deptInfo.put("app_icon_theme",iconThemeColor);
                                }

                                deptInfo.put("customapp_link_name", app.getLinkName());
                                deptInfo.put("members_count", zohoCreatorBean.getAppUserCount(app.getApplicationId(),zcApp.isPermissionModelApp(),member_status_active));
                                
                                // A listing call can write here. An app with no owner is given the
                                // super admin as owner. The map is then reloaded so the owner_zuid
                                // lookup below finds an entry.
                                if(appOwnersMap.get(app.getLinkName()) == null){
                                    zohoCreatorBean.addOrUpdateAppOwner(app.getApplicationId(), zohoCreatorBean.getUserIdFromZuid(zohoCreatorBean.getSuperAdminZuid()));
                                    appOwnersMap = zohoCreatorBean.getAppOwnersMap();
                                    LOGGER.log(Level.SEVERE,"ZO_ACCOUNT_INFO_APP_OWNER :: ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.DEPARTMENTS :: zid - {0} :: AppID - {1}",new Object[]{org_id, app.getApplicationId()});
                                }
                                deptInfo.put("owner_zuid", zohoCreatorBean.getMyUserEntity(appOwnersMap.get(app.getLinkName())).getZuid().toString());
                                deptInfo.put("created_time", app.getCreationDate().getTime());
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
								// Profiles of type 2 are not listed.
								if (profileEntity.getType().intValue() != 2) {
									JSONObject profilesObject = new JSONObject();
									profilesObject.put("profile_id", profileEntity.getProfileId());
									profilesObject.put("profile_name", profileEntity.getName());
									// Administrator maps to the moderator org role. It gets
									// has_permission false on permission-model apps and true
									// otherwise.
									if ("Administrator".equals(profileEntity.getName())) {
										profilesObject.put("iam_sorg_role", AppServiceMember.UserRole.MODERATOR.getRoleInt());
										if (zcApp.isPermissionModelApp()) {
											profilesObject.put("has_permission", false);
										} else {
											profilesObject.put("has_permission", true);
										}
									} else if ("Developer".equals(profileEntity.getName())) {
										// Developer maps to the normal org role on C6 accounts and
										// to the moderator role otherwise. It always gets
										// has_permission false.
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
                // Rows are filtered on ZUID against 0, ROLE against "4" and STATUS against
                // "Deleted".
                Criteria crit = new Criteria(new Column("MyUsers", "ZUID"), Long.valueOf(0), 0);
                crit = crit.and(new Criteria(new Column("MyUsers", "ROLE"), "4", 0));
                crit = crit.and(new Criteria(new Column("MyUsers", "STATUS"), "Deleted", 1));
                DataObject dobj = per.get("MyUsers", crit);
                // When reading rows back from the DataObject, the same ZUID condition is applied
                // again.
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
                    // The org role is looked up by user id, because these users have no usable
                    // zuid.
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
                // The value is parsed through toString, so a number or a numeric string is
                // accepted. A non-numeric string throws, and the catch drops the permissions key.
                Long permissions_filter_user = request!=null&&request.has("filter_currentuser")?Long.parseLong(request.get("filter_currentuser").toString()):null;
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.PERMISSIONS :: filter_currentuser - {0}", new Object[]{permissions_filter_user});
                ZohoOneOrg zo_org = ZohoOneUtil.getCurrentZohoOneOrg();
                boolean isZohoOne = zo_org==null?false:zo_org.isZohoOne(); /* used to identify Zoho One orgs */
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.PERMISSIONS :: isZohoOne - {0}", new Object[]{isZohoOne});
                JSONObject permissionInfo = new JSONObject();
                // This is set before the workspace check. If the workspace is invalid, the break
                // below discards permissionInfo and no permissions key is returned.
                if(isZohoOne)
                    permissionInfo.put("exclude_subscription_permission", true);
				else
					permissionInfo.put("exclude_subscription_permission", false);
				
		        if(!ZohoOneCreatorUtil.isValidWorkSpace(org_id))
					break;
				
                ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(org_id));

                
                Long user_id = null;
                if(permissions_filter_user!=null)
                    user_id = zohoCreatorBean.getUserIdFromZuid(permissions_filter_user);
                // Without filter_currentuser, both update flags default to true. With it, both
                // follow isSetupPermitted for that user.
                permissionInfo.put("can_update_permission", user_id!=null?zohoCreatorBean.isSetupPermitted(user_id):true);
                permissionInfo.put("can_update_status", user_id!=null?zohoCreatorBean.isSetupPermitted(user_id):true);
                JSONObject permissionObject = new JSONObject();
                // These three flags are always false in this response.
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
                // The request must be non-null for filter_members. A null request throws on this
                // line. The catch then leaves only is_creator_c6 in the response.
                boolean isFilterCall = request.has("filter_departments") || request.has("filter_department_roles") || request.has("filter_department_profiles") || request.has("filter_department_status");

                if(isFilterCall) {
                    // The MyAppUsers join is added only when a filter key below refers to
                    // MyAppUsers columns. Adding such a criterion without the join would reference
                    // a table absent from the query.
                    Join joinMyUserToMyAppUser= new Join("MyUsers","MyAppUsers", new String[]{"USER_ID"},new String[]{"USER_ID"},1);
                    sq.addJoin(joinMyUserToMyAppUser);
                }
                
                // The base filter keeps users in the eligible roles who are not deleted. It also
                // compares ZUID with 0 under comparator 4.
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
                    for(int i = 0; i< departments.length(); i++)
                    {    Long filter_department=(Long)departments.get(i);
                        departmentList.add(filter_department);
                        if(isC6Account) {
                            // On C6 accounts each requested department also pulls in its
                            // environment app ids, so members of staging copies match. Null ids
                            // are skipped.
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
                        // On C6 accounts a member may match through an Edit_Mode_User row instead
                        // of a MyAppUsers row. The join for that table is added together with the
                        // criterion.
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

                // For sums 0 to 7, the hex string equals the decimal digit. For example, create
                // application plus account setup gives 1|2 = 3, so "3" and only permission "3" is
                // matched. Create application alone gives "1", which matches permissions "1" or
                // "3".
                String filter_permissions = Integer.toHexString(filter_permission);
                // Any non-zero sum other than 1, 2 or 3 matches none of the branches below.
                // Subscription alone (4) is an example. The permission list then stays empty while
                // the join and criterion are still added.
                if(!filter_permission.equals(0)) {
                    ArrayList<String> permission = new ArrayList<String>();
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_permission - {0}",new Object[]{filter_permission});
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
                    // Users whose ROLE is "1" pass this filter whatever their User_Permissions
                    // rows hold.
                    crits = crits.and(new Criteria(new Column("User_Permissions","PERMISSIONS"), permission.toArray(), 8).or(new Criteria(new Column("MyUsers","ROLE"),"1",0)));
                }
                if(request.has("filter_status")){
                    status = String.valueOf(request.get("filter_status"));
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_status - {0}",new Object[]{status});
                    // Values other than "active" or "inactive" are logged and ignored, so they
                    // apply no status filter.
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
                        // Active requires both the account and the app membership to be active.
                        // InActive matches when either one is inactive.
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
                // pending_confirmed starts at -1, becomes 1 when filter_confirmed is true, and
                // becomes 0 when filter_pending is true, overwriting 1. The same number is passed
                // as the comparator on ZUID against 0. The XOR means the filter applies only when
                // exactly one flag is true. Both true, or both false, leaves ZUID unfiltered.
                if( pending_confirmed!=-1 && (confirmedFilter ^ pendingFilter) ) {
                    crits = crits.and(new Criteria(new Column("MyUsers", "ZUID"), Long.valueOf(0), pending_confirmed));
                }
                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: userFilterCriteria - {0}",new Object[]{crits});
                sq.setCriteria(crits);
                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: userFilterQuery - {0}",new Object[]{sq});
                DataObject data = per.get(sq);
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
                    // A non-zero ZUID marks a confirmed user, listed under "users" by zuid. ZUID 0
                    // marks a pending user, listed under "pending_users" by email.
                    if (zuid.longValue() != 0L) {
                        confirmedFlag = true;
                        userObject.put("zuid",zuid);
                        userObject.put("is_active",is_active);
                        
                        int role = zuid!=null ? 
                                (SpaceUtil.isServiceOrgOwner(Long.valueOf(org_id), zuid) ? 2:(SpaceUtil.isSoidModerator(Long.valueOf(org_id), zuid, true, true) ?  1:0)):
                                (SpaceUtil.isSoidModeratorByUserId(Long.valueOf(org_id), userId, true, true) ? 1:0);

                        // A super admin gets all three permissions as true without further
                        // lookups. Confirmed users are matched by zuid; pending users, below, are
                        // matched by email.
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
                        if(request.has("filter_departments")) {
                            JSONArray departmentsArray = new JSONArray();
                            departments = request.getJSONArray("filter_departments");
                            for(int i = 0; i< departments.length(); i++) {
                                Long filter_department=(Long)departments.get(i);
                                // This id comes from the email. Only the non-C6 branch uses it;
                                // the C6 branch uses userId from the row.
                                Long id=zohoCreatorBean.getUserIdFromEmailId(emailID);
                               
                                JSONObject departmentObject = new JSONObject();
                                departmentObject.put("department_id",filter_department);
                                if(isC6Account) {
                                    boolean isStagingEnabled = isC6Account && zohoCreatorBean.isEnvironmentEnabledForApp(filter_department);
                                    boolean hasStagingPermission = isStagingEnabled && ShareSettingsUtil.hasStagingPermission(org_id, filter_department, userId);
                                    // On C6 accounts a department entry is written for app users,
                                    // or for users who have only staging permission. In the second
                                    // case the MyAppUsers row may be null, so the entry holds only
                                    // department_id and the staging fields.
                                    if(zohoCreatorBean.isAppUser(filter_department, userId) || hasStagingPermission) {
                                        Row myAppUserEntityRow = OrgUtil.getMyAppUserRow(org_id, filter_department, userId);
                                        departmentObject.put("department_id", filter_department);
                                        if(myAppUserEntityRow != null) {
                                            departmentObject.put("profile_id", (Long)myAppUserEntityRow.get("PROFILE_ID"));
                                            // Developers get is_developer true and no role_id.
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
                                                // can_publish is checked against the next
                                                // environment app, not against the stage itself.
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
                                    // On non-C6 accounts a department appears in the user's list
                                    // only when a MyAppUsers row exists for it.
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

                        int role = zuid!=null ? 
                                (SpaceUtil.isServiceOrgOwner(Long.valueOf(org_id), zuid) ? 2:(SpaceUtil.isSoidModerator(Long.valueOf(org_id), zuid, true, true) ?  1:0)):
                                (SpaceUtil.isSoidModeratorByUserId(Long.valueOf(org_id), userId, true, true) ? 1:0);

                        userObject.put("iam_sorg_role",role);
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
                // Each key is set only when at least one row of that kind was read. An empty
                // result leaves filter_members as an empty object.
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
                    // The id is read through toString, so a numeric or a string value is accepted.
                    // When it is missing, the response holds only is_creator_c6.
                    Long department_id = request!=null&&request.has("department_id")?Long.parseLong(request.get("department_id").toString()):null;
                    if(department_id==null||!ZohoOneCreatorUtil.isValidWorkSpace(org_id))
                        break;
                    // This replaces resp outright, so a successful customapp_members response
                    // carries no is_creator_c6 key. On failure or an early break, resp keeps only
                    // is_creator_c6.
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

}
