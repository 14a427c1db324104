/*
 * Serves the license settings pages: one method puts the current license on the request for the
 * summary view, and the other runs the requested license or form action and writes the reply
 * straight to the response. License actions call into ZROPLicenseUtil and ZROPLicense, then read
 * back details that the util leaves on the request under LICDETAILS. GETEDITION previews an
 * uploaded license without applying it, except for the AMS path, and its temporary file is deleted
 * in a finally block. The form actions post JSON to an external form endpoint and reply with a
 * plain status word.
 */
package com.adventnet.zoho.db.onpremise.payments;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.license.ControllerLicenseManager;
import com.adventnet.zoho.db.onpremise.distributedserver.license.MultiAppLicenseManager;
import com.adventnet.zoho.db.onpremise.ha.OPHAUtil;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseConstants.Edition;
import com.adventnet.zoho.db.onpremise.qa.ZROPInitialSetup;
import com.adventnet.zoho.db.onpremise.settings.ZROPSettingsHandler;
import com.adventnet.zoho.db.onpremise.settings.ZROPTrashDBUtil;
import com.adventnet.zoho.db.onpremise.tools.ZROPSupportUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.mickeyclient.action.ActionForward;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.connector.TargetURL;
import com.zoho.reports.connector.TargetURL.Method;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZROPLicenseController extends TxnViewController {

	private static Logger logger = Logger.getLogger(ZROPLicenseController.class.getName());

	/**
	 * ZDBACTION is required here as well. Only LICENSESUMMARY puts the ZROPLicense singleton under
	 * the LicenseObject attribute, and any other value leaves the request unchanged.
	 */
	@Override
	public void updateViewModel(ViewContext ctx) throws Exception {
		ZDBRequest req = new ZDBRequestHttpImpl(ctx.getRequest());
		HttpServletRequest request = ctx.getRequest();

		String zdbAction = req.getRequiredParam("ZDBACTION");
		if ("LICENSESUMMARY".equals(zdbAction)) {
			request.setAttribute("LicenseObject", ZROPLicense.getInstance());
		}

	}

	/**
	 * Always returns null, because every branch prints its result to the response writer itself.
	 * REGISTERLICENSE is checked in its own if, and DOWNGRADE starts a separate if/else-if chain,
	 * so each action value matches at most one branch.
	 */
	public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {

		ZDBRequest req = new ZDBRequestHttpImpl(viewCtx.getRequest());
		// The role value from the identity service decides below whether
		// ZROPLicenseUtil.checkAndThrowPreCheck runs: it is skipped only when the role equals 5.
		User user = IAMProxy.getInstance().getUserAPI().getUser(req.getEmailId());
		int Role = user.getUserRole();
		
		String action = req.getRequiredParam("ZDBACTION");

		long zuId = ZDBSecurityAPI.getZUID();
		response.setContentType("text/json");
		I18NMap i18n = I18NAPI.get(req);
		
		ZAActivityLogInfo activityLogInfo = null;

		if (req.getAttribute("ACTIVITYLOGINFOOBJ") != null) {
			activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
		}
		if ("REGISTERLICENSE".equals(action)) {
			try {
				long startTime = System.currentTimeMillis();
				if(Role != 5){
					ZROPLicenseUtil.checkAndThrowPreCheck();					
				}
				// registerLicense must run first, because it sets the LICDETAILS attribute that is
				// read and extended a few lines below. Build info logging, the feedback task and
				// pushing the license files to the standby run only if registration did not throw.
				ZROPLicenseUtil.registerLicense(request, zuId);
				ZROPSupportUtil.insertBuildInfoToLogs();
				ZROPInitialSetup.addFeedBackFormPopuptask();
				OPHAUtil.pushLicenseFilesToStandby();
				JSONObject toReturn = (JSONObject) request.getAttribute("LICDETAILS");
				toReturn.put("message", "zrop.register.license.js.success").put("status", "success");
				toReturn.put("IS_TRIAL_OR_EXTENDED", APIFactoryProvider.getZRGeneralUtil().isLicenseTrialOrExtended());
				toReturn.put("ACTION", action);
				long endTime = System.currentTimeMillis();
				logger.log(Level.INFO, "[UIS-DEBUG]: Action:registerlicense "+" End time: {0}, Time taken: {1}ms", new Object[]{endTime,endTime - startTime});
				response.getWriter().print(toReturn);
			} catch (ZROPLicenseException licException) {
				// A failed registration is marked so that the activity log does not record it, and
				// the client gets a localized error message.
				if (activityLogInfo != null) {
					activityLogInfo.setSkipLogging(true);
				}
				response.getWriter().print(new JSONObject().put("message", i18n.g(licException.getReason().getMessage())).put("status", "error"));
			}
		}

		if ("DOWNGRADE".equals(action)) {
			try {
				if(Role != 5){
					ZROPLicenseUtil.checkAndThrowPreCheck();					
				}
				JSONObject json = ZROPLicenseUtil.downgrade(request);
				json.put("status", "success");
				boolean isThereTrashDb = ZROPTrashDBUtil.canShowTrashDBs(req);
				// VIOLATEDCATEGS is an empty string when the license after the downgrade is not
				// violated.
				json.put("VIOLATEDCATEGS",ZROPLicense.getInstance().isLicenseViolated() ? ZROPLicense.getInstance().getViolatedCategs() : "");
				JSONObject toReturn = (JSONObject) request.getAttribute("LICDETAILS");
				// Trash database management takes priority as the redirect target when there are
				// trashed databases to show. Otherwise the client goes to the license tab.
				json.put("redirectTo", isThereTrashDb ? "/ZROPSettingsNew.cc#trashdbmanagement" : "/ZROPSettingsNew.cc#licencetab");
				toReturn.put("message", "zrop.register.license.js.success").put("status", "success");
				// Only the edition and connector keys are copied from LICDETAILS into the reply.
				// The message and status set on that object are not sent.
				json.put("NEWEDITION", toReturn.get("NEWEDITION"));
				json.put("OLDEDITION", toReturn.get("OLDEDITION"));
				json.put("ALLOWEDCONNECTORS", toReturn.get("ALLOWEDCONNECTORS"));
				response.getWriter().print(json);
			} catch (ZROPLicenseException licException) {
				licException.printStackTrace();
				response.getWriter().print(new JSONObject().put("message", i18n.g(licException.getReason().getMessage())).put("status", "error"));
			}
		} else if ("GETEDITION".equals(action)) {
			JSONObject json = new JSONObject();
			long startTime = System.currentTimeMillis();
			try {
				// Licenses can only be previewed on the primary app node. The catch below turns
				// this case into a message that carries the primary node's URL.
				if(!PCAppDistribution.INSTANCE().isPrimaryApp()) {
					throw new ZROPLicenseException(ZROPLicenseConstants.ZROPReason.CHILD_SERVER_NOT_ALLOWED);
				}
				if(Role != 5){
					ZROPLicenseUtil.checkAndThrowPreCheck();					
				}
				// If isFreeUpgrade is true, the bundled free personal license is copied to the
				// temp path. Otherwise the uploaded file is written there, and either way the rest
				// of the branch reads only the temp file.
				if (request.getParameter("isFreeUpgrade") != null &&  Boolean.parseBoolean(request.getParameter("isFreeUpgrade"))) {
					ZDBFileUtil.writeFile(ZDBFileUtil.createNewFile(ZROPLicenseConstants.FREE_PERSONAL_LICENSE_FILE_PATH), ZDBFileUtil.createNewFile(ZROPLicenseConstants.TEMP_LICENSE_FILE_PATH));
				} else {
					ZDBFileUtil.writeFileFromReq(request, ZROPLicenseConstants.TEMP_LICENSE_FILE_PATH);
				}

				Map<String, String> licProperties = ZROPLicenseUtil.getProperties(ZROPLicenseConstants.TEMP_LICENSE_FILE_PATH);
				Edition newEdition = ZROPLicenseConstants.Edition.valueOf(licProperties.get("EDITION"));

				// AMS licenses: if neither the installed nor the new license is perpetual, the
				// upload is rejected. If only the installed one is perpetual, the new license is
				// registered at once and the method returns AMS_UPGRADE, and finally still deletes
				// the temp file. If the new license is perpetual, the normal preview continues.
				if (licProperties.get("IS_AMS").equals("true")) {
					if (!ZROPLicense.getInstance().isPerpetualLicense() && !licProperties.get("IS_PERPETUAL").equals("true")) {
						json.put("status", "error");
						throw new ZROPLicenseException(ZROPLicenseConstants.ZROPReason.AMS_NOT_OVER_PERPETUAL);
					} else if (!licProperties.get("IS_PERPETUAL").equals("true") && ZROPLicense.getInstance().isPerpetualLicense()) {
						ZROPLicenseUtil.registerLicense(ZROPLicenseConstants.TEMP_LICENSE_FILE_PATH, request);
						json.put("status", "success");
						json.put("AMS_UPGRADE", true);
						response.getWriter().print(json);
						return null;
					}
				}

				json.put("NEWEDITION", newEdition.name());
				// Connectors matter only on APLUS builds: Personal uses the fixed personal key
				// list, and other editions use the license's ALLOWEDCONNECTORS. Non-APLUS builds
				// get an empty string.
				String allowedCons = ZDBUtil.IS_APLUS_BUILD ? (newEdition.equals(Edition.Personal) ? String.join(",", ZROPLicenseUtil.PERSONAL_EDITION_CONNECTORS_KEYS) : licProperties.get("ALLOWEDCONNECTORS")) : "";

				json.put("IS_AMS", licProperties.get("IS_AMS"));
				Properties oldLicProperties = ZROPLicense.getInstance().getOldLicenseProperties();
				boolean IsRequestFromExpiryPage = request != null && request.getParameter("ZDBACTION") != null  && request.getParameter("ZDBACTION").equals("DOWNGRADE");

				// When the installed license has expired, the old edition comes from the saved
				// oldEdition property, or falls back to Professional if no old properties exist.
				// Otherwise the current edition is used.
				Edition oldEdition = ZROPLicense.getInstance().isLicenseExpired() ? (oldLicProperties != null ? Edition.valueOf(oldLicProperties.getProperty("oldEdition")) : Edition.Professional) : ZROPLicense.getInstance().getEdition();

				json.put("OLDEDITION", oldEdition.name());
				json.put("isDelAvailable", false);
				// The list of databases to delete is built only for APLUS downgrades to an edition
				// other than Professional or Enterprise. It is attached only when its lookup
				// succeeded and either the full or the partial delete list is non-empty.
				if (ZDBUtil.IS_APLUS_BUILD && !newEdition.equals(Edition.Professional) && !newEdition.equals(Edition.Enterprise) && ZROPLicenseUtil.isItADowngrade(oldEdition, newEdition)) {
					JSONObject dbList = ZROPSettingsHandler.getInstance().getListToBeDeletedDBS(allowedCons, newEdition.name(), req);
					if (dbList.get("dbListStatus").equals("success") && (!((JSONArray) dbList.get("DBLIST")).isEmpty() || !((JSONArray) dbList.get("PARTIALDELDBLIST")).isEmpty())) {
						json.put("deleteDBList", dbList);
						json.put("isDelAvailable", true);
					}

				}
				json.put("ACTION", action);
				json.put("isUpgrade", !ZROPLicenseUtil.isItADowngrade(oldEdition, newEdition));
				json.put("isMultiServerViolated", ZROPLicense.getInstance().isMultiServerViolated(licProperties));
				if (newEdition.equals(Edition.Enterprise)) {
					// Integer.parseInt throws if UP_ADD_APPSERVER_COUNT is missing or not numeric,
					// and this exception is not caught here.
					json.put("isMultiServerEnabled", Integer.parseInt(licProperties.get("UP_ADD_APPSERVER_COUNT")) > 0);
				}
				// Any of the three violation checks sends app server details. In that case
				// isDelAvailable is true only when the new license's multi-server check itself is
				// violated.
				if (ZROPLicense.getInstance().isMultiServerViolated(licProperties) || MultiAppLicenseManager.getInstance().isLicenseViolated() || ControllerLicenseManager.getInstance().isLicenseViolated()) {
					json.put("appServerdetails", ZROPLicenseUtil.getAPPServerDetailsJSON(licProperties));
					json.put("isDelAvailable", ZROPLicense.getInstance().isMultiServerViolated(licProperties));
				} else if (newEdition.equals(Edition.Enterprise)) {
					JSONObject appServer = new JSONObject();
					// Moving to Enterprise without a violation is always reported as an upgrade,
					// even if isItADowngrade said otherwise above.
					json.put("isUpgrade", true);
					json.put("appServerdetails", ZROPLicenseUtil.getAPPServerDetailsJSON(licProperties));
				} else {
					// Moving off Enterprise: capacities scale with the allowed node count, so 3
					// nodes give appServerCapacity 1500 and cstoreCapacity 6.
					if (oldEdition.equals(Edition.Enterprise)) {
						JSONObject appServer = new JSONObject();
						appServer.put("appServerAllowed", MultiAppLicenseManager.getInstance().getAllowedNodesCount());
						int existingASCount = MultiAppLicenseManager.getInstance().getAllowedNodesCount();
						if (ZROPLicense.getInstance().isLicenseExpired()) {
							// An expired license reports the last recorded app server allowance
							// instead of the current node count.
							existingASCount = LicenseMappingManager.getInstance().getLastAppserverAllowedCount();
						}
						appServer.put("existingASAllowed", existingASCount);
						appServer.put("appServerCapacity", 500 * MultiAppLicenseManager.getInstance().getAllowedNodesCount());
						appServer.put("cstoreCapacity", 2 * MultiAppLicenseManager.getInstance().getAllowedNodesCount());

						json.put("appServerdetails", appServer);
						json.put("isDelAvailable", true);
					}
				}

				JSONArray allowedConnectors = new JSONArray();
				// Each comma-separated connector becomes an object with one key. An empty
				// allowedCons still gives one entry, because "".split(",") returns one empty
				// string.
				Arrays.stream(allowedCons.split(",")).map(con -> new JSONObject().put("allowedConnector", con)).forEach(allowedConnectors::put);

				json.put("ALLOWEDCONNECTORS", allowedConnectors);
				json.put("IS_PERPETUAL_LIC", ZROPLicense.getInstance().isPerpetualLicense());
				json.put("role",Role);
				json.put("status", "success");
				response.getWriter().print(json);
			} catch (ZROPLicenseException licException) {
				// These two AMS reasons take the support mail id as a format argument, and the
				// child-server reason takes the localized menu label and the primary node's https
				// host:port. Any fields already added to json, such as NEWEDITION, are sent along
				// with the message.
				if (licException.getReason().equals(ZROPLicenseConstants.ZROPReason.AMS_NOT_OVER_PERPETUAL) || licException.getReason().equals(ZROPLicenseConstants.ZROPReason.EDITION_DIFFERS_AMS)) {
					response.getWriter().print(json.put("message", i18n.f(licException.getReason().getMessage(), new Object[] { ZADomainAPI.getSupportMailId(req) })).put("status", "error"));
					return null;
				} else if (licException.getReason().equals(ZROPLicenseConstants.ZROPReason.CHILD_SERVER_NOT_ALLOWED)) {
					String primaryHost = PCAppDistribution.INSTANCE().getPrimaryAppNode().getServerEntity().getHost();
					Integer primaryPort = PCAppDistribution.INSTANCE().getPrimaryAppNode().getNodeConnDetails().getPort();
					String url = "https://"+primaryHost+":"+primaryPort;
					response.getWriter().print(json.put("message", i18n.f(licException.getReason().getMessage(),new Object[]{i18n.g("zrop.settings.option.js.licensemgmt"),url})).put("status", "error"));			
					return null;
				}

				else {
					response.getWriter().print(json.put("message", i18n.g(licException.getReason().getMessage())).put("status", "error"));
				}
			} finally {

				// Runs on every exit, including the early returns and exceptions that are not
				// caught, so no temp license outlives the request.
				ZDBFileUtil.deleteFile(ZROPLicenseConstants.TEMP_LICENSE_FILE_PATH);

			}
		} else if("SAVEONBOARDDATA".equals(action)) {
			String urlStr;
			if(ZDBUtil.IS_APLUS_BUILD) {
				urlStr = "https://creator.zoho.in/publishapi/v2.1/exampleaccount/analytics-plus/form/Analytics_Plus_Onboarding_Form?privatelink=ONBOARDING_FORM_PRIVATE_LINK";
			} else {
				urlStr = "https://creator.zoho.in/publishapi/v2.1/exampleaccount/products-get-quote-forms-details/form/ZAOP_Onboarding_Form?privatelink=ZAOP_ONBOARDING_FORM_PRIVATE_LINK";
			}
			JSONObject onboarddata = new JSONObject();
			// Time slots arrive as "hh:mm a / dd MMMM, yyyy" and are re-rendered as "dd-MMMM-yyyy
			// HH:mm:ss", so "03:30 PM" becomes "15:30:00". A slot that cannot be parsed throws
			// ParseException out of this method.
			DateFormat formDF = new SimpleDateFormat("hh:mm a / dd MMMM, yyyy");
			DateFormat creatorDF = new SimpleDateFormat("dd-MMMM-yyyy HH:mm:ss");
			onboarddata.put("scriptembed",true);
			onboarddata.put("Country",Locale.getDefault().getDisplayCountry());
			onboarddata.put("Email", req.getParameter("EMAILID"));
			onboarddata.put("Availability", creatorDF.format(formDF.parse(req.getParameter("TIMESLOT"))));
			// Phone number and alternate slot are optional and are sent only when non-empty.
			if(!req.getParam("PHONENO","").isEmpty()) {
				onboarddata.put("Phone_Number", req.getParameter("PHONENO"));
			}
			if(!req.getParam("ALTTIMESLOT","").isEmpty()) {
				onboarddata.put("Alternate_availability", creatorDF.format(formDF.parse(req.getParameter("ALTTIMESLOT"))));
			}

			TargetURL creatorUrl = new TargetURL(urlStr, Method.POST);
			JSONObject dataObj = new JSONObject();
			dataObj.put("data",onboarddata);
			creatorUrl.setRequestBody(dataObj.toString(),true);
			int updateStatus = creatorUrl.execute(true);
			// Only HTTP 200 counts as success. The response body is not inspected here.
			if(updateStatus==200) {
				response.getWriter().print("success");
			} else {
				response.getWriter().print("failure");
			}

		} else if("SAVECONSULTFORM".equals(action)) {

			TargetURL creatorUrl = new TargetURL("https://creator.zoho.in/publishapi/v2.1/exampleaccount/products-get-quote-forms-details/form/Zoho_Reports_Assist?privatelink=CONSULT_FORM_PRIVATE_LINK", Method.POST);
			JSONObject consultformdata = new JSONObject();
			consultformdata.put("scriptembed","true");
			consultformdata.put("Email", req.getParameter("EMAILID"));
			consultformdata.put("Best_time_to_contact", req.getParameter("BESTTIME")); 
			consultformdata.put("Phone_Number_with_country_code", req.getParameter("PHONENO")); 
			consultformdata.put("Your_requirements_in_brief", req.getParameter("COMMENT"));
			// The name is optional. The other consult fields are sent as given, even when null.
			if(!req.getParam("NAME","").isEmpty()) {
				consultformdata.put("Name", req.getParameter("NAME"));
			}
			JSONObject dataObj = new JSONObject();
			dataObj.put("data",consultformdata);
			creatorUrl.setRequestBody(dataObj.toString(),true);
			int updateStatus = creatorUrl.execute(true);
			if(updateStatus==200) {
				response.getWriter().print("success");
			} else {
				response.getWriter().print("failure");
			}

		} else if("SAVEONEONONEFORM".equals(action)) {

			// DATE must have at least three slash-separated parts, which are joined with hyphens,
			// so "a/b/c" becomes "a-b-c". Fewer parts throw ArrayIndexOutOfBoundsException, and
			// any parts after the third are dropped.
			String [] dateParts = req.getParameter("DATE").split("/");
			String date =  dateParts[0]+"-"+dateParts[1]+"-"+dateParts[2]; 
			TargetURL turl = new TargetURL("https://creator.zoho.in/publishapi/v2.1/exampleaccount/analytics-plus/form/ServiceNow_1_on_1_session?privatelink=ONE_ON_ONE_FORM_PRIVATE_LINK",Method.POST);
			JSONObject inputData = new JSONObject();
			inputData.put("Business_Email", req.getParameter("EMAILID"));
			inputData.put("Slots", req.getParameter("TIMESLOT"));
			inputData.put("Country", Locale.getDefault().getDisplayCountry());
			inputData.put("Date_field", date);
			if(!req.getParam("PHONENO","").isEmpty()) {
				inputData.put("Phone_Number", req.getParameter("PHONENO"));
			}
			if(!req.getParam("COMMENT","").isEmpty()) {
				inputData.put("Describe_your_needs", req.getParameter("COMMENT"));
			}
			inputData.put("Name", req.getParameter("NAME"));
			JSONObject dataObj = new JSONObject();
			dataObj.put("data",inputData);
			turl.setRequestBody(dataObj.toString(),true);
			int statusCode = turl.execute(true);
			String result = turl.getResponseAsString();
			// A body containing "3001" is reported with the localized slot-unavailable message,
			// whatever the status code. Any other result that is not a 200 returns failure.
			if(statusCode==200 && !result.contains("3001")) {
				response.getWriter().print("success");
			} else if(result.contains("3001")) {
				response.getWriter().print(i18n.g("zrop.license.js.oneonone.slot.unavailable"));
			} else {
				response.getWriter().print("failure");
			}
		}
		return null;

	}

}
