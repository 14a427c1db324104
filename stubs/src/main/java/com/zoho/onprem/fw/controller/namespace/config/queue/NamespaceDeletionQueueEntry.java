// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.controller.namespace.config.queue;

/** A namespace waiting to be cleaned up from one controller node. */
public class NamespaceDeletionQueueEntry {

    private final Long nodeId;
    private final Long namespaceId;
    private final long queuedTime;

    public NamespaceDeletionQueueEntry(Long nodeId, Long namespaceId) {
        this.nodeId = nodeId;
        this.namespaceId = namespaceId;
        this.queuedTime = System.currentTimeMillis();
    }

    public Long getNodeId() {
        return nodeId;
    }

    public Long getNamespaceId() {
        return namespaceId;
    }

    public long getQueuedTime() {
        return queuedTime;
    }
}
