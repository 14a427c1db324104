package com.adventnet.zoho.db.onpremise.microservices.services.autoML.framework;

import com.adventnet.zoho.db.onpremise.microservices.services.autoML.framework.config.node.MLNode;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.components.multiapp.grpc.AbstractAppNodeChannelManager;

import javax.annotation.Nonnull;

import lombok.Generated;

/**
 * gRPC channel manager for AutoML node communication.
 * 
 * This class manages gRPC channels to ML nodes by extending AbstractAppNodeChannelManager
 * and supplying the AutoML node configuration manager.
 */
public class AutoMLGrpcChannelManager extends AbstractAppNodeChannelManager<MLNode> {

    private static final AutoMLGrpcChannelManager INSTANCE = new AutoMLGrpcChannelManager();

    /**
     * Provides the entity manager for MLNode node configuration.
     * 
     * @return EntityManager for accessing ML node configurations
     */
    @Nonnull
    @Override
    protected EntityManager<Long, MLNode> getEntityManager() {
        return AutoMLApi.INSTANCE().getNodeService().getNodeConfigManager();
    }

    /**
     * Private constructor for singleton pattern.
     */
    @Generated
	private AutoMLGrpcChannelManager() {
    }

    /**
     * Gets the singleton instance of AutoMLGrpcChannelManager.
     * 
     * @return The singleton AutoMLGrpcChannelManager instance
     */
    @Generated
	static AutoMLGrpcChannelManager INSTANCE() {
        return INSTANCE;
    }
}
