/*
 * Runs as a scheduled task that fetches pending pregeneration jobs (cache key to parameter string)
 * from ParamMapUtil and hands each one to a PregenRunnable on a shared two-thread pool. A second
 * static method writes the current pregeneration permission into the database through a named
 * update.
 */
package com.adventnet.zoho.db.cache.appserver;

import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.zoho.reports.framework.query.NewTxnAndSqlLogBinDets;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.pregen.CacheGenerationUtil;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PregenerateSchedulerTask extends  ZRTask {
    private static Logger logger = Logger.getLogger(PregenerateSchedulerTask.class.getName());
    /**
     * Static, so every task run shares the same two worker threads; extra jobs wait in the pool's
     * queue.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(2);

    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        logger.log(Level.INFO,"Pregenerating Modified Reports Task started");
        // Null or empty both mean that no modified parent ids have pending parameters.
        HashMap<String,String> jobs = ParamMapUtil.getPregenParamList();
        if(jobs == null || jobs.isEmpty()){
            logger.log(Level.INFO,"Pregen queue is empty");
            return;
        }
        for(String key : jobs.keySet()){
            // Submission does not wait for the job, so the "completed" log below only means that
            // every job was queued.
            executor.execute(new PregenRunnable(key, jobs.get(key)));
        }
        logger.log(Level.INFO,"Pregenerating Modified Reports Task completed");
    }

    public static void enableOrDisablePregen(){
        try{
            // The current permission is stored as PREGENVAL in its own transaction; failures are
            // logged with the exception.
            boolean pregenPerm = CacheGenerationUtil.canPregenForAppServer();
            String sql = SQLQueryAPI.getSQLString("AppServerEnableOrDisablePregen", new Object[][]{{"PREGENVAL", pregenPerm}});
            SQLQueryAPI.executeUpdateInNewTxn(sql, new RptSQLAdapter(), new NewTxnAndSqlLogBinDets(false));
        } catch(Exception e){
            logger.log(Level.SEVERE, "Error while Enabling/Disabling pregen schedule task ", e);
        }
    }



}
