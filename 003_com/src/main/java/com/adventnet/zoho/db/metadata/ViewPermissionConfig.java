package com.adventnet.zoho.db.metadata;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.util.Map;

public class ViewPermissionConfig {
    public Map<Object, Object[]> getPermissions(ZDBRequest request) {
        throw new UnsupportedOperationException("ViewPermissionConfig.getPermissions not written yet");
    }

    public Map<Object, Object[]> getPermissionsForForDomain(String name, ZDBRequest request) {
        throw new UnsupportedOperationException("ViewPermissionConfig.getPermissionsForForDomain not written yet");
    }
}
