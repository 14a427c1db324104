package com.adventnet.zoho.db.integ;

import com.adventnet.zoho.db.common.ZDBRequest;

public class GDriveIntegHandler {
    public static String getOneHourValidOAuthToken(ZDBRequest request, Long id) {
        throw new UnsupportedOperationException("GDriveIntegHandler.getOneHourValidOAuthToken not written yet");
    }
}
