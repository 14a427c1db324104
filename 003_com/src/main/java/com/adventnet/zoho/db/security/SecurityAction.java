package com.adventnet.zoho.db.security;

import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;

public class SecurityAction {
    public static void revokeShareToSupport(Long id, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("SecurityAction.revokeShareToSupport not written yet");
    }

    public static void transferViewToAdminForShareSupportDB(Long id, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("SecurityAction.transferViewToAdminForShareSupportDB not written yet");
    }
}
