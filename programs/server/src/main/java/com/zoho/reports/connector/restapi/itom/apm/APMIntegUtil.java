/*
 * Validates and stores connection details for an APM server, and calls that server's JSON API. The
 * request parameters host, port, protocol and APMKey are turned into a base URL and an API key.
 * Each remote call goes through getJsonResponse, which adds the key as a query parameter, fetches
 * the body with getPage, checks its "response-code" with processResponse, and only then parses it.
 * The build number is read by running SQL on the APM side through GetQueryOutput, and
 * checkAPMKeyAndBuild compares it with the least supported build before details are saved. The
 * remaining methods write connector and performance-module rows through named queries in
 * SQLQueryAPI.
 */
package com.zoho.reports.connector.restapi.itom.apm;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.google.gson.JsonObject;
import com.zoho.reports.connector.Connector;
import com.zoho.reports.connector.ConnectorErrorCodes;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.restapi.RESTAPIConnUtil;
import com.zoho.reports.connector.restapi.itom.common.ITOMIntegUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class APMIntegUtil {

    private static final Logger LOGGER = Logger.getLogger(APMIntegUtil.class.getName());

    /**
     * Inserts the connection row for a new connector. The build number is fetched from the APM
     * server before the insert, so the server must be reachable and any request error propagates.
     * APMSyncFrom must be numeric, or Long.valueOf throws NumberFormatException. A missing port is
     * stored as an empty string.
     */
    static void insertAPMConnectionInfo(long connDBInfoId, ZDBRequest req) throws Exception {

        String host = req.getParameter("host");
        String port = req.getParameter("port");
        Long initialSyncFrom = Long.valueOf(req.getParameter("APMSyncFrom"));
        String protocol = req.getParameter("protocol");
        String apmKey = req.getParameter("APMKey");
        // This is a live network round trip. It yields null when the build query returns no row or
        // a null value, and null is then stored as the build number.
        Integer buildNumber = getAPMBuildNumber(getAPMDetailsFromReq(req));
        port = (port == null) ? "" : port;

        SQLQueryAPI.executeUpdate("AddAPMDBInfo", new Object[][] { { "CONNDBINFOID", connDBInfoId }, { "HOST", host }, { "PORT", port }, { "PROTOCOL", protocol }, { "APIKEY", apmKey }, { "BUILDNUMBER", buildNumber }, { "INITIALSYNCFROM", initialSyncFrom } }, null);
    }

    /**
     * Returns at once when freePass is set. Otherwise every failure of the setup check leaves this
     * method wrapped in a ServletException.
     */
    static void checkIfUserCanAddAPMConnector(final ZDBRequest req, boolean freePass) throws Exception {
        if (freePass) {
            return;
        }
        String uniqueId = RESTAPIConnUtil.getUniqueID(req, "apm");
        try {
            ConnectorUtil.checkIfUserCanSetup(req, ConnectorService.APM.getService(), "UNIQUEID", uniqueId, uniqueId);
        } catch (Exception ex) {
            // When the organisation already has this APM setup, the owner of the existing setup is
            // looked up. If the owner is the calling user, a per-user error is raised instead.
            // That ZDBException is caught by the inner catch and wrapped, so callers see it as the
            // cause of a ServletException. For any other owner, control falls through and the
            // original exception is wrapped.
            if (ex instanceof ZDBException && ((ZDBException) ex).isInstanceOf(ConnectorErrorCodes.CONN_DB_ALREADY_EXISTS_IN_ORG)) {
                try {
                    Object[] connOrgInfo = ConnectorUtil.getConnUserInfo(uniqueId, ConnectorService.APM.getService());
                    Long existingSetupOwner = (Long) connOrgInfo[1];
                    if (existingSetupOwner == req.getZUID()) {
                        throw new ZDBException(ConnectorErrorCodes.CONN_DB_ALREADY_EXISTS_FOR_USER, new Object[] { "ManageEngine AppManager" }, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new ServletException(e);
                }
            }
            ex.printStackTrace();
            throw new ServletException(ex);
        }
    }
    
     /**
      * Checks the response code before parsing, so an error code from the server surfaces as an
      * exception rather than as JSON. processResponse parses the body once to read the code, and
      * it is parsed a second time here to return the whole object. The caller's params map is
      * changed to include the API key.
      */
     private static Object getJsonResponse(String url, Map<String, String> params, String apiKey) throws Exception {
        String response = getResponseFor(url, params, apiKey);
        processResponse(response);
        JSONParser parser = new JSONParser();
        return parser.parse(response);
    }
    
     /**
      * Fetches the URL and returns the body with all lines joined and no newline separators
      * between them.
      */
     private static String getPage(final String url, final Map<String, String> params) throws ZDBException {
        StringBuilder response = new StringBuilder();
        try {
             String requestUrl = urlBuilder(url, params);
             URL obj = new URL(requestUrl);
             HttpURLConnection con = (HttpURLConnection) obj.openConnection();
             // One value sets both the connect and the read timeout, in milliseconds, with a
             // default of 1800000 (30 minutes). A non-numeric setting throws
             // NumberFormatException, which is not caught here.
             int timeout = Integer.parseInt(ZDBGlobalSettings.get("connector.apm.connection.timeout", "1800000"));
             con.setConnectTimeout(timeout);
             con.setReadTimeout(timeout);
             BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
             try {
                 String inputLine;
                 while ((inputLine = in.readLine()) != null) {
                     response.append(inputLine);
                 }
             } finally {
                 // Closing in finally releases the reader even when a read fails partway.
                 in.close();
             }
         } catch (IOException e) {
             // The exception message may contain the request URL, which carries the API key
             LOGGER.log(Level.SEVERE, "Request to APM failed : " + e.getClass().getName());
             // Every IOException, including an HTTP error status raised by getInputStream, becomes
             // APM_CANT_REACH, so callers cannot tell a refused connection from an error response.
             throw new ZDBException(APMErrorCodes.APM_CANT_REACH);
         }
         return response.toString();
    }
    
    /**
     * Appends the first parameter after "?" and each later one after "&". Values are URL-encoded
     * as UTF-8, but keys are not. Order follows HashMap iteration. For example {query="a b",
     * apikey="k"} can give base?query=a+b&apikey=k. An empty map makes nextElement throw, but each
     * caller path goes through getResponseFor, which always adds apikey. A null value makes
     * URLEncoder throw.
     */
    private static String urlBuilder(String urlWithOutParams, Map<String, String> params) throws UnsupportedEncodingException {
         StringBuilder url = new StringBuilder();
         url.append(urlWithOutParams);
         Enumeration<String> keys = Collections.enumeration(params.keySet());
         String key = keys.nextElement();
         url.append("?").append(key).append("=").append(URLEncoder.encode(params.get(key), "UTF-8"));
         while (keys.hasMoreElements()) {
             key = keys.nextElement();
             url.append("&").append(key).append("=").append(URLEncoder.encode(params.get(key), "UTF-8"));
         }
         return url.toString();
    }

    /**
     * Maps a status code to a localized label, where two numbering schemes share labels. 1 and 200
     * give sync success, 2 and 700 give sync failure, and 4 and 100 give initial-fetch success. 0,
     * 3, 5 and 300 have their own labels. Any other code returns null.
     */
    public static String getModuleStatus(ZDBRequest req, int status) {
        String moduleStatus = null;
        switch (status) {
        case 1:
        case 200:
            moduleStatus = I18NAPI.getValForRequest(req, "zrpt.conn.mod_sync_success");
            break;
        case 2:
        case 700:
            moduleStatus = I18NAPI.getValForRequest(req, "zrpt.conn.mod_sync_failure");
            break;
        case 0:
            moduleStatus = I18NAPI.getValForRequest(req, "zrpt.zpinteg.mod_to_be_initiated");
            break;
        case 3:
            moduleStatus = I18NAPI.getValForRequest(req, "zrpt.conn.js.initfetch_in_progress");
            break;
        case 4:
        case 100:
            moduleStatus = I18NAPI.getValForRequest(req, "zrpt.conn.mod_initfetch_success");
            break;
        case 5:
            moduleStatus = I18NAPI.getValForRequest(req, "zrpt.conn.mod_initfetch_failure");
            break;
        case 300:
            moduleStatus = I18NAPI.getValForRequest(req, "zrpt.conn.mod_partial_fetch");
            break;
        default:
            break;
        }
        return moduleStatus;
    }

    /**
     * Runs the key-and-build check first and turns an "error" status into a plain Exception
     * carrying the localized message. Both return paths of checkAPMKeyAndBuild set "status", so
     * the lookup never sees null. The build number is then fetched again in a second round trip
     * before the row is updated. The initial sync time is not touched here.
     */
    public static void saveAPMDetails(ZDBRequest req, long connDBInfoId) throws Exception {
        JsonObject checkResult = checkAPMKeyAndBuild(req);
        if ("error".equals(checkResult.get("status").getAsString())) {
            throw new Exception(checkResult.get("message").getAsString());
        }
        String host = req.getParameter("host");
        String port = req.getParameter("port");
        String protocol = req.getParameter("protocol");
        String apmKey = req.getParameter("APMKey");
        port = (port == null) ? "" : port;
        Integer buildNumber = getAPMBuildNumber(getAPMDetailsFromReq(req));
        updateAPMDbInfo(connDBInfoId, host, port, protocol, apmKey, buildNumber);
    }
    
    /**
     * Both the generic settings update and the APM detail save run inside the one callback given
     * to invokeInNewTransaction. An exception from either step propagates out of executeCode. The
     * callback returns true only after both finish.
     */
    public static void saveAPMConnectorSettings(final ZDBRequest req) throws Exception {
        ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                // Throws if CONNDBINFOID is absent or not a long. This happens before any
                // connector object is built.
                long connDBInfoId = req.getRequiredLongParam("CONNDBINFOID");
                Connector conn = new APMConnector(connDBInfoId, req);
                conn.updateEditSettings(req);
                APMIntegUtil.saveAPMDetails(req, connDBInfoId);
                return true;
            }
        };
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
    }

    /**
     * Records the last successful fetch time for the connector, keyed by CONNDBINFOID.
     */
    public static void updateConnLastSuccessfulTime(long connectorDBInfoId, long lastSuccessfulFetchTime) throws Exception {
        String sql = SQLQueryAPI.getSQLString("SetAPMConnLastSuccessfulTime", new Object[][] { { "LASTSUCCESSFULTIME", (lastSuccessfulFetchTime) }, { "CONNDBINFOID", connectorDBInfoId } });
        SQLQueryAPI.executeUpdate(sql, null);
    }

    /**
     * Keeps the previously seen APM build number alongside the current one.
     */
    public static void updatePreviousAPMBuildNo(long connectorDBInfoId, int buildNo) throws Exception {
        String sql = SQLQueryAPI.getSQLString("SetPreAPMBuild", new Object[][] { { "PREAPMBUILDNUMBER", buildNo }, { "CONNDBINFOID", connectorDBInfoId } });
        SQLQueryAPI.executeUpdate(sql, null);
    }

    /**
     * Same pattern as the APM build update, but for the PREAPLUSBUILDNUMBER column.
     */
    public static void updatePreviousAPlusBuildNo(long connectorDBInfoId, int buildNo) throws Exception {
        String sql = SQLQueryAPI.getSQLString("SetPreAPlusBuild", new Object[][] { { "PREAPLUSBUILDNUMBER", buildNo }, { "CONNDBINFOID", connectorDBInfoId } });
        SQLQueryAPI.executeUpdate(sql, null);
    }

    public static HashMap<String, String> getAPMDetailsFromReq(ZDBRequest req) {
        String host = req.getParameter("host");
        String port = req.getParameter("port");
        String protocol = req.getParameter("protocol");
        String apmKey = req.getParameter("APMKey");
        // A null, empty or whitespace-only port is left out of the URL entirely.
        port = (port != null && !port.trim().isEmpty()) ? (":" + port) : "";
        String baseURL = protocol + "//" + host + port;
        HashMap<String, String> map = new HashMap<>();
        map.put("apikey", apmKey);
        map.put("baseURL", baseURL);
        return map;
    }

    public static void updateAPMDbInfo(long connDBInfoId, String host, String port, String protocol, String apmKey, Integer buildNumber) throws Exception {
        SQLQueryAPI.executeUpdate("UpdateAPMDBInfo", new Object[][] { { "CONNDBINFOID", connDBInfoId }, { "HOST", host }, { "PORT", port }, { "PROTOCOL", protocol }, { "APIKEY", apmKey }, { "BUILDNUMBER", buildNumber } }, null);
    }

    public static String getLeastSupportedAPMBuild(){
        // The result must be a numeric string, because checkAPMKeyAndBuild passes it to
        // Integer.parseInt.
        return ITOMIntegUtil.getLeastCompatibleBuild("apm", "12810");
    }

    /**
     * Probes the key with a request that carries no query, and returns an error early only for the
     * invalid-key error. Every other failure of that probe is ignored. The build lookup that
     * follows makes its own request, and errors from that request propagate out of this method.
     */
    public static JsonObject checkAPMKeyAndBuild(ZDBRequest req) throws Exception {
        Map<String, String> map = getAPMDetailsFromReq(req);
        Map<String, String> params = new HashMap<>();
        JsonObject returnObj = new JsonObject();

        try {
            // getResponseFor adds apikey to params, so the request carries the key as its only
            // parameter.
            getJsonResponse(map.get("baseURL") + "/AppManager/json/GetQueryOutput", params, map.get("apikey"));
        } catch (Exception e) {
            if (e instanceof ZDBException && ((ZDBException) e).errorName.equals(APMErrorCodes.APM_API_KEY_INVALID.errorName)) {
                returnObj.addProperty("status", "error");
                returnObj.addProperty("message", req.g("zrop.apm.apikey.incorrect"));
                return returnObj;
            }
        }

        String leastSupportedBuild = getLeastSupportedAPMBuild();
        Integer apmBuild = getAPMBuildNumber(map);
        // With no build number, the incompatibility message is filled with an empty current build.
        // For example, with least build "12810", build 12800 gives an error listing both numbers,
        // while 12900 gives success.
        if (apmBuild == null) {
            returnObj.addProperty("status", "error");
            returnObj.addProperty("message", I18NAPI.get(req).f("zrop.apm.build.incompatible", leastSupportedBuild, ""));
        }
        else if (apmBuild < Integer.parseInt(leastSupportedBuild)) {
            returnObj.addProperty("status", "error");
            returnObj.addProperty("message", I18NAPI.get(req).f("zrop.apm.build.incompatible", leastSupportedBuild, String.valueOf(apmBuild)));
        } else {
            returnObj.addProperty("status", "success");
            returnObj.addProperty("message", I18NAPI.get(req).f("zrop.apm.build.compatible", String.valueOf(apmBuild), ZDBDomainAPI.getProductName(req)));
        }
        return returnObj;
    }
    
    /**
     * A null or empty body throws APM_CANT_PARSE. Otherwise the body must be a JSON object, or the
     * cast throws ClassCastException. A missing "response-code" becomes the string "null", which
     * falls to the generic error in throwIfInvalidResponse.
     */
    public static void processResponse(String response) throws Exception {
        if (response != null && response.length() > 0) {
            JSONParser parser = new JSONParser();
            Object obj = parser.parse(response);
            String responseCode = String.valueOf(((JSONObject) obj).get("response-code"));
            throwIfInvalidResponse(responseCode, response);
        } else {
            LOGGER.log(Level.SEVERE, "Invalid response : " + response);
            throw new ZDBException(APMErrorCodes.APM_CANT_PARSE);
        }
    }

    /**
     * Codes 4000 and 4447 pass silently, and 4512 is logged but also passes. 4444 raises the
     * role-violation error and 4004 raises the invalid-key error. Any other code throws a plain
     * Exception that carries the full response text.
     */
    private static void throwIfInvalidResponse(String responseCode, String response) throws Exception {
        switch (responseCode) {
        case "4000":
            return;
        case "4447":
            return;
        case "4512":
            LOGGER.log(Level.SEVERE, "From time used for Alarms module(APM) is greater than current time in APM");
            return;
        case "4444":
            LOGGER.log(Level.SEVERE, "Only user with role \"admin\" can integrate APM with " + ZDBDomainAPI.getProductName());
            throw new ZDBException(APMErrorCodes.APM_ROLE_VIOLATION); 
        case "4004":
            // Invalid API key
            throw new ZDBException(APMErrorCodes.APM_API_KEY_INVALID);
        default:
            throw new Exception("Error in executing  API request. Response : " + response);
        }
    }
    
    /**
     * Reads the first row of a query against the server's AM_GLOBALCONFIG table. An empty result
     * is logged and yields null, as does a null VALUE. A non-numeric VALUE throws
     * NumberFormatException to the caller.
     */
    static Integer getAPMBuildNumber(Map<String, String> map) throws Exception {
        String query = "Select VALUE as VALUE from AM_GLOBALCONFIG where name = 'Upgrade_Notification'";
        List<JSONObject> result = getAPMQueryOutput(query, map.get("baseURL"), map.get("apikey"));
        Integer apmBuild = null;
        try {
            Object value = result.get(0).get("VALUE");
            if (value != null) {
                apmBuild = Integer.parseInt(String.valueOf(value));
            }
        } catch (IndexOutOfBoundsException ex) {
            LOGGER.log(Level.SEVERE, "Could not get APM build number. The build number of APM may be less than 12800");
        }
        return apmBuild;
    }

    /**
     * Walks the response object into its "result" array and casts each element to JSONObject. A
     * missing "response" or "result" fails with an exception. The query and base URL, but not the
     * key, are logged before the exception is rethrown unchanged.
     */
    private static List<JSONObject> getAPMQueryOutput(String query, String baseURL, String apiKey) throws Exception {
        List<JSONObject> queryOutput = new ArrayList<>();
        try {
            Map<String, String> params = new HashMap<>();
            params.put("query", query);
            Object obj = getJsonResponse(baseURL + "/AppManager/json/GetQueryOutput", params, apiKey);
            JSONArray array = (JSONArray) ((JSONObject) ((JSONObject) obj).get("response")).get("result");
            for (Object anArray : array) {
                queryOutput.add((JSONObject) anArray);
            }
            return queryOutput;
        } catch (Exception e) {
            LOGGER.severe("Error occurred which processing query : " + query + ". Base URL : " + baseURL);
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Picks a message key for ConnectException and for the cant-reach and role-violation
     * ZDBExceptions. Any other exception keeps defaultMsg. getPage already turns IOExceptions into
     * cant-reach, so both paths give the same key.
     */
    static String getMessageForException(Exception e, String defaultMsg) {
        if (e instanceof ConnectException) {
            defaultMsg = APMErrorCodes.APM_CANT_REACH.errorMsgKey;
        }
        else if (e instanceof ZDBException) {
            if (((ZDBException) e).errorName.equals(APMErrorCodes.APM_CANT_REACH.errorName)) {
                defaultMsg = APMErrorCodes.APM_CANT_REACH.errorMsgKey;
            }
            else if(((ZDBException) e).errorName.equals(APMErrorCodes.APM_ROLE_VIOLATION.errorName)) {
                defaultMsg = APMErrorCodes.APM_ROLE_VIOLATION.errorMsgKey;
            }
        }
        return defaultMsg;
    }

    public static String getResponseFor(final String url, final Map<String, String> params, String accessToken) {
         // Writes the key into the caller's map. A map reused for several calls keeps the key, and
         // it appears in every URL built from that map.
         params.put("apikey", accessToken);
         return getPage(url, params);
    }

      /**
     * returns the performance module related information.
     * @param moduleInfoId connectormoduleinfoid of APM performance module
     * @return APM performance module related information
     */
    public static Object[] getAPMPerfModDetails(long moduleInfoId) throws Exception{
        String sql = SQLQueryAPI.getSQLString("GetAPMPerfModInfo", new Object[][]{ { "CONNMODINFOID", moduleInfoId } });
        // The module id given to RptSQLAdapter is the same CONNMODINFOID used in the query.
        return SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(Long.valueOf(moduleInfoId)));
    }

    /**
     * updates the CycleStartTime of any existing APM performance module.
     * @param moduleInfoId connectormoduleinfoid of APM performance module
     * @param cycleStartTime start time of a fetch cycle of APM performance module.
     */
    public static void updatePerfCycleStartTime(long moduleInfoId, long cycleStartTime) throws Exception{
        String sql = SQLQueryAPI.getSQLString("UpdatePerfCycleStartTime",
                new Object[][] { { "CONNMODINFOID", moduleInfoId }, { "CYCLESTARTTIME", cycleStartTime } });
        SQLQueryAPI.executeUpdate(sql, null);
    }

    /**
     * updates the STARTINGRESID of any existing APM performance module.
     * @param moduleInfoId connectormoduleinfoid of APM performance module
     * @param startingResID starting resource id of APM performance module.
     */
    public static void updatePerfStartingResID(long moduleInfoId, long startingResID) throws Exception{
        String sql = SQLQueryAPI.getSQLString("UpdatePerfStartingResID",
                new Object[][] { { "CONNMODINFOID", moduleInfoId }, { "STARTINGRESID", startingResID } });
        SQLQueryAPI.executeUpdate(sql, null);
    }

    /**
     * updates the CYCLECOMPSTATUS of any existing APM performance module.
     * @param moduleInfoId connectormoduleinfoid of APM performance module
     * @param status cycle completion status of the module.
     */
    public static void updatePerfCycleCompStatus(long moduleInfoId, boolean status) throws Exception{
        String sql = SQLQueryAPI.getSQLString("UpdatePerfCycleCompStatus",
                new Object[][] { { "CONNMODINFOID", moduleInfoId }, { "CYCLECOMPSTATUS", status } });
        SQLQueryAPI.executeUpdate(sql, null);
    }

    /**
     * inserts the initial default values of any APM performance module.
     * @param moduleInfoId connectormoduleinfoid of APM performance module
     */
    public static void insDefPerfModDetails(long moduleInfoId, TransactionOption transactionOption) throws Exception{
        String sql = SQLQueryAPI.getSQLString("InsAPMPerfModInfo", new Object[][]{ { "CONNMODINFOID", moduleInfoId } });
        // This is the only write in this class that passes an adapter carrying the caller's
        // TransactionOption. The other writes pass null.
        SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(null).txnOpt(transactionOption));
    }
}
