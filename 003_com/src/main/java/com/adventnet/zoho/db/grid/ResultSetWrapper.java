package com.adventnet.zoho.db.grid;

import java.sql.ResultSet;

public class ResultSetWrapper {
    public ResultSetWrapper(ResultSet resultSet, int num) {
        throw new UnsupportedOperationException("ResultSetWrapper constructor not written yet");
    }

    public boolean isNextPossible() {
        throw new UnsupportedOperationException("ResultSetWrapper.isNextPossible not written yet");
    }

    public void reInit() {
        throw new UnsupportedOperationException("ResultSetWrapper.reInit not written yet");
    }
}
