/*
 * Fits the AutoML service into the common microservice lifecycle by routing install, start, stop
 * and upgrade requests to named action handlers that AutoMLServiceUtil supplies through the base
 * class, and returns each handler's JSON result unchanged.
 */
package com.adventnet.zoho.db.onpremise.microservices.services.autoML;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.onpremise.microservices.AbstractMicroService;
import com.adventnet.zoho.db.onpremise.microservices.ServiceSettingsAdapter;
import com.adventnet.zoho.db.onpremise.microservices.configRegistry.model.ServiceConfig;

import org.json.JSONObject;

public class AutoMLService extends AbstractMicroService {

    public AutoMLService(ServiceConfig config, ServiceSettingsAdapter serviceSettings) {
        // The util is built from the same config and settings as the service, so its handlers act
        // on this service's stored state.
        super(config, serviceSettings, new AutoMLServiceUtil(config, serviceSettings));
    }

    @Override
    public JSONObject installService(ZDBRequest request) {
        // Installation maps to the handler named deployAutoML rather than to a generic install
        // name.
        return microServiceUtil.actionHandlers.get("deployAutoML").apply(request);
    }

    @Override
    public JSONObject startService(ZDBRequest request) {
        return microServiceUtil.actionHandlers.get("startService").apply(request);
    }

    @Override
    public JSONObject stopService(ZDBRequest request) {
        return microServiceUtil.actionHandlers.get("stopService").apply(request);
    }

    @Override
    public JSONObject upgrade(ZDBRequest request) {
        return microServiceUtil.actionHandlers.get("upgradeService").apply(request);
    }
}
