package com.adventnet.zoho.db.metadata;

import java.util.Arrays;
import java.util.List;

public interface CacheConstants {

    /**
     * Reasons for a content cache miss, indexed by the miss counters. 0-8 are the values of
     * ZDBContentCacheAPI.getDontCacheVal; the last two slots hold the total miss and the hit counts.
     */
    String[] CACHESTATSSTRING = {
        "New view", //No I18N 0
        "Edit mode", //No I18N 1
        "Sheet filter applied", //No I18N 2
        "View modified", //No I18N 3
        "Relative date filter applied", //No I18N 4
        "User locale used", //No I18N 5
        "View model filter applied", //No I18N 6
        "Drill down applied", //No I18N 7
        "Overlap applied", //No I18N 8
        "Not in cache", //No I18N 9
        "Source views modified", //No I18N 10
        "View config modified", //No I18N 11
        "Data modified", //No I18N 12
        "Relative date in filter criteria", //No I18N 13
        "Cache expired", //No I18N 14
        "Build changed", //No I18N 15
        "Relative date filter in hours", //No I18N 16
        "Temporary cache", //No I18N 17
        "Cache disabled for user, view type or database", //No I18N 18
        "Dynamic filter applied", //No I18N 19
        "Variable in criteria", //No I18N 20
        "Permission changed", //No I18N 21
        "Caching disabled for remote database", //No I18N 22
        "Error in cache key", //No I18N 23
        "Cache size exceeds the limit", //No I18N 24
        "Pregenerated cache missing", //No I18N 25
        "Old cache not servable", //No I18N 26
        "Cache mode off", //No I18N 27
        "Grid refresh", //No I18N 28
        "User defined view", //No I18N 29
        "Force refresh", //No I18N 30
        "Cache store failed", //No I18N 31
        "Other", //No I18N 32
        "Total miss", //No I18N 33
        "Hit" //No I18N 34
    };

    /** Key prefixes of the content cache and of the cached view configurations. */
    String[] CACHE_TYPE_ARRAY = {"CONTENTCACHE_", "VIEWCONFIG_"}; //No I18N

    /** Request parameters that mark a design (DDL) change of the view: its response is cached as temporary. */
    String[] CACHE_DDL_PARAMS = {"DDLCHANGE", "FORCEREFRESH"}; //No I18N

    /** Request parameters that are not part of the pregenerated cache key. */
    List<String> PREGEN_EXCLUDE_KEYS = Arrays.asList("ZDB_CSRF_TOKEN", "_", "DAOKEY", "REFRESHDATAONLY", "FORCEREFRESH", "ISPREGEN"); //No I18N

    /** Request parameters that are not part of the content cache key. */
    List<String> CACHE_EXCLUDE_KEYS = Arrays.asList("ZDB_CSRF_TOKEN", "_", "DAOKEY", "REFRESHDATAONLY", "FORCEREFRESH", "ZDBACTION"); //No I18N

    /** Kinds of a filter criteria in the data cache statistics, by filter type (0 default criteria, 1 and 2 user filters, 3 timeline). */
    String[] DYNAMIC_FILTER_ARRAY = {"DEFAULT_", "USERFILTER_", "USERFILTER_NONDEFAULT_", "TIMELINE_"}; //No I18N
}
