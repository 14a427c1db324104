package com.adventnet.zoho.db.exportutil;

import com.lowagie.text.pdf.BaseFont;

public class ZDBPdfFontUtil {
    public static BaseFont getBaseFontForLang(String name, String name1) {
        throw new UnsupportedOperationException("ZDBPdfFontUtil.getBaseFontForLang not written yet");
    }

    public static String getLanguage(int num) {
        throw new UnsupportedOperationException("ZDBPdfFontUtil.getLanguage not written yet");
    }

    public static void initialize() {
        throw new UnsupportedOperationException("ZDBPdfFontUtil.initialize not written yet");
    }
}
