/*
 * Builds a per-user snapshot of plan limits, feature flags, active schedules, add-ons, service
 * connection status and column store placement from a positional limits array plus cache and
 * database lookups. The constructor reads fixed indexes of usrPlanLimits, where most counts are
 * the sum of one slot and the next slot converted from a double, and most flags are the OR of two
 * boolean slots. processUserAddOns then adds each add-on's cost to the plan cost and indexes the
 * add-ons in three maps. Outside PREBUILD builds, updateVWUser fills the column store fields.
 * fetchBlogDetails keeps state across calls on the same instance.
 */
package com.adventnet.zoho.payments;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.rebrand.ZDBRebrandUtil;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.db.zserviceinteg.ZServiceIntegUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.SystemUtils;

public class UserPlanConfig implements ZDBPricingConstants {

    long zuId = ZERO;
    long planId = ZERO;
    String userProfileId = "-1";
    long userRowCount = ZERO;
    String billingDate = "-1";
    double cost = 0.0;
    int userDBCount = 0;
    int userQtCount = 0;
    int sharedUserCount = 0;
    String billingPeriod = "";
    boolean userBackUp = false;
    boolean userRebranding = false;
    /**
     * Stays -1 until setLastAccessTime is first called.
     */
    long lastAccessTime = -1;
    long lastModifiedTime = -1;
    int scheduledImportCount = 0;
    int mailSchCount = 0;
    ArrayList<String> activeMailSch = new ArrayList<String>();
    int alertSchCount = 0;
    int snapshotSchCount = 0;
    ArrayList<String> activeAlertSch = new ArrayList<String>();
    ArrayList<String> activeSnapshotSch = new ArrayList<String>();

    boolean multipleDBOwner = false;
    boolean showManageQTTab = false;
    boolean showDowngradeSmryDlg = false;
    long allowedAPIUnits = ZERO;
    int apiFrequencyLimit = 20;
    HashMap<String, ArrayList<String>> activeUsers = new HashMap<String, ArrayList<String>>();
    ArrayList<UserAddOnConfig> userAddOnList = new ArrayList<UserAddOnConfig>();
    /**
     * These three maps stay null when the user has no add-ons, because processUserAddOns creates
     * them only when it sees the first add-on.
     */
    HashMap<Long, UserAddOnConfig> addOnPlanIdMap = null;
    HashMap<Long, UserAddOnConfig> addOnIdMap = null;
    HashMap<Long, ArrayList<UserAddOnConfig>> addOnsIdMap = null;
    /**
     * Four zeros until the constructor replaces it with the result of
     * ZDBPaymentCache.getUserDeactivatedRes.
     */
    Object[] deActFeatures = {0, 0, 0, 0};

    boolean blogPostVisit;
    int blogPostVersion;
    /**
     * Starts true so that the first fetchBlogDetails call reads the user properties.
     */
    boolean isFirstblog = true;

    Object[] logoRebrandInfo = null;
    Object[] trailUserDetails = null;

    int reportsCount = 0;
    boolean dbGroup = false;
    boolean pvtLink = false;
    boolean slideshow = false;
    boolean liveChat = false;
    boolean importFromEmail = false;
    boolean auditLog = false;
    boolean vwUser = false;
    int vwDefaultNodeID;
    int vwFallBackNodeID;
    String dbEngine;
    int defaultControllerID;
    int fallbackControllerID;
    int userCountAlert = 80;
    HashMap<String, Integer> allZServicesStatusMap = null;

    public UserPlanConfig(long argZUID, Object[] usrPlanLimits) throws Exception {
        zuId = argZUID;
        planId = ZDBPaymentUtil.getLongValueFromArray(usrPlanLimits, 0);
        // cost starts as the plan cost; processUserAddOns later adds each add-on's cost on top.
        cost += ZDBPaymentCache.getPlanCost(planId);
        // Cast without a check, so a non-String value in slot 13 throws ClassCastException; a null
        // value is stored as null.
        userProfileId = (String) usrPlanLimits[13];
        // A null slot leaves billingDate at "-1", and a null slot 15 leaves billingPeriod at "".
        if (usrPlanLimits[14] != null) {
            billingDate = (String) usrPlanLimits[14];
        }
        if (usrPlanLimits[15] != null) {
            billingPeriod = (String) usrPlanLimits[15];
        }

        // Each count adds a base slot to the next slot converted from a double. For example, 1000
        // in slot 3 and 500.0 in slot 4 give 1500 rows.
        userRowCount = ZDBPaymentUtil.getLongValueFromArray(usrPlanLimits, 3) + ZDBPaymentUtil.getDoubleToLongValueFromArray(usrPlanLimits, 4);
        userDBCount = ZDBPaymentUtil.getIntValueFromArray(usrPlanLimits, 1) + ZDBPaymentUtil.getDoubleToIntValueFromArray(usrPlanLimits, 2);

        userQtCount = ZDBPaymentUtil.getIntValueFromArray(usrPlanLimits, 7) + ZDBPaymentUtil.getDoubleToIntValueFromArray(usrPlanLimits, 8);
        sharedUserCount = ZDBPaymentUtil.getIntValueFromArray(usrPlanLimits, 5) + ZDBPaymentUtil.getDoubleToIntValueFromArray(usrPlanLimits, 6);
        // A flag is on when either of its two slots is true.
        userBackUp = ZDBPaymentUtil.getBooleanValueFromArray(usrPlanLimits, 11) || ZDBPaymentUtil.getBooleanValueFromArray(usrPlanLimits, 12);
        userRebranding = ZDBPaymentUtil.getBooleanValueFromArray(usrPlanLimits, 9) || ZDBPaymentUtil.getBooleanValueFromArray(usrPlanLimits, 10);
        scheduledImportCount = ZDBPaymentUtil.getIntValueFromArray(usrPlanLimits, 16) + ZDBPaymentUtil.getDoubleToIntValueFromArray(usrPlanLimits, 17);
        multipleDBOwner = ZDBPaymentUtil.getBooleanValueFromArray(usrPlanLimits, 18) || ZDBPaymentUtil.getBooleanValueFromArray(usrPlanLimits, 19);
        // These two flags come from a single slot each, with no second slot ORed in.
        showManageQTTab = ZDBPaymentUtil.getBooleanValueFromArray(usrPlanLimits, 20);
        showDowngradeSmryDlg = ZDBPaymentUtil.getBooleanValueFromArray(usrPlanLimits, 21);
        lastModifiedTime = ZDBPaymentUtil.getLongValueFromArray(usrPlanLimits, 22);

        // Both parts are read as int, so the sum is computed in int arithmetic and only then
        // widened to the long field.
        allowedAPIUnits = ZDBPaymentUtil.getIntValueFromArray(usrPlanLimits, 23) + ZDBPaymentUtil.getDoubleToIntValueFromArray(usrPlanLimits, 24);
        apiFrequencyLimit = ZDBPaymentUtil.getIntValueFromArray(usrPlanLimits, 25);

        activeUsers = ZDBUserDBDetails.getActiveSharedUserListForAnUser(argZUID);

        deActFeatures = ZDBPaymentCache.getUserDeactivatedRes(argZUID);
        mailSchCount = ZDBPaymentUtil.getIntValueFromArray(usrPlanLimits, 26) + ZDBPaymentUtil.getDoubleToIntValueFromArray(usrPlanLimits, 27);
        activeMailSch = ZDBUserDBDetails.getActiveMailSchedulesListForAnUser(argZUID);

        logoRebrandInfo = ZDBRebrandUtil.getRebrandInfoForUser(argZUID);

        reportsCount = ZDBPaymentUtil.getIntValueFromArray(usrPlanLimits, 28) + ZDBPaymentUtil.getDoubleToIntValueFromArray(usrPlanLimits, 29);
        dbGroup = ZDBPaymentUtil.getBooleanValueFromArray(usrPlanLimits, 30) || ZDBPaymentUtil.getBooleanValueFromArray(usrPlanLimits, 31);
        pvtLink = ZDBPaymentUtil.getBooleanValueFromArray(usrPlanLimits, 32) || ZDBPaymentUtil.getBooleanValueFromArray(usrPlanLimits, 33);
        slideshow = ZDBPaymentUtil.getBooleanValueFromArray(usrPlanLimits, 34) || ZDBPaymentUtil.getBooleanValueFromArray(usrPlanLimits, 35);
        liveChat = ZDBPaymentUtil.getBooleanValueFromArray(usrPlanLimits, 36) || ZDBPaymentUtil.getBooleanValueFromArray(usrPlanLimits, 37);
        importFromEmail = ZDBPaymentUtil.getBooleanValueFromArray(usrPlanLimits, 38) || ZDBPaymentUtil.getBooleanValueFromArray(usrPlanLimits, 39);
        auditLog = ZDBPaymentUtil.getBooleanValueFromArray(usrPlanLimits, 40) || ZDBPaymentUtil.getBooleanValueFromArray(usrPlanLimits, 41);

        alertSchCount = ZDBPaymentUtil.getIntValueFromArray(usrPlanLimits, 42) + ZDBPaymentUtil.getDoubleToIntValueFromArray(usrPlanLimits, 43);
        snapshotSchCount = ZDBPaymentUtil.getIntValueFromArray(usrPlanLimits, 44) + ZDBPaymentUtil.getDoubleToIntValueFromArray(usrPlanLimits, 45);
        activeAlertSch = ZDBUserDBDetails.getActiveAlertSchedulesListForAnUser(argZUID);
        activeSnapshotSch = ZDBUserDBDetails.getActiveSnapshotSchedulesListForAnUser(argZUID);
        allZServicesStatusMap = ZServiceIntegUtil.getAllZServicesStatusMap(argZUID);
        trailUserDetails = ZDBTrialUser.getTrailUserDetailsToUpdateUserPlanConfig(argZUID);
        // Must run after zuId and the plan cost are set, since it looks up add-ons by zuId and
        // adds to cost.
        processUserAddOns();
        // For PREBUILD builds, vwUser stays false, the node and controller IDs stay 0 and dbEngine
        // stays null.
        if (!ZDBSecurityConstants.BUILDTYPE.equalsIgnoreCase("PREBUILD")) {
            updateVWUser(argZUID);
        }
    }

    /**
     * Sets the column store fields only when a configuration is found; otherwise they keep their
     * current values.
     */
    public void updateVWUser(long zuId) throws Exception {
        // On-premise builds take the column store setup from the global "zdb.coldb.mode" setting
        if (ZDBUtil.IS_ONPREMISE_BUILD) {
            // Mode "1" applies only on Linux and selects CStore. On other systems it falls through
            // to the "2" check, which fails, so vwUser stays false. Both modes use fixed node IDs
            // 1/2 and controller IDs 1/2.
            if (SystemUtils.IS_OS_LINUX && "1".equals(ZDBGlobalSettings.get("zdb.coldb.mode", "0"))) {
                vwUser = true;
                vwDefaultNodeID = 1;
                vwFallBackNodeID = 2;
                dbEngine = "CStore";
                defaultControllerID = 1;
                fallbackControllerID = 2;
            } else if ("2".equals(ZDBGlobalSettings.get("zdb.coldb.mode", "0"))) {
                vwUser = true;
                vwDefaultNodeID = 1;
                vwFallBackNodeID = 2;
                dbEngine = "Vectorwise";
                defaultControllerID = 1;
                fallbackControllerID = 2;
            }
        } else {
            // Cloud builds look the user up with the named query ColDBCheckVWUser for this user
            // and the column store grid.
            String selQuery = SQLQueryAPI.getSQLString("ColDBCheckVWUser", new Object[][]{
                {"ZUID", zuId},
                {"NOQRYALLOWED", 3},
                {"YESQRYALLOWED", 1},
                {"GRIDID", ZDBSecurityConstants.COLDB_GRID_ID},
                {"NODRQRYALLOWED", 5}
            });
            // The first row holds, in order, the default node, the fallback node, the engine name,
            // the default controller and the fallback controller. If there is no row, the fields
            // are left unchanged. A non-integer ID makes parseInt throw NumberFormatException.
            Object[] temp = SQLQueryAPI.getFirstResultAsArray(selQuery, new RptSQLAdapter(ZDBSecurityConstants.COLDBNAMESPACEZSOID));
            if (temp != null) {
                vwUser = true;
                vwDefaultNodeID = Integer.parseInt(temp[0].toString());
                vwFallBackNodeID = Integer.parseInt(temp[1].toString());
                dbEngine = temp[2].toString();
                defaultControllerID = Integer.parseInt(temp[3].toString());
                fallbackControllerID = Integer.parseInt(temp[4].toString());
            }
        }
    }

    /**
     * Returns true when zr.blogpost.version is unset or blank. Otherwise it returns blogPostVisit,
     * re-reading the user properties only while isFirstblog is true.
     */
    public boolean fetchBlogDetails(final ZDBRequest req) throws Exception {
        if (ZDBGlobalSettings.get("zr.blogpost.version") != null && !ZDBGlobalSettings.get("zr.blogpost.version").trim().equals("")) {
            // A non-numeric setting throws NumberFormatException here.
            final int sysPropBlogVersion = Integer.parseInt(ZDBGlobalSettings.get("zr.blogpost.version"));
            // A changed global version forces the next read of the user properties, even after an
            // earlier reset.
            if (!isFirstblog && blogPostVersion != sysPropBlogVersion) {
                isFirstblog = true;
            }
            if (isFirstblog) {
                String blogVersion = ZDBUserProps.getUserProp(ZDBBlogPostConstants.ZRBP_VERSION, req, null);
                String blogVisit = ZDBUserProps.getUserProp(ZDBBlogPostConstants.ZRBP_VISIT, req, null);
                // If either property is missing or the stored version differs, visit is reset to
                // "0" and the version is set to the global one. This call then returns false.
                if (blogVersion == null || blogVisit == null || (sysPropBlogVersion != Integer.parseInt(blogVersion))) {
                    ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                        @Override
                        public boolean executeCode(Object callBackData) throws Exception {
                            ZDBUserProps.updateUserProp(ZDBBlogPostConstants.ZRBP_VISIT, ZDBBlogPostConstants.ZRBP_DEFAULTVISIT, req);
                            ZDBUserProps.updateUserProp(ZDBBlogPostConstants.ZRBP_VERSION, sysPropBlogVersion + "", req);
                            return true;
                        }

                    };
                    ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
                    // After a reset, later calls return the cached false without reading
                    // properties until the global version changes.
                    isFirstblog = false;
                    blogPostVersion = sysPropBlogVersion;
                    blogPostVisit = false;
                } else {
                    // A stored value of 1 gives true and any other integer gives false.
                    // isFirstblog stays true on this branch, so every later call reads the
                    // properties again.
                    blogPostVisit = Integer.parseInt(blogVisit) == 1 ? true : false;
                }
            }
            return blogPostVisit;
        }
        return true;
    }

    /**
     * Turns each add-on row from ZDBPaymentCache into a UserAddOnConfig, keeps it in userAddOnList
     * and indexes it by add-on plan ID and by add-on ID.
     */
    private void processUserAddOns() throws Exception {
        ArrayList<Object[]> addOnLists = ZDBPaymentCache.getUserAddOnDetails(zuId);
        for (int i = 0; i < addOnLists.size(); i++) {
            Object[] addOnList = addOnLists.get(i);
            // The list is empty only before the first add-on is added, so the maps are created
            // once per call.
            if (userAddOnList != null && userAddOnList.isEmpty()) {
                addOnPlanIdMap = new HashMap<Long, UserAddOnConfig>();
                addOnIdMap = new HashMap<Long, UserAddOnConfig>();
                addOnsIdMap = new HashMap<Long, ArrayList<UserAddOnConfig>>();
            }
            UserAddOnConfig addOnObj = new UserAddOnConfig(addOnList);
            userAddOnList.add(addOnObj);
            // For a duplicate key, addOnPlanIdMap and addOnIdMap keep the last add-on, while
            // addOnsIdMap keeps every add-on in order. For example, two add-ons with addOnId 7
            // give addOnIdMap[7] = second and addOnsIdMap[7] = [first, second].
            addOnPlanIdMap.put(addOnObj.getAddOnPlanId(), addOnObj);
            ArrayList<UserAddOnConfig> addOnsById;
            Long addOnId = addOnObj.getAddOnId();
            addOnIdMap.put(addOnId, addOnObj);
            if (addOnsIdMap.containsKey(addOnId)) {
                addOnsById = addOnsIdMap.get(addOnId);
            } else {
                addOnsById = new ArrayList<UserAddOnConfig>();
            }
            addOnsById.add(addOnObj);
            addOnsIdMap.put(addOnId, addOnsById);
            // The total cost is the plan cost plus every add-on cost. For example, 10.0 plus
            // add-ons of 2.5 and 3.0 gives 15.5.
            cost += addOnObj.getUserAddOnCost();
        }
    }

    /**
     * Returns the field itself, so changes made by a caller show up in this object.
     */
    public ArrayList<UserAddOnConfig> getUserAddOnDetails() {
        return userAddOnList;
    }

    public HashMap<String, ArrayList<String>> getActiveUsersList() {
        return activeUsers;
    }

    public Object[] getDeActFeaturesCount() {
        return deActFeatures;
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    /**
     * Stores the current time in epoch milliseconds.
     */
    public void setLastAccessTime() {
        lastAccessTime = System.currentTimeMillis();
    }

    /**
     * Same result as getZServiceStatus.
     */
    public Integer getConnStatus(String serviceName) {
        return getZServiceStatus(serviceName);
    }

    public Object[] getLogoRebrandInfo() {
        return logoRebrandInfo;
    }

    /**
     * On-premise builds report 1 for any service that ZRGeneralUtil marks as enabled. Otherwise
     * the stored status is returned, or 0 when the service has no entry.
     */
    public Integer getZServiceStatus(String serviceName) {
        if (ZDBUtil.IS_ONPREMISE_BUILD && APIFactoryProvider.getZRGeneralUtil().serviceEnabled(serviceName)) {
            return 1;
        }
        return allZServicesStatusMap.containsKey(serviceName) ? allZServicesStatusMap.get(serviceName) : Integer.valueOf(0);
    }
}
