package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The progress of the request's import: the step it is at (ZR_IMPORT_PROGRESS) and the bytes read so far (ZR_IMPORT_READ_SIZE). */
public class ImportStatus {
    private static final Logger LOGGER = Logger.getLogger(ImportStatus.class.getName());

    public static void updateImportProgress(ZDBRequest request, String status) {
        updateImportProgress(request, status, true);
    }

    /** Records the step; logged unless told not to. */
    public static void updateImportProgress(ZDBRequest request, String status, boolean log) {
        request.setAttribute("ZR_IMPORT_PROGRESS", status);
        if (log) {
            LOGGER.log(Level.INFO, "Import progress: {0}", status); // No I18N
        }
    }

    /** Records the bytes read (or written) so far of the total size (-1 when unknown). */
    static void updateReadSize(ZDBRequest request, long read, long total) {
        request.setAttribute("ZR_IMPORT_READ_SIZE", read);
        if (total > 0) {
            request.setAttribute("ZR_IMPORT_PROGRESS_PERCENT", Math.min(100, read * 100 / total));
        }
    }
}
