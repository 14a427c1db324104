// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.controller.metrics;

import com.zoho.onprem.fw.pc.core.components.general.metrics.DefaultAppMetric;

import org.json.JSONObject;

/** A controller node's application metrics with the size and table count of its store. */
public class ControllerMetric extends DefaultAppMetric {

    private final Long dataSize;
    private final Long tableCount;

    public ControllerMetric(Long nodeId, JSONObject metrics) {
        super(nodeId, metrics);
        this.dataSize = readLong(metrics, "dataSize");
        this.tableCount = readLong(metrics, "tableCount");
    }

    public Long getDataSize() {
        return dataSize;
    }

    public Long getTableCount() {
        return tableCount;
    }
}
