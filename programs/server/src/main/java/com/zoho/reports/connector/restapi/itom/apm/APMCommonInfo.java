/*
 * Supplies the APM connector's fixed settings to the REST connector framework through one shared
 * instance: schedule descriptors, display and client messages, add-on name, plan id, report
 * template id, schedule options, help link and an enabled flag. Each schedule descriptor holds a
 * scheduler name, a task class name and the schedule variable that carries the connection db id.
 * The initial descriptor points at APMInitialTask, which reads that same variable back.
 * getConnectorDBInfo wraps a connection id in an APMDBInfo, which is the per-connection view the
 * rest of the connector reads.
 */
package com.zoho.reports.connector.restapi.itom.apm;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.connector.ConnectorDBInfo;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.restapi.RESTAPIConnCommonInfo;
import com.zoho.reports.connector.restapi.itom.common.ITOMIntegUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.sas.container.AppResources;

import java.util.LinkedHashMap;

public class APMCommonInfo extends RESTAPIConnCommonInfo {
    
    //SchName, ImplClass , SCHNAMECOLNAME 
    private static final String[] APM_INITIAL_SCH_DETAILS = new String[]{"APMInitialTask",APMInitialTask.class.getName(),APMConstants.INITIAL_SCH_VAR_NAME};
    /**
     * Sync and sync-now share the scheduler name and task class and differ only in the variable
     * that carries the connection id.
     */
    private static final String[] APM_SYNC_SCH_DETAILS = new String[]{"APMSyncTask",APMSyncTask.class.getName(),APMConstants.SYNC_SCH_VAR_NAME};
    private static final String[] APM_SYNC_SCHNOW_DETAILS = new String[]{"APMSyncTask",APMSyncTask.class.getName(),APMConstants.SYNC_SCHNOW_VAR_NAME};


    /**
     * Built eagerly at class load; the private constructor keeps this the only instance handed out
     * by getInstance.
     */
    private static APMCommonInfo apmCommonInfo = new APMCommonInfo();

    private APMCommonInfo() {
        super(ConnectorService.APM.getGroup());
    }

    public static APMCommonInfo getInstance() {
        return apmCommonInfo;
    }

    @Override
    public String[] getInitialFetchSchDetails() {
        return APM_INITIAL_SCH_DETAILS;
    }

    @Override
    public String[] getSyncFetchSchDetails() {
        return APM_SYNC_SCH_DETAILS;
    }

    @Override
    public String[] getSyncNowSchDetails() {
        return APM_SYNC_SCHNOW_DETAILS;
    }

    @Override
    public String getDisplayName(ZDBRequest req, String service) {
        return I18NAPI.getValForRequest(req,"zrpt.connector.apm");
    }

    @Override
    public ConnectorDBInfo getConnectorDBInfo(long connectorDBInfoId, ZDBRequest req) throws Exception {
        return new APMDBInfo(connectorDBInfoId, req);
    }

    @Override
    public String getConnectorAddOnName(String service) {
        return "AppManager";
    }

    @Override
    public long getConnectorPlanID(String service) {
        return 20001L;
    }

    @Override
    public String getClientNameMsg(ZDBRequest req) {
        return I18NAPI.g(req, "zrpt.home.import.js.apminteg");
    }

    @Override
    public boolean enableAccessKeyEdit() { return false; }

    /**
     * Finds the id of the named shared database owned by the share-info namespace user. Any
     * exception is printed and -1 returned. A null query result also ends there, because unboxing
     * it throws inside the try.
     */
    @Override
    public long getTemplateId(String service) {
        try {
            long zuid = ZDBZIDUtil.getZUIDFromUserName(ZDBSecurityConstants.SHAREINFONAMESPACE_USERNAME, true);
            String sql = SQLQueryAPI.getSQLString("ZDBGetDBID", new Object[][]{{"DBNAME", "ManageEngine IT Operational Analytics"}, {"OWNER_ZUID", zuid}});
            return (Long) SQLQueryAPI.getFirstValue(sql, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public LinkedHashMap<String,String> getSchOptions(ZDBRequest req, boolean qaMode,String service) {
        return ITOMIntegUtil.getScheduleIntervalOptions();
    }

    @Override
    public String getHelpLink(ZDBRequest req, String service) {
        I18NMap i18n = I18NAPI.get(req);
        // The localized link text is a format string, and the DID fills its placeholder.
        return i18n.f(I18NAPI.getValForRequest(req,"zrpt.links.js.apminteghelp"), ZDBUtil.getDID());
    }
    @Override
    public boolean isEnabled(ZDBRequest req, String service) throws Exception {
        // The enabled flag comes straight from the application resource, so it ignores the request
        // and service.
        return AppResources.getBoolean("manageengine.integ.allowed");
    }

}
