package com.zoho.reports.analytics.visualization.chart.threshold;

import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.IndexHashList;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The thresholds of one chart: whether they are drawn, the per-cell values of its measure columns
 * (ThresholdObject, built from the chart's query result on first use), the column of metadata that
 * formats a threshold by the axis it is drawn against, and, under lazy loading, where the
 * thresholds still to be filled sit in the chart JSON.
 */
public class DynamicThreshold
{
	/** The index of the axis a threshold is drawn against, to the metadata column that formats it. */
	public HashMap<Integer, Integer> formatMap = new HashMap<Integer, Integer>();

	private final ChartContext ctx;
	private final boolean allowed;
	private boolean dynamicFunction = false;
	private final HashMap<Integer, ThresholdObject> tholdObjects = new HashMap<Integer, ThresholdObject>();
	private IndexHashList tickLabels;
	private final JSONObject lazyTholdInfo = new JSONObject();

	public DynamicThreshold(ChartContext ctx, boolean allowed)
	{
		this.ctx = ctx;
		this.allowed = allowed;
	}

	public boolean getAllowed()
	{
		return allowed;
	}

	/** Set when a threshold's value is a function of the data rather than a fixed number. */
	public void setDynamicFunction(boolean dynamicFunction)
	{
		this.dynamicFunction = dynamicFunction;
	}

	/**
	 * The per-category values of the measure at valIdx, by the category on the other axis (the X
	 * index for a Y measure, else the Y index).
	 */
	public ThresholdObject getThresholdObject(int valIdx)
	{
		ThresholdObject tholdObj = tholdObjects.get(valIdx);
		if (tholdObj == null)
		{
			int catIdx = valIdx == ctx.getYIdx() ? ctx.getXIdx() : ctx.getYIdx();
			List<Object[]> data = ctx.getDataProvider().getDataList();
			tholdObj = new ThresholdObject(data, catIdx, valIdx);
			tholdObjects.put(valIdx, tholdObj);
		}
		return tholdObj;
	}

	/** The categories of the chart in the order they are drawn. */
	public void setTickLabels(IndexHashList tickLabels)
	{
		this.tickLabels = tickLabels;
	}

	/** Under lazy loading: the threshold propName on axis is drawn as series seriesIdx, to be filled later. */
	public void setPerCellTholdInfo(String propName, String axis, int seriesIdx)
	{
		putLazyInfo("PERCELL", propName, new Object[] { axis, seriesIdx, dynamicFunction, tickLabels == null ? 0 : tickLabels.size() });
	}

	/** Under lazy loading: the threshold propName is the valueIdx-th value of the axis at axisPos, to be filled later. */
	public void setEntireTblTholdInfo(String propName, String axis, int axisPos, int valueIdx)
	{
		putLazyInfo("ENTIRETABLE", propName, new Object[] { axis, axisPos, valueIdx });
	}

	private void putLazyInfo(String kind, String propName, Object[] info)
	{
		try
		{
			JSONObject byProp = lazyTholdInfo.optJSONObject(kind);
			if (byProp == null)
			{
				byProp = new JSONObject();
				lazyTholdInfo.put(kind, byProp);
			}
			JSONArray arr = new JSONArray();
			for (Object o : info)
			{
				arr.put(o);
			}
			byProp.put(propName, arr);
		}
		catch (JSONException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
}
