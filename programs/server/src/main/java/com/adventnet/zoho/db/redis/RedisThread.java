package com.adventnet.zoho.db.redis;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.bi.serverframework.redis.command.RedisAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The background thread of the Redis features: every minute it moves the stats date and hour on
 * and renews the monitoring leadership; the leader also runs the periodic cleanup, and once a day
 * deletes old stats, pregeneration entries, stale pending threads, critical values and the
 * stats of the dates noted for deletion.
 */
public class RedisThread implements RedisConstants {

	private static final Logger LOGGER = Logger.getLogger(RedisThread.class.getName());

	private Thread thread;

	public synchronized void startThreads() {
		if (thread != null && thread.isAlive()) {
			return;
		}
		thread = new Thread(this::runLoop, "RedisMonitoringThread");
		thread.setDaemon(true);
		thread.start();
		RedisRequestProcessorTask.startConsumer();
	}

	private void runLoop() {
		while (true) {
			try {
				RedisUtil.doRedisOperations();
				if (RedisUtil.isLeader()) {
					RedisDataCleaner.periodicCleanup();
					if (RedisAPI.setnxex(GENERAL, "REDIS_DAILY_CLEANUP_" + RedisUtil.dateString, DAY_EXPIRETIME, ZDBGeneralUtil.appServerName) == 1) {
						dailyCleanup();
					}
				}
				Thread.sleep(Long.parseLong(ZDBGlobalSettings.get("redis.thread.sleep.time", "60000")));
			} catch (InterruptedException e) {
				LOGGER.log(Level.INFO, "Redis monitoring thread stopped");
				return;
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Error in redis monitoring thread", e);
				ZDBGeneralUtil.sleepFor(60000L);
			}
		}
	}

	static void dailyCleanup() throws Exception {
		LOGGER.log(Level.INFO, "Redis daily cleanup started by {0}", ZDBGeneralUtil.appServerName);
		RedisDataCleaner.deleteOldData();
		RedisDataCleaner.deletePendingThreadsEntries();
		RedisDataCleaner.deleteCriticalRelated();
		RedisDataDeleteAPI.deleteLoggedDates();
	}
}
