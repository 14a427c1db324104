package com.adventnet.zoho.db.importutil;

import com.adventnet.iam.IAMUtil;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.integ.ZDBIntegrationUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.ZDBUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * The first step of an import of a file that holds several sheets or tables (HTML, XLS, XLSX,
 * Access databases and sheets of the drives): the file is fetched and stored, and its sheet names
 * are put on the request for the page where the user picks one.
 */
public class ImportWebDataController {

    /**
     * Stores the file of the request (uploaded, from a URL, from FTP or from an integration) under
     * the user's ZUID and the current millis, and sets ZDBLOCALFILE to its stored name, ZDBSHEETLIST
     * to its sheet names (spreadsheets and HTML only), ISFROMGDRIVE and GDRIVE_FORMAT.
     */
    public static void handleHTMLImport(ZDBRequestHttpImpl request) throws Exception {
        String fileType = request.getParameter("FILETYPE");
        String fileSubType = request.getParameter("ZDBFILESUBTYPE");
        String location = request.getParameter("LOCATION");
        boolean isFromGDrive = request.getBooleanParam("ISFROMGDRIVE", false);
        String gDriveFormat = isFromGDrive ? request.getParameter("ZDBGDRIVEFORMAT") : fileType;
        String fileExtn = ZipImportUtil.getExtension(request.getParameter("ZDBFILENAME"));
        String compFileName = ZDBSecurityAPI.getZUID().toString() + System.currentTimeMillis();

        String fileName;
        if (ZDBIntegrationUtil.isIntegFile(fileType)) {
            String docId = request.getParameter("DOCID") != null ? request.getParameter("DOCID") : request.getParameter("ZDBGSHEETID");
            String docName = request.getParameter("DOCNAME") != null ? request.getParameter("DOCNAME") : request.getParameter("ZDBGSHEETNAME");
            ArrayList urlParameters = ZDBIntegrationUtil.getURLParamsFromDocInfo(request, docId, docName, fileType, false, null, request.getParam("AccountID"));
            fileName = ZDBIntegrationUtil.storeIntegFileInServer(request, null, false, null, fileType, fileSubType, compFileName, false, docName, urlParameters, ZDBIntegrationUtil.isNewGadgetsAPIImpln(fileType));
            fileExtn = isFromGDrive ? gDriveFormat : fileSubType;
        } else if ("WEB".equals(location) || "GINTEG".equals(location)) {
            String url = request.getParameter("URL");
            if ("GINTEG".equals(location)) {
                url = ZDBUtil.GADGETS_SERVER_URL + ZDBIntegConstants.GDRIVE_API + "?mode=readDoc&gdocId=" + URLEncoder.encode(url, "UTF-8") + "&ticket=" + IAMUtil.getCurrentTicket() + "&zservice=" + ZDBIntegConstants.GADGETS_ZSERVICE; // No I18N
            }
            fileName = ZDBImportUtil.storeWebFileInServer(request, url, false, null, fileType, compFileName, false, isFromGDrive, gDriveFormat);
        } else if ("FTP".equals(location)) {
            fileName = ZDBImportUtil.storeFTPFileInServer(request, false, null, fileType, compFileName, false);
        } else {
            String suffix = fileExtn.isEmpty() ? fileType.toLowerCase() : fileExtn.toLowerCase();
            fileName = (String) ZDBImportUtil.fileUpLoaded(request.request, compFileName, suffix).get("FILENAME");
        }

        String typeForSheets = ZDBIntegrationUtil.isIntegFile(fileType) && fileSubType != null ? fileSubType : fileType;
        boolean hasSheets = Arrays.asList("HTML", "XLS", "XLSX").contains(typeForSheets) || "GSHEET".equals(fileType) || "GOOGLE_TEAMDRIVE".equals(fileType);
        request.setAttribute("ZDBSHEETLIST", hasSheets ? ZDBHTMLImportUtil.getSheetNames(typeForSheets, isFromGDrive, fileName, fileExtn, request) : null);
        request.setAttribute("ZDBHIDESHEETLIST", !hasSheets);
        request.setAttribute("ZDBLOCALFILE", fileName);
        request.setAttribute("ISFROMGDRIVE", isFromGDrive);
        request.setAttribute("GDRIVE_FORMAT", fileExtn);
    }

    /**
     * Copies the request's parameters into hm, as a String or, for a parameter given more than
     * once, as a list of its values. Entries already in hm are kept.
     */
    public static void storeParamsInHashMap(ZDBRequestHttpImpl request, HashMap hm) {
        Enumeration names = request.request.getParameterNames();
        while (names.hasMoreElements()) {
            String key = (String) names.nextElement();
            if (hm.containsKey(key)) {
                continue;
            }
            String[] values = request.request.getParameterValues(key);
            if (values != null && values.length > 1) {
                hm.put(key, new ArrayList<String>(Arrays.asList(values)));
            } else {
                hm.put(key, request.getParameter(key));
            }
        }
    }
}
