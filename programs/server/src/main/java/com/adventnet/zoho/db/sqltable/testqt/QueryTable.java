/*
 * Holds one query table and compares two ways of materialising its converted query. The "current"
 * path exports the query to a TSV file, creates a copy of the table, switches its engine and loads
 * the file back. The "new" path builds an optimised temp table in one API call and then applies
 * custom formula columns. Both paths then write the same sorted column list to an outfile, so the
 * two files can be compared line for line. Each path fills its own timing, size and column-count
 * fields, which the caller reads afterwards; initColListStr must run before either path.
 */
package com.adventnet.zoho.db.sqltable.testqt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.DDLSQLGenarator;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.qa.MonitorSlowQueries;
import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.adventnet.zoho.db.sqltable.AppSerToDBSerSsh;
import com.adventnet.zoho.db.sqltable.QueryUpdaterUtil;
import com.adventnet.zoho.db.sqltable.ZohoDBConversion;
import com.adventnet.zoho.db.staticcontent.ZDBContentCacheServlet;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.reports.framework.query.DDLApi;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryTable {
    public static final Logger LOGGER = Logger.getLogger(QueryTable.class.getName());
    public static final String QUERY_TABLE_TEST_QT = "QUERYTABLE_TestQt";
    Long id = null;
    Long tblId = null;
    String userQry = null;
    String convQry = null;
    Long maxExecTime = null;
    int noOfEnumCols = 0;
    /**
     * Sizes are read from the temp tables just before they are dropped; they stay 0 if that lookup
     * fails.
     */
    long tabSize_current = 0, tabSize_new = 0;
    String schemaName;
    String optimizedCreateQry = "";
    boolean hasFCols = false;
    String colListStr;
    /**
     * Set by the caller after construction; the current path's file deletion and the new path's
     * table creation both read it.
     */
    DBServerIpCred dbSerIp = null;
    /**
     * Millisecond durations from System.currentTimeMillis differences, filled by the two
     * createQtFile methods and by createTableAndLoadData_current's cleanup.
     */
    long selIntoQryTime_current = 0, selIntoQryTime_new = 0, timeTaken_current = 0, timeTaken_delFile_current = 0, timeTaken_new = 0;
    
    QueryTable(Long id, Long tblId, String userQry, String convQry, Long maxExecTime, String schemaName){
        this.id = id;
        this.tblId = tblId;
        this.userQry = userQry;
        this.convQry = convQry;
        this.maxExecTime = maxExecTime;
        this.schemaName = schemaName;
    }
    
    public void initColListStr() throws Exception {
        // Only ZDBColumn rows with STATUS=1 are kept, and the names are ordered so that both
        // outfiles list the columns in the same order.
        String descQry = "select COLUMN_NAME from ColumnDetails cd inner join ZDBColumn zc on cd.COLUMN_ID=zc.ID where TABLE_ID="+tblId+" and zc.STATUS=1 order by cd.COLUMN_NAME";
        ArrayList<String> colList= SQLQueryAPI.getAsList(descQry, 1, new RptSQLAdapter(id));
        String colListStr1 = colList.toString();
        // ArrayList.toString gives "[A, B, C]"; stripping the first and last characters leaves "A,
        // B, C", which is ready to use as a select list. An empty list gives "[]" and therefore an
        // empty string.
        colListStr = colListStr1.substring(1, colListStr1.length()-1);
    }
    
    public String createQtFile_current(String fileName, ZDBRequest req) throws Exception {
        String tempTableName = null;
        try{
            long st = System.currentTimeMillis();
            String tblName = "T_"+tblId;
            // The millisecond timestamp and the "_current" suffix keep this temp table apart from
            // the new path's table and from earlier runs.
            tempTableName = "temp_"+tblName+"_"+System.currentTimeMillis()+"_current";
            
            String createQueryForTempTable = SQLQueryAPI.getSQLString("ZDBGetCreateTableQuerySimilarToAnotherTable", new Object[][] {{"TEMPTABLENAME", tempTableName}, {"TABLENAME", tblName}},true);
            // A stored cap of -1 selects MonitorSlowQueries.SQLTABLESAVE_MAXTIME; any other value
            // is used as given.
            Long killTime = maxExecTime == -1 ? MonitorSlowQueries.SQLTABLESAVE_MAXTIME : maxExecTime;
            // Element 0 of this array is overwritten with the PostgreSQL-converted query by the
            // callee; element 1 is the create statement that copies T_<tblId>'s structure.
            createTableAndLoadData_current(new String[]{convQry, createQueryForTempTable}, id, tempTableName, "Sorry, refresh operation of the underlying query table was aborted, as processing time exceeded the allowed time limit. Please try after some time. Contact support, if the issue persists",killTime, req);
            timeTaken_current = System.currentTimeMillis()-st;
            
            String sql = "Select "+colListStr+" from "+tempTableName+" into outfile '"+fileName+"'";
            st = System.currentTimeMillis();
            // The returned integer, which becomes the caller's row cell, is turned into a string.
            String retStr = (Integer.valueOf(SQLQueryAPI.executeSelectIntoOutQuery(sql,new RptSQLAdapter(id)))).toString();
            selIntoQryTime_current =  System.currentTimeMillis()-st;
            return retStr;
        }finally {
            try {
                // The size is read before the drop because the table is gone afterwards. Failures
                // here are only logged, so they never replace an exception coming from the try
                // block.
                tabSize_current = getTabSize(tempTableName);
                DDLApi.dropTable(tempTableName, new RptSQLAdapter(id).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
            }catch(Exception ex) {
                LOGGER.log(Level.INFO,"Stack trace : ", ex); 
            }
        }
    }
    
    /**
     * Exports the converted select to a TSV file, creates the table, switches it to MyIsam and
     * loads the file back. Returns the row count only when loaded rows equal exported rows,
     * otherwise throws. Element 0 of the caller's array is overwritten with the converted query.
     */
    public int createTableAndLoadData_current(String[] convSelectAndCreateQueries,Long objId,String tableName,String killableMessage,Long killTime, ZDBRequest req) throws Exception{
            
        String loadDataQueryStr = "";
        int rowCount = 0;
        String fileName = null;
        boolean isFileCreated = false;
        long stime = 0;long endTime = 0;
        try
        {
            // Naming the file with the object id and a millisecond timestamp keeps concurrent or
            // repeated exports from sharing a file.
            fileName = ZohoDBConversion.FILE_DIR_FOR_QRYTABLE+"/"+objId+"_"+System.currentTimeMillis()+".tsv";
            convSelectAndCreateQueries[0] = ZDBGeneralUtil.getConvertedPostgreSql(convSelectAndCreateQueries[0], true);
            // Select INTO OUTFILE Query Creation
            String[] selectIntoAndLoadDataQueriesForGivenSelQuery = QueryUpdaterUtil.getSelectIntoAndLoadDataQueriesForGivenSelQuery_Old(convSelectAndCreateQueries[0], fileName, tableName);
            Object[] colStringAndLengthOfTable = (Object[]) QueryUpdaterUtil.getColumnNamesAsStringWithCommaSeparator_Old(convSelectAndCreateQueries[0], objId,null);
            String columnListAsString = colStringAndLengthOfTable[0].toString();
            // The load statement gets an explicit column list so that the file's columns map to
            // the table's columns in export order.
            loadDataQueryStr = selectIntoAndLoadDataQueriesForGivenSelQuery[1] + " ("+ columnListAsString+")";
            stime = System.currentTimeMillis();
            rowCount = QueryUpdaterUtil.executeSelectIntoQuery_Old(selectIntoAndLoadDataQueriesForGivenSelQuery[0],objId, killableMessage,colStringAndLengthOfTable,killTime);// Executing the select into out file query
            endTime = System.currentTimeMillis();
            LOGGER.log(Level.INFO,"Time Taken to execute Select Into Out File Query :: {0}",endTime-stime);stime = endTime;
            // This flag is set only after the export has returned, so the cleanup below tries to
            // delete a file only when one was written.
            isFileCreated = true;
            // The create runs in a new transaction that suspends any existing one, so the DDL is
            // not tied to the caller's transaction.
            DDLApi.executeDDLUpdate(convSelectAndCreateQueries[1], new RptSQLAdapter(objId,true,killableMessage,MonitorSlowQueries.READ_MAXTIME,QUERY_TABLE_TEST_QT).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING)); // Executing the given create query
            String type = "MyIsam";
            // The engine is changed before loading, so the rows are loaded into a MyIsam table.
            QueryUpdaterUtil.changeTheEngineType(tableName,type,objId);
            endTime = System.currentTimeMillis();
            LOGGER.log(Level.INFO," Time Taken to execute Create table Query :: {0} ",endTime-stime);stime = endTime;
            int loadedRows = QueryUpdaterUtil.fillTheTable_old(loadDataQueryStr,objId,tableName,req,killableMessage,killTime);
            endTime = System.currentTimeMillis();
            LOGGER.log(Level.INFO," Time Taken to execute Load Query :: {0} ",endTime-stime);
            // A mismatch, for example 1000 rows exported but 998 loaded, throws instead of
            // returning a partial count.
            if(loadedRows == rowCount){
                return rowCount;
            }
            else{
                LOGGER.log(Level.INFO,"Problem in loading all the rows");
                throw new Exception("Problem in loading all the rows: exported "+rowCount+", loaded "+loadedRows);
            }
        }
        finally {
            long st = System.currentTimeMillis();
            if (isFileCreated) {
                // Outside development mode the file lives on the database server and is removed
                // over SSH using dbSerIp's address; in development mode it is a local file.
                if(!ZDBContentCacheServlet.ISDEVELOPMENTMODE){
                    AppSerToDBSerSsh.deleteFile(fileName,dbSerIp.ipAddr, killTime);
                }else{
                    new File(fileName).delete();
                }
            }
            // This is recorded even when no file was created, in which case it measures only the
            // skipped branch.
            timeTaken_delFile_current = System.currentTimeMillis()-st;
            LOGGER.log(Level.INFO," Time Taken to delete the file :: {0} ",timeTaken_delFile_current);
      }
    }
    
    /**
     * Reduces an exception to a short text for the report. For the two ZDB exception types it
     * returns the cause's text; if there is no cause, calling toString on it throws, which is
     * logged, and the method falls back to the exception's own text.
     */
    public String handleEx(Exception ex) {
        if(ex instanceof ZDBSQLException) {
            try {
                return ((ZDBSQLException)ex).getCause().toString();
            }catch(Exception ex1) {
                LOGGER.log(Level.SEVERE,"Stack Trace : ",ex1);
            }
        }else if(ex instanceof ZDBException) {
            try {
                return ((ZDBException)ex).getCause().toString();
            }catch(Exception ex1) {
                LOGGER.log(Level.SEVERE,"Stack Trace : ",ex1);
            }
        }
        return ex.toString();
    }
    
    public String createQtFile_new(String fileName, ZDBRequest req) {
        String tempTableName = null;
        try{
            long st = System.currentTimeMillis();
            String tblName = "T_"+tblId;
            tempTableName = "temp_"+tblName+"_"+System.currentTimeMillis()+"_new";

            // Same cap rule as the current path: -1 maps to SQLTABLESAVE_MAXTIME.
            Long killTime = maxExecTime == -1 ? MonitorSlowQueries.SQLTABLESAVE_MAXTIME : maxExecTime;
            // The create-statement fragment covers only the custom formula columns, built from
            // metadata as shown in getCreateQryStrForFormulaCols.
            String createQryStrPart = getCreateQryStrForFormulaCols(req);
            // The same server credential is passed for both array slots. Element 1 of the result
            // is read below as a list, and its size is stored as noOfEnumCols.
            Object[] noOfRowsAndEnumColList_OtherInfo =  SQLQueryAPI.createOptimizedTableForGivenSelQry(convQry,tempTableName,createQryStrPart,true,killTime,"Sorry, refresh operation of the underlying query table was aborted, as processing time exceeded the allowed time limit. Please try after some time. Contact support, if the issue persists" ,"TestQt", QueryUpdaterUtil.QT_OUTFILE_DIR, new DBServerIpCred[]{dbSerIp, dbSerIp});
            noOfEnumCols = ((ArrayList)noOfRowsAndEnumColList_OtherInfo[1]).size();
            // Runs after the temp table exists, because it works on that table's columns; its
            // result records whether formula columns were present.
            hasFCols = QueryUpdaterUtil.handleCustomFormulaCols(id, tempTableName, req);
            timeTaken_new = System.currentTimeMillis()-st;

            String sql = "Select "+colListStr+" from "+tempTableName+" into outfile '"+fileName+"'";
            st = System.currentTimeMillis();
            String retStr = (Integer.valueOf(SQLQueryAPI.executeSelectIntoOutQuery(sql,new RptSQLAdapter(id)))).toString();
            selIntoQryTime_new =  System.currentTimeMillis()-st;
            
            return retStr;
        }catch(Exception ex) {
            // Unlike the current path, failures are returned as text through handleEx rather than
            // thrown, so the caller always receives a cell value.
            return handleEx(ex);
        }
        finally {
            try {
                tabSize_new = getTabSize(tempTableName);
                DDLApi.dropTable(tempTableName, new RptSQLAdapter(id).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
            }catch(Exception ex) {
                LOGGER.log(Level.SEVERE,"Stack Trace : ",ex);
            }
        }
    }
    
    public long getTabSize(String tableName) throws Exception {
        // Uses the schema given at construction and reads the seventh column of the status row.
        // The list index is 1-based, as in initColListStr, where index 1 is the only selected
        // column.
        String sql = "show table status from "+schemaName+" like '"+tableName+"'";
        return (Long)SQLQueryAPI.getAsList(sql, 7, new RptSQLAdapter(id)).get(0);
    }
    
    public String getCreateQryStrForFormulaCols(ZDBRequest req) throws Exception {
        // dao holds the object's full metadata, while custFormulaList collects only the matching
        // column rows to pass to the DDL generator.
        DataObject dao = new WritableDataObject();
        DataObject custFormulaList = new WritableDataObject();
        dao.append(ZDBMetaDataFetchUtil.getCompleteDBObject(id, req));
        Iterator it = dao.getRows("ZDBColumn");
        while(it.hasNext()) {
            Row colRow = (Row)it.next();
            // Only ZDBColumn rows whose field 6 is non-null are taken. For each, the ColumnDetails
            // row whose field 1 matches the column's field 1 is added together with it, so the
            // generator sees both rows for each selected column.
            if(colRow != null && colRow.get(6) != null) {
                Row colDetCustFormulaColRow = dao.getRow("ColumnDetails", new Criteria(new Column("ColumnDetails", 1), colRow.get(1), 0));
                custFormulaList.addRow(colDetCustFormulaColRow);
                custFormulaList.addRow(colRow);
            }
        }
        // With no matching columns, the generator receives an empty data object.
        return DDLSQLGenarator.getColumnStructForCreateQry(custFormulaList, false);
    }
}
