package com.adventnet.zoho.db.data;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;

public class ZDBSheetFilter {
    /** Only the user who saved the filter (FILTERID) may change, apply or delete it. */
    public static void authorizeFilterAgainstOwnerZUID(ZDBRequestHttpImpl request) throws Exception {
        Long filterId = request.getRequiredLongParam("FILTERID");
        Object owner = SQLQueryAPI.getFirstValue("ZDBGetSheetFilterOwner", new Object[][] {{"ID", filterId}}, null);
        if (owner == null || ((Number) owner).longValue() != request.getZUID()) {
            throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[] {"FILTER"}, null); // No I18N
        }
    }

    /**
     * The SQL criterion of a filter on the column: condition (EQUALS, NOT_EQUALS, CONTAINS,
     * NOT_CONTAINS, STARTS_WITH, ENDS_WITH, GREATER_THAN, LESS_THAN, GREATER_EQUALS, LESS_EQUALS,
     * IS_EMPTY, IS_NOT_EMPTY) and value. Numbers are compared as numbers, other values as text.
     */
    public static String getCriteriaStr(Object[] viewCol, String colName, String condition, String value, ZDBRequest request, boolean isRemoteDB) {
        boolean numeric = viewCol != null && viewCol[17] instanceof Long && ZDBMetaDataUtil.isNumericType((Long) viewCol[17]);
        String lit = value == null ? "NULL" : numeric ? String.valueOf(Double.valueOf(value.trim())) : "'" + EscapeUtil.escSplCharsAsSQL(value) + "'";
        String like = value == null ? "" : EscapeUtil.escSplCharsAsSQLForLike(value);
        switch (condition.toUpperCase()) {
            case "EQUALS":
                return colName + " = " + lit;
            case "NOT_EQUALS":
                return "(" + colName + " <> " + lit + " OR " + colName + " IS NULL)";
            case "CONTAINS":
                return colName + " LIKE '%" + like + "%'";
            case "NOT_CONTAINS":
                return "(" + colName + " NOT LIKE '%" + like + "%' OR " + colName + " IS NULL)";
            case "STARTS_WITH":
                return colName + " LIKE '" + like + "%'";
            case "ENDS_WITH":
                return colName + " LIKE '%" + like + "'";
            case "GREATER_THAN":
                return colName + " > " + lit;
            case "LESS_THAN":
                return colName + " < " + lit;
            case "GREATER_EQUALS":
                return colName + " >= " + lit;
            case "LESS_EQUALS":
                return colName + " <= " + lit;
            case "IS_EMPTY":
                return numeric ? colName + " IS NULL" : "(" + colName + " IS NULL OR " + colName + " = '')";
            case "IS_NOT_EMPTY":
                return numeric ? colName + " IS NOT NULL" : "(" + colName + " IS NOT NULL AND " + colName + " <> '')";
            default:
                throw new IllegalArgumentException("Unknown filter condition " + condition); // No I18N
        }
    }

    /**
     * The saved filters of the view the user may apply (own ones and those the database's owners
     * saved) as JSON: [{"id":…,"name":…,"own":true|false}…].
     */
    public static Object getFilterListAsJS(HashMap<String,Object> filterInfo, ArrayList ownerZUIDs, ZDBRequestHttpImpl request) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetSheetFiltersOfView", new Object[][] {{"OBJID", filterInfo.get("OBJID")}});
        JSONArray list = new JSONArray();
        for (Object[] row : SQLQueryAPI.getAsListOfArray(sql, null)) {
            long owner = ((Number) row[2]).longValue();
            if (owner == request.getZUID() || ownerZUIDs != null && ownerZUIDs.contains(owner)) {
                org.json.JSONObject f = new org.json.JSONObject();
                f.put("id", row[0]);
                f.put("name", row[1]);
                f.put("own", owner == request.getZUID());
                list.put(f);
            }
        }
        return list.toString();
    }

    /**
     * The simple filters of the request (a saved filter being applied, attribute SIMPLEFILTERS,
     * else the parameter SIMPLEFILTERS): a JSON array of
     * [column ("C_" and its id), condition, value] entries.
     */
    public static ArrayList getSimpleFilter(ZDBRequest request) throws Exception {
        ArrayList filters = new ArrayList();
        Object saved = request.getAttribute("SIMPLEFILTERS");
        String param = saved != null ? saved.toString() : request.getParam("SIMPLEFILTERS");
        if (param == null) {
            return filters;
        }
        JSONArray arr = new JSONArray(param);
        for (int i = 0; i < arr.length(); i++) {
            JSONArray f = arr.getJSONArray(i);
            filters.add(new Object[] {f.getString(0), f.getString(1), f.length() > 2 && !f.isNull(2) ? f.getString(2) : null});
        }
        return filters;
    }

    /** Saves the filter (FILTERDETAILS of filterInfo): as a new one (its id is put into ID), or over the filter ID. */
    public static void saveFilter(HashMap filterInfo, boolean isNew) throws Exception {
        String details = filterDetailsJSON(filterInfo.get("FILTERDETAILS"));
        if (isNew || filterInfo.get("ID") == null) {
            Object id = SQLQueryAPI.getFirstValue("ZDBInsertSheetFilter", new Object[][] {{"OBJID", filterInfo.get("OBJID")}, {"NAME", filterInfo.get("NA")}, {"OWNER", filterInfo.get("OWNER")}, {"DETAILS", details}}, null);
            filterInfo.put("ID", id);
        } else {
            SQLQueryAPI.executeUpdate("ZDBUpdateSheetFilter", new Object[][] {{"ID", filterInfo.get("ID")}, {"DETAILS", details}}, null);
        }
    }

    /** The filters ([column, condition, value] entries) as the JSON SIMPLEFILTERS takes. */
    private static String filterDetailsJSON(Object filters) {
        JSONArray arr = new JSONArray();
        if (filters instanceof List) {
            for (Object f : (List) filters) {
                Object[] filter = (Object[]) f;
                JSONArray entry = new JSONArray();
                for (Object v : filter) {
                    entry.put(v == null ? org.json.JSONObject.NULL : v);
                }
                arr.put(entry);
            }
        }
        return arr.toString();
    }

    public static void renameFilter(HashMap filterInfo) throws Exception {
        SQLQueryAPI.executeUpdate("ZDBRenameSheetFilter", new Object[][] {{"ID", filterInfo.get("ID")}, {"NAME", filterInfo.get("NA")}}, null);
    }

    public static void deleteFilter(HashMap filterInfo) throws Exception {
        SQLQueryAPI.executeUpdate("ZDBDeleteSheetFilter", new Object[][] {{"ID", filterInfo.get("ID")}}, null);
    }

    /**
     * The SQL criteria of the filters: simple ones [column ("C_"+id or the column name),
     * condition, value] and direct ones [column, value, "IS"]. Columns of looked-up tables take
     * their expression from refColMap; with qualified set, the own table's columns carry its name.
     */
    public static ArrayList getCriteriaList(HashMap<String, Object[]> viewColNameMap, ArrayList filters, HashMap<String, String> refColMap, Object[] viewDet, ZDBRequest request, boolean qualified, boolean isRemoteDB) {
        ArrayList<String> criteria = new ArrayList<String>();
        for (Object filterObj : filters) {
            Object[] filter = (Object[]) filterObj;
            boolean direct = filter.length > 2 && ("IS".equals(filter[2]) || "IS_NOT".equals(filter[2])); // No I18N
            String col = String.valueOf(filter[0]);
            Object[] viewCol = findColumn(viewColNameMap, col);
            if (viewCol == null) {
                continue;
            }
            String colName = (String) viewCol[1];
            String expr = refColMap != null && refColMap.get(colName) != null ? refColMap.get(colName) : qualified ? viewDet[0] + "." + colName : colName;
            String condition = direct ? ("IS".equals(filter[2]) ? "EQUALS" : "NOT_EQUALS") : String.valueOf(filter[1]); // No I18N
            Object value = direct ? filter[1] : filter.length > 2 ? filter[2] : null;
            criteria.add(getCriteriaStr(viewCol, expr, condition, value == null ? null : value.toString(), request, isRemoteDB));
        }
        return criteria;
    }

    private static Object[] findColumn(HashMap<String, Object[]> viewColNameMap, String col) {
        if (viewColNameMap.containsKey(col)) {
            return viewColNameMap.get(col);
        }
        if (col.startsWith("C_")) {
            String id = col.substring(2);
            for (Object[] viewCol : viewColNameMap.values()) {
                if (viewCol[0] != null && id.equals(viewCol[0].toString())) {
                    return viewCol;
                }
            }
        }
        return null;
    }

    /** The direct filters set on the request (attribute FILTERS, [column, value, "IS"] entries), else none. */
    public static ArrayList getDirectFilter(ZDBRequest request) {
        Object filters = request.getAttribute("FILTERS");
        return filters instanceof ArrayList ? (ArrayList) filters : new ArrayList();
    }

    /**
     * "col op prefix+value+suffix" for each value (escaped for SQL when escape is set), joined by
     * OR (isOr) or AND; e.g. col like '%a%' OR col like '%b%'.
     */
    public static String getSql(String colName, String[] values, String operator, boolean escape, String prefix, String suffix, boolean isOr) {
        StringBuilder sql = new StringBuilder();
        for (String value : values) {
            if (sql.length() > 0) {
                sql.append(isOr ? " OR " : " AND "); // No I18N
            }
            String v = escape ? EscapeUtil.escSplCharsAsSQL(value.trim()) : value.trim();
            sql.append(colName).append(' ').append(operator).append(' ').append(prefix).append(v).append(suffix);
        }
        return sql.toString();
    }

    /** The filter the request names: ID (FILTERID), NA (FILTERNAME), OBJID, DBID, OWNER, FILTERDETAILS (attribute). */
    public static HashMap setFilterInfo(ZDBRequestHttpImpl request, ViewConfig vc) throws Exception {
        HashMap info = new HashMap();
        info.put("ID", request.getOptionalLongParam("FILTERID"));
        info.put("NA", request.getParam("FILTERNAME"));
        info.put("OBJID", vc.viewId);
        info.put("DBID", vc.getDBID());
        info.put("OWNER", request.getZUID());
        info.put("FILTERDETAILS", request.getAttribute("FILTERDETAILS"));
        return info;
    }

    /** Applies the saved filter (FILTERID): its filters become the request's simple filters (attribute SIMPLEFILTERS). */
    public static void setFilterInfoAsAttribute(ZDBRequestHttpImpl request, ViewConfig vc) throws Exception {
        Object details = SQLQueryAPI.getFirstValue("ZDBGetSheetFilterDetails", new Object[][] {{"ID", request.getRequiredLongParam("FILTERID")}, {"OBJID", vc.viewId}}, null);
        if (details != null) {
            request.setAttribute("SIMPLEFILTERS", details.toString());
        }
    }
}
