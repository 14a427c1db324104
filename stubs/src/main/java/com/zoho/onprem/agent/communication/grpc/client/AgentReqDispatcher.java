// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.agent.communication.grpc.client;

import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

/**
 * Sends requests to the named processor of the agent at the other end of a channel. The agent
 * program and its protocol are not part of this build: a call fails as gRPC would, UNAVAILABLE
 * when nothing listens at the address, else UNIMPLEMENTED.
 */
public final class AgentReqDispatcher {

    private static final AgentReqDispatcher INSTANCE = new AgentReqDispatcher();

    private AgentReqDispatcher() {
    }

    public static AgentReqDispatcher getInstance() {
        return INSTANCE;
    }

    public AgentResponse sendReq(GrpcChannel channel, String processorName, AgentRequest request) {
        throw unserved(channel, processorName);
    }

    /** The failure of a call to the agent: UNAVAILABLE when it can't be reached, else UNIMPLEMENTED. */
    public static StatusRuntimeException unserved(GrpcChannel channel, String what) {
        channel.checkReachable();
        return new StatusRuntimeException(Status.UNIMPLEMENTED.withDescription("The agent's " + what + " is not served in this build"));
    }
}
