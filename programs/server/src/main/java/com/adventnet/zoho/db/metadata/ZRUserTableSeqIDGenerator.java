package com.adventnet.zoho.db.metadata;

import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

/**
 * Hands out the row ids (__ZDBID) of a user table. Ids are taken in batches of 1000: batch n holds
 * the ids (n-1)*1000+1 to n*1000. For a stored table the batch count is kept in
 * ZRUserTableSeqIDGeneration and raised there for each batch; for a table being created it is
 * counted here, and the creator stores batchNumber with the table.
 */
public class ZRUserTableSeqIDGenerator {
    static final long BATCH_SIZE = 1000L;

    /** The batches taken so far. */
    public Long batchNumber = 0L;

    private final Long tableId;
    private final boolean newTable;
    private long nextId = 1;
    private long batchEnd = 0;

    ZRUserTableSeqIDGenerator(Long tableId, boolean newTable) {
        this.tableId = tableId;
        this.newTable = newTable;
    }

    public synchronized Long nextValue() throws Exception {
        if (nextId > batchEnd) {
            if (newTable) {
                batchNumber = batchNumber + 1;
            } else {
                String sql = SQLQueryAPI.getSQLString("ZRNextUserTableSeqBatch", new Object[][] {{"TABLEID", tableId}});
                batchNumber = ((Number) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter())).longValue();
            }
            nextId = (batchNumber - 1) * BATCH_SIZE + 1;
            batchEnd = batchNumber * BATCH_SIZE;
        }
        return nextId++;
    }
}
