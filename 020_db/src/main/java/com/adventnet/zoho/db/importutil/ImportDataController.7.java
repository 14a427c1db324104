package com.adventnet.zoho.db.importutil;
import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.swissqlapi.util.misc.CastingUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.framework.server.locking.DBLocking;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.importstate.ImportState;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.metadata.DDLSQLGenarator;
import com.adventnet.zoho.db.metadata.DesignViewController;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.metadata.ZRUserTableSeqIDGenerator;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.db.qa.MonitorSlowQueries;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.redis.RedisStats;
import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.sqltable.AppSerToDBSerSsh;
import com.adventnet.zoho.db.sqltable.QueryUpdaterUtil;
import com.adventnet.zoho.db.sqltable.ZDBQueryTableErrorCodes;
import com.adventnet.zoho.db.sqltable.ZohoDBConversion;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.payments.ZDBUserDBDetails;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeoRedisConstants;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.StageHistoryContext;
import com.zoho.reports.connector.salesforce.SFStageHistTransformation;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.DDLApi;
import com.zoho.reports.framework.query.NewTxnAndSqlLogBinDets;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.integ.RptSlaveAdapter;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ImportDataController extends TxnViewController implements WebConstants, JavaScriptConstants, SQLQueryColConstants, ZDBImportErrorCodes, ZDBImportConstants, ZDBReportAPIConstants, ZDBMetaDataConstants, ZDBCommonErrorCodes, ZDBSecurityConstants, ZDBPaymentErrorCodes, ZDBQueryTableErrorCodes, ZDBPricingConstants, ZDBIntegConstants, ConnectorConstants, ZRGeoRedisConstants {

  private static Logger logger = Logger.getLogger(ImportDataController.class.getName());

  public static ImportResult existImportCSVFile(ZDBRequest request, ImportConfig ic, Long dbId)
          throws Exception
  {
    boolean canCommit = false;
    long stTime = System.currentTimeMillis();
    String tempTableName = null;
    boolean isSlaveIp = false;
    String clusterIp = null;
    DBServerIpCred ipCred = null;
    Long objID = null;
    ArrayList<String> alterQueries = new ArrayList<String>();
    ArrayList<String> newColList = new ArrayList<String>();
    String[] zdbOrigTableName = new String[1];
    ImportResult ir = null;
    ImportState is = null;
    String tempIntermediateTablePgsql = null;
    boolean isNewImportImplmn = false;
    long csvRowCount = 0;
    boolean isNotMyImport = false;
    boolean isBatchImport = false;
    boolean isBatchImportFramework = false;
    boolean isAnyNewColsFound = false;
    int trnsTimeOut = getImportTransactionTimeOut();
    NewTxnAndSqlLogBinDets ttTxnSqlLogBin = null;
    ArrayList<Integer> invalidCols = new ArrayList();
    ArrayList<String> clientDispCols = new ArrayList();
    ArrayList<String> clientCols = new ArrayList();
    ArrayList<String> missingCols = new ArrayList();
    ArrayList<Long> subTypes = new ArrayList();
    LinkedHashMap<String, String> otherFormulaMap = new LinkedHashMap();
    LinkedHashMap<String, String> aggFormulaMap = new LinkedHashMap();
    LinkedHashMap<String, String> statFormulaMap = new LinkedHashMap();
    LinkedHashMap<String, String> dynamicFormulaMap = new LinkedHashMap();
    LinkedHashMap<Integer, String> sudoFormulaMap = new LinkedHashMap();
    boolean atleastOneMatched = false;
    ArrayList commonColList = new ArrayList();
    boolean havingAutoColInTempFile = false;
    String autoColName = null;
    String[] exColsSelected = null;
    int newColCount = 0;
    String fileType = getFileTypeFromReq(request);
    String tableNameForAlterQuery = null;
    boolean isErrorMessage = false;
    String importType = null;
    String startDateTime = DBLocking.getCurrentDateTimeAsString();
    boolean canUpdateCurDateColumn = ic.canUpdateCurDateColumn;
    Object[] uniqueCols = new Object[2];
    try {
      objID = getRequiredObjIdFromRequest(request);
      RequestLogUtil.addToAddtnlLogParams(request, "Extra Params ");
      Object[] impIdStr_Cor_Cc_isBatchImp = null;
      // A missing attribute counts as false.
      boolean isScheduledImport = request.getAttribute("ZDB_IS_SCHEDULED") != null ? ((Boolean)request.getAttribute("ZDB_IS_SCHEDULED")).booleanValue() : false;
      boolean isGAnalyticsImport = request.getAttribute("IS_GANALYTICS") != null ? ((Boolean)request.getAttribute("IS_GANALYTICS")).booleanValue() : false;

      // Batch, Google Analytics and batch-framework imports read their state from request
      // attributes; all others read it from parameters. The array holds the import id string,
      // canOverRide, canCommit and isBatchImport, in that order.
      if ((request.getAttribute("ZOHO_ISBATCHIMPORT") != null) || (isGAnalyticsImport) || (request.getAttribute("ISBATCHIMPORTFRAMEWORK") != null)) {
        impIdStr_Cor_Cc_isBatchImp = getImportStateAttr(request);
      } else {
        impIdStr_Cor_Cc_isBatchImp = getImportStateParams(request);
      }
      String impIdStr = (String)impIdStr_Cor_Cc_isBatchImp[0];
      boolean canOverRide = ((Boolean)impIdStr_Cor_Cc_isBatchImp[1]).booleanValue();
      canCommit = ((Boolean)impIdStr_Cor_Cc_isBatchImp[2]).booleanValue();
      isBatchImport = ((Boolean)impIdStr_Cor_Cc_isBatchImp[3]).booleanValue();
      isBatchImportFramework = (request.getAttribute("ISBATCHIMPORTFRAMEWORK") != null);
      importType = getImportTypeFromReq(request);

      if (request.getParam("ZOHO_IMPORT_TIMEZONE") != null) {
        ic.usrTZone = request.getParam("ZOHO_IMPORT_TIMEZONE");
      }
      RequestLogUtil.addToAddtnlLogParams(request, "UserTzone :" + ic.usrTZone);
      RequestLogUtil.addToAddtnlLogParams(request, "ImpIdStr :" + impIdStr);
      RequestLogUtil.addToAddtnlLogParams(request, " canOverRide :" + canOverRide);
      RequestLogUtil.addToAddtnlLogParams(request, " canCommit :" + canCommit);
      RequestLogUtil.addToAddtnlLogParams(request, " isBatchImport :" + isBatchImport);
      RequestLogUtil.addToAddtnlLogParams(request, " importType:" + importType);
      is = startImpOrBatchImp(request, impIdStr, objID, canOverRide);

      validateIfOperationAllowedCheck(objID, request, importType);
      boolean containsUserPKColumn;

      Object[] viewDet = ZDBDataAPI.getViewDetailsForGrid(objID);
      String seqGenTableName = (String)viewDet[0];
      Long tableID = (Long)viewDet[4];
      String tableName = (String)viewDet[0];
      // The current time in the name keeps repeated imports into the same table from reusing one
      // name.
      tempIntermediateTablePgsql = "tempIntermediate_" + tableName + "_" + System.currentTimeMillis();
      ZRUserTableSeqIDGenerator gen = ZDBMetaDataUtil.getZRUserTableUniqueIDGenerator(tableID);

      request.setAttribute("ZDBIMPORTSTATE", is);
      isNewImportImplmn = ZDBImportUtil.isNewImportImplmn(objID, importType, request, ic.isCRMInteg);
      boolean isStatementBasedLogging = false;
      ttTxnSqlLogBin = new NewTxnAndSqlLogBinDets(!isNewImportImplmn, trnsTimeOut, isStatementBasedLogging);
      boolean isZipImport = request.getAttribute("ISZIPIMPORT") != null ? ((Boolean)request.getAttribute("ISZIPIMPORT")).booleanValue() : false;
      ArrayList<Object[]> allDervColsList = ZDBDataAPI.getDervColsForTable(tableID);

      HashMap<String, String> dynamicColUserNameZName = new HashMap();
      for (int j = 0; j < allDervColsList.size(); j++) {
        dynamicColUserNameZName.put((String)allDervColsList.get(j)[5], (String)allDervColsList.get(j)[0]);
      }
      // In a zip import, file columns that match a derived column are marked -2. The
      // classification loop below then treats them as invalid and does not import them.
      if (isZipImport) {
        for (int k = 0; k < ic.fieldNames.size(); k++) {
          String userColName = (String)ic.fieldNames.get(k);
          if (dynamicColUserNameZName.containsKey(userColName)) {
            ic.dataTypes.set(k, -2L);
          }
        }
      }
      DataObject origTableDet = ZDBMetaDataFetchUtil.getCompleteDBObject(objID, request);
      uniqueCols = DesignViewController.getUniqueColsInTable(tableID, (WritableDataObject)origTableDet);
      containsUserPKColumn = uniqueCols[0] != null;

      if ((ZDBGeneralUtil.isPGBuild()) && (isZipImport)) {
        ic.fieldnullable = new ArrayList();
        for (int k = 0; k < ic.fieldNames.size(); k++) {
          String userColName = (String)ic.fieldNames.get(k);
          Criteria cr = new Criteria(new Column("ColumnDetails", "DISPLAY_NAME"), userColName, 0);
          Row colRow = origTableDet.getRow("ColumnDetails", cr);
          boolean isNull = ((Boolean)colRow.get("ISNULLABLE")).booleanValue();
          ic.fieldnullable.add(Boolean.valueOf(isNull));
        }
      }
      // Date-typed fields take the real type of the view column with the same display name, found
      // at index 17 of the column details.
      for (int k = 0; k < ic.dataTypes.size(); k++) {
        if ((ic.dataTypes.get(k).equals(ZDBUserDefinedTypeAPI.DATE)) || (ic.dataTypes.get(k).equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE))) {
          objID = getRequiredObjIdFromRequest(request);
          ViewConfig vc = ZDBCacheAPI.getConfig(objID, request);
          ArrayList colInfo = new ArrayList();
          colInfo = vc.viewCols;
          for (int m = 0; m < colInfo.size(); m++) {
            Object[] colDet = (Object[])colInfo.get(m);
            if (ic.fieldNames.get(k).equals(colDet[2])) {
              ic.dataTypes.set(k, ((Long)colDet[17]).longValue());
            }
          }
        }
      }

      if (uniqueCols[0] != null) {
        Criteria crPk = new Criteria(new Column("ColumnDetails", "COLUMN_NAME"), (String)uniqueCols[0], 0);
        Row colRow = origTableDet.getRow("ColumnDetails", crPk);
        ic.userPKColFieldName = ((String)colRow.get("DISPLAY_NAME"));
      }

      // When parsing fails, the result is returned as aborted with canCommit true. The finally
      // block then closes the batch and releases the lock.
      ir = parseAndWriteCSV(request, ic, gen, null, "T_" + tableID, false, isNewImportImplmn);

      if (ir.isError)
      {
        canCommit = true;
        ir.operation = "aborted";
        return ir;
      }

      ir.impIdStr = is.impIdStr;
      ir.isBatchImport = isBatchImport;
      // Only success and warning rows count as CSV rows; rows with errors are excluded.
      csvRowCount = ir.successRowCnt + ir.warnRowCnt;
      long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId, request);

      ir.childTableRowCount = ZDBUserDBDetails.getRowCountForChildTables(objID, request);
      ArrayList colInfo = getColumnInfo(objID, request);
      int colInfoSize = colInfo.size();
      String[] colDisplayNames = getDBColInfo(colInfo, 2);
      HashMap userColToZDBColMap = getUserColToZDBColMap(colInfo, 2, 1);
      ArrayList<String> formulaColList = ZDBDataAPI.getDervColsNameForTable(tableID, allDervColsList);
      ArrayList<String> dynamicFormulaColList = ZDBDataAPI.getDynamicDervColsNameForTable(objID, allDervColsList, request);
      boolean isNewImpImplForUpdateAdd = ZDBGlobalSettings.isNewImplmn(zuId, "new.import.impl.for.updateadd");
      String tempPrefix = isNewImportImplmn ? "temp_" : "tempIgnore_";

      // The new implementation uses one temp table per import, named temp_<impId>_<objId>, and
      // reuses it across batches. The old implementation adds the batch count to the name.
      // Example: impIdStr "abc", objId 42, batch 3 gives "tempIgnore_abc_42_3".
      tempTableName = tempPrefix + ir.impIdStr + "_" + is.objId;
      tempTableName = !isNewImportImplmn ? tempTableName + "_" + is.getCurrentBatchCount() : tempTableName;

      RequestLogUtil.addToAddtnlLogParams(request, " tempTableName: " + tempTableName);

      // The row limit is checked against the existing rows plus the child table rows before any
      // data is loaded.
      isNewRowAllowedCheck(request, dbId, zuId, importType, csvRowCount, ir.tableRowCountOld + ir.childTableRowCount, isNewImportImplmn, is, canCommit);

      String sqlStr = SQLQueryAPI.getSQLString("GetJSONNodeColumnMap", new Object[][] { { "OBJID", objID } });
      ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(sqlStr, null);
      Map nodeColIdMap = new HashMap();
      ArrayList colIdList = new ArrayList();
      logger.log(Level.INFO, "IC Fields :: " + ic.fieldNames.toString() + " Datatypes :: " + ic.dataTypes.toString() + " OBJ ID :: " + objID);
      for (int j = 0; j < result.size(); j++) {
        Object[] jsonNodeColMap = (Object[])result.get(j);
        Long colId = (Long)jsonNodeColMap[0];
        String jsonNodeString = (String)jsonNodeColMap[1];
        nodeColIdMap.put(jsonNodeString, colId);
      }
      boolean containAutoNumber = false;
      // Each file field is sorted into one of three groups. Type -2 fields are recorded as
      // invalid, with 1-based positions. Fields whose names are not found in the table become new
      // columns. Matched fields go to commonColList under their ZDB names.
      for (int i = 0; i < ic.fieldNames.size(); i++) {
        if (ic.dataTypes.get(i).longValue() == -2L)
        {
          invalidCols.add(Integer.valueOf(i + 1));
        }else{
          clientDispCols.add((String)ic.fieldNames.get(i));

          if (isZipImport) {
            String dispName = (String)ic.fieldNames.get(i);

            if (dynamicColUserNameZName.containsKey(dispName))
            {
              continue;
            }
          }

          if (!ZDBImportUtil.isFound(colDisplayNames, (String)ic.fieldNames.get(i), true))
          {
            Object[] arr = addNewColumnForImport(objID, i, request, ic, isNewImportImplmn, tempTableName, origTableDet, newColList, zdbOrigTableName, newColCount);
            // For JSON and XML files, any node-to-column mapping already stored for a new column's
            // node is collected here and deleted after the lock is taken.
            if (ImportConfig.isJSONFileType(request) || ImportConfig.isXMLFileType(request))
            {
              String jsonNodeString = (String)ic.allowedNodes.get(i);
              if (nodeColIdMap.containsKey(jsonNodeString))
              {
                colIdList.add(nodeColIdMap.get(jsonNodeString));
              }
            }
            alterQueries.add((String)arr[1]);
            newColCount++;
            // The DataObject returned by the first new-column call is kept only when none was
            // loaded before.
            origTableDet = origTableDet != null ? origTableDet : (DataObject)arr[0];
            tableNameForAlterQuery = (String)arr[2];
            subTypes.add(ic.dataTypes.get(i));
            if (isNewImportImplmn)
            {
              logger.log(Level.INFO, "new column found in the csv");
              isAnyNewColsFound = true;
            }
          }else{
            atleastOneMatched = true;
            if (ic.dataTypes.get(i) == ZDBUserDefinedTypeAPI.AUTO_NUMBER)
            {
              containAutoNumber = true;
              havingAutoColInTempFile = true;
              autoColName = (String)ic.fieldNames.get(i);
              logger.log(Level.INFO, "Having auto col ::" + havingAutoColInTempFile + " Name ::" + autoColName);
              RequestLogUtil.addToAddtnlLogParams(request, " Having auto col ::" + havingAutoColInTempFile + " Name ::" + autoColName);
            }
            String dbColName = (String)CastingUtil.getValueIgnoreCase(userColToZDBColMap, (String)ic.fieldNames.get(i));
            commonColList.add(dbColName);
          }
        }
      }
      // The lock is taken only after all ALTER statements are known, because they are passed into
      // the lock call.
      DBLocking.startDBLockingForImport(importType, alterQueries, isBatchImport, impIdStr, objID, request, canOverRide, startDateTime);
      if (!colIdList.isEmpty())
      {
        SQLQueryAPI.executeUpdate("DeleteFromJSONNodeColumnMap", new Object[][] { { "COLUMNIDLIST", colIdList } }, null);
      }

      // The import type sits in the loop condition, so this runs only for DELETEUPDATEADD. It
      // collects the ZDB names of table columns that are absent from the file, are not formula
      // columns and are nullable.
      for (int x = 0; (importType.equals("DELETEUPDATEADD")) && (x < colInfo.size()); x++)
      {
        Object[] curCol1 = (Object[])colInfo.get(x);
        String colName = curCol1[2].toString();
        boolean hasCol = false;
        boolean isNullable = true;
        if (!CastingUtil.ContainsIgnoreCase(clientDispCols, colName))
        {
          hasCol = CastingUtil.ContainsIgnoreCase(formulaColList, userColToZDBColMap.get(colName).toString());
          isNullable = ((Boolean)curCol1[5]).booleanValue();
          if ((!hasCol) && (isNullable))
            missingCols.add(userColToZDBColMap.get(colName).toString());
        }
      }
      // The table DataObject is reloaded before the CRM formats are applied. Type -2 fields are
      // skipped, and the change is persisted and flagged as a design change.
      if (ic.updateCRMFormat) {
        origTableDet = ZDBMetaDataFetchUtil.getCompleteDBObject(objID, request);
        for (int i = 0; i < ic.fieldNames.size(); i++)
        {
          if (ic.dataTypes.get(i).longValue() == -2L) {
            continue;
          }
          updateCRMFormatDetails(ic, i, origTableDet, request);
        }

        updateAggregateColFormat(objID, origTableDet);
        DataAccess.update(origTableDet);
        ZDBCacheAPI.setDesignModifiedExceptDDL(objID, request);
      }
      // If no file column matches the table, the import stops. DATABASE sources get their own
      // error code.
      if (!atleastOneMatched)
      {
        String addParams = generateAddParams(objID, colDisplayNames, ic.fieldNames);
        if ((fileType != null) && (fileType.equalsIgnoreCase("DATABASE"))) {
          throw new ZDBException(NO_COLS_MATCH_ONPREMISE_DB, null, null, addParams);
        }
        throw new ZDBException(NO_COLS_MATCH, null, null, addParams);
      }

      int thousandSepInx = ic.getSeparatorIndex(ZDBMetaDataConstants.THOUSAND_SEP_SYMBOL, ic.separators[0]);
      int decimalSepInx = ic.getSeparatorIndex(ZDBMetaDataConstants.DECIMAL_SEP_SYMBOL, ic.separators[1]);

      // The separator symbols are stored only when at least one of the two indexes is non-zero.
      if ((thousandSepInx != 0) || (decimalSepInx != 0))
      {
        SQLQueryAPI.executeUpdate("ZDBUpdateThousDecSeparator", new Object[][] { { "THOUSANDSEPSYMBOL", Integer.valueOf(thousandSepInx) }, { "DECIMALSEPSYMBOL", Integer.valueOf(decimalSepInx) }, { "VIEWID", objID } }, null, true);
      }
      String sql = "";
      // This is null when the new implementation runs any type other than DELETEUPDATEADD. It may
      // only be unboxed on paths where it was computed: the old-implementation branch and
      // DELETEUPDATEADD.
      Boolean isParentTable = (isNewImportImplmn) && (!importType.equals("DELETEUPDATEADD")) ? null : Boolean.valueOf(ZDBMetaDataUtil.isParentTable(objID, dbId));

      if (isNewImportImplmn) {
        if ((!ZDBGeneralUtil.isPGBuild()) && ((containsUserPKColumn) || ((containAutoNumber) && (ZDBGlobalSettings.get("autonumber.error.check", "true").equals("true")))))
        {
          autoNumColContain(objID, tableID, ipCred, request, ir.parsedFile, ttTxnSqlLogBin, autoColName, userColToZDBColMap, tempTableName, uniqueCols);
        }
        RequestLogUtil.addToAddtnlLogParams(request, "NEW_IMPORT_IMPLMN");
        if (origTableDet == null) {
          origTableDet = ZDBMetaDataFetchUtil.getCompleteDBObject(objID, request);
        }
        // A clone is used so that renaming it to the temp table for the CREATE statement leaves
        // origTableDet untouched.
        DataObject tempTableDet = (DataObject)origTableDet.clone();
        Row tblRow = tempTableDet.getFirstRow("TableDetails");
        tblRow.set(3, tempTableName);
        // Only the first batch, with id "start", creates the temp table in the new implementation.
        // Later batches load into the table that already exists.
        if (impIdStr.equals("start")){
          if ((ZDBGeneralUtil.isPGBuild()) && (containAutoNumber) && (ZDBGlobalSettings.get("autonumber.error.check", "true").equals("true")))
          {
            ArrayList baseColInfo = getDependentViewColInfo(objID, tableID, ipCred, request);
            String pkColName = ZDBMetaDataUtil.getPKColDetails(tableID)[1].toString();
            sql = "CREATE TABLE " + tempTableName + " (" + getColStringForImport(baseColInfo, pkColName, containsUserPKColumn ? (String) uniqueCols[0] : null, true) + " )";
            SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
          }else{
            sql = DDLSQLGenarator.getCreateStatement(tempTableDet, null, "InnoDB", false);
            SQLQueryAPI.executeUpdate(sql, (new RptSQLAdapter(objID)).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
            logger.log(Level.SEVERE, "Temp table{0} created successfully in truncateadd new implementation", tempTableName);
          }
        }

        if (importType.equals("DELETEUPDATEADD")) {
          exColsSelected = (String[])(String[])request.getAttribute("ZDBEXCOLLIST");
          if (exColsSelected == null) {
            exColsSelected = request.getParameterValues("ZOHO_MATCHING_COLUMNS");
          }
        }
      }else if ((importType.equals("UPDATEADD")) || (importType.equals("UPDATE")) || (importType.equals("DELETEUPDATEADD")))
      {
        exColsSelected = (String[])(String[])request.getAttribute("ZDBEXCOLLIST");
        if (exColsSelected == null) {
          exColsSelected = request.getParameterValues("ZOHO_MATCHING_COLUMNS");
        }
        // The slave is used only when the flag is on, matching columns exist, the table is not a
        // parent table and the type is not DELETEUPDATEADD. Any auto-number column in the file
        // must also be one of the matching columns.
        if ((isNewImpImplForUpdateAdd) && (exColsSelected != null) && (exColsSelected.length > 0) && (!isParentTable.booleanValue()) && (!importType.equals("DELETEUPDATEADD")))
        {
          List exColSelList = Arrays.asList(exColsSelected);
          if ((!havingAutoColInTempFile) || (exColSelList.contains(autoColName)))
          {
            if (ic.useSlave)
            {
              Object[] ipAndDbDetails = ZDBImportUtil.canUseSlave(objID, request);
              ipCred = (DBServerIpCred)ipAndDbDetails[0];
              isSlaveIp = ((Boolean)ipAndDbDetails[1]).booleanValue();
              clusterIp = (String)ipAndDbDetails[2];
            }
          }
        }
        logger.log(Level.INFO, "canUseSlave :: " + isSlaveIp);
        RequestLogUtil.addToAddtnlLogParams(request, "isNewImpImplForUpdateAdd :: " + isNewImpImplForUpdateAdd + " :: isSlaveIp :: " + isSlaveIp);
      }

      if (alterQueries.size() > 0)
      {
        RequestLogUtil.addToAddtnlLogParams(request, " isNewColsFound : true");
        // New columns are added to the real table immediately, except in the first batch of the
        // new implementation. The listener below drops them again if the surrounding transaction
        // does not commit.
        if ((!isNewImportImplmn) || (!"start".equals(impIdStr)))
        {
          ZDBMetaDataUtil.addNewColumns(alterQueries, tableNameForAlterQuery);
          // The anonymous listener can capture only effectively final locals, so the values are
          // copied into final variables first.
          final Long objIdFinal = objID;
          final ArrayList<String> newColListFinal = newColList;
          final String zdbOrigTableNameFinal = zdbOrigTableName[0];

          // drops the newly added columns again if the transaction is rolled back
          ZDBPackageAccessUtil.TransactionEndListener tel = new ZDBPackageAccessUtil.TransactionEndListener() {
            public void executeCode(boolean committed, Object callBackData) throws Exception {
              if (!committed) {
                dropTheColumnsOnError(objIdFinal, newColListFinal, zdbOrigTableNameFinal);
              }
            }
          };
          ZDBPackageAccessUtil.addTransactionEndListener(tel, null);
          logger.log(Level.SEVERE, "New columns created successfully");

          if (logGsheetSchNewCols(request)){
            request.setAttribute("ADDITIONALLOGPARAMS", "New Column(s) " + alterQueries.size() + " added in GSHEET Schedule/Refetch");
            RequestLogUtil.logException(request, new ZDBException(GSHEET_SCH_NEWCOL), true);
          }
        }
        ColDBAdminUtil.setAttributeIfVWUser(dbId, request);
        ZDBCacheAPI.setDesignModified(objID, request);
        // colInfo is reloaded after the schema change so that later steps see the added columns.
        // colInfoSize is refreshed with it.
        colInfo = getColumnInfo(objID, request);
        colInfoSize = colInfo.size();
      }
      String pkColName = ZDBMetaDataUtil.getPKColDetails(tableID)[1].toString();

      StringBuilder columnNamesForSelect = new StringBuilder();
      columnNamesForSelect.append(pkColName);
      fillClientColsList(clientDispCols, colInfo, clientCols, isNewImportImplmn, origTableDet, formulaColList, dynamicFormulaColList, columnNamesForSelect, ic.autoNumNullCheck, autoColName);

      ArrayList baseColInfo = getDependentViewColInfo(objID, tableID, ipCred, request);
      // The old implementation creates a fresh temp table for every batch. Postgres creates it on
      // the master. Elsewhere it goes on the slave when one was chosen, optionally with the MyISAM
      // engine.
      if (!isNewImportImplmn) {
        if (ZDBGeneralUtil.isPGBuild()) {
          sql = "CREATE TABLE " + tempTableName + " (" + getColStringForImport(baseColInfo, pkColName, containsUserPKColumn ? (String) uniqueCols[0] : null, true) + " )";
          SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
          logger.log(Level.INFO, "TempTable {0} successfully created in master", tempTableName);
        } else {
          String engineName = "";
          if(Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.import.temptable.engine.change","false"))){
            engineName = " ENGINE=MyISAM";
          }
          sql = "CREATE TABLE " + tempTableName + " (" + getColStringForImport(baseColInfo, pkColName, containsUserPKColumn ? (String) uniqueCols[0] : null, false) + " )"+engineName;
          if (isSlaveIp) {
            SQLQueryAPI.executeUpdateInNewTxn(sql, new RptSlaveAdapter(ipCred), ttTxnSqlLogBin);
            logger.log(Level.INFO, "TempTable {0} successfully created in slave {1} ", new Object[] { tempTableName, ipCred.ipAddr });
          } else {
            DDLApi.createTempTransactionTableInNewTxn(tempTableName, sql, new RptSQLAdapter(null), ttTxnSqlLogBin);
            logger.log(Level.INFO, "TempTable {0} successfully created in master", tempTableName);
          }
        }
      }
      // The primary key must sit at index 0 of clientCols. The loop that fills cols skips index 0,
      // and the load into the temp table relies on this column order.
      clientCols.add(0, pkColName);

      // These checks abort the import once another import has taken over its state. The generic
      // catch then skips closing the batch.
      is.throwExceptionIfItIsNotMyImport();

      if ((formulaColList != null) && (formulaColList.size() > 0))
      {
        ZDBDataAPI.getAllFormulaColMap(otherFormulaMap, aggFormulaMap, statFormulaMap, dynamicFormulaMap, sudoFormulaMap, allDervColsList, ZDBCacheAPI.getConfig(objID, request), request);
      }

      int tempTableRowCount = ZDBImportUtil.loadDataToDBInNewTxn(ir.parsedFile, tempTableName, 0, clientCols, false, isSlaveIp, ipCred, ttTxnSqlLogBin, true, otherFormulaMap, dynamicFormulaMap);

      // The duplicate and null check of the key column runs only for old-implementation imports on
      // non-Postgres builds. For an auto-number column, it reports whether the column is entirely
      // null.
      boolean fullNull = false;
      if ((!isNewImportImplmn) && ((!ZDBGeneralUtil.isPGBuild()) && ((uniqueCols[0] != null) || ((containAutoNumber) && (ZDBGlobalSettings.get("autonumber.error.check", "true").equals("true")))))) {
        if (containAutoNumber) {
          fullNull = uniqueColsDuplicateAndNullCheck((String)userColToZDBColMap.get(autoColName), tempTableName, true, isSlaveIp ? new RptSlaveAdapter(ipCred) : null);
        } else {
          uniqueColsDuplicateAndNullCheck((String) uniqueCols[0], tempTableName, true, isSlaveIp ? new RptSlaveAdapter(ipCred) : null, true);
        }
      }
      // The auto-number column is left out of the copy in two cases. On Postgres it is dropped
      // when the null check is requested. Elsewhere it is dropped for UPDATEADD when the column
      // was entirely null. Both cases also require the error-check setting.
      if ( ( (ZDBGeneralUtil.isPGBuild()) && (ic.autoNumNullCheck) ||  ( !ZDBGeneralUtil.isPGBuild()) && (("UPDATEADD".equalsIgnoreCase(importType)) && (fullNull))) && (ZDBGlobalSettings.get("autonumber.error.check", "true").equals("true"))   )
      {
        clientCols.remove(userColToZDBColMap.get(autoColName));
      }
      ir.newRowsCount = tempTableRowCount;

      logRowsAffected(csvRowCount, tempTableRowCount, ir, request, "", "");

      logger.log(Level.SEVERE, "Loading data to temp table {0} finished", tempTableName);

      final String exColsSelectedFinal = exColsSelected!=null? Arrays.toString(exColsSelected):"";
      final boolean addToPhyLkUpStats = (importType.equalsIgnoreCase("UPDATEADD")||importType.equalsIgnoreCase("DELETEUPDATEADD")||importType.equalsIgnoreCase("TRUNCATEADD"))&&ZDBMetaDataUtil.isParentTableFK(objID);
      // Physical lookup stats are best effort, and a failure is only logged. UPDATEADD and
      // DELETEUPDATEADD keys include the matching columns, e.g. "42_[Name, Email]".
      if(addToPhyLkUpStats){
        try{
          if(importType.equalsIgnoreCase("UPDATEADD")||importType.equalsIgnoreCase("DELETEUPDATEADD")){
            RedisStats.storePhysicalLookupStats(importType, objID.toString()+"_"+exColsSelectedFinal, zuId);
            logger.log(Level.INFO, "Physical lookup IMPORTTYPE,OBJID,MATCHINGCOLS::{0},{1},{2}", new Object[] {importType,objID,Arrays.toString(exColsSelected)});
          }else{
            RedisStats.storePhysicalLookupStats(importType, objID.toString(), zuId);
          }
        }catch(Exception e){
          logger.log(Level.INFO, "Exception while updating physical lookup redis stats", e);
        }
      }

      updateLookupColData(colInfo, colInfoSize, tempTableName, isSlaveIp, ipCred, is, request, ttTxnSqlLogBin);

      is.throwExceptionIfItIsNotMyImport();
      String zdbColList = "";
      if (!dynamicFormulaColList.isEmpty()) {
        zdbColList = getBaseColumnListAsString(baseColInfo, dynamicFormulaColList);
      } else {
        zdbColList = getBaseColumnListAsString(baseColInfo, autoColName, ic.autoNumNullCheck);
      }
      String[] matchCols = getDBcolNamesForDisNames(colInfo, exColsSelected);
      if (importType.equals("DELETEUPDATEADD"))
      {
        // For DELETEUPDATEADD, table columns missing from the file are appended to both the client
        // list and the select list. Both appends must happen before cols is built.
        clientCols.addAll(missingCols);
        for (String c : missingCols) {
          columnNamesForSelect.append("," + c);
        }
      }
      // cols holds clientCols without its first entry, the primary key added at index 0 below. It
      // is sized after the DELETEUPDATEADD missing columns have been appended, so those columns
      // are included. Example: clientCols [PK, a, b] gives cols [a, b].
      String[] cols = new String[clientCols.size() - 1];

      ArrayList<Object[]> invCols = getInvColsNotInTempTable(objID, baseColInfo, clientCols);
      ArrayList<String> invColsName = new ArrayList();
      for (int j = 0; j < invCols.size(); j++) {
        Object[] invColDetails = (Object[])invCols.get(j);
        invColsName.add((String)invColDetails[1]);
      }
      for (int i = 1; i < clientCols.size(); i++) {
        cols[(i - 1)] = ((String)clientCols.get(i));
      }
      String onClause = null;
      // Postgres joins by the real table names; the other builds use the aliases T1 and T2.
      if ( (ZDBGeneralUtil.isPGBuild()) ) {
        onClause = getSQLONstring(tempTableName, seqGenTableName, "=", matchCols, ic.matchNulls);
      } else {
        onClause = getSQLONstring("T1", "T2", "=", matchCols, ic.matchNulls);
      }
      if ("APPEND".equalsIgnoreCase(importType)) {
        logger.log(Level.SEVERE, "calling appenddata method for Object Id:{0}", objID);
        long affectedRows = appendData(tempTableName, seqGenTableName, clientCols, false, columnNamesForSelect.toString(), uniqueCols);
        logger.log(Level.SEVERE, "End of the appenddata method for Object Id:{0}, rowsCount : {1}", new Object[] { objID, Long.valueOf(affectedRows) });
      } else if ("TRUNCATEADD".equalsIgnoreCase(importType)) {
        if ( (ic.doStageHistory) && (ic.integService.equals(ConnectorService.SF.getService())) ) {
          SFStageHistTransformation sf = new SFStageHistTransformation(objID, request, tempTableName);
          int rowCount = sf.doStageTransformation();
          ir.newRowsCount -= rowCount;
        }
        ColDBAdminUtil.setAttributeIfVWUser(dbId, request);
        truncateAddData(objID, tempTableName, seqGenTableName, isNewImportImplmn, canCommit, isAnyNewColsFound,clientCols,origTableDet, request, is, ir, columnNamesForSelect.toString(), tempIntermediateTablePgsql, uniqueCols);
      } else if ("DELETEUPDATEADD".equalsIgnoreCase(importType)) {
        logger.log(Level.SEVERE, "starting of the Delete Update Add operation for the Object Id:{0}", objID);
        if ((exColsSelected == null) || (exColsSelected.length == 0))
        {
          throw new ZDBException(ZDBImportErrorCodes.MATCHING_COL_NOT_FOUND, new Object[] { importType }, null);
        }
        // For a parent table, existing keys are first copied into the temp rows, then the rows are
        // upserted, then table rows missing from the file are deleted. Example: 100 loaded, 60
        // updated and 5 deleted leave 35 new rows for the limit check.
        if (isParentTable.booleanValue()) {
          try {
            doIndexForTempTable(csvRowCount, ir.tableRowCountOld, matchCols, cols, tempTableName, ic, null, request, ttTxnSqlLogBin);
          }
          catch (Exception e) {
            logger.log(Level.SEVERE, "Index creation Exception in master : Stack Trace : ", e);
          }

          final Adapter extraRowDelAdapter = new RptSQLAdapter(ipCred, true, I18NAPI.g(request, "zrpt.javaerr.import.importconst.timeexceed"), MonitorSlowQueries.WRITE_MAXTIME.longValue(), "IMPORT_DeleteUpdateAddOperationInParent");

          // The primary key is put first so that the SET string also covers it.
          invColsName.add(0, pkColName);
          String[] invColsArr = new String[invColsName.size()];
          String setStr = getSQLSETstring("T1", "T2", (String[])invColsName.toArray(invColsArr));
          if (sudoFormulaMap.containsKey(ZDBCustomFormula.SUDO_CREATEDTIME)) {
            invColsArr = new String[1];
            invColsArr[0] = ((String)sudoFormulaMap.get(ZDBCustomFormula.SUDO_CREATEDTIME));
            setStr = setStr + "," + getSQLSETstring("T1", "T2", invColsArr);
          }
          int updatedRowsCount = updateTempTableInUpdateAdd(seqGenTableName, tempTableName, onClause, setStr, request, extraRowDelAdapter, ttTxnSqlLogBin);

          // Derived values are recomputed only when something besides the primary key was copied.
          if (invColsName.size() > 1)
          {
            ZDBDataAPI.updateDerivedColumnValues(tempTableName, otherFormulaMap, null, ttTxnSqlLogBin, dynamicFormulaMap);
          }
          logger.log(Level.SEVERE, "Derived columns updated in temp table -- DELETEUPDATEADD");
          String updateStr =null;
          // EXCLUDED is the Postgres ON CONFLICT pseudo-table holding the incoming row.
          if ( (ZDBGeneralUtil.isPGBuild())) {
            updateStr = getSQLUPDATEstring(seqGenTableName, "EXCLUDED", cols,missingCols);
          }else{
            updateStr = getSQLUPDATEstring(seqGenTableName, "T2", cols,missingCols);
          }
          updateExistTableInOldImplmn(seqGenTableName, tempTableName, updateStr, zdbColList, request, is, extraRowDelAdapter, columnNamesForSelect.toString(), clientCols, ttTxnSqlLogBin, false, uniqueCols);

          long deletedRows = deleteMissingRowsForDelUpdAdd(seqGenTableName, tempTableName, pkColName, extraRowDelAdapter);
          logger.log(Level.SEVERE, "Delete update add operation for a Parent table completed");
          ir.newRowsCount = (ir.newRowsCount - updatedRowsCount - deletedRows);
          ZDBPaymentAPI.isNewRowAllowed(zuId, ir.newRowsCount, true, dbId, request);
        }
        else {
          logger.log(Level.SEVERE, "Derived columns updated in temp table -- DELETEUPDATEADD else case");
          ColDBAdminUtil.setAttributeIfVWUser(dbId, request);

          truncateAddData(objID, tempTableName, seqGenTableName, isNewImportImplmn, canCommit, isAnyNewColsFound,clientCols, origTableDet, request, is, ir, columnNamesForSelect.toString(), tempIntermediateTablePgsql, uniqueCols);
        }
      } else if (("UPDATEADD".equalsIgnoreCase(importType)) || ("UPDATE".equalsIgnoreCase(importType))) {
        logger.log(Level.SEVERE, "starting of the Update Add operation for the Object Id:{0}", objID);
        // UPDATEADD without matching columns is a plain append, checked against the row limit
        // first.
        if ((exColsSelected == null) || (exColsSelected.length == 0))
        {
          ZDBPaymentAPI.isNewRowAllowed(zuId, ir.newRowsCount, true, dbId, request);
          long affectedRows = appendData(tempTableName, seqGenTableName, clientCols, false, uniqueCols);
          logger.log(Level.SEVERE, "End of the appenddata method for Object Id:{0} in UpdateAdd no matching cols Module, rowsCount : {1}", new Object[] { objID, Long.valueOf(affectedRows) });
        }
        else
        {
          // The setting enables duplicate removal for everyone with "*" or for listed users
          // delimited by "#". Example: "#12#34#" enables users 12 and 34.
          String duplicateRemovalEnabledZuids = ZDBGlobalSettings.get("zr.enable.import.removeduplicates");
          Boolean eliminateDuplicates = Boolean.valueOf(false);
          if ( (duplicateRemovalEnabledZuids != null) && ( (duplicateRemovalEnabledZuids.indexOf("*") != -1) || (duplicateRemovalEnabledZuids.indexOf("#" + zuId + "#") != -1)) ) {
            eliminateDuplicates = Boolean.valueOf(true);
          }
          // UPDATE alone first deletes extra rows. On Postgres it needs an aliased ON clause here,
          // because the shared one uses table names.
          if("UPDATE".equals(importType)){
            final Adapter extraRowDelAdapter = isSlaveIp ? new RptSlaveAdapter(ipCred, true, I18NAPI.g(request, "zrpt.javaerr.import.importconst.timeexceed"), MonitorSlowQueries.WRITE_MAXTIME.longValue(), "IMPORT_UpdateOnly") :new RptSQLAdapter(ipCred, true, I18NAPI.g(request, "zrpt.javaerr.import.importconst.timeexceed"), MonitorSlowQueries.WRITE_MAXTIME.longValue(), "IMPORT_UpdateOnly");
            if ( (ZDBGeneralUtil.isPGBuild()) ) {
              deleteMissingExtraRows(seqGenTableName, tempTableName, pkColName, getSQLONstring("T1", "T2", "=", matchCols, ic.matchNulls), extraRowDelAdapter, ttTxnSqlLogBin);
            } else {
              deleteMissingExtraRows(seqGenTableName, tempTableName, pkColName, onClause, extraRowDelAdapter, ttTxnSqlLogBin);
            }
          }
          ArrayList<String> createdDateInvCols = ZDBDataAPI.getCreatedDateInvCols(tableID, allDervColsList);
          Boolean newImplforUpdateAdd = Boolean.parseBoolean(ZDBUserProps.getUserProp("UPDATEADD_NEW_FLOW", request, Long.valueOf(zuId), ZDBGlobalSettings.get("zr.enable.import.updateadd.newImplementation", "true")));
          // The old path runs on Postgres, for parent tables, or on the master when the new
          // update-add flow is disabled.
          if ( ((!isSlaveIp) && (!newImplforUpdateAdd)) || (ZDBGeneralUtil.isPGBuild()) || (isParentTable.booleanValue()) )
          {
            logger.log(Level.SEVERE, "Using old implementation Object Id {0}", objID);
            final Adapter extraRowDelAdapter = new RptSQLAdapter(null, true, I18NAPI.g(request, "zrpt.javaerr.import.importconst.timeexceed"), MonitorSlowQueries.WRITE_MAXTIME.longValue(), "IMPORT_UpdateAdd");

            invColsName.add(0, pkColName);
            String[] invColsArr = new String[invColsName.size()];
            invColsName.toArray(invColsArr);
            String setStr = null;
            if ( (ZDBGeneralUtil.isPGBuild()) ) {
              setStr = getSQLSETstring(tempTableName, seqGenTableName, invColsArr);
            } else {
              setStr = getSQLSETstring("T1", "T2", invColsArr);
            }
            if (sudoFormulaMap.containsKey(ZDBCustomFormula.SUDO_CREATEDTIME)) {
              invColsArr = new String[1];
              invColsArr[0] = ((String)sudoFormulaMap.get(ZDBCustomFormula.SUDO_CREATEDTIME));
              setStr = setStr + "," + getSQLSETstring("T1", "T2", invColsArr);
            }
            // Index creation is optional, and failures are only logged. A missing timeout setting
            // makes parseLong throw, which skips both indexes.
            try {
              Long indexTimeout = Long.parseLong(ZDBGlobalSettings.get("slow.query.index.kill.time"));
              doIndexForTempTable(csvRowCount, ir.tableRowCountOld, matchCols, cols, tempTableName, ic, null, request, ttTxnSqlLogBin);
              RequestLogUtil.addToAddtnlLogParams(request, " TEMP_TABLE_OLD_IMPL__INDEX_CREATED");
              doIndexForOriginalTable(csvRowCount, ir.tableRowCountOld, matchCols, cols, seqGenTableName, ic, new RptSQLAdapter(tableID, true, "UPDATEADD-INDEX CREATION IN ORIGINAL TABLE - OLD FLOW", indexTimeout.longValue(), "CREATE_INDEX").txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING), request);
              RequestLogUtil.addToAddtnlLogParams(request, " ORIGINAL_TABLE_OLD_IMPL__INDEX_CREATED");
            }
            catch (Exception e) {
              logger.log(Level.SEVERE, "Index creation Exception in old implementation : Stack Trace : ", e);
            }

            int updatedRowCount = updateTempTableInUpdateAdd(seqGenTableName, tempTableName, onClause, setStr, request, extraRowDelAdapter, ttTxnSqlLogBin);
            if ( (ic.doStageHistory) && (ic.integService.equals(ConnectorService.SF.getService())) ) {
              SFStageHistTransformation sf = new SFStageHistTransformation(objID, request, tempTableName);
              int rowCount = sf.doStageTransformation();
              ir.newRowsCount -= rowCount;
            }
            // Rows that matched existing rows are not new, so they are subtracted before the limit
            // check.
            ir.newRowsCount -= updatedRowCount;
            ZDBPaymentAPI.isNewRowAllowed(zuId, ir.newRowsCount, true, dbId, request);
            if (invColsName.size() > 1)
            {
              ZDBDataAPI.updateDerivedColumnValues(tempTableName, otherFormulaMap, null, ttTxnSqlLogBin, dynamicFormulaMap);

              logger.log(Level.SEVERE, "Derived columns updated in temp table -- UPDATEADD");
            }
            String updateStr =null;
            if ( (ZDBGeneralUtil.isPGBuild()) ) {
              updateStr = getSQLUPDATEstring(seqGenTableName, "EXCLUDED", cols);
            }else{
              updateStr = getSQLUPDATEstring(seqGenTableName, "T2", cols);
            }
            updateExistTableInOldImplmn(seqGenTableName, tempTableName, updateStr, zdbColList, request, is, extraRowDelAdapter, columnNamesForSelect.toString(), clientCols, ttTxnSqlLogBin, eliminateDuplicates, uniqueCols);
            logger.log(Level.SEVERE, "ending of the Update Add operation for the Object Id:{0}", objID);
          }
          else
          {
            Long timeout = Long.valueOf(ZDBGeneralUtil.getValueInKeyValuePair(Long.valueOf(zuId), "zdb.import.updateadd.query.timeout", ":"));
            // A timeout of -1 means the standard write limit is used.
            timeout = timeout.longValue() == -1L ? MonitorSlowQueries.WRITE_MAXTIME : timeout;
            Adapter adapter = isSlaveIp ? new RptSlaveAdapter(ipCred, true, I18NAPI.g(request, "zrpt.javaerr.import.importconst.timeexceed"), timeout.longValue(), "IMPORT_UpdateAdd") : new RptSQLAdapter(tableID, true, I18NAPI.g(request, "zrpt.javaerr.import.importconst.timeexceed"), timeout.longValue(), "IMPORT_UpdateAdd");

            logger.log(Level.SEVERE, "Using Slave for update add operation Object ID : {0} ::" + isSlaveIp, objID);

            List matColsList = Arrays.asList(matchCols);
            logger.log(Level.INFO, "matched Columns " + matColsList.toString());
            String[] allColStr = zdbColList.split(",");
            logger.log(Level.INFO, "new Columns " + newColList.toString());
            logger.log(Level.INFO, "common Columns in both the tables ::" + commonColList.toString());
            logger.log(Level.INFO, "all columns str in Original table: zdbColList " + zdbColList);
            try {
              Long indexTimeout = Long.parseLong(ZDBGlobalSettings.get("slow.query.index.kill.time"));
              doIndexForOriginalTable(csvRowCount, ir.tableRowCountOld, matchCols, cols, seqGenTableName, ic, new RptSQLAdapter(tableID, true, "UPDATEADD-INDEX CREATION NEW IMPL", indexTimeout.longValue(), "CREATE_INDEX").txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING), request);

              RequestLogUtil.addToAddtnlLogParams(request, " ORIGINAL_TABLE_NEW_IMPL_INDEX_CREATED");
            }
            catch (Exception e) {
              RequestLogUtil.addToAddtnlLogParams(request, "ORIGINAL_TABLE_NEW_IMPL_INDEX_CREATION_FAILED" + e);
              logger.log(Level.SEVERE, "Index creation Exception in new Impl : Stack Trace : ", e);
            }
            if ((invCols != null) && (invCols.size() > 0)) {
              String[] invColsArr = new String[invColsName.size()];
              String setStr = getSQLSETstring("T1", "T2", (String[])invColsName.toArray(invColsArr));
              updateTempTableInUpdateAdd(seqGenTableName, tempTableName, onClause, setStr, request, adapter, ttTxnSqlLogBin);
              ZDBDataAPI.updateDerivedColumnValues(tempTableName, otherFormulaMap, ipCred, ttTxnSqlLogBin, dynamicFormulaMap);
              logger.log(Level.SEVERE, "Update add import type - Derived column updated in temp table");
            }

            String selColStr = getSelColStr("T1", "T2", newColList, commonColList, allColStr, formulaColList, dynamicFormulaColList, createdDateInvCols);
            String fileName = ZohoDBConversion.FILE_DIR_FOR_QRYTABLE + File.separator + "ExistImport_UpdateAdd_" + objID + "_" + System.currentTimeMillis() + ".tsv";
            // Overriding is blocked before data is written out to the file and loaded back.
            is.updateCanOverRideToNotAllowed();

            int newRowsAdded = 0;
            if ( (ic.doStageHistory) && (ic.integService.equals(ConnectorService.SF.getService())) ) {
              SFStageHistTransformation sf = new SFStageHistTransformation(objID, request, tempTableName);
              int rowCount = sf.doStageTransformation();
              ir.newRowsCount -= rowCount;
              logger.log(Level.INFO, "New records count in SF::" + ir.newRowsCount);
            }
            try {
              newRowsAdded = selectDataIntoOutFile(seqGenTableName, tempTableName, selColStr, onClause, fileName, request, adapter, columnNamesForSelect.toString(), clientCols, matchCols, ttTxnSqlLogBin, eliminateDuplicates, uniqueCols);
            } catch (SQLException se) {
              // Error code 1053 or 0 with SQLState 08S01 is a lost connection. Only then is the
              // partial file removed before rethrowing.
              if ( ( (se.getErrorCode() == 1053) || (se.getErrorCode() == 0)) && ("08S01".equals(se.getSQLState())) )
              {
                if (isSlaveIp)
                  logger.log(Level.INFO, AppSerToDBSerSsh.deleteFile(fileName, ipCred.ipAddr, MonitorSlowQueries.WRITE_MAXTIME));
                else {
                  QueryUpdaterUtil.delTempFileForQtOLDImpl(zuId, fileName, MonitorSlowQueries.WRITE_MAXTIME);
                }
              }
              throw se;
            }
            logger.log(Level.INFO, "New records count ::" + newRowsAdded);
            // Here the new-row count is replaced by what the select wrote, not reduced by the
            // updated rows.
            ir.newRowsCount = newRowsAdded;
            try {
              ZDBPaymentAPI.isNewRowAllowed(zuId, ir.newRowsCount, true, dbId, request);
            }
            catch (Exception e) {
              if (isSlaveIp)
                logger.log(Level.INFO, AppSerToDBSerSsh.deleteFile(fileName, ipCred.ipAddr, MonitorSlowQueries.WRITE_MAXTIME));
              else {
                QueryUpdaterUtil.delTempFileForQtOLDImpl(zuId, fileName, MonitorSlowQueries.WRITE_MAXTIME);
              }
              throw e;
            }
            // The file is loaded with REPLACE. The master copy is always deleted afterwards, while
            // the slave copy is deleted only on failure.
            try {
              if (isSlaveIp) {
                AppSerToDBSerSsh.executeUploadScript(ipCred, clusterIp, fileName, seqGenTableName, zdbColList, "REPLACE", "IMPORT", true, MonitorSlowQueries.WRITE_MAXTIME, I18NAPI.g(request, "zrpt.javaerr.import.importconst.timeexceed"));
                logger.log(Level.SEVERE, "loading the data from slave to master table finished Object ID {0}", objID);
              } else {
                updateOriginalTableInUpdateAdd(seqGenTableName, fileName, "REPLACE", zdbColList, adapter);
                logger.log(Level.SEVERE, "loading the data master table finished Object ID {0}", objID);
              }
            }
            catch (Throwable th) {
              if (isSlaveIp) {
                logger.log(Level.SEVERE, AppSerToDBSerSsh.deleteFile(fileName, ipCred.ipAddr, MonitorSlowQueries.WRITE_MAXTIME), th);
              }
              throw th;
            }
            finally {
              if (!isSlaveIp)
                QueryUpdaterUtil.delTempFileForQtOLDImpl(zuId, fileName, MonitorSlowQueries.WRITE_MAXTIME);
            }
            if ((invCols != null) && (invCols.size() > 0)) {
              String updateInvColsSql = ZDBDataAPI.updateSqlForInvCols(invCols, statFormulaMap, aggFormulaMap, seqGenTableName, dynamicFormulaMap, true);
              if (updateInvColsSql != null) {
                logger.log(Level.INFO, "Update formula columns in original table:: {0}", updateInvColsSql);

                // Original-table formula columns are updated only when the user property or
                // setting allows it, and never for CRM integration imports.
                if ((Boolean.parseBoolean(ZDBUserProps.getUserProp("UPDATE_FORMULACOLIN_UPDATEADD", request, Long.valueOf(zuId), ZDBGlobalSettings.get("zr.import.update.original.formula.inupdtaeadd", "true")))) && (!ic.isCRMInteg))
                {
                  SQLQueryAPI.executeUpdate(updateInvColsSql, null);
                  logger.log(Level.INFO, "Updating original table formula col finished");
                }
              }
            }
          }
        }
        logger.log(Level.SEVERE, "ending of the Update Add operation for the Object Id:{0}", objID);
      }

      if ((ZDBGeneralUtil.isPGBuild()) )
      {
        ZDBMetaDataAPI.updatePostgresSequenceLastValue(origTableDet, tableName, objID);
      }
      if (ic.doStageHistory) {
        StageHistoryContext context = new StageHistoryContext(objID, request, tempTableName, ic.integService);
        context.runStageHistory();
      }

      ir.tableName = request.getParameter("TABLENAME");

      ir.importType = importType;
      ir.operation = I18NAPI.getValForRequest(request, "zrpt.importutil.import_rpt.updated");
      ir.objId = objID;
      ir.dbId = dbId;
      ir.dbName = ((String)viewDet[20]);

      // Formula refresh and query-table invalidation run for old-implementation imports, or for
      // new-implementation batches that commit or add columns. canUpdateCurDateColumn must also be
      // set.
      if ( ( (!isNewImportImplmn) || (canCommit) || (isAnyNewColsFound) ) && (canUpdateCurDateColumn) ) {
        if (!isNewImportImplmn) {
          ArrayList<Object[]> currentDateInvCols = ZDBDataAPI.getCurrentDateInvCols(tableID, allDervColsList);
          if (currentDateInvCols.size() > 0) {
            String updateCtDateSql = ZDBDataAPI.updateSqlForInvCols(currentDateInvCols, statFormulaMap, aggFormulaMap, seqGenTableName, dynamicFormulaMap, false);
            if (updateCtDateSql != null) {
              int rowsProcessed = SQLQueryAPI.executeUpdate(updateCtDateSql, null);
              // The number of rows processed is stored as the score for this object id.
              RedisAPI.zadd(RedisConstants.GENERAL, "CURRENT_DATE_INVOLVED_OBJIDS", objID + "", rowsProcessed);
              logger.log(Level.SEVERE, "updating of currentdate involved formula columns finished for the Object ID:{0} Rows Processed :{1} ", new Object[] { objID, Integer.valueOf(rowsProcessed) });
              logger.log(Level.SEVERE, "updating of currentdate involved formula columns done in user ZUID :{0}", zuId);
              logger.log(Level.SEVERE, "updating of currentdate involved formula columns done. DBID : {0}", dbId);
              logger.log(Level.SEVERE, "updating of currentdate involved formula columns done. TIME : {0}",System.currentTimeMillis());
              String param = "IMPORT_CURDATEINVOLVED:$$:" + zuId + ":" + dbId +":"+objID+":"+rowsProcessed+":$$:";
              RequestLogUtil.addToAddtnlLogParams(request,param);
            }
          }
        }
        ZDBDataAPI.updateStatDerivedColumnValues(seqGenTableName, statFormulaMap);

        ZDBDataAPI.updateAggDerivedColumnValues(seqGenTableName, aggFormulaMap);
        if (ZDBUtil.IS_ONPREMISE_BUILD) {
          // getCreatetime is the same map object as otherFormulaMap, not a copy, so removeIf
          // strips every non-now() formula from otherFormulaMap itself. Nothing below reads
          // otherFormulaMap again; any later use would see only the now() entries.
          if( otherFormulaMap.containsValue("now()")) {
            LinkedHashMap<String, String> getCreatetime = otherFormulaMap;
            getCreatetime.entrySet().removeIf(entries -> !entries.getValue().equals("now()"));
            ZDBDataAPI.updateDerivedColumnValues(seqGenTableName, getCreatetime, ipCred);
          }
        }
        logger.log(Level.SEVERE, "updating of formula columns finished for the Object ID:{0}", objID);

        ZDBDataAPI.setQueryTableAsNeedsRefresh(null, objID, request, (Long)viewDet[6]);

        logger.log(Level.SEVERE, " passed through the method setQueryTableAsNeedsRefresh for the import of Object ID:{0}", objID);
      }

      is.throwExceptionIfItIsNotMyImport();
      logger.log(Level.INFO, "Time Taken for the whole operation :: " + (System.currentTimeMillis() - stTime));
      if ( ir != null )
      {
        Object[] newColInfo = new Object[2];
        newColInfo[0] = newColList;
        newColInfo[1] = zdbOrigTableName[0];
        ir.newColInfo = newColInfo;
      }
      if ( sudoFormulaMap.get(ZDBCustomFormula.SUDO_TABLMODIFIEDTIME) != null ) {
        ViewConfig vc = ZDBCacheAPI.getConfig(objID, request);
        ZDBCustomFormula.updateTableModifiedTimeColumn(sudoFormulaMap.get(ZDBCustomFormula.SUDO_TABLMODIFIEDTIME), vc);
      }
      return ir;
    } catch (SQLException e) {
      isErrorMessage = true;
      int errType = errorInWhatKindOfCol(e, uniqueCols);
      // The SQLState values are standard classes. 23502 is a not-null violation and is mapped only
      // on Postgres. 23505 is a unique violation and is mapped on every build. 22003 is a numeric
      // value out of range and is mapped only on Postgres. errType 1 points at the user
      // primary-key column; any other value is reported as the auto-number or generic case.
      if (ZDBGeneralUtil.isPGBuild() && "23502".equals(e.getSQLState())) {
        switch (errType) {
          case 1:
            throw new ZDBException(ZDBMetaDataErrorCodes.NOT_NULL_CONSTRAINT_VIOLATION_USER_PK_COLUMN, new Object[]{""}, e);
          case 2:
            throw new ZDBException(ZDBMetaDataErrorCodes.POSTGRES_NOT_NULL_CONSTRAINT_VIOLATION, new Object[]{""}, e);
          default:
            throw new ZDBException(ZDBMetaDataErrorCodes.POSTGRES_NOT_NULL_CONSTRAINT_VIOLATION, new Object[]{""}, e);
        }
      } else if ("23505".equals(e.getSQLState())) {
        switch (errType) {
          case 1:
            throw new ZDBException(ZDBMetaDataErrorCodes.DUPLICATE_ENTRY_FOR_USER_PK_COLUMN, new Object[]{""}, e);
          case 2:
            throw new ZDBException(ZDBMetaDataErrorCodes.DUPLICATE_ENTRY_FOR_AUTO_NUMBER_COLUMN, new Object[]{""}, e);
          default:
            throw new ZDBException(ZDBMetaDataErrorCodes.DUPLICATE_ENTRY_FOR_AUTO_NUMBER_COLUMN, new Object[]{""}, e);
        }
      } else if ( (ZDBGeneralUtil.isPGBuild()) && ("22003".equals(e.getSQLState()))) {
        throw new ZDBException(ZDBMetaDataErrorCodes.POSTGRES_BIGINT_OUT_OF_RANGE, new Object[]{""}, e);
      } else {
        throw e;
      }
    } catch (Exception ex) {
      isErrorMessage = true;
      logger.log(Level.SEVERE, "Stack Trace : ", ex);
      isNotMyImport = ImportState.isItZDBImportStateRelatedException(ex);
      canCommit = true;
      if (isBatchImportFramework) {
        if ((ir != null) && (!ir.isError) && (ir.swapCompleted) && (!ir.userResourceUpdated)) {
          logger.log(Level.INFO, "Import failed after swap completed so splecial handling for updating row count");
          ir.unknownExceptionInExistImport = ex;
          return ir;
        }
      }
      throw ex;
    } finally {
      // The slave temp table is always dropped; a failure here is only logged.
      if (isSlaveIp) {
        try {
          String dropTabSql = SQLQueryAPI.getSQLString("ZDBDropUserTable", new Object[][] { { "TABLE_NAME", tempTableName } });
          SQLQueryAPI.executeUpdateInNewTxn(dropTabSql, new RptSlaveAdapter(ipCred), ttTxnSqlLogBin);
        } catch (Exception ex) {
          logger.log(Level.SEVERE, "Stack Trace : ", ex);
        }
      }
      // The batch is not closed when the failure says this import state belongs to another import.
      // When no result exists, updatedRows falls back to the CSV row count and the column counts
      // fall back to 0.
      if (is != null) {
        if (!isNotMyImport) {
          long updatedRows = ir != null ? ir.newRowsCount : csvRowCount;

          long curBatchTotCols = ir != null ? ir.totCols : 0L;
          long curBatchSuccCols = ir != null ? ir.totCols - ir.skipColCnt : 0L;
          long curBatchTotSucAndWarnRows = ir != null ? ir.totalRowCnt : 0L;

          is.batchFinished(updatedRows, canCommit, curBatchTotCols, curBatchSuccCols, curBatchTotSucAndWarnRows);
          if (Boolean.parseBoolean(ZDBGlobalSettings.get("zr.enable.import.rowcount.logs", "false"))) {
            logger.log(Level.INFO, "ImportState at the end of each batch {0}:", is.toString());
            RequestLogUtil.addToAddtnlLogParams(request, is.toString());
          }
        }
        // In the new implementation, the temp tables are dropped only on a committing batch or
        // when new columns were found. Otherwise they are kept for the next batch of the same
        // import.
        if ((isNewImportImplmn) && ((canCommit) || (isAnyNewColsFound)))
        {
          if (ir != null) {
            ir.noOfRowsImpForNewTrunctAddImplmn = (int)is.totalRows;
            ir.noOfSucAndWarnRowsForNewTruncAddImplmn = (int)is.totalSuccAndWarnRows;
            ir.noOfcolsForNewTruncAddImplmn = (int)is.totalCols;
            ir.noOfSucColsForNewTruncAddImplmn = (int)is.succCols;
          }
          if (tempTableName != null) {
            DDLApi.executeDDLUpdate("drop table  IF EXISTS " + tempTableName, new RptSQLAdapter(objID).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
          }
          if (tempIntermediateTablePgsql != null) {
            DDLApi.executeDDLUpdate("drop table  IF EXISTS " + tempIntermediateTablePgsql, new RptSQLAdapter(objID).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
          }
        }
        else if (  (ZDBGeneralUtil.isPGBuild()) && ((canCommit) || (isAnyNewColsFound)))
        {
          if (tempTableName != null) {
            if ((isErrorMessage) && (!isNewImportImplmn))
              DDLApi.executeDDLUpdate("drop table  IF EXISTS " + tempTableName, new RptSQLAdapter(objID).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
            else {
              DDLApi.executeDDLUpdate("drop table  IF EXISTS " + tempTableName, new RptSQLAdapter(objID).txnOpt(TransactionOption.TXN_OPTIONAL));
            }
          }
        }
      }
      // On non-Postgres builds, new-implementation imports drop the _AUTOIGNORE companion table
      // whether or not it was created.
      if (((!ZDBGeneralUtil.isPGBuild()) && (isNewImportImplmn)) && (ZDBGlobalSettings.get("autonumber.error.check", "true").equals("true"))) {
        String drop = "DROP TABLE  IF EXISTS " + tempTableName + "_AUTOIGNORE";
        SQLQueryAPI.executeUpdate(drop, null);
      }

      // The import lock is always released, whatever the outcome. It receives the final canCommit
      // value.
      DBLocking.endDBLockingForImport(importType, alterQueries, isBatchImport, objID, canCommit, startDateTime);
    }
  }


}
