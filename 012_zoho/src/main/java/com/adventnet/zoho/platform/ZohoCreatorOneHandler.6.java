package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.AppScriptUtil;
import com.adventnet.appcreator.util.DataModelConstants;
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
import com.zoho.commons.bean.MangoBean;
import com.zoho.commons.db.rdbms.ZCDataSet;
import com.zoho.commons.db.rdbms.criteria.ZCCriteria;
import com.zoho.commons.db.rdbms.enums.TransactionType;
import com.zoho.commons.function.LuckyLambdas;
import com.zoho.creator.authorization.util.EditModePermissionUtil;
import com.zoho.creator.authorization.util.ShareSettingsUtil;
import com.zoho.creator.authz.internal.processor.MyAppUsersProcessorImpl;
import com.zoho.creator.authz.manager.OrgOwnerTransferManager;
import com.zoho.creator.authz.processor.MyAppUsersProcessor;
import com.zoho.creator.authz.user.User;
import com.zoho.creator.authz.workspace.Workspace;
import com.zoho.creator.cda.CreatorDataAccess;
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

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers ZohoOne account info requests for a Creator workspace. Each action builds its part of
 * the response inside its own try block. Any exception is logged and the response goes back with
 * whatever was set before it, so callers do not receive the failure.
 */
public class ZohoCreatorOneHandler extends ZohoOneHandler {

    private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

    /**
     * zid is the workspace (space) id. is_creator_c6 is always set first and is kept by every
     * action except customapp_members, which replaces the response. Unknown actions return only
     * that key.
     */
    public JSONObject getAccountInfo(ZohoOneURI zohoOneURI, long zid, String action, JSONObject params) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo IN. action - {0}, space id - {1}", new Object[]{action, zid});
        JSONObject infoJSON = new JSONObject();
        infoJSON.put("is_creator_c6", SignupUtil.isC6SignupPropertyEnabled(zid));
        switch (action) {
            case "info":
                try {
                    // validate_owner must be present and true to take this path; otherwise the
                    // plain info response is built.
                    if(Objects.nonNull(params) && params.has("validate_owner") && params.getBoolean("validate_owner")){
                        LOGGER.log(Level.SEVERE, "[OrgOwnershipTransfer] : getAccountInfo - workspaceId :: {0}, action :: {1}, params :: {2}", new Object[]{zid, action, params});
                        if(params.has("new_owner_zuid")){
                            long proposedOrgOwnerZohoUserId = params.getLong("new_owner_zuid");

                            MangoBean bean = MangoBean.newBiter(String.valueOf(zid), TransactionType._SUPPORTS);
                            OrgOwnerTransferManager instance = OrgOwnerTransferManager.getInstance(Workspace.CreatorVersion.CREATOR_6);
                            // Validation runs through a biter bound to this workspace with a
                            // supports transaction. An empty array means the proposed owner
                            // passed, and that ZUID is echoed back as owner_info.zuid; otherwise
                            // the codes go out under errors.
                            JSONArray errorCodes = (JSONArray) bean.bite(LuckyLambdas.rethrow(instance::getProposedOrgOwnerValidationErrorCodes), proposedOrgOwnerZohoUserId);

                            JSONObject responseJson = new JSONObject();
                            if(errorCodes.isEmpty()){
                                responseJson.put("zuid", proposedOrgOwnerZohoUserId);
                                infoJSON.put("owner_info", responseJson);
                            }
                            else{
                                infoJSON.put("errors", errorCodes);
                            }
                            LOGGER.log(Level.SEVERE, "[OrgOwnershipTransfer] : getAccountInfo - Creator Response :: {0,e}", infoJSON);
                        }
                        else{
                            // This exception is caught by the catch of this case and only logged,
                            // so a request without new_owner_zuid returns only is_creator_c6.
                            throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_REQUST_DATA);
                        }
                    }
                    else{
                        boolean include_ui_info = params != null && params.has("include_ui_info") ? params.getBoolean("include_ui_info") : false;
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.INFO :: zid - {0}. include_ui_info - {1}", new Object[]{zid, include_ui_info});
                        // info is set only for a valid workspace. is_old_ui is present only when
                        // include_ui_info is true; otherwise info is an empty object.
                        if (isValidWorkspace(zid)) {
                            JSONObject uiInfo = new JSONObject();
                            if (include_ui_info) {
                                boolean isNewLive = ZohoCreatorUtil.isNewLiveDefault(String.valueOf(zid));
                                uiInfo.put("is_old_ui", !isNewLive);
                            }
                            infoJSON.put("info", uiInfo);
                        }
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getAccountInfo :: action - AccountAction.INFO :: zid - " + zid + ". Exception - " + ex.getMessage(), ex);
                }
                break;
            case "departments":
                try {
                    Long filter_currentuser = params != null && params.has("filter_currentuser") ? params.getLong("filter_currentuser") : null;
                    Boolean include_department_roles = params != null && params.has("include_department_roles") ? params.getBoolean("include_department_roles") : null;
                    Boolean include_department_profiles = params != null && params.has("include_department_profiles") ? params.getBoolean("include_department_profiles") : null;
                    Boolean need_department_info = params != null && params.has("need_department_info") ? params.getBoolean("need_department_info") : null;
                    // Unlike the flags above, member_status_active defaults to false rather than
                    // null. It is passed to getAppUserCount for members_count.
                    Boolean member_status_active = params != null && params.has("member_status_active") ? params.getBoolean("member_status_active") : false;
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.DEPARTMENTS :: filter_currentuser - {0} & include_department_roles - {1} & include_department_profiles - {2}", new Object[]{filter_currentuser, include_department_roles, include_department_profiles});
                    if (isValidWorkspace(zid)) {
                        ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
                        List<WebApplication> myApps = zohoCreatorBean.getPersonalApps();
                        // Without filter_currentuser, userId is 0 and every app passes the check
                        // below. If the given ZUID maps to no user id, userId is null and no
                        // department is listed.
                        Long userId = filter_currentuser != null ? zohoCreatorBean.getUserIdFromZuid(filter_currentuser) : Long.valueOf(0L);
                        Map<String, Long> appOwnersMap = zohoCreatorBean.getAppOwnersMap();
                        JSONArray departmentList = new JSONArray();
                        Boolean isC6Account = SpaceUtil.isC6Account(zid);
                        ZohoOneOrg zorg = ZohoOneUtil.getCurrentZohoOneOrg();
                        boolean isZohoOneAssociated = Objects.nonNull(zorg) && zorg.isZohoOne();
                        // C5 ZohoOne means ZohoOne associated without the C6 signup property. Only
                        // then do roles and profiles carry is_administrator.
                        boolean isC5ZOAccount = isZohoOneAssociated && !SignupUtil.isC6SignupPropertyEnabled(zid);
                        for (WebApplication app : myApps) {
                            // Apps of type 2 are not listed for C6 accounts
                            if (isC6Account && app.getAppType() == 2) {
                                continue;
                            }
                            boolean addDepartment = false;
                            JSONObject departmentInfo = new JSONObject();
                            // When a user is given, an app is listed if that user is an active
                            // administrator or developer in it, or is recorded as its owner in
                            // appOwnersMap.
                            if (userId != null && ((userId == 0) || (zohoCreatorBean.isActiveAppUser(app.getApplicationId(), userId) && zohoCreatorBean.isAdministratorOrDeveloper(app.getApplicationId(), userId)) || appOwnersMap.get(app.getLinkName()).equals(userId))) {
                                addDepartment = true;
                            }
                            ZCApplication zcApp = zohoCreatorBean.getApplication(app.getApplicationId());
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo :: action - AccountAction.DEPARTMENTS :: AppId - {0} & addDepartment - {1}", new Object[]{app.getApplicationId(), addDepartment});
                            if (addDepartment) {
                                departmentInfo.put("department_id", app.getApplicationId());
                                departmentInfo.put("department_name", app.getApplicationName());
                                if (isC6Account) {
                                    departmentInfo.put("is_creator_c6", Boolean.TRUE);
                                    boolean isStagingEnabled = zohoCreatorBean.isEnvironmentEnabledForApp(app.getApplicationId());
                                    departmentInfo.put("is_staging_enabled", isStagingEnabled);
                                    if (isStagingEnabled) {
                                        JSONArray stagesArray = new JSONArray();
                                        Map<String, String> envLinkNames = zohoCreatorBean.getEnvironmentNamesMap(app.getApplicationId());
                                        for (Map.Entry<String, String> environment : envLinkNames.entrySet()) {
                                            JSONObject stageJSON = new JSONObject();
                                            stageJSON.put("stage_display_name", environment.getValue());
                                            stageJSON.put("stage_link_name", environment.getKey());
                                            // In this listing, stages always report can_access and
                                            // can_publish as false; per-user values are produced
                                            // by filter_members.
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
                                // The presence of need_department_info turns this block on; its
                                // boolean value is not read.
                                if (need_department_info != null) {
                                    try {
                                        Iterator<Application_Properties> appProps = zohoCreatorBean.getAppPropEntities(app.getApplicationId());
                                        boolean flag = false;
                                        while (appProps.hasNext()) {
                                            Application_Properties appProp = appProps.next();
                                            switch (appProp.getProperty()) {
                                                case 15:
                                                    flag = true;
                                                    departmentInfo.put("app_icon_type", appProp.getValue());
                                                    break;
                                                case 16:
                                                    flag = true;
                                                    departmentInfo.put("app_icon_value", appProp.getValue());
                                                    break;
                                                case 17:
                                                    flag = true;
                                                    departmentInfo.put("app_icon_theme", appProp.getValue());
                                                    break;
                                            }
                                        }
                                        // Any one of properties 15, 16 and 17 counts as a set
                                        // icon. The letter icon with type "3" and its default
                                        // colour is used only when none of them exists.
                                        if (!flag) {
                                            String iconValue = ZohoCreatorUtil.getAlphabetIcon(app.getApplicationName());
                                            String iconTheme = ZohoCreatorUtil.getDefaultIconColor(iconValue);
                                            departmentInfo.put("app_icon_value", iconValue);
                                            departmentInfo.put("app_icon_type", "3");
                                            departmentInfo.put("app_icon_theme", iconTheme);
                                        }
                                        departmentInfo.put("customapp_link_name", app.getLinkName());
                                        departmentInfo.put("members_count", zohoCreatorBean.getAppUserCount(app.getApplicationId(), zcApp.isPermissionModelApp(), member_status_active));
                                        // An app without an owner entry gets the super admin as
                                        // its owner. The map is then read again so the next line
                                        // finds the new entry instead of null.
                                        if (appOwnersMap.get(app.getLinkName()) == null) {
                                            zohoCreatorBean.addOrUpdateAppOwner(app.getApplicationId(), zohoCreatorBean.getUserIdFromZuid(zohoCreatorBean.getSuperAdminZuid()));
                                            appOwnersMap = zohoCreatorBean.getAppOwnersMap();
                                            LOGGER.log(Level.SEVERE, "ZO_ACCOUNT_INFO_APP_OWNER :: ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.DEPARTMENTS :: zid - {0} :: AppID - {1}", new Object[]{zid, app.getApplicationId()});
                                        }
                                        departmentInfo.put("owner_zuid", zohoCreatorBean.getMyUserEntity(appOwnersMap.get(app.getLinkName())).getZuid().toString());
                                        departmentInfo.put("created_time", app.getCreationDate().getTime());
                                        departmentInfo.put("customapp_uri", DataModelConstants.CREATORURL + "/" + SpaceUtil.getScreenNameFromZid(zid) + "/" + app.getLinkName());
                                        departmentInfo.put("customapp_settings_uri", DataModelConstants.CREATORURL + "/appbuilder/" + SpaceUtil.getScreenNameFromZid(zid) + "/" + app.getLinkName() + "/settings/edit");
                                    } catch (Exception ex) {
                                        LOGGER.log(Level.SEVERE, "ZO_ACCOUNT_INFO_EXCEPTION :: ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.DEPARTMENTS :: zid - " + zid + " :: AppID - " + app.getApplicationId() + ". Exception - ", ex);
                                    }
                                }
                                if (include_department_roles != null && include_department_roles) {
                                    JSONArray rolesList = new JSONArray();
                                    Iterator<Roles> appRoles = zohoCreatorBean.getRoleEntities(app.getApplicationId());
                                    // For C5 ZohoOne accounts, the root role of the app is the one
                                    // flagged is_administrator.
                                    Long ceoRoleId = zohoCreatorBean.getRootRoleEntity(app.getApplicationId()).getRoleId();
                                    while (appRoles.hasNext()) {
                                        Roles role = appRoles.next();
                                        JSONObject rolesInfo = new JSONObject();
                                        String roleDescription = "";
                                        rolesInfo.put("role_id", role.getRoleId());
                                        rolesInfo.put("role_name", role.getName());
                                        ByteArrayInputStream roleDescriptionObject = role.getDescription();
                                        if (roleDescriptionObject != null) {
                                            roleDescription = AppScriptUtil.byteToStringUTFSupport(roleDescriptionObject);
                                        }
                                        if (!roleDescription.isEmpty()) {
                                            rolesInfo.put("role_desc", roleDescription);
                                        } else {
                                            // This default text is used when a role has no stored
                                            // description or an empty one.
                                            rolesInfo.put("role_desc", "Set of responsibilities specific to a job position in an organization");
                                        }
                                        if (role.getParentRoleId() != null) {
                                            rolesInfo.put("parent_role_id", role.getParentRoleId());
                                        }
                                        if (isC5ZOAccount) {
                                            rolesInfo.put("is_administrator", Objects.equals(role.getRoleId(), ceoRoleId));
                                        }
                                        rolesList.put(rolesInfo);
                                    }
                                    departmentInfo.put("roles", rolesList);
                                }
                                if (include_department_profiles != null && include_department_profiles) {
                                    JSONArray profilesList = new JSONArray();
                                    Iterator<Profiles> appProfiles = zohoCreatorBean.getProfileEntities(app.getApplicationId());
                                    boolean hasDeveloperProfile = false;
                                    while (appProfiles.hasNext()) {
                                        Profiles profile = appProfiles.next();
                                        // Profiles of type 2 are never listed.
                                        if (profile.getType() != 2) {
                                            JSONObject profilesInfo = new JSONObject();
                                            profilesInfo.put("profile_id", profile.getProfileId());
                                            profilesInfo.put("profile_name", profile.getName());
                                            if ("Administrator".equals(profile.getName())) {
                                                profilesInfo.put("iam_sorg_role", AppServiceMember.UserRole.MODERATOR.getRoleInt());
                                                // The Administrator profile reports has_permission
                                                // false for permission model apps and true
                                                // otherwise.
                                                if(zcApp.isPermissionModelApp()) {
                                                    profilesInfo.put("has_permission", false);
                                                } else {
                                                    profilesInfo.put("has_permission", true);
                                                }
                                            } else if ("Developer".equals(profile.getName())) {
                                                // Developer profile is shown as normal user for C6 accounts
                                                if (isC6Account) {
                                                    profilesInfo.put("iam_sorg_role", AppServiceMember.UserRole.NORMAL.getRoleInt());
                                                } else {
                                                    profilesInfo.put("iam_sorg_role", AppServiceMember.UserRole.MODERATOR.getRoleInt());
                                                }
                                                profilesInfo.put("is_developer", true);
                                                profilesInfo.put("has_permission", false);
                                                hasDeveloperProfile = true;
                                            } else {
                                                profilesInfo.put("iam_sorg_role", AppServiceMember.UserRole.NORMAL.getRoleInt());
                                            }
                                            if (isC5ZOAccount) {
                                                profilesInfo.put("is_administrator", "Administrator".equals(profile.getName()));
                                            }
                                            profilesList.put(profilesInfo);
                                        }
                                    }
                                    // ZohoOne associated workspaces always show a Developer
                                    // profile. When the app has none, one is built by
                                    // createDeveloperProfile.
                                    if(!hasDeveloperProfile && isZohoOneAssociated){
                                        profilesList.put(ZohoOneCreatorUtil.createDeveloperProfile(zid,app.getApplicationId(),isC6Account));
                                    }
                                    departmentInfo.put("profiles", profilesList);
                                }
                                departmentList.put(departmentInfo);
                            }
                        }
                        infoJSON.put("departments", departmentList);
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getAccountInfo :: action - AccountAction.DEPARTMENTS :: zid - " + zid + ". Exception - ", ex);
                }
                break;
            case "pending_users":
                try {
                    if (isValidWorkspace(zid)) {
                        JSONArray pendingUsersList = new JSONArray();
                        ZohoOneOrg zorg = ZohoOneUtil.getCurrentZohoOneOrg();
                        // Outside a ZohoOne org the list stays empty, but it is still returned for
                        // a valid workspace.
                        if (zorg != null) {
                            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MyUsers"));
                            selectQuery.addSelectColumn(Column.getColumn("MyUsers", "EMAIL_ID"));
                            selectQuery.addSelectColumn(Column.getColumn("MyUsers", "STATUS"));
                            selectQuery.addSelectColumn(Column.getColumn("MyUsers", "USER_ID"));
                            // Rows are selected by ZUID against 0, ROLE "4", STATUS against
                            // DELETED and CONFIRMATION_STATUS against INVITED, using the
                            // comparators ZCCriteria defines.
                            selectQuery.setCriteria(ZCCriteria.get(Column.getColumn("MyUsers", "ZUID"), 0L, 4).and(ZCCriteria.get(Column.getColumn("MyUsers", "ROLE"), "4", 0)).and(ZCCriteria.get(Column.getColumn("MyUsers", "STATUS"), User.ActivityStatus.DELETED, 1)).and(ZCCriteria.get(Column.getColumn("MyUsers", "CONFIRMATION_STATUS"), User.InvitationStatus.INVITED, 0)));
                            // try-with-resources closes the data set even when reading a row
                            // throws.
                            try (ZCDataSet zcDataSet = (ZCDataSet) MangoBean.newBiter(String.valueOf(zid)).bite(LuckyLambdas.rethrow(() -> CreatorDataAccess.getDBAccess().getDataSet(selectQuery)))) {
                                while (zcDataSet.next()) {
                                    JSONObject userInfo = new JSONObject();
                                    userInfo.put("email_id", zcDataSet.getValue("EMAIL_ID"));
                                    String status = (String) zcDataSet.getValue("STATUS");
                                    boolean isActive = status.equals("Active");
                                    userInfo.put("is_active", isActive);
                                    // Here iam_sorg_role holds the moderator check result, unlike
                                    // the 0/1/2 integer used in filter_members.
                                    userInfo.put("iam_sorg_role", SpaceUtil.isServiceOrgModeratorByUserId(zid, (Long) zcDataSet.getValue("USER_ID")));
                                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.PENDING_USERS :: userInfo - {0}.", new Object[]{userInfo});
                                    pendingUsersList.put(userInfo);
                                }
                            }
                        }
                        infoJSON.put("pending_users", pendingUsersList);
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getAccountInfo :: action - AccountAction.PENDING_USERS :: Exception - ", ex);
                }
                break;
            case "permissions":
                try {
                    // The value is parsed through toString, so both a number and a numeric string
                    // are accepted. Any other value throws, and the catch leaves permissions out.
                    Long filter_currentuser = params != null && params.has("filter_currentuser") ? Long.parseLong(params.get("filter_currentuser").toString()) : null;
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.PERMISSIONS :: filter_currentuser - {0}", new Object[]{filter_currentuser});
                    ZohoOneOrg zorg = ZohoOneUtil.getCurrentZohoOneOrg();
                    boolean isZohoOne = zorg != null && zorg.isZohoOne();
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.PERMISSIONS :: isZohoOne - {0}", new Object[]{isZohoOne});
                    JSONObject permissionJSON = new JSONObject();
                    if (isZohoOne) {
                        permissionJSON.put("exclude_subscription_permission", true);
                    } else {
                        permissionJSON.put("exclude_subscription_permission", false);
                    }
                    Long userId = null;
                    // exclude_subscription_permission is computed before this check, but it is
                    // returned only when the workspace is valid.
                    if (isValidWorkspace(zid)) {
                        ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
                        if (filter_currentuser != null) {
                            userId = zohoCreatorBean.getUserIdFromZuid(filter_currentuser);
                        }
                        // With no user to check, including a ZUID that maps to no user id, both
                        // flags default to true.
                        permissionJSON.put("can_update_permission", userId != null ? zohoCreatorBean.isSetupPermitted(userId) : true);
                        permissionJSON.put("can_update_status", userId != null ? zohoCreatorBean.isSetupPermitted(userId) : true);
                        
                        JSONObject userPermissionInfo = new JSONObject();
                        // These three are always false in this response.
                        userPermissionInfo.put("create_application", false);
                        userPermissionInfo.put("account_setup", false);
                        userPermissionInfo.put("subscription", false);
                        
                        permissionJSON.put("permissions", userPermissionInfo);
                        infoJSON.put("permissions", permissionJSON);
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getAccountInfo :: action - AccountAction.PERMISSIONS :: Exception (Outside) - ", ex);
                }
                break;
            case "filter_members":
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: zsoid - {0} & params - {1}", new Object[]{zid, params});
                try {
                    if (isValidWorkspace(zid)) {
                        Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
                        MyAppUsersProcessor myAppUsersProcessor = MyAppUsersProcessorImpl.getInstance();
                        SelectQuery userFilterQuery = new SelectQueryImpl(new Table("MyUsers"));
                        userFilterQuery.addSelectColumn(new Column("MyUsers", "*"));
                        // params is used here without a null check. A null params ends in the
                        // catch below, and the response carries only is_creator_c6.
                        boolean isFilterCall = params.has("filter_departments") || params.has("filter_department_roles") || params.has("filter_department_profiles") || params.has("filter_department_status");
                        if (isFilterCall) {
                            // The MyAppUsers join is added only when a department-level filter key
                            // is present, since only those filters put MyAppUsers columns into the
                            // criteria.
                            Join join = new Join("MyUsers", "MyAppUsers", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1);
                            userFilterQuery.addJoin(join);
                        }
                        Criteria userFilterCriteria = new Criteria(new Column("MyUsers", "ROLE"), DataModelConstants.ELIGIBLE_USER_ROLES, 8);
                        userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyUsers", "STATUS"), "Deleted", 1));
                        userFilterCriteria = userFilterCriteria.and(ZCCriteria.get(new Column("MyUsers", "ZUID"), 0, 4));
                        JSONArray departments = null;
                        JSONArray departments_roles = null;
                        JSONArray departments_profiles = null;
                        List<Long> departmentDeveloperProfilesList = new ArrayList<>();
                        List<Long> departmentArray = new ArrayList<>();
                        String status = null;
                        String departmentStatus = null;
                        boolean isConfirmed = false;
                        boolean isPending = false;
                        boolean isC6Account = SpaceUtil.isC6Account(zid);
                        boolean filterDeveloperProfile = false;
                        boolean filterCEORole = false;
                        Map<String, Long> envIdMap = null;
                        ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
                        if (params.has("filter_departments")) {
                            departments = params.getJSONArray("filter_departments");
                            for (int i = 0; i < departments.length(); i++) {
                                Long departmentId = (Long) departments.get(i);
                                departmentArray.add(departmentId);
                                // For C6 accounts the other environment apps of the department are searched as well.
                                if (isC6Account) {
                                    envIdMap = zohoCreatorBean.getEnvironmentIdMap(departmentId);
                                    for(Map.Entry<String, Long> env : envIdMap.entrySet()){
                                        // Environment entries without an app id are skipped.
                                        if(env.getValue() != null) {
                                            departmentArray.add(env.getValue());
                                        }
                                    }
                                }
                            }
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_departments - {0}", new Object[]{departmentArray});
                            // Both the requested departments and, for C6, their environment apps
                            // go into this APPLICATION_ID list.
                            userFilterCriteria = userFilterCriteria.and(ZCCriteria.get(new Column("MyAppUsers", "APPLICATION_ID"), departmentArray.toArray(), 8));
                            if (isC6Account) {
                                userFilterCriteria = userFilterCriteria.or(ZCCriteria.get(Column.getColumn("Edit_Mode_User", "APPLICATION_ID"), departmentArray.toArray(), 8));
                                userFilterQuery.addJoin(new Join("MyUsers", "Edit_Mode_User", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
                            }
                        }
                        // 1    create_application
                        // 2    account_setup
                        // 3    create_application     account_setup
                        // 4    subscription
                        // 5    create_application                               subscription
                        // 6    account_setup     	                                subscription
                        // 7    create_application     account_setup 	        subscription
                        Integer permissionVal = 0;
                        if (params.has("filter_create_application")) {
                            permissionVal = permissionVal | 0x1;
                        }
                        if (params.has("filter_account_setup")) {
                            permissionVal = permissionVal | 0x2;
                        }
                        if (params.has("filter_subscription")) {
                            permissionVal = permissionVal | 0x4;
                        }
                        // For values 0 to 7 the hex string equals the decimal digit. For example,
                        // create_application plus account_setup gives 0x1 | 0x2 = 3, which becomes
                        // "3". A stored PERMISSIONS value of "3" covers both, so asking for only
                        // one of them also accepts "3".
                        String permissions = Integer.toHexString(permissionVal);
                        // Only the values 1, 2 and 3 put entries into the permission list. When
                        // the subscription bit is set (4 to 7), the join and the or-condition on
                        // ROLE "1" are still added, with an empty list.
                        if (!permissionVal.equals(0)) {
                            ArrayList<String> permission = new ArrayList<>();
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_permission - {0}", new Object[]{permissionVal});
                            if ("1".equals(permissions)) {
                                permission.add("1");
                                permission.add("3");
                            } else if ("2".equals(permissions)) {
                                permission.add("2");
                                permission.add("3");
                            } else if ("3".equals(permissions)) {
                                permission.add("3");
                            }
                            Join join = new Join("MyUsers", "User_Permissions", ZCCriteria.get(new Column("MyUsers", "USER_ID"), new Column("User_Permissions", "USER_ID"), 0), 1);
                            userFilterQuery.addJoin(join);
                            // Users with ROLE "1" pass this condition whatever their
                            // User_Permissions row holds.
                            userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("User_Permissions", "PERMISSIONS"), permission.toArray(), 8).or(new Criteria(new Column("MyUsers", "ROLE"), "1", 0)));
                        }
                        if (params.has("filter_status")) {
                            status = String.valueOf(params.get("filter_status"));
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_status - {0}", new Object[]{status});
                            // Only "active" and "inactive" map to the stored "Active" and
                            // "InActive"; any other value adds no condition.
                            if ("active".equals(status) || "inactive".equals(status)) {
                                status = "active".equals(status) ? "Active" : "InActive";
                                userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyUsers", "STATUS"), status, 0));
                            }
                        }
                        if (params.has("filter_department_roles")) {
                            departments_roles = params.getJSONArray("filter_department_roles");
                            List<Long> departmentRolesList = new ArrayList<>();
                            // This takes the level "1" role of the first entry in
                            // filter_departments, so the role filter expects filter_departments in
                            // the same request. A requested role id equal to that role sets
                            // filterCEORole, which also drives the C6 environment step and the
                            // developer profile step below.
                            Roles ceoRole = zohoCreatorBean.getApplication((Long) departments.get(0)).getResource().getRoleEntityByLevel("1");
                            Long ceoRoleId = ceoRole!=null ? ceoRole.getRoleId() : null;
                            for (int i = 0; i < departments_roles.length(); i++) {
                                Long roleId = (Long) departments_roles.get(i);
                                if(!filterCEORole && Objects.equals(roleId, ceoRoleId)){
                                    filterCEORole = true;
                                }
                                departmentRolesList.add(roleId);
                            }
                            // For C6 accounts, asking for that top role also matches the "CEO"
                            // role of each environment app in envIdMap. This lets members holding
                            // it in those environments come back as well.
                            if(isC6Account && envIdMap!=null && filterCEORole) {
                                for (Map.Entry<String, Long> env : envIdMap.entrySet()) {
                                    if (env.getValue() != null) {
                                        Roles roles = zohoCreatorBean.getApplication(env.getValue()).getResource().getRoleEntity("CEO");
                                        if(roles != null){
                                            departmentRolesList.add(roles.getRoleId());
                                        }
                                    }
                                }
                            }
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_department_roles - {0}", new Object[]{departmentRolesList});
                            userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyAppUsers", "ROLE_ID"), departmentRolesList.toArray(), 8));
                        }
                        if (params.has("filter_department_profiles")) {
                            // Like the role filter, this reads the Developer profile of the first
                            // entry in filter_departments.
                            Profiles devProfile = zohoCreatorBean.getApplication((Long) departments.get(0)).getResource().getProfileEntity("Developer");
                            Long devProfileId = devProfile!= null ? devProfile.getProfileId() : null;
                            List<Long> departmentProfilesList = new ArrayList<>();
                            departments_profiles = params.getJSONArray("filter_department_profiles");
                            for (int i = 0; i < departments_profiles.length(); i++) {
                                Long profileId = (Long) departments_profiles.get(i);
                                // In C6 accounts, the first requested id equal to that Developer
                                // profile is replaced by the developer profile ids of every app in
                                // departmentArray, environment apps included. Later repeats of the
                                // same id fall to the else branch and are added as plain ids.
                                if (isC6Account && !filterDeveloperProfile && Objects.equals(profileId, devProfileId)){
                                    filterDeveloperProfile = true;
                                    departmentProfilesList.addAll(ZohoOneCreatorUtil.getDeveloperProfileList(zid, departmentArray));
                                } else {
                                    departmentProfilesList.add(profileId);
                                }
                            }
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_department_profiles - {0}", new Object[]{departmentProfilesList});
                            userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyAppUsers", "PROFILE_ID"), departmentProfilesList.toArray(), 8));
                        }
                        // When the top role is asked for without a profile filter, PROFILE_ID is
                        // also checked against the developer profile ids of every app in
                        // departmentArray. The log line calls this skipping the Developer profile.
                        if (filterCEORole && !params.has("filter_department_profiles")) {
                            LOGGER.log(Level.SEVERE, "Skipping Developer Profile");
                            departmentDeveloperProfilesList = ZohoOneCreatorUtil.getDeveloperProfileList(zid, departmentArray);
                            userFilterCriteria = userFilterCriteria.and(ZCCriteria.get(new Column("MyAppUsers", "PROFILE_ID"), departmentDeveloperProfilesList.toArray(), 9));
                        }
                        if (params.has("filter_department_status")) {
                            departmentStatus = String.valueOf(params.get("filter_department_status"));
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_department_status - {0}", new Object[]{departmentStatus});
                            // Only "active" and "inactive" are applied, case-sensitively; other
                            // values are logged and ignored. Active requires both the account
                            // status and the app membership status to be Active. InActive matches
                            // if either one is InActive.
                            if ("active".equals(departmentStatus) || "inactive".equals(departmentStatus)) {
                                departmentStatus = "active".equals(departmentStatus) ? "Active" : "InActive";
                                if(departmentStatus.equals("Active")) {
                                    userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyUsers", "STATUS"), departmentStatus, 0));
                                    userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyAppUsers", "STATUS"), departmentStatus, 0));
                                }
                                else {
                                    Criteria inactiveCriteria = new Criteria(new Column("MyUsers", "STATUS"), departmentStatus, 0);
                                    inactiveCriteria = inactiveCriteria.or(new Criteria(new Column("MyAppUsers", "STATUS"), departmentStatus, 0));
                                    userFilterCriteria = userFilterCriteria.and(inactiveCriteria);
                                }
                            }
                        }
                        // -1 means no confirmed/pending filter was asked for. filter_pending is
                        // read after filter_confirmed, so it overwrites the value when both are
                        // true, and the XOR below then leaves that case unfiltered.
                        int checkCriteria = -1;
                        if (params.has("filter_confirmed")) {
                            isConfirmed = params.getBoolean("filter_confirmed");
                            checkCriteria = isConfirmed ? 1 : checkCriteria;
                        }

                        if (params.has("filter_pending")) {
                            isPending = params.getBoolean("filter_pending");
                            checkCriteria = isPending ? 0 : checkCriteria;
                         }
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_pending_confirmed - {0}", new Object[]{checkCriteria});
                        // The ZUID-against-0 condition is added only when exactly one of
                        // filter_confirmed and filter_pending is true. checkCriteria is then used
                        // as the comparator: 1 for confirmed, 0 for pending. If both are true, or
                        // both are false or absent, no condition is added and confirmed and
                        // pending users come back together.
                        if ((checkCriteria != -1) && (isConfirmed ^ isPending)) {
                            userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyUsers", "ZUID"), 0L, checkCriteria));
                        }
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: userFilterCriteria - {0}", new Object[]{userFilterCriteria});
                        userFilterQuery.setCriteria(userFilterCriteria);
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: userFilterQuery - {0}", new Object[]{userFilterQuery});
                        DataObject dobj = pers.get(userFilterQuery);
                        Iterator<?> iterator = dobj.getRows("MyUsers");
                        JSONArray confirmedUserArray = new JSONArray();
                        JSONArray pendingUserArray = new JSONArray();
                        JSONObject allUserObject = new JSONObject();
                        boolean confirmedFlag = false;
                        boolean pendingFlag = false;
                        while (iterator.hasNext()) {
                            Row myUserRow = (Row) iterator.next();
                            Long zuid = (Long) myUserRow.get("ZUID");
                            Long currentUserId = (Long) myUserRow.get("USER_ID");
                            String email = (String) myUserRow.get("EMAIL_ID");
                            boolean userStatus = "Active".equals((String) myUserRow.get("STATUS"));
                            JSONObject UserObject = new JSONObject();
                            // A ZUID of 0 puts the row under pending_users; any other value puts
                            // it under users. The pending entry carries email_id instead of zuid
                            // and checks super admin by email, since its ZUID is 0.
                            if (zuid != 0) {
                                confirmedFlag = true;
                                UserObject.put("zuid", zuid);
                                UserObject.put("is_active", userStatus);
                                // iam_sorg_role is 2 for the super admin, 1 for a service org
                                // moderator, and 0 otherwise. The user-id based fallback applies
                                // only when ZUID is null.
                                int userRole = zuid != null ? zohoCreatorBean.isSuperAdmin(zuid) ? 2 : SpaceUtil.isServiceOrgModerator(zid, zuid) ? 1 : 0 : SpaceUtil.isServiceOrgModeratorByUserId(zid, currentUserId) ? 1 : 0;
                                Boolean isScopeAdmin = zuid != null ? zohoCreatorBean.isSuperAdmin(zuid) : false;
                                UserObject.put("iam_sorg_role", userRole);
                                JSONObject userPermissionInfo = new JSONObject();
                                if (isC6Account) {
                                    // C6 accounts report only is_administrator. Other accounts
                                    // report the three separate permissions, each forced true for
                                    // the super admin.
                                    userPermissionInfo.put("is_administrator", zohoCreatorBean.isAccountAdministrator(currentUserId));
                                }
                                else
                                {
                                    userPermissionInfo.put("create_application", isScopeAdmin || zohoCreatorBean.isCreateAppPermitted(email));
                                    userPermissionInfo.put("account_setup", isScopeAdmin || zohoCreatorBean.isSetupPermitted(currentUserId));
                                    userPermissionInfo.put("subscription", isScopeAdmin || zohoCreatorBean.isSubscriptionPermitted(currentUserId));
                                }
                                UserObject.put("permission", userPermissionInfo);

                                if (params.has("filter_departments")) {
                                    JSONArray departmentList = new JSONArray();
                                    departments = params.getJSONArray("filter_departments");
                                    for (int i = 0; i < departments.length(); i++) {
                                        Long departmentId = (Long) departments.get(i);
                                        Long userIdForEmailId = zohoCreatorBean.getUserIdFromEmailId(email);
                                        JSONObject departmentInfo = new JSONObject();
                                        departmentInfo.put("department_id", departmentId);
                                        if (isC6Account) {
                                            boolean isStagingEnabled = isC6Account && zohoCreatorBean.isEnvironmentEnabledForApp(departmentId);
                                            boolean hasStagingPermission = isStagingEnabled && ShareSettingsUtil.hasStagingPermission(zid, departmentId, currentUserId);
                                            // In C6, a department is listed for the user only when
                                            // the user is an app user of it or holds a staging
                                            // permission on it. Otherwise it is left out of that
                                            // user's departments.
                                            if (zohoCreatorBean.isAppUser(departmentId, currentUserId) || hasStagingPermission) {
                                                departmentInfo.put("department_id", departmentId);
                                                MyAppUsersProcessor.MyAppUserBean myAppUserBean = (MyAppUsersProcessor.MyAppUserBean) MangoBean.newBiter(String.valueOf(zid)).bite((LuckyLambdas.rethrow(() -> myAppUsersProcessor.getMyAppUserBean(departmentId, currentUserId))));
                                                if (myAppUserBean != null) {
                                                    departmentInfo.put("profile_id", myAppUserBean.getProfileId());
                                                    // Developers get is_developer true and no role_id.
                                                    if (!zohoCreatorBean.isDeveloper(departmentId, currentUserId)) {
                                                        departmentInfo.put("role_id", myAppUserBean.getRoleId());
                                                        departmentInfo.put("is_developer", false);
                                                    } else {
                                                        departmentInfo.put("is_developer", true);
                                                    }
                                                    departmentInfo.put("is_active", "Active".equals(myAppUserBean.getStatus()));
                                                }

                                                departmentInfo.put("is_staging_enabled", isStagingEnabled);

                                                if (isStagingEnabled) {
                                                    Map<String, String> envLinkNames = zohoCreatorBean.getEnvironmentNamesMap(departmentId);
                                                    Map<String, Long> envAppId = zohoCreatorBean.getEnvironmentIdMap(departmentId);
                                                    JSONArray stagesArray = new JSONArray();
                                                    for (Map.Entry<String, String> environment : envLinkNames.entrySet()) {
                                                        JSONObject stageJSON = new JSONObject();
                                                        Long appId = envAppId.get(environment.getKey());
                                                        stageJSON.put("stage_display_name", environment.getValue());
                                                        stageJSON.put("stage_link_name", environment.getKey());
                                                        // can_access means developer access to that stage's
                                                        // own app. can_publish is looked up for the app that
                                                        // follows it via getNextEnvironmentApp.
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
                                            // Outside C6, membership is read with the user id
                                            // found by email, and the department is listed only
                                            // when a membership bean exists.
                                            MyAppUsersProcessor.MyAppUserBean myAppUserBean = (MyAppUsersProcessor.MyAppUserBean) MangoBean.newBiter(String.valueOf(zid)).bite((LuckyLambdas.rethrow(() -> myAppUsersProcessor.getMyAppUserBean(departmentId, userIdForEmailId))));
                                            if (myAppUserBean != null) {
                                                departmentInfo.put("profile_id", myAppUserBean.getProfileId());
                                                departmentInfo.put("role_id", myAppUserBean.getRoleId());
                                                departmentInfo.put("is_active", "Active".equals(myAppUserBean.getStatus()));
                                                departmentList.put(departmentInfo);
                                            }
                                        }
                                    }
                                    if (departmentList != null) {
                                        UserObject.put("departments", departmentList);
                                    }
                                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: UserObject - {0}", new Object[]{UserObject});
                                }
                                confirmedUserArray.put(UserObject);
                            } else {
                                pendingFlag = true;
                                UserObject.put("email_id", email);
                                UserObject.put("is_active", userStatus);
                                int userRole = zuid != null ? zohoCreatorBean.isSuperAdmin(zuid) ? 2 : SpaceUtil.isServiceOrgModerator(zid, zuid) ? 1 : 0 : SpaceUtil.isServiceOrgModeratorByUserId(zid, currentUserId) ? 1 : 0;
                                UserObject.put("iam_sorg_role", userRole);
                                // With ZUID 0, the super admin check goes by email rather than by
                                // ZUID.
                                boolean isScopeAdmin = email != null ? zohoCreatorBean.isSuperAdmin(email) : false;
                                JSONObject userPermissionInfo = new JSONObject();
                                if (isC6Account) {
                                    userPermissionInfo.put("is_administrator", zohoCreatorBean.isAccountAdministrator(currentUserId));
                                }
                                else
                                {
                                    userPermissionInfo.put("create_application", isScopeAdmin || zohoCreatorBean.isCreateAppPermitted(email));
                                    userPermissionInfo.put("account_setup", isScopeAdmin || zohoCreatorBean.isSetupPermitted(currentUserId));
                                    userPermissionInfo.put("subscription", isScopeAdmin || zohoCreatorBean.isSubscriptionPermitted(currentUserId));
                                }
                                UserObject.put("permission", userPermissionInfo);

                                if (params.has("filter_departments")) {
                                    JSONArray departmentList = new JSONArray();
                                    departments = params.getJSONArray("filter_departments");
                                    for (int i = 0; i < departments.length(); i++) {
                                        Long departmentId = (Long) departments.get(i);
                                        Long userIdForEmailId = zohoCreatorBean.getUserIdFromEmailId(email);
                                        JSONObject departmentInfo = new JSONObject();
                                        departmentInfo.put("department_id", departmentId);
                                        if (isC6Account) {
                                            boolean isStagingEnabled = isC6Account && zohoCreatorBean.isEnvironmentEnabledForApp(departmentId);
                                            boolean hasStagingPermission = isStagingEnabled && ShareSettingsUtil.hasStagingPermission(zid, departmentId, currentUserId);
                                            if (zohoCreatorBean.isAppUser(departmentId, currentUserId) || hasStagingPermission) {
                                                MyAppUsersProcessor.MyAppUserBean myAppUserBean = (MyAppUsersProcessor.MyAppUserBean) MangoBean.newBiter(String.valueOf(zid)).bite((LuckyLambdas.rethrow(() -> myAppUsersProcessor.getMyAppUserBean(departmentId, currentUserId))));
                                                departmentInfo.put("department_id", departmentId);
                                                if (myAppUserBean != null) {
                                                    departmentInfo.put("profile_id", myAppUserBean.getProfileId());
                                                    if (!zohoCreatorBean.isDeveloper(departmentId, currentUserId)) {
                                                        departmentInfo.put("role_id", myAppUserBean.getRoleId());
                                                        departmentInfo.put("is_developer", false);
                                                    } else {
                                                        departmentInfo.put("is_developer", true);
                                                    }
                                                    departmentInfo.put("is_active", "Active".equals(myAppUserBean.getStatus()));
                                                }
                                                departmentInfo.put("is_staging_enabled", isStagingEnabled);
                                                if (isStagingEnabled) {
                                                    Map<String, String> envLinkNames = zohoCreatorBean.getEnvironmentNamesMap(departmentId);
                                                    Map<String, Long> envAppId = zohoCreatorBean.getEnvironmentIdMap(departmentId);
                                                    JSONArray stagesArray = new JSONArray();
                                                    for (Map.Entry<String, String> environment : envLinkNames.entrySet()) {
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
                                        else{
                                            MyAppUsersProcessor.MyAppUserBean myAppUserBean = (MyAppUsersProcessor.MyAppUserBean) MangoBean.newBiter(String.valueOf(zid)).bite((LuckyLambdas.rethrow(() -> myAppUsersProcessor.getMyAppUserBean(departmentId, userIdForEmailId))));
                                            if (myAppUserBean != null) {
                                                departmentInfo.put("profile_id", myAppUserBean.getProfileId());
                                                departmentInfo.put("role_id", myAppUserBean.getRoleId());
                                                departmentInfo.put("is_active", "Active".equals(myAppUserBean.getStatus()));
                                                departmentList.put(departmentInfo);
                                            }
                                        }
                                    }
                                    if (departmentList != null) {
                                        UserObject.put("departments", departmentList);
                                    }
                                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: UserObject - {0}", new Object[]{UserObject});
                                }
                                pendingUserArray.put(UserObject);
                            }
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: UserObject - {0}", new Object[]{UserObject});
                        }
                        // users and pending_users are set only when at least one row of that kind
                        // was read, so an empty result returns filter_members as an empty object.
                        if (confirmedFlag) {
                            allUserObject.put("users", confirmedUserArray);
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: confirmedFlag - {0}", new Object[]{allUserObject});
                        }
                        if (pendingFlag) {
                            allUserObject.put("pending_users", pendingUserArray);
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: pendingFlag - {0}", new Object[]{allUserObject});
                        }
                        infoJSON.put("filter_members", allUserObject);
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getAccountInfo :: filter_members - ", ex);
                }
                break;
            case "customapp_members":
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: customapp_members :: zsoid - {0} & params - {1}", new Object[]{String.valueOf(zid), params});
                try {
                    Long department_id = params != null && params.has("department_id") ? Long.parseLong(params.get("department_id").toString()) : null;
                    if (department_id != null && isValidWorkspace(zid)) {
                        // This replaces the whole response object. For this action, is_creator_c6
                        // and every other key set earlier are dropped, and only what
                        // getCustomAppMembers returns is sent back. When department_id is missing
                        // or the workspace is invalid, the response keeps only is_creator_c6.
                        infoJSON = ZohoOneCreatorUtil.getCustomAppMembers(zid, department_id);
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getAccountInfo :: customapp_members - ", ex);
                }
                break;
            // These actions are accepted but add nothing beyond is_creator_c6.
            case "members":
            case "roles":
            case "profiles":
            case "territories":
            default:
                break;
        }
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: infoJSON - {0}", new Object[]{infoJSON});
        return infoJSON;
    }
}
