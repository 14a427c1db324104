package com.zoho.onpremise.db.cp;

import com.zoho.cp.ExceptionSorter;
import com.zoho.cp.LogicalConnection;

import java.sql.SQLException;

/**
 * A connection lent by the non-transactional data source. A failure that the exception sorter
 * finds fatal makes the close drop the pooled connection instead of giving it back.
 */
public class OPConnection extends LogicalConnection {

    private final ExceptionSorter exceptionSorter;

    public OPConnection(ConnectionDetail connectionDetail, ExceptionSorter exceptionSorter) {
        super(connectionDetail);
        this.exceptionSorter = exceptionSorter;
    }

    @Override
    protected void onSQLException(SQLException e) {
        if (exceptionSorter != null && exceptionSorter.isExceptionFatal(e)) {
            markBroken();
        }
    }
}
