package com.adventnet.zoho.za;

/**
 * What a chart context knows of the query of its report beyond the chart's own config; one per
 * context (ChartContext.getQueryContext). No caller reads anything of it yet.
 */
public class QueryContext
{
}
