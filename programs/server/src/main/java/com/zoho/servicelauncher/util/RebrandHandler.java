package com.zoho.servicelauncher.util;

import com.adventnet.zoho.db.onpremise.securityconfig.IAMActions;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sets up the server's own API access in the sign-in service for the branded product.
 */
public class RebrandHandler
{
    private static final Logger LOGGER = Logger.getLogger(RebrandHandler.class.getName());

    /** The client type of the server's own OAuth client, as the setup stores it (iamoauthclient.client_type). */
    private static final int SELF_CLIENT_TYPE = 13;

    /**
     * Creates the API OAuth client (ZROPUtil.APICLIENTNAME) of the system account, through which
     * the server's API scopes are granted; called when the account has no client yet.
     */
    public static void getOAuthScopes() throws Exception
    {
        Map<String, String> client = new IAMActions().addOAuthCredentialsInIAM(SELF_CLIENT_TYPE, ZROPUtil.APICLIENTNAME, ZROPUtil.SYSTEM_ZAID);
        LOGGER.log(Level.INFO, "OAuth client {0} created for the system account", client.get("clientId"));
    }
}
