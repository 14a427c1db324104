/*
 * Runs geo SQL queries and turns each result set into a list, an array list or a map supplied by
 * the caller. Every helper ends in executeQuery. It first tries a columnar database adapter picked
 * by LoadBalancerByThreadCount. It reruns the query on a report SQL adapter under the geo database
 * user when that adapter is missing, is turned off by the "mapchart.enable.fetchfromvw" setting,
 * or throws. The variants that take a list run their queries one after another in list order and
 * add every result to the same container.
 */
package com.adventnet.zoho.za.zrmaps.mapAPI;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.columnardb.LoadBalancerByThreadCount;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.DefaultRSHandlers;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.tools.ZDBSchemaQueryController;
import com.zoho.reports.integ.RptSQLAdapter;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZRGeoQueryAPI {


    /**
     * One map is passed to the handler of every query, so entries from later queries are added to
     * the map built by earlier ones.
     */
    static public Map<Object, List<Object[]>> getResultAsMapOfListArray(List<String> queries, int keyColPos) throws Exception {
        Map<Object, List<Object[]>> result = new HashMap<>();
        getAsFillableMapOfListArr(result, queries, keyColPos, false);
        return result;
    }

    static List<Object[]> getResultAsListOfArray(List<String> queries) throws Exception {
        ArrayList<Object[]> result = new ArrayList<>();
        getAsFillableListOfArray(result, queries, false);
        return result;
    }

    static List<Object[]> getResultAsListOfArray(String query) throws Exception {
        ArrayList<Object[]> result = new ArrayList<>();
        getAsFillableListOfArray(result, query);
        return result;
    }


    static void getAsFillableListOfArray(ArrayList<Object[]> result, String query) throws Exception {
        executeQuery(query, new DefaultRSHandlers.FillableListOfArrayHandler(result, -1),null);
    }

    static void getAsFillableMapOfListArr(Map<Object, List<Object[]>> result, String query, int keyColPos) throws Exception {
        executeQuery(query, new DefaultRSHandlers.FillableMapWithListOfArrHandler(result, keyColPos),null);
    }

    static void getAsFillableListOfArray(ArrayList<Object[]> result, List<String> queries, Boolean parallelQuery) throws Exception {
        for (String query : queries) {
            getAsFillableListOfArray(result, query);
        }
    }

    static void getAsFillableMapOfListArr(Map<Object, List<Object[]>> result, List<String> queries, int keyColPos, Boolean parallelQuery) throws Exception {
        for (String query : queries) {
            getAsFillableMapOfListArr(result, query, keyColPos);
        }
    }

    /**
     * Values of column resultIdx from every query are appended to one raw list, with includeNull
     * passed as false to the list handler.
     */
    public static List<String> getResultAsList(List<String> queries, int resultIdx) throws Exception {
        ArrayList result = new ArrayList<String>();
        getResultAsFillableList(result, queries, resultIdx, false);
        return result;
    }

    public static List<String> getResultAsList(String query, int resultIdx) throws Exception {
        ArrayList result = new ArrayList<String>();
        getResultAsFillableList(result, query, resultIdx);
        return result;
    }

    public static void getResultAsFillableList(ArrayList result, List<String> queries, int resultIdx, Boolean parallelQuery) throws InterruptedException, Exception {
        for (String query : queries) {
            getResultAsFillableList(result, query, resultIdx);
        }
    }

    public static void getResultAsFillableList(ArrayList result, String query, int resultIdx) throws Exception {
        executeQuery(query, new FillableListHandler(result, resultIdx, false),null);
    }

    /**
     * keys.get(i) must be the key list for queryLst.get(i), so keys needs at least as many entries
     * as queryLst. The aligned lists are concatenated, so key lists of sizes 2 and 3 give a
     * 5-entry result.
     */
    public static List getResultAsListByPos(List<String> queryLst, int keyIdx, int valIdx, List keys) throws Exception {
        List result = new ArrayList();
        for(int i = 0; i < queryLst.size(); i++){
            String query = queryLst.get(i);
            List<String> keyLst = (List<String>) keys.get(i);
            result.addAll(getResultAsListByPos(query, keyIdx, valIdx, keyLst));
        }
        return result;
    }

    public static List getResultAsListByPos(String query, int keyIdx, int valIdx, List keys) throws Exception {
        return (List)executeQuery(query, new ResultAsListByKeyPos(keyIdx, valIdx, keys, false),null);
    }

    /**
     * Converts each result set with DefaultRSHandlers.ResultAsList and appends it to the caller's
     * list, then returns that same list, so one list can collect the output of several queries.
     */
    public static class FillableListHandler implements SQLQueryAPI.ResultSetHandler {
        ArrayList data = null;
        final Boolean includeNull;
        final int resultIdx;

        public FillableListHandler(ArrayList data, int resultIdx, Boolean includeNull) {
            this.data = data;
            this.includeNull = includeNull;
            this.resultIdx = resultIdx;
        }

        public Object handleResult(ResultSet rs, Object context) throws Exception {
            DefaultRSHandlers.ResultAsList lh = new DefaultRSHandlers.ResultAsList(resultIdx,includeNull);
            data.addAll((List) lh.handleResult(rs, context));
            return data;
        }
    }

    /**
     * Builds a list aligned with keys: slot i holds the value column of the row whose key column
     * matches keys[i], and stays null when no row matches.
     */
    public static class ResultAsListByKeyPos implements SQLQueryAPI.ResultSetHandler {
        final int keyColumn;
        final int valueColumn;
        final boolean includeNull;
        final List keys;
        final List resultList;

        public ResultAsListByKeyPos(int keyColumn, int valueColumn, List keys, boolean includeNull) {
            this.keyColumn = keyColumn;
            this.valueColumn = valueColumn;
            this.includeNull = includeNull;
            this.keys = keys;
            // The list is presized with nulls so set() can write any key's slot whatever order the
            // rows arrive in.
            resultList = new ArrayList(Collections.nCopies(keys.size(), null));
        }

        public List handleResult(ResultSet rs, Object context) throws Exception {
            while(rs.next()) {
                Object rawKey = rs.getObject(keyColumn);
                // Keys are compared as strings, so a numeric key 42 matches the entry "42".
                Object key = rawKey != null ? rawKey.toString() : null;
                Object value = rs.getObject(valueColumn);
                // A null key counts only when includeNull is set. When several rows share a key,
                // the last one read wins. When keys holds the same entry twice, only its first
                // slot (indexOf) is filled.
                if((key != null || includeNull) && keys.contains(key)){
                    resultList.set(keys.indexOf(key), value);
                }
            }
            return resultList;
        }
    }

    /**
     * The preferred adapter exists only when the load balancer returns an IP. A fresh fallback
     * RptSQLAdapter is built on every call, with the geo database user and the schema kill
     * timeout.
     */
    public static Object executeQuery(String sql, SQLQueryAPI.ResultSetHandler handler, Object callBackData) throws Exception {
        LoadBalancerByThreadCount lb = new LoadBalancerByThreadCount();
        String prefIp = lb.getPrefIPForNewThread();
        Adapter adapter = prefIp!=null ? (Adapter)ColDBAdminUtil.getColDBAdapter(prefIp, "reports", null):null;
        RptSQLAdapter sqlAdapter = new RptSQLAdapter(ZDBSecurityConstants.CURRENT_GEODBUSER,true,"", ZDBSchemaQueryController.ZDBSCHEMA_KILL_TIMEOUT.longValue(), ZRGeoQueryAPI.class.getName());
        return executeQuery(sql, handler, callBackData, lb, adapter, sqlAdapter);
    }

    public static Object executeQuery(String sql, SQLQueryAPI.ResultSetHandler handler, Object callBackData, LoadBalancerByThreadCount lb, Adapter adapter, Adapter fallBackAdapter) throws Exception {
        Object result = null;
        Boolean fallBack = false;
        // The setting defaults to "true", so only the exact value "false" turns off the preferred
        // adapter.
        if (adapter != null && !ZDBGlobalSettings.get("mapchart.enable.fetchfromvw","true").equals("false")) {
            try {
                lb.handleQueryCounter(0);
                result = SQLQueryAPI.executeQuery(sql, handler, callBackData,adapter);
                lb.handleQueryCounter(1);
            } catch (Exception e) {
                fallBack = true;
            }
        } else {
            fallBack = true;
        }

        if (fallBack) { // preferred adapter unavailable, disabled or failed - run the query on the fallback adapter
            result = SQLQueryAPI.executeQuery(sql, handler, callBackData,fallBackAdapter);
            lb.handleQueryCounter(1);
        }
        return result;
    }
}
