package com.zoho.reports.analytics.query.model;

import com.adventnet.persistence.Row;
import com.adventnet.zoho.za.ZAFieldInstance;
import com.adventnet.zoho.za.rel.model.ZRForecaster;
import com.singularsys.jep.Jep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The result of a chart's query with what describes its columns: by column, the config row, the
 * field instance, whether the column is grouped on and the expression of a report formula; the rows
 * of the result; and the forecasts added to it.
 */
public class ZADataProvider
{
	public Row[] metaRow;
	public Row[] rsMetaRow;
	public ZAFieldInstance[] fieldIns;
	public String[] metaClassName;
	public String[] metaColumnName;
	public boolean[] isGroupByCol;
	public HashMap<Row, Integer> vcPosMap;
	public boolean isProjectionReport;
	public Jep[] jepExpr;

	private List<Object[]> dataList = new ArrayList<Object[]>();
	private final boolean multiPath;
	private final ZRForecaster.ForecastMetaResult forecastMetaResult = new ZRForecaster.ForecastMetaResult();

	public ZADataProvider(List<Object[]> dataList, boolean multiPath)
	{
		this.dataList = dataList != null ? dataList : new ArrayList<Object[]>();
		this.multiPath = multiPath;
	}

	public List<Object[]> getDataList()
	{
		return dataList;
	}

	/** The column of the field instance; -1 when the result has no such column. */
	public int getIndex(ZAFieldInstance field)
	{
		for (int i = 0; fieldIns != null && i < fieldIns.length; i++)
		{
			if (fieldIns[i] == field)
			{
				return i;
			}
		}
		return -1;
	}

	/** Whether a table of the query joins the base table in more than one way. */
	public boolean isMultiPath()
	{
		return multiPath;
	}

	public boolean isProjectionReport()
	{
		return isProjectionReport;
	}

	public boolean isEmptyResult()
	{
		return dataList.isEmpty();
	}

	public ZRForecaster.ForecastMetaResult getForecastMetaResult()
	{
		return forecastMetaResult;
	}

	public boolean hasForecast()
	{
		return forecastMetaResult.hasForecast();
	}
}
