/*
 * Keeps Dropbox OAuth tokens per service, user and account, and sends Dropbox API calls with them.
 * Rows live behind a UserWidget fetched from ConnectionUtil on each call. Access tokens sit in a
 * static cache that getDropboxAccessToken fills by trading the stored refresh token at Dropbox's
 * token endpoint. The request methods build a JSON request with createRequestObject, send it
 * through GadgetsUtil, and wrap the reply or error with GadgetsUtil.getGadgetsResponse. When
 * Dropbox rejects a token they clear the cache entry and, depending on the method, either repeat
 * the call or delete the stored row; the cache and the retry flag are static, but userWid is an
 * instance field that each method reassigns.
 */
package com.adventnet.zc.server.util;

import com.adventnet.iam.User;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zc.server.user.UserWidget;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.util.EARUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DropboxUtils {
	 /**
	  * Reassigned at the start of every method that touches storage, so it holds only the widget
	  * for the call in progress.
	  */
	 UserWidget userWid = null;
		static String globalAccessToken = null;
		// Cached access tokens per service, user and account; an entry is cleared when Dropbox reports it as expired or invalid
		private static final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
		// Set while processDropboxRequest repeats a call, so the repeat is made only once
		private static final ThreadLocal<Boolean> retrying = new ThreadLocal<Boolean>();

		/**
		 * Joins the three parts as a JSON array string, e.g. ("s", "7", "a1") gives
		 * ["s","7","a1"], so values containing separator characters cannot run into one another
		 * the way plain concatenation could.
		 */
		private static String tokenKey(String zservice, String zuid, String accountId)
		{
			return new JSONArray().put(zservice).put(zuid).put(accountId).toString();
		}

		private static final Logger LOGGER = Logger.getLogger(DropboxUtils.class.getName());


		/**
		 * Inserts the token when no row exists for obj's account_id. Otherwise it revokes the old
		 * token at Dropbox and updates the row, or inserts it again when the revoke removed the
		 * row. A missing account_id throws JSONException.
		 */
		public boolean addDropboxToken(JSONObject obj,String zservice,String zuid ,String ipAdress) throws Exception
	    {
	        boolean isAdded=false;
		    userWid = new ConnectionUtil().getUserWidget("ZROP");
			if(userWid.getDropboxToken(zservice,zuid,obj.getString("account_id")).isEmpty())
			{
				isAdded = userWid.addDropboxToken(obj, zservice, zuid, ipAdress);
	           
			}
			else
			{
				// The revoke looks up and deletes the row under the current user's ZUID from
				// ZAAccountsUtil, not under the zuid argument, and it deletes only when Dropbox
				// answers 200.
				revokeTokenFromDropbox(zservice, obj.getString("account_id"));
				// Checked again because a successful revoke deletes the row, and in that case the
				// token is inserted rather than updated.
				if(userWid.getDropboxToken(zservice,zuid,obj.getString("account_id")).isEmpty())
				{
					isAdded = userWid.addDropboxToken(obj, zservice, zuid, ipAdress);
				}
				else
				{
					isAdded = userWid.updateDropboxToken(obj, zservice, zuid, ipAdress);
				}
				// Cleared after the row changes, so the next getDropboxAccessToken reads the new
				// refresh token instead of returning the old cached access token.
				accessTokens.remove(tokenKey(zservice, zuid, obj.getString("account_id")));
			}
			return isAdded;
		}
			/**
			 * Returns the cached token when there is one. Otherwise it exchanges the stored
			 * refresh token for a new access token. Returns null when no row is stored or the
			 * exchange fails.
			 */
			public String getDropboxAccessToken(String zservice,String zuid , String accountId)
			{  
				String key = tokenKey(zservice, zuid, accountId);
				String cached = accessTokens.get(key);
				if(cached != null) {
					return cached;
				}    
				String refreshToken = ""; 
				String accessToken = null;
				try
				{
					userWid = new ConnectionUtil().getUserWidget("ZROP");
					DataObject dbObj = userWid.getDropboxToken(zservice,zuid,accountId);
					if(!dbObj.isEmpty())
					{
						// The row's refresh token and client credentials are each decrypted with
						// EARUtil before the exchange.
						Row row = dbObj.getRow("DropboxTokenV2");
						refreshToken = EARUtil.decrypt(row.get("DROPBOXTOKEN"));	    			
						// On a cache miss this is a network round trip to Dropbox, and a JSON or
						// HTTP failure inside it lands in the catch below.
						accessToken = getAccessToken(refreshToken, EARUtil.decrypt(row.get("CLIENT_ID")), EARUtil.decrypt(row.get("CLIENT_SECRET")));
					}    			

				}
				catch (Exception e)
				{
					LOGGER.log(Level.INFO, "Exception While getting DropboxToken");
					e.printStackTrace() ;
					// A failure returns null, which the request methods treat as unauthorized,
					// and nothing is cached, so a later call tries again.
					accessToken = null;
				}
				// ConcurrentHashMap rejects null, so a missing row or a failed exchange is
				// looked up again on every call. A token that was obtained stays cached until an
				// error path removes it.
				if(accessToken != null) {
					accessTokens.put(key, accessToken);
				}
				return accessToken;
			}
			/**
			 * Posts the refresh_token grant with the client id and secret as parameters, reads the
			 * whole reply as UTF-8 text, and returns its access_token field. A reply without that
			 * field, such as an error body, throws JSONException.
			 */
			public static String getAccessToken(String refToken,String clientID,String clientSecret) throws Exception
			{
	            JSONObject output= new JSONObject();
				String url = "https://api.dropboxapi.com/oauth2/token";
				HttpClient hc = new HttpClient(url);
				hc.doPost();
				hc.setParameter("client_id", clientID);
				hc.setParameter("client_secret", clientSecret);
				hc.setParameter("refresh_token",refToken);
				hc.setParameter("grant_type","refresh_token");
				InputStream is = hc.post();
				String line = null;
				StringBuilder sb = new StringBuilder();
				// try-with-resources closes the reader, and with it the stream from post(), even
				// when reading fails.
				try (BufferedReader input = new BufferedReader(new InputStreamReader(is, "UTF-8")))
				{
					while ((line = input.readLine()) != null)
					{
						sb.append(line + "\n");
					}
				}
				output = new JSONObject(sb.toString());		
				return output.getString("access_token");
			}

			/**
			 * Returns false when storage throws. The cached access token for this key is cleared
			 * either way.
			 */
			public boolean deleteDropboxAccessToken(String zservice,String zuid , String accountId)
			{
				boolean status = false ;
				try
				{
					userWid = new ConnectionUtil().getUserWidget("ZROP");
					status = userWid.deleteDropboxToken(zservice,zuid,accountId);
				}
				catch (Exception e)
				{
					LOGGER.log(Level.INFO, "Exception While deleting DropboxToken");
					e.printStackTrace();
				}
				accessTokens.remove(tokenKey(zservice, zuid, accountId));
				return status;
			}
			
			/**
			 * Returns the stored account records from the widget, not cached access tokens. A
			 * storage exception is logged and yields an empty array, so a failure looks the same
			 * as an empty result.
			 */
			public JSONArray getMultipleDropboxAccessToken(String zservice,String zuid)
			{
				JSONArray userTokens = new JSONArray();
				try
				{
					userWid = new ConnectionUtil().getUserWidget("ZROP");
					userTokens = userWid.getMultipleDropboxTokens(zservice,zuid);
				}
				catch (Exception e)
				{
					LOGGER.log(Level.INFO, "Exception While getting DropboxToken");
					e.printStackTrace();
				}
				return userTokens;
			}
			/**
			 * Sends a POST with the cached or freshly refreshed token for the account. On a
			 * non-200 reply it maps known Dropbox errors to short messages. An invalid token or a
			 * 401 clears the cache and triggers one repeat on the same thread, which refreshes the
			 * token first. A missing token yields a 401 Unauthorized in gadgets format.
			 */
			public String processDropboxRequest(String invokeUrl,String requestBody,String requestHeaders, String responseType,String requestURI,String zservice,String accountId,String ZUID) throws Exception
			{
				String response = "";
				String accessToken = getDropboxAccessToken(zservice, ZUID, accountId);
				JSONObject errorObj = new JSONObject();
				if(accessToken != null && !accessToken.equals(""))
				{
					JSONObject requestObj = createRequestObject("POST",invokeUrl,requestBody,requestHeaders,accessToken);
					requestObj = GadgetsUtil.makeHTTPRequest(requestObj);
					// The reply body must parse as a JSON object, or JSONException propagates to
					// the caller.
					JSONObject responseObj = new JSONObject(requestObj.getString("response"));
					int status = requestObj.getInt("responseCode");
					if(status != 200)
					{
						if(responseObj.getJSONObject("error").getString(".tag").equals("invalid_access_token") || status == 401)
						{
							errorObj.put("error", responseObj.getJSONObject("error").getString(".tag"));
							accessTokens.remove(tokenKey(zservice, ZUID, accountId));
							// Repeats the call once with a freshly refreshed token and answers with
							// the repeat's response. A repeat that fails the same way answers with the error.
							if(retrying.get() == null)
							{
								retrying.set(Boolean.TRUE);
								try
								{
									return processDropboxRequest(invokeUrl, requestBody, requestHeaders, responseType, requestURI, zservice, accountId, ZUID);
								}
								finally
								{
									// Removed in finally so that a pooled thread can retry again
									// on its next request, even when the repeat throws.
									retrying.remove();
								}
							}
						}
						else if(responseObj.getString("error_summary").contains("path/not_found/"))
						{ 
							errorObj.put("error", "Path not found");
						}
						else if(responseObj.getString("error_summary").contains("path/conflict/folder/"))
						{
							errorObj.put("error", "Folder Exists already");
						}
						// An error matching none of the branches leaves errorObj empty, so the
						// caller gets an empty object with Dropbox's status code.
						responseObj = errorObj;
					}
					// Any responseType other than raw or gadgets, null included, leaves the
					// response as the empty string.
					if(responseType != null && responseType.equals("raw"))
					{
						// Both wrappers pass "success" even for a non-200 reply, so the failure
						// shows only in the status code and the error body.
						response = GadgetsUtil.getGadgetsResponse("success", status, requestURI, "raw", responseObj).toString();
					}
					else if(responseType != null && responseType.equals("gadgets"))
					{
						response = GadgetsUtil.getGadgetsResponse("success", status, requestURI, "gadgets", responseObj).toString();
					}
				}
				else
				{
					// A null or empty token always answers with 401 in gadgets format, whatever
					// responseType asked for.
					int status = 401;
					errorObj.put("message", "Unauthorized");
					response = GadgetsUtil.getGadgetsResponse("error", status, requestURI, "gadgets", errorObj).toString();
				}
				return response;
			}
			
			/**
			 * Uses the token the caller supplies, bypassing the cache and never repeating the
			 * call. An invalid_access_token reply deletes the stored row and its cache entry. For
			 * request URIs containing /internal/ the status is reported as 200 while the body
			 * still carries the error. Unlike the other overload, a 401 alone does not take the
			 * token branch.
			 */
			public String processDropboxRequest(String invokeUrl,String requestBody,String requestHeaders, String responseType,String requestURI,String accessToken,String zservice,String accountId,String ZUID) throws Exception
			{
				String response = "";
				JSONObject errorObj = new JSONObject();
				if(accessToken != null && !accessToken.equals(""))
				{
					JSONObject requestObj = createRequestObject("POST",invokeUrl,requestBody,requestHeaders,accessToken);
					requestObj = GadgetsUtil.makeHTTPRequest(requestObj);
					JSONObject responseObj = new JSONObject(requestObj.getString("response"));
					int status = requestObj.getInt("responseCode");
					if(status != 200)
					{
						if(responseObj.getJSONObject("error").getString(".tag").equals("invalid_access_token"))
						{
							errorObj.put("error", responseObj.getJSONObject("error").getString(".tag"));
							if(requestURI.contains("/internal/")) {
								status = 200;
							}
							deleteDropboxAccessToken(zservice, ZUID, accountId);
						}
						else if(responseObj.getString("error_summary").contains("path/not_found/"))
						{
							errorObj.put("error", "Path not found");
						}
						else if(responseObj.getString("error_summary").contains("path/conflict/folder/"))
						{
							errorObj.put("error", "Folder Exists already");
						}
						responseObj = errorObj;
					}
					if(responseType != null && responseType.equals("raw"))
					{
						response = GadgetsUtil.getGadgetsResponse("success", status, requestURI, "raw", responseObj).toString();
					}
					else if(responseType != null && responseType.equals("gadgets"))
					{
						response = GadgetsUtil.getGadgetsResponse("success", status, requestURI, "gadgets", responseObj).toString();
					}
				}
				else
				{
					int status = 401;
					errorObj.put("message", "Unauthorized");
					response = GadgetsUtil.getGadgetsResponse("error", status, requestURI, "gadgets", errorObj).toString();
				}
				return response;
			}
			
			/**
			 * Uploads file to folderPath/fileName in overwrite mode; for example, folder /docs and
			 * name a.txt give the path /docs/a.txt, and an empty folder gives /a.txt. An invalid
			 * token deletes the stored row. An expired token clears the cache and calls the method
			 * again after a refresh, with no count on how often that repeats.
			 */
			public String processDropboxUploadRequest(String zservice,String accountId , String folderPath ,String fileName ,String requestURI,String responseType, File file, String ZUID) throws Exception
			{	
				String response = "";
				JSONObject errorObj = new JSONObject();
				JSONObject requestBody = new JSONObject();
				JSONArray requestHeaders = new JSONArray();
				String accessToken = getDropboxAccessToken(zservice, ZUID, accountId);
				String dropboxContentUrl = "https://content.dropboxapi.com/2/";
				if(accessToken != null && !accessToken.equals(""))
				{
					String invokeUrl = dropboxContentUrl+"files/upload";
					JSONObject args = new JSONObject();
					String actualPath =	folderPath+"/"+fileName;
					args.put("path",actualPath);
					args.put("mode", "overwrite");
					args.put("autorename", false);
					args.put("mute", false);
					JSONObject headers =  new JSONObject();
					headers.put("headerName","Content-Type");
					headers.put("headerValue","application/octet-stream");
					JSONObject dropboxAPIArg =  new JSONObject();
					dropboxAPIArg.put("headerName","Dropbox-API-Arg");
					dropboxAPIArg.put("headerValue",args.toString());
					requestHeaders.put(headers);
					requestHeaders.put(dropboxAPIArg);
					// The empty body object has no keys, so createRequestObject adds no body, and
					// the file goes to makeUploadHTTPRequest separately.
					JSONObject requestObj = createRequestObject("POST",invokeUrl,requestBody.toString(),requestHeaders.toString(),accessToken);
					requestObj = GadgetsUtil.makeUploadHTTPRequest(requestObj, file);
					JSONObject responseObj = new JSONObject(requestObj.getString("response"));
					int status = requestObj.getInt("responseCode");
					if(status != 200)
					{
						if(responseObj.getJSONObject("error").getString(".tag").equals("invalid_access_token"))
						{
							errorObj.put("error", responseObj.getJSONObject("error").getString(".tag"));
							deleteDropboxAccessToken(zservice, ZUID, accountId);
						}
						else if(responseObj.getJSONObject("error").getString(".tag").equals("expired_access_token"))
						{
							accessTokens.remove(tokenKey(zservice, ZUID, accountId));
							return processDropboxUploadRequest(zservice, accountId, folderPath, fileName, requestURI, responseType, file, ZUID);
						}
						// Any other error tag becomes an empty error object sent with Dropbox's
						// status code.
						responseObj = errorObj;
					}
					if(responseType != null && responseType.equals("raw"))
					{
						response = GadgetsUtil.getGadgetsResponse("success", status, requestURI, "raw", responseObj).toString();
					}
					else if(responseType != null && responseType.equals("gadgets"))
					{
						response = GadgetsUtil.getGadgetsResponse("success", status, requestURI, "gadgets", responseObj).toString();
					}
				}
				else
				{
					int status = 401;
					errorObj.put("message", "Unauthorized");
					response = GadgetsUtil.getGadgetsResponse("error", status, requestURI, "gadgets", errorObj).toString();
				}
				return response;
			}

			/**
			 * Hands the servlet response to GadgetsUtil for the download. It returns null when no
			 * error body is produced, and otherwise returns a gadgets-format error string. The
			 * status is read from the servlet response, not from the returned object.
			 */
			public String processDropboxDownloadRequest(String zservice,String accountId , String filePath ,String requestURI,String responseType, HttpServletResponse response, String ZUID) throws Exception
			{

				String returnValue = "";
				JSONObject errorObj = new JSONObject();
				JSONObject responseObj = new JSONObject();
				JSONObject requestBody = new JSONObject();
				JSONArray requestHeaders = new JSONArray();
				// Takes the text after the last slash, e.g. /docs/a.txt gives a.txt. A path
				// without a slash is used whole, because lastIndexOf returns -1 and the substring
				// starts at 0.
				String fileName = filePath.substring(filePath.lastIndexOf("/")+1);
				String accessToken = getDropboxAccessToken(zservice, ZUID, accountId);
				String dropboxContentUrl = "https://content.dropboxapi.com/2/";
				if(accessToken != null && !accessToken.equals(""))
				{
					String invokeUrl = dropboxContentUrl+"files/download";
					JSONObject arguments = new JSONObject();
					if(filePath != null)
					{
						arguments.put("path", filePath);
					}
					JSONObject dropboxAPIArg =  new JSONObject();
					dropboxAPIArg.put("headerName","Dropbox-API-Arg");
					dropboxAPIArg.put("headerValue",arguments.toString());
					requestHeaders.put(dropboxAPIArg);
					JSONObject requestObj = createRequestObject("GET",invokeUrl,requestBody.toString(),requestHeaders.toString(),accessToken);
					responseObj = GadgetsUtil.makeDownloadHTTPRequest(requestObj, response, fileName);
					if(responseObj != null)
					{
						responseObj = new JSONObject(responseObj.getString("response"));
						if(response.getStatus() != 200)
						{
							if(responseObj.getJSONObject("error").getString(".tag").equals("invalid_access_token"))
							{
								errorObj.put("error", responseObj.getJSONObject("error").getString(".tag"));
								deleteDropboxAccessToken(zservice, ZUID, accountId);
							}
						else if(responseObj.getString("error_summary").contains("path/not_found/"))
							{
								errorObj.put("error", "Path not found");
							}
							else if(responseObj.getJSONObject("error").getString(".tag").equals("expired_access_token"))
							{
								// This repeat has no count, and each repeat refreshes the token
								// before downloading again.
								accessTokens.remove(tokenKey(zservice, ZUID, accountId));
								return processDropboxDownloadRequest(zservice, accountId, filePath, requestURI, responseType, response, ZUID);
							}
							responseObj = errorObj;
							// The error is always wrapped in gadgets format here, whatever
							// responseType asked for.
							returnValue = GadgetsUtil.getGadgetsResponse("error", response.getStatus(), requestURI, "gadgets", responseObj).toString();
						}
						else
							return null;
					}
					else
					{
						return null;
					}
				}
				else
				{
					int status = 401;
					errorObj.put("message", "Unauthorized");
					// Only this unauthorized branch passes the caller's responseType through; the
					// other methods force gadgets format.
					returnValue = GadgetsUtil.getGadgetsResponse("error", status, requestURI, responseType, errorObj).toString();
					return returnValue;
				}
				return returnValue;
			}
			
			/**
			 * Revokes the account's current access token at Dropbox and, on a 200 reply, deletes
			 * the stored row, returning the delete's result as the status. The ZUID comes from the
			 * signed-in user via ZAAccountsUtil, so the caller cannot choose whose token is
			 * revoked.
			 */
			public JSONObject revokeTokenFromDropbox(String zservice,String accountId) throws Exception
			{
				JSONObject requestBody = new JSONObject();
				JSONArray requestHeaders = new JSONArray();
				String invokeUrl = "https://api.dropboxapi.com/2/auth/token/revoke";
				User user = ZAAccountsUtil.getCurrentUser();
				String ZUID = String.valueOf(user.getZUID());
				String accessToken = getDropboxAccessToken(zservice, ZUID, accountId);
				// The empty body and empty header list mean only the Authorization header is sent,
				// and a null token is sent as the text Bearer null.
				JSONObject requestObj = createRequestObject("POST",invokeUrl,requestBody.toString(),requestHeaders.toString(),accessToken);
				requestObj = GadgetsUtil.makeHTTPRequest(requestObj);
				int status = requestObj.getInt("responseCode");
				JSONObject response = new JSONObject();
				if(status == 200)
				{
					boolean isDeleted = deleteDropboxAccessToken(zservice, ZUID, accountId);
					if(isDeleted)
					{
						response.put("status", isDeleted);
						response.put("message", "Token Revoked From Dropbox");
					}
					else
					{
						response.put("status", isDeleted);
						response.put("message", "Token Not Revoked From Dropbox");
					}
				}
				else
				{
					response.put("status", false);
					response.put("message", "Token Not Revoked From Dropbox");
				}
				return response;
			}
			
			/**
			 * Builds the JSON request that GadgetsUtil sends, with keys httpMode, url and headers.
			 * The headers array starts with the Authorization bearer header, followed by each
			 * headerName/headerValue pair from headers in order. headers must parse as a JSON
			 * array and body as a JSON object. body is attached as the original string only when
			 * it has at least one key, so "{}" sends none.
			 */
			private static JSONObject createRequestObject(final String requestMethod,final String url,final String body,final String headers,final String accessToken) throws Exception
			{
				JSONArray header = new JSONArray();
				header.put(GadgetsUtil.updateSingleJSONObject(GadgetsUtil.createSingleJSONObject("headerName", "Authorization"), "headerValue", "Bearer " + accessToken));
				JSONArray reqheader = new JSONArray(headers);
				if(reqheader.length() > 0)
				{
					for(int i=0; i<reqheader.length(); i++)
					{
						JSONObject tempObject = reqheader.getJSONObject(i);
						header.put(GadgetsUtil.updateSingleJSONObject(GadgetsUtil.createSingleJSONObject("headerName", tempObject.get("headerName")), "headerValue", tempObject.get("headerValue")));
					}
				}
				JSONObject reqObject = new JSONObject();
				reqObject.put("httpMode", requestMethod);
				reqObject.put("url", url);
				reqObject.put("headers", header);
				JSONObject reqbody = new JSONObject(body);
				if(reqbody.length() > 0) {
				reqObject.put("body", body);
				}
				return reqObject;
			}
		
			
			/**
			 * Calls Dropbox's get_current_account with the token, joins the reply lines with no
			 * separator, parses them as JSON and adds the HTTP status under code. Any exception is
			 * recorded under error, together with the status, instead of being thrown, so callers
			 * must check for that key.
			 */
			private static JSONObject invokeHttpClient(String accessToken) throws Exception 
			{
				boolean isProxy = false;
				String url = "https://api.dropboxapi.com/2/users/get_current_account";
				HttpClient hc = new HttpClient(url);		
				InputStream is = null;
				JSONObject jo = new JSONObject();
				try
				{
					hc.setHeader("Authorization", "Bearer "+accessToken);
					hc.setHeader("Content-Type", "");
					hc.doPost();
					is = hc.post();
					BufferedReader input = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					String line = null;
					String s = "";
					while ((line = input.readLine()) != null)
					{
						s = s+line;
					}
					jo = new JSONObject(s);
					jo.put("code", hc.getResponseCode());

				}
				catch(NullPointerException ex){
					jo.put("error", ex.getMessage());
					jo.put("code", hc.getResponseCode());
				}
				catch(Exception e){
					jo.put("error", e.getMessage());
					jo.put("code", hc.getResponseCode());
				}
				LOGGER.log(Level.INFO,"Responeeee----"+jo);
				return jo;
			}

			
			
			
}
