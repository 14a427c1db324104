// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.controller.node.config;

import com.zoho.onprem.agent.communication.grpc.client.AgentReqDispatcher;
import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultNode;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;
import com.zoho.toolkit.grpc.commons.client.GrpcChannelConfig;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** A columnar-store controller node. */
public class ControllerNode extends PCDefaultNode {
    private ControllerNodeDetails controllerNodeDetails;

    public ControllerNodeDetails getControllerNodeDetails() {
        return controllerNodeDetails;
    }

    /** The primary node is the one every namespace falls back to; it is never taken off. */
    public boolean isPrimaryNode() {
        return controllerNodeDetails != null && controllerNodeDetails.getControllerType() == ControllerType.PRIMARY_NODE;
    }

    /** Starts the controller through the agent on its machine; false when the agent could not be reached. */
    public boolean start() {
        return sendToAgent("START");
    }

    /** Stops the controller through the agent on its machine; false when the agent could not be reached. */
    public boolean stop() {
        return sendToAgent("STOP");
    }

    private boolean sendToAgent(String serviceName) {
        Integer port = getGrpcEntity() == null ? null : getGrpcEntity().getGrpcPort();
        if (port == null) {
            return false;
        }
        try (GrpcChannel channel = GrpcChannel.newChannel("controller_" + getId(), GrpcChannelConfig.builder().hostAddress(getHost()).port(port).build()).createChannel()) {
            AgentReqDispatcher.getInstance().sendReq(channel, "CONTROLLER_NODE_CONTROLLER", AgentRequest.newBuilder().setServiceName(serviceName).build());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public void setControllerNodeDetails(ControllerNodeDetails controllerNodeDetails) {
        this.controllerNodeDetails = controllerNodeDetails;
    }

    protected ControllerNode(ControllerNodeBuilder<?, ?> b) {
        super(b);
        this.controllerNodeDetails = b.controllerNodeDetails;
    }

    public static ControllerNodeBuilder<?, ?> builder() {
        return new ControllerNodeBuilderImpl();
    }

    private static final class ControllerNodeBuilderImpl extends ControllerNodeBuilder<ControllerNode, ControllerNodeBuilderImpl> {
        @Override
        protected ControllerNodeBuilderImpl self() {
            return this;
        }

        @Override
        public ControllerNode build() {
            return new ControllerNode(this);
        }
    }

    public static abstract class ControllerNodeBuilder<C extends ControllerNode, B extends ControllerNodeBuilder<C, B>> extends PCDefaultNode.PCDefaultNodeBuilder<C, B> {
        private ControllerNodeDetails controllerNodeDetails;

        public B controllerNodeDetails(ControllerNodeDetails controllerNodeDetails) {
            this.controllerNodeDetails = controllerNodeDetails;
            return self();
        }

        protected abstract B self();

        public abstract C build();
    }
}
