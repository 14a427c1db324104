package com.adventnet.zoho.db.dashboard;

import com.adventnet.zoho.db.common.ZDBRequest;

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

    public static Object getAllRelatedTableObjIds(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDashboardUtil.getAllRelatedTableObjIds not written yet");
    }

    public static boolean isAllViewsFullWidth(DashboardViewConfig dashboardViewConfig, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDashboardUtil.isAllViewsFullWidth not written yet");
    }

    public static boolean isGridView(int num) {
        throw new UnsupportedOperationException("ZDBDashboardUtil.isGridView not written yet");
    }

    public static void updateDashboardsIfNeeded(String name) {
        throw new UnsupportedOperationException("ZDBDashboardUtil.updateDashboardsIfNeeded not written yet");
    }
}
