package com.zoho.gadgets.server.util.gadgets;

import com.adventnet.iam.User;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.zoho.conf.Configuration;
import com.zoho.ear.encryptagent.EncryptAgent;
import com.zoho.gadgets.server.util.gadgets.v1.GadgetsResponse;
import com.zoho.gadgets.server.util.logger.GadgetsLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * This class contains the methods used for generic purpose across the different REST requests. 
 */

public class GadgetsUtil
{
	private static String js_static_url = null;
	private static String css_static_url = null;
	private static String img_static_url = null;
	
	/**
	 * This method will build the complete JSONObject as a response for the service
	 * 
	 * @deprecated
	 * Use GadgetsResponse Instead.
	 * 
	 */
    
    @Deprecated
	public static JSONObject getGadgetsResponse(String responseMode, int code, String requestUri, String responseType, Object response)
	{
    	// Delegates to the GadgetsResponse builder, so this output follows that builder's format.
    	GadgetsResponse gadgetsResponse = GadgetsResponse.Builder();
    	gadgetsResponse.setResponseMode(responseMode).setCode(code).setRequestUri(requestUri).setResponseType(responseType).setResponse(response);
    	return gadgetsResponse.buildAsJSON();
	}
	
	/**
     * This method will return the value of the requested property
     * 
     * @param key
     *        String which contains the name of the property that has been requested
     * 
     * @return String value of the requested property
     */
    
    public static String getProperty(String key)
    {
    	// A null key skips the lookup and returns null. A failed lookup is logged at INFO and also
    	// returns null, so callers cannot tell a missing property from an error.
    	String value = null;
    	
    	if (key != null){
			try {
				value = new ConnectionUtil().getUserWidget().getGadgetsProperty(key);
			} 
			catch(Exception e) {
				GadgetsLogger.LOGGER.log(Level.INFO, "Exception", e);
			}
		}	
		return value;
    }

	/**
	 * This method will return the value of the requested property
	 * 
	 * @param key
	 *        String which contains the name of the property that has been requested
	 * 
	 * @param defaultValue
	 *        String value which will be returned, in case the requested key is not found
	 * 
	 * @return String value of the requested property
	 */
	
    public static String getProperty(String key, String defaultValue)
    {
    	String value = null;
    	
    	if (key != null){
			try {
				value = new ConnectionUtil().getUserWidget().getGadgetsProperty(key);	
			} 
			catch(Exception e) {
				GadgetsLogger.LOGGER.log(Level.INFO, "Exception", e);
			}
		}
		// Only null falls back to the default; an empty string stored for the key is returned as
		// is.
		if(value !=null) {
			return value; 
		}
		return defaultValue;
    }
    
	/**
	 * This method will return the JSON value of the requested property
	 * 
	 * @param key
	 *        String which contains the name of the property that has been requested
	 * 
	 * @return JSONObject value of the requested property
	 */
    
    public static JSONObject getJSONProperty(String key)
    {
    	return getJSONProperty(key, null);
    }
    
	/**
	 * This method will return the JSON value of the requested property
	 * 
	 * @param key
	 *        String which contains the name of the property that has been requested
	 * 
	 * @param defaultValue
	 *        JSONObject value which will be returned, in case the requested key is not found or cannot be parsed
	 * 
	 * @return JSONObject value of the requested property
	 */
    
    public static JSONObject getJSONProperty(String key, JSONObject defaultValue)
    {
    	String value = null;
    	
    	JSONObject returnVal = null;
    	
    		// If the stored value is not valid JSON, the JSONObject constructor throws and the
    		// default is returned. A null key skips the whole block, so null comes back even when
    		// a default is given.
    		try {
    			if (key != null){
        			value = new ConnectionUtil().getUserWidget().getGadgetsProperty(key);
        			if(value != null){
        				returnVal = new JSONObject(value);      				
        			}
        			else {
        				returnVal = defaultValue;
        			}
        		}		
    		}
    			catch(Exception e){
    		    		returnVal = defaultValue;
    		    		GadgetsLogger.LOGGER.log(Level.INFO, "Exception", e);
    		    	}
    		return returnVal;

    }

	/**
	 * This method will return list of configurations matching the passed key.
	 * 
	 * @param key
	 *        String which contains the partial name of the requested property 
	 * 
	 * @return List of all the configuration matching the passed key
	 */
    
    public static JSONObject getPropertyPartialMatch(String key)
    {
	    // Starts as an empty object, so a null key or a failed lookup yields {} rather than null.
	    JSONObject jsonObj = new JSONObject();
    	
    	if (key != null){
			try {
				jsonObj =  new ConnectionUtil().getUserWidget().getGadgetsPropertyPartialMatch(key);
			} 
			catch(Exception e) {
				GadgetsLogger.LOGGER.log(Level.INFO, "Exception", e);
			}
		}
		return jsonObj;
    }

	/**
	 * This method will the internal status code to be returned based on the HTTP status code
	 * 
	 * @return Integer defining the Zoho Gadgets status code
	 * 
     * @deprecated     
	 * Use GadgetsResponse Instead.
	 * 
	 */
    
	@Deprecated
    public static int getGadgetsErrorCode(int code)
	{
		// Only the listed statuses gain 5000, for example 401 becomes 5401. Any other code, such
		// as 200, 201 or 502, is returned unchanged.
		switch (code)
		{
			case 400:	code = 5400; break;
			case 401:	code = 5401; break;
			case 403:	code = 5403; break;
			case 404:	code = 5404; break;
			case 405:	code = 5405; break;
			case 500:	code = 5500; break;
			case 504:	code = 5504; break;
			case 206:	code = 5206; break;
			default:	break;			
		}
		return code;
	}
    
	/**
	 * This method is used to make HTTP connections 
	 * 
	 * param@ httpMode
	 *         String defines the Http method to be called the connection. Eg: POST, GET, etc.. MANDATORY
	 * 
	 * param@ url
	 *         String defines the Url for the connection to be made. MANDATORY
         * 
	 *         ALL THE PARAMETERS SHOULD BE ALREADY ENCODED. Only the parts of URL that are received from the user needs to be encoded
	 * 
	 * param@  headers
	 *         JSONObject defening the headers needed to be passed along with the request. OPTIONAL (Either header or body should be present)
	 * 
	 * param@  body
	 *         JSONObject defining the body of the request. body or queryParam needs to be set only for HTTP methods POST, PUT, PATCH (Not for GET)
	 *         OPTIONAL (either headers or body should be present)
	 *         Eg:- if view details of list of items, the body would be 
	 *         {
	 *              "itemNames": ["item1", "item2", "item3"]
	 *         }
	 *         and if view details of single item, the body would be
	 *         {
	 *             "itemName": "item2"
	 *         }
	 * 
     * @deprecated
	 * Use HttpRequestUtil Instead.
	 */
    
    @Deprecated
    public static JSONObject makeHTTPRequest(String httpMode, String url, Object body, JSONObject headers){
    	
    	// Each call builds a request through HttpRequestUtil.getInstance and returns its response
    	// as JSON.
    	return HttpRequestUtil.getInstance()
				.setUrl(url)
				.setHttpMethod(httpMode)
				.setBody(body)
				.setHeaders(headers)
				.makeHTTPRequest()
				.getResponseAsJSON();
	}
        
    /**
	 *  This method is used to make HTTP connections used to make HTTP request with custom connectionTimeoutInSeconds and readTimeoutInSeconds
	 * 
	 * @deprecated
	 * Use HttpRequestUtil Instead.
	 */
    
   
    @Deprecated
    public static JSONObject makeHTTPRequest(String httpMode, String url, Object body, JSONObject headers, Integer connectionTimeoutInSeconds, Integer readTimeoutInSeconds){
    	return HttpRequestUtil.getInstance()
				.setUrl(url)
				.setHttpMethod(httpMode)
				.setBody(body)
				.setHeaders(headers)
				.setConnectionTimeoutInSeconds(connectionTimeoutInSeconds)
				.setReadTimeoutInSeconds(readTimeoutInSeconds)
				.makeHTTPRequest()
				.getResponseAsJSON();
	}
    
	/**
	 * This method is used to make HTTP connections 
	 * 
	 * param@ httpMode
	 *         String defines the Http method to be called the connection. Eg: POST, GET, etc.. MANDATORY
	 * 
	 * param@ url
	 *         String defines the Url for the connection to be made. MANDATORY
         * 
	 *         ALL THE PARAMETERS SHOULD BE ALREADY ENCODED. Only the parts of URL that are received from the user needs to be encoded
	 * 
	 * param@  headers
	 *         JSONArray defening the headers needed to be passed along with the request. OPTIONAL (Either header or body should be present)
	 *         MUST be in the respos mentioned below.
	 *         [
	 *             { "headerName": "Content-Type", "headerValue": "text/plain" },
	 *             { "headerName": "Authorization", "headerValue": "oAuth_xxxxxxxxxxxxxx" }
	 *          ]
	 * 
	 * param@  body
	 *         JSONObject defining the body of the request. body or queryParam needs to be set only for HTTP methods POST, PUT, PATCH (Not for GET)
	 *         OPTIONAL (either headers or body should be present)
	 *         Eg:- if view details of list of items, the body would be 
	 *         {
	 *              "itemNames": ["item1", "item2", "item3"]
	 *         }
	 *         and if view details of single item, the body would be
	 *         {
	 *             "itemName": "item2"
	 *         }
	 * 
     * @deprecated
	 * Use HttpRequestUtil Instead.
	 */
    
    @Deprecated
    public static JSONObject makeHTTPRequest(String httpMode, String url, Object body, JSONArray headers)
	{
		// A null array passes on null headers. Entries are folded into an object with put, so a
		// repeated header name keeps only its last value. An entry missing headerName or
		// headerValue makes getString throw, and nothing here catches it.
		JSONObject headersJSON = null;
		if(null != headers) {
			headersJSON = new JSONObject();
			for(int i=0; i<headers.length(); i++) {
				headersJSON.put(headers.getJSONObject(i).getString(GadgetsConstants.HEADER_NAME), headers.getJSONObject(i).getString(GadgetsConstants.HEADER_VALUE));
			}
		}
		return makeHTTPRequest(httpMode, url, body, headersJSON);
	}
    
	/**
	 * This method is used to make HTTP connections 
	 * 
	 * param@  params
	 *          JSONOBject containing the following params
	 *          MANDATORY: httpMode
	 *          MANDATORY: url
	 *          
	 *          All the parameters should be already encoded. Only the parts of URL that are received from the user needs to be encoded
	 * 
	 *          MANDATORY: headers array in the format specified below
	 *              [
	 *                  { "headerName": "Content-Type", "headerValue": "text/plain" },
	 *                  { "headerName": "Authorization", "headerValue": "oAuth_xxxxxxxxxxxxxxxx" }
	 *              ]
	 *          MANDATORY: body or queryParam needs to be set only for HTTP methods POST, PUT, PATCH (Not for GET)
	 *          Below is the example of the payload for
	 *          A. view details of list of items
	 *             {
	 *                  "itemNames": ["item1", "item2", "item3"]
	 *              }
	 *          B. view details of single item
	 *             {
	 *                  "itemName": "item2"
	 *              }
	 * 
     * @deprecated
	 * Use HttpRequestUtil Instead.
	 */

    @Deprecated
	public static JSONObject makeHTTPRequest(JSONObject params)
	{
		try
    	{
    		String httpMode = null;
    		String url = null;
    		Object body = null;
    		JSONArray headers = null;
    
	    	if(params.has(GadgetsConstants.HTTP_MODE))
	    	{
	    		httpMode = params.getString(GadgetsConstants.HTTP_MODE);
	    	}
	    	if(params.has(GadgetsConstants.URL))
	    	{
	    		url = params.getString(GadgetsConstants.URL);
	    	}
	
	    	// The body wins when both are present; queryParams is read only when body is absent,
	    	// and it must be a string. A missing httpMode or url is passed on as null.
	    	if(params.has(GadgetsConstants.BODY))
	    	{
	    		body = params.get(GadgetsConstants.BODY);
	    	}
	    	else if(params.has(GadgetsConstants.QUERY_PARAMS))
	    	{
	    		body = params.getString(GadgetsConstants.QUERY_PARAMS);
	    	}
	    	if(params.has(GadgetsConstants.HEADERS))
	    	{
	    		headers = params.getJSONArray(GadgetsConstants.HEADERS);
	    	}
	    	return makeHTTPRequest(httpMode, url, body, headers);
    	}
    	catch(Exception e)
    	{
    		// Any failure, including a JSONException from the header conversion, is logged as
    		// SEVERE and turns into a null result.
    		GadgetsLogger.LOGGER.log(Level.SEVERE,null,e);
    		return null;
    	}
	}
    /**
	 * This method is used to make HTTP connections to the intrenal zoho services
	 * The difference between this and the above method is, in this Authorization header will be set by default y this method
	 * 
	 * param@ apiMethod
	 *         String defines the Http method to be called the connection. Eg: POST, GET, etc.. MANDATORY
	 *         
	 * param@ apiUrl
	 *         String defines the Url for the connection to be made. MANDATORY
	 * 
	 *         All the parameters should be already encoded. Only the parts of URL that are received from the user needs to be encoded
	 * 
	 * param@ queryParams
	 *  		Query Params of the request (not used)		        
	 * 
	 * param@ body
	 *         JSONObject defining the body or queryParam of the request. body or queryParam needs to be set only for METHOD POST, PUT (Not for GET)
	 *         MANDATORY: body or queryParam needs to be set only for HTTP methods POST, PUT, PATCH (Not for GET)
	 * 
	 *         Below is the example of the payload for
	 *         A. view details of list of items
	 *             {
	 *                  "itemNames": ["item1", "item2", "item3"]
	 *             }
	 *         B. view details of single item
	 *             {
	 *                  "itemName": "item2"
	 *             }
	 * 
	 * param@ headers
	 *         JSONArray defining the headers needed to be passed along with the request to enable support for Content Type
	 *              [
	 *                  {"headerName": "Content-Type", "headerValue": "text/plain"},
	 *                  {"headerName": "Authorization", "headerValue": "oAuth_xxxxxxxxxxxxxxxxxxxxxxxx" }
	 *              ]
	 *         OPTIONAL
	 *
	 * param@   accessToken
	 * 		   String containing the access token for the Zoho User/Admin whose scope values are requested
	 * 
     * @deprecated
	 */

    @Deprecated
	public static JSONObject makeInternalZohoRequest(String apiMethod, String apiUrl, String queryParams, Object body, JSONArray headers, String accessToken)
	{
		try
		{
			// Set the headers again so that both Authorization, Content-Type and any other headers sent by the client can be added
			if(headers == null) {
				headers = new JSONArray();
			}
			headers.put(new JSONObject().put(GadgetsConstants.HEADER_NAME, GadgetsConstants.HEADER_AUTHORIZATION)
										.put(GadgetsConstants.HEADER_VALUE, "Zoho-oauthtoken " + accessToken));
		}
		catch(JSONException e)
		{
			GadgetsLogger.LOGGER.log(Level.INFO, null, e);
		}
		return makeHTTPRequest(apiMethod, apiUrl, body, headers);
	}
  //--------------------------------------- Utility methods start ---------------------------------------
	
	//--------------------------------------- JSONObject specific methods ---------------------------------------
	
	public static JSONObject createSingleJSONObject(String key, Object value){
		
		// If put throws, the error is logged and the empty object is returned. Under org.json a
		// null value removes the key instead of storing it.
		JSONObject job = new JSONObject();
		try {
			job.put(key, value);
		} catch (JSONException e) {
			GadgetsLogger.LOGGER.log(Level.SEVERE, null, e);
		}
		return job;
	}
	
	/**
	 * Mutates and returns the same object, so createErrorMessage yields
	 * {"status":"error","message":...}. A null message leaves the message key out.
	 */
	public static JSONObject updateSingleJSONObject(JSONObject job, String key, Object value){
		
		try {
			job.put(key, value);
		} catch (JSONException e) {
			GadgetsLogger.LOGGER.log(Level.SEVERE, null, e);
		}
		return job;
	}
	
	public static JSONObject createErrorMessage(String message){
		
		return updateSingleJSONObject(createSingleJSONObject(GadgetsConstants.STATUS, GadgetsConstants.ERROR), GadgetsConstants.MESSAGE, message);	
	}
		
	public static Locale getLocale(HttpServletRequest request) throws Exception
    {
		Locale locale = null;
		
		// getSession() creates a session if none exists. A "userlocale" attribute that is not a
		// Locale throws ClassCastException, which propagates to the caller.
		locale	=	(Locale) request.getSession().getAttribute("userlocale");
		
		if (locale == null) {
	    	locale = request.getLocale();
		}
		return locale;
	}
	
	/**
	 * Use this method to encrypt any data before storing it into the DB
	 * Default encryption method used is EncryptAgent provided in the framework
	 */
	public static String encrypt(String data, String key){
		String resp = null;

		try
		{

			// The plaintext is ZUID, data, login name and current millis joined by ":~~:". For
			// ZUID 42, data "abc", login "u" at 1000 it is "42:~~:abc:~~:u:~~:1000". The timestamp
			// makes repeated encryptions of the same data differ. A null user or key throws inside
			// the try, so null is returned.
			User user = ZAAccountsUtil.getCurrentUser();
			// Only the "writer_short" key goes through encryptWithCommonKey with the ZohoGadgets
			// service; every other key uses encrypt with the configured auth token.
			if(key.equals("writer_short")) {
				GadgetsLogger.LOGGER.log(Level.INFO, "Encrypting password in EncryptAgent");
				resp = EncryptAgent.getInstance().encryptWithCommonKey(key,GadgetsConstants.GADGETSZSERVICE, user.getZUID() + ":~~:" + data + ":~~:" + user.getLoginName() + ":~~:" + System.currentTimeMillis(), false);
			}
			else
			{
				resp = EncryptAgent.getInstance().encrypt(key,user.getZUID() + ":~~:" + data + ":~~:" + user.getLoginName() + ":~~:" + System.currentTimeMillis(),Configuration.getString("zoho.ear.authtoken"), false);
			}
	
		}
		catch(Exception e)
		{
			GadgetsLogger.LOGGER.log(Level.SEVERE,null,e);
		}
		return resp;
	}

	public static String encrypt(String data){
		// Uses the ZohoGadgets key, matching the default in decrypt(String), so the two calls pair
		// up.
		return encrypt(data,GadgetsConstants.GADGETSZSERVICE);
	}
	
	
	
	public static String encryptState(String data){
		return encrypt(data);
	}

	public static String decrypt(String data, String key){
		String resp = null;

		try
		{
			// Any failure, such as data that was written with another key, is logged and returns
			// null.
			resp = EncryptAgent.getInstance().decrypt(key, data, Configuration.getString("zoho.ear.authtoken"), false);
		}catch(Exception e)
		{
			GadgetsLogger.LOGGER.log(Level.SEVERE,null,e);
		}
		return resp;
	}
	
	public static String decrypt(String data){
		return decrypt(data,GadgetsConstants.GADGETSZSERVICE);
	}

	public static String decryptState(String data){
		return decrypt(data);
	}
	
	//Encode method to encode the value
	public static String encodeURIComponent(String value) {
		try {
			// URLEncoder applies form encoding, so a space becomes "+" rather than "%20". Only
			// UnsupportedEncodingException is caught, so a null value throws.
			return URLEncoder.encode(value,StandardCharsets.UTF_8.displayName());
		} catch (UnsupportedEncodingException e) {
			GadgetsLogger.LOGGER.log(Level.SEVERE, null,e);
			return null;
		}
	}	
	
	public static String decodeURIComponent(String value) {
		try {
			// "+" decodes to a space. A malformed escape such as "%zz", or a null value, is logged
			// and returns null.
			return URLDecoder.decode(value,StandardCharsets.UTF_8.displayName());
		} catch (Exception String) {
			GadgetsLogger.logException(String);
		}
		return null;
	}
	
	/**
	 * This method will return the URL which needs to be invoked whenever there is an exception 
	 * 
	 * @return String Url which should be used as a redirect URL for Server side errors
	 * 
	 */
	public static String getErrorRedirectUrl()
    {
        // The trace id of the current request goes into the query string, linking the error page
        // to the log entries.
        return "/error" + "?traceId=" + GadgetsLogger.getTraceId();
    }
	
	public static String capitalizeFirstLetter(String word) {
		
		// Null and empty input are returned unchanged. toUpperCase uses the default locale, so
		// "gadgets" becomes "Gadgets".
		if (word != null && !word.isEmpty()) {
			word = word.substring(0, 1).toUpperCase() + word.substring(1);
		}
		return word;
	}
	
	public static JSONObject createSuccessMessage(String message){

		return updateSingleJSONObject(createSingleJSONObject(GadgetsConstants.STATUS, GadgetsConstants.SUCCESS), GadgetsConstants.MESSAGE, message);	
	}
	//--------------------------------------- Utility methods end ---------------------------------------
}
