/*
 * Base class for the OAuth authorization-code flow. It builds the provider's authorize URL and the
 * callback URI under /tpa/, posts the returned code to the token endpoint, and parses the reply as
 * JSON. Subclasses supply the client credentials, endpoints, scope, state and integration name.
 * The base fills in defaults such as response type "code" and null success and error HTML. The
 * zservice and serUrl request parameters are read once in the constructor, and later calls such as
 * getOAuthRedirectURI use those stored values.
 */
package com.zoho.gadgets.server.util.authorization.services;

import com.adventnet.zc.server.util.HttpClient;
import com.zoho.gadgets.server.util.gadgets.GadgetsUtil;
import com.zoho.gadgets.server.util.logger.GadgetsLogger;
import com.zoho.integrations.server.util.DCUtils;
import com.zoho.integrations.server.util.constants.DataCenterConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public abstract class GadgetsOAuthHandlerImpl implements GadgetsOAuthHandler {

    /**
     * Package-private, so subclasses in this package can read the request and its parameters.
     */
    HttpServletRequest request = null;
    String zservice = null;
    String serUrl = null;

    public GadgetsOAuthHandlerImpl(HttpServletRequest request) {
        this.request = request;
        zservice = request.getParameter("zservice");
        // Takes the first non-null of serUrl, serurl and serURL, checked in that order; if all
        // three are absent it stays null.
        if ((serUrl = request.getParameter("serUrl")) == null) {
            if ((serUrl = request.getParameter("serurl")) == null) {
                serUrl = request.getParameter("serURL");
            }
        }
    }

    @Override
    public String getResponseType() {
        return "code";
    }

    @Override
    public abstract String getClientId();

    @Override
    public abstract String getClientSecret();

    @Override
    public String getAdditionalParamsAsQueryString() {
        return null;
    }

    @Override
    public String getOAuthAuthorizeUrl() {
        // The state sent to the provider is the handler's state and the current data-center name
        // joined by ".^.", then URL-encoded; state abc in data center X becomes abc.^.X before
        // encoding.
        String authorizeUrl = getOAuthAuthorizeEndpoint() + "?client_id=" + getClientId() + "&state=" + URLEncode(getOAuthState() + ".^." + DCUtils.getCurrentDCName()) + "&redirect_uri=" + URLEncode(getOAuthRedirectURI());
        if (getResponseType() != null) {
            authorizeUrl += "&response_type=" + getResponseType();
        }
        String additionalParams = getAdditionalParamsAsQueryString();
        if (additionalParams != null) {
            // Appended without encoding, which is why the interface requires these params not to
            // start or end with &.
            authorizeUrl += ("&" + additionalParams);
        }
        String scope = getOAuthScope();
        if (scope != null) {
            // URLEncoder turns the spaces between scopes into +, so "openid profile" becomes
            // openid+profile.
            authorizeUrl += "&scope=" + URLEncode(scope);
        }
        return authorizeUrl;
    }

    @Override
    public final String getOAuthRedirectURI() {
        JSONObject prop = GadgetsUtil.getJSONProperty("temp.oauth.redirection." + getIntegrationISRName());
        String url = DataCenterConstants.DataCenters.COMMON.getUrl();
        // When the per-integration JSON property has the request's zservice as a key, the fixed
        // portal host replaces the common data-center URL.
        if (prop != null && prop.has(zservice)) {
            url = "https://portal.example";
        }
        // The /tpa/<name> path is what OAuthDispatcher strips to pick the integration. The same
        // URI is sent on both the authorize and token calls, as the authorization-code grant
        // expects.
        return url + "/tpa/" + getIntegrationISRName();
    }

    @Override
    public boolean constructHtmlForServiceTeam(String mode) {
        return false;
    }

    @Override
    public String getErrorRedirectUrl() {
        String traceId = GadgetsLogger.getTraceId();
        if (traceId != null) {
            // When the logger has a trace id, it goes on the error path as a traceId query
            // parameter.
            return "/error?traceId=" + traceId;
        }
        return "/error";
    }

    @Override
    public String getGetServiceTeamSuccessHtml() {
        return null;
    }

    @Override
    public String getGetServiceTeamErrorHtml() {
        return null;
    }

    /**
     * A null value gives null. The catch can only run if UTF-8 were unsupported, which no JVM is.
     */
    protected String URLEncode(String data) {
        if (data == null) {
            return null;
        }
        try {
            return URLEncoder.encode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    public JSONObject getTokensUsingCode(String code) {
        HttpClient hc = null;
        String response = null;
        // Stays 500 unless the client is reached and reports a status, so an early failure is
        // logged as non-200.
        int responseCode = 500;
        InputStream is = null;
        BufferedReader br = null;
        try {
            //Create http connection
            StringBuilder s = new StringBuilder();
            String line = null;
            try {
                hc = new HttpClient(getOAuthTokenEndpoint());
                hc.setHeader("Content-Type", "application/x-www-form-urlencoded");
                hc.doPost();
                hc.setParameter("grant_type", "authorization_code");
                hc.setParameter("client_id", getClientId());
                hc.setParameter("code", code);
                hc.setParameter("redirect_uri", getOAuthRedirectURI());
                // These are the authorization-code grant fields: grant type, client id, code, the
                // redirect URI also used when authorizing, and the client secret.
                hc.setParameter("client_secret", getClientSecret());
                is = hc.post();
            } catch (IOException e) {
                is = (hc != null) ? hc.getErrorStream() : null;
            } finally {
                // Runs after both a normal post and an IOException. In the IOException case is
                // holds the error stream, so the provider's error body is still read into
                // response.
                try {
                    if (is != null) {
                        br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        while ((line = br.readLine()) != null) {
                            s.append(line);
                        }
                        response = s.toString();
                    }
                    if (hc != null) {
                        responseCode = hc.getResponseCode();
                    }
                } finally {
                    if (is != null) {
                        is.close();
                    }
                    if (br != null) {
                        br.close();
                    }
                }
            }
        } catch (Exception e) {
            GadgetsLogger.LOGGER.log(Level.SEVERE,null, e);
        }
        // A non-200 reply is only logged; its body is still parsed and returned below.
        if (responseCode != 200) {
            GadgetsLogger.LOGGER.log(Level.INFO, "External Token call------  {0}", response);
        }
        if (response != null && response.length() > 0) {
            // A body that is not valid JSON makes this constructor throw. It sits outside the try,
            // so that exception reaches the caller.
            return new JSONObject(response);
        }
        // Returns null when nothing was read or the body was empty.
        return null;
    }

    @Override
    public String getOAuthTokenEndpoint() {
        // The base has no token endpoint, so getTokensUsingCode depends on a subclass overriding
        // this.
        return null;
    }
}
