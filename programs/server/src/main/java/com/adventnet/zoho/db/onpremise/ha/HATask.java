/*
 * Runs a periodic health check on the primary node of a PostgreSQL primary/standby pair. When HA
 * is enabled and this node is the master, it resets per-run state, reads pg_stat_replication to
 * see whether a standby is streaming and how far it lags, and sends one email notification chosen
 * from the peer status, the data-sync flag and a lock file. The flags are static fields shared
 * with other callers: setFileReplicationStatus and setDataSyncStatus push results in from outside.
 * resetStatus must run before setPeerHealthStatus, because the peer starts as down (1) and only
 * becomes 0 when a replication row is found. getHealthStatusJSON runs the same pair of calls
 * before packing the flags into JSON.
 */
package com.adventnet.zoho.db.onpremise.ha;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.onpremise.ha.license.HALicenseManager;
import com.google.gson.JsonObject;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.mickey.ha.HA;
import com.zoho.mickey.ha.db.DataBaseHAImpl;
import com.zoho.onprem.fw.pc.core.components.ha.PCHANode;
import com.zoho.reports.integ.AdapterUtil;

import java.io.File;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HATask extends ZRTask {
    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(HATask.class.getName());
    public static final String SERVER_HOME = (System.getenv("SERVER_HOME") != null) ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
    /**
     * Set to false by setFileReplicationStatus on a relevant error, and set back to true by
     * resetStatus once no error has arrived for a full replication schedule delay.
     */
    public static boolean isFileInSync = true;
    public static boolean isDBInSync = true;
    /**
     * 1 means no streaming standby was seen and 0 means pg_stat_replication returned a row;
     * resetStatus puts it back to 1 before each check.
     */
    public static int peerNodeHealth = 1;
    /**
     * Epoch milliseconds of the last accepted file replication error; it stays 0 until one
     * arrives.
     */
    public static long lastFileReplErrStatus = 0;
    /**
     * While this file exists, executeTask sends no standbyDown or standbyOutOfSync mail; it is
     * deleted, and a standbyOnline mail sent, only when the peer is up and in sync.
     */
    public static File standbyDownLockFile = new File(SERVER_HOME + File.separator + "conf" + File.separator + "hastandbydown.lock");
    /**
     * Read once at class load, with a default of 100; it is compared with byte lags as 1048576
     * times this value, so the default allows any lag under 104857600 bytes.
     */
    public static final int ALLOWED_SYNC_LAG_SIZE_IN_MB = Integer.parseInt(ZDBGlobalSettings.get("zdb.ha.allowed.sync.lag.size.in.mb","100"));
    //Set this sync lag size more for large Database servers depending upon its load and write activity.

    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        if (OPHAUtil.isHAEnabled() && (DataBaseHAImpl.getCurrentMode()).equals(HA.Mode.MASTER.toString())) {
            resetStatus();
            setPeerHealthStatus();
            // Peer health is only 0 or 1, so this branch covers an up and in-sync peer, or any
            // case where the lock file exists; inside it, a mail goes out only when both hold
            // together.
            if ((peerNodeHealth != 1 && isDBInSync) || standbyDownLockFile.exists()) {
                if (peerNodeHealth == 0 && isDBInSync && standbyDownLockFile.exists()) {
                    LOGGER.log(Level.INFO, "[HA]  Deleting Standby Down Lock File {0}", standbyDownLockFile.delete());
                    OPHAUtil.sendEmailNotification("standbyOnline");
                }
            } else if(peerNodeHealth == 0 && !isDBInSync){
                OPHAUtil.sendEmailNotification("standbyOutOfSync");
            } else {
                // Reached only when the lock file is absent and the peer is 1, so a missing
                // standby is mailed on each run while no lock file exists.
                OPHAUtil.sendEmailNotification("standbyDown");
            }
            LOGGER.log(Level.INFO, "[HA] SCHEDULER => Peer Health :: {0} , Data In Sync :: {1} , File in Sync :: {2}", new Object[]{peerNodeHealth,isDBInSync,isFileInSync});
        }
    }

    /**
     * Clears the peer state so that the following setPeerHealthStatus call decides it from
     * scratch.
     */
    public static void resetStatus() {
        peerNodeHealth = 1;
        long currentMillis = System.currentTimeMillis();
        long timediff = (currentMillis - lastFileReplErrStatus);
        // Example: with repl.scheduledelay 2 the window is 120000 ms, so an error stamped at t is
        // cleared by a check at t+121000 but not by one at t+60000.
        if (!isFileInSync && (timediff > getReplScheduleDelay())) { //Marks files in sync again if no error status was received within one repl.scheduledelay
            LOGGER.log(Level.INFO, "[HA] Reset File Repl status,not received any error status for last {0} seconds", (getReplScheduleDelay() / 1000));
            isFileInSync = true;
        }
    }

    /**
     * Does not call resetStatus first, so a 0 from an earlier run stays 0 even if no replication
     * row is found now.
     */
    public static int reloadAndGetPeerHealthStatus() throws Exception {
        setPeerHealthStatus();
        return peerNodeHealth;
    }

    /**
     * An error for "ALL", or for a path that exists under SERVER_HOME, marks files out of sync and
     * stamps the time; errors for missing paths are only logged. Non-error calls change no state,
     * so only resetStatus's timeout restores the flag.
     */
    public static void setFileReplicationStatus(int exitcode, boolean isError, String dirName, String message) {
        if (isError) {
            if (dirName.equalsIgnoreCase("ALL") || checkDirectoryOrFileExists(dirName)) {
                lastFileReplErrStatus = System.currentTimeMillis();
                isFileInSync = false;
            } else {
                LOGGER.log(Level.INFO, "[HA] Ignoring File Repl Error since Directory/File {0} does not exists", new Object[]{dirName});
            }
        }
        LOGGER.log(Level.INFO, "[HA] File replication status received exitcode : {0} , Dirname : {1} , Message : {2} , isError : {3} , Last Update Time : {4}", new Object[]{exitcode, dirName, message, isError, lastFileReplErrStatus});
    }
    public static boolean checkDirectoryOrFileExists(String dirName) {
        // dirName is resolved relative to SERVER_HOME.
        LOGGER.log(Level.INFO, "[HA] Checking Directory/File {0} exists or not", Paths.get(SERVER_HOME, dirName).toFile().getAbsolutePath());
        return Paths.get(SERVER_HOME, dirName).toFile().exists();
    }

    /**
     * Any row from the first query means a standby is attached, so health becomes 0. The second
     * query gives the bytes sent but not yet replayed, and only the first row of each query is
     * used. This method only ever sets the data flag to true; false comes from setDataSyncStatus.
     */
    public static void setPeerHealthStatus() throws Exception {
        Object resultset; String sqlString;
        sqlString = "select pg_walfile_name(replay_lsn) as replayedWAL from pg_stat_replication";
        resultset = SQLQueryAPI.getFirstValue(sqlString, AdapterUtil.getResourceMetaDataAdapter());

        if (resultset != null) {
            peerNodeHealth = 0;
            sqlString = "select pg_wal_lsn_diff(pg_stat_replication.sent_lsn,pg_stat_replication.replay_lsn) from pg_stat_replication";
            Object rs1 = SQLQueryAPI.getFirstValue(sqlString, AdapterUtil.getResourceMetaDataAdapter());
            if (rs1 != null) {
                long syncLagInBytes = Long.parseLong(rs1.toString());
                LOGGER.log(Level.SEVERE, "[HA] [OLD] Total Data Lag in bytes {0} ", syncLagInBytes);
                // Example: with the default 100 MB limit of 104857600 bytes, a lag of 50000000
                // marks the data in sync, while 200000000 leaves the flag unchanged.
                if (syncLagInBytes < (1048576L * ALLOWED_SYNC_LAG_SIZE_IN_MB)) {
                    LOGGER.log(Level.INFO, "[HA] [OLD] Total data lag is not more than {0} MB, Hence data sync is set to true", ALLOWED_SYNC_LAG_SIZE_IN_MB);
                    isDBInSync = true;
                }
            }
        }
    }
    /**
     * Unlike setPeerHealthStatus, this sets the flag both ways: with a 100 MB limit, a lag of
     * 209715200 bytes gives false and 1024 gives true.
     */
    public static void setDataSyncStatus(long walDiffSizeInBytes){
        LOGGER.log(Level.SEVERE, "[HA] Total Data Lag in bytes {0} ", walDiffSizeInBytes);
        isDBInSync = (walDiffSizeInBytes  < (1048576L * ALLOWED_SYNC_LAG_SIZE_IN_MB));
        if (walDiffSizeInBytes  < (1048576L * ALLOWED_SYNC_LAG_SIZE_IN_MB)) {
            LOGGER.log(Level.INFO, "[HA] [NEW] Total data lag is not more than {0} MB, Hence data sync is set to true", ALLOWED_SYNC_LAG_SIZE_IN_MB);
            isDBInSync = true;
        }else{
            LOGGER.log(Level.INFO, "[HA] [NEW] Total data lag is more than {0} MB, Hence data sync is set to false", ALLOWED_SYNC_LAG_SIZE_IN_MB);
            isDBInSync = false;
        }
    }
    /**
     * Every property is added after the queries and license lookups, so if any of those steps
     * throws, the object holds only "status":"error".
     */
    public static JsonObject getHealthStatusJSON() {
        JsonObject json = new JsonObject();
        // Both values stay -1 when the license manager holds no entities.
        int nodeStatus = -1;
        int daysIndeletion = -1;
        try {
            resetStatus();
            setPeerHealthStatus();
            Boolean isInGracePeriod = HALicenseManager.getInstance().isInGracePeriod();
            if(HALicenseManager.getInstance().getEntityManager().getAll().stream().findFirst().isPresent()){
                nodeStatus = ((PCHANode) HALicenseManager.getInstance().getEntityManager().getAll().stream().findFirst().get()).getNodeStatus().getStatusCode();
                // Uses the first child node id; an empty id set throws here and falls through to
                // the error status.
                daysIndeletion = HALicenseManager.getInstance().daysUntilDeletion(HALicenseManager.getInstance().getChildNodeIds().iterator().next());
            }
            json.addProperty("filereplstatus", isFileInSync);
            json.addProperty("datareplstatus", isDBInSync);
            json.addProperty("peerstatus", peerNodeHealth);
            json.addProperty("inGracePeriod", isInGracePeriod);
            json.addProperty("nodestatus", nodeStatus);
            json.addProperty("daysIndeletion", daysIndeletion);
            json.addProperty("lastupdatetime", getLastUpdatedTime());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "[HA] Problem while fetching HA health status {0} ", ex.getMessage());
            json.addProperty("status", "error");
        }
        return json;
    }

    public static String getLastUpdatedTime(){
        // Formats the current time in the JVM default time zone, with its zone abbreviation, as a
        // display string.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd MMM yyyy, hh:mm a z");
        Calendar calendar = Calendar.getInstance();
        return sdf.format(calendar.getTime());
    }

    /**
     * Re-reads the peer HA properties on each call and converts the minutes value to milliseconds,
     * so a default of 2 gives 120000.
     */
    private static long getReplScheduleDelay() {
        Properties properties = OPHAUtil.getPeerHAProperties(false);
        String value = properties.getProperty("repl.scheduledelay", "2");
        return Long.parseLong(value) * 60 * 1000;
    }
}
