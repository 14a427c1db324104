package com.adventnet.zoho.db.metadata;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.io.PrintWriter;
import org.json.JSONArray;
import org.json.JSONObject;

public class DesignViewUtil {
    /** Whether a column of the data type keeps its data type in the data store when it takes the new sub type, so its data need not be rebuilt. */
    public static boolean isSameMysqlType(String dataType, Long newSubTypeId) {
        return dataType != null && dataType.equals(ZDBUserDefinedTypeAPI.getDataTypeForSubType(newSubTypeId));
    }

    /**
     * Writes the table's columns in their order as
     * {"result":"success","columns":[{"id":…,"name":…,"displayName":…,"dataType":…,"subType":…,"nullable":…,"visible":…}]}.
     */
    public static void columnDetails(Long objId, PrintWriter writer, ZDBRequest req) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        JSONArray columns = new JSONArray();
        for (Object[] viewCol : vc.viewCols) {
            JSONObject col = new JSONObject();
            col.put("id", viewCol[0]);
            col.put("name", viewCol[1]);
            col.put("displayName", viewCol[2]);
            col.put("dataType", viewCol[6]);
            col.put("subType", viewCol[17]);
            col.put("nullable", viewCol[5]);
            col.put("visible", viewCol[12]);
            columns.put(col);
        }
        JSONObject resp = new JSONObject();
        resp.put("result", "success");
        resp.put("columns", columns);
        writer.write(resp.toString());
    }
}
