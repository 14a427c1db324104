package com.adventnet.zoho.db.integ;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import java.util.ArrayList;
import org.json.JSONObject;

public class ZDBIntegrationUtil {
    private static final java.util.List<String> EXTERNAL_TYPES = java.util.Arrays.asList("GOOGLE_DRIVE", "GOOGLE_TEAMDRIVE", "ONEDRIVE", "DROPBOX", "BOX", "SHAREPOINT"); // No I18N

    private static boolean option(String setting) {
        return Boolean.parseBoolean(ZDBGlobalSettings.get(setting, "true")); // No I18N
    }

    /** Imports from cloud databases are offered (setting zdb.import.clouddb.enabled). */
    public static boolean canShowCloudDbOpt(ZDBRequest request) {
        return option("zdb.import.clouddb.enabled"); // No I18N
    }

    public static boolean canShowCloudDbOpt(ZDBRequest request, Long adminZuId) {
        return canShowCloudDbOpt(request);
    }

    /** Imports from drives of other services are offered (setting zdb.import.externaldrive.enabled). */
    public static Object canShowExternalDriveOpt(ZDBRequest request) {
        return option("zdb.import.externaldrive.enabled"); // No I18N
    }

    /** Imports from databases in the user's network (through the agent) are offered (setting zdb.import.localdb.enabled). */
    public static Object canShowLocalDatabaseOpt(ZDBRequest request) {
        return option("zdb.import.localdb.enabled"); // No I18N
    }

    /** Puts the answer of canShowLocalDatabaseOpt on the request (CANSHOWIMPORTFROMLOCALDB). */
    public static void canShowLocalDatabaseOpt(ZDBRequest request, Long adminZuId) {
        request.setAttribute("CANSHOWIMPORTFROMLOCALDB", canShowLocalDatabaseOpt(request));
    }

    public static boolean canShowLocaldbServiceOpt(ZDBRequest request, Long adminZuId) {
        return (Boolean) canShowLocalDatabaseOpt(request);
    }

    public static Object canShowZDOCSOpt(ZDBRequest request) {
        return option("zdb.import.zdocs.enabled"); // No I18N
    }

    public static Object canShowZWorkDriveOpt(ZDBRequest request) {
        return option("zdb.import.zworkdrive.enabled"); // No I18N
    }

    public static ArrayList getURLParamsFromDocInfo(ZDBRequest request, String name, String name2, String name3, boolean flag, Object obj, Object obj6) {
        throw new UnsupportedOperationException("ZDBIntegrationUtil.getURLParamsFromDocInfo not written yet");
    }

    /** A file of a drive of another service (Google Drive, OneDrive, Dropbox, Box, SharePoint). */
    public static boolean isExternalFile(String fileType) {
        return EXTERNAL_TYPES.contains(fileType);
    }

    /** A file that an integration fetches: a Google sheet, a document of the office suite or a drive file. */
    public static boolean isIntegFile(String fileType) {
        return "GSHEET".equals(fileType) || "ZDOCS".equals(fileType) || "ZWORKDRIVE".equals(fileType) || isExternalFile(fileType); // No I18N
    }

    /** An integration file that holds JSON. */
    public static boolean isIntegJSONFile(String fileType, String fileSubtype) {
        return isIntegFile(fileType) && "JSON".equalsIgnoreCase(fileSubtype); // No I18N
    }

    /** Files of the drives of other services are fetched through the newer gadgets API. */
    public static Object isNewGadgetsAPIImpln(String fileType) {
        return isExternalFile(fileType) && option("zdb.gadgets.newapi.enabled"); // No I18N
    }

    /**
     * Fetches the integration file (a Google sheet, a document of the office suite, a drive file)
     * with its URL parameters and stores it as an import file; gives the stored file's name.
     */
    public static String storeIntegFileInServer(ZDBRequest request, String url, boolean isPermanStore, Long objId, String fileType, String fileSubtype, String fileNamePrefix, boolean isFromSchedule, String docName, ArrayList urlParameters, Object newGadgetsAPI) throws Exception {
        request.setAttribute("URLPARAMSINFO", urlParameters);
        request.setAttribute("ZDBFILESUBTYPE", fileSubtype);
        return com.adventnet.zoho.db.importutil.ZDBImportUtil.storeWebFileInServer(request, url, isPermanStore, objId, fileType, fileNamePrefix, isFromSchedule, false, fileSubtype);
    }

    public static JSONObject revokeAndGetAuthenticationURL(String name, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBIntegrationUtil.revokeAndGetAuthenticationURL not written yet");
    }

    /** Users of free plans may schedule hourly imports only when listed in the setting zdb.hourly.schedule.free.users. */
    public static boolean userEnableForHourlySchedule(Long zuId, ZDBRequest request) {
        for (String id : ZDBGlobalSettings.get("zdb.hourly.schedule.free.users", "").split(",")) { // No I18N
            if (id.trim().equals(String.valueOf(zuId))) {
                return true;
            }
        }
        return false;
    }
}
