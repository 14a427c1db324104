// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.multiapp.grpc;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.common.component.config.entity.PCNode;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;
import com.zoho.toolkit.grpc.commons.client.GrpcChannelConfig;

import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One channel per node of a kind, to the node's host at its gRPC port; reopened once closed. */
public abstract class AbstractAppNodeChannelManager<N extends PCNode> {

    private final Map<Long, GrpcChannel> channels = new ConcurrentHashMap<>();

    protected abstract EntityManager<Long, N> getEntityManager();

    public synchronized GrpcChannel get(Long nodeId) {
        GrpcChannel channel = channels.get(nodeId);
        if (channel != null && !channel.isClosed()) {
            return channel;
        }
        N node = CodeBlockExecutor.getWithUncheckedException(() -> getEntityManager().getOrThrow(nodeId));
        Integer port = node.getGrpcEntity() == null ? null : node.getGrpcEntity().getGrpcPort();
        if (port == null) {
            throw new IllegalStateException("Node " + nodeId + " has no gRPC port");
        }
        channel = GrpcChannel.newChannel("node_" + nodeId, GrpcChannelConfig.builder().hostAddress(node.getHost()).port(port).build()).createChannel();
        channels.put(nodeId, channel);
        return channel;
    }

    public void close(Long nodeId) {
        GrpcChannel channel = channels.remove(nodeId);
        if (channel != null) {
            channel.close();
        }
    }
}
