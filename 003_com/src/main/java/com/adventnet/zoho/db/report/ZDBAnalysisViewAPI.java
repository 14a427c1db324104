package com.adventnet.zoho.db.report;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.DBConfig;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class ZDBAnalysisViewAPI {
    public static ZDBRequest createAnalysisView(JSONObject json, ZDBRequestHttpImpl request, Long id, Long id3, Long id4, boolean flag, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("ZDBAnalysisViewAPI.createAnalysisView not written yet");
    }

    public static Long getTableObjIDFromTableName(DBConfig dBConfig, String name) {
        throw new UnsupportedOperationException("ZDBAnalysisViewAPI.getTableObjIDFromTableName not written yet");
    }
}
