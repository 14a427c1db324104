/*
 * Lazily created singleton that keeps agent tasks in memory, grouped by agent ID.
 * sendRemoteAgentTask does not send anything here; it records the task through
 * handleFailedAgentTask. getFailedAgentTasks removes and returns an agent's whole list, so each
 * queued task is handed out once.
 */
package com.zoho.reports.agent.task;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.agent.framework.task.intrface.AgentTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ZROPAgentTaskHandler  extends AbstractAgentTaskHandler {

    private static ZROPAgentTaskHandler zropAgentTaskHandler = null;
    private final Map<Long, List<AgentTask>> agentTaskMap = new ConcurrentHashMap<>();

    /**
     * The method is synchronized so concurrent first calls create only one instance.
     */
    public static synchronized ZROPAgentTaskHandler getInstance() {
        if(zropAgentTaskHandler == null) {
            zropAgentTaskHandler = new ZROPAgentTaskHandler();
        }
        return zropAgentTaskHandler;
    }
    @Override
    public void sendRemoteAgentTask(AgentTask agentTask, ZDBRequest request) {
        handleFailedAgentTask(agentTask);
    }

    @Override
    public void handleFailedAgentTask(AgentTask agentTask) {
        // compute runs atomically per key, so concurrent adds for the same agent do not lose
        // tasks. The plain ArrayList is only changed inside compute.
        agentTaskMap.compute(agentTask.getAgentId(), (agentId, existingList) -> {
            List<AgentTask> agentTaskList = existingList != null ? existingList : new ArrayList<AgentTask>();
            agentTaskList.add(agentTask);
            return agentTaskList;
        });
    }

    @Override
    public List<AgentTask> getFailedAgentTasks(Long agentId) {
        // Removing the list drains it. The call returns null when the agent has no queued tasks.
        return agentTaskMap.remove(agentId);
    }

    @Override
    public String testWMS(Long agentID) {
        return "FAILURE";
    }
}
