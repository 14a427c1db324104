/*
 * Runs the 6.2.0 upgrade: first a PostgreSQL script that adds a props JSONB column to
 * reports.srlaudit and sets up text-search configurations and a stemming dictionary, then
 * DefaultAccountsRemovalTask.moveWorkSpaceToAdmin. INSTANCE is built eagerly and the constructor
 * is private, so getInstance always returns the same object. Each step catches and logs its own
 * exceptions, so a failed script does not stop the workspace move.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.zoho.db.onpremise.scheduler.DefaultAccountsRemovalTask;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.reports.integ.AdapterUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMigrationHandler6200 {

    private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler6200.class.getName());

    private static final OPMigrationHandler6200 INSTANCE = new OPMigrationHandler6200();

    private OPMigrationHandler6200() {
    }

    public static OPMigrationHandler6200 getInstance() {
        return INSTANCE;
    }

    public void migrate() throws Exception {
        LOGGER.info("Starting migration to 6.2.0...");
        performSrlMigration();
        try {
            DefaultAccountsRemovalTask removalTask = new DefaultAccountsRemovalTask();
            removalTask.moveWorkSpaceToAdmin();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Migration Failed: Stack Trace : ", e);
        }
    }

    private void performSrlMigration() {
        try {
            LOGGER.info("Starting SRL migration...");
            // The whole script runs inside invokeInNewTransaction. Only ADD COLUMN is guarded by
            // IF NOT EXISTS; the CREATE statements raise an error when their objects already
            // exist, which lands in the catch below.
            TransactionUtil.invokeInNewTransaction(dummy -> {
                // Order matters: reports.english_stem_with_stop is created before the ALTER that
                // maps word tokens to it, and zaziasrcconfig needs the parser public.zaziaparser
                // to exist already.
                String query = """
                        ALTER TABLE reports.srlaudit ADD COLUMN IF NOT EXISTS props JSONB;
                        CREATE TEXT SEARCH CONFIGURATION reports.english_stem (COPY = pg_catalog.english);
                        ALTER TEXT SEARCH CONFIGURATION reports.english_stem ALTER MAPPING FOR asciiword, asciihword, hword_asciipart, word, hword, hword_part WITH english_stem;
                        CREATE TEXT SEARCH CONFIGURATION reports.zaziasrcconfig (PARSER=public.zaziaparser);
                        CREATE TEXT SEARCH DICTIONARY reports.english_stem_with_stop (TEMPLATE = snowball,Language = english);
                        ALTER TEXT SEARCH CONFIGURATION reports.zaziasrcconfig ADD MAPPING FOR word WITH reports.english_stem_with_stop;""";
                SQLQueryAPI.execute(query, AdapterUtil.getResourceMetaDataAdapter());
                return true;
            }, null);
            LOGGER.info("SRL migration completed.");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SRL migration failed.", e);
        }
    }
}
