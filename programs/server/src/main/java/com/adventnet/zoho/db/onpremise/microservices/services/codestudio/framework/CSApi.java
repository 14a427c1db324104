/*
 * Holds one shared handle to the node service and gRPC channel manager for these nodes, built when
 * the class loads and reached through INSTANCE() and the generated getters.
 */
package com.adventnet.zoho.db.onpremise.microservices.services.codestudio.framework;

import com.adventnet.zoho.db.onpremise.microservices.services.codestudio.framework.config.node.CSNode;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.core.components.general.config.PCNodeService;

import lombok.Getter;

public class CSApi {
    private static final CSApi INSTANCE = new CSApi();
    /**
     * Type id 24 is the same id that CSNodeEntity.addServiceEntry saves for the node type row; it
     * is assigned after INSTANCE is built, so the constructor must not read it.
     */
    public static final ServerType SERVER_TYPE = ServerType.getServerType(24L);

    @Getter
    private final PCNodeService<CSNode> nodeService;

    @Getter
    private final CSGrpcChannelManager grpcChannelManager;

    private CSApi() {
        nodeService = CSNodeService.INSTANCE();
        grpcChannelManager = CSGrpcChannelManager.INSTANCE();
    }

    public static CSApi INSTANCE() {
        return INSTANCE;
    }
}
