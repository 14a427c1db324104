// Stand-in for the maker's client view framework.
package com.adventnet.client.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Helpers over a persistence data object's rows. */
public final class DataUtils
{
	private DataUtils()
	{
	}

	/** The data object's rows of the table, in order. */
	public static List<Row> getRowsAsList(String tableName, DataObject dataObject) throws Exception
	{
		List<Row> rows = new ArrayList<>();
		Iterator<?> it = dataObject.getRows(tableName);
		while (it.hasNext())
		{
			rows.add((Row) it.next());
		}
		return rows;
	}

	/** The highest number in column (1-based) of the table's rows, or 0 when it has none. */
	public static int getMaxIndex(DataObject dataObject, String tableName, int column) throws Exception
	{
		int max = 0;
		for (Row row : getRowsAsList(tableName, dataObject))
		{
			Object value = row.get(column);
			if (value instanceof Number)
			{
				max = Math.max(max, ((Number) value).intValue());
			}
		}
		return max;
	}
}
