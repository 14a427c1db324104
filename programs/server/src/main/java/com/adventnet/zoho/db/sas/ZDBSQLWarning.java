package com.adventnet.zoho.db.sas;

import java.sql.SQLWarning;

/**
 * A warning of the database, raised as an error, with the statement that caused it.
 */
public class ZDBSQLWarning extends java.sql.SQLWarning {
    private final String sql;

    public ZDBSQLWarning(String sql, SQLWarning warning) {
        super(warning.getMessage(), warning.getSQLState(), warning.getErrorCode(), warning);
        this.sql = sql;
        setNextWarning(warning.getNextWarning());
    }

    public String getSQL() {
        return sql;
    }
}
