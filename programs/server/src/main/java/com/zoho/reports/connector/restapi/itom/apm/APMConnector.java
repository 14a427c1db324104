/*
 * Links a reporting database to a remote monitoring server through JSON endpoints, and drives
 * setup, sync preparation, upgrade handling, import modes and failure handling for its modules.
 * setupProcess copies tables into an existing database or creates a new one, stores the connector
 * and module rows, then schedules the initial and recurring syncs. Before each sync,
 * preSyncOperations stores the remote build number and may reset the alarms module.
 * preDownloadOperations then runs several remote queries and saves monitor groups, monitors, probe
 * ranges and attribute lists into the data factory under string keys. modulesToReset is filled
 * during upgrade handling and read by getImportType, and postSyncOperations records the current
 * builds as the baseline for the next upgrade check.
 */
package com.zoho.reports.connector.restapi.itom.apm;

import com.adventnet.iam.IAMUtil;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.ZDBNavigation;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.sqltable.LazyRefreshQueryTable;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.creator.ZRCreatorUtil;
import com.zoho.reports.connector.restapi.DataFetcher;
import com.zoho.reports.connector.restapi.RESTAPIConnModule;
import com.zoho.reports.connector.restapi.RESTAPIConnUtil;
import com.zoho.reports.connector.restapi.RESTAPIConnector;
import com.zoho.reports.connector.restapi.RESTAPIDataFactory;
import com.zoho.reports.connector.restapi.itom.apm.modules.Alarms;
import com.zoho.reports.connector.restapi.itom.apm.modules.DailyPerformanceMetrics;
import com.zoho.reports.connector.restapi.itom.apm.modules.Events;
import com.zoho.reports.connector.restapi.itom.apm.modules.Inventory;
import com.zoho.reports.connector.restapi.itom.apm.modules.MGHistory;
import com.zoho.reports.connector.restapi.itom.apm.modules.MGMapping;
import com.zoho.reports.connector.restapi.itom.apm.modules.MonitorGroups;
import com.zoho.reports.connector.restapi.itom.apm.modules.PerformanceMetrics;
import com.zoho.reports.connector.restapi.itom.common.ITOMIntegUtil;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.framework.template.ZDBCopyReportUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class APMConnector extends RESTAPIConnector
{
	private static final Logger LOGGER = Logger.getLogger(APMConnector.class.getName());
	/**
	 * Module names whose imports must replace all existing rows; performUpgradeChanges adds to it
	 * and getImportType reads it for as long as this connector instance lives.
	 */
	private List<String> modulesToReset = new ArrayList<>();

	public APMConnector() throws Exception
	{
		super(ConnectorService.APM.getGroup());
	}

	public APMConnector(long connectorDBInfoId, ZDBRequest req) throws Exception
	{
		super(ConnectorService.APM.getGroup(), connectorDBInfoId, req);
	}

	/**
	 * Casts dbInfo to APMDBInfo, so dbInfo must have been loaded as that type or a
	 * ClassCastException is thrown.
	 */
	public String getAccessTokenFromDb()
	{
		return ((APMDBInfo) dbInfo).getAccessToken();
	}

	@Override
	public String getResponseFor(DataFetcher dataFetcher) throws Exception
	{
		// Takes the URL and parameters prepared by the fetcher and sends them with the stored
		// access token.
		String url = dataFetcher.getUrl();
		Map<String, String> params = dataFetcher.getParams();
		return APMIntegUtil.getResponseFor(url, params, getAccessTokenFromDb());
	}

	/**
	 * Filters a query result: a null list, a null first row, or a first row that has a "message"
	 * value all yield an empty list; otherwise the rows are returned unchanged.
	 */
	private List<JSONObject> processQueryOutput(String query, List<JSONObject> result) throws Exception
	{
		if (result != null && result.get(0) != null)
		{
			// String.valueOf on a missing key returns the text "null", which is why the next check
			// compares against that string rather than only against null.
			String messageOfZeroRows = String.valueOf(result.get(0).get("message"));
			if (messageOfZeroRows != null && !messageOfZeroRows.equals("null"))
			{
				// Into this condition, when invalid query has been triggered.
				LOGGER.info("Invalid Query Output : " + String.valueOf(result) + ". Query : " + query + "\nMessage : " + messageOfZeroRows);
				return new ArrayList<>();
			}
		}
		else
		{
			LOGGER.info("Invalid Query Output : " + String.valueOf(result) + ". Query : " + query);
			return new ArrayList<>();
		}
		return result;
	}

	/**
	 * Sends raw SQL as the "query" parameter and unwraps the rows from response.result into
	 * JSONObjects, then filters them through processQueryOutput. Any failure is logged with the
	 * query and rethrown, so callers see the original exception.
	 */
	public List<JSONObject> getAPMQueryOutput(String query, String moduleString) throws Exception
	{
		List<JSONObject> queryOutput = new ArrayList<>();
		try
		{
			Map<String, String> params = new HashMap<>();
			params.put("query", query);
			Object obj = getJsonResponse("/AppManager/json/GetQueryOutput", params, moduleString, false, ConnectorService.APM.getService());

			// Expects the reply to have the shape {"response":{"result":[...]}}, with each element
			// a JSON object.
			JSONArray array = (JSONArray) ((JSONObject) ((JSONObject) obj).get("response")).get("result");
			for (Object anArray : array)
			{
				queryOutput.add((JSONObject) anArray);
			}
		}
		catch (Exception e)
		{
			LOGGER.severe("Error occurred which processing query : " + query);
			e.printStackTrace();
			throw e;
		}
		return processQueryOutput(query, queryOutput);
	}

	@Override
	public void processResponse(String response) throws Exception
	{
		APMIntegUtil.processResponse(response);
	}

	@Override
	public boolean connUsesDataFactory()
	{
		return true;
	}

	@Override
	public boolean saveResponsesInFactory()
	{
		return false;
	}

	@Override
	public RESTAPIConnModule getRestAPIConnModule(Object[] runningModuleDetails, ZDBRequest req) throws Exception
	{
		// Chooses the module class from the running module's display name. Note that "APM Alarm
		// History" is served by Events, and any name without a case throws.
		String moduleName = RESTAPIConnUtil.getModuleName(runningModuleDetails);
		switch (moduleName)
		{
			case "APM Inventory":
				return new Inventory(this, runningModuleDetails, req);
			case "APM Alarms":
				return new Alarms(this, runningModuleDetails, req);
			case "APM Alarm History":
				return new Events(this, runningModuleDetails, req);
			case "APM Monitor Groups":
				return new MonitorGroups(this, runningModuleDetails, req);
			case "APM Monitor Group History":
				return new MGHistory(this, runningModuleDetails, req);
			case "APM Monitor Group to Monitor Mapping":
				return new MGMapping(this, runningModuleDetails, req);
			case "APM Performance Metrics":
				return new PerformanceMetrics(this, runningModuleDetails, req);
			default:
				throw new Exception("Invalid module name : " + moduleName);
		}
	}

	/**
	 * Either copies the module tables into an existing database, when APMCOPYDBID is nonzero, or
	 * creates a new database with a default folder. It then stores connector info before
	 * scheduling, because addSyncSch reads the dbInfo that storeInitialInfo sets. Returns DBNAME,
	 * EMAILID, CREATEDNEWDB and DBID.
	 */
	public HashMap<String, Object> setupProcess(ZDBRequest req) throws Exception
	{
		// Stays null when a new database is created, so storeInitialInfo looks up tables by module
		// name instead of by copied table name.
		HashMap<String, String> modVsTableName = null;
		HashMap<String, Object> hm = new HashMap<>();
		String service = ConnectorService.APM.getService();
		Long dbId = getDbIdToCopyFromReq(req);
		boolean createdNewDB = false;
		ArrayList<String> moduleList = new ArrayList<>(getCommonInfo().getModFieldsMap().keySet());

		if (dbId != 0)
		{
			String connSuffix = getConnSuffixForSetupCreation(req, service, 1, getClientName(req, service), dbId);
			modVsTableName = copyInSameDB(req, moduleList, connSuffix, dbId, service);
			hm.put("DBNAME", ZDBCacheAPI.getDBConfig(dbId, req).getDBName());
			// Removes every occurrence of this id from the copying-state list. remove(i--) steps
			// back so the element that shifts into slot i is checked too. For example, [5,5,7]
			// with dbId 5 removes both 5s and keeps 7.
			for (int i = 0; i < LazyRefreshQueryTable.dbIdInCopyingState.size(); i++)
			{
				if (LazyRefreshQueryTable.dbIdInCopyingState.get(i).longValue() == dbId.longValue())
				{
					LazyRefreshQueryTable.dbIdInCopyingState.remove(i--);
				}
			}
		}
		else
		{
			dbId = copyDatabase(req, moduleList, false, service);
			setDefaultFolder(req, dbId, "AppManager Data");
			hm.put("DBNAME", req.getParameter("DATABASENAME"));
			createdNewDB = true;
		}

		hm.put("EMAILID", req.getEmailId());
		hm.put("CREATEDNEWDB", createdNewDB);
		hm.put("DBID", dbId);

		LOGGER.log(Level.INFO, "Setup created DBID : {0} , IsNewDB : {1}", new Object[]{dbId, createdNewDB});
		storeInitialInfo(req, dbId, moduleList, modVsTableName, createdNewDB, service);
		addInitialSch(req);
		addSyncSch(req, false);
		return hm;
	}

	@Override
	public long getDbIdToCopyFromReq(ZDBRequest req)
	{
		// A value of 0 means no existing database to copy into, which sends setupProcess down the
		// new-database branch.
		return req.getLongParam("APMCOPYDBID", 0L);
	}

	private void setDefaultFolder(ZDBRequest req, Long dbId, String folderName) throws Exception
	{
		Long folderID = ZRCreatorUtil.handleFolder(dbId, req, folderName, "");
		ZDBNavigation.makeFolderDefault(dbId, folderID, req);
	}

	@Override
	public String getDatabaseDesc(ZDBRequest req)
	{
		return req.g("zrop.integ.monitoring.db.desc");
	}

	@Override
	public void addSyncSch(ZDBRequest req, boolean status) throws Exception
	{
		// Uses the connector DB info id as the schedule name and the server's default time zone,
		// so dbInfo must already be loaded.
		ZDBSchedulerUtil.updateSchedule(String.valueOf(dbInfo.getConnectorDBInfoId()), dbInfo.getSchTime(), info.getSyncFetchSchDetails(), status, Long.valueOf(dbInfo.getConnAdminZUID()),
				Calendar.getInstance().getTimeZone().getID());
	}

	/**
	 * Inserts the connector row, then one module row per module, marks each table and the database
	 * with the zdb.system.table property, inserts the extension rows and reloads dbInfo.
	 * insConnectorExtn reads module ids back, so it has to run after the module rows are inserted.
	 */
	public void storeInitialInfo(ZDBRequest req, long dbId, ArrayList<String> moduleList, HashMap<String, String> modVsTabName, boolean isNewDB, String service) throws Exception
	{
		long connDBInfoId = ZDBMetaDataUtil.getNextSeqGenValue("ConnectorDBInfo.CONNDBINFOID");
		String tZone = IAMUtil.getCurrentUser().getTimezone();
		// The first fetch time is set back from now by THIRTY_ONE_DAY_IN_MILLIS, so the initial
		// sync starts that far in the past. cleanupMonths defaults to 12 when the request omits
		// it.
		long initTime = System.currentTimeMillis() - APMConstants.THIRTY_ONE_DAY_IN_MILLIS;
		int cleanupMonths = req.getIntParam("CLEANUPMONTHS", 12);
		String connectorName = getClientName(req, service);
		String schTime = ITOMIntegUtil.getScheduleTimeFromReq(req);
		String connSuffix = getConnSuffixForSetupCreation(req, service, isNewDB ? 0 : 1, connectorName, dbId);

		ConnectorUtil.insConnectorDBInfo(connDBInfoId, dbId, 0, tZone, schTime, 0, initTime, cleanupMonths, connectorName, isNewDB ? 0 : 1, connSuffix, req.getZUID(), 0, service,
				TemplateAPI.NULL_OBJECT, 0);

		List<Object[]> moduleInfo = new ArrayList<>();
		HashMap<String, Long> viewIdVsObjIdMap = ConnectorUtil.getTableDisplayNameAndObjId(dbId);
		for (String moduleName : moduleList)
		{
			// For a copied setup, a module's table is found by its copied display name, otherwise
			// by the module name. Every module must match a table, because unboxing a missing
			// entry throws a NullPointerException.
			long objId = viewIdVsObjIdMap.get(modVsTabName != null ? modVsTabName.get(moduleName) : moduleName);
			long connModInfoId = ZDBMetaDataUtil.getNextSeqGenValue("ConnectorModuleInfo.CONNMODINFOID");
			AdminAction.addViewProps("zdb.system.table", "true", objId, req);

			// The field order here must match what insConnectorModInfo expects: module info id,
			// connector info id, 0, table object id, initial fetch time, module name.
			Object[] moduleEntry = {connModInfoId, connDBInfoId, 0, objId, initTime, moduleName};
			moduleInfo.add(moduleEntry);
		}
		AdminAction.addDBProps("zdb.system.table", "true", dbId, req);
		ConnectorUtil.insConnectorModInfo(moduleInfo);
		insConnectorExtn(connDBInfoId, req);
		// Reloads dbInfo from the stored row so that insertSelCols and the later schedule calls in
		// setupProcess work on this connector.
		dbInfo = info.getConnectorDBInfo(connDBInfoId, req);
		insertSelCols(req, service);
		ConnectorUtil.insConnectorUserInfo(connectorName, req.getZUID(), dbId, connDBInfoId, service);
	}

	@Override
	public void insConnectorExtn(Long connDBInfoId, ZDBRequest req) throws Exception
	{
		APMIntegUtil.insertAPMConnectionInfo(connDBInfoId, req);
		HashMap<String, Long> modToModId = RESTAPIConnUtil.getModVsModId(connDBInfoId);
		// Module ids are read back from storage, so this relies on the module rows that
		// storeInitialInfo inserted just before.
		insAdditionalInfo(connDBInfoId, modToModId, req);
	}

	@Override
	public void insAdditionalInfo(Long connDBInfoId, HashMap<String, Long> modToModId, ZDBRequest req) throws Exception
	{
		// Requires an "APM Performance Metrics" module row, since unboxing a missing id throws.
		long modId = modToModId.get("APM Performance Metrics");
		APMIntegUtil.insDefPerfModDetails(modId, TransactionOption.EXISTING_OR_CREATE_TXN);
	}

	@Override
	public HashMap<String, ArrayList<String>> getSelectedModulesFromRequest(ZDBRequest req) throws Exception
	{
		// Selects every module with an empty field list; nothing is read from the request.
		HashMap<String, ArrayList<String>> selFields = new HashMap<>();
		String[] modules = new String[0];
		modules = getCommonInfo().getModFieldsMap().keySet().toArray(modules);
		for (String module : modules)
		{
			selFields.put(module, new ArrayList<>());
		}
		return selFields;
	}

	@Override
	public void preSyncOperations(ZDBRequest req, int mode) throws Exception
	{
		checkForUpgradeChanges(req, mode);
	}

	@Override
	public void preDownloadOperations(RESTAPIDataFactory restapiDataFactory, int mode, long dataFetchFromTime, String service) throws Exception
	{
		// prepare MG list
		List<JSONObject> mgList = getListOfMonitorGroups();
		restapiDataFactory.saveObjToFactory("MGLIST", mgList);
		LOGGER.info("Fetching Monitor Groups Successful for :" + dbInfo.getConnectorDBInfoId() + ". Monitors group count : " + mgList.size());

		// prepare Monitors list
		List<JSONObject> monitorList = getMonitorsList();
		restapiDataFactory.saveObjToFactory("MONITORSLIST", monitorList);
		LOGGER.info("Fetching Monitors list Successful for :" + dbInfo.getConnectorDBInfoId() + ". Monitors list count : " + monitorList.size());

		// Prepare probe range
		Map<Long, String> probeRange = getProbeRange();
		restapiDataFactory.saveObjToFactory("PROBERENGE", probeRange);
		LOGGER.info("Fetching Probe Range for apm connector :" + dbInfo.getConnectorDBInfoId() + ". Probe count : " + probeRange.size());

		Map<String, List<Long>> monTypeToAttList = getAttributeList();
		restapiDataFactory.saveObjToFactory("ATTLIST", monTypeToAttList);
		LOGGER.info("Fetching Attributes Successful for :" + dbInfo.getConnectorDBInfoId() + ". Attribute group count : " + monTypeToAttList.size());

		Map<Long, List<Long>> resIdToAttList = getCustomAttributeList();
		restapiDataFactory.saveObjToFactory("CUSTOMATTLIST", resIdToAttList);
		LOGGER.info("Fetching Custom Attributes Successful for :" + dbInfo.getConnectorDBInfoId() + ". Custom Attribute group count : " + resIdToAttList.size());

		// Stores the sync-from time read for this connector from APMDBInfo, so the downloads share
		// one starting point.
		restapiDataFactory.saveObjToFactory("INITIALSYNCFROMDATE", getSyncFromTime(dbInfo.getConnectorDBInfoId(), "APMDBInfo"));
		LOGGER.info("Fetching Initial Sync Time Successful for :" + dbInfo.getConnectorDBInfoId());
	}

	@Override
	public void postSyncOperations(ZDBRequest req, int mode) throws Exception
	{
		// Stores the remote and local build numbers just checked as the "previous" values, which
		// checkForUpgradeChanges compares against on the next sync. Integer.parseInt throws if
		// BUILDNUMBER is missing or not numeric.
		Integer apmBuildNo = ((APMDBInfo) dbInfo).getBuildNumber();
		String aplusBuildNo = APIFactoryProvider.getZRGeneralUtil().getProductInfo().getProperty("BUILDNUMBER");

		// updating the current build no in APMDBInfo for future ref
		((APMDBInfo) dbInfo).setPreviousApmBuild(apmBuildNo);
		((APMDBInfo) dbInfo).setPreviousAplusBuild(Integer.parseInt(aplusBuildNo));
	}

	private void checkForUpgradeChanges(ZDBRequest req, int mode) throws Exception
	{
		// Fetches and stores the remote build number first, so the current value compared below is
		// fresh.
		updateBuildNumberInDb(getAPMBuildNoFromClient());
		Integer currentApmBuildNo = ((APMDBInfo) dbInfo).getBuildNumber();
		Integer previousApmBuildNo = ((APMDBInfo) dbInfo).getPreviousApmBuild();
		Integer currentAplusBuildNo = Integer.parseInt(APIFactoryProvider.getZRGeneralUtil().getProductInfo().getProperty("BUILDNUMBER"));
		Integer previousAplusBuildNo = ((APMDBInfo) dbInfo).getPreviousAplusBuild();

		// A previous value of 0 means nothing is recorded yet, so a first sync never counts as an
		// upgrade. For example, previous 12900 and current 13010 counts as an upgrade; previous 0
		// and current 13010 does not.
		boolean isAPMUpgraded = previousApmBuildNo != 0 && currentApmBuildNo > previousApmBuildNo;
		boolean isAplusUpgraded = previousAplusBuildNo != 0 && currentAplusBuildNo > previousAplusBuildNo;

		if (isAPMUpgraded || isAplusUpgraded)
		{
			performUpgradeChanges(previousApmBuildNo, currentApmBuildNo, previousAplusBuildNo, currentAplusBuildNo, req);
		}
	}

	private void updateBuildNumberInDb(Integer buildNumber) throws Exception
	{
		// Rewrites the connection row with the same host, port, protocol and token, changing only
		// the build number, then updates the in-memory copy to match.
		APMIntegUtil.updateAPMDbInfo(dbInfo.getConnectorDBInfoId(), getDBInfo().getHost(), getDBInfo().getPort(), getDBInfo().getProtocol(), ((APMDBInfo) dbInfo).getAccessToken(), buildNumber);
		((APMDBInfo) dbInfo).setBuildNumber(buildNumber); // Updating build num in APMDBInfo
	}

	private void performUpgradeChanges(Integer apmFromBuild, Integer apmToBuild, Integer aplusFromBuild, Integer aplusToBuild, ZDBRequest req) throws Exception
	{
		// Crossing these builds requires the alarms module to be reset and fully re-imported
		if ((apmFromBuild < 13010 && apmToBuild >= 13010) || (aplusFromBuild < 3100 && aplusToBuild >= 3100))
		{
			// Adding the name here makes getImportType return TRUNCATEADD for alarms during this
			// connector's life. For example, moving from 12950 to 13020 crosses 13010, but moving
			// from 13010 to 13100 does not.
			modulesToReset.add("APM Alarms");
			Alarms alarms = (Alarms) getRestAPIConnModule(runningStdMods().get("APM Alarms"), req);
			alarms.resetModule();
		}
	}

	private Integer getAPMBuildNoFromClient() throws Exception
	{
		Integer buildNumber;
		Map<String, String> map = new HashMap<>();
		map.put("baseURL", ((APMDBInfo) dbInfo).getBaseURL());
		map.put("apikey", ((APMDBInfo) dbInfo).getAccessToken());
		buildNumber = APMIntegUtil.getAPMBuildNumber(map);
		// A missing build number becomes 0; with a nonzero previous build, 0 is never greater, so
		// no upgrade is detected.
		return buildNumber == null ? 0 : buildNumber;
	}

	@Override
	public void handleOnDownloadSuccess(RESTAPIConnModule module, int mode, long syncStartTime, ZDBRequest req) throws Exception
	{
		// Imports first, then records the status, then the last fetch time, each through its
		// ConnectorUtil call.
		importDataForMod(module, mode, req);
		long status = getSyncStatusForMod(true, module, mode);
		ConnectorUtil.updConnModStatusInNewTxn(module.getModuleInfoId(), status);
		// For PerformanceMetrics modules, excluding DailyPerformanceMetrics instances, the stored
		// last fetch time is the module's cycle start time instead of syncStartTime.
		if(module instanceof PerformanceMetrics && !(module instanceof DailyPerformanceMetrics))
		{
			PerformanceMetrics apmMod = (PerformanceMetrics) module;
			syncStartTime = apmMod.getCycleStartTime();
		}
		ConnectorUtil.updConnModLastFetchTimeInNewTxn(module.getModuleInfoId(), syncStartTime);
	}

	/**
	 * Lists all top-level monitor groups, then adds their subgroups recursively. Each group is
	 * added before its descendants, giving a depth-first flat list.
	 */
	private List<JSONObject> getListOfMonitorGroups() throws Exception
	{
		List<JSONObject> mgList = new ArrayList<>();
		Map<String, String> params = new HashMap<>();
		params.put("type", "all");
		Object obj = getJsonResponse("/AppManager/json/ListMonitorGroups", params, null, false, ConnectorService.APM.getService());
		JSONArray array = (JSONArray) ((JSONObject) ((JSONObject) obj).get("response")).get("result");

		if (array != null && array.size() > 0)
		{
			for (Object anArray : array)
			{
				mgList.add((JSONObject) anArray);
				JSONArray subGroupArray = (JSONArray) ((JSONObject) anArray).get("SubMonitorGroup");
				if (subGroupArray != null && subGroupArray.size() > 0)
				{
					mgList.addAll(getSubMonitorGroups(subGroupArray));
				}
			}
		}
		else
		{
			LOGGER.info("There are no MonitorGroups for Connector :" + dbInfo.getConnectorDBInfoId());
		}
		return mgList;
	}

	/**
	 * Makes one ListMonitorGroups request per subgroup, using its RESOURCEID as groupId, then
	 * recurses into any SubMonitorGroup arrays in the reply.
	 */
	public List<JSONObject> getSubMonitorGroups(JSONArray subMonitorGroupArray) throws Exception
	{
		List<JSONObject> mgList = new ArrayList<>();
		for (Object asubGroup : subMonitorGroupArray)
		{
			String subMonitorResId = String.valueOf(((JSONObject) asubGroup).get("RESOURCEID"));
			Map<String, String> subMonitorParams = new HashMap<>();
			subMonitorParams.put("groupId", subMonitorResId);
			Object subMonitorGrpObj = getJsonResponse("/AppManager/json/ListMonitorGroups", subMonitorParams, null, false, ConnectorService.APM.getService());

			JSONArray subMonitorArray = (JSONArray) ((JSONObject) ((JSONObject) subMonitorGrpObj).get("response")).get("result");
			for (Object aSubMonitorArray : subMonitorArray)
			{
				mgList.add((JSONObject) aSubMonitorArray);
				JSONArray subGroupArray = (JSONArray) ((JSONObject) aSubMonitorArray).get("SubMonitorGroup");
				if (subGroupArray != null && subGroupArray.size() > 0)
				{
					mgList.addAll(getSubMonitorGroups(subGroupArray));
				}
			}
		}
		return mgList;
	}

	/**
	 * Requests monitors in batches of comma-joined resource ids, with the batch size taken from
	 * the apm.monitor.batch.size setting (default 200). For example, 450 ids with size 200 give
	 * ranges [0,200), [200,400) and [400,450). An empty id list sends no request.
	 */
	private List<JSONObject> getMonitorsList() throws Exception
	{
		List<JSONObject> monitorList = new ArrayList<>();
		List<Long> resIdList = getResIdList();
		int batchSize = Integer.parseInt(ZDBGlobalSettings.get("apm.monitor.batch.size", "200"));

		for (int i = 0; i < resIdList.size(); i += batchSize)
		{
			int toIndex = (i + batchSize) > resIdList.size() ? resIdList.size() : i + batchSize;
			LOGGER.info("Fetching monitors from " + resIdList.get(i) + " to " + resIdList.get(toIndex - 1));

			List<Long> batch = resIdList.subList(i, toIndex);
			String commSepResIds = StringUtils.join(batch.iterator(), ',');
			Map<String, String> params = new HashMap<>();
			params.put("resourceid", commSepResIds);
			Object obj = getJsonResponse("/AppManager/json/ListMonitor", params, null, false, ConnectorService.APM.getService());
			JSONArray array = (JSONArray) ((JSONObject) ((JSONObject) obj).get("response")).get("result");
			if (array != null && array.size() > 0)
			{
				for (Object anArray : array)
				{
					JSONObject data = (JSONObject) anArray;
					monitorList.add(data);
				}
			}
		}
		return monitorList;
	}

	private List<Long> getResIdList() throws Exception
	{
		// Ordered by RESOURCEID, so each batch's logged bounds are its smallest and largest ids.
		String query = "select RESOURCEID as \"RESOURCEID\" from AM_ManagedObject, AM_ManagedResourceType where TYPE=RESOURCETYPE and TYPE not in ('HAI','Network','Node') and type not like '%OpManager%' ORDER BY RESOURCEID";
		List<JSONObject> result = getAPMQueryOutput(query, null);
		LOGGER.info("Monitors List Count : " + result.size());
		List<Long> resIdList = new ArrayList<>();

		for (JSONObject row : result)
		{
			Long resId = Long.valueOf(String.valueOf(row.get("RESOURCEID")));
			resIdList.add(resId);
		}
		return resIdList;
	}

	private Map<String, List<Long>> getAttributeList() throws Exception
	{
		// In a UNION the column names come from the first SELECT, so the second part's rows also
		// carry the ATTID and RESTYPE keys.
		String query = "SELECT ae.ATTRIBUTEID as \"ATTID\", attr.RESOURCETYPE as \"RESTYPE\" FROM AM_ATTRIBUTES_EXT ae INNER JOIN AM_ATTRIBUTES attr ON (ae.ATTRIBUTEID = attr.ATTRIBUTEID AND ae.reports_enabled != 0\tAND ae.ISARCHIVEING != 0) UNION SELECT att.ATTRIBUTEID,\tatt.RESOURCETYPE FROM AM_ArchiverCAMConfig cam INNER JOIN AM_Attributes att ON (cam.ATTRIBUTEID = att.ATTRIBUTEID AND att.RESOURCETYPE = 'SAP-CCMS')";
		List<JSONObject> result = getAPMQueryOutput(query, null);
		LOGGER.info("Report Enabled Attributes Count : " + result.size());
		Map<String, List<Long>> attList = new HashMap<>();

		// Groups attribute ids by resource type, appending to an existing list or starting a new
		// one; the same shape is used for resource ids below.
		for (JSONObject row : result)
		{
			String resType = String.valueOf(row.get("RESTYPE"));
			Long attId = Long.parseLong(String.valueOf(row.get("ATTID")));

			if (attList.containsKey(resType))
			{
				attList.get(resType).add(attId);
				continue;
			}
			List<Long> newList = new ArrayList<>();
			newList.add(attId);
			attList.put(resType, newList);
		}
		return attList;
	}

	private Map<Long, List<Long>> getCustomAttributeList() throws Exception
	{
		String query = "SELECT RESOURCEID as \"RESOURCEID\", ATTRIBUTEID as \"ATTID\" FROM AM_ARCHIVERCONFIG_EXTN";
		List<JSONObject> result = getAPMQueryOutput(query, null);
		LOGGER.info("Custom Attributes Count : " + result.size());
		Map<Long, List<Long>> attList = new HashMap<>();

		for (JSONObject row : result)
		{
			Long resource = Long.parseLong(String.valueOf(row.get("RESOURCEID")));
			Long attId = Long.parseLong(String.valueOf(row.get("ATTID")));

			if (attList.containsKey(resource))
			{
				attList.get(resource).add(attId);
				continue;
			}
			List<Long> newList = new ArrayList<>();
			newList.add(attId);
			attList.put(resource, newList);
		}
		return attList;
	}

	private Map<Long, String> getProbeRange() throws Exception
	{
		Map<Long, String> probeRange = new HashMap<>();
		String query = "select SERVERNAME as PROBENAME,ALLOTED_GLOBAL_RANGE as RANGE from AM_MAS_SERVER";
		List<JSONObject> result = getAPMQueryOutput(query, null);
		for (JSONObject row : result)
		{
			// Rows missing a probe name or range are logged with the whole result and skipped.
			// Ranges are parsed as longs, and a repeated range keeps the last probe name seen.
			String probeName = row.get("PROBENAME") != null ? row.get("PROBENAME").toString() : null;
			String range = row.get("RANGE") != null ? row.get("RANGE").toString() : null;

			if (probeName != null && range != null)
			{
				probeRange.put(Long.parseLong(range), probeName);
			}
			else
			{
				LOGGER.log(Level.SEVERE, "Error getting Probe range for connector : " + dbInfo.getConnectorDBInfoId() + ". Json response ->" + String.valueOf(result));
			}
		}
		return probeRange;
	}

	@Override
	public Map<String, String> getModsToCleanVsDateCol()
	{
		// Modules whose old rows are cleaned up, each paired with the date column used to judge a
		// row's age.
		Map<String, String> modToDateCol = new HashMap<>();
		modToDateCol.put("APM Alarm History", "Event Generation Time");
		modToDateCol.put("APM Performance Metrics", "Polled Time");
		modToDateCol.put("APM Daily Performance Metrics", "Polled Time");
		modToDateCol.put("APM Monitor Group History", "Sync Time");
		return modToDateCol;
	}

	@Override
	public String getImportType(int importMode, boolean isFirstTime, String mod)
	{
		// History and metric modules use UPDATEADD, while inventory, groups and mappings use
		// TRUNCATEADD; unknown names give null. For example, "APM Alarms" is UPDATEADD until an
		// upgrade adds it to modulesToReset.
		String importType = null;
		switch (mod)
		{
			case "APM Alarm History":
				importType = "UPDATEADD";
				break;

			case "APM Alarms":
				importType = "UPDATEADD";
				break;

			case "APM Inventory":
				importType = "TRUNCATEADD";
				break;

			case "APM Performance Metrics":
				importType = "UPDATEADD";
				break;

			case "APM Daily Performance Metrics":
				importType = "UPDATEADD";
				break;

			case "APM Monitor Group History":
				importType = "UPDATEADD";
				break;

			case "APM Monitor Group to Monitor Mapping":
				importType = "TRUNCATEADD";
				break;

			case "APM Monitor Groups":
				importType = "TRUNCATEADD";
				break;

			default:
				break;
		}

		// Modules reset after an upgrade are fully replaced
		if (modulesToReset.contains(mod))
		{
			importType = "TRUNCATEADD";
		}
		return importType;
	}

	/**
	 * Runs removeInitialSch inside its own new transaction.
	 */
	private void removeInitialSchInTxn() throws Exception
	{
		ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction()
		{
			@Override
			public boolean executeCode(Object callBackData) throws Exception
			{
				removeInitialSch();
				return true;
			}
		}, null);
	}

	@Override
	public void handleConnErrorOnInitial(ZDBRequest req, Exception ex) throws Exception
	{
		// Removes the initial schedule, sets status 2, mails the failure, then records history
		// entry type 1.
		removeInitialSchInTxn();
		updateConnectorDBStatus(2);
		ITOMIntegUtil.sendInitialFailureMail(req, ex, dbInfo, "AppManager");
		insFailureStatusInConnHistory(req, ex, 1);
	}

	@Override
	public void handleConnErrorOnSync(ZDBRequest req, Exception e) throws Exception
	{
		// Sets status 3 and increments the failure count. When the count reaches the service
		// maximum, the sync schedule is removed in its own transaction. For example, with a
		// maximum of 3, the third consecutive failure removes the schedule. The mail and history
		// entry are written every time.
		ConnectorUtil.updateConnDBStatus(dbInfo.getConnectorDBInfoId(), 3L);
		int newFailureCount = dbInfo.getFailureCount() + 1;
		updateConnectorDBFailureCount(newFailureCount);
		if (newFailureCount >= info.getMaxFailureCnt(dbInfo.getConnServiceName()))
		{
			ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction()
			{
				@Override
				public boolean executeCode(Object callBackData) throws Exception
				{
					removeSyncSch();
					return true;
				}
			}, null);
		}
		ITOMIntegUtil.sendSyncErrorMail(req, newFailureCount, dbInfo, info, "AppManager", dbInfo.getConnServiceName());
		insFailureStatusInConnHistory(req, e, 2);
	}

	@Override
	public void sendInitialSuccessMail(ZDBRequest req) throws Exception
	{
		ITOMIntegUtil.sendZROPInitialSuccessMail(req, dbInfo, "AppManager");
	}

	@Override
	public ConnectorUtil.ConnDetsHolder deleteConnector(int deleteStatus, ZDBRequest req) throws Exception
	{
		// Collects every view that depends on the running module tables and updates the system
		// database status before handing those views to the base deletion.
		List<Long> viewsToDel = new ArrayList<>();
		ArrayList<Long> viewIds = ZDBCopyReportUtil.getAllDependentViews(dbInfo.getRunningModuleObjIds(), dbInfo.getDBID(), req);
		viewsToDel.addAll(viewIds);
		ITOMIntegUtil.updateSystemDBStatus(dbInfo.getDBID(), req);
		return deleteConnector(deleteStatus, req, null, viewsToDel);
	}

	@Override
	public ArrayList<Long> addOtherDependentViews(ArrayList<Long> dependentViews, String service) throws Exception
	{
		// Adds the combined views tied to this service's template id to the dependent views.
		return ITOMIntegUtil.addCombinedViews(dependentViews, info.getTemplateId(service));
	}
}
