package com.zoho.reports.pregen;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dashboard.widget.WidgetController;
import com.adventnet.zoho.db.data.DataAction;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.metadata.ZDBContentCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.redis.RedisCacheAPI;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.redis.RedisUtil;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.za.ChartViewController;
import com.zoho.bi.serverframework.redis.command.RedisAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Generates a cached response ahead of its next request: the view's request is made again, as the
 * user who made it and with the parameters it had, and runs through the view's usual response path
 * (which stores the response in the cache) without writing anything out.
 */
public class CacheGenerationUtil implements RedisConstants
{
	private static final Logger LOGGER = Logger.getLogger(CacheGenerationUtil.class.getName());

	/** Whether the responses cached in this server's memory (cache mode 1) are pregenerated too. */
	public static boolean canPregenForAppServer()
	{
		return ZDBContentCacheAPI.getCacheMode() == 1 && Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("appserver.cache.pregen.enable", "true"));
	}

	/**
	 * Runs one job: either the request's stored parameters themselves (PARAMJSON with the user and
	 * view), or a job naming a cached response, whose parameters are read from its owner's param map.
	 */
	public static void pregenerate(String param) throws Exception
	{
		JSONObject job = new JSONObject(param);
		JSONObject input = job;
		if (!job.has("PARAMJSON"))
		{
			long ownerzuId = job.getLong("OWNER_ZUID");
			String stored = RedisCacheAPI.hget(ownerzuId, PREGENERATION + PARAMMAP + ownerzuId, withoutPriority(job));
			if (stored == null)
			{
				RedisAPI.hincrBy(STATS, RedisUtil.dateString + PREGEN_MISS_TYPE, PARAMMAP_MISSING, 1);
				LOGGER.log(Level.INFO, "No parameters stored for pregeneration job {0}", param);
				return;
			}
			input = new JSONObject(stored);
		}
		long zuid = input.getLong("ACTUAL_ZUID");
		Long objId = input.getLong("OBJID");
		User previousUser = IAMUtil.getCurrentUser();
		Object previousThreadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
		try
		{
			User user = ZDBZIDUtil.getIamUser(zuid);
			IAMUtil.setCurrentUser(user);
			APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(ZDBMetaDataAPI.getDBIdForViewFromDB(objId));
			ZDBRequest req = PregenQueueWorker.getRequestForUser(zuid);
			Map<String, String> params = new HashMap<String, String>();
			JSONObject paramJson = new JSONObject(input.getString("PARAMJSON"));
			for (String name : paramJson.keySet())
			{
				params.put(name, paramJson.getString(name));
			}
			params.putIfAbsent("OBJID", String.valueOf(objId));
			req.setParameterMap(params);
			req.setAttribute(PREGEN_PRIORITY, job.optString(PREGEN_PRIORITY, PREGENERATION_TYPE_ARRAY[PREGEN_LIVE_OBJECTS]));
			req.setAttribute(IS_PREGEN_REQUEST, Boolean.TRUE);
			if (input.optString("DOCUMENT", null) != null)
			{
				req.setAttribute(PREGEN_DOCUMENT_STRING, input.getString("DOCUMENT"));
			}
			if (input.optBoolean("ISJSCHART"))
			{
				req.setAttribute("ISJSCHART", Boolean.TRUE);
				ChartViewController.processJSChart(req, null, true, null);
			}
			else if (params.containsKey("PARENTVIEWID"))
			{
				WidgetController.process(req, null, true);
			}
			else
			{
				DataAction.process(req, null, true);
			}
		}
		finally
		{
			IAMUtil.setCurrentUser(previousUser);
			APIFactoryProvider.getThreadLocalAPI().setThreadLocal(previousThreadLocal);
		}
	}

	private static String withoutPriority(JSONObject job)
	{
		JSONObject copy = new JSONObject(job.toString());
		copy.remove(PREGEN_PRIORITY);
		return copy.toString();
	}
}
