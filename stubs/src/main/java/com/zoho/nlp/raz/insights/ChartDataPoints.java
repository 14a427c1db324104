// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.insights;

import java.util.ArrayList;
import java.util.List;

/** The points of a chart in axis order: the x value, the colour value (null without a colour axis) and the measure values. */
public class ChartDataPoints
{
	static final class Point
	{
		final String xValue;
		final String colorValue;
		final Numeric[] values;

		Point(String xValue, String colorValue, Numeric[] values)
		{
			this.xValue = xValue;
			this.colorValue = colorValue;
			this.values = values;
		}
	}

	private final List<Point> points = new ArrayList<>();

	public void addChartDataPoints(String xValue, String colorValue, Numeric[] values)
	{
		points.add(new Point(xValue, colorValue, values));
	}

	List<Point> getPoints()
	{
		return points;
	}
}
