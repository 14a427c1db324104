package com.adventnet.zoho.payments;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.backup.ZDBBackupUtil;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.home.ZDBHomeController;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.notification.ZRNotificationAction;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.rebrand.ZDBRebrandUtil;
import com.adventnet.zoho.db.redis.RedisStats;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBPublicPermissionsController;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ConnectorPricing;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZDBPaymentAPI implements ZDBPricingConstants, ZDBPaymentErrorCodes, ZDBSecurityConstants, ConnectorConstants, ZDBIntegConstants, SQLQueryColConstants, ZDBMetaDataConstants, ZRSalesCRMProperties
{
	/** Getting logger for ZDBPaymentAPI class. */
    private static Logger logger = Logger.getLogger(ZDBPaymentAPI.class.getName());

	private static final String[] EXCLUDE_USERS_APP_PROPS = new String[] {"zdb.error.namespace", "SHAREINFONAMESPACE", "COLDBNAMESPACE", "zdb.sdpmsp.namespace", "zdb.sdp.namespace", "zdb.scp.namespace","zdb.sampledb.namespace"};

    /**
     * Same as the full overload with isExtendTrial false.
     */
    public static void initUserPlanConfig(final long planId, final boolean isTrial, final ZDBRequest req, final Long zuId)throws Exception
    {
        initUserPlanConfig(planId, isTrial, req, zuId, false);
    }

    /**
     * Trial registration or plan change, the owner user record and the new-user prop are all
     * written inside one transaction.
     */
    public static void initUserPlanConfig(final long planId, final boolean isTrial, final ZDBRequest req, final Long zuId,final boolean isExtendTrial)throws Exception
    {
        ZDBPackageAccessUtil.InvokeInsideTransaction exeCode = new ZDBPackageAccessUtil.InvokeInsideTransaction(){
            @Override
            public boolean executeCode(Object callBackData) throws Exception
            {
                // Without a request, a dummy request is used and the call never counts as a first
                // sign-in.
                ZDBRequest zdbReq = (req != null) ? req : ZDBPaymentUtil.getDummyRequest();
                boolean isFirstSignIn = (req == null) ? false : ZDBHomeController.isFirstSignIn(req);
                if (isFirstSignIn) {
                    RedisStats.storeFirstSignIn(req, zuId);
                }
                // Plans at index 0 and 7 skip the trial path and get a direct plan change even
                // when isTrial is set.
                if(isTrial && planId != ZDBPaymentCache.getPlanId(0) && planId != ZDBPaymentCache.getPlanId(7)) {
                	Long trialPlan = ZDBPaymentCache.getTrialPlanId(planId);
                	// The plan at index 6 has its trial applied at once. Other plans only record
                	// {zuId, trialPlan, isExtendTrial} on the request.
                	if(planId == ZDBPaymentCache.getPlanId(6)) {
                		ZDBStoreActions.MSPTrialPlanForUser(zuId, trialPlan, zdbReq, null, true);
                    } else {
                    	Object[] trialInfo = new Object[3];
                    	trialInfo[0] = zuId;
                    	trialInfo[1] = trialPlan;
                    	trialInfo[2] = isExtendTrial;
                    	/** Register the trial plan on the request */
                    	zdbReq.setAttribute("NEW_TRIAL_INFO", trialInfo);   
                    }
                    zdbReq.setAttribute("CANENABLETRIAL", true);
                } else {
                    // The plan change is run as a first sign-in, so the current plan is treated as
                    // 0.
                    planChange(planId, null, false, null, zdbReq, true, zuId);
                }
                ArrayList ownerMailId = new ArrayList();
                ownerMailId.add(ZDBZIDUtil.getEmailIdFromZUID(zuId.longValue(), zdbReq, false));
                if (ZDBUtil.IS_ONPREMISE_BUILD)
                {
                    zdbReq.setAttribute("onLogin", "true");
                }
                final String zdbAction = zdbReq.getParameter("ZDBACTION");
                String domainId = null;
                // domainId is the account's ZAID only for a plugin domain. Any lookup failure
                // leaves it null so setup still continues.
                try {
                 final String zaid = ZDBZIDUtil.getIamUser(zuId).getZaid();
                 if(ZDBDomainAPI.getDomainMapFromZAID(zaid).isPluginDomain()) {
                	domainId = zaid;
                 }
				} catch (Exception e) {
					domainId = null;
				}
                ZDBPaymentAPI.addNewUser(ownerMailId, true, true, zdbReq, zuId,true, zdbAction,domainId, null,  null,  null);
                ZDBUserProps.updateUserProp("zdb.api.pricing.newuser", "true", zuId, zdbReq);
                return true;
            }
        };
        ZDBPackageAccessUtil.invokeInTransaction(exeCode, null);
    }

    public static void planChange(Long targetPlanId,Object[] billingDetails, boolean isTrial,
            ArrayList<Object[]> addOnDetails, ZDBRequest req, boolean isFirstSignIn, Long zuId)throws Exception
    {
        Object threadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
        try {
            req.setAttribute("isPlanChange", true);
            Long soId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId,req);
            APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(soId.toString());
            Row targetPlanRow = ZDBPaymentCache.getZDBPlanDetails(targetPlanId);
            boolean isPurchase = true;
            boolean showMgeQTTab = false;
            String userProfileId = "-1";
            Object billingDate = TemplateAPI.NULL_OBJECT;
            Object subscription = TemplateAPI.NULL_OBJECT;
            // On first sign-in the current plan is taken as 0 and not looked up. Because of this,
            // the free-plan cleanup below is skipped and no ConnectorPricing entry is recorded.
            Long userPlanId = (isFirstSignIn) ? 0L : getUserPlanId(zuId, req);
            long freePlan = ZDBPaymentCache.getPlanId(0);
            String desc = "";
            int userPlanIdx = getPlanIdIndex(userPlanId);
            int targetPlanIdx = getPlanIdIndex(targetPlanId);
            ArrayList<ConnectorPricing> cp = new ArrayList<>();
            boolean isDowngrade = false;
            // Downgrade is decided by plan position in the plan index order, not by plan id.
            if(userPlanIdx > targetPlanIdx) {
                isDowngrade = true;
            }
            long allowedRowCount = (long) targetPlanRow.get(4);
            Object[] userBonusDetails = ZDBPaymentCache.getBetaBonusDetails(zuId);
            if (userBonusDetails != null && userBonusDetails.length > 0)
            {
                long bonusRowCount = ZDBPaymentUtil.getLongValueFromArray(userBonusDetails, 2);
                long betaRowCount = (long) userBonusDetails[1];
                // The allowance is the larger of the plan limit and beta plus bonus rows. Example:
                // plan 1,000,000, beta 500,000, bonus 700,000 gives 1,200,000.
                if (allowedRowCount < (betaRowCount+bonusRowCount))
                {
                    allowedRowCount = betaRowCount+bonusRowCount;
                }
            }
            // billingDetails holds the description at [0] and the profile id at [1]. The optional
            // bill date at [2] and subscription at [3] stay NULL_OBJECT when absent or null.
            if(billingDetails != null)
            {
                userProfileId = (String) billingDetails[1];
                desc = (String)billingDetails[0];
                if(billingDetails.length>2 && billingDetails[2] != null) {
                    billingDate = (String)billingDetails[2];
                }
                if(billingDetails.length>3 && billingDetails[3] != null) {
                    subscription = billingDetails[3];
                }
            }
            int allowedQtCount = (int) targetPlanRow.get(6);

            // An existing user moving to the free plan loses all public views. The
            // manage-query-table page is flagged when their current query tables exceed the free
            // allowance.
            if(userPlanId != 0L && (targetPlanId == freePlan)) {
                ZDBPublicPermissionsController.removeAllPublicViews(req);
                int currentQTCount = (int) ZDBPaymentAPI.getExistingUserDBDetails(1, zuId);
                if (currentQTCount > allowedQtCount)
                {
                    showMgeQTTab = true;
                }
            }
            Boolean pvtLink = (Boolean) targetPlanRow.get(18);
            Boolean reBrand = (Boolean) targetPlanRow.get(9);

            // Moving from plan index 2 to plan index 13 keeps private links and rebranding if the
            // user already has them, even when the target plan row disables them.
            if(userPlanId == ZDBPaymentCache.getPlanId(2) &&
                    targetPlanId == ZDBPaymentCache.getPlanId(13)) {
                pvtLink = ZDBSecurityAPI.isUserHavePrivateLinks(zuId) ? true : pvtLink;
                reBrand = ZDBSecurityAPI.isLogoRebrandedUser(zuId) ? true : reBrand;
            }
            Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId,req);
            // Same plan on a non-trial account only updates profile, subscription and bill date,
            // and only when one of them differs. Plan limits are not rewritten. A subscription or
            // bill date left as NULL_OBJECT is not compared.
            if (targetPlanId.longValue() == userPlanId.longValue() && !ZDBTrialUser.isTrialUser(zuId, req)) {
                if(!getUserProfileId(zuId, req).equalsIgnoreCase(userProfileId) ||
                        (!subscription.equals(TemplateAPI.NULL_OBJECT) && !getUserBillingPeriod(zuId, req).equalsIgnoreCase((String)subscription)) ||
                        (!billingDate.equals(TemplateAPI.NULL_OBJECT) && !getUserBillingDate(zuId, req).equalsIgnoreCase((String)billingDate)))
                {
                    String query = SQLQueryAPI.getSQLString("ZDBUpdateUserProfile",new Object[][]{
                        {"SUBSCRIPTION" , subscription},{"NEXTBILLDATE" , billingDate},{"PROFILEID" , userProfileId},{"ZUID" , zuId }});
                    SQLQueryAPI.executeUpdate(query, new RptSQLAdapter(zsoId.toString()));
                    userPlanChangeAudit(targetPlanId, userProfileId, isPurchase, isTrial, desc, zuId);
                }
            }
            else
            {
                String userPlanLimitQuery = SQLQueryAPI.getSQLString("ZDBModifyUserPlan",new Object[][]{
                    {"PLANID" , targetPlanId},{"PROFILEID" , userProfileId},{"DBCOUNT" , (Integer) targetPlanRow.get(3)},{"ROWCOUNT" , allowedRowCount},{"USRCOUNT" , (Integer) targetPlanRow.get(5)},
                    {"QTCOUNT" , allowedQtCount},{"SCHIMPORT" , (Integer) targetPlanRow.get(7)},{"DBOWNER" , (Boolean) targetPlanRow.get(8)},{"REBRAND" , reBrand},{"BACKUP" , (Boolean) targetPlanRow.get(10)},
                    {"NEXTBILLDATE" , billingDate },{"SUBSCRIPTION" , subscription},{"SHOWMGEQTPAGE" , showMgeQTTab},{"USER_ZUID",zuId},
                    {"API_UNITS",(Integer) targetPlanRow.get(13)},{"API_FREQ_LIMITS",(Integer) targetPlanRow.get("API_FREQ_LIMITS")}, {"MAILSCHCOUNT", (Integer) targetPlanRow.get(15)},
                    {"REPORTSCOUNT", (Integer) targetPlanRow.get(16)}, {"DBGROUP", (Boolean) targetPlanRow.get(17)}, {"PVTLINK", pvtLink}, {"SLIDESHOW", (Boolean) targetPlanRow.get(19)},
                    {"ZSOID", ZDBServiceOrgAPI.getIfZsoIdExist(zuId)}, {"LIVECHAT", (Boolean) targetPlanRow.get(20)}, { "IMPORT_FROM_EMAIL", (Boolean) targetPlanRow.get(21)}, { "AUDITLOG", (Boolean) targetPlanRow.get(22)}, {"ALERTSCHCOUNT", (Integer) targetPlanRow.get(23)},{"SNAPSHOTSCHCOUNT", (Integer) targetPlanRow.get(24)} },true);
                SQLQueryAPI.executeUpdate(userPlanLimitQuery, new RptSQLAdapter(zsoId.toString()));
                logger.log(Level.INFO, "ZDBPaymentAPI.planChange - Plan change query updated successfully");
                // Trial and free-plan changes are audited as non-purchases.
                if(isTrial || (targetPlanId == freePlan)) {
                    isPurchase = false;
                }
                // Every query table is reactivated on a move to a non-free plan. Tables beyond the
                // new allowance are deactivated again later in deactivateAdditionalFeatures.
                if(userPlanId != null && !(targetPlanId == freePlan)) {
                    activateAllQueryTables(zuId);
                }
                userPlanChangeAudit(targetPlanId, userProfileId, isPurchase, isTrial, desc, zuId);
            }

            if(isZohoOnePaidPlanUserAddonCountPresent(addOnDetails) && Boolean.parseBoolean(ZDBGlobalSettings.get("zohoone.rowscount.per.userupdate.allow", "true"))){
                /** ZohoOne paid users: allowed rows grow with the purchased user count, up to a configured maximum. **/
                long newUsercntAddon = getZohoOneUserAddonCount(addOnDetails);
                HashMap existingAddOnPlanIdMap = getUserAddOnPlanIdMap(zuId, req);
                long existingQty = 0;
                if(existingAddOnPlanIdMap != null && existingAddOnPlanIdMap.containsKey(3331L)) {
                    UserAddOnConfig addOnConfig = (UserAddOnConfig) existingAddOnPlanIdMap.get(3331L);
                    existingQty = addOnConfig.quantity;
                }
                // The row allowance is rewritten only when the user add-on quantity differs from
                // the one already stored under add-on 3331.
                if(newUsercntAddon != existingQty){
                    // Rows grow by the total purchased user count, not by the change in it, on top
                    // of the bonus-adjusted plan allowance, then are capped. Example with
                    // defaults: 1,000,000 + 20 × 100,000 = 3,000,000; with 600 users it would be
                    // 61,000,000, capped to 50,000,000.
                    allowedRowCount += newUsercntAddon * Long.parseLong(ZDBGlobalSettings.get("zohoone.rowscount.per.user", "100000"));
                    long maxRowAllow = Long.valueOf(ZDBGlobalSettings.get("zohoone.max.rowscount.allow", "50000000"));
                    allowedRowCount = allowedRowCount > maxRowAllow ? maxRowAllow : allowedRowCount;
                    SQLQueryAPI.executeUpdate("ZRUpdateRowsForUserPlan",new Object[][]{
                            {"NEW_ALLOWED_ROWS" , allowedRowCount},{"USER_ZUID",zuId}
                    }, new RptSQLAdapter(zsoId.toString()));
                    logger.log(Level.INFO, "Rows count modified for ZohoOne Paid User. TotalRowCount : "+allowedRowCount+" UserCount : "+newUsercntAddon);
                }
            }

            // Null add-on details become an empty list before the add-on handlers run.
            addOnDetails = addOnDetails == null ? new ArrayList<>() : addOnDetails;
            handlePaidPlanAddOns(targetPlanId, addOnDetails, zuId);
            if(!isFirstSignIn) {
                String fromPlanName = ZDBPaymentCache.getPlanName(userPlanId);
                String toPlanName = ZDBPaymentCache.getPlanName(targetPlanId);
                req.setAttribute("FROMPLAN", fromPlanName);
                req.setAttribute("TOPLAN", toPlanName);
                ConnectorPricing connPri = new ConnectorPricing(req, zuId, fromPlanName, toPlanName, isDowngrade, false, userProfileId, targetPlanId);
                cp.add(connPri);
            }
            logger.log(Level.INFO, "ZDBPaymentAPI.planChange - before addon modifications");
            // Add-ons are processed as paid only for a non-free, non-trial target.
            processAddOnChange(userProfileId, req, addOnDetails, zuId, targetPlanId != freePlan && !isTrial, cp);
            ConnectorPricing.storeInUserNamespace(zuId, cp);
            // The cached plan details are refreshed before the deactivation steps below check the
            // user's allowances.
            ZDBPaymentCache.refreshUserPlanDetails(zuId);
            logger.log(Level.INFO, "ZDBPaymentAPI.planChange - after addon modifications");
            deactivateAdditionalFeatures(req, zuId);
            deleteOrRestoreLiveConnectDBViews(req, zuId);
            ZDBPaymentCache.setPlanConfigModified(zuId);
            // A free target with an invalid profile id takes a paid add-on profile id from the
            // trial, if there is one.
            if((targetPlanId == freePlan) && !isValidProfileId(userProfileId)){
                String newProfileId = getPaidAddOnProfileIDForTrialUserIfAny(zuId,userProfileId, req);
                String profileUpdQry = SQLQueryAPI.getSQLString("ZDBUpdateUserProfileId",new Object[][]{
                    {"PROFILEID" , newProfileId },{"ZUID" , zuId }});
                SQLQueryAPI.executeUpdate(profileUpdQry, new RptSQLAdapter(zsoId.toString()));
            }

            // The Redis downgrade stat is stored only for non-trial downgrades that land on the
            // free plan's index.
            if (ZDBGeneralUtil.canUseRedis() && isDowngrade && !isTrial && targetPlanIdx == getPlanIdIndex(freePlan)) {
                RedisStats.storeDowngrade(zuId);
            }
            APIFactoryProvider.getFeatureTrakerAPI().addTrackingInfoForDummyInternalCalls("PLAN_CHANGE", req, soId, zuId);
        }
        finally {
            APIFactoryProvider.getThreadLocalAPI().setThreadLocal(threadLocal);   
        }
    }

    /**
     * Trims features that the new plan no longer allows and reports how many items were
     * deactivated.
     */
    private static void deactivateAdditionalFeatures(ZDBRequest req, Long zuId) throws Exception {
        if(!isMutipleDBOwnersAllowed(zuId, false, req))
        {
            deActivateMultipleDBOwners(req, zuId);
        }
        if(!getBackUpStatus(zuId, req))
        {
            ZDBBackupUtil.removeDataBackupForUser(zuId);
        }
        int deActUsers = deActivateAdditionalUsersForAPlanChange(req, zuId);
        int deActMailSch = deActivateAdditionalMailSchForAPlanChange(req, zuId);
        // Each stored count is refreshed right after its deactivation so it reflects the trimmed
        // state.
        ZRResource.updateSchMailCount(zuId);
        int deActQts = deActivateAdditionalQueryTables(req, zuId);
        ZRResource.updateUserQTCount(zuId);
        int deActSch = 0;
        // Scheduled imports are trimmed only when the allowance is not exactly 100000.
        if(getAllowedNoOfScheduledImports(zuId, req) != 100000)
        {
            deActSch = deActivateAdditionalScheduledImports(req, zuId);
        }
        if(!isRebrandAllowed(zuId, false, req))
        {
            ZDBRebrandUtil.removeRebrandInfoForUser(zuId);
        }
        if(!isDBGroupSharingAllowed(false, req, zuId, 2)) {
            ZDBSecurityAPI.removeAllGroupPermissionsInAccount(zuId, req);
        }
        if(isFreePlan(zuId, req)) {
            ZRNotificationAction.deleteAllNotifications(zuId);
        }
        int deActAlertSch = deActivateAdditionalAlertSchForAPlanChange(req, zuId);
        ZRResource.updateAlertSchCount(zuId);
        
        int deActSnapshotSch = deActivateAdditionalSnapshotSchForAPlanChange(req, zuId);
        ZRResource.updateSnapshotSchCount(zuId);
        // Order: query tables, users, scheduled imports, mail schedules, zuId, alert schedules,
        // snapshot schedules.
        Object[] deActFeatures = {deActQts, deActUsers, deActSch, deActMailSch, zuId, deActAlertSch, deActSnapshotSch};
        trackDeActFeatures(deActFeatures);
    }

    /**
     * Runs on every plan change. Live-connect views are restored when the plan allows live connect
     * and deleted otherwise.
     */
    private static void deleteOrRestoreLiveConnectDBViews(ZDBRequest req, Long zuId) throws Exception {
        boolean isLiveConnectAllowed         = RemoteDBAPI.canShowLiveConnect(zuId, req);
        if(isLiveConnectAllowed)
        {
            RemoteDBAPI.restoreLiveConnectDBViews(zuId, req);                    
        }
        else
        {
            RemoteDBAPI.deleteLiveConnectDBViews(zuId, req);
        }

    }
}
