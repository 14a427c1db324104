package com.adventnet.zoho.db.collaboration;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZRComment {
    public Object likes;

    public ZRComment(long id, Long id1, Long id2, String name, Long id4, Long id5, JSONObject json, Object obj) {
        throw new UnsupportedOperationException("ZRComment constructor not written yet");
    }

    public static JSONObject constructCmtObj(Long id, long id1, long id2, String name, JSONObject json, String name5, JSONObject json6, long id7, ZDBRequest request) {
        throw new UnsupportedOperationException("ZRComment.constructCmtObj not written yet");
    }

    public static JSONObject constructJSONRespForComments(ArrayList<ZRComment> arrayList, ZDBRequest request) {
        throw new UnsupportedOperationException("ZRComment.constructJSONRespForComments not written yet");
    }

    public static JSONArray generateThreadViewOrder(HashMap<Long,ZRComment> hashMap) {
        throw new UnsupportedOperationException("ZRComment.generateThreadViewOrder not written yet");
    }
}
