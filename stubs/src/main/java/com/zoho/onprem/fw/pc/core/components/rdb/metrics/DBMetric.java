// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.rdb.metrics;

import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricEntity;

import org.json.JSONObject;

/** Data size in bytes, table count and start time of a database node. */
public class DBMetric extends MetricEntity {

    private final Long dataSize;
    private final Long tableCount;
    private final Long uptime;

    public DBMetric(Long nodeId, JSONObject metrics) {
        super(nodeId);
        this.dataSize = readLong(metrics, "dataSize");
        this.tableCount = readLong(metrics, "tableCount");
        this.uptime = readLong(metrics, "uptime");
    }

    public Long getDataSize() {
        return dataSize;
    }

    public Long getTableCount() {
        return tableCount;
    }

    public Long getUptime() {
        return uptime;
    }
}
