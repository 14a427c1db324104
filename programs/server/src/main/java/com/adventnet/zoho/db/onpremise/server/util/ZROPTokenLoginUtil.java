/*
 * Decides whether a request whose URI contains "/open-view/" may be logged in, or stay logged in,
 * by a bearer token that is checked against a configured introspection endpoint.
 * handleOpenViewTokenLogin takes the token from a request parameter, or from the session when one
 * is active, and posts it to the endpoint. It then requires an active result with an email, an IAM
 * user whose primary email equals that email, and membership in the resolved org. On success with
 * no session, it stores the token and forwards a generated SAML response to a posting JSP. On
 * failure it logs out, leaves the request alone, or sends 403, and a true result means the
 * response has been handled here.
 */
package com.adventnet.zoho.db.onpremise.server.util;

import com.adventnet.iam.User;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.onpremise.saml.util.SAMLIdpUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPIAMHandler;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.sas.container.AppResources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Handles open-view token based authentication by introspecting token with a configured endpoint.
 */
public final class ZROPTokenLoginUtil {

    private static final Logger LOGGER = Logger.getLogger(ZROPTokenLoginUtil.class.getName());

    /**
     * Configuration keys read through AppResources; ENABLE_KEY gates the whole flow and
     * TOKEN_PARAM_KEY names the request parameter that carries the token, defaulting to "token".
     */
    private static final String ENABLE_KEY = "zrop.openview.token.login.enabled";
    private static final String TOKEN_PARAM_KEY = "zrop.openview.token.param.key";
    private static final String INTROSPECT_URL_KEY = "zrop.openview.token.introspection.url";
    private static final String INTROSPECT_HEADER_NAME_KEY = "zrop.openview.token.introspection.header.name";
    private static final String INTROSPECT_HEADER_VALUE_KEY = "zrop.openview.token.introspection.header.value";
    private static final String INTROSPECT_REQUEST_PARAMS_TEMPLATE_KEY = "zrop.openview.token.introspection.request.params.template";
    private static final String LOGOUT_ON_INVALID_TOKEN_KEY = "zrop.openview.token.logout.on.invalid";
    private static final String CONNECT_TIMEOUT_KEY = "zrop.openview.token.introspection.connect.timeout.ms";
    private static final String READ_TIMEOUT_KEY = "zrop.openview.token.introspection.read.timeout.ms";
    private static final String SKIP_SSL_VERIFICATION_KEY = "zrop.openview.token.introspection.skip.ssl.verification";
    private static final String ORG_ID = "ORGID";
    private static final String TOKEN = "token";
    /**
     * Session attribute holding the last validated token, read back when a request with an active
     * session arrives without the token parameter.
     */
    private static final String TOKEN_SESSION_KEY = "zrop.openview.token.session.value";
    private static final String EMAIL = "email";
    private static final String USER_ID = "userId";
    private static final String ACTIVE = "active";
    /**
     * Replaced by the URL-encoded token, both in the introspection URL and in the request body
     * template.
     */
    private static final String TOKEN_PLACEHOLDER = "{token}";
    private static final String FI_CODE = "fiCode";
    private static final String USER_DETAILS = "user_details";


    private static final String PERMISSION_ERROR = "dont have permission for this";

    private ZROPTokenLoginUtil() {

    }

    /**
     * Derives hasActiveSession from whether ZAAccountsUtil reports a current user.
     */
    public static boolean handleOpenViewTokenLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return handleOpenViewTokenLogin(request, response, ZAAccountsUtil.getCurrentUser() != null);
    }

    /**
     * Returns false when the caller should carry on with normal processing, and true once this
     * method has redirected, forwarded or sent an error. Checks run in order: feature flag, URI,
     * token presence, introspection, IAM user, then org membership.
     */
    public static boolean handleOpenViewTokenLogin(HttpServletRequest request, HttpServletResponse response, boolean hasActiveSession) throws IOException {
        if (!AppResources.getBoolean(ENABLE_KEY)) {
            return false;
        }

        if (!isOpenViewRequest(request)) {
            return false;
        }

        String tokenParamName = AppResources.getProperty(TOKEN_PARAM_KEY, TOKEN);
        String token = request.getParameter(tokenParamName);
        // The org id is resolved before validation so that a logout redirect can carry it even
        // when a later check fails.
        long orgId = resolveOrgId(request);
        // Only requests with an active session fall back to the stored token; without a session
        // and without the parameter, the method returns false.
        if (hasActiveSession && (token == null || token.trim().isEmpty())) {
            token = getTokenFromSession(request);
        }
        if (token == null || token.trim().isEmpty()) {
            return false;
        }

        IntrospectionDetails details = introspectToken(token);
        // Each of the three failure checks below ends the same way. With a session and
        // logout-on-invalid enabled, it logs out; with a session but logout disabled, it returns
        // false and the existing session keeps serving; with no session, it sends 403.
        if (details == null || !details.active || details.email == null || details.email.isEmpty()) {
            LOGGER.log(Level.WARNING, "invalid token going to logout detail email is null and detail active is false");
            if(hasActiveSession && isLogoutOnInvalidTokenEnabled()){
                logoutExistingSession(request, response, token, orgId);
                return true;
            }
            if (hasActiveSession) {
                return false;
            }
            deny(response);
            return true;
        }

        User iamUser = ZROPIAMHandler.getInstance().getIAMUser(details.email);
        // isUserIdMatched compares the introspected email with the IAM primary email
        // case-sensitively, while the org check below ignores case.
        if (iamUser == null || !isUserIdMatched(details.email, iamUser)) {
            LOGGER.log(Level.WARNING, "invalid token going to logout detail due to iamuser is null");
            if(hasActiveSession && isLogoutOnInvalidTokenEnabled()){
                logoutExistingSession(request, response, token, orgId);
                return true;
            }
            if (hasActiveSession) {
                return false;
            }
            deny(response);
            return true;
        }

        // orgId <= 0 covers the -1 that resolveOrgId returns for an unparsable ORGID or a failed
        // SAML org lookup.
        if (orgId <= 0 || !isUserAllowedInOrg(orgId, details.email)) {
            LOGGER.log(Level.WARNING, "invalid token going to logout detail due to email no allowed in org");
            if(hasActiveSession && isLogoutOnInvalidTokenEnabled()){
                logoutExistingSession(request, response, token, orgId);
                return true;
            }
            if (hasActiveSession) {
                return false;
            }
            deny(response);
            return true;
        }

        // An already logged-in user with a valid token only has the stored token refreshed; false
        // lets the request proceed normally.
        if (hasActiveSession) {
            storeTokenInSession(request, token);
            return false;
        }

        LOGGER.log(Level.INFO, "Posting SAML response for open-view token login user: {0}",
                new Object[] { ZDBUtil.redactEmailForLogging(details.email) });
        // getSession(true) creates a session if needed, so later requests in it that lack the
        // parameter can be revalidated through getTokenFromSession.
        storeTokenInSession(request, token);
        if(details.fiCode != null && !details.fiCode.isEmpty()) {
            LOGGER.log(Level.SEVERE,"Ficode ={0}" ,new Object[]{details.fiCode});
            request.getSession(true).setAttribute(FI_CODE, details.fiCode);
        }
        // A failed SAML post, from an exception or a response with fewer than two parts, ends in
        // 403, yet the method still returns true.
        if (!postSamlResponse(request, response, details.email, tokenParamName)) {
            deny(response);
        }
        return true;
    }

    /**
     * getSession(false) avoids creating a session; an attribute that is not a String counts as no
     * token.
     */
    private static String getTokenFromSession(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session == null) {
            return null;
        }
        Object token = session.getAttribute(TOKEN_SESSION_KEY);
        return token instanceof String ? (String) token : null;
    }

    /**
     * Blank tokens are ignored, so they never overwrite a stored token.
     */
    private static void storeTokenInSession(HttpServletRequest request, String token) {
        if (token == null || token.trim().isEmpty()) {
            return;
        }
        request.getSession(true).setAttribute(TOKEN_SESSION_KEY, token);
    }

    /**
     * Plain substring match: "/app/open-view/x" matches, while a URI ending in "/open-view"
     * without the trailing slash does not.
     */
    private static boolean isOpenViewRequest(HttpServletRequest request) {
        String uri = request.getRequestURI();
        return uri != null && uri.contains("/open-view/");
    }

    /**
     * An ORGID parameter takes precedence, and "abc" yields -1 without consulting the SAML org id.
     * Only an absent or empty parameter falls back to ZROPUtil.getSAMLOrgId.
     */
    private static long resolveOrgId(HttpServletRequest request) {
        String orgIdParam = request.getParameter(ORG_ID);
        if (orgIdParam != null && !orgIdParam.isEmpty()) {
            try {
                return Long.parseLong(orgIdParam);
            } catch (Exception ignored) {
                return -1L;
            }
        }

        try {
            return ZROPUtil.getSAMLOrgId();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Unable to resolve SAML org id for token login", e);
            return -1L;
        }
    }

    /**
     * Scans every org user for a primary email equal to the given email, ignoring case. A null
     * collection, no match or any exception gives false.
     */
    private static boolean isUserAllowedInOrg(long orgId, String email) {
        try {
            Collection<User> users = ZROPIAMHandler.getInstance().getAllOrgUsers(orgId);
            if (users == null) {
                return false;
            }
            for (User user : users) {
                if (user != null && email.equalsIgnoreCase(user.getPrimaryEmail())) {
                    return true;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Unable to validate org membership for token login", e);
        }
        return false;
    }

    /**
     * Element 0 of the generated list is used as the SAMLResponse and element 1 as the post target
     * URL. The RelayState is the current URL without the token parameter, Base64-encoded from
     * UTF-8 bytes, so the token does not travel in the relay state.
     */
    private static boolean postSamlResponse(HttpServletRequest request, HttpServletResponse response, String email, String tokenParamName) {
        try {
            ZDBRequest zdbRequest = new ZDBRequestHttpImpl(request);
            List<Object> samlResponse = SAMLIdpUtil.generateSAMLResponse("", email, email, zdbRequest);
            // The SAML response is a bearer credential, so only its size is logged
            LOGGER.log(Level.SEVERE, "SAML response generated for token login, parts: {0}", new Object[]{samlResponse == null ? 0 : samlResponse.size()});
            if (samlResponse == null || samlResponse.size() < 2) {
                return false;
            }

            String currentURL = buildCurrentURLWithoutToken(request, tokenParamName);
            request.setAttribute("url", samlResponse.get(1));
            request.setAttribute("SAMLResponse", samlResponse.get(0));
            request.setAttribute("RelayState", Base64.getEncoder().encodeToString(currentURL.getBytes(StandardCharsets.UTF_8)));
            request.getRequestDispatcher("/zrop/saml/internal/PostSAMLResponse.jsp").forward(request, response);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while posting SAML response for token login", e);
            return false;
        }
    }

    /**
     * For example, ".../open-view/x?token=abc&a=1" becomes ".../open-view/x?a=1", and a request
     * whose only parameter is the token gets no "?" at all.
     */
    private static String buildCurrentURLWithoutToken(HttpServletRequest request, String tokenParamName) throws IOException {
        StringBuilder url = new StringBuilder(request.getRequestURL().toString());
        String filteredQuery = getFilteredQueryString(request, tokenParamName);
        if (!filteredQuery.isEmpty()) {
            url.append("?").append(filteredQuery);
        }
        return url.toString();
    }

    /**
     * The query is rebuilt from getParameterMap rather than the raw query string. Pair order
     * follows the map's iteration, and form parameters from a POST body are merged in as well.
     */
    private static String getFilteredQueryString(HttpServletRequest request, String tokenParamName) throws IOException {
        StringBuilder query = new StringBuilder();
        Map<String, String[]> parameterMap = request.getParameterMap();
        for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.equals(tokenParamName)) {
                continue;
            }

            String[] values = entry.getValue();
            // A key with no values is kept as "key=" rather than dropped.
            if (values == null || values.length == 0) {
                appendQueryPart(query, key, "");
                continue;
            }

            for (String value : values) {
                appendQueryPart(query, key, value == null ? "" : value);
            }
        }
        return query.toString();
    }

    /**
     * Key and value are both URL-encoded as UTF-8, so "a b" becomes "a+b" and "&" becomes "%26",
     * keeping the pairs separable.
     */
    private static void appendQueryPart(StringBuilder query, String key, String value) throws IOException {
        if (query.length() > 0) {
            query.append("&");
        }
        query.append(java.net.URLEncoder.encode(key, StandardCharsets.UTF_8.name()))
                .append("=")
                .append(java.net.URLEncoder.encode(value, StandardCharsets.UTF_8.name()));
    }

    /**
     * A blank email never matches, and an exception from getPrimaryEmail counts as a mismatch.
     */
    private static boolean isUserIdMatched(String userIdFromToken, User user) {
        if (userIdFromToken == null || userIdFromToken.trim().isEmpty()) {
            return false;
        }
        try {
            return userIdFromToken.equals(user.getPrimaryEmail());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Expects a 200 response shaped like
     * {"data":{"active":...,"email":...,"userId":...,"user_details":{"fiCode":...}}}. It returns
     * null for a blank URL, any other status, a missing data object or any exception. The
     * connection is disconnected in finally on every path.
     */
    private static IntrospectionDetails introspectToken(String token) {
        HttpURLConnection connection = null;
        try {
            String introspectionURL = buildIntrospectionURL(token);
            if (introspectionURL == null || introspectionURL.trim().isEmpty()) {
                LOGGER.log(Level.INFO, "Token login is enabled but introspection URL is empty");
                return null;
            }

            URL url = new URL(introspectionURL);
            connection = (HttpURLConnection) url.openConnection();
            configureSSLForIntrospection(connection);
            connection.setRequestMethod("POST");
            // Connect and read timeouts each default to 5000 ms when not configured.
            connection.setConnectTimeout(AppResources.getInteger(CONNECT_TIMEOUT_KEY, 5000));
            connection.setReadTimeout(AppResources.getInteger(READ_TIMEOUT_KEY, 5000));

            String headerName = AppResources.getProperty(INTROSPECT_HEADER_NAME_KEY, "");
            String headerValue = AppResources.getProperty(INTROSPECT_HEADER_VALUE_KEY, "");
            // A single extra header, such as an authorization header, is sent only when both its
            // name and its value are configured.
            if (!headerName.isEmpty() && !headerValue.isEmpty()) {
                connection.setRequestProperty(headerName, headerValue);
            }

            String requestBody = buildIntrospectionRequestBody(token);
            // A body is written only when a template is configured; otherwise the POST goes out
            // with no body and setDoOutput is never called.
            if (!requestBody.isEmpty()) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(requestBody.getBytes(StandardCharsets.UTF_8));
                }
            }

            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                LOGGER.log(Level.INFO, "Token introspection failed with status: {0}", status);
                return null;
            }

            // readAll joins lines with no separator, which leaves JSON content intact.
            String body = readAll(connection.getInputStream());
            JSONObject response = new JSONObject(body);
            JSONObject responseJSON = response.optJSONObject("data");
            if(responseJSON == null ){
                LOGGER.log(Level.INFO, "Token introspection response does not contain data object");
                return null;
            }
            IntrospectionDetails details = new IntrospectionDetails();
            // Missing fields default to false or an empty string, which handleOpenViewTokenLogin
            // treats as an invalid token.
            details.active = responseJSON.optBoolean(ACTIVE, false);
            details.email = responseJSON.optString(EMAIL, "");
            details.userId = responseJSON.optString(USER_ID, "");
            JSONObject userDetails = responseJSON.optJSONObject(USER_DETAILS);
            details.fiCode = userDetails != null ? userDetails.optString(FI_CODE,"") : "";
            LOGGER.log(Level.INFO, "Token introspection successful with status: {0}", details.active);
            LOGGER.log(Level.INFO, "Token introspection successful with email: {0}", details.email);
            LOGGER.log(Level.INFO, "Token introspection successful FICode for token {0}", details.fiCode);


            return details;
        } catch(SSLException sslEx){
            LOGGER.log(Level.WARNING, "SSL exception while introspecting token", sslEx);
            return null;
        } catch (SocketException socketEx) {
            LOGGER.log(Level.WARNING,"Socket exception while introspecting token", socketEx);
            return null;

        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while introspecting token", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Only HTTPS connections are touched: they get the JVM-wide default socket factory and
     * hostname verifier set explicitly. Plain HTTP connections pass through unchanged.
     */
    private static void configureSSLForIntrospection(HttpURLConnection connection) throws GeneralSecurityException {
        if (!(connection instanceof HttpsURLConnection)) {
            return;
        }

        HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
        httpsConnection.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
        httpsConnection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
    }

    private static String buildIntrospectionURL(String token) throws IOException {
        String configuredURL = AppResources.getProperty(INTROSPECT_URL_KEY, "");
        if (configuredURL == null || configuredURL.trim().isEmpty()) {
            return configuredURL;
        }

        String encodedToken = URLEncoder.encode(token, StandardCharsets.UTF_8.name());
        if (configuredURL.contains(TOKEN_PLACEHOLDER)) {
            return configuredURL.replace(TOKEN_PLACEHOLDER, encodedToken);
        }

        int queryStartIndex = configuredURL.indexOf('?');
        String queryPart = queryStartIndex >= 0 ? configuredURL.substring(queryStartIndex) : "";
        String pathPart = queryStartIndex >= 0 ? configuredURL.substring(0, queryStartIndex) : configuredURL;

        if (pathPart.endsWith("/")) {
            return pathPart + encodedToken + queryPart;
        }
        return pathPart + "/" + encodedToken + queryPart;
    }

    /**
     * The template is a form-urlencoded body: "token={token}&type=access" with token "a b" gives
     * "token=a+b&type=access". A template without the placeholder is sent unchanged, and a blank
     * one gives an empty body.
     */
    private static String buildIntrospectionRequestBody(String token) throws IOException {
        String encodedToken = URLEncoder.encode(token, StandardCharsets.UTF_8.name());
        String template = AppResources.getProperty(INTROSPECT_REQUEST_PARAMS_TEMPLATE_KEY, "");
        if (template == null || template.trim().isEmpty()) {
            return "";
        }
        if (template.contains(TOKEN_PLACEHOLDER)) {
            LOGGER.log(Level.INFO, "Introspection URL should carry token as path segment. Body token placeholder usage is deprecated.");
            return template.replace(TOKEN_PLACEHOLDER, encodedToken);
        }
        return template;
    }

    private static String readAll(InputStream stream) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line);
            }
            return out.toString();
        }
    }

    /**
     * Sends 403 with the fixed PERMISSION_ERROR message.
     */
    private static void deny(HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_FORBIDDEN, PERMISSION_ERROR);
    }

    /**
     * Defaults to "false"; Boolean.parseBoolean enables logout only for "true" in any letter case.
     */
    private static boolean isLogoutOnInvalidTokenEnabled() {
        return Boolean.parseBoolean(AppResources.getProperty(LOGOUT_ON_INVALID_TOKEN_KEY, "false"));
    }

    /**
     * Invalidates any current session first, then redirects to the server alias's /iam/logout. The
     * serviceurl is the request URL plus "token" and "ORGID" query parameters, where orgId may be
     * -1. A failing redirect is only logged, and the session stays invalidated.
     */
    private static void logoutExistingSession(HttpServletRequest request, HttpServletResponse response, String token, long orgId) throws IOException {
        HttpSession currentSession = request.getSession(false);
        if (currentSession != null) {
            currentSession.invalidate();
        }
        try {
            String serviceUrl = request.getRequestURL() + "?token=" + URLEncoder.encode(token, StandardCharsets.UTF_8.name()) + "&ORGID=" + orgId;
            response.sendRedirect(ZADomainAPI.getServerAliasUrl() + "/iam/logout?serviceurl=" + URLEncoder.encode(serviceUrl, StandardCharsets.UTF_8.name()));
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while redirecting to logout URL for token login {0}", new Object[]{Arrays.toString(e.getStackTrace())});
        }
    }

    /**
     * Mutable holder for the fields that introspectToken parses out of the response's data object.
     */
    private static class IntrospectionDetails {
        private boolean active;
        private String email;
        private String userId;
        private String fiCode;
    }
}
