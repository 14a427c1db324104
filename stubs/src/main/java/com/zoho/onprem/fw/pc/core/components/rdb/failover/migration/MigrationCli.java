// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.rdb.failover.migration;

import com.zoho.onprem.fw.pc.core.components.dbfailover.DBFailOverUtil;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.RepMgrService;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.deployment.DCDeployStrategy;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.deployment.DRDeployStrategy;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.deployment.FailOverDeployStrategy;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Moves this installation into the failover cluster of its database: when the database is a
 * standby (in recovery, or recorded as standby by the replication manager) it becomes the DR side,
 * else the DC side.
 */
public class MigrationCli {

    private static final Logger LOGGER = MigrationLogger.getInstance().getLogger(MigrationCli.class.getName());

    private final DCDeployStrategy.DCDeployStrategyBuilder dcBuilder;
    private final DRDeployStrategy.DRDeployStrategyBuilder drBuilder;

    public MigrationCli(DCDeployStrategy.DCDeployStrategyBuilder dcBuilder, DRDeployStrategy.DRDeployStrategyBuilder drBuilder) {
        this.dcBuilder = dcBuilder;
        this.drBuilder = drBuilder;
    }

    public void migrateDB() throws Exception {
        RepMgrService repMgr = RepMgrService.getINSTANCE();
        boolean standby = repMgr.isInRecovery() || "standby".equals(repMgr.getCurrentNodeType());
        FailOverDeployStrategy strategy = standby ? drBuilder.build() : dcBuilder.build();
        LOGGER.log(Level.INFO, "[PC][FAILOVER] Migrating this installation as {0}", standby ? "DR" : "DC");
        if (!standby) {
            DBFailOverUtil.getINSTANCE().createMetaTables();
        }
        strategy.deploy();
        LOGGER.log(Level.INFO, "[PC][FAILOVER] Migration completed");
    }
}
