package com.adventnet.zoho.db.dashboard;

import java.util.List;
import org.json.JSONObject;

public class ZDBDLayoutPdfIterator {
    public ZDBDLayoutPdfIterator(List<Object[]> list, JSONObject json) {
        throw new UnsupportedOperationException("ZDBDLayoutPdfIterator constructor not written yet");
    }
}
