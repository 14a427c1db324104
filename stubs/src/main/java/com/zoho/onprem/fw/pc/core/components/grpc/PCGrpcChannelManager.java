// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.grpc;

import com.zoho.onprem.fw.pc.core.components.grpc.client.GrpcConnectionConfig;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/** Named channels, opened on first use and kept until closed. */
public class PCGrpcChannelManager {

    private final Map<String, GrpcChannel> channels = new ConcurrentHashMap<>();

    /**
     * The open channel of that name, or a new one from the configuration; a closed channel, or
     * one that the renew check asks to renew, is replaced.
     */
    public synchronized GrpcChannel getOrCreateChannel(String name, Supplier<GrpcConnectionConfig> config, Supplier<Boolean> renew) {
        GrpcChannel channel = channels.get(name);
        if (channel != null && !channel.isClosed() && !Boolean.TRUE.equals(renew.get())) {
            return channel;
        }
        if (channel != null) {
            channel.close();
        }
        channel = GrpcChannel.newChannel(name, config.get().getChannelConfig()).createChannel();
        channels.put(name, channel);
        return channel;
    }

    public void closeChannel(String name) {
        GrpcChannel channel = channels.remove(name);
        if (channel != null) {
            channel.close();
        }
    }
}
