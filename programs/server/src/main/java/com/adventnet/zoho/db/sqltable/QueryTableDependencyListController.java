package com.adventnet.zoho.db.sqltable;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import org.json.JSONArray;
import org.json.JSONObject;

/** The views a query table reads. */
public class QueryTableDependencyListController {
    /**
     * For the query table of the request (attributes db and view): the tables and views its query
     * reads, each as {viewId, viewName}, under "parents".
     */
    public static JSONObject getQueryTableDependencyViewList(ZDBRequest request) throws Exception {
        Long dbId = Long.parseLong((String) request.getAttribute("db"));
        Long qtId = Long.parseLong((String) request.getAttribute("view"));
        Row qt = DataAccess.get("ZDBQueryTable", new Criteria(new Column("ZDBQueryTable", "ID"), qtId, QueryConstants.EQUAL)).getRow("ZDBQueryTable"); // No I18N
        JSONArray parents = new JSONArray();
        if (qt != null) {
            ZohoDBConversion conv = new ZohoDBConversion(request, dbId);
            conv.getConvertedSelectQuery(dbId, (String) qt.get("USERQUERY"), qtId.longValue(), false); // No I18N
            for (Long objId : conv.getDependentTablesObjList()) {
                JSONObject parent = new JSONObject();
                parent.put("viewId", objId);
                parent.put("viewName", ZDBCacheAPI.getConfig(objId, request).getDisplayName());
                parents.put(parent);
            }
        }
        JSONObject result = new JSONObject();
        result.put("viewId", qtId);
        result.put("parents", parents);
        return result;
    }
}
