package com.adventnet.zoho.db.security;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import java.util.Set;

public class ZDBContactsAPI {
    public static void addContacts(ZDBRequest request, String name) {
        throw new UnsupportedOperationException("ZDBContactsAPI.addContacts not written yet");
    }

    public static String getMyContacts(ZDBRequest request, boolean flag, boolean flag2, boolean flag3) {
        throw new UnsupportedOperationException("ZDBContactsAPI.getMyContacts not written yet");
    }

    public static Set<String> getOrgContacts(Long id, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBContactsAPI.getOrgContacts not written yet");
    }
}
