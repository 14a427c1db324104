/*
 * Links the current signed-in account with Microsoft OAuth tokens. It picks OAuth client
 * credentials, trades authorization codes or refresh tokens at the Microsoft token endpoint, reads
 * user details from token claims or Microsoft Graph, and stores, renews and lists token rows
 * through MicrosoftDatabaseAccess. Most methods share instance fields rather than parameters: the
 * SSO flag, service name, email and outlookService choose which row a database helper reads or
 * writes. accessToken, refreshToken, scopes and details are loaded from that row before being
 * checked or written back. Credentials and the redirect URL must be set before
 * getTokenFromMicrosoft runs, and email and outlookService must name the target row before any
 * update helper.
 */
package com.zoho.gadgets.server.util.microsoft;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAPI;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.zc.server.util.HttpClient;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.constants.ZDBConstants;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.accounts.AccountsConstants;
import com.zoho.ear.common.util.EARException;
import com.zoho.gadgets.server.db.MSTOKENS;
import com.zoho.gadgets.server.exception.GadgetsServerException;
import com.zoho.gadgets.server.user.microsoft.MicrosoftDatabaseAccess;
import com.zoho.gadgets.server.user.microsoft.MicrosoftDatabaseAccessImpl;
import com.zoho.gadgets.server.util.gadgets.GadgetsAPIHandler;
import com.zoho.gadgets.server.util.gadgets.GadgetsUtil;
import com.zoho.gadgets.server.util.logger.GadgetsLogger;
import com.zoho.gadgets.server.util.microsoft.model.AzureUserDetails;
import com.zoho.gadgets.server.util.microsoft.model.MSIdentityPlatformHandler;
import com.zoho.gadgets.server.util.microsoft.model.MSIntegrationDetails;
import com.zoho.integrations.server.util.DCUtils;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Util to process office365 token and user validating
 */
public class Office365Utils {
    
    /**
     * Only stored and returned through its fluent setter and getter in this class.
     */
    boolean backwardSupport = false;
    /**
     * Picks the storage path for every database helper: SSO rows when true, non-SSO rows when
     * false. checkUser sets it, and it stays false if checkUser never runs.
     */
    boolean isSsoUser;
    MSIntegrationDetails integrationDetails;
    MSIdentityPlatformHandler msIdentityPlatform;
    String clientId;
    String clientSecret;
    String redirectUrl;
    String urlTenantType;
    /**
     * Becomes true in assignValuesFromDBtoVariables only for an SSO user whose row carries an
     * emailId key.
     */
    boolean isAppInstalled = false;
    User user;
    String remoteAddr = null;
    String zservice = null;
    String email = null;
    String expand = null;
    String outlookService = null;
    String accessToken = null;
    String refreshToken = null;
    /**
     * Epoch milliseconds for the loaded access token. checkExpiry treats null as 0, which always
     * counts as expired.
     */
    Long accessTokenTime = null;
    /**
     * Recomputed by each checkExpiry call and never reset anywhere else.
     */
    boolean isAccessTokenExpired = false;
    String errorMessage;
    /**
     * Comma-separated short scope names such as mail,files. requestedScopes below uses the same
     * format.
     */
    String grantedScopes = null;
    String requestedScopes = null;
    String microsoftIntegration = null;
    String gadgetsState = null;
    /**
     * Each instance owns its own access object. handleTokens creates a separate one for its reads
     * and writes.
     */
    MicrosoftDatabaseAccess databaseAccess = new MicrosoftDatabaseAccessImpl();
    /**
     * JSON from a row's DETAILS column. Flags such as validConnection and requireConsent are read
     * from it and written back to it.
     */
    JSONObject details;
    /**
     * Azure account object id, stored as the aad_id and AAD_ID columns. It is filled from token
     * claims, Graph responses or the stored row.
     */
    String accountId = null;
    /**
     * Not read or written anywhere in this class.
     */
    protected boolean tokenFromV1Flow = false;
    private static final Logger LOGGER = Logger.getLogger(Office365Utils.class.getName());
    
    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isBackwardSupport() {
        return backwardSupport;
    }

    public Office365Utils setBackwardSupport(boolean backwardSupport) {
        this.backwardSupport = backwardSupport;
        return this;
    }
    
    public void setZservice(String zservice) {
        this.zservice = zservice;
    }

    public MSIntegrationDetails getIntegrationDetails() {
        return integrationDetails;
    }

    public Office365Utils setIntegrationDetails(MSIntegrationDetails integrationDetails) {
        this.integrationDetails = integrationDetails;
        return this;
    }
    
    public void setRequestedScopes(String requestedScopes) {
        this.requestedScopes = requestedScopes;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getRequestedScopes() {
        return requestedScopes;
    }
    
    public void setOutlookService(String outlookService) {
        this.outlookService = outlookService;
    }

    /**
     * Throws SER5001 for any non-null value other than international, unless this is an on-premise
     * build. Whenever it does not throw, the platform becomes international, including for null
     * input and for other values on premise.
     */
    public void setIdentityPlatform(String msIdentityPlatform) {
        if (msIdentityPlatform != null && (!msIdentityPlatform.equals("international") && !ZDBUtil.IS_ONPREMISE_BUILD)) {
            throw new GadgetsServerException(GadgetsServerException.GadgetsErrorCode.SER5001);
        }
        this.msIdentityPlatform = MSIdentityPlatformHandler.international;
    }

    public MSIdentityPlatformHandler getIdentityPlatform() {
        return this.msIdentityPlatform;
    }

    public Office365Utils setUrlTenantType(String urlTenantType) {
        this.urlTenantType = urlTenantType;
        return this;
        
    }
    public String getUrlTenantType() {
        return this.urlTenantType;
    }

    public Office365Utils setMicrosoftIntegration(String microsoftIntegration) {
        this.microsoftIntegration = microsoftIntegration;
        return this;
    }

    public Office365Utils setGadgetsState(String gadgetsState) {
        this.gadgetsState = gadgetsState;
        return this;
    }

    public String  getMicrosoftIntegration() {
        return this.microsoftIntegration;
    }

    /**
     * True only when an integration name was set. isTeamsBotAuthorization relies on this check
     * before it calls equals on that name.
     */
    public boolean isCommonAuthFlow(){
        return this.microsoftIntegration !=null;
    }
    // Constructor
    
    @Deprecated
    public Office365Utils(String zservice, String email){
        // Both arguments are ignored. Service and user come from the no-argument constructor, and
        // email stays null until set.
        this();
    }
    
    /**
     * Captures the service name and current user once. user can be null when no account is signed
     * in, so handleTokens builds a User from the request state in that case.
     */
    public Office365Utils(){
           this.setZservice(GadgetsAPIHandler.getZservice());
        user = ZAAccountsUtil.getCurrentUser();
    }
    
    private void checkUser() {
        try {
            String primaryEmail = user.getPrimaryEmail();
            UserAPI userAPI = IAMProxy.getInstance().getUserAPI();
            List<String> openEmailIds = userAPI.getOpenIDEmailList(user.getZUID(), AccountsConstants.IdentityProvider.AZURE.dbValue());
            if(null != openEmailIds && !openEmailIds.isEmpty()) {
                isSsoUser = true;
                // When the primary email is not linked, the first non-null linked email is used.
                // If every entry is null, email keeps its earlier value.
                if(!openEmailIds.contains(primaryEmail)) {
                    for(String email : openEmailIds) {
                        if(null != email) {
                          this.email = email;  
                          break;
                        }
                    }
                    
                }
                else {
                this.email = primaryEmail;
                }
            }
            else {
                isSsoUser = false;
                this.email = null;
            }
            // On the dev data centre, an onmicrosoft.com primary address is forced to be an SSO
            // user, whatever the linked emails were.
            if (DCUtils.getCurrentDCName().equals("dev") && primaryEmail.contains(".onmicrosoft.com")) {
                this.email = primaryEmail;
                isSsoUser = true;
            }
        } catch (IAMException ex) {
            // The log call passes a null message, so only the exception is logged. isSsoUser and
            // email keep whatever values were set before the failure.
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Acts only on on-premise builds. Credentials are replaced only when both configured values
     * are non-empty, so otherwise the earlier clientId and clientSecret remain. Any exception is
     * logged and swallowed.
     */
    public void getClientCredentials(){
     try {
    	 if (ZDBUtil.IS_ONPREMISE_BUILD) {
    		 String CLIENT_SECRET_SHAREPOINT = ZDBConstants.dummy_SHAREPOINT_OP_CLIENTSECRET;
    	     String CLIENT_ID_SHAREPOINT = ZDBConstants.dummy_SHAREPOINT_OP_CLIENTID;
    		 if(!CLIENT_ID_SHAREPOINT.isEmpty() && !CLIENT_SECRET_SHAREPOINT.isEmpty()) {
    			 setCredentials(CLIENT_ID_SHAREPOINT, CLIENT_SECRET_SHAREPOINT);
    		 }
    	 } 
     } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Exception occured while decrypt the client credential of sharepoint. \n Error trace {0}", e);
    }
    }
    
    public void setRedirectUrl(HttpServletRequest req) {
        String redirectUrl = req.getScheme() + "://" + req.getServerName() + ":" +req.getServerPort() + req.getRequestURI();
        this.redirectUrl = redirectUrl;
    }
    public String getRedirectURL() {
        return this.redirectUrl;
    }
    
    /**
     * Loads a JSON property with id and secret, plus optional dcSpecific, id_old and secret_old,
     * and applies it through setCredentials. On-premise builds take the fixed-constant path
     * instead. For V2 apps, msIdentityPlatform and integrationDetails must be set beforehand. If
     * no property is found, the credentials stay unchanged.
     */
    protected void getClientCredentialsForRenewal(boolean isV2App, boolean oldUser) {
        if(ZDBUtil.IS_ONPREMISE_BUILD){
            getClientCredentials();
            return ;
        }
        String prop = null;
        // Teams-style integrations use the bot credential property unless the V2 app path is
        // requested.
        if(isTeamsBotAuthorization() && !isV2App) {
            prop = GadgetsUtil.getProperty("cred.msteamsbot."+zservice);
        } else if(isV2App) {
            // V2 apps are accepted only on the international platform, so setIdentityPlatform has
            // to run first.
            if(!this.msIdentityPlatform.name().equals(MSIdentityPlatformHandler.international.name())) {
                throw new GadgetsServerException(GadgetsServerException.GadgetsErrorCode.SER5001);
            }
            // When the integration keeps a separate app for non-SSO users, those users get the
            // personal credentials.
            if(integrationDetails.isSeparateAppforNonSSOUsers() && !isSsoUser()) {
                prop = GadgetsUtil.getProperty("cred.microsoft.personal."+zservice);
            }
            else {
                prop = GadgetsUtil.getProperty("cred.microsoft."+zservice);
            }
            
        }
        else {
            // Any service name containing vertical_nonsso_ shares one non-SSO property, even for
            // SSO users.
            if (zservice.contains("vertical_nonsso_")) {
                prop = GadgetsUtil
                        .getProperty("cred.office365." + "nonsso" + "." + "vertical_nonsso");
            } else {
                prop = GadgetsUtil
                        .getProperty("cred.office365." + (isSsoUser ? "sso" : "nonsso") + "." + zservice);
            }
            
            // In the common auth flow, a service with no own V1 property falls back to the shared
            // gadgets service property.
            if(prop == null && isCommonAuthFlow()){
                prop = GadgetsUtil
                        .getProperty("cred.office365." + (isSsoUser ? "sso" : "nonsso") + "." + "ZohoGadgets");
            }
        }
        if (prop != null) {
            JSONObject properties = new JSONObject(prop);
            setCredentials(properties.optString("id"), properties.optString("secret"));
            // Old non-SSO users on a data-centre-specific app get the old pair. It overwrites the
            // id and secret applied just above, and can set empty strings if the old keys are
            // missing.
            if (oldUser && !isSsoUser && properties.optBoolean("dcSpecific")) {
                setCredentials(properties.optString("id_old"), properties.optString("secret_old"));
            }
        }
    }
    
    private void setCredentials (String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }
    
    public String getClientId (){
        return clientId;
    }
    public String getClientSecret(){
        return clientSecret;
    }
    
    
    
    /**
     * Writes only for non-SSO users, keyed by ZUID and email, and also passes scopes, remote
     * address, details and account id. For SSO users it returns false without touching storage.
     * Exceptions are logged and reported as false.
     */
    private boolean addOffice365tokenToDbSingleRow(String graphToken, String outlookToken ) {
        boolean isOperationSuccess = false;
        try {
            if(!isSsoUser){
                // Update tokens for non sso user
                  isOperationSuccess = databaseAccess.addNonSSOTokens(user.getZUID(), email, graphToken, outlookToken, refreshToken, grantedScopes,requestedScopes,remoteAddr,zservice,details, accountId);
            }
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, null, e);
        }
        return isOperationSuccess;
    }
    
    // Get Office365 token From DB based on user
    private JSONObject getOffice365tokenFromDb(){
        // Looks up a single row by ZUID, email, outlookService and zservice from the table that
        // matches isSsoUser. It returns null when nothing matches or the lookup throws.
        JSONObject userToken = null;
        try {
            if(isSsoUser){  
             userToken = databaseAccess.getOffice365TokenSSO(user.getZUID(), email, outlookService,zservice);
            }
            else{
               userToken = databaseAccess.getOffice365TokenNonSSO(user.getZUID(), email, outlookService,zservice);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return userToken;
    }
    
    /**
     * Returns every SSO row for the user and outlookService. For the shared gadgets service, null
     * is passed so rows from all services come back; any other service filters to its own rows.
     * The result is null for non-SSO users or on error.
     */
    private JSONArray getMultipleOffice365SSOTokensFromDb (){
        JSONArray userTokens = null;
        try {
            if(isSsoUser){
                if(zservice.equals("ZohoGadgets")) {
                    userTokens = databaseAccess.getOffice365TokenSSO(user.getZUID(), outlookService, null);
                }else {
                    userTokens = databaseAccess.getOffice365TokenSSO(user.getZUID(), outlookService, zservice);
                }

            }
       } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return userTokens;
    }
    
    /**
     * Non-SSO counterpart of the SSO multi-row lookup, with the same all-services rule for the
     * shared gadgets service and null on error or for SSO users.
     */
    private JSONArray getMultipleOffice365tokensFromDb () {
        JSONArray userTokens = null;
        try {
            if (!isSsoUser) {
                if(zservice.equals("ZohoGadgets")) {
                    userTokens = databaseAccess.getOffice365TokensNonSSO(user.getZUID(), outlookService, null);
                }else {
                    userTokens = databaseAccess.getOffice365TokensNonSSO(user.getZUID(), outlookService, zservice);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return userTokens;
    }

    /**
     * Targets the row named by the current email, zservice and isSsoUser. Callers such as
     * forceV1AuthResponse therefore set this.email to the row's email before calling.
     */
    protected boolean updateDetailsToDb(JSONObject details) {
        boolean isOperationSuccess = false;
        try {
            isOperationSuccess = databaseAccess.updateOffice365UserDetails(user.getZUID(), email , zservice, isSsoUser, details);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return isOperationSuccess;
    }
    
    /**
     * Replaces the stored requestedScopes of the non-SSO row for this.email and zservice. It
     * returns false on failure.
     */
    private boolean updateNonSSOAllowedScope(String requestedScopes) {
        boolean isOperationSuccess = false;
        try {
            isOperationSuccess=databaseAccess.updateNonSSOScope(user.getZUID(),this.email,zservice,requestedScopes);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return isOperationSuccess;
    }
    
    /**
     * SSO rows are updated without scopes, while non-SSO rows also take grantedScopes and
     * requestedScopes from the fields. Both use the current refreshToken, details and accountId.
     */
    private boolean updateTokenFromReauthorization (String accessTokenGraph, String accessTokenOutlook) {
        boolean isOperationSuccess = false;
        try {
            if(isSsoUser) {
                isOperationSuccess = databaseAccess.updateSSORow(user.getZUID(), email, accessTokenGraph, accessTokenOutlook, refreshToken, zservice,details, accountId);
            }else {
                isOperationSuccess = databaseAccess.updateNonSSORow(user.getZUID(), email, accessTokenGraph, accessTokenOutlook, refreshToken, grantedScopes, requestedScopes, zservice,details, accountId);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return isOperationSuccess;
    }
    
    /**
     * Persists the in-memory accessToken, refreshToken and accountId for the row picked by email,
     * outlookService and zservice. Set those fields before calling, as updateRenewedToken does.
     */
    private boolean updateAccessTokenFromRenewal (){
        boolean isOperationSuccess = false;
        try {
            if(isSsoUser){
                isOperationSuccess = databaseAccess.updateSSOTokensFromRenewal(user.getZUID(), this.email, outlookService, accessToken, refreshToken, zservice, accountId);
            }
            else {
                isOperationSuccess = databaseAccess.updateNonSSOTokensFromRenewal(user.getZUID(), this.email, outlookService, accessToken, refreshToken, zservice, accountId);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return isOperationSuccess;
    }
    
    /**
     * Stores connector tokens only for SSO users and only when a non-empty refresh token is given.
     * Otherwise it returns false without a write.
     */
    private boolean addConnectorTokenToDb(String userId, String accessToken, String refreshToken){
        boolean isOperationSuccess = false;
        if(isSsoUser){
            try {
                if(null != refreshToken && !refreshToken.isEmpty()){
                    isOperationSuccess = databaseAccess.addOffice365ConnectorTokens(email, userId, user.getZUID(),accessToken, refreshToken,zservice);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, null, e);
            }
        }
        return isOperationSuccess;
    }

    /**
     * True only for SSO users whose stored connector tokens include the lower-cased
     * ENC_REFRESHTOKEN key. A null result or any exception gives false.
     */
    private boolean getConnectorTokenFromDb(String userId) {
        boolean status = false;
        if(this.isSsoUser){
            try {
              JSONObject tokens = databaseAccess.getOffice365ConnectorTokens(this.email,userId,zservice);
              if(tokens.has("ENC_REFRESHTOKEN".toLowerCase())) {
                  status = true;
              }
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, null, e);
            }
        }
        return status;
    }

    /**
     * Returns the query parameters as a map, or null when there is no query part or the encoding
     * fails.
     */
    public HashMap<String, String> parseParamsFromRedirectUri (String redirectUri) {
        try {
            // The whole URI is decoded before splitting, so encoded separators inside values
            // become real separators. Example: ...?code=a&state=x%3Dy decodes to state=x=y.
            redirectUri = URLDecoder.decode(redirectUri, "UTF-8");
            String[] redirectUrlSplit = redirectUri.split("\\?");
            // Only the text between the first and second question marks is parsed.
            if(redirectUrlSplit.length <= 1) {
                return null;
            }
            HashMap<String, String> paramMap = new HashMap<String, String>();
            String[] params = redirectUrlSplit[1].split("&");
            for(String param : params) {
                // Limit 2 keeps later equals signs in the value, so state=x=y maps state to x=y.
                // Parameters with no equals sign are dropped.
                String[] paramSplit = param.split("=", 2);
                if(paramSplit.length > 1) {
                    paramMap.put(paramSplit[0], paramSplit[1]);
                }
            }
            return paramMap;
        } catch (UnsupportedEncodingException e) {
            GadgetsLogger.LOGGER.log(Level.SEVERE, null, e);
        }
        return null;
    }

    /**
     * Stores tokens from a completed authorization under the ZROP service. The Graph token
     * supplies the account id and UPN, which become accountId and email. If a stored row already
     * has the same AAD id, only its access and refresh tokens are updated; otherwise a new
     * international row is inserted with tenant type, tenant id, requested scopes and client IP.
     * It returns the database result.
     */
    public boolean handleTokens(JSONObject tokens) throws EARException {
    	// getString throws if the graph key is missing, whereas refreshToken below falls back to
    	// an empty string.
    	AzureUserDetails userDetails = getMsUserDetailsUsingGraphToken(tokens.getString("graph"));
        this.accessToken = tokens.optString("graph");
        this.refreshToken = tokens.optString("refreshToken");
        this.accountId = userDetails.getId();
        this.email = userDetails.getUpn();
       // A state parameter carries an encrypted ZUID. It is decrypted and applied to the existing
       // user, or to a new User when none was captured at construction.
       if(SecurityUtil.getCurrentRequest().getParameter("state")!=null) {
	        this.user = user == null ? new User() : user;
            this.user.setZUID(Long.parseLong(EARUtil.decrypt(SecurityUtil.getCurrentRequest().getParameter("state"))));
        }
        MicrosoftDatabaseAccessImpl microsoftDatabaseAccess = new MicrosoftDatabaseAccessImpl();

	    // The ZUID from the signed-in user wins, and the one recovered from state is used only
	    // when nobody is signed in.
	    String zuid = ZAAccountsUtil.getCurrentUser() != null ? ZAAccountsUtil.getCurrentUser().getZuid(): null;
	    zuid = zuid == null ? user.getZuid() : zuid;
	    // A null result is replaced by an empty list, so the match loop below simply finds
	    // nothing.
	    List<MSTOKENS> MS_tokens = microsoftDatabaseAccess.getAllMSTokens(zuid,"ZROP");
        MS_tokens = MS_tokens == null ? new ArrayList <>() : MS_tokens;
		// A one-element array lets the lambda set a flag, since Java lambdas cannot assign local
		// variables.
		boolean[] update_able = {false};
	    MS_tokens.forEach(tok ->{
	        if(Objects.equals(tok.getAadId(), accountId))
		        update_able[0] = true;
        });
	    if(update_able[0])
        {
            // Selects the rows for this ZUID and Azure account id, so only the matching account's
            // tokens are replaced.
            Criteria criteria = new Criteria(new Column(MSTOKENS.getTable(), "ZUID"), zuid, 0);
            criteria = criteria.and(new Column(MSTOKENS.getTable(), "AAD_ID"), accountId, 0);
            HashMap<String , Object> columns = new HashMap<>();
            columns.put("ACCESS_TOKEN",this.accessToken);
            columns.put("REFRESH_TOKEN",this.refreshToken);
            return microsoftDatabaseAccess.updateColumns(MSTOKENS.getTable(), columns, criteria);
        }
	    
        // The tenant type comes from setUrlTenantType, for example common as set by
        // getTokenFromMicrosoft on premise.
        return microsoftDatabaseAccess.addMSTokens("international", zuid, "ZROP", this.email, this.accountId,
                this.getUrlTenantType() ,userDetails.getTenantId(), this.refreshToken, this.accessToken, this.requestedScopes, IAMUtil.getRemoteUserIPAddress(SecurityUtil.getCurrentRequest()), null);
    }
    
    
     /**
      * Builds AzureUserDetails from the token's JWT claims when possible, otherwise from Graph
      * calls. Email is filled only on the Graph path.
      */
     private AzureUserDetails getMsUserDetailsUsingGraphToken(String accessToken) {
        JSONObject userObject = null;
        // Base64url-encoded JSON starting with {" begins with ey, so only JWT-shaped tokens are
        // decoded.
        if (accessToken.startsWith("ey")) {
            userObject = decodeAccessToken(accessToken);//decoding access token gives resource access token details
        }
        String email = null, id, upn, name, tid;
        // The oid claim marks a usable payload. Missing upn or tid become empty strings through
        // optString.
        if (userObject != null && userObject.has("oid")) {
            id = userObject.optString("oid", null);
            upn = userObject.optString("upn");
            name = userObject.optString("name", null);
            tid = userObject.optString("tid");
        } else {//incase of v1 token which is simple string
            // An opaque token, or a payload without oid, is resolved through the Graph me and
            // organization endpoints. A null or non-JSON reply makes the JSONObject constructor
            // throw.
            userObject = new JSONObject(makeRequestWithAccessToken("https://graph.microsoft.com/v1.0/me", accessToken));
            JSONObject orgObject = new JSONObject(makeRequestWithAccessToken("https://graph.microsoft.com/v1.0/organization", accessToken));
            id = userObject.getString("id");
            upn = userObject.getString("userPrincipalName");
            email = userObject.optString("mail",null);
            name = userObject.getString("displayName");
            // The tenant id is taken from the first organization entry.
            if(orgObject.has("value")){
                tid = orgObject.getJSONArray("value").getJSONObject(0).getString("id") ;
            }
            else{
                // Fixed tenant id used when the organization reply has no value array.
                tid = "9188040d-6c67-4c5b-b112-36a304b66dad";
            }
        }
        AzureUserDetails userDetails = new AzureUserDetails();
        userDetails.setName(name).setUpn(upn).setId(id).setEmail(email).setTenantId(tid);
        return userDetails;
    }

     /**
      * Copies a stored row into the fields, then recomputes expiry. Example: a row with
      * refreshToken r, accessToken a and no accessTokenTime gives time 0, so the token is marked
      * expired.
      */
     protected void assignValuesFromDBtoVariables(JSONObject userToken){
        // Assign values to variables newly from db
         if(userToken.has("refreshToken") && userToken.get("refreshToken") != null && !userToken.getString("refreshToken").isEmpty()) {
             // Tokens are taken only when the row has a non-empty refresh token. Otherwise the
             // earlier in-memory tokens are left as they were.
             refreshToken = userToken.getString("refreshToken");
             // optLong returns 0 when accessTokenTime is absent, so the token counts as expired.
             if(userToken.has("accessToken") && !userToken.isNull("accessToken")) {
                 accessToken = userToken.optString("accessToken");
                 accessTokenTime = userToken.optLong("accessTokenTime");
             }
         }
         // accountId is replaced only when aad_id is present and non-empty.
         if(!userToken.optString("aad_id").isEmpty()) {
             accountId = userToken.getString("aad_id");
         }
        // email is overwritten with the row's emailId, or with null if the key is absent, so a row
        // without it clears the email used by later updates.
        isAppInstalled = isSsoUser && userToken.has("emailId");
        email = userToken.optString("emailId", null);
        grantedScopes = userToken.optString("grantedScopes",null);
        requestedScopes = userToken.optString("requestedScopes",null);
        if(userToken.has("DETAILS")) {
            details = userToken.getJSONObject("DETAILS");
        }
        // Check and update expiry time for current token
        checkExpiry();
    }
     
    /**
     * Reads the current row only when zservice and outlookService are set and there is either no
     * token at all or an empty access token. Example: accessToken null and refreshToken r returns
     * null without a lookup. Otherwise it also returns null.
     */
    protected JSONObject getOffice365TokensForAPI(){
       if(zservice != null && outlookService != null && ((accessToken == null && refreshToken == null) || (accessToken != null && accessToken.isEmpty()))) {
            return getOffice365tokenFromDb();
        }
        return null;
    }

    protected boolean updateRenewedToken() {
        boolean isOperationSuccess = false;
        // A missing account id is derived from the Graph token. Failures are logged so the renewal
        // is still saved.
        if (accountId == null && "graph".equals(outlookService)) {
            try {
                accountId = getMsUserDetailsUsingGraphToken(accessToken).getId();
            } catch (Exception e) {
                GadgetsLogger.logException(e);
            }
        }
        if(isSsoUser){
            if(null != zservice && null != outlookService){
                isOperationSuccess = updateAccessTokenFromRenewal();
            }
        }
        else{
            // Non-SSO rows are written only when both scope fields are loaded. Otherwise the
            // renewal is not stored and false is returned.
            if(null != zservice && null != outlookService && null != grantedScopes && null != requestedScopes){
                isOperationSuccess = updateAccessTokenFromRenewal();
            }
        }

        return isOperationSuccess;
    }
    
    /**
     * Returns false in this class. deleteOffice365tokenNonSSO therefore reports a failure when the
     * last remaining scope would be removed, unless a subclass returns otherwise.
     */
    protected boolean deleteToken (){
        return false;
    }

   private boolean deleteTokenForAuthorization(){
        boolean isRemoved = false;
        if(isSsoUser) {
            Criteria criteria = new Criteria(new Column("Office365Tokens", "ZUID"), Long.valueOf(user.getZuid()), 0);
            criteria = criteria.and(new Column("Office365Tokens", "ZSERVICE"), zservice, 0);
            criteria = criteria.and(new Column("Office365Tokens", "ENC_EMAIL_ADDRESS"), email, 0);
            HashMap<String, Object> colValue = new HashMap<String, Object>();
            colValue.put("GRAPH_ACCESSTOKEN", null);
            colValue.put("OUTLOOK_ACCESSTOKEN", null);
        }
        else {
            Criteria criteria = new Criteria(new Column("Office365TokensNonSSO", "ZUID"), Long.valueOf(user.getZUID()), 0);
            criteria=criteria.and(new Column("Office365TokensNonSSO", "ZSERVICE"), zservice, 0);
            HashMap<String, Object> colValue = new HashMap<String, Object>();
            colValue.put("GRAPH_ACCESSTOKEN", null);
            colValue.put("OUTLOOK_ACCESSTOKEN", null);
        }
        return isRemoved;
    }
   
   
     /**
      * Same rows as getMultipleOffice365tokensFromDb, which is null for SSO users.
      */
     protected JSONArray getAllConfigurationsForNonSSO(){
            return getMultipleOffice365tokensFromDb();
    }

    /**
     * Posts a form to the token endpoint using the authorization_code grant with redirect_uri, or
     * the refresh_token grant, along with the client id and secret. It returns the parsed JSON
     * body, which may be an error object, or null when the body is empty.
     */
    public JSONObject getTokenFromMicrosoft(boolean isgrantTypeCode, String exchangeToken, String apiService, String scope) {
        JSONObject msResponse = null;
        String url = "";
        // On-premise builds use the common v2 endpoint and record common as the tenant type read
        // later by handleTokens.
        if (ZDBUtil.IS_ONPREMISE_BUILD) {
            url = "https://login.microsoftonline.com/common/oauth2/v2.0/token";
            this.setUrlTenantType("common");
        }
        StringBuilder response = new StringBuilder();
        int responseCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        HttpClient hc = null;
        InputStream is = null;
        BufferedReader input = null;
        String line = null;
        try {
            // getClientCredentials or getClientCredentialsForRenewal must have set the id and
            // secret first, or the form carries nulls.
            hc = new HttpClient(url);
            hc.setHeader("Content-Type", "application/x-www-form-urlencoded");
            hc.doMultiPart();
            // The scope and apiService arguments are not sent.
            hc.setParameter("grant_type", isgrantTypeCode ? "authorization_code" : "refresh_token");
            hc.setParameter("client_id", getClientId());
            if (isgrantTypeCode) {
                hc.setParameter("code", exchangeToken);
                hc.setParameter("redirect_uri", redirectUrl);
            } else {
                hc.setParameter("refresh_token", exchangeToken);
            }
            hc.setParameter("client_secret", getClientSecret());
            is = hc.post();
            // The body is read line by line and joined without newlines, which is enough for a
            // JSON reply.
            input = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            while ((line = input.readLine()) != null) {
                response.append(line);
            }
            // The status stays 500 when an exception prevents this line from running.
            responseCode = hc.getResponseCode();
        } catch(IOException e) {
          // A failing status raises IOException, so the error stream is read to return Microsoft's
          // error JSON instead of nothing.
          try {
            is = hc.getErrorStream();
            input = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            while ((line = input.readLine()) != null) {
                response.append(line);
            }
          } catch (Exception e2) {
            GadgetsLogger.LOGGER.log(Level.SEVERE, null, e);
          }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException ioe) {
                GadgetsLogger.LOGGER.log(Level.SEVERE, null, ioe);
            }
        }
        // Non-200 replies are logged at INFO together with their body.
        if (responseCode != HttpServletResponse.SC_OK) {
            GadgetsLogger.LOGGER.log(Level.INFO, "External Token call------  {0}", response);
        }
        // A non-JSON body makes the constructor throw a JSONException out of this method.
        if (response != null && response.length() > 0) {
            msResponse = new JSONObject(response.toString());
        }
        return msResponse;
    }


    /**
     * Removes the given comma-separated scopes from a non-SSO graph row and returns a response
     * wrapped by getGadgetsResponse. A missing scope gives 400. No stored row counts as success.
     * Several rows with no email gives 400. Otherwise each scope is removed from requestedScopes.
     */
    public JSONObject deleteOffice365tokenNonSSO(String scope, String requestUri){
        int responseCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        JSONObject deleteResponse = null;
        boolean isOperationSuccess = false;
        try {
            // Lookups below need the graph row, so outlookService is fixed first.
            setOutlookService("graph");
            JSONArray userTokens = new JSONArray();
            JSONObject userToken = null;
            // With an email, the single matching row is used. Without one, a row is used only when
            // exactly one configuration exists.
            if(email != null && !isSsoUser) {
                userToken = getOffice365tokenFromDb();
            }
            else if(!isSsoUser) {
                // This is null for SSO users, so length below would throw and the catch would end
                // as a 500.
                userTokens = getAllConfigurationsForNonSSO();
                if(userTokens.length() == 1) {
                    userToken = userTokens.getJSONObject(0);
                }
            }
            // A missing scope returns 400 before any stored state is touched.
            if(null == scope) {
                responseCode = HttpServletResponse.SC_BAD_REQUEST;
                deleteResponse = GadgetsUtil.createErrorMessage("scope is mandatory");
            }
            else if(userToken == null && userTokens.length() <= 1) {
                isOperationSuccess = true;
            }
            else if(null == email && userTokens.length() > 1) {
                responseCode = HttpServletResponse.SC_BAD_REQUEST;
                deleteResponse = GadgetsUtil.createErrorMessage("Multiple Email Id's Authenticated");
            }
            else {
                // Loads the row so requestedScopes holds the stored list before it is trimmed.
                assignValuesFromDBtoVariables(userToken);
                String[] scopeArray = scope.split(",");
                for (String scopeVal : scopeArray) {
                    // isOperationSuccess keeps only the last scope's outcome. A scope not in the
                    // list counts as success.
                    if (requestedScopes!=null && requestedScopes.contains(scopeVal)){
                        String[] requestedScopesArray = requestedScopes.split(",");
                        // Example: stored mail,files,tasks with scope files stores mail,tasks.
                        // When a single scope such as mail remains, deleteToken is called instead.
                        if(1<requestedScopesArray.length) {
                            requestedScopes = "";
                            Collection<String> list = new ArrayList<String>(Arrays.asList(requestedScopesArray));
                            list.remove(scopeVal);
                            for (Iterator<String> iterator = list.iterator(); iterator
                                    .hasNext();) {
                                requestedScopes += iterator.next();
                                if (iterator.hasNext()) {
                                    requestedScopes += ",";
                                }
                            }
                            isOperationSuccess = updateNonSSOAllowedScope(requestedScopes);
                        }
                        else{
                            isOperationSuccess=deleteToken();
                        } 
                    }else {
                        isOperationSuccess = true;
                    }
                }
            }
        } catch (Exception e) {
           LOGGER.log(Level.SEVERE,"Exception while deleting Non SSO scopes", e);
        }
        // Success replaces any error body with a 200 reply built from
        // createErrorMessage("unauthorized").
        if(isOperationSuccess) {
            responseCode = HttpServletResponse.SC_OK;
            deleteResponse = GadgetsUtil.createErrorMessage("unauthorized");
        }
        // Reaching here with no body means an exception or a failed update, reported as 500.
        if (null == deleteResponse) {
            responseCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            deleteResponse = GadgetsUtil.createErrorMessage("Internal Server Error");
        } 
        try {
            // If wrapping fails with a JSONException, the unwrapped body is returned.
            return GadgetsUtil.getGadgetsResponse(deleteResponse.getString("status"), responseCode, requestUri, "gadgets", deleteResponse);
        } catch (JSONException e) {
        }
        return deleteResponse;
    }
   

    public String getUserEmail() {
        return this.email;
    }
    
    public String getAadId() {
        return this.accountId;
    }
    
    public boolean isSsoUser() {
        return isSsoUser;
    }
    
    /**
     * Converts the stored requestedScopes for the graph service. This is non-empty only on
     * premise.
     */
    public String getOfficeScopeForAuthorization() {
        return convertToOffice365Scope(requestedScopes, "graph", true);
    }
    
    /**
     * True only when every comma-separated scope appears in the stored list. Example: mail,files
     * against mail,files,tasks gives true, but mail,notes gives false. A null or empty stored list
     * always gives false.
     */
    public boolean checkScopes(String scopes, String scopesinDb) {
        boolean isValid = false;
        if(scopesinDb!= null && !scopesinDb.equals("")){
            String[] scopeArray = scopes.split(",");
            String scopeinDbArray[] = scopesinDb.split(",");
            List<String> scopeinDbList = new ArrayList<>(Arrays.asList(scopeinDbArray));
            for (int i=0;i<scopeArray.length;i++){
                if (scopeinDbList.contains(scopeArray[i])) {
                    isValid=true;
                }
                else {
                    isValid=false;
                    break;
                }
            }
        }
        return isValid;
    }
    
    public void getTokensForScopeCheckinNonSSO(){
        setOutlookService("graph");
        getMultipleOffice365tokensFromDb();
    }

    /**
     * Checks each requested scope against the allowed names, then merges them after the granted
     * scopes into requestedScopes. Example: granted mail,files with request files,tasks gives
     * mail,files,tasks. Any unknown name returns false and leaves requestedScopes unchanged.
     */
    public boolean setRequestedScopesForAuthorization (String authScopes) {
        String[] authScopesArray = authScopes.split(",");
        String regex = "calendars|contacts|mail|files|tasks|users|sites|notes|meeting";
        boolean flag = true;
        for(String authScopesval : authScopesArray) {
            // matches needs the whole string to be one alternative, so Mail or mail with a
            // trailing space is rejected.
            if(!authScopesval.matches(regex)) {
                flag = false;
                break;
            }
        }
        if(flag) {
            try {
                List<String> grantedScopeList;
            // Scopes already granted keep their order, and only new names are appended, which
            // avoids duplicates of granted names.
            if(null!=grantedScopes && !grantedScopes.equals("")) {
                String[] grantedScopeArray = grantedScopes.split(",");
                grantedScopeList = new ArrayList<>(Arrays.asList(grantedScopeArray));
                for(String authScopesVal : authScopesArray) {
                    if(!grantedScopeList.contains(authScopesVal)) {
                        grantedScopeList.add(authScopesVal);
                    }
                }
            }
            else {
                grantedScopeList = new ArrayList<String>();
                for(String authScopesVal : authScopesArray) {
                    grantedScopeList.add(authScopesVal);
                }
            }
            
            // Rebuilt as a comma-joined list without a trailing comma.
            requestedScopes = "";
            for(Iterator<String> iterator = grantedScopeList.iterator();iterator.hasNext();) {
                requestedScopes += iterator.next();
                if(iterator.hasNext()) {
                    requestedScopes += ",";
                }
            } 
            }
            catch (Exception e) {
                flag = false;
                LOGGER.log(Level.SEVERE, null, e);
            }
        }
        return flag;
    }
    
    /**
     * Strips the /office365/mode/ prefix and every occurrence of category. Example:
     * /office365/get/abc/events with mode get and category /events gives abc.
     */
    public String getOffice365IdFromURI(String reqURI, String mode, String category) {
        String id = "";
        id = reqURI.replace("/office365/"+mode+"/", "").replace(category, ""); 
        return id;
    }
   
    
 //Get authenticated users
    public JSONArray getAuthenticatedUsers() {
        // Lists accounts with graph tokens, grouped by account, each with display name,
        // comma-joined services and, for non-SSO, scope. It overwrites the token fields while
        // walking rows and restores only zservice and email afterwards. On an exception it returns
        // what was built so far.
        JSONArray users = new JSONArray();
        JSONObject job = null,userObject=null;
        // Saved so per-row assignments below do not leave zservice and email pointing at the last
        // row.
        String originalZservice = zservice, originalEmail = email;
        try {
        if(!isSsoUser) {
            setOutlookService("graph");
            JSONArray tokensFromDb= getMultipleOffice365tokensFromDb();
            // The lookup result is null on error, which throws and leads to the catch.
            if(0<tokensFromDb.length()) {
               for(int i=0; i<tokensFromDb.length(); i++) {
                   JSONObject currentTokenObject = tokensFromDb.getJSONObject(i);
                   zservice = currentTokenObject.getString("zservice");
                   email = currentTokenObject.getString("emailId");
                   // getString throws when a row lacks any of these keys, which ends the walk
                   // through the catch.
                   accessToken = currentTokenObject.getString("accessToken");
                   refreshToken = currentTokenObject.getString("refreshToken");
                   accessTokenTime = currentTokenObject.getLong("accessTokenTime");
                   grantedScopes = currentTokenObject.getString("grantedScopes");
                   requestedScopes = currentTokenObject.getString("requestedScopes");
                   // Check and update if token expired
                   checkExpiry();
                   
                   // To get users upn
                   userObject = decodeAccessToken(accessToken);
                   // Opaque tokens have no decodable payload, so the stored email stands in as the
                   // UPN and the display name is empty.
                   if (userObject == null) {
                       userObject = new JSONObject().put("upn", email);
                   }
                   
                    job = new JSONObject();
                    job.put("emailId", userObject.optString("upn"));
                    job.put("displayName", userObject.optString("name"));
                    job.put("zservice", zservice);
                    job.put("scope", requestedScopes);
                    users.put(job);
                } 
                
                // Groups entries by UPN. Example: (a@x, svcA) and (a@x, svcB) become one entry
                // with zservice svcA,svcB. Scope and display name come from the first row only.
                userObject = new JSONObject();
                for(int i = 0;i < users.length(); i++){
                    JSONObject currentObject = users.getJSONObject(i);
                    String emailId = currentObject.getString("emailId");
                    job = new JSONObject();
                    if(userObject.has(emailId)){
                        job = userObject.getJSONObject(emailId);
                        String newZservice = job.getString("zservice")+","+currentObject.getString("zservice");
                        job.put("zservice", newZservice);
                    } else {
                        job.put("zservice", currentObject.getString("zservice"));
                        job.put("scope", currentObject.getString("scope"));
                        job.put("displayName", currentObject.getString("displayName"));
                    }
                    userObject.put(emailId, job);
                }
                // The output follows JSONObject key iteration, not the order of the rows.
                Iterator<?> keys = userObject.keys();
                users = new JSONArray();
                while(keys.hasNext() ) {
                    String key = (String)keys.next();
                    job = userObject.getJSONObject(key);
                    job.put("emailId", key);
                    users.put(job);
                }
            }   
        } else {
            setOutlookService("graph");
            // The SSO branch repeats the same walk without scopes.
            JSONArray tokensFromDb= getMultipleOffice365SSOTokensFromDb();
            if(0<tokensFromDb.length()) {
                for(int i = 0; i < tokensFromDb.length(); i++) {
                    JSONObject currentTokenObject = tokensFromDb.getJSONObject(i);
                    zservice = currentTokenObject.getString("zservice");
                    email = currentTokenObject.getString("emailId");
                    accessToken = currentTokenObject.getString("accessToken");
                    refreshToken = currentTokenObject.getString("refreshToken");
                    accessTokenTime = currentTokenObject.getLong("accessTokenTime");
                    // Check and update if token expired
                    checkExpiry();
                    // To get users upn
                    userObject = decodeAccessToken(accessToken);
                    if (userObject == null) {
                        userObject = new JSONObject().put("upn", email);
                    }
                    job = new JSONObject();
                    job.put("emailId", userObject.optString("upn"));
                    job.put("displayName", userObject.optString("name"));
                    job.put("zservice", zservice);
                    users.put(job);
                }
                
                userObject = new JSONObject();
                for(int i = 0;i < users.length(); i++){
                    JSONObject currentObject = users.getJSONObject(i);
                    String emailId = currentObject.getString("emailId");
                    job = new JSONObject();
                    if(userObject.has(emailId)){
                        job = userObject.getJSONObject(emailId);
                        String newZservice = job.getString("zservice")+","+currentObject.getString("zservice");
                        job.put("zservice", newZservice);
                    } else {
                        job.put("zservice", currentObject.getString("zservice"));
                        job.put("displayName", currentObject.getString("displayName"));
                    }
                    userObject.put(emailId, job);
                }
                
                Iterator<?> keys = userObject.keys();
                users = new JSONArray();
                while(keys.hasNext() ) {
                    String key = (String)keys.next();
                    job = userObject.getJSONObject(key);
                    job.put("emailId", key);
                    users.put(job);
                }
            }
        }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage() , e);
        }
        // Only these two fields are restored. accessToken, refreshToken, accessTokenTime and
        // scopes keep the last row's values.
        zservice = originalZservice;
        email = originalEmail;
        return users;     
    }
    
    public void setExpand (String expandStr) {
        this.expand = expandStr;
    }

    /**
     * True for the Teams bot, extension and app-manager integrations, and for actionable email
     * only when the configured service list contains zservice as a substring. It needs a non-null
     * property when that last case is checked.
     */
    public boolean isTeamsBotAuthorization() {
        return this.isCommonAuthFlow() && (this.getMicrosoftIntegration().equals("teamsBot") || this.getMicrosoftIntegration().equals("teamsExtn")
                || this.getMicrosoftIntegration().equals("teamsAppManager") || (this.getMicrosoftIntegration().equals("outlookActionableEmail")
                && GadgetsUtil.getProperty("temporary.outlook.acv2.services").contains(zservice)));
    }

    /**
     * Returns a fixed on-premise scope string whatever the arguments, and an empty string
     * otherwise.
     */
    public String convertToOffice365Scope(String gadgetscopes, String outlookService, boolean includeDefaultScope){
        String scope = "";
        if (ZDBUtil.IS_ONPREMISE_BUILD) {
            scope = "Sites.Read.All User.Read offline_access";
        }
        return scope;
    }
    
    /**
     * Runs the external form, which writes validConnection flags back to storage.
     */
    protected JSONObject checkUserAuthentication(){
        return checkUserAuthentication(false);
    }

    /**
     * Builds the V1 authentication status. For non-SSO users without an email, it lists every
     * graph account with email, aad_id, scope and validConnection. Otherwise it reports
     * isAppInstalled, isAuthenticated and validConnection for the current row. Unlike
     * checkUserAuthentication, it keeps the in-memory tokens and answers V2 apps too.
     */
    public JSONObject forceV1AuthResponse(){
        JSONObject job = new JSONObject();
        job.put("isSsoUser", isSsoUser);
          
        setOutlookService("graph");
        // Without an email, a non-SSO user may have several linked accounts, so all are listed.
        if(null == email && !isSsoUser) { // List the users already authenticated for Non SSO
            
            JSONArray userTokens = getMultipleOffice365tokensFromDb();
            if(userTokens.length() > 0) {
                job.put("isAuthenticated", true);
                JSONArray users = new JSONArray();
                for (int i=0; i<userTokens.length();i++) {
                    JSONObject userObject = new JSONObject();
                    userObject.put("emailId", userTokens.getJSONObject(i).getString("emailId"));
                    // Stored details missing the flag are marked valid and saved. this.email is
                    // pointed at each such row first, so it is left at the last one updated.
                    if (userTokens.getJSONObject(i).optJSONObject("DETAILS") != null && !userTokens.getJSONObject(i).getJSONObject("DETAILS").has("validConnection")) {//Mark connections without validConnection flag as valid
                        userTokens.getJSONObject(i).getJSONObject("DETAILS").put("validConnection", true);
                        this.email = userTokens.getJSONObject(i).getString("emailId");
                        updateDetailsToDb(userTokens.getJSONObject(i).getJSONObject("DETAILS"));
                    }
                    // Rows without DETAILS are reported as not valid.
                    if (userTokens.getJSONObject(i).optJSONObject("DETAILS") != null) {
                        userObject.put("validConnection", userTokens.getJSONObject(i).getJSONObject("DETAILS").optBoolean("validConnection", true));
                    } else {
                        userObject.put("validConnection", false);
                    }
                    userObject.put("aad_id", userTokens.getJSONObject(i).getString("aad_id"));
                    userObject.put("scope", userTokens.getJSONObject(i).getString("requestedScopes"));
                    users.put(userObject);
                }
                job.put("users", users);
            }
            else {
                job.put("isAuthenticated", false);
            }
        }
        else {
            // getOffice365TokensForAPI reads only when no tokens are in memory, so earlier-loaded
            // tokens decide isAuthenticated here.
            JSONObject userToken = getOffice365TokensForAPI();
            if(userToken != null && userToken.has("accessToken")) {
                assignValuesFromDBtoVariables(userToken);
            }
            job.put("isAppInstalled", isAppInstalled);
            job.put("isAuthenticated", null != accessToken && !accessToken.isEmpty());
            if(!isSsoUser) {
                job.put("scope", requestedScopes); 
            }
            // Details missing the flag are saved as valid before the flag is reported.
            if (details != null && !details.has("validConnection")) {//Mark connection without validConnection flag as valid
                details.put("validConnection", true);
                updateDetailsToDb(details);
            }
            job.put("validConnection", details != null && details.optBoolean("validConnection", true));
        }
        return job;
    }


    /**
     * Same status shape as forceV1AuthResponse with these differences. It returns null for V2 apps
     * and omits aad_id. internalUsage adds raw scopes and DETAILS per account and skips writing
     * validConnection back. SSO users also get requireConsent.
     */
    private JSONObject checkUserAuthentication(boolean internalUsage){
    	
      // Clearing both tokens makes getOffice365TokensForAPI always read the stored row below.
      accessToken = null;
      refreshToken = null;
      
        // Needs integrationDetails to be set, or this call throws.
        if(integrationDetails.isV2App()){
            return null;
        }
        
        JSONObject job = new JSONObject();
        job.put("isSsoUser", isSsoUser);
          
        setOutlookService("graph");
        if(null == email && !isSsoUser) { // List the users already authenticated for Non SSO
            
            JSONArray userTokens = getMultipleOffice365tokensFromDb();
            if(userTokens.length() > 0) {
                job.put("isAuthenticated", true);
                JSONArray users = new JSONArray();
                for (int i=0; i<userTokens.length();i++) {
                    JSONObject userObject = new JSONObject();
                    userObject.put("emailId", userTokens.getJSONObject(i).getString("emailId"));
                    // Internal callers get the stored scope strings and DETAILS as they are, with
                    // no write to storage.
                    if (internalUsage){
                        userObject.put("requestedScopes", userTokens.getJSONObject(i).getString("requestedScopes"));
                        userObject.put("grantedScopes", userTokens.getJSONObject(i).getString("grantedScopes"));
                        userObject.put("DETAILS", userTokens.getJSONObject(i).optJSONObject("DETAILS"));
                    }
                    else if (userTokens.getJSONObject(i).optJSONObject("DETAILS") != null && !userTokens.getJSONObject(i).getJSONObject("DETAILS").has("validConnection")) {//Mark connections without validConnection flag as valid
                        userTokens.getJSONObject(i).getJSONObject("DETAILS").put("validConnection", true);
                        this.email = userTokens.getJSONObject(i).getString("emailId");
                        updateDetailsToDb(userTokens.getJSONObject(i).getJSONObject("DETAILS"));
                    }
                    if (userTokens.getJSONObject(i).optJSONObject("DETAILS") != null) {
                        userObject.put("validConnection", userTokens.getJSONObject(i).getJSONObject("DETAILS").optBoolean("validConnection", true));
                    } else {
                        userObject.put("validConnection", false);
                    }
                    userObject.put("scope", userTokens.getJSONObject(i).getString("requestedScopes"));
                    users.put(userObject);
                }
                job.put("users", users);
            }
            else {
                job.put("isAuthenticated", false);
            }
        }
        else {
            JSONObject userToken = getOffice365TokensForAPI();
            if(userToken != null && userToken.has("accessToken")) {
                assignValuesFromDBtoVariables(userToken);
            }
            job.put("isAppInstalled", isAppInstalled);
            job.put("isAuthenticated", null != accessToken && !accessToken.isEmpty());
            if(!isSsoUser) {
                job.put("scope", requestedScopes);
            }
            // Internal calls only read the flag and never persist a default.
            if (!internalUsage && details != null && !details.has("validConnection")) {//Mark connection without validConnection flag as valid
                details.put("validConnection", true);
                updateDetailsToDb(details);
            }
            job.put("validConnection", details != null && details.optBoolean("validConnection", true));
            // requireConsent defaults to false when details or the flag is missing.
            if (isSsoUser){
                job.put("requireConsent",details != null && details.optBoolean("requireConsent", false));
            }
        }
        return job;
    }

    /**
     * Sets isAccessTokenExpired when more than 55 minutes have passed since accessTokenTime.
     * Example: a time 3,400,000 ms ago exceeds 3,300,000 and is expired, while 3,000,000 ms ago is
     * not.
     */
    protected void checkExpiry() {
        isAccessTokenExpired = false;
        long currentTime = System.currentTimeMillis();
        long fiftyfifve = 55 * 60 * 1000;
        // A missing time is stored as 0, so the token always counts as expired afterwards.
        if(accessTokenTime == null){
            accessTokenTime = 0L;
        }
        long timeBalance = currentTime - accessTokenTime;
        if(timeBalance > fiftyfifve){
            isAccessTokenExpired = true;
        }
    }

    /**
     * Loads the graph token into accessToken and selects the graph service. It returns false in
     * every case.
     */
    private boolean addTokenCollection(JSONObject accessTokenCollection, boolean isNewUser) throws JSONException {
        boolean isAdd = false;
        if(accessTokenCollection.has("graph")) {
            accessToken = accessTokenCollection.getString("graph");
            setOutlookService("graph");
        }
        return isAdd;
    }
    
    /**
     * Returns the JWT payload claims as JSON, or null for a null token. Any failure, such as fewer
     * than two dot-separated parts, bad base64url or non-JSON, is logged and returns null.
     */
    private JSONObject decodeAccessToken(String accessToken){
        if(accessToken != null){
            try {
                // The second dot-separated segment is the payload. Java's URL decoder accepts the
                // unpadded base64url used in JWTs.
                return new JSONObject(new String(Base64.getUrlDecoder().decode(accessToken.split(Pattern.quote("."))[1])));
            }
            catch (Exception e){
              LOGGER.log(Level.SEVERE, null, e);
              LOGGER.log(Level.SEVERE, "Improper token");
              return null;
            }
        }
        return null;
    }

    /**
     * Calls Graph me, sets accountId from id, and returns mail or, failing that,
     * userPrincipalName. It returns null on any failure.
     */
    private String getAuthenticatedUserEmail(String accessToken){
        String email = null;
        try {
            JSONObject userObject = new JSONObject(makeRequestWithAccessToken("https://graph.microsoft.com/v1.0/me", accessToken));
            this.accountId = userObject.optString("id");
            email = userObject.optString("mail");
            // optString yields an empty string for a missing key, and the literal text null is
            // also treated as no mail.
            if (email == null || "null".equals(email) || email.isEmpty()) {
                email = userObject.getString("userPrincipalName");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, null, e);
        }
        return email;
    }

    /**
     * Checks whether the token belongs to this.email. It first compares the upn claim, then the
     * Graph me mail, ignoring case both times. A match sets accountId from oid or id. A mismatch
     * logs the other account's UPN and id and returns false.
     */
    private boolean isSameUserinAzure(String accessToken) {
    	JSONObject userObject = decodeAccessToken(accessToken);
        // Only decodable JWTs with a upn claim can match here without a network call.
        if(userObject!=null && this.email !=null && userObject.has("upn") && this.email.equalsIgnoreCase(userObject.optString("upn"))){
            accountId = userObject.optString("oid", null);
            return true;
        }
        // A null or non-JSON reply makes the constructor throw out of this method.
        userObject = new JSONObject(makeRequestWithAccessToken("https://graph.microsoft.com/v1.0/me", accessToken));
        String mailInAzure = userObject.has("mail") ? userObject.optString("mail") : null;
        if(this.email !=null && mailInAzure!=null && this.email.equalsIgnoreCase(mailInAzure)) {
            accountId = userObject.optString("id", null);
            return true;
        }
        // These values are only logged. The upn branch covers a reply that carries token-style
        // claims.
        String id, upn;
        if (userObject.has("upn")) {//if incase we end up with graph token of resource
            id = userObject.optString("oid", null);
            upn = userObject.optString("upn");
        } else {
            upn = userObject.optString("userPrincipalName");
            id = userObject.optString("id");
        }
        LOGGER.log(Level.INFO, "User Authenticated using different account upn, aadId - {0}, {1}", new String[] {upn,id});//NO I18N
        return false;
    }
    
    /**
     * Sends a GET with the bearer token and returns the body as one string. For a URL containing
     * photo, the image is re-encoded as JPEG and returned as base64. On an IOException the error
     * body is returned instead. Other exceptions leave null, or partial text when they occur
     * mid-read.
     */
    protected String makeRequestWithAccessToken(String url, String accessToken) {
        String response = null;
        HttpClient hc = null;
        InputStream is = null;
        try {
            hc = new HttpClient(url);
            hc.setHeader("Authorization", "Bearer " + accessToken);
            hc.setHeader("Accept", "application/json");
            is = hc.get();
            // The image is re-encoded as JPEG, so the base64 always describes a JPEG whatever
            // format Graph sent.
            if (url.contains("photo")) {
                BufferedImage bImage = ImageIO.read(is);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(bImage, "jpg", baos);
                baos.flush();
                byte[] imageInByteArray = baos.toByteArray();
                baos.close();
                response = DatatypeConverter.printBase64Binary(imageInByteArray);
            }
            else{
                String line = null;
                response = "";
                BufferedReader input = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                while ((line = input.readLine()) != null) {
                    response += line;
                }
                input.close();
            }
        } catch(IOException e) {
            // A failing HTTP status arrives as IOException. Reading the error stream returns
            // Graph's error JSON to callers such as isSameUserinAzure. A missing stream gives an
            // empty string.
            try {
                String line = null;
                response = "";
                InputStream es = hc == null ? null : hc.getErrorStream();
                if (es != null) {
                BufferedReader input = new BufferedReader(new InputStreamReader(es, "UTF-8"));
                while ((line = input.readLine()) != null) {
                    response += line;
                }
                input.close();
                }
                } catch (IOException ioe) {
                    GadgetsLogger.LOGGER.log(Level.SEVERE, "Error while reading stream +",ioe);
                }
        } catch (Exception e) {
            // Non-IO failures return null, which makes callers that build a JSONObject from it
            // throw.
            GadgetsLogger.LOGGER.log(Level.SEVERE, "Exception While making request with accessToken -- " + e.getLocalizedMessage(), e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                    GadgetsLogger.LOGGER.log(Level.SEVERE, null, ioe);
                }
            }
        }
        return response;
    }

    /**
     * True only when the current graph row's DETAILS holds requireConsent set to true. A missing
     * row, missing details or missing flag gives false.
     */
    public boolean requirePrompt() {
        setOutlookService("graph");
        JSONObject userToken = getOffice365tokenFromDb();
         if(userToken != null && userToken.has("DETAILS")) {
          JSONObject details = userToken.optJSONObject("DETAILS");
          return details.has("requireConsent") ? details.optBoolean("requireConsent") : false ;
         }
        return false;
     }
     
      /**
       * SSO only: sets requireConsent in the stored DETAILS so the next authorization asks for
       * consent, loading the row's tokens into the fields on the way. It gives 401 with no token,
       * 500 with no details and 400 for non-SSO users. responseMode stays success while the status
       * varies.
       */
      public JSONObject requireConsentNextTime (String requestUri) {
          JSONObject response = null;
          String responseMode = "success";
          int status = HttpServletResponse.SC_OK;
          // Non-SSO users get 400 without any lookup.
          if(isSsoUser){ 
              setOutlookService("graph");
              JSONObject userToken = getOffice365tokenFromDb();
               if(userToken != null && userToken.has("accessToken")) {
                   if(userToken != null && userToken.has("DETAILS")){
                       accessToken = userToken.getString("accessToken");
                       refreshToken = userToken.getString("refreshToken");
                       accessTokenTime = userToken.getLong("accessTokenTime");
                       details = userToken.optJSONObject("DETAILS");
                       details.put("requireConsent", true );
                       updateDetailsToDb(details);
                     response = GadgetsUtil.createSuccessMessage("Consent will be required on next authorization");
                   }
                else{
                     status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                     response = GadgetsUtil.createErrorMessage("Internal Server Error");
                  }
    
              } else {
                  status = HttpServletResponse.SC_UNAUTHORIZED;
                  response = GadgetsUtil.createErrorMessage("unauthorized");
              }
          }
          else {
                  status = HttpServletResponse.SC_BAD_REQUEST;
                  response = GadgetsUtil.createErrorMessage("Invalid User type");
          }
         return GadgetsUtil.getGadgetsResponse(responseMode, status, requestUri, "gadgets", response); 
     }
     
     /**
      * Read-only counterpart to requireConsentNextTime, using the same statuses. It returns
      * requireConsent from the stored details, false when the flag is absent.
      */
     public JSONObject getConsentStatus(String requestUri) {
          JSONObject response = null;
          String responseMode = "success"; 
          int status = HttpServletResponse.SC_OK;
         if(isSsoUser){ 
              setOutlookService("graph");
             JSONObject userToken = getOffice365tokenFromDb();
             if(userToken != null && userToken.has("accessToken")) {
                if(userToken != null && userToken.has("DETAILS")){
                    response = new JSONObject().put("requireConsent", userToken.getJSONObject("DETAILS").optBoolean("requireConsent") );
                }
                else{
                    status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;       
                    response = GadgetsUtil.createErrorMessage("Internal Server Error");
                } 
             }
             else {
                  status = HttpServletResponse.SC_UNAUTHORIZED;
                  response = GadgetsUtil.createErrorMessage("unauthorized");
              }
         }
         else {
                  status = HttpServletResponse.SC_BAD_REQUEST;
                  response = GadgetsUtil.createErrorMessage("Invalid User type");
         }
         return GadgetsUtil.getGadgetsResponse(responseMode, status, requestUri, "gadgets", response);
     }
  
 /**
  * Returns a space-led, space-separated scope string, and a single space when nothing applies. SSO
  * users get the integration's default scopes or the first token's scp claim. For non-SSO users it
  * is computed only when no MS token list was found and multiple accounts cannot be linked.
  * Exceptions are logged and the value built so far is returned.
  */
 public String getBackwardCompatibleScope() {
        // Looks up MS token rows by ZUID and zservice. The result decides whether older scope
        // rules apply.
        List <MSTOKENS> msTokens = this.databaseAccess.getAllMSTokens(user.getZuid(), zservice);
        String scope = " ";
        try {
			// A non-null token list combined with no multi-account linking skips every branch and
			// returns the single space.
			if(msTokens==null || this.integrationDetails.canLinkMultipleAccount()) {
			    
			    if (isSsoUser()) {
			        if (integrationDetails.getDefaultScopes() != null) {
			            scope = integrationDetails.getDefaultScopes();
			        }
			        else {
					  setOutlookService("graph");
					  JSONArray users = getMultipleOffice365SSOTokensFromDb();
					  if (users.length()>0) {
						  scope += getScopeFromAccessToken(users.getJSONObject(0).optString("accessToken"));
					  }
			        }
				}
				else if(!this.integrationDetails.canLinkMultipleAccount()) {
					// Non-SSO graph rows for this service. Only the first row's requestedScopes is
					// used.
					JSONArray tokens = this.databaseAccess.getOffice365TokensNonSSO(Long.parseLong(user.getZuid()), "graph", zservice);
					String defaultScope = integrationDetails.getDefaultScopeNonSSO();
					if(tokens.length()>0) {
					    if (defaultScope != null && !defaultScope.isEmpty()) {
					        // Keeps each default scope whose lower-cased prefix before the first
					        // dot appears in the stored list. Example: default Mail.Read
					        // Files.Read.All User.Read with stored mail,files gives " Mail.Read
					        // Files.Read.All ".
					        String[] scopesSplit = defaultScope.split(" ");
					        String userScope = tokens.getJSONObject(0).optString("requestedScopes");
					        for (String scp : scopesSplit) {
                                // contains is a substring test, so the prefix only has to appear
                                // somewhere in the stored scope string.
                                if (userScope.contains(scp.split("\\.")[0].toLowerCase())) {
                                    scope = scope + scp +" ";
                                }
                            }
					    } else {
					        scope += convertToOffice365Scope(tokens.getJSONObject(0).optString("requestedScopes"), "graph", false);
                        }
					}
				}
			}
		} catch (Exception e) {
			GadgetsLogger.logException(e);
		}
     return scope;
 }
  
  /**
   * Returns the token's scp claim, space-separated delegated scopes in Microsoft tokens. An empty
   * token, an undecodable payload or a missing claim gives an empty string.
   */
  public String getScopeFromAccessToken(String aToken) {
		if(aToken != null && !aToken.isEmpty()){
			JSONObject decodeAccessToken = decodeAccessToken(aToken);
			if(decodeAccessToken != null){
				return decodeAccessToken.optString("scp");
			}
		}
		return "";
	}
}
