/*
 * Reads a chart's stored display properties and writes them into a JSOND3 chart-config tree. Each
 * typed getter passes a property key, an instance key and a type tag to getProperty. getProperty
 * turns the instance key into a surrogate id through a per-context cache filled from the
 * ZAPropInstance table, then looks the value up in PropDOMap. When the context was built without a
 * config, no PropDOMap exists, so every lookup yields null and the getters fall back to their
 * defaults. The get*Prop methods that take a JSOND3 move its current selection with selectFromRoot
 * or select before setting attributes, so each attr call lands on whatever node was selected last.
 */
package com.adventnet.zoho.za.propset;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAChartTypes;
import com.adventnet.zoho.za.ZADataConstants;
import com.adventnet.zoho.za.ZAUIConstants;
import com.adventnet.zoho.za.ZRJSChartConst;
import com.zoho.reports.analytics.visualization.chart.json.JSOND3;
import com.zoho.reports.framework.mobiledevice.MobileDeviceConstants;
import com.zoho.reports.framework.mobiledevice.MobileDeviceUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class PropertyContext implements MobileDeviceConstants, ZAChartTypes, ZAUIConstants{
	/**
	 * Stays null when the one-argument constructor is used; getProperty and containsProperty test
	 * for that and return null or false instead of failing.
	 */
	PropDOMap propDOMap = null;
	private Long dbId;
	ChartContext ctx = null;
	
	/**
	 * Caches instance key to surrogate id for this context, so each key hits the ZAPropInstance
	 * table at most once after a successful lookup.
	 */
	private HashMap<String, Object> surKeyMap;
	
	/**
	 * Builds a context with no property data, so every typed getter returns null or its hard-coded
	 * default.
	 */
	public PropertyContext(ChartContext ctx) {
		this.ctx = ctx;
		this.propDOMap = null;
		this.dbId = null;
		this.surKeyMap = new HashMap<String, Object>();
	}

	/**
	 * Wraps zaConfig in a PropDOMap for value lookups; surrogate ids are still resolved against
	 * ctx.getZAConfig() in getSurrogateInstID.
	 */
	public PropertyContext(ChartContext ctx, DataObject zaConfig, Long dbId) throws DataAccessException {
		this.ctx = ctx;
		this.propDOMap = new PropDOMap(zaConfig);
		this.dbId = dbId;
		this.surKeyMap = new HashMap<String, Object>();
	}
	
	/**
	 * Only checks that a string value exists, so any stored string, whatever its text, gives true;
	 * defaultValue is used only when the property is absent.
	 */
	public boolean getBooleanProp(String propKey, String instKey, boolean defaultValue) throws Exception{
		String boolProp = getStringProp(propKey, instKey);
		return boolProp != null ? true : defaultValue;
	}
	
	public boolean getBooleanProp(String propKey, String instKey) throws Exception {	
		return getStringProp(propKey, instKey) != null;
	}
	
	/**
	 * An absent property gives 0; a stored value that is not a whole number makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	public int getIntegerProp(String propKey, String instKey) throws Exception{
		String intProp = (String) getProperty(propKey, instKey, "zdbs", null);
		return intProp == null ? 0 : Integer.parseInt(intProp);
	}
	
	public String getStringProp(String propKey, String instKey) throws Exception {
		return (String) getProperty(propKey, instKey, "zdbs", null);
	}
	
	public Double getDoubleProp(String propKey, String instKey) throws DataAccessException {	
		return (Double) getProperty(propKey, instKey, "zdbd", null);
	}
	
	public ZAColorProp getColorProp(String propKey, String instKey) throws Exception{
		return (ZAColorProp) getProperty(propKey, instKey, "zdbc", null);
	}
	
	/**
	 * Edits the fields of the object returned by getProperty, and only when the request carries an
	 * EXPORTTYPE parameter.
	 */
	public ZAFontProp getFontProp(String propKey, String instKey) throws Exception{
		ZAFontProp fontProp = (ZAFontProp) getProperty(propKey, instKey, "zdbf", null);
		if(fontProp != null){
			boolean isChinaGrid = false;
			ZDBRequest req = ctx.getZDBRequest();
			// A failure while reading the domain map is logged and the request is then treated as
			// not a China grid.
			try {
				isChinaGrid = req.getDomainMap().isZohoCN();
			} catch (Exception ex) {
				RequestLogUtil.logException(req, ex, false);
			}
			String expReq = req.getParam("EXPORTTYPE");
			// On a China grid export, the listed families become Serif with the same style and
			// size, and both fontName and fontObj are replaced.
			if (isChinaGrid && expReq != null) {
				Font font = fontProp.fontObj;
				String fontName = font.getFamily();
				if (fontName.equals("Arial") || fontName.equals("Tahoma") || fontName.equals("Verdana") || fontName.equals("Comic Sans MS") || fontName.equals("Promixa Nova")) {
					fontProp.fontName = "Serif";
					Font serifFont = new Font("Serif", font.getStyle(), font.getSize());
					fontProp.fontObj = serifFont;
				}
			}
			else if (expReq != null && ZADataConstants.OLD_TO_NEW_FONT_FAMILY.containsKey(fontProp.fontName)) {
					fontProp.fontName = ZADataConstants.OLD_TO_NEW_FONT_FAMILY.get(fontProp.fontName);
				}
			}
		return fontProp;
		}

	public List getMultiValueProp(String propKey, String instKey) throws Exception{
		return (List) getProperty(propKey, instKey, "zdbm", null);
	}
	
	public ZATholdProp getTholdProp(String propKey, String instKey) throws Exception {
		return (ZATholdProp) getProperty(propKey, instKey, "zdbt", null);
    }
	
	/**
	 * The instance key is resolved to a surrogate id first, and PropDOMap then looks up the value
	 * by key, id and type tag.
	 */
	public Object getProperty(String propKey, String instKey, String propType, ZDBRequest req) throws DataAccessException{
		Object instId = getSurrogateInstID(instKey);
		return this.propDOMap != null ? this.propDOMap.getValue(propKey, instId, propType) : null;
	}
	
	public Object getSurrogateInstID(String instKey) throws DataAccessException{
		return getSurrogateKeyAsID(this.ctx.getZAConfig(), instKey, this.surKeyMap);
	}
	
	/**
	 * Returns the cached id when there is one; otherwise it looks up the ZAPropInstance row whose
	 * column 2 matches instKey and caches that row's column 1. A missing row returns null and
	 * caches nothing, so the next call queries again. If the table is absent and nothing is
	 * cached, the result is null.
	 */
	public static Object getSurrogateKeyAsID(DataObject dao, String instKey, HashMap<String, Object> instKeyVsIdMap) throws DataAccessException{
		if(instKeyVsIdMap.get(instKey) == null && dao.containsTable("ZAPropInstance")){
			Criteria cr = new Criteria(new Column("ZAPropInstance", 2), instKey, 0);
			Row surrogateRow = dao.getRow("ZAPropInstance", cr);
			if(surrogateRow == null) {
				return null;
			}
			instKeyVsIdMap.put(instKey, surrogateRow.get(1));
		}
		return instKeyVsIdMap.get(instKey);
	}
	
	public HashMap<Object, HashMap<String, Object>> getInstMapFromPropCtx(String propName) throws Exception{
		return this.propDOMap != null ? this.propDOMap.getInstMap(propName) : null;
	}
	
	public boolean containsProperty(){
		return this.propDOMap != null;
	}
	
	public boolean containsProperty(String propName, String instKey, String propType) throws DataAccessException{
		return this.propDOMap != null && this.propDOMap.getValue(propName, getSurrogateInstID(instKey), propType) != null;
	}
	
	/**
	 * A drill-down colour stored as the request attribute nxtdrillChartColour takes precedence
	 * over the stored default colour.
	 */
	public String getJSDefColor() throws Exception {
		ZAColorProp defClrProp = ctx.getPropContext().getColorProp("chart.default.clr", "static");
		String nextChartColor = ctx.getZDBRequest().getAttribute("nxtdrillChartColour")!=null?(String)ctx.getZDBRequest().getAttribute("nxtdrillChartColour"):null;
		if(nextChartColor!=null) {
			return nextChartColor;
		}
		else if(defClrProp == null) {
			return null;
		}
		// Returns null when the stored colour matches either the fixed hex or DEFAULT_CHART_CLR
		// (low 24 bits, six lowercase hex digits), so the caller keeps its own default.
		String hexCode = defClrProp.getStartClrHex();
		return (!hexCode.equalsIgnoreCase("#57A9FB") && !hexCode.equalsIgnoreCase("#" + String.format("%06x", DEFAULT_CHART_CLR.getRGB() & 0xffffff))) ? hexCode : null;
	}
	
	
	public Color convertRGBtoRGBA(Color rgbColor, float alphaValue) {
		
		// alphaValue is a fraction (0-1); java.awt.Color takes 0-255
		int redClr = rgbColor.getRed();
		int greenClr = rgbColor.getGreen();
		int blueClr = rgbColor.getBlue();
		// The cast truncates: 0.5 gives 127. A value above 1 or below 0 falls outside 0–255, and
		// the Color constructor then throws IllegalArgumentException.
		int intAlpha = (int) (alphaValue * 255);
		Color colorObj = new java.awt.Color(redClr, greenClr, blueClr, intAlpha);

		return colorObj;
	}
	
	//Get Stroke Style for Chart Border
	public static int getStrokeStyle(String strokePropValue){
		// When the marker text is present, the style is the last character parsed as a digit, so
		// "strokeStyle4" gives 4. A non-digit last character throws NumberFormatException. Without
		// the marker the method returns -1.
		int index = strokePropValue.indexOf("strokeStyle");
		if(index != -1){
			String sVal = strokePropValue.substring(strokePropValue.length()-1);
			Integer intVal = Integer.parseInt(sVal);
			return intVal;
		}
		return index;
	}
	
	/**
	 * Dash and gap are each four times the stroke width; 0.5 gives {2, 2}.
	 */
	public float[] getStrokeDashValue(float strokeVal){
		float f = strokeVal*4; 
		return new float[]{f, f};
	}

	public BasicStroke getStrokeType(String strokePropValue,BasicStroke defaultStroke){
		BasicStroke strokeType = defaultStroke;
		
		// Any style outside 0–6, including the -1 for a missing marker, keeps defaultStroke.
		switch(getStrokeStyle(strokePropValue)){
			
			case 0: // none
				// A width of 0.000001 draws an almost invisible line but still returns a stroke
				// object.
				strokeType = new BasicStroke(0.000001f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL);
				break;

			case 1: // thin solid
				strokeType = new BasicStroke(0.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL);
				break;
			case 2: // thin dotted
				strokeType = new BasicStroke(0.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 0.0f, getStrokeDashValue(0.5f),0.0f);
				break;
			case 3: // medium solid
				strokeType = new BasicStroke(1.25f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL);
				break;
			case 4: // medium dotted
				strokeType = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 0, getStrokeDashValue(1),0);
				break;
			case 5: // thick solid
				strokeType = new BasicStroke(2, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL);
				break;
			case 6: // thick dotted
				strokeType = new BasicStroke(1.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 0, getStrokeDashValue(1.5f),0);
				break;
				
			default	:
				break;
		}
		return strokeType;
	}

	
	
	/**
	 * Absent value defaults to 1, which getJSDefaultItemLabelProp maps to percent labels.
	 */
	public int getDefaultItemLabelProp() throws Exception {
		Double defaultItemLabelProp = getDoubleProp("chart.pie.dataItemLabel", "static");
		return defaultItemLabelProp != null ? defaultItemLabelProp.intValue() : 1;
	}
	
	public int getPackedBubbleLabelProp() throws Exception {
		Double labelProp = getDoubleProp("packbubble.datalabel", "static");
		return labelProp != null ? labelProp.intValue() : 1;
	}
	
	public int getHeatMapLabelProp() throws Exception {
		Double labelProp = getDoubleProp("heatmap.datalabel", "static");
		return labelProp != null ? labelProp.intValue() : 1;
	}
	
	/**
	 * Builds a label template from column indexes. With formatIDX 2 and pcntIdx 5, mode 3 gives
	 * "{{val(2)}} ({{val(5)}})".
	 */
	private String getJSDefaultItemLabelProp(int dataLabelProp, int valIdx, int formatIDX, int pcntIdx){
		switch(dataLabelProp){
			case 0: return "";				//None
			case 1: return "{{val("+ pcntIdx + ")}}";		//Percent
			case 2: return  "{{val("+ formatIDX + ")}}";		//Data
			case 3: return  "{{val("+ formatIDX + ")}} ({{val("+ pcntIdx + ")}})";												//data,percent
			default: return "";
		}
	}
	
	
	/**
	 * Absent values default to 0; getPlotProp shows the plot border only for type 4.
	 */
	public int getBorderType() throws Exception {
		Double chartBorderType = getDoubleProp("chart.border.outline", "static");
		return chartBorderType != null ? chartBorderType.intValue() : 0;
	}
	
	public int getLegendType() throws DataAccessException {
		Double legType = getDoubleProp("chart.legend.type", "static");
		return legType != null ? legType.intValue() : 0;
	}
	
	public int getCellShape() throws Exception {
		Double cellShape = getDoubleProp("chart.cell.shape", "static");
		return cellShape != null ? cellShape.intValue() : 0;
	}
	
	private Double getCellRadius() throws Exception {
		return getDoubleProp("chart.cell.radius", "static");
	}
	
	/**
	 * Absent value defaults to 1, which getPieProp leaves at the funnel's own defaults because
	 * only designs 2 and 3 set attributes.
	 */
	public int getFunnelDesign() throws Exception {
		Double funnelDesign = getDoubleProp("chart.funnel.design", "static");
		return funnelDesign != null ? funnelDesign.intValue() : 1;
	}
	
	public int getConversionType() throws Exception {
		Double convType = getDoubleProp("chart.funnel.conversion", "static");
		return convType != null ? convType.intValue() : 1;
	}
	
	public boolean isConversionRate() throws Exception {
		String isConvRate = getStringProp("conversion.rate.exists", "static");
		return isConvRate != null;
	}
	
	public String getConversionLabel() throws Exception {
		String convLabel = getStringProp("funnel.conversion.label", "static");
		return convLabel != null ? convLabel : "Conversion Rate:";
	}
	
	public Font getConversionLabelFont() throws Exception {
		ZAFontProp fontProp = getFontProp("funnel.conversion.font", "static");
		return fontProp != null ? fontProp.fontObj : null;
	}
	
	public Color getConversionLabelPaint() throws Exception {
		ZAFontProp fontProp = getFontProp("funnel.conversion.font", "static");
		return fontProp != null ? fontProp.fontColor : DARK_GRAY_CLR;
	}
	
	/**
	 * Drill-down is on unless the property is stored: type 0 checks the axis key and any other
	 * type checks the legend key.
	 */
	public boolean isDrillEnabled(int type) throws Exception{
		String propName = type == 0 ? "chart.axis.drilldown" : "chart.legend.drilldown";
		String propVal = getStringProp(propName, "static");

		return propVal == null;
	}
	
	
	public void getGeneralProp(JSOND3 rj,boolean isHorizontal) throws Exception{
		
		
		Long objId = ctx.getViewId();
		// Title and subtitle are hidden, and the canvas border and shadow turned off, before any
		// text is set.
		rj.selectFromRoot("canvas", "title").attr("show", false);
		rj.selectFromRoot("canvas", "subtitle").attr("show", false);
		String themeName = isHorizontal ? "th_zohoreportshori" : "th_zohoreports"; 
		rj.selectFromRoot("canvas").attr("theme", themeName).selectFromRoot("canvas", "border").attr("size", 0).selectFromRoot("canvas", "shadow").attr("show", false);
		if(objId != null){
			// viewDet[1] serves as the fallback title and viewDet[10] as the fallback description
			// when the chart properties do not set them.
			ViewConfig vc = ZDBCacheAPI.getConfig(objId, ctx.getZDBRequest());
			String displayName = (String)vc.viewDet[1];
			String chartTitle = getStringProp("chart.title", "static");
			if(chartTitle == null){
				chartTitle = displayName;
				
			}
			rj.selectAllFromRoot("canvas", "title").attr("text", chartTitle);
			String descVal = (String)vc.viewDet[10];
			String chartDesc = getStringProp("chart.description", "static");
			if (chartDesc == null) {
				chartDesc = descVal;
			}
			// An empty description leaves the subtitle text unset.
			if ((chartDesc != null) && (chartDesc.length() != 0)) {
				rj.selectAllFromRoot("canvas", "subtitle").attr("text",  chartDesc);
			}
		}
		// Mobile phones get xy zoom on the chart.
		if(MobileDeviceUtil.isMobilePhone(ctx.getZDBRequest())){
			rj.selectFromRoot("chart", "zoom").attr("type", "xy");
		}
	}
	
	
	public void getPieProp(JSOND3 d3,int valIDX, int formatIDX, int pcntIdx) throws Exception {
		int subgphTypeHash = ctx.getSubGraphType().hashCode();
		d3.selectFromRoot("chart", "plot", "plotoptions");
		if(subgphTypeHash == ST_FUNNEL) {
			d3.select("funnel");
			int funnelDesign = getFunnelDesign();
			// Design 3 gives a flat, width-weighted funnel with slices at most 200 high; design 2
			// turns weighting off.
			if(funnelDesign == 3) {
				d3.attr("weighted", "width");				
				d3.attr("threeDimension", false);
				d3.attr("maxSliceHeight", 200);
			}
			else if(funnelDesign == 2) {
				d3.attr("weighted", "none");
			}
			d3.attr("padding","adjustFunnelGap");
		}		
		else {
			d3.select("pie");
		}
		d3.select("datalabels","innerLabel");
		getDataLabelFontProps(d3, false);
		int dataLabelProp = getDefaultItemLabelProp();
		// Mode 0 leaves the inner labels untouched; other modes show them.
		if(dataLabelProp != 0){
			d3.attr("show", true);
			// A formatIDX of -1 means no separate format column, so the value column is used.
			if(formatIDX == -1) {
				formatIDX = valIDX;
			}
			d3.attr("showAs",getJSDefaultItemLabelProp(dataLabelProp, valIDX, formatIDX,pcntIdx));
		}
	}

	public void getPlotProp(JSOND3 d3) throws Exception{
		int gt = ctx.getGraphType();
		int subGrp = ctx.getSubGraphType().hashCode();
		// && binds tighter than ||, so this is pie, or web, or packed bubble when
		// ctx.getPackBubbleStatus() is true.
		boolean isPieWeb = gt == PIE || gt == WEB || subGrp == ST_PACKEDBUBBLE && ctx.getPackBubbleStatus();
		boolean isPie = ctx.getGraphType() == PIE;
		ZAColorProp bgClrProp = getColorProp("chart.backgroundColor", "static");
		if(bgClrProp != null && !isPieWeb){
			// Masking with 0xffffff drops alpha, so opaque red gives "#ff0000".
			String clr = "#"+ String.format("%06x", bgClrProp.startClr.getRGB() & 0xffffff);
			d3.selectFromRoot("chart", "plot", "background").attr("color", clr);
		}
		
		// d3 now points at the border node, so the attr calls below go to the border until the
		// selection moves.
		d3 = d3.selectFromRoot("chart", "plot", "border");
		int borderType = getBorderType();
		if(borderType == 4 && !isPieWeb){
			d3.attr("show", true);
		}
		//Border Stroke Properties
		String bdrStrokeProp = getStringProp("chart.border", "static");
		if(bdrStrokeProp != null){
			int type =  getStrokeStyle(bdrStrokeProp);
			// Style 0 hides the border. getBorderStrokeProp returns an empty list for 0 or -1, so
			// style and size are then skipped.
			if(type == 0){
				d3.attr("show", false);
			}
			ArrayList<Object> prop = getBorderStrokeProp(type);
			if(prop.size() > 0){
				d3.attr("style", prop.get(0)).attr("size",prop.get(1));
			}
			
			ZAColorProp bdrClrProp = getColorProp("chart.border", "static");
			if(bdrClrProp != null){
				String clr = "#"+ String.format("%06x", bdrClrProp.startClr.getRGB() & 0xffffff);
				d3.attr("color", clr);
			}
		}
		int dlIdx = ctx.getTextIdx();
		// A text column forces labels on; otherwise pie and web charts start with labels off and
		// the rest read chart.isDataLabel. Pie charts on mobile phones are then forced off on the
		// next line.
		boolean isDataLabel = dlIdx != -1 ? true : isPieWeb ? false : getBooleanProp("chart.isDataLabel", "static");
		boolean showStackedLabel = getBooleanProp("chart.isStackedDataLabel", "static");
		isDataLabel = isPie && MobileDeviceUtil.isMobilePhone(ctx.getZDBRequest()) ? false : isDataLabel;//No data labels for pie charts on mobile phones
		if(isDataLabel || showStackedLabel){
			if(ctx.isMapChart()){
				d3.selectFromRoot("chart", "plot", "datalabels");
				d3.attr("show",isDataLabel);
				getDataLabelFontProps(d3, false);
			}else{
				// Plot option node name; graph types not listed fall back to "bar", and the funnel
				// and packed-bubble subtypes override the graph type.
				String chartType = "bar";
				switch (gt) {
				case PIE:						chartType = "pie";
											break;
				case LINE:					chartType = "line";
											break;
				case SCATTER:					chartType = "scatter";
											break;
				case BUBBLE:					chartType = subGrp == ST_BUBBLEPIE ? "bubblepie" : "bubble";
											break;
				case AREA:
				case STACKED_AREA:					chartType = "area";
											break;
				case HEATMAP						: chartType = "heatmap";
													break;
				default:					break;
				}
				if(subGrp == ST_FUNNEL) {
					chartType = "funnel";
				}
				else if(subGrp == ST_PACKEDBUBBLE) {
					chartType = "packedbubble";
				}
				
				// With no text column, the label comes from the data-label column.
				if(dlIdx == -1){
					dlIdx = ctx.getDataLabelIdx();
				}
				
				String showAs = "{{val(" + dlIdx + ")}}";
				
				// A single-Y bubble pie with a colour column and no text column labels from group
				// count + 4, so two group columns give "{{val(6)}}".
				if(subGrp == ST_BUBBLEPIE && !ctx.isMultipleY() && ctx.getFirstClrIdx() != -1 && ctx.getTextIdx() == -1){
					dlIdx = (ctx.getGroupIDX() != null ? ctx.getGroupIDX().length : 0) + 4;
					showAs = "{{val(" + dlIdx + ")}}";					
				}
				
				// Multiple Y axes label with the y value. A bubble pie instead uses Y count +
				// group count + 2, so 3 Y columns and 1 group column give index 6.
				if(ctx.isMultipleY() && ctx.getTextIdx() == -1){
					showAs = "y";
					if(subGrp == ST_BUBBLEPIE){
						dlIdx = ctx.getYIndexes().length + (ctx.getGroupIDX() != null ? ctx.getGroupIDX().length : 0) + 2;
						showAs = "{{val(" + dlIdx + ")}}";					
					}
				}
				
				if(gt == COMBO && isDataLabel){
					String subGraphType = ctx.getSubGraphType();
					// The text up to the first underscore is dropped, so "COMBO_BAR_LINE" splits
					// into BAR and LINE, which become the bar and line nodes. Tokens not listed
					// are used unchanged as node names.
					String sgt = subGraphType.contains("COMBO") ? subGraphType.substring(subGraphType.indexOf("_") + 1) : subGraphType;
					String comboTypes[] = sgt.split("_");
								
					for(String str : comboTypes){
						if(str.equals("BAR") || str.equals("SBR")){
							str = "bar";
						} else if(str.equals("LINE") || str.equals("SPLINE") || str.equals("STEP")){
							str = "line";
						} else if(str.equals("SCATTER")){
							str = "scatter";
						} else if(str.equals("AREA") || str.equals("SAREA")){
							str = "area";
						} else if(str.equals("BUBBLE")){
							str = "bubble";
						} else if(str.equals("BUBBLEPIE")){
							str = "bubblepie";
						}
						
						d3.selectFromRoot("chart", "plot","plotoptions", str, "datalabels");
						d3.attr("show",isDataLabel);
						d3.attr("showAs", showAs);					
						getDataLabelFontProps(d3, false);

					}
					
					
				}
				else if(isDataLabel){
					d3.selectFromRoot("chart", "plot", "plotoptions", chartType, "datalabels");
					d3.attr("show",isDataLabel);
					d3.attr("showAs", showAs);					
					// Butterfly charts get fixed white 13-point labels at the bottom with padding
					// 12, which getDataLabelFontProps may override when a font property is stored.
					if(subGrp == ST_BUTTERFLY){
						d3.attr("fontColor", "white").attr("fontSize", 13).attr("labelPos", "bottom").attr("padding",12);
					}
					getDataLabelFontProps(d3, isPie);//Pie charts skip the data label font here
				}
				boolean isHundredPercChart = ctx.getFromContext(ZRJSChartConst.HUNDRED_PERCENT_CHART) != null?((Boolean)ctx.getFromContext(ZRJSChartConst.HUNDRED_PERCENT_CHART)).booleanValue():false;
				// labelPos is set on the current selection before it moves to stackLabels; 100%
				// charts get no stack labels.
				if(showStackedLabel && (gt == STACKED_BAR || (gt == COMBO  && ctx.getSubGraphType().contains("SBR"))) && !isHundredPercChart){//100% Chart Stacked Data Label not Required
					d3.attr("labelPos", "middle");
					d3.selectFromRoot("chart", "plot", "plotoptions", chartType, "datalabels", "stackLabels");
					d3.attr("show",showStackedLabel);
					getDataLabelFontProps(d3,false);//Stacked labels always take the data label font
				}
				
			}
		}
		
		// Bubble pie data starts at index 3, shifted by one for a text column and by one for each
		// group column; a text column plus 2 groups gives 6.
		if (gt == BUBBLE && subGrp == ST_BUBBLEPIE || gt == COMBO && ctx.getSubGraphType().contains("BUBBLEPIE")) {
			int addIndex = 0;
			addIndex += ctx.getTextIdx() != -1 ? 1 : 0;
			addIndex += ctx.getGroupIDX() != null ? ctx.getGroupIDX().length : 0;
			if (addIndex > 0) {
				d3.selectFromRoot("chart", "plot", "plotoptions", "bubblepie");
				d3.attr("dataindex", 3 + addIndex);
			}
		}
		
		if(gt == HEATMAP) {
			int cellShape = getCellShape();
			d3.selectFromRoot("chart", "plot", "plotoptions", "heatmap");
			// Shape 1 is circle and shape 2 is square; shape 0 keeps the default symbol and is the
			// only shape that takes a corner radius.
			switch (cellShape) {
			case 0: break;
			case 1: d3.attr("symbol", "circle");
								break;
			case 2: d3.attr("symbol", "square");
							break;
			}
			
			if(cellShape == 0) {
				Double cellRadius = getCellRadius();
				
				if(cellRadius != null) {
					d3.attr("borderRadius", cellRadius.intValue());
				}
			}
			
			
		}
	}
	

	
	/**
	 * Pie outer labels skip the stored font. Style 2 sets italic and style 1 bold, so no other
	 * code sets both.
	 */
	public void getDataLabelFontProps(JSOND3 d3, boolean isPieOuterLabel) throws Exception {
		ZAFontProp fontProp = getFontProp("chart.dataLabelFont", "static");
		if((fontProp != null) && !(isPieOuterLabel)){
			d3.attr("fontFamily", fontProp.fontName);
			d3.attr("fontSize", fontProp.fontSize);
			if(fontProp.fontStyle.intValue() == 2){ // italic
				d3.attr("fontStyle", "italic");
			} else if(fontProp.fontStyle.intValue() == 1){ // bold
				d3.attr("fontWeight", "bold");
			}
			String clr = "#"+ String.format("%06x", fontProp.fontColor.getRGB() & 0xffffff);
			d3.attr("fontColor", clr);
		}
	}
	
	/**
	 * fontProp must be non-null, and its fontStyle is unboxed by the switch, so it must be
	 * non-null as well.
	 */
	public void getLegendFontProps(JSOND3 d3, ZAFontProp fontProp) throws Exception{
		d3.attr("fontFamily", fontProp.fontName);
		d3.attr("fontSize", fontProp.fontSize);
		switch(fontProp.fontStyle){//fontWeight and fontStyle for Legend font.
			case 1:
				d3.attr("fontWeight", "bold"); 
				break;
			case 2: 
				d3.attr("fontStyle", "italic");
				break;
			default:
				break;
		}
		String clr = "#"+ String.format("%06x", fontProp.fontColor.getRGB() & 0xffffff);
		d3.attr("fontColor", clr);
	}
	
	
	/**
	 * Uses the ctx argument, not the field; stacked bar maps to the bar node and any other graph
	 * type to area.
	 */
	public void getHundredPercStacking(ChartContext ctx,JSOND3 d3) throws Exception{
		String chartType = ctx.getGraphType() == STACKED_BAR ? "bar" : "area";
		d3.selectFromRoot("chart", "plot", "plotoptions", chartType, "stacked");
		d3.attr("enabled",true);
		d3.attr("showAs",  "percent");
		// Percent data labels are added only when there is no text column and a data-label column
		// exists.
		if(ctx.getTextIdx() == -1 && ctx.getDataLabelIdx() != -1){
			d3.selectFromRoot("chart", "plot", "plotoptions", chartType, "datalabels");
			d3.attr("show", true);
			d3.attr("showAs","percent");
			if(ctx.getGraphType() == STACKED_BAR){
				d3.attr("labelPos", "middle");
			}
		}			
	}

	/**
	 * Odd styles are solid and even styles dashed, with size (n + 1) / 2, so 4 gives dashed 2. Any
	 * value outside 1–6 returns an empty list, which callers check before reading.
	 */
	public static ArrayList<Object> getBorderStrokeProp(int bdrStroke) throws JSONException{
		ArrayList<Object> prop = new ArrayList<Object>(2);
		switch(bdrStroke){
			case 1:
				prop.add(0,"solid");
				prop.add(1,1);
				break;
			case 2:
				prop.add(0,"dashed");
				prop.add(1,1);
				break;
			case 3:
				prop.add(0,"solid");
				prop.add(1,2);
				break;
			case 4:
				prop.add(0,"dashed");
				prop.add(1,2);
				break;
			case 5:
				prop.add(0,"solid");
				prop.add(1,3);
				break;
			case 6:
				prop.add(0,"dashed");
				prop.add(1,3);
				break;
		}
		return prop;
	}
}
