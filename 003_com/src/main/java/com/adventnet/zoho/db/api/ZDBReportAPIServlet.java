package com.adventnet.zoho.db.api;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataErrorCodes;
import com.adventnet.zoho.db.domain.DomainUtils;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.exportutil.ZDBExportAPI;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ImportDataController;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.DesignViewController;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.qa.ZProjectsQaUtil;
import com.adventnet.zoho.db.redis.RedisDataDeleteAPI;
import com.adventnet.zoho.db.redis.RedisDataFetchAPI;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.restapi.util.ZRAPIFolderUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIResponseUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIViewUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIWorkspaceUtil;
import com.adventnet.zoho.db.sas.query.QueryAllSchema;
import com.adventnet.zoho.db.security.EmbedCodeController;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRAuthKeyAPI;
import com.adventnet.zoho.db.security.ZRDefaultUserHandler;
import com.adventnet.zoho.db.util.ZRStatsUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.ZAChartTypes;
import com.adventnet.zoho.za.ZAQueryConstants;
import com.adventnet.zoho.za.ZAUIConstants;
import com.adventnet.zoho.za.sheet.PivotUtil;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.connector.Connector;
import com.zoho.reports.connector.ConnectorCommonInfo;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ConnectorErrorCodes;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.ZRConnectorFactory;
import com.zoho.reports.connector.quickbooks.ZRQBooksConnector;
import com.zoho.reports.connector.quickbooks.ZRQBooksDBInfo;
import com.zoho.reports.connector.recruit.RecruitConstants;
import com.zoho.reports.connector.zcampaigns.ZCampaignsConstants;
import com.zoho.reports.connector.zprojects.ZRZProjectsDBInfo;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.ui.ZRSCardSnapshotUtil;
import com.zoho.sas.container.AppResources;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ZDBReportAPIServlet class
 *
 * This class is used to process the HTTP Requests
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
                                    dashboardsList = ZRAPIViewUtil.getViewListForWorkspace(req, dbId, new Integer[]{7}, null, null, null, null, false);
                                } else {
                                    req.setAttribute("ADDOBJTYPEINRESP", Boolean.TRUE);
                                    Integer[] typeArray = new Integer[types.length];
                                    for (int i = 0; i < types.length; i++) {
                                        if (!Arrays.toString(ZDBReportAPIUtil.ZDBALL_TYPE_ARR).contains(types[i])) {
                                            throw new ZDBException(INVALID_VIEW_TYPE_IN_REQUEST, null, null);
                                        }
                                        typeArray[i] = Integer.parseInt(types[i].trim());
                                    }
                                    dashboardsList = ZRAPIViewUtil.getViewListForWorkspace(req, dbId, typeArray, null, null, strtIndx, batchSize, false);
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
                        if (isIntegMode) {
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

}
