/*
 * Migrates the mail configuration to use the useUserEmail column. Inside one new transaction, a
 * stored update query first sets that column's values. A second stored query then removes the
 * zrop.send.mails.from.common entry from the advanced settings. Failures are logged with their
 * root cause and are not rethrown.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.reports.integ.AdapterUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMigrationHandler6130 {
    private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler6130.class.getName());
    private static OPMigrationHandler6130 instance = null;

    /**
     * Creates the shared instance lazily on the first call and returns that same object
     * afterwards.
     */
    public static OPMigrationHandler6130 getInstance() {
        if (instance == null) {
            instance = new OPMigrationHandler6130();
        }
        return instance;
    }

    public void doUserEmailColMigration() {
        LOGGER.log(Level.INFO, "ZROPMailConfig useUserEmail Column Migration - Initiated");
        try {
            // Both statements run in the same callback, so if the update throws, the settings key
            // is never deleted.
            TransactionUtil.invokeInNewTransaction(callBackData -> {
                String updateSQL = null;
                String deleteColSQL = null;
                Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
                updateSQL = SQLQueryAPI.getSQLString("ZROPMailConfig_useUserEmail_Value_Updation");
                SQLQueryAPI.executeUpdate(updateSQL,adapter);
                LOGGER.log(Level.INFO, "ZROPMailConfig useUserEmail Column Migration - useUserEmail column value updated");

                // The KEYTOREMOVE placeholder in the stored deletion query is filled with the
                // setting name, so only that one key is removed.
                deleteColSQL = SQLQueryAPI.getSQLString("ZROPAdvancedSettingsKeyDeletion" , new Object[][]{{"KEYTOREMOVE", "zrop.send.mails.from.common"}});
                SQLQueryAPI.executeUpdate(deleteColSQL,adapter);
                LOGGER.log(Level.INFO, "ZROPMailConfig useUserEmail Column Migration - ZROPAdvancedSettings zrop.send.mails.from.common deleted");
                return true;
            }, null);
            LOGGER.log(Level.INFO, "ZROPMailConfig useUserEmail Column Migration - Completed");
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ZROPMailConfig useUserEmail Column Migration - Failed. Due to Exception - {0}", new Object[]{ex});
            // The cause is logged on its own because the first message shows only the wrapping
            // exception.
            LOGGER.log(Level.SEVERE, "Root Cause : {0}", new Object[]{ex.getCause()});
        }
    }
}
