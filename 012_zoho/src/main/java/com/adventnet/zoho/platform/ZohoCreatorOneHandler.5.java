package com.adventnet.zoho.platform;

import static com.zoho.commons.function.LuckyLambdas.rethrow;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.zoho.zohoone.ZohoOneCreatorUtil;
import com.zoho.commons.bean.MangoBean;
import com.zoho.commons.db.rdbms.enums.TransactionType;
import com.zoho.creator.authorization.util.CreatorIAMUtil;
import com.zoho.creator.authorization.util.EditModePermissionUtil;
import com.zoho.creator.authorization.util.ShareSettingsUtil;
import com.zoho.creator.authz.exception.OrgOwnerTransferException;
import com.zoho.creator.authz.functionbean.OrgOwnerFnBean;
import com.zoho.creator.authz.helper.AppUserHelper;
import com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl;
import com.zoho.creator.authz.internal.helper.AppUserHelperImpl;
import com.zoho.creator.authz.internal.processor.MyAppUsersProcessorImpl;
import com.zoho.creator.authz.internal.processor.MyUsersProcessorImpl;
import com.zoho.creator.authz.internal.processor.UserPermissionsProcessorImpl;
import com.zoho.creator.authz.manager.AuthManager;
import com.zoho.creator.authz.processor.MyAppUsersProcessor;
import com.zoho.creator.authz.processor.MyUsersProcessor;
import com.zoho.creator.authz.processor.UserPermissionsProcessor;
import com.zoho.creator.authz.workspace.Workspace;
import com.zoho.creator.entitymodel.appcreator.WebApplication;
import com.zoho.creator.metaobject.zcaccount.ZCAccountUsers;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;
import com.zoho.zohoone.ZohoOneUtil;
import com.zoho.zohoone.vo.ZohoOneAccountMember;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZohoCreatorOneHandler extends ZohoOneHandler {
    private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

    /**
     * Adds the department(application) list to the user JSONObject
     */
    private void addDepartmentList(long workSpaceId, long sharedUserId, long loginUserId, JSONObject zuidJSON) throws Exception {
        // Every app the user can reach adds one entry. If none pass the filter, "departments" is
        // still set, to an empty array.
        JSONArray departmentList = new JSONArray();
        ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST");
        List<WebApplication> personalApps = zohoCreatorBean.getPersonalApps();
        AppUserHelper appUserHelper = AppUserHelperImpl.getInstance(Boolean.FALSE);
        MyAppUsersProcessor myAppUsersProcessor = MyAppUsersProcessorImpl.getInstance();
        boolean isC6Account = SpaceUtil.isC6Account(workSpaceId);
        boolean isZOAccount = ZohoOneUtil.getOneHandlerRequestBundleOrg().isZohoOne();
        // All three conditions must hold. The allowance lookup runs only for C6 Zoho One accounts.
        boolean isV6ZODevUserManagementAllowed = isC6Account && isZOAccount && ZohoOneCreatorUtil.isV6ZODevUserManagementAllowed(workSpaceId);

        for (WebApplication app : personalApps) {
            // Check if Staging is enabled
            boolean isStagingEnabled = isC6Account && zohoCreatorBean.isEnvironmentEnabledForApp(app.getApplicationId());
            // Staging permission is only queried when staging is enabled, because the &&
            // short-circuits.
            boolean hasStagingPermission = isStagingEnabled && ShareSettingsUtil.hasStagingPermission(workSpaceId, app.getApplicationId(), sharedUserId); // No I18N

            // Fetch the app user details using application id and user id
            MyAppUsersProcessor.MyAppUserBean myAppUserBean = myAppUsersProcessor.getMyAppUserBean(app.getApplicationId(), sharedUserId);
            // An app is skipped when the user has no app-user record and no staging permission. It
            // is also skipped when a login-user filter is set (non-zero) and that user has neither
            // staging nor app permission. A loginUserId of 0 turns the second check off.
            if ((myAppUserBean == null && !hasStagingPermission) || (loginUserId != 0 && !hasStagingPermission && !hasAppPermission(workSpaceId, loginUserId, app.getApplicationId()))) {
                continue;
            }
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by myUserId - {0} & AppId - {1} & addDepartment - {2}", new Object[]{sharedUserId, app.getApplicationId(), true});

            JSONObject departmentInfo = new JSONObject();
            departmentInfo.put("department_id", app.getApplicationId()); // No I18N

            if (myAppUserBean != null) {
                String profileName = appUserHelper.getAppUserProfileName(app.getApplicationId(), sharedUserId);
                boolean isDeveloper = profileName.equals("Developer"); // No I18N
                boolean isAdministrator = profileName.equals("Administrator");  // No I18N

                // Administrator maps to 2, Developer to 1 and any other profile to 0. For example,
                // "Developer" gives app_permission 1.
                int appPermission = isAdministrator ? 2 : isDeveloper ? 1 : 0;
                boolean isActiveAppUser = "Active".equals(myAppUserBean.getStatus()); // No I18N
                departmentInfo.put("profile_id", myAppUserBean.getProfileId()); // No I18N
                departmentInfo.put("role_id", myAppUserBean.getRoleId()); // No I18N
                departmentInfo.put("is_developer", isDeveloper); // No I18N
                departmentInfo.put("is_active", isActiveAppUser); // No I18N
                departmentInfo.put("app_permission", appPermission); // No I18N
                // app_zarid is 2 for an administrator. A developer gets 1 on a non-C6 account, but
                // on a C6 account only when V6 ZO developer user management is allowed. Every
                // other case is 0, so a C6 developer without that allowance gets 0 here while
                // app_permission still gives 1.
                departmentInfo.put("app_zarid", (isAdministrator ? 2 : (!isC6Account && isDeveloper) ? 1 : ((isV6ZODevUserManagementAllowed && isDeveloper) ? 1 : 0)));
            }

            // This flag is always written, even when the app-user record is absent and only
            // staging permission let the app through.
            departmentInfo.put("is_staging_enabled", isStagingEnabled); // No I18N
            if (isStagingEnabled) {
                Map<String, String> envLinkNames = zohoCreatorBean.getEnvironmentNamesMap(app.getApplicationId());
                Map<String, Long> envAppId = zohoCreatorBean.getEnvironmentIdMap(app.getApplicationId());
                JSONArray stagesArray = new JSONArray();

                for (Map.Entry<String, String> environment : envLinkNames.entrySet()) {
                    JSONObject stageJSON = new JSONObject();
                    // The environment id is looked up with the same link-name key that the names
                    // map iterates over.
                    long appId = envAppId.get(environment.getKey());
                    boolean isEnvDeveloper = appUserHelper.isDeveloper(appId, sharedUserId);
                    long nextAppId = zohoCreatorBean.getNextEnvironmentApp(appId);

                    stageJSON.put("stage_display_name", environment.getValue()); // No I18N
                    stageJSON.put("stage_link_name", environment.getKey()); // No I18N
                    stageJSON.put("can_access", isEnvDeveloper); // No I18N
                    // Publish permission is checked against the next environment's app id, not the
                    // current one.
                    stageJSON.put("can_publish", EditModePermissionUtil.isPublishEnabled(Long.valueOf(workSpaceId), Long.valueOf(nextAppId), Long.valueOf(sharedUserId))); // No I18N

                    stagesArray.put(stageJSON);
                    // is_active is forced to true once any environment is listed, overwriting the
                    // value set from the app-user status. An app with staging and no app-user
                    // record therefore still reports is_active true.
                    departmentInfo.put("is_active", Boolean.TRUE); // No I18N
                }
                departmentInfo.put("stages", stagesArray);
            }
            departmentList.put(departmentInfo);
        }
        zuidJSON.put("departments", departmentList);
    }

    @Override
    public List<JSONObject> getMembersInfo(ZohoOneURI zohoOneURI, long workSpaceId, String action, JSONObject params, Long[] zuids) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by zuid IN. zid - {0} & action - {1} & zuids - {2} & params - {3}", new Object[]{workSpaceId, action, Arrays.toString(zuids), params});
        List<JSONObject> membersInfoByZUId = new ArrayList<>();
        // Only "general" is handled. Any other action returns an empty list.
        switch(action) {
            case "general": {  // No I18N
                try {
                    if (!isValidWorkspace(workSpaceId)) {
                        // An invalid workspace yields a single empty object regardless of how many
                        // zuids were asked for. The break leaves the switch.
                        membersInfoByZUId.add(new JSONObject());
                        break;
                    }
                    // This defaults to false when params is null or the key is absent.
                    boolean include_departments = params != null && params.has("include_departments") ? params.getBoolean("include_departments") : Boolean.FALSE;  // No I18N
                    // This stays null when params is null or the key is absent, which leaves
                    // loginUserId at 0 below.
                    Long filterCurrentUser = params != null && params.has("filter_currentuser") ? params.getLong("filter_currentuser") : null;  // No I18N
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by zuid. zid - {0} & include_departments - {1} & filter_currentuser - {2}", new Object[]{workSpaceId, include_departments, filterCurrentUser});

                    ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", String.valueOf(workSpaceId));
                    // 0 means no current-user filter, which addDepartmentList treats as "skip the
                    // login-user permission check".
                    Long loginUserId = (filterCurrentUser != null) ? zohoCreatorBean.getUserIdFromZuid(filterCurrentUser) : 0l;
                    UserPermissionsProcessor userPermissionsProcessor = UserPermissionsProcessorImpl.getInstance();
                    boolean isC6Account = SpaceUtil.isC6Account(workSpaceId);
                    long superAdminZuid = zohoCreatorBean.getSuperAdminZuid();
                    MangoBean mangoBiter = MangoBean.newBiter(String.valueOf(workSpaceId));
                    MyUsersProcessor myUsersProcessor = MyUsersProcessorImpl.getInstance();
                    for (Long zuid : zuids) {
                        JSONObject confirmedUserInfo = new JSONObject();
                        // The null check comes first because the comparison unboxes zuid.
                        boolean isScopeAdmin = zuid != null && (superAdminZuid == zuid);
                        MyUsersProcessor.UserBean userInfo = (MyUsersProcessor.UserBean) mangoBiter.bite(rethrow(() -> myUsersProcessor.getUserBeanByZuid(zuid)));
                        // Users with status "Deleted" are treated the same as missing users and
                        // get an empty entry.
                        if (userInfo != null && !userInfo.getStatus().equals("Deleted")) {
                            long sharedUserId = userInfo.getUserId();
                            int permission = (Integer) mangoBiter.bite(rethrow(() -> userPermissionsProcessor.getPermissionByUserId(sharedUserId)));
                            // 2 marks the super admin, 1 a service-org moderator and 0 anyone
                            // else. The super-admin check wins when both apply.
                            int iamUserRole = isScopeAdmin ? 2 : SpaceUtil.isServiceOrgModerator(Long.valueOf(workSpaceId), zuid) ? 1 : 0;
                            confirmedUserInfo.put("zuid", Long.toString(zuid)); // No I18N
                            confirmedUserInfo.put("is_active", userInfo.getStatus().equals("Active")); // No I18N
                            confirmedUserInfo.put("iam_sorg_role", iamUserRole); // No I18N
                            addUserPermissionInfo(isC6Account, permission, isScopeAdmin, confirmedUserInfo);

                            if (include_departments) {
                                // Any Throwable from addDepartmentList is rethrown through
                                // rethrow$ so the lambda can pass it through bite. It then reaches
                                // the outer catch and ends the whole loop.
                                mangoBiter.bite(rethrow(() -> {
                                    try {
                                        addDepartmentList(workSpaceId, sharedUserId, loginUserId, confirmedUserInfo);
                                    } catch (Throwable thrown) {
                                        throw rethrow$(thrown);
                                    }
                                }));
                            }
                        }
                        // One entry is added per input zuid, even when the user is missing or
                        // deleted; those get an empty object. This keeps the output aligned with
                        // the input order.
                        membersInfoByZUId.add(confirmedUserInfo);
                    }
                } catch(Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getMembersInfo by zuid :: action - MemberAction.GENERAL :: zid - "+workSpaceId+". Exception - "+ex.getMessage(), ex);
                }
            }
        }
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by zuid :: membersInfoByZUId - {0}", new Object[]{membersInfoByZUId.toString()});
        return membersInfoByZUId;
    }

    @Override
    public List<JSONObject> getMembersInfo(ZohoOneURI zohoOneURI, long workSpaceId, String action, JSONObject params, String[] emailIds) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by email id IN. zid - {0} & action - {1} & emailIds - {2,e} & params - {3}", new Object[]{workSpaceId, action, Arrays.toString(emailIds), params});
        List<JSONObject> membersInfoByEmailId = new ArrayList<>();
        switch (action) {
            case "general": {  // No I18N
                try {
                    if (!isValidWorkspace(workSpaceId)) {
                        membersInfoByEmailId.add(new JSONObject());
                        break;
                    }
                    boolean includeDepartments = params != null && params.has("include_departments") ? params.getBoolean("include_departments") : Boolean.FALSE;  // No I18N
                    Long filterCurrentUser = params != null && params.has("filter_currentuser") ? params.getLong("filter_currentuser") : null;  // No I18N
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by email id. zid - {0} & include_departments - {1} & filter_currentuser - {2}", new Object[]{workSpaceId, includeDepartments, filterCurrentUser});

                    ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean", String.valueOf(workSpaceId));  // No I18N
                    Long loginUserId = (filterCurrentUser != null) ? zohoCreatorBean.getUserIdFromZuid(filterCurrentUser) : 0l;
                    UserPermissionsProcessor userPermissionsProcessor = UserPermissionsProcessorImpl.getInstance();
                    boolean isC6Account = SpaceUtil.isC6Account(workSpaceId);
                    MangoBean mangoBiter = MangoBean.newBiter(String.valueOf(workSpaceId));
                    MyUsersProcessor myUsersProcessor = MyUsersProcessorImpl.getInstance();
                    for (String email : emailIds) {
                        JSONObject pendingUsersInfo = new JSONObject();
                        // Super-admin status is decided from the email, not from the zuid as in
                        // the zuid variant.
                        boolean isScopeAdmin = zohoCreatorBean.isSuperAdmin(email);
                        MyUsersProcessor.UserBean userInfo = (MyUsersProcessor.UserBean) mangoBiter.bite(rethrow(() -> myUsersProcessor.getCreatorUserBeanByEmail(email))); // No I18N
                        if (userInfo != null && !userInfo.getStatus().equals("Deleted")) {  // No I18N
                            long sharedUserId = userInfo.getUserId();
                            // The email variant looks up moderator status by user id, because no
                            // zuid is available here.
                            int iamUserRole = isScopeAdmin ? 2 : SpaceUtil.isServiceOrgModeratorByUserId(Long.valueOf(workSpaceId), Long.valueOf(sharedUserId)) ? 1 : 0;
                            int permission = (Integer) mangoBiter.bite(rethrow(() -> userPermissionsProcessor.getPermissionByUserId(sharedUserId)));
                            // This is a bitmask test: the administrator bit must be set in the
                            // permission flags, whatever other bits are present.
                            boolean isAccountAdministrator = (permission & ZCAccountUsers.ADMINISTRATOR) == ZCAccountUsers.ADMINISTRATOR;
                            pendingUsersInfo.put("email_id", userInfo.getEmailId()); // No I18N
                            pendingUsersInfo.put("is_active", userInfo.getStatus().equals("Active"));  // No I18N
                            pendingUsersInfo.put("iam_sorg_role", iamUserRole); // No I18N
                            addUserPermissionInfo(isC6Account, permission, isScopeAdmin, pendingUsersInfo);
                            // Departments are not added for account administrators
                            if (includeDepartments && !isAccountAdministrator) {
                                mangoBiter.bite(rethrow(() -> {
                                    try {
                                        addDepartmentList(workSpaceId, sharedUserId, loginUserId, pendingUsersInfo);
                                    } catch (Throwable thrown) {
                                        throw rethrow$(thrown);
                                    }
                                }));
                            }
                        }
                        // As in the zuid variant, one entry per email is always added, empty for
                        // missing or deleted users, so positions match the input array.
                        membersInfoByEmailId.add(pendingUsersInfo);
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getMembersInfo by email id :: action - MemberAction.GENERAL :: zid - " + workSpaceId + ". Exception - ", ex); // No I18N
                }
            }
        }
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by email id :: membersInfoByEmailId - {0,e}", membersInfoByEmailId.toString()); // No I18N
        return membersInfoByEmailId;
    }

    @Override
    public boolean changeOwner(ZohoOneURI zohoOneUri, long workspaceId, ZohoOneAccountMember zohoOneAccountMember, JSONObject params) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "[OrgOwnershipTransfer] : changeOwner - zohoOneUri :: {0}, workspaceId :: {1}, zohoOneAccountMember :: {2}, params :: {3}", new Object[]{zohoOneUri, workspaceId, zohoOneAccountMember, params});
        try {

            // A null member is rejected before any lookups. The ZohoOneException is caught below,
            // logged and rethrown.
            if (!Objects.nonNull(zohoOneAccountMember)) {
                throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_REQUST_DATA);
            }

            Workspace.BundleOrgType bundleOrgType = SpaceUtil.isZohoOneAssociatedAccount(workspaceId) ? Workspace.BundleOrgType.ZOHO_ONE_BUNDLE : Workspace.BundleOrgType.CREATOR_BUNDLE;
            // Zoho One bundle workspaces skip user validation; Creator bundle workspaces require
            // it.
            boolean isUserValidationRequired = bundleOrgType != Workspace.BundleOrgType.ZOHO_ONE_BUNDLE;
            Workspace.CreatorVersion creatorVersion = SpaceUtil.isC6Account(Long.valueOf(workspaceId)) ? Workspace.CreatorVersion.CREATOR_6 : Workspace.CreatorVersion.CREATOR_5;
            long initiatingOrgOwnerZohoUserId = CreatorIAMUtil.getCurrentZuid();
            // The current owner is read inside a workspace-scoped biter; rethrow wraps checked
            // exceptions from the method reference.
            long existingOrgOwnerZohoUserId = (Long) MangoBean.newBiter(String.valueOf(workspaceId)).bite(rethrow(ZCAccountUsers.getInstance()::getSuperAdminZuid));
            long proposedOrgOwnerZohoUserId = zohoOneAccountMember.getZuid();

            OrgOwnerTransferContextImpl impl = OrgOwnerTransferContextImpl.newBuilder(workspaceId)
                    .setUserValidationRequired(isUserValidationRequired)
                    .withInitiatingOrgOwnerZohoUserId(initiatingOrgOwnerZohoUserId)
                    .withExistingOrgOwnerZohoUserId(existingOrgOwnerZohoUserId)
                    .withProposedOrgOwnerZohoUserId(proposedOrgOwnerZohoUserId)
                    .withCreatorVersion(creatorVersion)
                    .withBundleOrgType(bundleOrgType)
                    .build();

            MangoBean validateBean = MangoBean.newBiter(String.valueOf(workspaceId), TransactionType._SUPPORTS);
            OrgOwnerFnBean orgOwnerFnBean = AuthManager.getOrgOwnerFnBean();
            // Validation runs first in its own biter. Any failure is thrown from here, so the
            // transfer below never starts.
            validateBean.bite(rethrow(orgOwnerFnBean::validateOrg), impl);

            MangoBean transferBean = MangoBean.newBiter(String.valueOf(workspaceId), TransactionType._REQUIRES);
            OrgOwnerFnBean transferOrgOwnerFnBean = AuthManager.getOrgOwnerFnBean();
            // The transfer uses a separate biter with _REQUIRES and reuses the same context that
            // was just validated.
            transferBean.bite(rethrow(transferOrgOwnerFnBean::transferOrgOwnership), impl);
        } catch (ZohoOneException exception) {
            LOGGER.log(Level.SEVERE, "[OrgOwnershipTransfer] : changeOwner - exception occurred for workspaceId :: {0}, proposedOrgOwnerZohoUserId :: {1}, exception :: {2}", new Object[]{workspaceId, zohoOneAccountMember != null ? Long.valueOf(zohoOneAccountMember.getZuid()) : null, exception});
            throw exception;
        } catch(Exception exception) {
            // zohoOneAccountMember is non-null here, because the null case throws
            // ZohoOneException, which the earlier catch handles.
            LOGGER.log(Level.SEVERE, "[OrgOwnershipTransfer] : changeOwner - exception occurred for workspaceId :: {0}, proposedOrgOwnerZohoUserId :: {1}, exception :: {2}", new Object[]{workspaceId, zohoOneAccountMember.getZuid(), exception});
            if (exception.getCause() instanceof OrgOwnerTransferException) {
                OrgOwnerTransferException.InternalErrorCode errorCode = (OrgOwnerTransferException.InternalErrorCode) ((OrgOwnerTransferException)exception.getCause()).getErrorCode();
                // Only these two codes get a localized message. Any other code falls through to
                // the generic UNKNOWN_ERROR below.
                switch(errorCode) {
                    case PROPOSED_ORG_OWNER_ALREADY_OWNS_A_DIFFERENT_WORKSPACE:
                        throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR).setErrorMessage(ResourceBundle.getBundle("MessageResources", SecurityUtil.getCurrentRequest().getLocale()).getString("zc.accountsetup.users.superadmin.one.already")); // No I18N
                    case SELF_OWNERSHIP_TRANSFER_DENIED:
                        throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR).setErrorMessage(ResourceBundle.getBundle("MessageResources", SecurityUtil.getCurrentRequest().getLocale()).getString("zc.accountsetup.users.superadmin.one.own")); // NO i18N
                }
            }
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
        }
        LOGGER.log(Level.SEVERE, "[OrgOwnershipTransfer] : changeOwner - workspaceId :: {0}, proposedOrgOwnerZohoUserId :: {1}, transferOrgOwnership :: {2}", new Object[]{workspaceId, zohoOneAccountMember.getZuid(), true});
        return true;
    }

    @Override
    public boolean isNonCreatorZohoOneOrgOwnerInitiator(JSONObject jsonParams) {
        Long creatorUser = jsonParams != null && jsonParams.has("filter_currentuser") ? Long.parseLong(jsonParams.get("filter_currentuser").toString()) : null;  // No I18N
        // Returns true whenever filter_currentuser is present, whatever its value. A value that is
        // not numeric makes Long.parseLong throw NumberFormatException.
        if (Objects.nonNull(creatorUser)) {
            return true;
        }
        return false;
    }
}
