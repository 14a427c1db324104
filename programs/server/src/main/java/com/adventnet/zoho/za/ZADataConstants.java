package com.adventnet.zoho.za;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Codes of the analysis data model. A column instance stores its axis (ZAViewColInst column 7), its
 * data type (column 5), its add-on type (column 6) and its operation (column 4) as names; the code
 * of each is the name's String hash code, so a stored name compares to these constants through
 * name.hashCode(). They are written as literals so that they can serve as case labels.
 */
public interface ZADataConstants
{
	// axes a column instance can be dropped on
	int XAXIS = 83293177; // "XAXIS".hashCode()
	int YAXIS = 84216698; // "YAXIS".hashCode()
	int COLORAXIS = 472956260; // "COLORAXIS".hashCode()
	int TEXTAXIS = -220610994; // "TEXTAXIS".hashCode()
	int SIZEAXIS = 1629998882; // "SIZEAXIS".hashCode()
	int GROUP = 68091487; // "GROUP".hashCode()
	int THRESHOLD = 1241117771; // "THRESHOLD".hashCode()
	int LATLNG = -2056544986; // "LATLNG".hashCode()

	// data types and add-on types of a column
	int DIMENSIONAL = 2112441329; // "DIMENSIONAL".hashCode()
	int MEASURE = 1656303934; // "MEASURE".hashCode()
	int NUMBER = -1981034679; // "NUMBER".hashCode()
	int CATEGORICAL = -604698624; // "CATEGORICAL".hashCode()
	int ABSDATECATEGORICAL = 1083030784; // "ABSDATECATEGORICAL".hashCode()
	int STRINGCONTINUOUS = -775818784; // "STRINGCONTINUOUS".hashCode()

	// operations: the code is the hash of the operation name that is persisted
	int SUM = 82475; // "SUM".hashCode()
	int MAX = 76100; // "MAX".hashCode()
	int MIN = 76338; // "MIN".hashCode()
	int AVG = 65202; // "AVG".hashCode()
	int STD = 82435; // "STD".hashCode()
	int COUNT = 64313583; // "COUNT".hashCode()
	int DISCRETE = 1055885049; // "DISCRETE".hashCode()
	int CONTINUOUS = 864206607; // "CONTINUOUS".hashCode()
	int MEDIAN_OPR = -2024701686; // "MEDIAN".hashCode()
	int MODE_OPR = 687674723; // "STATS_MODE".hashCode()
	int MI_DATE = 1798060145; // "MI_DATE".hashCode()
	int MX_DATE = -2067469886; // "MX_DATE".hashCode()
	int VIEWFORMULA = -198682879; // "VIEWFORMULA".hashCode()
	int AGG_FORMULA = 1013256168; // "AGG_FORMULA".hashCode()
	int GROUPBY = 1011411702; // "GROUPBY".hashCode()
	int GROUPBY_BOOLEAN = 918041535; // "GROUPBY_BOOLEAN".hashCode()
	int MEACATEGORY = 2006850983; // "MEACATEGORY".hashCode()
	int GEO = 70449; // "GEO".hashCode()
	int YEAR = 2719805; // "YEAR".hashCode()
	int ABSMONTH = -1785982642; // "ABSMONTH".hashCode()
	int ABSQUARTER = 1072370170; // "ABSQUARTER".hashCode()
	int ABSWEEK = -472966330; // "ABSWEEK".hashCode()
	int DATE = 2090926; // "DATE".hashCode()
	int TIMESTAMP = -1453246218; // "TIMESTAMP".hashCode()
	int QUARTER = 1369386636; // "QUARTER".hashCode()
	int WEEK = 2660340; // "WEEK".hashCode()
	int WEEK_2 = -1738377561; // "WEEK_2".hashCode()
	int DAY = 67452; // "DAY".hashCode()
	int HOUR = 2223588; // "HOUR".hashCode()
	int MONTH = 73542240; // "MONTH".hashCode()
	int MONTH_2 = 1954618899; // "MONTH_2".hashCode()
	int MONTH_3 = 1954618900; // "MONTH_3".hashCode()
	int MONTH_4 = 1954618901; // "MONTH_4".hashCode()
	int MONTH_5 = 1954618902; // "MONTH_5".hashCode()
	int MONTH_6 = 1954618903; // "MONTH_6".hashCode()
	int MONTH_7 = 1954618904; // "MONTH_7".hashCode()
	int MONTH_8 = 1954618905; // "MONTH_8".hashCode()
	int MONTH_9 = 1954618906; // "MONTH_9".hashCode()
	int MONTH_10 = 463643742; // "MONTH_10".hashCode()
	int MONTH_11 = 463643743; // "MONTH_11".hashCode()
	int MONTH_12 = 463643744; // "MONTH_12".hashCode()
	int WEEKDAY = 1944845064; // "WEEKDAY".hashCode()
	int WEEKDAY_2 = 685335739; // "WEEKDAY_2".hashCode()
	int WEEKDAY_3 = 685335740; // "WEEKDAY_3".hashCode()
	int WEEKDAY_4 = 685335741; // "WEEKDAY_4".hashCode()
	int WEEKDAY_5 = 685335742; // "WEEKDAY_5".hashCode()
	int WEEKDAY_6 = 685335743; // "WEEKDAY_6".hashCode()
	int WEEKDAY_7 = 685335744; // "WEEKDAY_7".hashCode()

	/**
	 * The format type of each operation's values, which picks how they are formatted and filtered:
	 * 1 month and year, 3 quarter and year, 5 week and year, 9 year (absolute dates, with predefined
	 * seasonal filters; years print without grouping), 11 date, 12 date and time, 13 month, 14 week of
	 * a two-week cycle, 15 quarter, 16 week, 17 day, 18 weekday, 19 hour (the parts of a date, shown
	 * through labels), 30 and up the aggregates and groupings.
	 */
	Map<Integer, Integer> OPERATION_VS_TYPE_MAP = Collections.unmodifiableMap(new HashMap<Integer, Integer>()
	{
		{
			put(ABSMONTH, 1);
			put(ABSQUARTER, 3);
			put(ABSWEEK, 5);
			put(YEAR, 9);
			put(DATE, 11);
			put(TIMESTAMP, 12);
			put(MI_DATE, 11);
			put(MX_DATE, 11);
			for (int code : new int[] { MONTH, MONTH_2, MONTH_3, MONTH_4, MONTH_5, MONTH_6, MONTH_7, MONTH_8, MONTH_9, MONTH_10, MONTH_11, MONTH_12 })
			{
				put(code, 13);
			}
			put(WEEK_2, 14);
			put(QUARTER, 15);
			put(WEEK, 16);
			put(DAY, 17);
			for (int code : new int[] { WEEKDAY, WEEKDAY_2, WEEKDAY_3, WEEKDAY_4, WEEKDAY_5, WEEKDAY_6, WEEKDAY_7 })
			{
				put(code, 18);
			}
			put(HOUR, 19);
			put(SUM, 30);
			put(MAX, 31);
			put(MIN, 32);
			put(AVG, 33);
			put(STD, 34);
			put(COUNT, 35);
			put(DISCRETE, 36);
			put(CONTINUOUS, 37);
			put(MEDIAN_OPR, 38);
			put(MODE_OPR, 39);
			put(VIEWFORMULA, 40);
			put(AGG_FORMULA, 41);
			put(GROUPBY, 50);
			put(GROUPBY_BOOLEAN, 51);
			put(MEACATEGORY, 52);
			put(GEO, 53);
		}
	});

	/** Font families of older saved charts and the families that replace them. */
	Map<String, String> OLD_TO_NEW_FONT_FAMILY = Collections.unmodifiableMap(new HashMap<String, String>()
	{
		{
			put("SansSerif", "Arial");
			put("Serif", "Times New Roman");
			put("Monospaced", "Courier New");
			put("Dialog", "Arial");
			put("DialogInput", "Courier New");
			put("Arial Unicode MS", "Arial");
		}
	});
}
