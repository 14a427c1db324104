/*
 * Connector settings for one REST API service group, held as a single eagerly created instance
 * behind a private constructor. It gives the scheduler three fixed detail arrays for the initial,
 * periodic and sync-now tasks, and delegates the interval choices to ITOMIntegUtil. Display text,
 * help links and the client-name message are resolved through I18NAPI. getConnectorDBInfo wraps a
 * stored connector row in OPMDBInfo, and isEnabled reads one application flag for every service.
 */
package com.zoho.reports.connector.restapi.itom.opm;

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

public class OPMCommonInfo extends RESTAPIConnCommonInfo
{
    /**
     * Each array holds a schedule name, the task class name and a third key. The sync and sync-now
     * arrays share the name and class and differ only in that key. The getters return these shared
     * arrays themselves, not copies.
     */
    private static final String[] OPM_INITIAL_SCH_DETAILS = new String[]{"OPMInitialTask", OPMInitialTask.class.getName(), "OPMINITIALCONNDBID"};
    private static final String[] OPM_SYNC_SCH_DETAILS = new String[]{"OPMSyncTask", OPMSyncTask.class.getName() , "OPMSYNCCONNDBID"};
    private static final String[] OPM_SYNC_SCHNOW_DETAILS = new String[]{"OPMSyncTask", OPMSyncTask.class.getName(), "OPMSYNCNOWCONNDBID"};
    private static OPMCommonInfo opmCommonInfo = new OPMCommonInfo();

    private OPMCommonInfo()
    {
        super(ConnectorService.OPM.getGroup());
    }

    public static OPMCommonInfo getInstance()
    {
        return opmCommonInfo;
    }

    @Override
    public boolean enableAccessKeyEdit()
    {
    	return false;
    }

    /**
     * Ignores service and finds the template database by a fixed name owned by the share-info
     * namespace user. Any error yields -1, including a missing row, because unboxing the null
     * result throws inside the try.
     */
    @Override
    public long getTemplateId(String service)
    {
        try
        {
            Long zuid = ZDBZIDUtil.getZUIDFromUserName(ZDBSecurityConstants.SHAREINFONAMESPACE_USERNAME,true);
            String sql  = SQLQueryAPI.getSQLString("ZDBGetDBID", new Object[][] {
                    { "DBNAME", "ManageEngine IT Operational Analytics" }, {"OWNER_ZUID", zuid} });
            return (Long) SQLQueryAPI.getFirstValue(sql, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public LinkedHashMap<String, String> getSchOptions(ZDBRequest req, boolean qaMode, String service)
    {
        return ITOMIntegUtil.getScheduleIntervalOptions(); 
    }

    @Override
    public String getHelpLink(ZDBRequest req, String service)
    {
        I18NMap i18n = I18NAPI.get(req);
        // The localized value is itself a pattern, which is filled with the value of
        // ZDBUtil.getDID().
        return i18n.f(I18NAPI.getValForRequest(req,"zrpt.links.js.opminteghelp"), ZDBUtil.getDID());
    }

    @Override
    public String getConnectorAddOnName(String service)
    {
		return "OpManager";
    }

    @Override
    public String[] getInitialFetchSchDetails()
    {
        return OPM_INITIAL_SCH_DETAILS;
    }

    @Override
    public String[] getSyncFetchSchDetails()
    {
        return OPM_SYNC_SCH_DETAILS;
    }

    @Override
    public String[] getSyncNowSchDetails()
    {
        return OPM_SYNC_SCHNOW_DETAILS;
    }

    @Override
    public String getDisplayName(ZDBRequest req, String service)
    {
        return I18NAPI.getValForRequest(req,"zrpt.connector.opm");
    }
	
    @Override    
    public long getConnectorPlanID(String service)
    {
        return 20000; 
    }
    
    @Override
    public ConnectorDBInfo getConnectorDBInfo(long connectorDBInfoId, ZDBRequest req) throws Exception
    {
        return new OPMDBInfo(connectorDBInfoId, req);
    }

    @Override
    public String getClientNameMsg(ZDBRequest req)
    {
        return I18NAPI.g(req, "zrpt.home.import.js.opminteg");
    }
    
    /**
     * The same application flag decides for every service and request.
     */
    @Override
	public boolean isEnabled(ZDBRequest req, String service) throws Exception 
	{
        return AppResources.getBoolean("manageengine.integ.allowed");
	}
    
}
