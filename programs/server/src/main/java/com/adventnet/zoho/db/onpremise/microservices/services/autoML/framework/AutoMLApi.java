package com.adventnet.zoho.db.onpremise.microservices.services.autoML.framework;

import com.adventnet.zoho.db.onpremise.microservices.services.autoML.framework.config.node.MLNode;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.core.components.general.config.PCNodeService;

import lombok.Generated;
import lombok.Getter;

/**
 * Central API access point for AutoML framework operations.
 * 
 * This singleton provides access to the AutoML node service and the gRPC channel manager.
 */
public class AutoMLApi {

    private static final AutoMLApi INSTANCE = new AutoMLApi();

    /**
     * The ServerType identifier for AutoML nodes.
     */
    public static final ServerType SERVER_TYPE = ServerType.getServerType(22L);

    @Getter
    private final PCNodeService<MLNode> nodeService;

    @Getter
    private final AutoMLGrpcChannelManager grpcChannelManager;

    /**
     * Private constructor for singleton pattern.
     * Initializes node service and gRPC channel manager instances.
     */
    private AutoMLApi() {
        nodeService = AutoMLNodeService.INSTANCE();
        grpcChannelManager = AutoMLGrpcChannelManager.INSTANCE();
    }

    /**
     * Gets the singleton instance of AutoMLApi.
     * 
     * @return The singleton AutoMLApi instance
     */
    
    @Generated
	public static AutoMLApi INSTANCE() {
        return INSTANCE;
    }
}
