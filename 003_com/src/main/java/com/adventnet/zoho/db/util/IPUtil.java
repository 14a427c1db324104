package com.adventnet.zoho.db.util;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.DBConfig;
import java.util.ArrayList;
import javax.servlet.http.HttpServletRequest;

public class IPUtil {
    public static Long IP_LONG(String name) {
        throw new UnsupportedOperationException("IPUtil.IP_LONG not written yet");
    }

    public static boolean IS_IP_IN_LIST_OF_RANGE(Long id, ArrayList<Object[]> arrayList) {
        throw new UnsupportedOperationException("IPUtil.IS_IP_IN_LIST_OF_RANGE not written yet");
    }

    public static void checkNThrowIfNotTrustedIPAccessForOrg(long id, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("IPUtil.checkNThrowIfNotTrustedIPAccessForOrg not written yet");
    }

    public static void checkNThrowIfNotTrustedIPAccessForOrg(DBConfig dBConfig, ZDBRequest request, Long id, String name) {
        throw new UnsupportedOperationException("IPUtil.checkNThrowIfNotTrustedIPAccessForOrg not written yet");
    }

    public static String getEncodedServerPortCtx(HttpServletRequest httpServletRequest) {
        throw new UnsupportedOperationException("IPUtil.getEncodedServerPortCtx not written yet");
    }

    public static String getServerIP() {
        throw new UnsupportedOperationException("IPUtil.getServerIP not written yet");
    }

    public static boolean isIPAddressesValid(String[] stringArr) {
        throw new UnsupportedOperationException("IPUtil.isIPAddressesValid not written yet");
    }

    public static boolean isIPRangeValid(String name, String name1) {
        throw new UnsupportedOperationException("IPUtil.isIPRangeValid not written yet");
    }

    public static boolean isPrivateIP(String name) {
        throw new UnsupportedOperationException("IPUtil.isPrivateIP not written yet");
    }

    public static void throwIfUserNotExistInIPRange(DBConfig dBConfig, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("IPUtil.throwIfUserNotExistInIPRange not written yet");
    }

    public static void throwIfUserNotExistInIPRange(DBConfig dBConfig, ZDBRequest request, Long id) {
        throw new UnsupportedOperationException("IPUtil.throwIfUserNotExistInIPRange not written yet");
    }
}
