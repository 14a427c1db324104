package com.adventnet.zoho.db.onpremise.microservices.services.autoML.framework;

import com.adventnet.zoho.db.onpremise.microservices.services.autoML.framework.config.node.MLNode;
import com.zoho.onprem.fw.pc.common.component.task.monitor.HealthChecker;
import com.zoho.onprem.fw.pc.core.components.general.service.MonitoredService;
import com.zoho.toolkit.conf.Config;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Monitored service for AutoML nodes.
 * 
 * Initialization and shutdown do nothing; the service only supplies the
 * reachability checker used to monitor ML nodes.
 */
public class AutoMLService extends MonitoredService<MLNode> {

    /**
     * Nothing to set up here; the config argument is ignored.
     */
    @Override
    protected void doInitialize(Config config) throws Exception {}

    @Override
    public void destroy() throws Exception { }

    /**
     * Provides reachability checkers for ML nodes.
     * 
     * @return Set containing MLReachabilityChecker for monitoring ML node health
     */
    @Nonnull
    @Override
    protected Set<HealthChecker<MLNode>> getReachabilityCheckers() {
        // AutoMLNodeService returns this same singleton checker, so both share one instance.
        // Set.of gives an immutable set.
        return Set.of(MLReachabilityChecker.INSTANCE());
    }
}
