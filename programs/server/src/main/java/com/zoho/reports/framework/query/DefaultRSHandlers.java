package com.zoho.reports.framework.query;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Ready-made result set handlers for SQLQueryAPI.executeQuery. */
public class DefaultRSHandlers
{
	/** The result's column descriptions. */
	public static class MetaDataResultSetHandler implements SQLQueryAPI.ResultSetHandler
	{
		@Override
		public Object handleResult(ResultSet rs, Object context) throws Exception
		{
			return rs.getMetaData();
		}
	}

	/** The value at a column (1-based) of each row; nulls only when includeNull. */
	public static class ResultAsList implements SQLQueryAPI.ResultSetHandler
	{
		private final int column;
		private final boolean includeNull;

		public ResultAsList(int column, boolean includeNull)
		{
			this.column = column;
			this.includeNull = includeNull;
		}

		@Override
		public Object handleResult(ResultSet rs, Object context) throws Exception
		{
			List<Object> values = new ArrayList<>();
			while (rs.next())
			{
				Object value = rs.getObject(column);
				if (value != null || includeNull)
				{
					values.add(value);
				}
			}
			return values;
		}
	}

	/**
	 * For a result of column name and position rows: each column's position, and the number of
	 * columns under COL_COUNT.
	 */
	public static class ColumnCountMetaResultHandler implements SQLQueryAPI.ResultSetHandler
	{
		@Override
		public Object handleResult(ResultSet rs, Object context) throws Exception
		{
			Map<String, Integer> result = new LinkedHashMap<>();
			while (rs.next())
			{
				result.put(rs.getString(1), rs.getInt(2));
			}
			result.put("COL_COUNT", result.size());
			return result;
		}
	}

	/** Adds each row to the given list, as an array of the given length (the column count when -1). */
	public static class FillableListOfArrayHandler implements SQLQueryAPI.ResultSetHandler
	{
		private final List<Object[]> result;
		private final int length;

		public FillableListOfArrayHandler(List<Object[]> result, int length)
		{
			this.result = result;
			this.length = length;
		}

		@Override
		public Object handleResult(ResultSet rs, Object context) throws Exception
		{
			int count = rs.getMetaData().getColumnCount();
			while (rs.next())
			{
				result.add(row(rs, count, length));
			}
			return result;
		}
	}

	/** Adds each row to the list under its value at keyColPos (1-based) in the given map. */
	public static class FillableMapWithListOfArrHandler implements SQLQueryAPI.ResultSetHandler
	{
		private final Map<Object, List<Object[]>> result;
		private final int keyColPos;

		public FillableMapWithListOfArrHandler(Map<Object, List<Object[]>> result, int keyColPos)
		{
			this.result = result;
			this.keyColPos = keyColPos;
		}

		@Override
		public Object handleResult(ResultSet rs, Object context) throws Exception
		{
			int count = rs.getMetaData().getColumnCount();
			while (rs.next())
			{
				result.computeIfAbsent(rs.getObject(keyColPos), k -> new ArrayList<>()).add(row(rs, count, -1));
			}
			return result;
		}
	}

	/** The rows as arrays, after a first array that holds the column labels. */
	public static class SQLSchemaResultSetHandler extends com.zoho.bi.serverframework.db.query.DefaultRSHandlers.SQLSchemaResultSetHandler implements SQLQueryAPI.ResultSetHandler
	{
	}

	/**
	 * Writes the rows as CSV into fileName in the directory; with pagination, a new file
	 * (fileName_2, fileName_3, ...) is started after every batchLimit rows. With printHeader each
	 * file starts with the header that handleResultSetMetaData writes.
	 */
	public static class CSVFileHandler implements SQLQueryAPI.ResultSetHandler
	{
		protected CSVPrinter csvPrinter;
		private final String directory;
		private final String fileName;
		private final boolean printHeader;
		private final boolean hasPagination;
		private final int batchLimit;
		private final List<File> files = new ArrayList<>();

		public CSVFileHandler(String directory, String fileName, boolean printHeader, boolean hasPagination, int batchLimit)
		{
			this.directory = directory;
			this.fileName = fileName;
			this.printHeader = printHeader;
			this.hasPagination = hasPagination;
			this.batchLimit = batchLimit;
		}

		/** Writes the column labels as the header line. */
		public Object handleResultSetMetaData(ResultSetMetaData rsmd, Object callBackObj) throws Exception
		{
			for (int i = 1; i <= rsmd.getColumnCount(); i++)
			{
				csvPrinter.print(rsmd.getColumnLabel(i));
			}
			csvPrinter.println();
			return null;
		}

		@Override
		public Object handleResult(ResultSet rs, Object context) throws Exception
		{
			ResultSetMetaData meta = rs.getMetaData();
			int count = meta.getColumnCount();
			int rows = 0;
			try
			{
				while (rs.next())
				{
					if (csvPrinter == null || (hasPagination && batchLimit > 0 && rows > 0 && rows % batchLimit == 0))
					{
						openNext(meta, context);
					}
					for (int i = 1; i <= count; i++)
					{
						csvPrinter.print(rs.getObject(i));
					}
					csvPrinter.println();
					rows++;
				}
				if (csvPrinter == null)
				{
					openNext(meta, context);
				}
			}
			finally
			{
				if (csvPrinter != null)
				{
					csvPrinter.close();
				}
			}
			return files;
		}

		private void openNext(ResultSetMetaData meta, Object context) throws Exception
		{
			if (csvPrinter != null)
			{
				csvPrinter.close();
			}
			String name = files.isEmpty() ? fileName : fileName + "_" + (files.size() + 1);
			File file = new File(directory, name);
			files.add(file);
			csvPrinter = new CSVPrinter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8), CSVFormat.DEFAULT);
			if (printHeader)
			{
				handleResultSetMetaData(meta, context);
			}
		}
	}

	static Object[] row(ResultSet rs, int count, int length) throws Exception
	{
		Object[] row = new Object[length < 0 ? count : length];
		for (int i = 0; i < Math.min(count, row.length); i++)
		{
			row[i] = rs.getObject(i + 1);
		}
		return row;
	}
}
