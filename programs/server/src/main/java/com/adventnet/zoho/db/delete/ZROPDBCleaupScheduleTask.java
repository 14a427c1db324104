/*
 * Starts a background thread that purges data deleted longer ago than a configured number of days.
 * In order, the thread removes schema objects, calls a column-database metadata cleaner loaded by
 * class name, and truncates query tables for active workspaces. Every step uses the same cutoff
 * time and the same adapter. The scheduler call returns as soon as the thread is started, so the
 * cleanup runs on after the task itself has finished.
 */
package com.adventnet.zoho.db.delete;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZROPDBCleaupScheduleTask extends ZRTask
{

    public static final Logger LOGGER = Logger.getLogger(ZROPDBCleaupScheduleTask.class.getName());
    @Override
    public void executeTask(TaskContext taskContext)
    {
        LOGGER.log(Level.INFO,"DiskCleanup scheduler started");
        // The "ended" log below marks only that the thread has started, not that the cleanup is
        // done.
        Thread cleanupThread = new DiskCleanupThread();
        cleanupThread.setName("DISK_CLEANUP_THREAD");
        cleanupThread.start();
        LOGGER.log(Level.INFO,"DiskCleanup scheduler ended");
    }
    
    private static class DiskCleanupThread extends Thread{

        @Override
        public void run()
        {
            try
            {
                ZDBRequest req = new ZDBRequestInternalThreadImpl("System Schedule","scheduler@mail.example", null, -2L);
                // The expiry period defaults to 45 days. A non-numeric setting throws
                // NumberFormatException, which is caught below, and then nothing runs. With 45
                // days the cutoff is now minus 3,888,000,000 ms.
                int numberOfDays = Integer.parseInt(ZDBGeneralUtil.getPropFromConfiguration("zdb.deleted.objs.exp.period", "45"));
                long timePeriod = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(numberOfDays); 
                // The adapter opens a new transaction and suspends any existing one. The same
                // adapter is passed to every step.
                RptSQLAdapter adapter = new RptSQLAdapter().dteFlag(true).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING);
                ZDBDiskCleanup.deleteAllForSchema(req, timePeriod, adapter );
                // The cleaner is loaded by class name and must implement
                // ZROPColDBMetaEntryCleanup. A missing class or a wrong type throws, and the throw
                // skips this step and the truncation as well.
                ZROPColDBMetaEntryCleanup metaEntryCleaner = (ZROPColDBMetaEntryCleanup) Class.forName("com.adventnet.zoho.db.onpremise.distributedserver.coldb.cleanup.ZAOPColDBMetaEntryCleanupImpl").getConstructor().newInstance();
                metaEntryCleaner.deleteEntries(timePeriod);
                truncateQueryTables(adapter);
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.SEVERE,"Exception occurred", ex);
            }
        }
        
        /**
         * Truncates every query table of each workspace returned by the
         * "GetAllActiveColDBConfiguredWorkspaces" query. Workspaces and tables are processed on
         * parallel streams. A failure on one table or workspace is logged and the rest still
         * continue.
         */
        private static void truncateQueryTables(Adapter adapter)
        { 
            try{
                
            String getAllActiveColDBConfiguredDBs = SQLQueryAPI.getSQLString("GetAllActiveColDBConfiguredWorkspaces");
            List<Object[]> allWorkspaces = SQLQueryAPI.getAsListOfArray(getAllActiveColDBConfiguredDBs, adapter);
            
            allWorkspaces.stream().parallel().forEach(arrObj -> {
                try {
                    // The first column of each workspace row is read as the DBID.
                    Long dbId = (Long) arrObj[0];
                    String getAllQueryTablesForDB = SQLQueryAPI.getSQLString("GetAllQueryTableIds", new Object[][]
                    {
                        {
                            "DBID",
                            dbId
                        }
                    });
                    List<Long> tableIds = SQLQueryAPI.getAsList(getAllQueryTablesForDB, 1, adapter);
                    tableIds.stream().parallel().forEach(tableId -> {
                        try {
                        // Query tables are named "t_" followed by their id, so table id 42
                        // truncates t_42.
                        String truncateQuery = SQLQueryAPI.getSQLString("truncateTable", new Object[][]
                        {
                            {
                                "TABLENAME",
                                "t_" + tableId
                            }
                        });
                        SQLQueryAPI.execute(truncateQuery, adapter); 
                        } catch (Exception e2) {
                            LOGGER.log(Level.SEVERE, "Unable to truncate query table in public schema", e2);
                        }
                    });   
                } catch (Exception e1) {
                    LOGGER.log(Level.SEVERE, "Unable to truncate query table in public schema", e1);
                }
            });
            
            }catch(Exception e){
                LOGGER.log(Level.SEVERE, "Exception occurred", e);
            }
        }
    }
    
    
    /**
     * Plugged-in cleaner for column-database metadata entries. timePeriod is the cutoff in epoch
     * milliseconds, computed as now minus the expiry days.
     */
    public interface ZROPColDBMetaEntryCleanup
    {

        void deleteEntries(long timePeriod);

    }
    
}
