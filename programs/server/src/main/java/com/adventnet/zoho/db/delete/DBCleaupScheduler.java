package com.adventnet.zoho.db.delete;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The scheduled cleanup: removes what was deleted longer ago than the keeping period. */
public class DBCleaupScheduler extends ZRTask
{
    public static final Logger logger = Logger.getLogger(DBCleaupScheduler.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws Exception
    {
        logger.log(Level.INFO, "DBCleaupScheduler started"); // No I18N
        ZDBRequest req = new ZDBRequestInternalThreadImpl("System Schedule", "scheduler@mail.example", null, -2L); // No I18N
        ZDBDiskCleanup.deleteScheduler(req, new RptSQLAdapter().dteFlag(true).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
        logger.log(Level.INFO, "DBCleaupScheduler ended"); // No I18N
    }
}
