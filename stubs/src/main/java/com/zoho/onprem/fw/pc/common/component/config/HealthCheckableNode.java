// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.common.component.config;

import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;

/** A node whose health is checked on its host; its active status is the last check's result. */
public interface HealthCheckableNode {

    Long getId();

    String getHost();

    ActiveStatus getActiveStatus();
}
