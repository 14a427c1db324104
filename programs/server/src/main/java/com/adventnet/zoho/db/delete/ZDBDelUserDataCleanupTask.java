/*
 * Scheduled task that starts a background thread, which calls UpdateAllSchema.triggerUpdate with a
 * new cleanup handler. The task returns without waiting for the thread to finish.
 */
package com.adventnet.zoho.db.delete;

import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.sas.query.UpdateAllSchema;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZDBDelUserDataCleanupTask extends ZRTask {

    public static Logger logger = Logger.getLogger(ZDBDelUserDataCleanupTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) {
        logger.log(Level.INFO, "ZDBDelUserDataCleanupTask schedule started");
        // The static field is overwritten on each run. An earlier thread is neither joined nor
        // stopped, so runs can overlap.
        delUserDataCleanupThread = new Thread(new DeleteUserDataCleanupThread());
        delUserDataCleanupThread.start();
        logger.log(Level.INFO, "ZDBDelUserDataCleanupTask schedule ended");
    }
    private static Thread delUserDataCleanupThread = null;

    private static class DeleteUserDataCleanupThread implements Runnable {

        @Override
        public void run() {
            try {
                UpdateAllSchema.triggerUpdate(new ZDBDelUserDataCleanupHandler());
            } catch (Exception ex) {
                // Exceptions are logged and then swallowed, so the thread ends quietly.
                Logger.getLogger(ZDBDelUserDataCleanupTask.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
