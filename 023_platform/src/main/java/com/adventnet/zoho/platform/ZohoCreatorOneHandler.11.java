package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.CreatorIAMUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.zoho.accounts.AccountsConstants;
import com.zoho.creator.authorization.bean.UserPermissionBean;
import com.zoho.creator.authorization.bean.UserPermissionBeanImpl;
import com.zoho.creator.dmo.delete.DeleteAppParams;
import com.zoho.creator.dmo.manager.CleanupManager;
import com.zoho.creator.packages.v2.bean.SandboxBean;
import com.zoho.creator.pricing.Limit;
import com.zoho.creator.pricing.UpdatePlanImpl;
import com.zoho.creator.scheduler.system.SystemScheduler;
import com.zoho.zohoone.ZohoOneAPIUtil;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;
import com.zoho.zohoone.ZohoOneUtil;
import com.zoho.zohoone.vo.ZohoOneOrg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/*
 * Handles account updates for Creator apps (delete, edit and create custom
 * apps) and lists the unauthenticated call actions.
 */
public class ZohoCreatorOneHandler extends ZohoOneHandler {

    private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

    /**
     * Handles delete_custom_app, edit_custom_app and create_custom_app for account zid. Returns
     * whether the update happened or was scheduled.
     */
    @Override
    public boolean updateAccountInfo(ZohoOneURI zohoOneURI, long zid, String action, JSONObject dataJSON) throws ZohoOneException {
        // dataJSON is dereferenced here, outside the try. A null dataJSON throws
        // NullPointerException instead of ZohoOneException.
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateAccountInfo IN. ZSOID - {0} & action - {1} & dataJSON - {2}", new Object[]{String.valueOf(zid), action, dataJSON.toString()});
        try {
            boolean accountInfoUpdated = false;
            Long applicationId;
            ZohoCreatorBean zohoCreatorBean;
            // An unknown action matches no case and the method returns false.
            switch (action) {
                case "delete_custom_app":
                    try {
                        applicationId = dataJSON.getLong("customapp_id");

                        Long loginZuid = CreatorIAMUtil.getCurrentUser().getZUID();
                        Long adminId = null;
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - DELETE_CUSTOM_APP :: loginZuid - {0}", new Object[]{loginZuid});
                        zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean", Long.toString(zid));
                        // With no current user ZUID, adminId stays null and is passed to the
                        // administrator check as null.
                        if (loginZuid != null) {
                            adminId = zohoCreatorBean.getUserIdFromZuid(loginZuid);
                        }
                        // The link name is read before deletion because both delete paths need it.
                        String appLinkName = zohoCreatorBean.getApplication(applicationId).getApplicationLinkName();
                        boolean status = Boolean.FALSE;
                        boolean isAdmin = zohoCreatorBean.isAdministrator(applicationId, adminId);
                        if (isAdmin) {
                            // Environment-enabled apps in C6 accounts are removed by link name
                            // through the sandbox bean. All other apps go through the cleanup
                            // manager.
                            if (SpaceUtil.isC6Account(zid) && zohoCreatorBean.isEnvironmentEnabledForApp(applicationId)) {
                                SandboxBean sandboxBean = (SandboxBean) BeanUtil.lookup("SandboxBean", Long.toString(zid));
                                status = sandboxBean.deleteEnvApps(appLinkName);
                            } else {
                                DeleteAppParams deleteAppparams = new DeleteAppParams();
                                deleteAppparams.setAppId(applicationId);
                                deleteAppparams.setLinkName(appLinkName);
                                deleteAppparams.setAppOwnerZuid(String.valueOf(zid));
                                deleteAppparams.setLoginZuid(String.valueOf(loginZuid));
                                deleteAppparams.setUpdateRecordCount(Boolean.TRUE);
                                CleanupManager.doAppDeletion(deleteAppparams);
                            }
                            status = Boolean.TRUE;
                        } else {
                            throw new ZohoOneException(ZohoOneException.ErrorCode.UNAUTHORIZED).setErrorMessage("You do not have permission to delete application, kindly contact your administrator");
                        }
                        accountInfoUpdated = status;
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - DELETE_CUSTOM_APP :: zid - " + zid + ". Exception - " + ex.getMessage(), ex);
                        accountInfoUpdated = false;
                        // Only ZohoOneException, such as the permission refusal, reaches the
                        // caller. Any other failure in this case ends as a false return.
                        if (ex instanceof ZohoOneException) {
                            throw (ZohoOneException) ex;
                        }
                    }
                    break;
                case "edit_custom_app":
                    try {
                        zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean", Long.toString(zid));
                        applicationId = dataJSON.getLong("customapp_id");
                        String newAppName = dataJSON.getString("customapp_name");

                        Long loginUserId = CreatorIAMUtil.getCurrentUser().getZUID();
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - Edit_Custom_App_Name :: loginZuid - {0}", new Object[]{loginUserId});
                        boolean result = Boolean.FALSE;
                        UserPermissionBean userPermissionBean = UserPermissionBeanImpl.getInstance(String.valueOf(zid));
                        boolean isC6Account = SpaceUtil.isC6Account(zid);
                        boolean isEnvironmentEnabledForApp = isC6Account && zohoCreatorBean.isEnvironmentEnabledForApp(applicationId);
                        // with environments enabled, edit access is checked on the development copy
                        Long permissionAppId = isEnvironmentEnabledForApp ? zohoCreatorBean.getDevelopmentAppId(applicationId) : applicationId;
                        boolean isApplicationEditModeAcccessible = userPermissionBean.isApplicationEditModeAcccessible(permissionAppId, loginUserId);
                        if (isApplicationEditModeAcccessible) {
                            if (isEnvironmentEnabledForApp) {
                                zohoCreatorBean.renameEnvironmentApplication(applicationId, newAppName, Long.toString(zid));
                            } else {
                                zohoCreatorBean.renameApplication(applicationId, newAppName, "", String.valueOf(loginUserId));
                            }

                            result = Boolean.TRUE;
                        } else {
                            throw new ZohoOneException(ZohoOneException.ErrorCode.UNAUTHORIZED).setErrorMessage("You do not have permission to edit this application, kindly contact your administrator");
                        }
                        accountInfoUpdated = result;
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - DELETE_CUSTOM_APP :: zid - " + zid + ". Exception - " + ex.getMessage(), ex);
                        accountInfoUpdated = false;
                    }
                    break;
                case "create_custom_app":
                    String sharedBy = dataJSON.getString("sharedBy");
                    ZohoCreatorBean creatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
                    // devBean belongs to the sharing account that owns the package, and
                    // creatorBean to the target account zid.
                    ZohoCreatorBean devBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", sharedBy);
                    long maxAppLimit = UpdatePlanImpl.getInstance(sharedBy).getMaxLimit(Limit.APPS);
                    long currentAppCount = AppCreatorUtil.getTotalAppCount(sharedBy);
                    // A limit of -1 means no cap. Both the limit and the count come from the
                    // sharedBy account's plan, not from zid. For example, a limit of 10 with 10
                    // apps already counted is rejected.
                    if (maxAppLimit != -1 && currentAppCount >= maxAppLimit) {
                        LOGGER.log(Level.SEVERE, "ZohoOneHandler App Installation Schedule Limit Reached");
                        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
                    } else {

                        Long packageId = dataJSON.getLong("packageId");
                        // Throws NumberFormatException when the login ZUID is not numeric. The
                        // outer catch then reports it as UNKNOWN_ERROR.
                        Long loginUserZUId = Long.parseLong(AppCreatorUtil.getLoginUserZuid());
                        ZohoOneOrg org = ZohoOneAPIUtil.getZohoOneOrg(AccountsConstants.ServiceOrgType.CREATOR.getType(), zid);
                        // Returns false without an exception when there is no org of this type for
                        // zid, or when the login email may not create apps.
                        if (org == null || !creatorBean.isCreateAppPermitted(AppCreatorUtil.getLoginUserEmail())) {
                            return false;
                        }
                        Long versionId = devBean.getLatestPublishedVersionId(packageId);
                        Long adminUserId = devBean.getUserIdFromZuid(devBean.getOwnerZuid());
                        // The patch is built on the sharing account's bean from that package's
                        // latest published version, under the user id of that account's owner.
                        Long patchId = devBean.createPatch(adminUserId, 0l, "", versionId, devBean.getPackage(packageId).getPackageVersionEntity(versionId).getDescription(), zid);
                        long currentTime = System.currentTimeMillis();
                        // The install runs later as a scheduled task, 500 ms from now. The true
                        // returned below means it was scheduled, not that it was installed.
                        long time = currentTime + 500;

                        SystemScheduler zcSystemSchedule = SystemScheduler.getInstance();
                        zcSystemSchedule.addScheduleInput("SHAREDBY", "STRING", sharedBy);
                        zcSystemSchedule.addScheduleInput("PACKAGEID", "LONG", String.valueOf(packageId));
                        zcSystemSchedule.addScheduleInput("CLIENTSPACEID", "LONG", String.valueOf(zid));
                        zcSystemSchedule.addScheduleInput("IPADDRESS", "STRING", null);
                        zcSystemSchedule.addScheduleInput("ISTRIAL", "BOOLEAN", String.valueOf(false));
                        zcSystemSchedule.addScheduleInput("LOGINUSERZUID", "LONG", String.valueOf(loginUserZUId));
                        zcSystemSchedule.addScheduleInput("INSTALLATION_SOURCE", "INT", String.valueOf(3));
                        zcSystemSchedule.addScheduleInput("CANCELREDIRECTURL", "STRING", null);
                        zcSystemSchedule.addScheduleInput("PATCHID", "LONG", String.valueOf(patchId));
                        zcSystemSchedule.addScheduleInput("ZOHO_ONE_USER", "BOOLEAN", String.valueOf(true));
                        // The org is non-null here because of the check above.
                        zcSystemSchedule.addScheduleInput("BUNDLE_ID", "LONG", String.valueOf(org.getOrgId()));
                        zcSystemSchedule.addScheduleInput("BUNDLE_NAME", "STRING", String.valueOf(org.getAccountType()));
                        zcSystemSchedule.setTxnTimeOut(30 * 60);

                        Long scheduleid = zcSystemSchedule.create("MarketPlaceInstallTask", "com.zoho.creator.api.marketplace.MarketPlaceInstall", time);
                        LOGGER.log(Level.SEVERE, "ZohoOneHandler :: Schedule created for app installation :: scheduleId :: {0} orgId :: {1}", new String[]{scheduleid.toString(), String.valueOf(org.getOrgId())}); //No I18N
                        return true;
                    }

            }
            return accountInfoUpdated;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateAccountInfo :: Exception - ", ex);
            if (ex instanceof ZohoOneException) {
                throw (ZohoOneException) ex;
            }
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
        }
    }

    /**
     * Only a READ of ACCOUNT_INFO may be called without authentication. A new map is built on each
     * call.
     */
    @Override
    public Map<ZohoOneUtil.Action, List<ZohoOneUtil.Operation>> getUnauthCallActions() throws ZohoOneException {
        Map<ZohoOneUtil.Action, List<ZohoOneUtil.Operation>> unAuthCallsMap = new HashMap<>();
        List<ZohoOneUtil.Operation> operationList;
        operationList = new ArrayList<>();
        operationList.add(ZohoOneUtil.Operation.READ);
        unAuthCallsMap.put(ZohoOneUtil.Action.ACCOUNT_INFO, operationList);

        return unAuthCallsMap;

    }

}
