package com.adventnet.zoho.db.dashboard;

import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.mobilebiapi.ZRMobileBIUtil;
import org.json.JSONObject;

/** Dashboards made through the API. */
public class ZVDashboardAPI {
    /**
     * A new dashboard of the workspace named dashboardName (described by dashboardDesc) that
     * shows the reports of viewList (objects with viewId) in their order; the caller must read
     * them all. Returns the new dashboard's id and name; without a name it is refused as a missing parameter.
     */
    public static JSONObject createNewDashboardAndAddReports(ZDBRequest request, Long dbId, JSONObject dashInfo) throws Exception {
        if (!dashInfo.has("dashboardName")) {
            throw new ZDBException(ZDBCommonErrorCodes.MISSING_PARAM, new Object[] {"dashboardName"}, null);
        }
        String name = dashInfo.getString("dashboardName"); //No I18N
        Long dashboardId = ZRMobileBIUtil.createDashboard(request, dbId, name, dashInfo);
        JSONObject result = new JSONObject();
        result.put("dashboardId", String.valueOf(dashboardId)); //No I18N
        result.put("dashboardName", name); //No I18N
        return result;
    }
}
