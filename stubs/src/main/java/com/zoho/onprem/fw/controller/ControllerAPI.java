// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.controller;

import com.zoho.onprem.fw.controller.namespace.settings.ColDBNamespaceSettings;
import com.zoho.onprem.fw.controller.settings.ControllerSettings;

/** The entry to the controller nodes: their registry, settings, namespaces and load balancing. */
public final class ControllerAPI {

    private static final ControllerAPI INSTANCE = new ControllerAPI();

    private final ControllerSettings controllerSettings = new ControllerSettings();
    private final ColDBNamespaceSettings namespaceSettings = new ColDBNamespaceSettings();
    private final ColDBLoadBalancer loadBalancer = new ColDBLoadBalancer(this);

    private ControllerAPI() {
    }

    public static ControllerAPI INSTANCE() {
        return INSTANCE;
    }

    public ControllerNodeService getNodeService() {
        return ControllerNodeService.INSTANCE();
    }

    public ControllerSettings getControllerSettings() {
        return controllerSettings;
    }

    public ColDBNamespaceSettings getColDBNamespaceSettings() {
        return namespaceSettings;
    }

    public ColDBLoadBalancer getColDBLoadBalancer() {
        return loadBalancer;
    }
}
