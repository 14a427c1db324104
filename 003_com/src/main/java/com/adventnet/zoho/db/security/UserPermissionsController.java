package com.adventnet.zoho.db.security;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.util.HashMap;

public class UserPermissionsController {
    public static HashMap getCommonDomainPermissionsForDB(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("UserPermissionsController.getCommonDomainPermissionsForDB not written yet");
    }

    public static HashMap getGroupPermissionsForDB(Long id, String name, ZDBRequest request) {
        throw new UnsupportedOperationException("UserPermissionsController.getGroupPermissionsForDB not written yet");
    }

    public static HashMap getShareDetailsForDB(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("UserPermissionsController.getShareDetailsForDB not written yet");
    }

    public static HashMap getShareDetailsForDB(Long id, ZDBRequest request, String name) {
        throw new UnsupportedOperationException("UserPermissionsController.getShareDetailsForDB not written yet");
    }
}
