/*
 * Moves workspaces queued in a Redis sorted set onto a columnar engine node pair, then emails an
 * HTML report of the results. executeTask refreshes the static controller and threshold tables
 * from global settings. It then walks the queue, sending each workspace through checkAndMoveDB.
 * That method runs, in order, the disable checks, engine-type selection in AdvancedEngine, node
 * load and disk checks, the share-filter check and the ANSI compatibility test, and only then
 * moves the workspace and sets the owner's engine property. Each workspace yields a map of STATUS,
 * DB_TYPE and analysis text, which sendMail groups into success and failure tables and per-engine
 * counts. The public helpers reuse checkAndMoveDB for on-demand single-workspace or per-owner
 * runs.
 */
package com.adventnet.zoho.db.redis;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.sas.ZDBSecurityProvider;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scheduled task with static helpers that share the controllerIds table and vwMinLimit, which only
 * updateNodeIdValues fills in.
 */
public class UserMovementTask extends ZRTask implements RedisConstants {

    public static final Logger LOGGER = Logger.getLogger(UserMovementTask.class.getName());

    /**
     * Global-setting keys holding comma-separated integer lists; the values are read by position
     * through the index constants below.
     */
    private static final String CONTROLLER_IDS                 = "zdb.user.movement.controllers";
    private static final String MAX_LIMITS                     = "zdb.user.movement.max.limits";
    private static final String ZOHO_CORP_CONTROLLER_IDS         = "zdb.user.movement.zoho.controllers";
    private static final String ZOHO_CORP_MAX_LIMITS          = "zdb.user.movement.zoho.max.limits";

    /**
     * Fallback lists used when a setting is absent; for example, "1,2,1,2" makes controllers 1 and
     * 2 the default and fallback for both the first and second engine types.
     */
    private static final String CONTROLLER_IDS_DEFAULT_VALUES         = "1,2,1,2";
    private static final String MAX_LIMITS_DEFAULT_VALUES          = "100,50,100,50";
    private static final String ZOHO_CORP_CONTROLLER_IDS_DEFAULT_VALUES = "1,2";
    private static final String ZOHO_CORP_MAX_LIMITS_DEFAULT_VALUES  = "100,50";

    /**
     * Slots in controllerIds: slots 0–3 are copied position by position from the general
     * controller list, and slots 4–5 come from positions 0 and 1 of the corp list.
     */
    private static final int VW_DEFAULT               = 0;
    private static final int VW_FALLBACK              = 1;
    private static final int CSTORE_DEFAULT          = 2;
    private static final int CSTORE_FALLBACK         = 3;
    private static final int CSTORE_CORP_DEFAULT     = 4;
    private static final int CSTORE_CORP_FALLBACK    = 5;

    /**
     * Positions in the general limits list: the maximum workspace count per node, then the maximum
     * disk-usage percentage, first for dbType 1 and then for dbType 2.
     */
    private static final int VW_MAXUSER_LIMIT        = 0;
    private static final int VW_MAXMEMORY_LIMIT        = 1;
    private static final int CSTORE_MAXUSER_LIMIT    = 2;
    private static final int CSTORE_MAXMEMORY_LIMIT    = 3;

    private static final int ZOHO_CORP_DEFAULT_CONTROLLER         = 0;
    private static final int ZOHO_CORP_FALLBACK_CONTROLLER        = 1;

    private static final int ZOHO_CORP_MAX_USER_LIMIT         = 0;
    private static final int ZOHO_CORP_MAX_MEMORY_LIMIT        = 1;

    /**
     * Shared by every AdvancedEngine; holds zeros until updateNodeIdValues runs, and any zero
     * controller id found there would be handed on to the move.
     */
    private static int[] controllerIds = new int[6];

    /**
     * Row-count threshold above which setDBType picks dbType 1; it is 0 until updateNodeIdValues
     * loads it.
     */
    private static long vwMinLimit, cstoreMinLimit;

    private static final String STATUS = "STATUS";
    private static final String PRE_ANALYSIS = "PRE_ANALYSIS";
    private static final String ANSI_ANALYSIS = "ANSI_ANALYSIS";
    private static final String DB_TYPE = "DB_TYPE";
    /**
     * Display labels indexed by dbType - 1, so dbType 1, 2 and 3 map to indices 0, 1 and 2;
     * sendMail's counter arrays use the same indices.
     */
    private static final String[] COLDB_TYPES = new String[]{"Vectorwise", "CStore", "CStore(CORP)"};

    @Override
    public void executeTask(TaskContext tc) throws Exception {
        long startTime = System.currentTimeMillis();
        // Run budget in milliseconds: the default "2" hours gives 2 * 60 * 60 * 1000 = 7,200,000.
        long maxScheduleTime = Integer.parseInt(ZDBGlobalSettings.get("zdb.user.movement.schedule.duration","2")) * 60 * 60 * 1000L; //2 hour

        boolean timeout = false;
        // Must run before any AdvancedEngine is built, since setRequiredParams and setDBType read
        // the static tables it fills.
        updateNodeIdValues();
        try {
            // Reads the whole sorted set (range 0 to -1) in score order; the snapshot is taken
            // once, so ids added during the run wait for the next cycle.
            Set<String> dbList = RedisAPI.zrange(GENERAL, "ADVANCED_ENGINE_MOVEMENT", 0, -1);
            Set<String> skipList = RedisAPI.smembers(GENERAL, "ADVANCED_ENGINE_MOVEMENTSKIPLIST");
            Set<String> tempMovedList = RedisAPI.smembers(GENERAL, "ADVANCED_ENGINE_MOVEMENTTEMP_MOVED_LIST");
            // Starts empty and nothing in this method adds to it, so the sadd below and the
            // NEWSKIPLIST entry reflect an empty set.
            Set<String> newSkipList = new HashSet<>();
            // Ids handled since the last flush; they are removed from the queue in batches, so a
            // crash loses at most one batch of removals and those ids are retried.
            Set<String> processed = new HashSet<>();

            HashMap<String, Object> json = new HashMap<>();
            ArrayList<HashMap<String, String>> infoArray = new ArrayList<>();

            for (String dbId : dbList) {
                HashMap<String, String> info = new HashMap<>();
                initializeHashMap(info, dbId);
                // The temp-moved list is checked before the skip list, so an id in both sets is
                // reported as SUCCESS.
                if (tempMovedList.contains(dbId)) {
                    info.put(STATUS, "SUCCESS");
                    processed.add(dbId);
                    info.put(PRE_ANALYSIS, "Already in temporarily Moved user list");
                } else if (skipList.contains(dbId)) {
                    info.put(STATUS, "FAILURE");
                    processed.add(dbId);
                    info.put(PRE_ANALYSIS, "User in Skipped List");
                } else {
                    // A non-numeric queue entry throws NumberFormatException out of the loop; the
                    // ids of the current unflushed batch then stay queued.
                    info = checkAndMoveDB(Long.valueOf(Long.parseLong(dbId)));
                    processed.add(dbId);
                }
                infoArray.add(info);
                // The time check runs after each workspace, so one slow checkAndMoveDB can run
                // past the budget; on timeout the remaining ids stay queued for the next cycle.
                if (System.currentTimeMillis() - startTime > maxScheduleTime) {
                    timeout = true;
                    break;
                } else if(processed.size() > 100){
                    RedisAPI.zrem(GENERAL, "ADVANCED_ENGINE_MOVEMENT", processed.toArray(new String[processed.size()]));
                    processed.clear();
                }
            }

            // Also runs after a timeout break, so the ids already handled are still dequeued.
            if(processed.size() > 0){
                RedisAPI.zrem(GENERAL, "ADVANCED_ENGINE_MOVEMENT", processed.toArray(new String[processed.size()]));
            }

            if (newSkipList.size() > 0) {
                RedisAPI.sadd(GENERAL, "ADVANCED_ENGINE_MOVEMENTSKIPLIST", newSkipList);
            }

            json.put("TIMEOUT", !timeout ? "Completed Succesfully": "Stopped due to timeout. Will be continued during the next cycle");
            json.put("INFOARRAY", infoArray);
            json.put("NEWSKIPLIST", newSkipList.toString());
            // The report is sent only when the loop completes or times out; an exception skips it
            // and is rethrown to the scheduler after logging.
            sendMail(json);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "REDISUserMovementTask error : ", e);
            throw e;
        }
    }

    /**
     * Seeds every report key with FAILURE and empty strings; getResultAsHTMLTable drops empty
     * values and addCount ignores the empty DB_TYPE, so unset fields stay out of the output.
     */
    private static void initializeHashMap(HashMap<String,String> hm, String dbId) {
        hm.put("DBID", dbId);
        hm.put(DB_TYPE, "");
        hm.put(STATUS, "FAILURE");
        hm.put(PRE_ANALYSIS, "");
        hm.put(ANSI_ANALYSIS, "");
    }

    /**
     * Returns the [default, fallback] pair for queryDB 1 or 2, or the whole corp list for queryDB
     * 3. With the defaults, 1 gives copyOfRange(0,2)=[1,2], 2 gives copyOfRange(2,4)=[1,2] and 3
     * gives [1,2]; any other value gives null.
     */
    public static int[] getControllerIds(int queryDB) {
        String propValue = queryDB == 3 ? ZDBGlobalSettings.get(ZOHO_CORP_CONTROLLER_IDS, ZOHO_CORP_CONTROLLER_IDS_DEFAULT_VALUES) : ZDBGlobalSettings.get(CONTROLLER_IDS, CONTROLLER_IDS_DEFAULT_VALUES);
        int[] controllers = Arrays.stream(propValue.split(",")).mapToInt(Integer::parseInt).toArray();

        switch(queryDB) {
            case 1 : return Arrays.copyOfRange(controllers, VW_DEFAULT, CSTORE_DEFAULT);
            case 2 :return  Arrays.copyOfRange(controllers, CSTORE_DEFAULT, CSTORE_CORP_DEFAULT);
            case 3 : return controllers;
        }
        return null;
    }

    /**
     * Refreshes the shared tables from settings. A list shorter than the indices read throws
     * ArrayIndexOutOfBoundsException, and a non-integer entry throws NumberFormatException.
     */
    public static void updateNodeIdValues() {
        for(int i = 0; i < 4; i++) {
            controllerIds[i] = getPropertyValue(CONTROLLER_IDS, CONTROLLER_IDS_DEFAULT_VALUES, i);
        }
        controllerIds[CSTORE_CORP_DEFAULT] = getPropertyValue(ZOHO_CORP_CONTROLLER_IDS, ZOHO_CORP_CONTROLLER_IDS_DEFAULT_VALUES, ZOHO_CORP_DEFAULT_CONTROLLER);
        controllerIds[CSTORE_CORP_FALLBACK] = getPropertyValue(ZOHO_CORP_CONTROLLER_IDS, ZOHO_CORP_CONTROLLER_IDS_DEFAULT_VALUES, ZOHO_CORP_FALLBACK_CONTROLLER);

        vwMinLimit = Long.parseLong(ZDBGlobalSettings.get("user.movement.vw.limit","2000000"));
        cstoreMinLimit = Long.parseLong(ZDBGlobalSettings.get("user.movement.citus.limit","300000"));
    }

    /**
     * Picks the index-th comma-separated entry; for example, "100,50,100,50" at index 3 gives 50.
     */
    private static int getPropertyValue(String propName, String defaultValue, int index) {
        return Integer.parseInt(ZDBGlobalSettings.get(propName, defaultValue).split(",")[index]);
    }

    /**
     * Any lookup failure is logged and treated as not a corp user, which routes the workspace to
     * the non-corp engine types.
     */
    public static boolean isZohoCorpUser(long zuId) {
        try {
            String emailId = ZDBZIDUtil.getEmailIdFromZUID(zuId);
            return ZDBSecurityProvider.isZohoCorpUser(emailId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred while retrieving email of User", e);
            return false;
        }
    }

    /**
     * Runs a full check-and-move for one workspace and renders the non-empty report fields as bold
     * key, value pairs separated by <br>; the order comes from HashMap iteration.
     */
    public static String getResultAsHTMLTable(Long dbId, Integer dbType, Integer defaultController, Integer fallbackController, boolean isCompliant) throws Exception {
        StringBuilder table = new StringBuilder();
        HashMap<String,String> result = checkAndMoveDB(dbId, dbType, defaultController, fallbackController, isCompliant);
        for (Map.Entry<String, String> obj : result.entrySet()) {
            if (!obj.getValue().equals("")) {
                table.append("<b>").append(obj.getKey()).append("</b>").
                        append(" : ").append(obj.getValue());
                table.append("<br>");
            }
        }
        return table.toString();
    }

    /**
     * Runs checkAndMoveDB for every workspace of the owner, with compliance not assumed, and
     * appends a JSON object of DBID to STATUS. An exception appends only the error text,
     * discarding results already gathered.
     */
    public static void isMoved(Long zuId, StringBuilder sb, Integer dbType, Integer defaultController, Integer fallbackController) {
        JSONObject result = new JSONObject();
        try {
            List dbList = AdminAction.getDBListFromZUID(zuId);
            for (Object dbId : dbList) {
                HashMap<String, String> details = checkAndMoveDB((Long) dbId, dbType, defaultController, fallbackController, false);
                result.put(details.get("DBID"), details.get(STATUS));
            }
            sb.append(result);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Redis User Movement Task isMoved Error ", e);
            sb.append("Error occurred ").append(e.getMessage());
        }
    }

    /**
     * Queue entry point: no type or controllers forced and the ANSI test is not skipped, so the
     * engine type, nodes and compliance are all decided from data.
     */
    public static HashMap<String,String> checkAndMoveDB(Long dbId) {
        return checkAndMoveDB(dbId, null, null, null, false);
    }

    /**
     * Never throws: every failure is caught, logged and appended to PRE_ANALYSIS. STATUS becomes
     * SUCCESS only when the move ran and the engine user property was stored. Passing both
     * controllers disables node swapping, and isCompliant skips the ANSI test.
     */
    public static HashMap<String,String> checkAndMoveDB(Long dbId, Integer dbType, Integer defaultController, Integer fallbackController, boolean isCompliant) {
        StringBuilder sb = new StringBuilder();
        HashMap<String,String> dbMovementLogs = new HashMap<>();
        initializeHashMap(dbMovementLogs, String.valueOf(dbId));
        try {
            long zuId = ZDBSecurityAPI.getDBOwnerZUID(dbId, null);
            boolean isZohoCorpUser = isZohoCorpUser(zuId);
            // Both controllers must be given for the caller's node choice to be kept as is; with
            // only one given, checkNodeSize may still swap them.
            boolean skipNodeShuffle = defaultController != null && fallbackController != null;

            // The zuid setting is matched as a #-delimited token; for example, "#101#205#"
            // disables 205 but not 20.
            if ((isZohoCorpUser && ZDBGlobalSettings.get("zohocorp.only.usermovement.disable", "false").equalsIgnoreCase("true")) || ZDBGlobalSettings.get("user.movement.disable.zuids", "").contains("#" + zuId + "#")) {
                sb.append("User Movement is disabled for this user");
            } else if (ColDBAdminUtil.isVWUser(dbId, null)) {
                sb.append("DB already moved to ColDB");
            } else {
                AdvancedEngine adv = new AdvancedEngine(dbType, defaultController, fallbackController, zuId, dbId, sb);
                // checkNodeSize may swap adv's controllers, so the node ids are read from adv only
                // after it returns.
                if (adv.isDBTypeSet() && checkNodeSize(sb, adv, skipNodeShuffle)) {
                    // Short-circuit order: the share-filter check runs first, and the ANSI test
                    // runs only if it passes and isCompliant is false. The ANSI test uses the
                    // default node chosen after any swap.
                    boolean canMoveDB = enableCaseInsensitiveFilterCriteriaIfRequired(zuId, dbId, sb) && (isCompliant || ansiTest(dbId, adv.defaultController, dbMovementLogs));
                    // Copied into locals because the transaction lambda below can only capture
                    // effectively final variables.
                    long defaultNodeId = adv.defaultController;
                    long fallbackNodeId = adv.fallbackController;
                    if (canMoveDB) {
                        ZDBPackageAccessUtil.InvokeInsideTransaction iit = callBackData -> {
                            ColDBAdminUtil.addVWDBUserAloneDatabase(dbId, zuId, defaultNodeId, fallbackNodeId, 1);
                            return true;
                        };
                        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
                        // The sync runs after the movement transaction has committed and uses the
                        // columnar node mapped from the default controller, not the controller id
                        // itself.
                        AdminAction.invokeDBIDSync(dbId, ColDBAdminUtil.getColDBNodeFromControllerID(defaultNodeId).intValue());
                        sb.append("<br>DB ").append(dbId).append(" moved to ColDB successfully !! ");
                        // Stores the engine type number as the property value, e.g. "2"; if this
                        // fails the workspace has still been moved but is reported as FAILURE.
                        boolean propAdded = addUserProp(zuId, sb, "dbonly.coldb.engine.enable", adv.dbType);
                        dbMovementLogs.put(STATUS, propAdded ? "SUCCESS" : "FAILURE");
                    }
                }
                // Reached whenever AdvancedEngine was built, even when a check failed, so failed
                // rows still show their engine; an exception in the constructor leaves DB_TYPE
                // empty.
                dbMovementLogs.put(DB_TYPE, COLDB_TYPES[adv.dbType - 1]);
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Error Occurred while Moving Database to Advanced Engine", exception);
            sb.append("Error Occurred").append(exception.getMessage());
        }
        dbMovementLogs.put(PRE_ANALYSIS, sb.toString());
        return dbMovementLogs;
    }

    /**
     * Skips the write when the stored value already equals value.toString() and counts that as
     * success. Otherwise it writes in its own transaction, returning false only when an exception
     * occurs.
     */
    private static boolean addUserProp(long zuId, StringBuilder sb, String prop, Object value) {
        try {
            String userProp = ZDBUserProps.getUserProp(prop, zuId);
            if (userProp != null && userProp.equals(value.toString())) {
                sb.append("  user prop already enabled for user");
                return true;
            }
            ZDBPackageAccessUtil.InvokeInsideTransaction iit = callBackData -> {
                ZDBUserProps.updateUserProp(prop, value.toString(), zuId);
                return true;
            };
            ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred while adding property to ZUID" + zuId, e);
            return false;
        }
    }

    /**
     * Returns true when the workspace has no share-filter criteria. It also returns true when
     * criteria exist, the case-insensitive setting is on and the owner's property could be set.
     * The owner's zuid is added to a success or failure Redis set accordingly. Any exception
     * returns false.
     */
    private static boolean enableCaseInsensitiveFilterCriteriaIfRequired(Long zuId, long dbId, StringBuilder sb) {
        boolean noFilterCriteriaPresent = true;
        boolean caseInsensitiveStatus = false;
        sb.append("<br>Share Filter Check : ");
        try {
            String sql = SQLQueryAPI.getSQLString("GetFilterCriteriaForDB", new Object[][]{
                    new Object[] {"DBID", dbId}
            });
            ArrayList<Object[]> criteriaList = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
            if (criteriaList != null && criteriaList.size() > 0) {
                sb.append("Found Filter criteria for DB : <b>").append(dbId).append("</b>");
                noFilterCriteriaPresent = false;
            }
            // When criteria exist, the setting is on and addUserProp fails, nothing is added to
            // either set and the result stays false without the ".So Failed" note.
            if (!noFilterCriteriaPresent) {
                if ("true".equalsIgnoreCase(ZDBGlobalSettings.get("coldb.user.sharecriteria.caseinsensitive.enable", "false"))) {
                    if (addUserProp(zuId, sb, "sharecriteria.caseinsensitive.enable", "true")) {
                        noFilterCriteriaPresent = true;
                        caseInsensitiveStatus = true;
                        RedisAPI.sadd(GENERAL, "ADVANCED_ENGINE_MOVEMENTSHARE_FILTER_CASEINSENSITIVE_USERS_LIST", zuId+"");
                    }
                } else {
                    sb.append(".So Failed");
                    RedisAPI.sadd(GENERAL, "ADVANCED_ENGINE_MOVEMENTSHARE_FILTER_FAILURE_LIST", zuId+"");
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in checking share filter criteria ", e);
            sb.append("Unexpected exception occurred Refer logs").append(e.getMessage());
            noFilterCriteriaPresent = false;
        }
        if (noFilterCriteriaPresent) {
            sb.append(".Success");
            if (caseInsensitiveStatus)  {
                sb.append("<br>Case Insensitive : Success");
            }
        }
        return noFilterCriteriaPresent;
    }

    /**
     * Returns true only when the engine reports the status text "ANSI Standard Supported" for the
     * workspace on the given default node. In every other case it returns false, whatever the
     * thresholds below, and writes the failure counts and analyses into ANSI_ANALYSIS. The
     * thresholds only decide whether recently used failing tables are counted and recorded in
     * Redis. A malformed or incomplete JSON reply throws to the caller.
     */
    private static boolean ansiTest(Long dbId, Long defaultController, HashMap<String,String> dbMovementLogs) throws Exception {
        StringBuilder sb = new StringBuilder();
        int recentlyAccessedFailedQTs = 0;
        int recentlyAccessedFailedFormulas = 0;
        sb.append("Ansi Check : ");
        String result = AdminAction.checkANSIStandardForDB(dbId, defaultController.intValue(), "ANSIQUERYCHECK", false);
        JSONObject json = new JSONObject(result);
        if(!json.getString("STATUS").equals("ANSI Standard Supported")) {
            sb.append("FAILURE").append("<br>");
            int queryFailureCount = json.getInt("QT_FAILURE_COUNT");
            String queryAnalysis = json.getString("QUERYANALYSIS");
            // ERRORCOUNT covers both kinds of failure, so the formula count is the remainder; for
            // example, ERRORCOUNT 7 with QT_FAILURE_COUNT 3 gives 4.
            int formulaFailureCount = json.getInt("ERRORCOUNT") - queryFailureCount;

            // The count is compared strictly below the setting; with a limit of 5, three query
            // failures are analysed.
            if(queryFailureCount < Integer.parseInt(ZDBGlobalSettings.get("zdb.db.movement.max.allowed.errorQT","0"))) {
                ZRGraphModel graphModel = ZDBCacheAPI.getDBConfig(dbId, null).getGraphModel();
                JSONArray jsonArray = new JSONArray(queryAnalysis);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // A table counts as recently used when its object id has a field in the daily
                    // access-stats hash for this workspace; only the presence of a value is
                    // checked.
                    String count = RedisAPI.hget(STATS, "PREGENERATIONOBJACCESSED_" + RedisUtil.dateString + "SYNCBASED_" + dbId,
                            graphModel.getTableObjectIdFromTableId(jsonArray.getJSONArray(i).getLong(0)) + "");
                    recentlyAccessedFailedQTs += count != null ? 1 : 0;
                }
                RedisAPI.sadd(GENERAL, "ADVANCED_ENGINE_MOVEMENTANSI_MIN_COUNT_QUERY_FAILURE_LIST", String.valueOf(dbId), String.valueOf(queryFailureCount), String.valueOf(recentlyAccessedFailedQTs));
            }
            if (formulaFailureCount < Integer.parseInt(ZDBGlobalSettings.get("zdb.db.movement.max.allowed.formula.failures","0"))) {
                ZRGraphModel graphModel = ZDBCacheAPI.getDBConfig(dbId, null).getGraphModel();
                JSONArray jsonArray = new JSONArray(queryAnalysis);
                // Same counting as the query loop, but it reads position 1 of each analysis entry
                // instead of position 0.
                for (int i = 0; i < jsonArray.length(); i++) {
                    String count = RedisAPI.hget(STATS, "PREGENERATIONOBJACCESSED_" + RedisUtil.dateString + "SYNCBASED_" + dbId,
                            graphModel.getTableObjectIdFromTableId(jsonArray.getJSONArray(i).getLong(1)) + "");
                    recentlyAccessedFailedFormulas += count != null ? 1 : 0;
                }
                RedisAPI.sadd(GENERAL, "ADVANCED_ENGINE_MOVEMENTANSI_MIN_COUNT_QUERY_FAILURE_LIST", String.valueOf(dbId), String.valueOf(formulaFailureCount), String.valueOf(recentlyAccessedFailedFormulas));
            }
            sb.append("QT_FAILURE_COUNT").append(" : ").append(queryFailureCount).append("<br>");
            sb.append("QUERYANALYSIS").append(" : ").append(queryAnalysis).append("<br>");
            sb.append("FORMULA_FAILURE_COUNT").append(" : ").append(json.getString("FORMULA_FAILURE_COUNT")).append("<br>");
            sb.append("CUSTOM_FORMULA_ANALYSIS").append(" : ").append(json.getString("CUSTOM_FORMULA_ANALYSIS")).append("<br>");
            sb.append("AGGREGATE_FAILURE_COUNT").append(" : ").append(json.getString("AGGREGATE_FAILURE_COUNT")).append("<br>");
            sb.append("AGGREGATE_FORMULA_ANALYSIS").append(" : ").append(json.getString("AGGREGATE_FORMULA_ANALYSIS")).append("<br>");
            dbMovementLogs.put(ANSI_ANALYSIS, sb.toString());
            return false;
        } else {
            dbMovementLogs.put(ANSI_ANALYSIS, "SUCCESS");
            return true;
        }
    }

    /**
     * Fails when both nodes hold more than maxDBLimit workspaces, or when the default node's disk
     * usage is unknown (-1) or above maxMemoryLimit percent. It otherwise makes the less loaded
     * node the default unless skipNodeShuffle is set. Example with limit 100: default 120 and
     * fallback 80 are not both over the limit, so the nodes swap and the 80-workspace node becomes
     * the default.
     */
    private static boolean checkNodeSize(StringBuilder sb, AdvancedEngine adv, boolean skipNodeShuffle) {
        sb.append("<br> Node Size Check : ");
        try {
            long defaultDBCount = 0, fallbackDBCount = 0;
            HashMap<Long, Long> dbCount = getExistingDBCount(adv.defaultController, adv.fallbackController);
            // Unboxing is safe because getExistingDBCount puts a zero for both ids.
            defaultDBCount = dbCount.get(adv.defaultController);
            fallbackDBCount = dbCount.get(adv.fallbackController);

            if (defaultDBCount > adv.maxDBLimit && fallbackDBCount > adv.maxDBLimit) {
                sb.append("Both default: ").append(adv.defaultController).
                        append("and fallback controllers").append(adv.fallbackController).append("have more than <b>").
                        append(adv.maxDBLimit).append("</b> databases").
                        append("Kindly add machine or change the node ids in the property");
                return false;
            } else if (defaultDBCount > fallbackDBCount && !skipNodeShuffle) {
                switchNodes(adv);
                LOGGER.log(Level.INFO, "Shuffled Nodes. Default Controller is {0}", adv.defaultController);
            }

            // Checks the default node after any swap; the error detail goes to a throwaway
            // builder, so sb reports only the -1.
            int actualMemory = getActualMemory(new StringBuilder(), adv.defaultController);
            if (actualMemory == -1 || actualMemory > adv.maxMemoryLimit) {
                sb.append("Default node's memory size is large <b>").append(actualMemory).
                        append("% </b> . Max allowed limit is <b>").append(adv.maxMemoryLimit).append("% </b>. So can't proceed");
                return false;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in checking resource ",e);
            sb.append("Unexpected exception occurred Refer logs : ").append(e.getMessage());
            return false;
        }
        sb.append("Succeeded");
        return true;
    }

    /**
     * Maps controller id to workspace count from columns 1 and 2 of the query. The zero defaults
     * keep nodes that hold no workspaces in the map, and equal ids share one entry.
     */
    private static HashMap<Long, Long> getExistingDBCount(long default_node, long fallback_node) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetControllerDBCount", new Object[][]{
                new Object[] {"DEFAULT_NODEID", default_node},
                new Object[] {"FALLBACK_NODEID", fallback_node}
        });
        HashMap<Long, Long> dbCount = new HashMap<>();
        SQLQueryAPI.getAsHashmap(sql, dbCount, 1, 2, false, new RptSQLAdapter(ZDBSecurityConstants.COLDBNAMESPACEZSOID));
        dbCount.putIfAbsent(default_node , 0L);
        dbCount.putIfAbsent(fallback_node,0L);
        return dbCount;
    }

    /**
     * Swaps in place on the shared AdvancedEngine, so later reads of defaultController in
     * checkAndMoveDB see the new order.
     */
    private static void switchNodes(AdvancedEngine advancedEngine) {
        long temp = advancedEngine.defaultController;
        advancedEngine.defaultController = advancedEngine.fallbackController;
        advancedEngine.fallbackController = temp;
    }

    /**
     * Returns the node's disk usage as an integer percentage, or -1 if the node lookup fails or
     * the reply is not an integer; the raw reply is appended to sb for diagnosis.
     */
    public static int getActualMemory(StringBuilder sb, long defaultController) {
        String result = "";
        try {
            Long nodeId = ColDBAdminUtil.getColDBNodeFromControllerID(defaultController);
            result = AdminAction.getDiskUsage(nodeId.intValue());
            return Integer.parseInt(result);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "User Movement task get actual memory error ", e);
            sb.append("Error occurred while getting actual memory used : ").append(result).append("  Exception : ").append(e.getMessage());
            return -1;
        }
    }

    /**
     * Builds the report body; if building it fails, the subject gets a "Failure - " prefix and the
     * exception text is appended to whatever body was built, so a mail is still sent. Only an
     * exception from the send itself reaches the caller.
     */
    public static void sendMail(HashMap<String, Object> json) throws Exception {
        String subject = "USER MOVEMENT TO ADVANCED ENGINE TASK STATUS";
        String message = "";
        StringBuilder sb = new StringBuilder();

        // Index i counts rows whose DB_TYPE is COLDB_TYPES[i], filled by getAsHTMLTable through
        // addCount.
        int movedCount[] = new int[]{0, 0, 0};
        int failedCount[] = new int[]{0, 0, 0};

        try {
            String successString = getAsHTMLTable("SUCCESS", json, movedCount);
            String failureString = getAsHTMLTable("FAILURE", json, failedCount);
            sb.append("Team,<br><br>User Movement to Advanced Engines Task Status ( ").append(ZDBGeneralUtil.getAnalyticsServerUrl()).append(") <b>").
                    append(json.get("TIMEOUT")).append("</b><br><br>");
            sb.append("<hr><h2> Moved DB count </h2>");
            sb.append(COLDB_TYPES[0]).append(" : ").append(movedCount[0]);
            sb.append("<br>").append(COLDB_TYPES[1]).append(" : ").append(movedCount[1]);
            sb.append("<br>").append(COLDB_TYPES[2]).append(" : ").append(movedCount[2]).append("<br><br>");
            sb.append("<hr><h2> Successfully moved DB list </h2>");
            sb.append(successString);
            sb.append("<br><hr><h2> Failed/skipped DB list </h2>");
            sb.append(failureString);
            sb.append("<br><hr><h2>Newly added skiplist DB </h2>").append(json.get("NEWSKIPLIST"));
            sb.append("<br><hr><h2>Filter criteria skiplist DB </h2>").append(RedisAPI.smembers(GENERAL, "ADVANCED_ENGINE_MOVEMENTANSI_MIN_COUNT_QUERY_FAILURE_LIST").toString());
            sb.append("<br><hr><h2>Overall skiplist DB </h2>").append(RedisAPI.smembers(GENERAL, "ADVANCED_ENGINE_MOVEMENTSKIPLIST").toString());
            sb.append("<br><hr><h2>Overall temp moved DB </h2>").append(RedisAPI.smembers(GENERAL, "ADVANCED_ENGINE_MOVEMENTTEMP_MOVED_LIST").toString());
        } catch (Exception exception) {
            subject = "Failure - " +subject;
            message = "Exception : " +exception.getMessage();
            LOGGER.log(Level.SEVERE, "Excpetion while creating mail ", exception);
        } 
        // The address comes from a setting with a fixed default and is passed twice to the mail
        // utility.
        String mail = ZDBGlobalSettings.get("zdb.user.movement.mail", "alerts@reports.example");
        ZDBMailUtil.send(subject,sb.toString()+message, mail,mail,"system_generated",null);
    }

    /**
     * Per-workspace engine choice: dbType 1–3 (an index into COLDB_TYPES plus one), the default
     * and fallback controller ids, and the node limits for that type; checkNodeSize may swap the
     * controllers.
     */
    private static class AdvancedEngine {
        int dbType = -1;
        long defaultController = 0, fallbackController = 0, maxMemoryLimit, maxDBLimit;

        /**
         * A given dbType is taken as is, with missing controllers stored as 0; otherwise the type
         * is derived from data. If either controller is still 0, both come from the static table,
         * and an unknown type throws RuntimeException from setRequiredParams or setMaxLimits.
         */
        AdvancedEngine(Integer dbType, Integer defaultController, Integer fallbackController, long zuId, long dbId, StringBuilder sb) throws Exception {
            if (dbType != null) {
                this.dbType = dbType;
                this.defaultController = defaultController != null ? defaultController.intValue() : 0;
                this.fallbackController = fallbackController != null ? fallbackController.intValue() : 0;
            } else {
                setDBType(zuId, dbId, sb);
            }
            
            if (this.defaultController == 0 || this.fallbackController == 0) {
                setRequiredParams();
            }
            setMaxLimits();
        }

        /**
         * Replaces both controllers together, so a caller's single non-zero controller is
         * discarded.
         */
        void setRequiredParams() {
            switch(dbType) {
                case 1 :
                    defaultController = controllerIds[VW_DEFAULT];
                    fallbackController = controllerIds[VW_FALLBACK];
                    break;
                case 2 :
                    defaultController = controllerIds[CSTORE_DEFAULT];
                    fallbackController = controllerIds[CSTORE_FALLBACK];
                    break;
                case 3:
                    defaultController = controllerIds[CSTORE_CORP_DEFAULT];
                    fallbackController = controllerIds[CSTORE_CORP_FALLBACK];
                    break;
                default :
                    throw new RuntimeException("Unknow DB Type");
            }
        }

        /**
         * The limits list is positional; for example, with defaults dbType 2 reads positions 2 and
         * 3, giving at most 100 workspaces per node and 50 percent disk usage.
         */
        void setMaxLimits() {
            switch(dbType) {
                case 1 :
                    maxDBLimit = getPropertyValue(MAX_LIMITS, MAX_LIMITS_DEFAULT_VALUES, VW_MAXUSER_LIMIT);
                    maxMemoryLimit = getPropertyValue(MAX_LIMITS, MAX_LIMITS_DEFAULT_VALUES, VW_MAXMEMORY_LIMIT);
                    break;
                case 2 :
                    maxDBLimit = getPropertyValue(MAX_LIMITS , MAX_LIMITS_DEFAULT_VALUES , CSTORE_MAXUSER_LIMIT);
                    maxMemoryLimit = getPropertyValue(MAX_LIMITS , MAX_LIMITS_DEFAULT_VALUES , CSTORE_MAXMEMORY_LIMIT);
                    break;
                case 3 :
                    maxDBLimit = getPropertyValue(ZOHO_CORP_MAX_LIMITS , ZOHO_CORP_MAX_LIMITS_DEFAULT_VALUES , ZOHO_CORP_MAX_USER_LIMIT);
                    maxMemoryLimit = getPropertyValue(ZOHO_CORP_MAX_LIMITS , ZOHO_CORP_MAX_LIMITS_DEFAULT_VALUES , ZOHO_CORP_MAX_MEMORY_LIMIT);
                    break;
                default:
                    throw new RuntimeException("Unknow DB Type");
            }
        }

        /**
         * Expects the array laid out as [default, fallback, dbType].
         */
        void setControllers(int[] controllers) {
            dbType =  controllers[2];
            defaultController = controllers[0];
            fallbackController = controllers[1];
        }

        boolean isDBTypeSet() {
            return dbType != -1;
        }

        /**
         * Precedence: controllers configured in the owner's properties, then corp users get type
         * 3, then more than vwMinLimit rows gives type 1, and otherwise type 2. With the default
         * limit of 2,000,000, a workspace of 2,500,000 rows gets type 1 and one of 300,000 rows
         * gets type 2.
         */
        void setDBType(long zuId, long dbId, StringBuilder sb) throws Exception {
            Long usedRows = ZRResource.getRowCountOfDB(dbId);
            sb.append("Row Count : ").append(usedRows);
            int []controllerIds = ColDBAdminUtil.getControllerIdsIfConfigured(zuId);
            if(controllerIds != null) {
                setControllers(controllerIds);
                sb.append("<br> Configured in user prop");
            } else if(isZohoCorpUser(zuId)) {
                dbType = 3;
            } else if (usedRows > vwMinLimit) {
                dbType = 1;
            } else {
                dbType = 2;
            }
        }
    }

    /**
     * Renders the report rows whose STATUS equals type and counts them per engine label into
     * counter. Every row gets the same date, the day the report is built.
     */
    public static String getAsHTMLTable(String type, HashMap<String,Object> json, int[] counter) throws Exception {
        StringBuilder success = new StringBuilder("<table border=1>"+
                "<tr><th>DATE</th><th>DBID</th><th>DBTYPE</th><th>PRE_ANALYSIS</th><th>ANSI_ANALYSIS</th></tr>");
        ArrayList<HashMap<String,String>> infoArray = (ArrayList<HashMap<String,String>>)json.get("INFOARRAY");
        String cur_date = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
 
        for(HashMap<String,String> info : infoArray) {
            if(type.equals(info.get(STATUS))) {
                printTable(success, info, cur_date);
                addCount(counter, info.get(DB_TYPE));
            }
        }
        success.append("</table>");
        return success.toString();
    }

    /**
     * Labels outside COLDB_TYPES, such as the empty initial DB_TYPE, leave the counters unchanged.
     */
    private static void addCount(int[] counter, String type) {
        switch(type) {
            case "Vectorwise" : counter[0]++;
            break;
            case "CStore" : counter[1]++;
            break;
            case "CStore(CORP)" : counter[2]++;
            default : return;
        }
    }

    /**
     * Cell values are inserted without escaping, so the <br> and <b> fragments built up in the
     * analysis text render as markup.
     */
    public static void printTable(StringBuilder sb, HashMap<String,String> info, String dateString) {
        sb.append("<tr><td width=\"7%\">").append(dateString).append("</td>")
            .append("<td width=\"7%\">").append(info.get("DBID")).append("</td>")
            .append("<td width=\"7%\">").append(info.get(DB_TYPE)).append("</td>")
            .append("<td width=\"25%\">").append(info.get(PRE_ANALYSIS)).append("</td>")
            .append("<td>").append(info.get(ANSI_ANALYSIS)).append("</td></tr>");
    }

    /**
     * Whether the owner's workspaces may not move to the columnar engine: movement is off for the
     * owner (user.movement.disable.zuids, #-delimited), for the company's own users when
     * zohocorp.only.usermovement.disable is set, or for workspaces of the creating service
     * (user.movement.disable.services, #-delimited).
     */
    public static boolean isMovementDisabled(long zuId, String createdByService) {
        // The zuid and corp checks match those in checkAndMoveDB. The service check is added here
        // and is skipped when createdByService is null. The corp lookup runs first on every call
        // because it is the left operand of the short-circuit chain.
        return (isZohoCorpUser(zuId) && ZDBGlobalSettings.get("zohocorp.only.usermovement.disable", "false").equalsIgnoreCase("true"))
                || ZDBGlobalSettings.get("user.movement.disable.zuids", "").contains("#" + zuId + "#")
                || (createdByService != null && ZDBGlobalSettings.get("user.movement.disable.services", "").contains("#" + createdByService + "#"));
    }
}
