// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.common.component.task.metrics;

import org.json.JSONObject;

import java.util.Optional;

/** Something whose metrics can be fetched, identified by its node id. */
public interface MetricsCollectable {

    Long getId();

    Optional<JSONObject> fetchMetrics();
}
