/*
 * Static helpers for the Desktop Central family of connectors. Class loading fills read-only
 * module and field maps from connector metadata. getResponseFromURL sends every outbound GET, and
 * getAccessToken, checkBuildVersionAndValidity and fetchModules use it to log in, check the server
 * build and list tables. insDCConnDetails and updateAuthToken write connection rows through named
 * SQL queries. fetchModulesList trims a module listing down to the tables fetchModules reported.
 */
package com.zoho.reports.connector.desktopcentral;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.connector.ConnectorCommonInfo;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.JSONDefaultLoader;
import com.zoho.reports.connector.TargetURL;
import com.zoho.reports.connector.ZRConnectorFactory;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZRDCUtil implements ZRDCConstants {
	private static Logger logger = Logger.getLogger( ZRDCUtil.class.getName());
	/**
	 * Keyed by module name and loaded for the DESKTOP_CENTRAL_OP service. It is empty if static
	 * loading failed.
	 */
	public static final Map<String, JSONDefaultLoader.Module> DC_MOD_DETAILS_MAP;
	public static final Map<String, LinkedHashMap<String, JSONDefaultLoader.Field>> DC_MODULEID_FIELDS_MAP;
	/**
	 * Maps each module only to a one-element list holding its own name.
	 */
	public static final Map<String, ArrayList<String>> MOD_VS_TABLES;
	/**
	 * This map, moduleNames and allModsInfo come from the PATCH_MANAGER_PLUS_OP service, not from
	 * the maps above. They are public and mutable.
	 */
	public static LinkedHashMap<String, String> modNamesVsDisplayName = new LinkedHashMap<String, String>();

	public static ArrayList<String> moduleNames = new ArrayList<String>();
	public static LinkedHashMap<String,JSONDefaultLoader.Module> allModsInfo = null;
	public static ConnectorCommonInfo info = null;

	static {
		Map<String, LinkedHashMap<String, JSONDefaultLoader.Field>> DC_MODULEID_FIELDS_UNM_MAP = new HashMap<String, LinkedHashMap<String, JSONDefaultLoader.Field>>();
		LinkedHashMap<String, JSONDefaultLoader.Module> DC_MOD_DETAILS_UNM_MAP = new LinkedHashMap<String, JSONDefaultLoader.Module>();
		Map<String, Integer> DC_MODULE_DETAILS_UNM_MAP = new HashMap<String, Integer>();
		Map<String, ArrayList<String>> MOD_VS_TABLES_UNM_MAP =  new HashMap<String, ArrayList<String>>();
		// Any failure is only logged, so class loading still succeeds and the maps keep whatever
		// was filled before the failure.
		try {
			info = ZRConnectorFactory.getConnectorCommonInfo(ConnectorService.DESKTOP_CENTRAL_OP.getGroup());
			DC_MOD_DETAILS_UNM_MAP = info.getModuleDetails(ConnectorService.DESKTOP_CENTRAL_OP.getService());
			DC_MODULEID_FIELDS_UNM_MAP = info.getModVsFldDet(ConnectorService.DESKTOP_CENTRAL_OP.getService());
			for(String modName : DC_MOD_DETAILS_UNM_MAP.keySet()) {
				MOD_VS_TABLES_UNM_MAP.put(modName, new ArrayList<String>(Collections.singletonList(modName)));
			}
			allModsInfo = ZRDCCommonInfo.getInstance().getModuleDetails(ConnectorService.PATCH_MANAGER_PLUS_OP.getService());
			moduleNames = new ArrayList<String>(allModsInfo.keySet());
			for(String modName : moduleNames) {
				modNamesVsDisplayName.put(modName, allModsInfo.get(modName).getStringVal("displayName"));
			}
		}catch (Exception e) {
			logger.log(Level.INFO,"Desktop Central Static initialization for fields failed----> "+e.getMessage());
		}
		// The final maps are wrapped after the try so they are assigned even when loading failed.
		// Lookups then return null.
		DC_MOD_DETAILS_MAP = Collections.unmodifiableMap(DC_MOD_DETAILS_UNM_MAP);
		DC_MODULEID_FIELDS_MAP = Collections.unmodifiableMap(DC_MODULEID_FIELDS_UNM_MAP);
		MOD_VS_TABLES = Collections.unmodifiableMap(MOD_VS_TABLES_UNM_MAP);
	}

	/**
	 * Keeps the input order. A module missing from DC_MOD_DETAILS_MAP adds a null entry, because
	 * getAttrVal returns null for it.
	 */
	public static ArrayList<String> getTempSelModsList(ArrayList<String> selModsList) {
		ArrayList<String> tempSelModList = new ArrayList<String>();
		for(String selMod : selModsList) {
			tempSelModList.add(getAttrVal(selMod, "templateName"));
		}

		return tempSelModList;
	}

	/**
	 * An unknown module makes get return null, and the resulting NullPointerException is logged
	 * and turned into a null result.
	 */
	public static String getAttrVal(String mod, String attr) {
		try {
			return DC_MOD_DETAILS_MAP.get(mod).getStringVal(attr);
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "exception", e);
		}
		return null;
	}

	/**
	 * Stores authToken exactly as passed; no encryption or prefix is added here.
	 */
	public static void updateAuthToken(long connDBInfoId, String authToken) throws Exception {
		String updateQuery = SQLQueryAPI.getSQLString("UpdateDCAuthToken", new Object[][] {{"CONNDBINFOID", connDBInfoId}, {"AUTHTOKEN", authToken}});		
		SQLQueryAPI.executeUpdate(updateQuery, null);
	}

	public static String getResponseFromURL(String address, String authToken) {
		// The literal string "null" matches none of the service checks below and avoids calling
		// equals on a null reference.
		return getResponseFromURL(address, authToken, "null");
	}

	/**
	 * Returns the body on HTTP 200, and "Invalid API Key" on 401 only for mobiledevicemanagerop.
	 * Every other status, and any exception, returns an empty string after logging. authToken must
	 * not be null.
	 */
	public static String getResponseFromURL(String address, String authToken, String subService) {
		int status = 0;
		String response = "";
		try {
			TargetURL turl = new TargetURL(address, TargetURL.Method.GET);
            // With no token, only a User-Agent header is sent. The login call in getAccessToken
            // relies on this.
            if(!authToken.equals("")) {
                turl.addHeader("Authorization", authToken, true, false);
            }
            else {
                turl.addHeader("User-Agent", "AnalyticsPlus", true,false);
            } 
             // The signature parameter is added only for patchmanagerpluscloud calls to the
             // consent endpoint.
             if(subService.equals("patchmanagerpluscloud") && address.contains(ENABLE_CONSENT)) {
             	turl.addParam("iscsignature", SecurityUtil.sign(), true, false, false);
            }
            status = turl.execute();
            if(status == HttpURLConnection.HTTP_OK) {
            	response = turl.getResponseAsString();
            }
            else if (status == HttpURLConnection.HTTP_UNAUTHORIZED && subService.equals("mobiledevicemanagerop")) {
            	response = "Invalid API Key";
            }
            else {
            	throw new Exception();
            }
		}
		catch(Exception e) {
			// A status of 0 means the failure happened before any response came back, so the stack
			// trace is logged. Otherwise only the HTTP status is logged.
			if(status == HttpURLConnection.HTTP_OK || status == 0) {
				logger.log(Level.SEVERE, "exception", e);
			}
			else {
				logger.log(Level.SEVERE, "Error while getting response from Desktop Central via API. Status = {0}", status);
			}
		}
		return response;
	}

	/**
	 * On-premise builds take the address and token from the request and encrypt the token. Cloud
	 * builds use getBaseURL and a one-hour OAuth token prefixed with "Zoho-oauthtoken ". For
	 * desktopcentralop and patchmanagerplusop, userName and authType come from the request. For
	 * other services the email is used, with "MDM" for mobiledevicemanagerop and "Local
	 * Authentication" otherwise.
	 */
	public static void insDCConnDetails(Long connDBInfoId, Long dbId, ZDBRequest req, String service) throws Exception {
		ZRDCCommonInfo dcci = ZRDCCommonInfo.getInstance();
		String address = (ZDBUtil.IS_ONPREMISE_BUILD) ? req.getParameter("ACCOUNT") : getBaseURL();
		String userName = (service.equals("desktopcentralop") || service.equals("patchmanagerplusop"))? req.getParameter("CLIENTNAME") : req.getEmailId();
		String authType = (service.equals("desktopcentralop") || service.equals("patchmanagerplusop"))? req.getParameter("AUTHTYPE") : (service.equals("mobiledevicemanagerop"))? "MDM" : "Local Authentication";
		String authToken = (ZDBUtil.IS_ONPREMISE_BUILD) ? EARUtil.encrypt(req.getParameter("TOKEN")) : "Zoho-oauthtoken "+ConnectorUtil.getOneHourValidOAuthToken(req, req.getZUID(), "PatchManagerPlusCloud", dcci.getConsumerKey(service), SCOPE);
		String sql = SQLQueryAPI.getSQLString("InsertIntoDCConnDetails", new Object[][] {{"CONNDBINFOID", connDBInfoId}, {"ADDRESS", address}, {"USERNAME", userName}, {"AUTHTYPE", authType}, {"AUTHTOKEN", authToken}});
		SQLQueryAPI.execute(sql, null);
	}

	/**
	 * Mapping: desktopcentralop and patchmanagerplusop give 1, patchmanagerpluscloud gives 2,
	 * mobiledevicemanagerop gives 3, and anything else gives 0.
	 */
	private static int getAuthTypeBasedOnSubService(String subService) {
		if(subService.equals("desktopcentralop") || subService.equals("patchmanagerplusop")) {
			return 1;
		}
		else if(subService.equals("mobiledevicemanagerop")) {
			return 3;
		}
		else if(subService.equals("patchmanagerpluscloud")) {
			return 2;
		}
		else {
			return 0;
		}
	}

	/**
	 * Logs in with basic credentials, then checks the server build. The result always carries
	 * STATUS, and adds the token, account, client name and domain only when the login succeeds on
	 * a supported build.
	 */
	public static JSONObject getAccessToken(ZDBRequest req,boolean isReauth) throws Exception {
		JSONObject resp = new JSONObject();
		String address = ZRDCCommonInfo.validateAddress(req.getParameter("ACCOUNT"));
		String name = req.getParameter("BASIC_AUTH_USERNAME");
		String password = req.getParameter("BASIC_AUTH_PASSWORD");
		// This line sits outside the try, so on a first login a missing AUTH_MODE throws
		// NullPointerException out of the method instead of producing an error result.
		String authType=isReauth ? req.getParameter("AUTH_DOMAIN") : ((req.getParameter("AUTH_MODE").equals("Basic")) ? "local_authentication" : req.getParameter("AUTH_DOMAIN"));
		JSONObject receivedResponse;  
		try {
			String authAddress = address+AUTHENTICATION_API+"?username="+URLEncoder.encode(name, "UTF-8")+"&password="+URLEncoder.encode(password, "UTF-8");
			if(authType.equals("local_authentication"))
			{
				authAddress = authAddress+"&auth_type="+authType;
			}
			else
			{
				// Any value other than local_authentication is sent as an AD domain name.
				authAddress = authAddress+"&auth_type="+"ad_authentication"+"&domainName="+URLEncoder.encode(authType, "UTF-8");
			}
			String apiResponse = getResponseFromURL(authAddress, "");
			if(!apiResponse.equals("")) {
				receivedResponse = new JSONObject(apiResponse);
				// A status that is not a String throws ClassCastException, which the catch below
				// turns into STATUS error.
				String status = (String)receivedResponse.get("status");
				String authToken = "";
				if(status.equals("success"))
				{
					authToken = receivedResponse.getJSONObject("message_response").getJSONObject("authentication").getJSONObject("auth_data").getString("auth_token");
					String getBuildVersion = address+PRODUCT_VERSION;
					apiResponse = getResponseFromURL(getBuildVersion, authToken);
					// If the version call failed, apiResponse is empty, so this throws
					// JSONException and the result becomes STATUS error.
					receivedResponse = new JSONObject(apiResponse);
					Long buildVersion = (long) 0;
					if(receivedResponse.get("status").equals("success"))
					{
						buildVersion = receivedResponse.getJSONObject("message_response").getJSONObject("discover").getJSONObject("server_data").getLong("build_no");
					}
					else if(receivedResponse.get("status").equals("error"))
					{
						// Older servers answer PRODUCT_VERSION with status error, so the build is
						// read from the serverinfo endpoint instead. Any other status leaves
						// buildVersion at 0, which counts as unsupported.
						apiResponse = getResponseFromURL(address+"/api/1.3/desktop/serverinfo", authToken);
						receivedResponse = new JSONObject(apiResponse);
						buildVersion = receivedResponse.getJSONObject("message_response").getJSONObject("serverinfo").getJSONObject("server_data").getLong("build_no");
					}
					// Example: build 100360 gets the unsupported message, while 100361 passes.
					if(buildVersion < Long.parseLong("100361"))
					{
						resp.put("STATUS_MESSAGE", "Integration for this version of Desktop Central is not supported, please use version 100361 or later");
						resp.put("MESSAGE_TYPE", "Unsupported version");
						resp.put("STATUS", "error");					
					}
					else
					{
						resp.put("STATUS", status);
						resp.put("access_token", authToken);
						resp.put("account", address);
						resp.put("client_name", req.getParameter("BASIC_AUTH_USERNAME"));
						resp.put("auth_domain", req.getParameter("AUTH_DOMAIN"));
					}
				}
				else
				{
					// A failed login passes the server's error_description and message_type
					// through unchanged.
					resp.put("STATUS_MESSAGE", receivedResponse.get("error_description"));
					resp.put("MESSAGE_TYPE", receivedResponse.get("message_type"));
					resp.put("STATUS", status);
				}
			}
			else {
				resp.put("STATUS_MESSAGE", "No API response");
				resp.put("STATUS", "error");
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			// The caller gets only STATUS error, with no message.
			resp.put("STATUS", "error");
		}
		return resp;
	}

	/**
	 * CLIENTSECRET is sent as the Authorization value. Passing the service lets a 401 for
	 * mobiledevicemanagerop come back as "Invalid API Key".
	 */
	public static JSONObject checkBuildVersionAndValidity(ZDBRequest req, String service) {
		JSONObject resp = new JSONObject();
		String apiResponse = "";
		JSONObject receivedResponse;
		try {
			String address = ZRDCCommonInfo.validateAddress(req.getParameter("ACCOUNT"));
			String authAddress = address+"/api/v1/mdm/server_details";
			apiResponse = getResponseFromURL(authAddress, req.getParameter("CLIENTSECRET"), service);
			if(apiResponse.equals("Invalid API Key") || apiResponse.equals("")) {
				resp.put("STATUS_MESSAGE", "Unable to perform integration, please make sure that you have entered the proper API Key");
				resp.put("MESSAGE_TYPE", "Authorization error");
				resp.put("STATUS", "error");
				return resp;
			}
			receivedResponse = new JSONObject(apiResponse);
			Long buildVersion = receivedResponse.getLong("build_number");
			// Example: build 92580 is rejected and 92581 is accepted.
			if(buildVersion < Long.parseLong("92581")) {
				resp.put("STATUS_MESSAGE", "Integration for this version of Mobile Device Manager Plus is not supported, please use version 92581 or later");
				resp.put("MESSAGE_TYPE", "Unsupported version");
				resp.put("STATUS", "error");
			}
			else {
				resp.put("STATUS", "success");
				resp.put("access_token", req.getParameter("CLIENTSECRET"));
				resp.put("account", address);
				resp.put("subService", req.getParameter("SUBSERVICE"));
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Mobile Device Manager Plus - error while verifying build version of MDM. Received API response -> " + apiResponse, e);
			// The put is wrapped because JSONObject.put declares JSONException.
			try {
				resp.put("STATUS", "error");
			}
			catch(JSONException je) {
				logger.log(Level.SEVERE, "exception", je);
			}
		}
		return resp;
	}

	/**
	 * Because MOD_VS_TABLES maps a module only to itself, the result has one key whose value lists
	 * that module's field names in map order. An unknown module makes addAll throw
	 * NullPointerException.
	 */
	public static JSONObject getModuleDetails(String modName) throws Exception{
		ArrayList<String> selMods = new ArrayList<String>();
		selMods.addAll(MOD_VS_TABLES.get(modName));

		JSONObject selModVsFields = new JSONObject();
		for(String mod : selMods){
			JSONArray columnsList = new JSONArray(DC_MODULEID_FIELDS_MAP.get(mod).keySet());
			selModVsFields.put(mod, columnsList);
		}

		return selModVsFields;
	}

	public static JSONObject fetchModulesList(ArrayList<String> receivedModules,JSONObject orgDetsResp,String subService) throws Exception{
		int currentModule;
		// Filtering happens only when the counts differ. It edits orgDetsResp in place and returns
		// that same object.
		if(receivedModules.size() != orgDetsResp.getJSONArray("modules").length()) {
			for(currentModule = 0 ; currentModule < orgDetsResp.getJSONArray("modules").length() ; currentModule++) {
				String tableName = (String)orgDetsResp.getJSONArray("modules").getJSONObject(currentModule).get("name");
				// desktopcentralop drops the MDM_TABLES entries, mobiledevicemanagerop drops
				// nothing by this rule, and other services drop "Restrictions".
				Boolean deleteMDMTableFromDC = (subService.equals("desktopcentralop")) ? (Arrays.asList(MDM_TABLES).contains(tableName)) : (subService.equals("mobiledevicemanagerop")) ? (false):(tableName.equals("Restrictions"));
				// Entries listed in MDM_TRANSPOSE_TABLES are also dropped. Any entry not in
				// receivedModules is dropped unless it is "Restrictions".
				if(deleteMDMTableFromDC || Arrays.asList(MDM_TRANSPOSE_TABLES).contains(tableName) || ((!receivedModules.contains(tableName)) && !(tableName.equals("Restrictions")))) {
					orgDetsResp.getJSONArray("modules").remove(currentModule);
					// Steps back so the element that shifted into this slot is checked next.
					// Example: with [A,B,C] and received [A,C], B is removed at index 1, the index
					// returns to 1, and C is then kept.
					currentModule--;
				}
			}
		}
		return orgDetsResp;
	}

	public static ArrayList<String> fetchModules(String address, String authToken) {
		return fetchModules(address,authToken,"null");
	}

	public static String getBaseURL() {
		// The host comes from global settings, and the scheme is always https.
		String patchManagerPlusHost = ZDBGlobalSettings.get("conn.patchmanagerplus.host", "host.example");
		return "https://"+patchManagerPlusHost;
	}
	public static ArrayList<String> fetchModules(String address, String authToken, String subService) {
		ArrayList<String> modules = new ArrayList<String>();
		String apiResponse = "";
		int i,size,j;
		JSONObject receivedResponse;

		// MDM uses its own reports path; every other service uses MODULES_API.
		address += (subService.equals("mobiledevicemanagerop") ? "/api/v1/mdm/reports/modules" : MODULES_API);

		try {
			apiResponse = getResponseFromURL(address, authToken,subService);
			// An empty or failed response throws JSONException here, so the method returns an
			// empty list.
			receivedResponse = new JSONObject(apiResponse);
			JSONArray receivedModules = receivedResponse.getJSONObject("message_response").getJSONArray("modules");
			size = receivedModules.length();
			for(i =0;i<size;i++)
			{
				JSONArray objectInArray = receivedModules.getJSONObject(i).getJSONArray("tableDetails");
				for(j=0;j<objectInArray.length();j++)
				{
					// Collects every tableName from each module's tableDetails, flattened in
					// response order. A JSON error partway through leaves the names already added
					// in the list.
					modules.add(objectInArray.getJSONObject(j).getString("tableName"));
				}
			}
		}
		catch (JSONException e) {
			logger.log(Level.SEVERE, "Desktop Central error while fetching modules. Received API response -> " + apiResponse, e);
		}
		return modules;
	}
}
