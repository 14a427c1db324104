package com.adventnet.zoho.za.rel.model;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAConstants;
import com.adventnet.zoho.za.ZAFieldInstance;
import com.zoho.reports.analytics.query.model.ZADataProvider;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Forecasts of a chart's measures along its time axis. A forecast needs a chart with one date
 * column on a time scale and measures that are aggregates without a window function, no per-cell
 * threshold and no filter on a measure. The forecast values themselves come from the forecasting
 * service; ForecastMetaResult keeps, per measure, the chart columns they were placed in and the
 * reasons a measure could not be forecast.
 */
public class ZRForecaster implements ZAConstants
{
	/** What a user asked to forecast for one measure, and how its line is drawn. */
	public static class ForecastInput
	{
		public enum DashStyle
		{
			SOLID, DASH, DOT, SHORTDASH, LONGDASH
		}

		private final int periods;
		private final DashStyle dashStyle;

		public ForecastInput(int periods, DashStyle dashStyle)
		{
			this.periods = periods;
			this.dashStyle = dashStyle;
		}

		public int getPeriods()
		{
			return periods;
		}

		public DashStyle getDashStyle()
		{
			return dashStyle;
		}
	}

	/** The forecasts of a chart: by measure column, the columns that hold its forecast and its confidence limits. */
	public static class ForecastMetaResult
	{
		private final Map<Integer, ForecastInput> forecastInputs = new LinkedHashMap<Integer, ForecastInput>();
		private final Map<Integer, Integer> measureIdxToForecastIdx = new LinkedHashMap<Integer, Integer>();
		private final Map<Integer, Integer> measureIdxToLowerLimitIdx = new LinkedHashMap<Integer, Integer>();
		private final Map<Integer, Integer> measureIdxToUpperLimitIdx = new LinkedHashMap<Integer, Integer>();
		private final Collection<Integer> measureIdxsWithPriorDataPoint = new LinkedHashSet<Integer>();
		private final Collection<String> ignoreLastNPtsGreaterThanDataPts = new LinkedList<String>();
		private final Collection<String> noData = new LinkedList<String>();
		private final Collection<String> zrConstraints = new LinkedList<String>();
		private final Collection<String> withoutMinDataPoints = new LinkedList<String>();
		private final Collection<String> notForecastByService = new LinkedList<String>();
		private final Collection<String> highMissingValuePercent = new LinkedList<String>();

		public void addForecastInput(int measureIdx, ForecastInput input)
		{
			forecastInputs.put(measureIdx, input);
		}

		/** The columns the forecast of a measure was placed in; a limit index below 0 is none. */
		public void addForecast(int measureIdx, int forecastIdx, int lowerLimitIdx, int upperLimitIdx, boolean withPriorDataPoint)
		{
			measureIdxToForecastIdx.put(measureIdx, forecastIdx);
			if (lowerLimitIdx >= 0)
			{
				measureIdxToLowerLimitIdx.put(measureIdx, lowerLimitIdx);
			}
			if (upperLimitIdx >= 0)
			{
				measureIdxToUpperLimitIdx.put(measureIdx, upperLimitIdx);
			}
			if (withPriorDataPoint)
			{
				measureIdxsWithPriorDataPoint.add(forecastIdx);
			}
		}

		public int getForecastInputSize()
		{
			return forecastInputs.size();
		}

		public Map<Integer, ForecastInput> getForecastInputMap()
		{
			return forecastInputs;
		}

		public ForecastInput getForecastInput(int measureIdx)
		{
			return forecastInputs.get(measureIdx);
		}

		public boolean hasForecast()
		{
			return !measureIdxToForecastIdx.isEmpty();
		}

		public Map<Integer, Integer> getMeasureIdxToForecastIdx()
		{
			return measureIdxToForecastIdx;
		}

		public Map<Integer, Integer> getMeasureIdxToLowerLimitConfidenceIdx()
		{
			return measureIdxToLowerLimitIdx;
		}

		public Map<Integer, Integer> getMeasureIdxToUpperLimitConfidenceIdx()
		{
			return measureIdxToUpperLimitIdx;
		}

		/** Every column derived from a measure (forecast and limits) with the measure's column. */
		public Map<Integer, Integer> getDerivedColIdxToMeasureIdx()
		{
			Map<Integer, Integer> derived = new LinkedHashMap<Integer, Integer>();
			for (Map<Integer, Integer> map : new Map[] { measureIdxToForecastIdx, measureIdxToLowerLimitIdx, measureIdxToUpperLimitIdx })
			{
				for (Map.Entry<Integer, Integer> e : map.entrySet())
				{
					derived.put(e.getValue(), e.getKey());
				}
			}
			return derived;
		}

		public Collection<Integer> getMeasureIdxsWithPriorDataPointToForecast()
		{
			return measureIdxsWithPriorDataPoint;
		}

		public Collection<String> getMeasuresWithIgnoreLastNPtsGreaterThanDataPts()
		{
			return ignoreLastNPtsGreaterThanDataPts;
		}

		public Collection<String> getMeasuresWithNoData()
		{
			return noData;
		}

		public Collection<String> getMeasuresThatCantBeForecastDueZRConstraints()
		{
			return zrConstraints;
		}

		public Collection<String> getMeasuresWithoutMinDataPoints()
		{
			return withoutMinDataPoints;
		}

		public Collection<String> getMeasuresThatCantBeForecastByZLabs()
		{
			return notForecastByService;
		}

		public Collection<String> getMeasuresWithHighMissingValuePercent()
		{
			return highMissingValuePercent;
		}
	}

	/** The chart's one grouped column whose values lie on a time scale, or null. */
	public static ZAFieldInstance getTimeAxis(ZADataProvider dataProvider)
	{
		ZAFieldInstance timeAxis = null;
		for (int i = 0; i < dataProvider.fieldIns.length; i++)
		{
			ZAFieldInstance fieldIns = dataProvider.fieldIns[i];
			if (fieldIns != null && dataProvider.isGroupByCol[i] && TIME_DATATYPE.contains(fieldIns.getZAOperation().getOpCode()))
			{
				if (timeAxis != null)
				{
					return null;
				}
				timeAxis = fieldIns;
			}
		}
		return timeAxis;
	}

	/** The aggregated measures without a window function. */
	public static List<ZAFieldInstance> getMeasureColsWhichCanBeForecast(ZADataProvider dataProvider)
	{
		List<ZAFieldInstance> measures = new LinkedList<ZAFieldInstance>();
		for (int i = 0; i < dataProvider.fieldIns.length; i++)
		{
			ZAFieldInstance fieldIns = dataProvider.fieldIns[i];
			if (fieldIns != null && !dataProvider.isGroupByCol[i] && fieldIns.getZAOperation().isAggregate() && !fieldIns.getZAOperation().isDtAggregate()
					&& (fieldIns.getWindowFnProp() == null || fieldIns.getWindowFnProp().getFunCode() == 0))
			{
				measures.add(fieldIns);
			}
		}
		return measures;
	}

	/** Whether the chart can show forecasts: a time axis, measures to forecast, and nothing that a forecast would not match. */
	public static boolean canForecast(ZADataProvider dataProvider, ChartContext ctx) throws Exception
	{
		return dataProvider.getForecastMetaResult().getForecastInputSize() > 0 && getTimeAxis(dataProvider) != null && !getMeasureColsWhichCanBeForecast(dataProvider).isEmpty()
				&& !isPerCellThresholdEnabled(ctx.getZAConfig()) && !isMeasureFiltersApplied(ctx) && !(ctx.getGraphType() == COMBO && ctx.getSubGraphType().contains("BUBBLE"));
	}

	/** Whether a threshold of the view colours each cell on its own (ZATholdInst rows with a per-cell flag, column 6). */
	public static boolean isPerCellThresholdEnabled(DataObject config) throws Exception
	{
		if (config == null || !config.containsTable("ZATholdInst"))
		{
			return false;
		}
		Iterator<Row> rows = config.getRows("ZATholdInst");
		while (rows.hasNext())
		{
			if (Boolean.TRUE.equals(rows.next().get(6)))
			{
				return true;
			}
		}
		return false;
	}

	/** Whether a criteria of the view filters on an aggregated column. */
	public static boolean isMeasureFiltersApplied(ChartContext ctx) throws Exception
	{
		DataObject config = ctx.getZAConfig();
		if (config == null || !config.containsTable("ZACriteria"))
		{
			return false;
		}
		Iterator<Row> rows = config.getRows("ZACriteria");
		while (rows.hasNext())
		{
			Row row = rows.next();
			Object operation = row.get(4);
			Object criteria = row.get(6);
			if (operation != null && NUMERIC_DATATYPE.contains(operation.hashCode()) && criteria != null && !criteria.toString().trim().isEmpty())
			{
				return true;
			}
		}
		return false;
	}
}
