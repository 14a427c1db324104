package com.adventnet.zoho.db.database;

import java.sql.Statement;

public class DBConnection {
    public void cancelStatement() {
        throw new UnsupportedOperationException("DBConnection.cancelStatement not written yet");
    }

    public boolean cancelStatementImplented() {
        throw new UnsupportedOperationException("DBConnection.cancelStatementImplented not written yet");
    }

    public void close() {
        throw new UnsupportedOperationException("DBConnection.close not written yet");
    }

    public Statement createStatement() {
        throw new UnsupportedOperationException("DBConnection.createStatement not written yet");
    }

    public void killConnection() {
        throw new UnsupportedOperationException("DBConnection.killConnection not written yet");
    }

    public void setAutoCommit(boolean flag) {
        throw new UnsupportedOperationException("DBConnection.setAutoCommit not written yet");
    }

    public void setNetworkTimeout(int num, int num1) {
        throw new UnsupportedOperationException("DBConnection.setNetworkTimeout not written yet");
    }
}
