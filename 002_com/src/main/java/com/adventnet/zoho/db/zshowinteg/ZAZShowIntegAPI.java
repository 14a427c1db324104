package com.adventnet.zoho.db.zshowinteg;

import com.adventnet.zoho.db.common.ZDBRequest;
import org.json.JSONArray;

public class ZAZShowIntegAPI {
    public static String[] getIframeUrlsForSlides(ZDBRequest request, String[] stringArr, Long id, String name, boolean flag, String name5) {
        throw new UnsupportedOperationException("ZAZShowIntegAPI.getIframeUrlsForSlides not written yet");
    }

    public static JSONArray getSlideshowViews(Long id, Long id1, ZDBRequest request) {
        throw new UnsupportedOperationException("ZAZShowIntegAPI.getSlideshowViews not written yet");
    }
}
