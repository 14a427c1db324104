/*
 * Serves the report client's JSON API. service reads the action name from the request attributes,
 * parsing the request URI with ZRIAMHandler.parseClientAPIURL when no action is set yet, and
 * switches over a large set of read and settings actions; serviceInTxn handles a second set of
 * writes such as comments, trash restore, workspace copy and folder changes. Each case checks
 * ownership, sharing or org rules, calls a utility or API class, and writes the outcome through
 * the ZRSClientAPIRespConstructor that service stores in the request attribute CLIENTAPIRESPCONST
 * and serviceInTxn reads back. In both methods an exception that is not a ZDBException is logged
 * and replaced by INTERNAL_SERVER_ERROR before failure is written. service hands every request on
 * to super.service except for one early return, and serviceInTxn ends by writing a format error
 * when nothing has marked the response as set. isPublic is a separate static check that parses a
 * URI and returns the public flag of the DB it names.
 */
package com.adventnet.zoho.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.cloudupload.ZRCloudUploadAPI;
import com.adventnet.zoho.db.collaboration.ZRCollaborativeAnalyticsAPI;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.TxnServlet;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.copydb.ZDBBasicCopyDBTask;
import com.adventnet.zoho.db.copydb.ZDBCopyDBTask;
import com.adventnet.zoho.db.data.FeedbackAction;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataErrorCodes;
import com.adventnet.zoho.db.data.ZDBNavigation;
import com.adventnet.zoho.db.dcm.DCMExportUtil;
import com.adventnet.zoho.db.dcm.DCMImportUtil;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.domain.DMLoginAction;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.exportutil.ZDBExportServlet;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.grid.ZDBGrid;
import com.adventnet.zoho.db.home.ZDBDBImportOpts;
import com.adventnet.zoho.db.home.ZDBHomeController;
import com.adventnet.zoho.db.home.ZRSClientJSONConstructorUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.integ.ZDBGoogleIntegAPI;
import com.adventnet.zoho.db.login.ZRIAMHandler;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ListTrashedView;
import com.adventnet.zoho.db.metadata.MetaDataAction;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBTrashUtil;
import com.adventnet.zoho.db.metadata.formula.ZDBAggregateFormula;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.security.ZDBContactsAPI;
import com.adventnet.zoho.db.security.ZDBFilterCriteriaUtil;
import com.adventnet.zoho.db.security.ZDBGroup;
import com.adventnet.zoho.db.security.ZDBGroupAPI;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRDBUserUtil;
import com.adventnet.zoho.db.security.ZRDefaultUserHandler;
import com.adventnet.zoho.db.snapshot.ZRSnapshot;
import com.adventnet.zoho.db.snapshot.ZRSnapshotUtil;
import com.adventnet.zoho.db.sqltable.QueryTableDependencyListController;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.FilesListUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.db.util.ZDBTimeZoneUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.UserPlanConfig;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.payments.ZDBSalesCRMUtil;
import com.adventnet.zoho.za.DynDrill.ZADynDrillUtil;
import com.adventnet.zoho.za.ZAChartTypes;
import com.adventnet.zoho.za.ZAColorModelUtil;
import com.adventnet.zoho.za.ZAErrorCodes;
import com.adventnet.zoho.za.ZAGetTimeLineFilterVals;
import com.adventnet.zoho.za.ZAQueryConstants;
import com.adventnet.zoho.za.ZAUIConstants;
import com.adventnet.zoho.za.expr.ZAExprAggrOperation;
import com.adventnet.zoho.za.vud.ZAVUDPermUtil;
import com.zoho.analytics.platform.ZASolution;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.db.zohoone.ZohoBundleHandlerUtil;
import com.zoho.db.zohoone.ZohoOneHandlerUtil;
import com.zoho.ear.fileencryptagent.FileEncryptAgent;
import com.zoho.nlp.translation.translator.date.util.WeekUtil;
import com.zoho.reports.alert.AlertUtil;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.auditlog.ZRAuditRule;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.recruit.RecruitConstants;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.global_notification.ZRNotificationUtil;
import com.zoho.reports.global_notification.ZRServiceNotification;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.pregen.SRLDataGenerationThread;
import com.zoho.reports.publishurl.ZRPublishURLUtil;
import com.zoho.reports.ui.ZRSCardSnapshotUtil;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Report client API servlet. Dispatches incoming client requests by action name
 * to the matching collaboration, workspace, folder, trash and account handlers,
 * then writes the success or failure response.
 */
public class ZDBReportClientAPIServlet extends TxnServlet   implements SQLQueryColConstants,ZDBImportErrorCodes,ZDBMetaDataErrorCodes,ZAQueryConstants,ZAChartTypes,
                                                                        ZDBDataErrorCodes,ZDBReportAPIErrorCodes,ZDBExportConstants,ZDBPricingConstants,
                                                                        ZAUIConstants,ZDBCommonErrorCodes,ZDBShareAPIConstants,ZDBSecurityErrorCodes,
                                                                        RecruitConstants,ConnectorConstants { 
       
    /**
     * Read from AppResources once, when the class is initialised, so a later change to the
     * api.version property is not seen through this field.
     */
    static String apiVersion = AppResources.getProperty("api.version");
    
    private static final Logger LOGGER = Logger.getLogger(ZDBReportClientAPIServlet.class.getName());
    /**
     * Index 0 of the array from ZDBNavigation.getNavSortDetails is the stored sort column and
     * index 1 the sort order; VIEWLIST and FOLDERLIST read both through these two constants.
     */
    private static final int SORT_COL_INDEX = 0;
    private static final int SORT_ORDER_INDEX = 1;
        
    /**
     * Creates one response constructor per request, then resolves the action, the caller's ZUID
     * and the optional DB ID before switching. Each case writes success or failure itself, and an
     * action with no case here leaves the switch with nothing written. Exceptions from any case
     * are caught below, logged and written as failures. Control then reaches super.service, except
     * in the one case that returns early.
     */
    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ZRSClientAPIRespConstructor curReqClientResp =  new  ZRSClientAPIRespConstructor();
        
        try{
            // Two wrappers are built over the same servlet request: req keeps the concrete type
            // for calls such as getZUID and the typed parameter getters, rqst is passed where the
            // ZDBRequest interface is enough, and the cases mix the two freely.
            ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
            ZDBRequest rqst = new ZDBRequestHttpImpl(request);
            // Published before any action runs, because serviceInTxn does not build a constructor
            // of its own but reads this attribute, so both methods write through one object.
            request.setAttribute("CLIENTAPIRESPCONST", curReqClientResp);
            
            // An earlier step may already have parsed the URI and set action, db, view and related
            // attributes; the URI is parsed here only when action is still missing.
            if(rqst.getAttribute("action") == null){
                ZRIAMHandler.parseClientAPIURL(req.getRequestURI(), req);
            }
            
            String action = (String) rqst.getAttribute("action");
            // The caller's ZUID, used by the per-user lookups below and by the early-return test
            // in UPDATERECENTLYUSEDCOLORS.
            long zuId = req.getZUID();
            String dbIdStr = (String) rqst.getAttribute("db");
            // Stays null when no db attribute was set. A value of 42 becomes the Long 42, while a
            // non-numeric value such as abc throws NumberFormatException, which the outer catch
            // turns into INTERNAL_SERVER_ERROR. Cases that need a DB either use this value or
            // re-read DBID or db themselves.
            Long dbId = dbIdStr == null ? null : Long.valueOf(Long.parseLong(dbIdStr));
            ZAActivityLogInfo activityLogInfo = null;
            ZRAuditRule auditRule = null;
            // Both audit objects are optional; every case that records audit details tests both
            // for null, so a request without them skips the extra name lookups.
            if(req.getAttribute("ACTIVITYLOGINFOOBJ") != null){
                activityLogInfo = (ZAActivityLogInfo)req.getAttribute("ACTIVITYLOGINFOOBJ");
            }
            if(req.getAttribute("AUDITRULEOBJ") != null){
                auditRule = (ZRAuditRule)req.getAttribute("AUDITRULEOBJ");
            }
            // A null action throws here and is reported as INTERNAL_SERVER_ERROR. Cases written
            // without braces share one scope, so locals such as lazyLoadInfoStr, spu_objId,
            // gsfv_viewIds and getAllDashboardJSON must keep distinct names across the whole
            // switch.
            switch (action) {
                // Both action names schedule the same export for the caller; the reply only
                // confirms that the scheduler entry was added.
                case "dcexport":
                case "dcexportcopy":{
                    LOGGER.log( Level.INFO , "DCExport Started : {0}", action );
                    DCMExportUtil.scheduleDCMExportProcess(req, new Long(zuId));
                    JSONObject dcExport = new JSONObject();
                    dcExport.put("DCEXPORT", "Export scheduler added");
                    curReqClientResp.success(dcExport,response,request);
                    break;
                }
                // Same pattern as the export: the import is scheduled with the caller's ZUID and
                // only a confirmation message is returned.
                case "dcimport":
                case "dcimportcopy":{
                    DCMImportUtil.scheduleDCMImportProcess(req, zuId);
                    JSONObject dcImport = new JSONObject();
                    dcImport.put("DCIMPORT", "Import scheduler added");
                    curReqClientResp.success(dcImport,response,request);
                    break;
                }
                case "dcdownload":
                case "dcdownloadcopy":{
                    // The download helper receives the raw response and writes it itself, so no
                    // success call follows in this case.
                    DCMExportUtil.dcMigrationDownloadData(request, response);
                    break;
                }
                // Access is granted when the DB's public flag is set, the caller owns it, or it is
                // shared to the caller's ZUID or one of the caller's email IDs; the tests
                // short-circuit in that order, so a public DB never reaches the owner or share
                // lookups.
                case "VIEWLIST":
                case "FOLDERLIST":{
                    // apiAction tells the response builder which lists to expect: 0 for views
                    // together with folders, 1 for views only, 2 for folders only.
                    int apiAction = 0;
                    // db is parsed again here, so a request without it throws
                    // NumberFormatException at this point instead of carrying a null dbId further.
                    dbId = Long.parseLong((String) rqst.getAttribute("db"));
                    Object[] dbDet = ZDBReportClientAPIUtil.getDBDetails(dbId, req);
                    Object[] sorted_Column_Details = ZDBNavigation.getNavSortDetails(dbId);
                    boolean isDbOwner =false;
                    // Because toString is called on both elements, a null sort column or sort
                    // order in the returned array throws NullPointerException and reaches the
                    // client as INTERNAL_SERVER_ERROR.
                    String sorted_Column = sorted_Column_Details[SORT_COL_INDEX].toString();
                    String sorted_Order = sorted_Column_Details[SORT_ORDER_INDEX].toString();
                    // The stored column name is mapped only for the userPreference block sent
                    // back; getViewList receives the unmapped sorted_Column.
                    String sorted_col=ZDBNavigation.getMappedSortedColName(sorted_Column, false);
                    // Element 8 of the DB details is what the code reads as the public flag; a
                    // null there fails on unboxing in the access test below.
                    Boolean isPublic = (Boolean) dbDet[8];
                    String[] emailIds = ZDBZIDUtil.getEmailIdsOfUserFromZUID(req.getZUID());
                    if(!isPublic && !ZDBSecurityAPI.isDBOwner(dbId, req) && !ZDBSecurityAPI.isDBSharedToUser(dbId, req.getZUID(), emailIds, req)){
                        // failure writes the permission error and break skips the success call;
                        // nothing is thrown, so the outer catch neither sees nor logs this
                        // refusal.
                        curReqClientResp.failure(new ZDBException(NOT_PERMITTED_COMMON,new Object[]{ZDBSecurityAPI.getFullName()}, null),response,request);
                        break;
                    }
                    ArrayList<Object[]> folderList = new ArrayList<>();
                    ArrayList<Object[]> views = new ArrayList<>();
                    // Fetched on every call of either action and handed to the response builder
                    // with the lists.
                    ArrayList<Object[]> templateNotifyStatsList = ZDBReportClientAPIUtil.getTemplateNotifyStatsList(request,dbId,zuId);
                    if(action.equals("VIEWLIST")) {
                        views = ZDBReportClientAPIUtil.getViewList(request,dbId,sorted_Column,sorted_Order);
                        Boolean folderlist = req.getOptionalBooleanParam("ZOHO_FOLDERLIST");
                        // An absent folder-list flag comes back as null and counts as false, which
                        // selects the views-only variant with apiAction 1.
                        if (folderlist != null && folderlist) {
                            // Ownership is looked up only when folders are returned; in the
                            // views-only variant isDbOwner stays false for the builder.
                            isDbOwner = ZDBSecurityAPI.isDBOwner(dbId,req);
                            folderList = ZDBReportClientAPIUtil.getFolderList(dbId,req);
                            apiAction = 0;
                        }
                        else{
                            apiAction = 1;
                        }
                    }
                    else if(action.equals("FOLDERLIST")) {
                        isDbOwner = ZDBSecurityAPI.isDBOwner(dbId,req);
                        folderList = ZDBReportClientAPIUtil.getFolderList(dbId,req);
                        apiAction = 2;
                    }
                    // Lists that were not requested are passed as the empty lists created above,
                    // so the builder never receives null for either.
                    JSONObject viewAPI = ZDBReportClientAPIResponse.getJSONResponseForViewListAndFolderList(views,folderList,zuId,req,apiAction,isDbOwner,templateNotifyStatsList,dbId);
                    // Only VIEWLIST replies carry userPreference, holding the mapped sort column,
                    // the sort order and the layout preference stored for this DB.
                    if(action.equals("VIEWLIST"))
                    {
                        JSONObject userPreference = new JSONObject();
                        userPreference.put("sorted_Column_Name", sorted_col);
                        userPreference.put("sorted_Order", sorted_Order);
                        // The layout preference is read per DB and sent under LAYOUT beside the
                        // sort settings.
                        int layoutPref = ZDBNavigation.getLayoutUserPref(dbId);
                        userPreference.put("LAYOUT", layoutPref); 
                        viewAPI.put("userPreference", userPreference);
                    }
                        curReqClientResp.success(viewAPI,response,request);
                    break;
                }
                // Takes the DB from the required DBID parameter and reads the public flag from the
                // cached DBConfig, applying the same public, owner or shared rule as VIEWLIST
                // before any data is assembled.
                case "DATASHEETREQUESTS" :{
                     JSONObject datasheetResp = new JSONObject();
                     dbId = req.getRequiredLongParam("DBID");
                     // The cached config supplies both the details array read here and, further
                     // down, the DB's own org ID for the org details.
                     DBConfig dbConf=ZDBCacheAPI.getDBConfig(dbId, req);
                     Object[] dbDets= dbConf.getDBDetails();
                     Boolean is_Public=(Boolean) dbDets[8];
                     String[] email_Ids=ZDBZIDUtil.getEmailIdsOfUserFromZUID(req.getZUID());

                     if(!is_Public && !ZDBSecurityAPI.isDBOwner(dbId, req) && !ZDBSecurityAPI.isDBSharedToUser(dbId, req.getZUID(), email_Ids, req)  ){
                       curReqClientResp.failure(new ZDBException(NOT_PERMITTED_COMMON,new Object[]{ZDBSecurityAPI.getFullName()}, null),response,request);
                       break;  
                     }
                     // The caller's org ID is needed only for the schema test below.
                     Long userzsoid = ZDBServiceOrgAPI.getIfZsoIdExist((Long)zuId);
                     JSONObject datasheetJson = new JSONObject();
                     // Set before the home controller calls, which are handed this same servlet
                     // request through req.
                     request.setAttribute("ISHOME", false);
                     User user = ZDBZIDUtil.getIamUser((Long)zuId);
                     boolean noSchemaCreatedForUser = false;
                     if(user!=null)
                     {
                         String domainName = ZDBDomainAPI.getDomainNameFromZAID(user.getZaid());
                         // noSchemaCreatedForUser becomes true when the user's account ID maps to
                         // a domain name or when no schema exists for the caller's org; with a
                         // null IAM user it stays false.
                         if(domainName!=null || !ZRDefaultUserHandler.isSchemaExist(userzsoid))
                         {
                             noSchemaCreatedForUser = true;
                         }
                     }
                     /*
                         Setting some common info to request which will be sent in response
                     */
                     ZRSClientJSONConstructorUtil.initalizeCommonInfoToRequest(req,noSchemaCreatedForUser);            
                     ZDBHomeController hc = new ZDBHomeController();
                     hc.putReportsAndOPCommonInfoIntoJSON(datasheetJson,req,noSchemaCreatedForUser); //common info
                     // Exactly one of the two build-specific blocks follows the shared block,
                     // chosen by ZDBUtil.IS_ONPREMISE_BUILD.
                     if(ZDBUtil.IS_ONPREMISE_BUILD)
                     {
                         hc.putOPSpecificInfoIntoJSON(datasheetJson, req);  //OP specific info          
                     }
                     else
                     {
                         hc.putReportsSpecificInfoIntoJSON(datasheetJson, req);  //report specific info 
                     }
                     datasheetResp.put("datasheetJson",datasheetJson);
                     // Org details are added only for non-public users, and they use the DB's own
                     // org ID from DBConfig rather than the caller's org.
                     if(!ZDBSecurityAPI.isPublicUser())
                     {
                         Long dbzsoid = dbConf.getZsoId();
                         datasheetResp.put("orgdetails",ZDBServiceOrgAPI.getOrgDetails(rqst, (Long)zuId,dbzsoid));
                     }
                     curReqClientResp.success(datasheetResp,response, request);
                     break;
                }
                // With GETHOMEPGDATA true only the home-page data helper fills the reply.
                // Otherwise the full new-layout home info is built first, its JSONINFO is added,
                // and the same helper then adds its part to the same object.
                case "HOMEPAGEINFO":{
                    JSONObject homePageRespInfo = new JSONObject();
                    Boolean homepagedata = req.getOptionalBooleanParam("GETHOMEPGDATA");
                    if(homepagedata!=null && homepagedata){
                       ZDBReportClientAPIUtil.getJSONResponseForHomePageInfo(request, req, rqst, zuId, homePageRespInfo);
                    }
                    else{
                        try{
                            // Wrapped in its own try so a failure while building home info is
                            // answered with the lazy-load fallback below instead of the generic
                            // error.
                            Long userZsoid = ZDBServiceOrgAPI.getIfZsoIdExist((Long)zuId);
                            User iamUser = ZDBZIDUtil.getIamUser((Long)zuId);
                            User curuser = IAMUtil.getCurrentUser();
                            // Stored on the request for the home controller called further down.
                            request.setAttribute("IS_DIRECT_SIGNUP",ZDBSalesCRMUtil.isDirectSignUpUser(curuser));
                            boolean noSchemaForHome = false;
                            if(iamUser!=null)
                            {
                                String domainName = ZDBDomainAPI.getDomainNameFromZAID(iamUser.getZaid());
                                // Uses the same domain-or-no-schema rule as DATASHEETREQUESTS;
                                // only in that case is CANSHOWCREATESCHEMAOPT set, true when the
                                // user may create an org under the current solution's account and
                                // is not a client-portal user.
                                if(domainName!=null || !ZRDefaultUserHandler.isSchemaExist(userZsoid))
                                {
                                    noSchemaForHome = true;
                                    ZASolution zaSolution = ZASolutionUtil.getCurrentZASolution();             
                                    request.setAttribute("CANSHOWCREATESCHEMAOPT",ZDBServiceOrgAPI.isUserAllowedToCreateOrg(zuId, req, zaSolution.getZAID()) && !iamUser.isClientPortalUser());
                                }
                            }
                            // ISNEWLAYOUT is set before putNewHomepageInfoIntoRequest runs, which
                            // is given this same request.
                            request.setAttribute("ISNEWLAYOUT", true);
                            ZDBHomeController homeCtrl =new ZDBHomeController();
                            homeCtrl.putNewHomepageInfoIntoRequest(request, req,noSchemaForHome);
                            // JSONINFO is read back from the request after the controller call and
                            // copied into the reply; the cast fails if something other than a
                            // JSONObject was stored there.
                            homePageRespInfo.put("JSONINFO",(JSONObject)request.getAttribute("JSONINFO"));
                            ZDBReportClientAPIUtil.getJSONResponseForHomePageInfo(request, req, rqst, zuId, homePageRespInfo);
                        }catch (Exception e){
                            // Any failure while building home info is answered with a JSON string
                            // of the lazy-load script, style and image snippets plus the contact
                            // link, passed with the exception; the break below skips the success
                            // call and the outer catch is not reached.
                            JSONObject failureResp = new JSONObject();
                            failureResp.put("JSLAZYLOADSTRING",FilesListUtil.getLzLoadSnippet(req));
                            failureResp.put("CSSLAZYLOADSTRING",FilesListUtil.getLzLoadSnippetCSS(req));
                            failureResp.put("SVGLAZYLOADSTRING",FilesListUtil.getLzLoadSVGImages(req));
                            failureResp.put("CONTLINK", AppResources.getProperty("zrpt.links.contact"));
                            curReqClientResp.failure(failureResp.toString(),e,response,request);    
                            break;
                        }
                    }
                    // Reached by both branches unless the fallback above has already broken out of
                    // the case.
                    curReqClientResp.success(homePageRespInfo,response,request);
                    break;
                }
                case "RECENTVIEWLIST":{
                    // Recent items are gathered for the caller and shaped into the recent-view
                    // JSON by the response class.
                    ArrayList<Object[]> recentViewObject = ZDBReportClientAPIUtil.getRecentItems(req);
                    JSONObject hpr_recentViews = ZDBReportClientAPIResponse.getJSONResponseForRecentViewList(recentViewObject,req);
                    curReqClientResp.success(hpr_recentViews,response,request);
                    break;
                }
                case "CREATENEWTBL":{
                    JSONObject newTblResp = new JSONObject();
                    dbId = req.getRequiredLongParam("DBID");
                    // When DBID is -1 the boolean argument is false and the org ID comes from the
                    // caller's org lookup; any other DBID supplies the org of that DB. Only
                    // ENABLEDCONNECTORS is copied from the import options into the reply.
                    JSONObject importOpts= ZDBDBImportOpts.getJSONRespForimportOpts(req,dbId,dbId!=-1,dbId!=-1 ? ZDBZIDUtil.getZSOIDFromDBID(dbId, req) : ZDBServiceOrgAPI.getIfZsoIdExist(zuId));
                    newTblResp.put("ENABLEDCONNECTORS",importOpts.get("ENABLEDCONNECTORS"));
                    curReqClientResp.success(newTblResp,response,request);
                    break;
                }
                case "IMPORTINSAMETBL":{
                    JSONObject inSameTblResp = new JSONObject();
                    dbId = req.getRequiredLongParam("DBID");
                    // Same reduction as CREATENEWTBL, for the options offered when importing into
                    // an existing table of the given DB.
                    JSONObject importOptsInSameTbl= ZDBDBImportOpts.getJSONRespForimportOptsInSameTbl(req,dbId);
                    inSameTblResp.put("ENABLEDCONNECTORS",importOptsInSameTbl.get("ENABLEDCONNECTORS"));
                    curReqClientResp.success(inSameTblResp,response,request);
                    break;
                }
                case "MYDBLIST":{
                    // The favourite list is fetched without arguments and passed with the DB list
                    // to the response builder.
                    ArrayList<Object[]> dblistobj=ZDBReportClientAPIUtil.getMydbList(req);
                    ArrayList mdl_DBFavouriteObj=ZDBReportClientAPIUtil.getDBFavouriteList();
                    JSONObject mydbList_resp=ZDBReportClientAPIResponse.getJSONResponseForDBLists(dblistobj,req,mdl_DBFavouriteObj);
                    curReqClientResp.success(mydbList_resp,response,request);
                    break;
                }
                case "SHAREDDBLIST":{
                    // Shared DBs are listed through rqst; favourites are fetched and passed the
                    // same way as in MYDBLIST.
                    ArrayList<Object[]> sdl_sharedDbList=ZDBReportClientAPIUtil.getSharedDbList(rqst);
                    ArrayList sdl_DBFavouriteObj=ZDBReportClientAPIUtil.getDBFavouriteList();
                    JSONObject sharedDBList_resp=ZDBReportClientAPIResponse.getJSONResponseForSharedDbList(sdl_sharedDbList,req,sdl_DBFavouriteObj);
                    curReqClientResp.success(sharedDBList_resp,response,request);
                    break;
                }
                // Mark and unmark share one helper and one response builder and differ only in the
                // boolean; the DB comes from the db URI attribute.
                case "MARKWSASFAVOURITE":{
                    dbId = Long.parseLong((String) req.getAttribute("db"));
                    boolean mrfavdb_isFavourite = true;
                    ZDBReportClientAPIUtil.addRemoveDBAsFavourite( mrfavdb_isFavourite, dbId, req);
                    JSONObject mrfavdb_markDBFavouriteResponse = ZDBReportClientAPIResponse.getJSONResponseForMarkFavouriteDB( mrfavdb_isFavourite, dbId);
                    curReqClientResp.success(mrfavdb_markDBFavouriteResponse, response, request);
                    break;
                }
                case "UNMARKWSASFAVOURITE":{
                    dbId = Long.parseLong((String) req.getAttribute("db"));
                    boolean unmrfavdb_isFavourite = false;
                    ZDBReportClientAPIUtil.addRemoveDBAsFavourite( unmrfavdb_isFavourite, dbId, req);
                    JSONObject unmrfavdb_markDBFavouriteResponse = ZDBReportClientAPIResponse.getJSONResponseForMarkFavouriteDB( unmrfavdb_isFavourite, dbId);
                    curReqClientResp.success(unmrfavdb_markDBFavouriteResponse, response, request);
                    break;
                }
                // Views follow the same pattern, with the view ID parsed from the view URI
                // attribute alongside the DB.
                case "MARKVIEWASFAVOURITE":{
                    dbId = Long.parseLong((String) req.getAttribute("db"));
                    Long mrfavview_objId = Long.parseLong((String) req.getAttribute("view"));
                    boolean mrfavview_isFavourite = true;
                    ZDBReportClientAPIUtil.addRemoveViewAsFavourite( mrfavview_isFavourite, dbId, mrfavview_objId, req);
                    JSONObject mrfavview_markViewFavouriteResponse = ZDBReportClientAPIResponse.getJSONResponseForMarkFavouriteView( mrfavview_isFavourite, mrfavview_objId);
                    curReqClientResp.success(mrfavview_markViewFavouriteResponse, response, request);
                    break;
                }
                case "UNMARKVIEWASFAVOURITE":{
                    dbId = Long.parseLong((String) req.getAttribute("db"));
                    Long unmrfavview_objId = Long.parseLong((String) req.getAttribute("view"));
                    boolean unmrfavview_isFavourite = false;
                    ZDBReportClientAPIUtil.addRemoveViewAsFavourite( unmrfavview_isFavourite, dbId, unmrfavview_objId, req);
                    JSONObject unmrfavview_markViewFavouriteResponse = ZDBReportClientAPIResponse.getJSONResponseForMarkFavouriteView( unmrfavview_isFavourite, unmrfavview_objId);
                    curReqClientResp.success(unmrfavview_markViewFavouriteResponse, response, request);
                    break;
                }
                case "GETQUERYTABLEPARENTS":{
                    // The dependency controller reads what it needs from rqst and returns the
                    // reply JSON ready to send.
                    JSONObject dependingList = QueryTableDependencyListController.getQueryTableDependencyViewList(rqst);
                    curReqClientResp.success(dependingList, response, request);
                    break;
                    
                }
                case "DBDETAILS":
                case "SHAREDDBINFO":{
                    // The comma-separated DB ID list is checked in full before any data is read:
                    // the first DB neither owned by nor shared to the caller throws
                    // NOT_PERMITTED_OPERATION, so a list of 5 and 9 with 9 unshared fails the
                    // whole request and returns nothing for 5.
                    Long[] dbIds = req.parseAndGetParamAsLongArray("ZOHO_DBIDS", ",");
                    String[] dd_userEmails = ZDBZIDUtil.getEmailIdsOfUserFromZUID(zuId);
                    int dd_len = dbIds.length;
                    for(int dd_i = 0; dd_i < dd_len; dd_i++){
                        Long dd_dbId = dbIds[dd_i];
                        if(!ZDBSecurityAPI.isDBOwner(dd_dbId, rqst) && !ZDBSecurityAPI.isDBSharedToUser(dd_dbId, zuId, dd_userEmails, rqst)  ){
                            throw new ZDBException(NOT_PERMITTED_OPERATION,new Object[]{ZDBSecurityAPI.getFullName(),I18NAPI.getValForRequest(rqst,"zrpt.metadata.throw_exception.to_do_operation"),""}, null);
                        }
                    }
                    
                    // action is one of the two names at this point, so exactly one of the two
                    // branches writes a reply.
                    if(action.equals("SHAREDDBINFO")){
                        JSONObject sharedDbInfo = ZDBReportClientAPIUtil.getSharedDbInfo(request, dbIds);
                        curReqClientResp.success(sharedDbInfo, response, request);
                        break;
                    }
                    if(action.equals("DBDETAILS")){
                        JSONObject dbHomepageDetails = ZDBReportClientAPIUtil.getListOfDBDetails(dbIds, req);
                        curReqClientResp.success(dbHomepageDetails, response,request);
                    }
                    break;
                }
                case "DBSETTINGS":{
                    // The DB comes from the required DBID parameter rather than the URI, and
                    // getDBSettings builds the JSON for it.
                    dbId=req.getRequiredLongParam("DBID"); 
                    JSONObject dbSettings = ZDBReportClientAPIUtil.getDBSettings(dbId,req);
                    curReqClientResp.success(dbSettings, response,request);
                    break;
                }
                case "DBBACKUPINFO":{
                    dbId=req.getRequiredLongParam("DBID"); 
                    // The ownership test comes before the remote-DB test and the backup lookup,
                    // and remote DBs are refused with BACKUP_NOT_ALLOWED_FOR_REMOTEDB.
                    if(!ZDBSecurityAPI.isDBOwner(dbId,rqst)){
                        ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_do_operation"),"");
                    }
                    boolean isRemoteDB =RemoteDBAPI.isRemoteDB(dbId,req);
                    if(isRemoteDB){
                        throw new ZDBException(BACKUP_NOT_ALLOWED_FOR_REMOTEDB,null,null);
                    }
                    JSONObject backUpInfo = ZDBReportClientAPIUtil.getDBBackupInfo(dbId,req);
                    curReqClientResp.success(backUpInfo, response,request);
                    break;
                }
                case "UPDATEDBSETTINGS":{
                    dbId=req.getRequiredLongParam("DBID"); 
                    // The helper reads the new settings from req itself; the two-argument success
                    // call sends no JSON payload.
                    ZDBReportClientAPIUtil.updateDBSettings(dbId,req);
                    curReqClientResp.success(request, response);
                    break;
                }
                case "CREATEVARIABLE":{
                    // Only this variable action parses the db attribute itself; the other variable
                    // cases below use dbId as resolved at the top of service.
                    dbId = Long.parseLong((String)rqst.getAttribute("db"));
                    if (!ZDBSecurityAPI.isDBOwner(dbId, rqst)) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                }
                    // VARINFO is passed as the raw string and is null when the parameter is
                    // absent.
                    String varInfo = rqst.getParameter("VARINFO");
                    ZDBReportClientAPIUtil.createVariable(dbId,varInfo,rqst);
                    curReqClientResp.success(request,response);
                    break;
                }
                case "DELETEVARIABLES":{
                    if (!ZDBSecurityAPI.isDBOwner(dbId, rqst)) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                }
                    // VARIDS is split on commas into Long objects, with the name VARIDS given for
                    // error reporting; REMOVE_FC defaults to false and is passed on as the delete
                    // flag.
                    Long[] varIds = ZDBParseUtil.splitAsLongObj(req.getRequiredParam("VARIDS"), ",", "VARIDS");
                    boolean deletefc = rqst.getBooleanParam("REMOVE_FC", false);
                    // The nested map returned by deleteVariables is turned into the reply JSON by
                    // the response class.
                    HashMap< String, HashMap<String,ArrayList<String>> > mapOfViewList = ZDBReportClientAPIUtil.deleteVariables(dbId,varIds,deletefc,rqst);
                    JSONObject deleteVar_resp = ZDBReportClientAPIResponse.getJSONResponseFORDELETEVARIABLES(mapOfViewList);
                    curReqClientResp.success(deleteVar_resp, response,request);
                    break;
                }
                case "GETDBVARIABLES":{
                    if (!ZDBSecurityAPI.isDBOwner(dbId, rqst)) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                }
                    HashMap< String , List<Object>> varNameVsVarIdVarDefVal = ZDBReportClientAPIUtil.getVariables(rqst,dbId);
                    JSONArray getDBVar_resp = ZDBReportClientAPIResponse.getJSONResponseForGETVARIABLES(varNameVsVarIdVarDefVal);
                    // This success overload sends a JSONArray under the name dbVariables instead
                    // of a JSONObject.
                    curReqClientResp.success(getDBVar_resp, "dbVariables", response,request);
                    break;
                }
                case "GETUSERVALUEMAPOFVARIABLE":{
                    if (!ZDBSecurityAPI.isDBOwner(dbId, rqst)) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                }
                    Long varId = rqst.getRequiredLongParam("VARID");
                    // VARID is required; the values come back as a nested map and are converted
                    // with the DB and request passed along for context.
                    HashMap< String , HashMap<String,ArrayList<String>> > valVsZaidVsEmailList = ZDBReportClientAPIUtil.getValuesOfVariable(dbId,varId,rqst);
                    JSONObject userValueMapOfVariables_resp = ZDBReportClientAPIResponse.getJSONResponseForGETVARIABLEVALUES(valVsZaidVsEmailList,dbId,rqst);
                    curReqClientResp.success(userValueMapOfVariables_resp, response,request);
                    break;
                }
                case "EDITVARIABLE":{
                    if (!ZDBSecurityAPI.isDBOwner(dbId, rqst)) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                }
                    // VARID and VARNAME are required while VALINFO is optional; all three go to
                    // editVariable unchanged.
                    Long varId = req.getRequiredLongParam("VARID");
                    String valInfo = req.getParameter("VALINFO");
                    String varName = rqst.getRequiredParam("VARNAME");
                    ZDBReportClientAPIUtil.editVariable(dbId,varId,varName,valInfo,rqst);
                    curReqClientResp.success(request, response);
                    break;
                }
                case "GETZAIDVSDOMAIN":{
                    if (!ZDBSecurityAPI.isDBOwner(dbId, rqst)) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                }
                    // The account-ID to domain-name pairs are returned as an array under
                    // zaidVsDomain.
                    HashMap< String , String> zaidVsDomainName = ZDBReportClientAPIUtil.getZaIdVsDomainNames(rqst);
                    JSONArray zaidVSDomain_resp = ZDBReportClientAPIResponse.getJSONResponseForGETZAIDVSDOMAIN(zaidVsDomainName);
                    curReqClientResp.success(zaidVSDomain_resp, "zaidVsDomain", response,request);
                    break;
                }
                case "GETZAIDVSGROUP":{
                    if (!ZDBSecurityAPI.isDBOwner(dbId, rqst)) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                }
                    // Account-ID to group-name lists for this DB are returned as one JSON object.
                    HashMap< String , ArrayList<String>> zaidVsGrpName = ZDBReportClientAPIUtil.getZaIdVsGrpNames(dbId,rqst);
                    JSONObject getZaidVsGrp_resp = ZDBReportClientAPIResponse.getJSONResponseForGETZAIDVSGRPNAMES(zaidVsGrpName);
                    curReqClientResp.success(getZaidVsGrp_resp, response,request);
                    break;
                }
                case "GETSHAREDCONTACTS":{
                    if (!ZDBSecurityAPI.isDBOwner(dbId, rqst)) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                }
                    // Source number 1 selects the contact source in getCorrespondingEmails. The
                    // comma-separated result is split with spaces around each comma removed, so p
                    // , q gives [p, q]; an empty string keeps the empty list instead of a list
                    // holding one empty entry.
                    String  contacts = ZDBReportClientAPIUtil.getCorrespondingEmails(dbId,rqst,1);
                    List<String> emails = new ArrayList<String>();
                    if(!contacts.equals(""))
                    {
                      emails = Arrays.asList(contacts.split("\\s*,\\s*"));
                    }
                    JSONArray getSharedCont_resp = ZDBReportClientAPIResponse.getJSONResponseForGETANYCONTACTS(emails);
                    curReqClientResp.success(getSharedCont_resp, "sharedContacts", response,request);
                    break;
                }
                case "GETZOHOCONTACTS":{
                    if (!ZDBSecurityAPI.isDBOwner(dbId, rqst)) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                }
                    // Same as GETSHAREDCONTACTS with source number 2, sent under its own response
                    // name.
                    String  contacts = ZDBReportClientAPIUtil.getCorrespondingEmails(dbId,rqst,2);
                    List<String> emails = new ArrayList<String>();
                    if(!contacts.equals(""))
                    {
                      emails = Arrays.asList(contacts.split("\\s*,\\s*"));
                    }
                    JSONArray getZohoCont_resp = ZDBReportClientAPIResponse.getJSONResponseForGETANYCONTACTS(emails);
                    curReqClientResp.success(getZohoCont_resp, "zohoContacts", response,request);
                    break;
                }
                case "GETORGCONTACTS":{
                    // Only a caller who owns the DB without being a DB admin gets the list; for
                    // anyone else this case writes no reply.
                    if(ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, rqst))
                    {
                    Long dbOwnerZUID = ZDBSecurityAPI.getDBOwnerZUID(dbId, req);
                    // The DB owner's plan limits, not the caller's, supply the map of active
                    // users.
                    UserPlanConfig userPlanDet = ZDBPaymentCache.getUserPlanLimits(dbOwnerZUID,req);
                    HashMap<String,ArrayList<String>> orgUsers = userPlanDet.getActiveUsersList();
                    Iterator<String> itr = orgUsers.keySet().iterator();
                    List<String> orgUsersList = new ArrayList<String>();
                    // Every list in the map is appended in the map's iteration order, so an
                    // address listed under two keys appears twice.
                    while(itr.hasNext())
                    {
                        String key = itr.next();
                        ArrayList<String> value = orgUsers.get(key);
                        orgUsersList.addAll(value);
                    }
                    // List.remove drops only the first entry equal to the caller's email, so a
                    // second copy of it would stay in the list.
                    orgUsersList.remove(req.getEmailId());
                    JSONArray getOrgCont_resp = ZDBReportClientAPIResponse.getJSONResponseForGETANYCONTACTS(orgUsersList);
                    curReqClientResp.success(getOrgCont_resp, "orgContacts", response,request);
                    }
                    break;
                }
                case "GETGOOGLECONTACTS":{
                    if (!ZDBSecurityAPI.isDBOwner(dbId, rqst)) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                }
                    // Same as GETSHAREDCONTACTS with source number 3, sent under its own response
                    // name.
                    String  contacts = ZDBReportClientAPIUtil.getCorrespondingEmails(dbId,rqst,3);
                    List<String> emails = new ArrayList<String>();
                    if(!contacts.equals(""))
                    {
                      emails = Arrays.asList(contacts.split("\\s*,\\s*"));
                    }
                    JSONArray getGoogleCont_resp = ZDBReportClientAPIResponse.getJSONResponseForGETANYCONTACTS(emails);
                    curReqClientResp.success(getGoogleCont_resp, "googleContacts", response,request);
                    break;
                }
                case "GETEXISTINGCONTACTS":{
                    if (!ZDBSecurityAPI.isDBOwner(dbId, rqst)) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                  }  
                    // The existing users come from the general utility as one comma-separated
                    // string and are split like the contact cases above.
                    String existingUsers = APIFactoryProvider.getZRGeneralUtil().fetchUsersList(req);
                    List<String> emails = new ArrayList<String>();
                    if(!existingUsers.equals("")){
                        emails = Arrays.asList(existingUsers.split("\\s*,\\s*"));
                    }
                    JSONArray getExistingCont_resp = ZDBReportClientAPIResponse.getJSONResponseForGETANYCONTACTS(emails);
                    curReqClientResp.success(getExistingCont_resp, "existingcontacts", response,request);
                    break;
                }
                case "GETRECENTUSEDCOLORS":{
                    // The RECENT_USED_COLORS user property, an empty string when unset, is
                    // returned as a raw string under rColorResp.
                    String result = ZDBUserProps.getUserProp("RECENT_USED_COLORS",rqst,"");
                    JSONObject rColorResp = new JSONObject();
                    rColorResp.put("rColorResp", result);
                    curReqClientResp.success(rColorResp, response,request);
                    break;
                }
                case "UPDATERECENTLYUSEDCOLORS":{
                    // For this ZUID value neither success nor failure is written.
                    if(zuId == -20L){
                       // ends the request without passing it on to super.service
                       return;
                    }
                    String[] colors = rqst.getRequiredParamValues("COLORS");
                    // Repeated COLORS values are joined with commas before saving, so COLORS=a and
                    // COLORS=b are stored for the caller as a,b.
                    String colorString = StringUtils.join(colors, ",");
                    ZDBReportClientAPIUtil.updateRecentColos(zuId,colorString,req);
                    curReqClientResp.success(request,response);
                    break;
                }
                case "GETDBCOLORMODEL":{
                    // A null color model is reported through the CANNOT_RETRIEVE_COLORMODEL
                    // failure code rather than an exception, so nothing is logged.
                    JSONObject colorModel=ZAColorModelUtil.getColorModelForDB(dbId,rqst);
                    if(colorModel!=null){
                        curReqClientResp.success(colorModel, response,request);
                    }
                    else{
                        curReqClientResp.failure(CANNOT_RETRIEVE_COLORMODEL, response,request);
                    }
                    break;
                }
                case "UPDATEDBCOLORMODEL": {
                    if (!ZDBSecurityAPI.isDBOwner(dbId, rqst)) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                }
                    String dbModelJsonStr = rqst.getParameter("DBCOLORMODEL");
                    // APPLYTOALL is required and unboxed; when true the legend colors and chart
                    // palettes are reset before the new model is written, so the model update is
                    // the last change made.
                    Boolean applyAll = rqst.getRequiredBooleanParam("APPLYTOALL");
                    // DBCOLORMODEL must hold a JSON object; a malformed string throws here and
                    // reaches the client as INTERNAL_SERVER_ERROR.
                    JSONObject dbModel = new JSONObject(dbModelJsonStr);
                    if(applyAll){
                        ZDBReportClientAPIUtil.resetLegClrsNChartPlts(dbId,rqst);
                    }
                    ZDBReportClientAPIUtil.updateDBColorModel(dbId,dbModel,rqst);
                    curReqClientResp.success(request, response);
                    break;
                }
                case "SAVENEWCUSTOMPLT":{
                    if (!ZDBSecurityAPI.isDBOwner(dbId, rqst)) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                    }
                    String sncp_custPltStr = rqst.getParameter("CUSTOMPALETTE");
                    String sncp_type = rqst.getParameter("TYPE");
                    // CUSTOMPALETTE must be a JSON array; the palette key from getPltKey goes with
                    // it, and the new palette ID is returned as a string under pltId.
                    JSONArray sncp_custPlt = new JSONArray(sncp_custPltStr);
                    JSONObject sncp_key = ZAColorModelUtil.getPltKey();
                    Long newCustomPltId=ZDBReportClientAPIUtil.createNewClrPalette(dbId,sncp_custPlt,sncp_type,sncp_key,rqst);
                    JSONObject saveNewCustPlt_resp = new JSONObject();
                    saveNewCustPlt_resp.put("pltId", newCustomPltId.toString());
                    curReqClientResp.success(saveNewCustPlt_resp, response,request);
                    break;
                }
                case "SAVECUSTOMPLT":{
                    if (!ZDBSecurityAPI.isDBOwner(dbId, rqst)) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                    }
                    String sc_custPltStr = rqst.getParameter("CUSTOMPALETTE");
                    String sc_type = rqst.getParameter("TYPE");
                    Long sc_pltId = rqst.getRequiredLongParam("PLTID");
                    JSONArray sc_custPlt = new JSONArray(sc_custPltStr);
                    JSONObject sc_key = ZAColorModelUtil.getPltKey();
                    JSONObject pltConfig = new JSONObject();
                    // The current DB color config is loaded so its CURPLT value can be passed to
                    // editExistingClrPalette together with the edited palette.
                    ZAColorModelUtil.putCurDBColorConfigIntoJSONObject(pltConfig,dbId,rqst);
                    String curPlt=pltConfig.getJSONObject("DBCOLORCONFIG").getString("CURPLT");
                    ZDBReportClientAPIUtil.editExistingClrPalette(dbId,sc_custPlt,sc_type,sc_key,rqst,sc_pltId,curPlt);
                    curReqClientResp.success(request,response);
                    break;
                }
                case "DELETECUSTPLT":{
                    if (!ZDBSecurityAPI.isDBOwner(dbId, rqst)) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                    }
                    long dc_pltId = rqst.getRequiredLongParam("PLTID");
                    JSONObject dc_curDBConfig = new JSONObject();
                    // The whole current color config is passed to deleteCustPalette along with the
                    // palette ID.
                    ZAColorModelUtil.putCurDBColorConfigIntoJSONObject(dc_curDBConfig,dbId,rqst);
                    ZDBReportClientAPIUtil.deleteCustPalette(dbId,dc_pltId,dc_curDBConfig,rqst);
                    curReqClientResp.success(request,response);
                    break;
                }
                case "RENAMECUSTPLT":{
                    if (!ZDBSecurityAPI.isDBOwner(dbId, rqst)) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                    }
                    long rc_pltId = rqst.getRequiredLongParam("PLTID");
                    String rc_pltNewName = rqst.getRequiredParam("NEWNAME");
                    // NEWNAME is required and passed unchanged to the rename helper.
                    ZDBReportClientAPIUtil.renameCustPalette(dbId,rc_pltId,rc_pltNewName,rqst);
                    curReqClientResp.success(request,response);
                    break;
                }
                case "SLIDESINFO":{
                    dbId = rqst.getRequiredLongParam("DBID");
                    // Validation errors are caught here and written with the original exception,
                    // so the client gets the specific error instead of INTERNAL_SERVER_ERROR and
                    // the outer catch does not log it.
                    try{
		        ZDBReportClientAPIUtil.checkIfSlideShowOperationValid(dbId, req);
		    }
		    catch(Exception e){
                        curReqClientResp.failure(e, response, request);
                        break;
		    }
                    
                    ZDBDomainMap sl_dm = rqst.getDomainMap();	
                    // The server URL comes from the request's domain map and is sent with the
                    // slides as SERVICEURL.
                    String sl_serviceUrl = sl_dm.getServerURL(rqst);                    
                    JSONObject sl_slideInfoJSON=new JSONObject(); 
                    JSONObject sl_slides = ZDBReportClientAPIUtil.getSlidesInfoForDBAsJSONObject(dbId);
                    sl_slideInfoJSON.put("SLIDES",sl_slides);
                    sl_slideInfoJSON.put("SERVICEURL",sl_serviceUrl);
                    curReqClientResp.success(sl_slideInfoJSON,response,request);
                    break;
                }
                case "ADDSLIDESHOW":{
                    dbId = rqst.getRequiredLongParam("DBID");
                    String as_slideName = rqst.getRequiredParam("SLIDENAME");
                    boolean as_privateLink = rqst.getRequiredBooleanParam("PRIVATELINK");
                    // The private-link checks below use the DB owner's ZUID, email and super-admin
                    // org, not the caller's.
                    long as_ownerZUID = ZDBZIDUtil.getZUIDFromDBId(dbId, rqst);                   
                    String[] as_viewIds=rqst.getParameterValues("VIEWIDS");
                    
                    try{
                       // For a private link the owner's plan must allow publishing and private
                       // links must be enabled for the owner's org. For any link the slideshow
                       // operation must then be valid and the name unused in this DB; any failure
                       // is written with its own exception.
                       if(as_privateLink){
                          ZDBPaymentAPI.isPublishAllowed(as_ownerZUID, rqst, false, true);
                          String ownerEmail = ZDBZIDUtil.getEmailIdFromZUID(as_ownerZUID);
                          long ownerZsoid = ZDBServiceOrgAPI.getSuperAdminsZsoid((Long)as_ownerZUID);
                          ZDBSecurityAPI.checkNThrowIfPrivateLinkDisabled(ownerEmail, req, ownerZsoid);
                       }
		       ZDBReportClientAPIUtil.checkIfSlideShowOperationValid(dbId,req);
                       ZDBReportClientAPIUtil.throwIfSlideNameAlreadyExists(as_slideName, dbId);
		    }
		    catch(Exception e){
                        curReqClientResp.failure(e, response, request);
                        break;
		    }
                    // VIEWIDS may be absent and is passed exactly as getParameterValues returned
                    // it.
                    JSONObject newSlideInfo = ZDBReportClientAPIUtil.addSlideshow(as_viewIds,dbId,as_slideName,as_privateLink);
                    if(activityLogInfo != null && auditRule!=null)
                    {
                        // The audit entry records element 0 of the newSlide array returned by
                        // addSlideshow.
                        activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "SLIDEID", newSlideInfo.getJSONArray("newSlide").get(0));
                    }
                    curReqClientResp.success(newSlideInfo,response,request);
                    break;
                    
                }
                case "REGENERATESLIDEKEY":{
                    // Slide and DB come from required parameters; the owner is resolved from the
                    // DB for the private-link check.
                    Long rgs_slideId=req.getRequiredLongParam("SLIDEID");
                    Long rgs_dbId=req.getRequiredLongParam("DBID");
		    Long regen_dbOwnerZUID = ZDBSecurityAPI.getDBOwnerZUID(rgs_dbId, req);
                    try{
		       // The publish check here uses the caller's ZUID, while the private-link check uses
		       // the DB owner's email and super-admin org; any failure is written with its own
		       // exception.
		       ZDBPaymentAPI.isPublishAllowed(zuId, rqst, true, true);
		       ZDBReportClientAPIUtil.checkIfSlideShowOperationValid(rgs_dbId, rgs_slideId, rqst);
                       String ownerEmail = ZDBZIDUtil.getEmailIdFromZUID(regen_dbOwnerZUID);
                       long ownerZsoid = ZDBServiceOrgAPI.getSuperAdminsZsoid(regen_dbOwnerZUID);
                       ZDBSecurityAPI.checkNThrowIfPrivateLinkDisabled(ownerEmail, req, ownerZsoid);
		    }
		    catch(Exception e){
                        curReqClientResp.failure(e, response, request);
                        break;
		    }
		    // The key is regenerated only after every check above has passed.
		    JSONObject rgs_newSlideKey = ZDBReportClientAPIUtil.regenerateSlideKey(rgs_slideId,rgs_dbId);
          if(activityLogInfo != null && auditRule!=null)
          {
              // Only audited requests look up the slide name, and a null result adds nothing to
              // the activity log.
              String slideNameQry1 = SQLQueryAPI.getSQLString("ZAGetSlideNameUsingID", new Object[][]{{"SLIDEIDS", rgs_slideId}});
              ArrayList slideNameResult = SQLQueryAPI.getAsList(slideNameQry1, 1, new RptSQLAdapter(rgs_dbId));
              if(slideNameResult!=null)
              {
                   activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "SLIDENAME", slideNameResult);
              }
          }
		    curReqClientResp.success(rgs_newSlideKey,response,request);
                    break;
                }
                case "EDITSLIDESHOW":{
                    Long es_slideId=req.getRequiredLongParam("SLIDEID");
                    Long es_dbId=req.getRequiredLongParam("DBID");
		    Long es_dbOwnerZUID = ZDBSecurityAPI.getDBOwnerZUID(es_dbId, req);
                    String es_slideName = req.getRequiredParam("SLIDENAME");
		    boolean es_privateLink = req.getRequiredBooleanParam("PRIVATELINK");
                    String[] es_viewIds=req.getParameterValues("VIEWIDS");
                    try{
		       if(es_privateLink){
                          ZDBPaymentAPI.isPublishAllowed(es_dbOwnerZUID, rqst, false, true);
                          String ownerEmail = ZDBZIDUtil.getEmailIdFromZUID(es_dbOwnerZUID);
                          long ownerZsoid = ZDBServiceOrgAPI.getSuperAdminsZsoid(es_dbOwnerZUID);
                          ZDBSecurityAPI.checkNThrowIfPrivateLinkDisabled(ownerEmail, req, ownerZsoid);
		       }
                       ZDBReportClientAPIUtil.checkIfSlideShowOperationValid(es_dbId,es_viewIds,es_slideName,rqst,es_slideId);
		    }
		    catch(Exception e){
                        curReqClientResp.failure(e, response, request);
                        break;
		    }
                    ZDBReportClientAPIUtil.editSlideshow(es_viewIds,es_slideId,es_dbId,es_slideName,es_privateLink);
                    curReqClientResp.success(request,response);
                    break;
                    
                }
                case "DELETESLIDESHOW":{
                    String[] ds_slideId = req.getParameterValues("SLIDEID");
                    // Repeated SLIDEID values are joined with commas, so SLIDEID=3 and SLIDEID=4
                    // give 3,4, the string used by both the audit name query and deleteSlideshow.
                    String ds_slideIDString = String.join(",", ds_slideId);
                    Long ds_dbId = req.getRequiredLongParam("DBID"); 
		    Long ds_dbOwnerZUID = ZDBSecurityAPI.getDBOwnerZUID(ds_dbId, req);
                    try{
                       // Deletion needs the owner's plan to allow slideshows and the owner not to
                       // be restricted from PERM_PUBLISH; either failure is written with its own
                       // exception.
                       ZDBPaymentAPI.isSlideshowAllowed(ds_dbOwnerZUID, req);
		       if(!ZDBPermissionsHandler.thisActionNotRestrictedForDBOwner(ds_dbOwnerZUID, ds_dbId, req, "PERM_PUBLISH")){
			   ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
		       }
		    }
		    catch(Exception e){
                        curReqClientResp.failure(e, response, request);
                        break;
		    }
                    // The audit names are fetched before deleteSlideshow runs, while the slides
                    // are still present.
                    if(activityLogInfo != null && auditRule!=null)
                    {
                        String slideNameQry = SQLQueryAPI.getSQLString("ZAGetSlideNameUsingID", new Object[][]{{"SLIDEIDS", ds_slideIDString}});
                        ArrayList slideResult = SQLQueryAPI.getAsList(slideNameQry, 1, new RptSQLAdapter(ds_dbId));
                        if(slideResult!=null)
                        {
                            activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(),  "SLIDENAME", slideResult);
                            
                        }
                    }
                    ZDBReportClientAPIUtil.deleteSlideshow(ds_slideIDString,ds_dbId); 
                    curReqClientResp.success(request,response);
                    break;
                }
             
                
                case "INDIVIDUALSLIDEINFO":{
                    Long isi_slideId = req.getRequiredLongParam("SLIDEID");
		    Long isi_dbId = req.getRequiredLongParam("DBID");
		    Long isi_dbOwnerZUID = ZDBSecurityAPI.getDBOwnerZUID(isi_dbId, req);
                    try{
                       // Only the owner's plan check guards this read.
                       ZDBPaymentAPI.isSlideshowAllowed(isi_dbOwnerZUID, req);
		    }
		    catch(Exception e){
                        curReqClientResp.failure(e, response, request);
                        break;
		    }
                    // The slideshow info query is built from SLIDEID and run without an adapter;
                    // the response class turns the rows into a JSON string.
                    String isi_query=SQLQueryAPI.getSQLString("ZDBGetSlideshowInfo",new Object[][]{{"SLIDEID",isi_slideId}},true);
                    ArrayList<Object[]> isi_slideInfo = SQLQueryAPI.getAsListOfArray(isi_query,null);
                    curReqClientResp.success(ZDBReportClientAPIResponse.getIndividualSlideInfoAsJSONString(isi_slideInfo),response,request);
                    break;
                }
                case "ADDDBUSER":{
                    
                    // Each user-management case takes the addresses from the repeated email
                    // parameter and needs the caller to own the DB named by the db URI attribute;
                    // the ownership test runs before any change.
                    String[] adbu_emailIdArray=request.getParameterValues("ZOHO_EMAILS");
                    if(!ZDBSecurityAPI.isDBOwner(dbId,req)){
                        ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_do_operation"),"");
                    }
                    // The action name is passed on to addDBUsers, and the reply is the refreshed
                    // user list for the DB.
                    ZDBReportClientAPIUtil.addDBUsers(adbu_emailIdArray,dbId,req,action);
                    curReqClientResp.success(ZRDBUserUtil.dbUserList(req, dbId),response, request);
                    break;
                }
                case "DELETEDBUSER":{
                    String[] ddbu_emailIdArray=request.getParameterValues("ZOHO_EMAILS");
                    if(!ZDBSecurityAPI.isDBOwner(dbId,req)){
                        ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_do_operation"),"");
                    }
                    ZDBReportClientAPIUtil.deleteDBUsers(ddbu_emailIdArray,dbId,req);
                    curReqClientResp.success(request, response); 
                    break;
                }
                case "ACTIVATEDBUSER":{
                    String[] acdbu_emailIdArray=request.getParameterValues("ZOHO_EMAILS");
                    if(!ZDBSecurityAPI.isDBOwner(dbId,req)){
                        ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_do_operation"),"");
                        break;
                    }
                    ZDBReportClientAPIUtil.activateDBUser(acdbu_emailIdArray,dbId,req);
                    curReqClientResp.success(request, response); 
                    break;
                }
                case "DEACTIVATEDBUSER":{
                    String[] dadbu_emailIdArray=request.getParameterValues("ZOHO_EMAILS");
                    if(!ZDBSecurityAPI.isDBOwner(dbId,req)){
                        ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_do_operation"),"");
                    }
                    ZDBReportClientAPIUtil.deActivateDBUser(dadbu_emailIdArray,dbId,req);
                    curReqClientResp.success(request, response); 
                    break;
                }
                case "GETDBRESOURCE":{
                    // The owner ZUID is resolved first so it can be given to
                    // migrateUserDBToNewModel, which runs before the resource read.
                    Long gdbr_ownerZuid=ZDBZIDUtil.getZUIDFromDBId(dbId,req);
                    if(!ZDBSecurityAPI.isDBOwner(dbId,req)){
                        ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_do_operation"),"");
                    }
                    ZDBReportClientAPIUtil.migrateUserDBToNewModel(gdbr_ownerZuid,req,dbId);
                    // The per-DB resource-limit flag is passed to dbResource along with the DB.
                    Boolean isDbLimitEnabled =ZRDBUserUtil.isDBResourceLimitEnableForDb(req, dbId);
                    curReqClientResp.success(ZRDBUserUtil.dbResource(dbId,isDbLimitEnabled,req),response, request);
                    break;
                }
                case "GETDBUSERLIST":{
                    Long gdbul_OwnerZuId= ZDBZIDUtil.getZUIDFromDBId(dbId,req);
                    if(!ZDBSecurityAPI.isDBOwner(dbId,req)){
                        ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_do_operation"),"");
                    }
                    ZDBReportClientAPIUtil.migrateUserDBToNewModel(gdbul_OwnerZuId,req,dbId);
                    curReqClientResp.success(ZRDBUserUtil.dbUserList(req, dbId),response, request);
                    break;
                }
                case "ADDDBOWNERDBSETTINGS":{
                    if(!ZDBSecurityAPI.isDBOwner(dbId,req)){
                        ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_do_operation"),"");
                    }
                    // addDBOwner and removeDBOwner read what they need from req; both replies
                    // carry no payload.
                    ZDBReportClientAPIUtil.addDBOwner(dbId,req);
                    curReqClientResp.success(request, response);
                    break;
                } 
                case "REMOVEDBOWNERDBSETTINGS":{
                    if(!ZDBSecurityAPI.isDBOwner(dbId,req)){
                        ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_do_operation"),"");
                    }
                    ZDBReportClientAPIUtil.removeDBOwner(dbId,req);
                    curReqClientResp.success(request, response);
                    break;
                } 
                case "GETDBGRIDTHEME":{
                    // A null theme is thrown as CANNOT_RETRIEVE_COLORMODEL; being a ZDBException,
                    // it reaches the client unchanged through the outer catch.
                    JSONObject gridTheme = ZDBMetaDataAPI.getDbThemeProps(dbId, rqst);
		    if(gridTheme!=null){
			curReqClientResp.success(gridTheme,response,request);
		    }
		    else{
			throw new ZDBException(ZDBCommonErrorCodes.CANNOT_RETRIEVE_COLORMODEL);
		    }
                    break;
                }
                case "UPDATEDBTHEMEDETAILS":{
                    // The helper reads the DB and theme values from req itself.
                    ZDBReportClientAPIUtil.updateDBThemeProps(req);
                    curReqClientResp.success(request, response);
                    break;
                }
                case "GETGLOBALNOTIFICATIONS":
                    // LAYZLOADINFO-style input: LAZYLOADINFO is optional JSON, and when absent an
                    // empty object is passed instead.
                    String lazyLoadInfoStr = req.getParameter("LAZYLOADINFO");
                    JSONObject lazyLoadInfo = lazyLoadInfoStr != null ? new JSONObject(lazyLoadInfoStr) : new JSONObject();
                    curReqClientResp.success(ZRNotificationUtil.getGlobalNotifications(zuId, rqst, lazyLoadInfo), response, request);
                break;
                case "SETNOTIFICATIONPREFERENCES":
                    // Notification preferences are read from rqst by the helper and saved for the
                    // caller.
                    ZDBReportClientAPIUtil.setNotificationPref(rqst, zuId);
                    curReqClientResp.success(request, response);
                    break;
                case "MARKNOTIFICATIONSREAD":
                    ZRNotificationUtil.markNotificationsRead(zuId);
                    curReqClientResp.success(request, response);
                    break;
                case "CLEARGLOBALNOTIFICATIONS":
                    String noti_type = req.getRequiredParam("TYPE");
                    String noti_info = req.getParameter("NOTIFICATIONINFO");
                    // Each named type maps to a fixed four-character code for clearNotifications,
                    // and SELECTED removes the notifications described by NOTIFICATIONINFO. Any
                    // other type clears nothing but still gets a success reply.
                    switch(noti_type){
                        case "ALL": ZRNotificationUtil.clearNotifications(zuId, "1111");break;
                        case "SHARE": ZRNotificationUtil.clearNotifications(zuId, "1000");break;
                        case "GROUPS": ZRNotificationUtil.clearNotifications(zuId, "0100");break;
                        case "ALERTS": ZRNotificationUtil.clearNotifications(zuId, "0010");break;
                        case "COMMENTS": ZRNotificationUtil.clearNotifications(zuId, "0001");break;
                        case "SELECTED": ZRNotificationUtil.removeSelectedNotification(noti_info,rqst);break;

                    }
                    curReqClientResp.success(request, response);
                    break;
                case "SAVEPUBLISHURLDATA":
                    // The view comes from the URI and must be owned by the caller; URLPARAMS is
                    // stored as given.
                    long spu_objId=Long.parseLong((String)rqst.getAttribute("view"));
                    String spu_resParam=req.getRequiredParam("URLPARAMS");
                    if(!ZDBSecurityAPI.isDBOwnerOnViewId(spu_objId, req)){
                       throw new ZDBException(ZAErrorCodes.NOT_AUTHORIZED);
                    }
                    ZRPublishURLUtil.saveURLdata(spu_objId,spu_resParam);
                    curReqClientResp.success(request, response);
                break;
                case "PUBLICDBCOUNT":
                    // SCRITERIA defaults to an empty string, and both counts are taken with the
                    // same search text.
                    String pdbc_searchText = req.getParam("SCRITERIA","");
                    Object pdbc_publicDbCount = ZDBReportClientAPIUtil.getPublicDbCount(pdbc_searchText);
                    Object pdbc_recentCount = ZDBReportClientAPIUtil.getRecentPublicDbCount(pdbc_searchText);
                    JSONObject pdbc_publicdbresp = new JSONObject();
                    pdbc_publicdbresp.put("publicDBCount", pdbc_publicDbCount);
                    pdbc_publicdbresp.put("recentDBCount", pdbc_recentCount);
                    curReqClientResp.success(pdbc_publicdbresp,response,request);
                break;
                case "PUBLICDBLIST":
                    // FROMINDEX is required and gives the start position in the public DB list.
                    Integer pdbl_fromIndex = req.getRequiredIntParam("FROMINDEX");
                    String pdbl_searchText = req.getParam("SCRITERIA","");
                    ArrayList<Object[]> pdbl_publicdblist = ZDBReportClientAPIUtil.getPublicDbList(pdbl_fromIndex, pdbl_searchText);
                    curReqClientResp.success(ZDBReportClientAPIResponse.getJSONResponseForPublicDbList(pdbl_publicdblist, req),response,request);
                break;
                case "GETORGLIST":
                    // An absent STANDALONE attribute counts as false. The org list is sent only on
                    // a non-custom domain, outside standalone mode and for a non-public user;
                    // every other caller gets an empty success.
                    boolean gol_standAlone =  (request.getAttribute("STANDALONE")==null)?false:(boolean)request.getAttribute("STANDALONE");
                    if(!req.getDomainMap().isCustomDomain() && !gol_standAlone && !(ZDBSecurityAPI.isPublicUser())){
                        curReqClientResp.success(ZDBServiceOrgAPI.getOrgListing(req),response,request);
                    }
                    else{
                        curReqClientResp.success(request, response);
                    }
                break;
                case "GENSNAPSHOTFORVIEWS":
                    // VIEWIDS and DBIDS are parallel arrays read by the same index: each view must
                    // belong to the DB at its index, and the caller must own that DB or have
                    // CANREAD on the view. With views 11, 12 and DBs 5, 5 both views must sit in
                    // DB 5; a shorter DBIDS throws before any image URL is made.
                    String[] gsfv_viewIds = req.getParameterValues("VIEWIDS");
                    String[] gsfv_dbIds=req.getParameterValues("DBIDS");
                    int gsfv_len=gsfv_viewIds.length;
                    for(int gsfv_i=0;gsfv_i<gsfv_len;gsfv_i++){
                        Long gsfv_viewId = Long.parseLong(gsfv_viewIds[gsfv_i]);
                        Long gsfv_dbId = Long.parseLong(gsfv_dbIds[gsfv_i]);
                        if(!gsfv_dbId.equals(ZDBCacheAPI.getConfig(gsfv_viewId, req).getDBID()) || (!ZDBSecurityAPI.isDBOwner(gsfv_dbId,rqst) && !ZDBSecurityAPI.isOperationAllowedForUser(gsfv_viewId,zuId,"CANREAD",rqst))){
                            throw new ZDBException(NOT_PERMITTED_OPERATION,new Object[]{ZDBSecurityAPI.getFullName(),I18NAPI.getValForRequest(rqst,"zrpt.metadata.throw_exception.to_do_operation"),""}, null);
                        }
                    }
                    String[] gsfv_viewTypes=req.getParameterValues("VIEWTYPE");
                    JSONObject gsfv_imageUrls=new JSONObject ();
                    // On-premise builds pass only the view IDs, while cloud builds also pass the
                    // caller, the DB IDs and VIEWTYPE.
                    if(ZDBUtil.IS_ONPREMISE_BUILD){
                        gsfv_imageUrls =ZRSCardSnapshotUtil.getImageURLsForOnPremise(req,gsfv_viewIds,"VIEWS");
                    }
                    else{
                       gsfv_imageUrls =ZRSCardSnapshotUtil.getImageURLsForViews(gsfv_viewIds, zuId, gsfv_dbIds, gsfv_viewTypes);
                    }
                    curReqClientResp.success(gsfv_imageUrls,response, request);
                    break;
                case "GENSNAPSHOTFORDBS":{
                    String[] gsfdbs_dbIds=req.getParameterValues("DBIDS");
                    // Each DB must be owned by or shared to the caller before any image URL is
                    // built.
                    String[] gsfdbs_emailIds = ZDBZIDUtil.getEmailIdsOfUserFromZUID(zuId);
                    int gsfdbs_len=gsfdbs_dbIds.length;
                    for(int gsfv_i=0;gsfv_i<gsfdbs_len;gsfv_i++){
                        Long gsfds_dbidl = Long.parseLong(gsfdbs_dbIds[gsfv_i]);
                        if(!ZDBSecurityAPI.isDBOwner(gsfds_dbidl,rqst) && !ZDBSecurityAPI.isDBSharedToUser(gsfds_dbidl, zuId, gsfdbs_emailIds, rqst) ){
                            throw new ZDBException(NOT_PERMITTED_OPERATION,new Object[]{ZDBSecurityAPI.getFullName(),I18NAPI.getValForRequest(rqst,"zrpt.metadata.throw_exception.to_do_operation"),""}, null);
                        }
                    }
                    JSONObject gsfd_imageUrls =new JSONObject ();
                    if(ZDBUtil.IS_ONPREMISE_BUILD){
                        gsfd_imageUrls =ZRSCardSnapshotUtil.getImageURLsForOnPremise(req,gsfdbs_dbIds,"DB");
                    }
                    else{
                        gsfd_imageUrls = ZRSCardSnapshotUtil.getImageURLsForDB(gsfdbs_dbIds ,zuId);
                    }
                    curReqClientResp.success(gsfd_imageUrls,response,request);
                    break;
                }
                case "GETALLDASHBOARDS":
                    // The type code 7L selects the view type for both the caller's own list and
                    // the shared lists.
                    ArrayList<Object[]> gad_myDashboards = ZDBReportClientAPIUtil.getMyViewsByType(rqst,7L);
                    ArrayList<Object[]> gad_sharedDashboards_viewsList = new ArrayList<Object[]>();
                    String[] gad_dbIds = req.getParameterValues("DBIDS");
                    String[] gad_emailIds = ZDBZIDUtil.getEmailIdsOfUserFromZUID(zuId);
                    // With DBIDS, every listed DB must be shared to the caller, checked for all
                    // before any is read; ownership alone does not pass this test. Without DBIDS,
                    // one call collects the shared views for the caller.
                    if(gad_dbIds != null)
                    {
                        for(int i=0;i<gad_dbIds.length;i++) 
                        {
                            Long sharedDbId = Long.parseLong(gad_dbIds[i]);
                            if(!ZDBSecurityAPI.isDBSharedToUser(sharedDbId, zuId, gad_emailIds, rqst) ){
                                throw new ZDBException(NOT_PERMITTED_OPERATION,new Object[]{ZDBSecurityAPI.getFullName(),I18NAPI.getValForRequest(rqst,"zrpt.metadata.throw_exception.to_do_operation"),""}, null);
                            }
                        }
                        for(int i=0;i<gad_dbIds.length;i++) 
                        {
                            Long sharedDbId = Long.parseLong(gad_dbIds[i]);
                            // A failure for one DB is logged and skipped, so the other DBs still
                            // contribute to the reply.
                            try
                            {
                                gad_sharedDashboards_viewsList.addAll(ZDBReportClientAPIUtil.getSharedViewsByType(sharedDbId,7L,req));
                            }
                            catch(Exception e)
                            {
                                LOGGER.log(Level.SEVERE, "Error while getting dashboards for DBID: " + gad_dbIds[i], e);
                            }
                        }
                    }
                    else
                    {
                        gad_sharedDashboards_viewsList.addAll(ZDBReportClientAPIUtil.getSharedDashboardForUser(7L,req));
                    }
                    JSONObject getAllDashboardJSON = new JSONObject();
                    getAllDashboardJSON.put("myDashboards",ZDBReportClientAPIResponse.getJSONResponseForViewsListByTypeForDashboards(gad_myDashboards, zuId, req));
                    getAllDashboardJSON.put("sharedDashboards",ZDBReportClientAPIResponse.getJSONResponseForViewsListByTypeForDashboards(gad_sharedDashboards_viewsList, zuId, req));
                    curReqClientResp.success(getAllDashboardJSON,response, request);
                    break;   
                case "MYDASHBOARDS":
                    ArrayList<Object[]> myDashboards_viewsList = ZDBReportClientAPIUtil.getMyViewsByType(rqst,7L);
                    JSONObject myDashboards_resp = ZDBReportClientAPIResponse.getJSONResponseForViewsListByTypeForDashboards(myDashboards_viewsList, zuId, req);
                    curReqClientResp.success(myDashboards_resp, response, request);
                    break;
                case "FETCHDASHBOARDS":
                    ArrayList<Object[]> dashboardsList = ZDBReportClientAPIUtil.getDashboardsByDBIDAndWritePermission(rqst,dbId);
                    JSONObject dashboardsListJSONResponse = ZDBReportClientAPIResponse.getJSONResponseForFetchDashboards(dashboardsList);
                    curReqClientResp.success(dashboardsListJSONResponse, response, request);
                    break;
                case "CREATEDASHBOARD":
                    dbId = Long.parseLong((String) rqst.getAttribute("db"));
                    // Only public DBs get an ownership test here; for other DBs createDashboard is
                    // called directly with the db attribute's ID.
                    Object[] dbDetails = ZDBReportClientAPIUtil.getDBDetails(dbId, req);
                    Boolean isPublicDB = (Boolean) dbDetails[8];
                    if(isPublicDB && !ZDBSecurityAPI.isDBOwner(dbId, req))
                    {
                        curReqClientResp.failure(new ZDBException(NOT_PERMITTED_COMMON,new Object[]{ZDBSecurityAPI.getFullName()}, null),response,request);
                        break;
                    }
                    JSONObject createDashboardJSONResponse = ZDBReportClientAPIUtil.createDashboard(rqst, dbId);
                    curReqClientResp.success(createDashboardJSONResponse,response,request);
                    break; 
                case "SHAREDDASHBOARDS":
                    ArrayList<Object[]> sharedDashboards_viewsList = new ArrayList<Object[]>();
                    Long[] sd_dbIds = req.getRequiredLongParamValues("DBIDS");
                    // DBIDS is required; each DB is read only when it has a shared view, and a
                    // failure for one DB is logged and skipped.
                    for(Long dash_dbId : sd_dbIds)
                    {
                        try
                        {
                            if(ZDBSecurityAPI.isAnyViewSharedInDB(dash_dbId,req))
                            {
                                sharedDashboards_viewsList.addAll(ZDBReportClientAPIUtil.getSharedViewsByType(dash_dbId,7L,req));
                            }
                        }
                        catch(Exception e)
                        {
                            LOGGER.log(Level.SEVERE, "Error while getting dashboards for DBID: " + dash_dbId, e);
                        }
                    }
                    JSONObject sharedDashboards_resp = new JSONObject();
                    sharedDashboards_resp.put("sharedDashboards",ZDBReportClientAPIResponse.getJSONResponseForViewsListByTypeForDashboards(sharedDashboards_viewsList, zuId, req));
                    curReqClientResp.success(sharedDashboards_resp, response, request);
                    break;
                case "SETNOTIFICATIONACCESSEDTIME":
                    ZRNotificationUtil.setLastAccessedAnnouncementTime(zuId);
                    curReqClientResp.success(request, response);
                    break;
                case "SENDSERVICENOTIFICATION":
                    // The announcement is sent first; posting to the grids in TOSELECTEDGRIDS is
                    // optional, and a failure there only sets postedInSelectedGrids to false, so
                    // the key is absent when no grids were given.
                    ZDBReportClientAPIUtil.sendServiceNotification(req);
                    JSONObject ssn_resp = new JSONObject();
                    if (req.getParameterValues("TOSELECTEDGRIDS") != null) {
                        try {
                            ZDBReportClientAPIUtil.pushServiceNotificationToSelectedGrids(req, req.getParameterValues("TOSELECTEDGRIDS"));
                            ssn_resp.put("postedInSelectedGrids", true);
                        } catch (Exception e) {
                            LOGGER.log( Level.INFO, "Error while posting announcement in other grids", e);
                            ssn_resp.put("postedInSelectedGrids", false);
                        }
                    }
                    curReqClientResp.success(ssn_resp, response, request);
                    break;
                case "GETSERVICENOTIFICATIONS":
                    // Service notifications are returned as a JSON array under
                    // serviceNotificationString.
                    JSONArray gsn_serviceNotifications = ZRServiceNotification.getServiceNotifications(rqst);
                    JSONObject gsn_resp = new JSONObject();
                    gsn_resp.put("serviceNotificationString", gsn_serviceNotifications);
                    curReqClientResp.success(gsn_resp, response, request);
                    break;
                case "DELETESERVICENOTIFICATION":
                    // The delete, disable, enable and update cases each take the required
                    // ANNOUNCEMENTID and send no payload.
                    long deleteAnnouncementID = req.getRequiredLongParam("ANNOUNCEMENTID");
                    ZRServiceNotification.removeServiceNotification(deleteAnnouncementID);
                    curReqClientResp.success(request, response);
                    break;
                case "DISABLESERVICENOTIFICATION":
                    long disableAnnouncementID = req.getRequiredLongParam("ANNOUNCEMENTID");
                    ZRServiceNotification.disableServiceNotification(disableAnnouncementID);
                    curReqClientResp.success(request, response);
                    break;
                case "ENABLESERVICENOTIFICATION":
                    long enableAnnouncementID = req.getRequiredLongParam("ANNOUNCEMENTID");
                    ZRServiceNotification.enableServiceNotification(enableAnnouncementID);
                    curReqClientResp.success(request, response);
                    break;
                case "UPDATESERVICENOTIFICATION":
                    long updateAnnouncementID = req.getRequiredLongParam("ANNOUNCEMENTID");
                    // NEWMESSAGE is required and passed with the ID to updateServiceNotification.
                    String updateNewMessage = req.getRequiredParam("NEWMESSAGE");
                    ZRServiceNotification.updateServiceNotification(updateAnnouncementID, updateNewMessage);
                    curReqClientResp.success(request, response);
                    break;
                case "MAKEDBDEFAULT":{
                    // makeDBDefault reads the DB from rqst and returns the ID of the previous
                    // default, sent as prevDefDB.
                    String previousDefaultDB = ZDBReportClientAPIUtil.makeDBDefault(rqst);
                    JSONObject mdbdef_resp = new JSONObject();
                    mdbdef_resp.put("prevDefDB", previousDefaultDB);
                    curReqClientResp.success(mdbdef_resp, response, request);
                    break;
                }
                case "GETTINGSTARTEDINIT":{
                       JSONObject GSInitResJson = new JSONObject();
                       Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist((Long)zuId);
                       User usr = ZDBZIDUtil.getIamUser((Long)zuId);
                       String domainName = ZDBDomainAPI.getDomainNameFromZAID(usr.getZaid());
                       boolean isShareduser = false;
                       // isShareduser uses the same domain-or-no-schema rule as DATASHEETREQUESTS;
                       // a null IAM user makes getZaid throw, which the outer catch reports.
                       if(domainName!=null || !ZRDefaultUserHandler.isSchemaExist(zsoId)){
                           isShareduser = true;
                       }
                       // CANSHOWGETTINGSTARTDLG defaults to false, and any stored value other than
                       // true, ignoring case, also parses to false.
                       boolean freshuser = Boolean.valueOf(ZDBUserProps.getUserProp("CANSHOWGETTINGSTARTDLG",req,"false")); 
                       boolean isCRMplusUser = ZohoBundleHandlerUtil.isCRMPlusUser(zuId);
                       boolean isZohoOneUser = ZohoOneHandlerUtil.isZohoOneUser(zuId);
                       // Basic info is shown only to a fresh user who is not a shared user and
                       // belongs to neither bundle checked above.
                       boolean canShowGsBasicInfo = freshuser  && !isShareduser && !isCRMplusUser && !isZohoOneUser;
                       try{
                           if( canShowGsBasicInfo ) {
                               JSONObject userDetailJson = new JSONObject();
                                // The supported-locale property is split on commas and only
                                // two-letter codes are kept, each labelled in its own language, so
                                // en,fr,pt_BR yields en and fr.
                                String[] suppLangs = ZDBGeneralUtil.getReqSysProp("zdb.i18n.supported.locales").split(",");
                                List<String> language = new ArrayList<String>();
                                List<String> languCode = new ArrayList<String>();
                                for (String langu : suppLangs){
                                    if(langu.length() == 2)
                                    {
                                        Locale locale = new Locale(langu);
                                        String lanName = locale.getDisplayLanguage(locale);
                                        String lanCode = locale.getLanguage();
                                        language.add(lanName);
                                        languCode.add(lanCode);
                                    }
                                }
                                JSONObject langConstJson = new JSONObject();
                                langConstJson.put( "lang", language);
                                langConstJson.put( "langCode", languCode);
                                userDetailJson.put( "supportedLang", langConstJson);
                                userDetailJson.put("timeZone", ZDBTimeZoneUtil.TIMEZONE_AND_DISP_JSON);
                                GSInitResJson.put( "userInfoDetails", ZDBReportClientAPIUtil.getJSONResponseForGettingStartedUserInfo(rqst));  
                                GSInitResJson.put( "userDetailJson", userDetailJson);
                           }
                                // For users that the integration check accepts, the rebranding
                                // flag, support email and contact number are added whatever
                                // canShowGsBasicInfo is.
                                boolean isGappuser = ZDBGoogleIntegAPI.isGAppUser(rqst);
                                if(isGappuser){
                                    boolean isRebranded= ZDBDomainAPI.isRebranded(rqst);
                                    String supEmailIdStr = ZDBDomainAPI.getSupportMailId(rqst);
                                    String contNoStr = ZDBDomainAPI.getContactNumber(rqst);
                                    GSInitResJson.put( "isRebranded" , isRebranded);
                                    GSInitResJson.put( "supportEmailId" , supEmailIdStr);
                                    GSInitResJson.put( "contactNumber" , contNoStr);
                                }
                                GSInitResJson.put( "canShowGsBasicInfo" , canShowGsBasicInfo);
                                JSONObject GSInitJson=ZDBReportClientAPIResponse.getJSONResponseForGettingStartedInit(rqst);
                                GSInitResJson.put( "gsDetails", GSInitJson);
                                curReqClientResp.success(GSInitResJson.toString(),response,request);
                       }catch(Exception e){
                                // This case has its own catch: failures are logged and written
                                // with the original exception, so they bypass the
                                // INTERNAL_SERVER_ERROR replacement in the outer catch.
                                LOGGER.log(Level.SEVERE,"Exception in Client API request: ",e);
                                curReqClientResp.failure(e,response,request);
                       }
                       break;
                }
                case "VALIDATEVIEWFORMULA":{
                    String formula = req.getRequiredParam("FORMULA");
                    JSONArray dataAxisVsInstkeyMap = new JSONArray(req.getRequiredParam("DATAAXISVSINSTKEYMAP"));
                    // validateExpression returns the parsed expression at index 0 and the
                    // instance-key list at index 1, sent as EXPR and INSTKEYLIST.
                    String[] parsedFormula = ZAExprAggrOperation.validateExpression(formula,dataAxisVsInstkeyMap);
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("EXPR", parsedFormula[0]);
                    jsonObj.put("INSTKEYLIST", parsedFormula[1]);
                    curReqClientResp.success( jsonObj.toString(), response, request );
                    break;
                }
                case "GETCONTACTS":{
                       response.setContentType("application/json");
                       // The bundle attribute read here is optional and counts as false when
                       // absent.
                       boolean isCRMPlusUser= req.getAttribute("ISCRMPLUSUSER") != null ? (boolean)req.getAttribute("ISCRMPLUSUSER") : false;
                       String existingSharedUsers = ZDBSecurityAPI.fetchSharedUsers(dbId,rqst);
                       List<String> existingSharedContacts = new ArrayList<String>();
                       // Already-shared users arrive as one comma-separated string and are split
                       // like the contact cases.
                       if(!existingSharedUsers.equals("")){
                           existingSharedContacts = Arrays.asList(existingSharedUsers.split("\\s*,\\s*"));
                       }
                       List<String> zohoContacts = ZDBReportShareAPIUtil.getZohoContacts(rqst);
                       List<String> crmPlusContacts = new ArrayList<String>();
                       // Bundle contacts are fetched only when that attribute is set and the
                       // caller owns the DB without being a DB admin; org contacts need the same
                       // ownership test.
                       if(isCRMPlusUser && ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, rqst)){
                              crmPlusContacts = ZDBReportShareAPIUtil.getCRMPlusContacts(rqst);
                       }
                       List<String> googleContacts = ZDBReportShareAPIUtil.getGoogleContacts(rqst);
                       List<String> office365Contacts = ZDBReportShareAPIUtil.getOffice365Contacts(rqst);
                       List<String> office365Users = ZDBReportShareAPIUtil.getOffice365Users(rqst);
                       List<String> pluginContacts = ZDBReportShareAPIUtil.getPluginContacts(rqst);
                       ArrayList<ZDBGroup> groups = ZDBReportShareAPIUtil.getGroups(rqst,dbId);
                       List<String> orgUsersList = new ArrayList<String>();
                       if(ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req))
                       {
                           Set<String> UniOrgList = ZDBContactsAPI.getOrgContacts(dbId, req);
                           // The org contact set is copied into a list whose order follows the
                           // set's iteration.
                           orgUsersList = new ArrayList<String>(UniOrgList);
                       }
                       // On-premise builds send the general utility's active user list in the
                       // position where cloud builds send the other contact list, then break
                       // before the cloud reply.
                       if(ZDBUtil.IS_ONPREMISE_BUILD)
                       {
                          String sharedUsers = APIFactoryProvider.getZRGeneralUtil().fetchUsersList(req);
                          List<String> activeContacts = new ArrayList<String>();
                          if(!sharedUsers.equals("")){
                             activeContacts = Arrays.asList(sharedUsers.split("\\s*,\\s*"));
                          }
                          curReqClientResp.success(ZDBReportShareAPIResponse.getJSONResponseForGetContactsAndGroups(rqst,existingSharedContacts,activeContacts,crmPlusContacts,googleContacts,office365Contacts,office365Users,pluginContacts,groups,isCRMPlusUser,orgUsersList),response,request);
                          break;
                       }
                       curReqClientResp.success(ZDBReportShareAPIResponse.getJSONResponseForGetContactsAndGroups(rqst,existingSharedContacts,zohoContacts,crmPlusContacts,googleContacts,office365Contacts,office365Users,pluginContacts,groups,isCRMPlusUser,orgUsersList),response,request);
                       break;
                }
                case "GETVIEWSINFO":{
                       response.setContentType("application/json");
                       Long[] objIds = req.parseAndGetParamAsLongArray("OBJIDS",",");
                       long[] primitiveObjIds_getViewsInfo = ArrayUtils.toPrimitive(objIds);
                       // Every object must belong to dbId and be shareable by the caller before
                       // anything is read.
                       ZDBSecurityAPI.validateIfObjIdsBelongsToSameDB(primitiveObjIds_getViewsInfo,dbId, req,true);
                       ZDBSecurityAPI.validateIfCanShareViews(primitiveObjIds_getViewsInfo, rqst);
                       // DBID is set on the request before the view helpers and the response
                       // builder run.
                       req.setAttribute("DBID", dbId);
                       // For exactly one object, its filter-criteria, VUD and drill column details
                       // are set on the request before the reply is built.
                       if(objIds.length == 1){
                           ZDBFilterCriteriaUtil.setAttributesForFilterCriteria(objIds[0], false, req);
                           ZAVUDPermUtil.setVUDColsDetForView(objIds[0],rqst);
                           ZADynDrillUtil.setDrillColsDetForView(objIds[0],rqst);
                       }
                       curReqClientResp.success(ZDBReportShareAPIResponse.getJSONResponseForViewsInfo(dbId,objIds,rqst),response,request);
                       break;
                }
                case "SHAREVIEWS":{
                      response.setContentType("application/json");
                      // ISCLIENTAPI is set to the string true before shareViews runs, and
                      // SHAREINFO must hold a JSON object.
                      rqst.setAttribute("ISCLIENTAPI", "true");
                      JSONObject shareInfo = new JSONObject(req.getParam("SHAREINFO"));
                      JSONObject shareViewsResult = ZDBReportShareAPIUtil.shareViews(request, rqst, shareInfo);
                      curReqClientResp.success(shareViewsResult,response,request); 
                      break;
                }
                case "GETDBSHAREINFO":{
                    response.setContentType("application/json");
                    // Only the DB owner may read share info; the error carries the owner-only text
                    // as its second part.
                    if(!ZDBSecurityAPI.isDBOwner(dbId,rqst)){
                       ZDBCommonExceptionAPI.throwNotAuthorized(" "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"),I18NAPI.getValForRequest(req,"zrpt.security.dbowner.dbOwner_has_permission"));
                    }
                    // getDbShareInfo runs before the response builder, and both are given the same
                    // rqst.
                    ZDBReportShareAPIUtil.getDbShareInfo(rqst,dbId);
                    curReqClientResp.success(ZDBReportShareAPIResponse.getJSONResponseForGetDBShareInfo(rqst,dbId),response,request);
                    break;    
                }
                case "GETEXISTINGSHAREDETAILS":{
                      response.setContentType("application/json");
                      JSONArray sharedInfo = new JSONArray();
                      // The objects are checked for shareability as a group, then one by one for
                      // belonging to dbId, before each object's share details are fetched and
                      // appended.
                      rqst.setAttribute("DBID",dbId);
                      Long[] viewObjIds = req.parseAndGetParamAsLongArray("OBJIDS",",");
                      long[] primitiveObjIds  = ArrayUtils.toPrimitive(viewObjIds);
                      ZDBSecurityAPI.validateIfCanShareViews(primitiveObjIds, rqst);
                      for(Long objId : viewObjIds){
                          ZDBSecurityAPI.validateIfObjIdBelongsToSameDB(objId, dbId, rqst);
                          ZDBReportShareAPIUtil.getExistingSharedDetails(objId,dbId,rqst);
                          sharedInfo.put(ZDBReportShareAPIResponse.getJSONResponseForExistingSharedDetails(objId,dbId,rqst));
                      }
                      JSONObject resp = new JSONObject();
                      resp.put("existingSharedDetails",sharedInfo);
                      Long adminZUID = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
                      // Two flags follow the details: whether the DB owner is not restricted from
                      // PERM_EXPORT, and whether commenting is enabled for the DB.
                      resp.put("showExportForDBOwner", ZDBPermissionsHandler.thisActionNotRestrictedForDBOwner(adminZUID, dbId, req, "PERM_EXPORT"));
                      resp.put("showAllowDiscussion", ZDBSecurityAPI.isCommentingEnabled(dbId, req));
                      curReqClientResp.success(resp,response,request);
                      break;
                }
                case "GETUSERPERMISSIONFORVIEW":{
                      response.setContentType("application/json");
                      request.setAttribute("DBID",dbId);
                      Long objId = rqst.getRequiredLongParam("OBJID");
                      Long permId =  rqst.getRequiredLongParam("PERMID");
                      // The single ID is wrapped in an array to reuse the batch shareability
                      // check.
                      long[] viewObjIdAsArray = {objId};
                      ZDBSecurityAPI.validateIfCanShareViews(viewObjIdAsArray, rqst);
                      ZDBReportShareAPIUtil.getUserPermForView(objId, permId, rqst);
                      curReqClientResp.success(ZDBReportShareAPIResponse.getJSONResponseForUserPermInfoForView(dbId,objId,rqst),response,request);
                      break;
                }
                case "UPDATEVIEWPERMISSION":{
                       rqst.setAttribute("ISCLIENTAPI", "true");
                       JSONObject viewShareInfoForUpdatePerm = new JSONObject(req.getRequiredParam("SHAREINFO"));
                       ZDBReportShareAPIUtil.updateViewPermission(rqst,response,viewShareInfoForUpdatePerm);
                       // The reply is read from the RESPONSE request attribute after
                       // updateViewPermission has run.
                       JSONObject updateViewResp = (JSONObject)req.getAttribute("RESPONSE");
                       curReqClientResp.success(updateViewResp,response,request);
                       break;
                }
                case "REMOVEVIEWPERMISSION" : {
                       // SHAREINFO is required JSON, and the removal replies carry no payload.
                       JSONObject viewSharedInfoForRemovePerm = new JSONObject(req.getRequiredParam("SHAREINFO"));
                       ZDBReportShareAPIUtil.removeSharedView(rqst,viewSharedInfoForRemovePerm);
                       curReqClientResp.success(request,response);
                       break;
                }
                case "REMOVEUSERPERMISSION" : {
                       JSONObject sharedInfoForRemoveUserPerm = new JSONObject(req.getRequiredParam("SHAREINFO"));
                       // Unlike view removal, this call also receives dbId from the URI.
                       ZDBReportShareAPIUtil.removeSharedUserOrGroup(rqst,dbId,sharedInfoForRemoveUserPerm);
                       curReqClientResp.success(request,response);
                       break;
                }
                case "SETMUSTREADANNOUNCEMENTREAD":{
                       // MSGID is required and is marked read for the caller only.
                       long messageID = req.getRequiredLongParam("MSGID");
                       ZRServiceNotification.setMustReadAnnouncementRead(zuId, messageID);
                       curReqClientResp.success(request,response); 
                       break;
                }
                case "UPDATEANNOUNCEMENTSCHEDULEPERIOD":{
                       long instId = req.getRequiredLongParam("SCHEDULEID");
                       String repInfo = req.getRequiredParam("SCHPERIOD");
                       String tZone = req.getRequiredParam("TIMEZONE"); 
                       // SCHEDULEID, SCHPERIOD and TIMEZONE are required and passed on unchanged.
                       ZRServiceNotification.updateAnnouncementSchedulePeriod(instId,repInfo,tZone);
                       curReqClientResp.success(request,response); 
                       break;
                }
                case "AUTHENTICATEPASSWORD":{
                       String session = request.getSession().getId();
                       // The current session ID is passed with the view from the URI and the
                       // optional PASSWORD.
                       JSONObject auth_resp = ZDBSecurityAPI.authenticatePasswordForPrivateLink(Long.parseLong((String)rqst.getAttribute("view")),req.getParameter("PASSWORD"),session,req);
                       curReqClientResp.success(auth_resp,response,request);
                       break;
                }
                case "REFETCHCAPTCHA":{
                       JSONObject captcha_resp = new JSONObject();
                       // Only a fresh digest is returned.
                       captcha_resp.put("digest",DMLoginAction.getDigest());
                       curReqClientResp.success(captcha_resp,response,request);
                       break;
                }
                case "SETPASSWORDFORPRIVATELINK":{
                       String password = req.getParameter("PASSWORD");
                       Long pswd_objId =Long.parseLong((String)rqst.getAttribute("view"));
                       // PASSWORD is optional here and passed as given for the view from the URI.
                       ZDBSecurityAPI.setPrivateLinkPassword(pswd_objId, password, rqst);
                       curReqClientResp.success(request, response);
                       break;
                }
                case "REMOVEPASSWORDFORPRIVATELINK":{
                       Long rem_objID =Long.parseLong((String)rqst.getAttribute("view"));
                       ZDBSecurityAPI.removePrivateLinkPassword(rem_objID, rqst);
                       curReqClientResp.success(request, response);
                       break;
                }
                case "REPORTABUSE": {
                       // A report targets a view unless a slide attribute is present, in which
                       // case the slide ID is used and isView is false. The reporter's IP address
                       // and user-agent header are sent along with the reason.
                       boolean isView = rqst.getAttribute("slide")==null;
                       Long ra_objid = isView?Long.parseLong((rqst.getAttribute("view")).toString()):Long.parseLong((rqst.getAttribute("slide")).toString());
                       String reason = req.getParameter("REASON");
                       String ipAddr = request.getRemoteAddr();
                       String emailID  = req.getParameter("REPORTBY");
                       String userAgent = request.getHeader("user-agent");
                       ZDBReportClientAPIUtil.sendReportAbuseEmail(ra_objid, reason, ipAddr, emailID, userAgent, isView,rqst);
                       curReqClientResp.success(request, response);
                       break;
                }
                case "GETSHAREDUSERSCOUNTOFVIEW":{
                       // ZDB_OWNER_ZU_ID must already be set on the request as a Long; the cast
                       // unboxes it.
                       long ownerZuid = (long)rqst.getAttribute("ZDB_OWNER_ZU_ID");
                       long objAssociatedOrgId = ZDBServiceOrgAPI.getIfZsoIdExist(ownerZuid);
                       long viewObjId = Long.valueOf((String)req.getAttribute("view"));
                       long objOwnerZuid = req.getRequiredLongParam("OBJOWNERZUID"); 
                       // The caller needs CANREAD on the view; the count is the number of rows
                       // returned for the given object owner, view and owner's org.
                       ZDBSecurityAPI.validateIfOperationAllowed(viewObjId, req, "CANREAD", "");
                       ArrayList<Object[]> sharedUsersForView = ZDBShareAPI.getSharedUsersForView(objOwnerZuid, viewObjId, objAssociatedOrgId);
                       int totalSharedUser = sharedUsersForView.size();
                       JSONObject userCount = new JSONObject();
                       userCount.put("SHAREDUSERCOUNT", totalSharedUser);
                       curReqClientResp.success(userCount,response,request);
                       break;
                }
                case "GETUSERINFO":{
                       long userZuid = req.getRequiredLongParam("USERZUID");
                       long sessionUserZuid = req.getZUID();  
                       boolean isAuthorisedToAccessUserInfo = false;
                       // The caller may read another user's name only when that user belongs to at
                       // least one org the caller belongs to; the loop stops at the first match.
                       List<ServiceOrg> serviceOrgList = ZDBServiceOrgAPI.getOrgListForUSer(sessionUserZuid);
                       for(ServiceOrg sOrg : serviceOrgList)
                       {
                           if(ZDBServiceOrgAPI.isMemberPresentInServiceOrg(userZuid, sOrg))
                           {
                             isAuthorisedToAccessUserInfo = true;
                             break;
                           }
                       }
                       if(isAuthorisedToAccessUserInfo){
                           User user = ZDBZIDUtil.getIamUser(userZuid);
                           String userDisplayname = user.getDisplayName();
                           boolean userHasContactImg = ZDBSecurityAPI.hasContactImage(userZuid);
                           JSONObject userJson = new JSONObject();
                           userJson.put("DISPLAYNAME",userDisplayname);
                           userJson.put("HASPROFILEIMAGE",userHasContactImg);
                           curReqClientResp.success(userJson, response, request);
                       }
                       else{
                           // Otherwise a NOT_AUTHORIZED failure is written without throwing.
                           curReqClientResp.failure(new ZDBException(ZAErrorCodes.NOT_AUTHORIZED),response,request);
                       }
                       break;
                }
                case "GETZSHEETUPLOADHISTORY":{
                        // The upload history is sent as an array under its own response name.
                        JSONArray sheetVersions = ZRCloudUploadAPI.getZSheetUploadHistory(req);
                        curReqClientResp.success(sheetVersions,"ZSheetUploadHistory",response,request);
                        break;
                }
                case "FEEDBACK": {
                    // A fresh wrapper is built for the mail helper, whose JSON is the reply.
                    ZDBRequest zdbRequest = new ZDBRequestHttpImpl(request);
                    JSONObject successResp = FeedbackAction.sendFeedbackMail(zdbRequest);
                    curReqClientResp.success(successResp, response, request);
                    break;
                }
                case "FETCHVIEWCOLSFORALERT": {
                    // Alert column lookups, filter lookups and alert creation take the object from
                    // the obj URI attribute and need the caller to own its DB.
                    Long fetchAlertColObjId = Long.parseLong((String) rqst.getAttribute("obj"));
                    if(!ZDBSecurityAPI.isDBOwnerOnViewId(fetchAlertColObjId, req)){
                        ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                    }
                    JSONArray  responseArr= AlertUtil.fetchViewColsForAlert(req,dbId,fetchAlertColObjId);
                    JSONObject viewColsJson = new JSONObject();
                    viewColsJson.put("viewcols", responseArr);
                    curReqClientResp.success(viewColsJson,response,request);
                    break;
                }
                case "FETCHFILTERVALUES": {
                    Long fetchFilterObjId = Long.parseLong((String) rqst.getAttribute("obj"));
                    if(!ZDBSecurityAPI.isDBOwnerOnViewId(fetchFilterObjId, req)){
                        ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                    }
                    JSONArray  responseValArr= AlertUtil.fetchFilterValues(req,fetchFilterObjId);
                    JSONObject alertFilterObj = new JSONObject();
                    alertFilterObj.put("values", responseValArr);
                    curReqClientResp.success(alertFilterObj,response,request);
                    break;
                }
                case "CREATEDATAALERT": {
                    // The alert definition arrives as a JSON string in the JSONObject parameter
                    // and is handed over unparsed with the caller's ZUID.
                    String jsonStr = req.getParameter("JSONObject");
                    Long createAlertObjId = Long.parseLong((String) rqst.getAttribute("obj"));
                    if(!ZDBSecurityAPI.isDBOwnerOnViewId(createAlertObjId, req)){
                        ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                    }
                    AlertUtil.createDataAlert(req,req.getZUID(),createAlertObjId,jsonStr);
                    curReqClientResp.success(request,response);
                    break;
                }
                case "FETCHDATAALERTS": {
                    // DB ownership is checked first, and an obj attribute, when present, must also
                    // be owned. ALERTID takes precedence: with it one alert's details are
                    // returned, without it the alerts for the object, or else for the whole DB.
                    if (!ZDBSecurityAPI.isDBOwner(dbId, rqst)) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                }
                    Long fetchAlert_objId = rqst.getAttribute("obj")!=null? Long.valueOf(Long.parseLong((String) rqst.getAttribute("obj"))):null;
                    if(fetchAlert_objId!=null && !ZDBSecurityAPI.isDBOwnerOnViewId(fetchAlert_objId, req)){
                        ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                    }
                    Long fetchAlert_AlertId = req.getOptionalLongParam("ALERTID");
                    JSONObject alerts = new JSONObject();
                    if (fetchAlert_AlertId != null) {
                        AlertUtil.throwIfNotDBOwnerForAlert(req, fetchAlert_AlertId);
                        alerts = AlertUtil.fetchAlertDetails(req, fetchAlert_AlertId);
                    }
                    else {
                        JSONArray alertArr = fetchAlert_objId!= null ? AlertUtil.fetchListOfAlertsByObj(req, fetchAlert_objId.longValue()) : AlertUtil.fetchListOfAlertsByDB(req, dbId.longValue());
                        alerts.put("alerts", alertArr);
                    }
                    curReqClientResp.success(alerts,response,request);
                    break;
                }
                case "FETCHALERTEVENTS": {
                    // PRVMONTH defaults to 0 and ALERTID takes precedence over obj; with neither,
                    // the reply holds only an empty alertevents array.
                    Long alertEvent_objId = rqst.getAttribute("obj")!=null? Long.valueOf(Long.parseLong((String) rqst.getAttribute("obj"))):null;
                    Long alertId = req.getLongParam("ALERTID", null);
                    int preMonth = req.getIntParam("PRVMONTH", 0);
                    JSONArray alertEvents = new JSONArray();
                    JSONObject alertsEventObj = new JSONObject();
                    if(alertId != null){
                        AlertUtil.throwIfNotDBOwnerForAlert(req, alertId);
                        alertsEventObj = AlertUtil.getAlertEvents( alertId.longValue(), preMonth);
                    }
                    else if(alertEvent_objId != null) {
                        // For an object, ownership is checked on the DB that its cached config
                        // names.
                        ViewConfig alertEventVc = ZDBCacheAPI.getConfig(alertEvent_objId, req);
                        if(!ZDBSecurityAPI.isDBOwner(alertEventVc.getDBID(),rqst)){
                            ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                        }
                        alertsEventObj = AlertUtil.getAlertEventsBasedOnObject(alertEvent_objId, preMonth, req);
                    }
                    alertsEventObj.put("alertevents",alertEvents);
                    curReqClientResp.success(alertsEventObj,response,request);
                    break;
                }
                case "FETCHALERTEVENTSBYDATE": {
                    if (!ZDBSecurityAPI.isDBOwner(dbId, rqst)) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                }
                    // Without ALERTID the success call receives null; DATE is passed as given.
                    Long alertIdDate = req.getLongParam("ALERTID", null);
                    String alertDate = req.getParam("DATE");
                    JSONObject alertsEventDateObj = null;
                    if(alertIdDate != null){
                        AlertUtil.throwIfNotDBOwnerForAlert(req, alertIdDate);
                        alertsEventDateObj = AlertUtil.getAlertEventsByDate(alertIdDate.longValue(), alertDate);
                    }
                    curReqClientResp.success(alertsEventDateObj,response,request);
                    break;
                }
                case "UPDATEALERTSTATUS": {
                    // ALERTIDS is a JSON array of ID strings; every ID is ownership-checked before
                    // STATUS is read, so an ownership error wins over a bad status.
                    JSONArray alertIds = new JSONArray(req.getParam("ALERTIDS"));
                    for(int i = 0 ; i< alertIds.length() ; i++){
                        AlertUtil.throwIfNotDBOwnerForAlert(req, Long.parseLong(alertIds.getString(i)));
                    } 
                    Integer status = req.getRequiredIntParam("STATUS");                    
                    // STATUS must be 0, 1 or 2; a value such as 3 or -1 raises the
                    // not-in-allowed-values error naming STATUS.
                    if((status>=0 && status <=2) ){
                        AlertUtil.changeAlertStatus(req.getZUID(), alertIds, status, req, true);
                        curReqClientResp.success(request,response);
                    }
                    else{
                        throw ZDBCommonExceptionAPI.getParamNotInAllowedValuesExp("STATUS", status.toString(), req);
                    }
                    break;
                }
                case "RUNALERT": {
                    long run_alertId = req.getRequiredLongParam("ALERTID"); 
                    // The ownership check returns the DB owner's ZUID, used both for the plan test
                    // and to run the alert.
                    long alertDbOwnerZuid = AlertUtil.throwIfNotDBOwnerForAlert(req, run_alertId); 
                    // When ZDBUtil.IS_SAS_BUILD is set, an owner whose plan allows zero alert
                    // schedules gets ALERT_NOTSUPPORTED; other builds skip this test.
                    if(ZDBPaymentAPI.getAllowedNoOfAlertSchCount(alertDbOwnerZuid,req) == 0 && ZDBUtil.IS_SAS_BUILD){
                       throw new ZDBException(ZDBPaymentErrorCodes.ALERT_NOTSUPPORTED,null,null);
                    }
                    AlertUtil.runAlertNow(run_alertId, alertDbOwnerZuid);
                    curReqClientResp.success(request,response);
                    break;
                }
                case "GETDISCUSSIONSCOLLABORATORS": {
                    dbId = Long.parseLong(rqst.getAttribute("db").toString());
                    Long dc_objId = Long.parseLong(rqst.getAttribute("view").toString());
                    JSONObject involved_members = new JSONObject();
                    // Collaborators are read for the view and DB from the URI and wrapped under
                    // collaborators.
                    involved_members.put("collaborators", ZRCollaborativeAnalyticsAPI.getDiscussionsCollaborators(dbId, dc_objId, req));
                    curReqClientResp.success(involved_members,response,request);
                    break;
                }
                case "GETDISCUSSIONS" : {
                    long gdObjid = Long.parseLong(rqst.getAttribute("view").toString());
                    long gdDbid = Long.parseLong(rqst.getAttribute("db").toString());
                    // Discussion data for the view and DB from the URI is returned as built by the
                    // collaboration API.
                    JSONObject gdResp = ZRCollaborativeAnalyticsAPI.getDiscussion(gdDbid, gdObjid, rqst);
                    curReqClientResp.success(gdResp, response, request);
                    break;
                }   
                case "DOWNLOADFILE":{
                    dbId = Long.parseLong(rqst.getAttribute("db").toString());
                    Long objId = Long.parseLong(rqst.getAttribute("view").toString());
                    // The caller must have discussion permission on the view before any file
                    // lookup.
                    ZRCollaborativeAnalyticsAPI.checkDiscussionPermission(objId, req);
                    Long fileId = Long.parseLong( rqst.getParameter("ZDBFILEID"));
                    String filename = rqst.getParameter("FILENAME");
                    Long uploadBy = Long.parseLong(rqst.getParameter("UPLOADEDBY"));
                    // The DB's org ID is needed for the cloud file lookup, together with the file
                    // ID and the uploader's ZUID.
                    String zsoid = ZDBServiceOrgAPI.getZsoidFromDbid(dbId).toString();
                    Row dfsRow=null;
                    String fileType;
                    // On-premise builds derive the type from FILENAME, cloud builds from the
                    // stored file row, which is kept for the read below.
                    if(ZDBUtil.IS_ONPREMISE_BUILD)
                    {
                        fileType = DFSUtil.getFileType(filename);
                    }
                    else
                    {
                        DataObject data = DFSUtil.fetchDFSDOByUserId(fileId,uploadBy,zsoid);
                        dfsRow = data.getFirstRow("ZDBDFSFileConfig");
                        fileType = DFSUtil.getFileType(dfsRow);
                    }
                    // A type with no entry in DFSUtil.MIME_MAP, or no type at all, throws
                    // DFS_MIME_TYPE_ERROR before any header or body is written.
                    String mimeType = null;
                    if(fileType!=null)
                    {
                        mimeType = DFSUtil.MIME_MAP.get(fileType);
                    }
                    if(mimeType == null)
                    {
                        throw new ZDBException(ZDBCommonErrorCodes.DFS_MIME_TYPE_ERROR,null,null);
                    }
                    response.setHeader("Content-Type", mimeType);
                    // Content-Disposition is set from FILENAME through the export servlet's
                    // helper.
                    ZDBExportServlet.setContentDisposition(request, response, filename);
                    if(ZDBUtil.IS_ONPREMISE_BUILD)
                    {
                        	SelectQueryImpl sql = new SelectQueryImpl(new Table("ZDBDFSFileConfig"));
                        	sql.addSelectColumn(new Column(null,"*"));
                        	// only a file attached in the workspace of the view whose discussion the user may join
                        	sql.addJoin(new Join("ZDBDFSFileConfig","ZDBDFSToDBObject",new String[]{"ID"},new String[]{"DFSID"},Join.INNER_JOIN));
                        	Criteria c3 = new Criteria(new Column("ZDBDFSFileConfig","ID"),fileId,0).and(new Criteria(new Column("ZDBDFSToDBObject","DBID"),ZDBCacheAPI.getConfig(objId, req).getDBID(),0));
                        	sql.setCriteria(c3);
                        	Persistence persistence = ZDBPersistenceUtil.getPersistence();
                                DataObject dobj = persistence.get(sql);
	                        Row r = dobj.getFirstRow("ZDBDFSFileConfig");
                        	// The stored path is made canonical before opening. The column read by
                        	// index 8 is taken as the encryption flag; when set, the file stream
                        	// is wrapped in a decrypting stream created from the file ID,
                        	// otherwise the raw stream is copied to the response.
                        	String filePath = new File((String)r.get("FILEPATH")).getCanonicalPath();
	                        boolean isEncrypted= (boolean)r.get(8);
                        	InputStream ip =  new FileInputStream(filePath);
                        	InputStream decrypt_ip = null;
	                        if(isEncrypted){ 
            			 decrypt_ip = FileEncryptAgent.getInstance().getDecryptInputStream(fileId+"", ip, false,EARUtil.REFRESH_TOKEN);
        	                }
                	        OutputStream out = response.getOutputStream();
        	                DFSUtil.writeIpInOut(out, isEncrypted?decrypt_ip:ip);
                    }
                    else
                    {
                        // Cloud builds stream the file straight from the row fetched above.
                        DFSUtil.readFromDFS(response.getOutputStream(),dfsRow);
                    }
                    // The body has been written directly, so the flag is set by hand;
                    // serviceInTxn's finally block tests this flag before reporting a missing
                    // response.
                    curReqClientResp.responseSet=true;
                    break;
                }
                case "FETCHNEWCOLSFORREPORT": {
                    Long reportObjId = Long.parseLong((String) rqst.getAttribute("view"));
                    // Modify permission on the report is required, with the add-column text in the
                    // error. The parent object ID is element 9 of the report's view details, and
                    // the response builder receives both column maps and that parent ID.
                    ZDBSecurityAPI.validateModifyPermission(reportObjId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_add_clm"));
                    ViewConfig reportViewConfig = ZDBCacheAPI.getConfig(reportObjId, req);
                    Map reportViewColsMap = reportViewConfig.viewColsMap;
                    Long parentObjId = (Long) reportViewConfig.viewDet[9];
                    ViewConfig parentObjViewConfig = ZDBCacheAPI.getConfig(parentObjId, req);
                    Map parentObjViewColsMap = parentObjViewConfig.viewColsMap;
                    JSONObject jsonRespObj = ZDBReportClientAPIResponse.getJSONResponseForFETCHNEWCOLSFORREPORT(parentObjViewColsMap, reportViewColsMap, parentObjId);
                    curReqClientResp.success(jsonRespObj, response, request);
                    break;
                }
                case "GETALLZIADETAILSFORDB": {
                    // Only the DB owner may read this info; the error text reuses the table-design
                    // message.
                    ZDBSecurityAPI.validateIfDBOwner(dbId, req, I18NAPI.getValForRequest(req, "zrpt.metadata.fkcol.cannot_modify_tbl_design"));
                    JSONObject jsonResp = ZDBReportClientAPIUtil.getAllZiaInfoOfDBAsJSON(dbId, zuId);
                    curReqClientResp.success(jsonResp, response, request);
                    break;
                }
                
                // Snapshot client API actions
                case "CREATESNAPSHOT": {
                    // The source object's cached config must name the same DB as DBID before any
                    // other snapshot parameter is read.
                    Long crDBId = req.getRequiredLongParam("DBID");
                    Long srcObjId = req.getRequiredLongParam("SOURCEOBJID");
                    ViewConfig srcObjVc = ZDBCacheAPI.getConfig(srcObjId, req);
                    if(!srcObjVc.getDBID().equals(crDBId)){
                        ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                    }
                    String dispName = req.getRequiredParam("DISPLAYNAME");
                    String desc = req.getParam("DESCRIPTION", "");
                    String schTime = req.getRequiredParam("SCHEDULETIME");
                    String schTimeZone = req.getRequiredParam("SCHTIMEZONE");
                    String retOptStr = req.getRequiredParam("SNAPSHOTSTORETAIN");
                    // SNAPSHOTSTORETAIN is split on underscores, so 10_W gives a count of 10 and
                    // option W. A value without an underscore throws on index 1 and a non-numeric
                    // count throws NumberFormatException; both reach the client as
                    // INTERNAL_SERVER_ERROR.
                    int snapShotsToRetain = Integer.parseInt(retOptStr.split("_")[0]); 
                    String retOpt = retOptStr.split("_")[1]; 
                    
                    // ADDNEWCOLUMN and DELETEMISSINGCOLUMN are required integers passed straight
                    // to createSnapshot.
                    int addNewCol = req.getRequiredIntParam("ADDNEWCOLUMN") ;
                    int delMissingCol = req.getRequiredIntParam("DELETEMISSINGCOLUMN") ;
                    ZRSnapshot snapshot = new ZRSnapshot();
                    JSONObject createResp = snapshot.createSnapshot(req, crDBId, srcObjId, dispName, desc, schTime, schTimeZone, retOpt, snapShotsToRetain, addNewCol, delMissingCol);
                    curReqClientResp.success(createResp, response, request);
                    break;
                }
                case "UPDATESNAPSHOT": {
                    // The snapshot comes from the URI, the retention string is parsed as in
                    // CREATESNAPSHOT, and the loaded snapshot's DB must match DBID before the
                    // update runs.
                    Long snapshotId = Long.parseLong((String) rqst.getAttribute("snapshot"));
                    Long updDBId = req.getRequiredLongParam("DBID");
                    String updDispName = req.getRequiredParam("DISPLAYNAME");
                    String updDesc = req.getParam("DESCRIPTION", "");
                    String updSchTime = req.getRequiredParam("SCHEDULETIME");
                    String updSchTimeZone = req.getRequiredParam("SCHTIMEZONE");
                    String updRetOptStr = req.getRequiredParam("SNAPSHOTSTORETAIN");
                    int updSnapShotsToRetain = Integer.parseInt(updRetOptStr.split("_")[0]); 
                    String updRetOpt = updRetOptStr.split("_")[1]; 
                    
                    int updAddNewCol = req.getRequiredIntParam("ADDNEWCOLUMN") ;
                    int updDelMissingCol = req.getRequiredIntParam("DELETEMISSINGCOLUMN") ;
                    
                    ZRSnapshot updSnapshot = new ZRSnapshot(snapshotId);
                    ZRSnapshotUtil.checkNThrowIfDBIdsDiffer(snapshotId,updDBId,updSnapshot.getDBId());
                    JSONObject updResp = updSnapshot.updateSnapshot(req, updDBId, updDispName, updDesc, updSchTime, updSchTimeZone, updRetOpt, updSnapShotsToRetain, updAddNewCol, updDelMissingCol);
                    curReqClientResp.success(updResp, response, request);
                    break;

                }
                case "DELETESNAPSHOT": {
                    long delSnapshotId = Long.parseLong((String) rqst.getAttribute("snapshot"));
                    Long delDBId = req.getRequiredLongParam("DBID");
                    ZRSnapshot delSnapshot = new ZRSnapshot(delSnapshotId);
                    ZRSnapshotUtil.checkNThrowIfDBIdsDiffer(delSnapshotId,delDBId,delSnapshot.getDBId());
                    
                    // The IDs of removed objects come back as a set and are sent as strings under
                    // snapshotDelObjects, in the set's iteration order.
                    Set<Long> delSnapshotObjs = delSnapshot.deleteSnapshot(req,true);
                    ArrayList<String> delSnapshotObjsStrArr = new ArrayList<String>();
                    for(Iterator ite = delSnapshotObjs.iterator(); ite.hasNext();){
                        delSnapshotObjsStrArr.add(ite.next().toString());
                    }
                    
                    curReqClientResp.success(new JSONArray(delSnapshotObjsStrArr), "snapshotDelObjects", response, request);
                    break;
                }
                case "GETSNAPSHOTCONFIG" : {
                     long getSnapshotId = Long.parseLong((String) rqst.getAttribute("snapshot"));
                     Long getDBId = req.getRequiredLongParam("DBID");
                     // Each single-snapshot action loads the snapshot by ID and calls
                     // checkNThrowIfDBIdsDiffer with the requested and stored DB before doing
                     // anything else.
                     ZRSnapshot getSnapshot = new ZRSnapshot(getSnapshotId);
                     ZRSnapshotUtil.checkNThrowIfDBIdsDiffer(getSnapshotId,getDBId,getSnapshot.getDBId());
                     JSONObject config = getSnapshot.getSnapshotConfig(req);
                     curReqClientResp.success(config, response, request);
                     break;
                }case "GETALLSNAPSHOTCONFIG" :{
                    // DB ownership comes first; an obj attribute, when present, must name a view
                    // in the same DB and then selects per-object configs instead of the whole
                    // DB's.
                    if (!ZDBSecurityAPI.isDBOwner(dbId, req)) {
                        ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                    }
                    
                    Long getAllConfig_objId = rqst.getAttribute("obj")!=null? Long.valueOf(Long.parseLong((String) rqst.getAttribute("obj"))):null;
                    if(getAllConfig_objId != null){
                        ViewConfig getConfVC = ZDBCacheAPI.getConfig(getAllConfig_objId, req);
                        if(!getConfVC.getDBID().equals(dbId)){
                            ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                        }
                    }
                    
                    JSONObject allSnapshotConfig = getAllConfig_objId!= null ? ZRSnapshotUtil.getAllSnapshotConfigByObj(getAllConfig_objId.longValue(),req) : ZRSnapshotUtil.getAllSnapshotConfigByDB(dbId.longValue(),req);
                    curReqClientResp.success(allSnapshotConfig, response, request);
                    break;
                }case "GETSNAPSHOTHISTORY" :{
                     long histSnapshotId = Long.parseLong((String) rqst.getAttribute("snapshot"));
                     Long getHistDBId = req.getRequiredLongParam("DBID");
                     // MONTH defaults to 0 and is passed with the snapshot ID to the history
                     // lookup.
                     int prvMonth = req.getIntParam("MONTH", 0);
                     
                     ZRSnapshot getHistSnapshot = new ZRSnapshot(histSnapshotId);
                     ZRSnapshotUtil.checkNThrowIfDBIdsDiffer(histSnapshotId,getHistDBId,getHistSnapshot.getDBId());
                     
                     JSONObject history = ZRSnapshotUtil.getSnapshotHistory(histSnapshotId,prvMonth);
                     curReqClientResp.success(history, response, request);
                     break;
                }case "GETSNAPSHOTHISTORYBYDATE" :{
                     long histByDateSnapshotId = Long.parseLong((String) rqst.getAttribute("snapshot"));
                     Long  getHistByDateDBId = req.getRequiredLongParam("DBID");
                     // DATE is optional and passed as given.
                     String snapshotDate = req.getParam("DATE");
                     
                     ZRSnapshot getHistByDateSnapshot = new ZRSnapshot(histByDateSnapshotId);
                     ZRSnapshotUtil.checkNThrowIfDBIdsDiffer(histByDateSnapshotId,getHistByDateDBId,getHistByDateSnapshot.getDBId());
                     
                     JSONObject historyByDate = ZRSnapshotUtil.getSnapshotHistoryByDate(histByDateSnapshotId,snapshotDate,req);
                     curReqClientResp.success(historyByDate, response, request);
                     break;
                }case "UPDATESNAPSHOTSTATUS" :{
                     // SNAPSHOTIDS is a JSON array of ID strings; every snapshot must belong to
                     // dbId, checked for all before STATUS is read. STATUS must then be 0, 1 or 2,
                     // otherwise the not-in-allowed-values error is thrown.
                     JSONArray snapshotIds = new JSONArray(req.getParam("SNAPSHOTIDS"));
                     if (!ZDBSecurityAPI.isDBOwner(dbId, req)) {
                      ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                     }
                     for(int i = 0 ; i< snapshotIds.length() ; i++){
                        Long snapshotIdChk = Long.parseLong(snapshotIds.getString(i));
                        ZRSnapshot chSnapshot = new ZRSnapshot(snapshotIdChk);
                        ZRSnapshotUtil.checkNThrowIfDBIdsDiffer(snapshotIdChk,dbId,chSnapshot.getDBId());
                     }
                    Integer updAction = req.getRequiredIntParam("STATUS");                    
                    if((updAction>=0 && updAction <=2)){
                        // The returned entries are copied as strings into a new array and sent
                        // under snapshotDelObjects.
                        JSONArray objArr = ZRSnapshotUtil.doSnapshotActions(req,snapshotIds,updAction,true,true);
                        JSONArray objStrArr = new JSONArray();
                        for(int i=0;i<objArr.length();i++){
                            objStrArr.put(objArr.getString(i));
                        }
                        curReqClientResp.success(objStrArr, "snapshotDelObjects", response, request);
                    }
                    else{
                        throw ZDBCommonExceptionAPI.getParamNotInAllowedValuesExp("STATUS", updAction.toString(), req);
                    }
                    break;
                }case "CLEANUPALLSNAPSHOTRECORDS" :{
                     long clnSnapshotId = Long.parseLong((String) rqst.getAttribute("snapshot"));
                     Long clnDBId = req.getRequiredLongParam("DBID");
                     
                     ZRSnapshot clnSnapshot = new ZRSnapshot(clnSnapshotId);
                     ZRSnapshotUtil.checkNThrowIfDBIdsDiffer(clnSnapshotId,clnDBId,clnSnapshot.getDBId());
                     // Cleanup, run and disconnect act on the loaded snapshot only after the same
                     // DB match check.
                     clnSnapshot.cleanupAllSnapshotRecords(req);
                     curReqClientResp.success(request, response);
                     break;
                }case "RUNSNAPSHOT" :{
                     long runSnapshotId = Long.parseLong((String) rqst.getAttribute("snapshot"));
                     Long runDBId = req.getRequiredLongParam("DBID");
                     
                     ZRSnapshot runSnapshot = new ZRSnapshot(runSnapshotId);
                     ZRSnapshotUtil.checkNThrowIfDBIdsDiffer(runSnapshotId,runDBId,runSnapshot.getDBId());
                     runSnapshot.runSnapshotNow(req);
                     curReqClientResp.success(request, response);
                     break;
                }case "DISCONNECTSNAPSHOT" :{
                     long disSnapshotId = Long.parseLong((String) rqst.getAttribute("snapshot"));
                     Long disDBId = req.getRequiredLongParam("DBID");
                     
                     ZRSnapshot disSnapshot = new ZRSnapshot(disSnapshotId);
                     ZRSnapshotUtil.checkNThrowIfDBIdsDiffer(disSnapshotId,disDBId,disSnapshot.getDBId());
                     disSnapshot.disconnectSnapshot(req);
                     curReqClientResp.success(request, response);
                     break;
                }case "GETSCHTIMEZONES" :{
                     // Schedule time zones come from the connector utility; this case needs no DB.
                     curReqClientResp.success(ConnectorUtil.getSchTimezones(req), response, request);
                     break;
                }case "CHECKIFVALIDVIEWTOSNAPSHOT" :{
                     // The caller must own the object's DB; only srcObjId is set on a new snapshot
                     // before checkIfSrcIsValid runs, and success means the check did not throw.
                     Long validateSnapshotObjId = Long.parseLong((String) rqst.getAttribute("obj"));
                     if(!ZDBSecurityAPI.isDBOwnerOnViewId(validateSnapshotObjId, req)){
                        ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                     }
                     ZRSnapshot validateSnapshot = new ZRSnapshot();
                     validateSnapshot.srcObjId = validateSnapshotObjId;
                     validateSnapshot.checkIfSrcIsValid(req);
                     curReqClientResp.success(request, response);
                     break;
                }case "GETIPCONTROLSETTINGS":
                    curReqClientResp.success(ZDBReportClientAPIResponse.getJSONResponseForGetIPControlSettings(rqst), response, request);
                    break;
                case "GETACCESSRESTRICTINFO":
                    // Access-restrict info is built by the response class from rqst alone.
                    curReqClientResp.success(ZDBReportClientAPIResponse.getJSONResponseForGetAccessRestrictInfo(rqst), response, request);
                    break;
                case "GETCOMMENTSCOUNT" :{
                     // VIEWIDS may repeat; the comment counts are sent under comments_count.
                     String[] viewList = rqst.getParameterValues("VIEWIDS"); 
                     curReqClientResp.success(ZRCollaborativeAnalyticsAPI.fetchCommentsCount(viewList, rqst), "comments_count", response, request); 
                     break;
                }case "GETALLTABLECOLDETAILS":{
                   // The DB comes from the db attribute and must be owned by the caller; the error
                   // text reuses the SQL-table message.
                   dbId = Long.parseLong(rqst.getAttribute("db").toString());
                   ZDBSecurityAPI.validateIfDBOwner(dbId, req, I18NAPI.getValForRequest(req, "zrpt.sqltbl.to_create_sql"));
                   JSONObject jsonRes = ZDBReportClientAPIUtil.listAllTableColDetails(dbId,rqst);
                   curReqClientResp.success(jsonRes,response,request);
                   break;
                }case "GETTRASHVIEWSLIST":{
                   // Trashed views come keyed by integer in a TreeMap, so the reply follows
                   // ascending key order.
                   TreeMap<Integer,Object> trashViewDetailsMap = ListTrashedView.trashViewsList(dbId,req);
                   JSONObject trashViewDetailsResp = ZDBReportClientAPIResponse.getJSONResponseForTrashViewsList(trashViewDetailsMap);
                   curReqClientResp.success(trashViewDetailsResp, response, request);
                   break;
                }
                case "GETSCHDGROUPDETAILS":{
                    dbId = req.getRequiredLongParam("DBID");
                    Long[] gIds = ZDBParseUtil.splitAsLongObj(req.getRequiredParam("GROUPIDS"), ",","GROUPIDS");
                    // An empty GROUPIDS list is logged and turned into INTERNAL_SERVER_ERROR
                    // instead of being queried.
                    if(gIds == null || gIds.length == 0){
                        LOGGER.log(Level.SEVERE, "No GroupIds are passed in request" );
                        throw new ZDBException(INTERNAL_SERVER_ERROR);
                    }
                    JSONObject schdGrpDetails = ZDBGroupAPI.getSchNameRelatedToGroups(gIds,dbId);
                    curReqClientResp.success(schdGrpDetails, response, request);
                    break;
                }
                case "ZAGETTIMELINEFILTERVALS":{
                    // Timeline filter values and relative-criteria ranges are both read from req
                    // by ZAGetTimeLineFilterVals.
                    JSONObject timelineFilterValsResp = ZAGetTimeLineFilterVals.getTimeLineFilterVals(req);
                    curReqClientResp.success(timelineFilterValsResp, response, request);
                    break;
                }
                case "ZAGETFORMATTEDRELCR": {
                    JSONObject range = ZAGetTimeLineFilterVals.getRangeFromRelCriteria(req);
                    curReqClientResp.success(range, response, request);
                    break;
                }
                case "GETDEPENDENTPARENTS":{
                   // Parent view IDs come from the grid helper using rqst.
                   JSONObject parentViewId = ZDBGrid.getParentViewIds(rqst);
                   curReqClientResp.success(parentViewId, response, request);
                   break;
                }
            }
        }
        catch(Exception e){
            // The original exception is logged before any replacement, so its detail stays in the
            // server log; only ZDBException instances reach the client as they are.
            LOGGER.log(Level.SEVERE,"Exception in Client API request: ",e);
            if(!(e instanceof ZDBException)){
                e = new ZDBException(INTERNAL_SERVER_ERROR);
            }
            curReqClientResp.failure(e,response,request);
        }

        // Reached after every case, including those that wrote a failure or broke early; only the
        // return for ZUID -20 skips it.
        super.service(request, response); 
    }
    
    /**
     * Strips the leading slash from the URI, parses it for the db attribute and returns element 8
     * of the DB details as the public flag. Any failure, such as a URI with no numeric db or a
     * null flag, is rethrown as API_MALFORMED_URL carrying the stripped URI and the cause. Unlike
     * service, it parses the URI without its first character.
     */
    public static boolean isPublic(HttpServletRequest request) throws Exception{
        String uri = request.getRequestURI().substring(1);
        try{
            ZDBRequestHttpImpl req = null;
            req = new ZDBRequestHttpImpl(request);
            ZRIAMHandler.parseClientAPIURL(uri, req);
            long dbId=Long.parseLong((String)req.getAttribute("db"));
            Object[] dbDet = ZDBReportClientAPIUtil.getDBDetails(dbId, req);
            return (boolean) dbDet[8];
            }
        catch(Exception e){
            throw new ZDBException(ZDBCommonErrorCodes.API_MALFORMED_URL,null,e,uri);
        }
    }
    
    /**
     * Handles the write actions: comments and attachments, column info, recent queries, access and
     * IP control settings, getting-started updates, trash restore, workspace copy and folder
     * changes. It reuses the response constructor stored by service, logs and writes failures the
     * same way, and in finally writes CLIENT_API_RESPONSE_FORMAT_NOT_FOLLOWED when nothing has
     * marked the response as set.
     */
    @Override
    public void serviceInTxn(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // The audit objects are read straight from the servlet request; cases add details only
        // when both exist.
        ZAActivityLogInfo activityLogInfo = null;
        ZRAuditRule auditRule = null;
        if(request.getAttribute("ACTIVITYLOGINFOOBJ")!=null)
        {
            activityLogInfo = (ZAActivityLogInfo) request.getAttribute("ACTIVITYLOGINFOOBJ");
        }
        if(request.getAttribute("AUDITRULEOBJ")!=null)
        {
            auditRule = (ZRAuditRule) request.getAttribute("AUDITRULEOBJ");
        }
        // No constructor is created here, so this method depends on service having stored one for
        // the same request; without it every write below fails on null.
        ZRSClientAPIRespConstructor curReqClientResp = (ZRSClientAPIRespConstructor)request.getAttribute("CLIENTAPIRESPCONST");
        try
        {
            ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
            ZDBRequest rqst = new ZDBRequestHttpImpl(request);
        	String action = null; long zuId; Long dbId = null; String dbIdStr = null;
            
            // As in service, the URI is parsed only when action is not yet on the request.
            if(rqst.getAttribute("action") == null)
            {
                ZRIAMHandler.parseClientAPIURL(req.getRequestURI(), req);
            }
            
            action = (String) rqst.getAttribute("action");
            zuId =req.getZUID();
            
            dbIdStr =  (String) rqst.getAttribute("db");
            dbId = dbIdStr == null ? null : Long.valueOf(Long.parseLong(dbIdStr));
            
            
            // hm, list and folderId are declared once and reused by several cases; TRASHRESTORE
            // passes hm while it is still null.
            HashMap hm = null; JSONObject list = null;
            Long folderId = null;
            
            // A null action throws and is reported. orgId is declared inside the unbraced
            // UPDATEACCESSCONTROLSETTINGS case and reassigned in the next one, which the switch's
            // single scope allows; bracing that case would break the next.
            switch(action)
            {
                case "POSTCOMMENT":
                {
                        long discussion = Long.parseLong((String) rqst.getAttribute("discussion"));
                        String comment = rqst.getParameter("COMMENT");
                        // reply must be present; a value above 0 marks a reply to that comment,
                        // while 0 or less posts a top-level comment.
                        long reply = Long.parseLong((String) rqst.getAttribute("reply"));
                        boolean parentId = reply > 0? true:false;
                        long view = Long.parseLong((String) rqst.getAttribute("view"));
                        String replyToWhom = rqst.getParameter("REPLYTOWHOM");
                        
                        // The ninth argument, null here, is where ATTACHREPORT passes its shared
                        // report ID.
                        JSONObject resp = ZRCollaborativeAnalyticsAPI.postComment(comment, zuId, discussion, dbId,
                                                                              view, parentId, reply, null, null, replyToWhom, rqst);
                        curReqClientResp.success(resp, response, request);
                        break;
                }
                case "ATTACHFILE" :
                {
                    JSONObject attacheFileresp = null;
                    // The DB is re-read from db. OBJTYPE equal to SCREENSHOT selects the
                    // screenshot path and any other value attachFileInDiscussions; a missing
                    // OBJTYPE throws on equals.
                    dbId = Long.parseLong(rqst.getAttribute("db").toString());
                    long afReply = Long.parseLong((String) rqst.getAttribute("reply"));
                    long afDiscussion = Long.parseLong((String) rqst.getAttribute("discussion"));
                    long afView = Long.parseLong((String) rqst.getAttribute("view"));
                    String afObjType = rqst.getParameter("OBJTYPE");
                    if(afObjType.equals("SCREENSHOT"))
                    {
                        attacheFileresp = ZRCollaborativeAnalyticsAPI.attachScreenshotInDiscussions(dbId, afView, afReply, afDiscussion, zuId, request,rqst);
                    }
                    else {
                    	 attacheFileresp = ZRCollaborativeAnalyticsAPI.attachFileInDiscussions(dbId, afView, afReply, afDiscussion,zuId, request,rqst);
                    }
                   
                    curReqClientResp.success(attacheFileresp, response, request);
                    break;
                }
                case "ATTACHREPORT" :
                {
                        long arDiscussion = Long.parseLong((String) rqst.getAttribute("discussion"));
                        long arView = Long.parseLong((String) rqst.getAttribute("view"));
                        
                        String arComment = rqst.getParameter("COMMENT");
                        long arReply = Long.parseLong((String) rqst.getAttribute("reply"));
                        String shareReportId = rqst.getParameter("SHAREDREPORTID");
                        // The same postComment call as POSTCOMMENT, with the shared report ID in
                        // the ninth argument and an empty reply-to name.
                        JSONObject resp = ZRCollaborativeAnalyticsAPI.postComment(arComment, zuId, arDiscussion, dbId, arView,
                                                                               arReply > 0? true:false, arReply,  null, shareReportId, "", rqst);
                        curReqClientResp.success(resp, response, request);
                        break;
                }
                case "LIKECOMMENT" :
                {
                        long comment = Long.parseLong( rqst.getAttribute("comment").toString());
                        // The do attribute is parsed as an integer and passed as the action; the
                        // view ID goes in as setAuthor, and COMMENTOWNERZUID must be numeric.
                        int goAction = Integer.parseInt( rqst.getAttribute("do").toString());
                        long discussion = Long.parseLong( rqst.getAttribute("discussion").toString());
                        long setAuthor = Long.parseLong( rqst.getAttribute("view").toString());
                        String parentCommentId = rqst.getParameter("PARENTCOMMENTID");
                        Long commentOwnerZuid = Long.parseLong(rqst.getParameter("COMMENTOWNERZUID"));
                        JSONObject resp = ZRCollaborativeAnalyticsAPI.likeOrDislikeComment(setAuthor, parentCommentId,comment, goAction, dbId, zuId, discussion, commentOwnerZuid,rqst);
                        curReqClientResp.success(resp, response, request);
                        break;
                }
                case "DELETECOMMENT" :
                {
                        long lcComment = Long.parseLong( rqst.getAttribute("comment").toString());
                        long lcView = Long.parseLong( rqst.getAttribute("view").toString());
                        long lcDiscussion = Long.parseLong( rqst.getAttribute("discussion").toString());
                        String lcParentId = rqst.getParameter("PARENTCOMMENTID");
                        // HAVEATTACHMENT is passed as a raw string, and the parent comment ID may
                        // be null.
                        String hasAttachment =rqst.getParameter("HAVEATTACHMENT");
                        JSONObject resp =  ZRCollaborativeAnalyticsAPI.deleteComment(lcParentId,lcComment,dbId,lcView,lcDiscussion,zuId,hasAttachment,rqst);
                        curReqClientResp.success(resp, response, request);
                        break;
                }
                case "UPDATELASTACCESSEDTIME" : {

                    Long viewId =  Long.parseLong(rqst.getAttribute("view").toString());
                    // Discussion permission is checked before the caller's last-accessed time is
                    // updated.
                    ZRCollaborativeAnalyticsAPI.checkDiscussionPermission(viewId, req);
                    ZRCollaborativeAnalyticsAPI.updateLastAccessedTimeOfComments(viewId,zuId);
                    curReqClientResp.success(request, response);
                    break;

                }
                case "UPDATECOLSZIADETAILSFORDB":
                {
                    // Both parameters are optional JSON arrays; the owner check comes first and
                    // each update runs only when its parameter is present.
                    String modifiedCols = req.getParam("MODIFIEDCOLS");
                    String modifiedTables = req.getParam("MODIFIEDTABLES");
                    if(!ZDBSecurityAPI.isDBOwner(dbId, req))
                    {
                        throw new ZDBException(NOT_PERMITTED_OPERATION, new Object[]{ZDBSecurityAPI.getFullName(), I18NAPI.getValForRequest(rqst, "zrpt.metadata.throw_exception.to_do_operation"),""},null);
                    }
                    if(modifiedCols != null)
                    {
                        ZDBReportClientAPIUtil.updateColsZiaInfoToDB(dbId, new JSONArray(modifiedCols),rqst);
                    }
                    if(modifiedTables != null)
                    {
                         ZDBReportClientAPIUtil.updateTablePropsForNLP(dbId, new JSONArray(modifiedTables),rqst);
                    }
                    curReqClientResp.success(request, response);
                    break;
                }
                case "DELETERECENTQUERY": {
                    // Owners and users the DB is shared with may delete; this case passes true to
                    // deleteRecentQuery and DELETEALLRECENTQUERIES passes false. Other callers get
                    // a failure without an exception.
                    String drq_emailIds [] = ZDBZIDUtil.getEmailIdsOfUserFromZUID(req.getZUID());
                    
                    if(ZDBSecurityAPI.isDBOwner(dbId, req) || ZDBSecurityAPI.isDBSharedToUser(dbId, req.getZUID(), drq_emailIds, req))
                    {
                        ZDBReportClientAPIUtil.deleteRecentQuery(dbId, req, true);
                        curReqClientResp.success(request, response);
                    }
                    else
                    {
                        curReqClientResp.failure(new ZDBException(NOT_PERMITTED_COMMON, new Object[]{ZDBSecurityAPI.getFullName()}, null), response, request);
                    }
                    break;
                }
                case "DELETEALLRECENTQUERIES": {
                    String daq_emailIds [] = ZDBZIDUtil.getEmailIdsOfUserFromZUID(req.getZUID());
                    
                    if(ZDBSecurityAPI.isDBOwner(dbId, req) || ZDBSecurityAPI.isDBSharedToUser(dbId, req.getZUID(), daq_emailIds, req))
                    {
                        ZDBReportClientAPIUtil.deleteRecentQuery(dbId, req, false);
                        curReqClientResp.success(request, response);
                    }
                    else
                    {
                        curReqClientResp.failure(new ZDBException(NOT_PERMITTED_COMMON, new Object[]{ZDBSecurityAPI.getFullName()}, null), response, request);
                    }
                    break;
                }
                case "UPDATEACCESSCONTROLSETTINGS" :
                	
              		// The org comes from the caller's ZSOID; orgId is declared here and reused by
              		// the next case.
              		Long orgId = req.getZSOID();
                	
                	String securitySettingsJSON = req.getRequiredParam("ACCESSCONTROLSETTINGSINFO");
                	JSONObject modifiedJSONInfo = new JSONObject(securitySettingsJSON);
                	ZDBReportClientAPIUtil.updateAccessControlSettings(orgId, modifiedJSONInfo, req);
                  	curReqClientResp.success(request, response);
                	break;

                case "UPDATEIPCONTROLSETTINGS" :
                        
                        // Both flags are optional and null when absent, and ADDIPS and DELIPS may
                        // each be null.
                        Object ipRestrictEnable = req.getOptionalBooleanParam("IPRESTRICTENABLE");
                        Object ipRestrictForPublic = req.getOptionalBooleanParam("IPRESTRICTEFORPUBLIC");
                        String[] addIps =  req.getParameterValues("ADDIPS");
                        String[] delIps =  req.getParameterValues("DELIPS");
                        orgId = req.getZSOID();
                        ZDBReportClientAPIUtil.updateIPControlSettings(orgId, ipRestrictEnable, ipRestrictForPublic, addIps, delIps, rqst);
                        curReqClientResp.success(request, response);
                        break;
                        
                case "GETTING_STARTED_BASIC_INFO_UPDATE":
                    {
                        // Every input is optional; each change is made only when its value is
                        // present and differs from the current info.
                        String orname = req.getParam("NEWORGNAME");
                        String lang = req.getParam("LANGUAGE");
                        String timezone = req.getParam("TIMEZONE");
                        String PhoneNo = req.getParam("PHONENO");
                        
                        JSONObject userDetails = new JSONObject();
                        userDetails = ZDBReportClientAPIUtil.getJSONResponseForGettingStartedUserInfo(req);
                        String orgName = (String)userDetails.get("orgName");
                        // The org is renamed only when NEWORGNAME differs and the ZSOID parameter,
                        // default -9753, equals the caller's super-admin org ID, so a caller can
                        // rename only that org.
                        if((orname != null && !orgName.equals(orname)))
                        {
                            Long zsoId = req.getLongParam("ZSOID", -9753L);
                            if(ZDBServiceOrgAPI.getSuperAdminsZsoid(Long.valueOf(req.getZUID())).longValue() == zsoId.longValue()){
                                ZDBReportClientAPIUtil.renameOrgName(zsoId, orname, "", false);
                            }
                        }
                        UserAPI userAPI = IAMProxy.getInstance().getUserAPI();
                        User user = IAMUtil.getCurrentUser();
                        String language = (String)userDetails.get("usrLanguage");
                        String usertimeZone = (String)userDetails.get("usrtimeZone");
                        // A change of language or time zone calls changeLocale once with both
                        // values, one of which is null when only the other was sent; the user's
                        // country code is kept.
                        if((lang!=null && !language.equals(lang)) || (timezone!=null && !usertimeZone.equals(timezone)))
                        {
                            String countryCode = user.getCountry();
                            userAPI.changeLocale(req.getZUID(), countryCode, lang, timezone);
                        }
                        String OrigPhoneNo = (String)userDetails.get("contactId");
                        // The phone number is updated only when it is non-empty and differs from
                        // the stored contactId.
                        if(PhoneNo!=null && !PhoneNo.equals("") && !OrigPhoneNo.equals(PhoneNo))
                        {
                            ZDBReportClientAPIUtil.updatePhoneNoFromGS(req);
                        }
                        curReqClientResp.success(request, response);
                        break;
                    }
                case "TRASHRESTORE":
                {
                        String[] trashObjs = req.getParameterValues("OBJIDS");
                        dbId= req.getRequiredLongParam("DBID");
                        // A null result from restoreTrashView is answered with the standard
                        // restore message and, when audited, the restored view names; a non-null
                        // map is sent as the reply.
                        hm = ZDBTrashUtil.restoreTrashView(req, hm, trashObjs, dbId);
                        JSONObject successMsg = null;
                        if(hm == null)
                        {
                            successMsg = new JSONObject();
                            successMsg.put("message", I18NAPI.getValForRequest(req,"zrpt.common.restore.success"));
                            if(activityLogInfo!=null && auditRule!=null) {
                                String sql = SQLQueryAPI.getSQLString("ZDBGetViewNameFromObjId", new Object[][] {{"OBJIDS", trashObjs}});
                                ArrayList viewNames = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(dbId));
                                activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "VIEWNAMES", viewNames);
                            }
                        }
                        else{
                            successMsg = new JSONObject(hm);
                        }
                        curReqClientResp.success(successMsg, response, request);
                        break;
                }
                case "RESTOREVIEWS":
                {
                        String[] objIds = req.getParameterValues("OBJIDS");
                        String [] colIds= req.getParameterValues("COLIDS");
                        String [] FormulaIds = req.getParameterValues("AGGFORMIDS");
                        String [] relIds = req.getParameterValues("RELIDS");
                        
                        // Relation, formula and object IDs are collected into sets, so repeated
                        // IDs in the parameters are handled once.
                        Set<Long> relIdSet = new HashSet<Long>();
                        Set<Long> formulaIdSet = new HashSet<Long>();
                        Set<Long> allObjSet = new HashSet<Long>();
                        Set<String> allObjSrtSet = new HashSet<String>();
                        
                        dbId= req.getRequiredLongParam("DBID");
                        RptSQLAdapter adapter = new RptSQLAdapter(dbId);
                        
                        // The flat dependency map and the object property map come from one call;
                        // the ALL map then lists, for each object, the parents it depends on.
                        List<Object> mapResultList = ZDBTrashUtil.generateFlatViewDependenciesAndObjPropsForDB(dbId, req);
                        Map<Long, Set<Long>> flatDependencyMap = (Map<Long, Set<Long>>) mapResultList.get(0);
                        Map<Long, List<Long>> objPropMap = (Map<Long, List<Long>>) mapResultList.get(1);
                        Map<Long, Set<Long>> allDependencyMap = ZDBTrashUtil.getAllObjIdsParentDependencyMap(flatDependencyMap, objPropMap, "ALL");
                        String sql = null;
                        
                        if(relIds != null)
                        {
                            for(String rel : relIds)
                            {
                                relIdSet.add(Long.parseLong(rel));
                            }
                        }
                        
                        if(FormulaIds != null)
                        {
                            for(String fid : FormulaIds)
                            {
                                formulaIdSet.add(Long.parseLong(fid));
                            }
                        }
                            
                        // For every object the caller's rights on it are checked, and any parent
                        // whose first property equals 1 must be readable, otherwise
                        // SHARED_PARENT_REVOKED_CANT_RESTORE stops the restore before anything is
                        // changed.
                        for (String objStr : objIds) 
                        {
                            Long objId = Long.parseLong(objStr);
                            allObjSrtSet.add(objStr);
                            allObjSet.add(objId);
                            ZDBTrashUtil.checkEntityPermissions(objId, req);
                            Set<Long> parentSet = allDependencyMap.get(objId);
                            Iterator iterator = parentSet.iterator();
                            while(iterator.hasNext())
                            {
                                Long parent = (Long) iterator.next();
                                List<Long> props = objPropMap.get(parent);
                                if(props.get(0) == 1 && !ZDBSecurityAPI.isOperationAllowed(parent, req, "CANREAD"))
                                {
                                    throw new ZDBException(ZDBCommonErrorCodes.SHARED_PARENT_REVOKED_CANT_RESTORE, null, null);
                                }
                            }
                        }
                        
                        // Names are checked for duplicates first; then folders, dashboard configs,
                        // the views and their snapshots are restored in that order.
                        ZDBMetaDataAPI.checkNameDuplicates(dbId, allObjSrtSet.toArray(new String[allObjSrtSet.size()]));
                        ZDBMetaDataAPI.updateFolderDet(allObjSrtSet.toArray(new String[allObjSrtSet.size()]), dbId, req);
                        ZDBMetaDataAPI.checkAndUpdateInDashboardConfig(allObjSrtSet.toArray(new String[allObjSrtSet.size()]), dbId, req);
                        ZDBMetaDataAPI.restoreMultipleViews(allObjSrtSet.toArray(new String[allObjSrtSet.size()]), dbId, req, true);
                        ZDBMetaDataAPI.restoreSnapshots(objIds, dbId, req);
                        // The restored objects get their first property set to 1 in the in-memory
                        // map, so the ALLDELETED map computed next is built with them in that
                        // state.
                        Iterator iterator = allObjSet.iterator();
                        while(iterator.hasNext())
                        {
                            Long objId = (Long)iterator.next();
                            List<Long> props = objPropMap.get(objId);
                            props.set(0, new Long(1));
                        }
                        
                        Map<Long, Set<Long>> deletedDependencyMap = ZDBTrashUtil.getAllObjIdsParentDependencyMap(flatDependencyMap, objPropMap, "ALLDELETED") ;
                        
                        // COLIDS are grouped by parent, and each parent is permission-checked
                        // before its columns are recovered.
                        if(colIds != null)
                        {
                            HashMap<Long, Set<Long>> parToColIdMap = ZDBMetaDataAPI.createParentIdToColIdMapping(colIds, dbId);
                            Iterator iter = parToColIdMap.keySet().iterator();
                            while(iter.hasNext())
                            {
                                Long parentId = (Long)iter.next();
                                ZDBTrashUtil.checkEntityPermissions(parentId, req);
                                Set<Long> columnIds = parToColIdMap.get(parentId);
                                Long[] columnIdsArr = new Long[columnIds.size()];
                                columnIdsArr = columnIds.toArray(columnIdsArr);
                                ZDBMetaDataUtil.recoverColumns(req, dbId, parentId, new ArrayList(columnIds));
                            }
                        }
                        // Relations are restored first, and the aggregate formulas that depend on
                        // them are added to the requested formula IDs.
                        if(!relIdSet.isEmpty())
                        {
                            ZDBTrashUtil.checkValidityAndRestoreRelationShips(relIdSet, dbId, req, "ALLDELETED");
                            List<String> typeParams = ZDBTrashUtil.getStatusAndSysDeletedValueForType("SYSDELETED");
                            sql = SQLQueryAPI.getSQLString("GetRelationsChildDependentAggFormulas", new Object[][]{{"RELIDS", relIdSet.toArray()}, {"STATUS" , typeParams.get(0)}, {"SYSTEMDELETED", typeParams.get(1)}});
                            formulaIdSet.addAll(SQLQueryAPI.getAsList(sql, 1, adapter));
                        }
                        
                        // For each formula row, element 1 is the parent that is permission-checked
                        // and marked modified, and element 0 the formula whose column names are
                        // checked and whose status is updated with the current time.
                        if(!formulaIdSet.isEmpty())
                        {
                            sql = SQLQueryAPI.getSQLString("ZDBAggFormulaParentId", new Object[][]{{"FORMULAIDS", formulaIdSet.toArray()}});
                            ArrayList<Object[]> FormulaList = SQLQueryAPI.getAsListOfArray(sql, adapter);
                            Iterator it = FormulaList.iterator();
                            while(it.hasNext())
                            {
                                ArrayList idList  = new ArrayList();
                                Object[] tempObj = (Object[])it.next();
                                ZDBTrashUtil.checkEntityPermissions(((Long)tempObj[1]), req);
                                ZDBCacheAPI.setConfigModified(((Long)tempObj[1]), req);
                                ZDBMetaDataAPI.checkColumnNameChanges_aggFormula(((Long)tempObj[0]), ((Long)tempObj[1]), dbId, req);
                                ZDBAggregateFormula.statusUpdateAggregateFormulaByID(new Object[]{tempObj[0]},1,0, System.currentTimeMillis());
                            }
                       }   
                        // Dependents are restored last, then the DB config and query tables are
                        // flagged as modified and needing refresh.
                        ZDBTrashUtil.tryRestoreDependentsIfExistsOnObjRestore(allObjSet, dbId, req, deletedDependencyMap, objPropMap);
                        ZDBCacheAPI.setDBConfigAndDDLModified(dbId, req);
                        ZDBMetaDataAPI.setNeedsRefreshForQTs(allObjSrtSet.toArray(new String[allObjSrtSet.size()]),dbId,req);
                        JSONObject success = new JSONObject();
                        success.put("message", I18NAPI.getValForRequest(req,"zrpt.common.restore.success"));
                        curReqClientResp.success(success, response, request);
                        break;
                }
                case "COPYWORKSPACE":
                {
                        // The thread-local is saved before any change and put back in finally, so
                        // the domain set for the copy never outlives this case, even on failure.
                        Object oldThreadLocal = null;
                        try{
                            oldThreadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();

                            zuId = req.getZUID();
                            Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(Long.valueOf(zuId));
                                    
                            // When the org lookup returns -9753, the caller must be allowed to
                            // create an org under the current solution before the copy continues.
                            if(zsoId.longValue() == -9753L){
                                ZDBServiceOrgAPI.throwExcepIfUserNotAllowedToCreateOrg(zuId, req, ZASolutionUtil.getCurrentZASolution().getZAID());
                            }
                            APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(zsoId.toString());
                            String newlyCreatedOrgUserReq = (String)req.getAttribute("Newly_Created_Org_UserReq");
                            // Only the exact string true marks a first sign-in for a newly created
                            // org, which then runs the fresh-user handling.
                            if(newlyCreatedOrgUserReq != null && "true".equals(newlyCreatedOrgUserReq)){
                                request.setAttribute("handleFirstSignin", true);
                                ZDBHomeController.handleFreshUsers(request);
                            }

                            req.setAttribute("dateTypeChangeAllowed", true);

                            // The new name is validated for the caller before anything is copied.
                            ZDBMetaDataUtil.validateDBName(req.getRequiredParam("DBNAME",50),Long.valueOf(req.getZUID()));

                            WeekUtil.logger.log(Level.INFO, "copydb name check at the beginning was successfull");

                            hm = new HashMap();
                            Long dbToCopy = req.getRequiredLongParam("DBTOCOPY");
                            ZDBSecurityAPI.checkIfDBCopyPermitted(dbToCopy, req);
                            boolean isRemoteDB = RemoteDBAPI.isRemoteDB(dbToCopy, req);
                        
                            // Remote DBs are always copied without data; other DBs follow
                            // COPYDATA, true by default.
                            boolean copyData = isRemoteDB ? false : req.getBooleanParam("COPYDATA",true);
                            
                                    ZDBCopyDBTask cpDBTask = new ZDBBasicCopyDBTask(dbToCopy, req.getRequiredParam("DBNAME",50), req.getOptionalParameter("DESCRIPTION", 250), copyData, false, false);
                            // execute returns the new DB ID, which replaces dbId and is sent as
                            // NEWDBID.
                            dbId = cpDBTask.execute(req);

                            hm.put("NEWDBID", dbId.toString());
                            if(activityLogInfo !=null && auditRule!=null){
                                activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "NEWDBID", dbId);
                                activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(),"SRCDBNAME", ZDBCacheAPI.getDBConfig(dbToCopy, req).getDBName());
                            }

                            // For a remote source, its connection details are copied to the new DB
                            // and USE_CUS_FORM_EXPR is set to true on it.
                            if(RemoteDBAPI.isRemoteDB(dbToCopy, req))
                            {
                                Object[] conMapDet =  RemoteDBAPI.getDBConnectionMapDetails(dbToCopy);
                                Long conId = (Long) conMapDet[0];
                                ZDBMetaDataAPI.copyRemoteConnectionDetails(conId, dbId);
                                AdminAction.addDBProps("USE_CUS_FORM_EXPR", "true", dbId, req);
                            }
                            // The template option applies only when the caller's ZUID equals the
                            // configured share namespace ID.
                            if(ZDBSecurityConstants.SHAREINFONAMESPACE!=null && Long.parseLong(ZDBSecurityConstants.SHAREINFONAMESPACE) == ZDBSecurityAPI.getZUID().longValue())
                            {
                                boolean dbAsTemplate = req.getBooleanParam("MAKEDBASTEMPLATE",false);
                                if(dbAsTemplate)
                                    ZDBMetaDataUtil.makeDBAsTemplate(dbId);
                            }
                            // Data generation is queued only when data was copied.
                            if(copyData)
                            {
                                SRLDataGenerationThread.addDbIdToSRLGenQueue(dbId,null, SRLDataGenerationThread.MEDIUM_PRIORITY);
                            }
                        }
                        finally{
                            APIFactoryProvider.getThreadLocalAPI().setThreadLocal(oldThreadLocal);
                        }
                        list = new JSONObject(hm);
                        curReqClientResp.success(list, response, request);
                        break;
                }
                case "MOVEWORKSPACETOTRASH":
                {
                    // Only the owner may trash the workspace, and the success text is localised
                    // for the request.
                    dbId = req.getRequiredLongParam("DBID");
                    ZDBSecurityAPI.validateIfDBOwner(dbId, req, ( " " + I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.trash_db")));
                    ZDBMetaDataAPI.deleteDB(dbId, req, true); //true is to delete in trash.
                    String message = I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.successfull_del_db");
                    JSONObject dBsuccessMsg = new JSONObject();
                    dBsuccessMsg.put("message", message);
                    curReqClientResp.success(dBsuccessMsg, response, request);
                    break;
                }
                case "DELETESELECTEDVIEWS":
                {
                    String objIdsStr = req.getRequiredParam("OBJIDS");
                    dbId = req.getRequiredLongParam("DBID");
                    hm = new HashMap<String, Object>();
                    // OBJIDS is a comma list; display names are read for each object before
                    // deletion so the audit entry can list them.
                    String[] delObjIds = objIdsStr.split(",");
                    String[] resourceName =  new String [delObjIds.length];
                    for(int i =0; i< delObjIds.length; i++){
                        Long objId =  Long.parseLong(delObjIds[i]);
                        resourceName[i] = ZDBCacheAPI.getConfig(objId, req).getDisplayName();
                    }
                    if(activityLogInfo!=null && auditRule!=null){
                        activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "VIEWNAMES", resourceName);
                    }

                    ZDBMetaDataAPI.deleteSelectedViews(req, objIdsStr, dbId, hm);
                    list = new JSONObject(hm);
                    curReqClientResp.success(list, response, request);
                    break;
                }
                case "DELETEFOLDERANDVIEWS":
                {
                        folderId = req.getRequiredLongParam("FOLDERID");
                        dbId = req.getRequiredLongParam("DBID");
                        // The folder must belong to the DB and must not be the default one; group
                        // members skip the owner check.
                        ZDBNavigation.checkValidFolderInDB(folderId, dbId);
                        ZDBNavigation.checkDefaultFolder(folderId, dbId);
                        if(!ZDBSecurityAPI.isInGroup(dbId,req))
                        {
                            ZDBSecurityAPI.validateIfDBOwner(dbId, req, (" " + I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.for_del_folder")));
                        }

                        String folsql = SQLQueryAPI.getSQLString("ZDBGetFolderDetails", new Object[][]{ {"FOLDERID", folderId} });
                        Object[] arr = SQLQueryAPI.getFirstResultAsArray(folsql, null);

                        // Element 1 of the folder details is recorded as the folder name before
                        // the folder is moved to trash.
                        if(activityLogInfo!=null && auditRule!=null){
                            activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "FOLDERNAME", arr[1]);
                        }

                        hm = new HashMap<String, Object>();
                        ZDBMetaDataAPI.moveFolderAndViewsToTrash(folderId, dbId, hm, req);
                        list =  new JSONObject(hm);
                        curReqClientResp.success(list, response, request);
                        break;

                }
                case "RENAMEWORKSPACE":
                {
                    hm = new HashMap<String, Object>();
                    // Rename and description edits share updateDBDetails, with false for the name
                    // and true for the description.
                    MetaDataAction.updateDBDetails(req, hm, false);
                    list = new JSONObject(hm);
                    curReqClientResp.success(list, response, request);
                    break;

                }
                case "EDITWORKSPACEDESC":
                {
                    hm = new HashMap<String, Object>();
                    MetaDataAction.updateDBDetails(req, hm, true);
                    list = new JSONObject(hm);
                    curReqClientResp.success(list, response, request);
                    break;
                }
                case "SAVEFOLDER":
                {
                        dbId = req.getRequiredLongParam("DBID");
                            // Group members may create folders; other callers must own the DB.
                            if(!ZDBSecurityAPI.isInGroup(dbId,req))
                            {
                                ZDBSecurityAPI.validateIfDBOwner(dbId, req, (" " + I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_create_new_folder")));
                            }
                        JSONObject folderInfo = ZDBNavigation.saveFolder(dbId, req);
                        hm = new HashMap();
                        folderId = (Long)folderInfo.get("FOLDERID");
                        hm.put("FOLDERID", folderId.toString());
                        // MAKEDEF defaults to false; the folder ID is sent as a string in both the
                        // top-level map and the folder info.
                        boolean makeDef = req.getBooleanParam("MAKEDEF", false);
                        if(makeDef)
                        {
                            ZDBNavigation.makeFolderDefault(folderId, req);
                        }
                        folderInfo.put("ISDEFAULT", makeDef);
                        folderInfo.put("FOLDERID", folderId.toString());
                        hm.put("FOLDERINFO", folderInfo);
                        JSONObject folderDetails = new JSONObject(hm);
                        curReqClientResp.success(folderDetails, response, request);
                        break;
                }
                case "RENAMEFOLDER":
                {
                    folderId = req.getRequiredLongParam("FOLDERID");
                    dbId = req.getRequiredLongParam("DBID");
                    ZDBNavigation.checkValidFolderInDB(folderId, dbId);
                    if(!ZDBSecurityAPI.isInGroup(dbId,req))
                    {
                        ZDBSecurityAPI.validateIfDBOwner(dbId, req, (" " + I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.rename_folder")));
                    }
                    ZDBNavigation.renameFolder(req);
                    curReqClientResp.success(request, response);
                    break;
                }
                case "MOVETOFOLDER":
                {
                        Long objId = req.getRequiredLongParam("OBJID");
                        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
                        // The DB is element 6 of the object's view details rather than a
                        // parameter, and the target folder must belong to it.
                        dbId = (Long)vc.viewDet[6];
                        if(!ZDBSecurityAPI.isInGroup(dbId,req))
                        {
                            ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, (" " + I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_move")));
                        }
                        folderId = req.getRequiredLongParam("FOLDERID");
                        ZDBNavigation.checkValidFolderInDB(folderId, dbId);
                        ZDBNavigation.moveTo(vc, folderId, req);
                        curReqClientResp.success(request, response);
                        break;
                }
                case "MAKEDEFAULT":
                {
                    // The same folder-in-DB and group-or-owner checks as RENAMEFOLDER run before
                    // the folder is made the default.
                    folderId = req.getRequiredLongParam("FOLDERID");
                    dbId = req.getRequiredLongParam("DBID");
                    ZDBNavigation.checkValidFolderInDB(folderId, dbId);
                    if(!ZDBSecurityAPI.isInGroup(dbId,req))
                    {
                        ZDBSecurityAPI.validateIfDBOwner(dbId, req, (" " + I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.make_folder_def")));
                    }
                    ZDBNavigation.makeFolderDefault(folderId, req);
                    curReqClientResp.success(request, response);
                    break;
                }
                case "MOVESUBFOLDER":
                {
                    // The helper reads the folder and new parent from req after the same
                    // group-or-owner check.
                    dbId=req.getRequiredLongParam("DBID");
                    if(!ZDBSecurityAPI.isInGroup(dbId,req))
                    {
                        ZDBSecurityAPI.validateIfDBOwner(dbId, req, (" " + I18NAPI.getValForRequest(req,"zrpt.metadata.error.change_parent_folder")));
                    }
                    ZDBNavigation.changeParentFolder(dbId, req);
                    curReqClientResp.success(request, response);
                    break;
                }
                // Unknown actions write nothing here, so the finally block decides what, if
                // anything, is added.
                default:
                    break;
            }
        }
        catch(Exception e1)
        {
            // As in service, the original exception is logged and anything other than a
            // ZDBException reaches the client as INTERNAL_SERVER_ERROR.
            LOGGER.log(Level.SEVERE, "Exception in Client API request: ", e1);
            if(!(e1 instanceof ZDBException))
            {
            	e1 = new ZDBException(INTERNAL_SERVER_ERROR);
            }
            curReqClientResp.failure(e1, response, request);
        }
        finally
        {
            // Whenever no earlier write has set the flag, whether a case wrote nothing or no case
            // matched, the format error is written as the reply.
            if(!curReqClientResp.responseSet)
            {
                curReqClientResp.error(new ZDBException(CLIENT_API_RESPONSE_FORMAT_NOT_FOLLOWED), response, request);
            }
        }
    }

}
