package com.zoho.reports.agent.task;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.reports.agent.ZRAgentAPI;
import com.zoho.reports.agent.ZRAgentAPIErrorCodes;
import com.zoho.reports.agent.ZRAgentConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service's agent task handler: a task for an agent that is connected waits in the agent's
 * queue until the agent collects it; a task for an agent that is not connected is refused.
 */
public class ZRAgentTaskHandler extends AbstractAgentTaskHandler implements ZRAgentConstants
{
	private static final ZRAgentTaskHandler INSTANCE = new ZRAgentTaskHandler();
	private final Map<Long, List<AgentTask>> pendingTasks = new ConcurrentHashMap<>();

	public static ZRAgentTaskHandler getInstance()
	{
		return INSTANCE;
	}

	@Override
	public void sendRemoteAgentTask(AgentTask agentTask, ZDBRequest request) throws Exception
	{
		if (!"SUCCESS".equals(testWMS(agentTask.getAgentId())))
		{
			throw new ZDBException(ZRAgentAPIErrorCodes.AGENT_DISCONNECTED);
		}
		handleFailedAgentTask(agentTask);
	}

	@Override
	public void handleFailedAgentTask(AgentTask agentTask)
	{
		pendingTasks.computeIfAbsent(agentTask.getAgentId(), id -> new ArrayList<>()).add(agentTask);
	}

	@Override
	public List<AgentTask> getFailedAgentTasks(Long agentId)
	{
		return pendingTasks.remove(agentId);
	}

	@Override
	public String testWMS(Long agentID)
	{
		try
		{
			return ZRAgentAPI.getAgentObj(agentID).getDisplayStatus() == AgentStatus.ENABLED ? "SUCCESS" : "FAILURE";
		}
		catch (Exception e)
		{
			return "FAILURE";
		}
	}
}
