/*
 * Runs a copy of one database. execute builds the copy options from the subclass's
 * getCopyDBOptions plus the task's own fields, checks with the payment API that the copy is
 * allowed, and fetches the source metadata into a fetcher. It then runs CopyDBTxnInvoker either
 * outside a transaction or inside one, depending on a global setting. executeInTxn performs the
 * copy and then, in a nested transaction, copies data, formats, sharing, schedulers and other
 * extras before calling the subclass's copyDBEndListener. The new database ID travels back through
 * slot 5 of a shared callback array.
 */
package com.adventnet.zoho.db.copydb;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBFormatAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.sqltable.LazyRefreshQueryTable;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.zoho.reports.cache.ZRCacheProvider;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.framework.template.ZDBCopyReportUtil;
import com.zoho.reports.metadata.organization.ZROrganization;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ZDBCopyDBTask implements SQLQueryColConstants
{

    Long dbToCopy;
    String newDBName;
    String newDBDesc;
    boolean copyWithData;
    boolean isPublic;
    String createdByService =null;
    boolean onlyTables = false;
    ArrayList<Long> selectedObjIds = null;
    ZDBCopyDBOptsHandler cpyDBOptsHandler = null;
    private static final Logger LOGGER = Logger.getLogger(ZDBCopyDBTask.class.getName());
    /**
     * Fallback used when the configured timeout cannot be parsed; it matches the setting's own
     * default of 7200.
     */
    private int copyDBTransactionTimeOut = 7200;
    public boolean copyWithImportSource = false;

    public ZDBCopyDBTask(Long dbToCopy, String newDBName, String newDBDesc,boolean copyWithData, boolean isPublic) 
    {
        this.dbToCopy = dbToCopy;
        this.newDBName = newDBName;
        this.newDBDesc = newDBDesc;
        this.copyWithData = copyWithData;
        this.isPublic = isPublic;
    }
    public ZDBCopyDBTask(Long dbToCopy, String newDBName, String newDBDesc,boolean copyWithData, boolean isPublic, boolean copyWithImportSource) 
    {
        this(dbToCopy, newDBName, newDBDesc,copyWithData, isPublic);
        this.copyWithImportSource = copyWithImportSource;
    }
    public ZDBCopyDBTask(Long dbToCopy, String newDBName, String newDBDesc,boolean copyWithData, boolean isPublic, String createdByService,boolean onlyTables)
    {
        this(dbToCopy, newDBName, newDBDesc,copyWithData, isPublic,createdByService);
        this.onlyTables = onlyTables;
    }
    /**
     * Chains through the createdByService constructor, so all earlier fields are set before the
     * selection and the import-source flag.
     */
    public ZDBCopyDBTask(Long dbToCopy, String newDBName, String newDBDesc,boolean copyWithData, boolean isPublic, String createdByService,boolean onlyTables,ArrayList<Long> selectedObjIds, boolean copyWithImportSource)
    {
        this(dbToCopy, newDBName, newDBDesc,copyWithData, isPublic,createdByService,onlyTables);
        this.selectedObjIds = selectedObjIds;
        this.copyWithImportSource=copyWithImportSource;
    }
    public ZDBCopyDBTask(Long dbToCopy, String newDBName, String newDBDesc,boolean copyWithData, boolean isPublic, String createdByService,boolean onlyTables,ArrayList<Long> selectedObjIds, ZDBCopyDBOptsHandler cpyDBOptsHandler)
    {
        this(dbToCopy, newDBName, newDBDesc,copyWithData, isPublic,createdByService,onlyTables);
        this.selectedObjIds = selectedObjIds;
        this.cpyDBOptsHandler = cpyDBOptsHandler;
    }
    public ZDBCopyDBTask(Long dbToCopy, String newDBName, String newDBDesc,boolean copyWithData, boolean isPublic, String createdByService)
    {
        this(dbToCopy, newDBName, newDBDesc,copyWithData, isPublic);
        this.createdByService = createdByService;
    }

    public Long execute(ZDBRequest req) throws Exception{
        Long zuId = ZDBSecurityAPI.getZUID();
        boolean isNewlyCreatedOrgReq = false;
        // Only the exact string "true" marks a newly created org user request, and such a request
        // forces the transactional path below.
        String newlyCreatedOrgUserReq = (String) req.getAttribute("Newly_Created_Org_UserReq");
        if(newlyCreatedOrgUserReq != null && "true".equals(newlyCreatedOrgUserReq)){ 
            isNewlyCreatedOrgReq = true;
        }
        ZDBCopyDBOptions cpDBOpts = getCopyDBOptions();
        // copyWithData always overrides the subclass default, while onlyTables, the selected IDs
        // and the handler replace option values only when the task has them set, so a subclass's
        // own choice survives otherwise.
        cpDBOpts.copyWithData = copyWithData;
        if(onlyTables){
            cpDBOpts.onlyTables = onlyTables;
        }
        if (selectedObjIds != null) {
            cpDBOpts.selectedObjIds = ZDBGeneralUtil.getListAsCSV(selectedObjIds);
        }
        if(cpyDBOptsHandler != null){
            cpDBOpts.cpyDBOptsHandler = cpyDBOptsHandler;
        }
		Object[] dbDetails = validateAndGetDBDetails(zuId, req, cpDBOpts);        
        // When no admin IDs were set by the options or by validation, the current user becomes
        // both the old and the new admin, so sharing updates and the cache drop later have an ID
        // to use.
        if(cpDBOpts.newAdminZUID == null) {
            cpDBOpts.newAdminZUID = zuId;
            cpDBOpts.oldAdminZUID = zuId;
        }

        if(copyWithImportSource){
            cpDBOpts.copyWithImportSource = this.copyWithImportSource;
        }
        
        // Compares the caller with the source database's owner ID to mark a same-account copy.
        if(zuId.equals(ZDBZIDUtil.getZUIDFromDBId(dbToCopy, req))){
            cpDBOpts.isSameAccount = true;
        }
        // The fetcher carries the options, and later steps read them back through
        // mf.getCopyDBOptions().
        ZDBMetaDataFetchUtil.MetaDataFetcher mf = new ZDBMetaDataFetchUtil.MetaDataFetcher(2, req,false,cpDBOpts);
        boolean onlyDBAndCurrentOwner = cpDBOpts.onlyDBAndCurrentOwner ;
        mf.fetchDatabase(dbToCopy, onlyDBAndCurrentOwner);

        // When no creating service was given, it falls back to the one in the source database's
        // config.
        if (createdByService == null)
        {
            createdByService = getCreatedByService(req);
        }
        // The slots are: 0 user ID, 1 fetcher, 2 validation details, 3 options, 4 request, 5
        // result, which is preset to -1 and overwritten by the invoker.
        Object[] callBackData = new Object[]{zuId,mf,dbDetails,cpDBOpts,req,new Long(-1L)};
        // With the separation setting on (its default) and a request that is not from a new org
        // user, the outer step runs outside a transaction; otherwise the whole copy runs in one
        // transaction with the configured timeout.
        if(ZDBGlobalSettings.get("copydb.task.transaction.nontransaction.separation", "true").equals("true") && !isNewlyCreatedOrgReq){
            ZDBPackageAccessUtil.invokeInNoTransaction(new CopyDBTxnInvoker(),callBackData);
        }else{
            ZDBPackageAccessUtil.invokeInTransaction(new CopyDBTxnInvoker(),callBackData,getCopyDBTransactionTimeOut());
        }
        return (Long)callBackData[5]; 
    }

    /**
     * Unpacks the callback array and performs the copy. Then, in a separate transaction, it stores
     * the ID map, applies the remote-db system marks and hands the column-store setup the admin
     * IDs from the fetcher's options. Only after that does it write the new ID to slot 5.
     */
    private class CopyDBTxnInvoker implements ZDBPackageAccessUtil.InvokeInsideTransaction {
        public boolean executeCode(Object callBackDataArg) throws Exception {
            Object[] args =(Object[]) callBackDataArg;
            ZDBMetaDataFetchUtil.MetaDataFetcher mf = (ZDBMetaDataFetchUtil.MetaDataFetcher) args[1];
            ZDBRequest req = (ZDBRequest) args[4];
            Long newDBID = executeInTxn((Long)args[0], mf, (Object[])args[2], (ZDBCopyDBOptions)args[3], req);
            ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction(){
                public boolean executeCode(Object callBackData) throws Exception {
                    ZDBCopyReportUtil.handleIdMapStorage(req, mf, newDBID);
                    // Only this one remote integration service gets the system database and table
                    // marks here; other services may get theirs in copyDBEndListener.
                    if(createdByService!=null && "zdbintegremotedb".equals(createdByService)){
                        ZDBCopyDBAPI.makeSystemDatabase(req, newDBID);
                        ZDBCopyDBAPI.makeSystemTables(req,mf);
                    }
                    ColDBAdminUtil.handleColDBAdditionForCopyDBTask(mf.getCopyDBOptions().newAdminZUID,newDBID,mf.getCopyDBOptions().oldAdminZUID,dbToCopy,mf.getCopyDBOptions().isAdminTakeOver);
                    return true;
                }  
            },null);
            args[5] = newDBID;
            return true;
        }
    }


    public Long  executeInTxn(Long zuId, ZDBMetaDataFetchUtil.MetaDataFetcher mf, Object[] dbDetails, ZDBCopyDBOptions cpDBOpts, ZDBRequest req) throws Exception {
        LOGGER.log(Level.INFO,"IS IN TRASANCTION FOR EXECUTE IN TXN METHOD "+ DataAccess.getTransactionManager().getTransaction());
        // Creates the new database from the fetched metadata; the query tables are then copied
        // using a value from the first ZDBDatabase row in the fetcher's data object.
        Long newDBID = ZDBCopyDBAPI.copyDatabase(mf, dbToCopy, newDBName, newDBDesc, isPublic, copyWithData, req, createdByService, cpDBOpts);
        ZDBCopyDBUtil.copyQueryTable(mf,req,(Long)mf.dao.getFirstValue("ZDBDatabase", 1));
      
        ZDBMetaDataAPI.INTEGSERVICELIST.contains(createdByService);
        LOGGER.log(Level.INFO,"IS IN TRASANCTION OR NOT CHECK AT EXECUTEIN TXN END "+ DataAccess.getTransactionManager().getTransaction());
        ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction(){
           public boolean executeCode(Object callBackData) throws Exception {
               // Table data is populated here only when copyWithData and the separation setting
               // are both on.
               if (ZDBCopyDBTask.this.copyWithData && ZDBGlobalSettings.get("copydb.task.transaction.nontransaction.separation", "true").equals("true")) {
                mf.populateTableData();
               }
                ZDBCopyDBUtil.addDashboardViewsInDFS_new(mf.dao, (Long) mf.dao.getFirstValue("ZDBDatabase", "ID"));
                ZDBFormatAPI.copyFormat(mf, req);
                if (cpDBOpts.copyPermEntries)
                {
                    // Sharing entries are rewritten from the old admin to the new admin, using the
                    // IDs settled in execute.
                    ZDBCopyDBUtil.updateSharingEntries(mf, dbToCopy, cpDBOpts.oldAdminZUID, newDBID, newDBName, newDBDesc, cpDBOpts.newAdminZUID, req, createdByService);
                }
                if (cpDBOpts.copySchedulers)
                {
                    ZDBCopyDBUtil.copyEmailSchedules(cpDBOpts, dbToCopy, newDBID, mf, req);
                    ZDBCopyDBUtil.copyDBBackupScheduler(dbToCopy, newDBID);
                    ZDBCopyDBUtil.copyImportSchedulers(mf);
                }
                if (cpDBOpts.isAdminTakeOver)
                {
                    ZDBCopyDBUtil.updateAlertVCIds(cpDBOpts, newDBID, mf, req);
                    ZDBCopyDBUtil.updateCommentingIds(mf);
                    ZDBCopyDBUtil.updateSnapshotEntries(cpDBOpts, newDBID, mf);
                }
                // Copies made for a listed integration service do not count toward the user's
                // database count; all others add one.
                boolean isIntegReq = ZDBMetaDataAPI.INTEGSERVICELIST.contains(createdByService);
                if (!isIntegReq)
                {
                    ZRResource.updateUserDBCount(1, zuId);
                }
                if(cpDBOpts.copyWithImportSource){
                    ZDBCopyDBUtil.updateImportSources(req,cpDBOpts,mf,dbToCopy,newDBID);
                }
                // The subclass hook runs last inside this transaction, after every copy step has
                // run.
                copyDBEndListener(newDBID, mf, req);
           return true; 
           }  
        },null,getCopyDBTransactionTimeOut());
        
        // On-premise builds drop the new ID from the lazy-refresh copying set once the copy has
        // finished.
        if(ZDBUtil.IS_ONPREMISE_BUILD){
            LOGGER.log(Level.SEVERE, "The DBID {0} is removed from the LazyRefreshQueryTable.dbIdInCopyingState", newDBID);
            LazyRefreshQueryTable.dbIdInCopyingState.remove(newDBID);
        }
        
        // Clears the cached organization entry for the new admin, so later reads do not use an
        // entry cached before the copy.
        ZRCacheProvider.dropCache(ZDBServiceOrgAPI.getIfZsoIdExist(cpDBOpts.newAdminZUID), ZROrganization.class);

        return newDBID;
    }

    protected abstract void copyDBEndListener(Long newDBID, ZDBMetaDataFetchUtil.MetaDataFetcher mf, ZDBRequest req) throws Exception;

    protected abstract ZDBCopyDBOptions getCopyDBOptions() throws Exception;

    /**
     * Returns whatever the payment API reports for the copy; execute passes the array unchanged
     * through the callback data to executeInTxn.
     */
    protected Object[] validateAndGetDBDetails(Long zuId, ZDBRequest req, ZDBCopyDBOptions cpDBOpts) throws Exception
    {
        Object[] dbDetails = ZDBPaymentAPI.isCopyDBAllowed(zuId, dbToCopy, copyWithData, req, createdByService, cpDBOpts);
        return dbDetails;
    }

    protected String getCreatedByService(ZDBRequest req) throws Exception
    {
        DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbToCopy, req);
        return dbConf.getCreatedByService();
    }


    /**
     * Reads the timeout setting, which defaults to 7200; a non-numeric value falls back to the
     * field's value of 7200 and is logged.
     */
    protected int getCopyDBTransactionTimeOut() throws Exception {
        try{
            String transTimeOut = ZDBGlobalSettings.get("zdb.copydb.txn.timeout", "7200");
            return Integer.parseInt(transTimeOut);
        }
        catch(Exception exe){
            LOGGER.log(Level.INFO,"Error in getCopyDBTransactionTimeOut method, returning default timeout Value:"+this.copyDBTransactionTimeOut);
            return this.copyDBTransactionTimeOut;
        }
    }
}
