package com.adventnet.zoho.db.srl;

import com.adventnet.zoho.db.common.ZDBRequest;

public class ZDBSRLDataUpdationTask {
    public ZDBSRLDataUpdationTask(Long id, Long id1, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBSRLDataUpdationTask constructor not written yet");
    }

    public boolean canBeProcessedForSRL(Long id, boolean flag) {
        throw new UnsupportedOperationException("ZDBSRLDataUpdationTask.canBeProcessedForSRL not written yet");
    }

    public boolean canBeProcessedForSRL(Long id, boolean flag, boolean flag2) {
        throw new UnsupportedOperationException("ZDBSRLDataUpdationTask.canBeProcessedForSRL not written yet");
    }

    public void computeSRLDataForDbId() {
        throw new UnsupportedOperationException("ZDBSRLDataUpdationTask.computeSRLDataForDbId not written yet");
    }
}
