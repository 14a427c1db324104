/*
 * Rewrites THREAD_POOL_NAME in ZR_Task_Input rows from each row's THREAD_POOL_ID, using the
 * id-to-name map in ZRNewSchedulerConstants. m140_CatchUp_Migration runs updateThreadPoolName
 * inside a TransactionUtil callback and logs any exception that comes back instead of rethrowing
 * it.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.zoho.db.common.newscheduler.ZRNewSchedulerConstants;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMigrationHandler3900 
{
    private static OPMigrationHandler3900 migration = null;
    private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler3900.class.getName());

    public static OPMigrationHandler3900 getInstance() {
        if (migration == null) {
            migration = new OPMigrationHandler3900();
        }
        return migration;
    }
    
    public void m140_CatchUp_Migration()
    {
        try 
        {
            LOGGER.log(Level.INFO, "m140_CatchUp_Migration() started.");
            TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    OPMigrationHandler3900.updateThreadPoolName();
                    return true;
                }
            }, null);
            LOGGER.log(Level.INFO, "m140_CatchUp_Migration() ends.");
        } 
        catch (Exception e) 
        {
            LOGGER.log(Level.SEVERE, "Error in m140_CatchUp_Migration");
            LOGGER.log(Level.SEVERE,"Stack Trace : ", e);
        }
    }

    /**
     * Builds one UPDATE with a CASE holding one WHEN branch per map entry; a row whose id matches
     * no entry keeps its name through the ELSE branch. With the single entry 1 to "A" the
     * statement reads UPDATE ZR_Task_Input SET THREAD_POOL_NAME = CASE  WHEN (THREAD_POOL_ID =
     * 1)\tTHEN 'A' ELSE THREAD_POOL_NAME END.
     */
    private static void updateThreadPoolName() throws Exception 
    {
        String sql = "UPDATE ZR_Task_Input SET THREAD_POOL_NAME = CASE ";
        for(Map.Entry<Integer, String> e : ZRNewSchedulerConstants.ZR_TASK_THREADPOOL_ID_VS_NAME_MAP.entrySet())
        {
            sql = sql + " WHEN (THREAD_POOL_ID = " + e.getKey() + ")\tTHEN '" + e.getValue() + "'" ;
        }
        sql = sql + " ELSE THREAD_POOL_NAME END";
        LOGGER.log(Level.SEVERE, sql);
        SQLQueryAPI.executeUpdate(sql, null);
    }    
}
