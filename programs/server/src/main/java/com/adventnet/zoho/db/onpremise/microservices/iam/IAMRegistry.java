/*
 * Registers a service with the on-premise IAM API and keeps what it learns in system properties. A
 * lazily created singleton holds the API handle. addService adds the service the first time and
 * updates it afterwards. addOauthScopes adds each scope and then clears the OAuth scope cache.
 * getISCPrivateKey fetches the key once and stores it. Each method logs and swallows its
 * exceptions, so callers never see one.
 */
package com.adventnet.zoho.db.onpremise.microservices.iam;

import com.adventnet.iam.OnpremiseAPI;
import com.adventnet.iam.OnpremiseIAMProxy;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.accounts.internal.oauth2.OAuthScope;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IAMRegistry {
    /**
     * Static and set inside getInstance, which is the only way to get an instance, so instance
     * methods run after a fetch was attempted; a later getInstance call fetches it again if it is
     * still null.
     */
    private static OnpremiseAPI iamAPI;
    private static IAMRegistry iamRegistry = null;
    private static final Logger LOGGER = Logger.getLogger(IAMRegistry.class.getName());

    private IAMRegistry() {
    }

    /**
     * synchronized keeps concurrent first calls from creating two registries or fetching the API
     * twice.
     */
    public static synchronized IAMRegistry getInstance() {
        if (iamRegistry == null) {
            iamRegistry = new IAMRegistry();
        }
        if (iamAPI == null) {
            iamAPI = OnpremiseIAMProxy.getIAMInstance().getOnpremiseAPI();
        }
        return iamRegistry;
    }

    public void addService(String serviceName, String displayName, String serviceDesc, String url, String homepage, int serviceType, String roUrl, int orgModel, int orgType, int serviceOrgType, String appCode, int serviceValue) {
        // The flag lives in a system property named serviceName.service.registered and defaults to
        // false; for serviceName reports the key is reports.service.registered.
        boolean status = Boolean.parseBoolean(ZDBUtil.getZdbSysProbValue(getPropKeyForServiceRegistered(serviceName), "false"));
        try {
            if (!status) {
                status = iamAPI.addService(serviceName, displayName, serviceDesc, url, homepage, serviceType, roUrl, orgModel, orgType, serviceOrgType, appCode, serviceValue);
                // The flag is written only when addService reports success.
                if (status) {
                    ZDBUtil.updateOrInsertSysPropValue(getPropKeyForServiceRegistered(serviceName), "true");
                }
            } else {
                // Once the flag is true, later calls update the existing service instead of adding
                // it again.
                status = iamAPI.updateService(serviceName, displayName, serviceDesc, url, homepage, serviceType, roUrl, orgModel, orgModel, orgType, serviceOrgType, appCode, serviceValue);
            }
            LOGGER.log(Level.INFO, " Service {0} added to IAM successfully", new Object[]{serviceName});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while adding service to IAM: {0} due to exception {1}", new Object[]{serviceName, e.getMessage()});
            LOGGER.log(Level.SEVERE, "StackTrace: ", e);

        }
    }

    /**
     * Scopes are added one at a time in list order; if one throws, the rest are skipped and the
     * scope cache is not cleared. The last two addScope arguments are internal and a fixed 1.
     */
    public void addOauthScopes(String serviceName, ArrayList<IAMScopes> iamScopes, int internal) {
        try {
            for (IAMScopes iamScope : iamScopes) {
                iamAPI.addScope(serviceName, iamScope.getScopeName(), iamScope.getScopeDescription(), iamScope.getOperationList(), iamScope.getOperationsDescription(),internal,1);
            }
            LOGGER.log(Level.INFO, " Oauth scopes for service {0} added to IAM successfully", new Object[]{serviceName});
            OAuthScope.clearScopeCache();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while adding oauth scopes for service {0} to IAM due to exception {1}", new Object[]{serviceName, e.getMessage()});
            LOGGER.log(Level.SEVERE, "StackTrace: ", e);

        }
    }

    public String getISCPrivateKey(String serviceName) {
        try {
            String ticket = ZDBUtil.getZdbSysProbValue(getPropKeyForPrivateKey(serviceName), "");
            // A null or blank stored value triggers a fetch from IAM, and the result is saved
            // under serviceName.service.private.key so later calls read it locally.
            if (ticket == null || ticket.isBlank()) {
                ticket = iamAPI.getISCPrivateKey(serviceName);
                ZDBUtil.updateOrInsertSysPropValue(getPropKeyForPrivateKey(serviceName), ticket);
            }
            LOGGER.log(Level.INFO, " Retrieved ISC private key for service {0} successfully", new Object[]{serviceName});
            return ticket;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while retrieving ISC private key for service {0} due to exception {1}", new Object[]{serviceName, e.getMessage()});
            LOGGER.log(Level.SEVERE, "StackTrace: ", e);
            // Any failure, whether reading the property, calling IAM or saving, returns null
            // instead of a key.
            return null;
        }
    }

    private String getPropKeyForPrivateKey(String serviceName) {
        return serviceName + ".service.private.key";
    }

    private String getPropKeyForServiceRegistered(String serviceName) {
        return serviceName + ".service.registered";
    }
}
