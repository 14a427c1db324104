// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.insights;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The insights found in a chart's data: for each measure, the highest and the lowest value, over
 * the points of all dimensions and over each dimension's totals alike (a total is a point with
 * the other dimensions blank).
 */
public class Insight2
{
	/** The highest and lowest value of one measure over points that give the same dimensions. */
	static final class Extremes
	{
		final int measureIndex;
		String[] highestAt;
		Numeric highest;
		String[] lowestAt;
		Numeric lowest;

		Extremes(int measureIndex)
		{
			this.measureIndex = measureIndex;
		}
	}

	private final InsightColumn[] dimensionColumns;
	private final InsightColumn[] measureColumns;
	private final Map<String, Extremes> extremes = new LinkedHashMap<>();

	Insight2(InsightColumn[] dimensionColumns, InsightColumn[] measureColumns)
	{
		this.dimensionColumns = dimensionColumns;
		this.measureColumns = measureColumns;
	}

	void update(String[] dimensionValues, Numeric value, int measureIndex)
	{
		if (value == null || Double.isNaN(value.getValue().doubleValue()))
		{
			return;
		}
		StringBuilder given = new StringBuilder().append(measureIndex).append(':');
		for (String v : dimensionValues)
		{
			given.append(v == null || v.isEmpty() ? '-' : '+');
		}
		Extremes e = extremes.computeIfAbsent(given.toString(), k -> new Extremes(measureIndex));
		double d = value.getValue().doubleValue();
		if (e.highest == null || d > e.highest.getValue().doubleValue())
		{
			e.highest = value;
			e.highestAt = dimensionValues;
		}
		if (e.lowest == null || d < e.lowest.getValue().doubleValue())
		{
			e.lowest = value;
			e.lowestAt = dimensionValues;
		}
	}

	List<Extremes> getExtremes()
	{
		return new ArrayList<>(extremes.values());
	}

	InsightColumn[] getDimensionColumns()
	{
		return dimensionColumns;
	}

	InsightColumn[] getMeasureColumns()
	{
		return measureColumns;
	}
}
