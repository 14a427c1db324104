package com.adventnet.zoho.db.copydb;

public interface ZDBCopyDBOptsHandler {
    void consumeNullError(Object oldValue, Object[] infoRow, int colPos);

    Object getRelInfoCriteria(String tableIds);
}
