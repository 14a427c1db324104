/*
 * Thin entry points that each create a fresh ZALookupDetector, so no table sets or accumulated
 * maps carry over between calls, and then pick its mode and flags.
 */
package com.adventnet.zoho.db.metadata;

import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;

import java.util.HashSet;

import org.json.JSONObject;

public class ZALookupDetectorAPI {

    public ZALookupDetectorAPI() {
    }

    /**
     * Whole-database and between-tables detection pass true as the first flag and for-tables
     * passes false; all three pass false as the second.
     */
    public JSONObject findLookupsForDB(Long dbId, ZDBRequestHttpImpl request) throws Exception {
        return new ZALookupDetector(dbId, request).generateLookupSuggestionForDb(true, false);
    }

    public JSONObject findLookupsForTables(Long dbId, ZDBRequestHttpImpl request, HashSet<Long> tableIds) throws Exception {
        return new ZALookupDetector(dbId, request).generateLookupSuggestionForTables(tableIds, false, false);
    }

    public JSONObject findLookupsBetweenTables(Long dbId, ZDBRequestHttpImpl request, HashSet<Long> tableIds) throws Exception {
        return new ZALookupDetector(dbId, request).generateLookupSuggestionBetweenTables(tableIds, true, false);
    }

}
