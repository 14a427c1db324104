// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.controller.namespace.config;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Table;

/** A namespace (a workspace of the columnar store) assigned to one controller node. */
@Table(name = "ColDBNamespaceMapping")
public class ColDBNamespaceMapping implements Entity<Long> {

    @Column(name = "ID", isIdentifier = true)
    private Long id;

    @Column(name = "NODE_ID")
    private Long nodeId;

    @Column(name = "NAMESPACE_ID")
    private Long namespaceId;

    public ColDBNamespaceMapping() {
    }

    public ColDBNamespaceMapping(Long nodeId, Long namespaceId) {
        this.nodeId = nodeId;
        this.namespaceId = namespaceId;
    }

    @Override
    public Long getId() {
        return id;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public Long getNamespaceId() {
        return namespaceId;
    }
}
