package com.adventnet.zoho.db.importutil;

public class ZDBImportMailAttachmentConstants {
    public static final String UTF_8 = null /*VAL*/;

    public static final String MAILAPI = null /*VAL*/;

    public static final String IFMA_MAIN_SCH_DETAILS = null /*VAL*/;

    public static final String IFMA_COMMON_SPACE_USER = null /*VAL*/;
}
