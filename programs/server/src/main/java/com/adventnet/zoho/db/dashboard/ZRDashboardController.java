/*
 * Renders a saved dashboard and saves dashboards whose edits arrive as an XML document from the
 * client. updateViewModel loads the cached DashboardViewConfig and prepares user-filter and
 * timeline attributes. It then puts either a layout JSON or a mobile layout iterator on the
 * request. processEvent answers FETCH, ADDTODASHBOARD and DASHBOARDUFVALIDATION directly. For any
 * other action it turns the XML into rows held in a per-request ContextData, validates them,
 * stores that context under INTERNAL_KEY and calls the superclass; processEventInTxn reads the
 * same context back to delete old configuration and persist the new rows. After the superclass
 * returns, processEvent writes a JSON reply of id mappings or raises a reupload error.
 */
package com.adventnet.zoho.db.dashboard;

import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.dashboard.widget.WidgetUtils;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.delete.ZDBDiskCleanup;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.grid.ZDBGridConstants;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBPermissionConstants;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBDoUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.za.AnalysisConfigUtil;
import com.adventnet.zoho.za.ViewConfigUtil;
import com.adventnet.zoho.za.ZAConstants;
import com.adventnet.zoho.za.ZAFilterConstants;
import com.adventnet.zoho.za.ZDBAnalysisUtil;
import com.adventnet.zoho.za.rel.ZRRelUtil;
import com.adventnet.zoho.za.timeline.ZRTimelineUtil;
import com.adventnet.zoho.za.vmfilter.ZDBDashBoardUFUtil;
import com.zoho.reports.analytics.filter.vmfilter.ZAVMFilterDataUtil;
import com.zoho.reports.analytics.query.graph.ZRPathUtil;
import com.zoho.reports.analytics.query.model.ZAQueryDataUtil;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.auditlog.ZRAuditRule;
import com.zoho.reports.cache.ZRCacheProvider;
import com.zoho.reports.framework.formula.ZDBFormulaConfig;
import com.zoho.reports.framework.formula.ZDBFormulaUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.metadata.database.ZRDBViews;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ZRDashboardController extends TxnViewController implements JavaScriptConstants, ZDBGridConstants, SQLQueryColConstants, ZDBSecurityConstants, ZDBMetaDataConstants, ZDBPermissionConstants
{
    /**
     * Request attribute key that carries the ContextData from processEvent to processEventInTxn.
     * Prefixing the class name keeps it apart from other request attributes.
     */
    private static final String INTERNAL_KEY = ZRDashboardController.class.getName() + "_IC_CTX";//NO I18N
    private static final Logger LOGGER = Logger.getLogger(ZRDashboardController.class.getName());
    /**
     * Per-request save state. Each DataObject collects one group of rows built from the client
     * XML, and processEventInTxn persists each group separately. The maps and lists record ids
     * that the reply sends back to the client or that steer the deletes done before saving.
     */
    private class ContextData
    {
        /**
         * Filled only for a new dashboard, by createZDBMetaData. Its ZDBDBObject row holds a
         * pending unique value in column 1 until the row is persisted.
         */
        DataObject metaData = null;
        /**
         * Layout rows, widget DataObjects, HTML content and object properties. Unlike the other
         * groups it is written with update rather than add.
         */
        DataObject dashConfig = null;
        DataObject ufConfig = null;
        DataObject tlConfig = null;
        DataObject themeConfig = null;
        DataObject settingsConfig = null;
        DataObject enabledUFConfig = null;
        DataObject ufReportLvlMapConfig = null;

        /**
         * Stays null unless the dashboard is not new and the XML has a TrashViews element. It is
         * only acted on when the action is SAVE.
         */
        Set<String> trashViewIds = null;
        DBConfig dbConfig = null;
        /**
         * Starts as the request's OBJID. For a new dashboard processEventInTxn replaces it with
         * the id of the persisted object row.
         */
        Long objId = null;
        Long dbId = null;
        /**
         * Client widget id mapped to saved widget id. A newly created widget maps to its generated
         * id; an edited existing widget maps to itself. getViewLayoutRow uses this map to rewrite
         * layout references.
         */
        HashMap<String, String> oldVsNewWidgetIDs = new HashMap<String, String>();
        /**
         * Ids of existing widgets whose config was rebuilt from the XML. updateWidgetIds deletes
         * their stored config before the new rows are written.
         */
        ArrayList<Long> updatedWidgetIDs = new ArrayList<Long>();
        /**
         * Client layout configId mapped to the generated layout row id, returned to the client as
         * CONFIGIDMAP.
         */
        JSONObject configIdsMap = new JSONObject();
        boolean isNew = false;
        Long saveAsObjId = null;
        /**
         * This map and imgsNotInDFSDBDO are filled while HTML image URLs are rewritten. If either
         * is non-empty, processEventInTxn stops before persisting, and processEvent replies with
         * SAVE_FAIL_REUPLOAD.
         */
        HashMap<String,String> reUploadFileIds = new HashMap<String, String>();
        HashMap<String,String> imgsNotInDFSDBDO = new HashMap<String, String>();
        /**
         * Keys come from each layout row's brokenImageMap, each marked "true". The map is passed
         * along when HTML image URLs are rewritten.
         */
        JSONObject brokenImagesMap = new JSONObject();
        public ContextData(Long dashboardID, boolean unSaved)
        {
            objId = dashboardID;
            isNew = unSaved;
        }
    }
    /**
     * Builds, without persisting, the rows for a brand-new dashboard: the object row, a permission
     * row for the requesting user, an object info row and, when FOLDERID is given, a folder link.
     * The dependent rows are keyed by the object row's pending column-1 value, so they are
     * inserted together with it when processEventInTxn adds metaData.
     */
    private void  createZDBMetaData(ContextData ctxData, ZDBRequestHttpImpl zdbRequest) throws Exception
    {
        long curentTime = System.currentTimeMillis();
        String description = zdbRequest.getOptionalParameter("DESCRIPTION", 250);
        String dispName = zdbRequest.getRequiredParam("DISPLAYNAME", 100);
        Row dbObj = ZDBMetaDataUtil.createDBObject(ctxData.dbId, dispName, description, 7, curentTime, ZDBSecurityAPI.getZUID());
        DataObject metaData = new WritableDataObject();
        metaData.addRow(dbObj);
        Object newObjId = dbObj.get(1);
        // Permissions are derived for the target database and type code 7, then turned into the
        // string form stored on the permission row.
        int[] permArr = ZDBPermissionsHandler.getClientViewPermsForDBEntry(ctxData.dbId, zdbRequest, 7);
        String perms = ZDBPermissionsHandler.getPermStringFromArray(permArr);
        String zaId = null;
        ZDBDomainMap dm = zdbRequest.getDomainMap();
        // A ZA id is passed to the permission row only for custom domains; on other domains it
        // stays null.
        if (dm.isCustomDomain())
        {
            zaId = dm.getZAID();
        }
        Long folderId = zdbRequest.getOptionalLongParam("FOLDERID");
        
        String emailId = zdbRequest.getEmailId();
        metaData.addRow(ZDBMetaDataUtil.createUserPermission(newObjId, emailId, perms, null, false, metaData, zaId));
        metaData.addRow(ZDBMetaDataUtil.createDBObjectInfo(newObjId));
        if (folderId != null)
        {
			Row folder = ZDBMetaDataUtil.addFolderView(folderId, newObjId);
			metaData.addRow(folder);
        }
        ctxData.metaData = metaData;
    }
    /**
     * Used only for the ANALYSISVIEWDETS action. It renders the view's analysis config markup into
     * a buffer and exposes it as the ANALYSISCONFIG request attribute.
     */
    private void getAnalysisViewDetails(DashboardViewConfig viewConfig, ZDBRequestHttpImpl zdbRequest) throws Exception
    {
    	StringBuilder strBuf = new StringBuilder("");//NO I18N
		AnalysisConfigUtil.getViewConfigDivs(viewConfig.getConfig(zdbRequest, null), zdbRequest, strBuf);
		zdbRequest.setAttribute("ANALYSISCONFIG", strBuf.toString());
		return;	
    }
    /**
     * Takes the dashboard's config from the cache, casts it to DashboardViewConfig, and sets the
     * request-level object id attribute before fetchConfig runs.
     */
    private DashboardViewConfig createDashboardViewConfig(Long dashboardID, ZDBRequestHttpImpl zdbRequest) throws Exception
    {
        DashboardViewConfig viewConfig = (DashboardViewConfig)ZDBCacheAPI.getConfig(dashboardID, zdbRequest);
        zdbRequest.setAttribute("__REQ_CONOBJID", dashboardID);//NO I18N
        viewConfig.fetchConfig(zdbRequest);
        return viewConfig;
    }
    /**
     * Builds the client layout JSON. Element 6 of viewDet is read as the database id, and the
     * presence of a SLIDEID parameter switches to slideshow mode for the image URL prefix and the
     * layout. The config is fetched again after setRequiredAttributes has put its attributes on
     * the request. Non-public users also get the dashboard added to their recent items.
     */
    private JSONObject constructDashboardResponse(Long dashboardID, DashboardViewConfig viewConfig, ZDBRequestHttpImpl zdbRequest) throws Exception
    {
        Long databaseID = (Long)viewConfig.viewDet[6];
        boolean isSlideshow = zdbRequest.getParam("SLIDEID") != null;
        viewConfig.setUFPresent(true);
        
        ZDBDashboardUtils.setRequiredAttributes(zdbRequest, viewConfig, dashboardID, databaseID, isSlideshow);
        
        HashMap urlNdIds = new HashMap();
        urlNdIds.put("imgURLPrefix", ZDBDashboardUtils.getImageURLPrefix(zdbRequest, dashboardID, databaseID, isSlideshow));//NO I18N
        urlNdIds.put("dbId", databaseID);//NO I18N
        urlNdIds.put("objId", dashboardID);//NO I18N
        viewConfig.fetchConfig(zdbRequest);
        boolean isPublicUser = ZDBSecurityAPI.isPublicUser();
        if(!isPublicUser) {
        	long zuId = zdbRequest.getZUID();
        	ZDBDataAPI.addToRecentItems(zdbRequest, dashboardID, Integer.valueOf(7), (String)viewConfig.viewDet[1], databaseID, (Long)zuId);
        }
        return viewConfig.getLayoutResponse(zdbRequest, urlNdIds, isSlideshow);

        
    }
    /**
     * Serves FETCH by writing the layout JSON straight to the response writer; nothing is saved.
     */
    private void getResponseAsJSON(Long dashboardID, ZDBRequestHttpImpl zdbRequest, HttpServletResponse response) throws Exception
    {
        DashboardViewConfig viewConfig = createDashboardViewConfig(dashboardID, zdbRequest);
        response.getWriter().append(constructDashboardResponse(dashboardID, viewConfig, zdbRequest).toString());
    }
    
    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception
    {
        ZDBRequestHttpImpl zdbRequest = new ZDBRequestHttpImpl(viewCtx.getRequest());
        Long dashboardID = zdbRequest.getOptionalLongParam("OBJID");
        // A missing ISVIEWED parameter counts as false.
        boolean isViewed = zdbRequest.getOptionalBooleanParam("ISVIEWED") != null ? zdbRequest.getOptionalBooleanParam("ISVIEWED") :false;
        if(isViewed)
        {
            ZDBDiskCleanup.deleteTemplateNotifyView(dashboardID, zdbRequest.getZUID());
        }
        // This path renders saved dashboards only; an unsaved id fails here before any config is
        // looked up.
        boolean isUnsaved = ViewConfig.isNew(dashboardID);
        String zdbAction = zdbRequest.getParam("ZDBACTION");
        if(isUnsaved)
        {
            throw new RuntimeException("Should not have been here");//NO I18N
        }
        
        DashboardViewConfig viewConfig = createDashboardViewConfig(dashboardID, zdbRequest);
        
        // ANALYSISVIEWDETS only needs the analysis config markup, so it returns before filter and
        // layout attributes are prepared.
        if(zdbAction != null && "ANALYSISVIEWDETS".equals(zdbAction))
        {
        	getAnalysisViewDetails(viewConfig, zdbRequest);
        	return;
        }

        zdbRequest.setAttribute("OBJID", dashboardID);//NO I18N
       
        zdbRequest.setAttribute("NEW_DASHBOARD", true);//NO I18N

        // User-filter and timeline attributes are set before the slider ranges and the layout are
        // computed, so later steps can read them from the request.
        setVMFDoFortheDashView(zdbRequest, viewConfig);
        ZDBDashBoardUFUtil.setMinMaxValuesForSliders(viewConfig, zdbRequest, dashboardID, new WritableDataObject());
        // The mobile branch needs the layout broken down by view type. For example, two VIEW items
        // with viewTypeVal 0 and viewId "11" and "12", plus one with type 2 and viewId "30",
        // produce {0:[11,12], 2:[30]} in the VIEWS attribute.
        if(zdbAction != null && "ZRMOBILE_DASHBOARD".equals(zdbAction))
        {
        	zdbRequest.setAttribute("DASHUFPRESENT", true);//NO I18N
        	HashMap<Integer,ArrayList<Long>> typeVsIdMap = new HashMap();
        	JSONObject response = constructDashboardResponse(dashboardID, viewConfig, zdbRequest);
        	JSONObject layout = response.getJSONObject("layout");	 //NO I18N
        	
        	ZDBDLayoutIterator layoutIterator = viewConfig.getLayoutIteratorForMobile(layout);
        	
        	zdbRequest.setAttribute("DASHBOARDITERATOR", layoutIterator);
        	zdbRequest.setAttribute("DASHBOARDSETTINGS", viewConfig.getdashSettingsJSONString());
        	JSONObject palette = viewConfig.getDashClrPalette(zdbRequest);
            if (palette != null)
            {                
            	zdbRequest.setAttribute("CLRPLT", palette.toString());
            }
        	Iterator<String> iterator = layout.keys();

        	while(iterator.hasNext()) 
        	{
                String currentKey = iterator.next();
                JSONObject currentItem = layout.getJSONObject(currentKey);
                if(currentItem.get("type").equals("VIEW"))
                {
                	// The cast needs viewTypeVal to be stored as an Integer in the layout JSON,
                	// while viewId is read as a String and parsed.
                	int viewTypeVal = (int)currentItem.get("viewTypeVal");
                	if(!typeVsIdMap.containsKey(viewTypeVal))
                	{
                		typeVsIdMap.put(viewTypeVal, new ArrayList<>());
                	}
                	Long viewId = Long.parseLong((String)currentItem.get("viewId"));
                	typeVsIdMap.get(viewTypeVal).add(viewId);
                }
        	}
			zdbRequest.setAttribute("VIEWS", new JSONObject(typeVsIdMap).toString());
			zdbRequest.setAttribute("DASHBOARDTHEME", viewConfig.getThemeJSONString());
			// Element 10 of viewDet is exposed as the dashboard's description.
			zdbRequest.setAttribute("DESCRIPTION", (String)viewConfig.viewDet[10]);
        }
        else
        {
            // The desktop view takes the whole layout JSON as a single attribute.
            zdbRequest.setAttribute("DASHLAYOUT", constructDashboardResponse(dashboardID, viewConfig, zdbRequest));
        }
    }

    @Override
    public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request,
            HttpServletResponse response, String eventType) throws Exception
    {
        ZDBRequestHttpImpl zdbRequest = new ZDBRequestHttpImpl(viewCtx.getRequest());
        Long dashboardID = zdbRequest.getOptionalLongParam("OBJID");
        String zdbAction = zdbRequest.getParam("ZDBACTION");
        // The XML body is parsed once up front. The FETCH and ADDTODASHBOARD actions do not use
        // it.
        Document doc = ZDBGeneralUtil.parseDocFromRequest(zdbRequest, "DashboardController");
        
        ContextData ctxData = new ContextData(dashboardID, ViewConfig.isNew(dashboardID));

        ZAActivityLogInfo activityLogInfo = null;
        ZRAuditRule auditRule = null;
        // Audit details are recorded only when an earlier step has put an activity log object on
        // the request. New dashboards are tagged ISNEW and existing ones ISEDIT.
        if (zdbRequest.getAttribute("ACTIVITYLOGINFOOBJ") != null)
        {
            activityLogInfo = (ZAActivityLogInfo) zdbRequest.getAttribute("ACTIVITYLOGINFOOBJ");
            auditRule = (ZRAuditRule) zdbRequest.getAttribute("AUDITRULEOBJ");
        }

        if (ctxData.isNew)
        {
            // A new dashboard has no cached config yet, so its database comes from the required
            // DBID parameter. An existing one takes element 6 of its cached viewDet.
            ctxData.dbId = zdbRequest.getRequiredLongParam("DBID");
            createZDBMetaData(ctxData, zdbRequest);
            if (activityLogInfo != null)
            {
                activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "ISNEW", ctxData.isNew);
            }
        }
        else
        {
            ctxData.dbId = (Long) ZDBCacheAPI.getConfig(ctxData.objId, zdbRequest).viewDet[6];
            if (activityLogInfo != null)
            {
                activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "ISEDIT", true);
            }
        }

        // Saving is refused with a RuntimeException unless the new-dashboard property is enabled
        // for the database.
        if (!ZDBDashboardUtils.isNewDashboardPropEnabled(ctxData.dbId, zdbRequest))
        {
            throw new RuntimeException("New Dashboard Not Enabled");//NO I18N
        }

        ctxData.dbConfig = ZDBCacheAPI.getDBConfig(ctxData.dbId, zdbRequest);

        // Every row group starts empty, so the insert methods below only append to them and the
        // transaction writes exactly what this request produced.
        ctxData.dashConfig = new WritableDataObject();
        ctxData.ufConfig = new WritableDataObject();
        ctxData.tlConfig = new WritableDataObject();
        ctxData.themeConfig = new WritableDataObject();
        ctxData.settingsConfig = new WritableDataObject();
        ctxData.enabledUFConfig = new WritableDataObject();
        ctxData.ufReportLvlMapConfig = new WritableDataObject();

        // Value for the ZRDashboardSaved property: "1" for a new dashboard, switched to "2" for an
        // existing one. The property row is added only when the query below finds no such row for
        // this dashboard.
        String propValue = "1";//NO I18N

        if (zdbAction.equals("FETCH"))
        {
            getResponseAsJSON(dashboardID, zdbRequest, response);
            return null;
        }
        else if (zdbAction.equals("ADDTODASHBOARD"))
        {
            return null;
        }
        else if (zdbAction.equals("DASHBOARDUFVALIDATION"))
        {
            // Validation builds the full configuration with checkContentError false, so an empty
            // layout is not rejected. It then writes the user-filter validation result as JSON and
            // returns without persisting anything.
            insertDashboardConfig(doc, ctxData, zdbRequest, false);
            Map<String, Map> dashUfValidMap = ZDBDashBoardUFUtil.validateNGetDashUFMap_new(ctxData.ufConfig, ctxData.ufReportLvlMapConfig, ctxData.enabledUFConfig, zdbRequest, true);
            response.setHeader("Content-Type", "application/json; charset=UTF-8");
            ZDBDashBoardUFUtil.writeUFDetAsJson(response.getWriter(), dashUfValidMap);
            return null;
        }

        if (ctxData.isNew)
        {
            // For a new dashboard the local id becomes the pending unique value of the metadata
            // object row, so the property row and query below refer to the dashboard being
            // created. The display name is checked against existing names in the database.
            Row dbObjRow = ctxData.metaData.getFirstRow("ZDBDBObject");
            dashboardID = (Long) ((UniqueValueHolder) dbObjRow.get(1)).getValue();
            String dispName = zdbRequest.getRequiredParam("DISPLAYNAME", 100);
            ZDBMetaDataUtil.checkObjectNameExists(dispName, ctxData.dbId);
        }
        else
        {
            ctxData.dbId = (Long) ZDBCacheAPI.getConfig(dashboardID, zdbRequest).viewDet[6];
            propValue = "2";//NO I18N
        }
        // Trashed widget ids are read before the config rows are built; processEventInTxn deletes
        // them only when the action is SAVE.
        trashViewsConfig(doc, ctxData, zdbRequest);
        String dashboardProp = SQLQueryAPI.getSQLString("ZRNewDashboardObjectProp", new Object[][] {{"DASHBOARDID", dashboardID},{"PROPKEY","ZRDashboardSaved"}});//No I18N
        List<Object[]> dashboardPropRows = SQLQueryAPI.getAsListOfArray(dashboardProp, new RptSQLAdapter(dashboardID));
        if(dashboardPropRows.size() == 0)
        {
            Row dbPropsRow = new Row("ZDBDBObjectProps");//No I18N
            dbPropsRow.set(1,dashboardID);
            dbPropsRow.set(2,"ZRDashboardSaved");//No I18N
            dbPropsRow.set(3,propValue);
            ctxData.dashConfig.addRow(dbPropsRow);
        }
        // The real save runs with checkContentError true. It throws NO_CONTENT if the layout is
        // missing or contains only USERFILTERS rows.
        insertDashboardConfig(doc, ctxData, zdbRequest, true);
        // The payment check and user-filter validation run before the superclass call, so an
        // exception here ends the request before processEventInTxn touches the database.
        ZDBPaymentAPI.isNewReportAllowed(ZDBZIDUtil.getZUIDFromDBId(ctxData.dbId, zdbRequest), ctxData.dbId, 1, zdbRequest, true);
        ZDBDashboardUtils.validateDashUF_new(ctxData.ufConfig, ctxData.ufReportLvlMapConfig, ctxData.enabledUFConfig, zdbRequest, true);
        // The context must be stored before the superclass call; processEventInTxn reads it back
        // from this attribute and fills the id maps reported below.
        request.setAttribute(INTERNAL_KEY, ctxData);
        super.processEvent(viewCtx, request, response, eventType);
        response.setHeader("Content-Type", "application/json; charset=UTF-8");
        Appendable buf = response.getWriter();
        HashMap reuploadIds = new HashMap();
        // reUploadFileIds takes precedence over imgsNotInDFSDBDO. If either is non-empty the reply
        // is an exception carrying the ids under REUPLOADFILEIDS, and no success JSON is written.
        reuploadIds = (ctxData.reUploadFileIds.size() > 0) ? ctxData.reUploadFileIds : (ctxData.imgsNotInDFSDBDO.size() > 0) ? ctxData.imgsNotInDFSDBDO : null; // NO I18N
        if(reuploadIds != null) //No I18N
        {
            JSONObject reUploadFileIds = new JSONObject();
            reUploadFileIds.put("REUPLOADFILEIDS",reuploadIds); //No I18N
            ZDBCommonExceptionAPI.setsNeedsOtherDetailsAndThrow(new ZDBException(ZDBDashboardErrorCodes.SAVE_FAIL_REUPLOAD, null, null, reUploadFileIds));
        }else if (ctxData.isNew)
        {
            Row dbObjRow = ctxData.metaData.getFirstRow("ZDBDBObject");
            ZDBMetaDataUtil.writeViewPropsAsJSON(response.getWriter(), dbObjRow, null, ZDBPermissionsHandler.getViewPermissionsForClient(ctxData.dbId, zdbRequest, 7), ctxData.oldVsNewWidgetIDs, ctxData.configIdsMap);
        }
        else if(!ctxData.oldVsNewWidgetIDs.isEmpty()){
            JSONObject jsonResp = new JSONObject();
            ZDBMetaDataUtil.appendWidgetMap(jsonResp, ctxData.oldVsNewWidgetIDs);
            if(ctxData.configIdsMap.length() > 0)
            {
                jsonResp.put("CONFIGIDMAP", ctxData.configIdsMap);
            }
            buf.append(jsonResp.toString());
        }else if(ctxData.configIdsMap.length() > 0){
            JSONObject configIdsMap = new JSONObject();
            configIdsMap.put("CONFIGIDMAP", ctxData.configIdsMap);
            buf.append(configIdsMap.toString());
        } else
        {
            JSONObject objId = new JSONObject();
            objId.put("objId", dashboardID.toString());
            buf.append(objId.toString());
        }
        // The cached ZRDBViews entry for the database is dropped after every successful save
        // reply.
        ZRCacheProvider.dropCache(ctxData.dbId, ZRDBViews.class);
        return null;
    }
    /**
     * Removes the stored configuration of widgets that were edited in this save, so the rebuilt
     * rows in dashConfig can be written in their place. PG builds run three named delete
     * statements and other builds run one, each given the whole id list. Path data is cleared too,
     * and relationship processing is cleared only when AQL is disabled for the database. Does
     * nothing when no widget was edited.
     */
    private void updateWidgetIds(ContextData ctxData, ZDBRequestHttpImpl zdbRequest) throws Exception
    {
        ArrayList<Long> objIdsList = ctxData.updatedWidgetIDs;
        if (!objIdsList.isEmpty())
        {
            // The path and relationship helpers take a Long[], while the SQL parameters and the
            // criteria use the list.
            Long[] objIds = Arrays.copyOf(objIdsList.toArray(), objIdsList.size(), Long[].class);
            if (ZDBGeneralUtil.isPGBuild())
            {
                SQLQueryAPI.executeUpdate("ZDBDeleteWidgetConfig1_pgsql", new Object[][] { { "OBJIDS", objIdsList } }, null);
                SQLQueryAPI.executeUpdate("ZDBDeleteWidgetConfig2_pgsql", new Object[][] { { "OBJIDS", objIdsList } }, null);
                SQLQueryAPI.executeUpdate("ZDBDeleteWidgetConfig3_pgsql", new Object[][] { { "OBJIDS", objIdsList } }, null);
            }
            else
            {
            	SQLQueryAPI.executeUpdate("ZDBDeleteWidgetConfig",//NO I18N
                        new Object[][]{{"OBJIDS", objIdsList}}, null);	//NO I18N	
            }
            ZRPathUtil.deletePathForViewId(objIds);
            if(!ZAQueryDataUtil.enableAQL(ctxData.dbId, zdbRequest))
				ZRRelUtil.deleteProcessInChildForViewId(objIds);
                
            // The ZDBDBObject rows for these ids that insertWidgetConfig appended are removed from
            // dashConfig before dashConfig is written. The ids are then marked as design-modified
            // without DDL.
            Criteria dbCr = new Criteria(new Column("ZDBDBObject", "ID"), objIdsList.toArray(), 8); //NO i18N
            ctxData.dashConfig.deleteRowsIgnoreFK("ZDBDBObject", dbCr);
            ZDBCacheAPI.setViewModInfo("ZDBDBObjectDesignModified_DMLAlone", objIds, false, zdbRequest);
        }
    }
    /**
     * Deletes the dashboard's previous layout configuration by its id before the new rows are
     * written. PG builds use three statements and other builds use one.
     */
    private void deleteOldEntries(ContextData ctxData) throws Exception
    {
        if (ZDBGeneralUtil.isPGBuild())
        {
            SQLQueryAPI.executeUpdate("ZDBDeleteOldDashboardConfig1_new_pgsql", new Object[][] { { "DASHBOARDID", ctxData.objId } }, null);
            SQLQueryAPI.executeUpdate("ZDBDeleteOldDashboardConfig2_pgsql", new Object[][] { { "DASHBOARDID", ctxData.objId } }, null);
            SQLQueryAPI.executeUpdate("ZDBDeleteOldDashboardConfig3_pgsql", new Object[][] { { "DASHBOARDID", ctxData.objId } }, null);
        }
        else
        {
        	SQLQueryAPI.executeUpdate("ZDBDeleteOldDashboardConfig_newlayout", //NO I18N
                    new Object[][]{{"DASHBOARDID", ctxData.objId}}, null);	//NO I18N
        }
        
    }
    /**
     * Walks every ZRDHTMLContent row in dashConfig and skips rows whose HTML in column 2 is null
     * or empty. Each HTML string is passed to the image upload helper, which collects DFS file
     * infos into the returned list and may fill the reupload maps. The column is overwritten only
     * when the helper returns a non-null string that is a different object from the original.
     */
    private List getNewFileIds(ContextData ctxData, Long databaseID, Long dashboardID, String zdbAction, ZDBRequestHttpImpl zdbRequest) throws Exception
    {
        List<DFSUtil.DFSFileInfo> fileIDS = new ArrayList<DFSUtil.DFSFileInfo>();
        Iterator<Row> iterator = ctxData.dashConfig.getRows("ZRDHTMLContent");//No I18N
        
        while(iterator.hasNext()){
            Row row = iterator.next();
            String htmlContent = (String)row.get(2);
            if(htmlContent == null || htmlContent.length() == 0)
            {
                continue;
            }
            String newHtmlContent = ZDBImageUploadController.updateURLsAndAddFileIds(fileIDS, htmlContent, databaseID, dashboardID, zdbAction, zdbRequest,ctxData.reUploadFileIds,ctxData.imgsNotInDFSDBDO,ctxData.brokenImagesMap);
            if(htmlContent != newHtmlContent  && newHtmlContent !=null) //No I18N
            {
                row.set(2, newHtmlContent);
            }
        }
        return fileIDS;
    }

    @Override
    public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception
    {
        ContextData ctxData = (ContextData) request.getAttribute(INTERNAL_KEY);
        ZDBRequestHttpImpl zdbRequest = new ZDBRequestHttpImpl(viewCtx.getRequest());
        String zdbAction = zdbRequest.getParameter("ZDBACTION");
        List newFileIds = null;
        // An existing dashboard is cleaned up first. Image URLs are rewritten before any delete,
        // so a pending reupload returns early and leaves the stored configuration untouched.
        if (!ViewConfig.isNew(ctxData.objId))
        {
            newFileIds = getNewFileIds(ctxData, ctxData.dbId, ctxData.objId, zdbAction, zdbRequest);
            if(!ctxData.reUploadFileIds.isEmpty() || !ctxData.imgsNotInDFSDBDO.isEmpty())  // NO I18N
            {
                return null;
            }
            // Order matters: edited widgets, old layout, user-filter and timeline config are all
            // removed before the fresh groups are added below.
            updateWidgetIds(ctxData, zdbRequest);
            deleteOldEntries(ctxData);
            SQLQueryAPI.executeUpdate("ZDBDeleteOldDashboardUFConfig", new Object[][] { { "VIEWID", ctxData.objId } }, null);
            SQLQueryAPI.executeUpdate("ZDBDeleteOldDashboardTLConfig", new Object[][] { { "VIEWID", ctxData.objId } }, null);
            
            ZDBCacheAPI.setDesignModifiedExceptDDL(ctxData.objId, zdbRequest);
        }
        else
        {
        	// A new or save-as dashboard has no real id yet, so image handling uses the pending
        	// unique value of the metadata object row. metaData is added only after the reupload
        	// check, and the persisted row then supplies the final objId.
        	Row dbObjRowTempSaveAs = ctxData.metaData.getFirstRow("ZDBDBObject");
        	UniqueValueHolder uvh = (UniqueValueHolder) dbObjRowTempSaveAs.get(1);
            ctxData.saveAsObjId = (Long) uvh.getValue();
            newFileIds = getNewFileIds(ctxData, ctxData.dbId, ctxData.saveAsObjId, zdbAction, zdbRequest);
            if(!ctxData.reUploadFileIds.isEmpty() || !ctxData.imgsNotInDFSDBDO.isEmpty())  // NO I18N
            {
                return null;
            }
            ZDBPersistenceUtil.getPersistence().add(ctxData.metaData);
            Row dbObjRow = ctxData.metaData.getFirstRow("ZDBDBObject");
            ctxData.objId = (Long) dbObjRow.get(1);
        }
        // dashConfig goes through update, while every other group is inserted with add.
        ZDBPersistenceUtil.getPersistence().update(ctxData.dashConfig);
        ZDBPersistenceUtil.getPersistence().add(ctxData.ufConfig);
        ZDBPersistenceUtil.getPersistence().add(ctxData.tlConfig);
        ZDBPersistenceUtil.getPersistence().add(ctxData.themeConfig);
        ZDBPersistenceUtil.getPersistence().add(ctxData.enabledUFConfig);
        ZDBPersistenceUtil.getPersistence().add(ctxData.settingsConfig);
        ZDBPersistenceUtil.getPersistence().add(ctxData.ufReportLvlMapConfig);

        // Trashed widgets are deleted only on SAVE, passed as one comma-joined id string, for
        // example "101,102".
        if(zdbAction.equals("SAVE") && ctxData.trashViewIds != null && !ctxData.trashViewIds.isEmpty())
        {
            String objIdsStr = String.join(",", ctxData.trashViewIds);
            HashMap hm =  new HashMap();
            ZDBMetaDataAPI.deleteSelectedViews(zdbRequest, objIdsStr, ctxData.dbId, hm);
        }
        
        // SAVEAS needs the OLDOBJID parameter and copies the source dashboard's DFS files to the
        // new id.
        if(zdbAction.equals("SAVEAS")) {

        	Long oldObjId = zdbRequest.getRequiredLongParam("OLDOBJID");
        	DFSUtil.addDFSFileForNewView(oldObjId, ctxData.objId);
        }
        // The collected image files are tied to the final dashboard id, which for a new dashboard
        // is known only after metaData was added.
        DFSUtil.updateObjIdInDFSFiles(newFileIds, ctxData.dbId, ctxData.objId);
        // Only a newly created dashboard increases the user's report count by 1 and is added to
        // recent items under its display name.
        if (ctxData.isNew)
        {
            ZRResource.updateUserReportsCount(1, ctxData.dbId, ZDBZIDUtil.getZUIDFromDBId(ctxData.dbId, zdbRequest));
            ZDBDataAPI.addToRecentItems(zdbRequest, ctxData.objId, Integer.valueOf(7), zdbRequest.getRequiredParam("DISPLAYNAME"), ctxData.dbId, zdbRequest.getZUID());
        }
        return null;
    }
    /**
     * Collects the objId attribute of every WidgetTrashView under the first TrashViews element.
     * Nothing is collected for a new dashboard or when that element is absent. The set drops
     * repeats, so ids "5", "7", "5" become {"5","7"}.
     */
    private void trashViewsConfig(Document doc, ContextData ctxData,ZDBRequestHttpImpl zdbRequest) throws Exception
    {
        if(ctxData.isNew)
        {
            return;
        }
        NodeList trashViews = doc.getDocumentElement().getElementsByTagName("TrashViews");
        if (trashViews == null || trashViews.getLength() == 0)//NO I18N
        {
            return;
        }
        ctxData.trashViewIds = new HashSet<String>();
        NodeList widgetNodes = ((Element) trashViews.item(0)).getElementsByTagName("WidgetTrashView");
        int j = widgetNodes.getLength();
        for(int i=0; i<j; i++)
        {
            Element node = (Element)widgetNodes.item(i);
            String objId = node.getAttribute("objId");
            ctxData.trashViewIds.add(objId);
        }
        return;
    }
    /**
     * Order matters. The dashboard filter config fills ufConfig first, because the layout step
     * looks filters up there by label. Widgets come before the layout, because layout rows are
     * rewritten through oldVsNewWidgetIDs.
     */
    private void insertDashboardConfig(Document doc, ContextData ctxData, ZDBRequestHttpImpl zdbRequest, boolean checkContentError) throws Exception
    {
        XSSUtil xssUtil = ZDBGeneralUtil.getXSSUtil(zdbRequest, "antisamyfilter_reports");
        // A new dashboard has no id yet, so all its config rows reference the pending unique value
        // of the metadata object row.
        Object dashboardId = !ctxData.isNew ? ctxData.objId : ctxData.metaData.getFirstValue("ZDBDBObject", 1);
        insertDashDFConfig(doc, ctxData, dashboardId, zdbRequest);
        insertWidgetConfig(doc, ctxData, xssUtil, zdbRequest);
        insertLayoutConfig(doc, ctxData, dashboardId, xssUtil, checkContentError, zdbRequest);
        insertThemeConfig(doc, ctxData, dashboardId);
        insertDashSettingsConfig(doc, ctxData, dashboardId);
    }

    /**
     * Only the text "true", in any letter case, yields true; null, an empty string or any other
     * text yields false.
     */
    private boolean getBoolean(String val)
    {
        return "true".equalsIgnoreCase(val);//NO I18N
    }

    /**
     * Reads each WidgetInnerView under the first ZDBWidget element, taking objId and pvId from its
     * zadata/dbobj child. An unsaved widget flagged with widgetcinfo needs read access on pvId and
     * is rebuilt under a generated id. A saved widget flagged with widgetcinfo is rebuilt under
     * its own id and listed for cleanup. Every widget on the else path, edited or not, must be
     * readable by its objId. The rebuilt DataObjects are kept in a request attribute keyed by
     * client id.
     */
    private void insertWidgetConfig(Document doc,ContextData ctxData, XSSUtil xssUtil, ZDBRequestHttpImpl zdbRequest) throws Exception
    {
    	NodeList widgetParent = doc.getDocumentElement().getElementsByTagName("ZDBWidget");
        if(widgetParent == null || widgetParent.getLength() == 0)//NO I18N
        {
            return;
        }
        Map<Long, DataObject> widgetDaoMap = new HashMap<Long, DataObject>();
        NodeList widgets = ((Element) widgetParent.item(0)).getElementsByTagName("WidgetInnerView");
        int j=widgets.getLength();
        for(int i=0;i<j;i++)
        {
            boolean widgetCinfo = false;
            Element widgetInnerView = (Element)widgets.item(i);
			Element zaData = (Element) widgetInnerView.getElementsByTagName("zadata").item(0);
            Element dbobj = (Element) zaData.getElementsByTagName("dbobj").item(0);
            Long objId = Long.parseLong(dbobj.getAttribute("objId"));
            Long pvId = Long.parseLong(dbobj.getAttribute("pvId"));
            widgetCinfo = getBoolean(widgetInnerView.getAttribute("widgetcinfo"));
            if(ViewConfig.isNew(objId) && widgetCinfo) // unsaved widget: create it with a new id
            {
            	if(!ZDBSecurityAPI.isOperationAllowed(pvId, zdbRequest, "CANREAD"))
                {
            		throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[]{ZDBSecurityAPI.getFullName(), I18NAPI.getValForRequest(zdbRequest, "zrpt.metadata.throw_exception.to_do_operation")}, null);
                }
                // The client id is kept before objId is replaced by the generated one, so the
                // old-to-new mapping and the request map can use it.
                Long oldId = new Long(objId);
                DataObject widgetDO = ZDBAnalysisUtil.getWidgetDOFromXML(widgetInnerView, "insertWidgetConfig",zdbRequest, xssUtil);//NO I18N
                Row dbobjRow = widgetDO.getFirstRow("ZDBDBObject");
                objId = (Long) ((UniqueValueHolder) dbobjRow.get(1)).getValue();
                // Relationship dependencies and permissions are set up for the new id before the
                // widget rows join dashConfig.
                WidgetUtils.updateRelationshipDependencies(objId, pvId, widgetDO, ctxData.dbConfig, zdbRequest);
                WidgetUtils.updatePermission(objId, ctxData.dbId, widgetDO, zdbRequest);
                ctxData.oldVsNewWidgetIDs.put(oldId.toString(), objId.toString());
                ctxData.dashConfig.append(widgetDO);
                widgetDaoMap.put(oldId, widgetDO);
            }
            else
            {
            	// A saved widget without widgetcinfo contributes no rows and only goes through the
            	// read check below.
            	if(widgetCinfo) // widget has been edited
            	{
                    DataObject widgetDO = ZDBAnalysisUtil.getWidgetDOFromXML(widgetInnerView, "insertWidgetConfig",zdbRequest, xssUtil);//NO I18N
                    WidgetUtils.updateRelationshipDependencies(objId, pvId, widgetDO, ctxData.dbConfig,zdbRequest);
                    ctxData.updatedWidgetIDs.add(objId);
                    ctxData.oldVsNewWidgetIDs.put(objId.toString(), objId.toString());
                    ctxData.dashConfig.append(widgetDO);
                    widgetDaoMap.put(objId, widgetDO);
            	}
            	if(!ZDBSecurityAPI.isOperationAllowed(objId, zdbRequest, "CANREAD"))
                {
            		throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[]{ZDBSecurityAPI.getFullName(), I18NAPI.getValForRequest(zdbRequest, "zrpt.metadata.throw_exception.to_do_operation")}, null);
                }
            }
            // Formula table rows are stripped from dashConfig after each widget, so widget
            // DataObjects never persist formula rows through this save.
            removeFormulaRowEntries(ctxData.dashConfig);
        }
        zdbRequest.setAttribute("WIGETDAOMAPFORVMFVALIDATION", widgetDaoMap); //NO i18n
    }
    
    
    /**
     * Deletes every row of each formula table that the DataObject contains. A null DataObject is
     * ignored.
     */
    public static void removeFormulaRowEntries(DataObject dao)
            throws Exception {
        if (dao == null) {
            return;
        }
        String[] tablesToDel = ZDBFormulaUtil.getFormulaColTables();

        for (String tableName : tablesToDel) {
            if (dao.containsTable(tableName)) {
                dao.deleteRowsIgnoreFK(tableName, (Row) null);
            }
        }
    }
    /**
     * A missing layout JSON is an error only when checkContentError is true, so validation can
     * proceed without any layout.
     */
    private void insertLayoutConfig(Document doc, ContextData ctxData, Object dashboardId, XSSUtil xssUtil, boolean checkContentError, ZDBRequest zdbRequest) throws Exception
    {
        JSONObject dashRows = ZDBDashboardUtils.getLayoutJSON(doc);
        if(dashRows != null)
        {
            addLayoutRows(ctxData, dashboardId, dashRows, xssUtil, checkContentError, zdbRequest);
        }
        else if(checkContentError)
        {
            throw new ZDBException(ZDBDashboardErrorCodes.NO_CONTENT, null, null);
        }
    }
    /**
     * Turns each layout JSON entry into a layout row plus its properties in dashConfig, and wires
     * up report-level filter mapping and client config ids. The layout counts as empty only if
     * every row has type USERFILTERS. For example, rows of type USERFILTERS and HTML are not
     * empty, while two USERFILTERS rows with checkContentError true throw NO_CONTENT.
     */
    private void addLayoutRows(ContextData ctxData, Object dashboardId, JSONObject dashRows, XSSUtil xssUtil, boolean checkContentError, ZDBRequest zdbRequest) throws Exception
    {
        Iterator<String> keys = dashRows.keys();
        boolean isEmpty = true;
        while(keys.hasNext())
        {
            JSONObject dashRow = dashRows.getJSONObject(keys.next());
            Row row = ZDBDashboardUtils.getViewLayoutRow(dashboardId, dashRow, ctxData.oldVsNewWidgetIDs, zdbRequest);
            
            if (dashRow.has("brokenImageMap"))//NO I18N
            {
                // brokenImageMap arrives as a JSON string; only its keys are used, each marked
                // "true".
                JSONObject brokenFileId = new JSONObject(dashRow.getString("brokenImageMap"));// NO I18N
                for (String key : brokenFileId.keySet()) 
                {
                    ctxData.brokenImagesMap.put(key, "true");
                }
            }
            ctxData.dashConfig.addRow(row);
            ZDBDashboardUtils.addLayoutProperties(ctxData.dashConfig, dashRow, row, xssUtil);
            String ElemType = (String) row.get("TYPE");
            if(isEmpty && !ElemType.equals("USERFILTERS"))
            {
                isEmpty = false;
            }
            // The applyDashUF property defaults to "1", so rows without it receive report-level
            // filter mapping.
            Boolean applyDashVMFilter = ZDBDashboardUtils.getZRDViewPropValueForRow(row, ctxData.dashConfig, "applyDashUF", "1").equals("1");
            if(applyDashVMFilter)
            {
            insertUserFilterReportLevelMapping(ctxData , dashRow, row);
            }
            // Only rows of types other than USERFILTERS, HTML and BLANK report their client
            // configId. It is paired with the row's pending column-1 id value.
            if(!ElemType.equals("USERFILTERS") && !ElemType.equals("HTML") && !ElemType.equals("BLANK") ){
                UniqueValueHolder uvh = (UniqueValueHolder) row.get(1);
                Long viewId = (Long)row.get(3);
                String clientConfigId = dashRow.getString("configId");
                ctxData.configIdsMap.put(clientConfigId, uvh.getValue().toString());
            }
        }
        if(isEmpty && checkContentError)
        {
            throw new ZDBException(ZDBDashboardErrorCodes.NO_CONTENT, null, null);
        }
    }
    
    /**
     * Builds enabled-filter rows and report-level mapping rows for one layout row. Rows with no
     * inner view in column 3, or with no reportLevelMap, are skipped. Each map key is looked up
     * against column 10 of the ZAVMFilters rows in ufConfig, and keys with no match are ignored.
     * enableAllUserFilters defaults to "1".
     */
    public void insertUserFilterReportLevelMapping(ContextData ctxData , JSONObject rowJSON, Row rowObject) throws JSONException, Exception{
    	Long innerViewId = (Long)rowObject.get(3);
    	if(innerViewId == null){
    		return;
    	}
    	JSONObject reportLvlMapObj = rowJSON.optJSONObject("reportLevelMap");
    	if(reportLvlMapObj == null){
            return;
    	}
    	
        Boolean enableAlluserFilters = ZDBDashboardUtils.getZRDViewPropValueForRow(rowObject, ctxData.dashConfig, "enableAllUserFilters", "1").equals("1");
        Object configId = (Object)rowObject.get(1);
        Iterator<String> keys = reportLvlMapObj.keys();
    	while(keys.hasNext()){
    		String key = keys.next();
    		// The lookup runs against ufConfig, which insertDashDFConfig has already filled during
    		// this same insertDashboardConfig call.
    		Row vmfRow = ZDBDoUtil.getFirstRow("ZAVMFilters", 10, key, ctxData.ufConfig);
    		if(vmfRow == null){
                continue;
            }
            JSONObject mapObj = new JSONObject(reportLvlMapObj.getString(key));
            String addOnType = (String) vmfRow.get(4);
            Object vmfId = vmfRow.get(1);
            // getBoolean and getString on the org.json object throw JSONException when enabled,
            // userSelected or columnId is missing.
            Boolean isEnabled = mapObj.getBoolean("enabled");
            Boolean isUserSelected = mapObj.getBoolean("userSelected");
            String colId = mapObj.getString("columnId");
            Object columnId = null;
            
            // With all filters enabled, an entry must be enabled and user-selected and carry a
            // real column; otherwise it is logged and skipped. For example, {enabled:true,
            // userSelected:false, columnId:"-1"} is logged here.
            if(enableAlluserFilters != null && enableAlluserFilters){
           	 if(isEnabled && isUserSelected && !(colId.equals("-1"))){
                     columnId = Long.parseLong(colId);
                     Row vmfEnablerow = new Row("ZAVMFiltersEnabledUserFilters_new");
                     vmfEnablerow.set(2 , vmfId);
                     vmfEnablerow.set("ZRDASHBOARDLAYOUT_ID" , configId);
                     ctxData.enabledUFConfig.addRow(vmfEnablerow);
                     Row vmfReportLvlMapRow = new Row("ZAVMFiltersReportLevelMapping_new");
                     // The mapping row points at the enabled row's column-1 value and stores the
                     // parsed column id. The two rows are linked before either is persisted.
                     vmfReportLvlMapRow.set(2 , vmfEnablerow.get(1));
                     vmfReportLvlMapRow.set(3 , columnId);
                     ctxData.ufReportLvlMapConfig.addRow(vmfReportLvlMapRow);
                 }
           	 else {
           		 LOGGER.log(Level.SEVERE, "wrong config sent from client reportLvlMap : ${0}, innerViewId : ${1}", //NO I18N
           				 new Object[]{reportLvlMapObj, innerViewId});
           	     continue;
           	 }
            }
            else{
            	 // Without enableAllUserFilters, a disabled entry adds nothing. An enabled,
            	 // user-selected entry with a real column adds both rows. An enabled entry that is
            	 // not user-selected adds only the enabled row; the same {enabled:true,
            	 // userSelected:false, columnId:"-1"} example now yields one enabled row.
            	 if(isEnabled){
            		if(isUserSelected){
            			if(!(colId.equals("-1"))){
                            columnId = Long.parseLong(colId);
                            Row vmfEnablerow = new Row("ZAVMFiltersEnabledUserFilters_new");
                            vmfEnablerow.set(2 , vmfId);
                            vmfEnablerow.set("ZRDASHBOARDLAYOUT_ID" , configId);
                            ctxData.enabledUFConfig.addRow(vmfEnablerow);
                            Row vmfReportLvlMapRow = new Row("ZAVMFiltersReportLevelMapping_new");
                            vmfReportLvlMapRow.set(2 , vmfEnablerow.get(1));
                            vmfReportLvlMapRow.set(3 , columnId);
                            ctxData.ufReportLvlMapConfig.addRow(vmfReportLvlMapRow);	
                        }
            		}else{
                            Row vmfEnablerow = new Row("ZAVMFiltersEnabledUserFilters_new");
                            vmfEnablerow.set(2 , vmfId);
                            vmfEnablerow.set(3 , configId);
                            ctxData.enabledUFConfig.addRow(vmfEnablerow);
            			continue;
            		}
            	
                }
            }
    	}
    }

    
    /**
     * Theme properties from the XML become theme rows keyed by the dashboard id.
     */
    private void insertThemeConfig(Document doc, ContextData ctxData , Object dashboardId) throws Exception{
        JSONObject themeProps = ZDBDashboardUtils.getThemeJSON(doc);
        ZDBDashboardUtils.addThemeRows(ctxData.themeConfig,dashboardId,themeProps);
    }

    /**
     * Settings properties from the XML become settings rows keyed by the dashboard id.
     */
    private void insertDashSettingsConfig(Document doc, ContextData ctxData , Object dashboardId) throws Exception{
    	JSONObject settingsProps = ZDBDashboardUtils.getsettingsJSON(doc);
    	ZDBDashboardUtils.addSettingsRows(ctxData.settingsConfig,dashboardId,settingsProps);
    }
    
    
    /**
     * Copies the dashboard-level timeline and user filters from the parsed XML into tlConfig and
     * ufConfig, pointing each at dashboardId.
     */
    private void insertDashDFConfig(Document doc, ContextData ctxData, Object dashboardId, ZDBRequestHttpImpl zdbRequest) throws Exception
    {
        DataObject data = ZDBAnalysisUtil.getDashDOFromXML(doc.getDocumentElement(), zdbRequest);
        Map<String, JSONObject> dashUfValidMap = new HashMap<String, JSONObject>();
        if(dashUfValidMap.containsValue(false))
        {
            throw new ZDBException(ZDBDashboardErrorCodes.INVALID_UF_FOUND, null, null);
        }
        // Only the first ZRTimelineDet row is taken, re-keyed to this dashboard.
        if (data.containsTable("ZRTimelineDet"))
        {
            Row tlRow = data.getRow("ZRTimelineDet");
            tlRow.set("DASHBOARDID" , dashboardId);
            ctxData.tlConfig.addRow(tlRow);
        }
        
        Iterator<Row> ie = data.getRows("ZAVMFilters");
        while(ie.hasNext())
        {
            Row vmfRow = ie.next();
            // Each filter must pass the allowed-row check for this database; a single rejected
            // filter aborts the whole save with INVALID_UF_FOUND.
            if(!ZAVMFilterDataUtil.checkIfVMFRowIsAllowed(vmfRow, zdbRequest, ctxData.dbId))
            {
                throw new ZDBException(ZDBDashboardErrorCodes.INVALID_UF_FOUND, null, null);
            }
            Criteria cr = null;
            Long colId = (Long)vmfRow.get(3);
            // Filters on a formula have no column id, so duplicates are matched on FORMULA_ID
            // (column 21) instead of COLUMN_ID.
            if(colId==null)
            {
                Long formulId =(Long)(vmfRow.get(21));
                cr = new Criteria(new Column("ZAVMFilters", "FORMULA_ID"), formulId, 0); // no i18n
            }
            else{
                cr = new Criteria(new Column("ZAVMFilters", "COLUMN_ID"), colId, 0); // no i18n
            }
            int subType = (Integer) vmfRow.get(7);
            int uiType = (Integer) vmfRow.get(9);
            int addonTypecode = vmfRow.get(4).hashCode();
            boolean isDate =  addonTypecode == ZAConstants.ABSDATECATEGORICAL;
            boolean isNumber =  addonTypecode == ZAConstants.NUMBER;
            Object operation =vmfRow.get(5);
            int opcode =operation.hashCode();
            // Column 2 is set to the dashboard id before the duplicate lookup, so a stored filter
            // row always points at this dashboard.
            vmfRow.set(2, dashboardId);

            cr = cr.and(new Criteria(new Column("ZAVMFilters", "UITYPE"), uiType, 0)); // no i18n
            cr = cr.and(new Criteria(new Column("ZAVMFilters", "OPERATION"), operation, 0)); // no i18n
            // Subtype joins the duplicate key only for number filters and for
            // absolute-date-categorical filters whose operation is an absolute or relative date
            // function.
            if( (isDate && (opcode==ZAFilterConstants.FILTER_DT_ABS_FUNC || opcode == ZAFilterConstants.FILTER_DT_REL_FUNC)) || isNumber ){
                cr = cr.and(new Criteria(new Column("ZAVMFilters", "SUBTYPE"), subType, 0)); // no i18n
            }
            Row dupRow = ctxData.ufConfig.getRow("ZAVMFilters", cr); // no i18n
            Object vmfIDDup = vmfRow.get(1);
            Criteria cri = new Criteria(new Column("ZAVMFiltersMapping", "ZAVMFILTERS_ID"), vmfIDDup, 0);//No I18N 
            Row mapRowDup = ctxData.ufConfig.getRow("ZAVMFiltersMapping", cri); // no i18n
            // A filter that matches one already in ufConfig, and whose own id has no mapping row
            // there yet, is dropped, together with its rel-criteria and mapping rows.
            if(dupRow != null && mapRowDup == null)
            {
                continue;
            }
            ctxData.ufConfig.addRow(vmfRow);
            Row vmfRelRow = ZDBDoUtil.getFirstRow("ZAVMFiltersRelCriteria", 2,  vmfRow.get(1), data);
            if(vmfRelRow != null)
            {
                ctxData.ufConfig.addRow(vmfRelRow);
            }
            Object vmFilterId = vmfRow.get(1);
            // Every mapping row whose column 2 equals the filter's id is copied along with it, so
            // mappings stay attached to the filter that was kept.
            Iterator<Row> ite = data.getRows("ZAVMFiltersMapping");
            while(ite.hasNext())
            {
               Row mapRow = ite.next();
               Object vmfId = mapRow.get(2);
               if (vmfId.equals(vmFilterId)) {
                  ctxData.ufConfig.addRow(mapRow);
               }
            }
        }
    }
    /**
     * Prepares the dashboard's user filters and timeline for rendering. For each filter it stores
     * a JSON of extra details in ZAVMFILTERS_ADDL keyed by the row's string form.
     * DASHBOARDVMFILTERS receives the list of filter rows, with the timeline row placed among them
     * by position.
     */
    private void setVMFDoFortheDashView(ZDBRequest req, DashboardViewConfig vc) throws Exception
    {
    	
    	DataObject vmfDo =	vc.getVMFDo(req);
        Row tlDo = ZRTimelineUtil.getTLDoForDashboard(req);
        List<Row> dashboardVMFilterTLDOList= new ArrayList<>();
        if(vmfDo.containsTable("ZAVMFilters"))
        {
             req.setAttribute("FROMDASHBOARD", "true"); //NO I18N
             JSONObject extraInfo = (JSONObject) req.getAttribute("ZAVMFILTERS_ADDL");
             if(tlDo == null)
             {
            	req.setAttribute("DASHBOARDVMFILTERS", dashboardVMFilterTLDOList);  //NO i18N
            	req.setAttribute("DASHBOARDVIEWID", vc.viewId);
             }
             // Extra details accumulate in the existing ZAVMFILTERS_ADDL object when an earlier
             // step has set one; otherwise a new one is created and put on the request.
             if (extraInfo == null)
             {
                 extraInfo = new JSONObject();
                 req.setAttribute("ZAVMFILTERS_ADDL", extraInfo);// No I18N
             }
             boolean isOldDash = ZDBDashBoardUFUtil.isOldDash(vc.viewId, req);
             vc.getvmfMapDO();
             Iterator<Row> ite = vmfDo.getRows("ZAVMFilters");
             while (ite.hasNext())
             {
                 Row row = ite.next();
                 Long columnId = (Long) row.get(3);
                 Long formulaId = (Long) row.get(21);
                 String	labelName =(String) row.get(10);
                 String operation = (String) row.get(5);
                 Long viewId =  ZDBDashBoardUFUtil.getFirstRelatedViewInDashBoard(vc.getAllInnerViews(req),req, row);
                 Long parentObjId = ViewConfigUtil.getTblObjIdForTheRow(row, 3, 21, req);
                 // A filter whose parent table config cannot be loaded is skipped entirely, so it
                 // gets neither a list entry nor extra details.
                 try
                 {
                	 ZDBCacheAPI.getConfig(parentObjId, req);
                 }
                 catch(ZDBException e)
                 {
                	 continue;
                 }
                 boolean isValid = true;
                 boolean isAuthorised = ZAVMFilterDataUtil.isColumnAllowedForUser(row, req);
                 // On a dashboard that is not old, a filter the user may not use is hidden when
                 // that user owns the dashboard.
                 if(!isOldDash && !isAuthorised && ZDBSecurityAPI.isObjectOwner(vc.viewId, req))
                 {
                	 continue;
                 }
                 dashboardVMFilterTLDOList.add(row);
                 // A filter with no related view in the dashboard is still listed, but flagged
                 // VMFADDL_IS_VALID_COL false.
                 if(viewId==null)
                 {
                    isValid = false;
                 }
                 int ft;
                 // Field type 100 is used for plain columns and system formulas; a system formula
                 // also clears formulaId and takes its operation from the formula. A user formula
                 // keeps type 0 with its formula id. The column id always becomes the formula's
                 // view column id.
                 if (formulaId != null)
                 {
                     ZDBFormulaConfig fc = ZDBCacheAPI.getConfig(parentObjId, req).getFormulaConfig(formulaId, req);
                     columnId = fc.getViewColId();
                     if(fc.isSysFormula())
                     {
                    	 ft = 100;
                    	 formulaId=null;
                         operation=fc.getFormulaOp().getOperation();
                     }
                     else
                     {
                    	 ft = 0;
                     }
                 }
                 else
                 {
                     ft = 100;
                 }
                 JSONObject vmfLvlCCMap= new JSONObject();;
                 JSONObject vmfCompleteMap=vc.getVMFCCMap(req);
                 // The per-label map comes from the view's complete map when it has a non-null
                 // entry for this label; otherwise an empty object is sent.
                 if(!vmfCompleteMap.isNull(labelName))
                 {
                	 vmfLvlCCMap=vmfCompleteMap.getJSONObject(labelName);
                 }
                 Row vmfRelRow = ZDBDoUtil.getFirstRow("ZAVMFiltersRelCriteria", 2, row.get(1), vc.getVmfRelDO());
                 JSONObject vmfAddlInfo = new JSONObject();
                 vmfAddlInfo.put("VMFADDL_COLUMN_ID", formulaId != null ? formulaId : columnId);   // No I18N
                 vmfAddlInfo.put("VMFADDL_FIELD_COL_TYPE", ft);      	  //No I18N
                 vmfAddlInfo.put("VMFADDL_PARENT_OBJ_ID", parentObjId);  // No I18N
                 vmfAddlInfo.put("VMFADDL_DBCOLNAME", formulaId != null ? "C_DUMMY" : "");   //No I18N
                 vmfAddlInfo.put("VMFADDL_IS_VALID_COL", isValid);  //No I18N
                 vmfAddlInfo.put("VMFADDL_OPERATION", operation);  //No I18N
                 vmfAddlInfo.put("VMFADDL_RELROW", vmfRelRow);  //No i18n
                 vmfAddlInfo.put("VMFADDL_IS_AUTHORISED_COL",isAuthorised); //No I18N
                 vmfAddlInfo.put("VMFADDL_UF_LVL_MAP", vmfLvlCCMap); //No i18N 
                 extraInfo.put(row.toString(), vmfAddlInfo);
             }
        }
        // The timeline goes before the first filter whose position (column 12) is greater than its
        // own (column 9), or at the end when none is. With filter positions 1, 3, 5 and timeline
        // position 4, the order becomes 1, 3, timeline, 5.
        if (tlDo != null)
        {
            Integer tlPositionId = (Integer)tlDo.get(9);
            int i; int len ;
            if(!dashboardVMFilterTLDOList.isEmpty())
            {
                len = dashboardVMFilterTLDOList.size();
                // insert the timeline before the first filter placed after it
                for(i=0; i<len; i++)
                {
                    Row vmfRow = dashboardVMFilterTLDOList.get(i);
                    Integer vmfPosition = (Integer) vmfRow.get(12);
                    if(vmfPosition > tlPositionId)
                    {
                        dashboardVMFilterTLDOList.add(i, tlDo);
                        break;
                    }
                }
                if (i == len)
                {
                    dashboardVMFilterTLDOList.add(tlDo);
                }
            }
            else
            {
                 dashboardVMFilterTLDOList.add(tlDo);
            }
            req.setAttribute("DASHBOARDVMFILTERS", dashboardVMFilterTLDOList);  //NO i18N
            req.setAttribute("DASHBOARDVIEWID", vc.viewId);
        }
    }
}
