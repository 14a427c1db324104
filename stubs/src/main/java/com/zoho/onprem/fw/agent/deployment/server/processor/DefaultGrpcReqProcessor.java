// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.agent.deployment.server.processor;

import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;
import com.zoho.onprem.fw.pc.core.communication.clientserver.RequestProcessor;

/** Serves agent requests sent to it by name. */
public interface DefaultGrpcReqProcessor extends RequestProcessor<AgentRequest, AgentResponse> {

    @Override
    AgentResponse processRequest(AgentRequest request) throws Exception;
}
