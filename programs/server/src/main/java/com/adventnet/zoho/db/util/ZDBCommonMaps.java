package com.adventnet.zoho.db.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Fixed lists and maps for constants. */
public class ZDBCommonMaps {
    /** The elements of the array as a list that cannot be changed. */
    public static List getUnmodifiableList(Object[] values) {
        return Collections.unmodifiableList(Arrays.asList(values));
    }

    /** The keys mapped to the values of the same positions, in their order, as a map that cannot be changed. */
    public static Map getUnmodifiableMap(String[] keys, Object[] values) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], values[i]);
        }
        return Collections.unmodifiableMap(map);
    }

    public static <K, V> Map<K, V> getUnmodifiableMap(Map<K, V> map) {
        return Collections.unmodifiableMap(map);
    }
}
