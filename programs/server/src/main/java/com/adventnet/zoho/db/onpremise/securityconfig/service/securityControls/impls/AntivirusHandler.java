/*
 * Stores or clears the antivirus connection settings (host, service name, port) and an enabled
 * flag through the advanced settings manager, and mirrors that state into a property XML entry.
 * saveConfig parses the request JSON and sends its operation to addConfig or removeConfig.
 * getConfig reads the same setting keys back, and handleForHA rebuilds only the XML entry from the
 * stored enabled flag. The setting keys are shared by these methods, so a key renamed in one place
 * must be renamed in all of them.
 */
package com.adventnet.zoho.db.onpremise.securityconfig.service.securityControls.impls;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.onpremise.securityconfig.Utils.XMLFilehandlerUtil;
import com.adventnet.zoho.db.onpremise.securityconfig.model.SecurityActions;
import com.adventnet.zoho.db.onpremise.securityconfig.service.securityControls.SecurityControls;
import com.adventnet.zoho.db.onpremise.settings.SettingsManager;
import com.adventnet.zoho.db.onpremise.settings.advsettings.AdvSettingsManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AntivirusHandler implements SecurityControls {

    private static final Logger LOGGER = Logger.getLogger(AntivirusHandler.class.getName());

    private static final String ANTIVIRUS_ENABLED = "antivirus.enabled";

    public static final String ANTIVIRUS_HOST = "antivirus.host.name";
    public static final String ANTIVIRUS_SERVICE_NAME = "antivirus.service.name";

    public static final String ANTIVIRUS_PORT = "antivirus.port";

    private final AdvSettingsManager advSettingsManager = SettingsManager.getAdvSettingsManager();
    /**
     * Name/value pair handed to the property-XML writer on enable; its "name" must equal
     * ICAP_AV_KEY, the key used for deletion, or add and remove would touch different entries.
     */
    private static final Map<String, String> ANTIVIRUS_CONFIG;

    static {
        ANTIVIRUS_CONFIG = new LinkedHashMap<>();
        ANTIVIRUS_CONFIG.put("name", "icap.av.config");
        ANTIVIRUS_CONFIG.put("value", "com.adventnet.zoho.db.onpremise.securityconfig.antivirus.IcapAvConfigurationImpl");
    }

    public static final String ICAP_AV_KEY = "icap.av.config";

    @Override
    public boolean saveConfig(ZDBRequest req) {
        try {
            JSONObject configObject = new JSONObject(req.getParameter("config"));
            String action = configObject.getString("operation");
            SecurityActions securityActions = SecurityActions.fromString(action);
            switch (securityActions) {
                case ADD -> {
                    addConfig(configObject);
                    LOGGER.log(Level.INFO, "Antivirus configuration added successfully.");
                    return true;
                }
                case DELETE -> {
                    removeConfig();
                    LOGGER.log(Level.INFO, "Antivirus configuration removed successfully.");
                    return true;
                }
                // The exception thrown here is caught by this method's catch, so an unrecognised
                // operation returns false rather than propagating.
                default -> {
                    LOGGER.log(Level.SEVERE, "Invalid action - {0}", action);
                    throw new IllegalArgumentException("Invalid action: " + action);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to due to exception - {0}", e);
            return false;
        }
    }

    @Override
    public JSONObject getConfig(ZDBRequest req) {
        boolean isEnabled = advSettingsManager.getBooleanValue(ANTIVIRUS_ENABLED);
        JSONObject result = new JSONObject();
        result.put("isEnabled", isEnabled);
        if (isEnabled) {
            result.put("config", new JSONObject()
                    .put("hostName", advSettingsManager.getStringValue(ANTIVIRUS_HOST))
                    .put("port", advSettingsManager.getStringValue(ANTIVIRUS_PORT))
                    .put("serviceName", advSettingsManager.getStringValue(ANTIVIRUS_SERVICE_NAME)));
        }
        LOGGER.log(Level.INFO, "Antivirus configuration retrieved successfully.");
        return result;
    }

    @Override
    public String saveConfigSuccessMessage() {
        return "Antivirus configuration saved successfully. Please restart the Analytics Plus service to apply the changes.";
    }

    @Override
    public String saveConfigFailureMessage() {
        return "Failed to save the antivirus configuration. Please check the logs for more details.";
    }

    /**
     * Settings are written first and the XML entry last, so if the XML step throws, the settings
     * stay saved while saveConfig returns false.
     */
    private void addConfig(JSONObject config) {
        advSettingsManager.addSetting(ANTIVIRUS_ENABLED, String.valueOf(true));
        advSettingsManager.addSetting(ANTIVIRUS_HOST, config.getString("hostName"));
        advSettingsManager.addSetting(ANTIVIRUS_SERVICE_NAME, config.getString("serviceName"));
        advSettingsManager.addSetting(ANTIVIRUS_PORT, config.getString("port"));

        XMLFilehandlerUtil xmlFilehandlerUtil = new XMLFilehandlerUtil();
        xmlFilehandlerUtil.addPropInPropertyXMLSafely(ANTIVIRUS_CONFIG);
    }

    /**
     * Disabling blanks host, service name and port to empty strings instead of removing their
     * keys, then deletes the XML entry by ICAP_AV_KEY.
     */
    private void removeConfig() {
        advSettingsManager.addSetting(ANTIVIRUS_ENABLED, String.valueOf(false));
        advSettingsManager.addSetting(ANTIVIRUS_HOST, "");
        advSettingsManager.addSetting(ANTIVIRUS_SERVICE_NAME, "");
        advSettingsManager.addSetting(ANTIVIRUS_PORT, "");

        XMLFilehandlerUtil xmlFilehandlerUtil = new XMLFilehandlerUtil();
        xmlFilehandlerUtil.deletePropInXML(ICAP_AV_KEY);
    }

    /**
     * Reconciles the XML entry with the stored enabled flag, adding it when true and deleting it
     * when false, without touching the settings; failures are logged and swallowed, so the caller
     * gets no signal.
     */
    public void handleForHA() {
        try {
            boolean isEnabled = advSettingsManager.getBooleanValue(ANTIVIRUS_ENABLED);
            XMLFilehandlerUtil xmlFilehandlerUtil = new XMLFilehandlerUtil();
            if (isEnabled) {
                xmlFilehandlerUtil.addPropInPropertyXMLSafely(ANTIVIRUS_CONFIG);
            } else {
                xmlFilehandlerUtil.deletePropInXML(ICAP_AV_KEY);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to handle antivirus config for HA due to exception - {0}", e);
        }
    }
}
