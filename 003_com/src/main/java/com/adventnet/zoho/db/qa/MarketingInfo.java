package com.adventnet.zoho.db.qa;

import com.adventnet.zoho.db.common.ZDBRequest;
import org.json.JSONObject;

public class MarketingInfo {
    public static void addSignUPInfo(ZDBRequest request, JSONObject json) {
        throw new UnsupportedOperationException("MarketingInfo.addSignUPInfo not written yet");
    }

    public static void startLogging() {
        throw new UnsupportedOperationException("MarketingInfo.startLogging not written yet");
    }
}
