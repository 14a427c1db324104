package com.adventnet.zoho.db.nlp;

import com.adventnet.zoho.db.common.ZDBRequest;

public class ZRNLPDataModelAPIUtil {
    public static boolean hasViewPermission(Long id, Long id1, ZDBRequest request) {
        throw new UnsupportedOperationException("ZRNLPDataModelAPIUtil.hasViewPermission not written yet");
    }

    public static boolean isDBAdminOrDBOwner(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZRNLPDataModelAPIUtil.isDBAdminOrDBOwner not written yet");
    }
}
