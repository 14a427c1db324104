package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domain.ZDBDomainMap;

public class ZDBScheduleTask {
    public String getWarnMailPrefix(int num, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBScheduleTask.getWarnMailPrefix not written yet");
    }

    public String getWarnMailSubForCloudDB(ZDBRequest request, ZDBDomainMap zDBDomainMap) {
        throw new UnsupportedOperationException("ZDBScheduleTask.getWarnMailSubForCloudDB not written yet");
    }

    public Object getWarnMailSuffixForAgentConn(ZDBRequest request, ZDBDomainMap zDBDomainMap) {
        throw new UnsupportedOperationException("ZDBScheduleTask.getWarnMailSuffixForAgentConn not written yet");
    }

    public Object getWarnMailSuffixForCloudDBConn(ZDBRequest request, ZDBDomainMap zDBDomainMap) {
        throw new UnsupportedOperationException("ZDBScheduleTask.getWarnMailSuffixForCloudDBConn not written yet");
    }
}
