/*
 * Resolves each location name of a geocoding request into a point, a polygon or a geoname id, and
 * puts it at that location's row index in an output JSON array. The constructor builds one
 * geocoder per involved role and loads the invalid location ids; for type 2 it also loads
 * base-role polygons. getprocessedGeoResultByGeoId walks the nested GEODET names and checks them
 * against the query rows, handing deeper levels to getprocessedGeoResult. updateGeoDetToJSON
 * writes the slots and keeps the unknown, valid and duplicate records. The result getters return
 * null until the first run, and each run replaces their contents.
 */
package com.adventnet.zoho.za.zrmaps.mapAPI;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.za.zrmaps.geocoder.ZAZRGeoCoderUtil;
import com.adventnet.zoho.za.zrmaps.geocoder.ZAZRGeocoder;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeocodingConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZRGeocodingModel implements ZRGeocodingConstants {

    /**
     * Geocoders of every involved role in INVGEOROLES order; depTblGcLst holds the same geocoders
     * without the base role.
     */
    private Set<ZAZRGeocoder> invTblGcLst;
    private Set<ZAZRGeocoder> depTblGcLst;
    private Map<Integer, ZAZRGeocoder> roleVSGeocoder;
    private ZAZRGeocoder baseRoleGc;
    private boolean initialized = false;
    private final Integer geoCodeType;
    private Map geoPolygonMap;
    /**
     * Row indexes hit more than once during the current run; they stay null for the rest of it.
     */
    private Set duplicateIdxLst;
    private ZDBRequest req;
    private final ZRGeocodingContext geoCtx;
    Map unknownKeysMap = null;
    Set involvedcountriesISO_2 = null;
    Set unknownKeysWithGeorole = null;
    Set validKeysWithGeorole = null;
    Map<String, Object[]> customizedKeysMap = null;
    private String baseRole;
    /**
     * Geoname ids that are always reported as unknown.
     */
    List<Long> invalidLocsByVariant;

    public ZRGeocodingModel(ZRGeocodingContext geoCtx, int geoType) throws Exception {
        this.geoCtx = geoCtx;
        this.req = geoCtx.getZDBRequest();
        this.geoCodeType=geoType;
        this.baseRole = String.valueOf(geoCtx.getBaseColRole());
        if (!initialized) {
            initialize();
        }
    }

    /**
     * updateTableDet must run first, because type 2 reads baseRoleGc's geoname ids to fetch
     * polygons. For other types geoPolygonMap stays null, and it is read only on the type 2 path.
     */
    private void initialize() throws Exception {
        updateTableDet();
        invalidLocsByVariant = ZRMapRedisUtil.getInvalidLocDetByVariant(req);
        if(geoCodeType == 2){
            List<String> geoids = baseRoleGc.getGeonameIdsForCrit();
            geoPolygonMap = ZRMapRedisUtil.geoPolygonMgetByRole(this.geoCtx.getZDBRequest(), geoids, baseRoleGc.getRole());
        }
        initialized = true;
    }

    private void updateTableDet() throws Exception {
        invTblGcLst = new LinkedHashSet<>();
        depTblGcLst = new LinkedHashSet<>();
        roleVSGeocoder = new HashMap<>();
        JSONArray geoRoleDet = this.geoCtx.getInvGeoRoles();
        for (int i = 0; i < geoRoleDet.length(); i++) {
            String key = geoRoleDet.getString(i);
            int role = Integer.parseInt(key);
            boolean isBaseTbl = geoCtx.isBaseRole(role);
            // The base role takes its criteria from the base column's categories; every other role
            // takes them from CATBYROLE under the role number as a string.
            JSONArray crit = isBaseTbl ? geoCtx.getBaseTblCrit() : geoCtx.getCritByRole(String.valueOf(role));
            ZAZRGeocoder gc = ZAZRGeoCoderUtil.getGeoCoder(role, crit);

            if (isBaseTbl) {
                this.baseRoleGc = gc;
            } else {
                depTblGcLst.add(gc);
            }
            invTblGcLst.add(gc);
            roleVSGeocoder.put(role, gc);
        }
    }

    public ZAZRGeocoder getGCByRole(int role) {
        return roleVSGeocoder.get(role);
    }

    public Set<ZAZRGeocoder> getInvlTblSet() {
        return invTblGcLst;
    }

    public Set<ZAZRGeocoder> getDepTblGcSet() {
        return depTblGcLst;
    }

    public ZAZRGeocoder getBaseTblGc(){
        return baseRoleGc;
    }

    public ZRGeocodingContext getGeoCtx(){
        return geoCtx;
    }

    public Integer getGeoCodeType(){
        return geoCodeType;
    }

    public Set getUnknownKeysWithRole(){
        return unknownKeysWithGeorole;
    }

    public Set getValidKeysWithRole(){
        return validKeysWithGeorole;
    }

    public Map getUnknownKeys(){
        return unknownKeysMap;
    }

    public Set getInvolvedCountries_ISO2() throws Exception{
        return involvedcountriesISO_2;
    }

    public Map getResolvedKeys(){
        return customizedKeysMap;
    }

    /**
     * Returns [longitude, latitude]. The row values must be Double or null, and selColIdx must
     * hold both keys, or the cast or unboxing throws.
     */
    private JSONArray getLngLatObj(Object[] result) throws JSONException{
        int latIdx = (int)geoCtx.getSelColIdx().get("latitude");
        int lngIdx = (int)geoCtx.getSelColIdx().get("longitude");
        Double lat = (Double)result[latIdx];
        Double lng = (Double)result[lngIdx];
        return new JSONArray().put(lng).put(lat);
    }

    /**
     * Null means the slot is treated as unknown. With client geocoding the geoId itself is
     * returned, but only when a point or polygon could be built. Since a point array is never
     * null, for points that covers every id that is not invalid.
     */
    private Object getGeoDetObj(Object geoId,Integer type,Object[] locDetArr) throws JSONException{
        if(invalidLocsByVariant.contains(geoId)) {
            return null;
        }
        if(geoCtx.isClientGeocoldingEnabled()) {
            Object rslt = type == 2 ? getPolygonObj(geoId, locDetArr):getLngLatObj(locDetArr);
            return rslt == null ? null : geoId;
        } else {
            return type == 2 ? getPolygonObj(geoId, locDetArr) : getLngLatObj(locDetArr);
        }
    }

    /**
     * A missing or empty polygon gives null. Otherwise the geometry is wrapped with the geoname id
     * and the row's coordinates as properties.
     */
    private Object getPolygonObj(Object geoId,Object[] result) throws JSONException {
        if(geoId == null) {
            return null;
        }
        Object polygonDet = geoPolygonMap.get(geoId.toString());
        if(polygonDet == null || polygonDet.toString().isEmpty()) {
            return null;
        }
        JSONArray lngLatArr = getLngLatObj(result);
        return new JSONObject()
                .put("geometry",polygonDet)
                .put("properties",new JSONObject()
                        .put("geonameid",geoId)
                        .put("longitude",lngLatArr.get(0))
                        .put("latitude",lngLatArr.get(1)));

    }

    /**
     * GEODET nests one level per entry of INVGEOROLES. At the deepest level each name maps to an
     * integer row index into the output array, while higher levels map to objects keyed by the
     * next role's names.
     */
    public JSONArray getprocessedGeoResultByGeoId(Map<Object, List<Object[]>> results,Map<String,Object[]>customGeoDet,int type) throws JSONException, Exception {
        unknownKeysMap = new HashMap<>();
        Set InvolvedcountryGeoids = new HashSet<>();
        unknownKeysWithGeorole = new HashSet<>();
        validKeysWithGeorole = new HashSet<>();
        customizedKeysMap = new HashMap<>();
        this.duplicateIdxLst = new HashSet<>();
        JSONArray geocodedData = new JSONArray();
        JSONObject curJson = geoCtx.getGeoDet();
        JSONArray invGeoRoles = geoCtx.getInvGeoRoles();

        Map<Object, Integer> selColIdxMap = geoCtx.getSelColIdx();
        Iterator<String> ite = curJson.keys();
        while (ite.hasNext()) {
            // baseRolePos starts again at 0 for each name, so top-level names are always matched
            // with the first role's geocoder.
            int baseRolePos = 0;
            String key = ite.next();
            String locKey = key.toLowerCase();
            // Custom coordinates are used only when the name, exact or lowercased, is in
            // customGeoDet and type is not 2. Polygon requests always go through the geocoders.
            if (!customGeoDet.containsKey(locKey) && !customGeoDet.containsKey(key) || type == 2) {

                int role = Integer.parseInt(invGeoRoles.get(baseRolePos).toString());
                // The lookup uses the lowercased name. One name may give several geoname ids, and
                // each id is checked against the rows, which are keyed by geoname id.
                Set<Object> geoIds = (Set<Object>) getGCByRole(role).getCritGeoIDMap().get(locKey);
                if(geoIds == null) {
                    updateToUnknownDet(key,curJson,geocodedData,key);
                    continue;
                }
                for(Object geoId:geoIds) {
                    List<Object[]> resultArrLst = results.get(geoId);
                    // An id with no rows marks the name unknown, and the loop moves on to the next
                    // id. This null never overwrites a slot already filled by another id.
                    if(resultArrLst == null) {
                        updateToUnknownDet(key,curJson,geocodedData,key);
                        continue;
                    }
                    // With a single involved role, the value at this level is the row index
                    // itself. Every row of every matching id writes to it, so a second hit makes
                    // the index a duplicate.
                    if(baseRolePos == (invGeoRoles.length()-1)) {
                        int indx = curJson.getInt(key);
                        for(Object[] locDetArr:resultArrLst)
                        {
                            Object geoJsonPoint = getGeoDetObj(geoId,type,locDetArr);
                            updateGeoDetToJSON(indx,geocodedData,geoJsonPoint,key);
                            if(geoCtx.isClientGeocoldingEnabled() && geoCtx.getBaseColRole() >= 1) {
                                // The geoid from role 1's geoid column is collected for the ISO2
                                // country lookup at the end of the run.
                                InvolvedcountryGeoids.add(locDetArr[selColIdxMap.get(GEOROLEVSGEOIDCOLNAME.get(1))].toString());
                            }
                        }
                        continue;
                    }
                    for(Object[] locDetArr:resultArrLst)
                    {
                        getprocessedGeoResult(locDetArr,curJson.getJSONObject(key),baseRolePos+1,invGeoRoles,selColIdxMap,geocodedData,type,geoId,key,InvolvedcountryGeoids);
                    }
                }
            }
            else {
                updateCustomGeoData(curJson,key,geocodedData,customGeoDet,type);
            }
        }
        involvedcountriesISO_2 = ZRMapRedisUtil.getCountryIso2NamesByGeoId(InvolvedcountryGeoids);
        return geocodedData;
    }


    /**
     * Example: roles [A, B], GEODET {"Paris": {"France": 0, "USA": 1}}, and Paris yields ids p1
     * and p2. In p1's row the role B column holds one of France's ids: "France" matches, so index
     * 0 gets p1's object, while "USA" fails and index 1 is marked unknown. In p2's row, "France"
     * fails but filled index 0 is kept, and "USA" matches, so index 1 is filled and moves from
     * unknown to valid.
     */
    public void getprocessedGeoResult(Object[] resultArr, JSONObject curJson, int rolePos, JSONArray invGeoRoles, Map<Object, Integer> selColIdxMap, JSONArray geocodedData,int type,Object baseRoleGeoId,String key,Set involvedcountryGeoids) throws JSONException, Exception {
        Iterator<String> ite = curJson.keys();
        while (ite.hasNext()) {
            String keyStr = ite.next();
            int role = Integer.parseInt(invGeoRoles.get(rolePos).toString());
            int colPos = selColIdxMap.get(GEOROLEVSGEOIDCOLNAME.get(role));
            Set<Long> geoIds = (Set<Long>) getGCByRole(role).getCritGeoIDMap().get(keyStr.toLowerCase());
            Long geoKey = (Long) resultArr[colPos];
            // Empty names and "--NULL--" skip the check and match any row. Any other name must
            // have this row's geoid for the role among its own ids. The value written at the leaf
            // is always built from the base role's geoId.
            if((!keyStr.isEmpty() && !keyStr.equals("--NULL--")) && (geoIds == null || !geoIds.contains(geoKey))) {
                updateToUnknownDet(keyStr,curJson,geocodedData,key);
                continue;
            }
            if (rolePos != invGeoRoles.length() - 1) {
                getprocessedGeoResult(resultArr, curJson.getJSONObject(keyStr), rolePos + 1, invGeoRoles, selColIdxMap, geocodedData,type,baseRoleGeoId,key,involvedcountryGeoids);
            }
            else {
                int indx = curJson.getInt(keyStr);
                Object geoJsonPoint = getGeoDetObj(baseRoleGeoId,type,resultArr);
                updateGeoDetToJSON(indx,geocodedData,geoJsonPoint,key);
                if(geoCtx.isClientGeocoldingEnabled()) {
                    involvedcountryGeoids.add(resultArr[selColIdxMap.get(GEOROLEVSGEOIDCOLNAME.get(1))].toString());
                }
            }
        }
    }

    /**
     * locationDet[2] and [3] are placed in the latitude and longitude columns of an otherwise
     * empty row so getLngLatObj can read them. Every row index under the name gets the same point,
     * and client geocoding is not checked here. An exact key is preferred over the lowercased one.
     */
    private void updateCustomGeoData(JSONObject curJson,String key,JSONArray geocodedData,Map<String, Object[]> customGeoDet,int type) throws JSONException, Exception {
        Object[] locationDet = customGeoDet.containsKey(key) ? customGeoDet.get(key): customGeoDet.get(key.toLowerCase());
        List<Integer> positions = new ArrayList<>();
        getIdxLstForKey(curJson.get(key),positions);
        customizedKeysMap.put(key,locationDet);
        for(Integer position : positions) {
            Object[] customRslt = new Object[geoCtx.getSelColIdx().size()];
            customRslt[(int)geoCtx.getSelColIdx().get("latitude")] = locationDet[2];
            customRslt[(int)geoCtx.getSelColIdx().get("longitude")] = locationDet[3];
            Object geoJsonPoint = getLngLatObj(customRslt);
            updateGeoDetToJSON(position,geocodedData,geoJsonPoint,key);
        }
    }

    /**
     * Marks every row index under the name, at any depth, as unknown, recorded under the top-level
     * name baseRoleGeoKey.
     */
    private void updateToUnknownDet(String key, JSONObject curJson, JSONArray geocodedData, String baseRoleGeoKey) throws JSONException, Exception {
        List<Integer> positions = new ArrayList<>();
        getIdxLstForKey(curJson.get(key),positions);
        for(Integer position : positions) {
            updateGeoDetToJSON(position,geocodedData,(Object) null,baseRoleGeoKey);
        }

    }

    /**
     * A negative index is ignored, and null never replaces a filled slot. A non-null hit on a
     * filled slot, or any hit on an index already in duplicateIdxLst, sets the slot to null and
     * marks it invalid for the rest of the run. Otherwise a non-null value is stored and marked
     * valid. JSONArray.put pads with nulls when the index is past the end.
     */
    private void updateGeoDetToJSON(Integer indx, JSONArray geocodedData, Object geoCodingObj, String geoLocName) throws JSONException, Exception {
        if((!geocodedData.isNull(indx) && geoCodingObj == null) ||indx < 0 ) {
            return;
        }
        String  locNameWithHrchy = (String)this.geoCtx.getUnknownLocsWithGeoRoles().get(indx.toString());

        if(!geocodedData.isNull(indx) || duplicateIdxLst.contains(indx)) {
            duplicateIdxLst.add(indx);
            geocodedData.put(indx,(String) null);
            updateInvalidLocDet(indx, geoLocName, locNameWithHrchy, true);
        }
        else {
            if(geoCodingObj != null) {
                geocodedData.put(indx.intValue(), geoCodingObj);
                updateInvalidLocDet(indx, geoLocName, locNameWithHrchy, false);
            }
            else{
                updateInvalidLocDet(indx, geoLocName, locNameWithHrchy, true);
            }

        }

    }

    /**
     * Keeps each hierarchical name in exactly one of the valid and unknown sets, with the latest
     * call deciding. unknownKeysMap holds index to top-level name only while that index is
     * invalid.
     */
    private void updateInvalidLocDet(int indx, String locName, String locNameWithHrchy, boolean isInvalid) {
        if(isInvalid) {
            unknownKeysMap.put(indx, locName);
            validKeysWithGeorole.remove(locNameWithHrchy);
            unknownKeysWithGeorole.add(locNameWithHrchy);
        }
        else {
            unknownKeysMap.remove(indx);
            unknownKeysWithGeorole.remove(locNameWithHrchy);
            validKeysWithGeorole.add(locNameWithHrchy);
        }
    }

    /**
     * Collects every Integer leaf depth-first; values of any other type are skipped.
     */
    private void getIdxLstForKey(Object curJson,List<Integer> positions) throws JSONException{
        if(curJson instanceof Integer) {
            positions.add((Integer) curJson);
            return;
        }
        if(curJson instanceof JSONObject){
            JSONObject curJsonObj = (JSONObject) curJson;
            Iterator<String> keys = curJsonObj.keys();
            while (keys.hasNext()) {
                getIdxLstForKey(curJsonObj.get(keys.next()),positions);
            }
        }
    }
}
