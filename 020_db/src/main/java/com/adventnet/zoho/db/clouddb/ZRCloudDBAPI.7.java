package com.adventnet.zoho.db.clouddb;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.batchimport.DataUploadHandler;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.database.LocalDatabaseErrorCodes;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.importutil.ImportConfig;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.zoho.reports.connector.ConnectorErrorCodes;
import com.zoho.reports.framework.query.NewTxnAndSqlLogBinDets;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVStrategy;
import org.json.JSONObject;

/**
 * Entry point for cloud-database imports. The nested WriteData streams a source ResultSet into CSV
 * files and hands them to batch import.
 */
public class ZRCloudDBAPI implements LocalDatabaseErrorCodes, ZDBPaymentErrorCodes, CloudDBConstants, SQLQueryColConstants, ZDBReportAPIConstants, ConnectorErrorCodes, ZDBCommonErrorCodes {

    static final Logger LOGGER = Logger.getLogger(ZRCloudDBAPI.class.getName());
     
    /**
     * Records a finished import that moved no data. All column and row counts are zero, and the
     * start and end times are both taken now. The sync-details row then gets the same status and
     * time.
     */
    public static void updateImportAudit(Long objId, String errorMsg, String dummyImpStr, int status, String importType, ZDBRequest req) throws Exception{
        Long lastImportTime = System.currentTimeMillis();
        String sql = SQLQueryAPI.getSQLString("ZDBSetImportAudit", new Object[][]{
            {"OBJID", objId},
            {"IMPORTEDTIME", lastImportTime},
            {"TOTCOLS", 0},
            {"SUCCESSCOLS", 0},
            {"TOTROWS", 0},
            {"SUCCESSROWS", 0},
            {"WARNROWS", 0},
            {"FAILROWS", 0},
            {"ERRORREPORT", errorMsg},
            {"IMPORTTIMEEND", System.currentTimeMillis()},
            {"IMPORT_STR", System.currentTimeMillis()+"_"+dummyImpStr},
            {"IMPORTTYPE", importType},
            {"ZUID", Long.valueOf(req.getZUID())}});                    
        
        // Written in a new transaction, so the audit row is kept whatever happens to the caller's
        // transaction.
        SQLQueryAPI.executeUpdateInNewTxn(sql, new RptSQLAdapter(objId), new NewTxnAndSqlLogBinDets(false));
        
        updateZRCloudDBSyncDetailsTable(null, objId, status, lastImportTime);
    }
    
    /**
     * Timing record for one batch file, used only for log output. The totals are in milliseconds.
     */
    private static class CloudDBBatchLogger {
        long objid;
        int currentbatchCount;
        long totReadTimePerBatch;
        long totWriteTimePerBatch;
        long readTimeStart;
        long readTimeEnd;
        long writeTimeStart;
        long writeTimeEnd;
        int currentRow;
        
        CloudDBBatchLogger(long objid,int currentbatchCount) {
            this.objid=objid;
            this.currentbatchCount=currentbatchCount;
            totReadTimePerBatch=0L;
            totWriteTimePerBatch=0L;
        }
        
        
        /**
         * Clearing readTimeEnd means a failure log taken mid-read shows an end of 0, which marks
         * the read as still in progress.
         */
        void readStart(int currentRow) {
            this.currentRow=currentRow;
            readTimeStart=System.currentTimeMillis();
            readTimeEnd=0L;
        }
        
        void readEnd() {
            readTimeEnd=System.currentTimeMillis();
            totReadTimePerBatch=totReadTimePerBatch + (readTimeEnd-readTimeStart);
        }
        
        void writeStart() {
            writeTimeStart=System.currentTimeMillis();
            writeTimeEnd=0L;
        }
        
        void writeEnd() {
            writeTimeEnd=System.currentTimeMillis();
            totWriteTimePerBatch=totWriteTimePerBatch + (writeTimeEnd-writeTimeStart);
        }
        
        
        void setCurrentBatch(int currentbatchCount) {
            this.currentbatchCount=currentbatchCount;
            this.currentRow=0;
            reset();
        }
        
        void logBatchDetails() {
            LOGGER.log(Level.INFO, "Total Time to Read from Source "+currentRow + " lines for Batch "+currentbatchCount +" for obj "+objid +" :: "+totReadTimePerBatch);
            LOGGER.log(Level.INFO, "Total Time to Write To File "+currentRow + " lines for Batch "+currentbatchCount +" for obj "+objid +" :: "+totWriteTimePerBatch);
        }
        
        /**
         * Clears only the start and end marks. The running totals are not touched.
         */
        void reset() {
            this.readTimeStart=0L;
            this.readTimeEnd=0L;
            this.writeTimeStart=0L;
            this.writeTimeEnd=0L; 
        }
        
        void logForFailure() {
            LOGGER.log(Level.INFO, "Current Line read: "+this.currentRow+" for batch "+this.currentbatchCount+" for OBJID: "+this.objid+" TotalReadTime: "+this.totReadTimePerBatch+" TotalWriteTime: "+this.totWriteTimePerBatch+" readTimeStart: "+this.readTimeStart+" readTimeEnd: "+this.readTimeEnd+" writeTimeStart: "+this.writeTimeStart+" writeTimeEnd: "+this.writeTimeEnd);
        }
   
    
    }
    
    /**
     * Runs on its own thread. A waiting thread reads the outcome from isCompleted, exception and
     * isInterrupted after it is notified.
     */
    private static class WriteData implements Runnable {
        File fileObj = null;
        Long objId = null;
        ZDBRequest request = null;
        Map <String,Object> hm = new HashMap<String,Object>();
        Connection conn = null;
        ResultSet rs = null;
        private Exception exception = null;
        boolean isCompleted = false;
        CSVStrategy strategy = null;
        boolean isSample = false;
        JSONObject params = null;
        String cloudSourceTableName = null;
        String cloudSourceSchema = null;
        String viewName = null;
        String query = null;
        
        User user = null;
        String impStr = null;
        Boolean autoIdentify = false;
        Boolean overrideImpProps = false;
        Boolean isColumnChkNeeded = false;
        boolean isInterrupted = false;
        
        /**
         * Sample form: writes into the given file. objId, params and user stay null, so only
         * sample() works with this instance.
         */
        WriteData(File cloudDBFileDirObj, Connection conn, ResultSet rs, boolean isSample, boolean isColumnChkNeeded, String viewName, ZDBRequest request) throws Exception{
            fileObj = cloudDBFileDirObj;
            this.request = request;                      
            this.rs = rs;
            this.conn = conn;
            this.isSample = isSample;
            this.isColumnChkNeeded = isColumnChkNeeded;
            this.viewName = viewName;
            
            setProp();
        }
                
        /**
         * Import form: fileObj is created in action(). params must hold SCHEDULEIMPORTTYPE, or
         * action() fails when it reads it.
         */
        WriteData(Connection conn, ResultSet rs, Long objId, boolean isSample, String cloudSourceTableName, String cloudSourceSchema, String viewName, String query, JSONObject params, User user, ZDBRequest request) throws Exception{
            this.objId  = objId;
            this.request = request;                      
            this.rs = rs;
            this.conn = conn;
            this.isSample = isSample;
            this.params = params;
            this.cloudSourceTableName = cloudSourceTableName;
            this.cloudSourceSchema = cloudSourceSchema;
            this.viewName = viewName;
            this.query = query;
            this.user = user;
            
            setProp();
        }

       /**
        * Each limit uses the per-user property if one is set, otherwise the global setting.
        */
       private void setProp() throws Exception {
            ZDBDomainMap dm = request.getDomainMap();
            hm.put("ZUID", ZDBImportUtil.getImportZuid(request));
            hm.put("SUPPORT_MAID_ID", dm.getSupportMailId(this.request));
            hm.put("MAX_COLUMN_COUNT", ImportConfig.MAXFIELDCOUNT);
            hm.put("MAX_COLUMN_COUNT_FOR_USR", ZDBImportUtil.getImportMaxColCountForUser(this.request, ImportConfig.MAXFIELDCOUNT));
            hm.put("MAX_DATA_SIZE", ZDBUserProps.getUserProp("clouddb.max.data.size", request, ZDBImportUtil.getImportZuid(request), ZDBGlobalSettings.get("clouddb.max.data.size")));
            hm.put("MAX_ROW_ALLOWED", ZDBUserProps.getUserProp("clouddb.max.row", request, ZDBImportUtil.getImportZuid(request), ZDBGlobalSettings.get("clouddb.max.row")));
        }
        
        @Override
        public void run() {
            char constDelim = ',';
            char constQuote = '"';
            // Comments are disabled so that a value starting with a comment character is written
            // as data.
            char constComment = CSVStrategy.COMMENTS_DISABLED;
            
           strategy = new CSVStrategy(constDelim,constQuote,constComment);
           // The current user is per-thread, so it has to be set again on this worker thread.
           IAMUtil.setCurrentUser(user);       
           try {
               if(isSample) {
                   sample();
               }
               else {
                   action();
               }
               // Reached even when action() returned early after an interrupt. The caller tells
               // that case apart only through isInterrupted.
               isCompleted = true;
           } catch(ZDBException ex) {
               isCompleted = false;
               exception = ex;         
           } catch(Exception ex) {
               isCompleted = false;
               exception = ex;
           } finally {
               // wake up the thread waiting for this write to finish
               synchronized (this) {
                   // notify() must be called while holding this object's monitor. The finally
                   // block wakes the waiter on every outcome.
                   this.notify();
               }
           }     
        }
        
     
        /**
         * Writes the header and at most 51 rows, then closes rs and conn. The caller must not use
         * them afterwards.
         */
        private void sample() throws Exception {
            Writer writer = null;
            try {
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileObj), "UTF-8"));
                CSVPrinter csvPrinter = new CSVPrinter(writer);
                csvPrinter.setStrategy(strategy);
                writeColumnName(hm, csvPrinter, rs, this.isColumnChkNeeded, viewName);
                int colCount = getColCountFromRS(rs);
                Integer[] colTypes = getColumnTypesFromRS(rs);
                int count = 0;
                // Interruption is checked before rs.next(), so no row is fetched after an
                // interrupt. count runs from 0 to 50, which allows 51 rows. The 52nd row is
                // fetched but not written.
                while((!Thread.currentThread().isInterrupted()) && rs.next() && count<=50) {
                    writeRecordInFile(colCount,colTypes,csvPrinter, rs);
                    csvPrinter.println();
                    count++;
                }
            } catch(Exception ex) {
                throw ex;
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception e) {
                        throw e;
                    }
                }
                if(rs!=null) {
                    rs.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
        }
       
        /**
         * Splits the result set into files of maxRowPerFile rows, each with its own header, and
         * uploads each full file as soon as it is filled.
         */
        private void action() throws Exception {
            
            long fileSizeInByte = 0L;
            int fileCnt = 1; 
            int totLinesWrittenPerBatch = 0;
            long totLinesWritten = 0L;
            CSVPrinter csvPrinter = null;
            Writer writer = null;
            ImportConfig ic = null;
            HashMap impProp = null;
            boolean fileSent = true;
            CloudDBBatchLogger batchlogger = new CloudDBBatchLogger(objId,fileCnt); 
            try {
                Long zuId = (Long)hm.get("ZUID");
                Long ownerZuid = ZDBZIDUtil.getZUIDFromObjId(objId, request);
                Boolean emptyFileHandlingNeeded = Boolean.parseBoolean(ZDBUserProps.getUserProp("zdb.emptyfile.handling.needed", request, ownerZuid, "false"));
                Boolean isTruncateAdd = params.getString("SCHEDULEIMPORTTYPE").equals("TRUNCATEADD");
                // If this value is 0 or negative, the per-file count never equals it, so every row
                // goes into one file.
                int maxRowPerFile = Integer.parseInt(ZDBUserProps.getUserProp("clouddb.max.row.per.file", request,ownerZuid, ZDBGlobalSettings.get("clouddb.max.row.per.file")));
                long maxDataSize = getObjectAsLong(ZDBUserProps.getUserProp("clouddb.max.data.size", request, ownerZuid, ZDBGlobalSettings.get("clouddb.max.data.size")));
                long maxRowAllow = getObjectAsLong(ZDBUserProps.getUserProp("clouddb.max.row", request,ZDBImportUtil.getImportZuid(request), ZDBGlobalSettings.get("clouddb.max.row")));
                String batchStartTime =String.valueOf(System.currentTimeMillis());
                // autoIdentify is true whenever TABLECONFIG is absent.
                autoIdentify = !(params.has("TABLECONFIG")) || params.get("TABLECONFIG") == null;
                overrideImpProps = params.has("OVERRIDEIMPPROPS") && params.getBoolean("OVERRIDEIMPPROPS");
                ic = constructImportConfig(params, this.request);
                impProp = constructHashMap(params, this.request);

                
                // Cleared so that the read after the first upload cannot return a value left from
                // before this run.
                if (this.request.getAttribute("ZOHO_IMPIDSTR") != null) {
                    this.request.removeAttribute("ZOHO_IMPIDSTR");
                }
                
                if(cloudSourceTableName!=null) {
                   impProp.put("ONPREMISETBNAME", cloudSourceTableName);
                   impProp.put("ONPREMISESCHEMA", cloudSourceSchema);
                }
                else {
                  impProp.put("ONPREMISECUSTOMQUERY", query);
                }
                    
                if(objId != null) {
                    fileObj = getFileObj((batchStartTime+"_"+String.valueOf(objId)),fileCnt);
                }
                else {
                    fileObj = getFileObj(batchStartTime,fileCnt);
                }
                
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileObj), "UTF-8"));
                csvPrinter = new CSVPrinter(writer);
                csvPrinter.setStrategy(strategy);
                int colCount = getColCountFromRS(rs);
                Integer[] colTypes = getColumnTypesFromRS(rs);
                writeColumnName(hm, csvPrinter, rs, this.isColumnChkNeeded, viewName);
                // From here on a file with a header is open and not yet uploaded.
                fileSent = false;
                LOGGER.log(Level.INFO, "Batch file write started for table with objid ::" + objId);
                // Timing starts before rs.next(), so read time includes fetching the row from the
                // source.
                batchlogger.readStart(totLinesWrittenPerBatch);
                while((!Thread.currentThread().isInterrupted()) && rs.next()) {
                    batchlogger.readEnd();
                    batchlogger.writeStart();
                    writeRecordInFile(colCount,colTypes,csvPrinter, rs);
                    batchlogger.writeEnd();
                    totLinesWrittenPerBatch++;
                    csvPrinter.println();
                    
                    // batch file is full: upload it and start the next one
                    if(totLinesWrittenPerBatch==maxRowPerFile) {
                        if (writer != null) {
                            // The writer is closed before fileObj.length(), so buffered bytes are
                            // counted.
                            writer.close();
                        }
                        
                        fileSizeInByte += fileObj.length();                         
                        // The per-batch count equals maxRowPerFile here, so the product is the
                        // total so far. For example, file 3 with 1000 rows per file gives 3000.
                        totLinesWritten = (fileCnt*totLinesWrittenPerBatch);                        
                        // Integer division is nonzero once the total size reaches the limit. With
                        // a limit of 100, a size of 99 passes and a size of 100 fails. A zero
                        // limit throws ArithmeticException.
                        if((fileSizeInByte/maxDataSize)>0 || totLinesWritten>maxRowAllow) {
                            throw new ZDBException(DATA_SIZE_LARGE_SCHEDULE_ERROR, new Object[] { hm.get("SUPPORT_MAID_ID") }, null);
                        }                        
                        
                        if (writer != null) {
                            try {
                                writer.close();
                            } catch (Exception e) {
                                throw e;
                            }
                        }
                        
                        LOGGER.log(Level.INFO, "Batch " + (fileCnt) + " upload started for table with objid ::" + objId);
                        // The third argument is false for every batch except the call that ends
                        // the run.
                        callBatchImport(ic, impProp, false, false);                        
                        LOGGER.log(Level.INFO, "Batch " + (fileCnt) + " upload Completed for table with objid ::" + objId);
                        batchlogger.logBatchDetails();
                        batchlogger.reset();
                        fileSent = true;
                        
                        if(fileCnt==1) {
                            // Only the first batch's import string is kept. Later batches do not
                            // replace it.
                            impStr = (String) request.getAttribute("ZOHO_IMPIDSTR");
                        }
                        
                        fileCnt++;
                        batchlogger.setCurrentBatch(fileCnt);
                        if(objId != null) {
                            fileObj = getFileObj((batchStartTime+String.valueOf(objId)),fileCnt);
                        }
                        else {
                            fileObj = getFileObj(batchStartTime,fileCnt);
                        }
                        
                        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileObj), "UTF-8"));
                        csvPrinter = new CSVPrinter(writer);
                        csvPrinter.setStrategy(strategy);
                        // The header is repeated so that each batch file stands on its own.
                        writeColumnName(hm, csvPrinter, rs, this.isColumnChkNeeded, viewName);

                        fileSent = false;
                        totLinesWrittenPerBatch=0;                                               
                    }
                    batchlogger.readStart(totLinesWrittenPerBatch);
                }
                // Closes the read timing for the final rs.next() that returned false, or for the
                // pass stopped by an interrupt.
                batchlogger.readEnd();
                                
                fileSizeInByte += fileObj.length();
                totLinesWritten = (fileCnt*totLinesWrittenPerBatch);
                // isInterrupted() does not clear the flag, and the catch block relies on that flag
                // still being set.
                if(Thread.currentThread().isInterrupted()) {
                    isInterrupted = true;
                }              
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception e) {
                        LOGGER.log(Level.INFO, "Exception occured while closing writer");
                    }
                }
                
                // The same limits are checked again with the last file included. This exception
                // carries no support mail argument.
                if ((fileSizeInByte/maxDataSize) > 0 || totLinesWritten > maxRowAllow) {
                    throw new ZDBException(DATA_SIZE_LARGE_SCHEDULE_ERROR);
                }
                
                if(!fileSent) {
                    if(totLinesWrittenPerBatch!=0 || fileCnt==1) {
                        // Empty source: zero rows in the first file.
                        if(totLinesWrittenPerBatch==0 && fileCnt==1) {
                            // An empty upload is made only when the owner has enabled empty-file
                            // handling and the import type is TRUNCATEADD. Otherwise only an audit
                            // row with status 5 is written, and impStr is built locally.
                            if(emptyFileHandlingNeeded && isTruncateAdd) {
                                LOGGER.log(Level.INFO, "New implementation for TruncateAdd for the obj id :: {0}", objId);
                                callBatchImport(ic, impProp, true, false);
                            } else {
                                LOGGER.log(Level.INFO, "Source table empty for table with objid ::"+ objId);
                                updateImportAudit(objId, "", "SUCCESS", 5, (String) params.get("SCHEDULEIMPORTTYPE"), request);
                                impStr = System.currentTimeMillis() + "_" + objId;
                            }
                        }
                        else {
                            LOGGER.log(Level.INFO, "Batch " + (fileCnt) + " upload started for table with objid ::" + objId);
                            callBatchImport(ic, impProp, true, false);
                            LOGGER.log(Level.INFO, "Batch " + (fileCnt) + " upload Completed for table with objid ::" + objId);
                            batchlogger.logBatchDetails();
                            batchlogger.reset();
                            if(fileCnt==1) {
                                impStr = (String) request.getAttribute("ZOHO_IMPIDSTR");
                            }
                        }
                    }
                    else {
                        // The final file holds only a header, because the row count was an exact
                        // multiple of maxRowPerFile. For example, 2000 rows at 1000 per file
                        // leaves file 3 empty. It is still sent, with the last argument true, to
                        // end the run.
                        LOGGER.log(Level.INFO, "Batch " + (fileCnt) + "final batch empty due to check (but no error) for table with objid ::" + objId);
                        callBatchImport(ic, impProp, true, true);
                    }
                }
            }
            catch(Exception e) {
                // After an interrupt, only a log entry is made. No failure record is written and
                // nothing is rethrown.
                if(Thread.currentThread().isInterrupted()) {
                    String errorMsg =  RequestLogUtil.logException(request, e, true).getMsgForClient(request);
                    batchlogger.logForFailure();
                    LOGGER.log(Level.INFO,"Write thread interrupted for objid::"+objId+" Error Msg:"+errorMsg);
                    return;
                }
                else {
                    batchlogger.logForFailure();
                    LOGGER.log(Level.INFO, "Exception occurred while writing batch" + fileCnt + ".Exception is::" + e.getMessage() + " Batch " + (fileCnt) + " upload started for table with objid ::" + objId);
                    final ImportConfig impconfig = ic;
                    final HashMap map = impProp;
                    String errorMsg =  RequestLogUtil.logException(request, e, true).getMsgForClient(request);
                    // The failure record is written in a new transaction, so it is kept after the
                    // exception below propagates.
                    ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                        @Override
                        public boolean executeCode(Object callBackData) throws Exception {
                            // objId == null is passed as the second argument. DBID is optional in
                            // params.
                            DataUploadHandler dObj = new DataUploadHandler(request, objId == null, true, objId, params.has("DBID") ? Long.valueOf(params.getLong("DBID")) : null, viewName, "", impconfig, map, "com.adventnet.zoho.db.clouddb.ZRCloudDBAPI", autoIdentify, overrideImpProps);
                            request.setAttribute("ZOHO_IMPIDSTR", dObj.impStr);
                            dObj.handleFileUploadFailure(errorMsg);
                            return true;
                        }
                    };
                    ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
                    LOGGER.log(Level.INFO, "Batch " + (fileCnt) + " upload completed for table with objid ::" + objId);
                    // Rethrown so that run() stores it in exception.
                    throw e;
                }
            }
            finally {
                LOGGER.log(Level.INFO, "Batch file write completed for table with objid ::"+objId);
                // This block also runs on the interrupted return, so rs and conn are closed on
                // every path, rs before conn.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception e) {
                        throw e;
                    }
                }
                if(rs!=null) {
                    rs.close();
                }
                if (conn != null) {
                    conn.close();
                }
           }
        } 
    }

}
