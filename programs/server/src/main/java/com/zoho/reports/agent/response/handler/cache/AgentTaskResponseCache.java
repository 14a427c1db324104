package com.zoho.reports.agent.response.handler.cache;

import com.zoho.agent.framework.task.intrface.AgentTaskResponse;

/** Keeps the answers that data agents send to tasks until the server reads them, by the task's unique id (agent id, "_", task number). */
public interface AgentTaskResponseCache
{
	void put(AgentTaskResponse agenttaskResponse);

	/** The answer to the task if it has come, left in the cache. */
	AgentTaskResponse checkAgentTaskResponse(String uniqueId) throws Exception;

	/** The answer to the task if it has come, taken out of the cache. */
	AgentTaskResponse getAgentTaskResponse(String uniqueId) throws Exception;
}
