// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.multiapp.grpc;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeService;

/** The channels to the application nodes. */
public final class AppGrpcChannelManager extends AbstractAppNodeChannelManager<PCAppNode> {

    private static final AppGrpcChannelManager INSTANCE = new AppGrpcChannelManager();

    private AppGrpcChannelManager() {
    }

    public static AppGrpcChannelManager getInstance() {
        return INSTANCE;
    }

    @Override
    protected EntityManager<Long, PCAppNode> getEntityManager() {
        return PCAppNodeService.INSTANCE().getNodeConfigManager();
    }
}
