package com.adventnet.zoho.db.srl;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One SRL computation for a database. The distinct values of its dimension columns go to the table
 * SRL_&lt;dbId&gt;, the minimum and maximum of its measure and date columns to SRL_MEASURE_&lt;dbId&gt; and
 * SRL_DATE_&lt;dbId&gt;. When an SRL table already exists, a new one is filled beside it and takes its
 * place at the end; objects whose data has not changed since are copied from the old table. The
 * state of a run is kept in ZDBSRLMeta, and per object in ZDBSRLAudit, so that an interrupted run
 * resumes where it stopped. Subclasses fetch the data from their store.
 */
public abstract class ZDBSRLDataUpdationTask
{
	private static final Logger LOGGER = Logger.getLogger(ZDBSRLDataUpdationTask.class.getName());

	protected Long dbId;
	protected Long zuid;
	protected ZDBRequest request;
	/** Seconds a fetch query may run. */
	protected Long maxTime;
	/** Start of this run; written with each enum value. */
	protected Long startTime;

	/** The SRL table readers use. */
	protected String origTableName;
	/** The table this run fills: origTableName, or a new table beside it when that one exists. */
	protected String tableName;
	/** The same table, as it is recorded in the audit of each object. */
	protected String tempTable;
	/** An SRL table exists already, so unchanged objects are copied from it. */
	protected boolean tempTableNeeded;
	/** The run writes straight into the table readers use, so unchanged objects are left as they are. */
	protected boolean srlTableSelfUpdate;
	/** A former run stopped before it ended; objects it already wrote into the same table are kept. */
	protected boolean isAlreadyInProcessingState;
	/** Every column is checked, not only those marked as needed for SRL. */
	protected boolean checkAllColumns;
	protected Long lastSRLTabCreatedTime = 0L;

	protected LinkedHashMap<Long, ArrayList<Long>> objIdColIdMap = new LinkedHashMap<>();
	protected HashMap<Long, Long> objIdDataModTime = new HashMap<>();
	protected HashMap<Long, String> objIdTabNameMap = new HashMap<>();
	protected HashMap<Long, String> objIdTempTableMap = new HashMap<>();
	protected HashMap<Long, Integer> objIdEnumCountMap = new HashMap<>();
	protected HashMap<Long, Integer> colIdColTypeMap = new HashMap<>();
	protected HashMap<Long, String> colIdColNameMap = new HashMap<>();
	protected HashMap<Long, Long> colIdObjIdMap = new HashMap<>();
	/** Columns that gave no enum values: colId to {isUnique, objId, tableName, colName, tabId}. */
	protected LinkedHashMap<Long, Object[]> colIdsToBeQueried = new LinkedHashMap<>();

	public ZDBSRLDataUpdationTask(Long dbId, Long zuid, ZDBRequest request)
	{
		this.dbId = dbId;
		this.zuid = zuid;
		this.request = request;
		this.maxTime = Long.parseLong(ZDBGlobalSettings.get("srl.data.fetch.kill.time", "150"));
		this.startTime = System.currentTimeMillis();
		this.origTableName = ZDBSRLConstants.SRL + dbId;
		this.tableName = origTableName;
		this.tempTable = origTableName;
	}

	/** Creates the empty table that this run fills, in the store of its data. */
	public abstract void createSRLTableInSameStore() throws Exception;

	/** Fills the SRL table with the enum values of every object; returns the rows written. */
	public abstract Integer generateSRLData() throws Exception;

	/** Adds samples of the columns that had too many values to be enums; returns the rows written. */
	public abstract Integer generateSamplesForNonEnumData() throws Exception;

	public boolean canBeProcessedForSRL(Long bufferTime, boolean isScheduler) throws Exception
	{
		return canBeProcessedForSRL(bufferTime, isScheduler, false);
	}

	/**
	 * Reads the SRL state of the database and the columns to compute. False when another run is
	 * busy with it (its start lies within bufferTime), when processIfOnlyNew is set and no data has
	 * changed since the SRL table was made, or when there is nothing to compute.
	 */
	public boolean canBeProcessedForSRL(Long bufferTime, boolean isScheduler, boolean processIfOnlyNew) throws Exception
	{
		RptSQLAdapter adpt = new RptSQLAdapter(dbId);
		Object[] meta = SQLQueryAPI.getFirstResultAsArray(SQLQueryAPI.getSQLString("ZDBSRLGetProcessState", new Object[][]{{"DBID", dbId}}), adpt);
		if(meta != null)
		{
			lastSRLTabCreatedTime = meta[0] == null ? 0L : ((Number) meta[0]).longValue();
			boolean inProcess = "true".equalsIgnoreCase(String.valueOf(meta[1])) || "1".equals(String.valueOf(meta[1]));
			Long processStart = meta[3] == null ? null : ((Number) meta[3]).longValue();
			if(inProcess)
			{
				if(processStart != null && System.currentTimeMillis() - processStart < bufferTime)
				{
					LOGGER.log(Level.INFO, "SRL is being computed for DBID {0} already", dbId);
					return false;
				}
				isAlreadyInProcessingState = meta[2] != null;
			}
			tempTableNeeded = lastSRLTabCreatedTime > 0;
		}
		checkAllColumns = isScheduler || meta == null;
		if(isAlreadyInProcessingState)
		{
			tableName = (String) meta[2];
		}
		else if(tempTableNeeded)
		{
			tableName = origTableName + "_" + startTime;
		}
		srlTableSelfUpdate = tableName.equals(origTableName);
		tempTable = tableName;

		if(checkAllColumns)
		{
			SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBSRLInsertMissingColMeta", new Object[][]{{"DBID", dbId}}), adpt);
			ZDBSRLUtil.updateColTypeBasedOnSubType(dbId);
		}
		ArrayList<Object[]> rows = SQLQueryAPI.getAsListOfArray(SQLQueryAPI.getSQLString("ZDBSRLGetColumnMeta", new Object[][]{{"DBID", dbId}, {"CHECKALL", checkAllColumns}}), adpt);
		long lastDataModTime = 0;
		for(Object[] row : rows)
		{
			Long colId = ((Number) row[ZDBSRLConstants.SMQ_COLID]).longValue();
			Long objId = ((Number) row[ZDBSRLConstants.SMQ_OBJID]).longValue();
			if(row[ZDBSRLConstants.SMQ_OBJIDFROMCOLMETA] == null || row[ZDBSRLConstants.SMQ_COLTYPE] == null || ((Number) row[ZDBSRLConstants.SMQ_COLTYPE]).longValue() == ZDBSRLConstants.NONE)
			{
				continue;
			}
			Long modTime = row[ZDBSRLConstants.SMQ_OBJDATAMODTIME] == null ? startTime : ((Number) row[ZDBSRLConstants.SMQ_OBJDATAMODTIME]).longValue();
			lastDataModTime = Math.max(lastDataModTime, modTime);
			ArrayList<Long> cols = objIdColIdMap.get(objId);
			if(cols == null)
			{
				cols = new ArrayList<>();
				objIdColIdMap.put(objId, cols);
			}
			cols.add(colId);
			objIdDataModTime.put(objId, modTime);
			objIdTabNameMap.put(objId, (String) row[ZDBSRLConstants.SMQ_TABLENAME]);
			if(row[ZDBSRLConstants.SMQ_TEMPTABLEUSEDLAST] != null)
			{
				objIdTempTableMap.put(objId, (String) row[ZDBSRLConstants.SMQ_TEMPTABLEUSEDLAST]);
				objIdEnumCountMap.put(objId, row[ZDBSRLConstants.SMQ_TABLEENUMCOUNT] == null ? 0 : ((Number) row[ZDBSRLConstants.SMQ_TABLEENUMCOUNT]).intValue());
			}
			colIdColTypeMap.put(colId, ((Number) row[ZDBSRLConstants.SMQ_COLTYPE]).intValue());
			colIdColNameMap.put(colId, (String) row[ZDBSRLConstants.SMQ_COLNAME]);
			colIdObjIdMap.put(colId, objId);
		}
		if(objIdColIdMap.isEmpty())
		{
			return false;
		}
		if(processIfOnlyNew && !isAlreadyInProcessingState && tempTableNeeded && lastDataModTime <= lastSRLTabCreatedTime)
		{
			return false;
		}
		return true;
	}

	/**
	 * Runs the computation that canBeProcessedForSRL prepared. When a new table was filled, it takes
	 * the place of the old one at the end; the meta row then holds the new creation time and row
	 * count.
	 */
	public void computeSRLDataForDbId() throws Exception
	{
		RptSQLAdapter adpt = new RptSQLAdapter(dbId);
		long begin = System.currentTimeMillis();
		if(SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBSRLUpdateInProcess", new Object[][]{{"DBID", dbId}, {"TABNAME", tableName}, {"STARTTIME", startTime}}), adpt) == 0)
		{
			SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBSRLInsertMeta", new Object[][]{{"DBID", dbId}, {"TABNAME", tableName}, {"STARTTIME", startTime}}), new RptSQLAdapter(dbId));
		}
		if(!isAlreadyInProcessingState)
		{
			createSRLTableInSameStore();
			createMinMaxTables();
		}
		Integer enumRowCount = generateSRLData();
		enumRowCount += generateSamplesForNonEnumData();
		if(!ZDBSRLUtil.isSRLAllowedForUser(zuid))
		{
			LOGGER.log(Level.INFO, "SRL stopped for DBID {0}: not allowed for its owner", dbId);
			return;
		}
		if(!tableName.equals(origTableName))
		{
			SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBSRLDropTable", new Object[][]{{"TABNAME", origTableName}}), new RptSQLAdapter(dbId));
			SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBSRLRenameTable", new Object[][]{{"TABNAME", tableName}, {"NEWTABNAME", origTableName}}), new RptSQLAdapter(dbId));
			SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBSRLRenameAuditTable", new Object[][]{{"DBID", dbId}, {"TABNAME", tableName}, {"NEWTABNAME", origTableName}}), new RptSQLAdapter(dbId));
		}
		SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBSRLMarkCompleted", new Object[][]{{"DBID", dbId}, {"TABNAME", origTableName}, {"CREATEDTIME", System.currentTimeMillis()}, {"ENUMROWCOUNT", enumRowCount}}), new RptSQLAdapter(dbId));
		LOGGER.log(Level.INFO, "SRL computed for DBID {0}: {1} rows in {2} ms", new Object[]{dbId, enumRowCount, System.currentTimeMillis() - begin});
	}

	/** Creates the SRL table, after dropping one of the same name that a former run left. */
	public void createSRLTable(boolean dropIfExists) throws Exception
	{
		if(dropIfExists)
		{
			SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBSRLDropTable", new Object[][]{{"TABNAME", tableName}}), new RptSQLAdapter(dbId));
		}
		SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBCreateSRLTable", new Object[][]{{"TABNAME", tableName}}), new RptSQLAdapter(dbId));
		LOGGER.log(Level.INFO, "SRL empty table created :: {0}", tableName);
	}

	private void createMinMaxTables() throws Exception
	{
		String[][] tables = {{ZDBSRLConstants.SRL + ZDBSRLConstants.MEASURE_STRING + dbId, "ZDBCreateSRLMeasureTable"}, {ZDBSRLConstants.SRL + ZDBSRLConstants.DATE_STRING + dbId, "ZDBCreateSRLDateTable"}};
		for(String[] table : tables)
		{
			SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString(table[1], new Object[][]{{"TABNAME", table[0]}}), new RptSQLAdapter(dbId));
		}
	}

	/** Loads a CSV of "value",colId,tableId,time lines into the SRL table; returns the rows loaded. */
	public Integer loadDataIntoSRLTable(String fileName, Long tabId) throws Exception
	{
		String loadDataQuery = SQLQueryAPI.getSQLString("ZDBSRLLoadDataQuery", new Object[][]{{"FILEPATH", fileName}, {"TABNAME", tableName}}, true);
		Integer count = SQLQueryAPI.executeUpdate(loadDataQuery, new RptSQLAdapter(dbId).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
		LOGGER.log(Level.INFO, "SRL rows loaded for table id {0} :: {1}", new Object[]{tabId, count});
		return count;
	}

	public void insertIsUniqueMetaForCol(Long colId, Long objId, Boolean isUnique, Long rowCount, Long distinctCount) throws Exception
	{
		SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBSRLUpdateUniqueMeta", new Object[][]{{"COLID", colId}, {"OBJID", objId}, {"ISUNIQUE", isUnique}, {"ROWCOUNT", rowCount}, {"DISTINCTCOUNT", distinctCount}}), new RptSQLAdapter(dbId));
	}

	/** Stores {min, max} of each measure column. */
	public void updateMeasureColMeta(HashMap<Long, Object[]> minMaxVals, Long dbId) throws Exception
	{
		updateMinMax(ZDBSRLConstants.SRL + ZDBSRLConstants.MEASURE_STRING + dbId, minMaxVals, false);
	}

	/** Stores {min, max} of each date column. */
	public void updateDateColMeta(HashMap<Long, Object[]> dateMinMaxVals, Long dbId) throws Exception
	{
		updateMinMax(ZDBSRLConstants.SRL + ZDBSRLConstants.DATE_STRING + dbId, dateMinMaxVals, true);
	}

	private void updateMinMax(String table, HashMap<Long, Object[]> vals, boolean isDate) throws Exception
	{
		for(Map.Entry<Long, Object[]> entry : vals.entrySet())
		{
			Long colId = entry.getKey();
			Long objId = colIdObjIdMap.get(colId);
			Long tabId = objId == null ? null : ZDBCacheAPI.getConfig(objId, request).getTableId();
			Object min = entry.getValue()[0];
			Object max = entry.getValue()[1];
			if(isDate)
			{
				min = min == null ? null : ((Timestamp) min).toString();
				max = max == null ? null : ((Timestamp) max).toString();
			}
			SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBSRLDeleteMinMax", new Object[][]{{"TABNAME", table}, {"COLID", colId}}), new RptSQLAdapter(dbId));
			SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBSRLInsertMinMax", new Object[][]{{"TABNAME", table}, {"COLID", colId}, {"TABLEID", tabId}, {"MINVAL", min}, {"MAXVAL", max}}), new RptSQLAdapter(dbId));
		}
	}

	/** Records the outcome for one object: its data time, the table written, the rows and the time taken. */
	public void updateSRLAuditDetails(Long objId, boolean isError, Long objDataModTime, Long tableStartTime, String tableUsed, Integer enumCount) throws Exception
	{
		RptSQLAdapter adpt = new RptSQLAdapter(dbId);
		SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBSRLDeleteAudit", new Object[][]{{"OBJID", objId}}), adpt);
		SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBSRLInsertAudit", new Object[][]{{"OBJID", objId}, {"DBID", dbId}, {"ISERROR", isError}, {"OBJDATAMODTIME", objDataModTime}, {"STARTTIME", tableStartTime}, {"ENDTIME", System.currentTimeMillis()}, {"TABNAME", tableUsed}, {"ENUMCOUNT", enumCount}}), adpt);
	}

	/** Drops the adapter that a former columnar query left in the request, so the next one picks its own. */
	public void resetVWReqAdapterAttr(ZDBRequest req)
	{
		req.removeAttribute("RPTSQLADAPTER");
	}
}
