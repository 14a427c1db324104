/*
 * Gives the base channel manager the node config store it works over, as one instance that only
 * classes in this package can fetch.
 */
package com.adventnet.zoho.db.onpremise.microservices.services.codestudio.framework;

import com.adventnet.zoho.db.onpremise.microservices.services.codestudio.framework.config.node.CSNode;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.components.multiapp.grpc.AbstractAppNodeChannelManager;

import javax.annotation.Nonnull;

public class CSGrpcChannelManager extends AbstractAppNodeChannelManager<CSNode> {
    private static final CSGrpcChannelManager INSTANCE = new CSGrpcChannelManager();

    /**
     * Looked up through CSApi on each call rather than kept in a field, because this instance is
     * created while CSApi's constructor is still running and CSApi.INSTANCE() is not yet set then.
     */
    @Override
    @Nonnull
    protected EntityManager<Long, CSNode> getEntityManager() {
        return CSApi.INSTANCE().getNodeService().getNodeConfigManager();
    }

    private CSGrpcChannelManager() {}

    static CSGrpcChannelManager INSTANCE() {
        return INSTANCE;
    }
}
