package com.adventnet.zoho.db.api;

import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.redis.RedisUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.zoho.bi.serverframework.redis.command.RedisAPI;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * API unit metering and request frequency limits. Each API (a ZDBAPIUnit row: id, action, units,
 * type) costs its units a call, or a thousand rows for the calls that handle rows; an owner's units
 * of the day count against the plan's allowance, and the calls of a minute against the frequency
 * limits of the API type and overall. The counters live in the GENERAL namespace of Redis, or in
 * this server's memory when Redis is not in use.
 */
public class ZDBFrequencyAPI implements ZDBReportAPIErrorCodes {

	private static final Logger LOGGER = Logger.getLogger(ZDBFrequencyAPI.class.getName());

	static final String UNITS_KEY = "APIUNITS_";
	static final String FREQ_KEY = "APIFREQ_";
	static final String OVERALL = "OVERALL";
	static final String UNITS_ADDED = "__API_UNITS_ADDED";
	/** Units are counted in thousandths, so that fractions add up exactly. */
	static final float UNIT_SCALE = 1000f;

	private static final Map<String, long[]> LOCAL_COUNTERS = new ConcurrentHashMap<String, long[]>();

	// ----- counters -----

	static long incr(String key, String field, long by, int expireSeconds) {
		if (RedisUtil.canUseRedis()) {
			long value = RedisAPI.hincrBy(RedisConstants.GENERAL, key, field, by);
			if (value == by) {
				RedisAPI.expire(RedisConstants.GENERAL, key, expireSeconds);
			}
			return value;
		}
		purgeLocal();
		long[] counter = LOCAL_COUNTERS.computeIfAbsent(key + "|" + field, k -> new long[]{0, System.currentTimeMillis() + expireSeconds * 1000L});
		synchronized (counter) {
			counter[0] += by;
			return counter[0];
		}
	}

	static long get(String key, String field) {
		if (RedisUtil.canUseRedis()) {
			return RedisUtil.objectToLong(RedisAPI.hget(RedisConstants.GENERAL, key, field));
		}
		long[] counter = LOCAL_COUNTERS.get(key + "|" + field);
		return (counter == null || counter[1] < System.currentTimeMillis()) ? 0 : counter[0];
	}

	private static void purgeLocal() {
		long now = System.currentTimeMillis();
		for (Iterator<long[]> it = LOCAL_COUNTERS.values().iterator(); it.hasNext(); ) {
			if (it.next()[1] < now) {
				it.remove();
			}
		}
	}

	static String unitsKey() {
		return UNITS_KEY + LocalDate.now();
	}

	static String freqKey(long zuId) {
		LocalTime now = LocalTime.now();
		return FREQ_KEY + zuId + "_" + LocalDate.now() + "_" + (now.getHour() * 60 + now.getMinute());
	}

	// ----- settings -----

	static boolean isPlanListed(String property, long planId) {
		String plans = ZDBGlobalSettings.get(property, "");
		return Arrays.asList(plans.split("\\s*,\\s*")).contains(String.valueOf(planId));
	}

	public static boolean isAPIPricingEnabledForUser(long zuId, ZDBRequest req) {
		return ZDBGlobalSettings.isNewImplmn(zuId, "zr.api.pricing.users");
	}

	public static boolean isAPIFrequencyEnabledForUser(long zuId, ZDBRequest req) {
		return ZDBGlobalSettings.isNewImplmn(zuId, "zr.api.frequency.users");
	}

	/** Every plan is metered in units but those listed in zr.api.units.unmetered.plans. */
	public static boolean isAPIUnitReqMeteredForPlan(long planId) {
		return !isPlanListed("zr.api.units.unmetered.plans", planId);
	}

	/** Every plan is limited in frequency but those listed in zr.api.freq.unmetered.plans. */
	public static boolean isAPIFreqReqMeteredForPlan(long planId) {
		return !isPlanListed("zr.api.freq.unmetered.plans", planId);
	}

	/** Calls through the services listed in zr.api.unthrottled.services cost no units. */
	public static boolean getServiceThrottleForAPIReq(Long serviceId) {
		return serviceId == null || !isPlanListed("zr.api.unthrottled.services", serviceId);
	}

	// ----- units -----

	public static String getAPINameFromId(Long apiId) {
		Row row = ZDBPaymentCache.apiIdToRow.get(apiId);
		if (row == null) {
			return String.valueOf(apiId);
		}
		try {
			Object displayName = row.get("API_DISPLAYNAME");
			if (displayName != null) {
				return displayName.toString();
			}
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "No display name of API " + apiId, e);
		}
		return String.valueOf(row.get(2));
	}

	/** The units of one call: the API's units, for a thousand rows (begun) when the call handles rows. */
	public static float getReqUnitsForAPICall(long apiId, long rows) {
		Row row = ZDBPaymentCache.apiIdToRow.get(apiId);
		if (row == null || row.get(3) == null) {
			return 0f;
		}
		float units = ((Number) row.get(3)).floatValue();
		return rows > 0 ? units * (float) Math.ceil(rows / 1000.0) : units;
	}

	public static float getAPIUnitsSpent(long zuId, ZDBRequest req) {
		try {
			return get(unitsKey(), String.valueOf(zuId)) / UNIT_SCALE;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in reading the API units of " + zuId, e);
			return 0f;
		}
	}

	static void addUnits(long zuId, float units) {
		if (units > 0) {
			incr(unitsKey(), String.valueOf(zuId), Math.round(units * UNIT_SCALE), RedisConstants.DAY_EXPIRETIME * 2);
		}
	}

	/**
	 * Records a call of an API that handles rows (add, update, delete, export, copy): its units, given
	 * or worked out from the rows, go to the owner's count of the day.
	 */
	public static void updateUserAPIResourcesInfo(long zuId, long currentUserZuId, Long apiId, long rows, long serviceId, boolean isIntegAPI, float units, ZDBRequest req) {
		if (apiId == null || isIntegAPI || !getServiceThrottleForAPIReq(serviceId)) {
			return;
		}
		try {
			float spent = units > 0 ? units : getReqUnitsForAPICall(apiId, rows);
			addUnits(zuId, spent);
			req.setAttribute(UNITS_ADDED, Boolean.TRUE);
			LOGGER.log(Level.INFO, "API {0} by {1} for owner {2} : {3} rows, {4} units", new Object[]{apiId, currentUserZuId, zuId, rows, spent});
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in recording the API units of " + zuId, e);
		}
	}

	// ----- checks -----

	static void throwIfUnitsExceeded(long zuId, ZDBRequest req) throws Exception {
		long allowed = ZDBPaymentAPI.getAllowedNoOfAPIUnitsPerDay(zuId, req);
		if (getAPIUnitsSpent(zuId, req) >= allowed) {
			throw new ZDBException(API_UNITS_EXCEEDED, new Object[]{allowed}, null);
		}
	}

	/** Counts a call of the API's type in this minute, refusing it when a limit is reached. */
	static void checkAndCountFrequency(long zuId, Long apiId, ZDBRequest req) throws Exception {
		int apiType = ZDBPaymentCache.getAPIType(apiId);
		String key = freqKey(zuId);
		int typeLimit = ZDBPaymentCache.getAllowedFreqLimitForUser(apiType, req, zuId);
		int overallLimit = ZDBPaymentCache.getOverAllFreqLimit(req, zuId);
		if ((typeLimit > 0 && get(key, "TYPE_" + apiType) >= typeLimit) || (overallLimit > 0 && get(key, OVERALL) >= overallLimit)) {
			throw new ZDBException(API_FREQUENCY_EXCEEDED, new Object[]{typeLimit, overallLimit}, null);
		}
		incr(key, "TYPE_" + apiType, 1, 120);
		incr(key, OVERALL, 1, 120);
	}

	/** Before an API request: refuses it when the owner's units of the day or the minute's calls are used up. */
	public static void throwIfAPIReqNotAllowed(ZDBRequest req) throws Exception {
		ZDBReportAPIServlet.ZDBAPIUnitObj obj = (ZDBReportAPIServlet.ZDBAPIUnitObj) req.getAttribute("ZDBAPIUnitObj");
		if (obj == null || obj.isIntegAPI || obj.zuId == null) {
			return;
		}
		if (obj.canThrottleAPIUnits && obj.isServiceThrottleForPlan) {
			throwIfUnitsExceeded(obj.zuId, req);
		}
		if (obj.canThrottleAPIFreq && !obj.isSkipAPIReq) {
			checkAndCountFrequency(obj.zuId, obj.apiId, req);
			obj.apiFreqMetered = true;
		}
	}

	/** After an API request: the units of a call that did not record its own rows. */
	public static void updateAPIReqFrequency(ZDBRequest req) {
		ZDBReportAPIServlet.ZDBAPIUnitObj obj = (ZDBReportAPIServlet.ZDBAPIUnitObj) req.getAttribute("ZDBAPIUnitObj");
		if (obj == null || obj.isIntegAPI || obj.zuId == null || obj.apiId == null || !obj.isServiceThrottleForPlan) {
			return;
		}
		if (Boolean.TRUE.equals(req.getAttribute(UNITS_ADDED)) || ZDBPricingConstants.API_REQ_SKIP_ACTIONS.contains(obj.action)) {
			return;
		}
		addUnits(obj.zuId, getReqUnitsForAPICall(obj.apiId, 0));
	}

	/** For an export: refuses it when the owner's units are used up or its type's calls of the minute reached the limit. */
	public static void throwIfAPIFreqExceeded(long zuId, long apiId, ZDBRequest req, long serviceId) throws Exception {
		ZDBReportAPIServlet.ZDBAPIUnitObj obj = (ZDBReportAPIServlet.ZDBAPIUnitObj) req.getAttribute("ZDBAPIUnitObj");
		if (obj != null && obj.isIntegAPI) {
			return;
		}
		long planId = ZDBPaymentAPI.getUserPlanId(zuId, req);
		if (getServiceThrottleForAPIReq(serviceId) && (isAPIUnitReqMeteredForPlan(planId) || isAPIPricingEnabledForUser(zuId, req))) {
			throwIfUnitsExceeded(zuId, req);
		}
		if (isAPIFreqReqMeteredForPlan(planId) || isAPIFrequencyEnabledForUser(zuId, req)) {
			checkAndCountFrequency(zuId, apiId, req);
		}
	}
}
