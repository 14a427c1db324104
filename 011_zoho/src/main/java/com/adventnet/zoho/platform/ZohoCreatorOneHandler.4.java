package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.Validation;
import com.adventnet.mfw.bean.BeanUtil;
import com.zoho.commons.bean.MangoBean;
import com.zoho.commons.db.rdbms.enums.TransactionType;
import com.zoho.commons.function.LuckyLambdas;
import com.zoho.creator.authorization.util.CreatorIAMUtil;
import com.zoho.creator.authz.exception.UserException;
import com.zoho.creator.authz.functionbean.FnBResponse;
import com.zoho.creator.authz.helper.PublicUserHelper;
import com.zoho.creator.authz.helper.UserFnBeanHelper;
import com.zoho.creator.authz.iam.IAMHelper;
import com.zoho.creator.authz.internal.functionbean.fnresponse.AppFnBResponse;
import com.zoho.creator.authz.internal.helper.PublicUserHelperImpl;
import com.zoho.creator.authz.internal.helper.UserFnBeanHelperImpl;
import com.zoho.creator.authz.internal.iam.IAMHelperImpl;
import com.zoho.creator.authz.internal.processor.UserPermissionsProcessorImpl;
import com.zoho.creator.authz.manager.AppOwnerTransferManager;
import com.zoho.creator.authz.processor.UserPermissionsProcessor;
import com.zoho.creator.authz.user.OrgUser;
import com.zoho.creator.authz.user.User;
import com.zoho.creator.authz.userbeanexecutor.AuthFnBeanAction;
import com.zoho.creator.authz.userbeanexecutor.AuthFnBeanManager;
import com.zoho.creator.authz.userbeanexecutor.context.upsertuser.MultipleAppUserSharingContext;
import com.zoho.creator.authz.workspace.Workspace;
import com.zoho.creator.metaobject.ZCApplication;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;
import com.zoho.zohoone.vo.ZohoOneAccountMember;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contains methods to handle requests from ZohoOne platform
 */
public class ZohoCreatorOneHandler extends ZohoOneHandler {

    private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

    private final PublicUserHelper publicUserHelper = PublicUserHelperImpl.getInstance();

    /**
     * To update team members and their permissions
     *
     * @param zohoOneURI    - wrapper for zoho one account url
     * @param workSpaceId       - zoho creator zid
     * @param members       - members list with their permissions
     * @return true if success
     * @throws ZohoOneException - throws if any issue on updating members
     */
    @SuppressWarnings("unchecked")
    public boolean updateMembers(ZohoOneURI zohoOneURI, long workSpaceId, List<ZohoOneAccountMember> members, JSONObject jsonParams) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateMembers IN. zid - {0} & members - {1} & jsonParams - {2}", new Object[]{workSpaceId, members, jsonParams});
        try {
            if(!isValidWorkspace(workSpaceId)){
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION, "Invalid Workspace");
            }
            ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(workSpaceId));

            UserPermissionsProcessor userPermissionsProcessor = UserPermissionsProcessorImpl.getInstance();
            IAMHelper iamHelper = IAMHelperImpl.getInstance();

            // All three options are off or absent when jsonParams is null or lacks the key.
            // filter_currentuser is parsed from its string form, so 42 and "42" both give 42. A
            // non-numeric value throws, and the method returns false.
            boolean skip_departments = jsonParams != null && jsonParams.has("skip_departments") ? jsonParams.getBoolean("skip_departments") : Boolean.FALSE;
            Boolean skip_no_permission = jsonParams != null && jsonParams.has("skip_no_permission") ? jsonParams.getBoolean("skip_no_permission") : Boolean.FALSE;
            Long filter_currentuser = jsonParams != null && jsonParams.has("filter_currentuser") ? Long.parseLong(jsonParams.get("filter_currentuser").toString()) : null;

            Set<User> users = new HashSet<>();

            PublicUserHelper publicUserHelper = PublicUserHelperImpl.getInstance();
            // Read once before the loop. It matters only if an ownership transfer is queued.
            boolean isC6Account = publicUserHelper.getCreatorVersion(workSpaceId).equals(Workspace.CreatorVersion.CREATOR_6);
            HashMap<Long, List<Long>> userIdVsAppId = new HashMap<>();

            // All members are built inside a single bite for this workspace, separate from the
            // transfer and sharing bites below.
            MangoBean.newBiter(String.valueOf(workSpaceId)).bite(LuckyLambdas.rethrow(() -> {
                UserFnBeanHelper userFnBeanHelper = UserFnBeanHelperImpl.getInstance();
                for (ZohoOneAccountMember member : members) {
                    Long zuid = member.getZuid();
                    Long userIdFromZuid = zohoCreatorBean.getUserIdFromZuid(zuid);
                    JSONArray departments = member.getDepartments();
                    JSONObject permission = (JSONObject) member.getProperty("permission");
                    JSONArray privileges = member.getProperty("privileges") != null ? (JSONArray) member.getProperty("privileges") : null;
                    OrgUser.Builder orgUserBuilder = new OrgUser.Builder();
                    orgUserBuilder.withZuid(zuid);
                    orgUserBuilder.withEmail(iamHelper.getEmail(zuid));
                    // Members coming through this path are marked ACCEPTED. Pending members below
                    // are marked INVITED.
                    orgUserBuilder.withInvitationStatus(User.InvitationStatus.ACCEPTED);
                    // The user's current permission is the base for the new privileges. It is 0
                    // when the zuid has no Creator user yet.
                    userFnBeanHelper.setOrgUserPrivileges(privileges, orgUserBuilder, userIdFromZuid != null ? userPermissionsProcessor.getPermissionByUserId(userIdFromZuid) : 0);
                    userFnBeanHelper.setOrgUserPermission(permission, orgUserBuilder);
                    if (!skip_departments) {
                        if (departments != null) {
                            List<Long> appIdsToChangeOwner = new ArrayList<>();
                            for (int i = 0; i < departments.length(); i++) {
                                JSONObject applicationJson = departments.getJSONObject(i);
                                Long appId = applicationJson.getLong("department_id");
                                boolean isPermissionModelApp = zohoCreatorBean.getApplication(appId).isPermissionModelApp();
                                boolean isMemberSharedToAdminProfile = userFnBeanHelper.isUserSharedToAdministratorProfile(applicationJson);
                                // Only true for a member shared to the administrator profile who
                                // already owns the app. When the zuid has no Creator user yet,
                                // userIdFromZuid is null and the equals check is false, so such a
                                // member is never treated as owner.
                                boolean isAppOwnerForTheApp = isMemberSharedToAdminProfile && zohoCreatorBean.getApplication(appId).getResource().getApplicationOwnerEntity().getUserId().equals(userIdFromZuid);
                                // On a permission-model app, giving a member the administrator
                                // profile is done by transferring app ownership, not by an app
                                // privilege. The app is queued here and handled after the loop.
                                if (isPermissionModelApp && isMemberSharedToAdminProfile && !isAppOwnerForTheApp) {
                                    appIdsToChangeOwner.add(appId);
                                }
                                // An app privilege is added only for a non-admin share on a
                                // permission-model app, or for a non-owner on any other app. Admin
                                // shares on permission-model apps get no app privilege, whether
                                // the member is owner or not, and neither does the owner of
                                // another app.
                                if ((isPermissionModelApp && !isMemberSharedToAdminProfile) || (!isPermissionModelApp && !isAppOwnerForTheApp)) {
                                    OrgUser.Creator.AppPrivilege appPrivilege = userFnBeanHelper.getCreatorAppPrivileges(applicationJson).build();
                                    orgUserBuilder.withCreatorAppPrivilege(appId, appPrivilege);
                                }
                            }
                            if (!appIdsToChangeOwner.isEmpty()) {
                                // Keyed by user id, so a later member mapping to the same user id
                                // replaces this list. Members with no user id all share the null
                                // key.
                                userIdVsAppId.put(userIdFromZuid, appIdsToChangeOwner);
                            }
                        }
                    }
                    users.add(orgUserBuilder.build());
                }
            }));
            if (!userIdVsAppId.isEmpty()) {
                // The C6 check runs only after every member has been built, and before any
                // transfer. A C6 account with an admin share therefore changes no ownership and
                // shares no users.
                if (isC6Account) {
                    throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION, "App Administrators cannot be assigned in a C6 Account");
                }
                for (Long userId : userIdVsAppId.keySet()) {
                    List<Long> appIds = userIdVsAppId.get(userId);
                    if (!appIds.isEmpty()) {
                        // Each user's transfer runs in its own bite with _REQUIRES. Validation
                        // runs before the transfer, so a user who fails validation is not given
                        // ownership.
                        MangoBean.newBiter(String.valueOf(workSpaceId), TransactionType._REQUIRES).bite(LuckyLambdas.rethrow(() -> {
                            AppOwnerTransferManager c5AppOwnerChangeManager = AppOwnerTransferManager.getInstance(Workspace.CreatorVersion.CREATOR_5);
                            c5AppOwnerChangeManager.validateUserPermission(appIds, userId);
                            c5AppOwnerChangeManager.transferAppOwnership(appIds, userId);
                        }));
                    }
                }
            }

            // Sharing runs after the ownership transfers, so a failure here does not undo
            // transfers already done.
            MultipleAppUserSharingContext.Builder appUserSharingContextBuilder = new MultipleAppUserSharingContext.Builder();
            appUserSharingContextBuilder.setSendInvite(Boolean.FALSE);
            appUserSharingContextBuilder.setUsers(users);
            appUserSharingContextBuilder.setSkipDepartment(skip_departments);
            // Current-user validation is skipped unless filter_currentuser was passed. Its value
            // is parsed but otherwise unused.
            appUserSharingContextBuilder.setSkipCurrentUserValidation(filter_currentuser == null);
            appUserSharingContextBuilder.setSkipNoPermission(skip_no_permission);
            // Errors for one user do not stop sharing for the rest. updatePendingMember sets this
            // to true.
            appUserSharingContextBuilder.abortExecutionOnError(Boolean.FALSE);
            MultipleAppUserSharingContext fnBeanBaseContext = appUserSharingContextBuilder.build(AuthFnBeanAction.CreatorUserSharingAction.ZOHO_ONE_CONFIRMED_USER_HANDLER);
            MangoBean.newBiter(String.valueOf(workSpaceId)).bite(LuckyLambdas.rethrow(() -> {
                AuthFnBeanManager fnBeanManager = new AuthFnBeanManager(fnBeanBaseContext);
                fnBeanManager.executeUserSharing();
            }));
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler updateMembers :: ZID - " + workSpaceId, e);
            // Only failures whose cause is a UserException with one of the codes below become a
            // ZohoOneException. Every other failure, including the invalid-workspace and C6 errors
            // thrown above, ends in a return of false.
            if (e.getCause() instanceof UserException) {
                Locale locale = AppCreatorUtil.getLocale(CreatorIAMUtil.getCurrentRequest());
                UserException userException = (UserException) e.getCause();
                LOGGER.log(Level.SEVERE, "User Exception Error Code :: " + userException.getErrorCode().toString());
                if (userException.getErrorCode() == com.zoho.creator.authz.internal.chain.commons.Error.OrgUserErrorCode.USER_LIMIT_REACHED) {
                    throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
                } else if (userException.getErrorCode() == com.zoho.creator.authz.internal.chain.commons.Error.OrgUserErrorCode.USER_LIMIT_REACHED) {
                    throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION, AppCreatorUtil.getMessage(locale, "zc.c5.upgradetoc6.inprogress.desc1"));
                } else if (userException.getErrorCode() == com.zoho.creator.authz.internal.chain.commons.Error.GeneralAppUserErrorCode.CANNOT_ADD_USER_TO_SHARE_MIGRATION_INITIATED_APP) {
                    // Own try so that a failure while looking up the app name becomes
                    // UNKNOWN_ERROR, not a return of false.
                    try {
                        ZohoCreatorBean zohoCreatorBean = null;
                        zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(workSpaceId));
                        Long appId = (Long) userException.getErrorInfo().get("APPLICATION_ID");
                        ZCApplication app = zohoCreatorBean.getZCApplication(appId);
                        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION, "Migration Initiated! Cant add user to app " + app.getApplicationDisplayName());
                    } catch (ZohoOneException zohoOneException) {
                        // the migration message above must reach the caller as it is
                        throw zohoOneException;
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: Exception occured in validating shareMigration Error code", ex);
                        throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
                    }
                } else if (userException.getErrorCode() == com.zoho.creator.authz.internal.chain.commons.Error.GeneralAppUserErrorCode.DOMAIN_POLICY_VIOLATION) {
                    throw new ZohoOneException(ZohoOneException.ErrorCode.CONFLICT_MEMBER, "Domain Restriction Enabled!.");
                }
            }
        }
        // Reached only when the try block threw and the cause was not mapped above.
        return false;
    }

    /**
     * To update pending members and their permissions
     *
     * @param zohoOneURI    - wrapper for zoho one account url
     * @param workSpaceId       - zoho creator zid
     * @param member        - member with their permissions
     * @return true if success
     * @throws ZohoOneException - throws if any issue on updating permission
     */
    @SuppressWarnings("unchecked")
    public boolean updatePendingMember(ZohoOneURI zohoOneURI, long workSpaceId, String firstName, String lastName, String emailId, ZohoOneAccountMember member, JSONObject params) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember IN. zid - {0} & firstName - {1,e} & lastName - {2,e} & emailId - {3,e} & member - {4,e} & params - {5}", new Object[]{workSpaceId, firstName, lastName, emailId, member, params});
        try {
            if(!isValidWorkspace(workSpaceId)){
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION, "Invalid Workspace");
            }
            // The email is checked before any bean lookup, because the user id and the shared
            // OrgUser are both keyed by it.
            if(emailId == null || !Validation.isValidEmailAddress(emailId)){
                throw new UserException(com.zoho.creator.authz.internal.chain.commons.Error.OrgUserErrorCode.INVALID_INPUT,"Invalid EmailId");
            }
            ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(workSpaceId));
            UserPermissionsProcessor userPermissionsProcessor = UserPermissionsProcessorImpl.getInstance();

            JSONArray departments = member.getDepartments();
            JSONObject permission = (JSONObject) member.getProperty("permission");
            JSONArray privileges = member.getProperty("privileges") != null ? (JSONArray) member.getProperty("privileges") : null;

            boolean skip_departments = params != null && params.has("skip_departments") ? params.getBoolean("skip_departments") : Boolean.FALSE;
            Boolean skip_no_permission = params != null && params.has("skip_no_permission") ? params.getBoolean("skip_no_permission") : Boolean.FALSE;
            Long filter_currentuser = params != null && params.has("filter_currentuser") ? Long.parseLong(params.get("filter_currentuser").toString()) : null;

            Set<User> users = new HashSet<>();
            // Null for an email not yet known to the workspace. The privilege base then becomes 0.
            Long userId = zohoCreatorBean.getUserIdForEmailId(emailId);
            OrgUser.Builder orgUserBuilder = OrgUser.newBuilder();
            orgUserBuilder.withEmail(emailId);
            orgUserBuilder.withFirstName(firstName);
            orgUserBuilder.withLastName(lastName);
            orgUserBuilder.withInvitationStatus(User.InvitationStatus.INVITED);
            UserFnBeanHelper userFnBeanHelper = UserFnBeanHelperImpl.getInstance();
            userFnBeanHelper.setOrgUserPermission(permission, orgUserBuilder);
            userFnBeanHelper.setOrgUserPrivileges(privileges, orgUserBuilder, userId != null ? userPermissionsProcessor.getPermissionByUserId(userId) : 0);
            if (!skip_departments ) {
                if (departments != null) {
                    for (int i = 0; i < departments.length(); i++) {
                        JSONObject departmemberObj = departments.optJSONObject(i);
                        Long departmemberId = departmemberObj.getLong("department_id");
                        boolean isMemberSharedToAdminProfile = userFnBeanHelper.isUserSharedToAdministratorProfile(departmemberObj);
                        // A pending member cannot be given the administrator profile. One such
                        // department aborts the whole call, and no user is shared.
                        if (isMemberSharedToAdminProfile) {
                            throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
                        }
                        OrgUser.Creator.AppPrivilege.Builder creatorAppPrivilege = userFnBeanHelper.getCreatorAppPrivileges(departmemberObj);
                        orgUserBuilder.withCreatorAppPrivilege(departmemberId, creatorAppPrivilege.build());
                    }
                }
            }
            users.add(orgUserBuilder.build());
            MultipleAppUserSharingContext.Builder appUserSharingContextBuilder = new MultipleAppUserSharingContext.Builder();
            appUserSharingContextBuilder.setSendInvite(Boolean.FALSE);
            appUserSharingContextBuilder.setUsers(users);
            appUserSharingContextBuilder.setSkipDepartment(skip_departments);
            appUserSharingContextBuilder.setSkipCurrentUserValidation(filter_currentuser == null);
            appUserSharingContextBuilder.setSkipNoPermission(skip_no_permission);
            // Unlike updateMembers, the first error stops execution.
            appUserSharingContextBuilder.abortExecutionOnError(Boolean.TRUE);
            MultipleAppUserSharingContext fnBeanBaseContext = appUserSharingContextBuilder.build(AuthFnBeanAction.CreatorUserSharingAction.ZOHO_ONE_PENDING_USER_HANDLER);
            MangoBean.newBiter(String.valueOf(workSpaceId)).bite(LuckyLambdas.rethrow(() -> {
                AuthFnBeanManager fnBeanManager = new AuthFnBeanManager(fnBeanBaseContext);
                fnBeanManager.executeUserSharing();
                AppFnBResponse userFnBResponse = (AppFnBResponse) fnBeanBaseContext.getFnBeanResponse();
                FnBResponse.Status status = userFnBResponse.getStatus();
                // Of the per-user errors in a partial success, only a restricted secondary email
                // fails the call. Other user errors still return true. The catch below looks for a
                // UserException as the cause.
                if (status.equals(FnBResponse.Status.PARTIAL_SUCCESS)) {
                    Map<User, com.zoho.creator.authz.internal.chain.commons.Error.ErrorCode> userErrorCodeMap = userFnBResponse.getUserErrorCodeMap();
                    for (User user : userErrorCodeMap.keySet()){
                        if ((userErrorCodeMap.get(user)).equals(com.zoho.creator.authz.internal.chain.commons.Error.OrgUserErrorCode.SECONDARY_EMAIL_USER_ADDITION_RESTRICTED)){
                            throw new UserException(com.zoho.creator.authz.internal.chain.commons.Error.OrgUserErrorCode.SECONDARY_EMAIL_USER_ADDITION_RESTRICTED, "Secondary email cannot be added");
                        }
                    }
                }
            }));
            return Boolean.TRUE;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler UpdatePendingMember :: ZID - " + workSpaceId, e);
            if (e.getCause() instanceof UserException) {
                UserException userException = (UserException) e.getCause();
                LOGGER.log(Level.SEVERE, "User Exception Error Code :: " + userException.getErrorCode().toString());
                // If handleUserException returns without throwing, control falls through to the
                // UNSUPPORTED_OPERATION throw below.
                handleUserException(userException, workSpaceId, emailId);
            }
        }
        // Reached only after the try block threw. This method never returns false.
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }

}
