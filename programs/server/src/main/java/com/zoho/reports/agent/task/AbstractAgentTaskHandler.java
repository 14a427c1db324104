package com.zoho.reports.agent.task;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.agent.framework.task.intrface.AgentTask;

import java.util.ArrayList;
import java.util.List;

/** What the agent task handlers share: sending a list of tasks one after the other. */
public abstract class AbstractAgentTaskHandler implements AgentTaskHandler
{
	/** Sends each task; the ones that fail to go are kept as failed tasks. Returns the tasks sent. */
	public List<AgentTask> sendRemoteAgentTasks(List<AgentTask> agentTasks, ZDBRequest request)
	{
		List<AgentTask> sent = new ArrayList<>();
		for (AgentTask agentTask : agentTasks)
		{
			try
			{
				sendRemoteAgentTask(agentTask, request);
				sent.add(agentTask);
			}
			catch (Exception e)
			{
				handleFailedAgentTask(agentTask);
			}
		}
		return sent;
	}
}
