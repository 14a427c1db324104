package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.ShareUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.zoho.zohoone.ZohoOneCreatorUtil;
import com.zoho.accounts.AccountsConstants;
import com.zoho.commons.bean.MangoBean;
import com.zoho.commons.function.LuckyLambdas;
import com.zoho.creator.authorization.bean.UserPermissionBean;
import com.zoho.creator.authorization.bean.UserPermissionBeanImpl;
import com.zoho.creator.authorization.util.CreatorIAMUtil;
import com.zoho.creator.authorization.util.EditModePermissionUtil;
import com.zoho.creator.authz.helper.AppUserHelper;
import com.zoho.creator.authz.helper.UserHelper;
import com.zoho.creator.authz.internal.helper.AppUserHelperImpl;
import com.zoho.creator.authz.internal.helper.UserHelperImpl;
import com.zoho.creator.authz.internal.processor.MyAppUsersProcessorImpl;
import com.zoho.creator.authz.internal.processor.UserPermissionsProcessorImpl;
import com.zoho.creator.authz.processor.MyAppUsersProcessor;
import com.zoho.creator.authz.processor.UserPermissionsProcessor;
import com.zoho.creator.dmo.delete.DeleteAppParams;
import com.zoho.creator.dmo.manager.CleanupManager;
import com.zoho.creator.metaobject.PublicUserMetaManagerBean;
import com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl;
import com.zoho.creator.metaobject.publicmeta.ZIDDetails;
import com.zoho.creator.newmigration.util.MigrationUtil;
import com.zoho.creator.packages.v2.bean.SandboxBean;
import com.zoho.creator.pricing.Limit;
import com.zoho.creator.pricing.UpdatePlanImpl;
import com.zoho.creator.scheduler.system.SystemScheduler;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.zohoone.ZOClientPortalHandler;
import com.zoho.zohoone.ZohoOneAPIUtil;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;
import com.zoho.zohoone.ZohoOneUtil;
import com.zoho.zohoone.vo.ZohoOneOrg;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class ZohoCreatorOneHandler extends ZohoOneHandler{
    private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

    @Override
    public boolean updateAccountInfo(ZohoOneURI oneURI, long zid, String sourceService, JSONObject notificationInfoJSON) throws ZohoOneException {
        // notificationInfoJSON must not be null. It is read before the try block, so a null here
        // escapes as a raw NullPointerException rather than as a ZohoOneException.
        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateAccountInfo IN. ZSOID - {0} & action - {1} & dataJSON - {2}",new Object[]{String.valueOf(zid), sourceService, notificationInfoJSON.toString()});
        try
        {
            switch (sourceService) {
                case "edit_custom_app":
                    try {
                        boolean status = Boolean.FALSE;
                        if (!isValidWorkspace(zid)) {
                            return status;
                        }
                        ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean", Long.toString(zid));
                        Long applicationId = notificationInfoJSON.getLong("customapp_id");
                        String newAppName = notificationInfoJSON.getString("customapp_name");
                        Long loginZuid = CreatorIAMUtil.getCurrentUser().getZuid();
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - Edit_Custom_App_Name :: loginZuid - {0}", loginZuid);
                        UserPermissionBean userPermissionBean = UserPermissionBeanImpl.getInstance(String.valueOf(zid));
                        // When environments are enabled on a C6 account, edit access is checked
                        // against the development copy of the app. The rename itself is still
                        // given the original applicationId.
                        boolean isEnvironmentEnabledForApp = SpaceUtil.isC6Account(zid) && zohoCreatorBean.isEnvironmentEnabledForApp(applicationId);
                        if (userPermissionBean.isApplicationEditModeAcccessible(isEnvironmentEnabledForApp ? zohoCreatorBean.getDevelopmentAppId(applicationId) : applicationId, loginZuid)) {
                            if (isEnvironmentEnabledForApp) {
                                zohoCreatorBean.renameEnvironmentApplication(applicationId, newAppName, Long.toString(zid));
                            } else {
                                zohoCreatorBean.renameApplication(applicationId, newAppName, "", String.valueOf(loginZuid));
                            }
                            status = Boolean.TRUE;
                        } else {
                            throw new ZohoOneException(ZohoOneException.ErrorCode.UNAUTHORIZED).setErrorMessage("You do not have permission to edit this application, kindly contact your administrator");
                        }
                        return status;
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - DELETE_CUSTOM_APP :: zid - " + zid + ". Exception - " + e.getMessage(), e);
                        return false;
                    }
                case "delete_custom_app":
                	try {
	                    Long applicationId = notificationInfoJSON.getLong("customapp_id");
	                    Long loginZuid = CreatorIAMUtil.getCurrentUser().getZuid();
	                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification :: action - DELETE_CUSTOM_APP :: loginZuid - {0}",loginZuid);
	                    boolean status = Boolean.FALSE;
	                    if (isValidWorkspace(zid)) {
	                        ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean", Long.toString(zid));
	                        // With no login zuid, isAdministrator is called with a null user id.
	                        Long userIdForZuid = loginZuid != null ? zohoCreatorBean.getUserIdFromZuid(loginZuid) : null;
	                        // The link name is read before the administrator check because both
	                        // delete paths need it. The environment path deletes by link name
	                        // alone.
	                        String appLinkName = zohoCreatorBean.getApplication(applicationId).getApplicationLinkName();
	                        if (zohoCreatorBean.isAdministrator(applicationId, userIdForZuid)) {
	                            if (SpaceUtil.isC6Account(zid) && zohoCreatorBean.isEnvironmentEnabledForApp(applicationId)) {
	                                SandboxBean sandboxBean = (SandboxBean) BeanUtil.lookup("SandboxBean", Long.toString(zid));
	                                status = sandboxBean.deleteEnvApps(appLinkName);
	                            } else {
	                                DeleteAppParams params = new DeleteAppParams();
	                                params.setAppId(applicationId);
	                                params.setLinkName(appLinkName);
	                                params.setAppOwnerZuid(String.valueOf(zid));
	                                params.setLoginZuid(String.valueOf(loginZuid));
	                                params.setUpdateRecordCount(Boolean.TRUE);
	                                CleanupManager.doAppDeletion(params);
	                            }
	                            status = Boolean.TRUE;
	                        }else{
	                        	throw new ZohoOneException(ZohoOneException.ErrorCode.UNAUTHORIZED).setErrorMessage("You do not have permission to delete application, kindly contact your administrator");
	                        	}
	                    }
	                    return status;
               	} catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - DELETE_CUSTOM_APP :: zid - " + zid + ". Exception - " + e.getMessage(), e);
                    // A ZohoOneException rethrown here is caught again by the outer handler and
                    // surfaces as UNKNOWN_ERROR.
                    if(e instanceof ZohoOneException){
                    	throw e;
                    }
                    return false;
                }
                // This case has no inner catch, so its exceptions go straight to the outer
                // handler.
                case "create_custom_app":
                    if (isValidWorkspace(zid)) {
                            // The client space bean is looked up by zid. devBean belongs to the
                            // sharing account (sharedBy), and that account supplies the package,
                            // the version and the patch.
                            ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
                            String sharedBy = notificationInfoJSON.getString("sharedBy");
                            ZohoCreatorBean devBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", sharedBy);
                            // The app limit and app count are those of sharedBy, not of the
                            // installing space. A limit of -1 means no cap. Because the test is
                            // >=, a limit of 5 with 5 apps already present refuses the install.
                            long appLimit = UpdatePlanImpl.getInstance(sharedBy).getMaxLimit(Limit.APPS);
                            long currentApp = AppCreatorUtil.getTotalAppCount(sharedBy);
                            if (appLimit != -1 && currentApp >= appLimit) {
                                LOGGER.log(Level.SEVERE, "ZohoOneHandler App Installation Schedule Limit Reached");
                                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
                            }
                            Long packageId = notificationInfoJSON.getLong("packageId");
                            Long loginUserZuid = Long.parseLong(AppCreatorUtil.getLoginUserZuid());
                            ZohoOneOrg org = ZohoOneAPIUtil.getZohoOneOrg(AccountsConstants.ServiceOrgType.CREATOR.getType(),zid);
                            // With no bundle org, or when app creation is not permitted, this case
                            // returns false without throwing.
                            if (org != null && zohoCreatorBean.isCreateAppPermitted(AppCreatorUtil.getLoginUserEmail())) {
                                Long versionId = devBean.getLatestPublishedVersionId(packageId);
                                // The patch is built from the latest published version and created
                                // before the schedule, so its id can be passed as PATCHID.
                                Long patchId = devBean.createPatch(devBean.getUserIdFromZuid(devBean.getOwnerZuid()), 0l, "", versionId, devBean.getPackage(packageId).getPackageVersionEntity(versionId).getDescription(), zid);
                                // Installation runs later as a scheduled task, about 500 ms from
                                // now. A true result means the task was scheduled, not that the
                                // app was installed.
                                long execTime = System.currentTimeMillis() + 500;
                                SystemScheduler zcSystemSchedule = SystemScheduler.getInstance();
                                zcSystemSchedule.addScheduleInput("SHAREDBY", "STRING", sharedBy);
                                zcSystemSchedule.addScheduleInput("PACKAGEID", "LONG", String.valueOf(packageId));
                                zcSystemSchedule.addScheduleInput("CLIENTSPACEID", "LONG", String.valueOf(zid));
                                zcSystemSchedule.addScheduleInput("IPADDRESS", "STRING", null);
                                zcSystemSchedule.addScheduleInput("ISTRIAL", "BOOLEAN", String.valueOf(false));
                                zcSystemSchedule.addScheduleInput("LOGINUSERZUID", "LONG", String.valueOf(loginUserZuid));
                                zcSystemSchedule.addScheduleInput("INSTALLATION_SOURCE", "INT", String.valueOf(3));
                                zcSystemSchedule.addScheduleInput("CANCELREDIRECTURL", "STRING", null);
                                zcSystemSchedule.addScheduleInput("PATCHID", "LONG", String.valueOf(patchId));
                                zcSystemSchedule.addScheduleInput("ZOHO_ONE_USER", "BOOLEAN", String.valueOf(true));
                                zcSystemSchedule.addScheduleInput("BUNDLE_ID", "LONG", String.valueOf(org.getOrgId()));
                                zcSystemSchedule.addScheduleInput("BUNDLE_NAME", "STRING", String.valueOf(org.getAccountType()));
                                zcSystemSchedule.setTxnTimeOut(1800);
                                // The schedule inputs added above must all be set before create is
                                // called.
                                Long scheduleId = zcSystemSchedule.create("MarketPlaceInstallTask", "com.zoho.creator.api.marketplace.MarketPlaceInstall", execTime);
                                LOGGER.log(Level.SEVERE, "ZohoOneHandler :: Schedule created for app installation :: scheduleId :: {0} orgId :: {1}", new String[]{scheduleId.toString(), String.valueOf(org.getOrgId())});
                                return true;
                            }
                        }
                    return false;
                // An unrecognised sourceService returns false. A null sourceService fails in the
                // switch and ends up as UNKNOWN_ERROR.
                default:
                    return false;
            }
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: updateAccountInfo - ",ex);
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
        }
    }

	/**
	 * Only READ on ACCOUNT_INFO is allowed without authentication. A new mutable map is built on
	 * every call.
	 */
	@Override
    public Map<ZohoOneUtil.Action, List<ZohoOneUtil.Operation>> getUnauthCallActions() throws ZohoOneException {
        Map<ZohoOneUtil.Action, List<ZohoOneUtil.Operation>> map = new HashMap<>();
        List<ZohoOneUtil.Operation> list = new ArrayList<>();
        list.add(ZohoOneUtil.Operation.READ);
        map.put(ZohoOneUtil.Action.ACCOUNT_INFO, list);
        return map;
    }

    @Override
    public AccountsConstants.OrgType getOrgType() throws ZohoOneException {
        return AccountsConstants.OrgType.CREATOR;
    }

    /**
     * Returns true or throws UNSUPPORTED_OPERATION; it never returns false. Every failure inside,
     * including a null bundle org or the explicit throw below, is logged and rethrown as
     * UNSUPPORTED_OPERATION. On success it also tags the current thread's access and application
     * logs with the scope.
     */
    private static boolean isValidWorkspace(long scopeId) throws ZohoOneException {
    	boolean isValidWorkSpace = false;
    	try{
    		PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
    		Long spaceIdCreatorUserId = pmmb.getCreatorUserIdByZid(scopeId);
    		ZIDDetails spaceIdDetails = pmmb.getZIDDetailsByCreatorUserId(spaceIdCreatorUserId);
    		isValidWorkSpace = spaceIdDetails != null && spaceIdDetails.getIsWorkspaceCreated();
    		if(!isValidWorkSpace) {
    			throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    		}
    		// The checks run in order and the first match wins. The referer stays null when the
    		// org is none of the three kinds.
    		String bundleReferer = null;
    		String workSpaceName = SpaceUtil.getScreenNameFromZid(scopeId);
    		ZohoOneOrg zohoOneOrg = ZohoOneUtil.getOneHandlerRequestBundleOrg();
    		if(zohoOneOrg.isCreatorPlus()) {
        		bundleReferer = "ZB";
        	}
    		else if(zohoOneOrg.isZohoOne()) {
    			bundleReferer = "ZO";
    		}
    		else if(zohoOneOrg.isDirectory()) {
    			bundleReferer = "ZD";
    		}
    		LogClientThreadLocal.addCustomField("access", "_c_zc_scope_id", scopeId);
    		LogClientThreadLocal.addCustomField("access", "_c_zc_scope_name", workSpaceName);
    		// The bundle origin is recorded on the access log only.
    		LogClientThreadLocal.addCustomField("access", "_c_zc_bundle_origin", bundleReferer);
    		LogClientThreadLocal.addCustomField("application", "_c_zc_scope_id", scopeId);
    		LogClientThreadLocal.addCustomField("application", "_c_zc_scope_name", workSpaceName);
    		return isValidWorkSpace;
    	}
    	catch(Exception e) {
    		LOGGER.log(Level.SEVERE, e.getMessage(), e);
    		throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    	}
    }
	
    @Override
	public Class<? extends ZOClientPortalHandler> getClientPortalHandlerClass() {
		try {
			return ZohoOneCreatorPortalHandler.class;
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		return null;
	}
    
    /**
     * Throws UNSUPPORTED_OPERATION with a localized message while a C5 to C6 migration is in
     * progress for the scope. The locale is resolved first so the message can be built.
     */
    private static void checkC6MigrationStatus(long scopeId) throws ZohoOneException {
        Locale locale_l = AppCreatorUtil.getLocale(CreatorIAMUtil.getCurrentRequest());
        // The check runs in the scope's context. Unboxing the result to boolean would throw if the
        // check returned null.
        boolean isC5C6MigrationInProgress = (boolean) MangoBean.newBiter(String.valueOf(scopeId)).bite(LuckyLambdas.rethrow((LuckyLambdas.ThrowingSupplier) MigrationUtil::isC5C6MigrationInProgress));
        if(isC5C6MigrationInProgress)
        {
            LOGGER.log(Level.SEVERE,"[Log Alert] :: [C5 To C6 Migration] :: [User Addition] :: User Addition is blocked as migration is in progress, Scope Id : {0}",scopeId);
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION, AppCreatorUtil.getMessage(locale_l,"zc.c5.upgradetoc6.inprogress.desc1"));
        }
    }

    /**
     * Removes keyUserId's app access as allowed for the acting userId, where userId 0 stands for
     * no acting user and gets the full removal. On C6 accounts, user 0, the super admin or an
     * account administrator removes every share and edit-mode permission. Otherwise only a bundle
     * developer with non-environment apps removes access to those apps, and any other user removes
     * nothing. On other accounts, a non-zero user who is not super admin removes only the apps
     * they can reach.
     */
    private static void processAppByFilterCurrentUser(long scopeId, long userId, long keyUserId) throws Exception {
        UserHelper userHelper = UserHelperImpl.getInstance();
        AppUserHelper appUserHelper = AppUserHelperImpl.getInstance(Boolean.FALSE);
        ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST");
        boolean isC6Account = SpaceUtil.isC6Account(scopeId);
        // The super admin lookup is skipped for user 0.
        boolean isSuperAdmin = userId != 0 ? userHelper.getSuperAdminUserId() == userId : Boolean.FALSE;

        if(isC6Account) {
            // The bundle org is used only in the else-if branch, so a null org fails only there.
            ZohoOneOrg bundleOrg = ZohoOneAPIUtil.getZohoOneOrg(AccountsConstants.OrgType.CREATOR.getType(), scopeId);
            if (userId == 0 || isSuperAdmin || zohoCreatorBean.isAccountAdministrator(userId)) {
                ShareUtil.removeUserShare(Long.toString(scopeId), keyUserId, null);
                EditModePermissionUtil.removeEditModeUserPermissions(scopeId, keyUserId);
            } else if(bundleOrg.isZohoOne() && ZohoOneCreatorUtil.isV6ZODevUserManagementAllowed(scopeId)) {
                if (appUserHelper.isDeveloperInNonEnvApp(userId)) {
                    ShareUtil.removeAccessibleNonEnvApp(userId, scopeId, keyUserId);
                }
            }
        }
        else if(userId != 0 && !isSuperAdmin) {
            ShareUtil.removeAccessibleApp(userId, scopeId, keyUserId);
        }
        else {
            ShareUtil.removeUserShare(Long.toString(scopeId), keyUserId, null);
        }
    }

    /**
     * User 0 and the app owner always pass. On C6 accounts the user must be an active app user and
     * also be super admin, an administrator, or a bundle developer of non-environment apps.
     * Elsewhere the user must be an active app user who is an app administrator or developer.
     */
    private static boolean hasAppPermission(long scopeId, long userId, long appId) throws Exception {
        boolean hasAppPermission = Boolean.FALSE;
        boolean isC6Account = SpaceUtil.isC6Account(scopeId);
        ZohoOneOrg zohoOneOrg = ZohoOneUtil.getOneHandlerRequestBundleOrg();
        AppUserHelper appUserHelper = AppUserHelperImpl.getInstance(Boolean.FALSE);
        UserPermissionsProcessor userPermissionsProcessor = UserPermissionsProcessorImpl.getInstance();
        boolean isActiveAppUser = userId != 0 ? appUserHelper.isActiveAppUser(appId, userId) : Boolean.FALSE;
        Long appOwnerUserId = appUserHelper.getAppOwnerUserId(appId);

        // The null check keeps an app with no owner from unboxing null.
        if(userId == 0 || (appOwnerUserId != null && userId == appOwnerUserId)) {
            hasAppPermission = Boolean.TRUE;
        }
        else if(isC6Account) {
            if(isActiveAppUser) {
                UserHelper userHelper = UserHelperImpl.getInstance();
                hasAppPermission = userHelper.getSuperAdminUserId() == userId || userPermissionsProcessor.isAdministrator(userId);
                if(!hasAppPermission && zohoOneOrg.isZohoOne() && ZohoOneCreatorUtil.isV6ZODevUserManagementAllowed(scopeId)
                    && appUserHelper.isNonEnvApplicationsDeveloper(appId, userId)) {
                    hasAppPermission = Boolean.TRUE;
                }
            }
        } else {
            // userId is non-zero in this branch.
            boolean isAppAdminOrDeveloper = appUserHelper.isAdministratorOrDeveloper(appId, userId);
            if (isActiveAppUser && isAppAdminOrDeveloper) {
                hasAppPermission = Boolean.TRUE;
            }
        }
        return hasAppPermission;
    }

    /**
     * The upsert runs in the context of the given zid.
     */
    private static void upsertMyAppUserEntry(String zid, MyAppUsersProcessor.MyAppUserBean userBean) throws Exception {
        MangoBean.newBiter(zid).bite(LuckyLambdas.rethrow((LuckyLambdas.ThrowingRunnable) () -> MyAppUsersProcessorImpl.getInstance().upsertUser(userBean)));
    }
}
