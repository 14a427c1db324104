/*
 * Calls Microsoft Graph and Outlook REST endpoints for the current user and turns the replies into
 * JSON objects, JSON arrays or streamed output. Each public entry point first runs
 * getTokensForAPIRequest, which fills the inherited token fields from a stored MSTOKENS row or,
 * for the "files" scope, from a separate token row. checkAuthentication then renews the token when
 * the expired flag is set and decides whether the call may proceed. makeHTTPRequest is the network
 * step for JSON calls and leaves its result in the shared response, responseCode and
 * responseContentType fields, which apiRequest and batchRequest then reshape. Because these fields
 * are instance state, the token step must run before the request step, and later calls on one
 * instance overwrite earlier results.
 */
package com.zoho.gadgets.server.util.microsoft;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zc.server.util.ConnectionUtil;
import com.adventnet.zc.server.util.HttpClient;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.constants.ZDBConstants;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.zoho.ear.common.util.EARException;
import com.zoho.gadgets.server.db.MSTOKENS;
import com.zoho.gadgets.server.exception.ExternalServiceException;
import com.zoho.gadgets.server.exception.GadgetsServerException;
import com.zoho.gadgets.server.user.microsoft.MicrosoftDatabaseAccessImpl;
import com.zoho.gadgets.server.util.gadgets.GadgetsUtil;
import com.zoho.gadgets.server.util.gadgets.PipeRemoteResponseThroughJersey;
import com.zoho.gadgets.server.util.gadgets.v1.GadgetsResponse;
import com.zoho.gadgets.server.util.logger.GadgetsLogger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class makes direct API calls and returns the response from
 * Microsoft
 */
public class Office365ApiCallUtils extends Office365Utils {

    /**
     * Body text of the latest upstream reply, or a JSON error message built locally; apiRequest,
     * batchRequest and the stream writers read it after makeHTTPRequest or checkAuthentication has
     * set it.
     */
    String response;
    /**
     * HTTP status of the latest reply, or a locally chosen status such as 400, 401 or 500 when the
     * call failed before or during the request; removeMappedAccount also uses it to report 204 or
     * 400.
     */
    int responseCode;

    //Content type of the last successful response
    String responseContentType = null;

    /**
     * Read in checkAuthentication, where together with a non-SSO user it turns an empty token into
     * a 400 "Multiple Email Id's Authenticated" reply instead of 401.
     */
    boolean isMultipleEmailConfigured = false;

    /**
     * Token row for the selected account, loaded by getTokensForAPIRequest; checkAuthentication
     * and requestNewOffice365Tokens branch on whether it is null and whether it is marked as a
     * valid connection.
     */
    MSTOKENS msToken = null;

    
    
    /**
     * This method is deprecated. Use Office365ApiCallUtils()
     */
    @Deprecated
    public Office365ApiCallUtils(String zservice, String email) {
    }

    /**
     * Sets nothing; every method here reads zservice and user from inherited fields, so those must
     * be populated before any request method runs.
     */
    public Office365ApiCallUtils() {

    }

    /**
     * Returns the account id of the row loaded by the latest getTokensForAPIRequest call, or null
     * when no row has been loaded yet.
     */
    public String getAadIdStoredInDB() {
        if (msToken != null) {
            return msToken.getAadId();
        }
        return null;
    }

    /**
     * Fills accessToken, refreshToken, clientId, clientSecret and accessTokenTime for the coming
     * request and then runs checkExpiry. For URLs outside the two listed hosts it leaves all token
     * fields as they are. The account comes from the accountId request parameter. Without that
     * parameter, the first stored row for the user and zservice is used, so rows [A, B] select A.
     * A missing row or a row not marked valid also leaves the token fields unchanged, and
     * checkAuthentication later decides the outcome.
     */
    private void getTokensForAPIRequest(String outlookService, String mode, String url, String scope) {
        if (url.toLowerCase().startsWith("https://graph.microsoft.com/") || url.toLowerCase().startsWith("https://outlook.office.com/")) {
            setOutlookService(outlookService);
            GadgetsLogger.LOGGER.log(Level.INFO, "API REQUEST------   Outlookservice -{0}|zservice- {1}|scope- {2}|isSsoUser {3}|Httpmode- {4}|url {5}", new Object[]{outlookService, zservice, scope, isSsoUser, mode, url});
            GadgetsLogger.setFeatureField(scope);
            // An empty accountId parameter is treated the same as a missing one in the check
            // below.
            accountId = SecurityUtil.getCurrentRequest().getParameter("accountId");
            MicrosoftDatabaseAccessImpl microsoftDatabaseAccess = new MicrosoftDatabaseAccessImpl();
            if (accountId == null || accountId.isEmpty()) {
                // All rows are fetched before the scope check, although the "files" path returns
                // without using them.
                List<MSTOKENS> tokens = microsoftDatabaseAccess.getAllMSTokens(user.getZuid(), zservice);

                try {
                    
                    // The "files" scope reads credentials from a separate per-user token row
                    // rather than MSTOKENS, and msToken is not assigned on this path.
                    if (scope.equals("files")) {
                        DataObject dataObj = new ConnectionUtil().getUserWidget("ZROP")
                                .getGoogleaccessTokenForUser(user.getZuid(), "30");
                        Row row = dataObj.getRow("GoogleToken");
                        String gtoken = EARUtil.decrypt(row.get("GTOKEN"));
                        accessToken = EARUtil.decrypt(row.get("ACCESSTOKEN"));
                        // The stored GTOKEN value serves as the refresh token for a later renewal.
                        refreshToken = gtoken;
                        accessTokenTime = (Long) row.get("ACCTOKENTIME");
                        clientId = EARUtil.decrypt(row.get("CLIENT_ID"));
                        clientSecret = EARUtil.decrypt(row.get("CLIENT_SECRET"));
                        // checkExpiry runs here because the early return skips the call at the end
                        // of the method.
                        checkExpiry();
                        return;
                    }
                } catch (Exception e) {
                    Logger.getLogger(Office365ApiCallUtils.class.getName()).log(Level.SEVERE, "Error while get one drive access token");
                    throw new ZDBException(ZDBCommonErrorCodes.CONNECTION_UNKNOWN_ISSUE);
                }
                // With no stored rows the method returns with the token fields unchanged, leaving
                // the decision to checkAuthentication.
                if (tokens == null || tokens.isEmpty()) {
                    return;
                }
                // Falls back to the first row's AAD id, so the lookup below always has an account
                // id.
                accountId = tokens.get(0).getAadId();
            }
            msToken = microsoftDatabaseAccess.getMSTokensByZuid(user.getZuid(), zservice, accountId);
            // Tokens are stored encrypted and are decrypted only when the row is marked as a valid
            // connection.
            if (msToken != null && msToken.isValidConnection()) {
                try {
                    accessToken = EARUtil.decrypt(msToken.getAccessToken());
                    refreshToken = EARUtil.decrypt(msToken.getRefreshToken());
                    clientId = EARUtil.decrypt(msToken.getClientID());
                    clientSecret = EARUtil.decrypt(msToken.getClientSecret());
                } catch (EARException exe) {
                    // A decryption failure is rethrown unchecked, which aborts the request instead
                    // of sending it without a token.
                    throw new RuntimeException(exe);
                }
                accessTokenTime = msToken.getAccessTokenTime();
                setIdentityPlatform(msToken.getIdentityPlatform());
                setUrlTenantType(msToken.getUrlTenantType());
                checkExpiry();
            }
        }
    }

    public String getZuid() {
        return user.getZuid();
    }

    /**
     * Decides whether the loaded credentials may be used, renewing first when isAccessTokenExpired
     * is set. It returns true for a stored row marked valid, and for the "files" scope when a
     * token exists but no row is loaded. With no row, a present token and any other scope, it
     * returns false; response and responseCode are set only if zservice is missing or the token is
     * empty. Every remaining case throws SER4011.
     */
    private boolean checkAuthentication(String scope) {
        boolean isAuthenticated = false;
        JSONObject job = null;
        // Renewal runs before the checks below, so a renewal that clears accessToken or marks the
        // row invalid changes which branch is taken.
        if (isAccessTokenExpired) {
            GadgetsLogger.LOGGER.log(Level.INFO, "Renewing AccessToken------ Expired -- ");
            requestNewOffice365Tokens();
        }
        // This branch covers credentials held without a stored row, as on the "files" path; only
        // that scope is accepted here.
        if (msToken == null && accessToken != null) {
            if (accessToken != null && scope.equals("files")) {
                return true;
            } else {
                if (zservice == null) {
                    job = GadgetsUtil.createErrorMessage("zservice missing");
                    responseCode = 400;
                } else if (null == accessToken || "".equals(accessToken)) {
                    if (isMultipleEmailConfigured && !isSsoUser) {
                        job = GadgetsUtil.createErrorMessage("Multiple Email Id's Authenticated");
                        responseCode = 400;
                    } else {
                        job = GadgetsUtil.createErrorMessage("unauthorized");
                        responseCode = 401;
                    }
                }
            }
            if (null != job) {
                response = job.toString();
            }
            isAuthenticated = false;
        } else if (msToken != null && msToken.isValidConnection()) {
            // A stored row marked valid is enough; the token string itself is not inspected here.
            return msToken.isValidConnection();

        } else {
            // Neither a valid stored row nor a loose token is available, so the request is refused
            // with an exception instead of an error body.
            throw new GadgetsServerException(GadgetsServerException.GadgetsErrorCode.SER4011);
        }
        return isAuthenticated;
    }

    /**
     * Returns the result of checkUserAuthentication when zservice is set. If that call throws, the
     * exception is logged and null is returned, so callers must handle a null result. Without
     * zservice it returns an error message object.
     */
    public JSONObject isAuthenticated() {

        JSONObject job = null;
        if (null != zservice) {
            try {
                job = checkUserAuthentication();
            } catch (Exception e) {
                GadgetsLogger.LOGGER.log(Level.SEVERE, "Exception in isAuthenticated API", e);
            }
        } else {
            job = GadgetsUtil.createErrorMessage("zservice missing");
        }
        return job;
    }

    /**
     * Uses refreshToken to get a new access token and records the outcome. On success the new
     * tokens are written to the MSTOKENS row when one is loaded, otherwise through
     * updateRenewedToken, and checkExpiry runs again. On failure the error_codes array decides
     * whether the connection is marked invalid, the tokens are deleted, or only flags in details
     * change. It returns true only when an access_token arrives; with no refresh token it does
     * nothing and returns false.
     */
    protected boolean requestNewOffice365Tokens() {
        boolean renewalStatus = false;
        JSONObject tokens;
        if (null != refreshToken) {
            if (details == null) {
                details = new JSONObject();
            }
            if (null != msToken) {
                // The row is stamped with the current zservice and user before any database update
                // below uses it.
                msToken.setZservice(zservice).setZuid(user.getZuid());
            }
            boolean validConnection = msToken != null && msToken.isValidConnection();
            if (validConnection) {
                // Only a valid stored connection loads client credentials for renewal first; after
                // that, both branches request tokens with the same arguments.
                getClientCredentialsForRenewal(true, false);
                tokens = getTokenFromMicrosoft(false, refreshToken, outlookService, convertToOffice365Scope(requestedScopes, outlookService, true));
            } else {
                tokens = getTokenFromMicrosoft(false, refreshToken, outlookService, convertToOffice365Scope(requestedScopes, outlookService, true));
            }
            if (null != tokens) {
                if (tokens.has("access_token")) {
                    accessToken = tokens.getString("access_token");
                    if (tokens.has("refresh_token")) {
                        // A reply without a new refresh_token keeps the old one, so a successful
                        // renewal does not clear the refresh token.
                        refreshToken = tokens.getString("refresh_token");
                    }
                    // accessTokenTime is set to the local time in milliseconds at receipt, before
                    // checkExpiry evaluates the new token.
                    accessTokenTime = System.currentTimeMillis();

                    if (msToken != null) {
                        msToken.setAccessToken(accessToken).setRefreshToken(refreshToken).setValidConnection(true);
                        new MicrosoftDatabaseAccessImpl().updateMSTokensFromRenewal(msToken, false);
                    } else {
                        updateRenewedToken();
                    }
                    checkExpiry();
                    renewalStatus = true;
                    // A connection that was not valid before is flagged valid again in details and
                    // saved.
                    if (!validConnection) {
                        details.put("validConnection", true);
                        updateDetailsToDb(details);
                    }
                } else {
                    GadgetsLogger.LOGGER.log(Level.SEVERE, "Token Not received for service(No Refresh and accessToken)    -    {0} , email - null , zuid - {2} ,  isSsoUser -  {3} response {4}", new Object[]{outlookService, email, user.getZuid(), isSsoUser, tokens});
                    // Only an error_codes array is inspected; a failure reply without one leaves
                    // the state unchanged, and the method returns false.
                    if (tokens.has("error_codes") && tokens.get("error_codes") instanceof JSONArray) {
                        JSONArray errorArray = tokens.getJSONArray("error_codes");
                        Long errorCode = 0l;
                        String errorDescription = tokens.optString("error_description", "");
                        // Codes are checked in order. The first code from the terminal list
                        // returns at once, while any other code updates details and the stored
                        // flag on each pass, so with codes [X, Y] the final flag follows Y.
                        for (int i = 0; i < errorArray.length(); i++) {
                            errorCode = errorArray.getLong(i);
                            // These codes end the connection. A V2-app row not obtained through
                            // the V1 flow is marked invalid in the database; otherwise the
                            // in-memory tokens are cleared, details records validConnection false,
                            // and the token is deleted.
                            if (errorCode == 70002l || errorCode == 70008l || errorCode == 700082l || errorCode == 65001l || errorCode == 50173l) {
                                GadgetsLogger.setInvalidRequest("microsoft");
                                if (integrationDetails.isV2App() && !tokenFromV1Flow) {
                                    msToken.setValidConnection(false);
                                    databaseAccess.updateMSTokensFromRenewal(msToken, false);
                                } else {
                                    accessToken = null;
                                    refreshToken = null;
                                    details = details == null ? new JSONObject().put("validConnection", false) : details.put("validConnection", false);
                                    deleteToken();
                                }
                                return renewalStatus;
                            }
                            // For a non-SSO user, a token issued for a different client id flips
                            // the oldUser flag in details and leaves validConnection untouched.
                            if (errorCode == 70000l && errorDescription.contains("The token was issued for a different client id") && !isSsoUser) {
                                details.put("oldUser", !details.optBoolean("oldUser"));
                            } else {
                                // validConnection is reset to true for each remaining code and
                                // becomes false only when both the code and the matching phrase in
                                // error_description appear. For example, code 50057 whose
                                // description lacks the disabled-account sentence leaves it true.
                                validConnection = true;
                                if (errorCode == 70000l && (errorDescription.contains("The user must sign in again") || errorDescription.contains("The user must first sign in"))) {
                                    validConnection = false;
                                } else if (errorCode == 500341l && errorDescription.contains("has been deleted")) {
                                    validConnection = false;
                                } else if (errorCode == 50076l && errorDescription.contains("Due to a configuration change made by your administrator")) {
                                    validConnection = false;
                                } else if (errorCode == 50057 && errorDescription.contains("The user account is disabled.")) {
                                    validConnection = false;
                                } else if (errorCode == 700003 && errorDescription.contains("Device object was not found")) {
                                    validConnection = false;
                                } else if (errorCode == 500014 && errorDescription.contains("preventing tokens from being issued")) {
                                    validConnection = false;
                                } else if (errorCode == 50158 && errorDescription.contains("External security challenge not satisfied.")) {
                                    validConnection = false;
                                }
                                details.put("validConnection", validConnection);
                            }
                            GadgetsLogger.setInvalidRequest("microsoft");
                            // The result is saved either on the MSTOKENS row or through
                            // updateDetailsToDb, using the same V2-app test as the terminal case
                            // above.
                            if (integrationDetails.isV2App() && !tokenFromV1Flow) {
                                msToken.setValidConnection(validConnection);
                                databaseAccess.updateMSTokensFromRenewal(msToken, false);
                            } else {
                                updateDetailsToDb(details);
                            }
                        }
                    }
                }
            } else {
                // No reply at all: the tokens are cleared only when the connection was not already
                // valid, so a valid stored row keeps its old tokens in memory.
                GadgetsLogger.LOGGER.log(Level.SEVERE, "Token null");
                GadgetsLogger.setInvalidRequest("microsoft");
                if (!validConnection) {
                    accessToken = null;
                    refreshToken = null;
                }
            }
        }
        return renewalStatus;
    }

    /**
     * Lists the user's linked accounts for zservice and wraps them in a gadgets response. With an
     * accountId parameter only that account is listed, or none if it is unknown; without the
     * parameter every stored row is listed. Any exception leaves job null with code 500, and a
     * missing zservice gives a 400 error body.
     */
    public JSONObject isAuthenticatedNew(String requestUri) {
        JSONObject job = null;
        String responseMode = "error";
        // This local responseCode shadows the field, so listing accounts does not change the
        // status that other methods read.
        int responseCode;
        if (null != zservice) {
            try {
                List<MSTOKENS> userTokens = null;
                String aadId = SecurityUtil.getCurrentRequest().getParameter("accountId");
                if (aadId != null) {
                    MSTOKENS userToken = new MicrosoftDatabaseAccessImpl().getMSTokensByZuid(this.user.getZuid(), zservice, aadId);
                    if (userToken != null) {
                        userTokens = new ArrayList<>();
                        userTokens.add(userToken);
                    }
                } else {
                    userTokens = new MicrosoftDatabaseAccessImpl().getAllMSTokens(this.user.getZuid(), zservice);
                }
                job = new JSONObject();
                JSONArray accounts = new JSONArray();
                if (userTokens != null) {
                    userTokens.forEach(token -> accounts.put(token.toJSON()));
                }
                job.put("accounts", accounts);
                // Any value of includeUserInfo, even an empty one, adds the user block with the
                // SSO flag.
                if (SecurityUtil.getCurrentRequest().getParameter("includeUserInfo") != null) {
                    JSONObject user = new JSONObject();
                    user.put("isSsoUser", isSsoUser);
                    job.put("user", user);
                }
                // The first listed account id is written to a static field, so every caller sees
                // the latest value; it is set to an empty string when no account exists.
                ZDBConstants.dummy_ACCOUNT_ID_SHAREPOINT = accounts.length() > 0 ? accounts.getJSONObject(0).getString("accountId") : "";
                responseCode = 200;
                responseMode = "success";
            } catch (Exception e) {
                responseCode = 500;
                GadgetsLogger.logException(e);
            }
        } else {
            job = GadgetsUtil.createErrorMessage("zservice missing");
            responseCode = 400;
        }
        return GadgetsUtil.getGadgetsResponse(responseMode, responseCode, requestUri, "gadgets", job);
    }

    /**
     * Loads tokens for the request, then runs apiRequest in the plain format and returns the
     * reshaped JSON object as a string rather than a gadgets response.
     */
    public String processRequest(String method, String url, String outlookService, String body, JSONObject headers, String scope) {
        getTokensForAPIRequest(outlookService, method, url, scope);
        return apiRequest(false, method, url, body, headers, null, null, scope).toString();
    }

    /**
     * Batch form of processRequest: it loads tokens under the "outlook" service name, then returns
     * the merged batch result, an array or an error object, as text.
     */
    public String batchRequest(String method, String url, String endPoint, JSONArray itemArray, String scope) throws JSONException {
        getTokensForAPIRequest("outlook", method, url, scope);
        return batchRequest(false, method, url, endPoint, itemArray, scope, null, null).toString();
    }

    /**
     * Writes a GET result straight to the servlet response; when no user is set, the user is first
     * resolved from the zuid request parameter.
     */
    public void printOffice365ResponseInStream(HttpServletRequest request, HttpServletResponse response, String url, String outlookTokenService, String scope) {
        setUserIfrequestFromSchedule(request);
        getTokensForAPIRequest(outlookTokenService, "GET", url, scope);
        printResponseToStream(request, response, url, scope);
    }

    /**
     * Same user and token setup as printOffice365ResponseInStream, but it returns a Response that
     * pipes the remote body instead of writing to the servlet stream.
     */
    public Response printOffice365ResponseInOutputStream(HttpServletRequest request, HttpServletResponse response, String url, String outlookTokenService, String scope) {
        setUserIfrequestFromSchedule(request);
        getTokensForAPIRequest(outlookTokenService, "GET", url, scope);
        return printResponseToOutputStream(request, response, "GET", url, scope);
    }

    /**
     * When authentication fails, it returns the stored error body with responseCode as the HTTP
     * status. Otherwise it hands the transfer to PipeRemoteResponseThroughJersey with the bearer
     * token, and the error handler set below formats upstream error bodies as gadgets error
     * responses.
     */
    private Response printResponseToOutputStream(HttpServletRequest request, HttpServletResponse response, String method, String url, String scope) {
        if (!checkAuthentication(scope)) {
            return Response.status(responseCode).header("Content-Type", "application/json").entity(GadgetsResponse.Builder().setResponseMode("error").setCode(responseCode).setRequestUri(request.getRequestURI()).setResponseType("gadgets").setResponse(this.response)).build();
        } else {
            PipeRemoteResponseThroughJersey download = new PipeRemoteResponseThroughJersey();
            // Scopes other than "files" and "sites" are sent as an attachment named image.jpg, so
            // clients download the body rather than display it.
            if (!scope.equals("files") && !scope.equals("sites")) {
                JSONObject responseHeader = new JSONObject();
                responseHeader.put("Content-Disposition", "attachment; filename=image.jpg;");
                download.setResponseHeaders(responseHeader);
            }
            // Only the Authorization header is set on the upstream request.
            download.setHttpMethod(method).setUrl(url).setRequestHeaders(new JSONObject().put("Authorization", "Bearer " + accessToken));
            download.setErrorHandler((respString, statusCode) -> GadgetsUtil.getGadgetsResponse("error", statusCode, request.getRequestURI(), "gadgets", createSingleJSONObject(respString)).toString());
            return download.pipe();
        }
    }

    /**
     * Same flow as processRequest, but the result is wrapped in a gadgets response with the given
     * requestUri and responseType; the body may be a String, a JSONObject or a byte array.
     */
    public JSONObject processRequestNew(String method, String url, Object body, JSONObject headers, String outlookService, String scope, String requestUri,
            String responseType) {
        getTokensForAPIRequest(outlookService, method, url, scope);
        return apiRequest(true, method, url, body, headers, requestUri, responseType, scope);
    }

    /**
     * Wrapped form of batchRequest; the cast holds because batchRequest returns the gadgets
     * JSONObject whenever gadgetsResponseFormat is true.
     */
    public JSONObject batchRequestNew(String method, String url, String endPoint, JSONArray itemArray, String scope, String requestUri, String responseType)
            {
        getTokensForAPIRequest("outlook", method, url, scope);
        return (JSONObject) batchRequest(true, method, url, endPoint, itemArray, scope, requestUri, responseType);
    }

    /**
     * Sends one authenticated request and normalises the reply. Statuses 400, 401, 403, 404, 405
     * and 500 count as errors and get a default message when the body is empty; every other status
     * counts as success and is reshaped. When authentication fails, no request is sent and the
     * error body from checkAuthentication is returned.
     */
    private JSONObject apiRequest(boolean gadgetsResponseFormat, String method, String url, Object body,
            JSONObject headers, String requestUri, String responseType, String scope) {

        JSONObject responseObject = null;
        String responseStatus = "error";

        if (checkAuthentication(scope)) {
            if (null == headers) {
                headers = new JSONObject();
            }
            // The bearer token replaces any Authorization header the caller supplied.
            headers.put("Authorization", "Bearer " + accessToken);
            if (!headers.has("Accept")) {
                // Count URLs reply in plain text, so they ask for text/plain; for example,
                // .../messages/$count returns a bare number that is wrapped under a count key
                // below.
                if (url.contains("/$count")) {
                    headers.put("Accept", "text/plain");
                } else {
                    headers.put("Accept", "application/json");
                }
            }
            // Write methods always get a JSON Content-Type, replacing the caller's value, even
            // when the body is a byte array.
            if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH")) {
                headers.put("Content-Type", "application/json");
            }
            // A socket timeout inside makeHTTPRequest surfaces as an ExternalServiceException with
            // status 502 instead of returning here.
            makeHTTPRequest(method, url, body, headers, 10, 20);

            // Statuses not in this list, such as 409 or 429, take the success branch below and are
            // reported with status success.
            if (responseCode == 400 || responseCode == 401 || responseCode == 403 || responseCode == 404 || responseCode == 405 || responseCode == 500) {
                responseStatus = "error";
                if (response.isEmpty() && responseCode == 401) {
                    response = GadgetsUtil.createErrorMessage("unauthorized").toString();
                }
                // An empty body for any listed error status becomes a generic Internal Server
                // Error message, so the caller always receives a JSON object.
                if (response == null || response.isEmpty()) {
                    response = GadgetsUtil.createErrorMessage("Internal Server Error").toString();
                }
            } else {
                responseStatus = "success";
                // A 204 is reported as 200, except for managedDevices scopes, which keep 204. The
                // deletion message replaces the body unless the URL contains /workbook and the
                // method is not DELETE.
                if (responseCode == 204 && !scope.contains("managedDevices")) {
                    responseCode = 200;
                    if (!url.contains("/workbook") || method.equals("DELETE")) {
                        response = GadgetsUtil.createSuccessMessage("Deleted Sucessfully").toString();
                    }
                }

                // Newlines are removed from the plain-text count, so "42\n" becomes {"count":"42"}
                // with the number kept as a string.
                if (responseCode == 200 && url.contains("/$count")) {
                    response = createSingleJSONObject("count", response.replace("\n", "")).toString();
                }
                // HTML returned by a GET is not JSON, so it is wrapped under a content key before
                // parsing.
                if (method.equals("GET") && responseCode == 200 && null != responseContentType && responseContentType.contains("text/html")) {
                    response = createSingleJSONObject("content", response).toString();
                }
                // In the plain format, a DELETE that kept 204 and a POST answered with 202 have
                // their body replaced by the status code as text.
                if (!gadgetsResponseFormat && ((method.equals("DELETE") && responseCode == 204) || (method.equals("POST") && responseCode == 202))) {
                    response = String.valueOf(responseCode);
                }
            }
            // The reshaped text is parsed back into a JSON object; text that cannot be parsed
            // yields an empty object.
            responseObject = createSingleJSONObject(response);

        } else {
            responseObject = createSingleJSONObject(response);
        }
        if (gadgetsResponseFormat) {
            // The gadgets wrapper parses response again instead of reusing responseObject; both
            // come from the same text.
            responseObject = GadgetsUtil.getGadgetsResponse(responseStatus, responseCode, requestUri, responseType, createSingleJSONObject(response));
        }
        return responseObject;
    }

    /**
     * Splits itemArray into chunks of 20, sends one batch per chunk and appends each chunk's
     * per-item results to one array. A chunk with status 400 or above makes that chunk's error the
     * result object. After the loop, only the last chunk's status is compared with 400 to decide
     * between the merged array and the error. The result is wrapped in a gadgets response when
     * requested.
     */
    private Object batchRequest(boolean gadgetsResponseFormat, String method, String url, String endPoint, JSONArray itemArray, String scope, String requestUri, String responseType) {

        Object responseObject = null;
        String responseStatus = "error";

        if (checkAuthentication(scope)) {

            JSONArray batchResponse = new JSONArray();
            int itemArrayLength = itemArray.length();
            int start = 0;
            int limit = 20;
            int destn = limit;
            String responseData = "";
            // requestCount is the item count divided by 20, rounded up: 45 items give 2 plus 1 for
            // the remainder, so chunks of 20, 20 and 5. With 0 items no batch is sent, and the
            // empty array is returned if responseCode is below 400.
            int requestCount = itemArrayLength / limit;
            if (itemArrayLength % limit != 0) {
                requestCount = requestCount + 1;
            }
            int a = start;
            try {
                for (int i = start; i < requestCount; i++) {
                    JSONArray newjar = new JSONArray();

                    // a carries the position across chunks while j and destn bound the current
                    // chunk, so the second pass copies indexes 20 to 39.
                    for (int j = a; j < destn && a < itemArrayLength; a++, j++) {
                        newjar.put(itemArray.get(j));
                    }
                    destn = destn + limit;

                    // processBatchRequest sets responseCode as a side effect, and that field
                    // decides success for this chunk.
                    responseData = processBatchRequest(method, url, endPoint, newjar, null);
                    if (responseCode >= 400) {
                        // An error switches responseType to raw for the gadgets wrapper.
                        responseType = "raw";
                        responseStatus = "error";
                        responseObject = createSingleJSONObject(responseData);
                    } else {
                        // A successful chunk reply must be a JSON array string; anything else
                        // throws JSONException, which stops all remaining chunks and ends with a
                        // 500 error.
                        JSONArray resary = new JSONArray(responseData);
                        for (int k = 0; k < resary.length(); k++) {
                            batchResponse.put(resary.get(k));
                        }
                    }
                }

            } catch (JSONException e) {
                GadgetsLogger.LOGGER.log(Level.SEVERE, "Exception in BATCH request", e);
                responseCode = 500;
                responseObject = GadgetsUtil.createErrorMessage("Internal Server Error");
            }

            // Because only the last chunk's status is checked, an earlier failing chunk followed
            // by a successful one still returns the merged array of the successful chunks.
            if (responseCode < 400) {
                responseStatus = "success";
                responseObject = batchResponse;
            }
        } else {
            responseObject = createSingleJSONObject(response);
        }
        if (gadgetsResponseFormat) {
            responseObject = GadgetsUtil.getGadgetsResponse(responseStatus, responseCode, requestUri, responseType, responseObject);
        }
        return responseObject;
    }

    /**
     * Builds {key: value}; if put fails, the error is logged and an empty object is returned.
     */
    private JSONObject createSingleJSONObject(String key, Object value) {
        JSONObject job = new JSONObject();
        try {
            job.put(key, value);
        } catch (JSONException e) {
            GadgetsLogger.LOGGER.log(Level.SEVERE, null, e);
        }
        return job;
    }

    /**
     * Parses text as a JSON object and, on failure, retries after dropping every character before
     * the first '{', so "prefix{\"a\":1}" parses to {"a":1}. Text with no parsable object is
     * logged and yields an empty object, so the result is never null.
     */
    private JSONObject createSingleJSONObject(String jsonObject) {
        JSONObject job;
        try {
            job = new JSONObject(jsonObject);
        } catch (JSONException e) {
            // Skip any leading text before the JSON body and retry
            if (!jsonObject.isEmpty()) {
                while (!jsonObject.isEmpty() && jsonObject.charAt(0) != '{') {
                    if (!jsonObject.isEmpty()) {
                        jsonObject = jsonObject.substring(1);
                    }
                }
            }
            try {
                job = new JSONObject(jsonObject);
            } catch (JSONException e1) {
                GadgetsLogger.logInfo("--- Improper response from Microsoft---- " + jsonObject);
                GadgetsLogger.LOGGER.log(Level.SEVERE, null, e1);
                job = new JSONObject();
            }
        }
        return job;
    }

    /**
     * Writes a GET reply from the URL to the servlet output in 4096-byte blocks. Scopes other than
     * "files" are sent as an image attachment; the "files" scope copies the upstream content type,
     * length and disposition. On an IOException it reads the upstream error stream and writes a
     * gadgets error JSON with the upstream status. Failed authentication writes the stored error
     * instead.
     */
    private void printResponseToStream(HttpServletRequest request, HttpServletResponse response, String url, String scope) {

        InputStream is = null;
        BufferedOutputStream outs = null;

        if (checkAuthentication(scope)) {
            HttpClient hc = null;
            try {
                hc = new HttpClient(url, 10, 20);
                hc.setHeader("Authorization", "Bearer " + accessToken);
                is = hc.get();
                outs = new BufferedOutputStream(response.getOutputStream());
                if (!scope.equals("files")) {
                    response.setCharacterEncoding("UTF-8");
                    response.setContentType("image/jpg");
                    response.setHeader("Content-Disposition", "attachment; filename=image.jpg;");
                } else {
                    JSONObject hf = hc.getHeaderField();
                    // Content-Type and Content-Length must be present in the upstream header
                    // fields for the "files" scope; getString throws when either is absent, and
                    // the generic catch below only logs it.
                    String contentType = hf.getString("Content-Type");
                    if (hf.has("Content-Disposition")) {
                        String contentDisposition = hf.getString("Content-Disposition");
                        response.setHeader("Content-Disposition", contentDisposition);
                    }
                    String contentLength = hf.getString("Content-Length");
                    response.setContentType(contentType);
                    response.setHeader("Content-Length", contentLength);
                }
                // All headers are set before the copy loop, because the servlet response commits
                // its headers once body bytes are flushed.
                response.setHeader("X-Download-Options", "noopen");
                byte[] buffer = new byte[4096];
                int len;
                // The copy stops when a read returns 0 or -1.
                while ((len = is.read(buffer)) > 0) {
                    outs.write(buffer, 0, len);
                }
            } catch (IOException e) {
                GadgetsLogger.LOGGER.log(Level.SEVERE, "IOException getUserPhoto $$$$", e);
                InputStream eis = null;
                try {
                    // In this block the bare name response is the servlet response parameter, so
                    // the string field is reached through this.response; the upstream status
                    // becomes the servlet status.
                    eis = hc.getErrorStream();
                    StringBuilder buf = new StringBuilder();
                    BufferedReader input = new BufferedReader(new InputStreamReader(eis, "UTF-8"));
                    String line;
                    while ((line = input.readLine()) != null) {
                        buf.append(line);
                        buf.append("\n");
                    }
                    this.response = buf.toString();
                    responseCode = hc.getResponseCode();
                    if (eis != null) {
                        eis.close();
                    }
                    response.setCharacterEncoding("UTF-8");
                    response.setContentType("application/json");
                    response.setStatus(responseCode);
                    response.getWriter().print(GadgetsUtil.getGadgetsResponse("error", responseCode, request.getRequestURI(), "gadgets", createSingleJSONObject(this.response)));
                } catch (IOException ex) {
                    GadgetsLogger.LOGGER.log(Level.SEVERE, null, ex);
                }
            } catch (Exception e) {
                GadgetsLogger.LOGGER.log(Level.SEVERE, "Exception getUserPhoto $$$$", e);
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (outs != null) {
                        outs.close();
                    }
                } catch (IOException e) {
                    GadgetsLogger.LOGGER.log(Level.SEVERE, null, e);
                }
            }
        } else {
            try {
                response.setCharacterEncoding("UTF-8");
                response.setContentType("application/json");
                response.setStatus(responseCode);
                response.getWriter().print(GadgetsUtil.getGadgetsResponse("error", responseCode, request.getRequestURI(), "gadgets", createSingleJSONObject(this.response)));
            } catch (IOException e) {
                GadgetsLogger.LOGGER.log(Level.SEVERE, null, e);
            }
        }
    }

    /**
     * Sends one HTTP request and stores the body in response and the status in responseCode; on
     * success it also stores the content type in responseContentType. response is reset first, so
     * a failure that yields no body leaves it empty. On an IOException the error stream supplies
     * the body and status; a socket timeout is rethrown as a 502 ExternalServiceException; any
     * other exception sets status 500.
     */
    private void makeHTTPRequest(String httpMode, String url, Object body, JSONObject headers, int connectionTimeout, int readTimeout) {
        // Outlook REST URLs are logged and refused with SER4041 for every zservice except the one
        // value allowed here.
        if (null != url && url.contains("https://outlook.office.com")) {
            GadgetsLogger.setOutlookAPICallToLogs();
            if (!"zcrm".equals(zservice)) {
                throw new GadgetsServerException(GadgetsServerException.GadgetsErrorCode.SER4041);
            }
        }
        HttpClient hc = null;
        InputStream is = null;
        BufferedReader input = null;
        String line = null;
        response = "";
        try {
            hc = new HttpClient(url, connectionTimeout, readTimeout);

            // Every entry in the headers JSON is copied to the client before the method is chosen.
            if (null != headers) {
                for (Iterator<String> iterator = headers.keys(); iterator.hasNext();) {
                    String key = iterator.next();
                    hc.setHeader(key, headers.getString(key));
                }
            }
            if (httpMode.equals("GET")) {
                is = hc.get();
            } else {
                // Non-GET methods share one send path: the do* call selects the verb, the body is
                // attached, and post() returns the reply stream.
                if (httpMode.equals("POST")) {
                    hc.doPost();
                }
                if (httpMode.equals("PUT")) {
                    hc.doPut();
                }
                if (httpMode.equals("PATCH")) {
                    hc.doPatch();
                }
                if (httpMode.equals("DELETE")) {
                    hc.doDelete();
                }
                if (body != null) {
                    // Strings and JSON objects are sent as text and byte arrays as raw bytes; a
                    // body of any other type is not attached.
                    if (body instanceof String || body instanceof JSONObject) {
                        hc.setRequestBody(body.toString());
                    } else if (body instanceof byte[]) {
                        hc.setRequestBody((byte[]) body);
                    }
                }
                is = hc.post();
            }
            StringBuilder buf = new StringBuilder();
            input = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            // Lines are joined with \n, so CRLF endings become LF and a non-empty body always ends
            // with a newline.
            while ((line = input.readLine()) != null) {
                buf.append(line);
                buf.append("\n");
            }
            response = buf.toString();
            responseCode = hc.getResponseCode();
            responseContentType = hc.getContentType();
            is.close();
            input.close();
        } catch (SocketTimeoutException e) {
            GadgetsLogger.logException(e);
            throw new ExternalServiceException(502, GadgetsUtil.createErrorMessage("SocketTimeout"));
        } catch (IOException e) {
            GadgetsLogger.LOGGER.log(Level.SEVERE, "IO exception -- ", e);
            InputStream eis = null;
            try {
                // The upstream error body and status replace the defaults; if the error stream
                // cannot be read, response stays empty and responseCode keeps its earlier value.
                eis = hc.getErrorStream();
                input = new BufferedReader(new InputStreamReader(eis, "UTF-8"));
                StringBuilder buf = new StringBuilder();
                while ((line = input.readLine()) != null) {
                    buf.append(line);
                    buf.append("\n");
                }
                response = buf.toString();
                responseCode = hc.getResponseCode();
                GadgetsLogger.LOGGER.log(Level.INFO, "Response -> " + response + " Code -> " + responseCode);
                eis.close();
                input.close();
            } catch (Exception ex) {
                GadgetsLogger.LOGGER.log(Level.SEVERE, null, ex);
            }
        } catch (Exception e) {
            // Other failures keep the empty body and force status 500, which apiRequest then turns
            // into an Internal Server Error message.
            GadgetsLogger.LOGGER.log(Level.SEVERE, null, e);
            responseCode = 500;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                GadgetsLogger.LOGGER.log(Level.SEVERE, null, e);
            }
        }
    }

    /**
     * Builds and sends one batch POST for a chunk and returns its per-item results as a JSON array
     * string. URLs containing "outlook" get a multipart body, and all others a Graph JSON batch
     * body. The reply is then split by convertBatchResponsetoArray for the same service, with
     * timeouts of 20 and 60.
     */
    private String processBatchRequest(String method, String url, String endPoint, JSONArray jsonData, JSONObject headers) {

        String service = "graph";
        if (url.contains("outlook")) {
            service = "outlook";
        }
        if (jsonData != null && !"".equals(jsonData)) {
            String requestBody = null;
            if (headers == null) {
                headers = new JSONObject();
            }
            headers.put("Authorization", "Bearer " + accessToken);
            if (service.equals("outlook")) {
                // The boundary named in Content-Type must match the boundary markers that
                // requestBodyforBatch writes into the body.
                headers.put("Host", "outlook.office.com");
                headers.put("Content-Type", "multipart/mixed; boundary=batch_ZohoGadgets");
                headers.put("Accept", "multipart/mixed");
                headers.put("Prefer", "odata.continue-on-error");

                try {
                    requestBody = requestBodyforBatch(method, endPoint, jsonData);
                } catch (JSONException e) {
                    GadgetsLogger.LOGGER.log(Level.SEVERE, null, e);
                }
            } else {
                headers.put("Content-Type", "application/json");
                try {
                    requestBody = requestBodyforGraphBatch(method, endPoint, jsonData);
                } catch (JSONException e) {
                    GadgetsLogger.LOGGER.log(Level.SEVERE, null, e);
                }
            }
            // If body building failed, no request is sent and an error message becomes the
            // response, which convertBatchResponsetoArray returns unchanged for either service.
            if (requestBody != null) {
                makeHTTPRequest("POST", url, requestBody, headers, 20, 60);
            } else {
                response = GadgetsUtil.createErrorMessage("JSONArray Empty").toString();
            }
        }
        return convertBatchResponsetoArray(service, response);
    }

    /**
     * The below request is based on ITEM_IDS
     *
     */
    private String requestBodyforBatch(String method, String endPoint, JSONArray jsonData) throws JSONException {

        // Builds a multipart batch body with one part per item. GET appends the item to endPoint,
        // PATCH and DELETE take the id from the item's id field, and POST uses endPoint as it is;
        // POST and PATCH parts carry the item JSON as their body. For GET with ids [a, b], the
        // body holds parts for endPoint/a and endPoint/b, followed by the closing boundary.
        String batchBody = "";
        String body = "";
        String requestHeader = "--batch_ZohoGadgets\n"
                + "Content-Type: application/http \n"
                + "Content-Transfer-Encoding: binary\n\n";

        String requestEndpoint = "";
        String requestBody = "Content-Type: application/json;odata=verbose\n\n";
        String requestEnd = "\n\n";
        for (int i = 0; i < jsonData.length(); i++) {

            switch (method) {
                case "GET":
                    requestEndpoint = method + " " + endPoint + "/" + jsonData.getString(i) + " HTTP/1.1\n";
                    break;
                case "POST":
                    requestEndpoint = method + " " + endPoint + " HTTP/1.1\n";
                    break;
                case "PATCH":
                    // remove takes the id out of the item so it is not repeated in the PATCH body;
                    // this also changes the item inside the caller's array.
                    requestEndpoint = method + " " + endPoint + "/" + jsonData.getJSONObject(i).remove("id").toString() + " HTTP/1.1\n";
                    break;
                case "DELETE":
                    requestEndpoint = method + " " + endPoint + "/" + jsonData.getJSONObject(i).remove("id").toString() + " HTTP/1.1\n";
                    break;
            }
            if (!method.equals("GET") && !method.equals("DELETE")) {
                body = jsonData.getJSONObject(i).toString();
                // When expand is "extension", each POST or PATCH body gains a single-value
                // extended property whose name ends with zservice and whose value is zservice.
                if (expand != null && expand.equals("extension")) {
                    JSONObject jo = jsonData.getJSONObject(i);
                    JSONObject exop = new JSONObject();
                    JSONArray exar = new JSONArray();
                    exop.put("PropertyId", "String {66f5a359-4659-4830-9070-00040ec6ac6e} Name " + zservice);
                    exop.put("Value", zservice);
                    exar.put(exop);
                    body = jo.put("SingleValueExtendedProperties", exar).toString();
                }
            }

            batchBody += requestHeader + requestEndpoint + requestBody;
            batchBody += (method.equals("POST") || method.equals("PATCH")) ? body + requestEnd : requestEnd;
        }
        // The closing boundary is appended only for GET and DELETE; POST and PATCH bodies end
        // after the last part.
        if (method.equals("GET") || method.equals("DELETE")) {
            batchBody += "--batch_ZohoGadgets--";
        }
        return batchBody;
    }

    /**
     * The below request is based on ITEM IDS
     *
     */
    private String requestBodyforGraphBatch(String method, String endpoint, JSONArray jData) {
        // Each item becomes a request numbered from 1 with url endpoint/item, so items [x, y] with
        // GET produce ids 1 and 2 for endpoint/x and endpoint/y; items are used as text, which
        // suits lists of ids.
        JSONArray requests = new JSONArray();
        for (int i = 0; i < jData.length(); i++) {
            JSONObject api = new JSONObject();
            api.put("id", i + 1);
            api.put("method", method);
            api.put("url", endpoint + "/" + jData.get(i));
            requests.put(api);
        }
        return new JSONObject().put("requests", requests).toString();
    }

    /**
     * walk through the response and extract the needed information and store in
     * an Array
     */
    private String convertBatchResponsetoArray(String service, String responseDatas) {

        // For the multipart service, the reply is split on batchresponse boundaries, and the fifth
        // line of each part must be its status line; characters 9 to 11 hold the code, so
        // "HTTP/1.1 201 Created" gives 201. The JSON body is taken from a fixed line per code:
        // index 10 for 201, 9 for 200, and 8 for 404 and 400. A 204 becomes a deletion message.
        JSONArray responseArray = new JSONArray();
        if (service.equals("outlook")) {
            if (responseDatas.contains("--batchresponse")) {
                String[] allResponses = responseDatas.split("--batchresponse([a-z0-9_-]+)");
                for (String singleResponse : allResponses) {
                    if (singleResponse.contains("HTTP")) {
                        String[] responseLine = singleResponse.split("\\r?\\n");
                        if (responseLine.length > 4) {
                            String currentCode = responseLine[4];
                            currentCode = currentCode.substring(9, 12);
                            JSONObject jb;
                            if (currentCode.equals("204")) {
                                jb = createSingleJSONObject("message", "Deleted successfully");
                            } else if (currentCode.equals("201") || currentCode.equals("200") || currentCode.equals("404") || currentCode.equals("400")) {
                                String actualLine = "";
                                if (currentCode.equals("201")) {
                                    actualLine = responseLine[10];
                                } else if (currentCode.equals("200")) {
                                    actualLine = responseLine[9];
                                } else if (currentCode.equals("404") || currentCode.equals("400")) {
                                    actualLine = responseLine[8];
                                }
                                jb = createSingleJSONObject(actualLine);
                            } else {
                                // Any other status yields an empty object, so the array still gets
                                // one entry for that part.
                                jb = new JSONObject();
                            }
                            responseArray.put(jb);
                        }
                    }
                }
                // Keys in the multipart results are then rewritten to start with a lower-case
                // letter by batchResponseChanges.
                return batchResponseChanges(responseArray).toString();
            }
        } else {
            // Graph replies contribute the body of each entry under responses; entries without a
            // body are skipped.
            if (!responseDatas.isEmpty()) {
                JSONObject responseData = new JSONObject(responseDatas);
                if (responseData.has("responses")) {
                    JSONArray responses = responseData.getJSONArray("responses");
                    for (int i = 0; i < responses.length(); i++) {
                        JSONObject temp = responses.optJSONObject(i);
                        if (temp.has("body")) {
                            temp = (JSONObject) temp.get("body");
                            // For one zservice value, each contact body is reshaped. The three
                            // address objects become a postalAddresses array typed by the key
                            // minus "Address", so homeAddress gives type home. The two phone
                            // arrays and mobilePhone become a phones array typed Business, Home
                            // and Mobile.
                            if (zservice.equals("zohosupport")) {
                                String[] portalAddKeys = new String[]{"businessAddress", "homeAddress", "otherAddress"};
                                String[] phonesKeys = new String[]{"businessPhones", "homePhones"};
                                JSONArray portalAddress = new JSONArray();
                                JSONArray phones = new JSONArray();
                                for (int j = 0; j < portalAddKeys.length; j++) {
                                    JSONObject address = temp.optJSONObject(portalAddKeys[j]);
                                    JSONObject tempAdd = new JSONObject();
                                    tempAdd.put("type", portalAddKeys[j].substring(0, portalAddKeys[j].length() - 7));
                                    // This reshaping requires every address key to hold an object
                                    // and every phone key to hold an array, since both are read
                                    // without a fallback.
                                    Iterator<String> keys = address.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        tempAdd.put(key, address.get(key));
                                    }

                                    portalAddress.put(tempAdd);
                                    temp.remove(portalAddKeys[j]);
                                }
                                temp.put("postalAddresses", portalAddress);
                                for (int j = 0; j < phonesKeys.length; j++) {
                                    JSONArray phoneNumbers = temp.optJSONArray(phonesKeys[j]);
                                    for (int k = 0; k < phoneNumbers.length(); k++) {
                                        phones.put(new JSONObject().put("type", GadgetsUtil.capitalizeFirstLetter(phonesKeys[j].substring(0, phonesKeys[j].length() - 6))).put("number", phoneNumbers.get(k)));
                                    }
                                    temp.remove(phonesKeys[j]);
                                }
                                phones.put(new JSONObject().put("type", "Mobile").put("number", temp.get("mobilePhone")));
                                temp.remove("mobilePhone");
                                temp.put("phones", phones);
                            }
                            responseArray.put(temp);
                        }
                    }
                    return responseArray.toString();
                }
            }
        }
        // Replies that match neither format, such as an empty Graph reply, a Graph reply without a
        // responses key, or multipart text without a batchresponse marker, are returned unchanged.
        return responseDatas;
    }

    /**
     * Manipulates the JSONArray and returns the resultant JSONArray
     */
    private JSONArray batchResponseChanges(JSONArray ja) {
        // Applies jsonObjectKeychanges to each element; if any element is not an object, such as a
        // string, the original array is returned unchanged.
        JSONArray res_ja = new JSONArray();

        try {
            for (int i = 0; i < ja.length(); i++) {
                res_ja.put(jsonObjectKeychanges(ja.getJSONObject(i)));
            }
        } catch (JSONException je) {
            return ja;
        }

        return res_ja;
    }

    /**
     * Manipulates the JSONObject and returns the resultant JSONObject
     */
    public JSONObject jsonObjectKeychanges(JSONObject jb) {
        // Copies the object with the first letter of each key lower-cased, recursing into nested
        // objects and into non-empty arrays. For example,
        // {"Subject":"x","From":{"EmailAddress":{}}} becomes
        // {"subject":"x","from":{"emailAddress":{}}}. Any JSONException returns the original
        // object unchanged.
        JSONObject res_jb = new JSONObject();
        Iterator<String> keys = jb.keys();
        while (keys.hasNext()) {
            String key = keys.next();

            try {
                JSONArray ja;
                if ((ja = jb.optJSONArray(key)) == null) {

                    if (jb.optJSONObject(key) == null) {

                        if (jb.get(key) == JSONObject.NULL) {
                            res_jb.put(upperToLower(key), JSONObject.NULL);
                        } else {
                            res_jb.put(upperToLower(key), jb.get(key));
                        }
                    } else {
                        res_jb.put(upperToLower(key), jsonObjectKeychanges(jb.getJSONObject(key)));
                    }
                } else {
                    ja = jb.getJSONArray(key);
                    if (ja.length() != 0) {
                        res_jb.put(upperToLower(key), batchResponseChanges(ja));
                    } else {
                        res_jb.put(upperToLower(key), ja);
                    }
                }
            } catch (JSONException je) {
                return jb;
            }

        }
        return res_jb;
    }

    /**
     * Convert the first letter of each key from UPPERCASE to lowerCase
     */
    private String upperToLower(String key) {
        // Only the first character changes, so "ItemId" becomes "itemId" and an already lower-case
        // key stays the same.
        return key.substring(0, 1).toLowerCase() + key.substring(1);
    }

    /**
     * Returns Current User Photo
     *
     * @return photo user
     */
    public String getCurrentUserPhoto() {
        // Fetches the signed-in user's photo from Graph and returns it with a JPEG base64 data-URI
        // prefix. It returns null when authentication fails, when the photo call returns null, or
        // when any exception is raised.
        String photo = null;
        try {
            setOutlookService("graph");
            String url = "https://graph.microsoft.com/v1.0/me/photo/$value";
            // outlookService has just been set to "graph", so the tokens load for that service.
            getTokensForAPIRequest(outlookService, "GET", url, "users");
            if (checkAuthentication("users")) {
                photo = makeRequestWithAccessToken(url, accessToken);
                if (photo != null) {
                    photo = "data:image/jpg;base64, " + photo;
                }
            }
        } catch (Exception e) {
            GadgetsLogger.logException(e);
        }
        return photo;
    }
    
    /**
     * Removes the stored token rows for aadId and, for backward-compatible integrations, also the
     * older non-SSO rows. Success sets responseCode to 204 and returns null; if nothing was
     * removed, it returns a 400 gadgets error.
     */
    public JSONObject removeMappedAccount(String aadId) {
        boolean removed = new MicrosoftDatabaseAccessImpl().removeMSTokens(user.getZuid(), zservice, aadId);
        if (integrationDetails != null && integrationDetails.isBackwardCompatible()) {
            // The database call comes first in the || expression, so it runs even when removed is
            // already true.
            removed = databaseAccess.removeOffice365TokenNONSSObyAadId(user.getZuid(), zservice, aadId) || removed;
        }
        if (removed) {
            responseCode = 204;
            return null;
        }
        responseCode = 400;
        return GadgetsUtil.getGadgetsResponse("error", responseCode, SecurityUtil.getCurrentRequest().getRequestURI(), "gadgets", GadgetsUtil.createErrorMessage("Account doesn't exist"));
    }

    /**
     * When no user is set, loads the user named by the zuid request parameter; a non-numeric zuid
     * or a failed lookup is reported as SCH_USER_INFO_NOTPRESENT.
     */
    private void setUserIfrequestFromSchedule(HttpServletRequest request) {
        if (user == null && (request != null && !request.getParameter("zuid").isEmpty())) {
            try {
                user = ZDBZIDUtil.getIamUser(Long.parseLong(request.getParameter("zuid")));
            } catch (Exception e) {
                Logger.getLogger(Office365ApiCallUtils.class.getName()).log(Level.SEVERE, "Error occured while fetch user -- user id {0}", request.getParameter("zuid"));
                throw new ZDBException(ZDBCommonErrorCodes.SCH_USER_INFO_NOTPRESENT);
            }
        }
    }
}
