// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.agent.communication.grpc.client;

import com.zoho.onprem.agent.processor.remotefile.RemoteFileType;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;
import java.util.Properties;

/** Reads configuration files of the agent's machine through the agent (see AgentReqDispatcher). */
public final class AgentReqDispatcherUtil {

    private static final AgentReqDispatcherUtil INSTANCE = new AgentReqDispatcherUtil();

    private AgentReqDispatcherUtil() {
    }

    public static AgentReqDispatcherUtil getINSTANCE() {
        return INSTANCE;
    }

    public Properties getRemoteFileConfig(RemoteFileType type, String relativePath, GrpcChannel channel) {
        throw AgentReqDispatcher.unserved(channel, "remote " + type + " file " + relativePath);
    }
}
