// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.multiapp.controller;

import com.google.protobuf.Any;
import com.google.protobuf.BoolValue;
import com.zoho.onprem.agent.communication.grpc.client.AgentReqDispatcher;
import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;
import com.zoho.onprem.fw.pc.common.component.controller.NodeController;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

/**
 * Starts and stops the application on another node, through the agent at the other end of the
 * node's channel.
 */
public final class PCAppNodeController implements NodeController<Boolean, GrpcChannel> {

    private static final String PROCESSOR = "APP_NODE_CONTROLLER";
    private static final PCAppNodeController INSTANCE = new PCAppNodeController();

    private PCAppNodeController() {
    }

    public static PCAppNodeController getInstance() {
        return INSTANCE;
    }

    @Override
    public Boolean startNode(GrpcChannel channel) throws Exception {
        return send(channel, "START");
    }

    @Override
    public Boolean stopNode(GrpcChannel channel) throws Exception {
        return send(channel, "STOP");
    }

    private static Boolean send(GrpcChannel channel, String action) throws Exception {
        AgentResponse response = AgentReqDispatcher.getInstance().sendReq(channel, PROCESSOR, AgentRequest.newBuilder().setServiceName(action).build());
        Any status = response.getRespBodyOrDefault("status", Any.pack(BoolValue.of(false)));
        return status.unpack(BoolValue.class).getValue();
    }
}
