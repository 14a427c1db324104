/*
 * Reads geographic reference data from a Redis dump when canuseRedis allows, and otherwise from
 * MySQL tables through named SQL queries run as the geo database user. The data covers geo ids by
 * role, polygons, zip codes, countries, states and invalid locations per locale variant. Every
 * public reader calls canuseRedis itself, so the source is chosen anew on each call. Lists of
 * invalid locations, looked up by the request's locale variant, filter the country and state
 * results. One method writes back to Redis, recording unknown locations and clearing ones that
 * have become valid.
 */
package com.adventnet.zoho.za.zrmaps.mapAPI;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.za.zrmaps.ZRMapUtil;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeoRedisConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeocodingConstants;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the two constant interfaces so that role and table lookup maps such as
 * GEOROLEVSJEDISMAPNAME and GEOROLEVSPOLYTABLENAMEMAP can be used unqualified; all members are
 * static.
 */
public class ZRMapRedisUtil implements ZRGeocodingConstants, ZRGeoRedisConstants {

    private static final Logger LOGGER = Logger.getLogger(ZRMapRedisUtil.class.getName());

    /**
     * To identify the Import DataType
     *
     * @param keyName
     * @return values of defined key
     *
     */
    public static List<String> geoHmget(List<String> keyName) throws Exception {
        List<String> result = null;
        // Every failure inside the try is logged and swallowed, including a null keyName, so
        // callers get an empty list rather than an exception.
        try {
            if (canuseRedis()) {
                result = RedisAPI.hmget(RedisConstants.GEODATADUMP, "REDISGEOMAP", keyName.toArray(new String[0]));
            } else {
                result = getGeoRedisDump_Mysql(keyName, "zrgeoredisdump");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error in identifying the datatype during import {0}", ex);
        }
        // A null result from either source becomes a new empty list, so this method never returns
        // null.
        return (result == null) ? new ArrayList<>() : result;
    }

    /**
     * Fetches polygon data for the given geo ids of a role
     *
     * @param geoids
     * @return map of geo id to polygon data
     *
     */
    public static Map geoPolygonMgetByRole(ZDBRequest req, List<String> geoids, int georole) throws Exception {
        // Null or empty ids return null, not an empty map, so callers must check for null.
        if (geoids == null || geoids.isEmpty()) {
            return null;
        }
        String variant = ZRMapUtil.getVariantByLocale(req);
        if (canuseRedis()) {
            HashMap<String, String> rsltMap = new HashMap<>();
            // The hash name is found in two steps: the role picks a polygon table name, and that
            // table name, under the locale variant, picks the Redis hash.
            List<String> redisRslt = RedisAPI.hmget(RedisConstants.GEODATADUMP, GEOPOLYTBLVSJEDISMAPBYVARIANCE.get(variant).get(GEOROLEVSPOLYTABLENAMEMAP.get(georole)), geoids.toArray(new String[0]));
            // Values are paired with ids by position, which assumes hmget returns one entry per
            // requested id in request order; a shorter list would throw IndexOutOfBoundsException
            // here.
            for (int i = 0; i < geoids.size(); i++) {
                rsltMap.put(geoids.get(i), redisRslt.get(i));
            }
            return rsltMap;

        }
        return getGeoPolyRedisDump_Mysql(geoids, georole, variant);
    }

    /**
     * Fetches zipcode data for the given keys
     *
     * @param keyName
     * @return list of values
     *
     */
    public static List<String> geoHmgetZipcodeData(List<String> keyName) throws Exception {
        List result = new ArrayList();
        List redisresult;
        // An empty key list returns at once without touching Redis or MySQL.
        if (keyName.isEmpty()) {
            return result;
        }
        if (canuseRedis()) {
            redisresult = RedisAPI.hmget(RedisConstants.GEODATADUMP, "REDISGEOZIPCODE", keyName.toArray(new String[0]));
            // Only the Redis result is guarded against null; the MySQL result is returned as
            // produced.
            result = redisresult == null ? result : redisresult;
        } else {
            result = getGeoRedisDump_Mysql(keyName, "zrgeorediszipcodedump");
        }
        return result;
    }

    public static List<String> geoHmgetByRole(List<String> keyName, Integer geoRole) throws Exception {
        List result = new ArrayList();
        List redisresult;
        List mysqlresult;
        if (keyName.isEmpty()) {
            return result;
        }
        if (canuseRedis()) {
            // Redis keeps a separate hash per role, so its values need no filtering.
            redisresult = RedisAPI.hmget(RedisConstants.GEODATADUMP, GEOROLEVSJEDISMAPNAME.get(geoRole), keyName.toArray(new String[0]));
            result = redisresult == null ? result : redisresult;
        } else {
            // Values in the MySQL table mix all roles, so each one is reduced afterwards to the
            // ids of the requested role.
            mysqlresult = getGeoRedisDump_Mysql(keyName, "zrgeoredisdump");
            result = getGeoIdsByRole(mysqlresult, geoRole);
        }
        return result;
    }

    // Each entry holds "geoid_role" pairs separated by "$$$$"; keeps only the geo ids of the given role
    public static List<String> getGeoIdsByRole(List<String> keyName, Integer geoRole) throws Exception {
        List result = new ArrayList();
        for (String key : keyName) {
            // A null entry is copied as null so the output stays aligned with the input by index.
            if (key == null) {
                result.add(key);
                continue;
            }
            String str = "";
            // The commons-lang3 split treats "$$$$" as a set of separator characters and drops
            // empty tokens, so each run of '$' acts as one delimiter.
            String[] geoDets = StringUtils.split(key, "$$$$");
            for (String geoInfo : geoDets) {
                String[] locationDet = geoInfo.split("_");
                // Each token must hold "_" followed by an integer, or indexing or parseInt throws.
                // Example: "12_1$$$$34_2$$$$56_1" with role 1 gives "12$$$$56"; with role 3 it
                // gives "".
                if (Integer.parseInt(locationDet[1]) == geoRole) {
                    String geoId = locationDet[0];
                    str = str.isEmpty() ? geoId : str.concat("$$$$").concat(geoId);
                }
            }
            result.add(str);
        }
        return result;
    }

    public static List<String> getGeoRedisDump_Mysql(List<String> geoids, String tableName) throws Exception {
        List<String> queries = new ArrayList<>();
        List<List<String>> subList = new ArrayList<>();
        String query;
        // Keys are sent in batches of 200: 450 ids give the ranges 0–199, 200–399 and 400–449, so
        // three queries.
        int j = 200;
        for (int i = 0; i < geoids.size(); i += j) {
            // subList returns views backed by geoids, so the caller's list must not change size
            // while the result is built.
            List<String> sub = geoids.subList(i, Math.min(geoids.size(), i + j));
            subList.add(sub);
            query = SQLQueryAPI.getSQLString("georedisDumpMget", new Object[][]{{"GEOKEYS", sub}, {"TABLENAME", tableName}});
            queries.add(query);
        }
        // The key sublists are passed along with the queries, one per query, and columns 1 and 2
        // of each result are read.
        List<String> rsltList = ZRGeoQueryAPI.getResultAsListByPos(queries, 1, 2, subList);
        return rsltList;
    }

    public static Map getGeoPolyRedisDump_Mysql(List<String> geoids, int georole, String variant) throws Exception {
        // All batches write into this one map, so it collects the rows of every batch.
        HashMap<String, String> rsltMap = new HashMap<>();
        int j = 200;
        String query;
        String tbl;
        for (int i = 0; i < geoids.size(); i += j) {
            List<String> sub = geoids.subList(i, Math.min(geoids.size(), i + j));
            // The table depends only on the role, so it is the same for every batch.
            tbl = GEOROLEVSPOLYTABLENAMEMAP.get(georole);
            // roles 1 and 2 are queried with the locale variant
            if (georole == 1 || georole == 2) {
                // Ids are joined with commas into GEOKEYS, the column list comes from
                // GEODUMPPOLYGON_COLSLIST for that table, and CRITCOL is the role's geo id column.
                query = SQLQueryAPI.getSQLString("getPolygondatabygeoidwithvariant", new Object[][]{{"TABLENAME", tbl}, {"COLNAMES", org.apache.commons.lang3.StringUtils.join(GEODUMPPOLYGON_COLSLIST.get(tbl), ",")}, {"CRITCOL", GEOROLEVSGEOIDCOLNAME.get(georole)}, {"VARIANT", variant}, {"GEOKEYS", org.apache.commons.lang3.StringUtils.join(sub, ",")}});
            } else {
                query = SQLQueryAPI.getSQLString("getPolygondatabygeoid", new Object[][]{{"TABLENAME", tbl}, {"COLNAMES", org.apache.commons.lang3.StringUtils.join(GEODUMPPOLYGON_COLSLIST.get(tbl), ",")}, {"CRITCOL", GEOROLEVSGEOIDCOLNAME.get(georole)}, {"GEOKEYS", org.apache.commons.lang3.StringUtils.join(sub, ",")}});
            }
            // Columns 1 and 2 of each row are passed as key and value positions for filling
            // rsltMap.
            SQLQueryAPI.getAsHashmap(query, rsltMap, 1, 2, false, true, new RptSQLAdapter(ZDBSecurityConstants.CURRENT_GEODBUSER));
        }
        return rsltMap;
    }

    public static String geoHgetByRole(String id, Integer role) throws Exception {
        // Without Redis no lookup is made and the literal "temp" is returned for any id.
        if (canuseRedis()) {
            return RedisAPI.hget(RedisConstants.GEODATADUMP, GEOROLEVSJEDISMAPNAME.get(role), id);
        }
        return "temp";
    }

    public static boolean canuseRedis() {
        // Redis is used only when the global check passes and the setting equals exactly "false",
        // its default; any other value, such as "true", sends reads to MySQL.
        return ZDBGeneralUtil.canUseRedis() && "false".equals(ZDBGlobalSettings.get("mapchart.enable.redisinsertioninprogress", "false"));
    }

    public static Set<String> getCountryNames_Mysql() throws Exception {
        String queryName = SQLQueryAPI.getSQLString("getcountriesList", new Object[][]{});
        // Loading column 1 into a HashSet drops duplicate names and does not keep query order.
        Set<String> countryDet = new HashSet<>(SQLQueryAPI.getAsList(queryName, 1, new RptSQLAdapter(ZDBSecurityConstants.CURRENT_GEODBUSER)));
        return countryDet;
    }

    public static List<Object[]> getCountryDet_Mysql() throws Exception {
        // The same named query is built with an extra true flag; getAllCountryDet reads seven
        // columns from these rows.
        String queryName = SQLQueryAPI.getSQLString("getcountriesList", new Object[][]{}, true);
        List<Object[]> countryDet = SQLQueryAPI.getAsListOfArray(queryName, new RptSQLAdapter(ZDBSecurityConstants.CURRENT_GEODBUSER));
        return countryDet;
    }

    public static JSONObject getCountryDetByName_Mysql(String countryName) throws Exception {
        String queryName = SQLQueryAPI.getSQLString("getcountryDetByName", new Object[][]{{"CRITVAL", countryName}});
        JSONObject rslt = new JSONObject();
        // Rows are filled into rslt keyed by column 1, and org.json's get throws JSONException
        // when countryName is not a key, so the name must match exactly, unlike the trimmed,
        // lowercased Redis lookup.
        SQLQueryAPI.getAsFillableJSONObj(queryName, rslt, 1, new RptSQLAdapter(ZDBSecurityConstants.CURRENT_GEODBUSER));
        return (JSONObject) rslt.get(countryName);
    }

    public static List<String> getCountryISO2NamesByGeoIds_Mysql(Set<String> geoIds) throws Exception {
        // An empty set returns an empty list without a query; column 3 is read here, while
        // getCountryNamesByGeoIds_Mysql reads column 1 of the same query.
        if (!geoIds.isEmpty()) {
            String queryName = SQLQueryAPI.getSQLString("getcountryDetByGeoids", new Object[][]{{"COUNTRYIDS", geoIds.toArray()}});
            return SQLQueryAPI.getAsList(queryName, 3, new RptSQLAdapter(ZDBSecurityConstants.CURRENT_GEODBUSER));
        }
        return new ArrayList<>();
    }

    public static List<String> getStatesList(ZDBRequest req) throws Exception {
        // The string form is needed because these ids are removed from Redis hash keys and passed
        // as SQL parameters.
        List<String> invalidLocs = getInvalidLocDetByVariant(req, Boolean.TRUE);

        if (canuseRedis()) {
            List<String> states = new ArrayList<>();
            // Keys of this hash are country geo ids, so removing invalid ones before hmget leaves
            // out all states of those countries.
            Set<String> countryGeoIds = RedisAPI.hkeys(RedisConstants.GEODATADUMP, "REDISCOUNTRYSTATEMAP");
            countryGeoIds.removeAll(invalidLocs);
            List<String> stateJsonStrs = RedisAPI.hmget(RedisConstants.GEODATADUMP, "REDISCOUNTRYSTATEMAP", countryGeoIds.toArray(new String[0]));

            for (String statesStr : stateJsonStrs) {
                Gson g = new Gson();
                Type type = new TypeToken<List<String>>() {}.getType();
                // Each hash value is a JSON array of state names, so states of all remaining
                // countries are concatenated in hmget order.
                List<String> s = g.fromJson(statesStr, type);
                states.addAll(s);
            }
            return states;
        }
        // The _Valid form of the query is used only when there are invalid ids to exclude.
        String query = invalidLocs.isEmpty() ? SQLQueryAPI.getSQLString("getStateNames", new Object[][]{}) : SQLQueryAPI.getSQLString("getStateNames_Valid", new Object[][]{{"INVALIDGEOIDS", invalidLocs}});
        List<String> stateNames = SQLQueryAPI.getAsList(query, 1, false, new RptSQLAdapter(ZDBSecurityConstants.CURRENT_GEODBUSER));
        return stateNames;
    }

    public static List<String> getStatesNamesListByCountries(ZDBRequest req, List<String> geoDets) throws Exception {
        List<String> invalidLocs = getInvalidLocDetByVariant(req, Boolean.TRUE);
        if (canuseRedis()) {
            List stateNamesJson = new ArrayList();
            // With no invalid ids, state names are read country by country; otherwise the detail
            // hash is read so that each state's stategeonameid can be checked.
            if (invalidLocs.isEmpty()) {
                Type token = (new TypeToken<ArrayList<String>>() {
                }).getType();
                for (String countryGeoIdVal : geoDets) {
                    String statesStr = RedisAPI.hget(RedisConstants.GEODATADUMP, "REDISCOUNTRYSTATEMAP", countryGeoIdVal);
                    final Gson gson1 = new GsonBuilder().create();
                    stateNamesJson.addAll((Collection<? extends String>) gson1.fromJson(statesStr, token));
                }
            } else {
                List<String> statesDetByCountries = RedisAPI.hmget(RedisConstants.GEODATADUMP, "REDISCOUNTRYSTATEDET", geoDets.toArray(new String[0]));
                for (String statesDetByCountry : statesDetByCountries) {
                    JSONArray statesDet = new JSONArray(statesDetByCountry);
                    for (int i = 0; i < statesDet.length(); i++) {
                        JSONObject stateDet = statesDet.getJSONObject(i);
                        // Filtering here is per state, whereas getStatesList filters out whole
                        // countries.
                        if (!invalidLocs.contains(stateDet.getString("stategeonameid"))) {
                            stateNamesJson.add(stateDet.get("statename"));
                        }
                    }
                }
            }
            return stateNamesJson;
        }
        // As in getStatesList, the _validLoc form is chosen only when invalid ids exist.
        String query = invalidLocs.isEmpty() ? SQLQueryAPI.getSQLString("getStateByCountries", new Object[][]{{"COUNTRYIDS", geoDets}}) : SQLQueryAPI.getSQLString("getStateByCountries_validLoc", new Object[][]{{"COUNTRYIDS", geoDets}, {"INVALIDGEOIDS", invalidLocs}});
        return SQLQueryAPI.getAsList(query, 1, new RptSQLAdapter(ZDBSecurityConstants.CURRENT_GEODBUSER));
    }

    public static Set<String> getCountryNames(ZDBRequest req) throws Exception {
        Set<String> countryNames;
        List<String> invalidLocs = getInvalidLocDetByVariant(req, Boolean.TRUE);
        if (canuseRedis()) {
            countryNames = RedisAPI.smembers(RedisConstants.GEODATADUMP, "REDISCOUNTRYSET");
        } else {
            countryNames = getCountryNames_Mysql();
        }

        // Invalid ids are resolved to country names and removed by name, the same way for a Redis
        // set or a MySQL set.
        if (!invalidLocs.isEmpty()) {
            Set<String> invCountryNames = getCountryNamesByGeoId(new HashSet<>(invalidLocs));
            countryNames.removeAll(invCountryNames);
        }
        return countryNames;
    }

    public static Set<String> getCountryIso2NamesByGeoId(Set<String> geoIds) throws Exception {
        if (canuseRedis()) {
            Set<String> countriesList = new HashSet<>();
            List<String> rslt = RedisAPI.hmget(RedisConstants.GEODATADUMP, "REDISCOUNTRYGEOIDDETMAP", geoIds.toArray(new String[0]));
            if (rslt == null) {
                return countriesList;
            }
            for (String countryDet : rslt) {
                // Ids unknown to the hash come back null or empty and are skipped; the set also
                // merges duplicate codes.
                if (countryDet == null || countryDet.isEmpty()) {
                    continue;
                }
                countriesList.add(new JSONObject(countryDet).getString("iso_alpha2"));
            }
            return countriesList;
        }
        return new HashSet<>(getCountryISO2NamesByGeoIds_Mysql(geoIds));
    }

    public static JSONArray getAllCountryDet(ZDBRequest req) throws Exception {
        List<JSONObject> countryDetArr = new ArrayList<>();
        JSONArray sortedJsonArray = new JSONArray();
        // The Long form is needed because country ids below are compared as Long values, which a
        // list of strings would never match.
        List<Long> invalidLocsByVariant = getInvalidLocDetByVariant(req);
        if (canuseRedis()) {
            List<String> rslt = RedisAPI.hvals(RedisConstants.GEODATADUMP, "REDISCOUNTRYGEOIDDETMAP");
            for (String countryDetStr : rslt) {
                JSONObject countryDet = new JSONObject(countryDetStr);
                Long countryGeonameId = countryDet.getLong("countrygeonameid");
                // Keeps a country only if its geo id is not invalid for the variant and its fcode
                // equals "PCLI", ignoring case.
                if (!invalidLocsByVariant.contains(countryGeonameId) && "PCLI".equalsIgnoreCase(countryDet.getString("fcode"))) {
                    countryDetArr.add(countryDet);
                }
            }
        } else {
            List<Object[]> countryDets = getCountryDet_Mysql();
            for (Object[] objArr : countryDets) {
                // Row columns are 0 name, 1 geo id as Long, 2 and 3 ISO codes, 4 fcode, 5 and 6
                // latitude and longitude; the JSON built uses the same field names as the Redis
                // entries, with the geo id turned into a string.
                if (!invalidLocsByVariant.contains((Long) objArr[1]) && "PCLI".equalsIgnoreCase((String) objArr[4])) {
                    countryDetArr.add(new JSONObject()
                            .put("countryname", objArr[0])
                            .put("countrygeonameid", String.valueOf(objArr[1]))
                            .put("iso_alpha2", String.valueOf(objArr[2]))
                            .put("iso_alpha3", String.valueOf(objArr[3]))
                            .put("fcode", String.valueOf(objArr[4]))
                            .put("country_lat", objArr[5])
                            .put("country_lng", objArr[6]));
                }
            }
        }
        // Sorts by countryname with String.compareTo, which is case-sensitive, so "B" comes before
        // "a"; if either side lacks countryname the exception is caught and the pair counts as
        // equal.
        Collections.sort(countryDetArr, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                try {
                    String countryName = a.getString("countryname");
                    return countryName.compareTo(b.getString("countryname"));
                } catch (Exception e) {
                }
                return 0;
            }
        });

        // Copies the sorted list into the JSONArray, keeping its order.
        for (int i = 0; i < countryDetArr.size(); i++) {
            sortedJsonArray.put(countryDetArr.get(i));
        }
        return sortedJsonArray;

    }

    public static JSONObject getCountryDetByName(String parCountryLocName) throws Exception {
        if (canuseRedis()) {
            // The Redis hash is keyed by the trimmed, lowercased name, so " India " is looked up
            // as "india".
            return new JSONObject(RedisAPI.hget(RedisConstants.GEODATADUMP, "REDISCOUNTRYNAMEVSGEOIDMAP", parCountryLocName.trim().toLowerCase()));
        }
        return getCountryDetByName_Mysql(parCountryLocName);
    }

    public static String getCountryGeoIDByName(String parCountryLocName) throws Exception {
        JSONObject countryDet = getCountryDetByName(parCountryLocName);
        // Returns null only when no details object comes back; a present object must carry
        // countrygeonameid or getString throws.
        return countryDet != null ? countryDet.getString("countrygeonameid") : null;
    }

    public static List<String> getGeoIdsByRole(String parCountryLocName, Integer reqGeoRole) throws Exception {
        if (canuseRedis()) {
            // The role-specific hash is keyed by trimmed, lowercased name, and its value holds the
            // ids joined by "$$$$".
            String countryGeoIds = RedisAPI.hget(RedisConstants.GEODATADUMP, GEOROLEVSJEDISMAPNAME.get(reqGeoRole), parCountryLocName.trim().toLowerCase());
            if (countryGeoIds != null && !countryGeoIds.trim().isEmpty()) {
                String[] geoDets = org.apache.commons.lang3.StringUtils.split(countryGeoIds, "$$$$");
                return Arrays.asList(geoDets);
            }
            // Returns null when the name is absent or its value is blank; Arrays.asList above
            // gives a fixed-size list, so callers cannot add or remove ids.
            return null;
        } else {
            List countryGeoIds = new ArrayList();
            List countriesList = new ArrayList();
            // Here the name is lowercased but not trimmed, unlike the Redis path.
            countriesList.add(parCountryLocName.toLowerCase());
            String query = SQLQueryAPI.getSQLString("georedisDumpMget", new Object[][]{{"TABLENAME", "zrgeoredisdump"}, {"GEOKEYS", countriesList}});
            List<String> countriesDet = SQLQueryAPI.getAsList(query, 2, new RptSQLAdapter(ZDBSecurityConstants.CURRENT_GEODBUSER));
            for (String countryDet : countriesDet) {
                String[] geoDets = org.apache.commons.lang3.StringUtils.split(countryDet, "$$$$");
                for (String val : geoDets) {
                    if (val != null) {
                        // Splits at the last "_", so an id that contains underscores stays whole:
                        // "ab_12_3" gives geo id "ab_12" and role 3.
                        int idx = val.lastIndexOf("_");
                        String geoid = val.substring(0, idx);
                        Integer geoRole = Integer.parseInt(val.substring(idx + 1, val.length()));
                        if (geoRole == reqGeoRole) {
                            countryGeoIds.add(geoid);
                        }
                    }
                }
            }
            // Returns an empty list, not null, when nothing matches.
            return countryGeoIds;
        }
    }

    public static void updateUnknownDataInRedis(Set unknownLoc, Set validLocs, Integer baseGeoRole) throws Exception {
        // Only the exact value "false" turns recording off; the default is "true".
        if ("false".equals(ZDBGlobalSettings.get("map.pushunknowndata.redis", "true"))) {
            return;
        }
        // Without Redis nothing is recorded.
        if (canuseRedis()) {
            if (unknownLoc != null && unknownLoc.size() > 0) {
                // Adding comes before removing, so a location present in both sets ends up absent
                // from the unknown set.
                RedisAPI.sadd(RedisConstants.GEODATADUMP, JEDIS_UNKNOWN_LOCMAP.get(baseGeoRole), unknownLoc);
            }
            if (validLocs != null && validLocs.size() > 0) {
                RedisAPI.srem(RedisConstants.GEODATADUMP, JEDIS_UNKNOWN_LOCMAP.get(baseGeoRole), validLocs);
            }
        }
    }

    public static List<String> getCountryNamesByGeoIds_Mysql(Set<String> geoIds) throws Exception {
        if (!geoIds.isEmpty()) {
            String queryName = SQLQueryAPI.getSQLString("getcountryDetByGeoids", new Object[][]{{"COUNTRYIDS", geoIds}});
            return SQLQueryAPI.getAsList(queryName, 1, new RptSQLAdapter(ZDBSecurityConstants.CURRENT_GEODBUSER));
        }
        return new ArrayList<>();
    }

    public static Set<String> getCountryNamesByGeoId(Set<String> geoIds) throws Exception {
        if (canuseRedis()) {
            Set<String> countriesList = new HashSet<>();
            List<String> rslt = RedisAPI.hmget(RedisConstants.GEODATADUMP, "REDISCOUNTRYGEOIDDETMAP", geoIds.toArray(new String[0]));
            if (rslt == null) {
                return countriesList;
            }
            for (String countryDet : rslt) {
                if (countryDet == null || countryDet.isEmpty()) {
                    continue;
                }
                countriesList.add(new JSONObject(countryDet).getString("countryname"));
            }
            return countriesList;
        }
        return new HashSet<>(getCountryNamesByGeoIds_Mysql(geoIds));
    }

    public static List getInvalidLocDetByVariant(ZDBRequest req) throws Exception {
        // Delegates with the Long form, which getAllCountryDet needs for its comparisons.
        return getInvalidLocDetByVariant(req, Boolean.FALSE);
    }

    static List getInvalidLocDetByVariant(ZDBRequest req, Boolean asString) throws Exception {
        String variant = ZRMapUtil.getVariantByLocale(req);
        List invalidLocsByVariant = new ArrayList();
        if (canuseRedis()) {
            String invalidLocs = RedisAPI.hget(RedisConstants.GEODATADUMP, "REDISINVALID_LOC_VARIANT", variant);
            if (invalidLocs != null) {
                JSONArray array = new JSONArray(invalidLocs);
                for (int i = 0; i < array.length(); i++) {
                    // In Long form "123" becomes 123L; a non-numeric entry would throw
                    // NumberFormatException.
                    invalidLocsByVariant.add(asString ? array.getString(i) : Long.valueOf(array.getString(i)));
                }
            }
        } else {
            String queryName = SQLQueryAPI.getSQLString("ZRGeoInvalidLocByVariant", new Object[][]{});
            // The MySQL query loads invalid ids for every variant as a multimap, with column 1 as
            // the key and column 2 as the values, and only this variant's list is kept; a missing
            // variant leaves the empty list.
            Map<String, List> rslt = (Map<String, List>) (Map) SQLQueryAPI.getAsMultiMapEntrySet(queryName, 1, 2, asString, new RptSQLAdapter(ZDBSecurityConstants.CURRENT_GEODBUSER));
            invalidLocsByVariant = rslt.containsKey(variant) ? rslt.get(variant) : invalidLocsByVariant;
        }

        return invalidLocsByVariant;
    }
}
