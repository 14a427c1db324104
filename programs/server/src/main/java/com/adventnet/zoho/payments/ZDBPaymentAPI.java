/*
 * Changes a user's plan, add-ons and pay term, manages the users an owner shares with, and answers
 * plan-limit questions for the rest of the server. A plan change runs through planChange. It
 * writes the target plan's limits with SQL templates run in the user's org space, puts the
 * paid-plan connectors in the cart, and reconciles add-ons through processAddOnChange. It then
 * reloads the cached config and switches off whatever the new limits no longer cover in
 * deactivateAdditionalFeatures. Limit checks and accessors read the cached UserPlanConfig from
 * ZDBPaymentCache and current usage from getExistingUserDBDetails, so writers such as planChange,
 * changePayPeriod, addNewUser and deleteUsers mark that config modified afterwards. Shared-user
 * methods also keep the shared-user count in ZRResource in step with the rows they insert, toggle
 * or delete.
 */
package com.adventnet.zoho.payments;
import com.adventnet.iam.IAMException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.backup.ZDBBackupUtil;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.copydb.ZDBCopyDBOptions;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.domain.ZRClientPortalAPI;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.home.ZDBHomeController;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ZDBImportSchedule;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.notification.ZRNotificationAction;
import com.adventnet.zoho.db.notification.ZRResourceNotification;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.rebrand.ZDBRebrandUtil;
import com.adventnet.zoho.db.redis.RedisStats;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBContactsAPI;
import com.adventnet.zoho.db.security.ZDBPublicPermissionsController;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRDBUserUtil;
import com.adventnet.zoho.db.security.ZRDefaultUserHandler;
import com.adventnet.zoho.db.snapshot.ZRSnapshotUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.db.zserviceinteg.ZServiceIntegUtil;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.db.zohoone.ZohoBundleHandlerUtil;
import com.zoho.db.zohoone.ZohoOneHandlerUtil;
import com.zoho.db.zohoone.ZohoSuiteHandlerUtil;
import com.zoho.reports.alert.AlertUtil;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.auditlog.ZRAuditRule;
import com.zoho.reports.connector.ConnectorCommonInfo;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ConnectorPricing;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.ZRConnectorFactory;
import com.zoho.reports.connector.servicenow.SNowDBInfo;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.plugin.PluginActions;
import com.zoho.sas.container.AppResources;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;

/**
 * Plan, add-on and pay period changes for users.
 *
 * Plan-limit checks. Each isNew*Allowed method allows a change only while the plan allowance is at
 * least the current usage plus the requested amount, so landing exactly on the limit is still
 * allowed.
 *
 * This class provides APIs to check plan restrictions for a user
 *
 * Static accessors for a user's plan limits and add-ons. Most read the cached UserPlanConfig for
 * the zuId and return one field from it.
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class ZDBPaymentAPI implements ZDBPricingConstants, ZDBPaymentErrorCodes, ZDBSecurityConstants, ConnectorConstants, ZDBIntegConstants, SQLQueryColConstants, ZDBMetaDataConstants, ZRSalesCRMProperties
{
	/** Getting logger for ZDBPaymentAPI class. */
    private static Logger logger = Logger.getLogger(ZDBPaymentAPI.class.getName());

	// Each entry names an application property. When the property is set to a non-empty value,
	// that value is parsed as a ZUID, and isNewRowAllowed lets that user add rows with no count
	// check. An unset or empty property is skipped. A set value that is not a number makes
	// Long.parseLong throw.
	private static final String[] EXCLUDE_USERS_APP_PROPS = new String[] {"zdb.error.namespace", "SHAREINFONAMESPACE", "COLDBNAMESPACE", "zdb.sdpmsp.namespace", "zdb.sdp.namespace", "zdb.scp.namespace","zdb.sampledb.namespace"};

    // Same as the five-argument form, with isExtendTrial false.
    public static void initUserPlanConfig(final long planId, final boolean isTrial, final ZDBRequest req, final Long zuId)throws Exception
    {
        initUserPlanConfig(planId, isTrial, req, zuId, false);
    }

    // Sets up a new user's plan and adds the owner as a shared user of their own account. The
    // steps run in the callback handed to ZDBPackageAccessUtil.invokeInTransaction, in this order:
    // pick the trial or the plan, add the owner, then set the new-user prop. A null req is
    // allowed.
    public static void initUserPlanConfig(final long planId, final boolean isTrial, final ZDBRequest req, final Long zuId,final boolean isExtendTrial)throws Exception
    {
        ZDBPackageAccessUtil.InvokeInsideTransaction exeCode = new ZDBPackageAccessUtil.InvokeInsideTransaction(){
            @Override
            public boolean executeCode(Object callBackData) throws Exception
            {
                // Callers with no request get a dummy one from ZDBPaymentUtil, so the attribute
                // and parameter calls below work in both cases.
                ZDBRequest zdbReq = (req != null) ? req : ZDBPaymentUtil.getDummyRequest();
                // A dummy request never counts as a first sign-in; only a real request is asked.
                boolean isFirstSignIn = (req == null) ? false : ZDBHomeController.isFirstSignIn(req);
                if (isFirstSignIn) {
                    RedisStats.storeFirstSignIn(req, zuId);
                }
                // A trial is set up only for plans other than the free plan, getPlanId(0), and
                // plan 7. A trial request for either of those falls through to the else branch and
                // applies the plan directly with planChange.
                if(isTrial && planId != ZDBPaymentCache.getPlanId(0) && planId != ZDBPaymentCache.getPlanId(7)) {
                	Long trialPlan = ZDBPaymentCache.getTrialPlanId(planId);
                	// Plan 6 gets its trial at once from ZDBStoreActions.MSPTrialPlanForUser.
                	// Every other plan only leaves {zuId, trial plan id, isExtendTrial} on the
                	// request as NEW_TRIAL_INFO.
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
                    // CANENABLETRIAL is set for both trial branches, but not when the plan is
                    // applied directly.
                    zdbReq.setAttribute("CANENABLETRIAL", true);
                } else {
                    // isFirstSignIn is passed as true here, so planChange treats the current plan
                    // as 0. It also adds no from/to connector pricing entry for the move.
                    planChange(planId, null, false, null, zdbReq, true, zuId);
                }
                ArrayList ownerMailId = new ArrayList();
                // The owner's primary email is the only entry in the list handed to addNewUser
                // below.
                ownerMailId.add(ZDBZIDUtil.getEmailIdFromZUID(zuId.longValue(), zdbReq, false));
                if (ZDBUtil.IS_ONPREMISE_BUILD)
                {
                    zdbReq.setAttribute("onLogin", "true");
                }
                final String zdbAction = zdbReq.getParameter("ZDBACTION");
                String domainId = null;
                // The domain id is the user's zaid only when that zaid maps to a plugin domain. If
                // any lookup in the try block throws, domainId stays null and the owner is added
                // under the default zaid -1.
                try {
                 final String zaid = ZDBZIDUtil.getIamUser(zuId).getZaid();
                 if(ZDBDomainAPI.getDomainMapFromZAID(zaid).isPluginDomain()) {
                	domainId = zaid;
                 }
				} catch (Exception e) {
					domainId = null;
				}
                // The owner is added with addInactiveUser, throwException and isDBOwner all true.
                // ZDBACTION is forwarded, so an ADDNEWUSER or ADDDBUSER action would also trigger
                // an invitation mail.
                ZDBPaymentAPI.addNewUser(ownerMailId, true, true, zdbReq, zuId,true, zdbAction,domainId, null,  null,  null);
                // The new-user prop is written only after the owner row is in place.
                ZDBUserProps.updateUserProp("zdb.api.pricing.newuser", "true", zuId, zdbReq);
                return true;
            }
        };
        ZDBPackageAccessUtil.invokeInTransaction(exeCode, null);
    }

    // Moves a user to targetPlanId. billingDetails is read as {description, profile id, next bill
    // date, subscription}; the last two are optional and the array may be null. addOnDetails
    // entries are read as {addOnPlanId, total quantity}. For the whole call the thread-local
    // domain is switched to the user's org, and the finally block restores it even if a step
    // throws.
    public static void planChange(Long targetPlanId,Object[] billingDetails, boolean isTrial,
            ArrayList<Object[]> addOnDetails, ZDBRequest req, boolean isFirstSignIn, Long zuId)throws Exception
    {
        // The caller's thread-local is saved first, so the finally block can put it back after the
        // org-specific one is set.
        Object threadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
        try {
            // processAddOnChange reads isPlanChange and then leaves connector add-ons out of its
            // audit rows.
            req.setAttribute("isPlanChange", true);
            Long soId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId,req);
            APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(soId.toString());
            Row targetPlanRow = ZDBPaymentCache.getZDBPlanDetails(targetPlanId);
            boolean isPurchase = true;
            boolean showMgeQTTab = false;
            String userProfileId = "-1";
            Object billingDate = TemplateAPI.NULL_OBJECT;
            Object subscription = TemplateAPI.NULL_OBJECT;
            // With no current plan on first sign-in, 0 stands for the user's plan. getPlanIdIndex
            // then returns 1 for it, unless 0 is in the plan list.
            Long userPlanId = (isFirstSignIn) ? 0L : getUserPlanId(zuId, req);
            long freePlan = ZDBPaymentCache.getPlanId(0);
            String desc = "";
            int userPlanIdx = getPlanIdIndex(userPlanId);
            int targetPlanIdx = getPlanIdIndex(targetPlanId);
            ArrayList<ConnectorPricing> cp = new ArrayList<>();
            boolean isDowngrade = false;
            // A downgrade is judged by position in ZDBPaymentCache.planIds, not by id value or
            // price. For example, a move from position 4 to position 2 counts as a downgrade.
            if(userPlanIdx > targetPlanIdx) {
                isDowngrade = true;
            }
            // The plan row is read by column position throughout this method: 3 workspaces, 4
            // rows, 5 users, 6 query tables, and so on up to 24. The positions must match the row
            // ZDBPaymentCache.getZDBPlanDetails returns.
            long allowedRowCount = (long) targetPlanRow.get(4);
            // A beta or bonus grant can raise the row allowance but never lower it. With a plan
            // allowance of 1,000,000, beta rows of 500,000 and bonus rows of 800,000, the
            // allowance becomes 1,300,000.
            Object[] userBonusDetails = ZDBPaymentCache.getBetaBonusDetails(zuId);
            if (userBonusDetails != null && userBonusDetails.length > 0)
            {
                long bonusRowCount = ZDBPaymentUtil.getLongValueFromArray(userBonusDetails, 2);
                long betaRowCount = (long) userBonusDetails[1];
                if (allowedRowCount < (betaRowCount+bonusRowCount))
                {
                    allowedRowCount = betaRowCount+bonusRowCount;
                }
            }
            // Without billing details the profile id stays -1, and the bill date and subscription
            // stay NULL_OBJECT. Those values go into the SQL templates as they are.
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

            // Only a move from an existing plan to the free plan removes public views. It also
            // flags the manage-query-table page when current query tables exceed the free
            // allowance, for example 8 tables against an allowance of 5.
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

            // On a move from plan 2 to plan 13, a user who already uses private links or
            // rebranding keeps them, even when plan 13's row has them off.
            if(userPlanId == ZDBPaymentCache.getPlanId(2) &&
                    targetPlanId == ZDBPaymentCache.getPlanId(13)) {
                pvtLink = ZDBSecurityAPI.isUserHavePrivateLinks(zuId) ? true : pvtLink;
                reBrand = ZDBSecurityAPI.isLogoRebrandedUser(zuId) ? true : reBrand;
            }
            Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId,req);
            // Same plan and not on trial: the limits stay as they are. The profile, subscription
            // and bill date are rewritten only when at least one differs from the stored value. A
            // subscription or bill date that was not supplied (NULL_OBJECT) is not compared.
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
                // Otherwise the full limit set of the target plan is written over the user's plan
                // row. API_FREQ_LIMITS is the one value read by column name rather than position.
                String userPlanLimitQuery = SQLQueryAPI.getSQLString("ZDBModifyUserPlan",new Object[][]{
                    {"PLANID" , targetPlanId},{"PROFILEID" , userProfileId},{"DBCOUNT" , (Integer) targetPlanRow.get(3)},{"ROWCOUNT" , allowedRowCount},{"USRCOUNT" , (Integer) targetPlanRow.get(5)},
                    {"QTCOUNT" , allowedQtCount},{"SCHIMPORT" , (Integer) targetPlanRow.get(7)},{"DBOWNER" , (Boolean) targetPlanRow.get(8)},{"REBRAND" , reBrand},{"BACKUP" , (Boolean) targetPlanRow.get(10)},
                    {"NEXTBILLDATE" , billingDate },{"SUBSCRIPTION" , subscription},{"SHOWMGEQTPAGE" , showMgeQTTab},{"USER_ZUID",zuId},
                    {"API_UNITS",(Integer) targetPlanRow.get(13)},{"API_FREQ_LIMITS",(Integer) targetPlanRow.get("API_FREQ_LIMITS")}, {"MAILSCHCOUNT", (Integer) targetPlanRow.get(15)},
                    {"REPORTSCOUNT", (Integer) targetPlanRow.get(16)}, {"DBGROUP", (Boolean) targetPlanRow.get(17)}, {"PVTLINK", pvtLink}, {"SLIDESHOW", (Boolean) targetPlanRow.get(19)},
                    {"ZSOID", ZDBServiceOrgAPI.getIfZsoIdExist(zuId)}, {"LIVECHAT", (Boolean) targetPlanRow.get(20)}, { "IMPORT_FROM_EMAIL", (Boolean) targetPlanRow.get(21)}, { "AUDITLOG", (Boolean) targetPlanRow.get(22)}, {"ALERTSCHCOUNT", (Integer) targetPlanRow.get(23)},{"SNAPSHOTSCHCOUNT", (Integer) targetPlanRow.get(24)} },true);
                SQLQueryAPI.executeUpdate(userPlanLimitQuery, new RptSQLAdapter(zsoId.toString()));
                logger.log(Level.INFO, "ZDBPaymentAPI.planChange - Plan change query updated successfully");
                // The audit marks the move as a purchase unless it is a trial or a move to the
                // free plan.
                if(isTrial || (targetPlanId == freePlan)) {
                    isPurchase = false;
                }
                // Any move to a plan other than the free one re-enables all of the user's query
                // tables before the add-ons and deactivation run.
                if(userPlanId != null && !(targetPlanId == freePlan)) {
                    activateAllQueryTables(zuId);
                }
                userPlanChangeAudit(targetPlanId, userProfileId, isPurchase, isTrial, desc, zuId);
            }

            // The allowance for add-on 3331 is recomputed only when the cart carries it and the
            // zohoone.rowscount.per.userupdate.allow setting is not false. Nothing is written when
            // its quantity equals what the user already holds.
            if(isZohoOnePaidPlanUserAddonCountPresent(addOnDetails) && Boolean.parseBoolean(ZDBGlobalSettings.get("zohoone.rowscount.per.userupdate.allow", "true"))){
                /** ZohoOne paid users: allowed rows grow with the purchased user count, up to a configured maximum. **/
                long newUsercntAddon = getZohoOneUserAddonCount(addOnDetails);
                HashMap existingAddOnPlanIdMap = getUserAddOnPlanIdMap(zuId, req);
                long existingQty = 0;
                if(existingAddOnPlanIdMap != null && existingAddOnPlanIdMap.containsKey(3331L)) {
                    UserAddOnConfig addOnConfig = (UserAddOnConfig) existingAddOnPlanIdMap.get(3331L);
                    existingQty = addOnConfig.quantity;
                }
                if(newUsercntAddon != existingQty){
                    // Extra rows grow with the quantity and are then capped. With a base of
                    // 1,000,000, quantity 20 and the default 100000 per unit, the allowance
                    // becomes 3,000,000; the default cap of 50,000,000 clips any larger total. The
                    // base is the plan value after the bonus step, not the value stored by an
                    // earlier change.
                    allowedRowCount += newUsercntAddon * Long.parseLong(ZDBGlobalSettings.get("zohoone.rowscount.per.user", "100000"));
                    long maxRowAllow = Long.valueOf(ZDBGlobalSettings.get("zohoone.max.rowscount.allow", "50000000"));
                    allowedRowCount = allowedRowCount > maxRowAllow ? maxRowAllow : allowedRowCount;
                    SQLQueryAPI.executeUpdate("ZRUpdateRowsForUserPlan",new Object[][]{
                            {"NEW_ALLOWED_ROWS" , allowedRowCount},{"USER_ZUID",zuId}
                    }, new RptSQLAdapter(zsoId.toString()));
                    logger.log(Level.INFO, "Rows count modified for ZohoOne Paid User. TotalRowCount : "+allowedRowCount+" UserCount : "+newUsercntAddon);
                }
            }

            // handlePaidPlanAddOns adds to the list in place, so a null list is replaced with an
            // empty one first.
            addOnDetails = addOnDetails == null ? new ArrayList<>() : addOnDetails;
            handlePaidPlanAddOns(targetPlanId, addOnDetails, zuId);
            // The pricing entry for the plan move itself is added only when the user had a plan
            // before.
            if(!isFirstSignIn) {
                String fromPlanName = ZDBPaymentCache.getPlanName(userPlanId);
                String toPlanName = ZDBPaymentCache.getPlanName(targetPlanId);
                req.setAttribute("FROMPLAN", fromPlanName);
                req.setAttribute("TOPLAN", toPlanName);
                ConnectorPricing connPri = new ConnectorPricing(req, zuId, fromPlanName, toPlanName, isDowngrade, false, userProfileId, targetPlanId);
                cp.add(connPri);
            }
            logger.log(Level.INFO, "ZDBPaymentAPI.planChange - before addon modifications");
            // Add-ons are treated as paid only when the target is neither the free plan nor a
            // trial.
            processAddOnChange(userProfileId, req, addOnDetails, zuId, targetPlanId != freePlan && !isTrial, cp);
            ConnectorPricing.storeInUserNamespace(zuId, cp);
            // The cached config is reloaded before deactivateAdditionalFeatures, whose limit
            // checks all read through ZDBPaymentCache.getUserPlanLimits.
            ZDBPaymentCache.refreshUserPlanDetails(zuId);
            logger.log(Level.INFO, "ZDBPaymentAPI.planChange - after addon modifications");
            deactivateAdditionalFeatures(req, zuId);
            deleteOrRestoreLiveConnectDBViews(req, zuId);
            // The config is marked modified again after the deactivation steps, which change usage
            // counts and share rows.
            ZDBPaymentCache.setPlanConfigModified(zuId);
            // After a move to the free plan with a -1 or trial profile id, the plan row takes the
            // profile of an add-on bought under a real profile, if one exists. Otherwise the same
            // profile id is written back.
            if((targetPlanId == freePlan) && !isValidProfileId(userProfileId)){
                String newProfileId = getPaidAddOnProfileIDForTrialUserIfAny(zuId,userProfileId, req);
                String profileUpdQry = SQLQueryAPI.getSQLString("ZDBUpdateUserProfileId",new Object[][]{
                    {"PROFILEID" , newProfileId },{"ZUID" , zuId }});
                SQLQueryAPI.executeUpdate(profileUpdQry, new RptSQLAdapter(zsoId.toString()));
            }

            // Redis records a downgrade only for a non-trial move that lands on the free plan's
            // position.
            if (ZDBGeneralUtil.canUseRedis() && isDowngrade && !isTrial && targetPlanIdx == getPlanIdIndex(freePlan)) {
                RedisStats.storeDowngrade(zuId);
            }
            APIFactoryProvider.getFeatureTrakerAPI().addTrackingInfoForDummyInternalCalls("PLAN_CHANGE", req, soId, zuId);
        }
        finally {
            // Puts back the caller's thread-local domain, including when a step above threw.
            APIFactoryProvider.getThreadLocalAPI().setThreadLocal(threadLocal);   
        }
    }

    // Brings the account within the plan now in the cache. Features the plan lacks are removed,
    // and counted resources beyond their allowance are switched off. The per-kind counts then go
    // to trackDeActFeatures. The ZRResource counters are refreshed right after each deactivation,
    // so the following checks see current usage.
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
        ZRResource.updateSchMailCount(zuId);
        int deActQts = deActivateAdditionalQueryTables(req, zuId);
        ZRResource.updateUserQTCount(zuId);
        int deActSch = 0;
        // Only an allowance of exactly 100000 scheduled imports skips this step; any other value,
        // larger or smaller, runs it.
        if(getAllowedNoOfScheduledImports(zuId, req) != 100000)
        {
            deActSch = deActivateAdditionalScheduledImports(req, zuId);
        }
        if(!isRebrandAllowed(zuId, false, req))
        {
            ZDBRebrandUtil.removeRebrandInfoForUser(zuId);
        }
        // errType 2 only picks an error code. Since throwException is false, the call just returns
        // the flag.
        if(!isDBGroupSharingAllowed(false, req, zuId, 2)) {
            ZDBSecurityAPI.removeAllGroupPermissionsInAccount(zuId, req);
        }
        // Notifications are deleted only on the free plan, or for the -9753 org id that isFreePlan
        // also treats as free.
        if(isFreePlan(zuId, req)) {
            ZRNotificationAction.deleteAllNotifications(zuId);
        }
        int deActAlertSch = deActivateAdditionalAlertSchForAPlanChange(req, zuId);
        ZRResource.updateAlertSchCount(zuId);
        
        int deActSnapshotSch = deActivateAdditionalSnapshotSchForAPlanChange(req, zuId);
        ZRResource.updateSnapshotSchCount(zuId);
        // The order is fixed by trackDeActFeatures, which reads index 4 as the ZUID and the other
        // indexes as Integer counts.
        Object[] deActFeatures = {deActQts, deActUsers, deActSch, deActMailSch, zuId, deActAlertSch, deActSnapshotSch};
        trackDeActFeatures(deActFeatures);
    }

    // One call covers both directions: live connect views are restored when the plan allows live
    // connect and deleted when it does not.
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

    // Throws when a purchase would leave the user exactly where they are: same plan, same pay
    // term, and every cart add-on matching what the user holds. It returns normally as soon as one
    // cart entry counts as new. Entries are read as {addOnId, addOnPlanId, quantity}, unlike the
    // two-element carts used by processAddOnChange.
    public static void validateIfSamePlanAndAddOns(long zuId, long targetPlanId, ArrayList<Object[]> addOnDetails, ZDBRequest req, int payPeriod) throws Exception {
        Long userPlanId = getUserPlanId(zuId, req);

        /*If User's Current Plan with addons are same as target Plan and addon details:Send Error message*/
        // the old Basic plan (plan id 1) can't be a new target unless ENABLE_OLD_BASIC_PLAN is true
        if (!ENABLE_OLD_BASIC_PLAN.equalsIgnoreCase("true") && targetPlanId != userPlanId && (targetPlanId == ZDBPaymentCache.getPlanId(1))) {
            ZDBPaymentExceptionAPI.throwInvalidPlanId();
        }
        // Trial users, and users whose payPeriod differs from their current term, are never
        // stopped, whatever their plan or add-ons.
        if (!ZDBTrialUser.isTrialUser(zuId, req) && !isPayTermModified(zuId, req, payPeriod)) {
            // A user with plan 0 (no plan yet), or a different target plan, passes at once.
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
                        // On any target other than the free plan, the paid-plan connector add-ons
                        // never count as new. handlePaidPlanAddOns puts them in such carts anyway.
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
                // Reached when every cart entry matched the current state, or when the cart was
                // null.
                ZDBPaymentExceptionAPI.throwChooseDifferentPlan();
            } else {
                return;
            }

        }
    }

    // Compares the user's current term with PAYTERMS[payPeriod - 1], ignoring case. payPeriod must
    // lie between 1 and PAYTERMS.length, or the array index throws. For example, payPeriod 1
    // selects the first term.
    public static boolean isPayTermModified(long zuId, ZDBRequest req, int payPeriod) throws Exception {

        String currentPayterm = getUserBillingPeriod(zuId, req);
        String targetPayTerm = PAYTERMS[payPeriod - 1];

        if (targetPayTerm.equalsIgnoreCase(currentPayterm)) {
            return false;
        } else {
            return true;
        }
    }

    // Applies add-on changes outside a plan change. The user's org thread-local is set and
    // restored as in planChange. The plan does not move, so FROMPLAN and TOPLAN both hold the
    // current plan name.
    public static void processAddOnChange(String profileId, ZDBRequest req, ArrayList<Object[]> addOnDetails, Long zuId) throws Exception {
        Object threadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
        try {

            Long soId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId, req);
            APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(soId.toString());
            String fromPlanName = ZDBPaymentCache.getPlanName(getUserPlanId(zuId, req));
            String toPlanName = ZDBPaymentCache.getPlanName(getUserPlanId(zuId, req));
            req.setAttribute("FROMPLAN", fromPlanName);
            req.setAttribute("TOPLAN", toPlanName);

            ArrayList<ConnectorPricing> cp = new ArrayList<>();
            processAddOnChange(profileId, req, addOnDetails, zuId, profileId.startsWith(TRIAL_PROFILEID_PREFIX), cp);
            ConnectorPricing.storeInUserNamespace(zuId, cp);
        } finally {
            APIFactoryProvider.getThreadLocalAPI().setThreadLocal(threadLocal);
        }

    }

    // Compares each cart entry, read as {addOnPlanId, total quantity}, with the user's current
    // add-ons. Each entry is cancelled, bought or resized, or moved off a trial profile. Every
    // action adds a ConnectorPricing entry and usually an audit row. A second pass then adds one
    // more ConnectorPricing entry per distinct cart plan id, with its incoming and held
    // quantities. A null cart does nothing.
    public static void processAddOnChange(String userProfileId, ZDBRequest request, ArrayList<Object[]> custAddOnPurchaseList, Long zuId, boolean isTargetPaidPlan, ArrayList<ConnectorPricing> cpList) throws Exception {
        if (custAddOnPurchaseList == null) {
            return;
        }
        ArrayList addOnIdList = null;
        // The held add-on ids, not plan ids, decide below whether a zero quantity is a
        // cancellation.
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
            // addOnPlanId must be known to ZDBPaymentCache, since its row is read straight away:
            // the name is at column 3 and the add-on id at column 1.
            Row addOnDetails = ZDBPaymentCache.getZDBAddOnDetails(addOnPlanId);

            String addOnName = (String) addOnDetails.get(3);

            long addOnId = (Long) addOnDetails.get(1);

            if (addOnPlanIdMap != null && addOnPlanIdMap.containsKey(addOnPlanId)) {
                UserAddOnConfig addOnConfig = addOnPlanIdMap.get(addOnPlanId);
                existingQty = addOnConfig.quantity;
                addOnProfileId = addOnConfig.userProfileId;
            }
            // The held quantity is recorded before any continue, so the second pass covers every
            // cart entry, including ones that needed no action.
            addonVsExistingQty.put(addOnPlanId, existingQty);
            // Cancel: plan id 0 or quantity 0 for an add-on the user holds. exactQty is the
            // negative held amount; holding 5 shows as (-5) in the audit text.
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
                continue;
            }
            ConnectorPricing cp = new ConnectorPricing(request, zuId, addOnPlanId, fromPlan, toPlan, quantity, existingQty, addOnPlanIdMap, true, false, userProfileId);
            cpList.add(cp);
			// audit
            String reason = request.getParam("REASON", "");
            reason = (reason.equals("")) ? "" : "<BR><b>Reason :</b> " + reason + ". Updated by " + request.getEmailId();
            List<Long> connectorPlanIds = new ArrayList<>();
            // During a plan change, connector add-on plan ids are left out of the audit. At other
            // times every action is audited.
            boolean isPlanChange = request.getAttribute("isPlanChange") != null ? (Boolean)request.getAttribute("isPlanChange"): false;
            if(isPlanChange) { 
                Long[] connectorArr = ArrayUtils.toObject(ZDBPaymentCache.getConnectorZDBAddOnPlanIds());
                connectorPlanIds = Arrays.asList(connectorArr);
            }
            if (!connectorPlanIds.contains(addOnPlanId)){
                userPlanChangeAudit(addOnPlanId, userProfileId, isPurchase, false, opertn + addOnName + "(" + exactQty + ")" + reason, zuId);
            }
        }
        // Entries added here carry true in the flag that the per-action entries above leave false.
        for (Long pId : addonVsExistingQty.keySet()) {
            int incomingQty = addonVsIncomingQty.containsKey(pId) ? addonVsIncomingQty.get(pId) : 0;
            ConnectorPricing cp = new ConnectorPricing(request, zuId, pId, fromPlan, toPlan, incomingQty, addonVsExistingQty.get(pId), addOnPlanIdMap, true, true, userProfileId);
            cpList.add(cp);
        }

    }

    // Writes the user's add-on row for addOnPlanId with the total quantity. The add-on's own
    // resource amounts are read from its cached row by position. The cached user config is not
    // marked modified here.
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

    // Deletes the user's row for addOnPlanId through ZDBCancelUserAddOns, in the user's org space.
    private static void cancelAddOns(Long zuId, Long addOnPlanId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);

        String cancelUserAddOns = SQLQueryAPI.getSQLString("ZDBCancelUserAddOns",
                new Object[][]{
                    {"ZUID", zuId}, {"ADDONPLANID", addOnPlanId}
                });
        SQLQueryAPI.executeUpdate(cancelUserAddOns, new RptSQLAdapter(zsoId.toString()));
    }

    // Moves one add-on of the user to profileId, leaving its quantity and limits as they are.
    private static void updateAddOnProfileId(Long zuId, Long addOnPlanId, String profileId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);

        String sql = SQLQueryAPI.getSQLString("ZDBUpdateUserAddOnProfileID", new Object[][]{
                {"PROFILEID", profileId}, {"ZUID", zuId}, {"ADDONPLANID", addOnPlanId}
        });
        SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(zsoId.toString()));
    }

    // Moves every add-on row of the user to profileId in one update.
    public static void updateUserAddOnProfileId(Long zuId, String profileId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String sql = SQLQueryAPI.getSQLString("ZDBUpdateAllAddOnProfileId", new Object[][]{
                {"PROFILEID", profileId}, {"ZUID", zuId}
        });
        SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(zsoId.toString()));
    }

    // Looks up the user's org id first, then updates the plan row's profile id there.
    public static void updateUserPlanProfileId(Long zuId, String profileId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        updateUserPlanProfileId(zuId, zsoId, profileId);
    }

    // Same as above, for callers that already hold the org id.
    public static void updateUserPlanProfileId(Long zuId, Long zsoId, String profileId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBUpdateUserProfileId", new Object[][]{
                {"PROFILEID", profileId}, {"ZUID", zuId}
        });
        SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(zsoId.toString()));
    }

    // Makes sure each paid-plan connector add-on is in the cart exactly once with quantity 1,
    // replacing any entry the caller put in for it. The list is changed in place, and its entries
    // are read as {addOnPlanId, quantity}. The free plan and plan 7 get no connectors added.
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
            int i = 0;
            // Only the first matching entry is removed. The break right after remove also stops
            // the for-each from going on over a list it has just changed.
            for (Object[] userAddOn : addOnsInCart) {
                if (cnctrForPdPlan.longValue() == ((Long) userAddOn[0]).longValue()) {
                    addOnsInCart.remove(i);
                    break;
                }
                i++;
            }
            // For example, a cart holding {connector, 3} ends with {connector, 1} appended at its
            // end.
            Object[] updateAddOn = {cnctrForPdPlan, new Integer(1)};
            addOnsInCart.add(updateAddOn);
        }
    }

    // Compares by long value, so a Long from another source still matches an entry of
    // PAIDPLAN_CONNECTOR_ADDONS.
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

    // Stores the deactivation counts of one plan change. deAct must be {query tables, users,
    // scheduled imports, mail schedules, zuId, alert schedules, snapshot schedules}, with every
    // count an Integer; otherwise the casts throw.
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

    // Moves the user to the free plan and cancels add-ons by sending each one with quantity 0. On
    // trial expiry only add-ons held under the trial profile (userProfile[1]) are cancelled;
    // otherwise every add-on is. The trial state is cleared only on expiry. The payment mode is
    // always set to NONE, which updateUserPaymentMode stores as NULL.
    public static void downgradeToFreeEdition(Object[] userProfile, boolean isTrialExpiry, ZDBRequest request, Long zuId) throws Exception {
        ArrayList userAddOnPIDs = null;
        if (isTrialExpiry) {
            userAddOnPIDs = getUserAddOnHavingProfileID(zuId, request, (String) userProfile[1]);
        } else {
            userAddOnPIDs = getUserAddOnPlanIdList(zuId, request);
        }
        ArrayList<Object[]> addOnIds = new ArrayList<>();
        for (int i = 0; i < userAddOnPIDs.size(); i++) {
            // Each entry is {addOnPlanId, 0}, the shape processAddOnChange reads, so every listed
            // add-on is handled as a cancellation.
            Object[] objArr = {userAddOnPIDs.get(i), 0};
            addOnIds.add(objArr);
        }
        // isFirstSignIn is false here, so the current plan is read, and the move is priced and
        // audited from it.
        planChange(ZDBPaymentCache.getPlanId(0), userProfile, false, addOnIds, request, false, zuId);
        if (isTrialExpiry) {
            clearTrialForUser(zuId);
        }
        updateUserPaymentMode("NONE", zuId);
    }

    public static void clearTrialForUser(Long zuId) throws Exception {
        //mark the user's trial details as expired
        ZDBTrialUser.updateUserTrialStatus(zuId, 0);
        //Delete the trial extension user prop
        ZDBUserProps.deleteUserProps("sdp.trial.extended", zuId);
    }

    // Changes only the pay term; profile[3] holds the new term. A term equal to the current one,
    // ignoring case, is refused by returning a message rather than throwing, and nothing is
    // written. On success the returned text is also the audit description.
    public static String changePayPeriod(Long zuId, Object[] profile, ZDBRequest req) throws Exception {
        String oldTerm = getUserBillingPeriod(zuId, req);
        String newTerm = (String) profile[3];
        String desc = "Payperiod updated from " + oldTerm + " to " + newTerm;
        if (oldTerm.equalsIgnoreCase(newTerm)) {
            return "Pay period change failed, as it is same as existing pay term";
        }
        String profileUpdQry = SQLQueryAPI.getSQLString("ZDBUpdateUserPlanPayPeriod",
                new Object[][]{
                    {"SUBSCRIPTION", newTerm}, {"ZUID", zuId}
                });
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId, req);
        SQLQueryAPI.executeUpdate(profileUpdQry, new RptSQLAdapter(zsoId.toString()));
        userPlanChangeAudit(zuId, desc, req);
// Marking the PaymentConfig as modified here as Payterm alone is changed.
        ZDBPaymentCache.setPlanConfigModified(zuId);
        return desc;
    }

    // Stores showDlg as the user's downgrade-summary flag in their plan row.
    public static void resetDwngrdSmryVisibility(Long zuId, boolean showDlg) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String resetQry = SQLQueryAPI.getSQLString("ZDBResetDGSmryDlgVisibility", new Object[][]{{"ZUID", zuId}, {"SHOW", showDlg}});
        SQLQueryAPI.executeUpdate(resetQry, new RptSQLAdapter(zsoId.toString()));
    }

    // Audits under the user's current plan and profile, as neither a purchase nor a trial.
    public static void userPlanChangeAudit(Long zuId, String desc, ZDBRequest req) throws Exception {
        userPlanChangeAudit(getUserPlanId(zuId, req), getUserProfileId(zuId, req), false, false, desc, zuId);
    }

    // Appends one purchase-history row. Its id comes from the ZDBUserPurchaseHistory.AUDITID
    // sequence and its date from the system clock in milliseconds.
    public static void userPlanChangeAudit(Long planId, String profileId, boolean isPurchase, boolean isTrial, String desc, Long zuId) throws Exception {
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

    // Returns one array per query table the user owns, as ZDBQTListForUserID selects them.
    public static ArrayList<Object[]> queryTableListForUser(Long zuId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String deActivationQuery = SQLQueryAPI.getSQLString("ZDBQTListForUserID",
                new Object[][]{
                    {"OWNER_ZUID", zuId}
                });
        ArrayList<Object[]> queryTableList = SQLQueryAPI.getAsListOfArray(deActivationQuery, new RptSQLAdapter(zsoId.toString()));
        return queryTableList;
    }

    // The first column of the refresh-info row is taken as the status, and a table with no row
    // reads as false. The adapter is built from the table's object id, not from an org id.
    public static boolean getQueryTableStatus(long objId) throws Exception {
        String qry = SQLQueryAPI.getSQLString("ZDBQueryTableRefreshInfo", new Object[][]{{"QRYTBLID", objId}});
        Object[] queryTableStatus = SQLQueryAPI.getFirstResultAsArray(qry, new RptSQLAdapter(Long.valueOf(objId)));
        if (queryTableStatus != null) {
            return (Boolean) queryTableStatus[0];
        }
        return false;
    }

    // Sets the status of the query tables named in the comma-separated id list; the update runs
    // with a null adapter.
    public static void enableOrDisableQueryTables(String qryTblIds, boolean activate) throws Exception {
        String qry = SQLQueryAPI.getSQLString("ZDBEnableOrDisableQT", new Object[][]{{"QRYTBLIDS", qryTblIds}, {"STATUS", activate}});
        int actCount = SQLQueryAPI.executeUpdate(qry, null);
        if(!activate) actCount = actCount *-1;
        StringTokenizer tokenizer = new StringTokenizer(qryTblIds, ",");
        if (tokenizer.hasMoreElements()) {
            long objId = Long.parseLong(tokenizer.nextToken().trim());
            ZDBZIDUtil.getZUIDFromObjId(objId, null);
        }
    }

    // Disables query tables only when the allowance is below 100000 and usage has reached it. For
    // example, an allowance of 5 with 8 tables passes COUNT 5 to GetAllowedActiveQTForAnUser and
    // disables the ids it returns. Returns what deActivateQueryTables reports, or 0.
    private static int deActivateAdditionalQueryTables(ZDBRequest request, Long zuId) throws Exception{
        int allowedQtCount = getAllowedNoOfQTs(zuId, request);
        int currentQTCount=(int)getExistingUserDBDetails(1, zuId);
        if((allowedQtCount < 100000) && (currentQTCount >= allowedQtCount)){
            Long zsoId= ZDBServiceOrgAPI.getIfZsoIdExist(zuId, request);
            String deActivationQuery = SQLQueryAPI.getSQLString("GetAllowedActiveQTForAnUser",new Object[][]{{"OWNER_ZUID",zuId},{"COUNT",allowedQtCount}});
            ArrayList<Long> queryTableIds = SQLQueryAPI.getAsList(deActivationQuery,1,new RptSQLAdapter(zsoId.toString()));
            return deActivateQueryTables(queryTableIds);
        }
        return 0;
    }

    // Disables the given tables and returns how many of the owner's tables are now disabled in
    // total, not how many this call changed. The owner is found from the first id, so all ids must
    // belong to one owner. An empty list does nothing and returns 0.
    public static int deActivateQueryTables(ArrayList<Long> qryTblIdList) throws Exception{
       int qtCount = 0;
       if(qryTblIdList.size()>0) {
           long zuId=ZDBZIDUtil.getZUIDFromObjId(qryTblIdList.get(0),null);
           Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(Long.valueOf(zuId));
           String deActivationQuery = SQLQueryAPI.getSQLString("ZDBDeactivateQueryTables",new Object[][]{{"QRYTBLIDS",qryTblIdList},{"OWNER_ZUID",zuId}});
           SQLQueryAPI.executeUpdate(deActivationQuery,new RptSQLAdapter(String.valueOf(zsoId)));
           String disabledQTCount = SQLQueryAPI.getSQLString("ZDBGetDisableQTCount",new Object[][]{{"OWNER_ZUID",zuId}});
           qtCount = ((Long) SQLQueryAPI.getFirstValue(disabledQTCount,new RptSQLAdapter(String.valueOf(zsoId)))).intValue();
       }
       return qtCount;
    }

    // Re-enables all of the user's query tables, then refreshes the user's query table count. The
    // list read first is only logged; ZDBActivateAllQryTbl does the update.
    public static void activateAllQueryTables(Long zuId) throws Exception {
        Long zsoId= ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String toActivateQuery = SQLQueryAPI.getSQLString("ZDBGetToActivateAllQryTbl",new Object[][]{{"OWNER_ZUID",zuId}},false);
        ArrayList list = SQLQueryAPI.getAsList(toActivateQuery,1,new RptSQLAdapter(zsoId.toString()));
        logger.log(Level.INFO, "Actiavte All Query tables Query - ZUID : {0} - activationQuery :: {1} ZSOID :: {2} LIST :: {3}", new Object[]{zuId,toActivateQuery,zsoId,list.toString()});
        String activationQuery = SQLQueryAPI.getSQLString("ZDBActivateAllQryTbl", new Object[][]{{"OWNER_ZUID",zuId}}, true);
        logger.log(Level.INFO, "Actiavte All Query tables Query - ZUID : "+zuId+" - activationQuery :: " +activationQuery+"ZSOID :: "+zsoId);
        SQLQueryAPI.executeUpdate(activationQuery, new RptSQLAdapter(zsoId.toString()));
        ZRResource.updateUserQTCount(zuId);
    }

    // Clears the manage-query-table flag that planChange sets on a move to the free plan. It then
    // marks the config modified so the next read sees the cleared flag.
    public static void resetShowMgeQTPage(Long zuId) throws Exception{
        Long zsoId=ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String qry = SQLQueryAPI.getSQLString("RESETSHOWMANAGEQTPAGE",new Object[][]{{"SHOWMGEQTPAGE",false},{"ZUID",zuId}});
        SQLQueryAPI.executeUpdate(qry,new RptSQLAdapter(zsoId.toString()));
        ZDBPaymentCache.setPlanConfigModified(zuId);
    }

    // Checks whether noOfRowsToBeAdded more rows fit the row allowance. Three cases pass with no
    // count check: requests from an integration service for dbId, a view on the request flagged as
    // excluded, and a user named by EXCLUDE_USERS_APP_PROPS. For example, with 1,000,000 allowed
    // and 999,000 used, adding 1,000 passes and adding 1,001 fails. dbId may be null.
    public static boolean isNewRowAllowed(Long zuId, long noOfRowsToBeAdded,boolean throwException, Long dbId, ZDBRequest req) throws Exception {
        if(dbId !=null && ZDBPaymentCache.isReqFromIntegService(dbId, req)){
            return true;
        }
        ZDBDomainMap dm = req.getDomainMap();
        // OBJID on the request names the view being written; index 25 of its viewDet flags it as
        // excluded from resource limits.
        Long objID = (Long) req.getAttribute("OBJID");
        if(objID != null)
        {
            ViewConfig vc = ZDBCacheAPI.getConfig(objID, req);
            boolean excludeResource = (boolean) vc.viewDet[25];
            if(excludeResource)
            return true;
        }
        long allowedRowCount = getAllowedNoOfRows(zuId, req);
        long currentRowCount = (long) getExistingUserDBDetails(0, zuId);
        // Users configured through these app properties are never limited
        for(String exclude_users : EXCLUDE_USERS_APP_PROPS){
                if(AppResources.getProperty(exclude_users) != null && !AppResources.getProperty(exclude_users).isEmpty()){
                    Long user_id = Long.parseLong(AppResources.getProperty(exclude_users));
                    if(user_id.equals(zuId)) return true;
                }
        }
        // The usage-percent check runs on every counted request, before the limit test and whether
        // it passes or not.
        ZDBUserDBDetails.checkUserRowUsagePercent(zuId, req);
        if(allowedRowCount >= currentRowCount +noOfRowsToBeAdded)
        {
            return true;
        }
        // The error depends on who acts. A workspace owner who is not an admin, on a non-custom
        // domain, gets the owner message; everyone else gets the shared-user message. On
        // IS_SAS_BUILD builds, support is notified first with the matching shared flag.
        if(throwException) {
            if (ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req) && !dm.isCustomDomain()) {
                if(ZDBUtil.IS_SAS_BUILD)
                {
                    ZRResourceNotification.notifySupportTeamOnResourceExceed(req, false, "ROW", allowedRowCount);
                }
                throw new ZDBException(EXCEEDING_USR_PLN_ROWCOUNT, new Object[]{allowedRowCount}, null);
            } else {
                if (ZDBUtil.IS_SAS_BUILD) {
                    ZRResourceNotification.notifySupportTeamOnResourceExceed(req, true, "ROW", allowedRowCount);
                }
                throw new ZDBException(SHARED_USR_EXCEEDING_ROWCOUNT, new Object[]{allowedRowCount}, null);
            }
        }
        return false;
    }

    // Zero or negative counts always pass. Otherwise the allowance must cover current shared users
    // plus the new ones. For example, 10 allowed with 8 used passes 2 new users and fails 3.
    public static boolean isNewUsrAllowed(Long zuId, int noOfUsrsToBeAdded, boolean throwException, ZDBRequest request) throws Exception {
        if(noOfUsrsToBeAdded > 0) {
            int allowedUsrCnt = getAllowedNoOfSharedUsers(zuId, request);
            int currentUsrCnt = (int) getExistingUserDBDetails(2, zuId);
            if (allowedUsrCnt >= currentUsrCnt + noOfUsrsToBeAdded) {
                return true;
            }
            if (throwException){
                ZDBPaymentExceptionAPI.throwUsrCountExceeded(allowedUsrCnt, request);
            }
            return false;
        }
        return true;
    }

    // Query tables count against the allowance only on the free plans (0 and 7) and on on-premise
    // builds. On every other plan any number passes.
    public static boolean isNewQTAllowed(Long zuId, int noOfQTsToBeAdded, boolean throwException, ZDBRequest request) throws Exception {
        if (isInAnyOfTheFreePlans(zuId, request) || ZDBUtil.IS_ONPREMISE_BUILD) {
            int allowedQTCount = getAllowedNoOfQTs(zuId, request);
            int currentQTCount = (int)getExistingUserDBDetails(1, zuId);
            if (allowedQTCount >= currentQTCount + noOfQTsToBeAdded) {
                return true;
            }
            if (throwException) {
                throw new ZDBException(EXCEEDING_USR_PLN_QTCOUNT, new Object[]{allowedQTCount}, null);
            }
            return false;
        } else {
            return true;
        }
    }

    // Checks room for one more workspace. On IS_SAS_BUILD builds an org id of -9753 throws
    // SCHEMA_DOES_NOT_EXIST at once, whatever throwException says. Only the free plans and
    // on-premise builds are counted; there, 3 allowed with 3 existing fails.
    public static boolean isNewDBAllowed(Long zuId, boolean throwException, ZDBRequest request) throws Exception {
        if (ZDBUtil.IS_SAS_BUILD && ZDBServiceOrgAPI.getIfZsoIdExist(zuId).longValue() == -9753L) {
            throw new ZDBException(SCHEMA_DOES_NOT_EXIST, new Object[]{}, null);
        }
        if (isInAnyOfTheFreePlans(zuId, request) || ZDBUtil.IS_ONPREMISE_BUILD) {
            int allowedDBCount = getAllowedNoOfDBs(zuId, request);
            int currentDBCount = (int) getExistingUserDBDetails(3, zuId);
            if (allowedDBCount >= currentDBCount + 1) {
                return true;
            }
            if (throwException) {
                // IS_SAS_BUILD users and on-premise org admins get the owner message; other
                // on-premise users get the non-admin one.
                if (ZDBUtil.IS_SAS_BUILD || (ZDBUtil.IS_ONPREMISE_BUILD && ZDBUtil.isOrgAdminUser())) {
                    throw new ZDBException(EXCEEDING_USR_PLN_DBCOUNT, new Object[]{allowedDBCount}, null);
                }
                throw new ZDBException(EXCEEDING_USR_PLN_DBCOUNT_NONADMIN, new Object[]{allowedDBCount}, null);
            }
            return false;
        } else {
            return true;
        }
    }

    // Reports are limited only on plan 7, where recruit.template.rep.count (25 by default) is
    // added to the allowance. With 10 allowed and 30 existing, 5 new reports reach exactly 35 and
    // pass, while 6 fail. Every other plan passes.
    public static boolean isNewReportAllowed(Long zuId, Long dbId, int noOfReportsToBeCreated, ZDBRequest req, boolean throwException) throws Exception {
        if (getUserPlanId(zuId, req) == ZDBPaymentCache.getPlanId(7)) {
            ZDBDomainMap dm = req.getDomainMap();
            int allowedRepCount = getAllowedNoOfReportsCount(zuId, req);
            int existingReportCount = (int) getExistingUserDBDetails(6, zuId);
            int defaultRepCount = Integer.parseInt(ZDBGlobalSettings.get("recruit.template.rep.count", "25"));
            if (allowedRepCount + defaultRepCount >= existingReportCount + noOfReportsToBeCreated) {
                return true;
            }
            if (throwException) {
                if (ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req) && !dm.isCustomDomain()) {
                    throw new ZDBException(EXCEEDING_USR_PLN_REPORTCOUNT, new Object[]{allowedRepCount}, null);
                }
                throw new ZDBException(SHARED_USR_EXCEEDING_REPORTCOUNT, new Object[]{allowedRepCount}, null);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Check whether publish allowed or not
     */
    public static boolean isPublishAllowed(Long zuId, ZDBRequest req, boolean isRegenerationReq, boolean throwException) throws Exception {
        // Refuses when the plan has no private links. With throwException set, the error depends
        // on two things: whether the acting user is zuId on a non-custom domain, and whether a
        // link is being regenerated or created.
        if (!getPvtLinkStatus(zuId, req)) {
            if (throwException) {
                ZDBDomainMap dm = req.getDomainMap();
                if (isRegenerationReq) {
                    if (ZDBSecurityAPI.getZUID().equals(zuId) && !dm.isCustomDomain()) {
                        throw new ZDBException(REGENERATE_VIOLATION, null, null);
                    } else {
                        throw new ZDBException(SHAREDUSR_REGENERATE_VIOLATION, null, null);
                    }
                } else {
                    if (ZDBSecurityAPI.getZUID().equals(zuId) && !dm.isCustomDomain()) {
                        throw new ZDBException(PUBLISHCNT_VIOLATION, null, null);
                    } else {
                        throw new ZDBException(SHAREDUSR_PUBLISHCNT_VIOLATION, null, null);
                    }
                }
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Check whether slide show allowed or not
     */
    public static boolean isSlideshowAllowed(Long zuId, ZDBRequest req) throws Exception {
        // Throws instead of returning false when slideshow is off, so true is the only value ever
        // returned.
        if (!getSlideShowStatus(zuId, req)) {
            throw new ZDBException(SLIDESHOW_NOT_ALLOWED, null, null);
        }
        return true;
    }

    /** The user's org follows from the user, so the request and the org id add nothing to the count. */
    public static int getExistingActiveMailScheduleCount(Long zuId, ZDBRequest req) throws Exception {
        return getExistingActiveMailScheduleCount(zuId);
    }

    public static int getExistingActiveMailScheduleCount(Long zuId, ZDBRequest req, Long zsoId) throws Exception {
        return getExistingActiveMailScheduleCount(zuId);
    }

    // Counts active mail schedules across all of the user's workspaces in one query run with a
    // null adapter. A user with no workspaces gets 0 without a query.
    public static int getExistingActiveMailScheduleCount(Long zuId) throws Exception {
        ArrayList dbIds = ZDBUserDBDetails.getDBListForAnUser(zuId);
        int activeSch = 0;
        if (dbIds.size() > 0) {
            String schDetString = SQLQueryAPI.getSQLString("ZDBGetActiveSchCount", null, new Object[][]{{"DBIDS", dbIds}});
            activeSch = ((Long) SQLQueryAPI.getFirstValue(schDetString, null)).intValue();
        }
        return activeSch;
    }

    /**
     * Checks whether additional mail schedule is allowed depending upon the current plan.
     */
    public static boolean isNewMailSchAllowed(Long zuId, boolean throwException, int newSchCount, ZDBRequest request,int errType) throws Exception {
        // errType picks the error: 1 means the plan has no mail schedules, any other value means
        // the over-limit error. An errType of 0 is derived first: 0 allowed with 0 in use gives 1,
        // and usage at or above the allowance gives 2. For example, 5 allowed, 4 used and 2 new
        // fails with errType left at 0, which also reports the over-limit error.
        int allowedMailSchCount = getAllowedNoOfMailSchCount(zuId, request);
        int currentMailSchCnt = getExistingActiveMailScheduleCount(zuId);
        if (allowedMailSchCount >= currentMailSchCnt + newSchCount) {
            return true;
        }
        if (throwException) {
            if(errType == 0) {
                if (allowedMailSchCount == 0 && currentMailSchCnt == 0) {
                    errType = 1;
                } else if (currentMailSchCnt >= allowedMailSchCount) {
                    errType = 2;
                }
            }
            if(errType == 1){
                throw new ZDBException(MAIL_NOTSUPPORTED, null, null);
            } else {
                // Custom domains get their own variant of the over-limit error, with the allowance
                // as its argument.
                ZDBErrorCode errCode = request.getDomainMap().isCustomDomain() ? DM_EXCEEDING_USR_PLN_SCHMAILCOUNT : EXCEEDING_USR_PLN_SCHMAILCOUNT;
                throw new ZDBException(errCode, new Object[]{Integer.valueOf(allowedMailSchCount)}, null);
            }
        }
        return false;
    }

    public static boolean isNewAlertSchAllowed(Long zuId, boolean throwException, int newSchCount, ZDBRequest request,int errType) throws Exception {
        // On-premise builds with zr.dataalert.isenabled set skip the count check entirely.
        if(ZDBUtil.IS_ONPREMISE_BUILD && AppResources.getBoolean("zr.dataalert.isenabled")){
            return true;
        }
        // The rest follows the errType rules of isNewMailSchAllowed, with the alert error codes.
        int allowedAlertSchCount = getAllowedNoOfAlertSchCount(zuId, request);
        int currentAlertSchCnt = getExistingActiveAlertScheduleCount(zuId);
        if (allowedAlertSchCount >= currentAlertSchCnt + newSchCount) {
            return true;
        }
        if (throwException) {
            if(errType == 0) {
                if (allowedAlertSchCount == 0 && currentAlertSchCnt == 0) {
                    errType = 1;
                } else if (currentAlertSchCnt >= allowedAlertSchCount) {
                    errType = 2;
                }
            }
            if(errType == 1){
                throw new ZDBException(ALERT_NOTSUPPORTED, null, null);
            } else {
                ZDBErrorCode errCode = request.getDomainMap().isCustomDomain() ? DM_EXCEEDING_USR_PLN_SCHALERTCOUNT : EXCEEDING_USR_PLN_SCHALERTCOUNT;
                throw new ZDBException(errCode, new Object[]{Integer.valueOf(allowedAlertSchCount)}, null);
            }
        }
        return false;
    }

    // Counts live alerts across the user's workspaces with ZRAlertLiveCountQuery; no workspaces
    // gives 0 without a query.
    public static int getExistingActiveAlertScheduleCount(Long zuId) throws Exception {
        ArrayList dbIds = ZDBUserDBDetails.getDBListForAnUser(zuId);
        int activeSch = 0;
        if (dbIds.size() > 0) {
            String alertCountSqlQuery = SQLQueryAPI.getSQLString("ZRAlertLiveCountQuery", new Object[][]{{"DBIDS", dbIds}});
            activeSch = ((Long) SQLQueryAPI.getFirstValue(alertCountSqlQuery, null)).intValue();
        }
        return activeSch;
    }

    public static boolean isNewSnapshotSchAllowed(Long zuId, boolean throwException, int newSchCount, ZDBRequest request,int errType) throws Exception {
        // Uses the errType rules of isNewMailSchAllowed with the snapshot error codes. On-premise
        // users other than -10 get a fixed allowance of 1000 from getAllowedNoOfSnapshotSchCount.
        int allowedSnapshotSchCount = getAllowedNoOfSnapshotSchCount(zuId, request);
        int currentSnapshotSchCnt = getExistingActiveSnapshotScheduleCount(zuId);

        if (allowedSnapshotSchCount >= currentSnapshotSchCnt + newSchCount) {
            return true;
        }
        if (throwException) {
            if(errType == 0) {
                if (allowedSnapshotSchCount == 0 && currentSnapshotSchCnt == 0) {
                    errType = 1;
                } else if (currentSnapshotSchCnt >= allowedSnapshotSchCount) {
                    errType = 2;
                }
            }
            if(errType == 1){
                throw new ZDBException(SNAPSHOT_NOTSUPPORTED, null, null);
            } else {
                ZDBErrorCode errCode = request.getDomainMap().isCustomDomain() ? DM_EXCEEDING_USR_PLN_SCHSNAPSHOTCOUNT : EXCEEDING_USR_PLN_SCHSNAPSHOTCOUNT;
                throw new ZDBException(errCode, new Object[]{Integer.valueOf(allowedSnapshotSchCount)}, null);
            }
        }
        return false;
    }

    // Counts live snapshots across the user's workspaces with ZRGetAllLiveSnapshotsCount; no
    // workspaces gives 0.
    public static int getExistingActiveSnapshotScheduleCount(Long zuId) throws Exception {
        ArrayList dbIds = ZDBUserDBDetails.getDBListForAnUser(zuId);
        int activeSch = 0;
        if (dbIds.size() > 0) {
            String snapshotCountSqlQuery = SQLQueryAPI.getSQLString("ZRGetAllLiveSnapshotsCount", new Object[][]{{"DBIDS", dbIds}});
            activeSch = ((Long) SQLQueryAPI.getFirstValue(snapshotCountSqlQuery, null)).intValue();
        }
        return activeSch;
    }

    /**
     * Check whether multiple DB owners allowed or not
     */
    public static boolean isMutipleDBOwnersAllowed(Long zuId, boolean throwException, ZDBRequest request) throws Exception {
        // When the flag is off and throwException is set, custom domains get their own error code.
        boolean status = getMultipleDBOwnerStatus(zuId, request);
        if (!status && throwException) {
            ZDBDomainMap dm = request.getDomainMap();
            if (!dm.isCustomDomain()) {
                throw new ZDBException(MULTIPLE_DBOWNERS_NOT_ALLOWED, null, null);
            } else {
                throw new ZDBException(CUSTOM_DOMAIN_MULTI_DBOWNERS_NOT_ALLOWED, null, null);
            }
        }
        return status;
    }

    // With throwException set, errType 2 reports sharing to a group, and any other value reports
    // creating a group.
    public static boolean isDBGroupSharingAllowed(boolean throwException, ZDBRequest request, Long zuId, int errType) throws Exception {
        if (!getDBGroupStatus(zuId, request)) {
            if (throwException) {
                ZDBErrorCode zdbErrCode = (errType == 2) ? SHARING_TO_DBGROUP_VIOLATION : CREATE_DBGROUP_VIOLATION;
                throw new ZDBException(zdbErrCode, null, null);
            } else {
                return false;
            }
        }
        return true;
    }

    // On-premise, the count comes from ZRGeneralUtil for the whole installation and zsoId is not
    // used. Otherwise it is the sum of five ZDBGetUserSchImportCount queries, one per import kind;
    // for example 2 + 1 + 0 + 0 + 3 gives 6.
    public static int getUserScheduleImportCount(Long zuId, Long zsoId) throws Exception{
      int currentSchCount;
      String qry;
      if(ZDBUtil.IS_ONPREMISE_BUILD){
          currentSchCount = APIFactoryProvider.getZRGeneralUtil().getScheduleImportCount();
      }else{
        qry = SQLQueryAPI.getSQLString("ZDBGetUserSchImportCount",new Object[][] {{"OWNER_ZUID", zuId}},true);
        currentSchCount =  ((Long)SQLQueryAPI.getFirstValue(qry,new RptSQLAdapter(zsoId.toString()))).intValue();
        qry = SQLQueryAPI.getSQLString("ZDBGetUserSchImportCountMultisheet",new Object[][] {{"OWNER_ZUID", zuId}},true);
        currentSchCount =  currentSchCount + ((Long)SQLQueryAPI.getFirstValue(qry,new RptSQLAdapter(zsoId.toString()))).intValue();
        qry = SQLQueryAPI.getSQLString("ZDBGetUserSchImportCountCloud",new Object[][] {{"OWNER_ZUID", zuId}},true);
        currentSchCount =  currentSchCount + ((Long)SQLQueryAPI.getFirstValue(qry,new RptSQLAdapter(zsoId.toString()))).intValue();
        qry = SQLQueryAPI.getSQLString("ZDBGetUserSchImportCountMsAccess",new Object[][] {{"OWNER_ZUID", zuId}},true);
        currentSchCount =  currentSchCount + ((Long)SQLQueryAPI.getFirstValue(qry,new RptSQLAdapter(zsoId.toString()))).intValue();
        qry = SQLQueryAPI.getSQLString("ZDBGetUserSchImportCountOData",new Object[][] {{"OWNER_ZUID", zuId}},true);
        currentSchCount =  currentSchCount + ((Long)SQLQueryAPI.getFirstValue(qry,new RptSQLAdapter(zsoId.toString()))).intValue();
      }
        
        return currentSchCount;
    }

    // Checks room for one more scheduled import. An owner on a non-custom domain gets the owner
    // message; others get the shared-user one.
    public static boolean isScheduledImportAllowed(boolean throwException, ZDBRequest request, Long zuId, boolean isDBOwner) throws Exception{
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId, request);
        int allowedSchCount = getAllowedNoOfScheduledImports(zuId,request);
        SQLQueryAPI.getSQLString("ZDBGetUserSchImportCount",new Object[][] {{"OWNER_ZUID", zuId}},true);
        int currentSchCount = getUserScheduleImportCount(zuId, zsoId);
        if(allowedSchCount >= currentSchCount + 1){
           return true;
        }else if(throwException){
           ZDBDomainMap dm = request.getDomainMap();
           if(isDBOwner && !dm.isCustomDomain()){
               throw new ZDBException(SCH_IMPORT_NOT_ALLOWED, new Object[]{allowedSchCount}, null);
           }else{
               throw new ZDBException(SHARED_USR_SCH_IMPORT_NOT_ALLOWED, new Object[]{allowedSchCount}, null);
           }
        }
        return false;
    }

    // Returns the plan's rebrand flag, throwing only when it is off and throwException is set.
    public static boolean isRebrandAllowed(Long zuId, boolean throwException, ZDBRequest request) throws Exception {
        boolean rebrand = getRebrandStatus(zuId, request);
        if (!rebrand && throwException) {
            throw new ZDBException(REBRAND_NOT_ALLOWED, null, null);
        }
        return rebrand;
    }

    // Returns the plan's backup flag, throwing only when it is off and throwException is set.
    public static boolean isBackUpAllowed(Long zuId, boolean throwException, ZDBRequest request) throws Exception {
        boolean backUp = getBackUpStatus(zuId, request);
        if (!backUp && throwException) {
            throw new ZDBException(BACKUP_NOT_ALLOWED, null, null);
        }
        return backUp;
    }

    // Checks a batch of views to be copied. It counts query tables (type 6), table rows when data
    // is copied (type 0) and reports (every other type). Each non-zero total is then tested
    // against its limit without throwing, and a failure throws the copy-specific error carrying
    // the allowance.
    public static void isCopyViewsAllowed(Long zuId, Long dbId, ArrayList<Long> viewIds, boolean copyData, ZDBRequest request, String createdByService) throws Exception {
        boolean isIntegReq = ZDBMetaDataAPI.INTEGSERVICELIST.contains(createdByService);
        if (isIntegReq) { // requests from integration services are not restricted
            return;
        }
        int qtCount = 0;
        int rowCount = 0;
        int reportCount = 0;
        for (int i = 0; i < viewIds.size(); i++) {
            Long viewId = viewIds.get(i);
            ViewConfig vc = ZDBCacheAPI.getConfig(viewId, request);
            // Index 8 of viewDet holds the object type used for the three counts.
            int objType = (int) vc.viewDet[8];
            if (objType == 6) {
                qtCount++;
            }
            if (objType == 0 && copyData) {
                rowCount += ZRResource.getTableRowCountbyObjId(viewId);
            }
            if (objType != 6 && objType != 0) {
                reportCount++;
            }
        }
        if (qtCount > 0) {
            boolean qtOk = isNewQTAllowed(zuId, qtCount, false, request);
            if (!qtOk) {
                int allowedQTCount = ZDBPaymentAPI.getAllowedNoOfQTs(zuId, request);
                throw new ZDBException(ZDBPaymentErrorCodes.QTCNT_VIOLATION_COPY_DB, new Object[]{allowedQTCount}, null);
            }
        }
        if (rowCount > 0) {
            boolean rowOk = isNewRowAllowed(zuId, rowCount, false, dbId, request);
            if (!rowOk) {
                long allowedRowCount = ZDBPaymentAPI.getAllowedNoOfRows(zuId, request);
                throw new ZDBException(ZDBPaymentErrorCodes.ROWCNT_VIOLATION_COPY_DB, new Object[]{allowedRowCount}, null);
            }
        }
        if (reportCount > 0) {
            boolean reportOk = isNewReportAllowed(zuId, dbId, reportCount, request, false);
            if (!reportOk) {
                int allowedReportCount = ZDBPaymentAPI.getAllowedNoOfReportsCount(zuId, request);
                throw new ZDBException(ZDBPaymentErrorCodes.REPORTCNT_VIOLATION_COPY_DB, new Object[]{allowedReportCount}, null);
            }
        }

    }

    // Single-view form of isCopyViewsAllowed: a query table or report counts as 1, and a table
    // counts its rows only when data is copied.
    public static void isCopyViewAllowed(Long zuId,Long dbId, Long viewId, boolean copyData, ZDBRequest request, String createdByService) throws Exception{
        boolean isIntegReq = ZDBMetaDataAPI.INTEGSERVICELIST.contains(createdByService);
        if(isIntegReq) { // requests from integration services are not restricted
            return;
        }
        ViewConfig vc = ZDBCacheAPI.getConfig(viewId, request);
        int objType = (int)vc.viewDet[8];
        if(objType == 6) {
            boolean qtOk = isNewQTAllowed(zuId, 1, false, request);
            if (!qtOk){
                int allowedQTCount = ZDBPaymentAPI.getAllowedNoOfQTs(zuId, request);
                throw new ZDBException(ZDBPaymentErrorCodes.QTCNT_VIOLATION_COPY_DB,new Object[]{allowedQTCount},null);
            }
        }
        if(objType == 0 && copyData) {
            Long rowCount = ZRResource.getTableRowCountbyObjId(viewId);
            boolean rowOk = isNewRowAllowed(zuId, rowCount,false, dbId, request);
            if (!rowOk) {
                long allowedRowCount = ZDBPaymentAPI.getAllowedNoOfRows(zuId, request);
                throw new ZDBException(ZDBPaymentErrorCodes.ROWCNT_VIOLATION_COPY_DB,new Object[]{allowedRowCount},null);
            }
        }
        if (objType != 6 && objType != 0) {
            boolean reportOk = isNewReportAllowed(zuId, dbId, 1, request, false);
            if (!reportOk) {
                int allowedReportCount = ZDBPaymentAPI.getAllowedNoOfReportsCount(zuId, request);
                throw new ZDBException(ZDBPaymentErrorCodes.REPORTCNT_VIOLATION_COPY_DB, new Object[]{allowedReportCount}, null);
            }
        }
        
    }

    // Integration services get {0, ZERO, 0, 0} with no checks. Everyone else must have room for a
    // new workspace, which throws otherwise, and then gets getDBDetails' counts for the selected
    // objects.
    public static Object[] isCopyDBAllowed(Long zuId, Long dbId, boolean copyData, ZDBRequest request, String createdByService, ZDBCopyDBOptions cpDBOpts) throws Exception {
        boolean isIntegReq = ZDBMetaDataAPI.INTEGSERVICELIST.contains(createdByService);
        if(isIntegReq) { // requests from integration services are not restricted
            return new Object[]{0,ZERO,0,0};
        }
        isNewDBAllowed(zuId, true, request);
        return getDBDetails(zuId, dbId, copyData, request,cpDBOpts.selectedObjIds);
    }

    // Checks and returns what copying the workspace would add, as {query tables, rows, 1
    // workspace, reports}. Rows are counted and checked only when data is copied; otherwise 0 is
    // returned for them.
    public static Object[] getDBDetails(Long zuId, Long dbId, boolean copyData, ZDBRequest request, String selectedObjIds) throws Exception {
        int qtCount = ZRResource.getQTCountForDB(dbId, selectedObjIds);
        boolean qtOk = isNewQTAllowed(zuId, qtCount, false, request);
        if (!qtOk) {
            int allowedQTCount = ZDBPaymentAPI.getAllowedNoOfQTs(zuId, request);
            throw new ZDBException(ZDBPaymentErrorCodes.QTCNT_VIOLATION_COPY_DB, new Object[]{allowedQTCount}, null);
        }
        int reportCount = ZRResource.getReportCountForDB(dbId, selectedObjIds);
        boolean reportOk = isNewReportAllowed(zuId, dbId, reportCount, request, false);
        if (!reportOk) {
            int allowedReportCount = ZDBPaymentAPI.getAllowedNoOfReportsCount(zuId, request);
            throw new ZDBException(ZDBPaymentErrorCodes.REPORTCNT_VIOLATION_COPY_DB, new Object[]{allowedReportCount}, null);
        }
        long rowCount = 0L;
        if (copyData) {
            rowCount = ZRResource.getRowCountOfDB(dbId);
            boolean rowOk = isNewRowAllowed(zuId, rowCount, false, dbId, request);
            if (!rowOk) {
                long allowedRowCount = ZDBPaymentAPI.getAllowedNoOfRows(zuId, request);
                throw new ZDBException(ZDBPaymentErrorCodes.ROWCNT_VIOLATION_COPY_DB, new Object[]{allowedRowCount}, null);
            }
        }
        return new Object[]{qtCount, rowCount, 1, reportCount};
    }

    // True for the free plan, getPlanId(0), and for plan 7.
    public static boolean isInAnyOfTheFreePlans(Long zuId, ZDBRequest request) throws Exception {
        Long userPlanId = getUserPlanId(zuId, request);
        if ((userPlanId.longValue() != ZDBPaymentCache.getPlanId(0) )&& (userPlanId.longValue() != ZDBPaymentCache.getPlanId(7)) ) {
            return false;
        }
        return true;
    }

    // An org id of -9753 counts as free without reading the plan.
    public static boolean isFreePlan(Long zuId, ZDBRequest request) throws Exception {
        if (ZDBServiceOrgAPI.getIfZsoIdExist(zuId, request) == -9753L) {
            return true;
        }
        long usrPlanId = getUserPlanId(zuId, request);
        return isFreePlan(zuId, usrPlanId);
    }

    public static boolean isFreePlan(Long zuId, long usrPlanId) throws Exception {
        long freePlan = ZDBPaymentCache.getPlanId(0);
        if (usrPlanId == freePlan) {
            return true;
        }
        return false;
    }

    // True only when the user's plan is getPlanId(12).
    public static boolean isBasicPlan(Long zuId, ZDBRequest request) throws Exception {
        long usrPlanId = getUserPlanId(zuId, request);
        Long freePlan = ZDBPaymentCache.getPlanId(12);
        if (usrPlanId == freePlan.longValue()) {
            return true;
        }
        return false;
    }

    // Looks for a cart entry, read as {addOnPlanId, quantity}, whose plan id is 3331. A null cart
    // gives false.
    public static boolean isZohoOnePaidPlanUserAddonCountPresent(ArrayList<Object[]> addOnDetails) {
        if (addOnDetails == null) {
            return Boolean.FALSE;
        }
        for (Object[] addOn : addOnDetails) {
            // 3331 is the Zoho One user add-on id
            if (3331L == ((long)addOn[0])) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    // Returns the quantity of the first 3331 entry, or 0 when there is none. The cart must not be
    // null.
    public static int getZohoOneUserAddonCount(ArrayList<Object[]> addOnDetails) {
        for (Object[] addOn : addOnDetails) {
            if (3331L == ((long)addOn[0])) {
                return (int) addOn[1];
            }
        }
        return 0;
    }

    // True for a free-plan user with no add-ons who still has a real profile id, one that is
    // neither -1 nor a trial profile.
    public static boolean isReActivation(Long zuId, ZDBRequest request) throws Exception {
        String profile = getUserProfileId(zuId, request);
        boolean isFree = ZDBPaymentAPI.isFreePlan(zuId, request);
        if (isFree && ZDBPaymentAPI.getUserAddOns(zuId, request).size() == 0 && ZDBPaymentAPI.isValidProfileId(profile)) {
            return true;
        }
        return false;
    }

    // profile must not be null. -1 and ids starting with TRIAL_PROFILEID_PREFIX are the only ones
    // treated as not paid.
    public static boolean isValidProfileId(String profile) {
        if (profile.equalsIgnoreCase("-1") || profile.startsWith(TRIAL_PROFILEID_PREFIX)) {
            return false;
        }
        return true;
    }

    // Maps the creating service of the workspace to a number, 100 by default. With ZOHO_UPLOADTOOL
    // true, the default becomes 2, and only the three sdp, scp and sdpmsp creators override it
    // with 8, 9 or 10. Otherwise eight creator values map to 1, 3, 5, 6, 7, 8, 9 and 10. A null or
    // empty creator keeps the default.
    public static long getServiceId(long dbId, ZDBRequest request) throws Exception {
        long serviceId = 100L;
        DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId,request);
        String createdService = dbConf.getCreatedByService();
        Object isUploadTool = request.getOptionalBooleanParam("ZOHO_UPLOADTOOL");
        if (isUploadTool != null && (boolean) isUploadTool) {
            serviceId = 2L;
            if (createdService!=null && !createdService.equals("")) {
                if("zdbintegsdp".equals(createdService)) {
                    serviceId = 8L;
                }else if("zdbintegscp".equals(createdService)){
                    serviceId = 9L;
                }else if("zdbintegsdpmsp".equals(createdService)){
                    serviceId = 10L;
                }
            }
        } else {
            if (createdService!=null && !createdService.equals("")) {
                if("zdbintegreports".equals(createdService)) {
                    serviceId = 1L;
                } else if ("zdbintegcreator".equals(createdService)) {
                    serviceId = 3L;
                } else if ("zdbintegdocs".equals(createdService)) {
                    serviceId = 5L;
                } else if ("zdbintegrecruit".equals(createdService)) {
                    serviceId = 6L;
                } else if ("zdbintegzsm".equals(createdService)) {
                    serviceId = 7L;
                } else if("zdbintegsdp".equals(createdService)) {
                    serviceId = 8L;
                }else if("zdbintegscp".equals(createdService)){
                    serviceId = 9L;
                }else if("zdbintegsdpmsp".equals(createdService)){
                    serviceId = 10L;
                }
            }
        }      
        return serviceId;
    }

    // Returns 0.00 unless the profile is a real one and the user is either on a paid plan or on
    // the free plan with add-ons. Only then is the amount fetched from ZDBStoreActions.
    public static String getUserRecurringAmount(Long zuId, ZDBRequest request) throws Exception {
        String userRecurringAmount = "0.00";
        String profileId = ZDBPaymentAPI.getUserProfileId(zuId, request);
        boolean isValidProfile = ZDBPaymentAPI.isValidProfileId(profileId);
        boolean isFree = ZDBPaymentAPI.isFreePlan(zuId, request);
        if (isValidProfile && !isFree || isValidProfile && isFree && ZDBPaymentAPI.getUserAddOns(zuId, request).size() > 0) {
            userRecurringAmount = ZDBStoreActions.getUserRecurringAmount(profileId, zuId, request);
        }
        return userRecurringAmount;
    }

    // Multiplies the plan cost by the term value (1, 3, 6 or 12), then takes 5% off a 6 term and
    // 10% off a 12 term. For example, a cost of 10 on a 12 term gives 120 × 0.90 = 108.00.
    // On-premise always returns 1.0, and a zero product returns 0 before the discount and
    // rounding.
    public static double getUserCostPerTerm(Long zuId, ZDBRequest request) throws Exception {
        if (ZDBUtil.IS_ONPREMISE_BUILD) {
            return 1.0;
        }
        UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);

        int term = (int) ZDBPaymentAPI.getUserBillingPeriod(zuId, false, request);
        double costPerTerm = upConf.cost * term;
        if (costPerTerm == 0) {
            return costPerTerm;
        }
        if (term == 6) {
            costPerTerm = costPerTerm * .95;
        } else if (term == 12) {
            costPerTerm = costPerTerm * .90;
        }
        costPerTerm = ZDBPaymentUtil.roundDouble(costPerTerm, 2);
        return costPerTerm;
    }

    // Trial users and users of the two suite bundles are never counted. Otherwise the plan must be
    // getPlanId 1, 2, 3, 4, 5, 12, 13, 14 or 15.
    public static boolean isReportsPaidUser(ZDBRequest request) throws Exception {
        Long zuId = request.getZUID();
        if (ZDBTrialUser.isTrialUser(zuId, request) || ZohoBundleHandlerUtil.isCRMPlusUser(zuId) || ZohoSuiteHandlerUtil.isZohoSuiteUser(zuId)) {
            return false;
        }
        Long planId = getUserPlanId(zuId, request);
        if (planId.longValue() == ZDBPaymentCache.getPlanId(1)||planId.longValue() == ZDBPaymentCache.getPlanId(2) || planId.longValue() == ZDBPaymentCache.getPlanId(3) || planId.longValue() == ZDBPaymentCache.getPlanId(4) ||
                planId.longValue() == ZDBPaymentCache.getPlanId(5) || planId.longValue() == ZDBPaymentCache.getPlanId(12)  || planId.longValue() == ZDBPaymentCache.getPlanId(13) || planId.longValue() == ZDBPaymentCache.getPlanId(14)
                || planId.longValue() == ZDBPaymentCache.getPlanId(15)) {
            return true;
        }
        return false;
    }

    // If the plan cannot be read, the name of plan id 7201 is returned instead of failing.
    public static String getUserPlanName(Long zuId, ZDBRequest request) throws Exception {
        long planId = -1;
        try {
            planId = getUserPlanId(zuId, request);
        }catch(Exception ex) {
            planId = 7201L;
        }
        return ZDBPaymentCache.getPlanName(planId);
    }

    // Reads the plan id from the database, not the cache, and falls back to 7201 if the read
    // fails. The name is column 2 of the plan's cached row.
    public static String getUserPlanNameForOrg(Long zuId) throws Exception {
        long planId = -1;
        long ZSOID= ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String sqlString = SQLQueryAPI.getSQLString("ZDBGetUserPlanId", new Object[][]{{"USER_ZUID", zuId}});
        try {
            planId = (long) SQLQueryAPI.getFirstValue(sqlString, new RptSQLAdapter(ZSOID + ""));
        } catch (Exception exe) {
            planId = 7201L;
        }
        return (String) ZDBPaymentCache.planIdToRow.get(planId).get(2);
    }

    public static long getUserPlanId(Long zuId, ZDBRequest request) throws Exception {
        UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
        return upConf.planId;
    }

    public static long getAllowedNoOfRows(Long zuId, ZDBRequest request) throws Exception {
       UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
       return upConf.userRowCount;
    }

    // Reads through getUserPlanLimitsForTrsactionTime with false, not the plain getUserPlanLimits
    // that getAllowedNoOfRows uses.
    public static long getAllowedNoOfRowsForTransactionTime(Long zuId, ZDBRequest request) throws Exception {
       UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimitsForTrsactionTime(zuId, request,false);
       return upConf.userRowCount;
    }

    public static long getAllowedNoOfAPIUnitsPerDay(Long zuId, ZDBRequest req) throws Exception {
        UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, req);
        return upConf.allowedAPIUnits;
    }

    // Reads the allowance from the database rather than the cache: column 2 of the
    // ZDBGetUserPlanLimits row, which must exist.
    public static long rowsAllowedForUserPlan(Long zuId) throws Exception {
            Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
            String userDetQry = SQLQueryAPI.getSQLString("ZDBGetUserPlanLimits", new Object[][]{{"ZUID", zuId}});
            Object[] userUnits = SQLQueryAPI.getFirstResultAsArray(userDetQry, new RptSQLAdapter(zsoId.toString()));
            return (Long)userUnits[2];
    }

    public static int getAllowedNoOfDBs(Long zuId, ZDBRequest request) throws Exception {
        UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
        return upConf.userDBCount;
    }

    public static int getAllowedNoOfQTs(Long zuId, ZDBRequest request) throws Exception {
        UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
        return upConf.userQtCount;
    }

    public static int getAllowedNoOfSharedUsers(Long zuId, ZDBRequest request) throws Exception {
        UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
        return upConf.sharedUserCount;
    }

    public static int getAllowedNoOfMailSchCount(Long zuId, ZDBRequest request) throws Exception {
        UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
        return upConf.mailSchCount;
    }

    public static int getAllowedNoOfScheduledImports(Long zuId, ZDBRequest request) throws Exception {
        UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
        return upConf.scheduledImportCount;
    }

	public static long getAllowedNoAPIUnits(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.allowedAPIUnits;
	}

	public static int getAllowedNoOfReportsCount(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.reportsCount;
	}

	public static boolean getDBGroupStatus(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.dbGroup;
	}

	public static boolean getPvtLinkStatus(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.pvtLink;
	}

  	public static boolean getSlideShowStatus(Long zuId, ZDBRequest request) throws Exception 
  	{
  		UserPlanConfig upConfig = ZDBPaymentCache.getUserPlanLimits(zuId, request);
  		return upConfig.slideshow;
  	}

  	public static boolean getLiveChatStatus(Long zuId, ZDBRequest request) throws Exception
  	{
  		UserPlanConfig upConfig = ZDBPaymentCache.getUserPlanLimits(zuId, request);
  		return upConfig.liveChat;
  	}

  	public static boolean getImportFromEmailStatus(Long zuId, ZDBRequest request) throws Exception
  	{
  		UserPlanConfig upConfig = ZDBPaymentCache.getUserPlanLimits(zuId, request);
  		return upConfig.importFromEmail;
  	}

  	public static boolean getAuditLogStatus(Long zuId, ZDBRequest request) throws Exception
	{
  		UserPlanConfig upConfig = ZDBPaymentCache.getUserPlanLimits(zuId, request);
  		return upConfig.auditLog;
	}

  	public static boolean getActivityLogStatus(Long zuId, ZDBRequest request) throws Exception
	{
  		UserPlanConfig upConfig = ZDBPaymentCache.getUserPlanLimits(zuId, request);
  		return upConfig.multipleDBOwner;
	}

	public static int getAllowedNoOfAlertSchCount(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.alertSchCount;
	}

	// On-premise users other than ZUID -10 get a fixed 1000. ZUID -10, and every user off premise,
	// get the plan's value.
	public static int getAllowedNoOfSnapshotSchCount(Long zuId, ZDBRequest request) throws Exception
	{
		if(ZDBUtil.IS_ONPREMISE_BUILD && zuId.longValue() != -10L){
			return 1000;
		}
		
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.snapshotSchCount;
	}

	public static int getUserAPIFrequencyLimit(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.apiFrequencyLimit;
	}

	public static boolean getRebrandStatus(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.userRebranding;
	}

	public static boolean getBackUpStatus(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.userBackUp;
	}

	public static boolean getMultipleDBOwnerStatus(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.multipleDBOwner;
	}

	public static boolean getManageQTTabStatus(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.showManageQTTab;
	}

	public static boolean getDowngradeSumDlgStatus(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.showDowngradeSmryDlg;
	}

	// Index 0 of the deactivation counts holds query tables; a null or empty array gives 0.
	public static int getDeActivatedQueryTableCount(Long zuId, ZDBRequest request) throws Exception
	{
		Object[] userDeAct = getDeActFeaturesCount(zuId, request);
		int count = 0;
		if(userDeAct != null && userDeAct.length > 0)
		{
			count = (Integer)userDeAct[0];
		}
		return count;
	}

	public static Object[] getDeActFeaturesCount(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.getDeActFeaturesCount();
	}

	public static String getUserProfileId(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.userProfileId;
	}

	public static String getUserBillingDate(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.billingDate;
	}

	public static String getUserBillingPeriod(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		String billPeriod = upConf.billingPeriod;
		return billPeriod;
	}

	public static Object getUserBillingPeriod(Long zuId, boolean asString, ZDBRequest request) throws Exception
	{
		// The stored term text is converted by the two-argument form below.
		String billPeriod = getUserBillingPeriod(zuId, request);
		return getUserBillingPeriod(asString, billPeriod);
	}

	// Maps a term by its position in PAYTERMS, ignoring case. Positions 0 to 3 give Monthly/1,
	// Quarterly/3, Half-Yearly/6 and Yearly/12. A term not found, or found only past position 3,
	// gives "" or 0. billPeriod must not be null.
	public static Object getUserBillingPeriod(boolean asString, String billPeriod) throws Exception
	{
		for(int i=0; i<PAYTERMS.length; i++)
		{
			if(billPeriod.equalsIgnoreCase(PAYTERMS[i]))
			{
				switch(i)
				{
					case 0:
						return (asString)?"Monthly":1;
					case 1:
						return (asString)?"Quarterly":3;
					case 2:
						return (asString)?"Half-Yearly":6;
					case 3:
						return (asString)?"Yearly":12;
				}
			}
		}
		return (asString)?"":0;
	}

	public static int getUserCountAlertPercentage(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.userCountAlert;
	}

	// Counts the rows of ZDBGetUserSchImportList; a null or empty result gives 0.
	public static int getUserSchImpCount(Long zuId) throws Exception
	{
		ArrayList<Object[]> schList = getUserSchImportObjIds(zuId);
		if(schList != null && schList.size() > 0)
		{
			return schList.size();
		}
		return 0;
	}

	private static ArrayList<Object[]> getUserSchImportObjIds(Long zuId) throws Exception
	{
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		String qry = SQLQueryAPI.getSQLString("ZDBGetUserSchImportList",new Object[][]{{"OWNER_ZUID",zuId}}, true);
		return SQLQueryAPI.getAsListOfArray(qry, new RptSQLAdapter(zsoId.toString()));
	}

	public static long getUserPlanConfigModifiedTime(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.lastModifiedTime;
	}

	// Reads the modification time straight from the database; with no row it returns -1.
	public static Long getActualUserPlanModifiedTime(Long zuId) throws Exception
	{
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		String qry=SQLQueryAPI.getSQLString("ZDBGetUserPlanConfigModifiedTime",new Object[][]{{"ZUID",zuId}});
		Long modTime=(Long)SQLQueryAPI.getFirstValue(qry,new RptSQLAdapter(zsoId.toString()));
		if(modTime != null)
		{
			return modTime;
		}
		return new Long(-1);
	}

	public static ArrayList<UserAddOnConfig> getUserAddOns(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.getUserAddOnDetails();
	}

	public static HashMap<Long, UserAddOnConfig> getUserAddOnPlanIdMap(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.addOnPlanIdMap;
	}

	public static HashMap<Long, UserAddOnConfig> getUserAddOnIdMap(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.addOnIdMap;
	}

	public static HashMap<Long, ArrayList<UserAddOnConfig>> getUserAddOnsIdMap(Long zuId, ZDBRequest request) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
		return upConf.addOnsIdMap;
	}

	private static ArrayList<Long> getUserAddOnIdList(Long zuId, ZDBRequest request) throws Exception
	{
		// Keys of the add-on-id map, that is add-on ids rather than plan ids.
		HashMap<Long, UserAddOnConfig> addOnIdMap = getUserAddOnIdMap( zuId, request);
		return ZDBPaymentUtil.getKeyListFromMap(addOnIdMap);
	}

	private static ArrayList<Long> getUserAddOnPlanIdList(Long zuId, ZDBRequest request) throws Exception
	{
		HashMap addOnPIdMap = getUserAddOnPlanIdMap(zuId, request);
		return ZDBPaymentUtil.getKeyListFromMap(addOnPIdMap);
	}

	private static ArrayList<Long> getUserAddOnHavingProfileID( Long zuId, ZDBRequest request, String profileId) throws Exception
	{
		// Collects the plan ids of add-ons whose profile id equals profileId exactly, case
		// included.
		HashMap addOnPIdMap = getUserAddOnPlanIdMap(zuId, request);
		ArrayList<Long> addOnIdList = new ArrayList<Long>();
		for( Iterator<Long> it = addOnPIdMap.keySet().iterator(); it.hasNext(); )
		{
			Long addPlanId = it.next();
			if( ((UserAddOnConfig)addOnPIdMap.get(addPlanId)).userProfileId.equals( profileId ) )
			{
				addOnIdList.add( addPlanId );
			}
		}
		return addOnIdList;

	}

	public static boolean isConnectorActive( Long zuid, ZDBRequest req,Long connectorPID) throws Exception
	{
		// Connector add-ons all sit under the single id from getConnectorAddOnId, so that list is
		// searched for connectorPID's plan id. No entry under that id gives false.
		HashMap<Long, ArrayList<UserAddOnConfig> > userAddOns = getUserAddOnsIdMap(zuid, req); //Connector addonId as key
		Long connectorAddOnId = ZDBPaymentCache.getConnectorAddOnId();
		if( userAddOns!=null && userAddOns.containsKey( connectorAddOnId ) )
		{
			ArrayList<UserAddOnConfig> cntrAddOnList = userAddOns.get(connectorAddOnId);
			for( UserAddOnConfig cntrAddOn : cntrAddOnList )
			{
				if(cntrAddOn.getAddOnPlanId() == connectorPID.longValue())
				{
					return true;
				}
			}
			return false;
		}
		return false;
	}

	public static String getUserAddOnsAsString(long zuId, ZDBRequest request, boolean includeConnector) throws Exception
	{
		// Builds a summary from getUserAddOnDetails, joined with ", " in a fixed order: users,
		// rows, mail schedules, API units, connectors when asked, bundle rows, single rows, single
		// mail schedules, alerts, then snapshots when snapshots are enabled. OTHERS keys are never
		// shown.
		String addOnDet = "";
		Map<String,Object> userAddOns = getUserAddOnDetails(zuId, request);
		// The user count is left out for suite users who are on trial or on the standard plan that
		// isZohoOneStandardPlan checks.
		if(userAddOns.containsKey("USER") && !(ZohoSuiteHandlerUtil.isZohoSuiteUser(request) && (ZDBTrialUser.isTrialUser(Long.valueOf(zuId), request) || ZohoOneHandlerUtil.isZohoOneStandardPlan(zuId, request)) ) )
		{
			int addOnUser = (Integer)userAddOns.get("USER");
			// 1 gives "1 User" and 3 gives "3 Users".
			addOnDet = (addOnUser > 1) ? addOnUser + " Users" : addOnUser + " User";
		}
		if(userAddOns.containsKey("ROWS"))
		{
			String addOnRows = (String)userAddOns.get("ROWS");
			addOnDet = (addOnDet.equalsIgnoreCase("")) ? addOnRows : addOnDet + ", " + addOnRows;
		}
		if(userAddOns.containsKey("MAILSCHED"))
		{
			String addOnEmlSchd = (String)userAddOns.get("MAILSCHED");
			addOnDet = (addOnDet.equalsIgnoreCase("")) ? addOnEmlSchd : addOnDet + ", " + addOnEmlSchd;
		}
		if(userAddOns.containsKey("APIUNITS"))
		{
			String addOnAPIUnits = (String)userAddOns.get("APIUNITS");
			addOnDet = (addOnDet.equalsIgnoreCase("")) ? addOnAPIUnits : addOnDet + ", " + addOnAPIUnits;
		}
		if(includeConnector && userAddOns.containsKey("CONNECTORS"))
		{
			String addOnCnctr = (String)userAddOns.get("CONNECTORS");
			addOnDet = (addOnDet.equalsIgnoreCase("")) ? addOnCnctr : addOnDet + ", " + addOnCnctr;
		}
		if(userAddOns.containsKey("CRMPLUSROWS"))
		{
			Long crmPlusAddOnRows = (Long)userAddOns.get("CRMPLUSROWS");
			// Long division keeps whole millions only: 2,500,000 shows as "2 Million Rows".
			String crmPlusAddOnRowsDisp = (crmPlusAddOnRows/1000000) + " Million Rows";
			addOnDet = (addOnDet.equalsIgnoreCase("")) ? crmPlusAddOnRowsDisp : addOnDet + ", " + crmPlusAddOnRowsDisp;
		}
		if(userAddOns.containsKey("SINGLEADDONIDROWS"))
		{
			int addOnRows = (Integer)userAddOns.get("SINGLEADDONIDROWS");
			// Float division keeps the fraction: 2,500,000 shows as "2.5 Million Rows".
			String addOnRowsDisplay = (addOnRows/1000000f) + " Million Rows";
			addOnDet =(addOnDet.equalsIgnoreCase("")) ? addOnRowsDisplay : addOnDet + ", " + addOnRowsDisplay;
		}
		if(userAddOns.containsKey("SINGLEADDONIDMAILSCHED"))
		{
			int addOnEmlSchd = (Integer)userAddOns.get("SINGLEADDONIDMAILSCHED");
			String addOnEmlSchdDisplay = addOnEmlSchd +" Scheduled Emails";
			addOnDet = (addOnDet.equalsIgnoreCase("")) ? addOnEmlSchdDisplay : addOnDet + ", " + addOnEmlSchdDisplay;
		}
		if(userAddOns.containsKey("ALERTSCHED"))
		{
			int addOnAlertSchedQuantity = (Integer) userAddOns.get("ALERTSCHED");
			String alertAddDisplayStr = addOnAlertSchedQuantity +" Scheduled Alerts";
			addOnDet = (addOnDet.equalsIgnoreCase("")) ? alertAddDisplayStr : addOnDet + ", " + alertAddDisplayStr;
		}
		if(ZRSnapshotUtil.isSnapshotEnabled(zuId) && userAddOns.containsKey("SNAPSHOTSCHED"))
		{
			int addOnSnapshotSchedQuantity = (Integer) userAddOns.get("SNAPSHOTSCHED");
			String snapshotAddDisplayStr = addOnSnapshotSchedQuantity +" Scheduled Snapshots";
			addOnDet = (addOnDet.equalsIgnoreCase("")) ? snapshotAddDisplayStr : addOnDet + ", " + snapshotAddDisplayStr;
		}
		return addOnDet;
	}

	public static String getUserConnectors(long zuId, ZDBRequest req) throws Exception
	{
		// Joins the display names with ", " and strips the trailing one; no connectors gives "-".
		// HashMap order decides the sequence, so it is not fixed.
		Map<String,String> connectors = getUserConnectorDetails(zuId, req);
		String str="";
		Iterator<String> itr=connectors.keySet().iterator();
		while(itr.hasNext())
		{
			str += itr.next() + ", ";
		}
		return (str.equals("")) ? "-" : str.replaceAll(", $", "");
	}

	public static String getUserPaymentDetails(Long zuId, ZDBRequest req) throws Exception
	{
		// The period is left off when the amount is 0.00, or when the period is null or the text
		// "null".
		String period = (String) getUserBillingPeriod(zuId,true,req);
		String costPerTerm = getUserRecurringAmount(zuId, req);
		return (costPerTerm.equals("0.00") ||  (period==null || period.equalsIgnoreCase("null")) ) ? costPerTerm : costPerTerm + " - " + period;
	}

	public static HashMap<String,String> getUserConnectorDetails(long zuId, ZDBRequest req) throws Exception
	{
		// Maps the display name of each enabled service of each connector add-on the user holds to
		// a status text. The plan position passed on is zero-based: getPlanIdIndex minus 1.
		HashMap<String,String> cntrDets = new HashMap<String,String>();
		Long userPlanId = getUserPlanId(zuId, req);
		int userPlanIdx = getPlanIdIndex(userPlanId)-1;
		String displayName = null;

		for(int i=0; i<CONNECTOR_ADDONS.length; i++)
		{
			Long cntrPlanId = CONNECTOR_ADDONS[i];
			HashMap<Long,UserAddOnConfig> addOnPlanIdVsDetsMap = getAddOnPlanIdVsDetsMap(getUserAddOns(zuId, req));
			if(addOnPlanIdVsDetsMap.containsKey(cntrPlanId))
			{
				ConnectorCommonInfo info = ZRConnectorFactory.getCommonInfoFromAddOnPlanId(cntrPlanId);
				for(String service:info.getServiceList())
				{
					// Plan ids 3301 and 3315 use fixed display names, and 3315 is listed only when
					// zr.ganalytics.multi.enable is on for the acting user. Other connectors list
					// only the services enabled for this request.
					if(cntrPlanId.longValue() == 3301L) {
						displayName = I18NAPI.g(req, "zrpt.pricing.plan.oldrecruit.addon");
					}
					else if(cntrPlanId.longValue() == 3315L) {
						if(!ZDBGlobalSettings.isNewImplmn(req.getZUID(), "zr.ganalytics.multi.enable")) {
							continue;
						}
						displayName = I18NAPI.g(req, "zrpt.pricing.plan.ga.addon.dispname");
					}
					else {
						if(!info.isEnabled(req, service)) {
							continue;
						}
						displayName = info.getDisplayName(req, service);
					}
					cntrDets.put(displayName, getConnectorStatus(userPlanIdx, cntrPlanId, req));
				}
			}
		}
		return cntrDets;
	}

	private static String getConnectorStatus(int planIdx, Long cntrPlanId, ZDBRequest req)
	{
		// Positions 0 and 7 always read as purchased. Paid-plan connectors, and positions 3, 4, 5,
		// 14 and 15, read as available in the current plan; everything else reads as purchased.
		if (planIdx == 0 || planIdx == 7)
		{
			return I18NAPI.g(req, "zrpt.pricing.connector.purchased");
		}
		
		if  (Arrays.asList(PAIDPLAN_CONNECTOR_ADDONS).contains(cntrPlanId) || 
			planIdx == 3 || planIdx == 4 || planIdx == 5
			|| planIdx == 14 || planIdx == 15)
		{
			return I18NAPI.g(req, "zrpt.pricing.currentplan.available");
		}

		return I18NAPI.g(req,"zrpt.pricing.connector.purchased");
	}

	private static HashMap<Long, UserAddOnConfig> getAddOnPlanIdVsDetsMap(ArrayList<UserAddOnConfig> addOnDetails)
	{
		// Indexes add-ons by plan id, with a later entry for the same plan id replacing an earlier
		// one. Null or empty input gives an empty map.
		HashMap<Long,UserAddOnConfig> addOnPlanIdVsDetsMap = new HashMap<Long,UserAddOnConfig>();
		if(addOnDetails!=null && !addOnDetails.isEmpty())
		{
			for(int i=0; i < addOnDetails.size(); i++)
			{
				addOnPlanIdVsDetsMap.put(addOnDetails.get(i).addOnPlanId,addOnDetails.get(i));
			}
		}
		return addOnPlanIdVsDetsMap;
	}

    public static Map<String,Object> getUserAddOnDetails(long zuid,ZDBRequest req) throws Exception
    {
		// Keys the user's add-ons by add-on id. 1 gives the user quantity; 2, 3 and 5 give the
		// add-on name; 4 gives a comma-joined list of connector names. 6 gives rows times
		// quantity, and 7 to 10 give quantities. Other non-zero ids are kept as OTHERS plus the
		// list index. Apart from connectors, a later add-on with the same id overwrites an earlier
		// one.
		ArrayList<UserAddOnConfig> addOnDetails = getUserAddOns(zuid,req);
		Map<String,Object> userAddOns = new HashMap<String,Object>();
		if(addOnDetails!=null && addOnDetails.size()>0)
		{
			for(int i=0;i<addOnDetails.size();i++)
			{
				UserAddOnConfig userAddOn = addOnDetails.get(i);
				int addOnId = (int)userAddOn.addOnId;
				switch(addOnId){
					case 1 :
											int addOnUser = userAddOn.quantity;
											userAddOns.put("USER",addOnUser);
											break;
					case 2 :
											userAddOns.put("ROWS",userAddOn.addOnName);
											break;
					case 3 :
											userAddOns.put("MAILSCHED",userAddOn.addOnName);
											break;
					case 4	:
											// connector add-ons are collected as a comma separated list
											String cntrs = (String)userAddOns.get("CONNECTORS");
											cntrs = cntrs!=null && cntrs.length()>0 ? cntrs +"," +userAddOn.addOnName:userAddOn.addOnName;
											userAddOns.put("CONNECTORS",cntrs);
											break;
					case 5	:
											userAddOns.put("APIUNITS",userAddOn.addOnName);
											break;
					case 6 :
											long addOnCRMPlusRows = userAddOn.addOnRows;
											int addOnCRMPlusQty = userAddOn.quantity;
											// Long times int stays in long: 1,000,000 rows with
											// quantity 3 gives 3,000,000.
											userAddOns.put("CRMPLUSROWS",addOnCRMPlusRows*addOnCRMPlusQty);
											break;
					case 7:
											userAddOns.put("SINGLEADDONIDROWS",userAddOn.quantity);
											break;
					case 8 :
											userAddOns.put("SINGLEADDONIDMAILSCHED",userAddOn.quantity);
											break;
					case 9 :
											userAddOns.put("ALERTSCHED",userAddOn.quantity);
											break;
					case 10 :
											userAddOns.put("SNAPSHOTSCHED",userAddOn.quantity);
											break;
                    default :
                    						if(addOnId!=0)
                    							{
                    								userAddOns.put("OTHERS"+i,userAddOn.addOnName);
                    							}
                    							break;
				}
			}
		}
		return userAddOns;
	}

	/**
     * Gets createdTime and converts it to Human Readable format.
     * @param zuid
     * @return Date String
     * @throws Exception
     */
    public static String getZRUserRegTime(Long zuid) throws Exception
    {
        // Reads the account creation time by org id from the server database; on-premise uses the
        // current time instead. If nothing is found, the registration time from the ID service is
        // used before formatting.
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuid);
        String sqlQry = SQLQueryAPI.getSQLString("ZDBGetUserAccountCreatedTime", new Object[][]{{"LOGIN_NAME",zsoId.toString()}});
        Long crtdTime = null;
        if(ZDBUtil.IS_ONPREMISE_BUILD){
        	crtdTime = System.currentTimeMillis();
        } else {
        	crtdTime = (Long)SQLQueryAPI.getFirstValue(sqlQry,SQLQueryAPI.getJbossDBAdapter());
        }
        if (crtdTime == null)
        {
            crtdTime = ZDBZIDUtil.getUserRegTime(zuid);
        }
        String crtdTimeStr = ZDBPaymentUtil.getReportsCreatedDateString(crtdTime);
        return crtdTimeStr;
    }

    /**
     * To get a single user's all plan details in array form
     * @param zuid
     * @return array of user's plan limit details
     * @throws Exception
     */
    public static Object[] getUserPlanAsArray(Long zuid,ZDBRequest request)
            throws Exception{
	// Values are positional: 0 plan id, 1 workspaces, 2 rows, 3 users, 4 query tables, 5 rebrand,
	// 6 backup, 7 profile, 8 bill date, 9 term text, 10 scheduled imports, 11 multiple owners, 12
	// recurring amount, 13 API units. Then 14 API frequency, 15 mail schedules, 16 reports, 17
	// groups, 18 private links, 19 API units per day, 20 slideshow, 21 live chat, 22 import from
	// email, 23 audit log, 24 alerts, 25 snapshots.
	Object[] userPlanLimits = {getUserPlanId(zuid,request),
				   getAllowedNoOfDBs(zuid,request),
				   getAllowedNoOfRows(zuid,request),
				   getAllowedNoOfSharedUsers(zuid,request),
				   getAllowedNoOfQTs(zuid,request),
				   getRebrandStatus(zuid,request),
                   getBackUpStatus(zuid,request),
                   getUserProfileId(zuid,request),
                   getUserBillingDate(zuid,request),
                   getUserBillingPeriod(zuid,true,request),
                   getAllowedNoOfScheduledImports(zuid,request),
                   getMultipleDBOwnerStatus(zuid,request),
	               getUserRecurringAmount(zuid,request),
				   getAllowedNoAPIUnits(zuid,request),
				   getUserAPIFrequencyLimit(zuid,request),
				   getAllowedNoOfMailSchCount(zuid,request),
				   getAllowedNoOfReportsCount(zuid,request),
				   getDBGroupStatus(zuid,request),
				   getPvtLinkStatus(zuid,request),
				   getAllowedNoOfAPIUnitsPerDay(zuid,request), 
				   getSlideShowStatus(zuid,request), 
				   getLiveChatStatus(zuid,request),
				   getImportFromEmailStatus(zuid,request),
				   getAuditLogStatus(zuid, request),
				   getAllowedNoOfAlertSchCount(zuid, request),
				   getAllowedNoOfSnapshotSchCount(zuid, request),
				   };
        return userPlanLimits;
    }

    /**
     * To get Users list count details.
     * @param zuid
     * @return Long, user list count
     * @throws Exception
     */
    public static long getUsersListCount(Long zuid,String criteria)
            throws Exception{
        // CRITERIA is passed into the template as given, and the query runs with a null adapter.
        String userCountQuery = SQLQueryAPI.getSQLString("ZDBGetUserListCount",
            new Object[][]{
            {"OWNER_ZUID",zuid},
			{"CRITERIA",criteria}});
        return (Long)SQLQueryAPI.getFirstValue(userCountQuery,null);
    }

    /**
     * To get a single user's current resource usage details
     * @param option
     * @param zuid
     * @return user's usage details
     * @throws Exception
     */
    public static Object getExistingUserDBDetails(int option, Long zuid, ZDBRequest req) throws Exception {
        return getExistingUserDBDetails(option, zuid);
    }

    /** The usage record is kept by user, so the org id adds nothing. */
    public static Object getExistingUserDBDetails(int option, Long zuid, ZDBRequest req, Long zsoId) throws Exception {
        return getExistingUserDBDetails(option, zuid);
    }

    public static Object getExistingUserDBDetails(int option,Long zuid)
            throws Exception{

            // Returns one usage figure. Option 0 gives rows as a Long; options 1, 2, 3 and 6 give
            // query tables, shared users, workspaces and reports as Integers. Any other option
            // returns null. A user with no usage record gets one through addFirstTimeUsers, which
            // is then read again.
            Object[] userDetailsObj = ZRResource.getUserResourcesInfo(zuid);
            long existingRowsCount = 0;
            int existingQTCount = 0;
            int existingUserCount = 0;
            int existingDBCount = 0;
	    int existingMailSchCount = 0;
	    int existingReportsCount = 0;
           if(userDetailsObj == null)
           {
               ZDBPaymentCache.addFirstTimeUsers(zuid);
               userDetailsObj = ZRResource.getUserResourcesInfo(zuid);
           }
            switch (option)
            {
            case 0:existingRowsCount =  ZDBPaymentUtil.getLongValueFromArray(userDetailsObj,0);  
                return existingRowsCount;

            case 1:existingQTCount = ZDBPaymentUtil.getIntValueFromArray(userDetailsObj,1);
                return existingQTCount;

            case 2:existingUserCount = ZDBPaymentUtil.getIntValueFromArray(userDetailsObj,2);
                return existingUserCount;

            case 3:existingDBCount = ZDBPaymentUtil.getIntValueFromArray(userDetailsObj,3);
                return existingDBCount;

            case 6:existingReportsCount = ZDBPaymentUtil.getIntValueFromArray(userDetailsObj,6);
                return existingReportsCount;
            }
        return null;
    }

     /**
     * To get All SharedUsers list for a user.
     * @param owner_zuid
     * @param limitStr
     * @return ArrayList of shared Users list
     * @throws Exception
     */
    public static ArrayList getAllSharedUsersZuId(Long owner_zuid,String pattern,String limitStr)throws Exception{

	// Lists the owner's shared users, read as [0] email and [2] ZUID. Each stored email is
	// replaced with the current address for its ZUID, except for ZUID -10. Then only rows whose
	// email contains pattern as a plain substring are kept; it is not used as a regular
	// expression.
	Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(owner_zuid);
	String userStatusQuery = SQLQueryAPI.getSQLString("ZDBGetAllSharedUsersZuID",
		    new Object[][]{
		    {"OWNER_ZUID",owner_zuid},
		    {"LIMITSTR",limitStr}});
	ArrayList<Object[]> sharedUsersZuId = SQLQueryAPI.getAsListOfArray(userStatusQuery,new RptSQLAdapter(zsoId.toString()));
	Long[] zuIdArrayList = new Long[sharedUsersZuId.size()];
	for (int i=0;i<sharedUsersZuId.size();i++)
	{
	    zuIdArrayList[i] = Long.parseLong(sharedUsersZuId.get(i)[2].toString());
	}
	HashMap<Long, String> hm=  ZDBZIDUtil.getEmailIdsFromZuIds(zuIdArrayList,true,true,true);
	for(int i = 0;i<sharedUsersZuId.size();i++)
	{
	    Long zuID = Long.parseLong(sharedUsersZuId.get(i)[2].toString());
	    if (zuID.longValue() != -10L){
		if(!(sharedUsersZuId.get(i)[0].toString().equalsIgnoreCase(hm.get(zuID)))){
		    sharedUsersZuId.get(i)[0] = (Object)hm.get(zuID);
		}
	    }
	}
	ArrayList<Object[]> resultSet = new ArrayList<Object[]>();
	String regex = pattern;
	for (int i = 0; i < sharedUsersZuId.size(); i++)
	{
	    String str = (String)sharedUsersZuId.get(i)[0];
	    if (str.contains(regex))
	    {
		resultSet.add(sharedUsersZuId.get(i));
	    }
	}
	return resultSet;
    }

    /**
     * To get All SharedUsers Status list for a user.
     * @param zuid
     * @param limitStr
     * @return ArrayList of shared Users Status list
     * @throws Exception
     */
    public static ArrayList getAllSharedUsersStatus(Long zuid,String whereStr, String limitStr, Long userZUID)
            throws Exception{
        // Reads from the owner's own org.
        return getAllSharedUsersStatus(zuid, whereStr, limitStr, userZUID, ZDBServiceOrgAPI.getIfZsoIdExist(zuid));
    }

    /** The same list, read from the given org's space. */
    public static ArrayList getAllSharedUsersStatus(Long zuid,String whereStr, String limitStr, Long userZUID, Long zsoId)
            throws Exception{
        String userStatusQuery = SQLQueryAPI.getSQLString("ZDBGetAllSharedUsersStatus",
            new Object[][]{
            {"OWNER_ZUID",zuid},
			{"WHERE_CRITERIA",whereStr},
            {"LIMITSTR",limitStr},
	    {"USER_ZUID",userZUID}});
        // The query's rows carry the email at index 0 and the ZUID at index 2; those two indexes
        // are handed to setEmailIdsForZuids.
        ArrayList<Object[]> sharedUserList = SQLQueryAPI.getAsListOfArray(userStatusQuery,new RptSQLAdapter(zsoId.toString()));
	ZDBZIDUtil.setEmailIdsForZuids(sharedUserList, 0, 2);
	return sharedUserList;
    }

    /**
     * Maps each shared user (email_zaid) to the list of {database name, role} pairs
     * for every database of the given user.
     */
    public static HashMap getSharedUserRolesOnDB(ZDBRequest req,Long zuid,ArrayList<Object[]> sharedUsrList)
            throws Exception{
        // The acting user, matched by both email and ZUID, is ADMIN on every workspace. Others are
        // DBOwner when listed among a workspace's admins for their zaid, or else USER when reached
        // through a group or an individual share for that zaid. Workspaces where a user has no
        // role are left out, and a user with no role anywhere gets no key. sharedUsrList rows are
        // read as [0] email, [2] ZUID, [3] zaid.
        ArrayList<Long> dbIds = ZDBUserDBDetails.getDBListForAnUser(zuid);
        String ownerEmail = ZDBSecurityAPI.getEmailId();
        Long ownerZuId = ZDBSecurityAPI.getZUID();
        HashMap<String, ArrayList<Object[]>> dbwiseRolesForSharedUsers = new HashMap<String, ArrayList<Object[]>>();
        if(dbIds != null && !dbIds.isEmpty())
        {
            HashMap<Long, HashMap<String, ArrayList<String>>> dbUserMap = getDBwiseSharedUsersMap(dbIds);
            HashMap<Long, HashMap<String, ArrayList<String>>> activeInactiveUsersByDb = ZDBSecurityAPI.getActiveAndInactiveUsersWithZaid(dbIds);
            for(int j = 0; j < sharedUsrList.size(); j++)
            {
                ArrayList<Object[]> sharedUsrRolesList = new ArrayList<Object[]>();
                Object[] sharedUserDetails = (Object[])sharedUsrList.get(j);
                for(int i = 0; i < dbIds.size(); i++)
                {
                    Long dbId = dbIds.get(i);
                    HashMap<String, ArrayList<String>> adminMembers = activeInactiveUsersByDb.get(dbId);
                    HashMap<String, ArrayList> groupMembers = ZDBSecurityAPI.getAllGroupsMember(dbId, req);
                    HashMap<String, ArrayList<String>> individualUserList = dbUserMap.get(dbId);
                    Object[] sharedUserRoleInfo = new Object[2];
                    String role = "-";
                    int flag = 0;
                    if(ownerEmail.equalsIgnoreCase((String)sharedUserDetails[0])
                            && ownerZuId.longValue() == ((Long)sharedUserDetails[2]).longValue()){
                        role = "ADMIN";
                        flag = 1;
                    } else if(adminMembers != null){
                        Long sharedZuid = (Long)sharedUserDetails[2];
                        // users without a zuid (-10) are matched by email id, others by zuid
                        if(sharedZuid.longValue() == -10L && adminMembers.get((String)sharedUserDetails[3]) != null
                                && adminMembers.get((String)sharedUserDetails[3]).contains((String)sharedUserDetails[0])){
                            role = "DBOwner";
                            flag = 1;
                        } else if(sharedZuid.longValue() != -10L && adminMembers.get((String)sharedUserDetails[3]) != null
                                && adminMembers.get((String)sharedUserDetails[3]).contains((Long)sharedUserDetails[2])){
                            role = "DBOwner";
                            flag = 1;
                        }
                    }
                    if(flag == 0 && (groupMembers != null && groupMembers.get(sharedUserDetails[3]) != null
                            && groupMembers.get(sharedUserDetails[3]).contains((String)sharedUserDetails[0])
                            || individualUserList != null && individualUserList.get(sharedUserDetails[3]) != null
                            && individualUserList.get(sharedUserDetails[3]).contains((String)sharedUserDetails[0]))){
                        role = "USER";
                    }
                    if(!role.equalsIgnoreCase("-")){
                        sharedUserRoleInfo[0] = ZDBCacheAPI.getDBConfig(dbId, req).getDBName();
                        sharedUserRoleInfo[1] = role;
                        sharedUsrRolesList.add(sharedUserRoleInfo);
                    }
                }
                if(sharedUsrRolesList.size() > 0){
                    String key = (String)sharedUserDetails[0] + "_" + (String)sharedUserDetails[3];
                    dbwiseRolesForSharedUsers.put(key, sharedUsrRolesList);
                }
            }
            return dbwiseRolesForSharedUsers;
        }
        // With no workspaces, only the acting user's email is mapped, to a single "No Database
        // created" entry.
        Object[] sharedUserRoleInfo = {"No Database created", ""};
        ArrayList<Object[]> sharedUsrRolesList = new ArrayList<Object[]>();
        sharedUsrRolesList.add(sharedUserRoleInfo);
        dbwiseRolesForSharedUsers.put(ownerEmail, sharedUsrRolesList);
        return dbwiseRolesForSharedUsers;
    }

    /**
     * Builds dbId -> (zaid -> email ids of the users the database is shared with).
     */
    public static HashMap<Long, HashMap<String, ArrayList<String>>> getDBwiseSharedUsersMap(ArrayList<Long> dbIds)
            throws Exception{
        // Query rows are read as {dbId, email, ZUID, zaid}, and a null zaid is stored under -1. A
        // user with a real ZUID adds all of their primary and secondary emails; a user with ZUID
        // -10 adds only the stored email.
        HashMap<Long, HashMap<String, ArrayList<String>>> dbUserMap = new HashMap<Long, HashMap<String, ArrayList<String>>>();
        String qry = SQLQueryAPI.getSQLString("ZDBSharedUsersForDB",
            new Object[][]{
            {"DBIDS",dbIds},
            {"NON_USERS",NON_USER_ZUIDS}});
        ArrayList<Object[]> userStatusList = SQLQueryAPI.getAsListOfArray(qry,null);
        Long[] zuIdsArr = ZDBGeneralUtil.getLongArrFromObjectArr(userStatusList, 2);
        HashMap<Long, List> zuIdsEmailIdsMap = ZDBZIDUtil.getAllPrimarySecondaryEmailIdsFromZuIds(zuIdsArr,true,true,true);
        for(int i = 0; i < userStatusList.size(); i++)
        {
            Object[] entry = userStatusList.get(i);
            Long dbId = (Long)entry[0];
            String sharedUserEmailId = (String)entry[1];
            long sharedUserZUID = (Long)entry[2];
            String sharedUserZaId = (String)(entry[3] == null ? "-1" : entry[3]);
            HashMap<String, ArrayList<String>> zaIdvsEmailId = new HashMap<String, ArrayList<String>>();
            ArrayList<String> userEmailId = new ArrayList<String>();
            if(dbUserMap.containsKey(dbId))
            {
                zaIdvsEmailId = dbUserMap.get(dbId);
                if(zaIdvsEmailId.containsKey(sharedUserZaId)){
                    if(sharedUserZUID != -10L){
                        zaIdvsEmailId.get(sharedUserZaId).addAll(zuIdsEmailIdsMap.get(Long.valueOf(sharedUserZUID)));
                    } else {
                        zaIdvsEmailId.get(sharedUserZaId).add(sharedUserEmailId);
                    }
                } else {
                    if(sharedUserZUID != -10L){
                        userEmailId.addAll(zuIdsEmailIdsMap.get(Long.valueOf(sharedUserZUID)));
                    } else {
                        userEmailId.add(sharedUserEmailId);
                    }
                    zaIdvsEmailId.put(sharedUserZaId, userEmailId);
                }
            }
            else
            {
                if(sharedUserZUID != -10L){
                    userEmailId.addAll(zuIdsEmailIdsMap.get(Long.valueOf(sharedUserZUID)));
                } else {
                    userEmailId.add(sharedUserEmailId);
                }
                zaIdvsEmailId.put(sharedUserZaId, userEmailId);
                dbUserMap.put(dbId, zaIdvsEmailId);
            }
        }
        return dbUserMap;
    }

    public static int addNewUser(ArrayList emailIds,boolean addInactiveUser,boolean throwException,
                                                    ZDBRequest request,Long zuid,boolean isDBOwner,
                                                    String zdbAction) throws Exception{
        // This and the overloads below fill the missing arguments with null and end in the
        // twelve-argument form.
        return addNewUser(emailIds,addInactiveUser,throwException,request,zuid,isDBOwner,zdbAction,(String)null,(Long)null,(HashMap<String, ArrayList<String>>) null,(List<Object>)null);
    }

    public static int addNewUser(ArrayList emailIds,boolean addInactiveUser,boolean throwException,
                                                    ZDBRequest request,Long zuid,boolean isDBOwner,
                                                    String zdbAction,List<Object> userADInfo) throws Exception{
        return addNewUser(emailIds,addInactiveUser,throwException,request,zuid,isDBOwner,zdbAction,(String)null,(Long)null,(HashMap<String, ArrayList<String>>) null,userADInfo);
    }

    public static int addNewUser(ArrayList emailIds,boolean addInactiveUser,boolean throwException,
            ZDBRequest request,Long zuid,boolean isDBOwner,
            String zdbAction,HashMap<String, ArrayList<String>> emailIdVsLoginName) throws Exception{
      return addNewUser(emailIds,addInactiveUser,throwException,request,zuid,isDBOwner,zdbAction,(String)null,(Long)null,emailIdVsLoginName);
}

    public static int addNewUser(ArrayList emailIds,boolean addInactiveUser,boolean throwException,
                                                    ZDBRequest request,Long zuid,boolean isDBOwner,
                                                    String zdbAction,String domainId,Long dbId) throws Exception{
        return addNewUser(emailIds,addInactiveUser,throwException,request,zuid,isDBOwner,zdbAction,domainId,dbId,(HashMap<String, ArrayList<String>>) null);
    }

    public static int addNewUser(ArrayList emailIds,boolean addInactiveUser,boolean throwException,
                                                    ZDBRequest request,Long zuid,boolean isDBOwner,
                                                    String zdbAction,String domainId,Long dbId,HashMap<String, ArrayList<String>> emailIdVsLoginName) throws Exception{
        return addNewUser(emailIds,addInactiveUser,throwException,request,zuid,isDBOwner,zdbAction,domainId,dbId,emailIdVsLoginName,(List<Object>)null);
    }

  public static int addNewUser(ArrayList emailIds, boolean addInactiveUser, boolean throwException, ZDBRequest request, Long zuId, boolean isDBOwner, String zdbAction, String domainId, Long dbId, HashMap<String, ArrayList<String>> emailIdVsLoginName, List<Object> userADInfo)
    throws Exception
  {
    return addNewUser(emailIds, addInactiveUser, throwException, request, zuId, isDBOwner, zdbAction, domainId, dbId, emailIdVsLoginName, userADInfo, null);
  }

  public static int addNewUser(ArrayList emailIds, boolean addInactiveUser, boolean throwException, ZDBRequest request, Long zuId, boolean isDBOwner, String zdbAction, HashMap<String, ArrayList<String>> emailIdVsLoginName, Long serviceZsoId) throws Exception {
    return addNewUser(emailIds, addInactiveUser, throwException, request, zuId, isDBOwner, zdbAction, null, null, emailIdVsLoginName, null, serviceZsoId);
  }

  public static int addNewUser(ArrayList emailIds, boolean addInactiveUser, boolean throwException, ZDBRequest request, Long zuId, boolean isDBOwner, String zdbAction, List<Object> userADInfo, Long serviceZsoId) throws Exception {
    return addNewUser(emailIds, addInactiveUser, throwException, request, zuId, isDBOwner, zdbAction, null, null, null, userADInfo, serviceZsoId);
  }

  /** As above; a given service org id is used when no workspace is named. */
  public static int addNewUser(ArrayList emailIds, boolean addInactiveUser, boolean throwException, ZDBRequest request, Long zuId, boolean isDBOwner, String zdbAction, String domainId, Long dbId, HashMap<String, ArrayList<String>> emailIdVsLoginName, List<Object> userADInfo, Long serviceZsoId)
    throws Exception
  {
    // The org comes from the workspace when dbId is given, else from serviceZsoId, else from the
    // owner zuId.
    Long zsoId = null;
    DBConfig dbConfig = null;
    if (dbId != null) {
      dbConfig = ZDBCacheAPI.getDBConfig(dbId, request);
      zsoId = dbConfig.getZsoId();
    } else if (serviceZsoId != null) {
      zsoId = serviceZsoId;
    } else {
      zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId, request);
    }

    // Mail configuration is checked before any user is looked up or added.
    APIFactoryProvider.getZRMailAPI().checkIfMailConfigured(request);
    // Workspaces created by zdbintegstart add nobody and return 0.
    if ((dbId != null) && 
      (ZDBCacheAPI.getDBConfig(dbId, request).isCreatedBy(
      "zdbintegstart"))) {
      return 0;
    }

    ZohoSuiteHandlerUtil.throwIfUserNotAllowedToAdd(zuId, emailIds, request);

    ZDBDomainMap dm = request.getDomainMap();
    ArrayList newSharedUsersList = new ArrayList();
    // allowedActiveUsers is the room left: 10 allowed with 8 active leaves 2.
    int allowedUsrCnt = getAllowedNoOfSharedUsers(zuId, request);
    int currentUsrCnt = ((Integer)getExistingUserDBDetails(2, zuId)).intValue();
    int allowedActiveUsers = allowedUsrCnt - currentUsrCnt;
    int activeUsersAdded = 0;
    boolean isReqFrmAddUsr = false;
    String userFullName = ZDBSecurityAPI.getFullName();
    if (zdbAction != null) {
      isReqFrmAddUsr = (zdbAction.equals("ADDNEWUSER")) || 
        (zdbAction.equals("ADDDBUSER"));
    }
    ArrayList stObj = new ArrayList();
    ArrayList szObj = new ArrayList();
    // Existing shared users are split by zaid. Portal users go into zaIdVsUserLists as {emails,
    // ZUIDs}; default-domain users (zaid -1) go into stObj and szObj.
    ArrayList<Object[]> userStatusList = getAllSharedUsersStatus(zuId, "", "", Long.valueOf(-999L));
    HashMap zaIdVsUserLists = new HashMap();

    for (Object[] userObj : userStatusList) {
      String zaId = (String)userObj[3];
      if (!zaId.equals("-1")) {
        Object[] userInfo = (Object[])zaIdVsUserLists.get(zaId);
        ArrayList emailList = new ArrayList();
        ArrayList zuIdList = new ArrayList();
        if (userInfo == null) {
          userInfo = new Object[2];
          userInfo[0] = emailList;
          userInfo[1] = zuIdList;
          zaIdVsUserLists.put(zaId, userInfo);
        } else {
          emailList = (ArrayList)userInfo[0];
          zuIdList = (ArrayList)userInfo[1];
        }
        emailList.add((String)userObj[0]);
        zuIdList.add((Long)userObj[2]);
      } else {
        stObj.add((String)userObj[0]);
        szObj.add((Long)userObj[2]);
      }
    }
    HashMap emailIdsAndZuidsMap = ZDBZIDUtil.getZUIDsFromEmailIds(emailIds, true);
    ArrayList zropSuccUsers = new ArrayList();
    Map usernamePwdMap = new HashMap();
    boolean isWorkspaceCreator = true;
    if (dbId != null) {
      isWorkspaceCreator = ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, request);
    }
    // When this attribute is true, the trusted-domain check below is skipped for every email.
    Object firstSignin = request.getAttribute("skipSecurityControlCheckForFirstSigninReq");

    ArrayList nonzohousers = new ArrayList();
    for (int i = 0; i < emailIds.size(); i++) {
      String emailId = (String)emailIds.get(i);

      if ((firstSignin == null) || (!((Boolean)firstSignin).booleanValue())) {
        ZDBSecurityAPI.checkAndThrowIfNotTrustedDomainShare(emailId, zsoId, isWorkspaceCreator);
      }

      Long userZUID = null;
      if (domainId != null) {
        userZUID = ZRClientPortalAPI.getZUIDFromEmailId(emailId, domainId);
      } else {
        userZUID = (Long)emailIdsAndZuidsMap.get(emailId);
      }
      
      // A ZUID of -10 marks the nonZohoUsr case. The lookup must return a ZUID for every email, or
      // unboxing it throws.
      boolean nonZohoUsr = userZUID.longValue() == -10L;
      boolean isCusDomain = dm.isCustomDomain();

      emailId = emailId.toLowerCase();

      boolean isPresent = false;
      if (domainId != null) {
        Object[] userInfo = (Object[])zaIdVsUserLists.get(domainId);
        ArrayList emailIdsList = new ArrayList();
        ArrayList zuIdsList = new ArrayList();
        if (userInfo != null) {
          if (userInfo[0] != null)
          {
            emailIdsList = (ArrayList)userInfo[0];
          }if (userInfo[1] != null)
          {
            zuIdsList = (ArrayList)userInfo[1];
          }
        }isPresent = ((((nonZohoUsr) || (!(zuIdsList.contains(userZUID)))) && 
          (!(ZDBGeneralUtil.containsElementIgnoreCase(emailIdsList, emailId)))) ? 
          true : false);
      }
      else
      {
        isPresent = ((((nonZohoUsr) || (!(szObj.contains(userZUID)))) && 
          (!(ZDBGeneralUtil.containsElementIgnoreCase(stObj, emailId)))) ? 
          true : false);
      }
      if (isPresent)
      {
        boolean status = true;
        // Row layout: 0 email, 1 active flag, 2 owner ZUID, 3 user ZUID, 4 zaid or -1, 5 sequence
        // id, 6 org id.
        Object[] insRow = new Object[7];

        Long surrKeyVal = ZDBMetaDataUtil.getNextSeqGenValue("ZDBUserList.ID");
        insRow[0] = emailId;
        insRow[2] = zuId;
        insRow[3] = userZUID;
        insRow[4] = ((domainId == null) ? "-1" : domainId);
        insRow[5] = surrKeyVal;
        insRow[6] = zsoId;

        // The support email is always added as active and never uses up room.
        if (emailId.equalsIgnoreCase(ZDBDomainAPI.getDefaultInst(request)
          .getSupportMailId(request)))
        {
          insRow[1] = Boolean.valueOf(status);
          newSharedUsersList.add(insRow);
          // On-premise, a nonZohoUsr is first created in IAM, using the login and display names
          // from emailIdVsLoginName when given. A returned ZUID above 0 replaces -10 in the row.
          // If creation fails, every IAM user made earlier in this call is deleted and the call
          // throws.
          if ((nonZohoUsr) && (ZDBUtil.IS_ONPREMISE_BUILD)) {
            try {
              if (emailIdVsLoginName != null) {
                request.paramMap.put("loginName", 
                  ((ArrayList)emailIdVsLoginName.get(emailId)).get(0));
                request.paramMap.put("DISPLAYNAME", 
                  ((ArrayList)emailIdVsLoginName.get(emailId)).get(1));
              }
              long userZuId = APIFactoryProvider.getZRUserAPI()
                .addUserInIAM(emailId, status, request, 
                usernamePwdMap, userADInfo);
              insRow[3] = ((userZuId > 0L) ? Long.valueOf(userZuId) : insRow[3]);
              zropSuccUsers.add(Long.valueOf(userZuId));
            } catch (IAMException e) {
              logger.log(
                Level.SEVERE, "ZROPException occurred while adding users to IAM due to " + e.toString());
              e.printStackTrace();
              if (!(zropSuccUsers.isEmpty())) {
                try {
                  APIFactoryProvider.getZRUserAPI().deleteUsersFromIAM(
                    zropSuccUsers);
                } catch (Exception ee) {
                  ee.printStackTrace();
                }
              }
              throw new ZDBException(
                ZROP_USER_ADDITION_FAILED_IN_IAM, 
                new Object[] { emailId }, null);
            }
          }
        }
        else {
          // With no room left, a user is added as inactive; on-premise, a user with a ZUID takes
          // their IAM active flag instead. An inactive user is refused unless addInactiveUser is
          // set.
          if (allowedActiveUsers < 1) {
            status = false;
            if ((ZDBUtil.IS_ONPREMISE_BUILD) && (!nonZohoUsr)) {
              status = ZDBZIDUtil.getIamUser(userZUID).isActive();
            }

            if ((!status) && (!addInactiveUser)) {
              if ((isDBOwner) && (!isCusDomain))
                ZDBPaymentExceptionAPI.throwUsrCountExceeded(
                  allowedUsrCnt, request);
              else
                ZDBPaymentExceptionAPI
                  .throwUsrCountExceededForSharedUsr(
                  allowedUsrCnt, request);
            }
          }
          else {
            activeUsersAdded++;
          }
          insRow[1] = Boolean.valueOf(status);
          newSharedUsersList.add(insRow);

          // With the invitation model on, nonZohoUsr emails in the default domain are also
          // recorded as {email, org id, current time}.
          if ("true".equalsIgnoreCase(ZDBGlobalSettings.get("za.invitation.model.enable", "false")))
          {
            if ((nonZohoUsr) && ((domainId == null) || ("-1".equals(domainId)))) {
              Object[] row = new Object[3];
              row[0] = insRow[0];
              row[1] = insRow[6];
              row[2] = Long.valueOf(System.currentTimeMillis());

              nonzohousers.add(row);
            }
          }

          // Same IAM creation and rollback as for the support email, here with the active flag
          // decided above.
          if ((nonZohoUsr) && (ZDBUtil.IS_ONPREMISE_BUILD)) {
            try {
              if (emailIdVsLoginName != null) {
                request.paramMap.put("loginName", 
                  ((ArrayList)emailIdVsLoginName.get(emailId)).get(0));
                request.paramMap.put("DISPLAYNAME", 
                  ((ArrayList)emailIdVsLoginName.get(emailId)).get(1));
              }
              long userZuId = APIFactoryProvider.getZRUserAPI()
                .addUserInIAM(emailId, status, request, 
                usernamePwdMap, userADInfo);
              insRow[3] = ((userZuId > 0L) ? Long.valueOf(userZuId) : insRow[3]);
              zropSuccUsers.add(Long.valueOf(userZuId));
            } catch (Exception e) {
              logger.log(
                Level.SEVERE, "**ZROPException occurred while adding users to IAM due to " + e.toString());
              e.printStackTrace();
              if (!(zropSuccUsers.isEmpty())) {
                try {
                  APIFactoryProvider.getZRUserAPI().deleteUsersFromIAM(
                    zropSuccUsers);
                } catch (Exception ee) {
                  ee.printStackTrace();
                }
              }
              throw new ZDBException(
                ZROP_USER_ADDITION_FAILED_IN_IAM, 
                new Object[] { emailId }, null);
            }
          }
          // The room drops for each non-support user, even one added as inactive, so it can go
          // below zero and still read as no room.
          allowedActiveUsers--;

          ZDBServiceOrgAPI.getIfZsoIdExist(userZUID);
          request.setAttribute("EMAILID", emailId);

          // Invitations go out only for ADDNEWUSER or ADDDBUSER requests outside a portal. The
          // flag is false for a nonZohoUsr, which sends the sign-up text, and true for users with
          // an account, which sends the sign-in text.
          if ((isReqFrmAddUsr) && (nonZohoUsr) && (domainId == null))
          {
            sendInvitationMail(request, userFullName, false);
          }
          else if ((isReqFrmAddUsr) && 
            (domainId == null)) {
            sendInvitationMail(request, userFullName, true);
          }
        }
      }
      else
      {
        // The email is already shared. On-premise, an email deactivated in IAM fails the call once
        // any shared user is listed. An inactive match in the same zaid also fails, but only when
        // throwException is set.
        for (int j = 0; j < userStatusList.size(); j++) {
          Object[] userStatus = (Object[])userStatusList.get(j);
          String userEmail = (String)userStatus[0];

          userEmail = userEmail.toLowerCase();
          boolean status = ((Boolean)userStatus[1]).booleanValue();
          String zaId = (String)userStatus[3];

          String domainIdToCheck = (domainId == null) ? "-1" : 
            domainId;
          if ((ZDBUtil.IS_ONPREMISE_BUILD) && (ZDBUtil.isDeActivatedInIAM(emailId))) {
            if (ZDBUtil.isFreeEdition()) {
              throw new ZDBException(
                NO_USER_ADDITION_ALLOWED_IN_FREE_EDITION, 
                new Object[] { userEmail }, null);
            } else if (ZDBUtil.isOrgAdminUser()) {
              throw new ZDBException(
                ZROP_SHARE_TO_DEACTIVATEDUSER_FOR_ADMIN, 
                new Object[] { userEmail }, null);
            }
            else {
              throw new ZDBException(
                ZROP_SHARE_TO_DEACTIVATEDUSER_FOR_USER, 
                new Object[] { userEmail }, null);
            }
          }

          if ((userEmail.equalsIgnoreCase(emailId)) && 
            (domainIdToCheck.equals(zaId)) && (!status) && (throwException)) {
            if (ZDBUtil.IS_ONPREMISE_BUILD) {
              throw new ZDBException(ZROP_SHARE_TO_REVOKED_ACCESS_USER, 
                new Object[] { userEmail }, null);
            } else if ((isDBOwner) && (!isCusDomain)) {
              throw new ZDBException(
                SHARE_TO_DEACTIVATED_USR, 
                new Object[] { userEmail }, null);
            } else {
              throw new ZDBException(
                SHARED_USR_SHARE_TO_DEACTIVATED_USR, 
                new Object[] { userEmail }, null);
            }
          }
        }
      }
    }

    // All rows are inserted together after the loop, so an exception for any email leaves none of
    // them inserted.
    if (newSharedUsersList.size() > 0) {
      ZohoSuiteHandlerUtil.importUserInSuiteOrg(request, zuId, zsoId, 
        newSharedUsersList);

      String insertUserQuery = SQLQueryAPI.getSQLString(
        "ZDBAddNewSharedUser", new Object[][] { { "NEWUSERS", 
        newSharedUsersList } });
      SQLQueryAPI.executeUpdate(insertUserQuery, new RptSQLAdapter(
        zsoId.toString()));
      String solutionZAID = ZASolutionUtil.getCurrentZASolution(request).getZAID();
      ZDBServiceOrgAPI.addMembersToServiceOrg(zsoId, newSharedUsersList, solutionZAID);
      // Only users added as active raise the shared-user count.
      if (activeUsersAdded > 0) {
        ZRResource.updateSharedUserCount(activeUsersAdded, zuId);
      }
      ZDBPaymentCache.setPlanConfigModified(zuId);
    }
    if (("true".equalsIgnoreCase(
      ZDBGlobalSettings.get("za.invitation.model.enable", "false"))) && 
      (nonzohousers.size() > 0)) {
      SQLQueryAPI.executeUpdate(
        "AddNonZohoUserDetail", 
        new Object[][] { { "INVITEDUSERS", nonzohousers } }, 
        new RptSQLAdapter(
        ZDBSecurityConstants.SHAREINFONAMESPACEZSOID), true);
    }

    // A failure to add contacts is logged and does not fail the call.
    try {
      ZDBContactsAPI.addContacts(request, String.join(",", emailIds));
    } catch (Exception e) {
      logger.log(Level.WARNING, "Exception while adding zoho contacts ", e);
    }
    // The added-user mail with login details goes out only when IAM users were created and
    // userADInfo is null.
    if ((!(zropSuccUsers.isEmpty())) && (userADInfo == null)) {
      try {
        APIFactoryProvider.getZRUserAPI().sendUserAddedNotificationMail(
          request, usernamePwdMap);
      } catch (Exception ee) {
        ee.printStackTrace();
      }
    }
    // Returns the number of rows inserted, the support email included.
    return newSharedUsersList.size();
  }

  public static boolean checkUserCount(String[] emailIds, boolean throwException, ZDBRequest request, Long zuId, boolean isDBOwner, Long dbId)
    throws Exception
  {
    // A trial run of addNewUser's room check for default-domain emails. Workspaces created by
    // zdbintegstart pass at once. Each email not yet shared, other than the support email, takes
    // one unit of room, and the first one that finds none throws. On-premise, emails that have a
    // ZUID are not counted. For example, with 1 unit of room, two new emails fail on the second.
    if (ZDBCacheAPI.getDBConfig(dbId, request).isCreatedBy("zdbintegstart")) {
      return true;
    }
    ZDBDomainMap dm = request.getDomainMap();
    int allowedUsrCnt = getAllowedNoOfSharedUsers(zuId, request);
    int currentUsrCnt = ((Integer)getExistingUserDBDetails(2, zuId)).intValue();
    int allowedActiveUsers = allowedUsrCnt - currentUsrCnt;

    ArrayList stObj = new ArrayList();
    ArrayList szObj = new ArrayList();
    ArrayList<Object[]> userStatusList = getAllSharedUsersStatus(zuId, "", "", Long.valueOf(-999L));

    for (Object[] userObj : userStatusList) {
      stObj.add((String)userObj[0]);
      szObj.add((Long)userObj[2]);
    }

    HashMap zuidsUserList = ZDBZIDUtil.getZUIDsFromEmailIds(emailIds, true);

    for (int i = 0; i < emailIds.length; i++) {
      String emailId = emailIds[i];
      Long userZUID = (Long)zuidsUserList.get(emailId);
      emailId = emailId.toLowerCase();
      if (((!(ZDBUtil.IS_ONPREMISE_BUILD)) || (userZUID.longValue() == -10L)) && 
        ((userZUID.longValue() == -10L) || (!(szObj.contains(userZUID)))) && 
        (!(ZDBGeneralUtil.containsElementIgnoreCase(stObj, emailId))) && 
        (!(emailId.equalsIgnoreCase(ZDBDomainAPI.getDefaultInst(request)
        .getSupportMailId(request)))))
      {
        if (allowedActiveUsers < 1) {
          if ((isDBOwner) && (!(dm.isCustomDomain())))
            ZDBPaymentExceptionAPI.throwUsrCountExceeded(allowedUsrCnt, 
              request);
          else {
            ZDBPaymentExceptionAPI.throwUsrCountExceededForSharedUsr(
              allowedUsrCnt, request);
          }
        }
        allowedActiveUsers--;
      }
    }
    return true;
  }

	public static boolean checkUserCountForDomain(String [] emailIds, boolean throwException, ZDBRequest request, Long zuId, boolean isDBOwner) throws Exception
	{

		// Same room check for entries written as email###domainId, where -1 is the default domain.
		// Each entry is compared with the shared users of its own domain, and each new one takes
		// one unit of room.
		ZDBDomainMap dm = request.getDomainMap();
		
		int allowedUsrCnt = getAllowedNoOfSharedUsers(zuId,request);

		int currentUsrCnt = (Integer)ZDBPaymentAPI.getExistingUserDBDetails(2, zuId);
		
		int allowedActiveUsers = allowedUsrCnt-currentUsrCnt;
		
		ArrayList<String> stObj = new ArrayList();
		ArrayList<Long> szObj = new ArrayList();
		ArrayList<Object[]> userStatusList =  ZDBPaymentAPI.getAllSharedUsersStatus(zuId, "", "", -999L);
		HashMap<String,Object[]> zaIdVsUserLists = new HashMap<String, Object[]>();
		Object [] userInfo1 = new Object[2];
		userInfo1[0] = stObj;
		userInfo1[1] = szObj;
		zaIdVsUserLists.put("-1", userInfo1);
		for(Object[] userObj : userStatusList){
			String zaId = (String)userObj[3];
			if(!zaId.equals("-1")){
				Object[] userInfo = zaIdVsUserLists.get(zaId);
				ArrayList emailList = new ArrayList();
				ArrayList zuIdList = new ArrayList();

				if(userInfo == null){
					userInfo = new Object[2];
					userInfo[0] = emailList;
					userInfo[1] = zuIdList;
					zaIdVsUserLists.put(zaId, userInfo);
				}else{
					emailList = (ArrayList)userInfo[0];
					zuIdList = (ArrayList)userInfo[1];
				}
				emailList.add((String)userObj[0]);
				zuIdList.add((Long)userObj[2]);
			}else{
				stObj.add((String)userObj[0]);
				szObj.add((Long)userObj[2]);
			}
		}
		HashMap zuidsUserList = new HashMap();
		HashMap<String, String[]> enteredUsersMap = ZDBSecurityAPI.getDomainVsUsersList(emailIds, request);
		if(enteredUsersMap != null){
			// Only the _ZOHO group of entered emails is resolved to ZUIDs in bulk; portal emails
			// are resolved one by one in the loop.
			String[] zEmailIds = enteredUsersMap.get("_ZOHO");
			zuidsUserList = ZDBZIDUtil.getZUIDsFromEmailIds(zEmailIds, true);
		}
		for(int i=0;i<emailIds.length;i++){
			String emailIdInfo = emailIds[i];
			String [] emailIdInfoArr = emailIdInfo.split("###");
			String emailId = emailIdInfoArr[0];
			String domainId = emailIdInfoArr[1];
			Long userZUID = null;
			if(domainId.equals("-1")){
				userZUID = (Long)zuidsUserList.get(emailId);
			}else{
				userZUID = ZRClientPortalAPI.getZUIDFromEmailId(emailId, domainId);
			}
			Object[] userInfo = (Object[])zaIdVsUserLists.get(domainId);
			ArrayList<Long> szObj1 = new ArrayList();
			ArrayList<String> stObj1 = new ArrayList();
			if(userInfo != null){
				szObj1 = (ArrayList)userInfo[1];
				stObj1 = (ArrayList)userInfo[0];
			}

			emailId = emailId.toLowerCase();

			if(userZUID != -10L && szObj1.contains(userZUID)){
				continue;
			}
			if(ZDBGeneralUtil.containsElementIgnoreCase(stObj1, emailId) || emailId.equalsIgnoreCase(ZDBDomainAPI.getDefaultInst(request).getSupportMailId(request))){
				continue;
			}
			if(allowedActiveUsers < 1){
				if(isDBOwner && !dm.isCustomDomain()){
					ZDBPaymentExceptionAPI.throwUsrCountExceeded(allowedUsrCnt,request);
				}else{
					ZDBPaymentExceptionAPI.throwUsrCountExceededForSharedUsr(allowedUsrCnt, request);
				}
			}
			allowedActiveUsers--;
		}
		return true;
	}

	// Defaults zaId to null, meaning the default domain, and skipActivateStatusUpdate to false.
	public static int modifySharedUserStatus(ArrayList<String> emailIdList,ArrayList<Long> zuIdList,boolean activate, Long zuId, ZDBRequest req) throws Exception{
		return modifySharedUserStatus(emailIdList, zuIdList, activate, zuId, req,null);
	}

	public static int modifySharedUserStatus(ArrayList<String> emailIdList,ArrayList<Long> zuIdList,boolean activate, Long zuId, ZDBRequest req,String zaId) throws Exception{
		return modifySharedUserStatus(emailIdList, zuIdList, activate, zuId, req, zaId, false);
	}

    // Activates or deactivates shared users and their workspace shares, moves the shared-user
    // count by the rows changed, and marks the config modified. The change is negative on
    // deactivation, and an entry for the support email is left out of it. The caller's lists are
    // changed in place, and the placeholder entries stay in them afterwards. Returns the raw
    // update count, support email included.
    @SuppressWarnings("unchecked")
	public static int modifySharedUserStatus(ArrayList<String> emailIdList,ArrayList<Long> zuIdList,boolean activate, Long zuId, ZDBRequest req,String zaId, boolean skipActivateStatusUpdate) throws Exception
	{	
    	// Placeholder entries so the lists passed to the queries are never empty
    	emailIdList.add("DUMMY_EMAILID");
    	zuIdList.add(-999L);
    	// On on-premise upgrades the owner is kept out of the status update, then put back before
    	// the share update below.
    	if(ZDBUtil.IS_ONPREMISE_BUILD && req.getAttribute("isUpgrade") != null){
    		emailIdList.remove(ZDBZIDUtil.getEmailIdFromZUID(zuId.longValue()));
    		zuIdList.remove(zuId);
    	}
		
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId,req);
		
		String zaIdCri = ZDBSecurityAPI.getZAIDCriteria("ZAID", zaId,false);
		
		String modifyUserStatus = SQLQueryAPI.getSQLString("ZDBUpdateSharedUserStatus", new Object[][]{{"OWNER_ZUID",zuId},{"EMAILIDS",emailIdList},{"ZUIDS",zuIdList},{"STATUS",activate},{"ZAID",zaId == null?"-1":zaId}});
		
		logger.log(Level.INFO, "Modify user status query : {0}", new Object[]{modifyUserStatus});
		
		int noOfUsers =  SQLQueryAPI.executeUpdate(modifyUserStatus, new RptSQLAdapter(zsoId.toString()));
		
		// For example, 4 rows changed including the support email count as 3, or as -3 when
		// deactivating.
		int noOfUsers1 = ZDBPaymentAPI.supportIdInList(emailIdList.toArray(),req) ? noOfUsers-1 : noOfUsers;
		
		ArrayList dbIds = ZDBUserDBDetails.getDBListForAnUser(zuId);

		noOfUsers1 = !activate ? noOfUsers1*-1 : noOfUsers1;
		
		if(ZDBUtil.IS_ONPREMISE_BUILD && req.getAttribute("isUpgrade") != null){
			emailIdList.add(ZDBZIDUtil.getEmailIdFromZUID(zuId.longValue()));
			zuIdList.add(zuId);
		}
		
		// Each list holds a placeholder, so a size above 1 means at least one real user remains to
		// update.
		if(emailIdList.size()>1 || zuIdList.size()>1)
		{
			if(dbIds!=null && dbIds.size()>0){
				
				// If the owner is migrated to the per-workspace resource limit feature, activation
				// goes through ZRDBUserUtil, unless skipActivateStatusUpdate is set. In every
				// other case the share rows are updated directly, and a migrated owner's
				// deactivation is also passed to ZRDBUserUtil.
				if(ZRDBUserUtil.isDBResourceLimitFeatureEnabled() && activate &&  ZRDBUserUtil.isDbResourceMigrated(zuId, req)) {
					if(!skipActivateStatusUpdate){
						ZRDBUserUtil.activateUsers(zuId, emailIdList, zuIdList, zaId, req);
					}
				} else {
					if(ZRDBUserUtil.isDBResourceLimitFeatureEnabled() && !activate &&  ZRDBUserUtil.isDbResourceMigrated(zuId, req)) {
						ZRDBUserUtil.deactivateUsers(zuId, emailIdList, zuIdList, zaId);
					}
					
					String delShareInfoQry = SQLQueryAPI.getSQLString("ZDBModifySharedUsersStatus", new Object[][]{{"EMAILIDS",emailIdList},{"ZUIDS",zuIdList},{"STATUS",activate},{"DBIDS",dbIds},{"ZAID_CRITERIA",zaIdCri}});
					SQLQueryAPI.executeUpdate(delShareInfoQry,new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
					
					//Mark the databases shared with these users as modified
					if(!ZRDBUserUtil.isDBResourceLimitFeatureEnabled() && !ZRDBUserUtil.isDbResourceMigrated(zuId, req)) {
						String query = SQLQueryAPI.getSQLString("ZDBGetAllDbIdsOfUser", new Object[][]{{"USER_ZUID",zuIdList},{"EMAILIDS",emailIdList},{"OWNER_ZUID",zuId}});
						ArrayList sharedDbIds = SQLQueryAPI.getAsListOfArray(query,new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
						Long[] sharedDbIdsArray = new Long[sharedDbIds.size()];
						for (int i = 0; i < sharedDbIds.size(); i++) {
							sharedDbIdsArray[i] = ((Long) ((Object[])sharedDbIds.get(i))[0]).longValue();
						}
						ZDBCacheAPI.setDBConfigModified(sharedDbIdsArray);
					}
				}
			}
		}
		String solutionZAID = ZASolutionUtil.getCurrentZASolution(req).getZAID();
		// Service org membership status follows the same change for the listed ZUIDs.
		ZDBServiceOrgAPI.updateMemberStatus(zuIdList,zsoId,activate,solutionZAID);
		
		ZRResource.updateSharedUserCount(noOfUsers1, zuId);
		
		//to clear the cache
		ZDBPaymentCache.setPlanConfigModified(zuId);
		
		return noOfUsers;
	}

    public static int modifyMailSchStatus(ArrayList<Long> mailSchList,ArrayList<Long> zuIdList,boolean activate, Long zuId, ZDBRequest req) throws Exception
	{
		
		// Enables or disables the schedules in bulk. The count is returned negated when disabling,
		// for example -2 for two.
		int noOfMailSch=  ZDBSchedulerUtil.bulkScheduleEnableOrDisable(mailSchList,activate);
		
		noOfMailSch = !activate ? noOfMailSch*-1 : noOfMailSch;
		
		return noOfMailSch;

	}

    /**
	* This method checks for the user count and deActivate the users for a channel that has exceeded the limit
	*
	* @return the user count returned by the last status change
	**/    
    private static int deActivateAdditionalUsersForAPlanChange(ZDBRequest request, Long zuId) throws Exception{
    	
    	// Returns the count from the last status change only, not the total across domains.
    	UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
    	HashMap<String, ArrayList<String>> zaIdVsuserList = upConf.activeUsers;
    	String[] zaIDsForUser=  ZRClientPortalAPI.getDomainIdsForAdmin(zuId);
    	// The owner's portal domains come first and the default domain -1 last, so portal users
    	// are deactivated before default-domain users. With no portals the array has a single slot
    	// holding -1.
    	String[] actualZAIDsForUser = new String[zaIDsForUser.length+1];
    	if(zaIDsForUser.length > 0){
    		System.arraycopy(zaIDsForUser, 0, actualZAIDsForUser, 0, zaIDsForUser.length);
    		actualZAIDsForUser[actualZAIDsForUser.length-1] = "-1";
    	}else{
    		actualZAIDsForUser[0] = "-1";
    	}
    	int allowedUserCount = upConf.sharedUserCount;
    	List primaryAndSecEmails = Arrays.asList(ZDBZIDUtil.getEmailIdsOfUserFromZUID(zuId.longValue(), request, true));
    	String zrSupMailId = ZDBDomainAPI.getDefaultInst(request).getSupportMailId(request);
    	ArrayList<String> allUserList = new ArrayList<String>();
    	for(String zaId : actualZAIDsForUser){
    		zaId = zaId == null ? "-1" : zaId;
    		ArrayList<String> userListForZAID = zaIdVsuserList.get(zaId);
    		if(userListForZAID != null && userListForZAID.size() > 0){
    			allUserList.addAll(userListForZAID);
    		}
    	}
        	
    	int noOfModUsers = 0 ;
    	int actualUsersToBeRemoved = 0;
    	// For example, 12 active users against an allowance of 10 leaves 2 to remove.
    	if(allUserList.size() > allowedUserCount){
    		actualUsersToBeRemoved = allUserList.size() - allowedUserCount;
    		for(String zaId : actualZAIDsForUser){
    			if(actualUsersToBeRemoved > 0){
    				ArrayList<String> userList = zaIdVsuserList.get(zaId);
    				if(userList != null && userList.size() > 0){
    					// This removal changes the list held inside the UserPlanConfig object, not
    					// a copy.
    					if(zaId.equals("-1") || ZDBDomainAPI.getDomainMapFromZAID(zaId).isPluginDomain()){
    						//for the primary or a plugin domain, exclude the owner's primary and secondary email ids and the support id
    						userList.removeAll(primaryAndSecEmails);
    						userList.remove(zrSupMailId);
    					}
    					int count = actualUsersToBeRemoved;
    					if(userList.size() < actualUsersToBeRemoved){
    						count = userList.size();
    					}
    					ArrayList<String> toBeDeActivatedUsers = new ArrayList<String>();
    					// Users are taken from the end of the list backwards: removing 2 from [a,
    					// b, c, d] picks d, then c.
    					for(int k=0,l=userList.size()-1;k<count;k++,l--){
    						toBeDeActivatedUsers.add(userList.get(l));
    					}
    					if(toBeDeActivatedUsers.size() > 0){
    						if(zaId.equals("-1")){
    							noOfModUsers = modifySharedUserStatus(toBeDeActivatedUsers,ZDBZIDUtil.getZUIDsFromEmailIds(toBeDeActivatedUsers),false, zuId, request);
    						}else{
    							noOfModUsers = modifySharedUserStatus(toBeDeActivatedUsers,ZRClientPortalAPI.getZUIDsFromEmailIds(toBeDeActivatedUsers, zaId),false, zuId, request, zaId);
    						}
    					}
    					// The number still to remove drops by the rows the last call actually
    					// changed.
    					actualUsersToBeRemoved -= noOfModUsers;
    				}
    			}
    		}
    	}
    	return noOfModUsers;
	}

    /**
	* This method checks for the mail schedule count and deActivate the additional mail schedules which has exceeded the limit
	**/ 
    private static int deActivateAdditionalMailSchForAPlanChange(ZDBRequest request, Long zuId) throws Exception{
    	
    	UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
    	ArrayList mailSchList = upConf.activeMailSch;
    	
    	int allowedMailSchCount = upConf.mailSchCount;
    	
    	int noOfModMailSch = 0;
    	
    	// Schedules are taken from the start of activeMailSch. With 7 active and 5 allowed, the
    	// first 2 are disabled and -2 is returned.
    	if(mailSchList.size() > allowedMailSchCount){
    		int count = mailSchList.size() - allowedMailSchCount;
    		ArrayList<Long> toBeDeActivatedSch = new ArrayList<Long>();
        	for(int k=0;k<count;k++){
        		toBeDeActivatedSch.add((Long)mailSchList.get(k));
        	}
        	
        	noOfModMailSch = modifyMailSchStatus(toBeDeActivatedSch, new ArrayList<Long>(), false, zuId, request);
    	}
    	
    	return noOfModMailSch;
    }

    private static int deActivateAdditionalAlertSchForAPlanChange(ZDBRequest request, Long zuId) throws Exception{
    	
    	UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
    	ArrayList alertSchList = upConf.activeAlertSch;
    	
    	int allowedAlertSchCount = upConf.alertSchCount;
    	
    	int noOfModAlertSch = 0;
    	
    	// The first alerts over the allowance go to AlertUtil.changeAlertStatus with action 2, and
    	// its result is returned as is.
    	if(alertSchList.size() > allowedAlertSchCount){
    		int count = alertSchList.size() - allowedAlertSchCount;
    		JSONArray toBeDeActivatedSch = new JSONArray();
        	for(int k=0;k<count;k++){
        		toBeDeActivatedSch.put(alertSchList.get(k));
        	}
        	
        	noOfModAlertSch = AlertUtil.changeAlertStatus(null, toBeDeActivatedSch, 2, request,true);
    	}
    	
    	return noOfModAlertSch;
    }

    private static int deActivateAdditionalSnapshotSchForAPlanChange(ZDBRequest request, Long zuId) throws Exception{
    	UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
    	ArrayList snapshotSchList = upConf.activeSnapshotSch;
    	
    	int allowedSnapshotSchCount = upConf.snapshotSchCount;
    	
    	int noOfModSnapshotSch = 0;
    	
    	// Snapshot schedules over the allowance go to doSnapshotActions with action 2. The return
    	// is the negated number passed, for example -3 for three.
    	if(snapshotSchList.size() > allowedSnapshotSchCount){
    		int count = snapshotSchList.size() - allowedSnapshotSchCount;
    		JSONArray toBeDeActivatedSch = new JSONArray();
        	for(int k=0;k<count;k++){
        		toBeDeActivatedSch.put(snapshotSchList.get(k));
        	}
        	
        	ZRSnapshotUtil.doSnapshotActions(request, toBeDeActivatedSch, 2, true, true);
        	noOfModSnapshotSch = toBeDeActivatedSch.length()*-1;
    	}
    	
    	return noOfModSnapshotSch;
    }

  //remove multiple dbowners if any
	@SuppressWarnings("unchecked")
	private static void deActivateMultipleDBOwners( ZDBRequest request,Long zuId) throws Exception{
		// Removes every admin of the owner's workspaces, matched by ZUID or, for ZUID -10, by
		// email. It hands their objects to checkAndchangeOwnershipToAdmin, removes their
		// permissions and updates the shared-by entries. The workspaces are then marked modified.
		// The placeholder entries keep both lists non-empty, so a size above 1 means at least one
		// real admin was found.
		String qry = SQLQueryAPI.getSQLString("ZDBGetAdminUsersForAUser", new Object[][] {{"OWNER_ZUID", zuId}});
        ArrayList<Object[]> dbaDetails = SQLQueryAPI.getAsListOfArray(qry,null);
		ArrayList<String> dbOwnerEmailIds = new ArrayList<String>();
        ArrayList dbOwnerZUIDs = new ArrayList();
        dbOwnerEmailIds.add("DUMMY_EMAILID");
        dbOwnerZUIDs.add(-999L);
        Long[] dbIds = new Long[dbaDetails.size()];
        for(int i=0;i<dbaDetails.size();i++){
        	Object[] dbaInfo = dbaDetails.get(i);
        	dbIds[i] = (Long)dbaInfo[0];
        	String email = (String)dbaInfo[1];
        	long adminZuId = (Long)dbaInfo[2];
        	if(adminZuId != -10){
        		if(!dbOwnerZUIDs.contains(adminZuId)){
        			dbOwnerZUIDs.add(adminZuId);
        		}
        	}else{
        		if(!dbOwnerEmailIds.contains(email)){
        			dbOwnerEmailIds.add(email);
        		}
        	}
        }
        if(dbOwnerEmailIds.size() > 1 || dbOwnerZUIDs.size() > 1){
        	Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId,request);
        	
            qry = SQLQueryAPI.getSQLString("ZDBDelAdminUsersForAUser", new Object[][] {{"OWNER_ZUID", zuId},{"EMAILIDS",dbOwnerEmailIds},{"ZUIDS",dbOwnerZUIDs}});
            SQLQueryAPI.executeUpdate(qry, new RptSQLAdapter(zsoId.toString()));
            
            Long[] objIds = ZDBSecurityAPI.getAdminUserObjIds(dbOwnerZUIDs, zuId);
            ZDBSecurityAPI.checkAndchangeOwnershipToAdmin(objIds, request);
            
            SQLQueryAPI.executeUpdate("ZDBRemoveUserPermsForAUser", new Object[][] {{"OWNER_ZUID", zuId},{"EMAILIDS",dbOwnerEmailIds},{"ZUIDS",dbOwnerZUIDs}}, new RptSQLAdapter(zsoId.toString()));
            SQLQueryAPI.executeUpdate("ZDBUpdateSharedByEntriesDeletedDBOwners", new Object[][] {{"ZUID", zuId},{"DBIDS",Arrays.asList(dbIds)},{"REMOVED_DBOWNER_ZUIDS",dbOwnerZUIDs}}, new RptSQLAdapter(zsoId.toString()), true);
            ZDBCacheAPI.setDBConfigModified(dbIds);
            try{
                ZDBDomainMap dm = ZDBDomainAPI.getDomainMapFromZAID(ZDBZIDUtil.getIamUser(zuId).getZaid());
                // For a plugin domain of type 0, the plugin's user roles are updated too; any
                // failure there is only logged.
                if(dm.isPluginDomain() && ((Integer) dm.domainMap.get("DMTYPE")).intValue() == 0){     //Plugin
                   String sql = SQLQueryAPI.getSQLString("fetchDetailsForContacts", new Object[][]{{"INSTANCE" ,String.valueOf(dm.domainMap.get("INSTANCE"))}});
                   Object[] pluginData = SQLQueryAPI.getFirstResultAsArray(sql, null);
                   long conndbindoid = Long.parseLong(String.valueOf(pluginData[1]));
                   PluginActions.updatePluginUserRole(new SNowDBInfo(conndbindoid), "REMOVEDBOWNER", String.join(",", dbOwnerEmailIds));
                }
            }catch(Exception e){
               logger.log(Level.INFO, "Exception in updating role for plugin.");
            }
        }
	}

	/**
	 * Deletes the requested users from ZDB users and users in charge.
	 * @param emailIds
	 * @param zuIds
	 * @param req
	 * @param userZUID
	 * @throws Exception
	 */
	public static void deleteUsers(ArrayList emailIds, ArrayList zuIds, ZDBRequest req,Long userZUID) throws Exception{
		deleteUsers(emailIds, zuIds, req, userZUID, null);
	}

	/**
	 * Deletes the requested users from ZDB users and users in charge.
	 * @param emailIds
	 * @param zuIds
	 * @param req
	 * @param userZUID
	 * @throws Exception
	 */
	public static void deleteUsers(ArrayList emailIds, ArrayList zuIds, ZDBRequest req,Long userZUID,String zaid) throws Exception{
	    // The solution zaid comes from the current request.
	    String solutionZAID = ZASolutionUtil.getCurrentZASolution(req).getZAID();
	    deleteUsers(emailIds, zuIds, req, userZUID, zaid,solutionZAID);
	}

	/**
	 * Deletes the requested users from ZDB users and users in charge, pass solution ZAID if its not an app
	 * @param emailIds
	 * @param zuIds
	 * @param req
	 * @param userZUID
	 * @throws Exception
	 */
	public static void deleteUsers(ArrayList emailIds, ArrayList zuIds, ZDBRequest req,Long userZUID,String zaid, String solutionZAID) throws Exception
	{
		ArrayList<Long> dbList = ZDBUserDBDetails.getDBListForAnUser(userZUID);
		int activeUsers = 0; 
		// For the default domain, the owner's own emails and ZUID are taken out of the lists
		// first, along with duplicates.
		if(zaid == null||"_ZOHO".equals(zaid)||"-1".equals(zaid))
			removeOwnerEmailIdsAndZuIds(emailIds,zuIds,userZUID);
		
		String zaIdCri = "-1";
		if(zaid!= null)
		{
			zaIdCri = zaid;
		}
		// Nothing happens when the owner has no workspace list or both lists are empty.
		if(dbList != null && (zuIds.size() > 0 || emailIds.size() > 0)) {
			 //To avoid syntax error when list is empty	
		    emailIds.add("DUMMY_EMAILID"); zuIds.add(-999L);
		    Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(userZUID,req);
		    String userStatusQuery = SQLQueryAPI.getSQLString("ZDBGetUserStatus",new Object[][]{{"OWNER_ZUID",userZUID},{"ZUIDS",zuIds},{"EMAILIDS",emailIds},{"ZAID",zaIdCri}});
		    ArrayList<Boolean> userStatus = (ArrayList)SQLQueryAPI.getAsList(userStatusQuery, 1, new RptSQLAdapter(zsoId.toString()));
		    
		    // activeUsers starts at 0 and drops by one for each active user being removed: 3
		    // active among 5 gives -3.
		    for(int j=0;j<userStatus.size();j++)
		    {
		    	if(userStatus.get(j))
		    		activeUsers--;
		    }
		    
		    // Emails of the given ZUIDs are added, so permissions can be revoked by email.
		    ZDBZIDUtil.addEmailIdsForZUIDs(zuIds, emailIds, req);
		    HashMap<String, Long> emailIdsAndZuidsMap = new HashMap<>();
			if(zaid != null){
				emailIdsAndZuidsMap = ZRClientPortalAPI.getZUIDsFromEmailIdsMap(emailIds, zaid, true);
			}else{
				emailIdsAndZuidsMap = ZDBZIDUtil.getZUIDsFromEmailIds(emailIds, true);
			}
			
		    // An active support email was counted above, so one is added back, which keeps it out
		    // of the count.
		    boolean isIncludeSupportMailId = isSupportIdPresent(emailIds.toArray(),userZUID,req); 
			if(isIncludeSupportMailId)
			{
				activeUsers++;		    	
			}
		    
		    // Permissions are revoked for each email on each workspace, skipping the placeholder.
		    for(int i=0;i<dbList.size();i++)
		    {
		    	Long dbId = dbList.get(i);
		    	for(int j=0;j<emailIds.size();j++)
		    	{
		    		String emailId = (String) emailIds.get(j);
		    		if(!emailId.equals("DUMMY_EMAILID"))
		    		{
		    			ZDBSecurityAPI.revokeSharedUserPermissions(emailId, dbId, req, emailIdsAndZuidsMap.get(emailId), zaid);		    			
		    		}
		    	}
		    }
			String deleteUserQuery = SQLQueryAPI.getSQLString("ZDBDeleteSharedUser",new Object[][]{{"OWNER_ZUID",userZUID},{"ZUIDS",zuIds},{"EMAILIDS",emailIds},{"ZAID",zaIdCri}});
			if(ZRDBUserUtil.isDBResourceLimitFeatureEnabled() && ZRDBUserUtil.isDbResourceMigrated(userZUID, req)){			
			    ZRDBUserUtil.removeDbUser(userZUID, emailIds, zaid);
			}
			// Service org membership is removed only once the transaction commits; if it does not
			// commit, the members stay.
			ZDBPackageAccessUtil.addTransactionEndListener((committed, callBackData) -> {
			    	if(committed){
			    	    ZDBServiceOrgAPI.deleteMembersFromServiceOrg(zuIds, ZDBServiceOrgAPI.getIfZsoIdExist(userZUID,req),solutionZAID);
			    	}
				},
				null);
			SQLQueryAPI.executeUpdate(deleteUserQuery, new RptSQLAdapter(zsoId.toString()));	
			ZRResource.updateSharedUserCount(activeUsers, userZUID);
			ZDBPaymentCache.setPlanConfigModified(userZUID);
		}	
	}

	// Removes the owner's addresses from emailIds and the owner's ZUID from zuIds, in place. Email
	// matching is exact, case included. It also drops duplicates, keeping the order in which
	// entries first appear.
	public static void removeOwnerEmailIdsAndZuIds(ArrayList emailIds,ArrayList zuIds,Long ownerZUID) throws Exception
	{
		String[] ownerEmailIds = ZDBZIDUtil.getEmailIdsOfUserFromZUID(ownerZUID);
		ArrayList newEmailIds = new ArrayList();
		for(int i=0,j=emailIds.size();i<j;i++)
		{
			String emailId = (String) emailIds.get(i);
			boolean ownerMailIdPresent =  false;
			for(String ownerEmailId : ownerEmailIds)
			{
				if(emailId.equals(ownerEmailId))
				{
					ownerMailIdPresent = true;
					break;
				}
			}
			if(!ownerMailIdPresent && !newEmailIds.contains(emailId))	
			{
				newEmailIds.add(emailId);
			}
		}
		emailIds.clear();
		emailIds.addAll(newEmailIds);
		
		ArrayList newZUIDs = new ArrayList();
		for(int i=0,j=zuIds.size();i<j;i++)
		{
			Long zuId = (Long) zuIds.get(i);
			if(!zuId.equals(ownerZUID) && !newZUIDs.contains(zuId))	
			{
				newZUIDs.add(zuId);
			}
		}
		zuIds.clear();
		zuIds.addAll(newZUIDs);
	}

	/**
	 * Get Active User Count
	 * @throws Exception
	 */
	public static int getActiveUserCount(long userZUID, String[] emailIds,ZDBRequest request) throws Exception
	{
		return getActiveUserCount(userZUID, emailIds, request, null);
	}

	/**
	 * Get Active User Count
	 * @throws Exception
	 */
	public static int getActiveUserCount(long userZUID, String[] emailIds,ZDBRequest request, String zaId) throws Exception
	{
		// Counts how many of emailIds are active in the given portal, where null or _ZOHO means
		// the default -1. Matching is exact, case included; an unknown portal gives 0.
		int activeUsrCount = 0;
		UserPlanConfig upConf= ZDBPaymentCache.getUserPlanLimits(userZUID, request);
		HashMap<String,ArrayList<String>>  zaIdVsUserList = upConf.activeUsers;
		zaId = (zaId == null || "_ZOHO".equals(zaId))? "-1" :zaId;
		ArrayList<String> userList = (zaIdVsUserList.get(zaId));
		if(userList != null && userList.size() > 0)
		{
		    for(int i=0; i < emailIds.length;i++)
		    {
		    	if(userList.contains(emailIds[i]))
		    		activeUsrCount++;
		    }
		    return activeUsrCount;
		}
		else 
		{
			return 0;
		}
	}

 	/**
	 * Checks whether Suport Mail Id is present in deleting user list or not
	 * @param emailIds
	 * @return
	 */
	private static boolean isSupportIdPresent(Object[] emailIds, Long userZUID, ZDBRequest req) throws Exception
	{
		boolean suppordIdFlag = false;
		
		// True only when the support email is in the list and is active for this owner.
		suppordIdFlag = supportIdInList(emailIds, req);
		if(suppordIdFlag)
		{
			return getSupportMailStatus(userZUID,req);	    	
		}
		else
		{
			return false;	    	
		}
	}

	public static boolean getSupportMailStatus(long userZUID,ZDBRequest req) throws Exception{
		// Looks up the support email's status in the owner's default-domain list; no row, or an
		// inactive row, gives false. The -999 entry keeps the ZUID list non-empty.
		ArrayList dummyArrayLst = new ArrayList();
		dummyArrayLst.add(-999L);
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(userZUID,req);
		
		String zaIdCri = "-1";
		String[] supportIds = {ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req)};
		String userStatusQuery = SQLQueryAPI.getSQLString("ZDBGetUserStatus",new Object[][]{{"OWNER_ZUID",userZUID},{"ZUIDS",dummyArrayLst},{"EMAILIDS",supportIds},{"ZAID",zaIdCri}});
		Object supportIdStatus = SQLQueryAPI.getFirstValue(userStatusQuery,new RptSQLAdapter(String.valueOf(zsoId)));
		if(supportIdStatus != null && (boolean) supportIdStatus){
			return true;
		}
		return false;
	}

	public static boolean supportIdInList(Object[] emailIds, ZDBRequest req)
	{
		// Compared, ignoring case, with the request's default support email.
		for(int j=0;j<emailIds.length;j++)
		{
			if(((String) emailIds[j]).equalsIgnoreCase(ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req)))
			{
				return true;     	
			}
		}
		return false;
	}

	//Sets scheduled imports beyond the allowed count to no schedule and returns how many were over the limit
	private static int  deActivateAdditionalScheduledImports(ZDBRequest request, Long userZUID) throws Exception{
		
		// Walks the imports in list order and sets a schedule of none on those that still have a
		// schedule type, until the excess is used up. The first column is parsed as the table's
		// object id from text. For example, 8 imports with 5 allowed returns 3.
		ArrayList<Object[]> schObjList = getUserSchImportObjIds(userZUID);
		int deActSchCount = 0;
		int allowedCount = getAllowedNoOfScheduledImports(userZUID, request);
		// Zero is returned when there are no scheduled imports or when the count does not exceed
		// the allowance.
		if(schObjList == null || schObjList.size() == 0 || schObjList.size() <= allowedCount){
			return 0;
		}
		Long[] tableObjIds = new Long[schObjList.size()];
		for (int i = 0; i < schObjList.size(); i++) {
			Object[] schObjDetails = schObjList.get(i);
			tableObjIds[i] = Long.parseLong((String) schObjDetails[0]);
		}

		int count = tableObjIds.length - allowedCount;
		deActSchCount = count;
		for (int i = 0; i < tableObjIds.length && count > 0; i++) {
			Long tableObjId = tableObjIds[i];
			if (ZDBImportSchedule.getScheduleType(tableObjId, "OBJID") != null) {
				ZDBImportSchedule.updateSchedule(tableObjId, "none", null, null, null);
				count--; //as active schedule to none schedule	
			}
		}
		 
		return deActSchCount;
	}

	/**
	 * Get the Planid from planList/planNumber.
	 * @param planNumber
	 * @return
	 * @throws Exception
	 */
	public static long getPlanId(int planNumber) throws Exception
	{
		// Maps plan numbers 1 to 17 to cache indexes 0 to 16. Numbers that are not listed throw
		// the invalid-plan error, so the final 0 is reached only if that call returns.
		switch(planNumber)
		{
			case   1    : return ZDBPaymentCache.getPlanId(0);
			case   2    : return ZDBPaymentCache.getPlanId(1);
			case   3    : return ZDBPaymentCache.getPlanId(2);
			case   4    : return ZDBPaymentCache.getPlanId(3);
			case   5    : return ZDBPaymentCache.getPlanId(4);
			case   6    : return ZDBPaymentCache.getPlanId(5);
			case   7    : return ZDBPaymentCache.getPlanId(6);
			case   8    : return ZDBPaymentCache.getPlanId(7);
			case   9    : return ZDBPaymentCache.getPlanId(8);
			case   10   : return ZDBPaymentCache.getPlanId(9);
			case   11   : return ZDBPaymentCache.getPlanId(10);
			case   12   : return ZDBPaymentCache.getPlanId(11);
			case   13   : return ZDBPaymentCache.getPlanId(12);
			case   14   : return ZDBPaymentCache.getPlanId(13);
			case   15   : return ZDBPaymentCache.getPlanId(14);
			case   16   : return ZDBPaymentCache.getPlanId(15);
			
			case   17   : return ZDBPaymentCache.getPlanId(16);
			case   18   : return ZDBPaymentCache.getPlanId(18);
			default     : ZDBPaymentExceptionAPI.throwInvalidPlanId();//invalid plan id is thrown
		}	
		return 0L;
		
	}

	/**
	 * Get plan id index
	 * @param planId
	 * @return
	 * @throws Exception
	 */
	public static int getPlanIdIndex(long planId) throws Exception
	{
	    // Refreshes the plan cache, then returns the 1-based position of planId in planIds: an id
	    // at index 2 gives 3. An id that is not found gives 1, the same as the first plan.
	    ZDBPaymentCache.updateZDBPlanCache();
		for(int i=0;i<ZDBPaymentCache.planIds.length;i++)
		{
			if(ZDBPaymentCache.planIds[i] == planId)
				return i+1;
		}
		return 1;
	}

	public static ArrayList<String> getDeactivatedUsers(long userZUID,ArrayList userList,boolean status) throws Exception
	{
		// Returns the emails of the listed members whose status equals status. A null or empty
		// list gives an empty list without a query.
		if(userList == null || userList.isEmpty())
		{
			return new ArrayList<String>();
		}
		
	    Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(userZUID);
	    Object[] segregatedList = getValidZUIDAndEmailIdList(userList);
	    ArrayList<String> emailIds = (ArrayList)segregatedList[0];
	    ArrayList<Long> zuIds = (ArrayList)segregatedList[1];
		
		String userQry =  SQLQueryAPI.getSQLString("ZDBGetUsersByStatus",new Object[][]{{"OWNER_ZUID",userZUID},{"EMAILIDS",emailIds},{"ZUIDS",zuIds},{"STATUS",status}});
		ArrayList<Object[]> userStatusRS = SQLQueryAPI.getAsListOfArray(userQry, new RptSQLAdapter(String.valueOf(zsoId)));
		ArrayList<String> userEmails = ZDBZIDUtil.setEmailIdsForZuids(userStatusRS, 0,1);
		
		return userEmails;
	}

	private static Object[] getValidZUIDAndEmailIdList(ArrayList userList) throws Exception
	{
		// Longs go to the ZUID list and Strings to the email list; other types are dropped. Both
		// lists start with a placeholder.
		ArrayList<String> emailIdList = new ArrayList<String>();
		ArrayList<Long> zuIdList = new ArrayList<Long>();
		emailIdList.add("DUMMY_EMAILID"); zuIdList.add(-999L);
		for(int i=0;i<userList.size();i++)
		{
			Object member = userList.get(i);
			if(member instanceof Long)
			{
				zuIdList.add((Long)member);
			}
			else if(member instanceof String)
			{
				emailIdList.add((String)member);
			}
		}
		Object[] zeList = {emailIdList,zuIdList};
		return zeList;
	}

	/**
	 * Sending Invite while Upgrading
	 */
	public static void sendInvitationMail(ZDBRequest req,String signature,boolean isNonRptUser) throws Exception{
		// No mail is sent on a custom domain, or by a domain admin who is not a client portal
		// admin. The recipient is the EMAILID attribute, which addNewUser sets just before
		// calling. isNonRptUser true switches to the sign-in subject and body with the server URL;
		// false sends the sign-up text with an invite link.
		ZDBDomainMap dm =req.getDomainMap();
		if(dm.isCustomDomain() || (ZDBDomainAPI.isDMAdmin(req) && !ZDBDomainAPI.isClientPortalAdmin(req))) {
			return;
		}
		String emailId = (String) req.getAttribute("EMAILID");
		String fromAddress = req.getEmailId();
		String sub = I18NAPI.get(req).f("zrpt.signup.invitemsg.signupsub",ZDBDomainAPI.getProductName(req));
		String body = I18NAPI.get(req).f("zrpt.signup.invitemsg.signupbody",emailId,req.getEmailId(),dm.getSignupURL(req,"inviteuser"),signature,ZDBDomainAPI.getProductName(req));
	    if(isNonRptUser){
	    	sub = I18NAPI.get(req).f("zrpt.signup.invitemsg.signinsub",ZDBDomainAPI.getProductName(req));
			body = I18NAPI.get(req).f("zrpt.signup.invitemsg.signinbody",emailId,req.getEmailId(),dm.getServerURL(req),signature,ZDBDomainAPI.getProductName(req));
	    }
		ZDBMailUtil.send(sub, body, emailId, fromAddress, fromAddress, true,false, null, "system_generated",dm.getDomainName(),req.getZSOID());
	}

	public static void updatePurchaseDataInMarketingDB(ZDBRequest req,long newUserPlan,long userZUID,String addons) throws Exception
	{
		try
		{
		// Records the first purchase only when the user's profile is still -1 or a trial one and
		// zdb.marketing.signuptracking is true. Any failure is logged at INFO and swallowed.
		Long marketingZsoId = ZDBServiceOrgAPI.getIfZsoIdExist(Long.parseLong(ZDBSecurityConstants.MARKETINGNAMESPACE));
		String planName = ZDBPaymentCache.getPlanName(newUserPlan);
		String profileID = getUserProfileId(userZUID, req);
		if((profileID.equalsIgnoreCase("-1")||(profileID.startsWith(TRIAL_PROFILEID_PREFIX))) && "true".equals(AppResources.getProperty("zdb.marketing.signuptracking")) ){
			String qrysStr = SQLQueryAPI.getSQLString("ZDBUpdateMarketingTableData",new Object[][]{{"PURCHASETIME",System.currentTimeMillis()},{"PLAN",planName},{"ADDONS",addons},{"ZUID",userZUID}});
			SQLQueryAPI.executeUpdate(qrysStr,new RptSQLAdapter(marketingZsoId.toString()));
		}
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO,"UPDATING MARKETINGDB FAILED: Updating the user's first purchase in marketing DB failed "+ex.getMessage());
		}
	}

	 public static void extendedSDPTrial(long zuid,ZDBRequest req) throws Exception
	    {
	        try
	        {
	            // Moves the trial end 15 days past the current bill date, which is read as dd MMM
	            // yyyy and written as yyyy-MM-dd. It tells ZDBStoreActions, marks the trial active
	            // with the new end time and sets sdp.trial.extended. Failures are logged and
	            // mailed to the team, not thrown.
	            String date = getUserBillingDate(zuid, req);
	            String extendedDate = ZDBPaymentUtil.getExtendedTrialDate(date, "dd MMM yyyy", 15L, "yyyy-MM-dd");
	            ZDBStoreActions.extendedTrial(extendedDate, zuid,req);
	            
	            String sql = SQLQueryAPI.getSQLString("ZDBUpdateTrialUserStatus",new Object[][]{{"ZUID",zuid},{"STATUS",1},{"TRIAL_END_DATE",new SimpleDateFormat("yyyy-MM-dd").parse(extendedDate).getTime()}});
	            SQLQueryAPI.executeUpdate(sql,null);
	            ZDBUserProps.updateUserProp("sdp.trial.extended", "true", req);
	        }
	        catch (Exception ex)
	        {
	            RequestLogUtil.logException(req, ex, false);
	            ConnectorUtil.sendErrorToTeam("SDP Trial Extended : Failed",ZDBPaymentUtil.getSDPTrialExtendedFailMail(zuid, ex, req),req);
	            
	        }
	    }

	 public static String getPaidAddOnProfileIDForTrialUserIfAny(long zuid,String profileId,ZDBRequest req) throws Exception
	 {
	     // A profile id that is not a trial one is returned unchanged.
	     if(!profileId.startsWith(TRIAL_PROFILEID_PREFIX))
	     {
	         return profileId;
	     }
	     // For a trial profile, the id of the first add-on held under a real profile is returned,
	     // else the given id. With several such add-ons, HashMap order decides which one wins.
	     HashMap<Long, UserAddOnConfig> addOnPlanIdMap = getUserAddOnPlanIdMap(zuid, req);
	     if(addOnPlanIdMap!= null && !addOnPlanIdMap.isEmpty())
	     {
	        String paidProfileId = profileId;
            for (Long addOnPlanId : addOnPlanIdMap.keySet()) 
            {
                String addOnProfileId = addOnPlanIdMap.get(addOnPlanId).userProfileId;
                if(isValidProfileId(addOnProfileId))
                {
                    paidProfileId =  addOnProfileId;
                    break;
                }
            }
            return paidProfileId;
          }
	     return profileId;
	 }

	 public static Map<String,Object> getCurrentPlanDetails(final Long zuid,ZDBRequest req) throws Exception 
	 {	
	    // Collects display values for the current plan. ADDONS leaves connectors out, since they
	    // have their own CONNECTORS entry.
	    String addOnDet = ZDBPaymentAPI.getUserAddOnsAsString(zuid, req, false);
	    String cntrDets = ZDBPaymentAPI.getUserConnectors(zuid, req);
	    String billingDate = ZDBPaymentAPI.getUserBillingDate(zuid, req);
		long crtdTime = ZDBZIDUtil.getUserRegTime(zuid);
		String crtdTimeStr = ZDBPaymentUtil.getReportsCreatedDateString(crtdTime);
	    String planName = ZDBPaymentAPI.getUserPlanName(zuid, req);
	    String paymentDet = ZDBPaymentAPI.getUserPaymentDetails(zuid, req);
	    final boolean isTrialUser = ZDBTrialUser.isTrialUser(zuid, req);
	    // The anonymous HashMap subclass fills itself in an instance initializer, so every
	    // captured local must be effectively final.
	    return new HashMap<String, Object>() 
		{
	    	private static final long serialVersionUID = 1L;
		
			{
		    	put("USERPLAN", planName);
		        put("ADDONS", addOnDet);
		        put("CONNECTORS", cntrDets);
		        put("BILLINGDATE", billingDate);
		        put("ACC_CREATEDON",crtdTimeStr);	
		        put("PAYMENTDETAILS", paymentDet);
		        put("ISTRIAL", isTrialUser);
			}
		};
	 }

	 public static String getUserPaymentMode(Long userZUID) throws Exception
	{
	 	Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(userZUID);
	    String paymentMode = (String)SQLQueryAPI.getFirstValue("ZRGetUserPaymentMode",new Object[][]{{"ZUID",userZUID}},new RptSQLAdapter(zsoId.toString()));
	    // A missing mode reads as None.
	    return (paymentMode == null)?"None":paymentMode;
	}

	/**
	 * Updates the paymentMode value of the corresponding user.
	 * @param paymentMode
	 * @throws Exception 
	 */
	public static void updateUserPaymentMode(String paymentMode, Long zuId) throws Exception
	{
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		// NONE is stored as the text NULL; every other mode is stored as given.
		paymentMode = paymentMode.equals("NONE") ? "NULL" : paymentMode;
		
		SQLQueryAPI.executeUpdate("ZRUpdateUserPaymentMode", new Object[][]{
				{"PAYMENTMODE", paymentMode},
				{"USER_ZUID", zuId}
				}, new RptSQLAdapter(zsoId.toString()));
	}

	   /**
	    * Extends the trial duration for the given user. 
	    * @param req
	    * @throws ZDBException
	    */
	   public static void extendTrial(long zuId, ZDBRequest req) throws Exception
	   {
	         try{
	            // Starts the trial plan that matches the target plan at index 2 of the trial
	            // details, then reloads the plan limits. It records connector pricing for the move
	            // and sets TRIAL_EXTENDED to 1. Any failure is logged, mailed to the team, and
	            // rethrown as TRIAL_EXTENSION_FAILED.
	            long targetPlanId = (Long)ZDBTrialUser.getTrialUserDetails(zuId, req)[2];
				long trialPlanId = ZDBPaymentCache.getTrialPlanId(targetPlanId);
	            long userPlanId = getUserPlanId(zuId,req);
	           
	            boolean isFirstSignIn = false;
				boolean isTrial = true;
				ZDBStoreActions.trialPlanForUser(zuId, trialPlanId, req, isFirstSignIn);
	            ZDBPaymentCache.getUserPlanLimits(zuId, req); 
	            String fromPlanName = ZDBPaymentCache.getPlanName(userPlanId);
	            String toPlanName = ZDBPaymentCache.getPlanName(targetPlanId);
	            req.setAttribute("FROMPLAN", fromPlanName);
	            req.setAttribute("TOPLAN", toPlanName);
	            ArrayList<ConnectorPricing> cpList = new ArrayList<ConnectorPricing>();
	            ConnectorPricing connPric = new ConnectorPricing(req,zuId,fromPlanName,toPlanName,false,false,null,targetPlanId);
	            cpList.add(connPric);
	            ConnectorPricing.storeInUserNamespace(zuId,cpList);
				ZDBUserProps.updateUserProp("TRIAL_EXTENDED","1", zuId,req);
	         }
	         catch(Exception e)
	         {
					RequestLogUtil.logException(req, e, false);
					ConnectorUtil.sendErrorToTeam("Extending the trial is failed",ZDBPaymentUtil.getTrialExtendedFailMail(zuId, e, req), req);
					throw new ZDBException(ZDBCommonErrorCodes.TRIAL_EXTENSION_FAILED);
	         }
	   }

	   public static void addEntryInExtendedTrialUserInfo(ZDBRequest req){
		   try{
			    Long marketingZsoId  = ZDBServiceOrgAPI.getIfZsoIdExist(Long.parseLong(MARKETINGNAMESPACE));
		   		long zuId = ZDBSecurityAPI.getZUID();
		   		// Users with any of the service integrations checked in thirtyDaysTrialNeeded get
		   		// 30 days; everyone else gets 15.
		   		int days = thirtyDaysTrialNeeded(zuId) ? 30 : 15; 
		   		String emailId = ZDBSecurityAPI.getEmailId();
		   		long expiredOn = (long)ZDBTrialUser.getTrialUserDetails(zuId, req)[0];
		   		long trialExtendedOn = System.currentTimeMillis();
		   		// The product is computed in long, so 30 days (2,592,000,000 ms) does not overflow
		   		// an int; 15 days adds 1,296,000,000 ms.
		   		long extendedTrialExpiry = trialExtendedOn + days * 86400000L;
		   		Timestamp expDate = new Timestamp(expiredOn);
		   		String plan = getUserPlanName(zuId,req);
		   		Long tableId = Long.parseLong(AppResources.getProperty("zr.marketing.extendedtrialusers.tableid"));
		   		String tableName = (String)SQLQueryAPI.getFirstValue("GetTableNameByTableID", new Object[][]{{"TABLE_ID", tableId }},new RptSQLAdapter(marketingZsoId.toString())); 
		   		Object[] values = new Object[] {
		                ZDBMetaDataUtil.getZRUserTableUniqueIDGenerator(tableId).nextValue(), // No I18N
		                zuId,emailId,expiredOn,trialExtendedOn,extendedTrialExpiry,false,null,plan
		             };
		   		String query = SQLQueryAPI.getSQLString("AddTrialExtendedUser",
		                new Object[][] { {"TABLENAME", tableName}, {"VALUES", values}
		             });
		   		SQLQueryAPI.executeUpdate(query,new RptSQLAdapter(marketingZsoId.toString()));
		   		String country = ZDBZIDUtil.getUserCountry(emailId);
		   		String trialStartDate = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
		   		String userStatus = "Second Trial";
				ZDBSalesCRMUtil.addUserDetails(emailId, "Trial extended by the user from the UI", 3, zuId, country, ZDBGeneralUtil.getAnalyticsServerUrl(), null,null,null, trialStartDate, plan, userStatus, null);
		   		ZDBSalesCRMUtil.addNotes(emailId, "Trial extended from the user end", "Trial extended by the user from the UI on "+new Date());
		   }catch(Exception ex){
			   // Any failure in the marketing or sales steps is only logged.
			   logger.log(Level.INFO,"Adding entry in extended trial users table failed."+ex.getMessage());
		   }
	   }

	   public static boolean thirtyDaysTrialNeeded(Long zuId) throws Exception {
			 
		   		// True when any of the four named service integrations has a non-zero status for
		   		// the user.
		   		boolean isSDP = ZServiceIntegUtil.getZServiceStatus("sdp", zuId) != 0;
				boolean isSDPOnDemand = ZServiceIntegUtil.getZServiceStatus("sdpondemand", zuId) != 0;
				boolean isSCP = ZServiceIntegUtil.getZServiceStatus("scp", zuId) != 0;
				boolean isSDPMSP = ZServiceIntegUtil.getZServiceStatus("ZSDPMSP", zuId) != 0;
				return isSDP || isSDPOnDemand || isSCP || isSDPMSP;
			}

	   public static boolean canShowIfUserHasDatabase(Long zuId) throws Exception{
	       return ZDBMetaDataAPI.getDBsForUser(zuId).size() !=0;
	   }

	   public static String getPaymentConfigAsJsonString(ZDBRequest req,Long zuId) throws Exception
	   {
		   UserPlanConfig upConf = null;
		   StringBuffer sb = new StringBuffer();
		   // The -9753 org id returns the default user's text from ZRDefaultUserHandler. Otherwise
		   // the fields are joined with commas in this order: plan id, shared users, profile id,
		   // rows, custom-domain flag, IS_VW_USER flag, COLDB_ENGINE_TYPE.
		   if(ZDBServiceOrgAPI.getIfZsoIdExist(zuId) == -9753L) {
			   return ZRDefaultUserHandler.getUserPlanLimitsForDefaultUser();
		   }else {
			   upConf = ZDBPaymentCache.getUserPlanLimits(zuId, req);
			   ZDBDomainMap dm = req.getDomainMap();
			   sb.append(upConf.planId).append(",");
			   sb.append(upConf.sharedUserCount).append(",");
			   sb.append(upConf.userProfileId).append(",");
			   sb.append(upConf.userRowCount).append(",");
			   sb.append(dm.isCustomDomain()).append(",");
			   sb.append(Boolean.TRUE.equals(req.getAttribute("IS_VW_USER"))).append(",");
			   sb.append(req.getAttribute("COLDB_ENGINE_TYPE"));
			   
		   }
		   return sb.toString();
	   }

	   public static boolean isAnalyticsTrial(Long zuId, Long trialPlanId) throws Exception
	   {
		   // Users with a service integration never count. Otherwise the trial plan's name must be
		   // exactly Basic, Standard or Premium.
		   if(thirtyDaysTrialNeeded(zuId)){
			   return false;
		   }else{
			   String trialPlanName = ZDBPaymentCache.getTrialPlanName(trialPlanId);
			   if(trialPlanName.equals("Basic") || trialPlanName.equals("Standard") || trialPlanName.equals("Premium")){
				   return true;
			   }else{
				   return false;
			   }
		   }
	   }

       public static boolean isPaidPlanUser(ZDBRequest req) throws Exception
       {
             return isPaidPlanUser(req, req.getZUID());
       }

       public static boolean isPaidPlanUser(ZDBRequest req,Long userZuId) throws Exception
       {
             // Non-trial users count as paid when on a plan other than the free one, or on the
             // free plan with add-ons. Plans 6 and 7 are excluded either way. planId is a Long
             // compared with long values, so the comparison is by value.
             Long planId = getUserPlanId(userZuId,req);
             ArrayList<UserAddOnConfig> addOnsForUser = getUserAddOns(userZuId,req);
             if(!ZDBTrialUser.isTrialUser(userZuId) && (planId != ZDBPaymentCache.getPlanId(0) || !addOnsForUser.isEmpty())&& (planId != ZDBPaymentCache.getPlanId(6)) && (planId != ZDBPaymentCache.getPlanId(7))) {
                       return true;
             }
             return false;
       }

       public static int activateUserFromAccountSettings(ZDBRequest req,String[] emailIds, String zuIdList) throws Exception
       {
    	   // skipStatusUpdate defaults to false.
    	   return activateUserFromAccountSettings(req,emailIds,zuIdList,false);   
       }

	   /**
		 * Activates the given shared users, per domain for client portal admins,
		 * and records them in the audit log when one is attached to the request.
		 * Returns the number of modified users.
		 * @param req
		 * @throws Exception
		 */
		public static int activateUserFromAccountSettings(ZDBRequest req,String[] emailIds, String zuIdList, boolean skipStatusUpdate) throws Exception
		{
			// Starts at -1, so a client portal admin whose domains have no users to change gets
			// -1. Otherwise the count of the last domain handled is returned, not a total.
			int noOfModUsers = -1;
			Long zuId = ZDBSecurityAPI.getZUID();
			ZAActivityLogInfo activityLogInfo = null;
			ZRAuditRule auditRule = null;
			if(req.getAttribute("ACTIVITYLOGINFOOBJ") != null){
				activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
			}
			if(req.getAttribute("AUDITRULEOBJ") != null){
				auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
			}

			if(ZDBDomainAPI.isClientPortalAdmin(req)) {	
				HashMap<String, Object> domainVsEmailsForLog = new HashMap<>();
				HashMap<String, Object> domainVsZuidsForLog = new HashMap<>();
				List<String> zaIds = ZDBDomainAPI.getZAIDsForZuid(req.getZUID());
				// Also handle the users of the default domain.
				zaIds.add("_ZOHO");
				String[] zuIdsArr = ZDBParseUtil.splitString(zuIdList,",") ;
				HashMap<String,String[]> enteredUsersMap = ZDBSecurityAPI.getDomainVsUsersList(emailIds, req);
				HashMap<String,Long[]> enteredZUIDsMap = ZDBSecurityAPI.getDomainVsZUIDsList(zuIdsArr, req);
				// For each domain: the owner is removed in the default domain, ZUIDs get their
				// emails added, the domain's limit is checked (throwing on excess), and then the
				// users are activated. _ZOHO is passed to modifySharedUserStatus as a null zaId.
				for(String zaId : zaIds) {
					String[] emails = enteredUsersMap.get(zaId);
					Long[] zuIds = enteredZUIDsMap.get(zaId);

					ArrayList<Long> zuIdsList = new ArrayList<>();
					ArrayList<String> emailIdsList = new ArrayList<>();
					ZDBManageUsersUtil.addObjElementsToList(zuIds, zuIdsList);
					ZDBManageUsersUtil.addObjElementsToList(emails, emailIdsList);
					if(zaId == null || "_ZOHO".equals(zaId) || "-1".equals(zaId)){
						removeOwnerEmailIdsAndZuIds(emailIdsList, zuIdsList,zuId);
					}
					ZDBZIDUtil.addEmailIdsForZUIDs(zuIdsList, emailIdsList, req);
					emailIds = emailIdsList.toArray(new String[emailIdsList.size()]);


					ZDBManageUsersUtil.checkAndThrowIfUserExceeded(zuId, emailIds,req,zaId);
					if(zuIdsList.size() > 0 || emailIdsList.size() > 0) {
						if(zaId.equals("_ZOHO")) {
							noOfModUsers = modifySharedUserStatus(emailIdsList, zuIdsList,true,zuId,req,null,skipStatusUpdate);
						}
						else {
							noOfModUsers = modifySharedUserStatus(emailIdsList, zuIdsList,true,zuId,req,zaId,skipStatusUpdate);
						}

						// Audit values are gathered per domain name. A failure here is logged and
						// does not undo the activation.
						try{
							Long[] zuidsLongArr =  (Long[])zuIdsList.stream().toArray(Long[]::new);
							String[] zuidsStrArr = StringUtils.join(zuidsLongArr, ",").split(",");
							ArrayList emailIdsNZuids = PricingAction.setEmailIdsAndZuids(req, emails, zuidsStrArr);
							String domainName = zaId.equals("_ZOHO") ? ZDBSecurityAPI.getDefaultDomainName(req) : ZDBDomainAPI.getDomainMapFromZAID(zaId).getDomainName();
							domainVsEmailsForLog.put(domainName, emailIdsNZuids.get(0));
							domainVsZuidsForLog.put(domainName, emailIdsNZuids.get(1));
	
						}catch(Exception e){
							logger.log(Level.INFO,"Error occurred while setting emailids and zuids for audit log",e);
						}
					} 
				}
				if(activityLogInfo != null && auditRule != null){
					activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(),"EMAILIDS",domainVsEmailsForLog);
					activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(),"ZUIDS",domainVsZuidsForLog);
				}
			}
			else {
				// Not a client portal admin: every user is treated as a default-domain user.
				Long[] zuIds = ZDBParseUtil.splitAsLongObj(zuIdList,",", "ZUIDS");
				ArrayList<Long> zuIdsList = new ArrayList<>();
				ArrayList<String> emailIdsList = new ArrayList<>();
				ZDBManageUsersUtil.addObjElementsToList(zuIds, zuIdsList);
				ZDBManageUsersUtil.addObjElementsToList(emailIds, emailIdsList);
				removeOwnerEmailIdsAndZuIds(emailIdsList, zuIdsList,zuId);
				ZDBZIDUtil.addEmailIdsForZUIDs(zuIdsList, emailIdsList, req);
				emailIds = emailIdsList.toArray(new String[emailIdsList.size()]);
				// Fails if activating these users exceeds the plan's limit
				ZDBManageUsersUtil.checkAndThrowIfUserExceeded(zuId, emailIds,req);
			   noOfModUsers = modifySharedUserStatus(emailIdsList, zuIdsList,true,zuId,req,null,skipStatusUpdate);		
			   if(activityLogInfo != null && auditRule != null){
				   try{
					   // The audit values come from the request's EMAILIDS and ZUIDS parameters,
					   // not from the filtered lists.
					   String[] emailIdsArr = req.getParameterValues("EMAILIDS");
					   String[] zuIdsArr = ZDBParseUtil.splitString(req.getOptionalParameter("ZUIDS",10000),",");
						ArrayList emailIdsNZuids = PricingAction.setEmailIdsAndZuids(req, emailIdsArr, zuIdsArr);
						activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(),"EMAILIDS",emailIdsNZuids.get(0));
						activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(),"ZUIDS",emailIdsNZuids.get(1));
					}catch(Exception e){
						logger.log(Level.INFO,"Error occurred while setting emailids and zuids for audit log",e);
					}
			   }
			}
			
		   return noOfModUsers;	
		}
    /** The account role of a viewer, who may read but own no workspace. */
    private static final int VIEWER_ROLE = 4;

    /**
     * Gives each user of zuIds the account role (0 power user, 4 viewer, 5 admin), in IAM and in
     * the user's role row. A change to the role a user already holds is refused, as is a viewer
     * role for a user who owns a workspace. With checkUserLimit set, viewers who become users must
     * fit in the owner's user allowance. emailIds and zaId name the same users and their portal;
     * the change itself goes by ZUID.
     */
    public static void changeUserRoles(ArrayList<Long> zuIds, ArrayList<String> emailIds, Long ownerZuId, int role, ZDBRequest req, boolean checkUserLimit, String zaId) throws Exception
    {
        com.adventnet.iam.UserAPI userAPI = com.adventnet.iam.IAMProxy.getInstance().getUserAPI();
        int viewersToUsers = 0;
        // Every current role is checked before any change, so one same-role entry stops the whole
        // batch with nothing changed.
        for (Long zuId : zuIds) {
            int oldRole = userAPI.getUser(zuId).getUserRole();
            if (oldRole == role) {
                throw new ZDBException(ZDBPaymentErrorCodes.CANNOT_CHANGE_TO_SAME_ROLE);
            }
            // Counts viewers who become users: 3 viewers moved to role 0 ask isNewUsrAllowed for
            // room for 3 more users.
            if (oldRole == VIEWER_ROLE) {
                viewersToUsers++;
            }
        }
        // A move to viewer checks workspace ownership instead and runs no count check.
        if (role == VIEWER_ROLE) {
            ZDBManageUsersUtil.checkAndThrowIfUserOwnsDB(zuIds);
        }
        else if (checkUserLimit) {
            isNewUsrAllowed(ownerZuId, viewersToUsers, true, req);
        }
        // IAM and the role row are updated one user at a time, so a failure midway leaves the
        // earlier users changed.
        for (Long zuId : zuIds) {
            userAPI.changeUserRole(String.valueOf(zuId), role);
            String query = SQLQueryAPI.getSQLString("autoUserRoleChange", new Object[][]{{"user_zuid", zuId}, {"role", Integer.valueOf(role)}});
            SQLQueryAPI.executeUpdate(query, com.zoho.reports.integ.AdapterUtil.getResourceMetaDataAdapter());
        }
    }
}
