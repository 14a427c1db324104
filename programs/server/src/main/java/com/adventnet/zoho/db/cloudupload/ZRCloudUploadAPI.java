package com.adventnet.zoho.db.cloudupload;

import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

/** Uploads of views to the office suite's spreadsheets. */
public class ZRCloudUploadAPI {

    /** The versions uploaded from the view OBJID, newest first: version, upload time, uploading user and the sheet's address. */
    public static JSONArray getZSheetUploadHistory(ZDBRequestHttpImpl request) throws Exception {
        Long objId = request.getRequiredLongParam("OBJID");
        String sql = SQLQueryAPI.getSQLString("ZRGetZSheetUploadHistory", new Object[][]{{"OBJID", objId}});
        ArrayList<Object[]> rows = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objId));
        JSONArray history = new JSONArray();
        for (Object[] row : rows) {
            JSONObject version = new JSONObject();
            version.put("version", row[0]);
            version.put("uploadedTime", row[1]);
            version.put("uploadedBy", row[2]);
            version.put("sheetURL", row[3]);
            history.put(version);
        }
        return history;
    }
}
