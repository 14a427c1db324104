package com.adventnet.zoho.db.qa;

import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;

public class ZRZendeskQaUtil {
    public static void processPreSyncOps(ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZRZendeskQaUtil.processPreSyncOps not written yet");
    }
}
