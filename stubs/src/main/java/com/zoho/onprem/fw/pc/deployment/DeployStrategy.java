// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.deployment;

import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultNode;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;
import com.zoho.toolkit.grpc.commons.client.GrpcChannelConfig;

/**
 * Deploys a node: {@link #validate()} first, then {@link #doDeploy()}. The default validation
 * requires the node's host to answer.
 */
public abstract class DeployStrategy {

    private final PCDefaultNode node;

    protected DeployStrategy(PCDefaultNode node) {
        this.node = node;
    }

    protected PCDefaultNode getNode() {
        return node;
    }

    /** A channel to the agent on the node's host, at the node's gRPC port. */
    protected GrpcChannel getChannel() {
        Integer port = node.getGrpcEntity() == null ? null : node.getGrpcEntity().getGrpcPort();
        if (port == null) {
            throw new IllegalStateException("Node " + node.getNodeName() + " has no gRPC port");
        }
        return GrpcChannel.newChannel("deploy_" + node.getNodeName(), GrpcChannelConfig.builder().hostAddress(node.getHost()).port(port).build()).createChannel();
    }

    public void validate() throws Exception {
        if (node != null && !node.ping()) {
            throw new IllegalStateException("The host of node " + node.getNodeName() + " (" + node.getHost() + ") is not reachable");
        }
    }

    protected abstract void doDeploy() throws Exception;

    public void deploy() throws Exception {
        validate();
        doDeploy();
    }
}
