package com.adventnet.zoho.db.util;

import com.adventnet.persistence.Persistence;
import com.adventnet.zoho.db.metadata.ZDBMetaUpdatesAPI;
import com.adventnet.zoho.db.sas.ZDBPersistenceTxnReq;
import java.sql.Connection;
import java.util.List;

public class ZDBPersistenceUtil {
    public static Connection getConnection() {
        throw new UnsupportedOperationException("ZDBPersistenceUtil.getConnection not written yet");
    }

    public static Persistence getPersistence() {
        throw new UnsupportedOperationException("ZDBPersistenceUtil.getPersistence not written yet");
    }

    public static Persistence getPersistence(Object obj) {
        throw new UnsupportedOperationException("ZDBPersistenceUtil.getPersistence not written yet");
    }

    public static List getPurePersistence() {
        throw new UnsupportedOperationException("ZDBPersistenceUtil.getPurePersistence not written yet");
    }

    public static Persistence getPurePersistence(Object obj) {
        throw new UnsupportedOperationException("ZDBPersistenceUtil.getPurePersistence not written yet");
    }

    public static ZDBMetaUpdatesAPI getZDBMetaUpdatesAPI(Object obj) {
        throw new UnsupportedOperationException("ZDBPersistenceUtil.getZDBMetaUpdatesAPI not written yet");
    }

    public static Object getZDBPersistence(Object obj) {
        throw new UnsupportedOperationException("ZDBPersistenceUtil.getZDBPersistence not written yet");
    }

    public static ZDBPersistenceTxnReq getZDBPersistenceTxnReq(Object obj) {
        throw new UnsupportedOperationException("ZDBPersistenceUtil.getZDBPersistenceTxnReq not written yet");
    }
}
