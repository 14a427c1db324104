// Stand-in for the maker's agent framework.
package com.zoho.agent.framework.task;

import com.zoho.agent.framework.task.intrface.AgentTaskResponse;

import org.json.JSONObject;

/** An agent's answer held as its agent id, task id and response, serialized as JSON. */
public abstract class AbstractAgentTaskResponse implements AgentTaskResponse
{
	private final String agentId;
	private final String taskId;
	private final JSONObject response;

	protected AbstractAgentTaskResponse(String agentId, String taskId, JSONObject response)
	{
		this.agentId = agentId;
		this.taskId = taskId;
		this.response = response;
	}

	@Override
	public String getAgentId()
	{
		return agentId;
	}

	@Override
	public String getTaskId()
	{
		return taskId;
	}

	@Override
	public JSONObject getResponse()
	{
		return response;
	}

	@Override
	public String toString()
	{
		return new JSONObject().put("agentId", agentId).put("taskId", taskId).put("response", response).toString();
	}

	/** Reads an answer back from its serialized form. */
	public static AgentTaskResponse deserializeTaskResponse(String json)
	{
		JSONObject obj = new JSONObject(json);
		return new AbstractAgentTaskResponse(obj.getString("agentId"), obj.getString("taskId"), obj.optJSONObject("response"))
		{
		};
	}
}
