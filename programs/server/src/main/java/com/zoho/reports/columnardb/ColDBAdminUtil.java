package com.zoho.reports.columnardb;

import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPColumnarService;
import com.adventnet.zoho.db.onpremise.server.general.ZROPGeneralUtil;
import com.adventnet.zoho.db.redis.RedisCacheAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.AdapterUtil;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The databases kept in the column store (also called VW databases) and their sync.
 *
 * A database is in the column store when its configuration says so (a database configured alone,
 * with a default and a fallback controller, in ColDBUserAloneDatabase of the column store's meta
 * data) or, on premise, when the column store service has assigned it to nodes. Changes to its
 * objects are kept in Redis until the nodes sync them: the hash COLDB_SYNC_&lt;db&gt; holds
 * "&lt;object&gt;_&lt;kind&gt;" (or "DB_&lt;kind&gt;") with the time of the change, and the bitmap
 * COLDB_SYNC_FLAG_&lt;db or user&gt; has the bit of each node that still has to sync.
 */
public class ColDBAdminUtil
{
	private static final Logger LOGGER = Logger.getLogger(ColDBAdminUtil.class.getName());

	/** Request attribute that keeps a request off the column store. */
	public static final String COLDB_DISABLED_ATTR = "COLDB_DISABLED_FOR_REQUEST";

	/** User property of the controllers new databases of the user go to: "default,fallback,type". */
	public static final String CONTROLLERS_USER_PROP = "coldb.controller.ids";

	static String getSyncKey(long id)
	{
		return "COLDB_SYNC_" + id;
	}

	static String getSyncFlagKey(long id)
	{
		return "COLDB_SYNC_FLAG_" + id;
	}

	/* ---------- adapters and nodes ---------- */

	public static ColDBAdapter getColDBAdapter(String ip, String dbName, boolean killable, String killMessage, int maxTime)
	{
		return new ColDBAdapter(ip, dbName, killable, killMessage, maxTime);
	}

	/** The adapter of the database's store on the node (dbId a Long). */
	public static ColDBAdapter getColDBAdapter(String ip, Object dbId, boolean killable, String killMessage, int maxTime)
	{
		return new ColDBAdapter(ip, dbId != null ? "db_" + dbId : null, killable, killMessage, maxTime);
	}

	/** An adapter of the node that no monitor kills. */
	public static ColDBAdapter getColDBAdapter(String ip, String dbName, String moduleName)
	{
		return new ColDBAdapter(ip, dbName, false, null, -1L);
	}

	/** The adapter of the column store's own meta data (nodes, controllers, settings). */
	public static RptSQLAdapter getColDBControllerMetaAdapter()
	{
		return new RptSQLAdapter(ZDBSecurityConstants.COLDBNAMESPACEZSOID);
	}

	/** The adapter of the meta data of the workspace's organization; of the server's resources without a workspace. */
	public static RptSQLAdapter getColDBUserMetaAdapter(Long workspaceId) throws Exception
	{
		if (workspaceId == null)
		{
			return AdapterUtil.getResourceMetaDataAdapter();
		}
		Long zsoId = ZDBCacheAPI.getDBConfig(workspaceId, null).getZsoId();
		return zsoId != null ? AdapterUtil.getResourceMetaDataAdapter(String.valueOf(zsoId)) : AdapterUtil.getResourceMetaDataAdapter();
	}

	public static String getColDBIPfromNodeId(int nodeId) throws Exception
	{
		return getIPForNodeId((long) nodeId);
	}

	public static String getColDBIPfromNodeId(Integer nodeId) throws Exception
	{
		return getIPForNodeId(nodeId.longValue());
	}

	/** The address of the node (ColDBNode). */
	public static String getIPForNodeId(Long nodeId)
	{
		try
		{
			String sql = SQLQueryAPI.getSQLString("ZAColDBNodeIP", new Object[][]{{"NODEID", nodeId}});
			Object ip = SQLQueryAPI.getFirstValue(sql, getColDBControllerMetaAdapter());
			return ip != null ? ip.toString() : null;
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Could not read the address of column store node " + nodeId, e);
		}
	}

	/** The node that the controller is mapped to. */
	public static Long getColDBNodeFromControllerID(long controllerId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZAColDBNodeOfController", new Object[][]{{"CONTROLLERID", controllerId}});
		Object nodeId = SQLQueryAPI.getFirstValue(sql, getColDBControllerMetaAdapter());
		if (nodeId == null)
		{
			throw new IllegalArgumentException("No column store node for controller " + controllerId);
		}
		return ((Number) nodeId).longValue();
	}

	/** The controllers set for the user's databases (default, fallback, database type), null when none are. */
	public static int[] getControllerIdsIfConfigured(long zuId) throws Exception
	{
		String value = ZDBUserProps.getUserProp(CONTROLLERS_USER_PROP, zuId);
		if (value == null || value.trim().isEmpty())
		{
			return null;
		}
		String[] parts = value.split(",");
		if (parts.length < 3)
		{
			return null;
		}
		int[] ids = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
		{
			ids[i] = Integer.parseInt(parts[i].trim());
		}
		return ids;
	}

	/** The nodes the database is on. */
	static List<Long> getNodeIds(Long dbId, ZDBRequest req) throws Exception
	{
		List<Long> nodeIds = new ArrayList<Long>();
		DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
		Object[] aloneDetails = dbConfig.getVWDBAloneNodeDetails();
		if (aloneDetails != null)
		{
			nodeIds.add(((Number) aloneDetails[1]).longValue());
			if (!nodeIds.contains(((Number) aloneDetails[2]).longValue()))
			{
				nodeIds.add(((Number) aloneDetails[2]).longValue());
			}
		}
		else if (APIFactoryProvider.getZRGeneralUtil() instanceof ZROPGeneralUtil)
		{
			try
			{
				nodeIds.addAll(((ZROPGeneralUtil) APIFactoryProvider.getZRGeneralUtil()).getColDBNodeIdsByDBID(dbId));
			}
			catch (Exception e)
			{
				LOGGER.log(Level.FINE, "No column store nodes of " + dbId, e);
			}
		}
		else
		{
			String sql = SQLQueryAPI.getSQLString("ZAColDBAloneDatabase", new Object[][]{{"DBID", dbId}});
			Object[] row = SQLQueryAPI.getFirstResultAsArray(sql, getColDBControllerMetaAdapter());
			if (row != null && ((Number) row[4]).intValue() == 1)
			{
				nodeIds.add(getColDBNodeFromControllerID(((Number) row[2]).longValue()));
			}
		}
		return nodeIds;
	}

	/* ---------- whether a database is in the column store ---------- */

	/** Whether the database is in the column store, whatever the request. */
	public static boolean isColStore(Long dbId, ZDBRequest req) throws Exception
	{
		if (dbId == null)
		{
			return false;
		}
		DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
		return dbConfig.isVWConfiguredDatabase() || !getNodeIds(dbId, req).isEmpty();
	}

	/** Whether the request reads the database from the column store. */
	public static boolean isVWUser(Long dbId, ZDBRequest req) throws Exception
	{
		if (req != null && Boolean.TRUE.equals(req.getAttribute(COLDB_DISABLED_ATTR)))
		{
			return false;
		}
		return isColStore(dbId, req);
	}

	public static boolean isVWUser(long zuId, long dbId, ZDBRequest req) throws Exception
	{
		return isVWUser(dbId, req);
	}

	public static Boolean isVectorwiseUser(Long dbId, ZDBRequest req) throws Exception
	{
		return isVWUser(dbId, req);
	}

	/** Marks the request for the column store when the database is in it. */
	public static void setAttributeIfVWUser(Long dbId, ZDBRequest req) throws Exception
	{
		boolean isVW = isVWUser(dbId, req);
		req.setAttribute("IS_VW_USER", isVW);
		req.setAttribute("IS_VECTORWISE_USER", isVW);
	}

	public static void setColDBDisableForTheRequest(ZDBRequest req)
	{
		req.setAttribute(COLDB_DISABLED_ATTR, Boolean.TRUE);
	}

	/* ---------- databases configured alone ---------- */

	public static void addVWDBUserAloneDatabase(Long dbId, Long zuId, Long defaultNodeId, Long fallbackNodeId, Integer statusFlag) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZAColDBAddAloneDatabase", new Object[][]{{"DBID", dbId}, {"ZUID", zuId}, {"DEFAULTNODE", defaultNodeId}, {"FALLBACKNODE", fallbackNodeId}, {"STATUS", statusFlag}, {"TIME", System.currentTimeMillis()}}, getColDBControllerMetaAdapter());
	}

	public static void updateVWDBUserAloneDatabase(Long dbId, Long zuId, Long defaultNodeId, Long fallbackNodeId, Integer statusFlag) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZAColDBUpdateAloneDatabase", new Object[][]{{"DBID", dbId}, {"ZUID", zuId}, {"DEFAULTNODE", defaultNodeId}, {"FALLBACKNODE", fallbackNodeId}, {"STATUS", statusFlag}, {"TIME", System.currentTimeMillis()}}, getColDBControllerMetaAdapter());
	}

	public static void removeVWDBUserAloneDatabase(long dbId, long zuId) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZAColDBRemoveAloneDatabase", new Object[][]{{"DBID", dbId}, {"ZUID", zuId}}, getColDBControllerMetaAdapter());
	}

	/**
	 * Puts the database into the column store on its controllers and queues all its tables for the
	 * sync.
	 */
	public static void _moveDBToColStore(Long dbId, Long zuId, ZDBRequest req, long defaultNodeId, long fallbackNodeId, int statusFlag) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZAColDBAloneDatabase", new Object[][]{{"DBID", dbId}});
		if (SQLQueryAPI.getFirstResultAsArray(sql, getColDBControllerMetaAdapter()) == null)
		{
			addVWDBUserAloneDatabase(dbId, zuId, defaultNodeId, fallbackNodeId, statusFlag);
		}
		else
		{
			updateVWDBUserAloneDatabase(dbId, zuId, defaultNodeId, fallbackNodeId, statusFlag);
		}
		ZDBCacheAPI.setDBConfigModified(dbId);
		List<Long> objIds = new ArrayList<Long>();
		for (Object[] table : getTables(dbId))
		{
			objIds.add((Long) table[3]);
		}
		addDataIntoRedis(objIds.toArray(new Long[0]), req, 0, System.currentTimeMillis());
	}

	/** The tables of the database: [0] table name, [1] table id, [2] name, [3] object id. */
	static List<Object[]> getTables(long dbId) throws Exception
	{
		return SQLQueryAPI.getAsListOfArray(SQLQueryAPI.getSQLString("ZRGraphTables", new Object[][]{{"DBID", dbId}}), new RptSQLAdapter(dbId));
	}

	/** A new database of a user goes to the column store when the user's controllers are set, or on premise when the column store takes all workspaces. */
	public static void addDBToColStore(long zuId, long dbId) throws Exception
	{
		int[] controllers = getControllerIdsIfConfigured(zuId);
		if (controllers != null)
		{
			addVWDBUserAloneDatabase(dbId, zuId, (long) controllers[0], (long) controllers[1], 1);
			ZDBCacheAPI.setDBConfigModified(dbId);
		}
		else if (ZDBUtil.IS_ONPREMISE_BUILD && Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("zrop.coldb.enabled", "false")))
		{
			ZAOPColumnarService.getInstance().getColDBWorkspaceConfigManager().moveWorkspaceToColDB(dbId);
		}
	}

	/** A copy of a database goes to the column store when the original is there or its new owner's databases go there. */
	public static void handleColDBAdditionForCopyDBTask(Long newZUID, Long newDBID, Long oldZUID, Long oldDBID, boolean isAdminTakeOver) throws Exception
	{
		if (isColStore(oldDBID, null) || getControllerIdsIfConfigured(newZUID) != null)
		{
			int[] controllers = getControllerIdsIfConfigured(newZUID);
			Object[] oldDetails = ZDBCacheAPI.getDBConfig(oldDBID, null).getVWDBAloneNodeDetails();
			if (controllers == null && oldDetails != null)
			{
				addVWDBUserAloneDatabase(newDBID, newZUID, ((Number) oldDetails[1]).longValue(), ((Number) oldDetails[2]).longValue(), 1);
				ZDBCacheAPI.setDBConfigModified(newDBID);
			}
			else
			{
				addDBToColStore(newZUID, newDBID);
			}
		}
	}

	/** Takes a deleted database out of the column store: its sync, change tables and configuration. */
	public static void handleDeleteActionForColDB(Long dbId, ZDBRequest req) throws Exception
	{
		if (!isColStore(dbId, req))
		{
			return;
		}
		long zuId = ZDBSecurityAPI.getDBOwnerZUID(dbId, req);
		stopVWSync(dbId, zuId);
		dropTriggersAndCDCTablesForDB(zuId, dbId);
		removeVWDBUserAloneDatabase(dbId, zuId);
		if (APIFactoryProvider.getZRGeneralUtil() instanceof ZROPGeneralUtil)
		{
			ZAOPColumnarService.getInstance().getColDBWorkspaceConfigManager().markWorkspaceAsDeleted(dbId);
		}
	}

	/* ---------- sync entries ---------- */

	/**
	 * Records changes of objects for the sync of their databases: kind 0 design, 1 table structure,
	 * 2 structure of a logical table, 3 data, 4 design of data changes alone. Objects of
	 * databases outside the column store are skipped.
	 */
	public static void addDataIntoRedis(Long[] objIds, ZDBRequest req, int kind, long modTime) throws Exception
	{
		if (objIds == null)
		{
			return;
		}
		Map<Long, List<Long>> objIdsByDB = new HashMap<Long, List<Long>>();
		for (Long objId : objIds)
		{
			ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
			objIdsByDB.computeIfAbsent(vc.getDBID(), k -> new ArrayList<Long>()).add(objId);
		}
		for (Map.Entry<Long, List<Long>> entry : objIdsByDB.entrySet())
		{
			Long dbId = entry.getKey();
			if (!isColStore(dbId, req))
			{
				continue;
			}
			for (Long objId : entry.getValue())
			{
				RedisCacheAPI.hset(dbId, getSyncKey(dbId), objId + "_" + kind, String.valueOf(modTime));
			}
			flagNodes(dbId, req);
		}
	}

	/** As addDataIntoRedis; the Redis entries are written at once, not with the transaction. */
	public static void addDataIntoRedisInTxn(Long[] objIds, ZDBRequest req, int kind, long modTime) throws Exception
	{
		addDataIntoRedis(objIds, req, kind, modTime);
	}

	/** Records a change of the database itself (6 structure, 7 configuration, 8 new table) for its sync. */
	public static void updateRedisDBData(Long dbId, ZDBRequest req, long modTime, int kind) throws Exception
	{
		if (!isColStore(dbId, req))
		{
			return;
		}
		RedisCacheAPI.hset(dbId, getSyncKey(dbId), "DB_" + kind, String.valueOf(modTime));
		flagNodes(dbId, req);
	}

	private static void flagNodes(Long dbId, ZDBRequest req) throws Exception
	{
		for (Long nodeId : getNodeIds(dbId, req))
		{
			RedisCacheAPI.setbit(dbId, getSyncFlagKey(dbId), nodeId, true);
		}
	}

	/** After an import or a data API call, asks the database's nodes to sync it now. */
	public static void invokeTableSyncIfVWUser(HttpServletRequest request, ZDBRequestHttpImpl req, String action)
	{
		try
		{
			Long dbId = req.getOptionalLongParam("DBID");
			if (dbId == null)
			{
				Long objId = req.getOptionalLongParam("OBJID");
				dbId = objId != null ? ZDBCacheAPI.getConfig(objId, req).getDBID() : null;
			}
			if (dbId == null || !isVWUser(dbId, req))
			{
				return;
			}
			long zuId = ZDBSecurityAPI.getDBOwnerZUID(dbId, req);
			for (Long nodeId : getNodeIds(dbId, req))
			{
				ColDBSyncStatusFetcher.getDBSyncStatus(dbId, zuId, getIPForNodeId(nodeId), action);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Could not start the column store sync after " + action, e);
		}
	}

	/** Removes the database's pending changes and sync flags. */
	public static String removeDBIDSyncEntry(long dbId, String ip, boolean allNodes) throws Exception
	{
		RedisCacheAPI.del(dbId, getSyncKey(dbId));
		if (allNodes)
		{
			RedisCacheAPI.del(dbId, getSyncFlagKey(dbId));
		}
		return "Sync entries removed for DB " + dbId;
	}

	/** Removes the node's sync flag of the database. */
	public static String removeDBIDSyncEntry(long dbId, long nodeId) throws Exception
	{
		RedisCacheAPI.setbit(dbId, getSyncFlagKey(dbId), nodeId, false);
		return "Sync entry removed for DB " + dbId + " on node " + nodeId;
	}

	public static String removeDBIDSyncEntry(long dbId, int nodeId) throws Exception
	{
		return removeDBIDSyncEntry(dbId, (long) nodeId);
	}

	public static String removeDBIDSyncEntry(Long dbId, Long nodeId) throws Exception
	{
		return removeDBIDSyncEntry(dbId.longValue(), nodeId.longValue());
	}

	/** Removes the node's sync flags of all the user's databases. */
	public static String removeZUIDSyncEntry(long zuId, int nodeId) throws Exception
	{
		StringBuilder res = new StringBuilder();
		for (Object dbId : AdminAction.getDBListFromZUID(zuId))
		{
			res.append(removeDBIDSyncEntry(((Long) dbId).longValue(), (long) nodeId)).append('\n');
		}
		return res.toString();
	}

	/** Removes the sync flags of the controllers' nodes of all the user's databases. */
	public static void removeZUIDSyncEntry(long zuId, Object[] controllerIds) throws Exception
	{
		for (Object controllerId : controllerIds)
		{
			removeZUIDSyncEntry(zuId, getColDBNodeFromControllerID(((Number) controllerId).longValue()).intValue());
		}
	}

	/** Removes the user's own sync flags of the controllers' nodes. */
	public static void removeSyncFlagBitPositions(long zuId, Object[] controllerIds) throws Exception
	{
		for (Object controllerId : controllerIds)
		{
			RedisCacheAPI.setbit(zuId, getSyncFlagKey(zuId), getColDBNodeFromControllerID(((Number) controllerId).longValue()), false);
		}
	}

	/** Removes all sync flags of a database or user. */
	public static void removeAllSyncFlagBitPositions(long id)
	{
		RedisCacheAPI.del(id, getSyncFlagKey(id));
	}

	/** Removes the pending changes of all the user's databases, with their flags when asked. */
	public static void removeAllSyncEntriesForZUID(long zuId, boolean withFlags) throws Exception
	{
		for (Object dbId : AdminAction.getDBListFromZUID(zuId))
		{
			removeDBIDSyncEntry(((Long) dbId).longValue(), "", withFlags);
		}
		if (withFlags)
		{
			removeAllSyncFlagBitPositions(zuId);
		}
	}

	/** Stops the sync of all the user's databases. */
	public static void stopVWSync(long zuId) throws Exception
	{
		for (Object dbId : AdminAction.getDBListFromZUID(zuId))
		{
			stopVWSync(((Long) dbId).longValue(), zuId);
		}
		removeAllSyncFlagBitPositions(zuId);
	}

	/** Stops the sync of the database: its pending changes and flags go. */
	public static void stopVWSync(long dbId, long zuId) throws Exception
	{
		removeDBIDSyncEntry(dbId, "", true);
	}

	/** Sets the server setting (such as coldb.metadata.clearcache) that makes every server drop its cached column store meta data. */
	public static void resetRedisColDBMetaCacheClearFlag(String prop, String value)
	{
		try
		{
			AdminAction.addSysProp(prop, value);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Could not set " + prop, e);
		}
	}

	/**
	 * The time up to which each table of the database is synced on every node (the least over the
	 * nodes), by table id; only the given nodes when nodeIds is not null.
	 */
	public static Map<Long, Long> getDBSpecificTablesSyncMetaDataAcrossAllNodes(Long zuId, Long dbId, List<Long> nodeIds) throws Exception
	{
		Map<Long, Long> minTimes = new HashMap<Long, Long>();
		String sql = SQLQueryAPI.getSQLString("ZAColDBTableSyncTimes", new Object[][]{{"DBID", dbId}});
		for (Object[] row : SQLQueryAPI.getAsListOfArray(sql, getColDBControllerMetaAdapter()))
		{
			if (nodeIds != null && !nodeIds.contains(((Number) row[0]).longValue()))
			{
				continue;
			}
			Long tableId = ((Number) row[1]).longValue();
			long syncedTime = ((Number) row[2]).longValue();
			Long min = minTimes.get(tableId);
			minTimes.put(tableId, min == null ? syncedTime : Math.min(min, syncedTime));
		}
		return minTimes;
	}

	/* ---------- change capture ---------- */

	/** Drops the change capture trigger of the table. */
	public static void dropTriggers(String tableName, RptSQLAdapter adapter) throws Exception
	{
		SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZAColDBDropTrigger", new Object[][]{{"TRIGGER", tableName + "_dml_trigger"}, {"TABLENAME", tableName}}), adapter);
	}

	/** Drops the change capture triggers and change tables (t_&lt;table id&gt;_dml_cdc) of the database's tables. */
	public static void dropTriggersAndCDCTablesForDB(long zuId, long dbId) throws Exception
	{
		RptSQLAdapter adapter = new RptSQLAdapter(dbId);
		for (Object[] table : getTables(dbId))
		{
			dropTriggers((String) table[0], adapter);
			SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZAColDBDropTable", new Object[][]{{"TABLENAME", "t_" + table[1] + "_dml_cdc"}}), adapter);
		}
	}

	/* ---------- administration ---------- */

	/** Checks on the controller's node that the database's queries keep to the ANSI standard. */
	public static String checkDBANSIStandard(long dbId, long zuId, int controllerId, String action, boolean completeAnalysis) throws Exception
	{
		String ip = getIPForNodeId(getColDBNodeFromControllerID(controllerId));
		return ColDBSyncStatusFetcher.callAction(ip, "CheckANSIStandard", "DBID", dbId, "ZUID", zuId, "CHECKACTION", action, "COMPLETEANALYSIS", completeAnalysis);
	}

	/** Sets the column (COLUMNNAME) by which the table (TABLEID) of the database (DBID) is partitioned in the column store. */
	public static String addVWPartitioningData(ZDBRequestHttpImpl req) throws Exception
	{
		Object[][] values = {{"DBID", req.getRequiredLongParam("DBID")}, {"TABLEID", req.getRequiredLongParam("TABLEID")}, {"COLUMNNAME", req.getRequiredParam("COLUMNNAME")}};
		SQLQueryAPI.executeUpdate("ZAColDBRemovePartitionColumn", values, getColDBControllerMetaAdapter());
		SQLQueryAPI.executeUpdate("ZAColDBAddPartitionColumn", values, getColDBControllerMetaAdapter());
		return "Partition column added";
	}

	public static String removeVWPartitioningData(ZDBRequestHttpImpl req) throws Exception
	{
		Object[][] values = {{"DBID", req.getRequiredLongParam("DBID")}, {"TABLEID", req.getRequiredLongParam("TABLEID")}};
		int count = SQLQueryAPI.executeUpdate("ZAColDBRemovePartitionColumn", values, getColDBControllerMetaAdapter());
		return count > 0 ? "Partition column removed" : "No partition column";
	}

	/** Runs the select query SELQRY on the node NODEID (schema SCHEMANAME) and writes the result as an HTML table. */
	public static void getResultAsHTML(ZDBRequestHttpImpl req, HttpServletResponse response) throws Exception
	{
		String ip = getColDBIPfromNodeId(req.getRequiredIntParam("NODEID"));
		long killTime = req.getOptionalLongParam("KILLTIME") != null ? req.getOptionalLongParam("KILLTIME") : ColDBAdapter.getVWQueryKillTime();
		ColDBAdapter adapter = new ColDBAdapter(ip, req.getParam("SCHEMANAME"), true, "Query killed", killTime);
		response.getWriter().println(SQLQueryAPI.getResultAsHtmlTable(req.getRequiredParam("SELQRY"), adapter));
	}

	/** Runs a named update of the column store's settings. */
	public static void updateConfigurationDetails(String queryName, Object[][] values) throws Exception
	{
		SQLQueryAPI.executeUpdate(queryName, values, getColDBControllerMetaAdapter());
	}
}
