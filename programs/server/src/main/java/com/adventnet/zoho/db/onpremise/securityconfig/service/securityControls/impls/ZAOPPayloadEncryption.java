/*
 * Turns payload encryption on or off from a request and reports whether it is currently on.
 * saveConfig reads a JSON "config" parameter, maps its "operation" field to a SecurityActions
 * value and calls the matching IAMActions method. getConfig answers with a one-key object
 * {"isEnabled": ...}. Any failure in either path is logged or swallowed and becomes a false result
 * instead of an exception, and the two message methods supply the text for the caller to show
 * after a save.
 */
package com.adventnet.zoho.db.onpremise.securityconfig.service.securityControls.impls;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.onpremise.securityconfig.IAMActions;
import com.adventnet.zoho.db.onpremise.securityconfig.model.SecurityActions;
import com.adventnet.zoho.db.onpremise.securityconfig.service.securityControls.SecurityControls;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ZAOPPayloadEncryption implements SecurityControls {
    private static final Logger LOGGER = Logger.getLogger(ZAOPPayloadEncryption.class.getName());
    private final IAMActions iamActions = new IAMActions();

    @Override
    public boolean saveConfig(ZDBRequest req) {
        try {
            // The parameter must be a JSON object string carrying an "operation" key; a missing
            // parameter, bad JSON or an absent key throws here and ends in the catch, so the
            // method returns false.
            JSONObject configObject = new JSONObject(req.getParameter("config"));
            String action = configObject.getString("operation");
            SecurityActions securityActions = SecurityActions.fromString(action);

            // ADD enables and DELETE disables, and both end by returning true; any other action
            // throws IllegalArgumentException, which the catch below turns into false rather than
            // letting it reach the caller.
            switch (securityActions) {
                case ADD: {
                    this.iamActions.enablePayloadEncryption();
                    LOGGER.log(Level.INFO, "Antivirus configuration added successfully.");
                    return true;
                }
                case DELETE: {
                    this.iamActions.disablePayloadEncryption();
                    LOGGER.log(Level.INFO, "Antivirus configuration removed successfully.");
                    break;
                }
                default: {
                    LOGGER.log(Level.SEVERE, "Invalid action - {0}", action);
                    throw new IllegalArgumentException("Invalid action: " + action);
                }
            }

            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to due to exception - {0}", e);
            return false;
        }
    }

    @Override
    public JSONObject getConfig(ZDBRequest req) {
        try {
            // If reading the flag throws, the state is reported as disabled rather than as an
            // error.
            return new JSONObject().put("isEnabled", APIFactoryProvider.getZRGeneralUtil()
                    .isPayLoadEncryptionEnabled(null));
        }
        catch (Exception e) {
            return new JSONObject().put("isEnabled", false);
        }
    }

    @Override
    public String saveConfigSuccessMessage() {
        return "Payload Encryption configuration saved successfully. Please hard reload the web page";
    }

    @Override
    public String saveConfigFailureMessage() {
        return "Failed to save the Payload Encryption configuration. Please check the logs for more details.";
    }

}
