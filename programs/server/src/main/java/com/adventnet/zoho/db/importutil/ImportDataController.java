package com.adventnet.zoho.db.importutil;
import com.adventnet.client.util.DataUtils;
import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.swissqlapi.util.misc.CastingUtil;
import com.adventnet.zoho.db.api.ZDBFrequencyAPI;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.api.ZDBReportAPIUtil;
import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.autogenviews.ZDBAutoGenUtil;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.data.ZDBNavigation;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.datasource.DataSourcesListingConstants;
import com.adventnet.zoho.db.database.ZDBOnPremiseDatabase;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.locking.DBLocking;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.importstate.ImportState;
import com.adventnet.zoho.db.importutil.json.JSONUtil;
import com.adventnet.zoho.db.integ.GDriveIntegHandler;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.integ.ZDBIntegrationUtil;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.DDLSQLGenarator;
import com.adventnet.zoho.db.metadata.DesignViewController;
import com.adventnet.zoho.db.metadata.ListDBObjectsController;
import com.adventnet.zoho.db.metadata.ModellingUtil;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.metadata.ZRUserTableSeqIDGenerator;
import com.adventnet.zoho.db.metadata.formula.ZDBAggregateFormula;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.db.qa.MonitorSlowQueries;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.redis.RedisStats;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRDBUserUtil;
import com.adventnet.zoho.db.sqltable.AppSerToDBSerSsh;
import com.adventnet.zoho.db.sqltable.QueryUpdaterUtil;
import com.adventnet.zoho.db.sqltable.ZDBQueryTableErrorCodes;
import com.adventnet.zoho.db.sqltable.ZohoDBConversion;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.IPUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.payments.ZDBUserDBDetails;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeoRedisConstants;
import com.adventnet.zoho.za.zrmaps.mapAPI.ZRMapRedisUtil;
import com.google.gson.Gson;
import com.zoho.bi.datatypeutil.FileMetaDataConfig;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.auditlog.ZRAuditRule;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.columnardb.CstoreONPremiseIntegUtil;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.StageHistoryContext;
import com.zoho.reports.connector.salesforce.SFStageHistTransformation;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.modeling.lookup.ZRLookupAPI;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.DDLApi;
import com.zoho.reports.framework.query.DefaultRSHandlers;
import com.zoho.reports.framework.query.NewTxnAndSqlLogBinDets;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.integ.RptSlaveAdapter;
import com.zoho.reports.pregen.SRLDataGenerationThread;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DataTruncation;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import za.org.apache.commons.csv.CSVParser;
import za.org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.struts.action.ActionForward;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * This class will do the import operations in respective tables.
 * <p>
 * Handles import actions selected by ZDBACTION. Actions it does not name fall through to
 * TxnViewController.
 * <p>
 * Holds the maps from data type ids to class names and priorities, and
 * picks the page an import request is sent to, based on the file type,
 * subtype and source of the upload.
 */
public class ImportDataController extends TxnViewController implements
    WebConstants, JavaScriptConstants, SQLQueryColConstants,
    ZDBImportErrorCodes, ZDBImportConstants, ZDBReportAPIConstants,
    ZDBMetaDataConstants, ZDBCommonErrorCodes, ZDBSecurityConstants,
    ZDBPaymentErrorCodes, ZDBQueryTableErrorCodes, ZDBPricingConstants,
    ZDBIntegConstants, ConnectorConstants, ZRGeoRedisConstants {

    /**
     * Logger to log the messages
     */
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
                if (authType == DataSourcesListingConstants.OAUTH1 || authType == DataSourcesListingConstants.OAUTH2) {
                    if (authType == DataSourcesListingConstants.OAUTH1) {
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
                } else if (authType == DataSourcesListingConstants.HAWK) {
                    request.setAttribute("HAWKID", hm.get("HAWKID"));
                    request.setAttribute("HAWKKEY", hm.get("HAWKKEY"));
                    request.setAttribute("HAWKALGORITHM", hm.get("HAWKALGORITHM"));
                } else if (authType == DataSourcesListingConstants.AWSSIGNATURE) {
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

	public Map<Long,String> dataTypeClassNameMap = ModellingUtil.getDataTypeVsClassMap();

	public Map<Long,Long> dataTypeVsPriorityMap = ModellingUtil.getDataTypeVsPriorityMap();

    @Override
    public String processPreRendering(ViewContext viewCtx,HttpServletRequest request,HttpServletResponse response,String viewUrl){
        String fileType = request.getParameter("FILETYPE");
        String fileSubtype = request.getParameter("ZDBFILESUBTYPE");
        String fromHtmlScr = request.getParameter("FROMHTMLSCR");
        String location = request.getParameter("LOCATION");
        String fileName = request.getParameter("ZDBFILENAME");
        String fileIndex = ZipImportUtil.getExtension(fileName);
        boolean isFromGDrive = Boolean.parseBoolean(request.getParameter("ISFROMGDRIVE"));
        boolean isGDriveCSV = false;
        String gDrive_Format = fileType;
        // The subtype is read only for integration files, so those requests must carry
        // ZDBFILESUBTYPE or equals throws a NullPointerException.
        boolean isIntegXLSHTMFile = ZDBIntegrationUtil.isIntegFile(fileType) && (fileSubtype.equals("XLS") ||  fileSubtype.equals("XLSX") || fileSubtype.equals("HTML"));
        boolean isIntegAccessFile = ZDBIntegrationUtil.isIntegFile(fileType) && ("ACCDB".equals(fileSubtype) || "MDB".equals(fileSubtype));
        if("GSHEET".equalsIgnoreCase(fileType) && isFromGDrive) {
        	// For a Drive sheet the format parameter replaces the file type; otherwise the file
        	// type itself is the format the Access check tests.
        	gDrive_Format = request.getParameter("ZDBGDRIVEFORMAT");
        	List<String> csvFileExtn = Arrays.asList(ZDBImportConstants.GDRIVE_CSV_EXTNS);
        	isGDriveCSV = CastingUtil.ContainsIgnoreCase(csvFileExtn, gDrive_Format);
        }
        // This check runs first, so a request that also matches the Access case still goes to the
        // grid page. FROMHTMLSCR "true" skips it. Integration XLS and HTML files need LOCATION
        // set.
        if( ("HTML".equals(fileType) || "XLS".equals(fileType) || ("GSHEET".equals(fileType) && !isGDriveCSV) || (isIntegXLSHTMFile && !location.equals("PASTEDATA")) ) && !"true".equals(fromHtmlScr)) {
    		return "/import/WebDataTable.jsp?UNIQUE_ID="+viewCtx.getUniqueId();
    	}
    	// Drive files match on any format containing MDB or ACCDB, ignoring case. R data files
    	// match only by the file name's extension under the statistical type.
    	if("MSACCESS".equals(fileType) || (isFromGDrive && (gDrive_Format.toUpperCase().contains("MDB") || gDrive_Format.toUpperCase().contains("ACCDB"))) || isIntegAccessFile || ("rdata".equalsIgnoreCase(fileIndex) && "STATISTICAL".equals(fileType))) {
    		return "/import/AccessDatabase.jsp?UNIQUE_ID="+viewCtx.getUniqueId();
    	}
        // Any other type keeps the view's own URL.
        return viewUrl;
    }

	@Override
	public ActionForward processEvent(ViewContext viewCtx,HttpServletRequest request,HttpServletResponse response, String eventType) throws Exception
	{
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
		// The login check runs before any parameter is read.
		ZDBSecurityAPI.checkAndThrowNeedsLoginException();
		// Every branch starts with this attribute true. VALIDATECLOUDDATEVALUES, and SAMPLEVIEW
		// with SERVICENAME 7, set it to false.
		request.setAttribute("FILENAMEHASZUID",true);
		String action = req.getRequiredParam("ZDBACTION");


		if("DATEFORMATVALIDATE".equals(action))
		{
			ZDBImportUtil.setDateFormatValidatation(request,response);
			return null;
		}
		else if("FILEUPLOADED".equals(action))
		{
			// This action always fails here.
			throw new RuntimeException("This was handled before. Please check the old code(Before security operation");
		}
		else if(action.equals("VALIDATEDATEVALUES"))
		{
			ImportConfig ic = new ImportConfig();
			String fileType = request.getParameter("FILETYPE");
			String location = request.getParameter("LOCATION");
			// A missing ISGDRIVECSV attribute counts as "false".
			String isGDriveCSV = request.getAttribute("ISGDRIVECSV") != null ? request.getAttribute("ISGDRIVECSV").toString() : "false";
			String fileSubType = request.getParameter("ZDBFILESUBTYPE");
			boolean isIntegXLSHTMFile = ZDBIntegrationUtil.isIntegFile(fileType) && ("HTML".equals(fileSubType) || "XLS".equals(fileSubType) || "XLSX".equals(fileSubType));
			// These sources are previewed as comma-delimited with double-quote qualifiers.
			// updateField marks the delimiter and qualifier as set, and this must happen before
			// initializeForCSVConfigChange reads the config.
			if("HTML".equalsIgnoreCase(fileType) || "DATABASE".equalsIgnoreCase(fileType) || ("CLOUDDATABASE".equalsIgnoreCase(location)) || "XLS".equalsIgnoreCase(fileType) || "XLSX".equalsIgnoreCase(fileType) 
					|| ("GSHEET".equalsIgnoreCase(fileType) && isGDriveCSV.equals("false") && !"PASTEDATA".equals(location)) || isIntegXLSHTMFile)
			{
				ic.delimChar = ',';
				ic.quoteChar = '"';
				ic.updateField = "MULTI:DELIM,QUALIFY";
			}
			ic.initializeForCSVConfigChange(req);
			validateDateValues(req,response,ic);
			return null;
		}
		else if(action.equals("VALIDATECLOUDDATEVALUES"))
		{
			ImportConfig ic = new ImportConfig();
			String location = request.getParameter("LOCATION");
			req.setAttribute("FILENAMEHASZUID",false);
			ic.initializeGenReqParams(req);
			// Cloud database data is read as comma-delimited with a header row, no comment
			// character, and the first thousand and decimal separator symbols.
			if("CLOUDDATABASE".equals(location))
			{
				ic.delimChar = ',';
				ic.quoteChar = '"';
				ic.commentChar = '\0';
				ic.headerPresent = true;
				ic.separators[0] = ZDBMetaDataConstants.THOUSAND_SEP_SYMBOL[0]; 
				ic.separators[1] = ZDBMetaDataConstants.DECIMAL_SEP_SYMBOL[0]; 
			}
			validateDateValues(req,response,ic);
			return null;
		}
		else if(action.startsWith("SAMPLEVIEW"))
		{
			int serviceName = req.getIntParam("SERVICENAME",0);
			if(serviceName == 7){
				request.setAttribute("FILENAMEHASZUID",false);
			}
			String updateField = req.getParameter("IMPORTUPDATEFIELD");
			Long dbId = req.getOptionalLongParam("DBID");
			Long objID = req.getOptionalLongParam("OBJID");
			// The owner check runs only for the exact SAMPLEVIEW action, not for other actions
			// that start with it.
			if ((dbId != null) && (action.equals("SAMPLEVIEW")))
			{
				ZDBSecurityAPI.validateIfDBOwner(dbId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"));
			}
			// An object id is checked only when it is positive and a DBID is given. The object
			// must belong to that database.
			if((objID != null) && (objID > 0) && (dbId != null))
			{
				ZDBSecurityAPI.validateIfObjIdsBelongsToSameDB(new long[]{objID},dbId,req);
			}
			// Any other action previews data for the existing table OBJID, whose columns it reads: the
			// user needs one of the rights to import into that table.
			if (!action.equals("SAMPLEVIEW") && (objID != null) && !ZDBSecurityAPI.hasImportPermission(objID, req))
			{
				ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.importutil.throw_exception.toimportdata"), "");
			}


			boolean isJSONImp = ImportConfig.isJSONFileType(req);
			// Unless column names are retained, a NODELIST JSON array becomes a list of strings.
			// When NODELIST is absent, no attribute is set.
			if(!"RETAIN_COLNAMES".equals(updateField) && !req.getBooleanParam("RETAIN_COLNAMES", false))
			{
				String nodes = request.getParameter("NODELIST");
				if(nodes != null){
					ArrayList<String> nodeList = new ArrayList<String>();
					JSONArray jsonNodeArray =  new JSONArray(nodes);
					for(int i=0; i<jsonNodeArray.length();i++){
						nodeList.add(jsonNodeArray.get(i).toString());
					}
					req.setAttribute("NODELIST", nodeList);
				}						
			}
			else
			{
				// When column names are retained, the JSON or XML file is converted to CSV first,
				// and the preview reads the converted file.
				String orgFileName = req.getParameter("JSONFILENAME");
				Boolean retainColNames = req.getBooleanParam("RETAIN_COLNAMES", false);
				String csvFileName = isJSONImp ? ZDBImportUtil.convertJSONToCSV(ZDBImportUtil.IMPORTED_FILE_DIR, orgFileName, req, retainColNames, null, null) : ZDBImportUtil.convertXMLToCSV(ZDBImportUtil.IMPORTED_FILE_DIR, orgFileName, null, req, null, retainColNames); 
				String zuId = ZDBSecurityAPI.getZUID().toString();
				// This drops as many leading characters as the ZUID has. For example, ZUID "123"
				// and "123data.csv" give "data.csv".
				String fileNamePart = csvFileName.substring(zuId.length());
				req.setAttribute("NEWJSONFILENAME",fileNamePart);
			}


			boolean isFirstTime = false;
			StringBuilder sb = new StringBuilder();
			// The last argument is true only for the exact SAMPLEVIEW action.
			parseData(req,sb,isFirstTime,"SAMPLEVIEW".equals(action));
			ZDBReportClientAPIUtil.setJSONContentType(response,"DATAPREVIEW.txt");
			response.getWriter().append(sb.toString());
			return null;
		}
		else if(action.equalsIgnoreCase("VALIDATEJOINS"))
		{
			// validateJoins gets a second wrapper built from the view context's request.
			ZDBRequest zdbreq = new ZDBRequestHttpImpl(viewCtx.getRequest());
			validateJoins(req,zdbreq,response);
			return null;
		}
		else if(action.equalsIgnoreCase("SUGGESTRELATIONSHIP"))
		{
			JSONObject jsonresp = new JSONObject();
			String detailsAsXML = req.getRequiredParam("TABLECONFIG");//No I18N
			Document doc = null;
			try
			{
				// Request XML is parsed with the document builder from SecurityUtil.
				DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
				doc = docBuilder.parse(new InputSource(new StringReader(detailsAsXML)));
			}
			catch (Exception e)
			{
				throw new ZDBException(ZDBImportErrorCodes.UNABLE_TO_PARSE_TABLE_CONFIG,null,e,detailsAsXML);
			}
			// Only the first Fields and FieldType elements are read.
			Element fields = (Element)doc.getElementsByTagName("Fields").item(0);//No I18N
			Element types = (Element)doc.getElementsByTagName("FieldType").item(0);//No I18N
			String colName = null;
			HashMap<String, Object> joinList = new HashMap<String, Object>();
			HashMap<Long, Object> tableList = new HashMap<Long, Object>();
			ArrayList colHeaderList = new ArrayList();
			ArrayList subTypeList = new ArrayList();
			String whereCond = "";
			// DOM getAttribute returns an empty string for a missing attribute, so the loop stops
			// at the first absent or empty F<n>. FieldType must carry a numeric F<n> for each
			// field, or Long.valueOf throws.
			for (int j=0; (colName = fields.getAttribute("F"+j)) != null && (colName.length()) > 0;j++)
			{
				colHeaderList.add(colName);
				// This builds an OR chain of LIKE clauses with names escaped for SQL. For example,
				// columns A and B give "cd.DISPLAY_NAME like 'A' OR cd.DISPLAY_NAME like 'B'".
				whereCond = (whereCond + (whereCond.length() > 0 ? " OR cd.DISPLAY_NAME like '" + EscapeUtil.escSplCharsAsSQL(colName) + "'" : "cd.DISPLAY_NAME like '" + EscapeUtil.escSplCharsAsSQL(colName) + "'"));
				subTypeList.add(Long.valueOf(types.getAttribute("F" + j)));
			}
			Long dbId = req.getLongParam("DBID", 0L);
			if(dbId != 0L)
			{
				ZDBSecurityAPI.validateIfDBOwner(dbId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"));
			}
			String sql = SQLQueryAPI.getSQLString("ZDBGetColsListForLookup", new Object[][] { { "DBID", dbId }, { "DISPLAYNAMES", whereCond } });
			List<Object[]> result = SQLQueryAPI.getAsListOfArray(sql, null);
			JSONArray joins = new JSONArray();
			StringBuilder colsList = new StringBuilder();
			Long colCount = 0l;
			colsList.append("<ul class=\"refColUi singleTblRnkList\">");
			for (int j=0; j < colHeaderList.size();j++)
			{
				// Date, date-as-date, auto-number, relation and reference columns are neither
				// offered in the combo nor matched for joins.
				if(!((subTypeList.get(j) == ZDBUserDefinedTypeAPI.DATE) || (subTypeList.get(j) == DATE_AS_DATE) || (subTypeList.get(j) == AUTO_NUMBER) || (subTypeList.get(j) == ZDBUserDefinedTypeAPI.RELCOL) || (subTypeList.get(j) == REFCOL))){
					colCount++;
					colsList.append("<li class=\" datatype new"+ dataTypeClassNameMap.get(subTypeList.get(j))+" RefFilterList\" onclick=\"changeColumn(this)\" style=\"\" value='"+IAMEncoder.encodeHTMLAttribute((String)colHeaderList.get(j))+"' subtype='"+subTypeList.get(j)+"'>"+EscapeUtil.escSplCharsAsHTML(colHeaderList.get(j))+"</li>");
					for (int i=0; i < result.size();i++)
					{
						Object[] row = result.get(i);
						// A stored column matches when its display name equals the new column
						// ignoring case and its type equals the new column's type. Currency and
						// percent columns never get a join.
						if (row[6].toString().equalsIgnoreCase(colHeaderList.get(j).toString()) && !joinList.containsKey(colHeaderList.get(j)) && subTypeList.get(j).equals(row[7]) && !row[9].equals(6) && !(subTypeList.get(j).equals(CURRENCY) || subTypeList.get(j).equals(PERCENT)))
						{
							// Each existing table (row[0]) keeps only one suggested join. A later
							// match on the same table replaces it only when ModellingUtil.ishigher
							// ranks its type above the kept one. The replaced column still stays
							// in joinList, so that column is not matched again.
							if (tableList.get((Long) row[0]) == null)
							{
								// The join target is row[0], row[3], row[5], row[1] and row[4],
								// joined with dots.
								String s = row[0] + "." + row[3] + "." + row[5] + "." + row[1] + "." + row[4];
								JSONArray join = new JSONArray("[\"" + EscapeUtil.escSplCharsAsJS(colHeaderList.get(j).toString()) + "\",\"" + EscapeUtil.escSplCharsAsJS(s) + "\"]");
								joinList.put(colHeaderList.get(j).toString(), join);
								Object[] test = { (Long)row[7], join };
								tableList.put((Long)row[0],test);
							}
							else
							{
								Object[] allowedJoin = (Object[])tableList.get((Long)row[0]);
								if (ModellingUtil.ishigher((Long)row[7],(Long)allowedJoin[0]))
								{
									String s = row[0] + "." + row[3] + "." + row[5] + "." + row[1] + "." + row[4];
									JSONArray join = new JSONArray("[\"" + EscapeUtil.escSplCharsAsJS(colHeaderList.get(j).toString()) + "\",\"" + EscapeUtil.escSplCharsAsJS(s) + "\"]");
									tableList.put((Long)row[0],new Object[] { (Long) row[7], join });
									joinList.put(colHeaderList.get(j).toString(), join);
								}
							}
						}
					}
				}
			}

			// The joins array holds one entry per matched existing table.
			Iterator it = tableList.keySet().iterator();
			while (it.hasNext())
			{
				Object[] arr = (Object[])tableList.get(it.next());
				joins.put(arr[1]);
			}
			colsList.append("</ul>");
			String fkColList = null;
			// The response gets its keys only when at least one column was eligible and
			// getColListCombo returned a value. Otherwise an empty JSON object is written.
			if(colCount > 0){
				fkColList = getColListCombo(dbId);
				if(fkColList != null){
					jsonresp.put("IDENTIFIEDJOINS", joins);
					// Both HTML lists are escaped for JavaScript and wrapped as single-element
					// JSON arrays.
					JSONArray existingTablesColCombo = new JSONArray("[\""+EscapeUtil.escSplCharsAsJS(fkColList)+"\"]");
					JSONArray newTableColCombo = new JSONArray("[\""+EscapeUtil.escSplCharsAsJS(colsList)+"\"]");
					jsonresp.put("FKCOMBO",existingTablesColCombo);
					jsonresp.put("NEWCOLSCOMBO",newTableColCombo);
				}
			}
			ZDBReportClientAPIUtil.setJSONContentType(response,"SUGGESTRELATIONSHIP.txt");
			response.getWriter().append(jsonresp.toString());
			return null;
		}
		else if("DELETEMAILATTACHCONF".equals(action)){
			long objId = req.getRequiredLongParam("OBJID");
			ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
			// The owner check uses vc.viewDet[6] as the database id.
			ZDBSecurityAPI.validateIfDBOwner((Long)vc.viewDet[6], req, " "+I18NAPI.getValForRequest(req, "zrpt.importutil.throw_exception.toimportdata"));
			// Deletion fails with IFMA_NOT_DONE when no mail-attachment config exists for the
			// object.
			if(ImportMailAttachment.mailAttachConfImportProps(objId) == null){
				throw new ZDBException(ZDBImportErrorCodes.IFMA_NOT_DONE,null,null);
			}
			ImportMailAttachment.delIFMAConfig(objId);
			return null;
		}
		else if("SAVEMAILATTACHCONF".equals(action)){
			long objId = req.getRequiredLongParam("OBJID");
			ViewConfig vc =  ZDBCacheAPI.getConfig(objId, req);
			ZDBSecurityAPI.validateIfDBOwner((Long)vc.viewDet[6], req, " "+I18NAPI.getValForRequest(req, "zrpt.importutil.throw_exception.toimportdata"));
			// A view that cannot take a mail-attachment config is reported as RESOURCE_NOT_FOUND.
			if(!ImportMailAttachment.canDoMailAttachConf(vc, req)){
				throw new ZDBException(ZDBImportErrorCodes.RESOURCE_NOT_FOUND,null,null);
			}
			try{
				// All writes for the config and the whitelist run in one new transaction. Any
				// exception, whether SQL or not, is logged and rethrown as IFMA_NOT_DONE.
				ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction(){
					@Override
					public boolean executeCode(Object callBackData)
					throws Exception{

						String matchingColsId ="";
						String importType = req.getRequiredParam("IMPORTTYPE");
						// Matching columns are read only for UPDATE, UPDATEADD and
						// DELETEUPDATEADD. They come from the first ZOHO_MATCHING_COLUMNS value,
						// split on commas. For other import types MATCHCOLS stays empty.
						if(importType.equalsIgnoreCase("UPDATEADD") || importType.equalsIgnoreCase("DELETEUPDATEADD") || "UPDATE".equalsIgnoreCase(importType)){
							String[] matchColsArr = request.getParameterValues("ZOHO_MATCHING_COLUMNS")[0].split(",");
							if(matchColsArr != null && matchColsArr.length != 0){
								HashMap<String, Object[]> dispNameMap = vc.allViewColLCaseDispNameMap;
								for(int i=0;i<matchColsArr.length;i++){
									if(i>0){
										matchingColsId = matchingColsId +",";
									}
									// Names are looked up in lower case, so matching ignores case.
									// Any unknown name aborts the save. Known names map to ids
									// joined by commas, for example "Name,Email" gives
									// "<id1>,<id2>".
									Object[] col = dispNameMap.get(matchColsArr[i].toLowerCase());
									if(col == null){
										throw new ZDBException(ZDBImportErrorCodes.IMPORT_MATCHING_COLUMN_NOT_PRESENT,new Object[]{matchColsArr[i]},null);
									}
									else{
										matchingColsId = matchingColsId + col[0];
									}
								}
							}

						}															
						HashMap<Object,Object> hm = new HashMap<Object,Object>();
						hm.put("IMPORTTYPE", importType); // No I18N
						hm.put("MATCHCOLS", matchingColsId); // No I18N
						hm.put("FIRSTROWHEADER", req.getRequiredParam("FIRSTROWHEADER")); // No I18N
						hm.put("ONIMPERROR", req.getRequiredParam("ZOHO_ON_FORMAT_ERROR")); // No I18N
						hm.put("OBJID", objId); // No I18N
						hm.put("FILE_FORWARDED_TO_EMAIL", ImportMailAttachment.getAliasMailID(req.getRequiredLongParam("OBJID"),ZDBSecurityAPI.getZUID())); // No I18N
						hm.put("ZUID", ZDBSecurityAPI.getZUID()); // No I18N
						hm.put("FAILURENOTIFICATION", req.getRequiredParam("FAILURENOTIFICATION")); // No I18N
						hm.put("CANADDNEWCOLUMN", req.getRequiredParam("CANADDNEWCOLUMN")); // No I18N
						String ZDBSaveImportMailAttachConfQry1 = SQLQueryAPI.getSQLString("ZDBSaveImportMailAttachConf", hm, true);
						SQLQueryAPI.executeUpdate(ZDBSaveImportMailAttachConfQry1, null);

						HashMap<Object,Object> hm1 = new HashMap<Object,Object>();
						hm1.put("OBJID", objId);
						String[] whitlistIdListArray = req.getRequiredParamValues("WHITELISTEMAILID");
						String whitlistIdListArrayStr = "";
						// An address that fails the pattern check is removed from the array and
						// the index steps back, because the next entry has shifted into this slot.
						// The array that remains is the one inserted below, so rejected addresses
						// are never stored.
						for (int i=0; i < whitlistIdListArray.length; i++) 
						{
							if(ImportMailAttachment.validateEmailAddressPattern(whitlistIdListArray[i]))
							{
								if(i!=0)
								{
									whitlistIdListArrayStr += ",";
								}
								whitlistIdListArrayStr += whitlistIdListArray[i];
							}
							else
							{
								whitlistIdListArray = (String[]) ArrayUtils.removeElement(whitlistIdListArray, whitlistIdListArray[i]);
								// the next entry has moved into this index, so check it again
								i--;
							}
						}
						// Whitelist rows are rewritten only when the comma-joined valid addresses
						// differ from the stored string. When they differ, every row for the
						// object is deleted and each address is inserted again, trimmed.
						if (!whitlistIdListArrayStr.equals(ImportMailAttachment.getAllWhiteListIdAsString(req.getRequiredLongParam("OBJID"))))
						{
							String ZDBDelImportMailAttachWhiteListIdqry1 = SQLQueryAPI.getSQLString("ZDBDelImportMailAttachWhiteListId", hm1);
							SQLQueryAPI.executeUpdate(ZDBDelImportMailAttachWhiteListIdqry1, new RptSQLAdapter(objId));

							for (String w : whitlistIdListArray) {
								w = w.trim();
								hm1.put("WHITELISTEMAILID", w); // No I18N
								String ZDBSaveImportMailAttachWhiteListIdqry1 = SQLQueryAPI.getSQLString("ZDBSaveImportMailAttachWhiteListId", hm1); // No I18N
								SQLQueryAPI.executeUpdate(ZDBSaveImportMailAttachWhiteListIdqry1, new RptSQLAdapter(objId));
							}
						}


						return true;
					}				
				}, null);
				return null;
			}
			catch(ZDBSQLException ex){
				logger.log(Level.SEVERE, "ImportFromMailAttachment-Query execution Stack Trace : ",ex);
				throw new ZDBException(ZDBImportErrorCodes.IFMA_NOT_DONE,null,null);
			}
			catch(Exception ex){
				logger.log(Level.SEVERE, "ImportFromMailAttachment- Stack Trace : ",ex);
				throw new ZDBException(ZDBImportErrorCodes.IFMA_NOT_DONE,null,null);
			}
		}

		else if("REFRESHRELATIONSHIPCOUNT".equals(action))
		{
			JSONObject jsonresp = new JSONObject();
			String detailsAsXML = req.getRequiredParam("TABLECONFIG");//No I18N
			Document doc = null;
			try
			{
				DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
				doc = docBuilder.parse(new InputSource(new StringReader(detailsAsXML)));
			}
			catch (Exception e)
			{
				throw new ZDBException(ZDBImportErrorCodes.UNABLE_TO_PARSE_TABLE_CONFIG,null,e,detailsAsXML);
			}
			Element fields = (Element)doc.getElementsByTagName("Fields").item(0);//No I18N
			Element types = (Element)doc.getElementsByTagName("FieldType").item(0);//No I18N
			ArrayList colHeaderList = new ArrayList();
			ArrayList subTypeList = new ArrayList();
			String whereCond = "";
			String colName = null;
			for (int j=0; (colName = fields.getAttribute("F"+j)) != null && (colName.length()) > 0;j++)
			{
				colHeaderList.add(colName);
				whereCond = (whereCond + (whereCond.length() > 0 ? " OR cd.DISPLAY_NAME like '" + EscapeUtil.escSplCharsAsSQL(colName) + "'" : "cd.DISPLAY_NAME like '" + EscapeUtil.escSplCharsAsSQL(colName) + "'"));
				subTypeList.add(Long.valueOf(types.getAttribute("F" + j)));
			}

			// findNoOfJoins writes its result into jsonresp.
			findNoOfJoins(colHeaderList,subTypeList,whereCond,req,jsonresp);

			response.getWriter().append(jsonresp.toString());
			return null;
		}
		else if("CREATEMULTITABLE".equals(action)){
			ZDBRequest zdbreq = new ZDBRequestHttpImpl(viewCtx.getRequest());
			ZDBMultiTableImport.createEmptyTablesFromSample(zdbreq,response);
			return null;
		}

		else if("EXISTIMPORTDATA".equals(action)){
			// Importing into an existing table runs the superclass transaction with the import
			// timeout. Table sync is invoked after it returns.
			int timeOut = getImportTransactionTimeOut();
			ActionForward forward = super.processEvent(viewCtx, request, response, eventType,timeOut);
			ColDBAdminUtil.invokeTableSyncIfVWUser(request, req, action);
			return forward;
		}
		{
			// Any other action goes to the superclass with its default timeout, followed by table
			// sync.
			ActionForward forward = super.processEvent(viewCtx, request, response, eventType);
			ColDBAdminUtil.invokeTableSyncIfVWUser(request, req, action);
			return forward;
		}
	}

	public String getColListCombo(Long dbId) throws Exception
	{
		
		String sql=SQLQueryAPI.getSQLString("ZDBGetColsForFKCombo", new Object[][] { { "DBID", dbId }, { "TABLEID", new Long(-1) },{ "OBJIDS", -1}});
		List<Object[]> result= SQLQueryAPI.getAsListOfArray(sql, null);
		StringBuilder html = new StringBuilder();
		
		html.append("<ul class='refColUi singleTblRnkList'>");
		Long curTblId=null;
		boolean isFirstTime=true;
		boolean existColListfound=false;
		for(int i=0;i<result.size();i++){
			Object[] row=result.get(i);
			if(!row[0].equals(curTblId)){
				if((int)row[9]==0){
					curTblId=(Long)row[0];html.append("</li></ul>");
		        	html.append("<ul class='refColUi singleTblRnkList' style=''>");
		        	html.append("<li class='RefFilterTbl refListExpand'>");
		            html.append("<div class='RefTblName'>");
		            html.append(EscapeUtil.escSplCharsAsHTML(row[2]));
		        	html.append("</div>");
				}
				else if(isFirstTime){
					curTblId=(Long)row[0];html.append("</li></ul>");
					html.append("<label elname='moreRLessTxt' class='divLink font13' style='display: table-cell;line-height: 21px;padding-left: 20px;padding-bottom: 10px;vertical-align: middle;text-decoration: none;' onclick ='showQuerytable(this,event)'>+ Include Query tables</label>");
					html.append("<div id='QUERYLIST' style='display:none'>");
					html.append("<ul class='refColUi singleTblRnkList' style=''>");
		        	html.append("<li class='RefFilterTbl refListExpand'>");
		            html.append("<div class='RefTblName'>");
		            html.append(EscapeUtil.escSplCharsAsHTML(row[2]));
		        	html.append("</div>");
		        	isFirstTime=false;
				}
				else{
					curTblId=(Long)row[0];html.append("</li></ul>");
		        	html.append("<ul class='refColUi singleTblRnkList' style=''>");
		        	html.append("<li class='RefFilterTbl refListExpand'>");
		            html.append("<div class='RefTblName'>");
		            html.append(EscapeUtil.escSplCharsAsHTML(row[2]));
		        	html.append("</div>");
				}
			}
			if(!(row[7]==ZDBUserDefinedTypeAPI.DATE||row[7]==DATE_AS_DATE||row[7]==AUTO_NUMBER||row[7]==REFCOL||row[7]==ZDBUserDefinedTypeAPI.RELCOL||(row[10]!=null && row[10]==ZDBUserDefinedTypeAPI.RELCOL))){
				existColListfound=true;
				html.append("<li class=' datatype new"+dataTypeClassNameMap.get(row[7])+" RefFilterList' onclick='changeColumn(this)' style='' FkValue='");
	           	html.append(row[0]);
	           	html.append('.');
	           	html.append(row[3]);
	           	html.append('.');
	           	html.append(row[5]);
	           	html.append('.');
	           	html.append(row[1]);
	           	html.append('.');
	           	html.append(row[4]);
	           	html.append("' subtype='");
	           	html.append(row[7]);
	           	html.append("' lookupType='");
	           	html.append(row[10]);
	           	html.append("'>");
	           	html.append(EscapeUtil.escSplCharsAsHTML(row[6]));
	           	html.append("</li>");
			}
		}
		if(isFirstTime)
			html.append("</ul>");
		else
			html.append("</ul></div>");
		if(existColListfound){
           	return html.toString();
		}
        else{
           	return null;
        }

	}

	public boolean ishigher(Long currType,Long existingType)
	{
		return dataTypeVsPriorityMap.get(currType) > dataTypeVsPriorityMap.get(existingType);
	}

	public ActionForward processEventInTxn(ViewContext viewCtx,
            HttpServletRequest request, HttpServletResponse response,
            String eventType) throws Exception
    {
		HashMap hm = new HashMap();
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
		new ZDBRequestHttpImpl(viewCtx.getRequest());
		String action = req.getRequiredParam("ZDBACTION");
		if ("IMPORTDATA".equals(action))
		{
			Long dbId = req.getOptionalLongParam("DBID");
			if(dbId != null)
			{
				ZDBSecurityAPI.validateIfDBOwner(req.getRequiredLongParam("DBID"),req, " "+I18NAPI.getValForRequest(req,"zrpt.importutil.throw_exception.toimportdata"));
			}
			String dontShowAutoGenDlg = ZDBUserProps.getUserProp("SAMPLEVIEWS",req,"NOTPRESENT");
			hm.put("AUTOGENDLGSTATUS",dontShowAutoGenDlg);
			importCSVFile(req, hm, req.getOptionalLongParam("DBID"), true);
			if(req.getParam("JOINSLIST") != null && Boolean.parseBoolean(ZDBGlobalSettings.get("zr.enable.import.autojoin", "false")))
			{
			createLookuponImport(hm, req, response);
			}
			if(req.getParam("isFromGInteg") != null && (req.getBooleanParam("isFromGInteg", false) == true) ){
				AdminAction.addViewProps("zdb.system.table", "true", Long.parseLong(hm.get("IM_OBJID").toString()), req);
				String gdocId=req.getParam("GINTEGDOCID") != null ? req.getParam("GINTEGDOCID") : req.getParam("ZDBFILENAME");
				GDriveIntegHandler.configurePushNotification(req, gdocId, req.getOptionalLongParam("DBID"), Long.parseLong(hm.get("IM_OBJID").toString()), req.getZUID(), true);
				GDriveIntegHandler.createNewGDriveResource(req, req.getParam("TABLENAME"), req.getOptionalLongParam("DBID"), Long.parseLong(hm.get("IM_OBJID").toString()), req.getZUID());
				ZDBImportSchedule.updateSchedule(Long.parseLong(hm.get("IM_OBJID").toString()), "15_minutes", null, null,ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getUserEMailFromObjId(Long.parseLong(hm.get("IM_OBJID").toString()), req)));
			}
            SRLDataGenerationThread.addDbIdToSRLGenQueue(dbId, null, SRLDataGenerationThread.MEDIUM_PRIORITY);
			writeJSONResponseForImportFromHashMap(response, hm, "IMPORT.txt");
			return null;
		}
		else if ("EXISTIMPORTDATA".equals(action))
		{
			ViewConfig vc = ZDBCacheAPI.getConfig(req.getRequiredLongParam("OBJID"), req);
			importCSVFile(req, hm, (Long)vc.viewDet[6], false);
			writeJSONResponseForImportFromHashMap(response, hm, "EXISTIMPORT.txt");
			return null;
		}
		else if ("LOADMAILATTACHCONF".equals(action))
		{
			Long objId        = req.getRequiredLongParam("OBJID");
			ViewConfig vc     = ZDBCacheAPI.getConfig(objId, req);
			ZDBSecurityAPI.validateIfDBOwner((Long)vc.viewDet[6], req, " "+I18NAPI.getValForRequest(req,"zrpt.importutil.throw_exception.toimportdata"));
			Object[] params    = ZDBCacheAPI.getConfig(objId, req).getScheduleSet();
			Object[] importSettings = ImportMailAttachment.mailAttachConfImportProps(objId);
			String fileType   = params[1].toString();
			I18NAPI.get(req);
			JSONObject jsonresponse = new JSONObject();
			jsonresponse.put("FILETYPE", fileType);
			if(importSettings!=null){
				jsonresponse.put("hasSettings", true);
				jsonresponse.put("FILE_FORWARDED_TO_EMAIL", importSettings[1]);
				jsonresponse.put("FAILURENOTIFICATION"    , importSettings[3]);
				jsonresponse.put("CANADDNEWCOLUMN"        , importSettings[4]);
				jsonresponse.put("IMPORTTYPE"             , importSettings[5]);
				jsonresponse.put("MATCHCOLS"              , importSettings[6]);
				jsonresponse.put("FIRSTROWHEADER"         , importSettings[7]);
				jsonresponse.put("ONIMPERROR"             , importSettings[8]);
				jsonresponse.put("WHITELISTEMAILID"       , ImportMailAttachment.getAllWhiteListIdAsString(objId.longValue()));
			}
			else{
				jsonresponse.put("hasSettings", false);
				jsonresponse.put("WHITELISTEMAILID"       , req.getEmailId());
				jsonresponse.put("FILE_FORWARDED_TO_EMAIL", ImportMailAttachment.getAliasMailID(objId.longValue(), ZDBSecurityAPI.getZUID().longValue()));
				jsonresponse.put("FAILURENOTIFICATION"    , false);
				jsonresponse.put("CANADDNEWCOLUMN"        , true);
				jsonresponse.put("IMPORTTYPE"             , "APPEND");
				jsonresponse.put("MATCHCOLS"              , "");
				jsonresponse.put("FIRSTROWHEADER"         , true);
				jsonresponse.put("ONIMPERROR"             , 0);
			}
			response.getWriter().println(jsonresponse.toString());
			return null;
		}
		else
		{
			ZDBCommonExceptionAPI.throwUnknownAction(action,req);
		}
		return WebViewAPI.sendResponse(request, response, true, null, hm);
    }

	public static void writeJSONResponseForImportFromHashMap(HttpServletResponse response, HashMap hm,String fileName) throws Exception
	{
		try
		{
			ZDBReportClientAPIUtil.setJSONContentType(response, fileName);
			JSONObject newRespObj = new JSONObject();
			if((hm != null) && (hm.size() > 0))
			{
				Iterator ite = hm.entrySet().iterator();
				for(;ite.hasNext();)
				{
					Map.Entry entry = (Map.Entry)ite.next();
					newRespObj.put((String)entry.getKey(), (""+entry.getValue()));
				}
			}
			response.getWriter().append(newRespObj.toString());
			
			new JSONObject(hm);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while writing JSON response for ZDBImportData.ve");
			throw e;
		}
	}

	public static void importCSVFile(ZDBRequestHttpImpl request, HashMap hm, Object dbId, boolean isNew) throws Exception
	{
		ImportConfig ic = new ImportConfig();
	
		ic.initializeForCreation(request);

		ic.typeUpgradable = isNew;				

		ImportResult ir = null;

		if (isNew)
		{
			RequestLogUtil.addToAddtnlLogParams(request, "New Table Creation in DB"+dbId);
			ir  = importCSVFile(request, ic, dbId, null, false);
			if (dbId != null) 
			{
				long modTime = System.currentTimeMillis();
				SQLQueryAPI.executeUpdate("ZDBUpdateDatabaseDataModTime", new Object[][] { {"MODTIME", Long.valueOf(modTime)} ,{"DBID", dbId} } ,new RptSQLAdapter(dbId));
				ColDBAdminUtil.updateRedisDBData(Long.parseLong(dbId.toString()), request, modTime, 8);
			}
		}
		else
		{
			String tableId = request.getParameter("TABLEID");
			RequestLogUtil.addToAddtnlLogParams(request, "Exist Import for the table"+tableId);
			ir  = existImportCSVFile(request, ic, (Long)dbId);
		}

		ic.setInfoAsAttrs(hm);

		ir.setInfoAsAttrs(hm);

		storeImportDetails(request, hm, isNew, ic, ir);

		hm.put("IM_SCHEDULE_ALLOWED", isScheduleAllowed(request, ic, ir, isNew));

		String fileType	   = request.getRequiredParam("FILETYPE");
		String fileSubtype = request.getParam("ZDBFILESUBTYPE");
		hm.put("IM_SCHEDULE_ISGSHEET", fileType.equalsIgnoreCase("GSHEET") || fileType.equalsIgnoreCase("GOOGLE_TEAMDRIVE") ? true : false);
		hm.put("IM_SCHEDULE_ISZDOCS", fileType.equals("ZDOCS") ? true: false);
		hm.put("IM_SCHEDULE_ISZWORKDRIVE", fileType.equals("ZWORKDRIVE") ? true: false);
		hm.put("LOCATION", request.getParam("LOCATION"));
		hm.put("IM_SCHEDULE_ISEXTDRIVE", ZDBIntegrationUtil.isExternalFile(fileType));

		hm.put("IM_SCHEDULE_ISONPREMISEDB", fileType.equals("DATABASE") ? true : false);
		hm.put("IM_SCHEDULE_FILESUBTYPE",fileSubtype);
		hm.put("IM_FILETYPE", fileType);
		String location = request.getRequiredParam("LOCATION");
		Boolean isGDriveCSV = request.getBooleanParam("ISGDRIVECSV", false);
		boolean hideSheetList = (fileType.equals("CSV") || fileType.equals("TXT") || fileType.equals("TSV"))  &&  (location.equals("WEB") || location.equals("FTP") ) || isGDriveCSV || (ZDBIntegrationUtil.isIntegFile(fileType)) && (fileSubtype.equals("CSV") || fileSubtype.equals("JSON") || fileSubtype.equals("XML"));
		hideSheetList = (fileType.equals("JSON") || fileType.equals("XML") ? true : hideSheetList);
		int authType = location.equals("WEB")? Integer.parseInt(request.getParameter("AUTHTYPE")): location.equals("FTP") ? 1: 0;
		hm.put("AUTHTYPE", authType);
		boolean isFTP = false;
		if (location.equals("FTP")) {
			isFTP = true;
			hm.put("FTPUSERNAME", request.getParam("FTPUSERNAME"));
			hm.put("FTPPASSWORD", request.getParam("FTPPASSWORD"));
		} 
		else if (location.equals("WEB"))
		{
			if (authType == DataSourcesListingConstants.OAUTH1 || authType == DataSourcesListingConstants.OAUTH2)
			{
				if(authType == DataSourcesListingConstants.OAUTH1)
				{
					hm.put("CONSUMERKEY", request.getParameter("CONSUMERKEY"));
					hm.put("CONSUMERSECRET",request.getParameter("CONSUMERSECRET"));
					hm.put("REQUESTTOKENURL",request.getParameter("REQUESTTOKENURL"));
					hm.put("AUTHORIZATIONURL", request.getParameter("AUTHORIZATIONURL"));
					hm.put("ACCESSTOKENURL", request.getParameter("ACCESSTOKENURL"));
				}
				else
				{
					hm.put("CLIENTID", request.getParameter("CLIENTID"));
					hm.put("CLIENTSECRET", request.getParameter("CLIENTSECRET"));
					hm.put("AUTHORIZATIONURL2", request.getParameter("AUTHORIZATIONURL2"));
					hm.put("ACCESSTOKENURL2", request.getParameter("ACCESSTOKENURL2"));
					hm.put("REFRESHTOKENURL", request.getParameter("REFRESHTOKENURL"));
					hm.put("SCOPE", request.getParameter("SCOPE"));
					hm.put("EXPIRY", request.getParameter("EXPIRY"));
					hm.put("OAUTHUSERNAME", request.getParameter("OAUTHUSERNAME"));
					hm.put("OAUTHPASSWORD", request.getParameter("OAUTHPASSWORD"));
					hm.put("GRANTTYPE", request.getParameter("GRANTTYPE"));
					hm.put("CLIENTAUTHTYPE", request.getParameter("CLIENTAUTHTYPE"));
				}

				hm.put("HEADERPREFIX", request.getParameter("HEADERPREFIX") );
				hm.put("PARAMTYPE", request.getParameter("PARAMTYPE"));
				hm.put("ACCESSTOKEN", request.getParameter("ACCESSTOKEN"));
				hm.put("REFRESHTOKEN", request.getParameter("REFRESHTOKEN"));
			}
			else if (authType == DataSourcesListingConstants.HAWK)
			{
				hm.put("HAWKID", request.getParameter("HAWKID") );
				hm.put("HAWKKEY", request.getParameter("HAWKKEY"));
				hm.put("HAWKALGORITHM", request.getParameter("HAWKALGORITHM"));
			}
			else if(authType == DataSourcesListingConstants.AWSSIGNATURE)
			{
				hm.put("AWSACCESSKEY", request.getParameter("AWSACCESSKEY"));
				hm.put("AWSSECRETKEY", request.getParameter("AWSSECRETKEY"));
				hm.put("AWSREGION", request.getParameter("AWSREGION"));
				hm.put("AWSSESSIONTOKEN", request.getParameter("AWSSESSIONTOKEN"));
			}
		}
		hm.put("ISFTP", isFTP);
		hm.put("IM_ISFROMGDRIVE",request.getParameter("ISFROMGDRIVE"));
		hm.put("IM_LOCAL_FILENAME", request.getParameter("ZDBFILE"));
		hm.put("IM_GDRIVE_FORMAT", request.getParameter("ZDBGDRIVEFORMAT"));
		hm.put("IM_HIDESHEETLIST", hideSheetList);
		hm.put("ALLOW_SCHEDULE_INTERVAL_IN_MINUTES", ZDBUserProps.getUserProp("ALLOW_SCHEDULE_INTERVAL_IN_MINUTES", request, "false"));
		updateUserResourcesInfo(ir, request);
			request.setAttribute("VWDBID",ir.dbId);
			request.setAttribute("VWOBJID",ir.objId);
	}

    /**
     * Creates the lookups listed in the JOINSLIST XML between freshly imported columns and
     * existing columns. Nothing is done when the import was aborted or no JOINSLIST is sent.
     */
    @SuppressWarnings({"rawtypes", "unchecked", "deprecation"})
    public static void createLookuponImport(HashMap hm, ZDBRequest zdbreq, HttpServletResponse response) throws Exception {
        // A missing IM_ABORTED value counts as not aborted.
        Boolean isAborted = hm.get("IM_ABORTED") != null ? Boolean.parseBoolean(hm.get("IM_ABORTED").toString()) : false;
        if (!isAborted) {
            Long objId = Long.parseLong(hm.get("IM_OBJID").toString());
            // A DBID request parameter takes precedence over the value stored in the import map.
            Long dbId = zdbreq.getOptionalLongParam("DBID");
            if (dbId == null) {
                dbId = Long.parseLong(hm.get("DBID").toString());
            }
            ArrayList colInfo = getColumnInfo(objId,zdbreq);
            getDBColInfo(colInfo, 2);
            HashMap userColToZDBColMap = getUserColToZDBColMap(colInfo, 2, 0);
            String detailsAsXML = zdbreq.getParam("JOINSLIST");
            logger.log(Level.INFO, "--Lookup creation during import-- ");
            logger.log(Level.INFO, detailsAsXML);
            if (detailsAsXML != null) {
                DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
                Document doc = docBuilder.parse(new InputSource(new StringReader(detailsAsXML)));
                ArrayList<Element> joinList = DesignViewController.getRows(doc);
                WritableDataObject tableDet = ZDBMetaDataFetchUtil.getCompleteDBObject(objId, zdbreq);
                HashMap<Long, Row> colRowMap = new HashMap();
                HashMap<Long, Row> zdbColRowMap = new HashMap();
                HashMap<Long, Row> zdbViewColRowMap = new HashMap();
                ZDBMetaDataUtil.createColRowMap(tableDet, colRowMap, zdbColRowMap, zdbViewColRowMap);
                for (Element join : joinList) {
                    String refDetails = join.getAttribute("ReferredColumn");
                    // ReferredColumn must have at least three dot-separated parts. Part 0 is the
                    // referred table id and part 2 is the referred column id.
                    String[] arr = refDetails.split("\\.");
                    Object fieldName = userColToZDBColMap.get(join.getAttribute("FieldName"));
                    if (fieldName == null) {
                        // skip joins whose field is not among the imported columns
                        continue;
                    }
                    Long colId = Long.parseLong(userColToZDBColMap.get(ZDBReportAPIUtil.urlDecode(join.getAttribute("FieldName"))).toString());
                    Row colRow = colRowMap.get(colId);
                    Row zdbColRow = zdbColRowMap.get(colId);
                    Object[] fkColDetails = ZDBMetaDataUtil.getColDetails(new Long(arr[2]));
                    // For a right join the parent is the referred column, so its type comes from
                    // the fetched column details. Otherwise the imported column is the parent, and
                    // its LOOKUPINFO is checked. A parent that is itself a lookup column is
                    // rejected.
                    Integer parentType = join.getAttribute("JoinType").equals("right") ? (Integer) fkColDetails[7] : (Integer) zdbColRow.get("LOOKUPINFO");
                    if (parentType != null && parentType == ZDBUserDefinedTypeAPI.REFCOL.longValue()) {
                        throw new ZDBException(ZDBMetaDataErrorCodes.LOOKUP_ON_LOOKUP, new Object[] {colRow.get(11)}, null);
                    }
                    Long referredColId = new Long(arr[2]);
                    Long referredTableId = new Long(arr[0]);
                    Long tableId = ((Long) colRow.get(2));
                    // In a right join the imported column is the child and the referred column is
                    // the parent. Otherwise the roles and the flag are swapped.
                    if (join.getAttribute("JoinType").equals("right")) {
                        logger.log(Level.INFO, "Lookup Details :: ");
                        logger.log(Level.INFO, "CHILDCOLID :: {0} CHILDTABLEID :: {1} PARENTCOLID :: {2} PARENTTABLEID :: {3}", new Object[]{colId, tableId,arr[2], referredTableId});
                        ZRLookupAPI.addNewLookup(dbId, colId, referredColId, tableId, referredTableId, true,zdbreq);
                    } else {
                        logger.log(Level.INFO, "Lookup Details :: ");
                        logger.log(Level.INFO, "CHILDCOLID :: {0} CHILDTABLEID :: {1} PARENTCOLID :: {2} PARENTTABLEID :: {3}", new Object[]{arr[2], referredTableId,colId, tableId});
                        ZRLookupAPI.addNewLookup(dbId, referredColId, colId, referredTableId, tableId, false,zdbreq);
                    }
                    // Marks the column row as changed. All changes are written together by the
                    // single update after the loop.
                    tableDet.updateRow(zdbColRow);
                }
                DataAccess.update(tableDet);
            }
        }
    }

    public static void validateJoins(ZDBRequestHttpImpl req, ZDBRequest zdbreq, HttpServletResponse response) throws Exception {

    }

    /**
     * Updates API usage, DB count and table row count after an import. It is skipped on error or
     * when resource updates are not allowed.
     */
    public static void updateUserResourcesInfo(ImportResult ir, ZDBRequest request) throws Exception {
        if(ir.isError){
            return;
        }
        if(ir.canUpdateUserRes){
            long zuId = ZDBZIDUtil.getZUIDFromDBId(ir.dbId,request);
            Long tableId = ZDBCacheAPI.getConfig(ir.objId,request).getTableId();
            String importType = ir.importType;
            boolean refreshChildTables = false;
            long updatedRowsCount = 0;
            // -1 marks that the newer truncate-add count was not set, so the plain new-row count
            // is used instead.
            if(ir.noOfRowsImpForNewTrunctAddImplmn == -1){
                updatedRowsCount = ir.newRowsCount;
            }else{
                updatedRowsCount = ir.noOfRowsImpForNewTrunctAddImplmn;
            }

            // Requests from the integration service return here, before API usage, DB count and
            // row count are updated.
            if(ZDBPaymentCache.isReqFromIntegService(ir.dbId, request)) {
                return;
            }
            if (ir.importAPIId > 0) {
                // The row count is narrowed from long to int for the API usage record.
                ZDBFrequencyAPI.updateUserAPIResourcesInfo(zuId, request.getZUID(), ir.importAPIId, Long.valueOf(updatedRowsCount).intValue(), ir.serviceId, false, 0f, request);
            }

            // && binds tighter than ||, so TRUNCATEADD always enters this block, while
            // DELETEUPDATEADD enters it only when the object is not a parent table.
            if(importType.equalsIgnoreCase("TRUNCATEADD") || importType.equalsIgnoreCase("DELETEUPDATEADD") && !ZDBMetaDataUtil.isParentTable(ir.objId, ir.dbId)){
                if(Boolean.parseBoolean(ZDBGlobalSettings.get("zr.enable.import.rowcount.logs", "false")))
                {
                    logger.log(Level.INFO,"import.rowcount.logs :: objId: {0} :: impIdStr: {1}  :: updatedRowsCount: {2}  :: tableRowCountOld: {3}",
                            new Object[]{ir.objId, ir.impIdStr, updatedRowsCount,ir.tableRowCountOld});
                }
                // Child rows affected are the recorded child row count minus the current one. When
                // no child row count was recorded, this is 0.
                long affectedChildTableRows = ir.childTableRowCount > 0 ? ir.childTableRowCount - ZDBUserDBDetails.getRowCountForChildTables(ir.objId, request) : 0;
                // Turns the imported count into the net change in row count, which can be
                // negative. Example: 100 rows imported, 80 rows before, 5 child rows affected
                // gives 100 - (80 + 5) = 15.
                updatedRowsCount = updatedRowsCount - (ir.tableRowCountOld + affectedChildTableRows);

                refreshChildTables = true;
            }

            ZRResource.updateUserDBCount(ir.newDBCreated, zuId);
            ZRResource.updateDBResource(new Object[][]{}, ir.dbId);
            // Child tables are refreshed only on the truncate paths chosen above.
            ZRResource.updateTableRowCount(Long.valueOf(updatedRowsCount), ir.dbId, tableId, request, refreshChildTables);
            logger.log(Level.SEVERE,"Updating of user resources finished for zuId {0}", zuId);
        }
    }

    /**
     * Returns the string "true" only for WEB, LOCALDATABASE or FTP sources with a header row, a DB
     * owner caller and a view that has schedule settings. Returns "false" otherwise.
     */
    public static String isScheduleAllowed(ZDBRequest request,ImportConfig ic,ImportResult ir, boolean isNew) throws Exception {

        if(ir.isError){
            return "false";
        }
        ViewConfig vc = ZDBCacheAPI.getConfig(ir.objId, request);
        Object[] impProps = vc.getScheduleSet();
        boolean headerPresent = ic.headerPresent;

        String fileLocation = request.getRequiredParam("LOCATION");
        boolean isDBOwner = ZDBSecurityAPI.isDBOwner(ir.dbId, request);


        if(!(fileLocation.equals("WEB") || fileLocation.equals("LOCALDATABASE") || fileLocation.equals("FTP")) || !headerPresent
            || !isDBOwner ||  impProps == null ){
            return "false";
        }

        return "true";
    }

    /**
     * A batch user tag takes precedence. Scheduled imports get a localized suffix after the full
     * name.
     */
    private static String getFullNameTag(ZDBRequest request) throws Exception
    {
        String fullName = ZDBSecurityAPI.getFullName();
        Object isScheduled = request.getAttribute("ZDB_IS_SCHEDULED");
        Object batchUser = request.getAttribute("USERTAG");

        if(batchUser != null)
        {
            return batchUser.toString();
        }
        if(isScheduled != null && (Boolean)isScheduled)
        {
            return fullName + " (" + I18NAPI.getValForRequest(request,"zrpt.importutil.from.schedule.import.msg") + ") ";
        }
        return fullName;

    }

	/*
	 * Gathers the import settings of a request, saves them for the object owner
	 * (or hands them to the DB owner through hm), and writes the import audit record.
	 */
	public static void storeImportDetails(ZDBRequest request, HashMap hm, boolean isNew, ImportConfig ic, ImportResult ir) throws Exception
	{
	    // A failed import returns here, so nothing is saved and no audit row is written for it.
	    if(ir.isError)
	    {
	        return;
	    }
	    DBConfig dbConfig = ZDBCacheAPI.getDBConfig(ir.dbId, request);
		//from request
		String fileType     		= ("GSHEET".equalsIgnoreCase(request.getRequiredParam("FILETYPE")) && request.getBooleanParam("ISBUSINESSACCOUNT", Boolean.FALSE)) ? "GOOGLE_TEAMDRIVE" : request.getRequiredParam("FILETYPE");
	    String fileLocation 		= request.getRequiredParam("LOCATION");
	    String fileName     		= request.getRequiredParam("ZDBFILENAME");
	    // WEB uses the AUTHTYPE parameter when it is present; FTP is always 1; any other location,
	    // or WEB without the parameter, is 0. A non-numeric AUTHTYPE throws NumberFormatException.
	    int authType = (fileLocation.equals("WEB") && request.getParameter("AUTHTYPE")!= null) ?  Integer.parseInt(request.getParameter("AUTHTYPE")) : fileLocation.equals("FTP") ? 1 : 0;
	    String  fileIndex           = ZipImportUtil.getExtension(fileName);
	    String firstRowHeader  		= request.getRequiredParam("FIRSTROWISFIELDS");
        // For rdata files the header flag comes from the parsed config, and the FIRSTROWISFIELDS
        // value is ignored.
        if(fileIndex.equalsIgnoreCase("rdata")){
            firstRowHeader = Boolean.toString(ic.headerPresent);
        }
	    String dateFormat      	 	= request.getParameter("ZOHO_DATE_FORMAT");
	    String delimiter  			= request.getParameter("ZOHO_DELIMITER");
	    String qualifier 			= request.getParameter("ZOHO_QUOTED");
	    String skipRow  			= request.getParameter("ZOHO_SKIPTOP");
	    String commentChar 			= ((request.getParameter("ZOHO_COMMENTCHAR") == null)?"":request.getParameter("ZOHO_COMMENTCHAR"));
	    String onImpError   		= request.getParameter("ZOHO_ON_FORMAT_ERROR");
	    Object sheetNos         	= (request.getParameter("ZDBSHEETNO") != null) ? request.getParameter("ZDBSHEETNO") : request.getAttribute("SHEETNO");
	    Object gSheetName           = request.getParameter("ZDBGSHEETNAME");
        Object docName              = request.getParameter("DOCNAME");    
        Object fileSubtype 			= request.getParameter("ZDBFILESUBTYPE");
        Object connectionId 		= request.getAttribute("CONNECTIONID");
        Object onPremiseDBName      = request.getParameter("ONPREMISEDBNAME");
        Object onPremiseQueryType   = request.getParameter("ONPREMISEQUERYTYPE");
        Object onPremiseTBName      = request.getParameter("ONPREMISETBNAME");
        Object onPremiseSchema      = request.getParameter("ONPREMISESCHEMA");
        Object onPremiseCustomQuery = request.getParameter("ONPREMISECUSTOMQUERY");
        Object sheetName            = request.getAttribute("ZDBSHEETNAME");
        
        // Query type 1 keeps the table name and drops the custom query. Any other non-null type
        // keeps the query and drops the table name. When no type is given, both are kept.
        if(onPremiseQueryType != null && ZDBOnPremiseDatabase.getObjectAsInt(onPremiseQueryType) == 1){
            onPremiseCustomQuery = null;
        }
        else if(onPremiseQueryType != null){
            onPremiseTBName = null;
        }
        Boolean importHiddenRow        = request.getBooleanParam("IMPORTHIDDENROWS", false);
        Boolean importHiddenCol        = request.getBooleanParam("IMPORTHIDDENCOLS", false);
        String  thousandSeparator   = request.getParameter("ZOHO_THOUSAND_SEP");
	    String  decimalSeparator    = request.getParameter("ZOHO_DECIMAL_SEP");
        Boolean hasFormulaCols      = false;
        Boolean retainColNames      = request.getBooleanParam("RETAIN_COLNAMES", false);
	    request.getBooleanParam("ISAUTHENTICATED", false);
	    Long workBookId 		= (Long)hm.get("WORKBOOKID");
        Long msAccessDbId = (Long)hm.get("MSACCESSSBID");
        Long s3ConnectionId = (Long)hm.get("S3CONNECTIONID");
        // Auth type 6 needs an S3 connection id before its signature details can be stored, so a
        // new sequence value is drawn when hm has none. It is put back into hm so the caller sees
        // the same id.
        if (s3ConnectionId == null && authType == DataSourcesListingConstants.AWSSIGNATURE){
            s3ConnectionId = ZDBMetaDataUtil.getNextSeqGenValue("ZDBImportProps.S3CONNECTIONID");
        }
        hm.put("S3CONNECTIONID", s3ConnectionId);
        String msAccessTableName = (String)hm.get("MASACCESSTABLENAME");
        String msAccessCustomQuery = (String)hm.get("MASACCESSCUSTOMQUERY");
        List<Object[]> urlParamsList = (LinkedList)hm.get("URLPARAMSINFO");
         Integer schFailWarnCount = null;
		if(isNew)
		{
		    // A DB-level SCH_FAILURE_CONFIG overrides the request value. It must be numeric, or
		    // parseInt throws.
		    if(dbConfig.getDBProp("SCH_FAILURE_CONFIG") == null){
		        schFailWarnCount = request.getOptionalIntParam("ZDBSCHFAILWARNCOUNT");
		    }else{
		        schFailWarnCount = Integer.parseInt(dbConfig.getDBProp("SCH_FAILURE_CONFIG"));
		    }
		}

		
		long zuid                       = request.getZUID();
		boolean isObjOwner              = ZDBSecurityAPI.isUserObjectOwner(ir.objId, zuid, request);
	    boolean isDBAdminOrDBOwner      = ZDBSecurityAPI.isDBOwner(ir.dbId, request);
       	boolean canDBOwnerOverrideimpProps = false; 

		//whose values are got differently when edit and new
		String prevFileName  		= "";
		String importType    		= "";
	    String matchingColsId 		= "";	
	    boolean saveImpProps = true;
		    
	    ViewConfig vc = ZDBCacheAPI.getConfig(ir.objId, request);
		if(isNew)
		{
		    // An IMPORTTYPE attribute wins. Otherwise GINTEG defaults to TRUNCATEADD and every
		    // other location to APPEND.
		    importType    		= ((request.getAttribute("IMPORTTYPE") != null)?request.getAttribute("IMPORTTYPE").toString():("GINTEG".equals(fileLocation) ? "TRUNCATEADD" : "APPEND"));
		}
		else
		{
            importType = request.getRequiredParam("ZDBEXIMPORTTYPE");
            // Matching columns are resolved case-insensitively through lower-cased display names
            // into a comma-joined id list. For example, "Region" and "City" with ids 11 and 12
            // give "11,12". An unknown name aborts with IMPORT_MATCHING_COLUMN_NOT_PRESENT.
            if(importType.equalsIgnoreCase("UPDATEADD") || importType.equalsIgnoreCase("DELETEUPDATEADD") || "UPDATE".equalsIgnoreCase(importType) )
            {
                String[] matchColsArr = request.getParameterValues("ZOHO_MATCHING_COLUMNS");
                if(matchColsArr != null && matchColsArr.length != 0)
                {
                    HashMap<String, Object[]> dispNameMap = vc.allViewColLCaseDispNameMap;
                    for(int i = 0; i < matchColsArr.length; i++)
                    {
                        if(i > 0)
                        {
                            matchingColsId += ",";
                        }
                        Object[] col = dispNameMap.get(matchColsArr[i].toLowerCase());
                        if(col == null)
                        {
                            throw new ZDBException(IMPORT_MATCHING_COLUMN_NOT_PRESENT, new Object[] {matchColsArr[i]}, null);
                        }
                        matchingColsId += col[0];
                    }
                }
            }
            // On edit the stored failure-warning count (slot 24) is carried over. The stored
            // location (slot 2) decides whether a DB owner may override.
            Object[] impProps = vc.getScheduleSet();
            if(impProps!=null){
                schFailWarnCount = (impProps[24]!= null)? (Integer) impProps[24]:null;
                // For a scheduled import whose new settings do not pass canScheduleImport with 2,
                // the stored settings are left untouched.
                if(ZDBImportSchedule.isScheduled(getRequiredObjIdFromRequest(request))!=null){
                		if(ZDBImportSchedule.canScheduleImport(fileLocation, firstRowHeader, connectionId) !=2){
                		    saveImpProps = false;
                		}
    		    	}
                // A DB owner may override only when switching to WEB or FTP from another location,
                // or when nothing is stored yet.
                if(("WEB".equals(fileLocation) || "FTP".equals(fileLocation)) && !(impProps[2].equals("WEB") || impProps[2].equals("FTP"))){
                		canDBOwnerOverrideimpProps = true;
                }
            }
            else if("WEB".equals(fileLocation) || "FTP".equals(fileLocation)){
                canDBOwnerOverrideimpProps = true;
            }
		}
		if(saveImpProps){
		    // Slot positions are fixed. Slot 2 and slot 24 are read back by position on edit, so
		    // any reordering must keep them in step.
		    Object[] impProps = new Object[40];
			impProps[0] = ir.objId;
			impProps[1] = fileType;
			impProps[2] = fileLocation;
			impProps[3] = fileName;
			impProps[4] = importType;
			impProps[5] = matchingColsId;
			impProps[6] = firstRowHeader;
			impProps[7] = dateFormat;
			impProps[8] = delimiter;
			impProps[9] = qualifier;
			impProps[10] = skipRow;
			impProps[11] = commentChar;
			impProps[12] = onImpError;
			impProps[13] = prevFileName;
			impProps[14] = 0;
			impProps[15] = sheetNos;
			// Slot 16 is set only when exactly one of the sheet name and document name is given.
			// With both or neither it stays null.
			if(gSheetName==null && docName!=null)
			{
			    impProps[16] = docName;
			}
			else if(gSheetName!=null && docName==null)
			{
				impProps[16] = gSheetName;
			}
            impProps[17] = "false";
            impProps[18] = importHiddenRow;
            impProps[19] = importHiddenCol;
            impProps[20] = thousandSeparator;
            impProps[21] = decimalSeparator;
            impProps[22] = hasFormulaCols;
            impProps[23] = retainColNames;
            impProps[24] = schFailWarnCount;
            impProps[25] = authType;
            impProps[26] = fileSubtype;
            impProps[27] = connectionId;
            impProps[28] = onPremiseDBName;
            impProps[29] = onPremiseQueryType;
            impProps[30] = onPremiseTBName;
            impProps[31] = onPremiseSchema;
            impProps[32] = onPremiseCustomQuery;
            impProps[33] = workBookId;
            impProps[34] = sheetName;
            impProps[35] = msAccessDbId;
            impProps[36] = msAccessTableName;
            impProps[37] = msAccessCustomQuery;
            impProps[38] = null;
            impProps[39] = s3ConnectionId;
            Object[] impFTPProps = null;
            Object[] impOAuthProps = null;
            Object[] impHawkProps=null;
            Object[] impAWSSignatureProps=null;
            if("FTP".equals(fileLocation))
            {
                impFTPProps = new Object[6];
                impFTPProps[0] = ir.objId;
                impFTPProps[1] = request.getParameter("FTPHOST");
                // FTPPORT must be present and numeric, or parseInt throws before anything is
                // stored.
                impFTPProps[2] = Integer.parseInt(request.getParameter("FTPPORT"));
                impFTPProps[4] = request.getParameter("FTPPATH");
                impFTPProps[3] = request.getParameter("FTPPROTOCOL");
                impFTPProps[5] = request.getParameter("SFTPAUTHTYPE");
            }
            // Only the object owner writes the settings directly. A DB owner or admin gets them as
            // JSON in hm under IMPORTPROPERTIES and URLPROPERTIES, and other users save nothing.
            if (isObjOwner)
            {
                ZDBImportUtil.setImportProps(impProps);
                if("FTP".equals(fileLocation))
                {
                    ZDBImportUtil.storeFTPImportDetails(impFTPProps);
                }
                else if("WEB".equals(fileLocation))
                {
                    if(authType == DataSourcesListingConstants.OAUTH1 || authType == DataSourcesListingConstants.OAUTH2)
                    {
                        impOAuthProps = ZRWebOAuthUtil.getOAuthInfo(request);
                        // Slot 0 of the OAuth and Hawk records is the object id. For AWS it is the
                        // S3 connection id instead.
                        impOAuthProps[0] = ir.objId;
                        ZDBImportUtil.storeWebOAuthImportDetails(impOAuthProps);
                    }
                    else if(authType == DataSourcesListingConstants.HAWK){
                        impHawkProps = ZAWebAuthenticationUtil.getHawkInfo(request);
                        impHawkProps[0]=ir.objId;
                        ZDBImportUtil.storeWebHawkImportDetails(impHawkProps);
                    }
                    else if(authType == DataSourcesListingConstants.AWSSIGNATURE){
                        impAWSSignatureProps = ZAWebAuthenticationUtil.getAWSSignatureInfo(request);
                        impAWSSignatureProps[0]=s3ConnectionId;
                        ZDBImportUtil.storeWebAWSImportDetails(impAWSSignatureProps);
                    }
                }
                ZDBImportUtil.setURLProps(urlParamsList, ir.objId);
                ZDBImportUtil.setDateFormat(vc, ic, ir.objId);
                // The single-id overload is used only when this global setting is "true". It
                // defaults to "false".
                if(Boolean.parseBoolean(ZDBGlobalSettings.get("import.update.dependenttable.modtime.ondataimport", "false")))
                {
                    ZDBCacheAPI.setConfigModified(ir.objId ,request);
                }
                else
                {
                    ZDBCacheAPI.setConfigModified(new Long[]{ir.objId},request);
                }
            }
            else if(isDBAdminOrDBOwner & canDBOwnerOverrideimpProps & saveImpProps){
                Gson gson = new Gson();
                    ArrayList impPropsList = new ArrayList();
                    impPropsList.add(impProps);
                    impPropsList.add(impFTPProps);
                    String importpropJsonstr = gson.toJson(impPropsList);
                    hm.put("IMPORTPROPERTIES", importpropJsonstr);
                    String urlPropsList = gson.toJson(urlParamsList);
                    hm.put("URLPROPERTIES", urlPropsList);
            }
		}
		// Setting the SKIPAUDITLOG attribute to any value suppresses the audit row.
		if(request.getAttribute("SKIPAUDITLOG")==null){
			// Start and end time are the same value, taken after the import has run.
			Long importTime = System.currentTimeMillis();
			String truncatedReportMsg = ir.reportMsg.toString();
			// On PG builds the report is cut to 65535 characters. For example, a 70000-character
			// report keeps its first 65535.
			if(ZDBGeneralUtil.isPGBuild()) {
				int reportsMsgLength = 0;
				if(ir.reportMsg.length() > 65535) {
					reportsMsgLength = 65535;
				}
				else {
					reportsMsgLength = ir.reportMsg.length();
				}
				truncatedReportMsg = ir.reportMsg.substring(0, reportsMsgLength);
			}
		    // Only DataTruncation is caught and logged. Any other failure of the audit insert
		    // propagates to the caller.
		    try{
		    	SQLQueryAPI.executeUpdate("ZDBSetImportAudit",new Object[][]{
					    	{	"OBJID",      		ir.objId},
						    {	"IMPORTEDTIME", 	importTime},								
							{	"TOTCOLS", 			hm.get("IM_TOTALCOL")},
							{	"SUCCESSCOLS",      hm.get("IM_SUCCESSCOL")},
							{	"TOTROWS", 	        hm.get("IM_TOTAL")},
							{	"SUCCESSROWS", 	    hm.get("IM_SUCCESS")},
							{	"WARNROWS", 	    hm.get("IM_WARN")},
							{	"FAILROWS", 	    hm.get("IM_FAIL")},
							{	"ERRORREPORT", 	    truncatedReportMsg},
							{	"IMPORTTIMEEND", 	importTime},
							{	"IMPORT_STR", 		TemplateAPI.NULL_OBJECT},
							{	"IMPORTTYPE",       importType},
							{   "ZUID",             zuid}
					},null);
		   }catch(DataTruncation dt){
			   System.err.println("Data Truncation Error in import audit message(ERRORREPORT): "+ dt.getMessage());
		   }
		}
	}

  public static ImportResult existImportCSVFile(ZDBRequest request, ImportConfig ic, Long dbId)
          throws Exception
  {
    boolean canCommit = false;
    long stTime = System.currentTimeMillis();
    String tempTableName = null;
    boolean isSlaveIp = false;
    String clusterIp = null;
    DBServerIpCred ipCred = null;
    Long objID = null;
    ArrayList<String> alterQueries = new ArrayList<String>();
    ArrayList<String> newColList = new ArrayList<String>();
    String[] zdbOrigTableName = new String[1];
    ImportResult ir = null;
    ImportState is = null;
    String tempIntermediateTablePgsql = null;
    boolean isNewImportImplmn = false;
    long csvRowCount = 0;
    boolean isNotMyImport = false;
    boolean isBatchImport = false;
    boolean isBatchImportFramework = false;
    boolean isAnyNewColsFound = false;
    int trnsTimeOut = getImportTransactionTimeOut();
    NewTxnAndSqlLogBinDets ttTxnSqlLogBin = null;
    ArrayList<Integer> invalidCols = new ArrayList();
    ArrayList<String> clientDispCols = new ArrayList();
    ArrayList<String> clientCols = new ArrayList();
    ArrayList<String> missingCols = new ArrayList();
    ArrayList<Long> subTypes = new ArrayList();
    LinkedHashMap<String, String> otherFormulaMap = new LinkedHashMap();
    LinkedHashMap<String, String> aggFormulaMap = new LinkedHashMap();
    LinkedHashMap<String, String> statFormulaMap = new LinkedHashMap();
    LinkedHashMap<String, String> dynamicFormulaMap = new LinkedHashMap();
    LinkedHashMap<Integer, String> sudoFormulaMap = new LinkedHashMap();
    boolean atleastOneMatched = false;
    ArrayList commonColList = new ArrayList();
    boolean havingAutoColInTempFile = false;
    String autoColName = null;
    String[] exColsSelected = null;
    int newColCount = 0;
    String fileType = getFileTypeFromReq(request);
    String tableNameForAlterQuery = null;
    boolean isErrorMessage = false;
    String importType = null;
    String startDateTime = DBLocking.getCurrentDateTimeAsString();
    boolean canUpdateCurDateColumn = ic.canUpdateCurDateColumn;
    Object[] uniqueCols = new Object[2];
    try {
      objID = getRequiredObjIdFromRequest(request);
      RequestLogUtil.addToAddtnlLogParams(request, "Extra Params ");
      Object[] impIdStr_Cor_Cc_isBatchImp = null;
      // A missing attribute counts as false.
      boolean isScheduledImport = request.getAttribute("ZDB_IS_SCHEDULED") != null ? ((Boolean)request.getAttribute("ZDB_IS_SCHEDULED")).booleanValue() : false;
      boolean isGAnalyticsImport = request.getAttribute("IS_GANALYTICS") != null ? ((Boolean)request.getAttribute("IS_GANALYTICS")).booleanValue() : false;

      // Batch, Google Analytics and batch-framework imports read their state from request
      // attributes; all others read it from parameters. The array holds the import id string,
      // canOverRide, canCommit and isBatchImport, in that order.
      if ((request.getAttribute("ZOHO_ISBATCHIMPORT") != null) || (isGAnalyticsImport) || (request.getAttribute("ISBATCHIMPORTFRAMEWORK") != null)) {
        impIdStr_Cor_Cc_isBatchImp = getImportStateAttr(request);
      } else {
        impIdStr_Cor_Cc_isBatchImp = getImportStateParams(request);
      }
      String impIdStr = (String)impIdStr_Cor_Cc_isBatchImp[0];
      boolean canOverRide = ((Boolean)impIdStr_Cor_Cc_isBatchImp[1]).booleanValue();
      canCommit = ((Boolean)impIdStr_Cor_Cc_isBatchImp[2]).booleanValue();
      isBatchImport = ((Boolean)impIdStr_Cor_Cc_isBatchImp[3]).booleanValue();
      isBatchImportFramework = (request.getAttribute("ISBATCHIMPORTFRAMEWORK") != null);
      importType = getImportTypeFromReq(request);

      if (request.getParam("ZOHO_IMPORT_TIMEZONE") != null) {
        ic.usrTZone = request.getParam("ZOHO_IMPORT_TIMEZONE");
      }
      RequestLogUtil.addToAddtnlLogParams(request, "UserTzone :" + ic.usrTZone);
      RequestLogUtil.addToAddtnlLogParams(request, "ImpIdStr :" + impIdStr);
      RequestLogUtil.addToAddtnlLogParams(request, " canOverRide :" + canOverRide);
      RequestLogUtil.addToAddtnlLogParams(request, " canCommit :" + canCommit);
      RequestLogUtil.addToAddtnlLogParams(request, " isBatchImport :" + isBatchImport);
      RequestLogUtil.addToAddtnlLogParams(request, " importType:" + importType);
      is = startImpOrBatchImp(request, impIdStr, objID, canOverRide);

      validateIfOperationAllowedCheck(objID, request, importType);
      boolean containsUserPKColumn;

      Object[] viewDet = ZDBDataAPI.getViewDetailsForGrid(objID);
      String seqGenTableName = (String)viewDet[0];
      Long tableID = (Long)viewDet[4];
      String tableName = (String)viewDet[0];
      // The current time in the name keeps repeated imports into the same table from reusing one
      // name.
      tempIntermediateTablePgsql = "tempIntermediate_" + tableName + "_" + System.currentTimeMillis();
      ZRUserTableSeqIDGenerator gen = ZDBMetaDataUtil.getZRUserTableUniqueIDGenerator(tableID);

      request.setAttribute("ZDBIMPORTSTATE", is);
      isNewImportImplmn = ZDBImportUtil.isNewImportImplmn(objID, importType, request, ic.isCRMInteg);
      boolean isStatementBasedLogging = false;
      ttTxnSqlLogBin = new NewTxnAndSqlLogBinDets(!isNewImportImplmn, trnsTimeOut, isStatementBasedLogging);
      boolean isZipImport = request.getAttribute("ISZIPIMPORT") != null ? ((Boolean)request.getAttribute("ISZIPIMPORT")).booleanValue() : false;
      ArrayList<Object[]> allDervColsList = ZDBDataAPI.getDervColsForTable(tableID);

      HashMap<String, String> dynamicColUserNameZName = new HashMap();
      for (int j = 0; j < allDervColsList.size(); j++) {
        dynamicColUserNameZName.put((String)allDervColsList.get(j)[5], (String)allDervColsList.get(j)[0]);
      }
      // In a zip import, file columns that match a derived column are marked -2. The
      // classification loop below then treats them as invalid and does not import them.
      if (isZipImport) {
        for (int k = 0; k < ic.fieldNames.size(); k++) {
          String userColName = ic.fieldNames.get(k);
          if (dynamicColUserNameZName.containsKey(userColName)) {
            ic.dataTypes.set(k, -2L);
          }
        }
      }
      DataObject origTableDet = ZDBMetaDataFetchUtil.getCompleteDBObject(objID, request);
      uniqueCols = DesignViewController.getUniqueColsInTable(tableID, (WritableDataObject)origTableDet);
      containsUserPKColumn = uniqueCols[0] != null;

      if ((ZDBGeneralUtil.isPGBuild()) && (isZipImport)) {
        ic.fieldnullable = new ArrayList();
        for (int k = 0; k < ic.fieldNames.size(); k++) {
          String userColName = ic.fieldNames.get(k);
          Criteria cr = new Criteria(new Column("ColumnDetails", "DISPLAY_NAME"), userColName, 0);
          Row colRow = origTableDet.getRow("ColumnDetails", cr);
          boolean isNull = ((Boolean)colRow.get("ISNULLABLE")).booleanValue();
          ic.fieldnullable.add(Boolean.valueOf(isNull));
        }
      }
      // Date-typed fields take the real type of the view column with the same display name, found
      // at index 17 of the column details.
      for (int k = 0; k < ic.dataTypes.size(); k++) {
        if ((ic.dataTypes.get(k).equals(ZDBUserDefinedTypeAPI.DATE)) || (ic.dataTypes.get(k).equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE))) {
          objID = getRequiredObjIdFromRequest(request);
          ViewConfig vc = ZDBCacheAPI.getConfig(objID, request);
          ArrayList colInfo = new ArrayList();
          colInfo = vc.viewCols;
          for (int m = 0; m < colInfo.size(); m++) {
            Object[] colDet = (Object[])colInfo.get(m);
            if (ic.fieldNames.get(k).equals(colDet[2])) {
              ic.dataTypes.set(k, ((Long)colDet[17]).longValue());
            }
          }
        }
      }

      if (uniqueCols[0] != null) {
        Criteria crPk = new Criteria(new Column("ColumnDetails", "COLUMN_NAME"), (String)uniqueCols[0], 0);
        Row colRow = origTableDet.getRow("ColumnDetails", crPk);
        ic.userPKColFieldName = ((String)colRow.get("DISPLAY_NAME"));
      }

      // When parsing fails, the result is returned as aborted with canCommit true. The finally
      // block then closes the batch and releases the lock.
      ir = parseAndWriteCSV(request, ic, gen, null, "T_" + tableID, false, isNewImportImplmn);

      if (ir.isError)
      {
        canCommit = true;
        ir.operation = "aborted";
        return ir;
      }

      ir.impIdStr = is.impIdStr;
      ir.isBatchImport = isBatchImport;
      // Only success and warning rows count as CSV rows; rows with errors are excluded.
      csvRowCount = ir.successRowCnt + ir.warnRowCnt;
      long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId, request);

      ir.childTableRowCount = ZDBUserDBDetails.getRowCountForChildTables(objID, request);
      ArrayList colInfo = getColumnInfo(objID, request);
      int colInfoSize = colInfo.size();
      String[] colDisplayNames = getDBColInfo(colInfo, 2);
      HashMap userColToZDBColMap = getUserColToZDBColMap(colInfo, 2, 1);
      ArrayList<String> formulaColList = ZDBDataAPI.getDervColsNameForTable(tableID, allDervColsList);
      ArrayList<String> dynamicFormulaColList = ZDBDataAPI.getDynamicDervColsNameForTable(objID, allDervColsList, request);
      boolean isNewImpImplForUpdateAdd = ZDBGlobalSettings.isNewImplmn(zuId, "new.import.impl.for.updateadd");
      String tempPrefix = isNewImportImplmn ? "temp_" : "tempIgnore_";

      // The new implementation uses one temp table per import, named temp_<impId>_<objId>, and
      // reuses it across batches. The old implementation adds the batch count to the name.
      // Example: impIdStr "abc", objId 42, batch 3 gives "tempIgnore_abc_42_3".
      tempTableName = tempPrefix + ir.impIdStr + "_" + is.objId;
      tempTableName = !isNewImportImplmn ? tempTableName + "_" + is.getCurrentBatchCount() : tempTableName;

      RequestLogUtil.addToAddtnlLogParams(request, " tempTableName: " + tempTableName);

      // The row limit is checked against the existing rows plus the child table rows before any
      // data is loaded.
      isNewRowAllowedCheck(request, dbId, zuId, importType, csvRowCount, ir.tableRowCountOld + ir.childTableRowCount, isNewImportImplmn, is, canCommit);

      String sqlStr = SQLQueryAPI.getSQLString("GetJSONNodeColumnMap", new Object[][] { { "OBJID", objID } });
      ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(sqlStr, null);
      Map nodeColIdMap = new HashMap();
      ArrayList colIdList = new ArrayList();
      logger.log(Level.INFO, "IC Fields :: " + ic.fieldNames.toString() + " Datatypes :: " + ic.dataTypes.toString() + " OBJ ID :: " + objID);
      for (int j = 0; j < result.size(); j++) {
        Object[] jsonNodeColMap = result.get(j);
        Long colId = (Long)jsonNodeColMap[0];
        String jsonNodeString = (String)jsonNodeColMap[1];
        nodeColIdMap.put(jsonNodeString, colId);
      }
      boolean containAutoNumber = false;
      // Each file field is sorted into one of three groups. Type -2 fields are recorded as
      // invalid, with 1-based positions. Fields whose names are not found in the table become new
      // columns. Matched fields go to commonColList under their ZDB names.
      for (int i = 0; i < ic.fieldNames.size(); i++) {
        if (ic.dataTypes.get(i).longValue() == -2L)
        {
          invalidCols.add(Integer.valueOf(i + 1));
        }else{
          clientDispCols.add(ic.fieldNames.get(i));

          if (isZipImport) {
            String dispName = ic.fieldNames.get(i);

            if (dynamicColUserNameZName.containsKey(dispName))
            {
              continue;
            }
          }

          if (!ZDBImportUtil.isFound(colDisplayNames, ic.fieldNames.get(i), true))
          {
            Object[] arr = addNewColumnForImport(objID, i, request, ic, isNewImportImplmn, tempTableName, origTableDet, newColList, zdbOrigTableName, newColCount);
            // For JSON and XML files, any node-to-column mapping already stored for a new column's
            // node is collected here and deleted after the lock is taken.
            if (ImportConfig.isJSONFileType(request) || ImportConfig.isXMLFileType(request))
            {
              String jsonNodeString = ic.allowedNodes.get(i);
              if (nodeColIdMap.containsKey(jsonNodeString))
              {
                colIdList.add(nodeColIdMap.get(jsonNodeString));
              }
            }
            alterQueries.add((String)arr[1]);
            newColCount++;
            // The DataObject returned by the first new-column call is kept only when none was
            // loaded before.
            origTableDet = origTableDet != null ? origTableDet : (DataObject)arr[0];
            tableNameForAlterQuery = (String)arr[2];
            subTypes.add(ic.dataTypes.get(i));
            if (isNewImportImplmn)
            {
              logger.log(Level.INFO, "new column found in the csv");
              isAnyNewColsFound = true;
            }
          }else{
            atleastOneMatched = true;
            if (ic.dataTypes.get(i) == ZDBUserDefinedTypeAPI.AUTO_NUMBER)
            {
              containAutoNumber = true;
              havingAutoColInTempFile = true;
              autoColName = ic.fieldNames.get(i);
              logger.log(Level.INFO, "Having auto col ::" + havingAutoColInTempFile + " Name ::" + autoColName);
              RequestLogUtil.addToAddtnlLogParams(request, " Having auto col ::" + havingAutoColInTempFile + " Name ::" + autoColName);
            }
            String dbColName = (String)CastingUtil.getValueIgnoreCase(userColToZDBColMap, ic.fieldNames.get(i));
            commonColList.add(dbColName);
          }
        }
      }
      // The lock is taken only after all ALTER statements are known, because they are passed into
      // the lock call.
      DBLocking.startDBLockingForImport(importType, alterQueries, isBatchImport, impIdStr, objID, request, canOverRide, startDateTime);
      if (!colIdList.isEmpty())
      {
        SQLQueryAPI.executeUpdate("DeleteFromJSONNodeColumnMap", new Object[][] { { "COLUMNIDLIST", colIdList } }, null);
      }

      // The import type sits in the loop condition, so this runs only for DELETEUPDATEADD. It
      // collects the ZDB names of table columns that are absent from the file, are not formula
      // columns and are nullable.
      for (int x = 0; (importType.equals("DELETEUPDATEADD")) && (x < colInfo.size()); x++)
      {
        Object[] curCol1 = (Object[])colInfo.get(x);
        String colName = curCol1[2].toString();
        boolean hasCol = false;
        boolean isNullable = true;
        if (!CastingUtil.ContainsIgnoreCase(clientDispCols, colName))
        {
          hasCol = CastingUtil.ContainsIgnoreCase(formulaColList, userColToZDBColMap.get(colName).toString());
          isNullable = ((Boolean)curCol1[5]).booleanValue();
          if ((!hasCol) && (isNullable))
            missingCols.add(userColToZDBColMap.get(colName).toString());
        }
      }
      // The table DataObject is reloaded before the CRM formats are applied. Type -2 fields are
      // skipped, and the change is persisted and flagged as a design change.
      if (ic.updateCRMFormat) {
        origTableDet = ZDBMetaDataFetchUtil.getCompleteDBObject(objID, request);
        for (int i = 0; i < ic.fieldNames.size(); i++)
        {
          if (ic.dataTypes.get(i).longValue() == -2L) {
            continue;
          }
          updateCRMFormatDetails(ic, i, origTableDet, request);
        }

        updateAggregateColFormat(objID, origTableDet);
        DataAccess.update(origTableDet);
        ZDBCacheAPI.setDesignModifiedExceptDDL(objID, request);
      }
      // If no file column matches the table, the import stops. DATABASE sources get their own
      // error code.
      if (!atleastOneMatched)
      {
        String addParams = generateAddParams(objID, colDisplayNames, ic.fieldNames);
        if ((fileType != null) && (fileType.equalsIgnoreCase("DATABASE"))) {
          throw new ZDBException(NO_COLS_MATCH_ONPREMISE_DB, null, null, addParams);
        }
        throw new ZDBException(NO_COLS_MATCH, null, null, addParams);
      }

      int thousandSepInx = ic.getSeparatorIndex(ZDBMetaDataConstants.THOUSAND_SEP_SYMBOL, ic.separators[0]);
      int decimalSepInx = ic.getSeparatorIndex(ZDBMetaDataConstants.DECIMAL_SEP_SYMBOL, ic.separators[1]);

      // The separator symbols are stored only when at least one of the two indexes is non-zero.
      if ((thousandSepInx != 0) || (decimalSepInx != 0))
      {
        SQLQueryAPI.executeUpdate("ZDBUpdateThousDecSeparator", new Object[][] { { "THOUSANDSEPSYMBOL", Integer.valueOf(thousandSepInx) }, { "DECIMALSEPSYMBOL", Integer.valueOf(decimalSepInx) }, { "VIEWID", objID } }, null, true);
      }
      String sql = "";
      // This is null when the new implementation runs any type other than DELETEUPDATEADD. It may
      // only be unboxed on paths where it was computed: the old-implementation branch and
      // DELETEUPDATEADD.
      Boolean isParentTable = (isNewImportImplmn) && (!importType.equals("DELETEUPDATEADD")) ? null : Boolean.valueOf(ZDBMetaDataUtil.isParentTable(objID, dbId));

      if (isNewImportImplmn) {
        if ((!ZDBGeneralUtil.isPGBuild()) && ((containsUserPKColumn) || ((containAutoNumber) && (ZDBGlobalSettings.get("autonumber.error.check", "true").equals("true")))))
        {
          autoNumColContain(objID, tableID, ipCred, request, ir.parsedFile, ttTxnSqlLogBin, autoColName, userColToZDBColMap, tempTableName, uniqueCols);
        }
        RequestLogUtil.addToAddtnlLogParams(request, "NEW_IMPORT_IMPLMN");
        if (origTableDet == null) {
          origTableDet = ZDBMetaDataFetchUtil.getCompleteDBObject(objID, request);
        }
        // A clone is used so that renaming it to the temp table for the CREATE statement leaves
        // origTableDet untouched.
        DataObject tempTableDet = (DataObject)origTableDet.clone();
        Row tblRow = tempTableDet.getFirstRow("TableDetails");
        tblRow.set(3, tempTableName);
        // Only the first batch, with id "start", creates the temp table in the new implementation.
        // Later batches load into the table that already exists.
        if (impIdStr.equals("start")){
          if ((ZDBGeneralUtil.isPGBuild()) && (containAutoNumber) && (ZDBGlobalSettings.get("autonumber.error.check", "true").equals("true")))
          {
            ArrayList baseColInfo = getDependentViewColInfo(objID, tableID, ipCred, request);
            String pkColName = ZDBMetaDataUtil.getPKColDetails(tableID)[1].toString();
            sql = "CREATE TABLE " + tempTableName + " (" + getColStringForImport(baseColInfo, pkColName, containsUserPKColumn ? (String) uniqueCols[0] : null, true) + " )";
            SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
          }else{
            sql = DDLSQLGenarator.getCreateStatement(tempTableDet, null, "InnoDB", false);
            SQLQueryAPI.executeUpdate(sql, (new RptSQLAdapter(objID)).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
            logger.log(Level.SEVERE, "Temp table{0} created successfully in truncateadd new implementation", tempTableName);
          }
        }

        if (importType.equals("DELETEUPDATEADD")) {
          exColsSelected = (String[])request.getAttribute("ZDBEXCOLLIST");
          if (exColsSelected == null) {
            exColsSelected = request.getParameterValues("ZOHO_MATCHING_COLUMNS");
          }
        }
      }else if ((importType.equals("UPDATEADD")) || (importType.equals("UPDATE")) || (importType.equals("DELETEUPDATEADD")))
      {
        exColsSelected = (String[])request.getAttribute("ZDBEXCOLLIST");
        if (exColsSelected == null) {
          exColsSelected = request.getParameterValues("ZOHO_MATCHING_COLUMNS");
        }
        // The slave is used only when the flag is on, matching columns exist, the table is not a
        // parent table and the type is not DELETEUPDATEADD. Any auto-number column in the file
        // must also be one of the matching columns.
        if ((isNewImpImplForUpdateAdd) && (exColsSelected != null) && (exColsSelected.length > 0) && (!isParentTable.booleanValue()) && (!importType.equals("DELETEUPDATEADD")))
        {
          List exColSelList = Arrays.asList(exColsSelected);
          if ((!havingAutoColInTempFile) || (exColSelList.contains(autoColName)))
          {
            if (ic.useSlave)
            {
              Object[] ipAndDbDetails = ZDBImportUtil.canUseSlave(objID, request);
              ipCred = (DBServerIpCred)ipAndDbDetails[0];
              isSlaveIp = ((Boolean)ipAndDbDetails[1]).booleanValue();
              clusterIp = (String)ipAndDbDetails[2];
            }
          }
        }
        logger.log(Level.INFO, "canUseSlave :: " + isSlaveIp);
        RequestLogUtil.addToAddtnlLogParams(request, "isNewImpImplForUpdateAdd :: " + isNewImpImplForUpdateAdd + " :: isSlaveIp :: " + isSlaveIp);
      }

      if (alterQueries.size() > 0)
      {
        RequestLogUtil.addToAddtnlLogParams(request, " isNewColsFound : true");
        // New columns are added to the real table immediately, except in the first batch of the
        // new implementation. The listener below drops them again if the surrounding transaction
        // does not commit.
        if ((!isNewImportImplmn) || (!"start".equals(impIdStr)))
        {
          ZDBMetaDataUtil.addNewColumns(alterQueries, tableNameForAlterQuery);
          // The anonymous listener can capture only effectively final locals, so the values are
          // copied into final variables first.
          final Long objIdFinal = objID;
          final ArrayList<String> newColListFinal = newColList;
          final String zdbOrigTableNameFinal = zdbOrigTableName[0];

          // drops the newly added columns again if the transaction is rolled back
          ZDBPackageAccessUtil.TransactionEndListener tel = new ZDBPackageAccessUtil.TransactionEndListener() {
            public void executeCode(boolean committed, Object callBackData) throws Exception {
              if (!committed) {
                dropTheColumnsOnError(objIdFinal, newColListFinal, zdbOrigTableNameFinal);
              }
            }
          };
          ZDBPackageAccessUtil.addTransactionEndListener(tel, null);
          logger.log(Level.SEVERE, "New columns created successfully");

          if (logGsheetSchNewCols(request)){
            request.setAttribute("ADDITIONALLOGPARAMS", "New Column(s) " + alterQueries.size() + " added in GSHEET Schedule/Refetch");
            RequestLogUtil.logException(request, new ZDBException(GSHEET_SCH_NEWCOL), true);
          }
        }
        ColDBAdminUtil.setAttributeIfVWUser(dbId, request);
        ZDBCacheAPI.setDesignModified(objID, request);
        // colInfo is reloaded after the schema change so that later steps see the added columns.
        // colInfoSize is refreshed with it.
        colInfo = getColumnInfo(objID, request);
        colInfoSize = colInfo.size();
      }
      String pkColName = ZDBMetaDataUtil.getPKColDetails(tableID)[1].toString();

      StringBuilder columnNamesForSelect = new StringBuilder();
      columnNamesForSelect.append(pkColName);
      fillClientColsList(clientDispCols, colInfo, clientCols, isNewImportImplmn, origTableDet, formulaColList, dynamicFormulaColList, columnNamesForSelect, ic.autoNumNullCheck, autoColName);

      ArrayList baseColInfo = getDependentViewColInfo(objID, tableID, ipCred, request);
      // The old implementation creates a fresh temp table for every batch. Postgres creates it on
      // the master. Elsewhere it goes on the slave when one was chosen, optionally with the MyISAM
      // engine.
      if (!isNewImportImplmn) {
        if (ZDBGeneralUtil.isPGBuild()) {
          sql = "CREATE TABLE " + tempTableName + " (" + getColStringForImport(baseColInfo, pkColName, containsUserPKColumn ? (String) uniqueCols[0] : null, true) + " )";
          SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
          logger.log(Level.INFO, "TempTable {0} successfully created in master", tempTableName);
        } else {
          String engineName = "";
          if(Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.import.temptable.engine.change","false"))){
            engineName = " ENGINE=MyISAM";
          }
          sql = "CREATE TABLE " + tempTableName + " (" + getColStringForImport(baseColInfo, pkColName, containsUserPKColumn ? (String) uniqueCols[0] : null, false) + " )"+engineName;
          if (isSlaveIp) {
            SQLQueryAPI.executeUpdateInNewTxn(sql, new RptSlaveAdapter(ipCred), ttTxnSqlLogBin);
            logger.log(Level.INFO, "TempTable {0} successfully created in slave {1} ", new Object[] { tempTableName, ipCred.ipAddr });
          } else {
            DDLApi.createTempTransactionTableInNewTxn(tempTableName, sql, new RptSQLAdapter(null), ttTxnSqlLogBin);
            logger.log(Level.INFO, "TempTable {0} successfully created in master", tempTableName);
          }
        }
      }
      // The primary key must sit at index 0 of clientCols. The loop that fills cols skips index 0,
      // and the load into the temp table relies on this column order.
      clientCols.add(0, pkColName);

      // These checks abort the import once another import has taken over its state. The generic
      // catch then skips closing the batch.
      is.throwExceptionIfItIsNotMyImport();

      if ((formulaColList != null) && (formulaColList.size() > 0))
      {
        ZDBDataAPI.getAllFormulaColMap(otherFormulaMap, aggFormulaMap, statFormulaMap, dynamicFormulaMap, sudoFormulaMap, allDervColsList, ZDBCacheAPI.getConfig(objID, request), request);
      }

      int tempTableRowCount = ZDBImportUtil.loadDataToDBInNewTxn(ir.parsedFile, tempTableName, 0, clientCols, false, isSlaveIp, ipCred, ttTxnSqlLogBin, true, otherFormulaMap, dynamicFormulaMap);

      // The duplicate and null check of the key column runs only for old-implementation imports on
      // non-Postgres builds. For an auto-number column, it reports whether the column is entirely
      // null.
      boolean fullNull = false;
      if ((!isNewImportImplmn) && ((!ZDBGeneralUtil.isPGBuild()) && ((uniqueCols[0] != null) || ((containAutoNumber) && (ZDBGlobalSettings.get("autonumber.error.check", "true").equals("true")))))) {
        if (containAutoNumber) {
          fullNull = uniqueColsDuplicateAndNullCheck((String)userColToZDBColMap.get(autoColName), tempTableName, true, isSlaveIp ? new RptSlaveAdapter(ipCred) : null);
        } else {
          uniqueColsDuplicateAndNullCheck((String) uniqueCols[0], tempTableName, true, isSlaveIp ? new RptSlaveAdapter(ipCred) : null, true);
        }
      }
      // The auto-number column is left out of the copy in two cases. On Postgres it is dropped
      // when the null check is requested. Elsewhere it is dropped for UPDATEADD when the column
      // was entirely null. Both cases also require the error-check setting.
      if ( ( (ZDBGeneralUtil.isPGBuild()) && (ic.autoNumNullCheck) ||  ( !ZDBGeneralUtil.isPGBuild()) && (("UPDATEADD".equalsIgnoreCase(importType)) && (fullNull))) && (ZDBGlobalSettings.get("autonumber.error.check", "true").equals("true"))   )
      {
        clientCols.remove(userColToZDBColMap.get(autoColName));
      }
      ir.newRowsCount = tempTableRowCount;

      logRowsAffected(csvRowCount, tempTableRowCount, ir, request, "", "");

      logger.log(Level.SEVERE, "Loading data to temp table {0} finished", tempTableName);

      final String exColsSelectedFinal = exColsSelected!=null? Arrays.toString(exColsSelected):"";
      final boolean addToPhyLkUpStats = (importType.equalsIgnoreCase("UPDATEADD")||importType.equalsIgnoreCase("DELETEUPDATEADD")||importType.equalsIgnoreCase("TRUNCATEADD"))&&ZDBMetaDataUtil.isParentTableFK(objID);
      // Physical lookup stats are best effort, and a failure is only logged. UPDATEADD and
      // DELETEUPDATEADD keys include the matching columns, e.g. "42_[Name, Email]".
      if(addToPhyLkUpStats){
        try{
          if(importType.equalsIgnoreCase("UPDATEADD")||importType.equalsIgnoreCase("DELETEUPDATEADD")){
            RedisStats.storePhysicalLookupStats(importType, objID.toString()+"_"+exColsSelectedFinal, zuId);
            logger.log(Level.INFO, "Physical lookup IMPORTTYPE,OBJID,MATCHINGCOLS::{0},{1},{2}", new Object[] {importType,objID,Arrays.toString(exColsSelected)});
          }else{
            RedisStats.storePhysicalLookupStats(importType, objID.toString(), zuId);
          }
        }catch(Exception e){
          logger.log(Level.INFO, "Exception while updating physical lookup redis stats", e);
        }
      }

      updateLookupColData(colInfo, colInfoSize, tempTableName, isSlaveIp, ipCred, is, request, ttTxnSqlLogBin);

      is.throwExceptionIfItIsNotMyImport();
      String zdbColList = "";
      if (!dynamicFormulaColList.isEmpty()) {
        zdbColList = getBaseColumnListAsString(baseColInfo, dynamicFormulaColList);
      } else {
        zdbColList = getBaseColumnListAsString(baseColInfo, autoColName, ic.autoNumNullCheck);
      }
      String[] matchCols = getDBcolNamesForDisNames(colInfo, exColsSelected);
      if (importType.equals("DELETEUPDATEADD"))
      {
        // For DELETEUPDATEADD, table columns missing from the file are appended to both the client
        // list and the select list. Both appends must happen before cols is built.
        clientCols.addAll(missingCols);
        for (String c : missingCols) {
          columnNamesForSelect.append("," + c);
        }
      }
      // cols holds clientCols without its first entry, the primary key added at index 0 below. It
      // is sized after the DELETEUPDATEADD missing columns have been appended, so those columns
      // are included. Example: clientCols [PK, a, b] gives cols [a, b].
      String[] cols = new String[clientCols.size() - 1];

      ArrayList<Object[]> invCols = getInvColsNotInTempTable(objID, baseColInfo, clientCols);
      ArrayList<String> invColsName = new ArrayList();
      for (int j = 0; j < invCols.size(); j++) {
        Object[] invColDetails = invCols.get(j);
        invColsName.add((String)invColDetails[1]);
      }
      for (int i = 1; i < clientCols.size(); i++) {
        cols[(i - 1)] = (clientCols.get(i));
      }
      String onClause = null;
      // Postgres joins by the real table names; the other builds use the aliases T1 and T2.
      if ( (ZDBGeneralUtil.isPGBuild()) ) {
        onClause = getSQLONstring(tempTableName, seqGenTableName, "=", matchCols, ic.matchNulls);
      } else {
        onClause = getSQLONstring("T1", "T2", "=", matchCols, ic.matchNulls);
      }
      if ("APPEND".equalsIgnoreCase(importType)) {
        logger.log(Level.SEVERE, "calling appenddata method for Object Id:{0}", objID);
        long affectedRows = appendData(tempTableName, seqGenTableName, clientCols, false, columnNamesForSelect.toString(), uniqueCols);
        logger.log(Level.SEVERE, "End of the appenddata method for Object Id:{0}, rowsCount : {1}", new Object[] { objID, Long.valueOf(affectedRows) });
      } else if ("TRUNCATEADD".equalsIgnoreCase(importType)) {
        if ( (ic.doStageHistory) && (ic.integService.equals(ConnectorService.SF.getService())) ) {
          SFStageHistTransformation sf = new SFStageHistTransformation(objID, request, tempTableName);
          int rowCount = sf.doStageTransformation();
          ir.newRowsCount -= rowCount;
        }
        ColDBAdminUtil.setAttributeIfVWUser(dbId, request);
        truncateAddData(objID, tempTableName, seqGenTableName, isNewImportImplmn, canCommit, isAnyNewColsFound,clientCols,origTableDet, request, is, ir, columnNamesForSelect.toString(), tempIntermediateTablePgsql, uniqueCols);
      } else if ("DELETEUPDATEADD".equalsIgnoreCase(importType)) {
        logger.log(Level.SEVERE, "starting of the Delete Update Add operation for the Object Id:{0}", objID);
        if ((exColsSelected == null) || (exColsSelected.length == 0))
        {
          throw new ZDBException(ZDBImportErrorCodes.MATCHING_COL_NOT_FOUND, new Object[] { importType }, null);
        }
        // For a parent table, existing keys are first copied into the temp rows, then the rows are
        // upserted, then table rows missing from the file are deleted. Example: 100 loaded, 60
        // updated and 5 deleted leave 35 new rows for the limit check.
        if (isParentTable.booleanValue()) {
          try {
            doIndexForTempTable(csvRowCount, ir.tableRowCountOld, matchCols, cols, tempTableName, ic, null, request, ttTxnSqlLogBin);
          }
          catch (Exception e) {
            logger.log(Level.SEVERE, "Index creation Exception in master : Stack Trace : ", e);
          }

          final Adapter extraRowDelAdapter = new RptSQLAdapter(ipCred, true, I18NAPI.g(request, "zrpt.javaerr.import.importconst.timeexceed"), MonitorSlowQueries.WRITE_MAXTIME.longValue(), "IMPORT_DeleteUpdateAddOperationInParent");

          // The primary key is put first so that the SET string also covers it.
          invColsName.add(0, pkColName);
          String[] invColsArr = new String[invColsName.size()];
          String setStr = getSQLSETstring("T1", "T2", (String[])invColsName.toArray(invColsArr));
          if (sudoFormulaMap.containsKey(ZDBCustomFormula.SUDO_CREATEDTIME)) {
            invColsArr = new String[1];
            invColsArr[0] = (sudoFormulaMap.get(ZDBCustomFormula.SUDO_CREATEDTIME));
            setStr = setStr + "," + getSQLSETstring("T1", "T2", invColsArr);
          }
          int updatedRowsCount = updateTempTableInUpdateAdd(seqGenTableName, tempTableName, onClause, setStr, request, extraRowDelAdapter, ttTxnSqlLogBin);

          // Derived values are recomputed only when something besides the primary key was copied.
          if (invColsName.size() > 1)
          {
            ZDBDataAPI.updateDerivedColumnValues(tempTableName, otherFormulaMap, null, ttTxnSqlLogBin, dynamicFormulaMap);
          }
          logger.log(Level.SEVERE, "Derived columns updated in temp table -- DELETEUPDATEADD");
          String updateStr =null;
          // EXCLUDED is the Postgres ON CONFLICT pseudo-table holding the incoming row.
          if ( (ZDBGeneralUtil.isPGBuild())) {
            updateStr = getSQLUPDATEstring(seqGenTableName, "EXCLUDED", cols,missingCols);
          }else{
            updateStr = getSQLUPDATEstring(seqGenTableName, "T2", cols,missingCols);
          }
          updateExistTableInOldImplmn(seqGenTableName, tempTableName, updateStr, zdbColList, request, is, extraRowDelAdapter, columnNamesForSelect.toString(), clientCols, ttTxnSqlLogBin, false, uniqueCols);

          long deletedRows = deleteMissingRowsForDelUpdAdd(seqGenTableName, tempTableName, pkColName, extraRowDelAdapter);
          logger.log(Level.SEVERE, "Delete update add operation for a Parent table completed");
          ir.newRowsCount = (ir.newRowsCount - updatedRowsCount - deletedRows);
          ZDBPaymentAPI.isNewRowAllowed(zuId, ir.newRowsCount, true, dbId, request);
        }
        else {
          logger.log(Level.SEVERE, "Derived columns updated in temp table -- DELETEUPDATEADD else case");
          ColDBAdminUtil.setAttributeIfVWUser(dbId, request);

          truncateAddData(objID, tempTableName, seqGenTableName, isNewImportImplmn, canCommit, isAnyNewColsFound,clientCols, origTableDet, request, is, ir, columnNamesForSelect.toString(), tempIntermediateTablePgsql, uniqueCols);
        }
      } else if (("UPDATEADD".equalsIgnoreCase(importType)) || ("UPDATE".equalsIgnoreCase(importType))) {
        logger.log(Level.SEVERE, "starting of the Update Add operation for the Object Id:{0}", objID);
        // UPDATEADD without matching columns is a plain append, checked against the row limit
        // first.
        if ((exColsSelected == null) || (exColsSelected.length == 0))
        {
          ZDBPaymentAPI.isNewRowAllowed(zuId, ir.newRowsCount, true, dbId, request);
          long affectedRows = appendData(tempTableName, seqGenTableName, clientCols, false, columnNamesForSelect.toString(), uniqueCols);
          logger.log(Level.SEVERE, "End of the appenddata method for Object Id:{0} in UpdateAdd no matching cols Module, rowsCount : {1}", new Object[] { objID, Long.valueOf(affectedRows) });
        }
        else
        {
          // The setting enables duplicate removal for everyone with "*" or for listed users
          // delimited by "#". Example: "#12#34#" enables users 12 and 34.
          String duplicateRemovalEnabledZuids = ZDBGlobalSettings.get("zr.enable.import.removeduplicates");
          Boolean eliminateDuplicates = Boolean.valueOf(false);
          if ( (duplicateRemovalEnabledZuids != null) && ( (duplicateRemovalEnabledZuids.indexOf("*") != -1) || (duplicateRemovalEnabledZuids.indexOf("#" + zuId + "#") != -1)) ) {
            eliminateDuplicates = Boolean.valueOf(true);
          }
          // UPDATE alone first deletes extra rows. On Postgres it needs an aliased ON clause here,
          // because the shared one uses table names.
          if("UPDATE".equals(importType)){
            final Adapter extraRowDelAdapter = isSlaveIp ? new RptSlaveAdapter(ipCred, true, I18NAPI.g(request, "zrpt.javaerr.import.importconst.timeexceed"), MonitorSlowQueries.WRITE_MAXTIME.longValue(), "IMPORT_UpdateOnly") :new RptSQLAdapter(ipCred, true, I18NAPI.g(request, "zrpt.javaerr.import.importconst.timeexceed"), MonitorSlowQueries.WRITE_MAXTIME.longValue(), "IMPORT_UpdateOnly");
            if ( (ZDBGeneralUtil.isPGBuild()) ) {
              deleteMissingExtraRows(seqGenTableName, tempTableName, pkColName, getSQLONstring("T1", "T2", "=", matchCols, ic.matchNulls), extraRowDelAdapter, ttTxnSqlLogBin);
            } else {
              deleteMissingExtraRows(seqGenTableName, tempTableName, pkColName, onClause, extraRowDelAdapter, ttTxnSqlLogBin);
            }
          }
          ArrayList<String> createdDateInvCols = ZDBDataAPI.getCreatedDateInvCols(tableID, allDervColsList);
          Boolean newImplforUpdateAdd = Boolean.parseBoolean(ZDBUserProps.getUserProp("UPDATEADD_NEW_FLOW", request, Long.valueOf(zuId), ZDBGlobalSettings.get("zr.enable.import.updateadd.newImplementation", "true")));
          // The old path runs on Postgres, for parent tables, or on the master when the new
          // update-add flow is disabled.
          if ( ((!isSlaveIp) && (!newImplforUpdateAdd)) || (ZDBGeneralUtil.isPGBuild()) || (isParentTable.booleanValue()) )
          {
            logger.log(Level.SEVERE, "Using old implementation Object Id {0}", objID);
            final Adapter extraRowDelAdapter = new RptSQLAdapter(null, true, I18NAPI.g(request, "zrpt.javaerr.import.importconst.timeexceed"), MonitorSlowQueries.WRITE_MAXTIME.longValue(), "IMPORT_UpdateAdd");

            invColsName.add(0, pkColName);
            String[] invColsArr = new String[invColsName.size()];
            invColsName.toArray(invColsArr);
            String setStr = null;
            if ( (ZDBGeneralUtil.isPGBuild()) ) {
              setStr = getSQLSETstring(tempTableName, seqGenTableName, invColsArr);
            } else {
              setStr = getSQLSETstring("T1", "T2", invColsArr);
            }
            if (sudoFormulaMap.containsKey(ZDBCustomFormula.SUDO_CREATEDTIME)) {
              invColsArr = new String[1];
              invColsArr[0] = (sudoFormulaMap.get(ZDBCustomFormula.SUDO_CREATEDTIME));
              setStr = setStr + "," + getSQLSETstring("T1", "T2", invColsArr);
            }
            // Index creation is optional, and failures are only logged. A missing timeout setting
            // makes parseLong throw, which skips both indexes.
            try {
              Long indexTimeout = Long.parseLong(ZDBGlobalSettings.get("slow.query.index.kill.time"));
              doIndexForTempTable(csvRowCount, ir.tableRowCountOld, matchCols, cols, tempTableName, ic, null, request, ttTxnSqlLogBin);
              RequestLogUtil.addToAddtnlLogParams(request, " TEMP_TABLE_OLD_IMPL__INDEX_CREATED");
              doIndexForOriginalTable(csvRowCount, ir.tableRowCountOld, matchCols, cols, seqGenTableName, ic, new RptSQLAdapter(tableID, true, "UPDATEADD-INDEX CREATION IN ORIGINAL TABLE - OLD FLOW", indexTimeout.longValue(), "CREATE_INDEX").txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING), request);
              RequestLogUtil.addToAddtnlLogParams(request, " ORIGINAL_TABLE_OLD_IMPL__INDEX_CREATED");
            }
            catch (Exception e) {
              logger.log(Level.SEVERE, "Index creation Exception in old implementation : Stack Trace : ", e);
            }

            int updatedRowCount = updateTempTableInUpdateAdd(seqGenTableName, tempTableName, onClause, setStr, request, extraRowDelAdapter, ttTxnSqlLogBin);
            if ( (ic.doStageHistory) && (ic.integService.equals(ConnectorService.SF.getService())) ) {
              SFStageHistTransformation sf = new SFStageHistTransformation(objID, request, tempTableName);
              int rowCount = sf.doStageTransformation();
              ir.newRowsCount -= rowCount;
            }
            // Rows that matched existing rows are not new, so they are subtracted before the limit
            // check.
            ir.newRowsCount -= updatedRowCount;
            ZDBPaymentAPI.isNewRowAllowed(zuId, ir.newRowsCount, true, dbId, request);
            if (invColsName.size() > 1)
            {
              ZDBDataAPI.updateDerivedColumnValues(tempTableName, otherFormulaMap, null, ttTxnSqlLogBin, dynamicFormulaMap);

              logger.log(Level.SEVERE, "Derived columns updated in temp table -- UPDATEADD");
            }
            String updateStr =null;
            if ( (ZDBGeneralUtil.isPGBuild()) ) {
              updateStr = getSQLUPDATEstring(seqGenTableName, "EXCLUDED", cols);
            }else{
              updateStr = getSQLUPDATEstring(seqGenTableName, "T2", cols);
            }
            updateExistTableInOldImplmn(seqGenTableName, tempTableName, updateStr, zdbColList, request, is, extraRowDelAdapter, columnNamesForSelect.toString(), clientCols, ttTxnSqlLogBin, eliminateDuplicates, uniqueCols);
            logger.log(Level.SEVERE, "ending of the Update Add operation for the Object Id:{0}", objID);
          }
          else
          {
            Long timeout = Long.valueOf(ZDBGeneralUtil.getValueInKeyValuePair(Long.valueOf(zuId), "zdb.import.updateadd.query.timeout", ":"));
            // A timeout of -1 means the standard write limit is used.
            timeout = timeout.longValue() == -1L ? MonitorSlowQueries.WRITE_MAXTIME : timeout;
            Adapter adapter = isSlaveIp ? new RptSlaveAdapter(ipCred, true, I18NAPI.g(request, "zrpt.javaerr.import.importconst.timeexceed"), timeout.longValue(), "IMPORT_UpdateAdd") : new RptSQLAdapter(tableID, true, I18NAPI.g(request, "zrpt.javaerr.import.importconst.timeexceed"), timeout.longValue(), "IMPORT_UpdateAdd");

            logger.log(Level.SEVERE, "Using Slave for update add operation Object ID : {0} ::" + isSlaveIp, objID);

            List matColsList = Arrays.asList(matchCols);
            logger.log(Level.INFO, "matched Columns " + matColsList.toString());
            String[] allColStr = zdbColList.split(",");
            logger.log(Level.INFO, "new Columns " + newColList.toString());
            logger.log(Level.INFO, "common Columns in both the tables ::" + commonColList.toString());
            logger.log(Level.INFO, "all columns str in Original table: zdbColList " + zdbColList);
            try {
              Long indexTimeout = Long.parseLong(ZDBGlobalSettings.get("slow.query.index.kill.time"));
              doIndexForOriginalTable(csvRowCount, ir.tableRowCountOld, matchCols, cols, seqGenTableName, ic, new RptSQLAdapter(tableID, true, "UPDATEADD-INDEX CREATION NEW IMPL", indexTimeout.longValue(), "CREATE_INDEX").txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING), request);

              RequestLogUtil.addToAddtnlLogParams(request, " ORIGINAL_TABLE_NEW_IMPL_INDEX_CREATED");
            }
            catch (Exception e) {
              RequestLogUtil.addToAddtnlLogParams(request, "ORIGINAL_TABLE_NEW_IMPL_INDEX_CREATION_FAILED" + e);
              logger.log(Level.SEVERE, "Index creation Exception in new Impl : Stack Trace : ", e);
            }
            if ((invCols != null) && (invCols.size() > 0)) {
              String[] invColsArr = new String[invColsName.size()];
              String setStr = getSQLSETstring("T1", "T2", (String[])invColsName.toArray(invColsArr));
              updateTempTableInUpdateAdd(seqGenTableName, tempTableName, onClause, setStr, request, adapter, ttTxnSqlLogBin);
              ZDBDataAPI.updateDerivedColumnValues(tempTableName, otherFormulaMap, ipCred, ttTxnSqlLogBin, dynamicFormulaMap);
              logger.log(Level.SEVERE, "Update add import type - Derived column updated in temp table");
            }

            String selColStr = getSelColStr("T1", "T2", newColList, commonColList, allColStr, formulaColList, dynamicFormulaColList, createdDateInvCols);
            String fileName = ZohoDBConversion.FILE_DIR_FOR_QRYTABLE + File.separator + "ExistImport_UpdateAdd_" + objID + "_" + System.currentTimeMillis() + ".tsv";
            // Overriding is blocked before data is written out to the file and loaded back.
            is.updateCanOverRideToNotAllowed();

            int newRowsAdded = 0;
            if ( (ic.doStageHistory) && (ic.integService.equals(ConnectorService.SF.getService())) ) {
              SFStageHistTransformation sf = new SFStageHistTransformation(objID, request, tempTableName);
              int rowCount = sf.doStageTransformation();
              ir.newRowsCount -= rowCount;
              logger.log(Level.INFO, "New records count in SF::" + ir.newRowsCount);
            }
            try {
              newRowsAdded = selectDataIntoOutFile(seqGenTableName, tempTableName, selColStr, onClause, fileName, request, adapter, columnNamesForSelect.toString(), clientCols, matchCols, ttTxnSqlLogBin, eliminateDuplicates, uniqueCols);
            } catch (SQLException se) {
              // Error code 1053 or 0 with SQLState 08S01 is a lost connection. Only then is the
              // partial file removed before rethrowing.
              if ( ( (se.getErrorCode() == 1053) || (se.getErrorCode() == 0)) && ("08S01".equals(se.getSQLState())) )
              {
                if (isSlaveIp)
                  logger.log(Level.INFO, AppSerToDBSerSsh.deleteFile(fileName, ipCred.ipAddr, MonitorSlowQueries.WRITE_MAXTIME));
                else {
                  QueryUpdaterUtil.delTempFileForQtOLDImpl(zuId, fileName, MonitorSlowQueries.WRITE_MAXTIME);
                }
              }
              throw se;
            }
            logger.log(Level.INFO, "New records count ::" + newRowsAdded);
            // Here the new-row count is replaced by what the select wrote, not reduced by the
            // updated rows.
            ir.newRowsCount = newRowsAdded;
            try {
              ZDBPaymentAPI.isNewRowAllowed(zuId, ir.newRowsCount, true, dbId, request);
            }
            catch (Exception e) {
              if (isSlaveIp)
                logger.log(Level.INFO, AppSerToDBSerSsh.deleteFile(fileName, ipCred.ipAddr, MonitorSlowQueries.WRITE_MAXTIME));
              else {
                QueryUpdaterUtil.delTempFileForQtOLDImpl(zuId, fileName, MonitorSlowQueries.WRITE_MAXTIME);
              }
              throw e;
            }
            // The file is loaded with REPLACE. The master copy is always deleted afterwards, while
            // the slave copy is deleted only on failure.
            try {
              if (isSlaveIp) {
                AppSerToDBSerSsh.executeUploadScript(ipCred, clusterIp, fileName, seqGenTableName, zdbColList, "REPLACE", "IMPORT", true, MonitorSlowQueries.WRITE_MAXTIME, I18NAPI.g(request, "zrpt.javaerr.import.importconst.timeexceed"));
                logger.log(Level.SEVERE, "loading the data from slave to master table finished Object ID {0}", objID);
              } else {
                updateOriginalTableInUpdateAdd(seqGenTableName, fileName, "REPLACE", zdbColList, adapter);
                logger.log(Level.SEVERE, "loading the data master table finished Object ID {0}", objID);
              }
            }
            catch (Throwable th) {
              if (isSlaveIp) {
                logger.log(Level.SEVERE, AppSerToDBSerSsh.deleteFile(fileName, ipCred.ipAddr, MonitorSlowQueries.WRITE_MAXTIME), th);
              }
              throw th;
            }
            finally {
              if (!isSlaveIp)
                QueryUpdaterUtil.delTempFileForQtOLDImpl(zuId, fileName, MonitorSlowQueries.WRITE_MAXTIME);
            }
            if ((invCols != null) && (invCols.size() > 0)) {
              String updateInvColsSql = ZDBDataAPI.updateSqlForInvCols(invCols, statFormulaMap, aggFormulaMap, seqGenTableName, dynamicFormulaMap, true);
              if (updateInvColsSql != null) {
                logger.log(Level.INFO, "Update formula columns in original table:: {0}", updateInvColsSql);

                // Original-table formula columns are updated only when the user property or
                // setting allows it, and never for CRM integration imports.
                if ((Boolean.parseBoolean(ZDBUserProps.getUserProp("UPDATE_FORMULACOLIN_UPDATEADD", request, Long.valueOf(zuId), ZDBGlobalSettings.get("zr.import.update.original.formula.inupdtaeadd", "true")))) && (!ic.isCRMInteg))
                {
                  SQLQueryAPI.executeUpdate(updateInvColsSql, null);
                  logger.log(Level.INFO, "Updating original table formula col finished");
                }
              }
            }
          }
        }
        logger.log(Level.SEVERE, "ending of the Update Add operation for the Object Id:{0}", objID);
      }

      if ((ZDBGeneralUtil.isPGBuild()) )
      {
        ZDBMetaDataAPI.updatePostgresSequenceLastValue(origTableDet, tableName, objID);
      }
      if (ic.doStageHistory) {
        StageHistoryContext context = new StageHistoryContext(objID, request, tempTableName, ic.integService);
        context.runStageHistory();
      }

      ir.tableName = request.getParameter("TABLENAME");

      ir.importType = importType;
      ir.operation = I18NAPI.getValForRequest(request, "zrpt.importutil.import_rpt.updated");
      ir.objId = objID;
      ir.dbId = dbId;
      ir.dbName = ((String)viewDet[20]);

      // Formula refresh and query-table invalidation run for old-implementation imports, or for
      // new-implementation batches that commit or add columns. canUpdateCurDateColumn must also be
      // set.
      if ( ( (!isNewImportImplmn) || (canCommit) || (isAnyNewColsFound) ) && (canUpdateCurDateColumn) ) {
        if (!isNewImportImplmn) {
          ArrayList<Object[]> currentDateInvCols = ZDBDataAPI.getCurrentDateInvCols(tableID, allDervColsList);
          if (currentDateInvCols.size() > 0) {
            String updateCtDateSql = ZDBDataAPI.updateSqlForInvCols(currentDateInvCols, statFormulaMap, aggFormulaMap, seqGenTableName, dynamicFormulaMap, false);
            if (updateCtDateSql != null) {
              int rowsProcessed = SQLQueryAPI.executeUpdate(updateCtDateSql, null);
              // The number of rows processed is stored as the score for this object id.
              RedisAPI.zadd(RedisConstants.GENERAL, "CURRENT_DATE_INVOLVED_OBJIDS", objID + "", rowsProcessed);
              logger.log(Level.SEVERE, "updating of currentdate involved formula columns finished for the Object ID:{0} Rows Processed :{1} ", new Object[] { objID, Integer.valueOf(rowsProcessed) });
              logger.log(Level.SEVERE, "updating of currentdate involved formula columns done in user ZUID :{0}", zuId);
              logger.log(Level.SEVERE, "updating of currentdate involved formula columns done. DBID : {0}", dbId);
              logger.log(Level.SEVERE, "updating of currentdate involved formula columns done. TIME : {0}",System.currentTimeMillis());
              String param = "IMPORT_CURDATEINVOLVED:$$:" + zuId + ":" + dbId +":"+objID+":"+rowsProcessed+":$$:";
              RequestLogUtil.addToAddtnlLogParams(request,param);
            }
          }
        }
        ZDBDataAPI.updateStatDerivedColumnValues(seqGenTableName, statFormulaMap);

        ZDBDataAPI.updateAggDerivedColumnValues(seqGenTableName, aggFormulaMap);
        if (ZDBUtil.IS_ONPREMISE_BUILD) {
          // getCreatetime is the same map object as otherFormulaMap, not a copy, so removeIf
          // strips every non-now() formula from otherFormulaMap itself. Nothing below reads
          // otherFormulaMap again; any later use would see only the now() entries.
          if( otherFormulaMap.containsValue("now()")) {
            LinkedHashMap<String, String> getCreatetime = otherFormulaMap;
            getCreatetime.entrySet().removeIf(entries -> !entries.getValue().equals("now()"));
            ZDBDataAPI.updateDerivedColumnValues(seqGenTableName, getCreatetime, ipCred);
          }
        }
        logger.log(Level.SEVERE, "updating of formula columns finished for the Object ID:{0}", objID);

        ZDBDataAPI.setQueryTableAsNeedsRefresh(null, objID, request, (Long)viewDet[6]);

        logger.log(Level.SEVERE, " passed through the method setQueryTableAsNeedsRefresh for the import of Object ID:{0}", objID);
      }

      is.throwExceptionIfItIsNotMyImport();
      logger.log(Level.INFO, "Time Taken for the whole operation :: " + (System.currentTimeMillis() - stTime));
      if ( ir != null )
      {
        Object[] newColInfo = new Object[2];
        newColInfo[0] = newColList;
        newColInfo[1] = zdbOrigTableName[0];
        ir.newColInfo = newColInfo;
      }
      if ( sudoFormulaMap.get(ZDBCustomFormula.SUDO_TABLMODIFIEDTIME) != null ) {
        ViewConfig vc = ZDBCacheAPI.getConfig(objID, request);
        ZDBCustomFormula.updateTableModifiedTimeColumn(sudoFormulaMap.get(ZDBCustomFormula.SUDO_TABLMODIFIEDTIME), vc);
      }
      return ir;
    } catch (SQLException e) {
      isErrorMessage = true;
      int errType = errorInWhatKindOfCol(e, uniqueCols);
      // The SQLState values are standard classes. 23502 is a not-null violation and is mapped only
      // on Postgres. 23505 is a unique violation and is mapped on every build. 22003 is a numeric
      // value out of range and is mapped only on Postgres. errType 1 points at the user
      // primary-key column; any other value is reported as the auto-number or generic case.
      if (ZDBGeneralUtil.isPGBuild() && "23502".equals(e.getSQLState())) {
        switch (errType) {
          case 1:
            throw new ZDBException(ZDBMetaDataErrorCodes.NOT_NULL_CONSTRAINT_VIOLATION_USER_PK_COLUMN, new Object[]{""}, e);
          case 2:
            throw new ZDBException(ZDBMetaDataErrorCodes.POSTGRES_NOT_NULL_CONSTRAINT_VIOLATION, new Object[]{""}, e);
          default:
            throw new ZDBException(ZDBMetaDataErrorCodes.POSTGRES_NOT_NULL_CONSTRAINT_VIOLATION, new Object[]{""}, e);
        }
      } else if ("23505".equals(e.getSQLState())) {
        switch (errType) {
          case 1:
            throw new ZDBException(ZDBMetaDataErrorCodes.DUPLICATE_ENTRY_FOR_USER_PK_COLUMN, new Object[]{""}, e);
          case 2:
            throw new ZDBException(ZDBMetaDataErrorCodes.DUPLICATE_ENTRY_FOR_AUTO_NUMBER_COLUMN, new Object[]{""}, e);
          default:
            throw new ZDBException(ZDBMetaDataErrorCodes.DUPLICATE_ENTRY_FOR_AUTO_NUMBER_COLUMN, new Object[]{""}, e);
        }
      } else if ( (ZDBGeneralUtil.isPGBuild()) && ("22003".equals(e.getSQLState()))) {
        throw new ZDBException(ZDBMetaDataErrorCodes.POSTGRES_BIGINT_OUT_OF_RANGE, new Object[]{""}, e);
      } else {
        throw e;
      }
    } catch (Exception ex) {
      isErrorMessage = true;
      logger.log(Level.SEVERE, "Stack Trace : ", ex);
      isNotMyImport = ImportState.isItZDBImportStateRelatedException(ex);
      canCommit = true;
      if (isBatchImportFramework) {
        if ((ir != null) && (!ir.isError) && (ir.swapCompleted) && (!ir.userResourceUpdated)) {
          logger.log(Level.INFO, "Import failed after swap completed so splecial handling for updating row count");
          ir.unknownExceptionInExistImport = ex;
          return ir;
        }
      }
      throw ex;
    } finally {
      // The slave temp table is always dropped; a failure here is only logged.
      if (isSlaveIp) {
        try {
          String dropTabSql = SQLQueryAPI.getSQLString("ZDBDropUserTable", new Object[][] { { "TABLE_NAME", tempTableName } });
          SQLQueryAPI.executeUpdateInNewTxn(dropTabSql, new RptSlaveAdapter(ipCred), ttTxnSqlLogBin);
        } catch (Exception ex) {
          logger.log(Level.SEVERE, "Stack Trace : ", ex);
        }
      }
      // The batch is not closed when the failure says this import state belongs to another import.
      // When no result exists, updatedRows falls back to the CSV row count and the column counts
      // fall back to 0.
      if (is != null) {
        if (!isNotMyImport) {
          long updatedRows = ir != null ? ir.newRowsCount : csvRowCount;

          long curBatchTotCols = ir != null ? ir.totCols : 0L;
          long curBatchSuccCols = ir != null ? ir.totCols - ir.skipColCnt : 0L;
          long curBatchTotSucAndWarnRows = ir != null ? ir.totalRowCnt : 0L;

          is.batchFinished(updatedRows, canCommit, curBatchTotCols, curBatchSuccCols, curBatchTotSucAndWarnRows);
          if (Boolean.parseBoolean(ZDBGlobalSettings.get("zr.enable.import.rowcount.logs", "false"))) {
            logger.log(Level.INFO, "ImportState at the end of each batch {0}:", is.toString());
            RequestLogUtil.addToAddtnlLogParams(request, is.toString());
          }
        }
        // In the new implementation, the temp tables are dropped only on a committing batch or
        // when new columns were found. Otherwise they are kept for the next batch of the same
        // import.
        if ((isNewImportImplmn) && ((canCommit) || (isAnyNewColsFound)))
        {
          if (ir != null) {
            ir.noOfRowsImpForNewTrunctAddImplmn = (int)is.totalRows;
            ir.noOfSucAndWarnRowsForNewTruncAddImplmn = (int)is.totalSuccAndWarnRows;
            ir.noOfcolsForNewTruncAddImplmn = (int)is.totalCols;
            ir.noOfSucColsForNewTruncAddImplmn = (int)is.succCols;
          }
          if (tempTableName != null) {
            DDLApi.executeDDLUpdate("drop table  IF EXISTS " + tempTableName, new RptSQLAdapter(objID).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
          }
          if (tempIntermediateTablePgsql != null) {
            DDLApi.executeDDLUpdate("drop table  IF EXISTS " + tempIntermediateTablePgsql, new RptSQLAdapter(objID).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
          }
        }
        else if (  (ZDBGeneralUtil.isPGBuild()) && ((canCommit) || (isAnyNewColsFound)))
        {
          if (tempTableName != null) {
            if ((isErrorMessage) && (!isNewImportImplmn))
              DDLApi.executeDDLUpdate("drop table  IF EXISTS " + tempTableName, new RptSQLAdapter(objID).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
            else {
              DDLApi.executeDDLUpdate("drop table  IF EXISTS " + tempTableName, new RptSQLAdapter(objID).txnOpt(TransactionOption.TXN_OPTIONAL));
            }
          }
        }
      }
      // On non-Postgres builds, new-implementation imports drop the _AUTOIGNORE companion table
      // whether or not it was created.
      if (((!ZDBGeneralUtil.isPGBuild()) && (isNewImportImplmn)) && (ZDBGlobalSettings.get("autonumber.error.check", "true").equals("true"))) {
        String drop = "DROP TABLE  IF EXISTS " + tempTableName + "_AUTOIGNORE";
        SQLQueryAPI.executeUpdate(drop, null);
      }

      // The import lock is always released, whatever the outcome. It receives the final canCommit
      // value.
      DBLocking.endDBLockingForImport(importType, alterQueries, isBatchImport, objID, canCommit, startDateTime);
    }
  }

    public static void autoNumColContain(Long objID, Long tableID, DBServerIpCred ipCred, ZDBRequest request, String file, NewTxnAndSqlLogBinDets ttTxnSqlLogBin, String autoColName, HashMap userColToZDBColMap, String tempTableName, Object[] uniqueCols) throws Exception{
        String auqry = null;
        String engineName = null;
        // The InnoDB engine clause and the _AUTOIGNORE suffix separate this scratch table from the
        // temp table.
        final String tableName = tempTableName + "_AUTOIGNORE";
        engineName = " ENGINE=InnoDB";
        ArrayList baseColInfo = ImportDataController.getDependentViewColInfo(objID, tableID, ipCred, request);
        // Element 1 of the PK details is used as the primary key column name.
        String pkColName=ZDBMetaDataUtil.getPKColDetails(tableID)[1].toString();
        auqry = "CREATE TABLE  " + tableName + "  (" + ImportDataController.getColStringForImport(baseColInfo, pkColName, uniqueCols[0]!=null ? (String)uniqueCols[0] : null, false) + " )" + engineName;
        SQLQueryAPI.executeUpdate(auqry, new com.zoho.reports.integ.RptSQLAdapter(objID).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
        // The file must be comma-separated, double-quote enclosed and CRLF-terminated. No header
        // line is skipped. The utf8mb4 clause is added only on non-PG builds.
        String qr = " LOAD DATA LOCAL INFILE '" + file + "' INTO TABLE  " + tableName + (ZDBGeneralUtil.isPGBuild() ? "" : " character set utf8mb4") + " FIELDS TERMINATED BY ','  ENCLOSED BY '\"'  LINES TERMINATED BY '\r\n' IGNORE 0 LINES ";
        Object[] updateRowCntAndWarnings = null;
        updateRowCntAndWarnings = SQLQueryAPI.executeUpdateInNewTxn(qr, null, ttTxnSqlLogBin, true);
        if(autoColName != null){
            // The user's auto-number column name is mapped to its table column before checking.
            uniqueColsDuplicateAndNullCheck((String)userColToZDBColMap.get(autoColName), tableName, true, null);
        }
        if(uniqueCols[0] != null){
            // The unique column is checked with isColUnique set, so failures use the user-PK error
            // codes.
            uniqueColsDuplicateAndNullCheck((String) uniqueCols[0], tableName, true, null, true);
        }
    }

    public static boolean uniqueColsDuplicateAndNullCheck(String colName, String tableName, boolean newTransactionNeed, final Adapter adapter) throws Exception {
        return uniqueColsDuplicateAndNullCheck(colName, tableName, newTransactionNeed, adapter, false);
    }

    public static boolean uniqueColsDuplicateAndNullCheck(String colName, String tableName, boolean newTransactionNeed, final Adapter adapter, boolean isColUnique) throws Exception{
        final String isCounts = SQLQueryAPI.getSQLString("isCountCheck", new Object[][]{{"COLNAME",colName}, {"TABLENAME",tableName}});
        final Object[] count = new Object[3];
        Object[] resArr = new Object[3];
        if(newTransactionNeed) {
            // The anonymous callback can only capture final variables, so it writes the query
            // result into the final count array rather than returning it.
            ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction()
                {
                    @Override
                    public boolean executeCode(Object callBack) throws Exception
                {
                    Object[] c = new Object[3];
                    c = SQLQueryAPI.getFirstResultAsArray(isCounts, adapter);
                    count[0] = c[0];
                    count[1] = c[1];
                    count[2] = c[2];
                    return true;
                }
                }
            , count);
            resArr = count;
        }
        else {
            resArr = SQLQueryAPI.getFirstResultAsArray(isCounts, adapter);
        }
        // Element 0 above element 1 raises a not-null error. With isColUnique it is the user-PK
        // error whenever element 0 is nonzero. Otherwise it is raised only when element 1 is
        // nonzero.
        if((Long)resArr[0] > (Long)resArr[1]){
            if(isColUnique && ((Long)resArr[0])!=0){
                throw new ZDBException(ZDBMetaDataErrorCodes.NOT_NULL_CONSTRAINT_VIOLATION_USER_PK_COLUMN, new Object[]{""},null);
            }
            else if(((Long)resArr[1])!=0){
                throw new ZDBException(ZDBMetaDataErrorCodes.POSTGRES_NOT_NULL_CONSTRAINT_VIOLATION, new Object[]{""},null);
            }
        }
        else if((Long)resArr[0] > (Long)resArr[2]){
            if(((Long)resArr[1])!=0){
                if(isColUnique){
                    throw new ZDBException(ZDBMetaDataErrorCodes.DUPLICATE_ENTRY_FOR_USER_PK_COLUMN, new Object[]{""},null);
                }
                else{
                    throw new ZDBException(ZDBMetaDataErrorCodes.DUPLICATE_ENTRY_FOR_AUTO_NUMBER_COLUMN, new Object[]{""},null);
                }
            }
        }
        // The result depends only on element 1 being zero, once no exception has been thrown.
        if(((Long)resArr[1])==0){/* just checking for uniqueCols till here. returning true if there are no duplicates and not null violations */
            return true;
        }
        else{
            return false;
        }
    }

    public static void doIndexForOriginalTable(long tempTableCount, long tableCount, String[] matchCols, String[] colList, String tempTableName, ImportConfig ic, Adapter adapter, ZDBRequest request) throws Exception {
        ArrayList<Long> colIds = new ArrayList<Long>();
        String idxCols = "";  int colType;  int colSize;
        int indexKeyLength = 1024;
        HashMap<String, String> colsMap = AdminAction.getTableDescMap(tempTableName);

        for(int i=0; i<matchCols.length && i<3; i++){
            int colIndex = getIndex(colList, matchCols[i]);
            colType = -1; colSize = 0;
            if(colIndex != -1){
                     colType = ic.dataTypes.get(colIndex).intValue();
                     colSize = ic.colSize.get(colIndex);
            }
            // At most three match columns are considered, and they share a 1024 budget of column
            // sizes. A column is taken only if its size is strictly below what remains. With sizes
            // 500, 400 and 200, the remainder goes 524, then 124, and the third column is skipped.
            if(colType != -1 && colType != 10 && colType != 14 &&  (indexKeyLength - colSize) > 0 ){
                if(ZDBGeneralUtil.isPGBuild()){
                    idxCols = idxCols + (idxCols.equals("") ? "" : ",") + matchCols[i];
                }
                else{
                    // On MySQL, text columns need a prefix length to be indexed, so those get one.
                    idxCols = idxCols + (idxCols.equals("") ? "" : ",") + "`" + matchCols[i] + (colsMap.containsKey(matchCols[i])&& colsMap.get(matchCols[i]).contains("text")? "`(" + AdminAction.getTextColumnIndexKeyLength() + ")": "`" );
                }
                // The column id is parsed from the match column name after its first two
                // characters.
                colIds.add(new Long(matchCols[i].substring(2)));
                indexKeyLength = indexKeyLength - colSize;
            }
        }

        // Nothing qualified, or every qualifying column had size 0, so no index is made.
        if(indexKeyLength == 1024){ return;}

        // The setting holds comma-separated ZUIDs, or "*" for everyone. Indexing is skipped only
        // for a listed ZUID or for "*".
        String disableindexforZUIDs = ZDBGlobalSettings.get("zr.disable.lookup.create.index");
        Boolean disableindex = false;
        if(disableindexforZUIDs != null && !disableindexforZUIDs.isEmpty()){
            disableindex = true;
            Long zuid = ZDBSecurityAPI.getZUID();
            String[] indexzuids = disableindexforZUIDs.split(",");
            if(!Arrays.asList(indexzuids).contains(zuid.toString()) && !disableindexforZUIDs.equals("*")){
                disableindex = false;
            }
        }

        if(disableindex){return;}

        // An existing index over the same column ids, or an index on the single column in metadata
        // or the table, means nothing is created.
        if(colIds.size()>1){
            String sql = SQLQueryAPI.getSQLString("ZDBGetIndexNameByColIds", new Object[][]{{"COLIDS",colIds.toArray()}, {"COUNT",colIds.size()}});
            ArrayList idxDetails = SQLQueryAPI.getAsListOfArray(sql, null);
            if(!idxDetails.isEmpty()){
                return;
            }
        }
        else{
            if(ZDBMetaDataUtil.idxPresentInMetaOrTbl(tempTableName, matchCols[0].toString())){
                return;
            }
        }


        WritableDataObject dao = new WritableDataObject();
        // The table id is parsed from the temp table name after its first two characters. The
        // index name comes from the metadata row built here.
        Row constRow = ZDBMetaDataUtil.createIndexDetails(dao, new Long(tempTableName.substring(2)),colIds, colIds.size());
        String idxName = (String) constRow.get(2);

        String queryIdx = SQLQueryAPI.getSQLString("ZDBCreateIndex", new Object[][]{{"IDXNAME", idxName},{"ZTABNAME",tempTableName},{"ZCOLNAME",idxCols}}, true);
        // The DDL runs in its own transaction before the metadata is saved, so a failed CREATE
        // INDEX leaves no index metadata behind.
        DDLApi.executeDDLUpdateInNewTxn(queryIdx, adapter, new NewTxnAndSqlLogBinDets(false));

        DataAccess.add(dao);
        DataAccess.update(dao);
    }

    public static void doIndexForTempTable(long tempTableCount, long tableCount, String[] matchCols, String[] colList, String tempTableName, ImportConfig ic, Adapter adapter, ZDBRequest request, NewTxnAndSqlLogBinDets ttTxnSqlLogBin) throws Exception {
        // Indexes the temp table only when it is over a tenth of the table's size and the product
        // of the two counts exceeds 200000. For example, 1000 against 5000 qualifies (10000 >
        // 5000, 5000000 > 200000), while 100 against 5000 does not.
        if(tempTableCount*10 > tableCount  && tempTableCount*tableCount >  200000 ){
            String idxCols = "";  int colType;  int colSize;
            HashMap<String, String> colsMap = AdminAction.getTableDescMap(tempTableName);
            int indexKeyLength = 1024;

            for(int i=0; i<matchCols.length && i<3; i++){
                int colIndex = getIndex(colList, matchCols[i]);
                colType = -1; colSize = 0;
                if(colIndex != -1){
                         colType = ic.dataTypes.get(colIndex).intValue();
                         colSize = ic.colSize.get(colIndex);
                }
                if(colType != -1 && colType != 10 && colType != 14 && (indexKeyLength - colSize )> 0 ){
                    if(ZDBGeneralUtil.isPGBuild()){
                        idxCols = idxCols + (idxCols.equals("") ? "" : ",") + matchCols[i];
                    }
                    else{
                        idxCols = idxCols + (idxCols.equals("") ? "" : ",") + "`" + matchCols[i] +  (colsMap.containsKey(matchCols[i])&& colsMap.get(matchCols[i]).contains("text")? "`(" + AdminAction.getTextColumnIndexKeyLength() + ")": "`" );
                    }
                    indexKeyLength = indexKeyLength - colSize;
                }
            }

            if(indexKeyLength == 1024){ return;}

            // The name is fixed per temp table and is not checked for an existing index first.
            String idxName = "IDX_"+tempTableName;
            String queryIdx = SQLQueryAPI.getSQLString("ZDBCreateIndex", new Object[][]{{"IDXNAME", idxName}, {"ZTABNAME",tempTableName},{"ZCOLNAME",idxCols}}, true);
            DDLApi.executeDDLUpdateInNewTxn(queryIdx, adapter, ttTxnSqlLogBin);
        }
    }

    /**
     * Returns the first exact match, or -1 when the column is absent.
     */
    public static int getIndex(String[] colList, String col){
        for(int i=0; i<colList.length; i++){
            if(colList[i].equals(col)){return i;}
        }
        return -1;
    }

     static void validateIfOperationAllowedCheck(Long objID,ZDBRequest request,String importType) throws Exception{
        // Type names match case-insensitively. Any other import type passes without a permission
        // check.
        if ("APPEND".equalsIgnoreCase(importType)) {
            ZDBSecurityAPI.validateIfOperationAllowed(objID,request,"CANAPPENDIMPORT", " "+I18NAPI.getValForRequest(request, "zrpt.importutil.throw_exception.addatend"));
        } else if ("TRUNCATEADD".equalsIgnoreCase(importType)){
            ZDBSecurityAPI.validateIfOperationAllowed(objID,request,"CANTRUNCATEIMPORT", " "+I18NAPI.getValForRequest(request, "zrpt.importutil.throw_exception.delexistandadd"));
        } else if("UPDATEADD".equalsIgnoreCase(importType) || "UPDATE".equalsIgnoreCase(importType)){
            ZDBSecurityAPI.validateIfOperationAllowed(objID,request, "CANUPDATEIMPORT", " "+I18NAPI.getValForRequest(request, "zrpt.importutil.throw_exception.addandreplacealreadyexist"));
        }
        else if("DELETEUPDATEADD".equalsIgnoreCase(importType)) {
            ZDBSecurityAPI.validateIfOperationAllowed(objID,request, "CANDELUPDATEADDIMPORT", " "+I18NAPI.getValForRequest(request, "zrpt.importutil.throw_exception.deleteupdateaddalreadyexist"));
        }
    }

     static void isNewRowAllowedCheck(ZDBRequest request, Long dbId, Long zuId, String importType, long csvRowCount,long tableRowCountOld,boolean isNewImpImplmn, ImportState is, boolean canCommit) throws Exception {
        long newRowCount = csvRowCount;
        // For TRUNCATEADD and DELETEUPDATEADD the existing rows are replaced, so only the net
        // change is checked. For example, 500 CSV rows over 300 existing rows gives 200. A
        // committing new-style import with state also adds is.totalRows.
        newRowCount = ("TRUNCATEADD".equalsIgnoreCase(importType) || "DELETEUPDATEADD".equalsIgnoreCase(importType)) ? ((canCommit && isNewImpImplmn && is!= null)? newRowCount + is.totalRows - tableRowCountOld:newRowCount - tableRowCountOld) : newRowCount;
        // uncommitted truncate/delete imports and update imports are not checked against the row limit here
        if ((!(importType.equals("TRUNCATEADD") || importType.equals("DELETEUPDATEADD")) || canCommit || !isNewImpImplmn)
                && !importType.equals("UPDATEADD") && !importType.equals("UPDATE")) {
            ZDBPaymentAPI.isNewRowAllowed(zuId, newRowCount, true, dbId, request);
            // The per-database row limit applies only when the feature is on, the database is
            // migrated and the limit is enabled for it.
            if(ZRDBUserUtil.isDBResourceLimitFeatureEnabled() && ZRDBUserUtil.isDbResourceMigrated(request, dbId) && ZRDBUserUtil.isDBResourceLimitEnableForDb(request, dbId)){//checking for RowCount limit
                 ZRDBUserUtil.checkAndThrowIfDBRowCountExceed(newRowCount, true, dbId, request);
            }
        }
    }

    static void updateLookupColData(ArrayList colInfo,int colInfoSize, String tempTableName, boolean isSlaveIp, DBServerIpCred ipCred, ImportState is, ZDBRequest request, NewTxnAndSqlLogBinDets ttTxnSqlLogBin) throws Exception {
        for(int i=0;i<colInfoSize;i++){
                Object[] curCol = ((Object[])colInfo.get(i));
                // Element 9 being set marks a lookup column. Elements 8 and 7 give the referenced
                // table and its PK column, and element 1 gives the temp table column.
                if(curCol[9]!= null){
                	// Import ownership is rechecked before every lookup update, not just once.
                	is.throwExceptionIfItIsNotMyImport();
                    String refColName = curCol[9].toString();
                    String refTable = curCol[8].toString();
                    String refPKColName = curCol[7].toString();
                    String tempTableCol = curCol[1].toString();
                    String sql = SQLQueryAPI.getSQLString("ZDBExistImportUpdateQuery",new Object[][]{{"TEMPTABLENAME",tempTableName},{"REFTABLENAME",refTable},{"TEMPTABLECOL",tempTableCol},{"REFCOLNAME",refColName},{"REFPKCOLNAME",refPKColName}});
                    logger.log(Level.INFO, "Updating lookup column SQL Query  :: {0} ",sql);
                    long st = System.currentTimeMillis();

                    Adapter adap = null;
                    if(isSlaveIp){
                        adap = new RptSlaveAdapter(ipCred,true,I18NAPI.g(request, "zrpt.javaerr.import.importconst.timeexceed"),MonitorSlowQueries.WRITE_MAXTIME,"IMPORT_UpdateLookupColumn");
                    }
                    else{
                        adap = new RptSQLAdapter(null,true,I18NAPI.g(request, "zrpt.javaerr.import.importconst.timeexceed"),MonitorSlowQueries.WRITE_MAXTIME,"IMPORT_UpdateLookupColumn");
                    }
                    // Without a transaction/binlog holder the update joins the current
                    // transaction.
                    if(ttTxnSqlLogBin == null){
                        SQLQueryAPI.executeUpdate(sql,adap);
                    }else{
                        SQLQueryAPI.executeUpdateInNewTxn(sql,adap, ttTxnSqlLogBin);
                    }
                    logger.log(Level.INFO, "TimeTaken for Updating lookup col {0} ",(float)(System.currentTimeMillis()-st)/1000);
                }
            }
    }

    private static void fillClientColsList(ArrayList<String> clientDispCols,ArrayList colInfo,ArrayList<String> clientCols, boolean isNewImportImplmn,DataObject origTableDet,ArrayList formulaColList,ArrayList dynamicFormulaColList, StringBuilder columnNamesForSelect, Boolean fullNull, String autoColName) throws Exception{
        for(int i=0;i<clientDispCols.size();i++){
            String dispName = clientDispCols.get(i);
            Object[] curCol = ZDBImportUtil.getColInfo(colInfo,dispName);
            String dbColName = null;
            if(curCol!=null){
               dbColName = curCol[1].toString();
               // Type codes 1 and 2 are selected as varchar of the size in element 25.
               if ((((Long)curCol[17])==1L) || (((Long)curCol[17])==2L)) {
                   columnNamesForSelect.append(" ,cast("+dbColName+" as varchar("+curCol[25]+"))");
               }
               else {
            	   // On PG with autonumber.error.check on (the default), a fully null auto-number
            	   // column is left out of the select. It is still added to clientCols, so the two
            	   // lists can differ.
            	   if (!(fullNull && dispName.equals(autoColName) && ZDBGeneralUtil.isPGBuild() && ZDBGlobalSettings.get("autonumber.error.check", "true").equals("true"))) { // not including fullnull auto column in columnNamesForSelect
                        // Each select entry, including the first, is prefixed with a comma.
                        columnNamesForSelect.append(","+dbColName);
                    }
                }
            }
            else if(isNewImportImplmn) {
                // Columns missing from colInfo are resolved from the original table only for the
                // new import path. Otherwise they stay unresolved and the method throws.
                dbColName = ZDBImportUtil.getDBColumnName(origTableDet,dispName);
                if(ZDBGeneralUtil.isPGBuild() && (ZDBImportUtil.getDBDataType(origTableDet,dispName).equals("CHAR") || ZDBImportUtil.getDBDataType(origTableDet,dispName).equals("VARCHAR") || ZDBImportUtil.getDBDataType(origTableDet,dispName).equals("CITEXT") || ZDBImportUtil.getDBDataType(origTableDet,dispName).equals("TEXT") )){
                    columnNamesForSelect.append(" ,cast("+dbColName+" as varchar("+ZDBImportUtil.getDBMaxSize(origTableDet,dispName)+"))");
                }
                else {
                	if (!(fullNull && dispName.equals(autoColName) && ZDBGeneralUtil.isPGBuild() && ZDBGlobalSettings.get("autonumber.error.check", "true").equals("true"))) {
                		columnNamesForSelect.append(","+dbColName);
                    }
                }
            }
            if(dbColName==null){
                throw new ZDBException(UNEXPECTED_ERROR,null,null,"Display name: "+dispName+" DO: "+origTableDet);
            }
            clientCols.add(dbColName);
        }
        // Formula columns are appended, except off on-premise builds skip none. Those already
        // listed or dynamic are not repeated.
        if(!ZDBUtil.IS_ONPREMISE_BUILD) {
            for ( int i = 0; i < formulaColList.size(); i++ ) {
                if ( !( clientCols.contains( formulaColList.get( i ).toString() )) && !( dynamicFormulaColList.contains(formulaColList.get( i ).toString()) ) ) {
                    clientCols.add( formulaColList.get( i ).toString() );
                }
            }
        }
    }

    static Long getRequiredObjIdFromRequest(ZDBRequest request) {
        // A request attribute takes precedence over the OBJID parameter.
        Long objID = (Long) request.getAttribute("OBJID");
        if(objID==null) {
            objID = request.getRequiredLongParam("OBJID");
        }
        return objID;
    }

	/**
	 * Builds the import-state array from request attributes: [0] import id string, defaulting to
	 * "start"; [1] can-override, default false; [2] can-commit, default true; [3] is-batch-import,
	 * default false. Attribute values are stored as they are, without conversion to boolean.
	 */
	static Object[] getImportStateAttr(ZDBRequest request)
	{
		Object[] impIdStr_Cor_Cc_isBatchImp = new Object[4];
		impIdStr_Cor_Cc_isBatchImp[0] = request.getAttribute("ZOHO_IMPIDSTR");
		if(impIdStr_Cor_Cc_isBatchImp[0] == null)
		{
			impIdStr_Cor_Cc_isBatchImp[0] = "start";
		}
		impIdStr_Cor_Cc_isBatchImp[1] = request.getAttribute("ZOHO_CANOVERRIDE")==null?false:request.getAttribute("ZOHO_CANOVERRIDE");
		impIdStr_Cor_Cc_isBatchImp[2] = request.getAttribute("ZOHO_CANCOMMIT")==null?true:request.getAttribute("ZOHO_CANCOMMIT");
		impIdStr_Cor_Cc_isBatchImp[3] = request.getAttribute("ZOHO_ISBATCHIMPORT")==null?false:request.getAttribute("ZOHO_ISBATCHIMPORT");
		return impIdStr_Cor_Cc_isBatchImp;
	}

	/**
	 * Same layout and defaults as getImportStateAttr, but read from request parameters and unboxed
	 * to primitive booleans.
	 */
	static Object[] getImportStateParams(ZDBRequest request)
	{
		Object[] impIdStr_Cor_Cc_isBatchImp = new Object[4];
		impIdStr_Cor_Cc_isBatchImp[0] = request.getParameter("ZOHO_IMPIDSTR");
		if(impIdStr_Cor_Cc_isBatchImp[0] == null)
		{
			impIdStr_Cor_Cc_isBatchImp[0] = "start";
		}
		impIdStr_Cor_Cc_isBatchImp[1] = request.getOptionalBooleanParam("ZOHO_CANOVERRIDE")==null?false:request.getOptionalBooleanParam("ZOHO_CANOVERRIDE").booleanValue();
		impIdStr_Cor_Cc_isBatchImp[2] = request.getOptionalBooleanParam("ZOHO_CANCOMMIT")==null?true:request.getOptionalBooleanParam("ZOHO_CANCOMMIT").booleanValue();
		impIdStr_Cor_Cc_isBatchImp[3] = request.getOptionalBooleanParam("ZOHO_ISBATCHIMPORT")==null?false:request.getOptionalBooleanParam("ZOHO_ISBATCHIMPORT").booleanValue();
		return impIdStr_Cor_Cc_isBatchImp;
	}

	/**
	 * The id "start" begins a new import tagged with the requesting user's name. Any other id
	 * continues the existing import with that id, and canOverRide is ignored.
	 */
	static ImportState startImpOrBatchImp(ZDBRequest request,String impIdStr, Long objID, boolean canOverRide) throws Exception
	{
		if(impIdStr.equals("start"))
		{
			String userTag = getFullNameTag(request);
			return ImportState.startImport(objID,impIdStr,canOverRide,userTag);
		}
		else
		{
			return ImportState.nextImport(objID,impIdStr);	
		}
	}

	/**
	 * The request attribute takes precedence over the parameter. When neither is set the import
	 * type is "APPEND".
	 */
	public static String getImportTypeFromReq(ZDBRequest request)
	{
		String importType = (String) request.getAttribute("ZDBEXIMPORTTYPE");
		if (importType == null)
		{
			importType = request.getParameter("ZDBEXIMPORTTYPE");
		}
		if (importType == null)
		{
			importType = "APPEND";
		}
		return importType;
	}

	/**
	 * The attribute takes precedence over the parameter. Returns null when neither is set.
	 */
	static String getFileTypeFromReq(ZDBRequest request)
	{
		String fileType = (String) request.getAttribute("FILETYPE");
		if (fileType == null)
		{
			fileType = request.getParameter("FILETYPE");
		}
		return fileType;
	}

	/**
	 * Each column is dropped in its own new transaction, and the drop is repeated on the columnar
	 * store. A failure is only logged: the remaining columns are not dropped and nothing is thrown
	 * to the caller.
	 */
	public static void dropTheColumnsOnError(final Long objID, ArrayList<String> newColList, final String tableName )
	{
		try
		{
			if(newColList.size()>0)
			{
        logger.log(Level.INFO," Need to drop the newly added columns :: {0} from the table {1}"
                                                        ,new Object[] {newColList.toString(),tableName});                    
				for(String col:newColList)
				{
					final String dropColQuery = SQLQueryAPI.getSQLString("DropColQuery", new Object[][] { { "TABLENAME", tableName }, { "COLUMN", col } });
					ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction(){
						@Override
						public boolean executeCode(Object callBackData) throws Exception {
							SQLQueryAPI.executeUpdate(dropColQuery, new RptSQLAdapter(objID).txnOpt(TransactionOption.EXISTING_OR_CREATE_TXN));
							CstoreONPremiseIntegUtil.updateCstoreData(dropColQuery, tableName,  new RptSQLAdapter(objID).txnOpt(TransactionOption.EXISTING_OR_CREATE_TXN));
							return true;
						}}, null);
					
				}
        logger.log(Level.INFO," Newly added columns dropped successfully");
			}
		}
		catch(Exception exc)
		{
      logger.log(Level.SEVERE, "Stack Trace : " , exc);
		}
	}

	/**
	 * Builds the select list that merges the existing table with the temp table. Example: columns
	 * [__ZDBID, A] with A common gives "IFNULL(e.__ZDBID,t.__ZDBID) __ZDBID,t.A". allColList must
	 * not be empty, because substring(1) on an empty string throws.
	 */
	private static String getSelColStr(String tempTabAlias,String existTabAlias,ArrayList newColList,List commonColList,String[] allColList,ArrayList formulaColList,ArrayList dynamicFormulaList,ArrayList createdDateInvCols) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		int size = allColList.length;
		for(int i=0;i<size;i++)
		{
			String colName = allColList[i];
			sb.append(",");
			if(colName.equalsIgnoreCase("__ZDBID"))
			{
				// Keeps the existing row's id and falls back to the temp row's id only when the
				// existing one is null.
				sb.append("IFNULL("+existTabAlias+".__ZDBID,"+tempTabAlias+".__ZDBID) __ZDBID");
			}
			else if(createdDateInvCols.contains(colName))
			{
				// Columns involved in a created-date formula keep their existing value when it is
				// not null.
				sb.append("IFNULL("+existTabAlias+"."+ colName +","+tempTabAlias+"."+ colName +") "+ colName);
			}
			else if(!newColList.contains(colName) && !commonColList.contains(colName) && (!formulaColList.contains(colName)||dynamicFormulaList.contains(colName)))
			{
				sb.append(existTabAlias+"."+colName);
			}
			else
			{
				sb.append(tempTabAlias+"."+colName);
			}
		}
		return sb.toString().substring(1);
	}

	/**
	 * Example: objID 5, columns {A,B}, header [A, B] gives
	 * "OBJID=5;ExistingColumnName=A,B;ImportCsvHeader=[A, B]". A null argument leaves its section
	 * empty after the label.
	 */
	private static String generateAddParams(long objID,String [] existCols,List csvHeader)
	{
		StringBuffer params=new StringBuffer();
		params.append("OBJID=");
		params.append(objID);
		params.append(";ExistingColumnName=");
		if(existCols!=null)
		{
			for(int i=0,size=existCols.length;i<size;i++)
			{
				if(i>0)
				{
					params.append(",");
				}
				params.append(existCols[i].toString());
			}
		}
		params.append(";ImportCsvHeader=");
		if(csvHeader != null)
		{
			params.append(csvHeader.toString());
		}
		return params.toString();
	}

	/**
	 * Imports the given data into a new table.
	 * @param request
	 * @param ic
	 * @param dbId - Database ID; a new database is created when null
	 * @param enterData - Column header and data as String
	 * @param enterDataBool
	 * @return
	 * @throws Exception
	 */
	public static ImportResult importCSVFile(ZDBRequest request, ImportConfig ic, Object dbId, StringBuilder enterData, boolean enterDataBool) throws Exception 
	{
		DataObject tableDetails = new WritableDataObject();
		boolean createdDB = false; //To check database created while importing data
		Object folderId = null;
		// With no database id, the plan is checked before a database and its default folder are
		// created for this import.
		if(dbId == null)
		{
			ZDBPaymentAPI.isNewDBAllowed(ZDBSecurityAPI.getZUID(), true, request);
			//Create database using the DBName field
			dbId = createDB(request, tableDetails, null);
			folderId = createDefaultFolder(request,dbId,tableDetails);
			createdDB = true;
		}
		else
		{
			//If dbId is available we need to add the report in the requested folder
			request.setAttribute("DBID", dbId);
			folderId = request.getLongParam("FOLDERID", null);
		}
		String tableName = request.getOptionalParameter("TABLENAME", 100);// may be null
		boolean integration = request.getBooleanParam("ZOHO_INTEGRATION", false);
		if(tableName == null)
		{
			tableName = (String) request.getAttribute("TABLENAME");
		}
		String tableDesc = null;
		// A description is read only when the table is added to an existing database.
		if(!createdDB)
			tableDesc = request.getOptionalParameter("DESCRIPTION", 250);
		ArrayList<Integer> invalidCols = new ArrayList<Integer>();
		int sampleViewStatus = ZDBAutoGenUtil.getSampleViewStatus(enterDataBool, request);
		createTableDetails(tableDetails, ic, tableName, dbId, invalidCols, tableDesc,  request, sampleViewStatus);
		if(integration)
		{
			// For integration requests, user-supplied column types override the detected types.
			changeUserSpecifiedDataType(request, ic);
			if(dbId != null && ZDBPaymentCache.isReqFromIntegService((Long) dbId, request))
			{
				ic.isIntegMode = true;
			}
		}
		if(request.getParam("ZOHO_IMPORT_TIMEZONE") != null)
		{
			ic.usrTZone = request.getParam("ZOHO_IMPORT_TIMEZONE");
		}
		ImportResult ir = importData(request, tableDetails, ic, enterData);
		Row r = tableDetails.getFirstRow("ZDBDBObject");
		ir.dbId = (Long) r.get(7);
		ir.objId = (Long) r.get(1);
		ir.tableName = tableName;
		ir.dbName = ZDBMetaDataUtil.getDatabaseNameForId(ir.dbId);
		ir.operation = I18NAPI.getValForRequest(request, "zrpt.importutil.import_rpt.created");
		ir.newDBCreated = (createdDB ? 1 : 0);
		ir.importType = "NewTableImport";
		if(!ir.isError)
		{
			// An existing database with no FOLDERID gets its view placed in the database's default
			// folder.
			if(folderId == null)
			{
				Object[] ob = ListDBObjectsController.getDefaultFolderInfo(ir.dbId);
				folderId = ob[0];
			}
			else if(folderId instanceof UniqueValueHolder)
			{
				Row fRow = tableDetails.getFirstRow("ZDBFolder");
				folderId = fRow.get(1);
			}
			addViewToFolder(request, folderId, ir.objId);
			// Dynamic formulas and columnar-store registration are added only for a database
			// created in this call, and only when the import succeeded.
			if(createdDB)
			{
				//dynamic formulas are added to the newly created workspace
				long zuId = ZDBSecurityAPI.getZUID();
				ZDBCustomFormula.addDynamicFormulaForVWDB(zuId, ir.dbId, request);
        ColDBAdminUtil.addDBToColStore(zuId,ir.dbId.longValue());
			}
		}
		return ir;
	}

	public static Object createDefaultFolder(ZDBRequest req, Object dbId, DataObject dao) throws Exception
	{
		Long zuId = req.getZUID();
		Row r = ZDBMetaDataUtil.createFolder(dbId, I18NAPI.getValForRequest(req, "zpt.data.explorer.tblRpt"), "", ZDBNavigation.DEFAULT_FOLDER_INDEX.intValue(), true, ZDBNavigation.PRIMARY_PARENT_FOLDER_ID, zuId);
		dao.addRow(r);
		// This value may be a placeholder until the row is persisted.
		return r.get(1);//Folder ID
	}

	public static void addViewToFolder(ZDBRequest req, Object folderId, Object viewId) throws Exception
	{
		ZDBNavigation.moveTo((Long)viewId, (Long) folderId, req);
	}

	/**
	 * Does nothing unless both ZOHO_COLUMNNAME and ZOHO_COLUMNTYPE are sent. The type array is
	 * indexed in step with the name array and must be at least as long.
	 */
	public static void changeUserSpecifiedDataType(ZDBRequest req,ImportConfig ic) 
	{
		ArrayList<String> colName = new ArrayList<String>();
		ArrayList<Long> colType = new ArrayList<Long>();
		ArrayList<Integer> geoRoles = new ArrayList<Integer>();
		String[] colNameArr = req.getParameterValues("ZOHO_COLUMNNAME");
		String[] colTypeArr = req.getParameterValues("ZOHO_COLUMNTYPE");
		String[] geoRoleArr = req.getParameterValues("ZOHO_GEOROLE");
		if(colNameArr == null || colTypeArr == null)
		{
			return;
		}
		for(int i=0; i<colNameArr.length; i++)
		{
			colName.add(colNameArr[i]);
			// DATE becomes DATE_AS_DATE only when both the global setting and the date-as-date
			// flag are enabled.
			String columnType = (colTypeArr[i].equals("DATE") && "true".equals(ZDBGlobalSettings.get("zdb.date.as.date.connector.copy.enable", "false")) && ZDBGeneralUtil.isDateAsDateEnabled()) ? "DATE_AS_DATE" : colTypeArr[i]; 
			Long subType = ZDBUserDefinedTypeAPI.getSubTypeIdForName(columnType);
			colType.add(subType);
			Integer geoRole = null;
			if(subType == GEO || subType == GEO_NUM)
			{
				if(geoRoleArr != null && geoRoleArr.length > i && geoRoleArr[i] != null)
				{
					geoRole = ZDBUserDefinedTypeAPI.GEOENAMEVSMAP.get(geoRoleArr[i]);
				}
				// A geo column without a recognised role fails the whole request.
				if(geoRole == null)
				{
					throw new ZDBException(ZDBMetaDataErrorCodes.REQUIRED_JSON_VALUE_NOT_FOUND, new Object[] {"GEOROLE"}, null);
				}
			}
			geoRoles.add(geoRole);
		}
		for(int i=0; i<ic.fieldNames.size(); i++)
		{
			String fieldName = ic.fieldNames.get(i);
			Long dataType = ic.dataTypes.get(i);
			int index = colName.indexOf(fieldName);
			// Fields whose data type is -2 keep their type. ic.geoDataTypes must be at least as
			// long as ic.fieldNames.
			if(index > -1 && dataType.longValue() != -2L)
			{
				ic.dataTypes.set(i, colType.get(index));
				ic.geoDataTypes.set(i, geoRoles.get(index));
			}
		}
		// The parsed lists replace the raw parameters as attributes and stay index-aligned with
		// each other.
		req.setAttribute("ZOHO_COLUMNNAME", colName);
		req.setAttribute("ZOHO_COLUMNTYPE", colType);
		req.setAttribute("ZOHO_GEOROLE", geoRoles);
	}

	private static String getBaseColumnListAsString(ArrayList baseColInfo, String autoColName, boolean fullNull)
	{
		StringBuilder baseCol = new StringBuilder();
		for (int i=0;i<baseColInfo.size();i++)
                    {
			Object[] colObj = (Object[]) baseColInfo.get(i);
			if (ZDBGlobalSettings.get("autonumber.error.check", "true").equals("true"))
			{
				// With the check enabled, the auto column is left out only when fullNull is set on
				// a PG build. It is matched by colObj[2], while colObj[1] is appended.
				if (!fullNull || !ZDBGeneralUtil.isPGBuild() || !colObj[2].toString().equals(autoColName))
				{
                    baseCol.append(colObj[1].toString()+",");
                }
            }
            else
            {
				baseCol.append(colObj[1].toString()+",");
            }
		}
		// The trailing comma is removed only when baseColInfo has more than one entry.
		if (baseColInfo.size()>1)
		{
                    baseCol.deleteCharAt(baseCol.length()-1);//removing the last ","
		}
		return baseCol.toString();
        }

	private static String getBaseColumnListAsString(ArrayList baseColInfo, ArrayList formulColList)
	{
		StringBuilder baseCol = new StringBuilder();
                for (int i=0;i<baseColInfo.size();i++)
                {
			Object[] colObj = (Object[]) baseColInfo.get(i);
				// Formula columns are excluded by matching their colObj[1] name.
				if(!formulColList.contains(colObj[1].toString()))
			{
					baseCol.append(colObj[1].toString()+",");
			}
                }
                if (baseColInfo.size()>1)
                {
					baseCol.deleteCharAt(baseCol.length()-1);//removing the last ","
		}
		return baseCol.toString();
        }

	/**
	 * Returns the formula-involved columns of the view whose entry at index 19 is null and that
	 * the client did not send. When names are duplicated, the last entry from getColsInvInFormula
	 * wins.
	 */
	private static ArrayList<Object[]> getInvColsNotInTempTable(Long objId,ArrayList<Object[]> viewCol,ArrayList<String> clientCols) throws Exception
	{
		ArrayList<Object[]> invCols = ZDBDataAPI.getColsInvInFormula(objId);
		HashMap<String,Object[]> invColsMap = new HashMap<String,Object[]>();
		ArrayList<Object[]> invColsToUpdate = new ArrayList<Object[]>();
		for(int k=0;k<invCols.size();k++)
		{
			Object[] invColDet = invCols.get(k);
			invColsMap.put((String)invColDet[1],invColDet);
		}
		for(int i=0;i<viewCol.size();i++)
		{
			Object[] colDet = viewCol.get(i);
			String colName = (String)colDet[1];
			if(colDet[19]==null && !clientCols.contains(colName) && invColsMap.containsKey(colName))
			{
				invColsToUpdate.add(invColsMap.get(colName));
			}
		}
		return invColsToUpdate;
	}

	public static Object createDB(ZDBRequest request, DataObject dao, String service) throws Exception
	{
		// The DBNAME parameter takes precedence over the attribute. The service defaults to
		// "zdbintegreports".
		ZDBMetaDataUtil.validateDBName(request.getParam("DBNAME") != null ? request.getParam("DBNAME") : (String)request.getAttribute("DBNAME"), ZDBSecurityAPI.getZUID());
		Object dbId = ZDBMetaDataUtil.addDatabaseDetails(dao, request.getParam("DBNAME") != null ? request.getParam("DBNAME") : (String)request.getAttribute("DBNAME"), request.getOptionalParameter("DESCRIPTION", 250), false, service != null ? service : "zdbintegreports", ZDBSecurityAPI.getZUID());
		// When activity logging is set up, the entry is marked as having created a new workspace.
		// AUDITRULEOBJ must be present alongside it.
		if(request.getAttribute("ACTIVITYLOGINFOOBJ") != null)
		{
			ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo) request.getAttribute("ACTIVITYLOGINFOOBJ");
			ZRAuditRule auditRule = (ZRAuditRule) request.getAttribute("AUDITRULEOBJ");
			activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "ISNEWWORKSPACE", true);
		}
		return dbId;
	}

	public void validateDateValues(ZDBRequestHttpImpl request, HttpServletResponse res, ImportConfig ic) throws Exception {
		ic.identifyTableSchema(false, null, request);
		String detailsAsXML = request.getRequiredParam("TABLECONFIG");
		Document doc = null;
		try
		{
			// Parse failures are rethrown with the raw XML attached.
			DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
			doc = docBuilder.parse( new InputSource( new StringReader( detailsAsXML ) ) );
		}
		catch(Exception e)
		{
			throw new ZDBException(ZDBImportErrorCodes.UNABLE_TO_PARSE_TABLE_CONFIG,null, e, detailsAsXML);
		}
		Element fields = (Element) doc.getElementsByTagName("Fields").item(0);
		Element types = (Element) doc.getElementsByTagName("FieldType").item(0);
		Element dateformats = (Element) doc.getElementsByTagName("DateFormat").item(0);
		String colName = null;
		String[] dateFormat = new String[ic.fieldCnt];
		// Fields are named F0, F1 and so on. The loop stops at the first missing or empty name,
		// and dateFormat allows at most ic.fieldCnt fields.
		for(int j=0;( colName= fields.getAttribute("F"+j) ) != null && colName.length()>0;j++)
		{
			Long subType =Long.valueOf(types.getAttribute("F"+j));
			dateFormat[j] = dateformats.getAttribute("F_"+j);
			// The response is "true" as soon as one field whose type is not -2 passes validation,
			// and "false" otherwise.
			if(subType.longValue() != -2L)
			{
				if(ic.validateDateValues(j, dateFormat))
				{
					res.getWriter().write("true");
					return;
				}
			}
		}
		res.getWriter().write("false");
	}

	public void parseData(ZDBRequestHttpImpl request, StringBuilder resText, boolean isFirstTime, boolean isForNewTable) throws Exception {

        ImportConfig ic = new ImportConfig();
		JSONObject jsonResp = new JSONObject();

		ic.typeUpgradable = isForNewTable;
		
		ImportStatus.updateImportProgress(request, I18NAPI.g(request,"zrpt.importutil.importstatus.ParsingData"), false);

        String fileType = request.getParameter("FILETYPE");
        String location = request.getParameter("LOCATION");
        String isGDriveCSV = request.getAttribute("ISGDRIVECSV") != null ? request.getAttribute("ISGDRIVECSV").toString() : "false";
        String fileSubType = request.getParameter("ZDBFILESUBTYPE");
        String fileName = request.getParameter("FILENAME");
        String fileIndex = "";
        if(fileName != null) {
            fileIndex = ZipImportUtil.getExtension(fileName);
        }

        boolean isIntegXLSHTMFile = ZDBIntegrationUtil.isIntegFile(fileType) && ("HTML".equals(fileSubType) || "XLS".equals(fileSubType) || "XLSX".equals(fileSubType));

        // Spreadsheet, HTML and database sources always parse with a comma delimiter and a
        // double-quote qualifier. A Google Sheet gets this only when it is not a Drive CSV and was
        // not pasted in.
        if("HTML".equalsIgnoreCase(fileType) || "DATABASE".equalsIgnoreCase(fileType) || "CLOUDDATABASE".equalsIgnoreCase(location) || "XLS".equalsIgnoreCase(fileType) || "XLSX".equalsIgnoreCase(fileType) || ("GSHEET".equalsIgnoreCase(fileType) && isGDriveCSV.equals("false") &&  !"PASTEDATA".equals(location)) || isIntegXLSHTMFile)
			{
				ic.delimChar = ',';
				ic.quoteChar = '"';
				ic.updateField = "MULTI:DELIM,QUALIFY";
			}

        if("MSACCESS".equals(fileType)){
            ic.dateFormat = (String)request.getAttribute("DATEFORMAT");
        }
		if("rdata".equalsIgnoreCase(fileIndex))
		{
			String header = (String)request.getAttribute("header");
			// For an rdata file, any value other than "absent" in the header attribute means the
			// first row is a header.
			ic.headerPresent = !header.equals("absent");
		}
        // A first upload initialises from the uploaded file. Later calls re-read the CSV settings
        // the user changed.
        if(isFirstTime) {
            ic.initializeForFileUploaded(request);
        }
        else {
            ic.initializeForCSVConfigChange(request);
        }
		ic.identifyTableSchema(isFirstTime, null, request);
		ic.generateTable(jsonResp, isForNewTable, request, fileType);
		int colWidth = 150;

		Long objID = null;
		ArrayList colInfo = new ArrayList();
        if(!isForNewTable) 
		{
			// get column params
			objID = (Long) request.getAttribute("OBJID");
			// A request attribute takes precedence over the request parameter. The parameter is
			// required only when the attribute is missing.
			if (objID == null) {
				objID = request.getRequiredLongParam("OBJID");
			}
			colInfo = getColumnInfo(objID, request);
			ArrayList<Boolean> isFieldNullble = new ArrayList<Boolean>();
			// Nullability is matched by column name, using element 2 of each column row. A field
			// with no matching column counts as nullable. If several columns match, the last one
			// wins.
			for(int j=0;j<ic.fieldNames.size();j++)
			{
				boolean isNullable = true;
				for(int i=0;i<colInfo.size();i++)
				{
					if(((Object[]) colInfo.get(i))[2].equals(ic.fieldNames.get(j)))
					{
						isNullable = Boolean.parseBoolean(((Object[]) colInfo.get(i))[5].toString());
					}
				}
				isFieldNullble.add(isNullable);
			}
			ic.fieldnullable = isFieldNullble;
		}
		JSONArray colHead = new JSONArray();
		JSONArray colHeadArr = new JSONArray();
		JSONArray dateTypeRow = new JSONArray();
        for(int i = 0; i < ic.fieldNames.size(); i++) {
			// The field name fills the first three slots. Slot six is nullability, which is always
			// true for a new table. The last slot is the field's position, so rows stay aligned
			// with fieldNames.
			JSONArray colHeadInfo = new JSONArray("[\"" + EscapeUtil.escSplCharsAsJS(ic.fieldNames.get(i)) + "\",\"" + EscapeUtil.escSplCharsAsJS(ic.fieldNames.get(i)) + "\",\"" + EscapeUtil.escSplCharsAsJS(ic.fieldNames.get(i)) + "\"," + false + "," + false + "," + (isForNewTable?true:ic.fieldnullable.get(i)) + ",TEXT," + null + "," + null + "," + null + "," + colWidth + "," + i + "]");
			colHead.put(colHeadInfo);
			JSONObject colHead_new = new JSONObject();
			colHead_new.put("name",ic.fieldNames.get(i));
			colHead_new.put("datatype",ic.dataTypes.get(i));
			colHeadArr.put(colHead_new);
			dateTypeRow.put(ic.dateFormatArr.get(i));
		}
		jsonResp.put("colHead", colHead);
		jsonResp.put("columnHeaders", colHeadArr);
		jsonResp.put("dateFormat", dateTypeRow);
		jsonResp.put("csvConfig", ic.generateDefaultCSVConfigFunc(request));
		if(!isForNewTable) {
			StringBuilder colStr = new StringBuilder(255);
			colStr.append("");
			for(int i = 0; i < colInfo.size(); i++) {
				Object colData[] = (Object[]) colInfo.get(i);
				// Only columns whose element 19 is null are listed.
				if(colData[19] == null) {
					colStr.append("[");
					colStr.append("'"+colData[1]+"' ,");
					colStr.append("'" +EscapeUtil.escSplCharsAsJS(colData[2])+"', ");
					// Element 60 is used in place of 17 when it is set. Element 61 is used in
					// place of 6 unless it is "RELCOL".
					if(colData[60] != null) {
						colStr.append(colData[60]+",");
					}else {
						colStr.append(colData[17]+",");
					}
					if(colData[60] != null && !colData[61].equals("RELCOL")) {
						colStr.append("'" +colData[61]+"'," );
					}else {
						colStr.append("'" +colData[6]+"'," );
					}
					if(colData[63] != null) {
						colStr.append("'"+EscapeUtil.escSplCharsAsJS(colData[63])+"'" );
					}else {
						colStr.append("");
					}
					colStr.append("],");
				}
			}
			String cStr = "";
			// Drops the trailing comma. With no listed columns this yields an empty array.
			if(colStr.length() >=1 ) {
				 cStr = colStr.substring(0,(colStr.length()-1)).toString();
			}
			// generateTable must already have put "grid_param" into the response; otherwise
			// getJSONObject throws.
			jsonResp.getJSONObject("grid_param").put("originalColInfo", new JSONArray("["+cStr+"]"));
	}
		// Join detection runs only for new tables, only when the global setting is "true", and
		// never for DATABASE imports.
		if(isForNewTable && Boolean.parseBoolean(ZDBGlobalSettings.get("zr.enable.import.autojoin", "false")) && !fileType.equals("DATABASE")) {
			ArrayList colHeaderList = new ArrayList();
			ArrayList subTypeList = new ArrayList();
			String whereCond = "";
			for(int j=0;j<ic.fieldNames.size();j++) {
				colHeaderList.add(ic.fieldNames.get(j));
				// Two fields A and B give: cd.DISPLAY_NAME like 'A' OR cd.DISPLAY_NAME like 'B'.
				whereCond += (whereCond.length() > 0 ? " OR cd.DISPLAY_NAME like '"+EscapeUtil.escSplCharsAsSQL(ic.fieldNames.get(j))+"'" : "cd.DISPLAY_NAME like '"+EscapeUtil.escSplCharsAsSQL(ic.fieldNames.get(j))+"'" );
				subTypeList.add(Long.valueOf(ic.dataTypes.get(j).longValue()));
			}
		findNoOfJoins(colHeaderList,subTypeList,whereCond,request,jsonResp);

		}
        resText.append(jsonResp.toString());
    }

	//Identifies the Identified Join if any exist
	public void findNoOfJoins(ArrayList colHeaderList,ArrayList subTypeList,String whereCond,ZDBRequestHttpImpl request,JSONObject jsonResp) throws Exception {
			HashMap joinList = new HashMap();
            // A DBID of 0, or one that is absent, skips the lookup, and no IDENTIFIEDJOINS key is
            // added.
            Long dbId = request.getLongParam("DBID",0L);
            if(dbId != 0L) {
                String sql = SQLQueryAPI.getSQLString("ZDBGetColsListForLookup", new Object[][]{{"DBID",dbId}, {"DISPLAYNAMES",whereCond}});
                List result = SQLQueryAPI.getAsListOfArray(sql,null);
                JSONArray joins = new JSONArray();
                Long colCount=0L;
                HashMap tableList = new HashMap();
                for(int j=0;j<colHeaderList.size();j++) {
                	// Date, auto-number and relation columns are never join candidates, and they
                	// are not counted in colCount.
                	if(subTypeList.get(j) == ZDBUserDefinedTypeAPI.DATE || subTypeList.get(j) == DATE_AS_DATE || subTypeList.get(j) == AUTO_NUMBER || subTypeList.get(j) == ZDBUserDefinedTypeAPI.RELCOL || subTypeList.get(j) == REFCOL)
					{
						continue;
					}
                	colCount++;
                    for(int i=0;i<result.size();i++) {
                         Object row[] = (Object[])result.get(i);
						 // The display name match ignores case. joinList makes sure each header is
						 // considered at most once.
						 if(row[6].toString().equalsIgnoreCase(colHeaderList.get(j).toString()) && joinList.containsKey((String)colHeaderList.get(j)) == false){
						 	if (subTypeList.get(j).equals(row[7]) && !row[9].equals(6) && !subTypeList.get(j).equals(CURRENCY) && !subTypeList.get(j).equals(PERCENT))
							{
								// tableList holds at most one join per matched table, keyed by
								// element 0. A later column replaces it only when ishigher ranks
								// its subtype above the stored one.
								if(tableList.get((Long)row[0]) == null) {
                                    String s = row[0]+"."+row[3]+"."+row[5]+"."+row[1]+"."+row[4];
									JSONArray join = new JSONArray("[\"" + EscapeUtil.escSplCharsAsJS(colHeaderList.get(j).toString()) + "\",\"" + EscapeUtil.escSplCharsAsJS(s) + "\"]");
									joinList.put(colHeaderList.get(j).toString(),join);
                                    Object test[] = {(Long)row[7],join};
                                    tableList.put((Long)row[0],test);
								} else {
                                    Object allowedJoin[]=(Object[])tableList.get((Long)row[0]);
                                    if(ishigher((Long)row[7],(Long)allowedJoin[0])){
                                        String s = row[0]+"."+row[3]+"."+row[5]+"."+row[1]+"."+row[4];
            							JSONArray join = new JSONArray("[\"" + EscapeUtil.escSplCharsAsJS(colHeaderList.get(j).toString()) + "\",\"" + EscapeUtil.escSplCharsAsJS(s) + "\"]");
                                        tableList.put((Long)row[0],new Object[]{(Long)row[7],join});
                                        joinList.put(colHeaderList.get(j).toString(),join);
                                    }
                                }
                            }   

							
                         }
                   }
								
                }
               // Only the surviving join for each table is emitted. A header that was replaced
               // stays in joinList but is not output.
               Iterator it = tableList.keySet().iterator();
               while(it.hasNext()) {
                    Object arr[]=(Object[])tableList.get(it.next());
                    joins.put(arr[1]);
               }
            // When any eligible column exists, an empty array is still added as long as
            // getColListCombo returns a value.
            if(colCount > 0 && this.getColListCombo(dbId) != null ) {
				jsonResp.put("IDENTIFIEDJOINS", joins);
            }
		}
		
	}

		public static void createTableDetails(DataObject tableDetails, ImportConfig ic, String tableName, Object dbId, ArrayList<Integer> invalidCols, String tableDesc, ZDBRequest request, int sampleViewStatus) throws Exception 

	{
		Boolean isJSONimp = ImportConfig.isJSONFileType(request);
		Boolean isXMLimp = ImportConfig.isXMLFileType(request);
		Long curTime = System.currentTimeMillis();
        Long folderId = request.getOptionalLongParam("FOLDERID");
		
		// The owner email comes from the attribute when present. The owner ZUID is taken from the
		// attribute only during a batch update.
		Row tblRow = ZDBMetaDataUtil.addNewTableDetails(tableDetails, dbId, tableName, tableDesc, 0, curTime, request.getAttribute("ZDB_OWNER_EMAIL")!=null?(String)request.getAttribute("ZDB_OWNER_EMAIL"):request.getEmailId(), 0,folderId,sampleViewStatus,request.getAttribute("ZDB_OWNER_ZU_ID")!=null && request.getAttribute("BATCHUPDATE")!=null?(Long)request.getAttribute("ZDB_OWNER_ZU_ID"):ZDBSecurityAPI.getZUID(),request);
		Object viewId = tableDetails.getFirstValue("ZDBDBObject", 1);
		Object tblId = tblRow.get(1);
						
		int viewIndex = 0;
		ArrayList hiddenColsList = getHiddenColsList(request);
		
		for (int i=0; i<ic.fieldNames.size(); i++) {
			Long subType = ic.dataTypes.get(i);
			Integer geoRole = GEO.equals(subType) || GEO_NUM.equals(subType) ? ic.geoDataTypes.get(i) : null;
			
			// Subtype -2 marks a column that cannot be created. It is recorded in invalidCols and
			// skipped without using up a view index, so view positions stay 1, 2, 3 … with no
			// gaps.
			if(subType == -2L) {
				invalidCols.add(i);
				continue;
			}
			String colName = ic.fieldNames.get(i);
			if("__ZDBID".equals(colName)) {
				colName = colName + "1";
			}
			int thousandSep=ic.getSeparatorIndex(ZDBMetaDataConstants.THOUSAND_SEP_SYMBOL,ic.separators[0]);
			int decimalSep=ic.getSeparatorIndex(ZDBMetaDataConstants.DECIMAL_SEP_SYMBOL,ic.separators[1]);
			Row colDet = addColumnDetails(tableDetails, tblId, viewId, colName, subType, geoRole, viewIndex++ + 1, hiddenColsList, request,ic.getDateFormat(i),ic.getCRMConfig(i),thousandSep,decimalSep);
			// On-premise builds store the column id directly. Other builds wrap it in a
			// UniqueValueHolder.
			Object colId = ZDBUtil.IS_ONPREMISE_BUILD ? colDet.get("COLUMN_ID") : ((UniqueValueHolder)colDet.get("COLUMN_ID")).getValue();
			
			if(isJSONimp||isXMLimp){
				// allowedNodes is indexed like fieldNames, so each created column maps to its own
				// JSON or XML node.
				String jsonNodeString = ic.allowedNodes.get(i);
				
				Row jsonNodeColMap = JSONUtil.createJSONNodeColumnMap(colId, jsonNodeString);
				tableDetails.addRow(jsonNodeColMap);
			}
		}	
		// Runs once, after every column row has been added.
		ZDBMetaDataUtil.validateTable(tableDetails,true);
		
	}

	public static Row addColumnDetails(DataObject tableDetails, Object tblId, Object viewId, String colName, Long subType, Integer geoRole, int viewIndex, ArrayList hiddenColsList, ZDBRequest req, String dateFormat) throws Exception 
	{
		// Without CRM settings, both separator indexes default to 0.
		return addColumnDetails(tableDetails,tblId,viewId,colName,subType,geoRole,viewIndex,hiddenColsList, req,dateFormat,null,0,0);
	}

		public static Row addColumnDetails(DataObject tableDetails, Object tblId, Object viewId, String colName, Long subType, Integer geoRole, int viewIndex, ArrayList hiddenColsList, ZDBRequest req, String dateFromat,Object[] crmConfigArr,int thousandSep,int decimalSep) throws Exception {
		String dataType;
		// On builds other than PostgreSQL, a date-only subtype is stored as DATETIME.
		if(!ZDBGeneralUtil.isPGBuild() && subType.equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE)) {
			dataType = "DATETIME";
		}else {
			dataType = ZDBUserDefinedTypeAPI.getDataTypeForSubType(subType);
		}
		Row colDet = ZDBMetaDataUtil.createColumnDetails(tblId, colName, dataType, ZDBUserDefinedTypeAPI.getMaxSize(subType), subType);
		if(subType.equals(ZDBUserDefinedTypeAPI.AUTO_NUMBER)) {
			// Auto-number columns get false in slot 5. Every other subtype gets true.
			colDet.set(5,false);
		} else {
			colDet.set(5,true);
		}
		if(PersistenceInitializer.onSAS()&&(subType.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue())) {
			colDet.set(6, true);
		}
		tableDetails.addRow(colDet);
		
		Object colId = colDet.get("COLUMN_ID");
		boolean toBeListed = true;

		if(hiddenColsList.contains(colName))
		{
			toBeListed = false;
		}

		Row zdbCol = ZDBMetaDataUtil.createZDBColumn(viewId, colId, subType, geoRole,toBeListed,colName);
		tableDetails.addRow(zdbCol);
				
		Row zdbViewCol = ZDBMetaDataUtil.createZDBViewColumn(viewId, colId, viewIndex);
		ZDBMetaDataUtil.setNumericFormat(zdbViewCol,subType,thousandSep,decimalSep);
		// An explicit format takes precedence over the request's ZOHO_DATE_FORMAT. A CRM config
		// overrides both, even when its value is null.
		String dateFormatStr=dateFromat!=null?dateFromat:req.getParam("ZOHO_DATE_FORMAT");
		if(crmConfigArr!=null) {
			dateFormatStr=(String)crmConfigArr[1];
			Integer decimalPlace=(Integer)crmConfigArr[2];
			Boolean negaSign=(Boolean)crmConfigArr[3];
			Boolean isVisible = (Boolean)crmConfigArr[5];
			// Decimal places apply only to decimal and currency columns. The negative-sign flag
			// applies only to currency.
			if(decimalPlace !=null && (subType.equals(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER)||subType.equals(ZDBUserDefinedTypeAPI.CURRENCY))) {
				zdbViewCol.set(11,decimalPlace);
			}
			if(negaSign!=null && subType.equals(ZDBUserDefinedTypeAPI.CURRENCY)) {
				zdbViewCol.set(14,negaSign);
			}
			if(isVisible!=null) {
                zdbViewCol.set(5,isVisible);
            }
		}
		// A date format is stored only for the two date subtypes.
		if((subType.equals(ZDBUserDefinedTypeAPI.DATE)||subType.equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE))&&dateFormatStr!=null) {
			zdbViewCol.set(15,dateFormatStr);
		}
		//List default hidden columns as hidden in the table
		if(hiddenColsList.contains(colName)) //is default hidden Col
		{
			zdbViewCol.set(5, false);
		}
		tableDetails.addRow(zdbViewCol);
		return colDet;
	}

	private static ImportResult importData(ZDBRequest request, DataObject tableDetails, ImportConfig ic, StringBuilder enterData) throws Exception
	{		
		// Delegates with both boolean flags set to false.
		return importData(request, tableDetails, ic, false, enterData, false);
	}

	public static ImportResult importData(ZDBRequest request, DataObject tableDetails,ImportConfig ic, boolean passFieldNames, StringBuilder enterData, boolean isUpdate) throws Exception
	{	    	
		List<Row> colDetailsList = DataUtils.getRowsAsList("ColumnDetails", tableDetails); 
		validateColumnDetails(colDetailsList, request);
		
        String tableName = (String)tableDetails.getFirstValue("TableDetails",3);
        Long tableID =(Long) tableDetails.getFirstValue("TableDetails",1);

        ZRUserTableSeqIDGenerator gen = null;
        if(isUpdate)
        {
            gen = ZDBMetaDataUtil.getZRUserTableUniqueIDGenerator(tableID);
        }
        else
        {
            gen = ZDBMetaDataUtil.getZRUserTableUniqueIDGenerator(tableID , true);
        }

        ImportResult ir = ImportDataController.parseAndWriteCSV(request,ic, gen, enterData, null, !isUpdate, false);
        
        if(!isUpdate) {
        	// Records the batch number the generator reached during parsing. It is added only for
        	// new tables; updates keep the existing sequence row.
        	tableDetails.addRow(ZDBMetaDataUtil.createZRUserTableSeqIDGeneration(tableID, gen.batchNumber));
        }
        int rowCount=0;
        Long dbId = (Long) request.getAttribute("DBID");
    	Long zuId = (Long) request.getAttribute("ZDB_OWNER_ZU_ID");
    	// Falls back to the requester's ZUID when no owner is set on the request.
    	zuId = (zuId == null ? request.getZUID() : zuId);
        // Only successful and warning rows count toward the limits. For example, 90 successes plus
        // 10 warnings gives 100, with error rows ignored.
        Long noOfRowsCount = new Long(ir.successRowCnt+ir.warnRowCnt);
        boolean raiseException = ZDBPaymentAPI.isNewRowAllowed(zuId, noOfRowsCount ,false,dbId,request);
        
        allowedRowCountFails(zuId, raiseException, request);
        if(ZRDBUserUtil.isDBResourceLimitFeatureEnabled() && dbId != null &&  ZRDBUserUtil.isDbResourceMigrated(request,dbId) &&  ZRDBUserUtil.isDBResourceLimitEnableForDb(request, dbId))
    	{
        	ZRDBUserUtil.checkAndThrowIfDBRowCountExceed(noOfRowsCount ,true,dbId,request);
    	}
        if(ic.isIntegMode||ic.isCRMInteg)
        {
        	Criteria cr = new Criteria( new Column("ZDBColumn","SUBTYPE"),ZDBUserDefinedTypeAPI.PLAIN,0);
            Iterator zdbColInfo = tableDetails.getRows("ZDBColumn",cr);
            while(zdbColInfo.hasNext())
            {
            	Row colInfo  = (Row)zdbColInfo.next();
            	Object colIndex = colInfo.get(1);
            	Row critRow = new Row("ColumnDetails");
		        critRow.set(1, colIndex);
		        
		        
		        Row colDet = tableDetails.getRow("ColumnDetails",critRow);
		        // Sets the column size to 255 for PLAIN subtype columns. updateColDetails only
		        // raises a size, so later text can grow it but never shrink it.
		        colDet.set(10, Integer.valueOf(255)); 
		        	
            }
        }
        
        //get the sub-type of each column and set that info in ZDBColumn table and ColumnDetails
        if(!isUpdate)
        {
        	updateColDetails(tableDetails, ic, ir,request);
        }
        
        TableDefinition td = SchemaBrowserUtil.getTableDefinition(tableDetails, tableDetails.getRow("TableDetails"));
        
        // Returns before any DDL runs, so on an update with bad input the existing table stays
        // intact. Row limits and column metadata have already been processed by this point.
        if(ir.isError)
        {
        	// invalid data input - do not create the table
        	return ir;
        }
        if(!isUpdate) {
        	MetaDataUtil.validateTableDefinition(td);
        }
        if(isUpdate)
        {
			// An update drops the physical table here and rebuilds it at createTable below from
			// the refreshed tableDetails. Any failure after this point leaves the table missing
			// until the catch blocks finish cleanup.
			DDLApi.dropTable(tableName, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
        }
        Boolean autoNumber = false;
        Row colRow = null;
        for(int i = 0 ; i <ic.dataTypes.size() ; i++)
	   	 {
        	// A data type of 18 in any position switches the whole import to the staging-table
        	// path.
        	if(ic.dataTypes.get(i).longValue() == 18L)
        	{
        		autoNumber = true;
        	}
	   	 }
        String autoTableName = tableName+"_AUTOIGNORE";
        String createQuery = null;
        // The _AUTOIGNORE staging table is used only while the autonumber.error.check setting is
        // "true". Otherwise data loads straight into the real table.
        if(ZDBGlobalSettings.get("autonumber.error.check","true").equals("true")){
        if(autoNumber &&  !ZDBGeneralUtil.isPGBuild())
        {
        	createQuery = ignoreAutoNumber(tableDetails,autoTableName);
        }
        else if(ic.autoNumNullCheck &&  ZDBGeneralUtil.isPGBuild()){
        	createQuery =ignoreAutoNumber_pgsql(tableDetails,autoTableName,tableID);
        }
        	// This repeats the branch conditions above. It stops a PostgreSQL query built only
        	// because autoNumNullCheck is set from running when no column has data type 18.
        	if((autoNumber &&  !ZDBGeneralUtil.isPGBuild()) || (ic.autoNumNullCheck &&  ZDBGeneralUtil.isPGBuild() && autoNumber))
            {
        		SQLQueryAPI.executeUpdate(createQuery, new RptSQLAdapter(dbId).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
                if(!ic.emptyData)
                {
                  // rowCount comes from the staging load, because the later copy into the real
                  // table does not report a count.
                  rowCount = ZDBImportUtil.loadDataToDB(ir.parsedFile, autoTableName, 0, passFieldNames ? ic.fieldNames : null, false,false);
                }
            }
        }        
        	
        DDLSQLGenarator.createTable(null, tableDetails, null);
        
        if (!ic.emptyData)// not all fields are empty
		{
			try
			{
				/* getting the row of the auto number column */
				if(autoNumber)
				{
					Criteria cr = new Criteria( new Column("ZDBColumn","SUBTYPE"),Integer.valueOf(18),0);
		            Row autoNRowumberRow = tableDetails.getRow("ZDBColumn",cr);
		            cr = new Criteria( new Column("ZDBColumn","ID"),autoNRowumberRow.get("ID"),0);
		            colRow = tableDetails.getRow("ColumnDetails",cr);				
				}
				/* copying data from non-key valued table to key valued table*/
				if((autoNumber &&  !ZDBGeneralUtil.isPGBuild() && ZDBGlobalSettings.get("autonumber.error.check","true").equals("true")))
					{
						// Duplicate and null values in the auto number column are checked in the
						// staging table. This happens before copying into the keyed table, so the
						// copy cannot leave partial data.
						uniqueColsDuplicateAndNullCheck((String)(colRow.get("COLUMN_NAME")), autoTableName, false,null);
				    String copyQuery = "INSERT INTO " + tableName + " SELECT * FROM " + autoTableName;
				    SQLQueryAPI.executeUpdate(copyQuery, null);
					}else if (ic.autoNumNullCheck &&  ZDBGeneralUtil.isPGBuild() && autoNumber && ZDBGlobalSettings.get("autonumber.error.check","true").equals("true"))
					{
				    StringBuilder zdbColList = new StringBuilder();
				    String copyQuery;
				    Iterator rows1 = tableDetails.getRows("ColumnDetails");
					while (rows1.hasNext()) {
					    Row col = (Row) rows1.next();
						col.get(1);
					    String colName = (String) col.get(3);
					    // all columns except the auto number column, comma separated
					    if (zdbColList.length()>0&&!colName.equals(colRow.get("COLUMN_NAME")))
							zdbColList.append(", ");
					    if (!colName.equals(colRow.get("COLUMN_NAME")))
					    	zdbColList.append(colName);
					}
					copyQuery = "Insert into " + tableName + " (" + zdbColList + ") " + "select " + zdbColList + " from " + autoTableName;
					SQLQueryAPI.executeUpdate(copyQuery, null);
				}
				else
				{
					rowCount = ZDBImportUtil.loadDataToDB(ir.parsedFile, tableName,0,passFieldNames ? ic.fieldNames : null,false,false);
				}
				if(autoNumber)
				{
				  String drop = "DROP TABLE  IF EXISTS "+autoTableName;
				  SQLQueryAPI.executeUpdate(drop, null);
				
				}
				if(ZDBGeneralUtil.isPGBuild()){
				 // This runs after every non-empty load on PostgreSQL builds, with or without an
				 // auto number column.
				 ZDBMetaDataAPI.updatePostgresSequenceLastValue(tableDetails, tableName, dbId);
				
				}
			}
			catch(SQLException e)
			{
				// Both the staging and the target table are dropped so a failed import leaves
				// neither behind.
				if(((autoNumber &&  !ZDBGeneralUtil.isPGBuild()) || (ic.autoNumNullCheck &&  ZDBGeneralUtil.isPGBuild() && autoNumber)) && ZDBGlobalSettings.get("autonumber.error.check","true").equals("true"))
				{
					String drop = "DROP TABLE  IF EXISTS "+tableName+"_AUTOIGNORE";
					SQLQueryAPI.executeUpdate(drop, null);
					String dropTable = "DROP TABLE  IF EXISTS "+tableName;
					SQLQueryAPI.executeUpdate(dropTable, null);
				}
				else
				{
					DDLApi.dropTable(tableName, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
				}
				// 1062: MySQL duplicate entry, 23505: PostgreSQL unique violation, 23502: PostgreSQL not null violation
				if( (e.getErrorCode() == 1062)  || "23505".equals(e.getSQLState()))
				{
					throw new ZDBException(ZDBMetaDataErrorCodes.DUPLICATE_ENTRY_FOR_AUTO_NUMBER_COLUMN, new Object[] {""}, e); 
				}
				else if ("23502".equals(e.getSQLState()))
				{
					throw new ZDBException(ZDBMetaDataErrorCodes.POSTGRES_NOT_NULL_CONSTRAINT_VIOLATION, new Object[] {""}, e);
				}else {
				throw e;
				}
				
			}
			catch (Exception e) 
			{
				if(((autoNumber &&  !ZDBGeneralUtil.isPGBuild()) || (ic.autoNumNullCheck &&  ZDBGeneralUtil.isPGBuild() && autoNumber )) && ZDBGlobalSettings.get("autonumber.error.check","true").equals("true"))
				{
					String drop = "DROP TABLE  IF EXISTS "+tableName+"_AUTOIGNORE";
					SQLQueryAPI.executeUpdate(drop, null);
					String dropTable = "DROP TABLE  IF EXISTS "+tableName;
					SQLQueryAPI.executeUpdate(dropTable, null);
				}
				else
				{
					DDLApi.dropTable(tableName, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
				}
				// Only this generic branch also removes the columnar store table before
				// rethrowing.
				CstoreONPremiseIntegUtil.dropCstoreTable(tableName, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
				throw e;
			}
		}
        // Metadata is written only after the data load has succeeded, so failed loads never
        // persist table definitions.
        if(isUpdate) {
        	DataAccess.update(tableDetails);
        }
        else  {
			Long tdbId = (Long) tableDetails.getFirstValue("ZDBDBObject", "DBID");
			Long tObjId = (Long) tableDetails.getFirstValue("ZDBDBObject", "ID");
        	// Cache is marked modified before the new metadata is added.
        	ZDBCacheAPI.setDBConfigAndDDLModified(tdbId, request);
        	DataAccess.add(tableDetails);
        	ColDBAdminUtil.addDataIntoRedis(new Long[]{tObjId}, request, 0, System.currentTimeMillis());
        }
        ir.newRowsCount = rowCount;
        logRowsAffected(noOfRowsCount, rowCount, ir, request,"","");
        return ir;
	}

	/**
	 * Builds MySQL DDL such as "CREATE TABLE T_AUTOIGNORE (<columns>, <pk>)ENGINE=InnoDB". The
	 * primary key clause is added only when one exists.
	 */
	public static String ignoreAutoNumber(DataObject tableDetails, String autoTableName) throws Exception
	{
		StringBuilder  createQuery = new StringBuilder();
		createQuery.append("CREATE TABLE " + autoTableName + " (");
		createQuery.append(DDLSQLGenarator.getColumnStructForCreateQry(tableDetails, true));
		String primaryStr = DDLSQLGenarator.getPKConstraint(tableDetails);
		if(primaryStr!=null)
		{
			createQuery.append(", ");
			createQuery.append(primaryStr);
		}
		createQuery.append(")");
		createQuery.append("ENGINE=InnoDB");		
		return createQuery.toString();		
	}

	/**
	 * PostgreSQL variant of the staging DDL; no primary key or engine clause is appended here.
	 */
	public static String ignoreAutoNumber_pgsql(DataObject tableDetails, String autoTableName,Long tableId) throws Exception
	{
		StringBuilder  createQuery = new StringBuilder();
		createQuery.append("CREATE TABLE " + autoTableName + " (");
		createQuery.append(DDLSQLGenarator.getColumnStructForCreateQry_pgsql(tableDetails, true,tableId,false,true));
		createQuery.append(")");
		return createQuery.toString();		
	}

	private static void validateColumnDetails(List<Row> colDetailsList, ZDBRequest req) throws Exception 
	{
		// Allows one column beyond MAXFIELDCOUNT, and the error reports cnt - 1 fields. With
		// MAXFIELDCOUNT 100, 101 rows pass, and 102 rows are reported as 101 fields.
		int maxColCnt = ImportConfig.MAXFIELDCOUNT+1;
		int cnt = colDetailsList.size();
		ZDBDomainMap dm = req.getDomainMap();
		if(cnt > maxColCnt) 
		{
			int dispMaxColCnt = maxColCnt;
			// The per-user limit is looked up only when the default is exceeded.
			maxColCnt = ZDBImportUtil.getImportMaxColCountForUser(req, maxColCnt);
			// Shows the user's own limit when it differs; otherwise shows MAXFIELDCOUNT without
			// the extra column.
			dispMaxColCnt = (dispMaxColCnt != maxColCnt) ? maxColCnt : ImportConfig.MAXFIELDCOUNT;  // for those users having greater max column limit than the limit shown to users.
			if(cnt > maxColCnt) {
				throw new ZDBException(ZDBImportErrorCodes.NUMBER_OF_FIELDS_EXCEEDS_SIZE, new Object[] {dispMaxColCnt,(cnt -1), dm.getSupportMailId(req)},null);
			}
		}
		for(Row r: colDetailsList)
		{
			ZDBImportUtil.handleColumnDisplayLength((String) r.get(11)); 
		}
	}

	 /**
     * Updates ColumnDetails, ZDBColumn and ZDBViewColumn rows with appropriate column subType and size(which is length of largest text).
     * For currency type also updates the currency locale and separators.
     */
    public static void updateColDetails(DataObject tableDetails, ImportConfig ic, ImportResult ir,ZDBRequest req) throws Exception
    {
        // Index i must line up across fieldNames, dataTypes, colSize, currencyCountry and
        // dateFormatArr.
        for(int i = 0; i <ic.fieldNames.size();i++)
        {
            String displayName = ic.fieldNames.get(i);  
            Long subType = ic.dataTypes.get(i);    
            if(!subType.equals(ZDBUserDefinedTypeAPI.INVALIDTYPE)) //ignore invalid sub type - non-data columns/ blank data
            {
        	    // Columns are matched by display name, so display names must be unique within the
        	    // table.
        	    Row colInfo = tableDetails.getRow("ColumnDetails", new Criteria(new Column("ColumnDetails", 11),displayName,0));
        	    Object colIndex = colInfo.get(1);
        		Row criteriaRow = new Row("ZDBColumn");
				criteriaRow.set(1, colIndex);
				Criteria newCritRow = new Criteria(new Column("ZDBColumn",1),colIndex , 0);
				Row zdbColInfo = tableDetails.getRow("ZDBColumn", newCritRow);
				Row zdbViewColRow = tableDetails.getRow("ZDBViewColumn",zdbColInfo);

                Integer maxSize = (Integer) colInfo.get(10);
                Integer curSize = ic.colSize.get(i);
                //to ensure min. length of the column is greater than or equal to the max length of the text present in that column
                if(maxSize.compareTo(curSize)<0)  
                	colInfo.set(10, curSize);//set the MAX TEXT LENGTH to column size
                
                Long curSubType = (Long)zdbColInfo.get(4);
                //If the sub-type of the field is different from the initially set value, make changes to ColumnDetails and SRL 
                if(!subType.equals(curSubType))  
                {
                    zdbColInfo.set(4, subType);
                    colInfo.set(4, ZDBUserDefinedTypeAPI.getDataTypeForSubType(subType));
                    
                    ZDBMetaDataUtil.updateSRLDets(displayName, zdbColInfo);
                    ir.reportMsg.append(I18NAPI.get(req).f(
                  		  "zrpt.importutil.import_rpt.inventory", EscapeUtil.escSplCharsAsHTML(displayName), ZDBUserDefinedTypeAPI.getSubTypeDispName(curSubType), ZDBUserDefinedTypeAPI.getSubTypeDispName(subType))); 
					
                }
                
                if(subType.equals(ZDBUserDefinedTypeAPI.CURRENCY))
                {
                	String currencyInfo = ic.currencyCountry.get(i)[0];
                	String thouSeparator = ic.currencyCountry.get(i)[1];
                	String deciSeparator = ic.currencyCountry.get(i)[2];
                	/*collect currency info from csv file and convert the currency info to corresponding LOCALE_KEY so that DB table contains only LOCALE_KEY
                	  irrespective of the format of currency information present in the file */
                	if(ZDBSheetFormat.LOCALE_STRING_INSTANCE.containsKey(currencyInfo)) {
                		currencyInfo = ZDBSheetFormat.getCurrencyLocaleKey(ZDBSheetFormat.LOCALE_STRING_INSTANCE.get(currencyInfo),false);
                	}else {
                		for(String symbol :FileMetaDataConfig.LOCALE_SYMBOL_MAP.keySet())
                		{
                			if(currencyInfo.equals(symbol)) {
                				currencyInfo =ZDBSheetFormat.getCurrencyLocaleKey(FileMetaDataConfig.LOCALE_SYMBOL_MAP.get(symbol),false);
                			}
                		}
                	}
                	zdbColInfo.set(10, currencyInfo);
                	zdbViewColRow.set(17,thouSeparator);
                	zdbViewColRow.set(18,deciSeparator);
                }
                
                // The date format is set only when the list is long enough for this index and
                // holds a value.
                if(subType.equals(ZDBUserDefinedTypeAPI.DATE) && ic.dateFormatArr.size()>i && ic.dateFormatArr.get(i) != null)
                {
                	zdbColInfo.set(20, ic.dateFormatArr.get(i));
                }
            }
        }
    }

	/**
	 * Gets column info from ZDBViewColumns and removes the dynamic formula if it exists.
	 */
    public static ArrayList<Object[]> getColumnInfo(Long objId,ZDBRequest req) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZDBViewColumns", new Object[][]{{"OBJID",objId},{"DYNAMICFORMULACONDITION",""}});
		ArrayList colInfo = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objId));
				
		// At most one entry is removed, the first with a non-null index 4. The break also stops
		// the loop from skipping the element that shifts into position i.
		for (int i= 0 ; i < colInfo.size(); i++ ) 
		{
			 final Object[] viewColDet  = (Object[]) colInfo.get(i);
			 if(viewColDet[4] != null)
			 {
				 colInfo.remove(i);
				 break;
			 }
		}
		 colInfo = ZDBCustomFormula.removeDynamicFormulaFromColDetails(colInfo, ZDBCacheAPI.getConfig(objId,req));
		return colInfo;
	}

    /**
     * Returns {table DataObject, ALTER query, table name}. The new DB column name is also appended
     * to newColList, and the table name is written into origZDBTableName[0], which must have at
     * least one slot.
     */
    public static Object[] addNewColumnForImport(Long objID, int i, ZDBRequest req, ImportConfig ic
            , boolean isNewImportImplmn, String tempTableName, DataObject origTableDet
            , ArrayList newColList, String[] origZDBTableName, int newColCount
    ) throws Exception
    {
        Object[] arr = new Object[3];
        String columnName = ic.fieldNames.get(i);
        Long subType = ic.dataTypes.get(i);
        Integer geoRole = (GEO.equals(subType) || GEO_NUM.equals(subType)) ? ic.geoDataTypes.get(i) : null;
        Object tableID = ZDBMetaDataUtil.getTableIdForObjectId(objID);
        int maxSize = -1;
        if(subType.longValue() == ZDBUserDefinedTypeAPI.PLAIN.longValue() || subType.longValue() == ZDBUserDefinedTypeAPI.MULTI_LINE.longValue() || subType.longValue() == ZDBUserDefinedTypeAPI.URL.longValue())
        {
            maxSize = ZDBUserDefinedTypeAPI.getMaxSize(subType);
        }
        
        // For connector and CRM imports, plain text is capped at 255, overriding the sub type's
        // own maximum.
        if((ic.isIntegMode || ic.isCRMInteg) && subType.longValue() == ZDBUserDefinedTypeAPI.PLAIN.longValue()) {
            maxSize = 255;
        }
        if (ic.isIntegMode && subType.longValue() == ZDBUserDefinedTypeAPI.DATE.longValue()) {
            logger.log(Level.SEVERE, "Connector import Date column identified");
        }
        
        String dataType = ZDBUserDefinedTypeAPI.getDataTypeForSubType(subType);
        // DATE_AS_DATE is stored as DATETIME except on PostgreSQL builds.
        if(subType.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() && !ZDBGeneralUtil.isPGBuild())
        {
            dataType = "DATETIME";
        }
        DataObject tableDet = null;
        // When batching, rows are added to the caller's DataObject, so columns accumulate across
        // calls and are stored by the caller.
        if(isNewImportImplmn && origTableDet != null)
        {
            tableDet = origTableDet;
        }
        else
        {
            tableDet = ZDBMetaDataFetchUtil.getCompleteDBObject(objID,req);
        }
        Row colDet = ZDBMetaDataUtil.createColumnDetails(tableID, columnName, dataType, maxSize, subType);
        colDet.set(5, true);
        if(PersistenceInitializer.onSAS() && subType.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue())
        {
            colDet.set(6, true);
        }
        tableDet.addRow(colDet);
        String dbColName = (String) colDet.get(3);
        Object newColId = colDet.get("COLUMN_ID");

        Row zdbcol = ZDBMetaDataUtil.createZDBColumn(objID,newColId,subType,geoRole,true, columnName);
        
        String sql = SQLQueryAPI.getSQLString("ZDBGetMaxViewIndex", new Object[][] {{"OBJID",objID}},true);
        int viewIndex = ((Integer)SQLQueryAPI.getFirstValue(sql, null)).intValue() + 1;
        // In the batched path the earlier new columns are not stored yet, so the stored maximum
        // does not count them. Offsetting keeps indexes distinct: with a stored maximum of 7 and
        // newColCount 2, this column gets 10.
        viewIndex = isNewImportImplmn ? viewIndex + newColCount : viewIndex;
        Row zdbColUI = ZDBMetaDataUtil.createZDBViewColumn(objID, newColId, viewIndex);

        String dateFormatStr = req.getParameter("ZOHO_DATE_FORMAT");
        Object[] crmConfigArr = ic.getCRMConfig(i);
        // A CRM config replaces the request's date format, even with null, in which case no
        // display format is set below.
        if(crmConfigArr != null)
        {
            dateFormatStr = (String) crmConfigArr[1];
            Integer decimalPlace = (Integer) crmConfigArr[2];
            Boolean negaSign = (Boolean) crmConfigArr[3];
            Boolean isVisible = (Boolean) crmConfigArr[5];
            if(decimalPlace != null && (subType.equals(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER) || subType.equals(ZDBUserDefinedTypeAPI.CURRENCY)))
            {
                zdbColUI.set(11, decimalPlace);
            }
            if(negaSign != null && subType.equals(ZDBUserDefinedTypeAPI.CURRENCY))
            {
                zdbColUI.set(14, negaSign);
            }
            if(isVisible != null)
            {
                zdbColUI.set(5, isVisible);
            }
        }
        
        if(subType.equals(ZDBUserDefinedTypeAPI.CURRENCY)) {
            String currencyInfo = ic.currencyCountry.get(i)[0];
            String thouSeparator = ic.currencyCountry.get(i)[1];
            String deciSeparator = ic.currencyCountry.get(i)[2];
            
            // Currency text that matches neither map is stored unchanged.
            if (ZDBSheetFormat.LOCALE_STRING_INSTANCE.containsKey(currencyInfo)) {
                currencyInfo = ZDBSheetFormat.getCurrencyLocaleKey(ZDBSheetFormat.LOCALE_STRING_INSTANCE.get(currencyInfo), false);
            }
            else {
                for (String symbol : FileMetaDataConfig.LOCALE_SYMBOL_MAP.keySet()) {
                    if (currencyInfo.equals(symbol)) {
                        currencyInfo = ZDBSheetFormat.getCurrencyLocaleKey(FileMetaDataConfig.LOCALE_SYMBOL_MAP.get(symbol), false);
                    }
                }
            }
            
            zdbcol.set(10, currencyInfo);
            zdbColUI.set(17, thouSeparator);
            zdbColUI.set(18, deciSeparator);
        }
        
        if((subType.equals(ZDBUserDefinedTypeAPI.DATE) || subType.equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE)) && dateFormatStr != null)
        {
            zdbColUI.set(15, dateFormatStr);
            // dateFormatArr may be shorter than the field list, so the size is checked before
            // reading it.
            if(ic.dateFormatArr.size() > i && ic.dateFormatArr.get(i) != null) {
                zdbcol.set(20, ic.dateFormatArr.get(i));
            }
        }
        tableDet.addRow(zdbcol);
        tableDet.addRow(zdbColUI);
        if(ImportConfig.isJSONFileType(req) || ImportConfig.isXMLFileType(req)) {
            try {
                String jsonNodeString = ic.allowedNodes.get(i);    //jsonNodeString to store
                // Outside on-premise builds, COLUMN_ID is a UniqueValueHolder whose value is used
                // for the node mapping.
                Object colId = ZDBUtil.IS_ONPREMISE_BUILD ? colDet.get("COLUMN_ID") : ((UniqueValueHolder) colDet.get("COLUMN_ID")).getValue();
                Row jsonNodeColMap = JSONUtil.createJSONNodeColumnMap(colId, jsonNodeString);
                tableDet.addRow(jsonNodeColMap);
            }
            catch(Exception e)
            {
                // Logs both lists before rethrowing, since allowedNodes is read by the same index
                // as fieldNames.
                RequestLogUtil.addToAddtnlLogParams(req, "FIELDNAMES ::"+ic.fieldNames+"&& ALLOWEDNODES :: "+ic.allowedNodes);
                throw e;
            }
        }
        String tableName = ZDBMetaDataUtil.getTableNameForObjectId(objID);
        String tableDisplayName = ZDBGeneralUtil.getTableDisplayNameFromObjid(objID, req);
        // Runs on the combined rows before anything is stored or the ALTER query is built.
        ZDBMetaDataUtil.validateColumns(tableDet, tableDisplayName, Long.valueOf(tableID.toString()));
		// Only the non-batched path persists here. The batched path leaves the update to the
		// caller and aims the ALTER at tempTableName.
		if(!isNewImportImplmn){
	        tableDet =(WritableDataObject) DataAccess.update(tableDet);
		}
		else{
			tableName = tempTableName;
		}
        arr[0] = tableDet;
        arr[1] = ZDBMetaDataUtil.getAlterQuery(tableName,dbColName, dataType, maxSize, true, null, subType);
        arr[2] = tableName;
        newColList.add(dbColName);
        origZDBTableName[0] = tableName;
        logger.log(Level.INFO, "New Field Name: {0} ", dbColName);
        return arr;
    }

    /**
     * Changes are made only in dbo; the caller stores them.
     */
    private static void updateCRMFormatDetails(ImportConfig ic, int colIndex, DataObject dbo, ZDBRequest req) throws Exception
    {
        String columnName = ic.fieldNames.get(colIndex);
        Long subType = ic.dataTypes.get(colIndex);
        
        Row colDet = dbo.getRow("ColumnDetails", new Criteria(new Column("ColumnDetails", "DISPLAY_NAME"), columnName, 0));
        // Returns silently when no column has this display name. When one does, dbo must also hold
        // its ZDBColumn and ZDBViewColumn rows.
        if(colDet == null)
        {
            return;
        }
        Object colId = colDet.get("COLUMN_ID");
        Row zdbColRow = dbo.getRow("ZDBColumn", new Criteria(new Column("ZDBColumn", "ID"), colId, 0));
        Row zdbViewColRow = dbo.getRow("ZDBViewColumn", new Criteria(new Column("ZDBViewColumn", "COLUMNID"), colId, 0));
        
        Object[] crmConfigArr = ic.getCRMConfig(colIndex);
        if(crmConfigArr != null)
        {
            String dateFormatStr = (String) crmConfigArr[1];
            Integer decimalPlace = (Integer) crmConfigArr[2];
            Boolean negaSign = (Boolean) crmConfigArr[3];
            String units = (String) crmConfigArr[6];
            
            if(decimalPlace != null && (subType.equals(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER) || subType.equals(ZDBUserDefinedTypeAPI.CURRENCY)))
            {
                zdbViewColRow.set(11, decimalPlace);
            }
            
            if(negaSign != null && subType.equals(ZDBUserDefinedTypeAPI.CURRENCY))
            {
                zdbViewColRow.set(14, negaSign);
            }
                
            if((subType.equals(ZDBUserDefinedTypeAPI.DATE) || subType.equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE)) && dateFormatStr != null)
            {
                zdbViewColRow.set(15, dateFormatStr);
            }
            
            
            // Units apply only to numeric and currency sub types.
            if (units!=null && (subType.equals(ZDBUserDefinedTypeAPI.NUMBER) || subType.equals(ZDBUserDefinedTypeAPI.POSITIVE_NUMBER) || subType.equals(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER) || subType.equals(ZDBUserDefinedTypeAPI.CURRENCY))) {
                zdbViewColRow.set(20, units);
            }
        }
        if(subType.equals(ZDBUserDefinedTypeAPI.CURRENCY)) {
            String currencyInfo = ic.currencyCountry.get(colIndex)[0];
            String thouSeparator = ic.currencyCountry.get(colIndex)[1];
            String deciSeparator = ic.currencyCountry.get(colIndex)[2];
            
            // Unlike the add path, the currency text is stored as given, without locale mapping.
            zdbColRow.set(10, currencyInfo);
            zdbViewColRow.set(17, thouSeparator);
            zdbViewColRow.set(18, deciSeparator);
            // showCurrencySymbol is read by colIndex only when the list is non-empty.
            if (ic.showCurrencySymbol != null && !ic.showCurrencySymbol.isEmpty()) {
                zdbViewColRow.set(13, ic.showCurrencySymbol.get(colIndex));
            }
            // Columns that refer to this one get the same currency, separators and sign settings,
            // but only if their own sub type is CURRENCY. Their symbol is always shown.
            Iterator<Row> dervRefCols =  dbo.getRows("ZDBDervRefColumns", new Criteria(new Column("ZDBDervRefColumns", "REFERREDCOL"), colId, 0));
            while(dervRefCols.hasNext()) {
                Row dervRef = dervRefCols.next();
                Long refCol = (Long) dervRef.get(1);
                Row refColRow = dbo.getRow("ZDBColumn", new Criteria(new Column("ZDBColumn", "ID"), refCol, 0));
                Long refColId = (Long) refColRow.get(1);
                Long refSubType = (Long) refColRow.get(4);
                if(refSubType.equals(ZDBUserDefinedTypeAPI.CURRENCY)) {
                    Row refViewColRow = dbo.getRow("ZDBViewColumn", new Criteria(new Column("ZDBViewColumn", "COLUMNID"), refColId, 0));
                    refColRow.set(10, currencyInfo);
                    refViewColRow.set(17, thouSeparator);
                    refViewColRow.set(18, deciSeparator);
                    refViewColRow.set(13, true);
                    if(crmConfigArr != null && crmConfigArr[2] != null) {
                        refViewColRow.set(11, (Integer)crmConfigArr[2]);
                    }
                    if(crmConfigArr != null && crmConfigArr[3] != null) {
                        refViewColRow.set(14, (Boolean)crmConfigArr[3]);
                    }
                    dbo.updateRow(refViewColRow);
                    dbo.updateRow(refColRow);
                }
            }
        }

        dbo.updateRow(zdbColRow);
        dbo.updateRow(zdbViewColRow);
    }

    /**
     * Copies currency, separators and negative sign from each dependent column to its format row,
     * only in dob. Entries whose format row or column row is missing are skipped.
     */
    private static void updateAggregateColFormat(long objID, DataObject dob) throws Exception
    {
        ArrayList<Object[]> formatColumn = ZDBAggregateFormula.getAllFormulaFrmtDepColumn(objID);
        for(int i=0;i<formatColumn.size();i++)
        {
            Object[] det = formatColumn.get(i);
            Object colId = det[1];
            Object zdbFormatId = det[0];
            Row zdbColRow = dob.getRow("ZDBColumn", new Criteria(new Column("ZDBColumn", "ID"), colId, 0));
            Row zdbViewColRow = dob.getRow("ZDBViewColumn", new Criteria(new Column("ZDBViewColumn", "COLUMNID"), colId, 0));
            Row zdbFormtColumn = dob.getRow("ZDBFormatColumn", new Criteria(new Column("ZDBFormatColumn", "FORMULA_ID"), zdbFormatId, 0));
            if(zdbFormtColumn!=null&&zdbColRow!=null)
            {
                zdbFormtColumn.set(19, zdbColRow.get(10));
                zdbFormtColumn.set(17, zdbViewColRow.get(17));
                zdbFormtColumn.set(18, zdbViewColRow.get(18));
                zdbFormtColumn.set(14, zdbViewColRow.get(14));
                dob.updateRow(zdbFormtColumn);
            }
        }
    }

    public static String getColStringForImport(ArrayList<Object[]> colDetails, String pkColName, String uniqueColName, boolean forPostgres) throws Exception {
        ArrayList<Object[]> colInfo = new ArrayList<>(colDetails);
        
        // Only the first column with a non-null index 4 is dropped. Working on the copy leaves the
        // caller's list intact.
        for(int i=0; i<colInfo.size(); i++)
        {
            Object[] viewColDet = colInfo.get(i);
            if(viewColDet[4] != null)
            {
                colInfo.remove(i);
                break;
            }
        }
        
        StringBuilder colStr = new StringBuilder(colInfo.size()*50);
        // The key column is always declared first as BIGINT, ahead of the imported columns.
        colStr.append(" "+pkColName+"  BIGINT, ");
        for(int i=0; i<colInfo.size(); i++){
            boolean isUserPk = false;
            Object curCol[] = colInfo.get(i);
            // On non-PostgreSQL builds the column matching uniqueColName is always declared
            // nullable, whatever index 5 holds.
            if(uniqueColName != null && !forPostgres && curCol[1].toString().equals(uniqueColName)) {
                isUserPk = true;
            }

			Long curColSubTypeId ;
			Integer maxLen ; 
			// Rows with a null index 9 carry the sub type id at 17 and the length at 25. The
			// others carry a sub type name at 24 and the length at 41.
			if (curCol[9] == null)
			{
				curColSubTypeId = (Long) curCol[17];
				maxLen = (Integer) curCol[25];
			}
			else{
				curColSubTypeId = ZDBUserDefinedTypeAPI.getSubTypeIdForName((String)curCol[24]);
				maxLen = (Integer) curCol[41];
			}
            // A missing length is passed as -1, the same value used for types without a size.
            if(maxLen == null)
            {
                maxLen = -1;
            }
            String dbColDef = ZDBMetaDataUtil.getDBDataType(ZDBUserDefinedTypeAPI.getDbTypeName(curColSubTypeId), maxLen.intValue(), (String)curCol[1], true, false);
            colStr.append(' ').append(curCol[1]).append(' ').append(dbColDef);
            boolean isNullable = isUserPk ? true : ((Boolean)curCol[5]).booleanValue();
            // Precedence makes this (no unique column and NOT NULL on a PostgreSQL build) OR an
            // explicit default in index 13; either case appends a DEFAULT clause.
            if(uniqueColName == null && !isNullable && ZDBGeneralUtil.isPGBuild() || (curCol[13] != null && !curCol[13].equals("")))
            {
                if(curCol[17].equals(ZDBUserDefinedTypeAPI.BOOLEAN))
                {
                    String datatype = curCol[13].toString();
                    // Only true, 1, t, y and yes (any case) map to DEFAULT 1; every other value
                    // gives DEFAULT 0.
                    if((datatype.equalsIgnoreCase("true")) || (datatype.equalsIgnoreCase("1")) || (datatype.equalsIgnoreCase("t")) || (datatype.equalsIgnoreCase("y")) || (datatype.equalsIgnoreCase("yes")))
                        colStr.append(" DEFAULT ").append(1);
                    else
                        colStr.append(" DEFAULT ").append(0);
                }
                else
                {
                    // PostgreSQL NOT NULL columns without a default get a type-based filler: ''
                    // for text types, the epoch for TIMESTAMP, '0' otherwise.
                    if(!isNullable && ZDBGeneralUtil.isPGBuild() && (curCol[13] == null || curCol[13].equals("")))
                    {
                        if(dbColDef.startsWith("CITEXT") || dbColDef.startsWith("TEXT") || dbColDef.startsWith("VARCHAR") || dbColDef.startsWith("CHAR")) {
                            colStr.append(" DEFAULT ''");
                        }
                        else if(dbColDef.startsWith("TIMESTAMP")) {
                            colStr.append(" DEFAULT '1970-01-01 00:00:00'");
                        }
                        else {
                            colStr.append(" DEFAULT '0'");
                        }
                    }
                    else {
                        colStr.append(" DEFAULT '").append(curCol[13]).append("'");
                    }
                }
            }
			
			// AUTO_NUMBER columns get neither NULL nor NOT NULL.
			if ( (curColSubTypeId != null) && curColSubTypeId.equals(ZDBUserDefinedTypeAPI.AUTO_NUMBER)) {
				//Dont Append, Not Null for Autonumber fields
				colStr.append(',');
			}
			else {
				String nullable = " " + ((isNullable) ? "NULL" : "NOT NULL");
				colStr.append(nullable).append(',');
			}
        }
        // Cuts off the trailing comma. With no columns left, " pk  BIGINT, " becomes " pk
        // BIGINT", so the key column is always declared.
        return colStr.substring(0, colStr.lastIndexOf(","));
    }

    public static ArrayList getDependentViewColInfo(Long objID, Long tableID, DBServerIpCred ipCred, ZDBRequest request) throws Exception{
        ArrayList colInfo = new ArrayList();
        ArrayList<String> colNameList = new ArrayList<>();
        ViewConfig baseTableVC = ZDBCacheAPI.getConfig(objID, request);
        ViewConfig vcCloned = ViewConfig.getClone(baseTableVC);
        colInfo = vcCloned.viewCols;
        // Names seen so far, so each column name is added once; base table columns take precedence
        // over dependent view columns.
        for(int m=0; m<colInfo.size(); m++)
        {
            Object[] colDet = (Object[]) colInfo.get(m);
            colNameList.add((String) colDet[1]);
        }
        
        ArrayList dependentViews = getAllDepTabularViews(tableID, ipCred);
        for(int j=0; j<dependentViews.size(); j++)
        {
            
            Long depViewId = (Long) dependentViews.get(j);
            ViewConfig  vc = ZDBCacheAPI.getConfig(depViewId, request);
            ArrayList<Object[]> depViewColInfo = vc.viewCols;
            for(int k=0; k<depViewColInfo.size(); k++)
            {
                Object[] depViewColDet = depViewColInfo.get(k);
                // Only dependent view columns with a non-null index 19 are added.
                if(depViewColDet[19] != null && !colNameList.contains((String) depViewColDet[1]))
                {
                    colInfo.add(depViewColDet);
                    colNameList.add((String) depViewColDet[1]);
                }
            }
        }
        return colInfo;
    }

    public static ArrayList getAllDepTabularViews(Long tableID, DBServerIpCred ipCred) throws Exception{
        
        // Without server credentials the query runs without a slave adapter.
        RptSlaveAdapter slaveAdpt = ipCred != null ? new RptSlaveAdapter(ipCred) : null;
		String sql = SQLQueryAPI.getSQLString("ZDBGetAllDepTabularView", new Object[][]{{"TABLEID",tableID}});
		ArrayList viewIds = SQLQueryAPI.getAsList(sql, 1, slaveAdpt);
                
                return viewIds;
    }

    public static boolean isTableExists(String displayName,Long dbId){
    	
    	// Any exception from the name check counts as the name being taken, so lookup failures
    	// also return true.
    	try{
    		ZDBMetaDataUtil.checkObjectNameExists(displayName, dbId);
    		return false;
    	}
    	catch(Exception e){
    		return true;
    	}
    }

    public static String getSqlMode(Statement st){
    	if(ZDBGeneralUtil.isPGBuild())return "";
        String sql_mode="";
        if (st==null) {
        	return sql_mode;
        }
        ResultSet rs = null;
		try {
			rs = st.executeQuery(SQLQueryAPI.getSQLString("ZDBGetSQLMode", new Object[][]{{}}));
			if(rs.next()){        
			    sql_mode=rs.getString(2);   
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE,"Error while get sql mode", e.getMessage());
		}finally {
			if(rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					logger.log(Level.SEVERE,"Error while get sql mode close resultset", e.getMessage());
				} 
				rs = null;
			}
		}
		return sql_mode;
    }

    public static void setSqlMode(Statement st, String sql_mode){
    	if(ZDBGeneralUtil.isPGBuild())return;
    	try {
    		java.lang.String setSqlModeString = SQLQueryAPI.getSQLString("ZDBSetSQLMode", new Object[][]{{"SQLMODE", sql_mode}});
    		st.executeUpdate(setSqlModeString);
		}catch (Exception ex) {
			logger.log(Level.SEVERE,"Error while set sql mode close resultset", ex.getMessage());
		}
    }

	public static long appendData(String fromTable,String toTable,ArrayList<String> colList,boolean isTruncate, Object uniqueCols[])throws Exception{
		return appendData(fromTable, toTable, colList, isTruncate, null, uniqueCols);
	}

	public static long appendData(String fromTable,String toTable,ArrayList<String> colList,boolean isTruncate,String colListInSelect, Object uniqueCols[])throws Exception{
		
	StringBuilder sb = new StringBuilder(32);
	int affectedRowsCount = 0;
	// colList must not be empty. With no commas, lastIndexOf gives -1 and deleteCharAt throws. For
	// example, [A, B] gives "A,B," and then "A,B".
	for(String colName: colList) {sb.append(colName+",");}
	sb.deleteCharAt(sb.lastIndexOf(","));
    // On PG builds the SELECT side uses colListInSelect, so PG callers must pass it. The shorter
    // overload passes null.
    String query = SQLQueryAPI.getSQLString("ZDBAppendDataInsertQuery", new Object[][]{{"TOTABLENAME",toTable},{"COLUMNLIST",sb.toString()},{"COLUMNLISTWITHCONS", ZDBGeneralUtil.isPGBuild() ?colListInSelect: sb.toString()},{"FROMTABLENAME",fromTable}});
	
		// The delete goes through SQLQueryAPI, not the connection opened below, and cstore is told
		// about it before the insert runs.
		if(isTruncate) {
			String delQry = SQLQueryAPI.getSQLString("ZDBDeleteAndImportData", new Object[][]{{"TABLENAME",toTable}});
			SQLQueryAPI.executeUpdate(delQry, null);
			CstoreONPremiseIntegUtil.updateCstoreDataInEndTransaction(delQry, toTable, new RptSQLAdapter(null));
		}
	        
        Statement st = null;
        Connection con = RelationalAPI.getInstance().getConnection();
     
       String sql_mode="";
		try{
			st = con.createStatement();				
			// The mode is read first so it can be put back in the finally block. It is then
			// cleared only if it was non-empty, so the INSERT ... SELECT runs with an empty
			// sql_mode.
			sql_mode = getSqlMode(st);
			if(!sql_mode.equals("")) {
				setSqlMode(st, "");
			}
			affectedRowsCount=st.executeUpdate(query);
			
			SQLWarning warn = st.getWarnings();
			if(warn != null){
				System.err.println("SQL Warnings during dump data!!!");
			}
			// At most 21 warnings are printed: count reaches 21 after the 21st, and then the loop
			// breaks.
			int count = 0;
			while(warn != null){
				System.err.println(warn.getClass().getName()+ " : "+warn.getMessage());
				warn = warn.getNextWarning();
				count++;
				if(count > 20){
					System.err.println("Too many sql warnings during import.!!");
					break;
				}
			}
            // cstore only learns of the insert after it succeeds.
            CstoreONPremiseIntegUtil.updateCstoreDataInEndTransaction(query, toTable, new RptSQLAdapter(null));
		} catch (DataTruncation e) {
			System.err.println("Data Truncation Error. Should'nt be a problem. But this needs to be handled!!"+e.getMessage());
		} catch (SQLException se) {
        	// 1062 is the MySQL duplicate-key error code and SQLSTATE 23505 is a unique violation.
        	// Either one is reported against the user PK or the auto-number column.
        	if(se.getErrorCode() ==1062 || "23505".equals(se.getSQLState()))
        	{
        	   int errType = errorInWhatKindOfCol(se, uniqueCols);
               switch (errType) {
			   case 1:
                   throw new ZDBException(ZDBMetaDataErrorCodes.DUPLICATE_ENTRY_FOR_USER_PK_COLUMN, new Object[] { "" }, se, query);
               case 2:
            	   throw new ZDBException(ZDBMetaDataErrorCodes.DUPLICATE_ENTRY_FOR_AUTO_NUMBER_COLUMN, new Object[] { "" }, se, query);
               // When the message names neither unique column, the auto-number error code is still
               // used.
               default:
            	   throw new ZDBException(ZDBMetaDataErrorCodes.DUPLICATE_ENTRY_FOR_AUTO_NUMBER_COLUMN, new Object[] { "" }, se, query);
               }
            } else if("23502".equals(se.getSQLState())){
            	throw new ZDBException(ZDBMetaDataErrorCodes.POSTGRES_NOT_NULL_CONSTRAINT_VIOLATION, new Object [] {""}, se);
            }else{
                throw se;
            }
        }finally {
        	// Restore the session sql_mode before closing the statement, because it was cleared on
        	// this same connection. This only happens when a non-empty mode was read, so the
        	// connection is handed back with its original mode.
        	if (st != null) {try {if(!sql_mode.equals("")) {setSqlMode(st, sql_mode);} st.close();}catch (Exception e) {}}        	
        	if (con != null) {try { con.close(); } catch (Exception e) {}}
       }
       
      return affectedRowsCount;
	}

	/**
	 * uniqueCols needs at least two slots: [0] is the user PK column name and [1] is the
	 * auto-number column name, and either may be null. Returns 1 if the error message contains the
	 * PK name, else 2 if it contains the auto-number name, else 0. Matching is case-insensitive
	 * and the PK name is checked first.
	 */
	public static int errorInWhatKindOfCol(SQLException se, Object uniqueCols[])
    {
        String userPkCol = "null";
        String autoNumCol = "null";
    
        if (uniqueCols[0] != null)
        {
            userPkCol = (String) uniqueCols[0];
        }
    
        if (uniqueCols[1] != null)
        {
            autoNumCol = (String) uniqueCols[1];
        }
    
        String errMsg = se.getMessage();
        
        if(errMsg.toLowerCase().contains(userPkCol.toLowerCase()))
        {
            return 1;
        }
        
        else if (errMsg.toLowerCase().contains(autoNumCol.toLowerCase()))
        {
            return 2;
        }
    
        return 0;
    }

	public static void truncateAddData(Long objID, String tempTableName, String origTableName, boolean isNewImportImplmn, boolean canCommit, boolean isAnyNewColsFound,
			ArrayList clientCols, DataObject origTableDet, ZDBRequest request, ImportState is, ImportResult ir, String columnNamesForSelect, String tempIntermediateTablePgsql,Object uniqueCols[]) throws Exception
	{
		// The old implementation (the else branch) deletes the target rows and re-inserts them
		// from the temp table in place. The new implementation swaps the temp table in instead.
		if (isNewImportImplmn)
		{
			// With no commit allowed and no new columns there is nothing to swap. Only the result
			// is flagged.
			if (!canCommit && !isAnyNewColsFound)
			{
				ir.canUpdateUserRes = false;
			}
			else
			{
				// On PG the rows are first copied into an intermediate table built from the
				// original definition, and that table is the one swapped in.
				if (ZDBGeneralUtil.isPGBuild())
				{
					tempIntermediateTablePgsql = loadDataInIntermediateTempTable_pgsql(objID, tempTableName, origTableName, columnNamesForSelect, clientCols, tempIntermediateTablePgsql, origTableDet, uniqueCols);
					tempTableName = tempIntermediateTablePgsql;
				}
				// Indices and metadata are written before the rename, so the renamed table already
				// carries them.
				is.updateCanOverRideToNotAllowed();
				ZDBImportUtil.createAndUpdateIndices(origTableDet, tempTableName);
				DataAccess.update(origTableDet);
				int disabledColumnsDeletedCount = SQLQueryAPI.executeUpdate("ZDBDeleteDisableColDet", new Object[][] { { "OBJID", objID } }, null, true);
				boolean isDisabledColumnsDeleted = false;
				if (disabledColumnsDeletedCount > 0)
				{
					isDisabledColumnsDeleted = true;
				}
				try
				{
					// The column-layout comparison runs only when nothing already marks the
					// structure as changed, VWDDL is set and the global setting is on.
					if (!isAnyNewColsFound && !isDisabledColumnsDeleted && request.getAttribute("VWDDL") != null && ZDBGlobalSettings.get("coldb.truncateadd.spl.handling", "true").equalsIgnoreCase("true"))
					{

						Map<String, Integer> orgTableColumnMetaMap = (Map<String, Integer>) SQLQueryAPI.executeQuery(SQLQueryAPI.getSQLString("GetTableColumnMetaCount", new Object[][] { { "TABLENAME", origTableName } }), new DefaultRSHandlers.ColumnCountMetaResultHandler(), null, null);
						Map<String, Integer> newTableColumnMetaMap = (Map<String, Integer>) SQLQueryAPI.executeQuery(SQLQueryAPI.getSQLString("GetTableColumnMetaCount", new Object[][] { { "TABLENAME", tempTableName } }), new DefaultRSHandlers.ColumnCountMetaResultHandler(), null, null);
						// A different column count, or any column whose position differs, counts
						// as a structural change. A missing COL_COUNT fails on unboxing and lands
						// in the catch, which also counts as a change.
						int orgTableColCount = orgTableColumnMetaMap.get("COL_COUNT");
						int newTableColCount = newTableColumnMetaMap.get("COL_COUNT");
						if (orgTableColCount == newTableColCount)
						{
							Set<String> columnNameKeys = orgTableColumnMetaMap.keySet();
							for (String columnName : columnNameKeys)
							{
								if (!columnName.equalsIgnoreCase("COL_COUNT"))
								{
									int oldColPosition = orgTableColumnMetaMap.get(columnName);
									// A column absent from the new table maps to -1, so it can
									// never match its old position.
									int newColPosition = newTableColumnMetaMap.get(columnName) == null ? -1 : newTableColumnMetaMap.get(columnName);
									if (oldColPosition != newColPosition)
									{
										isDisabledColumnsDeleted = true;
										break;

									}
								}
							}
						}
						else
						{
							isDisabledColumnsDeleted = true;
						}
						logger.log(Level.INFO, "base table structure modified status :: {0}", objID);
					}
				}
				catch (Exception e)
				{
					logger.log(Level.SEVERE, "Exception caught while fetching table's column count for coldb ddl/dml {0}", objID);
					isDisabledColumnsDeleted = true;
				}
				logger.log(Level.INFO, "isDisabledColumnsDeleted {0}", isDisabledColumnsDeleted);
				ZDBImportUtil.renameTableAndDropTable(tempTableName, origTableName, objID, request);
				logger.log(Level.SEVERE, "Updating meta data for the object id {0} finished", objID);
				// The DDL-modified flag is true only when no new columns were found and the layout
				// was unchanged.
				if (!isAnyNewColsFound && !isDisabledColumnsDeleted)
				{
					ZDBCacheAPI.setDDLModified(objID, request, true);
				}
				else
				{
					ZDBCacheAPI.setDDLModified(objID, request, false);
				}

				// The table's existing row count is subtracted only when new columns were found
				// but the import cannot commit.
				if (isAnyNewColsFound && !canCommit)
				{
					_decreaseTableExistingRowCount(origTableDet, request);
				}
				ir.swapCompleted = true;
			}
		}
		else
		{
			logger.log(Level.SEVERE, "calling appenddata method for Object Id:{0} in TruncateAdd Else Module", objID);
			long affectedRows = appendData(tempTableName, origTableName, clientCols, true, columnNamesForSelect, uniqueCols);
			logger.log(Level.SEVERE, "End of the appenddata method for Object Id:{0}  in TruncateAdd Else Module, rowsCount : {1}", new Object[] { objID, affectedRows });
		}
	}

	public static String loadDataInIntermediateTempTable_pgsql(Long objID, String tempTableName,  String origTableName, String columnNamesForSelect,ArrayList<String> clientCols,String tempIntermediateTable, DataObject origTableDet, Object uniqueCols[]) throws Exception
	{
		// Column 3 of the TableDetails row is set to the intermediate name, so the CREATE
		// statement builds a table with the original's definition under that name.
		DataObject tempTableDet = (DataObject)origTableDet.clone();
		Row tblRow =  tempTableDet.getFirstRow("TableDetails");
		tblRow.set(3, tempIntermediateTable);
		java.lang.String sql = DDLSQLGenarator.getCreateStatement(tempTableDet, null, "InnoDB");
		// The DDL runs in a new transaction, suspending any existing one.
		SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
		// Plain copy with no truncate: the intermediate table was just created and starts empty.
		appendData(tempTableName, tempIntermediateTable,clientCols , false, columnNamesForSelect, uniqueCols);
		return tempIntermediateTable;
	}

    private static void _decreaseTableExistingRowCount(DataObject origTable,ZDBRequest req) throws Exception{
        // The ZRTableResource values are positional: 0 is the db id, 1 the table id and 2 the row
        // count. A count of 500 is passed as -500, taking the stored count to zero.
        Row tableResTable = origTable.getFirstRow("ZRTableResource");
        List rowList = tableResTable.getValues();
        Long tableRowCount = (Long) rowList.get(2);
        Long dbId = (Long) rowList.get(0);
        Long tableId = (Long) rowList.get(1);
        ZRResource.updateTableRowCount(Long.valueOf(-1L*tableRowCount), dbId, tableId, req);
    }

	public static int deleteMissingExtraRows(String origTableName, String tempTableName, String pkColName, String onClause, Adapter extraRowDelAdapter, NewTxnAndSqlLogBinDets ttTxnSqlLogBin) throws Exception
	{
		String tempTableExtraRowDelQry = SQLQueryAPI.getSQLString("ZDBTempTableExtraRowDelQry", new Object[][]{{"PKCOLNAME", pkColName},
			{"TEMPTABLENAME", tempTableName}, {"EXISTTABLENAME", origTableName},{"ONCLAUSE", onClause}}, true);
        logger.log(Level.INFO,"Deleting missing or extra rows in import .. tempTableExtraRowDelQry :: "+tempTableExtraRowDelQry);
		Object[] affectedCount = SQLQueryAPI.executeUpdateInNewTxn(tempTableExtraRowDelQry, extraRowDelAdapter, ttTxnSqlLogBin);
        // Element 0 of the returned array is the affected-row count.
        return (Integer) affectedCount[0];
	}

	public static int deleteMissingRowsForDelUpdAdd(String origTableName, String tempTableName, String pkColName, Adapter extraRowDelAdapter) throws Exception
	{
		// The ON clause joins aliases T1 and T2 on the PK column only.
		String onClause = getSQLSETstring("T1", "T2", new String[]{pkColName});
        String missingRowDelQry = SQLQueryAPI.getSQLString("ZDBDeleteMissingRecordsQry", new Object[][]{{"TEMPTABLENAME", tempTableName},
			{"EXISTTABLENAME", origTableName},{"ONCLAUSE", onClause}, {"PKCOLNAME", pkColName}});
        logger.log(Level.INFO,"Deleting missing rows in import .. missingRowDelQry :: "+missingRowDelQry);
        return SQLQueryAPI.executeUpdate(missingRowDelQry, extraRowDelAdapter);
	}

    public static int updateTempTableInUpdateAdd(String origTableName, String tempTableName, String onClause, String setStr, ZDBRequest request,Adapter adapter, NewTxnAndSqlLogBinDets ttTxnSqlLogBin) throws Exception
	{
		String tempTableUpdateQuery = SQLQueryAPI.getSQLString("ZDBTempTableUpdateQuery", new Object[][]{{"TEMPTABLENAME",tempTableName},{"EXISTTABLENAME",origTableName},{"ONCLAUSE",onClause},{"SETSTR",setStr}}, true);
        Object[] updateRowCntAndWarns = SQLQueryAPI.executeUpdateInNewTxn(tempTableUpdateQuery, adapter, ttTxnSqlLogBin);
		logger.log(Level.SEVERE,"Execution of temp table update query finished {0} ", tempTableUpdateQuery);
		return (Integer) updateRowCntAndWarns[0];
	}

	public static void updateOriginalTableInUpdateAdd(String origTableName, String fileName, String reqOption, String colsTobeUpdated, Adapter adapter) throws Exception
	{
		String existUpdateQuery = SQLQueryAPI.getSQLString("ZDBOrignalTableUpdateQuery", new Object[][]{{"TABLENAME",origTableName},{"REQOPTION",reqOption},
				{"FILENAME",fileName},{"COLLIST",colsTobeUpdated}}, true);
        SQLQueryAPI.executeUpdate(existUpdateQuery, adapter);
	}

	public static void updateExistTableInOldImplmn(String origTableName, String tempTableName, String updateStr, String zdbColList,
                                                    ZDBRequest request, ImportState is, Adapter adapter, String columnNamesForSelect, ArrayList<String> clientCols,
                                                    NewTxnAndSqlLogBinDets ttTxnSqlLogBin, boolean eliminateDuplicates, Object[] uniqueCols) throws Exception {

		String existUpdateQuery = "";
		// PG with a user PK uses the _uk query and afterwards replaces the original table with the
		// temp table. All other cases update the existing table in place with updateStr.
		boolean pgWithUserPK = (uniqueCols[0] != null && ZDBGeneralUtil.isPGBuild());
		if (pgWithUserPK) {
			existUpdateQuery = SQLQueryAPI.getSQLString("ZDBExistTableUpdateQuery_uk", new Object[][] { { "EXISTTABLENAME", origTableName }, { "COLUMNLIST", zdbColList }, { "TEMPTABLENAME", tempTableName } }, true);
		} else {
			existUpdateQuery = SQLQueryAPI.getSQLString("ZDBExistTableUpdateQuery", new Object[][] { { "EXISTTABLENAME", origTableName }, { "COLUMNLIST", zdbColList }, { "TEMPTABLENAME", tempTableName }, { "UPDATESTR", updateStr } }, true);
		}

		try {
			// Ownership is checked before any table is modified.
			is.throwExceptionIfItIsNotMyImport();
			// On PG builds duplicates are always removed from the temp table, whatever
			// eliminateDuplicates says. The user PK column is passed when one exists.
			if (eliminateDuplicates || ZDBGeneralUtil.isPGBuild()) {
				ZDBImportUtil.createPkEliminateDups(tempTableName, adapter, columnNamesForSelect, clientCols, null, ttTxnSqlLogBin, uniqueCols[0] != null ? (String) uniqueCols[0] : null);
			}
			SQLQueryAPI.executeUpdate(existUpdateQuery, adapter);

			if (pgWithUserPK) {
				QueryUpdaterUtil.renameTableAndDropTable(tempTableName, origTableName, adapter, ttTxnSqlLogBin);
			}
		} catch (SQLException se) {
            // Same duplicate and NOT NULL mapping as in appendData, but the query reported is the
            // update query.
            if(se.getErrorCode() ==1062 || "23505".equals(se.getSQLState())) {
               int errType = errorInWhatKindOfCol(se, uniqueCols);
               switch (errType) {
			   case 1:
            	   throw new ZDBException(ZDBMetaDataErrorCodes.DUPLICATE_ENTRY_FOR_USER_PK_COLUMN, new Object[] { "" }, se, existUpdateQuery);
               case 2:
            	   throw new ZDBException(ZDBMetaDataErrorCodes.DUPLICATE_ENTRY_FOR_AUTO_NUMBER_COLUMN, new Object[] { "" }, se, existUpdateQuery);
               default:
            	   throw new ZDBException(ZDBMetaDataErrorCodes.DUPLICATE_ENTRY_FOR_AUTO_NUMBER_COLUMN, new Object[] { "" }, se, existUpdateQuery);
            }
            } else if("23502".equals(se.getSQLState())){
            	throw new ZDBException(ZDBMetaDataErrorCodes.POSTGRES_NOT_NULL_CONSTRAINT_VIOLATION, new Object [] {""}, se);
            }else{
                throw se;
            }
        }
		logger.log(Level.SEVERE,"Execution of exist table update query finished {0}",existUpdateQuery);
	}

    public static int selectDataIntoOutFile(final String origTableName, final String tempTableName, final String selColStr, final String onClause, final String fileName, final ZDBRequest request, final Adapter adapter, final String columnNamesForSelect, final ArrayList<String> clientCols, final String[] matchCols, final NewTxnAndSqlLogBinDets ttTxnSqlLogBin, final Boolean eliminateDuplicates, final Object[] uniqueCols) throws Exception {
        final String selIntoOutFileQry = SQLQueryAPI.getSQLString("ZDBUpdAddSelIntoQryForSlave", new Object[][] { { "SELCOLSTR", selColStr }, { "TEMPTABLENAME", tempTableName }, { "EXISTTABLENAME", origTableName }, { "ONCLAUSE", onClause }, { "FILENAME", fileName } });
        ImportDataController.logger.log(Level.INFO, "selIntoOutFileQry :: " + selIntoOutFileQry);
        if (eliminateDuplicates || ZDBGeneralUtil.isPGBuild()) {
            ZDBImportUtil.createPkEliminateDups(tempTableName, adapter, columnNamesForSelect, clientCols, matchCols, ttTxnSqlLogBin, (uniqueCols[0] != null) ? ((String)uniqueCols[0]) : null);
        }
        return Integer.parseInt(SQLQueryAPI.getResultFromVariable(selIntoOutFileQry, "abc", 0, 0, adapter));
    }

    public static String getSQLONstring(final String table1, final String table2, final String operator, final String[] colList, final boolean includeNullCheck) {
        if (colList != null && colList.length > 0) {
            final StringBuilder onStr = new StringBuilder(64);
            final String and = " AND ";
            String colName = null;
            for (int colCnt = colList.length, cnt = 0; cnt < colCnt; ++cnt) {
                colName = colList[cnt];
                if (includeNullCheck) {
                    onStr.append("(");
                }
                onStr.append(table1 + "." + colName + " " + operator + " " + table2 + "." + colName);
                if (includeNullCheck) {
                    onStr.append(" OR (" + table1 + "." + colName + " IS NULL" + and + table2 + "." + colName + " IS NULL ))");
                }
                onStr.append(and);
            }
            final int index = onStr.lastIndexOf(and);
            onStr.delete(index, index + and.length());
            return onStr.toString();
        }
        return "";
    }

    public static String getSQLSETstring(final String table1, final String table2, final String[] colList) {
        final StringBuilder setStr = new StringBuilder(64);
        for (final String colName : colList) {
            if (ZDBGeneralUtil.isPGBuild()) {
                setStr.append(colName + " = " + table2 + "." + colName + " ,");
            }
            else {
                setStr.append(table1 + "." + colName + " = " + table2 + "." + colName + " ,");
            }
        }
        final int index = setStr.lastIndexOf(" ,");
        setStr.delete(index, index + 2);
        return setStr.toString();
    }

    public static String getSQLSETstring(final String table1, final String table2, final String[] colList, final ArrayList<String> setNullColList) {
        final StringBuilder setStr = new StringBuilder(64);
        for (final String colName : colList) {
            if (setNullColList.contains(colName)) {
                setStr.append(table1 + "." + colName + " =  NULL  ,");
            }
            else {
                setStr.append(table1 + "." + colName + " = " + table2 + "." + colName + " ,");
            }
        }
        final int index = setStr.lastIndexOf(" ,");
        setStr.delete(index, index + 2);
        return setStr.toString();
    }

    public static String getSQLUPDATEstring(final String table1, final String table2, final String[] colList) {
        return getSQLSETstring(table1, table2, colList);
    }

    public static String getSQLUPDATEstring(final String table1, final String table2, final String[] colList, final ArrayList<String> setNullColList) {
        if (setNullColList != null && setNullColList.size() > 0) {
            return getSQLSETstring(table1, table2, colList, setNullColList);
        }
        return getSQLSETstring(table1, table2, colList);
    }

    public static String[] getDBColInfo(final ArrayList colInfo, final int whichStringInfo) {
        final String[] colNames = new String[colInfo.size()];
        for (int i = 0; i < colInfo.size(); ++i) {
            colNames[i] = ((Object[])colInfo.get(i))[whichStringInfo].toString();
        }
        return colNames;
    }

    public static HashMap getUserColToZDBColMap(final ArrayList colInfo, final int key, final int value) {
        final HashMap hm = new HashMap();
        for (int size = colInfo.size(), i = 0; i < size; ++i) {
            final Object[] colDet = (Object[])colInfo.get(i);
            final String keyStr = colDet[key].toString();
            final String valStr = colDet[value].toString();
            hm.put(keyStr, valStr);
        }
        return hm;
    }

    public static String[] getDBcolNamesForDisNames(final ArrayList colInfo, final String[] colDisNames) {
        if (colDisNames != null && colDisNames.length > 0) {
            final String[] dbColNames = new String[colDisNames.length];
            int exIndex = 0;
            for (int i = 0; i < colInfo.size(); ++i) {
                final Object[] curCol = (Object[])colInfo.get(i);
                final String curDisName = curCol[2].toString();
                if (ZDBImportUtil.isFound(colDisNames, curDisName, true)) {
                    dbColNames[exIndex] = curCol[1].toString();
                    ++exIndex;
                    if (exIndex == colDisNames.length) {
                        break;
                    }
                }
            }
            return dbColNames;
        }
        return null;
    }

    public static ImportResult parseAndWriteCSV(final ZDBRequest request, final ImportConfig ic, final ZRUserTableSeqIDGenerator gen, final StringBuilder enterData, final String dbTableName, final boolean isUpdate, final boolean isNewImpImplmn) throws Exception {
        final long startTime = System.currentTimeMillis();
        final ImportResult ir = new ImportResult();
        String[] arr = null;
        String[] nextLine = null;
        boolean isPgBuild = ZDBGeneralUtil.isPGBuild();
        ir.totCols = ic.dataTypes.size();
        ir.objId = request.getLongParam("OBJID", null);
        final Reader[] lowerReader = new Reader[1];
        Writer lowerWriter = null;
        long skipRows = ic.skipTop;
        try {
            final ImportState is = (request.getAttribute("ZDBIMPORTSTATE") == null) ? null : ((ImportState)request.getAttribute("ZDBIMPORTSTATE"));
            final int maxRowPerFile = Integer.parseInt(ZDBGlobalSettings.get("localdb.sch.max.row.per.file"));
            final CSVParser parser = ic.getReader(enterData, lowerReader);
            final File tempFile = ZDBFileUtil.createTempFile("ParsedData", ".csv", PARSED_FILE_DIR);
            lowerWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile.getAbsolutePath()), "UTF-8"));
            final CSVPrinter writer = new CSVPrinter(lowerWriter);
            if (ic.headerPresent) {
                CSVUtil.getNextLine(parser);
            }
            while (skipRows > 0L && null != CSVUtil.getNextLine(parser)) {
                ir.reportMsg.append(I18NAPI.get(request).f("zrpt.importutil.import_rpt.skipreq", parser.getLineNumber()));
                --skipRows;
                ++ir.skipRowCnt;
            }
            int tooManySkip = 0;
            final ArrayList<String> curRow = new ArrayList<String>();
            if (request.getAttribute("LOCATION") != "CLOUDDATABASE") {
                arr = CSVUtil.getNextLine(parser);
            }
            final Map colIdxVsLocName = new HashMap();
            final List warnedRows = new ArrayList();
            rowLoop: while (arr != null) {
                nextLine = CSVUtil.getNextLine(parser);
                if (ic.skipLast && nextLine == null) {
                    break;
                }
                // rows the reader could not parse are marked with this prefix
                if (arr[0].compareTo("\u0000\u0001SKIP") == 0) {
                    ++tooManySkip;
                    ir.reportMsg.append(I18NAPI.get(request).f("zrpt.importutil.import_rpt.rownotparse", (nextLine == null) ? parser.getLineNumber() : (parser.getLineNumber() - 1)));
                    if (tooManySkip > 250) {
                        ir.reportMsg.append(I18NAPI.get(request).f("zrpt.importutil.import_rpt.rowskiped", (nextLine == null) ? parser.getLineNumber() : (parser.getLineNumber() - 1)));
                        break;
                    }
                    arr = nextLine;
                }
                else {
                    curRow.clear();
                    int writeStatus = -1;
                    int rowIndex = 0;
                    try {
                        String fileType = getFileTypeFromReq(request);
                        boolean isScheduledImport = request.getAttribute("ZDB_IS_SCHEDULED") != null ? (boolean)(Boolean)request.getAttribute("ZDB_IS_SCHEDULED") : false;
                        if (fileType != null && fileType.equalsIgnoreCase("DATABASE") && isScheduledImport && ZDBImportSchedule.isScheduled(getRequiredObjIdFromRequest(request)) != null) {
                            rowIndex = ((int)is.getCurrentBatchCount() - 1) * maxRowPerFile;
                            rowIndex += parser.getLineNumber();
                        }
                        else {
                            rowIndex = parser.getLineNumber();
                        }
                        writeStatus = writeCSVRow((nextLine == null) ? rowIndex : (rowIndex - 1), arr, curRow, ic, ir, request, colIdxVsLocName, isPgBuild);
                    }
                    catch (NullPointerException npe) {
                        final int maxDebugInfoLen = 1024;
                        final StringBuilder sb = new StringBuilder(1024);
                        sb.append("IMPORTDEBUG_ROW:");
                        for (final String col : arr) {
                            if (sb.length() + col.length() > 1024) {
                                sb.append("LOGLENGTHEXCEEDED");
                                break;
                            }
                            sb.append(col).append(':');
                        }
                        final Object additionalLogParams = request.getAttribute("ADDITIONALLOGPARAMS");
                        if (additionalLogParams != null) {
                            sb.append(additionalLogParams);
                        }
                        request.setAttribute("ADDITIONALLOGPARAMS", sb.toString());
                        throw npe;
                    }
                    switch (writeStatus) {
                        case -2: {
                            if (ic.onImError == 1) {
                                ++ir.skipRowCnt;
                                setConversionStatusMsg(1, ir, "SKIP", "", (nextLine == null) ? rowIndex : (rowIndex - 1), -1, request);
                                arr = nextLine;
                                continue;
                            }
                            if (ic.onImError == 2) {
                                ir.isError = true;
                                setConversionStatusMsg(2, ir, "STOP IMPORT PROCESS", "", (nextLine == null) ? rowIndex : (rowIndex - 1), -1, request);
                                break rowLoop;
                            }
                            break;
                        }
                        case -1: {
                            ++ir.successRowCnt;
                            break;
                        }
                        case 3: {
                            ++ir.warnRowCnt;
                            warnedRows.add((nextLine == null) ? rowIndex : (rowIndex - 1));
                            break;
                        }
                    }
                    final int colLen = curRow.size();
                    writer.print(String.valueOf(gen.nextValue()));
                    for (int k = 0; k < colLen; ++k) {
                        writer.print(curRow.get(k));
                    }
                    writer.println();
                    arr = nextLine;
                }
            }
            if (ZDBUtil.IS_ONPREMISE_BUILD && APIFactoryProvider.getZRGeneralUtil().isTrimmedBuild()) {
                boolean isNotNull = false;
                for (final Integer i : ic.geoDataTypes) {
                    if (i != null) {
                        isNotNull = true;
                    }
                }
                if (isNotNull && !APIFactoryProvider.getZRGeneralUtil().isAddOnDownloaded("mapdata")) {
                    throw new ZDBException(ZDBImportErrorCodes.ZROP_MAPDATA_UNAVAILABLE, null, null);
                }
            }
            checkAndUpdateGeoRoleWarningsIfAny(colIdxVsLocName, ic.geoDataTypes, ir, warnedRows, request);
            for (int l = 0; l < ir.totCols; ++l) {
                if (ic.dataTypes.get(l) == -2L) {
                    ++ir.skipColCnt;
                }
            }
            final ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(final Object callBackData) throws Exception {
                    ImportDataController.validateImportRowCount(dbTableName, request, ir, isNewImpImplmn);
                    return true;
                }
            };
            ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
            ir.parsedFile = tempFile.getPath();
            return ir;
        }
        finally {
            try {
                if (lowerReader[0] != null) {
                    lowerReader[0].close();
                }
            }
            catch (Exception e) {
                ImportDataController.logger.log(Level.SEVERE, "Stack Trace : ", e);
            }
            try {
                if (lowerWriter != null) {
                    lowerWriter.close();
                }
            }
            catch (Exception e) {
                ImportDataController.logger.log(Level.SEVERE, "Stack Trace : ", e);
            }
            RequestLogUtil.addToAddtnlLogParams(request, " Time Taken for parseAndWriteCSV : " + (System.currentTimeMillis() - startTime));
        }
    }

    public static Integer getColMaxSize(final Long subType, final String value, final Integer curSize) {
        Integer maxSize = ZDBUserDefinedTypeAPI.getMaxSize(subType);
        if (maxSize == null) {
            maxSize = -1;
        }
        if ((subType.equals(ZDBUserDefinedTypeAPI.PLAIN) || subType.equals(ZDBUserDefinedTypeAPI.MULTI_LINE)) && maxSize < value.length()) {
            maxSize = value.length() + (50 - value.length() % 50);
        }
        return (maxSize.compareTo(curSize) < 0) ? curSize : maxSize;
    }

    public static int writeCSVRow(final int rowIndex, final String[] srcData, final ArrayList<String> csvRow, final ImportConfig ic, final ImportResult ir, final ZDBRequest req, final Map<Integer, Map> colIdxVsLocName, final boolean isPgBuild) throws Exception {
        int colIndex = 1;
        boolean isWarned = false;
        final String[] errorMsg = { null };
        boolean isUserPk = false;
        if (ic.fieldnullable == null) {
            ic.fieldnullable = new ArrayList<Boolean>();
            for (int k = 0; k < ir.totCols; ++k) {
                ic.fieldnullable.add(Boolean.TRUE);
            }
        }
        for (int i = 0; i < ir.totCols; ++i) {
            isUserPk = false;
            final String fieldName = ic.fieldNames.get(i);
            if (fieldName.equalsIgnoreCase(ic.userPKColFieldName)) {
                isUserPk = true;
            }
            errorMsg[0] = "NONE";
            final Long subType = ic.dataTypes.get(i);
            final boolean isnullable = (i < ic.fieldnullable.size()) ? ic.fieldnullable.get(i) : Boolean.TRUE;
            if (subType != -2L) {
                final String value = (i < srcData.length) ? srcData[i] : "";
                final Integer maxSize = getColMaxSize(subType, value, ic.colSize.get(i));
                if (!maxSize.equals(-1) && !ic.colSize.get(i).equals(maxSize)) {
                    ic.colSize.set(i, maxSize);
                }
                boolean truncateMilliSeconds = true;
                if (ir.objId != null && ir.objId > 0L) {
                    final ViewConfig vc = ZDBCacheAPI.getConfig(ir.objId, req);
                    truncateMilliSeconds = ((vc.getViewProp("import.milliseconds") != null) ? Boolean.parseBoolean(vc.getViewProp("import.milliseconds").toString()) : true);
                }
                Integer georole = null;
                if (GEO.equals(subType) || GEO_NUM.equals(subType)) {
                    georole = ic.geoDataTypes.get(i);
                    if (GEO.equals(subType) && !value.isEmpty()) {
                        if (!colIdxVsLocName.containsKey(i)) {
                            colIdxVsLocName.put(i, new LinkedHashMap());
                        }
                        colIdxVsLocName.get(i).put(value.toLowerCase(), rowIndex);
                    }
                }
                final String cVal = ZDBUserDefinedTypeAPI.convertForImport(subType, (int)maxSize, value, ic.getDateFormat(i), ic.currencyCountry.get(i)[0], errorMsg, req, ic.isAppliedTZone(i), ic.getUserTZone(), ic.separators, truncateMilliSeconds, isnullable, georole, isUserPk, isPgBuild, ic.isIntegMode || ic.isCRMInteg);
                if (subType == 18L && (!ic.autoNumNullCheck || !cVal.contains("\\N"))) {
                    ic.autoNumNullCheck = false;
                }
                final int convertStatus = getConvertStatus(errorMsg[0], req);
                if (convertStatus != -1 && ic.typeUpgradable) {
                    final Long newType = getUpgradedType(subType);
                    if (newType != subType) {
                        // retry the same column with the upgraded type
                        ic.dataTypes.set(i, newType);
                        --i;
                        setConversionStatusMsg(-3, ir, ZDBUserDefinedTypeAPI.getSubTypeDispName(subType), ZDBUserDefinedTypeAPI.getSubTypeDispName(newType), rowIndex, colIndex, req);
                        continue;
                    }
                }
                if (-1 == convertStatus) {
                    csvRow.add(cVal);
                    ++colIndex;
                }
                else if (3 == convertStatus) {
                    csvRow.add(cVal);
                    ++colIndex;
                    isWarned = true;
                    setConversionStatusMsg(convertStatus, ir, errorMsg[0], value, rowIndex, i, req);
                }
                else {
                    if (-2 != convertStatus || 0 != ic.onImError) {
                        setConversionStatusMsg(convertStatus, ir, errorMsg[0], value, rowIndex, i, req);
                        return convertStatus;
                    }
                    csvRow.add(ZDBUserDefinedTypeAPI.getResetValueForType(subType, isnullable));
                    ++colIndex;
                    setConversionStatusMsg(0, ir, errorMsg[0], value, rowIndex, i, req);
                    isWarned = true;
                }
            }
        }
        return isWarned ? 3 : -1;
    }

    public static int getConvertStatus(final String statusMsg, final ZDBRequest req) {
        final String err = I18NAPI.g(req, "zrpt.importutil.importfail.err");
        final String warn = I18NAPI.g(req, "zrpt.importutil.importfail.warn");
        if (statusMsg.startsWith(err)) {
            return -2;
        }
        if (statusMsg.startsWith(warn)) {
            return 3;
        }
        return -1;
    }

	/**
	 * Appends the status of a particular column for a row to the report message
	 * @param status status of the column ( till this point)
	 * @param ir the import result whose report message is appended to
	 * @param statusMsg the status msg 
	 * @param colStr the string that was imported
	 * @param rowNum the row which is being processed
	 * @param colNum the column that is being processed
	 * @param req the request used for localization
	 */
	public static void setConversionStatusMsg(int status, ImportResult ir, String statusMsg,String colStr ,int rowNum,int colNum, ZDBRequest req)
	{
		// only the first 100 warned or skipped rows are reported in detail
		switch(status)
		{
		case 0:
			if(ir.warnRowCnt+ir.skipRowCnt<100)
			{
			// Here the import-failure wording is replaced by the reset wording. Case 3 replaces it
			// with the warning wording instead.
			ir.reportMsg.append(I18NAPI.get(req).f("zrpt.importutil.import_rpt.throw_err",rowNum,colNum,EscapeUtil.escSplCharsAsHTML(colStr),statusMsg.replace(I18NAPI.g(req,"zrpt.importutil.importfail.err"), I18NAPI.g(req,"zrpt.importutil.import_rpt.reset")+" ")));
			}
			break;
		case 1: if(ir.warnRowCnt+ir.skipRowCnt<100){
				ir.reportMsg.append(I18NAPI.get(req).f("zrpt.importutil.import_rpt.import_rows_skip",rowNum));
			}
			break;
		case 2:
			ir.reportMsg.append(I18NAPI.get(req).f("zrpt.importutil.import_rpt.invalid_data",rowNum));
			break;
		case 3:if(ir.warnRowCnt+ir.skipRowCnt<100)
			{
			ir.reportMsg.append(I18NAPI.get(req).f("zrpt.importutil.import_rpt.throw_err",rowNum,colNum,EscapeUtil.escSplCharsAsHTML(colStr),statusMsg.replace(I18NAPI.g(req,"zrpt.importutil.importfail.err"), I18NAPI.g(req,"zrpt.importutil.importfail.warn"))));
			}
			break;
		case -3:
			break;
		default:
			ir.reportMsg.append(I18NAPI.get(req).f("zrpt.importutil.import_rpt.throw_err",rowNum,colNum,EscapeUtil.escSplCharsAsHTML(colStr),statusMsg));
			break;
		}
	}

	/**
	 * This function sets a higher level type to a graded type.
	 * @param subType the type
	 * @return the best rated suggestion for a type
	 */
	public static Long getUpgradedType(Long subType)
	{
		// Types widen one step along POSITIVE_NUMBER, NUMBER, DECIMAL_NUMBER, PLAIN and
		// MULTI_LINE. Any other type is returned unchanged, and a null subType throws.
		if(subType.equals(ZDBUserDefinedTypeAPI.POSITIVE_NUMBER))
			return ZDBUserDefinedTypeAPI.NUMBER;
		else if(subType.equals(ZDBUserDefinedTypeAPI.NUMBER))
			return ZDBUserDefinedTypeAPI.DECIMAL_NUMBER;
		else if(subType.equals(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER))
			return ZDBUserDefinedTypeAPI.PLAIN;
		else if(subType.equals(ZDBUserDefinedTypeAPI.PLAIN))
			return ZDBUserDefinedTypeAPI.MULTI_LINE;
		else
			return subType;

	}

	/**
	 * Validates if adding the specified data rows will contravene the max lines allowed for this user. If so throws an exception.
	 * @param dbTableName the table name, if the table is created already.
	 * @param request the request containing the metadata like DB etc.
	 * @param ir The actual result whose rowcounts has to be populated.
	 * @param isNewImportImplmn whether the new import implementation is in use
	 * @throws Exception FILE_EXCEEDS_IMPORT_LINES if the number of lines exceeds the allowed maximum
	 */
	public static void validateImportRowCount(String dbTableName, ZDBRequest request, ImportResult ir,boolean isNewImportImplmn) throws Exception
	{
		ZDBDomainMap dm = request.getDomainMap();

		long tableCount=0;
		String impType=getImportTypeFromReq(request);
		boolean canCommit = true;
		// A ZOHO_CANCOMMIT request parameter wins over the attribute of the same name, and commit
		// defaults to true when neither is set.
		if(request.getOptionalBooleanParam("ZOHO_CANCOMMIT")==null){
			canCommit = (request.getAttribute("ZOHO_CANCOMMIT")==null)? true : (Boolean)request.getAttribute("ZOHO_CANCOMMIT");
		}else{
			canCommit = request.getOptionalBooleanParam("ZOHO_CANCOMMIT");
		}
		boolean isGAnalyticsImport   = request.getAttribute("IS_GANALYTICS")!=null? (Boolean)request.getAttribute("IS_GANALYTICS")  : false;
		// For Google Analytics imports the ZOHO_CANCOMMIT attribute overrides the parameter
		// whenever the attribute is present.
		if (isGAnalyticsImport){
			canCommit = request.getAttribute("ZOHO_CANCOMMIT")!=null? (Boolean)request.getAttribute("ZOHO_CANCOMMIT") : canCommit;
		}

		// The existing table's row count is read only when the table exists and the import neither
		// appends nor, under the new implementation with commit disabled, truncates or deletes
		// before adding.
		if(dbTableName!=null && !(impType.equals("APPEND") || ((impType.equals("TRUNCATEADD") || impType.equals("DELETEUPDATEADD")) && (canCommit==false) && isNewImportImplmn) )){
			boolean old_row_count_model = true;
			if(ZDBGlobalSettings.get("zrresource.import.rowcheck.isenabled", "false").equals("true")) {
				try{
					/* If the DB owner's ZUID is enabled in zrresource.import.rowcheck.enable.zuids, the row count is taken from ZRResource.
					 * Otherwise, or on any exception, the "ZDBTableRowCount" query is used. */

					long objId;
					if(ir.objId == null) {
						objId = (Long) request.getAttribute("OBJID");
					}else {
						objId = ir.objId;
					}
					ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
					Long dbId = vc.getDBID();
					long zuId = ZDBSecurityAPI.getDBOwnerZUID(dbId, request);

					if(ZDBGlobalSettings.isNewImplmn(zuId, "zrresource.import.rowcheck.enable.zuids")) {

						String createdByService = ZDBCacheAPI.getDBConfig(dbId, request).getCreatedByService();
						boolean isIntegReq = ZDBMetaDataAPI.INTEGSERVICELIST.contains(createdByService);
						//Databases created by integration services are not counted through ZRResource
						if(!isIntegReq) {
							tableCount = ZRResource.getTableRowCountbyObjId(objId);
						}
						// This is cleared even for integration databases, so their count stays 0
						// and the row-count query is not run for them.
						old_row_count_model = false;

						logger.log(Level.SEVERE, "Zrresource row count for table:{0}",tableCount);
					}
				}catch(Exception e){
					logger.log(Level.SEVERE, "Error in fetch resource count from Zrresource table",e);
					// Any failure, including a missing OBJID attribute, falls back to the
					// row-count query.
					old_row_count_model = true;
				}
			}
			if(old_row_count_model){
				String tableCountQuery = SQLQueryAPI.getSQLString("ZDBTableRowCount", new Object[][] { { "TABLENAME", dbTableName } });
				tableCount = (Long)SQLQueryAPI.getFirstValue(tableCountQuery, null);
			}
			ir.tableRowCountOld = tableCount;
		}

		ir.totalRowCnt = ir.successRowCnt+ir.warnRowCnt+ir.skipRowCnt;
		String fileType = getFileTypeFromReq(request);

		// DATABASE imports skip the line limit, but the old table row count is still recorded.
		if(fileType!=null && fileType.equalsIgnoreCase("DATABASE")){
			return;
		}

		//check for max numOfLines
		long totalLineCnt = ir.totalRowCnt;
		// max.allowed.lines must parse as a long, or this throws.
		long maxNumLines = Long.parseLong(ZDBGlobalSettings.get("max.allowed.lines"));
		// The owner's IMPORTROWLIMIT is read only when the global limit is exceeded, and the
		// larger of the two applies. With a global limit of 500000 and a user limit of 1000000, an
		// import of 700000 rows passes.
		if( totalLineCnt > maxNumLines){
			Long zuId = (Long) request.getAttribute("ZDB_OWNER_ZU_ID");
			// The database owner's ZUID is preferred over the requesting user's.
			zuId = zuId != null ? zuId.longValue() : request.getZUID();
			long numLinesForUser = Long.parseLong(ZDBUserProps.getUserProp("IMPORTROWLIMIT", request, zuId, "0"));

			maxNumLines = numLinesForUser > maxNumLines ? numLinesForUser : maxNumLines ;
		}
		if( totalLineCnt > maxNumLines){
			throw new ZDBException(FILE_EXCEEDS_IMPORT_LINES ,new Object[]{maxNumLines, totalLineCnt, dm.getSupportMailId(request)},null);
		}
	}

	/**
	 * Refreshes the data in the table
	 * @param tableDet the table's details
	 * @param ic the import configuration, with the table's field names
	 * @param req the request
	 * @throws Exception
	 */
	public static ImportResult refreshData(DataObject tableDet, ImportConfig ic, ZDBRequest req) throws Exception
	{

		String tableName =(String) tableDet.getFirstValue("TableDetails", 3);
		Long tableID = (Long)tableDet.getFirstValue("TableDetails", 1);
		ZRUserTableSeqIDGenerator gen = ZDBMetaDataUtil.getZRUserTableUniqueIDGenerator(tableID);
	    ImportResult ir = parseAndWriteCSV(req, ic, gen, (StringBuilder) null, null, false, false);
      
		// Parsing happens before the delete, so a parse error returns with the table's rows
		// untouched.
		if(ir.isError){
			return ir;
		}
		
		// Existing rows are deleted before the parsed file is loaded.
		String delQry  = SQLQueryAPI.getSQLString("ZDBDeleteAndImportData",new Object[][]{{"TABLENAME",tableName}});
		SQLQueryAPI.executeUpdate(delQry, null);
		
		ZDBImportUtil.loadDataToDB(ir.parsedFile, tableName, 0, ic.fieldNames, false, false);
		
		return ir;
	}

	/**
	 * Returns the comma separated column names of the ZOHO_NOT_TOBELISTED_COLUMNS parameter.
	 * @param req the request
	 */
	public static ArrayList getHiddenColsList(ZDBRequest req){
		ArrayList list=new ArrayList(10);
		String str=req.getParam("ZOHO_NOT_TOBELISTED_COLUMNS");
		if(str!=null){
			// Empty entries between commas are dropped, while duplicates and surrounding spaces
			// are kept.
			StringTokenizer colToken=new StringTokenizer(str,",");
			while(colToken.hasMoreTokens()){
				String colDet=colToken.nextToken();
				list.add(colDet);
			}
		}
		return list;
	}

	/**
	 * Used on the live edit page. Alters the column names and datatypes.
	 * @param req the request
	 * @param res the response
	 * @throws Exception
	 */
	public static ImportResult updateTable( ZDBRequestHttpImpl req,HttpServletResponse res)
	throws Exception
	{
		Long objId = req.getRequiredLongParam("OBJID");
		DataObject tableDet = ZDBMetaDataFetchUtil.getCompleteDBObject(objId, req);

		// The request body is saved as a temp CSV and its name is set as FILENAME before the
		// import config is initialised.
		File savedFile = ZDBFileUtil.createTempFile("ImportedData", ".csv", ZDBImportUtil.IMPORTED_FILE_DIR);
		ZDBFileUtil.writeStringToTempFile(savedFile, getAsCSVString(req));
		req.setAttribute("FILENAME", savedFile.getName());
		ImportConfig ic = new ImportConfig();
		// Column types are not widened while the table is being updated.
		ic.typeUpgradable = false;
		ic.initializeForFileUploaded(req);
		ic.identifyTableSchema(true, null, req);

		List<Row> colRows = DataUtils.getRowsAsList("ColumnDetails", tableDet);
		List<Row> zdbColRows = DataUtils.getRowsAsList("ZDBColumn", tableDet);
		Object viewId = tableDet.getFirstValue("ZDBView", 1);
		Object tblId = tableDet.getFirstValue("TableDetails", 1);
		// New view columns are numbered after the current highest ZDBViewColumn index.
		int viewIndex = DataUtils.getMaxIndex(tableDet, "ZDBViewColumn", 4) + 1;
		List<Long> dbSubTypes = new ArrayList<Long>();
		ArrayList<String> dbColNames = new ArrayList<String>();
		ArrayList hiddenColsList=getHiddenColsList(req);
		boolean changesPresent = false;
		for(int i = 0, j = ic.fieldNames.size(); i < j; i++) {
			String fieldName = ic.fieldNames.get(i);
			boolean colPresent = false;
			for(int k = 0,l = colRows.size(); k < l; k++) {
				Row r = colRows.get(k);
				if(r!=null && r.get(11).equals(fieldName)){
					// A matched column row is nulled so it cannot match a second field. A repeated
					// field name therefore becomes a new column. zdbColRows is assumed to be
					// index-aligned with colRows.
					colRows.set(k, null);
					// Existing columns keep their stored subtype, not the newly detected one.
					dbSubTypes.add((Long)zdbColRows.get(k).get(4));
					dbColNames.add((String)r.get(3));
					colPresent = true;
					break;
				}
			}
			if(!colPresent) {
				changesPresent = true;
				Long subType = ic.dataTypes.get(i);
				Integer geoRole = null;
				if(GEO.equals(subType) || GEO_NUM.equals(subType)){
					geoRole = ic.geoDataTypes.get(i);
				}
				dbSubTypes.add(subType);
				Row colRow = addColumnDetails(tableDet, tblId, viewId, fieldName, subType, geoRole, viewIndex++, hiddenColsList, req, ic.getDateFormat(i));
				dbColNames.add((String)colRow.get(3));
			}
		}
		String pkColName = null;
		List<Long> delColIds = new ArrayList<Long>();
		for(int i = 0,j = colRows.size();i < j;i++){
			Row r = colRows.get(i);
			if(r!=null){
				// A leftover column with a value in column 6 is kept as the key column, and the
				// last such column wins. Every other unmatched column is deleted.
				if(r.get(6) != null) {
					pkColName = (String)r.get(3);
				}else{
					delColIds.add((Long)r.get(1));
					tableDet.deleteRow(r);
					changesPresent = true;
				}
			}
		}

		// The key column name always goes first, even when it is null.
		dbColNames.add(0, pkColName);
		
		// Schema changes go through importData. Otherwise the data is only reloaded into the
		// unchanged table.
		if(changesPresent) {
			// Both updates share one modification time for the views that reference the deleted
			// columns.
			if(delColIds.size() > 0){
				long modTime = System.currentTimeMillis();
				SQLQueryAPI.executeUpdate("ZDBUpdateModTimeForAnalysisViews", new Object[][]{{"MODTIME",modTime},{"COLIDS",delColIds.toArray()}}, null);
				SQLQueryAPI.executeUpdate("ZDBUpdateMTimeForAViews_Crit", new Object[][]{{"MODTIME",modTime},{"COLIDS",delColIds.toArray()}}, null);
			}
			ic.fieldNames = dbColNames;

			ImportResult ir = importData(req, tableDet, ic, true, null, true);
			ZDBCacheAPI.setDesignModified(objId, req);
			return ir;
		}else{

			// try loading the new data
			ic.fieldNames = dbColNames;
			return refreshData(tableDet, ic, req);
		}
	}

	/**
	 * Reads the whole request body into memory in 1000-char chunks until read returns -1.
	 */
	public static String getAsCSVString(ZDBRequestHttpImpl req) throws Exception{
		StringBuilder strBuf = new StringBuilder();
		char[] cbuf = new char[1000];
		Reader reader = req.request.getReader();
		int len = -1;
		while((len = reader.read(cbuf,0,cbuf.length)) > -1) {
			strBuf.append(cbuf,0,len);
		}
		return strBuf.toString();
	}

	/**
	 * Throws only when raiseException is false. Custom domains get the shared-user error code.
	 */
	private static void  allowedRowCountFails(long zuId, boolean raiseException,ZDBRequest req) throws Exception {
		if(!raiseException){
			long allowedRowCount=ZDBPaymentAPI.getAllowedNoOfRows(zuId,req);
			ZDBDomainMap dm = req.getDomainMap();

			if(!dm.isCustomDomain())
				throw new ZDBException(ROWCNT_VIOLATION_CREATE_TBL,new Object[]{allowedRowCount},null);
			else
				throw new ZDBException(SHARED_USER_ROWCNT_VIOLATION,new Object[]{allowedRowCount},null);
		}

	}

    public static int getImportTransactionTimeOut() throws Exception
    {
        // Defaults to 1200, and a non-integer setting throws.
        String timeOut = ZDBGlobalSettings.get("zdb.imp.trans.timeout", "1200");
        return Integer.parseInt(timeOut);
    }

    public static String getModifiedCreatorURL(String url) throws Exception 
    {
    	// Every occurrence of the host is replaced, but only where it sits between slashes. A
    	// "/view-perma/" segment becomes "/csv/".
    	url = url.replace("/" + ZDBGlobalSettings.get("zr.creator.host") + "/", "/" + ZDBGlobalSettings.get("zr.creator.export.host") + "/");
    	url = url.replace("/view-perma/", "/csv/");
    	return url;
    }

    private static boolean logGsheetSchNewCols(ZDBRequest req) throws Exception{
    	boolean isSchRefetch = false;
		Object gSheetFetch = req.getAttribute("GSHEETSCHORREFETCH");
		// Returns false when the attribute is absent.
		isSchRefetch = gSheetFetch != null ? (boolean)gSheetFetch : false;
    	return isSchRefetch;
    }

    private static void logRowsAffected(long csvRowCount , long tempTableRowCount, ImportResult ir, ZDBRequest req, String tempTableName, String additionalMessage) throws Exception {
	    long rowsDiff = csvRowCount - tempTableRowCount;
    	// Logs only when the counts differ and the setting is enabled. The details go both to the
    	// logger and to the request log parameters.
    	if(rowsDiff != 0 && Boolean.parseBoolean(ZDBGlobalSettings.get("zr.enable.import.rowcount.logs", "false"))) {
	    	logger.log(Level.INFO, "row count by parser : {0}",csvRowCount);
	    	logger.log(Level.INFO, "row count by temp table load exec : {0}",tempTableRowCount);
	    	logger.log(Level.INFO, "actual row count difference : {0}",rowsDiff);
	    	logger.log(Level.INFO, "parsed file : {0}",ir.parsedFile);
	    	logger.log(Level.INFO, "imported file : {0}",req.getAttribute("FILENAME"));
	    	logger.log(Level.INFO, "temp table name : {0}",tempTableName);
	    	logger.log(Level.INFO, "additional info : {0}",additionalMessage);
	    	RequestLogUtil.addToAddtnlLogParams(req, "ROWCOUNT MISMATCH :: Parser row count: " +csvRowCount+" :: Temp Table exec row count: " +tempTableRowCount+" :: actual row count difference: " +rowsDiff+ " :: parsed file : " +ir.parsedFile+ " :: imported file: " +req.getAttribute("FILENAME")+" :: temp table name: " +tempTableName+" :: additionalMessage: " +additionalMessage);
	    }
    }
}
