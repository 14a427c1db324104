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

	/**
	 * A job to queue: its key (unique within a cluster's queue), the job itself, when it is due
	 * (epoch milliseconds) and, optionally, how many seconds after that it expires.
	 */
	public static class QueueJobRequest {
		private final Long clusterId;
		private final int queueType;
		private final String jobKey;
		private final String job;
		private final Long scheduledTime;
		private final Long ttl;

		public QueueJobRequest(Long clusterId, int queueType, String jobKey, String job, Long scheduledTime, Long ttl) {
			this.clusterId = clusterId;
			this.queueType = queueType;
			this.jobKey = jobKey;
			this.job = job;
			this.scheduledTime = scheduledTime;
			this.ttl = ttl;
		}

		public Long getClusterId() {
			return clusterId;
		}

		public int getQueueType() {
			return queueType;
		}

		public String getJobKey() {
			return jobKey;
		}

		public String getJob() {
			return job;
		}

		public Long getScheduledTime() {
			return scheduledTime;
		}

		public Long getTtl() {
			return ttl;
		}
	}
}
