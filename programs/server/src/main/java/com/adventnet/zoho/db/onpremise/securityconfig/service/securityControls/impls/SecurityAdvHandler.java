/*
 * Meets the SecurityControls contract with fixed answers: saveConfig always returns false and
 * getConfig returns null, so callers get a failed save and no configuration; only the two message
 * methods return text.
 */
package com.adventnet.zoho.db.onpremise.securityconfig.service.securityControls.impls;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.onpremise.securityconfig.service.securityControls.SecurityControls;

import org.json.JSONObject;

public class SecurityAdvHandler implements SecurityControls {
    @Override
    public boolean saveConfig(ZDBRequest req) {
        return false;
    }

    @Override
    public JSONObject getConfig(ZDBRequest req) {
        return null;
    }

    @Override
    public String saveConfigSuccessMessage() {
        return "Security configurations successfully.";
    }

    @Override
    public String saveConfigFailureMessage() {
        return "Failed to save security configurations. Please check the logs for more info";
    }
}
