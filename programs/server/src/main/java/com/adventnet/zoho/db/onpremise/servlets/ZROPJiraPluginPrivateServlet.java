/*
 * Handles POST calls that set up and maintain a Jira analytics integration. doPost reads the
 * ZDBACTION parameter and hands the request to one private handler, which returns a JSON object
 * that is written back as the response body. ADDORG prepares a partner org with SAML sign-in.
 * ASSOCIATEADMINS reads an org id from ORGID and compares users' org ids against it, and ADDORG is
 * the action that returns that plugin org's id as JIRAORGID. Several handlers call the server's
 * own HTTP API over the "Jira Software Analytics" database, which is owned by the install's org
 * admin, passing the caller's authtoken along. Apart from static constants, the handlers share no
 * state.
 */
package com.adventnet.zoho.db.onpremise.servlets;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.OrgAPI;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.api.ZDBReportAPIMetaData;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.onpremise.server.util.InstallTxt;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.reports.connector.ConnectorCommonInfo;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.TargetURL;
import com.zoho.reports.connector.ZRConnectorFactory;
import com.zoho.reports.connector.jira.JIRAConnector;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ZROPJiraPluginPrivateServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(ZROPJiraPluginPrivateServlet.class.getName());
	private static final String LOGIN_NAME = "admin";
	private static final String PASSWORD = "admin";
	/**
	 * PEM certificate text that addOrg passes to ZROPUtil.addOrgSAMLAuth as the SAML public key,
	 * paired with the algorithm RSA. The field is static but not final, and nothing in this class
	 * reassigns it.
	 */
	private static String publicKey = "-----BEGIN CERTIFICATE-----\n"
			+ "MIICrzCCAhgCCQDF3qpXZ+/mjDANBgkqhkiG9w0BAQsFADCBmzELMAkGA1UEBhMC\n"
			+ "SU4xEjAQBgNVBAgMCVRBTUlMTkFEVTEQMA4GA1UEBwwHQ0hFTk5BSTENMAsGA1UE\n"
			+ "CgwEWk9ITzERMA8GA1UECwwIWk9ITy5DT00xDTALBgNVBAMMBFpPSE8xNTAzBgkq\n"
			+ "hkiG9w0BCQEWJmFuYWx5dGljc3BsdXMtc3VwcG9ydEBtYW5hZ2VlbmdpbmUuY29t\n"
			+ "MB4XDTE4MDQxNjA2MjIyNVoXDTIxMDMzMTA2MjIyNVowgZsxCzAJBgNVBAYTAklO\n"
			+ "MRIwEAYDVQQIDAlUQU1JTE5BRFUxEDAOBgNVBAcMB0NIRU5OQUkxDTALBgNVBAoM\n"
			+ "BFpPSE8xETAPBgNVBAsMCFpPSE8uQ09NMQ0wCwYDVQQDDARaT0hPMTUwMwYJKoZI\n"
			+ "hvcNAQkBFiZhbmFseXRpY3NwbHVzLXN1cHBvcnRAbWFuYWdlZW5naW5lLmNvbTCB\n"
			+ "nzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEA1SdtRodIcmbkVNrx5Af/pZoyiv7I\n"
			+ "X0riRiYUUtTdPVpPZIcfmGAVw7sb64OrlcdyNf7k7Z5wshnPMCg3KX4Xiq3vuArg\n"
			+ "Std4xi/buBZ2bx8Tua36UjB/zDX2gbK4OQn037891NIchxTTHABeee4dCF8IfrFA\n"
			+ "MErb7PCnmcZQf+8CAwEAATANBgkqhkiG9w0BAQsFAAOBgQC1gG6bWchyE7kTxdET\n"
			+ "lOsC7V9dlqpewHZBHrk/aMy6Xjzh7+npD5NvGAPVUvATichlIxKHufmUWbPuJ5bR\n"
			+ "nd0KPl7ZowJoLeQxzVgCIsniki/5tKyY3Cc9ZyuW5SEDufuQbTZm7gFFACnJUT2d\n"
			+ "hcvDF2rxjsUEsAMEf3j5CPS+7Q==\n"
			+ "-----END CERTIFICATE-----\n";

	/**
	 * Routes on ZDBACTION to one of six handlers, which report failures inside their JSON rather
	 * than throwing. An action that matches none of the six leaves resultJson empty, so the reply
	 * is {}.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		JSONObject resultJson = new JSONObject();
		String action = req.getParameter("ZDBACTION");
		LOGGER.log(Level.INFO, "###ZROPJiraPluginPrivateServlet invoked - Action is: {0}", new Object[] {action});
		if (action.equals("ADDORG")) {
			resultJson = addOrg(req);
		} else if (action.equals("ASSOCIATEADMINS")) {
			resultJson = associateAdmins(req);
		} else if (action.equals("SHAREINFO")) {
			resultJson = shareInfo(req);
		} else if(action.equals("STARTINTEG")) {
			resultJson = startJiraInteg(req);
		} else if(action.equals("STOPSCHEDULE")) {
			resultJson = stopSchedule(req);
		} else if (action.equals("UPDATEEMAIL")) {
			resultJson = updateIAMEmailId(req);
		}
		resp.setContentType("application/json");
		resp.getWriter().println(resultJson);
	}
	private JSONObject addOrg(HttpServletRequest req) {
		JSONObject resultJson = new JSONObject();
		try {
			long jiraOrgId;
			// The org looked up by "op.com" is reused when it exists. createJiraPluginOrg runs
			// only when that lookup returns null.
			if (IAMProxy.getInstance().getOrgAPI().getOrg("op.com") == null) {
				jiraOrgId = createJiraPluginOrg();
			} else {
				jiraOrgId = IAMProxy.getInstance().getOrgAPI().getOrg("op.com").getZOID();
			}
			 
			Properties portProps = ZDBUtil.loadPortProps();
			String iamHttpsPort = portProps.getProperty("iam.https.port");
			// Fixed partner org id. It goes into the SAML properties as orgId and back to the
			// caller as PARTNERORGID.
			Long partnerOrgId = 101l;

			Properties orgProps = new Properties();
			orgProps.setProperty("orgId", partnerOrgId.toString());
			orgProps.setProperty("loginUrl",
					"https://" + req.getServerName() + ":" + iamHttpsPort + "/iam/saml2/idp/1");
			orgProps.setProperty("logoutUrl", "");
			orgProps.setProperty("changePasswordURL", "");
			orgProps.setProperty("publicKey", publicKey);
			orgProps.setProperty("algorithm", "RSA");

			// The result of adding the SAML auth is only logged. The reply still reports success
			// unless a later step throws.
			boolean status = ZROPUtil.addOrgSAMLAuth(orgProps);
			LOGGER.log(Level.INFO, "###ZROPJiraPluginPrivateServlet - AddOrg - Servlet OrgSamlAuth is added. Status: {0}",
					new Object[] {status});

			// The policy object is fetched and its flag set, then updateOrgPolicy is called with
			// the INHERIT_PARTNER_SAML_CONFIG policy name and "true" for the same org id.
			OrgPolicy orgPolicy = IAMProxy.getInstance().getOrgAPI().getOrgPolicy(jiraOrgId);
			orgPolicy.setPartnerSamlConfigInherited(true);

			boolean orgPolicyStatus = IAMProxy.getInstance().getOrgAPI().updateOrgPolicy(String.valueOf(jiraOrgId),
					OrgPolicy.Policy.INHERIT_PARTNER_SAML_CONFIG.getName(), "true");

			LOGGER.log(Level.INFO, "###ZROPJiraPluginPrivateServlet - AddOrg - Status of org policy update: {0}",
					new Object[] {orgPolicyStatus});

			resultJson.put("status", "success");
			resultJson.put("JIRAORGID", jiraOrgId);
			resultJson.put("PARTNERORGID", partnerOrgId);
			// ADMINEMAILID and ADMINZUID describe the user who made this request, as resolved by
			// ZDBRequestHttpImpl, not an account of the new org.
			ZDBRequest request  = new ZDBRequestHttpImpl(req);
			long adminZUID = request.getZUID();
			resultJson.put("ADMINEMAILID", request.getEmailId());
			resultJson.put("ADMINZUID", adminZUID);
			LOGGER.log(Level.INFO, "###ZROPJiraPluginPrivateServlet - AddOrg - Servlet  finished. Result Json is: {0}",
					new Object[] {resultJson.toString()});
		} catch (Exception e) {
			// On any failure the reply carries only status "failure", with no org ids.
			resultJson.put("status", "failure");
			LOGGER.log(Level.SEVERE,
					"###ZROPJiraPluginPrivateServlet - AddOrg - servlet invoke failed. Reason: {0} Stacktrace: {1}",
					new Object[] { e.getMessage(), e });
		}
		return resultJson;
	}

	/**
	 * Creates the plugin org as a partner org under the id from ZDBUtil.getOrgId() and returns the
	 * new org's id. Exceptions are not caught here and surface in addOrg's catch block.
	 */
	private long createJiraPluginOrg() throws Exception {
		OrgAPI orgAPI = IAMProxy.getInstance().getOrgAPI();
		long jiraOrgId = orgAPI.addPartnersOrg(ZDBUtil.getOrgId(), "JiraPlugin", "JiraPlugin", "jira.com",
				"op+jira+admin@op.com", "PASSWORD_PLACEHOLDER", "op+jira+admin@op.com", "op+jira+admin@op.com", false);
		LOGGER.log(Level.INFO, "###ZROPJiraPluginPrivateServlet - AddOrg - Jira Plugin Org created.  jiraOrgId: {0}",
				new Object[] { jiraOrgId });
		return jiraOrgId;
	}

	/**
	 * Runs removal before addition and merges both partial results into one reply. The reply holds
	 * removeStatus, shareStatus and, when users were added, one key per added email that maps to
	 * its ZUID as a string.
	 */
	private JSONObject associateAdmins(HttpServletRequest req) {
		new ZDBRequestHttpImpl(req);
		JSONObject resultJson = new JSONObject();
		try {
			JSONObject removeAdminsJSON = new JSONObject();
			String authToken = req.getParameter("authtoken");
			// getParameter returns null when REMOVEEMAILS is absent. In that case the array stays
			// null and the check below returns false.
			String[] removeEmailIds = req.getParameter("REMOVEEMAILS") != null ? req.getParameterValues("REMOVEEMAILS") : null;
			// Removal runs only when some address was supplied. Otherwise removeStatus is "true"
			// because nothing was asked to be removed.
			if (isEmptyStringArray(removeEmailIds)) {
				boolean removeResult = removeDbAdmins(req, authToken, removeEmailIds);
				removeAdminsJSON.put("removeStatus", String.valueOf(removeResult));
				LOGGER.log(Level.INFO,
						"######ZROPJiraPluginPrivateServlet - associateAdmins - the removeDBAdmins action is completed.");
			} else {
				removeAdminsJSON.put("removeStatus", "true");
				LOGGER.log(Level.INFO,
						"###ZROPJiraPluginPrivateServlet - associateAdmins - No REMOVEEMAILS, so skipping the removeDBAdmins action.");
			}

			JSONObject addAdminsJSON = new JSONObject();
			String[] addEmailIds = req.getParameter("ADDEMAILS") != null ? req.getParameterValues("ADDEMAILS") : null;
			if (isEmptyStringArray(addEmailIds)) {
				// Users are added to the plugin org before ownership is granted. The returned
				// email-to-ZUID map is what makeJiraAsDefaultDB iterates over.
				addAdminsJSON =  addUsersToJiraOrg(req, addEmailIds);
				boolean shareStatus = addDbAdmins(req, authToken, addEmailIds);
				// This call must come before shareStatus is put into addAdminsJSON.
				// makeJiraAsDefaultDB parses every value in the map as a long, and "true" or
				// "false" would make that parse throw.
				makeJiraAsDefaultDB(req, addAdminsJSON);
				addAdminsJSON.put("shareStatus", String.valueOf(shareStatus));
				LOGGER.log(Level.INFO,
						"###ZROPJiraPluginPrivateServlet - associateAdmins - the addDbAdmins action is completed.");
			} else {
				addAdminsJSON.put("shareStatus", "true");
				LOGGER.log(Level.INFO,
						"###ZROPJiraPluginPrivateServlet - associateAdmins - No ADDEMAILS, so skipping the addDbAdmins action.");
			}
			resultJson.putAll(removeAdminsJSON);
			resultJson.putAll(addAdminsJSON);
		} catch (Exception e) {
			// This block is also reached when ORGID is missing or not numeric, because
			// addUsersToJiraOrg parses it outside its per-email try. In that case both statuses
			// become "false".
			resultJson.put("shareStatus", "false");
			resultJson.put("removeStatus", "false");
			LOGGER.log(Level.SEVERE,
					"###ZROPJiraPluginPrivateServlet - associateAdmins - servlet invoke failed. Stacktrace: {0}", e);
		}
		LOGGER.log(Level.INFO, "###ZROPJiraPluginPrivateServlet - associateAdmins - servlet invoked. Result Json: {0}",
				new Object[] { resultJson.toString() });
		return resultJson;
	}

	/**
	 * Posts a REMOVEDBOWNER call to the server's own API for the Jira database owned by the org
	 * admin. The call passes the caller's authtoken and all emails in one request. It returns true
	 * only on a success response, or when the server reports that the user was not an owner.
	 */
	private boolean removeDbAdmins(HttpServletRequest req, String authToken, String[] removeEmailIds) {
		try {
			LOGGER.log(Level.INFO, "###ZROPJiraPluginPrivateServlet - Inside removeDbAdmins method");
			String adminEmailId = InstallTxt.getOrgAdminEmailId();
			String databaseName = "Jira Software Analytics";
			int port = ZDBUtil.getPort(false);
			String removeEmailIdsCommaSep = String.join(",", removeEmailIds);
			// URLEncoder turns spaces into '+', so the path ends with /api/<admin
			// email>/Jira+Software+Analytics. The port comes from ZDBUtil.getPort(false).
			String urlString =  "http://" + req.getServerName() + ":" + port + "/api/" + adminEmailId + "/"
					+ URLEncoder.encode(databaseName, "UTF-8");
			TargetURL url = new TargetURL(urlString, TargetURL.Method.POST);
			LOGGER.log(Level.INFO,
					"###ZROPJiraPluginPrivateServlet - removeDbAdmins - Removing users from Database Admins. Request url is: {0} Remove EmailIds are: {1}",
					new Object[] { url, removeEmailIdsCommaSep });
			url.addHeader("Content-type", "application/x-www-form-urlencoded;charset=UTF-8", true, false);
			url.addHeader("Connection", "close", true, false);
			url.addParam("ZOHO_ACTION", "REMOVEDBOWNER", false, false, false);
			url.addParam("ZOHO_OUTPUT_FORMAT", "JSON", false, false, false);
			url.addParam("ZOHO_ERROR_FORMAT", "JSON", false, false, false);
			url.addParam("ZOHO_API_VERSION", "1.0", false, false, false);
			url.addParam("authtoken", authToken, false, false, false);
			url.addParam("ZOHO_EMAILS", removeEmailIdsCommaSep, false, false, false);
			int status = url.execute();
			if (status == 200) {
				String response = url.getResponseAsString();
				// A 200 status alone is not enough; the body must contain the text "success".
				if (response.contains("success")) {
					LOGGER.log(Level.INFO,
							"###ZROPJiraPluginPrivateServlet - removeDbAdmins - the Database ownership is removed from the users. Response: {0}",
							new Object[] { response });
					return true;
				} else {
					LOGGER.log(Level.INFO,
							"###ZROPJiraPluginPrivateServlet - removeDbAdmins - the Database ownership is not removed from the users. Response: {0}",
							new Object[] { response });
					return false;
				}
			} else if(status == 400) {
				String response = url.getResponseAsString();
				LOGGER.log(Level.INFO,
						"###ZROPJiraPluginPrivateServlet - removeDbAdmins - Error code: 400. Response: {0}",
						new Object[] { response });
				// A 400 status whose body holds the NOT_DBOWNER error code counts as done, since
				// there was no ownership to remove. Any other 400 returns false.
				if(response.contains(String.valueOf(ZDBReportAPIErrorCodes.NOT_DBOWNER.errorCode)) ) {
					LOGGER.log(Level.INFO,
							"###ZROPJiraPluginPrivateServlet - removeDbAdmins - User is not a DB OWNER. Status code is:{0}",
							new Object[] { status });
					return true;
				} else {
					return false;
				}
			} else {
				LOGGER.log(Level.INFO,
						"###ZROPJiraPluginPrivateServlet - removeDbAdmins - Error occurred while removing database ownership from the users. Status code is:{0}",
						new Object[] { status });
				return false;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"###ZROPJiraPluginPrivateServlet - removeDbAdmins - Error occurred while removing database ownership from the users. Error: {0}",
					new Object[] { Arrays.toString(e.getStackTrace()) });
		}
		return false;
	}

	/**
	 * Ensures each email belongs to the org given in ORGID and collects email-to-ZUID pairs. A
	 * failure on one email is logged and skipped, so the map holds only the emails that were
	 * handled.
	 */
	private JSONObject addUsersToJiraOrg(HttpServletRequest req, String[] addEmailIds) {
		JSONObject userZuidJson=new JSONObject();
		long jiraOrgId = Long.parseLong(req.getParameter("ORGID"));
		List<String> addEmailList = Arrays.asList(addEmailIds);
		UserAPI userAPI = IAMProxy.getInstance().getUserAPI();
		for(String email: addEmailList) {
			try {
			User user = userAPI.getUser(email);
			// A user who already exists in this org is not added again; only their ZUID is
			// recorded.
			if(user != null && user.getZOID()==jiraOrgId) {
				Long zuId = ZDBZIDUtil.getZUIDFromEmailId(email);
				userZuidJson.put(email,String.valueOf(zuId) );
				LOGGER.log(Level.INFO, "###ZROPJiraPluginPrivateServlet - addUsersToJiraOrg - User is already registered in Jira Org : {0}", new Object[] {email});
				continue;
			}
			userAPI.addUserToOrg(jiraOrgId, email, email.substring(0, email.indexOf('@')), false, true);
			Long zuId = ZDBZIDUtil.getZUIDFromEmailId(email);
			userZuidJson.put(email,String.valueOf(zuId) );
				LOGGER.log(Level.INFO, "###ZROPJiraPluginPrivateServlet - addUsersToJiraOrg - User is successfully added in Jira Org : {0}", new Object[] {email});
			}catch(Exception e) {
				LOGGER.log(Level.SEVERE, "###ZROPJiraPluginPrivateServlet - addUsersToJiraOrg - Error while adding user {0} in Jira Org : {1}", new Object[] {email,e});
			}
		}
		return userZuidJson;
	}

	/**
	 * Same local API call as removeDbAdmins, but with ADDDBOWNER. Any 200 status counts as success
	 * without checking the body, and every other status or exception returns false.
	 */
	private boolean addDbAdmins(HttpServletRequest request, String authToken, String[] addEmailIds) {
		try {
			LOGGER.log(Level.INFO, "###ZROPJiraPluginPrivateServlet - Inside addDbAdmins method");
			String adminEmailId = InstallTxt.getOrgAdminEmailId();
			String databaseName = "Jira Software Analytics";
			int port = ZDBUtil.getPort(false);
			String addEmailIdsCommaSep = String.join(",", addEmailIds);
			String urlString = "http://" + request.getServerName() + ":" + port + "/api/" + adminEmailId + "/"
					+ URLEncoder.encode(databaseName, "UTF-8");
			TargetURL url = new TargetURL(urlString, TargetURL.Method.POST);
			LOGGER.log(Level.INFO,
					"###ZROPJiraPluginPrivateServlet - addDbAdmins - Associating users as Database Admins. Request url is: {0} Add EmailIds are: {1}",
					new Object[] { urlString, addEmailIdsCommaSep });
			url.addHeader("Content-type", "application/x-www-form-urlencoded;charset=UTF-8", true, false);
			url.addHeader("Connection", "close", true, false);
			url.addParam("ZOHO_ACTION", "ADDDBOWNER", false, false, false);
			url.addParam("ZOHO_OUTPUT_FORMAT", "JSON", false, false, false);
			url.addParam("ZOHO_ERROR_FORMAT", "JSON", false, false, false);
			url.addParam("ZOHO_API_VERSION", "1.0", false, false, false);
			url.addParam("authtoken", authToken, false, false, false);
			url.addParam("ZOHO_EMAILS", addEmailIdsCommaSep, false, false, false);
			int status = url.execute();
			if (status == 200) {
				String response = url.getResponseAsString();
				LOGGER.log(Level.INFO,
						"###ZROPJiraPluginPrivateServlet - addDbAdmins - Database is shared successfully to the users. Response: {0}",
						new Object[] { response });
				return true;
			} else {
				String response = url.getResponseAsString();
				LOGGER.log(Level.INFO,
						"###ZROPJiraPluginPrivateServlet - addDbAdmins - Error occurred while sharing database to the users. Status code is: {0} Response is: {1}", 
						new Object[] { status, response });
				return false;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "###ZROPJiraPluginPrivateServlet - addDbAdmins - Error thrown while sharing database to the users.");
		}
		return false;
	}

	/**
	 * Sets the DEFAULTDB user property to the Jira database id for every ZUID in adminsObj. Errors
	 * are logged and swallowed, so associateAdmins still reports its shareStatus.
	 */
	private void makeJiraAsDefaultDB(HttpServletRequest request, JSONObject adminsObj) {
		LOGGER.log(Level.INFO, "###ZROPJiraPluginPrivateServlet - Inside the makeJiraAsDefaultDB.");
		String databaseName = "Jira Software Analytics";
		Long dbId;
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		try {
			// The database is resolved by name for the calling user's ZUID. When the result is
			// null, nothing is updated.
			dbId = ZDBReportAPIMetaData.getDatabaseIDFromName(databaseName, req.getZUID(),req, true);
				LOGGER.log(Level.INFO, "###ZROPJiraPluginPrivateServlet - makeJiraAsDefaultDB - DBID: {0}",
						new Object[] { dbId });
				if (dbId != null) {
					if (!adminsObj.isEmpty()) {
						// All property updates run inside one invokeInTransaction call rather than
						// one call per user.
						TransactionUtil.invokeInTransaction(callBackData -> {
							for (Object object : adminsObj.keySet()) {
								String key = (String) object;
								String value = String.valueOf(adminsObj.get(key));
								// Each value must be a numeric string, as produced by
								// addUsersToJiraOrg. A non-numeric value throws, and the catch
								// below logs it.
								Long zuId = Long.parseLong(value);
								LOGGER.log(Level.INFO, "###ZROPJiraPluginPrivateServlet - Going to update user props");
								ZDBUserProps.updateUserProp("DEFAULTDB", dbId.toString(), zuId, req);
							}
							return true;
						}, null);
					}
				}
			LOGGER.log(Level.INFO, "###ZROPJiraPluginPrivateServlet - makeJiraAsDefaultDB task completed.");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"###ZROPJiraPluginPrivateServlet - Error in makeJiraAsDefaultDB action. Reason: {0} Trace: {1}",
					new Object[] { e.getMessage(), e });
		}
	}

	// Returns true when the array holds at least one non-empty value
	private boolean isEmptyStringArray(String[] array) {
		// A missing parameter is treated like an array with no usable address.
		if (array == null) {
			return false;
		}
		for(String s : array) {
			if(s!=null && !s.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Wraps isUserHasViewPermission so the reply always has hasPermission as "true" or "false". It
	 * stays "false" when the check throws.
	 */
	private JSONObject shareInfo(HttpServletRequest req) {
		JSONObject resultJson = new JSONObject();
		boolean result = false;
		String userEmail = req.getParameter("USEREMAIL");
		String authToken = req.getParameter("authtoken");
		LOGGER.log(Level.INFO, "####ZROPJiraPluginPrivateServlet - ShareInfo - user email: {0}", new Object[] {userEmail});
		try {
			result = isUserHasViewPermission(req, authToken,userEmail);
			resultJson.put("hasPermission", Boolean.toString(result));
			LOGGER.log(Level.INFO, "####ZROPJiraPluginPrivateServlet - ShareInfo - hasPermission result is: {0}",
					new Object[] { Boolean.toString(result) });
		} catch(Exception e) {
			resultJson.put("hasPermission", Boolean.toString(result));
			LOGGER.log(Level.SEVERE, "###ZROPJiraPluginPrivateServlet - ShareInfo - Error while getting share info using api - Reason:{0} Stacktrace: {1}",
					new Object [] {e.getMessage(), e});
		}
		return resultJson;
	}

	/**
	 * Calls GETSHAREINFO on the Jira database and looks for userEmail in four places, in this
	 * order: the response uri, the database owners, group members, and users with shares. The
	 * first match returns true. An error response, a non-200 status, or a missing or mistyped JSON
	 * node returns false; such nodes throw and are caught below.
	 */
	private boolean isUserHasViewPermission(HttpServletRequest req,String authToken, String userEmail) {
		try {
			LOGGER.log(Level.INFO,  "###ZROPJiraPluginPrivateServlet - isUserHasViewPermission - Inside isUserHasViewPermission method");
			String adminEmailId = InstallTxt.getOrgAdminEmailId();
			String databaseName = "Jira Software Analytics";
			int port = ZDBUtil.getPort(false);
			String urlString = "http://" + req.getServerName() + ":" + port + "/api/" + adminEmailId + "/"
					+ URLEncoder.encode(databaseName, StandardCharsets.UTF_8);
			TargetURL url = new TargetURL(urlString, TargetURL.Method.POST);
			LOGGER.log(Level.INFO, 
					"###ZROPJiraPluginPrivateServlet - isUserHasViewPermission - Getting the SHAREINFO details. Request urlString is: {0}",
					new Object[] { urlString });
			url.addHeader("Content-type", "application/x-www-form-urlencoded;charset=UTF-8", true, false);
			url.addHeader("Connection", "close", true, false);
			url.addParam("ZOHO_ACTION", "GETSHAREINFO", false, false, false);
			url.addParam("ZOHO_OUTPUT_FORMAT", "JSON", false, false, false);
			url.addParam("ZOHO_ERROR_FORMAT", "JSON", false, false, false);
			url.addParam("ZOHO_API_VERSION", "1.0", false, false, false);
			url.addParam("authtoken", authToken, false, false, false);
			int status = url.execute();
			if (status == 200) {
				Object response = url.getResponseAsString();
				LOGGER.log(Level.INFO, "###ZROPJiraPluginPrivateServlet - isUserHasViewPermission - SHAREINFO API is executed successfully.");
				// The expected body has the shape {"response":{"uri":...,"result":{...}}} when the
				// call succeeds, and {"response":{"error":{"code","message"}}} when it fails.
				JSONObject resp = (JSONObject) new JSONParser().parse(response.toString());
				if(!((JSONObject)resp.get("response")).containsKey("error")) {
						 // The uri holds the owning admin's email in its path, so a substring
						 // match treats that user as admin. The checks below use exact string
						 // equality instead.
						 if(((JSONObject)resp.get("response")).get("uri").toString().contains(userEmail)) {
							 LOGGER.log(Level.INFO, "###ZROPJiraPluginPrivateServlet - isUserHasViewPermission - The user {0} is the Admin for the Jira database.",new Object[]{userEmail});
							 return true;
						 } else {
							 // Path followed is response.result.dbownershareinfo.dbowners, an
							 // array of email strings.
							 JSONArray dbOwnersList =  (JSONArray)((JSONObject)((JSONObject)((JSONObject)resp.get("response")).get("result")).get("dbownershareinfo")).get("dbowners");
							 for(Object dbOwner: dbOwnersList) {
								 String dbOwnerEmail = dbOwner.toString();
								 if(dbOwnerEmail.equals(userEmail)) {
									 LOGGER.log(Level.INFO, "###ZROPJiraPluginPrivateServlet - isUserHasViewPermission - The user {0} is one of the database owner for the Jira database.",new Object[]{userEmail});
									 return true;
								 }
							 }
							 // Path followed is response.result.groupshareinfo, whose entries each
							 // hold shareinfo.groupmembers, an array of email strings.
							 JSONArray groupShareInfo =  (JSONArray)((JSONObject)((JSONObject)resp.get("response")).get("result")).get("groupshareinfo");
							 for(Object group: groupShareInfo) {
								 JSONObject shareInfo = (JSONObject) ((JSONObject) group).get("shareinfo");
								 JSONArray groupMembers = (JSONArray) shareInfo.get("groupmembers");
								 for(Object groupMember: groupMembers)
								 {
									 String email = groupMember.toString();
									 if(email.equals(userEmail)) {
										 LOGGER.log(Level.INFO, "###ZROPJiraPluginPrivateServlet - isUserHasViewPermission - The user {0} is one of the group member for the Jira database.",new Object[]{userEmail});
										 return true;
									 }
								 }
							 }
							 // Path followed is response.result.usershareinfo, whose entries each
							 // hold a shareinfo object with an email field.
							 JSONArray usershareinfo =  (JSONArray)((JSONObject)((JSONObject)resp.get("response")).get("result")).get("usershareinfo");
							 for(Object user: usershareinfo) {
								 JSONObject shareInfo = (JSONObject) ((JSONObject)user).get("shareinfo");
								 String email = shareInfo.get("email").toString();
								 if(email.equals(userEmail)) {
									 LOGGER.log(Level.INFO,
											 "###ZROPJiraPluginPrivateServlet - isUserHasViewPermission - The user {0} has view permission for the Jira database.",new Object[]{userEmail});
									 return true;
								 }
							 }
						 }
						 LOGGER.log(Level.INFO, "###ZROPJiraPluginPrivateServlet - isUserHasViewPermission - The user {0} has no view permission for the Jira database.",new Object[]{userEmail});
						 return false;
					 }else {
						 JSONObject error = (JSONObject)((JSONObject)resp.get("response")).get("error");
						 LOGGER.log(Level.SEVERE, "###ZROPJiraPluginPrivateServlet - isUserHasViewPermission - Error response in GETSHAREINFO API. Error Code: {0} Error Message: {1}",
								 new Object[] {error.get("code"), error.get("message")});
						 return false;
					 }
			}else {
				LOGGER.log(Level.INFO,
						"###ZROPJiraPluginPrivateServlet - isUserHasViewPermission - Error occurred while getting the SHAREINFO using api. Status Code is:",
						new Object[] { status });
				return false;
			}						
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"###ZROPJiraPluginPrivateServlet - isUserHasViewPermission - Error thrown while getting the SHAREINFO using api. Error trace:", e);
		}
		return false;
	}


	/**
	 * Recreates the Jira database from scratch for the given SERVICE. Any existing database with
	 * that name is deleted first, then the JIRA connector's setup runs inside a transaction. On
	 * success, every entry of the setup's callback data is copied into the reply as a string next
	 * to status "success".
	 */
	private JSONObject startJiraInteg(HttpServletRequest request) {
		JSONObject resultJson = new JSONObject();
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
		HashMap<String, Object> jiraCallBackData = new HashMap<String, Object>();
		String service = req.getParameter("SERVICE");
		ConnectorCommonInfo jiraConnCommInfo = null;
		try {
			String databaseName = "Jira Software Analytics";
			try {
				// If the database can't be found or deleted, the exception is logged at INFO and
				// setup continues. A first-time run has no database to delete.
				Long dbId = ZDBReportAPIMetaData.getDatabaseIDFromName(databaseName, req.getZUID(), req, true);
				deleteDBInTxn(dbId, req);
				LOGGER.log(Level.INFO,
						"###ZROPJiraPluginPrivateServlet - startJiraInteg - Jira database deleted successfully.");
			} catch (Exception e) {
				LOGGER.log(Level.INFO,
						"###ZROPJiraPluginPrivateServlet - startJiraInteg - This is not an issue. Jira database is not already present. {0}", e);
			}
			LOGGER.log(Level.INFO,  "###ZROPJiraPluginPrivateServlet - startJiraInteg - Going to create Jira database now.");
			// Resolved before setup so that the catch block can name the connector in its error
			// message. If this lookup fails, jiraConnCommInfo stays null and the reply carries
			// only status "failure".
			jiraConnCommInfo = ZRConnectorFactory
					.getConnectorCommonInfo(ConnectorService.getByService(service).getGroup());
			JIRAConnector jiraConnector = new JIRAConnector();
			// Result keys are written while inside the callback. If the transaction fails
			// afterwards, the catch block overwrites status with "failure" but the copied keys
			// stay in the reply.
			TransactionUtil.invokeInTransaction(callBackData -> {
					jiraCallBackData.putAll(jiraConnector.setupProcess(req, null, service));
					if (!jiraCallBackData.isEmpty()) {
						resultJson.put("status", "success");
						for (String key : jiraCallBackData.keySet()) {
							resultJson.put(key, String.valueOf(jiraCallBackData.get(key)));
						}
					} else {
						// Empty callback data is turned into an exception so that the transaction
						// call fails and the reply reports failure instead of an empty success.
						throw new Exception("Callback data is empty");
					}
					return true;
			}, null);
			LOGGER.log(Level.INFO,  "###ZROPJiraPluginPrivateServlet - startJiraInteg - task executed. ResultJson: {0}",
					new Object[] {resultJson.toString()});
		} catch (Exception e) {
			// The localized message restapi.conn.setup.error is filled with the connector's
			// display name for this service.
			if (jiraConnCommInfo != null) {
				String defaultErrorMsg = I18NAPI.get(req)
						.f("restapi.conn.setup.error", new Object[] { jiraConnCommInfo.getDisplayName(req, service) });
				resultJson.put("message", defaultErrorMsg);
			}
			resultJson.put("status", "failure");
			LOGGER.log(Level.SEVERE, "###ZROPJiraPluginPrivateServlet - startJiraInteg - task failed. Result Json:{0} Reason: {1} Trace: {2}",
					new Object[] { resultJson.toString(), e.getMessage(), e });
		}
		return resultJson;	
	}


	/**
	 * Turns off scheduled syncs for the Jira plugin connection by setting its schedule time to
	 * "none". A missing or non-numeric DBID makes parseLong throw, and the reply becomes
	 * "failure".
	 */
	private JSONObject stopSchedule(HttpServletRequest req) {
		JSONObject resultJson = new JSONObject();
		try {
			Long dbId = Long.parseLong(req.getParameter("DBID")) ;
			// A DBID of -1 means the caller does not know the id. The id is then looked up as the
			// "Jira Software Analytics" database of the admin user returned by
			// ZROPUtil.getAdminUserEmail.
			if(dbId == -1) {
				String adminEmailId = ZROPUtil.getAdminUserEmail();
				Long zuId = ZDBZIDUtil.getZUIDFromEmailId(adminEmailId);
				dbId = ZDBMetaDataUtil.getDBIDFromZuId("Jira Software Analytics", zuId, false);
			}
			String service = ConnectorService.JIRASOFT_OPPLUGIN.getService(); 
			// The connection is located from the database id together with the JIRASOFT_OPPLUGIN
			// service name.
			Long connId = ConnectorUtil.getConnDBIdForDBId(dbId, service);
			updateConnSchTimeInTxn(connId);
			resultJson.put("status", "success");
			LOGGER.log(Level.INFO,  "###ZROPJiraPluginPrivateServlet - stopSchedule - task executed. ResultJson: {0}",
					new Object[] {resultJson.toString()});
		} catch(Exception e) {
			resultJson.put("status", "failure");
			LOGGER.log(Level.SEVERE, "###ZROPJiraPluginPrivateServlet - stopSchedule - Error while stop schedule - Result Json: {0} Reason: {1} Trace: {2}",
					new Object[] { resultJson.toString(), e.getMessage(), e });
		}
		return resultJson;
	}

	/**
	 * Runs the schedule update through TransactionUtil.invokeInNewTransaction. Exceptions from the
	 * update propagate to stopSchedule's catch.
	 */
	private void updateConnSchTimeInTxn(Long connId) throws Exception {
		TransactionUtil.invokeInNewTransaction(callBack -> {
			ConnectorUtil.updateConnSchTime(connId, "none");
			return true;
		}, null);
	}

	/**
	 * Runs the delete through TransactionUtil.invokeInNewTransaction, separately from the later
	 * setup transaction in startJiraInteg. Exceptions reach the caller, which logs them and goes
	 * on.
	 */
	private void deleteDBInTxn(Long dbId, ZDBRequest req) throws Exception {
		TransactionUtil.invokeInNewTransaction(callBack -> {
			ZDBMetaDataAPI.deleteDB(dbId, req, false);
			return true;
		}, null);
	}
	
	/**
	 * Adds NEWEMAILID to the IAM account whose ZUID is given and reports the boolean outcome as
	 * status. A ZUID that is missing or not numeric fails in parseLong, and the reply becomes
	 * "failure".
	 */
	private JSONObject updateIAMEmailId(HttpServletRequest req) {
		JSONObject resultJson = new JSONObject();
		try {
			LOGGER.log(Level.INFO,  "###ZROPJiraPluginPrivateServlet - updateIAMEmailId - task started.");
			long zuId = Long.parseLong(req.getParameter("ZUID"));
			String newEmailId = req.getParameter("NEWEMAILID");
			boolean isEmailUpdated = (Util.USERAPI).addEmail(zuId, newEmailId, true, true);
			if(isEmailUpdated) {
				resultJson.put("status", "success");
			} else {
				resultJson.put("status", "failure");
			}
			LOGGER.log(Level.INFO,  "###ZROPJiraPluginPrivateServlet - updateIAMEmailId - task executed. Result: {0}",
					new Object[] {resultJson.toString()});
		} catch (Exception ex) {
			resultJson.put("status", "failure");
			// When the IAM error message says the address is already registered, isEmailExists
			// "true" is added. This lets the caller tell a duplicate address apart from other
			// failures.
			if (ex.getMessage().contains("Email address already registered")) {
				resultJson.put("isEmailExists", "true");
			}
			LOGGER.log(Level.SEVERE, "###ZROPJiraPluginPrivateServlet - updateIAMEmailId - task failed. Reason: {0} Result Json: {1} Trace: {2}", 
					new Object[] { ex.getMessage() ,resultJson.toString(), ex });
		}
		return resultJson;
	}
}
