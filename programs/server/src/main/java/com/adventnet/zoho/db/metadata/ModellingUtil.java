/*
 * Holds fixed lookup tables keyed by column data-type code, plus helpers that rank join candidates
 * by type. Both maps are built once into static fields and wrapped unmodifiable; ishigher and
 * isBetterJoin read only the priority map.
 */
package com.adventnet.zoho.db.metadata;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ModellingUtil {

    /**
     * Returns a new unmodifiable map each call. Codes 9 and 22 share "date", and codes not listed
     * map to nothing.
     */
    public static Map getDataTypeVsClassMap() {
        Map<Long, String> colTypeClassNameMap = new HashMap<>();
        colTypeClassNameMap.put(new Long(1), "plain");
        colTypeClassNameMap.put(new Long(2), "multiline");
        colTypeClassNameMap.put(new Long(3), "email");
        colTypeClassNameMap.put(new Long(4), "number");
        colTypeClassNameMap.put(new Long(5), "positive");
        colTypeClassNameMap.put(new Long(6), "decimal");
        colTypeClassNameMap.put(new Long(7), "currency");
        colTypeClassNameMap.put(new Long(8), "percentage");
        colTypeClassNameMap.put(new Long(9), "date");
        colTypeClassNameMap.put(new Long(10), "boolean");
        colTypeClassNameMap.put(new Long(19), "url");
        colTypeClassNameMap.put(new Long(18), "autoNumber");
        colTypeClassNameMap.put(new Long(22), "date");
        return Collections.unmodifiableMap(colTypeClassNameMap);
    }

    /**
     * Priority runs from 1 for CURRENCY up to 12 for GEO_NUM; a larger number counts as higher in
     * ishigher.
     */
    public static Map getDataTypeVsPriorityMap() {
        Map<Long, Long> colTypeVsPriorityMap = new HashMap<>();
        colTypeVsPriorityMap.put(ZDBMetaDataConstants.CURRENCY, new Long(1));
        colTypeVsPriorityMap.put(ZDBMetaDataConstants.PERCENT, new Long(2));
        colTypeVsPriorityMap.put(ZDBMetaDataConstants.BOOLEAN, new Long(3));
        colTypeVsPriorityMap.put(ZDBMetaDataConstants.URL, new Long(4));
        colTypeVsPriorityMap.put(ZDBMetaDataConstants.DECIMAL_NUMBER, new Long(5));
        colTypeVsPriorityMap.put(ZDBMetaDataConstants.EMAIL, new Long(6));
        colTypeVsPriorityMap.put(ZDBMetaDataConstants.MULTI_LINE, new Long(7));
        colTypeVsPriorityMap.put(ZDBUserDefinedTypeAPI.PLAIN, new Long(8));
        colTypeVsPriorityMap.put(ZDBMetaDataConstants.NUMBER, new Long(9));
        colTypeVsPriorityMap.put(ZDBMetaDataConstants.POSITIVE_NUMBER, new Long(10));
        colTypeVsPriorityMap.put(ZDBMetaDataConstants.GEO, new Long(11));
        colTypeVsPriorityMap.put(ZDBMetaDataConstants.GEO_NUM, new Long(12));
        return Collections.unmodifiableMap(colTypeVsPriorityMap);
    }

    public static Map<Long, String> dataTypeClassNameMap = getDataTypeVsClassMap();
    public static Map<Long, Long> dataTypeVsPriorityMap = getDataTypeVsPriorityMap();

    /**
     * True only when currType's priority number is strictly greater, so equal types give false.
     * Example: PLAIN (8) against EMAIL (6) gives true; EMAIL against PLAIN gives false. Both types
     * need entries in the priority map, since the values are unboxed to compare.
     */
    public static boolean ishigher(Long currType, Long existingType) {
        return dataTypeVsPriorityMap.get(currType) > dataTypeVsPriorityMap.get(existingType);
    }
    
    /**
     * A column name not yet in joinMap is always accepted. Otherwise the row wins only if its slot
     * 7 type outranks the stored row's, so the first row seen keeps ties.
     */
    public static boolean isBetterJoin(HashMap<String, Object[]> joinMap, Object[] row) {
        String colName = row[6].toString();
        if (joinMap.containsKey(colName)) {
            return ishigher((Long) row[7], (Long) joinMap.get(colName)[7]);
        } else {
            return true;
        }
    }
}
