/*
 * Refreshes stored row counts for tables that are queued for refresh, run as a scheduled task.
 * executeTask calls doRefreshTable, which reads the queue as rows of (entry id, table id) and
 * groups the entry ids by table with getTableAsMap. It then handles one table at a time: it reads
 * the table info, then writes a fresh row count with the current time and deletes that table's
 * queue entries inside one transaction callback. A failure is logged per table so the rest still
 * run, and the loop pauses between tables.
 */
package com.adventnet.zoho.db.resource;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.payments.ZDBUserDBDetails;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZRRefreshTableScheduler extends ZRTask
{

    /**
     * Passed to Thread.sleep, which counts milliseconds, so each pause between tables lasts 3.6
     * seconds.
     */
    private static final int WAIT_TIME = 3600;
    private static final Logger LOGGER = Logger.getLogger(ZRRefreshTableScheduler.class.getName());

    public ZRRefreshTableScheduler()
    {
        super();
    }

    @Override
    public void executeTask(TaskContext taskContext) throws Exception
    {
        LOGGER.log(Level.INFO, "Refresh Table Scheduler start.");
        doRefreshTable();
        LOGGER.log(Level.INFO, "Refresh Table Scheduler end.");
    }

    private void doRefreshTable() throws Exception
    {
        String getTableNameQry = SQLQueryAPI.getSQLString("ZRGetRefreshTablesList");

        // Each row holds the queue entry id at index 0 and the table id at index 1, as
        // getTableAsMap reads them.
        List<Object[]> refreshTableNames = SQLQueryAPI.getAsListOfArray(getTableNameQry, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));

        // An empty queue ends the run before any per-table query is made.
        if(refreshTableNames.isEmpty())
        {
            return;
        }

        // One table may be queued several times; grouping counts it once while all of its entry
        // ids are deleted together.
        final Map<Long, List<Long>> uniqTableMap = getTableAsMap(refreshTableNames);
        Iterator<Long> tableIter = uniqTableMap.keySet().iterator();

        while(tableIter.hasNext())
        {
            Long tableId = tableIter.next();

            String sqlQuery = SQLQueryAPI.getSQLString("ZRGetTableInfo", new Object[][]{{"TABLEID", tableId}});
            // tableInfo is null when the table has no info row; then no count is written, but its
            // queue entries are still removed inside the callback.
            final Object[] tableInfo = SQLQueryAPI.getFirstResultAsArray(sqlQuery, new RptSQLAdapter(tableId));

            try
            {
                ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction()
                {
                    @Override
                    public boolean executeCode(Object callBackData) throws Exception
                    {
                        if(tableInfo != null)
                        {
                            ArrayList<Long> tableIdList = new ArrayList<>();
                            tableIdList.add(tableId);
                            Long rowCount = ZDBUserDBDetails.getTableRowCount(tableIdList, tableId, false);
                            // One row of values: tableInfo[0], tableInfo[1], the counted rows and
                            // the refresh time in epoch milliseconds.
                            Object[][] valsArr = new Object[][]{{tableInfo[0], tableInfo[1], rowCount, System.currentTimeMillis()}};
                            String updRowCntQry = SQLQueryAPI.getSQLString("ZRRefreshTableResource", new Object[][]{{"VALUES", valsArr}}, true);
                            SQLQueryAPI.executeUpdate(updRowCntQry, new RptSQLAdapter(tableInfo[0]));
                            LOGGER.log(Level.INFO, "T_" + tableId + " successfully refreshed!!");
                        }
                        // Runs whether or not tableInfo was found, so entries for a table without
                        // an info row are cleared too.
                        deleteRefreshedTableEntries(uniqTableMap.get(tableId));
                        return true;
                    }
                }, null);
            }
            catch(Exception e)
            {
                // The failure is logged and the loop goes on to the next table, so one bad table
                // does not stop the rest.
                LOGGER.log(Level.SEVERE,"Stack Trace : ",e);
            }
            try
            {
                Thread.sleep(WAIT_TIME);
            }
            catch(InterruptedException e)
            {
                LOGGER.log(Level.SEVERE,"Stack Trace : ",e);
                // Restores the interrupt flag and ends the run, leaving any remaining tables
                // unprocessed.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void deleteRefreshedTableEntries(List<Long> delEntries) throws Exception
    {
        // All entry ids for one table go into a single delete as the ID parameter.
        Object[] tableIds = delEntries.toArray();
        SQLQueryAPI.executeUpdate("ZRDelRefreshedTableEntries", new Object[][]{{"ID", tableIds}}, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
    }

    /**
     * Groups queue rows by table id; for example, rows (10, 5), (11, 5) and (12, 7) give {5: [10,
     * 11], 7: [12]}. Both columns must be Long or the cast fails, and HashMap order means tables
     * are not visited in queue order.
     */
    private Map<Long, List<Long>> getTableAsMap(List<Object[]> tablesList)
    {
        Map<Long, List<Long>> uniqTableMap = new HashMap<Long, List<Long>>();
        for (int i = 0; i < tablesList.size(); i++)
        {
            Object[] tableRow = tablesList.get(i);
            Long id = (Long) tableRow[0];
            Long origTableId = (Long) tableRow[1];
            List<Long> existList = uniqTableMap.get(origTableId);
            if (existList != null)
            {
                existList.add(id);
            }
            else
            {
                List<Long> newList = new ArrayList<Long>();
                newList.add(id);
                uniqTableMap.put(origTableId, newList);
            }
        }
        return uniqTableMap;
    }
}
