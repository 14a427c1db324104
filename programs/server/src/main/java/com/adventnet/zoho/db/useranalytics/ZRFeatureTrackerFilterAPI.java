package com.adventnet.zoho.db.useranalytics;

import com.adventnet.zoho.db.common.ZDBRequest;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public interface ZRFeatureTrackerFilterAPI {
    /** Tracks the request as a call of the URL, with the parameters to record. */
    void addCurrentReq(HttpServletRequest req, String urlString, JSONObject paramInfo) throws Exception;

    /** Tracks an internal call (no HTTP request) as a call of the URL by the user of the organisation. */
    void addTrackingInfoForDummyInternalCalls(String urlString, ZDBRequest request, long zsoID, long zuId);
}
