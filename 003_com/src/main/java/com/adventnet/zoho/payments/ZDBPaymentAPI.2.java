package com.adventnet.zoho.payments;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ConnectorPricing;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * Plan, add-on and pay period changes for users.
 *
 */
public class ZDBPaymentAPI implements ZDBPricingConstants, ZDBPaymentErrorCodes, ZDBSecurityConstants, ConnectorConstants, ZDBIntegConstants, SQLQueryColConstants, ZDBMetaDataConstants, ZRSalesCRMProperties {

    /**
     * Returns quietly if anything would change. Throws if the plan, pay term and add-ons would all
     * stay the same. Entries are [addOnId, addOnPlanId, quantity], unlike processAddOnChange.
     */
    public static void validateIfSamePlanAndAddOns(long zuId, long targetPlanId, ArrayList<Object[]> addOnDetails, ZDBRequest req, int payPeriod) throws Exception {
        Long userPlanId = getUserPlanId(zuId, req);

        /*If User's Current Plan with addons are same as target Plan and addon details:Send Error message*/
        // the old Basic plan (plan id 1) can't be a new target unless ENABLE_OLD_BASIC_PLAN is true
        if (!ENABLE_OLD_BASIC_PLAN.equalsIgnoreCase("true") && targetPlanId != userPlanId && (targetPlanId == ZDBPaymentCache.getPlanId(1))) {
            ZDBPaymentExceptionAPI.throwInvalidPlanId();
        }
        // Trial users and pay term changes are never rejected here, even when the plan and add-ons
        // are the same.
        if (!ZDBTrialUser.isTrialUser(zuId, req) && !isPayTermModified(zuId, req, payPeriod)) {
            if (userPlanId != 0 && targetPlanId == userPlanId) {
                //Add-On ArrayList check
                if (addOnDetails != null) {
                    boolean isNewAddOn = true; // true if this add-on differs from what the user already has
                    ArrayList<Long> existingUserAddOnPIds = getUserAddOnPlanIdList(zuId, req);
                    List<Long> existingUserAddonIds = getUserAddOnIdList(zuId, req);
                    HashMap<Long, UserAddOnConfig> existingUserAddOnPIdMap = getUserAddOnPlanIdMap(zuId, req);
                    List<Long> skipPaidConnectors = Arrays.asList(PAIDPLAN_CONNECTOR_ADDONS);
                    for (int i = 0; i < addOnDetails.size(); i++) {
                        Object[] addOnInfo = addOnDetails.get(i);
                        long addOnId = (Long) addOnInfo[0]; // addOnId
                        long addOnPlanId = (Long) addOnInfo[1]; // addOnPlanId
                        int quantity = (Integer) addOnInfo[2]; // quantity

                        isNewAddOn = true;
                        // For any target other than plan id 0, paid-plan connector add-ons never
                        // count as a change. handlePaidPlanAddOns puts them into carts by itself.
                        if (targetPlanId != ZDBPaymentCache.getPlanId(0) && skipPaidConnectors.contains(addOnPlanId)) {
                            isNewAddOn = false;
                        } else if (existingUserAddOnPIds.contains(addOnPlanId)) {
                            UserAddOnConfig addOnConfig = existingUserAddOnPIdMap.get(addOnPlanId);
                            if (addOnConfig.quantity == quantity) {
                                isNewAddOn = false;
                            }
                        } else if (ADDON_IDS_LIST.contains((int) addOnId) && existingUserAddonIds.contains(addOnId) && quantity == 0) {
                            isNewAddOn = true;
                        } else if (quantity == 0) {
                            isNewAddOn = false;
                        }
                        // if any one addOn is different from the user existing addon then return
                        if (isNewAddOn) {
                            return;
                        }
                    }
                }
                // Reached when the add-on list is null or every entry matched. The request changes
                // nothing, so it is rejected.
                ZDBPaymentExceptionAPI.throwChooseDifferentPlan();
            } else {
                return;
            }

        }
    }

    public static boolean isPayTermModified(long zuId, ZDBRequest req, int payPeriod) throws Exception {

        String currentPayterm = getUserBillingPeriod(zuId, req);
        // payPeriod is 1-based: 1 picks PAYTERMS[0]. Zero, or a value past the array length,
        // throws ArrayIndexOutOfBoundsException.
        String targetPayTerm = PAYTERMS[payPeriod - 1];

        // Terms are compared ignoring case.
        if (targetPayTerm.equalsIgnoreCase(currentPayterm)) {
            return false;
        } else {
            return true;
        }
    }

    public static void processAddOnChange(String profileId, ZDBRequest req, ArrayList<Object[]> addOnDetails, Long zuId) throws Exception {
        // The domain is switched to the user's service org for the queries below. The saved thread
        // local is restored in finally, even on failure.
        Object threadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
        try {

            Long soId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId, req);
            APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(soId.toString());
            // Only add-ons change here, so the from and to plan are both the user's current plan.
            String fromPlanName = ZDBPaymentCache.getPlanName(getUserPlanId(zuId, req));
            String toPlanName = ZDBPaymentCache.getPlanName(getUserPlanId(zuId, req));
            req.setAttribute("FROMPLAN", fromPlanName);
            req.setAttribute("TOPLAN", toPlanName);

            ArrayList<ConnectorPricing> cp = new ArrayList<>();
            processAddOnChange(profileId, req, addOnDetails, zuId, profileId.startsWith(TRIAL_PROFILEID_PREFIX), cp);
            // Pricing is stored once, after every add-on has been processed.
            ConnectorPricing.storeInUserNamespace(zuId, cp);
        } finally {
            APIFactoryProvider.getThreadLocalAPI().setThreadLocal(threadLocal);
        }

    }

    /**
     * Entries are [addOnPlanId, total quantity]. A null list changes nothing and adds no pricing
     * entries.
     */
    public static void processAddOnChange(String userProfileId, ZDBRequest request, ArrayList<Object[]> custAddOnPurchaseList, Long zuId, boolean isTargetPaidPlan, ArrayList<ConnectorPricing> cpList) throws Exception {
        if (custAddOnPurchaseList == null) {
            return;
        }
        ArrayList addOnIdList = null;
        addOnIdList = getUserAddOnIdList(zuId, request);
        String fromPlan = (request.getAttribute("FROMPLAN") == null) ? null : (String) request.getAttribute("FROMPLAN");
        String toPlan = (request.getAttribute("TOPLAN") == null) ? null : (String) request.getAttribute("TOPLAN");
        HashMap<Long, UserAddOnConfig> addOnPlanIdMap = ZDBPaymentAPI.getUserAddOnPlanIdMap(zuId, request);
        HashMap<Long, Integer> addonVsIncomingQty = new HashMap<>();
        HashMap<Long, Integer> addonVsExistingQty = new HashMap<>();
        for (int i = 0; i < custAddOnPurchaseList.size(); i++) {
            Object[] userAddOn = (Object[]) custAddOnPurchaseList.get(i);
            long addOnPlanId = (Long) userAddOn[0];
            int quantity = (Integer) userAddOn[1]; //total quantity
            addonVsIncomingQty.put(addOnPlanId, quantity);
            
            String opertn = "Purchase Add-On : ";
            int existingQty = 0;
            int exactQty = 0;
            boolean isPurchase = false;
            String addOnProfileId = "";
            Row addOnDetails = ZDBPaymentCache.getZDBAddOnDetails(addOnPlanId);

            String addOnName = (String) addOnDetails.get(3);

            long addOnId = (Long) addOnDetails.get(1);

            // With no existing config, the current quantity is taken as 0 and the profile id as
            // empty.
            if (addOnPlanIdMap != null && addOnPlanIdMap.containsKey(addOnPlanId)) {
                UserAddOnConfig addOnConfig = addOnPlanIdMap.get(addOnPlanId);
                existingQty = addOnConfig.quantity;
                addOnProfileId = addOnConfig.userProfileId;
            }
            addonVsExistingQty.put(addOnPlanId, existingQty);
            // A zero plan id or zero quantity means cancel, but only if the user already holds
            // that add-on id. The audited amount is negative: holding 3 gives -3.
            if ((addOnPlanId == 0 || quantity == 0) && addOnIdList.contains(addOnId)) {
                opertn = "Cancel Add On : ";
                cancelAddOns(zuId, addOnPlanId);
                exactQty = existingQty * -1;
            } else if ((addOnPlanId != 0) && (quantity != existingQty)) {
                purchaseAddOn(addOnPlanId, userProfileId, quantity, zuId);
                exactQty = quantity - existingQty;
                isPurchase = exactQty > 0;
            } else if (existingQty > 0 && addOnProfileId.startsWith(TRIAL_PROFILEID_PREFIX)) {
                updateAddOnProfileId(zuId, addOnPlanId, userProfileId);
            } else {
                // Unchanged rows get no pricing entry and no audit here. Their quantities are
                // already in both maps, so the second pass below still reports them.
                continue;
            }
            ConnectorPricing cp = new ConnectorPricing(request, zuId, addOnPlanId, fromPlan, toPlan, quantity, existingQty, addOnPlanIdMap, true, false, userProfileId);
            cpList.add(cp);
			// audit
            String reason = request.getParam("REASON", "");
            // The reason and the updater's email are only appended when a REASON parameter is
            // given.
            reason = (reason.equals("")) ? "" : "<BR><b>Reason :</b> " + reason + ". Updated by " + request.getEmailId();
            List<Long> connectorPlanIds = new ArrayList<>();
            boolean isPlanChange = request.getAttribute("isPlanChange") != null ? (Boolean)request.getAttribute("isPlanChange"): false;
            if(isPlanChange) { 
                Long[] connectorArr = ArrayUtils.toObject(ZDBPaymentCache.getConnectorZDBAddOnPlanIds());
                connectorPlanIds = Arrays.asList(connectorArr);
            }
            // During a plan change, connector add-ons are left out of this audit.
            if (!connectorPlanIds.contains(addOnPlanId)){
                userPlanChangeAudit(addOnPlanId, userProfileId, isPurchase, false, opertn + addOnName + "(" + exactQty + ")" + reason, zuId);
            }
        }
        // Second pass: one more pricing entry for every add-on plan id in the input, including
        // unchanged ones, with the last flag set to true. HashMap order, so the order of these
        // entries is not fixed.
        for (Long pId : addonVsExistingQty.keySet()) {
            int incomingQty = addonVsIncomingQty.containsKey(pId) ? addonVsIncomingQty.get(pId) : 0;
            ConnectorPricing cp = new ConnectorPricing(request, zuId, pId, fromPlan, toPlan, incomingQty, addonVsExistingQty.get(pId), addOnPlanIdMap, true, true, userProfileId);
            cpList.add(cp);
        }

    }

    /**
     * Copies the add-on's limits from the cached details row, by fixed column index, into the
     * user's add-on record. quantity is the new total.
     */
    public static void purchaseAddOn(Long addOnPlanId, String userProfileId, int quantity, Long zuId) throws Exception {
        Row addOnDetails = ZDBPaymentCache.getZDBAddOnDetails(addOnPlanId);
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);

        String updateUserAddOn = SQLQueryAPI.getSQLString("ZDBModifyUserAddOns",
                new Object[][]{
                    {"ADDONPLANID", addOnPlanId}, {"ADDONID", (Long) addOnDetails.get(1)},
                    {"PROFILEID", userProfileId},
                    {"DBCOUNT", ((Integer) addOnDetails.get(4)).intValue()}, {"ROWCOUNT", (Long) addOnDetails.get(5)},
                    {"USRCOUNT", ((Integer) addOnDetails.get(6)).intValue()}, {"QTCOUNT", ((Integer) addOnDetails.get(7)).intValue()},
                    {"SCHIMPORT", ((Integer) addOnDetails.get(8)).intValue()}, {"DBOWNER", (Boolean) addOnDetails.get(9)},
                    {"REBRAND", (Boolean) addOnDetails.get(10)}, {"BACKUP", (Boolean) addOnDetails.get(11)},
                    {"QUANTITY", quantity}, {"USER_ZUID", zuId}, {"ADDONAPIUNITS", ((Integer) addOnDetails.get(13)).intValue()},
                    {"MAILSCHCOUNT", ((Integer) addOnDetails.get(14)).intValue()},
                    {"REPORTSCOUNT", ((Integer) addOnDetails.get(16)).intValue()},
                    {"DBGROUP", (Boolean) addOnDetails.get(17)},
                    {"PVTLINK", (Boolean) addOnDetails.get(18)},
                    {"SLIDESHOW", (Boolean) addOnDetails.get(19)},
                    {"LIVECHAT", (Boolean) addOnDetails.get(20)},
                    {"AUDITLOG", (Boolean) addOnDetails.get(22)},
                    {"ALERTSCHCOUNT", ((Integer) addOnDetails.get(23)).intValue()},
                    {"SNAPSHOTSCHCOUNT", ((Integer) addOnDetails.get(24)).intValue()}
                }, true);
        SQLQueryAPI.executeUpdate(updateUserAddOn, new RptSQLAdapter(zsoId.toString()));
    }

    private static void cancelAddOns(Long zuId, Long addOnPlanId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);

        String cancelUserAddOns = SQLQueryAPI.getSQLString("ZDBCancelUserAddOns",
                new Object[][]{
                    {"ZUID", zuId}, {"ADDONPLANID", addOnPlanId}
                });
        SQLQueryAPI.executeUpdate(cancelUserAddOns, new RptSQLAdapter(zsoId.toString()));
    }

    /**
     * Moves one add-on plan to the given profile. updateUserAddOnProfileId below moves all of the
     * user's add-ons.
     */
    private static void updateAddOnProfileId(Long zuId, Long addOnPlanId, String profileId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);

        String sql = SQLQueryAPI.getSQLString("ZDBUpdateUserAddOnProfileID", new Object[][]{
                {"PROFILEID", profileId}, {"ZUID", zuId}, {"ADDONPLANID", addOnPlanId}
        });
        SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(zsoId.toString()));
    }

    public static void updateUserAddOnProfileId(Long zuId, String profileId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String sql = SQLQueryAPI.getSQLString("ZDBUpdateAllAddOnProfileId", new Object[][]{
                {"PROFILEID", profileId}, {"ZUID", zuId}
        });
        SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(zsoId.toString()));
    }

    public static void updateUserPlanProfileId(Long zuId, String profileId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        updateUserPlanProfileId(zuId, zsoId, profileId);
    }

    public static void updateUserPlanProfileId(Long zuId, Long zsoId, String profileId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBUpdateUserProfileId", new Object[][]{
                {"PROFILEID", profileId}, {"ZUID", zuId}
        });
        SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(zsoId.toString()));
    }

    /**
     * Changes the cart in place. Entries are [addOnPlanId, quantity].
     */
    public static void handlePaidPlanAddOns(Long targetPlan, ArrayList<Object[]> addOnsInCart, long zuId) throws Exception {
        // for other target plans than plan ids 0 and 7, put one unit of each paid plan connector add-on in the cart
        if (targetPlan == ZDBPaymentCache.getPlanId(0) || targetPlan == ZDBPaymentCache.getPlanId(7)) {
            return;
        }
        for (Long cnctrForPdPlan : PAIDPLAN_CONNECTOR_ADDONS) {
            // connector 3304 is only added on the Zoho domain
            if (cnctrForPdPlan == 3304 && !ZDBDomainAPI.defInst.isZoho()) {
                continue;
            }
            // Only the first cart entry for this connector is removed. The break follows at once,
            // so removing during iteration is not hit again.
            int i = 0;
            for (Object[] userAddOn : addOnsInCart) {
                if (cnctrForPdPlan.longValue() == ((Long) userAddOn[0]).longValue()) {
                    addOnsInCart.remove(i);
                    break;
                }
                i++;
            }
            // Whatever quantity was asked for, the connector ends up once at the end of the cart
            // with quantity 1.
            Object[] updateAddOn = {cnctrForPdPlan, new Integer(1)};
            addOnsInCart.add(updateAddOn);
        }
    }

    /**
     * A null id throws when unboxed.
     */
    public static boolean isConnectorAvailableForPaidPlans(Long connectorPID) {
        boolean isAvailable = false;
        for (Long cnctrForPdPlan : PAIDPLAN_CONNECTOR_ADDONS) {
            if (cnctrForPdPlan.longValue() == connectorPID.longValue()) {
                isAvailable = true;
                break;
            }
        }
        return isAvailable;
    }


    private static void trackDeActFeatures(Object[] deAct) throws Exception {
        Long zuId = (Long) deAct[4];
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);

        String deActQry = SQLQueryAPI.getSQLString("ZDBResetUserDeActResources", 
                new Object[][]{
                    {"USERCOUNT", ((Integer) deAct[1]).intValue()}, {"QTCOUNT", ((Integer) deAct[0]).intValue()},
                    {"SCHCOUNT", ((Integer) deAct[2]).intValue()}, {"USER_ZUID", zuId},
                    {"MAILSCHCOUNT", ((Integer) deAct[3]).intValue()}, {"ALERTSCHCOUNT", ((Integer) deAct[5]).intValue()},{"SNAPSHOTSCHCOUNT", ((Integer) deAct[6]).intValue()},
                }, true);
        SQLQueryAPI.executeUpdate(deActQry, new RptSQLAdapter(zsoId.toString()));
    }


    /**
     * On trial expiry, only add-ons on the trial profile (userProfile[1]) are dropped. Otherwise
     * all of them are. Each gets quantity 0, which processAddOnChange treats as a cancel.
     */
    public static void downgradeToFreeEdition(Object[] userProfile, boolean isTrialExpiry, ZDBRequest request, Long zuId) throws Exception {
        ArrayList userAddOnPIDs = null;
        if (isTrialExpiry) {
            userAddOnPIDs = getUserAddOnHavingProfileID(zuId, request, (String) userProfile[1]);
        } else {
            userAddOnPIDs = getUserAddOnPlanIdList(zuId, request);
        }
        ArrayList<Object[]> addOnIds = new ArrayList<>();
        for (int i = 0; i < userAddOnPIDs.size(); i++) {
            Object[] objArr = {userAddOnPIDs.get(i), 0};
            addOnIds.add(objArr);
        }
        planChange(ZDBPaymentCache.getPlanId(0), userProfile, false, addOnIds, request, false, zuId);
        if (isTrialExpiry) {
            // The trial is cleared only after the plan change has gone through.
            clearTrialForUser(zuId);
        }
        // The payment mode is reset last, after the plan change.
        updateUserPaymentMode("NONE", zuId);
    }

    public static void clearTrialForUser(Long zuId) throws Exception {
        //mark the user's trial details as expired
        ZDBTrialUser.updateUserTrialStatus(zuId, 0);
        //Delete the trial extension user prop
        ZDBUserProps.deleteUserProps("sdp.trial.extended", zuId);
    }

    public static String changePayPeriod(Long zuId, Object[] profile, ZDBRequest req) throws Exception {
        String oldTerm = getUserBillingPeriod(zuId, req);
        // profile[3] holds the new pay term.
        String newTerm = (String) profile[3];
        String desc = "Payperiod updated from " + oldTerm + " to " + newTerm;
        // A same term, ignoring case, returns a message instead of throwing, and nothing is
        // written.
        if (oldTerm.equalsIgnoreCase(newTerm)) {
            return "Pay period change failed, as it is same as existing pay term";
        }
        String profileUpdQry = SQLQueryAPI.getSQLString("ZDBUpdateUserPlanPayPeriod",
                new Object[][]{
                    {"SUBSCRIPTION", newTerm}, {"ZUID", zuId}
                });
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId, req);
        SQLQueryAPI.executeUpdate(profileUpdQry, new RptSQLAdapter(zsoId.toString()));
        // Audited against the user's current plan and profile id.
        userPlanChangeAudit(zuId, desc, req);
// Marking the PaymentConfig as modified here as Payterm alone is changed.
        ZDBPaymentCache.setPlanConfigModified(zuId);
        return desc;
    }


    public static void resetDwngrdSmryVisibility(Long zuId, boolean showDlg) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String resetQry = SQLQueryAPI.getSQLString("ZDBResetDGSmryDlgVisibility", new Object[][]{{"ZUID", zuId}, {"SHOW", showDlg}});
        SQLQueryAPI.executeUpdate(resetQry, new RptSQLAdapter(zsoId.toString()));
    }

    public static void userPlanChangeAudit(Long zuId, String desc, ZDBRequest req) throws Exception {
        // Logged as neither a purchase nor a trial.
        userPlanChangeAudit(getUserPlanId(zuId, req), getUserProfileId(zuId, req), false, false, desc, zuId);
    }

    public static void userPlanChangeAudit(Long planId, String profileId, boolean isPurchase, boolean isTrial, String desc, Long zuId) throws Exception {
        // The audit id is taken from the sequence before the row is inserted.
        long auditId = ZDBMetaDataUtil.getNextSeqGenValue("ZDBUserPurchaseHistory.AUDITID");
        String auditQry = SQLQueryAPI.getSQLString("ZDBUserPlanAudit",
                new Object[][]{
                    {"AUDITID", auditId}, {"PLANID", planId}, {"PROFILEID", profileId},
                    {"DATE", System.currentTimeMillis()}, {"ISPURCHASE", isPurchase}, {"ISTRIAL", isTrial},
                    {"DESCRIPTION", desc}, {"USER_ZUID", zuId}
                });
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        SQLQueryAPI.executeUpdate(auditQry, new RptSQLAdapter(zsoId.toString()));
    }

    /**
     * Returns the query tables owned by the user, read from the user's service org.
     */
    public static ArrayList<Object[]> queryTableListForUser(Long zuId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String deActivationQuery = SQLQueryAPI.getSQLString("ZDBQTListForUserID",
                new Object[][]{
                    {"OWNER_ZUID", zuId}
                });
        ArrayList<Object[]> queryTableList = SQLQueryAPI.getAsListOfArray(deActivationQuery, new RptSQLAdapter(zsoId.toString()));
        return queryTableList;
    }
}
