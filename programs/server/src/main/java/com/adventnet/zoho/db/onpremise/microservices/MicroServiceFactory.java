/*
 * Keeps one shared MicroService instance per supported name, built once when the class loads, and
 * hands them to callers such as the REST controller. Each instance pairs its registry config with
 * a ServiceSettings adapter keyed by the same lowercase name.
 */
package com.adventnet.zoho.db.onpremise.microservices;

import com.adventnet.zoho.db.onpremise.microservices.configRegistry.MicroServiceConfigRegistry;
import com.adventnet.zoho.db.onpremise.microservices.configRegistry.model.ServiceConfig;
import com.adventnet.zoho.db.onpremise.microservices.services.ServiceSettings;
import com.adventnet.zoho.db.onpremise.microservices.services.autoML.AutoMLService;
import com.adventnet.zoho.db.onpremise.microservices.services.codestudio.CodeStudioService;

import java.util.HashMap;
import java.util.Map;

public class MicroServiceFactory {

    /**
     * Filled only during class initialization and only read afterwards, so lookups always see the
     * same two entries.
     */
    private static final Map<String, MicroService> SERVICES = new HashMap<>();

    static {
        initialize();
    }

    private static void initialize() {
        ServiceConfig dsmlConfig = MicroServiceConfigRegistry.get("dsml");
        ServiceSettingsAdapter serviceSettingsAdapter = new ServiceSettings("dsml");
        SERVICES.put("dsml", new AutoMLService(dsmlConfig, serviceSettingsAdapter));

        ServiceConfig codeStudioConfig = MicroServiceConfigRegistry.get("codestudio");
        ServiceSettingsAdapter codeStudioSettings = new ServiceSettings("codestudio");
        SERVICES.put("codestudio", new CodeStudioService(codeStudioConfig, codeStudioSettings));
    }
                                           
    public static MicroService getMicroService(String serviceName) throws Exception {
        // The lookup is case-sensitive: "dsml" resolves, but "DSML" does not and is rejected
        // below.
        MicroService microService = SERVICES.getOrDefault(serviceName, null);
        if (microService == null) {
            throw new IllegalArgumentException("Invalid Service Name");
        }
        return microService;
    }
}
