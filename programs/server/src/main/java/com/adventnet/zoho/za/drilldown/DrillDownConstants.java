package com.adventnet.zoho.za.drilldown;

import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The drill flow of a chart's columns: the operations a drill walks through on a date column, and
 * the operation a column of each type starts with.
 */
public interface DrillDownConstants
{
	/** Drilling a date on the time line (ABS) goes from the year to the day; a recurring part of a date (REL) from the quarter to the day. */
	Map<String, List<String>> DEFAULT_DATE_DRILL_FLOW = Collections.unmodifiableMap(new HashMap<String, List<String>>()
	{
		{
			put("ABS", Collections.unmodifiableList(Arrays.asList("YEAR", "ABSQUARTER", "ABSMONTH", "ABSWEEK", "DATE")));
			put("REL", Collections.unmodifiableList(Arrays.asList("QUARTER", "MONTH", "WEEK", "DAY", "HOUR")));
		}
	});

	/** The operation a column of each type is drilled with first. */
	Map<String, String> DEFAULT_ENABLED_OP = Collections.unmodifiableMap(new HashMap<String, String>()
	{
		{
			put("DATE", "YEAR");
			put("DATE_AS_DATE", "YEAR");
			put("PLAIN", "GROUPBY");
			put("MULTI_LINE", "GROUPBY");
			put("EMAIL", "GROUPBY");
			put("URL", "GROUPBY");
			put("BOOLEAN", "GROUPBY");
			put("GEO", "GEO");
			put("NUMBER", "DISCRETE");
			put("POSITIVE_NUMBER", "DISCRETE");
			put("DECIMAL_NUMBER", "DISCRETE");
			put("CURRENCY", "DISCRETE");
			put("PERCENT", "DISCRETE");
			put("AUTO_NUMBER", "DISCRETE");
			put("GEO_NUM", "GEO");
		}
	});

	/** The type name of each column data type id. */
	Map<Long, String> TBL_COLTYPE_MAP = Collections.unmodifiableMap(new HashMap<Long, String>()
	{
		{
			put(ZDBUserDefinedTypeAPI.PLAIN, "PLAIN");
			put(ZDBUserDefinedTypeAPI.MULTI_LINE, "MULTI_LINE");
			put(ZDBUserDefinedTypeAPI.EMAIL, "EMAIL");
			put(ZDBUserDefinedTypeAPI.URL, "URL");
			put(ZDBUserDefinedTypeAPI.NUMBER, "NUMBER");
			put(ZDBUserDefinedTypeAPI.POSITIVE_NUMBER, "POSITIVE_NUMBER");
			put(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER, "DECIMAL_NUMBER");
			put(ZDBUserDefinedTypeAPI.CURRENCY, "CURRENCY");
			put(ZDBUserDefinedTypeAPI.PERCENT, "PERCENT");
			put(ZDBUserDefinedTypeAPI.DATE, "DATE");
			put(ZDBUserDefinedTypeAPI.BOOLEAN, "BOOLEAN");
			put(ZDBUserDefinedTypeAPI.AUTO_NUMBER, "AUTO_NUMBER");
			put(ZDBUserDefinedTypeAPI.GEO, "GEO");
			put(ZDBUserDefinedTypeAPI.GEO_NUM, "GEO_NUM");
			put(ZDBUserDefinedTypeAPI.DATE_AS_DATE, "DATE_AS_DATE");
		}
	});

	/** The operations a dimension offers by its add-on type. */
	JSONObject CAT_OPR_JSON = new JSONObject()
			.put("DIMENSIONAL", new JSONArray(Arrays.asList("GROUPBY")))
			.put("CATEGORICAL", new JSONArray(Arrays.asList("GROUPBY")))
			.put("GEO_NUM", new JSONArray(Arrays.asList("GEO", "DISCRETE")));
}
