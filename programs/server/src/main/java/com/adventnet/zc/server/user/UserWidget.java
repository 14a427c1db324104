/*
 * Declares the storage operations the server uses for Google, Dropbox and domain-related records.
 * Every method declares Exception except getConnection, which declares SQLException. DropboxUtils
 * gets an implementation from ConnectionUtil.getUserWidget and calls getDropboxToken before it
 * chooses between addDropboxToken and updateDropboxToken. Results come back as DataObject rows,
 * JSON values, strings or boolean flags, depending on the method.
 */
package com.adventnet.zc.server.user;

import com.adventnet.persistence.DataObject;

import java.sql.Connection;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONObject;

public interface UserWidget
{

	public String getGoogleTokenForUser(String zuId,String zservice) throws Exception;
	
	public DataObject getGoogleaccessTokenForUser(String zuId,String zservice) throws Exception;
	
	public DataObject getMultipleGoogleTokensForUser(String zuId,String zservice,String email) throws Exception;
	
	public boolean addGoogleTokenForUser(String zuId,String zservice,String googleToken) throws Exception;
	
	public boolean addGoogleTokenWitAccessToken(String zuId,String zservice,String googleToken,String accessToken,String refTokenTime,String accTokenTime,String ipAdress) throws Exception;
	
	public boolean updatemultipleanalytictoken(String zuId,String gtoken,String email,String googleToken, String accessToken, String ipAdress,String accTokenTime) throws Exception;
	public boolean updategoogleaccesstoken(String zuId,String gservice,String accessToken, String time) throws Exception;

	public boolean addMultipleGoogleTokenForUser(String zuId,String zservice,String email,String googleToken, String accessToken, String ipAdress) throws Exception;	
	
	public boolean updateGoogleTokenForUser(String zuId,String zservice,String googleToken) throws Exception;
	
	public boolean revokeGoogleTokenForUser(String zuId,String zservice) throws Exception;
	
	public Connection getConnection() throws SQLException;
	
	/**
	 * DropboxUtils passes the token JSON it received, which carries an account_id. It calls this
	 * when getDropboxToken found no row for that account, including after a revoke removed the
	 * row.
	 */
	public boolean addDropboxToken(JSONObject obj,String zservice,String zuid , String ipAdress) throws Exception;
	
	/**
	 * DropboxUtils treats an empty DataObject as meaning no token is stored. Otherwise it reads
	 * the DropboxTokenV2 row's DROPBOXTOKEN, CLIENT_ID and CLIENT_SECRET values and passes each
	 * through EARUtil.decrypt.
	 */
	public DataObject getDropboxToken(String zservice,String zuid , String accountId) throws Exception;
	
	/**
	 * DropboxUtils calls this when a row still exists for the account after it first revoked the
	 * old token at Dropbox.
	 */
	public boolean updateDropboxToken(JSONObject obj,String zservice,String zuid , String ipAdress) throws Exception;
	
	/**
	 * DropboxUtils reports this return value as the revoke outcome, and it clears its cached
	 * access token for the account whatever the result.
	 */
	public boolean deleteDropboxToken(String zservice,String zuid , String accountId) throws Exception;
	
	/**
	 * DropboxUtils hands this array straight to its callers, and substitutes an empty array when
	 * this call throws.
	 */
	public JSONArray getMultipleDropboxTokens(String zservice,String zuid) throws Exception;
	
	public JSONObject getGadgetsPropertyPartialMatch(String prop) throws Exception;
	
	public boolean revokeMultipleGoogletoken(final String zuId,final String parameter,final String gtoken) throws Exception;
	
	public boolean removeGoogleRecordsWithOutEmail(final String googleToken,final String region,final String appName) throws Exception;

	public boolean updateGoogleRecordAccesstoken(String zuid,String gtoken,String email,String accesstoken) throws Exception;

	public boolean updateMailIdForMigratedUser(String zuid,String oldEmail,String gtoken,String currEmail) throws Exception;

	public boolean addGoogleRecord(String zuid,String gtoken,String email,String accessToken,String refTime,String accessTime,String ipaddr,String app) throws Exception;

	public JSONArray getGoogleRecords(String zuid,String email,String zservice,String googletoken) throws Exception;

	public boolean removeGoogleRecordsWithEmail(String zuid,String email,String gtoken,String zservice) throws Exception;

	public boolean checkRecord(String zuid,String email, String app, String gtoken) throws Exception;

	public boolean addMigratedRecord(String zuid, String newGoogletoken, String email,String app, String newAccesstoken,String newRefTime, String newAccessTime,String remoteAddress,String newEmail,String oldGoogletoken) throws Exception;
	
	public JSONObject getGAppsDetails(String activekey) throws Exception;
	
	public boolean updateGAMActiveDomain(String adminMail,String domainName) throws Exception;
	
	public boolean addGAMActiveDomain(String adminMail,String domainName) throws Exception;
	public boolean deleteGAMInActiveDomain(String region,String appName) throws Exception;
	
	public DataObject checkDomainExist(String adminMail, String domainName) throws Exception;
	
	public String getGadgetsProperty(String prop) throws Exception;
	
	
}
