package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.common.ZDBRequest;

public class ZDBHTMLImportUtil {
    public static StringBuffer getHtmlPageData(String name, int num) {
        throw new UnsupportedOperationException("ZDBHTMLImportUtil.getHtmlPageData not written yet");
    }

    public static String getPreviewDataHtml(String name, int num) {
        throw new UnsupportedOperationException("ZDBHTMLImportUtil.getPreviewDataHtml not written yet");
    }

    public static String getSheetNames(String name, boolean flag, String name2, String name3, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBHTMLImportUtil.getSheetNames not written yet");
    }

    public static Object getSheetPreviewUsingAspose(String name, int num) {
        throw new UnsupportedOperationException("ZDBHTMLImportUtil.getSheetPreviewUsingAspose not written yet");
    }

    public static String getXLSXSheetAsCSVString(String name, int num, boolean flag, boolean flag3) {
        throw new UnsupportedOperationException("ZDBHTMLImportUtil.getXLSXSheetAsCSVString not written yet");
    }
}
