package com.adventnet.zoho.db.importutil;

import java.io.File;

public class ZipImportUtil {
    public static File getCSVFileFromZip(Object obj, boolean flag, String name, String name3, Long id, String name5) {
        throw new UnsupportedOperationException("ZipImportUtil.getCSVFileFromZip not written yet");
    }

    public static String getExtension(String name) {
        throw new UnsupportedOperationException("ZipImportUtil.getExtension not written yet");
    }

    public static String getFile(String name) {
        throw new UnsupportedOperationException("ZipImportUtil.getFile not written yet");
    }

    public static String getFileNameWithoutExtension(String name) {
        throw new UnsupportedOperationException("ZipImportUtil.getFileNameWithoutExtension not written yet");
    }

    public static boolean isZipFile(String name) {
        throw new UnsupportedOperationException("ZipImportUtil.isZipFile not written yet");
    }
}
