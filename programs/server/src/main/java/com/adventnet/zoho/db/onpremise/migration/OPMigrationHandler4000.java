/*
 * Groups catch-up steps for the on-premise upgrade as public methods that a driver calls on the
 * lazily created shared instance. m145_CatchUp_Migration inserts rows through a named query and
 * then rebuilds dashboard layouts; AQL_Migration persists relationship-graph paths and then runs a
 * named process-in-child query; ZAOPKeys_Migration renames connector OAuth property keys and
 * re-encrypts their values with EARUtil. Each step catches and logs its own exceptions, so a
 * failing step does not stop later steps in the same method, and no method reports failure to its
 * caller.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.zoho.db.dashboard.DashboardMigration;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.reports.analytics.query.graph.ZRRelGraphUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMigrationHandler4000 {
    private static OPMigrationHandler4000 migration = null;
    private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler4000.class.getName());

    /**
     * Maps an old connector property key to its new name; updateKeys looks each ConnOAuthInfo
     * PROPKEY up here. The map is wrapped unmodifiable once filled, so entries can only be added
     * in the static block below.
     */
    public static final Map<String, String> CONNECTORKEY_OLD_VS_CONNECTORKEY_NEW;
    static {
        HashMap<String, String> connectorKeysMap = new HashMap<>();
        connectorKeysMap.put("mailchimp.app.clientid", "mailchimp.consumer.key");
        connectorKeysMap.put("mailchimp.app.client.secret", "mailchimp.consumer.secret");
        connectorKeysMap.put("zr.zendesk.client.id", "zendesk.consumer.key");
        connectorKeysMap.put("zr.zendesk.client.secret", "zendesk.consumer.secret");
        connectorKeysMap.put("zr.sf.client.id", "sf.consumer.key");
        connectorKeysMap.put("zr.sf.consumer.secret", "sf.consumer.secret");
        connectorKeysMap.put("qbo_oauth_consumer_key", "qbooks.consumer.key");
        connectorKeysMap.put("qbo_oauth_consumer_secret", "qbooks.consumer.secret");
        connectorKeysMap.put("zr.mscrm.client.id", "mscrm.consumer.key");
        connectorKeysMap.put("zr.mscrm.client.secret", "mscrm.consumer.secret");
        connectorKeysMap.put("googleanal_op_client_id", "googleanalytics.consumer.key");
        connectorKeysMap.put("googleanal_op_client_secret", "googleanalytics.consumer.secret");
        CONNECTORKEY_OLD_VS_CONNECTORKEY_NEW = Collections.unmodifiableMap(connectorKeysMap);
    }

    public static OPMigrationHandler4000 getInstance() {
        if (migration == null) {
            migration = new OPMigrationHandler4000();
        }
        return migration;
    }

    public void m145_CatchUp_Migration() {
        LOGGER.log(Level.INFO, "m145_CatchUp_Migration() started.");
        try {
            TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData)
                {
                    // insertZAOperations catches its own exceptions, so this callback returns true
                    // even when the insert fails, and the outer catch sees only errors from the
                    // transaction call itself.
                    OPMigrationHandler4000.insertZAOperations();
                    return true;
                }
            }, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred in ZAOperations in M145 mig");
            LOGGER.log(Level.SEVERE, "Stack Trace M145: ", e);
        }
        LOGGER.log(Level.INFO, "m145_CatchUp_Migration() end.");

        LOGGER.log(Level.INFO, "Dashboard migration start");
        try {
            // Old layout data is deleted before the migration rebuilds it, and this block runs
            // even when the insert step above failed.
            DashboardMigration.deleteDashboardConfigToLayout(null, true);
            ZDBGeneralUtil.sleepFor(100L);
            DashboardMigration.migrateDashboardConfigToLayout(null);
            ZDBGeneralUtil.sleepFor(1000L);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred in Dashboard Migration");
            LOGGER.log(Level.SEVERE, "Stack Trace M114 mig : ", e);
        }
        LOGGER.log(Level.INFO, "Dashboard migration end");
    }

    public void AQL_Migration() {
        LOGGER.log(Level.INFO, "AQL_Migration() PART 1 started.");
        try {
            // Part 1 runs outside any TransactionUtil callback, and part 2 still runs when part 1
            // throws.
            ZRRelGraphUtil.persistPathsForSchema();
            ZDBGeneralUtil.sleepFor(100L);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Rel-GraphModel Err :Stack Trace : ", e);
        }
        LOGGER.log(Level.INFO, "AQL_Migration() PART 1 ended.");
        LOGGER.log(Level.INFO, "AQL_Migration() PART 2 started.");
        LOGGER.log(Level.INFO, " AQL_Process_In_Child Migration started");
        try {
            TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    OPMigrationHandler4000.processInChildMig();
                    return true;
                }
            }, null);
            LOGGER.log(Level.INFO, " AQL_Process_In_Child Migration Completed");
            ZDBGeneralUtil.sleepFor(100L);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred in ZAOperations in M145 mig");
            LOGGER.log(Level.SEVERE, "Stack Trace M145: ", e);
        }
        LOGGER.log(Level.INFO, "AQL_Migration() PART 2 ended.");
    }
    
    public static void processInChildMig() throws Exception
    {
        // The statement comes from the named entry ZR3M124ProcessInChild; execute is used, no row
        // count is read, and any failure propagates to the callback in AQL_Migration.
        String sql = SQLQueryAPI.getSQLString("ZR3M124ProcessInChild", true);
        SQLQueryAPI.execute(sql,null);
    }

    public static void insertZAOperations() {
        try {
            String sql = SQLQueryAPI.getSQLString("M145ZAOperationInsertion", true);
            SQLQueryAPI.executeUpdate(sql, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while updating ZAOperations in M145 mig");
            LOGGER.log(Level.SEVERE, "Stack Trace M145 mig : ", e);
        }
    }

    public void ZAOPKeys_Migration() {
        LOGGER.log(Level.INFO, "ZAOPKeys_Migration() started");
        try {
            TransactionUtil.invokeInNewTransaction(new TransactionUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    updateKeys();
                    return true;
                }
            }, null);
            LOGGER.log(Level.INFO, " Client Keys updated to EAR Encryption Successfully");
            ZDBGeneralUtil.sleepFor(100L);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Stack Trace ZAOP Client Keys Encryption: ", e);
        }
        LOGGER.log(Level.INFO, "ZAOPKeys_Migration() ended");
    }

    /**
     * Reads all ConnOAuthInfo rows into memory, then issues one update per row keyed by
     * CONNDBINFOID and the old PROPKEY, setting the mapped key and the EARUtil-encrypted value. A
     * failing row is logged and skipped so the others are still updated. Each stored value is
     * passed to EARUtil.encrypt as it stands, so a second run would encrypt already encrypted
     * values.
     */
    public static void updateKeys() throws Exception {
        LOGGER.log(Level.SEVERE, "****** Encryption Started for ConnOAuthInfo Table ******");

        String selQuery = "Select CONNDBINFOID,PROPKEY,PROPVALUE from ConnOAuthInfo";
        ArrayList<Object[]> connList = SQLQueryAPI.getAsListOfArray(selQuery, null);

        LOGGER.log(Level.SEVERE, " Total Rows in ConnOAuthInfo : {0} ", connList.size());

        for (int i = 0; i < connList.size(); i++) {
            Object[] row = connList.get(i);
            // This cast sits outside the per-row try, so an id that is not a Long stops the whole
            // loop and propagates to the caller.
            Long conndbInfoId = (Long) row[0];
            try {
                // A null PROPVALUE is stored as the encryption of an empty string rather than left
                // null.
                String keyVal = row[2] != null ? (String) row[2] : "";

                // Keys without a mapping keep their old name
                String newKey = CONNECTORKEY_OLD_VS_CONNECTORKEY_NEW.get(row[1]);
                // A key mapped to an empty string is treated like an unmapped one; in both cases
                // PROPKEY_OLD and PROPKEY_NEW below are the same string.
                newKey = (newKey != null && !newKey.equals("")) ? newKey : (String) row[1];
                String updateQuery = SQLQueryAPI.getSQLString("ZAOPConnOAuthInfoKeysUpdate", new Object[][]{
                        {"CONNDBINFOID", conndbInfoId},
                        {"PROPKEY_OLD", row[1]},
                        {"PROPKEY_NEW", newKey},
                        {"PROPVALUE", EARUtil.encrypt(keyVal)}
                });
                SQLQueryAPI.executeUpdate(updateQuery, null);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "ConnOAuthInfoERROR Stack Trace : ", ex);
            }
        }
        LOGGER.log(Level.SEVERE, "****** Encryption Finished for ConnOAuthInfo Table ******");
    }

}
