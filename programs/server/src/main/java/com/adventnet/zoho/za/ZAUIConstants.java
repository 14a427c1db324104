package com.adventnet.zoho.za;

import java.awt.Color;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.regex.Pattern;

public interface ZAUIConstants {
	
	/**
	 * Same RGB as Color.black; Color.equals compares RGB values, so a genuinely black colour
	 * compares equal to this one.
	 */
	public static final Color ZA_NULL_CLR    = new Color(0,0,0);
	public static final Color ZA_WHITE_CLR   = new Color(255, 255, 255);
	public static final Color DARK_GRAY_CLR  = Color.gray.darker();
	/**
	 * Same RGB as ZA_CATEGORY_CLRS[2].
	 */
	public static final Color DEFAULT_CHART_CLR  = new Color(58, 146, 233);
	/**
	 * Not the same colour as DEFAULT_CHART_CLR (3a92e9 there, 57a9fb here); changing one does not
	 * change the other.
	 */
	public static final String DEFAULT_CHART_CLR_JS  = "#57A9FB";
	/**
	 * Anchored only at the end. With find() it matches the last six hex digits, so "#3a92e9"
	 * yields "3a92e9" and a longer hex run also matches on its tail. With matches() the whole
	 * input must be exactly six hex digits, with no leading '#'.
	 */
	public static final Pattern HEX_COLOR_PATTERN = Pattern.compile("([A-Fa-f0-9]{6})$");
	public static final String ZA_LEGEND_CLR_SET = "legendClrSet";
	public static final String ZA_RESERVERD_DEFAULT_CLR_SET = "reservedDefaultClrSet";
	
	/**
	 * 34 entries: three blocks of eight, then a block of ten. The hex comment beside each entry
	 * has to be kept matching its RGB values by hand.
	 */
	public static final Color[] ZA_CATEGORY_CLRS  = { //No I18N
		new Color(255, 70, 91),		 // ff465b
		new Color(4, 195, 107), 		 // 04c36b 
		new Color(58, 146, 233),		 // 3a92e9
		new Color(253, 195, 58), 		 // fdc33a
		new Color(214, 85, 135), 		 // d65587
		new Color(252, 124, 99), 		 // fc7c63
		new Color(81, 165, 169), 	     // 51a5a9
		new Color(191, 191, 191),        // bfbfbf
		
		new Color(145, 205, 106), 	 // 91cd6a
		new Color(190, 155, 137), 	 // be9b89
		new Color(125, 141, 176), 	 // 7d8db0
		new Color(182, 142, 46), 	 // b68e2e
		new Color(198, 213, 176), 	 // c6d5b0
		new Color(209, 172, 206), 	 // d1acce
		new Color(224, 174, 96), 	 // e0ae60
		new Color(92, 210, 159), 	 // 5cd29f
		
		new Color(113, 99, 152), 	 // 716398
		new Color(173, 134, 134), 	 // ad8686
		new Color(255, 153, 168), 	 // ff99a8
		new Color(160, 192, 192), 	 // a0c0c0
		new Color(45, 112, 148), 	 // 2d7094
		new Color(85, 61, 78), 	     // 553d4e
		new Color(178, 68, 157), 	 // b2449d
		new Color(254, 213, 119), 	 // fed577
		
		new Color(211, 209, 89), 	 // d3d159
		new Color(170, 170, 170), 	 // aaaaaa
		new Color(126, 217, 217), 	 // 7ed9d9
		new Color(247, 162, 109), 	 // f7a26d
		new Color(132, 191, 162), 	 // 84bfa2
		new Color(118, 118, 118), 	 // 767676
		new Color(227, 96, 104), 	 // e36068
		new Color(163, 175, 199), 	 // a3afc7
		new Color(120, 82, 61), 	 // 78523d
		new Color(190,101,96),       // be6560
	};

	public static final Font TITLE_FONT = new Font("SansSerif", Font.BOLD, 13);
	public static final Font DEFAULT_FONT = new Font("SansSerif", Font.BOLD, 10);
	public static final Font AXIS_BOLD_FONT = new Font("SansSerif", Font.BOLD, 11);
	public static final Font CONVERSION_LABEL_FONT = new Font("SansSerif", Font.BOLD, 12);
	/**
	 * If "Proxima Nova" is not installed, AWT maps the unknown family to the logical "Dialog"
	 * font, so text metrics depend on the host's installed fonts.
	 */
	public static final Font LEG_TITLE_FONT    = new Font("Proxima Nova", Font.PLAIN, 14);
	public static final Font LEG_VALUE_FONT    = new Font("Proxima Nova", Font.PLAIN, 13);
	
	public static final Font WEB_LEGEND_TEXT_FONT  = new Font("Arial", Font.PLAIN, 12);
	public static final Font WEB_LEGEND_TITLE_FONT = new Font("Arial", Font.BOLD, 13);
	
	/**
	 * Values run 0 to 3. The same small numbers are reused by unrelated groups below (SORT_BY_TEXT
	 * and DEFAULT_LAYOUT are also 0), so an int on its own does not say which group it came from.
	 */
	public static final int TICK_LBL_AUTO 		  = 0;
	public static final int TICK_LBL_HORIZONTAL   = 1;
	public static final int TICK_LBL_VERTICAL     = 2;
	public static final int TICK_LBL_SLANTING     = 3;
	
	public static final int LEGEND_RANGE_MIN		  = 0;
	public static final int LEGEND_RANGE_MAX		  = 1;
	public static final int LEGEND_RANGE_LABEL 	      = 2;
	
	public static final int DEFAULT_LAYOUT      = 0;
	public static final int LEFT_BOTTOM_LAYOUT  = 1;
	public static final int LEFT_LAYOUT         = 2;
	public static final int BOTTOM_LAYOUT       = 3;
	public static final int ALL_SIDES_LAYOUT    = 4;
	public static final int NO_LAYOUT           = 5;
	
	public static final int SORT_BY_TEXT = 0;
	public static final int SORT_BY_VAL  = 1;
	
	/**
	 * Upper-case names; String.equals is case-sensitive, so "xaxis" does not match.
	 */
	public static final String[] SORT_ALLOWED_AXIS = {"XAXIS", "YAXIS", "COLORAXIS"}; //No I18N
	
	/**
	 * This group and the funnel groups start at 1, so 0 is not a valid code in them, unlike the
	 * tick-label and layout groups that start at 0.
	 */
	public static final int DEFAULT_ITEMLABEL_PROP = 1;
	public static final int VALUE_ALONE            = 2;
	public static final int PERCENT_AND_VALUE      = 3;
	
	public static final int DEFAULT_FUNNEL_CONVERSION = 1;
	public static final int PREV_VAL_CONVERSION       = 2;
	public static final int FIRST_VAL_CONVERSION      = 3;
	
	public static final int DEFAULT_FUNNEL_DESIGN     = 1;
	public static final int FUNNEL_UNIFORM_HEIGHT     = 2;
	public static final int FUNNEL_WEIGHTED_WIDTH     = 3;
	
	public static final int DISCRETE_RANGE = 0;
	public static final int CONTINOUS_COLOR_BAND = 1;
	
	public static final int HEATMAP_RECTANGLE = 0;
	public static final int HEATMAP_CIRCLE    = 1;
	public static final int HEATMAP_SQUARE    = 2;
	
	public static final int DEFAULT_CHARTBORDER_STROKEWIDTH = 1;
	
	/**
	 * SimpleDateFormat keeps parse state in fields and is not thread-safe, so each thread gets its
	 * own instance. The pattern uses the JVM default locale, so "MMM" month abbreviations follow
	 * that locale in both formatting and parsing.
	 */
	public static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>(){ 
		@Override protected synchronized SimpleDateFormat initialValue() { 
		 return new SimpleDateFormat("dd MMM yyyy"); 
		 } 
	};
	
	/**
	 * Same per-thread rule as DATE_FORMAT; whole seconds only, on a 24-hour clock.
	 */
	public static final ThreadLocal<SimpleDateFormat> DATETIME_FORMAT = new ThreadLocal<SimpleDateFormat>(){ 
		@Override protected synchronized SimpleDateFormat initialValue() { 
		 return new SimpleDateFormat("dd MMM yyyy HH:mm:ss"); 
		 } 
	};
	
	/**
	 * One pair of calendars per thread, so two dates can be compared without allocating and
	 * without sharing a mutable Calendar across threads.
	 */
	public static final ThreadLocal<Calendar []> CALENDAR_COMP = new ThreadLocal<Calendar[]>(){ 
		@Override protected synchronized Calendar[] initialValue() { 
		 return new Calendar [] {new GregorianCalendar(), new GregorianCalendar()};
		 }
		// Every get() clears both calendars, so a caller never sees fields left by an earlier use
		// on the same thread. It also means a second get() on the same thread wipes an array a
		// caller may still be holding, so finish with the pair before calling again. After clear()
		// unset fields fall back to their defaults (year 1970, January, day 1), so set every field
		// the comparison depends on.
		@Override public Calendar[] get() { 
			Calendar[] cal = super.get();
			for(Calendar c : cal) {
				c.clear();
			}
			return cal;
		}
	};
	
	/**
	 * MySQL-style DATE_FORMAT specifiers in the same day, month, year order as DATE_FORMAT: %d
	 * day, %b abbreviated month, %Y four-digit year.
	 */
	public static final String SQL_DATE_FORMAT     = "%d %b %Y";
	/**
	 * %i is minutes and %f a microsecond fraction, so text produced with this carries a fractional
	 * part that DATETIME_FORMAT does not.
	 */
	public static final String SQL_DATETIME_FORMAT = "%d %b %Y %H:%i:%s.%f";
	
	public static final String NULLSTRING = "Unknown"; //NO OUTPUTSTRING
	
	public static final String CHART_TITLE = "CHART_TITLE";
	
	/**
	 * Spaces are included, so joining two bounds needs no padding: "10" + RANGE_SEPARATOR + "20"
	 * gives "10 to 20".
	 */
	public static final String RANGE_SEPARATOR = " to ";
	
	/**
	 * String.hashCode is fixed by the language spec, so these ints are the same on every JVM and
	 * run. They are large arbitrary numbers, not small ordinals like the other int codes, so they
	 * only work in equality checks.
	 */
	public static final int PERCENT_TYPE  = "PERCENT".hashCode();
	public static final int CURRENCY_TYPE = "CURRENCY".hashCode();
	
	public static final String DEFAULT_LEGEND_POSITION = "AUTO";
	public static final String IPHONE_DEFAULT_LEGEND_POSITION = "BOTTOMCENTER";
	/**
	 * A String, not a number; compare it with equals, or parse it before doing arithmetic.
	 */
	public static final String HUNDRED_PERCENT = "100";
	public static final int MAX_SLICE_HEIGHT = 200;
	
	/*ChartDesignValue Prop_Name (original name and dynamic prop_alias name)*/
	public static final String STATIC_PROP = "static"; //No I18N 
	public static final String DYNAMIC_PROP= "dynamic"; //No I18N
	public static final String CHART_DESCRIPTION    = "chart.description"; //No I18N
	public static final String CHART_THRESHOLD_NAME		="chart.threshold"; //No I18N
	/**
	 * The leading dot lets these be appended to CHART_THRESHOLD_NAME: "chart.threshold" + ".scope"
	 * gives "chart.threshold.scope".
	 */
	public static final String CHART_THRESHOLD_SCOPE	=".scope"; //No I18N
	public static final String CHART_THRESHOLD_FUNCTION	=".func"; //No I18N
	public static final String CHART_THRESHOLD_STYLE	=".style"; //No I18N
	public static final String CHART_AXIS_LABEL     = "chart.axis.label"; //No I18N
	public static final String CHART_DATALABEL_FONT = "chart.dataLabelFont"; //No I18N
	public static final String CHART_AXIS_MIN_VALUE = "chart.axis.minValue"; //No I18N
	public static final String CHART_AXIS_MAX_VALUE = "chart.axis.maxValue"; //No I18N
	public static final String CHART_AXIS_INTERVAL_VALUE = "chart.axis.intervalValue"; //No I18N
	public static final String CHART_AXIS_TICK_NUMBERS = "chart.axis.tickNumber"; //No I18N
	/**
	 * Bare series type names, not dotted property keys like the neighbouring constants.
	 */
	public static final String CHART_COMBO_BAR			 = "BAR";	 //No I18N
	public static final String CHART_COMBO_SBR			 = "SBR";	 //No I18N
	public static final String CHART_COMBO_LINE		     = "LINE";   //No I18N
	public static final String CHART_COMBO_SPLINE		     = "SPLINE";   //No I18N
	public static final String CHART_COMBO_STEP          = "STEP";   //No I18N
	public static final String CHART_COMBO_SCATTER       = "SCATTER";//No I18N
	public static final String CHART_COMBO_AREA			 = "AREA";   //No I18N
	public static final String CHART_COMBO_SAREA         = "SAREA";//No I18N
	public static final String CHART_COMBO_BUBBLE        = "BUBBLE";//No I18N
	public static final String CHART_COMBO_BUBBLEPIE     = "BUBBLEPIE";//No I18N
	public static final String CHART_COMBO_MULY 		 = "chart.combo.multiy"; //No I18N
	public static final String CHART_X_AXIS_LABELFONT	 = "chart.xAxis.labelFont"; //No I18N
	public static final String CHART_Y_AXIS_LABELFONT	 = "chart.yAxis.labelFont"; //No I18N
	public static final String CHART_AXIS_GRIDLINE 	 = "chart.axis.gridLine";	 //No I18N
	public static final String CHART_BACKGROUND_COLOR = "chart.backgroundColor"; //No I18N
	public static final String CHART_NULL_VALUE = "chart.nullValue"; //No I18N 
	public static final String CHART_MISSING_VALUE = "chart.missingValue";//No I18N
	public static final String PVT_MISSING_VALUE_HIERARCHICAL_MODEL_XAXIS = "chart.hierarchicalModMissValInXAxis";//No I18N
	public static final String PVT_MISSING_VALUE_HIERARCHICAL_MODEL_YAXIS = "chart.hierarchicalModMissValInYAxis";//No I18N
	public static final String CHART_BORDER = "chart.border";//No I18N
	public static final String CHART_DATALABEL_EXISTS = "chart.isDataLabel";//No I18N
	public static final String CHART_DATALABEL_STACKED = "chart.isStackedDataLabel";//No I18N
	public static final String CHART_RESETBTN_SHOW = "chart.map.resetbtnshow";//No I18N
	public static final String CHART_SEARCHOPT_SHOW = "chart.map.searchoptshow";//No I18N
	public static final String CHART_MAP_FILL_OPACITY = "chart.map.fillopacity";//No I18N
	public static final String CHART_MAP_MARKER_TYPE = "chart.map.markerType";//No I18N
	public static final String CHART_MAP_THEME_TYPE = "chart.map.themeType";//No I18N
	public static final String CHART_MAP_THEME_INVERT = "chart.map.themeInvert";//No I18N
	public static final String CHART_MAP_DEFAULT_OPACITY = "chart.map.defaultOpacity";//No I18N
	public static final String CHART_MAP_SHOWRHIDELEGENDBYDEFAULT = "chart.map.showRHideLegendByDefault";//No I18N
	public static final String CHART_MAP_SHOWORHIDEMAPLABELS = "chart.map.showOrHideMapLabels";//No I18N
	public static final String CHART_MAP_CUSTOMVIEW = "chart.map.customView";//No I18N
	public static final String CHART_MAP_HEATRADIUS = "chart.map.heatRadius";//No I18N
	public static final String CHART_MAP_HEATINTENSITY = "chart.map.heatIntensity";//No I18N
	public static final String CHART_MAP_HEATOPACITY = "chart.map.heatOpacity";//No I18N
	public static final String CHART_WEEKYR_FORMAT = "chart.weekYearFormat";//No I18N
	public static final String CHART_X_TICKLABEL_DIRECTION = "chart.xTextDirection";//No I18N
	public static final String CHART_X_TICKLABEL_FONT = "chart.xAxis.tickFont";//No I18N
	public static final String CHART_Y_TICKLABEL_FONT = "chart.yAxis.tickFont";//No I18N
	
	public static final String CHART_TITLE_PROP = "chart.title"; //No I18N 
	public static final String CHART_DEFAULT_CLR = "chart.default.clr"; //No I18N 
	public static final String CHART_PALETTE = "chart.palette"; //No I18N 
	public static final String CHART_TRANSPARENCY = "chart.transparency"; //No I18N 
	public static final String CHART_BORDER_OUTLINE = "chart.border.outline"; //No I18N 
	public static final String CHART_DEFAULT_ITEMLABEL_PROP = "chart.pie.dataItemLabel"; //No I18N 
	/**
	 * Spelled differently from RINGSHOWTOTAL ("ring.showTotal"). Map lookups match exact strings,
	 * so one key cannot stand in for the other.
	 */
	public static final String RING_SHOW_TOTAL    = "ring.show.total"; //No I18N 
	public static final String RING_TOTAL_LABEL   = "ring.total.label"; //No I18N 
	public static final String RING_TOTAL_FONT = "ring.total.font"; //No I18N 
	
	public static final String CONVERSION_RATE_EXISTS = "conversion.rate.exists" ; //No I18N 
    public static final String FUNNEL_LABEL_PROP = "funnel.conversion.label"; //No I18N 
	public static final String FUNNEL_CONV_INFO_FONT = "funnel.conversion.font"; //No I18N 
	public static final String FUNNEL_CONVERSION_PROP = "chart.funnel.conversion"; //No I18N 
	public static final String FUNNEL_DESIGN = "chart.funnel.design"; //No I18N 
	
	public static final String DEFAULT_CONVERSION_LABEL = "Conversion Rate:"; //No I18N 
	
	public static final String CHART_AXIS_DRILLDOWN = "chart.axis.drilldown"; //No I18N 
	public static final String CHART_LEGEND_DRILLDOWN = "chart.legend.drilldown"; //No I18N 
    
	public static final String CHART_X_AXIS_SHOW = "chart.xAxis.show"; //No I18N 
	public static final String CHART_Y_AXIS_SHOW = "chart.yAxis.show"; //No I18N 
	public static final String PACKBUBBLE_DATALABEL_PROP = "packbubble.datalabel"; //No I18N 
	public static final String HEATMAP_DATALABEL_PROP = "heatmap.datalabel"; //No I18N 
	public static final String CHART_LEGEND_TYPE = "chart.legend.type"; //No I18N 
	public static final String LINE_MARKER = "chart.isLineMarker"; //No I18N 
	public static final String AREA_MARKER = "chart.isAreaMarker"; //No I18N 
	/**
	 * Differs in case from LEGENDCLRRANGETYPE ("legend.clrRangeType"), so the two keys never match
	 * each other.
	 */
	public static final String COLOR_RANGE_TYPE = "legend.clrrange.type"; //No I18N 
	
	public static final String CHART_CELL_SHAPE = "chart.cell.shape"; //No I18N 
	public static final String CHART_CELL_RADIUS = "chart.cell.radius"; //No I18N 
	public static final String LEGEND_TITLE_FONT = "legend.title.font"; //No I18N 
	public static final String LEGEND_VALUE_FONT = "legend.value.font"; //No I18N 
	
	public static final String DISABLE_MAPTILES = "map.disable.tiles"; //No I18N 
    public static final String STATIC_GEOGRAPHY = "map.static.geography"; //No I18N 
	public static final String CHART_AXIS_GRIDLINE_TYPE = "chart.axis.gridLine.type";//No I18N
	public static final String CHART_AXIS_GRIDLINE_COLOR = "chart.axis.gridLine.color";//No I18N
	public static final String CHART_BORDER_TYPE = "chart.border.type";//No I18N
	public static final String CHART_BORDER_COLOR = "chart.border.color";//No I18N
	
	
	/*ChartDesignValue Prop_Type (String property type mapping)*/
	public static final String STRING_PROPTYPE = "zdbs"; //No I18N
	public static final String COLOR_PROPTYPE = "zdbc"; //No I18N
	public static final String FONT_PROPTYPE = "zdbf"; //No I18N
	public static final String DOUBLE_PROPTYPE= "zdbd"; //No I18N
	public static final String MULTIVAL_PROPTYPE= "zdbm"; //No I18N
	public static final String THOLD_PROPTYPE = "zdbt";//No I18N
	
	public static final String GRADIENT_NORMAL_TYPE="normal"; //No I18N
	public static final String GRADIENT_LEFT_RIGHT_TYPE="leftRight"; //No I18N
	public static final String GRADIENT_TOP_BOTTOM_TYPE="topBottom"; //No I18N
	
	public static final int TYPE_AXIS = 1;
    public static final int TYPE_TOOLTIP = 2;
    public static final int TYPE_DATALABEL = 3;
    public static final int TYPE_THRESHOLD = 4;
    public static final int TYPE_LEGEND = 5;
    public static final int TYPE_PIE_PERC = 6;
    public static final int TYPE_TARGETLABLE = 7;
    public static final int TYPE_PIE_TOTAL = 8;
    
    public static final String AXIS      = "Axis"; //No I18N
    public static final String TOOLTIP	 = "Tooltip"; //No I18N
    public static final String DATALABEL = "Datalabel"; //No I18N
    public static final String THRESHOLD_FMT = "Threshold"; //No I18N
    public static final String LEGEND    = "Legend"; //No I18N
    public static final String PIE_PERC  = "Pie_Perc"; //No I18N
    public static final String PIE_TOTAL = "Pie_Total"; //No I18N
    public static final String TARGETLABEL = "TargetLabel"; //No I18N
    public static final String DEFAULT = "DEFAULT"; //No I18N
    
    public static final String CHART_FORECAST_FORECAST_PTS_COUNT = "forecast.forecastLength"; //No I18N
    public static final String CHART_FORECAST_IGNORE_LAST_N_PTS = "forecast.ignoreLast"; //No I18N
    public static final String CHART_FORECAST_CONFIDENCE_LEVELS = "forecast.confidenceInterval"; //No I18N
    public static final String CHART_FORECAST_LEGEND_NAME = "forecast.legendName"; //No I18N
    public static final String CHART_FORECAST_COLOR = "forecast.forecastColor"; //No I18N
    public static final String CHART_FORECAST_CONFIDENCE_COLOR = "forecast.confidenceColor"; //No I18N
    public static final String CHART_FORECAST_CONFIDENCE_TYPE = "forecast.confidenceType"; //No I18N
    public static final String CHART_FORECAST_TRANSPARENT = "forecast.transparent"; //No I18N
    public static final String CHART_FORECAST_SHOW_IGNORE_VALUE = "forecast.showIgnoreValue"; //No I18N
    public static final String CHART_FORECAST_STROKE_WIDTH = "forecast.strokeWidth"; //No I18N
    public static final String CHART_FORECAST_DASH_STYLE = "forecast.dashStyle"; //No I18N
  
	//axis
   public static final String AXISGRIDLINETYPE		= "axis.gridline.type"; //No I18N
   public static final String AXISGRIDLINECOLOR		= "axis.gridline.color"; //No I18N
   public static final String AXISMINVALUE		= "axis.minValue"; //No I18N
   public static final String AXISMAXVALUE		= "axis.maxValue"; //No I18N
   public static final String AXISINTERVALUE	= "axis.intervalValue"; //No I18N
   public static final String AXISTICKNUMBER	= "axis.tickNumber"; //No I18N
   public static final String AXISLABEL			= "axis.label"; //No I18N
   public static final String AXISXAXISSHOW		= "axis.xAxis.show"; //No I18N
   public static final String AXISYAXISSHOW		= "axis.yAxis.show"; //No I18N
   public static final String AXISXAXISLABELFONT	= "axis.xAxis.labelFont"; //No I18N
   public static final String AXISYAXISLABELFONT   = "axis.yAxis.labelFont"; //No I18N
   public static final String AXISXAXISTICKFONT	= "axis.xAxis.tickFont"; //No I18N
   public static final String AXISYAXISTICKFONT 	= "axis.yAxis.tickFont"; //No I18N
   
    //border
    public static final String BORDERTYPE = "border.type"; //No I18N
    public static final String BORDERCOLOR = "border.color"; //No I18N
    public static final String BORDEROUTLINE = "border.outline"; //No I18N
    
    //pie
    public static final String PIEDATAITEMLABEL = "pie.dataItemLabel"; //No I18N

    //ring
    
    public static final String RINGSHOWTOTAL   = "ring.showTotal"; //No I18N
    public static final String RINGTOTALLABEL  = "ring.totalLabel"; //No I18N
    public static final String RINGTOTALFONT   = "ring.totalFont"; //No I18N
    //legend
    public static final String LEGENDCLRRANGETYPE = "legend.clrRangeType"; //No I18N
    public static final String LEGENDLEGENDTYPE = "legend.type"; //No I18N
    public static final String LEGENDVALUEFONT = "legend.valueFont"; //No I18N
    public static final String LEGENDTITLEFONT = "legend.titleFont"; //No I18N
    //packbubble
    public static final String PACKBUBBLEDATALABEL = "packbubble.dataLabel"; //No I18N
    
    //heatmap
    public static final String HEATMAPDATALABEL = "heatmap.dataLabel"; //No I18N
    public static final String SHAPE = "cell.shape"; //No I18N
    public static final String RADIUS = "cell.radius"; //No I18N
    
    //funnel
    public static final String FUNNELDESIGN = "funnel.design"; //No I18N
    public static final String FUNNELCONVERSION = "funnel.conversion"; //No I18N
    public static final String FUNNELCONVERSIONLABEL = "funnel.conversionLabel"; //No I18N
    public static final String FUNNELCONVERSIONFONT = "funnel.conversionFont"; //No I18N
    public static final String FUNNELCONVERSIONRATEEXISTS = "funnel.conversionRateExists"; //No I18N
    
    
    //others
    public static final String TITLE = "title"; //No I18N
    public static final String DESCRIPTION = "description"; //No I18N
    public static final String MISSINGVALUE = "missingValue"; //No I18N
    public static final String NULLVALUE = "nullValue"; //No I18N
    public static final String BGCOLOR = "backgroundColor"; 
    public static final String DEFAULTCLR = "defaultColor"; //No I18N
    public static final String DATALABELFONT = "dataLabelFont"; //No I18N
    public static final String WEEKYEARFORMAT = "weekYearFormat"; //No I18N
    public static final String PALETTE = "palette"; //No I18N
    public static final String ISDATALABEL = "isDataLabel"; //No I18N
    public static final String ISSTACKEDDATALABEL = "isStackedDataLabel"; //No I18N
    public static final String ISAREAMARKER = "isAreaMarker"; //No I18N
    public static final String ISLINEMARKER = "isLineMarker"; //No I18N
    public static final String XTEXTDIRECTION = "xTextDirection"; //No I18N

    
	/**
	 * Interface fields are initialised in textual order the first time a non-constant field is
	 * read. The String literals above are compile-time constants and are inlined, so reading them
	 * does not run these builders, while reading a Color, Font, Pattern or map does. An
	 * initializer that reads a map declared later sees null. An exception in any builder fails
	 * initialisation of the whole interface: ExceptionInInitializerError first, then
	 * NoClassDefFoundError on later use.
	 */
	public static final Map<String, String>
	PROPNAME_PROPTYPE_MAP = ZDBAnalysisUtil.initPropNameVsPropTypeMap();//No i18n
	
	public static final Map<String, String>
	PROPNAME_STATIC_DYNAMIC_MAP = ZDBAnalysisUtil.initPropNameVsStaticOrDynamicMap();//No i18n
	
	public static final Map<String, String>  
	APINAME_PROPNAME = ZDBAnalysisUtil.APINameToActualPropName();//No i18n
	
	/**
	 * Built by its own call, independent of ALIAS_ACTUAL_MAP; nothing here keeps the two in step.
	 */
	public static final Map<String, String> 
	ACTUAL_ALIAS_MAP = ZDBAnalysisUtil.initActualVsAliasPropNameMap(); //No i18n
	
	public static final Map<String, String> 
	ALIAS_ACTUAL_MAP = ZDBAnalysisUtil.initAliasVsActualPropNameMap(); //No i18n

	
	
}
