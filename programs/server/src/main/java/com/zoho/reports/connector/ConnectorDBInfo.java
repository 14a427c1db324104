package com.zoho.reports.connector;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The stored settings of one connector database: its row read through the connector's details
 * query (the common columns first, see ConnectorConstants, then the connector's own), its running
 * modules and the fields selected for each module.
 */
public abstract class ConnectorDBInfo implements ConnectorConstants
{
	public long connectorDBInfoId;
	public Object[] connDBInfoDetails;
	protected ZDBRequest req;

	public ConnectorDBInfo(long connectorDBInfoId, ZDBRequest req) throws Exception
	{
		this.connectorDBInfoId = connectorDBInfoId;
		this.req = req;
		String sql = SQLQueryAPI.getSQLString(getDBInfoQuery(), new Object[][] {{"CONNDBINFOID", connectorDBInfoId}});
		connDBInfoDetails = SQLQueryAPI.getFirstResultAsArray(sql, null);
		if (connDBInfoDetails == null || connDBInfoDetails.length == 0)
		{
			throw new ZDBException(ConnectorErrorCodes.CONNECTOR_DELETED, null, null);
		}
	}

	/** The name of the SQL template that reads this connector's row by CONNDBINFOID. */
	public abstract String getDBInfoQuery();

	public long getConnectorDBInfoId()
	{
		return connectorDBInfoId;
	}

	public long getDBID()
	{
		return toLong(connDBInfoDetails[CONN_DB_DBID]);
	}

	public int getDBStatus()
	{
		return toInt(connDBInfoDetails[CONN_DB_STATUS]);
	}

	public String getTimeZone()
	{
		return (String) connDBInfoDetails[CONN_DB_TIMEZONE];
	}

	public String getSchTime()
	{
		return (String) connDBInfoDetails[CONN_DB_SCHTIME];
	}

	public int getFailureCount()
	{
		return toInt(connDBInfoDetails[CONN_DB_FAILURECOUNT]);
	}

	public long getLastFetchTime()
	{
		return toLong(connDBInfoDetails[CONN_DB_LASTFETCHTIME]);
	}

	public int getCleanupMonths()
	{
		return toInt(connDBInfoDetails[CONN_DB_CLEANUPMONTHS]);
	}

	public String getClientName()
	{
		return (String) connDBInfoDetails[CONN_DB_CONNECTORNAME];
	}

	public int getDeleteDBStatus()
	{
		return toInt(connDBInfoDetails[CONN_DB_DELETESTATUS]);
	}

	public long getLastSuccessfulFetchTime()
	{
		return toLong(connDBInfoDetails[CONN_DB_LASTSUCCESSFULTIME]);
	}

	public long getConnAdminZUID()
	{
		return toLong(connDBInfoDetails[CONN_DB_ZUID]);
	}

	public int getSynNowCount()
	{
		return toInt(connDBInfoDetails[CONN_DB_SYNCNOWCOUNT]);
	}

	public String getConnServiceName()
	{
		return (String) connDBInfoDetails[CONN_DB_SERVICENAME];
	}

	public void setLastSuccessfulFetchTime(long lastSuccessfulFetchTime) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZRSetConnLastSuccessfulTime", new Object[][] {{"CONNDBINFOID", connectorDBInfoId}, {"LASTSUCCESSFULTIME", lastSuccessfulFetchTime}}, null);
		connDBInfoDetails[CONN_DB_LASTSUCCESSFULTIME] = lastSuccessfulFetchTime;
	}

	/** The running modules by name; each value is a module row (see CONN_MOD_*). */
	public HashMap<String, Object[]> getRunningModsMap() throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRGetConnRunningModules", new Object[][] {{"CONNDBINFOID", connectorDBInfoId}});
		HashMap<String, Object[]> mods = new LinkedHashMap<>();
		for (Object[] mod : SQLQueryAPI.getAsListOfArray(sql, null))
		{
			mods.put((String) mod[CONN_MOD_NAME], mod);
		}
		return mods;
	}

	public ArrayList<Long> getRunningModuleObjIds() throws Exception
	{
		ArrayList<Long> objIds = new ArrayList<>();
		for (Object[] mod : getRunningModsMap().values())
		{
			objIds.add(toLong(mod[CONN_MOD_OBJID]));
		}
		return objIds;
	}

	/** The selected modules, each with its selected fields in the order they were stored. */
	public HashMap<String, ArrayList<String>> getSelModFieldsMap() throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRGetConnSelModFields", new Object[][] {{"CONNDBINFOID", connectorDBInfoId}});
		HashMap<String, ArrayList<String>> selMods = new LinkedHashMap<>();
		for (Object[] row : SQLQueryAPI.getAsListOfArray(sql, null))
		{
			ArrayList<String> fields = selMods.computeIfAbsent((String) row[0], k -> new ArrayList<>());
			if (row[1] != null)
			{
				fields.add((String) row[1]);
			}
		}
		return selMods;
	}

	/** How the connector was set up: 0 in a workspace of its own, else copied into an existing one. */
	public int getDBSetup() throws Exception
	{
		Object copied = SQLQueryAPI.getFirstValue("ZRGetConnIsCopiedDB", new Object[][] {{"CONNDBINFOID", connectorDBInfoId}}, null);
		return toInt(copied);
	}

	/** The names of the tables of the running modules. */
	public ArrayList<String> getRunningModsList() throws Exception
	{
		ArrayList<String> names = new ArrayList<>();
		for (Long objId : getRunningModuleObjIds())
		{
			names.add(ZDBCacheAPI.getConfig(objId, req).getDisplayName());
		}
		return names;
	}

	public List<String> getSelModList() throws Exception
	{
		return new ArrayList<>(getSelModFieldsMap().keySet());
	}

	static long toLong(Object value)
	{
		return value == null ? 0L : ((Number) value).longValue();
	}

	static int toInt(Object value)
	{
		return value == null ? 0 : ((Number) value).intValue();
	}
}
