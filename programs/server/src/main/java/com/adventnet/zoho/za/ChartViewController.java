/*
 * Serves chart requests and provides static helpers used while a chart is built. processEvent and
 * processJSChart hand the whole response to a ChartResponseProvider, while getChartDataAsJSON uses
 * the same provider only to return the chart data as JSON. The drill-down helpers share a
 * seven-slot Object array: dynamicDrillDaoKeyHandler fills it with a persisted data key, empty
 * JSON holders and suggested drill paths, and suggestDrillCols then reads those slots and writes
 * default drill columns and drill paths into the same JSON objects. Other helpers resolve the
 * legend position and chart dimensions, and gather per-chart notices into one consolidated message
 * for database owners.
 */
package com.adventnet.zoho.za;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.CacheConstants;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.redis.RedisQAUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.za.customsort.ZASortConstants;
import com.adventnet.zoho.za.drilldown.DrillDownModel;
import com.adventnet.zoho.za.drilldown.DrillDownUtil;
import com.adventnet.zoho.za.drilldown.DrillFieldsHandler;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeocodingConstants;
import com.zoho.reports.analytics.lazyload.ZATaskConstants;
import com.zoho.reports.cache.responseCache.ChartResponseProvider;
import com.zoho.reports.cache.responseCache.ResponseProvider;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.mobiledevice.MobileDeviceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartViewController extends DefaultViewController implements ZDBMetaDataConstants, ZASortConstants,ZADataConstants,CacheConstants,ZATaskConstants
{
    /**
     * Reads the legend position from column 8 of the ZAAnalysisView row. On an iPhone, any value
     * but NONE (case-insensitive), including DEF and null, becomes BOTTOMCENTER. Elsewhere DEF
     * maps to AUTO and other values pass through unchanged, so null stays null.
     */
    public static String getLegendPos(Row zaRow,ZDBRequest req) throws Exception
    {
        String legendPos = (String)zaRow.get(8);
        if(MobileDeviceUtil.isIPhoneDevice(req) && !"NONE".equalsIgnoreCase(legendPos))
        {
            return "BOTTOMCENTER";	
        }
        if("DEF".equals(legendPos))
        {
            return "AUTO";
        }
        return legendPos;
    }
    
    /**
     * Wraps the request, initialises its Redis QA state and renders the chart straight into the
     * response; returning null means no Struts forward follows.
     */
    public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest httpServletrequest, HttpServletResponse response, String eventType) throws Exception
    {
        HttpServletRequest request = viewCtx.getRequest();
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        RedisQAUtil.initRequest(req);
        processJSChart(req, response, false, viewCtx);
        return null;
    }
    
    /**
     * Parses the client's drill JSON and stores its criteria (cr), level (lvl) and path (pth) in a
     * DrillInfo map on the request; all three keys must be present or JSONObject.get throws.
     * drlbyx defaults to false, nxtdrillChartColour is copied only when sent, and ZADRILL_APPLIED
     * marks a drill as active. A null string leaves the request untouched.
     */
    public static void setDrillCritInfo(ZDBRequest req,String drillItems) throws JSONException{
        if(drillItems == null)
            return;
        JSONObject drillInfo = new JSONObject(drillItems);
        HashMap hm  = new HashMap();
        hm.put("CRITERIA", drillInfo.get("cr"));
        hm.put("LEVEL", drillInfo.get("lvl"));
        hm.put("PATH", drillInfo.get("pth"));
        hm.put("DRILLBYX",drillInfo.has("drlbyx")? drillInfo.get("drlbyx"):false);
        req.setAttribute("DrillInfo",hm);
        if(drillInfo.has("nxtdrillChartColour")){
            req.setAttribute("nxtdrillChartColour",drillInfo.get("nxtdrillChartColour"));
        }
        req.setAttribute("ZADRILL_APPLIED",Boolean.TRUE);
    }
    
    /**
     * Runs the chart provider with no response, no view context and no pregeneration, and returns
     * the JSON for the given view instead of writing it out.
     */
    public static JSONObject getChartDataAsJSON(ZDBRequest req, Long viewId) throws Exception
    {
    	ResponseProvider respProvider = new ChartResponseProvider(req, null, false, null);
    	respProvider.setObjID(viewId);
    	return respProvider.getResponseJSON();	
    }
    
    /**
     * isPregen and viewCtx are passed through to the provider, which does all the work in
     * process().
     */
    public static void processJSChart(ZDBRequest req, HttpServletResponse response, boolean isPregen, ViewContext viewCtx) throws Exception
    {
        ResponseProvider resProvider = new ChartResponseProvider(req, response, isPregen, viewCtx);
        resProvider.process();
    }
    
    /**
     * Prepares a ChartContext's layout. The legend position is resolved first, and the subgraph
     * type is applied to the view before SUBGRAPHTYPE is read from the row. Legend info is set
     * before setDimensions, and calcLegendDimension runs only after setDimensions has received the
     * width, height and legend position.
     */
    public static void getNsetChartDimensions(ZDBRequest req, ChartContext ctx,Object[] dyndrillDet,DataObject data,DrillDownModel dm,int height,int width, Long startMilli, boolean editMode) throws Exception
    {
        Row zaRow = data.getRow("ZAAnalysisView");
        String legendPos = getLegendPos(zaRow,req);
        ZAChartConfigUtil.setSubGraphTypeToView(ctx, req);
        String subGraphType = (String)zaRow.get("SUBGRAPHTYPE");
        ctx.setSubGraphType(subGraphType);
        ZALegendUtil.MultiLegendMetaInfo lm = ZALegendUtil.getLegendInfo(ctx, legendPos, zaRow, editMode);
        ctx.setDrillModel(dm);
        ctx.setLegendInfo(lm);
        ctx.getChartDimension().setDimensions(width, height,legendPos);
        ctx.getChartDimension().calcLegendDimension();
    }
    
    /**
     * Seeds the shared drill array, which needs at least seven slots: 0 holds the persisted data
     * key, 1 and 2 empty label and colour drill-path arrays, 3 and 4 empty default-column objects,
     * and 5 and 6 the suggested label and colour drill paths built from the base context's
     * category and colour rows.
     */
    public static void dynamicDrillDaoKeyHandler(DrillDownModel dm,ZDBRequest req,boolean isPregen,DataObject data,Object[] dyndrillDet) throws Exception{ 
        String daoKey = null;
        List<List> lbldefDrillDet = null;
        List<List> clrdefDrillDet = null;
        Row baseclrRow= null;
        Row basexyCatRow = null;
        ChartContext basectx = dm.basectx;
        Map<Integer,Row> vtMap = DrillDownUtil.getViewTypeVsDrillColMap(basectx.getZAConfig());
        basexyCatRow = DrillDownUtil.getXYCatRow(basectx.getZAConfig(),vtMap);
        baseclrRow = vtMap.get(ZAConstants.COLORAXIS);
        // An absent ISCOMPCONFIG counts as false, which leaves slots 5 and 6 null for
        // suggestDrillCols to fill later.
        boolean completeConfigSent = req.getAttribute("ISCOMPCONFIG") != null ? ((Boolean)req.getAttribute("ISCOMPCONFIG")) : false;
        if(completeConfigSent){
            // Suggested drill paths are built only when the complete config has been sent
            lbldefDrillDet = DrillFieldsHandler.constructsuggestedDrillCols(basexyCatRow,basectx);
            clrdefDrillDet = DrillFieldsHandler.constructsuggestedDrillCols(baseclrRow,basectx);
        }
        Boolean clrdrilled = dm.colourdrillApplied;
        
        HashMap<String, Object> colDrillDet = new HashMap<String, Object>();
        colDrillDet.put("AxisPath", lbldefDrillDet);
        colDrillDet.put("ClrPath", clrdefDrillDet);
        colDrillDet.put("clrdrilled", clrdrilled);
        // The data and drill info are persisted only for live, non-QA requests, and the request
        // must then be a ZDBRequestHttpImpl because its servlet request is needed. An incoming
        // DAOKEY is passed along and the returned key replaces it; otherwise slot 0 stays null.
        if(!isPregen && !RedisQAUtil.isRedisQAEnabled(req)) {
            ZDBRequestHttpImpl request = (ZDBRequestHttpImpl)req;
            daoKey = req.getParam("DAOKEY",null);
            daoKey = ZDBCacheAPI.persistDao(data,colDrillDet,dm.getDrillKeySet(), daoKey, request.request);
        }
    
        dyndrillDet[0] = daoKey;
        dyndrillDet[1] = new JSONArray();
        dyndrillDet[2] = new JSONArray();
        dyndrillDet[3] = new JSONObject();
        dyndrillDet[4] = new JSONObject(); 
        dyndrillDet[5] = lbldefDrillDet;
        dyndrillDet[6] = clrdefDrillDet;
    } 
    
    /**
     * Reads the slots written by dynamicDrillDaoKeyHandler. The JSON objects in slots 3 and 4 are
     * filled in place, so the caller sees the chosen default columns, and the arrays from slots 1
     * and 2 are passed to getDrillPathJson.
     */
    public static void suggestDrillCols(ZDBRequest req,DataObject data,DrillDownModel dm, ChartContext ctx,Object[] dyndrillDet) throws Exception{
        int lblindex = -1;
        // The colour suggestion always takes the first entry of the colour drill path.
        int clrindex = 0;
        JSONArray lblDrillarr = (JSONArray)dyndrillDet[1];
        JSONArray clrDrillarr = (JSONArray)dyndrillDet[2];
        JSONObject lbldefdrillCol = (JSONObject)dyndrillDet[3];
        JSONObject clrdefdrillCol = (JSONObject)dyndrillDet[4];
        List<List> lbldefDrillDet = ((List<List>)dyndrillDet[5]);
        List<List> clrdefDrillDet = ((List<List>)dyndrillDet[6]);
        ChartContext basectx = dm.basectx;
        Map<Integer,Row> vtMap = DrillDownUtil.getViewTypeVsDrillColMap(basectx.getZAConfig());
        Row basexyCatRow = DrillDownUtil.getXYCatRow(basectx.getZAConfig(),vtMap);
        Row baseclrRow = vtMap.get(ZAConstants.COLORAXIS);
        
        // Slots 5 and 6 are null when the complete config was not sent, so the suggestions are
        // built here from the base context instead.
        lbldefDrillDet = lbldefDrillDet == null?DrillFieldsHandler.constructsuggestedDrillCols(basexyCatRow,dm.basectx):lbldefDrillDet;
        clrdefDrillDet = clrdefDrillDet == null?DrillFieldsHandler.constructsuggestedDrillCols(baseclrRow,dm.basectx):clrdefDrillDet;
        
        List<String> lbldrillcheckList = DrillFieldsHandler.convertdrillpathList(lbldefDrillDet);
        List<String> clrdrillcheckList = DrillFieldsHandler.convertdrillpathList(clrdefDrillDet);
        List<List> defDrillDet = new ArrayList<List>();
        // Drillability is checked for both label clicks and chart clicks before the dynamic drill
        // properties are set.
        dm.checkDynDrillable(ctx, "LBLCLICK", lbldrillcheckList, clrdrillcheckList);
        dm.checkDynDrillable(ctx, "CHARTCLICK", lbldrillcheckList, clrdrillcheckList);
        dm.setdynamicdrillprop();
        // From here on the current data's rows are used, not the base context's, so the keys below
        // describe the columns the chart shows now.
        vtMap = DrillDownUtil.getViewTypeVsDrillColMap(data);
        Row xyCatRow = DrillDownUtil.getXYCatRow(data,vtMap);
        Row clrRow = vtMap.get(ZAConstants.COLORAXIS);
        // Colour criteria can be ignored only when the chart has both a category row and a colour
        // row.
        dm.setClrCritIgnoreable((xyCatRow != null && clrRow !=null));
        // construct the key for comparison
        String xyRowColId = (xyCatRow!=null)?((Long)xyCatRow.get("COLUMN_ID")).toString() +xyCatRow.get("OPERATION"):"";
        // Both keys join COLUMN_ID and OPERATION; for example, column 42 with ABSDATECATEGORICAL
        // gives "42ABSDATECATEGORICAL". A missing row gives an empty key.
        String clrRowColId = (clrRow!=null)?((Long)clrRow.get("COLUMN_ID")).toString() +clrRow.get("OPERATION"):"";
        Boolean clrdrilled = dm.colourdrillApplied;
        Set<String> drillkeySet = dm.getDrillKeySet();
        
        if(xyCatRow != null){
            String drillRowColId = xyRowColId;
            // Without a colour drill, the label path is used, and the position of the current
            // category key in it selects the next suggestion. An empty label list leaves no path
            // and an index of -1.
            if(!clrdrilled)
            {
                if(!lbldrillcheckList.isEmpty() )
                {
                    defDrillDet = lbldefDrillDet;
                    lblindex = lbldrillcheckList.indexOf(xyRowColId);  		
                }
            }
            else
            {
                // After a colour drill, the category column may come from either path. The colour
                // path is preferred when it holds the current key, then the label path, else no
                // path at all. The index is looked up in the same order, so -1 means the key is in
                // neither.
                defDrillDet = clrdrillcheckList.contains(xyRowColId)?clrdefDrillDet:lbldrillcheckList.contains(xyRowColId)?lbldefDrillDet:defDrillDet ;
                lblindex = clrdrillcheckList.contains(xyRowColId)? clrdrillcheckList.indexOf(xyRowColId):lbldrillcheckList.indexOf(xyRowColId);
            }
            // The bounds check covers a key that was not found and a path shorter than the index.
            if((defDrillDet.size() > 0) && (lblindex != -1) && (lblindex <= defDrillDet.size()-1))
            {
                // Each suggested entry is a list with the column id at 2, add-on type at 5,
                // operation at 6, display name at 8 and parent object id at 10.
                List drillval = defDrillDet.get(lblindex);
                Long drillColId = (Long)drillval.get(2);
                String operation = (String)drillval.get(6);
                Boolean isDateOp = operation.equals("ABSDATECATEGORICAL");
                // The cycle key keeps the operation only for ABSDATECATEGORICAL: column 42 gives
                // "42ABSDATECATEGORICAL" with that operation and plain "42" with any other. The
                // suggestion is also dropped when it equals the column and operation already
                // shown.
                String cyclickCheck = drillColId.toString()+(isDateOp?operation:"");
                if(!drillkeySet.contains(cyclickCheck) && !drillRowColId.equals(drillColId.toString()+operation)) // no default column when it is already in the drill key set
                {
                    lbldefdrillCol.put("COLUMN_ID",drillval.get(2).toString());
                    lbldefdrillCol.put("OPERATION",drillval.get(6));
                    lbldefdrillCol.put("PARENT_OBJ_ID",drillval.get(10).toString());
                    lbldefdrillCol.put("ADDONTYPE",drillval.get(5));
                    lbldefdrillCol.put("DISP_NAME",drillval.get(8));
                    // TABLE_NAME is the display name of the view that owns the suggested column.
                    ViewConfig tvc = ZDBCacheAPI.getConfig((Long)drillval.get(10),req);
                    lbldefdrillCol.put("TABLE_NAME",tvc.getDisplayName());
                }
            }
            // The drill path array is built even when no default column was chosen, using the same
            // index and the current key.
            DrillDownUtil.getDrillPathJson(defDrillDet,lblDrillarr,drillkeySet,lblindex,req,drillRowColId);
        }
        else
        {
            lblDrillarr = null;
        }
        
        // The colour side mirrors the label side, but it always uses index 0 and compares against
        // the current colour key.
        if(clrRow != null){
            if(clrdefDrillDet.isEmpty()){
                clrDrillarr =lblDrillarr; // no colour drill path, reuse the label drill array
            }
            else{
                if((clrdefDrillDet.size() > 0) && (clrindex != -1) && (clrindex <= clrdefDrillDet.size()))
                {
                    List drillval = clrdefDrillDet.get(clrindex);
                    Long drillColId = (Long)drillval.get(2);
                    String operation = (String)drillval.get(6);
                    Boolean isDateOp = operation.equals("ABSDATECATEGORICAL");
                    String cyclickCheck = drillColId.toString()+(isDateOp?operation:"");
                    if(!drillkeySet.contains(cyclickCheck) && !clrRowColId.equals(drillColId.toString()+operation))
                    {
                        clrdefdrillCol.put("COLUMN_ID",drillval.get(2).toString());
                        clrdefdrillCol.put("OPERATION",drillval.get(6));
                        clrdefdrillCol.put("PARENT_OBJ_ID",drillval.get(10).toString());
                        clrdefdrillCol.put("ADDONTYPE",drillval.get(5));
                        clrdefdrillCol.put("DISP_NAME",drillval.get(8));
                        ViewConfig tvc = ZDBCacheAPI.getConfig((Long)drillval.get(10),req);
                        clrdefdrillCol.put("TABLE_NAME",tvc.getDisplayName());
                    }
                }
                DrillDownUtil.getDrillPathJson(clrdefDrillDet,clrDrillarr,drillkeySet,clrindex,req,clrRowColId);
            }
        }
        else
        {
            clrDrillarr = null;
        }
    }
    
    
    /**
     * Gathers the chart's notices into ZA_CONSOLIDATED_MESSAGE, but only when the requester owns
     * the database found at index 6 of the parent view's details; other users get no consolidated
     * message.
     */
    public static void consolidateAllMessages(Long parId,ChartContext ctx,ZDBRequest req) throws Exception
    {
        ViewConfig parConfig = ZDBCacheAPI.getConfig(parId, req);
        Long dbId = (Long)parConfig.viewDet[6];
        if(!ZDBSecurityAPI.isDBOwner(dbId, req))
        {
            return;
        }
        else
        {
            // Messages are appended in a fixed order with no separator: data limit exceeded,
            // removed null columns, default sort, geo hierarchy, chart type change, text axis
            // change. Nothing is stored when all of them are absent.
            StringBuilder sb = new StringBuilder();
            if(ctx.getFromContext(ZAConstants.DATAEXCEED_MESSAGE)!=null)
            {
                sb.append((String)ctx.getFromContext(ZAConstants.DATAEXCEED_MESSAGE));
            }
            String remInfo = getRemInfo(ctx,req);
            if(!remInfo.equals(""))
            {
                sb.append(remInfo);
            }
            if(ctx.getFromContext(ZAS_DEFAULT_SORT_MESSAGE)!=null)
            {
                sb.append((String)ctx.getFromContext(ZAS_DEFAULT_SORT_MESSAGE));
            }
            if(ctx.getFromContext(ZRGeocodingConstants.ZACS_GEOHIERARCHY_MSG)!=null)
            {
                sb.append((String)ctx.getFromContext(ZRGeocodingConstants.ZACS_GEOHIERARCHY_MSG));
            }
            
            if(ctx.getFromContext(CHART_TYPE_CHANGE)!=null)
            {
                sb.append((String)ctx.getFromContext(CHART_TYPE_CHANGE));
            }
            
            if(ctx.getFromContext(TEXTAXIS_CHANGE)!=null)
            {
                sb.append((String)ctx.getFromContext(TEXTAXIS_CHANGE));
            }
            
            if(sb.length()>0)
            {
                ctx.addInContext(ZAConstants.ZA_CONSOLIDATED_MESSAGE, sb.toString());
            }
        }
    }
    
    /**
     * Builds a notice for the columns listed in NULL_REMCOLS, whose entries are column indexes
     * into SRC_COLNAMES. The X index is checked first, then each Y index in order: with the set
     * {0, 2}, X index 0 and Y indexes [1, 2], the X-axis message for column 0 is followed by one
     * for column 2. Returns an empty string when the set is absent or nothing matches.
     */
    public static String getRemInfo(ChartContext ctx,ZDBRequest req) throws Exception   
    {
        Set remSet = (Set)ctx.getFromContext(ZAConstants.NULL_REMCOLS);
        String msg = "";
        if(remSet!=null)
        {
            int xIDX   = ctx.getXIdx();
            Object colName = null;
            List colNames = (List)ctx.getFromContext(ZAConstants.SRC_COLNAMES);
            if(remSet.contains(new Integer(xIDX)))
            {
                colName = colNames.get(xIDX);
                msg+=I18NAPI.get(req).f("zrpt.chart.datenull.xaxis",EscapeUtil.escSplCharsAsHTML(colName));
            }
            int[] yIdxs = ctx.getYIndexes();
            int length = yIdxs.length;
            for(int i=0;i<length;i++)
            {
                if(remSet.contains(new Integer(yIdxs[i])))
                {
                    colName = colNames.get(yIdxs[i]);
                    // Y columns choose their message key by add-on type: ABSDATECATEGORICAL uses
                    // the Y-axis text, and any other type uses the date-based column text.
                    if(ctx.getAddOnTypeCode(yIdxs[i]) == ZAConstants.ABSDATECATEGORICAL)
                    {
                        msg+=I18NAPI.get(req).f("zrpt.chart.datenull.yaxis",EscapeUtil.escSplCharsAsHTML(colName));
                    
                    }
                    else{
                        msg+=I18NAPI.get(req).f("zrpt.chart.datenull.datebasedclm",EscapeUtil.escSplCharsAsHTML(colName));
                    }
                }
            }    
        }
        return msg;
    }
}
