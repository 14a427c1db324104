// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.redis.metrics;

import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricEntity;

import org.json.JSONObject;

/** Memory in bytes, connected clients and start time of a Redis node. */
public class PCRedisMetric extends MetricEntity {

    private final Long allocatedMemory;
    private final Long usedMemory;
    private final Long connectedClients;
    private final Long uptime;

    public PCRedisMetric(Long nodeId, JSONObject metrics) {
        super(nodeId);
        this.allocatedMemory = readLong(metrics, "allocatedMemory");
        this.usedMemory = readLong(metrics, "usedMemory");
        this.connectedClients = readLong(metrics, "connectedClients");
        this.uptime = readLong(metrics, "uptime");
    }

    public Long getAllocatedMemory() {
        return allocatedMemory;
    }

    public Long getUsedMemory() {
        return usedMemory;
    }

    public Long getConnectedClients() {
        return connectedClients;
    }

    public Long getUptime() {
        return uptime;
    }
}
