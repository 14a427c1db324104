// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.controller.namespace.config;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public class NodeNamespaceAssociation {

    private final Long nodeId;
    private final Set<Long> namespaceIds;

    private NodeNamespaceAssociation(Long nodeId, Set<Long> namespaceIds) {
        this.nodeId = nodeId;
        this.namespaceIds = namespaceIds;
    }

    public static NodeNamespaceAssociationBuilder builder() {
        return new NodeNamespaceAssociationBuilder();
    }

    public Long getNodeId() {
        return nodeId;
    }

    public Set<Long> getNamespaceIds() {
        return namespaceIds;
    }

    public static class NodeNamespaceAssociationBuilder {
        private Long nodeId;
        private final Set<Long> namespaceIds = new LinkedHashSet<>();

        public NodeNamespaceAssociationBuilder nodeId(Long nodeId) {
            this.nodeId = nodeId;
            return this;
        }

        public NodeNamespaceAssociationBuilder addNamespaceId(Long namespaceId) {
            namespaceIds.add(namespaceId);
            return this;
        }

        public NodeNamespaceAssociation build() {
            return new NodeNamespaceAssociation(nodeId, new LinkedHashSet<>(namespaceIds));
        }
    }
}
