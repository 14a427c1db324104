package com.zoho.onpremise.db.cp;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A connection borrowed from the non-transactional pool. Releasing it gives it back, with the
 * schema set back to "public" when the borrower had switched it; invalidating it drops it.
 */
public class ConnectionDetail extends com.zoho.cp.ConnectionDetail {

    private static final String DEFAULT_SCHEMA = "public";

    private final OPConnectionPool pool;
    private final boolean isCustomSchema;

    public ConnectionDetail(OPConnectionPool pool, Connection connection, boolean isCustomSchema) {
        super(connection);
        this.pool = pool;
        this.isCustomSchema = isCustomSchema;
    }

    public boolean isCustomSchema() {
        return isCustomSchema;
    }

    @Override
    public void release() throws SQLException {
        Connection connection = getConnection();
        if (isCustomSchema) {
            try {
                connection.setSchema(DEFAULT_SCHEMA);
            } catch (SQLException e) {
                pool.invalidateObject(connection);
                throw e;
            }
        }
        pool.returnObject(connection);
    }

    @Override
    public void invalidate() {
        pool.invalidateObject(getConnection());
    }
}
