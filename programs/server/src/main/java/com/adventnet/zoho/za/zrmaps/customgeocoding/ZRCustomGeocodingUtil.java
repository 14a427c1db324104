/*
 * Helpers for the custom geocoding action, using a JSON hierarchy form keyed by role: `"1"` for
 * country and `"2"` for state, each mapping to an object with `COLUMNID`, `PARENTOBJID` and
 * `PAR_LOC_NAME`. `getGeoHrchyDetAsJson` builds that form from the table's stored hierarchy array,
 * and `getGeoHrchyRowFromJson` turns it back into a `ZRGeoHierarchyDet` row. Other helpers list
 * the country and state columns of a table and the tables involved with it, flag parent names that
 * have no geo IDs for their role, quote keys for an SQL criteria list, and give the map tile
 * settings.
 */
package com.adventnet.zoho.za.zrmaps.customgeocoding;

import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.za.zrmaps.ZRMapUtil;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeocodingConstants;
import com.adventnet.zoho.za.zrmaps.mapAPI.ZRMapRedisUtil;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.sas.container.AppResources;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZRCustomGeocodingUtil implements SQLQueryColConstants, ZRCustomGeoConstants, ZRGeocodingConstants {

    // Geo roles: 1 = country, 2 = state
    public static JSONObject getGeoColsList(Long tblObjId, ZDBRequest req) throws Exception {
        // The insertion-ordered set keeps the table first and drops a repeat if the involved
        // tables include it.
        LinkedHashSet<Long> tblsLst = new LinkedHashSet<>();
        tblsLst.add(tblObjId);
        JSONObject geoColsList = new JSONObject();
        JSONArray countryCols = new JSONArray();
        JSONArray stateCols = new JSONArray();
        // Both role keys are always present, as empty arrays when no column has that role.
        geoColsList.put(String.valueOf(1), countryCols);
        geoColsList.put(String.valueOf(2), stateCols);
        ViewConfig tvc = ZDBCacheAPI.getConfig(tblObjId, req);
        Set<Long> relTblObjIds = tvc.getAllInvolvedTblObjIds(req);
        tblsLst.addAll(relTblObjIds);
        // Counts only the involved tables. With more than one, each display name is prefixed by
        // its table, so table `Sales` with column `Country` shows `Sales.Country`.
        Boolean isMultiTbl = relTblObjIds.size() > 1;
        for (Long reltblObj : tblsLst) {
            ViewConfig vc = ZDBCacheAPI.getConfig(reltblObj, req);
            // The role map returns null when the table has no column of that role, and such a role
            // is skipped.
            List<Long> countryColsLst = vc.getGeoColDetbyRole().get(1);
            if (countryColsLst != null) {
                updateColDetToJson(vc, countryColsLst, countryCols, isMultiTbl);
            }
            List<Long> stateColsLst = vc.getGeoColDetbyRole().get(2);
            if (stateColsLst != null) {
                updateColDetToJson(vc, stateColsLst, stateCols, isMultiTbl);
            }
        }
        return geoColsList;
    }

    /**
     * Appends one object per column, taking the id from slot 0, the parent object id from slot 30
     * and the display name from slot 2 of the column details. Both ids are stored as strings.
     */
    public static void updateColDetToJson(ViewConfig vc, List<Long> cols, JSONArray colDetJson, Boolean isMultiTable) throws Exception {
        for (Long colId : cols) {
            JSONObject parColDet = new JSONObject();
            Object[] colDet = vc.getViewColDetByColId(colId);
            parColDet.put("COLUMNID", colDet[0].toString()); //No I18N
            parColDet.put("PARENTOBJID", colDet[30].toString());
            parColDet.put("COLDISPLAYNAME", colDet[2]);
            parColDet.put("DISPLAYNAME", isMultiTable ? String.valueOf(vc.getTableDispName()).concat(".").concat(colDet[2].toString()) : (String) colDet[2]);
            parColDet.put("TBLDISPLAYNAME", vc.getTableDispName());
            parColDet.put("ISMULTITBL", isMultiTable);
            colDetJson.put(parColDet);
        }
    }

    public static Row getGeoHrchyRowFromJson(JSONObject geoHrchyDet, Long colId, Long parViewId) throws Exception {
        // Returns null for null or empty input and for input whose role objects are both missing
        // or empty.
        if (geoHrchyDet == null || geoHrchyDet.length() < 1) {
            return null;
        }
        JSONObject countryJSONObject = geoHrchyDet.has("1") ? geoHrchyDet.getJSONObject("1") : null;
        JSONObject stateJSONObject = geoHrchyDet.has("2") ? geoHrchyDet.getJSONObject("2") : null;
        Long countryColId = null;
        Long stateColId = null;
        Long countryTblObjId = null;
        Long stateTblObjId = null;
        String countryName = null;
        String stateName = null;
        Boolean rowEmpty = true;

        if (countryJSONObject != null && countryJSONObject.length() > 0) {
            // A missing or empty `COLUMNID` gives a null column and skips `PARENTOBJID`. Otherwise
            // `PARENTOBJID` must be present, or `getString` throws.
            countryColId = countryJSONObject.optString("COLUMNID").isEmpty() ? null : Long.parseLong(countryJSONObject.getString("COLUMNID"));
            countryTblObjId = (countryColId == null) ? null : Long.parseLong(countryJSONObject.getString("PARENTOBJID"));
            countryName = countryJSONObject.optString("PAR_LOC_NAME").isEmpty() ? null : countryJSONObject.getString("PAR_LOC_NAME");
            // Any non-empty role object counts, so a country entry with only unknown keys still
            // yields a row with null country fields.
            rowEmpty = false;
        }

        if (stateJSONObject != null && stateJSONObject.length() > 0) {
            stateColId = stateJSONObject.optString("COLUMNID").isEmpty() ? null : Long.parseLong(stateJSONObject.getString("COLUMNID"));
            stateTblObjId = (stateColId == null) ? null : Long.parseLong(stateJSONObject.getString("PARENTOBJID"));
            stateName = stateJSONObject.optString("PAR_LOC_NAME").isEmpty() ? null : stateJSONObject.getString("PAR_LOC_NAME");
            rowEmpty = false;
        }
        return rowEmpty ? null : ZDBMetaDataUtil.createZRGeoHierarchyDet(parViewId, colId, countryColId, countryTblObjId, countryName, stateColId, stateTblObjId, stateName);

    }

    public static JSONObject getGeoHrchyDetAsJson(Long tblObjId, Long colId, ZDBRequest req) throws Exception {
        JSONObject hrchyDet = new JSONObject();
        // A table that `ViewConfig.isNew` reports as new has no stored hierarchy, so an empty
        // object is returned.
        if (ViewConfig.isNew(tblObjId)) {
            return hrchyDet;
        }
        ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, req);
        Object[] geoHrchyDet = vc.getGeoHrchyDetByColId(colId);
        if (geoHrchyDet == null || geoHrchyDet.length < 1) {
            return hrchyDet;
        }
        // Slots 2, 3, 6 and 7 hold the country column, name, column display name and parent
        // object, and slots 4, 5, 8 and 9 hold the same for state. A role is written when either
        // its column or its name is set.
        if (geoHrchyDet[2] != null|| geoHrchyDet[3]!= null) {
            JSONObject countryDet = new JSONObject();
            // `Objects.toString` keeps nulls, and org.json's `put` with a null value leaves the
            // key out. A name-only country therefore has no `COLUMNID`, which
            // `getGeoHrchyRowFromJson` reads back as a null column.
            countryDet.put("COLUMNID", Objects.toString(geoHrchyDet[2], null)).put("PARENTOBJID", Objects.toString(geoHrchyDet[7], null)).put("COLDISP_NAME", geoHrchyDet[6]).put("PAR_LOC_NAME", geoHrchyDet[3]);
            hrchyDet.put("1", countryDet);
        }
        if (geoHrchyDet[4] != null|| geoHrchyDet[5]!= null) {
            JSONObject stateDet = new JSONObject().put("COLUMNID", Objects.toString(geoHrchyDet[4], null)).put("PARENTOBJID", Objects.toString(geoHrchyDet[9], null)).put("COLDISP_NAME", geoHrchyDet[8]).put("PAR_LOC_NAME", geoHrchyDet[5]);
            hrchyDet.put("2", stateDet);
        }
        return hrchyDet;
    }

    /**
     * Returns the role keys whose non-empty `PAR_LOC_NAME` matches no geo ID for that role. A
     * country name with no IDs gives `["1"]`. Missing or empty names are never flagged.
     */
    static JSONArray getInvalidParLocs(JSONObject geoHrchyDet) throws JSONException, Exception {
        JSONArray invalidParLocDet = new JSONArray();

        JSONObject countryJson = geoHrchyDet.optJSONObject("1");
        if (countryJson != null && countryJson.has("PAR_LOC_NAME") && !countryJson.optString("PAR_LOC_NAME", "").isEmpty()) {
            List<String> countryGeoIDs = ZRMapRedisUtil.getGeoIdsByRole(countryJson.getString("PAR_LOC_NAME"), Integer.valueOf(1));
            if (countryGeoIDs == null || countryGeoIDs.isEmpty()) {
                invalidParLocDet.put("1");
            }
        }
        JSONObject stateJson = geoHrchyDet.optJSONObject("2");
        if (stateJson != null && stateJson.has("PAR_LOC_NAME") && !stateJson.optString("PAR_LOC_NAME", "").isEmpty()) {
            List<String> stateGeoIdsStr = ZRMapRedisUtil.getGeoIdsByRole(stateJson.getString("PAR_LOC_NAME"), Integer.valueOf(2));
            if (stateGeoIdsStr == null || stateGeoIdsStr.isEmpty()) {
                invalidParLocDet.put("2");
            }
        }

        return invalidParLocDet;

    }

    static String getCritListAsCrString(Iterator<String> keys) {
        StringBuilder strBuf = new StringBuilder();

        while (keys.hasNext()) {
            String key = keys.next();
            // Each key is SQL-escaped and wrapped in single quotes, with commas between keys, so
            // keys `A` and `B` give `'A','B'`. An empty iterator gives an empty string.
            strBuf.append('\'').append(EscapeUtil.escSplCharsAsSQL(key)).append('\'');
            if (keys.hasNext()) {
                strBuf.append(",");
            }
        }
        return strBuf.toString();
    }

    static JSONObject getTileDet(ZDBRequest req) throws Exception {
        // The font URL defaults to an empty string when the global setting is absent.
        return (new JSONObject().put("mapProvider", AppResources.getProperty("maps.zoho.tileurl")).put("mapFontURL", ZDBGlobalSettings.get("zdb.maps.staticserverurl.font", "")).put("userLocale", ZRMapUtil.getVariantByLocale(req)));
    }

}
