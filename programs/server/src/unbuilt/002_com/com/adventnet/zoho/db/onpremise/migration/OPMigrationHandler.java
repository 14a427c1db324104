/*
 * Chooses the migration steps for an upgrade from a given previous build. The factory returns an
 * anonymous handler that captures previousBuildNumber. In each of the three phases it runs every
 * versioned step whose threshold is above that number, in ascending threshold order. An exception
 * from a step propagates and skips the later steps of that phase.
 */
package com.adventnet.zoho.db.onpremise.migration;

import java.util.logging.Logger;

public interface OPMigrationHandler {
    Logger LOGGER = Logger.getLogger(OPMigrationHandler.class.getName());

    void migrate() throws Exception;

    void preDataMigration() throws Exception;

    void postDataMigration() throws Exception;

    static OPMigrationHandler getMigrationHandler(final long previousBuildNumber) {
        return new OPMigrationHandler() {
            @Override
            public void migrate() throws Exception {
                // For a previous build of 6435, only the 6440, 6450 and 6460 steps run; a build of
                // 6460 or later runs none.
                if (previousBuildNumber < 6420) {
                    OPMigrationHandler6420.migrate();
                }
                if (previousBuildNumber < 6430) {
                    OPMigrationHandler6430.getInstance().migrate();
                }
                if (previousBuildNumber < 6440) {
                    OPMigrationHandler6440.getInstance().migrate();
                }
                if (previousBuildNumber < 6450) {
                    OPMigrationHandler6450.getInstance().migrate();
                }
                if (previousBuildNumber < 6460) {
                    OPMigrationHandler6460.getInstance().migrate();
                }
            }

            @Override
            public void preDataMigration() throws Exception {
                // Runs for every previous build, before any version check.
                OPISUMigrationUtil.updateQueryInZReports();

                // The else below pairs only with the 6400 check.
                if (previousBuildNumber < 6400) {
                    OPMigrationHandler6400.preDataMigration();
                } else {
                    LOGGER.info("No pre data migrations to perform for build number: " + previousBuildNumber);
                }
                // For a previous build of 6420, the line above logs that there is nothing to do,
                // and this 6450 step still runs.
                if (previousBuildNumber < 6450) {
                    OPMigrationHandler6450.getInstance().preDataMigration();
                }
            }

            @Override
            public void postDataMigration() throws Exception {
                // A previous build below 6400 runs all three post steps; 6430 runs only the 6440
                // step, and 6440 or later only logs.
                if (previousBuildNumber < 6400) {
                    OPMigrationHandler6400.postDataMigration();
                }
                if (previousBuildNumber < 6420) {
                    OPMigrationHandler6420.postDataMigration();
                }
                if (previousBuildNumber < 6440) {
                    OPMigrationHandler6440.getInstance().postDataMigration();
                } else {
                    LOGGER.info("No post data migrations to perform for build number: " + previousBuildNumber);
                }
            }
        };
    }
}
