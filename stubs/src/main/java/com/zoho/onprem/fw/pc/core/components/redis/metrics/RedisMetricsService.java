// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.redis.metrics;

import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsCollectable;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsService;

import org.json.JSONObject;

/** Recent metrics of the Redis nodes. */
public class RedisMetricsService extends MetricsService<MetricsCollectable, PCRedisMetric> {

    private static final RedisMetricsService INSTANCE = new RedisMetricsService();

    public static RedisMetricsService INSTANCE() {
        return INSTANCE;
    }

    @Override
    protected PCRedisMetric toMetric(Long nodeId, JSONObject metrics) {
        return new PCRedisMetric(nodeId, metrics);
    }
}
