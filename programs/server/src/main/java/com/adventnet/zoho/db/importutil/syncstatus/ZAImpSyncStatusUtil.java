package com.adventnet.zoho.db.importutil.syncstatus;

import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.integ.RptSQLAdapter;

/**
 * The import sync status of a table (ZAImportSyncDetails): the status of its last sync and when
 * its data was last fetched.
 */
public class ZAImpSyncStatusUtil {

    public static void addImpSyncStatus(Long objId, int status, Long lastFetchTime) throws Exception {
        SQLQueryAPI.executeUpdate("ZAAddImpSyncStatus", new Object[][]{{"OBJID", objId}, {"SYNCSTATUS", status},
                {"LASTFETCHTIME", lastFetchTime == null ? TemplateAPI.NULL_OBJECT : lastFetchTime}}, new RptSQLAdapter(objId));
    }

    /** Updates the table's status and fetch time, and adds them when the table has none yet. */
    public static void updateImpSyncStatusAndLastFetchTime(Long objId, Integer status, Long lastFetchTime) throws Exception {
        int updated = SQLQueryAPI.executeUpdate("ZAUpdateImpSyncStatusAndLastFetchTime", new Object[][]{{"OBJID", objId}, {"SYNCSTATUS", status},
                {"LASTFETCHTIME", lastFetchTime == null ? TemplateAPI.NULL_OBJECT : lastFetchTime}}, new RptSQLAdapter(objId));
        if (updated == 0) {
            addImpSyncStatus(objId, status, lastFetchTime);
        }
    }
}
