/*
 * Turns on the 6.0 UI for users by setting IS_6_0_UI_ENABLED to true on every matching
 * ZDBUserProps row. The update runs in a new transaction, and failures are only logged at INFO.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.reports.integ.AdapterUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMigrationHandler6150 {
    private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler6150.class.getName());
    private static OPMigrationHandler6150 instance = null;

    /**
     * Creates the shared instance lazily on the first call and returns that same object
     * afterwards.
     */
    public static OPMigrationHandler6150 getInstance() {
        if (instance == null) {
            instance = new OPMigrationHandler6150();
        }
        return instance;
    }

    public void newUIMigrationForUser(){
        try {
            String query = "update ZDBUserProps set propvalue=true where propname='IS_6_0_UI_ENABLED'"; // No I18N
            TransactionUtil.invokeInNewTransaction(callBackData -> {
                try {
                    SQLQueryAPI.executeUpdate(query, AdapterUtil.getResourceMetaDataAdapter());
                    LOGGER.log(Level.INFO, "new UI migration Completed -------");
                }catch (Exception e) {
                    // The query failure is swallowed here and the callback still returns true, so
                    // the outer catch sees only errors from starting the transaction.
                    LOGGER.log(Level.INFO, "Failed in new UI migration query execution --------- {0}", new Object[]{e.getMessage()});
                }
                return true;
            }, null);
        }catch(Exception e){
            LOGGER.log(Level.INFO, "Failed in new UI migration {0}", new Object[]{e.getMessage()});
        }
    }

}
