/*
 * Holds the shared chart vocabulary: integer codes for chart types, hashed names for subtypes,
 * string tables indexed by type code, combo series kinds and sort option keys. It also defines
 * sets that group chart types by capability. Classes such as ZAChartConfigUtil implement this
 * interface to use these names unqualified.
 */
package com.adventnet.zoho.za;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public interface ZAChartTypes {
	
	/*Chart Types*/
	
    public static final int BUBBLEPIE = 5;
    public static final int TABLE_CHART = 8;
	public static final int PIE = 9;
	public static final int BAR = 10;
	public static final int STACKED_BAR = 11;
	public static final int LINE = 12;
	public static final int SCATTER = 13;
	public static final int CONTINGENCY = 14;
	public static final int AREA = 15;
	public static final int STACKED_AREA = 16;
	public static final int WEB = 17;
	public static final int COMBO = 18;
	public static final int MAPSCATTER = 19;
	public static final int BUBBLE = 20;
	public static final int MAPBUBBLE = 21;
	public static final int MAPAREA = 22;
	public static final int MAPPIE = 23;
    public static final int MAPPIEBUBBLE = 24;
     public static final int HEATMAP = 25;
     public static final int AREA_RANGE = 27;
     public static final int GEOHEATMAP = 26;
    
    /**
     * Each subtype constant is the String hashCode of its name, so a subtype string can be matched
     * by comparing its hashCode with these ints.
     */
    public static final int ST_STEP = "STEP".hashCode();
    public static final int ST_POINT = "POINT".hashCode();
    public static final int ST_WPOINT = "WPOINT".hashCode();
    public static final int ST_WFILL = "WFILL".hashCode();
    public static final int ST_SEMIPIE = "SEMIPIE".hashCode();
    public static final int ST_RING = "RING".hashCode();
    public static final int ST_SEMIRING = "SEMIRING".hashCode();
    public static final int ST_FUNNEL = "FUNNEL".hashCode();
    public static final int ST_PYRAMID = "PYRAMID".hashCode();
    public static final int ST_STEPPOINT = "STEPPOINT".hashCode();
    public static final int ST_BAR = "BAR".hashCode();
    public static final int ST_SBR = "SBR".hashCode();
    public static final int ST_BAR3D = "BAR3D".hashCode();
    public static final int ST_SBR3D = "SBR3D".hashCode();
     
    public static final int ST_SPLINE = "SPLINE".hashCode();
    public static final int ST_SPLINEWPOINT = "SPLINEWPOINT".hashCode();
    public static final int ST_SPLINEAREA = "SPAREA".hashCode();
    public static final int ST_SPLINEAREAWPOINT = "SPAREAWPOINT".hashCode();
    public static final int ST_STKSPLINEAREA = "STSPAREA".hashCode();
    public static final int ST_STKSPLINEAREAWPOINT = "STSPAREAWPOINT".hashCode();
     
    public static final int ST_SCATTER = "STSCATTER".hashCode();
    public static final int ST_PACKEDBUBBLE = "PACKEDBUBBLE".hashCode();
    public static final int ST_BUBBLEPIE = "BUBBLEPIE".hashCode();
    public static final int ST_BUTTERFLY = "BUTTERFLY".hashCode();
	
	
	public static final String[] strMetaType = {"Contingency","XYSymbolic","XY","Category chart","Category Pie","Measure Pie","Measure Bar"};	
	/**
	 * STRGRAPH is indexed by chart type code, so STRGRAPH[9] is PIE, STRGRAPH[18] is COMBO and
	 * STRGRAPH[26] is GEOHEATMAP. Slots 1 to 6 are empty, and slots 0 and 7 hold BEST. GRAPHNAME
	 * below holds display names under the same indexes, so both arrays must change together.
	 */
	public static final String[] STRGRAPH = 
		new String[] {"BEST","","","","","","","BEST","TABLE_CHART","PIE","BAR","SBR","LINE","SCATTER","CONTINGENCY","AREA","SAREA","WEB","COMBO","MAPSCATTER","BUBBLE", "MAPBUBBLE","MAPAREA","MAPPIE","MAPPIEBUBBLE","HEATMAP","GEOHEATMAP"};
	
	public static final String[] GRAPHNAME = 
		new String[] {"BEST","","","","","","","BEST","Table Chart","Pie","Bar","Stacked Bar","Line","Scatter","Pivot","Area","Stacked Area","Web","Combo","MAPSCATTER","Bubble","MAPBUBBLE","MAPAREA","MAPPIE","MAPPIEBUBBLE","HEATMAP","GEOHEATMAP"};

	/**
	 * Without modifiers an interface field is still public, static and final. The set holds every
	 * STRGRAPH entry, so the empty string and BEST also count as allowed.
	 */
	Set ALLOWED_CHART_TYPES = Collections.unmodifiableSet(new HashSet<String>() {{ for (String type : STRGRAPH) { add(type); } }});

	/**
	 * strMetaType gives labels for codes 0 to 6. These small numbers recur in the groups below;
	 * XY_TYPE, CONTINUOUS_CHART and SIMPLE_TABLE are all 2, so a value has meaning only within its
	 * own group.
	 */
	public static final int CONTINGENCT_TYPE = 0;
	public static final int XYSYMBOLIC_TYPE = 1;
	public static final int XY_TYPE =2;
	public static final int CATEGORY_CHART=3;
	public static final int CAT_PIE=4;
	public static final int MEA_PIE=5;
	public static final int MEA_BAR=6; 
	public static final int CAT_MAPCHART=7;

    public static final int CONTINUOUS_CHART=2;
	public static final int MEASURE_TABLE=5;
	public static final int SIMPLE_TABLE=2;
	public static final int MULTI_CONTINGENCY_TYPE = 0;
	public static final int MULTI_CATEGORY_TYPE=1;
	public static final int MULTI_XY_TYPE=2;
	public static final int NOT_SUPPORTED=111;
	
	/**
	 * constructComboSubGraphType reads these kind numbers from ZAComboMultiY rows. It turns 0 to 4
	 * into BAR/SBR, LINE/SPLINE/STEP, AREA/SAREA, BUBBLE/BUBBLEPIE and SCATTER parts.
	 */
	public static final int COMBO_BAR = 0;
    public static final int COMBO_LINE = 1;
    public static final int COMBO_AREA = 2;
    public static final int COMBO_BUBBLE = 3;
    public static final int COMBO_SCATTER = 4;

	/**
	 * new Integer creates distinct objects, so these keys must be compared with equals or after
	 * unboxing, not with ==.
	 */
	public  static final Integer ORDERBY_COL =new Integer(601);
	public  static final Integer ORDERBY_TYPE =new Integer(602);
    public  static final Integer SORT_TYPE =new Integer(603);
    public  static final Integer SORT_AXIS =new Integer(604);
    public  static final Integer SORT_DATAMAP =new Integer(605);

    /**
     * Maps a chart type code to a second number; for example, PIE (9) maps to 8 and LINE (12) to
     * 11. TABLE_CHART, CONTINGENCY and COMBO have no entry, so get returns null for them.
     */
    public static final Map<Integer, Integer> ZCCHARTID_MAP = Collections.unmodifiableMap(new HashMap<Integer, Integer>(){
        {
          put(25, 3);
          put(5, 5);
          put(9, 8);
          put(12, 11);
          put(10, 9);
          put(11, 10);
          put(13, 12);
          put(15, 14);
          put(16, 15);
          put(17, 16);
          put(20, 20);
          put(27, 21);
          put(19, 23);
          put(21,22);
          put(22, 25);
          put(23, 28);
          put(24, 29);
          put(26, 34);
        }
    });

    /**
     * Membership sets keyed by chart type code; they are plain HashSets built from boxed Integer
     * values, so contains needs an int or Integer code.
     */
    public static final Set<Integer> CHARTS_WITHOUT_AXIS = new HashSet(Arrays.asList(PIE,WEB));
    public static final Set<Integer> XYCOMPONENT_CHARTS = new HashSet(Arrays.asList(LINE,SCATTER,AREA,STACKED_AREA,BUBBLE,HEATMAP));
    public static final Set<Integer> CHARTS_WITH_SIZE =  new HashSet(Arrays.asList(BUBBLE,HEATMAP,MAPBUBBLE,MAPPIEBUBBLE));
    public static final Set<Integer> RANGE_SUPPORTED_CHARTS =  new HashSet(Arrays.asList(LINE,SCATTER,AREA,BUBBLE,BAR,COMBO,STACKED_BAR,STACKED_AREA));
}
