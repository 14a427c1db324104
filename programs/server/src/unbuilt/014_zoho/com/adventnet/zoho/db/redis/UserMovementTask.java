/*
 * Moves databases queued in a Redis sorted set onto a columnar engine (Vectorwise, CStore or
 * CStore for corp users) as a scheduled task, then mails a report. executeTask can first rank live
 * controllers and write the best two per engine into Redis sets through updateControllers.
 * populateControllersAndMaxLimits then loads those pairs, or property values, and the per-engine
 * limits into static fields, and it must run before any AdvancedEngine is built because that class
 * reads them. For each queued database, checkAndMoveDB picks an engine type and a controller pair,
 * checks node load, share filter criteria and ANSI compliance, moves the database and records a
 * status map. Failed databases go to a Redis skip set that keeps them out of runs until the first
 * day of a month.
 */
package com.adventnet.zoho.db.redis;

import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.sas.ZDBSecurityProvider;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.integ.RptSQLAdapter;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;

public class UserMovementTask extends ZRTask implements RedisConstants {
    public static final Logger LOGGER = Logger.getLogger(UserMovementTask.class.getName());
    /**
     * Configuration property names. Each controller property holds a comma-separated pair
     * "default,fallback" parsed by getControllersFromProp, and each max-limit property holds a
     * pair "maxDBCount,maxDiskUsage" parsed by getMaxLimits.
     */
    private static final String VW_CONTROLLERS = "zdb.user.movement.vw.controllers";
    private static final String CSTORE_CONTROLLERS = "zdb.user.movement.cstore.controllers";
    private static final String RESERVED_CONTROLLERS = "zdb.user.movement.reserved.controllers";
    private static final String ZOHO_CORP_CONTROLLERS = "zdb.user.movement.zoho.controllers";
    private static final String VW_MAX_LIMITS = "zdb.user.movement.vw.max.limits";
    private static final String CSTORE_MAX_LIMITS = "zdb.user.movement.cstore.max.limits";
    private static final String ZOHO_CORP_MAX_LIMITS = "zdb.user.movement.zoho.max.limits";
    /**
     * Maps engine type (1 Vectorwise, 2 CStore, 3 CStore for corp users) to its {default,
     * fallback} controller ids. An entry may be null when neither Redis nor properties supplied a
     * pair. AdvancedEngine.setControllers reads it, so it must be populated before any move.
     */
    private static Map<Integer,int[]> controllerIds=null;
    /**
     * Maps an engine name from COLDB_TYPES to {max DB count, max disk usage}.
     * AdvancedEngine.setMaxLimits needs an entry for each of the three names.
     */
    private static HashMap<String, int[]> maxLimits = null;
    /**
     * Row count above which a database with no configured type is sent to Vectorwise. It is
     * re-read from configuration on each populate.
     */
    private static long vwMinLimit;


    //HASHMAP KEYS FOR DB MOVEMENT LOGS
    private static final String STATUS = "STATUS";
    /**
     * Keys of the per-database result map. initializeHashMap seeds the first few with empty
     * strings, so the mail and HTML builders see "" rather than null.
     */
    private static final String PRE_ANALYSIS = "PRE_ANALYSIS";
    private static final String ANSI_ANALYSIS = "ANSI_ANALYSIS";
    private static final String DB_TYPE = "DB_TYPE";
    private static final String NODE_CHECK = "NODE_CHECK";
    private static final String DEFAULT_CONTROLLER = "DEFAULT_CONTROLLER";
    private static final String FALLBACK_CONTROLLER = "FALLBACK_CONTROLLER";
    /**
     * Indexed by dbType - 1, so Vectorwise is type 1 and CStore(CORP) is type 3. These strings are
     * also the Redis set prefixes and the keys of maxLimits.
     */
    private static final String[] COLDB_TYPES = {"Vectorwise", "CStore", "CStore(CORP)"};

    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        long startTime = System.currentTimeMillis();
        // Converts hours from the global setting to milliseconds; the default 2 gives 7,200,000
        // ms. The long literal makes the product long, so a large hour count cannot overflow int.
        long maxScheduleTime = Integer.parseInt(ZDBGlobalSettings.get("zdb.user.movement.schedule.duration", "2")) * (60 * 60 * 1000L);
        boolean timeout = false;
        HashMap<String, Object> scheduleStatus = new HashMap<>();
        boolean autoSelect = Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration(
                "zdb.user.movement.auto.select.controllers", "true"));
        // With auto-selection on, the Redis pairs are refreshed first so that populate below reads
        // current rankings. With it off, populate uses properties only, because getValueFromProp
        // becomes true.
        if(autoSelect) {
            updateControllers();
        }
        populateControllersAndMaxLimits(autoSelect,null);
        vwMinLimit = Long.parseLong(ZDBGeneralUtil.getPropFromConfiguration("user.movement.vw.limit", "10000000"));
        try {
            Set<String> dbList = getDBListForMovement();
            Set<String> processed = new HashSet<>();
            ArrayList<HashMap<String, String>> infoArray = new ArrayList<>();
            for (String dbId : dbList) {
                // Errors during a move are caught inside checkAndMoveDB, which returns a status
                // map, so one failing move does not stop the loop.
                HashMap<String, String> info = checkAndMoveDB(Long.valueOf(Long.parseLong(dbId)));//NOSONAR
                processed.add(dbId);
                infoArray.add(info);
                // The time check runs after a database is processed, so the database that crosses
                // the limit is still finished and dequeued. The remaining databases stay in the
                // sorted set for the next run.
                if (System.currentTimeMillis() - startTime > maxScheduleTime) {
                    timeout = true;
                    break;
                }
                // Dequeues in batches once more than 100 databases are processed, that is at 101.
                // If an exception ends the loop, only the current batch stays queued and is
                // retried next run.
                if (processed.size() > 100) {
                    RedisAPI.zrem(GENERAL, "ADVANCED_ENGINE_MOVEMENT", processed.toArray(new String[processed.size()]));
                    processed.clear();
                }
            }
            // Dequeues the last partial batch, including after a timeout break.
            if (processed.size() > 0) {
                RedisAPI.zrem(GENERAL, "ADVANCED_ENGINE_MOVEMENT", processed.toArray(new String[processed.size()]));
            }
            scheduleStatus.put("TIMEOUT", !timeout ? "Completed Successfully" : "Stopped due to timeout. Will be continued during the next cycle");
            scheduleStatus.put("INFOARRAY", infoArray);
            // sendMail also writes failed DB ids to the skip set, which excludes them from later
            // runs.
            sendMail(scheduleStatus);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "REDISUserMovementTask error : ", e);
            // Rethrown after logging. An error raised before sendMail means no report mail for
            // this run.
            throw e;
        }
    }

  /**Gets dbList for check from redis. Removes from skip set if date is
  * first day of month else remove the skip items from fetched list
  */
    private Set<String> getDBListForMovement() {
        // The range 0..-1 returns every queued member in score order.
        Set<String> dbList = RedisAPI.zrange(GENERAL, "ADVANCED_ENGINE_MOVEMENT", 0, -1);
        Set<String> skipList = RedisAPI.smembers(GENERAL, "ADVANCED_ENGINE_MOVEMENTSKIPLIST");
        // On a date string ending in -01, the skip set is emptied of its current members and every
        // queued database is retried. On other days, skipped databases are only filtered out of
        // this run's list and stay queued.
        if(RedisUtil.dateString.matches("\\d{4}-\\d{2}-01")){
            RedisAPI.srem(GENERAL, "ADVANCED_ENGINE_MOVEMENTSKIPLIST", skipList);
        }else{
            dbList.removeAll(skipList);
        }
        return dbList;
    }

    /**Method to update controllerIds for each db engine from redis or from properties, and the max limits.
     * @param autoSelect
     * @param getValueFromProp*/
    public static void populateControllersAndMaxLimits(boolean autoSelect, Boolean getValueFromProp) {
        // A null getValueFromProp means properties are used only when auto-selection is off.
        // executeTask passes null; getResultAsHTMLTable passes true, so properties back up an
        // incomplete Redis pair.
        getValueFromProp = (getValueFromProp!=null)?getValueFromProp:!autoSelect;
        Map<Integer,int[]> newControllerIds = new HashMap<>();
        HashMap<String, int[]> newMaxLimits = new HashMap<>();
        // Types 1 to 3 match the COLDB_TYPES indices plus one.
        for (Integer i : new Integer[]{1, 2, 3}) {
            newControllerIds.put(i, getControllerIds(i,autoSelect,getValueFromProp));
        }
        getMaxLimits(newMaxLimits);
        vwMinLimit = Long.parseLong(ZDBGeneralUtil.getPropFromConfiguration("user.movement.vw.limit", "10000000"));
        // The fields are replaced only after the new maps are complete, rather than being filled
        // in place.
        maxLimits = newMaxLimits;
        controllerIds = newControllerIds;
    }

    public static int[] getControllerIds(int queryDB){
        // Property-only lookup: Redis is skipped and the configured pair (default 1,2) is
        // returned.
        return getControllerIds(queryDB,false,true);
    }
    /**
     * Method to get controller id for each DB Engine
     *
     * @param queryDB VectorWise : 1 , CStore : 2 , CStore (Zoho Corp) : 3
     * @param autoSelect Uses Controllers from Redis if true
     * @param getValueFromProp Uses Controllers from properties if true(auto select false)
     * @return controller ids, index 0 is default and 1 is fallback controller
     */
    public static int[] getControllerIds(int queryDB,boolean autoSelect,boolean getValueFromProp) {
        int[] configuredControllers = null;
        // Redis is consulted first when auto-selecting. A null result (a set without exactly two
        // members) falls through to properties only if getValueFromProp allows it; otherwise null
        // is returned. A queryDB outside 1 to 3 yields null in every case.
        if(autoSelect){
            switch (queryDB) {
                case 1:
                    configuredControllers = getControllersFromRedis(COLDB_TYPES[0]);
                    break;
                case 2:
                    configuredControllers = getControllersFromRedis(COLDB_TYPES[1]);
                    break;
                case 3:
                    configuredControllers = getControllersFromRedis(COLDB_TYPES[2]);
                    break;
            }
        }
        if(configuredControllers == null && getValueFromProp) {
            switch (queryDB) {
                case 1:
                    configuredControllers = getControllersFromProp(VW_CONTROLLERS);
                    break;
                case 2:
                    configuredControllers = getControllersFromProp(CSTORE_CONTROLLERS);
                    break;
                case 3:
                    configuredControllers = getControllersFromProp(ZOHO_CORP_CONTROLLERS);
                    break;
            }
        }
        return configuredControllers;
    }

    /**Initializes HashMap with empty values
    * @param hm
    * @param dbId */
    private static void initializeHashMap(HashMap<String, String> hm, String dbId){
        // DBID and the four keys that every printed row reads start as "". A database that exits
        // early (disabled or already moved) therefore keeps STATUS "" and is counted as neither
        // moved nor failed.
        hm.put("DBID", dbId);
        hm.put(DB_TYPE, "");
        hm.put(STATUS, "");
        hm.put(PRE_ANALYSIS, "");
        hm.put(ANSI_ANALYSIS, "");
    }

    /**
     * Get controller ids from Redis Set
     *
     * @param key ----> Vectorwise , CStore , CStore(CORP)
     * @return null if wrong set value
     */
    private static int[] getControllersFromRedis(String key) {
        // The set name is the engine name plus _CONTROLLERS, e.g. CStore_CONTROLLERS, which is the
        // same key that updateControllersInRedis writes.
        Set<String> configuredControllers = RedisAPI.smembers(GENERAL, key.concat("_CONTROLLERS"));
       // Exactly two members are required. Any other count, including an empty set, returns null
       // so the caller can fall back.
       if (configuredControllers.size() == 2) {
            return configuredControllers.stream().mapToInt(Integer::parseInt).toArray();
        }
        return null;
    }

    private static int[] getControllersFromProp(String propName) {
        // A missing property defaults to "1,2", giving {1, 2}. Values are parsed without trimming,
        // so "1, 2" throws NumberFormatException on " 2".
        return Arrays.stream(ZDBGeneralUtil.getPropFromConfiguration(propName, "1,2").split(",")).mapToInt(Integer::parseInt).toArray();
    }

    /**
     * returns boolean value based on result
     *
     * @param zuId
     * @return
     */
    public static boolean isZohoCorpUser(long zuId) {
        // A failure in the email lookup or in the corp check is logged and treated as not a corp
        // user.
        try {
            String emailId = ZDBZIDUtil.getEmailIdFromZUID(zuId);
            return ZDBSecurityProvider.isZohoCorpUser(emailId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred while retrieving email of User", e);
        }
        return false;
    }

    /**
     * returns reults as an HTML TABLE
     *
     * @param dbId
     * @return HTML TABLE
     * @throws Exception
     */
    public static String getResultAsHTMLTable(Long dbId, Integer dbType, Integer defaultController, Integer fallbackController, boolean isCompliant) throws Exception {
        StringBuilder table = new StringBuilder();
        boolean autoSelect = Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration(
                "zdb.user.movement.auto.select.controllers", "true"));
        // Passing getValueFromProp true lets properties fill any engine whose Redis pair is
        // incomplete.
        populateControllersAndMaxLimits(autoSelect,true);
        // This performs the actual move, not a dry run. The returned map is then rendered with
        // only its non-empty values, in HashMap iteration order.
        HashMap<String, String> result = checkAndMoveDB(dbId, dbType, defaultController, fallbackController, isCompliant);
        for (Map.Entry<String,String> obj : result.entrySet()) {
            if (!obj.getValue().equals("")) {
                table.append("<b>").append(obj.getKey()).append("</b>")
                        .append(" : ").append(obj.getValue());
                table.append("<br>");
            }
        }
        return table.toString();
    }

    /**
     * Checks whether given users DBs are moved
     *
     * @param zuId
     * @param sb
     * @param dbType
     * @param defaultController
     * @param fallbackController
     */
    public static void isMoved(Long zuId, StringBuilder sb, Integer dbType, Integer defaultController, Integer fallbackController) {
        JSONObject result = new JSONObject();
        try {
            // Controllers are loaded only if no run has populated them yet; otherwise the existing
            // static pairs are reused.
            if (controllerIds == null) {
                populateControllersAndMaxLimits(Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration(
                        "zdb.user.movement.auto.select.controllers", "true")), null);
            }
            List dbList = AdminAction.getDBListFromZUID(zuId);
            for (Object dbId : dbList) {
                // Each database goes through the full move path with the ANSI check enabled. The
                // JSON maps DBID to STATUS, which stays empty when the database was skipped or
                // failed the node check.
                HashMap<String, String> details = checkAndMoveDB((Long) dbId, dbType, defaultController, fallbackController, false);//NOSONAR
                result.put(details.get("DBID"), details.get(STATUS));
            }
            sb.append(result);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Redis User Movement Task isMoved Error ", e);
            sb.append("Error occurred ").append(e.getMessage());
        }
    }

    /**
     * Moves Database to advance Engine
     *
     * @param dbId
     * @return
     */
    public static HashMap<String, String> checkAndMoveDB(Long dbId) {
        // With all overrides null, the engine type and controllers are derived in AdvancedEngine,
        // node swapping is allowed and the ANSI check runs.
        return checkAndMoveDB(dbId, null, null, null, false);
    }

    /**
     * Overloaded method to move specific DB
     *
     * @param dbId
     * @param dbType
     * @param defaultController
     * @param fallbackController
     * @param isCompliant skips the ANSI check if true
     * @return
     */
    public static HashMap<String, String> checkAndMoveDB(Long dbId, Integer dbType, Integer defaultController,
                                                         Integer fallbackController, boolean isCompliant) {
        // sb collects HTML-formatted step messages and always ends up as PRE_ANALYSIS, including
        // after an exception.
        StringBuilder sb = new StringBuilder();
        HashMap<String, String> dbMovementLogs = new HashMap<>();
        initializeHashMap(dbMovementLogs, String.valueOf(dbId));
        try {
            // The account admin's zuid decides corp status, the disabled-user match and which
            // user's properties are written below.
            long zuId = ZDBZIDUtil.getZUIDofAccountAdminFromDBID(dbId, null);
            boolean isZohoCorpUser = isZohoCorpUser(zuId);
            // Controllers fixed by the caller are kept as given: checkNodeSize will not swap them
            // even if the default controller holds more databases.
            boolean skipNodeShuffle = defaultController != null && fallbackController != null;
            //check if movement is disabled for specified type of user
            boolean isMovementDisabled = (isZohoCorpUser && Boolean.parseBoolean(ZDBGlobalSettings.get("zohocorp.only.usermovement.disable", "false")))
                    || ZDBGlobalSettings.get("user.movement.disable.zuids", "").contains("#" + zuId + "#");
            // The zuid list is matched as "#id#", so a setting of "#101#202#" disables users 101
            // and 202. A disabled or already-moved database keeps STATUS empty.
            if (isMovementDisabled) {
                sb.append("Movement is disabled for this user");
            } else if (ColDBAdminUtil.isVWUser(dbId, null)) {
                sb.append("DB already moved to ColDB");
            } else {
                // The constructor throws for an unknown engine type, and that lands in the catch
                // below as FAILURE.
                AdvancedEngine adv = new AdvancedEngine(dbType, defaultController, fallbackController, zuId, dbId, sb);//creates Advanced Engine object
                // The node check runs only when the type and both controllers are known. It may
                // swap default and fallback inside adv before the move uses them.
                if (adv.isDBTypeSet() && checkNodeSize(sb, adv, skipNodeShuffle)) {
                    dbMovementLogs.put(DB_TYPE, String.valueOf(COLDB_TYPES[adv.dbType-1]));
                    // The share filter check runs first and may set a user property. The ANSI
                    // check runs against the chosen default controller and is skipped when
                    // isCompliant is true.
                    boolean canMoveDB = enableCaseInsensitiveFilterCriteriaIfRequired(zuId, dbId, sb)
                            && (isCompliant || ansiTest(dbId, adv.defaultController, dbMovementLogs));
                    if (canMoveDB) {
                        // Uses the possibly swapped controllers, then syncs the DB id to the node
                        // behind the default controller.
                        ColDBAdminUtil.moveDBToColStoreInNewTransaction(dbId, zuId, adv.defaultController, adv.fallbackController, 1);
                        AdminAction.invokeDBIDSync(dbId,
                                ColDBAdminUtil.getColDBNodeFromControllerID(adv.defaultController).intValue());
                        sb.append("<br>DB ").append(dbId).append(" moved to ColDB successfully !! ");
                        // Stores the engine type number as a user property, e.g. "2" for CStore.
                        // STATUS is SUCCESS only if this write also succeeds, even though the
                        // database has already moved.
                        boolean propAdded = addUserProp(zuId, sb, "dbonly.coldb.engine.enable", adv.dbType);
                        dbMovementLogs.put(STATUS, propAdded ? "SUCCESS" : "FAILURE");
                        dbMovementLogs.put(DEFAULT_CONTROLLER, String.valueOf(adv.defaultController));
                        dbMovementLogs.put(FALLBACK_CONTROLLER, String.valueOf(adv.fallbackController));
                    } else {
                        dbMovementLogs.put(STATUS, "FAILURE");
                    }
                } else {
                    // A node check failure leaves STATUS empty, so constructHTMLTables neither
                    // counts this database nor adds it to the skip set.
                    dbMovementLogs.put(NODE_CHECK, "FAILURE");
                }
            }
        } catch (Exception e) {
            // STATUS is set to FAILURE; the error text goes to
            // PRE_ANALYSIS.
            dbMovementLogs.put(STATUS, "FAILURE");
            LOGGER.log(Level.SEVERE, "Error Occurred while Moving Database to Advanced Engine", e);
            sb.append("Error Occurred").append(e.getMessage());
        }
        dbMovementLogs.put(PRE_ANALYSIS, sb.toString());
        return dbMovementLogs;
    }

    /**
     * @param zuId Add specified user property to user if not already present
     * @param sb
     * @param prop
     * @param value
     * @return
     */
    private static boolean addUserProp(long zuId, StringBuilder sb, String prop, Object value) {
        try {
            String userProp = ZDBUserProps.getUserProp(prop, zuId);
            // An existing equal value, compared as strings, counts as success without a write.
            if (userProp != null && userProp.equals(value.toString())) {
                sb.append("  user prop already enabled for user");
                return true;
            }
            TransactionUtil.InvokeInsideTransaction iit = callBackData -> {
                ZDBUserProps.updateUserProp(prop, value.toString(), zuId);
                return true;
            };
            TransactionUtil.invokeInNewTransaction(iit, null);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred while adding property to ZUID" + zuId, e);
        }
        // Any exception from the lookup or the update is logged and reported as false.
        return false;

    }

    /**
     * Checks whether share filter criteria condition is present for this user dbs,
     * If present enables the Advanced Engine desiered Criteria
     *
     * @param zuId
     * @param dbId
     * @param sb
     * @return true if criteria is not present in dbs or conditions are met
     */
    private static boolean enableCaseInsensitiveFilterCriteriaIfRequired(Long zuId, long dbId, StringBuilder sb) {
        boolean noFilterCriteriaPresent = true;
        boolean caseInsensitiveStatus = false;
        sb.append("<br>Share Filter Check : ");
        try {
            // Any row returned for the database counts as share filter criteria; a null or empty
            // result passes the check.
            String sql = SQLQueryAPI.getSQLString("GetFilterCriteriaForDB", new Object[][]{{"DBID", dbId}});
            ArrayList<Object[]> criteriaList = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
            if (criteriaList != null && criteriaList.size() > 0) {
                sb.append("Found Filter criteria for DB : <b>").append(dbId).append("</b>");
                noFilterCriteriaPresent = false;
            }
            if (!noFilterCriteriaPresent) {//If specified DB has bad Criteria
                // With the global switch on, the user gets the case-insensitive criteria property
                // and passes if that write succeeds. If the write fails, the check fails without
                // touching the failure set. With the switch off, the zuid goes into a Redis
                // failure set and the check fails.
                if ("true".equalsIgnoreCase(ZDBGlobalSettings.get("coldb.user.sharecriteria.caseinsensitive.enable", "false"))) {
                    if (addUserProp(zuId, sb, "sharecriteria.caseinsensitive.enable", "true")) {//updates user prop for case insensitive
                        noFilterCriteriaPresent = true;
                        caseInsensitiveStatus = true;
                    }
                } else {//If global setting is not set and criteria is present
                    sb.append(".So Failed");
                    //Adds to a Redis Set for Failed User List
                    RedisAPI.sadd(GENERAL, "ADVANCED_ENGINE_MOVEMENTSHARE_FILTER_FAILURE_LIST", "" + zuId);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in checking share filter criteria ", e);
            sb.append("Unexpected exception occurred Refer logs").append(e.getMessage());
            // Lookup errors fail the check, so the database is not moved.
            noFilterCriteriaPresent = false;
        }
        if (noFilterCriteriaPresent) {
            sb.append(".Success");
            if (caseInsensitiveStatus) {
                sb.append("<br>Case Insensitive : Success");
            }
        }
        return noFilterCriteriaPresent;
    }

    /**
     * Checks Whether ANSI compliance check has passed
     *
     * @param dbId
     * @param defaultController
     * @param  dbMovementLogs Hashmap for logging
     * @return true if ansi check has passed
     */
    private static boolean ansiTest(Long dbId, Long defaultController, HashMap<String, String> dbMovementLogs) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("Ansi Check : ");
        // Runs the ANSI query check on the default controller and parses the JSON reply. A missing
        // key makes the JSON getters throw, which checkAndMoveDB turns into FAILURE.
        String result = AdminAction.checkANSIStandardForDB(dbId, defaultController.intValue(), "ANSIQUERYCHECK", false);
        JSONObject json = new JSONObject(result);
        // Any STATUS other than the exact supported text counts as failure. The analysis fields
        // are then copied into ANSI_ANALYSIS for the failure table.
        if (!json.getString("STATUS").equals("ANSI Standard Supported")) {
            sb.append("FAILURE").append("<br>");
            int queryFailureCount = json.getInt("QT_FAILURE_COUNT");
            String queryAnalysis = json.getString("QUERYANALYSIS");
            sb.append("QT_FAILURE_COUNT").append(" : ").append(queryFailureCount).append("<br>");
            sb.append("QUERYANALYSIS").append(" : ").append(queryAnalysis).append("<br>");
            sb.append("FORMULA_FAILURE_COUNT").append(" : ").append(json.getString("FORMULA_FAILURE_COUNT")).append("<br>");
            sb.append("CUSTOM_FORMULA_ANALYSIS").append(" : ").append(json.getString("CUSTOM_FORMULA_ANALYSIS")).append("<br>");
            sb.append("AGGREGATE_FAILURE_COUNT").append(" : ").append(json.getString("AGGREGATE_FAILURE_COUNT")).append("<br>");
            sb.append("AGGREGATE_FORMULA_ANALYSIS").append(" : ").append(json.getString("AGGREGATE_FORMULA_ANALYSIS")).append("<br>");
            dbMovementLogs.put(ANSI_ANALYSIS, sb.toString());
            return false;
        }
        dbMovementLogs.put(ANSI_ANALYSIS, "SUCCESS");
        return true;
    }

    /**
     * checks whether ADV engine nodes are healthy
     *
     * @param sb
     * @param adv
     * @param skipNodeShuffle
     * @return
     */
    private static boolean checkNodeSize(StringBuilder sb, AdvancedEngine adv, boolean skipNodeShuffle) {
        sb.append("<br> Node Size Check : ");
        try {
            long defaultDBCount = 0L;
            long fallbackDBCount = 0L;
            // Counts for both controllers come from one query; a controller missing from the
            // result is counted as zero.
            HashMap<Long, Long> dbCount = getExistingDBCount(adv.defaultController, adv.fallbackController);
            defaultDBCount = dbCount.get(adv.defaultController);
            fallbackDBCount = dbCount.get(adv.fallbackController);
            // Fails only when both nodes exceed maxDBLimit. Otherwise the less loaded node becomes
            // the default: with default 120, fallback 80 and limit 100, the 80-database node
            // becomes the default. With fixed controllers, no swap happens.
            if (defaultDBCount > adv.maxDBLimit && fallbackDBCount > adv.maxDBLimit) {
                return false;
            } else if (defaultDBCount > fallbackDBCount && !skipNodeShuffle) {
                adv.switchControllers();
            }
            // Disk usage is checked only on the (possibly swapped) default node. Error text goes
            // to a throwaway builder, so a lookup failure shows here only as -1.
            int actualMemory = getActualMemory(new StringBuilder(), adv.defaultController);
            // With the default limits "100,50", a disk usage of 51 fails and 50 passes. Failures
            // return before "Succeeded" is appended.
            if (actualMemory == -1 || actualMemory > adv.maxMemoryLimit) {
                return false;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in checking resource ", e);
            return false;
        }
        sb.append("Succeeded");
        return true;
    }

    private static HashMap<Long, Long> getExistingDBCount(long defaultController, long fallbackController) throws Exception {
        // NODE_IDS carries both controller ids, and the result is read as column 1 key to column 2
        // count.
        String sql = SQLQueryAPI.getSQLString("ZDBGetControllerDBCount", new Object[][]{{"NODE_IDS", Arrays.asList(defaultController, fallbackController)}});
        HashMap<Long, Long> dbCount = new HashMap<>();
        SQLQueryAPI.getAsHashmap(sql, dbCount, 1, 2, false, new RptSQLAdapter(ZDBSecurityConstants.COLDBNAMESPACEZSOID));
        //controllers without any DB get a count of zero
        dbCount.putIfAbsent(defaultController, 0l);
        dbCount.putIfAbsent(fallbackController, 0l);
        return dbCount;
    }

    /**
     * Returns Disk Usage of the node of the given controller
     *
     * @param sb
     * @param defaultController
     * @return Disk Usage int value, -1 on error
     */
    public static int getActualMemory(StringBuilder sb, long defaultController) {
        String result = "";
        try {
            Long nodeId = ColDBAdminUtil.getColDBNodeFromControllerID(defaultController);
            // Disk usage comes back as text and must parse as a whole number. A lookup or parse
            // failure returns -1 and writes the raw result into sb.
            result = AdminAction.getDiskUsage(nodeId.intValue());
            return (Integer.parseInt(result));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "User Movement task get actual memory error ", e);
            sb.append("Error occurred while getting actual memory used : ")
                    .append(result).append("  Exception : ").append(e.getMessage());
        }
        return -1;
    }

    /**
     * Sends the task status mail
     * @param scheduleStatus
     * @throws Exception
     */
    public static void sendMail(HashMap<String, Object> scheduleStatus) throws Exception {
        String subject = "USER MOVEMENT TO ADVANCED ENGINE TASK STATUS";
        String message = "";
        StringBuilder sb = new StringBuilder();
        // Per-engine counters, indexed like COLDB_TYPES, that constructHTMLTables fills as a side
        // effect.
        int[] movedCount = {0, 0, 0};
        int[] failedCount = {0, 0, 0};
        try {
            // Building the tables also writes failed DB ids to the skip set in Redis.
            String[] htmlTables = constructHTMLTables(scheduleStatus, movedCount, failedCount);
            String successString = htmlTables[0];
            String failureString = htmlTables[1];
            sb.append("Team,<br><br>User Movement to Advanced Engines Task Status ( ")
                    .append(ZDBGeneralUtil.getAnalyticsServerUrl())
                    .append(") <b>").append(scheduleStatus.get("TIMEOUT")).append("</b><br><br>");
            sb.append("<hr><h2 style=\"display:inline-block; width:50%;\"> Moved DB count </h2>");
            sb.append("<h2 style=\"display:inline-block; width:50%;\"> Failed DB count </h2>");
            sb.append("<p style=\"display:inline-block; width:50%;\">").append(COLDB_TYPES[0]).append(" : ")
                    .append(movedCount[0]).append("<br>").append(COLDB_TYPES[1])
                    .append(" : ").append(movedCount[1]).append("<br>").append(COLDB_TYPES[2])
                    .append(" : ").append(movedCount[2]).append("<br><br>").append("</p>");
            sb.append("<p style=\"display:inline-block; width:50%;\">").append(COLDB_TYPES[0]).append(" : ")
                    .append(failedCount[0]).append("<br>").append(COLDB_TYPES[1])
                    .append(" : ").append(failedCount[1]).append("<br>").append(COLDB_TYPES[2])
                    .append(" : ").append(failedCount[2]).append("<br><br>").append("</p>");
            sb.append("<hr><h2> Successfully moved DB list </h2>");
            sb.append(successString);
            sb.append("<br><hr><h2> Failed DB list </h2>");
            sb.append(failureString);
        } catch (Exception e) {
            // On a build error the mail is still sent, under a Failure subject, with whatever was
            // appended so far plus the exception text.
            subject = "Failure - " + subject;
            message = "Exception : " + e.getMessage();
            LOGGER.log(Level.SEVERE, "Excpetion while creating mail ", e);
        }
        // The same address is used as both sender and recipient.
        String mail = ZDBGlobalSettings.get("zdb.user.movement.mail", "movement.alerts@mail.example");
        ZDBMailUtil.send(subject, sb.toString()+message, mail, mail, "system_generated", null);
    }

    /*
     *
     * Variables        Type     Meaning
     * dbType            int    ------> Type of Database      Vectorwise : 1 Cstore : 2 Cstore for Corp Users : 3
     * defaultController long   ------> default controller id
     * fallbackController long  ------> fallback controller id
     * maxMemoryLimit    long   ------> Maximum memory used for user movement task in respective cluster
     * maxDBLimit        long   ------> Maximum db count for user movement task in respective cluster
     */
    private static class AdvancedEngine {
        /**
         * The values -1 and 0 mark unset fields. isDBTypeSet checks them to decide whether the
         * move can proceed.
         */
        int dbType = -1;
        long defaultController = 0;
        long fallbackController = 0;
        long maxMemoryLimit;
        long maxDBLimit;

        AdvancedEngine(Integer dbType, Integer defaultController, Integer fallbackController, long zuId, long dbId, StringBuilder sb) throws Exception {
            // A caller-given type bypasses row counting and user props. Caller controllers that
            // are missing become 0 and are filled from the static pairs below.
            if (dbType != null) {
                this.dbType = dbType;
                this.defaultController = (defaultController != null) ? defaultController : 0;
                this.fallbackController = (fallbackController != null) ? fallbackController : 0;
            } else {
                setDBType(zuId, dbId, sb);
            }
            // If either controller is unset, the pair for dbType replaces both, so a single
            // caller-given controller is discarded.
            if (this.defaultController == 0 || this.fallbackController == 0) {
                setControllers();
            }
            // Limits are loaded last because they depend on the final dbType; an unknown type
            // throws here.
            setMaxLimits();
        }

        void setControllers() {
            // Needs populateControllersAndMaxLimits to have run. A null pair, or an unknown
            // dbType, leaves both controllers at 0, which isDBTypeSet reports as unset.
            int[] updatedControllers = controllerIds.get(dbType);
            if(updatedControllers!=null) {
                defaultController = updatedControllers[0];
                fallbackController = updatedControllers[1];
            }
        }

        void setMaxLimits() {
            int[] threshold;
            switch (dbType) {
                case 1:
                    threshold = maxLimits.get("Vectorwise");
                    break;
                case 2:
                    threshold = maxLimits.get("CStore");
                    break;
                case 3:
                    threshold = maxLimits.get("CStore(CORP)");
                    break;
                default:
                    throw new RuntimeException("Unknow DB Type");
            }
            // Index 0 is the max DB count per node; index 1 is the max disk usage.
            maxDBLimit = threshold[0];
            maxMemoryLimit = threshold[1];
        }

        /**
         * Reads a configured triple as {default, fallback, dbType}.
         */
        void setControllers(int[] controllers) {
            dbType = controllers[2];
            defaultController = controllers[0];
            fallbackController = controllers[1];
        }

        boolean isDBTypeSet() {
            return dbType != -1 && defaultController != 0 && fallbackController != 0;
        }

        void setDBType(long zuId, long dbId, StringBuilder sb) throws Exception {
            // The row count is logged for every database. The type is then decided in priority
            // order: user-prop controllers, corp user, then row count.
            Long usedRows = ZRResource.getRowCountOfDB(dbId);
            sb.append("Row Count : ").append(usedRows);
            int[] controllerIds = ColDBAdminUtil.getControllerIdsIfConfigured(zuId);
            if (controllerIds != null) {
                setControllers(controllerIds);
                sb.append("<br> Configured in user prop");
            } else if (isZohoCorpUser(zuId)) {
                dbType = 3;
            } else if (usedRows > vwMinLimit) {
                dbType = 1;
            } else {
                dbType = 2;
            }
        }

        //swaps default and fallback controllers
        public void switchControllers(){
            long temp = defaultController;
            defaultController = fallbackController;
            fallbackController = temp;
        }
    }

    /**
     * Updates controllersId in Redis
     * Retrieved from GetColDBNodeInfoForType SQL Query
     */
    public static void updateControllers() {
        try {
            RptSQLAdapter colDBAdapter = new RptSQLAdapter(ZDBSecurityConstants.COLDBNAMESPACEZSOID);
            // Only Vectorwise and CStore nodes are queried; corp controllers come from these rows
            // and are relabelled in checkAndAdd. The TYPE value is quoted and comma-joined as
            // 'Vectorwise','CStore'.
            List<String> type = Arrays.asList(COLDB_TYPES[0], COLDB_TYPES[1]);
            // Reserved controllers are excluded from ranking entirely. Empty pieces are filtered
            // out before parsing.
            List<String> temp = Arrays.asList(ZDBGeneralUtil.getPropFromConfiguration("zdb.user.movement.reserved.controllers", "").split(","));
            // Split of an empty property gives one empty element, so empty elements are dropped.
            List<Integer> reservedControllers = temp.stream().filter(s -> !s.isEmpty()).map(Integer::parseInt).collect(Collectors.toList());
            temp = Arrays.asList(ZDBGeneralUtil.getPropFromConfiguration("zdb.user.movement.zoho.controllers","").split(","));
            List<Integer> corpControllers = temp.stream().filter(s -> !s.isEmpty()).map(Integer::parseInt).collect(Collectors.toList());
            String sql = SQLQueryAPI.getSQLString("GetColDBNodeInfoForType", new Object[][]{
                    {"TYPE", String.format("'%s'",String.join("','",type))},
                    {"GRID_ID",ZDBSecurityConstants.COLDB_GRID_ID}
            });
            ArrayList<Object[]> controllerDet = SQLQueryAPI.getAsListOfArray(sql, colDBAdapter);
            HashMap<Integer, ControllerInfo> controllerIdVsControllerInfo = new HashMap<>();
            controllerDet.forEach(obj -> checkAndAdd(obj, reservedControllers, corpControllers, controllerIdVsControllerInfo));
            // Disk usage and service quality are computed before filtering, because both the
            // filters and the ranking read them.
            controllerIdVsControllerInfo.forEach((k, v) -> v.calculateParams());
            // A local limits map read fresh from properties, separate from the static maxLimits
            // field.
            HashMap<String, int[]> maxLimits = new HashMap<>();
            getMaxLimits(maxLimits);
            getDBCount(controllerIdVsControllerInfo);
            LOGGER.log(Level.INFO, "ControllerIdVsControllers Info :: {0}", controllerIdVsControllerInfo.toString());
          // Keeps active controllers that are strictly below both limits of their own type. With
          // "100,50", a node at 50 disk usage or 100 DBs is dropped.
          Map<Integer, ControllerInfo> filteredMap = controllerIdVsControllerInfo.entrySet()
                    .stream()
                    .filter(map -> map.getValue().isActive)
                    .filter(map -> map.getValue().diskSize < maxLimits.get(map.getValue().type)[1])
                    .filter(map -> map.getValue().dbCount < maxLimits.get(map.getValue().type)[0])
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            LOGGER.log(Level.INFO,"Filtered ControllerIdVsControllers Info :: {0}",filteredMap.toString());
            // Runs for all three engines, so CStore(CORP) gets its pair from the relabelled corp
            // controllers.
            for ( String dbEngine:COLDB_TYPES) {
                updateControllersInRedis(filteredMap,dbEngine);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while updating controller values", e);
        }
    }

    private static void getDBCount(Map<Integer, ControllerInfo> controllerIdVsControllerInfo) throws Exception {
        // Counts every candidate controller in one query; controllers with no databases are absent
        // from the result.
        String sql = SQLQueryAPI.getSQLString("ZDBGetControllerDBCount", new Object[][]{{"NODE_IDS", controllerIdVsControllerInfo.keySet().toArray()}});
        HashMap<Long, Long> controllerIdVsDBCount = new HashMap<>();
        SQLQueryAPI.getAsHashmap(sql, controllerIdVsDBCount, 1, 2, false, new RptSQLAdapter(ZDBSecurityConstants.COLDBNAMESPACEZSOID));
        // The result keys are Long, so the Integer controller id is cast to long before the
        // lookup; a missing count becomes 0.
        controllerIdVsControllerInfo.forEach((k, v) -> v.dbCount = v.handleNull(controllerIdVsDBCount.get((long) k)));
    }

    private static void getMaxLimits(HashMap<String, int[]> maxLimits) {
        // Each limit property is "maxDBCount,maxDiskUsage"; the default "100,50" gives {100, 50}.
        maxLimits.put("Vectorwise", Arrays.stream(ZDBGeneralUtil.getPropFromConfiguration(VW_MAX_LIMITS, "100,50").split(",")).mapToInt(Integer::parseInt).toArray());
        maxLimits.put("CStore", Arrays.stream(ZDBGeneralUtil.getPropFromConfiguration(CSTORE_MAX_LIMITS, "100,50").split(",")).mapToInt(Integer::parseInt).toArray());
        maxLimits.put("CStore(CORP)", Arrays.stream(ZDBGeneralUtil.getPropFromConfiguration(ZOHO_CORP_MAX_LIMITS, "100,50").split(",")).mapToInt(Integer::parseInt).toArray());
    }

    private static void updateControllersInRedis(Map<Integer, ControllerInfo> filteredMap, String dbEngine) {
        // A Supplier is used because a stream can be consumed only once, and it is needed twice:
        // once to count and once to sort.
        Supplier<Stream<Map.Entry<Integer, ControllerInfo>>> stream =  () -> filteredMap.entrySet()
                .stream()
                .filter(map -> map.getValue().type.equals(dbEngine));
        Map<Integer, ControllerInfo> filtered = new LinkedHashMap<>();
        Set<String> updatedControllers = new HashSet<>();
        // With fewer than two eligible controllers, the Redis set is left unchanged and an error
        // is logged, so the previous pair stays in use.
        if (stream.get().count() >= 2) {
            // Reversing ControllerInfo's natural order puts the lowest disk usage first; when
            // disks differ by at most 5, higher combined service quality wins. The LinkedHashMap
            // keeps that ranking, so the first two keys are the best two.
            stream.get().sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
                    .forEachOrdered(map -> {
                        ControllerInfo info = filtered.put(map.getKey(), map.getValue());
                    });
            List<Integer> controllerIds = new LinkedList<>(filtered.keySet());
            controllerIds.subList(0, 2).forEach(o -> updatedControllers.add(o.toString()));
        }
        if (!updatedControllers.isEmpty()) {
            // SADD adds members without removing the ones already in the set, so older members are
            // removed first; getControllersFromRedis accepts the set only when it holds exactly two members.
            Set<String> staleControllers = new HashSet<>(RedisAPI.smembers(GENERAL, dbEngine.concat("_CONTROLLERS")));
            staleControllers.removeAll(updatedControllers);
            if (!staleControllers.isEmpty()) {
                // Example: a set {4, 7} updated to {7, 9} removes 4 and then adds 9, leaving
                // exactly two members.
                RedisAPI.srem(GENERAL, dbEngine.concat("_CONTROLLERS"), staleControllers);
            }
            RedisAPI.sadd(GENERAL, dbEngine.concat("_CONTROLLERS"), updatedControllers);
        } else
            LOGGER.log(Level.SEVERE, "Controllers are empty for DB Engine :{0}", dbEngine);
    }

    private static void checkAndAdd(Object[] arr, List<Integer> reservedControllers, List<Integer> corpControllers, HashMap<Integer, ControllerInfo> controllerInfoList) {
        // Row layout: controller id and node id as Long, then ip, engine type, and an Integer
        // status where 1 means active.
        int controllerId = ((Long) arr[0]).intValue();
        int nodeId = ((Long) arr[1]).intValue();
        String ip = ((String) arr[2]);
        String type = ((String) arr[3]);
        int status = (Integer) arr[4];
        // Reserved controllers are skipped. Corp-listed controllers are stored under CStore(CORP)
        // whatever their queried type.
        if (reservedControllers.contains(controllerId)) {
            return;
        } else {
            if (corpControllers.contains(controllerId)) {
                controllerInfoList.put(controllerId, new ControllerInfo(controllerId, nodeId, ip, COLDB_TYPES[2], status));
            } else
                controllerInfoList.put(controllerId, new ControllerInfo(controllerId, nodeId, ip, type, status));
        }
    }

    // Has Natural Ordering that inconsistent with equals
    private static class ControllerInfo implements Comparable<ControllerInfo> {
        int controllerId;
        int nodeId;
        /**
         * Request counts and service qualities come from Redis stats; quality is a percentage from
         * 0 to 100.
         */
        int syncReqCount;
        int queryReqCount;
        /**
         * dbCount is filled by getDBCount after calculateParams, and diskSize by getDiskSize.
         */
        int dbCount;
        int diskSize;
        double queryServiceQuality;
        double syncServiceQuality;
        String ip;
        String type;
        boolean isActive = true;

        /**
         * @param controllerId
         * @param nodeId
         * @param ip
         * @param type
         * @param status
         */
        ControllerInfo(int controllerId, int nodeId, String ip, String type, int status) {
            this.controllerId = controllerId;
            this.nodeId = nodeId;
            this.ip = ip;
            this.type = type;
            // Any status other than 1 marks the controller inactive; calculateParams then skips it
            // and the filter drops it.
            this.isActive = status==1;
        }

        @Override
        public int compareTo(ControllerInfo controllerInfo){
            // Disk usages more than 5 apart decide the order, and higher usage sorts first in
            // natural order: 10 against 30 returns 20. Within 5, lower combined quality sorts
            // first. Disks 10, 13, 40 with qualities 150, 190, 200 rank, reversed, as 13, 10, 40.
            int difference = controllerInfo.diskSize - this.diskSize;
            if(Math.abs(difference) > 5){
                return difference;
            }
            return Double.compare(this.queryServiceQuality+this.syncServiceQuality,controllerInfo.queryServiceQuality + controllerInfo.syncServiceQuality);
        }

        @Override
        public String toString() {
            return "ControllerInfo{" +
                    "controllerId=" + controllerId +
                    ", nodeId=" + nodeId +
                    ", syncReqCount=" + syncReqCount +
                    ", queryReqCount=" + queryReqCount +
                    ", dbCount=" + dbCount +
                    ", diskSize=" + diskSize +
                    ", queryServiceQuality=" + queryServiceQuality +
                    ", syncServiceQuality=" + syncServiceQuality +
                    ", ip='" + ip + '\'' +
                    ", type='" + type + '\'' +
                    ", isActive=" + isActive +
                    '}';
        }

        void getDiskSize() {
            try {
                this.diskSize = Integer.parseInt(AdminAction.getDiskUsage(nodeId));
            } catch (Exception e) {
                // A failed disk lookup records 0 and marks the node inactive, so the filter drops it.
                this.diskSize = 0;
                this.isActive = false;
            }
        }

        void calculateParams() {
                // Stats are read for the previous day, or for the current day in development mode.
                String date = (ZDBGeneralUtil.isDevelopmentMode()) ? LocalDate.now().toString() :
                        LocalDate.now().minusDays(1).toString();
                // The key is "<date>_COLDB_IP_BASED_<ip>", holding request counts under
                // COLDB_QUERY and COLDB_SYNC.
                String key = date.concat("_COLDB_IP_BASED_").concat(ip);
                if(isActive) {
                    getDiskSize();
                    Map<String, String> map = RedisAPI.hgetAll(RedisConstants.STATS, key);
                    if (map != null) {
                        this.queryReqCount = Integer.parseInt(handleNull(map.get("COLDB_QUERY")));
                        this.syncReqCount = Integer.parseInt(handleNull(map.get("COLDB_SYNC")));
                    } else {
                        this.queryReqCount = 0;
                        this.syncReqCount = 0;
                    }
                    // A controller with no requests gets full quality, 100, rather than dividing
                    // by zero.
                    this.queryServiceQuality = (queryReqCount > 0) ? calculateServiceQuality(key + "COLDB_QUERY", queryReqCount) : 100;
                    this.syncServiceQuality = (syncReqCount > 0) ? calculateServiceQuality(key + "COLDB_SYNC", syncReqCount) : 100;
                }
        }

        private Double calculateServiceQuality(String key, int totalReqCount) {
            Map<String, String> stats = RedisAPI.hgetAll(RedisConstants.STATS, key);
            // Quality is the percentage of requests answered within two seconds: 150 plus 30 of
            // 200 queries gives 90.0. The hash key is the stats key with COLDB_QUERY or COLDB_SYNC
            // appended directly.
            int reqWithinTwoSeconds = Integer.parseInt(handleNull(stats.get("0-1_SECOND"))) + Integer.parseInt(handleNull(stats.get("1-2_SECONDS")));
            return (reqWithinTwoSeconds * 100.0) / totalReqCount;
        }

        /**
         * Missing hash fields count as "0".
         */
        String handleNull(String str){
            return (str!=null)?str:"0";
        }

        int handleNull(Long val){
            return (val!=null)?val.intValue():0;
        }
    }

    /**
     * Builds Html tables for email
     * @param json
     * @param movedCount
     * @param failedCount
     * @return String Array
     * @throws Exception
     */
    public static String[] constructHTMLTables(HashMap<String, Object> json, int[] movedCount, int[] failedCount) throws Exception {
        StringBuilder success = new StringBuilder("<table border=1><tr><th>DATE</th><th>DBID</th><th>DBTYPE</th><th>DEFAULT</th><th>FALLBACK</th><th>PRE_ANALYSIS</th><th>ANSI_ANALYSIS</th></tr>");
        StringBuilder failure = new StringBuilder("<table border=1><tr><th>DATE</th><th>DBID</th><th>DBTYPE</th><th>PRE_ANALYSIS</th><th>ANSI_ANALYSIS</th></tr>");
        // The entries come from executeTask's loop, in processing order.
        ArrayList<HashMap<String,String>> infoArray = (ArrayList<HashMap<String, String>>) json.get("INFOARRAY");
        Set<String> skipList = new HashSet<>();
        String cur_date = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
        for(HashMap<String,String> info : infoArray) {
            // Only SUCCESS and FAILURE rows are shown. An empty STATUS (disabled, already moved,
            // or failed node check) is left out of both tables and both counts.
            if ("SUCCESS".equals(info.get(STATUS))) {
                printTable(success, info, cur_date, true);
                addCount(movedCount, info.get(DB_TYPE));
            } else if ("FAILURE".equals(info.get(STATUS))) {
                printTable(failure, info, cur_date, false);
                addCount(failedCount, info.get(DB_TYPE));
                // Failed databases are added to the Redis skip set, which excludes them from runs
                // until the next first-of-month date.
                skipList.add(info.get("DBID"));
            }
        }
        if(!skipList.isEmpty()){
            RedisAPI.sadd(GENERAL, "ADVANCED_ENGINE_MOVEMENTSKIPLIST", skipList);
        }
        success.append("</table>");
        failure.append("</table>");
        return new String[]{success.toString(),failure.toString()};
    }

    /**Increments controller count
     * @param counter
     * @param type */
    private static void addCount(int[] counter, String type) {
        // An empty DB_TYPE, left when a move fails before the type is known, matches no case and
        // is not counted.
        switch (type){
            case "Vectorwise":
                counter[0]++;
                break;
            case "CStore":
                counter[1]++;
                break;
            case"CStore(CORP)":
                counter[2]++;
                break;
            }
        }

    /**Forms a html table based on data recieved*/
    public static void printTable(StringBuilder sb, HashMap<String, String> info, String dateString, boolean includeControllers) {
        sb.append("<tr><td width=\"7%\">").append(dateString).append("</td>")
                .append("<td width=\"7%\">").append(info.get("DBID")).append("</td>")
                .append("<td width=\"7%\">").append(info.get(DB_TYPE)).append("</td>");
        // Controller columns appear only in the success table, matching its extra DEFAULT and
        // FALLBACK headers.
        if(includeControllers){
            sb.append("<td width=\"7%\">").append(info.get(DEFAULT_CONTROLLER)).append("</td>")
                    .append("<td width=\"7%\">").append(info.get(FALLBACK_CONTROLLER)).append("</td>");
        }
        // PRE_ANALYSIS and ANSI_ANALYSIS already carry their own <br> markup, which renders inside
        // the cell.
        sb.append("<td width=\"25%\">").append(info.get(PRE_ANALYSIS)).append("</td>");
        sb.append("<td>").append(info.get(ANSI_ANALYSIS)).append("</td></tr>");
    }
}
