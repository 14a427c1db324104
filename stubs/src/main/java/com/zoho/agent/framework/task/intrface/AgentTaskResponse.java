// Stand-in for the maker's agent framework.
package com.zoho.agent.framework.task.intrface;

import org.json.JSONObject;

/** A data agent's answer to a task; its toString() is its serialized form. */
public interface AgentTaskResponse
{
	String getAgentId();

	String getTaskId();

	JSONObject getResponse();
}
