/*
 * Handles admin-console requests that change one user's payment plan, add-ons, feature limits,
 * billing fields, API frequency limits and columnar query-node assignment. executeInTxn reads the
 * ZDBACTION and ZUID parameters and looks up the user's current plan before anything changes. It
 * then runs the single branch whose action string matches, and most branches print a plain-text
 * reply, often "echo::features" with the tail built by getUserPlanFeatures. After a branch that
 * does not return early, the user's plan config is marked modified, and a support mail goes out if
 * a plan-change branch built a message. The plan change and the downgrade temporarily make the
 * target user the current IAM user.
 */
package com.adventnet.zoho.payments;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.TxnAction;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.newstore.ZRStoreHandler;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.store.util.StoreAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Struts action whose work runs through TxnAction's executeInTxn. It implements
 * ZDBPricingConstants so that constants such as CONNECTOR_ADDONS and the service id can be used
 * without qualification.
 */
public class PaymentsAdminAction extends TxnAction implements ZDBPricingConstants {

    static Logger logger = Logger.getLogger(PaymentsAdminAction.class.getName());
    /**
     * Separate named logger, used only by changeQueryDB when it deletes a user's columnar customer
     * row.
     */
    static Logger coldbLogger = Logger.getLogger("com.zoho.reports.columnardb.Payments");

    /**
     * Always returns null, so no Struts forward is followed; every reply is written straight to
     * the response writer. An action string that matches no branch writes nothing but still
     * reaches the final setPlanConfigModified call.
     */
    @Override
    public ActionForward executeInTxn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
        String action = req.getRequiredParam("ZDBACTION");
        Long zuId = req.getRequiredLongParam("ZUID");
        StringBuilder accessLogs = new StringBuilder();
        accessLogs.append("User: ").append(req.getEmailId());
        accessLogs.append("\nAction: ").append(action);
        // The current plan is read before any branch runs, so fromPlanName still names the old
        // plan. CHANGEPLAN compares against it to reject a no-op change, and the notification mail
        // reports it as "From Plan".
        long fromPlanId = ZDBPaymentAPI.getUserPlanId(zuId, req);
        String fromPlanName = ZDBPaymentCache.getPlanName(fromPlanId);
        StringBuilder strBldr = new StringBuilder();
        String subject = "Payment Admin Console - Plan Change Notification";
        StringBuilder message = new StringBuilder();
        boolean mailTheChange = false;
        // Recomputes the stored resource info first, so the values read back are current. The
        // reply takes seven comma-separated values in this order: info elements 0, 2, 3, 1, the
        // scheduled-import count, then elements 5 and 6.
        if (action.equals("REFRESHRESOURCECOUNT")) {
            ZRResource.updateUserResourcesInfo(zuId);
            Object[] currentUserDet = ZRResource.getUserResourcesInfo(zuId);
            strBldr.append(currentUserDet[0]).append(",").append(currentUserDet[2]).append(",").append(currentUserDet[3]).append(",").append(currentUserDet[1]).append(",");
            strBldr.append(ZDBPaymentAPI.getUserSchImpCount(zuId)).append(",");
            strBldr.append(currentUserDet[5]).append(",").append(currentUserDet[6]);
            response.getWriter().println(strBldr.toString());
        }
        else if (action.equals("extendTrial")) {
            int planIdx = req.getRequiredIntParam("PLANID");
            boolean isTrial = req.getRequiredBooleanParam("ISTRIAL");
            Object[] billingInfo = new Object[4];
            billingInfo[1] = ZDBPaymentAPI.getUserProfileId(zuId, req);
            billingInfo[2] = ZDBPaymentAPI.getUserBillingDate(zuId, req);
            billingInfo[3] = ZDBPaymentAPI.getUserBillingPeriod(zuId, req);
        }
        else if (action.equals("CHANGEPLAN")) {
            int planIdx = req.getRequiredIntParam("PLANID");
            boolean isTrial = req.getRequiredBooleanParam("ISTRIAL");
            // PLANID is an index that ZDBPaymentAPI maps to a plan id. The reply echoes the index,
            // not the id.
            long targetPlanId = ZDBPaymentAPI.getPlanId(planIdx);
            String targetPlanName = ZDBPaymentCache.getPlanName(targetPlanId);
            // Slot 0 is filled only on the paid path with the change note. Slots 1 to 3 are read
            // before the change, so the reply and the mail show the billing values as they were
            // when the request arrived.
            Object[] billingInfo = new Object[4];
            billingInfo[1] = ZDBPaymentAPI.getUserProfileId(zuId, req);
            billingInfo[2] = ZDBPaymentAPI.getUserBillingDate(zuId, req);
            billingInfo[3] = ZDBPaymentAPI.getUserBillingPeriod(zuId, req);
            boolean existingTrialUser = ZDBTrialUser.isTrialUser(zuId, req);
            // Trial request: it is rejected only when the target is the current plan and the user
            // is already on trial. Otherwise the user is moved to the trial variant of the target
            // plan.
            if (isTrial) {
                long trialPlanId = ZDBPaymentCache.getTrialPlanId(targetPlanId);
                if (targetPlanId == fromPlanId && existingTrialUser) {
                    ZDBPaymentExceptionAPI.throwChooseDifferentPlan();
                }
                ZDBStoreActions.trialPlanForUser(zuId, trialPlanId, req, false);
            }
            else {
                // Paid request on the same plan is rejected only for a non-trial user, so a trial
                // user can convert to paid on the plan they are trying. Example: a user on trial
                // of plan X asks for X non-trial; existingTrialUser is true, planChange runs, and
                // then the trial is cleared.
                if (targetPlanId == fromPlanId && !existingTrialUser) {
                    ZDBPaymentExceptionAPI.throwChooseDifferentPlan();
                }
                // The note carries HTML line breaks and bold tags, the free-text REASON parameter,
                // and the admin's name and ZUID. It travels to planChange as billingInfo[0].
                billingInfo[0] = "Plan changed to " + targetPlanName + " from Admin Console. <BR><b>Reason : </b>" + req.getParam("REASON") + "<BR> Updated by '" + req.getFullName() + " (" + req.getZUID() + ")'";
                // The plan change runs as the target user, then the admin is restored
                User currentUser = IAMUtil.getCurrentUser();
                ZDBRequest dummyRequest = ZRStoreHandler.getDummyUserRequest(zuId);
                User dummyUser = ZDBZIDUtil.getIamUser(zuId);
                IAMUtil.setCurrentUser(dummyUser);
                // The request passed here belongs to the target user, so planChange works on that
                // user's context and not on the admin's.
                ZDBPaymentAPI.planChange(targetPlanId, billingInfo, isTrial, null, dummyRequest, false, zuId);
                IAMUtil.setCurrentUser(currentUser);
                // The trial record is cleared only after a successful paid change, and only for
                // users who were on trial before the request.
                if (existingTrialUser) {
                    ZDBPaymentAPI.clearTrialForUser(zuId);
                }
            }
            // The setting must equal the exact string "true"; when it is absent the default
            // "false" disables mail. mailerMessage only appends text, and the mail itself is sent
            // at the end of executeInTxn.
            if (ZDBGlobalSettings.get("adminconsole.planchange.notifications", "false").equals("true")) {
                mailerMessage(message, zuId, billingInfo, fromPlanName, targetPlanName, isTrial, req);
                mailTheChange = true;
            }
            // Reply format is "planIdx,isTrial,profileId,billingDate,billingPeriod::features", for
            // example "3,false,<profile>,<date>,<period>::" followed by the nine values from
            // getUserPlanFeatures.
            strBldr.append(planIdx + "," + isTrial + ",");
            strBldr.append(billingInfo[1] + "," + billingInfo[2] + "," + billingInfo[3]);
            strBldr.append("::");
            strBldr.append(getUserPlanFeatures(zuId, req));
            response.getWriter().println(strBldr.toString());
        }
        else if (action.equals("CHANGEORG")) {
            // Both ids are parsed as longs and converted back to strings, so a non-numeric value
            // fails here before any store call. The store's JSON answer is appended without a
            // trailing newline.
            String CurrentOrgID = Long.toString(req.getRequiredLongParam("CURRENTORGID"));
            String NewOrgID = Long.toString(req.getRequiredLongParam("NEWORGID"));
            JSONObject storeResp = StoreAPI.changeOrg(CurrentOrgID, NewOrgID, Long.toString(ZOHO_REPORTS_SERVICE_ID));
            response.getWriter().append(storeResp.toString());
        }
        else if (action.equals("UPDATEORGINFO")) {
            String orgID = Long.toString(req.getRequiredLongParam("ORGID"));
            // ADMINSZUID is a comma-separated list parsed into Longs and then stringified for the
            // store call. The fourth argument of updateOrgDetails is passed as null.
            Long[] adminsZUIDList = req.parseAndGetParamAsLongArray("ADMINSZUID", ",");
            String[] adminsZuid = new String[adminsZUIDList.length];
            for (int i = 0; i < adminsZUIDList.length; i++) {
                adminsZuid[i] = Long.toString(adminsZUIDList[i]);
            }
            String primaryZuid = Long.toString(req.getRequiredLongParam("PRIMARYZUID"));
            JSONObject storeResp = StoreAPI.updateOrgDetails(orgID, Long.toString(ZOHO_REPORTS_SERVICE_ID), primaryZuid, null, adminsZuid);
            response.getWriter().append(storeResp.toString());
        }
        else if (action.equals("DOWNGRADETOFREE")) {
            boolean isTrial = req.getRequiredBooleanParam("ISTRIAL");
            // This array has only two slots, note and profile id. mailerMessage checks the array
            // length, so the downgrade mail has no renewal-date or pay-term lines.
            Object[] profile = new Object[2];
            profile[0] = "Downgraded to free edition - from Admin console. <BR> <b> Reason : </b>" + req.getParam("REASON") + "<BR> Updated by '" + req.getFullName() + "' (" + req.getZUID() + ")";
            profile[1] = ZDBPaymentAPI.getUserProfileId(zuId, req);
            // Same swap as in CHANGEPLAN: the downgrade runs as the target user with that user's
            // request, and the admin is restored afterwards.
            User currentUser = IAMUtil.getCurrentUser();
            ZDBRequest dummyRequest = ZRStoreHandler.getDummyUserRequest(zuId);
            User dummyUser = ZDBZIDUtil.getIamUser(zuId);
            IAMUtil.setCurrentUser(dummyUser);
            ZDBPaymentAPI.downgradeToFreeEdition(profile, isTrial, dummyRequest, zuId);
            IAMUtil.setCurrentUser(currentUser);
            if (ZDBGlobalSettings.get("adminconsole.planchange.notifications", "false").equals("true")) {
                // Only the downgrade replaces the default subject. The plan-change mail keeps the
                // initial one.
                subject = "Payment Admin Console Notification - Plan Downgraded to Free";
                mailerMessage(message, zuId, profile, fromPlanName, "Free plan", isTrial, req);
                mailTheChange = true;
            }
            // Fixed values take the plan-index and trial positions that CHANGEPLAN's reply fills
            // from the request.
            strBldr.append("1,false");
            strBldr.append("::");
            strBldr.append(getUserPlanFeatures(zuId, req));
            response.getWriter().println(strBldr.toString());
        }
        else if (action.equals("UPDATEPROFILEID")) {
            String profileId = ZDBPaymentAPI.getUserProfileId(zuId, req);
            String newProfileId = req.getRequiredParam("PROFILEID");
            // The comparison ignores case, so a value that differs only in letter case is treated
            // as unchanged. The early return also skips the final setPlanConfigModified and the
            // mail step.
            if (profileId.equalsIgnoreCase(newProfileId)) {
                response.getWriter().println("SAME");
                return null;
            }
            Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
            // The update runs through a named SQL template against the namespace of the user's
            // zsoId. The add-on records are then given the same profile id so the two stay in
            // step.
            String profileUpdQry = SQLQueryAPI.getSQLString("ZDBUpdateUserProfileId", new Object[][] { { "PROFILEID", newProfileId }, { "ZUID", zuId } });
            SQLQueryAPI.executeUpdate(profileUpdQry, new RptSQLAdapter(zsoId.toString()));
            ZDBPaymentAPI.updateUserAddOnProfileId(zuId, newProfileId);
            strBldr.append(newProfileId);
            response.getWriter().println(strBldr.toString());
        }
        else if (action.equals("UPDATENEXTBILLINGDATE")) {
            String oldBillingDate = ZDBPaymentAPI.getUserBillingDate(zuId, req);
            String newBillingDate = req.getRequiredParam("BILLDATE");
            // Same early-exit rule as the profile id: a case-insensitive match prints "SAME" and
            // nothing is written.
            if (oldBillingDate.equalsIgnoreCase(newBillingDate)) {
                response.getWriter().println("SAME");
                return null;
            }
            String profileUpdQry = SQLQueryAPI.getSQLString("ZDBUpdateUserPlanNextBillingDate", new Object[][] { { "NEXTBILLDATE", newBillingDate }, { "ZUID", zuId } });
            Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
            SQLQueryAPI.executeUpdate(profileUpdQry, new RptSQLAdapter(zsoId.toString()));
            strBldr.append(newBillingDate);
            response.getWriter().println(strBldr.toString());
        }
        else if (action.equals("UPDATEPAYMENTMODE")) {
            // This overload of getUserBillingPeriod takes an extra true flag, and its result is
            // cast to String for the comparison with TERM.
            String oldTerm = (String) ZDBPaymentAPI.getUserBillingPeriod(zuId, true, req);
            String newTerm = req.getRequiredParam("TERM");
            if (oldTerm.equalsIgnoreCase(newTerm)) {
                response.getWriter().println("SAME");
                return null;
            }
            String profileUpdQry = SQLQueryAPI.getSQLString("ZDBUpdateUserPlanPayPeriod", new Object[][] { { "SUBSCRIPTION", newTerm }, { "ZUID", zuId } });
            Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
            SQLQueryAPI.executeUpdate(profileUpdQry, new RptSQLAdapter(zsoId.toString()));
            strBldr.append(newTerm);
            response.getWriter().println(strBldr.toString());
        }
        else if (action.equals("MODIFYUSERADDONS")) {
            int addOnQty = req.getRequiredIntParam("USERADDONQTY");
            // Passes the fixed id 1L to purchaseAddOns instead of looking the add-on up by name as
            // the scheduler branches do. The reply is "qty::features".
            String resp = purchaseAddOns(zuId, req, addOnQty, 1L);
            response.getWriter().println(resp);
        }
        else if (action.equals("MODIFYROWADDONS")) {
            String profileId = ZDBPaymentAPI.getUserProfileId(zuId, req);
            String addOnName = req.getRequiredParam("ROWADDONNAME");
            int addOnQty = req.getRequiredIntParam("ROWADDONQTY");
            // An add-on name of "0" is refused with a hint to set the quantity to 0, and the
            // branch returns before touching the cache.
            if (addOnName.equals("0")) {
                response.getWriter().println("Error: To cancel Row addons make the Row addon quantity as 0");
                return null;
            }
            Row addOnRow = ZDBPaymentCache.getZDBAddOnDetails(addOnName);
            // Index 2 of the cached add-on row is used as the add-on id. The same index is
            // compared with CONNECTOR_ADDONS in MODIFYCONNECTORS.
            long addOnPID = (Long) addOnRow.get(2);
            ArrayList<Object[]> addOnDetails = new ArrayList<Object[]>();
            Object[] userAddOn = { addOnPID, addOnQty };
            addOnDetails.add(userAddOn);
            ZDBPaymentAPI.processAddOnChange(profileId, req, addOnDetails, zuId);
            ZDBPaymentCache.setPlanConfigModified(zuId);
            // Reply is "name_:_qty::features". The scheduler branches below build the same shape
            // from purchaseAddOns' "qty::features".
            strBldr.append(addOnName).append("_:_").append(addOnQty);
            strBldr.append("::");
            strBldr.append(getUserPlanFeatures(zuId, req));
            response.getWriter().println(strBldr.toString());
        }
        else if (action.equals("MODIFYEMAILSCHDADDONS")) {
            String addOnName = req.getRequiredParam("EMAILADDON");
            int addOnQty = req.getRequiredIntParam("EMAILADDONQTY");
            Row addOnRow = ZDBPaymentCache.getZDBAddOnDetails(addOnName);
            long addOnPID = (Long) addOnRow.get(2);
            String resp = purchaseAddOns(zuId, req, addOnQty, addOnPID);
            response.getWriter().println(addOnName + "_:_" + resp);
        }
        else if (action.equals("MODIFYALERTSCHDADDONS")) {
            int addOnQty = req.getRequiredIntParam("ALERTADDONQTY");
            // The alert and snapshot branches look up their add-on by a fixed name; the email
            // branch takes the name from the request.
            Row addOnRow = ZDBPaymentCache.getZDBAddOnDetails("Alert Scheduler");
            long addOnPID = (Long) addOnRow.get(2);
            String resp = purchaseAddOns(zuId, req, addOnQty, addOnPID);
            response.getWriter().println("Alert Scheduler_:_" + resp);
        }
        else if (action.equals("MODIFYSNAPSHOTSCHDADDONS")) {
            int addOnQty = req.getRequiredIntParam("SNAPSHOTADDONQTY");
            Row addOnRow = ZDBPaymentCache.getZDBAddOnDetails("Snapshot Scheduler");
            long addOnPID = (Long) addOnRow.get(2);
            String resp = purchaseAddOns(zuId, req, addOnQty, addOnPID);
            response.getWriter().println("Snapshot Scheduler_:_" + resp);
        } 
        else if (action.equals("MODIFYCONNECTORS")) {
            String profileId = ZDBPaymentAPI.getUserProfileId(zuId, req);
            String connectors = req.getRequiredParam("CONNECTOR");
            // CONNECTOR is a comma-separated list of add-on names. Each entry is trimmed later,
            // and empty entries such as the one left by a trailing comma are skipped.
            String[] connectorAddOns = connectors.trim().split(",");
            Long userPlanId = ZDBPaymentAPI.getUserPlanId(zuId, req);
            String frmPlanName = ZDBPaymentCache.getPlanName(userPlanId);
            // Both attributes carry the current plan's name, because this branch changes only
            // connector add-ons and not the plan.
            req.setAttribute("FROMPLAN", frmPlanName);
            req.setAttribute("TOPLAN", frmPlanName);
            ArrayList<Object[]> addOnDetails = new ArrayList<Object[]>();
            // A lone "None" (case-sensitive) sends quantity 0 for every connector add-on. Any
            // other list sends an entry for every connector too, so connectors left out of the
            // list are set to 0.
            if (connectorAddOns.length == 1 && connectorAddOns[0].equals("None")) {
                for (int i=0; i < CONNECTOR_ADDONS.length; i++) {
                    Long cAddOnPlanId = CONNECTOR_ADDONS[i];
                    Object[] addOnObj = { cAddOnPlanId, 0 };
                    addOnDetails.add(addOnObj);
                }
            } else {
                // For each known connector id, quantity becomes 1 if any listed name maps to that
                // id, and 0 otherwise; naming a connector twice still gives 1. Example:
                // CONNECTOR_ADDONS holds ids A, B and C, and the list names A and C; the changes
                // sent are (A,1), (B,0) and (C,1).
                for (int k=0; k < CONNECTOR_ADDONS.length; k++) {
                    int quantity = 0;
                    for (int i=0; i < connectorAddOns.length; i++) {
                        String connector = connectorAddOns[i].trim();
                        if (!connector.equals("")) {
                            Row addOnRow = ZDBPaymentCache.getZDBAddOnDetails(connector);
                            // Compares primitive long values, so two boxed Longs holding the same
                            // number match even when they are different objects.
                            if (ZDBPricingConstants.CONNECTOR_ADDONS[k].longValue() == ((Long)addOnRow.get(2)).longValue()) {
                                quantity = 1;
                                break;
                            }
                        }
                    }               
                    Object[] addOnObj = { CONNECTOR_ADDONS[k], quantity }; 
                    addOnDetails.add(addOnObj);
                }
            }
            ZDBPaymentAPI.processAddOnChange(profileId, req, addOnDetails, zuId);
            ZDBPaymentCache.setPlanConfigModified(zuId);
            strBldr.append(connectors);
            strBldr.append("::");
            strBldr.append(getUserPlanFeatures(zuId, req));
            response.getWriter().println(strBldr.toString());
        }
        else if (action.equals("UPDATEFEATURES")) {
            Long userRows = req.getRequiredLongParam("USERROWS");
            int userUsers = req.getRequiredIntParam("USERUSERS");
            int userDBs = req.getRequiredIntParam("USERDBS");
            int userQTs = req.getRequiredIntParam("USERQTS");
            int userSch = req.getRequiredIntParam("USERSCH");
            int userMailSch = req.getRequiredIntParam("USERMAILSCH");
            int userAlertSch = req.getRequiredIntParam("USERALERTSCH");
            // The snapshot scheduler count is not read from the request; it is always written as
            // 0.
            int userSnapshotSch = 0;
            boolean userRbrd = req.getRequiredBooleanParam("USERRBRD");
            boolean userBkp = req.getRequiredBooleanParam("USERBKP");
            boolean userDBO = req.getRequiredBooleanParam("USERDBO");
            Long userAPI = req.getRequiredLongParam("USERAPI");
            Long userAPIFreq = req.getRequiredLongParam("USERAPIFREQ");
            int userReports = req.getRequiredIntParam("USERREPORTS");
            boolean dbgroup = req.getRequiredBooleanParam("USERDBGRP");
            boolean pvtLink = req.getRequiredBooleanParam("USERPVTLINK");
            boolean slideshow = req.getRequiredBooleanParam("USERSLIDESHOW");
            int paymentModeInt = req.getRequiredIntParam("PAYMENTMODE");
            // Mode 0 becomes the literal string "NULL", and any other value indexes PAYMENT_MODES.
            // For example, 2 selects PAYMENT_MODES[2].
            String paymentMode = paymentModeInt == 0 ? "NULL" : ZDBPricingConstants.PAYMENT_MODES[paymentModeInt];
            boolean liveChat = req.getRequiredBooleanParam("USERLIVECHAT");
            boolean importFromEmail = req.getRequiredBooleanParam("USERIMPORT_FROM_EMAIL");
            boolean auditLog = req.getRequiredBooleanParam("USERAUDITLOG");
            // The order of this array is a contract with updateUserPlanFeatures, which casts each
            // index to a fixed type and column. For example, index 15 must be the payment-mode
            // String and index 20 the snapshot count. Reordering it would raise a
            // ClassCastException or write values into the wrong columns.
            Object[] features = { userRows, userUsers, userDBs, userQTs, userSch, userRbrd, userBkp, userDBO, userAPI, userAPIFreq, userMailSch, userReports, dbgroup, pvtLink, slideshow, paymentMode, liveChat, importFromEmail, auditLog, userAlertSch, userSnapshotSch };
            String respStr = updateUserPlanFeatures(zuId, features, req);
            // The frequency limits are applied after the feature row is updated, using their own
            // optional parameters.
            updateFreqLimit(req, respStr, zuId);
            response.getWriter().println(respStr);
        }
        else if(action.equals("CHANGEQUERYDB")) {
            // QUERYDB is read with getParameter and parsed directly, so a missing or non-numeric
            // value throws NumberFormatException. The acting admin's ZUID is recorded as the
            // assigner.
            int queryDB = Integer.parseInt(req.getParameter("QUERYDB"));
            String defaultId = req.getParameter("DEFAULTNODEID");
            String fallbackId = req.getParameter("FALLBACKNODEID");
            String statusflag = req.getParameter("FLAG");
            String responseMessage = changeQueryDB(queryDB,defaultId,fallbackId,statusflag,zuId,req.getZUID(),false);
            response.getWriter().println(responseMessage);
        }
        else if (action.equals("UPDATEPAYMENTDESC")) {
            // A missing or whitespace-only description deletes the user property instead of
            // storing an empty value.
            String desc = req.getParam("PAYMENTDESC", "").trim();
            String userPropKey = "PAYMENTDESCRIPTION";
            String statusMsg = "";
            if(desc.equals("")) {
                ZDBUserProps.deleteUserProps(userPropKey, zuId);
                statusMsg = "Description successfully deleted!!";
            }
            else {
                ZDBUserProps.updateUserProp(userPropKey, desc, zuId, req);
                statusMsg = "Description successfully added!!";
            }
            response.getWriter().println(statusMsg);
        }
        else if (action.equals("UPDATEUSERPAYMENTMODE")) {
            int mode = req.getRequiredIntParam("USERPAYMENTMODE");
            // The mode indexes PAYMENT_MODES directly, with no special case for 0 as in
            // UPDATEFEATURES. An out-of-range value throws ArrayIndexOutOfBoundsException.
            String paymentMode = ZDBPaymentAPI.PAYMENT_MODES[mode];
            ZDBPaymentAPI.updateUserPaymentMode(paymentMode, zuId);
            response.getWriter().println("User Payment mode successfully modified.");
        }
        // Runs after every branch that did not return early, including an unknown action. Some
        // add-on paths have already made this call, and repeating it is harmless to the flow here.
        ZDBPaymentCache.setPlanConfigModified(zuId);
        if (mailTheChange) {
            // Mail is sent only after the cache mark, and only when the plan-change or downgrade
            // branch built a message.
            ZDBTrialUser.mailer(req, subject, message.toString(), "support", false);
        }
        return null;
    }
    
    /**
     * Each of the four optional limits follows the same rule: absent leaves the property
     * untouched, 0 deletes it, and any other value stores it as a string. All updates are applied
     * before any deletions.
     */
    private void updateFreqLimit(ZDBRequestHttpImpl req, String respStr, Long zuid) throws Exception {
        ZDBServiceOrgAPI.getIfZsoIdExist(zuid, req);
        List<Object[]> userPropsList = new ArrayList<>();
        List<String> userDelPropsList = new ArrayList<>();
        Integer dmlFreqLim = req.getOptionalIntParam("USERDMLFREQLIM");
        Integer bulkFreqLim = req.getOptionalIntParam("USERBULKFREQLIM");
        Integer metadataFreqLim = req.getOptionalIntParam("USERMETADATAFREQLIM");
        Integer overallFreqLim = req.getOptionalIntParam("USEROVERALL_LIM");
        // A limit of 0 removes the user property, any other value sets it
        if (dmlFreqLim != null) {
            if(dmlFreqLim == 0 ) {
                userDelPropsList.add("zr.api.freq.dml.limit");
            }
            else {
                userPropsList.add(new Object[]{"zr.api.freq.dml.limit", dmlFreqLim, zuid});
            }
        }
        if (bulkFreqLim != null ) {
            if(bulkFreqLim == 0) {
               userDelPropsList.add("zr.api.freq.bulk.limit");
            }
            else {
               userPropsList.add(new Object[]{"zr.api.freq.bulk.limit", bulkFreqLim, zuid});

            }
        }
        if (metadataFreqLim != null) {
            if(metadataFreqLim == 0) {
                userDelPropsList.add("zr.api.freq.metadata.limit");
            }
            else {
                userPropsList.add(new Object[]{"zr.api.freq.metadata.limit", metadataFreqLim, zuid});
            }
        }
        if (overallFreqLim != null) {
            if(overallFreqLim == 0) {
                userDelPropsList.add("zr.api.freq.overall.limit");
            }
            else {
                userPropsList.add(new Object[]{"zr.api.freq.overall.limit", overallFreqLim, zuid});
            }
        }
        if (!userPropsList.isEmpty()) {
            Iterator ite = userPropsList.iterator();
            while(ite.hasNext()) {
                Object[] propObj = (Object[]) ite.next();
                ZDBUserProps.updateUserProp((String)propObj[0], String.valueOf(propObj[1]), (Long)propObj[2]);
            }
        }
        if (!userDelPropsList.isEmpty()) {
            Iterator ite = userDelPropsList.iterator();
            while(ite.hasNext()) {
                String propName = (String)ite.next();
                ZDBUserProps.deleteUserProps(propName, zuid);
            }
        }

    }

    /**
     * Reply tail of nine comma-separated values, read from ZDBPaymentAPI in this order: rows,
     * shared users, databases, query tables, scheduled imports, rebrand, backup, multiple DB
     * owners, reports. An example is "500000,5,10,20,3,false,true,false,50".
     */
    public String getUserPlanFeatures(Long zuId, ZDBRequest req) throws Exception {
        long userRow = ZDBPaymentAPI.getAllowedNoOfRows(zuId, req);
        int userUsrs = ZDBPaymentAPI.getAllowedNoOfSharedUsers(zuId, req);
        int usrDB = ZDBPaymentAPI.getAllowedNoOfDBs(zuId, req);
        int usrQt = ZDBPaymentAPI.getAllowedNoOfQTs(zuId, req);
        int userSch = ZDBPaymentAPI.getAllowedNoOfScheduledImports(zuId, req);
        boolean userRbrd = ZDBPaymentAPI.getRebrandStatus(zuId, req);
        boolean userBkp = ZDBPaymentAPI.getBackUpStatus(zuId, req);
        boolean userDBO = ZDBPaymentAPI.getMultipleDBOwnerStatus(zuId, req);
        int userReport = ZDBPaymentAPI.getAllowedNoOfReportsCount(zuId, req);
        StringBuilder strBld = new StringBuilder();
        strBld.append(userRow).append(",").append(userUsrs).append(",").append(usrDB).append(",").append(usrQt).append(",").append(userSch);
        strBld.append(",").append(userRbrd).append(",").append(userBkp).append(",").append(userDBO).append(",").append(userReport);
        return strBld.toString();
    }

    /**
     * Writes all 21 positional values through the ZDBUpdateUserFeatures template in the namespace
     * of the user's zsoId. The reply echoes only indices 0 to 12, rows through the DB-group flag,
     * which is a different shape from getUserPlanFeatures.
     */
    private String updateUserPlanFeatures(Long zuId, Object[] features, ZDBRequest req) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId, req);
        String userFeaturesUpdateQry = SQLQueryAPI.getSQLString("ZDBUpdateUserFeatures", 
            new Object[][] { { "ZUID", zuId }, 
            { "ROWCOUNT", (Long)features[0] }, 
            { "USRCOUNT", (Integer)features[1] }, 
            { "DBCOUNT", (Integer)features[2] },
            { "QTCOUNT", (Integer)features[3] },
            { "SCHIMPORT", (Integer)features[4] },
            { "REBRAND", (Boolean)features[5] },
            { "BACKUP", (Boolean)features[6] },
            { "DBOWNER", (Boolean)features[7] },
            { "API_UNITS", (Long)features[8] },
            { "FREQLIMITS", (Long)features[9] },
            { "MAILSCHCOUNT", (Integer)features[10] },
            { "REPORTCOUNT", (Integer)features[11] },
            { "DBGROUP", (Boolean)features[12] },
            { "PVTLINK", (Boolean)features[13] },
            { "SLIDESHOW", (Boolean)features[14] },
            { "PAYMENT_MODE", (String)features[15] },
            { "LIVECHAT", (Boolean)features[16] },
            { "IMPORT_FROM_EMAIL", (Boolean)features[17] },
            { "AUDITLOG", (Boolean)features[18] },
            { "ALERTSCHCOUNT", (Integer)features[19] },
            { "SNAPSHOTSCHCOUNT", (Integer)features[20] }
            });
        SQLQueryAPI.executeUpdate(userFeaturesUpdateQry, new RptSQLAdapter(zsoId.toString()));
        StringBuilder strBld = new StringBuilder();
        strBld.append(features[0]).append(",").append(features[1]).append(",").append(features[2]).append(",");
        strBld.append(features[3]).append(",").append(features[4]).append(",").append(features[5]).append(",");
        strBld.append(features[6]).append(",").append(features[7]).append(",").append(features[8]).append(",");
        strBld.append(features[9]).append(",").append(features[10]).append(",").append(features[11]).append(",");
        strBld.append(features[12]);
        return strBld.toString();
    }

    /**
     * Sends a single (addOnPID, qty) change for the user's profile and marks the plan config
     * modified. It returns "qty::features" so callers can prefix the add-on name.
     */
    private String purchaseAddOns(Long zuId, ZDBRequest req, int addOnQty, long addOnPID) throws Exception{
        String profileId = ZDBPaymentAPI.getUserProfileId(zuId, req);
        Object[] userAddOn = { addOnPID, addOnQty };
        ArrayList<Object[]> addOnDetails = new ArrayList<Object[]>();
        addOnDetails.add(userAddOn);
        ZDBPaymentAPI.processAddOnChange(profileId, req, addOnDetails, zuId);
        ZDBPaymentCache.setPlanConfigModified(zuId);
        StringBuilder strBldr = new StringBuilder();
        strBldr.append(addOnQty).append("::").append(getUserPlanFeatures(zuId, req));
        return strBldr.toString();
    }

    /**
     * Returns the index of the first ADMIN_USERGROUP setting whose comma-separated email list
     * contains the caller's email, or -1 if none does. The match is exact and does not trim spaces
     * around list entries. Example: the email appears only in the second group's list, so the
     * result is 1.
     */
    public static int getAdminUserType() throws Exception {
        String userEmailId = ZDBSecurityAPI.getEmailId();
        int userType = -1;
        for(int i=0; i < ZDBPricingConstants.ADMIN_USERGROUP.length; i++) {
            String userListStr = ZDBGlobalSettings.get(ZDBPricingConstants.ADMIN_USERGROUP[i], "");
            List userList = Arrays.asList(userListStr.split(","));
            if (userList.contains(userEmailId)) {
                userType = i;
                break;
            }
        }
        return userType;
    }

    /**
     * Appends one framed text block to the shared builder. Renewal and pay-term lines are added
     * only when the array has those slots and they are non-null, so the two-slot downgrade array
     * skips both.
     */
    public static void mailerMessage(StringBuilder message, Long zuId, Object[] billingInfo, String fromPlanName, String targetPlanName, boolean isTrial, ZDBRequest req) throws Exception {
        message.append("\n\n\n --------------------------------------------------------------- \n\n");
        message.append("User ZUID     :  " + zuId + "\n");
        message.append("User Email ID :  " + ZDBZIDUtil.getEmailIdFromZUID(zuId, req, true) + "\n");
        message.append("Profile ID    :  " + billingInfo[1] + "\n");
        message.append("From Plan     :  " + fromPlanName + "\n");
        message.append("To Plan       :  " + targetPlanName + "\n");
        message.append("is Trial      :  " + isTrial + "\n");
        if (billingInfo.length > 2 && billingInfo[2] != null) {
            message.append("Renewal Date  :  " + billingInfo[2] + "\n");
        }
        if (billingInfo.length > 3 && billingInfo[3] != null) {
            message.append("Payterm       :  " + billingInfo[3] + "\n");
        }
        message.append("Changed by    :  " + req.getFullName() + " (" + req.getZUID() + ")\n");
        message.append("Changed On    :  " + ZDBPaymentUtil.getReportsCreatedDateString(System.currentTimeMillis()) + "\n");
        message.append("Comments      :  " + req.getParam("REASON") + "\n");
        message.append("\n ---------------------------------------------------------------");
    }

    /**
     * Reads the user's columnar customer row, if any, from the shared columnar namespace. queryDB
     * 1 and 2 follow the same assignment path, 0 removes the assignment, and any other value
     * returns an empty string. Only the assignment success text is wrapped in JSON when
     * isJSONStringResponse is set.
     */
    public static String changeQueryDB(int queryDB,String defaultId,String fallbackId,String statusflag,long zuId,long assignzuId,boolean isJSONStringResponse) throws Exception
    {
            StringBuffer sb = new StringBuffer();
            String userDetailQry="Select DEFAULT_NODE_ID,FALLBACK_NODE_ID,STATUS_FLAG from ColDBCustomer where CUSTOMER_ZUID="+zuId;
            Object[] vwUserDet = SQLQueryAPI.getFirstResultAsArray(userDetailQry, new RptSQLAdapter(ZDBSecurityConstants.COLDBNAMESPACEZSOID));
            if(queryDB == 1 || queryDB == 2)
            {
                long curTime = System.currentTimeMillis();
                // Node ids are compared as strings. A default equal to the fallback is refused,
                // and nothing is written.
                boolean isSameIP=defaultId.equals(fallbackId);
                if(!isSameIP)
                {
                    boolean isVW = false;
                    String oldDefaultId = "" ;
                    String oldFallbackId = "" ;
                    String oldStatusflag = "" ;
                    if(vwUserDet!=null)
                    {
                        isVW = true;
                        oldDefaultId = vwUserDet[0].toString();
                        oldFallbackId = vwUserDet[1].toString();
                        oldStatusflag = vwUserDet[2].toString();
                    }
                    // A call that repeats the stored default node, fallback node and status flag
                    // is reported as already configured, with no write.
                    if(isVW &&defaultId.equals(oldDefaultId) && fallbackId.equals(oldFallbackId) && oldStatusflag.equals(statusflag))
                    {
                        sb.append("Already vectorwise user with same configuration");
                    }
                    else
                    {
                        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
                        // The returned update count guards the sync cleanup below. Cleanup also
                        // needs the build flag and an earlier row to compare against.
                        int update=SQLQueryAPI.executeUpdate("ZDBColumnarCustomerInsert", new Object[][] { { "OWNER_ZUID", zuId }, { "OWNER_ZSOID", zsoId }, { "ASSIGN_TIME", curTime }, { "ASSIGN_ZUID", assignzuId }, { "DEFAULT_NODE_ID", defaultId }, { "FALLBACK_NODE_ID", fallbackId }, { "STATUS_FLAG", statusflag }}, new RptSQLAdapter(ZDBSecurityConstants.COLDBNAMESPACEZSOID), true);
                        // Remove sync entries of old nodes that are no longer assigned to the user
                        if(ZDBUtil.IS_SAS_BUILD && update>0 && vwUserDet!=null)
                        {
                            // Removes sync data only for old nodes that are in neither new slot.
                            // Example: old default A and fallback B, new default C and fallback A;
                            // A is still used, so only B's bit positions and sync entry are
                            // removed. If both old nodes are gone, all sync data for the user is
                            // removed.
                            if(!oldDefaultId.equals(defaultId) && !oldDefaultId.equals(fallbackId))
                            { 
                                if(!oldFallbackId.equals(defaultId) && !oldFallbackId.equals(fallbackId))
                                {
                                    ColDBAdminUtil.removeAllSyncFlagBitPositions(zuId);
                                    ColDBAdminUtil.removeAllSyncEntriesForZUID(zuId, false);
                                }
                                else
                                {
                                    Object[] controllerIds = {oldDefaultId};
                                    ColDBAdminUtil.removeSyncFlagBitPositions(zuId, controllerIds);
                                    ColDBAdminUtil.removeZUIDSyncEntry(zuId, controllerIds);
                                }
                            }
                            else
                            {
                                if(!oldFallbackId.equals(defaultId) && !oldFallbackId.equals(fallbackId))
                                {
                                    Object[] controllerIds = {oldFallbackId};
                                    ColDBAdminUtil.removeSyncFlagBitPositions(zuId, controllerIds);
                                    ColDBAdminUtil.removeZUIDSyncEntry(zuId, controllerIds);
                                } 
                            }
                        }
                        String message = "User Query DB change to Vectorwise sucessfully";
                        if(isJSONStringResponse)
                        {
                            JSONObject json = new JSONObject();
                            json.put("STATUS", "SUCCESS");
                            json.put("RESPONSE", message);
                            sb.append(json.toString());
                        }
                        else
                        {    
                            sb.append(message);
                        }
                    }
                }
                else
                {
                     sb.append("Not updated sucessfully <br> Both VirtualIPS are SAME");
                }
            }
            else if(queryDB == 0)
            {
                if(vwUserDet==null)
                {
                    sb.append("Already Mysql user");
                }
                else if (vwUserDet!=null)
                {
                    // Removing the assignment deletes the customer row, logs the statement, then
                    // stops the user's sync.
                    String sql = "delete from ColDBCustomer where CUSTOMER_ZUID = " + zuId;
                    SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(ZDBSecurityConstants.COLDBNAMESPACEZSOID));
                    coldbLogger.log(Level.INFO, "User Entry Remove query : {0}", sql);

                    ColDBAdminUtil.stopVWSync(zuId);
                    sb.append("User Query DB change to MYSQL sucessfully");
                }
            }   
        return sb.toString();    
    }
    
}
