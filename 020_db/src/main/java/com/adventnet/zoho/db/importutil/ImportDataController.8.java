package com.adventnet.zoho.db.importutil;
import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.importstate.ImportState;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.qa.MonitorSlowQueries;
import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZRDBUserUtil;
import com.adventnet.zoho.db.sqltable.ZDBQueryTableErrorCodes;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeoRedisConstants;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.DDLApi;
import com.zoho.reports.framework.query.NewTxnAndSqlLogBinDets;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.integ.RptSlaveAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class will do the import operations in respective tables.
 *
 */
public class ImportDataController extends TxnViewController implements
     WebConstants, JavaScriptConstants, SQLQueryColConstants, ZDBImportErrorCodes, ZDBImportConstants,
     ZDBReportAPIConstants, ZDBMetaDataConstants, ZDBCommonErrorCodes, ZDBSecurityConstants,
     ZDBPaymentErrorCodes,ZDBQueryTableErrorCodes, ZDBPricingConstants, ZDBIntegConstants,ConnectorConstants,ZRGeoRedisConstants  {
    private static Logger logger = Logger.getLogger(ImportDataController.class.getName());

    public static void autoNumColContain(Long objID, Long tableID, DBServerIpCred ipCred, ZDBRequest request, String file, NewTxnAndSqlLogBinDets ttTxnSqlLogBin, String autoColName, HashMap userColToZDBColMap, String tempTableName, Object[] uniqueCols) throws Exception{
        String auqry = null;
        String engineName = null;
        // The InnoDB engine clause and the _AUTOIGNORE suffix separate this scratch table from the
        // temp table.
        final String tableName = tempTableName + "_AUTOIGNORE";
        engineName = " ENGINE=InnoDB";
        ArrayList baseColInfo = ImportDataController.getDependentViewColInfo(objID, tableID, ipCred, request);
        // Element 1 of the PK details is used as the primary key column name.
        String pkColName=ZDBMetaDataUtil.getPKColDetails(tableID)[1].toString();
        auqry = "CREATE TABLE  " + tableName + "  (" + ImportDataController.getColStringForImport(baseColInfo, pkColName, uniqueCols[0]!=null ? (String)uniqueCols[0] : null, false) + " )" + engineName;
        SQLQueryAPI.executeUpdate(auqry, new com.zoho.reports.integ.RptSQLAdapter(objID).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
        // The file must be comma-separated, double-quote enclosed and CRLF-terminated. No header
        // line is skipped. The utf8mb4 clause is added only on non-PG builds.
        String qr = " LOAD DATA LOCAL INFILE '" + file + "' INTO TABLE  " + tableName + (ZDBGeneralUtil.isPGBuild() ? "" : " character set utf8mb4") + " FIELDS TERMINATED BY ','  ENCLOSED BY '\"'  LINES TERMINATED BY '\r\n' IGNORE 0 LINES ";
        Object[] updateRowCntAndWarnings = null;
        updateRowCntAndWarnings = (Object[]) SQLQueryAPI.executeUpdateInNewTxn(qr, null, ttTxnSqlLogBin, true);
        if(autoColName != null){
            // The user's auto-number column name is mapped to its table column before checking.
            uniqueColsDuplicateAndNullCheck((String)userColToZDBColMap.get(autoColName), tableName, true, null);
        }
        if(uniqueCols[0] != null){
            // The unique column is checked with isColUnique set, so failures use the user-PK error
            // codes.
            uniqueColsDuplicateAndNullCheck((String) uniqueCols[0], tableName, true, null, true);
        }
    }

    public static boolean uniqueColsDuplicateAndNullCheck(String colName, String tableName, boolean newTransactionNeed, final Adapter adapter) throws Exception {
        return uniqueColsDuplicateAndNullCheck(colName, tableName, newTransactionNeed, adapter, false);
    }

    public static boolean uniqueColsDuplicateAndNullCheck(String colName, String tableName, boolean newTransactionNeed, final Adapter adapter, boolean isColUnique) throws Exception{
        final String isCounts = SQLQueryAPI.getSQLString("isCountCheck", new Object[][]{{"COLNAME",colName}, {"TABLENAME",tableName}});
        final Object[] count = new Object[3];
        Object[] resArr = new Object[3];
        if(newTransactionNeed) {
            // The anonymous callback can only capture final variables, so it writes the query
            // result into the final count array rather than returning it.
            ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction()
                {
                    @Override
                    public boolean executeCode(Object callBack) throws Exception
                {
                    Object[] c = new Object[3];
                    c = SQLQueryAPI.getFirstResultAsArray(isCounts, adapter);
                    count[0] = c[0];
                    count[1] = c[1];
                    count[2] = c[2];
                    return true;
                }
                }
            , count);
            resArr = count;
        }
        else {
            resArr = SQLQueryAPI.getFirstResultAsArray(isCounts, adapter);
        }
        // Element 0 above element 1 raises a not-null error. With isColUnique it is the user-PK
        // error whenever element 0 is nonzero. Otherwise it is raised only when element 1 is
        // nonzero.
        if((Long)resArr[0] > (Long)resArr[1]){
            if(isColUnique && ((Long)resArr[0])!=0){
                throw new ZDBException(ZDBMetaDataErrorCodes.NOT_NULL_CONSTRAINT_VIOLATION_USER_PK_COLUMN, new Object[]{""},null);
            }
            else if(((Long)resArr[1])!=0){
                throw new ZDBException(ZDBMetaDataErrorCodes.POSTGRES_NOT_NULL_CONSTRAINT_VIOLATION, new Object[]{""},null);
            }
        }
        else if((Long)resArr[0] > (Long)resArr[2]){
            if(((Long)resArr[1])!=0){
                if(isColUnique){
                    throw new ZDBException(ZDBMetaDataErrorCodes.DUPLICATE_ENTRY_FOR_USER_PK_COLUMN, new Object[]{""},null);
                }
                else{
                    throw new ZDBException(ZDBMetaDataErrorCodes.DUPLICATE_ENTRY_FOR_AUTO_NUMBER_COLUMN, new Object[]{""},null);
                }
            }
        }
        // The result depends only on element 1 being zero, once no exception has been thrown.
        if(((Long)resArr[1])==0){/* just checking for uniqueCols till here. returning true if there are no duplicates and not null violations */
            return true;
        }
        else{
            return false;
        }
    }

    public static void doIndexForOriginalTable(long tempTableCount, long tableCount, String[] matchCols, String[] colList, String tempTableName, ImportConfig ic, Adapter adapter, ZDBRequest request) throws Exception {
        ArrayList<Long> colIds = new ArrayList<Long>();
        String idxCols = "";  int colType;  int colSize;
        int indexKeyLength = 1024;
        HashMap<String, String> colsMap = AdminAction.getTableDescMap(tempTableName);

        for(int i=0; i<matchCols.length && i<3; i++){
            int colIndex = getIndex(colList, matchCols[i]);
            colType = -1; colSize = 0;
            if(colIndex != -1){
                     colType = ic.dataTypes.get(colIndex);
                     colSize = ic.colSize.get(colIndex);
            }
            // At most three match columns are considered, and they share a 1024 budget of column
            // sizes. A column is taken only if its size is strictly below what remains. With sizes
            // 500, 400 and 200, the remainder goes 524, then 124, and the third column is skipped.
            if(colType != -1 && colType != 10 && colType != 14 &&  (indexKeyLength - colSize) > 0 ){
                if(ZDBGeneralUtil.isPGBuild()){
                    idxCols = idxCols + (idxCols.equals("") ? "" : ",") + matchCols[i];
                }
                else{
                    // On MySQL, text columns need a prefix length to be indexed, so those get one.
                    idxCols = idxCols + (idxCols.equals("") ? "" : ",") + "`" + matchCols[i] + (colsMap.containsKey(matchCols[i])&& colsMap.get(matchCols[i]).contains("text")? "`(" + AdminAction.getTextColumnIndexKeyLength() + ")": "`" );
                }
                // The column id is parsed from the match column name after its first two
                // characters.
                colIds.add(new Long(matchCols[i].substring(2)));
                indexKeyLength = indexKeyLength - colSize;
            }
        }

        // Nothing qualified, or every qualifying column had size 0, so no index is made.
        if(indexKeyLength == 1024){ return;}

        // The setting holds comma-separated ZUIDs, or "*" for everyone. Indexing is skipped only
        // for a listed ZUID or for "*".
        String disableindexforZUIDs = ZDBGlobalSettings.get("zr.disable.lookup.create.index");
        Boolean disableindex = false;
        if(disableindexforZUIDs != null && !disableindexforZUIDs.isEmpty()){
            disableindex = true;
            Long zuid = ZDBSecurityAPI.getZUID();
            String[] indexzuids = disableindexforZUIDs.split(",");
            if(!Arrays.asList(indexzuids).contains(zuid.toString()) && !disableindexforZUIDs.equals("*")){
                disableindex = false;
            }
        }

        if(disableindex){return;}

        // An existing index over the same column ids, or an index on the single column in metadata
        // or the table, means nothing is created.
        if(colIds.size()>1){
            String sql = SQLQueryAPI.getSQLString("ZDBGetIndexNameByColIds", new Object[][]{{"COLIDS",colIds.toArray()}, {"COUNT",colIds.size()}});
            ArrayList idxDetails = SQLQueryAPI.getAsListOfArray(sql, null);
            if(!idxDetails.isEmpty()){
                return;
            }
        }
        else{
            if(ZDBMetaDataUtil.idxPresentInMetaOrTbl(tempTableName, matchCols[0].toString())){
                return;
            }
        }


        WritableDataObject dao = new WritableDataObject();
        // The table id is parsed from the temp table name after its first two characters. The
        // index name comes from the metadata row built here.
        Row constRow = ZDBMetaDataUtil.createIndexDetails(dao, new Long(tempTableName.substring(2)),colIds, colIds.size());
        String idxName = (String) constRow.get(2);

        String queryIdx = SQLQueryAPI.getSQLString("ZDBCreateIndex", new Object[][]{{"IDXNAME", idxName},{"ZTABNAME",tempTableName},{"ZCOLNAME",idxCols}}, true);
        // The DDL runs in its own transaction before the metadata is saved, so a failed CREATE
        // INDEX leaves no index metadata behind.
        DDLApi.executeDDLUpdateInNewTxn(queryIdx, adapter, new NewTxnAndSqlLogBinDets(false));

        DataAccess.add(dao);
        DataAccess.update(dao);
    }

    public static void doIndexForTempTable(long tempTableCount, long tableCount, String[] matchCols, String[] colList, String tempTableName, ImportConfig ic, Adapter adapter, ZDBRequest request, NewTxnAndSqlLogBinDets ttTxnSqlLogBin) throws Exception {
        // Indexes the temp table only when it is over a tenth of the table's size and the product
        // of the two counts exceeds 200000. For example, 1000 against 5000 qualifies (10000 >
        // 5000, 5000000 > 200000), while 100 against 5000 does not.
        if(tempTableCount*10 > tableCount  && tempTableCount*tableCount >  200000 ){
            String idxCols = "";  int colType;  int colSize;
            HashMap<String, String> colsMap = AdminAction.getTableDescMap(tempTableName);
            int indexKeyLength = 1024;

            for(int i=0; i<matchCols.length && i<3; i++){
                int colIndex = getIndex(colList, matchCols[i]);
                colType = -1; colSize = 0;
                if(colIndex != -1){
                         colType = ic.dataTypes.get(colIndex);
                         colSize = ic.colSize.get(colIndex);
                }
                if(colType != -1 && colType != 10 && colType != 14 && (indexKeyLength - colSize )> 0 ){
                    if(ZDBGeneralUtil.isPGBuild()){
                        idxCols = idxCols + (idxCols.equals("") ? "" : ",") + matchCols[i];
                    }
                    else{
                        idxCols = idxCols + (idxCols.equals("") ? "" : ",") + "`" + matchCols[i] +  (colsMap.containsKey(matchCols[i])&& colsMap.get(matchCols[i]).contains("text")? "`(" + AdminAction.getTextColumnIndexKeyLength() + ")": "`" );
                    }
                    indexKeyLength = indexKeyLength - colSize;
                }
            }

            if(indexKeyLength == 1024){ return;}

            // The name is fixed per temp table and is not checked for an existing index first.
            String idxName = "IDX_"+tempTableName;
            String queryIdx = SQLQueryAPI.getSQLString("ZDBCreateIndex", new Object[][]{{"IDXNAME", idxName}, {"ZTABNAME",tempTableName},{"ZCOLNAME",idxCols}}, true);
            DDLApi.executeDDLUpdateInNewTxn(queryIdx, adapter, ttTxnSqlLogBin);
        }
    }

    /**
     * Returns the first exact match, or -1 when the column is absent.
     */
    public static int getIndex(String[] colList, String col){
        for(int i=0; i<colList.length; i++){
            if(colList[i].equals(col)){return i;}
        }
        return -1;
    }


     static void validateIfOperationAllowedCheck(Long objID,ZDBRequest request,String importType) throws Exception{
        // Type names match case-insensitively. Any other import type passes without a permission
        // check.
        if ("APPEND".equalsIgnoreCase(importType)) {
            ZDBSecurityAPI.validateIfOperationAllowed(objID,request,"CANAPPENDIMPORT", " "+I18NAPI.getValForRequest(request, "zrpt.importutil.throw_exception.addatend"));
        } else if ("TRUNCATEADD".equalsIgnoreCase(importType)){
            ZDBSecurityAPI.validateIfOperationAllowed(objID,request,"CANTRUNCATEIMPORT", " "+I18NAPI.getValForRequest(request, "zrpt.importutil.throw_exception.delexistandadd"));
        } else if("UPDATEADD".equalsIgnoreCase(importType)){
            ZDBSecurityAPI.validateIfOperationAllowed(objID,request, "CANUPDATEIMPORT", " "+I18NAPI.getValForRequest(request, "zrpt.importutil.throw_exception.addandreplacealreadyexist"));
        }
        else if("DELETEUPDATEADD".equalsIgnoreCase(importType)) {
            ZDBSecurityAPI.validateIfOperationAllowed(objID,request, "CANDELUPDATEADDIMPORT", " "+I18NAPI.getValForRequest(request, "zrpt.importutil.throw_exception.deleteupdateaddalreadyexist"));
        }
    }

     static void isNewRowAllowedCheck(ZDBRequest request, Long dbId, Long zuId, String importType, long csvRowCount,long tableRowCountOld,boolean isNewImpImplmn, ImportState is, boolean canCommit) throws Exception {
        long newRowCount = csvRowCount;
        // For TRUNCATEADD and DELETEUPDATEADD the existing rows are replaced, so only the net
        // change is checked. For example, 500 CSV rows over 300 existing rows gives 200. A
        // committing new-style import with state also adds is.totalRows.
        newRowCount = ("TRUNCATEADD".equalsIgnoreCase(importType) || "DELETEUPDATEADD".equalsIgnoreCase(importType)) ? ((canCommit && isNewImpImplmn && is!= null)? newRowCount + is.totalRows - tableRowCountOld:newRowCount - tableRowCountOld) : newRowCount;
        // uncommitted truncate/delete imports and update imports are not checked against the row limit here
        if ((!(importType.equals("TRUNCATEADD") || importType.equals("DELETEUPDATEADD")) || canCommit || !isNewImpImplmn)
                && !importType.equals("UPDATEADD") && !importType.equals("UPDATE")) {
            ZDBPaymentAPI.isNewRowAllowed(zuId, newRowCount, true, dbId, request);
            // The per-database row limit applies only when the feature is on, the database is
            // migrated and the limit is enabled for it.
            if(ZRDBUserUtil.isDBResourceLimitFeatureEnabled() && ZRDBUserUtil.isDbResourceMigrated(request, dbId) && ZRDBUserUtil.isDBResourceLimitEnableForDb(request, dbId)){//checking for RowCount limit
                 ZRDBUserUtil.checkAndThrowIfDBRowCountExceed(newRowCount, true, dbId, request);
            }
        }
    }


    static void updateLookupColData(ArrayList colInfo,int colInfoSize, String tempTableName, boolean isSlaveIp, DBServerIpCred ipCred, ImportState is, ZDBRequest request, NewTxnAndSqlLogBinDets ttTxnSqlLogBin) throws Exception {
        for(int i=0;i<colInfoSize;i++){
                Object[] curCol = (Object[])((Object[])colInfo.get(i));
                // Element 9 being set marks a lookup column. Elements 8 and 7 give the referenced
                // table and its PK column, and element 1 gives the temp table column.
                if(curCol[9]!= null){
                	// Import ownership is rechecked before every lookup update, not just once.
                	is.throwExceptionIfItIsNotMyImport();
                    String refColName = curCol[9].toString();
                    String refTable = curCol[8].toString();
                    String refPKColName = curCol[7].toString();
                    String tempTableCol = curCol[1].toString();
                    String sql = SQLQueryAPI.getSQLString("ZDBExistImportUpdateQuery",new Object[][]{{"TEMPTABLENAME",tempTableName},{"REFTABLENAME",refTable},{"TEMPTABLECOL",tempTableCol},{"REFCOLNAME",refColName},{"REFPKCOLNAME",refPKColName}});
                    logger.log(Level.INFO, "Updating lookup column SQL Query  :: {0} ",sql);
                    long st = System.currentTimeMillis();

                    Adapter adap = null;
                    if(isSlaveIp){
                        adap = new RptSlaveAdapter(ipCred,true,I18NAPI.g(request, "zrpt.javaerr.import.importconst.timeexceed"),MonitorSlowQueries.WRITE_MAXTIME,"IMPORT_UpdateLookupColumn");
                    }
                    else{
                        adap = new RptSQLAdapter(null,true,I18NAPI.g(request, "zrpt.javaerr.import.importconst.timeexceed"),MonitorSlowQueries.WRITE_MAXTIME,"IMPORT_UpdateLookupColumn");
                    }
                    // Without a transaction/binlog holder the update joins the current
                    // transaction.
                    if(ttTxnSqlLogBin == null){
                        SQLQueryAPI.executeUpdate(sql,adap);
                    }else{
                        SQLQueryAPI.executeUpdateInNewTxn(sql,adap, ttTxnSqlLogBin);
                    }
                    logger.log(Level.INFO, "TimeTaken for Updating lookup col {0} ",(float)(System.currentTimeMillis()-st)/1000);
                }
            }
    }

    private static void fillClientColsList(ArrayList<String> clientDispCols,ArrayList colInfo,ArrayList<String> clientCols, boolean isNewImportImplmn,DataObject origTableDet,ArrayList formulaColList,ArrayList dynamicFormulaColList, StringBuilder columnNamesForSelect, Boolean fullNull, String autoColName) throws Exception{
        for(int i=0;i<clientDispCols.size();i++){
            String dispName = clientDispCols.get(i);
            Object[] curCol = ZDBImportUtil.getColInfo(colInfo,dispName);
            String dbColName = null;
            if(curCol!=null){
               dbColName = curCol[1].toString();
               // Type codes 1 and 2 are selected as varchar of the size in element 25.
               if ((((Long)curCol[17])==1L) || (((Long)curCol[17])==2L)) {
                   columnNamesForSelect.append(" ,cast("+dbColName+" as varchar("+curCol[25]+"))");
               }
               else {
            	   // On PG with autonumber.error.check on (the default), a fully null auto-number
            	   // column is left out of the select. It is still added to clientCols, so the two
            	   // lists can differ.
            	   if (!(fullNull && dispName.equals(autoColName) && ZDBGeneralUtil.isPGBuild() && ZDBGlobalSettings.get("autonumber.error.check", "true").equals("true"))) { // not including fullnull auto column in columnNamesForSelect
                        // Each select entry, including the first, is prefixed with a comma.
                        columnNamesForSelect.append(","+dbColName);
                    }
                }
            }
            else if(isNewImportImplmn) {
                // Columns missing from colInfo are resolved from the original table only for the
                // new import path. Otherwise they stay unresolved and the method throws.
                dbColName = ZDBImportUtil.getDBColumnName(origTableDet,dispName);
                if(ZDBGeneralUtil.isPGBuild() && (ZDBImportUtil.getDBDataType(origTableDet,dispName).equals("CHAR") || ZDBImportUtil.getDBDataType(origTableDet,dispName).equals("VARCHAR") || ZDBImportUtil.getDBDataType(origTableDet,dispName).equals("CITEXT") || ZDBImportUtil.getDBDataType(origTableDet,dispName).equals("TEXT") )){
                    columnNamesForSelect.append(" ,cast("+dbColName+" as varchar("+ZDBImportUtil.getDBMaxSize(origTableDet,dispName)+"))");
                }
                else {
                	if (!(fullNull && dispName.equals(autoColName) && ZDBGeneralUtil.isPGBuild() && ZDBGlobalSettings.get("autonumber.error.check", "true").equals("true"))) {
                		columnNamesForSelect.append(","+dbColName);
                    }
                }
            }
            if(dbColName==null){
                throw new ZDBException(UNEXPECTED_ERROR,null,null,"Display name: "+dispName+" DO: "+origTableDet);
            }
            clientCols.add(dbColName);
        }
        // Formula columns are appended, except off on-premise builds skip none. Those already
        // listed or dynamic are not repeated.
        if(!ZDBUtil.IS_ONPREMISE_BUILD) {
            for ( int i = 0; i < formulaColList.size(); i++ ) {
                if ( !( clientCols.contains( formulaColList.get( i ).toString() )) && !( dynamicFormulaColList.contains(formulaColList.get( i ).toString()) ) ) {
                    clientCols.add( formulaColList.get( i ).toString() );
                }
            }
        }
    }

    static Long getRequiredObjIdFromRequest(ZDBRequest request) {
        // A request attribute takes precedence over the OBJID parameter.
        Long objID = (Long) request.getAttribute("OBJID");
        if(objID==null) {
            objID = request.getRequiredLongParam("OBJID");
        }
        return objID;
    }
}
