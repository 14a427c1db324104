/*
 * Monitored service for these nodes, named by the service row that CSNodeEntity saves; initialise
 * and destroy do nothing, so its work is the health checks it hands to the base class.
 */
package com.adventnet.zoho.db.onpremise.microservices.services.codestudio.framework;

import com.adventnet.zoho.db.onpremise.microservices.services.codestudio.framework.config.node.CSNode;
import com.zoho.onprem.fw.pc.common.component.task.monitor.HealthChecker;
import com.zoho.onprem.fw.pc.core.components.general.service.MonitoredService;
import com.zoho.toolkit.conf.Config;

import java.util.Set;

import javax.annotation.Nonnull;

public class CSService extends MonitoredService<CSNode> {
    protected void doInitialize(Config config) throws Exception {}

    public void destroy() throws Exception {}

    @Nonnull
    @Override
    protected Set<HealthChecker<CSNode>> getReachabilityCheckers() {
        // Set.of gives an immutable one-element set holding the shared checker instance.
        return Set.of(CSReachabilityChecker.INSTANCE());
    }
}
