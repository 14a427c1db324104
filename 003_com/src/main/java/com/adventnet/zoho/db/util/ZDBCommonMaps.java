package com.adventnet.zoho.db.util;

import java.util.List;
import java.util.Map;

public class ZDBCommonMaps {
    public static List<String> getUnmodifiableList(Object obj) {
        throw new UnsupportedOperationException("ZDBCommonMaps.getUnmodifiableList not written yet");
    }

    public static Map getUnmodifiableMap(String[] stringArr, Object[] objectArr) {
        throw new UnsupportedOperationException("ZDBCommonMaps.getUnmodifiableMap not written yet");
    }
}
