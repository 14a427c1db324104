package com.zoho.reports.analytics.visualization.chart.data;

/** A range of numbers that a bucketed category or legend value stands for. */
public class NumericRange
{
	private final Number from;
	private final Number to;

	public NumericRange(Number from, Number to)
	{
		this.from = from;
		this.to = to;
	}

	/** "from - to". */
	@Override
	public String toString()
	{
		return from + " - " + to;
	}
}
