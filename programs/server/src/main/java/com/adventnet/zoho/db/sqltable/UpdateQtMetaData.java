package com.adventnet.zoho.db.sqltable;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import java.util.ArrayList;
import java.util.List;

/** Admin change of the stored settings of a database's query tables. */
public class UpdateQtMetaData {
    /** FETCHQUERYTABLESOPT value for the query tables listed in the request. */
    public static final int LISTED_QUERY_TABLES = 1;

    /**
     * Sets the longest time (seconds) the queries of the query tables may run: the listed query
     * table ids with LISTED_QUERY_TABLES, else every query table of the database waiting for a
     * refresh. Answers how many were changed.
     */
    public static String updateZDBQueryTable(long id, List<Object> list, int maxExecTime, int fetchQueryTablesOpt) throws Exception {
        List<Long> qtIds = new ArrayList<Long>();
        if (fetchQueryTablesOpt == LISTED_QUERY_TABLES) {
            for (Object qtId : list) {
                qtIds.add(Long.valueOf(qtId.toString().trim()));
            }
        } else {
            List<Long> dbQtIds = LazyRefreshQueryTable.getQueryTablesToRefresh(false).get(id);
            if (dbQtIds != null) {
                qtIds.addAll(dbQtIds);
            }
        }
        if (qtIds.isEmpty()) {
            return "No query tables to update"; // No I18N
        }
        UpdateQueryImpl update = new UpdateQueryImpl("ZDBQueryTable"); // No I18N
        update.setUpdateColumn("MAXEXECTIME", Long.valueOf(maxExecTime)); // No I18N
        update.setCriteria(new Criteria(new Column("ZDBQueryTable", "ID"), qtIds.toArray(), QueryConstants.IN)); // No I18N
        int count = ZDBPersistenceUtil.getPersistence().update(update);
        return count + " query tables updated"; // No I18N
    }
}
