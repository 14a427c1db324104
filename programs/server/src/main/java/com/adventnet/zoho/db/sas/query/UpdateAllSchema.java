package com.adventnet.zoho.db.sas.query;

import com.zoho.reports.integ.RptSlaveAdapter;
import java.util.logging.Level;

/** Runs a handler's table updates in every schema of every cluster. */
public class UpdateAllSchema {
    /** A schema whose update fails is logged and the others go on. */
    public static void triggerUpdate(ZDBHandler handler) throws Exception {
        new ClusterwiseProcessor() {
            @Override
            public void processSchema(RptSlaveAdapter rptSlaveAdp) {
                try {
                    handler.handleTableUpdates(rptSlaveAdp);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Update failed in schema " + rptSlaveAdp.credForGetConn.dbName, e); // No I18N
                }
            }
        }.process();
    }
}
