// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.finder.dbmeta.ColumnType;
import java.util.LinkedHashMap;
import java.util.Map;

/** Finds insights over a chart's points as a whole. */
public final class InsightsFinder
{
	private InsightsFinder()
	{
	}

	/**
	 * The trend of each measure when the x axis is a date column: its total (over colours) at the
	 * first and at the last date of the chart, in axis order. No trend without a date axis or with
	 * fewer than two dates.
	 */
	public static TrendInsightData1 getDateInsights(ChartData1 chartData)
	{
		TrendInsightData1 trendData = new TrendInsightData1();
		InsightColumn x = chartData.getXAxisColumn();
		if (x == null || x.getMetaDataInformation().getColumnType() != ColumnType.DATE)
		{
			return trendData;
		}
		GenericArithmeticHelper helper = new GenericArithmeticHelper();
		for (int m = 0; m < chartData.getMeasureColumns().length; m++)
		{
			Map<String, Numeric> totals = new LinkedHashMap<>();
			for (ChartDataPoints.Point p : chartData.getChartDataPoints().getPoints())
			{
				Numeric value = p.colorValue == null ? (m < p.values.length ? p.values[m] : null) : (m == 0 ? p.values[0] : null);
				if (value != null && Double.isFinite(value.getValue().doubleValue()))
				{
					totals.put(p.xValue, helper.add(totals.get(p.xValue), value));
				}
			}
			if (totals.size() >= 2)
			{
				String[] dates = totals.keySet().toArray(new String[0]);
				String last = dates[dates.length - 1];
				trendData.addTrend(new TrendInsightData1.Trend(m, dates[0], totals.get(dates[0]), last, totals.get(last)));
			}
		}
		return trendData;
	}
}
