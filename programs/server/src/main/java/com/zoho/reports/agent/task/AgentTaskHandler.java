package com.zoho.reports.agent.task;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.agent.framework.task.intrface.AgentTask;

import java.util.List;

/** Sends tasks to users' data agents and keeps those that could not be delivered until the agent asks for them. */
public interface AgentTaskHandler
{
	void sendRemoteAgentTask(AgentTask agentTask, ZDBRequest request) throws Exception;

	void handleFailedAgentTask(AgentTask agentTask);

	/** The tasks kept for the agent, handed over once; null when there are none. */
	List<AgentTask> getFailedAgentTasks(Long agentId);

	/** "SUCCESS" when the agent can be reached now, else "FAILURE". */
	String testWMS(Long agentID);
}
