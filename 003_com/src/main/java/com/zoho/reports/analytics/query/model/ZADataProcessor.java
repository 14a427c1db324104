package com.zoho.reports.analytics.query.model;

import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAFieldInstance;
import com.adventnet.zoho.za.rel.model.WindowFnProp;
import com.zoho.reports.analytics.visualization.chart.threshold.DynamicThreshold;

/**
 * Runs a chart's data query and facts about the fields of that query.
 */
public class ZADataProcessor
{
	/**
	 * Runs the chart's query (ZAQueryProcessor) and hands its result to the ChartContext, which
	 * lays out its columns by the result; the chart's thresholds are then drawn from it (where the
	 * chart has both axes).
	 */
	public static void getQueryResult(ChartContext ctx) throws Exception
	{
		ZAQueryProcessor qp = new ZAQueryProcessor(ctx);
		ZADataProvider dataProvider = qp.process();
		ctx.setChartQuery(qp.getQueryIO().getSQL());
		ctx.updateReportInfo(dataProvider, qp);
		ctx.setDynThreshold(new DynamicThreshold(ctx, ctx.getXIdx() != -1 && ctx.getYIdx() != -1));
	}

	/** True when the field carries a window function (a function code other than 0). */
	public static boolean isWindowingApplied(ZAFieldInstance field)
	{
		WindowFnProp wfp = field.getWindowFnProp();
		return wfp != null && wfp.getFunCode() != 0;
	}
}
