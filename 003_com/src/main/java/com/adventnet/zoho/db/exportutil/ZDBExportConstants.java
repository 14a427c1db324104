package com.adventnet.zoho.db.exportutil;

public interface ZDBExportConstants {
    public static final String ZRS_MAILSCH_THREADPOOL_NAME = "ZRS_MAILSCH_THREADPOOL_NAME";

    public static final Object PDF_FONT_MAP = null /*VAL*/;
}
