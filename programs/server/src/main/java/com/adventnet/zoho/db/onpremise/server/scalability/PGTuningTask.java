/*
 * A scheduled task that runs only on a supported platform with at least 4 GB of RAM and 2 cores
 * and with tuning enabled. At most once per configured interval, it computes PostgreSQL settings
 * with PGConfDynamicTuner and writes the default set through ALTER SYSTEM. On every such run it
 * then asks the server to reload its configuration. The last tuning time is a static field, so the
 * interval is shared by all instances in the JVM.
 */
package com.adventnet.zoho.db.onpremise.server.scalability;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.sun.management.OperatingSystemMXBean;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;
import com.zoho.reports.integ.AdapterUtil;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PGTuningTask extends ZRTask {
    private static final Logger LOGGER = Logger.getLogger(PGTuningTask.class.getName());
    private static final String OS = System.getProperty("os.name").toLowerCase();
    private static long pastTime = 0L;
    /**
     * The setting is in minutes; the default 300 gives 300 * 60 * 1000 = 18,000,000 ms.
     */
    private static final int TUNING_INTERVAL = Integer.parseInt(ZDBGlobalSettings.get("zdb.pgconfig.tuning.timeinterval.inmins", "300")) * 60 * 1000; // In milli seconds

    @Override
    public void executeTask(TaskContext taskContext) throws Exception {

        if(isTunable()){
            if(pastTime == 0 || (System.currentTimeMillis() - pastTime) >= TUNING_INTERVAL){
                PGConfDynamicTuner pgConfDynamicTuner = new PGConfDynamicTuner(getPlatform(), getTotalRAM(), getCPUCount());
                try {
                    pgConfDynamicTuner.init();
                    LOGGER.log(Level.INFO, "Tuned parameters are " + pgConfDynamicTuner.getDefaultParams());
                    setParams(pgConfDynamicTuner.getDefaultParams());
                    LOGGER.log(Level.INFO, "Tuned parameters are altered successfully. Some parameters may require server restart to come to effect.");
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Failed to alter tuned parameters");
                }
                // Recorded even when init failed, so a failed attempt is not retried until a full
                // interval has passed.
                pastTime = System.currentTimeMillis();
            }
            //Reloading the new configuration to all the opened connection
            reloadPGConf();
            LOGGER.log(Level.INFO, "Postgres tuned parameters are refreshed for all the present connections");
        }
        else{
            LOGGER.log(Level.INFO, "This system is not supported for dynamic tuning or it is turned off");
        }
    }

    /**
     * The RAM test uses the rounded figure from getTotalRAM, so 4 GiB of memory, which is
     * 4,294,967,296 bytes, counts as 4 and passes.
     */
    private static boolean isTunable() {
        return !getPlatform().equals("Unsupported Platform") && !getPlatform().equals("Solaris") && getTotalRAM() >= 4 && getCPUCount() >= 2 && "true".equals(ZDBGlobalSettings.get("zdb.pgconfig.dynamic.tuning","true"));
    }

    private void setParams(Map<String,String> pgParams) {
        // Each parameter gets its own statement, and a failure is logged and skipped, so the rest
        // are still applied; ALTER SYSTEM values take effect on reload or, for some parameters,
        // restart.
        pgParams.forEach((parameter, value)-> {
            try {
                SQLQueryAPI.execute("ALTER SYSTEM SET " + parameter + " TO '" + value + "'", AdapterUtil.getResourceMetaDataAdapter(TransactionOption.NO_TXN_SUSPEND_IFEXISTING), false);
                LOGGER.log(Level.INFO, parameter + " successfully set to " + value);
            }catch (Exception e) {
                LOGGER.log(Level.INFO, "Failed to set " + parameter + " to " + value);
            }
        });
    }

    private void reloadPGConf() throws Exception {
        // Runs on every call, even when nothing was altered; an exception here propagates out of
        // executeTask.
        SQLQueryAPI.execute("SELECT PG_RELOAD_CONF()", AdapterUtil.getResourceMetaDataAdapter(), false);
        LOGGER.log(Level.INFO, "New configuration updated successfully.");
    }

    private static String getPlatform() {
        // Tests run in order, so any name containing "win" maps to Windows before the other tests
        // are tried.
        if (OS.contains("win")) {
            return "Windows";
        } else if (OS.contains("mac")) {
            return "Mac";
        } else if (OS.contains("nux")) {
            return "Linux";
        } else if (OS.contains("nix") || OS.contains("aix")) {
            return "Unix";
        } else if (OS.contains("sunos")) {
            return "Solaris";
        } else {
            return "Unsupported Platform";
        }
    }

    private static int getTotalRAM() {
        // Divides bytes by 10^9 and rounds an odd result down to even, e.g. 16 GiB (17,179,869,184
        // bytes) gives 17, then 16.
        long ram = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize() / 1000000000;
        ram = ram % 2 == 1 ? ram - 1 : ram;
        LOGGER.log(Level.INFO, "The total available RAM for Postgres dynamic tuning is " + (int)ram);
        return (int) ram;
    }

    private static int getCPUCount() {
        return (Runtime.getRuntime().availableProcessors());
    }


}
