/*
 * Supplies the base AbstractAppNodeChannelManager with the node config manager for NLP Python
 * server nodes. It stores no entity manager of its own and looks one up through NLPPYServerApi on
 * each call.
 */
package com.adventnet.zoho.db.onpremise.microservices.services.nlpPyServer.framework;

import com.adventnet.zoho.db.onpremise.microservices.services.nlpPyServer.framework.config.node.NLPPYServerNode;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.components.multiapp.grpc.AbstractAppNodeChannelManager;

import javax.annotation.Nonnull;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class NLPPYServerGrpcChannelManager extends AbstractAppNodeChannelManager<NLPPYServerNode> {

    /**
     * The getter is package-private so NLPPYServerApi can obtain the singleton, and the private
     * constructor prevents other instances.
     */
    @Getter(AccessLevel.PACKAGE)
    @Accessors(fluent = true)
    private static final NLPPYServerGrpcChannelManager INSTANCE = new NLPPYServerGrpcChannelManager();

    @Nonnull
    @Override
    protected EntityManager<Long, NLPPYServerNode> getEntityManager() {
        return NLPPYServerApi.INSTANCE().getNodeService().getNodeConfigManager();
    }
}
