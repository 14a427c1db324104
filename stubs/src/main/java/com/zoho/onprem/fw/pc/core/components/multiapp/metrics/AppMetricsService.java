// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.multiapp.metrics;

import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsCollectable;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsService;
import com.zoho.onprem.fw.pc.core.components.general.metrics.DefaultAppMetric;

import org.json.JSONObject;

/** Recent metrics of the application nodes. */
public class AppMetricsService extends MetricsService<MetricsCollectable, DefaultAppMetric> {

    private static final AppMetricsService INSTANCE = new AppMetricsService();

    public static AppMetricsService INSTANCE() {
        return INSTANCE;
    }

    @Override
    protected DefaultAppMetric toMetric(Long nodeId, JSONObject metrics) {
        return new DefaultAppMetric(nodeId, metrics);
    }
}
