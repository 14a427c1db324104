/*
 * Validates and stores the settings of an OPM connection and talks to the OPM server over HTTP.
 * Request parameters host, port, protocol and OPMKey become a base URL in getOPMDetailsFromReq.
 * getOPMBuildNumber calls the license-details endpoint through getJsonResponse, which adds the API
 * key to the parameter map and sends it via getURL or postURL, with urlBuilder encoding the
 * parameters. The build found there is checked against the least supported build, then written
 * with host, port, protocol and key to the OPM connection row by the insert or update query.
 * Network failures surface as OPM_CANT_REACH and unparsable replies as OPM_CANT_PARSE.
 */
package com.zoho.reports.connector.restapi.itom.opm;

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

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class OPMIntegUtil {

    private static final Logger LOGGER = Logger.getLogger(OPMIntegUtil.class.getName());

    /**
     * Fetches the build number before the insert, so an unreachable server or a rejected key
     * throws before any row is written. OPMSyncFrom must be present and numeric, since
     * Long.valueOf throws otherwise. A missing port is stored as an empty string.
     */
    static void insertOPMConnectionInfo(long connDBInfoId, ZDBRequest req) throws Exception {

        String host = req.getParameter("host"),
                port = req.getParameter("port");
        Long initialSyncFrom = Long.valueOf(req.getParameter("OPMSyncFrom"));
        String protocol = req.getParameter("protocol");
        String opmKey = req.getParameter("OPMKey");
        Integer buildNumber = getOPMBuildNumber(getOPMDetailsFromReq(req).get("baseURL"), opmKey);

        port = (port == null) ? "" : port;

        SQLQueryAPI.executeUpdate("AddOPMDBInfo",
                new Object[][]{
                        {"CONNDBINFOID", connDBInfoId}, {"HOST", host}, {"PORT", port}, {"PROTOCOL", protocol},
                        {"APIKEY", opmKey}, {"BUILDNUMBER", buildNumber}, {"INITIALSYNCFROM", initialSyncFrom}
                }, null
        );
    }

    /**
     * Asks the server's license-details endpoint for its build and turns it into an integer. An
     * error object in the reply throws OPM_INTEG_NOT_SUPPORTED when its code is 5002 and
     * OPM_API_KEY_INVALID for any other code. A reply without BUILD_NUMBER gives -1.
     */
    public static Integer getOPMBuildNumber(String baseUrl, String opmKey) {

        Map<String, String> params = new HashMap<>();

        Object obj = OPMIntegUtil.getJsonResponse(baseUrl + "/api/json/admin/licenseDetails", params, opmKey, false);

        JSONObject json = (JSONObject)obj;
        if(json.get("error") != null) {
            if(((Number) ((JSONObject) json.get("error")).get("code")).intValue() == 5002) {
                throw new ZDBException(OPMErrorCodes.OPM_INTEG_NOT_SUPPORTED);
            } else {
                throw new ZDBException(OPMErrorCodes.OPM_API_KEY_INVALID);
            }
        }

        String buildNo = json.get("BUILD_NUMBER") == null ? "" : json.get("BUILD_NUMBER").toString();

        // Dots are dropped, and values shorter than five digits are padded with trailing zeros.
        // For example, "12.6" becomes "126", then 126 * 10^(5-3) = 12600, and "12.5.1" becomes
        // 1251 * 10 = 12510. Values of five or more digits are kept as they are.
        buildNo = buildNo.replace(".", "");

        buildNo =  ((buildNo.length() < 5) && (!buildNo.isEmpty())) ? String.valueOf((Integer.parseInt(buildNo) * (int)Math.pow(10, (5-buildNo.length()))))
                                                                        : buildNo;
        return (buildNo.isEmpty()) ? -1 : Integer.parseInt(buildNo);
    }

    /**
     * Throws unless the user may set up an OPM connector for the unique id derived from the
     * request, and freepass skips the check entirely. Every failure path ends in a
     * ServletException, including the already-exists-for-user error raised below, which the inner
     * catch wraps.
     */
    static void checkIfUsercanAddOPMConnector(ZDBRequest req, boolean freepass) throws Exception {
        if(freepass) {
            return;
        }

        String uniqueId = RESTAPIConnUtil.getUniqueID(req, "opm");
        try {
            ConnectorUtil.checkIfUserCanSetup(req, ConnectorService.OPM.getService(), "UNIQUEID", uniqueId, uniqueId);
            return;
        } catch (Exception ex) {
            // When the org already has a setup for this id, the second element of the stored info
            // is compared with the caller's ZUID, so the more specific already-exists-for-user
            // error can be raised.
            if(ex instanceof ZDBException && ((ZDBException) ex).isInstanceOf(ConnectorErrorCodes.CONN_DB_ALREADY_EXISTS_IN_ORG)) {
                try {
                    Object[] connOrgInfo = ConnectorUtil.getConnUserInfo(uniqueId, ConnectorService.OPM.getService());
                    Long existingSetupOwner = (Long) connOrgInfo[1];
                    if (existingSetupOwner == req.getZUID()) {
                        throw new ZDBException(ConnectorErrorCodes.CONN_DB_ALREADY_EXISTS_FOR_USER, new Object[]{"ManageEngine OpManager"}, null);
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
     * Adds apiKey to the caller's map, so the map is changed after the call, and sends it as the
     * query string (GET) or as the form body (POST). A reply that isn't JSON throws
     * OPM_CANT_PARSE, while transport errors arrive as OPM_CANT_REACH from the send methods.
     */
    private static Object getJsonResponse(String url, Map<String, String> params, String apiKey, boolean postRequest) throws ZDBException {
        JSONParser parser = new JSONParser();

        params.put("apiKey", apiKey);

        try {
            String response = postRequest ? postURL(url, params) : getURL(url, params);
            return parser.parse(response);
        } catch (ParseException e) {
            e.printStackTrace();
            LOGGER.severe("Can't parse the json response from: " + url);
            throw new ZDBException(OPMErrorCodes.OPM_CANT_PARSE);
        }
    }

    /**
     * Uses the same send path as getJsonResponse but returns the raw body unparsed. It also adds
     * apiKey to the caller's map.
     */
    public static String getResponseFor(String url, Map<String, String> params, String apiKey, boolean postRequest) throws ZDBException {
        params.put("apiKey", apiKey);
        return postRequest ? postURL(url, params) : getURL(url, params);
    }

    private static String getURL(String url, Map<String, String> params) throws ZDBException {
        StringBuilder response = new StringBuilder();

        try {
            url = urlBuilder(url, params);

            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

            // The timeout comes from the connector.opm.connection.timeout setting, with a default
            // of 1800000 ms (30 minutes). It applies separately to connecting and to reading.
            int timeout = Integer.parseInt(ZDBGlobalSettings.get("connector.opm.connection.timeout", "1800000"));
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);

            try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                String inputLine;

                // Lines are joined with their line breaks dropped.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
            }

        } catch (IOException e) {
            // The exception text may carry the request URL, which holds the API key
            LOGGER.log(Level.SEVERE, "OPM GET request failed: {0}", e.getClass().getName());
            throw new ZDBException(OPMErrorCodes.OPM_CANT_REACH);
        }

        return response.toString();
    }

    /**
     * Sends the parameters as a URL-encoded form body instead of in the URL.
     */
    private static String postURL(String url, Map<String, String> paramMap) throws ZDBException {
        StringBuilder response = new StringBuilder();

        try {
            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

            con.setRequestMethod("POST");

            int timeout = Integer.parseInt(ZDBGlobalSettings.get("connector.opm.connection.timeout", "1800000"));
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);

            con.setDoOutput(true);

            DataOutputStream wr = null;
            try {
                wr = new DataOutputStream(con.getOutputStream());
                // urlBuilder with an empty base yields "?k=v&...", and substring(1) drops the
                // leading '?'. Both callers add apiKey first, so the map is never empty here.
                String urlParameters = urlBuilder("", paramMap).substring(1);
                wr.writeBytes(urlParameters);
                wr.flush();
            } finally {
                if (wr != null) {
                    wr.close();
                }
            }
            // Reads the reply only after the form body has been written and its stream closed.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                String inputLine;

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
            }

        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.toString(), e);
            throw new ZDBException(OPMErrorCodes.OPM_CANT_REACH);
        }
        return response.toString();
    }

    /**
     * Appends the parameters to the base as a query string, with values URL-encoded as UTF-8 and
     * keys left as given. For example, base "/x" with {a=1, b="c d"} gives "/x?a=1&b=c+d", in the
     * map's iteration order. An empty map returns the base unchanged.
     */
    private static String urlBuilder(String getUrl, Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder url = new StringBuilder();

        url.append(getUrl);

        Enumeration<String> values = Collections.enumeration(params.keySet());
        if (values.hasMoreElements()) {
            String str = values.nextElement();
            url.append("?").append(str).append("=").append(URLEncoder.encode(params.get(str), "UTF-8"));
            while (values.hasMoreElements()) {
                str = values.nextElement();
                url.append("&").append(str).append("=").append(URLEncoder.encode(params.get(str), "UTF-8"));
            }
        }
        return url.toString();
    }

    /**
     * Turns a module sync status code into a localized message: 1 and 200 mean success, 2 and 700
     * failure, 0 to be initiated, 3 initial fetch in progress, and 4 and 100 initial fetch done.
     * Any other code returns null.
     */
    public static String getModuleStatus(ZDBRequest req, int status) {
        String str = null;
        switch (status) {
            case 1:
            case 200:
                str = I18NAPI.getValForRequest(req, "zrpt.conn.mod_sync_success");
                break;
            case 2:
            case 700:
                str = I18NAPI.getValForRequest(req, "zrpt.conn.mod_sync_failure");
                break;
            case 0:
                str = I18NAPI.getValForRequest(req, "zrpt.zpinteg.mod_to_be_initiated");
                break;
            case 3:
                str = I18NAPI.getValForRequest(req, "zrpt.conn.js.initfetch_in_progress");
                break;
            case 4:
            case 100:
                str = I18NAPI.getValForRequest(req, "zrpt.conn.mod_initfetch_success");
                break;
        }
        return str;
    }

    /**
     * Rechecks the key and build first and throws an Exception carrying the localized message when
     * the check reports an error. The build number is then fetched again from the server for the
     * update.
     */
    public static void saveOPMDetails(ZDBRequest req, long connDBInfoId) throws Exception {
        JsonObject checkResult = checkOPMKeyandBuild(req);
        if ("error".equals(checkResult.get("status").getAsString())) {
            throw new Exception(checkResult.get("message").getAsString());
        }

        String host = req.getParameter("host"), port = req.getParameter("port");
        String protocol = req.getParameter("protocol");
        String opmKey = req.getParameter("OPMKey");

        port = (port == null) ? "" : port;
        Integer buildNumber = getOPMBuildNumber(getOPMDetailsFromReq(req).get("baseURL"), opmKey);
        updateOPMDbInfo(connDBInfoId, host, port, protocol, opmKey, buildNumber);
    }

    private static void updateOPMDbInfo(long connDBInfoId, String host, String port, String protocol, String opmKey,
                                        Integer buildNumber) throws Exception {
        SQLQueryAPI.executeUpdate("UpdateOPMDBInfo", new Object[][]{{"CONNDBINFOID", connDBInfoId}, {"HOST", host}, {"PORT", port}, {"PROTOCOL", protocol}, {"APIKEY", opmKey}, {"BUILDNUMBER", buildNumber}}, null);
    }

    /**
     * Runs the generic edit-settings update and then the OPM-specific save inside one callback
     * handed to a new transaction. CONNDBINFOID is required from the request.
     */
    public static void saveOPMConnectorSettings(ZDBRequest req) throws Exception {
        ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {


            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                long connDBInfoId = req.getRequiredLongParam("CONNDBINFOID");

                Connector conn = new OPMConnector(connDBInfoId, req);
                conn.updateEditSettings(req);
                saveOPMDetails(req, connDBInfoId);
                return true;
            }
        };
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
    }

    public static HashMap<String, String> getOPMDetailsFromReq(ZDBRequest req){
        String host = req.getParameter("host");
        String port = req.getParameter("port");
        String protocol = req.getParameter("protocol");
        String opmKey = req.getParameter("OPMKey");

        port = (port == null || port.trim().isEmpty()) ? "" : ":"+port;

        String baseURL  = protocol+"//"+host+port;

        HashMap<String, String> map = new HashMap<>();

        map.put("apiKey", opmKey);

        map.put("baseURL", baseURL);

        return map;
    }

    /**
     * Gets the least compatible OPM build from the shared ITOM lookup, passing 11600 as the
     * fallback.
     */
    public static String getLeastSupportedOPMBuild(){
        return ITOMIntegUtil.getLeastCompatibleBuild("opm","11600");
    }

    /**
     * Returns a status/message object instead of throwing when the build is too old or the key is
     * rejected. Builds compare as integers, so with a threshold of 11600, 12510 passes and 11500
     * fails, and a reply without a build number gives -1, which fails too. Other errors, such as
     * OPM_CANT_REACH or OPM_INTEG_NOT_SUPPORTED, are rethrown.
     */
    public static JsonObject checkOPMKeyandBuild(ZDBRequest req) throws Exception {
        Map<String, String> map = getOPMDetailsFromReq(req);
        JsonObject returnObj = new JsonObject();
        try {
            String opmBuild = getOPMBuildNumber(map.get("baseURL"), map.get("apiKey")).toString();

            String leastSupportedBuild = getLeastSupportedOPMBuild();

            if(Integer.parseInt(opmBuild) < Integer.parseInt(leastSupportedBuild)){
                returnObj.addProperty("status", "error");
                returnObj.addProperty("message", I18NAPI.get(req).f("zrop.opm.build.incompatible",leastSupportedBuild,String.valueOf(opmBuild)));
            }
            else{
                returnObj.addProperty("status", "success");
                returnObj.addProperty("message", I18NAPI.get(req).f("zrop.opm.build.compatible", String.valueOf(opmBuild), ZDBDomainAPI.getProductName(req)));
            }
            return returnObj;
        }catch (Exception e){
            if(e instanceof ZDBException && ((ZDBException)e).errorName.equals(OPMErrorCodes.OPM_API_KEY_INVALID.errorName)){
                returnObj.addProperty("status", "error");
                returnObj.addProperty("message", req.g("zrop.opm.apikey.incorrect"));
                return returnObj;
            } else {
                throw e;
            }
        }
    }

    /**
     * Returns the OPM_CANT_REACH message key for a raw ConnectException or for a ZDBException
     * carrying that error name, and defaultMsg for anything else.
     */
    static String getMessageForException(Exception e, String defaultMsg) {
        if(e instanceof ConnectException) {
            defaultMsg = OPMErrorCodes.OPM_CANT_REACH.errorMsgKey;
        } else if(e instanceof ZDBException && ((ZDBException)e).errorName.equals(OPMErrorCodes.OPM_CANT_REACH.errorName)) {
            defaultMsg = OPMErrorCodes.OPM_CANT_REACH.errorMsgKey;
        }
        return defaultMsg;
    }

    /**
     * Rewrites the whole OPM row from the stored info with the new build number, writing the
     * stored access token back as the API key.
     */
    public static void updateBuildNumberInDb(OPMDBInfo connectorDBInfo, Integer buildNumber) throws Exception{
        updateOPMDbInfo(connectorDBInfo.getConnectorDBInfoId(), connectorDBInfo.getHost(), connectorDBInfo.getPort(), connectorDBInfo.getProtocol(), connectorDBInfo.getAccessToken(),
                buildNumber);
    }

    public static void updateConnLastSuccessfulTime(long connectorDBInfoId, long lastSuccessfulFetchTime) throws Exception {
        String sql = SQLQueryAPI.getSQLString("SetOPMConnLastSuccessfulTime", new Object[][]{{"LASTSUCCESSFULTIME",lastSuccessfulFetchTime},{"CONNDBINFOID",connectorDBInfoId}});
        SQLQueryAPI.executeUpdate(sql, null);
    }
}
