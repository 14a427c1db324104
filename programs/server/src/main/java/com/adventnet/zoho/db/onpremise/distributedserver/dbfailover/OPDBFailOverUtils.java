/*
 * Runs replication checks at application startup and stops the service wrapper when this node must
 * not serve. A lock file in the server home triggers a one-time creation of the failover meta
 * tables. After that, the node's replication state decides whether the remaining checks run.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.dbfailover;

import com.zoho.onprem.fw.pc.core.components.dbfailover.DBFailOverUtil;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.RepMgrService;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tanukisoftware.wrapper.WrapperManager;

public class OPDBFailOverUtils {

    /**
     * Needs server.home to be set, because a null value makes Paths.get throw during class
     * initialization.
     */
    private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));

    private static final Logger LOGGER = Logger.getLogger(OPDBFailOverUtils.class.getName());

    public static void validateAppStartup() {
        try {
            final RepMgrService repMgrService = RepMgrService.getINSTANCE();
            // Checked before the replication test, so the meta tables are created even on nodes
            // not configured for replication. Deleting the lock stops later starts from creating
            // them again.
            Path metaCreationLck = Paths.get(String.valueOf(SERVER_HOME), "dcdrmetacreate.lock");
            if (metaCreationLck.toFile().exists()) {
                DBFailOverUtil.getINSTANCE().createMetaTables();
                metaCreationLck.toFile().delete();
            }
            if (!repMgrService.isCurrentNodeConfigured()) {
                LOGGER.log(Level.INFO, "[PC][FAILOVER] Current node is not configured for Replication, Hence skipping DB checks");
                return;
            }
            LOGGER.log(Level.INFO, "[PC][FAILOVER] Waiting for DB to become writable");
            if (repMgrService.isInRecovery()) {
                LOGGER.log(Level.INFO, "[PC][FAILOVER] DB is in recovery mode, Unable to start the instance");
                WrapperManager.stop(0);
            }
            // Two nodes pass this check, while a third configured node (size 3) stops the
            // instance.
            if (repMgrService.getAllNodeDetails().size() > 2) {
                LOGGER.log(Level.INFO, "[PC][FAILOVER] More than 2 nodes configured, Unable to start the instance");
                WrapperManager.stop(0);
            }
            if (repMgrService.isMultipleDCConfigured() && repMgrService.isPeerDBRunning()) {
                LOGGER.log(Level.INFO, "[PC][FAILOVER] Multiple DC configuration detected and peer server is running, Unable to start the instance");
                WrapperManager.stop(0);
            }
            LOGGER.log(Level.INFO, "[PC][FAILOVER] DB Failover checks completed, Proceeding with startup");
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "[PC][FAILOVER] Exception while validating DB failover state during app startup", ex);
        }
    }

}
