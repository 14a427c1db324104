package com.adventnet.zoho.db.api;
import com.adventnet.client.util.DataUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.zoho.db.autogenviews.ZDBAutoGenViews;
import com.adventnet.zoho.db.autogenviews.ZDBViewTemplate;
import com.adventnet.zoho.db.batchimport.DataUploadHandler;
import com.adventnet.zoho.db.batchimport.OnPremiseBatchImportHandler;
import com.adventnet.zoho.db.batchimport.UploadToolBatchImportHandler;
import com.adventnet.zoho.db.clouddb.ZRCloudDBAPI;
import com.adventnet.zoho.db.clouddb.ZRLocalDBSyncMonitorScheduleTask;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.copydb.ZDBAdminTakeOverAPI;
import com.adventnet.zoho.db.copydb.ZDBAdminTakeOverScheduler;
import com.adventnet.zoho.db.copydb.ZDBCopyDBUtil;
import com.adventnet.zoho.db.dashboard.DashboardViewConfig;
import com.adventnet.zoho.db.dashboard.ZVDashboardAPI;
import com.adventnet.zoho.db.dashboard.widget.WidgetUtils;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBCopyDatabase;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.data.ZDBDataErrorCodes;
import com.adventnet.zoho.db.data.ZDBDataValidator;
import com.adventnet.zoho.db.data.ZDBNavigation;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.domain.DomainUtils;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.exportutil.ZDBExportAPI;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.exportutil.ZDBExportServlet;
import com.adventnet.zoho.db.exportutil.ZDBExportUtil;
import com.adventnet.zoho.db.exportutil.ZDBHTMLExport;
import com.adventnet.zoho.db.exportutil.ZDBImageExport;
import com.adventnet.zoho.db.exportutil.ZDBPdfExport;
import com.adventnet.zoho.db.exportutil.ZDBXLSExport;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.locking.DBLocking;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.grid.DataSetIterator;
import com.adventnet.zoho.db.grid.LargeDataSetHandler;
import com.adventnet.zoho.db.grid.ZDBCell;
import com.adventnet.zoho.db.grid.ZDBDataSetModel;
import com.adventnet.zoho.db.grid.ZDBGrid;
import com.adventnet.zoho.db.grid.ZDBRow;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.importutil.ImportConfig;
import com.adventnet.zoho.db.importutil.ImportDataController;
import com.adventnet.zoho.db.importutil.ImportResult;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.importutil.ZDBImportSchedule;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.importutil.json.JSONUtil;
import com.adventnet.zoho.db.integ.IntegrationAPIAction;
import com.adventnet.zoho.db.mail.ZDBMailScheduleTask;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.DDLSQLGenarator;
import com.adventnet.zoho.db.metadata.DesignViewController;
import com.adventnet.zoho.db.metadata.MetaDataAction;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBDataTypeUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBTrashUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.db.nlp.ZRNLPUtil;
import com.adventnet.zoho.db.qa.MonitorSlowQueries;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.qa.TableInfo;
import com.adventnet.zoho.db.qa.ZProjectsQaUtil;
import com.adventnet.zoho.db.qa.ZRZendeskQaUtil;
import com.adventnet.zoho.db.rdb.RDBAction;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.rdb.RemoteDBConstants;
import com.adventnet.zoho.db.rdb.RemoteDBErrorCodes;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.redis.RedisDataDeleteAPI;
import com.adventnet.zoho.db.redis.RedisDataFetchAPI;
import com.adventnet.zoho.db.redis.RedisRequestProcessorTask;
import com.adventnet.zoho.db.redis.RedisStats;
import com.adventnet.zoho.db.report.ZDBAnalysisViewAPI;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.restapi.util.ZRAPIFolderUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIResponseUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIShareUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIViewUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIWorkspaceUtil;
import com.adventnet.zoho.db.sas.ZDBActionRule;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.adventnet.zoho.db.sas.query.QueryAllSchema;
import com.adventnet.zoho.db.security.EmbedCodeController;
import com.adventnet.zoho.db.security.UserPermissionsController;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRAuthKeyAPI;
import com.adventnet.zoho.db.security.ZRDefaultUserHandler;
import com.adventnet.zoho.db.sqltable.ZohoDBConversion;
import com.adventnet.zoho.db.util.IPUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.db.util.ZRStatsUtil;
import com.adventnet.zoho.payments.ZDBManageUsersUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.payments.ZDBTrialUser;
import com.adventnet.zoho.za.AnalysisViewConfig;
import com.adventnet.zoho.za.ChartAction;
import com.adventnet.zoho.za.ZAChartTypes;
import com.adventnet.zoho.za.ZAQueryConstants;
import com.adventnet.zoho.za.ZAUIConstants;
import com.adventnet.zoho.za.drilldown.ZRRelDrillDeleter;
import com.adventnet.zoho.za.rel.model.MultiColLookup;
import com.adventnet.zoho.za.sheet.PivotUtil;
import com.adventnet.zoho.za.sheet.ZADataReqScanner;
import com.adventnet.zoho.za.util.MashupImageServlet;
import com.adventnet.zoho.za.util.ZDBSnapshotGenerationUtil;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.analytics.query.graph.ZRRelationUtil;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.columnardb.ColDBQueryAPI;
import com.zoho.reports.columnardb.QueryDataFetcher;
import com.zoho.reports.connector.Connector;
import com.zoho.reports.connector.ConnectorAddOn;
import com.zoho.reports.connector.ConnectorCommonInfo;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ConnectorErrorCodes;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.ZRConnectorFactory;
import com.zoho.reports.connector.ZRConnectorService;
import com.zoho.reports.connector.crm.CRMConnector;
import com.zoho.reports.connector.crm.CRMUtil;
import com.zoho.reports.connector.quickbooks.ZRQBooksConnector;
import com.zoho.reports.connector.quickbooks.ZRQBooksDBInfo;
import com.zoho.reports.connector.recruit.RecruitConnector;
import com.zoho.reports.connector.recruit.RecruitConstants;
import com.zoho.reports.connector.zcampaigns.ZCampaignsConstants;
import com.zoho.reports.connector.zcampaigns.ZCampaignsUtil;
import com.zoho.reports.connector.zohobooks.ZRZBooksConnector;
import com.zoho.reports.connector.zohobooks.ZRZBooksUtil;
import com.zoho.reports.connector.zohocrm.ZRZohoCRMConnector;
import com.zoho.reports.connector.zohodesk.ZRZDeskConnector;
import com.zoho.reports.connector.zohodesk.ZRZDeskUtil;
import com.zoho.reports.connector.zohopeople.ZRZPeopleConnector;
import com.zoho.reports.connector.zohopeople.ZRZPeopleConstants;
import com.zoho.reports.connector.zohopeople.ZRZPeopleUtil;
import com.zoho.reports.connector.zprojects.ZRZProjectsConnector;
import com.zoho.reports.connector.zprojects.ZRZProjectsDBInfo;
import com.zoho.reports.connector.zprojects.ZRZProjectsUtil;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.modeling.lookup.ZRLookupAPI;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TableDatasetModel;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.framework.template.ZDBCopyReportAPI;
import com.zoho.reports.framework.template.ZDBCopyReportErrorCode;
import com.zoho.reports.framework.template.ZDBCopyReportUtil;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.pregen.SRLDataGenerationThread;
import com.zoho.reports.ui.ZRSCardSnapshotUtil;
import com.zoho.sas.container.AppResources;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.DataTruncation;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import za.org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * ZDBReportAPIServlet class
 *
 * This class is used to process the HTTP Requests
 *
 * Implements the constant interfaces so their codes can be used unqualified.
 */
public class ZDBReportAPIServlet extends HttpServlet implements SQLQueryColConstants, ZDBImportErrorCodes, ZDBMetaDataErrorCodes, ZAQueryConstants, ZAChartTypes,
        ZDBDataErrorCodes, ZDBReportAPIErrorCodes, ZDBExportConstants, ZDBPricingConstants, ZAUIConstants, ZDBShareAPIConstants, ZDBSecurityErrorCodes, RecruitConstants, ConnectorConstants, ZCampaignsConstants {

    private static final String DV_REF_KEY_FORMULA = "FORMULA";
    private static final String DV_REF_KEY_SYS_FORMULA = "SYS_FORMULA";
    private static final String DV_REF_KEY_SUMMARYFUNC = "SUMMARYFUNC";

    static String apiVersion = AppResources.getProperty("api.version");
    private static final Logger LOGGER = Logger.getLogger(ZDBReportAPIServlet.class.getName());

    /**
     * This method executes the HTTP Request
     *
     * @param request the HTTP request
     * @param response the HTTP response
     */
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String action = null;
        ZDBRequestHttpImpl req = null;
        try {
            req = new ZDBRequestHttpImpl(request);
            validateAPIVersion(req);
            String url = request.getRequestURI();
            boolean isIntegMode = false;
            if (url != null && url.startsWith("/integapi")) {
                isIntegMode = true;
                req.setAttribute("ZOHO_INTEGRATION", isIntegMode);
            }
            boolean blockOldTLSUsers = Boolean.parseBoolean(ZDBGlobalSettings.get("block.old.tls.api.users", "false"));
            if (!isIntegMode && blockOldTLSUsers) {
                validateOldTLSUser(req);
            }
            action = req.getRequiredParam("ZOHO_ACTION");
            APIFactoryProvider.getZRGeneralUtil().isAPIAccessPrevillegesForEdition(action);
            int trnsTimeOut = -1;
            parseURLAndSetAsAttributes(req);
            boolean skipAPIFreqAndUnit = action.equals("SHAREDWORKSPACELIST");
            if (!skipAPIFreqAndUnit) {
                setAPIUnitNFreqInReqObj(req, isIntegMode);
                ZDBFrequencyAPI.throwIfAPIReqNotAllowed(req);
            }
            if (!isIntegMode) {
                Long zuId = Long.parseLong((String) request.getAttribute("ZUID"));
                if (req.getParameter("ticket") != null && !req.getParameter("ticket").isEmpty() && !ZDBGlobalSettings.isNewImplmn(zuId, "ExemptUsersToUseTicket")) {
                    throw new ZDBException(USING_TICKET, null, null);
                }
            }

            setHeaders(req, response, action);
            if (action.equalsIgnoreCase("EXPORT")) {
                req.setAttribute("__ISCOLDBEMAILSCHEDULER", true);
                handleFormRequest(req, response);
            } else if (action.equalsIgnoreCase("REDISDATAFETCH")) {
                RedisDataFetchAPI.process(response, req);
            } else if (action.equalsIgnoreCase("ADMINSASQUERYAPI")) {
                ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
                new QueryAllSchema(response, req);
            } else if (action.equals("SARSCAN")) {
                APIFactoryProvider.getSARRequestGenerator().sarAPIHandler(req);
            } else if (action.equals("REDISDATADELETE")) {
                ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
                String date = req.getParameter("DATE");
                RedisDataDeleteAPI.logDatesToBeDeleted(date, response.getWriter());
            } else if (action.equalsIgnoreCase("QUERYMONITORING")) {
                ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
                QueryMonitoringAPI.monitor(response, req);
            } else if (action.equals("SCHMAILTEST")) {
                startScheduleEmailTesting(req, response);
            } else if (action.equalsIgnoreCase("GETINFO")) {
                handleGetInfo(req, response);
            } else if (action.equals("GETVIEWINFO")) {
                Long objId = isIntegMode ? req.getRequiredLongParam("OBJID") : req.getRequiredLongParam("ZOHO_VIEW_ID");
                Long dbId = ZDBMetaDataAPI.getDBIdForViewFromDB(objId);
                Object[] viewInfo = ZDBReportAPIMetaData.getViewInfo(req, objId, dbId);
                String outputFormat = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
                if (outputFormat.equalsIgnoreCase("XML")) {
                    ZDBReportAPIResponse.getXMLResponseForGetViewInfo(response.getWriter(), req, dbId, viewInfo);
                } else if (outputFormat.equalsIgnoreCase("JSON")) {
                    ZDBReportAPIResponse.getJSONResponseForGetViewInfo(response.getWriter(), req, dbId, viewInfo);
                }
            } else if (action.equals("GETSNAPSHOTIDFORVIEW")) {
                Long dbId = null;
                Long objId = null;
                String dfsId = "";
                if (isIntegMode) {
                    dbId = req.getRequiredLongParam("DBID");
                    objId = req.getRequiredLongParam("OBJID");
                } else {
                    Object[] tabDetails = getTableDetails(req, true, false);
                    objId = (Long) tabDetails[0];
                    dbId = (Long) tabDetails[2];
                }
                ZDBSecurityAPI.validateIfOperationAllowed(objId, req, "CANREAD", " " + I18NAPI.getValForRequest(req, "zrpt.java.api.to_get_info"));
                JSONObject result = ZRSCardSnapshotUtil.getImageURLsForViews(new String[]{objId + ""}, req.getZUID(), new String[]{dbId + ""}, null);
                dfsId = result.getString(objId + "");
                String outputFormat = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
                if (outputFormat.equalsIgnoreCase("JSON")) {
                    ZDBReportAPIResponse.getJSONResponseForGetDFSID(response.getWriter(), req, dfsId);
                } else {
                    ZDBReportAPIResponse.getXMLResponseForGetDFSID(response.getWriter(), req, dfsId);
                }
            } else if (action.equals("GETSNAPSHOTIDFORDB")) {
                Long dbId = null;
                String dfsId = "";
                if (isIntegMode) {
                    dbId = req.getRequiredLongParam("DBID");
                } else {
                    String dbName = (String) request.getAttribute("DBNAME");
                    Long zuId = Long.parseLong((String) request.getAttribute("ZUID"));
                    dbId = ZDBReportAPIMetaData.getDatabaseIDFromName(dbName, zuId, req, true);
                }
                String[] emailIds = {req.getEmailId()};
                if (ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req) || ZDBSecurityAPI.isDBSharedToUser(dbId, req.getZUID(), emailIds,
                        req)) {
                    JSONObject result = ZRSCardSnapshotUtil.getImageURLsForDB(new String[]{dbId + ""}, req.getZUID());
                    dfsId = result.getString(dbId + "");
                    String outputFormat = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
                    if (outputFormat.equalsIgnoreCase("JSON")) {
                        ZDBReportAPIResponse.getJSONResponseForGetDFSID(response.getWriter(), req, dfsId);
                    } else {
                        ZDBReportAPIResponse.getXMLResponseForGetDFSID(response.getWriter(), req, dfsId);
                    }
                } else {
                    throw new ZDBException(NOT_PERMITTED_COMMON, new Object[]{ZDBSecurityAPI.getFullName()}, null);
                }

            } else if (action.equals("CROSSGRIDDBEXPORT")) {
                String dbName = (String) request.getAttribute("DBNAME");
                Long zuId = Long.parseLong((String) request.getAttribute("ZUID"));
                Long dbId = ZDBReportAPIMetaData.getDatabaseIDFromName(dbName, zuId, req, true);
                boolean onlyDBAndCurrentOwner = req.getBooleanParam("FETCHDBOWNERVIEWSONLY", false);
                ZDBExportAPI.storeDBAsXML(dbId, request, response, onlyDBAndCurrentOwner, false, null);
            } else if (action.equals("CROSSGRIDSAMPLEDBLIST")) {
                String sql = SQLQueryAPI.getSQLString("ZRGetSampleDBList");
                ArrayList<Object[]> data = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
                String outputFormat = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
                if (outputFormat.equalsIgnoreCase("JSON")) {
                    ZDBReportAPIResponse.getJSONResponseForSampleDBList(response.getWriter(), req, data);
                } else {
                    ZDBCommonExceptionAPI.throwFormatNotProper("ZOHO_OUTPUT_FORMAT", outputFormat, "JSON", req);
                }
            } else if(action.equals("CROSSGRIDTEMPLATEDBSLIST")){
                String outputFormat = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
                if (outputFormat.equalsIgnoreCase("JSON")) {
                    ZDBReportAPIResponse.getJSONResponeForTemplateDBSList(response.getWriter(), req);
                }else {
                    ZDBCommonExceptionAPI.throwFormatNotProper("ZOHO_OUTPUT_FORMAT", outputFormat, "JSON", req);
                }
            } else if (action.equals("RECENTITEMS")) {
                ArrayList<Object[]> recentItems = ZDBReportClientAPIUtil.getRecentItems(req);
                String outputFormat = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
                if (outputFormat.equalsIgnoreCase("XML")) {
                    ZDBReportAPIResponse.getXMLResponseForRecentItems(response.getWriter(), req, recentItems);
                } else if (outputFormat.equalsIgnoreCase("JSON")) {
                    ZDBReportAPIResponse.getJSONResponseForRecentItems(response.getWriter(), req, recentItems);
                }
            } else if (action.equals("GETMYDASHBOARDS") || action.equals("GETSHAREDDASHBOARDS") || "GETCONNECTORDASHBOARDS".equals(action) || "GETDASHBOARDS".equals(action) || "GETCONNECTORVIEWS".equals(action)) {
                ArrayList<Object[]> dashboardsList = new ArrayList<>();
                Long zuId = Long.parseLong((String) request.getAttribute("ZUID"));
                Map<String, String> viewIdToSnapShotDFSId = null;
                if (action.equals("GETMYDASHBOARDS")) {
                    if (zuId.longValue() != req.getZUID()) {
                        ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                    }
                    dashboardsList = ZDBReportClientAPIUtil.getMyViewsByType(req, 7L);
                } else if ("GETCONNECTORDASHBOARDS".equals(action) || "GETCONNECTORVIEWS".equals(action)) {
                    if (isIntegMode) {
                        String orgId = req.getRequiredParam("ORGID");
                        String serviceName = req.getRequiredParam("SERVICE");
                        if (!ConnectorUtil.SERVICENAME_VS_CONNSERVICE_MAP.containsKey(serviceName)) {
                            throw new ZDBException(ConnectorErrorCodes.CONN_SERVICE_NAME_NOTVALID, null, null, req);
                        }
                        String connService = ConnectorUtil.SERVICENAME_VS_CONNSERVICE_MAP.get(serviceName);
                        Object[] connUserInfo = ConnectorUtil.getConnUserInfo(orgId, connService);
                        if (connUserInfo != null) {
                            long dbId = (Long) connUserInfo[2];
                            if (!ZDBSecurityAPI.isAnyViewSharedInDB(dbId, req)) {
                                throw new ZDBException(NOT_PERMITTED_VIEWS, new Object[]{ZDBSecurityAPI.getFullName()}, null);
                            } else {
                                String[] types = req.getParameterValues("VIEWTYPES");

                                Integer strtIndx = req.getOptionalIntParam("ZOHO_START_INDEX");
                                Integer batchSize = req.getOptionalIntParam("ZOHO_NO_OF_RESULTS");

                                if (types == null) {
                                    dashboardsList = ZRAPIViewUtil.getViewListForWorkspace(req, dbId, new Integer[]{7}, null, null, null, null, false, null, null);
                                } else {
                                    req.setAttribute("ADDOBJTYPEINRESP", Boolean.TRUE);
                                    Integer[] typeArray = new Integer[types.length];
                                    for (int i = 0; i < types.length; i++) {
                                        if (!Arrays.asList(Arrays.toString(ZDBReportAPIUtil.ZDBALL_TYPE_ARR).replaceAll("[\\[\\]\\s]", "").split(",")).contains(types[i].trim())) {
                                            throw new ZDBException(INVALID_VIEW_TYPE_IN_REQUEST, null, null);
                                        }
                                        typeArray[i] = Integer.parseInt(types[i].trim());
                                    }
                                    dashboardsList = ZRAPIViewUtil.getViewListForWorkspace(req, dbId, typeArray, null, null, strtIndx, batchSize, false, null, null);
                                }

                                viewIdToSnapShotDFSId = ZRSCardSnapshotUtil.getViewIDsToSnapShotDFSIDForUser(dbId, zuId);
                            }
                        }
                    }

                } else if ("GETDASHBOARDS".equals(action)) {
                    if (zuId.longValue() != req.getZUID()) {
                        ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                    }
                    String type = req.getParam("LIST_TYPE") == null ? "ALL" : req.getParam("LIST_TYPE");
                    if (type.equals("ALL") || type.equals("OWNED")) {
                        dashboardsList = ZDBReportClientAPIUtil.getMyViewsByType(req, 7L);
                    }
                    if (type.equals("ALL") || type.equals("SHARED")) {
                        dashboardsList.addAll(ZDBReportClientAPIUtil.getSharedDashboardForUser(7L, req));
                    }
                } else if (isIntegMode) {
                    Long[] dbIds = req.getRequiredLongParamValues("DBIDS");
                    for (Long id : dbIds) {
                        if (ZDBSecurityAPI.isAnyViewSharedInDB(id, req)) {
                            dashboardsList.addAll(ZDBReportClientAPIUtil.getSharedViewsByType(id, 7L, req));
                        }
                    }
                } else {
                    String dbName = (String) req.getAttribute("DBNAME");
                    if (dbName == null || dbName.equals("")) {
                        dashboardsList = ZDBReportClientAPIUtil.getSharedDashboardForUser(7L, req);
                    } else {
                        Long dbId = ZDBReportAPIMetaData.getDatabaseIDFromName(dbName, zuId, req, true);
                        if (ZDBSecurityAPI.isAnyViewSharedInDB(dbId, req)) {
                            dashboardsList = ZDBReportClientAPIUtil.getSharedViewsByType(dbId, 7L, req);
                        } else {
                            throw new ZDBException(NOT_PERMITTED_VIEWS, new Object[]{ZDBSecurityAPI.getFullName()}, null);
                        }
                    }
                }
                String outputFormat = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
                if (outputFormat.equalsIgnoreCase("XML")) {
                    ZDBReportAPIResponse.getXMLResponseForDashboardList(response.getWriter(), req, dashboardsList, viewIdToSnapShotDFSId);
                } else if (outputFormat.equalsIgnoreCase("JSON")) {
                    ZDBReportAPIResponse.getJSONResponseForDashboardList(response.getWriter(), req, dashboardsList, viewIdToSnapShotDFSId);
                }
            } else if ("ISDBEXIST".equals(action)) {
                Long zuId = Long.parseLong((String) request.getAttribute("ZUID"));
                if (zuId.longValue() != req.getZUID()) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                }
                String dbName = req.getRequiredParam("ZOHO_DB_NAME");
                boolean result = ZDBReportAPIMetaData.isDbExist(dbName, req);
                String outputFormat = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
                if (outputFormat.equalsIgnoreCase("XML")) {
                    ZDBReportAPIResponse.getXMLResponseForIsDbExist(response.getWriter(), req, result);
                } else if (outputFormat.equalsIgnoreCase("JSON")) {
                    ZDBReportAPIResponse.getJSONResponseForIsDbExist(response.getWriter(), req, result);
                }
            } else if ("ISVIEWEXIST".equals(action)) {
                Long zuId = Long.parseLong((String) request.getAttribute("ZUID"));
                String dbName = (String) req.getAttribute("DBNAME");
                Long dbId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, zuId, true);
                ZDBSecurityAPI.validateIfDBOwner(dbId, req, "is view exist");
                String viewName = req.getRequiredParam("ZOHO_VIEW_NAME");
                boolean result = ZDBReportAPIMetaData.isViewExist(req, zuId, dbId, viewName);
                String outputFormat = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
                if (outputFormat.equalsIgnoreCase("XML")) {
                    ZDBReportAPIResponse.getXMLResponseForIsViewExist(response.getWriter(), req, result);
                } else if (outputFormat.equalsIgnoreCase("JSON")) {
                    ZDBReportAPIResponse.getJSONResponseForIsViewExist(response.getWriter(), req, result);
                }
            } else if ("ISCOLUMNEXIST".equals(action)) {
                Long zuId = Long.parseLong((String) request.getAttribute("ZUID"));
                Object[] tabDetails = getTableDetails(req, true, false);
                Long viewId = (Long) tabDetails[0];
                Long dbId = (Long) tabDetails[2];
                ZDBSecurityAPI.validateIfDBOwner(dbId, req, "is column exist");
                String colName = req.getRequiredParam("ZOHO_COLUMN_NAME");
                boolean result = ZDBReportAPIMetaData.isColumnExist(req, zuId, viewId, colName);
                String outputFormat = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
                if (outputFormat.equalsIgnoreCase("XML")) {
                    ZDBReportAPIResponse.getXMLResponseForIsColumnExist(response.getWriter(), req, result);
                } else if (outputFormat.equalsIgnoreCase("JSON")) {
                    ZDBReportAPIResponse.getJSONResponseForIsColumnExist(response.getWriter(), req, result);
                }
            } else if ("GETUSERS".equals(action)) {
                Long zuId = Long.parseLong((String) request.getAttribute("ZUID"));
                if (zuId.longValue() != req.getZUID()) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                }
                ArrayList<Object[]> usersList = APIFactoryProvider.getZRUserAPI().getUsersFromAPI(req);
                String outputFormat = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
                boolean isClientPortalAdmin = ZDBDomainAPI.isClientPortalAdmin(req);
                if (outputFormat.equalsIgnoreCase("XML")) {
                    ZDBReportAPIResponse.getXMLResponseForGetUsers(response.getWriter(), req, usersList, isClientPortalAdmin);
                } else if (outputFormat.equalsIgnoreCase("JSON")) {
                    ZDBReportAPIResponse.getJSONResponseForGetUsers(response.getWriter(), req, usersList, isClientPortalAdmin);
                }
            } else if (action.equals("DATABASEMETADATA")) {
                ZDBReportAPIMetaData.handleMetaDataRequest(request, response);
            } else if (action.equals("MYWORKSPACELIST")) {
                Long zuId = Long.parseLong((String) request.getAttribute("ZUID"));
                if (zuId.longValue() != req.getZUID()) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                }
                ArrayList<Object[]> workspaceList = ZRAPIWorkspaceUtil.getMyWorkspaceList(req);
                response.getWriter().append(ZDBReportAPIResponse.getJSONResponseForMyWorkspaceList(req, action, workspaceList));
            } else if (action.equals("SHAREDWORKSPACELIST")) {
                Long zuId = Long.parseLong((String) request.getAttribute("ZUID"));
                if (zuId.longValue() != req.getZUID()) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                }
                ArrayList<Object[]> workspaceList = ZRAPIWorkspaceUtil.getSharedWorkspaceList(req);
                response.getWriter().append(ZDBReportAPIResponse.getJSONResponseForSharedWorkspaceList(req, action, workspaceList));
            } else if (!"MYDBLIST".equals(action) && !"VIEWLIST".equals(action) && !"TEMPLATEVIEWLIST".equals(action) && !"SHAREDDBLIST".equals(action) && !"FOLDERLIST".equals(action) && !"SHAREDDBINFO".equals(action)) {
                if (action.equals("GETRELATEDVIEWSLIST")) {
                    getDependentViewsList(req, response);
                } else if (action.equals("GETAPIUSAGEUNITS")) {
                    handleAPIUsage(req, response);
                } else if (action.equals("ISSYNCALLOWED")) {
                    String serviceName = req.getRequiredParam("ZOHO_SERVICE");
                    Long zuId = Long.parseLong((String) request.getAttribute("ZUID"));
                    if (zuId.longValue() != req.getZUID()) {
                        ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                    }
                    response.setContentType("text/plain; charset=UTF-8");
                    String permission = getSyncDetailsForUser(serviceName, zuId, req);
                    response.getWriter().println(permission);
                } else if (action.equals("GETUSERPLANDETAILS")) {
                    Long zuId = Long.parseLong((String) request.getAttribute("ZUID"));
                    if (zuId.longValue() != req.getZUID()) {
                        ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                    }
                    String details = getPlanDetailsForUser(zuId, req);
                    response.getWriter().println(details);
                } else if (action.equals("GETUSERRESOURCEDETAILS")) {
                    Long zuId = Long.parseLong((String) request.getAttribute("ZUID"));
                    String outputFormat = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
                    if (zuId.longValue() != req.getZUID()) {
                        ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                    }
                    ZRResource.updateUserResourcesInfo(zuId);
                    Object[] resourceInfo = ZRResource.getUserResourcesInfo(zuId);
                    Float apiUnitsCount = ZDBFrequencyAPI.getAPIUnitsSpent(zuId, req);
                    if (outputFormat.equalsIgnoreCase("XML")) {
                        ZDBReportAPIResponse.getXMLResponseForUserResources(response.getWriter(), req, resourceInfo, apiUnitsCount);
                    } else if (outputFormat.equalsIgnoreCase("JSON")) {
                        ZDBReportAPIResponse.getJSONResponseForUserResources(response.getWriter(), req, resourceInfo, apiUnitsCount);
                    }
                } else if (action.equals("GETPROJECTIDSQA")) {
                    String portalId = req.getRequiredParam("PORTALID");
                    List<String> projectNames = Arrays.asList(req.getRequiredParam("PROJECTNAMES").split(","));
                    ZProjectsQaUtil zpqa = new ZProjectsQaUtil(portalId, req);
                    List<String> projIds = zpqa.getProjectIds(projectNames);
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < projIds.size(); i++) {
                        sb.append(projIds.get(i)).append(",");
                    }

                    if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ',') {
                        sb.deleteCharAt(sb.length() - 1);
                    }
                    response.getWriter().write(sb.toString());
                } else if (action.equals("USERINFOQA")) {
                    Object[] userInfo = ZRResource.getUserResourcesInfo(req.getZUID());
                    response.getWriter().write(ZDBReportAPIResponse.getUserInfoRespForXMLQA(req, userInfo));
                } else if (action.equals("QBKEYSFORQA")) {
                    Long connectorInfoId = req.getRequiredLongParam("CONNDBINFOID");
                    ZRQBooksDBInfo dbInfo = (ZRQBooksDBInfo) new ZRQBooksConnector(connectorInfoId, req).dbInfo;
                    HashMap<String, String> hm = new HashMap<>();
                    hm.put("realmId", dbInfo.getCompanyId());
                    hm.put("accesstoken", dbInfo.getAccessToken());
                    hm.put("accesstokensecret", dbInfo.getAccessTokenSecret());
                    response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, hm));
                } else if (action.equalsIgnoreCase("COLUMNDETAILS")) {
                    Long objId = req.getRequiredLongParam("TABLEID");
                    ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, " " + I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_get_col_det"));
                    ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
                    // index 8 of the view details holds the view type; 0 is a plain table
                    int type = (Integer) vc.viewDet[8];
                    if (type != 0) {
                        throw new ZDBException(INVALID_VIEW_TYPE, null, null);
                    }
                    ZDBReportAPIResponse.getXMLResponseForColDet(response.getWriter(), vc.viewCols);
                } else if (action.equalsIgnoreCase("GETEMBEDURL")) {
                    Object[] details = getTableDetails(req, true, false);
                    long objId = (Long) details[0];
                    long dbId = (Long) details[2];
                    validOEMUser(objId, req);
                    Long zuId = Long.parseLong((String) request.getAttribute("ZUID"));
                    ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, I18NAPI.getValForRequest(req, "zrpt.java.api.to_get_embed_url"));
                    if (!ZDBPermissionsHandler.thisActionNotRestrictedForDBOwner(zuId, dbId, req, "PERM_PUBLISH")) {
                        ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.java.api.to_get_embed_url"), I18NAPI.getValForRequest(req, "zrpt.security.dbowner.dbOwner_has_permission"));
                    }
                    EmbedCodeController.getEmbedURL(objId, dbId, req, response, "embedurl");
                } else if ("GETPIVOTMETADATA".equalsIgnoreCase(action)) {
                    boolean enabled = ZDBGlobalSettings.isNewImplmn(req.getZUID(), "zr.pivot.metadata.api.enable");
                    if (!enabled) {
                        throw new ZDBException(PIVOT_METADATA_API_NOT_ALLOWED, new Object[]{req.getDomainMap().getSupportMailId(req)}, null);
                    }
                    Object[] details = getTableDetails(req, true, false);
                    long objId = (Long) details[0];
                    ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, I18NAPI.getValForRequest(req, "zrpt.java.api.to_get_pivot_metadata"));
                    if (!PivotUtil.isPivot(objId, req)) {
                        throw new ZDBException(PIVOT_METADATA_FOR_NON_PIVOT_TYPE, new Object[]{action}, null);
                    }
                    HashMap<String, ArrayList<String[]>> pivotVCIMetaData = PivotUtil.getPivotVCIMetaData(objId, req);
                    StringWriter resp = new StringWriter();
                    ZDBReportAPIResponse.getJSONRespForPivotMetaData(resp, pivotVCIMetaData);
                    response.getWriter().write(resp.toString());
                } else if ("VALIDATE".equals(action)) {
                    Long userInAPIURL = (Long) req.getAttribute("ZDB_OWNER_ZU_ID");
                    Long userInAuthToken = req.getZUID();
                    String resp = userInAPIURL.equals(userInAuthToken) ? "success" : "failure";
                    if ("JSON".equalsIgnoreCase(req.getParameter("ZOHO_OUTPUT_FORMAT"))) {
                        response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, resp));
                    } else {
                        response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, resp));
                    }
                } else if ("GETZRAUTHKEY".equalsIgnoreCase(action)) {
                    Boolean regenerate = req.getBooleanParam("regenerate", Boolean.FALSE);
                    Long zuId = req.getZUID();
                    String key = ZRAuthKeyAPI.generateZRAuthKey(zuId, regenerate, req);
                    if ("JSON".equalsIgnoreCase(request.getParameter("ZOHO_OUTPUT_FORMAT"))) {
                        response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, key));
                    } else {
                        response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, key));
                    }
                } else if ("REMOVEZRAUTHKEY".equalsIgnoreCase(action)) {
                    Long zuId = req.getZUID();
                    ZRAuthKeyAPI.removeZRAuthKey(zuId, req);
                    if ("JSON".equalsIgnoreCase(request.getParameter("ZOHO_OUTPUT_FORMAT"))) {
                        response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, "success"));
                    } else {
                        response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, "success"));
                    }
                } else if ("GETZRAUTHKEYSTATUS".equalsIgnoreCase(action)) {
                    String key = req.getRequiredParam("zrauthkey");
                    Long zuId = ZRAuthKeyAPI.getUserFromZRAuthKey(key, req);
                    String status = "NOT_VALID";
                    if (zuId != null) {
                        status = "VALID";
                    }
                    boolean disableZRKeyModel = "true".equals(ZDBGlobalSettings.get("zr.authkey.disabled", "false"));
                    if (disableZRKeyModel) {
                        status = "NOT_SUPPORTED";
                    }
                    if ("JSON".equalsIgnoreCase(request.getParameter("ZOHO_OUTPUT_FORMAT"))) {
                        response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, status));
                    } else {
                        response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, status));
                    }

                } else if ("GETDATABASEID".equalsIgnoreCase(action)) {
                    Long zuId = Long.parseLong((String) request.getAttribute("ZUID"));
                    String dbName = req.getRequiredParam("ZOHO_DATABASE_NAME");
                    long dbId = ZDBReportAPIMetaData.getDatabaseIDFromName(dbName, zuId, req, true);
                    if (!ZDBSecurityAPI.isAnyViewSharedInDB(dbId, req)) {
                        ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                    }
                    String outputFormat = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
                    if (outputFormat.equalsIgnoreCase("XML")) {
                        ZDBReportAPIResponse.getXMLResponseForDBIDFromDBName(response.getWriter(), req, dbId);
                    } else if (outputFormat.equalsIgnoreCase("JSON")) {
                        ZDBReportAPIResponse.getJSONResponseForDBIDFromDBName(response.getWriter(), req, dbId);
                    }
                } else if ("GETDATABASENAME".equalsIgnoreCase(action)) {
                    Long zuId = Long.parseLong((String) request.getAttribute("ZUID"));
                    long dbId = req.getRequiredLongParam("DBID");
                    if (!ZDBSecurityAPI.isAnyViewSharedInDB(dbId, req) || !ZDBSecurityAPI.checkIfTrustedDomainForShare(req.getEmailId(), Long.valueOf(req.getZSOID()))) {
                        ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                    }
                    String dbName = ZDBReportAPIMetaData.getDatabaseNameFromID(dbId, zuId, req, true);
                    String outputFormat = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
                    if (outputFormat.equalsIgnoreCase("JSON")) {
                        ZDBReportAPIResponse.getJSONResponseForGetDBName(response.getWriter(), req, dbName);
                    } else if (outputFormat.equalsIgnoreCase("XML")) {
                        ZDBReportAPIResponse.getXMLResponseForGetDBName(response.getWriter(), req, dbName);
                    } else {
                        ZDBReportExceptionAPI.throwInvalidRespFormat(outputFormat, action);
                    }
                } else if ("GETVIEWNAME".equalsIgnoreCase(action)) {
                    long objId = req.getRequiredLongParam("OBJID");
                    ZDBSecurityAPI.validateIfOperationAllowed(objId, req, "CANREAD", " " + I18NAPI.getValForRequest(req, "zrpt.java.api.to_get_info"));
                    ViewConfig config = ZDBCacheAPI.getConfig(objId, req);
                    ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, I18NAPI.getValForRequest(req, "zrpt.java.api.to_get_view_url"));
                    String outputFormat = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
                    if (outputFormat.equalsIgnoreCase("JSON")) {
                        ZDBReportAPIResponse.getJSONResponseForGetViewName(response.getWriter(), req, config.getDisplayName());
                    } else if (outputFormat.equalsIgnoreCase("XML")) {
                        ZDBReportAPIResponse.getXMLResponseForGetViewName(response.getWriter(), req, config.getDisplayName());
                    } else {
                        ZDBReportExceptionAPI.throwInvalidRespFormat(outputFormat, action);
                    }
                } else if ("ZPDATAUPDATEQA".equals(action)) {
                    String portalName = req.getRequiredParam("PORTALNAME");
                    String stepId = req.getRequiredParam("STEPID");
                    int domain = req.getRequiredIntParam("DOMAIN");

                    ZProjectsQaUtil zpqa = new ZProjectsQaUtil(stepId, portalName, domain, req);
                    zpqa.runTestCase();
                } else if ("GETDOMAININFO".equals(action)) {
                    ZDBDomainMap dm = req.getDomainMap();
                    String supportMailId = dm.getSupportMailId(req);
                    HashMap hm = new HashMap<>();
                    hm.put("supportmailid", supportMailId);
                    String responseStr = ZDBReportAPIResponse.getResponseForJSON(req, hm);
                    response.getWriter().write(responseStr);
                } else if ("GETDBLISTFORINTEG".equals(action)) {
                    ZDBReportAPIMetaData.appendCatalogList(request, response, "JSON", 3, null);
                } else if ("ISSYSTEMTABLE".equalsIgnoreCase(action)) {
                    String dbName = (String) req.getAttribute("DBNAME");
                    Long zuId = Long.parseLong((String) req.getAttribute("ZUID"));
                    Long dbId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, zuId, false);
                    ZDBSecurityAPI.validateIfDBOwnerAndNotDBAdmin(dbId, req, "ISSYSTEMTABLE");
                    HashMap<String, String> respMap = new HashMap<>();
                    String tableNames = req.getRequiredParam("TABLE_NAMES");
                    StringTokenizer strToken = new StringTokenizer(tableNames, ",");
                    while (strToken.hasMoreTokens()) {
                        String viewName = new String(strToken.nextToken());
                        Object[] tableInfo = getTableDetails(req, false, false, zuId, dbName, viewName);
                        if (tableInfo == null) {
                            respMap.put(viewName, "false");
                            continue;
                        }
                        Long tblObjId = (Long) tableInfo[0];
                        boolean isSysTable = checkAndThrowIfSystemDBObj(req, tblObjId, false, null);
                        respMap.put(viewName, String.valueOf(isSysTable));
                    }
                    response.getWriter().write(ZDBReportAPIResponse.getResponseForIsSystemTable(req, respMap));
                } else if ("GETINTEGINFO".equals(action)) {
                    LinkedHashMap<String, Object> hm = new LinkedHashMap<>();
                    String xmlResp = null;
                    String orgId = req.getRequiredParam("ORGID");
                    String serviceName = req.getRequiredParam("SERVICE");
                    if (!ConnectorUtil.SERVICENAME_VS_CONNSERVICE_MAP.containsKey(serviceName)) {
                        throw new ZDBException(ConnectorErrorCodes.CONN_SERVICE_NAME_NOTVALID, null, null, req);
                    }
                    String connService = ConnectorUtil.SERVICENAME_VS_CONNSERVICE_MAP.get(serviceName);
                    ConnectorService connectorService = ConnectorService.getByService(connService);
                    ConnectorCommonInfo info = ZRConnectorFactory.getConnectorCommonInfo(connectorService.getGroup());
                    Long userPlanId = null;
                    // -9753 marks a user without an organisation of their own
                    if (ZDBServiceOrgAPI.getIfZsoIdExist(req.getZUID()).longValue() == -9753L) {
                        hm.put("USER STATUS", 0);
                        hm.put("ISPERIODICSYNCALLOWED", false);
                        hm.put("ISINSTANTSYNCAVAILABLE", false);
                        userPlanId = ZRDefaultUserHandler.PLANID;
                    } else {
                        hm.put("USER STATUS", info.getUserStatus(req, (String) info.getServiceList().get(0)));
                        hm.put("ISPERIODICSYNCALLOWED", info.getPeriodicSyncAllowedForUser(req, (String) info.getServiceList().get(0)));
                        hm.put("ISINSTANTSYNCAVAILABLE", info.isInstantSyncAvl(req, (String) info.getServiceList().get(0)));
                        userPlanId = ZDBPaymentAPI.getUserPlanId(req.getZUID(), req);
                    }
                    Object[] connUserInfo = ConnectorUtil.getConnUserInfo(orgId, connService);
                    if (connUserInfo == null && (connService.equals(ConnectorService.CRM.getService()))) {
                        info = ZRConnectorFactory.getConnectorCommonInfo(ConnectorService.ZOHOCRM.getGroup());
                        connUserInfo = ConnectorUtil.getConnUserInfo(orgId, ConnectorService.ZOHOCRM.getService());
                        if (connUserInfo != null || info.isEnabled(req, ConnectorService.ZOHOCRM.getService())) {
                            hm.put("MIGRATIONSTATE", "V2");
                        }
                    }
                    try {
                        if (connUserInfo != null) {
                            long dbId = (Long) connUserInfo[2];
                            DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
                            long ownerZuid = dbConf.getDBOwnerZuId();
                            userPlanId = ZDBPaymentAPI.getUserPlanId(ownerZuid, req);
                            long connDBInfoId = (Long) connUserInfo[3];
                            Object[] connDBDets = ConnectorUtil.getDBDetails("ZDBGetConnDBDetails", connDBInfoId);
                            if (connDBDets != null && connDBDets.length != 0) {
                                Connector conn = ZRConnectorFactory.getConnector(connectorService.getGroup(), connDBInfoId, req);
                                int dbStatus = conn.dbInfo.getDeleteDBStatus();
                                if (dbStatus == 0) {
                                    String nextSchTime = conn.getNextSchTime(req);
                                    hm.put("CONNECTORDELETESTATUS", dbStatus);
                                    hm.put("CONNECTORDBSTATUS", conn.dbInfo.getDBStatus());
                                    hm.put("NEXTSCHTIME", nextSchTime);
                                    hm.put("ADMIN ZUID", ownerZuid);
                                    hm.put("DBID", dbId);
                                    hm.put("CONNDBINFOID", connDBInfoId);
                                    hm.put("ISADMINTAKEOVERENABLED", (dbConf.getDBProp("ENABLE_ADMINTAKEOVER") != null) ? Boolean.parseBoolean(dbConf.getDBProp("ENABLE_ADMINTAKEOVER")) : false);
                                    hm.put("SYNCNOWCOUNT", conn.dbInfo.getSynNowCount());
                                    hm.put("LASTFETCHTIME", conn.dbInfo.getLastFetchTime());
                                    hm.put("NEXTSCHTIMEINMILLIS", ConnectorUtil.getMillisFromDateStr(req, nextSchTime));
                                    hm.put("SCHTIMEZONE", conn.getSchTimeZone(req));
                                    hm.put("SCHTYPE", conn.dbInfo.getSchTime());
                                    conn.addConnectorSpecificNodes(req, hm);
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (e instanceof ZDBException && (((ZDBException) e).errCode.equals(DB_NOT_PRESENT) || ((ZDBException) e).errCode.equals(OBJECT_NOT_PRESENT))) {
                            // a missing database or object only leaves out the connector details
                        } else {
                            throw e;
                        }
                    }
                    String userPlanName = ZDBPaymentCache.getPlanName(userPlanId);
                    hm.put("PLANID", userPlanId);
                    hm.put("PLANNAME", userPlanName);
                    xmlResp = ZDBReportAPIResponse.getResponseForJSON(req, hm);
                    response.getWriter().write(xmlResp);
                } else if ("GETCONNECTORCONFIG".equals(action)) {
                    LinkedHashMap<String, Object> hm = new LinkedHashMap<>();
                    String serviceName = req.getRequiredParam("SERVICE");
                    if (!ConnectorUtil.SERVICENAME_VS_CONNSERVICE_MAP.containsKey(serviceName)) {
                        throw new ZDBException(ConnectorErrorCodes.CONN_SERVICE_NAME_NOTVALID, null, null, req);
                    }
                    long connDBInfoId = req.getRequiredLongParam("CONNDBINFOID");
                    long dbId = req.getRequiredLongParam("DBID");
                    ConnectorUtil.throwIfConnNotAssoToDB(connDBInfoId, dbId);
                    String connService = ConnectorUtil.SERVICENAME_VS_CONNSERVICE_MAP.get(serviceName);
                    ConnectorService connectorService = ConnectorService.getByService(connService);
                    String group = connectorService.getGroup();
                    Connector conn = ZRConnectorFactory.getConnector(group, connDBInfoId, req);
                    HashMap<String, ArrayList<String>> selModFieldsMap = conn.dbInfo.getSelModFieldsMap();
                    for (String modName : selModFieldsMap.keySet()) {
                        String selFieldsStr = StringUtils.join(selModFieldsMap.get(modName), ",");
                        hm.put(modName, selFieldsStr);
                    }
                    String schTime = conn.dbInfo.getSchTime();
                    if (group.equals(ConnectorService.ZP.getGroup())) {
                        ZRZProjectsDBInfo zpi = (ZRZProjectsDBInfo) conn.dbInfo;
                        hm.put("selectedProjectsIds", new JSONArray(zpi.getAllSelectedProjs()));
                    }
                    response.getWriter().write(ZDBReportAPIResponse.getJSONRespForConnConfig(req, hm, schTime));
                } else if ("GETDCMIDMAP".equals(action)) {
                    long zuId = req.getZUID();
                    long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
                    if (zsoId == -9753L) {
                        ZDBDomainMap dm = ZDBDomainAPI.getDomainMap(req);
                        throw new ZDBException(NO_ORG_OWNED_USER, new Object[]{dm.getProductName(req)}, null);
                    }
                    Long[] oldIds = req.getRequiredLongParamValues("OLDID");
                    HashMap<Long, Long> hm = new HashMap<>();
                    String query = SQLQueryAPI.getSQLString("GetDCMIDMap", new Object[][]{{"ZSOID", zsoId}, {"OLD_IDS", oldIds}});
                    SQLQueryAPI.getAsHashmap(query, hm, 1, 2, false, null);
                    response.getWriter().write(ZDBReportAPIResponse.getJSONRespForDCIDMap(req, hm));
                } else if ("ERRORREPORT".equalsIgnoreCase(action)) {
                    String uploadToolHeader = req.getHeader("Z_UT_H");
                    if (!"ZR_Upload_Tool".equals(uploadToolHeader)) {
                        ZDBCommonExceptionAPI.throwNotAuthorized(action, "");
                    }
                    Long zuId = Long.parseLong((String) req.getAttribute("ZUID"));
                    String emailId = ZDBZIDUtil.getEmailIdFromZUID(zuId);
                    String fullName = ZDBSecurityAPI.getFullName();
                    String message = req.getRequiredParam("ZOHO_ERROR_MESSAGE");
                    handleErrorReport(zuId, emailId, fullName, message, req);
                } else if ("GETPLANINFO".equalsIgnoreCase(action)) {
                    String emailId = req.getRequiredParam("EMAIL");
                    Long zuId = ZDBZIDUtil.getZUIDFromEmailId(emailId);
                    String details = getPlanDetailsForUser(zuId, req);
                    response.getWriter().println(details);
                } else if ("GETUSERACCOUNTDETAILS".equalsIgnoreCase(action) || "GETZRUSERACCOUNTDETAILS".equalsIgnoreCase(action)) {
                    String emailAddress = req.getRequiredParam("EMAIL");
                    String accountDetails = getUserAccountDetails(emailAddress, req);
                    response.getWriter().println(accountDetails);
                } else if ("DELETEPORTALAUTHTOKEN".equalsIgnoreCase(action)) {
                    String status = "failed";
                    String authToken = req.getHeader("AUTHORIZATION");
                    ZDBDomainMap dm = req.getDomainMap();
                    String zaId = dm.getZAID();
                    String resp = DomainUtils.deleteAuthToken(authToken, zaId);
                    if (resp != null) {
                        JSONObject respJson = new JSONObject(resp);
                        if (respJson.has("data")) {
                            JSONObject respJsonJSONObject = respJson.getJSONObject("data");
                            status = respJsonJSONObject.getString("response").equals("true") ? "success" : "failed";
                        }
                    }
                    String outputFormat = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
                    if (outputFormat.equalsIgnoreCase("JSON")) {
                        response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, status));
                    } else if (outputFormat.equalsIgnoreCase("XML")) {
                        response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, status));
                    } else {
                        ZDBReportExceptionAPI.throwInvalidRespFormat(outputFormat, action);
                    }
                } else if ("GETCOLUMNDEPENDENTS".equalsIgnoreCase(action)) {
                    Long objId = req.getRequiredLongParam("OBJID");
                    String colName = req.getRequiredParam("ZOHO_COLUMNNAME");
                    HashMap hm = DesignViewController.getAllDepViewsFromColName(objId, colName, req);
                    String outputFormat = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
                    if (outputFormat.equalsIgnoreCase("JSON")) {
                        response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, hm));
                    } else if (outputFormat.equalsIgnoreCase("XML")) {
                        response.getWriter().write(ZDBReportAPIResponse.getXMLResponseForDependentViews(req, hm));
                    }
                } else if ("GETAGGFORMULALIST".equalsIgnoreCase(action)) {
                    Long objId = req.getRequiredLongParam("OBJID");
                    ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
                    HashMap<Object, Object[]> hm = vc.getVirtualColsMap();
                    HashMap hm1 = new HashMap<>();
                    JSONArray aggrObjs = new JSONArray();
                    Iterator ite = hm.keySet().iterator();
                    while (ite.hasNext()) {
                        JSONObject json = new JSONObject();
                        String name = ite.next().toString();
                        Object formula[] = hm.get(name);
                        json.put("ID", formula[0]);
                        json.put("Name", name);
                        aggrObjs.put(json);
                    }

                    hm1.put("aggregateformulas", aggrObjs);
                    String outputFormat = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
                    if (outputFormat.equalsIgnoreCase("JSON")) {
                        response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, hm1));
                    } else if (outputFormat.equalsIgnoreCase("XML")) {
                        response.getWriter().write(ZDBReportAPIResponse.getXMLResponseForAggregateFormulas(req, hm1));
                    }
                } else {
                    if (action.equalsIgnoreCase("IMPORT")) {
                        readElementsAndSetAsAttributes(req);
                        trnsTimeOut = ImportDataController.getImportTransactionTimeOut();
                    }
                    ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                        @Override
                        public boolean executeCode(Object callBackData) throws Exception {
                            Object reqAndRes[] = (Object[]) callBackData;
                            serviceInTxn((HttpServletRequest) reqAndRes[0], (HttpServletResponse) reqAndRes[1]);
                            return true;
                        }
                    }, new Object[]{request, response}, trnsTimeOut);

                    createIndexForCreatorRecordId(req, action);
                }
            } else {
                try {
                    String uri = (String) req.getAttribute("ZDB_REQ_URI");
                    String format = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
                    ZDBReportAPIMetaData.addResponsePrefix(response, format, uri, action);
                    if ("MYDBLIST".equals(action)) {
                        ZDBReportAPIMetaData.appendCatalogList(request, response, format, 3, null);
                    } else if ("VIEWLIST".equals(action) || "FOLDERLIST".equals(action) || "TEMPLATEVIEWLIST".equals(action)) {
                        if (isIntegMode || "TEMPLATEVIEWLIST".equals(action)) {
                            Long dbId = req.getRequiredLongParam("DBID");
                            Object[] dbDet = ZDBMetaDataAPI.getDBDetails(dbId, req);
                            Boolean isPublic = (Boolean) dbDet[8];
                            String[] emailIds = ZDBZIDUtil.getEmailIdsOfUserFromZUID(req.getZUID());
                            if (action.equals("TEMPLATEVIEWLIST") || ZDBSecurityAPI.isDBOwner(dbId, req) || ZDBSecurityAPI.isDBSharedToUser(dbId, req.getZUID(), emailIds, req) || isPublic) {
                                if ("VIEWLIST".equals(action)) {
                                    if (req.getParam("ZOHO_VIEW_TYPES") == null) {
                                        ZDBReportAPIMetaData.appendViewList(request, response, format, dbId, 3, null, null);
                                    } else {
                                        String viewTypes = Arrays.toString(req.getParameterValues("ZOHO_VIEW_TYPES"));
                                        viewTypes = viewTypes.substring(1, viewTypes.length() - 1);
                                        ZDBReportAPIMetaData.appendViewList(request, response, format, dbId, 3, null, null, viewTypes);
                                    }
                                } else if (action.equals("TEMPLATEVIEWLIST")) {
                                    DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
                                    Long ownerZuId = dbConf.getDBOwnerZuId();
                                    if (!req.getRequiredParam("ZOHO_COPY_DB_KEY").equals(dbConf.getCopyDBKey()) || !"true".equals(ZDBUserProps.getUserProp("integ.allow.tempviewlist", req, ownerZuId, "false"))) {
                                        throw new ZDBException(TEMPLATE_VIEWLIST_API_NOT_ALLOWED, new Object[]{ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req)}, null);
                                    }
                                    ZDBRequest req1 = new ZDBRequestInternalThreadImpl(ZDBZIDUtil.getFullName(ownerZuId), dbConf.getOwnerEmailId(), "TEMPLATEVIEWLIST", (long) ownerZuId);
                                    ZDBReportAPIMetaData.appendViewList(request, response, format, dbId, 3, null, req1);
                                } else if ("FOLDERLIST".equals(action)) {
                                    if (ZDBSecurityAPI.isDBOwner(dbId, req)) {
                                        ZDBReportAPIMetaData.appendFoldersList(req, response, format, dbId);
                                    } else {
                                        ZDBReportAPIMetaData.appendAllowedFoldersList(request, response, format, dbId);
                                    }
                                }
                            } else {
                                throw new ZDBException(NOT_PERMITTED_COMMON, new Object[]{ZDBSecurityAPI.getFullName()}, null);
                            }
                        } else {
                            if (!format.equalsIgnoreCase("JSON")) {
                                ZDBReportExceptionAPI.throwInvalidRespFormat(format, action);
                            }
                            String dbName = (String) req.getAttribute("DBNAME");
                            Long zuId = Long.parseLong((String) request.getAttribute("ZUID"));
                            long dbId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, zuId, true);
                            if (action.equals("VIEWLIST")) {
                                ArrayList<Object[]> viewList = ZRAPIViewUtil.getViewListForWorkspace(req, dbId, new JSONObject());
                                JSONArray viewArr = ZRAPIResponseUtil.getViewListArrayForWorkspace(req, viewList, !zuId.equals(req.getZUID()));
                                response.getWriter().append(viewArr.toString());
                            } else if (action.equals("FOLDERLIST")) {
                                ArrayList<Object[]> folderList = ZRAPIFolderUtil.getFolderList(req, dbId);
                                JSONArray folderArr = ZRAPIResponseUtil.getFolderListArray(req, folderList);
                                response.getWriter().append(folderArr.toString());
                            }
                        }
                    } else if ("SHAREDDBLIST".equals(action)) {
                        String domainName = null;
                        ZDBDomainMap dm = req.getDomainMap();
                        if (dm.isCustomDomain()) {
                            domainName = dm.getDomainName();
                        }
                        response.getWriter().append(ZDBReportAPIMetaData.getSharedCatalogList(format, 3, null, domainName));
                    } else if ("SHAREDDBINFO".equals(action)) {
                        Long dbId = req.getRequiredLongParam("DBID");

                        String getOwnerZUIDSql = "ZDBGetDBInfoForId";
                        ArrayList<Object[]> adminInfoFrmDB = SQLQueryAPI.getAsListOfArray(SQLQueryAPI.getSQLString(getOwnerZUIDSql, new Object[][]{{"DBID", dbId}}), new RptSQLAdapter(dbId));
                        long ownerZUID = (Long) adminInfoFrmDB.get(0)[0];
                        String ownerEmailId = ZDBZIDUtil.getEmailIdFromZUID(ownerZUID);
                        ZDBSecurityAPI.getSharedByInfoForDBAndSetAsAttributes(dbId, ownerEmailId, request, ownerZUID);

                        String sharedByUsers = (String) request.getAttribute("SHAREDBYUSERS");
                        String dbModTime = (String) request.getAttribute("DBMODTIME");

                        if ("JSON".equalsIgnoreCase(format)) {
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("sharedby", sharedByUsers);
                            jsonObj.put("modifiedtime", dbModTime);
                            response.getWriter().write(jsonObj.toString());
                        } else {
                            response.getWriter().write("<sharedby>" + sharedByUsers + "</sharedby>" + "<modifiedtime>" + dbModTime + "</modifiedtime>");
                        }
                    }
                    ZDBReportAPIMetaData.addResponseSuffix(response, format, uri, action);
                } catch (ZDBException ex) {
                    response.resetBuffer();
                    throw ex;
                }
            }
            ZDBFrequencyAPI.updateAPIReqFrequency(req);
            ColDBAdminUtil.invokeTableSyncIfVWUser(request, req, action);
        } catch (Exception e) {
            if (action != null && action.equalsIgnoreCase("IMPORT") && req != null) {
                boolean isBatchImport = req.getBooleanParam("ZOHO_ISBATCHIMPORT", false);
                String importType = req.getParam("ZOHO_IMPORT_TYPE", "APPEND").toUpperCase();
                String importIDStr = req.getParam("ZOHO_IMPIDSTR", "start");
                if (isBatchImport && importType.equals("APPEND") && !importIDStr.equals("start")) {
                    req.setAttribute("CANINVOKEVWSYNC", true);
                    LOGGER.log(Level.INFO, "Invoking VW SYNC for the table for which current batch failed but previous batches committed");
                    ColDBAdminUtil.invokeTableSyncIfVWUser(request, req, action);
                }
            }
            throw new ServletException(e);
        }
        ZRStatsUtil.usageStatsForAPI(req, action);
    }

   public void serviceInTxn(HttpServletRequest request , HttpServletResponse response) throws ServletException ,IOException {
        ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
        I18NMap i18n = I18NAPI.get(req);
        String action = req.getRequiredParam("ZOHO_ACTION");
        Boolean integMode = (Boolean) request.getAttribute("ZOHO_INTEGRATION");
        boolean isIntegMode =  integMode != null ? integMode : false;
    try{
        if(action.equalsIgnoreCase("IMPORT")){
            if((Boolean) req.getAttribute("ZOHO_INTEGRATION"))
                setTableDetails(req);
            RequestLogUtil.addToAddtnlLogParams(req, "FROM API IMPORT");
            importCSVInTxn(req ,response);
        }
        else if(action.equalsIgnoreCase("SAVEANALYSIS")){
            ChartAction.saveAnalysis(req, request, response);
        }
        else if(action.equalsIgnoreCase("COPYREPORT")){
            IntegrationAPIAction.copyDBObject(req,response);
        }
        else if(action.equalsIgnoreCase("COPYDATABASE")) {
            req.setAttribute("dateTypeChangeAllowed", true);
            ZDBCopyDatabase.copyDatabase(req, response);
        }
      else if(action.equalsIgnoreCase("GETCOPYDBKEY")) {
            ZDBCopyDatabase.generateCopyDBKey(req, response);
        }
        else if(action.equals("DELETEDATABASE")){
		if(isIntegMode){
			deleteIntegDatabase(req);
		}else{
			deleteDatabase(req);
		}
            if("JSON".equalsIgnoreCase(req.getParameter("ZOHO_OUTPUT_FORMAT"))) {                    
    	        response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, "Database deleted succesfully"));                    
            }            
            else {                    
    	        response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, "Database deleted succesfully"));
            }         
        }
        else if(action.equals("DELETEQADB")) {
            String dbName = (String)req.getAttribute("DBNAME");
            Long zuId = Long.parseLong((String)request.getAttribute("ZUID"));
            long dbId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, zuId, true);
            ZDBSecurityAPI.validateIfDBOwnerAndNotDBAdmin(dbId  , req,
                    I18NAPI.getValForRequest(req, "zrpt.java.api.to_del_db"));
            ZDBMetaDataAPI.deleteDB(Long.valueOf(dbId), req, true);
            response.getWriter().write("Successfully Deleted the DB: " + dbName);
        }
	else if(action.equals("CREATEBLANKDB")) {
		Long zuId = Long.parseLong((String)request.getAttribute("ZUID"));
        	if (zuId.longValue() != req.getZUID()) {
            			ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
        	}
		String dbName = req.getRequiredParam("ZOHO_DATABASE_NAME");
		String dbDesc = req.getParam("ZOHO_DATABASE_DESC", "");
		Long dbId =  ZDBMetaDataAPI.createEmptyDB(dbName, dbDesc, false, "zdbintegreports", req);
		StringWriter outputResponse = new StringWriter();
		if("JSON".equalsIgnoreCase(req.getParameter("ZOHO_OUTPUT_FORMAT"))) {
	    			 ZDBReportAPIResponse.getCreateBlankDBRespForJSON(outputResponse, dbId, dbName);
	    			}else{
				ZDBReportAPIResponse.getCreateBlankDBRespForXML(outputResponse, dbId, dbName);
	    		}
		response.getWriter().write(outputResponse.toString());	

	}
        else if("ZENDESKPRESYNCQA".equals(action)) {
            ZRZendeskQaUtil.processPreSyncOps(req);
            response.getWriter().println("Success");
        }
        else if("CREATEFOLDER".equals(action)) {
                createFolder(req, response);
            }
        else if("RENAMEFOLDER".equals(action)) {
                renameFolder(req, response);
            }
        else if("DELETEFOLDER".equals(action)) {
                deleteFolder(req, response);
            }
        else if(action.equalsIgnoreCase("CREATEDB")) {
                createEmptyDB(req, response);
        }
        else if(action.equalsIgnoreCase("MOVETOTRASH"))
            {
       		Long objId = req.getRequiredLongParam("OBJID");
            Boolean showDeletedViews = req.getBooleanParam("ZOHO_SHOW_DELETED_VIEWS", false);
			ArrayList lst = new ArrayList();
            lst.add(objId);
            
            if (showDeletedViews) {
                List<Object> depIdsList = ZDBTrashUtil.getObjIdsChildDependents(lst, ZDBSnapshotGenerationUtil.getDBIdFromObjId(req, objId), "ACTIVE", false, req);
                lst.addAll((HashSet)depIdsList.get(0));
            }
            
            moveToTrash(req);
            
            if("JSON".equalsIgnoreCase(request.getParameter("ZOHO_OUTPUT_FORMAT"))){                    
                ZDBReportAPIResponse.getJSONResponseForDeleteView(response.getWriter(), req, lst, showDeletedViews );
            }            
            else {                    
                ZDBReportAPIResponse.getXMLResponseForDeleteView(response.getWriter(), req, lst, showDeletedViews);
            }

        }
        else if(action.equalsIgnoreCase("DELETEQAVIEW")) {
            deleteQAView(req);
            response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req,"View deleted succesfully"));
        }
        else if (action.equals("DELETEVIEW")) {
            String url     = request.getRequestURI() + "///";
            String[] urlInfo = ZDBParseUtil.splitString(url, '/', '\000');
            String dbName = ZDBReportAPIUtil.urlDecode(urlInfo[3]);
            req.setAttribute("DBNAME", dbName);
            String viewName = req.getRequiredParam("ZOHO_VIEW");
            
            Boolean viewDependency = req.getBooleanParam("ZOHO_DELETE_DEPEND_VIEWS", false);
            deleteView(dbName, viewName, viewDependency, req);
            if("JSON".equalsIgnoreCase(request.getParameter("ZOHO_OUTPUT_FORMAT"))) {                    
    	        response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, "View Deleted successfully!"));                    
            }            
            else {                    
    	        response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, "View Deleted successfully!"));
            }
            
           
        }
        else if (action.equals("CREATETABLE")) {
            String jsonString = req.getRequiredParam("ZOHO_TABLE_DESIGN");
            Long dbId;
            String dbName;
            if(isIntegMode) {
                dbId = req.getRequiredLongParam("DBID");
                dbName = ZDBCacheAPI.getDBConfig(dbId, req).getDBName();
            }
            else {
                Long zuId = Long.parseLong((String)req.getAttribute("ZUID"));
                dbName = req.getAttribute("DBNAME").toString();
                dbId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, zuId, false);
            }
            req.setAttribute("DBNAME", dbName);
            ZDBSecurityAPI.validateIfDBOwner(dbId, req, "CREATETABLE");
            Long objId = createTable(dbName, jsonString, req);
            String respStr = isIntegMode ? objId.toString() : "Table created successfully!";
            if("JSON".equalsIgnoreCase(request.getParameter("ZOHO_OUTPUT_FORMAT"))) {
                response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, respStr));                    
            }            
            else {                 
            response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, respStr));
            }
            
        }
        else if (action.equals("ADDLOOKUP") || action.equals("REMOVELOOKUP")) {
            addOrRemoveLookup(req ,action, response, isIntegMode);
        }        	
        else if ("ENABLEDOMAINDB".equalsIgnoreCase(action) || "DISABLEDOMAINDB".equalsIgnoreCase(action)) {
            action = action.equalsIgnoreCase("ENABLEDOMAINDB") ? "EnableDomainDB" : "DisableDomainDB";
            req.setAttribute("ISAPI",true);
            String resp = ZDBDomainAPI.enableDisableDBDomain(req,action);
            if("JSON".equalsIgnoreCase(request.getParameter("ZOHO_OUTPUT_FORMAT"))) {                    
                ZDBReportAPIResponse.getJSONResponseForEnableDisableDomainDB(response.getWriter(), req, resp);     
            }
            else {
                ZDBReportAPIResponse.getXMLResponseForEnableDisableDomainDB(response.getWriter(), req, resp);     
            }
           
        }

        else if(action.equals("RENAMEVIEW")){
                String dbName = (String)req.getAttribute("DBNAME");
                Long zuId = Long.parseLong((String)req.getAttribute("ZUID"));
                Long dbId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, req.getZUID(), false);
                ZDBSecurityAPI.validateIfDBOwner(dbId  , req, "RENAMEVIEW");

                String viewName = req.getRequiredParam("ZOHO_VIEWNAME");
                String newViewName = req.getRequiredParam("ZOHO_NEW_VIEWNAME");
                String newViewDesc = req.getParameter("ZOHO_NEW_VIEWDESC");

                Object[] tableInfo = getTableDetails(req, false, false, zuId, dbName, viewName);

                if(tableInfo == null) {
                    throw new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT, new Object[]{viewName, dbName}, null);
                }

                Long objId = (Long)tableInfo[0];
                ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, I18NAPI.getValForRequest(req, "zrpt.java.api_to_rename_view"));
                Long modTime = System.currentTimeMillis();
                Boolean checkSystemDB = true;
                if(isSDPService(req, dbId)){
                    checkSystemDB = !req.getBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK",false);
                }
                MetaDataAction.renameObject(objId, newViewName, newViewDesc, modTime, req, checkSystemDB);
	            if("JSON".equalsIgnoreCase(request.getParameter("ZOHO_OUTPUT_FORMAT"))) { 
                  response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, "View renamed successfully!"));
	            }
	            else {
                  response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, "View renamed successfully!"));
	            }
            }
        else if(action.equals("COLUMNFORMAT")) {
                changeFormat(req);
            }
        else if(action.equals("RENAMEOBJECT")) {
                MetaDataAction.renameObject(req, new HashMap());
                if("JSON".equalsIgnoreCase(request.getParameter("ZOHO_OUTPUT_FORMAT"))) {                    
                  response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, "View renamed successfully!"));
	            }
	            else {                    
                  response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, "View renamed successfully!"));
	            }
            }
        else if(action.equals("RENAMEDB")) {
                MetaDataAction.updateDBDetails(req, new HashMap<>(), false);
                if("JSON".equalsIgnoreCase(request.getParameter("ZOHO_OUTPUT_FORMAT"))) {                    
                  response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, "Workspace renamed successfully!"));
	}
	else {                    
                  response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, "Workspace renamed successfully!"));
	}
            }
        else if(action.equals("ADMINTAKEOVER")) {
           boolean isInteg = (req.getAttribute("ZOHO_INTEGRATION")!=null) && ((Boolean) req.getAttribute("ZOHO_INTEGRATION"));
           String integService = req.getParam("INTEGSERVICE");
           if(!isInteg) {
                String dbName = (String) req.getAttribute("DBNAME");
                Long oldAdminZuId = Long.parseLong((String) req.getAttribute("ZUID"));
                Long dbId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, oldAdminZuId, true);
                ZDBAdminTakeOverAPI.processAdminTakeOver(req, response, integService, dbId);
           } else {
                    if(integService.equals("zdbintegsdpondemand")) { //DO NOT EDIT THIS SERVICE NAME
                        Long dbId = req.getRequiredLongParam("DBTOCOPY");
                        ZDBCopyDBUtil.checkAndThrowIfAdminTakeOverNotEnabled(dbId, req);
                        ZDBAdminTakeOverAPI.processAdminTakeOver(req, response, integService, dbId);
                    } else { //ALL SERVICES REQUIRING ADMIN TAKEOVER SCHEDULING WITH CONNECTOR
                        Long dbId = req.getRequiredLongParam("DBTOCOPY");
                        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(Long.valueOf(req.getZUID()), req);
                        if(zsoId.longValue() == -9753L) {
                            throw new ZDBException(ZDBReportAPIErrorCodes.ADMIN_TAKEOVER_NOT_ALLOWED_NO_ORG_OWNED);
                        }
                        ZDBCopyDBUtil.checkAndThrowIfAdminTakeOverNotEnabled(dbId, req);
                        ZDBAdminTakeOverScheduler adminTakeOverScheduler =null;
                        ArrayList<Connector> connList = ZDBCopyDBUtil.handleAdminTakeOverSchForAllConnsInDB(req, dbId);
                        adminTakeOverScheduler = new ZDBAdminTakeOverScheduler(dbId);
                        try {
                            adminTakeOverScheduler.validate(req);
                            adminTakeOverScheduler.schedule(req);
                            response.getWriter().print("<result><status>success</status><message>Admin Take-over successfully scheduled!</message></result>");
                        }catch (Exception e) {
                            adminTakeOverScheduler.adminTakeOverScheduleFailureOperations(req);
                            for(Connector connNew:connList) {
                               connNew.adminTakeOverScheduleFailureOperations(req);
                            }
                            throw e;
                        }
                        
                    }
                
            }
        }
        else if(action.equals("ISADMINTAKEOVERENABLED")) {
                Long dbId = req.getRequiredLongParam("DBID");
                boolean isAdminTakeOverEnabled = ZDBCopyDBUtil.isAdminTakeOverPropEnabled(dbId, req);
	            if("XML".equalsIgnoreCase(request.getParameter("ZOHO_OUTPUT_FORMAT"))) {                    
                  response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, isAdminTakeOverEnabled+""));
	            }
	            else {                    
                  response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, isAdminTakeOverEnabled+""));
	            }

        }
        else if("INITIALBOOKSNOTIFY".equals(action)) {
                long dbId = req.getRequiredLongParam("DBID");
                Long fileId = req.getRequiredLongParam("file_id");
				Long connDBInfoID = req.getRequiredLongParam("CONNDBINFOID");
                DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
			long zuId = (Long) dbConf.getDBDetails()[4];
			String mode = req.getRequiredParam("MODE");
                LOGGER.log(Level.INFO,"INTIIAL BOOKS NOTIFICATION:  DBID- "+dbId + "   MODE - " +mode+ "   FILEID - "+fileId+"   CONNDBINFOID - "+connDBInfoID+"  ZUID - "+zuId); 
			try {
				if(mode.equals("DELETE")){
					ZRZBooksUtil.updateDelFileInfo(connDBInfoID, fileId);
					LOGGER.log(Level.INFO,"Books Delete file Notification success : file_id "+fileId+" update for connModInfoId - "+connDBInfoID);
				}else{
					Long connModInfoID =  Long.parseLong(req.getParam("CONNMODINFOID")+"");
			                ZRZBooksUtil.updateZBooksModConnInfo(connModInfoID, fileId);
					ConnectorUtil.updConnModStatus(connModInfoID, ZRZBooksUtil.getStatusByMode(mode));
					LOGGER.log(Level.INFO,"Books module Notification success : file_id update for connModInfoId - "+connModInfoID);
				}
			} catch (Exception e) {
				throw e;
			}  
        }
	else if("CRMNOTIFY".equals(action)){
		long dbId = req.getRequiredLongParam("DBID");
                Long connModInfoId = req.getRequiredLongParam("CONNMODINFOID");
                DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
                long zuId = (Long) dbConf.getDBDetails()[4];
		String mode = req.getRequiredParam("MODE");
                LOGGER.log(Level.INFO,"ZOHO CRM NOTIFICATION:  DBID- "+dbId + "   MODE - " +mode+ "  CONNMODINFOID - "+connModInfoId+"  ZUID - "+zuId);
		try {
			ConnectorUtil.updConnModStatus(connModInfoId, CRMUtil.getStatusByMode(mode));
			LOGGER.log(Level.INFO,"ZOHO CRM NOTIFIER:  for connModInfoId - "+connModInfoId);
                        
		} catch (Exception e) {
			throw e;
		}
	}
	else if("INITIALZDESKNOTIFY".equals(action)) {
                long dbId = req.getRequiredLongParam("DBID");
				Long connModInfoId = req.getRequiredLongParam("CONNMODINFOID");
                DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
				long zuId = (Long) dbConf.getDBDetails()[4];
				String mode = req.getRequiredParam("MODE");
				String status = req.getRequiredParam("status");
                LOGGER.log(Level.INFO,"INTIIAL ZOHO DESK NOTIFICATION:  DBID- "+dbId + "   MODE - " +mode+ "   CONNMODINFOID - "+connModInfoId+"  ZUID - "+zuId); 
                
				try {
					if(status.equals("success")){						
						ConnectorUtil.updConnModStatus(connModInfoId, ZRZDeskUtil.getStatusByMode(mode));
						LOGGER.log(Level.INFO,"INITIAL ZOHO DESK NOTIFIER: file_id update for connModInfoId - "+connModInfoId);
					}
					else{
						ConnectorUtil.updConnModStatus(connModInfoId, 400L);
						LOGGER.log(Level.INFO,"INITIAL ZOHO DESK NOTIFIER: notification failed for connModInfoId - "+connModInfoId+", mode: "+mode+", status: "+status);
					}
				} catch (Exception e) {
					throw e;
				}
            }
        else if("CRMULACTION".equals(action)){
                String result = "success";
                boolean subscribe = req.getRequiredBooleanParam("SUBSCRIBE");
                boolean isconfirmed = req.getBooleanParam("CONFIRM",false);
                if(subscribe){
                    result = IntegrationAPIAction.initiateCRMUltimate(req,isconfirmed);
                }
                else{
                    result = IntegrationAPIAction.unSubscribeCRMUltimate(req,isconfirmed);
                }
                response.getWriter().println(ZDBReportAPIResponse.getRespForCRMPlus(req,result));
            }
        else if("ADDUSERSFORCRMUL".equals(action)){
            String result = "success";
            result = IntegrationAPIAction.addUserForCRMUltimate(req);
            response.getWriter().println(ZDBReportAPIResponse.getRespForCRMPlus(req,result));
        }
	else if(action.equals("ZPROJECTSNOTIFY")) {
            Long connDBInfoId = req.getRequiredLongParam("CONNECTORDBINFOID");
            ZRZProjectsConnector conn = new ZRZProjectsConnector(connDBInfoId, req);
            ZRZProjectsUtil.handleProjectsNotify(req, conn);
            response.getWriter().print("success");
	}
	else if(action.equals("ZPEOPLENOTIFY")) {
            Long connDBInfoId = req.getRequiredLongParam("CONNECTORDBINFOID");
            ZRZPeopleConnector conn = new ZRZPeopleConnector(connDBInfoId.longValue(), req);
            ZRZPeopleUtil.handlePeopleNotify(req, conn);
            response.getWriter().print("success");
	} 
	else if ("ISANYVIEWSSHAREDINDB".equals(action)){
		long dbId = req.getRequiredLongParam("DBID");
		response.getWriter().print(ZDBSecurityAPI.isAnyViewSharedInDB(Long.valueOf(dbId), req));
	}
        else if ("ADDUSER".equals(action)) {
                Long zuId = Long.parseLong((String)request.getAttribute("ZUID"));
                if (zuId.longValue() != req.getZUID()) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                }

                String[] emailIdArr = request.getParameterValues("ZOHO_EMAILS");

                ZDBGeneralUtil.trimElementsAndThrow(emailIdArr, "ZOHO_EMAILS", true);

                boolean isDomainAdmin = validateForDomainAPIwithoutDB(req);

                String domainName = req.getParam("ZOHO_DOMAINNAME");

                int addedUsersCount = 0;

                String zdbAction = req.getParameter("ZDBACTION");

                if(isDomainAdmin) {

                    String domainId = domainName.equals(ZDBSecurityAPI.getDefaultDomainName(req)) ? null : ZDBDomainAPI.getZAIDFromDomainName(domainName);

                    addedUsersCount = ZDBManageUsersUtil.addUsers(zuId, emailIdArr, req, zdbAction, domainId);

                } else {
                    addedUsersCount = APIFactoryProvider.getZRUserAPI().addNewUsersFromAPI(zuId, emailIdArr, req, zdbAction);
                }

                String respMsg = addedUsersCount>0 ? i18n.g("zrpt.restapi.user.addition.success.message") : i18n.g("zrpt.restapi.user.exist.message");
                if("JSON".equalsIgnoreCase(req.getParameter("ZOHO_OUTPUT_FORMAT"))) {
                        response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, respMsg));
                   }
                   else {
                        response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, respMsg));
                    }

        }
        else if ("CHANGEPASSWORD".equals(action)) {
                String emailID = request.getParameter("ZOHO_EMAIL");
                String oldPw = request.getParameter("OLD_PW");
                String newPw = request.getParameter("NEW_PW");
                Long zuId = ZDBZIDUtil.getZUIDFromEmailId(emailID);
                APIFactoryProvider.getZRGeneralUtil().changePassword(req, zuId, oldPw, newPw, response);
            }
		else if ("REMOVEUSER".equals(action)) {
                Long zuId = Long.parseLong((String)request.getAttribute("ZUID"));
                if (zuId.longValue() != req.getZUID()) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                }
                String[] emailIdArr = request.getParameterValues("ZOHO_EMAILS");

                ZDBGeneralUtil.trimElementsAndThrow(emailIdArr, "ZOHO_EMAILS", true);

                boolean isDomainAdmin = validateForDomainAPIwithoutDB(req);

                String domainName = req.getParam("ZOHO_DOMAINNAME");

                if(isDomainAdmin) {

                    String domainId = domainName.equals(ZDBSecurityAPI.getDefaultDomainName(req)) ? null : ZDBDomainAPI.getZAIDFromDomainName(domainName);

                    ZDBManageUsersUtil.removeUsers(zuId, emailIdArr, req, domainId);

                } else {
                    APIFactoryProvider.getZRGeneralUtil().deleteUsersFromAPI(emailIdArr, req, zuId);
                }
                List deletedAccounts = new ArrayList();
                List notDeletedAccounts = new ArrayList();
                if("JSON".equalsIgnoreCase(req.getParameter("ZOHO_OUTPUT_FORMAT"))) {
                        response.getWriter().write(ZDBReportAPIResponse.getJSONResponseForRemoveUsers(deletedAccounts , notDeletedAccounts,false, req));
                    }else{
                        response.getWriter().write(ZDBReportAPIResponse.getXMLResponseForRemoveUsers(deletedAccounts , notDeletedAccounts,false, req));
                    }
            }
        else if ("ACTIVATEUSER".equals(action)) {
                Long zuId = Long.parseLong((String)request.getAttribute("ZUID"));
                if (zuId.longValue() != req.getZUID()) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                }

                String[] emailIdArr = request.getParameterValues("ZOHO_EMAILS");

                ZDBGeneralUtil.trimElementsAndThrow(emailIdArr, "ZOHO_EMAILS", true);

                int activatedUsersCount = 0;

                boolean isDomain = validateForDomainAPIwithoutDB(req);
                String domainName = req.getParam("ZOHO_DOMAINNAME");
                if(isDomain) {
                    String domainId = domainName.equals(ZDBSecurityAPI.getDefaultDomainName(req)) ? null : ZDBDomainAPI.getZAIDFromDomainName(domainName);
                    activatedUsersCount = ZDBManageUsersUtil.activateUsers(zuId, emailIdArr, req, domainId);
                } else {
                    activatedUsersCount = APIFactoryProvider.getZRGeneralUtil().activateUsersFromAPI(emailIdArr, req, zuId);
                }
                String respMsg = activatedUsersCount > 0 ? "User(s) activated successfully" : "User(s) are not activated. Please check whether the user is added or already activated";
                if("JSON".equalsIgnoreCase(req.getParameter("ZOHO_OUTPUT_FORMAT"))) {
                        response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, respMsg));
                   }else{
                        response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, respMsg));
                    }

        }
        else if ("DEACTIVATEUSER".equals(action)) {
                Long zuId = Long.parseLong((String)request.getAttribute("ZUID"));
                if (zuId.longValue() != req.getZUID()) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                }
                String[] emailIdArr = request.getParameterValues("ZOHO_EMAILS");
                ZDBGeneralUtil.trimElementsAndThrow(emailIdArr, "ZOHO_EMAILS", true);

                int deActivatedUsersCount = 0;

                boolean isDomainAdmin = validateForDomainAPIwithoutDB(req);
                String domainName = req.getParam("ZOHO_DOMAINNAME");

                if(isDomainAdmin) {

                    String domainId = domainName.equals(ZDBSecurityAPI.getDefaultDomainName(req)) ? null : ZDBDomainAPI.getZAIDFromDomainName(domainName);

                    deActivatedUsersCount = ZDBManageUsersUtil.deActivateUsers(zuId, emailIdArr, req, domainId);

                } else {
                    deActivatedUsersCount = APIFactoryProvider.getZRGeneralUtil().deActivateUsersFromAPI(emailIdArr, req, zuId);
                }

                String respMsg = deActivatedUsersCount > 0 ? i18n.g("zrpt.restapi.deactivated.user.success.message") : i18n.g("zrpt.restapi.not.deactivated.failure.message");
                if("JSON".equalsIgnoreCase(req.getParameter("ZOHO_OUTPUT_FORMAT"))) {
                        response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, respMsg));
                   }else{
                        response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, respMsg));
                    }

        }
        else if ("COPYREPORTS".equalsIgnoreCase(action)) {
            try{
                req.setAttribute("dateTypeChangeAllowed", true);
                Map<Long, Long> copiedViewId = ZDBCopyReportAPI.copyReport(req);
                Boolean isSysTable = req.getOptionalBooleanParam("ISSYSTEMTABLE");
                if(isSysTable != null && isSysTable)
                {
                    for (Long srcViewId : copiedViewId.keySet()) {
                        Long destViewId = copiedViewId.get(srcViewId);
                        if(destViewId != null) {
                            ViewConfig vc = ZDBCacheAPI.getConfig(destViewId, req);
                            int viewType = vc.getViewType();
                            // view type 0 is a table
                            if(viewType == 0) {
                                AdminAction.addViewProps("zdb.system.table", "true", destViewId, req);
                            }
                        }
                    }
                }
                if(!isIntegMode) {
                    Long zuId = Long.parseLong((String)req.getAttribute("ZUID"));
                    String destDBName = req.getRequiredParam("ZOHO_DATABASE_NAME");
	            long currentUserZuId = ZDBSecurityAPI.getZUID();
                    long dbId = ZDBMetaDataUtil.getDBIDFromZuId(destDBName, currentUserZuId, true);
                }
                boolean isCopyDependentView =  req.getOptionalBooleanParam("ZOHO_COPY_WITHDEPENDENTVIEW")!=null && req.getOptionalBooleanParam("ZOHO_COPY_WITHDEPENDENTVIEW");
                ZDBReportAPIResponse.getCopyReportResponse(req, response.getWriter(), action, copiedViewId, isCopyDependentView);
            }
            catch(Exception e){
                if(e instanceof ZDBException && "COPYREPORT_NAME_DUPLICATION_ERROR".equals(((ZDBException) e).errorName)) {
                    if(!isIntegMode){
                        throw new ZDBException(ZDBCopyReportErrorCode.COPYREPORT_NAME_DUPLICATION_ERROR, new Object[]{(String)req.getAttribute("DBNAME"), req.getAttribute("ZUID").toString(), req.getRequiredParam("ZOHO_DATABASE_NAME")}, null);
                    }
                }
                throw e;
            }
        }
        else if("CREATERDB".equals(action) && ZDBUtil.IS_ONPREMISE_BUILD){
            DataObject dao = new WritableDataObject();
            req.setAttribute("ISAPI", true);
            String jsonStr = req.getRequiredParam("SOURCE_DB_DETAILS");
            String description = req.getOptionalParameter("ZOHO_DESCRIPTION", 250);
            JSONObject jsonObj = new JSONObject(jsonStr);
            String userDBName = jsonObj.getString("RDBNAME");
            String table_array = jsonObj.getString("TABLEARRAY");
            String hostName = jsonObj.getString("HOST");
            String port = jsonObj.getString("PORT");
            String userName = jsonObj.getString("USERNAME");
            String passWord = jsonObj.getString("PASSWORD");
            String serviceName = jsonObj.getString("SERVICENAME").toLowerCase();
            String dbType = jsonObj.getString("DBTYPE").toLowerCase();
            Long zuId = Long.parseLong(req.getAttribute("ZUID").toString());
            Boolean useSSL  = jsonObj.optBoolean("USESSL", false);
            Integer serviceNameVal =  RemoteDBConstants.SERVICENAMETXT_VAL_MAP.containsKey(serviceName) ? RemoteDBConstants.SERVICENAMETXT_VAL_MAP.get(serviceName) : Integer.valueOf(-1);
            Integer dbTypeVal =  RemoteDBConstants.DBTYPETXT_VAL_MAP.containsKey(dbType) ? RemoteDBConstants.DBTYPETXT_VAL_MAP.get(dbType) : Integer.valueOf(-1);
            long createTime = System.currentTimeMillis();
            String dbName = userDBName;
            boolean isPublic = false;
            if(serviceNameVal == -1) {
                throw new ZDBException(RemoteDBErrorCodes.RDB_SERVICE_NAME_NOTVALID, null, null, req);
            }
            if(dbTypeVal == -1) {
                throw new ZDBException(RemoteDBErrorCodes.RDB_DB_NAME_NOTVALID, null, null, req);
            }
            String createdByService = "zdbintegremotedb";
            Object[] conDet = RemoteDBAPI.getConnectionDetails(jsonObj);
            RemoteDBAPI mdf = RemoteDBAPI.getRemoteMetaDataFetcherObject(conDet);
            mdf.checkConnection();
            if(!ZDBMetaDataAPI.INTEGSERVICELIST.contains(createdByService))
            {
                ZDBPaymentAPI.isNewDBAllowed(zuId, true, req);
            }
        	dbName = ZDBMetaDataUtil.validateDBName(dbName, zuId, true);
        	Object dbId = ZDBMetaDataUtil.addDatabaseDetails(dao, dbName, description, isPublic, createdByService, zuId);
			ImportDataController.createDefaultFolder(req, dbId, dao);
			ZDBMetaDataUtil.addDBPropDynamicColumn(dao, dao.getFirstValue("ZDBDatabase", "ID"));
			ZDBMetaDataUtil.addConnectionDetails(dao, userDBName, hostName, port, userName, passWord,"","",serviceNameVal, dbTypeVal, zuId, dbId, createTime, useSSL);
			ZDBPersistenceUtil.add(dao);
		Long dbIdasLong = (Long) dao.getFirstValue("ZDBDatabase", "ID");
                AdminAction.addDBProps("zdb.system.table", "true",dbIdasLong, req);                
			if(!ZDBMetaDataAPI.INTEGSERVICELIST.contains(createdByService))
			{
        	ZRResource.updateUserDBCount(1, zuId);
			ZRResource.updateDBResource(new Object[][]{}, dbIdasLong);
			}
			JSONArray tables = RDBAction.createRemoteTables(dbIdasLong, table_array, conDet, req);
			ZDBReportAPIResponse.getResponseForCreateRDB(response.getWriter(), req, action,tables,dbName,dbIdasLong);
        }else if("ADDFORMULACOLUMN".equals(action) && ZDBUtil.IS_ONPREMISE_BUILD){
            Long zuId = Long.parseLong((String) req.getAttribute("ZUID"));
            String dbName = req.getRequiredParam("ZOHO_DATABASE_NAME");
            Long dbId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, zuId, true);
            String tableName = req.getRequiredParam("ZOHO_TABLE_NAME");
            Long objId = (Long) ZDBCopyReportUtil.getViewId(tableName, dbId, null);
            ZDBSecurityAPI.validateModifyPermission(objId, req, " " + I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.add_derive_field"));
            String colName = req.getRequiredParam("FORMULANAME", 100);
            String expr = req.getRequiredParam("FORMULA");
            Long colId = req.getLongParam("COLID", -1L);
            Boolean assocChild = req.getBooleanParam("ASSOCCHILD",false);
            MetaDataAction.addDerivedFieldInNewTxn(objId, colName, expr, colId, req, null, assocChild);
            ZDBReportAPIResponse.getResponseForAddFormulaColumn(response.getWriter(), req, action);
        }
         else if ("SAVEAS".equals(action)) {
            Long viewIdToCopy, srcDBId;
            String srcViewName,dbName;
            if(isIntegMode) {
                Long currentUserId = req.getZUID();
                viewIdToCopy = req.getRequiredLongParam("OBJID");
                ViewConfig vc = ZDBCacheAPI.getConfig(viewIdToCopy, req);
                srcDBId = vc.getDBID();
                srcViewName = vc.getDisplayName();
                dbName = ZDBCacheAPI.getDBConfig(srcDBId, req).getDBName();
            }
            else {
                Long zuId = Long.parseLong((String) req.getAttribute("ZUID"));
                dbName = (String)req.getAttribute("DBNAME");
                srcDBId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, zuId, true);
                srcViewName = req.getRequiredParam("ZOHO_VIEWTOCOPY");
                viewIdToCopy = (Long) ZDBCopyReportUtil.getViewId(srcViewName, srcDBId, req);
            }

            String newViewName = req.getRequiredParam("ZOHO_NEW_VIEWNAME");
            if(viewIdToCopy == null) {
                throw new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT, new Object[]{srcViewName, dbName}, null);
            }
            Long folderId = null;
            if(req.getParam("ZOHO_FOLDERNAME") != null) {
                folderId = getFolderIdFromFolderName(srcDBId, req.getParam("ZOHO_FOLDERNAME"));
                if(folderId == null) {
                    throw new ZDBException(ZDBMetaDataErrorCodes.FOLDER_NOT_PRESENT, new Object[]{req.getParam("ZOHO_FOLDERNAME")}, null );
                }
                request.setAttribute("FOLDERID", folderId);
            }
            ViewConfig viewconfig = ZDBCacheAPI.getConfig(viewIdToCopy, req);
                    int viewType  = viewconfig.getViewType();
                    // view type 0 is a table
                    if (viewType == 0) {
                if (!ZDBSecurityAPI.isObjectOwner(viewIdToCopy, req)) {
                    throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[]{ZDBSecurityAPI.getFullName(), I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), ""}, null);
                }

                String desc = req.getParam("ZOHO_DESCRIPTION");
                boolean copyData = req.getBooleanParam("ZOHO_COPYDATA", true);
                boolean copyLookup = req.getBooleanParam("ZOHO_COPYLOOKUP", true);
                boolean hugeDataCopy = req.getBooleanParam("ZOHO_HUGEDATACOPY", false);
                Long desOBJID= ZDBCopyReportAPI.copyTable(viewIdToCopy, newViewName, desc, hugeDataCopy, srcDBId, copyLookup, copyData, folderId, req, response);
                response.reset();
                ZDBReportAPIResponse.duplicateTableResponse(req, response.getWriter(), viewIdToCopy, desOBJID,isIntegMode);
            }
            else {
                List<Long> parentViewIds = viewconfig.getParentViewIds();
                if(!parentViewIds.isEmpty()){
                    for(Long parentViewId : parentViewIds){
                        ZDBSecurityAPI.validateSaveViewPermission(null, parentViewId, req, " "+ I18NAPI.getValForRequest(req, "zrpt.za.throw_exception.save_analysis_view"));
                    }
                }
                ZDBSecurityAPI.validateIfOperationAllowed(viewIdToCopy, req, "CANREAD", " "+I18NAPI.getValForRequest(req, "zrpt.za.throw_exception.save_analysis_view"));
                Map<Long, Long> copiedViewId = ZDBCopyReportAPI.copyReport(req, srcDBId, srcDBId, new Long[]{viewIdToCopy});
                ZDBReportAPIResponse.getCopyReportResponse(req, response.getWriter(), action, copiedViewId, false);
            }
        }
        else if ("COPYFORMULA".equalsIgnoreCase(action)){
                Map<String,Long > hm = ZDBCopyReportAPI.copyFormula(req);
                ZDBReportAPIResponse.getCopyFormulaResponse(req, response.getWriter(), action, hm);
        }
	else if(isIntegMode && ("ADDCOLUMN".equals(action) || "RENAMECOLUMN".equals(action) || "DELETECOLUMN".equals(action))) {
	        Long objId = null;
                if(isIntegMode) {
                    objId = req.getRequiredLongParam("OBJID");
                }else {
                    objId = (Long)req.getAttribute("OBJID");
                }	
	        ZDBActionRule zRule = (ZDBActionRule) request.getAttribute("__ZDB_ACTIONRULE__");
		String operationModel = zRule == null ? null : zRule.dbOperationType;
		String opType = ((objId != null) && (operationModel != null)) ? "DDL" : null;
		String startDateTime = DBLocking.getCurrentDateTimeAsString();
		if(((opType != null) && (DBLocking.getDDLDMLLockenable() || DBLocking.getDDLDMLLockStatsEnable()))){
			DBLocking.ddldmlLock(opType, true, objId, action, req, startDateTime);					
		}
		try{

        handleColumnAPIActions(action, req, response, isIntegMode);

		}finally{
			if(((opType != null) && (DBLocking.getDDLDMLLockenable() || DBLocking.getDDLDMLLockStatsEnable()))){
				DBLocking.ddldmlLock(opType, false, objId, action, req, startDateTime);					
			}			
			
		}
        }
        	else if(isIntegMode && ("GETSHAREINFO".equals(action))){
	        Long dbId = req.getRequiredLongParam("DBID");
                HashMap permInfo = ZRAPIShareUtil.getShareInfo(req,dbId);
                HashMap userPermInfoMap = (HashMap)permInfo.get("userPermInfo");
                HashMap groupPermInfoMap = (HashMap)permInfo.get("groupPermInfoMap");
                HashMap userPermInfoMapForDomain = (HashMap)permInfo.get("userPermInfoForDomain");
                List<String> zaIds=null;
                boolean isClientPortalAdmin = ZDBDomainAPI.isClientPortalAdminForDB(dbId,req);
                if(isClientPortalAdmin){
                    zaIds = ZDBDomainAPI.getZAIDsForZuid(req.getZUID());
                }
                if("JSON".equalsIgnoreCase(request.getParameter("ZOHO_OUTPUT_FORMAT"))) {                    
                    response.getWriter().write(ZDBReportAPIResponse.getJSONResponseForShareInfo(dbId,userPermInfoMap,userPermInfoMapForDomain,groupPermInfoMap,req,isClientPortalAdmin,zaIds));
		}            
                else {                    
                    response.getWriter().write(ZDBReportAPIResponse.getXMLResponseForShareInfo(dbId,userPermInfoMap,userPermInfoMapForDomain,groupPermInfoMap,req,isClientPortalAdmin,zaIds));
                }
        }
	else if(action.equals("ZPPRESETUPQA")){
            String portalId = req.getRequiredParam("PORTALID");
            String projs = req.getRequiredParam("PROJECTSTODELEXCEPT");
            int domain = req.getRequiredIntParam("ZOHO_PROJECTS_DOMAIN");
            ZProjectsQaUtil zpqa = new ZProjectsQaUtil(portalId, domain, req);
            String[] projects = projs.split(",");
      	    List<String> projectsToDelExcept = new ArrayList<String>();
            for(String proj: projects){
                projectsToDelExcept.add(proj);
            }            
            zpqa.doProjectsIntegPreSetup(req, projectsToDelExcept, domain);
            response.getWriter().write("Success");
        }
        else if("INITIALRECRUITNOTIFY".equals(action)) {
            String status = req.getRequiredParam("status");
            Long dbId = req.getRequiredLongParam("DBID");
            Long modInfoId = req.getRequiredLongParam("MODINFOID");
            if(status.equals("failure")) {
                LOGGER.log(Level.INFO,"Initial import notify failed for DB :: " + dbId + " Module ::" + modInfoId);
                ConnectorUtil.updConnModStatus(modInfoId, 400L);
            }
            else {
                  ConnectorUtil.updConnModStatus(modInfoId, 200L);
            }
            
        }
        else if("RECRUITSYNCNOTIFY".equals(action)) {
            String status = req.getRequiredParam("status");
            Long dbId = req.getRequiredLongParam("DBID");
            Long modInfoId = req.getRequiredLongParam("MODINFOID");
            if(!status.equals("success")) { 
                LOGGER.log(Level.INFO,"Initial sync notify failed for DB :: " + dbId + " Module ::" + modInfoId);
                ConnectorUtil.updConnModStatus(modInfoId, 400L);
            }
            else {
                ConnectorUtil.updConnModStatus(modInfoId, 730L);
            }
        }
        else if("INITIALZCAMPAIGNSNOTIFY".equals(action)) {
            long connModInfoId = req.getRequiredLongParam("MODINFOID");
            String message  = req.getRequiredParam("message");
            LOGGER.log(Level.INFO,"ZCampaigns Integration Logs :: CONNMODINFOID :: " + connModInfoId + " Message :: " + message);
            if(message.equals("Request_Processed_Successfully")) {
                long id = req.getRequiredLongParam("id");
                ZCampaignsUtil.updZCampaignsModDFSId(connModInfoId, id);
                ConnectorUtil.updConnModStatus(connModInfoId, 200L);
            }
            else if(message.equals("Request_Processing_failed")) {
                ConnectorUtil.updConnModStatus(connModInfoId, 150L);
            }
            else {
                ConnectorUtil.updConnModStatus(connModInfoId, 175L);
            }
        }
	else if("CREATECONNECTORDB".equals(action)) {
            try{
                LinkedHashMap<String,Object> hm = new LinkedHashMap<String,Object>();
                String serviceName = req.getRequiredParam("SERVICE");
                req.setAttribute("isApiMode",true);
                if(!ConnectorUtil.SERVICENAME_VS_CONNSERVICE_MAP.containsKey(serviceName)) {
                    throw new ZDBException(ConnectorErrorCodes.CONN_SERVICE_NAME_NOTVALID, null, null, req);
                }
                Long dbid = req.getOptionalLongParam("DBID");
                if(dbid != null) {
                    ZDBSecurityAPI.validateIfDBOwnerAndNotDBAdmin(dbid, req, "");
                }
                String service = ConnectorUtil.SERVICENAME_VS_CONNSERVICE_MAP.get(serviceName);
                ConnectorService connService = ConnectorService.getByService(service);
                String group = connService.getGroup();
                Connector conn = null;
                if(group.equals(ConnectorService.RECRUIT.getGroup())){
                    ConnectorAddOn connAddOn = new ConnectorAddOn(req,service);
                    connAddOn.addService();
                    conn = new RecruitConnector();
                    ((RecruitConnector)conn).setupProcess(req,dbid);
                }
                else if(group.equals(ConnectorService.ZBOOKS.getGroup())) {
                    conn = new ZRZBooksConnector();
                    ((ZRZBooksConnector)conn).setupProcess(req,dbid,false, ConnectorService.ZBOOKS.getService());
                }
		else if(group.equals(ConnectorService.ZP.getGroup())){
					ConnectorAddOn connAddOn = new ConnectorAddOn(req,service);
                    connAddOn.addService();
					conn = new ZRZProjectsConnector();
					String portalName = req.getParam("ORG_NAME");
					String portalId = req.getParameter("ORGID");
					ConnectorUtil.checkIfUserCanSetup(req, service, "Portal", portalName, portalId);
					((ZRZProjectsConnector)conn).setupProcess(req, dbid, portalId, service);
				}
				else if(group.equals(ConnectorService.CRM.getGroup())){
                    conn = new CRMConnector();
                    ((CRMConnector)conn).setupProcess(req,true);
                }
				else if(group.equals(ConnectorService.ZOHOCRM.getGroup())){
                    conn = new ZRZohoCRMConnector();
                    ((ZRZohoCRMConnector)conn).setupProcess(req,dbid,true, service);
                }
		else if(group.equals(ConnectorService.ZOHODESK.getGroup())){
                    conn = new ZRZDeskConnector();
			boolean needCRMLookup = req.getBooleanParam("NEEDCRMLOOKUP",false);
			Long dbId = req.getOptionalLongParam("DBID");
			ConnectorAddOn addOn =  new ZRConnectorService(req, req.getZUID(), service);
			addOn.addServiceForPaidPlans();
                    ((ZRZDeskConnector)conn).setupProcess(req,dbId,needCRMLookup);
                }
                else if(group.equals(ConnectorService.ZOHOPEOPLE.getGroup())){
					try {
						conn = new ZRZPeopleConnector();
						String orgID = req.getParam("ORGID");
						ZRConnectorService zrs =  new ZRConnectorService(req, req.getZUID(), service);
						zrs.addServiceForPaidPlans();
						String peopleServiceName = ZRZPeopleUtil.getZPeopleServiceName();
						String oauthRefreshToken = ZRZPeopleUtil.getOAuthRefreshTokenForUser(req, conn.info.getConsumerKey(service), peopleServiceName, ConnectorUtil.getFullOAuthAPIScopes(ZRZPeopleConstants.ZPEOPLE_API_SCOPES, peopleServiceName), req.getZUID(), null);
						req.setAttribute("REFRESHTOKEN", oauthRefreshToken);
						String userOAuthToken = ZRZPeopleUtil.getOneHourValidOAuthToken(req, req.getZUID(), peopleServiceName, conn.info.getConsumerKey(service), oauthRefreshToken);
						String[] orgDets = ZRZPeopleUtil.getOrgDets(req, orgID, userOAuthToken);
						ConnectorCommonInfo ci = ZRConnectorFactory.getConnectorCommonInfo(group);
						ci.checkIfUserCanSetup(req, service, dbid, orgDets[1], orgID);
						((ZRZPeopleConnector)conn).setupProcess(req, dbid, orgDets, oauthRefreshToken, userOAuthToken);											    
					}
					catch(Exception e) {
						LOGGER.log(Level.SEVERE, "CreateConnectorDBIssue Error -> ", e);
						ConnectorUtil.revokeInternalRefTokenAndSkipOnError(req);
						throw e;
					}
                }
                hm.put("DBID", conn.dbInfo.getDBID());
                hm.put("CONNDBINFOID", conn.dbInfo.getConnectorDBInfoId());
                response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, hm));
            }
            catch (Exception ex) {
                ZDBPaymentCache.clearPaymentCache(req.getZUID());
                throw ex;
            }
        }
        else if("UPDATECONNECTORCONFIG".equals(action)) {
            String serviceName = req.getRequiredParam("SERVICE");
            if(!ConnectorUtil.SERVICENAME_VS_CONNSERVICE_MAP.containsKey(serviceName)) {
                throw new ZDBException(ConnectorErrorCodes.CONN_SERVICE_NAME_NOTVALID, null, null, req);
            }
            String service = ConnectorUtil.SERVICENAME_VS_CONNSERVICE_MAP.get(serviceName);
            long connDBInfoId      = req.getRequiredLongParam("CONNDBINFOID");
            long dbId = req.getRequiredLongParam("DBID");
            ConnectorUtil.throwIfConnNotAssoToDB(connDBInfoId, dbId);
            ConnectorService connService = ConnectorService.getByService(service);
            String group = connService.getGroup();
            Connector conn = ZRConnectorFactory.getConnector(group,connDBInfoId,req);
            conn.checkEditSettings();
            conn.preCheckFieldsCount(req, conn.dbInfo.getConnServiceName());
            conn.updateEditSettings(req);
            response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, "Configuration updated successfully"));
        }
        else if("DELETECONNECTOR".equals(action)) {
            String serviceName = req.getRequiredParam("SERVICE");
            if(!ConnectorUtil.SERVICENAME_VS_CONNSERVICE_MAP.containsKey(serviceName)) {
                throw new ZDBException(ConnectorErrorCodes.CONN_SERVICE_NAME_NOTVALID, null, null, req);
            }
            String connService = ConnectorUtil.SERVICENAME_VS_CONNSERVICE_MAP.get(serviceName);
            long connDBInfoId      = req.getRequiredLongParam("CONNDBINFOID");
            long dbId = req.getRequiredLongParam("DBID");
            ConnectorUtil.throwIfConnNotAssoToDB(connDBInfoId, dbId);
            Connector conn = ZRConnectorFactory.getConnector(ConnectorService.getByService(connService).getGroup(),connDBInfoId,req);
            conn.deleteConnector(1, req);
            response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, "Connector deleted successfully"));
        }
        else if("CONNECTORSYNCNOW".equals(action)) {
            ConnectorUtil.checkNThrowIfROModeEnabled();
            String serviceName = req.getRequiredParam("SERVICE");
            if(!ConnectorUtil.SERVICENAME_VS_CONNSERVICE_MAP.containsKey(serviceName)) {
                throw new ZDBException(ConnectorErrorCodes.CONN_SERVICE_NAME_NOTVALID, null, null, req);
            }
            long connDBInfoId      = req.getRequiredLongParam("CONNDBINFOID");
	        String connService = ConnectorUtil.SERVICENAME_VS_CONNSERVICE_MAP.get(serviceName);
            Connector conn = ZRConnectorFactory.getConnector(ConnectorService.getByService(connService).getGroup(),connDBInfoId,req);
            conn.syncNow(req);
            response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, "Sync now process scheduled successfully. Data will be synchronized soon."));
        }
        else if("CONNECTORRETRYNOW".equals(action)) {
            ConnectorUtil.checkNThrowIfROModeEnabled();
            String serviceName = req.getRequiredParam("SERVICE");
            if(!ConnectorUtil.SERVICENAME_VS_CONNSERVICE_MAP.containsKey(serviceName)) {
                throw new ZDBException(ConnectorErrorCodes.CONN_SERVICE_NAME_NOTVALID, null, null, req);
            }
            long dbId = req.getRequiredLongParam("DBID");
            long connDBInfoId      = req.getRequiredLongParam("CONNDBINFOID");
            String connService = ConnectorUtil.SERVICENAME_VS_CONNSERVICE_MAP.get(serviceName);
            ConnectorUtil.throwIfConnNotAssoToDB(connDBInfoId, dbId);
            Connector conn = ZRConnectorFactory.getConnector(ConnectorService.getByService(connService).getGroup(),connDBInfoId,req);
            conn.reInitialSetup(req);
            response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, "Re-Init process started successfully"));
        }
		else if(action.equals("MARKWSASFAVOURITE")){
						
			Long dbId = req.getRequiredLongParam("DBID");
			boolean isFavourite = true;
			String responseType = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
			ZDBReportClientAPIUtil.addRemoveDBAsFavourite(isFavourite, dbId, req);
			String markFavouriteResponse =  ZDBReportAPIResponse.getRespForFavouriteDB(req, isFavourite, dbId, responseType);				
			response.getWriter().write(markFavouriteResponse);
		}
		else if(action.equals("UNMARKWSASFAVOURITE")){
						
			Long dbId = req.getRequiredLongParam("DBID");
			boolean isFavourite = false;
			String responseType = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
			ZDBReportClientAPIUtil.addRemoveDBAsFavourite(isFavourite, dbId, req);
			String markFavouriteResponse =  ZDBReportAPIResponse.getRespForFavouriteDB(req, isFavourite, dbId, responseType);
			response.getWriter().write(markFavouriteResponse);
		}
		else if(action.equals("MARKVIEWASFAVOURITE")){
			
			Long dbId = req.getRequiredLongParam("DBID");
			Long objId = req.getRequiredLongParam("OBJID");
			boolean isFavourite = true;
			String responseType = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
			ZDBReportClientAPIUtil.addRemoveViewAsFavourite(isFavourite, dbId, objId, req);
			String markFavouriteResponse =  ZDBReportAPIResponse.getRespForFavouriteView(req, isFavourite, objId, responseType);				
			response.getWriter().write(markFavouriteResponse);
		}
		else if(action.equals("UNMARKVIEWASFAVOURITE")){
			
			Long dbId = req.getRequiredLongParam("DBID");
			Long objId = req.getRequiredLongParam("OBJID");
			boolean isFavourite = false;
			String responseType = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
			ZDBReportClientAPIUtil.addRemoveViewAsFavourite(isFavourite, dbId, objId, req);
			String markFavouriteResponse =  ZDBReportAPIResponse.getRespForFavouriteView(req, isFavourite, objId, responseType);
			response.getWriter().write(markFavouriteResponse);
		}
		else if(action.equals("GETWSFAVOURITES")){
			
			String responseType = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
			ArrayList DBFavouritesObj = ZDBReportClientAPIUtil.getDBFavouriteList();
			String DBFavouritesResponse =  ZDBReportAPIResponse.getRespForDBFavourites(req, DBFavouritesObj, responseType);
			response.getWriter().write(DBFavouritesResponse);
		}
		else if(action.equals("SENDSERVICENOTIFICATION")){
			
			ZDBReportClientAPIUtil.sendServiceNotification(req);
			StringWriter outputResponse = new StringWriter();
			ZDBReportAPIResponse.getPrefixRespForJSON(outputResponse, req);
    			outputResponse.write("\t\t\"result\":\"ANNOUNCEMENT POSTED SUCCESSFULLY\"");
       			ZDBReportAPIResponse.getSuffixRespForJSON(outputResponse, req);
			response.getWriter().write(outputResponse.toString());
		}
		else if("UPDATECLOUDDBCONNECTION".equals(action)) {
                Long zuId = Long.parseLong((String)request.getAttribute("ZUID"));
                String dbName = (String)req.getAttribute("DBNAME");
                Long dbId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, zuId, true);
		String viewName = (String) req.getAttribute("TABLENAME");
		Object[] data =  getTableDetails(req, true, false, zuId, dbName, viewName);
			Long objId = (Long) data[0];
			String connDetails = req.getParameter("ZOHO_CONNECTION_INFO");
			JSONObject config = ZDBReportAPIUtil.updateCloudDBConnection(req, response, dbId, objId, connDetails);
				String outputFormat = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
				if(outputFormat.equalsIgnoreCase("XML")) {
					ZDBReportAPIResponse.getXMLResponseForUpdateCloudDBConnection(response.getWriter(), req, config);
				} else if(outputFormat.equalsIgnoreCase("JSON")) {
					ZDBReportAPIResponse.getJSONResponseForUpdateCloudDBConnection(response.getWriter(), req, config);
				}
        }
        else if("GETVIEWURL".equalsIgnoreCase(action)) {
                Object details[] = getTableDetails(req, true, false);
                long objId = (Long) details[0];
		long dbId = (Long)details[2];
                ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, I18NAPI.getValForRequest(req, "zrpt.java.api.to_get_view_url"));
                Long zuId = Long.parseLong((String)request.getAttribute("ZUID"));
                if(!ZDBPermissionsHandler.thisActionNotRestrictedForDBOwner(zuId, dbId, req, "PERM_PUBLISH")) {
	          ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.java.api.to_get_view_url"), I18NAPI.getValForRequest(req, "zrpt.security.dbowner.dbOwner_has_permission"));
                }
                EmbedCodeController.getEmbedURL(objId, dbId, req, response, "viewurl");

        } else {
            handleFormRequest(req, response);
	    	}                
    }
    catch(Exception e) {
       throw new ServletException(e);
    }
}

	/**
	 * Refuses API calls from listed users only when the request uses an old TLS version and does
	 * not come through a custom domain. It also sends a throttled notification mail.
	 */
	private static void validateOldTLSUser(final ZDBRequestHttpImpl req) throws Exception {
		final Long zuId = req.getZUID();
		final boolean isOldTLSRequest = ZDBGlobalSettings.checkTLSVersion(req.request);
		final String blockedUsers = ZDBGlobalSettings.get("old.tls.blocked.api.users", "");
		final boolean isCustomDomain = req.getDomainMap().isCustomDomain();
		// Each blocked ID in the setting must be wrapped in '#' on both sides, so that a user 12
		// never matches an entry 123; an empty setting blocks nobody.
		final boolean isBlockedUser = blockedUsers.contains("#" + zuId + "#");
		
		if (isOldTLSRequest && !isCustomDomain && isBlockedUser) {
			final long lastMailSentTime = Long.parseLong(ZDBUserProps.getUserProp("OLD_TLS_API_NOTIFY_MAIL_COUNT_UPDATED_TIME", req, "0"));
			final long currentTime = System.currentTimeMillis();
			// Whole days since the last notification mail, truncated, so 36 hours gives 1. A
			// stored time of 0 means no mail was ever sent.
			final long dateCountAfterLastMailSent = lastMailSentTime == 0L ? 0L : ((currentTime - lastMailSentTime)/(1000*60*60*24));
			// Mails at most once per configured number of days, default 1, but the request is
			// refused every time below.
			if (lastMailSentTime == 0L || dateCountAfterLastMailSent >= Long.parseLong(ZDBGlobalSettings.get("old.tls.api.users.mail.notify.period", "1"))) {
				// The mail and both counters run in one transaction callback, so the count and the
				// timestamp are updated together.
				ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
					@Override
					public boolean executeCode(Object callBackData) throws Exception{
						final String sub;
						final String msg;
						
						// Check it is Upload Tool API or strict old TLS API.
						if (req.getBooleanParam("ZOHO_UPLOADTOOL", false)) {
							sub = I18NAPI.getValForRequest(req, "zrpt.api.tls.blocked_mail_sub");
							msg = I18NAPI.getValForRequest(req, "zrpt.upload.tool.tls.blocked_mail_msg") + "\n" + I18NAPI.getValForRequest(req, "zrpt.api.tls.blocked_mail_suffix");	
						} else {
							sub = I18NAPI.getValForRequest(req, "zrpt.api.tls.blocked_mail_sub");
							msg = I18NAPI.getValForRequest(req, "zrpt.api.tls.blocked_mail_msg") + "\n\n" + I18NAPI.getValForRequest(req, "zrpt.api.tls.blocked_mail_lib_content") + I18NAPI.getValForRequest(req, "zrpt.api.tls.blocked_mail_suffix");
						}
						final String emailId = req.getEmailId();
						
						final ZDBDomainMap dm = ZDBDomainAPI.getDomainMap(req);
						String supportMailId = ZDBUtil.getFromEmailIdforSysGenMails(dm,req);
						ZDBMailUtil.send(sub, msg, emailId, supportMailId, supportMailId, true, false, dm.getEMailSuffix(req),"system_generated", dm.getDomainName(), null);
						
						final Long mailCount = Long.parseLong(ZDBUserProps.getUserProp("OLD_TLS_API_NOTIFY_MAIL_COUNT", req, "0")) + 1L;
						
						ZDBUserProps.updateUserProp("OLD_TLS_API_NOTIFY_MAIL_COUNT", mailCount + "",req);
						// Stores the time taken before the transaction began, so the next period
						// is counted from the check, not from when the mail went out.
						ZDBUserProps.updateUserProp("OLD_TLS_API_NOTIFY_MAIL_COUNT_UPDATED_TIME", String.valueOf(currentTime),req);
						LOGGER.log(Level.INFO, "User ZuId : {0}, Old TLS notification mail sent successfully.", new Object[]{Long.toString(zuId)});
						return true;
					}},null);
			}
			LOGGER.log(Level.INFO, "User ZuId : {0}, Old TLS requests blocked user.", new Object[]{Long.toString(zuId)});
			// Thrown whether or not a mail was sent in this call.
			throw new ZDBException(OLD_TLS_API_REQUEST,null,null);
		}
		
	}

	private void handleErrorReport(Long zuId, String emailId, String fullName,String message,ZDBRequest req) throws Exception{
		ZDBDomainMap dm = ZDBDomainAPI.getDomainMap(req);
		String msg = I18NAPI.get(req).f("zrpt.importutil.sch_task.hi", fullName)+ " \n\n" + I18NAPI.getValForRequest(req, "zrpt.uploadtool.error_report.prefix") + message +I18NAPI.get(req).f("zrpt.uploadtool.error_report.suffix",dm.getProductName(req));
		String sub=I18NAPI.getValForRequest(req, "zrpt.uploadtool.error_report.sub");	

		String supportMailId = ZDBUtil.getFromEmailIdforSysGenMails(dm,req);
		ZDBMailUtil.send(sub, msg, emailId, supportMailId, supportMailId, true, false, dm.getEMailSuffix(req),"system_generated", dm.getDomainName(), null);
	}

	private void deleteIntegDatabase(ZDBRequest req) throws Exception {
		Long dbId = req.getRequiredLongParam("DBID");
		ZDBSecurityAPI.validateIfDBOwnerAndNotDBAdmin(dbId, req, I18NAPI.getValForRequest(req, "zrpt.java.api.to_del_db"));
		ZDBCacheAPI.getDBConfig(dbId, req);
		ZDBMetaDataAPI.deleteDB(dbId, req, false);
	}

	private void deleteDatabase(ZDBRequest req) throws Exception {
		String dbName = req.getRequiredParam("ZOHO_DATABASE_NAME");
		Long zuId = Long.parseLong((String) req.getAttribute("ZUID"));
		Long dbId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, zuId, true);
		ZDBSecurityAPI.validateIfDBOwnerAndNotDBAdmin(dbId, req, I18NAPI.getValForRequest(req, "zrpt.java.api.to_del_db"));
		// The system table check runs unless the caller explicitly asks to skip it.
		ZDBMetaDataAPI.deleteDB(dbId, req, !req.getBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK", false));
	}

   /**
    * In integration mode the object ID comes from the OBJID parameter; otherwise it comes from the
    * request attribute.
    */
   private void deleteColumn(ZDBRequest req, boolean isInteg) throws Exception {
		Long objId = null;
		boolean delDepViews = req.getBooleanParam("ZOHO_DELETE_DEPEND_VIEW", false);
		boolean checkSystemDB = true;
		if(isInteg) {
			objId = req.getRequiredLongParam("OBJID");
		} else {
			objId = (Long) req.getAttribute("OBJID");
		}
		// A DDL lock on the object fails the request before any lookup or change is made.
		ZDBCommonExceptionAPI.checkAndThrowifDDLLockEnabledforDbObj(objId, req);
		Long dbId = ZDBMetaDataAPI.getDBIdForViewFromDB(objId);
		// The caller may skip the system table check only for SDP-service databases and only
		// outside integration mode. Otherwise the check always runs.
		if(isSDPService(req,dbId) && !isInteg) {
			checkSystemDB = !req.getBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK", false);
		}
		String colName = req.getRequiredParam("ZOHO_COLUMNNAME");
		deleteColumn(colName, objId, delDepViews, isInteg, checkSystemDB, req);
	}

	private static Long addNewColumn(ZDBRequestHttpImpl req, boolean isInteg) throws Exception {
		Long objId = null;
		if(isInteg) {
			objId = req.getRequiredLongParam("OBJID");
		} else {
			objId = (Long) req.getAttribute("OBJID");
		}
		ZDBCommonExceptionAPI.checkAndThrowifDDLLockEnabledforDbObj(objId, req);
		ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, I18NAPI.getValForRequest(req, "zrpt.java.api.to_add_column"));
		boolean skipSysTable = false;
		Long dbId = ZDBMetaDataAPI.getDBIdForViewFromDB(objId);
		if(isSDPService(req,dbId)) {
			skipSysTable = req.getBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK", false);
		}
		String columnName = req.getRequiredParam("ZOHO_COLUMNNAME");
		String datatype = req.getRequiredParam("ZOHO_DATATYPE");
		// When date-as-date is enabled, DATE in any letter case is stored as DATE_AS_DATE.
		datatype = ZDBGeneralUtil.isDateAsDateEnabled() && datatype.equalsIgnoreCase("DATE") ? "DATE_AS_DATE" : datatype;
		Long subType = ZDBUserDefinedTypeAPI.getSubTypeIdForName(datatype);
		Integer geoRole = req.getOptionalIntParam("ZOHO_GEOROLE");
		// For these integrations, column names over sixty characters are allowed only from APLUSCompactVersion 3300 on
		boolean isMoreThanSixtyCharAllowed = true;
		DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
		if(dbConfig.getCreatedByService().equals("zdbintegsdp") || dbConfig.getCreatedByService().equals("zdbintegscp") || dbConfig.getCreatedByService().equals("zdbintegsdpmsp")) {
			// A non-numeric APLUSCompactVersion throws NumberFormatException. An absent one
			// disallows names over sixty characters for these services.
			if(req.getParam("APLUSCompactVersion") != null && Integer.parseInt(req.getParam("APLUSCompactVersion")) >= 3300) {
				isMoreThanSixtyCharAllowed = true;
			} else {
				isMoreThanSixtyCharAllowed = false;
			}
		}
		
		Long newColId = ZDBMetaDataAPI.addNewColumn(objId, columnName, subType, geoRole, req, false, skipSysTable, false, isMoreThanSixtyCharAllowed, false);
		// Queues SRL regeneration for the database once the column exists.
		SRLDataGenerationThread.addDbIdToSRLGenQueue(dbId, null, SRLDataGenerationThread.MEDIUM_PRIORITY);
		return newColId;
	}

	public static void deleteColumn(String colName, Long objId, boolean delDepViews, boolean isInteg, boolean checkSystemDB, ZDBRequest req) throws Exception {
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		ArrayList <Object[]> viewCols = vc.viewCols;
		Long colId = null;
		for(int j=0 ; j< viewCols.size() ; j++)
		{
			Object[] colDetArr = viewCols.get(j);
			String colDispName = (String)colDetArr[2];
			if(colDispName.equals(colName))
			{
				colId =  (Long) colDetArr[0];
				break;
			}
		}
		// The name match above is exact and case-sensitive, and the first match wins. The internal
		// __ZDBID column is refused in any case and reported as absent rather than as protected.
		if(colId == null || (colName.equalsIgnoreCase("__ZDBID")))
		{
			throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NOT_PRESENT, new Object[]{colName}, null);
		}
		// Ownership is checked only after the column is found, so a missing column is reported
		// before a permission failure.
		ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, I18NAPI.getValForRequest(req, "zrpt.java.api.to_delete_column"));
		ArrayList <Long> colIds = new ArrayList <Long>();
		colIds.add(colId);
		// The deletion is expressed as a design-view change XML for this single column, logged,
		// reparsed and applied through the table modification path.
		String delXML = DesignViewController.getDelColXMLStr(colIds);
		RequestLogUtil.addToAddtnlLogParams(req, "Delete Column XML Change for objId =  "+objId+" :: "+delXML);
		InputSource source=new InputSource ( new StringReader(delXML));
		Document doc= ZDBGeneralUtil.parseXMLFromRequest (source, "Delete Column API", req);
		DesignViewController.modifyTable(req, null, System.currentTimeMillis(), objId, doc, delDepViews, isInteg, checkSystemDB);
	}

	/**
	 * Integration mode identifies the database and tables by ID parameters. Otherwise names come
	 * from request attributes and the database is resolved by name for the user. Ownership is
	 * checked for both the database and the child table.
	 */
	public static void addOrRemoveLookup(ZDBRequestHttpImpl req, String action, HttpServletResponse response, boolean isIntegMode) throws Exception{

		ArrayList dependencyList = new ArrayList();
		ArrayList dependentFormulaList = new ArrayList();
		Long dbId;
		String dbName;
		Long zuId;
		String childTable;
		if(isIntegMode) {
			dbId = req.getRequiredLongParam("DBID");
			dbName = ZDBCacheAPI.getDBConfig(dbId, req).getDBName();
			zuId = req.getZUID();
			long childTblObjId = req.getRequiredLongParam("ZOHO_TABLEID");
			childTable = ZDBCacheAPI.getConfig(childTblObjId, req).getDisplayName();
		} else {
			childTable = req.getAttribute("TABLENAME").toString();
			dbName = req.getAttribute("DBNAME").toString();
			zuId = Long.parseLong((String) req.getAttribute("ZUID"));
			dbId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, zuId, true);
		}
		ZDBSecurityAPI.validateIfDBOwner(dbId,req, action);
		String childColumnName = req.getParam("ZOHO_COLUMNNAME");
		Boolean deleteViewDependency = req.getBooleanParam("ZOHO_DELETE_DEPEND_VIEWS", false);
		// A null result means the table does not exist in this database. Element 0 holds its
		// object ID.
		Object[] childTableDetails = getTableDetails(req, false, false,zuId, dbName, childTable);
		if(childTableDetails == null){
			throw new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT, new Object[]{childTable, dbName}, null) ;
		}
		Long childTableObjID = (Long) childTableDetails[0];
		ZDBSecurityAPI.validateIfDBOwnerForObject(childTableObjID, req, I18NAPI.getValForRequest(req, action.equals("ADDLOOKUP") ? "zrpt.java.api_to_add_lookup" : "zrpt.java.api_to_remove_lookup"));
		Long childTableID = ZDBMetaDataUtil.getTableIdForObjectId(childTableObjID);
		Long childColID = ZDBMetaDataUtil.getColumnIdForColumnName(childTableID,  childColumnName);
		if(childColID ==  null){
			throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NOT_PRESENT, new Object[]{childColumnName}, null);
		}
		Boolean checkSystemDB = true;
		if(isSDPService(req,dbId)) {
			checkSystemDB = !req.getBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK", false);
		}
		// An action other than ADDLOOKUP or REMOVELOOKUP changes nothing, but an empty response is
		// still written.
		if(action.equals("ADDLOOKUP")){
			String referredTable;
			if(isIntegMode) {
				long refTblObjId = req.getRequiredLongParam("ZOHO_REFERRED_TABLEID");
				referredTable = ZDBCacheAPI.getConfig(refTblObjId, req).getDisplayName();
			} else {
				referredTable = req.getParam("ZOHO_REFERREDTABLE");
			}
			String referredColumn = req.getParam("ZOHO_REFERREDCOLUMN");
			Object[] referredTableDetails = getTableDetails(req, false, false,zuId, dbName, referredTable);
			if(referredTableDetails == null){
				throw new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT, new Object[]{referredTable, dbName}, null) ;
			}
			Long referredTableObjID = (Long) referredTableDetails[0];
			Long referredTableID = ZDBMetaDataUtil.getTableIdForObjectId(referredTableObjID);
			Long referredColID = ZDBMetaDataUtil.getColumnIdForColumnName(referredTableID,  referredColumn);
			if(referredColID ==  null){
				throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NOT_PRESENT, new Object[]{referredColumn}, null);
			}
			ZRLookupAPI.addNewLookup(dbId, childColID, referredColID, childTableID, referredTableID, checkSystemDB, true, req);
		}else if(action.equals("REMOVELOOKUP")){
			List<Long> relIds = ZRRelationUtil.getRelations(dbId, childTableID, childColID, req);
			// Removing from a column with no lookup is an error, not a silent success.
			if(relIds.isEmpty()){
				throw new ZDBException(ZDBMetaDataErrorCodes.NO_SUCH_LOOKUP_DEFINED);
			}
			// Every relation on the child column is tried. A failure because the lookup is used in
			// views does not stop the loop: its dependent formula and object names are collected
			// for the response, and that relation stays in place. Any other error is rethrown at
			// once, leaving earlier relations already deleted.
			for(Long relId : relIds){
				try{
					ZRLookupAPI.deleteLookup(dbId, relId, deleteViewDependency, checkSystemDB, false, true, req);
				}catch(ZDBException e){
					if(e.errCode.errorCode == ZDBMetaDataErrorCodes.LOOKUP_INVOLVED_IN_VIEWS.errorCode){
						JSONObject errorDepends = e.dynamicData;
						JSONArray aggFormulaDepends = errorDepends.getJSONArray("formulas");
						JSONArray objectDepends = errorDepends.getJSONArray("objects");
						for(int i = 0; i < aggFormulaDepends.length(); i++){
							JSONObject dependDetails =  aggFormulaDepends.getJSONObject(i);
							String displayName = dependDetails.getString("name");
							dependentFormulaList.add(displayName);
						}
						for(int i = 0; i < objectDepends.length(); i++){
							JSONObject dependDetails =  objectDepends.getJSONObject(i);
							String type = dependDetails.getString("type");
							String displayName = dependDetails.getString("name");
							// Each dependency is recorded as {name, type} for the response
							// writers.
							Object [] viewInfo = {displayName, type};
							dependencyList.add(viewInfo);
						}
					}else{
						throw e;
					}
				}
			}
		}
		// JSON only when ZOHO_OUTPUT_FORMAT equals JSON in any case. Anything else, including
		// absent, yields XML.
		if("JSON".equalsIgnoreCase(req.getParameter("ZOHO_OUTPUT_FORMAT"))) {
			ZDBReportAPIResponse.getAddOrRemoveLookupJSONResponse(req, response, dependencyList, dependentFormulaList);
		} else {
			ZDBReportAPIResponse.getAddOrRemoveLookupXMLResponse(req, response, dependencyList, dependentFormulaList);
		}
	}

	public static void addLookupColumn(ZDBRequestHttpImpl req,HttpServletResponse response)throws Exception{
		String childTable=req.getAttribute("TABLENAME").toString();
		String dbName= req.getAttribute("DBNAME").toString();
		Long zuId=Long.parseLong((String)req.getAttribute("ZUID"));
		Long dbId=ZDBMetaDataUtil.getDBIDFromZuId(dbName,zuId,true);
		
		//SecurityCheck
		ZDBSecurityAPI.validateIfDBOwner(dbId,req,"ADDLOOKUPCOLUMN");


		// The system-table check can be skipped only for databases created by an SDP service. For
		// every other database the parameter is ignored and the check always runs.
		boolean skipSysTable =false;
		if(ZDBReportAPIServlet.isSDPService(req,dbId))
		{
			skipSysTable = req.getBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK",false);
		}
		String columnName=req.getParam("ZOHO_COLUMNNAME");
		String referredTable=req.getParam("ZOHO_REFERREDTABLE");
		String referredColumn=req.getParam("ZOHO_REFERREDCOLUMN");

		// The child table is resolved before locking because its object id is the key for both the
		// lock check and the lock.
		Object[] childTableDetails = (Object[])getTableDetails(req,false,false,zuId,dbName,childTable);
		if(childTableDetails==null){
			throw new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT,new Object[]{childTable,dbName},null);
		}
		Long childTableObjID  = (Long)childTableDetails[0];
		
		ZDBCommonExceptionAPI.checkAndThrowifDDLLockEnabledforDbObj(childTableObjID,req);
		String startDateTime = DBLocking.getCurrentDateTimeAsString();
		try
		{
			DBLocking.ddldmlLockCheckAndLock("DDL",true,childTableObjID,req.getRequiredParam("ZOHO_ACTION"),req,startDateTime);

			//SecurityCheck
			ZDBSecurityAPI.validateIfDBOwnerForObject(childTableObjID,req,I18NAPI.getValForRequest(req,"ADDLOOKUPCOLUMN"));

			Object[] referredTableDetails = (Object[])getTableDetails(req,false,false,zuId,dbName,referredTable);
			if(referredTableDetails==null){
				throw new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT,new Object[]{referredTable,dbName},null);
			}
			Long referredTableObjID = (Long)referredTableDetails[0];
			Long referredTableID = ZDBMetaDataUtil.getTableIdForObjectId(referredTableObjID);
			Long referredColID = ZDBMetaDataUtil.getColumnIdForColumnName(referredTableID,referredColumn);
			if(referredColID==null){
				throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NOT_PRESENT,new Object[]{referredColumn},null);
			}

			// index 7 of the column details holds the column's sub type
			Long subType =((Long)((Object[])ZDBCacheAPI.getConfig(referredTableObjID,req).getColDetails().get(referredColID))[7]);
			// Sub type 14 is rejected as lookup-on-lookup, and sub types 9 and 22 are rejected as
			// date columns.
			if(subType.longValue()==14L){
				throw new ZDBException(ZDBMetaDataErrorCodes.LOOKUP_ON_LOOKUP,new Object[]{referredColumn},null);
			}
			if(subType.longValue() == 9L || subType.longValue() == 22L)
			{
				throw new ZDBException(ZDBMetaDataErrorCodes.LOOKUP_ON_DATE_COLUMN,null,null);
			}
			Long referredTablePKColID = (Long)ZDBMetaDataUtil.getPKColDetails(referredTableID)[0];

			// the column name goes into an XML attribute, so markup characters are escaped
			String escapedColumnName = columnName == null ? null : columnName.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
			String xmlData="<T FIELDID=\"AUTOID:1\" FIELDNAME=\""+escapedColumnName+"\" FKCONSTRAINT=\"2\" REFERREDCOLUMN=\"";

			// REFERREDCOLUMN is built as tableId.pkColId.colId.T_tableId.__ZDBID. For table 5, PK
			// column 2 and column 7, that gives "5.2.7.T_5.__ZDBID".
			xmlData+=referredTableID+"."+referredTablePKColID+"."+referredColID+".T_"+referredTableID+".__ZDBID\" ___oper=\"1\"/>";

			// The single T element is wrapped in a data root so the parser sees one well-formed
			// document.
			InputSource source=new InputSource(new StringReader("<data>"+xmlData+"</data>"));
			Document doc = ZDBGeneralUtil.parseXMLFromRequest(source,"ADDLOOKUPCOLUMN",req);
			// The last argument turns the system-table check on unless the SDP skip flag was set.
			DesignViewController.modifyTable(req,null,Long.valueOf(System.currentTimeMillis()),childTableObjID.longValue(),doc,false,false,!skipSysTable);
		}
		finally
		{
			// The release runs in finally so that a failure in validation, lookup checks or
			// modifyTable never leaves the DDL lock held. It passes the same action and
			// startDateTime as the lock call.
			DBLocking.ddldmlLockCheckAndLock("DDL",false,childTableObjID,req.getRequiredParam("ZOHO_ACTION"),req,startDateTime);
		}

	}

	public static Boolean isSDPService(ZDBRequest req,Long dbId)throws Exception
	{
		DBConfig dbconf=ZDBCacheAPI.getDBConfig(dbId,req);
		String createdByService=(String)dbconf.getDBDetails()[13];
		// This returns true only for these four creator services, compared case-insensitively.
		return (createdByService.equalsIgnoreCase("zdbintegsdp") || createdByService.equalsIgnoreCase("zdbintegsdpmsp") || createdByService.equalsIgnoreCase("zdbintegsdpondemand") || createdByService.equalsIgnoreCase("zdbintegscp"));
	}

	private void validateAPIVersion(ZDBRequest req)throws Exception{
		String version = req.getParam("ZOHO_API_VERSION");
		if(version==null){
			String ver = req.getParameter("version");
			// A legacy "version" parameter gets an incompatibility error rather than a
			// missing-parameter error.
			if(ver!=null){//old version
				throw new ZDBException(VERSION_INCOMPATIBLE,new Object[]{ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req)},null);
			}else{
				ZDBCommonExceptionAPI.throwParamNotFound("ZOHO_API_VERSION",req);
			}
		}
		// The version must match the api.version property exactly.
		if(!apiVersion.equals(version)){
			throw new ZDBException(VERSION_INCOMPATIBLE,new Object[]{ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req)},null);
		}
	}

	/**
	 * Imports an uploaded CSV either into a new table (when no table details are found) or into an
	 * existing one. The import is direct or batched, and the result is written as XML or JSON.
	 */
	private void importCSVInTxn(ZDBRequestHttpImpl request, HttpServletResponse response) throws Exception
	{
		boolean creatTab = "true".equalsIgnoreCase( (String)request.getAttribute("CREATETABLE") );
		String importType = ((String)request.getAttribute("ZOHO_IMPORT_TYPE")).toUpperCase();
		// A null result sends the import down the new-table branch.
		Object[] details = getTableDetails(request, !creatTab, true);

		String respFormat = request.getRequiredParam("ZOHO_OUTPUT_FORMAT");
		StringWriter outputResponse = new StringWriter();
		Long zuId = Long.parseLong((String)request.getAttribute("ZUID"));
		boolean integrationMode = (boolean) request.getAttribute("ZOHO_INTEGRATION");
		Long dbId = null, objId = null;

		ArrayList<String> fieldNames = new ArrayList<String>();
		ArrayList<Long> dataTypes = new ArrayList<Long>();

		ArrayList<String> originalFields = new ArrayList<String>();
		ArrayList<Long> originalTypes = new ArrayList<Long>();

		ArrayList<String> dateFormatArr = new ArrayList<String>();
		ImportResult ir = null;

		// Precedence: an explicit ZOHO_ENHANCED_UPLOAD parameter wins; otherwise the user's entry
		// in "zdb.batch.import.userlist" is used unless it is "-1"; otherwise the global
		// "import.as.batches" setting decides.
		boolean isBatchImportImpl = ( request.getParam("ZOHO_ENHANCED_UPLOAD") != null ) ? Boolean.parseBoolean(request.getParam("ZOHO_ENHANCED_UPLOAD")) : ZDBGeneralUtil.getValueInKeyValuePair( zuId, "zdb.batch.import.userlist", ":" ) != "-1" ? Boolean.parseBoolean(ZDBGeneralUtil.getValueInKeyValuePair( zuId, "zdb.batch.import.userlist", ":" )) : Boolean.parseBoolean(ZDBGlobalSettings.get("import.as.batches"));
		if (details == null)
		{
			Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId,request);
			String sql  = SQLQueryAPI.getSQLString("ZDBGetDBID", new Object[][] {{"DBNAME", request.getAttribute("DBNAME")}, {"OWNER_ZUID", zuId}});
			dbId = (Long)SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(zsoId.toString()));
			request.setAttribute("DBID", dbId);

			ZDBReportExceptionAPI.throwDBNotPresent(dbId, request);
			ZDBSecurityAPI.checkCanImportFile(dbId, request);

			if(!isBatchImportImpl)
			{
				ir = directlyCreateTableFromCSV(request, dbId, fieldNames, dataTypes);
			}

			else
			{
				// A null or "start" import id begins a new batch import from an ImportConfig. Any
				// other value resumes the import it names, reading the file from
				// IMPORTED_FILE_DIR.
				Object impStr = request.getParam("ZOHO_IMPIDSTR") != null? request.getParam("ZOHO_IMPIDSTR") : request.getAttribute("ZOHO_IMPIDSTR");

				if(impStr != null && !impStr.equals("start"))
				{
					// ZOHO_CANCOMMIT defaults to true when absent.
					boolean canCommit = request.getOptionalBooleanParam("ZOHO_CANCOMMIT") == null ? true : request.getOptionalBooleanParam("ZOHO_CANCOMMIT");
					DataUploadHandler uptimphnd = null;
					if(request.getParam("ZOHO_LOCAL_IMPORT_TYPE") != null)
					{
						uptimphnd = new OnPremiseBatchImportHandler(impStr, Boolean.valueOf(canCommit));
					}
					else{
						uptimphnd = new UploadToolBatchImportHandler(impStr, Boolean.valueOf(canCommit));
					}
					File file = new File(ZDBImportUtil.IMPORTED_FILE_DIR + request.getAttribute("FILENAME").toString());
					ir = uptimphnd.upload(file);
				}

				else
				{
					ImportConfig ic = new ImportConfig();
					this.setImportConfigAttr(ic, request, fieldNames, dataTypes);

					ArrayList<Boolean> fieldsNullable = new ArrayList<Boolean>();
					// Batch imports into a new table mark every column nullable and allow column
					// types to be upgraded.
					for(int j =0;j<ic.fieldNames.size();j++)
					{
						fieldsNullable.add(Boolean.TRUE);
					}
					ic.fieldnullable = fieldsNullable;
					ic.typeUpgradable = true;

					boolean canCommit = request.getOptionalBooleanParam("ZOHO_CANCOMMIT") == null ? true : request.getOptionalBooleanParam("ZOHO_CANCOMMIT");

					DataUploadHandler uptimphnd = null;
					if(request.getParam("ZOHO_LOCAL_IMPORT_TYPE") != null)
					{
						uptimphnd = new OnPremiseBatchImportHandler(request, true, Boolean.valueOf(canCommit), null, dbId, (String)request.getAttribute("TABLENAME"), null, ic);
					}
					else{
						uptimphnd = new UploadToolBatchImportHandler(request, true, Boolean.valueOf(canCommit), null, dbId, (String)request.getAttribute("TABLENAME"), null, ic);
					}
					File file = new File(ic.impFileDir + request.getAttribute("FILENAME").toString());
					ir = uptimphnd.upload(file);
				}

			}

			// Every branch above assigns ir, so it is non-null here unless a handler returns null.
			objId = ir.objId;
			// Index creation is flagged only for databases created by "zdbintegcreator".
			if( integrationMode && ZDBCacheAPI.getDBConfig( dbId, request ).isCreatedBy("zdbintegcreator") )
			{
				request.setAttribute("ZRC_CREATE_INDEX_ID", objId );
				request.setAttribute("ZRC_CREATE_INDEX", true );
			}	
			request.setAttribute("VWDBID", dbId);
			request.setAttribute("VWOBJID", objId);
		}
		else
		{
			objId = (Long)details[0];
			dbId = (Long)details[3];
			request.setAttribute("DBID", dbId);
			DBConfig dbConf =  ZDBCacheAPI.getDBConfig(dbId, request);
			IPUtil.throwIfUserNotExistInIPRange(dbConf,request);
			String impPermType =  getImportPermissionType(importType);

			// The DDL-lock check runs only for non-batch imports.
			if(!isBatchImportImpl)
				ZDBCommonExceptionAPI.checkAndThrowifDDLLockEnabledforDbObj(objId,request);
			
			// The same start time goes to both the lock and the release call in the finally block,
			// so the release names the same lock entry that was taken.
			String startDateTime = DBLocking.getCurrentDateTimeAsString();
			
			try
			{
				
				DBLocking.ddldmlLockCheckAndLock("DMLORDDL", true, objId, request.getRequiredParam("ZOHO_ACTION"), request, startDateTime);
			
			
				ViewConfig config = ZDBCacheAPI.getConfig(objId, request);
				
			
				// Snapshot tables reject any data modification.
				if(config.isSnapshotTable())
				{
					throw new ZDBException(ZDBMetaDataErrorCodes.SNAPSHOT_TABLE_DATAMOD, new Object[]{ZDBCacheAPI.getConfig(objId,request).getDisplayName()}, null);
				}
	
				// The system-table check is skipped only when ZOHO_SKIP_SYSTEMTABLE_CHECK is true.
				DesignViewController.checkAndThrowIfSystemDBObj(request, objId , !request.getBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK", false), SYSTEM_TABLE_DATA_MOD);
	
				ZDBSecurityAPI.validateIfOperationAllowed(objId, request, impPermType, " " + I18NAPI.getValForRequest(request, "zrpt.java.api.to_import_file"));
				getActualFieldsAndTypesForView(objId, config.viewCols, originalFields, originalTypes, dateFormatArr);

				if(Boolean.parseBoolean(ZDBGlobalSettings.get("zr.enable.import.datatype.logs", "false")))
				{
					RequestLogUtil.addToAddtnlLogParams(request, "ORIG_FIELDS :: "+originalFields.toString() + "ORIG_TYPES :: "+originalTypes.toString()); //No I18N
				}
				request.setAttribute("OBJID", objId);
				request.setAttribute("ZDBEXIMPORTTYPE", importType ); 
				request.setAttribute("VWDBID", dbId);
				request.setAttribute("VWOBJID", objId);
				String existCols = (String)request.getAttribute("ZOHO_MATCHING_COLUMNS");

				// UPDATEADD and DELETEUPDATEADD need ZOHO_MATCHING_COLUMNS as a non-blank,
				// comma-separated list of existing column names.
				if(importType.equalsIgnoreCase("UPDATEADD") || importType.equalsIgnoreCase("DELETEUPDATEADD"))
				{
					if( (existCols == null) || (existCols.trim().equals("")))
						throw new ZDBException(MATCHING_COL_NOT_FOUND, new Object[]{ importType }, null);
		
	
					// StringTokenizer drops empty tokens and does not trim. "Id,,Name" gives two
					// names, but "Id, Name" gives "Id" and " Name", and the second must match a
					// column name with its leading space.
					StringTokenizer tokenizer = new StringTokenizer(existCols, ",");
					int count = tokenizer.countTokens();
					String[] existColsArr = new String[count];
					int counter = 0;
					while (tokenizer.hasMoreTokens())
					{
						String colName = tokenizer.nextToken();
						boolean colExists = false;
	
						// A matching column is compared case-insensitively against element 2 of
						// each view column entry. Any name with no match aborts the whole import
						// with COLUMN_NOT_PRESENT.
						int j = config.viewCols.size();
						for(int i = 0; i<j; i++)
						{
							Object[] viewCol = (Object[])config.viewCols.get(i);
							String dbColName = (String)viewCol[2];
							if(dbColName.equalsIgnoreCase(colName))
							{
								colExists = true;
								break;
							}
						}
						if(!colExists)
							throw new ZDBException(COLUMN_NOT_PRESENT, new Object[]{colName}, null);
						existColsArr[counter++] = colName;
					}
					request.setAttribute("ZDBEXCOLLIST", existColsArr);
				}
	
	
				ImportConfig ic = new ImportConfig();
	
				// Integration mode on the import config comes from the service that issued the
				// request, separate from the ZOHO_INTEGRATION attribute.
				if( dbId != null && ZDBPaymentCache.isReqFromIntegService( dbId, request ) )
				{
					ic.isIntegMode = true;
				}
	
	
	
				if( integrationMode )
				{
					DataObject tableDet = ZDBMetaDataFetchUtil.getCompleteDBObject(objId,request);
					List<Long> delColIds = new ArrayList<Long>();
	
					ArrayList<String> dbColNames = new ArrayList<>();
					StringBuffer debugStr = new StringBuffer();
					boolean changesPresent = isTblDesignModified(request, tableDet, ic, delColIds, dbColNames, debugStr);
	
	
					// Table rebuild path: only in integration mode, only when the design differs
					// from the incoming columns, only for TRUNCATEADD, and only if the user is not
					// in "integration.droptable.skip".
					if(  changesPresent && importType.equalsIgnoreCase("TRUNCATEADD") && !ZDBGlobalSettings.isNewImplmn(zuId, "integration.droptable.skip")) //No I18N
					{
						// Analysis views that use deleted columns get a new modification time
						// first. Both updates share one timestamp so the two tables stay
						// consistent.
						if( delColIds.size() > 0 )
						{
							long modTime = System.currentTimeMillis();
							SQLQueryAPI.executeUpdate("ZDBUpdateModTimeForAnalysisViews",
									new Object[][]{ {"MODTIME", modTime}, { "COLIDS", delColIds.toArray() } }, null, true );
							SQLQueryAPI.executeUpdate( "ZDBUpdateMTimeForAViews_Crit",
									new Object[][]{ {"MODTIME", modTime}, {"COLIDS", delColIds.toArray()} }, null, true );
						}
						SQLQueryAPI.executeUpdate("ZDBDeleteDisableColDet",new Object[][]{{"OBJID",objId}},null,true);
						ic.fieldNames = dbColNames;
						this.setColumnDetailsinImportConfig(ic, config);
	
						// Generated values are filled into the table object before importData
						// reads it.
						DataAccess.fillGeneratedValues(tableDet);
						ir = ImportDataController.importData(request, tableDet, ic, true, null, true );
						ir.dbId = dbId;
						ir.objId = objId;
						ir.importType = importType;
						ColDBAdminUtil.setAttributeIfVWUser(dbId, request);
						ZDBCacheAPI.setDesignModified(objId, request);
						ArrayList colName = request.getAttribute("ZOHO_COLUMNNAME") != null ? (ArrayList)request.getAttribute("ZOHO_COLUMNNAME") : null;
						ArrayList colType = request.getAttribute("ZOHO_COLUMNTYPE") != null ? (ArrayList)request.getAttribute("ZOHO_COLUMNTYPE") : null;
						ArrayList geoRoles = request.getAttribute("ZOHO_GEOROLE") != null ? (ArrayList)request.getAttribute("ZOHO_GEOROLE") : null;
						String logExp = " OBJID :: "+objId+" ORIGINAL FIELDS :: "+originalFields+" ORIGINAL TYPES  :: "+originalTypes+" ZOHO_COLUMNNAME :: "+colName+" ZOHO_COLUMNTYPE :: "+ colType + " ZOHO_GEOROLE :: " +geoRoles+debugStr.toString();
						request.setAttribute("ADDITIONALLOGPARAMS", logExp );
	
						// The exception is only logged, not thrown. It records the column and type
						// details set just above.
						RequestLogUtil.logException(request, new ZDBException(CREATOR_ADDCOL_IN_IMPORT_DEBUG), true);
						if( ZDBCacheAPI.getDBConfig( dbId, request ).isCreatedBy("zdbintegcreator") )
						{
							request.setAttribute("ZRC_CREATE_INDEX_ID", objId );
							request.setAttribute("ZRC_CREATE_INDEX", true );
						}
					}
					else
					{
	
						ir = this.getExistImportReport(request, dbId, details, fieldNames, dataTypes, originalFields, originalTypes, dateFormatArr, ic, config);
					}
				} 
	
	
				else if(isBatchImportImpl)
				{
					Object impStr = request.getParam("ZOHO_IMPIDSTR") != null? request.getParam("ZOHO_IMPIDSTR") : request.getAttribute("ZOHO_IMPIDSTR");
					boolean canCommit = request.getOptionalBooleanParam("ZOHO_CANCOMMIT") == null ? true : request.getOptionalBooleanParam("ZOHO_CANCOMMIT");
					if(impStr != null && !impStr.equals("start")){
						DataUploadHandler uptimphnd = null;
						if(request.getParam("ZOHO_LOCAL_IMPORT_TYPE") != null)
						{
							uptimphnd = new OnPremiseBatchImportHandler(impStr, Boolean.valueOf(canCommit));
						}
						else{
							uptimphnd = new UploadToolBatchImportHandler(impStr, Boolean.valueOf(canCommit));
						}
						File file = new File(ZDBImportUtil.IMPORTED_FILE_DIR + request.getAttribute("FILENAME").toString());
						ir = uptimphnd.upload(file);	
					}
					else{
						setImportConfigAttr(ic, request, fieldNames, dataTypes);
						DataUploadHandler uptimphnd = null;
						if(request.getParam("ZOHO_LOCAL_IMPORT_TYPE") != null)
						{
							uptimphnd = new OnPremiseBatchImportHandler(request, false, Boolean.valueOf(canCommit), objId, dbId, null, null , ic);
							// On-premise batch import into an existing table removes every
							// local-DB sync monitor schedule tied to this table's connection.
							Long connid = (Long) ZRCloudDBAPI.cloudDBTblConnId(objId);
							List instanceIdList = ZDBImportSchedule.getSchIdListFromVarNameAndVal(ZRLocalDBSyncMonitorScheduleTask.LOCALDB_SYNCMONITOR_DETAILS[2], connid);
							if(!instanceIdList.isEmpty())
							{
								for(Object instanceid : instanceIdList)
									ZDBSchedulerUtil.deleteSchedule((Long)instanceid);
							}
						}
						else{
							uptimphnd = new UploadToolBatchImportHandler(request, false, Boolean.valueOf(canCommit), objId, dbId, null, null, ic);
						}
						File file = new File(ic.impFileDir + request.getAttribute("FILENAME").toString());
						ir = uptimphnd.upload(file);
					}

				}
				else
				{
	
					ir = this.getExistImportReport(request, dbId, details, fieldNames, dataTypes, originalFields, originalTypes, dateFormatArr, ic, config);
	
				}
			}
			finally
			{
					// Runs on every exit from the try block, including when taking the lock itself
					// throws, so the DML/DDL lock on objId is always released.
					DBLocking.ddldmlLockCheckAndLock("DMLORDDL", false, objId, request.getRequiredParam("ZOHO_ACTION"), request, startDateTime);
			}
			
		}






		if(!isBatchImportImpl){
			boolean canCommit = request.getOptionalBooleanParam("ZOHO_CANCOMMIT") == null ? true : request.getOptionalBooleanParam("ZOHO_CANCOMMIT");
			String onImportError;
			// Defaults to SETCOLUMNEMPTY when ZOHO_ON_IMPORT_ERROR is absent.
			onImportError = onImportError = (request.getParam("ZOHO_ON_IMPORT_ERROR")== null)? "SETCOLUMNEMPTY" : request.getParam("ZOHO_ON_IMPORT_ERROR");
			// An audit row is written only when committing, the import was not aborted, and it did
			// not fail under the ABORT policy.
			if(canCommit && !"aborted".equals(ir.operation) && !(ir.isError && onImportError.equals("ABORT")) && !isBatchImportImpl)
			{
				// Non-TRUNCATEADD audits count success columns as total minus skipped. For
				// example, 10 columns with 2 skipped gives 8.
				if(!importType.equals("TRUNCATEADD"))
				{
					try
					{
						Long importTime=System.currentTimeMillis();
						SQLQueryAPI.executeUpdate("ZDBSetImportAudit", new Object[][]{ { "OBJID",  ir.objId},
							{"IMPORTEDTIME",  importTime},
							{"TOTCOLS",  ir.totCols},
							{"SUCCESSCOLS",  (ir.totCols - ir.skipColCnt) },
							{"TOTROWS",  ir.totalRowCnt},
							{"SUCCESSROWS",  ir.successRowCnt},
							{"WARNROWS",  ir.warnRowCnt},
							{"FAILROWS",  ir.skipRowCnt},
							{"ERRORREPORT",  ir.reportMsg},
							{"IMPORTTIMEEND",  importTime},
							{"IMPORT_STR",  TemplateAPI.NULL_OBJECT},
							{"IMPORTTYPE",  TemplateAPI.NULL_OBJECT},
							{"ZUID",  zuId}}, null);

						logImportSourceIfAny(objId,request);
					}
					catch(DataTruncation e)
					{
						LOGGER.log(Level.INFO, "Data Truncation Error " + e.getMessage());
					}
				}
				else
				{
					try{
						Long importTime=System.currentTimeMillis();
						SQLQueryAPI.executeUpdate("ZDBSetImportAudit", new Object[][]{ { "OBJID",  ir.objId},
							{"IMPORTEDTIME",  importTime},
							{"TOTCOLS",  ir.noOfcolsForNewTruncAddImplmn},
							{"SUCCESSCOLS",  ir.noOfSucColsForNewTruncAddImplmn },
							{"TOTROWS",  ir.noOfSucAndWarnRowsForNewTruncAddImplmn},
							{"SUCCESSROWS",  ir.noOfRowsImpForNewTrunctAddImplmn},
							{"WARNROWS",  ir.warnRowCnt},
							{"FAILROWS",  ir.skipRowCnt},
							{"ERRORREPORT",  ir.reportMsg},
							{"IMPORTTIMEEND",  importTime},
							{"IMPORT_STR",  TemplateAPI.NULL_OBJECT},
							{"IMPORTTYPE",  TemplateAPI.NULL_OBJECT},
							{"ZUID",  zuId}}, null);

						logImportSourceIfAny(objId,request);
					}

					catch(DataTruncation e){
						LOGGER.log(Level.INFO, "Data Truncation Error " + e.getMessage());
					}

				}
			}
		}

		if(!isBatchImportImpl){
			ir.importAPIId = getImportAPIId(importType);

			// A dbId carried on the result takes priority over the one resolved above.
			dbId = ir.dbId != null ? ir.dbId : dbId;

			ir.serviceId = ZDBPaymentAPI.getServiceId( dbId, request );


			// Rows that did get in (success plus warning) are still charged to the user before
			// IMPORT_ABORTED is thrown. No response body is written in that case.
			if( ir.isError )
			{
				ZDBFrequencyAPI.updateUserAPIResourcesInfo( zuId, request.getZUID(), ir.importAPIId, ir.successRowCnt + ir.warnRowCnt, ir.serviceId, true, 0F, request );
				throw new ZDBException(IMPORT_ABORTED, new Object[] {ir.reportMsg.toString()}, null);
			}

			ImportDataController.updateUserResourcesInfo( ir, request );
		}

		// The response is built in a buffer and written only at the end, so a failure while
		// formatting leaves the response body empty.
		if (respFormat.equalsIgnoreCase("XML"))
		{
			ZDBReportAPIResponse.getPrefixRespForXML(outputResponse, request);
			ZDBReportAPIResponse.getXMLResponseForImportCSV(outputResponse, ir, fieldNames, dataTypes, importType,integrationMode);
			ZDBReportAPIResponse.getSuffixRespForXML(outputResponse);
		}
		else if(respFormat.equalsIgnoreCase("JSON"))
		{
			ZDBReportAPIResponse.getPrefixRespForJSON(outputResponse, request);
			ZDBReportAPIResponse.getJSONResponseForImportCSV(outputResponse, ir, fieldNames, dataTypes, importType);
			ZDBReportAPIResponse.getSuffixRespForJSON(outputResponse, request);
		}

		else{
			// The import has already run when an unsupported output format is rejected here.
			ZDBReportExceptionAPI.throwInvalidRespFormat(respFormat, importType);
		}
		
		response.getWriter().write(outputResponse.toString());
	}

    
    /**
     * The import source is stored as a view property only when the parameter is present.
     */
    public static void logImportSourceIfAny(long objId,ZDBRequest req) throws Exception
    {
        //Log import source
        String importSource = req.getParameter("_IMPORT_SOURCE");
        if(importSource != null)
        {
            AdminAction.addViewProps("IMPORT_SOURCE", importSource,objId , req);
        }            
    }

    
     private boolean isTblDesignModified(ZDBRequestHttpImpl request, DataObject tableDet, ImportConfig ic, List<Long> delColIds, ArrayList<String> dbColNames, StringBuffer debug) throws Exception
    {
        ic.initializeForFileUploaded(request);

        setImportCSVConfigAttr(ic, request);

        ic.identifyTableSchema(true, null, request);
        
        // ZOHO_INTEGRATION must be set as a Boolean before this call; a missing attribute fails
        // when unboxed.
        boolean integration = (Boolean)request.getAttribute("ZOHO_INTEGRATION");
        debug.append(" ZOHO_COLSINCSV :: ").append(ic.fieldNames.toString());
        debug.append(" ZOHO_IDENTIFIEDTYPES :: ").append(ic.dataTypes.toString());
        
        if(integration)
        {
            ImportDataController.changeUserSpecifiedDataType(request, ic);
        }
        debug.append(" ZOHO_MAPPEDCOLS :: ").append(ic.fieldNames.toString());
        debug.append(" ZOHO_MAPPEDDATATYPES :: ").append(ic.dataTypes.toString());
        
        List<Row> colRows = DataUtils.getRowsAsList("ColumnDetails", tableDet);
        List<Row> zdbColRows = DataUtils.getRowsAsList("ZDBColumn", tableDet);
        Object viewId = tableDet.getFirstValue("ZDBView", 1);
        Object tblId = tableDet.getFirstValue("TableDetails", 1);
        // New columns get consecutive view positions after the highest existing one.
        int viewIndex = DataUtils.getMaxIndex(tableDet, "ZDBViewColumn", 4) + 1;
        
        List<Long> dbSubTypes = new ArrayList();
	ArrayList hiddenColsList = ImportDataController.getHiddenColsList(request);
        boolean changesPresent = false;
        for(int i=0,j=ic.fieldNames.size(); i<j; i++)
        {
            String fieldName = (String)ic.fieldNames.get(i);
            Long fieldDatatype = (Long)ic.dataTypes.get(i);
            int k=0, l=colRows.size();
            for(; k<l; k++)
            {
                Row r = colRows.get(k);
                if(r == null || !r.get(11).equals(fieldName))
                {
                    continue;
                }
                // Relies on the ColumnDetails and ZDBColumn rows for a column sitting at the same
                // index. A name match with a different type does not stop the scan. That field
                // then falls through to k == l and is added as a new column, while the old row is
                // left for the deletion loop below.
                if(zdbColRows.get(k).get(4).equals(fieldDatatype))
                {
                    // Nulling the slot marks the column as kept. A second field with the same name
                    // cannot match it, and the deletion loop skips it.
                    colRows.set(k, null);
                    dbSubTypes.add((Long)zdbColRows.get(k).get(4));
		    dbColNames.add((String)r.get(3));
                    break;
                }
            }
            if(k == l)
            {
                changesPresent = true;
                dbSubTypes.add((Long)ic.dataTypes.get(i));
                // A geo role is passed only for GEO and GEO_NUM types; every other type gets null.
                Integer georole = !ZDBMetaDataConstants.GEO.equals(ic.dataTypes.get(i)) && !ZDBReportAPIUtil.GEO_NUM.equals(ic.dataTypes.get(i))? null: (Integer)ic.geoDataTypes.get(i);
                Row colRow = ImportDataController.addColumnDetails(tableDet, tblId, viewId, fieldName, (Long)(ic.dataTypes.get(i)), georole, (viewIndex++), hiddenColsList, request, null);
		dbColNames.add((String)colRow.get(3));
                debug.append("::CHANGED_COLUMN::" +fieldName+"::"+fieldDatatype);
            }
        }
        
	String pkColName = null;
        int j1 = colRows.size();
        // Every row still non-null here was matched by no incoming field. A row with a value at
        // index 6 is kept and taken as the key column. All others are deleted along with the
        // formula columns that depend on them.
        for(int i1=0; i1<j1; i1++)
        {
            Row r = colRows.get(i1);
            if(r == null)
            {
                continue;
            }
            if(r.get(6) != null)
            {
		pkColName = (String)r.get(3);
                continue;
            }
            Long colId = (Long)r.get(1);
            delColIds.add(colId);
            List<Row> zdbFormulaColumnRows = DataUtils.getRowsAsList("ZDBFormulaColumn", tableDet);
            List<Row> zdbInvFormulaColsRows = DataUtils.getRowsAsList("ZDBInvFormulaCols", tableDet);
            List<Row> zdbInvAggFormulaColRows = DataUtils.getRowsAsList("ZDBInvAggFormulaCols", tableDet);
            ArrayList<Long> delForColIds = new ArrayList<Long>();
            // Collects the formulas that reference the deleted column directly. Index 2 holds the
            // referenced column and index 1 the formula.
            for(int k=0; k<zdbInvFormulaColsRows.size(); k++)
            {
                Row ifcr = zdbInvFormulaColsRows.get(k);
                Long refColId = (Long)ifcr.get(2);
                Long formulaId = (Long)ifcr.get(1);
                if(colId.equals(refColId))
                {
                    delForColIds.add(formulaId);
                }
            }
            if(delForColIds.size() > 0)
            {
                checkNAddChildFormulaColumns(delForColIds, zdbInvAggFormulaColRows, delForColIds);
                for(int l=0; l<zdbFormulaColumnRows.size(); l++)
                {
                    Row fcr = zdbFormulaColumnRows.get(l);
                    Long formulaId = (Long)fcr.get(1);
                    if(delForColIds.contains(formulaId))
                    {
                        tableDet.deleteRow(fcr);
                    }
                }
            }
            debug.append("::DELETE_COLUMN::" +(String)r.get(11)+"::"+(Long)r.get(1));
            tableDet.deleteRow(r);
            changesPresent = true;
        }
	// The key column name always goes first. It stays null when no unmatched row has a value at
	// index 6, and then null is inserted at index 0.
	dbColNames.add(0, pkColName);
        return changesPresent;
    }

     
    /**
     * Expands delForColIds to every aggregate formula that depends on a formula in
     * compareFormulaIds, directly or through other aggregates. Each recursion passes only the ids
     * found at that level. Example: A uses the deleted column, B aggregates A and C aggregates B;
     * starting with [A], the list ends as [A, B, C].
     */
    private void checkNAddChildFormulaColumns(ArrayList<Long> delForColIds, List<Row> zdbInvAggFormulaColRows, ArrayList<Long> compareFormulaIds)
    {
        ArrayList<Long> involvedFormulaIds = new ArrayList<Long>();
        for(int i=0; i<zdbInvAggFormulaColRows.size(); i++)
        {
            Row iafc = zdbInvAggFormulaColRows.get(i);
            Long refFormulaId = (Long)iafc.get(2);
            if(compareFormulaIds.contains(refFormulaId))
            {
                Long invAggFormulaId = (Long)iafc.get(1);
                involvedFormulaIds.add(invAggFormulaId);
            }
        }
        if(involvedFormulaIds.size() > 0)
        {
            delForColIds.addAll(involvedFormulaIds);
            checkNAddChildFormulaColumns(delForColIds,zdbInvAggFormulaColRows,involvedFormulaIds);
        }
    }

    public void setColumnDetailsinImportConfig(ImportConfig ic,ViewConfig config)
    {
        ArrayList<Boolean> isFieldNullble = new ArrayList< >();
        for(int j = 0 ;j < ic.fieldNames.size() ; j++)
        {
            boolean isNullable = true;
            for(int i = 1 ; i<config.viewCols.size();i++)
            {
                // Names are compared exactly here, unlike newColFound, which trims and ignores
                // case. Entry 0 is skipped. A field with no match stays nullable, and if several
                // entries match, the last one wins.
                if(config.viewCols.get(i)[2].equals(ic.fieldNames.get(j))) // Getting the column name which matches the column name in the csv report.
                {
                    isNullable = Boolean.parseBoolean(config.viewCols.get(i)[5].toString());
                }
            }
            isFieldNullble.add(isNullable);
        }
        ic.fieldnullable = isFieldNullble;
    }

    private ImportResult getExistImportReport(ZDBRequestHttpImpl request, Long dbId, Object[] details, ArrayList<String> fieldNames, ArrayList<Long> dataTypes ,ArrayList<String> originalFields, ArrayList<Long> originalTypes,ArrayList<String> dateFormatArr,ImportConfig ic,ViewConfig config) 
    throws Exception
    {
        setImportConfigAttr(ic, request, fieldNames, dataTypes);
        Boolean restoreDateFormat = request.getAttribute("USESAVED_COLUMNDATEFORMATS") != null ? Boolean.parseBoolean((String) request.getAttribute("USESAVED_COLUMNDATEFORMATS")) : false;
        LOGGER.log(Level.INFO, "restoreDateFormat : "+restoreDateFormat);
        restoreSubTypesToOriginal(ic,originalFields,originalTypes,dateFormatArr,restoreDateFormat);
        // Formats from the JSON override the restored ones only for the fields named in it. A
        // parse failure is logged, and the import goes on with the restored formats.
        if (request.getAttribute("COLUMNDATEFORMATS") != null && !((String) request.getAttribute("COLUMNDATEFORMATS")).trim().equals("")) {
            try{
            org.json.JSONObject jsonData = new org.json.JSONObject(request.getAttribute("COLUMNDATEFORMATS").toString());
                for(int j = 0;j < ic.fieldNames.size() ; j++)
                {
                    if(jsonData.has(ic.fieldNames.get(j)) && jsonData.get(ic.fieldNames.get(j))!= null)
                    {
                        ic.dateFormatArr.set(j, jsonData.get(ic.fieldNames.get(j)).toString());
                    }
                }
            }catch(Exception e)
            {
                LOGGER.log(Level.SEVERE,"Exception in parsing dateformat : ",e);
            }
           
        }
        // Same precondition as above: the attribute must be present to unbox.
        Boolean integMode = (Boolean) request.getAttribute("ZOHO_INTEGRATION");
        if (integMode) {
            ImportDataController.changeUserSpecifiedDataType(request, ic);
        }
        request.setAttribute("DBID", dbId);
        setColumnDetailsinImportConfig(ic,config);
        
        boolean newColFoundInInputfile = newColFound(config, ic,request);
        boolean newColTruncated = false;
        
        // The row-count check can be turned off per user; it is on by default.
        if(newColFoundInInputfile && "true".equals(ZDBUserProps.getUserProp("enable.row.count.check.for.addcolumn",request, request.getZUID(),"true")))
        {
            Long tableId = ZDBMetaDataUtil.getTableIdForObjectId(config.viewId);                
            Long tableRowCount = (Long) SQLQueryAPI.getFirstValue("ZRGetUserTableRowCount", new Object[][]{{"TABLEID", tableId}, {"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY}}, new RptSQLAdapter(tableId));

            // Truncation happens only above the limit. With the default of 100000, a table of
            // 150000 rows drops the new columns, but one of exactly 100000 does not.
            if(tableRowCount != null && tableRowCount > Long.parseLong(ZDBGlobalSettings.get("max.row.allowed.for.newcolumn.addition","100000")))
            {
                truncateNewColumnsForLargeTable(config,ic, request,fieldNames,dataTypes);
                newColTruncated = true;
            }
        }

        ImportResult ir = ImportDataController.existImportCSVFile(request, ic, dbId);
        
        if(newColTruncated)
            ir.reportMsg.append(I18NAPI.getValForRequest(request, "zrpt.importutil.import_rpt.newColAddition"));
        
        return ir;
    }

    
    /**
     * Refills the caller's fieldNames and dataTypes in place. Every field is kept, but a field
     * whose trimmed name matches no existing column display name, ignoring case, gets data type -2
     * instead of its identified type. The lists in ic are replaced only when the view has at least
     * one column.
     */
    private boolean truncateNewColumnsForLargeTable(ViewConfig vc,ImportConfig ic, ZDBRequest req ,ArrayList fieldNames, ArrayList dataTypes) throws Exception
    {
        ArrayList colInfo = ImportDataController.getColumnInfo(vc.viewId, req);
        String[] colDisplayNames = ImportDataController.getDBColInfo(colInfo, 2);
        ArrayList<String> selCols = new ArrayList<String>();
        boolean newColFound = false;
        for (int i = 0; i < colDisplayNames.length; i++) {
            selCols.add(colDisplayNames[i]);
        }
        fieldNames.clear();
        dataTypes.clear();
        if (selCols != null && selCols.size() > 0) {
            for (int j = 0; j < ic.fieldNames.size(); j++) {
                String actCol = ic.fieldNames.get(j);
                boolean isSelected = false;
                for (int i = 0; i < selCols.size(); i++) {
                    String impCol = selCols.get(i);
                    if (actCol.trim().equalsIgnoreCase(impCol)) {
                        isSelected = true;
                        break;
                    }
                }
                fieldNames.add(ic.fieldNames.get(j));
                if (isSelected) {
                    dataTypes.add(ic.dataTypes.get(j));
                }
                else {
                    newColFound = true;
                    dataTypes.add((long)-2);
                }
            }
            ic.fieldNames = fieldNames;
            ic.dataTypes = dataTypes;
        }
        
        return newColFound;
    }

    
    /**
     * Returns true if any field's trimmed name matches no existing column display name, ignoring
     * case. A view with no columns always gives false.
     */
    private boolean newColFound(ViewConfig vc, ImportConfig ic,ZDBRequest req) throws Exception {
        ArrayList colInfo = ImportDataController.getColumnInfo(vc.viewId, req);
        String[] colDisplayNames = ImportDataController.getDBColInfo(colInfo, 2);
        ArrayList<String> selCols = new ArrayList<>();
        boolean newColFound = false;
        for (int i = 0; i < colDisplayNames.length; i++) {
            selCols.add(colDisplayNames[i]);
        }
        if (selCols != null && selCols.size() > 0) {
            for (int j = 0; j < ic.fieldNames.size(); j++) {
                String actCol = ic.fieldNames.get(j);
                boolean isExisting = false;
                for (int i = 0; i < selCols.size(); i++) {
                    String impCol = selCols.get(i);
                    if (actCol.trim().equalsIgnoreCase(impCol)) {
                        isExisting = true;
                        break;
                    }
                }
                if(!isExisting)
                    newColFound = true;
            }
        }
        return newColFound;
    }

	
    private ImportResult directlyCreateTableFromCSV(ZDBRequestHttpImpl request, Object dbId, ArrayList fieldNames, ArrayList dataTypes) throws Exception 
    {
        ImportConfig ic = new ImportConfig();
        setImportConfigAttr(ic, request, fieldNames, dataTypes);
        ArrayList<Boolean> fieldsNullable = new ArrayList<Boolean>();
        for(int j=0; j<ic.fieldNames.size(); j++)
        {  
            fieldsNullable.add(Boolean.TRUE);
        }
        ic.fieldnullable = fieldsNullable;
        // A newly created table accepts empty values in every column and lets column types be
        // upgraded.
        ic.typeUpgradable = true;
        return ImportDataController.importCSVFile(request, ic, dbId,null , true);
    }

    /**
     * DELIMITER, QUOTED, THOUSAND_SEPARATOR and DECIMAL_SEPARATOR hold indexes into the arrays
     * below, not characters. Example: DELIMITER "1" selects tab and QUOTED "2" selects the double
     * quote. A non-numeric or out-of-range index throws.
     */
    private void setImportCSVConfigAttr(ImportConfig ic, ZDBRequestHttpImpl request)
    {
        final char[] DELIMITERS = {',', '\t', ';', ' ', '|'};
        final char[] QUOTED = {0, '\'', '\"'};
        final char[] THOUSAND_SEPARATOR = {',', '.', ' ', '\''};
        final char[] DECIMAL_SEPARATOR = {'.', ','};

        String delim = (String)request.getAttribute("DELIMITER");
        String quoted = (String)request.getAttribute("QUOTED");
        String dateFormat = (String)request.getAttribute("DATEFORMAT");
        String thousandSeparator = (String)request.getAttribute("THOUSAND_SEPARATOR");
        String decimalSeparator = (String)request.getAttribute("DECIMAL_SEPARATOR");
	String updateField = null;

        String onFormatError = (String)request.getAttribute("ZOHO_ON_IMPORT_ERROR");
        // 0 = set column empty, 1 = skip row, 2 = abort import
        int onImError = 0;
        // An absent or unrecognised value leaves 0, so empty columns are set.
        if (onFormatError != null)
        {
            if (onFormatError.equalsIgnoreCase("SETCOLUMNEMPTY"))
                onImError = 0;
            else if (onFormatError.equalsIgnoreCase("SKIPROW"))
                onImError = 1;
            else if (onFormatError.equalsIgnoreCase("ABORT"))
                onImError = 2;
        }
        ic.onImError = onImError;

        boolean autoIdentifyConfigs = "true".equalsIgnoreCase((String)request.getAttribute("AUTOIDENTIFY"));
        // Without auto-identification, the delimiter and quote must be given explicitly.
        if(!autoIdentifyConfigs)
	{
            updateField = "";
            if(delim == null || delim.trim().length() < 1)
                ZDBCommonExceptionAPI.throwParamNotFound("ZOHO_DELIMITER", request);
            if(quoted == null || quoted.trim().length() < 1)
                ZDBCommonExceptionAPI.throwParamNotFound("ZOHO_QUOTED", request);
        }

	boolean entered = false;
	if (delim != null && delim.trim().length() > 0)
	{
	    updateField = "MULTI:DELIM,";
	    ic.delimChar = DELIMITERS[Integer.parseInt(delim)];
	    entered = true;
	}
	if (quoted != null && quoted.trim().length() > 0)
	{
	    if(!entered)
	    {
		updateField = "MULTI:";
		entered = true;
	    }
	    updateField += "QUALIFY,";
	    ic.quoteChar = QUOTED[Integer.parseInt(quoted)];
	}

	if (dateFormat != null && dateFormat.trim().length() > 0)
	{
	    if(!entered)
	    {
		updateField = "MULTI:";
		entered = true;
	    }
	    updateField += "DATE,";
	    ic.dateFormat = dateFormat;
	}

	// SKIPTOP is required; a missing or non-numeric value makes parseInt throw.
	ic.skipTop = Integer.parseInt((String)request.getAttribute("SKIPTOP"));

	if(!entered)
	{
	    updateField = "MULTI:";
	    entered = true;
	}
	updateField += "HEADER,";
	ic.headerPresent = true;
	
	// Builds a list such as "MULTI:DELIM,QUALIFY,HEADER," with a trailing comma. HEADER is always
	// appended, so the value is never left empty.
	ic.updateField = updateField;

        if (thousandSeparator != null && thousandSeparator.trim().length() > 0)
            ic.separators[0] = THOUSAND_SEPARATOR[Integer.parseInt(thousandSeparator)];

        if (decimalSeparator != null && decimalSeparator.trim().length() > 0)
            ic.separators[1] = DECIMAL_SEPARATOR[Integer.parseInt(decimalSeparator)];
    }

    /**
     * Fills the caller's fieldNames and dataTypes as parallel lists with one entry per file
     * column, then points ic at those lists when a column subset is selected.
     */
    private void setImportConfigAttr(ImportConfig ic, ZDBRequestHttpImpl request, ArrayList fieldNames, ArrayList dataTypes) throws Exception {

        setImportCSVConfigAttr(ic, request);
        /*
         *  IMPORTCOLS - selected columns. otherwise considered as "All"
         */

        ArrayList<String> selCols = new ArrayList<>();
        if(request.getAttribute("IMPORTCOLS")!=null && !((String)request.getAttribute("IMPORTCOLS")).trim().equals("")){
            String importCols = (String)request.getAttribute("IMPORTCOLS");
            StringTokenizer imColsTok = new StringTokenizer(importCols,",");
            while(imColsTok.hasMoreTokens()){
                String col = imColsTok.nextToken();
                selCols.add(col);
            }
        }

        /*
          updation of ImportConfig object with Column names and datatypes.
         */

        ic.initializeForFileUploaded(request);

        // With a local table config the schema is taken from that config. Otherwise it is
        // identified from the uploaded file.
        if(request.getParam("ZOHO_LOCAL_TABLE_CONFIG")!=null){
            ic.initializeImportReqParams(request);
            String tableConfig = request.getParam("ZOHO_LOCAL_TABLE_CONFIG");
            request.setAttribute("TABLECONFIG" ,tableConfig );
            ic.extractTableSchemaDetails(request);
        }
        else {
            ic.identifyTableSchema(true, null, request); //Identifying table details.
        }
        String importType = (String)request.getAttribute("ZOHO_IMPORT_TYPE");
        ic.importAPIId=getImportAPIId(importType);
        ic.allowedNodes = (ArrayList) request.getAttribute("NODELIST");

        /* verifying imported columns exist in selected columns. If yes, then the identified datatype is kept, else datatype -2. */

        if(selCols!=null &&  selCols.size()>0){
            for(int j=0;j<ic.fieldNames.size();j++){
                String actCol = (String)ic.fieldNames.get(j);
                boolean isSelected = false;
                for(int i=0;i<selCols.size();i++){
                    String impCol = (String)selCols.get(i);
                    // The comparison ignores case, and only the file column is trimmed.
                    if(actCol.trim().equalsIgnoreCase(impCol)){
                        isSelected = true;
                        break;
                    }
                }
                fieldNames.add(ic.fieldNames.get(j));
                if(isSelected)  {
                    // DATE becomes DATE_AS_DATE only when the feature check passes and the global
                    // setting, which defaults to "true", is "true".
                    dataTypes.add((ZDBGeneralUtil.isDateAsDateEnabled() && "true".equals(ZDBGlobalSettings.get("zdb.importapi.date.as.date.enable", "true")) && ZDBUserDefinedTypeAPI.DATE.equals(ic.dataTypes.get(j))) ? ZDBUserDefinedTypeAPI.DATE_AS_DATE : (Long) ic.dataTypes.get(j));
                }
                else {
                    // Unselected columns are kept with type -2 rather than dropped, so names,
                    // types and date formats stay aligned by position. For example, columns A,B,C
                    // with IMPORTCOLS "B" give types [-2, type of B, -2].
                    dataTypes.add(new Long(-2));
                }
            }
            // From here ic shares the caller's lists, so a change made through either one is seen
            // by both.
            ic.fieldNames = fieldNames;
            ic.dataTypes = dataTypes;
        }
        else   {
            for (int i = 0; i < ic.fieldNames.size(); i++) {
                ZDBImportUtil.handleColumnDisplayLength((String) ic.fieldNames.get(i));
                fieldNames.add((String)ic.fieldNames.get(i));
                dataTypes.add((Long)ic.dataTypes.get(i));
                if(ZDBGeneralUtil.isDateAsDateEnabled() && "true".equals(ZDBGlobalSettings.get("zdb.importapi.date.as.date.enable", "true")) && ZDBUserDefinedTypeAPI.DATE.equals(ic.dataTypes.get(i))) {
                    ic.dataTypes.set(i, ZDBUserDefinedTypeAPI.DATE_AS_DATE);
                }
            }
        }

        if(request.getAttribute("COLUMNDATEFORMATS")!=null && !((String)request.getAttribute("COLUMNDATEFORMATS")).trim().equals("")){
            try {
                // Formats are keyed by column name and stored at that column's index. This must
                // run after ic.fieldNames is final. Malformed JSON is only logged, and the
                // identified formats stay.
                JSONObject jsonData = new JSONObject(request.getAttribute("COLUMNDATEFORMATS").toString());
                for(int j=0;j<ic.fieldNames.size();j++){
                    if(jsonData.has( (String)ic.fieldNames.get(j) ) && jsonData.get( (String)ic.fieldNames.get(j) )!=null ){
                        ic.dateFormatArr.set(j,jsonData.get((String)ic.fieldNames.get(j)).toString());
                    }
                }
            }catch (Exception e) {
                LOGGER.log(Level.SEVERE,"Exception in parsing dateformat : ",e);
            }
        }
        String existColsArr[] = (String[]) request.getAttribute("ZDBEXCOLLIST");
        // When MATCH_NULLS is absent it defaults to false.
        ic.matchNulls = request.getAttribute("MATCH_NULLS") != null ? (boolean)request.getAttribute("MATCH_NULLS") : false;
        if(Boolean.parseBoolean(ZDBGlobalSettings.get("zr.enable.import.datatype.logs", "false"))){
            RequestLogUtil.addToAddtnlLogParams(request, " :: Batch :: ");//No I18N
            String val = "FIELD NAME :: "+ (ic.fieldNames==null?" NULL ":ic.fieldNames.toString())  + " :: FIELD TYPE ::  " + (ic.dataTypes==null?" NULL ":ic.dataTypes.toString());//No I18N
            RequestLogUtil.addToAddtnlLogParams(request,val);

            String csvConfig = "DELIMITER :: " + EscapeUtil.escSplCharsAsJSON(new Character(ic.delimChar))  + " QUOTE :: " + EscapeUtil.escSplCharsAsJSON(new Character(ic.quoteChar)) + " COMMENT CHAR :: " + EscapeUtil.escSplCharsAsJSON(new Character(ic.commentChar));
            RequestLogUtil.addToAddtnlLogParams(request,csvConfig);
        }
        if(existColsArr != null) {
            for(int colIdx=0; colIdx<existColsArr.length; colIdx++) {
                int index = ic.fieldNames.indexOf(existColsArr[colIdx]);
                // Every matching column must exist in the file and must not be excluded with -2.
                // The first one that fails aborts the import with its name.
                if( (index == -1) || (ic.dataTypes.get(index).equals(new Long(-2))) ) {
                    throw new ZDBException(ZDBImportErrorCodes.SELECTED_MATCHEDCOLS_MISMATCH,new Object[]{existColsArr[colIdx]},null);
                }
            }
        }

        if(request.getAttribute("COMMENTCHAR") != null
                && !((String)request.getAttribute("COMMENTCHAR")).trim().equals("")) {
            // Only the first character of COMMENTCHAR is used. Because this runs after the logging
            // above, the log shows the comment character from before this override.
            char commentChar = ((String)request.getAttribute("COMMENTCHAR")).charAt(0);
            ic.commentChar = commentChar;
        }

    }

	
	// Routes a report API action to its handler, holding the DDL/DML lock around it when required
	private void handleFormRequest(ZDBRequestHttpImpl request, HttpServletResponse resp) throws Exception {
		Boolean integMode = (Boolean) request.getAttribute("ZOHO_INTEGRATION");
		boolean isIntegMode = integMode != null ? integMode.booleanValue() : false;
		Long objId = request.getOptionalLongParam("OBJID");
		Long dbId = request.getOptionalLongParam("DBID");
		if(objId != null) {
			ViewConfig config = ZDBCacheAPI.getConfig(objId, request);
			request.setAttribute("TABLENAME", (String) config.viewDet[1]);
			dbId = (Long) config.viewDet[6];
			DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, request);
			Object[] dbDet = dbConf.getDBDetails();
			request.setAttribute("DBNAME", dbDet[1]);
		}
		// to get the DBNAME
		if(dbId != null)
		{
			DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, request);
			Object[] dbDet = dbConfig.getDBDetails();
			request.setAttribute("DBNAME", dbDet[1]);
		}
		String tableName = (String) request.getAttribute("TABLENAME");
		String dbName = (String) request.getAttribute("DBNAME");
		Long zuId = Long.parseLong((String) request.getAttribute("ZUID"));
		String sqlQuery = request.getParam("ZOHO_SQLQUERY");
		Object[] details = null;
		String whichView = "";
		if(sqlQuery != null) {
			String criteria = ZDBSecurityAPI.getCriteria(request);
			if(criteria != null) {
				throw new ZDBException(INVALID_CRITERIA_SQL_EXPORT,null,null);
			}
			whichView = "SHEET";
		} else if(ZDBReportAPIUtil.isViewNameRequired(request.request)) {
			details = getTableDetails(request, true, false);
		}
		String operation = request.getRequiredParam("ZOHO_ACTION");
		String responseType = request.getRequiredParam("ZOHO_OUTPUT_FORMAT"); //No I18N
		String[] viewTypes = {"SHEET", "REPORT", "ANALYSIS", "PIVOT", "SUMMARY", "SHEET", "SHEET", "DASHBOARD"}; // No I18N
		int view = -1;
		if (details == null) {
			if(dbId == null){
				Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId, request);
				String sql = SQLQueryAPI.getSQLString("ZDBGetDBID",new Object[][]{{"DBNAME",dbName},{"OWNER_ZUID",zuId}}); //No I18N
				dbId = (Long)SQLQueryAPI.getFirstValue(sql,new RptSQLAdapter(zsoId.toString()));
			}
			ZDBReportExceptionAPI.throwDBNotPresent(dbId,request);
		} else {
			objId = (Long) details[0];
			dbId = (Long) details[2];
			view = (Integer) details[3];
			whichView = viewTypes[view];
			request.setAttribute("OBJID", objId);
			request.setAttribute("DESCRIPTION", (String) details[4]);
		}
		request.setAttribute("WHICHVIEW",whichView);
		request.setAttribute("DBID",dbId);
		ZDBActionRule zRule = (ZDBActionRule) request.getAttribute("__ZDB_ACTIONRULE__");
		String operationModel = zRule == null ? null : zRule.dbOperationType; //DDL,DML,DMLORDDL; no rule where the sign-in service matched none
		String startDateTime = DBLocking.getCurrentDateTimeAsString();
		String opType = (objId != null && operationModel != null && operationModel.equals("DML")) ? "DML" : (objId != null && operationModel != null && operationModel.equals("DMLORDDL")) ? "DMLORDDL" : (objId != null && operationModel != null && operationModel.equals("DDL")) ? "DDL" : null;
		if(opType != null && (DBLocking.getDDLDMLLockenable() || DBLocking.getDDLDMLLockStatsEnable())) {
			DBLocking.ddldmlLock(opType,true,objId,operation,request,startDateTime);
		}
		try
		{
			if("EXPORT".equalsIgnoreCase(operation)) {
				long exportAPIId = getExportAPIId(whichView, responseType);
				// Get the serviceId with dbId and get the checkAPIFreq
				long serviceId = ZDBPaymentAPI.getServiceId(dbId, request);
				ZDBFrequencyAPI.throwIfAPIFreqExceeded(zuId, exportAPIId, request, serviceId);
				if(sqlQuery != null) {
					ZDBSecurityAPI.validateIfDBOwner(dbId,request, " "+I18NAPI.getValForRequest(request, "zrpt.java.api.to_export"));
					handleSQLExport(sqlQuery, request, resp, whichView, responseType, dbName, dbId);
				} else {
					ZDBSecurityAPI.validateIfOperationAllowed(objId,request, "CANEXPORT", I18NAPI.getValForRequest(request, "zrpt.java.api.to_export"));
					handleExport(objId, request, resp, whichView, zuId, responseType, dbName, tableName, dbId);
				}
			} else if("ADDROW".equalsIgnoreCase(operation)) {
				ZDBCommonExceptionAPI.checkAndThrowifDDLLockEnabledforDbObj(objId, request);
				ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
				if(vc.isSnapshotTable()) {
					throw new ZDBException(ZDBMetaDataErrorCodes.SNAPSHOT_TABLE_DATAMOD,new Object[]{vc.getDisplayName()},null);
				}
				DesignViewController.checkAndThrowIfSystemDBObj(request, objId, !request.getBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK", false), ZDBMetaDataErrorCodes.SYSTEM_TABLE_DATA_MOD);
				ZDBSecurityAPI.validateIfOperationAllowed(objId,request, "CANADD", " "+I18NAPI.getValForRequest(request, "zrpt.java.api.add_row_table"));
				ZDBReportExceptionAPI.checkAndThrowInvalidRespFormatForDML(responseType, "ADDROW");
				String criteria = ZDBSecurityAPI.getCriteria(request);
				if(criteria != null) {
					throw new ZDBException(INVALID_ADDROW_PARAM,null,null);
				}
				updateData(objId, 1, request, resp, responseType, dbName);
			} else if("AUTOGENREPORTS".equalsIgnoreCase(operation)) {
				ZDBSecurityAPI.validateIfDBOwnerForObject(objId,request, I18NAPI.getValForRequest(request, "zrpt.metadata.throw_exception.to_create_rpt"));
				DesignViewController.checkAndThrowIfSystemDBObj(request, objId, !request.getBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK", false), ZDBMetaDataErrorCodes.SYSTEM_TABLE_DATA_MOD);
				ZDBReportExceptionAPI.checkAndThrowInvalidRespFormatForDML(responseType, null);
				autoGenerateReport(objId, request, resp);
			} else if("CREATESIMILARVIEWS".equalsIgnoreCase(operation)) {
				Long parentViewId = objId;
				String folderName = request.getRequiredParam("ZOHO_FOLDERNAME"); //No I18N
				Long folderId = getFolderIdFromFolderName(dbId, folderName);
				if(folderId == null) {
					throw new ZDBException(ZDBMetaDataErrorCodes.FOLDER_NOT_PRESENT, new Object[] {folderName}, null);
				}
				request.setAttribute("FOLDERID",folderId);
				Object[] data = getTableDetails(request, true, false, zuId, dbName, request.getRequiredParam("ZOHO_REFVIEW"));
				Long refObjId = (Long) data[0];
				ZDBSecurityAPI.validateIfOperationAllowed(parentViewId,request, "CANREAD", " "+I18NAPI.getValForRequest(request, "zrpt.metadata.throw_exception.create_similar_rpt"));
				ZDBSecurityAPI.validateIfOperationAllowed(refObjId,request, "CANREAD", " "+I18NAPI.getValForRequest(request, "zrpt.metadata.throw_exception.create_rpt_similar"));
				HashMap hm = new HashMap();
				new ZDBViewTemplate().createViewsFromTable(parentViewId, refObjId, folderId, request, hm);
				ZDBReportAPIResponse.getResponseForCreateSimilarView(request, resp.getWriter());
			} else if("HIDECOLUMN".equalsIgnoreCase(operation) || "SHOWCOLUMN".equalsIgnoreCase(operation)) {
				String[] columnNames = request.getParameterValues("ZOHO_COLUMNNAME");
				if(!ZDBSecurityAPI.hasModifyPermission(objId, request)) {
					throw new ZDBException(NOT_PERMITTED_OPERATION, new Object[] {ZDBSecurityAPI.getFullName()}, null);
				}
				ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
				ArrayList<Object[]> result = ZDBReportAPIMetaData.hideOrShowColumns(operation, request, vc, columnNames);
				ZDBReportAPIResponse.getResponseForHideOrShowColumn(request, resp.getWriter(), result);
			} else if("CREATEANALYSISVIEW".equalsIgnoreCase(operation)) {
				ZDBSecurityAPI.validateIfDBOwner(dbId, request,I18NAPI.getValForRequest(request, "zrpt.metadata.throw_exception.to_create_rpt"));
				ZDBReportExceptionAPI.checkAndThrowInvalidRespFormatForDML(responseType, null);
				createAnalysisView(objId, request, resp, responseType, dbId, zuId, false);
			} else if("RESETANDUPDATEANALYSISVIEW".equalsIgnoreCase(operation)) {
				ZDBSecurityAPI.validateIfDBOwner(dbId, request,I18NAPI.getValForRequest(request, "zrpt.metadata.throw_exception.to_create_rpt"));
				ZDBReportExceptionAPI.checkAndThrowInvalidRespFormatForDML(responseType, null);
				createAnalysisView(objId, request, resp, responseType, dbId, zuId, true);
			} else if("CREATEDASHBOARD".equalsIgnoreCase(operation)) {
				ZDBSecurityAPI.validateIfDBOwner(dbId,request, I18NAPI.getValForRequest(request, "zrpt.metadata.throw_exception.to_do_operation"));
				ZDBReportExceptionAPI.checkAndThrowInvalidResponseFormat("JSON", responseType, operation);
				createDashboard(request, resp, dbId);
			} else if("UPDATE".equalsIgnoreCase(operation)) {
				ZDBCommonExceptionAPI.checkAndThrowifDDLLockEnabledforDbObj(objId, request);
				ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
				if(vc.isSnapshotTable()) {
					throw new ZDBException(ZDBMetaDataErrorCodes.SNAPSHOT_TABLE_DATAMOD,new Object[]{vc.getDisplayName()},null);
				}
				DesignViewController.checkAndThrowIfSystemDBObj(request, objId, !request.getBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK", false), ZDBMetaDataErrorCodes.SYSTEM_TABLE_DATA_MOD);
				ZDBSecurityAPI.validateIfOperationAllowed(objId,request, "CANMODIFY", " "+I18NAPI.getValForRequest(request, "zrpt.java.api.modify_row_table"));
				ZDBReportExceptionAPI.checkAndThrowInvalidRespFormatForDML(responseType, "UPDATE");
				updateData(objId, 2, request, resp, responseType, dbName);
			} else if("DELETE".equalsIgnoreCase(operation)) {
				ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
				if(vc.isSnapshotTable()) {
					throw new ZDBException(ZDBMetaDataErrorCodes.SNAPSHOT_TABLE_DATAMOD,new Object[]{vc.getDisplayName()},null);
				}
				DesignViewController.checkAndThrowIfSystemDBObj(request, objId, !request.getBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK", false), ZDBMetaDataErrorCodes.SYSTEM_TABLE_DATA_MOD);
				ZDBSecurityAPI.validateIfOperationAllowed(objId,request, "CANDELETEALL", " "+I18NAPI.getValForRequest(request, "zrpt.metadata.throw_exception.to_del_data"));
				handleDelete(request, resp, responseType, objId, dbName, tableName);
			} else if("CREATETABLEINFO".equals(operation)) {
				createTableInfo(request, resp, objId, dbName, tableName);
			} else if("CHECKTABLEINFO".equals(operation)) {
				checkTableInfo(request, resp, objId, dbName, tableName);
			} else if("SHARE".equals(operation)) {
				ZDBReportExceptionAPI.checkAndThrowInvalidRespFormatForDML(responseType, "SHARE");
				boolean isDomainAdmin = ZDBDomainAPI.isClientPortalAdminForDB(dbId, request);
				String domainName = request.getParam("ZOHO_DOMAINNAME");
				ZDBDomainMap zdm = request.getDomainMap();
				boolean isCustomDomain = zdm.isCustomDomain();
				if((isDomainAdmin && domainName != null) || isCustomDomain) {
					ZDBDomainMap dm = zdm;
					if(!isCustomDomain) {
						dm = ZDBDomainAPI.getDomainMap(domainName);
					}
					if(dm == null) {
						throw new ZDBException(DOMAIN_NOT_EXIST, null, null);
					}
					if(!dm.isAdminUser(request) && !isCustomDomain) {
						throw new ZDBException(DOMAIN_DOES_NOT_BELONGS_TO_USER, null, null);
					}
					ZDBShareAPI.share(request, dbId, isIntegMode, true);
				} else {
					if(domainName != null) {//other domains
						throw new ZDBException(DOMAIN_DOES_NOT_BELONGS_TO_USER, null, null);
					}
					ZDBShareAPI.share(request, dbId, isIntegMode, false);
				}
				resp.getWriter().write(ZDBReportAPIResponse.getResponseForShare(responseType, request));
			} else if("REMOVESHARE".equals(operation)) {
				ZDBReportExceptionAPI.checkAndThrowInvalidRespFormatForDML(responseType, "REMOVESHARE");
				boolean isDomainAdmin = ZDBDomainAPI.isClientPortalAdminForDB(dbId, request);
				String domainName = request.getParam("ZOHO_DOMAINNAME");
				if(isDomainAdmin && domainName != null) {
					ZDBDomainMap dm = ZDBDomainAPI.getDomainMap(domainName);
					if(dm == null) {
						throw new ZDBException(DOMAIN_NOT_EXIST, null, null);
					}
					if(!dm.isAdminUser(request)) {
						throw new ZDBException(DOMAIN_DOES_NOT_BELONGS_TO_USER, null, null);
					}
					ZDBShareAPI.removeShare(request, dbId, isIntegMode, true);
				} else {
					if(domainName != null) {
						throw new ZDBException(DOMAIN_DOES_NOT_BELONGS_TO_USER, null, null);
					}
					ZDBShareAPI.removeShare(request, dbId, isIntegMode, false);
				}
				resp.getWriter().write(ZDBReportAPIResponse.getResponseForShare(responseType, request));
			} else if("ADDDBOWNER".equals(operation)) {
				ZDBReportExceptionAPI.checkAndThrowInvalidRespFormatForDML(responseType, "ADDDBOWNER");
				validateForDomainAPI(dbId, request);
				ZDBShareAPI.addDBOwners(request, dbId);
				resp.getWriter().write(ZDBReportAPIResponse.getResponseForShare(responseType, request));
			} else if("REMOVEDBOWNER".equals(operation)) {
				ZDBReportExceptionAPI.checkAndThrowInvalidRespFormatForDML(responseType, "REMOVEDBOWNER");
				validateForDomainAPI(dbId, request);
				ZDBShareAPI.removeDBOwners(request, dbId);
				resp.getWriter().write(ZDBReportAPIResponse.getResponseForShare(responseType, request));
			} else if(!isIntegMode && "GETSHAREINFO".equals(operation)) {
				ZDBSecurityAPI.validateIfDBOwnerAndNotDBAdmin(dbId,request,"");
				HashMap userPermInfoMap = UserPermissionsController.getShareDetailsForDB(dbId, request);
				HashMap userPermInfoMapForDomain = new HashMap();
				boolean isClientPortalAdmin = ZDBDomainAPI.isClientPortalAdminForDB(dbId, request);
				List<String> zaIds = null;
				if(isClientPortalAdmin) {
					zaIds = ZDBDomainAPI.getZAIDsForZuid(request.getZUID());
					for(int i=0; i<zaIds.size(); i++) {
						String zaId = zaIds.get(i);
						HashMap userPermInfoMapDomain = UserPermissionsController.getShareDetailsForDB(dbId, request, zaId);
						userPermInfoMapForDomain.put(zaId, userPermInfoMapDomain);
					}
				}
				HashMap groupPermInfoMap = UserPermissionsController.getGroupPermissionsForDB(dbId,null, request);
				if("JSON".equalsIgnoreCase(request.getParameter("ZOHO_OUTPUT_FORMAT"))) {
					resp.getWriter().write(ZDBReportAPIResponse.getJSONResponseForShareInfo(dbId, userPermInfoMap, userPermInfoMapForDomain, groupPermInfoMap, request, isClientPortalAdmin, zaIds));
				} else {
					resp.getWriter().write(ZDBReportAPIResponse.getXMLResponseForShareInfo(dbId, userPermInfoMap, userPermInfoMapForDomain, groupPermInfoMap, request, isClientPortalAdmin, zaIds));
				}
			} else if("GETRELATEDTABLES".equals(operation)) {
				Map<String,ArrayList<String>> relTablesMap = new HashMap<String,ArrayList<String>>();
				String tableNames = request.getRequiredParam("ZOHO_TABLE_NAME"); //No I18N
				if(tableNames.trim().length()==0)
				{
					throw new ZDBException(TABLE_NAME_NOT_SPECIFIED, new Object[] {request.getDomainMap().getSupportMailId(request)}, null);
				}
				String[] tables = tableNames.split(",");
				List<String> tablesList=new ArrayList<String>(Arrays.asList(tables));
				String childTablesQry = SQLQueryAPI.getSQLString("ZDBGetChildTablesFromConstrainDef", new Object[][]{{"DBID",dbId}}); // No I18N
				ArrayList<Object[]> lookUpTablesList = SQLQueryAPI.getAsListOfArray(childTablesQry,new RptSQLAdapter(dbId));
				for(int i=0; i<lookUpTablesList.size(); i++)
				{
					Object[] relTables = lookUpTablesList.get(i);
					String parent = relTables[0].toString();
					String child = relTables[1].toString();
					if(tablesList.contains(parent) && tablesList.contains(child))
					{
						ArrayList<String> parentRelTables = relTablesMap.get(parent);
						ArrayList<String> childRelTables = relTablesMap.get(child);
						if(parentRelTables == null)
						{
							parentRelTables = new ArrayList<String>();
							relTablesMap.put(parent, parentRelTables);
						}
						if(childRelTables == null)
						{
							childRelTables = new ArrayList<String>();
							relTablesMap.put(child, childRelTables);
						}
						parentRelTables.add(child);
						childRelTables.add(parent);
					}
				}
				if(responseType.equalsIgnoreCase("XML")) {
					resp.getWriter().write(ZDBReportAPIResponse.getResponseForRelatedTablesInXML(relTablesMap,tablesList,request));
				}
			}else if(!isIntegMode && (operation.equalsIgnoreCase("ADDCOLUMN")||operation.equalsIgnoreCase("DELETECOLUMN") || operation.equals("RENAMECOLUMN"))) {
				handleColumnAPIActions(operation, request, resp, isIntegMode);
			} else if(operation.equalsIgnoreCase("ZRNLPMAPPERQA")){
				ZDBSecurityAPI.validateIfDBOwnerForObject(objId,request,I18NAPI.getValForRequest(request, "zrpt.metadata.throw_exception.to_update_rpt"));
				ZDBReportExceptionAPI.checkAndThrowInvalidRespFormatForDML(responseType, null);
				ZRNLPUtil.invokeNLPMapperModule(dbId, request, resp, responseType, zuId);
			}
			else {
				ZDBReportExceptionAPI.throwInvalidAction(operation);
			}
		}	
		finally {
			if(opType != null && (DBLocking.getDDLDMLLockenable() || DBLocking.getDDLDMLLockStatsEnable())) {
				DBLocking.ddldmlLock(opType,false,objId,operation,request,startDateTime);
			}
		}
	}

/**
 * A null dbId selects the general client-portal admin check rather than the per-database one.
 */
private boolean validateForDomainAPIwithoutDB(ZDBRequest request) throws Exception
{
	return validateForDomainAPI(null, request);
}

/**
 * Returns true only for a client-portal admin, or a plugin domain, that names an existing domain
 * it administers. It throws for an unknown domain, a non-admin, or a name sent by anyone else, and
 * returns false when no domain name is given.
 */
private boolean validateForDomainAPI(Long dbId, ZDBRequest request) throws Exception
{
	boolean isDomainAdmin = dbId != null ? ZDBDomainAPI.isClientPortalAdminForDB(dbId, request) : ZDBDomainAPI.isClientPortalAdmin(request);
	String domainName = request.getParam("ZOHO_DOMAINNAME");
	if( isDomainAdmin || request.getDomainMap().isPluginDomain()  )
	{
		if( domainName != null )
		{
			ZDBDomainMap dm = ZDBDomainAPI.getDomainMap(domainName);
			if( dm == null )
			{
				throw new ZDBException(DOMAIN_NOT_EXIST, null, null);
			}

			if( ! dm.isAdminUser(request) )
			{
				throw new ZDBException(DOMAIN_DOES_NOT_BELONGS_TO_USER, null, null);
			}
			else
			{
				return true;
			}
		}
	}
	else if( domainName != null )
	{
		throw new ZDBException(DOMAIN_DOES_NOT_BELONGS_TO_USER, null, null);
	}
	return false;
}

private void handleColumnAPIActions(String operation, ZDBRequestHttpImpl request, HttpServletResponse resp, boolean isIntegMode) throws Exception
{
	String responseStr = "";
	if( operation.equalsIgnoreCase("ADDCOLUMN"))
	{	
		Boolean isAddLookupColumn = request.getParam("ZOHO_DATATYPE", "").equals("LOOKUP");
		
		if(isAddLookupColumn){
			addLookupColumn(request, resp);
		}
		else{
			addNewColumn(request, isIntegMode);
		}
		
		
		// A missing ZOHO_ISHIDE counts as false.
		boolean isHide = request.getOptionalBooleanParam("ZOHO_ISHIDE")!=null?request.getOptionalBooleanParam("ZOHO_ISHIDE"):false;
		
		// Hiding runs only after the column is created, so the column already exists in the view.
		if(isHide){
			Long objId = null;
			// In integration mode the object id must come as a request parameter; otherwise it is
			// read from a request attribute.
			if(isIntegMode){
				objId = request.getRequiredLongParam("OBJID");
			}
			else{
				objId = (Long)request.getAttribute("OBJID");
			}

			ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
			String columnNames[] = new String[1];
			columnNames[0] = request.getRequiredParam("ZOHO_COLUMNNAME");
			ZDBReportAPIMetaData.hideOrShowColumns("HIDECOLUMN", request, vc, columnNames);
		}
		
		responseStr ="Column created successfully";
		
		
	}
	else if( operation.equalsIgnoreCase("DELETECOLUMN"))
	{	
		if(isIntegMode){
			DesignViewController.moveColToTrash(request, resp);
			// Returns early, so nothing is written here for this case.
			return;
		}
		deleteColumn(request, isIntegMode);
		responseStr ="Column deleted successfully";
		
	}
	else if( operation.equals("RENAMECOLUMN") )
	{
		renameColumn(request, isIntegMode);
		responseStr ="Column renamed successfully";
	}
	// Any value other than JSON, including none, gives XML. An unmatched operation still writes a
	// response with an empty message.
	if("JSON".equalsIgnoreCase(request.getParameter("ZOHO_OUTPUT_FORMAT")))
	{
		resp.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(request, responseStr));
	}
	else
	{
		resp.getWriter().write(ZDBReportAPIResponse.getResponseForXML(request, responseStr));
	}
	
}

public static void handleExport(Long objId, ZDBRequestHttpImpl request, HttpServletResponse resp, String whichView, Long zuId, String responseType, String dbName, String tableName, Long dbId) throws Exception
{
	ViewConfig config = ZDBCacheAPI.getConfig(objId, request);
	ZADataReqScanner scanner = new ZADataReqScanner();
	// XLS export requires ZOHO_WHATTO, checked against the view type.
	if(responseType.equalsIgnoreCase("XLS")){
		String whatTo = request.getRequiredParam("ZOHO_WHATTO");
		validateWhatToForXLS(whatTo,whichView);
	}
	// Pivot, analysis and summary views are exported through their own grid type
	if(whichView.equalsIgnoreCase( "PIVOT" ) || whichView.equalsIgnoreCase( "ANALYSIS" ) || whichView.equalsIgnoreCase("SUMMARY"))
	{		
		Long parentViewId = (Long)config.viewDet[9];
		DataObject dbObj = ZDBMetaDataFetchUtil.getDOForAnalysis(request, objId);
		scanner.setDO(dbObj);
		
		String gridType ="";
		if(whichView.equalsIgnoreCase("SUMMARY")){
			gridType ="summarysheet";
		}
		else if(whichView.equalsIgnoreCase("PIVOT")){
			gridType ="pivotsheet";
		}
		else if(whichView.equalsIgnoreCase("ANALYSIS")){
			gridType ="analysissheet";
		}
		// "under" overrides the grid type for all three views; the default is "view".
		if(request.getParam("ZOHO_WHATTO", "view").equalsIgnoreCase("under"))
		{
			gridType="VUDSheet";
		}
		// Parameter order is dbId, objId, parentViewId, gridType.
		Object[] dbsvParams	= {dbId, objId, parentViewId, gridType};
		scanner.setDBSVParams(dbsvParams);
	}
	// The API's criteria (ZOHO_CRITERIA) narrow a table's rows: the table grid reads them as its complex filter.
	String criteria = ZDBReportAPIUtil.getAPICriteria(objId, request);
	if(whichView.equalsIgnoreCase("SHEET") && criteria.length() > 0) {
		request.setAttribute("COMPLEXFILTERWHERE", new ZDBReportAPICriteria().parseCriteria(criteria, config, request)[1]);
	}
	handleExportWithResp(request, resp, responseType, config, scanner, objId, dbId, tableName, whichView);
}

private void handleSQLExport(String sql, ZDBRequestHttpImpl request, HttpServletResponse resp, String whichView, String responseType, String dbName, Long dbId) throws Exception {
	ZohoDBConversion conv = new ZohoDBConversion(request, dbId);
	conv.genViewCols = true;
	boolean metadata = request.getBooleanParam( "ZOHO_METADATA", false );
	if(metadata) {
		conv.isMetaDataNeeded = true;
	}
	conv.setIsNewAliasNamePropEnabled(true);
	SelectQueryStatement sqlStmt = conv.getConvertedSelectQuery(dbId, sql, -1L);
	long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId, request);
	Long allowedNumRowsForUser = ZohoDBConversion.getQryTblRowLimitForUser(zuId);
	// The per-user row limit must be applied before the statement is read back, so that convSQL
	// carries the limit clause.
	conv.checkAndAppendLimitClause(allowedNumRowsForUser);
	sqlStmt = conv.getZohodbSelectQuery();
	String convSQL = sqlStmt.toString();
	ZDBDataSetModel tdm = new ZDBDataSetModel(conv.viewCols);
	try
	{
		// XLS and metadata output load the whole result into tdm; every other type streams the
		// rows instead.
		if( responseType.equalsIgnoreCase("XLS")|| metadata ){
			ColDBQueryAPI.getResultObject(new Object[]{tdm, convSQL}, new QueryDataFetcher((long) dbId, request) {
				@Override
				public Object fetchData(Object[] args, Adapter adpt) throws Exception {
					ZDBDataSetModel tdm = (ZDBDataSetModel) args[0];
					String convSQL = (String) args[1];
					SQLQueryAPI.updateDataSetModel(tdm, convSQL, null, adpt);
					return null;
				}
			}, SQLQueryAPI.getAdapter(dbId, true, conv.getTimeExceedErrorMessage(), MonitorSlowQueries.CLOUD_SQL_EXPORT_MAX_TIME.longValue(), ZDBReportAPIServlet.class.getName(), request));
		}
		else {
			ColDBQueryAPI.processStreamingExportLargeDataSetHandler(request, tdm, dbId, conv.getDependentTablesObjList(), convSQL, null, 1, true, conv.getTimeExceedErrorMessage() , true);
		}
	}
	catch(ZDBSQLException zse) {
		// Query errors are re-raised by the converter against the SQL as the caller sent it, not
		// the converted form.
		conv.throwSqlException(zse, sql);
	}
	if(metadata) {
		conv.executeMetaSelectQry( conv.getSelectQueryMetadata() );
		List list = conv.selQueryResultSetMetadata;
		List dateList = conv.dateSelectColumnsList;
		for(int i=0; i< dateList.size(); i++) {
			// dateList holds 1-based column positions, so a value of 3 marks list entry 2; that
			// column's type slot becomes TIMESTAMP.
			Object[] arr = (Object[])(Object[]) list.get( ( (Integer) dateList.get(i) ).intValue() - 1);
			arr[1] = java.sql.Types.TIMESTAMP;
		}
		ZDBRow dTypeRow = new ZDBRow(tdm, conv.viewCols.size());
		for( int j=0; j< list.size(); j++ ) {
			Object[] arr = (Object[]) (Object[]) list.get( j );
			ZDBCell cell = getCell(conv.viewCols, j, (Object) arr[1]);
			dTypeRow.add(cell);
		}
		// Metadata rows go above the data in a fixed order: data types at 0, table names at 1,
		// subtypes at 2, subtype ids at 3.
		addRowInDataModel( tdm, 0, dTypeRow );
		createAndAddRowInDataModel( conv.viewCols, tdm, conv.selTableList, 1 );
		createAndAddRowInDataModel( conv.viewCols, tdm, conv.subTypeList, 2 );
		createAndAddRowInDataModel( conv.viewCols, tdm, conv.subTypeIdList, 3 );
	}
	// Rows 0 to getRowCount() are exported, so any metadata rows added above are included.
	handleExportWithResp( request, resp, responseType, null, null, null, dbId, "", whichView, true, conv.viewCols, tdm, 0, tdm.getRowCount());
}

private void createAndAddRowInDataModel( ArrayList<Object[]> viewCols, ZDBDataSetModel tdm, ArrayList<String> list, int index)
{
	// An empty list adds no row at all.
	if(list.size() <= 0) {
		return;
	}
	ZDBRow row = new ZDBRow(tdm, viewCols.size());
	for( int k=0; k< list.size(); k++)
	{
		String value = (String) list.get( k );
		ZDBCell cell = getCell(viewCols, k, value);
		row.add(cell);
	}
	addRowInDataModel(tdm, index, row);
}

private ZDBCell getCell( ArrayList<Object[]> viewCols,int j, Object value){
	// The descriptor is cloned so that setting slot 17 to PLAIN changes only this cell, not the
	// shared entry in viewCols.
	Object[] clonedArr = (Object[]) ((Object[]) (Object[]) viewCols.get( j )).clone();
	clonedArr[17] = ZDBUserDefinedTypeAPI.PLAIN;
	return new ZDBCell(value, value, clonedArr);
}

private void addRowInDataModel(ZDBDataSetModel tdm, int index, ZDBRow row) {
	// An empty model takes the row by plain append, so the index is ignored then.
	if(tdm.getRowCount() > 0) {
		tdm.addRow(index, row);
	}
	else {
		tdm.addRow(row);
	}
}

private static void handleExportWithResp(ZDBRequestHttpImpl request, HttpServletResponse resp, String responseType, ViewConfig config, ZADataReqScanner scanner, Long objId, Long dbId, String tableName, String whichView) throws Exception {
	// Defaults for a view export: no column list or model, and -1 for both row bounds.
	handleExportWithResp(request, resp, responseType, config, scanner, objId, dbId, tableName, whichView, false, null, null, -1, -1);
}

	/**
	 * Accepts one or more JavaScript identifiers joined by dots, such as "cb" or
	 * "app.handlers.onData". Anything with brackets, parentheses, spaces or quotes fails, so only
	 * a plain name is echoed into the response.
	 */
	private static final Pattern CALLBACK_FUNCTION_PATTERN = Pattern.compile("^[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*$");

	/**
	 * Writes the requested view (or SQL query result) to the response in the
	 * requested format (CSV, XLS, XML, JSON, PDF, HTML or IMAGE) and records
	 * the API usage afterwards.
	 */
	private static void handleExportWithResp(ZDBRequest request, HttpServletResponse resp, String responseType, ViewConfig config, ZADataReqScanner scanner, Long objId, Long dbId, String tableName, String whichView, boolean isSQLQuery, ArrayList<Object[]> sqlViewCols, ZDBDataSetModel tdm, int startIndex, int endIndex) throws Exception 
	{
		// This runs before any output is written. Slots 0, 1 and 2 of its result are used only
		// when usage is recorded at the end, and they belong to the originally requested object
		// even if HTML "base" export switches to another one.
		Object[] exportReqDetails = isExportAPIAllowed(whichView, responseType, objId, dbId, request);
		int noOfRows = 0;
		// Stays 0 except for dashboard exports, whose exporters return the units to record.
		float units = 0;
		ZDBGrid grid = null;
		// Dashboards can only be exported as PDF or HTML. This check comes before the format
		// branches so other formats never reach dashboard config.
		if(whichView.equals("DASHBOARD") && ( !responseType.equalsIgnoreCase("PDF") && !responseType.equalsIgnoreCase("HTML"))) {
			throw new ZDBException(INVALID_API_PARAM,new Object[]{responseType,"ZOHO_OUTPUT_FORMAT","PDF and HTML"},null);
		}
		else if(responseType.equalsIgnoreCase("CSV")) 
		{
			if(!isSQLQuery) 
			{
				grid = ZDBExportUtil.getGridForSpecificViews(request, config, scanner, whichView, request.getParam("ZOHO_WHATTO", "view"), null, objId, responseType);
				ZDBExportAPI.exportViewAsCSV(resp.getWriter(), grid, getExportSettings(request, config.viewCols, dbId),request);
			}
			else 
			{
				ZDBExportAPI.exportViewAsCSV(resp.getWriter(), sqlViewCols, startIndex, endIndex, tdm, getExportSettings(request, sqlViewCols, dbId));
			}
		} 
		else if(responseType.equalsIgnoreCase("XLS")) 
		{
			if(!isSQLQuery) 
			{
				grid = ZDBExportUtil.getGridForSpecificViews(request, config, scanner, whichView, request.getParam("ZOHO_WHATTO", "view"), null, objId, responseType);
				ZDBXLSExport.exportViewAsXLS(grid, resp.getOutputStream(), getXLSExportSettings(request, config.viewCols, dbId),request,objId,resp);
				// The XLS count comes from the total records count and is narrowed from long to
				// int. The fallback below would use the total row count instead.
				noOfRows = new Long(grid.tableData.getTotalRecordsCount()).intValue();
			}
			else 
			{
				ZDBXLSExport.exportViewAsXLS(resp.getOutputStream(),sqlViewCols, startIndex, endIndex, tdm, getXLSExportSettings(request, sqlViewCols, dbId),request,objId,resp,grid);
			}
		} 
		else if(responseType.equalsIgnoreCase("XML")) 
		{
			// The prefix and criteria must be written before the rows, and the suffix after them,
			// or the XML document is not well formed.
			ZDBReportAPIResponse.getPrefixRespForXML(resp.getWriter(), request);
			String criteria = ZDBSecurityAPI.getCriteria(request);
			ZDBReportAPIResponse.getCriteriaRespForXML(resp.getWriter(), criteria);
			if(!isSQLQuery) 
			{
				grid = ZDBExportUtil.getGridForSpecificViews(request, config, scanner, whichView, "view", null, objId, responseType);
				ZDBExportAPI.exportViewAsXML(resp.getWriter(), grid, getExportSettings(request, config.viewCols, dbId), request, true);
			} 
			else 
			{
				ZDBExportAPI.exportViewAsXML(resp.getWriter(),sqlViewCols, startIndex, endIndex, tdm, getExportSettings(request, sqlViewCols, dbId), request, true);
			}
			ZDBReportAPIResponse.getSuffixRespForXML(resp.getWriter());
		} 
		else if(responseType.equalsIgnoreCase("JSON")) 
		{
            // Boolean.valueOf gives true only for "true" in any case. A missing or other value
            // selects the wrapped JSON format.
            boolean useKeyValFormat = Boolean.valueOf(request.getParameter("KEY_VALUE_FORMAT"));
            if(useKeyValFormat)
            {
                String jsFunc = request.getParam("ZOHO_CALLBACK_FUNCTION");
                // The name is checked before anything is written, so a rejected callback produces
                // an error instead of a half-written padded response.
                if(jsFunc != null && !CALLBACK_FUNCTION_PATTERN.matcher(jsFunc).matches())
                {
                    throw new ZDBException(INVALID_API_PARAM,new Object[]{jsFunc,"ZOHO_CALLBACK_FUNCTION","a JavaScript function name"},null);
                }
                if(jsFunc != null)
                {
                    // With a callback, the body is wrapped as name( ... ); so it can be loaded as
                    // a script. Without one, plain key/value JSON is written.
                    resp.getWriter().write(jsFunc + "(");
                }
                if(!isSQLQuery) 
                {
                    grid = ZDBExportUtil.getGridForSpecificViews(request, config, scanner, whichView, request.getParam("ZOHO_WHATTO", "view"), null, objId, responseType);
                    ZDBExportAPI.exportViewAsJsonKeyValFormat(resp.getWriter(), grid, getExportSettings(request, config.viewCols, dbId), request);
                } 
                else 
                {
                        ZDBExportAPI.exportViewAsJsonKeyValFormat(resp.getWriter(),sqlViewCols, startIndex, endIndex, tdm, getExportSettings(request, sqlViewCols, dbId), request);
                }
                if(jsFunc != null)
                {
                    resp.getWriter().write(");");
                }
            }
            else
            {
                ZDBReportAPIResponse.getPrefixRespForJSON(resp.getWriter(), request);
                String criteria = ZDBSecurityAPI.getCriteria(request);
                boolean isValidJSON = request.getBooleanParam("ZOHO_VALID_JSON", false);
                ZDBReportAPIResponse.getCriteriaRespForJSON(resp.getWriter(), criteria, isValidJSON);
                if(!isSQLQuery) 
                {
                    grid = ZDBExportUtil.getGridForSpecificViews(request, config, scanner, whichView, request.getParam("ZOHO_WHATTO", "view"), null, objId, responseType);
                    ZDBExportAPI.exportViewAsJSON(resp.getWriter(), grid, getExportSettings(request, config.viewCols, dbId), request, true);
                } 
                else 
                {
                    ZDBExportAPI.exportViewAsJSON(resp.getWriter(),sqlViewCols, startIndex, endIndex, tdm, getExportSettings(request, sqlViewCols, dbId), request, true);
                }
                ZDBReportAPIResponse.getSuffixRespForJSON(resp.getWriter(), request);
            }
		} 
		else if(responseType.equalsIgnoreCase("PDF")) 
		{
			String title = "";
			String desc = "";
			if(!isSQLQuery) 
			{
				desc = (String)config.viewDet[10];
			}
			if(whichView.equalsIgnoreCase("ANALYSIS")
					||whichView.equalsIgnoreCase("PIVOT")
					||whichView.equalsIgnoreCase("SUMMARY"))
			{
				AnalysisViewConfig analysisViewConfig = (AnalysisViewConfig )config;
				String chartType = (String)analysisViewConfig.getAnalysisDetails()[1];
				String[] titNDesc = analysisViewConfig.getTitleNDescForChart();
				title  = titNDesc[0];
				// The chart's own description wins over the view description when it is present.
				desc  = titNDesc[1] != null ? titNDesc[1] : desc;
				if(title == null)
				{
					title  = (String)analysisViewConfig.getAnalysisDetails()[3];
				}
				String displayName = (String)config.viewDet[1];
				// Title falls back in order: chart title, then analysis detail 3 when the title is
				// null, then the view's display name when still null or empty.
				title = title == null || "".equals(title) ? displayName : title;
				// Table charts, pivots and summaries export as data grids. Every other chart type
				// is rendered as a chart.
				if(chartType.equalsIgnoreCase("TABLE_CHART")||whichView.equalsIgnoreCase("PIVOT")||whichView.equalsIgnoreCase("SUMMARY"))
				{
					grid = ZDBExportUtil.getGridForSpecificViews(request, config, scanner, whichView, "view", null, objId, responseType);
					ZDBPdfExport.exportViewAsPDF(grid, getPDFExportSettings(request, title, config.viewCols), title, desc, resp,request,resp.getOutputStream());
				}
				else 
				{
					ZDBPdfExport.exportChartAsPDF(objId,request, getPDFExportSettings(request, title, config.viewCols), title, desc, resp,resp.getOutputStream());
					noOfRows = -1;
				}
			}
			else if(whichView.equals("DASHBOARD")) 
			{
				title = (String)config.viewDet[1];
				request.setAttribute("EXPFILENAME", title);
				desc = (String)config.viewDet[10];
				request.setAttribute("TITLE", title);
				request.setAttribute("DESCRIPTION", desc);
				
				HashMap conf = getHTMLExportSettings(request, config.viewCols, dbId);
				conf.put("EXPFILENAME", title);
				conf = getPDFExportSettingsForDashboard(request, conf);
				
				// 1 (the default) keeps the dashboard layout. Any other value exports a single
				// column.
				int exportAsInLayout = request.getIntParam("ZOHO_DASHBOARD_LAYOUT", 1);
				DashboardViewConfig viewConfig = (DashboardViewConfig) ZDBCacheAPI.getConfig(objId, request);
				boolean isNewDashboardViewer = request.getBooleanParam("ISNEWDASHBOARDVIEWER", false);
				boolean fromNewDashboard = viewConfig.isNewDashboardEdited() || isNewDashboardViewer;
				// Full width applies only to dashboards from the new editor or viewer. Otherwise
				// it is always false.
				boolean isFullWidthDashboard = fromNewDashboard ? viewConfig.isFullWidthDashboard() : false;
				if(exportAsInLayout == 1)
				{
					units = ZDBPdfExport.exportDashboardThroughPDFGEN(request, title, resp.getOutputStream(), objId.longValue(), conf, (fromNewDashboard && !isFullWidthDashboard), isFullWidthDashboard);
				}
				else
				{
					units = ZDBPdfExport.exportDashboardInSingleColLayout(request, objId,getPDFExportSettings(request, title, config.viewCols),resp,resp.getOutputStream());
				}
			}
			else if(!isSQLQuery) 
			{
				title = (String)config.viewDet[1];
				grid = ZDBExportUtil.getGridForSpecificViews(request, config, scanner, whichView, "view", null, objId, responseType);
				ZDBPdfExport.exportViewAsPDF(grid, getPDFExportSettings(request, title, config.viewCols), title, desc, resp,request,resp.getOutputStream());
			}
			else 
			{
				ZDBPdfExport.exportViewAsPDF(sqlViewCols, startIndex, endIndex, tdm, getPDFExportSettings(request, title, sqlViewCols), title, desc, resp,request,resp.getOutputStream());
			}
		} 
		else if(responseType.equalsIgnoreCase("HTML")) 
		{
			// With "base", the export moves to the object in viewDet[9], which is shown as a
			// SHEET. Export permission is checked again for that object, and its config and name
			// replace the requested ones.
			if(request.getParam("ZOHO_WHATTO", "view").equalsIgnoreCase("base") && !isSQLQuery) 
			{
				objId = (Long)config.viewDet[9];
				ZDBSecurityAPI.validateIfOperationAllowed(objId, request, "CANEXPORT", " "+I18NAPI.getValForRequest(request, "zrpt.java.api.to_export"));
				config = ZDBCacheAPI.getConfig(objId, request);
				tableName = (String)config.viewDet[1];
				whichView = "SHEET";
			}
			request.getParam("ZOHO_THEME", "brown");
			request.setAttribute("TITLE", tableName);
			String desc = "";
			if(!isSQLQuery) 
			{
				desc = (String)config.viewDet[10];
			}
			request.setAttribute("DESCRIPTION", desc);
			String whatto = request.getParam("ZOHO_WHATTO", "view");
			HashMap conf = isSQLQuery ? getHTMLExportSettings(request, sqlViewCols, dbId) : getHTMLExportSettings(request, config.viewCols, dbId);
			if(!isSQLQuery) 
			{
				if(!"DASHBOARD".equals(whichView)) 
				{
					grid = ZDBExportUtil.getGridForSpecificViews(request, config, scanner, whichView, whatto, null, objId, responseType);
					ZDBHTMLExport.exportViewAsHTML(resp.getWriter(), request, grid, conf,false);
				}
				else 
				{
					// Headers are set before the zip body is written, because they cannot change
					// once the output stream is committed.
					resp.setHeader("Content-Type","application/zip");
					resp.setHeader( "Content-Disposition", "attachment;filename=\""+tableName+".zip\"" );
					conf.put("EXPFILENAME", tableName);
					units = ZDBHTMLExport.exportDashboard(request, resp.getOutputStream(), objId.longValue(), conf,false);
					noOfRows = -1;
				}
			}
			else 
			{
				ZDBHTMLExport.exportViewAsHTML(resp.getWriter(), request, sqlViewCols, startIndex, endIndex, tdm, conf,false);
			}
		} 
		else if(responseType.equalsIgnoreCase("IMAGE")) 
		{
			if(!"ANALYSIS".equals (whichView)) 
			{
				throw new ZDBException(IMAGE_RESP_NOT_POSSIBLE, null,null);
			}
			String contentTypeParam = request.getParam("ZOHO_IMAGE_FORMAT", "png");
			String contentType = "png";
			// ImageIO names the format "jpeg". Any value other than "jpg" or "jpeg" falls back to png.
			if("jpg".equalsIgnoreCase(contentTypeParam) || "jpeg".equalsIgnoreCase(contentTypeParam))
			{
				contentType = "jpeg";
			}
			BufferedImage image = (BufferedImage)MashupImageServlet.getImage(request, getRequestParams(request));
			// The image is buffered in memory so Content-Length is known before the body is sent.
			ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
			ImageIO.write(image, contentType , bufStream);
			int size = bufStream.size(); 
			resp.setIntHeader("Content-Length", size );
			bufStream.writeTo( resp.getOutputStream() );
			noOfRows = -1;
		} 
		else 
		{
			ZDBReportExceptionAPI.throwInvalidRespFormat(responseType,"EXPORT");
		}
		// This fallback runs only while the count is still 0. A count of -1 marks exports with no
		// row count (charts, dashboards, images) and is recorded as is. When there is no grid and
		// no SQL result, such as a dashboard PDF, the count stays 0.
		if(noOfRows == 0)
		{
		 noOfRows=  isSQLQuery ? tdm.getTotalRowCount() : (grid != null)?grid.tableData.getTotalRowCount():0;
		}
		ZDBFrequencyAPI.updateUserAPIResourcesInfo((Long)exportReqDetails[0], request.getZUID(), (Long)exportReqDetails[1], noOfRows, (Long)exportReqDetails[2], false, units, request);
	}

	// oper: 1 - add row, 2 - update rows
	private void updateData(Long objId, int oper, ZDBRequestHttpImpl request, HttpServletResponse resp, String responseType, String dbName) throws Exception 
	{				
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);	
		ZDBCommonExceptionAPI.checkAndThrowIfNotTable(vc);
		if (oper == 1 && RedisRequestProcessorTask.canProcess(request,vc)) {
			String response = RedisRequestProcessorTask.produce(request,vc);
			resp.getWriter().write(getResponseForRedisRequest(response,responseType));
		}
		else {
			long incrValue = -1;
			try {
				if(oper == 1) {
					incrValue = RedisRequestProcessorTask.ensureAdd(request, vc);
				}
				
		
		ArrayList<String> colNames = new ArrayList<String>();
		LinkedHashMap<String, String> otherFormulaMap = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> aggFormulaMap = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> statFormulaMap = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> dynamicFormulaMap = new LinkedHashMap<String, String>();
		LinkedHashMap<Integer, String> sudoFormulaMap = new LinkedHashMap<Integer, String>();			
		Object[] info = new Object[3];
		ZDBDataAPI.getInfoForUpdateData(vc, colNames, otherFormulaMap, aggFormulaMap, statFormulaMap, dynamicFormulaMap, sudoFormulaMap, info, request);
		String seqGenColName = (String) info[0];
		String colStr = (String) info[1];
		boolean autoNumColPresent = Boolean.valueOf((String) info[2]);
		String dtPattern = request.getParameter("ZOHO_DATE_FORMAT");
		
		Object[] viewDet = vc.viewDet;
		
		HashMap<String,String> colValueMap = new HashMap<String,String>(); //should have columnName and Value						
		
		ArrayList<String> dispColList = new ArrayList<String>(); //should have all display column name
		
		Enumeration enum1 = request.request.getParameterNames();
		while (enum1.hasMoreElements()) {
			String colDispName = enum1.nextElement().toString();
			Object[] viewColumn = (Object[]) vc.allViewColLCaseDispNameMap.get(colDispName.toLowerCase());
			if (viewColumn == null) {
				continue;
			}
			String value = request.getParameter(colDispName);
			
			if (value == null) {
					continue;
			}

			long subType = (Long) viewColumn[17];
			String colName = (String) viewColumn[1];

			if(subType == ZDBUserDefinedTypeAPI.REFCOL && !value.equals("")) {
				Object obj = getFKValue(value, viewColumn);
				if(obj == null) {
					throw new ZDBException( UNKNOWN_LOOKUP_VALUE, new Object[]{ value } ,null);
				}
				colValueMap.put(colName, obj+"");
			}
			else {
				ZDBDataAPI.populateColumnValueMap( colNames, colName, value, vc.viewColNameMap, viewDet, otherFormulaMap, aggFormulaMap, statFormulaMap, dynamicFormulaMap, seqGenColName, oper, colValueMap, null, dtPattern,request);
			}
			dispColList.add((String) viewColumn[2]); 			
		}
		if(colValueMap.size() == 0) {
			throw new ZDBException(NO_COLUMN_PRESENT,null,null);
		}		
		
		String tableName = (String) viewDet[0];
		String sql = "";
		Long currentUserZUID = request.getZUID();
		String operation = request.getRequiredParam("ZOHO_ACTION"); 
		Long apiId = ZDBPaymentCache.getZDBAPIID(operation);		
		long zuId = ZDBZIDUtil.getZUIDFromObjId(objId, request);
		long serviceId = ZDBPaymentAPI.getServiceId((Long) viewDet[6], request);
		if(oper == 1) {
			boolean needTDMConstruction = autoNumColPresent || (otherFormulaMap != null && !otherFormulaMap.isEmpty());
			ZDBPaymentAPI.isNewRowAllowed(zuId, 1l, true, (Long)viewDet[6], request);
			StringBuilder insValBuff = new StringBuilder();						
			String[] zdbidDet = ZDBDataAPI.generateInsSQL(colNames, colValueMap, insValBuff, vc.viewColNameMap, otherFormulaMap, dynamicFormulaMap, dtPattern,viewDet,request);			
			sql = ZDBDataAPI.getInsertSQL(tableName, colStr, insValBuff);		
			SQLQueryAPI.executeUpdate(sql, null);
			ZRResource.updateTableRowCount(new Long(1), vc.getDBID(), vc.getTableId(), request);
			ZDBFrequencyAPI.updateUserAPIResourcesInfo(zuId, currentUserZUID, apiId, 1, serviceId, false, 0f, request);					
			ZDBDataAPI.setQueryTableAsNeedsRefresh(null, (Long) viewDet[5], request, (Long) viewDet[6]);		
			if (sudoFormulaMap.get(ZDBCustomFormula.SUDO_TABLMODIFIEDTIME) != null) {
				ZDBCustomFormula.updateTableModifiedTimeColumn(sudoFormulaMap.get(ZDBCustomFormula.SUDO_TABLMODIFIEDTIME), vc);					
			}
			resp.getWriter().write(getResponseForInsert(request, vc, zdbidDet, responseType, objId, needTDMConstruction));
		}
		else if(oper == 2) {	
			if (!RedisRequestProcessorTask.canAllow(String.valueOf(vc.viewDet[6]),String.valueOf(vc.viewDet[4]))) {
				throw new ZDBException(ADD_ROW_REQUEST_STILL_IN_PROGRESS, null, null);
			}
			ArrayList<String> setStrList = new ArrayList<String>();
			ArrayList<Long> modifiedColIds = new ArrayList<Long>();
			ZDBDataAPI.generateSetWhereSQL(colValueMap, seqGenColName, setStrList, otherFormulaMap, dynamicFormulaMap, vc.viewColNameMap, modifiedColIds, sudoFormulaMap);
			ZDBDataAPI.addDervColsForColIds(modifiedColIds);	
			String criteria = ZDBReportAPIUtil.getAPICriteria(objId, request);
			ZDBReportAPICriteria crit = new ZDBReportAPICriteria();
			String[] joinWhereSQL = crit.parseCriteria(criteria, vc, request);			
			sql = ZDBDataAPI.getUpdateSQL(tableName, setStrList.get(0), joinWhereSQL);
			int noOfRowsUpdated = SQLQueryAPI.executeUpdate(sql, null);
			boolean addToPhyLkUpStats = ZDBMetaDataUtil.isParentTableFK(objId);
			if(addToPhyLkUpStats){
				RedisStats.storePhysicalLookupStats("UPDATEROWS", objId.toString(), zuId); 
			}
			ZDBFrequencyAPI.updateUserAPIResourcesInfo(zuId, currentUserZUID, apiId, noOfRowsUpdated, serviceId, false, 0f, request);					
			ZDBDataAPI.setQueryTableAsNeedsRefresh(modifiedColIds, (Long)viewDet[5], request, (Long) viewDet[6]);		
			if (sudoFormulaMap.get(ZDBCustomFormula.SUDO_TABLMODIFIEDTIME) != null) {
				ZDBCustomFormula.updateTableModifiedTimeColumn(sudoFormulaMap.get(ZDBCustomFormula.SUDO_TABLMODIFIEDTIME), vc);					
			}
			resp.getWriter().write(getResponseForUpdate(responseType, dispColList, criteria, noOfRowsUpdated, request));		
		}		
		} finally {
			if (incrValue != -1) {
				RedisAPI.hincrBy(RedisConstants.GENERAL, "ADDROW_PROCESSING_THREADS_DBID", String.valueOf(vc.viewDet[6]), -1);
			}
		}
	}

	}

	public static String getJoinWhereSQL(String[] joinWhereSQL) {
		String joinSQL = "";
		String whereSQL = "";
		if(joinWhereSQL != null) {
			joinSQL = joinWhereSQL[0] != null ? joinWhereSQL[0] : joinSQL;
			whereSQL = joinWhereSQL[1] !=null ? "WHERE "+joinWhereSQL[1] : whereSQL;
		}
		return joinWhereSQL != null ? (joinSQL + " " + whereSQL) : null;
	}

	
	public static Object getFKValue(String value, Object[] viewColumn) throws Exception {
		String parentTable = (String)viewColumn[8];
		String refColumn = (String)viewColumn[9];
		String pkColumn = (String)viewColumn[7];
		String sql = SQLQueryAPI.getSQLString("ZDBGetFKOrigValue", new Object[][]{{"PK_COLUMN" , pkColumn},{"PARENT_TABLE" , parentTable},{"REF_COLUMN" , refColumn},{ "VALUE" , value}});
		return SQLQueryAPI.getFirstValue(sql, null);
	}

	
	private void handleDelete(ZDBRequestHttpImpl request, HttpServletResponse resp, String responseType, Long objId, String dbName, String tableName) throws Exception 
	{									
		ZDBReportExceptionAPI.checkAndThrowInvalidRespFormatForDML(responseType, "DELETE");
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);			
		ZDBCommonExceptionAPI.checkAndThrowIfNotTable(vc);
		if (RedisRequestProcessorTask.canAllow(String.valueOf(vc.viewDet[6]),String.valueOf(vc.viewDet[4]))) {
			String criteria = ZDBReportAPIUtil.getAPICriteria(objId, request); 
			ZDBReportAPICriteria crit = new ZDBReportAPICriteria();
			String[] joinWhereSQLArr = crit.parseCriteria(criteria, vc, request);
			Long apiId = ZDBPaymentCache.getZDBAPIID("DELETE");
			long zuId = ZDBZIDUtil.getZUIDFromObjId(objId, request);
			long serviceId = ZDBPaymentAPI.getServiceId( (Long)vc.viewDet[6], request);
			int noOfRowsUpdated = ZDBDataAPI.deleteAllRows(vc, false, null, getJoinWhereSQL(joinWhereSQLArr), request, null);
			boolean addToPhyLkUpStats = ZDBMetaDataUtil.isParentTableFK(objId);
			if(addToPhyLkUpStats){
				RedisStats.storePhysicalLookupStats("DELETEROWS", objId.toString(), zuId); 
			}
			ZDBFrequencyAPI.updateUserAPIResourcesInfo(zuId, request.getZUID(), apiId, noOfRowsUpdated, serviceId, false, 0f, request);
			resp.getWriter().write(ZDBReportAPIResponse.getResponseForDelete(responseType, criteria, noOfRowsUpdated, request));
		}
		else {
			throw new ZDBException(ADD_ROW_REQUEST_STILL_IN_PROGRESS, null, null);
		}	
	}

	
	
	private String getResponseForInsert(ZDBRequestHttpImpl request, ViewConfig vc, String[] zdbidDet, String responseType, Long objId, boolean needTDMConstruction) throws Exception {
		setSimpleFilter(request, vc, zdbidDet);
		ColDBAdminUtil.setColDBDisableForTheRequest(request);
    ZDBGrid grid;
		grid = grid = ZDBExportUtil.getGridForSpecificViews(request, vc, null, "SHEET", "view", null, objId, responseType);		
		StringWriter outputResponse = new StringWriter();
		if (responseType.equalsIgnoreCase("XML")) {
    
			ZDBReportAPIResponse.getPrefixRespForXML(outputResponse, request);
    
			ZDBExportAPI.exportViewAsXML(outputResponse, grid, getExportSettings(request, vc.viewCols, vc.getDBID()), request, needTDMConstruction);
      
			ZDBReportAPIResponse.getSuffixRespForXML(outputResponse);
    
		} else if (responseType.equalsIgnoreCase("JSON")) {
    
			ZDBReportAPIResponse.getPrefixRespForJSON(outputResponse, request);
    
			ZDBExportAPI.exportViewAsJSON(outputResponse, grid, getExportSettings(request, vc.viewCols, vc.getDBID()), request, needTDMConstruction);
      
			ZDBReportAPIResponse.getSuffixRespForJSON(outputResponse, request);
    
		}
		return  outputResponse.toString();
	}

	
	private String getResponseForUpdate(String responseType, ArrayList<String> dispColList, String criteria, int noOfRowsUpdated, ZDBRequestHttpImpl request) throws Exception {
		StringWriter outputResponse = new StringWriter();
		if (responseType.equalsIgnoreCase("XML")) {
    
			ZDBReportAPIResponse.getPrefixRespForXML(outputResponse, request); //Prefix
    
			ZDBReportAPIResponse.getCriteriaRespForXML(outputResponse, criteria); //Criteria
    
			ZDBReportAPIResponse.getUpdateRespForXML(outputResponse, dispColList, noOfRowsUpdated); //Update - column,row
			ZDBReportAPIResponse.getSuffixRespForXML(outputResponse); //Suffix
		} else if (responseType.equalsIgnoreCase("JSON")) {
			ZDBReportAPIResponse.getPrefixRespForJSON(outputResponse, request); //Prefix
			boolean isValidJSON = request.getBooleanParam("ZOHO_VALID_JSON", false);
			ZDBReportAPIResponse.getCriteriaRespForJSON(outputResponse, criteria,isValidJSON);
			ZDBReportAPIResponse.getUpdateRespForJSON(outputResponse, dispColList, noOfRowsUpdated);
			ZDBReportAPIResponse.getSuffixRespForJSON(outputResponse, request); //suffix
		}
		return outputResponse.toString();
	}

	
	private String getResponseForRedisRequest(String response,String responseType) {
		StringWriter outputResponse = new StringWriter();
		if (responseType.equalsIgnoreCase("XML")) {
			outputResponse.append("<message>" + response + "</message>");   
		} 
		else if (responseType.equalsIgnoreCase("JSON")) {
			outputResponse.append("{\n\"response\":\"" + response + "\"\n}");
		}
		return outputResponse.toString();
	}

	
	private void setSimpleFilter(ZDBRequestHttpImpl request, ViewConfig vc, String[] zdbidDet) {		
		Object[] filterArr = new Object[3];
		filterArr[0] = zdbidDet[0];
		filterArr[2] = "IS";
		filterArr[1] = zdbidDet[1];
		ArrayList filterList = new ArrayList();
		filterList.add(filterArr);
		request.setAttribute("FILTERS", filterList);
	}

	public void autoGenerateReport(Long objId, ZDBRequestHttpImpl request, HttpServletResponse resp) throws Exception
	{
		HashMap hm = new HashMap();	
		String source=request.getRequiredParam("ZOHO_SOURCE");
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
		if("TABLE".equalsIgnoreCase(source))
		{
			Boolean createAgain=(request.getOptionalBooleanParam("ZOHO_CREATEAGAIN")!=null)?request.getOptionalBooleanParam("ZOHO_CREATEAGAIN"):false;
			Long dbId=(Long)vc.viewDet[ 6 ];
			hm = new HashMap();
			Object sampleViewBol=vc.viewDet[ 19 ];
			if(sampleViewBol!=null && ((Long)sampleViewBol).longValue()==2) //already created 
			{   
				if(createAgain) //already created so if created again
				{
					SQLQueryAPI.executeUpdate("ZDBUpdateSampleViewStatus", new Object[][] { { "STATUS", 2}, { "OBJID", objId } }, null);
					ZDBCacheAPI.setConfigModified(objId,request);
					new ZDBAutoGenViews().createSampleViews(objId, request, hm);      
				}
				else
				{
					hm.put("AUTOGENRESULT", "CREATEDBEFORE");
					hm.put("OBJID",objId);
				}
			}
			else
			{
				SQLQueryAPI.executeUpdate("ZDBUpdateSampleViewStatus", new Object[][] { { "STATUS", 2 },{ "OBJID", objId } }, null);
				ZDBCacheAPI.setConfigModified(objId,request);	
				 new ZDBAutoGenViews().createSampleViews(objId, request, hm);
			}

		}
		else if("COLUMN".equalsIgnoreCase(source))
		{
			ArrayList<Object[]> viewCols = vc.viewCols;
			Long colId=null;
			String colName=request.getRequiredParam("ZOHO_COLUMN_NAME");
			for(int j=0;j<viewCols.size();j++)
		    {
				Object[] colDetArr=viewCols.get(j);
		      String colDispName=(String)colDetArr[2];
		      if(colDispName.equalsIgnoreCase(colName))
		      {
		        colId=(Long)colDetArr[0];
		        break;
		      }
		    }
		    if(colId==null)
		    {
		      throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NOT_PRESENT,new Object[]{colName},null);
		    }
			SQLQueryAPI.executeUpdate("ZDBUpdateSampleViewStatus", new Object[][] { { "STATUS", 2 },{ "OBJID", objId } }, null);
			ZDBCacheAPI.setConfigModified(objId,request);
			hm=new HashMap();
			new ZDBAutoGenViews().analyzeColumn(colId,objId,request,hm);
		}

		String outputFormat = request.getRequiredParam("ZOHO_OUTPUT_FORMAT");
		if("JSON".equalsIgnoreCase(outputFormat))
		{
			ZDBReportAPIResponse.getPrefixRespForJSON(resp.getWriter(), request);
			ZDBReportAPIResponse.getResponseForAutoGenReport(resp.getWriter(),hm,"JSON");
			ZDBReportAPIResponse.getSuffixRespForJSON(resp.getWriter(), request);
		}
		else if("XML".equalsIgnoreCase(outputFormat))
		{
			ZDBReportAPIResponse.getPrefixRespForXML(resp.getWriter(), request);
			ZDBReportAPIResponse.getResponseForAutoGenReport(resp.getWriter(),hm,"XML");
			ZDBReportAPIResponse.getSuffixRespForXML(resp.getWriter());
		}
	}

	private void createAnalysisView(Long objId, ZDBRequestHttpImpl request, HttpServletResponse resp, String responseType, Long dbId, Long zuId, boolean isUpdate) throws Exception {
		String jsonString = request.request.getParameter("ZOHO_VIEW_DATA");//No I18N
		JSONObject jsonData = new JSONObject(jsonString);
		ZDBRequest req = ZDBAnalysisViewAPI.createAnalysisView(jsonData, request, objId, dbId, zuId, isUpdate, resp);
		Long viewId = (Long)req.getAttribute("OBJID_APIREQUEST");//No I18N
		// This clears any body already buffered, but not headers, so only the API response is
		// written. The servlet API throws IllegalStateException if the response is already
		// committed.
		resp.resetBuffer();
		resp.getWriter().write(ZDBReportAPIResponse.getRespForCreateAnalysisView(req, dbId, viewId, isUpdate));
	}

	
	private void createDashboard(ZDBRequestHttpImpl request, HttpServletResponse response, Long dbId) throws Exception {
		JSONObject streamedData = ZDBGeneralUtil.parseJSONFromStreamRequest(request);
		JSONObject responseJSON = ZVDashboardAPI.createNewDashboardAndAddReports(request, dbId, streamedData);
		String responseMessage = ZDBReportAPIResponse.getResponseForCreateDashboard(request, responseJSON);
		response.getWriter().write(responseMessage);
	}

	public static Object[] getTableDetails(ZDBRequest request, boolean throwExpIfNotPresent, boolean isImport) throws Exception {
		// ZUID is stored as a string by parseURLAndSetAsAttributes. A non-numeric value makes
		// parseLong throw NumberFormatException.
		Long zuId = Long.parseLong((String)request.getAttribute("ZUID"));//No I18N
		String dbName = (String)request.getAttribute("DBNAME");//No I18N
		String tableName = (String)request.getAttribute("TABLENAME");//No I18N
	
		return getTableDetails(request, throwExpIfNotPresent, isImport, zuId, dbName, tableName);
	}

	
	/**
	 * isImport picks the query. Import looks up a table ID by TABLENAME, and other calls look up
	 * the object by VIEWNAME. Both are scoped to the owner and the database name.
	 */
	public static Object[] getTableDetails(ZDBRequest request, boolean throwExpIfNotPresent,boolean isImport, Long zuId, String dbName ,String tableName ) throws Exception {
		String sql = "";//No I18N
		if(isImport) {
			sql = SQLQueryAPI.getSQLString("ZDBGetTableIdFromURL", new Object[][]{{"OWNER_ZUID", zuId},{"DBNAME", dbName},{"TABLENAME", tableName}}); //No I18N
		}
		else {
			sql = SQLQueryAPI.getSQLString("ZDBGetObjFromURL", new Object[][]{{"OWNER_ZUID", zuId},{"DBNAME", dbName},{"VIEWNAME", tableName}}); //No I18N
		}
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId, request);
		// The query runs through an adapter built from the service-org ID, which must be non-null
		// for toString.
		Object[] result = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(zsoId.toString()));
		if(result == null) {
			// The database ID is looked up first so throwDBNotPresent is checked before the view
			// error. If that call returns, the view-not-present error follows.
			if(throwExpIfNotPresent) {
				sql = SQLQueryAPI.getSQLString("ZDBGetDBID", new Object[][]{{"DBNAME", dbName}, {"OWNER_ZUID", zuId}});//No I18N
				Long dbId = (Long) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(zsoId.toString()));
				ZDBReportExceptionAPI.throwDBNotPresent(dbId, request);
				throw new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT,new Object[]{tableName,dbName},null);
			}
			else {
				// null is returned only when nothing matched and the caller asked not to throw.
				return null;
			}
		}
		else {
			return result;
		}
	}

	private void parseURLAndSetAsAttributes(ZDBRequestHttpImpl request) throws Exception {
		HashMap<String, String> properties = ZDBReportAPIUtil.getAPIComponents(request.request);
		request.setAttribute("TABLENAME", properties.get("TABLENAME"));//No i18N
		request.setAttribute("DBNAME", properties.get("DBNAME")); //No i18N
		request.setAttribute("ZUID", properties.get("ZUID"));//No i18N
		request.setAttribute("ZDB_OWNER_ZU_ID", properties.get("ZUID") == null ? null : Long.valueOf(properties.get("ZUID")));
	}

	
	/**
	 * Returns delimiter, header, hidden-column, row-ID and personal-column settings as strings.
	 * Absent delimiter parameters are passed on as null.
	 */
	private static HashMap getExportSettings(ZDBRequest request, ArrayList<Object[]> viewCols, Long dbId) throws Exception {
		HashMap<Object, String> conf = new HashMap<>();
		
		String fDelim = request.getParam("ZOHO_DELIMITER");//No I18N
		String rDelim = request.getParam("ZOHO_RECORD_DELIMITER");//No I18N
		String qualifier = request.getParam("ZOHO_QUOTED");//No I18N
		Boolean includeHeader = request.getBooleanParam("ZOHO_INCLUDE_HEADER", true);//No i18N
		Boolean showHiddenCols = request.getBooleanParam("ZOHO_SHOW_HIDDENCOLS", true);//No i18N
		Boolean includeRowIds = request.getBooleanParam("ZOHO_INCLUDE_ROWIDS", false);//No i18N
		
		String whichView = (String) request.getAttribute("WHICHVIEW");//No I18N
		conf.put("WHICHVIEW", whichView);//No I18N
		
		// Non-owners always get "true" here. Only a database owner's setting comes from the
		// request parameter, which defaults to false.
		Boolean includePiiCols = ZDBSecurityAPI.isDBOwner(dbId, request) ? request.getBooleanParam("ZOHO_SHOW_PERSONALCOLS",false).booleanValue() : true;
			
		if(fDelim != null) {
			// The pattern admits exactly one character from 0 to 4, so the array lookup below
			// cannot go out of bounds. For example, 4 selects PIPE. Leading zeros and spaces are
			// rejected.
			if(!fDelim.matches("^[0-4]$")) {//No I18N
				throw new ZDBException(INVALID_API_PARAM, new Object[]{fDelim, "ZOHO_DELIMITER","0,1,2,3 and 4"}, null); //No I18N
			}
			String fDelims[] = new String[]{"COMMA","TAB","SEMICOLON","SPACE","PIPE"};//No I18N
			fDelim = fDelims[request.getRequiredIntParam("ZOHO_DELIMITER")];//No I18N
		}
		
		if(rDelim != null) {
			// Only the exact strings 0, 1 and 2 pass, mapping to DOS, UNIX and MAC in that order.
			if(!rDelim.equalsIgnoreCase("0") && !rDelim.equalsIgnoreCase("1") && !rDelim.equalsIgnoreCase("2")){//No I18N
				throw new ZDBException(INVALID_API_PARAM, new Object[]{rDelim, "ZOHO_RECORD_DELIMITER","0,1 and 2"}, null); //No I18N
			}
			String rDelims[] = new String[]{"DOS","UNIX","MAC"};//No I18N
			rDelim = rDelims[request.getRequiredIntParam("ZOHO_RECORD_DELIMITER")];//No I18N
		}
		
		if(qualifier != null) {
			// 0 maps to SINGLE and 1 to DOUBLE.
			if(!qualifier.equalsIgnoreCase("0") && !qualifier.equalsIgnoreCase("1")){//No I18N
				throw new ZDBException(INVALID_API_PARAM, new Object[]{qualifier, "ZOHO_QUOTED","0 and 1"}, null); //No I18N
			}
			String qualifiers[] = new String[]{"SINGLE","DOUBLE"};//No I18N
			qualifier = qualifiers[request.getRequiredIntParam("ZOHO_QUOTED")];//No I18N
		}
		
		// Selected columns apply only to SHEET and REPORT. For other view types the parameter is
		// ignored.
		if(whichView.equalsIgnoreCase("SHEET") || whichView.equalsIgnoreCase("REPORT"))
		{
			String selCols = request.getParam("ZOHO_SELECTED_COLUMNS"); //No I18N
			if(selCols != null)
			{
				String selColIds = validateAndGetColumnIds(selCols, viewCols);
				conf.put("SELECTEDCOLUMNS", selColIds);
			}
		}
		conf.put("FDELIM", ZDBGeneralUtil.convertClientValues(fDelim));//No I18N
		conf.put("RDELIM", ZDBGeneralUtil.convertClientValues(rDelim));//No I18N
		conf.put("QUALIFIER", ZDBGeneralUtil.convertClientValues(qualifier));//No I18N
		conf.put("HEADER", includeHeader.toString());//No I18N
		conf.put("HIDDEN", showHiddenCols.toString());//No I18N
		conf.put("ROWIDS", includeRowIds.toString());//No I18N
		conf.put("PIICOL",includePiiCols.toString());//No I18N
		String whatto = request.getParam("ZOHO_WHATTO", "view");//No I18N
		conf.put("WHATTO", whatto);//No I18N
		conf.put("ISRTL", request.getBooleanParam("ISRTL", false).toString());//No i18N
		return conf;
	}

	/**
	 * The hidden-column and header defaults match the delimited export. The XLS format number is
	 * passed through as given, defaulting to 0.
	 */
	private static HashMap getXLSExportSettings(ZDBRequest request, ArrayList<Object[]> viewCols, Long dbId) throws Exception {
		HashMap<Object, String> conf = new HashMap<>();
		
		Boolean includeHeader = request.getBooleanParam("ZOHO_INCLUDE_HEADER", true);//No i18N
		Boolean showHiddenCols = request.getBooleanParam("ZOHO_SHOW_HIDDENCOLS", true);//No i18N
		Boolean includeRowIds = request.getBooleanParam("ZOHO_INCLUDE_ROWIDS", false);//No i18N
		String whichView = (String) request.getAttribute("WHICHVIEW");//No I18N
		conf.put("WHICHVIEW", whichView);//No I18N
		
		Boolean includePiiCols = ZDBSecurityAPI.isDBOwner(dbId, request) ? request.getBooleanParam("ZOHO_SHOW_PERSONALCOLS",false).booleanValue() : true;
		if(whichView.equalsIgnoreCase("SHEET") || whichView.equalsIgnoreCase("REPORT"))
		{
			String selCols = request.getParam("ZOHO_SELECTED_COLUMNS"); //No I18N
			if(selCols != null)
			{
				String selColIds = validateAndGetColumnIds(selCols, viewCols);
				conf.put("SELECTEDCOLUMNS", selColIds);
			}
		}
		
		conf.put("HEADER", includeHeader.toString());//No I18N
		conf.put("HIDDEN", showHiddenCols.toString());//No I18N
		conf.put("ROWIDS", includeRowIds.toString());//No I18N
		conf.put("PIICOL",includePiiCols.toString());//No I18N
		String whatto = request.getParam("ZOHO_WHATTO", "view");//No I18N
		conf.put("WHATTO", whatto);//No I18N
		conf.put("XLSEXPFORMAT", request.getIntParam("ZOHO_XLS_FORMAT", 0).toString());//No I18N
		conf.put("ISRTL", request.getBooleanParam("ISRTL", false).toString());//No i18N
		return conf;
	}

	
	/**
	 * Returns true or throws. "under" is refused for REPORT and SHEET, and "data" for ANALYSIS and
	 * SHEET. whatTo is compared case-insensitively, but the view type must match exactly.
	 */
	private static boolean validateWhatToForXLS(String whatTo,String whichView) {
		if(whatTo.equalsIgnoreCase("under") && (whichView.equals("REPORT") || whichView.equals("SHEET"))) {
			throw new ZDBException(INVALID_API_PARAM, new Object[]{whatTo, "ZOHO_WHATTO","under"}, null); //No I18N
		}
		else if(whatTo.equalsIgnoreCase("data") && (whichView.equals("ANALYSIS") || whichView.equals("SHEET"))) {
			throw new ZDBException(INVALID_API_PARAM, new Object[]{whatTo, "ZOHO_WHATTO","data"}, null); //No I18N
		}
		return true;
	}

	/**
	 * Unlike the other export settings, values here are stored as Integer and Boolean objects, not
	 * strings. Hidden columns default to false here, not true.
	 */
	public static HashMap getHTMLExportSettings(ZDBRequest request, ArrayList<Object[]> viewCols, Long dbId) throws Exception {
		String whichView = (String) request.getAttribute("WHICHVIEW");//No I18N
		
		Boolean includePiiCols = ZDBSecurityAPI.isDBOwner(dbId, request) ? request.getBooleanParam("ZOHO_SHOW_PERSONALCOLS",false).booleanValue() : true;
		
		HashMap<String, Object> conf = new HashMap<>();
		int includeTitle = 0;
		// The title and description options are range-checked only when the parameter is sent.
		// Otherwise they stay 0.
		if(request.getParam("ZOHO_INCLUDETITLE") != null){
			includeTitle = request.getIntParam("ZOHO_INCLUDETITLE", 0);
			if(includeTitle < 0 || includeTitle > 2) {
				throw new ZDBException(INVALID_API_PARAM, new Object[]{includeTitle ,"ZOHO_INCLUDETITLE","0,1 and 2"},null);//No I18N
			}
		}
		conf.put("INCLUDETITLE",includeTitle);//No I18N
		
		int includeDesc = 0;
		if(request.getParam("ZOHO_INCLUDEDESC") != null) {
			includeDesc = request.getIntParam("ZOHO_INCLUDEDESC", 0);//No I18N
			if(includeDesc < 0 || includeDesc > 2) {
				throw new ZDBException(INVALID_API_PARAM, new Object[]{includeDesc ,"ZOHO_INCLUDEDESC","0,1 and 2"},null);//No I18N
			}
		}
		conf.put("INCLUDEDESC",includeDesc);//No I18N
		
		conf.put("HEADER", request.getBooleanParam("ZOHO_INCLUDE_HEADER", true));//No I18N
		
		if(whichView.equalsIgnoreCase("SHEET") || whichView.equalsIgnoreCase("REPORT"))
		{
			String selCols = request.getParam("ZOHO_SELECTED_COLUMNS"); //No I18N
			if(selCols != null)
			{
				String selColIds = validateAndGetColumnIds(selCols, viewCols);
				conf.put("SELECTEDCOLUMNS", selColIds);
			}
		}
		
		// The HTML column ratio accepts 0 to 2 with default 2. The PDF settings accept only 0 or
		// 1.
		int columnRatio = request.getIntParam("ZOHO_COLUMN_WIDTH_RATIO", 2);
		if(columnRatio < 0 || columnRatio > 2) {
			throw new ZDBException(INVALID_API_PARAM,new Object[]{columnRatio ,"ZOHO_COLUMN_WIDTH_RATIO","0,1 or 2"},null);//No i18N			
		}
		conf.put("COLUMNRATIO", columnRatio);
		conf.put("HIDDEN", request.getBooleanParam("ZOHO_SHOW_HIDDENCOLS", false));//No I18N
		conf.put("ROWIDS", request.getBooleanParam("ZOHO_INCLUDE_ROWIDS", false));//No I18N
		conf.put("PIICOL",includePiiCols);//No I18N
		String whatto = request.getParam("ZOHO_WHATTO", "view");//No I18N
		conf.put("WHATTO", whatto);//No I18N
		// This runs after the selected-columns step, so column validation still uses the original
		// view type. "under" then forces the stored view to SHEET.
		if(whatto.equalsIgnoreCase("under"))//No I18N
		{
			whichView = "SHEET";//No I18N
		}
		conf.put("WHICHVIEW", whichView);//No I18N
		conf.put("ISRTL", request.getBooleanParam("ISRTL", false));//No i18N
		return conf;
	}

	
	public static HashMap getPDFExportSettingsForDashboard(ZDBRequest request,HashMap conf) throws Exception {
		ZDBDomainMap dm = (ZDBDomainMap)request.getDomainMap();
		Long dbId = (Long) request.getAttribute("DBID");//No I18N
		// POWERED is false when the request carries no DBID attribute.
		boolean isPoweredReq = dbId != null ? dm.showZRinPDF(dbId, request) : false;
		conf.put("POWERED", isPoweredReq);//No I18N
		
		// Paper size accepts 0 to 4 and defaults to 2.
		int paperSize = request.getIntParam("ZOHO_PAPERSIZE", 2);
		if(paperSize < 0 || paperSize > 4) {
			throw new ZDBException(INVALID_API_PARAM, new Object[]{paperSize ,"ZOHO_PAPERSIZE","0,1,2,3 and 4"},null);//No I18N
		}
		
		String paperStyle = request.getParam("ZOHO_PAPERSTYLE","Portrait");//No i18N
		// The paper style check is case-insensitive, but the value is stored as sent. For example,
		// "landscape" stays lowercase.
		if(!"Portrait".equalsIgnoreCase(paperStyle) && !"Landscape".equalsIgnoreCase(paperStyle)) {//No i18N
			throw new ZDBException(INVALID_API_PARAM,new Object[]{paperStyle,"ZOHO_PAPERSTYLE", "Portrait and Landscape"},null);//No I18N
		}
		conf.put("PAPERSIZE", paperSize);//No I18N
		conf.put("PAPERSTYLE", paperStyle);//No I18N
		
		float margin_top = request.getFloatParam("ZOHO_TOPMARGIN", 0.25f);
		float margin_bottom = request.getFloatParam("ZOHO_BOTTOMMARGIN", 0.25f);
		float margin_left = request.getFloatParam("ZOHO_LEFTMARGIN", 0.25f);
		float margin_right = request.getFloatParam("ZOHO_RIGHTMARGIN", 0.25f);
		
		// conf is the caller's map, updated in place. A margin stored here stays in it even if a
		// later check throws.
		conf.put("TOPMARGIN",margin_top);//No I18N
		chkMarginValue(margin_top);
		conf.put("BOTTOMMARGIN",margin_bottom);//No I18N
		chkMarginValue(margin_bottom);
		conf.put("LEFTMARGIN",margin_left);//No I18N
		chkMarginValue(margin_left);
		conf.put("RIGHTMARGIN",margin_right);//No I18N
		chkMarginValue(margin_right);
		
		
		int showTitle = request.getIntParam("ZOHO_SHOW_TITLE", 0);
		if(showTitle < 0 || showTitle > 2) {
			throw new ZDBException(INVALID_API_PARAM,new Object[]{showTitle ,"ZOHO_SHOW_TITLE","0,1 and 2"},null);//No i18N
		}
		int showDesc = request.getIntParam("ZOHO_SHOW_DESC", 0);
		if(showDesc < 0 || showDesc > 2) {
			throw new ZDBException(INVALID_API_PARAM,new Object[]{showDesc ,"ZOHO_SHOW_DESC","0,1 and 2"},null);//No i18N
		}
		int zoomFactor = request.getIntParam("ZOHO_ZOOM_FACTOR", 100);
		// Zero is rejected and 100 is accepted, so valid values are 1 to 100.
		if(zoomFactor <= 0 || zoomFactor > 100) {
			throw new ZDBException(INVALID_API_PARAM,new Object[]{zoomFactor ,"ZOHO_ZOOM_FACTOR","Between 0 to 100"},null);//No I18N
		}
		
		int columnRatio = request.getIntParam("ZOHO_COLUMN_WIDTH_RATIO", 1);
		if(columnRatio < 0 || columnRatio > 1) {
			throw new ZDBException(INVALID_API_PARAM,new Object[]{columnRatio ,"ZOHO_COLUMN_WIDTH_RATIO","0 or 1"},null);//No i18N
		}
		conf.put("INCLUDETITLE", showTitle);//No I18N
		conf.put("INCLUDEDESC", showDesc);//No I18N
		conf.put("ZOOMFACTOR", zoomFactor);//No I18N
		conf.put("COLUMNRATIO", columnRatio);//No I18N
		
		return conf;
	}

	private static HashMap getPDFExportSettings(ZDBRequest request, String title, ArrayList<Object[]> viewCols) throws Exception
	{
		HashMap conf = new HashMap();
		String whichView = (String) request.getAttribute("WHICHVIEW");
		conf.put("WHICHVIEW", whichView);

		int paperSize = 4;
		String paperStyle = "Portrait";

		ZDBDomainMap dm = request.getDomainMap();
		Long dbId = (Long) request.getAttribute("DBID");
		// Without DBID the powered-by flag is always false.
		boolean isPoweredReq = dbId != null ? dm.showZRinPDF(dbId, request) : false;
		conf.put("POWERED", isPoweredReq);

		Boolean includePiiCols = ZDBSecurityAPI.isDBOwner(dbId,request) ? request.getBooleanParam("ZOHO_SHOW_PERSONALCOLS",false):true;

		if(request.getParam("ZOHO_PAPERSIZE") != null)
		{
			paperSize = request.getIntParam("ZOHO_PAPERSIZE",4);
			if(paperSize < 0 || paperSize > 5)
			{
				throw new ZDBException(INVALID_API_PARAM, new Object[] { paperSize, "ZOHO_PAPERSIZE", "0,1,2,3,4 and 5" },null);
			}
		}
		if(request.getParam("ZOHO_PAPERSTYLE") != null)
		{
			paperStyle= request.getParameter("ZOHO_PAPERSTYLE");
			if(!"Portrait".equalsIgnoreCase(paperStyle) && !"Landscape".equalsIgnoreCase(paperStyle))
			{
				throw new ZDBException(INVALID_API_PARAM, new Object[] {  paperStyle, "ZOHO_PAPERSTYLE", "Portrait and Landscape" },null);
			}
		}

		conf.put("PAPERSIZE",paperSize);
		conf.put("PAPERSTYLE",paperStyle);
		// WHICHVIEW must be set on the request before this call, since a null value fails here.
		if(whichView.equalsIgnoreCase("SHEET") || whichView.equalsIgnoreCase("REPORT"))
		{
			String selCols = request.getParam("ZOHO_SELECTED_COLUMNS");
			if(selCols != null)
			{
				String selColIds = validateAndGetColumnIds(selCols, viewCols);
				conf.put("SELECTEDCOLUMNS",selColIds);
			}
		}
		float margin_top   = 0.25f;
		float margin_bottom= 0.25f;
		float margin_left  = 0.25f;
		float margin_right = 0.25f;
		if(request.getParam("ZOHO_TOPMARGIN") != null)
		{
			margin_top   =  request.getRequiredFloatParam("ZOHO_TOPMARGIN");
		}
		if(request.getParam("ZOHO_BOTTOMMARGIN") != null)
		{
			margin_bottom=  request.getRequiredFloatParam("ZOHO_BOTTOMMARGIN");
		}
		if(request.getParam("ZOHO_LEFTMARGIN") != null)
		{
			margin_left  =  request.getRequiredFloatParam("ZOHO_LEFTMARGIN");
		}
		if(request.getParam("ZOHO_RIGHTMARGIN") != null)
		{
			margin_right =   request.getRequiredFloatParam("ZOHO_RIGHTMARGIN");
		}

		// The margins are stored before they are checked. A bad value still throws, so the whole
		// map is discarded.
		conf.put("TOPMARGIN",margin_top);
		chkMarginValue(margin_top);
		conf.put("BOTTOMMARGIN",margin_bottom);
		chkMarginValue(margin_bottom);
		conf.put("LEFTMARGIN",margin_left);
		chkMarginValue(margin_left);
		conf.put("RIGHTMARGIN",margin_right);
		chkMarginValue(margin_right);

		int showTitle = 0;
		int showDesc = 0;
		if(request.getParam("ZOHO_SHOW_TITLE") != null)
		{
			showTitle = request.getIntParam("ZOHO_SHOW_TITLE",0);
			if(showTitle < 0 || showTitle > 2)
			{
				throw new ZDBException(INVALID_API_PARAM, new Object[] { showTitle, "ZOHO_SHOW_TITLE", "0,1 and 2" }, null);
			}
		}
		if(request.getParam("ZOHO_SHOW_DESC") != null)
		{
			showDesc = request.getIntParam("ZOHO_SHOW_DESC",0);
			if(showDesc < 0 || showDesc > 2)
			{
				throw new ZDBException(INVALID_API_PARAM, new Object[] { showDesc, "ZOHO_SHOW_DESC", "0,1 and 2" }, null);
			}
		}

		conf.put("HEADER", request.getBooleanParam("ZOHO_INCLUDE_HEADER", true));
		conf.put("ROWIDS", request.getBooleanParam("ZOHO_INCLUDE_ROWIDS", false));
		conf.put("PIICOL",includePiiCols);
		// Only 0 and 1 are accepted, and 1 is the default.
		int columnRatio = request.getIntParam("ZOHO_COLUMN_WIDTH_RATIO", 1);
		if( columnRatio < 0 || columnRatio > 1 )
		{
			throw new ZDBException(INVALID_API_PARAM, new Object[] { columnRatio, "ZOHO_COLUMN_WIDTH_RATIO", "0 or 1" }, null);
		}
		//default values for the positions of header and footer elements
		HashMap<String, Integer> defValMap = new HashMap<String, Integer>();
		defValMap.put("ZOHO_HEAD_LEFT",1);
		defValMap.put("ZOHO_HEAD_CENTER",0);
		defValMap.put("ZOHO_HEAD_RIGHT",2);
		defValMap.put("ZOHO_FOOT_LEFT",0);
		defValMap.put("ZOHO_FOOT_CENTER",3);
		defValMap.put("ZOHO_FOOT_RIGHT",0);
		boolean showHiddenCols=request.getBooleanParam("ZOHO_SHOW_HIDDENCOLS", true);
		conf.put("HIDDEN",showHiddenCols);
		conf.put("SHOWTITLE",showTitle);
		conf.put("SHOWDESC",showDesc);
		conf.put("COLUMNRATIO",columnRatio);
		conf.put("LANGUAGE", request.getParam("ZOHO_EXPORT_LANGUAGE", "0"));

		//Separate db keys added for header and footer.ZDBHEAD,ZDBFOOT
		String[] position = {"LEFT", "CENTER", "RIGHT"};

		String[] headfooter = {"HEAD", "FOOT"};

		for (int i = 0; i < headfooter.length; i++) {

			for (int j = 0; j < position.length; j++) {
				// For example, HEAD and CENTER read the parameter ZOHO_HEAD_CENTER and store
				// ZDBHEADCENTER, with its text under ZDBHEADCENTERTXT.
				String idName = "ZOHO_" + headfooter[i] + "_" + position[j];
				String confName = "ZDB" + headfooter[i] + position[j];

				// The default comes from defValMap and is unboxed, so every name this loop builds
				// must have an entry there or a NullPointerException is thrown.
				int val = request.getIntParam(idName, defValMap.get(idName));

				validatePositionVal(idName,val);

				conf.put(confName, val);

				// Position value 1 always shows the report title. Any other value takes the
				// caller's ZOHO_<HEAD|FOOT>_<POS>_TEXT, or an empty string when it is absent.
				if(val == 1){
					conf.put(confName + "TXT", title);
				}else {

					conf.put(confName + "TXT", request.getParam(idName + "_TEXT", ""));

				}
			}
		}
		conf.put("GENERATETOC", false);
		conf.put("ISRTL", request.getBooleanParam("ISRTL" , false));

		return conf;
	}

	private static void validatePositionVal(String parameter,int val){

		if(val < 0 || val > 6)
		{
			throw new ZDBException(INVALID_API_PARAM, new Object[] { val, parameter, "0,1,2,3,4,5 and 6" }, null);
		}
	}

	/**
	 * Maps comma-separated display names, matched case-insensitively against viewCol[2], to the
	 * ids in viewCol[0], keeping the request order. For example, "sales,Region" against Region=5
	 * and Sales=7 gives "7,5". Tokens are not trimmed, empty tokens are skipped, duplicates are
	 * kept, and an unknown name throws SELECT_COLUMN_NOT_PRESENT.
	 */
	public static String validateAndGetColumnIds(String selCols,
			ArrayList<Object[]> viewCols) {
		String selColIds = "";
		StringTokenizer strTok = new StringTokenizer(selCols, ",");
		boolean isFirst = true;
		while (strTok.hasMoreTokens()) {
			String col = strTok.nextToken();
			boolean columnNotPresent = true;
			for (int i = 0; i < viewCols.size(); i++) {
				Object[] viewCol = (Object[]) viewCols.get(i);
				String colDispName = (String) viewCol[2];
				if (colDispName.equalsIgnoreCase(col)) {
					if (!isFirst) {
						selColIds += ",";
					}
					isFirst = false;
					selColIds += viewCol[0];
					columnNotPresent = false;
					break;
				}
			}
			if (columnNotPresent) {
				throw new ZDBException(SELECT_COLUMN_NOT_PRESENT, new Object[] { col }, null);
			}
		}
		
		return selColIds;
	}

	/**
	 * Each margin must lie within 0 to 1 inclusive. The default is 0.25.
	 */
	private static void chkMarginValue(Float marginValue)
	{
		float value = marginValue.floatValue();
		if(value < 0 || value > 1)
		{
			throw new ZDBException(ZDBCommonErrorCodes.MARGIN_VALUE_EXCEEDS, null,null);
		}
	}

	public static void setHeaders(ZDBRequestHttpImpl request,HttpServletResponse response, String action)
	{
		String responseType = request.getRequiredParam("ZOHO_OUTPUT_FORMAT").toLowerCase();
		String contentType = null;
		String fileExt = request.getParam("ZOHO_IMAGE_FORMAT");
		// The image format is checked before the content type is built. The bare extension is
		// needed for "image/png" or "image/jpg", and the dot is added later.
		if(responseType.equalsIgnoreCase("IMAGE"))
		{
			if(fileExt == null)
			{
				fileExt = "png";
			}
			else if (!fileExt.equalsIgnoreCase("PNG") && !fileExt.equalsIgnoreCase("JPG") && !fileExt.equalsIgnoreCase("JPEG"))
			{
				throw new ZDBException(INVALID_IMAGE_FORMAT,null,null);
			}
		}
		// This check stands apart from the chain below. That chain starts at XLS, so CSV matches
		// none of its branches and keeps this content type.
		if(responseType.equalsIgnoreCase("CSV"))
		{
			contentType = "text/csv;charset=UTF-8";
			fileExt = ".csv";
		}
		if(responseType.equalsIgnoreCase("XLS"))
		{
			contentType ="application/vnd.ms-excel";
			// The value 1 selects .xlsx and any other number selects .xls. A non-numeric value
			// throws NumberFormatException, and the content type stays application/vnd.ms-excel
			// either way.
			int exportFormat = Integer.parseInt(request.getParam("ZOHO_XLS_FORMAT", "0"));
			fileExt = exportFormat == 1 ? ".xlsx" : ".xls";
		}
		else if(responseType.equalsIgnoreCase("XML"))
		{
			contentType ="text/xml;charset=UTF-8";
			fileExt = ".xml";
		}
		else if(responseType.equalsIgnoreCase("IMAGE"))
		{
			contentType = "image/"+fileExt;
			fileExt = "."+fileExt;
		}
		else if(responseType.equalsIgnoreCase("PDF"))
		{
			contentType = "application/pdf";
			fileExt = ".pdf";
		}
		else if(responseType.equalsIgnoreCase("HTML"))
		{
			// HTML and JSON set no extension. Only CSV, XLS, IMAGE and PDF exports get a download
			// file name.
			contentType ="text/html;charset=UTF-8";
		}
		else if(responseType.equalsIgnoreCase("JSON"))
		{
			contentType = "application/json;charset=UTF-8";
		}
		ZDBExportServlet.fix_IE_ExportIssue(response, request.request);
		if(action.equalsIgnoreCase("EXPORT") && (responseType.equalsIgnoreCase("CSV") 
				|| responseType.equalsIgnoreCase("XLS")
				|| responseType.equalsIgnoreCase("IMAGE") || responseType.equalsIgnoreCase("PDF")))
		{
			String fileName = (String) request.getAttribute("TABLENAME");
            if(fileName == null)
            {
            	fileName = "Untitled-1";
            }
            // Each run of non-word characters becomes a single underscore, which also keeps quotes
            // out of the header. For example, "Sales Report (Q1)" becomes "Sales_Report_Q1_".
            fileName = fileName.replaceAll("\\W+", "_"); 
            fileName = fileName+fileExt;
			response.setHeader("Content-Disposition", "attachment;filename=\""+fileName+"\"");
		}
		response.setHeader("Content-Type",contentType);
	}

	private static HashMap getRequestParams(ZDBRequest req) throws Exception
	{
		// The size defaults to 500 by 400 when the caller gives none.
		int width = req.getIntParam("ZOHO_WIDTH", 500);
		int height = req.getIntParam("ZOHO_HEIGHT", 400);
		Boolean titleVisibility = req.getBooleanParam("ZOHO_TITLE", false);
		Boolean descVisibility = req.getBooleanParam("ZOHO_DESCRIPTION", false);
		boolean showLegend = req.getBooleanParam("ZOHO_LEGEND", true);
		boolean showUFCr = req.getBooleanParam("SHOWUFCR", false);
		boolean showDrillFlow = req.getBooleanParam("SHOWDRILLFLOW", false);
		Long viewId = (Long) req.getAttribute("OBJID");

		HashMap reqParams = new HashMap();

		reqParams.put("WIDTH", width);
		reqParams.put("HEIGHT", height);
		reqParams.put("TITLEVISIBILITY", titleVisibility);
		reqParams.put("DESCVISIBILITY", descVisibility);
		reqParams.put("SHOWLEGAND", showLegend);
		reqParams.put("SHOWUFCR", showUFCr);
		reqParams.put("SHOWDRILLFLOW", showDrillFlow);
		reqParams.put("VIEWID",viewId);
		ZDBImageExport.allowedPwdLogoOptInImg(viewId,req);
		boolean pwdOpt = true;
		// An explicit ZOHO_PWD_LOGO_OPTION leaves the flag true. Without it, the domain map
		// decides from the database configuration.
		if(req.getOptionalIntParam("ZOHO_PWD_LOGO_OPTION") == null) {
			// viewDet[6] holds the database id and is unboxed, so it must not be null.
			long dbId = (Long) ZDBCacheAPI.getConfig(viewId,req).viewDet[6];
			ZDBDomainMap dm = req.getDomainMap();
			pwdOpt = dm.showPwdLogo(true, ZDBCacheAPI.getDBConfig(dbId,req),req);
		}
		reqParams.put("PWD_LOGO_OPTION_ALLOWED",pwdOpt);
		return reqParams;
	}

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

	private static void renameColumn(ZDBRequest req, boolean isInteg) throws Exception
	{
		Long objId = null;
		if (isInteg)
		{
			objId = req.getRequiredLongParam("OBJID");
		}
		else
		{
			objId = (Long) req.getAttribute("OBJID");
		}
		ZDBCommonExceptionAPI.checkAndThrowifDDLLockEnabledforDbObj(objId, req);
		ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, I18NAPI.getValForRequest(req, "zrpt.java.api.to_rename_column"));

		boolean skipSysTable = req.getBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK", false);

		if(!skipSysTable)
		{
			ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
			if (vc.isSnapshotTable()) throw new ZDBException(ZDBMetaDataErrorCodes.SNAPSHOT_TABLE_MODIFICATION, new Object[] { vc.getDisplayName() }, null);
			DesignViewController.checkAndThrowIfSystemDBObj(req, objId, true, ZDBMetaDataErrorCodes.SYSTEM_TABLE_MODIFICATION);
		}

		String colName = req.getRequiredParam("OLDCOLUMNNAME");
		String newColName = req.getRequiredParam("NEWCOLUMNNAME");
		DesignViewController.renameColumn(objId, colName, newColName, req);
	}

	private static void getDependentViewsList(ZDBRequest req, HttpServletResponse response) throws Exception
	{
		List tbl_objIds = Arrays.asList(req.getRequiredLongParamValues("TABLEID"));
		List<Object> resultList = ZDBTrashUtil.getTablesChildDependents(tbl_objIds,"ACTIVE", true, null, true, req);
		String dependentViewsList = StringUtils.join(((Set)resultList.get(0)).toArray(),",");
		((HttpServletResponse)response).getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, dependentViewsList));
	}

	
	private static void moveToTrash(ZDBRequest req) throws Exception
	{
		Long objId = req.getRequiredLongParam("OBJID");
		ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, I18NAPI.getValForRequest(req, "zrpt.java.api.to_delete_view"));
		HashMap to_ret = new HashMap();
		boolean delViewDep = req.getBooleanParam("ZOHO_DELETE_DEPEND_VIEWS",false);
		boolean skipSysTableCheck = req.getOptionalBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK") == null ? false: req.getOptionalBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK");
		ZDBMetaDataAPI.deleteView(objId,delViewDep, req, skipSysTableCheck, false, false);
		
	}

	
	private static void deleteQAView(ZDBRequest req) throws Exception
	{
		Object[] details = getTableDetails(req, true, false);
		Long objId = (Long) details[0];
		ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, I18NAPI.getValForRequest(req, "zrpt.java.api.to_delete_view"));
		HashMap to_ret = new HashMap();
		boolean delViewDep = req.getBooleanParam("ZOHO_DELETE_DEPEND_VIEWS",false);
		boolean skipSysTableCheck = req.getOptionalBooleanParam("ZOHO_SKIP_SYS_TABLE_CHECK") == null ? false: req.getOptionalBooleanParam("ZOHO_SKIP_SYS_TABLE_CHECK");
		ZDBMetaDataAPI.deleteView(objId,delViewDep, req, skipSysTableCheck, false, false);
	}

	
	/**
	 * Deletes the named view of the given database.
	 * @throws Exception
	 */
	public static void deleteView(String dbName,String viewName,Boolean viewDependency,ZDBRequest req) throws Exception
	{
		Long zuId = req.getZUID();
		Long dbId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, zuId, false);
		ZDBSecurityAPI.validateIfDBOwner(dbId, req, "DELETEVIEW");
		Object[] objId = getTableDetails(req, true, false, zuId, dbName, viewName);
		
		Boolean skipSystemTableCheck = false;
		if(isSDPService(req, dbId))
		{
			skipSystemTableCheck = req.getBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK",false);
		}
		
		ZDBMetaDataAPI.deleteView((Long)objId[0], viewDependency, req, skipSystemTableCheck, true, false);
	}

	
	public static Long createTable(String dbName, String jsonString, ZDBRequest req) throws Exception {
		Long zuId = Long.parseLong((String) req.getAttribute("ZUID"));
		Long dbId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, zuId, false);
		JSONObject jsonobj = new JSONObject(jsonString);
		String displayName = null;
		try {
			displayName = jsonobj.getString("TABLENAME");
		} catch (Exception ex) {
			throw new ZDBException(ZDBMetaDataErrorCodes.REQUIRED_JSON_VALUE_NOT_FOUND, new Object[] { "TABLENAME" }, null);
		}
		String tableDescription = jsonobj.has("TABLEDESCRIPTION") ? jsonobj.getString("TABLEDESCRIPTION") : "";
		Boolean isSystemTable = jsonobj.optBoolean("SYSTEMTABLE", false);
		String folderName = jsonobj.optString("FOLDERNAME", null);
		req.setAttribute("DISPLAYNAME", displayName);
		req.setAttribute("DESCRIPTION", tableDescription);
		Long curTime = System.currentTimeMillis();
		WritableDataObject dao = new WritableDataObject();
		Long folderId = req.getOptionalLongParam("FOLDERID");
		if (folderId == null && folderName != null) {
			folderId = getFolderIdFromFolderName(dbId, folderName);
		}
		Row tblRow = ZDBMetaDataUtil.addNewTableDetails(dao, dbId, (String) req.getAttribute("DISPLAYNAME"), (String) req
				.getAttribute("DESCRIPTION"), 0, curTime, req.getEmailId(), 0, folderId,
				3, ZDBSecurityAPI.getZUID(), req);
		Row dbRow = dao.getRow("ZDBDBObject");
		Object viewId = dao.getFirstValue("ZDBView", 1);
		int viewIndex = 1;
		ArrayList<Long> refTableIds = new ArrayList<Long>();
		String[] columnNames = new String[jsonobj.getJSONArray("COLUMNS").length()];
		int columnLength = 0;
		for (int i=0; i<jsonobj.getJSONArray("COLUMNS").length(); i++) {
			JSONObject obj = (JSONObject) jsonobj.getJSONArray("COLUMNS").getJSONObject(i);		
			ArrayList alterQuerySpecs = new ArrayList();
			addNewColumn(obj, dao, tblRow, viewIndex++, alterQuerySpecs, viewId, refTableIds, dbId);
			String isHide = obj.optString("ISHIDE", "false");
			if(isHide.equalsIgnoreCase("true"))
			{
				columnNames[columnLength] = obj.getString("COLUMNNAME");
				columnLength++;
			}
		}
		boolean isMoreThanSixtyCharAllowed = true;
		DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
		if (dbConfig.getCreatedByService().equals("zdbintegsdp") || dbConfig.getCreatedByService().equals("zdbintegscp") || dbConfig.getCreatedByService().equals("zdbintegsdpmsp"))
		{
			if (req.getParam("APLUSCompactVersion") != null && Integer.parseInt(req.getParam("APLUSCompactVersion")) >= 3300) {
				isMoreThanSixtyCharAllowed = true;
			}
			else isMoreThanSixtyCharAllowed = false;
		}
		ZDBMetaDataUtil.validateTable(dao, true, isMoreThanSixtyCharAllowed);
		DataAccess.fillGeneratedValues(dao);
		DataObject daoClone = (DataObject) dao.clone();
		for (int i = 0; i < refTableIds.size(); i++) {
			Long objId = ZDBMetaDataUtil.getObjIdForTableId(refTableIds.get(i));
			if (objId != null) {
				daoClone.append(ZDBMetaDataFetchUtil.getCompleteDBObject(objId, req));
			}
		}
		Boolean excludeResource = req.getBooleanParam("ZOHO_EXCLUDE_RESOURCE",false);
		if (isSDPService(req, dbId) && excludeResource)
		{
			dbRow.set(23, excludeResource);
		}
		Long tableID = (Long) dao.getFirstValue("TableDetails", 1);
		dao.addRow(ZDBMetaDataUtil.createZRUserTableSeqIDGeneration(tableID, 0L));
		DDLSQLGenarator.createTable(null, dao, daoClone);
		DataAccess.add(dao);
		if (isSystemTable) {
		    Long objId = ZDBMetaDataUtil.getObjIdForTableId(tableID);
		    AdminAction.addViewProps("zdb.system.table", "true", objId, req);
		}
		ZDBCacheAPI.setDBConfigAndDDLModified(dbId, req);
		Long objId = (Long) dao.getFirstValue("ZDBDBObject", 1);
		if (columnLength >0) {
			ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);   
			ZDBReportAPIMetaData.hideOrShowColumns("HIDECOLUMN", (ZDBRequestHttpImpl)req, vc, columnNames);
		}
		return objId;
	}

	
	public static Long getFolderIdFromFolderName(Long dbId, String folderName) throws Exception
	{
			return (Long) SQLQueryAPI.getFirstValue("ZDBGetFolderInDB", new Object[][]{ {"DBID", dbId}, {"FOLDERNAME", folderName} }, new RptSQLAdapter(dbId));
	}

	
	private static String getDataType(JSONObject child) throws Exception {	
		if (!child.has("DATATYPE")) {
			return "PLAIN";
		}
	    String value = getAttr(child, "DATATYPE");
		return (value!=null ? value : "PLAIN");
	}

	
	private static String getAttr(JSONObject obj, String key) throws Exception {
		if (key.equals("DEFAULT") && !obj.has(key)) {
			return null;
		}
		if (key.equals("DESCRIPTION") && !obj.has(key)) {
			return "";
		}
		if (key.equals("MANDATORY") && !obj.has(key)) {
			return "false";
		}
		String value = obj.getString(key);
		if (value.equalsIgnoreCase("yes") && key.equals("MANDATORY")) {
			value = "true";
			return value;
		}
	    if (value.equals("null")) {
	        return null;
	    }
		return value;
	}

	
	private static HashMap<String, Long> getReferredColumn(String tableName, String columnName, Long dbId) throws Exception {
		String[] colname = { "__ZDBID", columnName };
		String sql = SQLQueryAPI.getSQLString("ZDBColId", new Object[][] { { "TABLENAME", tableName }, { "COLNAME", colname }, { "DBID", dbId }} );
		List referedColDetails = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
		HashMap<String, Long> referedColDetail = new HashMap<String, Long>();
		Object[] coldetails = (Object[])referedColDetails.get(0);
		referedColDetail.put("PKFORREFEREDTABLE", (Long) coldetails[0]);
		referedColDetail.put("REFEREDTABLEID", (Long) coldetails[1]);
		coldetails = (Object[])referedColDetails.get(1);
		referedColDetail.put("REFERREDCOLUMNID", (Long) coldetails[0]);
		return referedColDetail;
	}

	
	private static Row addNewColumn(JSONObject child, WritableDataObject dao, Row tblRow, int viewIndex, ArrayList alterQuerySpecs,
			Object viewId, ArrayList<Long> refTableIds, Long dbId) throws Exception {
		Long subType = null;
		String referredColumn = null;

		if (child.has("DATATYPE") && child.get("DATATYPE").equals("AUTO_NUMBER") && child.has("DEFAULT") && child.get("DEFAULT") != null
				&& !child.get("DEFAULT").equals(null) && !child.get("DEFAULT").equals("null")){
			throw new ZDBException(ZDBMetaDataErrorCodes.DEFAULT_ENTRY_FOR_AUTO_NUMBER_COLUMN, null, null);
		}
		if (child.has("LOOKUPCOLUMN") && getAttr(child.getJSONObject("LOOKUPCOLUMN"), "TABLENAME") != null) {
			referredColumn = getAttr(child.getJSONObject("LOOKUPCOLUMN"), "TABLENAME") + "####" + getAttr(child.getJSONObject("LOOKUPCOLUMN"), "COLUMNNAME");
		}
		HashMap<String, Long> referredColumnDetails = new HashMap<String, Long>();
		String dataType = null;
		if (referredColumn != null) {
			subType = ZDBUserDefinedTypeAPI.RELCOL;
		}
		else {
			try
			{
				dataType = getDataType(child);
                dataType = (ZDBGeneralUtil.isDateAsDateEnabled() && "true".equals(ZDBGlobalSettings.get("zdb.createtableapi.date.as.date.enable", "true")) && dataType.equalsIgnoreCase("DATE")) ? "DATE_AS_DATE" : dataType;
				subType = ZDBUserDefinedTypeAPI.getSubTypeIdForName(dataType);
			}
			catch(NullPointerException e)
			{
				throw new ZDBException(INVALID_DATATYPE, new Object[]{dataType}, null);
			}
		}
		if (subType == ZDBUserDefinedTypeAPI.RELCOL) {
			String[] arr = referredColumn.split("####");
			referredColumnDetails = getReferredColumn(arr[0], arr[1], dbId);
			Object[] fkColDetails = ZDBMetaDataUtil.getColDetails(referredColumnDetails.get("REFERREDCOLUMNID"));
			subType = (Long) fkColDetails[2];
		}
		String columnName = null;
		try {
			columnName = (String) child.get("COLUMNNAME");
		} catch (Exception ex) {
			throw new ZDBException(ZDBMetaDataErrorCodes.REQUIRED_JSON_VALUE_NOT_FOUND, new Object[] { "COLUMNNAME" }, null);
		}
		Integer geoRole = null;
        if (subType.equals(ZDBMetaDataConstants.GEO) || subType.equals(ZDBReportAPIUtil.GEO_NUM))
        {
        	try
			{
				geoRole = (Integer) child.get("GEOROLE");
			}
			catch (Exception ex)
			{
				throw new ZDBException(ZDBMetaDataErrorCodes.REQUIRED_JSON_VALUE_NOT_FOUND, new Object[] { "GEOROLE" }, null);
			}
        }
		
		dataType = ZDBUserDefinedTypeAPI.getDataTypeForSubType(subType);
		Row colRow = ZDBMetaDataUtil.createColumnDetails(tblRow.get(1), (String) child.get("COLUMNNAME"), dataType, ZDBUserDefinedTypeAPI.getMaxSize(subType), subType);
		colRow.set(9, getAttr(child, "DEFAULT"));
		Row zdbColRow = ZDBMetaDataUtil.createZDBColumn(viewId, colRow.get(1), subType, geoRole, true, columnName);
		colRow.set(8, getAttr(child, "DESCRIPTION"));
		colRow.set(5, Boolean.valueOf(!"true".equals(getAttr(child, "MANDATORY")))); //No i18n
		if(PersistenceInitializer.onSAS() && subType.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()) {
            colRow.set(6, Boolean.valueOf(true));
        }
		dao.addRow(colRow);
		dao.addRow(zdbColRow);
		Row zdbViewCol = ZDBMetaDataUtil.createZDBViewColumn(viewId, colRow.get(1), viewIndex);
		ZDBMetaDataUtil.setNumericFormat(zdbViewCol, subType);
		dao.addRow(zdbViewCol);
		if (alterQuerySpecs != null) {
			alterQuerySpecs.add(ZDBMetaDataUtil.getAddNewColumnSQL(colRow, subType));
		}
		if (referredColumn != null) {
			String[] arr = referredColumn.split("####");
			referredColumnDetails = getReferredColumn(arr[0], arr[1], dbId);
			Object[] fkColDetails = ZDBMetaDataUtil.getColDetails(referredColumnDetails.get("REFERREDCOLUMNID"));
			int parentType = ((Long)fkColDetails[2]).intValue();
			Integer parentLookupType = (Integer) fkColDetails[7];
			if (parentType == ZDBUserDefinedTypeAPI.RELCOL.longValue() || parentType == ZDBUserDefinedTypeAPI.REFCOL.longValue()
					|| (parentLookupType != null && (parentLookupType.longValue() == ZDBUserDefinedTypeAPI.RELCOL.longValue() || parentLookupType.longValue() == ZDBUserDefinedTypeAPI.REFCOL.longValue()))) {
				throw new ZDBException(ZDBMetaDataErrorCodes.LOOKUP_ON_LOOKUP, new Object[] { colRow.get(11) }, null);
			}
			String errmsg = MultiColLookup.addLookUpforNewColumn(dbId, colRow, new Long(referredColumnDetails.get("REFERREDCOLUMNID").longValue()), dao, (String)tblRow.get(3));
			if (errmsg != null) {
				throw new ZDBException(ZDBMetaDataErrorCodes.CYCLIC_RELATION, null, null);
			}
			else {
				zdbColRow.set(16, Integer.valueOf(Integer.parseInt(ZDBUserDefinedTypeAPI.RELCOL.toString())));
                RedisStats.storeLookupStats(ZDBUserDefinedTypeAPI.RELCOL, ZDBGeneralUtil.getZuidFromSASUserId().toString());
            }
			dao.updateRow(zdbColRow);
		}
		checkDefaultVsDataType(subType, colRow);
		return colRow;
	}

    // Only reads the sub-type column of the row; no comparison against subType is made.
    private static void checkDefaultVsDataType(Long subType, Row colRow) throws Exception {
        colRow.get(9);
    }

    /**
     * Builds one query that reads, for every lookup column in colIdRefDetMap and every column in
     * rmfkColIdRefIdMap, the value from the joined table. The base table is aliased A1 and each
     * join takes the next alias, so a lookup column with an fkColIdRefIdMap entry uses two
     * aliases: A2 for the new referenced table and A3 for the table it passes through. fkandpkMap
     * receives, per such column id, its position in the SELECT list.
     */
    private static String generateFKValFetchSQL(String tableName, ArrayList<Long> colIdListOrder, ArrayList<String> colNameListOrder, HashMap<Long, String> colIdRefDetMap, HashMap<Long, Long> fkColIdRefIdMap, HashMap<Long, Long> rmfkColIdRefIdMap, HashMap<Long, Integer> fkandpkMap) throws Exception {
        Set colIdsSet = colIdRefDetMap.keySet();
        String currTableAlias = "A1";
        ArrayList<String> colNamesChanged = new ArrayList<String>();
        ArrayList<String> colNamesNotChange = new ArrayList<String>();
        // Both lists start out identical. A column counts as "changed" later only when its entry
        // is replaced by a joined alias, so the comparison at the end picks out exactly the joined
        // columns.
        for (int i = 0; i < colNameListOrder.size(); i++) {
            colNamesChanged.add(currTableAlias + "." + colNameListOrder.get(i));
            colNamesNotChange.add(currTableAlias + "." + colNameListOrder.get(i));

        }
        int aliasCnt = 2;
        String sql;
        String fromClause = "FROM " + tableName + " " + currTableAlias;
        String[] arr;
        for (Iterator it = colIdsSet.iterator(); it.hasNext();) {
            Long colId = (Long) it.next();
            String refDetails = colIdRefDetMap.get(colId);
            // colIdRefDetMap values are dot-separated. Fields 2, 3 and 4 are read here as the
            // referenced column id, the referenced table name and its primary key column name.
            arr = refDetails.split("\\.");
            Long refColId = new Long(arr[2]);
            String refTableName = arr[3];
            String refPKColName = arr[4];
            Object colDetails[] = ZDBMetaDataUtil.getColDetails(refColId);
            String refColName = (String) colDetails[4];
            int index = colIdListOrder.indexOf(colId);
            String alias = "A" + aliasCnt++;
            // For a lookup column, the join matches on the referenced column and selects the
            // referenced table's primary key.
            colNamesChanged.set(index, alias + "." + refPKColName);
            // This column already references another table, so the join goes through two hops. The
            // old referenced table is joined on its primary key, and its referred column is then
            // matched to the new referenced column.
            if (fkColIdRefIdMap.containsKey(colId)) {
                Long origRefId = (Long) fkColIdRefIdMap.get(colId);
                String alias1 = "A" + aliasCnt++;
                Object origFKColDetails[] = ZDBMetaDataUtil.getColDetails(origRefId);
                Object origPKColDetails[] = ZDBMetaDataUtil.getPKColDetails((Long) origFKColDetails[5]);
                String origRefTableName = (String) origFKColDetails[3];
                String origRefColName = (String) origFKColDetails[4];
                String origRefPKColName = (String) origPKColDetails[1];
                fromClause += " LEFT JOIN " + origRefTableName + " " + alias1 + " ON " + currTableAlias + "." + colNameListOrder.get(index) + " = " + alias1 + "." + origRefPKColName + " LEFT JOIN " + refTableName + " " + alias + " ON " + alias1 + "." + origRefColName + " = " + alias + "." + refColName;
            } else {
                fromClause += " LEFT JOIN " + refTableName + " " + alias + " ON " + currTableAlias + "." + colNameListOrder.get(index) + " = " + alias + "." + refColName;
            }
        }
        // For columns in rmfkColIdRefIdMap the direction is reversed. The join matches on the
        // referenced table's primary key and selects the referred column's value.
        Set rmfkColIdsSet = rmfkColIdRefIdMap.keySet();
        for (Iterator it = rmfkColIdsSet.iterator(); it.hasNext();) {
            Long colId = (Long) it.next();
            Long refColId = (Long) rmfkColIdRefIdMap.get(colId);
            Object fkColDetails[] = ZDBMetaDataUtil.getColDetails(refColId);
            Object pkColDet[] = ZDBMetaDataUtil.getPKColDetails((Long) fkColDetails[5]);
            int index = colIdListOrder.indexOf(colId);
            String refColName = (String) fkColDetails[4];
            String refPkColName = (String) pkColDet[1];
            String refTableName = (String) fkColDetails[3];
            String alias = "A" + aliasCnt++;
            colNamesChanged.set(index, alias + "." + refColName);
            fromClause += " LEFT JOIN " + refTableName + " " + alias + " ON " + currTableAlias + "." + colNameListOrder.get(index) + " = " + alias + "." + refPkColName;
        }

        // Only joined columns are selected, in column order. For example, with columns [pk, a, b]
        // where only b is joined, the clause is "A2.<name>" and b maps to index 0.
        String selectClause = null;
        int fkColumnIdIndex = 0;
        for (int i = 0; i < colNamesChanged.size(); i++) {
            if (!colNamesChanged.get(i).equals(colNamesNotChange.get(i))) {
                selectClause = selectClause == null ? "" : (selectClause + ",");
                selectClause += colNamesChanged.get(i);
                fkandpkMap.put(colIdListOrder.get(i), fkColumnIdIndex);
                fkColumnIdIndex++;
            }
        }
        // Grouping on the first listed column gives one result row per base row. The caller always
        // puts the primary key at position 0.
        sql = "SELECT " + selectClause + " " + fromClause + " GROUP BY " + currTableAlias + "." + colNameListOrder.get(0);
        return sql;
    }

    /**
     * Writes one CSV record per dataset row, with fields in colIdListOrder. A null value, a
     * changed type or a lookup column is resolved according to the per-column options in
     * colIdAttrOptionMap.
     */
    private static void writeCSVData(final TableDatasetModel tableData, ArrayList<String> colNameListOrder, final ArrayList<Long> colIdListOrder, final ArrayList<String> dispColListOrder, final HashMap<Long, Long> dataTypeChgIdTypeMap, final CSVPrinter tempWriter, final HashMap<Long, Object> notNullChgIdDefValMap, final HashMap<Long, String> colIdRefDetMap, final ArrayList<Object[]> fkData, final HashMap<Long, Long> rmfkColIdRefIdMap, final HashMap<Long, Object> colIdDefValMap, final HashMap<String, String> colIdAttrOptionMap,
            final String dateFormat, final ZDBRequest req, final HashMap<Long,Integer> fkOrder) throws Exception {
        Set typeKeySet = dataTypeChgIdTypeMap.keySet();
        final List chgColIds = Arrays.asList(typeKeySet.toArray());
        final String[] errorMsg = new String[1];
        // Column metadata is fetched once per column up front, not once per cell.
        HashMap<Long,Object[]> colDetailsMap =  new HashMap<Long,Object[]>();
        for (int j = 0; j < colIdListOrder.size(); j++) {
            Long currColId = colIdListOrder.get(j);            
            if (currColId != null) {
                Object[] colDet = colDetailsMap.get(currColId);
                if(colDet == null){
                    colDet = ZDBMetaDataUtil.getColDetails(currColId);
                    colDetailsMap.put(currColId, colDet);
                }
            }
        }
        tableData.iterateInBatches(new DataSetIterator() {
            // iterate declares no checked exceptions, so conversion failures inside are wrapped in
            // RuntimeException.
            public void iterate(final TableDatasetModel tdm, final int startIndex, int endIndex) {
                boolean isPgBuild = ZDBGeneralUtil.isPGBuild();
                String identifiedDateFormat = dateFormat;
                for (int i = startIndex; i < endIndex; i++) {
                    Object fkArr[] = null;
                    if (fkData != null) {
                        // fkData is indexed by absolute row. Batch-relative i is shifted by the
                        // batch start, and row k of fkData is taken to match row k of the dataset.
                        fkArr = (Object[]) fkData.get(tdm.getActualStartIndex() + i);
                    }

                    for (int j = 0; j < tdm.getColumnCount(); j++) {
                        Long currColId = colIdListOrder.get(j);
                        Object obj = tdm.getValueAt(i, j);
                        if (obj == null) {
                            // A null in a column becoming mandatory is written as its default only
                            // when MANDATORYOPT is DEFAULT and a default exists. Otherwise the
                            // whole conversion stops with an error.
                            if (notNullChgIdDefValMap.containsKey(currColId)) {
                                String option = (String) colIdAttrOptionMap.get(currColId.toString() + ".MANDATORYOPT");
                                if (option != null && option.equals("DEFAULT")) {
                                    Object defVal = notNullChgIdDefValMap.get(currColId);
                                    if (defVal != null) {
                                        tempWriter.print(notNullChgIdDefValMap.get(currColId).toString());
                                    } else {
                                        throw new ZDBException(ZDBMetaDataErrorCodes.SCHEMA_NULL_VALUES, new Object[]{dispColListOrder.get(j)}, null);
                                    }
                                } else {
                                    throw new ZDBException(ZDBMetaDataErrorCodes.SCHEMA_ACTION_CANCELLED, new Object[]{dispColListOrder.get(j)}, null);
                                }

                            } else {
                                // "\N" marks a null value in the converted CSV
                                tempWriter.print("\\N");
                            }
                        } else {
                            String str = obj.toString();
                            Object[] colDet = colDetailsMap.get(currColId);
                            if (chgColIds.contains(currColId)) {
                                Long subType = (Long) dataTypeChgIdTypeMap.get(currColId);
                                Integer maxsize = ZDBUserDefinedTypeAPI.getMaxSize(subType);
                                // Reset for every value, so an error from an earlier cell does not
                                // carry over.
                                errorMsg[0] = "NONE";
                                // A date column converted to plain or multi-line text has a long
                                // value. It is written as a formatted date string, not passed
                                // through the import conversion.
                                if ((((Long) colDet[2]).longValue() == ZDBUserDefinedTypeAPI.DATE.longValue() || ((Long) colDet[2]).longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue()) && (subType.longValue() == ZDBUserDefinedTypeAPI.PLAIN.longValue() || subType.longValue() == ZDBUserDefinedTypeAPI.MULTI_LINE.longValue())) {
                                    try {
                                        str = ZDBGeneralUtil.getDateLongAsString((Long) obj);
                                    } catch (Exception excp) {
                                        throw new RuntimeException(excp);
                                    }
                                } else if (subType.longValue() == ZDBUserDefinedTypeAPI.DATE.longValue() || subType.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue()) {
                                    boolean temp[] = new boolean[1];
                                    try {
                                        boolean isValid = ZDBDataValidator.isDate(str, new String[]{dateFormat}, temp);
                                        if(!isValid){
                                            // When the value does not match the given format, a
                                            // format is inferred from the value. That pattern is
                                            // then used for the remaining values in this batch.
                                            identifiedDateFormat = ZDBDataTypeUtil.identifyFormat(str, temp,ZDBGeneralUtil.isPGBuild()).toPattern();
                                        }                                       
                                    } catch (Exception e) {
                                        errorMsg[0] = "ERROR";
                                    }
                                    try {
                                        str = ZDBUserDefinedTypeAPI.convertForImport(subType, maxsize == null ? -1 : maxsize, str, identifiedDateFormat, null, errorMsg,req,false,null,null,true,true,null,isPgBuild);                                    
                                    } catch (Exception excp) {
                                        throw new RuntimeException(excp);
                                    }
                                } else {
                                    if (((Long) colDet[2]).longValue() == ZDBUserDefinedTypeAPI.BOOLEAN.longValue()) {
                                        str = ZDBSheetFormat.getFormattedBooleanValue(obj);
                                    }
                                    try {
                                        str = ZDBUserDefinedTypeAPI.convertForImport(subType, maxsize == null ? -1 : maxsize, str, identifiedDateFormat, null, errorMsg,req,false,null,null,true,true,null,isPgBuild);                                    
                                    } catch (Exception excp) {
                                        throw new RuntimeException(excp);
                                    }

                                }
                                // Conversion failure: with DATATYPEOPT DEFAULT the column default
                                // is written, and a missing default is an error. A missing option
                                // or ABORT stops with an incompatible-type error. Any other option
                                // keeps the converted string.
                                if (errorMsg[0].startsWith("ERROR")) {
                                    String option = (String) colIdAttrOptionMap.get(currColId.toString() + ".DATATYPEOPT");
                                    if (option != null && option.equals("DEFAULT")) {
                                        Object defObj = colIdDefValMap.get(currColId);
                                        if (defObj == null) {
                                            throw new ZDBException(ZDBMetaDataErrorCodes.SCHEMA_DEFAULTVALUE_MISSING, null, null);
                                        }
                                        str = defObj.toString();
                                    } else if (option == null || option.equals("ABORT")) {
                                        String srcSubType = ZDBUserDefinedTypeAPI.getSubTypeDispName((Long) colDet[2]);
                                        String tgtSubType = ZDBUserDefinedTypeAPI.getSubTypeDispName(subType);
                                        throw new ZDBException(ZDBMetaDataErrorCodes.DATATYPE_NOT_COMPATIBLE, new Object[]{dispColListOrder.get(j), tgtSubType}, null, "Column ID : " + currColId.toString() + " Source Type Details :-  Column Display Name : " + dispColListOrder.get(j) + " datatype : " + colDet[0] + " maxsize : " + colDet[1] + " subtype : " + srcSubType + ". Destination Subtype :- " + tgtSubType);
                                    }
                                }
                            } else {
                                if (colIdRefDetMap.containsKey(currColId) || rmfkColIdRefIdMap.containsKey(currColId)) {
                                    // The lookup value comes from the joined query, at the
                                    // position recorded for this column when that query was built.
                                    int fkIndex = fkOrder.get(currColId);
                                    Object obj1 = fkArr[fkIndex];
                                    if (obj1 == null) {
                                        // A null lookup result is written as the default when
                                        // REFERREDCOLUMNOPT is DEFAULT. It is written as "\N" for
                                        // any other option except ABORT. ABORT or no option stops
                                        // with an error. The continue skips the shared print
                                        // below.
                                        String option = (String) colIdAttrOptionMap.get(currColId.toString() + ".REFERREDCOLUMNOPT");
                                        if (option != null && option.equals("DEFAULT")) {
                                            Object defObj = colIdDefValMap.get(currColId);
                                            if (defObj == null) {
                                                throw new ZDBException(ZDBMetaDataErrorCodes.SCHEMA_DEFAULTVALUE_MISSING, null, null);
                                            }
                                            tempWriter.print(defObj.toString());
                                            continue;
                                        } else if (option != null && !option.equals("ABORT")) {
                                            tempWriter.print("\\N");
                                            continue;
                                        } else {
                                            throw new ZDBException(ZDBMetaDataErrorCodes.SCHEMA_NULL_ENCOUNTERED, new Object[]{dispColListOrder.get(j)}, null);
                                        }
                                    }
                                    str = fkArr[fkIndex].toString();
                                } else {
                                    if (((Long) colDet[2]).longValue() == ZDBUserDefinedTypeAPI.BOOLEAN.longValue()) {
                                        // Boolean values are written as 1 or 0, and only a
                                        // case-insensitive "true" gives 1.
                                        str = str.toLowerCase().equals("true") ? "1" : "0";
                                    }
                                }
                            }
                            tempWriter.print(str);
                        }
                    }
                    // Ends the record once all columns of the row are written.
                    tempWriter.println();
                }
            }
        }, 0, 0);
    }

    /**
     * Reads the table's current data and writes it, converted, to a temporary CSV. Returns the
     * file path, or null when the table has no rows, in which case no file is created. Entries are
     * appended to the caller's colNameListOrder.
     */
    private static String createBackupAndConvertDataCSV(final String tableName, final HashMap dataTypeChgIdTypeMap, final HashMap colRowMap, final Long dbId, final Long tableId, ArrayList colNameListOrder, final HashMap<Long, Object> notNullChgIdDefValMap, final HashMap<Long, String> colIdRefDetMap, final HashMap<Long, Long> fkColIdRefIdMap, final HashMap<Long, Long> rmfkColIdRefIdMap, final HashMap<Long, Object> colIdDefValMap,
            final HashMap<String, String> colIdAttrOptionMap, final String dateFormat, final ZDBRequest req, HashMap zdbRowMap) throws Exception {
        final ArrayList<Long> colIdListOrder = new ArrayList<Long>();
        final ArrayList<String> dispColListOrder = new ArrayList<String>();
        Object pkColDet[] = ZDBMetaDataUtil.getPKColDetails(tableId);
        Long pkColId = (Long) pkColDet[0];
        int pkColIndex = 0;
        // The primary key is always first. generateFKValFetchSQL groups on position 0 of these
        // lists.
        colIdListOrder.add(pkColId);
        Row pkRow = (Row) colRowMap.get(pkColId);
        // Index 11 of the column row is used as the display name for error messages, and index 3
        // as the column name in SQL.
        dispColListOrder.add((String) pkRow.get(11));
        String pkColName = (String) pkRow.get(3);
        colNameListOrder.add(pkColName);
        String colListStr = pkColName;
        ZRGraphModel graphModel = ZDBCacheAPI.getDBConfig(dbId,req).getGraphModel();
        Object[] tableDetails = graphModel.getTabDetById(tableId);
        long objId = (Long) tableDetails[3];
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        Set keySet = colRowMap.keySet();
        for (Iterator it = keySet.iterator(); it.hasNext();) {
            Long colId = (Long) it.next();
            if (colId.longValue() == pkColId.longValue()) {
                continue;
            }
            // formula columns are not fetched
            if (vc.getCustomFormulaConfig(colId) != null) {
                continue;
            }
            Row row = (Row) colRowMap.get(colId);
            colIdListOrder.add(colId);
            dispColListOrder.add((String) row.get(11));
            String colName = (String) row.get(3);
            colNameListOrder.add(colName);
            colListStr += ("," + colName);
        }
        String sql = SQLQueryAPI.getSQLString("ZDBFetchData", new Object[][]{{"COLLIST", colListStr}, {"TABLENAME", tableName}});
        final TableDatasetModel tdm = new TableDatasetModel();
        // The data is loaded in its own transaction before any file is created. This lets an empty
        // table be detected without creating a file.
        final LargeDataSetHandler lds = new LargeDataSetHandler(tdm, sql, dbId, sql, 1);
        ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            public boolean executeCode(Object callBackData) throws Exception {
                lds.initialize();
                return true;
            }
        };
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
        // Filled while the lookup query is built and read while writing. The query must therefore
        // be generated before writeCSVData runs.
        final HashMap<Long, Integer> fkColumnIdOrder = new HashMap<Long, Integer>();
        if (tdm.getRowCount() > 0) {
            // Converted files go under the "converted_data" folder inside the directory given by
            // the server.dir system property.
            String CONVERTED_FILE_DIR = System.getProperty("server.dir") + File.separator + "converted_data" + File.separator;
            final File tempFile = ZDBFileUtil.createTempFile("ConvertedData", ".csv", CONVERTED_FILE_DIR);
            iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                public boolean executeCode(Object callBackData) throws Exception {
                    ZDBDomainMap dm = req.getDomainMap();
                    ArrayList<Object[]> fkData = null;
                    if (colIdRefDetMap.size() > 0 || rmfkColIdRefIdMap.size() > 0) {
                        String fkSQL = generateFKValFetchSQL(tableName, colIdListOrder, colNameListOrder, colIdRefDetMap, fkColIdRefIdMap, rmfkColIdRefIdMap, fkColumnIdOrder);
                        fkData = SQLQueryAPI.getAsListOfArray(fkSQL, new RptSQLAdapter(null, true, I18NAPI.get(req).f("zrpt.javaerr.lookup.timeexceed", dm.getProductName(req), dm.getSupportMailId(req)), MonitorSlowQueries.LOOKUP_MAXTIME.longValue(), "LOOKUP"));
                    }
                    PrintWriter tempPrintWriter = null;
                    try {
                        // UTF-8 is set explicitly, so the file encoding does not depend on the
                        // platform default.
                        tempPrintWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8")));
                        CSVPrinter tempWriter = new CSVPrinter(tempPrintWriter);
                        writeCSVData(tdm, colNameListOrder, colIdListOrder, dispColListOrder, dataTypeChgIdTypeMap, tempWriter, notNullChgIdDefValMap, colIdRefDetMap, fkData, rmfkColIdRefIdMap, colIdDefValMap, colIdAttrOptionMap, dateFormat, req, fkColumnIdOrder);
                    } finally {
                        try {
                            if (tempPrintWriter != null) {
                                tempPrintWriter.close();
                            }
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
                        }
                    }
                    return true;
                }
            };
            ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
            return tempFile.getAbsolutePath();
        }
        return null;
    }

	/**
	 * Only when viewDet[8] is 0 is the zdb.system.table property read, and any other value of
	 * viewDet[8] means not a system table. The property matches "true" in any case, and the thrown
	 * error carries viewDet[1].
	 */
	public static boolean checkAndThrowIfSystemDBObj(ZDBRequest req, Long tblObjId, boolean isErrorThrow, ZDBErrorCode errCode) throws Exception {
		ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, req);
		boolean isSystemTable = false;

		// A system table that does not throw still returns true, so callers passing isErrorThrow
		// false must test the result.
		if (((Number) vc.viewDet[8]).intValue() == 0) {
			String propVal = vc.getViewProp("zdb.system.table");
			isSystemTable = (propVal != null) && (propVal.equalsIgnoreCase("true"));
		}

		if (isSystemTable && isErrorThrow) {
			throw new ZDBException(errCode, new Object[] { vc.viewDet[1] }, null);
		}
		return isSystemTable;
	}

	/**
	 * Returns true whenever the query yields any row, even if every view was already in prObjIds.
	 * prObjIds removes duplicate views only across calls that share the same set.
	 */
	private static boolean checkReferenceInAnalysisView(String queryName, Long colId, ArrayList colRefList, StringBuilder innerHtml, boolean apiMode,
			HashSet prObjIds, ZDBRequest request) throws Exception {
		boolean referred = false;
		String sql = SQLQueryAPI.getSQLString(queryName, new Object[][] { { "COLIDS", colId } });
		ArrayList list = SQLQueryAPI.getAsListOfArray(sql, null);
		ArrayList<Long> widgetIds = new ArrayList<Long>();
		for (int i = 0; i < list.size(); i++) {
			String usedInMsg = "zrpt.metadata.api.usedin";
			referred = true;
			Object[] arr = (Object[]) list.get(i);

			// Type 3 gets a "View" suffix and type 2 is shown as "Chart". Type 8 rows are
			// collected as widget ids instead of list items.
			int type = (Integer) arr[2];
			String view = ZDBMetaDataConstants.TYPES[type];
			if (type == 3) {
				view = view + "View";
			}
			if (type == 2) {
				view = "Chart";
			}
			if (!prObjIds.contains(arr[3])) {
				prObjIds.add(arr[3]);
				Object[] colRef = new Object[] { "VIEW", ((apiMode) ? arr[3] : arr[1]), view };
				colRefList.add(colRef);

				// widgets are reported together after the loop
				if (type == 8) {
					widgetIds.add((Long) arr[3]);
				} else {
					innerHtml.append("<li>").append(
							I18NAPI.get(request).f(usedInMsg, view, EscapeUtil.escSplCharsAsHTML(arr[1])));
					innerHtml.append("</li>");
				}

			}
		}
		WidgetUtils.appendWidgetDependencies(widgetIds, innerHtml, request, "zrpt.metadata.api.widgetusedin");

		return referred;
	}

	/**
	 * Returns an HTML list of everything that refers to the column, or null when nothing does.
	 * Each call replaces the refMap lists, except MULTITABLE_INTEG_JOIN, which is set only in
	 * apiMode and only when rows exist.
	 */
	public static String checkReferences(Long colId, ZDBRequest request, HashMap<String, ArrayList> refMap, boolean apiMode) throws Exception {
		boolean referred = false;
		StringBuilder innerHtml = new StringBuilder();
		innerHtml.append("<ul>");
		String sql = SQLQueryAPI.getSQLString("ZDBGetRefColDetails", new Object[][] { { "COLIDS", colId } });
		ArrayList list = SQLQueryAPI.getAsListOfArray(sql, null);
		refMap.put("LOOKUP", new ArrayList());

		for (int i = 0; i < list.size(); i++) {
			ArrayList colRefList = refMap.get("LOOKUP");
			referred = true;
			Object[] arr = (Object[]) list.get(i);
			Object[] colRef = new Object[] { "LOOKUP", ((apiMode) ? arr[2] : arr[1]), arr[0], arr[3], arr[2] };
			// Type 6 selects the query-table wording of the message, and every other type uses the
			// plain column wording.
			Integer tableType = (Integer) arr[4];
			Integer queryTable = new Integer(6);
			colRefList.add(colRef);

			if (queryTable.equals(tableType)) {
				innerHtml.append("<li>").append(
						I18NAPI.get(request).f("zrpt.metadata.api.referedByColQT", EscapeUtil.escSplCharsAsHTML(arr[0]),
								EscapeUtil.escSplCharsAsHTML(arr[1])));
			} else {
				innerHtml.append("<li>").append(
						I18NAPI.get(request).f("zrpt.metadata.api.referedByCol", EscapeUtil.escSplCharsAsHTML(arr[0]),
								EscapeUtil.escSplCharsAsHTML(arr[1])));
			}
			innerHtml.append("</li>");
		}
		sql = SQLQueryAPI.getSQLString("ZRRelViewsByLookUp", null, new Object[][] { { "COLIDS", colId.toString() } });
		refMap.put("MULTITABLE_JOIN", new ArrayList());
		list = SQLQueryAPI.getAsListOfArray(sql, null);
		ArrayList<Long> widgetIds = new ArrayList<Long>();
		for (int i = 0; i < list.size(); i++) {
			String errorInMsg = "zrpt.metadata.api.used_in_multitable_join";
			referred = true;
			ArrayList colRefList = refMap.get("MULTITABLE_JOIN");
			Object[] arr = (Object[]) list.get(i);

			int type = (Integer) arr[2];
			String view = ZDBMetaDataConstants.TYPES[type];
			if (type == 3) {
				view = view + "View";
			}

			Object[] colRef = new Object[] { "MULTITABLE_JOIN", (apiMode) ? arr[0] : arr[1], view };
			colRefList.add(colRef);

			if (type == 8) {
				widgetIds.add((Long) arr[0]);
			} else {
				innerHtml.append("<li>").append(
						I18NAPI.get(request).f(errorInMsg, EscapeUtil.escSplCharsAsHTML(colRef[1]), EscapeUtil.escSplCharsAsHTML(colRef[2])));
				innerHtml.append("</li>");
			}
		}
		WidgetUtils.appendWidgetDependencies(widgetIds, innerHtml, request, "zrpt.metadata.api.widget_used_in_multitable_join");

		sql = SQLQueryAPI.getSQLString("ZRRelFormulasByLookUp", null, new Object[][] { { "COLIDS", colId.toString() } });
		refMap.put("MULTITABLE_FORMULA_JOIN", new ArrayList());
		// FORMULA is created here and filled again by the derived-field loop below, so it must be
		// put before both loops and not re-put later.
		refMap.put("FORMULA", new ArrayList());

		list = SQLQueryAPI.getAsListOfArray(sql, null);
		for (int i = 0, j = list.size(); i < j; i++) {
			referred = true;
			ArrayList colRefList = refMap.get("MULTITABLE_FORMULA_JOIN");
			ArrayList refFormulaList = refMap.get("FORMULA");
			Object[] arr = (Object[]) list.get(i);
			colRefList.add(arr);
			Object[] colRef = new Object[] { "FORMULA", null, arr[1], arr[0], "C_DUMMY" };
			refFormulaList.add(colRef);
			innerHtml.append("<li>").append(I18NAPI.get(request).f("zrpt.metadata.api.used_in_multitableformula_join", EscapeUtil.escSplCharsAsHTML(arr[1])));
		}
		if (apiMode) {
			sql = SQLQueryAPI.getSQLString("ZRRelViewsByLookUpColIds", null, new Object[][] { { "COLID", colId } });
			list = SQLQueryAPI.getAsListOfArray(sql, null);
			if (list != null && list.size() > 0) {
				referred = true;
				refMap.put("MULTITABLE_INTEG_JOIN", list);
			}
		}
		sql = SQLQueryAPI.getSQLString("ZDBGetDervFieldRefCol", null, new Object[][] { { "REFCOLS", colId } });
		list = SQLQueryAPI.getAsListOfArray(sql, null);
		// VIEW must exist before the loop, because system-formula rows add their analysis views to
		// it.
		refMap.put("VIEW", new ArrayList());
		ArrayList<Long> sysFormulaColList = new ArrayList<Long>();
		refMap.put("SYS_FORMULA", sysFormulaColList);
		for (int i = 0; i < list.size(); i++) {
			Object[] arr = (Object[]) list.get(i);
			// system formulas are checked for their own usage in analysis views
			if (arr[6] != null) {
				Long formulaId = (Long) arr[0];
				ArrayList analColRefList = refMap.get("VIEW");
				// A fresh set per formula means one view used by two system formulas is listed
				// once for each. The column's own checks below also start a new set.
				HashSet analObjSet = new HashSet();
				// Each check call sits on the left of || so it runs even when referred is already
				// true; swapping the operands would skip collecting views once any earlier
				// reference was found.
				referred = checkReferenceInAnalysisView("ZDBGetGraphRefDetails", formulaId, analColRefList, innerHtml, apiMode, analObjSet, request)
						|| referred;
				referred = checkReferenceInAnalysisView("ZDBGetAnalysisCriteriaInfo", formulaId, analColRefList, innerHtml, apiMode, analObjSet,
						request) || referred;
				referred = checkReferenceInAnalysisView("ZDBGetVMFilterCriteriaInfo", formulaId, analColRefList, innerHtml, apiMode, analObjSet, request)
						|| referred;
				sysFormulaColList.add(formulaId);
			} else {
				ArrayList colRefList = refMap.get("FORMULA");
				referred = true;
				Object[] colRef = new Object[] { "FORMULA", ((apiMode) ? arr[4] : arr[3]), arr[2], arr[0], arr[7] };
				colRefList.add(colRef);
				innerHtml.append("<li>").append(
						I18NAPI.get(request).f("zrpt.metadata.api.used_formula_clm", EscapeUtil.escSplCharsAsHTML(arr[2]),
								EscapeUtil.escSplCharsAsHTML(arr[5])));
				innerHtml.append("</li>");
			}
		}

		ArrayList analColRefList = refMap.get("VIEW");
		HashSet analObjSet = new HashSet();
		referred = checkReferenceInAnalysisView("ZDBGetGraphRefDetails", colId, analColRefList, innerHtml, apiMode, analObjSet, request) || referred;
		referred = checkReferenceInAnalysisView("ZDBGetAnalysisCriteriaInfo", colId, analColRefList, innerHtml, apiMode, analObjSet, request) || referred;
		referred = checkReferenceInAnalysisView("ZDBGetVMFilterCriteriaInfo", colId, analColRefList, innerHtml, apiMode, analObjSet, request) || referred;
		referred = checkReferenceInAnalysisView("ZDBGetRankingCriteriaInfo", colId, analColRefList, innerHtml, apiMode, analObjSet, request) || referred;

		refMap.put("SUMMARYFUNC", new ArrayList());
		sql = SQLQueryAPI.getSQLString("ZDBGetReportRefDetails", null, new Object[][] { { "COLIDS", colId } });
		list = SQLQueryAPI.getAsListOfArray(sql, null);
		for (int i = 0; i < list.size(); i++) {
			ArrayList colRefList = refMap.get("SUMMARYFUNC");
			referred = true;
			Object[] arr = (Object[]) list.get(i);
			Object[] colRef = new Object[] { "SUMMARYFUNC", ((apiMode) ? arr[2] : arr[0]) };
			colRefList.add(colRef);
			innerHtml.append("<li>").append(I18NAPI.get(request).f("zrpt.metadata.api.summary_fn_applied", EscapeUtil.escSplCharsAsHTML(arr[0])));
			innerHtml.append("</li>");
		}
		refMap.put("QUERY_TABLE_COL", new ArrayList());
		sql = SQLQueryAPI.getSQLString("ZDBGetQueryTableRefDetails", null, new Object[][] { { "COLIDS", colId } });
		list = SQLQueryAPI.getAsListOfArray(sql, null);
		for (int i = 0; i < list.size(); i++) {
			ArrayList colRefList = refMap.get("QUERY_TABLE_COL");
			referred = true;
			Object[] arr = (Object[]) list.get(i);
			Object[] colRef = new Object[] { "VIEW", ((apiMode) ? arr[2] : arr[0]), "Query Table" };
			colRefList.add(colRef);
			innerHtml.append("<li>").append(I18NAPI.get(request).f("zrpt.metadata.api.used_qry_tbl", EscapeUtil.escSplCharsAsHTML(arr[0])));
			innerHtml.append("</li>");
		}
		innerHtml.append("</ul>");
		if (referred) {
			return innerHtml.toString();
		} else {
			return null;
		}
	}

	/**
	 * Index 7 holds the formula, and null, empty or whitespace-only text counts as no formula.
	 */
	public static boolean isPhysicalFormulaColumn(Row zdbColumnRow) throws Exception {
		String formula = (String) zdbColumnRow.get(7);
		return ((formula != null) && !formula.trim().equals(""));
	}

	/**
	 * The deleter is built from the graph model of the first table seen in this request. Later
	 * calls reuse it whatever tblObjId they pass, and the graph model is fetched each time but
	 * used only on that first call.
	 */
	private static ZRRelDrillDeleter getDrillDeleter(Long tblObjId, ZDBRequest req) throws Exception {
		// one drill deleter is cached per request
		final String key = "ZR_DESIGN_DRILL_CHECKER";
		ZRRelDrillDeleter drillChecker = (ZRRelDrillDeleter) req.getAttribute(key);
		ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, req);
		ZRGraphModel graphModel = vc.getGraphModel(req);
		if (drillChecker == null) {
			drillChecker = new ZRRelDrillDeleter(graphModel, req);
			req.setAttribute(key, drillChecker);
		}
		return drillChecker;
	}

	private static ZRRelDrillDeleter deleteRelationOnDrill(Long colId, Long tblObjId, ZDBRequest req, boolean delDependViews) throws Exception {
		ZRRelDrillDeleter drillChecker = getDrillDeleter(tblObjId, req);
		// The deleter is shared across the request, so references from an earlier column are
		// cleared before this column's relations are checked.
		drillChecker.resetReference();
		ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, req);
		ZRGraphModel graphModel = vc.getGraphModel(req);
		Long tableId = ZRGraphUtil.getTableIdByTableObjId(graphModel, tblObjId);
		Collection<Long> relList = ZRRelationUtil.getRelations(graphModel, tableId, colId);
		if (relList != null) {
			// The second argument is the inverse of delDependViews. A null relation list skips the
			// check but still returns the reset deleter.
			drillChecker.checkRelDeletion(relList, !delDependViews);
		}
		return drillChecker;
	}

	/**
	 * Permission is decided for the owner of objId, not for the caller, and a refusal throws
	 * OEM_OPERATION_NOT_ALLOWED.
	 */
	private static void validOEMUser(Long objId, ZDBRequest req) throws Exception {
		long zuId = ZDBZIDUtil.getZUIDFromObjId(objId, req);
		if (!ZDBSecurityAPI.isOEMAllowed(zuId, req)) {
			throw new ZDBException(OEM_OPERATION_NOT_ALLOWED, null, null);
		}
	}

	public static long getImportAPIId(String importType) throws Exception {
		String importAPIType = getImportRequestType(importType);
		return ZDBPaymentCache.getZDBAPIID(importAPIType);
	}

	/**
	 * Matching is case-insensitive, and any type other than TRUNCATEADD or UPDATEADD is billed as
	 * plain IMPORT. A null importType throws.
	 */
	private static String getImportRequestType(String importType) {
		String importAPIType = "IMPORT";
		if (importType.equalsIgnoreCase("TRUNCATEADD")) {
			importAPIType = "IMPORT_TRUNCATE_ADD";
		} else if (importType.equalsIgnoreCase("UPDATEADD")) {
			importAPIType = "IMPORT_UPDATE_ADD";
		}

		return importAPIType;
	}

	public static long getCopyDBAPIId(boolean isCopyWithData) throws Exception {
		String copyDBAPIType = isCopyWithData ? "COPYDB_WITH_DATA" : "COPYDB_WO_DATA";
		return ZDBPaymentCache.getZDBAPIID(copyDBAPIType);
	}

	/**
	 * When dbId is null it is taken from viewDet[6] of the view. The result order is zuId,
	 * exportAPIId, serviceId.
	 */
	private static Object[] isExportAPIAllowed(String whichView, String responseType, Long objId, Long dbId, ZDBRequest request) throws Exception {
		ViewConfig config = objId != null ? ZDBCacheAPI.getConfig(objId, request) : null;
		if (dbId == null && config != null) {
			dbId = (Long) config.viewDet[6];
		}
		long exportAPIId = getExportAPIId(whichView, responseType);
		long serviceId = ZDBPaymentAPI.getServiceId(dbId, request);
		long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId, request);
		Object[] exportReqDetails = { zuId, exportAPIId, serviceId };
		return exportReqDetails;
	}

	private static long getExportAPIId(String whichView, String responseType) throws Exception {
		String exportAPIType = getExportRequestType(whichView, responseType);
		return ZDBPaymentCache.getZDBAPIID(exportAPIType);
	}

	/**
	 * && binds tighter than ||, so IMAGE always maps to EXPORT_CHART, while PDF does so only for
	 * ANALYSIS. PDF for DASHBOARD gives EXPORT_PDF, because the case-sensitive DASHBOARD test is
	 * reached only when the response type is none of IMAGE, PDF or HTML.
	 */
	private static String getExportRequestType(String whichView, String responseType) {
		String exportAPIType = "EXPORT_DATA";
		if (responseType.equalsIgnoreCase("IMAGE")
				|| responseType.equalsIgnoreCase("PDF") && whichView.equalsIgnoreCase("ANALYSIS")) {
			exportAPIType = "EXPORT_CHART";
		} else if (responseType.equalsIgnoreCase("PDF")) {
			exportAPIType = "EXPORT_PDF";
		} else if (responseType.equalsIgnoreCase("HTML")) {
			exportAPIType = "EXPORT_HTML";
		} else if ("DASHBOARD".equals(whichView)) {
			exportAPIType = "EXPORT_DASHBOARD";
		}

		return exportAPIType;
	}

	/**
	 * Modify permission is checked before the column is resolved. The column name is matched
	 * against viewCols and yields the id at index 0, and an unknown name raises
	 * COLUMN_NOT_PRESENT.
	 */
	private static void changeFormat(ZDBRequestHttpImpl req) throws Exception {
		Long objId = req.getRequiredLongParam("OBJID");
		ZDBSecurityAPI.validateModifyPermission(objId, req, " " + I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_format_clm"));
		String colName = req.getRequiredParam("ZOHO_COLUMNNAME");
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		Long colId = (Long) ConnectorUtil.getZDBColumnDet(colName, vc.viewCols, 0);
		if (colId == null) {
			throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NOT_PRESENT, new Object[] { colName }, null);
		}
		ZDBSheetFormat.setFormatDetails_New(objId, req, colId, true);
	}

	/**
	 * Only the msp service is restricted. It needs the plan from getPlanId(6) and a row count
	 * strictly below the allowance, so 1000 allowed with 1000 used gives "false".
	 */
	private String getSyncDetailsForUser(String serviceName, long zuId, ZDBRequest req) throws Exception {
		if (serviceName.equalsIgnoreCase("msp")) {
			long userPlanId = ZDBPaymentAPI.getUserPlanId(zuId, req);
			if (userPlanId != ZDBPaymentCache.getPlanId(6)) {
				return "false";
			}

			long allowedRowCount = ZDBPaymentAPI.getAllowedNoOfRows(zuId, req);
			long currentRowCount = (Long) ZDBPaymentAPI.getExistingUserDBDetails(0, zuId);
			if (allowedRowCount <= currentRowCount) {
				return "false";
			}
		}

		return "true";
	}

	
	private String getPlanDetailsForUser(long zuId, ZDBRequest req) throws Exception {
		try {
				String userPlan = ZDBPaymentAPI.getUserPlanName(zuId,req);
				String addOns = ZDBPaymentAPI.getUserAddOnsAsString(zuId,req, true);
				addOns = addOns.equals("") ? " - NIL -" : addOns;
				long allowedRowCount = ZDBPaymentAPI.getAllowedNoOfRows(zuId,req);
				Object[] trialDet = ZDBTrialUser.getTrialUserDetails(Long.valueOf(zuId), req);
				long currentRowCount = (Long) ZDBPaymentAPI.getExistingUserDBDetails(0, zuId);
				String trialEndsOn = "";
				String trialPlan = "";
				boolean status = false;
				if(trialDet != null && trialDet.length > 0) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis((Long) trialDet[0]);
					trialEndsOn = calendar.getTime().toString();
					int trialStatus = (Integer) trialDet[1];					
					trialPlan = ZDBPaymentCache.getPlanName(((Long) trialDet[2]).longValue());
					status = trialStatus >= 1 && trialStatus <= 4;
				}
				Object []trialDetDisp = {trialEndsOn, status, trialPlan} ;
				Object[] userPlanDet = (Object[]) ZDBPaymentAPI.getUserPlanAsArray(zuId, req);
				String billingDate = (String) userPlanDet[8];
				return ZDBReportAPIResponse.getUserPlanResp(req, addOns, userPlan, allowedRowCount, currentRowCount, billingDate, trialDetDisp);
			}catch(Exception e)
			{
				RequestLogUtil.addToAddtnlLogParams(req,"Get User Plan Info :\n\n"+e.getMessage());
				throw e;
			}

	}

	// Builds the account details response for the user with the given e-mail address.
	private String getUserAccountDetails(String mailAddress, ZDBRequest req) throws Exception {
		Long zuId=ZDBZIDUtil.getZUIDFromEmailId(mailAddress);
		String fullName=ZDBZIDUtil.getFullNameFromZUID(zuId, req);		
		String accRegTime = ZDBPaymentAPI.getZRUserRegTime(zuId);
		String plan = ZDBPaymentAPI.getUserPlanName(zuId,req);		
		String addOn = ZDBPaymentAPI.getUserAddOnsAsString(zuId,req, true);		
		long allowedRowCount = ZDBPaymentAPI.getAllowedNoOfRows(zuId,req);		
		int allowedUserCount = ZDBPaymentAPI.getAllowedNoOfSharedUsers(zuId, req);		
		String profileId = ZDBPaymentAPI.getUserProfileId(zuId,req);	
		boolean isSharedUser=(ZDBMetaDataAPI.getDBsForUser(zuId).size()==0&&ZDBSecurityAPI.getSharedDatabasesCountForUser(zuId,mailAddress)>0L)?true:false;
		String trialStartsOn = "";
		String trialEndsOn = "";
		String trialPlan = "";
		boolean trialStatus = false;
		Object[] trialDet=ZDBTrialUser.getTrialUserDetails(zuId, req);
		if(trialDet != null && trialDet.length>0) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis((Long) trialDet[0]);
			trialEndsOn = calendar.getTime().toString();
			calendar.setTimeInMillis((Long) trialDet[3]);
			trialStartsOn = calendar.getTime().toString();
			int status = (Integer) trialDet[1];					
			trialPlan = ZDBPaymentCache.getPlanName(((Long) trialDet[2]).longValue());
			trialStatus = status >= 1 && status <= 4;
		}
		return ZDBReportAPIResponse.getUserAccountDetailsResp(req, zuId, mailAddress, fullName, accRegTime, plan, addOn, allowedRowCount, allowedUserCount, profileId,isSharedUser,trialEndsOn,trialStatus, trialPlan, trialStartsOn);
	}

	private void startScheduleEmailTesting(ZDBRequest req,HttpServletResponse response) throws Exception
	{
		String dbName = (String) req.getAttribute("DBNAME");
		Long zuId = Long.parseLong((String) req.getAttribute("ZUID"));
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId, req);
		
		String sql = SQLQueryAPI.getSQLString("ZDBGetDBID", new Object[][]{{"DBNAME", dbName}, {"OWNER_ZUID", zuId}});
		Long dbId = (Long)SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(zsoId.toString()));
		ZDBReportExceptionAPI.throwDBNotPresent(dbId, req);
		ZDBSecurityAPI.validateIfDBOwnerAndNotDBAdmin(dbId,req,"You do not have permission to run the schedules inside this database. Please use the DB owner ticket to run the schedules.");
		String fetchInstQry = SQLQueryAPI.getSQLString("ZDBGetMailSchInsts",new Object[][]{{"DBID",dbId}});
		ArrayList list = SQLQueryAPI.getAsListOfArray(fetchInstQry,null);
		response.setHeader("Content-Type", "text/html;charset=UTF-8");
		ServletOutputStream out=response.getOutputStream();
		out.print("<html>");
		out.print("<head>");
		out.print("<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' />");
		out.print("</head>");
		out.print("<body style='font-family:Arial;margin-left:auto;margin-right:auto;width:500px;'>");
		
		Calendar currentDate = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
		String dateNow = formatter.format(currentDate.getTime());
		
		out.print("<span style='font-size:20px;color:green;padding-bottom:10px;padding-top:10px;'>Testing made on  "+dateNow+"</span>");
		out.print("<table border='1' cellpadding='10' cellspacing='0' style='margin-top:15px;font-size:13px;'>");
		out.print("<tr>");
		out.print("<td>");out.print("Instance Id");out.print("</td>");
		out.print("<td>");out.print("Schedule Name");out.print("</td>");
		out.print("<td>");out.print("Status");out.print("</td>");
		out.print("<td>");out.print("Error Message");out.print("</td>");
		out.print("<td>");out.print("File Name");out.print("</td>");
		out.print("</tr>");
		int j = list.size();
		for(int i=0;i<j;i++)
		{
			Object ob[] = (Object[])list.get(i);
			long instanceId = Long.parseLong(ob[0].toString());
			String scheduleName = ob[1].toString();
			// schRes[0] is the status or error message, schRes[1] the file name
			String schRes[] = ZDBMailScheduleTask.runSchedule(instanceId,dbId.longValue(),scheduleName,true,response);

			out.print("<tr>");
			out.print("<td>");out.print(instanceId+"");out.print("</td>");
			out.print("<td>");out.print(scheduleName);out.print("</td>");
			out.print("<td>");out.print(schRes[0].equals("SUCCESS")?"SUCCESS":"<b><font color='RED'>FAILURE</font></b>");out.print("</td>");
			out.print("<td>");out.print(schRes[0].equals("SUCCESS")?"&nbsp;":schRes[0]);out.print("</td>");
			out.print("<td>");out.print(schRes[0].equals("SUCCESS")?"&nbsp;":schRes[1]);out.print("</td>");
			out.print("</tr>");
		}
		out.print("</table>");
		out.print("</body>");
		out.print("</html>");
	}

	
	private void createIndexForCreatorRecordId(ZDBRequestHttpImpl req, String action) throws Exception{
		try{
			if(action.equalsIgnoreCase("IMPORT") && (Boolean)req.getAttribute("ZRC_CREATE_INDEX") != null && (Boolean)req.getAttribute("ZRC_CREATE_INDEX")){ 
				Long objId = (Long) req.getAttribute("ZRC_CREATE_INDEX_ID");
				ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
				Long colId = (Long)ConnectorUtil.getZDBColumnDet("RECORD_LINK_ID", vc.viewCols,0);
				if(colId != null){
					if(ZDBMetaDataUtil.getIndexStatus(((Long) vc.viewDet[4]).longValue(),colId.longValue()).size()<=0){
						String colName = (String)ConnectorUtil.getZDBColumnDet("RECORD_LINK_ID", vc.viewCols,1);
						AdminAction.createIndex(((Long) vc.viewDet[4]).longValue(),colId.longValue(),(String)vc.viewDet[0],colName);
					}
				}
			}
		}catch(Exception e){
			RequestLogUtil.logException(req, e, true);
		}
	}

	
	private static String processJSONFileContent(HashMap params, ZDBRequestHttpImpl request, String fileType) throws Exception {
		boolean isJSONImp = "JSON".equalsIgnoreCase(fileType);
		
		String inputFileName = (String) params.get("FILENAME"); 
		checkFileInImportDir(inputFileName);
		ArrayList allowedNodes = null;
		Boolean retColNames = "true".equalsIgnoreCase((String)params.get("ZOHO_IMPORT_JSON_RETCOLNAMES")) || "true".equalsIgnoreCase((String)params.get("ZOHO_IMPORT_RETCOLNAMES"));
		
		boolean flag = "true".equalsIgnoreCase((String)params.get("ZOHO_CREATE_TABLE"));
		Object [] details = getTableDetails(request, !flag, true);
		Map nodeDispNameMap = null;
		Long objId = null;
		
		if(details != null) {
			objId = (Long) details[0];
			ViewConfig vc=ZDBCacheAPI.getConfig(objId,request);
			String sql =	SQLQueryAPI.getSQLString("GetJSONNodeColumnMap", new Object[][]{{"OBJID",objId}});
			ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(sql,null);
			nodeDispNameMap = new HashMap();
			
			for(int i=0;i<result.size();i++) {
				Object[] jsonNodeColMap = result.get(i);
				Long colId = (Long)jsonNodeColMap[0];
				String jsonNodeString = (String)jsonNodeColMap[1];
				Object colDet[] = vc.viewColsMap.get(colId);
				
				if(colDet != null) {
					String colDispName = (String)colDet[2];
					nodeDispNameMap.put(jsonNodeString, colDispName);
				}
			}
		}
		
		Boolean fileParsing = Boolean.parseBoolean(ZDBGlobalSettings.get("zr.can.use.file.parser.util","true"));
		
		ArrayList<String> selCols = new ArrayList<String>();
		if(params.get("ZOHO_SELECTED_COLUMNS") != null && !((String)params.get("ZOHO_SELECTED_COLUMNS")).trim().equals("")) {
			File inputFile = new File(ZDBImportUtil.IMPORTED_FILE_DIR+inputFileName);
			String importCols = (String) params.get("ZOHO_SELECTED_COLUMNS");
			StringTokenizer imColsTok = new StringTokenizer(importCols,",");
			
			while (imColsTok.hasMoreTokens()){
				String col = imColsTok.nextToken();
				selCols.add(col);
			}
			
			if(!fileParsing) {
				JSONObject jsonObj = isJSONImp ? null : ZDBImportUtil.getJSONObjFromXMLFile(inputFile);
				allowedNodes = JSONUtil.getValidNodes(inputFile,request,selCols,jsonObj);
				
				if(allowedNodes.isEmpty()){
					throw new ZDBException(INVALID_COLUMNS_SELECTED, null, null);
				}
			}
		}
		
		return isJSONImp ? ZDBImportUtil.convertJSONToCSV(ZDBImportUtil.IMPORTED_FILE_DIR , inputFileName, request, retColNames,allowedNodes,nodeDispNameMap,objId,selCols) : 
																			ZDBImportUtil.convertXMLToCSV(ZDBImportUtil.IMPORTED_FILE_DIR, inputFileName, allowedNodes, request, nodeDispNameMap,retColNames.booleanValue(),selCols);
		
	}

	
	private static void checkFileInImportDir(String fileName) throws IOException {
		File baseDir = new File(ZDBImportUtil.IMPORTED_FILE_DIR).getCanonicalFile();
		File target = new File(ZDBImportUtil.IMPORTED_FILE_DIR + fileName).getCanonicalFile();
		if(target.equals(baseDir) || !target.toPath().startsWith(baseDir.toPath())) {
			throw new IllegalArgumentException("Invalid file name");
		}
	}

	
	class ZDBAPIUnitObj{
		String action;
		Long serviceId = 1L;
		Long apiId;
		Long zuId;
		Long dbId;
		boolean isSkipAPIReq;
		boolean isServiceThrottleForPlan;
		boolean canThrottleAPIUnits;
		boolean canThrottleAPIFreq;
		boolean apiFreqMetered;
		boolean isIntegAPI =false;
		
		public ZDBAPIUnitObj(boolean isIntegAPI){
			this.isIntegAPI = isIntegAPI;
		}
		public ZDBAPIUnitObj(ZDBRequest req) throws Exception{
			zuId = Long.parseLong((String) req.getAttribute("ZUID"));
			Long planId = ZDBPaymentAPI.getUserPlanId(zuId, req);
			boolean isAPIPricingEnabledUser = ZDBFrequencyAPI.isAPIPricingEnabledForUser(zuId, req);
			boolean isAPIFreqEnabledUser = ZDBFrequencyAPI.isAPIFrequencyEnabledForUser(zuId, req);
			this.canThrottleAPIUnits = ZDBFrequencyAPI.isAPIUnitReqMeteredForPlan(planId) || isAPIPricingEnabledUser;
			this.canThrottleAPIFreq = ZDBFrequencyAPI.isAPIFreqReqMeteredForPlan(planId) || isAPIFreqEnabledUser;
			action = req.getRequiredParam("ZOHO_ACTION");
			String dbName = (String)req.getAttribute("DBNAME");
			if((dbName) != null && (!dbName.equals("")))
			{ 					
				dbId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, zuId,true);
				serviceId = ZDBPaymentAPI.getServiceId(dbId, req);
			}
			this.isServiceThrottleForPlan = ZDBFrequencyAPI.getServiceThrottleForAPIReq(serviceId);
			apiId = getAPIId(action,req);
			this.isSkipAPIReq = (apiId == null || ZDBPricingConstants.API_REQ_SKIP_FREQ_ACTIONS.contains(action))? true: false; 
		}
		private Long getAPIId(String action,ZDBRequest req) throws Exception{
			Long apiId = null;
			if(ZDBPricingConstants.API_REQ_SKIP_FREQ_ACTIONS.contains(action))
			{
				return null;
			}
			if(action.equalsIgnoreCase("IMPORT"))
			{
				return ZDBReportAPIServlet.getImportAPIId(req.getRequiredParam("ZOHO_IMPORT_TYPE"));
			}
			else if (action.equals("COPYDATABASE"))
			{
				return ZDBReportAPIServlet.getCopyDBAPIId(req.getBooleanParam("ZOHO_COPY_WITHDATA",false));					
			}
			else 
			{
				return ZDBPaymentCache.getZDBAPIID(action);
			}
		}
	}

	private void setAPIUnitNFreqInReqObj(ZDBRequest req, boolean isIntegMode) throws Exception{
		if(isIntegMode){
			req.setAttribute("ZDBAPIUnitObj", new ZDBAPIUnitObj(isIntegMode));
		}else{
			req.setAttribute("ZDBAPIUnitObj", new ZDBAPIUnitObj(req));
		}
	}

	
	public static void licenseViolated(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);  
		String action = req.getRequiredParam("ZOHO_ACTION");
		setHeaders(req, response, action);
		I18NMap i18n = I18NAPI.get(req);	
		if(ZDBUtil.IS_ONPREMISE_BUILD && (!ZDBUtil.isOrgAdminUser())) {
			if("JSON".equalsIgnoreCase(req.getParameter("ZOHO_OUTPUT_FORMAT"))) {
				response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, i18n.g("zrop.license.non-admin.licenseviolated")));
			}
			else {
				response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, i18n.g("zrop.license.non-admin.licenseviolated")));
			}
		}
		else if("JSON".equalsIgnoreCase(req.getParameter("ZOHO_OUTPUT_FORMAT"))) {
			response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, i18n.g("zrop.license.admin.licenseviolated")));
		}
		else {
			response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, i18n.g("zrop.license.admin.licenseviolated")));
		}
	}

}
