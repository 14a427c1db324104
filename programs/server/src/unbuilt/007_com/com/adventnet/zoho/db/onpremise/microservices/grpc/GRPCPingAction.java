/*
 * Checks that a gRPC agent responds by sending a default request to its ping processor and reading
 * the boolean it returns under the ping status key.
 */
package com.adventnet.zoho.db.onpremise.microservices.grpc;

import com.zoho.onprem.agent.communication.grpc.client.AgentReqDispatcher;
import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;
import com.zoho.onprem.agent.util.GrpcUtil;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import java.util.logging.Level;
import java.util.logging.Logger;

public class GRPCPingAction {
    private final GrpcChannel channel;
    private static final Logger LOGGER = Logger.getLogger(GRPCPingAction.class.getName());
    private static final String PROCESSOR = "PING_PROCESSOR";
    private static final String STATUS_KEY = "PING_STATUS";

    public GRPCPingAction(GrpcChannel channel) {
        this.channel = channel;
    }

    public boolean ping() {
        try {
            AgentResponse agentResponse =
                    AgentReqDispatcher.getInstance()
                            .sendReq(channel, PROCESSOR, AgentRequest.getDefaultInstance());
            // A response without that key falls back to a packed false, and any exception is
            // logged and also reported as false, so true means the agent answered with true.
            return (boolean)
                    GrpcUtil.unpackAny(
                            agentResponse.getRespBodyOrDefault(
                                    STATUS_KEY, GrpcUtil.packAsAny(Boolean.FALSE)), Boolean.class);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to ping gRPC Agent", e);
            return false;
        }
    }
}
