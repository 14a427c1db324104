package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.zoho.zohoone.LoginUserWorkspaceContext;
import com.adventnet.zoho.zohoone.ZohoOneCreatorUtil;
import com.zoho.commons.bean.MangoBean;
import com.zoho.creator.authorization.util.CreatorIAMUtil;
import com.zoho.creator.authz.exception.UserException;
import com.zoho.creator.authz.helper.OrgAppUserPermissionHelper;
import com.zoho.creator.authz.helper.OrgUserPermissionHelper;
import com.zoho.creator.authz.helper.PublicUserHelper;
import com.zoho.creator.authz.helper.WebApplicationHelper;
import com.zoho.creator.authz.internal.chain.commons.Error;
import com.zoho.creator.authz.internal.chain.core.context.OrgUserContext;
import com.zoho.creator.authz.internal.context.user.OrgAppUserPermissionContext;
import com.zoho.creator.authz.internal.context.user.OrgUserPermissionContext;
import com.zoho.creator.authz.internal.helper.OrgAppUserPermissionHelperImpl;
import com.zoho.creator.authz.internal.helper.OrgUserPermissionHelperImpl;
import com.zoho.creator.authz.internal.helper.PublicUserHelperImpl;
import com.zoho.creator.authz.internal.helper.WebApplicationHelperImpl;
import com.zoho.creator.authz.user.OrgUser;
import com.zoho.creator.authz.workspace.Workspace;
import com.zoho.creator.metaobject.ZCApplication;
import com.zoho.creator.metaobject.zcaccount.ZCAccountUsers;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneException.ErrorCode;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;
import com.zoho.zohoone.ZohoOneUtil;
import com.zoho.zohoone.vo.ZohoOneOrg;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class ZohoCreatorOneHandler extends ZohoOneHandler {
    private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

    private final ZCAccountUsers zcAccountUsers = ZCAccountUsers.getInstance();
    private final PublicUserHelper publicUserHelper = PublicUserHelperImpl.getInstance();
    private final WebApplicationHelper webApplicationHelper = WebApplicationHelperImpl.getInstance();
    private final OrgUserPermissionHelper orgUserPermissionHelper = OrgUserPermissionHelperImpl.getInstance();
    private final OrgAppUserPermissionHelper orgAppUserPermissionHelper = OrgAppUserPermissionHelperImpl.getInstance();

    private void handleUserException(UserException userException, long zid, String emailId) throws ZohoOneException {
        Locale locale = AppCreatorUtil.getLocale(CreatorIAMUtil.getCurrentRequest());
        if (userException.getErrorCode() == Error.OrgUserErrorCode.INVALID_INPUT) {
            throw new ZohoOneException(ErrorCode.INVALID_REQUST_DATA);
        }
        if (userException.getErrorCode() == Error.GeneralErrorCode.C5_C6_MIGRATION_IS_IN_PROGRESS) {
            throw new ZohoOneException(ErrorCode.UNSUPPORTED_OPERATION, AppCreatorUtil.getMessage(locale, "zc.c5.upgradetoc6.inprogress.desc1"));
        }
        if (userException.getErrorCode() == Error.GeneralErrorCode.OPERATION_NOT_PERMITTED) {
            throw new ZohoOneException(ErrorCode.UNAUTHORIZED);
        }
        if (userException.getErrorCode() == Error.OrgUserErrorCode.USER_NOT_AUTHORIZED_TO_SHARE_APP) {
            throw new ZohoOneException(ErrorCode.UNAUTHORIZED);
        }
        if (userException.getErrorCode() == Error.OrgUserErrorCode.SECONDARY_EMAIL_USER_ADDITION_RESTRICTED) {
            throw new ZohoOneException(ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage(AppCreatorUtil.getMessage(locale, "zc.settings.addingsecndrymailfailmsg")+"\n"+AppCreatorUtil.getMessage(locale, "zc.settings.sharingtosecndrymailsuggestmsg")); //No I18N
        }
        if (userException.getErrorCode() == Error.GeneralAppUserErrorCode.CANNOT_ADD_USER_TO_SHARE_MIGRATION_INITIATED_APP) {
            try{
                ZohoCreatorBean zohoCreatorBean = null;
                zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
                Long appId = (Long) userException.getErrorInfo().get("APPLICATION_ID"); // No I18N
                ZCApplication app = zohoCreatorBean.getZCApplication(appId);
                throw new ZohoOneException(ErrorCode.UNSUPPORTED_OPERATION, "Migration Initiated! Cant add user to app " + app.getApplicationDisplayName());
            }
            catch (ZohoOneException ex) {
                throw ex;
            }
            catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: Exception occured in validating shareMigration Error code", ex);
                throw new ZohoOneException(ErrorCode.UNKNOWN_ERROR);
            }
        }
        if (userException.getErrorCode() == Error.GeneralAppUserErrorCode.DOMAIN_POLICY_VIOLATION) {
            throw new ZohoOneException(ErrorCode.CONFLICT_MEMBER, "Domain Restriction Enabled!. Cant add - " + emailId); // No I18N
        }
        if (userException.getErrorCode() == Error.OrgUserErrorCode.USER_NOT_AUTHORIZED_TO_SHARE_APP) {
            throw new ZohoOneException(ErrorCode.UNAUTHORIZED);
        }

    }


    /**
     * Builds the permission info of the given Zoho users in the workspace.
     */
    public List<JSONObject> getMembersInfo(ZohoOneURI zohoOneURI, long workSpaceId, String action, JSONObject params, Long[] zuids) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by zuid IN. zid - {0} & action - {1} & zuids - {2} & params - {3}",new Object[]{workSpaceId, action, Arrays.toString(zuids), params});
        List<JSONObject> membersInfo = new ArrayList<>();
        switch (action) {
            case "general":
                try{
                    if (!isValidWorkspace(workSpaceId)) {
                        JSONObject orgUserPermissionInfo = new JSONObject();
                        membersInfo.add(orgUserPermissionInfo);
                        break;
                    }

                    boolean includeDepartments = Objects.nonNull(params) && params.optBoolean("include_departments");
                    Long permittedDepartmentsZuid = Objects.nonNull(params) && params.has("filter_currentuser") ? params.getLong("filter_currentuser") : null;
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler#getMembersInfo | MemberAction.GENERAL | workSpaceId: {0}, includeDepartments: {1}, permittedDepartmentsZuid: {2}", new Object[]{workSpaceId, includeDepartments, permittedDepartmentsZuid});

                    MangoBean mangoBean = MangoBean.newBiter(String.valueOf(workSpaceId));
                    // Without a current user filter the caller is treated as the Zoho One org admin
                    boolean isZohoOneOrgAdmin = Objects.isNull(permittedDepartmentsZuid);
                    Long loginUserId = isZohoOneOrgAdmin ? Long.valueOf(0L) : mangoBean.sourBite(zcAccountUsers::getUserIdFromZuid, permittedDepartmentsZuid);
                    if (!isZohoOneOrgAdmin && Objects.isNull(loginUserId)) {
                        return membersInfo;
                    }

                    Workspace.CreatorVersion creatorVersion = publicUserHelper.getCreatorVersion(workSpaceId);
                    boolean isC6Version = (creatorVersion == Workspace.CreatorVersion.CREATOR_6);

                    ZohoOneOrg zohoOneOrg = ZohoOneUtil.getCurrentZohoOneOrg();
                    boolean isZohoOneAssociatedWorkspace = Objects.nonNull(zohoOneOrg) && zohoOneOrg.isZohoOne();
                    boolean isZohoOneUserManagementAllowed = isZohoOneAssociatedWorkspace && isC6Version && mangoBean.sourBite(ZohoOneCreatorUtil::isV6ZODevUserManagementAllowed, workSpaceId);
                    boolean isLoginUserAdmin = isZohoOneOrgAdmin || (isC6Version && (mangoBean.sourBite(() -> zcAccountUsers.isSuperAdmin(loginUserId)) || mangoBean.sourBite(zcAccountUsers::isAllPermissionsEnabled, loginUserId)));

                    LoginUserWorkspaceContext.Builder loginUserWorkspaceContextBuilder = LoginUserWorkspaceContext.newBuilder(workSpaceId)
                            .withLoginUserId(loginUserId)
                            .withIsLoginUserAdmin(isLoginUserAdmin)
                            .withCreatorVersion(creatorVersion)
                            .withIsZohoOneAssociatedWorkspace(isZohoOneAssociatedWorkspace)
                            .withIsZohoOneUserManagementAllowed(isZohoOneUserManagementAllowed)
                            .withIncludeDepartments(includeDepartments);

                    if (includeDepartments && !isLoginUserAdmin) {
                        List<Long> productionAppIds = mangoBean.sourBite(() -> webApplicationHelper.getAppMaintainerProductionAppIds(loginUserId, isZohoOneUserManagementAllowed, creatorVersion));
                        loginUserWorkspaceContextBuilder.withAppMaintainerProductionAppIds(productionAppIds);
                    }

                    LoginUserWorkspaceContext loginUserWorkspaceContext = loginUserWorkspaceContextBuilder.build();
                    OrgUserPermissionContext defaultPermissionContext = OrgUserPermissionContext.newBuilder(creatorVersion).build();
                    for(Long zohoUserId : zuids) {
                        Optional<OrgUserContext> userContext = mangoBean.sourBite(() -> orgUserPermissionHelper.getOrgUserContext(zohoUserId));

                        if(!userContext.isEmpty()) {
                            OrgUserContext orgUserContext = userContext.get();
                            OrgUser orgUser = orgUserContext.getOrgUser();
                            long userId = orgUserContext.getUserId();
                            boolean isSuperAdminOrAdministrator = orgUser.getRole() == OrgUser.Role.SUPER_ADMIN || ZohoOneCreatorUtil.hasPermission(orgUser.getAccountPermissions(), OrgUser.Permission.ADMINISTRATOR);
                            List<OrgAppUserPermissionContext> orgAppUserPermissionContexts = includeDepartments ? mangoBean.sourBite(() -> orgAppUserPermissionHelper.getUserAssociatedAppPermissionContexts(userId, loginUserWorkspaceContext.getAppMaintainerProductionAppIds(), creatorVersion)) : Collections.emptyList();
                            OrgUserPermissionContext orgUserPermissionContext;
                            if (isSuperAdminOrAdministrator) {
                                orgUserPermissionContext = defaultPermissionContext;
                            } else {
                                Optional<OrgUserPermissionContext> resolvedPermissionContext = includeDepartments ? ZohoOneCreatorUtil.getOrgUserPermissionContext(orgAppUserPermissionContexts, creatorVersion) : Optional.empty();
                                orgUserPermissionContext = resolvedPermissionContext.isPresent() ? resolvedPermissionContext.get() : mangoBean.sourBite(() -> orgUserPermissionHelper.getOrgUserPermissionContext(userId, creatorVersion)).orElse(defaultPermissionContext);
                            }

                            JSONObject orgUserPermissionInfo = new JSONObject();
                            ZohoOneCreatorUtil.buildOrgUserPermissionInfo(loginUserWorkspaceContext, orgUser, orgUserPermissionContext, zohoUserId, orgUserPermissionInfo);
                            if(includeDepartments) {
                                orgUserPermissionInfo.put("departments", ZohoOneCreatorUtil.buildDepartmentPermissionInfo(loginUserWorkspaceContext, orgAppUserPermissionContexts, userId));
                            }
                            membersInfo.add(orgUserPermissionInfo);
                        }
                    }
                }
                catch(Exception ex){
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getMembersInfo by zuid :: action - MemberAction.GENERAL :: zid - " + workSpaceId + ". Exception - " + ex.getMessage(), ex);
                }
                break;
            default:
                break;
        }
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by zuid :: membersInfo - {0}", new Object[]{membersInfo.toString()});
        return membersInfo;
    }

}
