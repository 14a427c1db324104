package com.adventnet.zoho.db.redis;

import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.bi.serverframework.redis.RedisNameSpace;
import com.zoho.bi.serverframework.redis.command.RedisAPI;

import java.util.Arrays;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The report API's REDISDATAFETCH action, for the service's admins: what Redis holds under a key
 * (KEY, read as DATATYPE: STRING, HASH, SET, ZSET or LIST) or the keys matching a pattern (PATTERN),
 * in one of the namespaces of CONNECTIONS_STRING_ARRAY (NAMESPACE, GENERAL by default), as JSON.
 */
public class RedisDataFetchAPI implements RedisConstants {

	public static void process(HttpServletResponse response, ZDBRequest req) throws Exception {
		ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
		String nameSpaceName = req.getParam("NAMESPACE", "GENERAL").toUpperCase();
		int index = Arrays.asList(CONNECTIONS_STRING_ARRAY).indexOf(nameSpaceName);
		if (index < 0) {
			throw new ZDBException(ZDBCommonErrorCodes.INVALID_PARAM_VALUE, new Object[] {nameSpaceName, "NAMESPACE"}, null);
		}
		RedisNameSpace ns = CONNECTIONS_ARRAY[index];
		JSONObject result = new JSONObject().put("namespace", nameSpaceName);
		String pattern = req.getParam("PATTERN");
		if (pattern != null) {
			result.put("pattern", pattern).put("keys", new JSONArray(RedisAPI.keys(ns, pattern)));
		} else {
			String key = req.getRequiredParam("KEY");
			String dataType = req.getParam("DATATYPE", "STRING").toUpperCase();
			result.put("key", key).put("datatype", dataType);
			switch (dataType) {
				case "STRING":
					result.put("value", RedisAPI.get(ns, key));
					break;
				case "HASH":
					result.put("value", new JSONObject(RedisAPI.hgetAll(ns, key)));
					break;
				case "SET":
					result.put("value", new JSONArray(RedisAPI.smembers(ns, key)));
					break;
				case "ZSET":
					result.put("value", new JSONObject(RedisAPI.zrangeWithScores(ns, key, 0, -1)));
					break;
				case "LIST":
					result.put("value", new JSONArray(RedisAPI.lrange(ns, key, 0, -1)));
					break;
				default:
					throw new ZDBException(ZDBCommonErrorCodes.INVALID_PARAM_VALUE, new Object[] {dataType, "DATATYPE"}, null);
			}
		}
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(result.toString());
	}
}
