// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.common.component.task.metrics;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the most recent metrics of each node. A reading is taken by {@link #collect} from the
 * node's fetched metrics, or handed in by {@link #record}.
 */
public abstract class MetricsService<M extends MetricsCollectable, ME extends MetricEntity> {

    private final Map<Long, ME> recentMetrics = new ConcurrentHashMap<>();

    /** Builds a reading of the node from its fetched metrics. */
    protected abstract ME toMetric(Long nodeId, JSONObject metrics);

    public Optional<ME> collect(M node) {
        Optional<ME> metric = node.fetchMetrics().map(json -> toMetric(node.getId(), json));
        metric.ifPresent(this::record);
        return metric;
    }

    public void record(ME metric) {
        recentMetrics.put(metric.getNodeId(), metric);
    }

    public Optional<ME> getRecentMetrics(Long nodeId) {
        return Optional.ofNullable(recentMetrics.get(nodeId));
    }

    public Collection<ME> getRecentMetricsForAllNodes() {
        return new ArrayList<>(recentMetrics.values());
    }

    public void removeMetrics(Long nodeId) {
        recentMetrics.remove(nodeId);
    }
}
