// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.insights;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Tells a chart's insights in sentences of HTML (in English): where each measure is highest and
 * lowest, and how it changed over the dates of the chart.
 */
public class InsightNarratorEngine
{
	private final Insight2 insight;
	private final Locale locale;

	public InsightNarratorEngine(Insight2 insight, TimeZone timeZone, Locale locale)
	{
		this.insight = insight;
		this.locale = locale;
	}

	public InsightNarrator getInsightNarrator()
	{
		StringBuilder html = new StringBuilder();
		InsightColumn[] measures = insight.getMeasureColumns();
		for (Insight2.Extremes e : insight.getExtremes())
		{
			if (e.measureIndex >= measures.length || e.highest == null)
			{
				continue;
			}
			String measure = escape(measures[e.measureIndex].getName());
			html.append("<p>The highest ").append(measure).append(" is ").append(format(e.highest, locale)).append(" for ").append(describe(e.highestAt))
				.append(", and the lowest is ").append(format(e.lowest, locale)).append(" for ").append(describe(e.lowestAt)).append(".</p>");
		}
		return new InsightNarrator(html.toString());
	}

	/** Each measure's change from the first date of the chart to the last, with the change in percent where the first value is not zero. */
	public static String getNarratedTrendInsights(TrendInsightData1 trendData, InsightColumn[] measureColumns, TimeZone timeZone, Locale locale)
	{
		StringBuilder html = new StringBuilder();
		for (TrendInsightData1.Trend t : trendData.getTrends())
		{
			if (t.measureIndex >= measureColumns.length)
			{
				continue;
			}
			BigDecimal first = new BigDecimal(t.firstValue.toString());
			BigDecimal last = new BigDecimal(t.lastValue.toString());
			int direction = last.compareTo(first);
			html.append("<p>").append(escape(measureColumns[t.measureIndex].getName())).append(direction > 0 ? " rose" : direction < 0 ? " fell" : " stayed")
				.append(" from ").append(format(t.firstValue, locale)).append(" in ").append(escape(t.firstX)).append(" to ").append(format(t.lastValue, locale))
				.append(" in ").append(escape(t.lastX));
			if (first.signum() != 0 && direction != 0)
			{
				BigDecimal percent = last.subtract(first).multiply(BigDecimal.valueOf(100)).divide(first.abs(), 1, RoundingMode.HALF_UP);
				html.append(" (").append(percent.signum() > 0 ? "+" : "").append(percent.toPlainString()).append("%)");
			}
			html.append(".</p>");
		}
		return html.toString();
	}

	private static String describe(String[] dimensionValues)
	{
		List<String> given = new ArrayList<>();
		for (String v : dimensionValues)
		{
			if (v != null && !v.isEmpty())
			{
				given.add(escape(v));
			}
		}
		return given.isEmpty() ? "all" : String.join(", ", given);
	}

	private static String format(Numeric value, Locale locale)
	{
		return escape(NumberFormat.getNumberInstance(locale).format(value.getValue()));
	}

	private static String escape(String text)
	{
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
