package com.adventnet.zoho.db.sas.query;

import com.adventnet.zoho.db.delete.ZDBDelUserDataCleanupHandler;

public class UpdateAllSchema {
    public static void triggerUpdate(ZDBDelUserDataCleanupHandler zDBDelUserDataCleanupHandler) {
        throw new UnsupportedOperationException("UpdateAllSchema.triggerUpdate not written yet");
    }
}
