package com.zoho.reports.analytics.visualization.chart.threshold;

import com.adventnet.zoho.za.ChartContext;
import com.zoho.reports.analytics.query.model.ZADataProcessor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Queries the data a threshold on another column is drawn from.
 */
public class ThresholdDataAPI
{
	/**
	 * Runs the threshold's own query (thrCtx, the chart's config with the threshold's column on
	 * the value axis) and gives its rows. With an aggregate filter on the chart, the threshold
	 * keeps only the categories the chart itself shows, since the filter cannot be applied to the
	 * threshold's column.
	 */
	public static List<Object[]> getTholdData(ChartContext ctx, ChartContext thrCtx, boolean hasAggFilter) throws Exception
	{
		ZADataProcessor.getQueryResult(thrCtx);
		List<Object[]> data = thrCtx.getDataProvider().getDataList();
		if (!hasAggFilter || ctx.getDataProvider() == null)
		{
			return data;
		}
		Set<Object> shownCats = new HashSet<Object>();
		for (Object[] row : ctx.getDataProvider().getDataList())
		{
			shownCats.add(row[ctx.getXIdx()]);
		}
		List<Object[]> kept = new ArrayList<Object[]>();
		for (Object[] row : data)
		{
			if (shownCats.contains(row[thrCtx.getXIdx()]))
			{
				kept.add(row);
			}
		}
		return kept;
	}
}
