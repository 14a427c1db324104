package com.adventnet.zoho.client.report.advancedtool;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zr.org.apache.commons.csv.CSVPrinter;

/**
 * The rows of a SQL query's result set. Dates and timestamps are written as dd/MM/yyyy
 * HH:mm:ss, the format the import settings then name; nulls as empty values.
 */
public class SqlUploader extends Uploader
{
	private final int columnCount;
	private final int[] columnType;
	private final ResultSetMetaData meta;
	private final ResultSet rs;
	private final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	public SqlUploader(InfoFromXML info, HashMap<String, Object> csvParams, int columnCount, int[] columnType, ResultSetMetaData meta, ResultSet rs)
	{
		super(info, csvParams);
		this.columnCount = columnCount;
		this.columnType = columnType;
		this.meta = meta;
		this.rs = rs;
	}

	protected List<String> getHeader() throws Exception
	{
		List<String> header = new ArrayList<String>();
		for (int i = 1; i <= columnCount; i++)
		{
			header.add(meta.getColumnLabel(i));
		}
		return header;
	}

	protected boolean printRow(CSVPrinter out) throws Exception
	{
		if (!rs.next())
		{
			return false;
		}
		for (int i = 1; i <= columnCount; i++)
		{
			if (columnType[i] == Types.DATE || columnType[i] == Types.TIMESTAMP)
			{
				Timestamp t = rs.getTimestamp(i);
				out.print(t == null ? "" : df.format(t));
			}
			else
			{
				out.print(rs.getString(i));
			}
		}
		out.println();
		return true;
	}

	protected void close() throws Exception
	{
		rs.close();
	}
}
