/*
 * Copies geographic reference data from the geo database into hashes and sets in the Redis pool
 * named by RedisConstants.GEODATADUMP. Each public static method reads one kind of data through
 * SQLQueryAPI, using the geo database user, and writes it with RedisAPI. Some methods page through
 * large tables with count-then-offset loops. Others build JSON strings per country before one bulk
 * write. updateRedisDump and updatePolygonDataTORedis set a completion flag key only after every
 * write in their run has succeeded.
 */
package com.adventnet.zoho.db.common;

import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeoRedisConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeocodingConstants;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.redis.RedisConnectionUtil;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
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

/**
 * Loads geo data from the database into Redis.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
class RedisGeoAPI extends RedisAPI implements ZRGeocodingConstants, ZRGeoRedisConstants {

    // Writes each [key, value] pair of geoDet as a field of the hash redisPolyKey and returns 1
    // when no exception occurs, or 0 otherwise. The fetched Jedis connection only gates the loop,
    // because the writes go through RedisAPI.hset. When getConnection returns null, nothing is
    // written but the method still returns 1. On failure, fields written before the bad entry stay
    // in Redis.
    public static int polyhset(String redisPolyKey, List<Object[]> geoDet, StringBuilder responseTxt) throws IOException {
        Jedis jedis = null;
        int success = 0;
        try {
            jedis = RedisConnectionUtil.getConnection(RedisConstants.GEODATADUMP);
            if (jedis != null) {
                for (Object[] entry : geoDet) {
                    // A null geo id throws here and is caught below, which ends the whole loop
                    // with a return value of 0.
                    String key = entry[0].toString();
                    // The value must already be a String; any other type throws a
                    // ClassCastException, which is caught below.
                    String value = (String) entry[1];
                    //block polygon sync for empty geo ids
                    if ( key.trim().isEmpty()) {
                        continue;
                    }
                    RedisAPI.hset(RedisConstants.GEODATADUMP, redisPolyKey, key, value);
                }
            }
            success = 1;
        } catch (Exception ex) {
            responseTxt.append("Redis updated failed due to some Unexpected error. please check the logs \n");
            AdminAction.logger.log(Level.SEVERE, "RedisAPI Stack Trace {0}", ex);
        } finally {
            // Runs on every path, including when jedis is null, so each connection taken is handed
            // back.
            RedisConnectionUtil.returnConnection(jedis);
        }
        return success;
    }

    // Copies a table into the hash jedisMap in pages of 10000 rows, using column positions 1 and 2
    // of each row as field and value. With 25000 rows, pages start at 0, 10000 and 20000, and the
    // loop stops once start reaches 30000. A count of zero writes nothing.
    public static void updateRedisDumpByTable(StringBuilder responseTxt, String tableName, String jedisMap) throws IOException, Exception {
        String countsql = SQLQueryAPI.getSQLString("redisLoccount", new Object[][]{{"TABLENAME", tableName}});
        Long recordsCount = (Long) SQLQueryAPI.getFirstValue(countsql, new RptSQLAdapter(ZDBSecurityConstants.CURRENT_GEODBUSER));
        Integer start = 0;
        Integer length = 10000;
        while (recordsCount - start > 0) {
            // A fresh map per page keeps each hmset down to one page of rows, not everything read
            // so far.
            HashMap<String, String> rslt = new HashMap<>();
            String queryName = SQLQueryAPI.getSQLString("redisDumpByLimit", new Object[][]
            {
                {"TABLENAME", tableName},
                {"START", start},
                {"LENGTH", length}
            });
            SQLQueryAPI.getAsHashmap(queryName, rslt, 1, 2, false, new RptSQLAdapter(ZDBSecurityConstants.CURRENT_GEODBUSER));
            RedisAPI.hmset(RedisConstants.GEODATADUMP, jedisMap, rslt);
            start += length;
        }
    }

    // Groups state rows by country geoname id and writes six Redis structures. The first three
    // hashes map each country id to JSON arrays of its state names, its state ids, and its state
    // detail objects. The other three are a set of country names, country details keyed by
    // lowercased name and ISO alpha-2 code, and country details keyed by country id.
    public static void updateCountrySateMapDet(StringBuilder responseTxt) throws IOException, Exception {
        String queryName = SQLQueryAPI.getSQLString("getStateCountryMap", new Object[][]
        {});
        ArrayList<Object[]> geoDet = SQLQueryAPI.getAsListOfArray(queryName, new RptSQLAdapter(ZDBSecurityConstants.CURRENT_GEODBUSER));
        //query from DB
        Map<String/*countrygeonameid,DB*/, JSONArray> countryVsStateNames = new TreeMap();
        Map<String/*countrygeonameid,DB*/, JSONArray> countryVsStateGeonameIds = new TreeMap();
        Map<String/*countrygeonameid,DB*/, JSONArray> countryVsStateDet = new TreeMap();
        TreeMap<String/*COUNTRYNAME,DB*/, String> countryNameVsCountryDet = new TreeMap<>();
        TreeMap<String/*stategeonameid,DB*/, String> stateGeoIdVsStateName = new TreeMap<>();
        Map<String/*countrygeonameid,DB*/, String> countryGeoIdVsCountryDet = new HashMap<>();
        Set<String> countryNames = new TreeSet<>();
        //formatting output
        for (Object[] listEntry : geoDet) {
            // Row layout expected from the query: 0 to 3 hold the state name, id, lat and lng; 4
            // to 10 hold the country id, name, ISO alpha-2, ISO alpha-3, fcode, lat and lng.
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
            // Country details are built only from the first row of each country, so later rows for
            // that country only add their state.
            if (!countryVsStateNames.containsKey(countrygeonameid)) {
                countryVsStateNames.put(countrygeonameid, new JSONArray());
                countryVsStateGeonameIds.put(countrygeonameid, new JSONArray());
                countryVsStateDet.put(countrygeonameid, new JSONArray());
                String countryDetStr = new JSONObject().put("countryname", countryName).put("countrygeonameid", countrygeonameid).put("iso_alpha2", iso_alpha2).put("iso_alpha3", iso_alpha3).put("fcode", fcode).put("country_lat", country_lat).put("country_lng", country_lng).toString();
                // Names and alpha-2 codes share one map after lowercasing. If one country's name
                // equals another's code, the entry written later replaces the earlier one.
                countryNameVsCountryDet.put(countryName.toLowerCase(), countryDetStr);
                countryNameVsCountryDet.put(iso_alpha2.toLowerCase(), countryDetStr);
                countryGeoIdVsCountryDet.put(countrygeonameid, countryDetStr);
                countryNames.add(countryName);
            }
            countryVsStateNames.get(countrygeonameid).put(stateName);
            countryVsStateGeonameIds.get(countrygeonameid).put(stateGeonameId);
            countryVsStateDet.get(countrygeonameid).put(new JSONObject().put("stategeonameid", stateGeonameId).put("statename", stateName).put("state_lat", stateLat).put("state_lng", stateLng));
        }
        Map<String, String> countryVsStateNamesAsString = new TreeMap();
        Map<String, String> countryVsStateGeonameIdsAsString = new TreeMap();
        Map<String, String> countryVsStateDetAsString = new TreeMap();
        // All three grouped maps were filled for the same country ids, so iterating one key set
        // covers the other two.
        for (Map.Entry<String/*countrygeonameid,DB*/, JSONArray> e : countryVsStateNames.entrySet()) {
            String countryGeonameId = e.getKey();
            countryVsStateNamesAsString.put(countryGeonameId, e.getValue().toString());
            countryVsStateGeonameIdsAsString.put(countryGeonameId, countryVsStateGeonameIds.get(countryGeonameId).toString());
            countryVsStateDetAsString.put(countryGeonameId, countryVsStateDet.get(countryGeonameId).toString());
        }
        RedisAPI.hmset(RedisConstants.GEODATADUMP, "REDISCOUNTRYSTATEMAP", countryVsStateNamesAsString);
        RedisAPI.hmset(RedisConstants.GEODATADUMP, "REDISCOUNTRYSTATEGEOIDMAP", countryVsStateGeonameIdsAsString);
        RedisAPI.hmset(RedisConstants.GEODATADUMP, "REDISCOUNTRYSTATEDET", countryVsStateDetAsString);
        RedisAPI.sadd(RedisConstants.GEODATADUMP, "REDISCOUNTRYSET", countryNames);
        RedisAPI.hmset(RedisConstants.GEODATADUMP, "REDISCOUNTRYNAMEVSGEOIDMAP", countryNameVsCountryDet);
        RedisAPI.hmset(RedisConstants.GEODATADUMP, "REDISCOUNTRYGEOIDDETMAP", countryGeoIdVsCountryDet);
    }

    public static void updateInvalidLocByVariantToRedis(StringBuilder responseTxt) throws Exception {
        String queryName = SQLQueryAPI.getSQLString("ZRGeoInvalidLocByVariant", new Object[][]{});
        Map<String, List> rslt = (Map<String, List>) (Map) SQLQueryAPI.getAsMultiMapEntrySet(queryName, 1, 2, true, new RptSQLAdapter(ZDBSecurityConstants.CURRENT_GEODBUSER));
        Map<String, String> variantVSGeoIds = new HashMap<>();
        for (String variant : rslt.keySet()) {
            List geoIds = rslt.get(variant);
            variantVSGeoIds.put(variant, new JSONArray(geoIds).toString());
        }
        RedisAPI.hmset(RedisConstants.GEODATADUMP, "REDISINVALID_LOC_VARIANT", variantVSGeoIds);
    }
    // Writes country details, in the same JSON shape as updateCountrySateMapDet, into the same
    // REDISCOUNTRYGEOIDDETMAP hash. hmset replaces only the fields it is given. For a country id
    // present in both, the method run last decides the stored value.
    public static void updateSplCountries(StringBuilder responseTxt) throws Exception {
        String queryName = SQLQueryAPI.getSQLString("getSPLcountriesList", new Object[][]
        {});
        ArrayList<Object[]> geoDet = SQLQueryAPI.getAsListOfArray(queryName, new RptSQLAdapter(ZDBSecurityConstants.CURRENT_GEODBUSER));
        //query from DB
        Map<String/*countrygeonameid,DB*/, JSONArray> countryVsStateNames = new HashMap();
        Map<String, String> countryGeoIdVsCountryDet = new HashMap<>();
        //formatting output
        for (Object[] listEntry : geoDet) {
            String countrygeonameid = listEntry[1].toString();
            String countryName = (String) listEntry[0];
            String iso_alpha2 = (String) listEntry[2];
            String iso_alpha3 = (String) listEntry[3];
            String fcode = (String) listEntry[4];
            Object country_lat = listEntry[5];
            Object country_lng = listEntry[6];
            String countryDetStr = new JSONObject().put("countryname", countryName).put("countrygeonameid", countrygeonameid).put("iso_alpha2", iso_alpha2).put("iso_alpha3", iso_alpha3).put("fcode", fcode).put("country_lat", country_lat).put("country_lng", country_lng).toString();
            countryGeoIdVsCountryDet.put(countrygeonameid, countryDetStr);
        }
        RedisAPI.hmset(RedisConstants.GEODATADUMP, "REDISCOUNTRYGEOIDDETMAP", countryGeoIdVsCountryDet);
    }

    // Loads every polygon table in GEODUMPPOLYGON_COLSLIST into Redis in pages of 500 rows. On
    // success it sets POLY_DATA_DUMPED and returns true. Any failure is logged and rethrown, so
    // the flag is not set and the success text is not appended. Pages already written stay in
    // Redis.
    public static Boolean updatePolygonDataTORedis(StringBuilder responseTxt) throws Exception {
        try {
            for (Map.Entry<String, String[]> entry : GEODUMPPOLYGON_COLSLIST.entrySet()) {
                HashMap<String, String> rslt = new HashMap<>();
                String polyTblName = entry.getKey();
                String colList[] = entry.getValue();
                // These two tables are also split by variant. Each variant in VARIANTS_LIST is
                // counted and paged on its own, and its rows go to the hash found by variant, then
                // table, in GEOPOLYTBLVSJEDISMAPBYVARIANCE.
                if (polyTblName.equals("zrgeopolycountry") || polyTblName.equals("zrgeopolystateprovince")) {
                    for (String variant : VARIANTS_LIST) {
                        String countsql = SQLQueryAPI.getSQLString("redisLoccountByVariant", new Object[][]
                        {
                            {"TABLENAME", polyTblName},
                            {"VARIANT", variant}
                        });
                        Long recordsCount = (Long) SQLQueryAPI.getFirstValue(countsql, new RptSQLAdapter(ZDBSecurityConstants.CURRENT_GEODBUSER));
                        Integer start = 0;
                        Integer length = 500;
                        // With 1200 rows, pages start at 0, 500 and 1000. The last page returns
                        // only the remaining 200 rows.
                        while (recordsCount - start > 0) {
                            rslt = new HashMap<>();
                            String cntryqueryName = SQLQueryAPI.getSQLString("getPolydataWithvariance",
                                    new Object[][]{
                                        {"TABLENAME", polyTblName},
                                        {"VARIANT", variant},
                                        {"COLNAMES", StringUtils.join(colList, ",")},
                                        {"START", start},
                                        {"LENGTH", length},}
                            );
                            SQLQueryAPI.getAsHashmap(cntryqueryName, rslt, 1, 2, Boolean.FALSE, true, new RptSQLAdapter(ZDBSecurityConstants.CURRENT_GEODBUSER));
                            RedisAPI.hmset(RedisConstants.GEODATADUMP, GEOPOLYTBLVSJEDISMAPBYVARIANCE.get(variant).get(polyTblName), rslt);
                            start += length;
                        }
                    }
                } else {
                    // Tables outside the variant case are counted and paged as a whole. Their
                    // target hash comes from GEOPOLYTBLVSJEDISMAPNAME_DEF.
                    String countsql = SQLQueryAPI.getSQLString("redisLoccount", new Object[][]
                    {
                        {"TABLENAME", polyTblName}
                    });
                    Long recordsCount = (Long) SQLQueryAPI.getFirstValue(countsql, new RptSQLAdapter(ZDBSecurityConstants.CURRENT_GEODBUSER));
                    Integer start = 0;
                    Integer length = 500;
                    while (recordsCount - start > 0) {
                        rslt = new HashMap<>();
                        String queryName = SQLQueryAPI.getSQLString("getPolygondata", new Object[][]
                        {
                            {"TABLENAME", polyTblName},
                            {"COLNAMES", StringUtils.join(GEODUMPPOLYGON_COLSLIST.get(polyTblName), ",")},
                            {"START", start},
                            {"LENGTH", length}
                        });
                        SQLQueryAPI.getAsHashmap(queryName, rslt, 1, 2, Boolean.FALSE, true, new RptSQLAdapter(ZDBSecurityConstants.CURRENT_GEODBUSER));
                        RedisAPI.hmset(RedisConstants.GEODATADUMP, GEOPOLYTBLVSJEDISMAPNAME_DEF.get(polyTblName), rslt);
                        start += length;
                    }
                }
            }
            // Reached only after every table and variant has loaded, so the flag marks a completed
            // polygon load.
            RedisAPI.set(RedisConstants.GEODATADUMP, "POLY_DATA_DUMPED", "true");
            responseTxt.append("Redis updated with polygon successfully \n");
        } catch (Exception e) {
            AdminAction.logger.log(Level.INFO, "###Exception while loading the polygon Geodump in redis :" + e);
            throw e;
        }
        return true;
    }
   
    // Writes a sorted map into the hash tableName in slices of 100 entries. Each slice is the
    // inclusive subMap between the key at start and the key at min(start + 100, size) - 1. With
    // 250 entries the slices cover indexes 0 to 99, 100 to 199 and 200 to 249. An empty map writes
    // nothing.
    public static void pushToMapInBatched(String tableName, TreeMap treeMapRslt) throws IOException, Exception {
        int mapLngth = treeMapRslt.size();
        Integer start = 0;
        Integer length = 100;
        // Keys are copied in the TreeMap's own sorted order, so index-based bounds line up with
        // the subMap ranges.
        List keys = new ArrayList(treeMapRslt.keySet());
        while (mapLngth - start > 0) {
            Map subMap = treeMapRslt.subMap(keys.get(start), true, keys.get(Math.min(start + length, mapLngth) - 1), true);
            RedisAPI.hmset(RedisConstants.GEODATADUMP, tableName, subMap);
            start += length;
        }
    }

    // Loads the main zrgeoredisdump table into REDISGEOMAP, then each role's table into its hash
    // from GEOROLEVSJEDISMAPNAME. The zipcode hash is skipped unless updateZipcode is true. A null
    // updateZipcode fails on unboxing as soon as the loop checks it.
    public static void updateRedisDump(StringBuilder responseTxt, Boolean updateZipcode) throws IOException, Exception {
        updateRedisDumpByTable(responseTxt, "zrgeoredisdump", "REDISGEOMAP");
        for (Map.Entry<Integer, String> entry : GEOROLEVSJEDISMAPNAME.entrySet()) {
            if ((!updateZipcode) && (entry.getValue().equals("REDISGEOZIPCODE"))) {
                continue;
            }
            // The role number keys both constant maps: the table name comes from
            // GEOROLEVSREDISDUMPCONST and the target hash name from the map being iterated.
            updateRedisDumpByTable(responseTxt, GEOROLEVSREDISDUMPCONST.get(entry.getKey()), entry.getValue());
        }
        // Set only after every table has been written. If any table throws, the flag stays unset
        // for this run.
        RedisAPI.set(RedisConstants.GEODATADUMP, "DATA_DUMPED", "true");
        responseTxt.append("Redis updated with Geodata successfully \n");

    }

}
