package com.adventnet.zoho.db.framework.server.locking;

import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps design changes (DDL) and data changes (DML) of a table from running at the same time:
 * a DDL operation holds the table's lock alone, DML operations share it. A thread that already
 * holds a table's lock takes it again at no cost. With the lock statistics on, the wait and hold
 * times are logged. The settings zdb.ddldml.lock.enable and zdb.ddldml.lock.stats.enable turn
 * them on; zdb.ddldml.lock.wait.seconds (60) bounds the wait, after which the operation fails
 * with DDL_LOCK_ENABLED.
 */
public class DBLocking
{
	private static final Logger LOGGER = Logger.getLogger(DBLocking.class.getName());

	private static final Map<Long, ReentrantReadWriteLock> LOCKS = new ConcurrentHashMap<Long, ReentrantReadWriteLock>();

	/** The locks this thread holds: table id to the number of holds and the lock taken. */
	private static final ThreadLocal<Map<Long, Object[]>> HELD = ThreadLocal.withInitial(HashMap::new);

	public static boolean getDDLDMLLockenable()
	{
		return Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.ddldml.lock.enable", "false"));
	}

	public static boolean getDDLDMLLockStatsEnable()
	{
		return Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.ddldml.lock.stats.enable", "false"));
	}

	public static String getCurrentDateTimeAsString()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}

	/**
	 * Takes (isStart) or releases the table's lock for the operation type: "DDL" alone, "DML" or
	 * "DMLORDDL" (an operation that may alter the table, held alone) shared.
	 */
	public static void ddldmlLock(String opType, boolean isStart, Long objId, String action, ZDBRequest req, String startDateTime) throws Exception
	{
		if(objId == null)
		{
			return;
		}
		if(isStart)
		{
			lock(objId, !"DML".equalsIgnoreCase(opType), action, startDateTime);
		}
		else
		{
			unlock(objId, action, startDateTime);
		}
	}

	/**
	 * As ddldmlLock, after checking that the table is not locked against design changes.
	 */
	public static void ddldmlLockCheckAndLock(String opType, boolean isStart, Long objId, String action, ZDBRequest req, String startDateTime) throws Exception
	{
		if(isStart && objId != null)
		{
			ZDBCommonExceptionAPI.checkAndThrowifDDLLockEnabledforDbObj(objId, req);
		}
		if(!getDDLDMLLockenable() && !getDDLDMLLockStatsEnable())
		{
			return;
		}
		ddldmlLock(opType, isStart, objId, action, req, startDateTime);
	}

	/**
	 * Called at the start and the end of every request: a request ends without holding any lock,
	 * so the locks a failed operation left are released here.
	 */
	public static void ddldmlLock(ZDBRequest req, boolean isStart, long startTime)
	{
		Map<Long, Object[]> held = HELD.get();
		if(!held.isEmpty())
		{
			LOGGER.log(Level.WARNING, "Releasing the table locks left by the request {0} : {1}", new Object[]{req.getRequestURI(), held.keySet()});
			for(Iterator<Map.Entry<Long, Object[]>> it = held.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<Long, Object[]> entry = it.next();
				release(entry.getKey(), (Boolean) entry.getValue()[1]);
				it.remove();
			}
		}
		if(!isStart && getDDLDMLLockStatsEnable())
		{
			LOGGER.log(Level.INFO, "Request {0} took {1} ms", new Object[]{req.getRequestURI(), System.currentTimeMillis() - startTime});
		}
	}

	/**
	 * An import changes the table's data, and its design too when it adds columns.
	 */
	public static void startDBLockingForImport(String importType, ArrayList<String> alterQueries, boolean isBatchImport, String impIdStr, Long objId, ZDBRequest req, boolean canOverRide, String startDateTime) throws Exception
	{
		if(getDDLDMLLockenable() || getDDLDMLLockStatsEnable())
		{
			String opType = alterQueries != null && !alterQueries.isEmpty() ? "DDL" : "DML";
			ddldmlLock(opType, true, objId, "IMPORT_" + importType, req, startDateTime);
		}
	}

	public static void endDBLockingForImport(String importType, ArrayList<String> alterQueries, boolean isBatchImport, Long objId, boolean canCommit, String startDateTime) throws Exception
	{
		if(getDDLDMLLockenable() || getDDLDMLLockStatsEnable())
		{
			ddldmlLock(null, false, objId, "IMPORT_" + importType, null, startDateTime);
		}
	}

	/**
	 * The date column migration may run on a table that no operation holds.
	 */
	public static boolean isDateMigIsAllowed(Long objId)
	{
		ReentrantReadWriteLock lock = LOCKS.get(objId);
		return lock == null || (!lock.isWriteLocked() && lock.getReadLockCount() == 0);
	}

	private static void lock(Long objId, boolean exclusive, String action, String startDateTime) throws Exception
	{
		Map<Long, Object[]> held = HELD.get();
		Object[] hold = held.get(objId);
		if(hold != null)
		{
			hold[0] = (Integer) hold[0] + 1;
			return;
		}
		long waitStart = System.currentTimeMillis();
		if(getDDLDMLLockenable())
		{
			ReentrantReadWriteLock lock = LOCKS.computeIfAbsent(objId, id -> new ReentrantReadWriteLock(true));
			long waitSeconds = Long.parseLong(ZDBGlobalSettings.get("zdb.ddldml.lock.wait.seconds", "60"));
			boolean locked = exclusive ? lock.writeLock().tryLock(waitSeconds, TimeUnit.SECONDS) : lock.readLock().tryLock(waitSeconds, TimeUnit.SECONDS);
			if(!locked)
			{
				throw new ZDBException(ZDBCommonErrorCodes.DDL_LOCK_ENABLED, new Object[]{objId}, null, objId, action);
			}
			held.put(objId, new Object[]{1, exclusive});
		}
		else
		{
			held.put(objId, new Object[]{1, null});
		}
		if(getDDLDMLLockStatsEnable())
		{
			LOGGER.log(Level.INFO, "{0} lock on table {1} for {2}, started {3}, waited {4} ms", new Object[]{exclusive ? "DDL" : "DML", objId, action, startDateTime, System.currentTimeMillis() - waitStart});
		}
	}

	private static void unlock(Long objId, String action, String startDateTime)
	{
		Map<Long, Object[]> held = HELD.get();
		Object[] hold = held.get(objId);
		if(hold == null)
		{
			return;
		}
		int count = (Integer) hold[0] - 1;
		if(count > 0)
		{
			hold[0] = count;
			return;
		}
		held.remove(objId);
		release(objId, (Boolean) hold[1]);
		if(getDDLDMLLockStatsEnable())
		{
			LOGGER.log(Level.INFO, "Released the lock on table {0} for {1}, started {2}", new Object[]{objId, action, startDateTime});
		}
	}

	/** exclusive null: nothing was locked (statistics only). */
	private static void release(Long objId, Boolean exclusive)
	{
		ReentrantReadWriteLock lock = LOCKS.get(objId);
		if(lock == null || exclusive == null)
		{
			return;
		}
		if(exclusive)
		{
			lock.writeLock().unlock();
		}
		else
		{
			lock.readLock().unlock();
		}
	}
}
