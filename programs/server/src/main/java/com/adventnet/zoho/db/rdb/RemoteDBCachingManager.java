/*
 * Turns result caching on or off for a live-connect database by managing a repeating pregeneration
 * schedule and three database properties. changeCacheSettings rejects databases that are not
 * remote, points the thread-local generated id at the database id, and then dispatches to enable
 * or disable. Each path does its work in a new transaction and returns a JSON summary string.
 * Enabling replaces any schedule whose id is stored under REMOTEDB_PREGEN_INSTANCEID and stores
 * the new id. Disabling deletes that schedule and clears the TTL and id. Any failure comes back as
 * a message string, not as a thrown exception.
 */
package com.adventnet.zoho.db.rdb;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.newscheduler.DefaultTaskInputParams;
import com.adventnet.zoho.db.common.newscheduler.MandatoryJobProps;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.OptJobProps;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RemoteDBCachingManager {

	public static final Logger LOGGER = Logger.getLogger(RemoteDBCachingManager.class.getName());

	
	/**
	 * Schedules the pregeneration task with the database id as its DBID input of type Long. The
	 * scheduler call removes a matching existing schedule first and returns the new instance id.
	 */
	private static Long addTask(Long dbId, String repetitionInfo) throws Exception {
		DefaultTaskInputParams dtIp = new DefaultTaskInputParams(Long.toString(dbId), "DBID", "java.lang.Long");
		String[] task_name_class = { "RemoteDBPregenerationTask", "com.zoho.reports.pregen.RemoteDBPregenerationTask" };
		MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(task_name_class, dtIp, repetitionInfo, true);
		OptJobProps ojp = APIFactoryProvider.getOptJobProps();
		ojp.setTxnTimeOut(-1);
		return ZDBSchedulerUtil.deleteIfExistAndCreateNewSchedule(mjp, ojp);
	}

	private static String enableCaching(ZDBRequest req, Long dbId, int ttlInMins) throws Exception {
		JSONObject json = new JSONObject();
		json.put("DBID", dbId);
		json.put("TTL", ttlInMins);
		json.put("ACTION", "ENABLING");
		LOGGER.log(Level.INFO, "Enabling caching for RemoteDB Id : {0} Started." ,dbId);
		// json is filled inside the transaction callback. STATUS SUCCESS is added only after
		// invokeInNewTransaction returns without throwing.
		ZDBPackageAccessUtil.invokeInNewTransaction((callBackData) -> {
			DBConfig dbconf = ZDBCacheAPI.getDBConfig(dbId, req);

			String prevInstanceId = dbconf.getDBProp(RemoteDBConstants.REMOTEDB_PREGEN_INSTANCEID, null);
			if (null != prevInstanceId) {
				LOGGER.log(Level.INFO, "RemoteDB Id : {0} already has a schdule {1}. Trying to delete that." , new Object[] { dbId, prevInstanceId });
				ZDBSchedulerUtil.deleteSchedule(Long.parseLong(prevInstanceId));
				LOGGER.log(Level.INFO, "RemoteDB Id : {0} already has a schdule {1}. Delete done." , new Object[] { dbId, prevInstanceId });
			}
			String repetitionInfo;
			// Whole hours use the hour unit: 120 gives "2_hours", while 90 gives "90_Minutes". A
			// TTL of 0 passes the check and gives "0_hours".
			if (ttlInMins % 60 == 0) {
				repetitionInfo = ttlInMins / 60 + "_hours";
			} else {
				repetitionInfo = ttlInMins + "_Minutes";
			}
			Long instaceId = addTask(dbId, repetitionInfo);
			json.put("INSTANCEID", instaceId);
			json.put("PREVINSTANCEID", prevInstanceId);

			// The three properties are written in the same transaction as the schedule change, and
			// the stored instance id lets the next call find and delete this schedule.
			AdminAction.addDBProps(RemoteDBConstants.REMOTEDB_CACHING_ENABLED, "true", dbId, req);
			AdminAction.addDBProps(RemoteDBConstants.REMOTEDB_CACHING_TTL, "" + ttlInMins, dbId, req);
			AdminAction.addDBProps(RemoteDBConstants.REMOTEDB_PREGEN_INSTANCEID, "" + instaceId, dbId, req);
			LOGGER.log(Level.INFO, "For RemoteDB Id : {0} Caching enabled.Ttl set to : {1} and pregen scheduler created with instance ID : {2}." , new Object[] { dbId, repetitionInfo, instaceId });
			return true;
		}, null);
		json.put("STATUS", "SUCCESS");
		return json.toString();
	}

	private static String disableCaching(ZDBRequest req, Long dbId) throws Exception {
		JSONObject json = new JSONObject();
		json.put("DBID", dbId);
		json.put("ACTION", "DISABLING");
		LOGGER.log(Level.INFO, "Disabling caching for RemoteDB Id : {0} Started." ,dbId);
		ZDBPackageAccessUtil.invokeInNewTransaction((callBackData) -> {
			DBConfig dbconf = ZDBCacheAPI.getDBConfig(dbId, req);

			String prevInstanceId = dbconf.getDBProp(RemoteDBConstants.REMOTEDB_PREGEN_INSTANCEID, null);
			// DELETEDINSTANCEID stays null in the result when no schedule id was stored.
			json.put("DELETEDINSTANCEID", prevInstanceId);
			if (null != prevInstanceId) {
				LOGGER.log(Level.INFO, "RemoteDB Id : {0} already has a schdule {1}. Trying to delete that." , new Object[] { dbId, prevInstanceId });
				ZDBSchedulerUtil.deleteSchedule(Long.parseLong(prevInstanceId));
				LOGGER.log(Level.INFO, "RemoteDB Id : {0} already has a schdule {1}. Delete done." , new Object[] { dbId, prevInstanceId });
			}

			// The enabled flag is set to "false" rather than deleted, while the TTL and the
			// schedule id are removed.
			AdminAction.addDBProps(RemoteDBConstants.REMOTEDB_CACHING_ENABLED, "false", dbId, req);
			AdminAction.delDBProps(RemoteDBConstants.REMOTEDB_CACHING_TTL, dbId, req);
			AdminAction.delDBProps(RemoteDBConstants.REMOTEDB_PREGEN_INSTANCEID, dbId, req);

			LOGGER.log(Level.INFO, "For RemoteDB Id : {0} Caching disabled." , dbId );
			return true;
		}, null);
		json.put("STATUS", "SUCCESS");
		return json.toString();
	}

	public static String changeCacheSettings(ZDBRequest req, Long dbId, boolean isEnabling, Integer ttlInMins) throws Exception {
		if (!RemoteDBAPI.isRemoteDB(dbId, req)) {
			return "This is not a Live connect workspace. These settings can be applied only for Live Connect.";
		}

		// The current thread-local value is saved so the finally block can restore it whatever
		// path the call takes.
		Object threadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
		try {
		APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(dbId);
		if (isEnabling) {
			// ttlInMins is unboxed here, so a null TTL when enabling throws NullPointerException.
			// The Throwable catch turns that into an error string.
			return enableCaching(req, dbId, ttlInMins);
		} else {
			return disableCaching(req, dbId);
		}
		} catch (Throwable e) {
			LOGGER.log(Level.SEVERE, "Error While performing changeCacheSettings", e);
			return "Exception while performing changeCacheSettings " + e.getMessage() + ". Check logs";
		} finally {
			APIFactoryProvider.getThreadLocalAPI().setThreadLocal(threadLocal);	
		}
	}

}
