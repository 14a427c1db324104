package com.adventnet.zoho.db.delete;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The one-time task of a user's request to delete all data: the user's workspaces are marked
 * deleted, then the user's deleted views, tables and workspaces are removed.
 */
public class ZDBDeleteAllDataForUser extends ZRTask {
    private static final Logger LOGGER = Logger.getLogger(ZDBDeleteAllDataForUser.class.getName());

    /** Task name, class and the input that holds the user's ZUID. */
    public static final String[] DELETEALLDATAFORUSER_TASK_DETAILS = {"ZDBDeleteAllDataForUser", ZDBDeleteAllDataForUser.class.getName(), "DELETEALLDATAFORUSER_TASK_DETAILS"}; // No I18N

    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        Long zuId = Long.parseLong(taskContext.getZRDefTaskInputsVarValMap().get(DELETEALLDATAFORUSER_TASK_DETAILS[2]));
        ZDBRequest req = new ZDBRequestInternalThreadImpl("DeleteAllData", ZDBZIDUtil.getEmailIdFromZUID(zuId), "DELETEALLDATA", zuId); // No I18N
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBDeleteLiveDatabasesOfUser", new Object[][] {{"OWNER_ZUID", zuId}}, true), new RptSQLAdapter(zsoId.toString()));
        int[] counts = ZDBDiskCleanup.deleteAllForUser(req, System.currentTimeMillis(), zuId);
        LOGGER.log(Level.INFO, "All data of {0} deleted: {1} views, {2} tables, {3} workspaces", new Object[] {zuId, counts[0], counts[1], counts[2]}); // No I18N
    }
}
