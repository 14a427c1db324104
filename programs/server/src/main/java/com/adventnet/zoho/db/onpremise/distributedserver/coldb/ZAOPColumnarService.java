/*
 * Single shared entry point to the columnar services. The workspace config manager and the
 * user-node mapping come from their own getInstance methods. Controller settings, namespace
 * settings, the node service and its reachability checker are fetched from
 * ControllerAPI.INSTANCE() on every call. It holds no state of its own, so callers always get what
 * those sources return at the time of the call.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb;

import com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.cache.ColDBUserNodeMapping;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.config.ColDBWorkspaceConfigManager;
import com.zoho.onprem.fw.controller.ControllerAPI;
import com.zoho.onprem.fw.controller.namespace.settings.ColDBNamespaceSettings;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.controller.settings.ControllerSettings;
import com.zoho.onprem.fw.pc.core.components.general.config.NodeReachabilityChecker;
import com.zoho.onprem.fw.pc.core.components.general.config.PCNodeService;

public class ZAOPColumnarService {

    private static final ZAOPColumnarService INSTANCE = new ZAOPColumnarService();

    /**
     * Private, so the eagerly created INSTANCE returned by getInstance is the only object of this
     * class.
     */
    private ZAOPColumnarService() {
    }

    public static ZAOPColumnarService getInstance() {
        return INSTANCE;
    }

    public ColDBWorkspaceConfigManager getColDBWorkspaceConfigManager() {
        return ColDBWorkspaceConfigManager.getInstance();
    }

    public ColDBUserNodeMapping getColDBUserNodeMapping() {
        return ColDBUserNodeMapping.getInstance();
    }

    public ControllerSettings getControllerSettings() {
        return ControllerAPI.INSTANCE().getControllerSettings();
    }

    public ColDBNamespaceSettings getColDBNamespaceSettings() {
        return ControllerAPI.INSTANCE().getColDBNamespaceSettings();
    }

    public PCNodeService<ControllerNode> getControllerNodeService() {
        return ControllerAPI.INSTANCE().getNodeService();
    }

    /**
     * Equivalent to getControllerNodeService().getNodeReachabilityChecker().
     */
    public NodeReachabilityChecker<ControllerNode> getNodeReachabilityChecker() {
        return ControllerAPI.INSTANCE().getNodeService().getNodeReachabilityChecker();
    }
}
