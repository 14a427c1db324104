package com.adventnet.zoho.db.importutil.syncstatus;

public class ZAImpSyncStatusUtil {
    public static void addImpSyncStatus(Long id, int num, Long id2) {
        throw new UnsupportedOperationException("ZAImpSyncStatusUtil.addImpSyncStatus not written yet");
    }

    public static void updateImpSyncStatusAndLastFetchTime(Long id, Integer num, Long id2) {
        throw new UnsupportedOperationException("ZAImpSyncStatusUtil.updateImpSyncStatusAndLastFetchTime not written yet");
    }
}
