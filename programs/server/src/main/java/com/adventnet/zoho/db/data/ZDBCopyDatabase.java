/*
 * Issues a per-database copy key and copies a database in two ways: from an HTTP request in
 * copyDatabase, and from a JSON config in copyWorkspaceFromAPI. updateAndGetCopyDBKey builds the
 * key, stores an encrypted form through an update query and marks the cached DBConfig modified.
 * Later key checks compare the caller's key with DBConfig.getCopyDBKey. Both copy methods resolve
 * a source, check the key where their conditions require it, and turn any selected tables into
 * object ids. They then build a ZDBCopyDBAPITask and run execute on the request, and after execute
 * returns they read the results from the NEWDBID and __COPYDB_RESPONSE request attributes.
 */
package com.adventnet.zoho.db.data;

import com.adventnet.zoho.db.api.ZDBFrequencyAPI;
import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.api.ZDBReportAPIResponse;
import com.adventnet.zoho.db.api.ZDBReportAPIServlet;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.copydb.ZDBCopyDBAPITask;
import com.adventnet.zoho.db.copydb.ZDBCopyDBTask;
import com.adventnet.zoho.db.copydb.ZDBCopyDBUtil;
import com.adventnet.zoho.db.home.ZDBHomeController;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ImportBackUpZipController;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.restapi.util.ZRAPICommonUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIRequestProperties;
import com.adventnet.zoho.db.security.EmbedCodeController;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBStoreActions;
import com.adventnet.zoho.payments.ZDBTrialUser;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.template.ZDBCopyReportAPI;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZDBCopyDatabase implements ZDBMetaDataConstants,ZDBMetaDataErrorCodes, SQLQueryColConstants, ZDBSecurityConstants, ZDBCommonErrorCodes, ZDBReportAPIErrorCodes, ZRAPIRequestProperties
{

    /**
     * Generates Key for copying Database
     * @param req request
     * @param response response
     * @exception Exception
     */
    public static void generateCopyDBKey(ZDBRequest req, HttpServletResponse response) throws Exception {
        // When DBID is absent, the database is found from the DBNAME and ZUID request attributes;
        // ZUID must hold a numeric string, or parseLong throws.
        Long dbId = req.getOptionalLongParam("DBID");
        String responseType = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
        if (dbId == null) {
            String dbName = (String) req.getAttribute("DBNAME");
            Long zuId = Long.parseLong((String) req.getAttribute("ZUID"));
            dbId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, zuId, true);
        }
        // The ownership check runs before any key is read or created, so a caller who fails it
        // cannot trigger regeneration.
        ZDBSecurityAPI.validateIfDBOwnerAndNotDBAdmin(dbId, req, I18NAPI.getValForRequest(req, "zrpt.java.api.to_get_copy_db_key"));
        DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
        String secretKey = dbConf.getCopyDBKey();
        // A new key is made when none is stored yet or when ZOHO_REGENERATE_KEY is true; otherwise
        // the stored key is returned, so repeated calls give the same key.
        if(secretKey == null || req.getBooleanParam("ZOHO_REGENERATE_KEY", false)) {
            secretKey = updateAndGetCopyDBKey(dbId, req);
        }
        response.getWriter().write(ZDBReportAPIResponse.getResponseForCopyDBKey(responseType, req, secretKey));
    }
    
    /**
     * Encrypts the database id with the current millisecond time to form the key, writes EARUtil's
     * encrypted form with that same time as MODTTIME, and returns the key itself rather than the
     * stored form.
     */
    private static String updateAndGetCopyDBKey(Long dbId, ZDBRequest request) throws Exception {
        long time = System.currentTimeMillis();
        String key = EmbedCodeController.encrypt(dbId.toString(), String.valueOf(time));
        SQLQueryAPI.executeUpdate("ZDBUpdateCopyDBKey", new Object[][] {{"DBID", dbId}, {"MODTTIME", time}, {"ENCRYPTED_COPYDBKEY", EARUtil.encrypt(key)}}, null);
        // The cached DBConfig is marked modified so that the next getCopyDBKey read reflects the
        // new key; otherwise copy requests presenting the new key could be compared with the old
        // one.
        ZDBCacheAPI.setDBConfigModified(dbId, request);
        return key;
    }

     /**
     * Copies an existing Database.
     * @param req request
     * @param response response
     * @exception Exception
     */
    public static void copyDatabase(ZDBRequestHttpImpl req, HttpServletResponse response) throws Exception
    {
        // The cast happens only after the null check, so a missing ZOHO_INTEGRATION attribute
        // selects the non-integration path.
        boolean isInteg = req.getAttribute("ZOHO_INTEGRATION") != null && (boolean) req.getAttribute("ZOHO_INTEGRATION");
        long dbId;
        String newDBName = null;
        String createdByService = null;
        DBConfig dbConf = null;
        String dbDesc = null;
        boolean isCopyData = false;
        Long zuId = Long.parseLong((String) req.getAttribute("ZUID"));
        
        // An XMLTODB parameter imports a cross-service XML instead, writes the XML response for
        // the new id and returns before any of the key, table-selection or usage steps below.
        String xmlFileName = req.getParameter("XMLTODB");
        if(xmlFileName != null) {
            createdByService =  req.getParam("ZOHO_CREATEDBYSERVICE");
            // The service defaults here because the extended-trial handling on the next line takes
            // it as an argument.
            if(createdByService == null) {
            	 createdByService = "zdbintegsdp";
            }
            ZDBHomeController.handleExtendedTrialForIntegUser(req, 13, createdByService, true);
            long zdbID = ImportBackUpZipController.importCrossServiceXmlForZROP(req, response);
            StringWriter outputResponse = new StringWriter();
            ZDBReportAPIResponse.getPrefixRespForXML(outputResponse,req);
            ZDBReportAPIResponse.getCopyDBRespForXML(outputResponse,zdbID);
            ZDBReportAPIResponse.getSuffixRespForXML(outputResponse);
            response.getWriter().write(outputResponse.toString());
            return;
        }
        else if(isInteg) {
            // Integration callers name the source with DBTOCOPY and the new name with DBNAME,
            // passing 50 as the length argument.
            dbId = req.getRequiredLongParam("DBTOCOPY");
            newDBName = req.getRequiredParam("DBNAME", 50);
            createdByService =  req.getParam("ZOHO_CREATEDBYSERVICE");
            dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
            // the copy db key is verified only for the new integration implementation
            boolean isIntegNewImpl = req.getBooleanParam("ZOHO_COPY_DATABASE_NEW_IMPL",false);
            // With the flag set, a missing ZOHO_COPY_DB_KEY fails in getRequiredParam and a
            // mismatched one raises COPY_DB_OPERATION_NOT_ALLOWED; with it unset, no key is read
            // at all.
            if(isIntegNewImpl && !req.getRequiredParam("ZOHO_COPY_DB_KEY").equals(dbConf.getCopyDBKey()))
            {
                throw new ZDBException(COPY_DB_OPERATION_NOT_ALLOWED,null,null );
            }
            isCopyData = req.getBooleanParam("COPYDATA", false);
        }
        else {
            // The source here is the caller's own database named by the DBNAME attribute, and the
            // key is always required; equals returns false against a null stored key, so a
            // database without a key cannot be copied this way until one is generated.
            String dbName = (String) req.getAttribute("DBNAME");
            dbId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, zuId, true);
            dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
            if (!req.getRequiredParam("ZOHO_COPY_DB_KEY").equals(dbConf.getCopyDBKey())) {
                    throw new ZDBException(COPY_DB_OPERATION_NOT_ALLOWED,null,null );
            }
            isCopyData = req.getBooleanParam("ZOHO_COPY_WITHDATA", false);
            newDBName = req.getRequiredParam("ZOHO_DATABASE_NAME", 50);
            createdByService =  req.getParam("ZOHO_CREATEDBYSERVICE");
        }
        if(createdByService == null) {
            // When the request gives no service, it is derived from the source database.
            createdByService = ZDBCopyDBUtil.getCreatedByServiceForNewDB(req, dbId);
        }
        // The service name picks which integration-user handling runs; matching is
        // case-insensitive, and a name matching none of the listed values gets none of it.
        if(createdByService.equalsIgnoreCase("zdbintegmsp")) {
            ZDBHomeController.handleIntegUsers(req, 6, "zdbintegmsp");
        }
        if(createdByService.equalsIgnoreCase("zdbintegrecruit")) {
            ZDBHomeController.handleIntegUsers(req, 7, "zdbintegrecruit");
        }
        if(createdByService.equalsIgnoreCase("zdbintegsdpondemand") || createdByService.equalsIgnoreCase("zdbintegsdp") || createdByService.equalsIgnoreCase("zdbintegscp") || createdByService.equalsIgnoreCase("zdbintegsdpmsp")) {
            ZDBHomeController.handleExtendedTrialForIntegUser(req, 13, createdByService, true);
        }
        dbDesc = req.getOptionalParameter("ZOHO_DATABASE_DESC", 250);
        ArrayList<Long> selectedObjIds = null;
        String selModsStr = req.getParam("ZOHO_SELECTED_TABLES");
        // Without ZOHO_SELECTED_TABLES, selectedObjIds stays null when passed to the task.
        // Otherwise the JSON array of names is checked against the views that
        // getResultAsListOfArray finds for this user, and getDepViewsForSelectedTables then maps
        // the names to object ids.
        if(selModsStr!=null){
            ArrayList<String> selModStrList = new ArrayList<String>();
            JSONArray selModArr = new JSONArray(selModsStr);
            for(int i=0;i<selModArr.length();i++){
            	selModStrList.add(selModArr.getString(i));
            }
            String[] selModArrToValidate = selModStrList.toArray(new String[selModStrList.size()]);
            
            ArrayList<Object[]> validViewsListObj = ZDBCopyReportAPI.getResultAsListOfArray(dbId,selModArrToValidate,zuId);
            List<String> validViewNameList = new ArrayList<String>();
            for(Object[] viewNameObj: validViewsListObj){
            	validViewNameList.add((String)viewNameObj[0]);
            }
           	// Names not among the returned views are handled by validateViewNames, so the id
           	// lookup only sees names that passed it.
           	ZDBCopyReportAPI.validateViewNames(selModArrToValidate,validViewNameList);
            selectedObjIds = ConnectorUtil.getTemplateDBHandler(dbId, req).getDepViewsForSelectedTables(selModStrList, false);
        }
        // Integration copies never carry the import source; other callers opt in with
        // COPY_WITH_IMPORT_SOURCE, default false.
        boolean copyWithImportSource = isInteg ? false : req.getBooleanParam("COPY_WITH_IMPORT_SOURCE", Boolean.FALSE);
        // A null description is passed as an empty string.
        ZDBCopyDBTask cpDBTask = new ZDBCopyDBAPITask(dbId, newDBName, dbDesc==null?"":dbDesc, isCopyData, false, createdByService, selectedObjIds, copyWithImportSource);
        // The usage accounting and response below read NEWDBID and __COPYDB_RESPONSE from the
        // request, so they must follow execute.
        cpDBTask.execute(req);
        if(!isInteg) {
            long serviceId = ZDBPaymentAPI.getServiceId(dbId, req);
            // Units are computed only for copies with data, otherwise 0, and the new database's
            // row count is recorded either way; for a 10,000-row copy with data, 10000 goes into
            // getReqUnitsForAPICall.
            boolean cpyWithData = req.getBooleanParam("ZOHO_COPY_WITHDATA", false);
            long apiId = ZDBReportAPIServlet.getCopyDBAPIId(cpyWithData);
            Long newDBId = (Long) req.getAttribute("NEWDBID");
            int rowCnt = ZRResource.getRowCountOfDB(newDBId).intValue();
            float units = cpyWithData ? ZDBFrequencyAPI.getReqUnitsForAPICall(apiId, rowCnt) : 0;
            // The caller's ZUID is passed for both user arguments.
            ZDBFrequencyAPI.updateUserAPIResourcesInfo(zuId, zuId, apiId, rowCnt, serviceId, false, units, req);
        }
        String cpDBResp = (String) req.getAttribute("__COPYDB_RESPONSE");
        response.getWriter().write(cpDBResp);
        
    }

    public static Long copyWorkspaceFromAPI(ZDBRequest req, Long srcUserZuId, Long srcWorkspaceId, JSONObject config, boolean isMobTempWorkspace) throws Exception {
        DBConfig dbConf = ZDBCacheAPI.getDBConfig(srcWorkspaceId, req);
        String dbKey = config.optString("workspaceKey", null);
        // The key check is skipped for a mobile temp workspace or when the source user is the
        // caller; otherwise a null workspaceKey fails just like a wrong one.
        if(!isMobTempWorkspace && !srcUserZuId.equals(req.getZUID()) && (dbKey == null || !dbKey.equals(dbConf.getCopyDBKey())))
        {
            throw new ZDBException(COPY_DB_OPERATION_NOT_ALLOWED, null, null);
        }

        // The trial plan, mapped from plan 14, is applied before the copy, and only when the
        // caller is trial-eligible.
        if (isMobTempWorkspace && ZDBTrialUser.isTrialAllowed(req.getZUID(), req)) {
            long trialPlanId = ZDBPaymentCache.getTrialPlanId(ZDBPaymentCache.getPlanId(14));
            ZDBStoreActions.trialPlanForUser(req.getZUID(), trialPlanId, req, true);
        }

        String newDBName = ZRAPICommonUtil.getRequiredStringValue(config, "newWorkspaceName");
        String dbDesc = config.optString("newWorkspaceDesc", "");
        boolean isCopyData = config.optBoolean("copyWithData", false);
        boolean isCopyWithImportSource = config.optBoolean("copyWithImportSource", false);
        // The fallback service is computed even when the config supplies createdByService, because
        // optString takes the default as an argument.
        String createdByService = config.optString("createdByService", ZDBCopyDBUtil.getCreatedByServiceForNewDB(req, srcWorkspaceId));
        JSONArray selModArr = ZRAPICommonUtil.getOptionalJSONArrayValue(config, "selectedTables", false);
        ArrayList<Long> selectedObjIds = null;
        // An empty selectedTables array leaves selectedObjIds null, the same as omitting
        // ZOHO_SELECTED_TABLES in copyDatabase.
        if(selModArr.length()>0){
            ArrayList<String> selModStrList = new ArrayList<String>();
            for(int i=0;i<selModArr.length();i++){
                selModStrList.add(selModArr.getString(i));
            }
            String[] selModArrToValidate = selModStrList.toArray(new String[selModStrList.size()]);
            // Names are checked against the source owner's views, using srcUserZuId rather than
            // the caller's ZUID as copyDatabase does.
            ArrayList<Object[]> validViewsListObj = ZDBCopyReportAPI.getResultAsListOfArray(srcWorkspaceId,selModArrToValidate,srcUserZuId);
            List<String> validViewNameList = new ArrayList<String>();
            for(Object[] viewNameObj: validViewsListObj){
                validViewNameList.add((String)viewNameObj[0]);
            }
            ZDBCopyReportAPI.validateViewNames(selModArrToValidate,validViewNameList);
            selectedObjIds = ConnectorUtil.getTemplateDBHandler(srcWorkspaceId, req).getDepViewsForSelectedTables(selModStrList, false);
        }
        // Unlike copyDatabase, no API usage is recorded here; the new id is read from NEWDBID once
        // execute returns.
        ZDBCopyDBTask cpDBTask = new ZDBCopyDBAPITask(srcWorkspaceId, newDBName, dbDesc==null?"":dbDesc, isCopyData, false, createdByService, selectedObjIds, isCopyWithImportSource);
        cpDBTask.execute(req);
        return (Long) req.getAttribute("NEWDBID");
    }
}
