/*
 * Contract for a security control that saves and reads its config from a request and supplies save
 * result messages.
 */
package com.adventnet.zoho.db.onpremise.securityconfig.service.securityControls;

import com.adventnet.zoho.db.common.ZDBRequest;

import org.json.JSONObject;

public interface SecurityControls {

    boolean saveConfig(ZDBRequest request);

    JSONObject getConfig(ZDBRequest request);

    String saveConfigSuccessMessage();

    String saveConfigFailureMessage();

}
