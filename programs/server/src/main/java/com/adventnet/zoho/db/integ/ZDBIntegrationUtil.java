package com.adventnet.zoho.db.integ;

import com.adventnet.iam.IAMUtil;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.reports.connector.ganalytics.ZRGAUtil;
import java.net.URLEncoder;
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

    /**
     * Where and how to download an integration file: at URL_INDEX the download URL of the gadgets
     * server (with the user's ticket, or on a scheduled run the owner's ISC ticket), at
     * PARAMS_INDEX the further URL parameters (none), at ACCESSTOKEN_INDEX the ticket used.
     */
    public static ArrayList getURLParamsFromDocInfo(ZDBRequest request, String docId, String docName, String fileType, boolean isFromSchedule, Object zuId, Object accountId) throws Exception {
        String id = URLEncoder.encode(docId, "UTF-8"); // No I18N
        String iscScope = ZDBIntegConstants.EXT_FILE_DWLD_ISCSSCOPE;
        String url;
        if (ZDBIntegConstants.DROPBOX.equals(fileType)) {
            url = ZDBIntegConstants.EXT_FILE_DWLD_URL + "?source=" + ZDBIntegConstants.DROPBOX_FILE_SOURCE + "&mode=" + ZDBIntegConstants.DROPBOX_FILE_MODE + "&path=" + id; // No I18N
        } else if (ZDBIntegConstants.BOX.equals(fileType)) {
            url = ZDBIntegConstants.EXT_FILE_DWLD_URL + "?source=" + ZDBIntegConstants.BOX_FILE_SOURCE + "&mode=" + ZDBIntegConstants.BOX_FILE_MODE + "&fileId=" + id; // No I18N
        } else if (ZDBIntegConstants.ONEDRIVE.equals(fileType) || ZDBIntegConstants.ONEDRIVEOFFICE365.equals(fileType)) {
            String source = ZDBIntegConstants.ONEDRIVE.equals(fileType) ? ZDBIntegConstants.ONEDRIVE_FILE_SOURCE : ZDBIntegConstants.ONEDRIVE_OFFICE365_FILE_SOURCE;
            url = ZDBIntegConstants.EXT_FILE_DWLD_URL + "?source=" + source + "&mode=" + ZDBIntegConstants.ONEDRIVE_FILE_MODE + "&fileId=" + id; // No I18N
        } else if (ZDBIntegConstants.ZWORKDRIVE.equals(fileType)) {
            url = ZDBIntegConstants.GADGETS_NEW_API + ZDBIntegConstants.ZWORKDRIVE_DWLD_URL + "fileId=" + id; // No I18N
        } else if (ZDBIntegConstants.GOOGLE_TEAMDRIVE.equals(fileType)) {
            url = ZDBIntegConstants.GADGETS_NEW_API + ZDBIntegConstants.GOOGLE_TEAM_DRIVE_API + "/download?fileId=" + id + "&fileName=" + URLEncoder.encode(docName, "UTF-8") + "&response_type=raw"; // No I18N
        } else if (ZDBIntegConstants.ZDOCS.equals(fileType)) {
            iscScope = ZDBIntegConstants.ZDOCS_DWLD_ISCSCOPE;
            url = ZDBIntegConstants.EXT_FILE_DWLD_URL + "?source=zdocs&mode=download&docId=" + id; // No I18N
        } else {
            url = ZDBIntegConstants.EXT_FILE_DWLD_URL + "?source=gdrive&mode=download&docId=" + id; // No I18N
        }
        url += "&zservice=" + ZDBIntegConstants.GADGETS_ZSERVICE; // No I18N
        if (accountId != null) {
            url += "&accountId=" + URLEncoder.encode(accountId.toString(), "UTF-8"); // No I18N
        }
        String ticket = null;
        if (isFromSchedule) {
            Object[] isc = ZDBGeneralUtil.getISCTicket((Long) zuId, iscScope);
            if (isc != null) {
                ticket = (String) isc[0];
                url += "&iscticket=" + ticket + "&iscscope=" + iscScope + "&isczuid=" + zuId; // No I18N
            }
        } else {
            ticket = IAMUtil.getCurrentTicket();
            url += "&ticket=" + ticket; // No I18N
        }
        ArrayList urlParams = new ArrayList();
        urlParams.add(url);
        urlParams.add(new ArrayList<Object[]>());
        urlParams.add(ticket);
        return urlParams;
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
        request.setAttribute("URLPARAMSINFO", urlParameters.get(ZDBIntegConstants.PARAMS_INDEX));
        request.setAttribute("ZDBFILESUBTYPE", fileSubtype);
        String downloadURL = (String) urlParameters.get(ZDBIntegConstants.URL_INDEX);
        return com.adventnet.zoho.db.importutil.ZDBImportUtil.storeWebFileInServer(request, downloadURL, isPermanStore, objId, fileType, fileNamePrefix, isFromSchedule, false, fileSubtype);
    }

    /**
     * Revokes the user's token for the cloud storage (Google or Office 365 ones at the gadgets
     * server) and gives, as AUTHURL, the cloud picker's address where the user authorizes again.
     */
    public static JSONObject revokeAndGetAuthenticationURL(String fromSource, ZDBRequest request) throws Exception {
        String source;
        String revokePath = null;
        if (ZDBIntegConstants.DROPBOX.equals(fromSource)) {
            source = ZDBIntegConstants.DROPBOX_FILE_SOURCE;
        } else if (ZDBIntegConstants.BOX.equals(fromSource)) {
            source = ZDBIntegConstants.BOX_FILE_SOURCE;
        } else if (ZDBIntegConstants.ONEDRIVE.equals(fromSource)) {
            source = ZDBIntegConstants.ONEDRIVE_FILE_SOURCE;
        } else if (ZDBIntegConstants.ONEDRIVEOFFICE365.equals(fromSource)) {
            source = ZDBIntegConstants.ONEDRIVE_OFFICE365_FILE_SOURCE;
            revokePath = ZDBIntegConstants.GADGETS_REVOKE_OFFICE365TOKEN_URL;
        } else {
            source = "gdrive"; // No I18N
            revokePath = ZDBIntegConstants.GADGETS_REVOKE_GTOKEN_URL;
        }
        if (revokePath != null) {
            String revokeURL = ZRGAUtil.getGadgetsUrl() + revokePath + "&zservice=" + ZDBIntegConstants.GADGETS_ZSERVICE + "&ticket=" + IAMUtil.getCurrentTicket(); // No I18N
            ZAOffice365IntegAPI.invokeURLAndGetResponseAsString(revokeURL, request);
        }
        JSONObject result = new JSONObject();
        result.put("AUTHURL", ZDBIntegConstants.EXT_FILE_LIST_URL + "?source=" + source + "&zservice=" + ZDBIntegConstants.GADGETS_ZSERVICE); // No I18N
        return result;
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
