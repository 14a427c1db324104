package com.adventnet.zoho.db.onpremise.microservices.grpc;

import com.zoho.onprem.agent.communication.grpc.client.AgentReqDispatcher;
import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;
import com.zoho.onprem.fw.util.grpc.GrpcUtil;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible for sending a ping request to a gRPC Agent
 */
public class GRPCPingAction {
    private final GrpcChannel channel;

    private static final Logger LOGGER = Logger.getLogger(GRPCPingAction.class.getName());
    private static final String PROCESSOR = "PING_PROCESSOR";
    private static final String STATUS_KEY = "PING_STATUS";

    /**
     * Constructs a new GRPCPingAction instance with the specified gRPC channel
     *
     * @param channel the gRPC channel to use for communication.
     * @see GrpcChannel
     * @see AgentRequest
     */
    public GRPCPingAction(GrpcChannel channel) {
        this.channel = channel;
    }

    /**
     * Sends a ping request to the gRPC Agent.
     */
    public boolean ping() {
        // Any failure, an unreachable agent included, is logged and reported as false; callers
        // never see an exception.
        try {
            AgentResponse agentResponse = AgentReqDispatcher.getInstance()
                    .sendReq(channel, PROCESSOR, AgentRequest.getDefaultInstance());
            // A response without PING_STATUS reads as false. The default is packed so both cases
            // go through the same unpackAny call.
            return (Boolean) GrpcUtil.unpackAny(agentResponse.getRespBodyOrDefault(STATUS_KEY, GrpcUtil.packAsAny(Boolean.FALSE)), Boolean.class);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to ping gRPC Agent", e);
            return false;
        }
    }
}
