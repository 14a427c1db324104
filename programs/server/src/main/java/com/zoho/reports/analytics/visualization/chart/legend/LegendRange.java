package com.zoho.reports.analytics.visualization.chart.legend;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The custom ranges of a chart's colour legend (ZALegendRange rows: lower bound, upper bound, label),
 * in their stored order, and the lowest and highest bound any of them names; an open range starts
 * below the lowest or ends above the highest.
 */
public class LegendRange
{
	private final List<Object[]> ranges = new ArrayList<Object[]>();
	private double minRange = Double.NaN;
	private double maxRange = Double.NaN;

	public void setLegendRanges(DataObject config) throws Exception
	{
		ranges.clear();
		minRange = Double.NaN;
		maxRange = Double.NaN;
		Iterator<Row> it = config.getRows("ZALegendRange");
		while (it.hasNext())
		{
			Row row = it.next();
			Object min = row.get(3);
			Object max = row.get(4);
			ranges.add(new Object[] {min, max, row.get(5)});
			for (Object bound : new Object[] {min, max})
			{
				if (bound != null)
				{
					double value = ((Number) bound).doubleValue();
					minRange = Double.isNaN(minRange) ? value : Math.min(minRange, value);
					maxRange = Double.isNaN(maxRange) ? value : Math.max(maxRange, value);
				}
			}
		}
	}

	public List<Object[]> getLegendRanges()
	{
		return ranges;
	}

	public double getMinRange()
	{
		return minRange;
	}

	public double getMaxRange()
	{
		return maxRange;
	}
}
