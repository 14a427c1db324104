package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.i18n.I18NAPI;

/** The texts of the warning mails sent when scheduled syncs keep failing. */
public class ZDBScheduleTask {
    /** The opening of the mail: how many syncs in a row have failed. */
    public String getWarnMailPrefix(int num, ZDBRequest request) {
        return I18NAPI.getValForRequest(request, "zrpt.importutil.sch_task.warn_prefix", num) + "<br><br>"; // No I18N
    }

    /** The subject of the mail of a failing cloud database sync, with the product's name. */
    public String getWarnMailSubForCloudDB(ZDBRequest request, ZDBDomainMap zDBDomainMap) {
        return I18NAPI.getValForRequest(request, "zrpt.importutil.sch_task.clouddb_warn_subject", zDBDomainMap.getProductName(request));
    }

    /** The closing of the mail of a sync through the agent: check the agent, then write to support. */
    public Object getWarnMailSuffixForAgentConn(ZDBRequest request, ZDBDomainMap zDBDomainMap) {
        return "<br>" + I18NAPI.getValForRequest(request, "zrpt.importutil.sch_task.agent_warn_suffix", zDBDomainMap.getSupportMailId(request)); // No I18N
    }

    /** The closing of the mail of a cloud database sync: check the connection, then write to support. */
    public Object getWarnMailSuffixForCloudDBConn(ZDBRequest request, ZDBDomainMap zDBDomainMap) {
        return "<br>" + I18NAPI.getValForRequest(request, "zrpt.importutil.sch_task.clouddb_warn_suffix", zDBDomainMap.getSupportMailId(request)); // No I18N
    }
}
