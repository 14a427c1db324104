/*
 * Starts background jobs that keep the pregenerated Redis cache warm and track build changes.
 * Nothing starts unless the enable property is true or unset. Each thread first blocks in
 * putToSleep until the server reports it has started. The live-users thread then polls forever.
 * The build-change thread runs once: it compares the build recorded in Redis for this app server
 * with the current one, and when the old build's cache cannot be reused it calls
 * refreshBuildChange. On the pre server, that method first calls captureJobsToPregen to fill a
 * sorted set named after the build version, whose scores are planned start times; every server
 * then drains that set and pregenerates each job.
 */
package com.adventnet.zoho.db.redis;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.metadata.CacheConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.service.ZDBService;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.pregen.CacheGenerationUtil;
import com.zoho.reports.pregen.PregenUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PregenerationBGLogging implements RedisConstants,ZDBMetaDataConstants,CacheConstants{
	private static final Logger LOGGER = Logger.getLogger(PregenerationBGLogging.class.getName());
	
	protected static final int DATAMOD_PROCESS_SLEEP_TIME = 5000;
	protected static final int DATAMOD_PREPROCESS_SLEEP_TIME = 2000;
	/**
	 * Milliseconds to wait before each call to processliveUsers, so passes run roughly five
	 * seconds apart plus the time each pass takes.
	 */
	protected static final int LIVE_USERS_SLEEP_TIME = 5000;
	private static final String REDIS_BG_LOGGING_THREADS_ENABLE_PROP = "redis.bg.logging.threads.enable";
	
	public void startLogging()
	{	
		String redisBgLoggingEnabled = ZDBGeneralUtil.getPropValueFromConfigurationOrGlobalSettings(REDIS_BG_LOGGING_THREADS_ENABLE_PROP, REDIS_BG_LOGGING_THREADS_ENABLE_PROP);
		// An unset value counts as "true"; any value other than a case-insensitive "true" returns
		// before any thread is started.
		if(!Boolean.parseBoolean(redisBgLoggingEnabled == null ? "true" : redisBgLoggingEnabled))
		{
			return;
		}
		Thread liveThread = new Thread(new LiveUsersThread());
	    liveThread.start();
	    Thread ty = new Thread(new BuildChangeThread());
	    ty.start();
	    // The template SQL checker is started only on a non-on-premise build where isLocalZoho is
	    // true; the other two threads start on every server.
	    if(!ZDBUtil.IS_ONPREMISE_BUILD && ZDBGeneralUtil.isLocalZoho())
	    {
		    Thread tx = new Thread(new TemplateSQLChecker());
		    tx.start();
	    }
	    LOGGER.log(Level.INFO, "Started All threads");
	}
	
	
	private class LiveUsersThread implements Runnable
	{
		@Override
		public void run() 
		{
			putToSleep();
			// Exceptions are logged and the loop keeps running; Errors end the thread
			while(true)
			{
				try
				{
					Thread.sleep(LIVE_USERS_SLEEP_TIME);
					PregenUtil.processliveUsers();
				}
				catch(Exception e)
				{
					LOGGER.log(Level.SEVERE,"Stack Trace : ",e);
				}
				catch(Error th)
				{
					LOGGER.log(Level.SEVERE,"UnExpected Error!!!!!!! in Redis Pregeneration data Mod Thread");
					LOGGER.log(Level.SEVERE,"Stack Trace : ",th);	
					throw th;
				}
			}
		}
		
	}
	
	/**
	 * Polls isServerStarted and sleeps the configured interval between checks, 30000 ms by
	 * default. It returns at once if the server is already up. A non-numeric setting makes
	 * Long.parseLong throw before any waiting happens.
	 */
	static void putToSleep()
	{
		long timeToSleep = Long.parseLong(ZDBGlobalSettings.get("redis.bg.threads.start.sleeptime", "30000"));
		while(!ZDBService.isServerStarted())
		{
			ZDBGeneralUtil.sleepFor(timeToSleep);
		}
		LOGGER.log(Level.INFO, "Server started and pregen threads started");
	}
	
	private class TemplateSQLChecker implements Runnable
	{

		@Override
		public void run() 
		{
			try
			{
				putToSleep();
				LOGGER.log(Level.INFO, "Template SQL Checker sleep");
				// An extra 600000 ms (10 minutes) after server start before checkSQLChanges runs;
				// the check runs once and the thread then ends.
				Thread.sleep(600000);
				LOGGER.log(Level.INFO, "Template SQL Checker started");
				RedisUtil.checkSQLChanges();
				LOGGER.log(Level.INFO, "Template SQL Checker Completed");
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE,"TemplateSQLChecker Stack Trace : ",e);
			}
			catch(Error th)
			{
				LOGGER.log(Level.SEVERE,"UnExpected Error!!!!!!! in Redis Pregeneration TemplateSQLChecker Thread");
				LOGGER.log(Level.SEVERE,"Stack Trace : ",th);
				throw th;
			}
		}
		
	}
	
	private class BuildChangeThread implements Runnable
	{
		@Override
		public void run() 
		{
			try
			{
				putToSleep();
				String appName = ZDBGeneralUtil.appServerName;
				// The hash holds one field per app server name. On a first start the field is
				// absent and oldBuild is null, so the comparison below treats it as a build
				// change.
				String oldBuild = RedisAPI.hget(GENERAL, "APPLEVEL_BUILDVERSION", appName);
				String curBuild = ZDBGeneralUtil.getCurrentBuildVersion();
				if(!curBuild.equals(oldBuild))
				{
					LOGGER.log(Level.INFO, "Build has changed from : {0} to : {1}", new Object[] {oldBuild,curBuild});
					RedisAPI.hset(GENERAL, "APPLEVEL_BUILDVERSION", appName, curBuild);
					List<String> values =  RedisAPI.hvals(GENERAL, "APPLEVEL_BUILDVERSION");
					// Becomes false if any server's recorded build differs from the current one.
					// It only decides whether the "all restarted" line is logged.
					boolean canClear = true;
					for(String value:values)
					{
						if(!curBuild.equals(value))
						{
							canClear = false;
						}
					}
					if(canClear)
					{
						LOGGER.log(Level.INFO, "All appservers got restarted to new build : {0}", curBuild);
					}
					// The cache is warmed only when the old build's cache may not be reused;
					// otherwise the new build version is just recorded.
					if(!RedisUtil.canUseOldBuildCache())
					{
						refreshBuildChange();
					}
				}
				else 
				{
					LOGGER.log(Level.INFO, "Build hasn't changed from : {0}",oldBuild);
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE,"Stack Trace : ",e);
			}
			catch(Error th)
			{
				LOGGER.log(Level.SEVERE,"UnExpected Error!!!!!!! in Redis Pregeneration data Mod Thread");
				LOGGER.log(Level.SEVERE,"Stack Trace : ",th);
				throw th;
			}
		}
	}
	
	public static void refreshBuildChange() throws Exception
	{
		// Only the pre server fills the job set; other servers go straight to draining whatever it
		// has stored for this build.
		boolean isPreAppServer = RedisUtil.isPreServer();
		if(isPreAppServer)
		{
			captureJobsToPregen();
			if(Boolean.parseBoolean(ZDBGlobalSettings.get("redis.buildchange.pregen.preapp.disable","false")))
			{
				return;
			}
		}
		long startTime = System.currentTimeMillis();
		if(Boolean.parseBoolean(ZDBGlobalSettings.get("redis.enable.buildchange.pregen", "true")))
		{
			
			while(true)
			{
				// Checked on every round, so turning this setting on while warm-up is running
				// stops it before the next batch.
				if(RedisUtil.canUseOldBuildCache())
				{
					LOGGER.log(Level.INFO, "redis.cache.drop.oldbuild.{0} property is set to TRUE. Meaning can use old builds cache. So stopped warm up cache", ZDBGeneralUtil.getCurrentBuildVersion());
					return;
				}
				// Fetches members with scores from the current time upward from the set keyed by
				// the current build version. An empty or null result ends warm-up.
				Set<String> jobs =  RedisUtil.zrangeGetAndDelete(GENERAL, "PREGENERATIONBUILD_CHANGE_PREGEN"+ZDBGeneralUtil.getCurrentBuildVersion(), System.currentTimeMillis(), Double.MAX_VALUE, 2, true);
				if(jobs == null || jobs.size() < 1)
				{
					break;
				}
				// stop warming up after 4 hours
				if(System.currentTimeMillis()-startTime > 14400000L)
				{
					break;
				}
				for(String job : jobs)
				{
					try {
						JSONObject json = new JSONObject(job);
						// Each job is resubmitted with its priority replaced by the sixth entry of
						// PREGENERATION_TYPE_ARRAY. A failing job is logged and the rest of the
						// batch still runs.
						json.put("PREGEN_PRIORITY", PREGENERATION_TYPE_ARRAY[5]);
						CacheGenerationUtil.pregenerate(json.toString());
					}
					catch(Exception e)
					{
						LOGGER.log(Level.SEVERE, "Pregen Error in build change Job : "+job+" build version : "+ZDBGeneralUtil.getCurrentBuildVersion(), e);
					}
				}
			
			}
		}
	}
	
	public static void captureJobsToPregen()
	{
		// Users are picked by activity in a window around now plus the configured number of hours
		// (default 2), extended two hours each side.
		int maxDaysToPregen = PregenUtil.getMaxDaysToPregen();
		long startTime = System.currentTimeMillis();
		int diff = Integer.parseInt(ZDBGlobalSettings.get("pregen.build.change.time", "2"));
		long timeStamp = System.currentTimeMillis()+(diff*60*60*1000L);
		long minStamp = timeStamp - (2*60*60*1000);
		long maxStamp = timeStamp + (2*60*60*1000);
		// Example: if the target falls at 23:00, the window is 21:00 to 01:00, so min is 1260 and
		// max is 60. Because min exceeds max, users for minutes 1260 to 1440 are fetched, then
		// those for minutes 0 to 60.
		int min = RedisUtil.getMinuteofTheDayInt(minStamp);
		int max = RedisUtil.getMinuteofTheDayInt(maxStamp);
		Set<String> users = new HashSet<String>();
		// the window wraps past midnight
		if(min - max > 0)
		{
			users.addAll(PregenUtil.getActiveUsersInRange(min, 1440, maxDaysToPregen));
			min= 0;
		}
		users.addAll(PregenUtil.getActiveUsersInRange(min, max, maxDaysToPregen));
		// The order of this set decides each user's time slot below; the first user gets the
		// earliest slot.
		LinkedHashSet<String> sortedUsers = PregenUtil.applyIntelligence(users);
		int size = sortedUsers.size();
		if(size < 1)
		{
			LOGGER.log(Level.INFO, "No users between {0} and {1} to process", new Object[]{min,max});
			return;
		}
		// Jobs are spread over six hours, starting 30 minutes after capture began. With 100 users,
		// offset is 21600000/100 = 216000 ms. A user's own jobs are 2000 ms apart, so user 3's
		// third job scores start + 30 min + 3*216000 + 2*2000.
		long processStartTime = (startTime+30*60*1000);
		long processEndTime = processStartTime + (6*60*60*1000);
		long offset = (processEndTime - processStartTime)/size;
		Map<String, Double> jobsToProcess = new HashMap<String, Double>();
		int i = 0;
		long interval = 2000;
		int totalJobs = 0;
		for(String user : sortedUsers)
		{
			Set<String> jobs = PregenUtil.getJobsToProcessForUser(RedisUtil.dateString, user, 1);
			int j = 0;
			for(String job : jobs)
			{
				// Keyed by job string, so a job that appears for two users keeps the later user's
				// score.
				jobsToProcess.put(job, Double.parseDouble(String.valueOf(processStartTime + (i*offset) + (j*interval))));
				j++;
			}
			// The map is flushed to Redis each time it passes 500 entries. The zadd after the loop
			// sends what remains.
			if(jobsToProcess.size() > 500)
			{
				RedisAPI.zadd(GENERAL, "PREGENERATIONBUILD_CHANGE_PREGEN"+ZDBGeneralUtil.getCurrentBuildVersion(), jobsToProcess);
				totalJobs+=jobsToProcess.size();
				jobsToProcess.clear();
			}
			i++;
		}
		RedisAPI.zadd(GENERAL, "PREGENERATIONBUILD_CHANGE_PREGEN"+ZDBGeneralUtil.getCurrentBuildVersion(), jobsToProcess);
		totalJobs+=jobsToProcess.size();
		LOGGER.log(Level.INFO, "Time taken for Pregen build change data capture : {0} and total Jobs : {1} ", new Object[]{(System.currentTimeMillis()-startTime),totalJobs});
		
	}
}
