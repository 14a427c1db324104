package com.adventnet.zoho.db.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZDBTimeZoneUtil {
    /** Time zone id to its display form, e.g. "Asia/Kolkata" to "(GMT+05:30) Asia/Kolkata". */
    public static final Map<String, String> TIMEZONE_VS_DISP_MAP = getTimeZoneDisplayMap();

    /** The same as a JSON array of {"id":…, "name":…}, ordered by offset. */
    public static final String TIMEZONE_AND_DISP_JSON = getTimeZoneDisplayJSON();

    private static Map<String, String> getTimeZoneDisplayMap() {
        List<String> ids = new ArrayList<String>(Arrays.asList(TimeZone.getAvailableIDs()));
        ids.sort(Comparator.comparingInt((String id) -> TimeZone.getTimeZone(id).getRawOffset()).thenComparing(id -> id));
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String id : ids) {
            int offset = TimeZone.getTimeZone(id).getRawOffset() / 60000;
            map.put(id, String.format("(GMT%s%02d:%02d) %s", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60, id)); // No I18N
        }
        return Collections.unmodifiableMap(map);
    }

    private static String getTimeZoneDisplayJSON() {
        JSONArray arr = new JSONArray();
        for (Map.Entry<String, String> e : TIMEZONE_VS_DISP_MAP.entrySet()) {
            arr.put(new JSONObject().put("id", e.getKey()).put("name", e.getValue()));
        }
        return arr.toString();
    }
}
