/*
 * Routes install, start, stop and upgrade calls for Code Studio to handlers that
 * CodeStudioServiceUtil registers in the shared actionHandlers map, applies the chosen handler to
 * the request, and returns its JSON reply. Each lookup key must match a registered name, because a
 * key with no entry makes get return null and the call fail.
 */
package com.adventnet.zoho.db.onpremise.microservices.services.codestudio;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.onpremise.microservices.AbstractMicroService;
import com.adventnet.zoho.db.onpremise.microservices.ServiceSettingsAdapter;
import com.adventnet.zoho.db.onpremise.microservices.configRegistry.model.ServiceConfig;

import org.json.JSONObject;

/**
 * Handles installation, startup, and upgrade of FaaSCTL CLI tool.
 */
public class CodeStudioService extends AbstractMicroService {

    public CodeStudioService(ServiceConfig config, ServiceSettingsAdapter adapter) {
        // Builds the helper with the same config and adapter that the base class receives.
        super(config, adapter, new CodeStudioServiceUtil(config, adapter));
    }

    @Override
    public JSONObject installService(ZDBRequest request) {
        return microServiceUtil.actionHandlers.get("deploy").apply(request);
    }

    @Override
    public JSONObject startService(ZDBRequest zdbRequest) {
        return microServiceUtil.actionHandlers.get("startService").apply(zdbRequest);
    }

    @Override
    public JSONObject stopService(ZDBRequest zdbRequest) {
        return microServiceUtil.actionHandlers.get("stopService").apply(zdbRequest);
    }

    @Override
    public JSONObject upgrade(ZDBRequest zdbRequest) {
        return microServiceUtil.actionHandlers.get("upgradeService").apply(zdbRequest);
    }

}
