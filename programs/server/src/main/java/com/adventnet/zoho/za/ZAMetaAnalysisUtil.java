package com.adventnet.zoho.za;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Where the tables of an analysis config keep the parts of a field: by table name, the columns of
 * its operation, column id and formula id, whether its operation code comes from its criteria
 * (1) or from the operation itself (0), and the column of its add-on type.
 */
public class ZAMetaAnalysisUtil
{
    public static final Map<String, int[]> TYPE_VS_CONF_MAP;
    static
    {
        HashMap<String, int[]> map = new HashMap<>();
        map.put("ZACriteria", new int[] { 5, 3, 13, 1, 4 });
        map.put("ZAVMFilters", new int[] { 5, 3, 21, 1, 4 });
        map.put("ZAViewColInst", new int[] { 4, 3, 17, 0, 6 });
        TYPE_VS_CONF_MAP = Collections.unmodifiableMap(map);
    }
}
