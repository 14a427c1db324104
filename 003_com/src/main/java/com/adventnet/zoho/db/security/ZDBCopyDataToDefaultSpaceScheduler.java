package com.adventnet.zoho.db.security;

import com.adventnet.zoho.db.common.ZDBRequest;

public class ZDBCopyDataToDefaultSpaceScheduler {
    public ZDBCopyDataToDefaultSpaceScheduler(Long id, Long id1, Long id2) {
        throw new UnsupportedOperationException("ZDBCopyDataToDefaultSpaceScheduler constructor not written yet");
    }

    public void schedule(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBCopyDataToDefaultSpaceScheduler.schedule not written yet");
    }
}
