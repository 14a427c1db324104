/*
 * Serves template-gallery requests for a database, chosen by the ZDBACTION parameter.
 * GETTEMPLATEVIEWSLIST finds the template database linked to the user's connector or integration
 * database and gathers the template views that depend on tables the user already has. It returns
 * them as JSON with the template ids already present in the user's space and the template folders.
 * GETCONNECTORINFO returns the connector details for the database. Any other action runs inside a
 * transaction through serviceInTxn, which handles only COPYREPORTS and copies the selected
 * template views into the user's database.
 */
package com.adventnet.zoho.db.gallery.servlet;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.gallery.constants.ZDBTemplateAPIConstants;
import com.adventnet.zoho.db.gallery.util.ZDBTemplateAPIUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.google.gson.JsonObject;
import com.zoho.reports.connector.Connector;
import com.zoho.reports.connector.ConnectorCommonInfo;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.ZRConnectorFactory;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ZDBTemplateAPIServlet extends HttpServlet implements ZDBTemplateAPIConstants, SQLQueryColConstants,ZDBMetaDataConstants,ZDBIntegConstants
{
    private static final long serialVersionUID = 2721766032347461909L;
    private static Logger logger = Logger.getLogger(ZDBTemplateAPIServlet.class.getName());
    
    /**
     * ZDBACTION and DBID are read as required parameters before any branch, so every action needs
     * both, even those handled later in serviceInTxn; a failure here, like any exception not
     * caught inside a branch, is rethrown as ServletException.
     */
    public void service(final HttpServletRequest request, final HttpServletResponse response) throws java.io.IOException, ServletException
    {
        logger.log(Level.INFO, "Called doPost method of ZDBTemplateAPIServlet.");
        String zdbAction = null;
        ZDBRequest req = null;
        try
        {
            req = new ZDBRequestHttpImpl(request);
            zdbAction = req.getRequiredParam("ZDBACTION");
            final Long dbId = req.getRequiredLongParam("DBID");
            
            if(zdbAction.equals("GETTEMPLATEVIEWSLIST"))
            {
                try
                {
                    ArrayList<Object []> templateViewDetailsListFromTemplateSpace = null;
                    Boolean isPublic = false;
                    boolean isDbOwner = false;
                    // True only when the database is an integration database and the caller owns
                    // it; a non-owner of an integration database takes neither branch below.
                    boolean isIntegDB = ZDBUtil.isIntegDB(dbId,req) && ZDBSecurityAPI.isDBOwner(dbId, req);
                    // SERVICEKEY is optional and falls back to "meintegservice"; that default also
                    // decides below how the user's template ids are collected.
                    String serviceKey=req.getOptionalParameter("SERVICEKEY",30)!=null?req.getOptionalParameter("SERVICEKEY",30):"meintegservice";
                    // A missing CONNECTORDBINFOID becomes -1 and is passed on to the table-name
                    // lookup and the connector lookup.
                    Long connectorDBInfoID = req.getOptionalLongParam("CONNECTORDBINFOID")!=null ? req.getOptionalLongParam("CONNECTORDBINFOID").longValue():-1L;
                    ConnectorService connService = null;
                    boolean isConnectorDB=ConnectorUtil.isConnPresentInDB(dbId,req,serviceKey);
                    
                    JsonObject jsonData = new JsonObject();
                    List<Long> templateIdsListFromUserSpace = null;
                    long templateDBId = 0;
                    // The connector check takes precedence over the integration check; when
                    // neither holds, templateDBId stays 0 and the lookups below run with 0.
                    if( isConnectorDB ) 
                    {
                        connService=ConnectorService.getByService(serviceKey);
                        ConnectorCommonInfo commInfo=ZRConnectorFactory.getConnectorCommonInfo(connService.getGroup());
                        logger.log(Level.INFO,"###Connector template dbId :{0}",new Object[]{commInfo.getTemplateId(serviceKey)});
                        templateDBId = commInfo.getTemplateId(serviceKey);
                    }
                    else if(isIntegDB) {
                        templateDBId =  ZDBTemplateAPIUtil.getIntegServiceTemplateId(dbId,req);
                    }
                    
                    long templateZUID = ZDBZIDUtil.getZUIDFromDBId(templateDBId, req);
                    String tempEmail=ZDBZIDUtil.getEmailIdFromDBID(templateDBId, req, false);
                    String tempUserName=ZDBZIDUtil.getFullName(templateZUID);
                    // Internal request carrying the template database owner's name, email and
                    // ZUID, so the user listing on the next lines runs as that owner rather than
                    // as the caller.
                    ZDBRequest zdbInternalReq = new ZDBRequestInternalThreadImpl(tempUserName, tempEmail, "DATABASECONFIG", templateZUID);
                    DBConfig templateDBConfig = ZDBCacheAPI.getDBConfig(templateDBId, req);
                    isPublic =templateDBConfig.isDBPublic();
                   
                    ArrayList templateUsers = ZDBSecurityAPI.getCurrentUsersAsAvailableZUIDEmailIdList(templateDBId, zdbInternalReq);
                    // Narrowing chain: table names available in the user's database, then the
                    // template views depending on those tables, then the filtered view ids, then
                    // their details.
                    ArrayList<String> availableTablesNameListFromUserSpace = ZDBTemplateAPIUtil.getAvailableTableNameList(dbId,templateDBId,connectorDBInfoID,req);
                    ArrayList<Long> viewIdsListFromTemplateSpace = ConnectorUtil.getTemplateDBHandler(templateDBId,req).getDepViewsForSelectedTables(availableTablesNameListFromUserSpace,false);
                    
                    ArrayList<Long> viewIdsListExludeWidgetViewIdFromTemplateSpace = ZDBTemplateAPIUtil.getAvailableViewIdsList(templateDBId, viewIdsListFromTemplateSpace);
                    templateViewDetailsListFromTemplateSpace = ZDBTemplateAPIUtil.getTemplateViewsList(templateDBId, templateZUID, templateUsers, viewIdsListExludeWidgetViewIdFromTemplateSpace,req);
                    // connService is null whenever this is not a connector database, so the
                    // default-service or null case reads ids straight from dbId; this also keeps
                    // getGroup from being called on null in the else branch.
                    if(serviceKey.equals("meintegservice") || connService==null){
                        templateIdsListFromUserSpace = ZDBTemplateAPIUtil.getTemplateIdsList(dbId);
                    }
                    else{
                        Connector connector=ZRConnectorFactory.getConnector(connService.getGroup(), connectorDBInfoID,req);
                        // For other connector services the ids come from the connector's own list
                        // of dependent views, mapped against dbId.
                        ConnectorUtil.ConnDetsHolder conDets=connector.getDepViewList(req);
                        templateIdsListFromUserSpace = ZDBTemplateAPIUtil.getConnDBTemplateIdsList(conDets.viewsList, dbId);
                    }
                    
                    ArrayList<Object[]> folderListFromTemplateSpace = ZDBTemplateAPIUtil.getFolderList(templateDBId,req);
                    // The response merges the template views, the ids the user already has and the
                    // template folders, all resolved against the template owner's ZUID.
                    jsonData = ZDBTemplateAPIResponse.getViewsListResponse(templateViewDetailsListFromTemplateSpace,templateIdsListFromUserSpace,folderListFromTemplateSpace,templateZUID,req,true,serviceKey,dbId,req);
                    response.getWriter().println(jsonData);
                    logger.log(Level.INFO,"Template reports are fetched successfully.");
                }
                catch(Exception ex)
                {
                    // Any failure in this action is reported as a JSON body with STATUS "failure"
                    // and a localized message instead of an exception, and is logged at INFO.
                    JsonObject toReturnAsJson = new JsonObject();
                    toReturnAsJson.addProperty("STATUS", "failure");
                    toReturnAsJson.addProperty("Error", I18NAPI.g(req, "zrpt.gallery.java.fetch.err"));
                    response.getWriter().println(toReturnAsJson);
                    logger.log(Level.INFO,"Error while fetching the views list. #ERROR :{0}",new Object[]{ ex});
                }
            }
            else if (zdbAction.equals("GETCONNECTORINFO"))
            {
                // A null result is answered with the plain text "INVALID DBID" rather than JSON.
                JSONObject allConnInfo=ConnectorUtil.getConnectorDetsForDB(dbId.longValue(),req);
                if(allConnInfo!=null)
                {
                    final JSONObject conJsonData = new JSONObject();
                    conJsonData.put("status","success");
                    conJsonData.put("data", allConnInfo);
                    response.getWriter().println(conJsonData);
                }
                else
                {
                    response.getWriter().println("INVALID DBID");
                }
            }
            else
            {
                // Request and response are packed into an Object array and unpacked by position
                // inside the callback, index 0 as the request and index 1 as the response, so the
                // order here must match the casts below.
                ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction()
                {
                    @Override
                    public boolean executeCode(Object callBackData) throws Exception 
                    {
                        final Object[] reqAndRes = (Object []) callBackData;
                        serviceInTxn((HttpServletRequest)reqAndRes[0],(HttpServletResponse)reqAndRes[1]);
                        return true;
                    }
                }, new Object[]{request,response});
            }
       }
       catch(Exception e1) {
               throw new ServletException(e1);
       }
    }
    
    /**
     * Handles the actions run inside the transaction; ZDBACTION is parsed again from a fresh
     * ZDBRequest, and any action other than COPYREPORTS gets the plain text "INVALID ACTION".
     */
    public void serviceInTxn(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException{
       
        // parentViewObjIds stays null unless the service is a connector; folderIdMap is filled
        // only on that path.
        ArrayList<Long> parentViewObjIds  = null;HashMap<Long, String> folderIdMap = new HashMap<>();
        try{
            ZDBRequest zdbReq = new ZDBRequestHttpImpl(request);
            String zdbAction = zdbReq.getRequiredParam("ZDBACTION");
            if(zdbAction.equals("COPYREPORTS"))
            {
                logger.log(Level.INFO, "Copy report action started...");
                Long dbId = zdbReq.getRequiredLongParam("DBID");
                String serviceKey=zdbReq.getOptionalParameter("SERVICEKEY",30)!=null?zdbReq.getOptionalParameter("SERVICEKEY",30):"meintegservice";
                // These two values are read from the raw HttpServletRequest; a non-numeric
                // CONNDBINFOID raises NumberFormatException, which is reported by the catch below.
                String dataSourceName = request.getParameter("DATASOURCESELECTION") != null ? request.getParameter("DATASOURCESELECTION"):"";
                Long CONNDBINFOID = request.getParameter("CONNDBINFOID") != null ? Long.parseLong(request.getParameter("CONNDBINFOID")):-1L;
                boolean flag = false;
                Long templateDBId =ZDBTemplateAPIUtil.getTemplateId(dbId, zdbReq, serviceKey);
                // OBJIDS is a comma-separated id list, for example "11,12" gives {11, 12}, which
                // the loop boxes into viewIdsToCopy in the same order.
                long[] objIds = ZDBParseUtil.splitAsLong(zdbReq.getRequiredParam("OBJIDS"), ",", "OBJIDS");
                Long []  viewIdsToCopy = new Long[objIds.length];
                int i=0;
                Long tempObjId = 0L;
                for(long objId:objIds){
                    tempObjId = objId;
                    viewIdsToCopy[i++]=objId;
                }
                // For connector services the data source name from the request is replaced: a
                // setup status of 0 gives "", any other status gives a suffix computed for that
                // connector database.
                if(ConnectorUtil.isConnector(serviceKey)){
                    parentViewObjIds  = ZDBTemplateAPIUtil.getObjIDOfTableAndQTList(templateDBId);
                    int dbStatus=ZRConnectorFactory.getConnectorCommonInfo(ConnectorService.getByService(serviceKey).getGroup()).getConnectorDBInfo(CONNDBINFOID, zdbReq).getDBSetup();
                    if(dbStatus == 0){
                        dataSourceName = "";
                    }
                    else{
                        dataSourceName = ZDBTemplateAPIUtil.getConnSuffix(zdbReq,dbId,dbStatus,serviceKey, CONNDBINFOID);
                    }
                    // Stored as a request attribute so code receiving zdbReq during the copy sees
                    // the resolved name, not the raw parameter.
                    zdbReq.setAttribute("DATASOURCESELECTION", dataSourceName);
                    String sqlGetFolder = SQLQueryAPI.getSQLString("ZRGETFolder", new Object[][]{new Object[]{"DBID", templateDBId}});
                    // Loads the template database's folders into folderIdMap, taking result
                    // columns 1 and 2 as key and value.
                    SQLQueryAPI.getAsHashmap(sqlGetFolder, folderIdMap, 1, 2, false, new RptSQLAdapter(templateDBId));
                }
                JSONObject jsonResp = ZDBTemplateAPIResponse.copyReportsResponse(zdbReq, templateDBId, dbId, viewIdsToCopy, parentViewObjIds, dataSourceName);
                // An empty JSON result writes nothing to the response, while the action still ends
                // without error.
                if(jsonResp.length() > 0)
                {
                    logger.log(Level.INFO, "Copy report action completed...");
                    response.getWriter().println(jsonResp);
                }
            }
            else
            {
                logger.log(Level.INFO, "Invalid Action is passed in ZDBTemplateAPIServlet...");
                response.getWriter().println("INVALID ACTION");
            }
        }
        catch(Exception ex)
        {
               // The error text is written before rethrowing; the ServletException then leaves the
               // transaction callback and reaches service, which wraps it again.
               response.getWriter().println("Error while copying reports. Error message :"+ ex.getMessage());
            throw new ServletException(ex);
        }
    }
}
