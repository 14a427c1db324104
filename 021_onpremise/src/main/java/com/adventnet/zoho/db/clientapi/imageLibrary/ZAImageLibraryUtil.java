package com.adventnet.zoho.db.clientapi.imageLibrary;

public class ZAImageLibraryUtil {
    public static Long getZSOIDFromZUID(Long id) {
        throw new UnsupportedOperationException("ZAImageLibraryUtil.getZSOIDFromZUID not written yet");
    }
}
