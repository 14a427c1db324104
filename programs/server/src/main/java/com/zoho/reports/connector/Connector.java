package com.zoho.reports.connector;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.copydb.ZDBCopyDBAPITask;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.gallery.util.ZDBTemplateAPIUtil;
import com.adventnet.zoho.db.importutil.ImportConfig;
import com.adventnet.zoho.db.importutil.ImportDataController;
import com.adventnet.zoho.db.importutil.ImportResult;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.metadata.DDLSQLGenarator;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.template.ZDBCopyReportUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One connector database: the setup that copies a service's template tables into a workspace,
 * the schedules of its fetches, the first fetch and each later sync, and its deletion. A service
 * group's connector extends it and says how data is fetched.
 */
public abstract class Connector implements ConnectorConstants
{
	private static final Logger LOGGER = Logger.getLogger(Connector.class.getName());

	public ConnectorCommonInfo info;
	public ConnectorDBInfo dbInfo;

	protected Connector(String group) throws Exception
	{
		info = ZRConnectorFactory.getConnectorCommonInfo(group);
	}

	protected Connector(String group, long connDBInfoId, ZDBRequest req) throws Exception
	{
		this(group);
		dbInfo = info.getConnectorDBInfo(connDBInfoId, req);
	}

	public ConnectorCommonInfo getCommonInfo()
	{
		return info;
	}

	public ConnectorDBInfo getDBInfo()
	{
		return dbInfo;
	}

	public String getClientName()
	{
		return dbInfo.getClientName();
	}

	/** The name a new connector is stored under: the one the user gave, else the service's name. */
	public String getClientName(ZDBRequest req, String service)
	{
		String name = req.getParameter("CONNECTORNAME");
		return name != null && !name.trim().isEmpty() ? name.trim() : info.getDisplayName(req, service);
	}

	/** The workspace the tables are copied into; 0 makes the setup create a new one. */
	public long getDbIdToCopyFromReq(ZDBRequest req) throws Exception
	{
		return req.getLongParam("COPYDBID", 0L);
	}

	public String getDatabaseDesc(ZDBRequest req)
	{
		return info.getClientNameMsg(req);
	}

	/**
	 * The suffix that tells this connector's tables from others in a workspace they are copied
	 * into: the client name, numbered when a table of that suffix is already there. A new
	 * workspace needs none.
	 */
	public String getConnSuffixForSetupCreation(ZDBRequest req, String service, int isCopyInSameDB, String clientName, long dbId) throws Exception
	{
		if (isCopyInSameDB == 0)
		{
			return "";
		}
		HashMap<String, Long> tables = ConnectorUtil.getTableDisplayNameAndObjId(dbId);
		String suffix = clientName;
		for (int i = 1; hasTableWithSuffix(tables, suffix); i++)
		{
			suffix = clientName + " " + i;
		}
		return suffix;
	}

	private boolean hasTableWithSuffix(HashMap<String, Long> tables, String suffix)
	{
		for (String module : info.getModFieldsMap().keySet())
		{
			if (tables.containsKey(module + " (" + suffix + ")"))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the template tables of the modules into a new workspace named DATABASENAME; returns its id. Without a template
	 * workspace the new workspace gets an empty table named after each module, with a text column for each of the module's fields.
	 */
	public long copyDatabase(ZDBRequest req, ArrayList<String> moduleList, boolean copyWithData, String service) throws Exception
	{
		long templateId = info.getTemplateId(service);
		if (templateId == -1)
		{
			Long dbId = ZDBMetaDataAPI.createEmptyDB(req.getRequiredParam("DATABASENAME"), getDatabaseDesc(req), false, service, req);
			for (String module : moduleList)
			{
				DataObject table = DataAccess.constructDataObject();
				Object tableId = ZDBMetaDataUtil.addNewTableDetails(table, dbId, module, "", 0, System.currentTimeMillis(), req.getEmailId(), 0, null, 0, req.getZUID(), req).get("TABLE_ID");
				int index = 1;
				for (String field : info.getModFieldsMap().get(module))
				{
					ImportDataController.addColumnDetails(table, tableId, table.getFirstValue("ZDBView", 1), field, ZDBUserDefinedTypeAPI.PLAIN, null, index++, new ArrayList<>(), req, null);
				}
				ZDBPersistenceUtil.add(table);
				DDLSQLGenarator.createTable(null, table, null);
			}
			return dbId;
		}
		ArrayList<Long> selectedObjIds = ConnectorUtil.getTemplateDBHandler(templateId, req).getDepViewsForSelectedTables(moduleList, false);
		ZDBCopyDBAPITask task = new ZDBCopyDBAPITask(templateId, req.getRequiredParam("DATABASENAME"), getDatabaseDesc(req), copyWithData, false, service, selectedObjIds, false);
		task.execute(req);
		return (Long) req.getAttribute("NEWDBID");
	}

	/**
	 * Copies the template tables of the modules into the workspace dbId, each named after its module
	 * with the suffix; returns each module's table name.
	 */
	public HashMap<String, String> copyInSameDB(ZDBRequest req, ArrayList<String> moduleList, String connSuffix, Long dbId, String service) throws Exception
	{
		long templateId = info.getTemplateId(service);
		HashMap<String, Long> templateTables = ConnectorUtil.getTableDisplayNameAndObjId(templateId);
		ArrayList<Long> tableIds = new ArrayList<>();
		HashMap<String, String> modVsTableName = new HashMap<>();
		for (String module : moduleList)
		{
			Long objId = templateTables.get(module);
			if (objId == null)
			{
				throw new ZDBException(ConnectorErrorCodes.INVALID_CONNECTOR_TABLENMAE, new Object[] {module}, null);
			}
			tableIds.add(objId);
			modVsTableName.put(module, connSuffix.isEmpty() ? module : module + " (" + connSuffix + ")");
		}
		req.setAttribute("DATASOURCESELECTION", connSuffix);
		ZDBTemplateAPIUtil.copyReport(req, templateId, dbId, tableIds, connSuffix, -1L, new ArrayList<Long>());
		return modVsTableName;
	}

	public void addInitialSch(ZDBRequest req) throws Exception
	{
		String schName = ZDBSchedulerUtil.getOneTimeSchedulerName(System.currentTimeMillis());
		ZDBSchedulerUtil.updateSchedule(String.valueOf(dbInfo.getConnectorDBInfoId()), schName, info.getInitialFetchSchDetails(), dbInfo.getConnAdminZUID());
	}

	public void removeInitialSch() throws Exception
	{
		ZDBSchedulerUtil.updateSchedule(String.valueOf(dbInfo.getConnectorDBInfoId()), "none", info.getInitialFetchSchDetails(), dbInfo.getConnAdminZUID());
	}

	public void addSyncSch(ZDBRequest req, boolean status) throws Exception
	{
		ZDBSchedulerUtil.updateSchedule(String.valueOf(dbInfo.getConnectorDBInfoId()), dbInfo.getSchTime(), info.getSyncFetchSchDetails(), status, dbInfo.getConnAdminZUID(), dbInfo.getTimeZone());
	}

	public void removeSyncSch() throws Exception
	{
		ZDBSchedulerUtil.updateSchedule(String.valueOf(dbInfo.getConnectorDBInfoId()), "none", info.getSyncFetchSchDetails(), dbInfo.getConnAdminZUID());
	}

	public boolean isSyncScheduleEnabled() throws Exception
	{
		long id = dbInfo.getConnectorDBInfoId();
		Long instanceId = ZDBSchedulerUtil.getInstanceId(id, String.valueOf(id), info.getSyncFetchSchDetails()[2]);
		return instanceId != null && ZDBSchedulerUtil.getAdminStatus(instanceId);
	}

	/** The sync schedule's settings in the form the scheduler stores them, or null when there is none. */
	public Object[] getConnSchDetails() throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZDBGetBackupScheduleType", new Object[][] {{"VARIABLE_NAME", info.getSyncFetchSchDetails()[2]}, {"VARIABLE_VALUE", dbInfo.getConnectorDBInfoId()}});
		Object repInfo = SQLQueryAPI.getFirstValue(sql, null);
		return repInfo == null ? null : ZDBSchedulerUtil.getRepInfoAsObjectArray(repInfo.toString());
	}

	public String getNextSchTime(ZDBRequest req) throws Exception
	{
		return ZDBSchedulerUtil.getNextScheduleTime(info.getSyncFetchSchDetails()[2], String.valueOf(dbInfo.getConnectorDBInfoId()), req);
	}

	/** The id of the time zone the sync schedule runs in. */
	public String getSchTimeZone(ZDBRequest req)
	{
		String tz = dbInfo.getTimeZone();
		return tz != null ? tz : java.util.TimeZone.getDefault().getID();
	}

	/** The modules the user chose, each with its chosen fields: every module with all its fields unless SELMODULES names some. */
	public HashMap<String, ArrayList<String>> getSelectedModulesFromRequest(ZDBRequest req) throws Exception
	{
		HashMap<String, ArrayList<String>> selFields = new LinkedHashMap<>();
		Map<String, ArrayList<String>> modFields = info.getModFieldsMap();
		String[] selected = req.getParameterValues("SELMODULES");
		for (String module : selected != null ? java.util.Arrays.asList(selected) : modFields.keySet())
		{
			ArrayList<String> fields = modFields.get(module);
			if (fields == null)
			{
				throw new ZDBException(ConnectorErrorCodes.INVALID_CONNECTOR_TABLENMAE, new Object[] {module}, null);
			}
			selFields.put(module, new ArrayList<>(fields));
		}
		return selFields;
	}

	/** Stores the chosen modules and fields; a module without chosen fields gets one row without a field. */
	public void insertSelCols(ZDBRequest req, String service) throws Exception
	{
		ArrayList<Object[]> rows = new ArrayList<>();
		for (Map.Entry<String, ArrayList<String>> mod : getSelectedModulesFromRequest(req).entrySet())
		{
			List<String> fields = mod.getValue().isEmpty() ? java.util.Collections.singletonList(null) : mod.getValue();
			for (String field : fields)
			{
				long selModId = ZDBMetaDataUtil.getNextSeqGenValue("ConnSelModules.CONNSELMODID");
				rows.add(new Object[] {selModId, dbInfo.getConnectorDBInfoId(), mod.getKey(), field});
			}
		}
		ConnectorUtil.insConnSelMods(rows);
	}

	/** Stores the connector's own settings beside its connector row; connectors without any have nothing to store. */
	public void insConnectorExtn(Long connDBInfoId, ZDBRequest req) throws Exception
	{
	}

	/** Stores settings of single modules; connectors without any have nothing to store. */
	public void insAdditionalInfo(Long connDBInfoId, HashMap<String, Long> modToModId, ZDBRequest req) throws Exception
	{
	}

	/** Each running module by name; each value is a module row (see CONN_MOD_*). */
	public HashMap<String, Object[]> runningStdMods() throws Exception
	{
		return dbInfo.getRunningModsMap();
	}

	/** The time the first fetch starts from, as stored in the connector's own table. */
	public Long getSyncFromTime(long connDBInfoId, String connTable) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRGetConnInitialSyncFrom", new Object[][] {{"TABLENAME", connTable}, {"CONNDBINFOID", connDBInfoId}});
		Object from = SQLQueryAPI.getFirstValue(sql, null);
		return from == null ? dbInfo.getLastFetchTime() : ((Number) from).longValue();
	}

	/** Modules whose old rows are removed after the cleanup period, each with the date column that decides. */
	public Map<String, String> getModsToCleanVsDateCol()
	{
		return new HashMap<>();
	}

	/** A module's table is replaced on the first fetch; later syncs add or update rows. */
	public String getImportType(int importMode, boolean isFirstTime, String mod)
	{
		return importMode == INITIAL_MODE || isFirstTime ? "TRUNCATEADD" : "UPDATEADD";
	}

	public void updateConnectorDBStatus(int status) throws Exception
	{
		ConnectorUtil.updateConnDBStatus(dbInfo.getConnectorDBInfoId(), status);
		dbInfo.connDBInfoDetails[CONN_DB_STATUS] = status;
	}

	public void updateConnectorDBFailureCount(int failureCount) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZRUpdateConnFailureCount", new Object[][] {{"CONNDBINFOID", dbInfo.getConnectorDBInfoId()}, {"FAILURECOUNT", failureCount}}, null);
		dbInfo.connDBInfoDetails[CONN_DB_FAILURECOUNT] = failureCount;
	}

	/** Records a failed fetch (mode 1 the first fetch, 2 a sync) in the connector's history. */
	public void insFailureStatusInConnHistory(ZDBRequest req, Exception ex, int mode) throws Exception
	{
		String message = ex instanceof ZDBException ? ((ZDBException) ex).errCode.toString() : String.valueOf(ex.getMessage());
		long historyId = ZDBMetaDataUtil.getNextSeqGenValue("ConnectorHistory.CONNHISTORYID");
		SQLQueryAPI.executeUpdate("ZRAddConnHistory", new Object[][] {{"CONNHISTORYID", historyId}, {"CONNDBINFOID", dbInfo.getConnectorDBInfoId()}, {"MODE", mode}, {"STATUS", mode == INITIAL_MODE ? CONN_DB_INITIAL_FAILED : CONN_DB_SYNC_FAILED}, {"MESSAGE", message}, {"TIME", System.currentTimeMillis()}}, null);
	}

	/** Runs the first fetch, then turns on the syncs that a setup scheduled off; on failure the connector is marked failed and the user is told. */
	public void initialProcess(ZDBRequest req) throws Exception
	{
		try
		{
			fetchAndImport(req, INITIAL_MODE);
			removeInitialSch();
			updateConnectorDBStatus(CONN_DB_INITIAL_SUCCESS);
			if (!isSyncScheduleEnabled())
			{
				addSyncSch(req, true);
			}
			sendInitialSuccessMail(req);
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE, "Initial fetch failed for connector " + dbInfo.getConnectorDBInfoId(), ex);
			handleConnErrorOnInitial(req, ex);
		}
	}

	/** Runs one sync; a success clears the failure count, a failure counts up. */
	public void syncProcess(ZDBRequest req) throws Exception
	{
		try
		{
			fetchAndImport(req, SYNC_MODE);
			updateConnectorDBStatus(CONN_DB_SYNC_SUCCESS);
			if (dbInfo.getFailureCount() != 0)
			{
				updateConnectorDBFailureCount(0);
			}
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE, "Sync failed for connector " + dbInfo.getConnectorDBInfoId(), ex);
			handleConnErrorOnSync(req, ex);
		}
	}

	/** Fetches the data of every running module and imports it into the module's table. */
	protected abstract void fetchAndImport(ZDBRequest req, int mode) throws Exception;

	private static String csvValue(Object value)
	{
		String text = value == null || value == org.json.JSONObject.NULL ? "" : value.toString();
		return "\"" + text.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Imports the rows (JSON objects) into the table of the module (a module row, see CONN_MOD_*):
	 * the given fields of each row, as a CSV file with a header; a first fetch replaces the table.
	 */
	protected void importRows(ZDBRequest req, Object[] mod, List<String> fields, org.json.JSONArray rows, int mode) throws Exception
	{
		String module = (String) mod[CONN_MOD_NAME];
		long objId = ((Number) mod[CONN_MOD_OBJID]).longValue();
		java.io.File dir = java.nio.file.Files.createTempDirectory("conn" + dbInfo.getConnectorDBInfoId()).toFile();
		java.io.File file = new java.io.File(dir, "data.csv");
		try
		{
			StringBuilder csv = new StringBuilder();
			for (int f = 0; f < fields.size(); f++)
			{
				csv.append(f > 0 ? "," : "").append(csvValue(fields.get(f)));
			}
			csv.append('\n');
			for (int i = 0; i < rows.length(); i++)
			{
				org.json.JSONObject row = rows.getJSONObject(i);
				for (int f = 0; f < fields.size(); f++)
				{
					csv.append(f > 0 ? "," : "").append(csvValue(row.opt(fields.get(f))));
				}
				csv.append('\n');
			}
			java.nio.file.Files.write(file.toPath(), csv.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
			req.setAttribute("OBJID", objId);
			req.setAttribute("FILENAME", file.getName());
			req.setAttribute("ZDBEXIMPORTTYPE", getImportType(mode, ((Number) mod[CONN_MOD_LASTFETCHTIME]).longValue() == 0L, module));
			ImportConfig ic = new ImportConfig();
			ic.impFileDir = dir.getAbsolutePath();
			ic.initializeForFileUploaded(req);
			// The file is written with commas: no delimiter is guessed from it (a space may split its lines as evenly).
			ic.updateField += "DELIM,";
			ic.identifyTableSchema(true, null, req);
			ic.headerPresent = true;
			ic.isIntegMode = true;
			ImportResult result = ImportDataController.existImportCSVFile(req, ic, dbInfo.getDBID());
			if (result.isError)
			{
				throw new ZDBException(ConnectorErrorCodes.IMPORT_DATA_PROBLEM, null, null, String.valueOf(result.reportMsg));
			}
		}
		finally
		{
			file.delete();
			dir.delete();
		}
		ConnectorUtil.updConnModLastFetchTimeInNewTxn(((Number) mod[CONN_MOD_INFO_ID]).longValue(), System.currentTimeMillis());
		ZDBCacheAPI.setDataModified(objId, req);
	}

	/** The fields selected for the module, else all of its fields. */
	protected List<String> getFieldsOfModule(String module) throws Exception
	{
		ArrayList<String> selected = dbInfo.getSelModFieldsMap().get(module);
		return selected != null && !selected.isEmpty() ? selected : info.getModFieldsMap().getOrDefault(module, new ArrayList<>());
	}

	public void preSyncOperations(ZDBRequest req, int mode) throws Exception
	{
	}

	public void postSyncOperations(ZDBRequest req, int mode) throws Exception
	{
	}

	public void handleConnErrorOnInitial(ZDBRequest req, Exception ex) throws Exception
	{
		removeInitialSch();
		updateConnectorDBStatus(CONN_DB_INITIAL_FAILED);
		ConnectorUtil.sendMailForIntegUsers("CONN_INITIAL_FAILURE_MAIL", req.getEmailId(), req, "", getClientName(), ConnectorUtil.getDBURL(req, dbInfo.getDBID()));
		insFailureStatusInConnHistory(req, ex, INITIAL_MODE);
	}

	public void handleConnErrorOnSync(ZDBRequest req, Exception ex) throws Exception
	{
		updateConnectorDBStatus(CONN_DB_SYNC_FAILED);
		int failureCount = dbInfo.getFailureCount() + 1;
		updateConnectorDBFailureCount(failureCount);
		if (failureCount >= info.getMaxFailureCnt(dbInfo.getConnServiceName()))
		{
			removeSyncSch();
		}
		if (failureCount >= info.getMinFailureCount(dbInfo.getConnServiceName()))
		{
			ConnectorUtil.sendMailForIntegUsers("CONN_SYNC_FAILURE_MAIL", req.getEmailId(), req, "", getClientName(), failureCount, ConnectorUtil.getDBURL(req, dbInfo.getDBID()));
		}
		insFailureStatusInConnHistory(req, ex, SYNC_MODE);
	}

	public void sendInitialSuccessMail(ZDBRequest req) throws Exception
	{
		ConnectorUtil.sendMailForIntegUsers("CONN_INITIAL_SUCCESS_MAIL", req.getEmailId(), req, "", getClientName(), ConnectorUtil.getDBURL(req, dbInfo.getDBID()));
	}

	/** Starts a sync now, within the number of syncs a day that the service allows. */
	public void syncNow(ZDBRequest req) throws Exception
	{
		checkNotRunning();
		int count = dbInfo.getSynNowCount();
		if (count >= info.getMaxSyncNowCount(dbInfo.getConnServiceName()))
		{
			throw new ZDBException(ConnectorErrorCodes.CONN_SYNCNOW_CNT_EXCEEDED, null, null);
		}
		ConnectorUtil.updateSyncNowCount(count + 1, dbInfo.getConnectorDBInfoId());
		String schName = ZDBSchedulerUtil.getOneTimeSchedulerName(System.currentTimeMillis());
		ZDBSchedulerUtil.updateSchedule(String.valueOf(dbInfo.getConnectorDBInfoId()), schName, info.getSyncNowSchDetails(), dbInfo.getConnAdminZUID());
	}

	/** Fetches everything again from the start, as after setup. */
	public void reInitialSetup(ZDBRequest req) throws Exception
	{
		checkNotRunning();
		for (Object[] mod : runningStdMods().values())
		{
			ConnectorUtil.updConnModStatus(((Number) mod[CONN_MOD_INFO_ID]).longValue(), CONN_MOD_TO_BE_INITIATED);
		}
		updateConnectorDBStatus(CONN_DB_CREATED);
		addInitialSch(req);
	}

	private void checkNotRunning() throws Exception
	{
		if (dbInfo.getDBStatus() == CONN_DB_CREATED)
		{
			throw new ZDBException(ConnectorErrorCodes.DB_INITIAL_IN_PROGRESS, null, null);
		}
	}

	/** Refuses a selection that gives a module more fields than the user's tables may have columns. */
	public void preCheckFieldsCount(ZDBRequest req, String service) throws Exception
	{
		int max = ZDBImportUtil.getImportMaxColCountForUser(req, Integer.parseInt(com.adventnet.zoho.db.common.ZDBGlobalSettings.get("connector." + service + ".max.fields", "500")));
		for (Map.Entry<String, ArrayList<String>> mod : getSelectedModulesFromRequest(req).entrySet())
		{
			if (mod.getValue().size() > max)
			{
				throw new ZDBException(ConnectorErrorCodes.CONN_FIELDS_COUNT_EXCEEDED, new Object[] {mod.getKey(), max}, null);
			}
		}
	}

	/** Settings can be edited only once the first fetch has ended. */
	public void checkEditSettings() throws Exception
	{
		checkNotRunning();
	}

	/** Saves the schedule time and cleanup period of the request and reschedules the sync. */
	public void updateEditSettings(ZDBRequest req) throws Exception
	{
		String schTime = req.getParam("SCHTIME", dbInfo.getSchTime());
		int cleanupMonths = req.getIntParam("CLEANUPMONTHS", dbInfo.getCleanupMonths());
		SQLQueryAPI.executeUpdate("ZRUpdateConnSettings", new Object[][] {{"CONNDBINFOID", dbInfo.getConnectorDBInfoId()}, {"SCHTIME", schTime}, {"CLEANUPMONTHS", cleanupMonths}}, null);
		dbInfo.connDBInfoDetails[CONN_DB_SCHTIME] = schTime;
		dbInfo.connDBInfoDetails[CONN_DB_CLEANUPMONTHS] = cleanupMonths;
		addSyncSch(req, isSyncScheduleEnabled());
	}

	/** Adds what only this kind of connector reports about itself; the common nodes say all for most. */
	public void addConnectorSpecificNodes(ZDBRequest req, LinkedHashMap<String, Object> hm) throws Exception
	{
		hm.put("CONNECTORNAME", getClientName());
		hm.put("LASTSUCCESSFULTIME", dbInfo.getLastSuccessfulFetchTime());
	}

	/** Views besides the module tables' own dependants that go with the connector. */
	public ArrayList<Long> addOtherDependentViews(ArrayList<Long> dependentViews, String service) throws Exception
	{
		return dependentViews;
	}

	/** The views that depend on the connector's tables. */
	public ConnectorUtil.ConnDetsHolder getDepViewList(ZDBRequest req) throws Exception
	{
		ArrayList<Long> views = ZDBCopyReportUtil.getAllDependentViews(dbInfo.getRunningModuleObjIds(), dbInfo.getDBID(), req);
		views = addOtherDependentViews(views, dbInfo.getConnServiceName());
		return new ConnectorUtil.ConnDetsHolder(dbInfo.getConnectorDBInfoId(), dbInfo.getDBID(), dbInfo.getConnServiceName(), dbInfo.getRunningModuleObjIds(), views);
	}

	public ConnectorUtil.ConnDetsHolder deleteConnector(int deleteStatus, ZDBRequest req) throws Exception
	{
		return deleteConnector(deleteStatus, req, null, getDepViewList(req).viewsList);
	}

	/**
	 * Stops the connector: its schedules go, and it is marked deleted with the given status (its
	 * tables stay, turned into plain tables). Returns what was stopped, for a later restore.
	 */
	public ConnectorUtil.ConnDetsHolder deleteConnector(int deleteStatus, ZDBRequest req, List<Long> tablesToDel, List<Long> viewsToDel) throws Exception
	{
		removeInitialSch();
		removeSyncSch();
		SQLQueryAPI.executeUpdate("ZRUpdateConnDeleteStatus", new Object[][] {{"CONNDBINFOID", dbInfo.getConnectorDBInfoId()}, {"DELETEDBSTATUS", deleteStatus}}, null);
		dbInfo.connDBInfoDetails[CONN_DB_DELETESTATUS] = deleteStatus;
		ArrayList<Long> tables = tablesToDel != null ? new ArrayList<>(tablesToDel) : dbInfo.getRunningModuleObjIds();
		return new ConnectorUtil.ConnDetsHolder(dbInfo.getConnectorDBInfoId(), dbInfo.getDBID(), dbInfo.getConnServiceName(), tables, viewsToDel == null ? new ArrayList<>() : new ArrayList<>(viewsToDel));
	}

	/** Makes the connector's tables its own again after it was deleted, without restarting it. */
	public ConnectorUtil.ConnDetsHolder enableTablesAlone(ZDBRequest req) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZRUpdateConnDeleteStatus", new Object[][] {{"CONNDBINFOID", dbInfo.getConnectorDBInfoId()}, {"DELETEDBSTATUS", CONN_NOT_DELETED}}, null);
		dbInfo.connDBInfoDetails[CONN_DB_DELETESTATUS] = CONN_NOT_DELETED;
		return new ConnectorUtil.ConnDetsHolder(dbInfo.getConnectorDBInfoId(), dbInfo.getDBID(), dbInfo.getConnServiceName(), dbInfo.getRunningModuleObjIds(), new ArrayList<>());
	}

	/** Whether another user of the requester's organisation already set this service up. */
	public boolean isAnotherUserSetupInSameOrg(ZDBRequest req) throws Exception
	{
		return dbInfo.getConnAdminZUID() != req.getZUID() && ConnectorUtil.getConnectorsForUser(dbInfo.getConnAdminZUID(), dbInfo.getConnServiceName(), CONN_NOT_DELETED).contains(dbInfo.getConnectorDBInfoId());
	}

	/** Before the workspace passes to a new admin: the schedules stop, so they run as the new admin afterwards. */
	public void checkNDoPreAdminTakeOverSchOprs(ZDBRequest req) throws Exception
	{
		removeInitialSch();
		ConnectorUtil.changeSchedulerStatus(dbInfo.getConnectorDBInfoId(), info.getSyncFetchSchDetails()[2], false);
	}

	/** The new admin owns the connector: its sync is scheduled again under that admin. */
	public void handleAdminTakeOverSuccess(ZDBRequest req) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZRUpdateConnAdminZUID", new Object[][] {{"CONNDBINFOID", dbInfo.getConnectorDBInfoId()}, {"ZUID", req.getZUID()}}, null);
		dbInfo.connDBInfoDetails[CONN_DB_ZUID] = req.getZUID();
		addSyncSch(req, true);
	}

	/** The take over failed: the old admin's sync runs again. */
	public void handleAdminTakeOverFailure(ZDBRequest req) throws Exception
	{
		ConnectorUtil.changeSchedulerStatus(dbInfo.getConnectorDBInfoId(), info.getSyncFetchSchDetails()[2], true);
	}

	/** When a taken over connector's schedule could not be moved: the sync stays off and the admin is told. */
	public void adminTakeOverScheduleFailureOperations(ZDBRequest req) throws Exception
	{
		removeSyncSch();
		updateConnectorDBStatus(CONN_DB_SYNC_FAILED);
		ConnectorUtil.sendMailForIntegUsers("ADMINTAKEOVER_SCHEDULE_FAILURE_MAIL", req.getEmailId(), req, "", getClientName(), ConnectorUtil.getDBURL(req, dbInfo.getDBID()));
	}
}
