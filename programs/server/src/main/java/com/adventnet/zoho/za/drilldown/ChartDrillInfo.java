package com.adventnet.zoho.za.drilldown;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The drill paths of a chart as its editor shows them, for the category axis (type 0) and the
 * colour axis (type 1): the path, whether it is frozen or disabled, and the tables (by object id)
 * of the chart's dimensions, aggregates and filters that decide where a drill may go.
 */
public class ChartDrillInfo
{
	protected final JSONArray[] drillPaths = {new JSONArray(), new JSONArray()};
	protected final boolean[] freeze = new boolean[2];
	protected final boolean[] disable = new boolean[2];
	protected final Long[] delNode = new Long[2];
	protected String axisLabel;
	protected JSONObject colInfo;
	protected boolean fetchFromTable = true;
	protected String chartDimNodes;
	protected String aggNodes;
	protected String aggFilterNodes;
	protected String dimFilterNodes;

	public String getAxisLabel()
	{
		return axisLabel;
	}

	public void setAxisLabel(String axisLabel)
	{
		this.axisLabel = axisLabel;
	}

	public JSONArray getDrillPathJSONArr(int type)
	{
		return drillPaths[type];
	}

	public void setDrillPathJSONArr(int type, JSONArray path)
	{
		drillPaths[type] = path == null ? new JSONArray() : path;
	}

	public boolean getFreezeInfo(int type)
	{
		return freeze[type];
	}

	public void setFreezeInfo(int type, boolean frozen)
	{
		freeze[type] = frozen;
	}

	public Boolean getDisableInfo(int type)
	{
		return disable[type];
	}

	public void setDisableInfo(int type, boolean disabled)
	{
		disable[type] = disabled;
	}

	public boolean getaxisdisableinfo()
	{
		return disable[0];
	}

	public boolean getclrdisableinfo()
	{
		return disable[1];
	}

	public Long getDelNode(int type)
	{
		return delNode[type];
	}

	public JSONObject getColInfo()
	{
		return colInfo;
	}

	public void setColInfo(JSONObject colInfo)
	{
		this.colInfo = colInfo;
	}

	/** Whether the paths are the tables' own drill paths (the chart defines none). */
	public boolean getFetchFromTable()
	{
		return fetchFromTable;
	}

	public void setFetchFromTable(boolean fetchFromTable)
	{
		this.fetchFromTable = fetchFromTable;
	}

	public String getChartDimNodes()
	{
		return chartDimNodes;
	}

	public String getAggNodes()
	{
		return aggNodes;
	}

	public String getAggFilterNodes()
	{
		return aggFilterNodes;
	}

	public String getDimFilterNodes()
	{
		return dimFilterNodes;
	}

	static String join(Collection<Long> nodes)
	{
		if (nodes == null || nodes.isEmpty())
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Long node : nodes)
		{
			sb.append(sb.length() == 0 ? "" : ",").append(node);
		}
		return sb.toString();
	}
}
