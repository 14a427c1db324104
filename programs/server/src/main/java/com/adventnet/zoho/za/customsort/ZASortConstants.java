package com.adventnet.zoho.za.customsort;

/**
 * Keys under which a chart keeps the notes it shows about its sort: that the default sort was
 * used, or that the chart type or the text axis changed the sort.
 */
public interface ZASortConstants
{
	String ZAS_DEFAULT_SORT_MESSAGE = "ZAS_DEFAULT_SORT_MESSAGE";
	String CHART_TYPE_CHANGE = "CHART_TYPE_CHANGE";
	String TEXTAXIS_CHANGE = "TEXTAXIS_CHANGE";
}
