// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.controller.metrics;

import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsCollectable;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsService;

import org.json.JSONObject;

/** Recent metrics of the controller nodes. */
public class ControllerMetricsService extends MetricsService<MetricsCollectable, ControllerMetric> {

    private static final ControllerMetricsService INSTANCE = new ControllerMetricsService();

    public static ControllerMetricsService INSTANCE() {
        return INSTANCE;
    }

    @Override
    protected ControllerMetric toMetric(Long nodeId, JSONObject metrics) {
        return new ControllerMetric(nodeId, metrics);
    }
}
