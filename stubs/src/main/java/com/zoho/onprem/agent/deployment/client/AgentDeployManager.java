// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.agent.deployment.client;

import com.zoho.onprem.agent.communication.grpc.client.AgentReqDispatcher;
import com.zoho.onprem.agent.tasks.TaskContext;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;
import java.util.List;
import java.util.Map;

/** Runs deployment tasks on the agent's machine through its deploy processor (see AgentReqDispatcher). */
public final class AgentDeployManager {

    private static final AgentDeployManager INSTANCE = new AgentDeployManager();

    private AgentDeployManager() {
    }

    public static AgentDeployManager getInstance() {
        return INSTANCE;
    }

    /** The result of each task, by task name. */
    public Map<String, Object> deployNode(String processorName, Map<String, ?> params, List<? extends TaskContext> tasks, GrpcChannel channel) {
        throw AgentReqDispatcher.unserved(channel, processorName + " (" + tasks.size() + " tasks)");
    }
}
