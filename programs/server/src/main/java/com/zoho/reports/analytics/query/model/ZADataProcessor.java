package com.zoho.reports.analytics.query.model;

import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAFieldInstance;
import com.adventnet.zoho.za.expr.ZAExprAggrOperation;
import com.adventnet.zoho.za.rel.model.WindowFnProp;
import com.singularsys.jep.Jep;
import com.singularsys.jep.functions.IllegalParameterException;
import com.zoho.reports.analytics.visualization.chart.threshold.DynamicThreshold;

/**
 * Runs a chart's data query, works out its view formulas, and facts about the fields of that query.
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
		evaluateViewFormulas(dataProvider);
		ctx.setDynThreshold(new DynamicThreshold(ctx, ctx.getXIdx() != -1 && ctx.getYIdx() != -1));
	}

	/**
	 * Works out the view formulas (columns with an expression, jepExpr) of each row from the other
	 * columns of the row, each named vc_ID by its column instance. An empty value enters as NULLOBJ;
	 * a result that is not a number, or is infinite, is left empty.
	 */
	private static void evaluateViewFormulas(ZADataProvider dataProvider) throws Exception
	{
		Jep[] jepExpr = dataProvider.jepExpr;
		for (Object[] row : dataProvider.getDataList())
		{
			for (int i = 0; jepExpr != null && i < jepExpr.length; i++)
			{
				if (jepExpr[i] == null)
				{
					continue;
				}
				for (int j = 0; j < dataProvider.metaRow.length; j++)
				{
					if (jepExpr[j] == null)
					{
						Object val = row[j];
						jepExpr[i].addVariable("vc_" + dataProvider.metaRow[j].get(1), val instanceof Number ? (Object) ((Number) val).doubleValue() : val == null ? ZAExprAggrOperation.NULLOBJ : val);
					}
				}
				Object value;
				try
				{
					value = jepExpr[i].evaluate();
				}
				catch (IllegalParameterException ex)
				{
					value = null;
				}
				row[i] = value instanceof Double && !((Double) value).isNaN() && !((Double) value).isInfinite() ? value : null;
			}
		}
	}

	/** True when the field carries a window function (a function code other than 0). */
	public static boolean isWindowingApplied(ZAFieldInstance field)
	{
		WindowFnProp wfp = field.getWindowFnProp();
		return wfp != null && wfp.getFunCode() != 0;
	}
}
