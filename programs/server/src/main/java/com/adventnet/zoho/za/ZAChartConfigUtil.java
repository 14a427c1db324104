/*
 * Validates and normalises the chart type and subtype stored in a view's configuration DataObject.
 * checkAndUpdateChartType is the entry point. For view type 2 it resolves a BEST graph type
 * through ZDBAnalysisUtil.getBestChart and then calls setSubGraphTypeToView. That method checks
 * the subtype against ZCJS_ALLOWEDSUBTYPES and falls back to a default, or to a combo name built
 * by constructComboSubGraphType. For view types 3 and 4 it only rejects a configuration that has
 * no ZAViewColInst rows.
 */
package com.adventnet.zoho.za;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

public class ZAChartConfigUtil implements ZAQueryConstants, ZDBMetaDataConstants, ZDBSecurityConstants, SQLQueryColConstants, ZAChartTypes{
	
	/**
	 * Keys are graph type names and each value holds the subtypes accepted for that type. The
	 * anonymous HashMap subclass fills itself in its instance initializer, using the first array
	 * element as the key and the rest as the set. The result is wrapped read-only, so entries can
	 * only be added here.
	 */
	private static final Map<String, HashSet> ZCJS_ALLOWEDSUBTYPES = Collections.unmodifiableMap(new HashMap<String, HashSet>(){
	{
		addAllowedTypes(new String[]{"PIE","DEF","RING","FUNNEL","PYRAMID","SEMIPIE","SEMIRING"});
		addAllowedTypes(new String[]{"BAR","DEF","BUTTERFLY"});
		addAllowedTypes(new String[]{"SBR","DEF"});
		addAllowedTypes(new String[]{"SCATTER","DEF"});
		addAllowedTypes(new String[]{"BUBBLE","DEF","PACKEDBUBBLE","BUBBLEPIE"});
		addAllowedTypes(new String[]{"LINE","DEF","WPOINT","STEP","SPLINE","SPLINEWPOINT"});
		addAllowedTypes(new String[]{"AREA","DEF","POINT","SPAREA","SPAREAWPOINT"});
		addAllowedTypes(new String[]{"SAREA","DEF","POINT","STSPAREA","STSPAREAWPOINT"});
		addAllowedTypes(new String[]{"WEB","DEF","WFILL"});
		addAllowedTypes(new String[]{"COMBO","BAR_LINE","SBR_LINE","BAR_SPLINE","SBR_SPLINE","BAR_STEP","SBR_STEP","BAR_BUBBLE","SBR_BUBBLE","BAR_BUBBLEPIE","SBR_BUBBLEPIE","BAR_SCATTER","SBR_SCATTER","BAR_AREA","SBR_AREA","BAR_SAREA","SBR_SAREA","AREA_BUBBLE","SAREA_BUBBLE","AREA_BUBBLEPIE","SAREA_BUBBLEPIE","LINE_BUBBLE","LINE_BUBBLEPIE","SPLINE_BUBBLE","SPLINE_BUBBLEPIE","STEP_BUBBLE","STEP_BUBBLEPIE"});
		addAllowedTypes(new String[]{"TABLE_CHART ","DEF"});
		addAllowedTypes(new String[]{"MAPSCATTER","DEF"});
		addAllowedTypes(new String[]{"MAPBUBBLE","DEF"});
		addAllowedTypes(new String[]{"MAPAREA","DEF"});
		
	}
	
	private void addAllowedTypes(String[] gt){
		HashSet<String> dt = new HashSet<>();
		for(int i=1;i < gt.length;i++){
			dt.add(gt[i]);
		}
		put(gt[0], dt );
	}
});
	
	
	/**
	 * Returns the same DataObject it was given, modified in place. Column 5 of the ZDBDBObject row
	 * holds the view type, and any type other than 2, 3 or 4 passes through unchanged.
	 */
	public static DataObject checkAndUpdateChartType(DataObject config,HttpServletRequest request) throws Exception{
		Row dbObjRow = config.getFirstRow("ZDBDBObject");
		int viewType = (Integer)dbObjRow.get(5);
		if(viewType == 2){
			Row viewRow = config.getFirstRow("ZAAnalysisView");
			// The best-chart context is computed even when the stored type is not BEST, because
			// setSubGraphTypeToView needs it below.
			ChartContext ctx = ZDBAnalysisUtil.getBestChart(config, new ZDBRequestHttpImpl(request), 2);
			String graphType  = (String)viewRow.get( 3 );
			String subGraphType  = (String)viewRow.get( 6 );
			if(graphType.equals("BEST")){
				graphType = ctx.getGraphName();
			}
			viewRow.set(3,  graphType);
			
			// A COMBO view whose subtype contains COMBO is reset to the plain COMBO subtype and
			// skips validation; every other case goes through setSubGraphTypeToView.
			if(graphType.equals("COMBO") && subGraphType.contains("COMBO")){
				viewRow.set(6, "COMBO");
			}
			else{
				setSubGraphTypeToView(ctx, new ZDBRequestHttpImpl(request));
			}
			
			config.updateRow(viewRow);
		}
		else{
			// View types 4 and 3 need at least one ZAViewColInst row; with none, ZA_DROP_SUM_CODE
			// or ZA_DROP_PIVOT_CODE is thrown respectively.
			Iterator<Row> zaVCIRow = config.getRows("ZAViewColInst");
			if(!zaVCIRow.hasNext()){
				if(viewType == 4){
					throw new ZDBException(ZAErrorCodes.ZA_DROP_SUM_CODE, null, null);
				}
				else if(viewType == 3){
					throw new ZDBException(ZAErrorCodes.ZA_DROP_PIVOT_CODE, null, null);
				}
			}
		}
		return config;
	}
	
	/**
	 * Keeps the stored subtype when ZCJS_ALLOWEDSUBTYPES lists it for the graph type, and
	 * otherwise replaces it. Non-COMBO types, including types absent from the map, fall back to
	 * DEF. For COMBO, a 3D suffix is cut first, so BAR3D becomes BAR. CUSTOM, BAR and SBR are then
	 * rebuilt by constructComboSubGraphType, a subtype still containing CUSTOM such as
	 * CUSTOM_BAR_LINE is kept, and anything else becomes BAR_LINE.
	 */
	public static void setSubGraphTypeToView(ChartContext ctx,ZDBRequest request) throws Exception{

		Row viewRow = ctx.getZAConfig().getRow("ZAAnalysisView");
		String graphType = (String)viewRow.get("GRAPHTYPE");
		String subGraphType  = (String)viewRow.get( 6 );
		HashSet stSet = ZCJS_ALLOWEDSUBTYPES.get(graphType);
		if(stSet == null || !stSet.contains(subGraphType)){
			if(graphType.equals("COMBO") && subGraphType.indexOf("3D") != -1){
				subGraphType = subGraphType.substring(0, subGraphType.indexOf("3D"));
			}
			if(graphType.equals("COMBO") && (subGraphType.equals("CUSTOM") || subGraphType.equals("BAR") || subGraphType.equals("SBR"))){
				boolean isCustom = subGraphType.equals("CUSTOM") ? true : false;
				subGraphType = constructComboSubGraphType(ctx, isCustom);
			}
			else if(graphType.equals("COMBO") && !subGraphType.contains("CUSTOM")){
				subGraphType = "BAR_LINE";
			}
			else if(!graphType.equals("COMBO")){
				subGraphType = "DEF";
			}
		}
		// The result is written into the ChartContext's configuration row, not returned.
		viewRow.set(6,subGraphType);
	}
	
	/**
	 * Builds a combo subtype by joining one part per series kind with underscores. A plain
	 * two-part name such as SBR_LINE is produced only when isCustom is false and exactly two kinds
	 * are present. Otherwise the name starts with CUSTOM; for example, three kinds give
	 * CUSTOM_BAR_LINE_AREA.
	 */
	public static String constructComboSubGraphType(ChartContext ctx, boolean isCustom)throws Exception{
		String subGraphType = "";
		if(ctx.isMultipleY()){
			Iterator<Row> ite = ctx.getZAConfig().getRows("ZAComboMultiY");
			// The TreeMap keeps the kind keys (COMBO_BAR to COMBO_SCATTER, 0 to 4) ascending, so
			// bar always precedes line, area, bubble and scatter; a repeated kind keeps the
			// variant of the last row read.
			Map<Integer, Integer> map = new TreeMap<Integer, Integer>();
			while(ite.hasNext()){
				Row row = ite.next();
				map.put((Integer)row.get(2), (Integer)row.get(3));
			}
			subGraphType = (!isCustom && map.size() == 2)? "" : "CUSTOM";
			for (Integer integer : map.keySet()) {
				int temp = integer;
				if(!subGraphType.equals("")){
					subGraphType += "_";
				}
				// Example: rows (0,1) and (1,0) give SBR then LINE, so SBR_LINE; variant 2 on kind
				// 1 would give STEP instead of LINE.
				if(temp == 0){
					subGraphType += (map.get(temp)==1) ? "SBR" : "BAR";
				}
				else if(temp == 1){
					subGraphType += (map.get(temp)==2) ? "STEP" : (map.get(temp)==1) ? "SPLINE" : "LINE";
				}
				else if(temp == 2){
					subGraphType += (map.get(temp)==1) ? "SAREA" : "AREA";
				}
				else if(temp == 3){
					subGraphType += (map.get(temp)==1) ? "BUBBLEPIE" : "BUBBLE";
				}
				else if(temp == 4){
					subGraphType += "SCATTER";
				}
			}
		}
		else{
			// Without multiple Y axes, kinds come from the column-4 names of ZAMultiValueProp
			// rows, mapped to numbers by ZAComboDetails.COMBOVALMAP. A name missing from that map
			// yields null, and the unboxing then throws NullPointerException. Only the first name
			// seen for each number is kept.
			String oldSubType = (String)ctx.getZAConfig().getFirstRow("ZAAnalysisView").get(6);
			Iterator<Row> ite = ctx.getZAConfig().getRows("ZAMultiValueProp");
			ArrayList<Integer> list = new ArrayList<Integer>();
			Map<Integer, String> map = new HashMap<Integer, String>();
			while(ite.hasNext()){
				Row row = ite.next();
				String temp = (String)row.get(4);
				int holder = ZAComboDetails.COMBOVALMAP.get(temp);
				if(!list.contains(holder)){
					list.add(holder);
					map.put(holder, temp);
				}
			}
			// No rows give BAR_LINE, and a single kind keeps an old BAR or SBR subtype. A single
			// kind with any other old subtype produces a name like CUSTOM_LINE.
			if(list.size() == 0){
				return "BAR_LINE";
			}
			else if(list.size() == 1  && (oldSubType.equals("BAR") || oldSubType.equals("SBR"))){
				return oldSubType;
			}
			subGraphType = (!isCustom && list.size() == 2)? "" : "CUSTOM";
			// Sorting by the mapped number makes the part order independent of row order.
			Collections.sort(list);
			for (Integer key : list) {
				if(!subGraphType.equals("")){
					subGraphType += "_";
				}
				subGraphType += map.get(key);
			}
		}
		return subGraphType;
	}

}
