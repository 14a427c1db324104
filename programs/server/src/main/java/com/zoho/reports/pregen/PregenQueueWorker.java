package com.zoho.reports.pregen;

import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.security.ZDBZIDUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A worker of the pregeneration task: it takes the due jobs of its queue type for the cluster,
 * processes each and removes it from the queue, until the queue is empty or the task's time is up.
 */
abstract class PregenQueueWorker implements Runnable, RedisConstants
{
	private static final Logger LOGGER = Logger.getLogger(PregenQueueWorker.class.getName());

	protected final String clusterId;
	protected final long startTime;
	protected final int queueType;

	PregenQueueWorker(String clusterId, long startTime, int queueType)
	{
		this.clusterId = clusterId;
		this.startTime = startTime;
		this.queueType = queueType;
	}

	/** Does the work of one job; a job that throws is logged and dropped. */
	protected abstract void process(String job) throws Exception;

	@Override
	public void run()
	{
		long deadline = startTime + PREGENTHREADTERMINATIONTIME;
		int limit = Integer.parseInt(ZDBGlobalSettings.get(MAX_JOBS_PER_STRETCH, MAX_JOBS_PER_STRETCH_DEFAULT));
		try
		{
			while (System.currentTimeMillis() < deadline)
			{
				Collection<String> jobs = PregenUtil.getDueJobs(clusterId, queueType, limit);
				if (jobs.isEmpty())
				{
					return;
				}
				for (String job : jobs)
				{
					if (System.currentTimeMillis() >= deadline)
					{
						return;
					}
					try
					{
						process(job);
					}
					catch (Exception e)
					{
						PregenUtil.logPregenExceptions(queueType, e);
					}
					finally
					{
						PregenUtil.getQueueApi().removeFromQueue(Long.valueOf(clusterId), queueType, Collections.singleton(job));
					}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Pregeneration queue " + queueType + " of cluster " + clusterId + " stopped", e);
		}
	}

	/** A request that runs as the user, for work done on the user's behalf. */
	static ZDBRequest getRequestForUser(long zuid) throws Exception
	{
		User user = ZDBZIDUtil.getIamUser(zuid);
		String name = user != null ? user.getFullName() : "Pregeneration";
		String email = user != null ? user.getPrimaryEmail() : null;
		return new ZDBRequestInternalThreadImpl(name, email, "PREGEN", zuid);
	}
}
