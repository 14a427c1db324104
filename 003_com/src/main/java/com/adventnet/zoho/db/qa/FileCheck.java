package com.adventnet.zoho.db.qa;

import java.io.File;

public class FileCheck {
    public static boolean dataMatches(Object obj, Object obj1) {
        throw new UnsupportedOperationException("FileCheck.dataMatches not written yet");
    }

    public static boolean dataMatches(File file, File file1, boolean flag) {
        throw new UnsupportedOperationException("FileCheck.dataMatches not written yet");
    }

    public static boolean fileSizeMatches(File file, File file1) {
        throw new UnsupportedOperationException("FileCheck.fileSizeMatches not written yet");
    }
}
