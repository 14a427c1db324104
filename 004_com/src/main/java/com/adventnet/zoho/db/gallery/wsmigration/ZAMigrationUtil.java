package com.adventnet.zoho.db.gallery.wsmigration;

import com.adventnet.zoho.db.common.ZDBRequest;

public class ZAMigrationUtil {
    public static boolean checkIfDisabledMigratedUser(ZDBRequest request, String name) {
        throw new UnsupportedOperationException("ZAMigrationUtil.checkIfDisabledMigratedUser not written yet");
    }

    public static Object getDefaultConfigDets(boolean flag, boolean flag1) {
        throw new UnsupportedOperationException("ZAMigrationUtil.getDefaultConfigDets not written yet");
    }
}
