package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import java.util.HashMap;

/**
 * The scheduled (or sync-now) import of the tables of one workbook (task input WORKBOOKID or
 * SYNC_NOW_WORKBOOKID, see ZDBMultiTableImport.updateSchedule). The workbook's sync status is 1
 * while it runs, then 5 when every table was imported, else 2.
 */
public class ZDBMultiTableScheduleTask extends ZRTask {

    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        HashMap<String, String> inputs = taskContext.getZRDefTaskInputsVarValMap();
        String id = inputs.containsKey("WORKBOOKID") ? inputs.get("WORKBOOKID") : inputs.get("SYNC_NOW_WORKBOOKID");
        Long workbookId = Long.valueOf(id);
        ZDBMultiTableImport.updateSyncStatus(workbookId, 1);
        boolean imported = ZDBScheduleTask.importTables(ZRMSAccessScheduleTask.getTables("WORKBOOKID", workbookId), taskContext.getInstanceId());
        ZDBMultiTableImport.updateSyncStatus(workbookId, imported ? 5 : 2);
    }
}
