/*
 * Handles a POSTed payment callback and answers it in one of three ways. When paymentProps holds a
 * SCHEDULER entry, it passes trial-expiry or inquiry result lists to ZDBTrialUser and
 * ZDBStoreActions and replies with a Java-serialized Properties. Otherwise a CHANGEMODE request
 * parameter selects a pay-period or card-change update. Without that parameter the request is
 * treated as a purchase result, which applies the plan and its add-ons. Both of these
 * form-parameter paths reply with a UTF-8 "RESULT=...&RESPONSE_MESSAGE=..." string. Every path
 * shares the request wrapper req, and the finally block closes whichever streams were opened.
 */
package com.adventnet.zoho.payments;

import com.adventnet.iam.security.SecureObjectInputStream;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PaymentServlet extends HttpServlet implements ZDBPricingConstants {
    private static Logger logger = Logger.getLogger(PaymentServlet.class.getName());

    /**
     * Each branch catches its own exceptions and turns them into a FAILURE reply. An IOException
     * raised while writing that reply still propagates to the container, after the finally block
     * has run.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        System.out.println("process payment result");
        SecureObjectInputStream objInputStream = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        ObjectOutputStream objOutputStream = null;
        // The form-style reply is built up here and written in one call, so all of its fields
        // reach the client together.
        StringBuilder responseParams = new StringBuilder();
        boolean updated = false;
        Properties paymentProps = null;
        // Used only to encode the form-style replies, not the serialized Properties replies.
        String charSet = "UTF-8";
        try {
            inputStream = request.getInputStream();
            // Wraps the servlet request once, and every downstream payment, store and org lookup
            // receives this same wrapper as context.
            ZDBRequest req = new ZDBRequestHttpImpl(request);
            try {
                // If building the object stream fails, the error is only logged and processing
                // falls through to the parameter checks below.
                objInputStream = new SecureObjectInputStream(inputStream);
                System.out.println("objInputStream : " + objInputStream + "\n");
                System.out.println("paymentProps : " + paymentProps + "\n");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "StackTrace : ", e);
            }

            // The scheduler path runs only when paymentProps is non-null and has a SCHEDULER key.
            // Otherwise the request parameters decide the path.
            if (paymentProps != null && paymentProps.get("SCHEDULER") != null) {
                String schedulerType = (String) paymentProps.get("SCHEDULER");
                Properties responseProps = new Properties();
                try {
                    // A TRIAL run also needs a TrialExpiry entry. A reply is written only when
                    // processTrialExpiryScheduler returns true, so a false result leaves the
                    // response body empty.
                    if ("TRIAL".equals(schedulerType) && paymentProps.get("TrialExpiry") != null) {
                        updated = ZDBTrialUser.processTrialExpiryScheduler(paymentProps);
                        if (updated) {
                            objOutputStream = new ObjectOutputStream(response.getOutputStream());
                            responseProps.put("RESULT", "SUCCESS");
                            responseProps.put("RESPONSE_MESSAGE", "Expired trial plans status updated");
                            objOutputStream.writeObject(responseProps);
                            objOutputStream.flush();
                        }
                    } else if ("INQUIRY".equals(schedulerType)) {
                        if (paymentProps.get("RecurringSuccess") != null) {
                            ArrayList<Properties> successList = (ArrayList) paymentProps.get("RecurringSuccess");
                            if (successList != null && successList.size() > 0) {
                                ZDBStoreActions.processRecurringPaymentSuccess(successList, req);
                            }
                        }
                        if (paymentProps.get("RecurringFail") != null) {
                            ArrayList<Properties> recurFailList = (ArrayList) paymentProps.get("RecurringFail");
                            if (recurFailList != null && recurFailList.size() > 0) {
                                ZDBStoreActions.processRecurringPaymentFailure(recurFailList, req);
                            }
                        }
                        if (paymentProps.get("RetrySuccess") != null) {
                            ArrayList<Properties> retrySuccessList = (ArrayList) paymentProps.get("RetrySuccess");
                            if (retrySuccessList != null && retrySuccessList.size() > 0) {
                                ZDBStoreActions.processRetryPaymentSuccess(retrySuccessList, req);
                            }
                        }
                        if (paymentProps.get("RetryFail") != null) {
                            ArrayList<Properties> retryFailedList = (ArrayList) paymentProps.get("RetryFail");
                            if (retryFailedList != null && retryFailedList.size() > 0) {
                                ZDBStoreActions.processRetryPaymentFailure(retryFailedList, req);
                            }
                        }
                        // Licence cancellations go through the general processPaymentFailure
                        // handler, not a recurring or retry handler.
                        if (paymentProps.get("CancelLicense") != null) {
                            ArrayList<Properties> cancelList = (ArrayList) paymentProps.get("CancelLicense");
                            if (cancelList != null && cancelList.size() > 0) {
                                ZDBStoreActions.processPaymentFailure(cancelList, req);
                            }
                        }
                        // The SUCCESS reply is sent once all present lists are handled, whichever
                        // of them were present. An exception in any handler skips the remaining
                        // lists and goes to the FAILURE reply below.
                        objOutputStream = new ObjectOutputStream(response.getOutputStream());
                        responseProps.put("RESULT", "SUCCESS");
                        responseProps.put("RESPONSE_MESSAGE", "Inquiry scheduler process completed");
                        objOutputStream.writeObject(responseProps);
                        objOutputStream.flush();
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Stack Trace : ", e);
                    objOutputStream = new ObjectOutputStream(response.getOutputStream());
                    responseProps.put("RESULT", "FAILURE");
                    responseProps.put("RESPONSE_MESSAGE", "Error occured while processing Zoho reports payment scheduler");
                    objOutputStream.writeObject(responseProps);
                    objOutputStream.flush();
                }
            } else {
                // Only the presence of CHANGEMODE is tested, not its value. ZP_RS_MODE then picks
                // the kind of change.
                if (request.getParameter("CHANGEMODE") != null) {
                    try {
                        String mode = request.getParameter("ZP_RS_MODE");
                        // A missing or non-numeric ZP_RS_RESULT or ZP_RS_ZUID throws
                        // NumberFormatException. That exception is caught below and returned as
                        // the FAILURE reply.
                        int resultCode = Integer.parseInt(request.getParameter("ZP_RS_RESULT"));
                        String subscription = request.getParameter("ZP_RS_PAYPERIOD");
                        long zuId = Long.parseLong(request.getParameter("ZP_RS_ZUID"));
                        // Plan, profile and service-org ids are looked up before the mode is
                        // checked. They are final so the anonymous transaction callbacks can
                        // capture them.
                        final Long planId = ZDBPaymentAPI.getUserPlanId(zuId, req);
                        final String userProfileId = ZDBPaymentAPI.getUserProfileId(zuId, req);
                        final Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId, req);

                        // A result code of 0 means the gateway succeeded. A null ZP_RS_MODE throws
                        // here and ends in the failure reply.
                        if (mode.equalsIgnoreCase("changepaymode") && resultCode == 0) {
                            String nextPaymentDateProp = request.getParameter("ZP_RS_STARTDATE");
                            // The start date is normalized by getDateString before it is bound
                            // into the query as NEXTBILLDATE.
                            nextPaymentDateProp = ZDBPaymentUtil.getDateString(nextPaymentDateProp);
                            // Fills the named SQL template with three bound values: subscription,
                            // next bill date and zuId.
                            final String updatePayPeriodQry = SQLQueryAPI.getSQLString("ZDBUpdateUserPlanSubscription", new Object[][]{{"SUBSCRIPTION", subscription}, {"NEXTBILLDATE", nextPaymentDateProp}, {"ZUID", zuId}});
                            // Runs the update, the audit entry and the cache flag in one
                            // transaction, so they are applied together.
                            ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                                @Override
                                public boolean executeCode(Object callBackData) throws Exception {
                                    // The SQL adapter is keyed by the service-org id as a string,
                                    // so the update runs against that org's data.
                                    SQLQueryAPI.executeUpdate(updatePayPeriodQry, new RptSQLAdapter(String.valueOf(zsoId)));
                                    ZDBPaymentAPI.userPlanChangeAudit(planId, userProfileId, false, false, "Plan pay period Changed to " + subscription, zuId);
                                    // Marks this user's cached plan configuration as modified
                                    // after the pay period changes.
                                    ZDBPaymentCache.setPlanConfigModified(zuId);
                                    return true;
                                }
                            }, null);
                        } else if (mode.equalsIgnoreCase("changecard") && resultCode == 0) {
                            // A card change stores no new data here and only records an audit
                            // entry inside a transaction.
                            ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                                @Override
                                public boolean executeCode(Object callBackData) throws Exception {
                                    ZDBPaymentAPI.userPlanChangeAudit(planId, userProfileId, false, false, "Card Details Changed", zuId);
                                    return true;
                                }
                            }, null);
                        }
                        // Every CHANGEMODE request that gets this far without throwing receives
                        // this reply. That includes modes matching neither branch and nonzero
                        // result codes.
                        outputStream = response.getOutputStream();
                        responseParams.append("RESULT=SUCCESS&");
                        responseParams.append("RESPONSE_MESSAGE=Card details successfully updated");
                        outputStream.write(responseParams.toString().getBytes(charSet));
                        outputStream.flush();
                    } catch (Exception ex) {
                        responseParams.append("RESULT=FAILURE&");
                        responseParams.append("RESPONSE_MESSAGE=Error occured while updating the payment mode change details in Zoho Reports");
                        outputStream = response.getOutputStream();
                        outputStream.write(responseParams.toString().getBytes(charSet));
                        outputStream.flush();
                        logger.log(Level.SEVERE, "Stack Trace : ", ex);
                    }
                } else {

                    try {
                        // The parameter map serves only for key-presence checks, on
                        // ZP_RS_LICENSEPLAN and the numbered ADDONID_n keys.
                        Map paraMap = request.getParameterMap();
                        long planIdProp = 0;
                        System.out.println("Parameter Map :: " + paraMap.toString());
                        String paymentAction = request.getParameter("ZP_RS_ACTION");
                        String profileIdProp = request.getParameter("ZP_RS_PROFILE");
                        String payTerm = request.getParameter("ZP_RS_PAYPERIOD");
                        // SSID is parsed and checked by getAndValidateZuid. A bad or missing value
                        // throws and leads to the failure reply.
                        Long zuId = ZDBServiceOrgAPI.getAndValidateZuid(Long.parseLong(request.getParameter("SSID")));
                        // An explicit ZP_RS_LICENSEPLAN overrides the plan currently stored for
                        // the user.
                        if (paraMap.containsKey("ZP_RS_LICENSEPLAN")) {
                            planIdProp = Long.parseLong(request.getParameter("ZP_RS_LICENSEPLAN"));
                        } else {
                            planIdProp = ZDBPaymentAPI.getUserPlanId(zuId, req);
                        }
                        // Copied into a final local so the transaction callback can capture it.
                        final long planId = planIdProp;
                        int resultCode = Integer.parseInt(request.getParameter("ZP_RS_RESULT"));
                        String resultMessageProp = request.getParameter("ZP_RS_RESPMSG");
                        ArrayList<Object[]> userAddOns = new ArrayList<Object[]>();
                        StringBuilder addOnList = new StringBuilder();
                        // Add-ons arrive as numbered pairs ADDONID_n / ADDONCOUNT_n, starting at 1
                        for (int i = 1; paraMap.containsKey("ADDONID_" + i); i++) {
                            // The loop stops at the first missing index, so a gap ends it. For
                            // example, ADDONID_1=101, ADDONCOUNT_1=2, ADDONID_2=205,
                            // ADDONCOUNT_2=1 yields userAddOns [[101,2],[205,1]].
                            Long addOnPId = Long.parseLong(request.getParameter("ADDONID_" + i));
                            int addOnCount = Integer.parseInt(request.getParameter("ADDONCOUNT_" + i));
                            Object[] userAddOn = new Object[]{addOnPId, addOnCount};
                            userAddOns.add(userAddOn);
                            Row addOnDetails = ZDBPaymentCache.getZDBAddOnDetails(addOnPId);
                            // Commas go only between entries, so the list has no leading or
                            // trailing separator.
                            if (i > 1) {
                                addOnList.append(',');
                            }
                            // Column 3 of the cached add-on row supplies the display text. The
                            // example above becomes "<text101>(2),<text205>(1)". If the lookup
                            // returns null, this throws and the request fails.
                            addOnList.append((String) addOnDetails.get(3)).append("(").append(addOnCount).append(")");
                        }
                        String addons = addOnList.toString();
                        System.out.println("paymentAction : " + paymentAction + "\n");
                        System.out.println("profileId : " + profileIdProp + "\n");
                        System.out.println("planId : " + planIdProp + "\n");
                        System.out.println("result_code : " + resultCode + "\n");
                        System.out.println("result_message : " + resultMessageProp + "\n");

                        // The slots hold, in order: the purchase description (also echoed as
                        // RESPONSE_MESSAGE), the profile id, the normalized next payment date and
                        // the pay term. The array is passed whole to planChange.
                        final Object[] billingInfo = new Object[4];
                        billingInfo[0] = "Purchased paid version, pay term: " + payTerm;
                        billingInfo[1] = profileIdProp;
                        String nextPaymentDateProp = request.getParameter("ZP_RS_STARTDATE");
                        nextPaymentDateProp = ZDBPaymentUtil.getDateString(nextPaymentDateProp);
                        billingInfo[2] = nextPaymentDateProp;
                        billingInfo[3] = payTerm;
                        System.out.println("next_payment_date : " + nextPaymentDateProp + "\n");
                        // A final alias of req for capture by the anonymous callback below.
                        final ZDBRequest req1 = req;

                        // A nonzero result code sends the failure reply without touching any
                        // stored data.
                        if (resultCode == 0) {
                            // The marketing-DB update, the plan change with add-ons and the trial
                            // clearing all run in one transaction. Trial data is cleared only when
                            // the user is currently a trial user.
                            ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                                @Override
                                public boolean executeCode(Object callBackData) throws Exception {
                                    ZDBPaymentAPI.updatePurchaseDataInMarketingDB(req1, planId, zuId, addons);
                                    ZDBPaymentAPI.planChange(planId, billingInfo, false, userAddOns, req1, false, zuId);
                                    if (ZDBTrialUser.isTrialUser(zuId, req)) {
                                        ZDBPaymentAPI.clearTrialForUser(zuId);
                                    }
                                    return true;
                                }
                            }, null);
                            outputStream = response.getOutputStream();
                            responseParams.append("RESULT=SUCCESS&");
                            // SETZUID returns the validated zuId, so the caller learns which user
                            // the purchase was applied to.
                            responseParams.append("SETZUID=" + zuId + "&");
                            // For example, a pay term of YEARLY and zuId 123 produce
                            // "RESULT=SUCCESS&SETZUID=123&RESPONSE_MESSAGE=Purchased paid version,
                            // pay term: YEARLY".
                            responseParams.append("RESPONSE_MESSAGE=" + billingInfo[0]);
                            outputStream.write(responseParams.toString().getBytes(charSet));
                            outputStream.flush();
                        } else {
                            responseParams.append("RESULT=FAILURE&");
                            responseParams.append("RESPONSE_MESSAGE=Error occured while updating the payment details in Zoho Reports");
                            outputStream = response.getOutputStream();
                            outputStream.write(responseParams.toString().getBytes(charSet));
                            outputStream.flush();
                        }
                    } catch (Exception ex) {
                        responseParams.append("RESULT=FAILURE&");
                        responseParams.append("RESPONSE_MESSAGE=Error occured while updating the payment details in Zoho Reports");
                        outputStream = response.getOutputStream();
                        outputStream.write(responseParams.toString().getBytes(charSet));
                        outputStream.flush();
                        logger.log(Level.SEVERE, "Stack Trace : ", ex);
                    }

                }
            }
        } finally {
            // Each stream is null-checked because only the ones opened on the chosen path exist.
            // Errors while closing are swallowed, so they do not replace a reply that was already
            // written.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (objOutputStream != null) {
                    objOutputStream.close();
                }
                if (objInputStream != null) {
                    objInputStream.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
