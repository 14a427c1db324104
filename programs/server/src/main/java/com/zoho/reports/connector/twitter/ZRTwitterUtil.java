package com.zoho.reports.connector.twitter;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.EARUtil;
import com.zoho.reports.connector.ConnectorErrorCodes;
import com.zoho.reports.connector.TargetURL;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls to Twitter, signed as OAuth 1.0a asks (HMAC-SHA1 over the method, the URL and every
 * parameter): the request token that starts a sign-in, the access token it ends with, user search
 * and the reads of the connector. On-premise the application's keys are the ones the admin typed
 * (op_CLIENTID, op_CLIENTSECRET); else they come from the settings.
 */
public class ZRTwitterUtil implements ZRTwitterConstants
{
	public static String op_CLIENTID = "";
	public static String op_CLIENTSECRET = "";

	private static final SecureRandom RANDOM = new SecureRandom();

	static String getApiURL()
	{
		return ZDBGlobalSettings.get(TWITTER_API_URL_KEY, TWITTER_DEFAULT_API_URL);
	}

	/** How many Twitter users one connector may follow (setting connector.SERVICE.max.users). */
	public static Integer getMaxAllowedUsersPerConnector(ZDBRequest req, String service)
	{
		return Integer.valueOf(ZDBGlobalSettings.get("connector." + service + ".max.users", "5"));
	}

	private static String enc(String value)
	{
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	/** The Authorization header of a request signed with the application's keys and, when given, the user's token. */
	static String getAuthHeader(String method, String url, Map<String, String> params, String consumerKey, String consumerSecret, String token, String tokenSecret) throws Exception
	{
		TreeMap<String, String> oauth = new TreeMap<>();
		oauth.put("oauth_consumer_key", consumerKey);
		byte[] nonce = new byte[16];
		RANDOM.nextBytes(nonce);
		oauth.put("oauth_nonce", Base64.getUrlEncoder().withoutPadding().encodeToString(nonce));
		oauth.put("oauth_signature_method", "HMAC-SHA1");
		oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		oauth.put("oauth_version", "1.0");
		if (token != null)
		{
			oauth.put("oauth_token", token);
		}
		TreeMap<String, String> all = new TreeMap<>();
		for (Map.Entry<String, String> p : params.entrySet())
		{
			all.put(enc(p.getKey()), enc(p.getValue()));
		}
		for (Map.Entry<String, String> p : oauth.entrySet())
		{
			all.put(enc(p.getKey()), enc(p.getValue()));
		}
		StringBuilder paramStr = new StringBuilder();
		for (Map.Entry<String, String> p : all.entrySet())
		{
			paramStr.append(paramStr.length() > 0 ? "&" : "").append(p.getKey()).append('=').append(p.getValue());
		}
		String base = method + "&" + enc(url) + "&" + enc(paramStr.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((enc(consumerSecret) + "&" + (tokenSecret == null ? "" : enc(tokenSecret))).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		oauth.put("oauth_signature", Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))));
		StringBuilder header = new StringBuilder("OAuth ");
		for (Map.Entry<String, String> p : oauth.entrySet())
		{
			header.append(header.length() > 6 ? ", " : "").append(enc(p.getKey())).append("=\"").append(enc(p.getValue())).append('"');
		}
		return header.toString();
	}

	/** Sends a signed request; the body of the answer, or the unauthorised error for a 401. */
	static String call(TargetURL.Method method, String path, Map<String, String> params, String token, String tokenSecret, String service) throws Exception
	{
		ZRTwitterCommonInfo info = ZRTwitterCommonInfo.getInstance();
		String url = getApiURL() + path;
		TargetURL target = new TargetURL(url, method);
		for (Map.Entry<String, String> p : params.entrySet())
		{
			target.addParam(p.getKey(), p.getValue(), false, false, method == TargetURL.Method.POST);
		}
		target.addHeader("Authorization", getAuthHeader(method.name(), url, params, info.getConsumerKey(service), info.getConsumerSecret(service), token, tokenSecret), true, false);
		int status = target.execute();
		if (status == 401)
		{
			throw new ZDBException(ZRTwitterErrorCodes.TWITTER_UNAUTHORISED_ACCESS, null, null);
		}
		if (status != 200)
		{
			throw new ZDBException(ConnectorErrorCodes.CONN_CONXN_200_STATUS_CODE_ERROR, null, null, target.getURLForLogging() + " " + status);
		}
		return target.getResponseAsString();
	}

	private static Map<String, String> parseForm(String body)
	{
		Map<String, String> values = new TreeMap<>();
		for (String pair : body.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				values.put(java.net.URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	/** A request token for a sign-in that comes back to the connector's page. */
	public static String getRequestToken(ZDBRequest req, String service) throws Exception
	{
		Map<String, String> params = new TreeMap<>();
		params.put("oauth_callback", ZRTwitterCommonInfo.getInstance().getRedirectURL(req));
		return parseForm(call(TargetURL.Method.POST, "/oauth/request_token", params, null, null, service)).get("oauth_token");
	}

	public static String getUserAuthenticationURL(String requestToken)
	{
		return getApiURL() + "/oauth/authenticate?oauth_token=" + enc(requestToken);
	}

	/** The signed-in account's tokens (encrypted, as the connector keeps them) and names. */
	public static JSONObject getTokenObject(ZDBRequest req, String oauthToken, String oauthVerifier, String service) throws Exception
	{
		Map<String, String> params = new TreeMap<>();
		params.put("oauth_verifier", oauthVerifier);
		Map<String, String> resp = parseForm(call(TargetURL.Method.POST, "/oauth/access_token", params, oauthToken, null, service));
		JSONObject token = new JSONObject();
		token.put("token", EARUtil.encrypt(resp.get("oauth_token")));
		token.put("secret", EARUtil.encrypt(resp.get("oauth_token_secret")));
		token.put("user_id", resp.get("user_id"));
		token.put("screen_name", resp.get("screen_name"));
		return token;
	}

	/** The Twitter users that match the query, a page at a time. */
	public static JSONArray getSearchResults(String accessToken, String accessTokenSecret, String query, String pageNumber, ZDBRequest req, String service) throws Exception
	{
		Map<String, String> params = new TreeMap<>();
		params.put("q", query);
		params.put("page", pageNumber);
		params.put("count", String.valueOf(TWITTER_SEARCH_PAGE_SIZE));
		return new JSONArray(call(TargetURL.Method.GET, "/1.1/users/search.json", params, accessToken, accessTokenSecret, service));
	}

	/** Only what the user picker shows of each user. */
	public static JSONArray filterUsefulKeys(JSONArray users)
	{
		String[] keys = {"id_str", "name", "screen_name", "profile_image_url_https", "followers_count", "verified"};
		JSONArray filtered = new JSONArray();
		for (int i = 0; i < users.length(); i++)
		{
			JSONObject user = users.getJSONObject(i);
			JSONObject kept = new JSONObject();
			for (String key : keys)
			{
				if (user.has(key))
				{
					kept.put(key, user.get(key));
				}
			}
			filtered.put(kept);
		}
		return filtered;
	}
}
