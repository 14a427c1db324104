/*
 * Holds the sections of a geocoding request's geoInfo JSON together with the request. It also
 * holds two pieces of state shared with ZRGeocodingModel and its callers: the selected-column
 * index map and the processed query result. The constructor needs the keys BASECOLDET, GEODET,
 * INVGEOROLES, CATBYROLE and UNKNOWN_LOCS_WITHROLES plus the base column's "role", and throws
 * JSONException if any is missing. The client geocoding flag is fixed once at construction, so
 * later changes to the setting do not affect an existing context.
 */
package com.adventnet.zoho.za.zrmaps.mapAPI;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZRGeocodingContext {
    private final JSONObject baseColDet;
    private final JSONObject geoDet;
    private final JSONArray geoRoleDet;
    private final JSONObject catByRole;
    private final JSONObject unknownLocsWithGeoRoles;
    /**
     * Maps column names such as "latitude", "longitude" and the geoid column names to their
     * positions in query rows. It must be filled through updateSelColIdx before ZRGeocodingModel
     * reads any row.
     */
    private final Map<Object, Integer> selColIdx = new HashMap();
    private HashMap<String, Object>queryResult;
    private final ZDBRequest req;
    private final Boolean isClientGeocodingEnabled;


    public ZRGeocodingContext(JSONObject geoInfo,ZDBRequest req,Boolean isMashup) throws JSONException {
        this.baseColDet = geoInfo.getJSONObject("BASECOLDET");
        this.geoDet = geoInfo.getJSONObject("GEODET");
        this.geoRoleDet = geoInfo.getJSONArray("INVGEOROLES");
        this.catByRole = geoInfo.getJSONObject("CATBYROLE");
        this.unknownLocsWithGeoRoles = geoInfo.getJSONObject("UNKNOWN_LOCS_WITHROLES");
        this.req = req;
        this.isClientGeocodingEnabled = isClientGeocodingPropEnabled(getBaseColRole());
    }

    public ZDBRequest getZDBRequest() throws JSONException {
        return this.req;
    }

    /**
     * Read from the JSON on every call; it throws JSONException if "role" is absent.
     */
    public int getBaseColRole() throws JSONException {
        return baseColDet.getInt("role");
    }

    public Boolean isClientGeocoldingEnabled() throws JSONException {
        return this.isClientGeocodingEnabled;
    }

    public boolean isBaseRole(int role) throws JSONException {
        return role == getBaseColRole();
    }

    public JSONArray getBaseTblCrit() throws JSONException {
        return baseColDet.getJSONArray("categories");
    }

    public JSONArray getCritByRole(String role) throws JSONException {
        return catByRole.getJSONArray(role);
    }

    public JSONObject getGeoDet() {
        return geoDet;
    }

    public JSONArray getInvGeoRoles() {
        return geoRoleDet;
    }

    public JSONObject getUnknownLocsWithGeoRoles() {
        return unknownLocsWithGeoRoles;
    }

    public void updateSelColIdx(Object selCol,Integer idx) {
        this.selColIdx.put(selCol,idx);
    }

    public Map<Object, Integer> getSelColIdx() {
        return selColIdx;
    }

    public HashMap<String, Object> getQueryResult() {
        return queryResult;
    }

    void setQueryResult(HashMap<String, Object> processedResult) {
        this.queryResult = processedResult;
    }

    /**
     * Client geocoding is on only when the setting (default "true") is exactly "true" and the base
     * role is at most 3. A base role of 4 turns it off whatever the setting says.
     */
    private static boolean isClientGeocodingPropEnabled(Integer baseGeoRole){
        return ZDBGlobalSettings.get("mapchart.client.geocoding","true").equals("true") && baseGeoRole <= 3;
    }
}
