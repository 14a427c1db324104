package com.adventnet.zoho.db.dashboard;

public class DashboardMigration {
    public static void deleteDashboardConfigToLayout(Object obj, boolean flag) {
        throw new UnsupportedOperationException("DashboardMigration.deleteDashboardConfigToLayout not written yet");
    }

    public static void migrateDashboardConfigToLayout(Object obj) {
        throw new UnsupportedOperationException("DashboardMigration.migrateDashboardConfigToLayout not written yet");
    }
}
