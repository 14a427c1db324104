package com.adventnet.zoho.db.framework.server.pregen;

import java.util.Collection;
import java.util.Set;

/**
 * The queue of report pre-generation jobs.
 */
public interface PregenQueueApi {

	public Set<String> getInputToProcess(String clusterId, int queueType, int limit, long expiryInMins) throws Exception;
	public void addToQueue(QueueJobRequest request) throws Exception;
	public String getJobDetails(Long clusterId, int queueType, String jobKey) throws Exception;
	public boolean isJobInQueue(Long clusterId, int queueType, String jobKey) throws Exception;
	public Long getScheduledTime(Long clusterId, int queueType, String jobKey) throws Exception;
	public void removeFromQueue(Long clusterId, int queueType, Collection<String> jobKeys) throws Exception;
}

