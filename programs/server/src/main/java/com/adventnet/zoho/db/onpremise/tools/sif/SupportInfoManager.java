package com.adventnet.zoho.db.onpremise.tools.sif;

import com.adventnet.zoho.db.onpremise.tools.ZROPSupportUtil;
import com.adventnet.zoho.db.onpremise.tools.sif.collectors.ApplicationUsageCollector;
import com.adventnet.zoho.db.onpremise.tools.sif.collectors.InstallationDetailsCollector;
import com.adventnet.zoho.db.onpremise.tools.sif.collectors.JvmMemoryDetailsCollector;
import com.adventnet.zoho.db.onpremise.tools.sif.collectors.PostgresDatabaseSizeCollector;
import com.adventnet.zoho.db.onpremise.tools.sif.collectors.PostgresDatabaseStatsCollector;
import com.adventnet.zoho.db.onpremise.tools.sif.collectors.ResponseCacheStatsCollector;
import com.adventnet.zoho.db.onpremise.tools.sif.collectors.TopTablesCollector;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Support Information Manager
 *
 * Orchestrates the collection of diagnostic information through multiple collectors. Each
 * collector handles a specific type of information.
 *
 */
public class SupportInfoManager {

    private static final Logger LOGGER = Logger.getLogger(SupportInfoManager.class.getName());

    private final List<SupportInfoCollector> collectors;

    /**
     * Constructs a new instance of the manager, registering the default collectors
     */
    public SupportInfoManager() {
        this.collectors = new ArrayList<SupportInfoCollector>();

        // Collectors run and write in registration order. There is no sorting, so custom
        // collectors always come after these.
        registerDefaultCollectors();
    }

    private void registerDefaultCollectors() {
        // Add collectors
        addCollector(new InstallationDetailsCollector());
        addCollector(new JvmMemoryDetailsCollector());
        addCollector(new PostgresDatabaseSizeCollector());
        addCollector(new TopTablesCollector());
        addCollector(new ResponseCacheStatsCollector());
        addCollector(new PostgresDatabaseStatsCollector());
        addCollector(new ApplicationUsageCollector());
    }

    /**
     * Adds a custom collector to the manager
     *
     * @param collector Collector instance to add
     */
    public void addCollector(SupportInfoCollector collector) {
        collectors.add(collector);
    }

    /**
     * Collects all diagnostic information to the specified output file
     *
     * @param outputFilePath Path where the information should be written
     */
    public void collectToFile(String outputFilePath) {
        // The server state is checked once per call and applies to every collector in that call.
        boolean isServerDown = ZROPSupportUtil.isServerDown();
        Connection remoteConnection = null;

        // The connection is opened only after the file opens, so an unwritable path never opens a
        // DB connection and no collector runs.
        try (OutputStream output = new FileOutputStream(outputFilePath);
             PrintStream printer = new PrintStream(output)) {

            // Get remote connection if server is down (shared across collectors)
            if (isServerDown) {
                // This single connection is passed to every collector in turn and closed only in
                // finally. A collector that closes it breaks the ones after it.
                remoteConnection = ZROPSupportUtil.getDBConnection();
            }

            // Run all collectors
            for (SupportInfoCollector collector : collectors) {
                try {
                    // Check if collector should run in current mode
                    if (isServerDown && !collector.isApplicableWhenServerDown()) {
                        LOGGER.log(Level.INFO, "Skipping {0} as server is down", collector.getName());
                        continue;
                    }

                    LOGGER.log(Level.INFO, "Collecting: {0}", collector.getName());
                    collector.collect(printer, remoteConnection, isServerDown);

                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Error in collector: {0}", collector.getName());
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while generating support information file. Error Trace: ",
                    e);
        } finally {
            // Close connection
            closeConnection(remoteConnection);
        }
    }

    /**
     * Close failures are logged at INFO and swallowed, so they never hide an earlier error.
     */
    private void closeConnection(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while closing the DB Connection: ", e);
        }
    }

    /**
     * Gets the number of registered collectors
     *
     * @return Number of collectors
     */
    public int getCollectorCount() {
        return collectors.size();
    }
}
