/*
 * Bridges the product's user, license and role data to the ZBundle API. initCloudAdminPanelHandler
 * registers APlusZBundleHandler when the license is MEPrime. The sync methods push data on new
 * background threads, each logging its own failure so the caller is never blocked or interrupted.
 * The get methods build the payloads: users from the partner org's IAM users, license usage as
 * three active/allowed asset pairs, and a fixed list of four roles. Both user syncs finish by
 * starting a license-usage sync, so the active counts follow the user change.
 */
package com.me.aplus.meprime.admin;

import com.adventnet.iam.User;
import com.adventnet.tools.prevalent.Wield;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPIAMHandler;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtHandler;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.me.aplus.meprime.MEPrimeUtil;
import com.zoho.analytics.store.ZAOrgPlanAPI;
import com.zoho.zbsm.models.ZBundleLicense;
import com.zoho.zbsm.models.ZBundleRole;
import com.zoho.zbsm.models.ZBundleUser;
import com.zoho.zbsm.onpremise.api.ZBundleAPI;
import com.zoho.zbsm.onpremise.core.ZBundleException;
import com.zoho.zbsm.onpremise.core.ZBundleInit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MEPrimeCAPUtil {

    private static final Logger LOGGER = Logger.getLogger(MEPrimeCAPUtil.class.getName());

    /**
     * Failures are logged instead of thrown, so a startup caller continues even when registration
     * fails.
     */
    public static void initCloudAdminPanelHandler(){
        try{
            if(MEPrimeUtil.isMEPrimeEnabled()){
                LOGGER.info("Initialising APlusZBundleHandler");
                ZBundleInit.initialize(APlusZBundleHandler.class);
            }
            else{
                LOGGER.info("Not an MEPrime Product");
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while initialising APlusZBundleHandler. Trace: ", e);
        }
    }

    public static void syncAllUsersInfo() {
        if (!MEPrimeUtil.isMEPrimeEnabled()) {
            return;
        }
        // Each call starts a fresh unpooled thread. The full user list is sent first, then
        // syncLicenseUsageInfo sends license usage on yet another thread.
        new Thread(() -> {
            try {
                ZBundleAPI.syncAllUsersInfo(getAllUsersInfo());
                syncLicenseUsageInfo();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, " Exception in syncAllUsersInfo. Trace: ", e);
            }
        }).start();
    }
    public static void syncLicenseUsageInfo() {
        if (!MEPrimeUtil.isMEPrimeEnabled()) {
            return;
        }
        new Thread(() -> {
            try {
                // getLicenseUsageInfo logs its own lookup failures and still returns a license,
                // possibly with fewer assets, so this call sends whatever was collected.
                ZBundleAPI.syncLicenseUsageInfo(getLicenseUsageInfo());
            } catch (ZBundleException e) {
                LOGGER.log(Level.SEVERE, "Exception in syncLicenseUsageInfo. Trace: ", e);
            }
        }).start();
    }
    public static void syncRolesInfo() {
        new Thread(() -> {
            try {
                ZBundleAPI.syncRolesInfo(getRolesInfo());
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception in syncRolesInfo. Trace: ", e);
            }
        }).start();
    }
    /**
     * Each map key is a changed user, and its value is passed as that user's deleted flag in the
     * ZBundleUser.
     */
    public static void syncChangesInUsersInfo(HashMap<User,Boolean> iamUsers) {
        if (!MEPrimeUtil.isMEPrimeEnabled()) {
            return;
        }
        new Thread(() -> {
            try{
                List<ZBundleUser> usersObj = new ArrayList<>();
                // Users are identified here by getZohoID(), as in the full sync. A
                // null last name is sent as "", and the role is sent as a single string, for
                // example role 4 becomes ["4"].
                iamUsers.forEach((u,isDeleted) -> usersObj.add(new ZBundleUser(u.getZohoID(),  null,
                    u.getFirstName(),  u.getLastName()!=null?u.getLastName():"", u.getPrimaryEmail(), u.isActive(), isDeleted,
                    List.of(""+u.getUserRole()), null)));
                ZBundleAPI.syncChangesInUsersInfo(usersObj);
                syncLicenseUsageInfo();
            }catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception in syncChangesInUsersInfo. Trace: ", e);
            }
        }).start();
    }
    
    /**
     * Every user is sent with the deleted flag false. If the IAM lookup fails, the error is logged
     * and an empty or partly filled list is returned, so a full sync can carry fewer users than
     * exist.
     */
    public static List<ZBundleUser> getAllUsersInfo(){
        List<ZBundleUser> usersObj = new ArrayList<>();
        try{
            Collection<User> iamUsers = ZROPIAMHandler.getInstance().getAllOrgUsers(ZROPUtil.getPartnerOrgId());
            iamUsers.forEach(u-> usersObj.add(new ZBundleUser(u.getZohoID(), null,
                    u.getFirstName(),  u.getLastName()!=null?u.getLastName():"", u.getPrimaryEmail(), u.isActive(), false,
                    List.of(""+u.getUserRole()), null)));
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception in getAllUsersInfo: ", e);
        }
        return usersObj;
    }
    /**
     * Builds three assets, Users, Viewers and Concurrent Guests, each with its active count and
     * then its allowed count as strings. For example, 7 active of 10 allowed users gives "7" and
     * "10". A failure midway keeps the assets already added and drops the rest.
     */
    public static ZBundleLicense getLicenseUsageInfo(){
        List<ZBundleLicense.UsedAsset> usedAssetsList =new ArrayList<>();
        try{
            long adminZuid = ZROPUtil.getAdminUserId();
            // The allowed user count is looked up through the admin's service org, so a dummy
            // request in the admin's name is built first and passed into those calls.
            ZDBRequest req = ZDBRequest.getDummyRequest("MEPRIME", ZROPUtil.getAdminUserEmail(), "getLicenseUsageInfo", adminZuid);
            long zsoId = ZDBServiceOrgAPI.getServiceZSOID(adminZuid, req);
            String allowedUserCount = "" + ZAOrgPlanAPI.getAllowedUserCount(zsoId,req);
            String activeUserCount = "" + APIFactoryProvider.getZRGeneralUtil().getActiveUserCount();
            ZBundleLicense.UsedAsset usersAsset = new ZBundleLicense.UsedAsset("Users", activeUserCount, allowedUserCount, "Users", "integer", null);
            usedAssetsList.add(usersAsset);
            String allowedROUsersCount =""+ZROPLicenseUtil.getAllowedNoOfRoUsers();
            String activeRoUsersCount = ""+ZROPUserMgmtHandler.getActiveRoUsersCount();
            ZBundleLicense.UsedAsset viewersAsset = new ZBundleLicense.UsedAsset("Viewers", activeRoUsersCount, allowedROUsersCount, "Viewers", "integer", null);
            usedAssetsList.add(viewersAsset);
            String activeConcurrentGuestsCount = ""+ZROPLicenseUtil.getUsedPublishSessionCount();
		    String allowedConcurrentGuestsCount = ""+ZROPLicenseUtil.getAllowedPublishCount();
            ZBundleLicense.UsedAsset conUserAsset = new ZBundleLicense.UsedAsset("Concurrent Guests", activeConcurrentGuestsCount, allowedConcurrentGuestsCount, "Concurrent Guests", "integer", null);
            usedAssetsList.add(conUserAsset);
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception in getLicenseUsageInfo: ", e);
        }
        // The license ID is read outside the try, so a missing or non-numeric LicenseID throws
        // NumberFormatException to the caller instead of being logged.
        return new ZBundleLicense(Long.parseLong(Wield.getInstance().getModuleProperties("LicenseDetails").getProperty("LicenseID")), usedAssetsList);
    }

    public static List<ZBundleRole> getRolesInfo(){
        // Role IDs are strings, like the string form of getUserRole sent in user payloads, e.g.
        // "4". The second argument is a label key. The list is rebuilt on every call as an
        // anonymous ArrayList subclass.
        return new ArrayList<>(){{
            add(new ZBundleRole("1", "zrop.urmt.js.label.admin", ZBundleRole.RoleType.ADMIN, true));
            add(new ZBundleRole("5", "zrop.urmt.js.lable.sec.admin", ZBundleRole.RoleType.MODERATOR, true));
            add(new ZBundleRole("0", "zrop.urmt.js.label.manager", ZBundleRole.RoleType.USER, true));
            add(new ZBundleRole("4", "zrpt.common.js.ro_user", ZBundleRole.RoleType.USER, true));
        }};

    }

}
