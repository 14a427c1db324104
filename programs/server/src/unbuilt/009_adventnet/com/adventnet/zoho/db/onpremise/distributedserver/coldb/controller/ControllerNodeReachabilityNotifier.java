/*
 * Turns controller node reachability changes into a per-node active flag in the global settings,
 * and drops cached user-to-node mappings for the node. The instance is the notifier that
 * COLDBService registers with the controller node reachability checker. On loss, all mappings for
 * the node are removed before the flag goes to "0". On recovery, the flag goes to "1" and, for
 * non-primary nodes, the mappings for that node's workspaces are removed.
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
        // Mappings are cleared on recovery only for non-primary nodes. A failure while fetching or
        // removing them does not undo the flag already set above.
        if (!controllerNode.isPrimaryNode()) {
            CodeBlockExecutor.executeSilently((ThrowableBlockExecutor) () -> {
                Collection<Long> workspaceIds = ZAOPColumnarService.getInstance().getColDBNamespaceSettings().getAssociatedNamespaceIdsByNodeId(controllerNode.getId());
                ColDBUserNodeMapping.getInstance().removeNodeMappingByNodeIdAndWorkspaceIds(controllerNode.getId(), workspaceIds);
            });
        }
    }

    @Override
    public void onNotReachable(ControllerNode controllerNode) {
        ColDBUserNodeMapping.getInstance().removeNodeMappingByNodeId(controllerNode.getId());
        setActiveStatus(controllerNode, Boolean.FALSE);

    }

    private void setActiveStatus(ControllerNode controllerNode, Boolean status) {
        boolean isBundledNode = controllerNode.getControllerNodeDetails().isBundled();
        String key = "COLDB_IP_" + (isBundledNode ? "127.0.0.1" : controllerNode.getServerEntity().getIp());
        // TRUE is stored as "1" and FALSE as "0".
        String value = String.valueOf(status ? 1 : 0);
        ZDBGlobalSettings.addSettings(key, value);
    }
}
