/*
 * Loads geographic reference data from the geo database into hashes, sets and flags of the
 * GEODATADUMP Redis store. Each loader builds a named query with SQLQueryAPI.getSQLString and runs
 * it through an RptSQLAdapter for CURRENT_GEODBUSER. It reshapes the rows into string maps, often
 * JSON text, and writes them with RedisAPI.hmset, hset, sadd or set. Large tables are read in
 * pages: a count query fixes the total, and start advances by the page length until it reaches
 * that total. updateRedisDump and updatePolygonDataTORedis set their DATA_DUMPED or
 * POLY_DATA_DUMPED flag only after every earlier write returned.
 */
package com.adventnet.zoho.db.common;

import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeoRedisConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeocodingConstants;
import com.zoho.bi.serverframework.redis.RedisConnectionUtil;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;

class RedisGeoAPI extends RedisAPI implements ZRGeocodingConstants, ZRGeoRedisConstants {


    /**
     * Writes each [field, value] pair into the hash redisPolyKey, skipping fields that are blank
     * after trimming. Returns 1 when the loop finishes and 0 on any exception, which is logged and
     * reported in responseTxt instead of being rethrown. When getConnection returns null, nothing
     * is written and 1 is still returned.
     */
    public static int polyhset(String redisPolyKey, List<Object[]> geoDet, StringBuilder responseTxt) throws IOException {
        int success = 0;
        Jedis jedis = null;
        try {
            jedis = RedisConnectionUtil.getConnection(RedisConstants.GEODATADUMP);
            if (jedis != null) {
                for (Object[] entry : geoDet) {
                    // entry[0] may be any object and is converted to text, but entry[1] must
                    // already be a String, or the cast fails and control goes to the catch.
                    String key = entry[0].toString();
                    String value = (String) entry[1];
                    if (key.trim().isEmpty()) {
                        continue;
                    }
                    RedisAPI.hset(RedisConstants.GEODATADUMP, redisPolyKey, key, value);
                }
            }
            success = 1;
        }
        catch (Exception ex) {
            responseTxt.append("Redis updated failed due to some Unexpected error. please check the logs \n");
            AdminAction.logger.log(Level.SEVERE, "RedisAPI Stack Trace {0}", ex);
        }
        finally {
            // The connection taken above is handed back on both the success and the failure path.
            RedisConnectionUtil.returnConnection(jedis);
        }
        return success;
    }

    /**
     * Copies a table into the hash jedisMap 10000 rows per query, using columns 1 and 2 as field
     * and value. For 25000 rows, pages start at 0, 10000 and 20000, and the loop stops at start
     * 30000. Zero rows means no page query and no write.
     */
    public static void updateRedisDumpByTable(StringBuilder responseTxt, String tableName, String jedisMap) throws IOException, Exception {
        String countsql = SQLQueryAPI.getSQLString("redisLoccount", new Object[][]{{"TABLENAME", tableName}});
        Long recordsCount = (Long) SQLQueryAPI.getFirstValue(countsql, new RptSQLAdapter(ZDBSecurityConstants.CURRENT_GEODBUSER));
        Integer start = 0;
        Integer length = 10000;
        while (recordsCount - start > 0) {
            HashMap<String, String> rslt = new HashMap<>();
            String queryName = SQLQueryAPI.getSQLString("redisDumpByLimit", new Object[][]{{"TABLENAME", tableName}, {"START", start}, {"LENGTH", length}});
            SQLQueryAPI.getAsHashmap(queryName, rslt, 1, 2, false, new RptSQLAdapter(ZDBSecurityConstants.CURRENT_GEODBUSER));
            RedisAPI.hmset(RedisConstants.GEODATADUMP, jedisMap, rslt);
            start = start + length;
        }
    }

    /**
     * Loads the states of every country, the country details and the set of
     * country names into the redis geo dump.
     */
    public static void updateCountrySateMapDet(StringBuilder responseTxt) throws IOException, Exception {
        // Each row has state name, state id, latitude and longitude at indexes 0 to 3, and country
        // id, name, ISO codes, fcode, latitude and longitude at indexes 4 to 10. A country
        // therefore repeats once per state.
        String queryName = SQLQueryAPI.getSQLString("getStateCountryMap", new Object[][]{});
        ArrayList<Object[]> geoDet = SQLQueryAPI.getAsListOfArray(queryName, new RptSQLAdapter(ZDBSecurityConstants.CURRENT_GEODBUSER));
        Map<String, JSONArray> countryVsStateNames = new TreeMap<String, JSONArray>();
        Map<String, JSONArray> countryVsStateGeonameIds = new TreeMap<String, JSONArray>();
        Map<String, JSONArray> countryVsStateDet = new TreeMap<String, JSONArray>();
        TreeMap<String, String> countryNameVsCountryDet = new TreeMap<String, String>();
        TreeMap<String, String> stateGeoIdVsStateName = new TreeMap<String, String>();
        Map<String, String> countryGeoIdVsCountryDet = new HashMap<String, String>();
        Set<String> countryNames = new TreeSet<String>();
        for (Object[] listEntry : geoDet) {
            String countrygeonameid = listEntry[4].toString();
            String stateName = (String) listEntry[0];
            String stateGeonameId = (String) listEntry[1];
            Object stateLat = listEntry[2];
            Object stateLng = listEntry[3];
            String countryName = (String) listEntry[5];
            String iso_alpha2 = (String) listEntry[6];
            String iso_alpha3 = (String) listEntry[7];
            String fcode = (String) listEntry[8];
            Object country_lat = listEntry[9];
            Object country_lng = listEntry[10];

            stateGeoIdVsStateName.put(stateGeonameId, stateName);

            // The first row for a country creates its three state arrays and its detail JSON, and
            // later rows only append states. The detail is keyed by lower-cased name and by
            // lower-cased alpha-2 code in one map, so both 'france' and 'fr' lead to the same
            // JSON.
            if (!countryVsStateNames.containsKey(countrygeonameid)) {
                countryVsStateNames.put(countrygeonameid, new JSONArray());
                countryVsStateGeonameIds.put(countrygeonameid, new JSONArray());
                countryVsStateDet.put(countrygeonameid, new JSONArray());
                String countryDetStr = new JSONObject().put("countryname", countryName).put("countrygeonameid", countrygeonameid).put("iso_alpha2", iso_alpha2).put("iso_alpha3", iso_alpha3).put("fcode", fcode).put("country_lat", country_lat).put("country_lng", country_lng).toString();
                countryNameVsCountryDet.put(countryName.toLowerCase(), countryDetStr);
                countryNameVsCountryDet.put(iso_alpha2.toLowerCase(), countryDetStr);
                countryGeoIdVsCountryDet.put(countrygeonameid, countryDetStr);
                countryNames.add(countryName);
            }
            countryVsStateNames.get(countrygeonameid).put(stateName);
            countryVsStateGeonameIds.get(countrygeonameid).put(stateGeonameId);
            // JSONArray appends, so states keep their row order within each country.
            countryVsStateDet.get(countrygeonameid).put(new JSONObject().put("stategeonameid", stateGeonameId).put("statename", stateName).put("state_lat", stateLat).put("state_lng", stateLng));
        }
        Map<String, String> countryVsStateNamesAsString = new TreeMap<String, String>();
        Map<String, String> countryVsStateGeonameIdsAsString = new TreeMap<String, String>();
        Map<String, String> countryVsStateDetAsString = new TreeMap<String, String>();
        // hmset takes String values, so each array is serialized to JSON text here.
        for (Map.Entry<String, JSONArray> e : countryVsStateNames.entrySet()) {//Change the JSONArray to string
            String countryGeonameId = e.getKey();
            countryVsStateNamesAsString.put(countryGeonameId, e.getValue().toString());
            countryVsStateGeonameIdsAsString.put(countryGeonameId, countryVsStateGeonameIds.get(countryGeonameId).toString());
            countryVsStateDetAsString.put(countryGeonameId, countryVsStateDet.get(countryGeonameId).toString());
        }
        // These hashes are keyed by country geoname id. REDISCOUNTRYNAMEVSGEOIDMAP is keyed by the
        // lower-cased name and code, and REDISCOUNTRYSET holds the names in their original case.
        RedisAPI.hmset(RedisConstants.GEODATADUMP, "REDISCOUNTRYSTATEMAP", countryVsStateNamesAsString);
        RedisAPI.hmset(RedisConstants.GEODATADUMP, "REDISCOUNTRYSTATEGEOIDMAP", countryVsStateGeonameIdsAsString);
        RedisAPI.hmset(RedisConstants.GEODATADUMP, "REDISCOUNTRYSTATEDET", countryVsStateDetAsString);
        RedisAPI.sadd(RedisConstants.GEODATADUMP, "REDISCOUNTRYSET", countryNames);
        RedisAPI.hmset(RedisConstants.GEODATADUMP, "REDISCOUNTRYNAMEVSGEOIDMAP", countryNameVsCountryDet);
        RedisAPI.hmset(RedisConstants.GEODATADUMP, "REDISCOUNTRYGEOIDDETMAP", countryGeoIdVsCountryDet);
    }

    /**
     * The query result is read as a map from variant (column 1) to a list of ids (column 2), and
     * each list is stored as a JSON array string under REDISINVALID_LOC_VARIANT.
     */
    public static void updateInvalidLocByVariantToRedis(StringBuilder responseTxt) throws Exception {
        String queryName = SQLQueryAPI.getSQLString("ZRGeoInvalidLocByVariant", new Object[][]{});
        Map<String, List> rslt = (Map<String, List>) SQLQueryAPI.getAsMultiMapEntrySet(queryName, 1, 2, true, new RptSQLAdapter(ZDBSecurityConstants.CURRENT_GEODBUSER));
        Map<String, String> variantVSGeoIds = new HashMap<String, String>();
        for (String variant : rslt.keySet()) {
            List geoIds = rslt.get(variant);
            variantVSGeoIds.put(variant, new JSONArray(geoIds).toString());
        }
        RedisAPI.hmset(RedisConstants.GEODATADUMP, "REDISINVALID_LOC_VARIANT", variantVSGeoIds);
    }

    /**
     * Pages each polygon table in GEODUMPPOLYGON_COLSLIST 500 rows at a time into Redis hashes.
     * The country and state-province tables are loaded once per VARIANTS_LIST entry into
     * per-variant hashes, and every other table goes to one hash from
     * GEOPOLYTBLVSJEDISMAPNAME_DEF. Any exception is logged and rethrown, which skips the flag and
     * the success message.
     */
    public static Boolean updatePolygonDataTORedis(StringBuilder responseTxt) throws Exception {
        try {
            for (Map.Entry<String, String[]> entry : GEODUMPPOLYGON_COLSLIST.entrySet()) {
                HashMap<String, String> rslt = new HashMap<String, String>();
                String polyTblName = entry.getKey();
                String[] colList = entry.getValue();
                if (polyTblName.equals("zrgeopolycountry") || polyTblName.equals("zrgeopolystateprovince")) {
                    for (String variant : VARIANTS_LIST) {
                        String countsql = SQLQueryAPI.getSQLString("redisLoccountByVariant", new Object[][]{{"TABLENAME", polyTblName}, {
                                "VARIANT", variant
                            }
                        });
                        Long recordsCount = (Long) SQLQueryAPI.getFirstValue(countsql, new RptSQLAdapter(ZDBSecurityConstants.CURRENT_GEODBUSER));
                        Integer start = 0;
                        Integer length = 500;
                        while (recordsCount - start > 0) {
                            rslt = new HashMap<String, String>();
                            String cntryqueryName = SQLQueryAPI.getSQLString("getPolydataWithvariance", new Object[][]{{"TABLENAME", polyTblName}, {"VARIANT", variant}, {"COLNAMES", StringUtils.join(colList, ",")}, {
                                    "START", start
                                }, {"LENGTH", length}
                            });
                            SQLQueryAPI.getAsHashmap(cntryqueryName, rslt, 1, 2, Boolean.FALSE, true, new RptSQLAdapter(ZDBSecurityConstants.CURRENT_GEODBUSER));
                            // DEF rows are written to the hash of every variant. Because a later
                            // hmset overwrites the same field, whether default or variant rows win
                            // depends on the order of VARIANTS_LIST.
                            if (variant.equals("DEF")) {
                                for (String variantName : VARIANTS_LIST) {
                                    RedisAPI.hmset(RedisConstants.GEODATADUMP, GEOPOLYTBLVSJEDISMAPBYVARIANCE.get(variantName).get(polyTblName), rslt);
                                }
                            }
                            else {
                                RedisAPI.hmset(RedisConstants.GEODATADUMP, GEOPOLYTBLVSJEDISMAPBYVARIANCE.get(variant).get(polyTblName), rslt);
                            }
                            start = start + length;
                        }
                    }
                }
                else {
                    String countsql = SQLQueryAPI.getSQLString("redisLoccount", new Object[][]{{"TABLENAME", polyTblName}});
                    Long recordsCount = (Long) SQLQueryAPI.getFirstValue(countsql, new RptSQLAdapter(ZDBSecurityConstants.CURRENT_GEODBUSER));
                    Integer start = 0;
                    Integer length = 500;
                    while (recordsCount - start > 0) {
                        rslt = new HashMap<String, String>();
                        // The columns are looked up again by table name, which gives the same
                        // array as colList.
                        String queryName = SQLQueryAPI.getSQLString("getPolygondata", new Object[][]{{"TABLENAME", polyTblName}, {"COLNAMES", StringUtils.join(GEODUMPPOLYGON_COLSLIST.get(polyTblName), ",")}, {"START", start}, {"LENGTH", length}});
                        SQLQueryAPI.getAsHashmap(queryName, rslt, 1, 2, Boolean.FALSE, true, new RptSQLAdapter(ZDBSecurityConstants.CURRENT_GEODBUSER));
                        RedisAPI.hmset(RedisConstants.GEODATADUMP, GEOPOLYTBLVSJEDISMAPNAME_DEF.get(polyTblName), rslt);
                        start = start + length;
                    }
                }
            }
            RedisAPI.set(RedisConstants.GEODATADUMP, "POLY_DATA_DUMPED", "true");
            responseTxt.append("Redis updated with polygon successfully \n");
            return true;
        }
        catch (Exception e) {
            AdminAction.logger.log(Level.INFO, "###Exception while loading the polygon Geodump in redis :" + e);
            throw e;
        }
    }

    /**
     * Writes a sorted map into the hash tableName in slices of 100 keys, each taken with subMap
     * between the page's first and last key, both inclusive. 250 keys give slices 0-99, 100-199
     * and 200-249, and an empty map writes nothing.
     */
    public static void pushToMapInBatched(String tableName, TreeMap treeMapRslt) throws IOException, Exception {
        int mapLngth = treeMapRslt.size();
        Integer start = 0;
        Integer length = 100;
        List keys = new ArrayList(treeMapRslt.keySet());
        while (mapLngth - start > 0) {
            // Math.min keeps the last index inside the key list when the final page is short.
            Map subMap = treeMapRslt.subMap(keys.get(start), true, keys.get(Math.min(start + length, mapLngth) - 1), true);
            RedisAPI.hmset(RedisConstants.GEODATADUMP, tableName, subMap);
            start = start + length;
        }
    }
    
    /**
     * Loads the main dump into REDISGEOMAP, then one table per role from GEOROLEVSJEDISMAPNAME,
     * skipping the REDISGEOZIPCODE target when updateZipcode is false. A null updateZipcode throws
     * NullPointerException on unboxing when that check is reached.
     */
    public static void updateRedisDump(StringBuilder responseTxt, Boolean updateZipcode) throws IOException,Exception {
        updateRedisDumpByTable(responseTxt, "zrgeoredisdump", "REDISGEOMAP");
        for (Map.Entry<Integer, String> entry : GEOROLEVSJEDISMAPNAME.entrySet()) {
            if(!updateZipcode && entry.getValue().equals("REDISGEOZIPCODE")) {
                continue;
            }
            updateRedisDumpByTable(responseTxt, GEOROLEVSREDISDUMPCONST.get(entry.getKey()), entry.getValue());
        }
        // Reached only after every load has returned, so an exception in any load leaves the flag
        // unchanged.
        RedisAPI.set(RedisConstants.GEODATADUMP, "DATA_DUMPED", "true");
        responseTxt.append("Redis updated with Geodata successfully \n");
    }
}
