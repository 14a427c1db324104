/*
 * Supplies cloud OAuth credentials for on-premise calls. It reads a client id from configuration
 * and decrypts it, creates refresh and access tokens through the IAM OAuth API, and sets the
 * request headers that carry them. Each token method makes its IAM call inside a new transaction
 * from TransactionUtil and passes the result out through a one-slot array, because a lambda cannot
 * assign a local variable. getCloudClientId throws while the system property flag still reads
 * "true", and "true" is also its default.
 */
package com.adventnet.zoho.db.onpremise.server.cloud;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.OAuthAPI;
import com.adventnet.iam.OAuthToken;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.bi.cloud.ZohoCloudAppCredentials;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.ear.common.util.EARException;
import com.zoho.reports.connector.TargetURL;

public class ZohoCloudAppCredentialsImpl implements ZohoCloudAppCredentials {

    /**
     * Every refresh token created here requests this fixed scope list, not scopes chosen by the
     * caller.
     */
    public static final String[] SCOPES = new String[] {
            "ZROP.functionapi.CREATE",
            "ZROP.functionapi.READ",
            "ZROP.functionapi.UPDATE",
            "ZROP.functionapi.DELETE"

    };

    @Override
    public String getCloudClientId() {
        // The default "true" applies when the property is absent, so an unset property also makes
        // this method throw.
        String isCreationNeeded = ZDBUtil.getZdbSysProbValue("zrop.codestudio.oauth.creation.needed", "true");
        if (isCreationNeeded.equals("true")) {
            throw new RuntimeException("OAuth creation is needed");
        }
        try {
            // EARException is rethrown unchecked because this method declares no checked
            // exceptions.
            return EARUtil.decrypt(ZDBGeneralUtil.getPropFromConfiguration("za.zcloud.oauth.clientid"));
        } catch (EARException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String createRefreshToken(String cloudClientId, Long cloudOrgId, OAuthToken.ZIDType zidType, int targetDcId, String devicePlatform, String deviceID, String apiType) throws Exception {
        // One-element holder: the lambda writes slot 0 and the method reads it after
        // invokeInNewTransaction returns.
        Object[] data = {null};
        TransactionUtil.invokeInNewTransaction((obj) -> {
            IAMProxy proxy = IAMProxy.getInstance();
            OAuthAPI oAuthAPI = proxy.getOAuthAPI();
            Object[] dataObj = (Object[]) obj;
            dataObj[0] = oAuthAPI.generateOrgOAuthRefreshToken(cloudClientId, cloudOrgId, zidType, targetDcId, SCOPES, devicePlatform, deviceID, apiType);
            return true;
        }, data);
        return data[0].toString();
    }

    @Override
    public String createAccessToken(String cloudClientId, Long cloudOrgId, String accRefToken, String apiType) throws Exception {
        Object[] data = {null};
        TransactionUtil.invokeInNewTransaction((obj) -> {
            IAMProxy proxy = IAMProxy.getInstance();
            OAuthAPI oAuthAPI = proxy.getOAuthAPI();
            Object[] dataObj = (Object[]) obj;
            dataObj[0] = oAuthAPI.generateInternalOAuthAccessToken(cloudClientId, cloudOrgId, accRefToken, apiType, null, null);
            return true;
        }, data);
        return data[0].toString();
    }

    /**
     * Adds two headers: the bearer access token, and a system authorization value built from
     * SecurityUtil.sign().
     */
    public void setAuthorisation(TargetURL endpoint, String accessToken) throws Exception {
        endpoint.addHeader("Authorization", "Bearer " + accessToken, true, false);
        endpoint.addHeader("ZS-SystemAuthorization", "SystemAuth " + SecurityUtil.sign(), true, false);
    }
}
