// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.rdb.failover;

import com.zoho.onprem.fw.pc.util.PCUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs the state of the database replication cluster at a fixed interval
 * (pc.failover.audit.interval.minutes, default 5): each node with its type and whether it is
 * active, and whether this database is in recovery. Nothing is logged on a node that is not part
 * of a cluster.
 */
public final class DBRepMgrAuditScheduler {

    private static final Logger LOGGER = Logger.getLogger(DBRepMgrAuditScheduler.class.getName());
    private static final DBRepMgrAuditScheduler INSTANCE = new DBRepMgrAuditScheduler();

    private ScheduledExecutorService executor;

    private DBRepMgrAuditScheduler() {
    }

    public static DBRepMgrAuditScheduler getINSTANCE() {
        return INSTANCE;
    }

    /** Starts the audit; a second call while it runs does nothing. */
    public synchronized void start() {
        if (executor != null) {
            return;
        }
        long interval = PCUtil.getConfig().getInt("pc.failover.audit.interval.minutes", 5);
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "PC_DB_REPMGR_AUDIT");
            t.setDaemon(true);
            return t;
        });
        executor.scheduleWithFixedDelay(this::audit, 0, interval, TimeUnit.MINUTES);
    }

    void audit() {
        try {
            RepMgrService repMgr = RepMgrService.getINSTANCE();
            if (!repMgr.isCurrentNodeConfigured()) {
                return;
            }
            List<Map<String, Object>> nodes = repMgr.getAllNodeDetails();
            for (Map<String, Object> node : nodes) {
                LOGGER.log(Level.INFO, "[PC][FAILOVER][AUDIT] node {0} ({1}): type {2}, active {3}",
                        new Object[]{node.get("node_id"), node.get("node_name"), node.get("type"), node.get("active")});
            }
            LOGGER.log(Level.INFO, "[PC][FAILOVER][AUDIT] this database is in recovery: {0}", repMgr.isInRecovery());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[PC][FAILOVER][AUDIT] Unable to read the replication cluster", e);
        }
    }
}
