package com.zoho.reports.analytics.visualization.chart.components;

/**
 * The chart JSON of a map chart with several Y columns, one series each; its unplaceable locations
 * are those of the single-Y map.
 */
public class JSMultiYMapComponent extends JSMapChartComponent
{
	public JSMultiYMapComponent()
	{
		super(true);
	}
}
