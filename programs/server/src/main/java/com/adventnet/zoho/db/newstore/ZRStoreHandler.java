/*
 * Applies subscription events from the store to a user's plan, add-ons and trial state, and
 * answers store queries about the current subscription. Most entry points follow the same path:
 * the incoming service-org id goes through getZASolutionZAIDbyAppAccID and
 * ZDBServiceOrgAPI.getSuperAdmin to get a user id, getDummyUserRequest builds a synthetic request
 * for that user, and ZDBPaymentAPI calls then run inside a transaction callback. The mutating
 * paths in changeSubscription, cancelSubscription, setTrial and subscriptionFromIntegService end
 * with updatePaymentCache so the cached plan details are refreshed. For plugin domains, the
 * handlers also send mail built from the domain map's templates. Responses carry a "result" key of
 * "success" or "failure".
 */
package com.adventnet.zoho.db.newstore;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.domain.ZRClientPortalAPI;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRDBUserUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.payments.UserAddOnConfig;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBPaymentUtil;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.payments.ZDBStoreActions;
import com.adventnet.zoho.payments.ZDBTrialUser;
import com.zoho.analytics.platform.ZASolution;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.db.zohoone.ZohoBundleHandlerUtil;
import com.zoho.db.zohoone.ZohoOneHandlerUtil;
import com.zoho.db.zohoone.ZohoSuiteHandlerUtil;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.plugin.PluginConstants;
import com.zoho.reports.plugin.PluginUtil;
import com.zoho.store.bean.SubscriptionBean;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store callback handler. It pulls constants such as SNOW_PLUGIN_ADDON_PID and PAYTERMS from
 * ZDBPricingConstants. Instance methods keep no state of their own; everything shared lives in the
 * static fields below.
 */
public class ZRStoreHandler implements SubscriptionBean, ZDBPricingConstants {
    /**
     * Both objects are built once when the class loads and are returned by reference from most
     * handlers. Callers of different handlers therefore receive the same instance for the same
     * outcome.
     */
    private static final JSONObject SUCCESS = getSuccessJSONResp();
    private static final JSONObject FAILURE = getFailureJSONResp();
    private static final Logger LOGGER = Logger.getLogger(ZRStoreHandler.class.getName());
    
    /**
     * Builds {"result":"success"}. The catch only keeps the checked JSONException from escaping
     * the static initializer, and both paths return the same object.
     */
    private static JSONObject getSuccessJSONResp() {
        JSONObject j = new JSONObject();
        try {
            j.put("result", "success");
            return j;
        } catch (Exception e) {}
        return j;
    }
    
    /**
     * Mirror of getSuccessJSONResp with the value "failure"; it feeds the FAILURE constant.
     */
    private static JSONObject getFailureJSONResp() {
        JSONObject j = new JSONObject();
        try {
            j.put("result", "failure");
            return j;
        } catch (Exception e) {}
        return j;
    }
    
    @Override
    public JSONObject addSubscription(String zId, JSONObject storeObj) throws Exception {
       return changeSubscription(zId, storeObj, "add");
    }

    @Override
    public JSONObject modifySubscription(String zId, JSONObject storeObj) throws Exception {
        return changeSubscription(zId, storeObj, "modify");
    }
    
    /**
     * Shared body of add and modify. The steps run in this order: resolve the user; return early
     * for custom add-on users; collect the store's add-ons; append zero-count rows for existing
     * add-ons the store no longer lists; refuse suite client-portal admins; build billing info; in
     * a new transaction, clear trial state and change the plan; then send plugin mail. The finally
     * block refreshes the payment cache on every exit from the try, including the FAILURE at the
     * client-portal check. It does not run for exits before the try.
     */
    private static JSONObject changeSubscription(String zId,JSONObject storeObj, String action) throws Exception{
        
        // storeObj is logged in full before anything else, so a null storeObj fails here with a
        // NullPointerException that reaches the caller.
        LOGGER.log(Level.INFO,"ZRStoreHandler.changeSubscrption param - zId : "+zId+"  storeObj : "+storeObj.toString()+" action : "+action);
        
        // zId must be a decimal long. A NumberFormatException here is outside the try, so it
        // propagates to the caller instead of becoming FAILURE.
        Long soid = Long.valueOf(zId);
        Long zuId = ZDBServiceOrgAPI.getSuperAdmin(soid, getZASolutionZAIDbyAppAccID(soid));
        // This check and its early SUCCESS happen before the current user is set and before the
        // try. For these users nothing is written and the payment cache is not refreshed.
        boolean isCustomAddOnCustomer = ZDBGlobalSettings.isNewImplmn(zuId, "zdb.custom.addon.users");
        if(isCustomAddOnCustomer){
            LOGGER.log(Level.INFO, "ZUID: {0}. Custom add-ons enabled user. So, returning success without updating the plan / addon", zuId);
            return SUCCESS;
        }
        // Suite status is looked up by service-org id here. setTrial uses the user-id variant,
        // isZohoSuiteUser, instead.
        boolean isZohoSuiteUser = ZohoSuiteHandlerUtil.isZohoSuiteUserBySoid(soid);
        // The synthetic request and the current IAM user are set up before the payment calls.
        // Every ZDBPaymentAPI call below receives this req.
        ZDBRequest req = getDummyUserRequest(zuId);
        User user = ZDBZIDUtil.getIamUser(zuId);
        IAMUtil.setCurrentUser(user);
        try{
            // Read before the plan change, so allowedUsers reflects the old plan. The mail-key
            // comparison further down depends on that old value.
            int allowedUsers = ZDBPaymentAPI.getAllowedNoOfSharedUsers(zuId, req);
            long userPlanId = ZDBPaymentAPI.getUserPlanId(zuId, req);
            int userCount = 0;
            // Starts at 1 for the base user, and each SNOW_PLUGIN_ADDON_PID row adds its total.
            // For example, one such row with total 4 gives 5.
            int pluginUsersCount = 1; //Base user
            long[] userAddOnsPlanIds = ZDBPaymentCache.getUserZDBAddOnPlanIds();
            // The "addons" array is required. A missing key throws JSONException inside the try,
            // so the caller gets FAILURE and the cache is still refreshed.
            JSONArray addOns = ((JSONObject)storeObj).getJSONArray("addons");
            ArrayList<Object[]> addOnDetails = new ArrayList<>();
            for (int i=0; i< addOns.length(); i++) {
                JSONObject addOn = addOns.getJSONObject(i);
                // Ids and totals are parsed from their string form. A non-numeric value throws
                // NumberFormatException, which ends as FAILURE.
                long addOnPId = Long.valueOf(addOn.getString("id")).longValue();
                // 11725 - CRM Certification and Triaing
                //Since DB don't have this plan id, we are skipping.
                int count = Integer.parseInt(addOn.getString("total"));
                if(addOnPId == 11725) {
                    LOGGER.log(Level.INFO, "ZUID: {0}. For CRM Certification and Triaing addon, we didn't add this entry in DB. So, skipping this addon. Store object info - {1}", new Object[]{zuId, addOn.toString()});
                    continue;
                }
                // The plugin count accumulates with +=, so two plugin rows with totals 2 and 3
                // give 1 + 2 + 3 = 6.
                if(addOnPId == SNOW_PLUGIN_ADDON_PID) {
                    pluginUsersCount += count;
                }
                
                // Plain assignment: if several user add-on rows arrive, the last one's count wins.
                // userCount is only used in log lines.
                if(ZDBPaymentCache.doesPlanIDIsUserAddOnPlanId(addOnPId, userAddOnsPlanIds)){
                    userCount = count;
                }
                
                // Each row is {Long plan id, Integer count}. The long and int are autoboxed, which
                // lets the (Long) cast in the next loop succeed.
                Object[] addOnDet = new Object[2];
                addOnDet[0] = addOnPId;
                addOnDet[1] = count;
                addOnDetails.add(addOnDet);
            }
            
            // Every existing add-on missing from the store list is appended with count 0. For
            // example, existing {A, B} and store {A:3} give rows {A:3, B:0}, so planChange
            // receives the full set. Skipped plan 11725 never enters addOnDetails, so an existing
            // row with that id would also be appended with 0.
            ArrayList<UserAddOnConfig> existingAddOns = ZDBPaymentAPI.getUserAddOns(zuId, req);
            for(UserAddOnConfig uac : existingAddOns){
                Long addOnId = uac.getAddOnPlanId();
                boolean addOnPresent = false;
                for (Object[] purchasedAddOnInfo : addOnDetails) {
                    Long purchasedAddOnId = ((Long) purchasedAddOnInfo[0]);
                    // Long.equals compares values. Two boxed ids with the same number match even
                    // when they are different objects.
                    if(addOnId.equals(purchasedAddOnId)){
                        addOnPresent = true;
                        break;
                    }
                }
                if(!addOnPresent){
                    Object zeroAddOnsInfo[] = {addOnId, 0};
                    addOnDetails.add(zeroAddOnsInfo);
                }
            }
            
            // planid is required and must parse as a long. It is compared with the current plan
            // only for logging.
            long targetPlanId = Long.parseLong(((JSONObject)storeObj).getString("planid"));
            // This branch only logs; it does not change control flow.
            if("add".equals(action) && targetPlanId!=userPlanId && !ZDBTrialUser.isTrialUser(zuId, req)){
                LOGGER.log(Level.INFO, "### CRM PLUS ### :: Zoho Reports paid user purchasing CRM Plus."
                        + " userCountFromCRMPlus : "+userCount+", allowedUsers : "+allowedUsers
                        + ", targetPlanId : "+targetPlanId+", userPlanId : "+userPlanId);
            }
            // Suite users who are client-portal admins are refused before any write. This return
            // is inside the try, so the finally block still refreshes the cache.
            if(isZohoSuiteUser && ZDBDomainAPI.isClientPortalAdmin(zuId, req)){
                LOGGER.log(Level.INFO, "### CRM PLUS ### :: Zoho Reports White Label user purchasing CRM Plus."
                        + " userCountFromCRMPlus : "+userCount+", allowedUsers : "+allowedUsers
                        + ", targetPlanId : "+targetPlanId+", userPlanId : "+userPlanId);
                return FAILURE;
            }
            String targetPlanName = ZDBPaymentCache.getPlanName(targetPlanId);
            // Four-slot billing record: [0] audit message, [1] profile id, [2] formatted expiry
            // date, [3] pay-term label. cancelSubscription, setTrial and
            // subscriptionFromIntegService build the same shape.
            Object[] billingInfo = new Object[4];
            String profileId = ((JSONObject)storeObj).getString("profileid");
            billingInfo[1] = profileId;
            // expirydate is epoch milliseconds sent as a string. It is formatted as "dd MMM yyyy"
            // in the JVM's default time zone and locale, so 0 becomes "01 Jan 1970" under UTC.
            String billingDateStr = ((JSONObject)storeObj).getString("expirydate");
            Long billingDate = Long.valueOf(billingDateStr);
            SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy");
            Date d = new Date(billingDate);
            String dateVal = df.format(d);
            billingInfo[2] = dateVal;
            // A frequency of 0 gives an empty label. Other values are a 1-based index into
            // PAYTERMS, so 1 reads PAYTERMS[0]. A value past the array length throws and ends as
            // FAILURE. The plugin mail shows frequency 1 as "Monthly" and anything else as
            // "Yearly".
            final int freq = ((JSONObject)storeObj).getInt("frequency");
            billingInfo[3] = freq == 0 ? "" : ZDBPricingConstants.PAYTERMS[freq - 1];
            billingInfo[0] = "Plan changed to "+targetPlanName+", from New Store. ";
            // The work runs in a new transaction. Locals captured by the anonymous class (zuId,
            // req, userPlanId, targetPlanId, billingInfo, addOnDetails, profileId) must stay
            // effectively final.
            ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object o) throws Exception {
                    // Trial status is checked inside the transaction, before planChange runs, so
                    // it reflects the state before this change.
                    if (ZDBTrialUser.isTrialUser(zuId, req) || ZDBPaymentAPI.isFreePlan(zuId, req)) {
                        ZDBUserProps.deleteUserProps("TOTANGO_RATING", zuId);
                    }
                    if(ZDBTrialUser.isTrialUser(zuId, req)){
                        // userPlanId was read before the transaction. The branch compares the old
                        // plan against ZDBPaymentCache.getPlanId(6) and either updates the trial
                        // status or clears the trial.
                        if(userPlanId == ZDBPaymentCache.getPlanId(6)){
                            ZDBTrialUser.updateUserTrialStatus(zuId, 6);
                        } else {
                            ZDBPaymentAPI.clearTrialForUser(zuId);
                        }
                    }
                    // Applies the target plan with the complete add-on list, including the
                    // zero-count rows. The add-on rows are then tagged with the same store profile
                    // id.
                    ZDBPaymentAPI.planChange(targetPlanId, billingInfo, false, addOnDetails, req, false, zuId);
                    ZDBPaymentAPI.updateUserAddOnProfileId(zuId, profileId);
                    return true;
                }
            }, null);
            LOGGER.log(Level.INFO, "Zoho Reports: Subscription - "+ ("add".equals(action) ? "Added" : "Modified") +" ZUID : "+zuId
                    +" PROFILEID : "+profileId+" PAY PERIOD : "+billingInfo[3]+" USERS COUNT : "+userCount
                    +" EXPIRY DATE : "+billingInfo[2]);
            
            //Plugin Subscription mail
            
            ZDBDomainMap dm = ZDBDomainAPI.getDomainMapFromZAID(user.getZaid());
            // For "add" the key stays "add". Otherwise it compares the old allowed users with
            // pluginUsersCount. For example, allowed 3 and plugin count 5 give "upgrade", 5 and 3
            // give "downgrade", and 5 and 5 stay "modify", which sends no mail.
            String mailKey = action;
            if(!action.equals("add")) {
                if (allowedUsers < pluginUsersCount) {
                    mailKey = "upgrade";
                } else if (allowedUsers > pluginUsersCount) {
                    mailKey = "downgrade";
                }
            }
            if(dm!=null && dm.isPluginDomain() && !mailKey.equals("modify")) {
                LOGGER.log(Level.INFO, "#snowPlugin- Modify Subscription mail initiated");
                // Slot 3 of the trial details is read as epoch milliseconds for the registration
                // date. Without trial details the mail shows "-".
                Object[] trialDetails = ZDBTrialUser.getTrailUserDetailsToUpdateUserPlanConfig(zuId);
                String regDate = "-";
                if(trialDetails!=null) {
                    regDate = df.format(new Date((Long)trialDetails[3]));
                } 
                String subject = dm.getMailContent(req, "plugin.store."+ mailKey +".subject");
                // The template arguments are positional: name, plugin user count, amount due now
                // and recurring amount (each prefixed "$"), frequency label, expiry date, profile
                // id, instance, email and registration date. "dueNow" and "recurringDue" must be
                // present or the call ends as FAILURE.
                String message = dm.getMailContent(req, "plugin.store."+ mailKey +".message", user.getDisplayName(), pluginUsersCount, "$"+((JSONObject)storeObj).getString("dueNow"), freq == 1 ? "Monthly" : "Yearly", dateVal, "$"+((JSONObject)storeObj).getString("recurringDue"),profileId,dm.domainMap.get("INSTANCE"), user.getPrimaryEmail(), regDate);
                String toAddress = user.getPrimaryEmail();
                String eMailSuffix = dm.getEMailSuffix(req);
                // The reply-to address is the same configured address used as the sender.
                String fromAddress = ZDBGlobalSettings.get("plugin.store.email"), replyTo = fromAddress;
                Long zsoid = ZDBServiceOrgAPI.getIfZsoIdExist( zuId);
                String[] bcc = null;
                
                ZDBMailUtil.send(subject,message,toAddress,replyTo,fromAddress,true,true,eMailSuffix,bcc,"user_generated", dm.getDomainName(), zsoid);
                LOGGER.log(Level.INFO, "#snowPlugin- Modify Subscription mail sent");
            }
        }
        catch(Exception e){
            // Any exception in the try, including mail failures after the plan change has run, is
            // logged and turned into FAILURE.
            LOGGER.log(Level.SEVERE,"ZRStoreHandler.changeSubscription Exception ::",e);
            RequestLogUtil.logException(req, e, true);
            return FAILURE;
        }
        finally{
            // Runs after SUCCESS, after the early FAILURE and after the catch. An exception thrown
            // here replaces whatever the method was about to return.
            updatePaymentCache(zuId);
        }
        
        return SUCCESS;
    }  

    /*
     * Changing Plan to Free Edition
     */
    @Override
    public JSONObject cancelSubscription(String zId, JSONObject storeObj) throws Exception {
        LOGGER.log(Level.INFO,"ZRStoreHandler.cancelSubscription param - zId : " + zId + " storeObj : " + storeObj.toString());
        Long zuId = ZDBServiceOrgAPI.getSuperAdmin(Long.valueOf(zId), getZASolutionZAIDbyAppAccID(Long.valueOf(zId)));
        final Long[] longArryZuId = { zuId };
        final ZDBRequest req = getDummyUserRequest(zuId);
        User user = ZDBZIDUtil.getIamUser(zuId);
        IAMUtil.setCurrentUser(user);
        // Both bundle flags are read before the downgrade, so they describe the plan being
        // cancelled. They decide whether the feedback mail is sent.
        final boolean isCRMPlusPlan = ZohoBundleHandlerUtil.isCRMPlusPlan(zuId, req);
        final boolean isZohoOnePlan = ZohoOneHandlerUtil.isZohoOnePlan(zuId, req);
        try{
            String profileId = ((JSONObject)storeObj).getString("profileid");
            final String disAssociateProfileId = "-1";
            // Same four-slot shape as billingInfo in changeSubscription. The date and term slots
            // hold " - " because a cancellation has neither.
            final Object[] userProfile = new Object[4];                                    
            userProfile[0] = "Subscription cancelled !";
            userProfile[1] = profileId;
            userProfile[2] = " - ";
            userProfile[3] = " - ";
            // Feedback is optional. Without "downgradereason", no support mail is attempted.
            final String downgradeReason = storeObj.has("downgradereason") ? storeObj.getString("downgradereason") : null;
            ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object o) throws Exception {
                    // Runs before the feedback mail, in the same transaction callback.
                    handleDowngradeToFree(userProfile, zuId, longArryZuId, zId, req);
                    try {
                        if(!isCRMPlusPlan && !isZohoOnePlan && downgradeReason!=null) {
                            // The user-supplied reason passes through EscapeUtil.escSplCharsAsHTML
                            // before it is placed in the HTML body.
                            String bodyContent = "<BR><b>Date:</b> " + ZDBGeneralUtil.getCurrentGMTTimeZone() +"<BR>"
	                        + "<br><b>User:</b> " + ZDBZIDUtil.getEmailIdFromZUID(zuId) + "<BR>"
	                        + "<br><b>Feedback : </b>" + EscapeUtil.escSplCharsAsHTML(downgradeReason)+"<BR>"
	                        + "<br><br><br><br><br>"+"Thanks,<BR>Zoho Reports";
                            ZDBMailUtil.sendToSupport(ZDBZIDUtil.getFullName(zuId) + "'s Downgrade feedback", bodyContent, req);
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.INFO, "ZRStoreHandler.cancelSubscription: Sending downgrade reason to support mail failed."); 
                    }
                    return true;
                }
            }, null);
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE,"ZRStoreHandler.cancelSubscription Exception ::",e);
            RequestLogUtil.logException(req, e, true);
            return FAILURE;
        }
        finally{
            updatePaymentCache(zuId);
            //cancel mail from the plugin
            
            ZDBDomainMap dm = ZDBDomainAPI.getDomainMapFromZAID(user.getZaid());
            if(dm!=null && dm.isPluginDomain()) {
                LOGGER.log(Level.INFO, "#snowPlugin- Cancel Subscription mail initiated");
                String subject = dm.getMailContent(req, "plugin.store.cancel.subject");
                String message = dm.getMailContent(req, "plugin.store.cancel.message1", user.getDisplayName(), ((JSONObject)storeObj).getString("profileid"), dm.domainMap.get("INSTANCE"), user.getPrimaryEmail());
                String toAddress = user.getPrimaryEmail();
                String eMailSuffix = dm.getEMailSuffix(req);
                String fromAddress = ZDBGlobalSettings.get("plugin.store.email"), replyTo = fromAddress;
                Long zsoid = ZDBServiceOrgAPI.getIfZsoIdExist( zuId);
                String[] bcc = null;
                
                ZDBMailUtil.send(subject,message,toAddress,replyTo,fromAddress,true,true,eMailSuffix,bcc,"user_generated", dm.getDomainName(), zsoid);
                LOGGER.log(Level.INFO, "#snowPlugin- Cancel Subscription mail sent");
            }
        }
        
        return SUCCESS;
    }
    
    /**
     * Shared downgrade steps. First the named query ZDBChangeStatusInUserList sets STATUS true for
     * the owner, with the owner as the only USERS_LIST entry. Next, when the resource-limit
     * feature is on and the user is migrated, the DB user status is changed too. Last, the user is
     * moved to the free edition and the plan profile id is set to "-1". zuId is a primitive long,
     * so a null Long argument would fail when it is unboxed.
     */
    private void handleDowngradeToFree(Object[] userProfile, long zuId, Long[] longArryZuId, String soid, ZDBRequest req) throws Exception {
        String queryString = SQLQueryAPI.getSQLString(
                "ZDBChangeStatusInUserList",
                new Object[][] { { "STATUS", Boolean.TRUE }, { "OWNER_ZUID", zuId },
                        { "USERS_LIST", new Object[] { zuId } } });
        LOGGER.log(Level.INFO, "ZDBChangeStatusInUserList Query cancelSubscription : {0}", queryString);
        // soid selects the data space for the update through RptSQLAdapter. It must already be a
        // string form of the service-org id.
        SQLQueryAPI.executeUpdate(queryString, new RptSQLAdapter(soid));
        if (ZRDBUserUtil.isDBResourceLimitFeatureEnabled()) {
            if (ZRDBUserUtil.isDbResourceMigrated(zuId)) {
                ZRDBUserUtil.modifyDBUserStatusOneHandlerZuId(zuId, longArryZuId, Boolean.TRUE);
            }
        }
        // Downgrade to Free plan
        ZDBPaymentAPI.downgradeToFreeEdition(userProfile, false, req, zuId);
        // Uses the same "-1" value that cancelSubscription names disAssociateProfileId.
        ZDBPaymentAPI.updateUserPlanProfileId(zuId, "-1");
    }
    
    /**
     * Starts a trial. Suite client-portal admins and paid-plan users are refused before the try,
     * so those refusals skip the cache refresh. In the try it builds billing info, signs up the
     * trial in a new transaction, and may run a second new transaction to extend it. On plugin
     * domains it schedules trial mails. The finally block refreshes the cache for both SUCCESS and
     * FAILURE.
     */
    public JSONObject setTrial(String zId, JSONObject storeObj) throws Exception{
        LOGGER.log(Level.INFO, "ZRStoreHandler.setTrial zid : "+zId+" JSONObj : "+storeObj.toString());
        final Long zuId = ZDBServiceOrgAPI.getSuperAdmin(Long.valueOf(zId), getZASolutionZAIDbyAppAccID(Long.valueOf(zId)));
        final ZDBRequest req = getDummyUserRequest(zuId);
        final boolean isZohoSuiteUser = ZohoSuiteHandlerUtil.isZohoSuiteUser(zuId);
        if(isZohoSuiteUser && ZDBDomainAPI.isClientPortalAdmin(zuId, req)){
            LOGGER.log(Level.INFO, "### Zoho Suite ### :: Zoho Reports White Label user cannot purchase Zoho Suite. UserId - "+zuId);
            return FAILURE;
        }
        // Paid status is judged from the synthetic request built for the resolved user.
        if (ZDBPaymentAPI.isPaidPlanUser(req)) {
            LOGGER.log(Level.INFO, "ZRStoreHandler - setTrial :: User is in paid plan, so not able to avail trial plan. UserId - "+zuId);
            return FAILURE;
        }
        try{
            final String profileId = ((JSONObject)storeObj).getString("profileid");
            final String planId = ((JSONObject)storeObj).getString("planid");
            ((JSONObject)storeObj).getString("msg");
            final String expiryDate = ((JSONObject)storeObj).getString("expirydate");
            final Object[] billingInfo = new Object[4];
            billingInfo[1] = profileId;
            billingInfo[0] = "New Store: Trial for plan";
            billingInfo[3] = "-";
            // The billing period comes from column 15 of the plan-limitations row when it is
            // non-null. Any failure here, including a missing row or a non-string value, is only
            // logged, and the slot keeps "-".
            try{
                String userPlansQuery = SQLQueryAPI.getSQLString("ZDBGetUserPlanLimitations", new Object[][]{ {"ZUID", zuId} }, true);
                Object[] userPlanDetails = SQLQueryAPI.getFirstResultAsArray(userPlansQuery, new RptSQLAdapter(zId));
                if(userPlanDetails[15]!=null) {
                    billingInfo[3] = (String)userPlanDetails[15];
                }
            }catch(Exception e1){
                LOGGER.log(Level.SEVERE,"Exception in getting billingPeriod");
            }
            // expirydate is epoch milliseconds as a string, formatted the same way as in
            // changeSubscription.
            Long billingDate = Long.valueOf(expiryDate);
            SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy");
            Date d = new Date(billingDate);
            String dateVal = df.format(d);
            billingInfo[2] = dateVal;
            final Long trialPlanId = Long.parseLong(planId);
            User user = ZDBZIDUtil.getIamUser(zuId);
            ZDBDomainMap dm = ZDBDomainAPI.getDomainMapFromZAID(user.getZaid());
            // The store's "addons" array wins when present. Otherwise plugin domains use the
            // domain's trial add-ons, and all other users get an empty list.
            final JSONArray addOns = ((JSONObject)storeObj).has("addons") ? ((JSONObject)storeObj).getJSONArray("addons") 
                    : (( dm!=null && dm.isPluginDomain()) ? dm.getTrialAddOns() : new JSONArray());
            ArrayList<Object[]> addOnDetails = new ArrayList<>();
            LOGGER.log(Level.INFO, "ZRStoreHandler.setTrial - Before transaction starting");
            ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object o) throws Exception {
                    Object[] addOnRow = null;
                    ArrayList<Object[]> addOnsList = new ArrayList<>();
                    // Add-on fields are read with getLong and getInt here, whereas
                    // changeSubscription reads them with getString and parses them.
                    for (int i=0; i< addOns.length(); i++) {
                        JSONObject addOn = addOns.getJSONObject(i);
                        addOnRow = new Object[2];
                        addOnRow[0] = addOn.getLong("id");
                        addOnRow[1] = addOn.getInt("total");
                        addOnsList.add(addOnRow);
                    }
                    LOGGER.log(Level.INFO, "ZRStoreHandler.setTrial - before ZDBTrialUser.userTrialPlanSignUp method");
                    // The trial length is 15 * 24 * 3600 * 1000L. The int products give 1,296,000,
                    // and the long multiply gives 1,296,000,000 ms, which is 15 days.
                    ZDBTrialUser.userTrialPlanSignUp(trialPlanId, billingInfo, req, zuId, 15 * 24 * 3600 * 1000l, false, addOnsList, false);
                    LOGGER.log(Level.INFO, "ZRStoreHandler.setTrial - after ZDBTrialUser.userTrialPlanSignUp method");
                    // Failures in this bookkeeping are logged and swallowed, so they do not make
                    // executeCode throw after the signup.
                    try{
                        //Adding trial info in user props
                        if(ZDBPaymentAPI.isAnalyticsTrial(zuId, trialPlanId)){
                            String oldTrialProfileId = ZDBUserProps.getUserProp("TRIAL_PROFILE_ID", zuId);
                            // The profile id prop is rewritten only when it is absent or differs
                            // from the current profile.
                            if(oldTrialProfileId==null || !oldTrialProfileId.equals(profileId)){
                                ZDBUserProps.updateUserProp("TRIAL_PROFILE_ID", profileId, zuId);
                                LOGGER.log(Level.INFO, "ZRStoreHandler.setTrial - Trial profile id is differed for the user zuid : "+zuId);
                            }
                            // The count defaults to "0" and is incremented, so a stored "2"
                            // becomes "3". A non-numeric stored value throws before the write,
                            // leaving the prop unchanged.
                            Long trialCount = Long.parseLong(ZDBUserProps.getUserProp("TRIAL_COUNT", req, zuId, "0")) + 1;
                            ZDBUserProps.updateUserProp("TRIAL_COUNT", trialCount + "", zuId);
                        }
                    } catch(Exception ex){
                        LOGGER.log(Level.INFO, "ZRStoreHandler.setTrial - Exception while adding trial info in userprop for the user zuid : "+zuId, ex);
                    }
                
                    if(isZohoSuiteUser){
                        ZDBUserProps.updateUserProp("TRIAL_EXTENDED", "2", zuId);
                    }
                    return true;
                }
            }, null);
            // Runs after the signup transaction, in its own new transaction. A failure here still
            // returns FAILURE, but the signup is already done.
            if(ZDBPaymentAPI.thirtyDaysTrialNeeded(zuId) ) {
                ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                    @Override
                    public boolean executeCode(Object o) throws Exception {
                        ZDBPaymentAPI.extendedSDPTrial(zuId, req);
                        return true;
                    }
                }, null);
            }
            
            // Only plugin domains get the first trial mail schedule. cancelTrial later calls the
            // same utility with 0L and true.
            if (dm != null && dm.isPluginDomain()) {
                LOGGER.log(Level.INFO,"#snowPlugin- setTrial called for plugin.Trial alert mail schedule added");
                PluginUtil.updatePluginTrialMailSchedule( zuId, PluginConstants.TRIAL_SCHEDULE_1, false);
            }
        }
        catch(Exception e){
            // The stack trace is flattened into the log message. Unlike the other handlers, this
            // one does not call RequestLogUtil.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            LOGGER.log(Level.SEVERE, "Exception in ZRStoreHandler.setTrial : "+sw.toString());
            return FAILURE;
        }
        finally{
            updatePaymentCache(zuId);
        }
        return SUCCESS;
    }
    
    /**
     * Cancels a trial. User resolution is inside the try, so any failure becomes FAILURE.
     * Paid-plan users are refused. For plugin domains the trial mail schedule is updated before
     * the transaction. Inside the transaction, the subscription may be restored from
     * "userSubscription". This method does not call updatePaymentCache.
     */
    public JSONObject cancelTrial(String zId, JSONObject storeObj) throws Exception {
        
        LOGGER.log(Level.INFO,"ZRStoreHandler.cancelTrial param : zId - "+zId+" storeObj - "+storeObj.toString());
        try{            
            final Long zuId = ZDBServiceOrgAPI.getSuperAdmin(Long.valueOf(zId), getZASolutionZAIDbyAppAccID(Long.valueOf(zId)));
            final Long[] longArryZuId = { zuId };
            final ZDBRequest req = getDummyUserRequest(zuId);
            if (ZDBPaymentAPI.isPaidPlanUser(req)) {
                LOGGER.log(Level.INFO, "ZRStoreHandler - cancelTrial :: User is in paid plan. UserId - "+zuId);
                return FAILURE;
            }
            User user = ZDBZIDUtil.getIamUser(zuId);
            IAMUtil.setCurrentUser(user);
            ZDBDomainMap dm = ZDBDomainAPI.getDomainMapFromZAID(user.getZaid());
            if (dm != null && dm.isPluginDomain()) {
                PluginUtil.updatePluginTrialMailSchedule( zuId, 0L, true);
            }
            
            String profileId = ((JSONObject)storeObj).getString("profileid");
            final Object[] userProfile = new Object[4];                                    
            userProfile[0] = "Subscription cancelled !";
            userProfile[1] = profileId;
            userProfile[2] = " - ";
            userProfile[3] = " - ";
            ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                
                @Override
                public boolean executeCode(Object o) throws Exception {
                    
                    // Three cases. A "reason" of "subscription" returns at once with no downgrade.
                    // Any other reason skips the status query but still downgrades. No reason runs
                    // the status query and DB user update, then downgrades.
                    if(storeObj.has("reason")){
                        // The cast requires a string value. Any other type throws
                        // ClassCastException, which ends as FAILURE.
                        String reason = (String) storeObj.get("reason");
                        LOGGER.log(Level.INFO,"Reason :: {0}", reason);
                        if(reason != null && "subscription".equals(reason)){
                            return true;
                        }
                    }
                    else{
                        String sql2 = SQLQueryAPI.getSQLString("ZDBChangeStatusInUserList", new Object[][]{{"STATUS",true},{"OWNER_ZUID",zuId},{"USERS_LIST",new Object[]{zuId}}});
                        LOGGER.log(Level.INFO,"ZDBChangeStatusInUserList Query : "+sql2);
                        SQLQueryAPI.executeUpdate(sql2,new RptSQLAdapter(zId));
                        if (ZRDBUserUtil.isDBResourceLimitFeatureEnabled()) {
                            if (ZRDBUserUtil.isDbResourceMigrated(zuId)) {
                                ZRDBUserUtil.modifyDBUserStatusOneHandlerZuId(zuId, longArryZuId, Boolean.TRUE);
                            }
                        }
                    }
                    
                    // Passes true as the second argument, where cancelSubscription and
                    // handleDowngradeToFree pass false.
                    ZDBPaymentAPI.downgradeToFreeEdition(userProfile, true, req, zuId);
                    
                    // Both checks run after the downgrade. Only users outside both bundles can
                    // have a plan restored from "userSubscription".
                    boolean isCRMPlus = ZohoBundleHandlerUtil.isCRMPlusUser(zuId);
                    boolean isZohoOneOrgUser = ZohoSuiteHandlerUtil.isZohoSuiteUser(zuId);
                    if (!isCRMPlus && !isZohoOneOrgUser && storeObj.has("userSubscription")) {
                        JSONObject userSubscription = ((JSONObject)storeObj).getJSONObject("userSubscription");
                        LOGGER.log(Level.INFO,"Reactivating the license while cancelling the trial userSubscription : " + userSubscription.toString());
                        // Here the plan id is read with getLong, while add-on ids and totals are
                        // parsed from strings as in changeSubscription. The store supplies the
                        // plan name for the audit text.
                        Long targetPlanId = userSubscription.getLong("planid");
                        JSONArray addOns = userSubscription.getJSONArray("addons");
                        Object[] billingInfo = new Object[4];
                        billingInfo[1] = userSubscription.getString("profileid");
                        Long expiryDate = Long.valueOf(userSubscription.getString("expirydate"));
                        SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy");
                        Date d = new Date(expiryDate);
                        billingInfo[2] = df.format(d);
                        int frequency = userSubscription.getInt("frequency");
                        // Same 1-based PAYTERMS mapping as changeSubscription, with 0 giving an
                        // empty label.
                        billingInfo[3] = frequency == 0 ? "" : ZDBPricingConstants.PAYTERMS[frequency - 1];
                        String targetPlanName = userSubscription.getString("planname");
                        billingInfo[0] = "Plan restored to " + targetPlanName + ", from New Store. Trial Expired.";
                        ArrayList<Object[]> addOnDetails = new ArrayList<>();
                        for (int i = 0; i < addOns.length(); i++) {
                            JSONObject addOn = addOns.getJSONObject(i);
                            Long addOnPId = Long.valueOf(addOn.getString("id"));
                            int count = Integer.parseInt(addOn.getString("total"));
                            Object[] addOnDet = new Object[2];
                            addOnDet[0] = addOnPId;
                            addOnDet[1] = count;
                            addOnDetails.add(addOnDet);
                        }
                        ZDBPaymentAPI.planChange(targetPlanId, billingInfo, false, addOnDetails, req, false, zuId);
                    }
                    if (dm != null && dm.isPluginDomain()) {
                        // The end-trial mail goes out inside the transaction callback. A failure
                        // here makes executeCode throw and the call return FAILURE.
                        PluginUtil.sendTrialMail( zuId ,req, "endtrial", 0);
                    }
                    return true;
                }
            }, null);
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE,"ZRStoreHandler.cancelTrial Exception ::",e);
            return FAILURE;
        }
        
        return SUCCESS;
    }
    
    /**
     * Cancels a batch of trials and reports one {zId: status} object per entry. Each entry must
     * have "profileid", checked by the discarded read, and "zId". A JSON error anywhere aborts the
     * loop and returns FAILURE, discarding the statuses gathered so far, although earlier entries
     * were already cancelled.
     */
    public JSONObject cancelTrialInquiry(JSONArray jsona) throws Exception {
       
        LOGGER.log(Level.INFO,"ZRStoreHandler.cancelTrialInquiry param : storeResp "+jsona.toString());

        JSONObject resultJSON = new JSONObject();
        JSONArray statusArr = new JSONArray();
        resultJSON.put("result", statusArr); 
        
        try{
            for(int i=0 ; i<jsona.length() ; i++){
                JSONObject storeObj = jsona.getJSONObject(i);
                storeObj.getString("profileid");
                String zId = storeObj.getString("zId");
                JSONObject resObj = cancelTrial(zId, storeObj);
                JSONObject profStatus = new JSONObject();
                // cancelTrial catches most of its own errors and returns FAILURE, so per-entry
                // problems usually show up here as "failure" rather than aborting the batch.
                if("success".equals(resObj.getString("result"))){
                    profStatus.put(zId, "success");
                }
                else{
                    profStatus.put(zId, "failure");
                }
                statusArr.put(profStatus);
            }
        } catch(Exception e){ return FAILURE; }
        return resultJSON;
    }
    
    /**
     * Builds the store's view of a subscription: plan, frequency, expiry, org creation time,
     * add-ons and admin ids. It only reads state and writes nothing.
     */
    public JSONObject getServiceSubscriptionInfo(String zId, long serviceId) throws Exception {
        LOGGER.log(Level.INFO,"ZRStoreHandler.getServiceSubscriptionInfo param : zId - "+zId+" serviceId - "+serviceId);

        Long zsoId = Long.valueOf(zId);
        String solutionZAID = getZASolutionZAIDbyAppAccID(zsoId);
        Long zuId = ZDBServiceOrgAPI.getSuperAdmin(zsoId, solutionZAID);
        long orgCreatedTime = ZDBServiceOrgAPI.getServiceOrgCreatedTime(zsoId, solutionZAID);
        boolean isCRMPlus = ZohoBundleHandlerUtil.isCRMPlusUser(zuId);
        boolean isZohoOneUser = ZohoOneHandlerUtil.isZohoOneUser(zuId);
        
        ZDBRequest req = getDummyUserRequest(zuId);
        String userPlan = ZDBPaymentAPI.getUserPlanName(zuId, req);
        Long userPlanId = ZDBPaymentAPI.getUserPlanId(zuId, req);
        ArrayList<UserAddOnConfig> addOns = ZDBPaymentAPI.getUserAddOns(zuId, req);
        JSONArray addOnArr = new JSONArray();
        Long addOnId;
        // The setting defaults to "true", and Boolean.valueOf accepts only "true" ignoring case.
        // Add-on ids therefore come from getAddOnPlanId unless the setting is something else and
        // the user is in a bundle.
        boolean skipSuiteAddonIdHandle = Boolean.valueOf(ZDBGlobalSettings.get("zdb.remove.suite.addon.handle", "true"));     // No I18N
        for (UserAddOnConfig uac : addOns) {
            JSONObject addOnObj = new JSONObject();
            if(!skipSuiteAddonIdHandle && (isCRMPlus || isZohoOneUser)) {
                addOnId = uac.getAddOnId();
            } else {
                addOnId = uac.getAddOnPlanId();
            }

            int quantity = uac.quantity;
            addOnObj.put("id", String.valueOf(addOnId));
            addOnObj.put("total", String.valueOf(quantity));
            addOnArr.put(addOnObj);
        }
        // Slot 8 of the plan array holds the billing date string and slot 9 the billing period
        // label.
        Object[] userPlanDet = (Object[]) ZDBPaymentAPI.getUserPlanAsArray(zuId, req);
        String billingDate = (String) userPlanDet[8];
        String billingPeriod = (String) userPlanDet[9];
        // Outside bundles the label maps to a code: "Monthly" to "1", "Quarterly" to "2",
        // "Half-Yearly" to "3", and any other label, including null, to "4". Bundle users get
        // their code from getUserBillingPeriod instead.
        if(!isCRMPlus && !isZohoOneUser) {
             billingPeriod = ("Monthly".equals(billingPeriod) ? "1" : ("Quarterly".equals(billingPeriod) ? "2" : ("Half-Yearly".equals(billingPeriod) ? "3" : "4")));
        }
        else{
             billingPeriod = String.valueOf(ZDBPaymentAPI.getUserBillingPeriod(Boolean.FALSE, billingPeriod));
        }
        JSONObject subInfo = new JSONObject();
        // zId and primary_zuid go in as numbers, while planid, frequency and the add-on fields are
        // strings.
        subInfo.put("zId", zsoId);
        // Need to return the actual plan as the original one, not trial, it's till they purchase
        boolean isTrialUser = ZDBTrialUser.isTrialUser(zuId, req);
        // Trial users are reported with ZDBPaymentCache.getTrialPlanId(userPlanId) rather than
        // their stored plan id.
        if (isTrialUser) {
            subInfo.put("planid", String.valueOf(ZDBPaymentCache.getTrialPlanId(userPlanId)));
        } else {
            subInfo.put("planid", String.valueOf(userPlanId));
        }
        subInfo.put("planname", userPlan);
        subInfo.put("frequency", billingPeriod);
        subInfo.put("expirydate", billingDate);
        subInfo.put("orgcreatedtime", Long.toString(orgCreatedTime));
        subInfo.put("addons", addOnArr);
        subInfo.put("companyname", "zohoreports");
        JSONArray adminZuids = new JSONArray();
        adminZuids.put(zuId);
        subInfo.put("admin_zuid", adminZuids);
        subInfo.put("primary_zuid", zuId);
        
        return subInfo;
    }

    /**
     * Refreshes the cached plan details and then marks the plan config as modified, both inside
     * the caller's transaction. The finally blocks of the handlers listed in the class summary
     * call it, so an exception here replaces their result.
     */
    public static void updatePaymentCache(final Long zuId) throws Exception {
        ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {

            @Override
            public boolean executeCode(Object o) throws Exception {
                ZDBPaymentCache.refreshUserPlanDetails(zuId);
                ZDBPaymentCache.setPlanConfigModified(zuId);
                return true;
            }
        }, null);
    }
    
    /**
     * Writes only the user prop "allow.crmplus.subscription" as "true", inside the caller's
     * transaction.
     */
    public static void upgradeToCRMPLUS(final Long zuId, int usersCount, final ZDBRequest req) throws Exception {
        ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object o) throws Exception {
                ZDBUserProps.updateUserProp("allow.crmplus.subscription", "true", zuId, req);              // No I18N
                return true;
            }
        }, null);
    }

    /**
     * Each array element is an object whose keys other than "mode" are action names, each mapped
     * to an array of profile objects. Every action feeds the same resArr, so the response lists
     * one {profileid: status} object per profile handled. Errors outside the per-profile try, such
     * as a missing profileid or zId, propagate and stop the remaining work.
     */
    public JSONObject renewSubscription(JSONArray storeObj) throws Exception {
        
        LOGGER.log(Level.INFO,"ZRStoreHandler.getServiceSubscriptionInfo param : storeObj - "+storeObj.toString());
       
        JSONObject respObj = new JSONObject();
        JSONArray resArr = new JSONArray();
        respObj.put("result",resArr);
        
        for(int i=0 ; i<storeObj.length() ;i++){
            JSONObject renewalActionJSON = storeObj.getJSONObject(i);
            Iterator keyItr = renewalActionJSON.keys();
            
            while(keyItr.hasNext()){
                String key = (String) keyItr.next();
                if("mode".equals(key)){
                    continue;
                }
                JSONArray profilesArr = renewalActionJSON.getJSONArray(key);
                renewSubscription(key,profilesArr,resArr);
            }
        }
        
        return respObj;
    }
    
    /**
     * The five action blocks are independent ifs, and an action name matches at most one of them.
     * An unknown action adds nothing to resArr. In each block, user resolution and request
     * building run before the try, so their failures escape to the caller.
     */
    private void renewSubscription(String action, JSONArray profilesArr, JSONArray resArr) throws Exception {
    
        // A successful recurring charge stores the next due date, marks the plan config modified
        // and writes an audit entry. On plugin domains a receipt mail follows.
        if(action.equals("RecurringSuccess")){        
            for(int i=0 ; i<profilesArr.length() ;i++){
                JSONObject storeObj = profilesArr.getJSONObject(i);
                final String userProfileId = storeObj.getString("profileid");
                
                final Long zsoId = storeObj.getLong("zId");
                final Long zuId = ZDBServiceOrgAPI.getSuperAdmin(zsoId, getZASolutionZAIDbyAppAccID(zsoId));
                final ZDBRequest req = getDummyUserRequest(zuId);
                final Long npDate = storeObj.getLong("nextduedateInLong");
                String result = "success";

                try{
                    // The plan id is read before the transaction and used only in the audit entry.
                    long planId = ZDBPaymentAPI.getUserPlanId(zuId, req);
                    ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                        @Override
                        public boolean executeCode(Object o) throws Exception {

                            // This uses "dd MM yyyy" with a numeric month, unlike "dd MMM yyyy"
                            // elsewhere. For example, 0 gives "01 01 1970" under a UTC default
                            // zone.
                            SimpleDateFormat df = new SimpleDateFormat("dd MM yyyy");
                            Date lDate = new Date(npDate);
                            String nextPaymentDate = df.format(lDate);
                            String updateNPDateQry = SQLQueryAPI.getSQLString("ZDBUpdateUserPlanNextBillingDate", new Object[][] { { "NEXTBILLDATE", nextPaymentDate }, { "ZUID", zuId } });
                            SQLQueryAPI.executeUpdate(updateNPDateQry, new RptSQLAdapter(zsoId.toString()));
                            ZDBPaymentCache.setPlanConfigModified(zuId);
                            ZDBPaymentAPI.userPlanChangeAudit(planId, userProfileId, true, false, "New Store : Recurring payment success", zuId);
                            return true;
                        }
                    }, null);
                    User user = ZDBZIDUtil.getIamUser(zuId);
                    ZDBDomainMap dm = ZDBDomainAPI.getDomainMapFromZAID(user.getZaid());
                    if (dm != null && dm.isPluginDomain()) {
                        LOGGER.log(Level.INFO, "#snowPlugin- Renew Success mail triggered");
                        Object[] userPlanDet = (Object[]) ZDBPaymentAPI.getUserPlanAsArray(zuId, req);
                        String billingDate = (String) userPlanDet[8];
                        String billingPeriod = (String) userPlanDet[9];
                        int allowedUsers = ZDBPaymentAPI.getAllowedNoOfSharedUsers(zuId, req);
                        String subject = dm.getMailContent(req, "plugin.store.renewsuccess.subject");
                        // The same "amount" fills both amount slots, each prefixed with "$". The
                        // paid date comes straight from the store's "paiddate".
                        String message = dm.getMailContent(req, "plugin.store.renewsuccess.message", user.getDisplayName(), allowedUsers, "$" + ((JSONObject) storeObj).getString("amount"), billingPeriod, billingDate, "$" + ((JSONObject) storeObj).getString("amount"), userProfileId, dm.domainMap.get("INSTANCE"), ((JSONObject) storeObj).getString("paiddate"), user.getPrimaryEmail());
                        String toAddress = user.getPrimaryEmail();
                        String eMailSuffix = dm.getEMailSuffix(req);
                        String fromAddress = ZDBGlobalSettings.get("plugin.store.email"), replyTo = fromAddress;
                        Long zsoid = ZDBServiceOrgAPI.getIfZsoIdExist( zuId);
                    
                        ZDBMailUtil.send(subject, message, toAddress, replyTo, fromAddress, true, true, eMailSuffix, null, "user_generated", dm.getDomainName(), zsoid);
                        LOGGER.log(Level.INFO, "#snowPlugin- Renew Success mail sent");
                    }
                }catch(Exception e){
                    result = "failure";
                    RequestLogUtil.logException(req, e, true);
                }
                
                JSONObject res = new JSONObject();
                res.put(userProfileId,result);
                resArr.put(res);
            }
            
        }
        // A failed recurring charge only writes an audit entry with the retry date. The plan is
        // left unchanged.
        if(action.equals("RecurringFail")){
            for(int i=0 ; i<profilesArr.length() ;i++){
                JSONObject storeObj = profilesArr.getJSONObject(i);
                final String userProfileId = storeObj.getString("profileid");
                Long zId = storeObj.getLong("zId");
                final Long zuId = ZDBServiceOrgAPI.getSuperAdmin(zId, getZASolutionZAIDbyAppAccID(zId));
                final ZDBRequest req = getDummyUserRequest(zuId);
                final String retryDate = storeObj.getString("retrydate");
                String result = "success";

                try{
                    long planId = ZDBPaymentAPI.getUserPlanId(zuId, req);
                    
                    ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                        @Override
                        public boolean executeCode(Object o) throws Exception {

                            ZDBPaymentAPI.userPlanChangeAudit(planId, userProfileId, true, false, "New Store : Recurring payment failure, retry date set to : "+ retryDate, zuId);
                            
                            return true;
                        }
                    }, null);
                    User user = ZDBZIDUtil.getIamUser(zuId);
                    ZDBDomainMap dm = ZDBDomainAPI.getDomainMapFromZAID(user.getZaid());
                    if (dm != null && dm.isPluginDomain()) {
                        LOGGER.log(Level.INFO, "#snowPlugin- Renew Failure mail initiated");
                        Object[] userPlanDet = (Object[]) ZDBPaymentAPI.getUserPlanAsArray(zuId, req);
                        String billingDate = (String) userPlanDet[8];
                        String billingPeriod = (String) userPlanDet[9];
                        int allowedUsers = ZDBPaymentAPI.getAllowedNoOfSharedUsers(zuId, req);
                        String subject = dm.getMailContent(req, "plugin.store.renewfailure.subject");
                        // The amount is passed without the "$" prefix that the success mails add.
                        String message = dm.getMailContent(req, "plugin.store.renewfailure.message", user.getDisplayName(), retryDate, allowedUsers, ((JSONObject) storeObj).getString("amount"), billingPeriod, billingDate, ((JSONObject) storeObj).getString("profileid"), dm.domainMap.get("INSTANCE"), user.getPrimaryEmail());
                        String toAddress = user.getPrimaryEmail();
                        String eMailSuffix = dm.getEMailSuffix(req);
                        String fromAddress = ZDBGlobalSettings.get("plugin.store.email"), replyTo = fromAddress;
                        Long zsoid = ZDBServiceOrgAPI.getIfZsoIdExist( zuId);

                        ZDBMailUtil.send(subject, message, toAddress, replyTo, fromAddress, true, true, eMailSuffix, null, "user_generated", dm.getDomainName(), zsoid);
                        LOGGER.log(Level.INFO, "#snowPlugin- Renew Failure mail sent");
                    }
                }catch(Exception e){
                    result = "failure";
                    RequestLogUtil.logException(req, e, true);
                }

                JSONObject res = new JSONObject();
                res.put(userProfileId,result);
                resArr.put(res);
            }
        }
        // Same steps as RecurringSuccess. The audit also records the retry number and paid date,
        // and the mail uses that paid date.
        if(action.equals("RetrySuccess")){
            for(int i=0 ; i<profilesArr.length() ;i++){
                JSONObject storeObj = profilesArr.getJSONObject(i);
                final String userProfileId = storeObj.getString("profileid");
                final Long zsoId = storeObj.getLong("zId");
                final Long zuId = ZDBServiceOrgAPI.getSuperAdmin(zsoId, getZASolutionZAIDbyAppAccID(zsoId));
                final ZDBRequest req = getDummyUserRequest(zuId);
                final String paidDate = storeObj.getString("paiddate");
                final Long npDate = storeObj.getLong("nextduedateInLong");
                final String retryNo = storeObj.getString("retryno");
                String result = "success";
                try{
                    
                    long planId = ZDBPaymentAPI.getUserPlanId(zuId, req);
                    ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                        @Override
                        public boolean executeCode(Object o) throws Exception {

                            SimpleDateFormat df = new SimpleDateFormat("dd MM yyyy");
                            Date lDate = new Date(npDate);
                            String nextPaymentDate = df.format(lDate);
                            String updateNPDateQry = SQLQueryAPI.getSQLString("ZDBUpdateUserPlanNextBillingDate", new Object[][] { { "NEXTBILLDATE", nextPaymentDate }, { "ZUID", zuId } });
                            SQLQueryAPI.executeUpdate(updateNPDateQry, new RptSQLAdapter(zsoId.toString()));
                            ZDBPaymentCache.setPlanConfigModified(zuId);
                            ZDBPaymentAPI.userPlanChangeAudit(planId, userProfileId, true, false,"New Store : Retry payment success on the retry no : " +retryNo + ",Paid On : "+ paidDate , zuId);
                            return true;
                        }
                    }, null);
                    User user = ZDBZIDUtil.getIamUser(zuId);
                    ZDBDomainMap dm = ZDBDomainAPI.getDomainMapFromZAID(user.getZaid());
                    if (dm != null && dm.isPluginDomain()) {
                        LOGGER.log(Level.INFO, "#snowPlugin- Renew Success Mail initiated on retry");
                        Object[] userPlanDet = (Object[]) ZDBPaymentAPI.getUserPlanAsArray(zuId, req);
                        String billingDate = (String) userPlanDet[8];
                        String billingPeriod = (String) userPlanDet[9];
                        int allowedUsers = ZDBPaymentAPI.getAllowedNoOfSharedUsers(zuId, req);
                        String subject = dm.getMailContent(req, "plugin.store.renewsuccess.subject");
                        String message = dm.getMailContent(req, "plugin.store.renewsuccess.message", user.getDisplayName(), allowedUsers, "$" + ((JSONObject) storeObj).getString("amount"), billingPeriod, billingDate, "$" + ((JSONObject) storeObj).getString("amount"), userProfileId, dm.domainMap.get("INSTANCE"), paidDate, user.getPrimaryEmail());
                        String toAddress = user.getPrimaryEmail();
                        String eMailSuffix = dm.getEMailSuffix(req);
                        String fromAddress = ZDBGlobalSettings.get("plugin.store.email"), replyTo = fromAddress;
                        Long zsoid = ZDBServiceOrgAPI.getIfZsoIdExist( zuId);

                        ZDBMailUtil.send(subject, message, toAddress, replyTo, fromAddress, true, true, eMailSuffix, null, "user_generated", dm.getDomainName(), zsoid);
                        LOGGER.log(Level.INFO, "#snowPlugin- Renew Success Mail sent on retry");
                    }
                }catch(Exception e){
                    result = "failure";
                    RequestLogUtil.logException(req, e, true);
                }
                
                JSONObject res = new JSONObject();
                res.put(userProfileId,result);
                resArr.put(res);
            }
        }
        // Same as RecurringFail, with the retry number added to the audit text.
        if(action.equals("RetryFail")){
            for(int i=0 ; i<profilesArr.length() ;i++){
                JSONObject storeObj = profilesArr.getJSONObject(i);
                final String userProfileId = storeObj.getString("profileid");
                Long zId = storeObj.getLong("zId");
                final Long zuId = ZDBServiceOrgAPI.getSuperAdmin(zId, getZASolutionZAIDbyAppAccID(zId));
                final ZDBRequest req = getDummyUserRequest(zuId);
                final String retryDate = storeObj.getString("retrydate");
                final String retryNo = storeObj.getString("retryno");
                String result = "success";
                
                try{
                    
                    long planId = ZDBPaymentAPI.getUserPlanId(zuId, req);
                    ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                        @Override
                        public boolean executeCode(Object o) throws Exception {

                            ZDBPaymentAPI.userPlanChangeAudit(planId, userProfileId, true, false, "New Store : Retry payment failed, Retry no : "+retryNo+" and Retry date set to : "+ retryDate, zuId);

                            return true;
                        }
                    }, null);
                    User user = ZDBZIDUtil.getIamUser(zuId);
                    ZDBDomainMap dm = ZDBDomainAPI.getDomainMapFromZAID(user.getZaid());
                    if (dm != null && dm.isPluginDomain()) {
                        LOGGER.log(Level.INFO, "#snowPlugin- Renew Failure mail initiated on retry");
                        Object[] userPlanDet = (Object[]) ZDBPaymentAPI.getUserPlanAsArray(zuId, req);
                        String billingDate = (String) userPlanDet[8];
                        String billingPeriod = (String) userPlanDet[9];
                        int allowedUsers = ZDBPaymentAPI.getAllowedNoOfSharedUsers(zuId, req);
                        String subject = dm.getMailContent(req, "plugin.store.renewfailure.subject");
                        String message = dm.getMailContent(req, "plugin.store.renewfailure.message", user.getDisplayName(), retryDate, allowedUsers, ((JSONObject) storeObj).getString("amount"), billingPeriod, billingDate, ((JSONObject) storeObj).getString("profileid"), dm.domainMap.get("INSTANCE"), user.getPrimaryEmail());
                        String toAddress = user.getPrimaryEmail();
                        String eMailSuffix = dm.getEMailSuffix(req);
                        String fromAddress = ZDBGlobalSettings.get("plugin.store.email"), replyTo = fromAddress;
                        Long zsoid = ZDBServiceOrgAPI.getIfZsoIdExist( zuId);

                        ZDBMailUtil.send(subject, message, toAddress, replyTo, fromAddress, true, true, eMailSuffix, null, "user_generated", dm.getDomainName(), zsoid);
                        LOGGER.log(Level.INFO, "#snowPlugin- Renew Failure mail sent on retry");
                    }
                }catch(Exception e){
                    result = "failure";
                    RequestLogUtil.logException(req, e, true);
                }
                
                JSONObject res = new JSONObject();
                res.put(userProfileId,result);
                resArr.put(res);
            }
        }
        // After renewal retries run out, the user is downgraded to the free edition, the downgrade
        // summary visibility is reset and the plan config is marked modified. This path does not
        // call updatePaymentCache.
        if(action.equals("CancelLicense")){
            for(int i=0 ; i<profilesArr.length() ;i++){
                JSONObject storeObj = profilesArr.getJSONObject(i);
                final String userProfileId = storeObj.getString("profileid");
                Long zId = storeObj.getLong("zId");
                final Long zuId = ZDBServiceOrgAPI.getSuperAdmin(zId, getZASolutionZAIDbyAppAccID(zId));
                ZDBRequest req = getDummyUserRequest(zuId);
                String result = "success";
                
                try{
                    
                    final Object[] profile = new Object[4];
                    profile[0] = "New Store : Retry payment failed, downgrading to free edition";
                    profile[1] = userProfileId;
                    ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                        @Override
                        public boolean executeCode(Object o) throws Exception {
                            // The date and term slots are filled inside the transaction callback.
                            // profile is a final array, so its contents can change even though the
                            // reference cannot.
                            profile[2] = "";
                            profile[3] = "";
                            
                            // A fresh request is built and the current user is set inside the
                            // callback. This inner req shadows the one built before the try.
                            ZDBRequest req = ZRStoreHandler.getDummyUserRequest(zuId);
                            User user = ZDBZIDUtil.getIamUser(zuId);
                            IAMUtil.setCurrentUser(user);
                            ZDBPaymentAPI.downgradeToFreeEdition(profile, false, req, zuId);
                            ZDBPaymentAPI.resetDwngrdSmryVisibility(zuId,true);
                            ZDBPaymentCache.setPlanConfigModified(zuId);                            
                            
                            return true;
                        }
                    }, null);
                    User user = ZDBZIDUtil.getIamUser(zuId);
                    ZDBDomainMap dm = ZDBDomainAPI.getDomainMapFromZAID(user.getZaid());
                    if (dm != null && dm.isPluginDomain()) {
                        LOGGER.log(Level.INFO, "#snowPlugin- Cancel Subscription mail initiated on continuous renew failure");
                        String subject = dm.getMailContent(req, "plugin.store.cancel.subject");
                        String message = dm.getMailContent(req, "plugin.store.cancel.message2", user.getDisplayName(), ((JSONObject) storeObj).getString("profileid"), dm.domainMap.get("INSTANCE"), user.getPrimaryEmail());
                        String toAddress = user.getPrimaryEmail();
                        String eMailSuffix = dm.getEMailSuffix(req);
                        String fromAddress = ZDBGlobalSettings.get("plugin.store.email"), replyTo = fromAddress;
                        Long zsoid = ZDBServiceOrgAPI.getIfZsoIdExist( zuId);
                        String[] bcc = null;

                        ZDBMailUtil.send(subject, message, toAddress, replyTo, fromAddress, true, true, eMailSuffix, bcc, "user_generated", dm.getDomainName(), zsoid);
                        LOGGER.log(Level.INFO, "#snowPlugin- Cancel Subscription mail sent on continuous renew failure");
                    }
                }catch(Exception e){
                    result = "failure";
                    // Errors here are logged against a generic dummy request rather than the
                    // user's request.
                    RequestLogUtil.logException(ZDBPaymentUtil.getDummyRequest(), e, true);
                }
                JSONObject res = new JSONObject();
                res.put(userProfileId,result);
                resArr.put(res);
            }
        }
    }
    
    /**
     * Reports one organisation, the id from getSuperAdminsZsoid, with a fixed name and admin set
     * to true. servieId is only logged.
     */
    public JSONObject userPrivilege(long zuId,long servieId) throws Exception {
        LOGGER.log(Level.INFO,"ZRStoreHandler.userPrivilege param : zuId - "+zuId+ " serviceId - "+servieId);

        JSONObject userObj = new JSONObject();
        userObj.put("zuid",zuId);
        
        JSONArray adminPrivilegeArr = new JSONArray();
        JSONObject adminPrivilege = new JSONObject();
        String zaId = ZRClientPortalAPI.getZaidFromZuid(zuId);
        Long zSoId = ZDBServiceOrgAPI.getSuperAdminsZsoid(zuId,zaId);
        String orgName = "Zoho Reports Org";
        
        adminPrivilege.put("id",zSoId);
        adminPrivilege.put("name",orgName);
        adminPrivilege.put("admin",true);
        
        adminPrivilegeArr.put(adminPrivilege);
        userObj.put("admin_privilege",adminPrivilegeArr);

        return userObj;
    }
    public JSONObject extendTrialDuration(String zId, JSONObject json) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public JSONObject subscriptionFromIntegService(JSONArray jsonArray) throws Exception {
        int length = jsonArray.length();
        LOGGER.log(Level.INFO, "subscriptionFromIntegService jsonArray :: {0}", jsonArray.toString());
        for (int i = 0; i< length;i++) {
            JSONObject jsonObj = jsonArray.getJSONObject(i);
            // The mode comes from the entry itself, or else from its "storejson" object. An entry
            // must carry the mode in one of those two places.
            String modeValue = jsonObj.optString("mode",null);
            JSONObject storeJSONEntry = jsonObj.optJSONObject("storejson");
            if (modeValue == null ) {
                modeValue = storeJSONEntry.getString("mode");
            }
            // These two modes compare case-sensitively. "renewSubscription" below compares
            // ignoring case.
            if ((modeValue.equals("addsubscription")) || (modeValue.equals("modifysubscription"))) {
                LOGGER.log(Level.INFO, "subscriptionFromIntegService addsubscription || modifysubscription");
                // These numeric fields are read with getLong and getInt. The store path parses
                // them from strings instead.
                Long expiryDate = storeJSONEntry.getLong("expirydate");
                String profileId = storeJSONEntry.getString("profileid");
                final Long planId = storeJSONEntry.getLong("planid");
                final Long zuid = storeJSONEntry.getLong("zuid");
                Long addOnId = storeJSONEntry.getLong("addonid");
                int addOnCount = storeJSONEntry.getInt("addoncount");
                // Exactly one add-on row is sent, built from addonid and addoncount. Existing
                // add-ons are not zero-filled here as they are in changeSubscription.
                final ArrayList<Object[]> addOnDetails = new ArrayList<>();
                Object[] addOnDet = new Object[2];
                addOnDet[0] = addOnId;
                addOnDet[1] = addOnCount;
                addOnDetails.add(addOnDet);
                final Object[] billingInfo = new Object[4];
                billingInfo[1] = profileId;
                billingInfo[0] = "From Integ Service - addsubscription";
                billingInfo[3] = "-";
                final ZDBRequest req = getDummyUserRequest(zuid);
                Long billingDate = expiryDate;
                SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy");
                Date d = new Date(billingDate);
                String dateVal = df.format(d);
                billingInfo[2] = dateVal;
                try {
                    ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                        @Override
                        public boolean executeCode(Object o) throws Exception {
                            ZDBPaymentAPI.planChange(planId, billingInfo, false, addOnDetails, req, false, zuid);
                            return true;
                        }
                    }, null);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "ZRStoreHandler.subscriptionFromIntegService - addsubscription exception trace ::", e);
                    // Returning from inside the loop still runs the finally below before the
                    // method exits.
                    return FAILURE;
                } finally {
                    updatePaymentCache(zuid);
                }
            } else if (modeValue.equals("cancelsubscription")) {
                String profileId = storeJSONEntry.getString("profileid");
                final Long zuid = storeJSONEntry.getLong("zuid");
                // The service-org id is looked up from the user id and passed as a string.
                // String.valueOf turns a null Long into "null".
                final String soid = String.valueOf(ZDBServiceOrgAPI.getIfZsoIdExist( zuid));
                final Object[] billingInfo = new Object[4];
                billingInfo[1] = profileId;
                billingInfo[0] = "From Integ Service - cancelsubscription";
                billingInfo[3] = "-";
                billingInfo[2] = " - ";
                final ZDBRequest req = getDummyUserRequest(zuid);
                try {
                    ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                        @Override
                        public boolean executeCode(Object o) throws Exception {
                            // Reuses the same downgrade steps as cancelSubscription, with the user
                            // wrapped in a one-element array for the DB user update.
                            handleDowngradeToFree(billingInfo, zuid, new Long[]{zuid}, soid, req);
                            return true;
                        }
                    }, null);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "ZRStoreHandler.subscriptionFromIntegService - cancelsubscription exception trace ::", e);
                    return FAILURE;
                } finally {
                    updatePaymentCache(zuid);
                }
            } else if (modeValue.equalsIgnoreCase("renewSubscription")) {
                
                // The expected shape is {"mode": ..., action: [ {anyKey: {"storejson": {...},
                // "servicejson": {"dependent_uniqueid": ...}}} ]}. Each inner object becomes one
                // profile for that action. For example, dependent_uniqueid "123" becomes the
                // profile's zId "123".
                Iterator keyItr = jsonObj.keys();
                JSONArray profilesArr = null;
                JSONObject profileObj = null; 
                JSONObject respObj = new JSONObject();
                JSONArray resArr = new JSONArray();
                respObj.put("result",resArr);
                
                while(keyItr.hasNext()){
                    String key = (String) keyItr.next();
                    if("mode".equals(key)){
                        continue;
                    }
                    try{
                        JSONArray renewalItr = jsonObj.getJSONArray(key);
                        profilesArr = new JSONArray();
                        for(int j=0;j<renewalItr.length();j++){
                            JSONObject json = renewalItr.getJSONObject(j);
                            Iterator keyItrIn = json.keys();
                            while(keyItrIn.hasNext()){
                                String keyIn = (String) keyItrIn.next();
                                // Every key of each inner object must map to an object holding a
                                // "storejson" object. Otherwise getJSONObject throws and the call
                                // returns FAILURE.
                                JSONObject jsonObjS = json.getJSONObject(keyIn);
                                JSONObject destJson = jsonObjS.getJSONObject("storejson");
                                if(destJson!=null){

                                    profileObj = new JSONObject();
                                    // optString with a null default plus put drops absent fields,
                                    // because org.json's put with a null value removes the key.
                                    // Such profiles simply lack that field when renewSubscription
                                    // reads them.
                                    profileObj.put("profileid",destJson.optString("profileid", null));
                                    profileObj.put("zId",jsonObjS.getJSONObject("servicejson").optString("dependent_uniqueid", null));
                                    profileObj.put("nextduedateInLong",destJson.optString("nextduedateInLong", null));
                                    profileObj.put("paiddate",destJson.optString("paiddate", null));
                                    profileObj.put("retryno",destJson.optString("retryno", null));
                                    profileObj.put("retrydate",destJson.optString("retrydate", null));
                                    profilesArr.put(profileObj);
                                }
                            }
                        }
                        // resArr collects per-profile statuses, but only an escaping exception
                        // changes this method's result.
                        renewSubscription(key,profilesArr,resArr);
                    }catch(Exception e){
                        LOGGER.log(Level.SEVERE, "renewsubscription error trace : ", e);
                        return FAILURE;
                    }
                }
            }
        }
        return SUCCESS;
    }

    @Override
    public JSONObject propagationSuccess(JSONObject jsono) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public JSONObject changeProfileId(JSONArray json) {
        
        LOGGER.log(Level.INFO,"ZRStoreHandler.changeProfileId param : storeObj - "+json.toString());

        String result = "success";
        JSONArray failedProfiles = new JSONArray();
        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject obj = json.getJSONObject(i);
                Long zSoid = obj.getLong("zId");
                String profileId = obj.getString("profileid");
                try {
                    // getAndValidateZuid is used here, whereas the other handlers use
                    // getSuperAdmin.
                    Long zuId = ZDBServiceOrgAPI.getAndValidateZuid(zSoid, getZASolutionZAIDbyAppAccID(zSoid));
                    ZDBPaymentAPI.updateUserPlanProfileId(zuId, profileId);
                    ZDBPaymentAPI.updateUserAddOnProfileId(zuId, profileId);
                } catch (Exception ex) {
                    result = "failure";
                    failedProfiles.put(zSoid);
                }
            }
            JSONObject resp = new JSONObject();
            resp.put("result", result);
            if (!result.equals("success")) {
                resp.put("failedProfiles", failedProfiles);
            }
            return resp;
        } catch (JSONException ex) {
            LOGGER.log(Level.INFO,"ZRStoreHandler.changeProfileId "+json.toString());
            return null;
        }
    }

    @Override
    public JSONObject addUserToService(JSONObject json) throws Exception {
        
        LOGGER.log(Level.INFO,"ZRStoreHandler.addUserToService param : storeObj - "+json.toString());
        
        Long zuId = json.getLong("zuid");
        Long zSoId = ZDBServiceOrgAPI.generateZsoIdForZuId(zuId, " ");
        if (!APIFactoryProvider.getPersistenceAPI().dataSpaceExists(zSoId.toString())) {
            APIFactoryProvider.getPersistenceAPI().reserveDataSpace(zSoId.toString());
        }
        // Existence is checked again after the reservation, so a reservation that quietly did
        // nothing still reports "failure".
        String result = (APIFactoryProvider.getPersistenceAPI().dataSpaceExists(zSoId.toString())) ? "success" : "failure";
        if(result.equals("success")){
            try{
                ZDBRequest req = getDummyUserRequest(zuId);
                long trialPlanId = ZDBPaymentCache.getTrialPlanId(ZDBPaymentCache.getPlanId(14));
                ZDBStoreActions.trialPlanForUser(zuId, trialPlanId, req, true);
            }catch(Exception ex){
                LOGGER.log(Level.SEVERE, "Exception occurred while enabling trial for the user - "
                                +zuId + ". stack trace - ", ex);
            }
        }
        JSONObject obj = new JSONObject();
        obj.put("result", result);
        obj.put("zId", zSoId);
        return obj;
    }
    
    public JSONObject checkPortalName(String portalName, JSONObject jsonData) throws Exception {
        throw new UnsupportedOperationException("Not supported yet."); 
    }
 
    /**
     * Builds the synthetic request from the user's email and full name. Every handler passes this
     * request to the payment API in place of a live request.
     */
    public static ZDBRequest getDummyUserRequest(Long zuId) throws Exception {
        String email = ZDBZIDUtil.getEmailIdFromZUID(zuId);
        String fullName = ZDBZIDUtil.getFullName(zuId);
        return ZDBPaymentUtil.getDummyUserRequest(fullName, email, zuId);
    }
    
    /**
     * Looks up the solution for the given id, makes it the current solution, and returns its ZAID.
     * Every handler that resolves a user through getSuperAdmin or getAndValidateZuid calls this
     * first, so the current solution is set before those lookups.
     */
    private static String getZASolutionZAIDbyAppAccID(Long zaaid){
        ZASolution zaSolution=ZASolutionUtil.getZASolution(zaaid.longValue());
        ZASolutionUtil.setCurrentZASolution(zaSolution);
        String ZAId=zaSolution.getZAID();
        return ZAId;
    }

}
