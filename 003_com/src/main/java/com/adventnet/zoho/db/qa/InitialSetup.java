package com.adventnet.zoho.db.qa;

import com.adventnet.zoho.db.common.ZDBRequest;
import javax.servlet.http.HttpServletRequest;

public class InitialSetup {
    public static void addImportSyncNowUpdateSch(ZDBRequest request) {
        throw new UnsupportedOperationException("InitialSetup.addImportSyncNowUpdateSch not written yet");
    }

    public static void checkIfMarketingUser() {
        throw new UnsupportedOperationException("InitialSetup.checkIfMarketingUser not written yet");
    }

    public static String createAuthToken(String name, String name1) {
        throw new UnsupportedOperationException("InitialSetup.createAuthToken not written yet");
    }

    public static void createImportFromEmailNameSpace() {
        throw new UnsupportedOperationException("InitialSetup.createImportFromEmailNameSpace not written yet");
    }

    public static void deleteAuthToken(String name) {
        throw new UnsupportedOperationException("InitialSetup.deleteAuthToken not written yet");
    }

    public static void invokeActionForAPlusPlugin(String name, String name1, String name2, String name3, String name4, HttpServletRequest httpServletRequest) {
        throw new UnsupportedOperationException("InitialSetup.invokeActionForAPlusPlugin not written yet");
    }

    public static void logout(String name) {
        throw new UnsupportedOperationException("InitialSetup.logout not written yet");
    }

    public static ZDBRequest setDummyRequestForZROP(String name) {
        throw new UnsupportedOperationException("InitialSetup.setDummyRequestForZROP not written yet");
    }
}
