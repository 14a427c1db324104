package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.common.ZDBException;
import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipImportUtil {
    /**
     * Saves the uploaded zip, then takes out its first entry of the given format (by extension) as
     * the file to import; the zip itself is deleted.
     */
    public static File getCSVFileFromZip(Object fileObj, boolean isPerm, String filePrefix, String formatSuffix, Long id, String name5) throws Exception {
        File zip = ZDBImportUtil.saveToFile(fileObj, filePrefix, "zip", isPerm);
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory() && getExtension(entry.getName()).equalsIgnoreCase(formatSuffix)) {
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        return ZDBImportUtil.saveToFile(in, filePrefix, formatSuffix, isPerm);
                    }
                }
            }
        } finally {
            zip.delete();
        }
        throw new ZDBException(ZDBImportErrorCodes.FILE_NOT_FOUND_INSERVER, null, null);
    }

    // The text after the last dot of the file part of a name or URL (query left out), or "" when it has none.
    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        String file = getFile(name);
        int q = file.indexOf('?');
        if (q != -1) {
            file = file.substring(0, q);
        }
        int dot = file.lastIndexOf('.');
        return dot == -1 ? "" : file.substring(dot + 1);
    }

    // The file part of a path as a browser or a zip entry gives it, without its folders.
    public static String getFile(String name) {
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(slash + 1);
    }

    public static String getFileNameWithoutExtension(String name) {
        String file = getFile(name);
        int dot = file.lastIndexOf('.');
        return dot == -1 ? file : file.substring(0, dot);
    }

    public static boolean isZipFile(String name) {
        return "zip".equalsIgnoreCase(getExtension(name));
    }
}
