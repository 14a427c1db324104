package com.adventnet.zoho.db.importutil;

public class ZDBImportMailAttachmentConstants {
    public static final String UTF_8 = "UTF_8";

    public static final String MAILAPI = "MAILAPI";

    public static final String IFMA_MAIN_SCH_DETAILS = "IFMA_MAIN_SCH_DETAILS";

    public static final String IFMA_COMMON_SPACE_USER = "IFMA_COMMON_SPACE_USER";
}
