package com.adventnet.zoho.db.dashboard;

import com.adventnet.zoho.db.common.ZDBRequest;

public class ZDBDElement {
    public String getLegendPos(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDElement.getLegendPos not written yet");
    }

    public Long getTLColumnMapping() {
        throw new UnsupportedOperationException("ZDBDElement.getTLColumnMapping not written yet");
    }

    public boolean isApplyDashGlobalFilters() {
        throw new UnsupportedOperationException("ZDBDElement.isApplyDashGlobalFilters not written yet");
    }

    public boolean isShowVMFilter() {
        throw new UnsupportedOperationException("ZDBDElement.isShowVMFilter not written yet");
    }
}
