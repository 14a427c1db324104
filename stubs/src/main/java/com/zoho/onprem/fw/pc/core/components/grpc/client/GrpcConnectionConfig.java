// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.grpc.client;

import com.zoho.toolkit.grpc.commons.client.GrpcChannelConfig;

/** How to open a channel: the address and port of the channel configuration. */
public final class GrpcConnectionConfig {

    private final GrpcChannelConfig channelConfig;

    private GrpcConnectionConfig(GrpcChannelConfig channelConfig) {
        this.channelConfig = channelConfig;
    }

    public static GrpcConnectionConfig create(GrpcChannelConfig channelConfig) {
        return new GrpcConnectionConfig(channelConfig);
    }

    public GrpcChannelConfig getChannelConfig() {
        return channelConfig;
    }
}
