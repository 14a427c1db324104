package com.adventnet.zoho.db.integ;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import java.util.ArrayList;
import org.json.JSONObject;

public class ZDBIntegrationUtil {
    public static boolean canShowCloudDbOpt(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBIntegrationUtil.canShowCloudDbOpt not written yet");
    }

    public static boolean canShowCloudDbOpt(ZDBRequest request, Long id) {
        throw new UnsupportedOperationException("ZDBIntegrationUtil.canShowCloudDbOpt not written yet");
    }

    public static Object canShowExternalDriveOpt(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBIntegrationUtil.canShowExternalDriveOpt not written yet");
    }

    public static Object canShowLocalDatabaseOpt(ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBIntegrationUtil.canShowLocalDatabaseOpt not written yet");
    }

    public static void canShowLocalDatabaseOpt(ZDBRequestHttpImpl request, Long id) {
        throw new UnsupportedOperationException("ZDBIntegrationUtil.canShowLocalDatabaseOpt not written yet");
    }

    public static boolean canShowLocaldbServiceOpt(ZDBRequest request, Long id) {
        throw new UnsupportedOperationException("ZDBIntegrationUtil.canShowLocaldbServiceOpt not written yet");
    }

    public static Object canShowZDOCSOpt(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBIntegrationUtil.canShowZDOCSOpt not written yet");
    }

    public static Object canShowZWorkDriveOpt(ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBIntegrationUtil.canShowZWorkDriveOpt not written yet");
    }

    public static ArrayList getURLParamsFromDocInfo(ZDBRequest request, String name, String name2, String name3, boolean flag, Object obj, Object obj6) {
        throw new UnsupportedOperationException("ZDBIntegrationUtil.getURLParamsFromDocInfo not written yet");
    }

    public static boolean isExternalFile(String name) {
        throw new UnsupportedOperationException("ZDBIntegrationUtil.isExternalFile not written yet");
    }

    public static boolean isIntegFile(String name) {
        throw new UnsupportedOperationException("ZDBIntegrationUtil.isIntegFile not written yet");
    }

    public static boolean isIntegJSONFile(String name, String name1) {
        throw new UnsupportedOperationException("ZDBIntegrationUtil.isIntegJSONFile not written yet");
    }

    public static Object isNewGadgetsAPIImpln(String name) {
        throw new UnsupportedOperationException("ZDBIntegrationUtil.isNewGadgetsAPIImpln not written yet");
    }

    public static JSONObject revokeAndGetAuthenticationURL(String name, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBIntegrationUtil.revokeAndGetAuthenticationURL not written yet");
    }

    public static boolean userEnableForHourlySchedule(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBIntegrationUtil.userEnableForHourlySchedule not written yet");
    }
}
