package com.zoho.reports.analytics.visualization.chart.components;

import com.adventnet.zoho.za.components.MetaComponent;

/**
 * Gives a new chart component for each kind of chart. The chart's type itself is read from its
 * ChartContext, so the kinds differ in how they lay out series: by the color column (or in one
 * series), by Y column for multi-Y charts, and by location for maps.
 */
public class ComponentFactory
{
	public MetaComponent getTableComponent()
	{
		return new JSChartComponent(false);
	}

	public MetaComponent getXYComponent()
	{
		return new JSChartComponent(false);
	}

	public MetaComponent getCategoryComponent()
	{
		return new JSChartComponent(false);
	}

	public MetaComponent getCategoryPieComponent()
	{
		return new JSChartComponent(false);
	}

	public MetaComponent getMeaPieComponent()
	{
		return new JSChartComponent(false);
	}

	public MetaComponent getMeaBarComponent()
	{
		return new JSChartComponent(false);
	}

	public MetaComponent getMapComponent()
	{
		return new JSMapChartComponent();
	}

	public MetaComponent getMultiXYComponent()
	{
		return new JSChartComponent(true);
	}

	public MetaComponent getMultiYCategoryComponent()
	{
		return new JSChartComponent(true);
	}

	public MetaComponent getMultiYCategoryPieComponent()
	{
		return new JSChartComponent(true);
	}

	public MetaComponent getMultiYMapComponent()
	{
		return new JSMultiYMapComponent();
	}
}
