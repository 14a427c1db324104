package com.adventnet.zoho.db.metadata;

import com.adventnet.zoho.db.common.ZDBRequest;

public class ZAViewPermissionHandler {
    public static ViewPermissionConfig getConfig(Long id, ZDBRequest request) {
        return new ViewPermissionConfig(id);
    }
}
