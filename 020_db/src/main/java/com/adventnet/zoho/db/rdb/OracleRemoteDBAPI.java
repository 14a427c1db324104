package com.adventnet.zoho.db.rdb;

public class OracleRemoteDBAPI {
    public OracleRemoteDBAPI(Object[] objectArr) {
        throw new UnsupportedOperationException("OracleRemoteDBAPI constructor not written yet");
    }
}
