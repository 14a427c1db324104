/*
 * Serves Google Analytics data as JSON to the signed-in user. executeAndGet first rejects any
 * request whose zuid or isczuid names a different user than the session. It then loads that user's
 * stored Google tokens and, when the access token is missing or older than 55 minutes, refreshes
 * it and writes it back. Finally it dispatches on the mode parameter: getAccountFeed reads the
 * account feed through a GData AnalyticsService, while every other known mode builds a REST URL
 * and hands it to getCampaignsInfo, which prints what getResFromGoogle returns. Token lookup and
 * refresh run only when zservice is zreports, which is the default; for other services the token
 * stays an empty string.
 */
package com.adventnet.zc.client.analytics;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zc.server.util.ConnectionUtil;
import com.adventnet.zc.server.util.GoogleAppsUtil;
import com.adventnet.zc.server.util.HttpClient;
import com.adventnet.zc.server.util.ServiceUtil;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.gdata.client.analytics.AnalyticsService;
import com.google.gdata.data.analytics.AccountEntry;
import com.google.gdata.data.analytics.AccountFeed;
import com.google.gdata.data.analytics.Goal;
import com.google.gdata.util.AuthenticationException;
import com.zoho.mickeyclient.action.Action;
import com.zoho.mickeyclient.action.ActionContext;
import com.zoho.mickeyclient.action.ActionForward;
import com.zoho.reports.connector.googleanalytics.GoogleAnalyticsUtil;
import com.zoho.sas.container.AppResources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The single entry point executeAndGet writes its whole answer to the response itself, or sends an
 * error, and returns null on every path.
 */
public class GetGoogleAnalytics extends Action
{
    public static final Logger LOGGER = Logger.getLogger(GetGoogleAnalytics.class.getName());
    /**
     * Read once when the class loads; getResFromGoogle appends it as the key query parameter only
     * for zcampaigns requests.
     */
    private static final String API_KEY = AppResources.getProperty("CAMPAIGN_ANALYTICS_APIKEY");
    
    @Override
    public ActionForward executeAndGet(ActionContext ac, HttpServletRequest request, HttpServletResponse response)throws Exception
    {   
        String mode = request.getParameter("mode");
        String tableId = request.getParameter("tableId");
        String startDate = request.getParameter("startDate");
        String endDate = request.getParameter("endDate");
        String dimensions = request.getParameter("dimensions");
        String metrics = request.getParameter("metrics");
        String sort = request.getParameter("sort");
        String filters = request.getParameter("filters");
        // The paging parameters use the lowercase names startindex and maxresults, unlike the
        // camel-case names of the other parameters.
        String startIndex = request.getParameter("startindex"); 
        String maxResults = request.getParameter("maxresults");
        String samplingLevel = request.getParameter("samplingLevel");
                
        // These four values are later concatenated straight into query strings, so they are
        // URL-encoded here; for example ga:pagePath,ga:pageTitle becomes
        // ga%3ApagePath%2Cga%3ApageTitle. The defaults filled in for getReportsData are appended
        // unencoded.
        if(dimensions != null) {
        	dimensions = URLEncoder.encode(dimensions, "UTF-8");
        }
        if(metrics != null) {
        	metrics = URLEncoder.encode(metrics, "UTF-8");
        }
        if(sort != null) {
        	sort = URLEncoder.encode(sort, "UTF-8");
        }
        if(filters != null) {
        	filters = URLEncoder.encode(filters, "UTF-8");
        }
        
        // A missing zservice becomes zreports, and zreports is the only value that triggers the
        // token lookup further down.
        String zservice = request.getParameter("zservice"); //from zcamps/zreports
        if(zservice == null){
        	zservice = "zreports";
        }
       
        // sessionToken starts as an empty string rather than null, so the AuthSub branch below
        // skips callers that have no stored token.
        String sessionToken = ""; 
        String idpemail = "";
        String ipaddress = "";
        String updateService = null;
        String refreshToken = null;
        String currentmailId = null;
        String updateTable="";
        // check marks that a new access token must be fetched, and updateTable names the store the
        // new token is written back to.
        boolean check = false;
        
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        // The JSON is sent as an attachment, and X-Download-Options noopen asks the browser not to
        // open it in place.
        response.setHeader("Content-Disposition", "attachment; filename="+"test.txt;");
        response.setHeader("X-Download-Options", "noopen"); 
        AnalyticsService analyticsService = null;
        // Without a session user the request ends with 401 before any parameter is used.
        User user = ZAAccountsUtil.getCurrentUser();
        if(null == user){
        	response.sendError(HttpServletResponse.SC_UNAUTHORIZED,"Unauthorized");
        	return null;
        }
        UserAPI userAPI = IAMProxy.getInstance().getUserAPI();
		String sessionZuid = String.valueOf(user.getZUID());
		// isczuid takes precedence over zuid. If either one names a user other than the session
		// user, the request gets 401; if both are absent or empty, the session ZUID is used.
		String requestedZuid = request.getParameter("isczuid");
		if(requestedZuid == null || requestedZuid.isEmpty()){
			requestedZuid = request.getParameter("zuid");
		}
		if(requestedZuid != null && !requestedZuid.isEmpty() && !sessionZuid.equals(requestedZuid)){
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED,"Unauthorized");
			return null;
		}
		String ZUID = sessionZuid;
		String from = "g";
		int secure = 0;
		GoogleAppsUtil googleAppsUtil = new GoogleAppsUtil();
		JSONObject error = new JSONObject();
		String 	CLIENT_ID = "";
		String 	CLIENT_SECRET = "";
		NetHttpTransport transport = new NetHttpTransport();
		JacksonFactory jsonFactory = new JacksonFactory();
		GoogleCredential cred = null;
		String domain = "";
		String loginUser= "";
		String mailId = null;
		if(secure == 0)
		{
			if(ZUID != null && (ZUID).equals("2")) //ZUID "2" is replaced by the userZUID parameter
			{ 
				ZUID = request.getParameter("userZUID");
			}
			// Looks up the primary email of the resolved ZUID. The domain is the text after the
			// first @, and idpemail is cleared to null unless that domain is one of the three
			// listed.
			idpemail = userAPI.getPrimaryEmail(Long.parseLong(ZUID)).getEmailId();
			domain =  ((idpemail).split("@"))[1];
			if(!domain.equals("solutiontest.com") && !domain.equals("marketplactest.com") && !domain.equals("demoonline.org")) {
				idpemail = null;	
			}
		}
		else if(secure == 1 && ZUID != null && (ZUID).equals("2"))
		{
			ZUID = request.getParameter("userZUID");
		}
		// The ZUID is passed to the GData service as its application name; credentials are
		// attached later, either as OAuth2 or as AuthSub.
		analyticsService = new AnalyticsService(ZUID);

		LOGGER.log(Level.INFO, " zserviceeeeeeeeeee  "+zservice+"   from  "+from);
		if(zservice != null && zservice.equals("zreports"))
		{
            DataObject dataObj = null;
            String gtoken = null;
            
			String op_CLIENTID = null;
			String op_CLIENTSECRET = null;
			mailId = request.getParameter("mailId");
			currentmailId = mailId;			
			// Uses the configured OAuth client id and secret, and falls back to the alternate
			// values when the configured ones are empty strings.
			op_CLIENTID = !GoogleAnalyticsUtil.op_CLIENTID.equals("") ? GoogleAnalyticsUtil.op_CLIENTID : GoogleAnalyticsUtil.dummy_op_CLIENTID;
			op_CLIENTSECRET = !GoogleAnalyticsUtil.op_CLIENTSECRET.equals("") ? GoogleAnalyticsUtil.op_CLIENTSECRET : GoogleAnalyticsUtil.dummy_op_CLIENTSECRET;
			String googleAnalOPClientId = op_CLIENTID;
			String googleAnalOPClientSecret = op_CLIENTSECRET;
			if(googleAnalOPClientId != null && googleAnalOPClientSecret != null){
				CLIENT_ID = googleAnalOPClientId;
				CLIENT_SECRET = googleAnalOPClientSecret;
			}

			// The multiple-token table is searched first, by ZUID, service 9 and the requested
			// mailId; the single-token table is searched only when that finds no row.
			dataObj = new ConnectionUtil().getUserWidget("ZROP").getMultipleGoogleTokensForUser(ZUID,"9",mailId);
			if(!dataObj.isEmpty()){	
				long currenttime = new Date().getTime();  
				Row row = dataObj.getRow("MultipleGoogleToken");

				// GTOKEN holds the refresh token, while ACCESSTOKEN and ACCTOKENTIME hold the
				// cached access token and the time it was stored.
				gtoken = (String) row.get("GTOKEN");
				sessionToken = (String) row.get("ACCESSTOKEN");
				// IPADDRESS exists only in the multiple-token row; when present it is sent as
				// userIp on report queries.
				ipaddress = (String) row.get("IPADDRESS");
				refreshToken = gtoken;

				if(null!= sessionToken){
					// ACCTOKENTIME is compared in milliseconds against 3300000, which is 55
					// minutes. A token stored 3,400,000 ms ago is refreshed; one stored 3,000,000
					// ms ago is reused as it is.
					long strtime = Long.parseLong((row.get("ACCTOKENTIME").toString()));
					
					long fiftyfifve = 3300000l;
					long timebalance = currenttime-strtime;
					if(timebalance > fiftyfifve ){ //checking 55 mins
						check = true;
						updateTable = "multiplegoogletoken";
					}
					LOGGER.log(Level.INFO, " rrrrreeeefreshtoken from ******** MULTIPLE *******  ");
				}
				else if(null == sessionToken ){
					// A row that has a refresh token but no access token always forces a refresh.
					check = true;
					updateTable = "multiplegoogletoken";
				}
			}else{ // fall back to the single token table
				dataObj = new ConnectionUtil().getUserWidget("ZROP").getGoogleaccessTokenForUser(ZUID,"9");	
				if(!dataObj.isEmpty()){	
					long currenttime = new Date().getTime();  

					Row row = dataObj.getRow("GoogleToken");
					gtoken = (String) row.get("GTOKEN");	
					sessionToken = (String) row.get("ACCESSTOKEN");
					refreshToken = gtoken;
					if(null != sessionToken){
						long strtime = Long.parseLong((row.get("ACCTOKENTIME").toString()));
						
						long fiftyfifve = 3300000l;
						long timebalance = currenttime-strtime;
						// The same 55-minute rule applies here; on this expiry path updateService
						// 9 is passed to the write-back.
						if(timebalance > fiftyfifve ){ //checking 55 mins
							check = true;
							updateTable = "googletoken";
							updateService = "9";
						}
						LOGGER.log(Level.INFO, " rrrrreeeefreshtoken from ******** GOOOOOOGLE *******  ");
					}
					else if( null == sessionToken ){
						check = true;
						updateTable = "googletoken";
					}
				}
			}		
		}	
				
		// A refresh happens only when a refresh token was found and the cached token is missing or
		// stale. Otherwise the stored access token is used unchanged.
		if(null != refreshToken && check){
			String accessToken = null;
			String url = "https://accounts.google.com/o/oauth2/token";
			HttpClient hc = new HttpClient(url);
			InputStream is = null;
			try {
				// The refresh token is exchanged at the Google token endpoint. The result
				// overwrites sessionToken even when it is null, so the REST modes below use
				// whatever comes back here.
				accessToken = GoogleAppsUtil.getAccessToken(refreshToken,CLIENT_ID,CLIENT_SECRET,hc);
				sessionToken = accessToken;
                if(null!= accessToken) {
				// The credential carries the client secrets and both tokens, so the GData
				// getAccountFeed call can authenticate with OAuth2.
				cred = new  GoogleCredential.Builder()
						.setJsonFactory(jsonFactory)
						.setTransport(transport)
						.setClientSecrets(CLIENT_ID, CLIENT_SECRET)  
						.build();
					cred.setAccessToken(accessToken);
					if(null!=refreshToken && !refreshToken.equals(""))
						cred.setRefreshToken(refreshToken);
					analyticsService.setOAuth2Credentials(cred);
					// The new token is written back to the table it was read from, so requests
					// within the next 55 minutes reuse it without another refresh.
					if(updateTable != null && updateTable.equals("googletoken")){	
						new ConnectionUtil().getUserWidget("ZROP").updategoogleaccesstoken(ZUID,refreshToken,updateService,accessToken);
					}
					else if(updateTable != null && updateTable.equals("multiplegoogletoken")){ //if rows aren't there, the update does nothing
						new ConnectionUtil().getUserWidget("ZROP").updatemultipleanalytictoken(ZUID,refreshToken,"9",currentmailId,accessToken,"FALSE","IPaddress");
					}
                }
			}
			catch(TokenResponseException e) {
				// When the exchange fails, sessionToken keeps the stored, possibly stale token and
				// the request continues. invalid_grant is logged separately because it means the
				// user has to grant access again.
				String errorMessage = e.getMessage();
				String errorCode = null;
				if(e.getDetails() != null && e.getDetails().containsKey("error")) {
					errorCode = (String) e.getDetails().get("error");
					if("invalid_grant".equals(errorCode)) {
						LOGGER.log(Level.SEVERE, "TokenResponseException - Refresh token is invalid, expired, or revoked. User needs to re-authenticate with Google. Error: {0}", 
						 errorMessage);
					} else {
						LOGGER.log(Level.SEVERE, "TokenResponseException - Token refresh failed. Error code: {0}, Message: {1}", 
						new Object[]{errorCode, errorMessage});
					}
				} else {
					LOGGER.log(Level.SEVERE, "TokenResponseException - {0}", errorMessage);
				}
				LOGGER.log(Level.SEVERE,"Exception while refreshing access token: {0}", e);
			}
			catch(Exception e){
				// For other failures, the HTTP client's error stream is read in full and only
				// logged; the request still goes on to the mode dispatch.
				LOGGER.log(Level.SEVERE,"Exception while refreshing access token: {0}", e);
				 is = hc.getErrorStream();
				BufferedReader input = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line = "";
				String resultData = "";
				while ((line = input.readLine()) != null) {
					resultData+=line;
				}
				is.close();
				input.close();
				LOGGER.log(Level.INFO, "######### exception  While getting AccessToken.."+resultData);
				
			} 
		}
		else if(null == refreshToken && null != sessionToken && !(sessionToken.equals(""))) {
			// legacy AuthSub token
			LOGGER.log(Level.INFO, "######### ENTERING INTO DEPRECATED CODEEEEEEEEEEEEE   ");
			// This branch is reached only when no refresh token was found but a non-empty stored
			// token exists; that token is attached with ServiceUtil's private key.
			new ServiceUtil();
			analyticsService.setAuthSubToken(sessionToken, ServiceUtil.getPrivateKey());
		}

		// Each mode gets its own writer. A missing or unknown mode writes no body, so only the
		// headers set above are sent.
		if(mode != null && (mode).equals("getAccountFeed")){
			PrintWriter out = response.getWriter();
			URL feedUrl = new URL("https://www.google.com/analytics/feeds/accounts/default");

			try {
				// Each account entry becomes one object holding its ids, names, currency, timezone
				// and a goals array, and the whole list is printed as {"result":[...]}.
				AccountFeed accountFeed = analyticsService.getFeed(
						feedUrl, AccountFeed.class);
				JSONArray ja = new JSONArray();
				for (AccountEntry entry : accountFeed.getEntries()) {
					JSONObject jb =new JSONObject(); 
					jb.put("tableId",entry.getTableId().getValue());
					jb.put("accountId",entry.getProperty("ga:accountId"));
					jb.put("accountName",entry.getProperty("ga:accountName"));
					jb.put("profileId",entry.getProperty("ga:profileId"));
					jb.put("profileName",entry.getTitle().getPlainText());
					List<Goal> goals = entry.getGoals();
					JSONArray jgoals = new JSONArray();
					for (com.google.gdata.data.analytics.Goal goal : goals) {
						JSONObject jobj = new JSONObject();
						jobj.put("active",goal.getActive());
						jobj.put("name", goal.getName());
						jobj.put("number", goal.getNumber());
						jobj.put("value", goal.getValue());
						jgoals.put(jobj);
					}
					jb.put("goals", jgoals);
					jb.put("webPropertyId", entry.getProperty("ga:webPropertyId"));
					jb.put("currency", entry.getProperty("ga:currency"));
					jb.put("timezone", entry.getProperty("ga:timezone"));
					ja.put(jb);
				}
				out.print(new JSONObject().put("result",ja));

			} catch (AuthenticationException e) {
				JSONObject jb =new JSONObject();
				// The status is "4" followed by the HTTP override code, or "4" followed by 400
				// when there is no override. An override of 401 gives 4401, none gives 4400, and
				// the same value is put into errorCode.
				String code = "4"+(e.getHttpErrorCodeOverride() < 0 ? "400" : String.valueOf(e.getHttpErrorCodeOverride()));
				response.setStatus(Integer.valueOf(code));
				jb.put("errorMessage",e.getMessage());
				jb.put("errorCode",code);
				out.print(new JSONObject().put("error",jb));
				e.printStackTrace();
			}catch (IllegalStateException e){
				// Any other failure reports the fixed code 4400, both as the status and in the
				// JSON body.
				int code = 4400;
				response.setStatus(code);
				JSONObject jb =new JSONObject();
				jb.put("errorMessage",e.getMessage());
				jb.put("errorCode",code);
				out.print(new JSONObject().put("error",jb));
				e.printStackTrace();
			}catch (Exception e) {
				int code = 4400;
				response.setStatus(code);
				JSONObject jb =new JSONObject();
				jb.put("errorMessage",e.getMessage());
				jb.put("errorCode",code);
				out.print(new JSONObject().put("error",jb));
				e.printStackTrace();
			}
		}else if(mode != null && (mode).equals("getProfileInfo")){
			PrintWriter out = response.getWriter();
			// The ~all wildcards list profiles across all of the user's accounts and web
			// properties in one call.
			String url = "https://www.googleapis.com/analytics/v3/management/accounts/~all/webproperties/~all/profiles";		
			getCampaignsInfo(url,sessionToken,out,zservice);
		}else if(mode != null && (mode).equals("getReportsData")){			
			PrintWriter out = response.getWriter(); 
			// When not supplied, the query defaults to page path and title, with five page-level
			// metrics.
			if(dimensions == null){
				dimensions = "ga:pagePath,ga:pageTitle";
			}
			if(metrics == null){
				metrics ="ga:pageviews,ga:uniquePageviews,ga:avgTimeOnPage,ga:exitRate,ga:visitBounceRate";
			}
			// tableId and the two dates are appended exactly as received, while dimensions,
			// metrics and filters were encoded earlier.
			String url = "https://www.googleapis.com/analytics/v3/data/ga?ids="+ tableId+ "&start-date="+startDate+"&end-date="+endDate+"&dimensions="+ dimensions +"&metrics="+metrics;
			//higher precision sampling for zreports
			if(zservice != null && zservice.equals("zreports")) {
						url = url + "&samplingLevel=HIGHER_PRECISION";
			}
			// ipaddress can be non-empty only when the token came from the multiple-token row.
			if(ipaddress != null && !ipaddress.isEmpty()) {
				url = url + "&userIp="+ipaddress;
			}
			if(filters != null){
				url = url + "&filters="+filters;
			}
			// Paging is added only when both values are present; either one alone is ignored.
			if(startIndex != null && maxResults != null){
				url = url + "&start-index="+startIndex+"&max-results="+maxResults;
			}
			getCampaignsInfo(url,sessionToken,out,zservice);
		}else if(mode != null && (mode).equals("getGoalsList")){
			PrintWriter out = response.getWriter();
			String accountId = request.getParameter("accountId");
			String webPropId = request.getParameter("webPropId");
			String profileId = request.getParameter("profileId");
			// The path parts are inserted as received. The paging query starts with ? because this
			// URL has no query yet.
			String url = "https://www.googleapis.com/analytics/v3/management/accounts/"+accountId+"/webproperties/"+ webPropId +"/profiles/" + profileId+"/goals";
			if(startIndex != null && maxResults != null){
				url = url + "?start-index="+startIndex+"&max-results="+maxResults;
			}
			getCampaignsInfo(url,sessionToken,out,zservice);			
		}else if(mode != null && (mode).equals("getCustomDimension")){
			PrintWriter out = response.getWriter();
			String accountId = request.getParameter("accountId");
			String webPropId = request.getParameter("webPropId");
			// Lists the custom dimensions of one web property, paged in the same way as goals.
			String url = "https://www.googleapis.com/analytics/v3/management/accounts/"+accountId+"/webproperties/"+ webPropId +"/customDimensions";
			if(startIndex != null && maxResults != null){
				url = url + "?start-index="+startIndex+"&max-results="+maxResults;
			}
			getCampaignsInfo(url,sessionToken,out,zservice);			
		}else if(mode != null && (mode).equals("getCustomMetrics")){
			PrintWriter out = response.getWriter();
			String accountId = request.getParameter("accountId");
			String webPropId = request.getParameter("webPropId");
			// Lists the custom metrics of one web property, paged in the same way as goals.
			String url = "https://www.googleapis.com/analytics/v3/management/accounts/"+accountId+"/webproperties/"+ webPropId +"/customMetrics";
			if(startIndex != null && maxResults != null){
				url = url + "?start-index="+startIndex+"&max-results="+maxResults;
			}
			getCampaignsInfo(url,sessionToken,out,zservice);	

		}

		return null;
	}

	/**
	 * Prints the JSON from getResFromGoogle, whether it holds data or an error, without changing
	 * the HTTP status.
	 */
	public static void getCampaignsInfo(String url,String st,PrintWriter out,String zservice) throws IOException, JSONException{
		JSONObject jo= new JSONObject();
		jo = getResFromGoogle(url, st, zservice);
		out.print(jo);
	}

	/**
	 * Calls Google with an Authorization header built from token st. On success it returns the
	 * parsed body plus errorcode 200. When a failure comes with a non-200 status, it returns the
	 * error body under "response". In other failure cases it returns an empty object.
	 */
	public static JSONObject getResFromGoogle(String url, String st, String zservice) throws IOException, JSONException {
		boolean isProxy = false;
		int errcode = 200;
		JSONObject jo = new JSONObject();
		
		// Only zcampaigns requests carry the API key, joined with & if the URL already has a query
		// and with ? otherwise. For example, the profiles URL gets ?key=, while a reports URL gets
		// &key=.
		if(zservice != null && zservice.equals("zcampaigns")){
			if(url != null && url.indexOf("?") != -1){
				url =  url + "&key="+API_KEY; 
			}
			else{
				url =  url + "?key="+API_KEY; 
			}
		}
		
		LOGGER.log(Level.INFO, "stststststs urllllllllllll "+url);
		HttpClient hc = new HttpClient(url); 
		try {
			int secure = 0;
			ServiceUtil service = new ServiceUtil(); 
			// The header value is whatever ServiceUtil.getAuthSubTokenPrefix builds from st, and
			// it is sent unchanged.
			StringBuilder buffer = ServiceUtil.getAuthSubTokenPrefix(st);
			String authHeader = buffer.toString();
			if(secure == 1){
				ServiceUtil service1 = new ServiceUtil();
				new ServiceUtil();
				authHeader = ServiceUtil.getAuthorizationHeaderValueForAuthSub(st,ServiceUtil.getPrivateKey(),"GET",url);
			}
		
			LOGGER.log(Level.INFO, "aaaaaaaaaatuhheader set");
			hc.setConnectionTimeOut(60);
			hc.setHeader("Authorization", authHeader);
			// The response body is read line by line and joined without line breaks before being
			// parsed.
			InputStream is = hc.post();
			BufferedReader input = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line = null;
			String s = "";
			try {
				while ((line = input.readLine()) != null) {
					s += line;
				}
			} finally {
				is.close();
				input.close();
			}
			
			// The body must parse as a JSON object. The errorcode added to it is always 200 on
			// this path.
			jo = new JSONObject(s);
			jo.put("errorcode",errcode);
		}  catch (IOException e) {
			e.printStackTrace();
			JSONObject err = new JSONObject();
			// The error body is read only when the status is not 200. It is wrapped in brackets so
			// that a single JSON object parses as an array of one; for example {"error":{}}
			// becomes [{"error":{}}].
			if(hc.getResponseCode() != 200){
				InputStream is = hc.getErrorStream();
				BufferedReader input = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line = null;
				String resultData = "";
				while ((line = input.readLine()) != null) {
					resultData+=line;
				}
				is.close();
				input.close();
				resultData = "["+resultData+"]";
				JSONArray ja = new JSONArray(resultData);
				jo.put("response",ja);
				LOGGER.log(Level.INFO, "error object *******  "+err);
			}		
		} catch (Exception e) {
			e.printStackTrace();
			JSONObject err = new JSONObject();
			if(hc.getResponseCode() != 200){
				InputStream is = hc.getErrorStream();
				BufferedReader input = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line = null;
				String resultData = "";
				while ((line = input.readLine()) != null) {
					resultData+=line;
				}
				is.close();
				input.close();
				resultData = "["+resultData+"]";
				LOGGER.log(Level.INFO, "    Analytics IOException XXXXX   "+resultData);
				JSONArray ja = new JSONArray(resultData);
				jo.put("response",ja);
				LOGGER.log(Level.INFO, "error object *******  "+err);
			}
		} 
		// After a failure whose status is still 200, such as a body that cannot be parsed, the
		// object returned is empty.
		return jo;
	}
}
