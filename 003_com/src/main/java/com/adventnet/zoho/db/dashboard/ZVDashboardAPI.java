package com.adventnet.zoho.db.dashboard;

import com.adventnet.zoho.db.common.ZDBRequest;
import org.json.JSONObject;

public class ZVDashboardAPI {
    public static JSONObject createNewDashboardAndAddReports(ZDBRequest request, Long id, JSONObject json) {
        throw new UnsupportedOperationException("ZVDashboardAPI.createNewDashboardAndAddReports not written yet");
    }
}
