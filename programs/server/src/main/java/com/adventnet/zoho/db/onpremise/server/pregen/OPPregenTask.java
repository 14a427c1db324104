/*
 * Runs one scheduled pregeneration pass. It reads a cluster id from the schedule's variables and
 * checks a configuration flag. When the flag allows, it starts four named worker threads that
 * share that id and the pass start time, then waits for them within one fifteen-minute deadline.
 * The worker list is instance state: addWorker fills it, all threads are started together and
 * joined in insertion order, and the finally block clears it so the next run starts empty.
 */
package com.adventnet.zoho.db.onpremise.server.pregen;

import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.reports.pregen.RAGGenerationThread;
import com.zoho.reports.pregen.SRLDataGenerationThread;
import com.zoho.reports.pregen.SRLHighPriorityGenerationThread;
import com.zoho.reports.pregen.ZALookupDetectorPregenThread;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPPregenTask extends ZRTask {

    private static final Logger LOGGER = Logger.getLogger(OPPregenTask.class.getName());
    /**
     * 15 * 60 * 1000 = 900000 ms. This is one budget for all workers combined, not a limit per
     * worker.
     */
    private static final long WORKER_TIMEOUT = 15 * 60 * 1000L;

    private final List<Thread> workers = new ArrayList<>();

    public static final String TASK_NAME = "OPPregenTask";
    public static final String CLASS_NAME = "com.adventnet.zoho.db.onpremise.server.pregen.OPPregenTask";
    public static final String CLUSTER_ID_VAR = "PregenerationTask_CLUSTERID";

    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        long startTime = System.currentTimeMillis();
        String clusterId = ZDBSchedulerUtil.getVarValueForSchedule(taskContext, CLUSTER_ID_VAR);
        try {
            if (!isEnabled()) {
                LOGGER.log(Level.INFO, "On-premise pregeneration task is disabled");
                return;
            }
            addWorker(new SRLDataGenerationThread(clusterId, startTime, 9), "OP-SRL-DATA");
            addWorker(new SRLHighPriorityGenerationThread(clusterId, startTime, 10), "OP-SRL-HIGH");
            addWorker(new RAGGenerationThread(clusterId, startTime, 28), "OP-RAG");
            addWorker(new ZALookupDetectorPregenThread(clusterId, startTime, 15), "OP-LOOKUP");
            // Threads start only after all four have been created, so a failing constructor means
            // no worker runs.
            workers.forEach(Thread::start);
            waitForWorkers();
        } finally {
            // This runs even when a constructor or start throws. Threads still alive after the
            // deadline are not stopped; only the references are dropped.
            workers.clear();
            LOGGER.log(Level.INFO, "On-premise pregeneration task completed in {0} ms",
                (System.currentTimeMillis() - startTime));
        }
    }

    private static boolean isEnabled() {
        // A missing key defaults to "true", so the task is on unless configured otherwise.
        // Boolean.parseBoolean treats any value other than a case-insensitive "true" as disabled.
        return Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("redis.pregen.can.enable", "true"));
    }

    private void addWorker(Runnable worker, String name) {
        workers.add(new Thread(worker, name));
    }

    private void waitForWorkers() {
        // The deadline is fixed once. If the first worker takes 10 minutes, the second can be
        // waited on for at most 5. Once nothing remains, the loop exits and later workers are not
        // joined.
        long deadline = System.currentTimeMillis() + WORKER_TIMEOUT;
        for (Thread worker : workers) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                break;
            }
            try {
                worker.join(remaining);
            } catch (InterruptedException exception) {
                // Restores the interrupt flag so the scheduler thread can still see the
                // interruption after the loop exits.
                Thread.currentThread().interrupt();
                LOGGER.log(Level.WARNING, "Interrupted while waiting for on-premise pregeneration workers", exception);
                break;
            }
        }
    }
}
