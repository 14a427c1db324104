package com.adventnet.zoho.db.api;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataErrorCodes;
import com.adventnet.zoho.db.data.ZDBNavigation;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ImportConfig;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.qa.TableInfo;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.ZAChartTypes;
import com.adventnet.zoho.za.ZAQueryConstants;
import com.adventnet.zoho.za.ZAUIConstants;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.recruit.RecruitConstants;
import com.zoho.reports.connector.zcampaigns.ZCampaignsConstants;
import com.zoho.reports.framework.query.SQLQueryAPI;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class ZDBReportAPIServlet extends HttpServlet implements SQLQueryColConstants,
        ZDBImportErrorCodes, ZDBMetaDataErrorCodes,
        ZAQueryConstants, ZAChartTypes, ZDBDataErrorCodes,
        ZDBReportAPIErrorCodes, ZDBExportConstants,
        ZDBPricingConstants, ZAUIConstants, ZDBShareAPIConstants,ZDBSecurityErrorCodes,
        RecruitConstants,ConnectorConstants, ZCampaignsConstants
{

    private void readElementsAndSetAsAttributes(ZDBRequestHttpImpl request) throws Exception {
        HashMap params = null;
        boolean matchNullBool = false;

        boolean isUploadTool = Boolean.valueOf(request.getOptionalBooleanParam("ZOHO_UPLOADTOOL") == null)
                .booleanValue() ? false : request.getOptionalBooleanParam("ZOHO_UPLOADTOOL").booleanValue();

        RequestLogUtil.addToAddtnlLogParams(request, " IsUploadTool:" + isUploadTool);
        if (request.getParameter("ZOHO_IMPORT_DATA") != null) {
            params = ZDBImportUtil.writePasteData(request, "ZOHO_IMPORT_DATA", "ImportedData", "csv");
        } else {
            params = ZDBImportUtil.fileUpLoaded(request.request, "ImportedData", "csv");
        }

        String fileType = (String) params.get("ZOHO_IMPORT_FILETYPE");
        boolean isJSONOrXMLImp = "JSON".equalsIgnoreCase(fileType) || "XML".equalsIgnoreCase(fileType);

        if (isJSONOrXMLImp) { // JSON/XML content is converted to a CSV file before import
            String csvFileName = processJSONFileContent(params, request, fileType);
            params.put("FILENAME", csvFileName);
        }

        //Extract Import Params from Request
        String importType = (String) params.get("ZOHO_IMPORT_TYPE");
        String autoIdentify = (String) params.get("ZOHO_AUTO_IDENTIFY");
        String createTable = (String) params.get("ZOHO_CREATE_TABLE");
        String onError = (String) params.get("ZOHO_ON_IMPORT_ERROR");
        String skipTop = (String) params.get("ZOHO_SKIPTOP");
        String delimiter = isJSONOrXMLImp ? "0" : (String) params.get("ZOHO_DELIMITER");
        String quoted = isJSONOrXMLImp ? "2" : (String) params.get("ZOHO_QUOTED");
        String integration = (String) params.get("ZOHO_INTEGRATION");
        String dbId = (String) params.get("DBID");
        String tableName = (String) params.get("TABLENAME");
        String tableId = (String) params.get("TABLEID");
        String thousandSep = (String) params.get("ZOHO_THOUSAND_SEPARATOR");
        String decimalSep = (String) params.get("ZOHO_DECIMAL_SEPARATOR");
        String matchNulls = (String) params.get("ZOHO_MATCH_NULLS");


        //--------------- Important Import Params Checking Starts ---------------

        //Arguments checking

        if (importType == null || importType.trim().equals("")) {
            ZDBCommonExceptionAPI.throwParamNotFound("ZOHO_IMPORT_TYPE", request);
        } else if (!(importType.equalsIgnoreCase("APPEND") || 
                     importType.equalsIgnoreCase("UPDATEADD") ||
                     importType.equalsIgnoreCase("TRUNCATEADD") ||
                     importType.equalsIgnoreCase("DELETEUPDATEADD"))) {
            throw new ZDBException(INVALID_IMPORT_TYPE, new Object[] {importType}, null);
        }

        if (autoIdentify == null || autoIdentify.trim().equals("")) {
            ZDBCommonExceptionAPI.throwParamNotFound("ZOHO_AUTO_IDENTIFY", request);
        } else if (!(autoIdentify.equalsIgnoreCase("true") || autoIdentify.equalsIgnoreCase("false"))) {
            throw new ZDBException(INVALID_API_PARAM, new Object[] {autoIdentify, "ZOHO_AUTO_IDENTIFY", "true,false"}, null);
        }

        if (createTable == null || createTable.trim().equals("")) {
            ZDBCommonExceptionAPI.throwParamNotFound("ZOHO_CREATE_TABLE", request);
        } else if (!(createTable.equalsIgnoreCase("true") || createTable.equalsIgnoreCase("false"))) {
            throw new ZDBException(INVALID_API_PARAM, new Object[] {createTable, "ZOHO_CREATE_TABLE", "true,false"}, null);
        }

        if (onError == null || onError.trim().equals("")) {
            ZDBCommonExceptionAPI.throwParamNotFound("ZOHO_ON_IMPORT_ERROR", request);
        } else if (!(onError.equalsIgnoreCase("ABORT") ||
                     onError.equalsIgnoreCase("SKIPROW") ||
                     onError.equalsIgnoreCase("SETCOLUMNEMPTY"))) {
            throw new ZDBException(INVALID_ON_ERROR, new Object[] {"ZOHO_ON_IMPORT_ERROR", onError}, null);
        }

        if (skipTop == null || skipTop.trim().equals("")) {
            skipTop = "0";
        } else {
            try {
                Integer.parseInt(skipTop);
            } catch (NumberFormatException e) {
                throw new ZDBException(INVALID_API_PARAM, new Object[] {skipTop, "ZOHO_SKIPTOP", "Numbers"}, e);
            }
        }

        // Delimiter Checking
        if (delimiter != null && !delimiter.trim().equals("") && !delimiter.matches("^[0-4]$")) {
            throw new ZDBException(INVALID_API_PARAM, new Object[] {delimiter, "ZOHO_DELIMITER", "0,1,2,3 and 4"}, null);
        }

        //Quoted Checking
        if (quoted != null && !quoted.trim().equals("") && !(
            quoted.equalsIgnoreCase("0") || quoted.equalsIgnoreCase("1") || quoted.equalsIgnoreCase("2"))) {
            throw new ZDBException(INVALID_API_PARAM, new Object[] {quoted, "ZOHO_QUOTED", "0,1 and 2"}, null);
        }

        // Thousand separator Checking
        if (thousandSep != null && !thousandSep.trim().equals("") && !thousandSep.matches("^[0-3]$")) {
            throw new ZDBException(INVALID_API_PARAM, new Object[] {thousandSep, "ZOHO_THOUSAND_SEPARATOR", "0,1,2 and 3"}, null);
        }

        // Decimal Separator Checking
        if (decimalSep != null && !decimalSep.trim().equals("") && !decimalSep.matches("^[0-1]$")) {
            throw new ZDBException(INVALID_API_PARAM, new Object[] {decimalSep, "ZOHO_DECIMAL_SEPARATOR", "0 and 1"}, null);
        }

        // Match Nulls Checking
        if (matchNulls != null && !"true".equals(matchNulls) && !"false".equals(matchNulls)) {
            throw new ZDBException(INVALID_API_PARAM, new Object[] {matchNulls, "ZOHO_MATCH_NULLS", "boolean values"}, null);
        }

        matchNullBool = Boolean.parseBoolean(matchNulls); // No I18N

        //---------------- Important Import Params Checking Ends ----------------

        //Setting values as the attributes
        if (dbId!=null) {
            request.setAttribute("DBID", Long.parseLong(dbId));
        }
        if (tableName!=null) {
            request.setAttribute("TABLENAME", tableName);
        }
        if (tableId!=null) {
            request.setAttribute("TABLEID", Long.parseLong(tableId));
        }
        request.setAttribute("ZOHO_INTEGRATION", Boolean.parseBoolean(integration)); // No I18N
        request.setAttribute("FILENAME", params.get("FILENAME"));
        request.setAttribute("AUTOIDENTIFY", autoIdentify);
        request.setAttribute("CREATETABLE", createTable);
        request.setAttribute("ZOHO_IMPORT_TYPE", importType);
        request.setAttribute("DELIMITER", delimiter);
        request.setAttribute("SKIPTOP", skipTop);
        request.setAttribute("ZOHO_MATCHING_COLUMNS", params.get("ZOHO_MATCHING_COLUMNS"));
        request.setAttribute("QUOTED", quoted);
        request.setAttribute("ZOHO_ON_IMPORT_ERROR", onError);
        request.setAttribute("IMPORTCOLS", isJSONOrXMLImp ? null : params.get("ZOHO_SELECTED_COLUMNS"));
        request.setAttribute("COLUMNDATEFORMATS", params.get("ZOHO_COLUMN_DATEFORMAT"));
        request.setAttribute("USESAVED_COLUMNDATEFORMATS", params.get("ZOHO_COLUMN_DATEFORMAT_USESAVED"));
        request.setAttribute("TIME_GEN_COLUMN", params.get("ZOHO_TIME_GEN_COLUMN"));
        request.setAttribute("COMMENTCHAR", params.get("ZOHO_COMMENTCHAR"));
        request.setAttribute("DATEFORMAT", params.get("ZOHO_DATE_FORMAT"));
        request.setAttribute("THOUSAND_SEPARATOR", thousandSep);
        request.setAttribute("DECIMAL_SEPARATOR", decimalSep);
        request.setAttribute("MATCH_NULLS", matchNullBool);
        request.setAttribute("FILETYPE", fileType);
    }

    private void createTableInfo(ZDBRequestHttpImpl request, HttpServletResponse resp, long objId, String dbName, String tableName)
            throws Exception {
        ZDBSecurityAPI.validateIfDBOwnerForObject(objId, request, I18NAPI.getValForRequest(request, "zrpt.java.api.to_test_api"));
        resp.setContentType("text/plain; charset=UTF-8"); //No I18N
        String[] skipColArr = request.getParameterValues("ZOHO_QA_SKIP_COLUMNS");
        List<String> skipCol = null;
        if(skipColArr != null) {
            skipCol = Arrays.asList(skipColArr);
        }
        TableInfo.writeInfoForTable(objId, request, resp.getWriter(), skipCol);
    }

    private void checkTableInfo(ZDBRequestHttpImpl request, HttpServletResponse resp, long objId, String dbName, String tableName)
            throws Exception {
        ZDBSecurityAPI.validateIfDBOwnerForObject(objId, request, I18NAPI.getValForRequest(request, "zrpt.java.api.to_test_api"));
        String fileName = request.getParameter("TEST_FILENAME");
        resp.setContentType("text/plain; charset=UTF-8"); //No I18N
        TableInfo.checkIfInfoMatches(objId, fileName, request);
        resp.getWriter().println("Success"); //No I18N
    }

    private void handleGetInfo(ZDBRequestHttpImpl request, HttpServletResponse resp) throws Exception {
        Object[] details = getTableDetails(request, true, false);
        Long objId = (Long) details[0];
        Long dbId = (Long) details[2];
        ZDBSecurityAPI.validateIfOperationAllowed(objId, request, "CANREAD", " " + I18NAPI.getValForRequest(request, "zrpt.java.api.to_get_info"));

        ZDBReportAPIResponse.getInfoResp(request, resp.getWriter(), objId, dbId);
    }

    private void handleAPIUsage(ZDBRequestHttpImpl req, HttpServletResponse resp) throws Exception {
        Object[] details = getTableDetails(req, true, false);
        Long objId = (Long) details[0];
        Long dbId = (Long) details[2];
        ZDBSecurityAPI.validateIfOperationAllowed(objId, req, "CANREAD", " " + I18NAPI.getValForRequest(req, "zrpt.java.api.to_get_info"));
        long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
        float units = ZDBFrequencyAPI.getAPIUnitsSpent(zuId, req);
        resp.getWriter().println(units);
    }

    public static void getActualFieldsAndTypesForView(Long objId, ArrayList<Object[]> viewCols,
                                                      ArrayList<String> originalFields, ArrayList<Long> originalTypes,
                                                      ArrayList<String> dateformat) throws Exception {
        int j = viewCols.size();
        for (int i = 0; i < j; i++) {
            // column name, data type and date format of each view column
            Object[] viewCol = viewCols.get(i);
            String dbColName = (String) viewCol[2];
            Long dbTypeVal = (Long) viewCol[17];
            originalFields.add(dbColName);
            originalTypes.add(dbTypeVal);
            dateformat.add((String) viewCol[63]);
        }
    }

    public static void restoreSubTypesToOriginal(ImportConfig ic, ArrayList<String> originalFields,
                                                 ArrayList<Long> originalTypes, ArrayList<String> dateFormatArr,
                                                 Boolean restroreDateFormat) throws Exception {
        for (int i = 0; i < ic.fieldNames.size(); i++) {
            String fieldName = ic.fieldNames.get(i);
            Long dataType = ic.dataTypes.get(i);
            int index = ZDBImportUtil.containIgnoreCaseValue(originalFields, fieldName);
            // -2 marks a skipped column
            if (index > -1 && dataType.longValue() != -2L) {
                ic.dataTypes.set(i, originalTypes.get(index));
                if (restroreDateFormat) {
                    ic.dateFormatArr.set(i, dateFormatArr.get(index));
                }
            }

        }
    }

    private String getImportPermissionType(String importType) {
        String impPermType = "";
        if (importType.equalsIgnoreCase("APPEND")) {
            impPermType = "CANAPPENDIMPORT";
        } else if (importType.equalsIgnoreCase("UPDATEADD")) {
            impPermType = "CANUPDATEIMPORT";
        } else if (importType.equalsIgnoreCase("TRUNCATEADD")) {
            impPermType = "CANTRUNCATEIMPORT";
        } else if (importType.equalsIgnoreCase("DELETEUPDATEADD")) {
            impPermType = "CANDELUPDATEADDIMPORT";
        }

        return impPermType;
    }

    private void setTableDetails(ZDBRequest req) throws Exception {
        Long tblId = (Long) req.getAttribute("TABLEID");
        Object[] tblDet = null;
        Long dbId = null;
        if (tblId != null) {
            ViewConfig vc = ZDBCacheAPI.getConfig(tblId, req);
            tblDet = vc.viewDet;
            req.setAttribute("TABLENAME", (String)tblDet[1]); // No I18N
            dbId = (Long) tblDet[6];
        } else {
            dbId = (Long) req.getAttribute("DBID");
            if (dbId == null) {
                ZDBCommonExceptionAPI.throwParamNotFound("DBID", req);
            }
            if(req.getAttribute("TABLENAME")==null) {
                ZDBCommonExceptionAPI.throwParamNotFound("TABLENAME", req);
            }
            ZDBMetaDataUtil.checkObjectNameExists((String) req.getAttribute("TABLENAME"), dbId);
        }
        DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
        Object[] dbDet = dbConf.getDBDetails();
        req.setAttribute("DBNAME", dbDet[1]); // No I18N
    }

    private static void createEmptyDB(ZDBRequest req, HttpServletResponse response) throws Exception {
        boolean isPublic = false;
        String dbName = req.getRequiredParam("DBNAME", 50);
        String createdByService = req.getOptionalParameter("ZOHO_CREATEDBYSERVICE", 30);
        String dbDesc = req.getOptionalParameter("DBDESCRIPTION", 250);
        Long dbId = ZDBMetaDataAPI.createEmptyDB(dbName, dbDesc, isPublic, (createdByService==null?"zdbintegcreator":createdByService), req);
        PrintWriter out = response.getWriter();
        out.print("<response><dbid>" + dbId + "</dbid></response>");
    }
    
    private static void createFolder(ZDBRequest req, HttpServletResponse response) throws Exception {
        Long dbId = req.getRequiredLongParam("DBID");
        if (!ZDBSecurityAPI.isInGroup(dbId, req)) {
            ZDBSecurityAPI.validateIfDBOwner(dbId, req, " " + I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_create_new_folder"));
        }
        req.getOptionalParameter("FOLDERDESC", 250);
        
        JSONObject folderInfo = ZDBNavigation.saveFolder(dbId,req);
        PrintWriter out = response.getWriter();
        out.print("<response><folderid>" + folderInfo.get("FOLDERID") + "</folderid></response>");
    }

    private static void renameFolder(ZDBRequest req, HttpServletResponse response) throws Exception {
        Long folderId = req.getRequiredLongParam("FOLDERID");
        Long dbId = req.getRequiredLongParam("DBID");
        String sql = SQLQueryAPI.getSQLString("ZDBGetFolderDetails", new Object[][] {{"FOLDERID",folderId}});
        Object[] arr = SQLQueryAPI.getFirstResultAsArray(sql, null);
        if (arr == null)  {
            throw new ZDBException(ZDBMetaDataErrorCodes.FOLDER_NOT_PRESENT, null, null);
        }
        if (!ZDBSecurityAPI.isInGroup(dbId, req)) {
            ZDBSecurityAPI.validateIfDBOwner(dbId, req, " " + I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.rename_folder"));
        }
        
        ZDBNavigation.renameFolder(req);
    }
    
    private static void deleteFolder(ZDBRequest req, HttpServletResponse response) throws Exception {
        Long folderId = req.getRequiredLongParam("FOLDERID");
        Long dbId = req.getRequiredLongParam("DBID");
        String sql = SQLQueryAPI.getSQLString("ZDBGetFolderDetails", new Object[][] {{"FOLDERID",folderId}});
        Object[] arr = SQLQueryAPI.getFirstResultAsArray(sql, null);
        if (arr == null) {
            throw new ZDBException(ZDBMetaDataErrorCodes.FOLDER_NOT_PRESENT, null, null);
        }
        if (!ZDBSecurityAPI.isInGroup(dbId, req)) {
            ZDBSecurityAPI.validateIfDBOwner(dbId, req, " " + I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.del_folder"));
        }
        ZDBNavigation.deleteFolder(folderId, req);
    }
}
