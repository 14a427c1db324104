/*
 * Checks whether NLP Python server nodes can be reached. The base NodeReachabilityChecker is given
 * the node config manager, fetched through NLPPYServerApi on every call rather than stored, so it
 * always matches the one NLPPYServerNodeService built.
 */
package com.adventnet.zoho.db.onpremise.microservices.services.nlpPyServer.framework;

import com.adventnet.zoho.db.onpremise.microservices.services.nlpPyServer.framework.config.node.NLPPYServerNode;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.components.general.config.NodeReachabilityChecker;

import javax.annotation.Nonnull;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class NLPPYServerReachabilityChecker extends NodeReachabilityChecker<NLPPYServerNode> {
    /**
     * The public fluent INSTANCE() getter is the only way to obtain it, since the constructor is
     * private.
     */
    @Getter(AccessLevel.PUBLIC)
    @Accessors(fluent = true)
    private static final NLPPYServerReachabilityChecker INSTANCE = new NLPPYServerReachabilityChecker();

    @Nonnull
    @Override
    protected EntityManager<Long, NLPPYServerNode> getNodeConfigManager() {
        return NLPPYServerApi.INSTANCE().getNodeService().getNodeConfigManager();
    }
}
