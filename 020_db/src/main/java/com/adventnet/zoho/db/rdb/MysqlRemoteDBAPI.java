package com.adventnet.zoho.db.rdb;

public class MysqlRemoteDBAPI {
    public MysqlRemoteDBAPI(Object[] objectArr) {
        throw new UnsupportedOperationException("MysqlRemoteDBAPI constructor not written yet");
    }
}
