package com.adventnet.zoho.db.integ;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.io.InputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;

public class ZDBGoogleIntegAPI {
    public static final java.util.logging.Logger logger = java.util.logging.Logger.getLogger(ZDBGoogleIntegAPI.class.getName());

    public static InputStream getGSheetStream(HttpMethodBase httpMethodBase, HttpClient httpClient) {
        throw new UnsupportedOperationException("ZDBGoogleIntegAPI.getGSheetStream not written yet");
    }

    public static boolean getGoogleContacts(StringBuilder stringBuilder, Object obj, boolean flag, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBGoogleIntegAPI.getGoogleContacts not written yet");
    }

    public static void getGoogleContent(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("ZDBGoogleIntegAPI.getGoogleContent not written yet");
    }

    public static boolean isGAppAdmin(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBGoogleIntegAPI.isGAppAdmin not written yet");
    }

    public static boolean isGAppUser(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBGoogleIntegAPI.isGAppUser not written yet");
    }
}
