/*
 * Declares the data operations on per-service Google token tables, where a record is identified by
 * zuid, zservice, scopes and optionally email, and holds refresh and access tokens with their
 * times, an IP address and details. Mutating methods return a boolean success flag.
 */
package com.zoho.gadgets.server.user.google;

import java.sql.Connection;
import java.sql.SQLException;

import org.json.JSONArray;

/**
 * This interface declares the user widget tables related queries
 */
public interface UserWidget {

	public Connection getConnection() throws SQLException;


	//USER WIDGET table operations

	public JSONArray getGoogleRecords(String zuid, String zservice, String scopes, String email) throws Exception;
	
	/**
	 * The two removes differ only in whether email narrows the match; this one covers rows under
	 * every email.
	 */
	public boolean removeGoogleRecordsWithOutEmail(String zuid, String zservice, String scopes) throws Exception;
	
	public boolean removeGoogleRecordsWithEmail(String zuid, String zservice, String scopes, String email) throws Exception;
	
	public boolean addGoogleRecord(String zuid, String zservice, String scopes, String email, String refToken, String accToken, String ipaddress, String details) throws Exception;
	
	public boolean updateGoogleRecordAccesstoken(String zuid, String zservice, String scope, String accToken, String email) throws Exception;

	public boolean updateMailIdForMigratedUser(String zuid, String zservice, String scopes, String mailId) throws Exception;

	/**
	 * Takes no zuid, so the match spans users.
	 */
	public boolean removeUnusedAdwordsToken(String zservice, String scopes, String email) throws Exception;
	
	/**
	 * Unlike addGoogleRecord, the refresh and access token times come from the caller.
	 */
	public boolean addMigratedRecord(String zuid, String zservice, String scopes, String email, String refToken, String refTime, String accToken, String accTime, String ipaddress, String details) throws Exception;

}
