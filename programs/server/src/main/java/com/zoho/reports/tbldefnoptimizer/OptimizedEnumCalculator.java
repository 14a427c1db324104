package com.zoho.reports.tbldefnoptimizer;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.srl.ZDBSRLConstants;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads a table's rows once and finds, for each dimension column, whether its values are few and
 * short enough to be kept as a list (an enum: at most zdb.srl.enum.max.size distinct values, none
 * longer than zdb.srl.enum.item.max.length), and whether its values are unique; for each measure
 * column its least and greatest value. The values of the enum columns are written to a file, one
 * line a value: "value",column id,table id,start time.
 */
public class OptimizedEnumCalculator
{
	public final List<Long> enumColIds = new ArrayList<>();
	public final List<Long> nonEnumColIds = new ArrayList<>();
	/** Each enum column with {isUnique, rows, distinct values}. */
	public final Map<Long, Object[]> enumColIdsMeta = new LinkedHashMap<>();
	/** Each other dimension column with whether its values are unique. */
	public final Map<Long, Boolean> nonEnumColIdsMeta = new LinkedHashMap<>();
	/** Each measure column with {min, max}; dates apart. */
	public final HashMap<Long, Object[]> minMaxVals = new HashMap<>();
	public final HashMap<Long, Object[]> dateMinMaxVals = new HashMap<>();

	private final Long dbId;
	private final Map<Long, Integer> colIdColTypeMap;
	private final Map<String, Long> colDefnIdMap;
	private final int maxEnumSize = Integer.parseInt(ZDBGlobalSettings.get("zdb.srl.enum.max.size", "1000"));
	private final int maxItemLength = Integer.parseInt(ZDBGlobalSettings.get("zdb.srl.enum.item.max.length", "100"));
	private final int uniqueTrackLimit = Integer.parseInt(ZDBGlobalSettings.get("zdb.srl.unique.track.limit", "100000"));

	public OptimizedEnumCalculator(Long dbId, Map<Long, Integer> colIdColTypeMap, Map<String, Long> colDefnIdMap)
	{
		this.dbId = dbId;
		this.colIdColTypeMap = colIdColTypeMap;
		this.colDefnIdMap = colDefnIdMap;
	}

	private static final class ColStats
	{
		Long colId;
		boolean dimension;
		boolean measure;
		int rows;
		boolean enumPossible = true;
		boolean uniqueKnown = true;
		boolean unique = true;
		Set<String> values = new HashSet<>();
		Object min;
		Object max;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static boolean less(Object a, Object b)
	{
		if (a instanceof Number && b instanceof Number)
		{
			return ((Number) a).doubleValue() < ((Number) b).doubleValue();
		}
		return a instanceof Comparable && ((Comparable) a).compareTo(b) < 0;
	}

	/** Reads the rows of the query, sorts the columns out and writes the enum columns' values to the file. */
	public void analyseAndStoreDataInFile(String query, String fileName, Long tabId, Long startTime) throws Exception
	{
		List<ColStats> stats = new ArrayList<>();
		SQLQueryAPI.executeQuery(query, new com.zoho.bi.serverframework.db.query.SQLQueryAPI.ResultSetHandler()
		{
			@Override
			public Object handleResult(ResultSet rs, Object context) throws Exception
			{
				ResultSetMetaData md = rs.getMetaData();
				List<Long> defnIds = new ArrayList<>(colDefnIdMap.values());
				for (int i = 1; i <= md.getColumnCount(); i++)
				{
					ColStats col = new ColStats();
					Long colId = colDefnIdMap.get(md.getColumnLabel(i));
					col.colId = colId != null ? colId : i <= defnIds.size() ? defnIds.get(i - 1) : null;
					Integer type = col.colId == null ? null : colIdColTypeMap.get(col.colId);
					col.dimension = type != null && (type.longValue() == ZDBSRLConstants.DIMENSION || type.longValue() == ZDBSRLConstants.BOTH);
					col.measure = type != null && (type.longValue() == ZDBSRLConstants.MEASURE || type.longValue() == ZDBSRLConstants.BOTH);
					stats.add(col);
				}
				while (rs.next())
				{
					for (int i = 0; i < stats.size(); i++)
					{
						ColStats col = stats.get(i);
						Object value = rs.getObject(i + 1);
						if (value == null)
						{
							continue;
						}
						col.rows++;
						if (col.dimension)
						{
							String text = value.toString();
							if (col.enumPossible && text.length() > maxItemLength)
							{
								col.enumPossible = false;
							}
							if (col.uniqueKnown)
							{
								if (!col.values.add(text))
								{
									col.unique = false;
								}
								if (col.values.size() > uniqueTrackLimit)
								{
									col.uniqueKnown = false;
									col.unique = false;
									col.values.clear();
								}
							}
							if (col.values.size() > maxEnumSize)
							{
								col.enumPossible = false;
							}
						}
						if (col.measure)
						{
							if (col.min == null || less(value, col.min))
							{
								col.min = value;
							}
							if (col.max == null || less(col.max, value))
							{
								col.max = value;
							}
						}
					}
				}
				return null;
			}
		}, null, new RptSQLAdapter(dbId));
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(fileName, true)))
		{
			for (ColStats col : stats)
			{
				if (col.colId == null)
				{
					continue;
				}
				if (col.dimension)
				{
					if (col.enumPossible && col.uniqueKnown)
					{
						enumColIds.add(col.colId);
						enumColIdsMeta.put(col.colId, new Object[] {col.unique && col.rows > 0, Integer.valueOf(col.rows), Integer.valueOf(col.values.size())});
						for (String value : col.values)
						{
							bw.append('"').append(EscapeUtil.escSplCharsAsSQL(value)).append("\",").append(col.colId.toString()).append(',').append(tabId.toString()).append(',').append(startTime.toString()).append("\r\n");
						}
					}
					else
					{
						nonEnumColIds.add(col.colId);
						nonEnumColIdsMeta.put(col.colId, col.uniqueKnown && col.unique);
					}
				}
				if (col.measure && col.min != null)
				{
					(col.min instanceof Date ? dateMinMaxVals : minMaxVals).put(col.colId, new Object[] {col.min, col.max});
				}
			}
		}
	}
}
