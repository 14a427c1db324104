package com.adventnet.zoho.db.dashboard;

import java.util.List;
import org.json.JSONObject;

public class ZDBDLayoutHTMLIterator {
    public ZDBDLayoutHTMLIterator(List<Object[]> list, JSONObject json) {
        throw new UnsupportedOperationException("ZDBDLayoutHTMLIterator constructor not written yet");
    }
}
