/*
 * Collects per-thread counts and elapsed times for twelve call categories during a request, then
 * turns them into a stats string and a slowness reason. Callers feed totals through setTimeTaken
 * while the request runs. getStatsResult then adds the overall time, optionally folds in
 * instrumented remote calls, and calls calculate, which corrects overlapping categories, derives
 * the app-tier share and picks the largest category. The category constants index both the
 * ZRStatsThread arrays and TYPE_ARRAY, so their values must match that array's order. Separately,
 * usageStatsForAPI keeps Redis counters of committed truncate imports per object.
 */
package com.adventnet.zoho.db.util;

import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.redis.RedisHistogram;
import com.adventnet.zoho.db.redis.RedisUtil;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.bi.serverframework.redis.pipeline.RedisPipeAPI;
import com.zoho.instrument.Call;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;
import com.zoho.instrument.sql.SQLCall;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to implement the generation of request stats results
 *
 */
public class ZRStatsUtil implements ZDBReportAPIConstants, RedisConstants {
    private static final Logger LOGGER = Logger.getLogger(ZRStatsUtil.class.getName());

    /**
     * Indices into the per-thread count and timetaken arrays and into TYPE_ARRAY. SIZE is the
     * array length, and calculate treats every index below APPTIER as a measured category.
     */
    public static final int DATA_QUERY = 0;
    public static final int COLDBDATAQUERY = 1;
    public static final int REMOTEDB_DATA_QUERY = 2;
    public static final int METADATA_QUERY = 3;
    public static final int QTWAIT = 4;
    public static final int QTPROCESS = 5;
    public static final int COLDBSYNC = 6;
    public static final int REDISCALLS = 7;
    public static final int HTTPCALLS = 8;
    public static final int DATA_CACHE = 9;
    public static final int APPTIER = 10;
    public static final int OVERALL = 11;
    public static final int SIZE = 12;

    /**
     * Labels used as the slowness reason, where position i names category i, so the array has SIZE
     * entries.
     */
    public static final String[] TYPE_ARRAY = {"DATA_QUERY","COLDB_DATA_QUERY","REMOTEDB_DATA_QUERY","METADATA_QUERY","QTWAIT","QTPROCESS","COLDBSYNC","REDISCALLS","HTTPCALLS","DATA_CACHE","APPTIER","OVERALL"};

    /**Stores the timetaken (in timetaken array) and count (in count array) for each call type in a thread.<br>
     * The order of the type in the arrays is the order of TYPE_ARRAY
     */
    public static ThreadLocal statsTL = new ThreadLocal(){
        // Supplies a fresh ZRStatsThread the first time a thread calls get, so each thread
        // accumulates its own totals without locking.
        @Override
        public ZRStatsThread initialValue(){
            return new ZRStatsThread();
        }
    };

    /**
     * Method to add the timetaken and increase the respective count by one.
     * @param type
     * @param timeTaken
     */
    public static void setTimeTaken(int type, long timeTaken){
        // Counts one call per recorded duration.
        setTimeTaken(type, timeTaken, 1L);
    }

    /**
     * Method to increase the respective timetaken and count with the given increase values
     * @param type
     * @param timeTaken
     * @param count
     */
    public static void setTimeTaken(int type, long timeTaken, long count){
        // type must lie between 0 and SIZE-1 or the array access throws. Counts and times are
        // added, so repeated calls for the same type sum up.
        ZRStatsThread tl = (ZRStatsThread) statsTL.get();
        tl.count[type] += count;
        tl.timetaken[type] += timeTaken;
    }

    public static long getTimeTaken(int type){
        ZRStatsThread tl = (ZRStatsThread) statsTL.get();
        return tl.timetaken[type];
    }

    public static long getCount(int type){
        ZRStatsThread tl = (ZRStatsThread) statsTL.get();
        return tl.count[type];
    }

    /**
     * Method to calculate the app tier timetaken and set the slowness reason
     * @param req
     */
    public static void calculate(ZDBRequest req) {
        // maxType starts at DATA_QUERY, so if no measured time is above zero and the app tier is
        // not above zero either, the reason reported is DATA_QUERY.
        long maxTime = 0;
        int maxType = 0;
        ZRStatsThread tl = (ZRStatsThread) statsTL.get();
        // METADATA_QUERY totals are treated as including the DATA_QUERY totals, which are taken
        // out here. This changes the stored values, so a second call on the same thread would
        // subtract them again.
        if (tl.count[METADATA_QUERY] > 0 ) {
            tl.count[METADATA_QUERY] -= tl.count[DATA_QUERY];
            tl.timetaken[METADATA_QUERY] -= tl.timetaken[DATA_QUERY];
        }
        // HTTPCALLS is likewise treated as including COLDBSYNC, which is subtracted so the same
        // time is not counted twice.
        if (tl.count[COLDBSYNC] > 0 ) {
            tl.count[HTTPCALLS] -= tl.count[COLDBSYNC];
            tl.timetaken[HTTPCALLS] -= tl.timetaken[COLDBSYNC];
        }
        long knownTime = 0;
        // Sums indices 0 to 9 and tracks the largest; the strict comparison keeps the earlier
        // index on ties.
        for(int i=0 ; i< APPTIER ; i++) {
            long temp = tl.timetaken[i];
            knownTime += temp;
            if(temp > maxTime) {
                maxTime = temp;
                maxType = i;
            }
        }
        // App tier is the overall time minus all measured categories, e.g. OVERALL 1000 with known
        // 700 gives 300. It wins only if strictly greater than the largest measured time, so with
        // DATA_QUERY at 400 the reason stays DATA_QUERY.
        tl.timetaken[APPTIER] = tl.timetaken[OVERALL] - knownTime;
        if(tl.timetaken[APPTIER] > maxTime ) {
            maxType = APPTIER;
        }
        // For the column-store categories the reason is extended with engine type and cause, each
        // prefixed by an underscore only when the attribute is present.
        if (maxType == COLDBDATAQUERY || maxType == COLDBSYNC) {
            String coldbType = handleNull(req.getAttribute("COLDB_ENGINE_TYPE"));
            String reason = handleNull(req.getAttribute("COLDB_DATA_SLOWNESS_REASON"));
            req.setAttribute("SLOWNESS_REASON", TYPE_ARRAY[maxType]+ coldbType + reason);
        } else {
            req.setAttribute("SLOWNESS_REASON", TYPE_ARRAY[maxType]);
        }
    }

    /**
     * OVERALL must be recorded before computeResult, because calculate derives the app tier from
     * it. On any exception the caller gets the literal "Exception" instead of the stats string,
     * and the finally block records the processing time in either case.
     */
    public static String getStatsResult(ZDBRequest req, long timeTaken) {
        long startTime = System.currentTimeMillis();
        try {
            setTimeTaken(OVERALL, timeTaken);
            return computeResult(req, timeTaken);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured in ZRStats ", e);
            return "Exception";
        } finally {
            long timeToProcess = System.currentTimeMillis() - startTime;
            RedisHistogram.add(8, timeToProcess);
            LOGGER.log(Level.INFO, "Time taken for ZR stats collection {0}", timeToProcess);
        }
    }

    public static String computeResult(ZDBRequest req, long timeTaken) {
        // Instrumented remote calls are added for requests over 5000 ms when zr.stats.inst.enable
        // is true, or for every request when zr.stats.inst.enableall is true. Both default to
        // true, so by default every request is instrumented.
        if ( (timeTaken > 5000 && Boolean.parseBoolean(ZDBGlobalSettings.get("zr.stats.inst.enable", "true"))) || Boolean.parseBoolean(ZDBGlobalSettings.get("zr.stats.inst.enableall", "true"))) {
                addInstrumentEntries(req);
        }
        calculate(req);
        StringBuilder sb = new StringBuilder();
        ZRStatsThread tl = (ZRStatsThread) statsTL.get();
        // Writes count then time for each of the 12 categories, giving 24 comma-separated numbers
        // such as "2,150,0,0,...". The last character removed is the trailing comma.
        for(int i=0; i< SIZE ; i++) {
            sb.append(tl.count[i]).append(",").append(tl.timetaken[i]).append(",");
        }
        String str = sb.toString();
        return str.substring(0, str.length() - 1);
    }

    private static void addInstrumentEntries(ZDBRequest req) {
        // Without an instrumentation request nothing is added, and calculate still runs on the
        // totals already recorded.
        Request miRequest = InstrumentManager.getCurrentRequest();
        if (miRequest == null) {
            LOGGER.log(Level.SEVERE, "MIRequest is null. Can't proceed in ZRStatsUtil");
            return;
        }
        // Threshold in milliseconds above which an SQL call is kept for debugging; the default is
        // 3600000.
        long metaQueryMaxTime = Long.parseLong(ZDBGlobalSettings.get("zr.metaquery.monitor.maxtime", "3600000"));
        Iterator iterator = miRequest.getRemoteCalls();
        while (iterator.hasNext()) {
            Call call = (Call) iterator.next();
            String callType = call.getCallType();
            long duration = call.getDuration();
            // SQL durations go to METADATA_QUERY, Redis durations to REDISCALLS, and both HS and
            // HT to HTTPCALLS; any other call type is not counted.
            switch (callType) {
                case "SQ": //SQL call
                    setTimeTaken(METADATA_QUERY, duration);
                    if (duration > metaQueryMaxTime) {
                        SQLCall sqlCall = (SQLCall)call;
                        String query = sqlCall.getQuery();
                        // Slow queries containing "T_" are counted but not stored.
                        if (!query.contains("T_")) {
                            storeForDebugging(query, duration);
                        }
                    }
                    break;
                case "RE": //Redis call
                    setTimeTaken(REDISCALLS, duration);
                    break;
                case "HS":
                    setTimeTaken(HTTPCALLS, duration);
                    break;
                case "HT":
                    setTimeTaken(HTTPCALLS, duration);
                    break;
            }
        }
    }

    private static void storeForDebugging(String query, long duration) {
        try {
            // Pushes "dbMasterId::schemaName::query::duration" onto a per-date Redis list.
            // Failures are logged and do not affect the stats result.
            RedisPipeAPI.lpush(STATS, RedisUtil.dateString + "SLOW_METADATA_QUERIES_QUEUE",
                    ((APIFactoryProvider.getThreadLocalAPI().getDBMasterId() + "::") + APIFactoryProvider.getThreadLocalAPI().getSchemaName() + "::" + query + "::" + duration));
            RedisHistogram.add(17, duration);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while storing slow meta query for debugging ", e);
        }
    }

    public static void usageStatsForAPI(ZDBRequest req, String action) {
        // The method does nothing when zr.usage.stats.api is false, and requests without an OBJID
        // attribute are skipped.
        if(!Boolean.parseBoolean(ZDBGlobalSettings.get("zr.usage.stats.api", "true"))) {
            return;
        }
        try {
            Object objID = req.getAttribute("OBJID");
            if (objID == null) {
                return;
            }
            long zuId = ZDBGeneralUtil.getOwnerZuid(req);
            String objIdString = objID.toString();
            // A committed TRUNCATEADD import increments a per-object counter in the dated
            // IMPORT_TRUNCATE_STATS hash. Once the counter passes 10, e.g. on the 11th such
            // import, it is moved to the owner's totals.
            if (action.equalsIgnoreCase("IMPORT") && "TRUNCATEADD".equalsIgnoreCase(req.getParam("ZOHO_IMPORT_TYPE", "APPEND")) && "true".equals(req.getParam("ZOHO_CANCOMMIT", "false"))) {
                long value = RedisAPI.hincrBy(STATS, RedisUtil.dateString + "IMPORT_TRUNCATE_STATS", objIdString, 1);
                if (value > 10) {
                    resetAPIUsageStats(zuId, objIdString, value);
                }
            } else if ((action.equalsIgnoreCase("IMPORT") && !"TRUNCATEADD".equalsIgnoreCase(req.getParam("ZOHO_IMPORT_TYPE", "APPEND"))) || action.equalsIgnoreCase("ADDROW") || action.equalsIgnoreCase("DELETE") || action.equalsIgnoreCase("UPDATE")) {
                // Any other write (a non-truncate import, ADDROW, DELETE or UPDATE) flushes an
                // existing counter to the owner's totals. A truncate import without ZOHO_CANCOMMIT
                // set to true changes nothing.
                String valueString = RedisAPI.hget(STATS, RedisUtil.dateString + "IMPORT_TRUNCATE_STATS", objIdString);
                if (valueString != null) {
                    resetAPIUsageStats(zuId, objIdString, Long.parseLong(valueString));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in usagestats for API ", e);
        }
    }

    /**
     * Deletes the object's counter and adds value minus one to the owner's
     * ACTION_APIADDITIONAL_CANBE_SKIPPED_TRUNCATE field, so a counter of 11 adds 10 and a counter
     * of 3 adds 2.
     */
    private static void resetAPIUsageStats(long zuId, String objIdString, long value) {
        RedisAPI.hdel(STATS, RedisUtil.dateString + "IMPORT_TRUNCATE_STATS", objIdString );
        RedisAPI.hincrBy(STATS, RedisUtil.dateString + "_ZUIDBASED_" + zuId, "ACTION_APIADDITIONAL_CANBE_SKIPPED_TRUNCATE", value-1);
    }


    /**
     * Returns "_" plus the value, or an empty string for null, so an absent attribute leaves the
     * reason unchanged.
     */
    private static String handleNull(Object attribute) {
        return attribute != null ? "_" + attribute.toString() : "";
    }
}
