package com.adventnet.zoho.db.redis;

import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.zoho.bi.serverframework.redis.command.RedisAPI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the values that the CRITICAL namespace caches (user props, db config times, notification
 * times...) consistent across app servers. A write that failed sets the feature's clear property
 * (CONSISTENT_DROP_PROPS) to the time; when the settings are next read, every server sees the new
 * value and drops that feature's cached values, which are then read again from the database.
 */
public class RedisCriticalAPI implements RedisConstants {

	private static final Logger LOGGER = Logger.getLogger(RedisCriticalAPI.class.getName());

	/** Key patterns of each feature's values, in the order of CONSISTENT_DROP_PROPS. */
	static final String[] FEATURE_PATTERNS = {ZDBUSERPROPS + "*", "*", GLOBAL_NOTIFICAITON_PREFERENCES, DBCONFIGMODTIME,
			"*SERVICE_NOTIFICATION*", ZDBDEFAULTORGSPACEPROPS + "*", COMMENTS_ACCESSED_TIME, ZRCACHEPROVIDER_PATTERN + "*"};

	private static final Map<String, String> LAST_SEEN = new ConcurrentHashMap<String, String>();

	/** Whether the feature may keep its values in Redis: critical use is on and not turned off for it. */
	public static boolean canUse(int feature) {
		return RedisUtil.canUseCritical && RedisUtil.canUseRedis()
				&& !Boolean.parseBoolean(ZDBGlobalSettings.get("redis.critical.disable." + CONSISTENT_DROP_PROPS[feature], "false"));
	}

	/** Asks every server to drop the feature's cached values. */
	public static void setClearProperty(int feature) {
		try {
			AdminAction.addSysProp(CONSISTENT_DROP_PROPS[feature], String.valueOf(System.currentTimeMillis()));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Could not set the clear property " + CONSISTENT_DROP_PROPS[feature] + ", dropping the values here", e);
			drop(feature);
		}
	}

	/** Called for each setting read; a clear property whose value changed drops its feature's values. */
	public static void checkDropProp(String key, String value) {
		for (int i = 0; i < CONSISTENT_DROP_PROPS.length; i++) {
			if (CONSISTENT_DROP_PROPS[i].equals(key)) {
				String previous = LAST_SEEN.put(key, String.valueOf(value));
				if (previous != null && !previous.equals(String.valueOf(value))) {
					drop(i);
				}
				return;
			}
		}
	}

	static void drop(int feature) {
		try {
			String pattern = FEATURE_PATTERNS[feature];
			long deleted = pattern.contains("*") ? RedisAPI.deleteByPattern(feature == CONSISTENT_COLDB ? COLUMNARDB : CRITICAL, pattern) : RedisAPI.del(CRITICAL, pattern);
			LOGGER.log(Level.INFO, "Dropped {0} redis keys of {1}", new Object[]{deleted, CONSISTENT_DROP_PROPS[feature]});
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in dropping redis values of " + CONSISTENT_DROP_PROPS[feature], e);
		}
	}
}
