// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.controller;

import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.pc.common.component.task.monitor.NodeStatus;

import java.util.Collection;

/** Picks the controller node that serves a namespace: an active one among its nodes, else the first. */
public class ColDBLoadBalancer {

    private final ControllerAPI api;

    ColDBLoadBalancer(ControllerAPI api) {
        this.api = api;
    }

    /** The node serving the namespace, or null when the namespace is on no node. */
    public ControllerNode getControllerNode(Long namespaceId) {
        Collection<ControllerNode> nodes;
        try {
            nodes = api.getColDBNamespaceSettings().getControllerNodesByNamespaceId(namespaceId);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return nodes.stream().filter(node -> node.getNodeStatus() == NodeStatus.ACTIVE).findFirst()
                .orElse(nodes.stream().findFirst().orElse(null));
    }
}
