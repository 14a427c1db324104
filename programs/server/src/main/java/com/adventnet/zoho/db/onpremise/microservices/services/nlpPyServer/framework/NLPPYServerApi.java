/*
 * Single shared entry point for the NLP Python server, reached through INSTANCE(); it exposes the
 * server type, the node service and the gRPC channel manager. The channel manager and reachability
 * checker call back into INSTANCE().getNodeService() to reach the node config manager, so these
 * singletons depend on one another.
 */
package com.adventnet.zoho.db.onpremise.microservices.services.nlpPyServer.framework;

import com.adventnet.zoho.db.onpremise.microservices.services.nlpPyServer.framework.config.node.NLPPYServerNode;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.core.components.general.config.PCNodeService;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
public class NLPPYServerApi {
    @Getter
    @Accessors(fluent = true)
    private static final NLPPYServerApi INSTANCE = new NLPPYServerApi();

    public static final ServerType SERVER_TYPE = ServerType.getServerType(23L);

    private final PCNodeService<NLPPYServerNode> nodeService = NLPPYServerNodeService.INSTANCE();

    private final NLPPYServerGrpcChannelManager grpcChannelManager = NLPPYServerGrpcChannelManager.INSTANCE();

    private NLPPYServerApi() {

    }
}
