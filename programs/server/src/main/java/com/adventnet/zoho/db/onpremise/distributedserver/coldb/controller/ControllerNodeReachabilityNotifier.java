/*
 * Tracks whether controller nodes are reachable, for columnar DB use. Both callbacks write a
 * global setting keyed by the node's IP, using the loopback address for bundled nodes, set to 1 or
 * 0. Each write also stamps the user-node mapping's modified time. When a node becomes
 * unreachable, it loses all of its user-node mappings. When a non-primary node becomes reachable,
 * it loses only the mappings for the workspaces that the namespace settings associate with it. One
 * shared instance is exposed through getInstance.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.controller;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPColumnarService;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.cache.ColDBUserNodeMapping;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ReachabilityNotifier;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.Collection;

class ControllerNodeReachabilityNotifier implements ReachabilityNotifier<ControllerNode> {

    private static final ControllerNodeReachabilityNotifier INSTANCE = new ControllerNodeReachabilityNotifier();

    private ControllerNodeReachabilityNotifier() {
    }

    public static ControllerNodeReachabilityNotifier getInstance() {
        return INSTANCE;
    }

    @Override
    public void onReachable(ControllerNode controllerNode) {
        setActiveStatus(controllerNode, Boolean.TRUE);
        // Primary nodes keep their mappings when they come back; only non-primary nodes have their
        // workspace mappings cleared.
        if (!controllerNode.isPrimaryNode()) {
            // Failures in this cleanup are swallowed, so the active flag already set to 1 stays in
            // place.
            CodeBlockExecutor.executeSilently((ThrowableBlockExecutor) () -> {
                Collection<Long> workspaceIds = ZAOPColumnarService.getInstance().getColDBNamespaceSettings().getAssociatedNamespaceIdsByNodeId(controllerNode.getId());
                ColDBUserNodeMapping.getInstance().removeNodeMappingByNodeIdAndWorkspaceIds(controllerNode.getId(), workspaceIds);
            });
        }
    }

    @Override
    public void onNotReachable(ControllerNode controllerNode) {
        // Mappings are removed before the flag is written as 0.
        ColDBUserNodeMapping.getInstance().removeNodeMappingByNodeId(controllerNode.getId());
        setActiveStatus(controllerNode, Boolean.FALSE);
    }

    private void setActiveStatus(ControllerNode controllerNode, Boolean status) {
        boolean isBundledNode = controllerNode.getControllerNodeDetails().isBundled();
        String key = "COLDB_IP_" + (isBundledNode ? "127.0.0.1" : controllerNode.getServerEntity().getIp());
        String value = String.valueOf(status ? 1 : 0);
        ZDBGlobalSettings.addSettings(key, value);
        ColDBUserNodeMapping.getInstance().setModifiedTime(System.currentTimeMillis());
    }
}
