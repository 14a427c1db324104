// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.grpc;

/** The gRPC side of this node: the channels it opens and the servers it runs. */
public final class PCGrpcAPI {

    private static final PCGrpcAPI INSTANCE = new PCGrpcAPI();

    private final PCGrpcChannelManager channelManager = new PCGrpcChannelManager();
    private final PCGrpcServerManager serverManager = new PCGrpcServerManager();

    private PCGrpcAPI() {
    }

    public static PCGrpcAPI INSTANCE() {
        return INSTANCE;
    }

    public PCGrpcChannelManager getChannelManager() {
        return channelManager;
    }

    public PCGrpcServerManager getServerManager() {
        return serverManager;
    }
}
