package com.zoho.gadgets.server.user.microsoft;

import com.adventnet.ds.query.Criteria;
import com.zoho.gadgets.server.db.MSTOKENS;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Storage operations for Microsoft tokens, grouped by flow: MS tokens, non-SSO and SSO Office 365,
 * connector, Outlook add-in, service app domain tokens and Teams join status. Methods without a
 * throws clause report failure through their boolean or null result. Methods that declare
 * Exception leave failures to the caller.
 */
public interface MicrosoftDatabaseAccess {

	Connection getConnection() throws SQLException;

	// ================== Microsoft Token Operations ==================
	boolean addMSTokens(String zuid, String accessToken, String refreshToken, String idToken, String tokenType, String expiresIn, String scope, String userId, String displayName, String emailId, String tenantId, String accountsHost);

	/**
	 * Besides zuid, the lookup takes userId and tenantId, so zuid alone does not select the row.
	 */
	MSTOKENS getMSTokensByZuid(String zuid, String userId, String tenantId);

	List<MSTOKENS> getAllMSTokens(String accounts_host, String bpzuid);

	/**
	 * Takes the whole MSTOKENS row instead of separate token fields. The flag says whether the
	 * accounts host changed along with the tokens.
	 */
	boolean updateMSTokensFromRenewal(MSTOKENS msTokens, boolean isHostChange);

	boolean removeMSTokens(String zuid, String userId, String displayName);

	// ================== Non SSO Microsoft Operations ==================
	boolean addNonSSOTokens(long orgId, String zuid, String accessToken, String refreshToken, String idToken, String tokenType, String expiresIn, String scope, String email, JSONObject userDetails, String domainName) throws Exception;

	JSONObject getOffice365TokenNonSSO(long orgId, String zuid, String email, String domainName) throws Exception;

	/**
	 * The plural name returns an array for every match of the email column within a domain. The
	 * singular form returns one object for a zuid and email.
	 */
	JSONArray getOffice365TokensNonSSO(long orgId, String userEmailColumn, String domainName) throws Exception;

	/**
	 * The user's tokens of a non-SSO connection: both access tokens, the refresh token and the scopes granted and asked for.
	 */
	boolean updateNonSSORow(long zuid, String email, String accesstokenGraph, String accesstokenOutlook, String refreshToken, String grantedScopes, String requestedScopes, String zservice, JSONObject details, String accountId);

	/**
	 * Declares no checked exception, while the SSO renewal below throws Exception. Callers must
	 * handle the two paths differently.
	 */
	boolean updateNonSSOTokensFromRenewal(long orgId, String zuid, String accessToken, String refreshToken, String email, String idToken, String expiresIn);

	boolean updateNonSSOScope(long orgId, String zuid, String domainName, String scope);

	// ================== SSO Microsoft Operations ==================
	boolean addSSOTokens(long orgId, String zuid, String accessToken, String refreshToken, String idToken, String tokenType, String expiresIn, JSONObject userDetails, String domain) throws Exception;

	/**
	 * This name has two overloads. Four arguments return one token object for a zuid and email.
	 * Three arguments select the array form below, keyed by an email column.
	 */
	JSONObject getOffice365TokenSSO(long orgId, String zuid, String email, String domainName) throws Exception;

	/**
	 * Same name as the method above, but it returns a JSONArray. Only the argument count
	 * distinguishes the two.
	 */
	JSONArray getOffice365TokenSSO(long orgId, String userEmailColumn, String domainName) throws Exception;

	boolean updateSSORow(long orgId, String zuid, String accessToken, String refreshToken, String idToken, String tokenType, JSONObject userDetails, String domain) throws Exception;

	boolean updateSSOTokensFromRenewal(long orgId, String zuid, String accessToken, String refreshToken, String email, String idToken, String expiresIn) throws Exception;

	boolean updateOffice365UserDetails(long orgId, String zuid, String email, boolean isDomainUpdate, JSONObject userDetails);

	
	// ================== Connector Operations ==================
	boolean addOffice365ConnectorTokens(String zuid, String email, long orgId, String accessToken, String refreshToken, String userDetails);

	/**
	 * Connector tokens are looked up by email column, domain and flag, not by orgId.
	 */
	JSONObject getOffice365ConnectorTokens(String userEmailColumn, String domainName, String flag) throws Exception;

	/**
	 * flag and nEntry are passed as strings. Their meaning is fixed by the implementation.
	 */
	boolean updateOffice365ConnectorToken(String flag, String nEntry, String userEmailColumn, String domainName) throws Exception;

	/**
	 * Removal is keyed by org and bp zuids plus domain, not by user email.
	 */
	boolean removeOffice365ConnectorToken(String orgZuid, String bpZuid, String domainName) throws Exception;

	// ================== Outlook Operations ==================

	JSONObject getAddinAuthentication(long orgId, String aadId, String tenantId);

	JSONArray getOutlookUserIdByZuid(long orgId, String zuid);

	JSONArray getOutlookUserIdBySyncTokenZuid(long orgId, String syncToken, String zuid);

	/**
	 * The return type is boxed, so an implementation can return null. Unboxing that null to long
	 * throws NullPointerException.
	 */
	Long getOutlookLoginRecordByMSUserId(String microsoftUserId, String zuid);

	boolean addOutlookLoginDetails(String microsoftUserId, long orgId, String zuid, String tenantId, String email, String displayName);

	boolean updateOutlookLoginDetailsBySyncToken(boolean isActive, String microsoftUserId, long orgId, String zuid, String tenantId, String email, String displayName);

	boolean addAddinTokens(long orgId, String zuid, String accessToken, String refreshToken, String idToken, String tokenType, String expiresIn, String scope, boolean isDomainUpdate, String email);

	boolean updateOutlookAddinTokens(long orgId, String zuid, String azureid, String tenantid, String email, boolean isActive, String domainName);

	boolean updateRestUrl(long orgId, String zuid, String domainName, String restUrl);

	boolean addZohoOauthTokenForOutlookAddinUser(String email, long orgId, String accessToken, String refreshToken, String tenantId, String displayName, String emailId);

	JSONObject getZohoOAuthTokenForOutlookAddinUser(String email, String sync_token);

	/**
	 * expiresIn is a long here, while the other add and update methods take it as a String.
	 */
	boolean updateAccessTokenForOutlookAddinUser(String email, String tenantId, String accessToken, String refreshToken, long expiresIn);

	boolean removeZohoOauthTokenForOutlookAddinUser(String email, String sync_token, String access_token);

	// ================== Office 365 Service App Domain Tokens ==================

	/**
     * Stores an admin-consented Office 365 Service App domain-level token.
     *
     * @param email                 the consenting admin's zuid
     * @param opTenantId            the Azure AD tenant id
     * @param orgId                 the Zoho org id
     * @param opToken               the access token from the admin-consent response
     * @param opIdToken             the id_token from the admin-consent response, or null if not present
     * @param refreshToken          the refresh token from the admin-consent response
     * @param msGroupId             the Microsoft 365 group id
     * @param isOperational         the operational flag
     * @param opExpiresAt           expiry details of the token
     * @param domainName            the domain name
     * @return true if the row was inserted successfully
     */
    boolean addOffice365ServiceAppDomainTokens(
            String email,
            String opTenantId,
            long orgId,
            String opToken,
            String opIdToken,
            String refreshToken,
            String msGroupId,
            String isOperational,
            JSONObject opExpiresAt,
            String domainName
    );

    /**
     * Fetches the admin-consented Office 365 Service App domain token for a given tenant and group.
     *
     * @param email                 the user's zuid
     * @param opTenantId            the Azure AD tenant id of the Logged In user
     * @param msGroupId             the Microsoft 365 group id of the service team being accessed
     * @return JSONObject with the token details, or null if not consented
     */
    JSONObject getOffice365ServiceAppAccessToken(
            String email,
            String opTenantId,
            String msGroupId
    );

    /**
     * Updates an existing admin-consented Office 365 Service App domain token row.
     *
     * @param email                 the consenting admin's zuid
     * @param orgId                 the Zoho org id
     * @param opTenantId            the Azure AD tenant id of the domain being updated
     * @param opToken               the new access token
     * @param opIdToken             the new id_token, or null if not present
     * @param refreshToken          the new refresh token
     * @param opExpiresAt           updated expiry details of the token
     * @param msGroupId             the Microsoft 365 group id
     * @return true if the row was updated successfully
     */
    boolean updateOffice365ServiceAppDomainToken(
            String email,
            long orgId,
            String opTenantId,
            String opToken,
            String opIdToken,
            String refreshToken,
            JSONObject opExpiresAt,
            String msGroupId
    );

    /**
     * Removes an admin-consented Office 365 Service App domain token.
     *
     * @param email                 the consenting admin's zuid
     * @param orgId                 the Zoho org id
     * @param opTenantId            the Azure AD tenant id
     * @return true if the row was deleted successfully
     */
    boolean removeOffice365ServiceAppDomainToken(String email, long orgId, String opTenantId);

    /**
     * Fetches a SSO token by AAD_ID.
     *
     * @param zuid                  user's zuid
     * @param operationalTrackingId tenant id
     * @param aadId                 AAD_ID of the user
     * @return JSONObject with the token details, or null if no SSO token found
     */
    JSONObject getOffice365TokenSSObyAadId(String zuid, String operationalTrackingId, String aadId);

    /**
     * Fetches a NON-SSO token by AAD_ID.
     *
     * @param zuid                  user's zuid
     * @param operationalTrackingId tenant id
     * @param aadId                 AAD_ID of the user
     * @return JSONObject with the token details, or null if no NON-SSO token found
     */
    JSONObject getOffice365TokenNONSSObyAadId(String zuid, String operationalTrackingId, String aadId);

    /**
     * Removes a NON-SSO token by AAD_ID.
     *
     * @param zuid                  user's zuid
     * @param operationalTrackingId tenant id
     * @param aadId                 AAD_ID of the user
     * @return true if the row was deleted successfully
     */
    boolean removeOffice365TokenNONSSObyAadId(String zuid, String operationalTrackingId, String aadId);

	// ================== MSTeams Join Status Query ==================

    /**
     * Queries which of the specified teams the user has joined.
     *
     * @param zuid                 User's zuid
     * @param teams                JSONArray of team objects
     * @return map of records keyed by id
     */
	HashMap<Long, JSONObject> getMSTeamsJoinedRecords(String zuid, JSONArray teams);

	// ================== Generic Update ==================
	boolean updateColumns(String tableName, HashMap<String, Object> updateColumns, Criteria criteria);

}
