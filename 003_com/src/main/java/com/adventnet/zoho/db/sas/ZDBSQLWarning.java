package com.adventnet.zoho.db.sas;

import java.sql.SQLWarning;

public class ZDBSQLWarning extends java.sql.SQLWarning {
    public ZDBSQLWarning(String name, SQLWarning sQLWarning) {
        throw new UnsupportedOperationException("ZDBSQLWarning constructor not written yet");
    }
}
