/*
 * Meets the ZAZShowSDK contract without doing any work: no argument is read, so nulls are
 * accepted, and nothing is thrown even though each method declares Exception. The three methods
 * that return a value build a new empty JSON object or array on each call, so a caller that fills
 * in its result cannot affect what the next caller receives.
 */
package com.adventnet.zoho.db.onpremise.zshowinteg;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.zshowinteg.ZAZShowSDK;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * On-premise implementation of ZAZShowSDK. Every operation is a no-op and
 * lookups return empty results.
 */
public class ZAZShowSDKAPI implements ZAZShowSDK {

    /**
     * Even for a null or empty viewIds array the result has no keys, so reading one with get
     * throws JSONException, while opt returns its default.
     */
    @Override
    public JSONObject createSlidesInZShow(ZDBRequest req, String[] viewIds, Long dbId, Long slideId, String slideName,
            String slideKey, boolean privateLink, boolean asInteractive, long zuId,
            int count, String themeName, boolean isFromSchedule, boolean includeInsights) throws Exception {
        return new JSONObject();
    }

    @Override
    public void changeZShowPresentationTheme(Long slideId, Long dbId, String zShowTheme, ZDBRequest req) throws Exception {
    }

    @Override
    public void addSlideToPresentation(Long slideId, Long dbId, String[] objIds, ZDBRequest req) throws Exception {
    }

    @Override
    public void deleteSlideFromPresentation(Long slideId, Long dbId, String[] objIds, ZDBRequest req) throws Exception {
    }

    @Override
    public JSONArray getZShowPresentationMetaInfo(Long slideId, Long dbId, ZDBRequest req) throws Exception {
        return new JSONArray();
    }

    @Override
    public void deleteSlideFromPresentation(Long slideId, Long dbId, JSONArray slideIndexArray, ZDBRequest req) throws Exception {
    }

    @Override
    public void updateSlideInPresentation(Long slideId, Long dbId, Long to_viewid, ZDBRequest req) throws Exception {
    }

    @Override
    public JSONObject getZShowZAEmbedInfo(Long slideId, Long dbId, ZDBRequest req) throws Exception {
        return new JSONObject();
    }
}
