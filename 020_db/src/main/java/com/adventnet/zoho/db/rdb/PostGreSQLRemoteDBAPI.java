package com.adventnet.zoho.db.rdb;

public class PostGreSQLRemoteDBAPI {
    public PostGreSQLRemoteDBAPI(Object[] objectArr) {
        throw new UnsupportedOperationException("PostGreSQLRemoteDBAPI constructor not written yet");
    }
}
