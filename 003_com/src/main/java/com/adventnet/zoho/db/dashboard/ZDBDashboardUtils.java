package com.adventnet.zoho.db.dashboard;

import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class ZDBDashboardUtils {
    public static JSONObject addTitleAndDescToDashViews(DashboardViewConfig dashboardViewConfig, JSONObject json, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDashboardUtils.addTitleAndDescToDashViews not written yet");
    }

    public static Object getGlobalDashQSize() {
        throw new UnsupportedOperationException("ZDBDashboardUtils.getGlobalDashQSize not written yet");
    }

    public static Object getGlobalPreloadVMFQSize() {
        throw new UnsupportedOperationException("ZDBDashboardUtils.getGlobalPreloadVMFQSize not written yet");
    }

    public static Object getImageURLPrefix(ZDBRequestHttpImpl request, Long id, Long id2, boolean flag) {
        throw new UnsupportedOperationException("ZDBDashboardUtils.getImageURLPrefix not written yet");
    }

    public static JSONObject getLayoutJSON(Document document) {
        throw new UnsupportedOperationException("ZDBDashboardUtils.getLayoutJSON not written yet");
    }

    public static Object getSliderbounds(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDashboardUtils.getSliderbounds not written yet");
    }

    public static JSONObject getThemeJSON(Document document) {
        throw new UnsupportedOperationException("ZDBDashboardUtils.getThemeJSON not written yet");
    }

    public static ArrayList<JSONObject> getUFConfig(DashboardViewConfig dashboardViewConfig, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDashboardUtils.getUFConfig not written yet");
    }

    public static Row getViewLayoutRow(Object obj, JSONObject json, HashMap<String,String> hashMap, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDashboardUtils.getViewLayoutRow not written yet");
    }

    public static JSONObject getsettingsJSON(Document document) {
        throw new UnsupportedOperationException("ZDBDashboardUtils.getsettingsJSON not written yet");
    }

    public static boolean isCircularModelForExport(DashboardViewConfig dashboardViewConfig, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDashboardUtils.isCircularModelForExport not written yet");
    }

    public static List<Long> isNewDashboard(DashboardViewConfig dashboardViewConfig, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDashboardUtils.isNewDashboard not written yet");
    }

    public static boolean isNewDashboardEdited(DashboardViewConfig dashboardViewConfig) {
        throw new UnsupportedOperationException("ZDBDashboardUtils.isNewDashboardEdited not written yet");
    }

    public static boolean isNewDashboardPropEnabled(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDashboardUtils.isNewDashboardPropEnabled not written yet");
    }

    public static void setRequiredAttributes(ZDBRequestHttpImpl request, DashboardViewConfig dashboardViewConfig, Long id, Long id3, boolean flag) {
        throw new UnsupportedOperationException("ZDBDashboardUtils.setRequiredAttributes not written yet");
    }

    public static void setVMFDoFortheDashView(ZDBRequestHttpImpl request, DashboardViewConfig dashboardViewConfig) {
        throw new UnsupportedOperationException("ZDBDashboardUtils.setVMFDoFortheDashView not written yet");
    }
}
