/*
 * Produces SRL data for each object in objIdColIdMap. For an object whose data is unchanged,
 * generateSRLData copies its rows from the original table into the temp table. For any other
 * object, it builds batched distinct-value queries from the subclass's getQuery and passes each
 * one to the subclass's fetchData, whose result handler (srlDataFetchHandler) appends one CSV line
 * per value to a temporary file; it also runs one min/max query over the measure columns through
 * fetchMeasureData. The file is then loaded with loadDataIntoSRLTable, and column metadata,
 * SRL-needed flags and audit details are written in a new transaction.
 */
package com.adventnet.zoho.db.srl;

import com.adventnet.client.util.EscapeUtil;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.SQLQueryContext;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.adventnet.zoho.db.sqltable.ZohoDBConversion;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.columnardb.ColDBQueryAPI;
import com.zoho.reports.columnardb.QueryDataFetcher;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.LoadBalancedMySQLAdapter;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ZDBSRLOptDataUpdationTask extends ZDBSRLDataUpdationTask {
  private static final Logger LOGGER = Logger.getLogger(ZDBSRLOptDataUpdationTask.class.getName());
  /**
   * Adapter returned by the subclass's getAdapter, set once in the constructor.
   */
  protected Adapter adpt;

  /**
   * Called from the constructor after the superclass constructor has run, so overrides can use
   * inherited fields but not fields of their own class, which are still unset at that point.
   */
  abstract Adapter getAdapter() throws Exception;

  public ZDBSRLOptDataUpdationTask(Long dbId, Long zuid, ZDBRequest request) throws Exception {
    super(dbId, zuid, request);
    this.adpt = getAdapter();
  }
  /**
   * Returns one select-list fragment for dimension column col. It must end with the column id as a
   * separate column, because srlDataFetchHandler reads (values, column id) pairs after the leading
   * table id. generateSRLData drops the fragment's last character before appending a from clause.
   */
  abstract String getQuery(String col, Integer counter, Long colId);

  /**
   * Runs the single-row min/max query built by generateSRLData under a load-balanced adapter
   * limited to maxTime. It fills two maps keyed by column id with {min, max} arrays, keeping
   * date-typed columns apart from the rest.
   */
  public void fetchMeasureData(Long objId, String query, final HashMap<Long, Object[]> dateMinMaxVals, final HashMap<Long, Object[]> minMaxVals) throws Exception{
    ColDBQueryAPI.getResultObject(new Object[]{query}, new QueryDataFetcher(dbId, objId, 8, request) {
      @Override
      public Object[] fetchData(Object[] args, Adapter adpt) throws Exception {
        SQLQueryAPI.executeQuery(query, new SQLQueryAPI.ResultSetHandler() {
          @Override
          public Object handleResult(ResultSet rs, Object context) throws Exception {
            ResultSetMetaData rsmd = rs.getMetaData();
            int count = rsmd.getColumnCount();
            boolean isMin = false;
            // An aggregate query without grouping returns one row, so only the first row is read.
            rs.next();
            for (int i = 1; i <= count; i++) {
              String colName = rsmd.getColumnName(i);
              if (colName.startsWith("MIN_")) {
                isMin = true;
              } else {
                isMin = false;
              }
              // MIN_ and MAX_ are both four characters long, so the remainder is the column id;
              // MAX_42 gives 42.
              Long colId = Long.parseLong(colName.substring(4, colName.length()));
              int sqlType = rsmd.getColumnType(i);
              if (sqlType == Types.TIME || sqlType == Types.TIMESTAMP || sqlType == Types.DATE || sqlType == Types.TIMESTAMP_WITH_TIMEZONE) {
                Timestamp val =  rs.getTimestamp(i);
                // The first alias seen for a column seeds both slots with its value; the second
                // overwrites slot 0 for MIN_ or slot 1 for MAX_. So MIN_42=3 followed by MAX_42=9
                // ends as {3, 9}.
                if (dateMinMaxVals.get(colId) == null) {
                  Object[] objArr = {val, val};
                  dateMinMaxVals.put(colId, objArr);
                } else {
                  if (isMin) {
                    dateMinMaxVals.get(colId)[0] = val;
                  } else {
                    dateMinMaxVals.get(colId)[1] = val;
                  }
                }
              } else {
                Object val =  rs.getObject(i);
                if (minMaxVals.get(colId) == null) {
                  Object[] objArr = {val, val};
                  minMaxVals.put(colId, objArr);
                } else {
                  if (isMin) {
                    minMaxVals.get(colId)[0] = val;
                  } else {
                    minMaxVals.get(colId)[1] = val;
                  }
                }
              }
            }
            return true;
          }
        }, null, adpt);
        // Results go into the caller's maps, so nothing is returned.
        return null;
      }
    }, new LoadBalancedMySQLAdapter(dbId, zuid, new ArrayList<Long>(Arrays.asList(objId)), true, I18NAPI.g(request, "Processing time exceeded the allowed time limit."), maxTime.intValue(), ZDBSRLDataUpdationTask.class.getName()), 0, maxTime.intValue());
  }

  abstract boolean fetchData(Long objid, String query, ArrayList<Long> colIdsWithData, BufferedWriter bw, ArrayList<Long> dimColIdsUsedInQuery, HashMap<Long, Object[]> dimColMeta, final Long tabId) throws Exception;

  @Override
  public Integer generateSRLData() throws Exception {
    // A global setting can switch the whole run off; the run then reports zero rows.
    if(Boolean.parseBoolean(ZDBGlobalSettings.get("srl.groupconcat.process.stop", "false"))) {
      return 0;
    }
    Integer enumRowCount = 0;
    try {
      Iterator it = objIdColIdMap.entrySet().iterator();
      // The user check is repeated before every object, so losing SRL permission stops the run
      // between objects.
      while (it.hasNext() && ZDBSRLUtil.isSRLAllowedForUser(zuid)) {
        HashMap.Entry pair = (HashMap.Entry) it.next();
        Long tableStartTime = System.currentTimeMillis();
        // Resets the expiry of the per-database process lock before each object, by default to
        // 3600 seconds, so the lock does not lapse during a long run.
        RedisAPI.expire(RedisConstants.GENERAL, "SRL_PROCESS_THREAD_LOCK_" + dbId, Integer.parseInt(ZDBGlobalSettings.get("zdb.srl.dbid.lock.time", "3600"))); //No I18N
        final Long objId = (Long) pair.getKey();
        boolean isError = false;
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
        final Long tabId = vc.getTableId();
        final Long objIdModTime = objIdDataModTime.get(objId);
        // When resuming into the same temp table, objects already written there are skipped, and
        // only their recorded enum counts are added.
        if (isAlreadyInProcessingState && objIdTempTableMap.containsKey(objId) && objIdTempTableMap.get(objId).equals(tableName)) {
          enumRowCount += objIdEnumCountMap.get(objId);
          continue;
        }
        // Data unchanged since the last SRL table was built is not recomputed. Its rows are copied
        // from the original table by table id, unless the SRL table updates itself, in which case
        // nothing is done for the object.
        if (objIdModTime <= lastSRLTabCreatedTime && tempTableNeeded) {
          if(!srlTableSelfUpdate) {
            String sql =SQLQueryAPI.getSQLString("ZDBSRLInsertIntoTempTableFromOriginal", new Object[][]{{"TEMPTABNAME", tableName}, {"ORIGTABNAME", origTableName}, {"TABLEID", tabId}});
            Integer objRowCount = 0;
            if (ZDBSRLUtil.isSRLAllowedForUser(zuid)) {
              objRowCount = SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(dbId).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
            }
            enumRowCount += objRowCount;
            final Integer enumCount = objRowCount;
            // Audit details, including the copied row count, are written in a separate
            // transaction.
            ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
              @Override
              public boolean executeCode(Object callBackData) throws Exception {
                updateSRLAuditDetails(objId, false, objIdModTime, tableStartTime, tempTable, enumCount);
                return true;
              }
            }, null);
          }
        } else {
          ArrayList<Long> dimColIdsUsedInQuery = new ArrayList<>();
          HashMap<Long, Object[]> dimColMeta = new HashMap<Long, Object[]>();
          // Temporary CSV of value rows for this object, named from dbId and the current time in
          // milliseconds; it is deleted after loading.
          String fileName = new StringBuilder().append(ZohoDBConversion.getFilePathToStoreInAppServer()).append(File.separator).append("SRL_").append("GRPCONCAT_").append(dbId).append("_").append(System.currentTimeMillis()).append(".csv").toString(); //No I18N
          FileWriter file = new FileWriter(fileName, true);
          BufferedWriter bw = new BufferedWriter(file);
          try {
            LOGGER.log(Level.INFO, "SRL generation started for objid {0}", new Object[]{objId});
            // This second switch is checked per object and ends the run with zero, discarding the
            // count gathered so far.
            if(Boolean.parseBoolean(ZDBGlobalSettings.get("srl.groupconcat.process.stop.between.objects", "false"))) {
              return 0;
            }
            final ArrayList<Long> colIdsWithData = new ArrayList<Long>();
            ArrayList<Long> colList = (ArrayList<Long>) pair.getValue();
            String tableNameFromObj = objIdTabNameMap.get(objId);
            SQLQueryContext qc = ZDBDataAPI.getSQLForView((String) vc.viewDet[0], vc, true, false, request, colList);
            // The loop below iterates these per-column SQL expressions, not colList directly.
            HashMap<Long, String> colIdDefnMap = qc.getColIdDefnMap();
            int counter = 0;
            StringBuilder sb = new StringBuilder();
            StringBuilder sbMea = new StringBuilder();
            sbMea.append("select");
            Iterator itCol = colIdDefnMap.entrySet().iterator();
            boolean queryHit = false;
            boolean isDimPresent = false;
            // Every distinct-value query starts with the table id as a literal first column, which
            // srlDataFetchHandler reads as column 1.
            sb.append(" select '" + tabId + "' ,");
            while (itCol.hasNext()) {
              boolean isDate = false;
              // queryHit is reset for each column, so after the loop it only tells whether the
              // last column closed a batch.
              queryHit = false;
              HashMap.Entry colEntry = (HashMap.Entry) itCol.next();
              Long colId = (Long) colEntry.getKey();
              Object[] viewColArr = vc.getViewColDetByColId(colId);
              // Index 6 of the view column details holds the type name. Date columns are collected
              // by year through YEAR(expr) and are left out of dimColIdsUsedInQuery.
              if (((String) viewColArr[6]).equals("DATE") || ((String) viewColArr[6]).equals("DATE_AS_DATE")) {
                isDate = true;
              }
              Integer colType = colIdColTypeMap.get(colId);
              String colDefn = (String) colEntry.getValue();

              if (isDate || colType.longValue() == ZDBSRLConstants.DIMENSION.longValue() || colType.longValue() == ZDBSRLConstants.BOTH.longValue()) {
                isDimPresent = true;
                counter++;
                String col = colDefn;
                if (isDate) {
                  col = " YEAR(" + colDefn + ") ";
                } else {
                  dimColIdsUsedInQuery.add(colId);
                }
                String query = getQuery(col, counter, colId);
                sb.append(query);
                // A batch holds at most zdb.srl.gc.max.col.count columns (default 10). The column
                // that reaches the limit closes the batch: the fragment's trailing space is
                // dropped, the from clause appended, the query run, and the builder restarted with
                // the table id prefix. With 23 dimension columns, queries of 10, 10 and 3 columns
                // run.
                if (counter < Integer.parseInt(ZDBGlobalSettings.get("zdb.srl.gc.max.col.count", "10"))) {
                  sb.append(" ,");
                } else {
                  queryHit = true;
                  sb.deleteCharAt(sb.length() - 1).append(" from " + tableNameFromObj);
                  isError |= fetchData(objId, sb.toString(), colIdsWithData, bw, dimColIdsUsedInQuery, dimColMeta, tabId);
                  sb = new StringBuilder();
                  sb.append(" select '" + tabId + "' ,");
                  counter = 0;
                  isDimPresent = false;
                }
              }
              // Measure columns, including those typed BOTH, each add a MIN_/MAX_ aliased pair to
              // one shared query. Dates are cast to datetime so that fetchMeasureData reads them
              // as timestamps.
              if (colType.longValue() == ZDBSRLConstants.MEASURE.longValue() || colType.longValue() == ZDBSRLConstants.BOTH.longValue()) {
                if (((String) viewColArr[6]).equals("DATE") || ((String) viewColArr[6]).equals("DATE_AS_DATE")) {
                  sbMea.append(" cast(min(" + colDefn + ") as datetime) AS 'MIN_" + colId + "' ,  cast(max(" + colDefn + ") as datetime) AS 'MAX_" + colId + "' ,");
                } else {
                  sbMea.append(" min(" + colDefn + ") AS 'MIN_" + colId + "' ,  max(" + colDefn + ") AS 'MAX_" + colId + "' ,");
                }
              }
            }
            HashMap<Long, Object[]> minMaxVals = new HashMap<>();
            HashMap<Long, Object[]> dateMinMaxVals = new HashMap<>();
            // A builder still holding only "select" means no measure column was found, so the
            // min/max query is skipped.
            if (!sbMea.toString().equals("select")) {
              // Drops the trailing comma left by the last pair.
              sbMea.deleteCharAt(sbMea.length() - 1).append(" from " + tableNameFromObj);
              Long.parseLong(ZDBGlobalSettings.get("srl.data.fetch.kill.time", "150"));
              try {
                fetchMeasureData(objId, sbMea.toString(), dateMinMaxVals, minMaxVals);
              } catch (Exception e) {
                // Error code 2013 is logged as a killed query. Any failure marks the object as in
                // error, which suppresses the flag and audit updates but not the min/max metadata.
                if (e instanceof ZDBSQLException && ((ZDBSQLException) e).getErrorCode() == 2013) {
                  LOGGER.log(Level.SEVERE, "SRL query killed for group concat flow - min max query::" + sbMea.toString() + " for OBJID:: " + objId+" due to the error::" , e);
                } else {
                  LOGGER.log(Level.SEVERE, "SRL not calulated for group concat flow - min max query::" + sbMea.toString() + " for OBJID:: " + objId+" due to the error::" , e);
                }
                isError = true;
              }
            }
            // Runs the last partial batch after removing the builder's trailing comma.
            // isDimPresent is false right after a full batch, so an exact multiple of the batch
            // size runs no empty query.
            if (!queryHit && isDimPresent && sb.length() > 0) {
              sb.deleteCharAt(sb.length() - 1).append(" from " + tableNameFromObj);
              isError |= fetchData(objId, sb.toString(), colIdsWithData, bw, dimColIdsUsedInQuery, dimColMeta, tabId);
              queryHit = false;
            }
            // All fetched values must be on disk before the file is loaded.
            bw.flush();
            Integer objRowCount = 0;
            // If the user lost SRL permission in the meantime, loading is skipped and the count
            // stays at zero.
            if (ZDBSRLUtil.isSRLAllowedForUser(zuid)) {
              objRowCount = loadDataIntoSRLTable(fileName, tabId);
              enumRowCount += objRowCount;
            }
            final boolean isErrorFinal = isError;
            final Integer enumCount = objRowCount;
            // Min/max metadata is saved even on error; the SRL-needed flags and the audit row are
            // written only when every query succeeded.
            ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
              @Override
              public boolean executeCode(Object callBackData) throws Exception {
                updateDateColMeta(dateMinMaxVals, dbId);
                updateMeasureColMeta(minMaxVals, dbId);
                if (!isErrorFinal) {
                  // When all columns are being checked, the columns that produced values are
                  // marked as needed for SRL.
                  if(checkAllColumns && !colIdsWithData.isEmpty()){
                    String sql = SQLQueryAPI.getSQLString("ZDBSRLUpdateIfSRLNeededFlag", new Object[][]{{"COLIDS", colIdsWithData.toArray()}, {"ISNEEDEDFORSRL", true}});
                    SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(dbId));
                  }
                  String sql = SQLQueryAPI.getSQLString("ZDBSRLUpdateSRLNeededFlagVW", new Object[][]{{"OBJID", objId}});
                  // When any column returned values, the view-level flag update is narrowed to
                  // those columns.
                  if(!colIdsWithData.isEmpty()){
                    sql = SQLQueryAPI.getSQLString("ZDBSRLUpdateSRLNeededFlagVWWithCols", new Object[][]{{"OBJID", objId}, {"COLIDS", colIdsWithData.toArray()}});
                  }
                  SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(dbId));
                  updateSRLAuditDetails(objId, isErrorFinal, objIdModTime, tableStartTime, tempTable, enumCount);
                }
                return true;
              }
            }, null);
          } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while loading data into the srl table GC flow for DBID::" + dbId + " in OBJID::" + objId, e);
            // A failure here is logged and does not stop the loop over later objects.
            isError = true;
          } finally {
            // A failure while closing is rethrown; the outer catch logs it and rethrows it, ending
            // the run.
            try {
              if (bw != null) {
                bw.close();
              }
              if (file != null) {
                file.close();
              }
            } catch (Exception e) {
              LOGGER.log(Level.SEVERE, "Exception while closing the file writer stream", e);
              throw e;
            }
          }
          //delete the temp file which stores the enum values
          (new File(fileName)).delete();
        }
        ZDBGeneralUtil.sleepFor(5);
      }
    }catch(Exception e){
      LOGGER.log(Level.SEVERE, "Exception while computing srl data for data GC flow for DBID::" + dbId, e);
      throw e;
    }
    // The total counts rows copied or loaded for each processed object, plus the recorded counts
    // of skipped ones.
    return enumRowCount;
  }

  @Override
  public Integer generateSamplesForNonEnumData() throws Exception{
    return 0;
  }

  /**
   * Returns a handler that writes distinct-value result rows as CSV lines to bw. It also records
   * in colIdsWithData each column that yielded values.
   */
  public SQLQueryAPI.ResultSetHandler srlDataFetchHandler(final ArrayList<Long> colIdsWithData, final BufferedWriter bw) throws Exception {
    SQLQueryAPI.ResultSetHandler handler = new SQLQueryAPI.ResultSetHandler() {
      @Override
      public Object handleResult(ResultSet rs, Object context) throws Exception {
        int count=0;

        ResultSetMetaData rsmd = rs.getMetaData();
        int colCount = rsmd.getColumnCount();
        while (rs.next()) {
          Long tableId = rs.getLong(1);
          // columns come in pairs: the concatenated values, then the column id
          for(int i = 2; i<=colCount; i++){
            String uniqueValsList = "";
            uniqueValsList = rs.getString(i);
            // This increment moves i to the paired column-id column, so the loop's own increment
            // lands on the next values column. With a table id plus two pairs, i takes 2, 3, 4, 5.
            i++;
            // A null list skips the column, so it is neither recorded nor written; the fragment
            // returns null when its limits are exceeded or when there is no value.
            if (uniqueValsList == null) {
              continue;
            }
            Long colId = rs.getLong(i);
            if(!colIdsWithData.contains(colId)){
              colIdsWithData.add(colId);
            }
            // Splits on the $$$ separator that the query fragment joins values with.
            String[] uniqueValsArr = uniqueValsList.split("\\$\\$\\$");
            int lastIndex = uniqueValsArr.length;
            for (int j = 0; j < lastIndex; j++) {
              String uniqueVal = uniqueValsArr[j];
              // Each value becomes one line: quoted escaped value, column id, table id and the
              // run's startTime, ended by CRLF.
              bw.append("\"" + EscapeUtil.escSplCharsAsSQL(uniqueVal) + "\"");
              bw.append(",");
              bw.append(colId.toString());
              bw.append(",");
              bw.append(tableId.toString());
              bw.append(",");
              bw.append(startTime.toString());
              bw.append("\r\n");
              // count is compared before it is incremented, so the first flush comes after 1002
              // lines and each later one after another 1002.
              if (count++ > 1000) {
                bw.flush();
                count = 0;
              }
            }
          }
        }
        return true;
      }
    };
    return handler;
  }
}
