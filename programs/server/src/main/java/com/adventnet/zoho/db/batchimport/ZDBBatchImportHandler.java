/*
 * Drives a scheduled batch import, in which uploaded files for one schedule instance are pulled
 * from DFS one at a time and loaded into a table. The table is either an existing view or one
 * created from the first batch. A caller builds the handler with the instance id and calls init to
 * load the sync record and stored import properties. It then runs doBatchImport or createTable,
 * and handleSuccess or handleFailure record the outcome. The fields hold the sync record (view,
 * database, import string, status, callback class, user id) and per-run state such as the latest
 * batch result and commit flag, which the loops, import transactions and listeners all read and
 * change. Each batch file is marked before and after its import, while the overall status goes to
 * the sync record and to a reflective callback class.
 */
package com.adventnet.zoho.db.batchimport;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.newscheduler.DefaultTaskInputParams;
import com.adventnet.zoho.db.common.newscheduler.MandatoryJobProps;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.framework.server.scheduler.OptJobProps;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.framework.server.scheduler.ZRAbstractSchedulerUtil;
import com.adventnet.zoho.db.importutil.ImportConfig;
import com.adventnet.zoho.db.importutil.ImportDataController;
import com.adventnet.zoho.db.importutil.ImportResult;
import com.adventnet.zoho.db.importutil.ZDBImportSchedule;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.odatafeed.ZRODataAPI;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.DDLApi;
import com.zoho.reports.framework.query.NewTxnAndSqlLogBinDets;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.sql.DataTruncation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each instance is tied to one schedule instance id and keeps mutable per-run state in its fields.
 * fetchSyncEntries and getImportProps fill these fields, not the constructor.
 */
public class ZDBBatchImportHandler implements SQLQueryColConstants{

    private static final Logger LOGGER = Logger.getLogger(ZDBBatchImportHandler.class.getName());

    /**
     * Id of the target view. A value of -1 is treated as no view, so DDL locking, lock release and
     * audit writing are skipped for it. doBatchImport and createTable overwrite it from the import
     * properties or from the newly created table.
     */
    Long viewID;
    String viewName;
    Long dbid;
    Long instanceID;
    /**
     * Import string of this run, read from the sync record. It tells this run apart from other
     * in-progress runs on the same view and keys the cleanup task, the audit rows and the callback
     * maps.
     */
    String impStr;
    /**
     * Starts as "start" and is replaced by the impIdStr of each batch's ImportResult. It is passed
     * to the next batch as ZOHO_IMPIDSTR and names the temp table that handleFailure drops.
     */
    String impStateImpStr="start";
    Object[] importParams;
    Map<Long,Long> fileObjList;
    /**
     * Upload state of the instance, one of the FILESUPLOAD constants, re-read on every pass of the
     * batch loops. The loops stop only once it equals FILESUPLOADEDSUCCESSFULLY.
     */
    Integer fileDownloadStatus;
    /**
     * Set by fetchSyncEntries when another run with a different import string on the same view
     * started within the schedule timeout.
     */
    Boolean anotherImportInProgress=false;
    /**
     * Status from the sync record as last fetched. updateSyncStatus changes the stored value but
     * not this field.
     */
    Integer syncStatus;
    /**
     * SYNCSUCCESS or SYNCPARTIALSUCCS for the most recent batch, reported by handleSuccess when
     * the run was in progress.
     */
    Integer currentBatchImportStatus;
    /**
     * Cleared when the sync record is stopped or paused. The batch loops return as soon as init
     * leaves it false.
     */
    Boolean continueSync=true;
    Boolean isAdminRetry=false;
    String callBackClass;
    /**
     * Column 7 of the sync record. When true, the stored import properties are rewritten after the
     * first batch.
     */
    Boolean updateImportProps=false;
    /**
     * Time the latest batch arrived, compared with System.currentTimeMillis to decide when to stop
     * waiting for more uploads.
     */
    Long lastBatchReceivedTime;
    Long zuid;
	/**
	 * Upload error text read from the sync record when file uploads failed. updateImportAudit
	 * prefers it over the exception message.
	 */
	String userErrorMsg=null;
	Boolean isNewTable=false;
	/**
	 * Copied from canUpdateUserRes of the latest batch result. Once true, TRUNCATEADD and
	 * DELETEUPDATEADD are switched to APPEND for the following batches.
	 */
	Boolean isLastBatchCommitted=false;

	/**
	 * Transaction timeout passed for each batch import, read from global settings with a default
	 * of "1200" when the handler is created.
	 */
	int txntimeoutforeachBatch=Integer.valueOf(ZDBGlobalSettings.get("batch.import.timeout.foreachbatch","1200"));
    /**
     * Sync status codes stored in the sync record and passed to the end listener.
     */
    public static final int SYNCCREATED=0;
    public static final int SYNCINPROGRESS=1;
    public static final int SYNCFAILED=2;
    public static final int SYNCPAUSED=3;
    public static final int SYNCSTOPPED=4;
    public static final int SYNCSUCCESS=5;
    public static final int SYNCPARTIALSUCCS=6;
    public static final int SYNCRETRIED=7;
    public static final int SYNCINPROGRESSGOTPAUSED=8;

    /**
     * Status codes of a single uploaded batch file, written before and after that file is
     * imported.
     */
    public static final int BATCHUPLOADED=1;
    public static final int BATCHREADFORIMPORT=2;
    public static final int BATCHIMPORTEDSUCCESSFULLY=3;

    /**
     * Upload state codes for the whole instance, compared against fileDownloadStatus.
     */
    public static final int FILESUPLOADINPROGRESS=1;
    public static final int FILESUPLOADEDSUCCESSFULLY=2;
    public static final int FAILUREWHILEUPLOADINGFILES=3;

    /**
     * Request attribute set to true for every run through getBacthesandImport.
     */
    public static final String ISBATCHIMPORTFRAMEWORK="ISBATCHIMPORTFRAMEWORK";

    /**
     * Stores only the instance id. The request is not used here; the sync record and import
     * properties are loaded later by init.
     */
    public ZDBBatchImportHandler(Long instanceID, ZDBRequest request) throws Exception{
        this.instanceID=instanceID;
    }

    /**
     * Re-reads the sync record on every call, so a stop or pause stored since the last call is
     * seen before the next batch. A stopped, paused or paused-while-running record ends or aborts
     * the run through handleScheduleBasedOnSyncStatus. Otherwise the import properties are loaded
     * once and kept in importParams for later calls.
     */
    public void init(ZDBRequest request) throws Exception{
        fetchSyncEntries();
        if((syncStatus.equals(SYNCSTOPPED) || syncStatus.equals(SYNCPAUSED) || syncStatus.equals(SYNCINPROGRESSGOTPAUSED)) && !isAdminRetry){
            handleScheduleBasedOnSyncStatus(request);
        }else{
            // an admin retry continues with the import process
            if(importParams==null){
                importParams=getImportProps(instanceID,request);
            }
        }
    }

    /**
     * Applies the fetched status. STOPPED only clears continueSync, so the batch loops return
     * quietly. PAUSED and SYNCINPROGRESSGOTPAUSED clear it and throw
     * SCHEDULE_PAUSED_OR_STOPPED_WHILE_RUNNING. RETRIED moves the record back to in progress and
     * takes the DDL lock again unless the view id is -1. Any other status changes nothing.
     */
    public void handleScheduleBasedOnSyncStatus(ZDBRequest req) throws Exception{
        if(syncStatus.equals(SYNCSTOPPED)){
            continueSync=false;
        }else if(syncStatus.equals(SYNCPAUSED) || syncStatus.equals(SYNCINPROGRESSGOTPAUSED)){
            continueSync=false;
            throw new ZDBException(ZDBMetaDataErrorCodes.SCHEDULE_PAUSED_OR_STOPPED_WHILE_RUNNING, new Object[0],null);
        }else if(syncStatus.equals(SYNCRETRIED)){
            updateSyncStatus(SYNCINPROGRESS, instanceID);
            if(viewID.longValue()!=-1) {
                ZDBMetaDataAPI.enableDDLLock(viewID, req);
            }
        }
    }

    /**
     * Reads the stored schedule import properties for the instance, decrypts the encrypted slots
     * and publishes them on the request. The returned array is the same object stored under
     * IMPORTPROPS. At least one row is expected, since result.get(0) throws on an empty result.
     */
    public Object[] getImportProps(Long instanceID, ZDBRequest req) throws Exception{
        String sql = SQLQueryAPI.getSQLString("GetSchImportProps", new Object[][] {
                {"INSTANCEID",instanceID},
        });
        ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbid));
        Object[] importProps = result.get(0);
        // Slots 3, 30, 31 and 32 are decrypted in place before any caller reads them.
        importProps[3]=EARUtil.decrypt(importProps[3]);
        importProps[30]=EARUtil.decrypt(importProps[30]);
        importProps[31]=EARUtil.decrypt(importProps[31]);
        importProps[32]=EARUtil.decrypt(importProps[32]);
        Type type = new TypeToken<List<ImportConfig>>(){}.getType();
        Gson gson = new Gson();
        // Slot 35 holds a JSON list of ImportConfig, and only its first element is used. When the
        // slot is null, no IMPORTCONFIG attribute is set.
        if(( importProps[35]!=null )) {
            ImportConfig config = ((List<ImportConfig>) gson.fromJson(importProps[35].toString(), type)).get(0);
            req.setAttribute("IMPORTCONFIG", config);
        }
        req.setAttribute("IMPORTPROPS", importProps);
        req.setAttribute("IMPORT_STR",impStr);
        return importProps;
    }

    /**
     * Loads the sync record for the instance into the fields, then checks other in-progress runs
     * on the same view. Any failure is logged with the instance and import string and rethrown.
     */
    public void fetchSyncEntries() throws Exception{
        try {
            String sql=SQLQueryAPI.getSQLString("GetSyncDetails",new Object[][]{
                    {"INSTANCEID",instanceID}});
            List<Object[]> result=SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(instanceID));
            // Without a sync record none of the fields below can be filled, so the run fails with
            // SCHEDULE_DETAILS_NOT_FOUND.
            if(result.isEmpty()){
                throw new ZDBException(ZDBMetaDataErrorCodes.SCHEDULE_DETAILS_NOT_FOUND, new Object[0], null);
            }
            Object[] syncEntries=result.get(0);
            viewID=(Long)syncEntries[1];
            dbid=(Long)syncEntries[2];
            viewName=(String)syncEntries[3];
            // Reset on each call so the flag reflects only the current listing of runs.
            anotherImportInProgress=false;
            impStr=(String)syncEntries[4];


            // Parsed through toString, so the status column is accepted whatever numeric type the
            // query returns.
            syncStatus=Integer.parseInt(syncEntries[5].toString());
            callBackClass=(String)syncEntries[6];
            updateImportProps=(Boolean)syncEntries[7];
            lastBatchReceivedTime=(Long)syncEntries[8];
            zuid=(Long)syncEntries[9];
            // Checks of other runs are skipped while no view exists.
            if(viewID!=null && viewID!=-1){
                sql=SQLQueryAPI.getSQLString("GetSyncInProgressForView",new Object[][]{
                        {"VIEWID",viewID}});
                List<Object[]> prevImpDetails=SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(instanceID));
                for(int i=0;i<prevImpDetails.size();i++){
                    Integer status=Integer.parseInt(prevImpDetails.get(i)[0].toString());
                    // Only rows still in progress under a different import string count; this
                    // run's own row is ignored.
                    if(status.equals(SYNCINPROGRESS) && !prevImpDetails.get(i)[1].equals(impStr)){
                        Long threasholdTime=System.currentTimeMillis()-Long.parseLong(ZDBGlobalSettings.get("default.batchimport.olderschedules", "259200000")); //default is 3 days
                        Long timeOfExecution=Long.parseLong(prevImpDetails.get(i)[3].toString());
                        Long instanceIdToBeDeleted=Long.parseLong(prevImpDetails.get(i)[2].toString());
                        // The timeout comes from the user's zdb.batch.import.scheduletimeout
                        // key-value setting and falls back to the global default when that lookup
                        // gives -1.
                        int timeout=Integer.valueOf(ZDBGeneralUtil.getValueInKeyValuePair(zuid,"zdb.batch.import.scheduletimeout",":"));
                        if(timeout==-1){
                            timeout=Integer.valueOf(ZDBGlobalSettings.get("default.batchimport.scheduletimeout","21600000"));
                        }
                        // There are three outcomes by start time. A run older than now minus the
                        // older-schedules setting has its sync entries deleted. A run newer than
                        // now minus the timeout sets anotherImportInProgress. A run between both
                        // limits is left alone.
                        if(timeOfExecution<threasholdTime){
                            sql=SQLQueryAPI.getSQLString("DeleteSyncEntries",new Object[][]{
                                    {"INSTANCEID",instanceIdToBeDeleted}});
                            SQLQueryAPI.executeUpdateInNewTxn(sql, null, new NewTxnAndSqlLogBinDets(false));
                        }
                        else if(timeOfExecution>(System.currentTimeMillis()-timeout)){
                            anotherImportInProgress=true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Failure in fetching sync entries"+instanceID+" for the impprt string :: "+impStr,e) ;
            throw e;
        }
    }

    /**
     * Sets the request attributes the batch imports rely on, takes the view id from slot 0 of the
     * import properties and runs the batch loop. init must have run first, since importParams is
     * read here.
     */
    public void doBatchImport(ZDBRequest request) throws Exception{
        request.setAttribute("DBID",dbid);
        request.setAttribute("INSTANCE_ID", instanceID);
        request.setAttribute("ZDB_IS_SCHEDULED", true);
        viewID=(Long)importParams[0];
        request.setAttribute("OBJID",(Long)importParams[0]);
        getBacthesandImport(instanceID,request,importParams);
    }

    /**
     * Converts the batch file to CSV when needed, then imports it into the view inside a new
     * transaction bounded by txntimeoutforeachBatch. The callback records the batch outcome in
     * currentBatchImportStatus, impStateImpStr and isLastBatchCommitted, so these fields change
     * only when the transaction body runs.
     */
    public void importData(ZDBRequest request,Long objId, Object[] params, Long instanceID, String filetobeImported) throws Exception{
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
        ImportConfig ic = new ImportConfig();
        String fileName = getCSVFile(filetobeImported,request,vc,params,ic,objId);
        ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                ImportResult ir = ZDBImportSchedule.batchImport(request, vc, fileName, ic);
                // Any skipped or warned row makes the batch a partial success. For example,
                // skipRowCnt 0 with warnRowCnt 2 gives SYNCPARTIALSUCCS, and both at 0 gives
                // SYNCSUCCESS.
                currentBatchImportStatus = (ir.skipRowCnt == 0 && ir.warnRowCnt == 0)? SYNCSUCCESS : SYNCPARTIALSUCCS;
                impStateImpStr= ir.impIdStr;
                isLastBatchCommitted=ir.canUpdateUserRes;
                return true;
            }
        };
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null, txntimeoutforeachBatch);
    }

    /**
     * Loads the configured callback class by name, builds an instance through its no-argument
     * constructor, and calls the first declared method named importStartListener with a map of the
     * view id and import string. Any error, including a missing class or method, is logged and not
     * thrown, so listener trouble does not stop the import.
     */
    public void scheduleStartListener(){
        try{
            Class<?> c= Class.forName(this.callBackClass);
            Constructor<?> cons=c.getConstructor(new Class[]{});
            cons.newInstance(new Object[]{});
            HashMap hm=new HashMap();
            hm.put("OBJID",viewID);
            hm.put("IMPSTR",impStr);
            for(int i=0;i<c.getDeclaredMethods().length;i++){
                if(c.getDeclaredMethods()[i].getName().equals("importStartListener")){
                    c.getDeclaredMethods()[i].invoke(new Object(), hm);
                    break;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Failure in ImportCallBack Method for the instanceID ::"+instanceID+" for the import string :: "+impStr,e);
        }

    }

    /**
     * Reports the end of a run to the callback class with a map of the view, database, import
     * string, status, request, new-table flag and import properties. ERRORMSG is added only when a
     * message is given. Unlike the start listener, it does not stop at the first match, so every
     * declared method named importEndListener is called. Errors are logged and not thrown.
     */
    public void scheduleEndListener(int syncStatus, ZDBRequest req, String errorMsg){
        try{
            Class<?> c= Class.forName(this.callBackClass);
            Constructor<?> cons=c.getConstructor(new Class[]{});
            cons.newInstance(new Object[]{});
            HashMap hm=new HashMap();
            hm.put("OBJID",viewID);
            hm.put("VIEWNAME",viewName);
            hm.put("DBID",dbid);
            hm.put("IMPSTR",impStr);
            hm.put("SYNCSTATUS",syncStatus);
            hm.put("REQUEST",req);
            hm.put("ISNEWTABLE",isNewTable);
            hm.put("IMPORTPARAMS",importParams);
            if(errorMsg!=null){
                hm.put("ERRORMSG",errorMsg);
            }
            for(int i=0;i<c.getDeclaredMethods().length;i++){
                if(c.getDeclaredMethods()[i].getName().equals("importEndListener")){
                    c.getDeclaredMethods()[i].invoke(new Object(), hm);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Failure in ImportCallBack Method for the instanceID ::"+instanceID+" for the import string :: "+impStr,e);
        }
    }

    /**
     * Batch files and sync rows are removed first. Then the DDL lock is released and the status
     * set to SYNCSUCCESS before listeners are told. Failures inside deleteSyncEntries are only
     * logged, so they do not keep the lock held.
     */
    public void handleSuccess(ZDBRequest req) throws Exception{
        deleteSyncEntries();
        ZDBMetaDataAPI.releaseDDLLock(viewID, req);
        updateSyncStatus(SYNCSUCCESS, instanceID);
        // The field still holds the status fetched by the last init, so a run that was in progress
        // reports its last batch result. For example, SYNCINPROGRESS with a partial last batch
        // reports SYNCPARTIALSUCCS; any other fetched status is passed through as is.
        scheduleEndListener(syncStatus==SYNCINPROGRESS ? currentBatchImportStatus : syncStatus,req,null);
    }

    /**
     * Chooses a failure path. Without an import string, the record is just marked failed and the
     * lock released. A ZDBException whose message is SCHEDULE_PAUSED_OR_STOPPED marks the run
     * paused, queues cleanup and tells listeners. Any other failure marks the run failed, stores
     * the reason and an audit row, and tells listeners. For TRUNCATEADD or DELETEUPDATEADD it also
     * drops the per-run temp table.
     */
    public void handleFailure(ZDBRequest req,Exception exe) throws Exception{
        if(impStr==null){
            updateSyncStatus(SYNCFAILED, instanceID);
            if(viewID!=null) {
                ZDBMetaDataAPI.releaseDDLLock(viewID, req);
            }
        }else if(exe instanceof ZDBException && exe.getLocalizedMessage().equals("SCHEDULE_PAUSED_OR_STOPPED")){
            updateSyncStatus(SYNCPAUSED, instanceID);
            if(viewID!=null && viewID.longValue()!=-1) {
                ZDBMetaDataAPI.releaseDDLLock(viewID, req);
            }
            // Queues a one-time cleanup task keyed by the import string. createCleanupScheduler
            // adds none if one already exists for it.
            createCleanupScheduler();
            String errorMsg = RequestLogUtil.logException(req, exe, true).getMsgForClient(req);
            scheduleEndListener(SYNCPAUSED,req,errorMsg);
        }else{
            updateSyncStatus(SYNCFAILED, instanceID);
            if(viewID.longValue()!=-1) {
                ZDBMetaDataAPI.releaseDDLLock(viewID, req);
            }
            createCleanupScheduler();
            // The stored reason, the audit row and the listener message each build the client
            // message from the same exception. The audit uses userErrorMsg instead when an upload
            // error was recorded.
            updateSyncFailureReason(req,exe);
            updateImportAudit(req, exe);
            String errorMsg = RequestLogUtil.logException(req, exe, true).getMsgForClient(req);
            scheduleEndListener(SYNCFAILED,req,errorMsg);
            if (importParams != null && (importParams[4].equals("TRUNCATEADD")||importParams[4].equals("DELETEUPDATEADD"))) {
                // The name joins the latest batch's impIdStr and the view id. For example,
                // impIdStr "abc" and view 42 give temp_abc_42, and before any batch ran the first
                // part is "start".
                String tempTableName="temp_"+impStateImpStr+"_"+viewID;
                // IF EXISTS keeps the drop from failing when the batches never created the table.
                DDLApi.executeDDLUpdate("drop table  IF EXISTS "+tempTableName,new RptSQLAdapter(viewID).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
                LOGGER.log(Level.INFO,"temp table {0} dropped due to exception in batch import",tempTableName);
            }
        }
    }

    /**
     * Stores a client-facing failure message on the sync record in its own transaction. If
     * building that message fails, the raw exception message is stored instead. The text is
     * escaped for SQL before binding.
     */
    private void updateSyncFailureReason(ZDBRequest req,Exception exe) throws Exception{
        String errorMsg;
        try {
            errorMsg = RequestLogUtil.logException(req, exe, true).getMsgForClient(req);
        } catch (Exception e) {
            errorMsg = exe.getMessage();
        }
        Object[][] bindObj={
                {"ERRORMSG",EscapeUtil.escSplCharsAsSQL(errorMsg)},
                {"INSTANCEID",instanceID}
        };
        String sql=SQLQueryAPI.getSQLString("UpdateSYNCFailureMsg",bindObj);
        SQLQueryAPI.executeUpdateInNewTxn(sql,new RptSQLAdapter(instanceID), new NewTxnAndSqlLogBinDets(false));
    }

    /**
     * Queues a one-time cleanup job for this import string inside a new transaction, unless a
     * DELIMPSTR task input for it already exists. Repeated failures or pauses of the same instance
     * and string therefore add at most one job. The scheduler name comes from the older-schedules
     * setting and the job runs on the import thread pool. Any failure is logged and rethrown.
     */
    public void createCleanupScheduler() throws Exception{
        try {
            ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    Row row = ZRAbstractSchedulerUtil.getZRDefaultTaskInput(instanceID, impStr, "DELIMPSTR");
                    if(row==null){
                        long threasholdtime=Long.valueOf(ZDBGlobalSettings.get("default.batchimport.olderschedules","259200000"));
                        String schedulerName=ZDBSchedulerUtil.getOneTimeSchedulerName(threasholdtime);
                        DefaultTaskInputParams uniqDtIp=new DefaultTaskInputParams(impStr,"DELIMPSTR","java.lang.String");
                        ArrayList<DefaultTaskInputParams> additionaldtIpList=new ArrayList<>();
                        MandatoryJobProps mjp=ZDBSchedulerUtil.getMandatoryJobProps(BATCH_IMPORT_CLEANUP_CLASS_DETAILS,uniqDtIp, additionaldtIpList, schedulerName, false, null, null);
                        OptJobProps ojp=null;
                        mjp.setThreadPoolName(ZDBImportUtil.ZR_IMPORT_THREADPOOL_NAME);
                        // On-premise builds set a fixed owner id on the job.
                        if(ZDBUtil.IS_ONPREMISE_BUILD) {
                            mjp.setOwnerZuId(-2L);
                        }
                        ZDBSchedulerUtil.addSchedule(mjp, ojp);
                    }
                    return true;
                }
            };
            ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception in creating cleanup scheduler for batch import::",e);
            throw e;
        }
    }

    /**
     * Task name and class of the cleanup job, handed to getMandatoryJobProps.
     */
    public static final String[] BATCH_IMPORT_CLEANUP_CLASS_DETAILS={"ZDBBatchUploadCleanupTask",
            "com.adventnet.zoho.db.batchimport.ZDBBatchUploadCleanupTask"};

    /**
     * Writes a failure audit row with zero counts and the error text, in a new transaction that
     * also marks the view config modified. Nothing is written when the view id is null or -1. For
     * TRUNCATEADD and DELETEUPDATEADD, earlier audit rows of this import string are removed first,
     * so only this failure row remains for it.
     */
    public void updateImportAudit(ZDBRequest request,Exception exc) throws Exception{
        String errorMsg = userErrorMsg!=null ? userErrorMsg : RequestLogUtil.logException(request, exc, true).getMsgForClient(request);
        Long endTime = System.currentTimeMillis();
        Long schTime = System.currentTimeMillis();
        Long objId=viewID;
        if(objId!=null && objId!=-1) {
            ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    ZDBCacheAPI.setConfigModified(objId, (ZDBRequest) callBackData);
                    if (importParams != null && (importParams[4].equals("TRUNCATEADD") || importParams[4].equals("DELETEUPDATEADD"))) {
                        deleteFromImportAuditWithImpString(impStr, viewID);
                    }
                    try {
                        SQLQueryAPI.executeUpdate("ZDBSetImportAudit", new Object[][]{
                                {"OBJID", objId},
                                {"IMPORTEDTIME", schTime},
                                {"TOTCOLS", 0},
                                {"SUCCESSCOLS", 0},
                                {"TOTROWS", 0},
                                {"SUCCESSROWS", 0},
                                {"WARNROWS", 0},
                                {"FAILROWS", 0},
                                {"ERRORREPORT", errorMsg},
                                {"IMPORTTIMEEND", endTime},
                                {"IMPORT_STR", impStr},
                                {"IMPORTTYPE", importParams!=null ? importParams[4] : ""},
                                {"ZUID", zuid}
                        }, new RptSQLAdapter(objId));
                    } catch (DataTruncation dt) {
                        // A DataTruncation from the audit insert is logged and ignored, so the
                        // transaction still returns true.
                        LOGGER.log(Level.INFO, "Data Truncation Error " + dt.getMessage());
                    }
                    return true;
                }
            }, request);
        }
    }

    /**
     * Rewrites the stored import properties from importParams in a new transaction. This happens
     * only when the sync record asks for it and the database is not an OData one.
     */
    public void updateImportProps(ZDBRequest req )throws Exception{
        if( updateImportProps ) {
            ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    if (!ZRODataAPI.isOData(dbid, req)) {
                        Object[] schImportProps = setImportProps(importParams);
                        ZDBImportUtil.setImportProps(schImportProps);
                    }
                    return true;
                }
            }, req);
        }
    }

    /**
     * Merges the schedule's values into the stored import property array. Slots 0 to 32, that is
     * 33 values, are copied from the schedule, and later slots keep their stored values. When
     * nothing is stored for the view in slot 0, a new 40-slot array is used, leaving slots 33 to
     * 39 null. The input must have at least 33 slots.
     */
    public Object[] setImportProps(Object[] schImportProps) throws Exception{
        Object[] importProps = ZDBImportUtil.getImportProps((Long)schImportProps[0]);
        if(importProps == null) {
            importProps = new Object[40];
        }
        for(int i=0; i<=32; i++) {
            importProps[i] = schImportProps[i];
        }
        return importProps;
    }

    /**
     * Runs an import whose target table does not exist yet. The first batch file creates the table
     * through a CSV import and sets viewID, and later batches go through importData into that
     * table. It loops until uploads are marked finished, waiting while no file is listed.
     */
    public void createTable(ZDBRequest req) throws Exception{
        isNewTable=true;
        req.setAttribute("DBID", dbid);
        req.setAttribute("INSTANCE_ID", instanceID);
        req.setAttribute("ZDB_IS_SCHEDULED", true);
        updateSyncStatus(SYNCINPROGRESS,instanceID);
        do{
            String sql=SQLQueryAPI.getSQLString("GetDFSFilesTobeUploaded",new Object[][]{
                    {"INSTANCEID",instanceID}});
            ArrayList result=SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(dbid));
            sql=SQLQueryAPI.getSQLString("GetFileUploadStatus",new Object[][]{
                    {"INSTANCEID",instanceID}});
            fileDownloadStatus=(Integer)SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbid));
            // With no file listed and uploads not finished, a recorded upload failure ends the run
            // at once with the stored error text. Otherwise the loop waits a minute and gives up
            // when the last batch is older than the allowed gap.
            if(result.isEmpty() && fileDownloadStatus!=FILESUPLOADEDSUCCESSFULLY) {
                if(fileDownloadStatus == FAILUREWHILEUPLOADINGFILES){
                    sql=SQLQueryAPI.getSQLString("GetSyncErrorMsg",new Object[][]{
                            {"INSTANCEID",instanceID}});
                    userErrorMsg=(String)SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbid));
                    throw new ZDBException(ZDBMetaDataErrorCodes.LAST_BATCH_NOT_RECEIVED, new Object[0], null);
                }
                Thread.sleep(60*1000l);
                // The allowed gap is the user's wait.time.between.batches property, falling back
                // to the global setting of the same name.
                if((System.currentTimeMillis()-lastBatchReceivedTime)>Long.parseLong(ZDBUserProps.getUserProp("wait.time.between.batches", req, zuid, ZDBGlobalSettings.get("wait.time.between.batches", "1200000")))){
                    throw new ZDBException(ZDBMetaDataErrorCodes.LAST_BATCH_NOT_RECEIVED, new Object[0], null);
                }
            }

            sql=SQLQueryAPI.getSQLString("GetUploadedFileCount",new Object[][]{
                    {"INSTANCEID",instanceID}});
            ArrayList filesUploadedSucceessfully=SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(dbid));
            // The first batch is the one that creates the table. That applies only when
            // GetUploadedFileCount lists no file for the instance.
            Boolean isFirstBatch=filesUploadedSucceessfully.size()==0;
            for(int i=0;i<result.size();i++){
                // init runs before every file, so a stop or pause stored in the meantime ends the
                // loop. It also refreshes lastBatchReceivedTime and the other sync fields.
                init(req);
                if(!continueSync){
                    return;
                }
                // Each batch is copied from DFS into a new temp file in the imported-file
                // directory, named from the instance id and the current time.
                File newFile=ZDBFileUtil.createTempFile(ZDBImportUtil.IMPORTED_FILE_DIR +instanceID+System.currentTimeMillis(), "", ZDBImportUtil.IMPORTED_FILE_DIR);
                OutputStream out=new FileOutputStream(newFile);
                Long dbId=Long.parseLong(req.getAttribute("DBID").toString());
                Long pkId=Long.parseLong(result.get(i).toString());
                DFSUtil.readFileForDB(out, pkId, dbId);
                sql = SQLQueryAPI.getSQLString("UpdateDFSFileStatus", new Object[][] {
                        {"DFSID", pkId},
                        {"STATUS", BATCHREADFORIMPORT},
                });
                SQLQueryAPI.executeUpdateInNewTxn(sql, null, new NewTxnAndSqlLogBinDets(false));
                // For the first batch, the table schema comes from the stored ImportConfig if
                // there is one. Otherwise it is detected from the file with type upgrades allowed.
                if(isFirstBatch) {
                    req.setAttribute("FILENAME", newFile.getName());
                    ImportConfig ic = req.getAttribute("IMPORTCONFIG")!=null ? (ImportConfig) req.getAttribute("IMPORTCONFIG") : new ImportConfig();
                    ic.initializeForFileUploaded(req);
                    if(req.getAttribute("IMPORTCONFIG")==null) {
                        ic.typeUpgradable = true;
                        ic.identifyTableSchema(true, null, req);
                    }
                    /*import CSV file which creates table and imports data*/
                    req.setAttribute("TABLENAME",viewName);
                    // One-slot array so the transaction callback can hand its ImportResult back to
                    // this method.
                    final Object[] ir = new Object[1];
                    ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                        @Override
                        public boolean executeCode(Object callBackData) throws Exception {
                            ir[0] =ImportDataController.importCSVFile(req, ic, dbid, null, true);
                            ImportResult imr = (ImportResult) ir[0];
                            HashMap hm = new HashMap();
                            ic.setInfoAsAttrs(hm);
                            ((ImportResult) ir[0]).setInfoAsAttrs(hm);
                            // The new table's id is written into slot 0 of importParams, so later
                            // batches and the stored properties target the created table.
                            importParams[0] = ((ImportResult) ir[0]).objId;
                            if(updateImportProps){
                                ZDBImportUtil.setImportProps(importParams);
                            }
                            currentBatchImportStatus = (((ImportResult) ir[0]).skipRowCnt == 0 && ((ImportResult) ir[0]).warnRowCnt == 0)? SYNCSUCCESS : SYNCPARTIALSUCCS;

                /* update the import audit table */
                            try {
                                Long importTime = System.currentTimeMillis();
                                SQLQueryAPI.executeUpdate("ZDBSetImportAudit", new Object[][]{
                                        {"OBJID", imr.objId},
                                        {"IMPORTEDTIME", importTime},
                                        {"TOTCOLS", imr.totCols},
                                        {"SUCCESSCOLS", (imr.totCols - imr.skipColCnt)},
                                        {"TOTROWS", imr.totalRowCnt},
                                        {"SUCCESSROWS", imr.successRowCnt},
                                        {"WARNROWS", imr.warnRowCnt},
                                        {"FAILROWS", imr.skipRowCnt},
                                        {"ERRORREPORT", imr.reportMsg},
                                        {"IMPORTTIMEEND", importTime},
                                        {"IMPORT_STR", impStr},
                                        {"IMPORTTYPE", importParams[4]},
                                        {"ZUID", zuid}
                                }, new RptSQLAdapter(dbid));
                            } catch (java.sql.DataTruncation dt) {
                                LOGGER.log(Level.INFO, "Data Truncation Error " + dt.getMessage());
                            }
                            ImportDataController.updateUserResourcesInfo(((ImportResult) ir[0]), req);
                            return true;
                        }
                    };
                    ZDBPackageAccessUtil.invokeInNewTransaction(iit, null, txntimeoutforeachBatch);
                    // After the transaction, viewID and the sync record point at the new table, so
                    // later init calls and batches use it.
                    viewID=((ImportResult) ir[0]).objId;
                    sql=SQLQueryAPI.getSQLString("UpdateViewIDonTableCreation",new Object[][]{
                            {"VIEWID",viewID},
                            {"INSTANCEID",instanceID}});
                    SQLQueryAPI.executeUpdateInNewTxn(sql, new RptSQLAdapter(dbId), new NewTxnAndSqlLogBinDets(false));
                }else {
                    // Later batches take the DDL lock on the created table and import with the
                    // schedule time set on the request.
                    ZDBMetaDataAPI.enableDDLLock(viewID, req);
                    req.setAttribute("OBJID", (Long) importParams[0]);
                    Long schTime = System.currentTimeMillis();
                    req.setAttribute("SCHEDULETIME", schTime);
                    importData(req, (Long) importParams[0], importParams, instanceID, newFile.getName());
                }
                isFirstBatch=false;
                sql = SQLQueryAPI.getSQLString("UpdateDFSFileStatus", new Object[][] {
                        {"DFSID", pkId},
                        {"STATUS", BATCHIMPORTEDSUCCESSFULLY},
                });
                SQLQueryAPI.executeUpdateInNewTxn(sql, new RptSQLAdapter(dbId), new NewTxnAndSqlLogBinDets(false));
            }
            // The sync record is re-read after each pass. The loop condition uses the upload
            // status read during the pass, so a pass that saw FILESUPLOADEDSUCCESSFULLY ends the
            // run.
            init(req);
        }while(fileDownloadStatus!=FILESUPLOADEDSUCCESSFULLY);
    }

    /**
     * Deletes the instance's DFS batch files and its sync rows in one new transaction. A failure
     * is logged and not thrown, so handleSuccess still releases the lock and reports.
     */
    private void deleteSyncEntries() throws Exception{
        try {
            ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    String sql = SQLQueryAPI.getSQLString("GetDFSFileIds", new Object[][]{
                            {"INSTANCEID", instanceID}
                    });
                    List dfsIds = SQLQueryAPI.getAsList(sql, 1, null);

                    // deleteDFSFiles is called only when there are ids to delete.
                    if (dfsIds.size() > 0) {
                        DFSUtil.deleteDFSFiles(dfsIds);
                    }
                    sql = SQLQueryAPI.getSQLString("DeleteSyncEntries", new Object[][]{
                            {"INSTANCEID", instanceID}
                    });
                    SQLQueryAPI.execute(sql, null);
                    return true;
                }
            };
            ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
        } catch (Exception exe) {
            LOGGER.log(Level.SEVERE, "Failure in deleting dfs entries from shareinfo namespace for the instance ::" + instanceID + " for the import string :: " + impStr + " EXC :", exe);
        }
    }

    /**
     * Writes a status code to the sync record of the given instance in a new transaction. Being
     * static, it needs no loaded handler.
     */
    public static void updateSyncStatus(Integer status, Long instanceID) throws Exception{
        String sql=SQLQueryAPI.getSQLString("UpdateBacthImportStatus",new Object[][]{
                {"STATUS",status},
                {"INSTANCEID",instanceID}});
        SQLQueryAPI.executeUpdateInNewTxn(sql,new RptSQLAdapter(instanceID), new NewTxnAndSqlLogBinDets(false));
    }

    /**
     * Returns the name of a CSV file to import for the batch. HTML, XLS and XLSX files are
     * converted to CSV, JSON and XML files are flattened to CSV by their node-to-column mapping,
     * and any other type is returned unchanged. Reads slots 1, 3, 15, 17, 18, 19 and 23 of the
     * import properties.
     */
    public String getCSVFile(String inputFile, ZDBRequest request, ViewConfig vc, Object[] params, ImportConfig ic, Long objId) throws Exception {
        String fileType = params[1].toString();
        request.setAttribute("FILETYPE", fileType);
        boolean isJSONImp = ImportConfig.isJSONFileType(request);
        String filePath = null;
        if("HTML".equalsIgnoreCase(fileType) || "XLS".equalsIgnoreCase(fileType) || "XLSX".equalsIgnoreCase(fileType)) {
            filePath = ic.impFileDir + inputFile;
            request.setAttribute("IMPORTHIDDENROWS", params[18]);
            request.setAttribute("IMPORTHIDDENCOLS", params[19]);
            request.setAttribute("ZDBFILENAME",params[3].toString());
            inputFile = ZDBImportUtil.getCSVFileName(request, filePath, (Integer)params[15], null, false, ZDBImportUtil.IMPORTED_FILE_DIR);
        } else if(isJSONImp || ImportConfig.isXMLFileType(request)) {

            // match the stored node to column mapping of the view against its columns
            String sql = SQLQueryAPI.getSQLString("GetJSONNodeColumnMap", new Object[][]{
                    {"OBJID",objId}
            });
            ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(sql, null);

            ArrayList<String> allowedNodes=new ArrayList<>();
            Map<String,String> nodeDispNameMap=new HashMap<String,String>();
            // Only mapped nodes whose column still exists in the view are kept. Each maps to the
            // display name in slot 2 of its column details.
            for(int i=0; i<result.size(); i++){
                Object[] jsonNodeColMap = result.get(i);
                Long colId = (Long)jsonNodeColMap[0];
                String jsonNodeString = (String)jsonNodeColMap[1];
                //check whether column present in the view
                Object[] colDet = vc.viewColsMap.get(colId);
                if(colDet!=null){
                    String colDispName = (String)colDet[2];
                    nodeDispNameMap.put(jsonNodeString,colDispName);
                    allowedNodes.add(jsonNodeString);
                }
            }


            // Slot 23 is passed on as RETAIN_COLNAMES, and slot 17 is the newCol flag.
            Boolean retainColNames=(Boolean)params[23];
            request.setAttribute("RETAIN_COLNAMES", retainColNames);
            boolean newCol = (boolean)params[17];
            String fileTypeValue = isJSONImp ? "JSON" : "XML";
            String csvFileName= request.getZUID()+""+System.currentTimeMillis()+ ".csv";
            // When newCol is false and some mapped node survived, conversion is limited to those
            // nodes. Otherwise all nodes are converted, with null in place of the node list.
            if(!newCol && allowedNodes.size()>0){
                inputFile = isJSONImp? ZDBImportUtil.convertJSONToCSV(ic.impFileDir, inputFile, request, retainColNames, allowedNodes, nodeDispNameMap) :
                        ZDBImportUtil.convertXMLToCSV(ic.impFileDir, inputFile, allowedNodes, request, nodeDispNameMap, retainColNames);
            }else{
                inputFile = isJSONImp ? ZDBImportUtil.convertJSONToCSV(ic.impFileDir, inputFile, request, retainColNames, null,nodeDispNameMap) :
                        ZDBImportUtil.convertXMLToCSV(ic.impFileDir, inputFile, null, request,nodeDispNameMap, retainColNames);

            }
        }
        return inputFile;
    }

    /**
     * Imports uploaded batch files into the existing view, pass after pass, until uploads are
     * marked finished. Each pass lists pending files and imports all but the newest while uploads
     * go on. Every file is marked read before and imported after its import, and only the final
     * file of a finished upload may commit.
     */
    public void getBacthesandImport(Long instanceID, ZDBRequest req, Object[] impProps) throws Exception{
        req.setAttribute(ISBATCHIMPORTFRAMEWORK,true);
        updateSyncStatus(SYNCINPROGRESS,instanceID);
        // The run is marked in progress and the view's DDL lock is taken before any batch.
        // handleSuccess and handleFailure release it.
        ZDBMetaDataAPI.enableDDLLock(viewID, req);
        do{
            // The status is read before the listing, so a listing taken after uploads finished
            // holds every file.
            String sql=SQLQueryAPI.getSQLString("GetFileUploadStatus",new Object[][]{
                    {"INSTANCEID",instanceID}});
            fileDownloadStatus=(Integer)SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbid));
            sql=SQLQueryAPI.getSQLString("GetDFSFilesTobeUploaded",new Object[][]{
                    {"INSTANCEID",instanceID}});
            ArrayList result=SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(dbid));
            // With at most one file listed and uploads not finished, nothing is importable yet.
            // The pass either fails on a recorded upload error, or waits a minute and fails once
            // the last batch is older than wait.time.between.batches.
            if(result.size()<=1 && fileDownloadStatus!=FILESUPLOADEDSUCCESSFULLY) {
                if(fileDownloadStatus == FAILUREWHILEUPLOADINGFILES){
                    sql=SQLQueryAPI.getSQLString("GetSyncErrorMsg",new Object[][]{
                            {"INSTANCEID",instanceID}});
                    userErrorMsg=(String)SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbid));
                    throw new ZDBException(ZDBMetaDataErrorCodes.LAST_BATCH_NOT_RECEIVED, new Object[0], null);
                }
                Thread.sleep(60*1000l);
                if((System.currentTimeMillis()-lastBatchReceivedTime)>Long.parseLong(ZDBUserProps.getUserProp("wait.time.between.batches", req, zuid, ZDBGlobalSettings.get("wait.time.between.batches", "1200000")))){
                    throw new ZDBException(ZDBMetaDataErrorCodes.LAST_BATCH_NOT_RECEIVED, new Object[0], null);
                }
            }

            sql=SQLQueryAPI.getSQLString("GetUploadedFileCount",new Object[][]{
                    {"INSTANCEID",instanceID}});
            ArrayList filesUploadedSucceessfully=SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(dbid));
            // The first batch is the pass's first file when GetUploadedFileCount lists nothing.
            // Only that batch rewrites the stored import properties.
            Boolean isFirstBatch=filesUploadedSucceessfully.size()==0;
            Boolean isLastBatch=false;
            // Until uploads finish, the newest file waits for a later listing, so that the run
            // always ends with a batch that commits.
            int batchCount=fileDownloadStatus==FILESUPLOADEDSUCCESSFULLY ? result.size() : result.size()-1;
            // For example, three files listed while uploads continue give batchCount 2, and the
            // same three after uploads finish give 3. An empty listing before uploads finish gives
            // -1, so that pass imports nothing.
            for(int i=0;i<batchCount;i++){
                init(req);
                if(!continueSync){
                    return;
                }
                // Only the last listed file of a finished upload counts as the last batch, and
                // only it gets ZOHO_CANCOMMIT true.
                if(i==result.size()-1 && fileDownloadStatus==FILESUPLOADEDSUCCESSFULLY){
                    isLastBatch=true;
                }

                // The import properties are read from the request on every file, since an earlier
                // batch may have switched their import type.
                Object[] importProps=(Object[])req.getAttribute("IMPORTPROPS");
                Long viewId=(Long)importProps[0];
                String importType=importProps[4].toString();
                Boolean isNewImpImpln=ZDBImportUtil.isNewImportImplmn(viewId,importType,req,false);
                // The previous batch's impIdStr is passed on; the first batch passes the initial
                // value "start".
                req.setAttribute("ZOHO_IMPIDSTR",impStateImpStr);
                Boolean cancommit=isLastBatch;
                req.setAttribute("ZOHO_CANCOMMIT",cancommit);
                // After a batch reports canUpdateUserRes, TRUNCATEADD and DELETEUPDATEADD are
                // rewritten to APPEND in the request's properties, so later batches append instead
                // of truncating or deleting again.
                if((importProps[4].equals("TRUNCATEADD") || importProps[4].equals("DELETEUPDATEADD"))&& isLastBatchCommitted){
                    importProps[4]="APPEND";
                    req.setAttribute("IMPORTPROPS",importProps);
                }
                File newFile=ZDBFileUtil.createTempFile(ZDBImportUtil.IMPORTED_FILE_DIR +instanceID+System.currentTimeMillis(), "", ZDBImportUtil.IMPORTED_FILE_DIR);
                OutputStream out=new FileOutputStream(newFile);
                Long dbId=Long.parseLong(req.getAttribute("DBID").toString());
                Long pkId=Long.parseLong(result.get(i).toString());
                // The file is marked read for import before its bytes are copied out of DFS.
                sql = SQLQueryAPI.getSQLString("UpdateDFSFileStatus", new Object[][] {
                        {"DFSID", pkId},
                        {"STATUS", BATCHREADFORIMPORT},
                });
                SQLQueryAPI.executeUpdateInNewTxn(sql, null, new NewTxnAndSqlLogBinDets(false));
                DFSUtil.readFileForDB(out, pkId, dbId);
                Long schTime = System.currentTimeMillis();
                req.setAttribute("SCHEDULETIME", schTime);
                // importData gets the impProps passed in and viewID, not the request's properties
                // read above.
                importData(req,viewID, impProps, instanceID, newFile.getName());
                // Stored properties are rewritten only after the first batch, and only if
                // updateImportProps is set.
                if( isFirstBatch)
                    updateImportProps(req);
                isFirstBatch=false;
                sql = SQLQueryAPI.getSQLString("UpdateDFSFileStatus", new Object[][] {
                        {"DFSID", pkId},
                        {"STATUS", BATCHIMPORTEDSUCCESSFULLY},
                });
                SQLQueryAPI.executeUpdateInNewTxn(sql, null, new NewTxnAndSqlLogBinDets(false));
            }
            // The sync record is re-read after each pass. The loop repeats unless the upload
            // status read at the start of the pass was FILESUPLOADEDSUCCESSFULLY.
            init(req);
        }while(fileDownloadStatus!=FILESUPLOADEDSUCCESSFULLY);
    }

    /**
     * Deletes import audit rows carrying the given import string through an adapter for the object
     * id. updateImportAudit calls it before writing a failure row.
     */
    static void deleteFromImportAuditWithImpString(String impStr, Long objId) throws Exception {
        SQLQueryAPI.executeUpdate("ZDBDelImportAudit",new Object[][]{
                {"IMPORT_STR",impStr}
        }, new RptSQLAdapter(objId));
    }
}
