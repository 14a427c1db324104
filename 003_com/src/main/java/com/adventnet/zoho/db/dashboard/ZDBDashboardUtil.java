package com.adventnet.zoho.db.dashboard;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import java.util.HashSet;
import java.util.Set;

public class ZDBDashboardUtil {
    public static Long checkNGetConfigIdFromRequest(ZDBRequest request, Long id, DashboardViewConfig dashboardViewConfig) {
        throw new UnsupportedOperationException("ZDBDashboardUtil.checkNGetConfigIdFromRequest not written yet");
    }

    public static void convertDashConfig(DashboardViewConfig dashboardViewConfig, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDashboardUtil.convertDashConfig not written yet");
    }

    public static void convertDashConfigFromLayoutForExport(DashboardViewConfig dashboardViewConfig, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDashboardUtil.convertDashConfigFromLayoutForExport not written yet");
    }

    /** The tables that the views of the dashboard read, with those related to them. */
    public static Set<Long> getAllRelatedTableObjIds(Long dashboardId, ZDBRequest request) throws Exception {
        DashboardViewConfig dvc = (DashboardViewConfig) ZDBCacheAPI.getConfig(dashboardId, request);
        Set<Long> ids = new HashSet<Long>();
        for (Long viewId : dvc.getAllInnerViews(request)) {
            ids.addAll(ZDBCacheAPI.getConfig(viewId, request).getAllRelatedTableObjIds(request));
        }
        return ids;
    }

    public static boolean isAllViewsFullWidth(DashboardViewConfig dashboardViewConfig, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDashboardUtil.isAllViewsFullWidth not written yet");
    }

    /** Tables, tabular views, reports and query tables are shown as grids. */
    public static boolean isGridView(int viewType) {
        return viewType == 0 || viewType == 1 || viewType == 5 || viewType == 6;
    }

    public static void updateDashboardsIfNeeded(String name) {
        throw new UnsupportedOperationException("ZDBDashboardUtil.updateDashboardsIfNeeded not written yet");
    }
}
