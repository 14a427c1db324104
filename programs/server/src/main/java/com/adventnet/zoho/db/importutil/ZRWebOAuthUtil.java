/*
 * Acts as the client side of OAuth 1.0a and OAuth 2.0 for outgoing web requests: it obtains
 * request and access tokens, refreshes tokens, and attaches credentials to a request for a given
 * URL. OAuth 1 paths put their parameters in a TreeMap, let an addAllRequestParams overload add
 * the timestamp, nonce and an HMAC-SHA1 signature from signatureGeneration, and send them as a GET
 * query (httpClientExecute) or a POST form body (httpClientExecutePost). OAuth 2 paths post grant
 * parameters, with client credentials either in the body or in a Basic Authorization header.
 * Responses, JSON or form-encoded pairs, become JSONObjects, and provider errors become
 * ZDBException codes. setParamInfo is where stored settings turn into an Authorization header or
 * query parameters, calling the token methods when OAuth 2 needs a fresh token.
 */
package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.payments.ZDBPaymentUtil;
import com.zoho.reports.connector.ConnectorUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Holds only static members and keeps no per-instance state, so every method is called on the
 * class directly.
 */
public class ZRWebOAuthUtil implements SQLQueryColConstants
{
    /**
     * Value of PARAMTYPE meaning credentials go into an Authorization header; setParamInfo treats
     * any other value as query-string placement.
     */
    public final static int HEADER = 0;

    /**
     * Grant type codes compared against GRANTTYPE in setParamInfo and the ten-argument
     * getAccessToken; stored settings must use these same numbers.
     */
    public final static int AUTHORIZATION_CODE = 0;
    public final static int IMPLICIT = 1;
    public final static int PASSWORD_CREDENTIAL = 2;
    public final static int CLIENT_CREDENTIAL = 3;
    public final static int REFRESH_TOKEN = 4;
    
    /**
     * Translates a grant code into the grant_type form value sent to the token endpoint;
     * refreshToken writes its grant_type directly instead of looking it up here.
     */
    public final static HashMap<Integer, String> GRANT_TYPE = new HashMap<Integer, String>();
    static {
        GRANT_TYPE.put(0, "authorization_code");
        GRANT_TYPE.put(2, "password");
        GRANT_TYPE.put(3, "client_credentials");
    }

    /**
     * Client authentication modes: BODY sends client_id and client_secret as form fields, and
     * every other value sends them as an HTTP Basic Authorization header.
     */
    public final static int CLIENT_CREDENTIAL_BODY = 0;
    public final static int CLIENT_CREDENTIAL_AUTH_HEADER = 1;

    /**
     * OAuth 1 first leg: signs a GET to the request-token URL with only the consumer secret and
     * returns a JSONObject that must hold requestToken and requestTokenSecret, otherwise
     * WEB_OAUTH_INVALID_CREDENTIALS is thrown.
     */
    public static JSONObject getRequestToken(String consumerKey, String consumerSecret, String requestTokenURL, String callbackURL) throws Exception {
        JSONObject requesttokenjson = new JSONObject();
        Map<Object, Object> requestParameters = new TreeMap<Object, Object>();
        requestParameters.put("oauth_consumer_key", consumerKey);

        // No token exists yet, so the signing key is the encoded consumer secret followed by an
        // empty token-secret part, e.g. secret "abc" gives "abc&".
        String keyString = URLEncoder.encode(consumerSecret, "UTF-8") + '&';
        HashMap<Object, Object> queryMap = null;
        String redirectURL = callbackURL;
        // Stored encoded before signing because signatureGeneration appends request-parameter
        // values as given, and the callback must appear encoded once inside the base string.
        requestParameters.put("oauth_callback", URLEncoder.encode(redirectURL, "UTF-8"));
        // Requesting Temp Access Token and Secret Key
        requestParameters = addAllRequestParams(requestParameters, keyString, requestTokenURL, "GET", queryMap);
        // Restored to the raw value after signing because getQueryParamString encodes every value
        // when building the query string, which would otherwise encode it twice.
        requestParameters.put("oauth_callback", redirectURL);

        HttpMethodBase requestMethod = null;

        try {
            // The signed parameters travel in the query string, matching the "GET" method used in
            // the signature base string.
            requestMethod = new GetMethod(requestTokenURL);
            String requesttokenresponse = httpClientExecute(requestMethod, requestParameters);
            String requestToken = "";
            String requestTokenSecret = "";
            if (requesttokenresponse != null) {
                // A body not starting with "{" is read as form pairs such as
                // oauth_token=t&oauth_token_secret=s, and the two token fields are renamed to
                // requestToken and requestTokenSecret.
                if (!requesttokenresponse.startsWith("{")) {
                    String[] requestTokenSections = requesttokenresponse.split("&");
                    for (int i = 0; i < requestTokenSections.length; i++) {
                        String[] currentElements = requestTokenSections[i].split("=");
                        // A segment with no "=" or with more than one "=" produces an "error"
                        // entry rather than stopping the loop.
                        if (currentElements.length == 2) {
                            if (currentElements[0].equalsIgnoreCase("oauth_token")) {
                                requestToken = currentElements[1];
                                requesttokenjson.put("requestToken",requestToken);
                            } else if (currentElements[0].equalsIgnoreCase("oauth_token_secret")) {
                                requestTokenSecret = currentElements[1];
                                requesttokenjson.put("requestTokenSecret",requestTokenSecret);
                            } else {
                                requesttokenjson.put(currentElements[0],currentElements[1]);
                            }
                        } else {
                            requesttokenjson.put("error", "unknown_oauth_error");
                        }
                    }
                } else {
                    // A JSON body is kept unchanged, so it passes the check below only if it
                    // already carries keys named requestToken and requestTokenSecret.
                    requesttokenjson = new JSONObject(requesttokenresponse);
                }
            }
        } catch (UnknownHostException | IllegalArgumentException ex) {
            throw new ZDBException(ZDBCommonErrorCodes.WEB_OAUTH_INVALID_REQUESTTOKEN_URL);
        }finally {
            // Released in finally so the connection is returned whether the call succeeded, failed
            // or threw.
            if(requestMethod!=null){
            requestMethod.releaseConnection();
        }
        }

        // Both values are required for the later access-token step, which signs with the request
        // token secret.
        if(requesttokenjson.has("requestToken") && requesttokenjson.has("requestTokenSecret")){
            return requesttokenjson;
        }
        throw new ZDBException(ZDBCommonErrorCodes.WEB_OAUTH_INVALID_CREDENTIALS);
    }

    private static void checkStatus(HttpMethod urlMeth) throws Exception {
        int status = urlMeth.getStatusCode();
        if (status != 200) {
            String resp = urlMeth.getResponseBodyAsString().replace("%20", " ");
            String s = "#Response#" + resp + "#Status#" + status;
        }
    }

    /**
     * Returns RedirectUrl
     */
    public static String getOAuthRedirectURL(ZDBRequest request) {
        // Builds the callback address from the server URL and context name plus a fixed JSP path;
        // this variant is for OAuth 1, the next for OAuth 2.
        String serverUrl = request.getServerURL() + request.getReportsContextName();
        return serverUrl + "/import/OAuthResponseRedirect.jsp";
    }

    public static String getOAuth2RedirectURL(ZDBRequest request) {
        String serverUrl = request.getServerURL() + request.getReportsContextName();
        return serverUrl + "/import/OAuth2ResponseRedirect.jsp";
    }

    /**
     * OAuth 1 third leg: exchanges the verifier and request token for an access token with a
     * signed POST, returning the parsed response, which is required to hold oauth_token and
     * oauth_token_secret.
     */
    public static JSONObject getAccessToken(String consumerKey, String consumerSecret, String accessTokenURL,
            String oauth_verifier, String requestToken, String requestTokenSecret) throws Exception {
        JSONObject accesstokenjson = null;
        HashMap<Object, Object> queryMap = null;
        Map<Object, Object> requestParameters = new TreeMap<Object, Object>();
        requestParameters.put("oauth_verifier", oauth_verifier);
        requestParameters.put("oauth_consumer_key", consumerKey);
        requestParameters.put("oauth_token", requestToken);
        // The key now joins the encoded consumer secret and the encoded request token secret with
        // "&", e.g. "abc&xyz".
        String keyString = URLEncoder.encode(consumerSecret, "UTF-8") + '&' + URLEncoder.encode(requestTokenSecret, "UTF-8");

        String accesstokenUrl = accessTokenURL;
        HttpMethodBase requestMethod = new PostMethod(accessTokenURL);
        try {
            requestParameters = addAllRequestParams(requestParameters, keyString, accesstokenUrl, "POST", queryMap);

            // The signed parameters, oauth_signature included, go out as form fields in the POST
            // body.
            String accesstokenresponse = httpClientExecutePost((PostMethod) requestMethod, requestParameters);
            if (accesstokenresponse != null) {
                accesstokenjson = convertToJSON(accesstokenresponse);           
            }
            // Only "invalid_code" has its own error code; any other provider error string becomes
            // WEB_OAUTH_INVALID_CREDENTIALS.
            if (accesstokenjson.has("error")) {
                switch (accesstokenjson.getString("error")) {
                    case "invalid_code":
                        throw new ZDBException(ZDBCommonErrorCodes.WEB_OAUTH_INVALID_CODE);
                    default:
                        throw new ZDBException(ZDBCommonErrorCodes.WEB_OAUTH_INVALID_CREDENTIALS);
                }
            }
            if (!accesstokenjson.has("oauth_token") || !accesstokenjson.has("oauth_token_secret")) {
                throw new ZDBException(ZDBCommonErrorCodes.WEB_OAUTH_INVALID_CODE); 
                }

        } catch (UnknownHostException | IllegalArgumentException ex) {
            throw new ZDBException(ZDBCommonErrorCodes.WEB_OAUTH_INVALID_ACCESSTOKEN_URL);
        } catch (Exception e) {
            throw e;
        } finally {
            if (requestMethod != null) {
                requestMethod.releaseConnection();
            }
        }
        return accesstokenjson;
    }

    /**
     * Shortcut for the authorization-code grant with credentials in the body and no scope,
     * username or password.
     */
    public static JSONObject getAccessToken(String clientId, String clientSecret, String accessTokenURL, String code, String redirectURL) throws Exception {
        return getAccessToken(clientId, clientSecret, accessTokenURL, code, null, redirectURL, null, null, AUTHORIZATION_CODE, CLIENT_CREDENTIAL_BODY);
    }
    
    /**
     * OAuth 2 token request for the authorization-code, password and client-credentials grants;
     * returns the parsed response with expires_in rewritten as an absolute time in milliseconds,
     * or 0 when none was given.
     */
    public static JSONObject getAccessToken(String clientId, String clientSecret, String accessTokenURL, String code,  String scope, String redirectURL, String username, String password, int grantType, int clientAuthType) throws Exception { 
        JSONObject accesstokenjson = null;
        HashMap<Object, Object> queryMap = null;
        Map<Object, Object> requestParameters = new TreeMap<Object, Object>();
        // Only authorization-code and password grants add extra fields; client credentials sends
        // just grant_type, optional scope and client authentication.
        requestParameters.put("grant_type", GRANT_TYPE.get(grantType));
        if(grantType == AUTHORIZATION_CODE){
            requestParameters.put("code", code);
            requestParameters.put("redirect_uri", redirectURL);
        }
        else if(grantType == PASSWORD_CREDENTIAL){
            requestParameters.put("username", username);
            requestParameters.put("password", password);
        }
        
        // A null or empty scope is left out of the form entirely.
        if(scope!=null && !scope.isEmpty()) {
            requestParameters.put("scope", scope);
        }
        
        HttpMethodBase requestMethod = null;
        try {
            requestMethod = new PostMethod(accessTokenURL);
            // clientAuthType chooses where the client credentials go; either way the parameters
            // are posted unsigned.
            if(clientAuthType == CLIENT_CREDENTIAL_BODY){
                requestParameters.put("client_id", clientId);
                requestParameters.put("client_secret", clientSecret);
            }
            else{
                // The header value is the Base64 of "id:secret"; for id "id" and secret "sec" it
                // is "Basic aWQ6c2Vj".
                byte[] encodedbytes = Base64.encodeBase64((clientId + ":" + clientSecret).getBytes());
                String encodedstring = new String(encodedbytes);
                String authorizationHeader = "Basic " + encodedstring;
                requestMethod.addRequestHeader("Authorization", authorizationHeader);
            }
            String accesstokenresponse = httpClientExecutePost((PostMethod) requestMethod, requestParameters);
            if (accesstokenresponse != null) {
                accesstokenjson = convertToJSON(accesstokenresponse);            
            }
            if (accesstokenjson.has("error")) {
                switch (accesstokenjson.getString("error")) {
                    case "invalid_code":
                        throw new ZDBException(ZDBCommonErrorCodes.WEB_OAUTH_INVALID_CODE);
                    default:
                        throw new ZDBException(ZDBCommonErrorCodes.WEB_OAUTH_INVALID_CREDENTIALS);
                }
            }
            // A response without an error but also without access_token is still treated as an
            // invalid code.
            if (!accesstokenjson.has("access_token")) {
                throw new ZDBException(ZDBCommonErrorCodes.WEB_OAUTH_INVALID_CODE);
            }
        } catch (UnknownHostException | IllegalArgumentException ex) {
            throw new ZDBException(ZDBCommonErrorCodes.WEB_OAUTH_INVALID_ACCESSTOKEN_URL);
        } catch (Exception e) {
            throw e;
        } finally {
            if (requestMethod != null) {
                requestMethod.releaseConnection();
            }
        }
        if(accesstokenjson.has("expires_in")){
            // Converts the value from seconds to milliseconds and adds it to the current time.
            // expires_in 3600 at time T is stored as T+3600000.
            accesstokenjson.put("expires_in", getExpiryTime(accesstokenjson.get("expires_in")));
        }
        else{
            // 0L marks that the provider reported no lifetime, the same value getExpiryTime gives
            // for an empty or "0" value.
            accesstokenjson.put("expires_in", 0L);
        }
        return accesstokenjson;
    }
    
    /**
     * Turns a lifetime in seconds into an absolute epoch time in milliseconds; null, empty or "0"
     * give 0, and a non-numeric value throws NumberFormatException.
     */
    private static Long getExpiryTime(Object expObj){
        Long expiry = 0L;
        if(expObj!= null && !expObj.toString().isEmpty() && !expObj.toString().equals("0")){
            Long duration = Long.parseLong(expObj.toString());
            expiry = System.currentTimeMillis()+duration*1000L;
        }
        return expiry;
    }
    
    /**
     * Parses a token response: JSON bodies are read directly, otherwise "&"-separated key=value
     * pairs become string entries without URL-decoding; e.g. "a=1&b=2" gives {"a":"1","b":"2"}.
     */
    private static JSONObject convertToJSON(String accesstokenresponse) throws JSONException {
        JSONObject accesstokenjson = new JSONObject();
        if (!accesstokenresponse.startsWith("{")) {
            String[] responseElements = accesstokenresponse.split("&");
            for (int i = 0; i < responseElements.length; i++) {
                String[] currentElements = responseElements[i].split("=");
                if (currentElements.length == 2) {
                    accesstokenjson.put(currentElements[0],currentElements[1]);
                } else {
                    // An empty body also lands here, since it splits into one segment with no "=",
                    // so it surfaces to callers as an error response.
                    accesstokenjson.put("error", "unknown_oauth_error");
                }
            }
        } else {
            accesstokenjson = new JSONObject(accesstokenresponse);
        }
        return  accesstokenjson;
    }
    
    /**
     * Joins header parameters as key=value pairs separated by " ," and prefixes "OAuth " or the
     * custom prefix plus a space; {a=1, b=2} becomes "OAuth a=1 ,b=2". The map must not be empty,
     * because deleteCharAt is then given -1 and throws.
     */
    public static String getOAuthHeader(Map<String, String> headerParams, String headerPrefix) {
        String hpString = "";
        for (String key : headerParams.keySet()) {
            hpString += key + "=" + headerParams.get(key) + " ,";
        }
        StringBuilder hpStringSB = new StringBuilder(hpString);
        // Removes the trailing comma and then the space before it, so "a=1 ,b=2 ," ends as "a=1
        // ,b=2".
        hpStringSB.deleteCharAt(hpStringSB.lastIndexOf(","));
        hpStringSB.deleteCharAt(hpStringSB.lastIndexOf(" "));
        return (headerPrefix.isEmpty() ? "OAuth " : headerPrefix+" ") + hpStringSB.toString();
    }

    /**
     * Sends a request with the parameters as its query string and returns the body as a string for
     * any HTTP status, so callers judge success from the content.
     */
    private static String httpClientExecute(HttpMethodBase requestMethod, Map<Object, Object> requestParameters) throws Exception {
        requestMethod.setRequestHeader("Accept", "application/json");
        requestMethod.setRequestHeader("User-Agent", "Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:47.0) Gecko/20100101 Firefox/47.0");
        // With null or empty parameters the request URL is used unchanged.
        if (requestParameters != null && requestParameters.keySet().size() > 0) {
            String paramString = getQueryParamString(requestParameters);
            requestMethod.setQueryString(paramString);
        }
        try {
            HttpClient httpclient = new HttpClient();
            ConnectorUtil.setProxyForLocalDBExtConnection(httpclient);
            // The connection timeout comes from the web.url.read.time setting in milliseconds,
            // defaulting to 60000.
            httpclient.getHttpConnectionManager().getParams().setConnectionTimeout(Integer.parseInt(ZDBGlobalSettings.get("web.url.read.time", "60000")));
            httpclient.executeMethod(requestMethod);
            checkStatus(requestMethod);

            requestMethod.getStatusLine().getReasonPhrase();
        } catch (ConnectTimeoutException ex) {
            throw new ZDBException(ZDBCommonErrorCodes.WEB_OAUTH_CONNECTION_TIMEOUT);
        }

        return requestMethod.getResponseBodyAsString();
    }

    /**
     * POST counterpart of httpClientExecute: each parameter becomes a form field, and the body is
     * returned as a string for callers to parse.
     */
    private static String httpClientExecutePost(PostMethod requestMethod, Map<Object, Object> requestParameters) throws Exception {
        requestMethod.setRequestHeader("Accept", "application/json");
        requestMethod.setRequestHeader("User-Agent", "DataView Import App");

        if (requestParameters != null) {
            Iterator<Map.Entry<Object, Object>> entries = requestParameters.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<Object, Object> entry = entries.next();
                // Keys and values are cast to String, so every value placed in the map must be a
                // String or this throws ClassCastException.
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                requestMethod.addParameter(key, value);
            }
        }
        try {
            HttpClient httpclient = new HttpClient();
            ConnectorUtil.setProxyForLocalDBExtConnection(httpclient);
            // Unlike the GET path, the connection timeout here is fixed at 30000 ms and not read
            // from settings.
            httpclient.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
            httpclient.executeMethod(requestMethod);
            checkStatus(requestMethod);

        } catch (ConnectTimeoutException ex) {            
            throw new ZDBException(ZDBCommonErrorCodes.WEB_OAUTH_CONNECTION_TIMEOUT);
        }

        return requestMethod.getResponseBodyAsString();
    }

    /**
     * Encodes every key and value with URLEncoder and ends each pair with "&", so {a="x y"} gives
     * "a=x+y&" with a trailing separator.
     */
    private static String getQueryParamString(Map<Object, Object> requestParameters) throws UnsupportedEncodingException {
        StringBuffer buffer = new StringBuffer();
        Iterator<Map.Entry<Object, Object>> entries = requestParameters.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<Object, Object> entry = entries.next();
            buffer.append(URLEncoder.encode((String) entry.getKey(), "UTF-8"));
            buffer.append("=");
            buffer.append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
            buffer.append("&");
        }
        return buffer.toString();
    }

    /**
     * Query-string variant of OAuth 1 signing: adds the consumer key, the token, under the header
     * prefix as its name if one is set, and the protocol fields to requestParameters, signs them
     * and stores the signature there too. The caller's map is changed in place, and the returned
     * HashMap is an unordered copy merged with queryMap.
     */
    private static Map<Object, Object> addAllRequestParams(Map<Object, Object> requestParameters, String keyString, String api, String method, Map<Object, Object> queryMap, String consumerKey, String token, String headerPrefix) throws Exception {
        Map<Object, Object> allParams = new HashMap<Object, Object>();
        requestParameters.put("oauth_consumer_key", consumerKey);
        // A non-empty prefix renames the token parameter, e.g. prefix "access_token" sends the
        // token under that name instead of oauth_token.
        requestParameters.put(headerPrefix.isEmpty() ? "oauth_token" : headerPrefix, token);
        requestParameters.put("oauth_signature_method", "HMAC-SHA1");
        // Timestamp in whole seconds, with a random long as the nonce, so each call signs a
        // different base string.
        requestParameters.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
        requestParameters.put("oauth_nonce", Long.toString(new Random().nextLong()));
        requestParameters.put("oauth_version", "1.0");

        // The signature is computed before oauth_signature is added, and signatureGeneration would
        // skip that key anyway.
        String signature = signatureGeneration(keyString, requestParameters, null, api, method, queryMap);
        requestParameters.put("oauth_signature", signature);
        // Query parameters are copied after the request parameters, so on a duplicate key the
        // queryMap value wins in the returned map.
        allParams.putAll(requestParameters);
        if (queryMap != null) {
            allParams.putAll(queryMap);
        }

        return allParams;
    }

    /**
     * Same signing steps as above for callers that already put the consumer key and token into
     * requestParameters themselves.
     */
    private static Map<Object, Object> addAllRequestParams(Map<Object, Object> requestParameters, String keyString, String api, String method, Map<Object, Object> queryMap) throws Exception {
        Map<Object, Object> allParams = new HashMap<Object, Object>();
        requestParameters.put("oauth_signature_method", "HMAC-SHA1");
        requestParameters.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
        requestParameters.put("oauth_nonce", Long.toString(new Random().nextLong()));
        requestParameters.put("oauth_version", "1.0");

        String signature = signatureGeneration(keyString, requestParameters, null, api, method, queryMap);
        requestParameters.put("oauth_signature", signature);
        allParams.putAll(requestParameters);
        if (queryMap != null) {
            allParams.putAll(queryMap);
        }

        return allParams;
    }

    /**
     * Header variant of OAuth 1 signing: the protocol fields, consumer key, token and signature go
     * into headerMap for getOAuthHeader, while the returned map holds only request and query
     * parameters.
     */
    public static Map<Object, Object> addAllRequestParams(Map<String, String> headerMap, Map<Object, Object> requestParameters, String keyString, String api, String method, Map<Object, Object> queryMap, String consumerKey, String token) throws Exception {
        Map<Object, Object> allParams = new HashMap<Object, Object>();
        headerMap.put("oauth_version", "1.0");
        headerMap.put("oauth_signature_method", "HMAC-SHA1");
        headerMap.put("oauth_nonce", Long.toString(new Random().nextLong()));
        headerMap.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
        headerMap.put("oauth_consumer_key", consumerKey);
        headerMap.put("oauth_token", token);

        String signature = signatureGeneration(keyString, requestParameters, headerMap, api, method, queryMap);
        // Encoded here because getOAuthHeader writes header values unencoded, and Base64 output
        // can contain "+", "/" and "=".
        signature = URLEncoder.encode(signature, "UTF-8");
        headerMap.put("oauth_signature", signature);

        if (requestParameters != null) {
            allParams.putAll(requestParameters);
        }
        if (queryMap != null) {
            allParams.putAll(queryMap);
        }
        return allParams;
    }

    /**
     * Computes an OAuth 1 HMAC-SHA1 signature: builds method&encoded-url&encoded-params and
     * returns the Base64 MAC, keyed by keyString. Parameters are taken in each map's own iteration
     * order and grouped request, then query, then header, so the callers pass TreeMaps to keep
     * each group sorted.
     */
    public static String signatureGeneration(String keyString, Map<Object, Object> requestParameters, Map<String, String> headerMap, String url, String method, Map<Object, Object> queryParamMap) throws Exception {
        byte[] keyBytes = keyString.getBytes("UTF-8");
        SecretKey key = new SecretKeySpec(keyBytes, "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(key);

        StringBuilder sb = new StringBuilder();
        if (requestParameters != null) {
            Iterator<Object> iter = requestParameters.keySet().iterator();
            int i = 0;
            while (iter.hasNext()) {
                String param = (String) iter.next();
                // oauth_signature and realm are never part of the signed parameters.
                if (!"oauth_signature".equals(param) && !"realm".equals(param)) {
                    // The counter also advances for skipped keys, so skipping the first key makes
                    // the next entry start with "&", which the check below removes.
                    if (i > 0) {
                        sb.append("&");
                    }
                    String value = requestParameters.get(param).toString();
                    // Here only the key is encoded, with "+" and "*" fixed to %20 and %2A; the
                    // value is appended as given, so callers supply values already encoded where
                    // needed.
                    sb.append(URLEncoder.encode(param, "UTF-8").replace("+", "%20").replace("*", "%2A") + "=" + value);
                }
                i++;
            }
        }
        String normalizedParams = sb.toString();
        // Covers the case where the first key was skipped, leaving a leading separator.
        if (normalizedParams.startsWith("&")) {
            normalizedParams = normalizedParams.substring(1);
        }

        if (queryParamMap != null && queryParamMap.keySet().size() > 0) {

            StringBuilder querySb = new StringBuilder();
            Iterator<Object> keyItr = queryParamMap.keySet().iterator();
            int i = 0;
            while (keyItr.hasNext()) {
                String param = (String) keyItr.next();
                if (!"oauth_signature".equals(param) && !"realm".equals(param)) {
                    if (i > 0) {
                        querySb.append("&");
                    }
                    String value = queryParamMap.get(param).toString();
                    // Query parameters are the reverse of request parameters: the key is used raw
                    // and the value is encoded with the %20 and %2A fixes.
                    querySb.append(param + "=" + URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A"));
                }
                i++;
            }
            // When the request part was empty, this yields "&..." and the leading separator is
            // stripped right after.
            normalizedParams += "&" + querySb.toString();
            if (normalizedParams.startsWith("&")) {
                normalizedParams = normalizedParams.substring(1);
            }

        }
        
        // Header values are encoded without the %20 and %2A fixes; in header mode setParamInfo
        // passes an empty request map, so this section usually forms the whole parameter string.
        if (headerMap != null) {

            StringBuilder querySb = new StringBuilder();
            Iterator<String> keyItr = headerMap.keySet().iterator();
            int i = 0;
            while (keyItr.hasNext()) {
                String param = keyItr.next();
                if (!"oauth_signature".equals(param) && !"realm".equals(param)) {
                    if (i > 0) {
                        querySb.append("&");
                    }
                    String value = headerMap.get(param);
                    querySb.append(param + "=" + URLEncoder.encode(value, "UTF-8"));
                }
                i++;
            }
            normalizedParams += "&" + querySb.toString();
            if (normalizedParams.startsWith("&")) {
                normalizedParams = normalizedParams.substring(1);
            }
        }

        // The URL and the whole parameter string are each encoded once more, so "=" and "&" inside
        // the parameters become %3D and %26 in the base string.
        String sbs = method + "&" + URLEncoder.encode(url, "UTF-8")+ "&" + URLEncoder.encode(normalizedParams,"UTF-8");
        byte[] text = sbs.getBytes("UTF-8");
        // Trimmed so no whitespace around the Base64 text reaches the header or query value.
        return Base64.encodeBase64String(mac.doFinal(text)).trim();
    }
    
    /**
     * Trades a refresh token for a new access token by POST, returning the parsed response with
     * expires_in turned into an absolute millisecond time when present and left absent otherwise.
     */
    public static JSONObject refreshToken(String clientId, String clientSecret, String scope, String refreshToken, String refreshTokenURL , int clientAuthType) throws Exception{
        Map<Object, Object> requestParameters = new TreeMap<Object, Object>();
        JSONObject accessTokenJson = null;
        HttpMethodBase requestMethod  = new PostMethod(refreshTokenURL);
        requestParameters.put("grant_type", "refresh_token");
        requestParameters.put("refresh_token", refreshToken);
        requestParameters.put("oauth_signature_method", "HMAC-SHA1");
        // Only null leaves the scope out; an empty string is still sent as an empty scope field.
        if(scope != null){
            requestParameters.put("scope", scope);
        }
        String responseString = null;
        try {
            if(clientAuthType == CLIENT_CREDENTIAL_BODY){
                requestParameters.put("client_id", clientId);
                requestParameters.put("client_secret", clientSecret);
            }
            else{
                byte[] encodedbytes = Base64.encodeBase64((clientId + ":" + clientSecret).getBytes());
                String encodedstring = new String(encodedbytes);
                String authorizationHeader = "Basic " + encodedstring;
                requestMethod.addRequestHeader("Authorization", authorizationHeader);
            }
            responseString = httpClientExecutePost((PostMethod) requestMethod, requestParameters);
            
            // The body is parsed whatever the HTTP status, so provider errors are found through
            // the "error" key below.
            accessTokenJson =  convertToJSON(responseString);
            
            if (accessTokenJson.has("error")) {
                switch (accessTokenJson.getString("error")) {
                    case "invalid_code":
                        throw new ZDBException(ZDBCommonErrorCodes.WEB_OAUTH_INVALID_CODE);
                    // Both spellings of the client error map to WEB_OAUTH_CLIENT_INVALID;
                    // "invalid_code" and all other errors map as in getAccessToken.
                    case "invalid client":
                    case "invalid_client":
                        throw new ZDBException(ZDBCommonErrorCodes.WEB_OAUTH_CLIENT_INVALID);
                    default:
                        throw new ZDBException(ZDBCommonErrorCodes.WEB_OAUTH_INVALID_CREDENTIALS);
                }
            }
        } catch (UnknownHostException ex) {
            throw new ZDBException(ZDBCommonErrorCodes.WEB_OAUTH_INVALID_REFRESHTOKEN_URL);
        } catch (Exception e) {
            throw e;
        } finally {
            if (requestMethod != null) {
                requestMethod.releaseConnection();
            }
        }
        if(accessTokenJson.has("expires_in")){
            accessTokenJson.put("expires_in", getExpiryTime(accessTokenJson.get("expires_in")));
        }
        return accessTokenJson;
    }
    
    /**
     * Packs OAuth settings from the request into a 16-slot array by position: 1 key or client id,
     * 2 secret, 3 request or refresh token URL, 4 authorization URL, 5 access token URL, 6 scope,
     * 7 access token, 8 refresh token, 9 expiry, 10 header prefix, 11 param type, 12 grant type,
     * 13 client auth type, 14 username, 15 password; slot 0 is left null.
     */
    public static Object[] getOAuthInfo(ZDBRequest request) {
        int authType = request.getIntParam("AUTHTYPE", 0);
        Object[] impOAuthProps = new Object[16];
        // AUTHTYPE 2 reads the OAuth 1 consumer fields; any other value reads the OAuth 2 client
        // fields, so slots 6 and 12 to 15 stay null for OAuth 1.
        if(authType == 2){
            impOAuthProps[1] = request.getParameter("CONSUMERKEY");
            impOAuthProps[2] = request.getParameter("CONSUMERSECRET");
            impOAuthProps[3] = request.getParameter("REQUESTTOKENURL");
            impOAuthProps[4] = request.getParameter("AUTHORIZATIONURL");
            impOAuthProps[5] = request.getParameter("ACCESSTOKENURL");            
        }
        else{
            impOAuthProps[1] = request.getParameter("CLIENTID");
            impOAuthProps[2] = request.getParameter("CLIENTSECRET");
            impOAuthProps[3] = request.getParameter("REFRESHTOKENURL");
            impOAuthProps[4] = request.getParameter("AUTHORIZATIONURL2");
            impOAuthProps[5] = request.getParameter("ACCESSTOKENURL2");
            impOAuthProps[6] = request.getParameter("SCOPE");
            impOAuthProps[12] = request.getParameter("GRANTTYPE");
            impOAuthProps[13] = request.getParameter("CLIENTAUTHTYPE");
            impOAuthProps[14] = request.getParameter("OAUTHUSERNAME");
            impOAuthProps[15] = request.getParameter("OAUTHPASSWORD");
        }
        String expiry = request.getParameter("EXPIRY");
        // A missing or empty EXPIRY becomes 0; a non-numeric value throws NumberFormatException.
        impOAuthProps[9] = expiry != null && !expiry.isEmpty() ? Long.parseLong(expiry) : 0l;
        impOAuthProps[7] = request.getParameter("ACCESSTOKEN");
        impOAuthProps[8] = request.getParameter("REFRESHTOKEN");
        impOAuthProps[10] = request.getParameter("HEADERPREFIX");
        impOAuthProps[11] = request.getParameter("PARAMTYPE");
        return impOAuthProps;
    }
    
    /**
     * Adds credentials for a request to url: OAuth 1 (AUTHTYPE 2) signs it, and OAuth 2 (AUTHTYPE
     * 3) attaches a bearer token. Results go into the header list as name/value pairs or onto
     * strbuf as query text; any other AUTHTYPE adds nothing.
     */
    public static void setParamInfo(ZDBRequest request, String url, ArrayList<Object[]> header, StringBuilder strbuf, Boolean isFromSchedule) throws Exception {
        int oauthVersion;
        int paramType;
        String accessToken;
        String consumerKey;
        String consumerSecret;
        String tokenSecret;
        String headerPrefix;
        String clientID;
        String clientSecret;
        String accessTokenURL;
        String refreshTokenURL;
        String scope;
        String username;
        String password;
        int grantType;
        int clientAuthType;
        // Scheduled runs read typed values from request attributes with "" or constant defaults;
        // interactive runs read request parameters, where absent values stay null.
        if (isFromSchedule) {
            oauthVersion = (Integer)request.getAttribute("AUTHTYPE");
            paramType = (Integer)request.getAttribute("PARAMTYPE");
            // The scheduled path calls toString on ACCESSTOKEN directly, so that attribute must be
            // set even when it is empty.
            accessToken = request.getAttribute("ACCESSTOKEN").toString();
            consumerKey = request.getAttribute("CONSUMERKEY") != null ? request.getAttribute("CONSUMERKEY").toString() : "";
            consumerSecret = request.getAttribute("CONSUMERSECRET") != null ? request.getAttribute("CONSUMERSECRET").toString() : "";
            tokenSecret = request.getAttribute("REFRESHTOKEN") != null ? request.getAttribute("REFRESHTOKEN").toString() : "";
            headerPrefix = request.getAttribute("HEADERPREFIX")!= null ? request.getAttribute("HEADERPREFIX").toString() : "";
            clientID = request.getAttribute("CLIENTID")!= null ? request.getAttribute("CLIENTID").toString() : "";
            clientSecret = request.getAttribute("CLIENTSECRET")!= null ? request.getAttribute("CLIENTSECRET").toString() : "";
            accessTokenURL = request.getAttribute("ACCESSTOKENURL2")!= null ? request.getAttribute("ACCESSTOKENURL2").toString() : "";
            refreshTokenURL = request.getAttribute("REFRESHTOKENURL")!= null ? request.getAttribute("REFRESHTOKENURL").toString() : "";
            scope = request.getAttribute("SCOPE")!= null ? request.getAttribute("SCOPE").toString() : "";
            username = request.getAttribute("OAUTHUSERNAME")!= null ? request.getAttribute("OAUTHUSERNAME").toString() : "";
            password = request.getAttribute("OAUTHPASSWORD")!= null ? request.getAttribute("OAUTHPASSWORD").toString() : "";
            // The casts require GRANTTYPE and CLIENTAUTHTYPE to be stored as Integer attributes.
            grantType = request.getAttribute("GRANTTYPE") != null ? (int)request.getAttribute("GRANTTYPE") : AUTHORIZATION_CODE;
            clientAuthType = request.getAttribute("CLIENTAUTHTYPE") != null ? (int)request.getAttribute("CLIENTAUTHTYPE") : CLIENT_CREDENTIAL_BODY;
        } else {
            // Interactive requests default to OAuth 1 with header placement when AUTHTYPE or
            // PARAMTYPE is missing.
            oauthVersion = request.getIntParam("AUTHTYPE", 2);
            paramType = request.getIntParam("PARAMTYPE", HEADER);
            accessToken = request.getParameter("ACCESSTOKEN");
            consumerKey = request.getParameter("CONSUMERKEY");
            consumerSecret = request.getParameter("CONSUMERSECRET");
            tokenSecret = request.getParameter("REFRESHTOKEN");
            headerPrefix = request.getParameter("HEADERPREFIX");
            clientID = request.getParameter("CLIENTID");
            clientSecret = request.getParameter("CLIENTSECRET");
            accessTokenURL = request.getParameter("ACCESSTOKENURL2");
            refreshTokenURL = request.getParameter("REFRESHTOKENURL");
            scope = request.getParameter("SCOPE");
            grantType = request.getIntParam("GRANTTYPE", 0);
            username = request.getParameter("OAUTHUSERNAME");
            password = request.getParameter("OAUTHPASSWORD");
            clientAuthType = request.getIntParam("CLIENTAUTHTYPE", 0);
        }
        // HEADERPREFIX must be present on the interactive path, since a null value throws here
        // before either branch runs.
        headerPrefix = headerPrefix.trim();
        if (oauthVersion == 2) {
            Map<String, String> oauthHeader = new TreeMap<String, String>();
            Map<Object, Object> requestParameters = new TreeMap<Object, Object>();
            // For OAuth 1, the REFRESHTOKEN setting holds the access token secret, which forms the
            // second half of the signing key.
            String keyString = URLEncoder.encode(consumerSecret, "UTF-8") + '&' + URLEncoder.encode(tokenSecret, "UTF-8");
            if (paramType == HEADER) {
                // Signed as "GET" with an empty request map, so only the header fields enter the
                // signature, and the result becomes one Authorization header.
                addAllRequestParams(oauthHeader, requestParameters, keyString, url, "GET", null, consumerKey, accessToken);
                header.add(new Object[]{"Authorization", getOAuthHeader(oauthHeader, headerPrefix)});
            } else {
                // The return value is not needed because requestParameters itself now holds every
                // signed field, which is then written to strbuf with a trailing "&".
                addAllRequestParams(requestParameters, keyString, url, "GET", null, consumerKey, accessToken, headerPrefix);
                if (requestParameters.keySet().size() > 0) {
                    String paramString = getQueryParamString(requestParameters);
                    strbuf.append(paramString);
                }
            }
        } else if (oauthVersion == 3) {
            // Password and client-credentials grants fetch a new access token on every call and
            // ignore any stored one.
            if(grantType==PASSWORD_CREDENTIAL){
                JSONObject responseJson = getAccessToken(clientID, clientSecret, accessTokenURL, null, scope, null, username, password,grantType, clientAuthType);
                accessToken = responseJson.getString("access_token");
            }
            else if(grantType==CLIENT_CREDENTIAL){
                JSONObject responseJson = getAccessToken(clientID, clientSecret, accessTokenURL, null, scope, null, null, null,grantType, clientAuthType);
                accessToken = responseJson.getString("access_token");
            }
            else if(accessToken.isEmpty()){
                JSONObject responseJson = refreshToken(clientID, clientSecret, scope, tokenSecret,refreshTokenURL, clientAuthType);
                accessToken = responseJson.getString("access_token");
            }
            if(paramType == HEADER){                
                // The default scheme is "Bearer"; a header prefix replaces it, e.g. prefix "Token"
                // sends "Token <access token>".
                header.add(new Object[]{"Authorization", (headerPrefix.isEmpty() ? "Bearer " : headerPrefix+" ")+accessToken});
            } else {
                // The token goes in as access_token or under the prefix as the parameter name,
                // followed by "&" to match the trailing separator style of getQueryParamString.
                ZDBPaymentUtil.addNewParam(strbuf, headerPrefix.isEmpty() ? "access_token" : headerPrefix, accessToken);
                strbuf.append("&");
            }
            
        }
        
    }
}
