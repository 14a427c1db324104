// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.insights;

import java.util.ArrayList;
import java.util.List;

/** How each measure of a chart over dates changed from its first date to its last. */
public class TrendInsightData1
{
	static final class Trend
	{
		final int measureIndex;
		final String firstX;
		final Numeric firstValue;
		final String lastX;
		final Numeric lastValue;

		Trend(int measureIndex, String firstX, Numeric firstValue, String lastX, Numeric lastValue)
		{
			this.measureIndex = measureIndex;
			this.firstX = firstX;
			this.firstValue = firstValue;
			this.lastX = lastX;
			this.lastValue = lastValue;
		}
	}

	private final List<Trend> trends = new ArrayList<>();

	void addTrend(Trend trend)
	{
		trends.add(trend);
	}

	List<Trend> getTrends()
	{
		return trends;
	}
}
