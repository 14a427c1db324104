/*
 * Runs the NLP Python server as a monitored platform service; NLPPYNodeEntity's service entry
 * names this class, and its monitoring relies on the reachability checkers it returns.
 */
package com.adventnet.zoho.db.onpremise.microservices.services.nlpPyServer.framework;

import com.adventnet.zoho.db.onpremise.microservices.services.nlpPyServer.framework.config.node.NLPPYServerNode;
import com.zoho.onprem.fw.pc.common.component.task.monitor.HealthChecker;
import com.zoho.onprem.fw.pc.core.components.general.service.MonitoredService;
import com.zoho.toolkit.conf.Config;

import java.util.Set;

import javax.annotation.Nonnull;

public class NLPPYServerService extends MonitoredService<NLPPYServerNode> {
    @Override
    protected void doInitialize(Config config) throws Exception {

    }

    @Override
    public void destroy() throws Exception {

    }

    @Nonnull
    @Override
    protected Set<HealthChecker<NLPPYServerNode>> getReachabilityCheckers() {
        // The set holds only the shared singleton checker, so monitoring uses the same node config
        // manager as the rest of this service.
        return Set.of(NLPPYServerReachabilityChecker.INSTANCE());
    }


}
