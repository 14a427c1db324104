package com.adventnet.zoho.db.autogenviews;

import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import java.util.HashMap;

public class ZDBAutoGenViews {
    public Object analyzeColumn(Long id, Long id1, ZDBRequestHttpImpl request, HashMap hashMap) {
        throw new UnsupportedOperationException("ZDBAutoGenViews.analyzeColumn not written yet");
    }

    public Object createSampleViews(Long id, ZDBRequestHttpImpl request, HashMap hashMap) {
        throw new UnsupportedOperationException("ZDBAutoGenViews.createSampleViews not written yet");
    }
}
