/*
 * Lets the base reachability checker reach the node config store, which it looks up through CSApi
 * on each call; a single shared instance is handed out to CSNodeService and CSService.
 */
package com.adventnet.zoho.db.onpremise.microservices.services.codestudio.framework;

import com.adventnet.zoho.db.onpremise.microservices.services.codestudio.framework.config.node.CSNode;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.components.general.config.NodeReachabilityChecker;

import javax.annotation.Nonnull;

public class CSReachabilityChecker extends NodeReachabilityChecker<CSNode> {
    private final static CSReachabilityChecker INSTANCE = new CSReachabilityChecker();

    @Override
    @Nonnull
    protected EntityManager<Long, CSNode> getNodeConfigManager() {
        return CSApi.INSTANCE().getNodeService().getNodeConfigManager();
    }

    /**
     * Private, so INSTANCE() is the only way to get a checker.
     */
    private CSReachabilityChecker() {}

    public static CSReachabilityChecker INSTANCE() {
        return INSTANCE;
    }
}
