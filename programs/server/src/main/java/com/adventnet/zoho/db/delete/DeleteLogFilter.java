package com.adventnet.zoho.db.delete;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Logs, around a cleanup run, how many deleted workspaces and objects the schema still holds. */
public class DeleteLogFilter
{
    private static final Logger LOGGER = Logger.getLogger(DeleteLogFilter.class.getName());

    public static void logDeleteDetails(ZDBRequest req, String stage, Adapter adapter) throws Exception
    {
        Object dbCount = SQLQueryAPI.getFirstValue("SELECT COUNT(*) FROM ZDBDatabase WHERE STATUS = 0", adapter); // No I18N
        Object objCount = SQLQueryAPI.getFirstValue("SELECT COUNT(*) FROM ZDBDBObject WHERE STATUS = 0", adapter); // No I18N
        LOGGER.log(Level.INFO, "ZDBDiskCleanup::{0} -- deleted workspaces: {1}, deleted objects: {2}", new Object[] {stage, dbCount, objCount}); // No I18N
    }
}
