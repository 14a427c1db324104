// Stand-in for the maker's agent framework.
package com.zoho.agent.framework.task.intrface;

import org.json.JSONObject;

/** A task for a data agent: its id, its type and the data it works on. */
public class AgentTask
{
	private final Long agentId;
	private final String taskId;
	private final String taskType;
	private final JSONObject data;

	public AgentTask(Long agentId, String taskId, String taskType, JSONObject data)
	{
		this.agentId = agentId;
		this.taskId = taskId;
		this.taskType = taskType;
		this.data = data;
	}

	public Long getAgentId()
	{
		return agentId;
	}

	/** The task as the agent receives it. */
	@Override
	public String toString()
	{
		return new JSONObject().put("agentId", agentId).put("taskId", taskId).put("taskType", taskType).put("data", data).toString();
	}
}
