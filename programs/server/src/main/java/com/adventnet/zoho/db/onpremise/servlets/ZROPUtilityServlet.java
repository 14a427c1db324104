/*
 * Routes each request by its ZROP_ACTION parameter to one of several small utility actions: a
 * sample-data import, a session keep-alive, license and build details, IAM URL lookup, Quick Setup
 * OAuth credentials, and login-banner and default-credential settings. Replies are JSON for some
 * actions and Properties text for others. The static helpers keepSessionActive and
 * getSettingsOption can also be called outside the servlet flow. getSettingsOption builds a map of
 * settings tab names to fixed ordinals, based on the user's role, the license edition and feature
 * flags.
 */
package com.adventnet.zoho.db.onpremise.servlets;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.gallery.util.CommonsUtil;
import com.adventnet.zoho.db.importutil.ImportBackUpZipController;
import com.adventnet.zoho.db.login.ZDBLoginUtil;
import com.adventnet.zoho.db.onpremise.metrack.util.METrackUtil;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicense;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseConstants;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.onpremise.session.OneAuthUtil;
import com.adventnet.zoho.db.onpremise.settings.SettingsManager;
import com.adventnet.zoho.db.onpremise.settings.ZROPManageIntegUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPTrashDBUtil;
import com.adventnet.zoho.db.onpremise.util.OPTopBanner;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.useranalytics.ZRUserAnalyticsAPI;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.reports.agent.util.ZRAgentUtil;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ZROPUtilityServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(ZROPUtilityServlet.class.getName());
	private static final String STATUS = "status";
	private static final String MESSAGE = "message";
	private static final String SUCCESS = "success";
	/**
	 * Key names written into the getIAMURL Properties reply, each with "true" or "false" as its
	 * value.
	 */
	private static final String SDP_LICENSE_ENABLED = "sdp_license_status";
	private static final String SCP_LICENSE_ENABLED = "scp_license_status";
	/**
	 * Resolved once at class load from the server.dir system property, giving
	 * <server.dir>/conf/build_info.properties.
	 */
	private static String buildInfoFileName = System.getProperty("server.dir") + File.separator + "conf" + File.separator + "build_info.properties";
	/**
	 * Static, so it is shared by all requests: it starts at 0 and keeps the last build number
	 * parsed from the build info file.
	 */
	private static int aplusVersion = 0;

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String action = null;
		ZDBRequestHttpImpl req = null;
		req = new ZDBRequestHttpImpl(request);
		request.getRequestURI();
		// Only SAMPLEDEMODATA and the later branches compare case-insensitively; ISSESSIONVALID
		// and GETLICENSEDETAILS must match exactly in upper case.
		action = req.getRequiredParam("ZROP_ACTION");
		if (action.equalsIgnoreCase("SAMPLEDEMODATA")) {
			importSampleDataForZROP(request, response);
		} else if(action.equals("ISSESSIONVALID")) {
			response.getWriter().println(keepSessionActive(req.request));
		} else if (action.equals("GETLICENSEDETAILS")) {
			JSONObject licDetails = new JSONObject();
			licDetails.put("LICENSETYPE", ZROPLicense.getInstance().getLicenseType().toString());
			licDetails.put("EDITION", ZROPLicense.getInstance().getEdition().toString());
			licDetails.put("DAYS_LEFT", ZROPLicense.getInstance().getEvaluationDaysLeft());
			licDetails.put("IS_OP_OEM", ZDBUtil.IS_OP_OEM);
			licDetails.put("IS_APLUS_BUILD", ZDBUtil.IS_APLUS_BUILD);
			licDetails.put("IS_ZROP_BUILD", ZDBUtil.IS_ZROP_BUILD);
			// Short-circuit evaluation means that on OEM builds neither the banner setting nor the
			// connection check is consulted, and the flag is false.
			licDetails.put("IS_LOGIN_BANNER_ENABLED", !ZDBUtil.IS_OP_OEM && SettingsManager.getAdvSettingsManager().isLoginBannerEnabled() && ZROPUtil.checkConnection() );
			licDetails.put("HIDE_DEF_CRED", CommonsUtil.computeGracefully(ZDBUtil::getStatus, false));
			response.setContentType("text/json");
			response.getWriter().println(licDetails);
		} else if(action.equalsIgnoreCase("getIAMURL")) {
			try {
				String iam_url = ZDBUtil.getIAMServerPathFromRequest(req, request.isSecure());
				Properties iamProps = new Properties();
				iamProps.setProperty(STATUS, SUCCESS);
				iamProps.setProperty(MESSAGE, iam_url);
				
				// An optional SDP customer ID is only recorded; it does not change the reply.
				String sdpCustomerID = request.getParameter("SDP_CUSTOMER_ID");
				if(sdpCustomerID != null) {
					METrackUtil.addMETrackSDPMap(sdpCustomerID);
				}
				
				boolean isSDPLicenseEnabled = ZROPLicense.getInstance().isSDPSupported();
				iamProps.setProperty(SDP_LICENSE_ENABLED, String.valueOf(isSDPLicenseEnabled));

				boolean isSCPLicenseEnabled = ZROPLicense.getInstance().isSCPSupported();
				iamProps.setProperty(SCP_LICENSE_ENABLED, String.valueOf(isSCPLicenseEnabled));
				
				String userName = request.getParameter("EMAIL_ID");
				if (userName != null) {
					// The user name is resolved to a ZUID and back to that user's email IDs. Only
					// the first ID is returned, and only when at least one exists.
					String zuId  =  ZDBZIDUtil.getZUIDFromUserName(userName, true).toString();
					String[] emailIds = ZDBZIDUtil.getEmailIdsOfUserFromZUID(Long.parseLong(zuId));	
					if (emailIds!=null && emailIds.length>0) {
					String userEmailId = emailIds[0];
					iamProps.setProperty("userEmailId", userEmailId);
					}
				}

				LOGGER.info("DEBUG iamProps " + iamProps);
				// Properties.store writes a comment line and a timestamp line, followed by escaped
				// key=value pairs, for example status=success.
				iamProps.store(response.getWriter(), "");
			} catch (Exception ex) {
				// Any failure in this branch, including a user lookup error, reaches the container
				// as a bare ServletException.
				throw new ServletException();
			}
		} 
		else if(action.equalsIgnoreCase("getAPLUSVersion")) {
			try {
				Properties iamProps = new Properties();
				File file = new File(buildInfoFileName);
				LOGGER.log(Level.INFO, "ZROPUtilityServlet :: The prodinfo file "+ buildInfoFileName +"is exists ? " + file.exists());
				if(file.exists()){
					// If BUILDNUMBER is absent, getInstalledBuildNumber returns null and parseInt
					// throws. The catch block then turns this into a ServletException.
					aplusVersion = Integer.parseInt(getInstalledBuildNumber(buildInfoFileName));
				}
				// When the file does not exist, the previously stored static value is sent, which
				// is 0 until a file has been read.
				iamProps.setProperty("aplusVersion", aplusVersion + "");
				iamProps.store(response.getWriter(), "");
			} catch (Exception ex) {
				throw new ServletException();
			}
		} 
		else if(action.equalsIgnoreCase("getClientCredentialsForQSetup")) {
			try {
				Properties iamProps = new Properties();
				String sql = SQLQueryAPI.getSQLString("GetQSetupOAuthDetailsByProductName",new Object[][]{{"PRODUCT_NAME","QuickSetupOAuthCredential"}});
				// Column 0 of the first row is read as the client ID and column 1 as the secret.
				// When no row matches, nothing is written and the body is empty.
				Object[] resultArr = SQLQueryAPI.getFirstResultAsArray(sql, null);
				if(resultArr != null && resultArr.length > 0) {
					iamProps.setProperty("clientId", (String) resultArr[0]);
					iamProps.setProperty("clientSecret", (String) resultArr[1]);
					iamProps.store(response.getWriter(), "");
				}
			} catch (Exception ex) {
				throw new ServletException();
			}
		} 
		else if(action.equalsIgnoreCase("HIDERSHOWLOGINBANNER")) {
			try {
				String useraction = request.getParameter("ACTION");
				// A missing ACTION parameter counts as SHOW. Only a hide request changes anything;
				// any other value leaves the stored property untouched.
				boolean isShow = (useraction!= null) ? useraction.equalsIgnoreCase("SHOW") : true;
				// A fresh wrapper is needed because req is assigned twice and so is not
				// effectively final, which the anonymous class below cannot capture.
				ZDBRequestHttpImpl zdbrequest = new ZDBRequestHttpImpl(request);
				if(!isShow){
					TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
						@Override
					    public boolean executeCode(Object callBackData) throws Exception {
							// Runs inside a transaction and stores "false" under
							// CANSHOWLOGINBANNER for the requesting user's ZUID.
							ZDBUserProps.updateUserProp("CANSHOWLOGINBANNER", String.valueOf(isShow), Long.valueOf(zdbrequest.getZUID()));
							return true;
						}
					}, null);
				}
			} catch (Exception ex) {
				// Failures are only logged, and this branch writes no response body in either
				// case.
				LOGGER.log(Level.INFO, "Exception while updating props ::{0}", new Object[] { ex.getMessage() });
			}
		} 
		else if(action.equalsIgnoreCase("HIDEDEFCREDFROMLOGIN")) {
			CodeBlockExecutor.executeSilently((ThrowableBlockExecutor) ZDBLoginUtil::hideDefCredFromLoginPage);
			JSONObject resp = new JSONObject();
			// The reply is fixed and carries no result from the hide call above.
			resp.put("ACTION", "HIDEDEFCREDFROMLOGIN").put("STATUS", "SUCCESS");
			response.setContentType("text/json");
			response.getWriter().println(resp);
		} 
		else if(action.equalsIgnoreCase("getBannerNotification")) {
			JSONObject resp = new JSONObject();
			// Starting from an empty string ensures the ALLBANNERELE key is present even when
			// building the banner information fails.
			String bannerNotification = "";
			try {
				bannerNotification = new OPTopBanner(req).getAllBannerInfo();
				resp.put("ALLBANNERELE", bannerNotification);
			} catch(Exception e) {
				resp.put("ALLBANNERELE", bannerNotification);
				LOGGER.log(Level.INFO, "Exception in getting bannerNotification");
			}
			response.setContentType("text/json");
			response.getWriter().println(resp);
		}
		else {
			// An unmatched action is only logged; no body or error status is sent.
			LOGGER.info(ZROPUtilityServlet.class.getName() + " called with invalid task");
		}
	}

	/**
	 * Takes the PUBLISH_USER_SESSIONID cookie, stamps the current time as that session's creation
	 * time and marks it valid. The return value is always true, and the ISSESSIONVALID branch
	 * prints it.
	 */
	public static Object keepSessionActive(HttpServletRequest request) {
		String publishUserSessionid = SecurityUtil.getCookie(request, "PUBLISH_USER_SESSIONID");
		OneAuthUtil.updateSessionCreatedTime(System.currentTimeMillis(), publishUserSessionid);
		OneAuthUtil.setSessionValidityStatus(true, publishUserSessionid);
		return true;
	}
	
	/**
	 * Imports the uploaded cross-service backup and records the new database ID as a system
	 * property named after DBNAME. For example, DBNAME "Sales" with ID 42 stores "42" under
	 * "Sales_DBID".
	 */
	private void importSampleDataForZROP(HttpServletRequest request, HttpServletResponse response) {
		try {
			long zdbId = ImportBackUpZipController.importCrossServiceXml(request, response);
			String dbName = request.getParameter("DBNAME");
			LOGGER.log(Level.INFO, "ZROPUtilityServlet::importSampleDataForZROP: DBNAME : "+ dbName +" *** zdbDBID :" +zdbId);
			ZRUserAnalyticsAPI.updateSysProp(dbName+"_DBID",  ""+zdbId );
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "ZROPUtilityServlet::importSampleDataForZROP: import failed", e);
			// The status can only be changed before the response is committed, so the 500 is set
			// only while that is still possible.
			if (!response.isCommitted()) {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	
	}
	
	/**
	 * Loads the given properties file and returns its BUILDNUMBER entry. If the file cannot be
	 * read, the trace is printed and null is returned because the Properties object stays empty.
	 */
	public String getInstalledBuildNumber(String fileName) {
		Properties buildProps = new Properties();
		try (FileInputStream buildInfoStream = new FileInputStream(new File(fileName))) {
			buildProps.load(buildInfoStream);
			LOGGER.log(Level.INFO, "Currently Installed properties" + buildProps.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buildProps.getProperty("BUILDNUMBER");
	}

	public static JSONObject getSettingsOption(HttpServletRequest request) throws JSONException {
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		JSONObject settingsOption = new JSONObject();
		boolean enableUserSettings = true;
		// Stays -1 when the IAM user lookup fails, so only the org-admin check can then grant the
		// admin tabs.
		int role = -1;
		try {
			role = IAMProxy.getInstance().getUserAPI().getUser(req.getEmailId()).getUserRole();
		}
		catch(Exception ex) {
			LOGGER.log(Level.INFO, "Exception while get setting options ::{0}", new Object[] { ex.getMessage() });
		}
		
		// The Personal edition hides both the user tab and the manage-integrations tab.
		if(ZROPLicense.getInstance().getEdition() == ZROPLicenseConstants.Edition.Personal) {
			enableUserSettings = false;
		}
		
		// Role 5 is treated the same as an org admin throughout this method. Such users always get
		// tabs 1 to 4, 8 and 9, plus 5 when user settings are on and 7 with a publish-user
		// license.
		if ( ZDBUtil.isOrgAdminUser() || role == 5) {
			settingsOption.put("MailTab",  1);
			settingsOption.put("ProxyTab",  2);
			settingsOption.put("SSLTab",  3);
			settingsOption.put("RebrandTab",  4);
			if(enableUserSettings){
				settingsOption.put("UserTab",5);
				if(AppResources.getBoolean("show.saml.config.tab")) {
				}
			}
			if(ZROPLicenseUtil.isPublishUserLicense()){
				settingsOption.put("PublishUserTab",7);
			}
			settingsOption.put("LicenseTab",8);
			settingsOption.put("AdvancedSettingsTab",9);
		}
		// ManageIntegTab needs all four conditions: user settings enabled, the property switched
		// on, a non-OEM build, and at least one integrated connector for this request.
		if(enableUserSettings && AppResources.getBoolean("zrop.manage.integrations.show") && !ZDBUtil.IS_OP_OEM) {
			if(!ZROPManageIntegUtil.getIntegratedConnectors(req).isEmpty()) {
				settingsOption.put("ManageIntegTab", 11);
			}
		}
		
		if (ZDBUtil.SHOW_SESSION_TAB) {
			settingsOption.put("SessionTab", 12);
		}
		if (ZRAgentUtil.isAgentFeatureEnabled()) {
			settingsOption.put("AgentTab", 13);
		}
		if (ZRAgentUtil.isAgentSupportAdmin()) {
			settingsOption.put("AgentAdminTab", 14);
		}
		
		if(ZROPTrashDBUtil.canShowTrashDBs(req)) {
			settingsOption.put("TrashDBManagementTab", 15);
		}
		
		if(AppResources.getBoolean("show.addon.config.tab")){
        	// With the add-on property on, only OEM users who are not org admins are left without
        	// AddOnTab.
        	if(ZDBUtil.IS_OP_OEM && !ZDBUtil.isOrgAdminUser()){
        	}
        	else{
					settingsOption.put("AddOnTab", 16);
        	}
		}
		
		// Backup configuration additionally requires the zrop.enable.backup.ui property, whereas
		// HA configuration below depends on the role alone.
		if((ZDBUtil.isOrgAdminUser() || role == 5)  && AppResources.getBoolean("zrop.enable.backup.ui")) { // No I18N
			settingsOption.put("BackupConfigTab", 17);
		}
		if ( ZDBUtil.isOrgAdminUser() || role == 5) {
			settingsOption.put("HAConfigTab", 18);
		}
		
		return settingsOption;
	}

}
