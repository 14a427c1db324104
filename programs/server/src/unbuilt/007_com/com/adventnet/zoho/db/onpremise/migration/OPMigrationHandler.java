/*
 * Chooses which build-specific migrations run on an upgrade from previousBuildNumber.
 * getMigrationHandler returns an anonymous handler that closes over that number, and each of its
 * three phases runs every step meant for a later build, in ascending build order. For example,
 * from build 6410, migrate runs the 6420 and 6430 steps. preDataMigration only updates ZReports
 * queries and logs that nothing else applies, and postDataMigration runs only the 6420 step.
 */
package com.adventnet.zoho.db.onpremise.migration;

import java.util.logging.Logger;

public interface OPMigrationHandler {
    Logger LOGGER = Logger.getLogger(OPMigrationHandler.class.getName());

    public void migrate() throws Exception;

    public void preDataMigration() throws Exception;

    public void postDataMigration() throws Exception;

    static OPMigrationHandler getMigrationHandler(long previousBuildNumber) { // Entry point for all build migration code
        return new OPMigrationHandler() {
            public void migrate() throws Exception {
                if (previousBuildNumber < 6420) {
                    OPMigrationHandler6420.migrate();
                }
                if(previousBuildNumber < 6430){
                    OPMigrationHandler6430.getInstance().migrate();
                }
            }

            public void preDataMigration() throws Exception {
                // Runs on every upgrade, whatever the previous build number is.
                OPISUMigrationUtil.updateQueryInZReports();
                if(previousBuildNumber < 6400) {
                    OPMigrationHandler6400.preDataMigration();
                } else {
                    LOGGER.info("No pre data migrations to perform for build number: " + previousBuildNumber);
                }
            }

            public void postDataMigration() throws Exception {
                if(previousBuildNumber < 6400) {
                    OPMigrationHandler6400.postDataMigration();
                }
                if (previousBuildNumber < 6420) {
                    OPMigrationHandler6420.postDataMigration();
                } else {
                    LOGGER.info("No post data migrations to perform for build number: " + previousBuildNumber);
                }
            }
        };
    }
}
