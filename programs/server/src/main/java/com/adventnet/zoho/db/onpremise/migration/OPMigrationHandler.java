package com.adventnet.zoho.db.onpremise.migration;

import java.util.logging.Logger;

/**
 * This contract splits one upgrade into three phases: migrate, preDataMigration and
 * postDataMigration.
 */
public interface OPMigrationHandler {

    Logger LOGGER = Logger.getLogger(OPMigrationHandler.class.getName());

    /**
     * Handle the migrations that should be done only once in the life time of this installation / setup.
     *
     * @throws Exception If any exception occurs during handling of migration.
     */
    void migrate() throws Exception;

    /**
     * Handle the migrations that should happen before data migration.
     *
     * @throws Exception If any exception occurs during handling of migration.
     */
    void preDataMigration() throws Exception;

    /**
     * Handle the migrations that should happen after data migration.
     *
     * @throws Exception If any exception occurs during handling of migration.
     */
    void postDataMigration() throws Exception;


    /**
     * Each step runs when the previous build is below that step's build threshold. For example,
     * 6425 runs the 6430, 6440 and 6450 steps of migrate and skips 6420. A build at or above 6450
     * runs none of them.
     */
    static OPMigrationHandler getMigrationHandler(long previousBuildNumber) {
        return new OPMigrationHandler() {

            @Override
            public void migrate() throws Exception {
                if (previousBuildNumber < 6400L) {
                    OPMigrationHandler6400.migrate();
                }
                if (previousBuildNumber < 6420L) {
                    OPMigrationHandler6420.migrate();
                }
                if (previousBuildNumber < 6430L) {
                    OPMigrationHandler6430.getInstance().migrate();
                }
                if (previousBuildNumber < 6440L) {
                    OPMigrationHandler6440.getInstance().migrate();
                }
                if (previousBuildNumber < 6450L) {
                    OPMigrationHandler6450.getInstance().migrate();
                }
            }

            @Override
            public void preDataMigration() throws Exception {
                // This call runs on every upgrade, whatever the previous build number.
                OPISUMigrationUtil.updateQueryInZReports();
                if (previousBuildNumber < 6400L) {
                    OPMigrationHandler6400.preDataMigration();
                } else {
                    // This message depends only on the 6400 check, so it is logged even when the
                    // 6450 step below runs.
                    LOGGER.info("No pre data migrations to perform for build number: " + previousBuildNumber);
                }
                if (previousBuildNumber < 6450L) {
                    OPMigrationHandler6450.getInstance().preDataMigration();
                }
            }

            @Override
            public void postDataMigration() throws Exception {
                if (previousBuildNumber < 6400L) {
                    OPMigrationHandler6400.postDataMigration();
                }
                if (previousBuildNumber < 6420L) {
                    OPMigrationHandler6420.postDataMigration();
                }
                if (previousBuildNumber < 6440L) {
                    OPMigrationHandler6440.getInstance().postDataMigration();
                } else {
                    // This message depends only on the 6440 check. It is logged even when the 6400
                    // or 6420 steps ran.
                    LOGGER.info("No post data migrations to perform for build number: " + previousBuildNumber);
                }
            }
        };
    }

}
