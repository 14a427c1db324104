package com.zoho.reports.analytics.visualization.chart.components;

import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.util.JSONRespGenerator;

/**
 * Helpers of map charts.
 */
public class JSMapCompUtil
{
	/**
	 * The column labelling each pie of a map-pie chart: the text column when it is aggregated
	 * (one value per location), else -1, since a text per slice cannot label the pie.
	 */
	public static int getValTxtColIdxForMapPie(ChartContext ctx)
	{
		int textIdx = ctx.getTextIdx();
		if (textIdx == -1 || !ctx.getZAOperation(textIdx).isAggregate())
		{
			return -1;
		}
		return JSONRespGenerator.getCorrectionIdx(ctx, textIdx, ctx.getYIdx());
	}
}
