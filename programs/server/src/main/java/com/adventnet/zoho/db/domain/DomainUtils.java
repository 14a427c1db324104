/*
 * Static helpers for custom-domain login. They resolve IAM server URLs from configuration, fetch
 * HTTP responses with fixed timeouts, load property files, turn stored file ids into dmfiles
 * links, and create or delete client-portal auth tokens. The token methods build an https URL from
 * getIAMServerUrl and hand a parameter map to ZDBGeneralUtil.getResponseForUrlConnection. The
 * request-based variants first require the request's domain map to be an available custom domain
 * and throw a ZDBException otherwise. Constants are read once at class load.
 */
package com.adventnet.zoho.db.domain;

import com.adventnet.iam.IAMUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.sas.container.AppResources;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DomainUtils {
    private static final String IAM_INTERNAL_SERVER_URL_CONFIGURATION = "accounts.internal.domain";
    private static final String IAM_INTERNAL_SERVER_URL_APPPROP = "zdb.domain.login.iamserver.internal";
    private static final String IAM_EXTERNAL_SERVER_URL_CONFIGURATION = "accounts.external.domain";
    private static final String IAM_EXTERNAL_SERVER_URL_APPPROP = "zdb.domain.login.iamserver";
    private static final Logger LOGGER = Logger.getLogger(DomainUtils.class.getName());
    /**
     * Read once at class load, so later changes to the property are not seen.
     */
    public static final boolean USE_HTTPS = AppResources.getBoolean("zdb.domain.login.usehttps");
    /**
     * Base URL for getDFSFilePath(Long, Long), built from the host port at class load.
     */
    public static final String LOCALHOSTURL = "http://localhost:" + ZDBGeneralUtil.hostPort;
    public static final String SERVICENAME = AppResources.getProperty("service.name");
    public static final String SCOPENAME = "reportsapi";

    /**
     * The SSO and white-label login URLs both use plain http and the internal server. The token
     * calls use https and the external server from getIAMServerUrl.
     */
    public static String getIAMSSOUrl() {
        return "http://"+getInternalIAMServerUrl()+"/"+AppResources.getProperty("zdb.domain.login.sso");
    }

    public static String getIAMDomainLoginUrl() {
        return "http://"+getInternalIAMServerUrl()+"/"+AppResources.getProperty("zdb.domain.login.whitelabel");
    }

    public static String getIAMServerUrl() {
        return ZDBGeneralUtil.getPropValueFromConfigurationOrGlobalSettings(IAM_EXTERNAL_SERVER_URL_CONFIGURATION,IAM_EXTERNAL_SERVER_URL_APPPROP);
    }

    public static String getInternalIAMServerUrl() {
        return ZDBGeneralUtil.getPropValueFromConfigurationOrGlobalSettings(IAM_INTERNAL_SERVER_URL_CONFIGURATION,IAM_INTERNAL_SERVER_URL_APPPROP);
    }

    /**
     * Copies every entry of the properties file into a raw HashMap, so keys and values are Strings
     * despite the Object type. A missing file throws FileNotFoundException, while a failure on
     * close is only logged.
     */
    public static Map<String, Object> loadProperty(String filePath) throws Exception {
        final HashMap propsMap = new HashMap();
        final Properties props = new Properties();
        InputStream is = null;
        try {
            is = new FileInputStream(filePath);
            props.load(is);
            propsMap.putAll(props);
        } finally {
            if (is != null) {
                try {
                    is.close();
                }catch(Exception ex) {
                     LOGGER.log(Level.SEVERE,"Stack Trace : ",ex);
                }
            }
        }
        return propsMap;
    }

    /**
     * Despite the name, this reads the DFS file recorded for the package and domain ids, not a
     * URL. It returns the content, an empty string when the read gives null, or null when the DFS
     * lookup throws DataAccessException; other exceptions propagate.
     */
    public static String getHTMLContentFromURL(Long pkId, Long dmId) throws Exception {
        String str = "";
        try {
            DataObject data = DFSUtil.fetchDFSDOByDMId(pkId, dmId);
            Row dfsRow = data.getFirstRow("ZDBDFSFileConfig");
            InputStream is = DFSUtil.readFromDFSAndGetInputStream(dfsRow);
            str = ZDBFileUtil.getInputStreamAsString(is);
            if(str != null) {
                return str;
            }
            return "";
        } catch(DataAccessException dae) {
            return null;
        }


    }

    /**
     * Allows 10 seconds to connect and 60 seconds to read, and adds each header as a request
     * property. The caller owns the returned stream and must close it.
     */
    public static InputStream submitURL(String url, HashMap<String, String> headers) throws IOException {
        URL target = new URL(url);
        URLConnection connection = target.openConnection();

        connection.setReadTimeout(60 * 1000);
        connection.setConnectTimeout(10 * 1000);

        if (headers != null) {
            Iterator<String> itr = headers.keySet().iterator();
            while (itr.hasNext()) {
                String key = itr.next();
                String val = headers.get(key);
                connection.addRequestProperty(key, val);
            }
        }

        return connection.getInputStream();
    }

    public static String getConnResultAsString(String url) throws UnsupportedEncodingException, IOException {
        return getConnResultAsString(url, null);
    }

    public static String getConnResultAsString(String url, HashMap<String, String> headers) throws UnsupportedEncodingException, IOException {
        InputStream is = null;
        try {
            is = submitURL(url, headers);
            // Reads in 1 KB chunks into a growing buffer and decodes the whole body as UTF-8 only
            // at the end, so a multi-byte character split across chunks still decodes correctly.
            byte[] buf = new byte[1024];
            int read;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(2000);
            while ((read = is.read(buf)) > -1) {
                bytes.write(buf, 0, read);
            }
            return bytes.toString("UTF-8");
        } catch (IOException ex) {
            // Any IOException, including connection or timeout failures, is rethrown with this
            // fixed message and without the original as its cause.
            throw new IOException("unexpected error occurred while invoking accounts url");//NO I18N
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }
       
    public static JSONObject getConnectionResultAsJSON(String url) throws IOException, JSONException {
        return new JSONObject(getConnResultAsString(url));
    }
    
    /**
     * Builds name=value pairs, URL-encoding only the values, with an '&' after each pair; order
     * follows the property set. For props a=1 and b set to "x y" the result is a=1&b=x+y& in
     * whichever order the set yields, and an empty Properties gives an empty string.
     */
    public static String getURLFromProps(Properties props) {
        StringBuilder sb = new StringBuilder();
        String propName, value;
        Set<String> propNames = props.stringPropertyNames();
        Iterator<String> propIt = propNames.iterator();
        while (propIt.hasNext()) {
            propName = propIt.next();
            value = props.getProperty(propName);
            sb.append(propName).append("=").append(URLEncoder.encode(value)).append("&");
        }
        return sb.toString();
    }

    public static String getDFSFilePath(ZDBRequest req, Long dfsId) {
        // For INVALID_DFS_ID every overload returns an empty string instead of a link. This
        // overload adds no DMID parameter.
        if(!dfsId.equals(ZDBDomainConstants.INVALID_DFS_ID)) {
            return req.getServerURL() + "/dmfiles?ZDBDMFILEID=" + dfsId;
        }
        return "";
    }

    /**
     * Example: dfsId 42 and dmId 7 give LOCALHOSTURL followed by /dmfiles?ZDBDMFILEID=42&DMID=7.
     * This is the only overload rooted at the local host.
     */
    public static String getDFSFilePath(Long dfsId, Long dmId) throws Exception {
        if(!dfsId.equals(ZDBDomainConstants.INVALID_DFS_ID)) {
            return LOCALHOSTURL + "/dmfiles?ZDBDMFILEID=" + dfsId + "&DMID=" + dmId;
        }
        return "";
    }

    /**
     * The host comes from the server URL that the request's domain map derives for this request.
     */
    public static String getDFSFilePath(Long dfsId, Long dmId,ZDBRequest req) throws Exception {
        if(!dfsId.equals(ZDBDomainConstants.INVALID_DFS_ID)) {
            return req.getDomainMap().getServerURL(req) + "/dmfiles?ZDBDMFILEID=" + dfsId+"&DMID="+dmId;
        }
        return "";
    }

    /**
     * domainFiles maps placeholder text to a Long DFS id, and each placeholder found in fileCont
     * is replaced by its link from getDFSFilePath(req, id). String.replaceAll treats each key as a
     * regular expression, and an invalid id turns the placeholder into an empty string. Null
     * content returns an empty string.
     */
    public static String replaceStrToURL(String fileCont, Map domainFiles, ZDBRequest req) {
        String key;
        Long val;
        if(fileCont == null) {
            return "";
        }
        Set set = domainFiles.keySet();
        Iterator it = set.iterator();
        while (it.hasNext()) {
            key = (String) it.next();
            if (fileCont.indexOf(key) == -1) {
                continue;
            }
            val = (Long) domainFiles.get(key);
            fileCont = fileCont.replaceAll(key, getDFSFilePath(req, val));
        }
        return fileCont;
    }

    /**
     * Password grant for a client portal: the email and password are sent with the portal id and a
     * fixed description, and the raw response text is returned for the caller to parse.
     */
    public static String createAuthToken(String email, String password, String zaId) throws Exception {
        String scope = AppResources.getProperty("service.name") + "/reportsapi";
        StringBuilder authURL = new StringBuilder();
        authURL.append("https://").append(DomainUtils.getIAMServerUrl()).append("/accounts/client/authtoken");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("scopes", scope);
        params.put("grant_type", "password");
        params.put("email", email);
        params.put("password", password);
        params.put("portal", zaId);
        params.put("client_portal", "true");
        params.put("desc", "ZohoReports_Ipad_Login");
        return ZDBGeneralUtil.getResponseForUrlConnection(authURL.toString(),params);
    }

    /**
     * Counterpart of createAuthToken: sends the token and the portal id to the delete endpoint and
     * returns the raw response.
     */
    public static String deleteAuthToken(String authToken, String zaId) throws Exception {
        String url = "https://" + DomainUtils.getIAMServerUrl() +
                "/accounts/client/authtoken/delete";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("authtoken", authToken);
        params.put("portal", zaId);
        return ZDBGeneralUtil.getResponseForUrlConnection(url,params);
    }

    public static boolean isIpadLoginRestriction() {
        // Defaults to true when the setting is absent. Any value other than "true", ignoring case,
        // turns the restriction off.
        return Boolean.valueOf(ZDBGlobalSettings.get("zr.dm.devmode.ipadsignin.restriction","true"));
    }

    public static JSONObject deleteAuthToken(ZDBRequest req, String authToken) throws Exception {
        ZDBDomainMap dm = req.getDomainMap();
        // Only an available custom domain may delete a token. Otherwise a NOT_PERMITTED_OPERATION
        // error is thrown, with PERMISSION_DENIED_FOR_DOMAINUSER as its nested exception.
        if(!dm.isCustomDomain() || !dm.isDomainAvailable()) {
            throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION,
                    new Object[]{ZDBSecurityAPI.getFullName(),I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"),""},
                    new ZDBException(ZDBSecurityErrorCodes.PERMISSION_DENIED_FOR_DOMAINUSER, null, null));
        }
        // The portal id comes from the request's domain map, not from the caller. A response that
        // is not JSON throws JSONException.
        return new JSONObject(deleteAuthToken(authToken, dm.getZAID()));
    }

    public static JSONObject createAuthToken(ZDBRequest req) throws Exception {
        String authHeader = null, response;
        String scope = AppResources.getProperty("service.name") + "/reportsapi";
        ZDBDomainMap dm = req.getDomainMap();
        // Requires both ticket-based authentication and an available custom domain. The current
        // ticket is forwarded in the authorization header, so unlike the email-and-password
        // overload no password is needed.
        if(IAMUtil.TokenType.TICKET == IAMUtil.getCurrentTokenType() && dm.isCustomDomain() && dm.isDomainAvailable()) {
            authHeader = "Zoho-ticket " + IAMUtil.getCurrentTicket();
        } else {
            throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION,
                    new Object[]{ZDBSecurityAPI.getFullName(),I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"),""},
                    new ZDBException(ZDBSecurityErrorCodes.PERMISSION_DENIED_FOR_DOMAINUSER, null, null));
        }

        // Targets the internal authtoken endpoint on the external server host, with a fixed
        // description and the domain map's portal id.
        String url = "https://" + DomainUtils.getIAMServerUrl() +
                "/accounts/client/internal/authtoken";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("portal", dm.getZAID());
        params.put("client_portal", "true");
        params.put("scopes", scope);
        params.put("desc", "authtokenforsso");
        HashMap<String, String> reqHeader = new HashMap<String, String>();
        reqHeader.put("authorization", authHeader);
        response = ZDBGeneralUtil.getResponseForUrlConnection(url, params, null, reqHeader);
        return new JSONObject(response);
    }

    /**
     * Blocks instantiation, since every member is static.
     */
    private DomainUtils() {
    }
}
