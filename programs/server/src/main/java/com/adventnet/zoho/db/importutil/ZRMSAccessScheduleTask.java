package com.adventnet.zoho.db.importutil;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The scheduled (or sync-now) import of the tables of one MS Access file (task input MSACCESSDBID
 * or SYNC_NOW_MSACCESSDBID, see ZRMSAccessDatabaseAction.updateSchedule). The file's sync status
 * is 1 while it runs, then 5 when every table was imported, else 2.
 */
public class ZRMSAccessScheduleTask extends ZRTask {

    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        HashMap<String, String> inputs = taskContext.getZRDefTaskInputsVarValMap();
        String id = inputs.containsKey("MSACCESSDBID") ? inputs.get("MSACCESSDBID") : inputs.get("SYNC_NOW_MSACCESSDBID");
        Long accessDbId = Long.valueOf(id);
        ZRMSAccessDatabaseAction.updateSyncStatus(accessDbId, 1);
        boolean imported = ZDBScheduleTask.importTables(getTables("MSACCESSDBID", accessDbId), taskContext.getInstanceId());
        ZRMSAccessDatabaseAction.updateSyncStatus(accessDbId, imported ? 5 : 2);
    }

    /** The tables whose import props (ZDBImportProps) hold the id in the column. */
    static ArrayList<Long> getTables(String column, Long id) throws Exception {
        Iterator<Row> rows = DataAccess.get("ZDBImportProps", new Criteria(new Column("ZDBImportProps", column), id, QueryConstants.EQUAL)).getRows("ZDBImportProps");
        ArrayList<Long> objIds = new ArrayList<>();
        while (rows.hasNext()) {
            objIds.add((Long) rows.next().get("OBJID"));
        }
        return objIds;
    }
}
