package com.adventnet.zoho.db.data;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.zoho.reports.framework.conversion.EscapeUtil;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONArray;

public class ZDBSheetFilter {
    public static void authorizeFilterAgainstOwnerZUID(ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBSheetFilter.authorizeFilterAgainstOwnerZUID not written yet");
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

    public static Object getFilterListAsJS(HashMap<String,Object> hashMap, ArrayList arrayList, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBSheetFilter.getFilterListAsJS not written yet");
    }

    /**
     * The simple filters sent with the request (SIMPLEFILTERS): a JSON array of
     * [column ("C_" and its id), condition, value] entries.
     */
    public static ArrayList getSimpleFilter(ZDBRequest request) throws Exception {
        ArrayList filters = new ArrayList();
        String param = request.getParam("SIMPLEFILTERS");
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

    public static void saveFilter(HashMap hashMap, boolean flag) {
        throw new UnsupportedOperationException("ZDBSheetFilter.saveFilter not written yet");
    }

    public static HashMap setFilterInfo(ZDBRequestHttpImpl request, ViewConfig vc) {
        throw new UnsupportedOperationException("ZDBSheetFilter.setFilterInfo not written yet");
    }

    public static void setFilterInfoAsAttribute(ZDBRequestHttpImpl request, ViewConfig vc) {
        throw new UnsupportedOperationException("ZDBSheetFilter.setFilterInfoAsAttribute not written yet");
    }
}
