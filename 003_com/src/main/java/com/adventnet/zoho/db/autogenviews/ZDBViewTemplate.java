package com.adventnet.zoho.db.autogenviews;

import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import java.util.HashMap;

public class ZDBViewTemplate {
    public Object createViewFromTemplate(Long id, Long id1, ZDBRequestHttpImpl request, HashMap hashMap) {
        throw new UnsupportedOperationException("ZDBViewTemplate.createViewFromTemplate not written yet");
    }

    public Object createViewsFromTable(Long id, Long id1, Long id2, ZDBRequestHttpImpl request, HashMap hashMap) {
        throw new UnsupportedOperationException("ZDBViewTemplate.createViewsFromTable not written yet");
    }
}
