package com.zoho.reports.connector.restapi;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.connector.ConnectorConstants;

import java.util.Map;

/**
 * One module of a REST API connector: it fetches its part of the service's data for a sync and
 * writes it as CSV files, which the connector then imports into the module's table.
 */
public abstract class RESTAPIConnModule implements ConnectorConstants
{
	protected RESTAPIConnector connInfo;
	protected Object[] connModInfoDet;
	protected ZDBRequest req;
	/** The folder this sync's CSV files of the module are written to. */
	protected String modDir;

	public RESTAPIConnModule(RESTAPIConnector conn, Object[] connModInfoDet, ZDBRequest req) throws Exception
	{
		this.connInfo = conn;
		this.connModInfoDet = connModInfoDet;
		this.req = req;
	}

	public long getModuleInfoId()
	{
		return ((Number) connModInfoDet[CONN_MOD_INFO_ID]).longValue();
	}

	/** The module's name, as its row stores it. */
	public String getModuleString()
	{
		return (String) connModInfoDet[CONN_MOD_NAME];
	}

	/** The id of the table the module's data is imported into. */
	public long getObjId()
	{
		return ((Number) connModInfoDet[CONN_MOD_OBJID]).longValue();
	}

	/** When the module's data was last fetched up to; 0 means from the start. */
	public Long getLastFetchTime(String service)
	{
		Object time = connModInfoDet[CONN_MOD_LASTFETCHTIME];
		return time == null ? 0L : ((Number) time).longValue();
	}

	public String getModDir()
	{
		return modDir;
	}

	void setModDir(String modDir)
	{
		this.modDir = modDir;
	}

	/** Whether the responses the module fetches are kept in the sync's data factory. */
	public boolean saveResponsesInFactory()
	{
		return connInfo.saveResponsesInFactory();
	}

	/** A GET of an API path of the connector's server, answered as parsed JSON. */
	public Object getJsonResponse(String path, Map<String, String> params) throws Exception
	{
		return connInfo.getJsonResponse(path, params, getModuleString(), false, connInfo.getDBInfo().getConnServiceName());
	}

	public Object getJsonResponse(DataFetcher dataFetcher) throws Exception
	{
		return connInfo.getJsonResponse(dataFetcher);
	}

	/**
	 * Fetches the module's data since fromTime (mode 1 the first fetch, 2 a sync) into CSV files in
	 * modDir. Returns 0 when the data was written, 2 when the module has nothing to import this time.
	 */
	public abstract int writeDataToCSV(String modDir, int mode, long fromTime, RESTAPIDataFactory restapiDataFactory) throws Exception;
}
