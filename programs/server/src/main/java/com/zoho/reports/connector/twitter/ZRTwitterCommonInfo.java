/*
 * Supplies the Twitter connector's service-specific settings and OAuth steps to the shared
 * connector framework through one shared instance. The scheduler arrays name the tasks for
 * initial, sync, sync-now and retry fetches. getAuthDetails builds the data for the auth page,
 * getTokenFromCode exchanges the request token and verifier, and getOrgDetails runs a user search
 * with decrypted tokens. On on-premise builds the client id and secret are held in static fields
 * of ZRTwitterUtil, so they are shared by every request in the process. getAuthDetails writes and
 * clears them, and getConsumerKey and getConsumerSecret read them back.
 */
package com.zoho.reports.connector.twitter;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.connector.ConnectorCommonInfo;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ConnectorDBInfo;
import com.zoho.reports.connector.ConnectorService;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZRTwitterCommonInfo extends ConnectorCommonInfo implements ConnectorConstants,ZRTwitterConstants
{
	private ZRTwitterCommonInfo()
	{
		super(ConnectorService.TWITTER.getGroup());
	}

	/**
	 * Created eagerly, and the constructor is private, so getInstance always hands out this one
	 * object.
	 */
	private static ZRTwitterCommonInfo ztCommonInfo = new ZRTwitterCommonInfo();


	public static ZRTwitterCommonInfo getInstance() {
		return ztCommonInfo;
	}

	/**
	 * Each array holds a task name, the task class and a key. The sync-now entry reuses the sync
	 * task class under its own key.
	 */
	public static final String[] TWITTER_INITIAL_SCH_DETAILS  = {"ZRTwitterInitialSchTask","com.zoho.reports.connector.twitter.ZRTwitterInitialSchTask","TWITTERINITIALCONNDBID"};
	public static final String[] TWITTER_SYNC_SCH_DETAILS     = {"ZRTwitterSyncSchTask","com.zoho.reports.connector.twitter.ZRTwitterSyncSchTask","TWITTERSYNCCONNDBID"};
	public static final String[] TWITTER_APILIMIT_SCH_DETAILS = {"ZRTwitterIncFetchSchTask","com.zoho.reports.connector.twitter.ZRTwitterIncFetchSchTask","TWITTERAPILIMITSCHEDULE"};
	public static final String[] TWITTER_SYNC_SCHNOW_DETAILS  = {"ZRTwitterSyncSchTask","com.zoho.reports.connector.twitter.ZRTwitterSyncSchTask","TWITTERSYNCNOWCONNDBID"};

	@Override
	public String[] getInitialFetchSchDetails() {
		return TWITTER_INITIAL_SCH_DETAILS;
	}

	@Override
	public String[] getSyncFetchSchDetails() {
		return TWITTER_SYNC_SCH_DETAILS;
	}

	@Override
	public String[] getSyncNowSchDetails() {
		return TWITTER_SYNC_SCHNOW_DETAILS;
	}

	public String[] getRetryFetchSchDetails() {
		return TWITTER_APILIMIT_SCH_DETAILS;
	}


	@Override
	public String getDisplayName(ZDBRequest request, String serviceName) {
		return I18NAPI.getValForRequest(request,"zrpt.connector.js.twitter");
	}

	@Override
	public ConnectorDBInfo getConnectorDBInfo(long connectorDBInfoId,ZDBRequest request) throws Exception {
		return  new ZRTwitterDBInfo(connectorDBInfoId,request);
	}

	@Override
	public String getClientNameMsg(ZDBRequest request) {
		return I18NAPI.g(request,"zrpt.twitter.username");
	}

	@Override
	public String getRedirectURL(ZDBRequest request) {
		return (request.getServerURL() + request.getReportsContextName() + "/connector/twitter/ZRTwitterRedirect.jsp");
	}

	@Override
	public Integer maxSubEntitiesAllowed(ZDBRequest request) throws Exception
	{
		return ZRTwitterUtil.getMaxAllowedUsersPerConnector(request, ConnectorService.TWITTER.getService());
	}

	@Override
	public JSONObject getAuthDetails(ZDBRequest request, String service, Long connDBInfoId) throws Exception {
		JSONObject authDets = super.getAuthDetails(request, service, connDBInfoId);
		// On-premise, a blank or absent CLIENTID returns the base details at once, with no OAuth
		// step and none of the on-premise flags. Otherwise the submitted id and secret replace the
		// stored pair for all later requests.
		if (ZDBUtil.IS_ONPREMISE_BUILD) {
			if (request.getParameter("CLIENTID") == null || request.getParameter("CLIENTID").equals("")) {
				return authDets;
			} else {
				ZRTwitterUtil.op_CLIENTID = request.getParameter("CLIENTID");
				ZRTwitterUtil.op_CLIENTSECRET = request.getParameter("CLIENTSECRET");
			}
		}
		// A request token is fetched on hosted builds, and on-premise only once a non-empty client
		// id is stored.
		if (ZDBUtil.IS_SAS_BUILD || (!ZRTwitterUtil.op_CLIENTID.equals(""))) {
			try {
				String requestToken = ZRTwitterUtil.getRequestToken(request, ConnectorService.TWITTER.getService());
				authDets.put("user_authentication_url", ZRTwitterUtil.getUserAuthenticationURL(requestToken));
				authDets.put("request_token", requestToken);
			} catch (ZDBException e) {
				// An unauthorised error on-premise clears both stored keys, so the next call
				// reports is_keys_present as false. The error is rethrown in every case.
				if(ZDBUtil.IS_ONPREMISE_BUILD && e.isInstanceOf(ZRTwitterErrorCodes.TWITTER_UNAUTHORISED_ACCESS)) {
					ZRTwitterUtil.op_CLIENTID = "";
					ZRTwitterUtil.op_CLIENTSECRET = "";
				}
				throw e;
			}
		}
		if(ZDBUtil.IS_ONPREMISE_BUILD) {
			authDets.put("is_authentication_required", true);
			authDets.put("is_keys_present", (!ZRTwitterUtil.op_CLIENTID.equalsIgnoreCase("")) ? true : false);
			authDets.put("showCopyRedirectUrl", true);
			authDets.put("is_client_credentials_required", true);
			authDets.put("client_id", ZRTwitterUtil.op_CLIENTID);
			authDets.put("client_secret", ZRTwitterUtil.op_CLIENTSECRET);
		}

		// Only an existing connector gets account details. checkifReAuthAllowed is called before
		// the client name and token validity are read from it.
		if (connDBInfoId != null) {
			ZRTwitterConnector conn = new ZRTwitterConnector(connDBInfoId, request);
			conn.checkifReAuthAllowed();
			authDets.put("account_name", conn.dbInfo.getClientName());
			authDets.put("is_token_valid", conn.getTokenValidity(request));
		}
		return authDets;
	}

	@Override
	public JSONObject getTokenFromCode(ZDBRequest request, String service) throws Exception {

		// Both parameters are required. CODE carries the OAuth verifier that is paired with the
		// request token.
		String oauthToken = request.getRequiredParam("REQUESTTOKEN");

		String oauthVerifier = request.getRequiredParam("CODE");

		JSONObject tokenObj = ZRTwitterUtil.getTokenObject(request, oauthToken, oauthVerifier, ConnectorService.TWITTER.getService());

		return tokenObj;
	}
	
	@Override
	public JSONObject getOrgDetails(ZDBRequest request, String service, Long dbId,Long connDBInfoId, String queryStr) throws Exception {

		JSONObject data = new JSONObject();

		// TOKEN and SECRET arrive encrypted and are decrypted before the search. PAGENUMBER
		// defaults to "1", so the first page is fetched when none is given.
		String accessToken = EARUtil.decrypt(request.getParam("TOKEN"));
		String accessTokenSecret = EARUtil.decrypt(request.getParam("SECRET"));
		String pageNumber = request.getParam("PAGENUMBER", "1");
		JSONArray usersArray = ZRTwitterUtil.getSearchResults(accessToken, accessTokenSecret, queryStr, pageNumber, request, ConnectorService.TWITTER.getService());
		
		// The raw user list is cut down to the keys that filterUsefulKeys keeps before it is
		// returned under search_results.
		usersArray = ZRTwitterUtil.filterUsefulKeys(usersArray);

		data.put("search_results", usersArray);

		return data;
	}
	
	@Override
	public String getConsumerKey(String service) throws Exception {

		// On-premise, this returns whatever getAuthDetails last stored or cleared, not the value
		// from the base class.
		if (ZDBUtil.IS_ONPREMISE_BUILD) {
			return ZRTwitterUtil.op_CLIENTID;
		}
		return super.getConsumerKey(service);
	}

	@Override
	public String getConsumerSecret(String service) throws Exception {

		// Mirrors getConsumerKey and uses the same static pair, so the key and secret change
		// together.
		if (ZDBUtil.IS_ONPREMISE_BUILD) {
			return ZRTwitterUtil.op_CLIENTSECRET;
		}
		return super.getConsumerSecret(service);
	}
}
