package com.adventnet.zc.server.util;

import com.zoho.sas.container.AppResources;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Google Workspace helpers of a service: its marketplace app credentials (from the settings
 * &lt;service&gt;.gamv2_*), access tokens from refresh tokens, and the app's licence state for a
 * customer's domain.
 */
public class GoogleAppsUtil {

    private static final Logger LOGGER = Logger.getLogger(GoogleAppsUtil.class.getName());
    private static final String TOKEN_URL = "https://accounts.google.com/o/oauth2/token";
    private static final String LICENSE_URL = "https://www.googleapis.com/appsmarket/v2/customerLicense/";
    private static final String[] CREDENTIAL_KEYS = {"gamv2_APP_REF_TOKEN", "gamv2_SERVICE_EMAIL", "gamv2_APP_ID", "gamv2_CLIENT_ID", "gamv2_CLIENT_SECRET"};

    private final String zservice;

    public GoogleAppsUtil() {
        this(null);
    }

    private GoogleAppsUtil(String zservice) {
        this.zservice = zservice;
    }

    public static GoogleAppsUtil getInstance(String zservice) {
        return new GoogleAppsUtil(zservice);
    }

    /** Base64 for URLs without padding, as JSON web tokens carry their parts. */
    public static byte[] encodeUrlSafe(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encode(data);
    }

    /** The service's marketplace app credentials that are set; empty when none is. */
    public JSONObject getServiceCredentials(String service) {
        JSONObject credentials = new JSONObject();
        String prefix = (service != null ? service : zservice) + ".";
        for (String key : CREDENTIAL_KEYS) {
            String value = AppResources.getProperty(prefix + key);
            if (value != null) {
                credentials.put(key, value);
            }
        }
        return credentials;
    }

    /** A new access token for the refresh token, asked through the given client (made for the token address). */
    public static String getAccessToken(String refreshToken, String clientId, String clientSecret, HttpClient hc) throws Exception {
        hc.doPost();
        hc.setParameter("client_id", clientId);
        hc.setParameter("client_secret", clientSecret);
        hc.setParameter("refresh_token", refreshToken);
        hc.setParameter("grant_type", "refresh_token");
        try (InputStream is = hc.post()) {
            JSONObject token = new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8));
            return token.optString("access_token", null);
        }
    }

    /** The licence of the service's marketplace app for the domain, as Google answers it (its "state" is ACTIVE when licensed); null when it can't be read. */
    public JSONObject getLicenseStateForGAMv2(String domain, JSONObject serviceObj) {
        try {
            String accessToken = getAccessToken(serviceObj.getString("gamv2_APP_REF_TOKEN"), serviceObj.optString("gamv2_CLIENT_ID"), serviceObj.optString("gamv2_CLIENT_SECRET"), new HttpClient(TOKEN_URL));
            HttpClient hc = new HttpClient(LICENSE_URL + URLEncoder.encode(serviceObj.optString("gamv2_APP_ID"), StandardCharsets.UTF_8) + "/" + URLEncoder.encode(domain, StandardCharsets.UTF_8));
            hc.setHeader("Authorization", "Bearer " + accessToken);
            try (InputStream is = hc.get()) {
                return new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to read the licence state of " + domain, e);
            return null;
        }
    }
}
