package com.adventnet.zoho.db.grid;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Reads a result set in batches of at most batchSize rows: next() ends each batch, reInit() starts the next. */
public class ResultSetWrapper {
    private final ResultSet rs;
    private final int batchSize;
    private int count;
    private boolean exhausted;

    public ResultSetWrapper(ResultSet rs, int batchSize) {
        this.rs = rs;
        this.batchSize = batchSize;
    }

    public ResultSet getResultSet() {
        return rs;
    }

    /** Moves to the next row of the batch; false at the end of the batch or of the rows. */
    public boolean next() throws SQLException {
        if (exhausted || count >= batchSize) {
            return false;
        }
        if (!rs.next()) {
            exhausted = true;
            return false;
        }
        count++;
        return true;
    }

    /** The rows may go on after this batch. */
    public boolean isNextPossible() {
        return !exhausted;
    }

    public void reInit() {
        count = 0;
    }
}
