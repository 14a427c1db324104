package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.common.ZDBRequest;

public class ZRMSAccessDatabaseAction {
    public static String getCSVFileforTable(String name, int num, String name2, String name3, ZDBRequest request, boolean flag, boolean flag6) {
        throw new UnsupportedOperationException("ZRMSAccessDatabaseAction.getCSVFileforTable not written yet");
    }

    public static Object[] getSyncDetails(Long id) {
        throw new UnsupportedOperationException("ZRMSAccessDatabaseAction.getSyncDetails not written yet");
    }

    public static void updateSchFailWarnMailCnt(long id, int num) {
        throw new UnsupportedOperationException("ZRMSAccessDatabaseAction.updateSchFailWarnMailCnt not written yet");
    }

    public static void updateSyncStatus(Long id, int num) {
        throw new UnsupportedOperationException("ZRMSAccessDatabaseAction.updateSyncStatus not written yet");
    }
}
