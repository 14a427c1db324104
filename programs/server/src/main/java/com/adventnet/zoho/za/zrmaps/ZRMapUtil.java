/*
 * Helper routines for map charts. They gate features through global settings, either per user, per
 * database, or for users whose email contains a fixed domain string. They also work out a
 * request's database id and user id, read column metadata to find geo columns and their roles, and
 * build legend JSON and heat-map colour stops. getZuidFromReq relies on getDBIDFromReq, and the
 * feature checks rely on both. The database, user and email checks log any exception and return
 * false, so a failed lookup reads as disabled.
 */
package com.adventnet.zoho.za.zrmaps;

import com.adventnet.iam.User;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGeoErrorCodes;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAFieldInstance;
import com.adventnet.zoho.za.ZALegendUtil;
import com.adventnet.zoho.za.ZAUtil;
import com.adventnet.zoho.za.ZDBAnalysisUtil;
import com.adventnet.zoho.za.propset.PropertyContext;
import com.adventnet.zoho.za.propset.ZAFontProp;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRJSGeoConstants;
import com.zoho.reports.analytics.visualization.chart.json.JSOND3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class ZRMapUtil implements ZRJSGeoConstants{
    
    public static boolean isPropEnabledForZcorpUsers(String prop,ZDBRequest req) throws Exception
    {
        return isPropEnabledForZcorpUsers(prop, req, null);
    }
    /**
     * The user check runs first, so the setting is read only for matching users. The setting
     * defaults to "false", and only the exact text "true" enables it.
     */
    public static boolean isPropEnabledForZcorpUsers(String prop,ZDBRequest req,Long paramZuid) throws Exception
    {
        return isZcorpUser(req,paramZuid) && ZDBGlobalSettings.get(prop,"false").equals("true");
    }
    
    public static boolean isZcorpUser(ZDBRequest req,Long paramZuid) throws  Exception
    {
        try{
        // A null zuid throws here, and the catch below turns that into false.
        Long zuid = paramZuid!=null?paramZuid:getZuidFromReq(req); 
        String emailID = ZDBZIDUtil.getEmailIdFromZUID(zuid.longValue());
        return emailID.contains("@corp.example");
        }catch (Exception e) {
            RequestLogUtil.logException(req, e, false);
            return false;
        }
    }
    public static boolean isPropEnabledForDb(String prop,ZDBRequest req)
    {
        try{
            Long dbId = getDBIDFromReq(req);
            return ZDBGlobalSettings.isNewImplmn(dbId,prop);
        }catch (Exception e) {
            RequestLogUtil.logException(req, e, false);
            return false;
        }
    }
    
    public static boolean isPropEnabledForUser(String prop,ZDBRequest req)
    {
        try{
            Long zuid = getZuidFromReq(req);
            return ZDBGlobalSettings.isNewImplmn(zuid,prop);
        }catch (Exception e) {
            RequestLogUtil.logException(req, e, false);
            return false;
        }
    }
    
    /**
     * When a database id can be found, the zuid is looked up from that database. Otherwise the
     * request's own zuid is used.
     */
    public static Long getZuidFromReq(ZDBRequest req) throws Exception
    {
        Long zuid = null;
        Long dbId = getDBIDFromReq(req);
        
        if(dbId == null)
        {
            zuid = req.getZUID();
        }
        else
        {
            zuid = ZDBZIDUtil.getZUIDFromDBId(dbId,req);
        }
        
        return zuid;
    }
    /**
     * Lookup order: the DBID parameter, then the DBID attribute, then the view's database. Null is
     * returned only when none of these gives an id.
     */
    public static Long getDBIDFromReq(ZDBRequest req) throws Exception
    {

        Long dbId = req.getOptionalLongParam("DBID");
        dbId = (dbId == null) ? (Long)req.getAttribute("DBID"): dbId;
        if(dbId == null)
        {
            // fall back to the database of the requested view
            Long objId = req.getOptionalLongParam("OBJID");
            // Each fallback is taken only while ViewConfig.isNew reports the current id, moving
            // from the OBJID parameter to the OBJID attribute and then to PARENTVIEWID.
            objId = ViewConfig.isNew(objId)? (Long)req.getAttribute("OBJID"): objId;
            objId = ViewConfig.isNew(objId)? req.getOptionalLongParam("PARENTVIEWID") : objId;
            if(objId != null)
            {
                ViewConfig vc = ZDBCacheAPI.getConfig(objId,req);
                // Index 6 of the view details holds the database id.
                dbId = (Long)vc.viewDet[6];
            }
        }
        
        return dbId;
    }
    public static boolean isColGeo(Object[] colDet)
    {
        return "GEO".equals(getColOrigDtype(colDet)) || "GEO_NUM".equals(getColOrigDtype(colDet));
    }
    
    /**
     * The two steps are chained, so a reference column whose index 24 says RELCOL is resolved
     * further through index 51.
     */
    public static String getColOrigDtype(Object[] colDet)
    {
        String colType = (String)colDet[6];
        colType = "REFCOL".equals(colType)?(String)colDet[24]:colType;
        colType = "RELCOL".equals(colType)?(String)colDet[51]:colType;        
        return colType;
    }
    
    /**
     * Only the lookup list is lowercased, so the key must already be lowercase to match. Tokens
     * are split on commas and are not trimmed.
     */
    public static boolean isInvalidGeo(String key) throws JSONException {
        String invalidGeo = ZDBGlobalSettings.get("mapchart.invalid.data", "east,west,north,south");
        List lst = Arrays.asList(StringUtils.split(invalidGeo.toLowerCase(), ","));
		return lst.contains(key); 
    }
    
    public static Object[] getBaseGeoColDet(ChartContext ctx) throws Exception
    {
        return getBaseGeoColDet(ctx,Boolean.TRUE);
    }
    
    /**
     * Returns {field id, table object id, geo role} for the chart's geo column, or throws
     * NO_GEOCOL_AVAILABLE when none exists.
     */
    public static Object[] getBaseGeoColDet(ChartContext ctx,Boolean includeGoeAgg) throws Exception
    {
        Row baseGeoRow = ZDBAnalysisUtil.getGeoCol(ctx.getZAConfig(),includeGoeAgg);
        if(baseGeoRow == null)
        {
            throw new ZDBException(ZDBGeoErrorCodes.NO_GEOCOL_AVAILABLE);
        }
        ZAFieldInstance fi=ctx.getZAFieldInstance(baseGeoRow);
        return new Object[]{fi.getId(),fi.getTableObjId(),fi.getGeoRole(baseGeoRow)};
    }
    
    public static Boolean isUnknownDataEditable(Long tblObjId, ZDBRequest req) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId,req);
        // Unknown locations are editable only when the current user is an admin member of the
        // table's database.
        Boolean canEditUnknown = ZDBSecurityAPI.isAdminMember(vc.getDBID(),ZDBSecurityAPI.getCurrentUserZUID(tblObjId,req),req);
        return canEditUnknown;
    }
    
    
    public static Integer getGeoRole(ViewConfig vc, Long colId) throws Exception
    {
        Object[] colDet = vc.getViewColDetByColId(colId);
        
        if (!isColGeo(colDet))
        {
            return null;
        }
        
        Object geoRole;
        
        // This checks the raw type at index 6, not the resolved type from getColOrigDtype.
        // Reference columns read their role from index 39 of the column meta model.
        if("REFCOL".equals(colDet[6]))
        {
            
            geoRole = vc.getColMetaModelByColId(colId)[39];
        }
        else
        {
            geoRole = colDet[59];
        }
        
        // The role is parsed from toString, so either an Integer or a numeric String is accepted.
        return geoRole == null ? null : Integer.parseInt(geoRole.toString());
    }
    public static boolean isCustomGeoEnabledForNonGeoCol(ZDBRequest req){
        return (isPropEnabledForUser("mapchart.customize.fornongeocol", req));
    }
    
    public static void getLegendJSONData(Row vRow, JSOND3 d3, String legTitleVal,boolean isLegFilter,boolean isImgMashup, ChartContext ctx) throws Exception {
        d3.selectFromRoot("legend");
        // Set before delegating, so the shared legend builder sees the flag. The position is then
        // reset to 0,0 after it returns.
        d3.attr("hidelegendcontrol",isImgMashup);
        ZALegendUtil.getLegendJSONData(vRow, d3, legTitleVal,isLegFilter, isImgMashup, ctx);
        
        d3.selectFromRoot("legend");
        d3.attr("x", 0);
        d3.attr("y", 0);
        
        int gt = ctx.getGraphType();
        
        // Graph type 26 swaps the legend filter for Low/High labels on the colour axis.
        if(gt == 26) {
            PropertyContext propCtx = ctx.getPropContext();
            List<String> minmaxLabels = new ArrayList<>();
            minmaxLabels.add("Low");  
            minmaxLabels.add("High"); 
            d3.selectFromRoot("legend","filter").attr("enabled", false);
            d3.selectFromRoot("legend","colorAxis","minmaxlabels").attr("align", "right").attr("show", true).attr("excludeIntervals",true).attr("padding",5).attr("text", minmaxLabels);            
            
            ZAFontProp legFontProp = propCtx.getFontProp("legend.value.font", "static");  
            if (legFontProp!=null){
                // The min/max labels node is selected again so the legend value font is applied to
                // it.
                d3.selectFromRoot("legend","colorAxis","minmaxlabels");
                propCtx.getLegendFontProps(d3, legFontProp);  
            }
        }
    }

    /**
     * For example, NUMBER with DIMENSIONAL gives DISCRETE, and NUMBER with anything else gives
     * CONTINUOUS. Any other meta type gives null.
     */
    public static String getDefOpByMetaType(String aot, String dt)
    {
    	if("CATEGORICAL".equals(aot)) {
    		return "GROUPBY";
    	} else if("NUMBER".equals(aot)) {
    		return "DIMENSIONAL".equals(dt) ? "DISCRETE" : "CONTINUOUS";
    	}
    
    	return null;
    }
    
    public static String getVariantByLocale(ZDBRequest req){
        String variant = "DEF";
        try{
            User currentUser = ZDBZIDUtil.getUserAccount();
            String country = currentUser==null?null:currentUser.getCountry(); 
            if(country == null || country.trim().equals("")){
                variant = "DEF";
            }
            
            
            // Country name, three-letter code and two-letter code are each matched
            // case-insensitively. A null user or any other country stays DEF.
            if("india".equalsIgnoreCase(country) || "ind".equalsIgnoreCase(country) || "in".equalsIgnoreCase(country))
            {
                variant = "INDIA";
            }
            
            else if ("china".equalsIgnoreCase(country) || "chn".equalsIgnoreCase(country) || "cn".equalsIgnoreCase(country))
            {
                variant = "CHINA";
            }            
        }catch (Exception e) {
            RequestLogUtil.logException(req, e, false);
            // Any failure while reading the user resolves to DEF.
            variant = "DEF";
        }
        return variant;
    }

    public static Map<String,Object[]> getCustomGeoLocsOfTblByRole(Long tblObjId, Integer geoRole, ZDBRequest req) throws Exception
    {
        ViewConfig tvc = ZDBCacheAPI.getConfig(tblObjId, req);
        Map<Integer,Map<String,Object[]>> customGeoDet = tvc.getCustomGeoLocationDet();
		// When the role has no entry, a new empty map is returned instead of null.
		return customGeoDet.containsKey(geoRole)?customGeoDet.get(geoRole):new HashMap<String,Object[]>();
    } 
    /**
     * graphType must not be null, because equals is called on it.
     */
    public static boolean isMapChart(String graphType){
    	
    	return graphType.equals("MAPSCATTER") || graphType.equals("MAPBUBBLE") || graphType.equals("MAPPIE") || graphType.equals("MAPPIEBUBBLE") || graphType.equals("MAPAREA");
    }
    /**
     * Percentages of the maximum used as fallback heat-map stops.
     */
    private static int [] roundSize_geoHeatMap = {0,25,50,75,100};

	/**
	 * Asks ZAUtil for five colour-band stops. When max equals min, or the result does not have
	 * exactly five stops, fixed percentages of max are used instead. For maxVal 200 the fallback
	 * stops are 0, 50, 100, 150 and 200.
	 */
	public static List getStopsForGeoHeatMap(ChartContext ctx, double maxVal, double minVal, int splitCount) throws Exception {
	List stopVal = new ArrayList();
	List stops = new ArrayList();
	if(maxVal != minVal) {
		stopVal = ZAUtil.getStopsForColorBand(ctx, maxVal, minVal, 5);
		stopVal.stream().forEach(ds -> stops.add(ds));
	} 
	// fall back to fixed percentages of the maximum value
	if (stopVal.size()!=5 || maxVal == minVal) {
		 stops.clear();
		 for (int i=0;i<roundSize_geoHeatMap.length;i++) {
			 double rangeVal = roundSize_geoHeatMap[i] * maxVal / 100;
			 stops.add(rangeVal);
		 }
		 // The sort matters when maxVal is negative, because the percentages then come out in
		 // descending order.
		 Collections.sort(stops);		 
	 }		
		
	return stops;
	}
}
