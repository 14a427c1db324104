package com.adventnet.zoho.db.qa;

import java.io.File;

public class ZAAlmostSimilarImgChecker {
    public static void checkIfSimilar(File file, File file1) {
        throw new UnsupportedOperationException("ZAAlmostSimilarImgChecker.checkIfSimilar not written yet");
    }
}
