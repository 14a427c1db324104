/*
 * Chooses upgrade steps from the build number the installation upgrades from. getMigrationHandler
 * returns an anonymous handler whose methods delegate to OPMigrationHandler6400 when that number
 * is below 6400 and only log otherwise; preDataMigration first calls updateQueryInZReports in
 * every case.
 */
package com.adventnet.zoho.db.onpremise.migration;

import java.util.logging.Logger;

public interface OPMigrationHandler 
{
    /**
     * Interface fields are implicitly public static final, so one logger is shared by every
     * implementation.
     */
    Logger LOGGER = Logger.getLogger(OPMigrationHandler.class.getName());

    void migrate() throws Exception;

    void preDataMigration() throws Exception;

    void postDataMigration() throws Exception;

    /**
     * The handler captures previousBuildNumber, so 6399 runs the 6400 steps and 6400 runs none.
     */
    static OPMigrationHandler getMigrationHandler(long previousBuildNumber)
    {
        return new OPMigrationHandler()
        {
            @Override
            public void migrate() throws Exception {

                if(previousBuildNumber < 6400L)
                {
                    OPMigrationHandler6400.migrate();
                }

                else
                {
                    LOGGER.info("No migrations to perform for build number: " + previousBuildNumber);
                }
            }
            @Override
            public void preDataMigration() throws Exception {
                OPISUMigrationUtil.updateQueryInZReports();
                if(previousBuildNumber < 6400L) {
                    OPMigrationHandler6400.preDataMigration();
                } else {
                    LOGGER.info("No pre data migrations to perform for build number: " + previousBuildNumber);
                }
            }
            @Override
            public void postDataMigration() throws Exception {
                if(previousBuildNumber < 6400L) {
                    OPMigrationHandler6400.postDataMigration();
                } else {
                    LOGGER.info("No post data migrations to perform for build number: " + previousBuildNumber);
                }
            }
        };
    }
}
