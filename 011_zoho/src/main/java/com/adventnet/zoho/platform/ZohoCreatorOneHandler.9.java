package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.zoho.zohoone.ZohoOneCreatorUtil;
import com.zoho.accounts.AccountsConstants;
import com.zoho.commons.bean.MangoBean;
import com.zoho.commons.function.LuckyLambdas;
import com.zoho.creator.authorization.bean.UserPermissionBean;
import com.zoho.creator.authorization.bean.UserPermissionBeanImpl;
import com.zoho.creator.authorization.util.CreatorIAMUtil;
import com.zoho.creator.authz.internal.helper.AppUserHelperImpl;
import com.zoho.creator.authz.user.AppUser;
import com.zoho.creator.customapps.marketplace.util.MarketplaceAppsUtil;
import com.zoho.creator.dmo.delete.DeleteAppParams;
import com.zoho.creator.dmo.manager.CleanupManager;
import com.zoho.creator.edit.application.ApplicationUtil;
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

public class ZohoCreatorOneHandler extends ZohoOneHandler {

    private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());
    
    /**
     * Dispatches a one-platform account action on workspace zid. Unknown actions return false. Any
     * failure that is not a ZohoOneException, and is not caught inside a case, becomes
     * UNKNOWN_ERROR.
     */
    public boolean updateAccountInfo(ZohoOneURI zohoOneURI, long zid, String action, JSONObject dataJSON) throws ZohoOneException {

        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateAccountInfo IN. ZSOID - {0} & action - {1} & dataJSON - {2}", new Object[]{String.valueOf(zid), action, dataJSON.toString()});

         try {
            switch (action) {

                case "delete_custom_app":
                    try {
                        Long applicationId = dataJSON.getLong("customapp_id");
                        Long loginZuid = CreatorIAMUtil.getCurrentUser().getZuid();
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - DELETE_CUSTOM_APP :: loginZuid - {0}", new Object[]{loginZuid});
                        boolean status = Boolean.FALSE;
                        if(isValidWorkspace(zid)) {
                        	ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean",Long.toString(zid));
                            Long userIdForZuid = loginZuid != null ? zohoCreatorBean.getUserIdFromZuid(loginZuid) : null;
                            String appLinkName = zohoCreatorBean.getApplication(applicationId).getApplicationLinkName();
                            // Runs in zid's scope. Only an active app owner, administrator or app
                            // admin may delete. userIdForZuid is null when there is no login zuid.
                            boolean isAppMaintainer = MangoBean.newBiter(String.valueOf(zid)).<Boolean>bite(LuckyLambdas.rethrow(() -> AppUserHelperImpl.getInstance().isActiveAppMaintainer(applicationId, userIdForZuid, List.of(AppUser.AppMaintainerPermission.APP_OWNER,AppUser.AppMaintainerPermission.ADMINISTRATOR,AppUser.AppMaintainerPermission.APP_ADMIN))));
                            if(isAppMaintainer)   {
                                // Apps with environments on C6 accounts are deleted through the
                                // sandbox by link name. All other apps go through CleanupManager.
                                if (SpaceUtil.isC6Account(zid) && zohoCreatorBean.isEnvironmentEnabledForApp(applicationId)) {
                                    SandboxBean sandboxBean = (SandboxBean)BeanUtil.lookup("SandboxBean",Long.toString(zid));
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
                            } else {
                                throw new ZohoOneException(ZohoOneException.ErrorCode.UNAUTHORIZED).setErrorMessage("You do not have permission to delete application, kindly contact your administrator");
                            }
                        }
                        return status;
                    } catch(Exception ex) {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - DELETE_CUSTOM_APP :: zid - " + zid + ". Exception - " + ex.getMessage(), ex);
                        if(ex instanceof ZohoOneException) {
                            throw (ZohoOneException) ex;
                        }
                        return false;
                    }

                case "edit_custom_app" :
                    try {
                        boolean result = Boolean.FALSE;
                        if (isValidWorkspace(zid)) {
                            ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean",Long.toString(zid));
                            Long applicationId = dataJSON.getLong("customapp_id");
                            String newAppName = dataJSON.getString("customapp_name");
                            Long loginZuid = CreatorIAMUtil.getCurrentUser().getZuid();
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - Edit_Custom_App_Name :: loginZuid - {0}", new Object[]{loginZuid});
                            UserPermissionBean userPermissionBean = UserPermissionBeanImpl.getInstance(String.valueOf(zid));
                            boolean isEnvironmentEnabledForApp = SpaceUtil.isC6Account(zid) && zohoCreatorBean.isEnvironmentEnabledForApp(applicationId);
                            // For environment-enabled apps, edit access is checked on the
                            // development app id, while the rename below still uses the id that
                            // was passed in.
                            if (userPermissionBean.isApplicationEditModeAcccessible(isEnvironmentEnabledForApp ? zohoCreatorBean.getDevelopmentAppId(applicationId) : applicationId, loginZuid)) {
                                if (isEnvironmentEnabledForApp) {
                                    zohoCreatorBean.renameEnvironmentApplication(applicationId, newAppName, Long.toString(zid));
                                } else {
                                    zohoCreatorBean.renameApplication(applicationId, newAppName, "", String.valueOf(loginZuid));
                                }
                                result = Boolean.TRUE;
                            } else {
                                throw new ZohoOneException(ZohoOneException.ErrorCode.UNAUTHORIZED).setErrorMessage("You do not have permission to edit this application, kindly contact your administrator");
                            }
                        }
                        return result;
                    } catch (Exception ex) {
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - DELETE_CUSTOM_APP :: zid - " + zid + ". Exception - " + ex.getMessage(), ex);
                        if (ex instanceof ZohoOneException) {
                            throw (ZohoOneException) ex;
                        }
                        return false;
                    }
                case "create_custom_app":
                    if(isValidWorkspace(zid)) {
                        // Both beans use the "ZohoCreatorBeanST" lookup. zohoCreatorBean is scoped
                        // to the client space zid, and devBean to the sharing developer account.
                        ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST",Long.toString(zid));
                        String sharedBy = dataJSON.getString("sharedBy");
                        ZohoCreatorBean devBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST",sharedBy);
                        long appLimit = UpdatePlanImpl.getInstance(sharedBy).getMaxLimit(Limit.APPS);
                        long currentApp = AppCreatorUtil.getTotalAppCount(sharedBy);
                        // The app limit and count are read for the sharedBy account, not zid. -1
                        // means no limit. For example, a limit of 5 with 5 apps already present is
                        // refused.
                        if (appLimit != -1L && currentApp >= appLimit) {
                            LOGGER.log(Level.SEVERE, "ZohoOneHandler App Installation Schedule Limit Reached");
                            throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
                        }
                        Long packageId = dataJSON.getLong("packageId");
                        Long loginUserZuid = Long.parseLong(AppCreatorUtil.getLoginUserZuid());
                        ZohoOneOrg org = ZohoOneAPIUtil.getZohoOneOrg(AccountsConstants.ServiceOrgType.CREATOR.getType(), zid);
                        // Returns false, without scheduling, when zid has no Creator org on the
                        // platform or the login user may not create apps.
                        if (org != null && zohoCreatorBean.isCreateAppPermitted(AppCreatorUtil.getLoginUserEmail())) {
                            Long versionId = devBean.getLatestPublishedVersionId(packageId);
                            // The patch is built from the package's latest published version,
                            // using that version's description.
                            Long patchId = devBean.createPatch(devBean.getUserIdFromZuid(devBean.getOwnerZuid()), 0L, "", versionId, devBean.getPackage(packageId).getPackageVersionEntity(versionId).getDescription(), zid);
                            // The install runs as a scheduled task about 500 ms from now. True
                            // below means the task was scheduled, not that the app was installed.
                            long execTime = System.currentTimeMillis() + 500L;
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
                            // The bundle id and name come from the platform org resolved above,
                            // which is non-null here.
                            zcSystemSchedule.addScheduleInput("BUNDLE_ID", "LONG", String.valueOf(org.getOrgId()));
                            zcSystemSchedule.addScheduleInput("BUNDLE_NAME", "STRING", String.valueOf(org.getAccountType()));
                            // Each addScheduleInput value is passed as a string along with its
                            // declared type name. Null values are passed for IPADDRESS and
                            // CANCELREDIRECTURL.
                            zcSystemSchedule.setTxnTimeOut(1800);
                            Long scheduleId = zcSystemSchedule.create("MarketPlaceInstallTask", "com.zoho.creator.api.marketplace.MarketPlaceInstall", execTime);
                            LOGGER.log(Level.SEVERE, "ZohoOneHandler :: Schedule created for app installation :: scheduleId :: {0} orgId :: {1}", new String[]{scheduleId.toString(), String.valueOf(org.getOrgId())});
                            return true;
                        }
                    }
                    return false;
                case "create_gallery_app" :
                    if (!isValidWorkspace(zid)) {
                        return false;
                    }
                    String galleryAppDevSpaceIdStr = DataModelConstants.Z1_GALLERY_APP_DEVELOPER_SCOPE;
                    // The UUID is null when the key is absent. That null is passed to the app id
                    // lookup.
                    String galleryAppUUID = dataJSON.optString("gallery_app_uuid", null);
                    long loginUserZuid = CreatorIAMUtil.getCurrentUser().getZuid();
                    // This permission check is outside the try below, so its UNAUTHORIZED reaches
                    // the caller unchanged.
                    if (!ApplicationUtil.isCreateAppPermitted(zid)) {
                        throw new ZohoOneException(ZohoOneException.ErrorCode.UNAUTHORIZED);
                    }
                    try {
                        // The gallery app id is looked up in the gallery developer scope. The
                        // install then returns a link name that is turned back into an id within
                        // zid.
                        long galleryAppId = MangoBean.newBiter(galleryAppDevSpaceIdStr).<Long>sourBite(() -> MarketplaceAppsUtil.getAppId(galleryAppUUID));
                        String appLinkName = ZohoOneCreatorUtil.installGalleryAppForZohoOneSpaces(galleryAppDevSpaceIdStr, zid, galleryAppId, loginUserZuid);
                        JSONObject responseJSON = new JSONObject();
                        responseJSON.put("custom_application_id", AppCreatorUtil.getAppId(appLinkName,String.valueOf(zid)));
                        // The installed app id is returned to the caller as the "app_details"
                        // custom property.
                        ZohoOneUtil.getZohoOneRepresentation().addCustomProperty("app_details", responseJSON);
                        LOGGER.log(Level.INFO, action + "::: Response: " + ZohoOneUtil.getZohoOneRepresentation().toJSONObject());
                    } catch (Exception exception) {
                        LOGGER.log(Level.SEVERE, "Exception ::: " + action, exception);
                        if (exception instanceof ZohoOneException) {
                            throw (ZohoOneException) exception;
                        }
                        // Unlike delete and edit, a non-ZohoOneException failure here becomes
                        // UNKNOWN_ERROR instead of false.
                        throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
                    }
                    return true;
                default:
                    return false;
            }
        } catch (Exception ex) {
            // A ZohoOneException passes through unchanged. Other failures, such as a missing JSON
            // key in create_custom_app, are logged and turned into UNKNOWN_ERROR.
            if (ex instanceof ZohoOneException) {
                throw (ZohoOneException) ex;
            }
            LOGGER.log(Level.SEVERE, "Exception ::: " + action, ex);
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
        }
    }

    /**
     * Only READ of ACCOUNT_INFO is listed as callable without authentication.
     */
    @Override
    public Map<ZohoOneUtil.Action, List<ZohoOneUtil.Operation>> getUnauthCallActions() throws ZohoOneException {
        
        Map<ZohoOneUtil.Action, List<ZohoOneUtil.Operation>> map = new HashMap<>();
        
        ArrayList<ZohoOneUtil.Operation> list = new ArrayList<>();
        list.add(ZohoOneUtil.Operation.READ);
        map.put(ZohoOneUtil.Action.ACCOUNT_INFO, list);
        
        return map;
    }

    @Override
    public AccountsConstants.OrgType getOrgType() throws ZohoOneException {
        return AccountsConstants.OrgType.CREATOR;
    }
    
    /**
     * Returns true or throws; it never returns false. So the "if (isValidWorkspace(zid))" checks
     * in the callers only decide whether to go on or throw UNSUPPORTED_OPERATION.
     */
    private static boolean isValidWorkspace(long workspaceId) throws ZohoOneException {
        boolean isValidWorkSpace = false;
        try {
            PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
            Long spaceIdCreatorUserId = pmmb.getCreatorUserIdByZid(workspaceId);
            ZIDDetails spaceIdDetails = pmmb.getZIDDetailsByCreatorUserId(spaceIdCreatorUserId);
            // A workspace counts as valid only when the ZID resolves to details whose workspace
            // has been created.
            isValidWorkSpace = (spaceIdDetails != null && spaceIdDetails.getIsWorkspaceCreated());
            if (!isValidWorkSpace) {
                // This throw is caught below, logged and replaced with a new
                // UNSUPPORTED_OPERATION. Lookup failures and a null bundle org end the same way.
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
            }
            String bundleReferer = null, workSpaceName = SpaceUtil.getScreenNameFromZid(workspaceId);
            ZohoOneOrg zohoOneOrg = ZohoOneUtil.getOneHandlerRequestBundleOrg();
            // Creator Plus is tested before Zoho One, so an org reporting both is tagged "ZB".
            // bundleReferer stays null when none of the three match.
            if (zohoOneOrg.isCreatorPlus()) {
                bundleReferer = "ZB";
            } else if (zohoOneOrg.isZohoOne()) {
                bundleReferer = "ZO";
            } else if (zohoOneOrg.isDirectory()) {
                bundleReferer = "ZD";
            }
            // Tags the thread's access and application log records with this workspace. This runs
            // only once the workspace check has passed.
            LogClientThreadLocal.addCustomField("access", "_c_zc_scope_id", Long.valueOf(workspaceId));
            LogClientThreadLocal.addCustomField("access", "_c_zc_scope_name", workSpaceName); //No I18N
            LogClientThreadLocal.addCustomField("access", "_c_zc_bundle_origin", bundleReferer); //No I18N
            LogClientThreadLocal.addCustomField("application", "_c_zc_scope_id", Long.valueOf(workspaceId));
            LogClientThreadLocal.addCustomField("application", "_c_zc_scope_name", workSpaceName); //No I18N
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(),e);
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
        }
        return isValidWorkSpace;
    }
    public Class<? extends ZOClientPortalHandler> getClientPortalHandlerClass() {
		try {
			return ZohoOneCreatorPortalHandler.class;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		return null;
	}

    private static void checkC6MigrationStatus(long workSpaceId) throws ZohoOneException {
        // The locale comes from the current request so the error message matches the caller's
        // language.
        Locale locale = AppCreatorUtil.getLocale(CreatorIAMUtil.getCurrentRequest());
        // Runs in the workspace's scope. It throws UNSUPPORTED_OPERATION with a localized message
        // while a C5 to C6 migration is in progress.
        if (MangoBean.newBiter(String.valueOf(workSpaceId)).<Boolean>bite(LuckyLambdas.rethrow(MigrationUtil::isC5C6MigrationInProgress))) {
            LOGGER.log(Level.SEVERE, "[Log Alert] :: [C5 To C6 Migration] :: [User Addition] :: User Addition is blocked as migration is in progress, Scope Id : {0}", Long.valueOf(workSpaceId));
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION, AppCreatorUtil.getMessage(locale, "zc.c5.upgradetoc6.inprogress.desc1"));
        }
    }

    // Throws any throwable without the compiler requiring it to be declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // This never returns normally. The RuntimeException return type lets a caller write "throw
        // rethrow$(e)" so the compiler sees the path end.
        throw (T) thrown;
    }
}
