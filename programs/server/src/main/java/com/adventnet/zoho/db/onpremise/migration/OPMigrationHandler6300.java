/*
 * Runs the 6.3.0 upgrade, which sets the ColDBNode address of the bundled node to the loopback
 * address 127.0.0.1. Errors are logged inside runColDBMigration, so migrate logs completion even
 * after a failure.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;
import com.zoho.reports.integ.AdapterUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

class OPMigrationHandler6300 {

    private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler6300.class.getName());

    public static void migrate() throws Exception {
        LOGGER.info("Starting migration to 6.3.0...");
		 runColDBMigration();
        LOGGER.info("Migration to 6.3.0 completed.");
    }

    private static void runColDBMigration(){
        try {
            LOGGER.info("Starting ColumnarDB related migration...");
            // LIMIT 1 keeps the subquery to a single value for the = comparison; with no bundled
            // node it yields NULL and no row is updated.
            String query = "UPDATE ColDBNode SET ipaddress = '127.0.0.1' WHERE node_id = (SELECT node_id FROM ControllerNodeDetails WHERE is_bundled = true LIMIT 1)";
            // Uses the adapter built with TransactionOption.NEW_TXN_SUSPEND_IFEXISTING rather than
            // the default one.
            SQLQueryAPI.executeUpdate(query, AdapterUtil.getResourceMetaDataAdapter(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
            LOGGER.info("ColumnarDB related migration completed.");
        } catch (Exception e) {
           LOGGER.log(Level.SEVERE, "ColumnarDB related migration failed", e);
        }
    }
}
