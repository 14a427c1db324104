package com.zoho.reports.agent.importutil;

import com.zoho.reports.agent.ZRAgentConstants;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.HashMap;

/**
 * Tables imported from files on a user's machine through his data agent: each local file
 * connection (ZRLocalFileDataSource) and, per table, the state of its last sync
 * (ZRLocalFileSyncDetails: status 0 waiting, 2 failed, 5 done, 7 data received).
 */
public class ZROnPremiseImportAPI implements ZRAgentConstants
{
	/** Each agent status with the key of its label. */
	public static HashMap<String, String> getAgentStatusMap()
	{
		HashMap<String, String> map = new HashMap<>();
		for (AgentStatus status : AgentStatus.values())
		{
			map.put(status.toString(), "zrpt.agent.status." + status.name().toLowerCase());
		}
		return map;
	}

	public static boolean isLocalFileConnId(Long connId) throws Exception
	{
		Number count = SQLQueryAPI.getFirstValue("ZRCountLocalFileConnection", new Object[][] {{"CONNECTIONID", connId}}, null);
		return count != null && count.intValue() > 0;
	}

	/** Whether the table of the workspace is synced from the local file connection. */
	public static boolean checkLocalFileImportWithOBJID(Long connId, Long objId, com.adventnet.zoho.db.common.ZDBRequest req) throws Exception
	{
		Number count = SQLQueryAPI.getFirstValue("ZRCountLocalFileTable", new Object[][] {{"CONNECTIONID", connId}, {"OBJID", objId}}, null);
		return count != null && count.intValue() > 0;
	}

	/** Whether any table of the workspace comes from a local file. */
	public static Boolean isOnPremiseFileDB(Long dbId) throws Exception
	{
		Number count = SQLQueryAPI.getFirstValue("ZRCountLocalFileConnectionsOfDB", new Object[][] {{"DBID", dbId}}, null);
		return count != null && count.intValue() > 0;
	}

	/** The sync status of the table; -1 when it is no local file table. */
	public static int getTableStatusWithObjid(Long objId) throws Exception
	{
		Number status = SQLQueryAPI.getFirstValue("ZRGetLocalFileTableStatus", new Object[][] {{"OBJID", objId}}, null);
		return status == null ? -1 : status.intValue();
	}

	/** Records the table's sync status and time, adding its row on the first sync. */
	public static void updateLocalFileSyncDetailsTable(Long connId, Long objId, int status, long lastFetchTime) throws Exception
	{
		Object[][] values = {{"CONNECTIONID", connId}, {"OBJID", objId}, {"STATUS", status}, {"LASTFETCHTIME", lastFetchTime}};
		if (SQLQueryAPI.executeUpdate("ZRUpdateLocalFileSyncDetails", values, null) == 0)
		{
			SQLQueryAPI.executeUpdate("ZRInsertLocalFileSyncDetails", values, null);
		}
	}

	/** The connection's file, agent and workspace: CONNECTIONID, DBID, AGENTID, FILEPATH, LASTSYNCTIME; null when there is none. */
	public static Object[] getLocalFileConnection(Long connId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRGetLocalFileConnection", new Object[][] {{"CONNECTIONID", connId}});
		return SQLQueryAPI.getFirstResultAsArray(sql, null);
	}
}
