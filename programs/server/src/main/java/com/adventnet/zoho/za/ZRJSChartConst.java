/*
 * Holds shared string keys, literal values and numeric defaults for chart building, with no
 * behaviour of its own; code that builds or renders charts reads each value directly. Several
 * names share the same string value, so code that matches on values alone cannot tell those names
 * apart.
 */
package com.adventnet.zoho.za;

/**
 * Contains all the constants required for the chart creation
 *
 */
public class ZRJSChartConst {
    
    /**
     * Property keys whose strings are matched exactly by the code that reads them, so changing a
     * value changes which key is read or written.
     */
    public static final String SERIESNAME = "seriesname";
    public static final String FILTERVALUE = "filterValue";
    public static final String USEUTC = "useUTC";
    public static final String OPERATION = "operation";
    public static final String FY_FORMAT = "fyFormat";
    public static final String FY_PREFIX = "fyPrefix";
    public static final String DEFAULT_VALUE = "default";
    public static final String START_MONTH = "startMonth";
    public static final String START_WEEKDAY = "startWeekDay";
    public static final String WEEK_MODE = "weekMode";
    public static final String SERVER_ID = "serverId";
    public static final String IS_DST = "isdst";
    public static final String USE_TIMEZONE_FIX = "useTzFix";
    public static final String SERIES_MAXVAL = "maxval";
    public static final String BUTTERFLY_POS = "bflypos";
    public static final String ERROR = "error";
    public static final String MONOTONE = "monotone";
    /**
     * Position and orientation words; TH_ALIGN_LEFT below has the same value "left" as LEFT.
     */
    public static final String TOP = "top";
    public static final String BOTTOM = "bottom";
    public static final String CENTER = "center";
    public static final String LEFT = "left";
    public static final String RIGHT = "right";
    public static final String MIDDLE = "middle";
    public static final String VERTICAL = "vertical";
    public static final String HORIZONTAL = "horizontal";
    public static final String CRITERIA = "criteria";
    public static final String OVERLAP = "overlap";
    public static final String OVERLAPDATAINDEX = "overlapDataIndex";
    public static final String RENDERER = "renderer";
    /**
     * Both the name and its string keep the spelling "Seperator", and the string must match
     * whatever reads the key.
     */
    public static final String ARRAYSEPERATOR = "arraySeperator";
    public static final String MODE = "mode";
    public static final String PERCENT_COL = "percent";
    public static final String THOLD_LABEL = "tholdLabel";
    public static final String THOLD_FUNC = "tholdFunc";
    public static final String THOLD_REMOVE_PERCELL = "nopercell";
    public static final String THOLD_FMT_COL_IDX = "fmtColIdx";
    public static final String MARGINTOP = "marginTop";
    public static final String MARGINBOTTOM = "marginBottom";
    public static final String MARGINLEFT = "marginLeft";
    public static final String MARGINRIGHT = "marginRight";
    public static final String H_ALIGN = "hAlign";
    public static final String V_ALIGN = "vAlign";
    /**
     * Equal to LEFT, so either constant produces the same string.
     */
    public static final String TH_ALIGN_LEFT = "left";
    public static final String CLIP = "clip";
    public static final String STEP_AFTER = "step-after";
    public static final String TIMESTAMP = "timestamp";
    public static final String SPECIFIER = "specifier";
    public static final String NULL_SER_INDEXES = "nullSeriesIdx";
    public static final String USER_COLORS = "userColors";
    /**
     * The name is spelt "FOTMAT" while its value is "unitsFormat".
     */
    public static final String UNITS_FOTMAT = "unitsFormat";
    public static final String INTERVAL = "interval";
    public static final String CHARTTYPE = "charttype";
    /**
     * WEIGHTED_WIDTH is "width", and UNIFORM_HEIGHT is "none", the same string as NONE further
     * down.
     */
    public static final String WEIGHTED_WIDTH = "width";
    public static final String UNIFORM_HEIGHT = "none";
    public static final String ORDINAL = "ordinal";
    public static final String NUMERIC = "numeric";
    public static final String TIME = "time";
    public static final String BOLD = "bold";
    public static final String ITALIC = "italic";
    public static final String NORMAL = "normal";
    public static final String CUSTOM_NOTE = "customNote";
    public static final String NAME = "name";
    public static final String GEOCOLIDX = "geocolidx";
    public static final String GEOINFO = "geoInfo";
    
    /**
     * Colour words, kept alongside hex colour strings such as LEGEND_COLOR.
     */
    public static final String TRANSPARENT_CLR = "transparent";
    public static final String GREY_CLR = "grey";
    public static final String WHITE_CLR = "white";
    
    /**
     * DEFAULT_STYLE has the same value as THOLD_SOLID_STYLE; both are "solid".
     */
    public static final int DEFAULT_STROKEWIDTH = 1;
    public static final String DEFAULT_STYLE = "solid";
    
    /**
     * A percentage held as a string rather than a number, so it is passed on as text.
     */
    public static final String LEGEND_MAX_HEIGHT = "15%";
    
    /**
     * The two Y axis margins are equal at 5, and the two no-show margins are equal at 15.
     */
    public static final int YAXIS_MARGIN_RIGHT = 5;
    public static final int YAXIS_MARGIN_LEFT = 5;
    public static final int XAXIS_NO_SHOW_MARGIN_BOTTOM = 15;
    public static final int YAXIS_NO_SHOW_MARGIN_LEFT = 15;
    
    /**
     * Three distinct line style codes, 0, 1 and 2; any code comparing styles depends on these
     * exact ints.
     */
    public static final int NO_LINE_STYLE = 0;
    public static final int DEFAULT_LINE_STYLE = 1;
    public static final int OTHER_LINE_STYLE = 2;
    
    /**
     * Legend font settings, with colours given as six-digit hex strings.
     */
    public static final String LEGEND_FONTFAMILY = "Proxima Nova";
    public static final int LEGEND_FONTSIZE = 13;
    public static final String LEGEND_COLOR = "#000000";
    public static final String LEGEND_HIGHLIGHT_COLOR = "#f2f2f2";

    /**
     * An HTML numeric character reference, so it only shows as intended where the text is rendered
     * as HTML.
     */
    public static final String LEGEND_TICKMARK = "&#10003;";
    public static final String LEGEND_TICK_COLOR = "#ffffff";
    public static final int LEGEND_TICK_SIZE = 11;
    public static final int IMG_LEG_CLR_BOX_SIZE = 14;
    
    /**
     * Colour model words; NONE shares the value "none" with UNIFORM_HEIGHT.
     */
    public static final String DISCRETECONTINUOUS   = "discreteContinuous";
    public static final String DISCRETE             = "discrete";
    public static final String CONTINUOUS           = "continuous";
    public static final String NONE                 = "none";
    public static final String CUSTOM               = "custom";
    
    /**
     * A boxed Integer rather than an int, like the index constants below.
     */
    public static final Integer CONTINUOUS_CLR_MODEL = 2501;
    
    /**
     * Four consecutive values, 3501 to 3504, distinct from each other and from the 2501 of
     * CONTINUOUS_CLR_MODEL.
     */
    public static final Integer PIE_PERCENT_COL_IDX = 3501;
    public static final Integer HUNDRED_PERCENT_CHART = 3502;
    public static final Integer LATLNG_TOOLTIPCOL_IDX = 3503;
    public static final Integer BUBBLEPIE_COL_IDX = 3504;
     
    /**
     * BUBBLEPIE and PACKEDBUBBLE are plain ints, and the three PACKBUBBLE_BY_ values, 1 to 3, are
     * distinct from each other.
     */
    public static final int BUBBLEPIE = 5;
    public static final int PACKEDBUBBLE = 19;
    public static final int PACKBUBBLE_BY_X = 1;
    public static final int PACKBUBBLE_BY_Y = 2;
    public static final int PACKBUBBLE_BY_SIZE = 3;
    /**
     * Cell shape words.
     */
    public static final String HEATMAP_CELL_CIRCLE = "circle";
    public static final String HEATMAP_CELL_SQUARE = "square";
    
    /**
     * COLORBAND_TITLE_MARGIN is one space-separated string of four numbers, kept as text.
     */
    public static final int COLORBAND_CIRCLE_SIZE = 16;
    public static final int COLORBAND_WIDTH = 11;
    public static final int COLORBAND_HEIGHT = 13;
    public static final String COLORBAND_FILTER_CLR = "#ebebeb";
    public static final String COLORBAND_TITLE_MARGIN = "0 0 10 0";
    
    /**
     * Threshold line styles; the solid one equals DEFAULT_STYLE.
     */
    public static final String THOLD_SOLID_STYLE = "solid";
    public static final String THOLD_DASHED_STYLE = "dashed";
    
    /**
     * Threshold stroke values 1 to 3 and a label size of 12.
     */
    public static final int THOLD_STROKE_ONE = 1;
    public static final int THOLD_STROKE_TWO = 2;
    public static final int THOLD_STROKE_THREE = 3;
    public static final int THOLD_LABEL_SIZE = 12;
    
    public static final String QATOOLTIP = "tooltipQA";
    
    /**
     * Labels and a percentage-string height for the geo heat map colour band.
     */
    public static final String GEOHEATMAP_LABEL_LOW = "Low";
    public static final String GEOHEATMAP_LABEL_HIGH = "High";
    public static final String COLORBAND_HEIGHT_GEOHEATMAP = "50%";
    
}
