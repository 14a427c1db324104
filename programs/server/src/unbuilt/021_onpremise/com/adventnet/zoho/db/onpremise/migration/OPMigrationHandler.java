/*
 * Picks the versioned migrations to run from the build the server is upgrading from: each phase
 * calls the 6400 and then the 6420 handler when previousBuildNumber is below that build.
 */
package com.adventnet.zoho.db.onpremise.migration;

import java.util.logging.Logger;

public interface OPMigrationHandler {

    Logger LOGGER = Logger.getLogger(OPMigrationHandler.class.getName());

    void migrate() throws Exception;
    void preDataMigration() throws Exception;
    void postDataMigration() throws Exception;

    /**
     * Example: previousBuildNumber 6410 runs only the 6420 steps in migrate() and
     * postDataMigration(), while preDataMigration() runs only updateQueryInZReports and logs that
     * nothing else applies.
     */
    static OPMigrationHandler getMigrationHandler(long previousBuildNumber) {
        return new OPMigrationHandler() {

            @Override
            public void migrate() throws Exception {
                if (previousBuildNumber < 6400) {
                    OPMigrationHandler6400.migrate();
                }
                if(previousBuildNumber < 6420) {
                    OPMigrationHandler6420.migrate();
                }
            }

            @Override
            public void preDataMigration() throws Exception {
                // Runs on every upgrade, whatever the previous build.
                OPISUMigrationUtil.updateQueryInZReports();
                if (previousBuildNumber < 6400) {
                    OPMigrationHandler6400.preDataMigration();
                } else {
                    LOGGER.info("No pre data migrations to perform for build number: " + previousBuildNumber);
                }
            }

            @Override
            public void postDataMigration() throws Exception {
                if (previousBuildNumber < 6400) {
                    OPMigrationHandler6400.postDataMigration();
                }
                if(previousBuildNumber < 6420) {
                    OPMigrationHandler6420.postDataMigration();
                }else {
                    LOGGER.info("No post data migrations to perform for build number: " + previousBuildNumber);
                }
            }
        };
    }
}
