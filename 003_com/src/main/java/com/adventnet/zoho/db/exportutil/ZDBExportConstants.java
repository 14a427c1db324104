package com.adventnet.zoho.db.exportutil;

public interface ZDBExportConstants {
    public static final String ZRS_MAILSCH_THREADPOOL_NAME = "ZRS_MAILSCH_THREADPOOL_NAME";

    /** Font name to the font file used for it in PDF exports; the fonts lie in the server's fonts folder. */
    public static final java.util.Map<String, String> PDF_FONT_MAP = java.util.Collections.singletonMap("symbola", System.getProperty("server.home", ".") + java.io.File.separator + "fonts" + java.io.File.separator + "Symbola.ttf"); // No I18N
}
