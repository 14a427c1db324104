package com.adventnet.zoho.db.data;

import org.json.JSONObject;

public class ZDBTableGrid {
    public String fetchTotalCount;

    public ZDBTableGrid(String name, String name1, Object obj, Object obj3) {
        throw new UnsupportedOperationException("ZDBTableGrid constructor not written yet");
    }

    public void generateScript(JSONObject json) {
        throw new UnsupportedOperationException("ZDBTableGrid.generateScript not written yet");
    }
}
