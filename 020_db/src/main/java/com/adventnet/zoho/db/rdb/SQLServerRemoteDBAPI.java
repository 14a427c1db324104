package com.adventnet.zoho.db.rdb;

public class SQLServerRemoteDBAPI {
    public SQLServerRemoteDBAPI(Object[] objectArr) {
        throw new UnsupportedOperationException("SQLServerRemoteDBAPI constructor not written yet");
    }
}
