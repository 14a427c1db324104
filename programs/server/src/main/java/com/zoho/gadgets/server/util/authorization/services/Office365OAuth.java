/*
 * Supplies the Microsoft-specific parts of an OAuth flow driven by the base handler: the authorize
 * endpoint, client credentials, scopes, extra query parameters, the code-to-token exchange, token
 * handling and the success or error pages. The methods share two objects: an Office365Utils helper
 * that carries per-request settings such as tenant type, identity platform, requested scopes and
 * the integration, and the MSIntegrationDetails loaded for the request's zservice.
 * verifyRequiredParams writes the tenant type, identity platform, zservice and integration into
 * the helper. getOAuthAuthorizeEndpoint and getV2Scopes-based scope building then read those
 * settings, so they depend on that call having run first.
 */
package com.zoho.gadgets.server.util.authorization.services;

import com.adventnet.zc.server.util.ServiceUtil;
import com.zoho.ear.common.util.EARException;
import com.zoho.gadgets.server.util.logger.GadgetsLogger;
import com.zoho.gadgets.server.util.microsoft.Office365LoginUtils;
import com.zoho.gadgets.server.util.microsoft.Office365Utils;
import com.zoho.gadgets.server.util.microsoft.model.MSIntegrationDetails;
import com.zoho.integrations.server.util.DCUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class Office365OAuth extends GadgetsOAuthHandlerImpl {

    /**
     * Per-request helper whose settings are written by verifyRequiredParams and getTokensUsingCode
     * and read by the endpoint, scope and page builders.
     */
    Office365Utils office365Utils = new Office365Utils();

    /**
     * Assigned only when the request carried a zservice; the methods below that read it assume it
     * was set.
     */
    MSIntegrationDetails integrationDetails;

    public Office365OAuth(HttpServletRequest request) {
        super(request);
        if (zservice != null) {
            integrationDetails = MSIntegrationDetails.getInstance(zservice);
            office365Utils.setIntegrationDetails(integrationDetails);
        }
    }

    public boolean isSsoUserInAppServer() {
        return office365Utils.isSsoUser();
    }

    public boolean showMultipleAccountsScreen() {
        String isMultipleAuthorizationString = request.getParameter("multipleAccounts");
        // The screen is shown only when multipleAccounts is exactly "true" and either the
        // integration allows linking several accounts or the user is not SSO. An SSO user
        // therefore sees it only when multiple linking is enabled.
        return ((isMultipleAuthorizationString != null && "true".equals(isMultipleAuthorizationString)) && (integrationDetails.canLinkMultipleAccount() || !office365Utils.isSsoUser()));
    }

    @Override
    public String getOAuthAuthorizeEndpoint() {
        // Credentials are loaded into the helper before the endpoint is chosen. SSO users of a
        // non-v2 app get the v1 URL. Otherwise the tenant type set in verifyRequiredParams selects
        // the organisations or personal-accounts v2 URL, and "common" falls through to the general
        // v2 URL.
        office365Utils.getClientCredentials();
        if (office365Utils.isSsoUser() && !integrationDetails.isV2App()) {
            return office365Utils.getIdentityPlatform().getV1AuthorizeUrl();
        }
        if (office365Utils.getUrlTenantType().equals("workAccounts")) {
            return office365Utils.getIdentityPlatform().getV2AuthorizeUrlForOrgs();
        }
        if (office365Utils.getUrlTenantType().equals("personalAccounts")) {
            return office365Utils.getIdentityPlatform().getV2AuthorizeUrlForPersonalAccounts();
        }
        return office365Utils.getIdentityPlatform().getV2AuthorizeUrl();
    }

    @Override
    public String getClientId() {
        return office365Utils.getClientId();
    }

    @Override
    public String getClientSecret() {
        return office365Utils.getClientSecret();
    }

    /**
     * Scope source precedence: delegatedScopes used as given, else authScopes converted to Graph
     * scopes, else the integration's SSO or non-SSO defaults. The backward-compatible scope is
     * appended when migration deletion or backward compatibility is on, then the list is cleaned
     * below.
     */
    private String getV2Scopes() {
        String scopes = request.getParameter("delegatedScopes");
        if (scopes == null) {
            if (request.getParameter("authScopes") != null) {
                scopes = office365Utils.convertToOffice365Scope(request.getParameter("authScopes"), "graph", false); //No I18N
            } else if (office365Utils.isSsoUser()) {
                scopes = integrationDetails.getDefaultScopes();
            } else {
                scopes = integrationDetails.getDefaultScopeNonSSO();
            }
        }
        if (scopes != null && (integrationDetails.deleteMigratedAccount() || integrationDetails.isBackwardCompatible())) {
            scopes += " " + office365Utils.getBackwardCompatibleScope();
        }

        if (scopes != null) {
            // Identity scopes are dropped, and a scope already present in the accumulated string
            // followed by a space is skipped. Example: "Mail.Read User.Read Mail.Read openid"
            // becomes "Mail.Read ", because User.Read and openid are filtered out and the second
            // Mail.Read matches "Mail.Read ".
            String[] scopeArr = scopes.split(" ");
            scopes = "";
            for (String scope : scopeArr) {
                if (!scope.equals("User.Read")
                        && !scope.equals("offline_access")
                        && !scope.equals("profile")
                        && !scope.equals("email")
                        && !scope.equals("openid")
                        && !scopes.contains(scope + " ")) {
                    scopes += scope.trim() + " ";
                }
            }
        }
        // User.Read and offline_access, removed above, are re-added once at the end. Example:
        // "Mail.Read" becomes "Mail.Read User.Read offline_access". With excludeOfflineScope
        // present neither is added, and profile, email and openid never come back in either case.
        return scopes.trim() + (request.getParameter("excludeOfflineScope") != null ? "" : " User.Read offline_access"); //No I18N
    }

    @Override
    public String getOAuthScope() {
        // v2 apps get the cleaned scope list. For v1, SSO users send no scope (null) unless this
        // is a Teams bot authorization, and everyone else gets the helper's Office scope.
        if (integrationDetails.isV2App()) {
            return getV2Scopes();
        }
        if (office365Utils.isSsoUser() && !office365Utils.isTeamsBotAuthorization()) {
            return null;
        }
        return office365Utils.getOfficeScopeForAuthorization();
    }

    @Override
    public String getOAuthState() {
        JSONObject stateObject = new JSONObject();
        stateObject.put("zservice", zservice);          //No I18N
        stateObject.put("serUrl", serUrl);          //No I18N
        stateObject.put("tenant", office365Utils.getUrlTenantType());          //No I18N
        stateObject.put("msIdentityPlatform", office365Utils.getIdentityPlatform().name());          //No I18N
        stateObject.put("integration", office365Utils.getMicrosoftIntegration());          //No I18N
        if (integrationDetails.isV2App()) {
            stateObject.put("scope", getV2Scopes());     // No I18N         
        } else if (!office365Utils.isSsoUser()) {
            stateObject.put("scope", office365Utils.getRequestedScopes());         //No I18N
        }
        return "";
    }


    @Override
    public String getAdditionalParamsAsQueryString() {
        // Assembles the query string from login_hint and prompt, returning null when nothing
        // applies. With no explicit prompt, SSO users who need re-prompting get prompt=consent.
        // Example: login_hint=x for such a user yields "login_hint=x&prompt=consent".
        // select_account is added only if nothing else was set, so any login_hint suppresses it.
        String additionalParam = null;
        if (request.getParameter("login_hint") != null) { //No I18N
            additionalParam = "login_hint=" + request.getParameter("login_hint");          //No I18N
        }
        if (request.getParameter("prompt") != null) { //No i18N
            if (additionalParam != null) {
                additionalParam += "&prompt=" + request.getParameter("prompt");          //No I18N
            } else {
                additionalParam = "prompt=" + request.getParameter("prompt");          //No I18N
            }
        } else {
            if (office365Utils.isSsoUser() && office365Utils.requirePrompt()) {
                if (additionalParam != null) {
                    additionalParam += "&prompt=consent";          //No I18N
                } else {
                    additionalParam = "prompt=consent";          //No I18N
                }
            }
            if (additionalParam == null && (integrationDetails.canLinkMultipleAccount() || !office365Utils.isSsoUser())) {
                additionalParam = "prompt=select_account";              //No I18N     
            }
        }
        return additionalParam;
    }

    @Override
    public boolean verifyRequiredParams() {
        // A requested tenant is honoured only for v2 apps, otherwise "common" is used. SSO users
        // of integrations that force work accounts are always switched to workAccounts, overriding
        // both.
        String tenant = request.getParameter("tenant"); //No I18N
        if (tenant == null || !(integrationDetails.isV2App())) {
            tenant = "common";
        }
        if (office365Utils.isSsoUser() && integrationDetails.isForceWorkAccountForSSO()) {
            tenant = "workAccounts";
        }
        office365Utils.setUrlTenantType(tenant).setIdentityPlatform(request.getParameter("msIdentityPlatform"));          //No I18N

        String authScopes = request.getParameter("authScopes");          //No I18N
        office365Utils.setZservice(zservice);
        boolean isValidSerUrl = ServiceUtil.isValidUrl(serUrl);
        String commonAuth = request.getParameter("commonAuth");          //No I18N
        // The integration from commonAuth is recorded only when serUrl is a valid URL.
        if (isValidSerUrl && commonAuth != null) {
            office365Utils.setMicrosoftIntegration(commonAuth);
        }

        if (!(office365Utils.isSsoUser()) && !(integrationDetails.isV2App())) {
            // Runs only for non-SSO users of non-v2 apps, before the scope checks below.
            office365Utils.getTokensForScopeCheckinNonSSO();
        }

        boolean scopeCondition = false;
        if (integrationDetails.isV2App()) {
            // For v2 the check passes on delegatedScopes, or when default scopes exist and either
            // authScopes is absent or the helper accepts it. Short-circuiting means
            // setRequestedScopesForAuthorization, which stores the scopes, runs only when
            // authScopes is present and no delegatedScopes were sent.
            scopeCondition = request.getParameter("delegatedScopes") != null || (integrationDetails.getDefaultScopes() != null && (authScopes == null || office365Utils.setRequestedScopesForAuthorization(authScopes)));          //No I18N
        } else {
            // For v1, SSO users pass without scopes, and others need authScopes the helper
            // accepts.
            scopeCondition = (authScopes != null && office365Utils.setRequestedScopesForAuthorization(authScopes)) || office365Utils.isSsoUser();
        }
        // All three must hold; a missing zservice fails here even if the scope check passed.
        return (zservice != null && ServiceUtil.isValidUrl(serUrl) && scopeCondition);
    }

    @Override
    public boolean verifyState(String state) {
        return false;
    }

    @Override
    public JSONObject getTokensUsingCode(String code) {
        JSONObject returnData = null;
        String scopes = request.getParameter("scope");         //No I18N
        // The helper's requested scopes are fixed to this list, while the scope request parameter,
        // converted to Graph form, is what accompanies the code in the token request.
        office365Utils.setRequestedScopes("Sites.Read.All,User.Read,offline_access");         //No I18N
        office365Utils.getClientCredentials();
        office365Utils.setRedirectUrl(request);
        JSONObject graphTokenResponse = office365Utils.getTokenFromMicrosoft(true, code, "graph", office365Utils.convertToOffice365Scope(scopes, "graph", true)); //No I18N
        // On success only the Graph access token and refresh token are kept, under the keys graph
        // and refreshToken. Any other response, including null, is returned unchanged.
        if (graphTokenResponse != null && graphTokenResponse.has("access_token")) {          //No I18N
            String refreshToken = graphTokenResponse.optString("refresh_token");          //No I18N
            String graphAccessToken = graphTokenResponse.optString("access_token");          //No I18N
            JSONObject tokenCollection = new JSONObject();
            tokenCollection.put("graph", graphAccessToken);
            tokenCollection.put("refreshToken", refreshToken);
            return tokenCollection;
        }
        returnData = graphTokenResponse;
        return returnData;
    }

    private void checkCommonAuthAndSetGadgetsState(String url, String microsoftIntegration) {
        if (microsoftIntegration != null) {
            HashMap<String, String> paramMap = office365Utils.parseParamsFromRedirectUri(url);
            String gadgetsState = null;
            if (paramMap != null && paramMap.containsKey("gadgetsState")) {          //No I18N
                gadgetsState = paramMap.get("gadgetsState");          //No I18N
            }
            office365Utils.setMicrosoftIntegration(microsoftIntegration).setGadgetsState(gadgetsState);
        }
    }

    @Override
    public boolean tokenOperations(JSONObject tokens) throws EARException {
        // The helper stores or processes the tokens, and its boolean result is passed straight
        // back to the base flow.
        return office365Utils.handleTokens(tokens);
    }

    public String getmail() {
        return office365Utils.getUserEmail();
    }

    private void appendIdToRedirectUrl() {
        try {
            serUrl = URLDecoder.decode(serUrl, "UTF-8");          //No I18N
        } catch (UnsupportedEncodingException e) {
            GadgetsLogger.LOGGER.log(Level.SEVERE, "error while decoding serurl", e);         //No I18N
        }
        if (serUrl.contains("?")) {
            serUrl += "&accountId=" + office365Utils.getAadId();          //No I18N
        } else {
            serUrl += "?accountId=" + office365Utils.getAadId();          //No I18N
        }
    }

    private void appendEmailToRedirectUrl() {
        try {
            serUrl = URLDecoder.decode(serUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            GadgetsLogger.LOGGER.log(Level.SEVERE, "error while decoding serurl", e);
        }
        if (serUrl.contains("?")) {
            if (zservice.contains("zmail")) {
                serUrl += "&login=true";          //No I18N
            } else {
                serUrl += "&emailId=" + office365Utils.getUserEmail();
            }

        } else {
            if (zservice.contains("zmail")) {
                serUrl += "?login=true";          //No I18N
            } else {
                serUrl += "?emailId=" + office365Utils.getUserEmail();          //No I18N
            }

        }

    }

    private boolean ignoreOldResponseForCP() {
        if (integrationDetails.isOldResponse() && (serUrl.contains("goto.cc?mode=office") || serUrl.contains("goto.do?mode=spoint"))) {
            return true;
        }
        return false;
    }

    @Override
    public String getServiceTeamRedirectUrl() {
        return serUrl;
    }

    @Override
    public boolean constructHtmlForServiceTeam(String mode) {
        return true;
    }

    @Override
    public String getGetServiceTeamSuccessHtml() {
        // The page is built from the redirect URL the helper recorded in getTokensUsingCode.
        return new Office365LoginUtils(request).getSuccessHtml(office365Utils.getRedirectURL(), zservice);
    }

    @Override
    public String getGetServiceTeamErrorHtml() {
        // The helper's error message wins. Without one, and with no code parameter, the error
        // parameter decides: access_denied gives the denial text and anything else gives "not
        // completed". If a code is present but the helper has no message, null reaches the error
        // page.
        String message = office365Utils.getErrorMessage();
        if ((message == null) && (request.getParameter("code") == null)) {
            if ("access_denied".equals(request.getParameter("error"))) {
                message = "Authorization was denied by the user";
            } else {
                message = "Authorization was not completed";
            }
        }

        // This message triggers a re-authorization page instead of the error page. The migrate URL
        // re-enters this handler with the requested scopes as delegatedScopes and the user's email
        // as login_hint, so the next pass takes the delegatedScopes branch of getV2Scopes.
        if ("need to migrate to v2 flow".equals(message)) {
            String migrateUrl = DCUtils.getCurrentDCMap().getUrl() + "/tpa/office365?zservice=" + zservice + "&serurl=" + URLEncode(serUrl) + "&delegatedScopes=" + URLEncode(office365Utils.getRequestedScopes()) + "&login_hint=" + URLEncode(office365Utils.getUserEmail());
            message = "Sorry, unable to integrate your Microsoft account in the Share Point. Please re-authorize your Microsoft account";
            return new Office365LoginUtils(request).getReAuthorizeHtml(office365Utils.getMicrosoftIntegration(), message, migrateUrl, zservice);
        }
        return new Office365LoginUtils(request).getErrorHtml(office365Utils.getMicrosoftIntegration(), message, getServiceTeamRedirectUrl(), zservice);
    }

    @Override
    public String getIntegrationISRName() {
        return "office365"; //No I18N
    }

}
