/*
 * On a server not in read-only mode, records this app server's name and constant in the GENERAL
 * Redis keys, then starts the RedisThread workers and pregeneration background logging.
 */
package com.adventnet.zoho.db.redis;

import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.bi.serverframework.redis.RedisPostInitPoolTask;
import com.zoho.bi.serverframework.redis.command.RedisAPI;

public class GeneralPoolTask implements RedisPostInitPoolTask, RedisConstants {

	/**
	 * Both helpers are single static instances, shared by every GeneralPoolTask.
	 */
	private static PregenerationBGLogging pregenBGLogging = new PregenerationBGLogging();
	private static RedisThread redisThread = new RedisThread();
	
	@Override
	public void execute() {
		// In read-only mode nothing is written to Redis and no threads start.
		if(!ZDBGeneralUtil.READONLYMODE){
			RedisAPI.sadd(GENERAL, "APPSERVERKEYS_APPSERVERS", ZDBGeneralUtil.appServerName);
			RedisAPI.hset(GENERAL, "APPSERVERKEYS_APPSERVERMAP", ZDBGeneralUtil.appServerName, ZDBGeneralUtil.appServerConstant);
			// The sorted-set key includes the server name, and the member is the server constant
			// scored with the current time.
			RedisAPI.zadd(GENERAL, "APPSERVERKEYS_APPSERVERCONSTANTS" + ZDBGeneralUtil.appServerName, ZDBGeneralUtil.appServerConstant, System.currentTimeMillis());

			redisThread.startThreads();
			pregenBGLogging.startLogging();

		}
	}
}
