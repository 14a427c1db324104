// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.insights;

/** A chart's columns and points. */
public class ChartData1
{
	private final InsightColumn xAxisColumn;
	private final InsightColumn colorAxisColumn;
	private final InsightColumn[] measureColumns;
	private final ChartDataPoints chartDataPoints;

	public ChartData1(InsightColumn xAxisColumn, InsightColumn colorAxisColumn, InsightColumn[] measureColumns, ChartDataPoints chartDataPoints)
	{
		this.xAxisColumn = xAxisColumn;
		this.colorAxisColumn = colorAxisColumn;
		this.measureColumns = measureColumns;
		this.chartDataPoints = chartDataPoints;
	}

	public InsightColumn[] getMeasureColumns()
	{
		return measureColumns;
	}

	InsightColumn getXAxisColumn()
	{
		return xAxisColumn;
	}

	ChartDataPoints getChartDataPoints()
	{
		return chartDataPoints;
	}
}
