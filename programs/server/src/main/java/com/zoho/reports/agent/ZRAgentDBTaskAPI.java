package com.zoho.reports.agent;

import com.adventnet.zoho.db.clouddb.ZRCloudDBAPI;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.reports.agent.util.ZRAgentUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tasks on a user's database that go to his data agent: listing the tables, fetching sample rows
 * and fetching the data of tables to import. Each task carries the data source and its modules;
 * its id is the agent's id, "_" and a number, under which the agent's answer comes back.
 */
public class ZRAgentDBTaskAPI
{
	public static final String COLLECT_TABLES = "COLLECT_TABLES";
	public static final String SAMPLE_DATA = "SAMPLE_DATA";
	public static final String DATA_COLLECTION = "DATA_COLLECTION";

	private static final AtomicLong TASK_NUMBER = new AtomicLong(System.currentTimeMillis());

	private static String sendTask(Long agentId, String taskType, JSONObject dataSource, List<DBModule> modules, ZDBRequest req) throws Exception
	{
		String taskId = agentId + "_" + TASK_NUMBER.incrementAndGet();
		JSONArray moduleArr = new JSONArray();
		for (DBModule module : modules)
		{
			JSONObject params = module.getParams();
			// A query has no table name; its rows come back under QUERY_ and the task id.
			if (!params.has("REPORTSTABLENAME"))
			{
				params.put("REPORTSTABLENAME", "QUERY_" + taskId);
			}
			moduleArr.put(new JSONObject().put("TYPE", module.getModuleType().name()).put("PARAMS", params));
		}
		JSONObject data = new JSONObject();
		data.put("DATASOURCE", dataSource);
		data.put("MODULES", moduleArr);
		AgentTask task = new AgentTask(agentId, taskId, taskType, data);
		APIFactoryProvider.getZRGeneralUtil().getAgentTaskHandler().sendRemoteAgentTask(task, req);
		return taskId;
	}

	private static Long agentOf(JSONObject dataSource)
	{
		return Long.parseLong(dataSource.get("AGENTID").toString());
	}

	/** Asks the agent for the tables of the data source. */
	public static String sendCollectTablesAgentTask(JSONObject dataSource, ZDBRequest req) throws Exception
	{
		return sendTask(agentOf(dataSource), COLLECT_TABLES, dataSource, Collections.emptyList(), req);
	}

	/** Asks the agent for sample rows of one table or query; connId is -1 before the connection is saved. */
	public static String sendSampleDataCollectionTask(long connId, JSONObject dataSource, DBModule module, ZDBRequest req) throws Exception
	{
		if (connId != -1L)
		{
			dataSource.put("CONNECTIONID", String.valueOf(connId));
		}
		return sendTask(agentOf(dataSource), SAMPLE_DATA, dataSource, Collections.singletonList(module), req);
	}

	/** Asks the agent for sample rows of each table in MULTIPLETABLE, under its name in the workspace. */
	public static String sendSampleCSVTaskForMultipleTables(JSONObject dataSource, JSONObject tableDetails, ZDBRequest req) throws Exception
	{
		int dbType = Integer.parseInt(dataSource.get("DATABASETYPE").toString());
		String dbName = dataSource.optString("CLOUDDATABASENAME", null);
		JSONArray tables = tableDetails.getJSONArray("MULTIPLETABLE");
		List<DBModule> modules = new ArrayList<>();
		for (int i = 0; i < tables.length(); i++)
		{
			JSONObject table = tables.getJSONObject(i);
			JSONObject params = new JSONObject();
			params.put("QUERYTOEXECUTE", ZRCloudDBAPI.getSampleQuery(dbType, ZRCloudDBAPI.getTableNameWithSchema(table), dbName));
			params.put("REPORTSTABLENAME", table.getString("ZOHOREPORTSTBNAME"));
			modules.add(new DBModule(DBModule.ModuleType.TABLE, params));
		}
		return sendTask(agentOf(dataSource), SAMPLE_DATA, dataSource, modules, req);
	}

	/** The module for sample rows of the table the request names, else of its CUSTOMQUERY. */
	public static DBModule createDBModuleForSampleCollection(int dbType, String dbName, ZDBRequest req) throws Exception
	{
		String[] tableWithSchema = ZRCloudDBAPI.getTableNameWithSchema(req);
		JSONObject params = new JSONObject();
		if (tableWithSchema[0] != null)
		{
			params.put("QUERYTOEXECUTE", ZRCloudDBAPI.getSampleQuery(dbType, tableWithSchema, dbName));
			params.put("REPORTSTABLENAME", tableWithSchema[0]);
			return new DBModule(DBModule.ModuleType.TABLE, params);
		}
		params.put("QUERYTOEXECUTE", req.getParameter("CUSTOMQUERY"));
		return new DBModule(DBModule.ModuleType.QUERY, params);
	}

	/** Asks the connection's agent for the data of one table to import. */
	public static String sendDBDataCollectionTaskToAgent(DBModule module, Long connId, ZDBRequest req) throws Exception
	{
		ArrayList<DBModule> modules = new ArrayList<>();
		modules.add(module);
		return sendDBDataCollectionTaskToAgent(modules, connId, req);
	}

	/** Asks the connection's agent for the data of the tables to import, in one task. */
	public static String sendDBDataCollectionTaskToAgent(ArrayList<DBModule> modules, Long connId, ZDBRequest req) throws Exception
	{
		JSONObject dataSource = ZRAgentUtil.constructDataSourceJson(ZRCloudDBAPI.getCloudDBDataSourceDetails(connId));
		Long agentId = ZRAgentUtil.getAgentIdFromConnId(connId);
		if (agentId != null)
		{
			dataSource.put("AGENTID", agentId.toString());
		}
		return sendTask(agentOf(dataSource), DATA_COLLECTION, dataSource, modules, req);
	}
}
