package com.adventnet.zoho.db.nlp;

import com.adventnet.zoho.db.common.ZDBRequest;

public class ZRNLPMetaDataPatterns {
    public ZRNLPMetaDataPatterns(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZRNLPMetaDataPatterns constructor not written yet");
    }

    public Object getColumnUsageCount(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZRNLPMetaDataPatterns.getColumnUsageCount not written yet");
    }
}
