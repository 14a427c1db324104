/*
 * Supplies bearer tokens for Microsoft Graph requests, either by adding an Authorization header
 * directly or by returning the token through a future. Both paths pick the token the same way: a
 * config flagged isTestMail supplies its own ACCESSTOKEN, and otherwise
 * OPMailUtil.getAccessToken() is called. The only state is the config given at construction, which
 * is never reassigned.
 */
package com.adventnet.zoho.db.onpremise.server.mail.Graph;

import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.http.IHttpRequest;

import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.json.JSONObject;

public class GraphAuthProvider implements IAuthenticationProvider {

    private static final Logger LOGGER = Logger.getLogger(GraphAuthProvider.class.getName());
    /**
     * May be null when the no-argument constructor is used, in which case every token comes from
     * OPMailUtil.
     */
    private final JSONObject config;

    public GraphAuthProvider() {
        this(null);
    }

    public GraphAuthProvider(JSONObject config) {
        this.config = config;
    }

    /**
     * Synchronously adds Bearer token to Graph request headers.
     */
    public void authenticateRequest(IHttpRequest request) {
        try {
            String token = "";
            // A null config, or one without isTestMail set to true, uses the shared token source;
            // e.g. {"isTestMail":true,"ACCESSTOKEN":"abc"} sends "Bearer abc".
            if(config != null && config.optBoolean("isTestMail", false)){
                token = config.optString("ACCESSTOKEN");
            }else{
                token = OPMailUtil.getAccessToken();
            }
            request.addHeader("Authorization", "Bearer " + token);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to authenticate Graph API request", e);
            // Any failure, including one from the token lookup, is logged and rethrown unchecked
            // so the caller sees it.
            throw new RuntimeException("Failed to authenticate Graph API request", e);
        }
    }

    /**
     * Asynchronously fetch and return the access token.
     */
    @Nonnull
    public CompletableFuture<String> getAuthorizationTokenAsync(@Nonnull URL requestUrl) {
        // No executor is passed, so the lookup runs on the default async executor, and a thrown
        // exception completes the returned future exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            try {
                String token = "";
                if(config != null && config.optBoolean("isTestMail", false)){
                    token = config.optString("ACCESSTOKEN");
                }else{
                    token = OPMailUtil.getAccessToken();
                }

                // A null or empty token is turned into a failure; e.g. a test config without
                // ACCESSTOKEN yields "" from optString and lands in the catch below.
                if (token == null || token.isEmpty()) {
                    throw new RuntimeException("Access token is null or empty");
                }

                LOGGER.log(Level.FINE, "Successfully fetched access token for request to: {0}", requestUrl);
                return token;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Failed to fetch access token for request to: {0}", requestUrl);
                LOGGER.log(Level.SEVERE, "Error details: {0}", e.getMessage());
                if (e.getCause() != null) {
                    LOGGER.log(Level.SEVERE, "Root cause: {0}", e.getCause().getMessage());
                }
                // This wraps again, so the future's exception has the original failure as its
                // cause.
                throw new RuntimeException("Failed to fetch access token: " + e.getMessage(), e);
            }
        });
    }
}
