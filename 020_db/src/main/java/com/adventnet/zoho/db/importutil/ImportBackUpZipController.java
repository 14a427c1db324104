package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImportBackUpZipController {
    public static long importCrossServiceXml(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("ImportBackUpZipController.importCrossServiceXml not written yet");
    }

    public static Long importCrossServiceXml(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String name) {
        throw new UnsupportedOperationException("ImportBackUpZipController.importCrossServiceXml not written yet");
    }

    public static long importCrossServiceXmlForZROP(ZDBRequestHttpImpl request, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("ImportBackUpZipController.importCrossServiceXmlForZROP not written yet");
    }
}
