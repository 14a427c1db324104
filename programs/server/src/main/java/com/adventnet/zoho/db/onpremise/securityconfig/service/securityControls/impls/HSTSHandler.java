/*
 * Turns HSTS on or off. Enabling stores max-age, include-subdomains and preload settings plus an
 * enabled flag, writes an enable entry to the property XML, and writes a Strict-Transport-Security
 * header built from the same values to the headers XML. saveConfig sends the JSON operation to
 * addConfig or removeConfig, and getConfig reads the settings back. handleForHA re-syncs only the
 * property-XML entry from the stored enabled setting.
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

public class HSTSHandler implements SecurityControls {

    private static final Logger LOGGER = Logger.getLogger(HSTSHandler.class.getName());

    private static final String HSTS_ENABLED = "hsts.enabled";
    private static final String HSTS_MAX_AGE = "hsts.max.age";
    private static final String HSTS_SUBDOMAINS = "hsts.include.subdomains";
    private static final String HSTS_PRELOAD = "hsts.preload";

    private final AdvSettingsManager advSettingsManager = SettingsManager.getAdvSettingsManager();

    /**
     * Name/value pair written to the property XML on enable; its "name" must match HSTS_KEY, the
     * key that removal deletes.
     */
    private static final Map<String, String> HSTS_CONFIG;

    static {
        HSTS_CONFIG = new LinkedHashMap<>();
        HSTS_CONFIG.put("name", "enable.hsts");
        HSTS_CONFIG.put("value", "true");
    }

    private static final String HSTS_KEY = "enable.hsts";

    @Override
    public boolean saveConfig(ZDBRequest req) {
        try {
            JSONObject configObject = new JSONObject(req.getParameter("config"));
            String action = configObject.getString("operation");
            SecurityActions securityActions = SecurityActions.fromString(action);
            switch (securityActions) {
                case ADD -> {
                    addConfig(configObject);
                    LOGGER.log(Level.INFO, "HSTS configuration added successfully.");
                    return true;
                }
                case DELETE -> {
                    removeConfig();
                    LOGGER.log(Level.INFO, "HSTS configuration removed successfully.");
                    return true;
                }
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
        boolean isEnabled = advSettingsManager.getBooleanValue(HSTS_ENABLED);
        JSONObject result = new JSONObject();
        result.put("isEnabled", isEnabled);

        if (isEnabled) {
            result.put("config", new JSONObject()
                    .put("maxAge", advSettingsManager.getStringValue(HSTS_MAX_AGE))
                    .put("includeSubDomain", advSettingsManager.getBooleanValue(HSTS_SUBDOMAINS))
                    .put("preLoad", advSettingsManager.getBooleanValue(HSTS_PRELOAD)));
        }
        LOGGER.log(Level.INFO, "HSTS configuration retrieved successfully.");
        return result;
    }

    @Override
    public String saveConfigSuccessMessage() {
        return "HSTS configuration saved successfully. Please restart the Analytics Plus service to apply the changes.";
    }

    @Override
    public String saveConfigFailureMessage() {
        return "Failed to save HSTS configuration. Please check the logs for more info";
    }

    /**
     * The request strings are stored verbatim, and only buildHSTSHeader interprets them. The
     * property entry is written before the header, which goes through addPropInSafeHeadersXML.
     */
    private void addConfig(JSONObject config) {
        String maxAge = config.getString("maxAge");
        String includeSubDomain = config.getString("includeSubDomain");
        String preLoad = config.getString("preLoad");

        advSettingsManager.addSetting(HSTS_ENABLED, String.valueOf(true));
        advSettingsManager.addSetting(HSTS_MAX_AGE, maxAge);
        advSettingsManager.addSetting(HSTS_SUBDOMAINS, includeSubDomain);
        advSettingsManager.addSetting(HSTS_PRELOAD, preLoad);


        XMLFilehandlerUtil xmlFilehandlerUtil = new XMLFilehandlerUtil();
        xmlFilehandlerUtil.addPropInPropertyXMLSafely(HSTS_CONFIG);
        xmlFilehandlerUtil.addPropInSafeHeadersXML("Strict-Transport-Security", buildHSTSHeader(maxAge, includeSubDomain, preLoad));
    }

    /**
     * Directives are appended only for a case-insensitive "true". Example: maxAge "31536000",
     * includeSubDomain "TRUE" and preLoad "false" give "max-age=31536000; includeSubDomains". A
     * null or empty maxAge omits the max-age part, so the result then starts with "; " or is
     * empty.
     */
    private String buildHSTSHeader(String maxAge, String includeSubDomain, String preLoad) {
        StringBuilder headerBuilder = new StringBuilder();
        if (maxAge != null && !maxAge.isEmpty()) {
            headerBuilder.append("max-age=").append(maxAge);
        }
        if ("true".equalsIgnoreCase(includeSubDomain)) {
            headerBuilder.append("; includeSubDomains");
        }
        if ("true".equalsIgnoreCase(preLoad)) {
            headerBuilder.append("; preload");
        }
        return headerBuilder.toString();
    }


    /**
     * Only flips the enabled flag and deletes the property-XML entry. The max-age and flag
     * settings stay stored, and getConfig hides them because it checks the flag first. The header
     * entry written by addConfig is not touched here.
     */
    private void removeConfig() {
        advSettingsManager.addSetting(HSTS_ENABLED, String.valueOf(false));
        XMLFilehandlerUtil xmlFilehandlerUtil = new XMLFilehandlerUtil();
        xmlFilehandlerUtil.deletePropInXML(HSTS_KEY);
    }

    /**
     * Re-applies only the property-XML entry from the stored setting, not the header; exceptions
     * are logged and not rethrown.
     */
    public void handleForHA() {
        try {
            boolean isEnabled = advSettingsManager.getBooleanValue(HSTS_ENABLED);
            XMLFilehandlerUtil xmlFilehandlerUtil = new XMLFilehandlerUtil();
            if (isEnabled) {
                xmlFilehandlerUtil.addPropInPropertyXMLSafely(HSTS_CONFIG);

            } else {
                xmlFilehandlerUtil.deletePropInXML(HSTS_KEY);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to handle HSTS for HA due to exception - {0}", e);
        }
    }
}
