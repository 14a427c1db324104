package com.zoho.reports.analytics.visualization.chart.threshold;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.IndexHashList;
import com.adventnet.zoho.za.operation.OperationUtil;
import com.adventnet.zoho.za.operation.ZAOperation;
import com.adventnet.zoho.za.propset.PropertyContext;
import com.zoho.reports.analytics.visualization.chart.json.JSOND3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for chart thresholds (chart.threshold1 to 4 of a column instance). A threshold's scope
 * (the ".scope" double property) is 0 for one value over the whole chart, 1 for a value per
 * category (drawn as its own series) and, with a threshold column (ZATholdInst), a value from
 * another column. Its function (".func") is one of AVG, MIN, MAX, SUM and STDDEV; 0 or none means a
 * fixed value. Its style (".style") is 0 or 1 for solid, even for dashed and odd for solid, with
 * stroke 2 for styles 3 and 4 and stroke 3 for 5 and 6.
 */
public class DynThresholdUtil
{
	public static final int AVG = 1;
	public static final int MIN = 2;
	public static final int MAX = 3;
	public static final int SUM = 4;
	public static final int STDDEV = 5;

	private static final int THRESHOLD_COUNT = 4;

	/** The positions, in the axis property list's thresholds, of the per-cell ones (scope 1). */
	public static ArrayList<Integer> getPerCellScope(Object[] yLblProp) throws Exception
	{
		ArrayList<Integer> scopeArr = new ArrayList<Integer>();
		JSONArray thScopeArr = (JSONArray) yLblProp[34];
		for (int i = 0; thScopeArr != null && i < thScopeArr.length(); i++)
		{
			if (thScopeArr.getDouble(i) == 1.0)
			{
				scopeArr.add(i);
			}
		}
		return scopeArr;
	}

	/** Whether the instance has a per-cell threshold among propName1 to propName4. */
	public static boolean hasPerCellThold(PropertyContext propCtx, String propName, String instId) throws Exception
	{
		for (int tholdNum = 1; tholdNum <= THRESHOLD_COUNT; tholdNum++)
		{
			Double scope = propCtx.getDoubleProp(propName + tholdNum + ".scope", instId);
			if (scope != null && scope.doubleValue() == 1.0)
			{
				return true;
			}
		}
		return false;
	}

	/** The scope properties of the config's per-cell thresholds. */
	public static List<Row> getPerCellThold(DataObject config) throws Exception
	{
		List<Row> perCell = new ArrayList<Row>();
		if (!config.containsTable("ZADoubleProp"))
		{
			return perCell;
		}
		Iterator<Row> itr = config.getRows("ZADoubleProp");
		while (itr.hasNext())
		{
			Row row = itr.next();
			String propName = (String) row.get(2);
			Object val = row.get(3);
			if (propName != null && propName.startsWith("chart.threshold") && propName.endsWith(".scope") && val != null && ((Number) val).doubleValue() == 1.0)
			{
				perCell.add(row);
			}
		}
		return perCell;
	}

	/** The labels of the instance's thresholds on the value axis, as thresholdLabels of the series data. */
	public static void addThresholdLabel(ChartContext ctx, JSOND3 d3) throws Exception
	{
		Row valRow = ctx.getInstanceByIndex(ctx.getYIdx());
		JSONArray labels = new JSONArray();
		if (valRow != null)
		{
			String instKey = valRow.get(10).toString();
			PropertyContext propCtx = ctx.getPropContext();
			for (int tholdNum = 1; tholdNum <= THRESHOLD_COUNT; tholdNum++)
			{
				String label = propCtx.getStringProp("chart.threshold" + tholdNum, instKey);
				if (label != null)
				{
					labels.put(label);
				}
			}
		}
		d3.selectFromRoot("seriesdata").attr("thresholdLabels", labels);
	}

	/**
	 * The config of a threshold on another column: the chart's config with the threshold's column
	 * and operation on the value axis, and only the category and value columns kept (the color row
	 * and other axes dropped). Filters on aggregates are dropped too, since they cannot apply to the
	 * threshold's column: [1] tells whether there was one.
	 */
	public static Object[] getTholdDao(ChartContext ctx, Row thRow, Row clrVCRow, String axis) throws Exception
	{
		DataObject thDao = (DataObject) ctx.getZAConfig().clone();
		String catAxis = axis.equals("YAXIS") ? "XAXIS" : "YAXIS";
		List<Row> toDelete = new ArrayList<Row>();
		Iterator<Row> vcRows = thDao.getRows("ZAViewColInst");
		boolean valueSet = false;
		while (vcRows.hasNext())
		{
			Row vcRow = vcRows.next();
			String viewType = (String) vcRow.get(7);
			if (!valueSet && axis.equals(viewType))
			{
				vcRow.set(3, thRow.get(3));
				vcRow.set(17, thRow.get(4));
				vcRow.set(4, thRow.get(5));
				vcRow.set(6, thRow.get(6));
				valueSet = true;
			}
			else if (!catAxis.equals(viewType) || (clrVCRow != null && vcRow.get(1).equals(clrVCRow.get(1))))
			{
				toDelete.add(vcRow);
			}
		}
		boolean hasAggFilter = false;
		if (thDao.containsTable("ZACriteria"))
		{
			Iterator<Row> critRows = thDao.getRows("ZACriteria");
			while (critRows.hasNext())
			{
				Row critRow = critRows.next();
				String op = (String) critRow.get(5);
				ZAOperation opInst = op == null ? null : OperationUtil.getZAOperation(op.hashCode());
				if (opInst != null && opInst.isAggregate())
				{
					toDelete.add(critRow);
					hasAggFilter = true;
				}
			}
		}
		for (Row row : toDelete)
		{
			thDao.deleteRow(row);
		}
		return new Object[] { thDao, hasAggFilter };
	}

	/**
	 * The threshold's rows in the order of the chart's categories: for each category the row of
	 * data holding it, or null when data has none.
	 */
	public static List<Object[]> getSortedList(ChartContext ctx, int catIdx, int valIdx, IndexHashList catList, List<Object[]> data)
	{
		HashMap<Object, Object[]> byCat = new HashMap<Object, Object[]>();
		for (Object[] row : data)
		{
			byCat.put(row[catIdx], row);
		}
		List<Object[]> sorted = new ArrayList<Object[]>(catList.size());
		for (Object cat : catList)
		{
			sorted.add(byCat.get(cat));
		}
		return sorted;
	}

	public static int getStrokeWidth(DataObject thDao, String stylePropName) throws Exception
	{
		Double style = getDoubleProp(thDao, stylePropName);
		if (style != null && (style == 3.0 || style == 4.0))
		{
			return 2;
		}
		if (style != null && (style == 5.0 || style == 6.0))
		{
			return 3;
		}
		return 1;
	}

	/** Solid or dashed by the style; a line chart's threshold with no style is dashed. */
	public static String getDashStyle(ChartContext ctx, DataObject thDao, String stylePropName) throws Exception
	{
		Double style = getDoubleProp(thDao, stylePropName);
		if (style == null || style == 0.0)
		{
			return ctx.getGraphType() == 12 ? "dashed" : "solid";
		}
		if (style == 1.0)
		{
			return "solid";
		}
		return style % 2.0 == 0.0 ? "dashed" : "solid";
	}

	private static Double getDoubleProp(DataObject dao, String propName) throws Exception
	{
		Row row = dao.getRow("ZADoubleProp", new Criteria(new Column("ZADoubleProp", "PROPNAME"), propName, 0));
		return row == null || row.get(3) == null ? null : ((Number) row.get(3)).doubleValue();
	}

	/**
	 * A per-cell threshold's value at one category, from the category's values in hm (see
	 * ThresholdObject); AVG is read from avgMap. NaN when the category has no values.
	 */
	public static double getPerCellValue(HashMap hm, HashMap avgMap, Object catVal, int func)
	{
		double[][] tVal = (double[][]) hm.get(catVal);
		if (tVal == null)
		{
			return Double.NaN;
		}
		switch (func)
		{
			case AVG:
				Object avg = avgMap.get(catVal);
				return avg == null ? Double.NaN : ((Number) avg).doubleValue();
			case MIN:
				return tVal[0][0];
			case MAX:
				return tVal[0][1];
			case SUM:
				return tVal[2][1];
			case STDDEV:
				return tVal[2][0];
			default:
				return Double.NaN;
		}
	}

	/** The plot options of a threshold series: its line style, with no markers on its points. */
	public static JSONObject getPlotOptions(String dashStyle, int strokeWidth) throws org.json.JSONException
	{
		JSONObject plotOptions = new JSONObject();
		plotOptions.put("dashStyle", dashStyle);
		plotOptions.put("strokeWidth", strokeWidth);
		plotOptions.put("marker", new JSONObject().put("enabled", false));
		return plotOptions;
	}

	/**
	 * Drops the thresholds of column instances no longer in the config (cidMapping holds the
	 * instances by their order), and those with neither column nor formula.
	 */
	public static void delInvalidThold(DataObject dao, Map cidMapping) throws Exception
	{
		if (!dao.containsTable("ZATholdInst"))
		{
			return;
		}
		List<Row> invalid = new ArrayList<Row>();
		Iterator<Row> itr = dao.getRows("ZATholdInst");
		while (itr.hasNext())
		{
			Row thRow = itr.next();
			boolean valid = thRow.get(3) != null || thRow.get(4) != null;
			Row propInstRow = dao.getRow("ZAPropInstance", new Criteria(new Column("ZAPropInstance", "SURROGATEKEY"), thRow.get(1), 0));
			String instKey = propInstRow == null ? null : (String) propInstRow.get(2);
			if (valid && instKey != null && !"static".equals(instKey))
			{
				for (String key : instKey.split(","))
				{
					if (!key.trim().matches("\\d+") || !cidMapping.containsKey(Integer.valueOf(key.trim())))
					{
						valid = false;
					}
				}
			}
			if (!valid)
			{
				invalid.add(thRow);
			}
		}
		for (Row row : invalid)
		{
			dao.deleteRow(row);
		}
	}

	/**
	 * The value of a threshold drawn from another column (propName's ZATholdInst row): func over
	 * that column's values on the same categories. The column's values are queried once per column
	 * and operation and kept in queryDataMap.
	 */
	public static Double getValueFromOtherCol(ChartContext ctx, int func, String propName, String instKey, String axis, HashMap<String, List<Object[]>> queryDataMap) throws Exception
	{
		DataObject config = ctx.getZAConfig();
		Row thRow = config.getRow("ZATholdInst", new Criteria(new Column("ZATholdInst", 2), propName, 0));
		if (thRow == null)
		{
			return null;
		}
		String key = (thRow.get(3) != null ? thRow.get(3) : thRow.get(4)) + "" + thRow.get(5);
		List<Object[]> values = queryDataMap.get(key);
		if (values == null)
		{
			Row clrVCRow = config.getRow("ZAViewColInst", new Criteria(new Column("ZAViewColInst", "VIEWTYPE"), "COLORAXIS", 0));
			Object[] thDetails = getTholdDao(ctx, thRow, clrVCRow, axis);
			ChartContext thCtx = new ChartContext(ctx.getZDBRequest(), (DataObject) thDetails[0]);
			thCtx.setGraphType(ctx.getGraphType());
			List<Object[]> data = ThresholdDataAPI.getTholdData(ctx, thCtx, (Boolean) thDetails[1]);
			int valIdx = axis.equals("YAXIS") ? thCtx.getYIdx() : thCtx.getXIdx();
			values = new ArrayList<Object[]>();
			for (Object[] row : data)
			{
				values.add(new Object[] { row[valIdx] });
			}
			queryDataMap.put(key, values);
		}
		return applyFunction(values, 0, func);
	}

	/** func over the values of the instance's column (instKey), or of the axis's column when no instance has the key. */
	public static Double getThresholdValue(ChartContext ctx, int func, String instKey, String axis)
	{
		int valIdx = axis.equals("YAXIS") ? ctx.getYIdx() : ctx.getXIdx();
		Row[] rows = ctx.getAllInstanceByIndex();
		for (int i = 0; rows != null && i < rows.length; i++)
		{
			if (rows[i].get(10) != null && rows[i].get(10).toString().equals(instKey))
			{
				valIdx = i;
				break;
			}
		}
		return applyFunction(ctx.getDataProvider().getDataList(), valIdx, func);
	}

	private static Double applyFunction(List<Object[]> data, int valIdx, int func)
	{
		ThresholdObject tholdObj = new ThresholdObject(data, -1, valIdx);
		double[][] tVal = tholdObj.tholdMap.get(null);
		if (tVal == null)
		{
			return null;
		}
		switch (func)
		{
			case AVG:
				return tVal[1][1];
			case MIN:
				return tVal[0][0];
			case MAX:
				return tVal[0][1];
			case SUM:
				return tVal[2][1];
			case STDDEV:
				return tVal[2][0];
			default:
				return null;
		}
	}

	/**
	 * The thresholds of an axis property list (slots 29 to 37) drawn as lines across the chart,
	 * that is all but the per-cell ones: [0] labels (null when there are none), [1] values,
	 * [2] colors, [3] dash styles, [4] stroke widths and [5] names.
	 */
	public static Object[] getTholdProps(Object[] axisPropList) throws Exception
	{
		JSONArray names = (JSONArray) axisPropList[29];
		JSONArray labels = (JSONArray) axisPropList[30];
		JSONArray vals = (JSONArray) axisPropList[31];
		JSONArray clrs = (JSONArray) axisPropList[32];
		JSONArray scopes = (JSONArray) axisPropList[34];
		JSONArray styles = (JSONArray) axisPropList[36];
		JSONArray strokes = (JSONArray) axisPropList[37];
		JSONArray[] props = new JSONArray[6];
		for (int i = 0; i < props.length; i++)
		{
			props[i] = new JSONArray();
		}
		for (int i = 0; i < names.length(); i++)
		{
			if (scopes.getDouble(i) == 1.0)
			{
				continue;
			}
			props[0].put(labels.opt(i));
			props[1].put(vals.isNull(i) ? JSONObject.NULL : vals.get(i));
			props[2].put(clrs.get(i));
			props[3].put(styles.get(i));
			props[4].put(strokes.get(i));
			props[5].put(names.get(i));
		}
		return new Object[] { props[0].length() == 0 ? null : props[0], props[1], props[2], props[3], props[4], props[5] };
	}
}
