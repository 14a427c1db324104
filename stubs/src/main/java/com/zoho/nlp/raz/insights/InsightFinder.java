// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.insights;

/** Finds insights in a chart's data as its points are given. */
public class InsightFinder
{
	private final Insight2 insight;

	public InsightFinder(InsightColumn[] dimensionColumns, InsightColumn[] measureColumns)
	{
		this.insight = new Insight2(dimensionColumns, measureColumns);
	}

	/** Takes a point: its dimension values (blank for a total over a dimension) and the value of a measure. */
	public void updateInsight(String[] dimensionValues, Numeric value, int measureIndex)
	{
		insight.update(dimensionValues, value, measureIndex);
	}

	public Insight2 getInsight()
	{
		return insight;
	}
}
