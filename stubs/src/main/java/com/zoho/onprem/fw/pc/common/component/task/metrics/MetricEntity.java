// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.common.component.task.metrics;

import org.json.JSONObject;

/** One reading of a node's metrics, taken at a time. */
public abstract class MetricEntity {

    private final Long nodeId;
    private final long collectedTime;

    protected MetricEntity(Long nodeId) {
        this.nodeId = nodeId;
        this.collectedTime = System.currentTimeMillis();
    }

    public Long getNodeId() {
        return nodeId;
    }

    public long getCollectedTime() {
        return collectedTime;
    }

    /** The number under the key, or null when it is absent. */
    protected static Long readLong(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key) ? json.getLong(key) : null;
    }

    protected static Double readDouble(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key) ? json.getDouble(key) : null;
    }
}
