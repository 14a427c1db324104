/*
 * Wraps one MSTokens row as an object with chainable setters and also names the table's columns.
 * Static getters build a query Column for each column name against the MSTokens table. The
 * constructor copies a persistence Row into fields and reads optional columns only when they hold
 * a value. toJSON then exposes the account fields, a scope summary and the connection flag,
 * leaving out tokens, client credentials and metadata.
 */
package com.zoho.gadgets.server.db;

import com.adventnet.ds.query.Column;
import com.adventnet.persistence.Row;
import com.zoho.gadgets.server.util.microsoft.model.MSScopes;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSTOKENS {

	public static String getTable() {
		return TABLE;
	}

	/**
	 * Private, so other code reaches the table name only through getTable or the Column getters.
	 */
	private static final String TABLE="MSTokens";

	private static final String TOKENID="TOKENID";
	/**
	 * Every Column getter goes through here, so each returned Column is bound to the MSTokens
	 * table and the given column name.
	 */
	private static Column getColumn(String columnName) {
		return new Column(TABLE, columnName);
	}
	public static Column getTOKENIDColumn() {
		return getColumn(TOKENID);
	}



	private static final String ZUID="ZUID";
	/**
	 * Like zservice and the IP_ADDRESS column, this is not read by the constructor, so zuid and
	 * zservice stay null until setZuid or setZservice is called.
	 */
	String zuid;
	public static Column getZUIDColumn() {
		return getColumn(ZUID);
	}



	private static final String IDENTITY_PLATFORM="IDENTITY_PLATFORM";
	String identityPlatform;
	public static Column getIdentityPlatformColumn() {
		return getColumn(IDENTITY_PLATFORM);
	}



	private static final String REFRESH_TOKEN="REFRESH_TOKEN";
	String refreshToken;
	public static Column getRefreshTokenColumn() {
		return getColumn(REFRESH_TOKEN);
	}


	private static final String ACCESS_TOKEN="ACCESS_TOKEN";
	String accessToken;
	public static Column getAccessTokenColumn() {
		return getColumn(ACCESS_TOKEN);
	}



	private static final String AUTHORIZED_TIME="AUTHORIZED_TIME";
	long authorizedTime;
	public static Column getAuthorizedTimeColumn() {
		return getColumn(AUTHORIZED_TIME);
	}



	private static final String ACCESS_TOKEN_TIME="ACCESS_TOKEN_TIME";
	long accessTokenTime;
	public static Column getAccessTokenTimeColumn() {
		return getColumn(ACCESS_TOKEN_TIME);
	}



	/**
	 * Has no matching instance field; only the Column getter exposes it.
	 */
	private static final String IP_ADDRESS="IP_ADDRESS";
	public static Column getIpAddressColumn() {
		return getColumn(IP_ADDRESS);
	}



	private static final String ZSERVICE="ZSERVICE";
	String zservice;
	public static Column getZSERVICEColumn() {
		return getColumn(ZSERVICE);
	}



	private static final String UPN="UPN";
	String upn;
	public static Column getUPNColumn() {
		return getColumn(UPN);
	}



	private static final String AAD_ID="AAD_ID";
	String aadId;
	public static Column getAadIdColumn() {
		return getColumn(AAD_ID);
	}



	private static final String TENANT_ID="TENANT_ID";
	String tenantId;
	public static Column getTenantIdColumn() {
		return getColumn(TENANT_ID);
	}



	private static final String AUTHORIZED_SCOPES="AUTHORIZED_SCOPES";
	/**
	 * Null when the row had no AUTHORIZED_SCOPES value, whereas the constructor always builds
	 * allowedScopes.
	 */
	MSScopes authorizedScopes;
	public static Column getAuthorizedScopesColumn() {
		return getColumn(AUTHORIZED_SCOPES);
	}

	private static final String ALLOWED_SCOPES="ALLOWED_SCOPES";
	MSScopes allowedScopes;
	public static Column getAllowedScopesColumn() {
		return getColumn(ALLOWED_SCOPES);
	}



	private static final String URL_TENANT_TYPE="URL_TENANT_TYPE";
	String urlTenantType;
	public static Column getUrlTenantTypeColumn() {
		return getColumn(URL_TENANT_TYPE);
	}



	private static final String VALID_CONNECTION="VALID_CONNECTION";
	boolean validConnection;
	public static Column getValidConnectionColumn() {
		return getColumn(VALID_CONNECTION);
	}

	private static final String META_DATA="META_DATA";
	public static Column getMetaDataColumn() {
		return getColumn(META_DATA);
	}


	private static final String CLIENT_ID="CLIENT_ID";
	String clientID;
	public static Column getClientIDColumn() {
		return getColumn(CLIENT_ID);
	}


	private static final String CLIENT_SECRET="CLIENT_SECRET";
	String clientSecret;
	public static Column getClientSecretColumn() {
		return getColumn(CLIENT_SECRET);
	}

	JSONObject metaData;


	/**
	 * True when the row holds a non-null value for the column. The constructor uses it to leave
	 * optional fields at their defaults (null or 0) instead of casting a missing value.
	 */
	private boolean hasColumn(Row row,String columnName){
		return null!=row.get(columnName);
	}

	/**
	 * The (long) and (boolean) casts unbox the row values, so VALID_CONNECTION, which is read
	 * unguarded, must be non-null, and any time column that is read must hold a Long.
	 */
	public MSTOKENS(Row msrow) {

		setAadId((String)msrow.get(AAD_ID));
		setUpn((String)msrow.get(UPN));
		if(hasColumn(msrow, AUTHORIZED_TIME))
		{
			setAuthorizedTime((long) msrow.get(AUTHORIZED_TIME));
		}

		// Passed on without a presence check, unlike the authorized scopes, so allowedScopes is
		// always assigned; toJSON relies on this when it calls toArray.
		setAllowedScopes((String)msrow.get(ALLOWED_SCOPES));

		if(hasColumn(msrow, AUTHORIZED_SCOPES))
		{
			setAuthorizedScopes((String)msrow.get(AUTHORIZED_SCOPES));
		}


		setIdentityPlatform((String)msrow.get(IDENTITY_PLATFORM));

		if(hasColumn(msrow, TENANT_ID))
		{
			setTenantId((String) msrow.get(TENANT_ID));
		}

		setValidConnection((boolean)msrow.get(VALID_CONNECTION));

		// ACCESS_TOKEN_TIME and URL_TENANT_TYPE are read only together with an access token. A row
		// with an access token must therefore also carry a non-null ACCESS_TOKEN_TIME.
		if(hasColumn(msrow, ACCESS_TOKEN))
		{
			setAccessToken((String)msrow.get(ACCESS_TOKEN));

			setAccessTokenTime((long)msrow.get(ACCESS_TOKEN_TIME));
			setUrlTenantType((String)msrow.get(URL_TENANT_TYPE));
		}






		if(hasColumn(msrow, REFRESH_TOKEN))
		{
			setRefreshToken((String)msrow.get(REFRESH_TOKEN));
		}

		if(hasColumn(msrow, CLIENT_ID))
		{
			setClientID((String)msrow.get(CLIENT_ID));
		}

		if(hasColumn(msrow, CLIENT_SECRET))
		{
			setClientSecret((String)msrow.get(CLIENT_SECRET));
		}
		if(hasColumn(msrow, META_DATA))
		{
			// The stored text is parsed into a new JSONObject, which throws JSONException if the
			// text is not valid JSON.
			setMetaData(new JSONObject((String)msrow.get(META_DATA)));	
		}

	}



	public String getZuid() {
		return zuid;
	}


	/**
	 * Setters return this so calls chain, for example new
	 * MSTOKENS(row).setZuid(zuid).setZservice(service).
	 */
	public MSTOKENS setZuid(String zuid) {
		this.zuid = zuid;
		return this;

	}


	public String getIdentityPlatform() {
		return identityPlatform;
	}


	public MSTOKENS setIdentityPlatform(String identityPlatform) {
		this.identityPlatform = identityPlatform;
		return this;
	}


	public String getRefreshToken() {
		return refreshToken;
	}
	public String getClientID() {
		return clientID;
	}
	public String getClientSecret() {
		return clientSecret;
	}

	public MSTOKENS setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
		return this;
	}
	public MSTOKENS setClientID(String clientID) {
		this.clientID = clientID;
		return this;
	}
	public MSTOKENS setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
		return this;
	}


	public String getAccessToken() {
		return accessToken;
	}


	public MSTOKENS setAccessToken(String accessToken) {
		this.accessToken = accessToken;
		return this;
	}


	public long getAuthorizedTime() {
		return authorizedTime;
	}


	public MSTOKENS setAuthorizedTime(long authorizedTime) {
		this.authorizedTime = authorizedTime;
		return this;
	}


	public long getAccessTokenTime() {
		return accessTokenTime;
	}


	public MSTOKENS setAccessTokenTime(long accessTokenTime) {
		this.accessTokenTime = accessTokenTime;
		return this;
	}

	public String getZservice() {
		return zservice;
	}


	public MSTOKENS setZservice(String zservice) {
		this.zservice = zservice;
		return this;
	}


	public String getUpn() {
		return upn;
	}


	public MSTOKENS setUpn(String upn) {
		this.upn = upn;
		return this;
	}


	public String getAadId() {
		return aadId;
	}


	public MSTOKENS setAadId(String aadId) {
		this.aadId = aadId;
		return this;
	}

	public String getTenantId() {
		return tenantId;
	}


	public MSTOKENS setTenantId(String tenantId) {
		this.tenantId = tenantId;
		return this;
	}


	public String getUrlTenantType() {
		return urlTenantType;
	}


	public MSTOKENS setUrlTenantType(String urlTenantType) {
		this.urlTenantType = urlTenantType;
		return this;
	}


	public boolean isValidConnection() {
		return validConnection;
	}


	public MSTOKENS setValidConnection(boolean validConnection) {
		this.validConnection = validConnection;
		return this;
	}

	public JSONObject getMetaData() {
		return metaData;
	}

	public MSTOKENS setMetaData(JSONObject metaData) {
		this.metaData = metaData;
		return this;
	}

	/**
	 * Takes the raw column string and wraps it in a new MSScopes, which is what
	 * getAuthorizedScopes returns.
	 */
	public MSTOKENS setAuthorizedScopes(String authorizedScopes) {
		this.authorizedScopes = new MSScopes(authorizedScopes);
		return this;
	}
	public MSScopes getAllowedScopes() {
		return allowedScopes;
	}


	public MSTOKENS setAllowedScopes(String allowedScopes) {
		this.allowedScopes= new MSScopes(allowedScopes);
		return this;
	}


	/**
	 * Builds a fresh JSONObject from the current fields. authorizedTime appears as 0 when the row
	 * had no AUTHORIZED_TIME.
	 */
	public JSONObject toJSON() {
		JSONObject job= new JSONObject();
		job.put("accountId", aadId);
		job.put("authorizedTime", authorizedTime);
		job.put("userPrincipalName", upn);

		boolean userReadPer=false;
		boolean offlinePer=false;
		JSONArray as=allowedScopes.toArray();
		// Default permissions need exactly three allowed scopes, including both User.Read and
		// offline_access. [User.Read, offline_access, openid] gives true, while [User.Read,
		// offline_access] fails the length test and gives false.
		if(as.length()==3)
		{
			for (int i = 0; i < as.length(); i++) {
				if(as.getString(i).equals("User.Read")) {
					userReadPer=true;
				}
				if(as.getString(i).equals("offline_access")) {
					offlinePer=true;
				}

			}

		}



		job.put("isDefaultPermissions", userReadPer && offlinePer);
		// The full allowed-scope array is sent whatever its length.
		job.put("allowedPermissions", as);
		job.put("identityPlatform", identityPlatform);
		// When tenantId is null the accountType key is left out. A match with the fixed id gives
		// consumers, and any other id gives organisations.
		if(tenantId!=null) {
			//microsoft's tenant id for accounts
			job.put("accountType",tenantId.equals("9188040d-6c67-4c5b-b112-36a304b66dad")?"consumers" : "organisations" );
		}
		job.put("validConnection",validConnection);
		return job;

	}
	/**
	 * Declared as Object, so callers must cast to MSScopes. Null when the row lacked
	 * AUTHORIZED_SCOPES.
	 */
	public Object getAuthorizedScopes() {
		return authorizedScopes;
	}


}
