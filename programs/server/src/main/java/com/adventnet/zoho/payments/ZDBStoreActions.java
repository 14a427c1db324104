/*
 * Drives a user's subscription through an external payments store: starting, extending and
 * cancelling trials, building store page URLs for purchase, reactivation and card changes, sending
 * plan and add-on changes straight to the store, and applying the store's recurring-payment
 * notices to local plan records. Store calls take three forms. JSON requests go through the store
 * utility API. Form-encoded posts go through connectStores, whose single-line reply is read as
 * key-value properties. A JSON license query goes through getUserLicenseDetailsFromStore. Both
 * direct HTTP paths sign the endpoint through addGeneralParams, and local plan data is changed
 * only after the store's reply has been checked.
 */
package com.adventnet.zoho.payments;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.URLUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.zserviceinteg.ZServiceIntegUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.util.URIUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods; the implemented interfaces supply the service ids, pay-term names,
 * store URL constants, payments flag and error codes used throughout.
 */
public class ZDBStoreActions implements ZDBPricingConstants, ZDBPaymentErrorCodes {
    private static Logger logger = Logger.getLogger(ZDBStoreActions.class.getName());
    
	/**
	 * Convenience overload that passes false for the extend flag; setTrialForNewStore calls this
	 * form.
	 */
	public static String trialPlanForUser(Long zuId, Long trialPlanId, ZDBRequest req, boolean isFirstSignIn) throws Exception {
		return trialPlanForUser(zuId, trialPlanId, req, isFirstSignIn, false);
	}

	/**
	 * Asks the store to enable the given trial plan for the user's organisation, and returns an
	 * empty string on every path, including when the trial is skipped. Users already in a trial or
	 * on a paid plan are skipped before any store call. Any failure after those checks is rethrown
	 * as TRIAL_REQUEST_FAILED with the trial plan name and the support mail id; the plan name is
	 * empty if its own lookup failed.
	 */
	public static String trialPlanForUser(Long zuId, Long trialPlanId, ZDBRequest req, boolean isFirstSignIn, boolean isExtend) throws Exception {
		String targetPlanName = "";
		String respStatus = "";
		if (ZDBTrialUser.isTrialUser(zuId)) {
			logger.info("ZDBStoreActions - trialPlanForUser : Skipping the trial, since user is in trial plan. User zuid - " + zuId);
			return respStatus;
		}
		if (ZDBPaymentAPI.isPaidPlanUser(req, zuId)) {
			logger.info("ZDBStoreActions - trialPlanForUser : Skipping the trial, since user is in paid plan. User zuid - " + zuId);
			return respStatus;
		}
		try {
			// Resolved first so the catch below can name the plan in its error; it stays empty if
			// this call throws.
			targetPlanName = ZDBPaymentCache.getTrialPlanName(trialPlanId);
			String ownerEmailId = ZDBZIDUtil.getEmailIdFromZUID(zuId, req, false);
			// The email is URL-encoded before it is placed in the JSON body, so the store receives
			// the encoded form.
			ownerEmailId = URLEncoder.encode(ownerEmailId, "UTF-8");
			JSONObject json = new JSONObject();
			// The store request is keyed by the organisation id returned for this user's super
			// admin.
			long zId = ZDBServiceOrgAPI.getSuperAdminsZsoid(zuId);
			Long serviceId = ZOHO_REPORTS_SERVICE_ID;
			// A failing domain lookup is only logged, and the request proceeds with the default
			// service id.
			try {
				ZDBDomainMap dm = ZDBDomainAPI.getDomainMapFromZAID(ZDBZIDUtil.getIamUser(zuId).getZaid());// needed for
																											// plugin
																											// domain
				if (dm.isPluginDomain()) {
					// Users on a plugin domain are sent to the store under a separate service id.
					serviceId = SNOW_PLUGIN_SERVICE_ID;
				}
			} catch (Exception e) {
				Logger.getLogger(ZDBStoreActions.class.getName()).log(Level.INFO,
						"Error while getting plugin domain map");
			}
			json.put("serviceid", serviceId);
			json.put("planid", trialPlanId);
			json.put("zId", zId);
			json.put("emailid", ownerEmailId);
			json.put("remoteuserip", RequestLogUtil.getRemoteAddr(req));
			logger.info("ZDBStoreAction.trialPlanForUser - user info : " + json.toString());
			// The store response is only logged and its result field is not read, so a refused
			// trial still returns normally here.
			JSONObject storeResp = com.zoho.store.util.StoreAPI.enableTrial(json);
			logger.info("ZDBStoreAction.trialPlanForUser - response from zoho store : " + storeResp.toString());
			return respStatus;
		} catch (Exception e) {
			throw new ZDBException(TRIAL_REQUEST_FAILED,
					new Object[] { targetPlanName, ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req) }, e);
		}
	}

	/**
	 * Cancels the user's trial at the store, sending the user's current plan and profile ids with
	 * the given organisation id. Returns true when the store's result field equals success in any
	 * letter case. Otherwise support is mailed the raw store response and false is returned.
	 * Exceptions from the lookups or the store call are not caught here and reach the caller.
	 */
	public static boolean cancelTrial(Long zuId, Long soid, ZDBRequest req) throws JSONException, Exception {
		JSONObject json = new JSONObject();
		String profileId = ZDBPaymentAPI.getUserProfileId(zuId, req);
		// The plan id is sent as a string here, as is the organisation id below, whereas
		// trialPlanForUser sends numbers.
		String planId= String.valueOf(ZDBPaymentAPI.getUserPlanId(zuId, req));
		Long serviceId = ZOHO_REPORTS_SERVICE_ID;
		try {
			ZDBDomainMap dm = ZDBDomainAPI.getDomainMapFromZAID(ZDBZIDUtil.getIamUser(zuId).getZaid());// needed for
																										// plugin
																										// domain
			if (dm.isPluginDomain()) {
				serviceId = SNOW_PLUGIN_SERVICE_ID;
			}
		} catch (Exception e) {
			Logger.getLogger(ZDBStoreActions.class.getName()).log(Level.INFO, "Error while getting plugin domain map");
		}
		json.put("serviceid", serviceId);
		json.put("planid", planId);
		json.put("profileid", profileId);
		json.put("zId", String.valueOf(soid));
		json.put("remoteuserip", RequestLogUtil.getRemoteAddr(req));
		
		JSONObject storeResp = com.zoho.store.util.StoreAPI.cancelTrial(json);
		logger.log(Level.INFO, "StoreAPI.cancelTrial Response " + storeResp.toString());
		// A response without a result field makes get throw JSONException, which propagates
		// instead of producing false.
		String resultStatus = (String) storeResp.get("result");
		if (resultStatus.equalsIgnoreCase("success")) {
			return true;
		}
		ZDBMailUtil.sendToSupport("Error - Cancel trial operation failed",
		"Cancel Trial operation failed for user : Response from Store End is - " + storeResp.toString(), req);
		return false;
	}

	/**
	 * Signs the user up for the trial plan locally and updates the follow-up schedule, with no
	 * store call. A null profile gets a fresh four-slot array with -1 in the profile-id slot. A
	 * supplied profile is changed in place, so the caller sees the new name and expiry date in
	 * slots 0 and 2. Failures are rethrown as TRIAL_REQUEST_FAILED, as in trialPlanForUser.
	 */
	public static void MSPTrialPlanForUser(Long zuId, Long trialPlanId, ZDBRequest req, Object[] profile, boolean isFirstSignIn) throws Exception {
		String targetPlanName = "";
		try {
			targetPlanName = ZDBPaymentCache.getTrialPlanName(trialPlanId);
			String expDateString = ZDBTrialUser.getExpiryDate(30);
			if(profile == null) {
				profile = new Object[4];
				profile[1] = "-1";
			}
			profile[0] = "MSP Trial plan";
			profile[2] = expDateString;
			ZDBTrialUser.userTrialPlanSignUp(trialPlanId, profile, req, zuId, 2592000000L, isFirstSignIn);
			// Scheduling runs only after the sign-up succeeded; if it throws, the sign-up already
			// done is not undone here.
			ZDBSchedulerUtil.updateSchedule(zuId.toString(), ZDBTrialUser.getSchedulerExpTimeStr(1728000000L),
					MSP_TRIALSCHEDULE_TASK_DETAILS, zuId);
		} catch (Exception e) {
			throw new ZDBException(TRIAL_REQUEST_FAILED,
					new Object[] { targetPlanName, ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req) }, e);
		}
	}

	/**
	 * Extends the user's trial at the store to the given day, then records the new next billing
	 * date locally and in the audit. extendedDate must be yyyy-MM-dd. A store result other than
	 * success raises TRIAL_REQUEST_FAILED with an empty plan name; parse and lookup errors
	 * propagate unchanged.
	 */
	public static void extendedTrial(String extendedDate, Long zuId, ZDBRequest req) throws Exception {
		long planId = ZDBPaymentAPI.getUserPlanId(zuId, req);
		// The store is sent the trial plan mapped from the user's current plan, not the current
		// plan id itself.
		long trialPlanId = ZDBPaymentCache.getTrialPlanId(planId);
		String profileId = ZDBPaymentAPI.getUserProfileId(zuId, req);
		long zId = ZDBServiceOrgAPI.getSuperAdminsZsoid(zuId);
		Long serviceId = ZOHO_REPORTS_SERVICE_ID;
		try {
			ZDBDomainMap dm = ZDBDomainAPI.getDomainMapFromZAID(ZDBZIDUtil.getIamUser(zuId).getZaid());// needed for
																										// plugin
																										// domain
			if (dm.isPluginDomain()) {
				serviceId = SNOW_PLUGIN_SERVICE_ID;
			}
		} catch (Exception e) {
			Logger.getLogger(ZDBStoreActions.class.getName()).log(Level.INFO, "Error while getting plugin domain map");
		}
		// Parsing with the date-only pattern leaves the time at midnight, so a yyyy-MM-dd input
		// becomes the same day in yyyy-MM-dd HH:mm:ss form with 00:00:00.
		String expiryDate = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
				.format(new SimpleDateFormat("yyyy-MM-dd").parse(extendedDate));
		JSONObject json = new JSONObject();
		
		json.put("zuid", zuId);
		json.put("serviceid", serviceId);
		json.put("planid", trialPlanId);
		json.put("profileid", profileId);
		json.put("zId", zId);
		json.put("expirydate", expiryDate);
		JSONObject storeResp = com.zoho.store.util.StoreAPI.extendTrial(json);
		logger.info("response from zoho store to extended trial: " + storeResp.toString());

		// getString throws if the store omits result, and this comparison is case-sensitive,
		// unlike the one in cancelTrial.
		String result = storeResp.getString("result");
		if (result.equals("success") ) {
			// Updating the next billing date
			String newBillingDate = ZDBPaymentUtil.getDateString(extendedDate, "yyyy-MM-dd", "dd MMM yyyy");
			ZDBPaymentAPI.userPlanChangeAudit(Long.valueOf(ZDBPaymentAPI.getUserPlanId(zuId, req)), profileId, false,
					true, "Trial Period extened to " + newBillingDate, zuId);
			String profileUpdQry = SQLQueryAPI.getSQLString("ZDBUpdateUserPlanNextBillingDate",
					new Object[][] { { "NEXTBILLDATE", newBillingDate }, { "ZUID", zuId } });
			// The update query runs through an adapter built from the user's organisation id.
			Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId, req);
			SQLQueryAPI.executeUpdate(profileUpdQry, new RptSQLAdapter(zsoId.toString()));
			// Flagged after the database write, so the cache is told only once the stored plan
			// data has changed.
			ZDBPaymentCache.setPlanConfigModified(zuId);
		} else {
			throw new ZDBException(TRIAL_REQUEST_FAILED,
					new Object[] { "", ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req) }, null);
		}
	}

	/**
	 * Builds the store's purchase URL and wraps it in the login URL from getSSTicketURL.
	 * addOnDetails rows are read as [add-on id, add-on plan id, quantity], and only rows with a
	 * positive quantity become AddOnID and AddOnCount pairs. When the payments flag is false, the
	 * bare store URL is returned with no parameters and no login wrapper. The validation call runs
	 * before anything else, and any exception it throws stops the method.
	 */
	public static String newPaidUserPlan(long targetPlanId, long zuId, ArrayList<Object[]> addOnDetails, HttpServletRequest request, int payPeriod) throws Exception {
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		ZDBPaymentAPI.validateIfSamePlanAndAddOns(zuId, targetPlanId, addOnDetails, req, payPeriod);
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		StringBuilder storeURL = new StringBuilder(getStoreUrlWithOutPID());
		logger.log(Level.INFO, "storeURL : {0}", storeURL);
		// trim tolerates whitespace around the flag value; any value other than false keeps the
		// store flow on.
		if ("false".equals(ENABLE_ZOHO_PAYMENTS.trim())) {
			return storeURL.toString();
		}
		// The signed-in user's email is encoded once here and reused for both EMAILID and
		// COMPANYNAME.
		String ownerEmailId = URIUtil.encodeWithinQuery(ZDBSecurityAPI.getEmailId(), "UTF-8");
		
		storeURL.append("?");
		
  		storeURL.append("&PLANID=").append(String.valueOf(targetPlanId));

		for (int i = 0; i < addOnDetails.size(); i++) {
			Object[] addOnArr = (Object[]) addOnDetails.get(i);
			// The cast unboxes an Integer, so a row holding a Long or another numeric type throws
			// ClassCastException.
			int addOnQty = (int) addOnArr[2];
			if (addOnQty > 0) {
				Long addOnPID = (Long) addOnArr[1];
				storeURL.append("&AddOnID=").append(String.valueOf(addOnPID));
				storeURL.append("&AddOnCount=").append(String.valueOf(addOnQty));
			}
		}
		String profileId = ZDBPaymentAPI.getUserProfileId(zuId, req);
		// A profile id of -1 marks a user with no store profile, so PROFILEID is left out for
		// them.
		if(!profileId.equalsIgnoreCase("-1")) {
			storeURL.append("&PROFILEID=").append(profileId);
		}
		storeURL.append("&PAYPERIOD=").append(payPeriod);
		storeURL.append("&EMAILID=").append(ownerEmailId);
		Long serviceId = ZOHO_REPORTS_SERVICE_ID;
		try {
			ZDBDomainMap dm = ZDBDomainAPI.getDomainMapFromZAID(ZDBZIDUtil.getIamUser(zuId).getZaid());//needed for plugin domain
			if(dm.isPluginDomain()) {
				serviceId = SNOW_PLUGIN_SERVICE_ID;
			}
		} catch (Exception e) {
			Logger.getLogger(ZDBStoreActions.class.getName()).log(Level.INFO, "Error while getting plugin domain map");
		}
		storeURL.append("&SERVICEID=").append(String.valueOf(serviceId));
		storeURL.append("&COMPANYNAME=").append(ownerEmailId);
		// CUSTOMID carries the organisation id looked up at the start.
		storeURL.append("&CUSTOMID=").append(String.valueOf(zsoId));
		String promoCode = req.getParam("PROMOCODE");
		// The promo code is added, query-encoded, only when it passes the local length and
		// pay-term check; a code that fails is dropped without any error.
		if(validatePromoCode(promoCode, targetPlanId, payPeriod)){
			storeURL.append("&PROMOCODE=").append(URIUtil.encodeWithinQuery(promoCode, "UTF-8"));
		}	
		// The redirect target is encoded as one query value, so its own &-separated parameters
		// stay inside REDIRECTURL. NEWPAIDUSER=true is the only difference from the reactivation
		// redirect.
		storeURL.append("&REDIRECTURL=").append(URIUtil.encodeWithinQuery(URLUtil.getDBServiceURL(request) + req.getReportsContextName() + "/ZDBPricing.cc?SHOWPAGE=CurrentPlanDetails&STRUCT=true&ZDBACTION=USERPLANDETAILS&NEWPAIDUSER=true", "UTF-8"));
		storeURL.append("&CONTENT_TYPE=KeyValuePair");

		// frameorigin is appended without encoding, unlike REDIRECTURL and PROMOCODE.
		storeURL.append("&frameorigin=").append(req.getServerURL());
		logger.log(Level.INFO, "url to storeURL : {0}", storeURL);
		return getSSTicketURL(storeURL.toString());
	}
	
	/**
	 * Wraps a store URL in a login URL on the IAM server, with a fixed servicename, load_ifr=true,
	 * and the store URL encoded as the serviceurl value. For a store URL S the result is the IAM
	 * server URL followed by /login?servicename=…&load_ifr=true&serviceurl= and the encoded S.
	 */
	private static String getSSTicketURL(String url) throws Exception {
		String iamServerUrl = IAMProxy.getIAMServerURL();
		String ssTicketUrl = iamServerUrl + "/login?servicename=ZohoPayments&load_ifr=true&serviceurl=" + URIUtil.encodeWithinQuery(url, "UTF-8");
		return ssTicketUrl;

	}

	/**
	 * Returns what the user pays per term, as text. With payments enabled, the store's license
	 * figure from getUserCost (amount, then currency symbol) comes first. When that is null, or
	 * when payments are disabled, the locally stored cost per term is returned through
	 * Double.toString, for example 120.0.
	 */
	public static String getUserRecurringAmount(String profileId, Long zuId, ZDBRequest req) throws Exception {
		if ("false".equals(ENABLE_ZOHO_PAYMENTS.trim())) {
			return Double.toString(ZDBPaymentAPI.getUserCostPerTerm(zuId, req));
		}
		String userRecurringAmount = getUserCost(req);
		if (userRecurringAmount != null) {
			return userRecurringAmount;
		}
		return Double.toString(ZDBPaymentAPI.getUserCostPerTerm(zuId, req));
	}

	/**
	 * Endpoint passed to connectStores by every form-encoded store call in this class. Development
	 * mode yields an empty string. Otherwise the configured external payments domain is used when
	 * configuration is available, and the global setting is used when it is not.
	 */
	public static String getStoreUrlWithPID() {
		if (ZDBGeneralUtil.isDevelopmentMode()) {
			return "";
		}
		return ZDBGeneralUtil.canGetPropFromConfiguration() ? "https://"
				+ ZDBGeneralUtil.getPropFromConfiguration("payments.external.domain") + "/newpayments"
				: ZDBGlobalSettings.get("store.card.info.url.with.profile.id");
	}

	/**
	 * Changes the signed-in user's plan, add-ons and pay term at the store and, if the store
	 * accepts, applies the change locally. The return string is built from the target plan name
	 * and mode, for example target,UPGRADE,success. A change to add-ons alone gives
	 * addOn,MODIFY,success, and a change to the pay term alone gives Payperiod, MODIFY,success.
	 * ZDBExceptions pass through unchanged; any other exception becomes PLAN_CHANGE_FAILED with
	 * both plan names and the support mail id.
	 */
	public static String changeUserPlan(HttpServletRequest request, long targetPlanId, ArrayList<Object[]> addOnDetails, int targetPayTerm) throws Exception {
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		String currentPlanName = "";
		String targetPlanName = "";
		String respStatus = "";
		StringBuilder desc = new StringBuilder();
		
		long zuId = req.getZUID();
		String promoCode = req.getParam("PROMOCODE");
		ZDBPaymentAPI.validateIfSamePlanAndAddOns(zuId, targetPlanId, addOnDetails, req, targetPayTerm);
		// Evaluated before the try, and this one result decides whether promocode is sent below.
		boolean isValidPromoUsed = validatePromoCode(promoCode, targetPlanId, targetPayTerm);
		try {
			String ownerEmailId = ZDBSecurityAPI.getEmailId();
			long currentPlanId = ZDBPaymentAPI.getUserPlanId(zuId, req);
			currentPlanName = ZDBPaymentCache.getPlanName(currentPlanId);
			targetPlanName = ZDBPaymentCache.getPlanName(targetPlanId);
			String profileId = ZDBPaymentAPI.getUserProfileId(zuId, req);
			// For a trial profile, the trial is cancelled at the store first if the payment API
			// returns a different profile id. The rest of the change then uses that returned id.
			if (profileId.startsWith(TRIAL_PROFILEID_PREFIX)) {
				String validProfileId = ZDBPaymentAPI.getPaidAddOnProfileIDForTrialUserIfAny(zuId, profileId, req);
				if (!validProfileId.equals(profileId)) {
					Object[] info = { zuId, profileId, ownerEmailId, targetPlanId, "CancelTrial", "CANCEL" };
					StringBuilder bufStr = ZDBPaymentUtil.storeParamBuilder(info);
					Properties responseProp = connectStores(getStoreUrlWithPID(), bufStr.toString(), req);
					logger.info("response from zoho store : " + responseProp);
					// Integer.valueOf throws NumberFormatException if RESULT is missing, and the
					// outer catch turns that into PLAN_CHANGE_FAILED.
					int resultCode = Integer.valueOf(responseProp.getProperty("RESULT"));
					if (resultCode == 0) {
						ZDBPaymentAPI.clearTrialForUser(zuId);
						String description = targetPlanName + " Plan Purchase from " + currentPlanName + " Trial version. So Removing the Trial Plan AddOns";
						ZDBPaymentAPI.userPlanChangeAudit(Long.valueOf(zuId), description, req);
						profileId = validProfileId;
					} else if (resultCode == 109) {
						throw new ZDBException(TIME_OUT_ERROR, null, null);
					} else {
						throw new ZDBException(PURCHASE_FROM_TRIAL_USER_HAVING_PAIDPLAN_ERROR, null, null);
					}
				}
			}
			String mode = "";
			String action = "PC";
			// Cart rows come back as [add-on plan id, quantity, action]; see prepareAddOnCart.
			ArrayList<Object[]> addOnsCart = prepareAddOnCart(zuId, addOnDetails, req);
			// addOnCancel starts true only for a non-empty cart and is cleared by any row that is
			// not CANCEL, so it ends true only when every row cancels. addOnChanged turns true
			// when any row is not NOCHANGE. For example, rows CANCEL and NOCHANGE give addOnCancel
			// false and addOnChanged true.
			boolean addOnCancel = !addOnsCart.isEmpty();
			boolean addOnChanged = false;
			for (Object[] addOnInCart : addOnsCart) {
				String addOnStatus = (String) addOnInCart[2];
				if (!addOnStatus.equals("CANCEL") && addOnCancel) {
					addOnCancel = false;
				}
				if (!addOnStatus.equals("NOCHANGE") && !addOnChanged) {
					addOnChanged = true;
				}
			}
			// Mode comes from a numeric comparison of plan ids. Target 3 against current 2 gives
			// UPGRADE, 2 against 3 gives DOWNGRADE, and equal ids give NOCHANGE.
			mode = targetPlanId < currentPlanId ? "DOWNGRADE" : (targetPlanId > currentPlanId ? "UPGRADE" : "NOCHANGE");
			// A move to the plan at index 0 becomes a cancel (action C) only under three
			// conditions: the user has a store profile, is not in a trial, and has a cart that is
			// empty or cancels every row. Otherwise it stays a plan change (PC).
			if (targetPlanId == ZDBPaymentCache.getPlanId(0) && (addOnsCart.isEmpty() || addOnCancel) && !profileId.equalsIgnoreCase("-1")
					&& !ZDBTrialUser.isTrialUser(zuId, req)) {
				mode = "CANCEL";
				action = "C";
			}

			boolean isPayTermMod = ZDBPaymentAPI.isPayTermModified(zuId, req, targetPayTerm);
			if(mode.equals("NOCHANGE") && !addOnCancel && addOnChanged) {
				respStatus = "addOn,MODIFY";
			} else if(!mode.equals("NOCHANGE")) {
				desc.append("Plan changed to " + targetPlanName);
				respStatus = targetPlanName + "," + mode;
			}

			// targetPayTerm is 1-based: 1 selects PAYTERMS[0]. A value of 0, or one past the array
			// length, throws ArrayIndexOutOfBoundsException, which ends up as PLAN_CHANGE_FAILED.
			String payTerm = PAYTERMS[targetPayTerm-1];
			if(isPayTermMod) {
				desc.append(";Payperiod modified to " + payTerm + ";");
				respStatus = respStatus.equals("")? "Payperiod, MODIFY" : respStatus;
			}
			// For a plain plan change the mode is blanked before sending; only a cancel sends its
			// mode.
			mode = action.equals("PC")? "" : mode;

			// Same field order as the trial-cancel request above: user id, profile id, email,
			// target plan, action, mode.
			Object[] custInfo = { zuId, profileId, ownerEmailId, targetPlanId, action, mode };
			StringBuilder strBuf = ZDBPaymentUtil.storeParamBuilder(custInfo);

			//user payterm builder
			ZDBPaymentUtil.appendParam(strBuf, "payperiod", payTerm);
			
			//User addon builder
			if (addOnsCart.size() > 0) {
				for (int i = 0; i < addOnsCart.size(); i++) {
					Object[] addOnArr = (Object[]) addOnsCart.get(i);
					Long addOnPID = (Long) addOnArr[0];
					int addOnQty = (int) addOnArr[1];
                   // Add-on parameters are numbered from 1, so the first cart row becomes
                   // AddOnID_1 and AddOnCount_1.
                   int j = i + 1;
					ZDBPaymentUtil.appendParam(strBuf, "AddOnID_" + j, String.valueOf(addOnPID));
					ZDBPaymentUtil.appendParam(strBuf, "AddOnCount_" + j, String.valueOf(addOnQty));
				}
			}

			if(isValidPromoUsed){
				ZDBPaymentUtil.appendParam(strBuf, "promocode", promoCode);
			}
			Properties responseProp = connectStores(getStoreUrlWithPID(), strBuf.toString(), req);
			logger.info("response from zoho store : " + responseProp);
			int resultCode = Integer.valueOf(responseProp.getProperty("RESULT"));
			String payPeriodProp = responseProp.getProperty("ZP_RS_PAYPERIOD");
			String resultMessageProp = responseProp.getProperty("RESPMSG");
			ArrayList<Object[]> userAddOns = new ArrayList<Object[]>();
			// Reads ADDONID_n and ADDONCOUNT_n pairs from n=1 upward and stops at the first
			// missing ADDONID, so add-ons after a gap in the numbering are not read. An id present
			// without its count throws NumberFormatException.
			for (int i = 1; responseProp.containsKey("ADDONID_" + i); i++) {
				Object[] userAddOn = new Object[] { Long.parseLong(responseProp.getProperty("ADDONID_" + i)),
						Integer.parseInt(responseProp.getProperty("ADDONCOUNT_" + i)) };
				userAddOns.add(userAddOn);
			}

			logger.info("result_code : " + resultCode + "\n");
			logger.info("result_message : " + resultMessageProp + "\n");

			// Apart from the earlier trial cancel, no local plan data is written before this
			// check.
			if (resultCode != 0) {
				if (resultCode == 109) {
					throw new ZDBException(TIME_OUT_ERROR, null, null);
				}
				throw new ZDBException(PLAN_CHANGE_PAYMENT_FAILED,
						new Object[] { ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req) }, null);
			}
			// mode is still CANCEL here only in the action C case; a PC request reaches the else
			// branch with mode already blanked.
			if (mode.equalsIgnoreCase("CANCEL")) {
				Object[] billingInfo = { "Downgrade to Free edition", profileId };
				ZDBPaymentAPI.downgradeToFreeEdition(billingInfo, false, req, zuId);
			} else {
				// The billing info carries the change description, the profile id, the store's
				// start date reformatted by getDateString, and the pay period the store returned.
				Object[] billingInfo = { desc.toString(), profileId, ZDBPaymentUtil.getDateString(responseProp.getProperty("ZP_RS_STARTDATE")), payPeriodProp };
				ZDBPaymentAPI.planChange(targetPlanId, billingInfo, false, userAddOns, req, false, zuId);
			}
			respStatus += ",success";
			return respStatus;
		} catch (ZDBException zdex) {
			throw zdex;
		} catch (Exception ex) {
			throw new ZDBException(PLAN_CHANGE_FAILED,
					new Object[] { currentPlanName, targetPlanName, ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req) }, ex);
		}
	}

	/**
	 * Endpoint of the store page used as the base URL by newPaidUserPlan and reActivateUserPlan;
	 * resolved the same way as getStoreUrlWithPID.
	 */
	public static String getStoreUrlWithOutPID() {
		if (ZDBGeneralUtil.isDevelopmentMode()) {
			return "";
		}
		return ZDBGeneralUtil.canGetPropFromConfiguration() ? "https://"
				+ ZDBGeneralUtil.getPropFromConfiguration("payments.external.domain") + "/reseller/newCCPage.do"
				: ZDBGlobalSettings.get("store.card.info.url.without.profile.id");
	}

	/**
	 * Builds the reactivation URL like newPaidUserPlan, with two differences: PROFILEID is always
	 * included, even when it is -1, and the redirect lacks NEWPAIDUSER=true. The payments-flag
	 * check comes after the profile, organisation and domain lookups, so those lookups still run
	 * when payments are disabled.
	 */
	public static String reActivateUserPlan(long targetPlanId, long zuId, ArrayList<Object[]> addOnDetails, HttpServletRequest request, int payPeriod) throws Exception {
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		ZDBPaymentAPI.validateIfSamePlanAndAddOns(zuId, targetPlanId, addOnDetails, req, payPeriod);
		
		String ownerEmailId = URIUtil.encodeWithinQuery(ZDBSecurityAPI.getEmailId(), "UTF-8");
		String profileId = ZDBPaymentAPI.getUserProfileId(zuId, req);
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		Long serviceId = ZOHO_REPORTS_SERVICE_ID;
		try {
			ZDBDomainMap dm = ZDBDomainAPI.getDomainMapFromZAID(ZDBZIDUtil.getIamUser(zuId).getZaid());//needed for plugin domain
			if(dm.isPluginDomain()) {
				serviceId = SNOW_PLUGIN_SERVICE_ID;
			}
		} catch (Exception e) {
			Logger.getLogger(ZDBStoreActions.class.getName()).log(Level.INFO, "Error while getting plugin domain map");
		}
		String storeURL = getStoreUrlWithOutPID();
		logger.log(Level.INFO, "storeURL : {0}", storeURL);
		if ("false".equals(ENABLE_ZOHO_PAYMENTS.trim())) {
			return storeURL;
		}

		storeURL += ("?");
		storeURL += ("&PLANID=" + String.valueOf(targetPlanId));
		for (int i = 0; i < addOnDetails.size(); i++) {
			Object[] addOnArr = (Object[]) addOnDetails.get(i);
			int addOnQty = (int) addOnArr[2];
			if (addOnQty > 0) {
				Long addOnPID = (Long) addOnArr[1];
				storeURL += ("&AddOnID=" + String.valueOf(addOnPID));
				storeURL += ("&AddOnCount=" + String.valueOf(addOnQty));
			}
		}
		storeURL += ("&PAYPERIOD=" + payPeriod);
		storeURL += ("&PROFILEID=" + profileId);
		storeURL += ("&EMAILID=" + ownerEmailId);
		storeURL += ("&SERVICEID=" + String.valueOf(serviceId));
		storeURL += ("&COMPANYNAME=" + ownerEmailId);
		storeURL += ("&CUSTOMID=" + String.valueOf(zsoId));
		String promoCode = req.getParam("PROMOCODE");
		if(validatePromoCode(promoCode, targetPlanId, payPeriod)){
			storeURL += ("&PROMOCODE=" + URIUtil.encodeWithinQuery(promoCode, "UTF-8"));
		}
		storeURL += ("&REDIRECTURL=" + URIUtil.encodeWithinQuery(URLUtil.getDBServiceURL(request) + req.getReportsContextName()
				+ "/ZDBPricing.cc?SHOWPAGE=CurrentPlanDetails&STRUCT=true&ZDBACTION=USERPLANDETAILS", "UTF-8"));
		storeURL += ("&CONTENT_TYPE=KeyValuePair");

		storeURL += ("&frameorigin=" + req.getServerURL());
		logger.log(Level.INFO, "url to storeURL : {0}", storeURL);
		return getSSTicketURL(storeURL);

	}

	/**
	 * Cancels the user's trial at the store by moving them to the plan at index 0 and, on success,
	 * records a free-edition downgrade locally. The return value is that plan's name followed by
	 * ,DOWNGRADE,success. A non-zero store result raises TIME_OUT_ERROR for 109 and
	 * TRIAL_DOWNGRADE_FAILED otherwise. Other exceptions inside the try are wrapped as
	 * TRIAL_DOWNGRADE_FAILED, while failures in the lookups before it propagate as they are.
	 */
	public static String downgradeTrialPeriod(long zuId, ZDBRequest req) throws Exception {
		long targetPlanId = ZDBPaymentCache.getPlanId(0);
		String targetPlanName = ZDBPaymentCache.getPlanName(targetPlanId);
		String profileId = ZDBPaymentAPI.getUserProfileId(zuId, req);
		String respStatus = targetPlanName + ",DOWNGRADE";
		Object[] custInfo = { zuId, profileId, ZDBSecurityAPI.getEmailId(), targetPlanId, "CANCELTRIAL", "DOWNGRADE" };
		StringBuilder strBuf = ZDBPaymentUtil.storeParamBuilder(custInfo);
		
		try {
			Properties responseProp = connectStores(getStoreUrlWithPID(), strBuf.toString(), req);
			logger.info("response from zoho store : " + responseProp);
			// The local downgrade records the profile id the store returned, not the one that was
			// sent.
			String profileIdProp = responseProp.getProperty("ZP_RS_PROFILE");
			String resultCodeProp = responseProp.getProperty("RESULT");
			int resultCode = Integer.valueOf(resultCodeProp);
			if (resultCode != 0) {
				if (resultCode == 109) {
					throw new ZDBException(TIME_OUT_ERROR, null, null);
				}
				throw new ZDBException(TRIAL_DOWNGRADE_FAILED, new Object[] { ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req) }, null);

			}
			Object[] billingInfo = { "Trial plan cancelled", profileIdProp };
			ZDBPaymentAPI.downgradeToFreeEdition(billingInfo, true, req, zuId);
			respStatus += ",success";
			return respStatus;
		} catch (ZDBException zdex) {
			throw zdex;
		} catch (Exception ex) {
			throw new ZDBException(TRIAL_DOWNGRADE_FAILED,
					new Object[] { ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req) }, ex);
		}

	}

	/**
	 * Asks the store about a promo code with action DC, adding the user's profile id when one
	 * exists. Returns the message and the two discount values joined by a comma and space; a key
	 * the store omits shows as null in that text. Unlike the purchase paths, the code is sent
	 * without the local length and pay-term check.
	 */
	public static String verifyPromoCode(String promoCode, ZDBRequest req) throws Exception{
		long zuId = req.getZUID();
		StringBuilder strBuf = new StringBuilder();
		ZDBPaymentUtil.addNewParam(strBuf, "action", "DC");
		ZDBPaymentUtil.appendParam(strBuf, "promocode", promoCode);
		String profileId = ZDBPaymentAPI.getUserProfileId(zuId, req);
		if(profileId != null && !profileId.equals("-1")){
			ZDBPaymentUtil.appendParam(strBuf, "profileid", profileId);
		}
		Properties responseProp = connectStores(getStoreUrlWithPID(), strBuf.toString(), req);
		String resp = responseProp.getProperty("PROMOCODE_MSG") + ", " + responseProp.getProperty("SMYR_DISCOUNT") + ", " + responseProp.getProperty("YEAR_DISCOUNT");
		return resp;
	}
	
	/**
	 * Sends the form-encoded params to a store endpoint and returns the reply as Properties. The
	 * signature parameter is appended first. The body is then written as UTF-8 bytes, with their
	 * byte length and the end user's address handed to initConnection as extra properties. Only
	 * the first response line is read and converted. Both streams are closed in the finally block,
	 * and an error while closing is rethrown.
	 */
	private static Properties connectStores(String connectUrl, String params, ZDBRequest req) throws Exception {
		params = addGeneralParams(connectUrl, params);
		OutputStream iout = null;
		InputStream in = null;
		Properties responseProp = new Properties();
		try {
			URL url = new URL(connectUrl);
			// The length is taken from the encoded bytes rather than the string, so multi-byte
			// characters are counted by their byte size.
			byte[] paramBytes = params.getBytes("UTF-8");

			HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();

			Properties extProp = new Properties();
			extProp.setProperty("ContentLength", "" + paramBytes.length);
			if (req instanceof ZDBRequestHttpImpl) {
				// A REMOTE_USER_IP header already on the incoming request takes precedence over
				// the socket's remote address; a request that is not HTTP-backed sends neither.
				String remoteIp = ((ZDBRequestHttpImpl) req).request.getHeader("REMOTE_USER_IP");
				if (remoteIp != null) {
					extProp.setProperty("REMOTE_USER_IP", remoteIp);
				} else {
					extProp.setProperty("REMOTE_USER_IP", ((ZDBRequestHttpImpl) req).request.getRemoteAddr());
				}
			}
			ZDBPaymentUtil.initConnection(urlCon, extProp);
			iout = urlCon.getOutputStream();
			iout.write(paramBytes);
			iout.flush();
			in = urlCon.getInputStream();
			BufferedReader buffReader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 8192);
			String line = buffReader.readLine();
			if (line == null) {
				logger.info("Response From Stores" + line);
			}
			responseProp = ZDBPaymentUtil.convertToProperties(line);
		} catch (ZDBException zdex) {
			throw zdex;
		} finally {
			try {
				if (iout != null) {
					iout.close();
				}
			} catch (Exception ex) {
				throw ex;
			}
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception ex) {
				throw ex;
			}
		}
		return responseProp;
	}

    /**
     * Extracts the next payment amount and currency from the license reply. It expects a success
     * result at the top level and again in the first licensedetails entry, whose nested
     * licensedetails object holds next_payment_amount and currency. The currency code is mapped
     * through STORE_CURRENCY, so an amount of 10 comes back as 10, a space, and the mapped value.
     * null is returned when no reply came back, when the top-level result is not success, or when
     * parsing throws, and getUserRecurringAmount then falls back to the local cost.
     */
    public static String getUserCost(ZDBRequest req) throws Exception {
        JSONObject userLicense = getUserLicenseDetails(req);
        String nextPaymentAmount = "";
        String currency = "";
        String result;
        if (userLicense == null) {
            return null;
        } else {
            JSONObject jsonResp;
            try {
                result = (String)userLicense.get("result");
                if (!result.equals("success")) {
                    logger.log(Level.INFO, "ZDBStoreActions.getUserCost result failure : ", userLicense.toString());
                    return null;
                } else {
                    jsonResp = (JSONObject)userLicense.getJSONArray("licensedetails").get(0);
                    result = (String)jsonResp.get("result");
                    if (result.equals("success")) {
                        jsonResp = jsonResp.getJSONObject("licensedetails");
                        nextPaymentAmount = jsonResp.getString("next_payment_amount");
                        currency = jsonResp.getString("currency");
                    }
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "ZDBStoreActions.getUserCost Exception ", ex);
                return null;
            }
            return nextPaymentAmount + " " + ZDBPricingConstants.STORE_CURRENCY.get(currency);
        }
    }

    /**
     * Queries the store for the user's license under the service id from global settings, with
     * discount and card info set to false. The request is a serviceorgs array holding one entry
     * with the user and organisation ids, URL-encoded as the JSONString parameter. Every exception
     * is logged and turned into null, so callers see null for both transport and parse failures.
     */
    public static JSONObject getUserLicenseDetails(ZDBRequest req) throws Exception {
        JSONObject userLicense = new JSONObject();

        try {
            JSONObject userInfo = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            userInfo.put("zuid", req.getZUID() + "");
            userInfo.put("discountInfo", "false");
            userInfo.put("cardInfo", "false");
            userInfo.put("serviceid", ZDBGlobalSettings.get("store.zr.service.id"));
            userInfo.put("zsoid", ZDBServiceOrgAPI.getIfZsoIdExist(req.getZUID()) + "");
            jsonArray.put(userInfo);
            userInfo = new JSONObject();
            userInfo.put("serviceorgs", jsonArray);
            logger.log(Level.INFO, "ZDBStoreActions.getUserLicenseDetails : userInfo {0}", new Object[]{userInfo});
            String reqUrl = ZDBPricingConstants.STORE_USER_LICENSE_URL;
            String params = "JSONString=" + URLEncoder.encode(userInfo.toString(), "UTF-8");
            userLicense = getUserLicenseDetailsFromStore(reqUrl, params, req);
            logger.log(Level.INFO, "ZDBStoreActions.getUserLicenseDetails : userLicense {0}", new Object[]{userLicense});
            return userLicense;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "ZDBStoreActions.getUserLicenseDetails Exception ", ex);
            return null;
        }
    }

	/**
	 * Sends the signed params as a GET query string and parses the whole response body as one JSON
	 * object. JSON parse errors and ZDBExceptions yield null; other exceptions, such as I/O
	 * failures, propagate to the caller. The reader is closed in every case, and a failure while
	 * closing is only logged.
	 */
	private static JSONObject getUserLicenseDetailsFromStore(String connectUrl, String params, ZDBRequest req) throws Exception {
		String reqUrl = connectUrl + "?" + addGeneralParams(connectUrl, params);
		BufferedReader in = null;
		JSONObject userLicense = null;
		try {
			URL url = new URL(reqUrl);
			HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
			urlCon.setRequestMethod("GET");
			urlCon.setDoInput(true);
			urlCon.setDoOutput(true);
			urlCon.setRequestProperty("Content-Type", "application/json");

			if (req instanceof ZDBRequestHttpImpl) {
				String remoteIp = ((ZDBRequestHttpImpl) req).request.getHeader("REMOTE_USER_IP");
				if (remoteIp != null) {
					urlCon.setRequestProperty("REMOTE_USER_IP", remoteIp);
				} else {
					urlCon.setRequestProperty("REMOTE_USER_IP",((ZDBRequestHttpImpl) req).request.getRemoteAddr());
				}
			}

			in = new BufferedReader(new InputStreamReader(urlCon.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			int c;
			// Reads one character at a time until end of stream, so a multi-line JSON body is kept
			// whole, unlike connectStores, which reads one line.
			while ((c = in.read()) >= 0) {
				sb.append((char) c);
			}
			String resp = sb.toString();
			userLicense = new JSONObject(resp);
		} catch (JSONException ex) {
			logger.log(Level.SEVERE, "ZDBStoreActions.getUserLicenseDetailsFromStore JSONException : ", ex);
			return null;
		} catch (ZDBException zdex) {
			logger.log(Level.SEVERE, "ZDBStoreActions.getUserLicenseDetailsFromStore Exception : ", zdex);
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "ZDBStoreActions.getUserLicenseDetailsFromStore Exception while closing Reader : ", ex);
			}
		}
		return userLicense;
	}

	/**
	 * Appends iscsignature, computed by SecurityUtil.sign over the endpoint URL alone, not over
	 * the params; both direct store calls go through this.
	 */
	private static String addGeneralParams(String connectUrl, String params) throws Exception {
		return params + "&iscsignature=" + SecurityUtil.sign(connectUrl);
	}

	/**
	 * Turns requested add-ons, given as rows [add-on id, add-on plan id, quantity], into store
	 * cart rows [add-on plan id, quantity, action] by comparing them with what the user already
	 * holds. The existing quantity is looked up by add-on plan id, and the action is set from the
	 * quantity first. For add-ons other than the connector add-on, the user's current plan under
	 * the same add-on id can override that action. A null or empty request gives an empty cart.
	 */
	private static ArrayList<Object[]> prepareAddOnCart(Long zuId, ArrayList<Object[]> userAddOns, ZDBRequest req) throws Exception {
		ArrayList<Object[]> userAddOnList = new ArrayList<Object[]>();
		if (userAddOns == null || userAddOns.isEmpty()) {
			return userAddOnList;
		}
		HashMap existingAddOnPlanIdMap = ZDBPaymentAPI.getUserAddOnPlanIdMap(zuId, req);
		HashMap existingAddOnIdMap = ZDBPaymentAPI.getUserAddOnIdMap(zuId, req);
		for (int i = 0; i < userAddOns.size(); i++) {
			Object[] userAddOn = (Object[]) userAddOns.get(i);
			long addOnId = (long) userAddOn[0];
			long addOnPlanId = (long) userAddOn[1];
			int quantity = (int) userAddOn[2];
			int existingQty = 0;
			if (existingAddOnPlanIdMap != null && existingAddOnPlanIdMap.containsKey(addOnPlanId)) {
				UserAddOnConfig addOnConfig = (UserAddOnConfig) existingAddOnPlanIdMap.get(addOnPlanId);
				existingQty = addOnConfig.quantity;
			}
			// Example with an existing quantity of 2: requesting 0 gives CANCEL, 1 gives
			// DOWNGRADE, 3 gives UPGRADE and 2 gives NOCHANGE. With nothing held, requesting 0
			// gives NOCHANGE.
			String action = quantity != existingQty && quantity == 0 ? "CANCEL" : (quantity < existingQty ? "DOWNGRADE"
					: (quantity > existingQty ? "UPGRADE" : "NOCHANGE"));
			if (addOnId != ZDBPaymentCache.getConnectorAddOnId()) {
				// An add-on the user already holds, requested with plan 0 or quantity 0, is
				// cancelled under its current add-on plan id.
				if (existingAddOnIdMap != null && existingAddOnIdMap.containsKey(addOnId) && (addOnPlanId == 0 || quantity == 0)) {
					UserAddOnConfig addOnConfig = (UserAddOnConfig) existingAddOnIdMap.get(addOnId);
					addOnPlanId = addOnConfig.addOnPlanId;
					action = "CANCEL";
				} else if (existingAddOnIdMap != null && existingAddOnIdMap.containsKey(addOnId) && addOnPlanId != 0 && quantity != existingQty) {
					UserAddOnConfig addOnConfig = (UserAddOnConfig) existingAddOnIdMap.get(addOnId);
					long oldAddOnPlanId = addOnConfig.addOnPlanId;
					if (oldAddOnPlanId != addOnPlanId) {
						Object[] addOnPayment = { oldAddOnPlanId, 0, "CANCEL" };
						userAddOnList.add(addOnPayment);
					}
					action = oldAddOnPlanId < addOnPlanId ? "UPGRADE" : (oldAddOnPlanId > addOnPlanId ? "DOWNGRADE" : action);
				}
			}
			// Only rows that are NOCHANGE with quantity 0 are dropped; a NOCHANGE row with a
			// positive quantity stays in the cart.
			if (!action.equals("NOCHANGE") || quantity != 0) {
				Object[] addOnPayment = { addOnPlanId, quantity, action };
				userAddOnList.add(addOnPayment);
			}
		}
		return userAddOnList;
	}

	/**
	 * Endpoint of the store's change-details page, resolved like the other store URLs.
	 */
	public static String getStoreUrlChangeCardDetail() {
		if (ZDBGeneralUtil.isDevelopmentMode()) {
			return "";
		}
		return ZDBGeneralUtil.canGetPropFromConfiguration() ? "https://"
				+ ZDBGeneralUtil.getPropFromConfiguration("payments.external.domain")
				+ "/reseller/jsp/ChangeDetail.jsp" : ZDBGlobalSettings.get("store.change.card.info");
	}

	/**
	 * Builds the store URL for changing the saved card (MODE=changecard) on the user's existing
	 * profile and wraps it in the login URL. Unlike the purchase URLs, it ignores the payments
	 * flag and sends no plan, add-on or email parameters.
	 */
	public static String changePaymentDetails(long zuId, HttpServletRequest request) throws Exception {
		
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		String profileId = ZDBPaymentAPI.getUserProfileId(zuId, req);

		logger.log(Level.INFO, "storeURL : {0}", getStoreUrlChangeCardDetail());
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		StringBuilder storeURL = new StringBuilder(getStoreUrlChangeCardDetail());
		Long serviceId = ZOHO_REPORTS_SERVICE_ID;
		try {
			ZDBDomainMap dm = ZDBDomainAPI.getDomainMapFromZAID(ZDBZIDUtil.getIamUser(zuId).getZaid());//needed for plugin domain
			if(dm.isPluginDomain()) {
				serviceId = SNOW_PLUGIN_SERVICE_ID;
			}
		} catch (Exception e) {
			Logger.getLogger(ZDBStoreActions.class.getName()).log(Level.INFO, "Error while getting plugin domain map");
		}
		storeURL.append("?");
		storeURL.append("&PROFILEID=").append(profileId);
		storeURL.append("&SERVICEID=").append(String.valueOf(serviceId));
		storeURL.append("&CUSTOMID=").append(String.valueOf(zsoId));
		storeURL.append("&MODE=changecard");
		storeURL.append("&frameorigin=").append(req.getServerURL());
		storeURL.append("&REDIRECTURL=").append(
		URIUtil.encodeWithinQuery(URLUtil.getDBServiceURL(request) + req.getReportsContextName() + "/ZDBPricing.cc?SHOWPAGE=CurrentPlanDetails&STRUCT=true&ZDBACTION=USERPLANDETAILS", "UTF-8"));
		storeURL.append("&CONTENT_TYPE=KeyValuePair");
		logger.log(Level.INFO, "url to storeURL : {0}", storeURL);
		return getSSTicketURL(storeURL.toString());
	}

	/**
	 * Applies store notices of successful recurring charges. For each profile, one transaction
	 * writes the next billing date from NPDATE, flags the plan cache and adds an audit entry. A
	 * failure for one profile is logged as PAYMENT_SUCCESS_RECURRING_INQUIRY_FAILED and the loop
	 * moves on. A missing or non-numeric SSID, or a failed user lookup, throws outside the try and
	 * stops the remaining profiles.
	 */
	public static void processRecurringPaymentSuccess(ArrayList<Properties> profilesList, ZDBRequest req)
			throws Exception {
		for (Properties userProfileProperties : profilesList) {
			final String userProfileId = userProfileProperties.getProperty("ZP_RS_PROFILE");
			// SSID is parsed as a long and resolved to the user id before anything else for this
			// profile.
			final Long zuId = ZDBServiceOrgAPI.getAndValidateZuid(Long.parseLong(userProfileProperties.getProperty("SSID")));
			final String npDate = userProfileProperties.getProperty("NPDATE");
			try {
				// The plan id is read before the transaction and captured by the callback along
				// with the other locals, which is why they must be final or effectively final.
				long planId = ZDBPaymentAPI.getUserPlanId(zuId, req);
				ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
					@Override
					public boolean executeCode(Object callBackData) throws Exception {
						String nextPaymentDate = ZDBPaymentUtil.getDateString(npDate);
						String updateNPDateQry = SQLQueryAPI.getSQLString("ZDBUpdateUserPlanNextBillingDate",
								new Object[][] { { "NEXTBILLDATE", nextPaymentDate }, { "ZUID", zuId } });
						Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
						SQLQueryAPI.executeUpdate(updateNPDateQry, new RptSQLAdapter(zsoId.toString()));
						ZDBPaymentCache.setPlanConfigModified(zuId);
						ZDBPaymentAPI.userPlanChangeAudit(
								Long.valueOf(planId), userProfileId, true, false, "Recurring payment success", zuId);
						return true;
					}
				}, null);
			} catch (Exception e) {
				ZDBException zdx = new ZDBException(PAYMENT_SUCCESS_RECURRING_INQUIRY_FAILED,
						new Object[] { zuId, npDate }, e);
				RequestLogUtil.logException(req, zdx, true);
			}
		}
	}

	/**
	 * Records failed recurring charges: only an audit entry with the retry date is written, and
	 * the plan is left unchanged. Per-profile error handling matches
	 * processRecurringPaymentSuccess.
	 */
	public static void processRecurringPaymentFailure(ArrayList<Properties> profilesList, ZDBRequest req)
			throws Exception {
		for (Properties userProfileProperties : profilesList) {
			final String userProfileId = userProfileProperties.getProperty("ZP_RS_PROFILE");
			final Long zuId = ZDBServiceOrgAPI.getAndValidateZuid(Long.parseLong(userProfileProperties.getProperty("SSID")));
			final String retryDate = userProfileProperties.getProperty("RETRY_DATE");
			try {
				long planId = ZDBPaymentAPI.getUserPlanId(zuId, req);
				ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
					@Override
					public boolean executeCode(Object callBackData) throws Exception {
						ZDBPaymentAPI.userPlanChangeAudit(Long.valueOf(planId), userProfileId, true, false,
						"Recurring payment failure, retry date set to : " + retryDate, zuId);
						return true;
					}
				}, null);
			} catch (Exception e) {
				ZDBException zdx = new ZDBException(PAYMENT_FAILURE_I_RECURRING_INQUIRY_FAILED,
						new Object[] { zuId, retryDate }, e);
				RequestLogUtil.logException(req, zdx, true);
			}
		}
	}

	/**
	 * Handles a successful retried charge like a recurring success: it stores the next billing
	 * date from NPDATE, flags the cache, and audits the retry number and paid date.
	 */
	public static void processRetryPaymentSuccess(ArrayList<Properties> profilesList, ZDBRequest req) throws Exception {
		for (Properties userProfileProperties : profilesList) {
			final String userProfileId = userProfileProperties.getProperty("ZP_RS_PROFILE");
			final Long zuId = ZDBServiceOrgAPI.getAndValidateZuid(Long.parseLong(userProfileProperties.getProperty("SSID")));
			final String retryNo = userProfileProperties.getProperty("RETRY_NO");
			final String paidDate = userProfileProperties.getProperty("PAID_DATE");
			final String npDate = userProfileProperties.getProperty("NPDATE");
			try {
				long planId = ZDBPaymentAPI.getUserPlanId(zuId, req);
				ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
					@Override
					public boolean executeCode(Object callBackData) throws Exception {
						String nextPaymentDate = ZDBPaymentUtil.getDateString(npDate);
						String updateNPDateQry = SQLQueryAPI.getSQLString("ZDBUpdateUserPlanNextBillingDate",
						new Object[][] { { "NEXTBILLDATE", nextPaymentDate }, { "ZUID", zuId } });
						Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
						SQLQueryAPI.executeUpdate(updateNPDateQry, new RptSQLAdapter(zsoId.toString()));
						ZDBPaymentCache.setPlanConfigModified(zuId);
						ZDBPaymentAPI.userPlanChangeAudit(Long.valueOf(planId), userProfileId, true, false,
						"Retry payment success on the retry no : " + retryNo + "Paid On : " + paidDate, zuId);
						return true;
					}
				}, null);
			} catch (Exception e) {
				ZDBException zdx = new ZDBException(RETRY_PAYMENT_SUCCESS_RECURRING_INQUIRY_FAILED,
						new Object[] { zuId, retryNo, paidDate, npDate }, e);
				RequestLogUtil.logException(req, zdx, true);
			}
		}
	}

	/**
	 * Records a failed retry in the audit trail only, with the retry number and next retry date;
	 * errors are logged per profile as in the other handlers.
	 */
	public static void processRetryPaymentFailure(ArrayList<Properties> profilesList, ZDBRequest req) throws Exception {
		for (Properties userProfileProperties : profilesList) {
			final String userProfileId = userProfileProperties.getProperty("ZP_RS_PROFILE");
			final Long zuId = ZDBServiceOrgAPI.getAndValidateZuid(Long.parseLong(userProfileProperties.getProperty("SSID")));
			final String retryNo = userProfileProperties.getProperty("RETRY_NO");
			final String retryDate = userProfileProperties.getProperty("RETRY_DATE");
			try {
				long planId = ZDBPaymentAPI.getUserPlanId(zuId, req);
				ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
					@Override
					public boolean executeCode(Object callBackData) throws Exception {
						ZDBPaymentAPI.userPlanChangeAudit(Long.valueOf(planId), userProfileId, true, false,
						"Retry payment failed, Retry no : " + retryNo + "and Retry date set to : " + retryDate, zuId);
						return true;
					}
				}, null);
			} catch (Exception e) {
				ZDBException zdx = new ZDBException(RETRY_PAYMENT_FAILURE_RECURRING_INQUIRY_FAILED,
						new Object[] { zuId, retryNo, retryDate }, e);
				RequestLogUtil.logException(req, zdx, true);
			}
		}
	}

	/**
	 * Downgrades each listed profile's user to the free edition. In one transaction per profile it
	 * also resets the downgrade summary visibility and flags the plan cache. The downgrade runs
	 * with a request from getDummyRequest rather than the caller's req, which is used only to log
	 * failures.
	 */
	public static void processPaymentFailure(ArrayList<Properties> profilesList, ZDBRequest req) throws Exception {
		for (Properties userProfileProperties : profilesList) {
			final String userProfileId = userProfileProperties.getProperty("ZP_RS_PROFILE");
			final Long zuId = ZDBServiceOrgAPI.getAndValidateZuid(Long.parseLong(userProfileProperties.getProperty("SSID")));
			try {
				// The four slots hold a description, the profile id and two empty strings, the
				// same layout MSPTrialPlanForUser fills with name, id and expiry date.
				Object[] profile = new Object[4];
				profile[0] = "Retry payment failed, downgrading to free edition";
				profile[1] = userProfileId;
				ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
					@Override
					public boolean executeCode(Object callBackData) throws Exception {
						profile[2] = "";
						profile[3] = "";
						ZDBRequest req = ZDBPaymentUtil.getDummyRequest();
						ZDBPaymentAPI.downgradeToFreeEdition(profile, false, req, zuId);
						ZDBPaymentAPI.resetDwngrdSmryVisibility(zuId, true);
						ZDBPaymentCache.setPlanConfigModified(zuId);
						return true;
					}
				}, null);
			} catch (Exception e) {
				ZDBException zdx = new ZDBException(CANCEL_ACCOUNT_RECURRING_INQUIRY_FAILED, new Object[] { zuId }, e);
				RequestLogUtil.logException(req, zdx, true);
			}
		}
	}

	/**
	 * Local gate for promo codes: the code must be non-empty, at most 12 characters, with a pay
	 * term of 3 or more. For example, SAVE10 with pay term 3 passes, the same code with pay term 2
	 * fails, and any 13-character code fails. targetPlanId is not consulted.
	 */
	public static boolean validatePromoCode(String promoCode, long targetPlanId, int targetPayTerm) throws Exception{
		if (promoCode != null && !promoCode.equals("") && promoCode.length() <= 12 && targetPayTerm >= 3) { //please make sure there is no limit change in promocode
			return true;
		}
		return false;
	}

	/**
	 * Enables the trial on the new store flow; when extending, the SDP integration is activated first.
	 */
	public static void setTrialForNewStore(Long zuId, Long trialPlan, Boolean isExtendTrial, ZDBRequest req) {
		try {
			// A null isExtendTrial throws on unboxing and, like every failure in this method, is
			// only logged.
			if(isExtendTrial) {
				// The current sdp status is read only for the log line; the entry is then set to 1
				// whatever its value.
				int integServiceSts = ZDBPaymentCache.getUserPlanLimits(zuId, req).getZServiceStatus("sdp");
				logger.log(Level.INFO, "ZServise initial status for ZUID {0}, Integ service {1} : {2}", new Object[] {zuId, "sdp", integServiceSts});
				// The sdp entry is written before the trial is requested; if trialPlanForUser then
				// fails, this method does not undo it.
				ZDBPackageAccessUtil.invokeInNewTransaction( (callback) -> {
					ZServiceIntegUtil.addZServiceEntry(zuId, "sdp", 1, null);
					logger.log(Level.INFO, "ZServise status changed for ZUID {0}, Integ service {1} : {2}", new Object[] {zuId, "sdp", 1});
					return true;
				}, null );
			}
			// trialPlanForUser skips users already in a trial or on a paid plan, so for them only
			// the sdp change above takes effect.
			trialPlanForUser(zuId, trialPlan, req, false);
		} catch (Exception e) {
			// Every failure ends here with an INFO log, so callers get neither an exception nor a
			// return value to detect it.
			logger.info("Trial extension failed. ZUID ::  " + zuId + ", TRIALPLAN :: " + trialPlan + ", ISEXTEND :: " + isExtendTrial);
		}
	}

}
