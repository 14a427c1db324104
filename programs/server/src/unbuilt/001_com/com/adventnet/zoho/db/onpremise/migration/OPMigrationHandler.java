/*
 * Picks upgrade steps from the build number the server is upgraded from. getMigrationHandler
 * returns a handler whose three phases each run, in ascending build order, every step whose
 * threshold is above that build. For example, from 6425, migrate runs only the 6430 and 6440 steps
 * and postDataMigration only the 6440 one. OPMigrationHandler6440 is reached through getInstance,
 * while the 6400 and 6420 steps are called statically.
 */
package com.adventnet.zoho.db.onpremise.migration;

import java.util.logging.Logger;

public interface OPMigrationHandler {

    Logger LOGGER = Logger.getLogger(OPMigrationHandler.class.getName());

    void migrate() throws Exception;

    void preDataMigration() throws Exception;

    void postDataMigration() throws Exception;

    static OPMigrationHandler getMigrationHandler(long previousBuildNumber) {
        return new OPMigrationHandler() {
            @Override
            public void migrate() throws Exception {
                if (previousBuildNumber < 6420) {
                    OPMigrationHandler6420.migrate();
                }
                if (previousBuildNumber < 6430) {
                    OPMigrationHandler6430.getInstance().migrate();
                }
                if (previousBuildNumber < 6440) {
                    OPMigrationHandler6440.getInstance().migrate();
                }
            }

            @Override
            public void preDataMigration() throws Exception {
                // Runs on every upgrade, whatever the previous build is, before the build-gated
                // step.
                OPISUMigrationUtil.updateQueryInZReports();
                if (previousBuildNumber < 6400) {
                    OPMigrationHandler6400.preDataMigration();
                } else {
                    // Reached for a previous build of 6400 or higher; the ServerStatus update
                    // above has already run.
                    LOGGER.info("No pre data migrations to perform for build number: " + previousBuildNumber);
                }
            }

            @Override
            public void postDataMigration() throws Exception {
                if (previousBuildNumber < 6400) {
                    OPMigrationHandler6400.postDataMigration();
                }
                if (previousBuildNumber < 6420) {
                    OPMigrationHandler6420.postDataMigration();
                }
                if (previousBuildNumber < 6440) {
                    OPMigrationHandler6440.getInstance().postDataMigration();
                } else {
                    // Reached only when the previous build is 6440 or higher, in which case none
                    // of the three steps above ran.
                    LOGGER.info("No post data migrations to perform for build number: " + previousBuildNumber);
                }
            }
        };
    }
}
