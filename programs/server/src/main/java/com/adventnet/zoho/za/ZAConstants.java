package com.adventnet.zoho.za;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Constants of the analysis engine: the data model codes, the chart types and the presentation
 * constants it builds on, the keys under which a ChartContext keeps its working values, and the rule
 * tables that decide which charts a set of dropped columns allows.
 */
public interface ZAConstants extends ZADataConstants, ZAChartTypes, ZAUIConstants
{
	// keys of values kept in a ChartContext
	String SRC_COLNAMES = "SRC_COLNAMES";
	String DATAEXCEED_MESSAGE = "DATAEXCEED_MESSAGE";
	String CATEGORY_CHART_TYPE = "CATEGORY_CHART_TYPE";
	String INST_BY_IDX = "INST_BY_IDX";
	String GROUPED_ROWS_INST = "GROUPED_ROWS_INST";
	String ROW_ALIAS = "ROW_ALIAS";
	String LABEL_PROPS = "LABEL_PROPS";
	String ZA_CONSOLIDATED_MESSAGE = "ZA_CONSOLIDATED_MESSAGE";
	String NULL_REMCOLS = "NULL_REMCOLS";
	String ORDER_VS_VIEWCOLINST = "ORDER_VS_VIEWCOLINST";
	String ROWLIST_BY_AXISTYPE = "ROWLIST_BY_AXISTYPE";
	String LEGEND_MODEL = "LEGEND_MODEL";
	String DATA_ARRAY = "DATA_ARRAY";
	String CAN_SPLIT = "CAN_SPLIT";

	/** Operations whose values a chart draws on a time scale. */
	Set<Integer> TIME_DATATYPE = Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(DATE, TIMESTAMP, ABSMONTH, ABSWEEK, ABSQUARTER, MI_DATE, MX_DATE)));

	/** Operations whose values a chart draws on a linear scale. */
	Set<Integer> NUMERIC_DATATYPE = Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(SUM, MAX, MIN, AVG, STD, COUNT, CONTINUOUS, MEDIAN_OPR, MODE_OPR, VIEWFORMULA, AGG_FORMULA)));

	/** The database's week start day (1 Sunday, 2 Monday) as the mode of SQL yearweek(). */
	Map<Integer, Integer> WKPROP_TO_SQLMODE = Collections.unmodifiableMap(new HashMap<Integer, Integer>()
	{
		{
			put(1, 0);
			put(2, 1);
		}
	});

	/** A ${name} reference to a variable. */
	Pattern VAR_NAME_PATTERN = Pattern.compile("\\$\\{([^}]+)\\}");

	/**
	 * Chart rules. A rule has 27 slots: 0 to 4 match the columns on X, Y, colour, text and group (3
	 * any column, 5 none or a measure, 6 none or a dimension, 7 none or an aggregate, 8 an aggregate
	 * or an expression, else the data type's code); 6 is the meta type, 7 the default graph, and 8 to
	 * 26 the meta type to use for each graph, 111 where that graph is not allowed. These tables are
	 * the plainest ones the matchers accept: one rule that takes any columns and opens the tabular
	 * chart (8) with the category layout (meta type 3); the map rule opens the map charts with the map
	 * layout (meta type 7).
	 */
	int[][] RULES = { tableRule() };

	int[][] MULTI_Y_RULES = { tableRule() };

	int[] SUMMARY_VIEW_RULE = tableRule();

	int[] DUMMY_LATLNG_RULE = latLngRule();

	static int[] tableRule()
	{
		int[] rule = new int[27];
		Arrays.fill(rule, 111);
		Arrays.fill(rule, 0, 5, 3);
		rule[5] = 0;
		rule[6] = 3;
		rule[7] = TABLE_CHART;
		rule[TABLE_CHART] = 3;
		return rule;
	}

	static int[] latLngRule()
	{
		int[] rule = tableRule();
		rule[6] = 7;
		rule[7] = MAPSCATTER;
		rule[MAPSCATTER] = 7;
		rule[MAPBUBBLE] = 7;
		return rule;
	}
}
