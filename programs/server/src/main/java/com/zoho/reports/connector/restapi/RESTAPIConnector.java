package com.zoho.reports.connector.restapi;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.importutil.ImportConfig;
import com.adventnet.zoho.db.importutil.ImportDataController;
import com.adventnet.zoho.db.importutil.ImportResult;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.reports.connector.Connector;
import com.zoho.reports.connector.ConnectorErrorCodes;
import com.zoho.reports.connector.ConnectorUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.parser.JSONParser;

/**
 * A connector that reads a server's REST API: for each sync it first fetches what all modules
 * share, then lets each module write its data as CSV files and imports them into the module's
 * table.
 */
public abstract class RESTAPIConnector extends Connector
{
	private static final Logger LOGGER = Logger.getLogger(RESTAPIConnector.class.getName());
	private static final int DEFAULT_TIMEOUT = 30 * 1000;

	protected RESTAPIConnector(String group) throws Exception
	{
		super(group);
	}

	protected RESTAPIConnector(String group, long connDBInfoId, ZDBRequest req) throws Exception
	{
		super(group, connDBInfoId, req);
	}

	@Override
	public RESTAPIConnDBInfo getDBInfo()
	{
		return (RESTAPIConnDBInfo) dbInfo;
	}

	/** Sends the request to the server and returns the body of its answer. */
	public abstract String getResponseFor(DataFetcher dataFetcher) throws Exception;

	/** Throws when the answer reports an error. */
	public abstract void processResponse(String response) throws Exception;

	/** The module that handles the given module row. */
	public abstract RESTAPIConnModule getRestAPIConnModule(Object[] runningModuleDetails, ZDBRequest req) throws Exception;

	/** Whether the connector fetches shared data into a data factory before its modules run. */
	public boolean connUsesDataFactory()
	{
		return false;
	}

	public boolean saveResponsesInFactory()
	{
		return true;
	}

	/** Fetches what the modules of this sync share into the factory. */
	public void preDownloadOperations(RESTAPIDataFactory restapiDataFactory, int mode, long dataFetchFromTime, String service) throws Exception
	{
	}

	public Object getJsonResponse(DataFetcher dataFetcher) throws Exception
	{
		String response = getResponseFor(dataFetcher);
		processResponse(response);
		return new JSONParser().parse(response);
	}

	/** Calls an API path of the server (POST when isPost) for the module named, and parses the JSON answer. */
	public Object getJsonResponse(String path, Map<String, String> params, String moduleString, boolean isPost, String service) throws Exception
	{
		LOGGER.log(Level.FINE, "Connector {0} ({1}) calls {2} for {3}", new Object[] {dbInfo.getConnectorDBInfoId(), service, path, moduleString});
		return getJsonResponse(new DataFetcher(getDBInfo().getBaseURL() + path, params, isPost ? "POST" : "GET", DEFAULT_TIMEOUT));
	}

	@Override
	protected void fetchAndImport(ZDBRequest req, int mode) throws Exception
	{
		preSyncOperations(req, mode);
		long syncStartTime = System.currentTimeMillis();
		String service = dbInfo.getConnServiceName();
		RESTAPIDataFactory factory = new RESTAPIDataFactory();
		if (connUsesDataFactory())
		{
			preDownloadOperations(factory, mode, dbInfo.getLastFetchTime(), service);
		}
		Exception firstFailure = null;
		for (Object[] modDetails : runningStdMods().values())
		{
			RESTAPIConnModule module = getRestAPIConnModule(modDetails, req);
			File dir = new File(System.getProperty("java.io.tmpdir"), "connector_" + dbInfo.getConnectorDBInfoId() + "_" + module.getModuleInfoId() + "_" + syncStartTime);
			try
			{
				if (!dir.mkdirs())
				{
					throw new java.io.IOException("Cannot create " + dir);
				}
				module.setModDir(dir.getPath());
				int result = module.writeDataToCSV(dir.getPath(), mode, module.getLastFetchTime(service), factory);
				if (result != 2)
				{
					handleOnDownloadSuccess(module, mode, syncStartTime, req);
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Module " + module.getModuleString() + " of connector " + dbInfo.getConnectorDBInfoId() + " failed", e);
				ConnectorUtil.updConnModStatusInNewTxn(module.getModuleInfoId(), getSyncStatusForMod(false, module, mode));
				firstFailure = firstFailure == null ? e : firstFailure;
			}
			finally
			{
				deleteDir(dir);
			}
		}
		if (firstFailure != null)
		{
			throw firstFailure;
		}
		postSyncOperations(req, mode);
		dbInfo.setLastSuccessfulFetchTime(syncStartTime);
	}

	private static void deleteDir(File dir)
	{
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				f.delete();
			}
		}
		dir.delete();
	}

	/** Imports the module's files, then records its status and the time its data now reaches. */
	public void handleOnDownloadSuccess(RESTAPIConnModule module, int mode, long syncStartTime, ZDBRequest req) throws Exception
	{
		importDataForMod(module, mode, req);
		ConnectorUtil.updConnModStatusInNewTxn(module.getModuleInfoId(), getSyncStatusForMod(true, module, mode));
		ConnectorUtil.updConnModLastFetchTimeInNewTxn(module.getModuleInfoId(), syncStartTime);
	}

	public long getSyncStatusForMod(boolean success, RESTAPIConnModule module, int mode)
	{
		if (mode == INITIAL_MODE)
		{
			return success ? CONN_MOD_INITIAL_SUCCESS : CONN_MOD_INITIAL_FAILED;
		}
		return success ? CONN_MOD_SYNC_SUCCESS : CONN_MOD_SYNC_FAILED;
	}

	/** Imports each CSV file the module wrote into its table, as getImportType says for the module. */
	public void importDataForMod(RESTAPIConnModule module, int mode, ZDBRequest req) throws Exception
	{
		File[] files = new File(module.getModDir()).listFiles((d, name) -> name.endsWith(".csv"));
		if (files == null || files.length == 0)
		{
			return;
		}
		Arrays.sort(files);
		long objId = module.getObjId();
		long dbId = ZDBCacheAPI.getConfig(objId, req).getDBID();
		boolean isFirstTime = module.getLastFetchTime(dbInfo.getConnServiceName()) == 0L;
		String importType = getImportType(mode, isFirstTime, module.getModuleString());
		for (File file : files)
		{
			req.setAttribute("OBJID", objId);
			req.setAttribute("FILENAME", file.getName());
			req.setAttribute("ZDBEXIMPORTTYPE", importType);
			ImportConfig ic = new ImportConfig();
			ic.impFileDir = module.getModDir();
			ic.initializeForFileUploaded(req);
			ic.identifyTableSchema(true, null, req);
			ic.headerPresent = true;
			ic.isIntegMode = true;
			ImportResult result = ImportDataController.existImportCSVFile(req, ic, dbId);
			if (result.isError)
			{
				throw new ZDBException(ConnectorErrorCodes.IMPORT_DATA_PROBLEM, null, null, String.valueOf(result.reportMsg));
			}
			// Only the first file of a replacing import replaces; the others add to it.
			if ("TRUNCATEADD".equals(importType))
			{
				importType = "APPEND";
			}
		}
		ZDBCacheAPI.setDataModified(objId, req);
	}
}
