package com.adventnet.zoho.db.security;

import com.adventnet.zoho.db.common.TxnTask;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.List;

import org.json.JSONObject;

/**
 * Moves a user to a new default space: the user's recent items and favourite workspaces are copied
 * from the old space's namespace to the new one, which then becomes the user's default space. Run
 * at once (execute) or as the one-time task that ZDBCopyDataToDefaultSpaceScheduler books.
 */
public class ZDBCopyDataToDefaultSpaceTask extends TxnTask {
    public static final String[] COPY_DATA_TO_DEFAULT_SPACE_DETAILS = {"ZDBCopyDataToDefaultSpaceTask", "com.adventnet.zoho.db.security.ZDBCopyDataToDefaultSpaceTask", "COPY_DATA_TO_DEFAULT_SPACE_DETAILS"}; // No I18N

    private Long zuId;
    private String oldSpace;
    private String newSpace;

    public ZDBCopyDataToDefaultSpaceTask() {
    }

    public ZDBCopyDataToDefaultSpaceTask(Long zuId, String oldSpace, String newSpace) {
        this.zuId = zuId;
        this.oldSpace = oldSpace;
        this.newSpace = newSpace;
    }

    /** The input is the JSON {ZUID, OLDSPACE, NEWSPACE} written by the scheduler. */
    @Override
    public void executeTaskInTxn(TaskContext taskContext) throws Exception {
        JSONObject params = new JSONObject(taskContext.getZRDefTaskInputsVarValMap().get(COPY_DATA_TO_DEFAULT_SPACE_DETAILS[2]));
        new ZDBCopyDataToDefaultSpaceTask(params.getLong("ZUID"), params.getString("OLDSPACE"), params.getString("NEWSPACE")).execute();
    }

    public void execute() throws Exception {
        RptSQLAdapter from = new RptSQLAdapter(oldSpace);
        RptSQLAdapter to = new RptSQLAdapter(newSpace);
        List<Object[]> recentItems = SQLQueryAPI.getAsListOfArray(SQLQueryAPI.getSQLString("ZDBGetRecentItemsOfUser", new Object[][] {{"USER_ZUID", zuId}}), from);
        for (Object[] item : recentItems) {
            SQLQueryAPI.executeUpdate("ZDBRecentItemsInsQuery", new Object[][] {{"OBJID", item[0]}, {"TYPE", item[1]}, {"DBID", item[2]}, {"ACCESSEDTIME", item[3]}, {"OBJDISPLAYNAME", item[4]}, {"DBDISPNAME", item[5]}, {"USER_ZUID", zuId}}, to, true);
        }
        List<Object> favouriteDBs = SQLQueryAPI.getAsList(SQLQueryAPI.getSQLString("ZRGetFavouriteDBsOfUser", new Object[][] {{"USER_ZUID", zuId}}), 1, from);
        for (Object dbId : favouriteDBs) {
            SQLQueryAPI.executeUpdate("ZRAddDBAsFavourite", new Object[][] {{"DBID", dbId}, {"USER_ZUID", zuId}}, to, true);
        }
        ZRDefaultOrgSpaceUtil.setDefaultSpaceForUser(zuId, Long.valueOf(newSpace));
    }
}
