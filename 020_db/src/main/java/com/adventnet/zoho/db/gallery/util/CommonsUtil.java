package com.adventnet.zoho.db.gallery.util;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.gallery.migration.configuration.users.ZAMigratedUser;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CommonsUtil {
    public static Object collectionToCSV(ArrayList<Long> arrayList) {
        throw new UnsupportedOperationException("CommonsUtil.collectionToCSV not written yet");
    }

    public static Object computeGracefully(Object obj) {
        throw new UnsupportedOperationException("CommonsUtil.computeGracefully not written yet");
    }

    public static String getCurrentDate(String name) {
        throw new UnsupportedOperationException("CommonsUtil.getCurrentDate not written yet");
    }

    public static List<String> getSimilarFolderNames(File file, String name) {
        throw new UnsupportedOperationException("CommonsUtil.getSimilarFolderNames not written yet");
    }

    public static String getStringAttribute(ZDBRequest request, String name, String name2) {
        throw new UnsupportedOperationException("CommonsUtil.getStringAttribute not written yet");
    }
}
