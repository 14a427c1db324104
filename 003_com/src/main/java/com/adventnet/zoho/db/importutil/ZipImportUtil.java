package com.adventnet.zoho.db.importutil;

import java.io.File;

public class ZipImportUtil {
    public static File getCSVFileFromZip(Object obj, boolean flag, String name, String name3, Long id, String name5) {
        throw new UnsupportedOperationException("ZipImportUtil.getCSVFileFromZip not written yet");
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
