// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.rdb.metrics;

import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsCollectable;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsService;

import org.json.JSONObject;

/** Hands out the metrics service of the database nodes. */
public final class DBMetricsServiceFactory {

    private static final DBMetricsServiceFactory INSTANCE = new DBMetricsServiceFactory();

    private final MetricsService<MetricsCollectable, DBMetric> dbMetricsService = new MetricsService<MetricsCollectable, DBMetric>() {
        @Override
        protected DBMetric toMetric(Long nodeId, JSONObject metrics) {
            return new DBMetric(nodeId, metrics);
        }
    };

    private DBMetricsServiceFactory() {
    }

    public static DBMetricsServiceFactory INSTANCE() {
        return INSTANCE;
    }

    public MetricsService<MetricsCollectable, DBMetric> getDbMetricsService() {
        return dbMetricsService;
    }
}
