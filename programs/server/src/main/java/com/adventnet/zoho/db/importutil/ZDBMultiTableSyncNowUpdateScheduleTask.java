package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

/**
 * The daily task of a workbook (task input SYNCNOW_WORKBOOKID, see
 * ZDBMultiTableImport.createSyncNowUpdateScheduler): its count of sync-now runs starts again at 0.
 */
public class ZDBMultiTableSyncNowUpdateScheduleTask extends ZRTask {

    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        Long workbookId = Long.valueOf(taskContext.getZRDefTaskInputsVarValMap().get(ZDBMultiTableImport.MULTI_TABLE_SYNC_NOW_UPDATE_CLASS_DETAILS[2]));
        SQLQueryAPI.executeUpdate("ZRMultiTableUpdateSyncNowCount", new Object[][]{{"WORKBOOKID", workbookId}, {"SYNCNOWCOUNT", 0}}, new RptSQLAdapter(workbookId));
    }
}
