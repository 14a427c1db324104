/*
 * Command-line entry point that migrates the database into a failover deployment. It initializes
 * the persistence layer and data dictionary, starts the database, then builds DC and DR deployment
 * strategy builders. Their properties carry the primary controller's id and a cluster type, and
 * both builders are passed to MigrationCli. Logging goes through the migration logger.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.dbfailover;

import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.controller.node.config.ControllerType;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.deployment.DCDeployStrategy;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.deployment.DRDeployStrategy;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.MigrationCli;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.MigrationLogger;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;
import com.zoho.onprem.fw.util.FileUtils;

import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZAOPMigrationCLI {

    private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));

    private static final Logger LOGGER = MigrationLogger.getInstance().getLogger(ZAOPMigrationCLI.class.getName());

    /**
     * The order matters here: persistence must be initialized and the database started before the
     * builders are created, because each builder reads the primary controller id from the
     * database.
     */
    public static void main(String[] args) throws Exception {
        initializeMickey(LOGGER);
        PersistenceInitializer.startDB();

        MigrationCli migrationCli = new MigrationCli(getDCDeployStrategyBuilder(), getDRDeployStrategyBuilder());
        migrationCli.migrateDB();
    }

    private static DCDeployStrategy.DCDeployStrategyBuilder getDCDeployStrategyBuilder() {
        final Properties properties = new Properties();
        properties.put("pc.local.controller.id", getPrimaryControllerId().toString());
        properties.put("cluster.type", "DC");
        DCDeployStrategy.DCDeployStrategyBuilder dcDeployStrategyBuilder = DCDeployStrategy.builder();
        dcDeployStrategyBuilder.failOverProps(properties);
        // Runs after the DC deployment and removes the RocksDB data directories under the server
        // home and under ColDB. Any failure is rethrown unchecked so that the deployment sees it.
        dcDeployStrategyBuilder.postActionConsumer(dcDeployStrategy -> {
            try {
                FileUtils.deleteDirectory(SERVER_HOME.resolve("rocksdb").resolve("data"));
                FileUtils.deleteDirectory(SERVER_HOME.resolve("ColDB").resolve("rocksdb").resolve("data"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return dcDeployStrategyBuilder;
    }

    /**
     * Uses the same properties as the DC builder except for the cluster type, and has no post
     * action.
     */
    private static DRDeployStrategy.DRDeployStrategyBuilder getDRDeployStrategyBuilder() {
        final Properties properties = new Properties();
        properties.put("pc.local.controller.id", getPrimaryControllerId().toString());
        properties.put("cluster.type", "DR");
        DRDeployStrategy.DRDeployStrategyBuilder drDeployStrategyBuilder = DRDeployStrategy.builder();
        drDeployStrategyBuilder.failOverProps(properties);
        return drDeployStrategyBuilder;
    }

    /**
     * Reads the ControllerNodeDetails row whose CONTROLLER_TYPE equals the primary-node type,
     * through a non-cacheable entity manager, and returns its id. A missing row or any query error
     * ends in a RuntimeException.
     */
    private static Long getPrimaryControllerId() {
        try {
            return PCEntityManagerFactory.createNonCacheableEntityManager(ControllerNode.class).get(() -> new Criteria(Column.getColumn("ControllerNodeDetails", "CONTROLLER_TYPE"), ControllerType.PRIMARY_NODE.getType(), 0)).orElseThrow(RuntimeException::new).getId();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads the persistence configuration from the conf directory, then registers the data
     * dictionary at conf/PC/data-dictionary.xml, which is read through a file URL. Any failure is
     * logged and rethrown unchecked.
     */
    public static void initializeMickey(java.util.logging.Logger logger) {
        try {
            PersistenceInitializer.initialize(SERVER_HOME.resolve("conf").toString());
            URL url = new URL("file:" + SERVER_HOME.resolve("conf").resolve("PC").resolve("data-dictionary.xml"));
            MetaDataUtil.addDataDictionaryConfiguration(DataDictionaryParser.getDataDictionary(url));
        } catch (Exception e) {
            logger.log(Level.INFO, "[PC] [FAILOVER] Error initializing persistence layer", e);
            throw new RuntimeException(e);
        }
    }

}
