package com.zoho.reports.analytics.visualization.chart.components;

import com.adventnet.persistence.Row;
import com.adventnet.zoho.za.IndexHashList;
import com.adventnet.zoho.za.ZAConstants;
import com.adventnet.zoho.za.ZDBAnalysisUtil;
import com.adventnet.zoho.za.components.AbstractMetaComponent;
import com.adventnet.zoho.za.operation.ZAOperation;
import com.adventnet.zoho.za.util.JSONRespGenerator;
import com.zoho.reports.analytics.visualization.chart.json.JSOND3;
import com.zoho.reports.analytics.visualization.chart.threshold.DynThresholdUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chart JSON of a chart from its query result: metadata (JSONRespGenerator) and seriesdata,
 * whose chartdata holds the series, each with its name and its points. A point is laid out as the
 * metadata columns say: x, y, then a continuous color, the text, the group columns and the size.
 * Series are split by a categorical color column (one series when there is none), or, for multi-Y
 * charts, one per Y column. Per-cell thresholds and thresholds on other columns follow as series of
 * their own.
 */
public class JSChartComponent extends AbstractMetaComponent
{
	private final boolean multiY;

	public JSChartComponent(boolean multiY)
	{
		this.multiY = multiY;
	}

	@Override
	public Object getModel() throws Exception
	{
		JSONObject json = new JSONObject();
		JSOND3 d3 = new JSOND3(json);
		JSONRespGenerator.getMetaDataJSON(ctx, d3, false, isImgMashup());
		json.put("chart", new JSONObject().put("type", ctx.getGraphName()).put("subtype", ctx.getSubGraphType()));
		JSONArray chartdata = new JSONArray();
		for (Map.Entry<String, JSONArray> series : getSeries().entrySet())
		{
			chartdata.put(new JSONObject().put("seriesname", series.getKey()).put("data", series.getValue()));
		}
		json.put("seriesdata", new JSONObject().put("chartdata", chartdata));
		return addThresholds(json, chartdata.length());
	}

	@Override
	public String[] getSeriesMetaInfo() throws Exception
	{
		return getSeries().keySet().toArray(new String[0]);
	}

	@Override
	public String[] getSeriesMetaInfo(int width, int height) throws Exception
	{
		ctx.getChartDimension().setDimensions(width, height, "AUTO");
		return getSeriesMetaInfo();
	}

	/** The points of the chart by series name, in the order the series first appear. */
	protected LinkedHashMap<String, JSONArray> getSeries() throws Exception
	{
		LinkedHashMap<String, JSONArray> series = new LinkedHashMap<String, JSONArray>();
		List<Object[]> data = ctx.getDataProvider().getDataList();
		List dispNames = (List) ctx.getFromContext(ZAConstants.SRC_COLNAMES);
		int xIdx = ctx.getXIdx();
		int clrIdx = ctx.getFirstClrIdx();
		boolean byClr = !multiY && clrIdx > -1 && ctx.getZAOperation(clrIdx).getClrType() != 2;
		int[] yIdxs = multiY ? ctx.getYIndexes() : new int[] { ctx.getYIdx() };
		for (int yIdx : yIdxs)
		{
			for (Object[] row : data)
			{
				String name = byClr ? String.valueOf(format(row, clrIdx)) : String.valueOf(dispNames.get(yIdx));
				JSONArray points = series.get(name);
				if (points == null)
				{
					points = new JSONArray();
					series.put(name, points);
				}
				points.put(getPoint(row, xIdx, yIdx, byClr ? -1 : clrIdx));
			}
		}
		return series;
	}

	private JSONArray getPoint(Object[] row, int xIdx, int yIdx, int contClrIdx) throws Exception
	{
		JSONArray point = new JSONArray();
		point.put(format(row, xIdx));
		point.put(format(row, yIdx));
		if (contClrIdx > -1)
		{
			point.put(format(row, contClrIdx));
		}
		if (ctx.getTextIdx() != -1)
		{
			point.put(format(row, ctx.getTextIdx()));
		}
		int[] groupIdxs = ctx.getGroupIDX();
		for (int i = 0; groupIdxs != null && i < groupIdxs.length; i++)
		{
			point.put(format(row, groupIdxs[i]));
		}
		if (ctx.getSizeIdx() != -1)
		{
			point.put(format(row, ctx.getSizeIdx()));
		}
		return point;
	}

	/** The value at idx as the chart shows it; null when the chart has no such column. */
	protected Object format(Object[] row, int idx)
	{
		if (idx < 0 || idx >= row.length)
		{
			return JSONObject.NULL;
		}
		ZAOperation opInst = ctx.getZAOperation(idx);
		Object val = row[idx] == null ? null : opInst.getDispVal(row[idx], ctx.getGraphType());
		Object formatted = JSONRespGenerator.formatJsonVal(val, ctx, idx);
		return formatted == null ? JSONObject.NULL : formatted;
	}

	/**
	 * Adds the threshold series of the value axis: per-cell thresholds (from its axis properties)
	 * and thresholds on other columns (ZATholdInst), each against the chart's categories.
	 */
	private JSONObject addThresholds(JSONObject json, int seriesCount) throws Exception
	{
		Row valRow = ctx.getInstanceByIndex(ctx.getYIdx());
		boolean hasOtherColThold = ctx.getZAConfig().containsTable("ZATholdInst") && ctx.getZAConfig().getRows("ZATholdInst").hasNext();
		if (multiY || ctx.getDynThreshold() == null || !ctx.getDynThreshold().getAllowed() || valRow == null
				|| !(hasOtherColThold || DynThresholdUtil.hasPerCellThold(ctx.getPropContext(), "chart.threshold", valRow.get(10).toString())))
		{
			return json;
		}
		Object[] yLblProp = ZDBAnalysisUtil.getAxisProperties(ctx, new int[] { ctx.getYIdx() }, 1);
		IndexHashList catList = new IndexHashList();
		HashMap<Object, Integer> dataPntsMap = new HashMap<Object, Integer>();
		for (Object[] row : ctx.getDataProvider().getDataList())
		{
			Object cat = row[ctx.getXIdx()];
			catList.add(cat);
			Integer count = dataPntsMap.get(cat);
			dataPntsMap.put(cat, count == null ? 1 : count + 1);
		}
		return constructThreshold(json, seriesCount, yLblProp, catList, dataPntsMap);
	}
}
