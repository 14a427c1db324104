/*
 * Keeps the lookups from domain name, admin zuid and zaid to a domain id (dmid) in Redis hashes,
 * with a local HashMap cache per hash on each server. The reports domain's properties come from
 * zadomain.properties under the server directory; custom and plugin domains come from SQL queries.
 * Lookups read through getValueFromMainMap, which fills the local cache from Redis;
 * checkDomainMapInitializedInRedis first rebuilds any missing Redis hash under a Redis lock. When
 * a kind of domain changes, update_DM_app_cache_version records a new version in Redis, and
 * checkAndInvalidateAppCache clears a server's local caches when its recorded version differs.
 */
package com.adventnet.zoho.db.domainmap;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domain.CustomDomainErrorCodes;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.bi.serverframework.redis.sync.RedisLockTask;
import com.zoho.bi.serverframework.redis.sync.RedisSyncUtil;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ZADomainMapUtil {

    /**
     * Built on the first getDefaultInstance call and reset to null by checkAndInvalidateAppCache
     * for kind 0, so the next call builds a fresh instance.
     */
    private static ReportsDomainMap defaultInstance = null;
    /**
     * Lock names passed to RedisSyncUtil.threadLevelLock, one per kind of domain, so rebuilds of
     * one kind don't run at the same time under the same lock name.
     */
    private static String custom_dm_init_lockname = "custom_init_lockname";
    private static String plugin_dm_init_lockname = "plugin_init_lockname";
    private static String reports_dm_init_lockname = "reports_init_lockname";
    /**
     * Redis hash keys in DomainMapRedisHolder.NAMESPACE; each hash maps a domain name, admin zuid
     * or zaid to a dmid.
     */
    private static String custom_dm_map_name = "custom_dm_map_name";
    private static String custom_dm_map_zuid = "custom_dm_map_zuid";
    private static String custom_dm_map_zaid = "custom_dm_map_zaid";
    private static String plugin_dm_map_name = "plugin_dm_map_name";
    private static String plugin_dm_map_zuid = "plugin_dm_map_zuid";
    private static String plugin_dm_map_zaid = "plugin_dm_map_zaid";
    static String reports_dm_map = "reports_dm_map";
    /**
     * Redis hash whose fields are the kind numbers and whose values are the version last written
     * by update_DM_app_cache_version.
     */
    private static String dm_app_cache_version = "dm_app_cache_version";
    /** The version of each kind of domain (0 reports, 1 custom, 2 plugin) that this server's caches hold. */
    private static final Map<Integer, String> local_cache_versions = new java.util.concurrent.ConcurrentHashMap<Integer, String>();
    private static String separator = File.separator;
    private static Logger logger = Logger.getLogger(ZADomainMapUtil.class.getName());

    /**
     * Local copies of the six Redis hashes. getValueFromMainMap fills them and
     * checkAndInvalidateAppCache clears them, both while holding the map's own monitor.
     */
    private static HashMap<String, String> cdm_name_vs_dmid = new HashMap<String, String>();
    private static HashMap<String, String> cdm_zuid_vs_dmid = new HashMap<String, String>();
    private static HashMap<String, String> cdm_zaid_vs_dmid = new HashMap<String, String>();
    private static HashMap<String, String> pdm_name_vs_dmid = new HashMap<String, String>();
    private static HashMap<String, String> pdm_zuid_vs_dmid = new HashMap<String, String>();
    private static HashMap<String, String> pdm_zaid_vs_dmid = new HashMap<String, String>();

    /**
     * Lazy creation; the instance stays until checkAndInvalidateAppCache clears it for kind 0.
     */
    static ReportsDomainMap getDefaultInstance() {
        if (defaultInstance == null) {
            defaultInstance = new ReportsDomainMap();
        }
        return defaultInstance;
    }

    /**
     * Rebuilds the reports hash, then the custom hashes, then the plugin hashes. The last two also
     * drop each domain's held properties, because they are called with true.
     */
    public static void initializeAllDomainMap() throws Exception{
        initializeReportsDomainMap();
        initializeCustomDomainMap(true);
        initializePluginDomainMap(true);
    }

    public static void initializeReportsDomainMap() throws Exception {
        RedisLockTask lock = (callBackData) -> {
            // The old hash is deleted before the file is read, so a missing or unreadable file
            // leaves no reports hash in Redis and the exception goes to the caller.
            RedisAPI.del(DomainMapRedisHolder.NAMESPACE, reports_dm_map);
            HashMap<String, Object> hm = loadProperty(AppResources.getProperty("server.dir") + separator + "conf" + separator + "domain" + separator + "zadomain.properties");
            HashMap<String, String> hm_str = new HashMap<String, String>();
            for (String key : hm.keySet()) {
                hm_str.put(key, hm.get(key).toString());
            }
            // Property values are stored as strings because the hash is written with String
            // values.
            RedisAPI.hmset(DomainMapRedisHolder.NAMESPACE, reports_dm_map, hm_str);
            return true;
        };
        // The lambda runs under the reports lock; its true result is logged as an initialization.
        boolean status = RedisSyncUtil.threadLevelLock(DomainMapRedisHolder.NAMESPACE, lock, null, reports_dm_init_lockname);
        if (status) {
            logger.log(Level.INFO, "Reports domain map initialized..");
        } else {
            logger.log(Level.INFO, "Reports domain map initialization skipped");
        }
    }

    public static void initializeCustomDomainMap(boolean withProps) throws Exception {
        HashMap<String, String> dm_name = new HashMap<String, String>();
        HashMap<String, String> dm_zuid = new HashMap<String, String>();
        HashMap<String, String> dm_zaid = new HashMap<String, String>();
        // The query runs before the hashes are deleted, so a failing query leaves the previous
        // custom hashes in place.
        String sql = SQLQueryAPI.getSQLString("GetCustomDomains");
        ArrayList<Object[]> originalList = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(ZDBSecurityAPI.SHAREINFONAMESPACEZSOID));
        RedisAPI.del(DomainMapRedisHolder.NAMESPACE, custom_dm_map_name);
        RedisAPI.del(DomainMapRedisHolder.NAMESPACE, custom_dm_map_zuid);
        RedisAPI.del(DomainMapRedisHolder.NAMESPACE, custom_dm_map_zaid);
        // A hash with no fields doesn't exist in Redis, so an empty "" to "" entry is stored
        // instead. That keeps the hash key present, and the exists check in
        // checkDomainMapInitializedInRedis then treats it as built instead of rebuilding it on
        // every lookup.
        if (originalList.isEmpty()) {
            RedisAPI.hset(DomainMapRedisHolder.NAMESPACE, custom_dm_map_name, "", "");
            RedisAPI.hset(DomainMapRedisHolder.NAMESPACE, custom_dm_map_zuid, "", "");
            RedisAPI.hset(DomainMapRedisHolder.NAMESPACE, custom_dm_map_zaid, "", "");
            return;
        }

        // Rows with a reserved name come back as null and are skipped. Duplicates overwrite: if
        // two rows share the name "a" with dmids 7 and 9, the row read later decides the entry.
        // The id and admin zuid must be non-null, because toString is called on them.
        for (int i = 0; i < originalList.size(); i++) {
            Object[] arr = originalList.get(i);
            HashMap<String, Object> basic_dm_map = constructCustomDomainBasicProps(arr);
            if (basic_dm_map != null) {
                String dmid = basic_dm_map.get("DMID").toString();
                dm_name.put(basic_dm_map.get("DMNAME").toString(), dmid);
                dm_zuid.put(basic_dm_map.get("ADMIN_ZUID").toString(), dmid);
                Object zaid = basic_dm_map.get("ZAID");
                if (zaid != null) {
                    dm_zaid.put(basic_dm_map.get("ZAID").toString(), dmid);
                }
                // With withProps set, each domain's properties held by its holder are deleted
                // along with the rebuild.
                if (withProps) {
                    ZADomainMap dm = new com.adventnet.zoho.db.domainmap.CustomDomainMap(dmid);
                    dm.holder.deleteAllProps();
                }
            }
        }
        // The three hashes are written only after every row has been read, so all of them are
        // deleted while the rows are processed.
        RedisAPI.hmset(DomainMapRedisHolder.NAMESPACE, custom_dm_map_name, dm_name);
        RedisAPI.hmset(DomainMapRedisHolder.NAMESPACE, custom_dm_map_zuid, dm_zuid);
        RedisAPI.hmset(DomainMapRedisHolder.NAMESPACE, custom_dm_map_zaid, dm_zaid);
    }

    /**
     * Adds only the zaid entry of a custom domain. Local caches on other servers learn it through
     * the lookup path for a key they don't hold.
     */
    static void addDomainInRedis(Long dmid, String zaid) {
        RedisAPI.hset(DomainMapRedisHolder.NAMESPACE, custom_dm_map_zaid, zaid, String.valueOf(dmid));
    }

    /**
     * Adds the name and admin zuid entries of a custom domain; the zaid entry is added separately
     * by addDomainInRedis.
     */
    public static void addDomaininRedis(Long dmid, String domainName, Long adminZuid) {
        RedisAPI.hset(DomainMapRedisHolder.NAMESPACE, custom_dm_map_name, domainName, String.valueOf(dmid));
        RedisAPI.hset(DomainMapRedisHolder.NAMESPACE, custom_dm_map_zuid, String.valueOf(adminZuid), String.valueOf(dmid));
    }

    /**
     * Reads one query row by position: 0 is the id, 1 the name, 2 the type, 4 the admin zuid, 5
     * the status, 6 the API key, 8 the zaid and 9 the secret key. IS_TRAIL_DOMAIN is true when
     * column 10 is non-null. The casts throw ClassCastException if a column holds another type.
     */
    private static HashMap<String, Object> constructCustomDomainBasicProps(Object[] props) throws Exception {
        String dmName = (String) props[1];
        HashMap<String, Object> map = new HashMap<String, Object>();
        String zaId = (String) props[8];
        // An empty zaid becomes null, so the caller leaves the domain out of the zaid hash.
        if(("").equals(zaId)){
            zaId=null;
        } 
        // Reserved names are logged as a ZDBException at INFO and yield null, which makes the
        // caller skip the row.
        if (ZADomainAPI.isReservedDomain(dmName)) {
            Logger.getLogger(ZADomainMapUtil.class.getName()).log(Level.INFO, null, new ZDBException(CustomDomainErrorCodes.RESERVED_DM_REQ_NOT_ALLOWED, null, null));
            return null;
        }
        map.put("DMID", props[0]);
        map.put("DMNAME", dmName);
        map.put("DMTYPE", (Integer) props[2]);
        map.put("ADMIN_ZUID", (Long) props[4]);
        map.put("STATUS", props[5]);
        map.put("API_KEY", props[6]);
        map.put("ZAID", zaId);
        map.put("ACPSECRETKEY", props[9]);
        map.put("IS_TRAIL_DOMAIN", props[10] != null);
        return map;
    }

    /**
     * Rebuilds the plugin hashes the same way as the custom ones, except that the hashes are
     * deleted before the query runs. A failing query therefore leaves no plugin hashes, and the
     * next checkDomainMapInitializedInRedis call rebuilds them.
     */
    public static void initializePluginDomainMap(boolean withProps) throws Exception {
        RedisAPI.del(DomainMapRedisHolder.NAMESPACE, plugin_dm_map_name);
        RedisAPI.del(DomainMapRedisHolder.NAMESPACE, plugin_dm_map_zuid);
        RedisAPI.del(DomainMapRedisHolder.NAMESPACE, plugin_dm_map_zaid);
        String sql = SQLQueryAPI.getSQLString("GetPluginDomains");
        ArrayList<Object[]> originalList = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(ZDBSecurityAPI.SHAREINFONAMESPACEZSOID));
        if (originalList.isEmpty()) {
            RedisAPI.hset(DomainMapRedisHolder.NAMESPACE, plugin_dm_map_name, "", "");
            RedisAPI.hset(DomainMapRedisHolder.NAMESPACE, plugin_dm_map_zuid, "", "");
            RedisAPI.hset(DomainMapRedisHolder.NAMESPACE, plugin_dm_map_zaid, "", "");
            return;
        }
        HashMap<String, String> dm_name = new HashMap<String, String>();
        HashMap<String, String> dm_zuid = new HashMap<String, String>();
        HashMap<String, String> dm_zaid = new HashMap<String, String>();
        for (int i = 0; i < originalList.size(); i++) {
            Object[] arr = originalList.get(i);
            HashMap<String, Object> basic_dm_map = constructPluginDomainBasicProps(arr);
            if (basic_dm_map != null) {
                String dmid = basic_dm_map.get("DMID").toString();
                dm_name.put(basic_dm_map.get("DMNAME").toString(), dmid);
                dm_zuid.put(basic_dm_map.get("ADMIN_ZUID").toString(), dmid);
                Object zaid = basic_dm_map.get("ZAID");
                if (zaid != null) {
                    dm_zaid.put(basic_dm_map.get("ZAID").toString(), dmid);
                }
                if (withProps) {
                    ZADomainMap dm = new com.adventnet.zoho.db.domainmap.PluginDomainMap(dmid);
                    dm.holder.deleteAllProps();
                }
            }
        }
        RedisAPI.hmset(DomainMapRedisHolder.NAMESPACE, plugin_dm_map_name, dm_name);
        RedisAPI.hmset(DomainMapRedisHolder.NAMESPACE, plugin_dm_map_zuid, dm_zuid);
        RedisAPI.hmset(DomainMapRedisHolder.NAMESPACE, plugin_dm_map_zaid, dm_zaid);
    }

    /**
     * Same column positions as the custom row, except that column 6 is stored under both INSTANCE
     * and TRUSTEDDOMAIN_LIST. The caller reads only DMID, DMNAME, ADMIN_ZUID and ZAID.
     */
    private static HashMap<String, Object> constructPluginDomainBasicProps(Object[] props) throws Exception {
        String dmName = (String) props[1];
        HashMap<String, Object> map = new HashMap<String, Object>();
        String zaId = (String) props[8];
        if (("").equals(zaId)) {
            zaId = null;
        }
        if (ZADomainAPI.isReservedDomain(dmName)) {
            Logger.getLogger(ZADomainMapUtil.class.getName()).log(Level.INFO, null, new ZDBException(CustomDomainErrorCodes.RESERVED_DM_REQ_NOT_ALLOWED, null, null));
            return null;
        }

        map.put("DMID", props[0]);
        map.put("DMNAME", dmName);
        map.put("DMTYPE", (Integer) props[2]);
        map.put("ADMIN_ZUID", (Long) props[4]);
        map.put("STATUS", props[5]);
        map.put("INSTANCE", props[6]);
        map.put("ZAID", zaId);
        map.put("TRUSTEDDOMAIN_LIST", props[6]);
        map.put("ACPSECRETKEY", props[9]);
        return map;
    }

    /**
     * Reads the properties file again on every call and scans its keys for an exact match. It
     * returns null when the property is missing or has a null value.
     */
    static String getReportsDomainPropValueFromFile(String propName) throws Exception {
        HashMap<String, Object> hm = loadProperty(AppResources.getProperty("server.dir") + separator + "conf" + separator + "domain" + separator + "zadomain.properties");
        for (String key : hm.keySet()) {
            if (key != null && key.equals(propName)) {
                if (hm.get(key) != null) {
                    return hm.get(key).toString();
                }
            }
        }
        return null;
    }

    /**
     * Copies every entry of the loaded Properties into a new HashMap. A missing file throws
     * FileNotFoundException to the caller, while a failure to close the stream is only logged.
     */
    private static HashMap<String, Object> loadProperty(String filePath) throws Exception {
        HashMap propsMap = new HashMap();
        Properties props = new Properties();
        InputStream is = null;
        try {
            is = new FileInputStream(filePath);
            props.load(is);
            propsMap.putAll(props);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Stack Trace : ", ex);
                }
            }
        }
        return propsMap;
    }

    /**
     * Builds the key used for a domain's extra properties, for example "dmprop_42" for dmid 42.
     */
    static String getAdvanceMapKey(String dmid) {
        return "dmprop_" + dmid;
    }

    /**
     * Asks Redis directly, custom zuid hash first and then plugin, without the local caches. The
     * zuid must be non-null.
     */
    static boolean isDMAdmin(Long zuid) {
        String dmid = RedisAPI.hget(DomainMapRedisHolder.NAMESPACE, custom_dm_map_zuid, zuid.toString());
        if (dmid == null) {
            dmid = RedisAPI.hget(DomainMapRedisHolder.NAMESPACE, plugin_dm_map_zuid, zuid.toString());
        }
        return dmid != null;
    }

    /**
     * Checks only the custom zuid hash, and reports true only when that domain's isDomainAvailable
     * is true; req is not read.
     */
    static boolean isClientPortalAdmin(Long zuId, ZDBRequest req) throws Exception {
        String dmid = RedisAPI.hget(DomainMapRedisHolder.NAMESPACE, custom_dm_map_zuid, zuId.toString());
        if (dmid == null) {
            return false;
        }
        ZADomainMap dm = new CustomDomainMap(dmid);
        return dm.isDomainAvailable();
    }

    /**
     * Returns the dmid stored under propName in the given Redis hash, using the local map as a
     * cache.
     */
    private static String getValueFromMainMap(String propName, String redis_map_key, Map<String, String> app_cache_map_name) {
        String dmid = null;
        // Holding the map's monitor keeps this fill from interleaving with a clear in
        // checkAndInvalidateAppCache or with another fill.
        synchronized (app_cache_map_name) {
        // The first lookup after startup or after a clear copies the whole Redis hash in one
        // hgetAll.
        if (app_cache_map_name.isEmpty()) {
            Map<String, String> t = RedisAPI.hgetAll(DomainMapRedisHolder.NAMESPACE, redis_map_key);
            if (t != null) {
                app_cache_map_name.putAll(t);
            }
        }
        dmid = app_cache_map_name.get(propName);
        // On a miss the value is fetched singly from Redis and stored even when it is null. A
        // later get then returns null again and asks Redis again, so absent keys are never cached
        // as absent, and entries added since the bulk load are still found.
        if (dmid == null) {
            dmid = RedisAPI.hget(DomainMapRedisHolder.NAMESPACE, redis_map_key, propName);
            app_cache_map_name.put(propName, dmid);
        }
        }
        return dmid;
    }

    /**
     * Custom domains are checked before plugin ones, so a zuid present in both resolves to the
     * custom domain. A null zuid returns null without touching Redis.
     */
    static ZADomainMap getDomainMapForZuid(Object zuid) {
        if(zuid == null) return null;
        checkDomainMapInitializedInRedis();
        String dmid = getValueFromMainMap(zuid.toString(), custom_dm_map_zuid, cdm_zuid_vs_dmid);
        if (dmid != null) {
            return new CustomDomainMap(dmid);
        }
        if (dmid == null) {
            dmid = getValueFromMainMap(zuid.toString(), plugin_dm_map_zuid, pdm_zuid_vs_dmid);
        }
        if (dmid != null) {
            return new PluginDomainMap(dmid);
        }
        return null;
    }

    /**
     * Same order as the zuid lookup, over the zaid hashes; a domain stored without a zaid is never
     * found here.
     */
    static ZADomainMap getDomainMapForZaid(Object zaId) {
        if(zaId == null) return null;
        checkDomainMapInitializedInRedis();
        String dmid = getValueFromMainMap(zaId.toString(), custom_dm_map_zaid, cdm_zaid_vs_dmid);
        if (dmid != null) {
            return new CustomDomainMap(dmid);
        }
        if (dmid == null) {
            dmid = getValueFromMainMap(zaId.toString(), plugin_dm_map_zaid, pdm_zaid_vs_dmid);
        }
        if (dmid != null) {
            return new PluginDomainMap(dmid);
        }
        return null;
    }

    /**
     * Uses the name variant of the initialization check, which skips the default domain name.
     */
    static ZADomainMap getDomainMapForDomainName(Object domainName) {
        if(domainName == null) return null;
        checkDomainMapInitializedInRedis(domainName.toString());
        String dmid = getValueFromMainMap(domainName.toString(), custom_dm_map_name, cdm_name_vs_dmid);
        if (dmid != null) {
            return new CustomDomainMap(dmid);
        }
        // Plugin domains are looked up only when the name ends with the configured plugin cname.
        // With the default setting, "acme.plugin-vendor.example" is checked in the plugin hash,
        // while "reports.acme.com" returns null after the custom miss.
        if (dmid == null && domainName.toString().endsWith(ZDBGlobalSettings.get("snow.client.portal.plugin.cname", "plugin-vendor.example"))) {//No I18N
            dmid = getValueFromMainMap(domainName.toString(), plugin_dm_map_name, pdm_name_vs_dmid);
        }
        if (dmid != null) {
            return new PluginDomainMap(dmid);
        }
        return null;
    }

    /**
     * Scans every value of the custom and then the plugin zuid hash straight from Redis, comparing
     * without case, so the cost grows with the number of domains.
     */
    static ZADomainMap getDomainMapForDmid(Object dmid) {
        if(dmid == null) return null;
        checkDomainMapInitializedInRedis();
        String dmId = dmid.toString();
        // Only the zuid hash is searched. A domain whose admin zuid was overwritten in that hash
        // by a later row with the same zuid is not found by its dmid.
        Map<String, String> hm = RedisAPI.hgetAll(DomainMapRedisHolder.NAMESPACE, custom_dm_map_zuid);
        if (hm != null) {
            for (String s : hm.values()) {
                if (s.equalsIgnoreCase(dmId)) {
                    return new CustomDomainMap(dmId);
                }
            }
        }
        hm = RedisAPI.hgetAll(DomainMapRedisHolder.NAMESPACE, plugin_dm_map_zuid);
        if (hm != null) {
            for (String s : hm.values()) {
                if (s.equalsIgnoreCase(dmId)) {
                    return new PluginDomainMap(dmId);
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds the custom and plugin hashes when they are missing from Redis, each under its own
     * lock. Exceptions are logged and swallowed, so the lookup that called it still runs against
     * whatever Redis holds.
     */
    private static void checkDomainMapInitializedInRedis() {
        // On-premise builds never rebuild here.
        if(ZDBUtil.IS_ONPREMISE_BUILD){
            return;
        }
        try {
            RedisLockTask lock = (callBackData) -> {
                // The custom rebuild runs only when the local name cache is empty and the Redis
                // hash is absent; a server that has already cached names skips it.
                if (cdm_name_vs_dmid.isEmpty() && !RedisAPI.exists(DomainMapRedisHolder.NAMESPACE, custom_dm_map_name)) {
                    initializeCustomDomainMap(true);
                    return true;
                }
                return false;
            };
            boolean status = RedisSyncUtil.threadLevelLock(DomainMapRedisHolder.NAMESPACE, lock, null, custom_dm_init_lockname);
            if (status) {
                logger.log(Level.INFO, "CustomDomainmap initialized..");
            } else {
                logger.log(Level.INFO, "CustomDomainmap initialization skipped");
            }
            lock = (callBackData) -> {
                // Unlike the custom check, the plugin rebuild depends only on the Redis hash being
                // absent.
                if (!RedisAPI.exists(DomainMapRedisHolder.NAMESPACE, plugin_dm_map_name)) {
                    initializePluginDomainMap(true);
                    return true;
                }
                return false;
            };
            status = RedisSyncUtil.threadLevelLock(DomainMapRedisHolder.NAMESPACE, lock, null, plugin_dm_init_lockname);
            if (status) {
                logger.log(Level.INFO, "PluginDomainMap initialized..");
            } else {
                logger.log(Level.INFO, "PluginDomainMap initialization skipped");
            }
        } catch (Exception ex) {
            Logger.getLogger(ZADomainMapUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Name-based variant: it also returns at once for a null name or the default domain name, so
     * requests for the default domain take no locks.
     */
    private static void checkDomainMapInitializedInRedis(String domainName) {
        if(ZDBUtil.IS_ONPREMISE_BUILD
                || domainName == null
                || domainName.equalsIgnoreCase(ZDBSecurityAPI.getDefaultDomainName(null))){
            return;
        }
        try {
            boolean status = false;
            // The custom lock is taken only while the local name cache is empty.
            if (cdm_name_vs_dmid.isEmpty()) {
                RedisLockTask lock = (callBackData) -> {
                    if (!RedisAPI.exists(DomainMapRedisHolder.NAMESPACE, custom_dm_map_name)) {
                        initializeCustomDomainMap(true);
                        return true;
                    }
                    return false;
                };
                status = RedisSyncUtil.threadLevelLock(DomainMapRedisHolder.NAMESPACE, lock, null, custom_dm_init_lockname);
            }
            if (status) {
                logger.log(Level.INFO, "CustomDomainmap initialized..");
            } else {
                logger.log(Level.INFO, "CustomDomainmap initialization skipped");
            }
            // The plugin hashes are checked only for names under the plugin cname, matching the
            // plugin lookup in getDomainMapForDomainName.
            if (domainName.endsWith(ZDBGlobalSettings.get("snow.client.portal.plugin.cname", "plugin-vendor.example"))) {//No I18N
                RedisLockTask lock = (callBackData) -> {
                    if (!RedisAPI.exists(DomainMapRedisHolder.NAMESPACE, plugin_dm_map_name)) {
                        initializePluginDomainMap(true);
                        return true;
                    }
                    return false;
                };
                status = RedisSyncUtil.threadLevelLock(DomainMapRedisHolder.NAMESPACE, lock, null, plugin_dm_init_lockname);
            }
            if (status) {
                logger.log(Level.INFO, "PluginDomainMap initialized..");
            } else {
                logger.log(Level.INFO, "PluginDomainMap initialization skipped");
            }
        } catch (Exception ex) {
            Logger.getLogger(ZADomainMapUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns the field names of the custom name hash, or an empty set when Redis gives null.
     * While no custom domains exist, the set holds the "" placeholder.
     */
    static Set<String> getAllCustomDomainNames() {
        Set s = RedisAPI.hkeys(DomainMapRedisHolder.NAMESPACE, custom_dm_map_name);
        if (s != null) {
            return s;
        }
        return new HashSet<String>();
    }

    /**
     * Marks the domains of a kind (0 reports, 1 custom, 2 plugin) as changed, so that every
     * server drops what it holds of them at its next check.
     */
    public static void update_DM_app_cache_version(int dmKind) {
        // The version is the current time in milliseconds. Any new value differs from what servers
        // recorded earlier, so each server clears its caches at its next check.
        RedisAPI.hset(DomainMapRedisHolder.NAMESPACE, dm_app_cache_version, String.valueOf(dmKind), String.valueOf(System.currentTimeMillis()));
    }

    /** Drops this server's caches of a kind of domains when they changed since it filled them. */
    public static void checkAndInvalidateAppCache(int dmKind) {
        // Nothing is cleared when Redis has no version for the kind or when it equals the one this
        // server recorded. For example, Redis holding 5000 while this server recorded 4000 clears
        // the caches and records 5000. A server that has recorded nothing clears on its first
        // check.
        String version = RedisAPI.hget(DomainMapRedisHolder.NAMESPACE, dm_app_cache_version, String.valueOf(dmKind));
        if (version == null || version.equals(local_cache_versions.get(dmKind))) {
            return;
        }
        // Kind 0 only drops the default instance; the Redis reports hash is left as it is.
        if (dmKind == 0) {
            defaultInstance = null;
        } else if (dmKind == 1) {
            synchronized (cdm_name_vs_dmid) { cdm_name_vs_dmid.clear(); }
            synchronized (cdm_zuid_vs_dmid) { cdm_zuid_vs_dmid.clear(); }
            synchronized (cdm_zaid_vs_dmid) { cdm_zaid_vs_dmid.clear(); }
        } else {
            synchronized (pdm_name_vs_dmid) { pdm_name_vs_dmid.clear(); }
            synchronized (pdm_zuid_vs_dmid) { pdm_zuid_vs_dmid.clear(); }
            synchronized (pdm_zaid_vs_dmid) { pdm_zaid_vs_dmid.clear(); }
        }
        // The version is recorded after the clear, so a failure during the clear leaves the old
        // version and the next check clears again.
        local_cache_versions.put(dmKind, version);
    }

    /**
     * Returns the custom name-to-dmid entries read from Redis, not from the local cache.
     */
    public static HashMap<String, String> getAllDomainList() {
        RedisAPI.hkeys(DomainMapRedisHolder.NAMESPACE, custom_dm_map_name);
        return (HashMap<String, String>) RedisAPI.hgetAll(DomainMapRedisHolder.NAMESPACE, custom_dm_map_name);
    }
    public static JSONObject getDomainDetails(int option,String value){
        return null;
    }
}
