package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.common.ZDBErrorCode;

/**
 * Errors of the import from mail attachments.
 */
public interface ZAIFMAErrorCodes {
    public static final ZDBErrorCode IFMA_ERR_SEETINGS_NOT_FEASIBLE = new ZDBErrorCode(8201, "IFMA_ERR_SEETINGS_NOT_FEASIBLE", "zrpt.javaerr.import.ifma_settings_not_feasible", 400);

    public static final ZDBErrorCode IFMA_ERR_DOWNLOAD_ATTACHEMENT_FAILED = new ZDBErrorCode(8202, "IFMA_ERR_DOWNLOAD_ATTACHEMENT_FAILED", "zrpt.javaerr.import.ifma_download_attachment_failed", 500);

    public static final ZDBErrorCode IFMA_ERR_IMPORT_ERROR_WHILE_FILE_PARSING = new ZDBErrorCode(8203, "IFMA_ERR_IMPORT_ERROR_WHILE_FILE_PARSING", "zrpt.javaerr.import.ifma_import_error_while_file_parsing", 400);
}
