/*
 * Answers a relationship-suggestion request for one table with JSON written straight to the
 * response. processEvent loads candidate columns for the database and sorts them into suggestions
 * from the base table, from its related tables, and candidates from tables outside that related
 * set. getJoins then matches outside columns to suggestions by column name and type.
 * ModellingUtil's type priority decides between competing candidates, and a lookup-detector
 * setting can replace this matching entirely.
 */
package com.adventnet.zoho.db.metadata;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;
import org.json.JSONArray;
import org.json.JSONObject;

public class ModelViewController extends TxnViewController {

    /**
     * Requires a logged-in user and a ZDBACTION parameter, compared case-insensitively. Only
     * SUGGESTRELATIONSHIPFORTABLE writes output; every path returns null because the response is
     * written directly.
     */
    @Override
    public  ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request,
            HttpServletResponse response, String eventType) throws Exception {

        ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
        ZDBSecurityAPI.checkAndThrowNeedsLoginException();
        request.setAttribute("FILENAMEHASZUID", true);
        String action = req.getRequiredParam("ZDBACTION").toUpperCase();
        switch (action) {
            case "SUGGESTRELATIONSHIPFORTABLE":
            
                JSONObject jsonResp = new JSONObject();
                Long objId = req.getRequiredLongParam("OBJID");
                Long dbId = req.getRequiredLongParam("DBID");
                Long tableId = ZRGraphUtil.getTableIdByTableObjId(dbId, objId, req);
                // Database ownership is checked before any column query runs, with a localized
                // message for the refusal.
                ZDBSecurityAPI.validateIfDBOwner(dbId, req, I18NAPI.getValForRequest(req, "zrpt.metadata.fkcol.cannot_modify_tbl_design"));
                String sql = "";
                Set<Long> relatedTableIds = ZRGraphUtil.getRelatedTablesId(dbId, req, tableId);
                JSONArray relatedTableIdsString = new JSONArray();
                HashMap<String, Object[]> clusterJoinSugg = new HashMap<>(); /*key = column name, value = column row*/
                HashMap<String, Object[]> baseTableSugg = new HashMap<>();
                ArrayList<Object[]> nonClusterRows = new ArrayList<>();
                HashMap<Long, Object> joinList = new HashMap<>();
                JSONObject tableColumnMap = new JSONObject();
                Boolean useLookupDetector = Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.api.use.lookup.detector", "false"));
                ArrayList<Long> skipObjIds = FKColsAction.getSkipObjIds(req, objId);
                sql = SQLQueryAPI.getSQLString("ZDBGetColsForFKCombo", new Object[][]{{"DBID", dbId}, {"TABLEID", -1}, {"OBJIDS", skipObjIds}});
                List<Object[]> result = SQLQueryAPI.getAsListOfArray(sql, null);
                // An empty column list ends the request with suitableTableFound false and no
                // RELATEDTABLEIDS entry.
                if (result.size() <= 0) {
                    jsonResp.put("suitableTableFound", "false");
                    response.getWriter().append(jsonResp.toString());
                    return null;
                }
                for (Long relTabId : relatedTableIds) {
                    relatedTableIdsString.put(Long.toString(relTabId));
                }

                if (!useLookupDetector) {
                    // Rows are expected grouped by table id in slot 0. Columns build up in
                    // columnDetails and are flushed into tableColumnMap when the id changes, so a
                    // table split into two runs would have its first run replaced by the second.
                    Long curTableId = (Long) result.get(0)[0];
                    JSONArray columnDetails = new JSONArray();
                    for (Object[] row : result) {
                        JSONArray column = new JSONArray();
                        if (!row[0].equals(curTableId)) {
                            if (columnDetails.length() > 0) {
                                tableColumnMap.put(curTableId.toString(), columnDetails);/*add previous Table*/
                                columnDetails = new JSONArray();
                            }
                            // curTableId moves to the new table before the type filter, so a table
                            // whose columns are all skipped gets no entry in tableColumnMap.
                            curTableId = (Long) row[0];
                        }
                        Long colSubType = (Long) row[7];
                        //ignoring lookup, date and auto number columns; the rest go to cluster, base table or non-cluster join suggestions
                        if (colSubType.equals(ZDBUserDefinedTypeAPI.DATE) || colSubType.equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE) || colSubType.equals(ZDBUserDefinedTypeAPI.AUTO_NUMBER) || colSubType.equals(ZDBUserDefinedTypeAPI.REFCOL) || colSubType.equals(ZDBUserDefinedTypeAPI.RELCOL) || (row[10] != null && Integer.parseInt(row[10].toString()) == ZDBUserDefinedTypeAPI.RELCOL.intValue())) {
                            continue;
                        }
                        // Base-table columns are keyed by name, and the last one wins. For other
                        // related tables, the column whose type ranks higher is kept per name, the
                        // first on ties. Columns of unrelated tables become join candidates.
                        if (relatedTableIds.contains(curTableId)) {
                            if (!Objects.equals(curTableId, tableId)) {
                                if (ModellingUtil.isBetterJoin(clusterJoinSugg, row)) {
                                    clusterJoinSugg.put(row[6].toString(), row);
                                }
                            } else {
                                baseTableSugg.put(row[6].toString(), row);
                            }
                        } else {
                            nonClusterRows.add(row);
                        }
                        // Each entry holds the class name for the type (null if the type is
                        // unmapped), a dotted id from slots 0, 3, 5, 1 and 4, the type, slot 10,
                        // the column name and slot 2.
                        column.put(dataTypeClassNameMap.get(row[7]));
                        StringBuilder str = new StringBuilder();
                        str.append(row[0]).append('.').append(row[3]).append('.').append(row[5]).append('.').append(row[1]).append('.').append(row[4]);
                        column.put(str);
                        column.put(row[7]);
                        column.put(row[10]);
                        column.put(row[6]);
                        column.put(row[2]);
                        columnDetails.put(column);
                    }
                    if (columnDetails.length() > 0) {
                        tableColumnMap.put(curTableId.toString(), columnDetails);
                    }
                    // Base-table suggestions are matched first. Because getJoins skips tables
                    // already in joinList, a base-table join wins over a related-table join for
                    // the same outside table.
                    if (nonClusterRows.size() > 0) {
                        getJoins(baseTableSugg, nonClusterRows, joinList);
                        getJoins(clusterJoinSugg, nonClusterRows, joinList);
                        jsonResp.put("suitableTableFound", "true");
                        jsonResp.put("IDENTIFIEDJOINS", joinList);
                        jsonResp.put("TABLECOLUMNMAP", tableColumnMap);
                        ZDBReportClientAPIUtil.setJSONContentType(response, "SUGGESTRELATIONSHIP.txt");
                    } else {
                        jsonResp.put("suitableTableFound", "false");
                    }
                
                } else {
                    // With the detector on, the column rows go unused: its result replaces the
                    // response and only RELATEDTABLEIDS is added.
                    jsonResp = new ZALookupDetectorAPI().findLookupsForTables(dbId, req, new HashSet<>(relatedTableIds));
                }
                jsonResp.put("RELATEDTABLEIDS", relatedTableIdsString);
                response.getWriter().append(jsonResp.toString());

        }
        return null;
    }

    /**
     * For each outside table not yet in tableList, keeps one suggestion whose column name and type
     * both equal one of that table's columns. A later match replaces the stored one only if its
     * type ranks strictly higher. Each table is stored as [type, [escaped column name, escaped
     * dotted id of the suggested column]]; tableList is changed in place and returned.
     */
    public HashMap<Long, Object> getJoins(HashMap<String, Object[]> joinSugg, ArrayList<Object[]> result, HashMap<Long, Object> tableList) throws Exception {
        HashMap<Long, Object[]> tempList = new HashMap<>(); //best join column row per table id
        for (Object[] row : result) {
            if (!tableList.containsKey((Long) row[0]) && joinSugg.containsKey(row[6].toString())) {
                Object[] data = joinSugg.get(row[6].toString());
                if (data[7].equals(row[7])) {
                    if (tempList.containsKey((Long) row[0])) {
                        Object[] allowedJoin = tempList.get((Long) row[0]);
                        if (ModellingUtil.ishigher((Long) row[7], (Long) allowedJoin[7])) {
                            tempList.put((Long) row[0], data);
                        }
                    } else {
                        tempList.put((Long) row[0], data);
                    }
                }
            }
        }

        for (Long keys : tempList.keySet()) {
            Object[] temp = tempList.get(keys);
            String fkValue = temp[0] + "." + temp[3] + "." + temp[5] + "." + temp[1] + "." + temp[4];
            JSONArray join = new JSONArray("[\"" + EscapeUtil.escSplCharsAsJS(temp[6]) + "\",\"" + EscapeUtil.escSplCharsAsJS(fkValue) + "\"]");
            Object[] test = {(Long) temp[7], join};
            tableList.put(keys, test);
        }
        return tableList;
    }

    /**
     * Built per controller instance from ModellingUtil. Codes 9 and 22 both map to "date".
     */
    public Map<Long, String> dataTypeClassNameMap = ModellingUtil.getDataTypeVsClassMap();

    @Override
    public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
