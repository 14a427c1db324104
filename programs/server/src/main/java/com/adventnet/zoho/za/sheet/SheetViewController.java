/*
 * Builds the grid object for a sheet view (pivot, summary or analysis/chart) or for a
 * view-underlying-data (VUD) grid, starting from the ZADATA data object held by a request scanner.
 * The getDataGrid overloads all funnel into the five-argument variant. That variant resolves the
 * parent view and the grid type, preprocesses zaData and picks a chart context. It then takes view
 * columns from a grid component, fills a ZASheetViewConfig and creates the matching grid subclass.
 * getDataGridJS turns that grid into a JSON response, and getDataGridJSForVUD builds either an AQL
 * or a flat query for VUD grids.
 */
package com.adventnet.zoho.za.sheet;

import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dashboard.ZDBDashboardUtils;
import com.adventnet.zoho.db.data.DataViewController;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.exportutil.ZDBExportUtil;
import com.adventnet.zoho.db.grid.ZDBGridAPI;
import com.adventnet.zoho.db.grid.ZDBGridConstants;
import com.adventnet.zoho.db.grid.ZDBGridRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAConstants;
import com.adventnet.zoho.za.ZACustomFormat;
import com.adventnet.zoho.za.ZADOParser;
import com.adventnet.zoho.za.ZAQueryUtil;
import com.adventnet.zoho.za.ZAUIUtil;
import com.adventnet.zoho.za.ZAUtil;
import com.adventnet.zoho.za.ZDBAnalysisUtil;
import com.adventnet.zoho.za.vud.ZAVUDUtil;
import com.zoho.reports.analytics.filter.vmfilter.ZAVMFilterDataUtil;
import com.zoho.reports.analytics.interactions.raf.ZARAFUtil;
import com.zoho.reports.analytics.query.model.ZAQueryDataUtil;
import com.zoho.reports.cache.responseCache.DataActionResponseProvider;
import com.zoho.reports.cache.responseCache.ResponseProvider;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.table.TableModel;

import org.json.JSONObject;

public class SheetViewController extends DataViewController implements JavaScriptConstants,ZDBGridConstants,ZAConstants,ZASQLQueryConstants,SQLQueryColConstants,ZDBMetaDataConstants 
{
    private static Logger logger = Logger.getLogger(SheetViewController.class.getName());
    private static final Integer ZADO_KEY = new Integer("ZADO_KEY".hashCode());
    private static final Integer CTX_KEY = new Integer("CTX_KEY".hashCode());
    
    /**
     * The request must be a ZDBGridRequest whose scanner is a ZADataReqScanner; any other type
     * fails the cast with a ClassCastException.
     */
    public static ZDBAnalysisGrid getDataGrid(Long viewId,ZDBRequest req)throws Exception{
        ZADataReqScanner scanner = (ZADataReqScanner)((ZDBGridRequest)req).scanner;
        return getDataGrid(viewId, req, scanner);
    }
    public static ZDBAnalysisGrid getDataGrid(Long viewId,ZDBRequest req,DataObject dbObj)throws Exception{
        return getDataGrid(viewId, req, dbObj, null);
    }
    /**
     * Wraps the given data object in a fresh scanner. When the export's default user filter flag
     * is set, the default user filter criteria are merged into dbObj first. The VM filter criteria
     * for export follow, so the scanner is handed an object that already carries both filters.
     */
    public static ZDBAnalysisGrid getDataGrid(Long viewId,ZDBRequest req,DataObject dbObj, Long alertId)throws Exception{
        ZADataReqScanner scanner = new ZADataReqScanner();
        boolean aplyDefaultUF = ZDBExportUtil.getDefaultUFParam(req);
        if(aplyDefaultUF)
        {
            addDefaultUserFilterCriteriaInBaseDO(viewId, dbObj, req);
        }
        ZAVMFilterDataUtil.addVMFilterCriteriaIfNeededForExport(dbObj, viewId, req);
        scanner.setDO(dbObj);
        return getDataGrid(viewId, req, scanner, alertId);
    }
    public static ZDBAnalysisGrid getDataGrid(Long viewId,ZDBRequest req,ZADataReqScanner scanner)throws Exception{
        return getDataGrid(viewId, req, scanner, null);
    }
    public static ZDBAnalysisGrid getDataGrid(Long viewId,ZDBRequest req,ZADataReqScanner scanner, Long alertId)throws Exception{
        ZASheetViewConfig vc = null;
        Long parentViewId = null;
        // A saved view takes its parent id from slot 9 of its cached view details. An unsaved view
        // is normalized to id -1 and must take its parent id from the PARENTVIEWID parameter.
        if(!ViewConfig.isNew(viewId)){
            ViewConfig config = ZDBCacheAPI.getConfig(viewId, req);
            parentViewId = (Long)config.viewDet[9];
        } else {
            viewId = -1L;
            parentViewId = req.getRequiredLongParam("PARENTVIEWID");
        }
        ArrayList<Object[]> viewCols = scanner.getViewCols();
        String gridType = req.getParameter("ZAGRIDTYPE");
        String pvt = req.getParameter("PARENT_VIEW_TYPE");
        if(pvt == null){// fall back to the parent view's type when the request does not carry it
        	ViewConfig config = ZDBCacheAPI.getConfig(parentViewId, req);
        	pvt = getParentViewType((int)config.viewDet[8]);
        }
        // VUD requests are checked against both the view-level CANVUD permission and the dash.vud
        // dashboard setting, each with a localized message, before the separate VUD builder runs.
        if("VUDSheet".equalsIgnoreCase(gridType)){
        	ZDBSecurityAPI.validateIfOperationAllowed(viewId,req,"CANVUD",I18NAPI.getValForRequest(req,"zrpt.za.throw_exception.to_view_underlying_data"));
        	ZDBDashboardUtils.checkDashboardSettingsForOperationPermission(req,"dash.vud",I18NAPI.getValForRequest(req,"zrpt.za.throw_exception.to_view_underlying_data"));
            return getDataGridJSForVUD(viewId, parentViewId, req, scanner);
        }
        boolean  isPivot  = false , isSummary = false ;
        // 5 is the table type for analysis sheets; pivot and summary sheets overwrite it with 3
        // and 4, the same codes getGridTypeFromView reads from slot 8 of the view details.
        int tableType = 5;
        if(gridType == null)
        {
            // Without a ZAGRIDTYPE parameter the type comes from the saved view; for an unsaved
            // view this lookup uses the normalized id -1.
            gridType = getGridTypeFromView(viewId, req);
        }
        if(gridType != null)
        {
            // Matching is on the hash of the lowercased name, so "PIVOTSHEET" matches and is
            // rewritten to "PivotSheet". Any other value, including the "view" fallback, becomes
            // "AnalysisSheet".
            int hc = gridType.toLowerCase().hashCode();
            if(hc == "pivotsheet".hashCode())
            {
                isPivot = true;
                tableType = 3;
                gridType = "PivotSheet";
            }
            else if(hc == "summarysheet".hashCode())
            {
                isSummary = true;
                tableType = 4;
                gridType = "SummarySheet";
            }
            else
            {
                gridType = "AnalysisSheet";
            }
        }
        PivotComponent pivotComponent = null;
        int[] vcOpCodes = null;
                
        // zaData is changed in place from here on: its graph type is set, it is preprocessed, and
        // measure or count columns may be added to it.
        DataObject zaData = (DataObject)scanner.getAttribute("ZADATA");
        // GRAPHTYPE is forced to STRGRAPH[TABLE_CHART] before the input is preprocessed and the best chart
        // is chosen. The graph type is then set to 8 for analysis sheets or 14 for pivot and
        // summary sheets.
        zaData.set("ZAAnalysisView","GRAPHTYPE",ZAConstants.STRGRAPH[TABLE_CHART]);
        ZADOParser.preProcessInputDO(zaData,req); 
        ChartContext ctx=null;
        // Analysis sheets let getBestChart choose freely, while pivot and summary sheets pass
        // table type 3 or 4.
        if(gridType.equalsIgnoreCase("AnalysisSheet")){
            ctx = ZDBAnalysisUtil.getBestChart(zaData,req);
        }
        else{
            ctx = ZDBAnalysisUtil.getBestChart(zaData,req,tableType);
        }
        ZARAFUtil.updateRAFCriteriaInChartContext(ctx, zaData, req);
        int graphType = !isPivot && !isSummary ? 8 : 14;
        ctx.setSelectedGraph(ZAConstants.STRGRAPH[graphType]);
        ctx.setGraphType(graphType);
        int[] rule = ctx.getRule();
        // Index 8 of the rule array is the entry for graph type 8, set just above for analysis
        // sheets. When that meta type is 5, a measure category column is added before the count
        // column.
        int metaType = rule[8];
        if(!isPivot && !isSummary){
            if( metaType == 5 ){
                ZDBAnalysisUtil.addMeaCategoryInXorY(zaData, ctx);
            }
            ZDBAnalysisUtil.addCountColInXOrY(zaData, ctx);
        }
        ZAGridComponent zaGridComponent = null;
        // Components run only when the scanner supplied no view columns. If columns were supplied,
        // vcOpCodes and zaGridComponent stay null, and a summary grid then receives a null
        // component.
        if(viewCols == null || viewCols.size() == 0 ){
            if(isPivot){
                boolean isSnapshot = false;
                // ISSNAPSHOT counts as false when the request attribute is absent.
                isSnapshot = req.getAttribute("ISSNAPSHOT") != null ? (Boolean)req.getAttribute("ISSNAPSHOT") : false;
                pivotComponent = new PivotComponent(ctx, zaData, isSnapshot);
                viewCols = pivotComponent.getViewCols();
                vcOpCodes = pivotComponent.vcOpCodes;
            }else if(isSummary){
                zaGridComponent = new SummaryComponent();
                zaGridComponent.init(ctx);
                viewCols = zaGridComponent.getViewCols();
                vcOpCodes = zaGridComponent.getVCOpcodes();
            }else{
                zaGridComponent = new ChartTableViewComponent();
                zaGridComponent.init(ctx);
                viewCols = zaGridComponent.getViewCols();
                vcOpCodes = zaGridComponent.getVCOpcodes();
            }
        }
        vc = new ZASheetViewConfig();
        vc.isPivot = isPivot;
        vc.isSummary = isSummary;
        vc.parentViewId = parentViewId;
        vc.zaGridComp= zaGridComponent;
        if(!ViewConfig.isNew(viewId)){
            vc.viewDet =  ZDBCacheAPI.getConfig(viewId, req).viewDet;
        }
        else{
            // build the view details of the not yet saved view from its parent
            ViewConfig pvc = ZDBCacheAPI.getConfig(vc.parentViewId , req);
            // The details array has 25 slots, and unset slots stay null. Slot 5 receives -1 from
            // the normalized id, slot 8 the table type and slot 9 the parent id. Slots 2 and 15
            // share one creation timestamp.
            Object[] viewDet = new Object[25];
            viewDet[0]=pvc.viewDet[0];
            viewDet[1]=ZDBMetaDataUtil.getNextObjectName(vc.parentViewId , req);
            viewDet[2]=System.currentTimeMillis();
            viewDet[3]=1;
            viewDet[4]=pvc.viewDet[4];
            viewDet[5]=viewId;
            viewDet[6]=pvc.viewDet[6];
            viewDet[7]=ZDBSecurityAPI.getZUID();
            viewDet[9]=pvc.viewId;
            viewDet[8]=tableType;
            viewDet[11]=req.getZUID();
            viewDet[15]=viewDet[2];
            vc.viewDet=viewDet;
        }
        vc.viewCols = viewCols;
        vc.viewId = viewId;
        vc.zaData = zaData;
        vc.ctx = ctx;
        vc.gridType = gridType;
        // Runs once viewCols, viewId, zaData, ctx and gridType are set; vcOpcodes is assigned only
        // after this call.
        vc.updateGeneratedConfigState();
        vc.vcOpcodes = vcOpCodes;
        

        // The pivot and summary flags decide the subclass; every grid is named "dg" and takes its
        // id from the GRIDID parameter.
        ZDBAnalysisGrid grid = isPivot?new ZDBPivotGrid("dg",req.getParameter("GRIDID"),vc,gridType,pvt,req):isSummary?new ZDBSummaryGrid("dg",req.getParameter("GRIDID"),vc,gridType,pvt,req):new ZDBChartGrid("dg",req.getParameter("GRIDID"),vc,gridType,pvt,req);
        if(isPivot){
            ((ZDBPivotGrid)grid).setPivot(pivotComponent);
        }else if(isSummary){
            ((ZDBSummaryGrid)grid).setSummaryComp((SummaryComponent)zaGridComponent);
        }
        grid.vcOpCodes = vcOpCodes;
        // A request that is not already a grid request is wrapped with the scanner into a new
        // ZDBGridRequest so that the general grid parameters can be applied.
        ZDBGridAPI.setGeneralGridParams(grid,req instanceof ZDBGridRequest ? (ZDBGridRequest)req : new ZDBGridRequest(req,scanner));
        
        return grid;
    }
    
    /**
     * Builds the grid from the request's own scanner and lets the grid write its script into
     * jsonResp. It then adds custom formats under "zaf" and the conditional formats, and copies
     * the request attributes about missing values and duplicates into the response. Because
     * org.json's put with a null value removes the key, an absent attribute leaves no key.
     */
    public static JSONObject getDataGridJS(Long viewId,ZDBGridRequest req)throws Exception{
        JSONObject jsonResp = new JSONObject();
        JSONObject grid_param = new JSONObject();
        jsonResp.put("grid_param",grid_param);
        ZDBAnalysisGrid grid = null;
        grid = getDataGrid(viewId, req);
        grid.generateScript(jsonResp);
        jsonResp.put("zaf",ZACustomFormat.getFormats(grid.svc.ctx));
        ZACondFormUtil.getCondFormats(grid.svc.ctx.getZAConfig(), grid.svc.ctx.getVCInstMapFromRequest(), jsonResp, grid.svc.ctx.getZDBRequest());
        jsonResp.put("isShowMissingValueAllowed", req.getAttribute("SHOWMISSINGVALUESALLOWED"));
        jsonResp.put("allowedMissValColInXAxis", req.getAttribute("ALLOWEDMISSINGVALUECOLIDXINXAXIS"));
        jsonResp.put("allowedMissValColInYAxis", req.getAttribute("ALLOWEDMISSINGVALUECOLIDXINYAXIS"));
        jsonResp.put("duplicateAllowedColMapInXAxis", req.getAttribute("DUPLICATEALLOWEDCOLMAPINXAXIS"));
        jsonResp.put("duplicateAllowedColMapInYAxis", req.getAttribute("DUPLICATEALLOWEDCOLMAPINYAXIS"));
        // The failure message key is written only when the attribute is present.
        if(req.getAttribute("MISSED_VAL_FAILS") != null)
        {
            jsonResp.put("showMissValFailMsg",req.getAttribute("MISSED_VAL_FAILS"));
        }

        return jsonResp;
    }
    /**
     * Maps the view type code in slot 8 of the view details: 3 gives "PivotSheet", 4
     * "SummarySheet" and 2 "AnalysisSheet". Any other code gives "view", which the caller then
     * treats as an analysis sheet.
     */
    private static String getGridTypeFromView(long viewId, ZDBRequest req) throws Exception{
    	ViewConfig config = ZDBCacheAPI.getConfig(viewId, req);
    	int vt = (int)config.viewDet[8];
    	if(vt == 3)
    	{
    		return "PivotSheet";
    	}
    	else if(vt == 4){
    		return "SummarySheet";
    	}
    	else if(vt == 2){
    		return "AnalysisSheet";
    	}
    	return "view";
    }
    /**
     * Uses the same codes as getGridTypeFromView but returns parent-type names; code 8 gives
     * "WIDGET" and unknown codes give "view".
     */
    private static String getParentViewType(int viewType){
    	if(viewType == 3)
    	{
    		return "Pivot";
    	}
    	else if(viewType == 4){
    		return "SummaryView";
    	}
    	else if(viewType == 2){
    		return "AnalysisView";
    	}
    	else if(viewType == 8){
    		return "WIDGET";
    	}
    	return "view";
    }
    public static ZDBAnalysisGrid getDataGridJSForVUD(Long viewId, Long parentViewId,ZDBRequest req,ZADataReqScanner scanner)throws Exception{
    
        String pvt = "view";
        // For an unsaved view the parent type comes from the request parameter or the parent's
        // config. For a saved view it is read from the config of viewId itself.
        if(ViewConfig.isNew(viewId)){
        	pvt = req.getParameter("PARENT_VIEW_TYPE");
        	if(pvt == null){// fall back to the parent view's type when the request does not carry it
        		ViewConfig config = ZDBCacheAPI.getConfig(parentViewId, req);
        		pvt = getParentViewType((int)config.viewDet[8]);
        	}
        }
        else{
        	ViewConfig parentConfig = ZDBCacheAPI.getConfig(viewId, req);
        	int vt = (int)parentConfig.viewDet[8];
        	pvt = getParentViewType(vt);
        }
        // The name's hash is compared with literal hashes below. For example "Pivot" selects the
        // contingency graph and VUD parent type 3. "WIDGET" or "view" fall through to VUD parent
        // type 2 and skip the analysis-only column additions.
        int parentViewType = pvt.hashCode();
        int viewType = ZAUtil.getGridType(pvt);
    	DataObject zaData = (DataObject)scanner.getAttribute("ZADATA");
        ZADOParser.preProcessInputDO(zaData,req); 
        ChartContext ctx = ZDBAnalysisUtil.getBestChart(zaData, req, viewType);
        // GRAPHTYPE must be overwritten before the view row's graph type is read below. Pivot and
        // summary parents therefore resolve to STRGRAPH[CONTINGENCY].
        if(parentViewType == "Pivot".hashCode() ||  parentViewType == "SummaryView".hashCode())//No I18N
        {
        	zaData.set("ZAAnalysisView","GRAPHTYPE",ZAConstants.STRGRAPH[CONTINGENCY]);
        }
        Row zaView = zaData.getRow("ZAAnalysisView");
        // Reads the graph type from column 3 of the analysis view row. A rule value of 111 for
        // that graph keeps the context's current graph and only refreshes its name. Any other
        // value switches the graph type, name and meta type.
        int graphType = ctx.getGraphType((String)zaView.get(3));
        int newMetaType = ctx.getRule()[graphType];
        if( newMetaType != 111 ){
            ctx.setGraphType(graphType);
            ctx.setSelectedGraph(ctx.getGraphName(graphType));
            ctx.setMetaType(newMetaType);
        }
        else{
            ctx.setSelectedGraph(ctx.getGraphName(ctx.getGraphType()));
        }
        if (parentViewType == "Pivot".hashCode()) {
            ctx.setParentViewTypeForVUD(3);
        } else if (parentViewType == "SummaryView".hashCode()) {
        	 ctx.setParentViewTypeForVUD(4);
        }  else {
            ctx.setParentViewTypeForVUD(2);
        }
        
        // The rule is read again here, after any graph switch above, so rule[8] reflects the
        // updated context.
        int[] rule = ctx.getRule();
        int metaType = rule[8];
        if(parentViewType == "AnalysisView".hashCode()){
            if( metaType == 5 ){
                ZDBAnalysisUtil.addMeaCategoryInXorY(zaData, ctx);
            }
            ZDBAnalysisUtil.addCountColInXOrY(zaData, ctx);
        }
        ZDBAnalysisGrid grid = null;
        // In both branches viewId is set and the config state is refreshed before the grid is
        // built. The query is built only after setGeneralGridParams, because it uses the grid's
        // startIndex, fetchSize and fetchTotalCount.
        if(ZAQueryDataUtil.enableAQL(ctx)){
        	ZASheetViewConfig vc = ZAVUDUtil.getVUDSheetConfigForAQL(ctx, req, scanner);
        	vc.viewId = viewId;
        	vc.updateGeneratedConfigState();
        	grid = new ZDBVUDGrid("dg",req.getParameter("GRIDID"),vc,vc.gridType,pvt,scanner.getParameter("CRITERIA"),req);
        	ZDBGridAPI.setGeneralGridParams(grid,req instanceof ZDBGridRequest ? (ZDBGridRequest)req : new ZDBGridRequest(req,scanner));
        	ZAVUDUtil.constructAQLQuery(vc, scanner,grid.startIndex, grid.fetchSize, grid.fetchTotalCount);
        }else{
        	ZASheetViewConfig vc = ZAVUDUtil.getVUDSheetConfig(ctx, req, scanner);
        	vc.viewId = viewId;
        	vc.updateGeneratedConfigState();
        	grid = new ZDBVUDGrid("dg",req.getParameter("GRIDID"),vc,vc.gridType,pvt,scanner.getParameter("CRITERIA"),req);
        	ZDBGridAPI.setGeneralGridParams(grid,req instanceof ZDBGridRequest ? (ZDBGridRequest)req : new ZDBGridRequest(req,scanner));
        	vc.constructQuery(vc.flatQC,grid.startIndex, grid.fetchSize, grid.fetchTotalCount);
        }
        return grid;
    }

    /**
     * Each ZAViewColInst row becomes one view column, numbered from 0 in iteration order, with
     * grouping off, dates as strings and no class name.
     */
    public static ArrayList<Object[]> getViewCols(DataObject data,ChartContext ctx)throws Exception{
        int colCounter = 0;
        ArrayList<Object[]> viewCols = new ArrayList<Object[]>();
        TableModel metaModel = ZAQueryUtil.getZDBMetaModel(data, ctx);
        Map<Object,Integer> colIDVsRowPos = (Map)ctx.getFromContext("403_COLID");
        Iterator iterator = data.getRows("ZAViewColInst");
        while(iterator.hasNext()){
            Row row = (Row)iterator.next();
            viewCols.add(getViewColRow(row, metaModel, colIDVsRowPos,colCounter++,false, true,null,ctx));
        }
        return viewCols;
    }
    /**
     * Default display name is "COL_" plus the counter, so counter 2 gives "COL_2".
     */
    public static Object[] getViewColRow(Row row, TableModel metaModel, Map<Object,Integer> colIDVsRowPos,int colCounter,boolean grouped, boolean dateAsStr,String className,ChartContext ctx)throws Exception{
        return getViewColRow(row, metaModel, colIDVsRowPos,colCounter,"COL_"+colCounter,grouped, dateAsStr,className,ctx);
    }
    public static Object[] getViewColRow(Row row, TableModel metaModel, Map<Object,Integer> colIDVsRowPos,int colCounter,String displayName,boolean grouped, boolean dateAsStr,String className,ChartContext ctx)throws Exception{
        // The op code is the hash code of the value in column 4; an Integer value therefore passes
        // through unchanged, and a null value throws a NullPointerException.
        int opCode = row.get(4).hashCode();
        
       return ZAUIUtil.getViewColRow(row, opCode, colCounter, displayName, grouped, dateAsStr, className,ctx);
    }
    
    /**
     * Finds the view's parent object id through the named ZDBGetParentIdForObj query. It then
     * builds the VM filter into dbObj with the flag false and the fixed place-of-call label "Email
     * scheduling".
     */
    public static void addDefaultUserFilterCriteriaInBaseDO(Long viewId, DataObject dbObj, ZDBRequest req) throws Exception
    {
        String sql = SQLQueryAPI.getSQLString("ZDBGetParentIdForObj", new Object[][]{{"OBJID",viewId}});
        Long parentObjID = (Long)SQLQueryAPI.getFirstValue(sql, null);
        String placeOfCall = "Email scheduling";
        ZADOParser.constructZAVMFilter (req, dbObj, parentObjID, viewId, false, placeOfCall);
    }
    /**
     * Delegates to a DataActionResponseProvider for the given response type, scoped to the view
     * id, with a null second argument and false flag.
     */
    public static JSONObject getSheetDataAsJSON(ZDBRequest req, Long viewId, String type) throws Exception
        {
            ResponseProvider respProvider = new DataActionResponseProvider(req, null, type, false);
            respProvider.setObjID(viewId);
            return respProvider.getResponseJSON();
        }
}
