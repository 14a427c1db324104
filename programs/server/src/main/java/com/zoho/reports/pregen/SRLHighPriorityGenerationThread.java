package com.zoho.reports.pregen;

/**
 * The SRL data queue of workspaces that a user is asking questions of now: they are due at once,
 * and worked by a thread of their own, apart from the workspaces queued after changes.
 */
public class SRLHighPriorityGenerationThread extends SRLDataGenerationThread
{
	public SRLHighPriorityGenerationThread(String clusterId, long startTime, int queueType)
	{
		super(clusterId, startTime, queueType);
	}

	public static void addDbIdToSRLGenQueue(Long dbId)
	{
		addToQueue(dbId, null, PREGEN_TYPE_SRL_DATA_GEN_HIGHP, System.currentTimeMillis());
	}
}
