package com.adventnet.zoho.db.importutil;
import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.swissqlapi.util.misc.CastingUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.integ.ZDBIntegrationUtil;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.sqltable.ZDBQueryTableErrorCodes;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.IPUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeoRedisConstants;
import com.adventnet.zoho.za.zrmaps.mapAPI.ZRMapRedisUtil;
import com.google.gson.Gson;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ImportDataController extends TxnViewController implements
    WebConstants, JavaScriptConstants, SQLQueryColConstants,
    ZDBImportErrorCodes, ZDBImportConstants, ZDBReportAPIConstants,
    ZDBMetaDataConstants, ZDBCommonErrorCodes, ZDBSecurityConstants,
    ZDBPaymentErrorCodes, ZDBQueryTableErrorCodes, ZDBPricingConstants,
    ZDBIntegConstants, ConnectorConstants, ZRGeoRedisConstants {

    private static Logger logger = Logger.getLogger(ImportDataController.class.getName());
    
    public static final String IMP_TRANS_TIMEOUT_KEY = "zdb.imp.trans.timeout";

    private static void checkAndUpdateGeoRoleWarningsIfAny(Map<Integer, Map<String, Integer>> colIdxVsLocName, List<Integer> geoRolesLst, ImportResult ir, List warnedRows, ZDBRequest req) throws Exception {
        Set unknownLocByGeorole = new HashSet();
        for (Map.Entry<Integer, Map<String, Integer>> e : colIdxVsLocName.entrySet()) {
            Integer colIdx = e.getKey();
            Integer georole = geoRolesLst.get(colIdx);
            if (georole == null) {
                continue;
            }
            Set validLocByGeorole = new HashSet();
            Map<String, Integer> geoLocVsRowIdx = e.getValue();
            List<String> geoLocNamesList = new ArrayList<>(geoLocVsRowIdx.keySet());
            // Look up the locations in batches of 1000
            for (int i = 0; i < geoLocNamesList.size(); i += 1000) {
                List<String> subLocLst = geoLocNamesList.subList(i, Math.min(geoLocNamesList.size(), i + 1000));
                List<String> geoIdsLst = ZRMapRedisUtil.geoHmgetByRole(subLocLst, georole);
                for (int j = 0; j < geoIdsLst.size(); j++) {
                    String geoId = geoIdsLst.get(j);
                    if (geoId == null || geoId.isEmpty()) {
                        String geoLocName = subLocLst.get(j);
                        int rowIdx = geoLocVsRowIdx.get(geoLocName);
                        unknownLocByGeorole.add(geoLocName.concat("_").concat(georole.toString()));
                        if (!warnedRows.contains(rowIdx)) {
                            warnedRows.add(rowIdx);
                            ir.warnRowCnt++;
                            ir.successRowCnt--;
                        }
                        ImportDataController.setConversionStatusMsg(3, ir, I18NAPI.g(req, "zrpt.importutil.importfail.invalidgeo"), geoLocName, rowIdx, colIdx, req);
                    } else {
                        validLocByGeorole.add(subLocLst.get(j).concat("_").concat(georole.toString()));
                    }
                }
            }
            ZRMapRedisUtil.updateUnknownDataInRedis(unknownLocByGeorole, validLocByGeorole, georole);
        }
    }

    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        ZDBRequestHttpImpl request = new ZDBRequestHttpImpl(viewCtx.getRequest());
        String action = request.getParameter("ZDBACTION");
        request.setAttribute("isFromGInteg",
                             request.getParameter("isFromGInteg"));

        String fileType = request.getParameter("FILETYPE");
        String fileSubType = request.getParameter("ZDBFILESUBTYPE");
        String fromHtmlScr = request.getParameter("FROMHTMLSCR");
        String location = request.getParameter("LOCATION");
        ZDBDomainMap dm = request.getDomainMap();
        String prodNme = dm.getProductName(request);

        boolean isFromGDrive = request.getBooleanParam("ISFROMGDRIVE", false);
        boolean isGDriveCSV = request.getBooleanParam("ISGDRIVECSV", false);
        boolean isGoogleDrive = "GSHEET".equalsIgnoreCase(fileType) || "GOOGLE_TEAMDRIVE".equalsIgnoreCase(fileType);
        String gDrive_Format = "";
        boolean isIntegFile = ZDBIntegrationUtil.isIntegFile(fileType);
        String fileIndexTemp = ZipImportUtil.getExtension(request.getParameter("ZDBFILENAME"));
        if (isGoogleDrive && isFromGDrive) {
            List<String> csvFileExtn = Arrays.asList(ZDBImportConstants.GDRIVE_CSV_EXTNS);
            gDrive_Format = request.getParameter("ZDBGDRIVEFORMAT");
            isGDriveCSV = CastingUtil.ContainsIgnoreCase(csvFileExtn, gDrive_Format);
            request.setAttribute("ZDBGDRIVEFORMAT", gDrive_Format);
            request.setAttribute("ZDBFILESUBTYPE", fileSubType);
        } else if (isIntegFile) {
            request.setAttribute("ZDBFILESUBTYPE", fileSubType);
        }
        request.setAttribute("ISGDRIVECSV", isGDriveCSV);
        request.setAttribute("ISFROMGDRIVE", isFromGDrive);

        if (!fileType.equalsIgnoreCase("CSV") && !isGDriveCSV && (!isIntegFile || (!"CSV".equals(fileSubType) && !"JSON".equals(fileSubType))) && ("WEB".equalsIgnoreCase(location) || "FTP".equalsIgnoreCase(location) || "XLS".equals(fileType))) {
            request.setAttribute("ZDBSHEETNAMESLIST", request.getParameter("ZDBSHEETNAMESLIST"));
        }
        if ("EXISTIMPORT".equals(action)) {
            String impType = request.getRequiredParam("ZOHO_ACTION");
            String checkForAlert = request.getParam("CHECKFORALERT");
            if ("EXISTIMPORT".equals(action)&& impType.equalsIgnoreCase("TRUNCATEADD") && "true".equalsIgnoreCase(checkForAlert)) {
                Long objID = request.getRequiredLongParam("OBJID");
                String sql = SQLQueryAPI.getSQLString("ZDBGetChildTableFKConstraint", new Object[][]{{"OBJID", objID}});
                ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objID));
                ArrayList<String> onDelCascade = new ArrayList<String>();
                ArrayList<String> setNull = new ArrayList<String>();
                for (int i = 0; i < result.size(); i++) {
                    Object[] childTabInfo = result.get(i);
                    if (childTabInfo[3].toString().equalsIgnoreCase(ZDBMetaDataConstants.FK_CONSTRAINT_WITH_HYPHEN[0]) && !onDelCascade.contains(childTabInfo[2].toString())) {
                        onDelCascade.add(childTabInfo[2].toString());
                    }
                    if (childTabInfo[3].toString().equalsIgnoreCase(ZDBMetaDataConstants.FK_CONSTRAINT_WITH_HYPHEN[1]) && !setNull.contains(childTabInfo[2].toString())) {
                        setNull.add(childTabInfo[2].toString());
                    }
                }
                if (result.size() > 0) {
                    boolean delCascade = onDelCascade.size() > 0;
                    boolean setEmpty = setNull.size() > 0;
                    throw new ZDBException(ZDBMetaDataErrorCodes.IMPORT_FK_CONSTRAINT_WARNING, new Object[]{delCascade, setEmpty, onDelCascade.toString(), setNull.toString()}, null);
                }
            }
        }

        if (("HTML".equals(fileType) || "XLS".equals(fileType) || "XLSX"
            .equals(fileType) || "MSACCESS".equals(fileType)
                || "rdata".equalsIgnoreCase(fileIndexTemp)
                || (isGoogleDrive && !isGDriveCSV
            && !location.equals("PASTEDATA")) || (isIntegFile
            && ("XLS".equals(fileSubType) || "XLSX".equals(fileSubType)
               || "ACCDB".equals(fileSubType)
               || "MDB".equals(fileSubType)
               || "HTML".equals(fileSubType))))
            && !"true".equals(fromHtmlScr)) {
            logger.log(Level.SEVERE, "Entering into the method handleHTMLImport");
            ImportWebDataController.handleHTMLImport(request);
            logger.log(Level.SEVERE, "come out from method handleHTMLImport");
        } else if (!"CREATEDB".equals(action) && !"CREATETABLE".equals(action)
            && !"EXISTIMPORT".equals(action) && !"CREATETABLEFROMGDRIVE"
            .equals(action)) {
            request.setAttribute("TABLENAME", ZDBMetaDataUtil.getNextObjectName(request.getRequiredLongParam("DBID"), request));
        } else {
            String[] exColsSelected = request.getParameterValues("ZOHO_MATCHING_COLUMNS");
            String zuId = ZDBSecurityAPI.getZUID().toString();
            String compFileName = zuId + System.currentTimeMillis();
            HashMap hm = new HashMap();

            if (fileType.equals("HTML") || ( isFromGDrive && gDrive_Format.toUpperCase().contains("HTM")) || (isIntegFile && "HTML".equals(fileSubType))) {
                hm = ZDBImportUtil.createFileForXLSHTML(request.request);
            } else if (fileType.equals("XLS") || fileType.equals("XLSX") || (isGoogleDrive && !isGDriveCSV) || (isIntegFile && ("XLS".equals(fileSubType) || "XLSX".equals(fileSubType)))) {
                if ("PASTEDATA".equals(location)) {
                    hm = ZDBImportUtil.writePasteData(request, "PASTEDATA", compFileName, "csv");
                } else if ("FTP".equals(location)) {
                    request.setAttribute("IMPORTHIDDENROWS", request.getRequiredBooleanParam("IMPORTHIDDENROWS"));
                    request.setAttribute("IMPORTHIDDENCOLS", request.getRequiredBooleanParam("IMPORTHIDDENCOLS"));
                    hm = ZDBImportUtil.createFileForXLSHTML(request.request);
                } else {
                    try {
                        request.setAttribute("IMPORTHIDDENROWS",
                                request.getRequiredBooleanParam("IMPORTHIDDENROWS"));
                        request.setAttribute("IMPORTHIDDENCOLS",
                                request.getRequiredBooleanParam("IMPORTHIDDENCOLS"));
                        if (isGoogleDrive) {
                            request.setAttribute("ZDBFILENAME", request.getParameter("ZDBFILENAME"));
                            request.setAttribute("ZDBFILESUBTYPE", request.getParameter("ZDBFILESUBTYPE"));
                        }
                        if(isIntegFile) {
                            request.setAttribute("ZDBFILENAME", request.getParameter("ZDBFILENAME"));
                            request.setAttribute("DOCNAME", request.getParameter("DOCNAME"));
                            request.setAttribute("ZDBFILESUBTYPE", request.getParameter("ZDBFILESUBTYPE"));
                        }
                        hm = ZDBImportUtil.createFileForXLSHTML(request.request);
                    } catch (Exception e) {
                        throw new ZDBException(ZDBImportErrorCodes.XLS_PARSER_FAILED, new Object[]{prodNme}, e, request);
                    }
                }
            } else if (!"JSON".equals(fileType) && !"XML".equals(fileType) && !"STATISTICAL".equals(fileType)) {
                if (isGoogleDrive && isGDriveCSV) {
                    String gSheetLink = "";
                    String ticket = IAMUtil.getCurrentTicket();
                    String gDocId = request.getParameter("ZDBGSHEETID");
                    boolean isBusinessAccount = request.getBooleanParam("ISBUSINESSACCOUNT", false);
                    request.setAttribute("ISBUSINESSACCOUNT", isBusinessAccount);
                    String url;
                    if (isBusinessAccount || "GOOGLE_TEAMDRIVE".equalsIgnoreCase(fileType)) {
                        fileType = "GOOGLE_TEAMDRIVE";
                        String fileName = request.getParameter("ZDBGSHEETNAME");
                        String gTDMimeType = request.getParameter("ZATEAMDRIVEMIMETYPE");
                        url = ZDBIntegConstants.GADGETS_NEW_API + "google/v1/drive" + "/download?fileId=" + URLEncoder.encode(gDocId, "UTF-8") + "&fileName=" + URLEncoder.encode(fileName, "UTF-8") + "&response_type=raw&mimeType=" + gTDMimeType;
                    } else {
                        String gDocType = request.getParameter("ZDBGSHEETTYPE");
                        url = ZDBIntegConstants.EXT_FILE_DWLD_URL + "?source=gdrive&mode=download";
                        if (ZDBUtil.IS_ONPREMISE_BUILD) {
                            url = ZDBUtil.getReportsServerURL(true, true) + "/" + "zgsyncoauth.do" + "?source=gdrive&mode=download";
                        }
                        url += "&docType=" + URLEncoder.encode(gDocType, "UTF-8");
                        url += "&docId=" + URLEncoder.encode(gDocId, "UTF-8");
                    }
                    url += "&zservice=" + GADGETS_ZSERVICE;
                    gSheetLink = url;
                    url += "&ticket=" + ticket;
                    String fileName = ZDBImportUtil.storeWebFileInServer(request, url, false, null, fileType, compFileName, false, isFromGDrive, gDrive_Format);
                    ImportWebDataController.storeParamsInHashMap(request, hm);
                    hm.put("ZDBFILENAME", gSheetLink);
                    hm.put("FILENAME", fileName);
                } else if (isIntegFile) {
                    String docsId = request.getParameter("DOCID");
                    String docName = request.getParameter("DOCNAME");
                    if (fileType.equals("ONEDRIVE") && request.getBooleanParam("ISBUSINESSACCOUNT", false)) {
                        fileType = "ONEDRIVE_OFFICE365";
                    }
                    String url = null;
                    ArrayList urlParameters = ZDBIntegrationUtil.getURLParamsFromDocInfo(request, docsId, docName, fileType, false, null, request.getParam("AccountID"));
                    String fileName = ZDBIntegrationUtil.storeIntegFileInServer(request, url, false, null, fileType, fileSubType, compFileName, false, docName, urlParameters, ZDBIntegrationUtil.isNewGadgetsAPIImpln(fileType));
                    hm.put("FILENAME", fileName);
                    ImportWebDataController.storeParamsInHashMap(request, hm);
                    hm.put("ZDBFILENAME", docsId);
                    hm.put("ZDBFILESUBTYPE", fileSubType);
                    hm.put("DOCNAME", docName);
                    if ("JSON".equals(fileSubType) || "XML".equals(fileSubType)) {
                        String jsonFileName = (String) hm.get("FILENAME");
                        hm.put("JSONFILENAME", jsonFileName);
                        String csvFileName = "JSON".equals(fileSubType) ? ZDBImportUtil.convertJSONToCSV(ZDBImportUtil.IMPORTED_FILE_DIR, jsonFileName, request, false, null, null) : ZDBImportUtil.convertXMLToCSV(ZDBImportUtil.IMPORTED_FILE_DIR, jsonFileName, null, request, null, false);
                        hm.put("FILENAME", csvFileName);
                    } else if ("XLS".equals(fileSubType) || "XLSX"
                            .equals(fileSubType)) {
                        hm.put("IMPORTHIDDENROWS", true);
                        hm.put("IMPORTHIDDENCOLS", true);
                        hm.put("HASFORMULACOLS", true);
                    }
                } else if ("WEB".equals(location) || "GINTEG".equals(location)) {
                    try {
                        String url = request.getParameter("URL");
                        if ("GINTEG".equals(location)) {
                            request.setAttribute("GINTEGOPENWITH", true);
                            request.setAttribute("GINTEGDOCID", url);
                            String ticketId = IAMUtil.getCurrentTicket();
                            url = ZDBUtil.GADGETS_SERVER_URL + "/gdrive" + "?mode=readDoc&gdocId=" + URLEncoder.encode(url, "UTF-8") + "&ticket=" + ticketId + "&zservice=" + GADGETS_ZSERVICE;
                        }
                        url = getModifiedCreatorURL(url);
                        String fileName = ZDBImportUtil.storeWebFileInServer(request, url, false, null, fileType, compFileName, false, isFromGDrive, gDrive_Format);
                        hm.put("FILENAME", fileName);
                        ImportWebDataController.storeParamsInHashMap(request, hm);
                        hm.put("ZDBFILENAME", url);
                    } catch (Exception e) {
                        if ("FILESAMPLE".equals(location)) {
                            throw e;
                        }
                        throw e;
                    }
                } else if ("FTP".equals(location)) {
                    String fileName = ZDBImportUtil.storeFTPFileInServer(request, false, null, fileType, compFileName, false);
                    hm.put("FILENAME", fileName);
                    ImportWebDataController.storeParamsInHashMap(request, hm);
                    String url = (String) request.getAttribute("URL");
                    String sftpAuthType = (String) request.getAttribute("SFTPAUTHTYPE");
                    hm.put("SFTPAUTHTYPE", sftpAuthType);
                    hm.put("ZDBFILENAME", url);
                } else if ("PASTEDATA".equals(location)) {
                    hm = ZDBImportUtil.writePasteData(request, "PASTEDATA", compFileName, "csv");
                } else {
                    hm = ZDBImportUtil.fileUpLoaded(request.request, compFileName, "csv");
                    Object cols = hm.get("ZOHO_MATCHING_COLUMNS");
                    if (cols instanceof ArrayList) {
                        int size = ((ArrayList) cols).size();
                        if (exColsSelected == null) {
                            exColsSelected = new String[((ArrayList) cols).size()];
                            for (int i = 0; i < size; i++) {
                                exColsSelected[i] = ((ArrayList) cols).get(i).toString();
                            }
                        }
                    } else if (cols instanceof String) {
                        if (exColsSelected == null) {
                            exColsSelected = new String[1];
                            exColsSelected[0] = cols.toString();
                        }
                    }
                }
            } else {
                String temp = ZipImportUtil.getExtension(request
                    .getParameter("ZDBFILENAME"));

                if (temp.equals("sav") || temp.equals("sas7bdat")) {
                    fileType = temp;
                }

                if ("WEB".equals(location) || "GINTEG".equals(location)) {
                    String url = request.getParameter("URL");
                    if ("GINTEG".equals(location)) {
                        request.setAttribute("GINTEGOPENWITH", true);
                        request.setAttribute("GINTEGDOCID", url);
                        String ticketId = IAMUtil.getCurrentTicket();
                        url = ZDBUtil.GADGETS_SERVER_URL + "/gdrive" + "?mode=readDoc&gdocId=" + URLEncoder.encode(url, "UTF-8") + "&ticket=" + ticketId + "&zservice=" + GADGETS_ZSERVICE;
                    }
                    url = getModifiedCreatorURL(url);
                    String fileName = ZDBImportUtil.storeWebFileInServer(request, url, false, null, fileType, compFileName, false, false, fileType);
                    hm.put("FILENAME", fileName);
                    ImportWebDataController.storeParamsInHashMap(request, hm);
                    hm.put("ZDBFILENAME", url);
                } else if ("PASTEDATA".equals(location)) {
                    hm = ZDBImportUtil.writePasteData(request, "PASTEDATA", compFileName, fileType.toLowerCase());
                } else if ("FTP".equals(location)) {
                    String fileName = ZDBImportUtil.storeFTPFileInServer(request, false, null, fileType, compFileName, false);
                    hm.put("FILENAME", fileName);
                    ImportWebDataController.storeParamsInHashMap(request, hm);
                    String url = (String) request.getAttribute("URL");
                    String sftpAuthType = (String) request.getAttribute("SFTPAUTHTYPE");
                    hm.put("SFTPAUTHTYPE", sftpAuthType);
                    hm.put("ZDBFILENAME", url);
                } else {
                    hm = ZDBImportUtil.fileUpLoaded(request.request, compFileName, fileType.toLowerCase());
                }

                String inputFileName = (String) hm.get("FILENAME");
                if (fileType.equals("JSON") || fileType.equals("XML")) {
                    hm.put("JSONFILENAME", inputFileName);
                } else {
                    hm.put("SASFILENAME", inputFileName);
                }
                String csvFileName = "";
                if ("JSON".equals(fileType)) {
                    csvFileName = ZDBImportUtil.convertJSONToCSV(ZDBImportUtil.IMPORTED_FILE_DIR, inputFileName, request, false, null, null);
                } else if ("XML".equals(fileType)) {
                   csvFileName = ZDBImportUtil.convertXMLToCSV(ZDBImportUtil.IMPORTED_FILE_DIR, inputFileName, null, request, null, false);
                } else {
                    if("sas7bdat".equals(fileType)){
                   csvFileName = ZDBImportUtil.convertSASToCSV(ZDBImportUtil.IMPORTED_FILE_DIR, inputFileName, request);
                    }
                  else
                   csvFileName = SPSSUtil.convertSPSSToCSV(ZDBImportUtil.IMPORTED_FILE_DIR, inputFileName, request);
                }
                hm.put("FILENAME", csvFileName);
            }

            final String fileNamePart = ((String) hm.get("FILENAME")).substring(zuId.length());
            request.setAttribute("FILENAME", fileNamePart);
            String tableName = (String) hm.get("TABLENAME");
            if (tableName != null) {
                if ("EXISTIMPORT".equals(action)) {
                    Long objId = Long.valueOf((String) hm.get("OBJID"));
                    ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
                    hm.put("DBID", vc.viewDet[6]);
                    String displayName = (String) hm.get("TABLEDISPLAYNAME");
                    request.setAttribute("TABLEDISPLAYNAME", displayName);
                    request.setAttribute("OBJID", objId);
                    request.setAttribute("TABLEID", ZDBMetaDataUtil.getTableIdForObjectId(objId));

                    StringBuilder clientOptList = new StringBuilder(64);
                    if (exColsSelected != null) {
                        for (String col : exColsSelected) {
                            clientOptList.append("<option selected value='" + IAMEncoder.encodeHTMLAttribute(col) + "'>" + EscapeUtil.escSplCharsAsHTML(col) + "</option>");
                        }
                    } else {
                        clientOptList.append("");
                    }
                    request.setAttribute("ZDBEXCOLLIST", clientOptList.toString());
                } else {
                    Long dbId = new Long(hm.get("DBID").toString());
                    try {
                        ZDBMetaDataUtil.checkObjectNameExists(tableName, dbId);
                    } catch (ZDBException e) {
                        if ("GINTEG".equals(location)) {
                            tableName = ZDBMetaDataUtil.handleObjectName(dbId, request, tableName);
                        } else {
                            throw e;
                        }
                    }
                }
                request.setAttribute("TABLENAME", tableName);
            } else {
                if(request.getParam("ZDBSHEETNAMESLIST") != null){
                    String[] sheetList = request.getParam("ZDBSHEETNAMESLIST").split(",");
                    String tablename = sheetList[Integer.parseInt(hm.get("ZDBTABLENO").toString())];
                    request.setAttribute("TABLENAME",tablename);
                } else {
                String dbName = ((String) hm.get("DBNAME"));
                ZDBMetaDataUtil.validateDBName(dbName, ZDBSecurityAPI.getZUID());

                String file = hm.get("ZDBFILENAME").toString();
                file = ZipImportUtil.getFile(file);
                int j = file.lastIndexOf(".");
                String fileName;
                if (j == -1) {
                    fileName = I18NAPI.getValForRequest(request, "zrpt.importutil.import_rpt.untitled") + "-1";
                } else {
                    fileName = file.substring(0, j);
                }
                request.setAttribute("TABLENAME", fileName);
            }
            }

            request.setAttribute("DBID", hm.get("DBID"));
            request.setAttribute("FILETYPE", hm.get("FILETYPE"));
            request.setAttribute("LOCATION", hm.get("LOCATION"));
            request.setAttribute("DBNAME", hm.get("DBNAME"));
            request.setAttribute("ZDBEXIMPORTTYPE", hm.get("ZOHO_ACTION"));
            request.setAttribute("DESCRIPTION", hm.get("DESCRIPTION"));
            request.setAttribute("ZDBSHEETNO", hm.get("ZDBTABLENO"));
            request.setAttribute("ZDBGSHEETNAME", hm.get("ZDBGSHEETNAME"));
            request.setAttribute("ZDBGSHEETID", hm.get("ZDBGSHEETID"));
            request.setAttribute("ZDBGSHEETTYPE", hm.get("ZDBGSHEETTYPE"));
            if ("FTP".equals(location)) {
                ZDBImportUtil.setFTPProperties(request, hm);
            }
            if (hm.get("FILE") != null) {
                request.setAttribute("ZDBFILE", (new File((String) hm.get("FILE"))).getName());
            }
            if ("ONEDRIVE".equals(hm.get("FILETYPE")) && request.getBooleanParam("ISBUSINESSACCOUNT", false)) {
                request.setAttribute("FILETYPE", "ONEDRIVE_OFFICE365");
            }
            if ("GSHEET".equals(hm.get("FILETYPE")) && request.getBooleanParam("ISBUSINESSACCOUNT", false)) {
                request.setAttribute("FILETYPE", "GOOGLE_TEAMDRIVE");
            }
            request.setAttribute("ZDBMCSRC", EARUtil.encrypt(IPUtil.getServerPortCtx(request.request)));
            request.setAttribute("FILENAMEHASZUID", true);
            request.setAttribute("USERNAME", hm.get("USERNAME"));
            request.setAttribute("PASSWORD", hm.get("PASSWORD"));

            int authType = hm.get("AUTHTYPE") != null ? Integer.parseInt(hm.get("AUTHTYPE").toString()) : 0;
            request.setAttribute("AUTHTYPE", authType);

            if ("WEB".equals(location)) {
                if (authType == 2 || authType == 3) {
                    if (authType == 2) {
                        request.setAttribute("CONSUMERKEY", hm.get("CONSUMERKEY"));
                        request.setAttribute("CONSUMERSECRET", hm.get("CONSUMERSECRET"));
                        request.setAttribute("REQUESTTOKENURL", hm.get("REQUESTTOKENURL"));
                        request.setAttribute("AUTHORIZATIONURL", hm.get("AUTHORIZATIONURL"));
                        request.setAttribute("ACCESSTOKENURL", hm.get("ACCESSTOKENURL"));
                    } else {
                        request.setAttribute("CLIENTID", hm.get("CLIENTID"));
                        request.setAttribute("CLIENTSECRET", hm.get("CLIENTSECRET"));
                        request.setAttribute("AUTHORIZATIONURL2", hm.get("AUTHORIZATIONURL2"));
                        request.setAttribute("ACCESSTOKENURL2", hm.get("ACCESSTOKENURL2"));
                        request.setAttribute("REFRESHTOKENURL", hm.get("REFRESHTOKENURL"));
                        request.setAttribute("SCOPE", hm.get("SCOPE"));
                        request.setAttribute("EXPIRY", hm.get("EXPIRY"));
                        request.setAttribute("OAUTHUSERNAME", hm.get("OAUTHUSERNAME"));
                        request.setAttribute("OAUTHPASSWORD", hm.get("OAUTHPASSWORD"));
                        request.setAttribute("GRANTTYPE", hm.get("GRANTTYPE"));
                        request.setAttribute("CLIENTAUTHTYPE", hm.get("CLIENTAUTHTYPE"));
                    }
                    request.setAttribute("ACCESSTOKEN", hm.get("ACCESSTOKEN"));
                    request.setAttribute("REFRESHTOKEN", hm.get("REFRESHTOKEN"));
                    request.setAttribute("HEADERPREFIX", hm.get("HEADERPREFIX"));
                    request.setAttribute("PARAMTYPE", hm.get("PARAMTYPE"));
                } else if (authType == 5) {
                    request.setAttribute("HAWKID", hm.get("HAWKID"));
                    request.setAttribute("HAWKKEY", hm.get("HAWKKEY"));
                    request.setAttribute("HAWKALGORITHM", hm.get("HAWKALGORITHM"));
                } else if (authType == 6) {
                    request.setAttribute("AWSACCESSKEY", hm.get("AWSACCESSKEY"));
                    request.setAttribute("AWSSECRETKEY", hm.get("AWSSECRETKEY"));
                    request.setAttribute("AWSREGION", hm.get("AWSREGION"));
                    request.setAttribute("AWSSESSIONTOKEN", hm.get("AWSSESSIONTOKEN"));
                }
            }
            Gson gson = new Gson();
            ArrayList urlParamsList = (ArrayList) ZDBImportUtil.getUrlParamList(request);
            String urlParamJsonstr = gson.toJson(urlParamsList);
            String urlParams = urlParamsList.size() > 0 ? urlParamJsonstr :hm.get("URLPARAMSINFO")!=null?hm.get("URLPARAMSINFO").toString():null;
            if (urlParams != null){
                request.setAttribute("URLPARAMSINFO", urlParams);
            }

            if (hm.get("ISAUTHENTICATED") != null) {
                request.setAttribute("ISAUTHENTICATED", hm.get("ISAUTHENTICATED"));
            }
            if (fileType.equals("XLS") || isGoogleDrive || (isIntegFile && ("XLS".equals(fileSubType) || "XLSX".equals(fileSubType)))) {
                request.setAttribute("IMPORTHIDDENROWS", hm.get("IMPORTHIDDENROWS"));
                request.setAttribute("IMPORTHIDDENCOLS", hm.get("IMPORTHIDDENCOLS"));
            }
            if (hm.get("DOCNAME") != null && hm.get("DOCID") != null && hm.get("ZDBFILESUBTYPE") != null) {
                request.setAttribute("DOCNAME", hm.get("DOCNAME"));
                request.setAttribute("DOCID", hm.get("DOCID"));
                request.setAttribute("ZDBFILESUBTYPE", hm.get("ZDBFILESUBTYPE"));
            }
            String fileName = (String) hm.get("ZDBFILENAME");
            fileName = fileName.replaceAll("\\\\", "\\\\\\\\");
            request.setAttribute("ZDBFILENAME",fileName);
            request.setAttribute("JSONFILENAME", hm.get("JSONFILENAME"));
            StringBuilder strBuf = new StringBuilder();
            boolean isFirstTime = true;
            logger.log(Level.SEVERE, "Before calling the parseData method: DBID {0}", hm.get("DBID"));
            if ("EXISTIMPORT".equals(action)) {
                logger.log(Level.SEVERE, "Object Id : {0}", (String) hm.get("OBJID"));
                parseData(request, strBuf, isFirstTime, false);
            } else {
                try {
                    parseData(request, strBuf, isFirstTime, true);
                } catch (ZDBException e) {
                    throw e;
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception in parsing the csv", e);
                    throw new ZDBException(ZDBImportErrorCodes.XLS_PARSER_FAILED, new Object[]{prodNme}, e, request);
                }
            }
            logger.log(Level.SEVERE, "After calling the parseData method DBID {0}", hm.get("DBID"));
            request.setAttribute("SAMPLETBLSCRIPT", strBuf.toString());
        }
    }
}
