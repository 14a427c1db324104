/*
 * Defines shared names for widget rendering: settings and data keys, short and CSS-style style
 * keys, aggregate and period-comparison operation codes, fallback texts for missing labels and
 * values, and ${NAME} placeholder tokens. The string fields are compile-time constants and are
 * inlined where they are used. The five maps at the end are built by WidgetUtils calls when the
 * interface is initialized, which Java does on first access to one of those non-constant fields.
 */
package com.adventnet.zoho.db.dashboard.widget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public interface WidgetConstants {
	public String TYPE = "WIDGET";
	public int LAYOUT_FULL_DIAL_CHART = 9;
	
	public String POS = "pos";
	public String KEY = "key";
	public String VALUE = "value";
	public String WIDGETID = "ID";
	public String FONTFAMILYKEY = "ff";
	public String FONTSIZEKEY = "fs";
	public String FONTWEIGHTKEY = "fw";
	public String COLORKEY = "clr";
	public String TEXTALIGNKEY = "ta";
	public int DEFAULTICONINDEX = 0;
	
	public String DATA = "DATA";
	public String NODATA = "NODATA";
	public String OPERATION = "OPERATION";
	public String LABEL = "LABEL";
	public String ISD3WIDGET = "ISD3CHART";
	public String CONFIGCACHE= "CONFIGCACHE";
	/**
	 * ORIG_VALUE has the same text as VARIABLES_VALUE, but it differs from VALUE in case, so map
	 * lookups with VALUE and ORIG_VALUE hit different keys.
	 */
	public String ORIG_VALUE = "VALUE";
	public String KPI = "KPI";
	public String CUSTOMFORMAT = "ZAF";
	public String FORMAT_UTILS = "FORMATUTILS";
	public String RHS = "RHS";
	public String LHS = "LHS";
	public String CONSTANT = "CONSTANT";
	public String NONE = "NONE";
	public String SHOWKPI = "SHOWKPI";
	public String UNIT = "UNIT";
	public String EMPTY_STRING = "";
	public String PERCENTAGE = "PERCENTAGE";
	public String KPI_KEY = "kpi";
	public String OPR1_KEY = "opr1";
	public String OPR2_KEY = "opr2";
	public String OPR3_KEY = "opr3";
	public String SHOWVALUEAS = "SHOWVALUEAS";
	
	public String SETTINGS = "SETTINGS";
	public String COLUMNS = "COLUMNS";
	public String LAYOUT = "LAYOUT";
	public String GROUPAXIS = "GROUP";
	public String GROUPAXISFORMAT = "GROUPFORMAT";
	public String YAXIS = "YAXIS";
	public String YAXISFORMAT = "YAXISFORMAT";
	public String LEGEND = "LEGEND";
	public String TEXTAXIS = "TEXTAXIS";
	public String THRESHOLD = "THRESHOLD";
	
	public String SUM = "SUM";
	public String MAX = "MAX";
	public String MIN = "MIN";
	public String AVG = "AVG";
	public String COUNT = "COUNT";
	public String DC = "DC";
	
	public String LATEST = "LATEST";
	public String PREVIOUS = "PREVIOUS";
	public String DIFFOFPREV = "DIFFOFPREV";
	public String ORIGDATE = "ORIGDATE";
	public String PERCENTOFPREV = "PERCENTOFPREV";
	
	public String UNKNOWN_LABEL_KEY = "data.label.null";
	public String UNKNOWN_VALUE_KEY = "data.value.null";
	public String UNKNOWN_LABEL_DEFAULT_VALUE = "Unknown";
	public String UNKNOWN_VALUE_DEFAULT_VALUE = "-";
	
	public String AXIS_COLID = "COLUMN_ID";
	public String AXIS_ADDONTYPE = "ADDONTYPE";
	/**
	 * AXIS_OPERATION has the same text as OPERATION, so both address one key. Editing either
	 * constant does not change the other.
	 */
	public String AXIS_OPERATION = "OPERATION";
	public String AXIS_COLNAME = "COLUMN_NAME";
	public String AXIS_FIELDTYPE = "FIELD_COL_TYPE";
	
	public String FONTCOLOR = "COLOR";
	public String FONTFAMILY = "FONT-FAMILY";
	public String FONTSIZE = "FONT-SIZE";
	public String FONTWEIGHT = "FONT-WEIGHT";
	public String FONTSTYLE = "FONT-STYLE";
	public String LINEHEIGHT = "LINE-HEIGHT";
	public String TEXTALIGN = "TEXT-ALIGN";
	public String FLOAT ="FLOAT";
	public String VERTICALALIGN = "VERTICAL-ALIGN";
	
	public String FONT_SIZE = "FONTSIZE";
	
	public String DIFFERENCE_LABEL = "Difference";
	public String DIFFERENCE_PERC_LABEL = "% of Difference";
	public String OPERATION_LABEL = "${OPERATION}";
	/**
	 * A class that implements both this interface and WidgetChartConstants must qualify
	 * DATA_LABEL, because both declare a field of that name and an unqualified use would be
	 * ambiguous.
	 */
	public String DATA_LABEL = "${0}.VALUE";
	public String KPI_POSITIVE = "POSITIVE";
	public String KPI_NEGATIVE = "NEGATIVE";
	
	public String INFINITY = "Infinity";
	
	public String WIDGET_THEME_BGCOLOR = "widget.backgroundColor";
	public String WIDGET_THEME_FONTCOLOR = "widget.fontColor";
	
	public String DISPLAY = "display";
	
	public String VARIABLES = "VARIABLES";
	public String VARIABLES_KEY = "KEY";
	public String VARIABLES_VALUE = "VALUE";
	public String GROUPAXIS_LABEL = "GROUP_LABEL";
	public String GROUPAXIS_VALUE = "GROUP_VALUE";
	public String YAXIS_LABEL = "YAXIS_LABEL";
	public String PERCENTAGE_VARIABLE_KEY = "PERCENTAGE";
	public String MAXVALUE_VARIABLE_KEY = "MAXVALUE";
	/**
	 * The name inside each placeholder matches a key constant: ${PERCENTAGE} matches
	 * PERCENTAGE_VARIABLE_KEY, ${MAXVALUE} matches MAXVALUE_VARIABLE_KEY, and ${OPERATION} above
	 * matches OPERATION.
	 */
	public String PERCENTAGE_VARIABLE_VALUE = "${PERCENTAGE}";
	public String MAXVALUE_VARIABLE_VALUE = "${MAXVALUE}";
	
	public String NODATATOEXPORT = "<div class='widgetnodata'>No Data Available</div>";
	public String NPREFERREDBGCOLOROVALUE = "-No Value-";
	
	/**
	 * Both arrays have eight entries that line up by index. Each HTML decimal entity here is the
	 * same code point as the Java escape at that index in KPICODESPDF; for example, &#9650; is
	 * 0x25B2. Entries 3 and 7 are the same glyph in both arrays.
	 */
	public String[] KPIICONSTYLE = { "&#9650;", "&#8679;", "&#8593;", "&#9679;", "&#9660;", "&#8681;", "&#8595;", "&#9679;" };
	public String[] KPICODESPDF = { "\u25B2", "\u21E7", "\u2191", "\u25CF", "\u25BC", "\u21E9", "\u2193", "\u25CF" };
	
	public String WIDGETBGCOLOR = "widgetBGColor";
	public String WIDGETFONTCOLOR = "widgetFontColor";
	public String DASHCHILDBGCOLOR = "dashChildBGColor";
	public String PREFERREDBGCOLOR = "preferredBGColor";
	public String DASHFONTCOLOR = "dashFontColor";
	public String DASHFONTFAMILY = "dashFontFamily";
	public String PRIMARYCOLOR="primary-color" ;
	public String SECONDARYCOLOR="secondary-color";
	public String WIDVUDSTR = "-WID-";
	/**
	 * If a WidgetUtils factory throws here, interface initialization fails with
	 * ExceptionInInitializerError, and later accesses get NoClassDefFoundError.
	 */
	public Map<Integer, String[]> ICON_VS_UNICODE_MAP_WIDGET = WidgetUtils.initAndGetIconStyleVsUnicodeWidget();
	
	public Map<Integer, ArrayList<String[]>> WIDGETLAYOUTINFO = WidgetUtils.createWidgetLayoutInfo();
	
	public Map<String,HashMap<String, String>> WIDGETDEFAULTSTYLE = WidgetUtils.createDefaultStyleMap();
	
	public Map<String,String> OPERATIONVSDISPLAYVALUE = WidgetUtils.createOprVsDispMap();
	
	public Map<Integer, ArrayList<Integer[]>> WIDGETROWCOLSPANINFO = WidgetUtils.createRowColSpanMap();
}
