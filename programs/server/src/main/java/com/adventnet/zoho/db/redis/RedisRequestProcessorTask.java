package com.adventnet.zoho.db.redis;

import com.adventnet.zoho.db.api.ZDBFrequencyAPI;
import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.api.ZDBReportAPIServlet;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.data.ZDBDataErrorCodes;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Add-row requests of the report API queued in Redis. When more add-row requests of a database
 * run at once than redis.addrow.max.threads.per.db allows (or rows of the table are already
 * queued, so that rows keep their order), the request is answered at once and its row queued per
 * table; this task, run by every app server, takes the queues one at a time (a lock per queue) and
 * adds their rows through the add-row path, as the user who sent them. Updates and deletes of a
 * table wait until its queue is empty.
 */
public class RedisRequestProcessorTask implements Runnable, RedisConstants, ZDBReportAPIErrorCodes, ZDBDataErrorCodes {

	private static final Logger LOGGER = Logger.getLogger(RedisRequestProcessorTask.class.getName());

	/** Set of the queue keys that hold rows. */
	private static final String QUEUES = "ADDROW_QUEUES";
	private static final String QUEUE_PREFIX = "ADDROW_QUEUE_";
	private static final String LOCK_PREFIX = "ADDROW_QUEUE_LOCK_";
	/** Hash of the running add-row requests by database id. */
	static final String PROCESSING_THREADS = "ADDROW_PROCESSING_THREADS_DBID";

	private static Thread thread;

	/**
	 * Whether the add-row request is to be queued rather than run now.
	 */
	public static boolean canProcess(ZDBRequestHttpImpl request, ViewConfig vc) throws Exception {
		if (!isEnabled()) {
			return false;
		}
		String dbId = String.valueOf(vc.viewDet[6]);
		if (!canAllow(dbId, String.valueOf(vc.viewDet[4]))) {
			return true;
		}
		String running = RedisAPI.hget(GENERAL, PROCESSING_THREADS, dbId);
		return running != null && Long.parseLong(running) >= getMaxThreadsPerDB();
	}

	/**
	 * Queues the row of the request (its parameters, with the user and view) and tells the client
	 * that it will be added.
	 */
	public static String produce(ZDBRequestHttpImpl request, ViewConfig vc) throws Exception {
		JSONObject job = new JSONObject();
		job.put("OBJID", vc.viewId);
		job.put("ZUID", request.getZUID());
		job.put("EMAILID", request.getEmailId());
		job.put("ZSOID", request.getZSOID());
		job.put("DOMAINNAME", request.getDomainName());
		job.put("TIME", System.currentTimeMillis());
		JSONObject params = new JSONObject();
		Enumeration<?> names = request.request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = String.valueOf(names.nextElement());
			params.put(name, request.getParameter(name));
		}
		job.put("PARAMS", params);
		String queue = getQueueKey(String.valueOf(vc.viewDet[6]), String.valueOf(vc.viewDet[4]));
		RedisAPI.lpush(GENERAL, queue, job.toString());
		RedisAPI.sadd(GENERAL, QUEUES, queue);
		startConsumer();
		return "The row has been queued and will be added shortly";
	}

	/**
	 * Counts the add-row request about to run in its database; the caller takes it off again when
	 * done. -1 when nothing was counted (Redis not in use).
	 */
	public static long ensureAdd(ZDBRequestHttpImpl request, ViewConfig vc) {
		if (!isEnabled()) {
			return -1;
		}
		return RedisAPI.hincrBy(GENERAL, PROCESSING_THREADS, String.valueOf(vc.viewDet[6]), 1);
	}

	/**
	 * Whether rows may be changed or deleted in the table now: none of its rows wait in the queue.
	 */
	public static boolean canAllow(String dbId, String tableName) {
		if (!isEnabled()) {
			return true;
		}
		Long queued = RedisAPI.llen(GENERAL, getQueueKey(dbId, tableName));
		return queued == null || queued == 0;
	}

	/**
	 * Starts the consumer of the queues on this app server, once.
	 */
	public static synchronized void startConsumer() {
		if (thread != null && thread.isAlive()) {
			return;
		}
		thread = new Thread(new RedisRequestProcessorTask(), "RedisAddRowProcessor");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run() {
		while (true) {
			try {
				processQueues();
				Thread.sleep(Long.parseLong(ZDBGlobalSettings.get("redis.addrow.consumer.sleep.time", "2000")));
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Error in the add-row queue consumer", e);
				ZDBGeneralUtil.sleepFor(10000L);
			}
		}
	}

	/**
	 * Empties every queue that no other app server is working on.
	 */
	static void processQueues() throws Exception {
		for (String queue : RedisAPI.smembers(GENERAL, QUEUES)) {
			String lock = LOCK_PREFIX + queue;
			if (RedisAPI.setnxex(GENERAL, lock, 600, ZDBGeneralUtil.appServerName) != 1) {
				continue;
			}
			try {
				String job;
				while ((job = RedisAPI.rpop(GENERAL, queue)) != null) {
					try {
						addRow(new JSONObject(job));
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Queued row could not be added: " + job, e);
					}
					RedisAPI.expire(GENERAL, lock, 600);
				}
				RedisAPI.srem(GENERAL, QUEUES, queue);
			} finally {
				RedisAPI.del(GENERAL, lock);
			}
		}
	}

	/**
	 * Adds the queued row to its table as the add-row action does: each parameter that names a
	 * column gives its value (a lookup column's value is found in its parent table), formula and
	 * auto-number columns are filled, and the table's row count, the user's API usage and the
	 * dependent query tables are updated.
	 */
	static void addRow(JSONObject job) throws Exception {
		long userZuid = job.getLong("ZUID");
		ZDBRequestInternalThreadImpl request = new ZDBRequestInternalThreadImpl(job.optString("EMAILID"), job.optString("EMAILID"), "ADDROW", userZuid, job.getLong("ZSOID"), job.optString("DOMAINNAME", null));
		JSONObject params = job.getJSONObject("PARAMS");
		for (String name : params.keySet()) {
			request.paramMap.put(name, params.getString(name));
		}
		Long objId = job.getLong("OBJID");
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
		ArrayList<String> colNames = new ArrayList<String>();
		LinkedHashMap<String, String> otherFormulaMap = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> aggFormulaMap = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> statFormulaMap = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> dynamicFormulaMap = new LinkedHashMap<String, String>();
		LinkedHashMap<Integer, String> sudoFormulaMap = new LinkedHashMap<Integer, String>();
		Object[] info = new Object[3];
		ZDBDataAPI.getInfoForUpdateData(vc, colNames, otherFormulaMap, aggFormulaMap, statFormulaMap, dynamicFormulaMap, sudoFormulaMap, info, request);
		String seqGenColName = (String) info[0];
		String colStr = (String) info[1];
		String dtPattern = params.optString("ZOHO_DATE_FORMAT", null);
		Object[] viewDet = vc.viewDet;
		HashMap<String, String> colValueMap = new HashMap<String, String>();
		Iterator<String> names = params.keys();
		while (names.hasNext()) {
			String colDispName = names.next();
			Object[] viewColumn = vc.allViewColLCaseDispNameMap.get(colDispName.toLowerCase());
			if (viewColumn == null) {
				continue;
			}
			String value = params.getString(colDispName);
			String colName = (String) viewColumn[1];
			if ((Long) viewColumn[17] == ZDBUserDefinedTypeAPI.REFCOL && !value.equals("")) {
				Object fkValue = ZDBReportAPIServlet.getFKValue(value, viewColumn);
				if (fkValue == null) {
					throw new ZDBException(UNKNOWN_LOOKUP_VALUE, new Object[] {value}, null);
				}
				colValueMap.put(colName, fkValue + "");
			} else {
				ZDBDataAPI.populateColumnValueMap(colNames, colName, value, vc.viewColNameMap, viewDet, otherFormulaMap, aggFormulaMap, statFormulaMap, dynamicFormulaMap, seqGenColName, 1, colValueMap, null, dtPattern, request);
			}
		}
		if (colValueMap.isEmpty()) {
			throw new ZDBException(NO_COLUMN_PRESENT, null, null);
		}
		long ownerZuid = ZDBZIDUtil.getZUIDFromObjId(objId, request);
		ZDBPaymentAPI.isNewRowAllowed(ownerZuid, 1L, true, (Long) viewDet[6], request);
		StringBuilder insValBuff = new StringBuilder();
		ZDBDataAPI.generateInsSQL(colNames, colValueMap, insValBuff, vc.viewColNameMap, otherFormulaMap, dynamicFormulaMap, dtPattern, viewDet, request);
		SQLQueryAPI.executeUpdate(ZDBDataAPI.getInsertSQL((String) viewDet[0], colStr, insValBuff), null);
		ZRResource.updateTableRowCount(Long.valueOf(1), vc.getDBID(), vc.getTableId(), request);
		ZDBFrequencyAPI.updateUserAPIResourcesInfo(ownerZuid, userZuid, ZDBPaymentCache.getZDBAPIID("ADDROW"), 1, ZDBPaymentAPI.getServiceId((Long) viewDet[6], request), false, 0f, request);
		ZDBDataAPI.setQueryTableAsNeedsRefresh(null, (Long) viewDet[5], request, (Long) viewDet[6]);
		if (sudoFormulaMap.get(ZDBCustomFormula.SUDO_TABLMODIFIEDTIME) != null) {
			ZDBCustomFormula.updateTableModifiedTimeColumn(sudoFormulaMap.get(ZDBCustomFormula.SUDO_TABLMODIFIEDTIME), vc);
		}
	}

	private static boolean isEnabled() {
		return RedisUtil.canUseRedis() && Boolean.parseBoolean(ZDBGlobalSettings.get("redis.addrow.queue.enabled", "false"));
	}

	private static long getMaxThreadsPerDB() {
		return Long.parseLong(ZDBGlobalSettings.get("redis.addrow.max.threads.per.db", "10"));
	}

	private static String getQueueKey(String dbId, String tableName) {
		return QUEUE_PREFIX + dbId + "_" + tableName;
	}
}
