// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.general.metrics;

import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricEntity;

import org.json.JSONObject;

/** Memory, disk, CPU and start time of an application node, in bytes, percent and epoch millis. */
public class DefaultAppMetric extends MetricEntity {

    private final Long allocatedAppMemory;
    private final Long usedAppMemory;
    private final Long systemTotalMemory;
    private final Long systemAvailableMemory;
    private final Long diskTotalSpace;
    private final Long diskAvailableSpace;
    private final Double cpuUsage;
    private final Long uptime;

    public DefaultAppMetric(Long nodeId, JSONObject metrics) {
        super(nodeId);
        this.allocatedAppMemory = readLong(metrics, "allocatedAppMemory");
        this.usedAppMemory = readLong(metrics, "usedAppMemory");
        this.systemTotalMemory = readLong(metrics, "systemTotalMemory");
        this.systemAvailableMemory = readLong(metrics, "systemAvailableMemory");
        this.diskTotalSpace = readLong(metrics, "diskTotalSpace");
        this.diskAvailableSpace = readLong(metrics, "diskAvailableSpace");
        this.cpuUsage = readDouble(metrics, "cpuUsage");
        this.uptime = readLong(metrics, "uptime");
    }

    public Long getAllocatedAppMemory() {
        return allocatedAppMemory;
    }

    public Long getUsedAppMemory() {
        return usedAppMemory;
    }

    public Long getSystemTotalMemory() {
        return systemTotalMemory;
    }

    public Long getSystemAvailableMemory() {
        return systemAvailableMemory;
    }

    public Long getDiskTotalSpace() {
        return diskTotalSpace;
    }

    public Long getDiskAvailableSpace() {
        return diskAvailableSpace;
    }

    public Double getCpuUsage() {
        return cpuUsage;
    }

    /** The time the node started, in epoch milliseconds. */
    public Long getUptime() {
        return uptime;
    }
}
