// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.controller.namespace.settings;

import com.zoho.onprem.fw.controller.ControllerNodeService;
import com.zoho.onprem.fw.controller.namespace.config.ColDBNamespaceMapping;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.entity.EntityManagerFactory;
import com.zoho.onprem.fw.entity.ROEntityManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Which namespaces are assigned to which controller nodes, read from the namespace mappings. */
public class ColDBNamespaceSettings {

    private final ROEntityManager<Long, ColDBNamespaceMapping> mappings = EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(ColDBNamespaceMapping.class);

    public Collection<Long> getAssociatedNamespaceIdsByNodeId(Long nodeId) throws Exception {
        Set<Long> namespaceIds = new LinkedHashSet<>();
        for (ColDBNamespaceMapping mapping : mappings.getAll()) {
            if (Objects.equals(mapping.getNodeId(), nodeId)) {
                namespaceIds.add(mapping.getNamespaceId());
            }
        }
        return namespaceIds;
    }

    public Collection<Long> getAssociatedNodeIdsByNamespaceId(Long namespaceId) throws Exception {
        Set<Long> nodeIds = new LinkedHashSet<>();
        for (ColDBNamespaceMapping mapping : mappings.getAll()) {
            if (Objects.equals(mapping.getNamespaceId(), namespaceId)) {
                nodeIds.add(mapping.getNodeId());
            }
        }
        return nodeIds;
    }

    public Collection<ControllerNode> getControllerNodesByNamespaceId(Long namespaceId) throws Exception {
        List<ControllerNode> nodes = new ArrayList<>();
        for (Long nodeId : getAssociatedNodeIdsByNamespaceId(namespaceId)) {
            ControllerNodeService.INSTANCE().getNodeConfigManager().get(nodeId).ifPresent(nodes::add);
        }
        return nodes;
    }
}
