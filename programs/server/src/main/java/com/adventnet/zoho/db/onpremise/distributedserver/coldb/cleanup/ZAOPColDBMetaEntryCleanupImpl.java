/*
 * Purges aged rows from the columnar-store records of disabled and deleted workspaces when the
 * scheduled cleanup calls deleteEntries. Both deletes share one metadata adapter opened with
 * NEW_TXN_SUSPEND_IFEXISTING. Each delete catches and logs its own failure, so an error in the
 * first still lets the second run.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.cleanup;

import com.adventnet.zoho.db.delete.ZROPDBCleaupScheduleTask;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;
import com.zoho.reports.integ.AdapterUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZAOPColDBMetaEntryCleanupImpl implements ZROPDBCleaupScheduleTask.ZROPColDBMetaEntryCleanup {

    private static final Logger LOGGER = Logger.getLogger(ZAOPColDBMetaEntryCleanupImpl.class.getName());

    @Override
    public void deleteEntries(long timePeriod) {
        deleteOlderEntries(timePeriod);
    }

    /**
     * timePeriod is passed unchanged as the TIMEPERIOD parameter of both queries, which decide how
     * it is applied.
     */
    public static void deleteOlderEntries(long timePeriod) {
        Adapter adapter = AdapterUtil.getResourceMetaDataAdapter(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING);
        deleteEntryFromDisabledWSTable(timePeriod, adapter);
        deleteEntryFromDeletedWSTable(timePeriod, adapter);
    }

    /**
     * Errors are logged and not rethrown, so callers cannot tell whether any rows were deleted.
     */
    public static void deleteEntryFromDisabledWSTable(long timePeriod, Adapter adapter) {
        try {
            String deleteQuery = SQLQueryAPI.getSQLString("ColDBDisabledWSDeleteQuery", new Object[][] {
                    {"TIMEPERIOD", timePeriod}
            });
            SQLQueryAPI.executeUpdate(deleteQuery, adapter);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while deleting older entries from ColDBDisabledWorkspaces", e);
        }
    }

    public static void deleteEntryFromDeletedWSTable(long timePeriod, Adapter adapter) {
        try {
            String deleteQuery = SQLQueryAPI.getSQLString("ColDBDeletedWSDeleteQuery", new Object[][] {
                    {"TIMEPERIOD", timePeriod}
            });
            SQLQueryAPI.executeUpdate(deleteQuery, adapter);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while deleting older entries from ColDBDeletedWorkspaces", e);
        }
    }
}
