package com.adventnet.zoho.db.metadata;

public class ListDBObjectsController {
    public static Object[] getDefaultFolderInfo(Long id) {
        throw new UnsupportedOperationException("ListDBObjectsController.getDefaultFolderInfo not written yet");
    }
}
