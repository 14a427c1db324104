package com.adventnet.zoho.za.filter;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.za.ZADataConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The seasonal filters a date column offers by the period of its operation: relative date names
 * (as the relative date filters read them) with their labels.
 */
public class PredefinedFilters implements ZADataConstants
{
    /** The relative periods of one kind of date operation. */
    public static class SeasonalFilter
    {
        private final List<String> names;

        SeasonalFilter(String... names)
        {
            this.names = Collections.unmodifiableList(Arrays.asList(names));
        }

        public List<String> getNames()
        {
            return names;
        }

        /** The names, each followed by its label in the request's language. */
        public List<String> getI18Ned(ZDBRequest req)
        {
            List<String> list = new ArrayList<String>(names.size() * 2);
            for (String name : names)
            {
                list.add(name);
                list.add(I18NAPI.getValForRequest(req, "zrpt.za.seasonalfilter." + name.toLowerCase(Locale.ENGLISH)));
            }
            return list;
        }
    }

    public static final Map<Integer, SeasonalFilter> SEASONAL_DT_MAP;
    static
    {
        Map<Integer, SeasonalFilter> map = new HashMap<Integer, SeasonalFilter>();
        map.put(ABSWEEK, new SeasonalFilter("THISWEEK", "PREVIOUS_1_WEEKS", "NEXT_1_WEEKS", "LAST_4_WEEKS", "LAST_12_WEEKS"));
        map.put(ABSMONTH, new SeasonalFilter("THISMONTH", "PREVIOUS_1_MONTHS", "NEXT_1_MONTHS", "LAST_3_MONTHS", "LAST_6_MONTHS", "LAST_12_MONTHS"));
        map.put(ABSQUARTER, new SeasonalFilter("THISQUARTER", "PREVIOUS_1_QUARTERS", "NEXT_1_QUARTERS", "LAST_4_QUARTERS"));
        map.put(YEAR, new SeasonalFilter("THISYEAR", "PREVIOUS_1_YEARS", "NEXT_1_YEARS", "LAST_3_YEARS", "LAST_5_YEARS"));
        SEASONAL_DT_MAP = Collections.unmodifiableMap(map);
    }
}
