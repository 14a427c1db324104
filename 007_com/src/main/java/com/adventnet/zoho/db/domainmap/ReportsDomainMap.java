package com.adventnet.zoho.db.domainmap;

import com.adventnet.zoho.db.common.ZDBRequest;

public class ReportsDomainMap {
    public Object I18NAPI;

    public ReportsDomainMap(Long id, Long id1, ZDBRequest request) {
        throw new UnsupportedOperationException("ReportsDomainMap constructor not written yet");
    }
}
