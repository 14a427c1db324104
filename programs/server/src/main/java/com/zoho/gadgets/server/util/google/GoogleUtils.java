/*
 * Keeps Google OAuth tokens for one user, service and email, translates between short scope names
 * and Google scope URLs, and gets access tokens either by refreshing a stored refresh token or
 * through a signed service-account JWT. An instance holds the user id, service and email, and
 * every record call to the UserWidget from ConnectionUtil is scoped by them. remoteAddr must be
 * set before records are added if it is to be stored. Token lookups reduce a comma-separated scope
 * list to its first non-USERINFO prefix and fetch the matching records. When the stored access
 * token is older than fifty minutes it is refreshed and the new one is written back.
 * getGoogleCredentials is the static entry point, and it falls back to the JWT path when no usable
 * stored token exists.
 */
package com.zoho.gadgets.server.util.google;

import com.adventnet.iam.User;
import com.adventnet.zc.server.util.GoogleAppsUtil;
import com.adventnet.zc.server.util.HttpClient;
import com.adventnet.zc.server.util.ServiceUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.zoho.bi.zacustomconnector.customconnector.ZAConnConsumerUtil;
import com.zoho.conf.Configuration;
import com.zoho.gadgets.server.user.google.UserWidget;
import com.zoho.gadgets.server.util.gadgets.ConnectionUtil;
import com.zoho.gadgets.server.util.gadgets.GadgetsAPIHandler;
import com.zoho.gadgets.server.util.gadgets.GadgetsUtil;
import com.zoho.reports.connector.gad.ZRGADUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor and getInstance only store the user id, service and email; nothing is loaded
 * until a method is called.
 */
public class GoogleUtils
{
  /**
   * Maps a short scope name such as GMAIL.READ to its Google URL, and the inverse view maps URLs
   * back. A BiMap rejects a value already bound to another key, so every URL added in
   * initScopeValues must be distinct.
   */
  final BiMap<String,String> scopeValues = HashBiMap.create();
  String ZUID;
  String zservice;
  String remoteAddr;
  String email;
  public static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(GoogleUtils.class.getName());
  
  public GoogleUtils(String zuid,String zserv,String email)
  {
	this.ZUID = zuid;
	this.zservice = zserv;
	this.email = email;
  }
  public static GoogleUtils getInstance(String zuid,String zserv,String email)
  {
	  return new GoogleUtils(zuid,zserv,email);
  }
  
  /**
   * Only addGoogleRecord and addMigratedRecord read remoteAddr; until this is called they pass
   * null.
   */
  public void setRemoteAddr(String reAdd)
  {
	  this.remoteAddr = reAdd;
  }
  
  /**
   * Each translation method calls this first, and re-putting the same pairs leaves the map
   * unchanged. The result is true on every call.
   */
  public boolean initScopeValues()
  {
	    scopeValues.put("USERINFO.EMAIL","https://www.googleapis.com/auth/userinfo.email");
	    scopeValues.put("USERINFO.PROFILE","https://www.googleapis.com/auth/plus.me");
	    // This put replaces the value from the line above for the same key, so USERINFO.PROFILE
	    // maps to openid and the plus.me URL is not kept.
	    scopeValues.put("USERINFO.PROFILE","openid");
	    scopeValues.put("GMAIL.ALL","https://mail.google.com/");
	    scopeValues.put("GMAIL.READ","https://www.googleapis.com/auth/gmail.readonly");
	    scopeValues.put("GMAIL.SEND","https://www.googleapis.com/auth/gmail.send");
	    scopeValues.put("GMAIL.COMPOSE","https://www.googleapis.com/auth/gmail.compose");
	    scopeValues.put("GMAIL.LABELS","https://www.googleapis.com/auth/gmail.labels");
	    scopeValues.put("GCONTACTS.ALL","https://www.googleapis.com/auth/contacts");
	    scopeValues.put("GCONTACTS.READ","https://www.googleapis.com/auth/contacts.readonly");
	    scopeValues.put("GCALENDAR.ALL","https://www.googleapis.com/auth/calendar");
	    scopeValues.put("GCALENDAR.READ","https://www.googleapis.com/auth/calendar.readonly");
	    scopeValues.put("GDRIVE.ALL","https://www.googleapis.com/auth/drive");
	    scopeValues.put("GDRIVE.READ","https://www.googleapis.com/auth/drive.readonly");
	    scopeValues.put("GADWORDS.ALL","https://www.googleapis.com/auth/adwords");
	    scopeValues.put("GANALYTICS.READ","https://www.googleapis.com/auth/analytics.readonly");
	    scopeValues.put("GSHEET.ALL","https://www.googleapis.com/auth/spreadsheets");
	    scopeValues.put("GSHEET.READ","https://www.googleapis.com/auth/spreadsheets.readonly");
	    scopeValues.put("GTM.READ","https://www.googleapis.com/auth/tagmanager.readonly");
	    scopeValues.put("GTM.ALL","https://www.googleapis.com/auth/tagmanager.edit.containers");
	    scopeValues.put("CWS.ALL","https://www.googleapis.com/auth/chromewebstore");
	    scopeValues.put("GMC.ALL","https://www.googleapis.com/auth/content");
	    scopeValues.put("GPHOTOS.ALL","https://www.googleapis.com/auth/photoslibrary");
	    scopeValues.put("GTASK.ALL","https://www.googleapis.com/auth/tasks");
	    scopeValues.put("GTASK.READ","https://www.googleapis.com/auth/tasks.readonly");
	    scopeValues.put("GCLASSROOM.LISTTOPIC","https://www.googleapis.com/auth/classroom.topics.readonly");
	    scopeValues.put("GCLASSROOM.CREATECOURSEWORK","https://www.googleapis.com/auth/classroom.coursework.students");
	    scopeValues.put("GCLASSROOM.ATTACHMENT","https://www.googleapis.com/auth/classroom.coursework.me");
	    scopeValues.put("GCLASSROOM.ACTIVECOURSES","https://www.googleapis.com/auth/classroom.courses.readonly");
	    scopeValues.put("GCLASSROOM.LISTCOURSEWORK","https://www.googleapis.com/auth/classroom.student-submissions.me.readonly");
	    scopeValues.put("YOUTUBE.READONLY","https://www.googleapis.com/auth/youtube.readonly");
	    scopeValues.put("YOUTUBE.FORCESSL","https://www.googleapis.com/auth/youtube.force-ssl");
	    scopeValues.put("YOUTUBE.AUTH","https://www.googleapis.com/auth/youtube");
	    scopeValues.put("GSEARCHCONSOLE.READ","https://www.googleapis.com/auth/webmasters.readonly");
	    scopeValues.put("USERPROFILE.ALL","https://www.googleapis.com/auth/userinfo.profile");
	    
	  return true;
  }
  
  public boolean updateEmailInDB(String scopes,String mailId) throws Exception
  {
	  return new ConnectionUtil().getGoogleUserWidget().updateMailIdForMigratedUser(ZUID, zservice, scopes, mailId);
  }
  
  /**
   * Unlike the other record calls, this passes the service, scopes and email but not the user id.
   */
  public boolean removeUnusedTokens(String scopes) throws Exception
  {
	  return new ConnectionUtil().getGoogleUserWidget().removeUnusedAdwordsToken(zservice, scopes, email);
  }
  
  public boolean addGoogleRecord(String scopes,String refToken,String accToken,String details) throws Exception
  {
	  return new ConnectionUtil().getGoogleUserWidget().addGoogleRecord(ZUID, zservice, scopes, email, refToken, accToken, remoteAddr,details);
  }
  
  public JSONArray getGoogleRecords(String scopes) throws Exception
  {
	  return new ConnectionUtil().getGoogleUserWidget().getGoogleRecords(ZUID, zservice, scopes,email);
  }
  
  /**
   * Looks records up by the main prefix only; for example, "USERINFO.EMAIL,GDRIVE.READ" queries
   * with GDRIVE. When every entry is a USERINFO scope there is no main scope, and an empty array
   * comes back with no lookup.
   */
  public JSONArray getGoogleRecordsWithMainScope(String scopes) throws Exception
  {
	  String mainScope = getFirstMainScope(scopes);
	  if(mainScope != null)
	  {
		  return new ConnectionUtil().getGoogleUserWidget().getGoogleRecords(ZUID, zservice, mainScope,email);
	  }
	  else
	  {
		  return new JSONArray();
	  }
  }
  /**
   * Uses the same main-prefix reduction and returns false without deleting when there is no main
   * scope.
   */
  public boolean removeGoogleRecordsWithEmail(String scopes) throws Exception
  {
	  String scope = getFirstMainScope(scopes);
	  if(scope != null)
	  {
		  return new ConnectionUtil().getGoogleUserWidget().removeGoogleRecordsWithEmail(ZUID,zservice,scope,email);
	  }
	  else
	  {
		  return false;
	  }
  }
  
  /**
   * Deletes by user, service and main scope whatever the email, and returns false when there is no
   * main scope.
   */
  public boolean removeGoogleRecordsWithoutEmail(String scopes) throws Exception
  {
	  String scope = getFirstMainScope(scopes);
	  if(scope != null)
	  {
		  return new ConnectionUtil().getGoogleUserWidget().removeGoogleRecordsWithOutEmail(ZUID,zservice,scope);
	  }
	  else
	  {
		  return false;
	  }
  }
  
  /**
   * Unlike addGoogleRecord, the caller supplies the refresh and access token times.
   */
  public boolean addMigratedRecord(String scopes,String refToken,String refTime,String accToken,String accTime,String details) throws Exception
  {
	  return new ConnectionUtil().getGoogleUserWidget().addMigratedRecord(ZUID, zservice, scopes,email,refToken,refTime,accToken,accTime,remoteAddr,details);
  }
  /**
   * Returns ACCESSTOKEN, or an ERROR of Email_Mandatory, Unauthorized or Insufficient_Privilege.
   * Email_Mandatory means more than one record matched the main scope, so the caller must narrow
   * by email. Unauthorized means no record matched or the refresh failed. Insufficient_Privilege
   * means the single record's scopes do not cover the request.
   */
  public JSONObject getGoogleAccessToken(String scope) throws Exception
  {
	 UserWidget uw = new ConnectionUtil().getGoogleUserWidget();
	 JSONObject matchedObj = null;
	 JSONObject responseObj = new JSONObject();
	 String mainScope = getFirstMainScope(scope);
	 JSONArray recordsArray = getGoogleRecords(mainScope);
	 int recordsLength = recordsArray.length();
	 LOGGER.log(Level.INFO, "Found Tokens Count: {0} in getGoogleAccessToken", recordsLength);
	 if(recordsLength == 1)
	 {
	 	String recordScope = recordsArray.getJSONObject(0).getString("SCOPES");
	 	// The record covers the request when its SCOPES text contains the requested string, or
	 	// when the request is not an .ALL scope and the record holds the same prefix's .ALL. For
	 	// example, a request for GMAIL.READ against record "USERINFO.EMAIL,GMAIL.ALL" has main
	 	// scope GMAIL and matches through GMAIL.ALL, while a request for GMAIL.ALL against
	 	// "GMAIL.READ" fails. The test is a substring match on the comma string.
	 	if(recordScope.contains(scope) || (!scope.contains(".ALL") && recordScope.contains(mainScope+".ALL")))
	 	{
	 		matchedObj = recordsArray.getJSONObject(0);
	 		// ACCTOKENTIME is epoch milliseconds stored as text; a token older than fifty minutes
	 		// is refreshed instead of returned.
	 		if(isTokenTimeValid(matchedObj.getString("ACCTOKENTIME")))
	 		{
	 			responseObj.put("ACCESSTOKEN", matchedObj.getString("ACCESSTOKEN"));
	 			return responseObj;
	 		}
	 		else
	 		{
	 			String accToken = generateGoogleAccTokenWithRefToken(matchedObj.getString("REFRESHTOKEN"),mainScope);
	 			if(accToken != null)
	 			{
	 	 			// Writing the new token back lets calls within the next fifty minutes reuse
	 	 			// it; the record is found by user, service, main scope and email.
	 	 			uw.updateGoogleRecordAccesstoken(ZUID, zservice , mainScope, accToken, email);
	 	 			LOGGER.log(Level.INFO, "AccessToken Success case in getGoogleAccessToken");
	 	 			responseObj.put("ACCESSTOKEN", accToken);
	 	 			return responseObj;
	 			}
	 			else
	 			{
	 				LOGGER.log(Level.INFO, "Unauthorized case in getGoogleAccessToken");
	 				responseObj.put("ERROR", "Unauthorized");
	 				return responseObj;
	 			}
	 		}
	 	}
	 	else
	 	{
	 		LOGGER.log(Level.INFO, "scope need {0} in getGoogleAccessToken but found scope for Token:{1}",new Object[]{scope, recordScope});
	 		responseObj.put("ERROR", "Insufficient_Privilege");
	 		return responseObj;
	 	}
	 }
	 else if(recordsLength > 1)
	 {
	 	LOGGER.log(Level.INFO, "Email is mandatory case in getGoogleAccessToken");
	 	responseObj.put("ERROR", "Email_Mandatory");
	 	return responseObj;
	 }
	 else
	 {
	 	LOGGER.log(Level.INFO, "Unauthorized case in getGoogleAccessToken");
	 	responseObj.put("ERROR", "Unauthorized");
	 	return responseObj;
	 }
  }
  
  /**
   * Runs the same checks as getGoogleAccessToken but on success returns the whole stored record
   * instead of just the token. Errors come back as a separate object that holds only ERROR.
   */
  public JSONObject getRefreshedGoogleToken(String scope) throws Exception
  {
	 UserWidget uw = new ConnectionUtil().getGoogleUserWidget();
	 JSONObject matchedObj = null;
	 JSONObject responseObj = new JSONObject();
	 String mainScope = getFirstMainScope(scope);
	 JSONArray recordsArray = getGoogleRecords(mainScope);
	 int recordsLength = recordsArray.length();
	 LOGGER.log(Level.INFO, "Found Tokens Count: {0} in getRefreshedGoogleToken", recordsLength);
	 if(recordsLength == 1)
	 {
	 	String recordScope = recordsArray.getJSONObject(0).getString("SCOPES");
	 	if(recordScope.contains(scope) || (!scope.contains(".ALL") && recordScope.contains(mainScope+".ALL")))
	 	{
	 		matchedObj = recordsArray.getJSONObject(0);
	 		if(isTokenTimeValid(matchedObj.getString("ACCTOKENTIME")))
	 		{
	 			return matchedObj;
	 		}
	 		else
	 		{
	 			String accToken = generateGoogleAccTokenWithRefToken(matchedObj.getString("REFRESHTOKEN"),mainScope);
	 			if(accToken != null)
	 			{
	 	 			uw.updateGoogleRecordAccesstoken(ZUID, zservice , mainScope, accToken, email);
	 	 			LOGGER.log(Level.INFO, "AccessToken Success case in getRefreshedGoogleToken");
	 	 			// The record taken from the array is changed in place, so the caller sees the
	 	 			// fresh token together with the record's other stored fields.
	 	 			matchedObj.put("ACCESSTOKEN", accToken);
	 	 			return matchedObj;
	 			}
	 			else
	 			{
	 				LOGGER.log(Level.INFO, "Unauthorized case in getRefreshedGoogleToken");
	 				responseObj.put("ERROR", "Unauthorized");
	 				return responseObj;
	 			}
	 		}
	 	}
	 	else
	 	{
	 		LOGGER.log(Level.INFO, "scope need {0} in getRefreshedGoogleToken but found scope for Token: {1}",new Object[]{scope, recordScope});
	 		responseObj.put("ERROR", "Insufficient_Privilege");
	 		return responseObj;
	 	}
	 }
	 else if(recordsLength > 1)
	 {
	 	LOGGER.log(Level.INFO, "Email is mandatory case in getRefreshedGoogleToken");
	 	responseObj.put("ERROR", "Email_Mandatory");
	 	return responseObj;
	 }
	 else
	 {
	 	LOGGER.log(Level.INFO, "Unauthorized case in getRefreshedGoogleToken");
	 	responseObj.put("ERROR", "Unauthorized");
	 	return responseObj;
	 }
  }
  
  /**
   * Exchanges a refresh token at Google's token endpoint for a new access token, using the client
   * credentials chosen for the main scope. Returns access_token, or null when the response lacks
   * it or the request throws; when it throws, the error stream body is read and logged before null
   * is returned.
   */
  public String generateGoogleAccTokenWithRefToken(String refToken,String mainScope) throws IOException
  {
    String clientId = null;
    String clientSecret = null; 
    JSONObject clientCred = getClientCredentials(mainScope);
    String url = "https://accounts.google.com/o/oauth2/token";
    HttpClient hc = new HttpClient(url);
    try{
    	// When getClientCredentials returned an empty object, client_id and client_secret are sent
    	// as null.
    	if(clientCred.length() != 0)
    	{
    		clientId = clientCred.getString("clientId");
    		clientSecret = clientCred.getString("clientSecret");
    	}
    	hc.doPost();
    	hc.setParameter("client_id", clientId);
        hc.setParameter("client_secret", clientSecret);
        hc.setParameter("refresh_token", refToken);
        hc.setParameter("grant_type", "refresh_token");
        InputStream is = hc.post();
        BufferedReader input = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String line = null;
        StringBuilder sb = new StringBuilder();
        while ((line = input.readLine()) != null) {
          sb.append(line + "\n");
        }
        is.close();
        input.close();
        JSONObject output = new JSONObject(sb.toString());
        if (output.has("access_token"))
        {
          LOGGER.log(Level.INFO, "AccessToken generated successfully in generateAccessTokenWithRefToken");
          return output.getString("access_token");
        }
        else 
        {
          LOGGER.log(Level.INFO, "access_token not found in response in generateAccessTokenWithRefToken: ", output.toString());
        }
      }
      catch(Exception ex)
      {
        LOGGER.log(Level.SEVERE, "Exception in generateAccessTokenWithRefToken: ", ex);
        InputStream is = hc.getErrorStream();
        BufferedReader input = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String line = null;
        StringBuilder sb = new StringBuilder();
        while ((line = input.readLine()) != null) {
          sb.append(line + "\n");
        }
        is.close();
        input.close();
        LOGGER.log(Level.SEVERE, "API Response of Exception in generateAccessTokenWithRefToken: {0}", sb.toString());
      }
    return null;
  }
  
  /**
   * Chooses the OAuth client id and secret for this service and main scope from properties whose
   * keys start with cred.google.<SERVICE>_CLIENT, with the service upper-cased. Half the number of
   * matched keys counts id/secret pairs. For example, service ab with default and GANALYTICS pairs
   * has four keys, so 4/2 = 2 and GANALYTICS scopes read the _GANALYTICS keys. Any exception is
   * logged, and whatever was put so far is returned, possibly an empty object.
   */
  public JSONObject getClientCredentials(String mainScope)
  {
	JSONObject retObj = new JSONObject();
	try{
		String clientId = null;
		String clientSecret = null;
		JSONObject cCred = GadgetsUtil.getPropertyPartialMatch("cred.google."+zservice.toUpperCase()+"_CLIENT");
		int objLen = cCred.length()/2;
		// GADWORDS takes this branch even when only one pair is configured.
		if(objLen > 1 || mainScope.contains("GADWORDS"))
		{
			if(mainScope.contains("GADWORDS"))
			{
				// Each value falls back to its dummy counterpart when the configured one is empty;
				// devToken is added to the result only on this path.
				clientId = ZRGADUtil.op_CLIENTID.equals("") ? ZRGADUtil.dummy_op_CLIENTID : ZRGADUtil.op_CLIENTID;
				clientSecret = ZRGADUtil.op_CLIENTSECRET.equals("") ? ZRGADUtil.dummy_op_CLIENTSECRET : ZRGADUtil.op_CLIENTSECRET;
				retObj.put("devToken",("".equals(ZRGADUtil.op_DEVTOKEN)) ? ZRGADUtil.dummy_op_DEVTOKEN : ZRGADUtil.op_DEVTOKEN );
			}
			else if(mainScope.contains("GANALYTICS"))
			{
				clientId = cCred.getString("cred.google."+zservice.toUpperCase()+"_CLIENTID_GANALYTICS");
			    clientSecret = cCred.getString("cred.google."+zservice.toUpperCase()+"_CLIENTSECRET_GANALYTICS");
			}
			else if(mainScope.contains("GDOPENWITH"))
			{
				clientId = cCred.getString("cred.google."+zservice.toUpperCase()+"_CLIENTID_GDOPENWITH");
				clientSecret = cCred.getString("cred.google."+zservice.toUpperCase()+"_CLIENTSECRET_GDOPENWITH");
			}
			else if(mainScope.contains("GSEARCHCONSOLE"))
			{
				clientId = cCred.getString("cred.google."+zservice.toUpperCase()+"_CLIENTID_GSEARCHCONSOLE");
				clientSecret = cCred.getString("cred.google."+zservice.toUpperCase()+"_CLIENTSECRET_GSEARCHCONSOLE");
			}
			else 
			{
			    clientId = cCred.getString("cred.google."+zservice.toUpperCase()+"_CLIENTID");
			    clientSecret = cCred.getString("cred.google."+zservice.toUpperCase()+"_CLIENTSECRET");
			}
		}
		else
		{
			if(mainScope.contains("GANALYTICS"))
			{
				// For OP, the client id and client secret are stored encrypted, so they are decrypted before use
				Object[] credentials = ZAConnConsumerUtil.getConnCredentialsForOP("ga4", null);
				clientId = EARUtil.decrypt(credentials[0]);
				clientSecret = EARUtil.decrypt(credentials[1]);
			}
			else
			{
				clientId = cCred.getString("cred.google."+zservice.toUpperCase()+"_CLIENTID");
			    clientSecret = cCred.getString("cred.google."+zservice.toUpperCase()+"_CLIENTSECRET");
			}
		}
		
		retObj.put("clientId", clientId);
		retObj.put("clientSecret", clientSecret);
		return retObj;
	}
	catch(JSONException ex)
	{
		Logger.getLogger(GoogleUtils.class.getName()).log(Level.SEVERE, null, ex);
		return retObj;
	}
	catch(Exception ex)
	{
		Logger.getLogger(GoogleUtils.class.getName()).log(Level.SEVERE, null, ex);
		return retObj;
	}
  }
  
  /**
   * A token is valid while fewer than 3,000,000 ms (fifty minutes) have passed since the stored
   * time. With a stored 1,000,000 and a current 3,999,999 the gap is 2,999,999, so it is valid; at
   * 4,000,000 the gap is exactly 3,000,000, so it is not. A non-numeric time throws
   * NumberFormatException to the caller.
   */
  public boolean isTokenTimeValid(String time) throws Exception
  {
     boolean isValid = false;
     long tokenTime = Long.parseLong(time);
     long currentTime = new Date().getTime();
     if ((currentTime - tokenTime) < 3000000L){
       isValid = true;
     }
    return isValid;
  }
  
  /**
   * Turns a comma list of short names into Google's space-separated URL list; on success it starts
   * with the userinfo.email URL. When a prefix's .ALL is in the list, only that .ALL is emitted
   * and narrower names with the same prefix are dropped. For example,
   * "GMAIL.ALL,GMAIL.READ,GDRIVE.READ" yields the email URL, the mail.google.com URL and
   * drive.readonly. An unknown name makes get return null, toString then throws, and the method
   * returns null.
   */
  public String getGoogleScopeValues(String scopes) throws JSONException
  {
    initScopeValues();
    String retValue = "";
    try{
      String scopeArray[] = scopes.split(",");
      retValue = scopeValues.get("USERINFO.EMAIL").toString();
      String scopesChecked = "";
      for (String scope : scopeArray){
        String scopeParts[] = scope.split("\\.");
        // This is a substring test on the whole input, so the presence of a .ALL entry anywhere
        // suppresses the narrower siblings.
        if (scopes.contains(scopeParts[0] + ".ALL")){
          // scopesChecked stops the same .ALL from being emitted twice when it is listed twice.
          if (scope.equals(scopeParts[0] + ".ALL") && !scopesChecked.contains(scopeParts[0])){
            retValue = retValue + " " + scopeValues.get(scope).toString();
            scopesChecked = scopesChecked + "," + scope;
          }
        } 
        else{
          retValue = retValue + " " + scopeValues.get(scope).toString();
        }
      }
    } 
    catch (Exception e){
      LOGGER.log(Level.SEVERE, "Got Exception while creating scope values in getGoogleScopeValues: ", e);
      retValue = null;
    }
    return retValue;
  }
  
  /**
   * Splits on single spaces and joins the inverse-map names with commas. For example, the drive
   * URL followed by openid gives "GDRIVE.ALL,USERINFO.PROFILE". A URL with no key adds the text
   * null instead of failing.
   */
  public String getGoogleReverseScopeValues(String scopes) throws JSONException{
    initScopeValues();
    String retValue = "";
    try{
      String scopeArray[] = scopes.split(" ");
      for (String scope : scopeArray){
        retValue = retValue + scopeValues.inverse().get(scope) + ",";
      }
      // split always yields at least one element, so after the loop the string ends with a comma
      // that is cut here.
      if (!retValue.equals("")){
        retValue = retValue.substring(0, retValue.length() - 1);
      }
    } catch (Exception e){
      LOGGER.log(Level.SEVERE, "Got Exception while creating scope values in getGoogleReverseScopeValues: ", e);
      retValue = null;
    }
    return retValue;
  }
  
  /**
   * Returns the text before the first dot of the first entry that does not contain USERINFO, or
   * null if every entry does. For example, "USERINFO.EMAIL,GCALENDAR.READ,GDRIVE.ALL" gives
   * GCALENDAR, and later prefixes are ignored by the lookups that use it.
   */
  public String getFirstMainScope(String scopes) throws Exception
  {
    String[] scopeArray = scopes.split(",");
    String scope = null;
    for (int it = 0; it < scopeArray.length; it++) {
      if (!scopeArray[it].contains("USERINFO"))
      {
        scope = scopeArray[it].split("\\.")[0];
        break;
      }
    }
    return scope;
  }
  
  /**
   * Builds the form body for Google's JWT-bearer grant. The JSON header and claim set are each
   * URL-safe encoded by GoogleAppsUtil, joined with a dot and signed with SHA256withRSA using the
   * private key in the service's PKCS12 file. iss is the service-account email, sub the user acted
   * for, and scope the URL list. Returns null when any listed exception occurs, and the file
   * stream is closed in finally.
   */
  public static String JWTRequestBodyGeneration(String devService, String loginUser, String zservice, String scopeList) throws IOException{
    String reqBody = null;
    FileInputStream fis = null;
    try{
      JSONObject header = new JSONObject();
      header.put("alg", "RS256");
      header.put("typ", "JWT");
      String encodedHeader = new String(GoogleAppsUtil.encodeUrlSafe(header.toString().getBytes("UTF-8")));
      JSONObject claimSet = new JSONObject();
      claimSet.put("iss", devService);
      claimSet.put("sub", loginUser);
      claimSet.put("scope", scopeList);
      claimSet.put("aud", "https://www.googleapis.com/oauth2/v4/token");
      long time = System.currentTimeMillis() / 1000;
      // Times are in seconds and exp is one hour after iat; for example, iat 1000 gives exp 4600.
      claimSet.put("exp", time + 3600);
      claimSet.put("iat", time);
      String encodedClaim = new String(GoogleAppsUtil.encodeUrlSafe(claimSet.toString().getBytes("UTF-8")));
      String password = "notasecret";
      String alias = "privatekey";
      String signInput = encodedHeader + "." + encodedClaim;
      Signature signature = Signature.getInstance("SHA256withRSA");
      // The key file name is built from zservice, so each service needs its own PKCS12 file under
      // app.home.
      String filepath = Configuration.getString("app.home") + "/conf/oauth2PrivateKeys/" + zservice + "PKEY.p12";
      KeyStore kstore = KeyStore.getInstance("PKCS12");
      fis = new FileInputStream(filepath);
      kstore.load(fis, password.toCharArray());
      KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry)kstore.getEntry(alias, new KeyStore.PasswordProtection(password.toCharArray()));
      PrivateKey pKey = pke.getPrivateKey();
      signature.initSign(pKey);
      signature.update(signInput.getBytes("UTF-8"));
      String encodedSign = new String(GoogleAppsUtil.encodeUrlSafe(signature.sign()),"UTF-8");
      String JWT = signInput + "." + encodedSign;
      // Only the grant type is URL-encoded; the JWT is appended exactly as built above.
      String grant_type = URLEncoder.encode("urn:ietf:params:oauth:grant-type:jwt-bearer");
      reqBody = "grant_type=" + grant_type + "&assertion=" + JWT;
    } catch(JSONException | NoSuchAlgorithmException | KeyStoreException | IOException | CertificateException | UnrecoverableEntryException | InvalidKeyException | SignatureException e){
      LOGGER.log(Level.SEVERE,"JWT GENERATION - EXCEPTION ",e);
    } finally{
      if(fis != null){
        fis.close();
      }
    }
    return reqBody; 
  }

  /**
   * Reads the google.driveshare.values property as a JSON string and parses it. Failures are
   * swallowed: if the lookup throws an empty object is returned, and if only the second step
   * throws the raw partial-match result is returned.
   */
  public static JSONObject getDriveShareClass()
  {
	  
	  JSONObject driveValues = new JSONObject();
	  try{
		driveValues = GadgetsUtil.getPropertyPartialMatch("google.driveshare");
	    driveValues = new JSONObject(driveValues.getString("google.driveshare.values"));  
	  }
	  catch(Exception e)
	  {
		  
	  }
	  return driveValues;
  }
/**
 * Answers with a status and either accessToken or error, trying the user's stored token first.
 * Email_Mandatory and Insufficient_Privilege are returned as 401 with that error. Only
 * Unauthorized falls through to the service-account path. Any exception turns the result into 401
 * Unauthorized.
 */
public static JSONObject getGoogleCredentials(String zservice,String mailId,HttpServletRequest request,String gadgetsScope,String googleScopeList) throws JSONException{
    JSONObject credentials = new JSONObject();
    try{
      User user = GadgetsAPIHandler.getCurrentUser();
      String ZUID = user.getZuid();
      GoogleUtils GoogUt = new GoogleUtils(ZUID, zservice, mailId);
      JSONObject access = GoogUt.getGoogleAccessToken(gadgetsScope);
      if(access.has("ACCESSTOKEN")){
        LOGGER.log(Level.INFO, "NORMAL USER");
        credentials.put("status", 200);
        credentials.put("accessToken",access.getString("ACCESSTOKEN"));
      } else if(access.has("ERROR")){
          String errorMess = access.getString("ERROR");
        if(!errorMess.equals("Unauthorized")){
          credentials.put("status", 401);
          credentials.put("error", access.getString("ERROR"));
          LOGGER.log(Level.INFO, "GET CREDENTIALS - BAD REQ - ERROR - ", access.getString("ERROR"));
        } else {
          GoogleAppsUtil ga = GoogleAppsUtil.getInstance(zservice);
          JSONObject serviceObj = ga.getServiceCredentials(zservice);
          String from = null;
          String domain=""; 
          String dev_gservice ="";
          String loginUser="";
          String gamv2_APP_REF_TOKEN ="";
          String remoteAddr = request.getRemoteAddr();
          ServiceUtil su = new ServiceUtil(remoteAddr);
          String idpEmail = su.getOpenIdEmail(user.getZUID());
          // gsecure must parse as an integer; if it does not, the exception reaches the outer
          // catch and the result is 401.
          int secure = Integer.valueOf(Configuration.getString("gsecure"));
          // In non-secure mode only the primary email of the test domains is used
          if(secure==0){
            idpEmail = user.getPrimaryEmail();
            domain = idpEmail.split("@")[1];
            if(!domain.equals("testdomain-one.example") && !domain.equals("testdomain-two.example")){
              idpEmail = null;
            } 
          }
          JSONObject licenseObj = new JSONObject();
          // Consumer mail addresses are left out by a substring check, and the domain is the text
          // after the first @.
          if(idpEmail != null && !idpEmail.contains("gmail.com") && !idpEmail.contains("googlemail.com"))
          {
            domain = idpEmail.split("@")[1]; 
            if(serviceObj!=null && serviceObj.has("gamv2_APP_REF_TOKEN")&& serviceObj.has("gamv2_SERVICE_EMAIL")){
              gamv2_APP_REF_TOKEN = serviceObj.getString("gamv2_APP_REF_TOKEN");
              dev_gservice  = serviceObj.getString("gamv2_SERVICE_EMAIL");
            }  
            // The license is fetched only when the service credentials carry both the app refresh
            // token and the service email.
            if(gamv2_APP_REF_TOKEN!=null && !gamv2_APP_REF_TOKEN.equals("") ){
              licenseObj = ga.getLicenseStateForGAMv2(domain,serviceObj);
            }
            // Only an ACTIVE license state selects the gapps path, and the user's email then
            // becomes the JWT subject.
            if(licenseObj!=null && licenseObj.has("state") &&  licenseObj.getString("state").equals("ACTIVE"))
            { 
                from = "gapps";
                loginUser = idpEmail;
            }
          }
            LOGGER.log(Level.INFO, "from -- {0} -- licenceObj -- {1} -- zservice -- {2}", new Object[]{from, licenseObj.toString(), zservice});
          if(from != null && from.equals("gapps"))
          {
            LOGGER.log(Level.INFO, "GAPPS USER");
            String requestBody = JWTRequestBodyGeneration(dev_gservice,loginUser,zservice,googleScopeList);
            try{
              String res = null;
              JSONArray header = new JSONArray();
              header.put(GadgetsUtil.updateSingleJSONObject(GadgetsUtil.createSingleJSONObject("headerName","Content-Type"),"headerValue","application/x-www-form-urlencoded"));
              JSONObject requestObj = new JSONObject();
              requestObj.put("httpMode", "POST");
              requestObj.put("url", "https://www.googleapis.com/oauth2/v4/token");
              requestObj.put("body", requestBody);
              requestObj.put("headers", header);
              requestObj = GadgetsUtil.makeHTTPRequest(requestObj);
              // The token endpoint's HTTP status is passed through as status. On 200 the body's
              // access_token is returned; otherwise the error is Unauthorized alongside the real
              // status.
              int status = requestObj.getInt("responseCode");
              res = requestObj.getString("response");
              res = res.trim();
              credentials.put("status", status);
              if(status != 200){
                LOGGER.log(Level.INFO, "GAPPS ACCESS TOKEN ERROR ", res);
                credentials.put("error", "Unauthorized");
              } else {
                JSONObject resp = new JSONObject(res);
                String token = resp.getString("access_token");
                credentials.put("accessToken",token);
              }
            }
            catch(Exception e)
            {
              LOGGER.log(Level.SEVERE,"GAPPS ACCESS TOKEN EXCEPTION ",e);
              // Overwrites any status already put, so a failed parse after a 200 still reports
              // 401.
              credentials.put("status", 401);
              credentials.put("error", "Unauthorized");
            }
          } else {
            LOGGER.log(Level.INFO, " NOT GAPPS USER - UNAUTHORIZED USER");
            credentials.put("status", 401);
            credentials.put("error", "Unauthorized");
          }
        }
      }
    } catch(Exception e){
      LOGGER.log(Level.SEVERE,"GET GOOGLE CREDENTIALS - EXCEPTION ",e);
      credentials.put("status", 401);
      credentials.put("error", "Unauthorized");
    }
    return credentials;
  }

  /**
   * Works like getGoogleAccessToken, with the same error values and the same write-back after a
   * refresh, but on success it also returns the record's REFRESHTOKEN next to ACCESSTOKEN.
   */
  public JSONObject getGoogleToken(String scope) throws Exception
{
 UserWidget uw = new ConnectionUtil().getGoogleUserWidget();
 JSONObject matchedObj = null;
 JSONObject responseObj = new JSONObject();
 String mainScope = getFirstMainScope(scope);
 JSONArray recordsArray = getGoogleRecords(mainScope);
 int recordsLength = recordsArray.length();
 LOGGER.log(Level.INFO, "Found Tokens Count:{0}", recordsLength);
 if(recordsLength == 1)
 {
	String recordScope = recordsArray.getJSONObject(0).getString("SCOPES");
	if(recordScope.contains(scope) || (!scope.contains(".ALL") && recordScope.contains(mainScope+".ALL")))
	{
		matchedObj = recordsArray.getJSONObject(0);
		if(isTokenTimeValid(matchedObj.getString("ACCTOKENTIME")))
		{
			responseObj.put("ACCESSTOKEN", matchedObj.getString("ACCESSTOKEN"));
			responseObj.put("REFRESHTOKEN", matchedObj.getString("REFRESHTOKEN"));
			return responseObj;
		}
		else
		{
			String accToken = generateGoogleAccTokenWithRefToken(matchedObj.getString("REFRESHTOKEN"),mainScope);
			if(accToken != null)
			{
	 			uw.updateGoogleRecordAccesstoken(ZUID, zservice , mainScope, accToken, email);
	 			responseObj.put("ACCESSTOKEN", accToken);
	 			responseObj.put("REFRESHTOKEN", matchedObj.getString("REFRESHTOKEN"));
	 			return responseObj;
			}
			else
			{
				LOGGER.log(Level.INFO, "Unauthorized case in getGoogleAccessToken");
				responseObj.put("ERROR", "Unauthorized");
				return responseObj;
			}
		}
	}
	else
	{
		LOGGER.log(Level.INFO, "scope need  {0}", scope);
		LOGGER.log(Level.INFO, "in getGoogleAccessToken but found scope for Token: {0}", recordScope);
		responseObj.put("ERROR", "Insufficient_Privilege");
		return responseObj;
	}
 }
 else if(recordsLength > 1)
 {
	LOGGER.log(Level.INFO, "Email is mandatory case in getGoogleAccessToken");
	responseObj.put("ERROR", "Email_Mandatory");
	return responseObj;
 }
 else
 {
	LOGGER.log(Level.INFO, "Unauthorized case in getGoogleAccessToken");
	responseObj.put("ERROR", "Unauthorized");
	return responseObj;
 }
}

    
}
